package com.Mivolin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.authorization.User;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.osmesseging.emulators.ClientInterfaceEmulator;
import com.Mivolin.security.Security;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.speech.Speaker;
import com.Mivolin.utils.OsHelper;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service whose shared state lives in static fields. onCreate restores the previous system
 * connection when the restart flag in preferences is set.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener{
	
	private static final String TAG = "1m_DataFacade ";
	private static final String TAG_LOG = "DataFacade ";
	
	private static final boolean IS_DIRECT_CONTROL = false;
    private static final boolean NEED_ENCRYPT_COMMAND_OF_DIRECT_CONTROL = false;
    
    private static final int MAX_COUNT_TRY_LOCAL_CONNECT_DURING_SERVER_CONNECTION = 5;
    
    /**
     * Delay in milliseconds: 5 * 1000 = 5000, so five seconds.
     */
    private static final long START_PERIODICAL_TASKS_DELAY = 5 * 1000;
    
    
    private SharedPreferences sp;
    private Thread isLoginThread;
    private boolean isServerThreadRun;
    private boolean isGateThreadRun;   
    
    private static ConnectionTypes connectType;  
    
    public static Configuration config;
    
    private static AtomicInteger countLocalTryConnectDuringServerConnection = new AtomicInteger(0);
    
    public static Security security;
    private static DBManager db;
    private static ClientInterface client;
    private static Context context;
    private static String currentSSID = "";
    private static DataFacade facade;    
    private User userDataFromServer;
    private String message = "";
    private ArrayList<NetworkTask<?>> failedPeriodicalTasks = new ArrayList<NetworkTask<?>>();
    private static boolean needConnectToSystem;
    private static Location prevLocation;
    private static long prevLocationSendingTime;
    private static String prevInetConnStatus = "";
    private boolean prevAlarmValue;
    private static boolean needStopConnectionThread;
    private static boolean isIsTryLocalConnectThreadRunning;
	private static boolean isConnectByGateRunning;
    private static boolean isConnectByServerThreadRunning;
    private static boolean needThreadConnectToGateLocallyWork;
    
    private static boolean systemTariffInfoTaskFailed;
    private static boolean voiceDbUpdating;
    
    private static boolean locationTaskActive;
    private static LocationThread locationThread;
    private static int locationUpdateTimeout = 60000;
    
    private static AtomicBoolean confJoinThreadRunning;
    private AtomicBoolean curConfigLoaded;
    
    private boolean needToStop = false;
    private static boolean isWorkAlreadyStopped;
    
    private static boolean gateConfigurationFailed; 
    
    private static boolean isStoppingSystemFinishedWork = true;
    
    private static boolean wasCalledTryConnectByServer;
    
    @Override
    public void onCreate() {
        super.onCreate();
        App.addLog(TAG_LOG + "onCreate() ");
        
        isWorkAlreadyStopped = false;
        confJoinThreadRunning = new AtomicBoolean(false);
        context = getApplicationContext();      
        sp = PreferenceManager.getDefaultSharedPreferences(this);  
        
		db = new DBManager(getApplicationContext());
		SettingsManager settings = new SettingsManager(getApplicationContext());        
		
		boolean isActivated = (Boolean) settings.getSettings(SettingsTabs.ActivationState);		
		security = new Security(getApplicationContext(), isActivated);		
		// Assigned before the client and gate controller are created, because the gate controller
		// call below is given this instance.
		facade = this;        
        client = new ClientInterfaceEmulator(this, this, getApplicationContext());  

        currentSSID = NetworkManager.getWiFiSSID(context);
        
        // The counter is reset on every service creation and is not carried over from before a
        // restart.
        DataFacade.countLocalTryConnectDuringServerConnection.set(0);
        
        setCurrentInternetInfo();        
        App.addLog(TAG_LOG + "onCreate() call setConnectedToSystemByGate(false)");
        // Both connection states start as disconnected. The restart path below re-establishes
        // whichever applies.
        App.setConnectedToSystemByGate(false, "");
        App.setConnectedToSystemByServer(false, "");
        // Read the restart flag before setting it to true below. A later onCreate that finds it
        // still true treats the start as a restart and restores the previous system connection.
        boolean isRestart = sp.getBoolean("service_need_restart", false);
        
        App.addLog(TAG_LOG + "onCreate() isRestart = " + isRestart + ". " + "Put to pref SERVICE_NEED_RESTART = true");
        sp.edit().putBoolean("service_need_restart", true).apply();
        
        App.addLog(TAG_LOG + "onCreate() call locationProviderChanged() for starting location thread if it's necessary");
        locationProviderChanged();
        
        setEnableReceiversFromManifest(true);               
        
        if (isRestart) {
        	if (client != null) {
				client.stopDialog(true);
        	}
			String reconnectSystemName = sp.getString("service_reconnect_system_name", ""); 
			if (!reconnectSystemName.equals("")) {
				// Marks the system as not connected while keeping the user's wish to connect, so
				// reconnect logic can restore it.
				App.setSystemConnectionState(reconnectSystemName, false);
				App.setUserSetConnectionToSystem(true);
			}
            boolean needToRestartMainActivity = sp.getBoolean("service_need_to_restart_mainactivity", false);
            
            // valueOf throws IllegalArgumentException if the stored text is not a ConnectionTypes
            // constant name. Without a stored value it falls back to "Gate".
            connectType = ConnectionTypes.valueOf(sp.getString(
                    "service_conn_type", "Gate"));
           
            ArrayList<Configuration> tmpConfigs = null;
            tmpConfigs = db.getConfigurations();            
            App.addLog(TAG_LOG + "onCreate() connectType = " + connectType + 
            		" systemName = " + reconnectSystemName + 
            		" needToRestartMainActivity = " + needToRestartMainActivity);
            if (needToRestartMainActivity) {
    			Intent newIntent = new Intent(this, MainActivity.class);
    			App.addLog(TAG_LOG + "onCreate() connectType call startActivity()");
    			// Needed because the activity is started from a service context, not an activity.
    			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(newIntent);
                App.addLog(TAG_LOG + "onCreate() connectType restart call client.setAllConfigs(tmpConfigs).size() = " + tmpConfigs.size());
                client.setAllConfigs(tmpConfigs, false);
            }
            
            // Cleared so that only a stored configuration whose system name matches the reconnect
            // name is restored. If none matches, config stays null and no reconnect is attempted.
            config = null;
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
                boolean wasOnTaskRemoved = sp.getBoolean("was_on_task_removed", false);
                // After the task was removed, API 20 and above reconnect through the server
                // instead of the stored type.
                if (wasOnTaskRemoved && Build.VERSION.SDK_INT > 19) {
                	connectType = ConnectionTypes.Server;
                	App.addLog(TAG_LOG + "onCreate 1 set connectType = " + connectType);
                }
                
                // Reuses the gate's previous session key only when local work is possible and this
                // system was connected or being connected. Otherwise a full join is done.
                if (canLocallyWorkWithoutReconnect() && needLocallyConnect()) {
                    // Set before the gate call so the running local connection is visible as soon
                    // as the gate controller starts.
                    isConnectByGateRunning = true;
                    GateController.getInstance(context, facade).
                    	tryWorkLocallyWithPrevSessionKey(config.getSystem().getGateID());
                } else {
                    App.addLog(TAG_LOG + "onCreate() call joinToConfiguration to system " + config.getSystem().getName());
                    joinToConfiguration(config);
                }
            }
        }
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
	        startForeground(0, builder.getNotification());
        }

        boolean activationState = (Boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState);
        
        if (activationState) {
        	startPeriodicalTaskSending(DataFacade.START_PERIODICAL_TASKS_DELAY);
        }
        
        initSpeakerIfNecessary();
        
    	App.addLog(TAG_LOG + "onCreate() call client.onServiceCreated()");
    	
    	client.onServiceCreated();
    }
   
    private void initSpeakerIfNecessary() {
    	Speaker.getInstance();    	
    }
    
	/**
	 * True only when all three hold: Wi-Fi is available, the current SSID equals the system's
	 * stored SSID or the core service runs, and the gate session key is still actual. A null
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
    
    private boolean needLocallyConnect() {
    	if (config == null) {
    		return false;
    	}
    	Boolean canConnectOnLocalNet = ConnectionInformator.canConnectToConfigByGate(config);
    	
    	String systemName = config.getSystem().getName();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DataFacade.context);
    	String connectedSystem = sp.getString("service_connected_system_name", "");
    	String tryConnectSystem = sp.getString("service_try_connect_system_name", "");
    	// An empty system name is excluded so it cannot match the empty defaults of the two
    	// preferences.
    	boolean isCurrentSystemConnected = !systemName.equals("") &&
    			(connectedSystem.equals(systemName) || tryConnectSystem.equals(systemName));
		if (canConnectOnLocalNet && isCurrentSystemConnected) {
			return true;
		} 
		return false;

    }
    
    /**
     * Activation is checked again here, so an inactive app never sets the alarm, whoever the
     * caller is.
     */
    private void startPeriodicalTaskSending(long startDelay) {
    	boolean activationState = (Boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState); 
		if(activationState){
			PeriodicalTasksAlarmReceiver.setAlarm(context);		
			App.addLog(TAG_LOG + "startPeriodicalTaskSending() call sendPeriodicalTasksWithStartDelay()");
			sendPeriodicalTasksWithStartDelay(startDelay);
		}
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	readFlags(flags);
        // Sticky services are recreated after being killed, possibly with a null intent. The
        // intent is not read here.
        return START_STICKY;
    }

    void readFlags(int flags) {
        // Each flag is tested by masking, so both can be logged for a single start.
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
        	App.printDebugLogToConsole(TAG, "START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
        	App.printDebugLogToConsole(TAG, "START_FLAG_RETRY");
        }
    }

	@Override 
	public void isActivated() {
		// Reads the current activation state and passes it on to the client.
		SettingsManager settings = new SettingsManager(getApplicationContext());
		Boolean isActivated = (Boolean) settings.getSettings(SettingsTabs.ActivationState);
		client.wasActivated(isActivated);
	}
}
