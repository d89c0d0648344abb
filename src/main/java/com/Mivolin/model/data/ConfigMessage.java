/*
 * Serializable holder for one configuration message: a numeric id, a receiver string and the text,
 * each set and read through plain accessors without checks. Until set, the id is 0 and both
 * strings are null.
 */
package com.Mivolin.model.data;

import java.io.Serializable;

public class ConfigMessage implements Serializable {

    private int messageID;
    private String messageReceiver;
    private String messageText;


    public void setMessageID(int id) {
        messageID = id;
    }

    public int getMessageID() {
        return messageID;
    }

    public void setMessageReceiver(String receiver) {
        messageReceiver = receiver;
    }

    public String getMessageReceiver() {
        return messageReceiver;
    }

    public void setMessageText(String text) {
        messageText = text;
    }

    public String getMessageText() {
        return messageText;
    }
}
