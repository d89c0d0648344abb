package com.Mivolin.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.dialogs.AlarmDialog;
import com.Mivolin.gui.dialogs.SecurityActivity;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J9 by the gate: arming and disarming in SecurityActivity and by a long press on the security
 * icon; the gate's alarm channel going on opens AlarmDialog with its sound; cancelling the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class GateSecurityTest {

    @Test
    public void armsDisarmsRaisesTheAlarmWithItsSoundAndCancelsIt() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate(server);
            host.click("security", 0);
            assertTrue(host.top() instanceof SecurityActivity);
            host.click("ibSecurity", 0);
            host.click("but_SecurityActivityClose", 0);
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(gate.armedChannelId()) == 1, "armed at the gate");
            host.waitFor(2000);  // the app has handled the gate's answer before the icon is read and pressed
            assertEquals(R.drawable.securityon, shadowOf(((ImageView) host.find("security", 0)).getDrawable()).getCreatedFromResId());

            host.longClick("security", 0);
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(gate.armedChannelId()) == 0, "disarmed at the gate");
            host.waitFor(2000);  // the app has handled the disarm's answer before the gate raises the alarm

            gate.setAlarm(true);
            Flows.waitUntil(host, 20000, () -> host.top() instanceof AlarmDialog, "the alarm dialog");
            MediaPlayer sound = player((AlarmDialog) host.top());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
            host.click("but_alarm_close", 0);
            assertTrue(host.top() instanceof MainActivity);

            host.click("security", 0);
            host.click("llAlarmButton", 0);
            host.click("but_SecurityActivityClose", 0);
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(gate.alarmChannelId()) == 0, "the alarm cancelled at the gate");
        } finally {
            gate.stop();
            server.stop();
        }
    }

    private static MediaPlayer player(AlarmDialog dialog) throws Exception {
        Field f = AlarmDialog.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(dialog);
    }
}
