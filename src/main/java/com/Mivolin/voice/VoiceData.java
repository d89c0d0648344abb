/*
 * Keeps static, lazily loaded caches of voice systems, channels, commands and tags, read through
 * VoiceDBManager, plus the configuration list from ConfigHelper, and answers lookups over them.
 * Every tag and command names its owner by a master type (system, channel or command) and a master
 * id. Tag lookups first turn a system name or channel key into the id of its voice record, then
 * filter the tag cache by that pair. Commands are either common, shared by every channel of a
 * type, or individual, bound to one voice channel id; a command's tags are the union of both
 * kinds. Voice channels are matched to configuration channels by comparing the voice channel key
 * with the configuration channel's id hash within the same system. Each cache stays null until an
 * accessor or update method loads it, and saving or removing a tag writes to the database before
 * the whole tag cache is reloaded.
 */
package com.Mivolin.voice;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.configs.ConfigUtils;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.utils.OsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class VoiceData {
    private static final String TAG = "1m_VoiceData";
    private static final String TAG_LOG = "VoiceData ";

    /**
     * Standard channel types are negative, from -5 to -1, and pseudo-analog channel types are
     * positive (see isChannelPseudoAnalog and isChannelNotPseudoAnalog); 0 means the type is
     * unknown. A pseudo-analog channel's type value is also used directly as the command type of
     * its common commands.
     */
    public static final int CHANNEL_TYPE_UNDEFINED = 0;
    public static final int CHANNEL_TYPE_SET_VALUE_ON_OFF = -5;
    public static final int CHANNEL_TYPE_SET_VALUE = -4;
    public static final int CHANNEL_TYPE_INPUT = -3;
    public static final int CHANNEL_TYPE_ONLY_ON = -2;
    public static final int CHANNEL_TYPE_ONLY_ON_OR_OFF = -1;
    /**
     * The master type says which kind of record a tag's or command's masterID points at: a voice
     * system, a voice channel or a voice command.
     */
    public static final int MASTER_TYPE_UNDEFINED = 0;
    public static final int MASTER_TYPE_SYSTEM = 1;
    public static final int MASTER_TYPE_CHANNEL = 2;
    public static final int MASTER_TYPE_COMMAND = 3;
    /**
     * Individual commands belong to one channel through their master id. Common commands of
     * standard channels share the type -2, while common commands of pseudo-analog channels carry
     * the positive channel type as their type.
     */
    public static final int COMMAND_TYPE_UNDEFINED = 0;
    public static final int COMMAND_TYPE_INDIVIDUAL = -1;
    public static final int COMMAND_TYPE_COMMON_NOT_PSEUDOANALOG = -2;

    /**
     * These titles are read from the app resources once, when the class is initialised. They also
     * serve as the keys of the common standard-channel commands, which
     * getCommonCommandsNameForStandardChannelType and getCommandNameOfVoiceCommand match by string
     * equality.
     */
    public static final String COMMON_COMMAND_ON_TITLE = App.getContext().getResources().getString(R.string.voice_tags_command_on_default_title);
    public static final String COMMON_COMMAND_OFF_TITLE = App.getContext().getResources().getString(R.string.voice_tags_command_off_default_title);
    public static final String COMMON_COMMAND_SET_VALUE_TITLE = App.getContext().getResources().getString(R.string.voice_tags_command_set_value_default_title);

    /**
     * Returned when a system or channel can't be resolved. The lookups compare ids with ==, so
     * passing it on as a filter only matches records whose id is -1.
     */
    public static final int ID_UNDEFINED = -1;

    /**
     * These are the caches, and null means "not loaded yet". LinkedHashSet keeps the order the
     * database returned, which decides which record wins in every "first match" loop below.
     */
    private static LinkedHashSet<VoiceSystem> systems;
    private static LinkedHashSet<VoiceChannel> channels;
    private static LinkedHashSet<VoiceCommand> commands;
    private static LinkedHashSet<VoiceTag> tags;
    private static ArrayList <Configuration> configs;

    /**
     * Each requested name becomes a key in the result. A name with no voice system still gets an
     * entry, mapped to an empty set rather than left out.
     */
    public static Map<String, Set<String>> getSystemsVoiceTagsBySystemsNames(Set<String> systemsNames) {
        App.addLog(TAG_LOG + "getSystemsVoiceTagsBySystemsNames() ");
       Map<String, Set<String>> systemsVoiceTags = new HashMap<>();

       for (String systemName: systemsNames) {
           Set<String> systemVoiceTags = getSystemVoiceTagsBySystemName(systemName);
           systemsVoiceTags.put(systemName, systemVoiceTags);
       }
       return  systemsVoiceTags;
    }

    /**
     * Returns an empty set when no cached system has this key. Otherwise it returns the values of
     * all tags whose master is this system.
     */
    public static Set<String> getSystemVoiceTagsBySystemName(String systemName) {
        VoiceSystem system = getSystemByName(systemName);
        if (system == null) {
            return new LinkedHashSet<>();
        }
        int systemID = system.getId();
        return getVoiceTags(VoiceData.MASTER_TYPE_SYSTEM, systemID);
    }

    /**
     * The system id is resolved once and reused for every key. An unknown system gives
     * ID_UNDEFINED, and because no system then matches that id, getConfigBySystemId searches for a
     * configuration whose system name is "", so each key normally maps to an empty set.
     */
    public static Map<String, Set<String>> getChannelsVoiceTagsBySystemsNames(String systemName, Set<String> channelsKeys) {
        Map<String, Set<String>> channelsVoiceTags = new HashMap<>();

        int systemID = getSystemIdBySystemName(systemName);
        for (String channelKey: channelsKeys) {
            Set<String> channelVoiceTags = getChannelVoiceTagByChannelKeyAndSystemID(channelKey, systemID);
            channelsVoiceTags.put(channelKey, channelVoiceTags);
        }
        return channelsVoiceTags;
    }

    /**
     * Returns an empty set when the key matches no configuration channel, or when no cached voice
     * channel has that key together with this system id.
     */
    public static Set<String> getChannelVoiceTagByChannelKeyAndSystemID(String channelKey, int systemID) {
        VoiceChannel voiceChannel = getVoiceChannelByKeyAndSystemID(channelKey, systemID);
        if (voiceChannel == null) {
            return new HashSet<>();
        }
        int channelID = voiceChannel.getId();
        return getVoiceTags(VoiceData.MASTER_TYPE_CHANNEL, channelID);
    }

    /**
     * Builds a map from command key to tag values. The channelType argument is passed on in the
     * master-type position: MASTER_TYPE_SYSTEM matches common commands by key alone, while any
     * other value goes through channel resolution by name.
     */
    public static Map<String, Set<String>> getCommandsVoiceTagsBySystemsNames
            (String systemName, String channelKey, int channelType, Set<String> commandsKeys) {
        Map<String, Set<String>> commandsVoiceTags = new HashMap<>();
        for (String commandKey: commandsKeys) {
            Set<String> commandVoiceTags = getCommonAndIndividualVoiceTagsOfCommand
                    (systemName, channelKey, channelType, commandKey);
            commandsVoiceTags.put(commandKey, commandVoiceTags);
        }
        return commandsVoiceTags;
    }

    /**
     * Collects the tags of the common command and of the channel's individual command with the
     * same key. The HashSet merges a value present in both into one entry and keeps no order.
     */
    private static Set<String> getCommonAndIndividualVoiceTagsOfCommand
            (String systemName, String channelKey, int channelType, String commandKey) {
        Set<String> commonCommandTags = getCommonTagsByCommandName(systemName, channelKey, channelType, commandKey);
        Set<String> individualCommandTags = getIndividualTagsByCommandName(systemName, channelKey, channelType, commandKey);

        Set<String> allCommandTags = new HashSet<>();
        allCommandTags.addAll(commonCommandTags);
        allCommandTags.addAll(individualCommandTags);

        return allCommandTags;
    }

    /**
     * Returns no tags when getCommonCommandByName finds no command for this key and resolved
     * command type.
     */
    private static Set<String> getCommonTagsByCommandName(String systemName, String channelKey, int channelType, String commandKey) {
        VoiceCommand commonCommand = getCommonCommandByName(systemName, channelKey, channelType, commandKey);
        if (commonCommand==null) {
            return new HashSet<>();
        }
        int commandID = commonCommand.getId();

        return getVoiceTags(VoiceData.MASTER_TYPE_COMMAND, commandID);
    }

    /**
     * Only a channel master type can yield an individual command, so for any other master type
     * this always returns an empty set.
     */
    private static Set<String> getIndividualTagsByCommandName(String systemName, String channelKey, int channelType, String commandKey) {
        VoiceCommand individualCommand = getIndividualCommandByName(systemName, channelKey, channelType, commandKey);
        if (individualCommand==null) {
            return new HashSet<>();
        }

        int commandID = individualCommand.getId();
        return getVoiceTags(VoiceData.MASTER_TYPE_COMMAND, commandID);
    }

    /**
     * Loads the tag cache on first use, then scans every cached tag. For example, master type 2
     * with id 7 returns the values of all tags whose masterType is 2 and masterID is 7. The result
     * is a new set, so callers may change it without touching the cache.
     */
    public static Set<String> getVoiceTags(int systemOrChannelOrCommandMasterType, int systemOrChannelOrCommand_ID) {
        if (tags== null) {
            readVoiceTagsIntoLocalVariable();
        }

        //todo - в дальнейшем либо здесь, либо в сохранении тегов проверять, что точно такой тег еще не был добавлен
        //proverit v dalneyshem tot fakt chto tot kotoriy dobawlyaiem uje suchestvuet

        Set<String> voiceTags = new HashSet<>();
        for (VoiceTag tag: tags) {
            if (tag.getMasterType() == systemOrChannelOrCommandMasterType
                    && tag.getMasterID() == systemOrChannelOrCommand_ID) {
                voiceTags.add(tag.getValue());
            }
        }
        return voiceTags;
    }

    /**
     * The second argument is resolved as a channel key through getChannelByKey. The result lists
     * the keys of the common commands for that channel's type; individual commands are not
     * included.
     */
    public static LinkedHashSet<String> getAllCommandsNamesOfChannel(String systemName, String channelName) {
        VoiceChannel channel = getChannelByKey(systemName, channelName);
        if (channel == null) {
            return new LinkedHashSet<>();
        }
        int type = channel.getType();
        return getCommandsNamesByChannelType(type);
    }

    /**
     * Keeps the order of the command cache and drops duplicate keys.
     */
    private static LinkedHashSet<String>  getCommandsNamesByChannelType(int type) {
        LinkedHashSet<String> commandsNames = new LinkedHashSet<>();
        for (VoiceCommand command : getCommonCommandsByChannelType(type)) {
            commandsNames.add(command.getKey());
        }
        return commandsNames;
    }

    /**
     * Returns the three standard titles in the fixed order on, off, set value.
     */
    public static LinkedHashSet<String> getCommonNotAnalogCommandsNames() {
        LinkedHashSet<String> commonNotAnalogCommandsNames = new LinkedHashSet<>();
        commonNotAnalogCommandsNames.add(COMMON_COMMAND_ON_TITLE);
        commonNotAnalogCommandsNames.add(COMMON_COMMAND_OFF_TITLE);
        commonNotAnalogCommandsNames.add(COMMON_COMMAND_SET_VALUE_TITLE);
        return commonNotAnalogCommandsNames;
    }

    /**
     * Groups the names of pseudo-analog channels by their positive type. For example, if two
     * channels named Lamp and Fan both have type 3, the result is {3: "Lamp, Fan"}. Map order
     * follows the first channel of each type in the cache, and voice channels with no
     * configuration channel are skipped.
     */
    public static LinkedHashMap<Integer, String> getAllPseudoAnalogChannelsGroupsTypesAndNames() {
        if (channels == null) {
            channels = getChannelsFromDB();
        }
        LinkedHashMap<Integer, String> allPseudoAnalogGroupsTypesAndNamesMap = new LinkedHashMap<>();
        if (configs==null) {
            configs = ConfigHelper.getConfigsFromDB();
        }
        for (VoiceChannel voiceChannel: channels) {
            int type = voiceChannel.getType();
            // The voice channel key is looked up as an id hash across all configurations, so this
            // finds the channel's display name no matter which system it belongs to.
            Channel channel = ChannelsHelper.getChannelByIdHash(voiceChannel.getKey(), configs);

            if (channel != null) {
                boolean notPseudoAnalog = !isChannelPseudoAnalog(type);
                if (notPseudoAnalog) {
                    continue;
                }
                String channelName = channel.getName();
                // A type that is already present gets the next name appended after a comma instead
                // of being overwritten.
                if (allPseudoAnalogGroupsTypesAndNamesMap.keySet().contains(type) ) {
                    String oldTypeGroup = allPseudoAnalogGroupsTypesAndNamesMap.get(type);
                    channelName = oldTypeGroup + ", " + channelName;
                }
                allPseudoAnalogGroupsTypesAndNamesMap.put(type, channelName);
            }
        }
        return allPseudoAnalogGroupsTypesAndNamesMap;
    }

    /**
     * Returns the key of the first cached channel with this type, or "" when none has it; callers
     * must handle the empty string.
     */
    public static String getAnyChannelKeyByChannelType(int channelType) {
        if (channels == null) {
            channels = getChannelsFromDB();
        }

        for (VoiceChannel channel: channels) {
            if (channel.getType() == channelType) {
                return channel.getKey();
            }
        }
        return "";
    }

    /**
     * Only the language code "ru" selects Russian; every other language falls back to US English.
     */
    public static String getCurrentVoiceLanguage() {
        if (OsHelper.getCurLanguage().equals("ru")) {
            return "ru-RU";
        }
        else {
            return "en-US";
        }
    }

    /**
     * Reloads the whole tag cache after the write so that the next getVoiceTags call sees the new
     * tag.
     */
    public static void saveTag(VoiceTag tag) {
        saveTagToDB(tag);
        updateTags();
    }

    /**
     * The incoming tag's masterID is read as the id of a common command. The method resolves the
     * system's configuration and the named channel, turns the channel's id hash into a voice
     * channel id, and then reuses or creates the individual command with the same key for that
     * channel. It saves a copy of the tag pointing at that command, and returns without saving if
     * any lookup fails.
     */
    public static void saveCommandIndividualTag(VoiceTag tag, String systemName, String channelName) {
        int commonCommandID = tag.getMasterID();

        VoiceCommand commonCommand = getCommandByID(commonCommandID);
        if (commonCommand == null) return;

        Configuration auxiliaryConfig = ConfigHelper.getConfigDbByName(systemName);
        if (auxiliaryConfig == null) return;
        Channel auxiliaryChannel = ChannelsHelper.getChannelByName(channelName, auxiliaryConfig);
        if (auxiliaryChannel == null) return;

        // The configuration channel's id hash serves as the channel key for getMasterId, which
        // returns the voice channel id or ID_UNDEFINED.
        int masterID = getMasterId(systemName, auxiliaryChannel.getIdHash(), MASTER_TYPE_CHANNEL);

        VoiceCommand individualCommand = null;
        // getCommandByID has already loaded the command cache if it was null, so the cache can be
        // iterated here.
        for (VoiceCommand command: commands) {
            // An existing individual command is recognised by master type channel, master id equal
            // to the voice channel id, and the same key as the common command; the command type is
            // not checked.
            if (command.getMasterType() == MASTER_TYPE_CHANNEL && command.getMasterID()== masterID
                    && command.getKey().equals(commonCommand.getKey())) {
                individualCommand = command;
                break;
            }
        }
        if (individualCommand == null) {
            // The new command takes the common command's master type together with the voice
            // channel id as its master.
            individualCommand = createNewIndividualVoiceCommand(commonCommand.getKey(), commonCommand.getMasterType(), masterID);
        }

        // The copy keeps the incoming tag's value and master type but takes the individual
        // command's id as its master id.
        VoiceTag individalTag = new VoiceTag(tag.getValue(), tag.getMasterType(), individualCommand.getId());
        saveTag(individalTag);
    }

    /**
     * Writes the command and then reads it back by key, type, master type and master id. The
     * stored copy, not the constructed object, goes into the cache, so later id lookups use the
     * record from the database.
     */
    private static VoiceCommand createNewIndividualVoiceCommand(String commandKey, int masterType, int masterID) {
        VoiceCommand individualCommand = new VoiceCommand(commandKey, COMMAND_TYPE_INDIVIDUAL, masterType, masterID);
        VoiceDBManager.addNewVoiceCommand(individualCommand);
        individualCommand = VoiceDBManager.getCommand(commandKey, COMMAND_TYPE_INDIVIDUAL, masterType, masterID);
        commands.add(individualCommand);
        return individualCommand;
    }

    /**
     * Creates a new VoiceDBManager for each write; the tag cache is not touched here.
     */
    private static void saveTagToDB(VoiceTag tag) {
        VoiceDBManager dbUtils = new VoiceDBManager();
        dbUtils.saveVoiceTag(tag);
    }

    /**
     * The tag is removed from the database first and then the whole tag cache is reloaded, so
     * lookups stop returning it.
     */
    public static void removeTag(VoiceTag tag) {
        removeTagFromDB(tag);
        updateTags();
    }

    private static void removeTagFromDB(VoiceTag tag) {
        VoiceDBManager dbUtils = new VoiceDBManager();
        dbUtils.removeTag(tag);
    }

    /**
     * Loads the system cache on first use; returns null when no system has this id.
     */
    public static VoiceSystem getSystemByID(int systemID) {
        if (systems == null) {
            updateSystems();
        }
        for (VoiceSystem system: systems) {
            if (system.getId() == systemID) {
                return system;
            }
        }
        return null;
    }

    /**
     * Matches the system key exactly against the given name, logs on a miss and returns null.
     */
    public static VoiceSystem getSystemByName(String systemName) {
        if (systems == null) {
            updateSystems();
        }
        for (VoiceSystem system: systems) {
            if (system.getKey().equals(systemName)) {
                return system;
            }
        }
        App.addLog(TAG_LOG + "getSystemByName() return null");
        return null;
    }

    /**
     * Returns system keys in cache order.
     */
    public static ArrayList<String> getAllSystemsNames() {
        if (systems == null) {
            updateSystems();
        }
        ArrayList<String> systemsNames = new ArrayList<>();
        for (VoiceSystem system: systems) {
            systemsNames.add(system.getKey());
        }
        return systemsNames;
    }

    /**
     * Maps an unknown system name to ID_UNDEFINED instead of null.
     */
    private static int getSystemIdBySystemName(String systemName) {
        VoiceSystem system = getSystemByName(systemName);

        if (system == null) {
            return ID_UNDEFINED;
        }

        return system.getId();
    }

    /**
     * Returns the system id stored on the cached voice channel with this id.
     */
    public static int getSystemIdByChannelID(int channelID) {
        if (channels == null) {
            channels = getChannelsFromDB();
        }
        VoiceChannel channel = getChannelByID(channelID);
        int systemID = channel.getSystemID();
        return systemID;
    }

    /**
     * Loads the channel cache on first use; returns null when no channel has this id.
     */
    public static VoiceChannel getChannelByID(int channelID) {
        if (channels == null) {
            channels = getChannelsFromDB();
        }
        for (VoiceChannel channel: channels) {
            if (channel.getId()==channelID) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Filters the channel cache by the id of the named system. The result is an unordered HashSet.
     */
    public static Set<VoiceChannel> getAllChannelsOfSystem(String systemName) {
        VoiceSystem voiceSystem = getSystemByName(systemName);
        int systemID = voiceSystem.getId();

        if (channels == null) {
            channels = getChannelsFromDB();
        }
        Set<VoiceChannel> channelsOfSystem = new HashSet<>();
        for (VoiceChannel channel: channels) {
            if (channel.getSystemID()==systemID) {
                channelsOfSystem.add(channel);
            }
        }

        return channelsOfSystem;
    }

    /**
     * An empty system name searches every system in cache order and returns the first match; any
     * other name limits the search to that system.
     */
    public static VoiceChannel getChannelByName(String systemName, String channelName) {
        if (systemName.equals("")) {
            return getVoiceChannelByNameInAllSystems(channelName);
        }

        return getVoiceChannelByNameAndSystemName(systemName, channelName);
    }

    /**
     * Stops at the first system in which the channel name resolves, so a name used in several
     * systems returns the match from the system that comes first in the cache.
     */
    private static VoiceChannel getVoiceChannelByNameInAllSystems(String channelName) {
        if (systems == null) {
            updateSystems();
        }
        VoiceChannel channel= null;
        for (VoiceSystem system: systems) {
            int systemID = system.getId();
            channel = getVoiceChannelByNameAndSystemID(channelName, systemID);
            if (channel != null) {
                break;
            }
        }
        return channel;
    }

    /**
     * An unknown system gives ID_UNDEFINED, and the lookup then goes on with that id.
     */
    private static VoiceChannel getVoiceChannelByNameAndSystemName(String systemName, String channelName) {
        VoiceSystem system = getSystemByName(systemName);
        int systemID = ID_UNDEFINED;
        if (system != null) {
           systemID = system.getId();
        }
        return getVoiceChannelByNameAndSystemID(channelName, systemID);
    }

    /**
     * Names live only in the configuration. The system's configuration turns the name into a
     * channel id hash, and the voice channel must have that hash as its key and this system id.
     * For example, name "Lamp" becomes hash h, and the result is the cached channel with key h and
     * the same system id.
     */
    private static VoiceChannel getVoiceChannelByNameAndSystemID(String channelName, int systemID) {
        if (channels == null) {
            channels = getChannelsFromDB();
        }

        Configuration config = getConfigBySystemId(systemID);
        if (config == null) {
            return null;
        }
        Channel auxiliaryChannel = ChannelsHelper.getChannelByName(channelName, config);
        if (auxiliaryChannel == null) {
            return null;
        }

        for (VoiceChannel channel : channels) {
            if (channel.getKey().equals(auxiliaryChannel.getIdHash()) && channel.getSystemID() == systemID) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Works like getChannelByName, but takes a channel key instead of a name: an empty system name
     * searches every system.
     */
    public static VoiceChannel getChannelByKey(String systemName, String channelKey) {
        if (systemName.equals("")) {
            return getVoiceChannelByKeyInAllSystems(channelKey);
        }

        return getVoiceChannelByKeyAndSystemName(systemName, channelKey);
    }

    /**
     * Returns the first system, in cache order, whose voice channels contain this key.
     */
    private static VoiceChannel getVoiceChannelByKeyInAllSystems(String channelKey) {
        if (systems == null) {
            updateSystems();
        }
        VoiceChannel channel= null;
        for (VoiceSystem system: systems) {
            int systemID = system.getId();
            channel = getVoiceChannelByKeyAndSystemID(channelKey, systemID);
            if (channel != null) {
                break;
            }
        }
        return channel;
    }

    /**
     * An unknown system gives ID_UNDEFINED, and the lookup then goes on with that id.
     */
    private static VoiceChannel getVoiceChannelByKeyAndSystemName(String systemName, String channelKey) {
        VoiceSystem system = getSystemByName(systemName);
        int systemID = ID_UNDEFINED;
        if (system != null) {
            systemID = system.getId();
        }
        return getVoiceChannelByKeyAndSystemID(channelKey, systemID);
    }

    /**
     * The system's configuration only has to exist. The configuration channel itself is found by
     * id hash across all configurations, and it is the system id check on the voice channel that
     * ties the result to this system.
     */
    private static VoiceChannel getVoiceChannelByKeyAndSystemID(String channelKey, int systemID) {
        if (channels == null) {
            channels = getChannelsFromDB();
        }
        if (configs==null) {
            configs = ConfigHelper.getConfigsFromDB();
        }

        Configuration config = getConfigBySystemId(systemID);
        if (config == null) {
            return null;
        }
        Channel channel = ChannelsHelper.getChannelByIdHash(channelKey, configs);
        if (channel == null) {
            return null;
        }

        for (VoiceChannel voiceChannel : channels) {
            if (voiceChannel.getKey().equals(channel.getIdHash()) && voiceChannel.getSystemID() == systemID) {
                return voiceChannel;
            }
        }

        return null;
    }

    /**
     * Links a voice system id to a configuration by name: the voice system's key must equal the
     * configuration's system name. An unknown id falls back to the name "", and the first
     * configuration with a matching name wins.
     */
    private static Configuration getConfigBySystemId(int systemID) {
        if (configs==null) {
            configs = ConfigHelper.getConfigsFromDB();
        }
        VoiceSystem systemInfo = getSystemByID(systemID);
        String systemName = systemInfo == null ? "" : systemInfo.getKey();
        Configuration config = null;

        for (Configuration auxiliaryConfig : configs) {
            if (auxiliaryConfig.getSystem().getName().equals(systemName)) {
                config = auxiliaryConfig;
                break;
            }
        }

        return config;
    }

    /**
     * Loads the command cache on first use; returns null when no command has this id.
     */
    public static VoiceCommand getCommandByID(int commandID) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }
        VoiceCommand command = null;
        for (VoiceCommand voiceCommand : commands) {
            if (voiceCommand.getId() == commandID) {
                command = voiceCommand;
                break;
            }
        }
        return command;
    }

    /**
     * Matches any common standard-channel command with this key, whatever its master type or
     * master id.
     */
    public static VoiceCommand getCommonNotAnalogCommandByName(String commandKey) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }
        VoiceCommand theCommand = null;
        for (VoiceCommand command: commands) {
            if (command.getType() == COMMAND_TYPE_COMMON_NOT_PSEUDOANALOG) {
                if (command.getKey().equals(commandKey)) {
                    theCommand = command;
                    break;
                }
            }
        }
        return theCommand;
    }

    /**
     * For a system master type, the first command with that master type and key is returned.
     * Otherwise the named channel's type picks the command type: a negative type gives -2, a
     * positive type is used as it is, and an unknown channel gives 0. For example, a pseudo-analog
     * channel of type 4 with key "Mode" matches the channel command of type 4 with key "Mode".
     */
    public static VoiceCommand getCommonCommandByName(String systemName, String channelName, int masterType, String commandKey) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }
        VoiceCommand theCommand = null;
        if (masterType==MASTER_TYPE_SYSTEM) {
            for (VoiceCommand command: commands) {
                if (command.getMasterType() == masterType) {
                    if (command.getKey().equals(commandKey)) {
                        theCommand = command;
                        break;
                    }
                }
            }
        }
        else {
            int commandType;
            // The channel is resolved by name here, so channelName must be a display name, not an
            // id hash.
            VoiceChannel channel = getChannelByName(systemName, channelName);
            int channelType = channel==null ? CHANNEL_TYPE_UNDEFINED:channel.getType();
            if (channelType == CHANNEL_TYPE_UNDEFINED) {
                commandType = COMMAND_TYPE_UNDEFINED;
            }
            else {
                if (isChannelNotPseudoAnalog(channelType)) {
                    commandType = COMMAND_TYPE_COMMON_NOT_PSEUDOANALOG;
                } else {
                    commandType = channelType;
                }
            }
            for (VoiceCommand command: commands) {
                if (command.getMasterType() == masterType) {
                    if (command.getKey().equals(commandKey)) {
                        if (command.getType() == commandType) {
                            theCommand = command;
                            break;
                        }
                    }
                }
            }
        }

        return theCommand;
    }

    /**
     * Only a channel master type can return a command; any other master type returns null. The
     * channel name is turned into its configuration id hash, and that hash into a voice channel id
     * through getMasterId. Null is also returned when the configuration or the channel is missing.
     */
    public static VoiceCommand getIndividualCommandByName(String systemName, String channelName, int masterType, String commandKey) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }

        String channelKey = "";
        if (masterType==MASTER_TYPE_CHANNEL) {
            Configuration auxiliaryConfig = ConfigHelper.getConfigDbByName(systemName);
            if(auxiliaryConfig == null) return null;
            Channel auxiliaryChannel = ChannelsHelper.getChannelByName(channelName, auxiliaryConfig);
            if(auxiliaryChannel == null) return null;
            channelKey = auxiliaryChannel.getIdHash();
        }

        int masterId = getMasterId(systemName, channelKey, masterType);

        VoiceCommand theCommand = null;
        if (masterType==MASTER_TYPE_CHANNEL) {
            for (VoiceCommand command: commands) {
                if (command.getType() == COMMAND_TYPE_INDIVIDUAL) {
                    if (command.getKey().equals(commandKey)) {
                        if (command.getMasterType() == masterType) {
                            if (command.getMasterID() == masterId) {
                                theCommand = command;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return theCommand;
    }

    /**
     * The channel is resolved by name, and its voice channel id is then matched against the master
     * ids of individual channel commands with this key.
     */
    public static VoiceCommand getIndividualCommandOfChannel(String systemName, String channelName, String commandKey) {
        VoiceChannel channel = getChannelByName(systemName, channelName);
        if (channel == null) return null;
        int channelID = channel.getId();

        if (commands == null) {
            commands = getCommandsFromDB();
        }
        VoiceCommand individualCommand = null;
        for (VoiceCommand command: commands) {
            if (command.getMasterType() == MASTER_TYPE_CHANNEL) {
                if (command.getType() == COMMAND_TYPE_INDIVIDUAL) {
                    if (command.getMasterID() == channelID) {
                        if (command.getKey().equals(commandKey)) {
                            individualCommand = command;
                            break;
                        }
                    }
                }
            }
        }

        return individualCommand;
    }

    /**
     * getMasterId treats its second argument as a channel key, so channelName is used as a key
     * here. Every channel command whose master id equals that channel's id is collected, whatever
     * its command type.
     */
    public static LinkedHashSet<VoiceCommand> getIndividualCommandsOfChannel(String systemName, String channelName) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }

        int channelID = getMasterId(systemName, channelName, MASTER_TYPE_CHANNEL);

        LinkedHashSet<VoiceCommand> individualCommands = new LinkedHashSet<>();

        for (VoiceCommand command: commands) {
            if (command.getMasterType() == MASTER_TYPE_CHANNEL) {
                if (command.getMasterID() == channelID) {
                    individualCommands.add(command);
                }
            }
        }

        return individualCommands;
    }

    /**
     * The sign of the type picks the branch: negative types get commands from the fixed title
     * list, and all other types match commands of the same type.
     */
    public static LinkedHashSet<VoiceCommand> getCommonCommandsByChannelType(int channelType) {
        LinkedHashSet<VoiceCommand> voiceCommands;
        if (isChannelNotPseudoAnalog(channelType)) {
            voiceCommands = getCommonCommandsOfNotPseudoAnalogType(channelType);
        }
        else {
            voiceCommands = getCommonCommandsOfPseudoanalogType(channelType);
        }
        return voiceCommands;
    }

    /**
     * Keeps the channel-level common commands of type -2 whose key is among the titles allowed for
     * this standard type.
     */
    private static LinkedHashSet<VoiceCommand>  getCommonCommandsOfNotPseudoAnalogType(int channelType) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }
        LinkedHashSet<String> commandsNames = getCommonCommandsNameForStandardChannelType(channelType);

        LinkedHashSet<VoiceCommand> commonCommands = new LinkedHashSet<>();
        for (VoiceCommand command: commands) {
            if (command.getMasterType() == MASTER_TYPE_CHANNEL) {
                if(command.getType() == COMMAND_TYPE_COMMON_NOT_PSEUDOANALOG) {
                    if (commandsNames.contains(command.getKey())) {
                        commonCommands.add(command);
                    }
                }
            }
        }
        return commonCommands;
    }

    /**
     * Maps each standard type to its allowed titles. For example, CHANNEL_TYPE_ONLY_ON_OR_OFF
     * gives on and off. CHANNEL_TYPE_INPUT and any other value match no case and return an empty
     * set, so such channels have no common commands.
     */
    private static LinkedHashSet<String>  getCommonCommandsNameForStandardChannelType(int channelType) {
        LinkedHashSet<String> commandsNames = new LinkedHashSet<>();

        switch (channelType) {
            case CHANNEL_TYPE_SET_VALUE_ON_OFF: {
                commandsNames.add(COMMON_COMMAND_ON_TITLE);
                commandsNames.add(COMMON_COMMAND_OFF_TITLE);
                commandsNames.add(COMMON_COMMAND_SET_VALUE_TITLE);
                break;
            }

            case CHANNEL_TYPE_ONLY_ON: {
                commandsNames.add(COMMON_COMMAND_ON_TITLE);
                break;
            }
            case CHANNEL_TYPE_ONLY_ON_OR_OFF: {
                commandsNames.add(COMMON_COMMAND_ON_TITLE);
                commandsNames.add(COMMON_COMMAND_OFF_TITLE);
                break;
            }
            case  CHANNEL_TYPE_SET_VALUE: {
                commandsNames.add(COMMON_COMMAND_SET_VALUE_TITLE);
                break;
            }
        }

        return commandsNames;
    }

    /**
     * Keeps the channel-level commands whose command type equals the pseudo-analog channel type.
     */
    private static LinkedHashSet<VoiceCommand> getCommonCommandsOfPseudoanalogType(int channelType) {
        if (commands == null) {
            commands = getCommandsFromDB();
        }
        LinkedHashSet<VoiceCommand> commonCommands = new LinkedHashSet<>();

        for (VoiceCommand command: commands) {
            if (command.getMasterType() == MASTER_TYPE_CHANNEL) {
                if(command.getType() == channelType) {
                    commonCommands.add(command);
                }
            }
        }

        return commonCommands;
    }


    /**
     * Only system and channel master types resolve; any other master type, including command,
     * returns ID_UNDEFINED. For channels, the second argument is looked up as a channel key
     * through getChannelByKey.
     */
    private static int getMasterId(String systemName, String channelName, int masterType) {
        int masterID = ID_UNDEFINED;

        switch (masterType) {
            case MASTER_TYPE_SYSTEM: {
                VoiceSystem theSystem = getSystemByName(systemName);
                if(theSystem != null) {
                    masterID = theSystem.getId();
                }
                break;
            }
            case MASTER_TYPE_CHANNEL: {
                VoiceChannel theChannel = getChannelByKey(systemName, channelName);
                if(theChannel!=null) {
                    masterID = theChannel.getId();
                }
                break;
            }
        }
        return masterID;
    }

    /**
     * Compares the value, case-sensitively, with the tags of the system, of its configured
     * channels and of those channels' commands. Tags belonging to other systems are not
     * considered.
     */
    public static boolean isSuchTagAlreadyExist(String tagValue, String systemName) {
        Set<String> tagsOfAllChannelsOfCurrentSystem = getVoiceTagsOfAllEntitiesOfSystem(systemName);

        String theSameTag = null;
        for (String existingTag : tagsOfAllChannelsOfCurrentSystem) {
            if (existingTag.equals(tagValue)) {
                theSameTag = existingTag;
                break;
            }
        }

        return theSameTag != null;
    }

    /**
     * The system's tag set is a new set built by getVoiceTags, so adding to it does not touch the
     * cache. Channel keys come from the configuration rather than from the voice channel cache, so
     * configured channels without a voice record add nothing.
     */
    private static Set<String> getVoiceTagsOfAllEntitiesOfSystem(String systemName) {
        if (tags==null) {
            tags= getVoiceTagsFromDB();
        }

        Set<String> voiceTagsOfSystem = getSystemVoiceTagsBySystemName(systemName);
        Set<String> channelsKeys = getAllChannelsKeysOfSystemFromConfigs(systemName);

        Set<String> voiceTagsOfChannelsOfSystem = getTagsOfAllChannelsOfSystem(systemName, channelsKeys);
        voiceTagsOfSystem.addAll(voiceTagsOfChannelsOfSystem);

        Set<String> voiceTagsOfCommandsOfAllChannelsOfSystem = getTagsOfAllCommandsOfAllChannelsOfSystem(systemName, channelsKeys);
        voiceTagsOfSystem.addAll(voiceTagsOfCommandsOfAllChannelsOfSystem);

        return voiceTagsOfSystem;
    }

    /**
     * Merges the command tags of every configured channel key into one unordered set.
     */
    private static Set<String> getTagsOfAllCommandsOfAllChannelsOfSystem(String systemName, Collection<String> channelsKeys) {
        Set<String> allChannelsCommandsAllTags = new HashSet<>();
        for (String channelsKey: channelsKeys) {
            Set<String> channelCommandsTags = getTagsOfAllCommandsOfChannel(systemName, channelsKey);
            allChannelsCommandsAllTags.addAll(channelCommandsTags);
        }

        return allChannelsCommandsAllTags;
    }

    /**
     * The channelName parameter holds an id hash. It finds the command keys by key, then looks up
     * the configuration channel so that its display name can be passed on, because the command
     * lookups further down resolve channels by name. Configurations are read again from the
     * database here instead of from the cache.
     */
    private static Set<String> getTagsOfAllCommandsOfChannel(String systemName, String channelName) {
        LinkedHashSet<String> allCommandsNamesOfChannel = getAllCommandsNamesOfChannel(systemName, channelName);

        Channel channel = ChannelsHelper.getChannelByIdHash(channelName, ConfigHelper.getConfigsFromDB());

        Set<String> allChannelCommandsTags = getTagsOfCommands(systemName, channel.getName(), VoiceData.MASTER_TYPE_CHANNEL, allCommandsNamesOfChannel);

        return allChannelCommandsTags;
    }

    /**
     * Unions the common and individual tags of each named command. The caller passes
     * MASTER_TYPE_CHANNEL as the master type.
     */
    private static Set<String> getTagsOfCommands(String systemName, String channelName, int systemOrChannelOrCommandMasterType, Set<String> commandsNames) {
        Set<String> channelCommandsAllTags = new HashSet<>();
        for (String commandKey: commandsNames) {
            Set<String> commandTags = getCommonAndIndividualVoiceTagsOfCommand(systemName, channelName,
                    systemOrChannelOrCommandMasterType, commandKey);
            channelCommandsAllTags.addAll(commandTags);
        }
        return channelCommandsAllTags;
    }

    /**
     * Any exception while reading configurations or keys gives an empty set, so the duplicate
     * check then sees no channel or command tags for the system.
     */
    private static Set<String> getAllChannelsKeysOfSystemFromConfigs(String systemName) {
        try {
            if (configs == null) {
                updateConfigs();
            }
            Configuration currentSystem = ConfigUtils.getSystemFromConfigsByName(systemName, configs);
            if (currentSystem == null) {
                return new HashSet<>();
            }
            Set<String> channelsKeys = ChannelsHelper.getChannelsKeysFromConfig(currentSystem);
            return channelsKeys;
        }
        catch (Exception exception) {
            return new HashSet<>();
        }
    }

    /**
     * Resolves the system id once and collects the tags of each channel key within that system.
     */
    private static Set<String> getTagsOfAllChannelsOfSystem(String systemName, Set<String> channelsKeys) {
        Set<String> allChannelsAllTags = new HashSet<>();
        int systemID = getSystemIdBySystemName(systemName);
        for (String channelKey: channelsKeys) {
            Set<String> channelTags = getChannelVoiceTagByChannelKeyAndSystemID(channelKey, systemID);
            allChannelsAllTags.addAll(channelTags);
        }

        return allChannelsAllTags;
    }

    /**
     * Turns a command value into a common command title. A boolean channel gives off for 0 and on
     * for any other value. The boolean check runs first, so any channel it accepts gets on or off
     * whatever its class. Analog outputs and pseudo-analogs use their own rules, and an input
     * channel keeps "".
     */
    public static String getCommandNameOfVoiceCommand(Channel channel, int voiceCommandValue) {
        String commandName = "";
        if (ChannelsHelper.isBooleanChannelValue(channel)) {
            commandName = voiceCommandValue == 0 ? VoiceData.COMMON_COMMAND_OFF_TITLE : VoiceData.COMMON_COMMAND_ON_TITLE;
        }
        else if (channel instanceof AnalogOut) {
            commandName = getCommandNameOfVoiceCommandForAnalogOutChannel((AnalogOut)channel, voiceCommandValue);
        } else if (channel instanceof PseudoAnalog) {
            commandName = getCommandNameOfVoiceCommandForPseudoanalogChannel((PseudoAnalog)channel, voiceCommandValue);
        } else if (!ChannelsHelper.isChannelIn(channel)) {// для каналов других типов, кроме универсальных и каналов входа, имя команды стандортное
            commandName = VoiceData.COMMON_COMMAND_SET_VALUE_TITLE;
        }

        return commandName;
    }

    /**
     * Compares with the integer parts of the bounds. With min 0 and max 100: 0 gives off, 100
     * gives on, and 50 gives set value. If min equals max, off wins because it is checked first.
     */
    private static String getCommandNameOfVoiceCommandForAnalogOutChannel (AnalogOut analogOutChannel, int commandValue) {
        if (commandValue == analogOutChannel.getMinValue().intValue()) {
            return VoiceData.COMMON_COMMAND_OFF_TITLE;
        }
        if (commandValue == analogOutChannel.getMaxValue().intValue()) {
            return VoiceData.COMMON_COMMAND_ON_TITLE;
        }
        return VoiceData.COMMON_COMMAND_SET_VALUE_TITLE;
    }

    /**
     * The title comes from the channel's own value-to-name mapping in ChannelsHelper.
     */
    private  static String getCommandNameOfVoiceCommandForPseudoanalogChannel
            (PseudoAnalog pseudoanalogChannel, int voiceCommandValue) {
        String commandName = ChannelsHelper.getCommandNameByCommandValue(pseudoanalogChannel, voiceCommandValue);
        return commandName;
    }

    /**
     * Forces the tag cache to reload from the database and replaces any cached set.
     */
    public static void readVoiceTagsIntoLocalVariable() {
        tags = getVoiceTagsFromDB();
    }

    private static LinkedHashSet<VoiceSystem> getSystemsFromDB() {
        return VoiceDBManager.getSystems();
    }

    private static LinkedHashSet<VoiceChannel> getChannelsFromDB() {
        return VoiceDBManager.getChannels();
    }

    private static LinkedHashSet<VoiceCommand>  getCommandsFromDB() {
        return VoiceDBManager.getCommands();
    }

    private static LinkedHashSet<VoiceTag> getVoiceTagsFromDB() {
        return VoiceDBManager.getTags();
    }

    /**
     * Each update method replaces its whole cache. Apart from tag saves and removals, nothing here
     * refreshes a loaded cache, so callers must call these after changing systems, channels,
     * commands or configurations elsewhere.
     */
    public static void updateSystems() {
        systems = getSystemsFromDB();
    }

    public static void updateChannels() {
        channels = getChannelsFromDB();
    }

    public static void updateCommands() {
        commands = getCommandsFromDB();
    }

    public static void updateTags() {
        tags = getVoiceTagsFromDB();
    }

    public static void updateConfigs() {
        configs = ConfigHelper.getConfigsFromDB();
    }

    /**
     * Zero counts as neither standard nor pseudo-analog, so an undefined channel type fails both
     * checks.
     */
    private static boolean isChannelNotPseudoAnalog(int type) {
        return type < 0;
    }

    public static boolean isChannelPseudoAnalog(int type) {
        return type > 0;
    }
}
