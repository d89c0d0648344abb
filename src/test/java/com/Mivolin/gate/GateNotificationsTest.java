/*
 * Has the gate push numbered messages after two settings are changed: speaking notifications is
 * turned on and the alarm word is set to "leak". Message 2 must open NotificationsDialog and be
 * spoken. A second copy must join the open dialog. Message 1 holds the alarm word and must open
 * AlarmDialog. With the app sent home, message 2 must instead become a status notification
 * prefixed with the system's quoted name. The shown helper matches notification text exactly.
 */
package com.Mivolin.gate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.dialogs.AlarmDialog;
import com.Mivolin.gui.dialogs.NotificationsDialog;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J20 by the gate: a message pushed on the notification channel opens NotificationsDialog and is
 * spoken with speak-aloud set; one holding the system's alarm word opens AlarmDialog; in the
 * background a message becomes the status notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GateNotificationsTest {

    @Test
    public void gateMessagesOpenTheirDialogsAreSpokenAndGoToTheStatusBarInTheBackground() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate(server);
            GateSteps.menuSystemSettings(host);
            GateSteps.tapPreference(host, "Speak notifications");
            // The dialog's field "edit" takes the word, and button1 saves it.
            GateSteps.tapPreference(host, "Alarm word");
            ((EditText) host.find("edit", 0)).setText("leak");
            host.click("button1", 0);
            host.back();

            gate.pushMessage(2);  // "Front door opened"
            Flows.waitUntil(host, 20000, () -> host.top() instanceof NotificationsDialog
                    && Flows.texts(host).contains("Front door opened"), "the message dialog");
            // The last TextToSpeech instance can still be null until the app creates one, so it is
            // checked before its spoken list is read.
            Flows.waitUntil(host, 20000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                    && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("Front door opened"),
                    "the message spoken");
            gate.pushMessage(2);  // a second message goes to the open dialog: no second one opens
            // Exactly two copies of the text on screen show that the second message was added to
            // the same dialog.
            Flows.waitUntil(host, 20000, () -> Collections.frequency(Flows.texts(host), "Front door opened") == 2,
                    "the second message in the dialog");
            host.click("but_Notification_close", 0);
            assertTrue(host.top() instanceof MainActivity);

            gate.pushMessage(1);  // "Water leak in the kitchen" holds the alarm word
            Flows.waitUntil(host, 20000, () -> host.top() instanceof AlarmDialog, "the alarm dialog");
            // "leak" is cut out of "Water leak in the kitchen", which leaves two spaces. The whole
            // screen text is the failure message.
            assertTrue(Flows.texts(host).toString(), Flows.texts(host).contains("Water  in the kitchen"));
            host.click("but_alarm_close", 0);

            // Sends the app to the background, so the next message must not open a dialog.
            host.home();
            gate.pushMessage(2);
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Flows.waitUntil(host, 20000, () -> shown(notifications, "\"Test house\": Front door opened"), "the status notification");
            // The top activity is still MainActivity, as it was before going home.
            assertTrue("no dialog opens in the background", host.top() instanceof MainActivity);
        } finally {
            gate.stop();
            server.stop();
        }
    }

    private static boolean shown(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text is
            // skipped instead of throwing. The match must be exact, including the quoted system
            // name.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
