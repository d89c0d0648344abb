package com.Mivolin.voice;

/**
 * Row of the systems table: the key is the system name.
 */
public class VoiceSystem {

    private int id;
    private String key;

    public VoiceSystem(int id, String key)
    {
        this.id = id;
        this.key = key;
    }

    public int getId()
    {
        return this.id;
    }

    public String getKey()
    {
        return this.key;
    }
}
