/*
 * Runs as a long-lived, sticky Android service that connects the app to one configured system at a
 * time and mirrors that system's channel values to the client interface. The active Configuration
 * sits in the static config field and is shared with the controllers, the client and many worker
 * threads. A link is made either locally through GateController or remotely through
 * NetworkController tasks; joinToConfiguration chooses the route and watches the attempt. Most
 * work runs on daemon threads that poll static flags and task results. Periodic server tasks,
 * location reports, notifications and voice commands also pass through here. SharedPreferences
 * keep enough state to resume after a restart.
 */
package com.Mivolin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.alarm.WakeUpAlarmReceiver;
import com.Mivolin.authorization.AuthorizationManager;
import com.Mivolin.bluetooth.BluetoothManager;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.gps.GPSManager;
import com.Mivolin.gui.R;
import com.Mivolin.gui.dialogs.AlarmDialog;
import com.Mivolin.gui.dialogs.CopiesEmailAndSmsNotificationDialog;
import com.Mivolin.gui.dialogs.NotificationsDialog;
import com.Mivolin.model.authorization.User;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.ConfigMessage;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.ExceptionMessages;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.model.data.notifications.NotificationHelper;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.Converter;
import com.Mivolin.network.NetworkStateReceiver;
import com.Mivolin.network.control.NetState;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.gate.tasks.SendChannelValuesByGate;
import com.Mivolin.network.control.gate.tasks.SendChannelsToGateUDPTask;
import com.Mivolin.network.control.online.tasks.ConnectToGateByServerTask;
import com.Mivolin.network.control.online.tasks.SendChannelValuesByServer;
import com.Mivolin.network.control.online.tasks.SystemTariffInfoTask;
import com.Mivolin.network.control.server.HaveNoSystemsException;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.ActivationTask;
import com.Mivolin.network.control.server.tasks.CertificationTask;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.ConfigurationTask;
import com.Mivolin.network.control.server.tasks.ConnectToGateByServerTaskResult;
import com.Mivolin.network.control.server.tasks.GPSTask;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.control.server.tasks.TimeTask;
import com.Mivolin.network.control.server.tasks.UpdateSystemsTask;
import com.Mivolin.network.control.server.tasks.UserDataTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.network.submodel.Time;
import com.Mivolin.notifications.MivoLinLogWriter;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.notifications.NotificationBroadcastReceiver;
import com.Mivolin.osmesseging.emulators.ClientInterfaceEmulator;
import com.Mivolin.permissions.PermissionsHelper;
import com.Mivolin.permissions.SystemTariff;
import com.Mivolin.security.Security;
import com.Mivolin.security.managers.PreferencesManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.sound.SoundHelper;
import com.Mivolin.speech.Speaker;
import com.Mivolin.utils.OsHelper;
import com.Mivolin.voice.VoiceAssistant;
import com.Mivolin.voice.VoiceControlCommand;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.SecretKey;

