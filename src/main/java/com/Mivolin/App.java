/*
 * Keeps process-wide app state in static fields of the Application subclass: the application
 * context, the current AppState, the gate and server connection flags, the connected and pending
 * system names, and a map of known systems keyed by name. onCreate must run first, because it sets
 * the context and ActivityManager that the static helpers read. It also starts the rolling event
 * log, installs a crash handler, loads system names from the database and starts a background
 * internet check. Logging goes through addLog, which appends to an Event held by MivoLinLogWriter
 * and starts a new part once 10000 lines are counted. The connection setters keep the in-memory
 * names in step with default SharedPreferences, and setUserSetConnectionToSystem ties the user's
 * connection choice to a wake-up alarm and a partial wake lock.
 */
package com.Mivolin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.Mivolin.alarm.WakeUpAlarmReceiver;
import com.Mivolin.bluetooth.BluetoothManager;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnConnectionStateListener;
import com.Mivolin.model.data.MivolinSystem;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.notifications.MivoLinLogWriter;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.notifications.log.Event;
import com.Mivolin.utils.AppPermissionsHelper;
import com.Mivolin.utils.WakeLocker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class App extends MultiDexApplication {

    private static final String TAG = "1m_App";
    private static final String TAG_LOG = "App ";

    /**
     * Number of counted lines after which addLogToFileLogs commits, clears and starts a new log
     * part.
     */
    private static final int MAX_LOGS_COUNT_IN_FILE = 10000;

    public enum AppState {
        Controlling,
        NetDevices,
        Controllers
    }

    /**
     * Set to Controlling in onCreate and null before that.
     */
    private static AppState state;

    /**
     * Set once in onCreate, and read by the static preference, version, alarm and log helpers, so
     * calling them before onCreate finds it null.
     */
    private static Context context;
    /**
     * Next id that generateViewId hands out; it starts at 1, so the first id returned is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private static boolean demoMode = false;

    /**
     * Server and gate connections are tracked separately, so losing one route keeps the system
     * name while the other route still holds it.
     */
    private static boolean connectedToSystemByServer = false;
    private static boolean connectedToSystemByGate = false;
    private static boolean connectingToSystemByGate = false;
    private static boolean connectingToSystemByServer = false;

    private static boolean userSetConnectionToSystem = false;

    /**
     * Connected system name, mirrored into the "service_connected_system_name" preference by
     * setConSystemName; "" means none.
     */
    private static String conSystemName = "";
    /**
     * Name of the system being tried, mirrored into preferences; both connected-state setters
     * reset it to "".
     */
    private static String tryConSystemName = "";

    /**
     * Known systems keyed by name, filled from the database in onCreate; the methods below lock on
     * this map before reading or changing it.
     */
    private static HashMap<String, MivolinSystem> systems = new HashMap<>();

    /**
     * Lines counted in the current part; it is reset to 0 at each rollover.
     */
    private static int logsCount = 0;

    /**
     * Event for the current log part, registered with MivoLinLogWriter; it must exist before the
     * first addLog and is replaced at each rollover.
     */
    private static Event _eventLog;

    /**
     * Index of the current part, used in the Event title and in the start and end markers.
     */
    private static int logsPart = 0;

    private static boolean isCertificateValid = true;

    private static String appVersion;

    private static ActivityManager activityManager;
    private static String activityService = Context.ACTIVITY_SERVICE;

    private static boolean siteDisableAndAndroidGuessInternetEnable = false;

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static void setDemoMode(boolean demoMode) {
        App.demoMode = demoMode;
    }

    public static boolean isSiteDisableAndAndroidGuessInternetEnable() {
        return siteDisableAndAndroidGuessInternetEnable;
    }

    public static void setSiteDisableAndAndroidGuessInternetEnable(boolean siteDisableAndAndroidGuessInternetEnable) {
        App.siteDisableAndAndroidGuessInternetEnable = siteDisableAndAndroidGuessInternetEnable;
    }

    public static AppState getState() {
        return state;
    }

    public static void setState(AppState state) {
        App.state = state;
    }

    public static boolean isCertificateValid() {
        return isCertificateValid;
    }

    public static void setIsCertificateValid(boolean isCertValid){
        isCertificateValid = isCertValid;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first onCreate stores the context, and it comes before everything else because
        // the permission logging and the background check read it through getContext.
        if (context == null) {
            context = getApplicationContext();
        }

        setState(AppState.Controlling);

        // Old logs are removed, then part 0 is registered and the counters reset, so the first
        // line below lands in a new part 0.
        MivoLinLogWriter.getInstance().removeOldLogs();

        _eventLog = new Event("1mSmartLog part 0");
        MivoLinLogWriter.getInstance().add(_eventLog);

        logsCount = 0;
        logsPart = 0;

        addLog("start part " + logsPart);

        appVersion = getAppVersion();
        addLog("App onCreate app ver. " + appVersion + "; DEVICE: brand=" + Build.BRAND + ", model=" + Build.MODEL + ", Android = " +  Build.VERSION.SDK_INT);

        AppPermissionsHelper.logAllPermissionsStatus(getContext());

        activityManager = (ActivityManager) getSystemService(activityService);

        //Установить обработчик unhandled-исключений.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is saved before the replacement is installed, so the crash
        // handler can forward to it.
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);

        DBManager dbManager = new DBManager(context);

        // Each stored system name becomes a MivolinSystem entry; addSystem skips empty names and
        // duplicates.
        for(SystemChannel system : dbManager.getAllSystems()) {
            addSystem(system.getName());
        }

        // Starts a daemon thread and returns at once, so onCreate is not held up by the network
        // check.
        getInternetAvailabilityAtStart();

        resetDefaultWiFiConfForNetworkDeviceActivity();

        initBluetoothReceiver();

        // Resets the connection-thread flag at each process start.
        NetworkController.setIsConnectionThreadWorking(false);
    }

    private void getInternetAvailabilityAtStart(){
        // метод вызываеться в UI tread
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                // Defaults to true, so the stored flag is false only when Wi-Fi is available and
                // the ping returns false; with no Wi-Fi, true is recorded.
                boolean isInternetByGoogle = true;

                boolean isWiFiN = NetworkManager.isWiFiAvailable(getContext());

                if(isWiFiN) {
                   isInternetByGoogle = NetworkManager.isInternetConnectedByGooglePing();
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("is_wi_fi_with_internet_at_start", isInternetByGoogle);
                // commit writes synchronously, which here happens on the daemon thread and not on
                // the UI thread.
                editor.commit();
            }
        }).start();
    }

    /**
     * The handler that was the default before onCreate; it receives the exception after this
     * class's handler is done.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Stops notifications and Bluetooth, logs the exception and its stack trace, then commits the
     * log writer before forwarding, so the trace reaches disk before the saved handler takes over.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable thr) {
            MivoLinNotificationManager.getInstance(context).onDestroy();

            BluetoothManager.stop();

            addLog(TAG_LOG + "uncaughtException = " + thr);

            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            thr.printStackTrace(printWriter);
            final String stacktrace = result.toString();

            addLog(TAG_LOG + "stack trace: " + result);

            // write logs on disk
          MivoLinLogWriter.getInstance().commit();

            // Передать обработку исключения дальше
            defaultUEH.uncaughtException(thread, thr);
        }
    };

    /**
     * Blanks the stored local SSID and BSSID at every process start, so values from an earlier run
     * are not picked up; it reads context and needs onCreate to have set it.
     */
    public static void resetDefaultWiFiConfForNetworkDeviceActivity(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("network_devices_local_ssid", "");
        editor.putString("network_devices_local_bssid", "");
        editor.commit();
    }

    //Initialize the bluetooth adapters
    private void initBluetoothReceiver() {
        BluetoothManager.init();
    }

    /**
     * Returns the package versionName; if the package lookup throws NameNotFoundException, it
     * falls back to the versionTitle string resource.
     */
    public static String getAppVersion() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            return getContext().getResources().getString(R.string.versionTitle);
        }
    }

    /**
     * Both steps run under the class lock; the file copy gets a trailing newline, while the
     * console path receives the line unchanged.
     */
    public synchronized static void addLog(String log) {
        addLogToFileLogs(log);
        printThisLogAsDebugLogToConsole(log);
    }

    /**
     * The line is always added to the current part first. If the count is already 10000, an "end
     * of part N" marker follows, the writer commits and clears, a new Event "1mSmartLog part N+1"
     * is registered and the count resets to 0. The two addLog calls then re-enter here, which the
     * reentrant class lock allows, leaving the count at 2 in the new part.
     */
    private synchronized static void addLogToFileLogs(String log) {
        log = log + "\n";

        _eventLog.addAction(log);

        if (logsCount >= MAX_LOGS_COUNT_IN_FILE) {
            _eventLog.addAction("end of part " + logsPart);

            MivoLinLogWriter.getInstance().commit();

            MivoLinLogWriter.getInstance().clearLogs();

            logsPart++;

            _eventLog = new Event("1mSmartLog part " + logsPart);

            MivoLinLogWriter.getInstance().add(_eventLog);

            logsCount = 0;

            addLog("start of part " + logsPart);

            addLog(TAG_LOG + "app ver = " + appVersion);
        } else {
            logsCount++;
        }
    }

    /**
     * Flushes pending lines without starting a new part or touching the count.
     */
    public static void writeAddedLogsToFile() {
        MivoLinLogWriter.getInstance().commit();
    }

    /**
     * Splits the line at its first space into a tag and a message before passing them on.
     */
    private synchronized static void printThisLogAsDebugLogToConsole(String log) {
        String tag1M = create1MTagByLog(log);
        String message = createMessageByLog(log);
        printDebugLogToConsole(tag1M, message);
    }

    /**
     * For "App onCreate app ver. 1" the tag is "1m_App". With no space, indexOf gives -1,
     * substring throws, and the catch leaves "".
     */
    public synchronized static String create1MTagByLog(String log) {
        String tag = "";
        try {
            int i = log.indexOf(' ');
            String oldTag = log.substring(0, i);
            tag = "1m_" + oldTag;
        }
        catch (Exception e) {}

        return tag;
    }

    /**
     * For "App onCreate app ver. 1" the result is "onCreate app ver. 1"; with no space, i is -1,
     * so the whole line comes back.
     */
    public synchronized static String createMessageByLog(String log) {
        String log_ = "";
        try {
            int i = log.indexOf(' ');
            log_ = log.substring(i + 1);
        }
        catch (Exception e) {}

        return log_;
    }

    public synchronized static void printDebugLogToConsole(String tag, String log) {
    }

    public static String getConSystemName() {
        return conSystemName;
    }

    /**
     * Updates memory and the preference together; commit writes synchronously, and context must
     * already be set.
     */
    public static void setConSystemName(String conSystNm) {
        conSystemName = conSystNm;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("service_connected_system_name", conSystNm);
        editor.commit();
    }

    /**
     * True if either route is connected or any connection attempt is in progress.
     */
    public static boolean isConnectedOrConnectingForSystem() {
        return isConnectedToSystemByGate() || isConnectingToSystemByGate() ||
                isConnectedToSystemByServer()  || isConnectingToSystemByServer();
    }

    public static boolean isConnectedToSystem() {
        return isConnectedToSystemByGate() || isConnectedToSystemByServer();
    }

    public static void setConnectingToSystemByGate(boolean tryGate) {
        connectingToSystemByGate = tryGate;
     }

    public static boolean isConnectingToSystemByGate() {
        return connectingToSystemByGate;
    }

    public static void setConnectingToSystemByServer(boolean tryServ) {
        connectingToSystemByServer = tryServ;
    }

    public static boolean isConnectingToSystemByServer() {
        return connectingToSystemByServer;
    }

    /**
     * Clears both connected flags and both stored names and leaves the two connecting flags as
     * they are.
     */
    public static void disconnectFromAllSystems() {
        connectedToSystemByServer = false;
        connectedToSystemByGate = false;

        setConSystemName("");
        setTryConSystemName("");

    }

    public static String getTryConSystemName() {
        return tryConSystemName;
    }

    public static void setTryConSystemName(String trySystName) {
        tryConSystemName = trySystName;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("service_try_connect_system_name", trySystName);
        editor.commit();
    }

    /**
     * Returns the map's live key set view, read without taking the map lock.
     */
    public static Set<String> getAllSystemsNames() {
        return systems.keySet();
    }

    /**
     * Empty names and names already present are ignored, so an existing MivolinSystem keeps its
     * listeners.
     */
    public static void addSystem(String systemName) {
        try {
            synchronized (systems) {
                if (!"".equals(systemName) && !systems.containsKey(systemName)) {
                    MivolinSystem system = new MivolinSystem(systemName);
                    systems.put(systemName, system);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void removeSystem(String systemName) {
        try {
            synchronized (systems) {
                if (!"".equals(systemName) && systems.containsKey(systemName)) {
                    systems.remove(systemName);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void removeAllSystems() {
        try {
            synchronized (systems) {
                systems.clear();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a name missing from the map, get returns null; the call then throws a
     * NullPointerException, which is caught and printed. The same holds for the listener and state
     * methods that follow.
     */
    public static void addSystemConnectionListener(String systemName, OnConnectionStateListener listener) {
        try {
            synchronized (systems) {
                systems.get(systemName).addConnectionListener(listener);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void removeSystemsConnectionListener(String systemName, OnConnectionStateListener listener) {
        try {
            synchronized (systems) {
                systems.get(systemName).removeConnectionListener(listener);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void removeSystemsAllConnectionListener(String systemName) {
        try {
            synchronized (systems) {
                systems.get(systemName).removeAllConnectionListener();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void setSystemConnectionState(String systemName, boolean isCon) {
        try {
            synchronized (systems) {
                systems.get(systemName).setIsConnection(isCon);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here an unknown name is ignored without printing anything.
     */
    public static void showCurConnectionState(String systemName) {
        try {
            synchronized (systems) {
                systems.get(systemName).showCurConnectionState();
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Lock-free: reads the counter, computes the next value and retries if compareAndSet loses a
     * race. If the counter holds 0x00ffffff, that value is returned and the counter becomes 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00ffffff) newValue = 1; // Roll over to 1, not 0.

            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static  Context getContext() {
        return context;
    }

    public static boolean isConnectedToSystemByServer() {
        return connectedToSystemByServer;
    }

    /**
     * Clears the pending name, then sets or keeps the connected name. For example, with the gate
     * connected to "Home", a server disconnect keeps "Home". Connecting also suppresses the
     * gate-failed notification.
     */
    public static void setConnectedToSystemByServer(boolean isConn, String systemName) {
        setTryConSystemName("");

        if (!isConn && !connectedToSystemByGate) {

            setConSystemName("");

        }

        if (isConn) {
            setConSystemName(systemName);
        }

        connectedToSystemByServer = isConn;

        if(connectedToSystemByServer){
            MivoLinNotificationManager.setNeedToShowGateFailedNotification(false);
        }
    }

    public static boolean isConnectedToSystemByGate() {
        return connectedToSystemByGate;
    }

    /**
     * Follows the same name rules as the server setter, except that the flag is stored first. The
     * name check reads the server flag, so a gate disconnect keeps the name while the server is
     * still connected.
     */
    public static void setConnectedToSystemByGate(boolean isConn, String systemName) {
        connectedToSystemByGate = isConn;

        setTryConSystemName("");

        if (!isConn && !connectedToSystemByServer) {
            setConSystemName("");
        }

        if (isConn) {
            setConSystemName(systemName);
        }
    }

    /**
     * Scans every running task returned for the activity's class name at the top; activityManager
     * is set only in onCreate.
     */
    public static boolean isActivityAtTop(Class<?> activityClass) {
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (activityClass.getName().equals(task.topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches running services by the class's fully qualified name.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as isMyServiceRunning, but the caller gives the class name as a string.
     */
    public static boolean isServiceRunning(String serviceName) {
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUserSetConnectionToSystem(){
        return userSetConnectionToSystem;
    }

    /**
     * Logs and stores the choice; true schedules the wake-up alarm and takes a partial wake lock,
     * and false cancels and releases both.
     */
    public static void setUserSetConnectionToSystem(boolean isUserSetConnectionToSystem_){
        addLog(TAG_LOG + "setUserSetConnectionToSystem() userSetConnectionToSystem = "+isUserSetConnectionToSystem_);

        userSetConnectionToSystem = isUserSetConnectionToSystem_;

        setNoCPUSleeping(userSetConnectionToSystem);
    }

    /**
     * Sets the alarm first and then the wake lock, for either value.
     */
    private static void setNoCPUSleeping(boolean setting){
        setPeriodicalAlarm(setting);
        setWakeLockerStatus(setting);
    }

    private static void setPeriodicalAlarm(boolean setting){
        if( setting ) {
            startWakeUpAlarm();
        }else{
            stopWakeUpAlarm();
        }
    }

    private static void startWakeUpAlarm() {
        WakeUpAlarmReceiver.setWakeUpAlarm(context);
    }

    private static void stopWakeUpAlarm() {
        WakeUpAlarmReceiver.cancelWakeUpAlarm(context);
    }

    private static void setWakeLockerStatus(boolean setting){
        if( setting ) {
            WakeLocker.acquirePartialWakeLock();
        }else{
            WakeLocker.releasePartialWakeLock();
        }
    }

}
