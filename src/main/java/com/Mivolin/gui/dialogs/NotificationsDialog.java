/*
 * Shows a list of incoming notifications that outside touches cannot dismiss. Each notification
 * becomes a row with its system name, text and formatted time, and each row may beep and be spoken
 * aloud. The first batch comes in the launching intent. Later batches come through a broadcast
 * receiver registered in onCreate, and both paths feed addNotif. The sound flag is shared state:
 * the intent sets it, the first-batch loop clears it after the first row, and each broadcast row
 * restores it. The buttons and Back close through off, which unregisters the receiver before
 * finishing, and onDestroy repeats the unregister for other exits.
 */
package com.Mivolin.gui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.network.Converter;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.emulators.DataClassEmulator;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.sound.SoundHelper;
import com.Mivolin.speech.Speaker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NotificationsDialog extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Prefix for entries written through App.addLog; TAG below labels debug console output
	 * instead.
	 */
	private static final String TAG_LOG = "NotificationDialog ";
	private static final String TAG = "1m_NotificationDialog";
	
	/**
	 * Medium-length date and time in the device locale, used to format every notification time
	 * shown in a row.
	 */
	private DateFormat			mDateFormat;
	/**
	 * Launch-time choice of whether rows should beep, kept so mNeedSound can be restored after the
	 * first batch clears it.
	 */
	private boolean 			mNeedSoundFromIntent;
	/**
	 * Read by addNotif for each row; true means that row plays the notification sound.
	 */
	private boolean				mNeedSound;
	private BroadcastReceiver mBr;
	private SharedPreferences	mSp;
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window do not close it, so the user leaves through a button or Back.
		this.setFinishOnTouchOutside(false);
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.notification);
		
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
		mNeedSoundFromIntent = getIntent().getBooleanExtra("notif_need_sound", false);
		mNeedSound = mNeedSoundFromIntent;
		// Appends each notification carried by a new-message broadcast; a broadcast without the
		// list extra adds nothing.
		mBr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayList<ImNotification> notifications = (ArrayList<ImNotification>) intent.getSerializableExtra("message_notifications");
				if(notifications != null) {
					for(ImNotification curNotif : notifications) {
						String strTime = Converter.getDateAndTimeFromLong(curNotif.getNotifTime(), mDateFormat);
						// Reset before each row, so every broadcast notification beeps when the
						// launch extra asked for sound, unlike the first batch.
						mNeedSound = mNeedSoundFromIntent;
						addNotif(curNotif.getSystemName(), curNotif.getText(), strTime);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.mivolin.broadcast.imnotification.newmessage");
		// Registered before the first list is shown, so notifications broadcast while this dialog
		// is open are appended to it.
		DataClassEmulator.registerAppReceiver(this, mBr, filter);
		// Sets the manager's message count to zero when the dialog opens.
		MivoLinNotificationManager.getInstance(App.getContext()).setMessagesCount(0);
		
		mSp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The to-app button is wired only when the launch extra asks for it; otherwise it is
		// removed from the layout with GONE.
		boolean needBackToApp = getIntent().getBooleanExtra("notif_need_but_to_app", false);
		findViewById(R.id.but_Notification_close).setOnClickListener(this);
		if(needBackToApp) {
			findViewById(R.id.but_Notification_ToApp).setOnClickListener(this);
		}
		else {
			findViewById(R.id.but_Notification_ToApp).setVisibility(View.GONE);
		}
		
		ArrayList<ImNotification>	notifications = (ArrayList<ImNotification>) getIntent().getSerializableExtra("notif_notifications");
		// Without a first list the dialog stays open and empty, still waiting for broadcasts.
		if(notifications == null) {
			return;
		}
		
		for(ImNotification curNotif : notifications) {
			String strTime = Converter.getDateAndTimeFromLong(curNotif.getNotifTime(), mDateFormat);
			addNotif(curNotif.getSystemName(), curNotif.getText(), strTime);
			// Only the first row of this batch can beep: for three notifications with sound
			// enabled, the first plays the sound and the other two are silent.
			mNeedSound = false;
		}
		
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.but_Notification_ToApp:
				// When the preference is false the dialog still closes below, just without opening
				// MainActivity.
				boolean need_to_start_mainactivity = mSp.getBoolean("notif_need_to_start_mainactivity", false);
				if(need_to_start_mainactivity) {
					Intent i = new Intent(this, MainActivity.class);
					startActivity(i);
				}
				break;
			case R.id.but_Notification_close:
				break;
		}
		
		// Both buttons end here, so any click unregisters the receiver and finishes.
		off();
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		      off();
	}
