/*
 * Abstract, serializable state of one configuration: its SystemChannel with main and security
 * channels, groups, messages, start and end times, a timestamp, a structure-failure flag and
 * notification data. Subclasses fill it from raw bytes through parce. equalsTime compares gate ID,
 * timestamp and the start and end strings, and updateChannels copies values into the system
 * channels by position.
 */
package com.Mivolin.model.data.configs;

import com.Mivolin.model.data.ConfigMessage;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.groups.GroupsInterface;
import com.Mivolin.model.data.groups.SystemChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Configuration implements Serializable {

    /**
     * Hour and minute pair; toString does not zero-pad, so Time(7, 5) prints 7:5, while an unset
     * start or end reads as DEFAULT 00:00.
     */
    private class Time implements Serializable {

        public static final String DEFAULT = "00:00";

        int hh;
        int mm;
        public Time(int hh,int mm){
            this.hh = hh;
            this.mm = mm;
        }

        @Override
        public String toString(){
            return hh+":"+mm;
        }
    }

    protected SystemChannel system;

    /**
     * Raw list; getGroupList returns it as List<GroupsInterface> without checking element types.
     */
    protected ArrayList groupList = new ArrayList();

    protected ArrayList<ConfigMessage> messageList = new ArrayList<ConfigMessage>();

    protected Time end;
    protected Time start;

    protected long timeStamp = 0;

    protected Boolean structureFailed=false;

    /**
     * IDs of channels chosen for notifications; as a HashSet, adding an ID twice keeps one entry.
     */
    protected Set<Integer> notificationChannelID = new HashSet<>();

    protected ArrayList<ReceivedNotif> receivedNotifications = new ArrayList<ReceivedNotif>();


    public Configuration(){}

    public abstract void parce(byte[] message);


    public SystemChannel getSystem() {
        return system;
    }

    public List<GroupsInterface> getGroupList() {
        return groupList;
    }

    public List<ConfigMessage> getMessageList() {
        return messageList;
    }

    /**
     * Returns the text of the first message with this ID, or an empty string when none has it.
     */
    public String getMessageTextByMessageID(int id)
    {
        for (ConfigMessage mes : messageList)
        {
            if (mes.getMessageID() == id)
                return  mes.getMessageText();
        }
        return "";
    }

    public String getEnd() {
        return (end!= null)? end.toString():Time.DEFAULT;
    }

    public void setEnd(int hh,int mm)
    {
        this.end= new Time(hh,mm);
    }

    public String getStart() {
        return (start!= null)? start.toString():Time.DEFAULT;
    }

    public void setStart(int hh,int mm)
    {
        this.start=new Time(hh,mm);
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public boolean getStructureFailed(){return this.structureFailed;}

    public void setStructureFailed(boolean structureFailed)
    {
        this.structureFailed = structureFailed;
    }

    public void updateChannels(List<Channel> updChannels)
    {

        List<Channel> targetCollection = getSystem().getChanellsList();
        List<Channel> sourceList = updChannels;

        // Copies only values, pairing channels by index, so updChannels must be in the same order
        // and at least as long as the system list; a shorter list throws IndexOutOfBoundsException
        // and extra entries are ignored.
        for(int i=0;i<targetCollection.size();i++){
            Channel targChannel = targetCollection.get(i);
            Channel sourceChannel = sourceList.get(i);

            targChannel.setValue(sourceChannel.getValue());
        }


    }


    public boolean equalsTime(Configuration config)
    {
        // Gate IDs are compared by content with Arrays.equals, and start and end as strings, so
        // both sides use the same unpadded or 00:00 form.
        return (Arrays.equals(config.getSystem().getGateID(), getSystem().getGateID())) && config.getTimeStamp() ==   (getTimeStamp()) && (config.getStart().equals(getStart())) && (config.getEnd().equals(getEnd()));
    }

    public void setNotificationChannelID(Set<Integer> notificationChannelID) {
        this.notificationChannelID = notificationChannelID;
    }

    public void addNotificationChannelID(Integer channelID) {
        this.notificationChannelID.add(channelID);
    }

    public void removeNotificationChannelID(Integer channelID) {
        this.notificationChannelID.remove(channelID);
    }

    public Set<Integer> getNotificationChannelID() {
        // Returns the live set, so changes by the caller affect this configuration.
        return notificationChannelID;
    }

    public void setReceivedNotifications(ArrayList<ReceivedNotif> receivedNotifications) {
        this.receivedNotifications = receivedNotifications;
    }

    public ArrayList<ReceivedNotif> getReceivedNotifications() {
        return receivedNotifications;
    }
}
