/*
 * Static helpers for channel objects: finding channels and the Configuration that holds them
 * across a list of configurations, decoding the state byte and channel type codes, converting
 * values, and carrying permissions between configurations. Searches walk each configuration's main
 * channel list first and then its security channels, so the first match in that order wins. Most
 * lookups catch exceptions, log them through App.addLog with TAG_LOG and return null or a fallback
 * instead of throwing. The state-byte tests combine in isChannelEnable, which needs the activated,
 * online and user-on bits all set.
 */
package com.Mivolin.model.data.channels;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.permissions.PermissionsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In this class placed many utils methods for work with Channels entity.
 */
public class ChannelsHelper {

    private static final String TAG = "1m_" + ChannelsHelper.class.getSimpleName();
    /**
     * Prefix on every message this class sends to App.addLog.
     */
    private static final String TAG_LOG = ChannelsHelper.class.getSimpleName()+" ";

    /**
     * Channel type codes; isImpulseByType tests bit 2 of such a code, which among these is set
     * only for 0x04 through 0x07.
     */
    public static final byte CHANNEL_TYPE_DISCRET_IN = 0x00;
    public static final byte CHANNEL_TYPE_ANALOG_IN = 0x01;
    public static final byte CHANNEL_TYPE_DISCRET_OUT = 0x02;
    public static final byte CHANNEL_TYPE_TRIGGER_OUT = 0x03;
    public static final byte CHANNEL_TYPE_DOUBLE_DISCRET_OUT = 0x04;
    public static final byte CHANNEL_TYPE_SEVERAL_BUTTONS = 0x05;
    public static final byte CHANNEL_TYPE_VALUES_LIST = 0x06;
    public static final byte CHANNEL_TYPE_RGB_PSEUDO = 0x07;
    public static final byte CHANNEL_TYPE_RGB_FULL = 0x08;
    public static final byte CHANNEL_TYPE_INPUT_VAL = 0x09;
    public static final byte CHANNEL_TYPE_ANALOG_OUT = 0x0A;


    /**
     * True only when bits 7, 5 and 4 of the state byte are all set; for example 0xB0 (1011 0000)
     * passes, while 0x90 fails because the user-on bit 0x20 is clear.
     */
    public static boolean isChannelEnable(byte channelState){

        return isChannelActivated(channelState) && isChannelOnline(channelState) && isChannelOnByUser(channelState);

    }

    /**
     * Check if channel have boolean or integer type.
     * @param channel instance of Channel
     * @return true if channel value is Boolean
     */
    public static boolean isBooleanChannelValue(Channel channel){

        // Either the current value is a Boolean or the channel is one of these types, whose value
        // counts as boolean whatever its runtime type; subclasses such as DoubleDiscretOut match
        // through DiscretOut.
        return (channel.getValue() instanceof Boolean
                || channel instanceof TriggerOut
                || channel instanceof DiscretIn
                || channel instanceof DiscretOut
                || channel instanceof SecurityDiscretOut
                || channel instanceof SecurityTriggerChannel);

    }
    /**
     * Check input or output channel.
     * @param channel instance of Channel to check
     * @return true if channel is input
     */
    public static boolean isChannelIn(Channel channel){
        return (channel instanceof DiscretIn|| channel instanceof AnalogIn);
    }

    /**
     * Find Channel instance in Configuration by value idHash.
     * @param idHash value to compare with Channel idHash
     * @return Channel if found or null
     */
    public static Channel getChannelByIdHash(String idHash, ArrayList<Configuration> configurations) {

        // Configurations are searched in list order, main channels before security channels, and
        // the first idHash match is returned; a null list of either kind is skipped, and any
        // exception, such as one from a channel with a null idHash, is logged and gives null.
        try {

            for (Configuration config : configurations) {
                if (config.getSystem().getChanellsList() != null) {
                    for (Channel ch : config.getSystem().getChanellsList())
                        if (ch.getIdHash().equals(idHash)) return ch;
                }
                if (config.getSystem().getSecurity() != null) {
                    for (Channel ch : config.getSystem().getSecurity().getChannelsAsArrayList())
                        if (ch.getIdHash().equals(idHash)) return ch;
                }
            }
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG+"getChannelByIdHash() Exception e = "+e);
            e.printStackTrace();
        }

