/*
 * Lists received notification copies in a dialog-style activity, one inflated row per system name
 * and text. Rows come from the launching intent and, while the activity is open, from broadcasts
 * with the messaging action. Opening it resets the notification manager's message count to 0. A
 * row can play the notification sound on the alarm stream; a separate thread releases the player
 * after the sound ends. Any button click or back calls off(), which unregisters the receiver and
 * finishes.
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
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.emulators.DataClassEmulator;
import com.Mivolin.sound.SoundHelper;

import java.util.ArrayList;

public class CopiesEmailAndSmsNotificationDialog extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "1m_NotificationDialog";
    /**
     * Prefix for the App.addLog line written in off().
     */
    private static final String TAG_LOG = "NotificationDialog ";
    /**
     * Set to null once unregistered, so onDestroy does not unregister it again.
     */
    private BroadcastReceiver br;
    private SharedPreferences sp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rows from broadcasts always request the sound.
                ArrayList<ReceivedNotif> notifList = (ArrayList<ReceivedNotif>) intent.getSerializableExtra("message_copies_of_email_and_sms");
                if (notifList != null) {
                    for (ReceivedNotif notif : notifList) {
                        addNotif(notif.getSystemName(), notif.getText(), true);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.mivolin.broadcast.messaging.newmessage");
        // Registered here and unregistered in off(), or in onDestroy() when off() was not reached.
        DataClassEmulator.registerAppReceiver(this, br, intentFilter);

        // Opening the dialog counts as having seen the messages, so the counter goes back to 0.
        MivoLinNotificationManager.getInstance(App.getContext()).setMessagesCount(0);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.but_Notification_close).setOnClickListener(this);

        // When the preference is off, the button is hidden instead of given a listener.
        if (sp.getBoolean("notif_need_to_start_mainactivity", false)) {
            findViewById(R.id.but_Notification_ToApp).setOnClickListener(this);
        } else {
            findViewById(R.id.but_Notification_ToApp).setVisibility(View.GONE);
        }

        ArrayList<ReceivedNotif> notifList = (ArrayList<ReceivedNotif>) getIntent().getSerializableExtra("notif_copies_of_email_and_sms");
        if (notifList != null) {
            for (ReceivedNotif notif : notifList) {
                // The sound flag comes from "notif_need_sound", default false, and applies to
                // every row from the intent.
                addNotif(notif.getSystemName(), notif.getText(), getIntent().getBooleanExtra("notif_need_sound", false));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_Notification_ToApp:
                // The preference is read again at click time before MainActivity is started.
                if (sp.getBoolean("notif_need_to_start_mainactivity", false)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                break;
        }
        // Runs for every button, so close and ToApp both end the activity.
        off();
    }

    @Override
    public void onBackPressed() {
        off();
    }

    @Override
    protected void onDestroy() {
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
        super.onDestroy();
    }

    private void addNotif(String title, String text, boolean needSound) {

        LinearLayout parent = (LinearLayout) findViewById(R.id.NotifContainer);
        LayoutInflater inflater = getLayoutInflater();
        View item;
        // View.generateViewId exists only from API 17, so older versions use App's generator.
        int id = Build.VERSION.SDK_INT < 17 ? App.generateViewId() : View.generateViewId();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Big left and right margins and small top and bottom margins, in pixels.
        params.setMargins(
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_big),
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small),
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_big),
                App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small));
        params.gravity = Gravity.LEFT;

        // Inflated without a parent, so the layout params are set on the row directly.
        item = inflater.inflate(R.layout.notif_dialog_item, null, false);
        item.setLayoutParams(params);

        //заголовок
        TextView tvtitle = (TextView) item.findViewById(R.id.tv_NotifDialog_System_Name);
        tvtitle.setText(title);

        //Текст
        TextView tv = (TextView) item.findViewById(R.id.tv_NotifDialog_Text);
        tv.setText(text);
        // A generated id gives each added row its own id.
        item.setId(id);
        parent.addView(item);

        //Звук
        if (needSound) {
            try {
                // Any exception while setting up or playing is caught below and printed; the row
                // is already added by then.
                final Uri notification = SoundHelper.getNotificationSoundUri();
                final MediaPlayer mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(App.getContext(), notification);
                final AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                // With alarm volume 0 the player is released and nothing plays, so no release
                // thread starts.
                if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(false);
                        }
                    });
                    mMediaPlayer.setLooping(false);
                    // prepare is synchronous, so start can follow at once.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    // If a seek completes, the player is stopped and released.
                    mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            mp.stop();
                            mp.release();
                        }
                    });
                } else {
                    mMediaPlayer.release();
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Waits for the sound's length, or 3000 ms when the duration is -1, then
                        // stops and releases the player. This thread starts only when the volume
                        // check allowed playback.
                        long dur = mMediaPlayer.getDuration() > -1 ? mMediaPlayer.getDuration() : 3000;
                        try {
                            Thread.sleep(dur);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregistering is wrapped so that any exception, such as the receiver already being gone, is
     * only logged and finish still runs.
     */
    private void off(){
        try{
            unregisterReceiver(br);
            br = null;
        }
        catch (Exception e){
            App.addLog(TAG_LOG + " off() Exception e = "+e);
        }

        finish();
    }
}
