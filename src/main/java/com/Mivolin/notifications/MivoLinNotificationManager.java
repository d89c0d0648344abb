/*
 * Shows the app's Android status-bar notifications and styled toasts. getInstance creates one
 * instance whose constructor stores the context and the system NotificationManager in static
 * fields, so it must be called before static methods that read them, such as
 * createNewVersionOfAppAvailableNotification and getDeleteIntent. Connection-state methods check
 * App's state and then hand their text and icon to createTopNotificationWithVoiceButton, which
 * posts a non-clearable notification with a voice button under statusID. Batches of message copies
 * and IM notifications build up in static lists and counters and are posted under messageNotifID,
 * or broadcast instead when their dialog is already on top. Toasts are posted to the main looper,
 * so any thread can request one.
 */
package com.Mivolin.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.VoiceActivity;
import com.Mivolin.gui.dialogs.AlarmDialog;
import com.Mivolin.gui.dialogs.CopiesEmailAndSmsNotificationDialog;
import com.Mivolin.gui.dialogs.NotificationsDialog;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.sound.SoundHelper;
import com.Mivolin.speech.Speaker;
import com.Mivolin.utils.OsHelper;
import com.Mivolin.utils.SystemsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MivoLinNotificationManager {
	private static final String TAG = "1m_MivoLinNotificationManager";
	/**
	 * Set by the constructor and shared by the static and instance methods alike.
	 */
	private static android.app.NotificationManager manager;
	private HashMap<Integer, Notification> notifications;
	/**
	 * Holds the context from the first getInstance call; contexts passed to later calls are
	 * ignored.
	 */
	private static Context context;
	/**
	 * Keeps the last top or net-devices notification object so its icon can be changed and the
	 * same object posted again.
	 */
	private static volatile Notification status;
	private static volatile Notification statusMessage;
	/**
	 * Three states: null until the first top or net-devices notification, true after any top
	 * notification, false after netDevicesNotification has posted, which blocks further
	 * net-devices notices until a top notification sets it back to true.
	 */
	private static volatile Boolean online;
	/**
	 * No method here assigns it, so it keeps the int default 0; the top notification is posted
	 * under it and onDestroy cancels it.
	 */
	private static volatile int statusID;	
	private static MivoLinNotificationManager imsmmanager = null;
	private int lastId = 1;
	/**
	 * Set once by internetFailed and never reset in this class, so that notice is posted at most
	 * once per instance.
	 */
	private boolean alreadyNotifiedInternetFailed = false;
	
	/**
	 * Message copies, IM notifications and the new-version notice all share this id, so each one
	 * replaces whichever of them was showing.
	 */
	private static int messageNotifID = 100;
	private static int internetFailedNotifID = 1;
	
	/**
	 * Running totals since the last reset to 0; when a counter is 0, the next batch starts a fresh
	 * list instead of appending.
	 */
	private static int messagesCount = 0;	
	private static int imNotificationsCount = 0;
	
	private static ArrayList <ReceivedNotif> messages = new ArrayList<ReceivedNotif>();
	private static ArrayList <ImNotification> imNotifications = new ArrayList<ImNotification>();
	
	private static final int TOAST_TYPE_COMMON = 0;
	private static final int TOAST_TYPE_ERROR = 1;
	private static final int TOAST_TYPE_SUCCESS = 2;
	
	/**
	 * Starts as true; atomic so it can be set from any thread and read by connectionToGateFailed.
	 */
	private static AtomicBoolean needToShowGateFailedNotification = new AtomicBoolean(true);
	
	private MivoLinNotificationManager(Context context){
		MivoLinNotificationManager.context = context;
		manager = (android.app.NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		notifications = new HashMap<Integer, Notification>();
	}
	
	/**
	 * Lazily creates the single instance on first call and returns the same object afterwards.
	 */
	static public MivoLinNotificationManager getInstance(Context context){		
		if (imsmmanager == null){  
			imsmmanager = new MivoLinNotificationManager(context);
		}
		
		return imsmmanager;
	}
	
	/**
	 * Picks the message by whether the current system belongs to this user, then shows it as a
	 * red-styled error toast.
	 */
	public static void showToastControlBanned(Context context) {
		if(SystemsHelper.isThisSystemMy()){
			showErrToast(context, App.getContext().getResources().getString(R.string.remoteControlBannedByTariffToastText));
		} else { //other user system
			showErrToast(context, App.getContext().getResources().getString(R.string.controlBannedBySystemOwnerToastText));
		}
	}
	
	public static void showErrToast(Context context, String text) {
		showToastInUiThread(context, text, TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
	}
	
	public static void showSuccessToast(Context context, String text) {
		showToastInUiThread(context, text, TOAST_TYPE_SUCCESS, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context context, String text) {
		showToastInUiThread(context, text, TOAST_TYPE_COMMON, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context context, String text, int toastShowingLength) {
		showToastInUiThread(context, text, TOAST_TYPE_COMMON, toastShowingLength);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void showToastInUiThread(final Context context, final String text, final int toastType, final int toastShowingLength) {
		    Handler handler = new Handler(Looper.getMainLooper());
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		        	Toast toast = Toast.makeText(context, text, toastShowingLength);
		    		// View.setBackground exists only from API 16, so older devices get a plain
		    		// color and newer ones get the drawable; the annotation silences the lint
		    		// warning for the newer branch.
		    		int currentapiVersion = Build.VERSION.SDK_INT;
		    		switch (toastType) {
					case TOAST_TYPE_ERROR:
						if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN){
						    toast.getView().setBackgroundColor(context.getResources().getColor(R.color.toast_error_bg));
						} else{
							toast.getView().setBackground(context.getResources().getDrawable(R.drawable.toast_error_bg));
						}
						break;
					case TOAST_TYPE_SUCCESS:
						if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN){
							toast.getView().setBackgroundColor(context.getResources().getColor(R.color.toast_success_bg));
						} else{
							toast.getView().setBackground(context.getResources().getDrawable(R.drawable.toast_success_bg));
						}
						break;
					default:
						// default toast style is good
						break;
					}
		    		
		    		// The default toast layout keeps its text in android.R.id.message; only error
		    		// and success toasts replace the background, so only they get the main text
		    		// color.
		    		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		    		if(toastType != TOAST_TYPE_COMMON) {
		    			v.setTextColor(context.getResources().getColor(R.color.text_main));
		    		}		    		
					v.setGravity(Gravity.CENTER);
					
					toast.show();
		        }
		    });
	}
	
	/**
	 * Lets callers mute or re-enable connectionToGateFailed without touching its other conditions.
	 */
	public static void setNeedToShowGateFailedNotification(boolean needToShow) {
		App.printDebugLogToConsole(TAG, "setNeedToShowGateFailedNotification() set " + needToShow);
		needToShowGateFailedNotification.set(needToShow);
	}
	
	/**
	 * Thin synchronized wrapper that shows any text with the online icon in the top notification.
	 */
	public synchronized void createInfoNotification(String text){
		App.printDebugLogToConsole(TAG, "createInfoNotification() ");
		createTopNotificationWithVoiceButton(text, R.drawable.ic_online);
	}
	
	public void connectToServer(){
		App.printDebugLogToConsole(TAG, "connectToServer() ");
		
		String notifServerConnectionStr = context.getResources().getString(R.string.notifServerConnection);
		int icon = R.drawable.ic_online;
		createTopNotificationWithVoiceButton(notifServerConnectionStr, icon);
	}
	
	private static boolean icoToggleFlag = false;
	
	public void connectToGateByServer(String systemTitle){
		App.printDebugLogToConsole(TAG, "connectToGateByServer() systemTitle = " + systemTitle + ", App.isConnectedToSystemByGate() = " + App.isConnectedToSystemByGate());
		if(App.isConnectedToSystemByGate()){ //already connected
			// do not do anything
			return;  
		}
		
		// Flipped on every call and shared with connectToGate, so repeated calls with the same
		// text still alternate the icon: the first call sets true and uses ico_gate_by_server, the
		// second uses ico_gate_by_server2.
		icoToggleFlag = !icoToggleFlag;
		// For a system titled Home the text becomes "Home" in quotes, followed by " - " and the
		// active-connection string.
		String notifGateConnectionActiveStr = "\""  + systemTitle + "\" - " + context.getResources().getString(R.string.notifServerConnectionActive);
		int icon = (icoToggleFlag ? R.drawable.ico_gate_by_server : R.drawable.ico_gate_by_server2);
		createTopNotificationWithVoiceButton(notifGateConnectionActiveStr, icon);
	}
	
	public void disconnectedFromAllSystems(){
		App.printDebugLogToConsole(TAG, "disconnectedFromAllSystems() ");		
		
		String notifDisconnectedFromAllSystemStr = context.getResources().getString(R.string.notifDisconnectedFromAllSystem);
		int icon = R.drawable.ic_disconnected;
		createTopNotificationWithVoiceButton(notifDisconnectedFromAllSystemStr, icon);
	}
	
	public void connectToGate(String systemTitle) {
		App.printDebugLogToConsole(TAG, "connectToGate() App.getState() = " + App.getState());
		// Connection notices are shown only while the app is in the Controlling state.
		if(App.getState() != App.AppState.Controlling){
			// do not do anything
			return;  
		}
		
		icoToggleFlag = !icoToggleFlag;
		String notifGateConnectionActiveStr = "\"" + systemTitle + "\" - " + context.getResources().getString(R.string.notifGateConnectionActive);
		int icon = (icoToggleFlag ? R.drawable.ico_local : R.drawable.ico_local2);
		createTopNotificationWithVoiceButton(notifGateConnectionActiveStr, icon);
	}
	
	public void connectionFailed(){
		App.printDebugLogToConsole(TAG, "connectionFailed()  App.isConnectedToSystem() = " + App.isConnectedToSystem());
		// All four conditions must hold: the user chose to connect, the app is Controlling, no
		// system is connected and the site-disabled case does not apply; if any fails, nothing is
		// shown.
		if(!(App.isUserSetConnectionToSystem() && App.getState() == App.AppState.Controlling && !App.isConnectedToSystem() && !App.isSiteDisableAndAndroidGuessInternetEnable())) return;
		
		String notifServerConnectionStr = context.getResources().getString(R.string.notifServerConnectionFailed);
		int icon = R.drawable.ic_disconnected;
		createTopNotificationWithVoiceButton(notifServerConnectionStr, icon);
	}
	
	public void connectionFailed(String message){
		App.printDebugLogToConsole(TAG, "connectionFailed() message = " + message);
		if(!(App.isUserSetConnectionToSystem() && App.getState() == App.AppState.Controlling && !App.isConnectedToSystem() && !App.isSiteDisableAndAndroidGuessInternetEnable())) return;
		
		int icon = R.drawable.ic_disconnected;
		createTopNotificationWithVoiceButton(message, icon);
	}
	
	public void internetFailed(){
		App.printDebugLogToConsole(TAG, "internetFailed() ");
		// Skipped outside Controlling and also while connected to a system through the gate, since
		// that path does not need the internet.
		if(App.getState() != App.AppState.Controlling || App.isConnectedToSystemByGate()) return;
		if(alreadyNotifiedInternetFailed) return;
		alreadyNotifiedInternetFailed = true;
		
		
		String notifDisconnectedFailedStr = context.getResources().getString(R.string.siteIsNotAvailable);
		int icon = R.drawable.ic_offline;
		
		// Tapping the notice opens MainActivity; request code 0 and no flags.
		PendingIntent appIntent =PendingIntent.getActivity (context, 0, new Intent(context, MainActivity.class), 0);
		
		// A plain auto-cancel notice under internetFailedNotifID, separate from the top
		// notification, so both can be visible at once.
		statusMessage = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setAutoCancel(true)
		.setContentText(notifDisconnectedFailedStr)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(notifDisconnectedFailedStr)
		.setDeleteIntent(getDeleteIntent())
		.setContentIntent(appIntent)
		.getNotification();
		
		manager.notify(internetFailedNotifID, statusMessage);
		
		// toast also
		MivoLinNotificationManager.showErrToast(App.getContext(), notifDisconnectedFailedStr);
	}
	
	/**
	 * Replaces the top notification text with the failure message and repeats it as an error
	 * toast.
	 */
	public void failed(String message){
		App.printDebugLogToConsole(TAG, "failed() ");
		if(App.getState() != App.AppState.Controlling) return;
		
		int icon = R.drawable.ic_offline;
		
		createTopNotificationWithVoiceButton(message, icon);
		
		// toast also
		MivoLinNotificationManager.showErrToast(App.getContext(), message);
	}
	
	public void connectionToGateFailed(String message){
		App.printDebugLogToConsole(TAG, "connectionToGateFailed() message = " + message + ", needToShowGateFailedNotification = " + needToShowGateFailedNotification.get());
		// Suppressed when the mute flag is off, outside Controlling, when the user did not choose
		// to connect, or in the site-disabled case.
		if(!needToShowGateFailedNotification.get() || App.getState() != App.AppState.Controlling || !App.isUserSetConnectionToSystem() || App.isSiteDisableAndAndroidGuessInternetEnable()) return;
		
		int icon = R.drawable.ic_disconnected;
		createTopNotificationWithVoiceButton(message, icon);
	}
	
	public void connectionToServerFailed(String message){
		App.printDebugLogToConsole(TAG, "connectionToServerFailed() message = " + message);
		if(!(App.isUserSetConnectionToSystem() && App.getState() == App.AppState.Controlling && !App.isConnectedToSystem() && !App.isSiteDisableAndAndroidGuessInternetEnable())) return;
		
		int icon = R.drawable.ic_disconnected;
		createTopNotificationWithVoiceButton(message, icon);
	}
	
	public void hackerAttack(String message){
		App.printDebugLogToConsole(TAG, "hackerAttack() message = " + message);
		if(App.getState() != App.AppState.Controlling) return;
		
		int icon = R.drawable.ic_offline;
		createTopNotificationWithVoiceButton(message, icon);
		
		// toast also
		MivoLinNotificationManager.showErrToast(App.getContext(), message);
	}
	
	/**
	 * Cancels the notification with this id; synchronized like createInfoNotification.
	 */
	public synchronized void remove(int id){
		manager.cancel(id);
	}
	
	/**
	 * Cancels the message, internet-failed and top notifications by their ids.
	 */
	public void onDestroy(){
		App.printDebugLogToConsole(TAG, "onDestroy() ");
		remove(messageNotifID);
		removeInternetFailedNotification();
		remove(statusID);
	}
	
	public void removeInternetFailedNotification(){
		remove(internetFailedNotifID);
	}
	
	public void receiveCopiesOfEmailAndSms(ArrayList <ReceivedNotif> msgs){	
		App.printDebugLogToConsole(TAG, "receiveCopiesOfEmailAndSms() ");
		// When the copies dialog is already showing, the batch goes to it as a broadcast limited
		// to this app's package, and the counters and list are left unchanged.
		if(App.isActivityAtTop(CopiesEmailAndSmsNotificationDialog.class)){
			Intent intent = new Intent ("com.mivolin.broadcast.messaging.newmessage");
			intent.putExtra("message_copies_of_email_and_sms", msgs);
			intent.setPackage(App.getContext().getPackageName());
			App.getContext().sendBroadcast(intent);
			return;
		}
		
		// Starting a new list when the count is 0 means the dialog receives only the messages
		// gathered since the last reset.
		if(messagesCount==0)
			messages = new ArrayList<ReceivedNotif>();
		
		messagesCount+=msgs.size();
		messages.addAll(msgs);
		
		String text_tmp;
		Intent intent;
		intent = new Intent(context, CopiesEmailAndSmsNotificationDialog.class);
		// The whole accumulated list goes in the extras; FLAG_UPDATE_CURRENT replaces the extras
		// of any existing PendingIntent with request code 0 for this activity.
		intent.putExtra("notif_copies_of_email_and_sms", messages);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		PendingIntent appIntent =PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri songuri = SoundHelper.getNotificationSoundUri();
		
		// The ticker shows the last message of this batch, so msgs must not be empty; an empty
		// list throws IndexOutOfBoundsException here after the counters are updated.
		text_tmp = "\"" + msgs.get(msgs.size()-1).getSystemName() + "\": " + msgs.get(msgs.size()-1).getText();
		// With one message in total the text itself is shown; after a later batch of two, the
		// count is 3 and the text becomes the received-count string followed by " 3".
		String message = (messagesCount<2 ? text_tmp :context.getResources().getString(R.string.notifReceivedMessagesCount)+" "+messagesCount);
		
		int icon = R.drawable.ic_online;
		
		statusMessage = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setAutoCancel(true)
		.setContentText(message)
		.setTicker(text_tmp)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(context.getResources().getString(R.string.notifTitle))
		.setSound(songuri)
		.setNumber(messagesCount)
		.setDeleteIntent(getDeleteIntent())
		.setContentIntent(appIntent)
		.getNotification();
		
		manager.notify(messageNotifID, statusMessage);
	}	
	
	/**
	 * Resets the IM counter and list so the next batch starts fresh; it does not cancel a
	 * notification that is already posted.
	 */
	public void clearNotifications(){
		imNotificationsCount=0;
		imNotifications = new ArrayList<ImNotification>(); 
	}
	
	public void showImNotifications(ArrayList <ImNotification> notifs){
		if(App.isActivityAtTop(NotificationsDialog.class)){
			Intent intent = new Intent ("com.mivolin.broadcast.imnotification.newmessage");
			intent.putExtra("message_notifications", notifs);
			intent.setPackage(App.getContext().getPackageName());
			App.getContext().sendBroadcast(intent);
			return;
		}
		
		if(imNotificationsCount==0)
			imNotifications = new ArrayList<ImNotification>();
		
		imNotificationsCount += notifs.size();
		imNotifications.addAll(notifs);
		
		String text_tmp;
		Intent intent;
		// True when none of this app's activities is on top or the alarm dialog is; the dialog
		// receives it as an extra.
		boolean needButToApp = !OsHelper.isAnyActivityOfOwnApplicationAtTop(App.getContext()) || App.isActivityAtTop(AlarmDialog.class);  
		intent = new Intent(context, NotificationsDialog.class);
		intent.putExtra("notif_notifications", imNotifications);
		intent.putExtra("notif_need_but_to_app", needButToApp);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		PendingIntent appIntent =PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri songuri = SoundHelper.getNotificationSoundUri();
		
		text_tmp = "\"" + notifs.get(notifs.size()-1).getSystemName() + "\": " + notifs.get(notifs.size()-1).getText();
		String message = (imNotificationsCount<2 ? text_tmp :context.getResources().getString(R.string.notifReceivedMessagesCount)+" "+imNotificationsCount);
		
		int icon = R.drawable.ic_online;		
		
		statusMessage = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setAutoCancel(true)
		.setContentText(message)
		.setTicker(text_tmp)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(context.getResources().getString(R.string.notifTitle))
		.setSound(songuri)
		.setNumber(imNotificationsCount)
		.setDeleteIntent(getDeleteIntent())
		.setContentIntent(appIntent)
		.getNotification();
		
		manager.notify(messageNotifID, statusMessage);
		
		// Speaking happens after posting and covers only this batch, not the whole accumulated
		// list.
		speakAloudNotificationsIfNecessary(notifs);
	}

	private static void speakAloudNotificationsIfNecessary(
			ArrayList<ImNotification> notifs) {
		for (ImNotification notif : notifs) {
			speakAloudNotificationIfNecessary(notif);				
		}
	}

	private static void speakAloudNotificationIfNecessary(
			ImNotification notif) {
		// The setting is read per system by the notification's system name, so each system can
		// turn spoken notices on or off on its own.
		SettingsManager manager = new SettingsManager(App.getContext(), notif.getSystemName());
		boolean speakAloudNotificationsSettingsEnabled = (Boolean)manager.getSettings(SettingsTabs.speakAloudNotifications);
		if(speakAloudNotificationsSettingsEnabled){
			Speaker speaker = Speaker.getInstance();
			// Queued behind texts that are already waiting, so notices in a batch are spoken in
			// list order.
			speaker.speakAfterPrevTexts(notif.getText());
		}
	}
	
	/**
	 * Static, but it relies on the context and manager stored by the constructor, so getInstance
	 * must have run first.
	 */
	public static void createNewVersionOfAppAvailableNotification(){
		App.printDebugLogToConsole(TAG, "createNewVersionOfAppAvailableNotification() ");
		Intent intent = createAppUpdateIntent();
		
		String message = App.getContext().getResources().getString(R.string.newVersionAvailable);	
		PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = R.drawable.ic_offline;
		
		statusMessage = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setAutoCancel(true)
		.setContentText(message)
		.setTicker(message)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(message)
		.setNumber(messagesCount)
		.setDeleteIntent(getDeleteIntent())
		.setContentIntent(appIntent)
		.getNotification();
		
		manager.notify(messageNotifID, statusMessage);
	}

	/**
	 * Builds a store link from a resource prefix plus the package name and asks the PackageManager
	 * which activities can open it; if none can, it falls back to the web page for the same
	 * package, so a plain ACTION_VIEW intent on a URI is always returned.
	 */
	private static Intent createAppUpdateIntent() {
		App.printDebugLogToConsole(TAG, "createAppUpdateIntent() ");
		Uri uri;
		String url_tmp = App.getContext().getResources().getString(R.string.url_play_market)+App.getContext().getPackageName();
		uri = Uri.parse(url_tmp);
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager manager = App.getContext().getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, 0);
		if (list.size() > 0) {
		    uri = Uri.parse(url_tmp);
		}
		else {
			// no app handles the market link, fall back to the web page
			url_tmp = "https://play.google.com/store/apps/details?id=" + App.getContext().getPackageName();
			uri = Uri.parse(url_tmp);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		return intent;
	}
	
	/**
	 * Dismissing a notification sends this broadcast to NotificationBroadcastReceiver;
	 * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and creates a new
	 * one.
	 */
	protected static PendingIntent getDeleteIntent() {
		Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
		intent.setAction("imsmarthome_notification_cancelled");
 
		return PendingIntent.getBroadcast(context, 0, intent,
		           PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	/**
	 * Setting 0 here makes the next receiveCopiesOfEmailAndSms call start a new message list.
	 */
	public void setMessagesCount(int messagesCount) {
		MivoLinNotificationManager.messagesCount = messagesCount;
	}

	public void netDevicesNotification(String message){
		App.printDebugLogToConsole(TAG, "netDevicesNotification() message = " + message);
		// Only shown when the user chose to connect to a system; the app state is not checked
		// here.
		if(!App.isUserSetConnectionToSystem()) return;
		
		PendingIntent appIntent =PendingIntent.getActivity (context, 0, new Intent(context, MainActivity.class), 0);
		
		int icon = R.drawable.ic_disconnected;
		
		// On the very first notice online is still null, so it is set to true, which lets the
		// block below post once.
		if(online == null) {
			online = true;
			lastId = lastId + 1;		
		}

		// Posts once and sets online to false; later calls do nothing until
		// createTopNotificationWithVoiceButton sets it to true again.
		if (online){
			online = false;
			status = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setAutoCancel(false)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getResources().getString(R.string.notifTitle))
				.setDefaults(Notification.FLAG_NO_CLEAR)
				.setContentIntent(appIntent)
				.getNotification();
			
			// FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
			// action.
			status.flags |= Notification.FLAG_NO_CLEAR;
			
			manager.notify(statusID, status);
			
			icon = R.drawable.ic_disconnected;
			
			// The same object is posted again under statusID with its icon field set, so the
			// second post replaces the first.
			status.icon = icon;
			manager.notify(statusID, status);
		}
	}
	
	public void createTopNotificationWithVoiceButton(String notifText, int ico) {
		App.printDebugLogToConsole(TAG, "createTopNotificationWithVoiceButton() notifText = " + notifText);
		// Only shown while Controlling; every connection-status method above passes through this
		// check.
		if(App.getState() != App.AppState.Controlling) return;
		
		if(online == null) {
			online = true;
			lastId = lastId + 1;
		}
		
		// Custom layout with the status text, the icon and a voice button; the button opens
		// VoiceActivity with request code 1, so its PendingIntent stays apart from the
		// request-code-0 content intent.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_top);
		contentView.setTextViewText(R.id.notif_top_title, notifText);
		contentView.setImageViewResource(R.id.notif_top_ico, ico);
		Intent snedInent = new Intent(context, VoiceActivity.class);
				
        PendingIntent pendinSendIntent = PendingIntent.getActivity(context, 1, snedInent, 0);
        contentView.setOnClickPendingIntent(R.id.notif_top_but_voice, pendinSendIntent);
        
		// Setting true re-arms netDevicesNotification so it can post again the next time it is
		// called.
		online = true;
		PendingIntent appIntent =PendingIntent.getActivity (context, 0, new Intent(context, MainActivity.class), 0);
		
		// setContent swaps the standard layout for the custom view while the title, small icon and
		// tap intent still come from the builder.
		status = new NotificationCompat.Builder(context)
			.setSmallIcon(ico)
			.setAutoCancel(false)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(context.getResources().getString(R.string.notifTitle))
			.setDefaults(Notification.FLAG_NO_CLEAR)
			.setContent(contentView)
			.setContentIntent(appIntent)
			.getNotification();
		
		// Non-clearable like the net-devices notice, and posted under the same statusID, so either
		// one replaces the other.
		status.flags |= Notification.FLAG_NO_CLEAR;
		manager.notify(statusID, status);
		
		// The icon field is set on the built object and posted again under the same id, replacing
		// the first post.
		status.icon = ico;
		manager.notify(statusID, status);
	}
}
