package com.Mivolin;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.utils.OsHelper;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that drives connecting to one system at a time, locally through the gate or through the
 * server. The state lives in static fields shared by the service, the worker threads and static
 * callers. The flags are plain booleans that other threads poll in sleep loops.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {
    private static DataFacade facade;
    private static ClientInterface client;
    public static Configuration config;

    private static boolean isConnectByServerThreadRunning;

    private static boolean needConnectToSystem;

    private static ConnectionTypes connectType;

    private static boolean wasCalledTryConnectByServer;

    private static boolean isConnectByGateRunning;

    private static Context context;

    private SharedPreferences sp;

    private static AtomicBoolean confJoinThreadRunning;

    private static AtomicInteger countLocalTryConnectDuringServerConnection = new AtomicInteger(0);

    private static boolean needThreadConnectToGateLocallyWork;

    private static boolean isStoppingSystemFinishedWork = true;

    private static boolean needStopConnectionThread;


    /**
     * Connects to conf only when the app is in Controlling state, the ActivationState setting is
     * on and the user chose to connect. Only one worker thread runs at a time. A call made while
     * it runs only refreshes config, the system name and needConnectToSystem, and the running
     * worker reads the static config.
     */
    private void joinToConfiguration(final Configuration conf) {
        App.addLog("DataFacade joinToConfiguration()" +
                " App.getState() = " + App.getState() +
                ", user set connection to system = " + App.isUserSetConnectionToSystem());

        SettingsManager sm = new SettingsManager(context);
        boolean showAlarmNotifs = (boolean) sm.getSettings(SettingsTabs.ActivationState);

        if (App.getState() != App.AppState.Controlling || !showAlarmNotifs ||
                App.isUserSetConnectionToSystem() == false) {
            return;
        }

        config = conf;


        if (config != null) {

            boolean configCanConnectToGate = ConnectionInformator.canConnectToConfigByGate(config);

            boolean configCanConnectToServer = ConnectionInformator.
                    canConnectToConfigByServer(config);

            App.addLog("DataFacade joinToConfiguration()" +
                    " config = " + config.getSystem().getName() +
                    ", needConnectByGate = " + configCanConnectToGate +
                    ", needConnectByServer = " + configCanConnectToServer
            );


            // Neither gate nor server is possible for this config, so nothing is started and the
            // client is not told a connection began.
            if (!configCanConnectToGate && !configCanConnectToServer) {
                return;
            }

            client.onStartSystemConnecting(config.getSystem().getName());

        }

        App.addLog("DataFacade joinToConfiguration()" +
                " is joinToConfiguration() already running = " + confJoinThreadRunning.get()
        );

        App.setTryConSystemName(config.getSystem().getName());

        needConnectToSystem = true;

        if (client != null) {
            client.setConfig(config.getSystem().getName());
        }

        // Any later call returns here until the worker clears the flag, including calls made from
        // inside the worker itself.
        if (confJoinThreadRunning.get()) {
            return;
        }

        // Set before the thread starts, so a second call made before the thread runs also returns
        // at the check above.
        confJoinThreadRunning.set(true);

        try {
            Configuration dbConf = (new DBManager(context)).getConfiguration(
                    config.getSystem().getName());

            // Stored as true when the system has no security section or its alert status value is
            // true. A failed database read is only printed, and joining continues.
            sp.edit().putBoolean("notif_was_alarm_shown_already", dbConf.getSystem().
                    getSecurity() == null || dbConf.
                    getSystem().getSecurity().getAllertStatus().getValue()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                confJoinThreadRunning.set(true);

                App.addLog("DataFacade joinToConfiguration()" +
                        " thread connectType = " + String.valueOf(connectType)
                );


                // With no earlier attempt (connectType null), the first try is local.
                ConnectionTypes localThreadConnectType = (connectType != null) ?
                        connectType : ConnectionTypes.Gate;

                // Falls back to the gate when the phone is on the system's home WiFi, the gate is
                // allowed and the internet ping fails.
                if (localThreadConnectType == ConnectionTypes.Server) {

                    if (NetworkManager.
                            isConnectedToHomeWiFiOfConfiguration(context, config) &&
                            ConnectionInformator.
                                    canConnectToConfigByGate(config) &&
                            !NetworkManager.isInternetConnectedByGooglePing()) {

                        App.addLog("DataFacade joinToConfiguration() thread 0" +
                                " set localThreadConnectType = Gate"
                        );

                        localThreadConnectType = ConnectionTypes.Gate;
                    }
                }


                App.addLog("DataFacade joinToConfiguration() thread before " +
                        "isAllowedInternetConnectionAvailable()");

                // On restricted internet this notifies, waits 5 s and calls joinToConfiguration
                // again. That call returns at the running check, so this same thread goes on to
                // the waits and the retry below.
                if (NetworkManager.isAllowedInternetConnectionAvailable(context) == false) {
                    //калі інтэрнэт абмежаваны

                    MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                            context.getResources().
                                    getString(R.string.notifNoAllowedInternetConnection));

                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (needConnectToSystem) {
                        joinToConfiguration(config);
                    }
                } else {

                    App.addLog("DataFacade joinToConfiguration() thread call " +
                            "setConfigInDataFacadeAndMainActivity()"
                    );

                    setConfigInDataFacadeAndMainActivity(config);

                    SettingsManager sm = new SettingsManager(context, config.getSystem());

                    String SSIDOfPrefs = (String) sm.getSettings(SettingsTabs.SSID);

                    // While the core service runs, the stored SSID counts as empty, so any WiFi is
                    // treated as the home network.
                    if (OsHelper.isCoreServiceRunning()) {
                        SSIDOfPrefs = "";
                    }


                    // Only when no server fallback has happened yet, WiFi is up and no home SSID
                    // is stored. The local choice lasts for this attempt only; connectType is
                    // updated at the end.
                    if (localThreadConnectType != ConnectionTypes.Gate &&
                            NetworkManager.isWiFiAvailable(context) &&
                            (SSIDOfPrefs.equals("") ||
                                    SSIDOfPrefs.equals(context.getResources().
                                            getString(R.string.prefGateSSIDNoSSID))) &&
                            !wasCalledTryConnectByServer &&
                            ConnectionInformator.canConnectToConfigByGate(config)
                            ) {

                        // Note that we should not set here connectType
                        localThreadConnectType = ConnectionTypes.Gate;

                        App.addLog("DataFacade joinToConfiguration() thread" +
                                " set localThreadConnectType = Gate");

                    }

                    // The chosen type is saved for the system before any connection attempt.
                    saveConnToPref(config.getSystem().getName(), localThreadConnectType);


                    if (localThreadConnectType == ConnectionTypes.Gate) {
                        // Double quotes are removed from the stored SSID before comparing it with
                        // the current one.
                        String s = SSIDOfPrefs.replace(Character.toString('"'), "");
                        String noSsid = context.getResources().getString(R.string.prefGateSSIDNoSSID);

                        String currentSsid = NetworkManager.getWiFiSSID(context);

                        App.addLog(
                                "DataFacade joinToConfiguration() thread stored SSID = " + s +
                                        ", current SSID = " + currentSsid);

                        // Local only when WiFi is up and the current SSID matches the stored one,
                        // or none is stored. Otherwise it goes to the server if allowed, else
                        // NoConn.
                        if (NetworkManager.isWiFiAvailable(context) &&
                                (currentSsid.equals(s) ||
                                s.equals(noSsid) ||
                                s.equals(""))) {
                            //connect locally

                        } else {
                            //connect through the server

                            localThreadConnectType =
                                    ConnectionInformator.canConnectToConfigByServer(config) ?
                                            ConnectionTypes.Server : ConnectionTypes.NoConn;

                            App.addLog("DataFacade joinToConfiguration() thread" +
                                    " set localThreadConnectType = " + localThreadConnectType +
                                    " (current WiFi isn't home WiFi)"
                            );
                        }
                    }


                    if (localThreadConnectType == ConnectionTypes.Server) {

                        App.addLog("DataFacade joinToConfiguration() thread call " +
                                "connectToGateByServer() for the system = " +
                                conf.getSystem().getName() +
                                ", set wasCalledTryConnectByServer = false"
                        );

                        // Cleared so the local wait loops later see only a fallback made during
                        // this attempt.
                        wasCalledTryConnectByServer = false;

                        connectToGateByServer();

                        long befTime = System.currentTimeMillis();

                        // Waits up to 20 s, polling every 50 ms, for the server thread to start, a
                        // connection to appear or the join to be cancelled.
                        while (!isConnectByServerThreadRunning &&
                                !App.isConnectedToSystemByServer() &&
                                !App.isConnectedToSystemByGate() &&
                                System.currentTimeMillis() < (befTime + 20 * 1000) &&
                                needConnectToSystem
                                ) {

                            App.printDebugLogToConsole("1m_DataFacade ",
                                    "joinToConfiguration() waiting for connect to gate " +
                                            "by server thread will be run");

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // After the 20 s timeout with no connection and the join still wanted, the
                        // server connection is started once more.
                        if (System.currentTimeMillis() > (befTime + 20 * 1000) &&
                                !App.isConnectedToSystemByGate() &&
                                !App.isConnectedToSystemByServer() && needConnectToSystem) {
                            connectToGateByServer();
                        }
                    }


                    if (localThreadConnectType == ConnectionTypes.Gate) {

                        // The gate-failure notification is armed only when no server connection
                        // exists.
                        if (!App.isConnectedToSystemByServer()) {

                            App.printDebugLogToConsole("1m_DataFacade ",
                                    "joinToConfiguration() setNeedToShowGateFailedNotification(true)");
                            MivoLinNotificationManager.
                                    setNeedToShowGateFailedNotification(true);
                        }

                        App.addLog("DataFacade joinToConfiguration() thread call " +
                                "connectToGateByIP"
                        );

                        // The local connection runs on its own thread; this worker only waits for
                        // it to start.
                        final DaemonThread dt = new DaemonThread(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        connectToGateByIP(config);
                                    }
                                }
                        );

                        dt.start();

                        //не чакаем на Гейт больш за 30 секунд
                        long befTime = System.currentTimeMillis() + 30 * 1000;

                        // Here befTime is the deadline (now + 30 s), not the start time as in the
                        // server branch.
                        while (!isConnectByGateRunning &&
                                !App.isConnectedToSystemByGate() &&
                                !wasCalledTryConnectByServer &&
                                needConnectToSystem &&
                                befTime > System.currentTimeMillis()) {

                            App.printDebugLogToConsole("1m_DataFacade ",
                                    "joinToConfiguration() waiting for " +
                                            "connect to gate locally thread will be run");

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                App.addLog("DataFacade joinToConfiguration() thread " +
                        "- waiting until the connection thread " +
                        "(local or by server) will complete its work"
                );


                // Blocks, polling every 2 s and with no timeout, until both connection threads
                // have finished.
                while (isConnectByServerThreadRunning || isConnectByGateRunning) {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                App.addLog("DataFacade joinToConfiguration() thread " +
                        "- the connection thread has completed its work, " +
                        "connected by Gate = " + App.isConnectedToSystemByGate() +
                        ", connected by Server = " + App.isConnectedToSystemByServer() +
                        ", needConnectToSystem = " + needConnectToSystem
                );


                // Retries after 2 s only if the join is still wanted, the config is still in the
                // database and connectType is not NoConn. connectType here still holds the type
                // from before this attempt.
                if (needConnectToSystem &&
                        !App.isConnectedToSystemByGate() &&
                        !App.isConnectedToSystemByServer()) {

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    if (isConfigInDB(conf) &&
                            connectType != ConnectionTypes.NoConn) {


                        App.addLog("DataFacade joinToConfiguration() thread " +
                                "call joinToConfiguration() because it is necessary to connect to " +
                                "system, but connection failed"
                        );

                        // Cleared first; otherwise the nested call would return at the running
                        // check instead of starting a new worker.
                        confJoinThreadRunning.set(false);
                        joinToConfiguration(config);

                    }
                }


                if (wasCalledTryConnectByServer && localThreadConnectType == ConnectionTypes.Gate) {
                    //connectType stays unchanged when the local attempt fell back to the server
                } else {

                    App.addLog("DataFacade joinToConfiguration() thread () set connectType = " +
                            localThreadConnectType);

                    connectType = localThreadConnectType;
                }

                confJoinThreadRunning.set(false);
            }
        });

        // Daemon, so this thread never keeps the JVM alive on exit.
        th.setDaemon(true);

        th.start();
    }

    /**
     * Check is config in db or not.
     */
    private boolean isConfigInDB(Configuration conf) {
        // Matches by system name only.
        ArrayList<Configuration> dbConfigs = (new DBManager(context)).getConfigurations();

        for (Configuration c : dbConfigs) {
            if (c.getSystem().getName().equals(conf.getSystem().getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the configuration and starts joinToConfiguration() for it if the system isn't connected yet.
     */
    @Override
    public void configurationJoined(Configuration conf) {

        // The name is read in a try so a null conf is logged with an empty name before the null
        // check.
        String confName = "";
        try {
            confName = conf.getSystem().getName();
        } catch (Exception e) {
            App.addLog("DataFacade configurationJoined() Exception = " + e);
        }

        App.addLog("DataFacade configurationJoined() config = " + confName);


        if (conf == null) {
            return;
        }

        config = conf;

        // First stops any running join by clearing needConnectToSystem, waits for it to finish,
        // then sets the flag again. Setting needConnectToSystem before the wait lets the worker's
        // loops exit early.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                needStopConnectionThread = true;

                needConnectToSystem = false;

                while (confJoinThreadRunning.get()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                needConnectToSystem = true;

                // Clears the gate's failed state before a fresh attempt.
                GateController.setGateConfigurationFailed(false);

                SettingsManager sm = new SettingsManager(context, config.getSystem());

                String SSIDOfPrefs =
                        (String) sm.getSettings(SettingsTabs.SSID);

                if (OsHelper.isCoreServiceRunning()) {
                    SSIDOfPrefs = "";
                }


                Boolean configCanConnectToGate = ConnectionInformator.
                        canConnectToConfigByGate(config);

                // Joining is skipped when connected by gate. It is also skipped when connected by
                // server and a local link is impossible: gate not allowed, no WiFi, or a WiFi
                // other than the stored SSID.
                if (App.isConnectedToSystemByGate()) {

                    //already connected, nothing to do

                } else if (App.isConnectedToSystemByServer() &&
                        ( !configCanConnectToGate ||
                         !NetworkManager.isWiFiAvailable(context) ||
                                !(NetworkManager.getWiFiSSID(context).equals(SSIDOfPrefs) ||
                                  SSIDOfPrefs.equals("") ||
                                  SSIDOfPrefs.equals(context.getResources().
                                          getString(R.string.prefGateSSIDNoSSID))
                                 )
                        )
                       ) {

                    //connected by server and the local connection isn't possible, nothing to do

                } else {

                    App.printDebugLogToConsole("1m_DataFacade ",
                            "configurationJoined() call joinToConfiguration()");

                    joinToConfiguration(config);
                }
            }
        });

        th.setDaemon(true);

        th.start();


    }

    @Override
    public void stopSystem(String systemName) {

        // An unknown name skips the per-system settings reset, but the stop flags below are still
        // set. An empty name only sets the flags and returns.
        App.addLog("DataFacade stopSystem() start systemName = " + systemName);

        Configuration config = getConfigFromDbBySystemName(systemName);

            if (config != null) {
                ConnectionInformator.getInstance().setNeedConnectLocally(
                        config.getSystem().getGateID(), false);

                new SettingsManager(getBaseContext(), config.getSystem()).
                        writeSettings(SettingsTabs.UseServerConnectionManuallyByUser, false);
                new SettingsManager(getBaseContext(), config.getSystem()).
                        writeSettings(SettingsTabs.UseGateConnectionManuallyByUser, false);
            }

            // Stays false until the end of this method, so waitSystemStopping blocks meanwhile.
            isStoppingSystemFinishedWork = false;
            needConnectToSystem = false;
            needStopConnectionThread = true;
            needThreadConnectToGateLocallyWork = false;
            countLocalTryConnectDuringServerConnection.set(0);

        if (systemName.equals("")) {


            return;
        }

        App.addLog("DataFacade stopSystem() App.isConnectedToSystemByServer() = " +
                App.isConnectedToSystemByServer()
        );



        // The disconnect command is sent only over an existing server connection, and before the
        // network controller is stopped.
        if (App.isConnectedToSystemByServer()) {

            sendCommandDisconnectSystemCommandToServer();

        }

        App.addLog("DataFacade stopSystem() call stopGateController()");

        stopGateController();

        App.addLog("DataFacade stopSystem() call stopNetworkController()");

        stopNetworkController();

        if (!systemName.equals("")) {

            disconnectFromSystemInApp(systemName);
        }

        isStoppingSystemFinishedWork = true;

        MivoLinNotificationManager.
                getInstance(context).
                disconnectedFromAllSystems();


        App.addLog("DataFacade stopSystem() finish systemName = " + systemName);
    }

    /**
     * No-op for an empty name. Clears channel values and the try name, and sets both connection
     * flags to false with an empty system name.
     */
    public void disconnectFromSystemInApp(String systemName) {

        if (systemName.equals("")) {

            return;
        }

        setValuesOfAllChannelsExceptSecurityToDefault(systemName);

        App.setSystemConnectionState(systemName, false);

        App.addLog("DataFacade disconnectFromSystemInApp() call setConnectedToSystemByGate(false)");

        App.setConnectedToSystemByGate(false, "");
        App.setConnectedToSystemByServer(false, "");

        App.setTryConSystemName("");

        NetworkController.setIsUserSetServerConnection(false);

        MivoLinNotificationManager.
                getInstance(context).
                connectionToGateFailed(
                        context.getResources().
                        getString(R.string.notifGateDisconnectFromSystem) + " \"" +
                        systemName + "\""
                );
    }

    private void sendCommandDisconnectSystemCommandToServer() {
        try {

            NetworkController.getInstance(context, facade).sendCommandGateState(1);

        } catch (InvalidSubjectDNNameException e) {
            e.printStackTrace();
            showHackerAttack();
        }
    }

    private void stopGateController() {

        App.addLog("DataFacade stopGateController() start");

        if (GateController.getInstance(context, facade) != null) {

            App.addLog("DataFacade stopGateController() call GateController.stopWork(false)");

            GateController.getInstance(context, facade).stopWork(false);
        }

        App.addLog("DataFacade stopGateController() finish");
    }

    private void stopNetworkController() {

        App.addLog("DataFacade stopNetworkController() start");


        try {

            App.addLog("DataFacade stopNetworkController() call NetworkController.stop()");

            NetworkController.getInstance(context, facade).stop(true);

        } catch (InvalidSubjectDNNameException e) {

            e.printStackTrace();
            showHackerAttack();
        }

        App.addLog("DataFacade stopNetworkController() finish");
    }

    /**
     * Each channel from getChanellsList() gets a null value and the config is written back.
     * Nothing happens when the system is not in the database.
     */
    private void setValuesOfAllChannelsExceptSecurityToDefault(String systemName) {

        Configuration config = getConfigFromDbBySystemName(systemName);

        if (config != null) {

            for (Channel c : config.getSystem().getChanellsList()) {
                c.setValue(null);
            }

            new DBManager(context).updateConfig(config);
        }
    }

    /**
     * Returns the first config whose system name matches, skipping null entries. Returns null when
     * none matches.
     */
    private Configuration getConfigFromDbBySystemName(String systemName) {

        Configuration result = null;

        ArrayList<Configuration> configs = getAllConfigsFromDB();

        for (Configuration c : configs) {
            if (c != null && c.getSystem().getName().equals(systemName)) {
                result = c;
                break;
            }
        }

        return result;
    }

    private ArrayList<Configuration> getAllConfigsFromDB() {

        DBManager dbm = new DBManager(context);

        ArrayList<Configuration> configs = dbm.getConfigurations();
        return configs;
    }

    /**
     * Polls every 10 ms with no timeout until stopSystem reaches its end.
     */
    private void waitSystemStopping() {
        while (isStoppingSystemFinishedWork == false) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
