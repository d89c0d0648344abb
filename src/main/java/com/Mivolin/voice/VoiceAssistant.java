/*
 * Turns a recognised voice phrase into one control command for a configured system channel by
 * matching voice tags in three narrowing stages: system, then a channel of that system, then a
 * command of that channel. At each stage the tag with the most words found in the remaining text
 * wins, that tag is cut out, and the rest is passed to the next stage; a set-value command also
 * takes the first run of digits as its value. The configuration list given to the public entry
 * method is stored in a static field that every later lookup reads, so that method must run before
 * the private helpers. The command's numeric value comes from the channel's concrete type, and
 * null channel data marks a failed command.
 */
package com.Mivolin.voice;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.InputVal;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;
import com.Mivolin.model.data.channels.TriggerOut;
import com.Mivolin.model.data.configs.ConfigUtils;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceAssistant {
    /**
     * Overwritten on every call to getVoiceControlCommandByFullVoiceData and read by all system
     * and channel lookups; getSystemsNamesFromConfigs replaces it with a database reload when
     * iterating it throws.
     */
    private static ArrayList<Configuration> configs;
    /**
     * Prefix for every App.addLog entry written by this class.
     */
    private static final String TAG_LOG = "VoiceAssistant ";
    private static final String TAG = "1m_VoiceAssistant";

    /**
     * Returns a failed command (null channel data) when nothing matches or when more than one
     * command results, so callers should test the result with isControlCommandFailed.
     * currentSystemName is used only when no system tag is heard in the phrase.
     */
    public static VoiceControlCommand getVoiceControlCommandByFullVoiceData(ArrayList<Configuration> configs, String currentSystemName, String fullVoiceData){
        VoiceAssistant.configs = configs;

        App.addLog(TAG_LOG + "getVoiceControlCommandByFullVoiceData() " + "configs = " + VoiceAssistant.configs);

        Map<String, String> systemsNamesAndItsTagsInVoiceData = getSystemsNamesAndItsTagsFromVoiceData(fullVoiceData);
        App.addLog(TAG_LOG + "getVoiceControlCommandByFullVoiceData() " + "systemsNamesInVoiceData = " + Arrays.toString(systemsNamesAndItsTagsInVoiceData.keySet().toArray()));

        // Zero or one heard system takes the single-system path, which falls back to
        // currentSystemName when no system was named.
        Set<VoiceControlCommand> voiceControlCommands = systemsNamesAndItsTagsInVoiceData.keySet().size() < 2 ?
                getVoiceControlCommandsForOneSystem(systemsNamesAndItsTagsInVoiceData, currentSystemName, fullVoiceData)
                :
                getVoiceControlCommandsForManySystem(systemsNamesAndItsTagsInVoiceData, fullVoiceData);
        return getResultVoiceControlCommandFromCommands(voiceControlCommands);
    }

    private static Set<VoiceControlCommand> getVoiceControlCommandsForOneSystem(Map<String, String> systemsNamesAndItsTagsInVoiceData, String currentSystemName, String fullVoiceData){
        // With no system heard, get() on the current system returns null, so the tag is empty and
        // the whole phrase goes on unchanged; otherwise the heard tag is cut out first. Example:
        // system tag "at home" in "turn on lamp at home" leaves the words "turn on lamp" for
        // channel matching.
        String systemName = systemsNamesAndItsTagsInVoiceData.keySet().size() == 0 ? currentSystemName : systemsNamesAndItsTagsInVoiceData.keySet().iterator().next();
        String systemNameTag = systemsNamesAndItsTagsInVoiceData.get(systemName) == null ? "" : systemsNamesAndItsTagsInVoiceData.get(systemName);
        String channelAndCommandVoiceData = systemNameTag.equals("") ? fullVoiceData : removeTagFromVoiceData(fullVoiceData, systemNameTag);
        return getVoiceControlCommandByChannelAndCommandVoiceData(systemName, channelAndCommandVoiceData, fullVoiceData);
    }

    private static Set<VoiceControlCommand> getVoiceControlCommandsForManySystem(Map<String, String> systemsNamesAndItsTagsInVoiceData, String fullVoiceData){
        Set<VoiceControlCommand> voiceControlCommands = new HashSet<>();
        for(String systemName : systemsNamesAndItsTagsInVoiceData.keySet()){
            // The system key itself, not the tag that matched it, is what gets stripped from the
            // phrase on this path.
            String manySystemNameTag = systemName;
            String channelAndCommandVoiceData = removeTagFromVoiceData(fullVoiceData, manySystemNameTag);
            voiceControlCommands.addAll(getVoiceControlCommandByChannelAndCommandVoiceData(systemName, channelAndCommandVoiceData, fullVoiceData));
        }
        return voiceControlCommands;
    }

    private static VoiceControlCommand getResultVoiceControlCommandFromCommands(Set<VoiceControlCommand> voiceControlCommands){
        VoiceControlCommand resultVoiceControlCommandFromCommands;
        // Zero commands and several commands both end as a failed command, because
        // getOneControlCommandFromManyCommands returns failedControlCommand; only a single match
        // is passed through unchanged.
        switch (voiceControlCommands.size()){
            case 0:
                resultVoiceControlCommandFromCommands = failedControlCommand();
                break;
            case 1:
                resultVoiceControlCommandFromCommands = voiceControlCommands.iterator().next();
                break;
            default:
                resultVoiceControlCommandFromCommands = getOneControlCommandFromManyCommands(voiceControlCommands);
                break;
        }
        return resultVoiceControlCommandFromCommands;
    }

    /**
     * Ignores its argument, so several candidate commands are reported as failure.
     */
    private static VoiceControlCommand getOneControlCommandFromManyCommands(Set<VoiceControlCommand> voiceControlCommands) {
        return failedControlCommand();
    }

    /**
     * Failure is marked by null channel data, as built by failedControlCommand; a null command
     * counts as failed too.
     */
    public static boolean isControlCommandFailed(VoiceControlCommand voiceControlCommand){
        return voiceControlCommand == null || voiceControlCommand.getChannelData() == null;
    }

    /**
     * Finds the best-matching channel key of the system, strips that channel's tag from the text
     * and looks for a command in what is left. An empty set is returned when no channel is heard,
     * which becomes a failed result upstream.
     */
    private static Set<VoiceControlCommand> getVoiceControlCommandByChannelAndCommandVoiceData(String systemName, String channelAndCommandVoiceData, String fullVoiceData) {
        Map<String, String> channelsNamesAndItsTagsInVoiceData = getChannelsKeysAndItsTagsFromVoiceData(systemName, channelAndCommandVoiceData);
        App.addLog(TAG_LOG + "getVoiceControlCommandByChannelAndCommandVoiceData() " + "channelsNamesInVoiceData = " + Arrays.toString(channelsNamesAndItsTagsInVoiceData.keySet().toArray()));

        if(channelsNamesAndItsTagsInVoiceData.keySet().size() == 0){
            return new HashSet<>();
        }

        Set<VoiceControlCommand> commands = new HashSet<>();
        for(String channelName : channelsNamesAndItsTagsInVoiceData.keySet()){
            // The command matcher sees the text without the channel tag: "kitchen light on" minus
            // "kitchen light" leaves " on ". Words of the channel tag therefore can't also be
            // matched as a command.
            String commandVoiceData = channelsNamesAndItsTagsInVoiceData.get(channelName) == null ? "" : channelsNamesAndItsTagsInVoiceData.get(channelName);
            String commandVoiceData2 = removeTagFromVoiceData(channelAndCommandVoiceData, commandVoiceData);
            Set<VoiceControlCommand> onChannelCommands = getVoiceControlCommandByCommandVoiceData(systemName, channelName, commandVoiceData2, fullVoiceData);
                if(onChannelCommands.size() == 0) {
                    // Reached only when no command was heard; the channel's type decides whether a
                    // default command is applied.
                    VoiceChannel channelByKey = VoiceData.getChannelByKey(systemName, channelName);
                    int channelType = channelByKey.getType();
                    switch (channelType){
                        // a channel named without a command is switched on
                        case -2:
                            onChannelCommands.add(createControlCommand(systemName, channelName, VoiceData.COMMON_COMMAND_ON_TITLE, "", fullVoiceData));
                            break;
                        default:break;
                    }
                }
            commands.addAll(onChannelCommands);
        }

        return commands;
    }

    /**
     * Requires exactly one heard command, otherwise returns an empty set so the caller may apply
     * its default. A set-value command also needs digits in the text left after removing its own
     * tag; without them a failed command is put in the set, which is then not empty, so the caller
     * adds no default.
     */
    private static Set<VoiceControlCommand> getVoiceControlCommandByCommandVoiceData(String systemName, String channelName, String commandVoiceData, String fullVoiceData) {
        Map<String, String> commandsNamesAndItsTagsInVoiceData = getCommandsNamesAndItsTagsFromVoiceData(systemName, channelName, commandVoiceData);
        VoiceControlCommand voiceControlCommand;
        if(commandsNamesAndItsTagsInVoiceData.keySet().size() != 1){
            return new HashSet<>();
        }

        String commandName = commandsNamesAndItsTagsInVoiceData.keySet().iterator().next();
        // Only the set-value command carries a value; every other command is created with an empty
        // value.
        if(!commandName.equals(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE)) {
            voiceControlCommand = createControlCommand(systemName, channelName, commandName, "", fullVoiceData);
        } else {
            String commandNameSystemNameTag = commandsNamesAndItsTagsInVoiceData.get(commandName) == null ? "" : commandsNamesAndItsTagsInVoiceData.get(commandName);
            String commandValueVoiceData = removeTagFromVoiceData(commandVoiceData, commandNameSystemNameTag);
            String commandValue = getCommandValueFromVoiceData(commandValueVoiceData);
            // Integer.valueOf inside getChannelValue throws NumberFormatException for a digit run
            // beyond int range, such as "99999999999"; that case becomes a failed command here.
            try {
                voiceControlCommand = commandValue.equals("") ? failedControlCommand() : createControlCommand(systemName, channelName, commandName, commandValue, fullVoiceData);
            } catch (NumberFormatException e) {
                voiceControlCommand = failedControlCommand();
            }
        }
        Set<VoiceControlCommand> voiceControlCommands = new HashSet<>();
        voiceControlCommands.add(voiceControlCommand);
        return voiceControlCommands;
    }

    /**
     * Collects system names from the current configs, fetches their voice tags from VoiceData and
     * returns at most one system key mapped to the tag that was heard.
     */
    private static Map<String, String> getSystemsNamesAndItsTagsFromVoiceData(String voiceData){
        App.addLog(TAG_LOG + "getSystemsNamesAndItsTagsFromVoiceData() ");
        Set<String> systemsNames = getSystemsNamesFromConfigs();
        App.addLog(TAG_LOG + "getSystemsNamesAndItsTagsFromVoiceData() " + "systemsNames = " + systemsNames);
        Map<String, Set<String>> systemsVoiceTags = getSystemsVoiceTags(systemsNames);
        App.addLog(TAG_LOG + "getSystemsNamesAndItsTagsFromVoiceData() " + "systemsVoiceTags = " + systemsVoiceTags);
        Map<String, String> systemsNamesAndItsTagsInVoiceData = getEntityKeyWithMaxWordsCountFromVoiceDataByEntitiesTags(systemsVoiceTags, voiceData);
        return systemsNamesAndItsTagsInVoiceData;
    }

    /**
     * Blank system name and null channel data; isControlCommandFailed tests the channel data.
     */
    private static VoiceControlCommand failedControlCommand(){
        VoiceControlCommand voiceControlCommand = new VoiceControlCommand();
        voiceControlCommand.setChannelData(null);
        voiceControlCommand.setSystemName("");
        return voiceControlCommand;
    }

    private static Set<String> getSystemsNamesFromConfigs(){
        Set<String> systemsNames = new HashSet<>();
        // Iterating a null configs throws NullPointerException. The catch then reloads
        // configurations from the database, stores them in the static field for all later lookups,
        // and fills names from them; names added before the exception stay in the set.
        try{
            for(Configuration config : configs){
                systemsNames.add(config.getSystem().getName());
            }
        } catch (Exception e){
            e.printStackTrace();
            App.addLog(TAG_LOG + "getSystemsNamesFromConfigs() " + "Exception = "+e);
            configs = new DBManager(App.getContext()).getConfigurations();
            for(Configuration config : configs){
                systemsNames.add(config.getSystem().getName());
            }
        }
        return systemsNames;
    }

    private static Map<String, Set<String>> getSystemsVoiceTags(Set<String> systemsNames){
        return VoiceData.getSystemsVoiceTagsBySystemsNames(systemsNames);
    }

    /**
     * Channel keys come from the matched system in configs, so an unknown system gives no keys and
     * therefore no channel match.
     */
    private static Map<String, String> getChannelsKeysAndItsTagsFromVoiceData(String systemName, String voiceData){
        Set<String> allChannelsKeysFromConfigs = getAllChannelsKeysOfSystemFromConfigs(systemName);
        Map<String, Set<String>> channelsVoiceTags = getChannelsVoiceTags(systemName, allChannelsKeysFromConfigs);
        return getEntityKeyWithMaxWordsCountFromVoiceDataByEntitiesTags(channelsVoiceTags, voiceData);
    }

    private static Set<String> getAllChannelsKeysOfSystemFromConfigs(String systemName){
        // Returns an empty set instead of failing when systemName is not among the configs, for
        // example a currentSystemName that no longer exists.
        Configuration system = ConfigUtils.getSystemFromConfigsByName(systemName, configs);
        if(system == null){
            return new HashSet<>();
        }
        return ChannelsHelper.getChannelsKeysFromConfig(system);
    }

    private static Map<String, Set<String>> getChannelsVoiceTags(String systemName, Set<String> channelsKeysFromConfigs){
        return VoiceData.getChannelsVoiceTagsBySystemsNames(systemName, channelsKeysFromConfigs);
    }

    private static Map<String, String> getCommandsNamesAndItsTagsFromVoiceData(String systemName, String channelName, String commandVoiceData){
        Set<String> commandsNames = getAllCommandsNamesOfChannel(systemName, channelName);
        Map<String, Set<String>> commandsVoiceTags = getCommandsVoiceTags(systemName, channelName, commandsNames);
        Map<String, String> commandsNamesAndItsTagsInVoiceData = getEntityKeyWithMaxWordsCountFromVoiceDataByEntitiesTags(commandsVoiceTags, commandVoiceData);
        return commandsNamesAndItsTagsInVoiceData;
    }

    private static Set<String> getAllCommandsNamesOfChannel(String systemName, String channelName){
        return VoiceData.getAllCommandsNamesOfChannel(systemName, channelName);
    }

    private static Map<String, Set<String>> getCommandsVoiceTags(String systemName, String channelName, Set<String> commandsNames){
        // Reads the channel from the database configs rather than the static configs, and hands
        // its display name, not its key, to VoiceData.
        Channel channel = ChannelsHelper.getChannelByIdHash(channelName, ConfigHelper.getConfigsFromDB());
        String cName = channel.getName();
        return VoiceData.getCommandsVoiceTagsBySystemsNames(systemName, cName, 2, commandsNames);
    }

    private static Map<String, String> getEntitiesKeysFromVoiceDataByEntitiesTags(Map<String, Set<String>> entitiesTags, String voiceData){
        Map<String, String> commandsNamesInVoiceData = new HashMap<>();
        for(String entityKey : entitiesTags.keySet()){
            Set<String> entityTags = entitiesTags.get(entityKey);
            String entityTagInVoiceData = getEntityTagInVoiceData(entityTags, voiceData);
            if(!entityTagInVoiceData.equals("")){
                commandsNamesInVoiceData.put(entityKey, entityTagInVoiceData);
            }
        }
        return commandsNamesInVoiceData;
    }

    private static String getEntityTagInVoiceData(Set<String> entityTags, String voiceData){
        String voiceDataBounds = " " + voiceData + " ";
        for(String entityTag : entityTags){
            String tagBounds = " " + entityTag + " ";
            boolean isEntityInVoiceData = isEntityInVoiceData(tagBounds, voiceDataBounds);
            if(isEntityInVoiceData){
                return entityTag;
            }
        }
        return "";
    }

    /**
     * Pools every tag of every entity, tries them from most words to fewest, and keeps only the
     * first tag found in the text; its owner becomes the one entry of the result. Example: tags
     * "light" (1 word) and "kitchen light" (2 words) against "turn on kitchen light": "kitchen
     * light" is tried first and wins, so the entity owning plain "light" is not picked. No tag
     * found gives an empty map.
     */
    private static Map<String, String> getEntityKeyWithMaxWordsCountFromVoiceDataByEntitiesTags(Map<String, Set<String>> entitiesTags, String voiceData){
        // Padding both the text and each tag with spaces lets a tag at the very start or end of
        // the phrase match in the same " tag " form as one in the middle.
        String spaceVoiceData = " " + voiceData + " ";
        Map<String, String> systemsNamesInVoiceData = new HashMap<>();
        Set<String> allEntitiesTags = new HashSet<>();
        Set<String> entityKeys = entitiesTags.keySet();
        for(String entityKey : entityKeys){
            Set<String> entityTags = entitiesTags.get(entityKey);
            for(String entityTag : entityTags){
                allEntitiesTags.add(entityTag);
            }
        }
        // Pooling into a set drops duplicate tags; tags with equal word counts come out in hash
        // order.
        ArrayList<String> entitiesTagsList = sortByWordsCount_ManyWordsFirst(allEntitiesTags);
        for(String entityTag : entitiesTagsList){
            String spaceEntityTag = " " + entityTag + " ";
            if(!isEntityInVoiceData(spaceEntityTag, spaceVoiceData)){
                continue;
            }
            // When two entities share a tag, the key returned is whichever comes first in the
            // iteration order of entitiesTags.
            String entityKey = getKeyByValue(entitiesTags, entityTag);
            if(!entityKey.equals("")){
                systemsNamesInVoiceData.put(entityKey, entityTag);
                break;
            }
        }
        return systemsNamesInVoiceData;
    }

    private static LinkedHashMap<String, String> sortByWordsCount(Map<String, Set<String>> entitiesTags){
        LinkedHashMap<String, String> entitiesTagsSorted = new LinkedHashMap<>();
        Set<String> allEntitiesTags = new HashSet<>();
        Set<String> entityKeys = entitiesTags.keySet();
        for(String entityKey : entityKeys){
            Set<String> entityTags = entitiesTags.get(entityKey);
            for(String entityTag : entityTags){
                allEntitiesTags.add(entityTag);
            }
        }
        ArrayList<String> entitiesTagsList = sortByWordsCount_ManyWordsFirst(allEntitiesTags);
        for(String entityTag : entitiesTagsList){
            String entityKey = getKeyByValue(entitiesTags, entityTag);
            if(!entityKey.equals("")){
                entitiesTagsSorted.put(entityKey, entityTag);
            }
        }
        return entitiesTagsSorted;
    }

    /**
     * Linear scan over every key's tags; returns "" when no key holds the tag.
     */
    private static String getKeyByValue(Map<String, Set<String>> entitiesTags, String entityTag) {
        Set<String> entityKeys = entitiesTags.keySet();
        for(String entityKey : entityKeys) {
            Set<String> entityTagsByKey = entitiesTags.get(entityKey);
            for(String entityTagByKey : entityTagsByKey){
                if(entityTagByKey.equals(entityTag)){
                    return entityKey;
                }
            }
        }
        return "";
    }

    /**
     * Selection sort: each pass takes out the tag with the highest word count. Starting the
     * maximum at -1 means tags counting zero words are still emitted. Example: {"light"=1,
     * "kitchen light"=2, "turn on kitchen light"=4} gives ["turn on kitchen light", "kitchen
     * light", "light"]. Because the comparison is strict, equal counts keep the first one seen in
     * HashMap order.
     */
    private static ArrayList<String> sortByWordsCount_ManyWordsFirst(Set<String> entitiesTags){
        Map<String, Integer> wordsCount = getWordsCountOfStrings(entitiesTags);
        ArrayList<String> wordsCountSorted = new ArrayList<>();
        while(wordsCount.size() > 0) {
            int maxArgValue = -1;
            String maxArgEntityTag = "";
            for (String entityTag : wordsCount.keySet()) {
                int entityTagwordsCount = wordsCount.get(entityTag);
                if(entityTagwordsCount > maxArgValue){
                    maxArgValue = entityTagwordsCount;
                    maxArgEntityTag = entityTag;
                }
            }
            wordsCountSorted.add(maxArgEntityTag);
            wordsCount.remove(maxArgEntityTag);
        }
        return wordsCountSorted;
    }

    /**
     * Maps each distinct string to the word count from getCountWordOfString.
     */
    public static Map<String, Integer> getWordsCountOfStrings(Set<String> strings) {
        Map<String, Integer> wordsCount = new HashMap<>();
        for(String string : strings){
            wordsCount.put(string, getCountWordOfString(string));
        }
        return wordsCount;
    }

    /**
     * Counts words as spaces plus one after Converter's normalisation and trimming: "kitchen
     * light" gives 2, and a blank string gives 0.
     */
    public static int getCountWordOfString(String string) {
        string = Converter.removeManySpacesAndSpacesBetweenWordAndNumber(string);
        string = string.trim();
        if (string.equals("") || string.equals(" ")){
            return 0;
        }
        int countSpaces = getCountMatches(string, " ");
        return countSpaces + 1;
    }

    /**
     * rule is compiled as a regular expression, so characters such as "." or "+" act as regex
     * operators. Matches are counted left to right without overlap.
     */
    public static int getCountMatches(String stringToFind, String rule) {
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(stringToFind);
        int count = 0;
        while (matcher.find())
            count++;
        return count;
    }

    // без учета пробелов
    private static boolean isEntityInVoiceData(String entity, String voiceData){
        // String.contains on the two normalised forms decides the result, so the comparison is
        // case-sensitive.
        String entity2 = Converter.removeManySpacesAndSpacesBetweenWordAndNumber(entity);
        String voiceData2 = Converter.removeManySpacesAndSpacesBetweenWordAndNumber(voiceData);
        return voiceData2.contains(entity2);
    }

    /**
     * Compares two names ignoring letter case and the symbols in DEPRECATED_SYMBOLS. Each name is
     * lowercased, every listed symbol becomes a space and runs of spaces are collapsed; the
     * results must then be equal.
     */
    public static boolean isRightEntity(String channelName, String channelNameChannelData) {
        channelName = channelName.toLowerCase();
        channelNameChannelData = channelNameChannelData.toLowerCase();
        channelName = removeDeprecatedSymbolsAndManySpaces(channelName);
        channelNameChannelData = removeDeprecatedSymbolsAndManySpaces(channelNameChannelData);
        return channelNameChannelData.equals(channelName);
    }

    private static String getCommandValueFromVoiceData(String commandValueVoiceData) {
        return getNumberFromVoiceData(commandValueVoiceData);
    }

    private static String getNumberFromVoiceData(String commandValueVoiceData) {
        return getFirstNumberDataFromString(commandValueVoiceData);
    }

    /**
     * Returns the first run of consecutive ASCII digits, or "" when there is none. Collecting
     * starts at the first digit and stops at the next non-digit, so "to 45 percent" gives "45",
     * "2.5" gives "2" and "-5" gives "5".
     */
    private static String getFirstNumberDataFromString(String string) {
        String numberData = "";
        boolean isNumberStart = false;
        boolean isNumberEnd = false;
        for(int i = 0; (i <  string.length()) && !isNumberEnd; i++) {
            Character symbol = string.charAt(i);
            if(!isNumberStart && "0123456789".indexOf(symbol) > -1){
                isNumberStart = true;
            }
            if(isNumberStart && "0123456789".indexOf(symbol) > -1){
                numberData += symbol;
            }
            if(isNumberStart && "0123456789".indexOf(symbol) <= -1){
                isNumberEnd = true;
            }
        }
        return numberData;
    }

    /**
     * createChannel runs first and can throw NumberFormatException while parsing value; the
     * user-tag flag is computed only after that succeeds.
     */
    private static VoiceControlCommand createControlCommand(String systemName, String channelName, String commandName, String value, String fullVoiceData) {
        VoiceControlCommand voiceControlCommand = new VoiceControlCommand();
        voiceControlCommand.setSystemName(systemName);
        voiceControlCommand.setChannelData(createChannel(systemName, channelName, commandName, value));
        String channelNameFromConfigs = VoiceData.getChannelByKey(systemName, channelName).getName();
        boolean isVoiceCommandUsedUserVoiceTags = isVoiceCommandUsedUserVoiceTags(systemName, channelNameFromConfigs, commandName, fullVoiceData);
        voiceControlCommand.setUsedUserVoiceTags(isVoiceCommandUsedUserVoiceTags);
        return voiceControlCommand;
    }

    /**
     * Returns true when the phrase seems to rely on user-defined tags. That holds when the channel
     * name (lowercased, symbols removed) is empty or not a substring of the phrase, or when
     * neither a default common-command tag nor a key of the channel's other commands appears in
     * it. Any exception gives false. The phrase itself is not lowercased, contains() also matches
     * inside words, and commandName only feeds the log.
     */
    public static boolean isVoiceCommandUsedUserVoiceTags(String systemNameFromConfigs, String channelNameFromConfigs, String commandName, String fullVoiceData){
        try {
            String channelNameWithoutDeprecatedSymbols = removeDeprecatedSymbolsAndManySpaces(channelNameFromConfigs.toLowerCase());
            if(channelNameFromConfigs.equals("") || !fullVoiceData.contains(channelNameWithoutDeprecatedSymbols)){
                App.addLog(TAG_LOG + "isVoiceCommandUsedUserVoiceTags() " + "voiceData contains user voice tag of channel" + ", channelName = " + channelNameFromConfigs + ", channelNameWithoutDeprecatedSymbols = " + channelNameWithoutDeprecatedSymbols + ", voiceData = " + fullVoiceData);
                return true;
            }
            commandName = commandName.toLowerCase();
            Map<String, Set<String>> defaultVoiceTags = VoiceDBManager.getDefaultVoiceTagsForCommonCommands();
            boolean containsDefaultVoiceTag = false;
            // Stops at the first default tag found in the phrase; the command that tag belongs to
            // does not matter.
            for(String commonCommandTag : defaultVoiceTags.keySet()){
                Set<String> commonCommandTags = defaultVoiceTags.get(commonCommandTag);
                for (String tag : commonCommandTags) {
                    if (fullVoiceData.contains(tag)) {
                        containsDefaultVoiceTag = true;
                        break;
                    }
                }
                if(containsDefaultVoiceTag){
                    break;
                }
            }

            // Checked only when no default tag appeared. If the channel is not found in the named
            // system's database config, this step is skipped and the method returns true.
            if(!containsDefaultVoiceTag) {
                Channel channel = ChannelsHelper.getChannelByName(channelNameFromConfigs, ConfigHelper.getConfigDbByName(systemNameFromConfigs));
                if (channel != null) {
                    Set<VoiceCommand> commands = VoiceDBManager.getNotCommonCommandsOfChannel(channel);
                    for (VoiceCommand command : commands) {
                        String commandKey = command.getKey();
                        commandKey = removeDeprecatedSymbolsAndManySpaces(commandKey);
                        if (fullVoiceData.contains(commandKey)) {
                            containsDefaultVoiceTag = true;
                            break;
                        }
                    }
                }
            }
            if(!containsDefaultVoiceTag){
                App.addLog(TAG_LOG + "isVoiceCommandUsedUserVoiceTags() " + "voiceData contains user voice tag of command " + ", commandKey = " + commandName + ", voiceData = " + fullVoiceData);
            }
            return !containsDefaultVoiceTag;
        } catch (Exception e){
            e.printStackTrace();
            App.addLog(TAG_LOG + "isVoiceCommandUsedUserVoiceTags() " + "Exception = " + e);
            return false;
        }
    }

    /**
     * The channel data carries the configured channel's ID and name, both looked up by the channel
     * key, plus the numeric value derived from the command.
     */
    private static VoiceChannelData createChannel(String systemName, String channelName, String commandName, String value) {
        VoiceChannelData channel = new VoiceChannelData();
        Configuration system = ConfigUtils.getSystemFromConfigsByName(systemName, configs);
        int channelId = getChannelId(system, channelName);
        channel.setChannelID(channelId);
        channel.setName(getChannelName(system, channelName));
        channel.setValue(getChannelValue(system, channelId, commandName, value));
        return channel;
    }

    /**
     * Searches ordinary channels first, then security channels when a security section exists;
     * returns -1 when the key matches neither.
     */
    private static int getChannelId(Configuration system, String channelName) {
        for(Channel channel : system.getSystem().getChanellsList()){
            if(channel.getIdHash().equals(channelName)){
                return channel.getID();
            }
        }
        if(system.getSystem().getSecurity() != null) {
            for (Channel channel : system.getSystem().getSecurity().getChannelsAsArrayList()) {
                if (channel.getIdHash().equals(channelName)) {
                    return channel.getID();
                }
            }
        }
        return -1;
    }

    /**
     * Same search order as getChannelId; returns "" when the key matches no channel.
     */
    private static String getChannelName(Configuration system, String channelName) {
        for(Channel channel : system.getSystem().getChanellsList()){
            if(channel.getIdHash().equals(channelName)){
                return channel.getName();
            }
        }
        if(system.getSystem().getSecurity() != null) {
            for (Channel channel : system.getSystem().getSecurity().getChannelsAsArrayList()) {
                if (channel.getIdHash().equals(channelName)) {
                    return channel.getName();
                }
            }
        }
        return "";
    }

    /**
     * The value depends on the channel type, checked in this order. AnalogOut: on gives its max,
     * off its min, and set-value parses value, so with min 0 and max 100 "off" gives 0 and
     * set-value "45" gives 45. DiscretTimerOut: on gives 1. Trigger, double-discrete and security
     * channels: on gives 1, off gives 0. InputVal, and AnalogOut with any other command, parse
     * value. PseudoAnalog returns the code of the matching command. Anything else, or an unknown
     * channel, gives 0. The AnalogOut block must stay ahead of isChannelSetValue, otherwise on and
     * off would try to parse an empty value.
     */
    private static int getChannelValue(Configuration system, int channelId, String commandName, String value) {
        Channel channel = getChannelByID(system, channelId);
        if(channel == null){
            return 0;
        }
        if (isChannelSliderWithOnAndOffButtons(channel)) {
            if (commandName.equals(VoiceData.COMMON_COMMAND_ON_TITLE)) {
                return ((AnalogOut) channel).getMaxValue();
            }
            if (commandName.equals(VoiceData.COMMON_COMMAND_OFF_TITLE)) {
                return ((AnalogOut) channel).getMinValue();
            }
            if (commandName.equals(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE)) {
                return Integer.valueOf(value);
            }
        }
        if(isChannelButtonOn(channel) && commandName.equals(VoiceData.COMMON_COMMAND_ON_TITLE)){
            return 1;
        }
        if(isChannelButtonsOnOff(channel)){
            if (commandName.equals(VoiceData.COMMON_COMMAND_ON_TITLE)) {
                return 1;
            }
            if (commandName.equals(VoiceData.COMMON_COMMAND_OFF_TITLE)) {
                return 0;
            }
        }
        if(isChannelSetValue(channel)){
            return Integer.valueOf(value);
        }
        if(isChannelPseudoAnalog(channel)){
            return getCommandIdByCommandName((PseudoAnalog)channel, commandName);
        }
        return 0;
    }

    private static boolean isChannelSliderWithOnAndOffButtons(Channel channel){
        return channel instanceof AnalogOut;
    }

    private static boolean isChannelButtonOn(Channel channel){
        return channel instanceof DiscretTimerOut;
    }

    private static boolean isChannelButtonsOnOff(Channel channel){
        return channel instanceof TriggerOut || channel instanceof DoubleDiscretOut ||
                channel instanceof SecurityTriggerChannel || channel instanceof SecurityDiscretOut;
    }

    /**
     * Also true for AnalogOut, which is why getChannelValue handles AnalogOut's on, off and
     * set-value commands before reaching this test.
     */
    private static boolean isChannelSetValue(Channel chanell) {
        return  chanell instanceof AnalogOut ||
                chanell instanceof InputVal;
    }

    private static boolean isChannelPseudoAnalog(Channel chanell){
        return chanell instanceof PseudoAnalog;
    }

    /**
     * Matches by exact command name; returns 0 when no command matches.
     */
    private static int getCommandIdByCommandName(PseudoAnalog pseudoChannel, String commandName){
        for(ChannelCommand command : pseudoChannel.getCommands()){
            if(command.getName().equals(commandName)){
                return command.getCode();
            }
        }
        return 0;
    }

    /**
     * Same search order as getChannelId. Returns null when the ID is in neither list, which
     * includes the -1 returned for an unknown key unless some channel has that ID.
     */
    private static Channel getChannelByID(Configuration system, int channelId) {
        for(Channel channel : system.getSystem().getChanellsList()){
            if(channel.getID() == channelId){
                return channel;
            }
        }
        if(system.getSystem().getSecurity() != null) {
            for (Channel channel : system.getSystem().getSecurity().getChannelsAsArrayList()) {
                if (channel.getID() == channelId) {
                    return channel;
                }
            }
        }
        return null;
    }

    private static Set<String> getEntitiesFromVoiceData(Set<String> tags, String voiceData){
        Set<String> entitiesInVoiceData = new HashSet<>();
        for(String tag : tags){
            if(isEntityInVoiceData(tag, voiceData)){
                entitiesInVoiceData.add(tag);
            }
        }
        return entitiesInVoiceData;
    }

    private static String removeTagFromVoiceData(String voiceData, String commandName) {
        // Doubling every space keeps adjacent repeats from sharing one separator. With tag "on",
        // text "on on" becomes " on  on ", which loses both; with single spaces, "on " would
        // remain. The first double space left is then made single; later matching normalises
        // spaces.
        voiceData = " " + voiceData.replace(" ", "  ") + " ";
        // Example: text "kitchen light on" with tag "kitchen light" becomes " kitchen  light  on
        // ", the doubled tag " kitchen  light " is cut out and " on " remains. Every occurrence of
        // the tag is removed, not only the first.
        voiceData = voiceData.replace(" " + commandName.replace(" ", "  ") + " ", "");
        voiceData = voiceData.replaceFirst("  ", " ");
        return voiceData;
    }

    /**
     * Collapses repeated spaces through Converter, then splits on single spaces.
     */
    public static String[] getWords(String voiceData){
        voiceData = Converter.removeManySpaces(voiceData);
        return voiceData.split(" ");
    }

    public static Set<String> getDerivativeTags(String str){
        return getDerivativeTags_RU(str);
    }

    private static Set<String> getDerivativeTags_RU(String str){
        Set<String> derivativeTags = new HashSet<>();
        Set<String> ending_AtoUandAyaToUyu = getDerivativeTags_RU_ending_AtoUandAyaToUyu(str);
        derivativeTags.addAll(ending_AtoUandAyaToUyu);
        return derivativeTags;
    }

    /**
     * Builds one variant of the phrase: each word ending in "а" gets "у" instead, and each word
     * ending in "ая" gets "ую". For example, "кухонная лампа" becomes "кухонную лампу". The
     * variant is returned only if something changed, and strings shorter than 3 characters give an
     * empty set. A word ending in "ая" ends in "я", so only the second rule touches it.
     */
    private static Set<String> getDerivativeTags_RU_ending_AtoUandAyaToUyu(String str){
        Set<String> derivativeTags = new HashSet<>();
        int startStringLength = 3;
        if(str.length() < startStringLength){
            return derivativeTags;
        }
        String[] words = getWords(str);
        String strNew = str;


        for(String word : words){
            int wordLength = word.length();
            int wordEnding_lastSymbol = word.length()-1;
            int wordEnding_afterLastSymbols = 2;
            if(word.charAt(wordEnding_lastSymbol) == 'а'){
                // String.replace swaps every occurrence of the word in the text built so far,
                // including occurrences inside other words.
                strNew = strNew.replace(word, word.substring(0, (wordLength-1))+"у");
            }
            if( (wordLength > 2) &&
                (word.lastIndexOf("ая") == wordLength - wordEnding_afterLastSymbols)
              ){
                strNew = strNew.replace(word, word.substring(0, (wordLength-wordEnding_afterLastSymbols))+"ую");
            }
        }
        if(!str.equals(strNew)){
            derivativeTags.add(strNew);
        }
        return derivativeTags;
    }

    /**
     * removeDeprecatedSymbolsAndManySpaces turns each of these characters into a space. "-" is not
     * in the list, so hyphenated words stay joined.
     */
    private static final String DEPRECATED_SYMBOLS = "~!@#$%^&*()_"+"+`@№;%:?[]{}|/'<>?.,\"";
    /**
     * Replaces every listed symbol with a space, then collapses runs of spaces with
     * Converter.removeManySpaces; letter case is left unchanged.
     */
    public static String removeDeprecatedSymbolsAndManySpaces(String string){
        for(int i=0; i<DEPRECATED_SYMBOLS.length(); i++) {
            char symbol = DEPRECATED_SYMBOLS.charAt(i);
            string = string.replace(Character.valueOf(symbol), ' ');
        }
        return Converter.removeManySpaces(string);
    }
}