//----------------------------------------------------------------------------------------------------------------------
	
	private void addNotif(final String systemName, final String text, String date) {
		// Rows are appended in arrival order, so the first batch comes first and broadcast rows
		// follow it.
		LinearLayout ll = (LinearLayout) findViewById(R.id.NotifContainer);
		LayoutInflater li = getLayoutInflater();
		
		int mViewID;
		// View.generateViewId exists only from API 17, so older devices use the app's own
		// generator.
		if(Build.VERSION.SDK_INT < 17)
			mViewID = App.generateViewId();
		else
			mViewID = View.generateViewId();
		
		// Full width and content height, with big left and right margins and small top and bottom
		// margins taken from dimension resources.
		LinearLayout.LayoutParams ll_list_elem_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_list_elem_params.setMargins(App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_big),
						App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small),
						App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_big),
						App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small));
		ll_list_elem_params.gravity = Gravity.LEFT;
		
		// Inflated without a parent, so the layout parameters built above must be set explicitly
		// before the row is added.
		View element = li.inflate(R.layout.notif_dialog_item, null, false);
		element.setLayoutParams(ll_list_elem_params);
		
		((TextView) element.findViewById(R.id.tv_NotifDialog_System_Name)).setText(systemName);
		((TextView) element.findViewById(R.id.tv_NotifDialog_Text)).setText(text);
		((TextView) element.findViewById(R.id.tv_NotifDialog_Time)).setText(date);
		
		element.setId(mViewID);
		
		ll.addView(element);
		
		// Sound is decided per row from mNeedSound, while speech is checked separately against
		// that system's settings.
		if(mNeedSound) {
			beep();
		}
		
		speakAloudNotificationIfNecessary(systemName, text);
    }

	//------------------------------------------------------------------------------------------------------------------

	private void speakAloudNotificationIfNecessary(String systemName, final String text)
	{
		// Settings are read per system name, so speech can be on for one system and off for
		// another.
		SettingsManager settingsManager = new SettingsManager(App.getContext(), systemName);
		boolean speakAloudNotifications = (boolean) settingsManager.getSettings(SettingsTabs.speakAloudNotifications);
		if(speakAloudNotifications) {
			speakAloudNotification(systemName, text);
		}
	}
	//------------------------------------------------------------------------------------------------------------------

	private void speakAloudNotification(final String systemName, final String messageText)
	{
		// makes sure the speaker starts initializing before waiting for it
		Speaker.getInstance();
		// The wait runs on a background thread so the UI is not held for up to three seconds; the
		// speech itself is posted back to the UI thread.
		DaemonThread daemonThread = new DaemonThread(new Runnable() {
			@Override
			public void run() {
				waitingSpeakerInit();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs even if the wait timed out before initialization; the text is
						// queued after texts already being spoken.
						Speaker.getInstance().speakAfterPrevTexts(messageText);
					}
				});
			}
		});
		daemonThread.start();
	}
	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Blocks for at most 3 seconds until the speaker is initialized.
     */
	private void waitingSpeakerInit()
	{
		App.printDebugLogToConsole(TAG, "waitingSpeakerInit() start");
		// Polling every 50 ms against a 3000 ms deadline gives about 60 checks at most before
		// giving up.
		long initDeadline	= 3000;
		long timeout	= System.currentTimeMillis() + initDeadline;
		long currTime	= System.currentTimeMillis();
		while (!Speaker.getInstance().isInit()
				&& timeout > currTime)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and the loop keeps polling until init or the
				// deadline.
				e.printStackTrace();
			}
			currTime = System.currentTimeMillis();
		}
		App.printDebugLogToConsole(TAG, "waitingSpeakerInit() finish, Speaker.getInstance().isInit = " + Speaker.getInstance().isInit());
	}
//----------------------------------------------------------------------------------------------------------------------
	
	private void beep() {
		try {
			// A failure from setting the source or preparing is caught at the end and only
			// printed; the row has already been added by then.
			Uri notificationSoundUri = SoundHelper.getNotificationSoundUri();
			final MediaPlayer mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(App.getContext(), notificationSoundUri);
			
			AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager == null) return;
			
			// Plays on the alarm stream only when its volume is above zero; at zero volume the
			// player is released and nothing is heard.
			if(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.setLooping(false);
					}
				});
				mMediaPlayer.setLooping(false);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer player) {
						player.stop();
						player.release();
					}
				});
			} else {
				mMediaPlayer.release();
				return;
			}
			// stops the sound after its duration (or 3 seconds if unknown)
			Thread mediaThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// getDuration is in milliseconds and returns -1 when unknown: a 1200 ms sound
					// is stopped after 1200 ms, and an unknown one after 3000 ms.
					long stopTime = 3000;
					if (mMediaPlayer.getDuration() > -1) {
						stopTime = mMediaPlayer.getDuration();
					}
					
					try {
						Thread.sleep(stopTime);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
					}
				}
			});
			mediaThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
//----------------------------------------------------------------------------------------------------------------------
	
	private void off() {
		try {
			// Unregistering a receiver that is not registered throws; the exception is logged
			// rather than passed on, so finish still runs.
			unregisterReceiver(mBr);
		}
		catch(Exception e) {
			App.addLog(TAG_LOG+" off() Exception e = "+e);
		}
		
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		try {
			// Covers exits that do not pass through off, such as the system destroying the
			// activity.
			unregisterReceiver(mBr);
		}
		catch(Exception e) {
			// already unregistered in off()
		}
		super.onDestroy();
	}
//----------------------------------------------------------------------------------------------------------------------
	
}
