/*
 * A serializable record of one notification. It holds the time reported by the system, the time of
 * receipt, a type code, the notification's number within its system, its text, the gateway UID
 * bytes and the system name. The constructor sets every field except wasRead, which starts false.
 */
package com.Mivolin.model.data.notifications;

import java.io.Serializable;

public class ImNotification implements Serializable {
    /**
     * Time of the notification on the system side; NotificationHelper.sortBySystemTimeMinFirst
     * orders by this value.
     */
    private long notifTime = 0;
    private long receiptTime = 0;
    private int type = -1;
    private int numberInSystem = -1;
    private String systemName = "";
    private String text = "";
    /**
     * The only constructor always replaces this default array with the caller's reference, which
     * may be null.
     */
    private byte[] gateUID = new byte[20];
    /**
     * Set to true by NotificationHelper.storeNotificationsAsShown before the notifications are
     * saved.
     */
    private boolean wasRead = false;

    /**
     * Arrays and strings are stored by reference, so later changes to the caller's gateUID array
     * show up here.
     */
    public ImNotification(long notifTime, long receiptTime, int type, int numberInSystem, String text, byte[] gateUID, String systemName) {
        this.notifTime = notifTime;
        this.receiptTime = receiptTime;
        this.type = type;
        this.numberInSystem = numberInSystem;
        this.text = text;
        this.gateUID = gateUID;
        this.systemName = systemName;
    }

    public long getNotifTime() {
        return notifTime;
    }

    public void setNotifTime(long notifTime) {
        this.notifTime = notifTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNumberInSystem() {
        return numberInSystem;
    }

    public void setNumberInSystem(int numberInSystem) {
        this.numberInSystem = numberInSystem;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getGateUID() {
        return gateUID;
    }

    public void setGateUID(byte[] gateID) {
        this.gateUID = gateID;
    }

    public long getReceiptTime() {
        return receiptTime;
    }

    public void setReceiptTime(long receiptTime) {
        this.receiptTime = receiptTime;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public boolean wasRead() {
        return wasRead;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }
}
