/*
 * Serializable base for a channel whose value type is T. It holds the shared state (impulse flag,
 * active flag, channel type, id hash, permission byte), while subclasses supply the id, number,
 * value, name and image. The three constants give values for channelType, though setChannelType
 * accepts any int.
 */
package com.Mivolin.model.data.channels;

import java.io.Serializable;

public abstract class Channel<T> implements Serializable {

    public static final int INNER_CHANNEL = 0;
    /**
     * Server is 1 and local is 2, not in declaration order.
     */
    public static final int OUTER_LOCAL_CHANNEL = 2;
    public static final int OUTER_SERVER_CHANNEL = 1;

    private static final String TAG = "1m_Channel";
    protected boolean isImpulse;    //  true - импульсный канал, false - непульсный
    /**
     * New channels start active.
     */
    protected boolean active = true;
    /**
     * Defaults to 0, which equals INNER_CHANNEL until set.
     */
    private int channelType;
    private String idHash;
    /**
     * Starts at -1, a byte with every bit set, as in ChannelInfo.
     */
    private byte permissions = -1;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getIsImpulse() {
        return isImpulse;
    }

    public void setIsImpulse(boolean isImpulse) {
        this.isImpulse = isImpulse;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public String getIdHash() {
        return idHash;
    }

    public void setIdHash(String idHash) {
        this.idHash = idHash;
    }

    public byte getPermissions() {
        return permissions;
    }

    public void setPermissions(byte permissions) {
        this.permissions = permissions;
    }

    public abstract Integer getID();

    public abstract void setID(Integer iD);

    public abstract Integer getNumber();

    public abstract void setNumber(Integer number);

    public abstract T getValue();

    public abstract void setValue(T value);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getImg();

    public abstract void setImg(String img);

}
