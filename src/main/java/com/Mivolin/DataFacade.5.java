package com.Mivolin;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.alarm.WakeUpAlarmReceiver;
import com.Mivolin.authorization.AuthorizationManager;
import com.Mivolin.bluetooth.BluetoothManager;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.authorization.User;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.NetworkStateReceiver;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.gate.tasks.SendChannelValuesByGate;
import com.Mivolin.network.control.gate.tasks.SendChannelsToGateUDPTask;
import com.Mivolin.network.control.online.tasks.SendChannelValuesByServer;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.ConfigurationTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.notifications.NotificationBroadcastReceiver;
import com.Mivolin.security.Security;
import com.Mivolin.security.managers.PreferencesManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.speech.Speaker;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service acting as the single entry point between the client, the server and gate controllers,
 * the database and settings. The configuration, context, client, connection type and facade are
 * static and shared by every caller.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {
	/************** Variables ***************/
	public static Configuration config;
	private static Context context;
	private static ClientInterface client;
    private static boolean    locationTaskActive = false;
	private static ConnectionTypes connectType;
	public static Security security;
    private static DataFacade facade;
    private SharedPreferences sp;
    private static boolean isWorkAlreadyStopped = false;
    /**
     * True while a voice database update thread is running. Read by the next update before it
     * starts.
     */
    private static boolean voiceDbUpdating = false;
    /**
     * Holds whether the last updateSystem call produced a usable configuration. Replaced with a
     * new instance on every call.
     */
    private AtomicBoolean curConfigLoaded;
    private String message = "";
    /**
     * Polled by offService to wait for the server thread to end.
     */
    private boolean isServerThreadRun;
    /**
     * Polled by offService for up to 1 s while the gate thread ends.
     */
    private boolean isGateThreadRun;

	/************** Overriding methods ***************/
	@Override
	/**
	 * Notify data storages about system state changing
	 */
	public void onStateChanged(final ArrayList<Channel> systemData) {
	    // Runs on a DaemonThread because both branches poll until their task finishes. When the
	    // app reports both a server and a gate connection, both paths run one after the other.
	    new DaemonThread(new Runnable() {
            @Override
            public void run() {
                if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {
                    if (App.isConnectedToSystemByServer()) {
                        final SendChannelValuesByServer sendChanServerTask = new SendChannelValuesByServer(
                                config.getSystem(), systemData);
                        NetworkController controller = null;
                        try {
                            controller = NetworkController.getInstance(context, facade);
                        } catch (InvalidSubjectDNNameException e) {
                            e.printStackTrace();
                            showHackerAttack();
                        }
                        if (controller != null) {
                            controller.addTask(sendChanServerTask);
                            try {
                                // Gives the controller time to take up the task before isTaskLive
                                // is polled.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ArrayList<Channel> result = null;
                            // Polls every 10 ms until a result arrives or the task is no longer
                            // live. A null result is only logged.
                            while (result == null && controller.isTaskLive(sendChanServerTask)) {
                                try {
                                    result = sendChanServerTask.getResult();
                                } catch (ActivationStateException e) {
                                    // An activation failure ends the whole thread, so neither the
                                    // client, the database nor the gate path is touched.
                                    onActivationStateFailed();
                                    e.printStackTrace();
                                    return;
                                }
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(result != null){
                                if (client != null) {
                                    App.addLog("DataFacade onStateChanged() call OnChangedChannel() result.size = " + result.size());
                                    client.OnChangedChannel(result);
                                }
                                // *** update config in database ***
                                App.addLog("DataFacade onStateChanged() 1 call updateConfigInDB()");
                                // The database is updated only with channels the server returned,
                                // never with the values that were sent.
                                updateConfigInDB(result);

                                sendChanServerTask.setTimeMarker(0);
                            } else {
                                App.addLog("DataFacade onStateChanged() -server- result = null");
                            }
                        }
                    }
                    //OnChanged by Gate
                    if (App.isConnectedToSystemByGate()) {
                        SendChannelValuesByGate sendChanGateTask = new SendChannelValuesByGate(systemData);
                        GateController controllerGate = GateController.getInstance(context, facade);
                        byte[] gateId = config.getSystem().getGateID();
                        // A packet ID is taken for the current system's gate before each send, so
                        // every call uses one ID even if no result comes back.
                        int packetId = GateController.getAndStoreNextPacketIDForGate(gateId);
                        SendChannelsToGateUDPTask task = new SendChannelsToGateUDPTask(gateId, systemData, packetId, false, false);
                        controllerGate.addTask(task);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ArrayList<Channel> result = null;
                        while (result == null && controllerGate.isTaskLive(task)) {
                            result = sendChanGateTask.getResult();
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(result != null){
                            if (client != null) {
                                App.addLog("DataFacade onStateChanged() 2 call OnChangedChannel() result.size = " + result.size());
                                client.OnChangedChannel(result);
                            }
                            // *** update config in database ***
                            App.addLog("DataFacade onStateChanged() 2 call updateConfigInDB()");
                            updateConfigInDB(result);

                            sendChanGateTask.setTimeMarker(0);
                        } else {
                            App.addLog("DataFacade onStateChanged() -gate- result = null");
                        }
                    }
                }
            }
        }).start();
	}
	@Override
	public void canselDialog() {
		System.out.println("CANCEL SCAN");
	}
	public static Context getContext() {
		return context;
	}

   /*
    * Stopping LocationTask if both locationByGPS and locationByNetwork are false,</br>
    * starting it if it is not active and either of them is true,</br>
    * otherwise restarting it.</br>
    * */
   @Override
   public void locationProviderChanged() {
       SettingsManager settingsManager = new SettingsManager(getBaseContext());
       // The settings values are unboxed from Boolean, so a null value would throw
       // NullPointerException here.
       boolean locationByNetwork = (Boolean) settingsManager.getSettings(SettingsTabs.UseNetworkForLocation);
       boolean locationByGPS = (Boolean) settingsManager.getSettings(SettingsTabs.UseGPSForLocation);
       App.addLog("DataFacade locationProviderChanged() - locationByGPS = " + locationByGPS + " locationByNetwork = " + locationByNetwork + " locationTaskActive = " + locationTaskActive);
       // Inactive with any provider on: start. Active with both off: stop. Active with any on:
       // restart. Inactive with both off: nothing.
       if (!locationTaskActive && (locationByNetwork || locationByGPS)) {
           startLocationTask();
       } else if (locationTaskActive) {
           if (!locationByNetwork && !locationByGPS) {
               stopLocationTask();
           } else {
               restartLocationTask();
           }
       }
   }

    @Override
    public void updateSystem(final SystemChannel system, final boolean isSyncConfig) {
        // Runs on the calling thread and blocks it until the configuration task either returns a
        // result or is no longer live.
        App.addLog("DataFacade updateSystem() system = " + system.getName());
        int packetsCount;
        int packetNumber;
        Configuration conf = null;
        NetworkController controller = null;
        try {
            controller = NetworkController.getInstance(context, facade);
        } catch (InvalidSubjectDNNameException e) {
            e.printStackTrace();
            showHackerAttack();
        }
        controller.setRoot(false);
        App.printDebugLogToConsole("1m_DataFacade ", "updateSystem() call controller.start()");
        controller.start();
        ConfigurationTask confTask = new ConfigurationTask(system.getGateID());
        controller.addTask(confTask);
        App.addLog("DataFacade updateSystem() ConfigurationTask has been added");
        packetNumber = 0;
        // Starts as true for this attempt. Every failure path below sets it to false.
        curConfigLoaded = new AtomicBoolean(true);
        try {
            // Gives the controller time to take up the task before its liveness is polled.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // Polls every 100 ms. It ends when a configuration arrives or the controller no longer
        // holds the task live.
        while (conf == null && controller.isTaskLive(confTask)) {
            packetsCount = confTask.getPacketsCount();
            int curPacketNumber = confTask.getPacketsNumber();
            if(curPacketNumber < packetsCount && packetsCount != 0) { //Not all packets received yet: extend the task's time marker on each new packet
                if(curPacketNumber != packetNumber) {
                    packetNumber = curPacketNumber;
                    App.printDebugLogToConsole("1m_DataFacade ", "updateSystem() call setTimeMarker(), packetNumber = "
                            + packetNumber + ", getPacketsCount = " + packetsCount);
                    // Each newly arrived packet pushes the task's deadline to 10 s from now, e.g.
                    // packet 3 of 8 arriving at t keeps the task alive until t + 10000 ms. The
                    // deadline moves only when the packet number changes, so a transfer that
                    // stalls still times out.
                    confTask.setTimeMarker(System.currentTimeMillis() + 10000L);
                }
            }

            try {
                conf = confTask.getResult();
            }
            catch (ConfigurationFailed changeStructureFailed) {
                curConfigLoaded.set(false);
                App.addLog("DataFacade updateSystem() " +
                        getResources().getString(R.string.notificationNeedUpdateGateAndApp));
                MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                        getResources().getString(R.string.notificationNeedUpdateGateAndApp) + " " + system.getName());
                if (client != null) {
                    client.stopDialog(false);
                }
                stopSystem("");
                changeStructureFailed.printStackTrace();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A null configuration here means the task ended without ever producing a result.
        if (conf == null) {
            curConfigLoaded.set(false);
            App.addLog("DataFacade updateSystem() conf==null - task is not already live");
            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                    getResources().getString(R.string.notificationNeedUpdateGateAndApp) + " " + system.getName());
            stopSystem("");
            if (client != null) {
                client.stopDialog(false);
            }
        } else {
            if (conf.getStructureFailed()) {
                curConfigLoaded.set(false);
                App.addLog("DataFacade updateSystem() StructureFailed");
                message = context.getResources().getString(
                        R.string.notificationNeedUpdateGateAndApp);
                MivoLinNotificationManager.getInstance(context).failed(message);
                stopSystem("");
            } else {
                curConfigLoaded.set(true);
                String systemName = conf.getSystem().getName();
                App.printDebugLogToConsole("1m_DataFacade ", "updateSystem() systemName " + conf.getSystem().getName() +
                        ", App.getConSystemName() = " + App.getConSystemName() + ", App.getTryConSystemName() = " +
                        App.getTryConSystemName() + ", App.isUserSetConnectionToSystem() = " + App.isUserSetConnectionToSystem());
                // The configuration becomes current only for the connected system, the system
                // being connected to, or a user-requested connection with no system named yet. In
                // every branch it is still saved to the database below.
                if (systemName.equals(App.getConSystemName())
                        || systemName.equals(App.getTryConSystemName())
                        || ((App.isUserSetConnectionToSystem()) && (App.getConSystemName().equals("")) && (App.getTryConSystemName().equals("")))) {
                    setConfigInDataFacadeAndMainActivity(conf);
                } //else ignore all configurations for any not interested system (not connected)
                App.addLog("DataFacade updateSystem() The configuration for the system " + conf.getSystem().getName() +
                        " has been loaded, the new version = " + conf.getSystem().getSystemVersion() +
                        " call DBManager(context).saveConfiguration(conf)");
                // *** save config in data base ***
                DBManager db = new DBManager(context);
                // Saved before the client reads the full list, so that list already holds this
                // configuration.
                db.saveConfiguration(conf);
                if (client != null) {
                    client.setAllConfigs((new DBManager(context)).getConfigurations(), isSyncConfig);
                }
                App.addLog("DataFacade updateSystem() conf was saved to DB, connectType = " + connectType);

                App.addLog("DataFacade updateSystem() call GateController().setConfiguration(conf)");
                // *** set new config in GateController ***
                GateController gate = GateController.getInstance(context, facade);
                gate.setConfiguration(conf);
                if (client != null) {
                    client.setConfig(conf.getSystem().getName());
                }
                // *** create/verify name for default voice commands ***
                createDefaultVoiceTags();
            }
        }
    }

    /**
     * The outer thread waits until any previous voice update has finished before starting a new
     * one. This keeps the updates sequential without blocking updateSystem.
     */
    private void createDefaultVoiceTags(){
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                waitingPrevUpdatingFinish();
                startNewVoiceDbUpdating();
            }

            private void waitingPrevUpdatingFinish(){
                while (voiceDbUpdating) {
                    try{
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            private void startNewVoiceDbUpdating(){
                new DaemonThread(new Runnable() {
                    @Override
                    public void run() {
                        VoiceData.updateConfigs();
                        // The flag is raised only after VoiceData.updateConfigs() returns.
                        voiceDbUpdating = true;
                        // Waits at most 10 s for the "voice_db_updating" preference to clear,
                        // checking every 100 ms. Nomenclature is verified only if the flag
                        // cleared, so after a timeout verification is skipped for this round. The
                        // static flag is reset either way.
                        long timeOutMark = System.currentTimeMillis() + 10000; //Wait 10 sec for finishing updating
                        while ( sp.getBoolean("voice_db_updating", false)
                                && timeOutMark > System.currentTimeMillis() ) {
                            try{
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(!sp.getBoolean("voice_db_updating", false)) {
                            App.printDebugLogToConsole("1m_DataFacade ", "createDefaultVoiceTags() call VoiceDBManager().verifyVoiceTagsNomenclature()");
                            (new VoiceDBManager()).verifyVoiceTagsNomenclature();
                        }
                        voiceDbUpdating = false;
                    }
                }).start();
            }
        }).start();
    }

    @Override
    public void updateSSID(String systemName) {
        // Acts only when the name matches the current configuration and the system that is
        // connected. The system is then stopped and rejoined by Gate.
        if (config != null && systemName.equals(config.getSystem().getName())) {
            if(App.getConSystemName().equals(systemName) == true) {
                stopSystem(systemName);
                App.addLog("DataFacade updateSSID set connectType = Gate");
                connectType = ConnectionTypes.Gate;
                joinToConfiguration(config);
            }
        }
    }

    @Override
    public void deActivate() {
        App.addLog("DataFacade deActivate() ");
        MivoLinNotificationManager.getInstance(context).onDestroy();
        if (client != null) {
            client.deActivate();
        }
        // The system is stopped while config still holds its name. Only then is config cleared.
        if (config != null) {
            stopSystem(config.getSystem().getName());
        }
        config = null;
        stopLocationTask();
        // *** unregister our alarms ***
        stopAlarms();
        // Everything stored for the activated state is removed: configurations, certificates,
        // settings, user and voice database.
        DBManager db = new DBManager(context);
        db.deleteAllConfigs();
        clearCertificateData();
        setSettingsToDefaultValues();
        createEmptyUser();
        removeVoiceDB();
    }

    private void clearCertificateData() {
        PreferencesManager pm = new PreferencesManager(context);
        pm.clearRootCertificate();
        pm.clearRootPrivateKey();
        pm.clearWorkingCertificate();
        pm.clearWorkingPrivateKey();
        security = new Security(context, false);//Recreate Security after the stored certificates are cleared
    }

    private void setSettingsToDefaultValues() {
        SettingsManager settingsManager = new SettingsManager(getApplicationContext());
        settingsManager.writeSettings(SettingsTabs.ActivationState, false);
        settingsManager.writeSettings(SettingsTabs.LoginState, false);
        settingsManager.writeSettings(SettingsTabs.UseGeolocation, false);
        settingsManager.writeSettings(SettingsTabs.UseGPSForLocation, false);
        settingsManager.writeSettings(SettingsTabs.UseNetworkForLocation, false);
        settingsManager.writeSettings(SettingsTabs.UseGprsNetwork, false);
    }

    private void createEmptyUser() {
        AuthorizationManager authorizationManager = new AuthorizationManager(context);
        // A placeholder user with "-" fields leaves a non-null user stored after deactivation.
        User user = new User("-", "-", false);
        authorizationManager.setUser(user);
    }

    private void removeVoiceDB() {
        VoiceDBManager.removeDB();
    }

    /**
     * Stop service without reconnecting to Last Connected System
     */
    @Override
    public void offService() {
        App.addLog("DataFacade  offService() start");
        BluetoothManager.stop();
        Speaker.getInstance().destroy();
        // Marked as stopped before any shutdown step runs.
        isWorkAlreadyStopped = true;
        App.setUserSetConnectionToSystem(false);
        stopLocationTask();
        // *** unregister our alarms ***
        stopAlarms();
        if (config != null) {
            (new SettingsManager(getBaseContext(), config.getSystem())).
                    writeSettings(SettingsTabs.UseServerConnectionManuallyByUser, false);
            (new SettingsManager(getBaseContext(), config.getSystem())).
                    writeSettings(SettingsTabs.UseGateConnectionManuallyByUser, false);
        }
        // Clearing the remembered system names and connection type and the restart flag keeps the
        // service from reconnecting to the last system.
        SharedPreferences.Editor preferencesEditor = sp.edit();
        preferencesEditor.putString("service_prevent_system_name", "");
        preferencesEditor.putString("service_reconnect_system_name", "");
        preferencesEditor.putString("service_conn_type", ConnectionTypes.NoConn.toString());
        preferencesEditor.putBoolean("service_need_restart", false);
        preferencesEditor.apply();

        if(config != null) {
            // A system is stopped only when one is connected or a connection is being attempted.
            if( (App.getConSystemName().equals("") == false) || (App.getTryConSystemName().equals("") ==false) ) {
                stopSystem(config.getSystem().getName());
            }
        }
        try {
            NetworkController controller = NetworkController.getInstance(context, facade);
            if (controller != null) {
                controller.stop(false);
                // Waits with no time limit for the server thread to report it has ended.
                while(isServerThreadRun) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (InvalidSubjectDNNameException e1) {
            e1.printStackTrace();
        }
        GateController gateController = GateController.getInstance(context, facade);
        if (gateController != null) {
            GateController.getInstance(context, facade).stopWork(false);
        }

        // The gate thread gets at most 1 s, checked every 200 ms, so shutdown continues even if it
        // never reports stopping.
        long timeOut = System.currentTimeMillis() + 1000l;
        while (isGateThreadRun && timeOut > System.currentTimeMillis()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MivoLinNotificationManager.getInstance(context).onDestroy();
        if (client != null) {
            client.unregisterReceivers();
            client.off();
        }

        // Logs are written out before the receivers are disabled and the service stops itself.
        App.writeAddedLogsToFile();

        // Disable the receivers declared in the manifest
        setEnableReceiversFromManifest(false);
        App.printDebugLogToConsole("1m_DataFacade ", "offService() before stopSelf");
        stopSelf();
    }

    private void setEnableReceiversFromManifest(boolean enable){ //Use it only for receivers declared in the manifest!
        setEnableReceiverByClass(NotificationBroadcastReceiver.class, enable);
        setEnableReceiverByClass(WakeUpAlarmReceiver.class, enable);
        setEnableReceiverByClass(PeriodicalTasksAlarmReceiver.class, enable);
        setEnableReceiverByClass(NetworkStateReceiver.class, enable);
    }

    private void setEnableReceiverByClass(Class<?> ourClass, boolean enable){
        // The disabled state persists in PackageManager until it is set again. DONT_KILL_APP keeps
        // the app process running while the state changes.
        int enableFlag = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName receiver = new ComponentName(context, ourClass);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                enableFlag,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void off() {
        // Same shutdown as offService, so no reconnection to the last system follows.
        offService();
    }

    @Override
    public void setSystemConnectionType(String systemName) {
        String sConnType;
        App.addLog("DataFacade setSystemConnectionType() systemName = " + systemName);

        // With no current configuration, one is restored from the database by system name. If
        // several share that name, the last one wins.
        if ((config == null)) {
            DBManager dbManager = new DBManager(context);
            ArrayList<Configuration> systemsConf = dbManager.getConfigurations();
            for (Configuration systemConfig : systemsConf) {
                if (systemConfig.getSystem().getName().equals(systemName)) {
                    setConfigInDataFacadeAndMainActivity(systemConfig);//restore previous config
                }
            }
        }

        // Gate wins over Server because it is checked second. NoConn applies only when neither is
        // possible.
        if ((config != null) && (config.getSystem().getName().equals(systemName))) {
            sConnType = "";
            if (ConnectionInformator.canConnectToConfigByServer(config)) {
                sConnType = ConnectionTypes.Server.toString();
            }
            if (ConnectionInformator.canConnectToConfigByGate(config)) {
                sConnType = ConnectionTypes.Gate.toString();
            }
            if (!ConnectionInformator.canConnectToConfigByServer(config)
                    && !ConnectionInformator.canConnectToConfigByGate(config)) {
                sConnType = ConnectionTypes.NoConn.toString();
            }
            App.addLog("DataFacade setSystemConnectionType() from settings: sConnType = " + sConnType);
            // A missing connection type counts as NoConn, so the comparison below cannot hit a
            // null.
            if (connectType == null) {
                App.addLog("DataFacade setSystemConnectionType set connectType = NoConn");
                connectType = ConnectionTypes.NoConn;
            }
            // Returning early when the type is unchanged avoids stopping and rejoining a working
            // connection.
            if (sConnType.equals(connectType.toString())) {
                return;
            }
            setConnectionType(sConnType);
            if (sConnType.equals(ConnectionTypes.NoConn.toString())) {
                // With no possible connection both the gate and the server controllers are
                // stopped.
                GateController gate = GateController.getInstance(context, facade);
                if (gate != null) {
                    MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
                            context.getResources().getString(R.string.notifGateDisconnectFromSystem) + " \"" + systemName + "\"");
                    GateController.getInstance(context, facade).stopWork(false);
                }
                try {
                    NetworkController controller = NetworkController.getInstance(context, facade);
                    if (controller != null) {
                        MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
                                context.getResources().getString(R.string.notifGateDisconnectFromSystem) + " \"" + systemName + "\"");
                        controller.stop(false);
                    }
                } catch (InvalidSubjectDNNameException e) {
                    e.printStackTrace();
                }
            }
            if (sConnType.equals(ConnectionTypes.Server.toString())) {
                GateController gate = GateController.getInstance(context, facade);
                if (gate != null) {
                    MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
                            context.getResources().getString(R.string.notifGateDisconnectFromSystem) + " \"" + systemName + "\"");
                    GateController.getInstance(context, facade).stopWork(false);
                }
                App.addLog("DataFacade setSystemConnectionType() call joinToConfiguration() for connType = Server");
                joinToConfiguration(config);
            }
            // Without Wi-Fi the Gate type is still recorded by setConnectionType above, but
            // nothing is stopped and no join happens.
            if (sConnType.equals(ConnectionTypes.Gate.toString())) {
                if (NetworkManager.isWiFiAvailable(context)) {
                    try {
                        NetworkController controller = NetworkController.getInstance(context, facade);
                        if (controller != null) {
                            MivoLinNotificationManager.getInstance(context)
                                    .connectionToGateFailed(
                                            context.getResources().getString(R.string.notifGateDisconnectFromSystem) + " \"" + systemName + "\"");
                            controller.stop(false);
                        }
                    } catch (InvalidSubjectDNNameException e) {
                        e.printStackTrace();
                    }
                    App.addLog("DataFacade setSystemConnectionType() call joinToConfiguration() for connType = Gate");
                    joinToConfiguration(config);
                }
            }
        }
    }
}
