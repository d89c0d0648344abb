package com.Mivolin.voice;

/**
 * Row of the channels table: the key is the channel's idHash, systemID the systems row it
 * belongs to.
 */
public class VoiceChannel {

    private int id;
    private String key;
    private int type;
    private int systemID;
    private String name;

    public VoiceChannel(int id, String key, int type, int systemID, String name)
    {
        this.id = id;
        this.key = key;
        this.type = type;
        this.systemID = systemID;
        this.name = name;
    }

    public int getId()
    {
        return this.id;
    }

    public String getKey()
    {
        return this.key;
    }

    public int getType()
    {
        return this.type;
    }

    public int getSystemID()
    {
        return this.systemID;
    }

    public String getName()
    {
        return this.name;
    }
}
