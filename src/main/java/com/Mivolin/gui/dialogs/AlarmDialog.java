/*
 * Shows alarm notifications as a list in a dialog-like activity and can play a looping alarm
 * sound. The launching intent supplies the sound flag, the to-app button flag and the initial
 * notifications; a broadcast receiver appends later ones. Each notification becomes an inflated
 * row with its system name, text and formatted time. The close button, the to-app button and back
 * all go through off(), which marks the stop, silences the player, unregisters the receiver and
 * finishes. The MediaPlayer plays on the alarm stream and is rebuilt by restartAlarmSound whenever
 * its completion or seek callback fires before the user has stopped it.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.network.Converter;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.emulators.DataClassEmulator;
import com.Mivolin.sound.SoundHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AlarmDialog extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "1m_AlarmDialog";
    private static final String TAG_LOG = "AlarmDialog ";

    /**
     * Created and registered in onCreate; unregistered by off(), or by onDestroy if off() never
     * ran.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Stays null when sound is off or the alarm volume is zero, and stopSound sets it back to
     * null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Shared by the initial list and the receiver so all row times use the same medium date-time
     * style in the default locale.
     */
    private DateFormat dateFormat;
    private SharedPreferences mSp;

    /**
     * Becomes true once the user closes the dialog; player callbacks then release instead of
     * restarting, and onDestroy skips its cleanup.
     */
    private boolean wasStopFromUi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alarm);

        findViewById(R.id.but_alarm_close).setOnClickListener(this);
        findViewById(R.id.but_alarm_to_app).setOnClickListener(this);

        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        wasStopFromUi = false;

        // A missing extra defaults to true, so sound plays unless the sender turns it off.
        boolean needSound = getIntent().getBooleanExtra ("notif_need_sound", true);
        if(needSound)
            startAlarmSound();

        // Appends alarms that arrive while the dialog is already shown
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<ImNotification> currentAlarms = (ArrayList<ImNotification>) intent.getSerializableExtra("message_notifications");
                if (currentAlarms != null) {
                    for (ImNotification current : currentAlarms) {
                        String time = Converter.getDateAndTimeFromLong(current.getNotifTime(), dateFormat);
                        addNotif(current.getSystemName(), current.getText(), time);
                    }
                }
            }
        };
        // Live updates arrive under "message_notifications", while the launching intent uses
        // "notif_notifications". The receiver stays registered until off() or onDestroy().
        IntentFilter mIntFilt = new IntentFilter("com.mivolin.broadcast.alarm.newmessage");
        DataClassEmulator.registerAppReceiver(this, mReceiver, mIntFilt);
        // Opening the dialog resets the notification manager's message count to 0.
        MivoLinNotificationManager.getInstance(App.getContext()).setMessagesCount(0);
        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing extra defaults to false, which hides the to-app button.
        boolean alarmMessageButtonHomeActivity = getIntent().getBooleanExtra(
                "notif_need_but_to_app", false);

        findViewById(R.id.but_alarm_close).setOnClickListener(this);
        if (alarmMessageButtonHomeActivity) {
            findViewById(R.id.but_alarm_to_app).setOnClickListener(this);
        } else {
            findViewById(R.id.but_alarm_to_app).setVisibility(View.GONE);
        }

        // A null list leaves the container empty until a broadcast adds rows.
        ArrayList<ImNotification> currentAlarms = (ArrayList<ImNotification>) getIntent().getSerializableExtra("notif_notifications");
        if (currentAlarms != null) {
            for (ImNotification current : currentAlarms) {
                String time = Converter.getDateAndTimeFromLong(current.getNotifTime(), dateFormat);
                addNotif(current.getSystemName(), current.getText(), time);
            }
        }
    }

    private void startAlarmSound() {

        try {
            AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

            // With the alarm stream at volume 0 no player is created, so mMediaPlayer stays null
            // and stopSound does nothing.
            if(currentVolume != 0) {
                Uri alert = SoundHelper.getAlarmSoundUri();

                mMediaPlayer = new MediaPlayer();
                // The stream type is set before the data source and prepare, as MediaPlayer
                // requires.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setDataSource(App.getContext(), alert);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        mediaPlayer.setLooping(true);

                    }
                });

                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {

                        // The same rule as the completion listener: release once the user has
                        // stopped, otherwise rebuild the player.
                        if(wasStopFromUi) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                        else
                            restartAlarmSound();

                    }
                });

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        if(wasStopFromUi) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                        else
                            restartAlarmSound();

                    }
                });

                mMediaPlayer.setLooping(true);

                // prepare() is synchronous, so start() follows immediately.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "startAlarmSound() Exception = " + e);
        }

    }

    /**
     * reset, then stopSound releases and nulls the player, then startAlarmSound builds a fresh one
     * and rechecks the volume, so a volume dropped to 0 meanwhile ends the sound.
     */
    private void restartAlarmSound() {
        try {
            mMediaPlayer.reset();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "restartAlarmSound() Exception = " + e);
        }
        stopSound();
        startAlarmSound();
    }

    @Override
    public void onClick(View v) {

        int itemId = v.getId();
        switch (itemId) {

            case R.id.but_alarm_to_app: {
                // MainActivity starts only if this preference is true; either way the click falls
                // through to off().
                boolean needToStartMainActivity = mSp.getBoolean(
                        "notif_need_to_start_mainactivity", false);

                if (needToStartMainActivity) {
                    Intent i = new Intent(this, MainActivity.class);
                    startActivity(i);
                }
            }
        }
        // Every click closes the dialog, including the close button, which has no case of its own.
        off();
    }

    @Override
    public void onBackPressed() {
        // Back runs the same shutdown as the close button instead of the default finish.
        off();
    }

    @Override
    protected void onDestroy() {
        // off() has already stopped the sound and unregistered the receiver.
        if (!wasStopFromUi) {
            wasStopFromUi = true;
            stopSound();
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, which is caught and only logged.
                unregisterReceiver(mReceiver);
            }
            catch (Exception e) {
                App.addLog(TAG_LOG + " onDestroy() Exception e = " + e);
            }
        }
        super.onDestroy();
    }

    private void addNotif(String systemName, String text, String time) {
        // Rows are appended to NotifContainer in arrival order, initial notifications first.
        LinearLayout container = (LinearLayout) findViewById(R.id.NotifContainer);
        LayoutInflater inflater = this.getLayoutInflater();
        View child;
        // View.generateViewId exists only from API 17, so older devices use App.generateViewId.
        int id = (Build.VERSION.SDK_INT < 17) ? App.generateViewId() : View.generateViewId();

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are left big, top small, right big and bottom small.
        lParams.setMargins(
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_big),
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small),
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_big),
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small));
        lParams.gravity = Gravity.LEFT;
        // Inflated with a null root, so the layout params are set explicitly on the next line.
        child = inflater.inflate(R.layout.notif_alarm_dialog_item, null, false);
        child.setLayoutParams(lParams);
        TextView tvNotifSystemName = (TextView) child.findViewById(R.id.tv_NotifDialog_System_Name);
        tvNotifSystemName.setText(systemName);

        TextView tvNotifText = (TextView) child.findViewById(R.id.tv_NotifDialog_Text);
        tvNotifText.setText(text);

        TextView tvNotifTime = (TextView) child.findViewById(R.id.tv_NotifDialog_Time);
        tvNotifTime.setText(time);

        child.setId(id);
        container.addView(child);
    }

    private void off() {
        // Set before stopping so that player callbacks fired during shutdown release rather than
        // restart.
        wasStopFromUi = true;
        stopSound();
        try {
            unregisterReceiver(mReceiver);
        }
        catch (Exception e) {
            App.addLog(TAG_LOG + " off() Exception e = " + e);
        }
        // finish leads to onDestroy, which skips its cleanup because wasStopFromUi is now true.
        finish();
    }

    private void stopSound() {
        // The null check makes repeated calls harmless after the first release.
        if (mMediaPlayer != null) {

            try {
                // Stops only a playing player; if that throws, reset and release are still
                // attempted.
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
            }
            catch (Exception e) {
                App.addLog(TAG_LOG + "stopSound() 1 Exception = " + e);
            }


            try {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
            catch (Exception e) {
                App.addLog(TAG_LOG + "stopSound() 2 Exception = " + e);
            }

            // Cleared so a later stopSound or restart starts from no player.
            mMediaPlayer = null;
        }
    }
}
