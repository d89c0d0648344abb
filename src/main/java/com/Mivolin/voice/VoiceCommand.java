/*
 * Holds one command's key, type, master type and master ID. The four-argument constructor builds
 * it, and the five-argument one chains to it before setting the id, so both leave identical fields
 * apart from id.
 */
package com.Mivolin.voice;

/**
 * Row of the commands table. A command made without an id has id 0 until setId.
 */
public class VoiceCommand {

    private int id;
    private String key;
    private int type;
    private int masterType;
    private int masterID;

    public VoiceCommand(int id, String key, int type, int masterType, int masterID)
    {
        // this(...) must be the first statement, which is why id is assigned afterwards.
        this(key, type, masterType, masterID);
        this.id = id;
    }

    public VoiceCommand(String key, int type, int masterType, int masterID)
    {
        this.key = key;
        this.type = type;
        this.masterType = masterType;
        this.masterID = masterID;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getKey()
    {
        return this.key;
    }

    public int getType()
    {
        return this.type;
    }

    public int getMasterType()
    {
        return this.masterType;
    }

    public int getMasterID()
    {
        return this.masterID;
    }
}
