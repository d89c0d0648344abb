/*
 * Immutable voice tag text tied to an owner by masterType and masterID, mirroring a row of the
 * tags table.
 */
package com.Mivolin.voice;

public class VoiceTag {

    private String value;
    private int masterType;
    private int masterID;

    public VoiceTag(String value, int masterType, int masterID)
    {
        // Lowercasing matches the version-1 upgrade that lowercased stored tags; a null value
        // throws NullPointerException.
        this.value = value.toLowerCase();
        this.masterType = masterType;
        this.masterID = masterID;
    }

    public String getValue()
    {
        return  this.value;
    }

    public int getMasterType()
    {
        return  this.masterType;
    }

    public int getMasterID()
    {
        return  this.masterID;
    }
}
