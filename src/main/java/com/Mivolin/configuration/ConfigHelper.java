/*
 * Static helpers that look up stored configurations and per-system alarm settings. Each lookup
 * calls getConfigsFromDB, which returns the demo set in demo mode and otherwise reads all
 * configurations through a new DBManager. The lookup then scans that list linearly and takes the
 * first match, so nothing is cached between calls. copyChannelsValueActiveAndPermissions carries
 * user state from a stored configuration onto a freshly received one. The alarm helpers read one
 * setting per system name from a SettingsManager built for that system.
 */
package com.Mivolin.configuration;

import com.Mivolin.App;
import com.Mivolin.database.DBManager;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ConfigHelper {
    private final static String TAG = "1m_ConfigHelper";
    private final static String TAG_LOG = "ConfigHelper ";

    /**
     * Returns the demo configurations when App is in demo mode and the database contents
     * otherwise; callers re-read the source on every lookup.
     */
    public static ArrayList<Configuration> getConfigsFromDB() {
        if (App.isDemoMode()) {
            DemoConfigurations demoConfigurations = DemoConfigurations.getInstance(App.getContext());
            return demoConfigurations.getDemoConfigs();
        } else {
            DBManager dbManager = new DBManager(App.getContext());
            return dbManager.getConfigurations();
        }
    }

    /**
     * Returns the first configuration whose system name equals name, or null when none matches.
     */
    public static Configuration getConfigDbByName(String name) {
        Configuration selectedConfig = null;
        ArrayList<Configuration> configurationsArray = getConfigsFromDB();

        for(Configuration config : configurationsArray) {
            if(config.getSystem().getName().equals(name)) {
                selectedConfig = config;
                break;
            }
        }

        return selectedConfig;
    }

    /**
     * Matches by byte content with Arrays.equals, so separate arrays holding the same bytes match,
     * and a null gateUID matches a system whose gate ID is also null. Returns null when none
     * matches.
     */
    public static Configuration getConfigDbByGateUID(byte[] gateUID) {
        Configuration selectedConfig = null;
        ArrayList<Configuration> configurationsArray = getConfigsFromDB();

        for(Configuration config : configurationsArray) {
            if (Arrays.equals(gateUID, config.getSystem().getGateID())) {
                selectedConfig = config;
                break;
            }
        }

        return selectedConfig;
    }

    public static byte[] getGateUIDbySystemName(String systemName) {
        byte[] gateUID = null;
        ArrayList<Configuration> configurationsArray = getConfigsFromDB();

        for(Configuration confFromDB : configurationsArray) {
            // Configurations without a system are skipped, and an exception from one configuration
            // is logged before the scan moves on to the next; returns null when no name matches.
            try {
                if (confFromDB.getSystem() != null) {
                    if (confFromDB.getSystem().getName().equals(systemName)) {
                        gateUID = confFromDB.getSystem().getGateID();
                        break;
                    }
                }
            } catch (Exception e) {
                App.addLog(TAG_LOG + "getGateUIDbySystemName() Exception = " + e);
            }
        }

        return gateUID;
    }

    /**
     * Returns an empty string rather than null when no gate ID matches.
     */
    public static String getSystemNameByGateUID(byte[] gateUID) {
        String systemName = "";
        ArrayList<Configuration> configurationsArray = getConfigsFromDB();

        for (Configuration confFromDB : configurationsArray) {
            if (Arrays.equals(gateUID, confFromDB.getSystem().getGateID())) {
                systemName = confFromDB.getSystem().getName();
                break;
            }
        }
        return systemName;
    }

    /**
     * Copies permissions, value and active flag from each stored channel onto the gate channel
     * with the same ID, so the newly received configuration keeps the user's state. Gate channels
     * with no stored counterpart keep their own values, and stored channels absent from the gate
     * are skipped.
     */
    public static void copyChannelsValueActiveAndPermissions(Configuration confFromDB, Configuration confFromGate) {
        try {
            for (Channel channelDB : confFromDB.getSystem().getChanellsList()) {
                int channelDBId = channelDB.getID();
                Channel channelGate = confFromGate.getSystem().getChannelById(channelDBId);
                if (channelGate != null) {
                    channelGate.setPermissions(channelDB.getPermissions());
                    channelGate.setValue(channelDB.getValue());
                    channelGate.setActive(channelDB.getActive());
                }
            }
            // The alert and security status channels are copied only when both configurations
            // define security.
            if ((confFromDB.getSystem().getSecurity() != null) && (confFromGate.getSystem().getSecurity() != null)) {
                Channel allert = confFromGate.getSystem().getSecurity().getAllertStatus();
                Channel status = confFromGate.getSystem().getSecurity().getSecurityStatus();
                Channel dbAllert = confFromDB.getSystem().getSecurity().getAllertStatus();
                Channel dbStatus = confFromDB.getSystem().getSecurity().getSecurityStatus();
                allert.setPermissions(dbAllert.getPermissions());
                allert.setValue(dbAllert.getValue());
                allert.setActive(dbAllert.getActive());
                status.setPermissions(dbStatus.getPermissions());
                status.setValue(dbStatus.getValue());
                status.setActive(dbStatus.getActive());
            }
        } catch (Exception e) {
            // Any exception ends the copy at the point where it occurred; channels already copied
            // keep their new values.
            e.printStackTrace();
            App.addLog(TAG_LOG + "copyChannelsPermissions() Exception = " + e);
        }
    }

    /**
     * Reads the AlarmTag setting stored for the named system.
     */
    public static String getAlarmTagOfSystem(String systemName) {
        SettingsManager settingsManager = new SettingsManager(App.getContext(), systemName);
        return (String)settingsManager.getSettings(SettingsTabs.AlarmTag);
    }

    /**
     * Returns false for an empty collection and stops at the first system whose
     * AlarmSoundSilentMode setting is true.
     */
    public static boolean isAnySystemNeedAlarmSoundAtSilentMode(Collection<String> systemNames) {
        boolean resoult = false;

        for(String systemName : systemNames) {
            if(needAlarmSoundAtSilentMode(systemName)) {
                resoult = true;
                break;
            }
        }

        return resoult;
    }

    private static boolean needAlarmSoundAtSilentMode(String systemName) {
        SettingsManager settingsManager = new SettingsManager(App.getContext(), systemName);
        return (boolean)settingsManager.getSettings(SettingsTabs.AlarmSoundSilentMode);
    }

    /**
     * Uses the same early-exit scan as above, applied to the ShowAlarm setting.
     */
    public static boolean isAnySystemNeedShowAlarm(Collection<String> systemNames) {
        boolean resoult = false;

        for(String systemName : systemNames) {
            if(needShowAlarm(systemName)) {
                resoult = true;
                break;
            }
        }

        return resoult;
    }

    private static boolean needShowAlarm(String systemName) {
        SettingsManager settingsManager = new SettingsManager(App.getContext(), systemName);
        return (boolean)settingsManager.getSettings(SettingsTabs.ShowAlarm);
    }
}
