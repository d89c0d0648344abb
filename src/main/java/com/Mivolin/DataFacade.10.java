package com.Mivolin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.gps.GPSManager;
import com.Mivolin.gui.R;
import com.Mivolin.gui.dialogs.AlarmDialog;
import com.Mivolin.gui.dialogs.NotificationsDialog;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.model.data.notifications.NotificationHelper;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.sound.SoundHelper;
import com.Mivolin.utils.OsHelper;
import com.Mivolin.voice.VoiceControlCommand;
import com.Mivolin.voice.VoiceData;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that routes voice commands to systems, sends location updates, and shows notifications
 * and alarm dialogs. onBind returns null, so clients can only start it, not bind to it.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {

	public static Configuration config;
	private static Context context;
	
	private class UpdateSystemException extends Exception{
		public UpdateSystemException(){
		}
	}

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
		// Only the set-value command carries a number. For any other command the text ends with ",
		// ", e.g. "Home, Light, <command>, ".
		if(commandName.equals(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE)){
			commandValue = String.valueOf(value);
		}
		App.addLog("DataFacade showToastWithVoiceCommand() commandValue = " + commandValue);
		String commandText = systemName + ", " + chan.getName() + ", " + commandName + ", " + commandValue;
		App.addLog("DataFacade showToastWithVoiceCommand() commandText = " + commandText);
		MivoLinNotificationManager.showSuccessToast(context, commandText);
	}

	private void sendControlCommand(VoiceControlCommand voiceControlCommand) {
		String curConnectedSystemName = getConnectedSystemName();
		String curConnectingSystemName = getConnectingSystemName();
		String systemNameForVoiceCommand = voiceControlCommand.getSystemName();
		App.addLog("DataFacade sendControlCommand() systemNameForVoiceCommand = " + systemNameForVoiceCommand + ", curConnectedSystemName = " + curConnectedSystemName + ", curConnectingSystemName = " + curConnectingSystemName);
		// An empty name means "none", so it must not match a command whose system name is also
		// empty.
		if(curConnectedSystemName.equals("") == false && curConnectedSystemName.equals(systemNameForVoiceCommand)){
			sendControlCommandToConnectedSystem(voiceControlCommand);
		}else if(curConnectingSystemName.equals("") == false && curConnectingSystemName.equals(systemNameForVoiceCommand)){
			// already connecting to the target system: nothing to do
		}else{
			// The target system is neither connected nor connecting. The name passed on is the one
			// to restore afterwards: the connected system if any, else the one being connected,
			// else empty.
			String systemName = curConnectedSystemName.equals("") ? curConnectingSystemName : curConnectedSystemName;
			sendCommandForVoiceSystemAndReconnectToCurrentlySystem(systemName, voiceControlCommand);
		}
	}

	/**
	 * Returns an empty name when no config is loaded or there is no server or gate connection.
	 */
	private String getConnectedSystemName() {
		if(config != null && (App.isConnectedToSystemByServer() || App.isConnectedToSystemByGate())){
			return config.getSystem().getName();
		}
		return "";
	}

	private String getConnectingSystemName() {
		if(App.isConnectingToSystemByServer() || App.isConnectingToSystemByGate()){
			return App.getTryConSystemName();
		}
		return "";
	}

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
                    // A boolean channel treats any positive value as on, and zero or a negative
                    // value as off.
                    chan.setValue(value > 0);
                } else {
                    chan.setValue(value);
                }
            }
		}
		
		// The state change is pushed only when the channel exists and allows remote control, that
		// is, only when its value was set above.
		if(chan != null && PermissionsHelper.isChannelAvailableForRemoteControl(chan.getPermissions())){
			ArrayList<Channel> channels = new ArrayList<Channel>();
			channels.add(chan);
			onStateChanged(channels);
		}
	}
	
	private static Channel getChannelByID(Configuration config, int channelID){
		// Ordinary channels are searched before security channels, so if both hold the same ID the
		// ordinary one wins. Returns null when no ID matches; config must be non-null.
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
	 * Runs on a daemon thread because it blocks for up to 30 s + 120 s + 2 s + 30 s, about three
	 * minutes in the worst case. It never re-checks whether the user started another connection in
	 * the meantime.
	 */
	private void startThreadForSendingVoiceCommandForAnotherSystem(final String curSystem, final VoiceControlCommand voiceControlCommand) {
		DaemonThread daemonThread = new DaemonThread(new Runnable(){
			
			// 120 * 1000 = 120000 ms (2 min) to connect; 30 * 1000 = 30000 ms to disconnect. Both
			// waits poll every 50 ms.
			private static final long WAITING_CONNECTION_FOR_SYSTEM = 120 * 1000;
			private static final long WAITING_FOR_DISCONNECT_FROM_SYSTEM = 30 * 1000;
			
			@Override
			public void run() {
				if(curSystem.equals("") == false){
					DataFacade.this.stopSystem(curSystem);
					waitingForDisconnectFromSystem(WAITING_FOR_DISCONNECT_FROM_SYSTEM);
				}
				// If the previous system is still connected or connecting after the 30 s wait, the
				// command is dropped with an error toast. The previous system is still reconnected
				// below.
				if(App.isConnectedOrConnectingForSystem()){
					commandFailed();
				}else{//curSystem was disconnected
					String systemName = voiceControlCommand.getSystemName();
					connectToSystem(systemName);
					waitingConnectionForSystem(WAITING_CONNECTION_FOR_SYSTEM);
					if(App.isConnectedToSystem()){
						// Now the target is the connected system, so sendControlCommand takes the
						// direct branch. If the connection did not come up within 120 s, nothing
						// is sent, but the target is still stopped.
						sendControlCommand(voiceControlCommand);
					}
					try {
						Thread.sleep(2000);//time to send command
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					stopSystem(systemName);
					waitingForDisconnectFromSystem(WAITING_FOR_DISCONNECT_FROM_SYSTEM);
				}
				// Restores the system that was active before the voice command. An empty name
				// means nothing was active, so nothing is restored.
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

	}

    private static boolean locationTaskActive = false;
    /**
     * 1 * 60 * 1000 = 60000 ms between location uploads.
     */
    private static int locationUpdateTimeout = 1 * 60 * 1000;
	
	private class LocationThread extends Thread implements Runnable{
		
		public LocationThread(){
			// Daemon, so this loop never keeps the process alive on its own.
			this.setDaemon(true);
		}
		
		@Override
		public void run() {
			long lastTime = 0;
	        GPSManager  gpsManager = GPSManager.getInstance(context);
	        App.addLog("DataFacade LocationThread() run() call gpsManager.connect()");
	        gpsManager.connect();
	        
	        boolean tempGpsIsAvailable = GPSManager.isGPSProviderEnabled();
	        boolean networkAvailable = NetworkManager.isAllowedInternetConnectionAvailable(context);
	        
	        Location mLoc;
	        // Runs until locationTaskActive is cleared, then stops location updates. Settings are
	        // re-read on every pass, so a change takes effect within about one second.
	        while (locationTaskActive) {
	            mLoc = gpsManager.getLocation();
	            boolean curNetworkAvailable = NetworkManager.isAllowedInternetConnectionAvailable(context);
	            boolean curTempGpsIsAvailable = GPSManager.isGPSProviderEnabled();
				if((Boolean) new SettingsManager(getBaseContext()).getSettings(SettingsTabs.UseGPSForLocation)){
            		// Compares with the previous pass, so providers are enabled or disabled only
            		// when availability changes, not on every loop.
            		if(curTempGpsIsAvailable && !tempGpsIsAvailable){
            			gpsManager.onProviderEnabled(LocationManager.GPS_PROVIDER);
            		}
            		if(!curTempGpsIsAvailable && tempGpsIsAvailable){
            			App.addLog("DataFacade LocationThread()" + this.hashCode() + " call onProviderDisabled GPS_PROVIDER");
            			gpsManager.onProviderDisabled(LocationManager.GPS_PROVIDER);
            			// When GPS turns off and network location is allowed and available, the
            			// network provider is enabled as a fallback.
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
	            // lastTime starts at 0, so the first location goes out as soon as one exists and
	            // the network is up. After that, at most once per locationUpdateTimeout (60000 ms
	            // = 1 min).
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

	public void onNotificationsReceive(Set<ImNotification> notifications) {
		// Already-shown items are filtered out and the rest are marked as shown before display, so
		// a repeated delivery is not shown twice. Items are sorted oldest first.
		Set<ImNotification> notificationsToShow = NotificationHelper.removeAlreadyShownNotifications(notifications);
		NotificationHelper.storeNotificationsAsShown(notificationsToShow);
		ArrayList<ImNotification> notifList = NotificationHelper.sortBySystemTimeMinFirst(notificationsToShow);
		showNotAlarmNotificationsIfNecessary(notifList);
		showAlarmNotificationsIfNecessary(notifList);
		clearReceivedNotificationsInAllConfigs();
	}

	/**
	 * Gate notifications skip the already-shown filter and the marking as shown.
	 */
	public void showNotificationsFromGate(ArrayList<ReceivedNotif> gateNotifications) {
		ArrayList<ImNotification> notifList = NotificationHelper.transformReceivedNotifToImNotif(gateNotifications);
		showNotAlarmNotificationsIfNecessary(notifList);
		showAlarmNotificationsIfNecessary(notifList);
		clearReceivedNotificationsInAllConfigs();
	}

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
		// Outside the app, or while an AlarmDialog is on top, these go to the system notification
		// area. Otherwise they open NotificationsDialog.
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

	private void clearReceivedNotificationsInAllConfigs(){
		App.printDebugLogToConsole("1m_DataFacade ", "clearReceivedNotificationsInAllConfigs() ");
		MivoLinNotificationManager nm = MivoLinNotificationManager.getInstance(context);
		nm.clearNotifications();
		DBManager dbmanager;
        // Each stored config is cleared and saved. If clearing throws, it is logged and the config
        // is saved anyway.
        for (Configuration curConf : ConfigHelper.getConfigsFromDB()) {
        	try{
        		curConf.getReceivedNotifications().clear();
        	}catch(Exception e){
        		e.printStackTrace();
        		App.addLog("DataFacade clearReceivedNotificationsInAllConfigs() curConf Exception e = " + e);
        	}
            dbmanager = new DBManager(context);
            dbmanager.saveConfiguration(curConf);
            // The static current config is cleared as well. When the database holds no configs, it
            // is left untouched.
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
	 * The caller's list is cleared at the end of this method, so the delayed broadcast below needs
	 * its own copy. Otherwise it would send an empty list.
	 */
	private void showNotificationsActivity(ArrayList<ImNotification> tmpNotifications) {
		final ArrayList<ImNotification> notifications = new ArrayList<ImNotification>();
		notifications.addAll(tmpNotifications);
		// An open NotificationsDialog gets the new items by broadcast after 2000 ms instead of a
		// second dialog.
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
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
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
	private void showAlarmNotificationsIfNecessary(ArrayList<ImNotification> notifications) {
		ArrayList<ImNotification> alarmNotifs = NotificationHelper.getAlarmNotifications(notifications);
		
		// With no alarm items the received notifications are cleared here as well; the callers
		// clear them again after this returns.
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
		// Alarms are shown only if at least one of the systems they come from is configured to
		// show alarms.
		if (alarmNotifs.size() > 0 && anySystemWhichNeedShowAlarm) {
			showAlarmNotifs(alarmNotifs);
		}
	}
	
	private void showAlarmNotifs(ArrayList<ImNotification> notifications) {
		// An open AlarmDialog receives the items by broadcast after 2000 ms rather than a second
		// AlarmDialog.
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
		// Sound plays when the phone is not silent, or when any of the systems asks for an alarm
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
