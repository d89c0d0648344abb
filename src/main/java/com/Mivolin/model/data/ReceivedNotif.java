/*
 * Serializable record of one received notification: message id, two timestamps, source system
 * name, gate UID bytes and text. The id -1 is exposed as ALARM_MESSAGE_ID; the class never checks
 * ids against it.
 */
package com.Mivolin.model.data;

import java.io.Serializable;

public class ReceivedNotif implements Serializable {
    public static final int ALARM_MESSAGE_ID = -1;
    private int messageID;
    private long receiveTime;
    private long receiveSystemTime;
    private String systemName;
    /**
     * Stored and returned by reference, so a caller changing the array changes this record.
     */
    private byte[] gateUID;
    /**
     * Starts empty rather than null, so getText returns null only after setText(null).
     */
    private String text = "";

    public void setMessageID(int id) {
        messageID = id;
    }

    public int getMessageID() {
        return messageID;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long time) {
        receiveTime = time;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String name) {
        systemName = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getReceiveSystemTime() {
        return receiveSystemTime;
    }

    public void setReceiveSystemTime(long receiveSystemTime) {
        this.receiveSystemTime = receiveSystemTime;
    }

    public byte[] getGateUID() {
        return gateUID;
    }

    public void setGateUID(byte[] gateUID) {
        this.gateUID = gateUID;
    }
}
