package com.Mivolin;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import com.Mivolin.authorization.AuthorizationManager;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DBManager;
import com.Mivolin.model.authorization.User;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetState;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.GPSTask;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.control.server.tasks.UpdateSystemsTask;
import com.Mivolin.network.control.server.tasks.UserDataTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.network.submodel.Time;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * These fields are static, so every instance shares the context, client, config and location
 * state.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {

    private static Context context;
    private static DataFacade facade;
    private static ClientInterface client;
    public static Configuration config;
    private static String prevInetConnStatus = "";
    private AtomicBoolean curConfigLoaded;

    /** Для запросов с задержкой */
    private ArrayList<NetworkTask<?>> failedPeriodicalTasks = new ArrayList<NetworkTask<?>>();

    /**
     * GPRS is checked last, so it wins when both it and Wi-Fi are available. Otherwise the status
     * is Disabled.
     */
    private void setCurrentInternetInfo() {
        NetState connectionState = NetState.Disabled;
        if (NetworkManager.isWiFiAvailable(context)) {
            connectionState = NetState.WiFi;
        }
        if (NetworkManager.isGPRSAvailable(context)) {
            connectionState = NetState.GPRS;
        }
        prevInetConnStatus = connectionState.toString();
    }

    private static LocationThread locationThread;

    private static Location prevLocation;
    private static long prevLocationSendingTime;
    private static boolean locationTaskActive;

    private void startLocationTask() {
        App.addLog("DataFacade startLocationTask() ");
        // Without an allowed connection the flag is left unchanged, so a later call can still
        // start the thread.
        if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
            App.addLog("DataFacade startLocationTask() allowed internet connection is absent");
            return;
        }
        App.addLog("DataFacade startLocationTask() locationTaskActive = " + locationTaskActive);
        // The flag prevents a second start, and an existing live thread is reused rather than
        // replaced.
        if (!locationTaskActive) {
            locationTaskActive = true;
            if (locationThread == null || !locationThread.isAlive()) {
                locationThread = new LocationThread();
                App.addLog("DataFacade startLocationTask() call locationThread.start()");
                locationThread.start();
            }
        }
    }

    /**
     * The flag is cleared first so that startLocationTask can pass its guard later.
     * startLocationTask keeps a live thread instead of creating a new one, so the helper waits for
     * the old thread to end, polling every 100 ms. It then pauses 2 s before starting again.
     */
    private void restartLocationTask() {
        App.addLog("DataFacade restartLocationTask() locationTaskActive = " + locationTaskActive);
        if (!locationTaskActive) {
            startLocationTask();
        } else {
            locationTaskActive = false;
            Thread waitAndStartThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (locationThread == null) {
                        startLocationTask();
                    } else {
                        while (locationThread.isAlive()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        startLocationTask();
                    }
                }
            });
            // The helper is a daemon thread, so one still waiting for the old thread does not keep
            // the process alive.
            waitAndStartThread.setDaemon(true);
            waitAndStartThread.start();
        }
    }

    private void stopLocationTask() {
        App.addLog("DataFacade stopLocationTask() ");
        locationTaskActive = false;
    }

    public void buildAlertMessageNoGps() {
        client.buildAlertMessageNoGps();
    }

    private void sendLocationToServer(Location location) {
        App.addLog("DataFacade sendLocationToServer() current location: Latitude = " + location.getLatitude() + " Longitude = " + location.getLongitude() + " Accuracy = " + location.getAccuracy());
        if (prevLocation != null) {
            App.addLog("DataFacade sendLocationToServer() distanceTo = " + prevLocation.distanceTo(location) + " accuracy = " + location.getAccuracy());
            // A fix is sent only if it is at least 10 m from the last sent one and at least 60 s
            // have passed. For example, a fix 25 m away after 30 s is skipped. The first fix is
            // always sent.
            if (prevLocation.distanceTo(location) < 10.f) return;
            if (prevLocationSendingTime + 60000L > System.currentTimeMillis()) return;
        }
        // The position and time are recorded before the send, so a send that fails still counts
        // toward the 10 m / 60 s throttle.
        prevLocation = location;
        prevLocationSendingTime = System.currentTimeMillis();
        App.addLog("DataFacade sendLocationToServer() start GPSTask");
        GPSTask gpsTask = new GPSTask(location);
        Byte result = null;
        NetworkController controller = null;
        try {
            controller = NetworkController.getInstance(context, facade);
        } catch (InvalidSubjectDNNameException e) {
            e.printStackTrace();
            showHackerAttack();
        }
        if (controller != null) {
            boolean wasConnectToServer = controller.isConnectToServer();
            // The controller is started here only when no connection exists, no connection thread
            // runs and the user has not asked for a server connection. The check below uses
            // wasConnectToServer so that a connection that was already up is left open.
            if (!wasConnectToServer && !NetworkController.isConnectionThreadWorking() && !NetworkController.isUserSetServerConnection()) {
                controller.setRoot(false);
                App.printDebugLogToConsole("1m_DataFacade ", "sendLocationToServer() call controller.start()");
                controller.start();
            }
            // This blocks the thread with 10 ms polls until the controller reports a connection.
            // There is no timeout.
            while (!controller.isConnectToServer()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            controller.addTask(gpsTask);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            App.addLog("DataFacade sendLocationToServer() wait for result of the GPSTask");
            long timer = System.currentTimeMillis();
            // This polls every 10 ms until a result arrives, the controller drops the task, or 60
            // s pass. An ActivationStateException ends the whole send, skips the disconnect and
            // calls onActivationStateFailed.
            while (result == null && controller.isTaskLive(gpsTask) && timer + 60000L > System.currentTimeMillis()) {
                try {
                    result = (Byte)gpsTask.getResult();
                } catch (ActivationStateException e) {
                    onActivationStateFailed();
                    e.printStackTrace();
                    return;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            App.addLog("DataFacade sendLocationToServer() result of the GPSTask = " + result);
            if (result == null) {
                gpsTask.setTimeMarker(0L);
                controller.tryRemoveTask(gpsTask);
            }
            App.addLog("DataFacade sendLocationToServer() wasServerConnectionPreviously = " + wasConnectToServer + " App.isConnectedToSystemByServer() = " + App.isConnectedToSystemByServer() + " isUserSetServerConnection " + NetworkController.isUserSetServerConnection());
            // The connection is closed only when it was not up before this call, is not used for a
            // system over the server, and was not requested by the user.
            if (!App.isConnectedToSystemByServer() && !wasConnectToServer && !NetworkController.isUserSetServerConnection() && !NetworkController.isConnectionThreadWorking()) {
                App.addLog("DataFacade sendLocationToServer() call controller.stop");
                controller.stop(false);
            }
            // The retry passes the last recorded position, so it goes through the same throttle
            // check at the top.
            if (result == null) {
                App.addLog("DataFacade sendLocationToServer() result==null, call sendLocationToServer() one more time");
                sendLocationToServer(prevLocation);
            }
        }
    }

    @Override
    public void needSendPeriodicalTasks() {
        App.addLog("DataFacade needSendPeriodicalTasks()");
        sendPeriodicalTasksWithStartDelay(0);
    }

    @Override
    public void onBackgroundWork() {
        App.addLog("DataFacade onBackgroundWork() ");
        GateController.getInstance(context, facade).setBackgroundWork(true);
    }

    @Override
    public void onFocusWork() {
        App.addLog("DataFacade onFocusWork() ");
        GateController.getInstance(context, facade).setBackgroundWork(false);
    }

    @Override
    public void getAllChannels() {
        App.addLog("DataFacade getAllChannels() ");
        App.printDebugLogToConsole("1m_DataFacade ", "getAllChannels() config = " + config);
        // Nothing happens until a configuration is set. Only the gate branch requests channels,
        // and the server branch only logs.
        if (config == null) return;
        DaemonThread thread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                if (App.isConnectedToSystemByGate()) {
                    GateController.getInstance(context, facade).getAllChannels();
                }
                if (App.isConnectedToSystemByServer()) {
                    App.printDebugLogToConsole("1m_DataFacade ", "getAllChannels() call NetworkController.getAllChannels()");
                }
            }
        });
        thread.start();
    }

    /**
     * The delay runs on a daemon thread so the caller is not blocked. An interrupt cuts the delay
     * short, but the tasks are still sent.
     */
    private void sendPeriodicalTasksWithStartDelay(final long delay) {
        App.addLog("DataFacade sendPeriodicalTasksWithStartDelay()");
        DaemonThread thread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendPeriodicalTasks();
            }
        });
        thread.start();
    }

    private void sendPeriodicalTasks() {
        App.addLog("DataFacade sendPeriodicalTasks()");
        ArrayList<NetworkTask<?>> tasks = createPeriodicalTasks();
        SettingsManager settings = new SettingsManager(context);
        // The setting is unboxed, so it must hold a Boolean. Periodical tasks are sent only while
        // it is true.
        Boolean activationState = (Boolean)settings.getSettings(SettingsTabs.ActivationState);
        if (activationState) {
            sendTasks(tasks);
        }
    }

    private ArrayList<NetworkTask<?>> createPeriodicalTasks() {
        ArrayList<NetworkTask<?>> periodicalTasks = new ArrayList<NetworkTask<?>>();
        UserDataTask userDataTask = new UserDataTask();
        periodicalTasks.add(userDataTask);
        UpdateSystemsTask updateSystemsTask = new UpdateSystemsTask();
        periodicalTasks.add(updateSystemsTask);
        return periodicalTasks;
    }

    private void sendTasks(ArrayList<NetworkTask<?>> tasks) {
        // Each round starts a new failure list, and the result handlers add a new task for each
        // null result. Tasks run one after another on the same connection.
        failedPeriodicalTasks = new ArrayList<NetworkTask<?>>();
        NetworkController controller = connectToServerIfNotConnectedAlready();
        for (NetworkTask<?> task : tasks) {
            sendTask(controller, task);
        }
        disconnectFromServerIfThereAreNotAnotherTasks(controller);
    }

    private NetworkController connectToServerIfNotConnectedAlready() {
        NetworkController controller = null;
        try {
            App.printDebugLogToConsole("1m_DataFacade ", "connectToServerIfNotConnectedAlready() call NetworkController.getInstance(context, facade)");
            controller = NetworkController.getInstance(context, facade);
        } catch (InvalidSubjectDNNameException e) {
            e.printStackTrace();
            showHackerAttack();
        }
        if (controller != null) {
            App.printDebugLogToConsole("1m_DataFacade ", "connectToServerIfNotConnectedAlready() isConnectToServer() = " + controller.isConnectToServer() + ", isConnectionThreadWorking() = " + NetworkController.isConnectionThreadWorking());
            // A running connection thread counts as an existing connection, so start() is not
            // called a second time.
            boolean wasConnectToServer = controller.isConnectToServer() || NetworkController.isConnectionThreadWorking();
            App.printDebugLogToConsole("1m_DataFacade ", "connectToServerIfNotConnectedAlready() isConnectionThreadWorking = " + NetworkController.isConnectionThreadWorking() + ", isUserSetServerConnection = " + NetworkController.isUserSetServerConnection());
            if (!wasConnectToServer && !NetworkController.isConnectionThreadWorking() && !NetworkController.isUserSetServerConnection()) {
                controller.setRoot(false);
                App.printDebugLogToConsole("1m_DataFacade ", "connectToServerIfNotConnectedAlready() call controller.start()");
                controller.start();
            }
            // This blocks with 10 ms polls until connected, with no timeout. Returns null when the
            // controller could not be created.
            while (!controller.isConnectToServer()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return controller;
    }

    private void sendTask(NetworkController controller, NetworkTask<?> task) {
        addTask(controller, task);
        Object result = getTaskResult(controller, task);
        handleTaskResult(controller, task, result);
    }

    private void addTask(NetworkController controller, NetworkTask<?> task) {
        controller.addTask(task);
        // This waits, polling every 100 ms, until the controller reports the task live.
        // getTaskResult stops as soon as the task is not live, so polling before this point would
        // return null at once.
        while (!controller.isTaskLive(task)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Object getTaskResult(NetworkController controller, NetworkTask<?> task) {
        Object result = null;
        // This polls every 50 ms until a result arrives or the controller drops the task. An
        // exception counts as no result and polling continues.
        while (result == null && controller.isTaskLive(task)) {
            try {
                result = task.getResult();
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    private void handleTaskResult(NetworkController controller, NetworkTask<?> task, Object result) {
        if (result != null) {
            handleTaskResultByTaskCode(task, result);
        }
        // The task is removed whether or not a result arrived. Its time marker is reset to 0
        // before removal, the same order as in sendLocationToServer.
        task.setTimeMarker(0L);
        controller.tryRemoveTask(task);
    }

    private void handleTaskResultByTaskCode(NetworkTask<?> task, Object result) {
        // Any other command code leaves the result unused. The casts below assume each code's task
        // returns that type.
        byte taskCode = task.getCommandCode();
        // 69: user data, 70: systems list, 73: time synchronization
        switch (taskCode) {
            case 69:
                handleUserDataTaskResult((User)result);
                break;
            case 70:
                handleGetSystemsTaskResult((SystemChannel[]) result);
                break;
            case 73:
                handleTimeSynchronizationTaskResult((Time[]) result);
                break;
        }
    }

    private void handleUserDataTaskResult(User userFromServer) {
        App.addLog("DataFacade handleUserDataTaskResult()");
        // Any failure reading the setting counts as logged out.
        boolean loginState = false;

        try {
            SettingsManager settings = new SettingsManager(getApplicationContext());
            loginState = (Boolean)settings.getSettings(SettingsTabs.LoginState);
        } catch (Exception e) {
            loginState = false;
        }
        boolean isUserDataChanged = false;
        // A null result queues a fresh UserDataTask for retry and leaves the stored user
        // untouched.
        if (userFromServer == null) {
            failedPeriodicalTasks.add(new UserDataTask());
        } else {
            AuthorizationManager manager = new AuthorizationManager(context);
            // The check against the stored user has to run before setUser below. Once the server's
            // user is stored, verification would always pass and a changed login or password would
            // go unnoticed.
            isUserDataChanged = manager.verifyUser(new User(
                    userFromServer.getLogin(), userFromServer.getPassword(), false)) == false;
            manager.setUser(userFromServer);
            // When the user data changed this is always false, so client.wasLogin below always
            // receives false as its first argument.
            loginState = loginState && !isUserDataChanged;
        }
        App.addLog("DataFacade handleUserDataTaskResult() UserDataTask has been completed!, isUserDataChanged = " + isUserDataChanged);
        if (isUserDataChanged) {
            App.addLog("DataFacade handleUserDataTaskResult() config = " + config);
            SettingsManager manager = new SettingsManager(getBaseContext());
            // The login state is cleared and any running system stopped before the client is told
            // about the login.
            manager.writeSettings(SettingsTabs.LoginState, false);
            if (config != null) stopSystemAndControllers();
            App.addLog("DataFacade handleUserDataTaskResult() call client.wasLogin(), because isUserDataChanged = " + isUserDataChanged);
            client.wasLogin(loginState, true);
        }
    }

    private void stopSystemAndControllers() {
        // An empty name means no system, so stopSystem is skipped for it. Both names are cleared
        // before the controllers stop.
        if (!App.getConSystemName().equals("")) stopSystem(App.getConSystemName());
        if (!App.getTryConSystemName().equals("")) stopSystem(App.getTryConSystemName());
        App.setTryConSystemName("");
        App.setConSystemName("");
        stopGateController();
        stopNetworkController();
    }

    /**
     * Thrown when a configuration fails to load. It carries no detail.
     */
    private class UpdateSystemException extends Exception {
        public UpdateSystemException() { };
    }

    private void handleGetSystemsTaskResult(SystemChannel[] systemsFromServer) {
        App.addLog("DataFacade handleGetSystemsTaskResult()");
        boolean isAllConfigsLoaded = false;
        boolean isConfigsChanged = false;
        DBManager manager = new DBManager(context);
        List<Configuration> loadedConfigs = manager.getConfigurations();
        if (systemsFromServer == null) {
            isAllConfigsLoaded = false;
            App.addLog("DataFacade handleGetSystemsTaskResult() 0 set isAllConfigsLoaded = " + isAllConfigsLoaded);
            failedPeriodicalTasks.add(new UpdateSystemsTask());
        } else {
            App.addLog("DataFacade handleGetSystemsTaskResult() count of systems: from server - " + systemsFromServer.length + ", at device - " + loadedConfigs.size());
            // An empty list reports failure to the client and returns without queuing a retry or
            // changing stored configurations.
            if (systemsFromServer.length == 0) {
                App.addLog("DataFacade handleGetSystemsTaskResult() HaveNoSystemsException - there are no system for this device");
                if (client != null) client.onConfigurationLoaded(false);
                return;
            }
            // With nothing stored, every server system is loaded. isConfigsChanged is set even
            // when loading stops partway, but the client is told only when everything succeeded.
            if (loadedConfigs.size() == 0) {
                App.addLog("DataFacade handleGetSystemsTaskResult() There are no loaded configurations at this device");
                isAllConfigsLoaded = true;
                try {
                    updateSystemsFromServer(systemsFromServer);
                } catch (UpdateSystemException e) {
                    isAllConfigsLoaded = false;
                }
                isConfigsChanged = true;
            } else {
                App.addLog("DataFacade handleGetSystemsTaskResult() There are loaded configurations at this device already");
                // The steps run in this order: stop the current system if the server dropped it,
                // rebuild after null entries, delete absent systems, then voice tags, updates and
                // additions. The first UpdateSystemException skips all remaining steps.
                isAllConfigsLoaded = true;
                checkConnectedSystemInReceivedSystems(systemsFromServer, loadedConfigs);
                try {
                    reloadFailedConfigurations(systemsFromServer, loadedConfigs);
                    int deletedCount = deleteSystemsWhichNowAbsent(systemsFromServer, loadedConfigs);
                    if (deletedCount > 0) {
                        isConfigsChanged = true;
                    }
                    createDefaultVoiceTags();
                    updateSystemsWithOldVersions(systemsFromServer, loadedConfigs);
                    int addedCoint = addNewSystems(systemsFromServer, loadedConfigs);
                    if (addedCoint > 0) {
                        isConfigsChanged = true;
                    }
                } catch (UpdateSystemException e) {
                    isAllConfigsLoaded = false;
                }
            }
            // A single server system becomes the default only after every configuration has
            // loaded. Its name comes from the database, so it is "" if no stored configuration has
            // that gate ID.
            if (isAllConfigsLoaded && systemsFromServer.length == 1) {
                setReceivedSystemAsDefault(systemsFromServer[0]);
            }
        }

        App.addLog("DataFacade handleGetSystemsTaskResult() isAllConfigsLoaded = " + isAllConfigsLoaded + ", isConfigsChanged = " + isConfigsChanged);
        // The client hears of success only when everything loaded and something was added, deleted
        // or loaded into an empty store.
        if (isAllConfigsLoaded && client != null && isConfigsChanged) {
            client.onConfigurationLoaded(true);
        }
    }

    private void setReceivedSystemAsDefault(SystemChannel system) {
        byte[] gateID = system.getGateID();
        String systemName = getSystemNameByGateIDFromConfigsFromDB(gateID);
        setDefaultSystem(systemName);
    }

    private void setDefaultSystem(String systemName) {
        SettingsManager settingsManager = new SettingsManager(getBaseContext());
        settingsManager.writeSettings(SettingsTabs.DefaultSystem, systemName);
        settingsManager.writeSettings(SettingsTabs.UseDefaultSystem, true);
    }

    private void checkConnectedSystemInReceivedSystems(SystemChannel[] systemsFromServer, List<Configuration> configs) {
        boolean isCurSystemInReceivedSystems = false;
        String curConfigName = App.getConSystemName();
        // The lookup falls back to getTryConSystemName() when getConSystemName() is empty.
        if (curConfigName.equals("")) curConfigName = App.getTryConSystemName();
        byte[] curConfigGateID = getGateIDFromConfigsBySystemName(curConfigName, configs);
        for (SystemChannel system : systemsFromServer) {
            if (Arrays.equals(system.getGateID(), curConfigGateID)) {
                isCurSystemInReceivedSystems = true;
                break;
            }
        }
        App.addLog("DataFacade checkConnectedSystemInReceivedSystems() isCurSystemInReceivedSystems = " + isCurSystemInReceivedSystems);
        // If the name matches no configuration, the ID is an empty array. That matches no server
        // entry with a non-empty ID, so stopSystem is still called with the name.
        if (!isCurSystemInReceivedSystems) {
            stopSystem(curConfigName);
        }
    }

    private byte[] getGateIDFromConfigsBySystemName(String systemName, List<Configuration> configs) {
        // Returns an empty array rather than null when nothing matches, so Arrays.equals callers
        // get a plain mismatch. Null entries are skipped.
        byte[] gateID = new byte[0];
        if (configs == null) return gateID;
        for (Configuration config : configs) {
            if (config != null) {
                String configSystemName = config.getSystem().getName();
                if (configSystemName.equals(systemName)) {
                    gateID = config.getSystem().getGateID();
                    break;
                }
            }
        }
        return gateID;
    }

    /**
     * The first match wins. Returns "" when no stored configuration has this gate ID.
     */
    private String getSystemNameByGateIDFromConfigsFromDB(byte[] gateID) {
        DBManager manager = new DBManager(context);
        List<Configuration> configs = manager.getConfigurations();
        String systemName = "";
        for (Configuration config : configs) {
            if (Arrays.equals(gateID, config.getSystem().getGateID())) {
                systemName = config.getSystem().getName();
                break;
            }
        }
        return systemName;
    }

    private void updateSystemsFromServer(SystemChannel[] systemsFromServer) throws UpdateSystemException {
        for (SystemChannel system : systemsFromServer) {
            updateSystem(system, false);
            // The flag is read right after each updateSystem, so that call must have set it for
            // this system before returning. The first failure stops the loop, and systems loaded
            // before it stay in the database.
            if (curConfigLoaded.get() == false) {
                App.addLog("DataFacade updateSystemsFromServer() configuration loading failed for nanoserver = " + system.getGateID() + ", system version " + system.getSystemVersion());
                throw new UpdateSystemException();
            } else {
                App.addLog("DataFacade updateSystemsFromServer() nanoserver has been added = " + Converter.bytesToHex(system.getGateID()) + ", system version " + system.getSystemVersion());
            }
        }
        App.addLog("DataFacade updateSystemsFromServer() all configurations have been loaded successfully");
    }

    private List<Configuration> reloadFailedConfigurations(SystemChannel[] systemsFromServer, List<Configuration> loadedConfigs) throws UpdateSystemException {
        for (Configuration conf : loadedConfigs) {
            // A null entry means all stored configurations are deleted and every server system is
            // loaded again. This runs once for each null entry.
            if (conf == null) {
                DBManager dbManager = new DBManager(context);
                dbManager.deleteAllConfigs();
                for (int i = 0; i < systemsFromServer.length; i++) {
                    updateSystem(systemsFromServer[i], false);
                    if (curConfigLoaded.get() == false) {
                        App.addLog("DataFacade reloadFailedConfigurations() throw UpdateSystemException");
                        throw new UpdateSystemException();
                    } else {
                        App.addLog("DataFacade reloadFailedConfigurations() conf==null, the system has been updated to version " + systemsFromServer[i].getSystemVersion());
                    }
                }
            }
        }
        DBManager dbManager = new DBManager(context);
        List<Configuration> configs = dbManager.getConfigurations();
        return configs;
    }

    /**
     * A stored configuration whose gate ID is absent from the server list is deleted. If it
     * belongs to the connected or tried system, that system is stopped and the active
     * configuration cleared. Returns the number deleted, and null entries are skipped.
     */
    private int deleteSystemsWhichNowAbsent(SystemChannel[] systemsFromServer, List<Configuration> loadedConfigs) {
        int deletedCount = 0;
        for (Configuration conf : loadedConfigs) {
            if (conf == null) continue;
            boolean confHasBalance = false;
            for (int i = 0; i < systemsFromServer.length; i++) {
                if (conf != null && Arrays.equals(conf.getSystem().getGateID(), systemsFromServer[i].getGateID())) {
                    confHasBalance = true;
                    break;
                }
            }
            if (!confHasBalance) {
                deleteConfiguration(conf);
                String conSystemName = conf.getSystem().getName();
                if (conSystemName.equals(App.getConSystemName()) || conSystemName.equals(App.getTryConSystemName())) {
                    stopSystem(conSystemName);
                    setConfigInDataFacadeAndMainActivity(null);
                }
                deletedCount++;
            }
        }
        return deletedCount;
    }

}
