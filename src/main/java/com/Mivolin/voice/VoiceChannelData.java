/*
 * A mutable holder of a channel ID, a name and an integer value. Until set, these read as 0, null
 * and 0, and the setters store their arguments unchecked.
 */
package com.Mivolin.voice;

/**
 * Channel and value a voice command sets.
 */
public class VoiceChannelData
{
    private int channelID;
    private String name;
    private int value;

    public int getChannelID() {
        return channelID;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
