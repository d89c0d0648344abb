/*
 * Owns the SQLite store of voice tags and the systems, groups, channels, channel types and
 * commands they refer to, through one process-wide helper. A fresh install runs onCreate, which
 * builds all six tables through the shared dbGlobal handle. A schema-1 database runs onUpgrade
 * instead, which flags the upgrade in preferences, retypes analog-output channels, adds and fills
 * channel_name from stored configurations, and lowercases every tag. Channel rows are matched to
 * configurations by a key column holding the channel's id hash.
 */
package com.Mivolin.voice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceDBHelper extends SQLiteOpenHelper {


    public static final String DB_NAME = "voicetags.db";
    /**
     * Bumping this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade only
     * acts for old version 1, so each new version needs its own case there.
     */
    private static final int DB_VERSION = 2;

    private static VoiceDBHelper voiceDBHelper;

    /**
     * Set only in onCreate; the create-table methods read it instead of taking a parameter, so
     * they work only after onCreate has stored the handle.
     */
    private static SQLiteDatabase dbGlobal = null;

    public final static String TABLE_TAGS = "tags";
    public final static String TABLE_SYSTEMS = "systems";
    public final static String TABLE_GROUPS = "groups";
    public final static String TABLE_CHANNELS = "channels";
    public final static String TABLE_CHANNELS_TYPES = "channels_types";
    public final static String TABLE_COMMANDS = "commands";

    public static final String COL_ID = "_id";
    public static final String COL_MASTER_ID = "master_id";
    public static final String COL_VALUE = "value";
    public static final String COL_MASTER_TYPE = "master_type";
    public static final String COL_KEY = "key";


    public static final String COL_CHANNEL_TYPE = "channel_type";
    public static final String COL_CHANNEL_NAME = "channel_name";
    public static final String COL_COMMAND_TYPE = "command_type";


    private static final String TAG_LOG = "VoiceDBHelper ";
    private static final String TAG = "1m_VoiceDBHelper";



    /**
     * Lazily builds one helper with the application context; synchronized so two threads calling
     * at once cannot construct two helpers.
     */
    public static synchronized  VoiceDBHelper getInstance() {
        if(voiceDBHelper == null) {
            voiceDBHelper = new VoiceDBHelper();
        }
        return voiceDBHelper;
    }

    private VoiceDBHelper() {
        super(App.getContext(), DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        App.addLog(TAG_LOG+"onCreate()  ");
        // Must precede createTables, whose steps all execute through dbGlobal.
        dbGlobal = db;

        createTables();
    }

    private void createTables()
    {
        createTableTags();
        createTableSystems();
        createTableGroups();
        createTableChannels();
        createTableChannelsTypes();
        createTableCommands();

        App.printDebugLogToConsole(TAG, "createTables() finish");
    }

    private void createTableTags()
    {
        // master_type and master_id tie each tag to the row it names; that pair is the link, with
        // no foreign key declared.
        String execs = "create table "+TABLE_TAGS+" ("+COL_ID+" integer primary key,"+COL_MASTER_TYPE+" integer, "+COL_MASTER_ID+" integer, "+COL_VALUE+" text );";
        dbGlobal.execSQL(execs);
    }

    private void createTableSystems()
    {
        String execs = "create table "+TABLE_SYSTEMS+" ("+COL_ID+" integer primary key,"+COL_KEY+" text );";
        dbGlobal.execSQL(execs);
    }

    private void createTableGroups()
    {
        String execs = "create table "+TABLE_GROUPS+" ("+COL_ID+" integer primary key,"+COL_MASTER_ID+" integer, "+COL_KEY+" text );";
        dbGlobal.execSQL(execs);
    }

    private void createTableChannels()
    {
        // New installs get channel_name here, while version-1 databases gain it through
        // addChannelNameColumnToChannelsTable.
        String execs = "create table "+TABLE_CHANNELS+" ("+COL_ID+" integer primary key,"+COL_MASTER_ID+" integer, "+COL_CHANNEL_TYPE+" integer, "+
                                                                                            COL_KEY+" text, "+COL_CHANNEL_NAME+" text );";
        dbGlobal.execSQL(execs);
    }

    private void createTableChannelsTypes()
    {
        String execs = "create table "+TABLE_CHANNELS_TYPES+" ("+COL_ID+" integer primary key,"+COL_KEY+" text );";
        dbGlobal.execSQL(execs);
    }

    private void createTableCommands()
    {
        String execs = "create table "+TABLE_COMMANDS+" ("+COL_ID+" integer primary key,"+COL_KEY+" text, "+COL_COMMAND_TYPE+" integer, "+
                                                                                                                COL_MASTER_TYPE+" integer, "+COL_MASTER_ID+" integer );";
        dbGlobal.execSQL(execs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

        App.printDebugLogToConsole(TAG, "onUpgrade() oldVersion = "+oldVersion);

        switch(oldVersion)
        {
            // Version 1 is the only older schema handled; any other old version falls to default
            // and is left untouched.
            case 1:             //oldVersion 1 => fix bugs in version 1

                // The flag is written with commit, so it is on disk before the fixes start and
                // other readers of the default preferences can see an upgrade is running.
                setToPrefDbUpgradingStatus(true);

                fixBugsOfDbVersion1(database);

                setToPrefDbUpgradingStatus(false);

                break;

            default:
                break;
        }
    }

    private void setToPrefDbUpgradingStatus(boolean value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("voice_db_updating", value);
        edit.commit();
    }

    private void fixBugsOfDbVersion1(SQLiteDatabase database)
    {
        updateChannelTypeForAllAnalogOutChannels(database);

        // Order matters: the channel_name column must exist before fillChannelsName writes to it,
        // or those updates fail inside their catch blocks and leave names empty.
        addChannelNameColumnToChannelsTable(database);
        fillChannelsName(database);

        setAllTagsToLowCase(database);
    }

    /**
     * Sets channel_type to -5 on each channels row whose key equals the id hash of an AnalogOut
     * channel in any stored configuration; keys with no row update nothing. One try covers the
     * loop, so an exception stops the remaining keys.
     */
    private void updateChannelTypeForAllAnalogOutChannels(SQLiteDatabase database)
    {
        Map<String, String> analogOutChannels = getAnalogOutChannelsKeysAndNamesFromConfigs();

        try
        {
            for (String key : analogOutChannels.keySet())
            {
                ContentValues cv = new ContentValues();
                cv.put(VoiceDBHelper.COL_CHANNEL_TYPE, -5);
                database.update(VoiceDBHelper.TABLE_CHANNELS, cv, VoiceDBHelper.COL_KEY + "=?", new String[]{key});
            }
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG + "updateChannelTypeForAllAnalogOutChannels() Exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Walks each configuration's system channel list, skipping null lists, and keeps only
     * AnalogOut channels keyed by id hash; a hash seen in two configurations keeps the later name.
     */
    private static Map<String, String> getAnalogOutChannelsKeysAndNamesFromConfigs()
    {
        ArrayList<Configuration> configs = ConfigHelper.getConfigsFromDB();
        Map<String, String> allTypesChannels = new HashMap<>();
        for(Configuration config : configs)
        {
            if(config.getSystem().getChanellsList() != null) {
                List<Channel> chans = config.getSystem().getChanellsList();
                for(Channel chan : chans) {

                    if(chan instanceof AnalogOut) {
                        allTypesChannels.put(chan.getIdHash(), chan.getName());
                    }
                }
            }
        }
        return allTypesChannels;
    }

    private void fillChannelsName(SQLiteDatabase database)
    {
        Map<String, String> allChannels = ChannelsHelper.getAllChannelsKeysAndNamesFromConfigs();
        updateChannelsNamesInDB(database, allChannels);
    }

    private void updateChannelsNamesInDB(SQLiteDatabase database, Map<String, String> channelsKeysAndNames)
    {

        try {
            // Each key is updated on its own; updateChannelNameInDB catches its own errors, so one
            // failed row does not stop the rest.
            for (String key : channelsKeysAndNames.keySet()) {
                updateChannelNameInDB(database, key, channelsKeysAndNames.get(key));
            }
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG + "updateChannelsNamesInDB() Exception = " + e);
            e.printStackTrace();
        }
    }

    private static void updateChannelNameInDB(SQLiteDatabase database, String channelKey, String channelName)
    {
        try
        {
            ContentValues cv = new ContentValues();
            cv.put(VoiceDBHelper.COL_CHANNEL_NAME, channelName);
            database.update(VoiceDBHelper.TABLE_CHANNELS, cv, VoiceDBHelper.COL_KEY + "=?", new String[]{channelKey});
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG + "updateChannelNameInDB() Exception = " + e);
            e.printStackTrace();
        }
    }

    private void addChannelNameColumnToChannelsTable(SQLiteDatabase database)
    {
        try
        {
            // SQLite rejects adding a column that already exists; the catch logs that case and
            // lets the upgrade go on.
            String sql = "alter table " + TABLE_CHANNELS + " add column " + VoiceDBHelper.COL_CHANNEL_NAME + " text";
            database.execSQL(sql);
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG + "addChannelNameColumnToChannelsTable() Exception = " + e);
            e.printStackTrace();
        }
    }

    private void setAllTagsToLowCase(SQLiteDatabase database)
    {
        try
        {
            // where 1=1 selects every row, e.g. a stored 'Kitchen Light' becomes 'kitchen light',
            // matching the lowercase values VoiceTag builds.
            String updateQ = "update "+TABLE_TAGS+" set "+COL_VALUE+" = lower("+COL_VALUE+") where 1=1";

            Cursor cursor = database.rawQuery(updateQ, null );

            // rawQuery compiles the UPDATE but runs it only when the cursor is stepped, so
            // moveToFirst is what applies the change before close.
            cursor.moveToFirst();
            cursor.close();
        }
        catch (Exception e)
        {
            App.addLog(TAG_LOG + "setAllTagsToLowCase() Exception = " + e);
            e.printStackTrace();
        }
    }

}
