package com.Mivolin.viaserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.dialogs.AlarmDialog;
import com.Mivolin.gui.dialogs.NotificationsDialog;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ServerStandIn;

/**
 * Notifications the server pushes (82) while the app is connected through it (job J20): a
 * system message opens NotificationsDialog, one holding the system's alarm word AlarmDialog, and
 * in the background a message becomes the status notification; each push is acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNotificationsTest {

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void serverMessagesOpenTheirDialogsAndGoToTheStatusBarInTheBackground() throws Exception {
        server = ViaServerSteps.startPaidServer();
        Host host = ViaServerSteps.loginConnectedByServer();

        server.pushSystemNotification(1);  // "Water leak in the kitchen"
        Flows.waitUntil(host, 20000, () -> host.top() instanceof NotificationsDialog
                && Flows.texts(host).contains("Water leak in the kitchen"), "the message dialog");
        Flows.waitUntil(host, 20000, () -> server.getAckCount(82) == 1, "the push acknowledged");
        host.click("but_Notification_close", 0);
        assertTrue(host.top() instanceof MainActivity);

        server.pushSystemNotification(3);  // "ALARM Smoke in the hall": the default alarm word
        Flows.waitUntil(host, 20000, () -> host.top() instanceof AlarmDialog, "the alarm dialog");
        assertTrue(Flows.texts(host).toString(), Flows.texts(host).contains("Smoke in the hall"));
        host.click("but_alarm_close", 0);

        host.home();
        server.pushSystemNotification(2);  // "Front door opened"
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Flows.waitUntil(host, 20000, () -> shown(notifications, "\"Test house\": Front door opened"), "the status notification");
        assertTrue(host.top() instanceof MainActivity);
        Flows.waitUntil(host, 20000, () -> server.getAckCount(82) == 3, "each push acknowledged");
    }

    static boolean shown(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