        return null;
    }

    public static Channel getChannelByName(String name, Configuration config) {

        try {

            // Main channels are searched before security channels; any exception during the
            // search, including one from a null list, is logged and the method returns null.
            for (Channel ch : config.getSystem().getChanellsList())
                if (ch.getName().equals(name)) return ch;

            if (config.getSystem().getSecurity() != null) {
                for (Channel ch : config.getSystem().getSecurity().getChannelsAsArrayList())
                    if (ch.getName().equals(name)) return ch;
            }
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG+"getChannelByName() Exception e = "+e);
            e.printStackTrace();
        }

        return null;
    }

    public static Configuration getConfigOfChannel(Channel ch, ArrayList<Configuration> configurations) {

        try {

            // Matches by idHash rather than identity, so a different Channel object with the same
            // idHash still finds its configuration; the first configuration in list order that
            // contains it wins.
            for (Configuration config : configurations) {
                if (config.getSystem().getChanellsList() != null) {
                    for (Channel chO : config.getSystem().getChanellsList())
                        if (chO.getIdHash().equals(ch.getIdHash())) return config;
                }
                if (config.getSystem().getSecurity() != null) {
                    for (Channel chO : config.getSystem().getSecurity().getChannelsAsArrayList())
                        if (chO.getIdHash().equals(ch.getIdHash())) return config;
                }
            }
        }

        catch (Exception e)
        {
            App.addLog(TAG_LOG+"getConfigOfChannel() Exception e = "+e);
            e.printStackTrace();
        }

        return null;
    }

    public static String getCommandNameByCommandValue(PseudoAnalog channel, int value)
    {
        try {
            // getCommandByValue returns null when no command has this value, so getName throws and
            // the catch turns that into an empty string.
            return channel.getCommandByValue(value).getName();
        } catch (Exception e) {
            App.addLog(TAG_LOG+"getCommandNameByCommandValue() Exception = "+e);
            e.printStackTrace();
        }

        return "";
    }

    public static Map<String,String> getAllChannelsKeysAndNamesFromConfigs()
    {
        // Loads the configurations through ConfigHelper.getConfigsFromDB on each call instead of
        // taking them as an argument.
        ArrayList<Configuration> configs = ConfigHelper.getConfigsFromDB();
        // Keyed by idHash; a repeated idHash overwrites the earlier name, so a security channel
        // overrides a main channel with the same key and later configurations override earlier
        // ones.
        Map<String,String> channelsKeysAndNames = new HashMap<>();

        for(Configuration config:configs)
        {
            if (config.getSystem().getChanellsList() != null)
                for (Channel ch:config.getSystem().getChanellsList())
                    channelsKeysAndNames.put(ch.getIdHash(), ch.getName());

            if (config.getSystem().getSecurity() != null)
                for (Channel ch:config.getSystem().getSecurity().getChannelsAsArrayList())
                    channelsKeysAndNames.put(ch.getIdHash(), ch.getName());
        }

        return channelsKeysAndNames;
    }

    public static List<Channel> removeNotReadableAndNotRemoteControllableChannels(List<Channel> channels) {

        try {

            // A channel is kept when its permissions allow reading or remote control, so only
            // channels with neither right are dropped.
            List<Channel> list = new ArrayList<>();

            for (Channel ch : channels) {

                byte permissions = ch.getPermissions();
                if (PermissionsHelper.isChannelAvailableForReading(permissions) || PermissionsHelper.isChannelAvailableForRemoteControl(permissions))
                    list.add(ch);
            }

            return list;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            App.addLog(TAG_LOG+"removeNotReadableAndNotRemoteControllableChannels() Exception = "+e);
        }

        // On an exception the caller gets the original, unfiltered list back rather than a partial
        // result.
        return channels;
    }

    public static List<Channel> getChannelsFromTargetConfWithPermissionsFromSourceConf(Configuration targetConfig, Configuration sourceConfig)
    {
        // When the system names differ, the source channel list itself is returned with no
        // permissions copied.
        if (!targetConfig.getSystem().getName().equals(sourceConfig.getSystem().getName()))
            return sourceConfig.getSystem().getChanellsList();

        List<Channel> updatedChannels = new ArrayList<>();

        for (Channel ch:sourceConfig.getSystem().getChanellsList())
        {
            // Channels are matched by ID in the target system; the source channel object is
            // changed in place to take the target's permissions, and source channels with no match
            // keep their own.
            Channel sameCh = targetConfig.getSystem().getChannelById(ch.getID());
            if (sameCh != null)
                ch.setPermissions(sameCh.getPermissions());

            updatedChannels.add(ch);
        }

        return updatedChannels;
    }

    public static List<Channel> getSecurityChannelsFromTargetConfWithPermissionsFromSourceConf(Configuration targetConfig, Configuration sourceConfig)
    {
        // Either configuration lacking a security section yields a new empty list.
        if (targetConfig.getSystem().getSecurity() == null) return new ArrayList<>();
        if (sourceConfig.getSystem().getSecurity() == null) return new ArrayList<>();

        // When the system names match, the source security channels are returned as they are;
        // permissions are copied from the target only when the names differ.
        if (targetConfig.getSystem().getName().equals(sourceConfig.getSystem().getName()))
            return sourceConfig.getSystem().getSecurity().getChannelsAsArrayList();

        List<Channel> updatedChannels = new ArrayList<>();

        for (Channel ch:sourceConfig.getSystem().getSecurity().getChannelsAsArrayList())
        {
            // Each source security channel is looked up by ID through the target system's
            // getChannelById, and a matched source channel is changed in place.
            Channel sameCh = targetConfig.getSystem().getChannelById(ch.getID());
            if (sameCh != null)
                ch.setPermissions(sameCh.getPermissions());

            updatedChannels.add(ch);
        }

        return updatedChannels;
    }

    public static Channel getAlarmChannel( Collection<Channel> securityChannels){

        // Returns the first SecurityTriggerChannel in the collection's iteration order; later ones
        // are ignored.
        for(Channel channel: securityChannels)
            if(isAlarmChannel(channel)) return channel;

        // null if Alarm channel hasn't defined
        return null;
    }

    private static boolean isAlarmChannel(Channel channel){
        return channel instanceof SecurityTriggerChannel;
    }

    public static void setChannelsActiveState(Collection<Channel> channels, boolean active)
    {
        for (Channel channel: channels)
            channel.setActive(active);
    }

    public static int getChannelValueAsInteger(Channel ch){
        if (ch == null) return 0;
        if (ch.getValue() == null) return 0;

        try {
            // Integer values are returned as is; a Boolean fails the cast and falls to the catch,
            // mapping true to 1 and false to 0, while a value of any other type throws
            // ClassCastException from the catch to the caller.
            int value = (Integer) ch.getValue();
            return value;

        } catch (Exception e) {
           boolean value = (Boolean) ch.getValue();
            return value ? 1:0;
        }
    }

    public static boolean getChannelValueAsBoolean(Channel ch){
        if (ch == null) return false;
        if (ch.getValue() == null) return false;

        try {
            // Same pattern as getChannelValueAsInteger: an Integer of 1 or more gives true, so 0
            // and negative values give false, and a Boolean is returned unchanged.
            int value = (Integer) ch.getValue();
            return value > 0;

        } catch (Exception e) {
            boolean value = (Boolean) ch.getValue();
            return value;
        }
    }

    public static Set<String> getChannelsKeysFromConfig(Configuration conf)
    {
        // LinkedHashSet keeps main-channel keys ahead of security-channel keys in insertion order
        // and drops repeated idHash values.
        Set<String> channelsKeys = new LinkedHashSet<>();
        for (Channel ch:conf.getSystem().getChanellsList())
        {
            channelsKeys.add(ch.getIdHash());
        }

        if (conf.getSystem().getSecurity() != null)
        for (Channel ch:conf.getSystem().getSecurity().getChannelsAsArrayList())
        {
            channelsKeys.add(ch.getIdHash());
        }

        return channelsKeys;
    }

    // bit 7 of the state byte
    public static boolean isChannelActivated(byte stateValue)
    {
        // The byte is sign-extended to int, so with bit 7 set the masked result is 0xFFFFFF80,
        // which is -128; for example (byte) 0xB0 gives -128 and 0x30 gives 0.
        return (stateValue & ~0x7f) == -128;
    }

    public static boolean isChannelOnByUser(byte stateValue)
    {
        return (stateValue & 0x20) == 0x20;
    }

    public static boolean isChannelOnline(byte stateValue)
    {
        return (stateValue & 0x10) == 0x10;
    }

    public static boolean isChannelValueReliable(byte stateValue){
        // Bit 6 (0x40) is not part of isChannelEnable, so a channel can be enabled while its value
        // is unreliable.
        return (stateValue & 0x40) == 0x40;
    }

    public static boolean isImpulseByType(int channelType)
    {
        // Tests bit 2 of the type code: 0x04 through 0x07 among the constants above pass, while
        // 0x00 to 0x03 and 0x08 to 0x0A do not.
        return (channelType & 0x04) == 0x04;
    }
}
