/*
 * Holds the owning channel's id, the command's name, its code and its value, all fixed by the
 * constructor; there are no setters, so an instance does not change after construction.
 */
package com.Mivolin.model.data.channels;

import java.io.Serializable;

/**
 * Named command of a PseudoAnalog channel.
 */
public class ChannelCommand implements Serializable {

    /**
     * Links the command to its channel by id, not by reference.
     */
    private int channelID;
    private String name;
    private int code;
    private int value;

    public ChannelCommand(int channelID, String name, int code, int value) {
        this.channelID = channelID;
        this.name = name;
        this.code = code;
        this.value = value;
    }

    public int getChannelID() {
        return channelID;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }
}
