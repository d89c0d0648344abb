/*
 * Mutable pair of an int value and an enabled flag for a channel, with an optional permission
 * byte. The two-argument constructor leaves permissions at -1, the same default Channel uses.
 */
package com.Mivolin.model.data.channels;

public class ChannelInfo {

    private int value;
    private boolean isEnable;
    private byte permissions = -1;

    public ChannelInfo(int value, boolean enable) {
        this.value = value;
        this.isEnable = enable;
    }

    public ChannelInfo(int value, boolean enable, byte permissions) {
        this.value = value;
        this.isEnable = enable;
        this.permissions = permissions;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean enable) {
        this.isEnable = enable;
    }

    public byte getPermissions() {
        return permissions;
    }

    public void setPermissions(byte permissions) {
        this.permissions = permissions;
    }
}
