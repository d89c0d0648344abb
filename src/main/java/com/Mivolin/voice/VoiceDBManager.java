/*
 * Keeps an Android SQLite store of voice tags in step with the controller configurations. Systems,
 * groups, channels, channel types and commands each get rows, and tags rows link spoken phrases to
 * them through master_type (1 for a system, 2 for a channel, 3 for a command) and master_id. When
 * the tags table is empty, construction fills every table from all configurations in one
 * transaction; verifyVoiceTagsNomenclature later adds and removes systems and channels and stores
 * renamed channels. Every method shares one static SQLiteDatabase handle and static caches of
 * channels, commands and system IDs, so rows must be inserted and the caches reloaded before a
 * later step looks up IDs.
 */
package com.Mivolin.voice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Analog;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.GroupsInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances exist only to run the default fill and the verification passes. All state lives in
 * static fields, so every instance and every static call works on the same handle and the same
 * caches.
 */
public class VoiceDBManager {

    
    /**
     * Prefix for messages passed to App.addLog; TAG below is used only with
     * App.printDebugLogToConsole.
     */
    private static final String TAG_LOG = "VoiceDBManager ";
    private static final String TAG = "1m_VoiceDBManager";
    
    
    /**
     * Cached configurations, loaded by the first fill or by any helper that finds the cache null
     * or empty. The group and channel fills iterate it directly, so it must be loaded before they
     * run.
     */
    private static ArrayList<Configuration> configs;

    /**
     * The single connection used by every method. openDB replaces it with the helper's writable
     * database, and closeDB closes it without clearing the field, so the isOpen checks decide
     * whether a method has to reopen it.
     */
    private static SQLiteDatabase db;

    
    /**
     * Maps each of the three common command titles to the string-array resource that holds its
     * default spoken phrases. Its keys decide which type -2 commands count as common and receive
     * these phrases as separate tags.
     */
    private static final Map<String, Integer> commonCommandsDefVoiceTagsIDsInResources 
                                        = new HashMap<String, Integer>();
    static {
        commonCommandsDefVoiceTagsIDsInResources.put(VoiceData.COMMON_COMMAND_ON_TITLE, 
                                                     R.array.voice_tags_command_on_default);
        commonCommandsDefVoiceTagsIDsInResources.put(VoiceData.COMMON_COMMAND_OFF_TITLE, 
                                                     R.array.voice_tags_command_off_default);
        commonCommandsDefVoiceTagsIDsInResources.put(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE, 
                                                     R.array.voice_tags_command_setValues_default);
    }
    
    /**
     * Gives the master_type written for each common command row. All three are 2, the same master
     * type that channel tags use, and getCommonCommandsVoiceTagsOfChannelType queries commands
     * with master_type 2.
     */
    private static final Map<String, Integer> commonCommandsDefVoiceTagsAndMasterIDs 
                                                         = new HashMap<String, Integer>();
    static {
        commonCommandsDefVoiceTagsAndMasterIDs.put(VoiceData.COMMON_COMMAND_ON_TITLE, 2);
        commonCommandsDefVoiceTagsAndMasterIDs.put(VoiceData.COMMON_COMMAND_OFF_TITLE, 2);
        commonCommandsDefVoiceTagsAndMasterIDs.put(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE, 2);
    }
    
    /**
     * Filled by getSystemsIDsFromDB after the system rows are inserted; a name whose row is not
     * found maps to -1.
     */
    private static Map<String, Integer> systemsIDs = new HashMap<String, Integer>();
//                                               systems defaultValues: key - name
//                                               actual values after inserting in DB: value - ID
    
    private static Map<String, Set<String>> commonCommandsDefaultTags = 
                                                               new HashMap<String, Set<String>>();
//                                     for filling table by default values - key - command_title                                    
    private static LinkedHashSet<VoiceChannel> channels = new LinkedHashSet<VoiceChannel>();
    /**
     * Commands built for channels with type codes 5, 6 and 10 across all configurations, each
     * carrying its cached channel's type and ID. It is rebuilt after channel rows are read back,
     * because building a command looks its channel up in the channels cache.
     */
    private static LinkedHashSet<VoiceCommand> defaultNotCommonCommandsOfAllConfigs 
                                           = new LinkedHashSet<VoiceCommand>();
    /**
     * Rows of the commands table as last read, with their database IDs. Tag filling and tag
     * removal by channel type read it, so it is reloaded whenever commands change.
     */
    private static LinkedHashSet<VoiceCommand> commands = new LinkedHashSet<VoiceCommand>();
    
    
    
    /**
     * Fills every table only when the tags table has no rows, so an existing store is left to
     * verifyVoiceTagsNomenclature. A failed count reports non-empty, so an error never starts a
     * fill.
     */
    public VoiceDBManager() {
        
        if (isVoiceTagsDbEmpty()) {
            fillDbByDefaultVoiceTags();
        }
    }
    
    
    private boolean isVoiceTagsDbEmpty() {
        return isTableTagsEmpty();
    }
    
    private boolean isTableTagsEmpty() {
        String tableName = "tags";
        return isTableEmpty(tableName);
    }

