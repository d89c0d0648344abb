/*
 * Builds a grid of command buttons, two per row, for one channel deserialized from the
 * several_buttons extra. Tapping a button broadcasts that command and focuses its button.
 * Broadcasts for the same channel ID set the channel value and move focus to the matching button,
 * and focus is set again whenever the window focus changes. commandsViewID, which maps a command
 * code to a generated view ID, is shared by all three paths. If the channel cannot be
 * deserialized, onCreate returns before building buttons or registering the receiver.
 */
package com.Mivolin.gui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.database.DataBaseConverter;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.osmesseging.emulators.DataClassEmulator;
import com.Mivolin.translate.Translator;

import java.util.HashMap;
import java.util.Map;

public class SeveralButtonsActivity extends AppCompatActivity {
    private static final String TAG_LOG = "SeveralButAct ";
    private static final String TAG = "1m_SeveralButAct";
    private BroadcastReceiver br;
    /**
     * Same instance as this, used by the receiver to look up views.
     */
    private SeveralButtonsActivity sevButActivity;
    private SeveralButtons channel;
    /**
     * Maps each command code to the view ID of its button container; a repeated code keeps only
     * the last command's ID.
     */
    private Map<Integer, Integer> commandsViewID;

    //--------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setFinishOnTouchOutside(false);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.severalbuttons);
        sevButActivity = this;

        String serializedChannel = getIntent().getStringExtra("several_buttons");
        channel = (SeveralButtons) (DataBaseConverter.createObject(serializedChannel));
        // Returning here leaves br and commandsViewID null, so off and onDestroy skip
        // unregistering.
        if(channel == null) {
            return;
        }
        String channelTitle = channel.getName();
        ((TextView) findViewById(R.id.SeveralButtonsChannelTitle)).setText(channelTitle);
        LinearLayout mMainLinearLayout = (LinearLayout) findViewById(R.id.SeveralButtonsMainLL);

        LayoutInflater li = getLayoutInflater();
        commandsViewID = new HashMap<>();
        // True when the next command must start a new two_buttons row.
        boolean newRow = true;
        int mViewID = 0;
        LinearLayout buttonContainer = null;
        View element = null;
        LinearLayout.LayoutParams light_element_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        light_element_params.gravity = Gravity.CENTER_HORIZONTAL;
        String curCommandName;
        // two commands per row: the first fills the left button, the second the right one
        for(final ChannelCommand curCommand : channel.getCommands()) {
            if(Build.VERSION.SDK_INT < 17)
                mViewID = App.generateViewId();
            else
                mViewID = View.generateViewId();
            commandsViewID.put(curCommand.getCode(), mViewID);

            curCommandName = Translator.getPseudoanalogCommandNameInCurLang(curCommand.getName());
            App.printDebugLogToConsole(TAG, "onCreate() curCommand.getName() = "+curCommand.getName() +", curCommandName = "+curCommandName);
            // Example with commands A, B and C: A inflates a row and fills its left half, B fills
            // the right half and adds the row, and C starts a second row.
            if(newRow) {
                newRow = false;
                element = li.inflate(R.layout.two_buttons, null, false);
                element.setLayoutParams(light_element_params);
                ((TextView) element.findViewById(R.id.two_buttons_but1Title)).setText(curCommandName);
                // Child 0 is the left button container and child 1 the right; the right one stays
                // INVISIBLE, keeping its space, until a second command fills it.
                buttonContainer = (LinearLayout) ((ViewGroup) element).getChildAt(0);
                ((ViewGroup) element).getChildAt(1).setVisibility(View.INVISIBLE);
            }
            else {
                newRow = true;
                ((TextView) element.findViewById(R.id.two_buttons_but2Title)).setText(curCommandName);
                buttonContainer = ((LinearLayout) ((ViewGroup) element).getChildAt(1));
                buttonContainer.setVisibility(View.VISIBLE);
                // A row is added to the layout only once both halves are filled.
                mMainLinearLayout.addView(element);
            }
            // The generated ID goes on the clickable container, which is the view the focus
            // lookups later find.
            buttonContainer.setId(mViewID);
            buttonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessageToMainActivity(curCommand);

                    // Focus is moved only if the tapped view lacks it; the channel value changes
                    // only when a broadcast comes back.
                    if (!v.hasFocus()) {
                        setFocus(v);
                    }
                }
            });
        }
        // An odd command count leaves the last row half filled and not yet added; C in the example
        // above is added here.
        if(!newRow) {
            mMainLinearLayout.addView(element);
        }

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int curCode;
                // -3223 is the default for a missing extra, so broadcasts lacking a code or an ID
                // are dropped by the checks below.
                curCode = intent.getIntExtra("several_buttons_code", -3223);
                int curChannelID;
                curChannelID = intent.getIntExtra("several_buttons_id", -3223);
                // Broadcasts for other channels are ignored.
                if(curChannelID != channel.getID()) {
                    return;
                }
                if(curCode == -3223) {//error command
                    return;
                }
                if(channel != null) {
                    channel.setValue(curCode);

                    try {
                        // A code with no button makes the map return null, whose unboxing throws;
                        // the exception is logged.
                        setFocus(sevButActivity.findViewById(commandsViewID.get(curCode)));
                    }catch(Exception e) {
                        App.addLog(TAG_LOG+" BroadcastReceiver() Exception = "+e);
                    }
                }
            }
        };

        // Listens on an action with a _mainact suffix, which differs from the one
        // sendMessageToMainActivity sends, so this receiver does not get this activity's own
        // clicks.
        IntentFilter filter = new IntentFilter("com.mivolin.broadcast.messeging.severalbuttonscommand_mainact");
        DataClassEmulator.registerAppReceiver(this, br, filter);
    }

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try{
            // Runs both when focus is gained and when it is lost; a value with no mapped button,
            // or a missing channel, throws NullPointerException, which is printed.
            setFocus(findViewById(commandsViewID.get(channel.getValue())));
        }catch(NullPointerException npe){
            npe.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        off();
    }
    //----------------------------------------------------------------------------------------------------------------------

    private void sendMessageToMainActivity(ChannelCommand curCommand) {
        // Carries the command's name, code, value and channel ID to listeners of this action.
        Intent intent = new Intent("com.mivolin.broadcast.messeging.severalbuttonscommand");
        intent.putExtra("several_buttons_name", curCommand.getName());
        intent.putExtra("several_buttons_code", curCommand.getCode());
        intent.putExtra("several_buttons_value", curCommand.getValue());
        intent.putExtra("several_buttons_id", curCommand.getChannelID());

        sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * just calls requestFocus() after toggle of isFocusableInTouchMode
     *
     * @param v view, TextView and other, which need setting focus
     */
    private void setFocus(View v){
        // In touch mode only views focusable in touch mode can take focus, so the flag is raised
        // just for the request; clearing it afterwards lets a later tap go straight to the click
        // listener.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setFocusableInTouchMode(false);
    }
//----------------------------------------------------------------------------------------------------------------------

    private void off() {
        // Nulling br keeps onDestroy from unregistering the same receiver again.
        if(br != null) {
            unregisterReceiver(br);
            br = null;
        }
        finish();
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        if(br != null) {
            unregisterReceiver(br);
            br = null;
        }
        super.onDestroy();
    }
//----------------------------------------------------------------------------------------------------------------------

}
