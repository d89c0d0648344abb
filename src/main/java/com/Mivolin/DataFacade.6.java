package com.Mivolin;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.HaveNoSystemsException;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.UpdateSystemsTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {

    private static Context context;

    private AtomicBoolean curConfigLoaded;

    private static ClientInterface client;

    private SharedPreferences sp;

    private static ConnectionTypes connectType;

    private static DBManager db;

    private static boolean needStopConnectionThread = false;

    public static Configuration config;

    private Thread isLoginThread;

    private static boolean isConnectByGateRunning;

    private static boolean isConnectByServerThreadRunning;

    private static DataFacade facade;

    /**
     * Stops the server controller only while an allowed internet connection exists. The client
     * drops its receivers before showing the alert, and stopSelf leads to onDestroy, which ends
     * the process.
     */
    @Override
    public void showHackerAttack() {
        if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {
            try {
                NetworkController controller = NetworkController.getInstance(context, facade);
                if (controller != null) {
                    controller.stop(false);
                }
            } catch (InvalidSubjectDNNameException e) {
                e.printStackTrace();
            }
        }
        if (client != null) {
            client.unregisterReceivers();
            client.showHackerAttack();
        }
        stopSelf();
    }

    /**
     * Runs on its own thread and returns at once; the result reaches the client through
     * onConfigurationLoaded or stopDialog.
     */
    @Override
    public void getConfigurationsFromServer() {
        Thread getConfigThread = new Thread(new Runnable() {

            @Override
            public void run() {

                boolean isConnectToServer = false;

                // Loading waits for the login thread to end. A null login thread throws, the catch
                // logs it, and loading goes on without waiting.
                try {
                    isLoginThread.join();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Set before the wait below so that running connection attempts are told to stop.
                needStopConnectionThread = true;

                // Busy-waits in 10 ms steps until both connection attempts report finished. If
                // either flag never clears, loading never starts.
                while (isConnectByGateRunning || isConnectByServerThreadRunning) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                App.addLog("DataFacade getConfigurationsFromServer() ");

                NetworkController controller = null;

                SystemChannel[] systemsFromServer = null;

                boolean result = false;
                boolean isAllConfigsLoaded = false;

                // A certificate name failure stops the service through showHackerAttack. The
                // controller stays null, so only locationProviderChanged runs afterwards.
                try {
                    controller = NetworkController.getInstance(context, facade);
                } catch (InvalidSubjectDNNameException e) {
                    e.printStackTrace();
                    showHackerAttack();
                }

                if (controller != null && controller.isConnectToServer())
                    isConnectToServer = true;

                App.addLog("DataFacade getConfigurationsFromServer() isConnectToServer = " + isConnectToServer);

                if (isConnectToServer) {
                    // Already connected: both disconnect flags are cleared so the running
                    // connection is not dropped during loading.
                    controller.setNecessityDefferedDisconnect(false);
                    controller.setIsOuterDisconnectCommand(false);
                } else {
                    if (controller != null) {
                        controller.setRoot(false);
                        // Starts the controller only when it is not connected and no connection
                        // thread is working, so a second thread is never started.
                        if (!controller.isConnectToServer()
                                && !NetworkController.isConnectionThreadWorking()) {

                            App.addLog("DataFacade getConfigurationsFromServer() call controller.start()");

                            controller.start();
                        }
                    }
                }
                if (controller != null) {
                    UpdateSystemsTask updateSystems = new UpdateSystemsTask();

                    DBManager dbmanager = new DBManager(context);

                    // Snapshot of the stored configurations, taken before the update task is
                    // queued; all later comparisons use it.
                    List<Configuration> pullConfigs = dbmanager.getConfigurations();

                    controller.addTask(updateSystems);

                    App.addLog("DataFacade getConfigurationsFromServer() UpdateSystemsTask was added");

                    // Short pause before polling. If the task is no longer live at the first
                    // check, its result is never read and the load counts as failed.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // Poll the task until it returns the systems or is no longer alive
                    try {
                        // getResult returns null until the task has produced the systems. Polling
                        // stops on a result or once the task is no longer live.
                        while (result == false && controller.isTaskLive(updateSystems)) {

                            systemsFromServer = updateSystems.getResult();
                            result = systemsFromServer == null ? false : true;

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (HaveNoSystemsException e) {
                        App.addLog("DataFacade getConfigurationsFromServer() HaveNoSystemsException - there are no systems for this device");
                        if (client != null) {
                            client.onConfigurationLoaded(false);
                        }
                        return;
                    } catch (ActivationStateException e) {

                        App.addLog("DataFacade getConfigurationsFromServer() this device isn't activated");

                        onActivationStateFailed();
                        e.printStackTrace();
                        return;
                    }

                    boolean isUpdateExistingConfig  = false;

                    App.addLog("DataFacade getConfigurationsFromServer() UpdateSystemsTask result=" + result);

                    if (!result) {

                        App.addLog("DataFacade getConfigurationsFromServer() 0 set isAllConfigsLoaded = false");

                        isAllConfigsLoaded = false;
                    } else {

                        App.addLog("DataFacade getConfigurationsFromServer() There are " + systemsFromServer.length + " systems at the server");
                        App.addLog("DataFacade getConfigurationsFromServer() There are " + pullConfigs.size() + " systems at the device");

                        // An empty list from the server is handled the same way as
                        // HaveNoSystemsException.
                        if (systemsFromServer.length == 0) {

                            App.addLog("DataFacade getConfigurationsFromServer() HaveNoSystemsException - there are no systems for this device");

                            if (client != null) {
                                client.onConfigurationLoaded(false);
                            }
                            return;
                        }

                        if (pullConfigs.size() == 0) {

                            App.addLog("DataFacade getConfigurationsFromServer() There are no loaded configurations at the device");

                            isAllConfigsLoaded = true;
                            for (int i = 0; i < systemsFromServer.length; i++) {

                                SystemChannel curSystem = systemsFromServer[i];

                                updateSystem(curSystem, false);

                                // curConfigLoaded is read right after each updateSystem call as
                                // that system's outcome. A failure clears isAllConfigsLoaded, but
                                // the remaining systems are still loaded.
                                if (!curConfigLoaded.get()) {

                                    App.addLog("DataFacade getConfigurationsFromServer() configuration loading failed for nanoserver = "
                                            + Arrays.toString(curSystem.getGateID())
                                            + ", system version "
                                            + curSystem.getSystemVersion());

                                    isAllConfigsLoaded = false;

                                } else {

                                    App.addLog("DataFacade getConfigurationsFromServer() nanoserver = "
                                            + Converter.bytesToHex(curSystem.getGateID())
                                            + " has been added, system version "
                                            + curSystem.getSystemVersion());
                                }
                            }
                            isUpdateExistingConfig = true;
                        } else {

                            App.addLog("DataFacade getConfigurationsFromServer() There are loaded configurations at the device already");

                            // A null entry in the stored list causes every stored configuration to
                            // be deleted and reloaded from the server, then the list is read
                            // again. The running loop keeps walking the old list; the following
                            // passes use the reread one.
                            for (Configuration conf : pullConfigs) {
                                if (conf == null) {
                                    new DBManager(context).deleteAllConfigs();
                                    for (int i = 0; i < systemsFromServer.length; i++) {
                                        updateSystem(systemsFromServer[i], false);

                                        if (!curConfigLoaded.get()) {

                                            App.addLog("DataFacade getConfigurationsFromServer() configuration loading failed for nanoserver = "
                                                    + Arrays.toString(systemsFromServer[i].getGateID())
                                                    + ", system version "
                                                    + systemsFromServer[i].getSystemVersion());

                                        } else {
                                            App.addLog("DataFacade getConfigurationsFromServer() conf==null, the system has been updated to the version "
                                                    + systemsFromServer[i].getSystemVersion());
                                        }
                                    }
                                    dbmanager = new DBManager(context);
                                    pullConfigs = dbmanager.getConfigurations();

                                }
                            }

                            isUpdateExistingConfig = false;

                            for (Configuration conf : pullConfigs) {
                                boolean isExist = false;

                                for (int j = 0; j < systemsFromServer.length; j++) {
                                    // Gate IDs are arrays, so they are compared by content.
                                    if (Arrays.equals(conf.getSystem().getGateID(), systemsFromServer[j].getGateID())) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                // A stored system whose gate ID the server no longer lists is
                                // deleted with its tariff. If it was the default system, the
                                // default is reset to the no-default text and switched off first.
                                if (!isExist) {
                                    if ((boolean) new SettingsManager(getBaseContext())
                                            .getSettings(SettingsTabs.UseDefaultSystem)
                                            && new SettingsManager(getBaseContext())
                                            .getSettings(SettingsTabs.DefaultSystem).equals(conf.getSystem().getName())) {
                                        new SettingsManager(getBaseContext())
                                                .writeSettings(SettingsTabs.DefaultSystem, getResources()
                                                        .getString(R.string.prefNoDefSystem));
                                        new SettingsManager(getBaseContext())
                                                .writeSettings(SettingsTabs.UseDefaultSystem, false);
                                    }

                                    new DBManager(context)
                                            .deleteConfigurationAndItsTariff(conf.getSystem().getGateID());

                                    App.addLog("DataFacade getConfigurationsFromServer() the configuration of nanoserver = "
                                            + Arrays.toString(conf.getSystem().getGateID())
                                            + " has been removed from DB");

                                    isUpdateExistingConfig = true;
                                }
                            }


                            // pullConfigs still holds entries deleted above. They match no server
                            // gate ID, so this loop ignores them.
                            isAllConfigsLoaded = true;
                            for (int i = 0; i < systemsFromServer.length; i++) {
                                boolean isExist = false;

                                for (Configuration conf : pullConfigs) {
                                    if (Arrays.equals(conf.getSystem().getGateID(), systemsFromServer[i].getGateID())) {

                                        // A stored configuration is left alone when its version
                                        // matches the server's or when its structure is marked
                                        // failed, so a failed structure is not retried here.
                                        if (conf.getSystem().getSystemVersion() == systemsFromServer[i].getSystemVersion()
                                                || conf.getStructureFailed()) {
                                            isExist = true;
                                            continue;
                                        }

                                        updateSystem(conf.getSystem(), false);

                                        if (!curConfigLoaded.get()) {

                                            App.addLog("DataFacade getConfigurationsFromServer() configuration loading failed for nanoserver = "
                                                    + Arrays.toString(systemsFromServer[i].getGateID())
                                                    + ", system version "
                                                    + systemsFromServer[i].getSystemVersion());

                                            isExist = true;
                                            isAllConfigsLoaded = false;

                                        } else {
                                            App.addLog("DataFacade getConfigurationsFromServer() the system has been updated to the version "
                                                    + systemsFromServer[i].getSystemVersion());

                                            isExist = true;
                                        }
                                    }
                                }
                                if (!isExist) {

                                    updateSystem(systemsFromServer[i], false);

                                    if (!curConfigLoaded.get()) {

                                        App.addLog("DataFacade getConfigurationsFromServer() configuration loading failed for nanoserver = "
                                                + Arrays.toString(systemsFromServer[i].getGateID())
                                                + ", system version "
                                                + systemsFromServer[i].getSystemVersion());

                                        // A failed new system still counts as a change, so the
                                        // client is told even though the overall load fails.
                                        isUpdateExistingConfig = true;
                                        isAllConfigsLoaded = false;
                                    } else {

                                        // Adding a system while the server lists exactly two
                                        // clears the default system choice.
                                        if (systemsFromServer.length == 2) {
                                            new SettingsManager(getBaseContext())
                                                    .writeSettings(SettingsTabs.DefaultSystem, getResources()
                                                            .getString(R.string.prefNoDefSystem));
                                            new SettingsManager(getBaseContext())
                                                    .writeSettings(SettingsTabs.UseDefaultSystem, false);
                                        }
                                        App.addLog("DataFacade getConfigurationsFromServer() nanoserver = "
                                                + systemsFromServer[i].getGateID()
                                                + " has been added, system version "
                                                + systemsFromServer[i].getSystemVersion());

                                        isUpdateExistingConfig = true;
                                    }
                                }
                            }
                        }
                    }

                    App.addLog("DataFacade getConfigurationsFromServer() isAllConfigsLoaded = " + isAllConfigsLoaded);

                    if (isAllConfigsLoaded) {
                        // The client is told about success only when a configuration was added,
                        // removed or updated.
                        if (client != null && isUpdateExistingConfig) {
                            client.onConfigurationLoaded(true);
                        }
                        boolean oneConf = false, oneDefSystemConf = false;
                        boolean loadDefConf = (boolean) new SettingsManager(context).getSettings(SettingsTabs.UseDefaultSystem);
                        Configuration conf = null;

                        if (loadDefConf) {
                            String nameSystem = new SettingsManager(context).getSettings(SettingsTabs.DefaultSystem).toString();
                            for (Configuration c : db.getConfigurations()) {
                                if (c.getSystem().getName().toString().equals(nameSystem)) {
                                    oneDefSystemConf = true;
                                    conf = c;
                                    break;
                                }
                            }
                        }

                        if (db.getConfigurations().size() == 1) {
                            oneConf = true;
                        }

                        SettingsManager stngs = null;

                        if (oneConf) {
                            stngs = new SettingsManager(context, db.getConfigurations().get(0).getSystem());
                        }
                        // Assigned after the single-configuration case, so the default system's
                        // settings take precedence.
                        if (loadDefConf && oneDefSystemConf) {
                            stngs = new SettingsManager(context, conf.getSystem());
                        }

                        boolean setDefaultLan = false;

                        if (stngs != null) {
                            setDefaultLan = (boolean) stngs.getSettings(SettingsTabs.useDefaultConnection);
                        }

                        // Keep the server connection only when a single or default system uses it by default
                        if (!(oneConf && setDefaultLan && connectType == ConnectionTypes.Server
                                || loadDefConf && oneDefSystemConf && setDefaultLan && connectType == ConnectionTypes.Server)
                                && (config == null || !App.getConSystemName().equals(config.getSystem().getName())
                                || !App.isConnectedToSystemByServer() && !App.isConnectedToSystemByGate())) {
                            // The disconnect is deferred, not immediate. It is also skipped while
                            // the current configuration's system is the connected one.
                            controller.defferedDisconnect();
                        }
                    } else {

                        // stopSystem is skipped while message holds the need-update notification
                        // text.
                        if (!message.equals(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp))) {

                            App.addLog("DataFacade getConfigurationsFromServer() UpdateSystemsTask "
                                    + getResources().getString(R.string.notifUpdateSystemsTaskFailed));
                            stopSystem("");
                        }
                        if (client != null) {
                            client.stopDialog(false);
                        }
                        controller.setIsOuterDisconnectCommand(true);
                    }
                }
                App.addLog("DataFacade getConfigurationsFromServer() call locationProviderChanged()");
                locationProviderChanged();

            }
        });
        // Daemon thread, so it never keeps the process alive.
        getConfigThread.setDaemon(true);
        getConfigThread.start();
    }

    private String message = "";

    /**
     * Killing the process also discards every static field, including the loaded configuration and
     * connection flags.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        App.addLog("DataFacade onDestroy() ");

        // The system is stopped only when a reconnect system name is stored and a configuration
        // with a system is loaded.
        if (!sp.getString("service_reconnect_system_name", "").equals("")){
			if (config!=null && config.getSystem()!=null)
				stopSystem(config.getSystem().getName());
		}

        App.addLog("DataFacade onDestroy() put to pref SERVICE_NEED_RESTART = false");

        // Cleared before the process is killed below, since nothing can run afterwards.
        sp.edit().putBoolean("service_need_restart", false).apply();

        MivoLinNotificationManager.getInstance(context).onDestroy();

        // Terminate the service process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void setConnectionType(String conType) {

        App.addLog("DataFacade setConnectionType() conType=" + conType);

        // A string matching no type leaves connectType unchanged; a null string throws.
        if (conType.equals(ConnectionTypes.Server.toString())) {
            connectType = ConnectionTypes.Server;
        }
        if (conType.equals(ConnectionTypes.Gate.toString())) {
            connectType = ConnectionTypes.Gate;
        }
        if (conType.equals(ConnectionTypes.NoConn.toString())) {
            connectType = ConnectionTypes.NoConn;
        }

        App.addLog("DataFacade setConnectionType() connectType = " + connectType);
    }

    public void connectToGateByIP(final Configuration configuration) {

        App.addLog("DataFacade connectToGateByIP()  isConnectedToSystemByGate = "
                + App.isConnectedToSystemByGate()
                + ", isConnectByGateRunning = "
                + isConnectByGateRunning
                + ", isConnectByServerThreadRunning = "
                + isConnectByServerThreadRunning
                + "  App.getTryConSystemName() = "
                + App.getTryConSystemName());

        if (configuration != null) {
            // A system without a channel list cannot be used; the user is told to update and
            // nothing else happens.
            if (configuration.getSystem().getChanellsList() == null) {
                MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
                return;
            }
        }

        App.addLog("DataFacade connectToGateByIP() system = "
                + (configuration == null ? "NULL" : configuration.getSystem().getName()));

        if (configuration == null)   return;

        // Set before the guard below, so the local-connection request is recorded even when no
        // attempt starts.
        ConnectionInformator.getInstance().setNeedConnectLocally(configuration.getSystem().getGateID(), true);
        // Connects only if no gate or server attempt is running, a try-system name is set and the
        // user asked for a connection.
        if (configuration.getSystem().getChanellsList() != null
                && !App.isConnectedToSystemByGate()
                && !isConnectByGateRunning
                && !App.getTryConSystemName().equals("")
                && !isConnectByServerThreadRunning
                && App.isUserSetConnectionToSystem()) {

            App.addLog("DataFacade connectToGateByIP() set config = configuration");

            config = configuration;

            // Read by getConfigurationsFromServer, which waits until it clears.
            isConnectByGateRunning = true;

            if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {

                if (config != null) {

                    if (config.getSystem().getChanellsList() == null){
                        config.setStructureFailed(true);

                        MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
                        return;
                    }
                    // A configuration with a failed structure is never connected.
                    if (!config.getStructureFailed()){

                        // Tariffs load on their own thread; the gate connection does not wait for
                        // them.
                        tryGetTarrifsFromServer();

                        if (config != null && config.getSystem() != null && config.getSystem().getName() != null) {
                            App.setTryConSystemName(config.getSystem().getName());
                            MivoLinNotificationManager.getInstance(context).connectionToGateFailed(context.getResources().getString(R.string.notifConnectingToGate));
                        }
                        // The configuration is handed to the gate controller before startWork uses
                        // it.
                        GateController.getInstance(context, facade).setConfiguration(config);
                        client.setConfig(config.getSystem().getName());
                        GateController.getInstance(context, facade).startWork(config);
                        if (config.getSystem().getChanellsList() != null) {
                            if (client != null) {

                                App.addLog("DataFacade connectToGateByIP() call OnChangedChannel() config.getSystem().getChanellsList().size = "
                                        + ((ArrayList) config.getSystem().getChanellsList()).size());

                                client.OnChangedChannel(((ArrayList) config.getSystem().getChanellsList()));
                            }

                            App.addLog("DataFacade connectToGateByIP() 1 call updateConfigInDB()");

                            updateConfigInDB(((ArrayList) config.getSystem().getChanellsList()));
                            // With security present, its channels are also sent to the client and
                            // the channel list is stored again.
                            if (config.getSystem().getSecurity() != null) {
                                if (client != null) {

                                    App.addLog("DataFacade connectToGateByIP() 2 call OnChangedChannel() config.getSystem().getChanellsList().size = "
                                            + ((ArrayList) config.getSystem().getChanellsList()).size());

                                    client.OnChangedChannel((config.getSystem().getSecurity().getChannelsAsArrayList()));
                                }
                                updateConfigInDB((ArrayList) config.getSystem().getChanellsList());
                            }
                        } else {
                            MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
                            return;
                        }
                    }
                }


            }

            isConnectByGateRunning = false;

            App.addLog("DataFacade connectToGateByIP() finish");
        }
    }

    private static boolean systemTariffInfoTaskFailed = false;

    /**
     * Pings first and skips the server when there is no answer. Outcomes are only logged and
     * nothing is retried.
     */
    private void tryGetTarrifsFromServer() {
        DaemonThread tryGetTariffInfoThread = new DaemonThread(new Runnable() {

            @Override
            public void run() {

                boolean isInternetConnectedByGooglePing = NetworkManager.isInternetConnectedByGooglePing();

                App.addLog("DataFacade tryGetTarrifsFromServer() isInternetConnectedByGooglePing = " + isInternetConnectedByGooglePing);

                if (!isInternetConnectedByGooglePing) {

                    App.addLog("DataFacade tryGetTarrifsFromServer() Internet failed - no ping from Google");

                } else {
                    App.printDebugLogToConsole("1m_DataFacade ", "tryGetTarrifsFromServer() call getTariffsOfAllSystemsFromServerAndSaveThemToDb");
                    if (getTariffsOfAllSystemsFromServerAndSaveThemToDb()) {
                        App.addLog("DataFacade tryGetTarrifsFromServer() all tariffs has been update successfully");
                    } else {
                        App.addLog("DataFacade tryGetTarrifsFromServer() some tariff updating failed");
                    }
                    if (systemTariffInfoTaskFailed){

                    } else {

                    }
                }
            }
        });
        tryGetTariffInfoThread.start();
    }
}
