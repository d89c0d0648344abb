package com.Mivolin;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.alarm.WakeUpAlarmReceiver;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.control.server.tasks.TimeTask;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.network.submodel.Time;
import com.Mivolin.notifications.MivoLinLogWriter;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.utils.OsHelper;
import com.Mivolin.voice.VoiceAssistant;
import com.Mivolin.voice.VoiceControlCommand;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {

    private SharedPreferences sp;

    private ArrayList<NetworkTask<?>> failedPeriodicalTasks = new ArrayList<>();
    private AtomicBoolean curConfigLoaded;

    private boolean prevAlarmValue;

    private static ClientInterface client;
    private static ConnectionTypes connectType;
    public static Configuration config;
    private static DataFacade facade;
    private static Context context;

    private static String currentSSID = "";

    private static AtomicInteger countLocalTryConnectDuringServerConnection = new AtomicInteger(0);


    /**
     * Signals that updateSystem left curConfigLoaded false, aborting the update pass.
     */
    private class UpdateSystemException extends Exception {
        public UpdateSystemException() {
        }
    }

    /**
     * Clears the default system setting if it names this configuration, then deletes the
     * configuration and its tariff by gate ID. Any exception is logged and swallowed.
     */
    private void deleteConfiguration(Configuration configuration) {
        try {
            // the deleted system must no longer be the default one
            if ((Boolean) new SettingsManager(getBaseContext()).getSettings(SettingsTabs.UseDefaultSystem)
                    && new SettingsManager(getBaseContext()).getSettings(SettingsTabs.DefaultSystem).equals(configuration.getSystem().getName())) {
                new SettingsManager(getBaseContext()).writeSettings(SettingsTabs.DefaultSystem, getResources().getString(R.string.prefNoDefSystem));
                new SettingsManager(getBaseContext()).writeSettings(SettingsTabs.UseDefaultSystem, false);
            }
            new DBManager(context).deleteConfigurationAndItsTariff(configuration.getSystem().getGateID());
            App.addLog("DataFacade deleteConfigurationAndItsTariff() \u0438\u0437 \u0411\u0414 \u0443\u0434\u0430\u043b\u0435\u043d\u0430 \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u044f \u0434\u043b\u044f \u041d\u0421 = " + configuration.getSystem().getGateID());
        } catch (Exception e) {
            App.addLog("DataFacade deleteConfigurationAndItsTariff() Exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads each stored configuration whose gate ID matches a reported system but whose version
     * differs. A gate ID that throws NullPointerException on either side is skipped.
     */
    private void updateSystemsWithOldVersions(SystemChannel[] systemsInNot, List<Configuration> configsInDB) throws UpdateSystemException {
        for (int i = 0; i < systemsInNot.length; i++) {
            byte[] gateIDFromNot = null;
            try {
                gateIDFromNot = systemsInNot[i].getGateID();
            } catch (NullPointerException e) {
                e.printStackTrace();
                App.addLog("DataFacade updateSystemsWithOldVersions() Exception1 = " + e);
            }
            if (gateIDFromNot != null) {
                for (Configuration config : configsInDB) {
                    byte[] gateIDFromDB = null;
                    try {
                        gateIDFromDB = config.getSystem().getGateID();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        App.addLog("DataFacade updateSystemsWithOldVersions() Exception2 = " + e);
                    }
                    if (gateIDFromDB != null) {
                        // Arrays.equals compares the ID bytes; == would compare array references.
                        if (Arrays.equals(gateIDFromDB, gateIDFromNot)) {
                            // Any version difference triggers a reload, not only a newer one;
                            // configurations whose structure failed are skipped.
                            if (config.getSystem().getSystemVersion() != systemsInNot[i].getSystemVersion() && !config.getStructureFailed()) {
                                App.addLog("DataFacade updateSystemsWithOldVersions() call update for system " + config.getSystem().getName() + ", old version = " + config.getSystem().getSystemVersion());
                                updateSystem(config.getSystem(), false);
                                // updateSystem reports success only through curConfigLoaded, so it
                                // must be read right after each call.
                                if (!curConfigLoaded.get()) {
                                    App.addLog("DataFacade updateSystemsWithOldVersions() configuration loading failed for nanoserver = " + systemsInNot[i].getGateID() + ", system version = " + systemsInNot[i].getSystemVersion());
                                    // The first failed load aborts the whole pass; later systems
                                    // are not checked.
                                    throw new UpdateSystemException();
                                } else {
                                    App.addLog("DataFacade updateSystemsWithOldVersions() the system has been updated to version = " + systemsInNot[i].getSystemVersion());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every reported system whose gate ID matches no stored configuration and returns how
     * many were attempted.
     */
    private int addNewSystems(SystemChannel[] systemsInNot, List<Configuration> configsInDB) throws UpdateSystemException {
        int addedSystemsCount = 0;
        for (int i = 0; i < systemsInNot.length; i++) {
            boolean addFlag = true;
            for (Configuration config : configsInDB) {
                try {
                    // Arrays.equals also treats two null IDs as equal, so such a system is not
                    // added. A comparison that throws leaves addFlag true, and the system is
                    // treated as new.
                    if (Arrays.equals(config.getSystem().getGateID(), systemsInNot[i].getGateID())) {
                        addFlag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    App.addLog("DataFacade addNewSystems() Exception = " + e);
                }
            }
            if (addFlag) {
                // Counted before loading; a failed load throws, so the caller never gets this
                // count.
                addedSystemsCount++;
                updateSystem(systemsInNot[i], false);
                if (!curConfigLoaded.get()) {
                    App.addLog("DataFacade addNewSystems() configuration loading failed for nanoserver = " + systemsInNot[i].getGateID() + ", system version " + systemsInNot[i].getSystemVersion());
                    throw new UpdateSystemException();
                } else {
                    // With more than one reported system, each successful add clears and disables
                    // the default system.
                    if (systemsInNot.length > 1) {
                        new SettingsManager(getBaseContext()).writeSettings(SettingsTabs.DefaultSystem, getResources().getString(R.string.prefNoDefSystem));
                        new SettingsManager(getBaseContext()).writeSettings(SettingsTabs.UseDefaultSystem, false);
                    }
                    App.addLog("DataFacade addNewSystems() nanoserver = " + systemsInNot[i].getGateID() + " has been added, system version " + systemsInNot[i].getSystemVersion());
                }
            }

        }
        return addedSystemsCount;
    }


    private void handleTimeSynchronizationTaskResult(Time[] time) {
        App.addLog("DataFacade handleTimeSynchronizationTaskResult()");
        // A null result means the time sync failed; the task is queued for
        // sendFailedPeriodicalTasksOneMoreTime.
        if (time == null) {
            failedPeriodicalTasks.add(new TimeTask());
        }
    }


    private void disconnectFromServerIfThereAreNotAnotherTasks(NetworkController controller) {
        int aliveTaskCount = controller.getTasksCount();
        App.addLog("DataFacade disconnectFromServerIfThereAreNotAnotherTasks() aliveTaskCount = " + aliveTaskCount + ", App.isConnectedToSystemByServer() = " + App.isConnectedToSystemByServer() + " isUserSetServerConnection = " + NetworkController.isUserSetServerConnection() + " NetworkController.isConnectionThreadWorking() = " + NetworkController.isConnectionThreadWorking());
        // The server link is stopped only when no tasks are queued, no system is reached through
        // the server, and the user has not asked for a server connection.
        if (aliveTaskCount == 0 && !App.isConnectedToSystemByServer() && !NetworkController.isUserSetServerConnection()) {
            App.addLog("DataFacade disconnectFromServerIfThereAreNotAnotherTasks() call controller.stop");
            controller.stop(false);
        }
    }

    private void sendFailedPeriodicalTasksOneMoreTime() {
        App.addLog("DataFacade sendFailedPeriodicalTasksOneMoreTime() failedPeriodicalTasks count = " + failedPeriodicalTasks.size());
        // Resends the whole list; it is not cleared here.
        sendTasks(failedPeriodicalTasks);
    }

    /**
     * Copies live channel values into the current configuration and persists it; does nothing when
     * no configuration is set.
     */
    private void updateConfigInDB(ArrayList<Channel> channels) {
        if (config == null) {
            return;
        }
        for (Channel channel : channels) {
            // impulse discrete channels keep the value stored in the configuration
            if (channel.getIsImpulse()
                    && !(channel instanceof SeveralButtons)
                    && !(channel instanceof DoubleDiscretOut)
                    && (channel instanceof DiscretTimerOut || channel instanceof DiscretOut || channel instanceof DiscretIn))
                continue;
            // Every channel ID must exist in the current configuration, or this dereference
            // throws.
            config.getSystem().getChannelById(channel.getID()).setValue(channel.getValue());
        }
        new DBManager(context).updateConfig(config);
    }

    /**
     * True while the local connect worker is inside run().
     */
    private static boolean isIsTryLocalConnectThreadRunning = false;
    /**
     * Stop flag for the worker loop; cleared by the worker itself when config is null or an
     * attempt settles.
     */
    private static boolean needThreadConnectToGateLocallyWork = false;

    public void onActivationStateFailed() {
        App.addLog("DataFacade onActivationStateFailed()");
        deActivate();
    }


    private void stopAlarms() {
        stopPeriodicalTasksAlarm();
    }

    private void stopWakeUpAlarm() {
        WakeUpAlarmReceiver.cancelWakeUpAlarm(context);
    }

    private void stopPeriodicalTasksAlarm() {
        PeriodicalTasksAlarmReceiver.cancelAlarm(context);
    }


    public boolean isTryLocalConnectThreadRunning() {
        return isIsTryLocalConnectThreadRunning;
    }

    public void startTryConnectToGateLocally() {
        App.addLog("DataFacade startTryConnectToGateLocally()");
        // Starts are refused once the counter exceeds 5; from 0 that lets six starts through,
        // since the increment below happens after the check.
        if (isIsTryLocalConnectThreadRunning
                || !ConnectionInformator.canConnectToConfigByGate(config)
                || App.isConnectedToSystemByGate()
                || !App.isUserSetConnectionToSystem()
                || countLocalTryConnectDuringServerConnection.get() > 5) // hardkod
            return;

        countLocalTryConnectDuringServerConnection.getAndIncrement();

        final String notAvailableSSID = context.getResources().getString(R.string.prefGateSSIDNoSSID);
        // While the core service runs, the required SSID is the "no SSID" marker, which later
        // makes the SSID check always pass.
        String ssid = OsHelper.isCoreServiceRunning() ? notAvailableSSID :
                        (String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID);
        final String requiredSSID = ssid;
        Thread connLocalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The running flag is set inside the worker, so it reads true only once the thread
                // has begun.
                isIsTryLocalConnectThreadRunning = true;
                App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread - run");
                needThreadConnectToGateLocallyWork = true;
                long nextCheckLocalConnection;
                while (needThreadConnectToGateLocallyWork && App.isUserSetConnectionToSystem()) {
                    if(config==null){
                        App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread - config==null, set needThreadConnectToGateLocallyWork = false");
                        needThreadConnectToGateLocallyWork=false;
                    }
                    else{
                        // While retrying, the gate failure notification is shown only without a
                        // server link; it is turned back on when the worker ends.
                        MivoLinNotificationManager.setNeedToShowGateFailedNotification(!App.isConnectedToSystemByServer());
                        nextCheckLocalConnection = System.currentTimeMillis() + 10000;
                        // The 10 s wait is cut into 50 ms sleeps so clearing the stop flag ends it
                        // within about 50 ms. One round is about 10 s, plus 2 s after stopping the
                        // gate controller, plus the connect attempt.
                        while (needThreadConnectToGateLocallyWork && nextCheckLocalConnection > System.currentTimeMillis()) {
                            try {
                                // Interrupts are swallowed; only the stop flag ends these waits.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        App.addLog("DataFacade startTryConnectToGateLocally() after 1 while needThreadConnectToGateLocallyWork = " + needThreadConnectToGateLocallyWork + ", isConnectedToSystemByGate = " + App.isConnectedToSystemByGate()+", isConnectingToSystemByGate = " + App.isConnectingToSystemByGate());
                        if (needThreadConnectToGateLocallyWork) {
                            // A link being connected or still connecting is left alone; the gate
                            // controller is stopped and retried only when neither holds.
                            if (!App.isConnectedToSystemByGate() && !App.isConnectingToSystemByGate()) {
                                App.addLog("DataFacade startTryConnectToGateLocally() call GateController.stopWork()");
                                GateController.getInstance(context, facade).stopWork(false);
                                nextCheckLocalConnection = System.currentTimeMillis() + 2000;
                                while (needThreadConnectToGateLocallyWork && nextCheckLocalConnection > System.currentTimeMillis()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                App.addLog("DataFacade startTryConnectToGateLocally() after 2 while needThreadConnectToGateLocallyWork = " + needThreadConnectToGateLocallyWork + ", isConnectedToSystemByGate = " + App.isConnectedToSystemByGate()+", isConnectingToSystemByGate = " + App.isConnectingToSystemByGate());

                                if (needThreadConnectToGateLocallyWork) {
                                    if (!App.isConnectedToSystemByGate() && !App.isConnectingToSystemByGate()) {
                                        if(App.isUserSetConnectionToSystem()){
                                            App.setTryConSystemName(config.getSystem().getName());
                                        }else {
                                            App.setTryConSystemName("");
                                        }
                                        App.addLog("DataFacade startTryConnectToGateLocally()  call connectToGateByIP()");
                                        connectToGateByIP(config);
                                        boolean needConnLocalWorkAfterTryingConnect = true;
                                        // Keep retrying only while no gate link exists, the
                                        // current SSID matches the saved one (or no SSID is
                                        // required, via the marker or an empty value), and the
                                        // attempt still belongs to this configuration, an unnamed
                                        // attempt the user asked for, or a live server link. Any
                                        // other case ends the worker.
                                        if (App.isConnectedToSystemByGate()
                                                || !(currentSSID.equals(requiredSSID) || requiredSSID.equals(notAvailableSSID) || requiredSSID.equals(""))
                                                || !(  (App.getTryConSystemName().equals(config.getSystem().getName()))
                                                        || (App.getTryConSystemName().equals("") && App.isUserSetConnectionToSystem())
                                                        || App.isConnectedToSystemByServer()
                                                )
                                                )
                                            needConnLocalWorkAfterTryingConnect = false;
                                        needThreadConnectToGateLocallyWork = needConnLocalWorkAfterTryingConnect;
                                        App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread - currentSSID  = " + currentSSID + ", localSSID = " + requiredSSID + ", connectedToGateLocally " + "= " + App.isConnectedToSystemByGate() + ", tryConnectSystemName = " + App.getTryConSystemName() + ", config.getName = " + config.getSystem().getName() + ", connected to system by server = " + App.isConnectedToSystemByServer() + ", needThreadConnectToGateLocallyWork = " + needThreadConnectToGateLocallyWork);
                                    }
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // After the loop, a gate link switches the connection type to Gate and shuts down
                // the server link.
                if (App.isConnectedToSystemByGate()) {
                    App.addLog("DataFacade startTryConnectToGateLocally set connectType = Gate");
                    connectType = ConnectionTypes.Gate;

                    MivoLinNotificationManager.setNeedToShowGateFailedNotification(true);
                    MivoLinNotificationManager.getInstance(context).connectToGate(config.getSystem().getName());
                    try {
                        App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread - call NetworkController.stop");
                        NetworkController.getInstance(context, facade).stop(false);
                    } catch (InvalidSubjectDNNameException e) {
                        e.printStackTrace();
                        showHackerAttack();
                    }
                }
                isIsTryLocalConnectThreadRunning = false;
                MivoLinNotificationManager.setNeedToShowGateFailedNotification(true);
                App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread has finished to work");
            }
        });
        // Daemon, so this thread never keeps the VM alive on its own.
        connLocalThread.setDaemon(true);
        App.addLog("DataFacade startTryConnectToGateLocally() start connLocalThread");
        connLocalThread.start();
    }


    private void setConfigInDataFacadeAndMainActivity(Configuration conf) {
        App.printDebugLogToConsole("1m_DataFacade ", "setConfigInDataFacadeAndMainActivity() conf = " + (conf == null ? "null" : conf.getSystem().getName() + " ver = " + conf.getSystem().getSystemVersion()));
        // config is static, so this replaces it for every user of the class.
        facade.config = conf;

        updatePrevValueOfAlarm(facade.config);
        // A null configuration only clears config and resets the alarm value; the client and
        // controllers keep their previous configuration.
        if (conf != null) {

            client.setConfig(conf.getSystem().getName());

            // A controller failure is logged, and the client update above still stands.
            try {
                GateController.getInstance(context, facade).setConfiguration(facade.config);
                NetworkController.getInstance(context, facade).setConfiguration(facade.config);
            } catch (Exception e) {
                App.addLog("DataFacade setConfigInDataFacadeAndMainActivity() Exception = " + e);
                e.printStackTrace();
            }
        }
    }

    private void updatePrevValueOfAlarm(Configuration configuration) {
        // Any missing link in the security chain counts as no alarm.
        if (configuration != null && configuration.getSystem() != null && configuration.getSystem().getSecurity() != null && configuration.getSystem().getSecurity().getAllertStatus() != null)
            prevAlarmValue = ChannelsHelper.getChannelValueAsBoolean(configuration.getSystem().getSecurity().getAllertStatus());
        else
            prevAlarmValue = false;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        App.addLog("DataFacade onTaskRemoved() service was removed by user");
        // The log is committed first so it persists if the process dies.
        MivoLinLogWriter.getInstance().commit();
        // Records whether a gate link was active when the task was removed; apply() writes
        // asynchronously.
        sp.edit().putBoolean("was_on_task_removed", App.isConnectedToSystemByGate()).apply();
    }


    @Override
    public void handleVoiceCommand(String voiceCommandData) {
        App.addLog("DataFacade handleVoiceCommand() voiceCommandData = " + voiceCommandData);
        // An empty result shows an error toast; a null argument throws here.
        if (voiceCommandData.equals("")) {
            MivoLinNotificationManager.showErrToast(context, context.getString(R.string.voice_error_message));
        } else {
            recognizeAndHandleVoiceCommandData(voiceCommandData);

        }
    }


    private void recognizeAndHandleVoiceCommandData(String voiceRecognizedData) {
        App.addLog("DataFacade recognizeAndHandleVoiceCommandData() voiceRecognizedData = " + voiceRecognizedData);
        String connectedSystemName = (config == null) ? "" : config.getSystem().getName();
        App.addLog("DataFacade recognizeAndHandleVoiceCommandData() connectedSystemName = " + connectedSystemName);
        // The system name is passed only while a gate or server link is up; otherwise it is empty.
        connectedSystemName = App.isConnectedToSystemByGate() || App.isConnectedToSystemByServer() ? connectedSystemName : "";
        ArrayList<Configuration> configs = getAllConfigsFromDB();
        App.addLog("DataFacade recognizeAndHandleVoiceCommandData() configs = " + configs);
        VoiceControlCommand voiceControlCommand = VoiceAssistant.getVoiceControlCommandByFullVoiceData(configs, connectedSystemName, voiceRecognizedData);
        App.addLog("DataFacade recognizeAndHandleVoiceCommandData() voiceControlCommand = " + voiceControlCommand);


        if (VoiceAssistant.isControlCommandFailed(voiceControlCommand)) {
            App.addLog("DataFacade recognizeAndHandleVoiceCommandData() " + getResources().getString(R.string.voice_error_message));
            MivoLinNotificationManager.showErrToast(context, getResources().getString(R.string.voice_error_message));
        } else {
            App.addLog("DataFacade recognizeAndHandleVoiceCommandData() canUseUserVoiceTags = " + PermissionsHelper.canUseUserVoiceTags(config.getSystem().getGateID()));
            // If the permission check throws, the command proceeds as though user voice tags were
            // allowed.
            boolean canUseUserVoiceTags = true;
            try {
                canUseUserVoiceTags = PermissionsHelper.canUseUserVoiceTags(config.getSystem().getGateID());
            }
            catch (Exception e){
                e.printStackTrace();
                App.addLog("DataFacade recognizeAndHandleVoiceCommandData() config = " + config  + ", system = " +config.getSystem()+"+Exception = "+e);
            }
            App.addLog("DataFacade recognizeAndHandleVoiceCommandData() canUseUserVoiceTags = " + canUseUserVoiceTags + ", voiceControlCommand.isUsedUserVoiceTags() = " + voiceControlCommand.isUsedUserVoiceTags());
            // The command is refused only when it uses user voice tags and they are not permitted.
            if (!canUseUserVoiceTags&&voiceControlCommand.isUsedUserVoiceTags()){
                App.addLog("DataFacade recognizeAndHandleVoiceCommandData() " + getResources().getString(R.string.userVoiceTagsUsingBannedDialogText));
                MivoLinNotificationManager.showErrToast(context, getResources().getString(R.string.userVoiceTagsUsingBannedDialogText));
            }else {
                showToastWithVoiceCommand(voiceControlCommand);
                sendControlCommand(voiceControlCommand);
            }
        }
    }
}
