/*
 * Mutable holder pairing a system name with its channel data, plus a usedUserVoiceTags flag; until
 * their setters run, the two references stay null and the flag stays false.
 */
package com.Mivolin.voice;

public class VoiceControlCommand
{
    private VoiceChannelData channelData;
    private String systemName;
    private boolean usedUserVoiceTags = false;

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public VoiceChannelData getChannelData() {
        return channelData;
    }

    public void setChannelData(VoiceChannelData channelData) {
        this.channelData = channelData;
    }

    public boolean isUsedUserVoiceTags()
    {
        return usedUserVoiceTags;
    }

    public void setUsedUserVoiceTags(boolean usedUserVoiceTags)
    {
        this.usedUserVoiceTags = usedUserVoiceTags;
    }
}