/**
 * A single instance is stored in the static facade field during onCreate, so nested threads and
 * static helpers reach the live service through it. The service implements the client callbacks of
 * DataAbstractClass and the settings listener, and it also receives results from the gate and
 * network controllers through the public methods further down.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener{
	
	private static final String TAG = "1m_DataFacade ";
	private static final String TAG_LOG = "DataFacade ";
	
	private static final boolean IS_DIRECT_CONTROL = false;
    private static final boolean NEED_ENCRYPT_COMMAND_OF_DIRECT_CONTROL = false;
    
    private static final int MAX_COUNT_TRY_LOCAL_CONNECT_DURING_SERVER_CONNECTION = 5;
    
    /**
     * Five seconds. It is the delay before the first periodic round after onCreate, and also the
     * pause before a round's failed tasks are sent again.
     */
    private static final long START_PERIODICAL_TASKS_DELAY = 5 * 1000;
    
    
    private SharedPreferences sp;
    /**
     * Set by isLogin(). getConfigurationsFromServer() joins this thread first, so configurations
     * are requested only after the user data check has finished.
     */
    private Thread isLoginThread;
    /**
     * Set from outside through setIsServerThreadRun(). offService() waits on it, with no time
     * limit, after stopping the network controller.
     */
    private boolean isServerThreadRun;
    /**
     * Set from outside through setIsGateThreadRun(). offService() waits on it for at most one
     * second.
     */
    private boolean isGateThreadRun;   
    
    /**
     * The preferred route to the system. It is persisted under "service_conn_type" and read back
     * on restart. joinToConfiguration treats null as Gate, and setSystemConnectionType turns null
     * into NoConn before comparing.
     */
    private static ConnectionTypes connectType;  
    
    /**
     * The configuration of the system being connected or controlled. It is static and public, so
     * any thread and other classes may replace it at any time. Many methods dereference it without
     * a check and rely on the caller having set it.
     */
    public static Configuration config;
    
    /**
     * Counts local attempts started by startTryConnectToGateLocally(). onCreate, stopSystem and
     * every internet status change reset it to zero. The start check refuses once the value is
     * above 5, so a run of attempts allows six starts, made at counts 0 through 5.
     */
    private static AtomicInteger countLocalTryConnectDuringServerConnection = new AtomicInteger(0);
    
    public static Security security;
    private static DBManager db;
    private static ClientInterface client;
    private static Context context;
    private static String currentSSID = "";
    private static DataFacade facade;    
    /**
     * Written by getUserDataFromServerByTask() and read by the retry loop in isLogin(). It stays
     * null when the task produced no user.
     */
    private User userDataFromServer;
    /**
     * Holds the text that updateSystem() last set on a structure failure.
     * getConfigurationsFromServer() compares it with that same resource string to decide whether
     * to call stopSystem("").
     */
    private String message = "";
    /**
     * Periodic tasks whose result came back null in the current round. sendTasks() replaces it
     * with a fresh list, and the result handlers append new task objects to it.
     */
    private ArrayList<NetworkTask<?>> failedPeriodicalTasks = new ArrayList<NetworkTask<?>>();
    /**
     * True while a connection to the chosen system is still wanted. stopSystem and
     * configurationJoined clear it, and the join worker and its retry paths check it before trying
     * again.
     */
    private static boolean needConnectToSystem;
    /**
     * Last location that was sent, together with its send time on the next line.
     * sendLocationToServer() uses the pair to throttle reports by distance and by time.
     */
    private static Location prevLocation;
    private static long prevLocationSendingTime;
    /**
     * The last network state name, such as the string form of NetState.WiFi.
     * onInetConnStatusReceived() ignores a status equal to it.
     */
    private static String prevInetConnStatus = "";
    /**
     * The last known boolean value of the alarm channel. setChannelsValuesToClient() compares
     * against it to detect a false-to-true change.
     */
    private boolean prevAlarmValue;
    /**
     * A cooperative stop flag. The connect-by-server and tariff threads check it in their wait
     * loops and return early once another method has set it.
     */
    private static boolean needStopConnectionThread;
    private static boolean isIsTryLocalConnectThreadRunning;
	/**
	 * True while a local connection attempt through connectToGateByIP is running, or while
	 * onCreate reuses a previous gate session. connectToGateByServer and connectToGateByIP both
	 * refuse to start while it is set.
	 */
	private static boolean isConnectByGateRunning;
    /**
     * True while the inner connect thread of connectToGateByServer is working. The join worker
     * waits for it to clear before judging the outcome.
     */
    private static boolean isConnectByServerThreadRunning;
    /**
     * Keeps the loop of startTryConnectToGateLocally() running. stopSystem clears it, and the loop
     * clears it itself once further local attempts are not needed.
     */
    private static boolean needThreadConnectToGateLocallyWork;
    
    /**
     * Set when the last tariff request returned no result. The connect-by-server thread then
     * starts its connection over.
     */
    private static boolean systemTariffInfoTaskFailed;
    /**
     * Set by the outer voice thread in createDefaultVoiceTags and cleared by its inner thread, so
     * only one voice database update runs at a time.
     */
    private static boolean voiceDbUpdating;
    
    /**
     * While true, LocationThread keeps looping. Clearing it is how stopLocationTask() ends that
     * thread.
     */
    private static boolean locationTaskActive;
    private static LocationThread locationThread;
    /**
     * Minimum gap in milliseconds between two location reads that LocationThread passes on for
     * sending.
     */
    private static int locationUpdateTimeout = 60000;
    
    /**
     * Marks a running joinToConfiguration worker. Later calls only refresh the shared config and
     * names, then return. The worker itself clears it when it finishes or hands over to a new
     * worker.
     */
    private static AtomicBoolean confJoinThreadRunning;
    /**
     * Result of the most recent updateSystem() call. Every caller reads it straight after the call
     * to learn whether the configuration was loaded.
     */
    private AtomicBoolean curConfigLoaded;
    
    /**
     * Set by needUpdateApp(); it ends the user data polling loop.
     */
    private boolean needToStop = false;
    /**
     * Set by offService(). tryConnectByServer() then refuses to reconnect.
     */
    private static boolean isWorkAlreadyStopped;
    
    private static boolean gateConfigurationFailed; 
    
    /**
     * False while stopSystem() is running. waitSystemStopping() spins until it turns true again.
     */
    private static boolean isStoppingSystemFinishedWork = true;
    
    /**
     * Set when a local attempt fell back to the server through tryConnectByServer. The join worker
     * then keeps connectType unchanged and stops waiting for the gate thread.
     */
    private static boolean wasCalledTryConnectByServer;
    
    @Override
    public void onCreate() {
        // Sets up the shared static state first, then resumes a previous session when the last
        // instance did not shut down cleanly, then enters the foreground and starts periodic work
        // once the device is activated.
        super.onCreate();
        App.addLog(TAG_LOG + "onCreate() ");
        
        isWorkAlreadyStopped = false;
        confJoinThreadRunning = new AtomicBoolean(false);
        context = getApplicationContext();      
        // Default SharedPreferences hold the restart and reconnect keys used throughout this
        // class.
        sp = PreferenceManager.getDefaultSharedPreferences(this);  
        
		db = new DBManager(getApplicationContext());
		SettingsManager settings = new SettingsManager(getApplicationContext());        
		
		// The activation flag decides how Security is built and, further down, whether periodic
		// server tasks are scheduled.
		boolean isActivated = (Boolean) settings.getSettings(SettingsTabs.ActivationState);		
		security = new Security(getApplicationContext(), isActivated);		
		facade = this;        
        // The client is an emulator that receives this service both as its data source and as its
        // listener, which is why the service passes itself twice.
        client = new ClientInterfaceEmulator(this, this, getApplicationContext());  

        currentSSID = NetworkManager.getWiFiSSID(context);
        
        DataFacade.countLocalTryConnectDuringServerConnection.set(0);
        
        // Seeds prevInetConnStatus with the current network state, so the first broadcast
        // reporting that same state is ignored.
        setCurrentInternetInfo();        
        App.addLog(TAG_LOG + "onCreate() call setConnectedToSystemByGate(false)");
        // Both link flags start cleared, so no code sees a connection left over from an earlier
        // process.
        App.setConnectedToSystemByGate(false, "");
        App.setConnectedToSystemByServer(false, "");
        // The flag is read before it is set to true, so isRestart is true only when the previous
        // instance ended without onDestroy or offService writing false, for example when the
        // system killed the process.
        boolean isRestart = sp.getBoolean("service_need_restart", false);
        
        App.addLog(TAG_LOG + "onCreate() isRestart = " + isRestart + ". " + "Put to pref SERVICE_NEED_RESTART = true");
        sp.edit().putBoolean("service_need_restart", true).apply();
        
        App.addLog(TAG_LOG + "onCreate() call locationProviderChanged() for starting location thread if it's necessary");
        // Starts the location thread when a location provider is enabled in the settings.
        locationProviderChanged();
        
        // Turns on the receivers declared in the manifest; offService turns them off again.
        setEnableReceiversFromManifest(true);               
        
        if (isRestart) {
        	// On a restart any dialog the client still shows is closed first.
        	if (client != null) {
				client.stopDialog(true);
        	}
			// An empty name means no system was being connected when the previous instance
			// stopped.
			String reconnectSystemName = sp.getString("service_reconnect_system_name", ""); 
			if (!reconnectSystemName.equals("")) {
				App.setSystemConnectionState(reconnectSystemName, false);
				// Marks the connection as wanted by the user, which joinToConfiguration and
				// connectToGateByIP require before they do anything.
				App.setUserSetConnectionToSystem(true);
			}
            boolean needToRestartMainActivity = sp.getBoolean("service_need_to_restart_mainactivity", false);
            
            // The stored type comes from saveConnToPref or offService, and "Gate" is the default
            // when nothing was stored.
            connectType = ConnectionTypes.valueOf(sp.getString(
                    "service_conn_type", "Gate"));
           
            ArrayList<Configuration> tmpConfigs = null;
            tmpConfigs = db.getConfigurations();            
            App.addLog(TAG_LOG + "onCreate() connectType = " + connectType + 
            		" systemName = " + reconnectSystemName + 
            		" needToRestartMainActivity = " + needToRestartMainActivity);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context. The
            // client then receives every stored configuration, without choosing a default system.
            if (needToRestartMainActivity) {
    			Intent newIntent = new Intent(this, MainActivity.class);
    			App.addLog(TAG_LOG + "onCreate() connectType call startActivity()");
    			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(newIntent);
                App.addLog(TAG_LOG + "onCreate() connectType restart call client.setAllConfigs(tmpConfigs).size() = " + tmpConfigs.size());
                client.setAllConfigs(tmpConfigs, false);
            }
            
            config = null;
            // Picks the stored configuration whose system name equals the reconnect name; null
            // entries are skipped and the first match wins.
            for (Configuration c : tmpConfigs) {
				if (c == null) {
					continue;
				}
				App.addLog(TAG_LOG + "onCreate() current system from tmpConfigs = " + c.getSystem().getName()
						.equals(reconnectSystemName));
				if (c.getSystem().getName().equals(reconnectSystemName)) {
					setConfigInDataFacadeAndMainActivity(c);
					break;
				}            	
            }
            
            if (config != null) {
                // onTaskRemoved stored whether a gate link existed. On API levels above 19 the
                // service then reconnects through the server first, and connectToGateByServer
                // switches back to Gate about five seconds after it succeeds.
                boolean wasOnTaskRemoved = sp.getBoolean("was_on_task_removed", false);
                if (wasOnTaskRemoved && Build.VERSION.SDK_INT > 19) {
                	connectType = ConnectionTypes.Server;
                	App.addLog(TAG_LOG + "onCreate 1 set connectType = " + connectType);
                }
                
                // When the phone is still on the system's Wi-Fi with a valid gate session key and
                // the system was being connected before, the previous session key is reused
                // instead of running a full join.
                if (canLocallyWorkWithoutReconnect() && needLocallyConnect()) {
                    // Set before the gate call, so other connect paths see a local attempt in
                    // progress and stay out.
                    isConnectByGateRunning = true;
                    GateController.getInstance(context, facade).
                    	tryWorkLocallyWithPrevSessionKey(config.getSystem().getGateID());
                } else {
                    App.addLog(TAG_LOG + "onCreate() call joinToConfiguration to system " + config.getSystem().getName());
                    joinToConfiguration(config);
                }
            }
        }
        // The foreground notification opens MainActivity when tapped; startForeground with id 2
        // keeps the service in the foreground.
        if (context != null) {
			App.addLog(TAG_LOG + "onCreate() creating notification");
	        Intent intent = new Intent(context, MainActivity.class);
	        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,0);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	        builder.setSmallIcon(R.drawable.ic_disconnected).setAutoCancel(false)
	        .setContentText("").setWhen(System.currentTimeMillis())
	        .setContentTitle(context.getResources().getString(R.string.notifMain))
	        .setDefaults(32)
	        .setContentIntent(pi);
	        startForeground(2, builder.getNotification());
        }

        boolean activationState = (Boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState);
        
        // Periodic tasks (user data, system list, time) start five seconds after creation, and
        // only on an activated device.
        if (activationState) {
        	startPeriodicalTaskSending(DataFacade.START_PERIODICAL_TASKS_DELAY);
        }
        
        initSpeakerIfNecessary();
        
    	App.addLog(TAG_LOG + "onCreate() call client.onServiceCreated()");
    	
    	// The client is told last, after the restore, notification and scheduling steps have run.
    	client.onServiceCreated();
    }
   
    /**
     * Touches the Speaker singleton at service start, so it exists before the first use.
     */
    private void initSpeakerIfNecessary() {
    	Speaker.getInstance();    	
    }
    
	/**
	 * True only when Wi-Fi is available, the current SSID equals the system's stored SSID or the
	 * core service is running, and the gate session key for this gate is still current. A null
	 * config gives false.
	 */
	private boolean canLocallyWorkWithoutReconnect() {
    	if (config == null) {
    		return false;
    	}
    	String SSID = (String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID);
    	boolean isAlreadyConnectedToSystemByGate = 
    			GateController.isSessionKeyActual(config.getSystem().getGateID());    	
		if (NetworkManager.isWiFiAvailable(context) &&
				(NetworkManager.getWiFiSSID(context).equals(SSID) || OsHelper.isCoreServiceRunning()) && 
					isAlreadyConnectedToSystemByGate) {
			return true;
		} 
		return false;
    }
    
    /**
     * True when the configuration allows gate connections and its system was the connected or the
     * trying system saved in preferences. An empty system name never counts as a match.
     */
    private boolean needLocallyConnect() {
    	if (config == null) {
    		return false;
    	}
    	Boolean canConnectOnLocalNet = ConnectionInformator.canConnectToConfigByGate(config);
    	
    	String systemName = config.getSystem().getName();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DataFacade.context);
    	String connectedSystem = sp.getString("service_connected_system_name", "");
    	String tryConnectSystem = sp.getString("service_try_connect_system_name", "");
    	boolean isCurrentSystemConnected = !systemName.equals("") &&
    			(connectedSystem.equals(systemName) || tryConnectSystem.equals(systemName));
		if (canConnectOnLocalNet && isCurrentSystemConnected) {
			return true;
		} 
		return false;

    }
    
    /**
     * Checks the activation flag again, because onActivation calls this too; it then sets the
     * repeating alarm and sends a first round after the given delay.
     */
    private void startPeriodicalTaskSending(long startDelay) {
    	boolean activationState = (Boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState); 
		if(activationState){
			PeriodicalTasksAlarmReceiver.setAlarm(context);		
			App.addLog(TAG_LOG + "startPeriodicalTaskSending() call sendPeriodicalTasksWithStartDelay()");
			sendPeriodicalTasksWithStartDelay(startDelay);
		}
    }
    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then finds
     * "service_need_restart" still true and resumes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	readFlags(flags);
        return START_STICKY;
    }

    /**
     * Only logs the redelivery and retry start flags; they do not change behaviour.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
        	App.printDebugLogToConsole(TAG, "START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
        	App.printDebugLogToConsole(TAG, "START_FLAG_RETRY");
        }
    }

	@Override 
	public void isActivated() {
		SettingsManager settings = new SettingsManager(getApplicationContext());
		Boolean isActivated = (Boolean) settings.getSettings(SettingsTabs.ActivationState);
		client.wasActivated(isActivated);
	}

    @Override
    public void connectToGateByServer() {
        App.addLog("DataFacade connectToGateByServer() isConnectByServerThreadRunning = " + isConnectByServerThreadRunning +
                " App.isConnectedToSystemByServer() = " + App.isConnectedToSystemByServer());

        // A configuration without a channel list cannot be shown, so it is marked structure-failed
        // and the user is asked to update.
        if (config != null && config.getSystem().getChanellsList() == null) {
            config.setStructureFailed(true);
            MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
            return;
        }

        if (!ConnectionInformator.canConnectToConfigByServer(config)) {
            App.addLog("DataFacade connectToGateByServer() RETURN, banned connect to config by server");
            return;
        }

        // Returns when there is no usable config, another attempt is running, the server link is
        // already up, no system is being tried or the user has not asked for a connection.
        if (facade.config == null || facade.config.getSystem().getChanellsList() == null || isConnectByServerThreadRunning || isConnectByGateRunning ||
                App.isConnectedToSystemByServer() || App.getTryConSystemName().equals("") || !App.isUserSetConnectionToSystem()) {
            return;
        }

        if (facade.config != null) {
            App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() config.getMessageList().size = " + facade.config.getMessageList().size());

        for (ConfigMessage curMes : facade.config.getMessageList()) {
            App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() curMes = " + curMes.getMessageID() + ", text = " + curMes.getMessageText());
        }
        }

        // The outer thread only sets the trying name and the server flag before starting the inner
        // thread, so the caller is not held up by the connection itself.
        final Thread startConnectToGateByServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                App.addLog("DataFacade connectToGateByServer() startConnectToGateByServerThread() run()");

                if (facade.config != null && facade.config.getSystem() != null && facade.config.getSystem().getName() != null) {
                    App.setTryConSystemName(facade.config.getSystem().getName());
                    NetworkController.setIsUserSetServerConnection(true);

                }

                Thread connectThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        App.addLog("connectToGateByServer() run connectThread ");

                        // Cleared on every exit path below, because joinToConfiguration and later
                        // calls of this method wait for it.
                        isConnectByServerThreadRunning = true;
                        // connectionToServerFailed is used here only to show the "connecting by
                        // server" text.
                        MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectingToGateByServer));

                        if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {/*No allowed Internet connection*/
                            App.addLog("connectToGateByServer() connectThread = " + hashCode() + " " + context.getResources().getString(R.string.notifNoAllowedInternetConnection));

                            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifNoAllowedInternetConnection));
                        } else {
                            if (facade.config != null && !facade.config.getStructureFailed()) {
                                App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() connectThread = " + hashCode() + "call getTariffsOfAllSystemsFromServerAndSaveThemToDb()");

                                // Tariffs of every stored system are refreshed before the
                                // permission checks below, so those checks see current data.
                                if (getTariffsOfAllSystemsFromServerAndSaveThemToDb()) {
                                    App.addLog("DataFacade connectToGateByServer() connectThread all tariffs has been update successfully");
                                } else {
                                    App.addLog("DataFacade connectToGateByServer() connectThread some tariff updating failed");
                                }

                                // Another method asked the connection threads to stop while the
                                // tariffs were loading.
                                if (needStopConnectionThread) {
                                    isConnectByServerThreadRunning = false;
                                    return;
                                }

                                // The tariff request produced no result, so the whole connection
                                // starts over. The flag is cleared first, because the new call
                                // would otherwise be refused by its guard.
                                if (systemTariffInfoTaskFailed) {
                                    isConnectByServerThreadRunning = false;
                                    connectToGateByServer();
                                    return;
                                }


                                byte gateID[] = facade.config.getSystem().getGateID();

                                // Without remote control or remote monitoring permission in the
                                // tariff there is nothing to do over the server, so the attempt
                                // ends with a toast.
                                if (!PermissionsHelper.canRemoteControl(gateID) && !PermissionsHelper.canRemoteMonitor(gateID)) {
                                    isConnectByServerThreadRunning = false;
                                    String msg = context.getResources().getString(R.string.controlAndMonitorBannedBySystemTariffText);

                                    MivoLinNotificationManager.showErrToast(context, msg);

                                    App.addLog("DataFacade connectToGateByServer() connectThread " + msg);
                                    return;
                                }

                                App.addLog("DataFacade connectToGateByServer() connectThread system = " + facade.config.getSystem().getName());

                                ConnectToGateByServerTask connectTask = new ConnectToGateByServerTask(facade.config.getSystem().getGateID(), facade.config);
                                NetworkController controller = null;

                                try {
                                    // An InvalidSubjectDNNameException from the controller ends
                                    // the attempt and shuts the service down through
                                    // showHackerAttack().
                                    controller = NetworkController.getInstance(context, facade);
                                } catch (InvalidSubjectDNNameException e) {
                                    e.printStackTrace();
                                    isConnectByServerThreadRunning = false;
                                    showHackerAttack();
                                    return;
                                }

                                if (controller != null) {
                                    // A non-root, immediate-disconnect mode bound to this
                                    // configuration is set before the controller starts, so the
                                    // connection uses these settings.
                                    controller.setRoot(false);
                                    controller.setNecessityDefferedDisconnect(false);
                                    controller.setConfiguration(facade.config);
                                    client.setConfig(facade.config.getSystem().getName());
                                    NetworkController.setIsUserSetServerConnection(true);

                                    // The controller starts only when it is neither connected nor
                                    // already starting, so a link kept for other tasks is reused.
                                    if (!controller.isConnectToServer() && !NetworkController.isConnectionThreadWorking()) {
                                        App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() connectThread call controller.start()");
                                        controller.start();
                                    }

                                    // Waits at most 20000 ms, checking every 10 ms, for the server
                                    // link or for a stop request.
                                    long startTime = System.currentTimeMillis();

                                    needStopConnectionThread = false;

                                    while (!controller.isConnectToServer() && startTime + 20000 > System.currentTimeMillis() && !needStopConnectionThread) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (needStopConnectionThread) {
                                        isConnectByServerThreadRunning = false;
                                        return;
                                    }

                                    // After 20 seconds without a link the controller is stopped
                                    // and the attempt ends; the join worker decides whether to
                                    // retry.
                                    if (!controller.isConnectToServer()) {
                                        App.addLog("DataFacade connectToGateByServer() connectThread no connection after 20 sec, ");
                                        isConnectByServerThreadRunning = false;
                                        controller.stop(false);
                                        return;
                                    }
                                    controller.addTask(connectTask);
                                    App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask was added");
                                    // The short pause lets the controller pick up the task before
                                    // its result is first read.
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ConnectToGateByServerTaskResult connectResult = null;

                                    // Cleared again here, because the connection wait above may
                                    // have ended before any stop was requested.
                                    needStopConnectionThread = false;

                                    // Polls every 500 ms until the result says connected, the
                                    // controller drops the task, or a stop is requested.
                                    // ConfigurationFailed only notifies the user and polling
                                    // continues; ActivationStateException deactivates the device
                                    // and ends the thread.
                                    while ((connectResult == null || !connectResult.isConnection()) && controller.isTaskLive(connectTask) && !needStopConnectionThread) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            connectResult = connectTask.getResult();
                                        } catch (ConfigurationFailed configurationFailed) {
                                            if (connectResult != null) {
                                                connectResult.setConnection(false);
                                            }
                                            App.addLog("DataFacade connectToGateByServer() connectThread configurationFailed система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            configurationFailed.printStackTrace();
                                            MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notifConfigFailed));
                                        } catch (ActivationStateException e) {
                                            isConnectByServerThreadRunning = false;
                                            App.addLog("DataFacade connectToGateByServer() connectThread this device isn't activated");
                                            onActivationStateFailed();
                                            e.printStackTrace();
                                            return;
                                        }
                                    }

                                    if (needStopConnectionThread) {
                                        isConnectByServerThreadRunning = false;
                                        return;
                                    }

                                    App.addLog("DataFacade connectToGateByServer() connectThread result = " + connectResult +
                                            " connectTaskLive = " + controller.isTaskLive(connectTask) + " activationState = true");

                                    // No result at all: the user is notified, the thread waits two
                                    // seconds and the whole connect sequence starts again.
                                    if (connectResult == null) {
                                        App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask не выполнена. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion() + ". Call connectToGateByServer() one more time");
                                        MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectToGateByServerFailed));
                                        try {
                                            Thread.sleep(2 * 1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        isConnectByServerThreadRunning = false;
                                        connectToGateByServer();
                                        return;
                                    } else if (connectResult.isConnection()) {
                                        App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                        Configuration tempConf = connectResult.getConfiguration();
                                        ConfigHelper.copyChannelsValueActiveAndPermissions(tempConf, facade.config);
                                        DBManager db = new DBManager(context);
                                        db.updateConfig(facade.config);
                                        MivoLinNotificationManager.getInstance(context).connectToGateByServer(facade.config.getSystem().getName());

                                        controller.setConfiguration(facade.config);
                                        client.setConfig(facade.config.getSystem().getName());
                                        App.setConnectedToSystemByServer(true, facade.config.getSystem().getName());
                                        onSystemConnected(facade.config.getSystem().getName());

                                        // After a user swipe-away with a gate link, the service
                                        // reconnected through the server only to restore the
                                        // session. After five seconds it drops the server link and
                                        // rejoins through the gate.
                                        boolean wasOnTaskRemoved = sp.getBoolean("was_on_task_removed", false);

                                        if (wasOnTaskRemoved) {
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            sp.edit().putBoolean("was_on_task_removed", false).apply();
                                            stopSystem(facade.config.getSystem().getName());
                                            connectType = ConnectionTypes.Gate;
                                            App.addLog("DataFacade connectToGateByServer 1 set connectType = " + String.valueOf(connectType));
                                            isConnectByServerThreadRunning = false;
                                            joinToConfiguration(facade.config);
                                            return;
                                        }
                                    } else {/*Not needed device state*/
                                        // Element 1 of the state array is the gate state byte that
                                        // the three branches below test.
                                        Object deviceState[] = connectTask.getOut().getGateStateFromServer();
                                        byte curStateGate = (Byte) deviceState[1];

                                        App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() НС не перешел в нужный режим или версия системы не совпадает gateState = " + curStateGate);
                                        // Example: with a state byte of 0x05, bit 0x80 is clear,
                                        // so the system description is updated from the server,
                                        // the fresh config is reloaded from the database and the
                                        // connection starts over.
                                        if ((curStateGate & 0x80) == 0) {/*Gate state mistake (Update system)*/
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена.Версия системы не совпадает, вызов обновления системы. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            updateSystem(facade.config.getSystem(), true);
                                            DBManager db = new DBManager(context);
                                            for (Configuration curConf : db.getConfigurations()) {
                                                if (facade.config.getSystem().getName().equals(curConf.getSystem().getName())) {
                                                    setConfigInDataFacadeAndMainActivity(curConf);
                                                    break;
                                                }
                                            }
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена. Переподключение - система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            isConnectByServerThreadRunning = false;
                                            connectToGateByServer();
                                            return;
                                        } else if ((curStateGate & 0x3F) == 0) {
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена, но НС остался в обычном режиме - биллинг запретил. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectToGateByServerFailed));
                                            controller.stop(false);
                                        } else {
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена, но НС не перешел в режим прямого управления - шлюз. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectToGateByServerFailed));
                                            controller.stop(false);
                                        }
                                    }
                                }
                            } else if (facade.config == null) {
                                App.addLog("DataFacade connectToGateByServer() connectThread facade.config == null");
                            } else {
                                App.addLog("DataFacade connectToGateByServer() connectThread StructureFailed");
                            }
                        }

                        // Reached on every path that does not return early; it lets waiting
                        // callers and the join worker continue.
                        isConnectByServerThreadRunning = false;
                        App.addLog("DataFacade connectToGateByServer() stop connectThread = " + hashCode());
                    }
                });
                connectThread.setDaemon(true);

                App.addLog("DataFacade connectToGateByServer() start connectThread");

                connectThread.start();
            }
        });

        startConnectToGateByServerThread.setDaemon(true);

        App.addLog("DataFacade connectToGateByServer()  before while (isConnectThreadRunning)");
        // Blocks the calling thread, polling every 100 ms, until no earlier connect thread is
        // running, so two connect threads do not overlap.
        while (isConnectByServerThreadRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        App.addLog("DataFacade connectToGateByServer() start startConnectToGateByServerThread");
        startConnectToGateByServerThread.start();
    }

	/**
	 * Запрос у сервера тарифов всех систем из бд и сохранение полученных тарифов в бд
	 * @return - true, если тарифы всех систем были получены
	 */
	private boolean getTariffsOfAllSystemsFromServerAndSaveThemToDb() {
		// Asks the server for the tariff of every stored system in turn. Each tariff received is
		// saved, and a single missing tariff makes the result false. PermissionsHelper reloads its
		// tariffs from the database after the loop, so it sees every tariff saved in this pass.
		App.printDebugLogToConsole("1m_DataFacade ", "getTariffsOfAllSystemsFromServerAndSaveThemToDb() ");
		SystemTariff tariff;
		ArrayList<Configuration> configurations = ConfigHelper.getConfigsFromDB();

		boolean isAllUptodate = true;
		for (Configuration currConfiguration : configurations) {
			tariff = getSystemTariffFromServer(currConfiguration.getSystem().getGateID());

			if (tariff != null) updateTariffInDb(tariff);

			else {
				isAllUptodate = false;
			}
		}

		PermissionsHelper.updateTariffsFromDB();

		return isAllUptodate;
	}

	/**
	 * Returns the tariff of one gate, or null. Each call clears systemTariffInfoTaskFailed first,
	 * so after a loop over several systems the flag describes only the last call.
	 */
	private SystemTariff getSystemTariffFromServer(byte[] gateId) {
		App.addLog("DataFacade getSystemTariffFromServer() ");
		systemTariffInfoTaskFailed = false;

		SystemTariff result = null;
		final SystemTariffInfoTask tarifInfoTask = new SystemTariffInfoTask(gateId);
		NetworkController controller = null;

		try {
			controller = NetworkController.getInstance(context, facade);
		}
		catch (InvalidSubjectDNNameException ignored) {
			ignored.printStackTrace();

			needStopConnectionThread = true;
			showHackerAttack();
		}

		if (controller != null) {
			controller.setRoot(false);
			controller.setNecessityDefferedDisconnect(false);
			controller.setConfiguration(config);
			// Uses the static config, so a current configuration must be set before tariffs are
			// fetched.
			client.setConfig(config.getSystem().getName());
			App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() isConnectToServer() = " +
					controller.isConnectToServer() + ", isConnectionThreadWorking() = " + NetworkController.isConnectionThreadWorking());

			if (!controller.isConnectToServer() && !NetworkController.isConnectionThreadWorking()) {
				App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() call controller.start()");
				controller.start();
			}

			long startTime = System.currentTimeMillis();
			needStopConnectionThread = false;
			App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() before while waiting connection");
			// Waits at most 20 seconds, checking every 10 ms, for the server link.
			while (!controller.isConnectToServer() && startTime + 20000 > System.currentTimeMillis() && !needStopConnectionThread) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}
			}
			App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() after while waiting connection, isConnectToServer() = " +
					controller.isConnectToServer() );

			if (controller.isConnectToServer()) {
				StringBuilder sb = new StringBuilder();
				controller.addTask(tarifInfoTask);
				App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
						"SystemTarifInfoTask" + " was added");

				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}

				boolean activationState = true;
				needStopConnectionThread = false;
				// Polls every 500 ms until a tariff arrives, the task is dropped or a stop is
				// requested. ConfigurationFailed returns null at once; ActivationStateException
				// deactivates the device and returns null.
				while (result == null && controller.isTaskLive(tarifInfoTask) && !needStopConnectionThread) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}

					try {
						result = tarifInfoTask.getResult();
					}
					catch (ConfigurationFailed configurationFailed) {
						sb.append("system  = "+ config.getSystem().getName() + ", ver = " + config.getSystem().getSystemVersion());
						App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
								"configurationFailed " + sb.toString());
						configurationFailed.printStackTrace();
						return null;
					}
					catch (ActivationStateException ignored) {
						needStopConnectionThread = true;

						App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
								"this device isn't activated");

						onActivationStateFailed();
						ignored.printStackTrace();
						return null;
					}
				}
				sb.setLength(0);
				sb.append("result = " + result + ' ');
				sb.append("tarifTaskLive = " + controller.isTaskLive(tarifInfoTask) + ' ');
				sb.append("activationState = " + activationState);
				App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
						sb.toString());

				// Only a missing result after the task ended sets the flag; the early returns
				// above leave it cleared.
				if (result == null)	systemTariffInfoTaskFailed = true;
				return result;
			}
			else {
				// With no link after 20 seconds the controller is stopped and null is returned,
				// without setting the failure flag.
				App.addLog("DataFacade getSystemTariffFromServer() no connection after 20sec, call controller.stop()");
				controller.stop(false);
			}
		}

		return result;
	}

	/**
	 * A new DBManager is used here rather than the shared db field.
	 */
	private void updateTariffInDb(SystemTariff tariff) {
		DBManager db = new DBManager(context);
		db.updateTariff(tariff);
	}

	/**
	 * Lets other classes ask for one more server connection attempt, unless a stop of the
	 * connection threads is pending.
	 */
	public void needConnectToGateByServerOneMoreTime() {
		if (!needStopConnectionThread) {
			App.addLog("DataFacade  needConnectToGateByServerOneMoreTime() call connectToGateByServer()");
			connectToGateByServer();
		}
	}

	
	@Override
	public void onActivation(String code) {
		final String codeP = code;
		DaemonThread activationThread = new DaemonThread(new Runnable() {
			@Override
			public void run() {
				final String code = codeP;
				String msg = "DataFacade onActivation()";
				App.addLog(msg);
				boolean isActivationTaskSuccess = false;

				// Without an allowed internet connection the activation is not attempted, and the
				// client gets no answer.
				if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
					msg = "DataFacade onActivation() Internet connection is absent";
					App.addLog(msg);
					return;
				}

				NetworkController controller = null;
				try {
					controller = NetworkController.getInstance(context, facade);
					// Any current connection is stopped first so that activation starts a new one.
					// Root mode is set before start, so that the new connection is made in it.
					controller.stop(false);
				}
				catch (InvalidSubjectDNNameException ignored) {
					ignored.printStackTrace();
					showHackerAttack();
					return;
				}

				controller.setRoot(true);
				App.printDebugLogToConsole("1m_DataFacade ", "onActivation() 0 call controller.start()");
				controller.start();

				if (!awaitServerConnection(controller)) {
					return;
				}

				// If the key cannot be generated it stays null and is still handed to the
				// controller and the task.
				SecretKey secretKey = null;
				try {
					secretKey = Security.generateSecretKey();
				} catch (IOException ignored) {
					ignored.printStackTrace();
				}
				controller.setSecretKey(secretKey);
				final ActivationTask activationTask = new ActivationTask(code, secretKey);
				controller.addTask(activationTask);
				msg = "DataFacade onActivation() ActivationTask was added";
				App.addLog(msg);

				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}

				// Polls every 100 ms until the task returns a result or the controller drops it.
				Boolean result = null;
				while (result == null && controller.isTaskLive(activationTask)) {
					result = activationTask.getResult();

					try {
						Thread.sleep(100);
					}
					catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}
				msg = "DataFacade onActivation() ActivationTask result=" + result;
				App.addLog(msg);

				// No answer from the server: the user is notified, the dialog closes, and the
				// controller is told the next disconnect comes from outside.
				if (result == null) {
					MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
							getResources().getString(R.string.notifActivationTaskFailed));
					client.stopDialog(false);
					controller.setIsOuterDisconnectCommand(true);
					return;
				}

				// A false result means the server rejected the code; the client is told and the
				// thread ends.
				if (!result) {
					client.stopDialog(true);
					client.activateAnswer(ExceptionMessages.ResultFailed);
					return;
				}
				else isActivationTaskSuccess = true;

				// Gives the server up to 10 seconds to close the link after activation, checking
				// every 100 ms.
				long startTime = System.currentTimeMillis();
				while (controller.isConnectToServer() && startTime + 10000 > System.currentTimeMillis()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}

				// If the link is still open after that wait it is restarted here, so the
				// certification runs on a new connection.
				if (controller.isConnectToServer()) {
					controller.stop(false);
					App.printDebugLogToConsole("1m_DataFacade ", "onActivation() call controller.start()");
					controller.start();
				}

				// The reconnection is awaited as the first connection.
				if (!awaitServerConnection(controller)) {
					return;
				}

				if (isActivationTaskSuccess) {
					final CertificationTask certificationTask = new CertificationTask();
					controller.addTask(certificationTask);
					msg = "DataFacade onActivation() CertificationTask was added";
					App.addLog(msg);

					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}

					// Polls every 10 ms, with no time limit, while the certification task is
					// alive. An activation error deactivates the device and ends the thread.
					Boolean res = null;
					while (res == null && controller.isTaskLive(certificationTask)) {
						try {
							res = certificationTask.getResult();
						}
						catch (ActivationStateException ignored) {
							msg = "DataFacade onActivation() this device isn't activated";
							App.addLog(msg);

							onActivationStateFailed();
							ignored.printStackTrace();
							return;
						}

						try {
							Thread.sleep(10);
						}
						catch (InterruptedException ignored) {
							ignored.printStackTrace();
						}
					}


					msg = "DataFacade onActivation() CertificationTask result=" + res;
					App.addLog(msg);

					// No certification answer: the user is notified, the dialog closes and the
					// next disconnect is marked as external.
					if (res == null) {
						MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
								getResources().getString(R.string.notifCertificateTaskFailed));
						client.stopDialog(false);
						controller.setIsOuterDisconnectCommand(true);
					}
					else if (res) {
						// Leaving root mode with an external disconnect makes the controller drop
						// the link; the two loops below wait, with no time limit, first for the
						// drop and then for the reconnection.
						controller.setIsOuterDisconnectCommand(true);
						controller.setRoot(false);

						while (controller.isConnectToServer()) {
							try {
								Thread.sleep(10);
							}
							catch (InterruptedException ignored) {
								ignored.printStackTrace();
							}
						}

						while (!controller.isConnectToServer()) {
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException ignored) {
								ignored.printStackTrace();
							}
						}
						msg = "DataFacade onActivation() CertificationTask - переподключились!";
						App.addLog(msg);

						// The certification result is stored as the activation state and read
						// back, so the client's answer matches what was written.
						SettingsManager sManager = new SettingsManager(context);
						sManager.writeSettings(SettingsTabs.ActivationState, res);

						if ((boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState)) {
							client.activateAnswer(ExceptionMessages.ResultOk);
							App.addLog("DataFacade onActivation() call startPeriodicalTaskSending");
							// An activated device starts periodic tasks at once, and the voice
							// database is removed so it gets rebuilt.
							startPeriodicalTaskSending(0);
							removeVoiceDB();
						}
						else client.activateAnswer(ExceptionMessages.ResultFailed);

						client.stopDialog(true);
					}
				}
			}

			/**
			 * Waits up to 60000 ms, polling every 100 ms, for the server connection; without it
			 * shows the activation error and returns false.
			 */
			private boolean awaitServerConnection(NetworkController controller) {
				long startTime = System.currentTimeMillis();
				while (!controller.isConnectToServer() && startTime + 60000 > System.currentTimeMillis()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}
				if (!controller.isConnectToServer()) {
					MivoLinNotificationManager.showErrToast(context,
							context.getResources().getString(R.string.activationToastError));
					return false;
				}
				return true;
			}
		});

		activationThread.start();
	}

	@Override
	public void isLogin() {
		isLoginThread = new Thread( new Runnable() {
			@Override
			public void run() {
				App.addLog("DataFacade isLogin() ");
				
				if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
					App.addLog("DataFacade isLogin() нет доступа к Интернет, данные пользователя (логин и пароль) не запрашивались");
					boolean loginState = (boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.LoginState);
					client.wasLogin(loginState, false);
					return;
				}

				userDataFromServer = null;
				// Example: if all three attempts fail, the loop sleeps after each one, adding 15
				// seconds to the polling time before it gives up.
				int attemptCount = 3;
				for (int i = 0; i < attemptCount && userDataFromServer == null; i++) {
					App.printDebugLogToConsole("1m_DataFacade ", "isLogin() call getUserDataFromServerByTask(), attempt = " + i);
					getUserDataFromServerByTask();
					if (userDataFromServer == null) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ignored) {
							ignored.printStackTrace();
						}
					}
				}
				App.addLog("DataFacade isLogin() UserDataTask result=" + (userDataFromServer != null));

				boolean doClientAlreadyLogin = false;
				boolean isLoginSuccess = true;

				// A settings read that fails leaves doClientAlreadyLogin false.
				try {
					doClientAlreadyLogin = (boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.LoginState);
				}
				catch (Exception ignored) {}

				// The server copy is checked against the stored user and then stored. A failed
				// check marks the session as not logged in.
				if (userDataFromServer != null) {
					AuthorizationManager auth = new AuthorizationManager(context);
					isLoginSuccess = auth.verifyUser(new User(userDataFromServer.getLogin(), userDataFromServer.getPassword(), false));
					auth.setUser(userDataFromServer);
					doClientAlreadyLogin = doClientAlreadyLogin && isLoginSuccess;
				}
				
				App.printDebugLogToConsole("1m_DataFacade ", "isLogin() UserDataTask has been completed!");
				// The client hears back only when the stored credentials no longer match;
				// configurations are loaded in either case.
				if (!isLoginSuccess) client.wasLogin(doClientAlreadyLogin, true);
				getConfigurationsFromServer();
			}
		});
		isLoginThread.setDaemon(true);
		isLoginThread.start();
	}

	/**
	 * Adds a UserDataTask and polls, with no time limit, until a user arrives, the task is dropped
	 * or needToStop is set. The outcome is left in userDataFromServer.
	 */
	private void getUserDataFromServerByTask() {
		App.printDebugLogToConsole("1m_DataFacade ", "getUserDataFromServerByTask()");
		
		NetworkController controller = null;
		try {
			controller = NetworkController.getInstance(context, facade);
		}
		catch (InvalidSubjectDNNameException ignored) {
			ignored.printStackTrace();
			showHackerAttack();
			return;
		}
		controller.setRoot(false);

		// Starts the controller only when it is neither connected nor connecting.
		if (!controller.isConnectToServer() && !NetworkController.isConnectionThreadWorking()) {
			App.printDebugLogToConsole("1m_DataFacade ", "getUserDataFromServerByTask() call controller.start()");
			controller.start();
		}

		userDataFromServer = null;

		final UserDataTask userDataTask = new UserDataTask();
		controller.addTask(userDataTask);
		App.addLog("DataFacade getUserDataFromServerByTask() UserDataTask was added");

		// The first read comes half a second after the task was added, then every 10 ms.
		try {
			Thread.sleep(500);
		} catch (InterruptedException ignored) {
			ignored.printStackTrace();
		}

		while (userDataFromServer == null && controller.isTaskLive(userDataTask) && !needToStop) {
			try {
				userDataFromServer = userDataTask.getResult();
			}
			catch (ActivationStateException ignored) {
				// An activation error clears the user, deactivates the device and returns.
				userDataFromServer = null;
				App.addLog("DataFacade getUserDataFromServerByTask() this device isn't activated");
				onActivationStateFailed();
				ignored.printStackTrace();
				return;
			}

			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ignored) {
				ignored.printStackTrace();
			}
		}
	}

	@Override
	public void onLogin(String login, String password, boolean toRememberLogin) {
		App.addLog("DataFacade onLogin() ");
		if(security.checkLogin(login, password)) {
			try {
				client.setConfig("_systemName_config_to_null_");
				client.loginAnswer(ExceptionMessages.ResultOk, NetworkController.getInstance(context, facade).isConnectToServer());
				// After a successful login the notification shows that no system is connected.
				MivoLinNotificationManager.getInstance(context).disconnectedFromAllSystems();
			}
			catch (InvalidSubjectDNNameException ignored) {
				ignored.printStackTrace();
				showHackerAttack();
			}
			// The remember-login choice is written only when the login succeeded.
			new SettingsManager(getApplicationContext()).writeSettings(SettingsTabs.LoginState, toRememberLogin);
		}
		else {
			try {
				client.loginAnswer(ExceptionMessages.ResultFailed, NetworkController.getInstance(context, facade).isConnectToServer());
			}
			catch (InvalidSubjectDNNameException ignored) {
				ignored.printStackTrace();
				showHackerAttack();
			}
		}
	}

	@Override
	public void getAllConfigs() {
		App.addLog("DataFacade getAllConfigs() db.getConfigurations().size() = " + db.getConfigurations().size());
		final ArrayList<Configuration> ret = db.getConfigurations();

		Set<String> configSystemSet = new HashSet<>();
		Set<String> systemSet  = new HashSet<>();
		systemSet.addAll(App.getAllSystemsNames());

		// Example: with "A" and "B" in the database and "B" and "C" in App, "A" is added and "C"
		// removed, which leaves "A" and "B".
		for (Configuration currConfig : ret) {
			if (!systemSet.contains(currConfig.getSystem().getName())) App.addSystem(currConfig.getSystem().getName());
			configSystemSet.add(currConfig.getSystem().getName());
		}
		for (String currSystem : systemSet) {
			if (!configSystemSet.contains(currSystem)) App.removeSystem(currSystem);
		}

		// A default system is used when there is exactly one configuration, or when the
		// UseDefaultSystem setting is on.
		boolean needToUseDefaultSystem = ret.size() == 1 || (boolean) new SettingsManager(context).getSettings(SettingsTabs.UseDefaultSystem);

		client.setAllConfigs(ret, needToUseDefaultSystem);
	}


    private void joinToConfiguration(final Configuration conf) {
        // Starts, or refreshes, the connection worker for a configuration. While a worker is
        // running, later calls only update config, the trying name and the client, which the
        // running worker reads on its next step.
        App.addLog("DataFacade joinToConfiguration()" +
                " App.getState() = " + App.getState() +
                ", user set connection to system = " + App.isUserSetConnectionToSystem());

        SettingsManager sm = new SettingsManager(context);
        // Despite its name, this flag holds the activation state; joining is refused on a device
        // that is not activated.
        boolean showAlarmNotifs = (boolean) sm.getSettings(SettingsTabs.ActivationState);

        // Joining happens only while the app is in the Controlling state, the device is activated
        // and the user has asked for a connection.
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


            // A configuration that allows neither a gate nor a server connection is not joined.
            if (!configCanConnectToGate && !configCanConnectToServer) {
                return;
            }

            client.onStartSystemConnecting(config.getSystem().getName());

        } else {
            return;
        }

        App.addLog("DataFacade joinToConfiguration()" +
                " is joinToConfiguration() already running = " + confJoinThreadRunning.get()
        );

        // The trying name, the wanted flag and the client's config are set even when a worker is
        // already running, so that worker picks up the new target.
        App.setTryConSystemName(config.getSystem().getName());

        needConnectToSystem = true;

        if (client != null) {
            client.setConfig(config.getSystem().getName());
        }

        // Only one worker runs; the flag is raised here before the thread starts, so a call that
        // arrives in the meantime also returns.
        if (confJoinThreadRunning.get()) {
            return;
        }

        confJoinThreadRunning.set(true);

        // Records whether the alarm counts as already shown: true when the system has no security
        // section or its alert status value is true. removeAlarmMessageIfAlarmWasShownAlready()
        // later drops the alarm copy (id -1) on this basis. A failed lookup is only printed.
        try {
            Configuration dbConf = (new DBManager(context)).getConfiguration(
                    config.getSystem().getName());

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


                // connectType is read once, so changes made by other threads during this attempt
                // do not switch route part-way.
                ConnectionTypes localThreadConnectType = (connectType != null) ?
                        connectType : ConnectionTypes.Gate;

                if (localThreadConnectType == ConnectionTypes.Server) {

                    // A Server preference becomes Gate when the phone is on the system's home
                    // Wi-Fi, gate connections are allowed and the internet ping fails.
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

                // With no allowed internet connection the worker notifies and waits five seconds.
                // Its nested call finds the running flag still set and only refreshes shared
                // state; the real retry happens at the end of this worker.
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

                    // Makes the joined config current in the controllers and the client before
                    // either route is tried.
                    setConfigInDataFacadeAndMainActivity(config);

                    SettingsManager sm = new SettingsManager(context, config.getSystem());

                    String SSIDOfPrefs = (String) sm.getSettings(SettingsTabs.SSID);

                    // While the core service runs, the stored SSID is ignored and any Wi-Fi counts
                    // as home.
                    if (OsHelper.isCoreServiceRunning()) {
                        SSIDOfPrefs = "";
                    }


                    // A non-Gate choice switches to Gate when Wi-Fi is up, no SSID is stored, no
                    // server fallback has happened yet and gate connections are allowed; only the
                    // local choice changes, not connectType.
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

                    // Saves the system name and chosen route so a restarted service can reconnect
                    // the same way.
                    saveConnToPref(config.getSystem().getName(), localThreadConnectType);


                    // Example: a stored SSID of "\"Home\"" becomes "Home" after the quotes are
                    // removed. On the Wi-Fi "Home" the local route stays; on "Office" it becomes
                    // Server, or NoConn when server connections are not allowed.
                    if (localThreadConnectType == ConnectionTypes.Gate) {
                        String s = SSIDOfPrefs.replace(Character.toString('"'), "");
                        String noSsid = context.getResources().getString(R.string.prefGateSSIDNoSSID);

                        String currentSsid = NetworkManager.getWiFiSSID(context);

                        App.addLog(
                                "DataFacade joinToConfiguration() thread stored SSID = " + s +
                                        ", current SSID = " + currentSsid);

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


                    // Starts the server route, then waits up to 20 seconds, checking every 50 ms,
                    // for the connect thread to start or a link to appear. If the time runs out
                    // with nothing connected and the connection still wanted, it calls once more.
                    if (localThreadConnectType == ConnectionTypes.Server) {

                        App.addLog("DataFacade joinToConfiguration() thread call " +
                                "connectToGateByServer() for the system = " +
                                conf.getSystem().getName() +
                                ", set wasCalledTryConnectByServer = false"
                        );

                        // Cleared before the server attempt, so a later gate fallback can be told
                        // apart from this one.
                        wasCalledTryConnectByServer = false;

                        connectToGateByServer();

                        long befTime = System.currentTimeMillis();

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

                        if (System.currentTimeMillis() > (befTime + 20 * 1000) &&
                                !App.isConnectedToSystemByGate() &&
                                !App.isConnectedToSystemByServer() && needConnectToSystem) {
                            connectToGateByServer();
                        }
                    }


                    if (localThreadConnectType == ConnectionTypes.Gate) {

                        // The gate-failed notification is allowed only when no server link exists
                        // to keep the user connected.
                        if (!App.isConnectedToSystemByServer()) {

                            App.printDebugLogToConsole("1m_DataFacade ",
                                    "joinToConfiguration() setNeedToShowGateFailedNotification(true)");
                            MivoLinNotificationManager.
                                    setNeedToShowGateFailedNotification(true);
                        }

                        App.addLog("DataFacade joinToConfiguration() thread call " +
                                "connectToGateByIP"
                        );

                        // connectToGateByIP runs on its own daemon thread, because it may block
                        // and this worker must keep watching the outcome.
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

                        // Waits up to 30 seconds for the local attempt to start, to connect, to
                        // fall back to the server, or for the connection to be cancelled.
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


                // Waits, checking every two seconds, until both the server and gate connect
                // threads have finished.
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


                // If the connection is still wanted but neither link came up, the worker waits two
                // seconds and starts a new worker, as long as the configuration still exists and
                // the route is not NoConn.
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

                        // The flag is cleared before the nested call, so the new worker can start
                        // instead of returning at once.
                        confJoinThreadRunning.set(false);
                        joinToConfiguration(config);
                        // the new worker owns connectType and the running flag from here
                        return;
                    }
                }


                // After a gate attempt fell back to the server, connectType keeps the value set by
                // tryConnectByServer; otherwise the route used here becomes the stored preference.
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

        th.setDaemon(true);

        th.start();
    }

    /**
     * Check is config in db or not.
     */
    private boolean isConfigInDB(Configuration conf) {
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

        // The name is read inside try only for logging, because conf may still be null here.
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

        // The new config is stored at once; the thread below decides whether a join is needed.
        config = conf;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                // Asks the current connection threads to stop, then waits, checking every 10 ms,
                // until any running join worker has exited before allowing connections again.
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

                GateController.setGateConfigurationFailed(false);

                SettingsManager sm = new SettingsManager(context, config.getSystem());

                String SSIDOfPrefs =
                        (String) sm.getSettings(SettingsTabs.SSID);

                if (OsHelper.isCoreServiceRunning()) {
                    SSIDOfPrefs = "";
                }


                Boolean configCanConnectToGate = ConnectionInformator.
                        canConnectToConfigByGate(config);

                // An existing gate link is kept. A server link is kept when a local link is
                // impossible: gate disallowed, no Wi-Fi, or a stored SSID that differs from the
                // current one. Every other case joins again.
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

        App.addLog("DataFacade stopSystem() start systemName = " + systemName);

        // This local config shadows the static field and is used only for the per-system settings.
        Configuration config = getConfigFromDbBySystemName(systemName);

            if (config != null) {
                ConnectionInformator.getInstance().setNeedConnectLocally(
                        config.getSystem().getGateID(), false);

                new SettingsManager(getBaseContext(), config.getSystem()).
                        writeSettings(SettingsTabs.UseServerConnectionManuallyByUser, false);
                new SettingsManager(getBaseContext(), config.getSystem()).
                        writeSettings(SettingsTabs.UseGateConnectionManuallyByUser, false);
            }

            // Cleared here and set true again at the end; onInetConnStatusReceived waits on it
            // through waitSystemStopping().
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



        // The server is sent a gate state command only while a server link to the system exists.
        if (App.isConnectedToSystemByServer()) {

            sendCommandDisconnectSystemCommandToServer();

        }

        App.addLog("DataFacade stopSystem() call stopGateController()");

        // The gate controller is stopped before the network controller, and the app state is then
        // reset for the system.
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
     * Resets the named system's channel values, marks it disconnected in App, clears both link
     * flags and the trying name, and shows a disconnected notification. An empty name does
     * nothing.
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

    /**
     * A certificate subject mismatch here shuts the service down through showHackerAttack().
     */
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

        // A GateController instance is requested once for the check and again for the stop call.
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
     * Sets every channel in the main list to null and saves the config, so a disconnected system
     * shows no stale values. Security channels are kept apart from this list and keep their
     * values.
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
     * Returns the first stored configuration with that exact name, or null. Null entries are
     * skipped.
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
     * Spins every 10 ms with no time limit until stopSystem() has finished.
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

	/************** Overriding methods ***************/
	@Override
	/**
	 * Notify data storages about system state changing
	 */
	public void onStateChanged(final ArrayList<Channel> systemData) {
	    // Sends the changed channels on a daemon thread. With a server link they go as a server
	    // task; with a gate link they go as a UDP task. The client and database are updated after
	    // each route confirms.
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
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ArrayList<Channel> result = null;
                            // Polls every 10 ms until the server returns the applied channels or
                            // drops the task; an activation error deactivates the device and ends
                            // the thread.
                            while (result == null && controller.isTaskLive(sendChanServerTask)) {
                                try {
                                    result = sendChanServerTask.getResult();
                                } catch (ActivationStateException e) {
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
                                updateConfigInDB(result);

                                // Zeroing the time marker lets the controller drop the finished
                                // task.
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
                        // Each UDP packet to a gate gets the next stored packet ID for that gate.
                        int packetId = GateController.getAndStoreNextPacketIDForGate(gateId);
                        SendChannelsToGateUDPTask task = new SendChannelsToGateUDPTask(gateId, systemData, packetId, false, false);
                        controllerGate.addTask(task);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ArrayList<Channel> result = null;
                        // The loop runs while the task is alive or done. Once the task reports
                        // done, the result becomes the list that was sent, and the loop ends on
                        // the next check.
                        while (result == null && (controllerGate.isTaskLive(task) || task.isDone())) {
                            result = task.isDone() ? systemData : null;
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
	/**
	 * Gives other classes the application context captured in onCreate; it is null before the
	 * service is created.
	 */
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
       boolean locationByNetwork = (Boolean) settingsManager.getSettings(SettingsTabs.UseNetworkForLocation);
       boolean locationByGPS = (Boolean) settingsManager.getSettings(SettingsTabs.UseGPSForLocation);
       App.addLog("DataFacade locationProviderChanged() - locationByGPS = " + locationByGPS + " locationByNetwork = " + locationByNetwork + " locationTaskActive = " + locationTaskActive);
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
            // On a certificate mismatch a false flag is stored, so callers reading curConfigLoaded
            // see a failure.
            curConfigLoaded = new AtomicBoolean(false);
            return;
        }
        controller.setRoot(false);
        App.printDebugLogToConsole("1m_DataFacade ", "updateSystem() call controller.start()");
        controller.start();
        ConfigurationTask confTask = new ConfigurationTask(system.getGateID());
        controller.addTask(confTask);
        App.addLog("DataFacade updateSystem() ConfigurationTask has been added");
        packetNumber = 0;
        // A fresh flag set true before polling; every failure path below sets it false.
        curConfigLoaded = new AtomicBoolean(true);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        while (conf == null && controller.isTaskLive(confTask)) {
            packetsCount = confTask.getPacketsCount();
            int curPacketNumber = confTask.getPacketsNumber();
            // Example: with 5 packets expected and the received count moving from 2 to 3, the
            // task's deadline is pushed to ten seconds from now, so a slow multi-packet transfer
            // is not dropped.
            if(curPacketNumber < packetsCount && packetsCount != 0) { //Not all packets received yet: extend the task's time marker on each new packet
                if(curPacketNumber != packetNumber) {
                    packetNumber = curPacketNumber;
                    App.printDebugLogToConsole("1m_DataFacade ", "updateSystem() call setTimeMarker(), packetNumber = "
                            + packetNumber + ", getPacketsCount = " + packetsCount);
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
        // The task ended without a configuration: the load counts as failed and the dialog closes.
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
            // The server sent a configuration that cannot be used; its text is kept in message for
            // getConfigurationsFromServer().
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
                // The loaded configuration becomes current only for the connected or trying
                // system, or when the user wants a connection and no system is named yet.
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
                // Every successfully loaded configuration is saved and the client receives the
                // full list again, whether or not it became current.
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

    private void createDefaultVoiceTags(){
        // Updates the voice database on a daemon thread; the update itself runs on a second thread
        // that clears the flag when it finishes.
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                // Waiting and raising the flag happen under the class lock, so two outer threads
                // cannot both see the flag clear and start updates together.
                synchronized (DataFacade.class) {
                    waitingPrevUpdatingFinish();
                    voiceDbUpdating = true;
                }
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
                        // The flag was raised by the outer thread before this thread started.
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
        if (config != null) {
            stopSystem(config.getSystem().getName());
        }
        // config is cleared after stopSystem, which still reads the name above.
        config = null;
        stopLocationTask();
        // *** unregister our alarms ***
        stopAlarms();
        DBManager db = new DBManager(context);
        db.deleteAllConfigs();
        clearCertificateData();
        setSettingsToDefaultValues();
        createEmptyUser();
        removeVoiceDB();
    }

    private void clearCertificateData() {
        // All four stored certificate and key items are cleared before Security is recreated.
        PreferencesManager pm = new PreferencesManager(context);
        pm.clearRootCertificate();
        pm.clearRootPrivateKey();
        pm.clearWorkingCertificate();
        pm.clearWorkingPrivateKey();
        security = new Security(context, false);//Recreate Security after the stored certificates are cleared
    }

    private void setSettingsToDefaultValues() {
        // Activation, login and every location and mobile data option are switched off.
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
        // The stored user is replaced with "-" for both login and password.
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
        // Shuts down everything: Bluetooth, the speaker, location reports, the alarm, both
        // controllers and the client. It clears the reconnect preferences so a new onCreate does
        // not resume, then stops the service.
        App.addLog("DataFacade  offService() start");
        BluetoothManager.stop();
        Speaker.getInstance().destroy();
        isWorkAlreadyStopped = true;
        // With this flag off, joinToConfiguration and the local retry loop stop trying to connect.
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
        // Empty names, a NoConn route and a false restart flag mean the next onCreate starts
        // without reconnecting.
        SharedPreferences.Editor preferencesEditor = sp.edit();
        preferencesEditor.putString("service_prevent_system_name", "");
        preferencesEditor.putString("service_reconnect_system_name", "");
        preferencesEditor.putString("service_conn_type", ConnectionTypes.NoConn.toString());
        preferencesEditor.putBoolean("service_need_restart", false);
        preferencesEditor.apply();

        if(config != null) {
            // A running or pending connection is stopped first, so the system is reported as
            // disconnected.
            if( (App.getConSystemName().equals("") == false) || (App.getTryConSystemName().equals("") ==false) ) {
                stopSystem(config.getSystem().getName());
            }
        }
        try {
            NetworkController controller = NetworkController.getInstance(context, facade);
            if (controller != null) {
                controller.stop(false);
                // Waits with no time limit for the server thread flag reported through
                // setIsServerThreadRun().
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

        // Gives the gate thread at most one second, checking every 200 ms.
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

    /**
     * Enables or disables one manifest receiver by class. DONT_KILL_APP keeps the running process
     * alive while the state changes.
     */
    private void setEnableReceiverByClass(Class<?> ourClass, boolean enable){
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
        offService();
    }

    @Override
    public void setSystemConnectionType(String systemName) {
        String sConnType;
        App.addLog("DataFacade setSystemConnectionType() systemName = " + systemName);

        // Without a current config, the stored one with this name is restored first, so the checks
        // below can run.
        if ((config == null)) {
            DBManager dbManager = new DBManager(context);
            ArrayList<Configuration> systemsConf = dbManager.getConfigurations();
            for (Configuration systemConfig : systemsConf) {
                if (systemConfig.getSystem().getName().equals(systemName)) {
                    setConfigInDataFacadeAndMainActivity(systemConfig);//restore previous config
                }
            }
        }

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
            // A null route is treated as NoConn, so the comparison below works.
            if (connectType == null) {
                App.addLog("DataFacade setSystemConnectionType set connectType = NoConn");
                connectType = ConnectionTypes.NoConn;
            }
            // An unchanged route needs no action.
            if (sConnType.equals(connectType.toString())) {
                return;
            }
            setConnectionType(sConnType);
            // NoConn stops both controllers and notifies the user that the system is disconnected.
            if (sConnType.equals(ConnectionTypes.NoConn.toString())) {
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
            // Server stops the gate side and rejoins; joinToConfiguration then follows the new
            // connectType.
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
            // Gate stops the server side and rejoins, but only while Wi-Fi is available.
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

    @Override
    public void getConfigurationsFromServer() {
        Thread getConfigThread = new Thread(new Runnable() {

            @Override
            public void run() {

                boolean isConnectToServer = false;

                // Runs after the login thread ends. If isLogin never started it, join throws a
                // NullPointerException, which the catch prints before the method goes on.
                try {
                    isLoginThread.join();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Asks every connection thread to stop, then waits, checking every 10 ms, until
                // neither connect flag is set.
                needStopConnectionThread = true;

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

                try {
                    controller = NetworkController.getInstance(context, facade);
                } catch (InvalidSubjectDNNameException e) {
                    e.printStackTrace();
                    showHackerAttack();
                }

                if (controller != null && controller.isConnectToServer())
                    isConnectToServer = true;

                App.addLog("DataFacade getConfigurationsFromServer() isConnectToServer = " + isConnectToServer);

                // An existing link is kept and its disconnect modes are reset; otherwise a normal
                // connection is started, unless one is already being made.
                if (isConnectToServer) {
                    controller.setNecessityDefferedDisconnect(false);
                    controller.setIsOuterDisconnectCommand(false);
                } else {
                    if (controller != null) {
                        controller.setRoot(false);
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

                    // The stored configurations are read before the task runs, for the comparisons
                    // below.
                    List<Configuration> pullConfigs = dbmanager.getConfigurations();

                    controller.addTask(updateSystems);

                    App.addLog("DataFacade getConfigurationsFromServer() UpdateSystemsTask was added");

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // Poll the task until it returns the systems or is no longer alive
                    try {
                        // Polls every 10 ms until the task returns the system list or is dropped.
                        // An account with no systems, or an activation error, ends the thread.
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

                        // An empty list from the server is treated like having no systems.
                        if (systemsFromServer.length == 0) {

                            App.addLog("DataFacade getConfigurationsFromServer() HaveNoSystemsException - there are no systems for this device");

                            if (client != null) {
                                client.onConfigurationLoaded(false);
                            }
                            return;
                        }

                        // An empty device: every system from the server is downloaded, and any
                        // single failure clears isAllConfigsLoaded.
                        if (pullConfigs.size() == 0) {

                            App.addLog("DataFacade getConfigurationsFromServer() There are no loaded configurations at the device");

                            isAllConfigsLoaded = true;
                            for (int i = 0; i < systemsFromServer.length; i++) {

                                SystemChannel curSystem = systemsFromServer[i];

                                updateSystem(curSystem, false);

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

                            // A null stored entry means the database cannot be trusted, so it is
                            // wiped, every system is downloaded again and the list is re-read.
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

                            // Stored systems whose gate ID is missing from the server list are
                            // deleted with their tariff. A deleted default system is no longer the
                            // default.
                            for (Configuration conf : pullConfigs) {
                                boolean isExist = false;

                                for (int j = 0; j < systemsFromServer.length; j++) {
                                    if (Arrays.equals(conf.getSystem().getGateID(), systemsFromServer[j].getGateID())) {
                                        isExist = true;
                                        break;
                                    }
                                }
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


                            // Each server system is compared by gate ID with the stored ones. The
                            // same version, or a structure-failed config, is kept; a different
                            // version is downloaded again. A system not stored at all is added.
                            isAllConfigsLoaded = true;
                            for (int i = 0; i < systemsFromServer.length; i++) {
                                boolean isExist = false;

                                for (Configuration conf : pullConfigs) {
                                    if (Arrays.equals(conf.getSystem().getGateID(), systemsFromServer[i].getGateID())) {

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

                                        isUpdateExistingConfig = true;
                                        isAllConfigsLoaded = false;
                                    } else {

                                        // When the server lists exactly two systems and one of
                                        // them is new, the default system setting is cleared.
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
                        if (client != null && isUpdateExistingConfig) {
                            client.onConfigurationLoaded(true);
                        }
                        // Finds whether exactly one system is stored, or whether the configured
                        // default system is stored, because only those cases can keep a default
                        // server connection.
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
                        if (loadDefConf && oneDefSystemConf) {
                            stngs = new SettingsManager(context, conf.getSystem());
                        }

                        boolean setDefaultLan = false;

                        // The useDefaultConnection setting of that single or default system is
                        // read; without such a system it stays false.
                        if (stngs != null) {
                            setDefaultLan = (boolean) stngs.getSettings(SettingsTabs.useDefaultConnection);
                        }

                        // Keep the server connection only when a single or default system uses it by default
                        if (!(oneConf && setDefaultLan && connectType == ConnectionTypes.Server
                                || loadDefConf && oneDefSystemConf && setDefaultLan && connectType == ConnectionTypes.Server)
                                && (config == null || !App.getConSystemName().equals(config.getSystem().getName())
                                || !App.isConnectedToSystemByServer() && !App.isConnectedToSystemByGate())) {
                            controller.defferedDisconnect();
                        }
                    } else {

                        // After a structure failure the connection was already stopped inside
                        // updateSystem, so it is stopped here only for other kinds of failure.
                        if (!message.equals(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp))) {

                            App.addLog("DataFacade getConfigurationsFromServer() UpdateSystemsTask "
                                    + getResources().getString(R.string.notifUpdateSystemsTaskFailed));
                            stopSystem("");
                        }
                        if (client != null) {
                            client.stopDialog(false);
                        }
                        // On failure the next disconnect is marked as external and the dialog
                        // closes.
                        controller.setIsOuterDisconnectCommand(true);
                    }
                }
                App.addLog("DataFacade getConfigurationsFromServer() call locationProviderChanged()");
                // Location reporting is checked again at the end of the sync.
                locationProviderChanged();

            }
        });
        getConfigThread.setDaemon(true);
        getConfigThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        App.addLog("DataFacade onDestroy() ");

        if (!sp.getString("service_reconnect_system_name", "").equals("")){
			if (config!=null && config.getSystem()!=null)
				stopSystem(config.getSystem().getName());
		}

        App.addLog("DataFacade onDestroy() put to pref SERVICE_NEED_RESTART = false");

        sp.edit().putBoolean("service_need_restart", false).apply();

        MivoLinNotificationManager.getInstance(context).onDestroy();

        // Terminate the service process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void setConnectionType(String conType) {

        App.addLog("DataFacade setConnectionType() conType=" + conType);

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
            // A configuration without channels cannot be shown, so the user is asked to update and
            // nothing starts.
            if (configuration.getSystem().getChanellsList() == null) {
                MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
                return;
            }
        }

        App.addLog("DataFacade connectToGateByIP() system = "
                + (configuration == null ? "NULL" : configuration.getSystem().getName()));

        if (configuration == null)   return;

        // Marks this gate as wanted locally, before the guards, so the mark is set even when no
        // attempt starts.
        ConnectionInformator.getInstance().setNeedConnectLocally(configuration.getSystem().getGateID(), true);
        if (configuration.getSystem().getChanellsList() != null
                && !App.isConnectedToSystemByGate()
                && !isConnectByGateRunning
                && !App.getTryConSystemName().equals("")
                && !isConnectByServerThreadRunning
                && App.isUserSetConnectionToSystem()) {

            App.addLog("DataFacade connectToGateByIP() set config = configuration");

            config = configuration;

            isConnectByGateRunning = true;

            // The attempt proceeds only while the allowed-internet check passes; otherwise the
            // running flag is simply cleared below.
            if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {

                if (config != null) {

                    if (config.getSystem().getChanellsList() == null){
                        config.setStructureFailed(true);

                        MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
                        return;
                    }
                    if (!config.getStructureFailed()){

                        // Tariffs are fetched on a separate daemon thread, so the local link does
                        // not wait for the server.
                        tryGetTarrifsFromServer();

                        if (config != null && config.getSystem() != null && config.getSystem().getName() != null) {
                            App.setTryConSystemName(config.getSystem().getName());
                            MivoLinNotificationManager.getInstance(context).connectionToGateFailed(context.getResources().getString(R.string.notifConnectingToGate));
                        }
                        // The gate controller receives the configuration before startWork, and the
                        // client is pointed at the same system.
                        GateController.getInstance(context, facade).setConfiguration(config);
                        client.setConfig(config.getSystem().getName());
                        GateController.getInstance(context, facade).startWork(config);
                        if (config.getSystem().getChanellsList() != null) {
                            if (client != null) {

                                App.addLog("DataFacade connectToGateByIP() call OnChangedChannel() config.getSystem().getChanellsList().size = "
                                        + ((ArrayList) config.getSystem().getChanellsList()).size());

                                // The stored channel values are shown at once and saved, and then
                                // the security channels are shown too.
                                client.OnChangedChannel(((ArrayList) config.getSystem().getChanellsList()));
                            }

                            App.addLog("DataFacade connectToGateByIP() 1 call updateConfigInDB()");

                            updateConfigInDB(((ArrayList) config.getSystem().getChanellsList()));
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

    private void tryGetTarrifsFromServer() {
        // Fetches all tariffs on a daemon thread, but only when the internet ping answers.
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

    /**
     * Lets the gate side report whether a local attempt is running.
     */
    public void setConnectByGateRunning(boolean connectByGateRunning)
    {
        isConnectByGateRunning = connectByGateRunning;
    }

    /**
     * Lets the gate side report a failed configuration; tryConnectByServer then declines to fall
     * back.
     */
    public void setGateConfigurationFailed(boolean gateConfigurationFailed)
    {
        DataFacade.gateConfigurationFailed = gateConfigurationFailed;
    }

    public void tryConnectByServer(Configuration conf)
    {
        if (!needConnectToSystem)
        {
            App.addLog("DataFacade tryConnectByServer() RETURN, needConnectToSystem = false");
            return;
        }

        if (conf == null)
        {
            App.addLog("DataFacade tryConnectByServer() conf == NULL");
            return;
        }

        if (App.isConnectedToSystemByServer())
        {
            App.addLog("DataFacade tryConnectByServer() already connected to system");
            return;
        }
        App.addLog("DataFacade tryConnectByServer() gateConfigurationFailed = " + gateConfigurationFailed + " conf = " +
            conf.getSystem().getName() + ", config = " + (config == null ? "NULL" : config.getSystem().getName()));

        // Example: when the gate reported a configuration failure, or conf names a system other
        // than the current one, the fallback is skipped. The config is still replaced with conf
        // before that check returns.
        boolean isAlarm = false;
        if(config != null && conf != null)
        {
            if(gateConfigurationFailed || !conf.getSystem().getName().equals(config.getSystem().getName()))
            {
                isAlarm = true;
            }
        }
        else
        {
            isAlarm = gateConfigurationFailed;
        }

        config = conf;
        if(isAlarm)return;

        App.addLog("DataFacade tryConnectByServer() App.getTryConSystemName() = " + App.getTryConSystemName() +
                ", isWorkAlreadyStopped =" + isWorkAlreadyStopped + " isIsTryLocalConnectThreadRunning = " +
                isIsTryLocalConnectThreadRunning + ", set wasCalledTryConnectByServer = true");

        // Tells the join worker that the gate attempt turned into a server attempt.
        wasCalledTryConnectByServer = true;
        App.addLog("DataFacade tryConnectByServer() isWorkAlreadyStopped =" + isWorkAlreadyStopped +
                " isIsTryLocalConnectThreadRunning = " + isIsTryLocalConnectThreadRunning + ", set wasCalledTryConnectByServer = true");


        // The fallback proceeds only for the system being tried, and not after offService.
        boolean needToConnect = config != null && App.getTryConSystemName().equals(config.getSystem().getName()) &&
                !isWorkAlreadyStopped;

        if (!needToConnect)
            return;


        App.addLog("DataFacade tryConnectByServer() system =" + config.getSystem().getName());

        if (!ConnectionInformator.canConnectToConfigByServer(config))
            return;

        MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                context.getResources().getString(R.string.notifConnectingToGateByServer));

        App.addLog("DataFacade tryConnectByServer() call setConnectionType(Server)");

        // Server becomes the stored route and the join runs again; a running worker only picks up
        // the new state.
        setConnectionType(ConnectionTypes.Server.toString());
        App.addLog("DataFacade tryConnectByServer() call joinToConfiguration()");
        joinToConfiguration(config);

        App.addLog("DataFacade tryConnectByServer() isIsTryLocalConnectThreadRunning = " + isIsTryLocalConnectThreadRunning +
                " currentSSID = " + currentSSID + " SSID from pref = " +
                (new SettingsManager(context, conf.getSystem()).getSettings(SettingsTabs.SSID)) +
                " UseGateConnection = " + ConnectionInformator.canConnectToConfigByGate(conf));

        // The SSID is compared without quotes; while the core service runs, the "no SSID" value
        // matches any network.
        String configSsid = ((String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID)).replace(Character.toString('"'), "");
        String noSsidSetup = context.getResources().getString(R.string.prefGateSSIDNoSSID);

        if (OsHelper.isCoreServiceRunning())
        {
            configSsid = noSsidSetup;
        }

        needToConnect =
                (currentSSID.equals(configSsid) ||
                        configSsid.equals(noSsidSetup)) && ConnectionInformator.canConnectToConfigByGate(config)
                        && !isIsTryLocalConnectThreadRunning;

        if (needToConnect)
        {
            App.addLog("DataFacade tryConnectByServer() call startTryConnectToGateLocally()");
            startTryConnectToGateLocally();
        }
    }

    public void tryCertTask(final boolean isAutoActivation, final Configuration conf)
    {
        App.addLog("DataFacade tryCertTask()");

        final CertificationTask task = new CertificationTask();
        NetworkController controller = null;

        try
        {
            controller = NetworkController.getInstance(context, facade);
        }
        catch (InvalidSubjectDNNameException e)
        {
            e.printStackTrace();
            showHackerAttack();
        }

        if (controller != null)
        {
            // The current link is stopped and the method waits, with no time limit, until it is
            // down and no connect thread is running.
            controller.stop(false);

            //wait while controller stopping
           while (controller.isConnectToServer() || isConnectByServerThreadRunning)
           {
               try
               {
                  Thread.sleep(10);
               }
               catch (InterruptedException e)
               {
                   e.printStackTrace();
               }
           }

            controller.setRoot(true);
            NetworkController.setIsUserSetServerConnection(true);

            App.printDebugLogToConsole("1m_DataFacade ", "tryCertTask() call controller.start()");
            controller.start();

            long timeout = System.currentTimeMillis() + 30000;
            while(!controller.isConnectToServer() && System.currentTimeMillis() < timeout)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if(!controller.isConnectToServer())
            {
                tryCertTask(isAutoActivation, conf);
                return;
            }

            controller.addTask(task);
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            long time = System.currentTimeMillis();

            Boolean result = null;
            // The certification answer is awaited for at most five seconds, checking every 10 ms.
            while (result == null && System.currentTimeMillis() < time + 5000L)
            {
                try
                {
                    result = task.getResult();
                }
                catch (ActivationStateException e)
                {
                    onActivationStateFailed();
                    e.printStackTrace();
                    return;
                }

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // No answer: the link is stopped and the user sees a server connection failure.
            if (result == null)
            {
                controller.stop(true);
                MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notifServerConnectionFailed));
                return;
            }

            if (!result)
            {
                controller.stop(true);
                client.showCertificateFailedDialog();
            }
            else
            {
                App.setIsCertificateValid(true);
                // Without a current configuration the login and configuration sync runs; otherwise
                // conf is rejoined.
                if (config == null)
                {
                    isLogin();
                }
                else
                {
                    joinToConfiguration(conf);
                }
            }
        }
    }

    public void showCopiesOfSmsAndEmailNotifications(ArrayList<ReceivedNotif> list)
    {
        App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() notifications count = " + list.size());

        // An alarm copy (message id -1) is dropped when the alarm was already shown.
        list = removeAlarmMessageIfAlarmWasShownAlready(list);

        if(list.size() == 0)
        {
            config.getReceivedNotifications().clear();
            return;
        }

        list = NotificationHelper.removeEmptyNotifications(list);

        App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() notifications without empty count = " + list.size());

        if(list.size() == 0)
        {
            config.getReceivedNotifications().clear();
            return;
        }

        for(ReceivedNotif msg : list)
        {
            App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() " +
                    context.getResources().getString(R.string.event_getMessage_ID) + msg.getMessageID() +
                    ", " + context.getResources().getString(R.string.event_getMessage_text) + msg.getText());
        }

        // Copies are shown only when the system's settings ask for them.
        // "notif_need_to_start_mainactivity" chooses a notification instead of the dialog.
        if (((Boolean) new SettingsManager(getBaseContext(), config.getSystem()).getSettings(SettingsTabs.GetCopiesOfSmsAndEmailNotifications)))
        {
            if (!sp.getBoolean("notif_need_to_start_mainactivity", false))
            {
                App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() " + context.getResources().getString(R.string.event_getMessage_show_dialog));
                // показать окно с сообщениями
                showCopiesEmailAndSmsActivity(list);
            }
            else
            {
                App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() " + context.getResources().getString(R.string.event_getMessage_show_notification));
                // создать нотификейшен
                createCopiesOfEmailAndSmsNotification(list);

            }
        }
        config.getReceivedNotifications().clear();
    }


    private ArrayList<ReceivedNotif> removeAlarmMessageIfAlarmWasShownAlready(ArrayList<ReceivedNotif> list)
    {
        ArrayList<ReceivedNotif> result = new ArrayList<>();
        result.addAll(list);
        for(ReceivedNotif n : list)
        {
            if(n.getMessageID() == -1 &&
                    sp.getBoolean("notif_was_alarm_shown_already", false))
            {
                result.remove(n);
            }
        }
        sp.edit().putBoolean("notif_was_alarm_shown_already", false).apply();
       return result;
    }


    private void showCopiesEmailAndSmsActivity(ArrayList<ReceivedNotif> list)
    {
        final ArrayList<ReceivedNotif> tmpMessages = new ArrayList<>();
        tmpMessages.addAll(list);
        if(App.isActivityAtTop(CopiesEmailAndSmsNotificationDialog.class))
        {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    sendNewMessageToCopiesOfEmailAndSmsNotificationDialog(tmpMessages);
                }
            }, 2000);
        }
        else
        {
            Intent intent = new Intent(context, CopiesEmailAndSmsNotificationDialog.class);
            intent.putExtra("notif_copies_of_email_and_sms", list);
            intent.putExtra("notif_need_sound", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        list.clear();
    }

    private void sendNewMessageToCopiesOfEmailAndSmsNotificationDialog(ArrayList<ReceivedNotif> list)
    {
        Intent intent = new Intent("com.mivolin.broadcast.messaging.newmessage");
        intent.putExtra("message_copies_of_email_and_sms", list);
        sendBroadcast(intent);
    }

    private void createCopiesOfEmailAndSmsNotification(ArrayList<ReceivedNotif> list)
    {
        MivoLinNotificationManager.getInstance(context).receiveCopiesOfEmailAndSms(list);
    }

    public void setChannelsValuesToClient(ArrayList<Channel> channels)
    {
        updateConfigInDB(channels);
        client.setConfig(config.getSystem().getName());

        config = getConfigFromDbBySystemName(config.getSystem().getName());

        if(GateController.getInstance(context, facade) != null)
        {
            GateController.getInstance(context, facade).setConfiguration(config);
        }

        if (client != null)
        {
            // Channels with a null value are not passed to the client.
            ArrayList<Channel> filtered = new ArrayList<>();
            for (Channel ch : channels)
                if (ch.getValue() != null) filtered.add(ch);

            App.addLog("DataFacade setChannelsValuesToClient() call OnChangedChannel() channels.size = " + channels.size());
            client.OnChangedChannel(filtered);
        }

        Channel alarm = ChannelsHelper.getAlarmChannel(channels);
        if (alarm != null)
        {
            // The stored value is replaced only after the comparison, so every false-to-true
            // change is seen exactly once.
            boolean newValueOfAlarm = ChannelsHelper.getChannelValueAsBoolean(alarm);
            sendAlarmNotifIfNecessary(prevAlarmValue, newValueOfAlarm);
            prevAlarmValue = newValueOfAlarm;
        }

        try
        {
            NetworkController.getInstance(context, facade).setConfiguration(config);
        }
        catch (InvalidSubjectDNNameException e)
        {
            e.printStackTrace();
            showHackerAttack();
        }

    }

    private void sendAlarmNotifIfNecessary(boolean prevValueOfAlarm, boolean newValueOfAlarm)
    {
        App.printDebugLogToConsole("1m_DataFacade ", "sendAlarmNotifIfNecessary() prevValueOfAlarm = " +
                prevValueOfAlarm + ", newValueOfAlarm = " + newValueOfAlarm);
        if(!prevAlarmValue && newValueOfAlarm)
        {
            String sysName = "";
            try
            {
                sysName = config.getSystem().getName();
            }
            catch (Exception e)
            {
            }

            ImNotification notif = NotificationHelper.createDefaultAlarmNotif(sysName);
            HashSet<ImNotification> set = new HashSet<>(Collections.singletonList(notif));
            onNotificationsReceive(set);
        }
    }

    public void needUpdateApp()
    {
        needToStop = true;
        client.showNeedUpdateAppDialog();
    }

    public void setIsServerThreadRun(boolean is)
    {
        this.isServerThreadRun = is;
    }

    public void setIsGateThreadRun(boolean is)
    {
        this.isGateThreadRun = is;
    }


    public void onSystemConnected(String systemName)
    {
        if (!App.isUserSetConnectionToSystem())
        {
            stopSystem(systemName);
            return;
        }

        // The route that actually connected becomes the stored preference, and Gate is preferred
        // when both links exist.
        connectType = App.isConnectedToSystemByGate() ? ConnectionTypes.Gate :
                ConnectionTypes.Server;

        App.addLog("DataFacade onSystemConnected set connectType = " + connectType);
        try
        {
            App.addLog("DataFacade onSystemConnected() systemName = " + systemName + ", setSystemConnectionState = true");
            App.setSystemConnectionState(systemName, true);

            App.setTryConSystemName("");
            App.setConSystemName(systemName);
        }
        catch (NullPointerException exc)
        {
            exc.printStackTrace();
        }

        client.onSystemConnected(systemName);

        // With both links up, the server link is dropped and the gate link stays.
        if (App.isConnectedToSystemByGate() && App.isConnectedToSystemByServer())
        {
            stopNetworkController();
        }
    }

    public void onSystemDisconnectedFromServer(String systemName)
    {
        App.printDebugLogToConsole("1m_DataFacade ", "onSystemDisconnectedFromServer() isConnectedToSystemByGate = " +
                App.isConnectedToSystemByGate());

        if (!App.isConnectedToSystemByGate())
            client.onSystemDisconnected(systemName);
    }

    public void onSystemDisconnectedFromGate(String systemName)
    {
        App.printDebugLogToConsole("1m_DataFacade ", "onSystemDisconnectedFromServer() isConnectedToSystemByServer = " +
                App.isConnectedToSystemByServer());

        if (!App.isConnectedToSystemByServer())
            client.onSystemDisconnected(systemName);
    }


    @Override
    public void onInetConnStatusReceived(String newInetConStatus)
    {
        if (newInetConStatus.equals(prevInetConnStatus) || App.getState() != App.AppState.Controlling)
            return;

        App.addLog("DataFacade onInetConnStatusReceived() new status = " + newInetConStatus +
                " prevInetConnStatus = " + prevInetConnStatus);
        // The previous status is kept, so location handling at the end can tell a return from
        // "Disabled".
        String tmpPrev = prevInetConnStatus;
        synchronized (prevInetConnStatus)
        {
            prevInetConnStatus = newInetConStatus;
        }

        // A network change resets the local attempt count and asks the connection threads to stop.
        countLocalTryConnectDuringServerConnection.set(0);
        needStopConnectionThread = true;

        // Losing all networks stops the current system; any other status stops the internet and
        // local network checks in both controllers.
        if (newInetConStatus.equals(NetState.Disabled.toString()))
        {
            if (config != null && App.getState() == App.AppState.Controlling)
            {
                stopSystem(config.getSystem().getName());
            }
        }
        else
        {
            App.addLog("DataFacade onInetConnStatusReceived() call stopInternetCheckingThread() in NetworkController and GateController");
            NetworkController.stopInternetCheckingThread();
            GateController.stopLocalNetworkChecking();
        }

        if(config != null && App.isUserSetConnectionToSystem())
        {
            if(!newInetConStatus.equals(NetState.WiFi.toString()))
            {
                currentSSID = "";
            }
            else
            {
                // Waits, with no time limit, until the Wi-Fi SSID becomes readable.
                currentSSID = NetworkManager.getWiFiSSID(context);

                //wait while SSID get
                while (currentSSID.equals(""))
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    currentSSID = NetworkManager.getWiFiSSID(context);
                }

                if (App.getState() == App.AppState.Controlling)
                    App.resetDefaultWiFiConfForNetworkDeviceActivity();
            }

            // While the core service runs, the stored SSID is ignored, so any Wi-Fi counts as
            // home.
            String wifiSSID = (String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID);

            if (OsHelper.isCoreServiceRunning())
            {
                wifiSSID = "";
            }

            //if wi-fi was activated
            // try connect by gate or by server
            if ((newInetConStatus.equals(NetState.WiFi.toString())
                    && !App.isConnectedToSystemByGate() &&
                    ConnectionInformator.canConnectToConfigByGate(config) &&
                    (currentSSID.equals(wifiSSID) || wifiSSID.equals("") || wifiSSID.equals(context.getResources().getString(R.string.prefGateSSIDNoSSID)))))
            {
                stopSystem(config.getSystem().getName());
                waitSystemStopping();
                App.setTryConSystemName(config.getSystem().getName());

                App.addLog("DataFacade onInetConnStatusReceived set connectType = Gate");
                connectType = ConnectionTypes.Gate;

                MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                        context.getResources().getString(R.string.notifTryGateConnect));

                App.addLog("DataFacade onInetConnStatusReceived() call joinToConfiguration() to system " +
                        config.getSystem().getName() + " by Gate");
                joinToConfiguration(config);
            }
            else if ((!newInetConStatus.equals(NetState.Disabled.toString()) && config != null &&
                    ConnectionInformator.canConnectToConfigByServer(config)))
            {
                stopSystem(config.getSystem().getName());
                waitSystemStopping();
                App.setTryConSystemName(config.getSystem().getName());

                App.addLog("DataFacade onInetConnStatusReceived set connectType = Server");
                connectType = ConnectionTypes.Server;

                MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                        context.getResources().getString(R.string.notifConnectingToGateByServer));

                App.addLog("DataFacade onInetConnStatusReceived() call joinToConfiguration() to system " +
                        config.getSystem().getName() + " by Server");
                joinToConfiguration(config);
            }
        }

        // No network stops location reports; a return from no network restarts them.
        if (newInetConStatus.equals(NetState.Disabled.toString()))
        {

            App.addLog("DataFacade onInetConnStatusReceived() call stopLocationTask()");
            stopLocationTask();
        }
        else if (tmpPrev.equals(NetState.Disabled.toString()))
        {
            App.addLog("DataFacade onInetConnStatusReceived() call restartLocationTask()");
            restartLocationTask();
        }
    }

    @Override
    public void onSSIDReceived(String newSSID)
    {
        if (!currentSSID.equals(newSSID))
        {
            currentSSID = newSSID;
            prevInetConnStatus = NetState.Disabled.toString(); // makes the following WiFi status count as a change
            onInetConnStatusReceived(NetState.WiFi.toString());
        }
    }

    @Override
    public void pingRequestFromClient()
    {
        App.addLog("DataFacade pingRequestFromClient() ");
        if (client != null)
            client.onPingFromService();
    }


    private void saveConnToPref(String systemName, ConnectionTypes conTypeString)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("service_reconnect_system_name", systemName);
        editor.putString("service_prevent_system_name", systemName);
        editor.putString("service_conn_type", conTypeString.toString());
        editor.apply();
    }

    /**
     * Example: with Wi-Fi and GPRS both available, the status is GPRS, because that check runs
     * last; with neither it is Disabled.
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

    /**
     * Starts LocationThread when an allowed internet connection exists and no task is active. A
     * thread that is still alive is reused, not duplicated.
     */
    private void startLocationTask() {
        App.addLog("DataFacade startLocationTask() ");
        if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
            App.addLog("DataFacade startLocationTask() allowed internet connection is absent");
            return;
        }
        App.addLog("DataFacade startLocationTask() locationTaskActive = " + locationTaskActive);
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
     * Clearing the flag ends the running thread's loop. A helper thread waits for that thread to
     * die, pauses two seconds and starts a new one.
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
            waitAndStartThread.setDaemon(true);
            waitAndStartThread.start();
        }
    }

    /**
     * Only clears the flag; LocationThread sees it on its next loop, about a second later, and
     * stops its updates.
     */
    private void stopLocationTask() {
        App.addLog("DataFacade stopLocationTask() ");
        locationTaskActive = false;
    }

    public void buildAlertMessageNoGps() {
        client.buildAlertMessageNoGps();
    }

    /**
     * Reports a location through GPSTask. Example: a point 5 m from the last one is skipped, and
     * so is a point 50 m away within 60 s of the last report; the first report always goes out.
     */
    private void sendLocationToServer(Location location) {
        App.addLog("DataFacade sendLocationToServer() current location: Latitude = " + location.getLatitude() + " Longitude = " + location.getLongitude() + " Accuracy = " + location.getAccuracy());
        if (prevLocation != null) {
            App.addLog("DataFacade sendLocationToServer() distanceTo = " + prevLocation.distanceTo(location) + " accuracy = " + location.getAccuracy());
            if (prevLocation.distanceTo(location) < 10.f) return;
            if (prevLocationSendingTime + 60000L > System.currentTimeMillis()) return;
        }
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
            // The controller is started only when nobody else holds or is making a server
            // connection.
            if (!wasConnectToServer && !NetworkController.isConnectionThreadWorking() && !NetworkController.isUserSetServerConnection()) {
                controller.setRoot(false);
                App.printDebugLogToConsole("1m_DataFacade ", "sendLocationToServer() call controller.start()");
                controller.start();
            }
            // Waits with no time limit for the server link.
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
            // The GPS answer is awaited for at most 60 s, checking every 10 ms.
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
            // An unanswered task is expired and removed, so it is not sent later.
            if (result == null) {
                gpsTask.setTimeMarker(0L);
                controller.tryRemoveTask(gpsTask);
            }
            App.addLog("DataFacade sendLocationToServer() wasServerConnectionPreviously = " + wasConnectToServer + " App.isConnectedToSystemByServer() = " + App.isConnectedToSystemByServer() + " isUserSetServerConnection " + NetworkController.isUserSetServerConnection());
            // The link is closed only if this method opened it and no system connection or
            // user-set connection needs it.
            if (!App.isConnectedToSystemByServer() && !wasConnectToServer && !NetworkController.isUserSetServerConnection() && !NetworkController.isConnectionThreadWorking()) {
                App.addLog("DataFacade sendLocationToServer() call controller.stop");
                controller.stop(false);
            }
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
     * Sleeps for the delay on a daemon thread, then sends one round.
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

    /**
     * Sends one round. If any task failed, it waits five seconds and sends only those tasks once
     * more; a second failure waits for the next alarm.
     */
    private void sendPeriodicalTasks() {
        App.addLog("DataFacade sendPeriodicalTasks()");
        ArrayList<NetworkTask<?>> tasks = createPeriodicalTasks();
        SettingsManager settings = new SettingsManager(context);
        Boolean activationState = (Boolean)settings.getSettings(SettingsTabs.ActivationState);
        if (activationState) {
            sendTasks(tasks);
            if (!failedPeriodicalTasks.isEmpty()) {
                // after the link of this round has been let go
                try {
                    Thread.sleep(START_PERIODICAL_TASKS_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendFailedPeriodicalTasksOneMoreTime();
            }
        }
    }

    /**
     * The order is user data, then the system list, then time synchronization.
     */
    private ArrayList<NetworkTask<?>> createPeriodicalTasks() {
        ArrayList<NetworkTask<?>> periodicalTasks = new ArrayList<NetworkTask<?>>();
        UserDataTask userDataTask = new UserDataTask();
        periodicalTasks.add(userDataTask);
        UpdateSystemsTask updateSystemsTask = new UpdateSystemsTask();
        periodicalTasks.add(updateSystemsTask);
        periodicalTasks.add(new TimeTask());
        return periodicalTasks;
    }

    /**
     * A fresh failure list is created first, so a retry round iterates the previous list while new
     * failures go to the new one. The round stops early if the device loses its activation.
     */
    private void sendTasks(ArrayList<NetworkTask<?>> tasks) {
        failedPeriodicalTasks = new ArrayList<NetworkTask<?>>();
        NetworkController controller = connectToServerIfNotConnectedAlready();
        for (NetworkTask<?> task : tasks) {
            sendTask(controller, task);
            if (!(Boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState)) {
                failedPeriodicalTasks.clear();
                break;
            }
        }
        disconnectFromServerIfThereAreNotAnotherTasks(controller);
    }

    /**
     * Returns the controller once connected, starting it only when nothing else holds or makes a
     * link; the wait has no time limit.
     */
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
            boolean wasConnectToServer = controller.isConnectToServer() || NetworkController.isConnectionThreadWorking();
            App.printDebugLogToConsole("1m_DataFacade ", "connectToServerIfNotConnectedAlready() isConnectionThreadWorking = " + NetworkController.isConnectionThreadWorking() + ", isUserSetServerConnection = " + NetworkController.isUserSetServerConnection());
            if (!wasConnectToServer && !NetworkController.isConnectionThreadWorking() && !NetworkController.isUserSetServerConnection()) {
                controller.setRoot(false);
                App.printDebugLogToConsole("1m_DataFacade ", "connectToServerIfNotConnectedAlready() call controller.start()");
                controller.start();
            }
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

    /**
     * Waits until the controller reports the task as live, checking every 100 ms.
     */
    private void addTask(NetworkController controller, NetworkTask<?> task) {
        controller.addTask(task);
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
        // activation failure deactivates and ends polling; any other exception counts as no
        // result and polling continues.
        while (result == null && controller.isTaskLive(task)) {
            try {
                result = task.getResult();
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ActivationStateException) {
                    onActivationStateFailed();
                    return null;
                }
                result = null;
            }
        }
        return result;
    }

    private void handleTaskResult(NetworkController controller, NetworkTask<?> task, Object result) {
        // A null result reaches the handlers too: they queue the task again.
        handleTaskResultByTaskCode(task, result);
        task.setTimeMarker(0L);
        controller.tryRemoveTask(task);
    }

    /**
     * Dispatches on the task's command code; a code not listed is ignored.
     */
    private void handleTaskResultByTaskCode(NetworkTask<?> task, Object result) {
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

    /**
     * Compares the server's user data with the stored login. A null result queues a new
     * UserDataTask for the retry round. Changed credentials clear the login, stop any system and
     * tell the client.
     */
    private void handleUserDataTaskResult(User userFromServer) {
        App.addLog("DataFacade handleUserDataTaskResult()");
        boolean loginState = false;

        try {
            SettingsManager settings = new SettingsManager(getApplicationContext());
            loginState = (Boolean)settings.getSettings(SettingsTabs.LoginState);
        } catch (Exception e) {
            loginState = false;
        }
        boolean isUserDataChanged = false;
        if (userFromServer == null) {
            failedPeriodicalTasks.add(new UserDataTask());
        } else {
            AuthorizationManager manager = new AuthorizationManager(context);
            isUserDataChanged = manager.verifyUser(new User(
                    userFromServer.getLogin(), userFromServer.getPassword(), false)) == false;
            manager.setUser(userFromServer);
            // Example: a user logged in with remembered credentials whose password changed on the
            // server ends with loginState false.
            loginState = loginState && !isUserDataChanged;
        }
        App.addLog("DataFacade handleUserDataTaskResult() UserDataTask has been completed!, isUserDataChanged = " + isUserDataChanged);
        if (isUserDataChanged) {
            App.addLog("DataFacade handleUserDataTaskResult() config = " + config);
            SettingsManager manager = new SettingsManager(getBaseContext());
            manager.writeSettings(SettingsTabs.LoginState, false);
            if (config != null) stopSystemAndControllers();
            App.addLog("DataFacade handleUserDataTaskResult() call client.wasLogin(), because isUserDataChanged = " + isUserDataChanged);
            client.wasLogin(loginState, true);
        }
    }

    /**
     * Stops both the connected and the trying system, clears both names and stops both
     * controllers.
     */
    private void stopSystemAndControllers() {
        if (!App.getConSystemName().equals("")) stopSystem(App.getConSystemName());
        if (!App.getTryConSystemName().equals("")) stopSystem(App.getTryConSystemName());
        App.setTryConSystemName("");
        App.setConSystemName("");
        stopGateController();
        stopNetworkController();
    }

    /**
     * Thrown by the helpers below when a configuration download fails; the caller then counts the
     * round as not fully loaded.
     */
    private class UpdateSystemException extends Exception {
        public UpdateSystemException() { };
    }

    /**
     * Applies the periodic system list. A null list queues a retry; an empty list is reported as
     * no systems. Otherwise systems are reloaded, deleted, updated or added, and a single system
     * becomes the default when every load succeeded.
     */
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
            if (systemsFromServer.length == 0) {
                App.addLog("DataFacade handleGetSystemsTaskResult() HaveNoSystemsException - there are no system for this device");
                if (client != null) client.onConfigurationLoaded(false);
                return;
            }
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
                isAllConfigsLoaded = true;
                // A connection to a system that the server no longer lists is stopped before the
                // database changes.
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
            if (isAllConfigsLoaded && systemsFromServer.length == 1) {
                setReceivedSystemAsDefault(systemsFromServer[0]);
            }
        }

        App.addLog("DataFacade handleGetSystemsTaskResult() isAllConfigsLoaded = " + isAllConfigsLoaded + ", isConfigsChanged = " + isConfigsChanged);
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

    /**
     * Stops the connected system, or the trying one, when its gate ID is missing from the server
     * list. With neither named, the lookup yields an empty array, so stopSystem("") only resets
     * connection flags.
     */
    private void checkConnectedSystemInReceivedSystems(SystemChannel[] systemsFromServer, List<Configuration> configs) {
        boolean isCurSystemInReceivedSystems = false;
        String curConfigName = App.getConSystemName();
        if (curConfigName.equals("")) curConfigName = App.getTryConSystemName();
        byte[] curConfigGateID = getGateIDFromConfigsBySystemName(curConfigName, configs);
        for (SystemChannel system : systemsFromServer) {
            if (Arrays.equals(system.getGateID(), curConfigGateID)) {
                isCurSystemInReceivedSystems = true;
                break;
            }
        }
        App.addLog("DataFacade checkConnectedSystemInReceivedSystems() isCurSystemInReceivedSystems = " + isCurSystemInReceivedSystems);
        if (!isCurSystemInReceivedSystems) {
            stopSystem(curConfigName);
        }
    }

    /**
     * Returns an empty array, never null, when nothing matches or the list is null.
     */
    private byte[] getGateIDFromConfigsBySystemName(String systemName, List<Configuration> configs) {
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
     * Returns an empty name when no stored configuration has this gate ID.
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

    /**
     * Downloads each system in turn and stops at the first failure.
     */
    private void updateSystemsFromServer(SystemChannel[] systemsFromServer) throws UpdateSystemException {
        for (SystemChannel system : systemsFromServer) {
            updateSystem(system, false);
            if (curConfigLoaded.get() == false) {
                App.addLog("DataFacade updateSystemsFromServer() configuration loading failed for nanoserver = " + system.getGateID() + ", system version " + system.getSystemVersion());
                throw new UpdateSystemException();
            } else {
                App.addLog("DataFacade updateSystemsFromServer() nanoserver has been added = " + Converter.bytesToHex(system.getGateID()) + ", system version " + system.getSystemVersion());
            }
        }
        App.addLog("DataFacade updateSystemsFromServer() all configurations have been loaded successfully");
    }

    /**
     * A null entry anywhere wipes the database and downloads every server system again. The
     * database is re-read and returned.
     */
    private List<Configuration> reloadFailedConfigurations(SystemChannel[] systemsFromServer, List<Configuration> loadedConfigs) throws UpdateSystemException {
        for (Configuration conf : loadedConfigs) {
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
     * Deletes every stored configuration whose gate ID the server no longer lists. When the
     * deleted system is connected or being tried, it is stopped and the current config cleared.
     * Returns how many were deleted.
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

    /**
     * Clears the default system setting when it names this configuration, then deletes the
     * configuration and its tariff. Errors are logged and not rethrown.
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
     * Downloads again every stored system whose version differs from the server's, skipping
     * structure-failed configs, and throws on the first failed download.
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
                        if (Arrays.equals(gateIDFromDB, gateIDFromNot)) {
                            if (config.getSystem().getSystemVersion() != systemsInNot[i].getSystemVersion() && !config.getStructureFailed()) {
                                App.addLog("DataFacade updateSystemsWithOldVersions() call update for system " + config.getSystem().getName() + ", old version = " + config.getSystem().getSystemVersion());
                                updateSystem(config.getSystem(), false);
                                if (!curConfigLoaded.get()) {
                                    App.addLog("DataFacade updateSystemsWithOldVersions() configuration loading failed for nanoserver = " + systemsInNot[i].getGateID() + ", system version = " + systemsInNot[i].getSystemVersion());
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
     * Downloads every server system not yet stored. When the server lists more than one system,
     * each successful addition clears the default system setting.
     */
    private int addNewSystems(SystemChannel[] systemsInNot, List<Configuration> configsInDB) throws UpdateSystemException {
        int addedSystemsCount = 0;
        for (int i = 0; i < systemsInNot.length; i++) {
            boolean addFlag = true;
            for (Configuration config : configsInDB) {
                try {
                    if (Arrays.equals(config.getSystem().getGateID(), systemsInNot[i].getGateID())) {
                        addFlag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    App.addLog("DataFacade addNewSystems() Exception = " + e);
                }
            }
            if (addFlag) {
                addedSystemsCount++;
                updateSystem(systemsInNot[i], false);
                if (!curConfigLoaded.get()) {
                    App.addLog("DataFacade addNewSystems() configuration loading failed for nanoserver = " + systemsInNot[i].getGateID() + ", system version " + systemsInNot[i].getSystemVersion());
                    throw new UpdateSystemException();
                } else {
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


    /**
     * Only a null result matters: a new TimeTask joins the retry list.
     */
    private void handleTimeSynchronizationTaskResult(Time[] time) {
        App.addLog("DataFacade handleTimeSynchronizationTaskResult()");
        if (time == null) {
            failedPeriodicalTasks.add(new TimeTask());
        }
    }


    /**
     * The server link is closed when no task is pending and neither a system connection nor a
     * user-set connection needs it.
     */
    private void disconnectFromServerIfThereAreNotAnotherTasks(NetworkController controller) {
        int aliveTaskCount = controller.getTasksCount();
        App.addLog("DataFacade disconnectFromServerIfThereAreNotAnotherTasks() aliveTaskCount = " + aliveTaskCount + ", App.isConnectedToSystemByServer() = " + App.isConnectedToSystemByServer() + " isUserSetServerConnection = " + NetworkController.isUserSetServerConnection() + " NetworkController.isConnectionThreadWorking() = " + NetworkController.isConnectionThreadWorking());
        if (aliveTaskCount == 0 && !App.isConnectedToSystemByServer() && !NetworkController.isUserSetServerConnection()) {
            App.addLog("DataFacade disconnectFromServerIfThereAreNotAnotherTasks() call controller.stop");
            controller.stop(false);
        }
    }

    /**
     * Sends the previous round's failed tasks; sendTasks replaces the list field as it starts.
     */
    private void sendFailedPeriodicalTasksOneMoreTime() {
        App.addLog("DataFacade sendFailedPeriodicalTasksOneMoreTime() failedPeriodicalTasks count = " + failedPeriodicalTasks.size());
        sendTasks(failedPeriodicalTasks);
    }

    /**
     * Copies channel values into the current config and saves it. Each channel ID must exist in
     * that config.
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
            config.getSystem().getChannelById(channel.getID()).setValue(channel.getValue());
        }
        new DBManager(context).updateConfig(config);
    }

    /**
     * Any task that reports a lost activation ends here and deactivates the device.
     */
    public void onActivationStateFailed() {
        App.addLog("DataFacade onActivationStateFailed()");
        deActivate();
    }


    /**
     * Cancels only the periodic tasks alarm.
     */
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

    /**
     * Starts a background loop that retries the local link every ten seconds while a server
     * connection runs. It is refused when a loop already runs, gate use is not allowed, a gate
     * link exists, the user has not asked for a connection or six attempts have already been made.
     */
    public void startTryConnectToGateLocally() {
        App.addLog("DataFacade startTryConnectToGateLocally()");
        if (isIsTryLocalConnectThreadRunning
                || !ConnectionInformator.canConnectToConfigByGate(config)
                || App.isConnectedToSystemByGate()
                || !App.isUserSetConnectionToSystem()
                || countLocalTryConnectDuringServerConnection.get() > 5) // hardkod
            return;

        countLocalTryConnectDuringServerConnection.getAndIncrement();

        final String notAvailableSSID = context.getResources().getString(R.string.prefGateSSIDNoSSID);
        // While the core service runs, the "no SSID" value is required, which later matches any
        // network.
        String ssid = OsHelper.isCoreServiceRunning() ? notAvailableSSID :
                        (String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID);
        final String requiredSSID = ssid;
        Thread connLocalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                isIsTryLocalConnectThreadRunning = true;
                App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread - run");
                needThreadConnectToGateLocallyWork = true;
                long nextCheckLocalConnection;
                // Each round waits ten seconds, then, if the gate is neither connected nor
                // connecting, stops the gate controller, waits two more seconds and tries
                // connectToGateByIP.
                while (needThreadConnectToGateLocallyWork && App.isUserSetConnectionToSystem()) {
                    if(config==null){
                        App.addLog("DataFacade startTryConnectToGateLocally() connLocalThread - config==null, set needThreadConnectToGateLocallyWork = false");
                        needThreadConnectToGateLocallyWork=false;
                    }
                    else{
                        // The gate-failed notification is shown during these retries only when no
                        // server link exists.
                        MivoLinNotificationManager.setNeedToShowGateFailedNotification(!App.isConnectedToSystemByServer());
                        nextCheckLocalConnection = System.currentTimeMillis() + 10000;
                        while (needThreadConnectToGateLocallyWork && nextCheckLocalConnection > System.currentTimeMillis()) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        App.addLog("DataFacade startTryConnectToGateLocally() after 1 while needThreadConnectToGateLocallyWork = " + needThreadConnectToGateLocallyWork + ", isConnectedToSystemByGate = " + App.isConnectedToSystemByGate()+", isConnectingToSystemByGate = " + App.isConnectingToSystemByGate());
                        if (needThreadConnectToGateLocallyWork) {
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
                                        // The loop ends once the gate connects, the phone leaves
                                        // the required Wi-Fi, or this system is no longer the
                                        // wanted one.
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

                // A gate link that came up makes Gate the stored route and drops the server link.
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
        connLocalThread.setDaemon(true);
        App.addLog("DataFacade startTryConnectToGateLocally() start connLocalThread");
        connLocalThread.start();
    }


    /**
     * Makes conf current and stores its alarm value, then points the client and both controllers
     * at it; with null only the field and alarm value change. Controller errors are logged.
     */
    private void setConfigInDataFacadeAndMainActivity(Configuration conf) {
        App.printDebugLogToConsole("1m_DataFacade ", "setConfigInDataFacadeAndMainActivity() conf = " + (conf == null ? "null" : conf.getSystem().getName() + " ver = " + conf.getSystem().getSystemVersion()));
        facade.config = conf;

        updatePrevValueOfAlarm(facade.config);
        if (conf != null) {

            client.setConfig(conf.getSystem().getName());

            try {
                GateController.getInstance(context, facade).setConfiguration(facade.config);
                NetworkController.getInstance(context, facade).setConfiguration(facade.config);
            } catch (Exception e) {
                App.addLog("DataFacade setConfigInDataFacadeAndMainActivity() Exception = " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing system, security section or alert status counts as no alarm.
     */
    private void updatePrevValueOfAlarm(Configuration configuration) {
        if (configuration != null && configuration.getSystem() != null && configuration.getSystem().getSecurity() != null && configuration.getSystem().getSecurity().getAllertStatus() != null)
            prevAlarmValue = ChannelsHelper.getChannelValueAsBoolean(configuration.getSystem().getSecurity().getAllertStatus());
        else
            prevAlarmValue = false;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        App.addLog("DataFacade onTaskRemoved() service was removed by user");
        MivoLinLogWriter.getInstance().commit();
        sp.edit().putBoolean("was_on_task_removed", App.isConnectedToSystemByGate()).apply();
    }


    @Override
    public void handleVoiceCommand(String voiceCommandData) {
        App.addLog("DataFacade handleVoiceCommand() voiceCommandData = " + voiceCommandData);
        if (voiceCommandData.equals("")) {
            MivoLinNotificationManager.showErrToast(context, context.getString(R.string.voice_error_message));
        } else {
            recognizeAndHandleVoiceCommandData(voiceCommandData);

        }
    }


    /**
     * Resolves the spoken text into a command against all stored systems; a connected system is
     * preferred when matching. The command is then shown and sent, unless it uses user voice tags
     * that the tariff forbids.
     */
    private void recognizeAndHandleVoiceCommandData(String voiceRecognizedData) {
        App.addLog("DataFacade recognizeAndHandleVoiceCommandData() voiceRecognizedData = " + voiceRecognizedData);
        String connectedSystemName = (config == null) ? "" : config.getSystem().getName();
        App.addLog("DataFacade recognizeAndHandleVoiceCommandData() connectedSystemName = " + connectedSystemName);
        // The current system's name is passed only while a link to it exists.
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
            // The permission check defaults to allowed when it throws, for example without a
            // current config.
            boolean canUseUserVoiceTags = true;
            try {
                canUseUserVoiceTags = PermissionsHelper.canUseUserVoiceTags(config.getSystem().getGateID());
            }
            catch (Exception e){
                e.printStackTrace();
                App.addLog("DataFacade recognizeAndHandleVoiceCommandData() config = " + config  + ", system = " +config.getSystem()+"+Exception = "+e);
            }
            App.addLog("DataFacade recognizeAndHandleVoiceCommandData() canUseUserVoiceTags = " + canUseUserVoiceTags + ", voiceControlCommand.isUsedUserVoiceTags() = " + voiceControlCommand.isUsedUserVoiceTags());
            if (!canUseUserVoiceTags&&voiceControlCommand.isUsedUserVoiceTags()){
                App.addLog("DataFacade recognizeAndHandleVoiceCommandData() " + getResources().getString(R.string.userVoiceTagsUsingBannedDialogText));
                MivoLinNotificationManager.showErrToast(context, getResources().getString(R.string.userVoiceTagsUsingBannedDialogText));
            }else {
                showToastWithVoiceCommand(voiceControlCommand);
                sendControlCommand(voiceControlCommand);
            }
        }
    }

	/**
	 * Builds "system, channel, command, value"; the value part is filled only for the set-value
	 * command.
	 */
	private void showToastWithVoiceCommand(VoiceControlCommand voiceControlCommand) {
		App.addLog("DataFacade showToastWithVoiceCommand() ");
		Configuration config = getConfigFromDbBySystemName(voiceControlCommand.getSystemName());
		if(config == null){
			return;
		}
		Channel chan = getChannelByID(config, voiceControlCommand.getChannelData().getChannelID());
		if(chan == null){
			return;
		}
		
		String systemName = voiceControlCommand.getSystemName();
		App.addLog("DataFacade showToastWithVoiceCommand() systemName = " + systemName);
		int value = voiceControlCommand.getChannelData().getValue();
		App.addLog("DataFacade showToastWithVoiceCommand() value = " + value);
		String commandName = VoiceData.getCommandNameOfVoiceCommand(chan, value);
		App.addLog("DataFacade showToastWithVoiceCommand() commandName = " + commandName);
		String commandValue = "";
		if(commandName.equals(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE)){
			commandValue = String.valueOf(value);
		}
		App.addLog("DataFacade showToastWithVoiceCommand() commandValue = " + commandValue);
		String commandText = systemName + ", " + chan.getName() + ", " + commandName + ", " + commandValue;
		App.addLog("DataFacade showToastWithVoiceCommand() commandText = " + commandText);
		MivoLinNotificationManager.showSuccessToast(context, commandText);
	}

	/**
	 * Sends to the connected system directly. While the target is being connected nothing is sent.
	 * Any other target goes through a temporary switch to that system and back.
	 */
	private void sendControlCommand(VoiceControlCommand voiceControlCommand) {
		String curConnectedSystemName = getConnectedSystemName();
		String curConnectingSystemName = getConnectingSystemName();
		String systemNameForVoiceCommand = voiceControlCommand.getSystemName();
		App.addLog("DataFacade sendControlCommand() systemNameForVoiceCommand = " + systemNameForVoiceCommand + ", curConnectedSystemName = " + curConnectedSystemName + ", curConnectingSystemName = " + curConnectingSystemName);
		if(curConnectedSystemName.equals("") == false && curConnectedSystemName.equals(systemNameForVoiceCommand)){
			sendControlCommandToConnectedSystem(voiceControlCommand);
		}else if(curConnectingSystemName.equals("") == false && curConnectingSystemName.equals(systemNameForVoiceCommand)){
			// already connecting to the target system: nothing to do
		}else{
			String systemName = curConnectedSystemName.equals("") ? curConnectingSystemName : curConnectedSystemName;
			sendCommandForVoiceSystemAndReconnectToCurrentlySystem(systemName, voiceControlCommand);
		}
	}

	/**
	 * Empty unless a config is set and a link is up.
	 */
	private String getConnectedSystemName() {
		if(config != null && (App.isConnectedToSystemByServer() || App.isConnectedToSystemByGate())){
			return config.getSystem().getName();
		}
		return "";
	}

	/**
	 * Empty unless a connection attempt is running.
	 */
	private String getConnectingSystemName() {
		if(App.isConnectingToSystemByServer() || App.isConnectingToSystemByGate()){
			return App.getTryConSystemName();
		}
		return "";
	}

	/**
	 * The channel is looked up in the stored copy of the system. Boolean channels get value > 0,
	 * so 2 becomes true and 0 false. A banned channel shows a toast and is not sent.
	 */
	private void sendControlCommandToConnectedSystem(VoiceControlCommand voiceControlCommand) {
		App.addLog("DataFacade sendControlCommand() voiceControlCommand.getSystemName() = " + voiceControlCommand.getSystemName() 
				+ ", channelID = " + voiceControlCommand.getChannelData().getChannelID() + ", value = " + voiceControlCommand.getChannelData().getValue());
		Channel chan = getChannelByID(getConfigFromDbBySystemName(voiceControlCommand.getSystemName()), voiceControlCommand.getChannelData().getChannelID());
		int value = voiceControlCommand.getChannelData().getValue();
		if(chan != null){
			if (!PermissionsHelper.isChannelAvailableForRemoteControl(chan.getPermissions())) {
                MivoLinNotificationManager.showToastControlBanned(App
                        .getContext());
            } else {
                if (ChannelsHelper.isBooleanChannelValue(chan)) {
                    chan.setValue(value > 0);
                } else {
                    chan.setValue(value);
                }
            }
		}
		
		if(chan != null && PermissionsHelper.isChannelAvailableForRemoteControl(chan.getPermissions())){
			ArrayList<Channel> channels = new ArrayList<Channel>();
			channels.add(chan);
			onStateChanged(channels);
		}
	}
	
	/**
	 * Searches the main channel list first, then the security channels; returns null when neither
	 * holds the ID.
	 */
	private static Channel getChannelByID(Configuration config, int channelID){
		for(Channel channel : config.getSystem().getChanellsList()){
			if(channel.getID() == channelID){
				return channel;
			}
		}
		if(config.getSystem().getSecurity() != null){
			for(Channel channel : config.getSystem().getSecurity().getChannelsAsArrayList()){
				if(channel.getID() == channelID){
					return channel;
				}
			}
		}
		return null;
	}

	/**
	 * A command for a system that is not stored shows an error toast; otherwise the
	 * switch-and-send thread starts.
	 */
	private void sendCommandForVoiceSystemAndReconnectToCurrentlySystem(String curSystem, VoiceControlCommand voiceControlCommand) {
		String systemNameForVoiceCommand = voiceControlCommand.getSystemName();
		Configuration config = getConfigFromDbBySystemName(systemNameForVoiceCommand);
		if(config == null){
			App.addLog("DataFacade sendCommandForVoiceSystemAndReconnectToCurrentlySystem() FAILED, the config with system name " + systemNameForVoiceCommand + " is absent");
			MivoLinNotificationManager.showErrToast(context, this.getResources().getString(R.string.voice_error_message));
		}else{
			startThreadForSendingVoiceCommandForAnotherSystem(curSystem, voiceControlCommand);
		}
	}

	/**
	 * On a daemon thread: stop the current system, connect to the command's system, send, stop it
	 * and reconnect to the previous one.
	 */
	private void startThreadForSendingVoiceCommandForAnotherSystem(final String curSystem, final VoiceControlCommand voiceControlCommand) {
		DaemonThread daemonThread = new DaemonThread(new Runnable(){
			
			// Up to 120 seconds for the target link, and up to 30 seconds for each disconnect.
			private static final long WAITING_CONNECTION_FOR_SYSTEM = 120 * 1000;
			private static final long WAITING_FOR_DISCONNECT_FROM_SYSTEM = 30 * 1000;
			
			@Override
			public void run() {
				if(curSystem.equals("") == false){
					DataFacade.this.stopSystem(curSystem);
					waitingForDisconnectFromSystem(WAITING_FOR_DISCONNECT_FROM_SYSTEM);
				}
				// If the previous system is still connected or connecting after the wait, the
				// command is dropped with an error toast.
				if(App.isConnectedOrConnectingForSystem()){
					commandFailed();
				}else{//curSystem was disconnected
					String systemName = voiceControlCommand.getSystemName();
					connectToSystem(systemName);
					waitingConnectionForSystem(WAITING_CONNECTION_FOR_SYSTEM);
					if(App.isConnectedToSystem()){
						sendControlCommand(voiceControlCommand);
					}
					// Two seconds let the command go out before the target system is stopped.
					try {
						Thread.sleep(2000);//time to send command
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					stopSystem(systemName);
					waitingForDisconnectFromSystem(WAITING_FOR_DISCONNECT_FROM_SYSTEM);
				}
				if(curSystem.equals("") == false){
					connectToSystem(curSystem);
				}
			}

			private void waitingForDisconnectFromSystem(long timeout) {
				long curTime = System.currentTimeMillis();
				long timeLimit = curTime + timeout;
				while(App.isConnectedOrConnectingForSystem() && timeLimit > System.currentTimeMillis()){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			private void waitingConnectionForSystem(long timeout) {
				long curTime = System.currentTimeMillis();
				long timeLimit = curTime + timeout;
				while(App.isConnectedToSystem() == false && timeLimit > System.currentTimeMillis()){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			private void commandFailed() {
				MivoLinNotificationManager.showErrToast(context, getResources().getString(R.string.voice_error_message));
			}
			
		});
		daemonThread.start();
	}

	/**
	 * Applies the stored route for the system and joins it as though the user had asked to
	 * connect.
	 */
	private void connectToSystem(String systemName) {
		Configuration conf = getConfigFromDbBySystemName(systemName);
		setConnectionType(ConnectionInformator.getConnTypeForConfig(conf));
		connectToConfig(conf);
	}

	private void connectToConfig(Configuration configuration) {
		App.setUserSetConnectionToSystem(true);
		configurationJoined(configuration);
	}

	@Override
	public void unregisterReceivers() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void updateStaticGateIp() {
		// rejoins by gate, as a new SSID does, so the gate connection takes the new IP
		if (config != null) {
			updateSSID(config.getSystem().getName());
		}
	}
	
	/**
	 * Reads locations about once a second while locationTaskActive is set. It switches providers
	 * as GPS or the network appears and disappears, per the settings, and sends a location when
	 * the network is up and the timeout has passed.
	 */
	private class LocationThread extends Thread implements Runnable{
		
		public LocationThread(){
			this.setDaemon(true);
		}
		
		@Override
		public void run() {
			long lastTime = 0;
	        GPSManager  gpsManager = GPSManager.getInstance(context);
	        App.addLog("DataFacade LocationThread() run() call gpsManager.connect()");
	        gpsManager.connect();
	        
	        // The starting availability of GPS and the network is recorded, so only changes
	        // trigger provider switches.
	        boolean tempGpsIsAvailable = GPSManager.isGPSProviderEnabled();
	        boolean networkAvailable = NetworkManager.isAllowedInternetConnectionAvailable(context);
	        
	        Location mLoc;
	        while (locationTaskActive) {
	            mLoc = gpsManager.getLocation();
	            boolean curNetworkAvailable = NetworkManager.isAllowedInternetConnectionAvailable(context);
	            boolean curTempGpsIsAvailable = GPSManager.isGPSProviderEnabled();
				if((Boolean) new SettingsManager(getBaseContext()).getSettings(SettingsTabs.UseGPSForLocation)){
            		if(curTempGpsIsAvailable && !tempGpsIsAvailable){
            			gpsManager.onProviderEnabled(LocationManager.GPS_PROVIDER);
            		}
            		// When GPS turns off, the network provider takes over if network location is
            		// enabled and available.
            		if(!curTempGpsIsAvailable && tempGpsIsAvailable){
            			App.addLog("DataFacade LocationThread()" + this.hashCode() + " call onProviderDisabled GPS_PROVIDER");
            			gpsManager.onProviderDisabled(LocationManager.GPS_PROVIDER);
            			if((Boolean) new SettingsManager(getBaseContext()).getSettings(SettingsTabs.UseNetworkForLocation)){
                			if(curNetworkAvailable){
                    			gpsManager.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    		}
                		}
            		}
            	}
				if((Boolean) new SettingsManager(getBaseContext()).getSettings(SettingsTabs.UseNetworkForLocation)){
            		if(curNetworkAvailable && !networkAvailable){
            			gpsManager.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
            		}
            		if(!curNetworkAvailable && networkAvailable){
            			App.addLog("DataFacade LocationThread() call onProviderDisabled NETWORK_PROVIDER");
            			gpsManager.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
                	}
            	}
            	
            	tempGpsIsAvailable = curTempGpsIsAvailable;
            	networkAvailable = curNetworkAvailable;
	            // Example: with the 60000 ms timeout, a location read 30 s after the last send is
	            // skipped; one read 61 s after is sent.
	            if(mLoc != null && curNetworkAvailable && (lastTime + locationUpdateTimeout < System.currentTimeMillis())){
	                sendLocationToServer(mLoc);
	                lastTime = System.currentTimeMillis();
	            }
	            try {
	                Thread.sleep(1000);
	            } catch (InterruptedException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	        App.addLog("DataFacade LocationThread() call stopLocationUpdate");
	        gpsManager.stopLocationUpdate();
		}
	}

	/**
	 * Shows only notifications not shown before, marks them as shown, sorts them oldest first,
	 * then displays ordinary ones and alarms and clears stored notifications.
	 */
	public void onNotificationsReceive(Set<ImNotification> notifications) {
		Set<ImNotification> notificationsToShow = NotificationHelper.removeAlreadyShownNotifications(notifications);
		NotificationHelper.storeNotificationsAsShown(notificationsToShow);
		ArrayList<ImNotification> notifList = NotificationHelper.sortBySystemTimeMinFirst(notificationsToShow);
		showNotAlarmNotificationsIfNecessary(notifList);
		showAlarmNotificationsIfNecessary(notifList);
		clearReceivedNotificationsInAllConfigs();
	}

	/**
	 * Gate notifications skip the already-shown filter and go straight to display.
	 */
	public void showNotificationsFromGate(ArrayList<ReceivedNotif> gateNotifications) {
		ArrayList<ImNotification> notifList = NotificationHelper.transformReceivedNotifToImNotif(gateNotifications);
		showNotAlarmNotificationsIfNecessary(notifList);
		showAlarmNotificationsIfNecessary(notifList);
		clearReceivedNotificationsInAllConfigs();
	}

	/**
	 * Displays the non-alarm notifications of systems the user wants to hear from. Outside the
	 * app, or over an open alarm dialog, they become a status bar notification; otherwise a dialog
	 * opens.
	 */
	public void showNotAlarmNotificationsIfNecessary(ArrayList<ImNotification> notifications) {
		ArrayList<ImNotification> notAlarmNotifs = NotificationHelper.getNotAlarmNotifications(notifications);
		
		App.addLog("DataFacade showNotAlarmNotificationsIfNecessary() notifications count = " + notifications.size() + ", notAlarmNotifs.size = " + notAlarmNotifs.size());
		if(notAlarmNotifs.size() == 0){
			return;
		}
		notAlarmNotifs = NotificationHelper.removeNotificationsOfSystemsWhichUserDoesntWantShow(NotificationHelper.removeEmptyImNotifications(notAlarmNotifs));
		App.addLog("DataFacade showNotAlarmNotificationsIfNecessary() notAlarmNotifs without empty count = " + notAlarmNotifs.size());
		if(notAlarmNotifs.size() == 0){
			return;
		}
		
		for(ImNotification notif : notAlarmNotifs){
			App.addLog("DataFacade showNotAlarmNotificationsIfNecessary() " + context.getResources().getString(R.string.event_getMessage_ID) + notif.getNumberInSystem() + 
				", " + context.getResources().getString(R.string.event_getMessage_text) + notif.getText());
		}
		if(!OsHelper.isAnyActivityOfOwnApplicationAtTop(context) || App.isActivityAtTop(AlarmDialog.class)){
			App.addLog("DataFacade showNotAlarmNotificationsIfNecessary() " + context.getResources().getString(R.string.event_getMessage_show_notification));
			createTopNotificationForImNotifications(notAlarmNotifs);
		}else{
			App.addLog("DataFacade showNotAlarmNotificationsIfNecessary() " + context.getResources().getString(R.string.event_getMessage_show_dialog));
			showNotificationsActivity(notAlarmNotifs);
		}
	}

	private void createTopNotificationForImNotifications(ArrayList<ImNotification> notifications) {
		MivoLinNotificationManager notificationManager = MivoLinNotificationManager.getInstance(context);
		notificationManager.showImNotifications(notifications);
	}

	/**
	 * Clears shown notifications and every stored configuration's received list, saving each one,
	 * and clears the current config's list as well.
	 */
	private void clearReceivedNotificationsInAllConfigs(){
		App.printDebugLogToConsole("1m_DataFacade ", "clearReceivedNotificationsInAllConfigs() ");
		MivoLinNotificationManager nm = MivoLinNotificationManager.getInstance(context);
		nm.clearNotifications();
		DBManager dbmanager;
        for (Configuration curConf : ConfigHelper.getConfigsFromDB()) {
        	try{
        		curConf.getReceivedNotifications().clear();
        	}catch(Exception e){
        		e.printStackTrace();
        		App.addLog("DataFacade clearReceivedNotificationsInAllConfigs() curConf Exception e = " + e);
        	}
            dbmanager = new DBManager(context);
            dbmanager.saveConfiguration(curConf);
            if(config != null){
            	try{
            		config.getReceivedNotifications().clear();
            	}catch(Exception e){
            		e.printStackTrace();
            		App.addLog("DataFacade clearReceivedNotificationsInAllConfigs() config Exception e = " + e);
            	}
            }
        }
	}
	
	/**
	 * An open dialog gets the new items by broadcast after two seconds; otherwise a new dialog
	 * starts. The caller's list is cleared at the end, which is why the timer keeps its own copy.
	 */
	private void showNotificationsActivity(ArrayList<ImNotification> tmpNotifications) {
		final ArrayList<ImNotification> notifications = new ArrayList<ImNotification>();
		notifications.addAll(tmpNotifications);
		if(App.isActivityAtTop(NotificationsDialog.class)){
			Timer myTimer = new Timer();
			myTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					sendNewImNotificationsToNotificationDialog(notifications);
				}
			}, 2000);

		}else{
			boolean needButtonToApp = !OsHelper.isAnyActivityOfOwnApplicationAtTop(App.getContext()) || App.isActivityAtTop(AlarmDialog.class);
			Intent dialog = new Intent(context, NotificationsDialog.class);
			dialog.putExtra("notif_notifications", tmpNotifications);
			dialog.putExtra("notif_need_sound", !SoundHelper.isSilentMode(context));
			dialog.putExtra("notif_need_but_to_app", needButtonToApp);
			dialog.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialog);
		}
		tmpNotifications.clear();
	}

	private void sendNewImNotificationsToNotificationDialog(final ArrayList<ImNotification> notifications) {
		Intent intentToSend = new Intent("com.mivolin.broadcast.imnotification.newmessage");
		intentToSend.putExtra("message_notifications", notifications);
		sendBroadcast(intentToSend);
	}

	@Override
	public void gpsTimeoutChanged(int timeout) {
		
		
	}

	@Override
	public void useGPRSLocationsChanged(boolean useGPRSLocations) {
		
		
	}

	@Override
	public void useGeolocationChanged(boolean useGeolocation) {
		
		
	}
	/**
	 * With no alarm notifications it only clears stored notifications. Otherwise alarms of wanted
	 * systems are shown when any of their systems asks to show alarms.
	 */
	private void showAlarmNotificationsIfNecessary(ArrayList<ImNotification> notifications) {
		ArrayList<ImNotification> alarmNotifs = NotificationHelper.getAlarmNotifications(notifications);
		
		if(alarmNotifs.size() == 0){
			clearReceivedNotificationsInAllConfigs();
			return;
		}
		alarmNotifs = NotificationHelper.removeNotificationsOfSystemsWhichUserDoesntWantShow(NotificationHelper.removeEmptyImNotifications(alarmNotifs));
		
		App.addLog("DataFacade showNotAlarmNotificationsIfNecessary() alarmNotifs without empty count = " + alarmNotifs.size());
		if(alarmNotifs.size() == 0){
			return;
		}
		Set<String> systems = NotificationHelper.getSystemNames(alarmNotifs);
		boolean anySystemWhichNeedShowAlarm = ConfigHelper.isAnySystemNeedShowAlarm(systems);
		if (alarmNotifs.size() > 0 && anySystemWhichNeedShowAlarm) {
			showAlarmNotifs(alarmNotifs);
		}
	}
	
	/**
	 * An open alarm dialog receives the new alarms by broadcast after two seconds; otherwise a new
	 * dialog opens.
	 */
	private void showAlarmNotifs(ArrayList<ImNotification> notifications) {
		if (App.isActivityAtTop(AlarmDialog.class)) {
			sendTaskToAlreadyOpenAlarmDialog(notifications);
		} else {
			showAlarmDialog(notifications);
		}
	}
	
	private void sendTaskToAlreadyOpenAlarmDialog(final ArrayList<ImNotification> notifications) {
		Timer myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendNewAlarmNotificationsToAlarmDialog(notifications);
			}
		}, 2000);
	}
	
	/**
	 * Broadcasts new alarm notifications to the already open AlarmDialog
	 * 
	 * @param notifications
	 *            collection of Notification
	 */
	private void sendNewAlarmNotificationsToAlarmDialog(ArrayList<ImNotification> notifications) {
		Intent intentToSend = new Intent("com.mivolin.broadcast.alarm.newmessage");
		intentToSend.putExtra("message_notifications", notifications);
		sendBroadcast(intentToSend);
	}
	
	private void showAlarmDialog(ArrayList<ImNotification> alarmNotifs) {
		boolean needButtonToApp = !OsHelper.isAnyActivityOfOwnApplicationAtTop(App.getContext());
		Set<String> systems = NotificationHelper.getSystemNames(alarmNotifs);
		// Sound plays unless the phone is silent, or when any of the alarm's systems wants alarm
		// sound even in silent mode.
		boolean needAlarmSoundForAnySystem = !SoundHelper.isSilentMode(context) || ConfigHelper.isAnySystemNeedAlarmSoundAtSilentMode(systems);
		Intent dialog = new Intent(context, AlarmDialog.class);
		dialog.putExtra("notif_notifications", alarmNotifs);
		dialog.putExtra("notif_need_but_to_app", needButtonToApp);
		dialog.putExtra("notif_need_sound", needAlarmSoundForAnySystem);
		dialog.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(dialog);
	}
}