    /**
     * Counts rows with SELECT count(*), opening the handle only if it is closed and closing it
     * only if this call opened it. Any exception, such as a missing table, is logged and yields
     * false. The table name is joined into the SQL text, and the only caller passes the fixed name
     * tags.
     */
    private boolean isTableEmpty(String tableName) {
        int rowsCount = 0;
        
        try {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            String countQuery = "SELECT count(*) FROM " + tableName;
            Cursor cursor = db.rawQuery(countQuery, null);
            cursor.moveToFirst();
            rowsCount = cursor.getInt(0);
            closeCursor(cursor);
            if (!dbWasOpened) closeDB();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "isTableEmpty() Exception = " + e);
            return false;
        }
        return rowsCount == 0 ? true : false;
    }
    
    /**
     * Order matters here. System rows must exist before their IDs are read into systemsIDs, which
     * group and channel inserts need. Channel rows must be read back into the channels cache
     * before non-common commands are built, since those take their type and ID from it. Commands
     * must be read back for their IDs before command tags are written.
     */
    private void fillDbByDefaultVoiceTags() {
        
        App.addLog(TAG_LOG + "fillDbByDefaultVoiceTags() ");
        
        configs = ConfigHelper.getConfigsFromDB();
        commonCommandsDefaultTags = getDefaultVoiceTagsForCommonCommands();
        openDB();
        // One transaction covers the whole fill. If any step throws, endTransaction runs without
        // setTransactionSuccessful, every row inserted here is rolled back, and the exception
        // propagates to the caller.
        db.beginTransaction();
        try {
            fillTableSystemsByDefaultValuesForAllSystems();
            systemsIDs = getSystemsIDsFromDB();
            
            fillTableGroupsByDefaultValuesForAllSystems();
            
            fillTableChannelsByDefaultValuesForAllSystems();
            channels = getAllChannelsDataFromDB();
            defaultNotCommonCommandsOfAllConfigs = getAllNotCommonCommandsOfAllSystems();
            
            fillTableCommandsByDefaultValuesForAllSystems();
            commands = getAllCommandsDataFromDB();
            
            fillTableTagsByDefaultValuesForAllSystems();
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        closeDB();
    }
    
    /**
     * Loads each common command's phrase array from the app resources into a set, which drops
     * repeated phrases. The result is keyed by command title, and its key order follows HashMap
     * rather than declaration order.
     */
    public static Map<String, Set<String>> getDefaultVoiceTagsForCommonCommands() {
        Map<String, Set<String>> commonCommandsDefaultTags = new HashMap<String, Set<String>>();
//                                                                 for all Common Commands
        for (String command_title : commonCommandsDefVoiceTagsIDsInResources.keySet()) {
            int tags_array_resId = commonCommandsDefVoiceTagsIDsInResources.get(command_title);
            String[] tagsOfCommand  = 
                  App.getContext().getResources().getStringArray(tags_array_resId);
            commonCommandsDefaultTags.put(command_title, 
                                      new HashSet<String>(Arrays.asList(tagsOfCommand)));
        }
        return commonCommandsDefaultTags;
    }

    private void fillTableSystemsByDefaultValuesForAllSystems() {
        ArrayList<String> storedSystemsNames = getStoredSystemsNames();
        insertSystemsNamesToTable(storedSystemsNames);
    }

    /**
     * Returns the system names of the cached configurations in configuration order, reloading them
     * when the cache is null or empty. Two configurations with the same system name give that name
     * twice.
     */
    private ArrayList<String> getStoredSystemsNames() {
        if (configs == null || configs.size() == 0) configs = ConfigHelper.getConfigsFromDB();

//                                 for filling table by default values - key - system_name
        ArrayList<String> storedSystemsNames = new ArrayList<String>();
        for (Configuration config : configs) {
            String systemName = config.getSystem().getName();
            storedSystemsNames.add(systemName);
        }
        return storedSystemsNames;
    }
    
    /**
     * Writes one systems row per name, with the name as key. SQLiteDatabase.insert reports SQL
     * errors by returning -1 instead of throwing, so the catch handles only other failures, and
     * such a failure ends the loop.
     */
    private void insertSystemsNamesToTable(ArrayList<String> systemsNames) {
        try {
            for (String systemName : systemsNames) {
                ContentValues cv = new ContentValues();
                cv.put("key", systemName);
                db.insert("systems", null, cv);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "insertSystemsNamesToTable() Exception = " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Looks up the _id of each configuration's system by name. A name with no row maps to -1. For
     * a repeated name, the later lookup replaces the earlier one, and both return the same row.
     */
    private HashMap<String, Integer> getSystemsIDsFromDB() {
        if (configs == null || configs.size() == 0) configs = ConfigHelper.getConfigsFromDB();

        HashMap<String, Integer> systemsList = new HashMap<String, Integer>();
        for (Configuration config : configs) {
            int systemId = getSystemIdFromDb(config);
            systemsList.put(config.getSystem().getName(), systemId);
        }
        return systemsList;
    }
    
    private int getSystemIdFromDb(Configuration config) {
        return getSystemIdFromDbBySystemKey(config.getSystem().getName());
    }

    private void fillTableGroupsByDefaultValuesForAllSystems() {
        for (Configuration config : configs) {
            fillGroupOfConfig(config);
        }
    }

    /**
     * The system name must already be in systemsIDs: get returns null for a missing name, and
     * unboxing it into an int throws NullPointerException. Ordinary groups are inserted first,
     * then one extra group for the security channels when the system has security.
     */
    private void fillGroupOfConfig(Configuration config) {
        int systemId = systemsIDs.get(config.getSystem().getName());
        for (GroupsInterface groupsItem : config.getGroupList()) {
            insertGroupIntoTable(systemId, groupsItem);
        }

        if (config.getSystem().getSecurity() != null) insertSecurityGroup(config);

    }

    /**
     * The group is named from the Groups_SecurityChannels string and given the IDs of the security
     * channels, but insertGroupIntoTable stores only its name and the system ID.
     */
    private void insertSecurityGroup(Configuration config) {
        int systemId = systemsIDs.get(config.getSystem().getName());
        
        Group securityGroup = new Group();
        // задаем имя группе
        securityGroup.setName(App.getContext().getResources().getString(R.string.Groups_SecurityChannels));
        ArrayList<Integer> channelList = new ArrayList<Integer>();
        for (Channel channel : config.getSystem().getSecurity().getChannelsAsArrayList()) {
            channelList.add(channel.getID());
        }
        securityGroup.setChanellsList(channelList);
        insertGroupIntoTable(systemId, securityGroup);
    }
    
    /**
     * Returns the _id of the first systems row whose key equals the name, or -1 when none matches.
     * The handle must already be open.
     */
    private int getSystemIdFromDbBySystemKey(String systemKey) {
        Cursor cursor = createCursorForSystemId(systemKey);
        int id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        closeCursor(cursor);
        return id;
    }
    
    private static Cursor createCursorForSystemId(String systemKey) {
        return createCursorForId(systemKey, "systems");
    }
    
    /**
     * Builds a key=? query for _id in which the value is bound as an argument while the table name
     * is inserted directly. The caller must close the cursor.
     */
    private static Cursor createCursorForId(final String keyValue, final String TABLE_NAME) {
        String[] projection = {"_id"};
        String selection = "key=?";
        String[] selectionArgs = {keyValue};
        Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        return cursor;
    }
    
    /**
     * Only the system ID, as master_id, and the group name, as key, reach the groups table.
     */
    private void insertGroupIntoTable(int systemId, GroupsInterface group) {
        try {
            ContentValues contVal = new ContentValues();
            contVal.put("master_id", systemId);
            contVal.put("key", group.getName());
            db.insert("groups", null, contVal);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "insertSystemsNamesToTable() Exception = " + e);
            e.printStackTrace();
        }
    }
    
    private void fillTableChannelsByDefaultValuesForAllSystems() {
        for (Configuration config : configs) 
             fillChannelsOfConfig(config);
    }
    
    /**
     * A system with a null channel list gets no channel rows, not even for its security channels,
     * because the return comes before insertSecurityChannelsOfConfig.
     */
    private void fillChannelsOfConfig(Configuration config) {
        int systemId = systemsIDs.get(config.getSystem().getName());
        List<Channel> channelsList = config.getSystem().getChanellsList();
        if (channelsList == null) return;
        for (Channel channel : channelsList) 
            insertChannelIntoTable(systemId, channel);

        insertSecurityChannelsOfConfig(config);
    }
    
    /**
     * Null channels are skipped. The channel's ID hash becomes the key that later lookups match
     * on. Computing the type can insert a new channels_types row first, so one call may write two
     * tables.
     */
    private void insertChannelIntoTable(int systemId, Channel channel) {
        if (channel == null) return;
        int channelType = getChannelType(channel);
        ContentValues cv = new ContentValues();
        cv.put("master_id", systemId);
        cv.put("channel_type", channelType);
        cv.put("key", channel.getIdHash());
        cv.put("channel_name", channel.getName());
        db.insert("channels", null, cv);
    }
    
    private void insertSecurityChannelsOfConfig(Configuration config) {
        if (config.getSystem().getSecurity() == null) return;
        int systemId = systemsIDs.get(config.getSystem().getName());
        for (Channel channel : config.getSystem().getSecurity().getChannelsAsArrayList()) 
             insertChannelIntoTable(systemId, channel);
    }
    
    /**
     * The byte cast keeps only the low eight bits of getChannelType(), and the mask keeps their
     * upper six, giving a code from 0 to 63. For example, a raw type of 0x24 (36) gives (36 &
     * 0xfc) >>> 2 = 9, a switch, and 0x27 also gives 9 because the low two bits are dropped. Codes
     * 3 and 4, and code 2 for a non-impulse channel, leave -1. Codes 11 to 63 give 0.
     */
    private int getChannelType(Channel channel) {
//        channel type: -4 = off/on (switch), -2 = button, -3 = shade, -5 = button with subcommands,
//            0 = non voiced controls, custom types are IDs from the channels_types table
        
        int channelType = -1;
        byte simpleChannelType = (byte) channel.getChannelType();
        // type code is kept in the upper six bits
        int codePart = (simpleChannelType & 0xfc) >>> 2;
        switch (codePart) {
        case 0:
        case 1:
            channelType = -3; // shade
            break;

        case 2:
            boolean isNonToggle = channel.getIsImpulse();
            if (isNonToggle) {
                channelType = -2; // button
            }
            break;

        case 3:
        case 4:
            break;
            
        case 5:
        case 6:
        case 7:
        case 8:
            channelType = getCustomChannelType(channel);
            break;

        case 9:
            channelType = -4; // switch
            break;
            
        case 10:
            channelType = -5; // button with subcommands
            break;

        default:
            channelType = 0; // non voiced controls
            break;
        }
        return channelType;
    }
    
    /**
     * Reuses the channels_types row whose key matches this channel's type key and creates that row
     * the first time the key appears; Integer.MIN_VALUE is the not-found marker from getTypeKeyID.
     * Every code-7 channel therefore shares the pseudoRGB row's ID, and any commands stored under
     * that type are shared by all of those channels.
     */
    private int getCustomChannelType(Channel channel) {
        String typeKey = getTypeKeyOfChannel(channel);
        int typeID;
        typeID = getTypeKeyID(typeKey);
        if (typeID > Integer.MIN_VALUE) return typeID;
        typeID = createChannelTypeID(typeKey);
        return typeID;
    }

    /**
     * Codes 5 and 6 are cast to PseudoAnalog and code 10 to Analog, so such channels must be of
     * those classes or the cast throws ClassCastException. Any other code keeps the key unknown.
     */
    private String getTypeKeyOfChannel(Channel channel) {

        String typeKey = "unknown";
        byte simpleChannelType = (byte) channel.getChannelType();
        int codePart = (simpleChannelType & 0xfc) >>> 2;
        
        switch (codePart) {
        case 5:
        case 6:
            PseudoAnalog pAnalog = (PseudoAnalog) channel;
            typeKey = getCommandsTitlesAndValuesOfPseudoAnalog(pAnalog);
            break;

        case 7:
            typeKey  = "pseudoRGB";
            break;

        case 8:
            typeKey  = "RGB";
            break;
            
        case 10:
            Analog analog = (Analog) channel;
            typeKey = getMinMaxStepsRatioOfAnalog(analog);
            break;

        }
        return typeKey;
    }
    
    // sum all cmd names and values -> is using as cmd type key for analogs and pseudo analogs
    private String getCommandsTitlesAndValuesOfPseudoAnalog(PseudoAnalog pAnalog) {
        // Commands named Low with value 1 and High with value 2 give Low1_High2_. Pseudo-analogs
        // with the same command list in the same order therefore share one type, while the same
        // commands in a different order make a different type.
        String commandsTitles = "";
        List<ChannelCommand> channelCommands = pAnalog.getCommands();
            for (ChannelCommand channelCommand : channelCommands) {
                commandsTitles += channelCommand.getName();
                commandsTitles += channelCommand.getValue();
                commandsTitles += "_";
            }
        return commandsTitles;
    }
    
    // sum all analog's properties -> is using as cmd type key for analogs and pseudo analogs
    private String getMinMaxStepsRatioOfAnalog(Analog analog) {
        // Joins the four values' string forms with no separator, so values that print as 0, 100,
        // 10 and 1 give 0100101.
        String minMaxStepsRatio = "";
        minMaxStepsRatio += analog.getMinValue().toString();
        minMaxStepsRatio += analog.getMaxValue().toString();
        minMaxStepsRatio += analog.getSteps().toString();
        minMaxStepsRatio += analog.getRatio().toString();
        return minMaxStepsRatio;
    }

    /**
     * Returns the _id of the channels_types row with this key, or Integer.MIN_VALUE when there is
     * none. The handle is opened and closed here only if it was closed on entry.
     */
    private synchronized int getTypeKeyID(String typeKeyValue) {
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            int typeID = Integer.MIN_VALUE;
            String[] projection = { "_id" };
            String selection = "key=?";
            String[] selectionArgs = { typeKeyValue };
            Cursor cursor = db.query("channels_types", projection, selection,
                           selectionArgs, null, null, null);
            if (cursor.moveToFirst()) typeID = cursor.getInt(0);
            closeCursor(cursor);
            if (!dbWasOpened) closeDB();
            return typeID;
        }
    }
    
    /**
     * Inserts the key, then reads the new row's _id back through getTypeKeyID. If the insert
     * failed, that read returns Integer.MIN_VALUE, and getCustomChannelType passes it on as the
     * channel's type.
     */
    private int createChannelTypeID(String newTypeKey) {
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        
        try {
            ContentValues contVal = new ContentValues();
            contVal.put("key", newTypeKey);
            db.insert("channels_types", null, contVal);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "createChannelTypeID() Exception = " + e);
            e.printStackTrace();
        }

        if (!dbWasOpened) closeDB();
        int typeID = getTypeKeyID(newTypeKey);
        return typeID;
    }

    /**
     * Reads every channels row with _id above -1 into a VoiceChannel, in cursor order. The name
     * falls back to an empty string only when the channel_name column is absent. Inside a caller's
     * transaction the handle is already open, so it is left open.
     */
    private synchronized static LinkedHashSet<VoiceChannel> getAllChannelsDataFromDB() {
        LinkedHashSet<VoiceChannel> channels = new LinkedHashSet<VoiceChannel>();
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            String[] projection = { "_id",
                                    "master_id",
                                    "channel_type",
                                    "key",
                                    "channel_name"};
            String selection = "_id>-1" ;
            Cursor cursor = db.query("channels", projection, selection,
                                           null, null, null, null);
            if (cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex("_id");
                int keyColIndex = cursor.getColumnIndex("key");
                int typeColumnIndex = cursor.getColumnIndex("channel_type");
                int nameColumnIndex = cursor.getColumnIndex("channel_name");
                int masterIdColIndex = cursor.getColumnIndex("master_id");
                do {
                    int id = cursor.getInt(idColIndex);
                    String key = cursor.getString(keyColIndex);
                    int type = cursor.getInt(typeColumnIndex);
                    int masterID = cursor.getInt(masterIdColIndex);
                    String name = nameColumnIndex == -1 ? "" : cursor.getString(nameColumnIndex);
                    
                    VoiceChannel voiceChannel;
                    voiceChannel = new VoiceChannel(id, key, type, masterID, name);
                    channels.add(voiceChannel);
                        
                } while (cursor.moveToNext());
            }
            closeCursor(cursor);
            if (!dbWasOpened) closeDB();
            return channels;
        }
    }
    
    /**
     * Builds commands from the configurations and the current channels cache. A channel missing
     * from the cache yields no commands, so the result depends on when the cache was last
     * reloaded.
     */
    private LinkedHashSet<VoiceCommand> getAllNotCommonCommandsOfAllSystems() {
        LinkedHashSet<VoiceCommand> notCommonCommands = new LinkedHashSet<VoiceCommand>();
//        define common commands for all of system channels -> rest is not common
        for (Configuration config : configs) {
            List<Channel> channelsList = config.getSystem().getChanellsList();
            if (channelsList == null) return notCommonCommands;
            for (Channel channel : channelsList) {
                Set<VoiceCommand> voiceCommands = getNotCommonCommandsOfChannel(channel);
                notCommonCommands.addAll(voiceCommands);
            }
        }
        return notCommonCommands;
    }

    /**
     * Only codes 5 and 6 (pseudo-analog) and code 10 produce commands, using the same mask and
     * shift as getChannelType; every other channel gets an empty set.
     */
    public static LinkedHashSet<VoiceCommand> getNotCommonCommandsOfChannel(Channel channel) {
        LinkedHashSet<VoiceCommand> commands = new LinkedHashSet<VoiceCommand>();
        byte simpleChannelType = (byte) channel.getChannelType();
        int codePart = (simpleChannelType & 0xfc) >>> 2;
        switch (codePart) {
        case 5:
        case 6:
            commands = createVoiceCommandsOfPseudoAnalog((PseudoAnalog)channel);
            break;

        case 10:
            commands = createVoiceCommandsOfSliderWithOnAndOffButtons(channel);
            break;
        }
        return commands;
    }

    /**
     * Makes one command per channel command, using the command's name as the key, the cached
     * channel's type, master type 2 and the cached channel's ID. If the channel is not in the
     * cache, the set stays empty.
     */
    private static LinkedHashSet<VoiceCommand> createVoiceCommandsOfPseudoAnalog(PseudoAnalog pAnalog) {
        LinkedHashSet<VoiceCommand> commands = new LinkedHashSet<VoiceCommand>();;
        List<ChannelCommand> channelCommands = pAnalog.getCommands();
        for (ChannelCommand channelCommand : channelCommands) {
            VoiceCommand voiceCommand;
            VoiceChannel voiceChannel = getVoiceChannelByKey(pAnalog.getIdHash());
            if (voiceChannel != null) {
                voiceCommand = new VoiceCommand(channelCommand.getName(), voiceChannel.getType(), 
                                                    2, 
                                                    voiceChannel.getId());
                       commands.add(voiceCommand);
            }
        }
        return commands;
    }
    
    /**
     * Produces the three common titles, typed with the cached channel's type and carrying its ID.
     * Code-10 channels are stored with type -5, so these commands carry type -5 rather than the -2
     * used for common command rows.
     */
    private static LinkedHashSet<VoiceCommand> createVoiceCommandsOfSliderWithOnAndOffButtons(Channel sliderChannel) {
        LinkedHashSet<VoiceCommand> commands = new LinkedHashSet<VoiceCommand>();;
        VoiceCommand onCommand;
        VoiceCommand offCommand;
        VoiceCommand setValueCommand;
        VoiceChannel voiceChannel = getVoiceChannelByKey(sliderChannel.getIdHash());
        if (voiceChannel == null) return commands;
        onCommand = new VoiceCommand(VoiceData.COMMON_COMMAND_ON_TITLE, voiceChannel.getType(), 
                                       2, voiceChannel.getId());
        offCommand = new VoiceCommand(VoiceData.COMMON_COMMAND_OFF_TITLE, voiceChannel.getType(), 
                                        2, voiceChannel.getId());
        setValueCommand = new VoiceCommand(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE, voiceChannel.getType(), 
                2, voiceChannel.getId());
        
        commands.add(onCommand);
        commands.add(offCommand);
        commands.add(setValueCommand);
        return commands;
    }

    /**
     * Searches the channels cache linearly by key and returns the first match or null. Keys are
     * channel ID hashes, so the cache must be reloaded after channel inserts before new channels
     * can be found.
     */
    private static VoiceChannel getVoiceChannelByKey(String key) {
        for (VoiceChannel channel : channels) {
            if (channel.getKey().equals(key)) return channel;
        }
        return null;
    }
    
    /**
     * Writes each common command once with command type -2, then one row for each collected
     * non-common command.
     */
    private void fillTableCommandsByDefaultValuesForAllSystems() {
        fillCommonCommandsByDefaultValues();
        fillPseudoAnalogCommands(defaultNotCommonCommandsOfAllConfigs);
    }
    
    /**
     * Iterates the keys of commonCommandsDefaultTags, so that map must be loaded first; left
     * empty, it produces no common command rows.
     */
    private void fillCommonCommandsByDefaultValues() {
        for (String command_title : commonCommandsDefaultTags.keySet()) {
            insertCommonCommandIntoTable(command_title);
        }
    }
    
    private void insertCommonCommandIntoTable(String command_type_title) {
//    common commands are stored with command type -2 and master id -1,
//    master type is taken from commonCommandsDefVoiceTagsAndMasterIDs
        insertCommandIntoTable(command_type_title, -2, 
                        commonCommandsDefVoiceTagsAndMasterIDs.get(command_type_title), -1);
    }
    
    /**
     * Writes one commands row; master_type says what master_id refers to. The method is static and
     * does no open check, so callers must open the handle first.
     */
    private static void insertCommandIntoTable(String command_type_title, int command_type, 
                                               int masterTypeId, int masterId) {

        try {
            ContentValues contVal = new ContentValues();
            contVal.put("key", command_type_title);
            contVal.put("command_type", command_type);
            contVal.put("master_type", masterTypeId);
            contVal.put("master_id", masterId);
            db.insert("commands", null, contVal);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "insertCommandIntoTable() Exception = " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Keeps a command only when no stored command has the same type; keys and master fields are
     * ignored. With stored types {-5, 12} and candidates of types 12 and 15, only the type-15
     * commands are kept, so a channel type that already has commands gets none added.
     */
    private LinkedHashSet<VoiceCommand> getNewCommandsWithoutPrevStoredCommands(
                      LinkedHashSet<VoiceCommand> commands, LinkedHashSet<VoiceCommand> storedCommands) {
//      selecting commands with new types, which are not contained in prev command stored set
        LinkedHashSet<VoiceCommand> newCommands = new LinkedHashSet<VoiceCommand>();
        for (VoiceCommand command : commands) {
            int commandType = command.getType();
            if (!isCommandTypeInStoredCommand(commandType, storedCommands)) newCommands.add(command);
        }
        return newCommands;
    }
    
    private boolean isCommandTypeInStoredCommand(int commandType, LinkedHashSet<VoiceCommand> storedCommands) {
        for (VoiceCommand storedItem : storedCommands) {
            if (storedItem.getType() == commandType) return true;
        }
        return false;
    }

    /**
     * Stores each command under its type and master type with master_id -1, so the row belongs to
     * the channel type rather than to one channel; the channel ID the command carried is not
     * written.
     */
    private void fillPseudoAnalogCommands(LinkedHashSet<VoiceCommand> defCommandsSet) {
        
        for (VoiceCommand voiceCommand : defCommandsSet) {
            insertCommandIntoTable(voiceCommand.getKey(), voiceCommand.getType(), 
                                         voiceCommand.getMasterType(), -1);
        }
    }
    
    /**
     * Loads every commands row into a VoiceCommand with its database ID, in cursor order, leaving
     * the handle open when a caller already had it open.
     */
    private synchronized static LinkedHashSet<VoiceCommand> getAllCommandsDataFromDB() {
        LinkedHashSet<VoiceCommand> commands = new LinkedHashSet<VoiceCommand>();
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            String[] projection = { "_id",
                                    "key",
                                    "command_type",
                                    "master_type",
                                    "master_id"};
            String selection = "_id>-1" ;
            Cursor cursor = db.query("commands", projection, selection,
                                           null, null, null, null);
            if (cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex("_id");
                int keyColIndex = cursor.getColumnIndex("key");
                int typeColumnIndex = cursor.getColumnIndex("command_type");
                int masterTypeColumnIndex = cursor.getColumnIndex("master_type");
                int masterIdColIndex = cursor.getColumnIndex("master_id");
                do {
                    int id = cursor.getInt(idColIndex);
                    String key = cursor.getString(keyColIndex);
                    int type = cursor.getInt(typeColumnIndex);
                    int masterType = cursor.getInt(masterTypeColumnIndex);
                    int masterID = cursor.getInt(masterIdColIndex);
                    
                    VoiceCommand newCommand;
                    newCommand = new VoiceCommand(id, key, type, masterType, masterID);
                    commands.add(newCommand);
                        
                } while (cursor.moveToNext());
            }
            closeCursor(cursor);
            if (!dbWasOpened) closeDB();
            return commands;
        }
    }

    /**
     * Writes tags for every system in systemsIDs, every cached channel and every cached command,
     * so all three must already be loaded from the database.
     */
    private void fillTableTagsByDefaultValuesForAllSystems() {
        fillDefaultSystemsTags(systemsIDs.keySet());
        fillDefaultChannelsTags(channels);
        fillDefaultCommandsTags(commands);
    }
    
    /**
     * Each system gets its lowercased name as a tag with master type 1 and its row ID; a name that
     * maps to -1 in systemsIDs gets a tag with master ID -1.
     */
    private void fillDefaultSystemsTags(Set<String> systemsNames) {
        for (String systemName : systemsNames) {
            insertVoiceTag(systemName.toLowerCase(), 1,
                                  systemsIDs.get(systemName));
        }
    }
    
    /**
     * Looks each cached channel up in the configurations by key to use its current name, and skips
     * keys that no configuration has. The tag uses master type 2 and the channel's row ID, so
     * derivative tags are added as well.
     */
    private void fillDefaultChannelsTags(Set<VoiceChannel> channels) {
        if (configs == null) configs = ConfigHelper.getConfigsFromDB();
        for (VoiceChannel voiceChannel : channels) {
            Channel channel = ChannelsHelper.getChannelByIdHash(voiceChannel.getKey(), configs); 
            if (channel == null) continue;
            insertVoiceTag(channel.getName(), 2,
                    voiceChannel.getId());
        }
    }

    /**
     * A type -2 command whose title has a resource array gets one tag per phrase in that array;
     * any other command gets its lowercased title. For a common command whose array holds three
     * phrases, three rows with master type 3 and that command's ID are written.
     */
    private void fillDefaultCommandsTags(Set<VoiceCommand> commands) {
        
         for (VoiceCommand voiceCommand : commands) {
            String commandTitle = voiceCommand.getKey();
            
            if (voiceCommand.getType() == -2 && 
                   commonCommandsDefVoiceTagsIDsInResources.keySet().contains(commandTitle)) {
//                 voice items of common commands -> insert separately each voice item of default tags list:
                int tagsArray_ID = commonCommandsDefVoiceTagsIDsInResources.get(commandTitle);
                String[] defTags  = App.getContext().getResources().getStringArray(tagsArray_ID);
                for (String defTag : defTags) {
                    insertVoiceTag(defTag.toLowerCase(), 3,
                            voiceCommand.getId());
                }
            } else {
                insertVoiceTag(commandTitle.toLowerCase(), 
                3, voiceCommand.getId());
            }
        }
    }
    
    /**
     * Lowercases the value and cleans it with removeDeprecatedSymbolsAndManySpaces before storing
     * it, so default tags are normalised, then adds derivative tags. Requires an open handle.
     */
    private static void insertVoiceTag(String tagValue, int masterTypeID, int masterID) {
        
        tagValue = VoiceAssistant.removeDeprecatedSymbolsAndManySpaces(tagValue.toLowerCase());
        ContentValues contVal = new ContentValues();
        contVal.put("value", tagValue);
        contVal.put("master_type", masterTypeID);
        contVal.put("master_id", masterID);
        db.insert("tags", null, contVal);
        insertDerivativeTags(tagValue, masterTypeID, masterID);
   
    }
    
    /**
     * Only channel tags (master type 2) get derivatives. Each derivative goes back through
     * insertVoiceTag, so it is normalised and its own derivatives are inserted in turn.
     */
    private static void insertDerivativeTags(String tagValue, int masterTypeID, int masterID) {
        
        if (masterTypeID != 2) return;
        for (String tag : VoiceAssistant.getDerivativeTags(tagValue)) {
            insertVoiceTag(tag, masterTypeID, masterID);
        }
    }

    /**
     * Checks for a row with the same master type, master ID and value, and inserts only when none
     * exists, both in one transaction, so repeated saves leave a single row. The value is stored
     * as given, without the normalisation insertVoiceTag applies. The handle is closed at the end
     * whether or not it was open before.
     */
    public synchronized void saveVoiceTag(VoiceTag tag) {
        
        ContentValues cv = createContentValuesForVoiceTag(tag);
        synchronized (db) {
            openDB();
            db.beginTransaction();
            try {
                boolean isAbsent = isThisObjectAbsentInDb(tag);
                if (isAbsent) addNewObjectAndItsVoiceTagToDB(cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            closeDB();
        }
    }

    private ContentValues createContentValuesForVoiceTag(VoiceTag tag) {
        ContentValues cv = new ContentValues();
        cv.put("master_type", tag.getMasterType());
        cv.put("master_id", tag.getMasterID());
        cv.put("value", tag.getValue());
        return cv;
    }
    
    /**
     * Returns true when the query for this exact master type, master ID and value finds no row.
     */
    private boolean isThisObjectAbsentInDb(VoiceTag tag) {
        String masterTypeID = Integer.valueOf(tag.getMasterType()).toString();
        String masterID = Integer.valueOf(tag.getMasterID()).toString();
        String voiceTagValue = tag.getValue();
        // подготовка условия запроса
        String[] projection = { "_id" };
        String selection = "master_type=? AND master_id=? AND value=?";
        String[] selectionArgs = { masterTypeID, masterID, voiceTagValue };
        Cursor cursor = db.query("tags", projection, selection,
                                  selectionArgs, null, null, null);
        boolean isAbsent;

        if (cursor.moveToFirst()) {
            isAbsent = false;
        } else {
            isAbsent = true;
        }
        closeCursor(cursor);
        return isAbsent;
    }
    
    private void addNewObjectAndItsVoiceTagToDB(ContentValues cv) {
        
        db.insert("tags", null, cv);
    }
    
    /**
     * Returns the distinct tag values of one entity in cursor order, or an empty set. It opens the
     * handle and closes it with the cursor afterwards, even if a caller had it open.
     */
    public synchronized static LinkedHashSet<String> getVoiceTagValues(int masterType, int masterId) {
        LinkedHashSet<String> valuesSet = new LinkedHashSet<String>();
        synchronized (db) {
            openDB();
            Cursor cursor = createCursorForTag(masterType, masterId);
            if (cursor.moveToFirst()) {
            int tagValueColumnIndex = cursor.getColumnIndex("value");
                do {
                    String voiceTagValue = cursor.getString(tagValueColumnIndex);
                    valuesSet.add(voiceTagValue);    
                } while (cursor.moveToNext());
            }
            closeDbAndCursor(cursor);
        }
        return valuesSet;
    }
 
    private static Cursor createCursorForTag(Integer masterType, Integer masterId) {
        String[] projection = {"value"};

        String selection = "master_type=? AND master_id=?";
        String[] tagArgs = { masterType.toString(), masterId.toString() };

        Cursor cursor = db.query("tags", projection, selection,
                                 tagArgs, null, null, null);
        return cursor;
    }

    /**
     * Deletes every tags row that matches the master type, master ID and value exactly, then
     * closes the handle unconditionally. The value must match the stored text, including any
     * normalisation applied when it was stored.
     */
    public static void removeTag(VoiceTag tag) {
        String masterTypeID = Integer.valueOf(tag.getMasterType()).toString();
        String masterID = Integer.valueOf(tag.getMasterID()).toString();
        String voiceTagValue = tag.getValue();
        App.addLog(TAG_LOG + "removeTag() value = " + voiceTagValue + ", masterType = " +
                              masterTypeID +   ", masterID = " + masterID);

//      удаление записи в таблице тэгов:
        String deleteSelection = "master_type=? AND master_id=? AND value=?";
        String[] deleteTagArgs = { masterTypeID, masterID, voiceTagValue };
        
        openDB();

        db.delete("tags", deleteSelection, deleteTagArgs);
        closeDB();
    }
    
    /**
     * Maps key to _id in cursor order. If two rows share a key, the later ID replaces the earlier
     * one while the key keeps its first position, because LinkedHashMap keeps insertion order when
     * a key is put again.
     */
    private static LinkedHashMap<String, Integer> getKeysAndIDsFromCursor(Cursor cursor) {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("_id");
            int keyColumnIndex = cursor.getColumnIndex("key");
            do {
                String title = cursor.getString(keyColumnIndex);
                Integer ID = cursor.getInt(idColumnIndex);
                map.put(title, ID);
            } while (cursor.moveToNext());
        }
        return map;
    }

    /**
     * Returns title-to-ID pairs for commands rows with master_type 2 and command_type equal to the
     * argument. Passing -2 returns the common commands; passing a custom channel type ID returns
     * the commands stored for that type.
     */
    public static LinkedHashMap<String, Integer> getCommonCommandsVoiceTagsOfChannelType(int channelType) {
        
        openDB();
        Cursor cursor = createCursorForCommonCommandsOfChannel(channelType);
        LinkedHashMap<String, Integer> map = getKeysAndIDsFromCursor(cursor);
        closeDbAndCursor(cursor);
        return map;
    }
    
    private static Cursor createCursorForCommonCommandsOfChannel(int channelType) {
        String[] projection = {"_id", "key"};

        String selection = "master_type=? AND command_type=?";
        String[] tagArgs = { String.valueOf(2), String.valueOf(channelType) };

        Cursor cursor = db.query("commands", projection, selection,
                                 tagArgs, null, null, null);
        return cursor;
    }
    
    /**
     * Builds one VoiceSystem per systems row and returns an empty set when the table is empty; the
     * cursor is always closed.
     */
    public static LinkedHashSet<VoiceSystem> getSystems() {
        
        App.printDebugLogToConsole(TAG, "getSystems() ");
        LinkedHashSet<VoiceSystem> systems = new LinkedHashSet<VoiceSystem>();
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();

        App.printDebugLogToConsole(TAG, "getSystems() dbWasOpened = " + dbWasOpened);
        
        String[] projection = { "_id", "key" };
        String selection = "_id>-1";
        Cursor cursor = db.query("systems", projection, selection,
                                                           null, null, null, null);

        if (cursor.moveToFirst())  {
            App.printDebugLogToConsole(TAG, "getSystems() cursor.moveToFirst()");
            int idColumnIndex = cursor.getColumnIndex("_id");
            int keyColumnIndex = cursor.getColumnIndex("key");
            do {
                String key = cursor.getString(keyColumnIndex);
                App.printDebugLogToConsole(TAG, "getSystems() key = " + key);
                int ID = cursor.getInt(idColumnIndex);
                VoiceSystem system = new VoiceSystem(ID, key);
                systems.add(system);
            } while (cursor.moveToNext());
        }
        App.printDebugLogToConsole(TAG, "getSystems() after if (cursor.moveToFirst())");
        if (!dbWasOpened) closeDbAndCursor(cursor);
//                                              not to close dbHelper after getSystems() 
//                                                                         for use further
        else  closeCursor(cursor);
        App.printDebugLogToConsole(TAG, "getSystems() return systems count = " + systems.size());
        return systems;
    }

    /**
     * Returns a fresh set of all channel rows without replacing the channels cache.
     */
    public static LinkedHashSet<VoiceChannel> getChannels() {
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        
        LinkedHashSet<VoiceChannel> channels = getAllChannelsDataFromDB();
        
        if (!dbWasOpened) closeDB();
        return channels;
    }
    
    /**
     * Returns a fresh set of all command rows without replacing the commands cache.
     */
    public static LinkedHashSet<VoiceCommand> getCommands() {
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        
        LinkedHashSet<VoiceCommand> commands = getAllCommandsDataFromDB();
        
        if (!dbWasOpened) closeDB();
        return commands;
    }
    
    /**
     * Returns a VoiceCommand carrying the database ID of the first row that matches all four
     * fields, or null when none matches.
     */
    public static VoiceCommand getCommand(String key, int typeID, int masterTypeID, int masterID) {
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        
        VoiceCommand command = getCommandDataFromDB(key, typeID, masterTypeID, masterID);
        
        if (!dbWasOpened) closeDB();
        return command;
    }

    private static VoiceCommand getCommandDataFromDB(String key, int typeID, int masterTypeID, int masterID) {
        VoiceCommand command = new VoiceCommand(key, typeID, masterTypeID, masterID);
        
        String[] projection = {"_id"};
        String selection = "key=? AND command_type=? AND master_type=? AND master_id=?";
        String[] selectionArgs = {key, String.valueOf(typeID), 
                                  String.valueOf(masterTypeID), String.valueOf(masterID)};
        Cursor cursor = db.query("commands", projection, selection,
                                                        selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("_id");
            command.setId(cursor.getInt(columnIndex));
        } else {
            command = null;
        }
        closeCursor(cursor);
        return command;
    }
    
    public static LinkedHashSet<VoiceTag> getTags() {
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        
        LinkedHashSet<VoiceTag> tags = getAllTagsDataFromDB();
        
        if (!dbWasOpened) closeDB();
        return tags;
    }
    
    /**
     * Loads every tag row. An OutOfMemoryError while building one tag is logged, that row is
     * skipped, and the loop goes on with the next row.
     */
    private static LinkedHashSet<VoiceTag> getAllTagsDataFromDB() {
        LinkedHashSet<VoiceTag> tags = new LinkedHashSet<VoiceTag>();
        
        String[] projection = { "master_type",
                "master_id",
                "value" }; 
        
        String selection = "_id>-1" ;
        Cursor cursor = db.query("tags", projection, selection,
                       null, null, null, null);
        if (cursor.moveToFirst()) {
            int masterTypeColIndex = cursor.getColumnIndex("master_type");
            int masterIDColIndex = cursor.getColumnIndex("master_id");
            int valueColIndex = cursor.getColumnIndex("value");

            do {
                String value = cursor.getString(valueColIndex);
                int masterType = cursor.getInt(masterTypeColIndex);
                int masterID = cursor.getInt(masterIDColIndex);
                
                try {
                    VoiceTag tag = new VoiceTag(value, masterType, masterID);
                    tags.add(tag);
                } catch (OutOfMemoryError e) {
                    App.addLog(TAG_LOG + "getAllTagsDataFromDB() OutOfMemoryError()");
                    e.printStackTrace();
                }
    
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return tags;
    }
    
    /**
     * Inserts the command with its own master ID, unlike the default fill, which writes -1, then
     * closes the handle unconditionally.
     */
    public static void addNewVoiceCommand(VoiceCommand command) {
        openDB();
        insertCommandIntoTable(command.getKey(), command.getType(), 
                               command.getMasterType(), command.getMasterID());
        closeDB();
    }

    /**
     * Takes the writable database from the helper singleton. On SQLiteException it closes the
     * current handle and tries once more, and a second failure propagates.
     */
    private static void openDB() {
        
        try {
            db = VoiceDBHelper.getInstance().getWritableDatabase();
        } catch (SQLiteException e) {
            App.addLog(TAG_LOG + "openDB() SQLiteException = "+e);
            e.printStackTrace();
            closeDB();
            db = VoiceDBHelper.getInstance().getWritableDatabase();
        }
    }
 
    private static void closeDbAndCursor(Cursor cursor) {
        closeCursor(cursor);
        closeDB();
    }
    
    /**
     * Exceptions from closing are logged and swallowed, so a null cursor produces only a log line.
     */
    private static void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "closeDbAndCursor() cursor close Exception = " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * A null or already closed handle likewise produces at most a log line.
     */
    private static void closeDB() {
        try {
            db.close();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "closeDbAndCursor() db close Exception = "+e);
            e.printStackTrace();
        }
    }
    
    /**
     * Systems are reconciled before channels, since adding systems refreshes systemsIDs and the
     * channel pass walks the systems named there.
     */
    public void verifyVoiceTagsNomenclature() {
        verifySystemsNomenclature();
        verifyGroupsNomenclature();
        verifyChannelsNomenclatureInAllSystems();
    }

    /**
     * Compares names exactly. The first list comes from the cached configurations through
     * getStoredSystemsNames. Names from VoiceData that are missing from the configurations are
     * removed with all their structures, then configuration names missing from VoiceData are
     * added.
     */
    private void verifySystemsNomenclature() {
//            get systems names:
        ArrayList<String> storedSystemsNames = getStoredSystemsNames();
        ArrayList<String> namesOfActualSystem = VoiceData.getAllSystemsNames();
        ArrayList<String> namesOfSystemsInDBToDelete = getDifferentSystemsNames(storedSystemsNames, 
                                                              namesOfActualSystem);
        removeAbsentSystemsWithItsWholeStructures(namesOfSystemsInDBToDelete);
        
        ArrayList<String> namesOfSystemsToAdd = getDifferentSystemsNames(namesOfActualSystem, storedSystemsNames);
        addNewVoiceSystemsWithItsWholeStructures(namesOfSystemsToAdd);
    }
    
    /**
     * Returns, in order, each name in the second list that equals no name in the first. For [A, B]
     * and [B, C] it returns [C]; a name repeated in the second list is returned as often as it
     * appears.
     */
    private ArrayList<String> getDifferentSystemsNames(ArrayList<String> systemsMainNamesArray, 
                                               ArrayList<String> systemsCheckingArray) {
        ArrayList<String> differentSystemsNames = new ArrayList<String>();;
        for (String checkedSystem : systemsCheckingArray) {
            boolean differentSystem = true;
            for (String systemMainName : systemsMainNamesArray) {
                if (systemMainName.equals(checkedSystem)) {
                    differentSystem = false;
                    break;
                } 
            }
            if (differentSystem) differentSystemsNames.add(checkedSystem);
        }
        return differentSystemsNames;
    }
    
    private void removeAbsentSystemsWithItsWholeStructures(ArrayList<String> namesOfSystemsToRemove) {
        for (String systemName : namesOfSystemsToRemove) {
            removeSystemWithItWholeStructure(systemName);
        }
       
    }

    /**
     * Takes the system's channels from VoiceData before any row is deleted, and reloads both
     * caches, because channel removal counts channels by type in the channels cache and finds
     * command tags through the commands cache. The system row and its tags are removed last.
     */
    private void removeSystemWithItWholeStructure(String systemName) {
        Set<VoiceChannel> channelsToRemove = VoiceData.getAllChannelsOfSystem(systemName);   
        channels = getAllChannelsDataFromDB();
        commands = getAllCommandsDataFromDB();
        removeChannelsAndItsCommandsFromDB(channelsToRemove);
        removeSystemAndItTagsFromDB(systemName);
    }

    /**
     * VoiceData.getSystemByName must return the system, because its ID drives the tag delete after
     * the systems row is gone.
     */
    private void removeSystemAndItTagsFromDB(String systemKey) {
        VoiceSystem system = VoiceData.getSystemByName(systemKey);
//        remove record in system table:
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        String selection = "key=?";
        String[] selectionArgs = { systemKey };
        db.delete("systems", selection, selectionArgs);
        
        removeTagsOfEntityFromDB(1, system.getId());
        
        if (!dbWasOpened) closeDB();
    }
    
    /**
     * Runs as one transaction. The first command snapshot uses the channels cache from before the
     * new channels are read in, so it holds commands only for channels already stored. After the
     * new systems, groups and channels are inserted and the caches reloaded, commands of the added
     * systems whose types are absent from that snapshot are inserted, read back for their IDs, and
     * tagged along with the new systems and their channels. VoiceData is told to refresh after
     * each stage.
     */
    private synchronized void addNewVoiceSystemsWithItsWholeStructures(ArrayList<String> systemsNames) {
        boolean dbWasOpened = db != null && db.isOpen() ? true : false;
        if (!dbWasOpened) openDB();
        
        openDB();
        db.beginTransaction();
        try {
            
            LinkedHashSet<VoiceCommand> commonAndNotCommonCommandsOfAllSystemsBeforeAdding = 
                                        getAllNotCommonCommandsOfAllSystems();
            
            fillTableSystemsByDefaultValuesForSystems(systemsNames);
            systemsIDs = getSystemsIDsFromDB();
            VoiceData.updateSystems();
            
            Set<Configuration> addedConfigs = getConfigsBySystemsNames(systemsNames);
            
            fillTableGroupsByDefaultValuesForConfigs(addedConfigs);
            
            fillTableChannelsByDefaultValuesForConfigs(addedConfigs);
            channels = getAllChannelsDataFromDB();
            VoiceData.updateChannels();
            
            LinkedHashSet<VoiceCommand> notCommonCommandsOfAddedSystems = 
                                        getAllNotCommonCommandsOfConfigs(addedConfigs);
            defaultNotCommonCommandsOfAllConfigs = getAllNotCommonCommandsOfAllSystems();
            // Filtering against the earlier snapshot means a command type already present through
            // another system is not inserted again.
            LinkedHashSet<VoiceCommand> newNotCommonCommands = 
                    getNewCommandsWithoutPrevStoredCommands(notCommonCommandsOfAddedSystems,
                                                 commonAndNotCommonCommandsOfAllSystemsBeforeAdding);            
            fillPseudoAnalogCommands(newNotCommonCommands);
            commands = getAllCommandsDataFromDB();
            
            // Holds the stored rows that match the commands just inserted, which gives them IDs
            // for tagging.
            LinkedHashSet<VoiceCommand> commonCommands = getCommandsWithIDs(commands, newNotCommonCommands);
            VoiceData.updateCommands();
            
            fillTableTagsByDefaultValuesForConfigs(addedConfigs, commonCommands);
            
            VoiceData.updateTags();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (!dbWasOpened) closeDB();
    }

    private void fillTableSystemsByDefaultValuesForSystems(ArrayList<String> systemsNames) {
        insertSystemsNamesToTable(systemsNames);
    }
    
    /**
     * Reads the configurations from ConfigHelper again instead of the cache and keeps those whose
     * system name is in the list; the resulting set has no defined order.
     */
    private Set<Configuration> getConfigsBySystemsNames(ArrayList<String> systemsNames) {
        Set<Configuration> addedConfigs = new HashSet<Configuration>();
        for (Configuration config : ConfigHelper.getConfigsFromDB()) {
            if (systemsNames.contains(config.getSystem().getName())) 
                addedConfigs.add(config);
        }
        return addedConfigs;
    }
    
    /**
     * Returns the first configuration with this system name from a fresh read, or null.
     */
    private Configuration getConfigBySystemName(String systemName) {
        for (Configuration config : ConfigHelper.getConfigsFromDB()) {
            if (systemName.equals(config.getSystem().getName())) 
                return config;
        }
        return null;
    }
    
    private void fillTableGroupsByDefaultValuesForConfigs(Set<Configuration> addedConfigs) {
        for (Configuration config : addedConfigs) {
            fillGroupOfConfig(config);
        }
    }

    private void fillTableChannelsByDefaultValuesForConfigs(Set<Configuration> addedConfigs) {
        for (Configuration config : addedConfigs) 
             fillChannelsOfConfig(config);
    }
    
    /**
     * Works like getAllNotCommonCommandsOfAllSystems, but only over the given configurations.
     */
    private LinkedHashSet<VoiceCommand> getAllNotCommonCommandsOfConfigs(Set<Configuration> configs) {
        LinkedHashSet<VoiceCommand> notCommonCommands = new LinkedHashSet<VoiceCommand>();
        for (Configuration config : configs) {
            List<Channel> channelsList = config.getSystem().getChanellsList();
            if (channelsList == null) return notCommonCommands;
            for (Channel channel : channelsList) {
                Set<VoiceCommand> voiceCommands = getNotCommonCommandsOfChannel(channel);
                notCommonCommands.addAll(voiceCommands);
            }
        }
        return notCommonCommands;
    }
    
    /**
     * Keeps each database command whose type, master type and key equal those of any sought
     * command. Master ID is not compared, because default rows are stored with master_id -1 while
     * built commands carry a channel ID. The returned objects are the database rows, so they carry
     * IDs for the tag step.
     */
    private LinkedHashSet<VoiceCommand> getCommandsWithIDs(LinkedHashSet<VoiceCommand> commands,
                              LinkedHashSet<VoiceCommand> commonCommandsAllTheSame) {
//      take one of them: common or pAnalog;
//                        seek common commands in full list of all commands:;
        LinkedHashSet<VoiceCommand> commonCommands = new LinkedHashSet<VoiceCommand>();
        for (VoiceCommand commandAll : commands) {
            for (VoiceCommand commandCommon: commonCommandsAllTheSame) {
                if (commandAll.getType() == commandCommon.getType() &&
                        commandAll.getMasterType() == commandCommon.getMasterType() &&
                            commandAll.getKey().equals(commandCommon.getKey())) {
                    commonCommands.add(commandAll);
                }
            }
        }
        return commonCommands;
    }
    
    /**
     * Tags only what was added: the new systems, every stored channel of those systems, and the
     * matched commands.
     */
    private void fillTableTagsByDefaultValuesForConfigs(Set<Configuration> addedConfigs,
            LinkedHashSet<VoiceCommand> commonCommands) {
        fillDefaultSystemsTags(getSystemsNamesOfConfs(addedConfigs));
        fillDefaultChannelsTags(getChannelsOfConfsFromDB(addedConfigs));
        fillDefaultCommandsTags(commonCommands);
    }

    private Set<String> getSystemsNamesOfConfs(Set<Configuration> addedConfigs) {
        Set<String> systemsNames = new HashSet<String>();
        for (Configuration config : addedConfigs) {
            systemsNames.add(config.getSystem().getName());
        }
        return systemsNames;
    }
    
    /**
     * Resolves configurations to system names, names to IDs through systemsIDs, and IDs to channel
     * rows; a name missing from systemsIDs contributes no channels.
     */
    private Set<VoiceChannel> getChannelsOfConfsFromDB(Set<Configuration> addedConfigs) {
        return getChannelsDataFromDbOfSystems(getSystemsIDsBySystemsNames(getSystemsNamesOfConfs(addedConfigs)));
    }
    
    private Set<Integer> getSystemsIDsBySystemsNames(Set<String> systemsNames) {
        if (systemsIDs == null) systemsIDs = getSystemsIDsFromDB();
        Set<Integer> systemsIDs_set = new HashSet<Integer>();
        for (String systemName : systemsIDs.keySet()) 
            if (systemsNames.contains(systemName)) systemsIDs_set.add(systemsIDs.get(systemName));
        return systemsIDs_set;
    }
    
    /**
     * Returns -1 when the name is not in systemsIDs.
     */
    private int getSystemIdBySystemName(String systemName) {
        if (systemsIDs == null) systemsIDs = getSystemsIDsFromDB();
        for (String systemNameItem : systemsIDs.keySet()) 
            if (systemName.equals(systemNameItem)) return systemsIDs.get(systemNameItem);
        return -1;
    }
    
    private static LinkedHashSet<VoiceChannel> getChannelsDataFromDbOfSystems(Set<Integer> systemsIDs) {
        LinkedHashSet<VoiceChannel> voiceChannels = new LinkedHashSet<VoiceChannel>();;
        for (Integer systemID : systemsIDs) 
             voiceChannels.addAll(getChannelsDataFromDbOfSystem(systemID));
        return voiceChannels;
    }
    
    /**
     * The projection has no channel_name column, so getColumnIndex returns -1 for it and every
     * channel read here gets an empty name. fillDefaultChannelsTags takes the name from the
     * configurations instead.
     */
    private synchronized static LinkedHashSet<VoiceChannel> getChannelsDataFromDbOfSystem(int systemID) {
        LinkedHashSet<VoiceChannel> channels = new LinkedHashSet<VoiceChannel>();
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            String[] projection = { "_id",
                    "channel_type",
                    "key"
                };
            String selection = "master_id=?";
            String[] selectionArgs = { String.valueOf(systemID) };
            Cursor cursor = db.query("channels", projection, selection,
                          selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex("_id");
                int keyColIndex = cursor.getColumnIndex("key");
                int typeColIndex = cursor.getColumnIndex("channel_type");
                int nameColumnIndex = cursor.getColumnIndex("channel_name");
                do {
                    int id = cursor.getInt(idColIndex);
                    String key = cursor.getString(keyColIndex);
                    int type = cursor.getInt(typeColIndex);
                    String name = nameColumnIndex == -1 ? "" : cursor.getString(nameColumnIndex);
                    VoiceChannel voiceChannel = new VoiceChannel(id, key, type, systemID, name);
                    channels.add(voiceChannel);
                } while (cursor.moveToNext());
            }
            closeCursor(cursor);
            if (!dbWasOpened) closeDB();
            return channels;
        }
    }
    
    /**
     * Walks the system names currently in systemsIDs; a name with no configuration is skipped by
     * the per-system pass.
     */
    private void verifyChannelsNomenclatureInAllSystems() {
        for (String systemName : systemsIDs.keySet()) {
            verifyChannelsNomenclatureInSystem(systemName);
        }
    }
    
    /**
     * Channels are matched by key, type and system ID, so a channel whose type code changed counts
     * as both new and stale. After the add and remove steps, both caches and VoiceData are
     * reloaded, and the rename check covers the cached channels of every system, not only this
     * one. Renamed channels get the new name stored and added as a tag.
     */
    private void verifyChannelsNomenclatureInSystem(String systemName) {
        
        Configuration config = getConfigBySystemName(systemName);
        if (config == null) return;
        
//        get channels sets:
        Set<VoiceChannel> channelsToAdd = getChannelsOfSystemFromConfig(config);
        
        int systemId = getSystemIdBySystemName(systemName);
        LinkedHashSet<VoiceChannel> channelsInDB = getChannelsDataFromDbOfSystem(systemId);
        
        // Returns the configuration channels that have no matching database row; these go to the
        // add step.
        Set<VoiceChannel> channelsInDBtoRemove = getDifferentChannels(channelsInDB, channelsToAdd);
        addNewChannelsAndItsCommandsAndItsTagsToDB(systemId, channelsInDBtoRemove);

        // The reverse comparison: database rows with no matching configuration channel, which are
        // removed.
        channelsToAdd = getDifferentChannels(channelsToAdd, channelsInDB);
        removeChannelsAndItsCommandsFromDB(channelsToAdd);
 
        channels = getAllChannelsDataFromDB();
        commands = getAllCommandsDataFromDB();
        VoiceData.updateChannels();
        VoiceData.updateCommands();
        VoiceData.updateTags();
        
        Map<String, String> updatingChannels = getChannelsWithNewNames();
        
        updateChannelsNamesInDB(updatingChannels);

        addNewChannelsNamesAsTags(updatingChannels, systemName);
  
        VoiceData.updateChannels();
        VoiceData.updateTags();
        
    }
    
    /**
     * Builds unsaved channels from the regular and security channels of the configuration so they
     * can be compared with stored rows; computing their types can insert new channels_types rows.
     * A null channel list returns an empty set before the security channels are read.
     */
    private Set<VoiceChannel> getChannelsOfSystemFromConfig(Configuration config) {
        Set<VoiceChannel> confChannels = new HashSet<VoiceChannel>(); ;
        List<Channel> channelsList = config.getSystem().getChanellsList();
        
        if (channelsList == null) return confChannels;

        for (Channel channel : channelsList) 
             confChannels.add(createVoiceChannelWithoutIdByChannel(channel, 
                                   config.getSystem().getName()));
        List<Channel> securityChannelsList = new ArrayList<Channel>();
        if (config.getSystem().getSecurity() != null) 
            securityChannelsList = config.getSystem().getSecurity().getChannelsAsArrayList();
        
        for (Channel channel : securityChannelsList) 
             confChannels.add(createVoiceChannelWithoutIdByChannel(channel, 
                                   config.getSystem().getName()));
        return confChannels;
    }
    
    /**
     * ID 0 marks a channel that has not been read from the table. The system ID comes from
     * systemsIDs and is -1 when the name is missing.
     */
    private VoiceChannel createVoiceChannelWithoutIdByChannel(Channel channel, String systemName) {
        String key = channel.getIdHash();
        int type = getChannelType(channel);
        int systemID = getSystemIdBySystemName(systemName);
        String channelName = channel.getName();
        return new VoiceChannel(0, key, type, systemID, channelName);
    }
    
    /**
     * Returns each channel of the second set that has no channel in the first set with the same
     * key, type and system ID. IDs and names are ignored, so a stored row and an unsaved
     * configuration channel can match.
     */
    private Set<VoiceChannel> getDifferentChannels(Set<VoiceChannel> mainChannels, 
            Set<VoiceChannel> channelsToCheck) {
        Set<VoiceChannel> differentChannels = new HashSet<VoiceChannel>();;
        
        for (VoiceChannel channelToCheck : channelsToCheck) {
            boolean containFirstNotSecond = true;
            for (VoiceChannel mainChannel : mainChannels) {
                if (mainChannel.getKey().equals(channelToCheck.getKey()) && 
                    mainChannel.getType() == channelToCheck.getType() && 
                    mainChannel.getSystemID() == channelToCheck.getSystemID()) {
                    containFirstNotSecond = false;
                    break;
                }
            }
            if (containFirstNotSecond) differentChannels.add(channelToCheck);
        }
        return differentChannels;
    }
    
    /**
     * Follows the same staged flow as adding systems, scoped to one system and run in a
     * transaction even when the set is empty, which still reloads both caches. Non-common commands
     * come from the system's whole configuration, and only those with types absent from the
     * earlier snapshot are inserted. Tags go to the inserted channels, which are found again among
     * the reloaded rows to get their IDs.
     */
    private synchronized void addNewChannelsAndItsCommandsAndItsTagsToDB(int systemId,
                                                                     Set<VoiceChannel> channelsToAdd) {
        
        String systemName = getSystemNameByID(systemId);
        openDB();
        db.beginTransaction();
        
        try {
            LinkedHashSet<VoiceCommand> commonAndNotCommonCommandsOfAllSystemsBeforeAdding = 
                                        getAllNotCommonCommandsOfAllSystems();
            
            Configuration config = getConfigBySystemName(systemName);
    
            for (VoiceChannel channel : channelsToAdd) {
                insertVoiceChannelIntoTable(systemId, channel);
            }
            channels = getAllChannelsDataFromDB();
            VoiceData.updateChannels();
                    
            LinkedHashSet<VoiceCommand> notCommonCommandsOfAddedSystems = 
                    getAllNotCommonCommandsOfConfig(config);
            defaultNotCommonCommandsOfAllConfigs = getAllNotCommonCommandsOfAllSystems();
            LinkedHashSet<VoiceCommand> newNotCommonCommands = 
                    getNewCommandsWithoutPrevStoredCommands(notCommonCommandsOfAddedSystems,
                                                 commonAndNotCommonCommandsOfAllSystemsBeforeAdding);            
            fillPseudoAnalogCommands(newNotCommonCommands);
            commands = getAllCommandsDataFromDB();
    
            LinkedHashSet<VoiceCommand> commonCommands = getCommandsWithIDs(commands, newNotCommonCommands);
            VoiceData.updateCommands();
            
            fillTableTagsByDefaultValuesForChannelsAndCommands(
                           getChannelsWithIDs(channelsToAdd, channels), commonCommands);
            
            VoiceData.updateTags();    
        
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        closeDB();
    }

    /**
     * Looks a system ID up in systemsIDs in reverse, unboxing each Integer for the comparison. An
     * unknown ID gives an empty string, which is then passed to getConfigBySystemName.
     */
    private String getSystemNameByID(int systemId) {
        for (String systemName : systemsIDs.keySet()) {
            if (systemsIDs.get(systemName) == systemId) return systemName;
        }
        return "";
    }
    
    /**
     * Writes key, type and system ID but no channel_name. The rename pass later reads that name
     * back as null, finds it differs from the configuration name, and stores the configuration
     * name.
     */
    private void insertVoiceChannelIntoTable(int systemId, VoiceChannel channel) {
        ContentValues cv = new ContentValues();
        cv.put("master_id", systemId);
        cv.put("channel_type", channel.getType());
        cv.put("key", channel.getKey());
        db.insert("channels", null, cv);
    }
    
    /**
     * A null configuration, system or channel list gives an empty set.
     */
    private LinkedHashSet<VoiceCommand> getAllNotCommonCommandsOfConfig(Configuration config) {
//                      define common commands for all of system channels -> rest is not common
        LinkedHashSet<VoiceCommand> notCommonCommands = new LinkedHashSet<VoiceCommand>();
        if (config == null || config.getSystem() == null || 
                              config.getSystem().getChanellsList() == null) return notCommonCommands;
       
        List<Channel> channelsList = config.getSystem().getChanellsList();
        if (channelsList == null) return notCommonCommands;
        for (Channel channel : channelsList) {
            Set<VoiceCommand> voiceCommands = getNotCommonCommandsOfChannel(channel);
            notCommonCommands.addAll(voiceCommands);
        }
        return notCommonCommands;
    }
    
    private void fillTableTagsByDefaultValuesForChannelsAndCommands(Set<VoiceChannel> channels, 
            LinkedHashSet<VoiceCommand> commands) {
        fillDefaultChannelsTags(channels);
        fillDefaultCommandsTags(commands);
    }

    /**
     * Returns the stored rows, with their IDs, that match a sought channel by type, system ID and
     * key; unsaved channels carry ID 0, so this is how their new IDs are found.
     */
    private LinkedHashSet<VoiceChannel> getChannelsWithIDs(Set<VoiceChannel> channelsToSeek, 
                                          Set<VoiceChannel> channels) {
        LinkedHashSet<VoiceChannel> commonChannels = new LinkedHashSet<VoiceChannel>();
        for (VoiceChannel channel : channels) {
            for (VoiceChannel channelSeek : channelsToSeek) {
                if (channel.getType() == channelSeek.getType() &&
                        channel.getSystemID() == channelSeek.getSystemID() &&
                            channel.getKey().equals(channelSeek.getKey())) {
                    commonChannels.add(channel);
                }
            }
        }
        return commonChannels;
    }

    private void removeChannelsAndItsCommandsFromDB(Set<VoiceChannel> channelsToRemove) {
        for (VoiceChannel channel : channelsToRemove) {
             removeChannelAndItCommandsFromDB(channel);
        }
    }
    
    /**
     * When VoiceData reports a pseudo-analog type and the channels cache holds fewer than two
     * channels of that type, this channel is the last one using the type. In that case the type's
     * commands, their tags and the channels_types row are removed as well. The channel row and its
     * tags are removed in every case.
     */
    private void removeChannelAndItCommandsFromDB(VoiceChannel channelToRemove) {
        int channelType = channelToRemove.getType();
        if (VoiceData.isChannelPseudoAnalog(channelType) && getChannelsCountOfType(channelType) < 2) {
            
            removeCommandsAndItsTagsOfChannelTypeFromDB(channelType);
            removeChannelTypeFromDB(channelType);
        }
        removeChannelAndItTagsFromDB(channelToRemove);
    }
    
    /**
     * Counts cached channels with this type, so the result is only as current as the channels
     * cache.
     */
    private int getChannelsCountOfType(int channelType) {
        int counter = 0;
        for (VoiceChannel channel : channels) {
             if (channel.getType() == channelType) counter++;
        }
        return counter;
    }
    
    /**
     * Custom channel types are channels_types row IDs, so the type number is used directly as the
     * _id to delete.
     */
    private synchronized void removeChannelTypeFromDB(int channelType) {
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
        
            String selection = "_id=?";
            String[] selectionArgs = { String.valueOf(channelType) };
            db.delete("channels_types", selection, selectionArgs);
            
            if (!dbWasOpened) closeDB();
        }
    }
    
    /**
     * Deletes the command rows first. Their tags can still be found afterwards, because
     * removeCommandsTagsByChannelTypeFromDB reads command IDs from the commands cache rather than
     * from the table.
     */
    private synchronized void removeCommandsAndItsTagsOfChannelTypeFromDB(int channelType) {
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
        
            String selection = "command_type=?";
            String[] selectionArgs = { String.valueOf(channelType) };
            db.delete("commands", selection, selectionArgs);
            
            removeCommandsTagsByChannelTypeFromDB(channelType);
            
            if (!dbWasOpened) closeDB();
        }
    }
    
    /**
     * Command tags use master type 3, so each cached command of this type has its tags deleted by
     * ID.
     */
    private void removeCommandsTagsByChannelTypeFromDB(int channelType) {
        for (VoiceCommand command : commands) {
             if (command.getType() == channelType) 
                 removeTagsOfEntityFromDB(3, command.getId());
        }
    }
    
    /**
     * Deletes by system ID and key, so every row with this key in the system is removed, then
     * deletes the channel's tags (master type 2) by the channel's ID.
     */
    private synchronized void removeChannelAndItTagsFromDB(VoiceChannel channel) {
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            
        //  set delete condition:
            String deleteChannelSelection = "master_id=? AND key=?";
            String[] deleteChannelSelectionArgs = { String.valueOf(channel.getSystemID()), 
                                                    String.valueOf(channel.getKey()) };
            db.delete("channels", deleteChannelSelection, deleteChannelSelectionArgs);
            
            removeTagsOfEntityFromDB(2, channel.getId());
            
            if (!dbWasOpened) closeDB();
        }
    }

    /**
     * Deletes every tag of one entity; the fill methods write master type 1 for a system, 2 for a
     * channel and 3 for a command.
     */
    private synchronized void removeTagsOfEntityFromDB(int masterType, int masterID) {
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
        
            String deleteTagsSelection = "master_type=? AND master_id=?";
            String[] deleteTagsArgs = { String.valueOf(masterType), String.valueOf(masterID) };
            db.delete("tags", deleteTagsSelection, deleteTagsArgs);
        
            if (!dbWasOpened) closeDB();
        }
    }
    
    /**
     * For each cached channel whose stored name differs, maps its key to the config's current
     * name. A key absent from the configs maps to null. A null stored name differs from any config
     * name that is not null.
     */
    private static Map<String, String> getChannelsWithNewNames() {
        if (channels == null) channels = getAllChannelsDataFromDB();
        Map<String, String> keysAndNames = 
                ChannelsHelper.getAllChannelsKeysAndNamesFromConfigs();
        
        Map<String, String> channelsWithNewNames = new HashMap<String, String>();
        for (VoiceChannel channel : channels) {
            String newName = keysAndNames.get(channel.getKey());
            try {
                if (channel.getName() == null ? newName != null : !channel.getName().equals(newName))
                channelsWithNewNames.put(channel.getKey(), newName);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "getChannelsWithNewNames() Exception = " + e);
            }
        }
        App.printDebugLogToConsole(TAG, "getChannelsWithNewNames() channelsWithNewNames.size = " 
                                   + channelsWithNewNames.size());
        return channelsWithNewNames;
    }
    
    /**
     * Deletes the voicetags.db database file through Context.deleteDatabase.
     */
    public static void removeDB() {
        App.getContext().deleteDatabase("voicetags.db");
    }
    
    /**
     * The handle is fetched first because synchronizing on a null field would throw
     * NullPointerException. Each entry updates rows by key alone, so rows with that key in any
     * system are renamed; a failure stops the remaining updates and is logged.
     */
    private static void updateChannelsNamesInDB(Map<String, String> channelsWithNewNames) {
        if (db == null) db = VoiceDBHelper.getInstance().getWritableDatabase();
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            
            try {
                for (String key : channelsWithNewNames.keySet()) {
                    String newName = channelsWithNewNames.get(key);
                    updateChannelNameInDB(key, newName);
                }
            } catch (Exception e) {
                App.addLog(TAG_LOG + "updateChannelsNamesInDB() Exception = " + e);
                e.printStackTrace();
            }
    
            if (!dbWasOpened) closeDB();
        }
    }
    
    /**
     * When called from updateChannelsNamesInDB, the handle is already open, so it is neither
     * reopened nor closed here; the lock on the same handle is reentrant.
     */
    private static void updateChannelNameInDB(String channelKey, String newChannelName) {
        App.printDebugLogToConsole(TAG, "updateChannelNameInDB() db = " + db);
        if (db == null) db = VoiceDBHelper.getInstance().getWritableDatabase();
        synchronized (db) {
            boolean dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            
            try {
                ContentValues cv = new ContentValues();
                cv.put("channel_name", newChannelName);
                String selection = "key=?";
                String[] selectionArgs = { channelKey };
                App.printDebugLogToConsole(TAG, "updateChannelNameInDB() dbWasOpened = " + dbWasOpened);

                db.update("channels", cv, selection, selectionArgs);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "updateChannelNameInDB() Exception = " + e);
                e.printStackTrace();
            }
    
            if (!dbWasOpened) closeDB();
        }
    }
    
    /**
     * Offers each renamed channel's new name as another channel tag; tags for the old name are not
     * removed here.
     */
    private static void addNewChannelsNamesAsTags(Map<String, String> channelsWithNewNames, 
                                                  String systemName) {
        for (Map.Entry<String, String> entry : channelsWithNewNames.entrySet()) {
            String key = entry.getKey();
            String channelName = entry.getValue();
            addNewChannelNameAsTag(key, channelName, systemName);
        }
    }
    
    /**
     * Skips names that VoiceData already has as tags in this system, and keys VoiceData cannot
     * resolve. Otherwise the name is stored with master type 2, which also adds its derivative
     * tags. A failing insert is logged, and the handle is still closed if this call opened it.
     */
    private static void addNewChannelNameAsTag(String key, String channelName, String systemName) {
        
        if (VoiceData.isSuchTagAlreadyExist(channelName, systemName)) return;
        
        VoiceChannel channel = VoiceData.getChannelByKey("", key);
        if (channel == null) return;
        int channelID = channel.getId();
        boolean dbWasOpened;
        synchronized (db) {
            dbWasOpened = db != null && db.isOpen() ? true : false;
            if (!dbWasOpened) openDB();
            
            try {
                insertVoiceTag(channelName, 2, channelID);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "addNewChannelNameAsTag() Exception = " + e);
                e.printStackTrace();
            }
            if (!dbWasOpened) closeDB();
        }
    }

    private void verifyGroupsNomenclature() {
    }

}
