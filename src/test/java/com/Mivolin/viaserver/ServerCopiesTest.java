package com.Mivolin.viaserver;

import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.dialogs.CopiesEmailAndSmsNotificationDialog;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ServerStandIn;

/**
 * Copies of the system's e-mail and SMS messages (job J20): a message number pushed on the
 * system's message channel (76) opens CopiesEmailAndSmsNotificationDialog when the system's setting
 * asks for copies; in the background the copies add up in one summary notification, whose
 * dismissal starts the count again (NotificationBroadcastReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCopiesTest {

    private static final int MESSAGES = 11;

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void copiesOpenTheirDialogAndTheSummaryCountStartsAgainWhenDismissed() throws Exception {
        server = ViaServerSteps.startPaidServer();
        Host host = ViaServerSteps.loginConnectedByServer();
        new SettingsManager(RuntimeEnvironment.getApplication(), ViaServerSteps.stored().getSystem())
                .writeSettings(SettingsTabs.GetCopiesOfSmsAndEmailNotifications, true);

        server.setChannelValue(MESSAGES, 1);  // "Water leak in the kitchen"
        Flows.waitUntil(host, 20000, () -> host.top() instanceof CopiesEmailAndSmsNotificationDialog
                && Flows.texts(host).contains("Water leak in the kitchen"), "the copies dialog");
        host.click("but_Notification_close", 0);
        assertTrue(host.top() instanceof MainActivity);

        host.home();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        server.setChannelValue(MESSAGES, 2);  // "Front door opened"
        Flows.waitUntil(host, 20000, () -> ServerNotificationsTest.shown(notifications, "\"Test house\": Front door opened"), "one copy");
        server.setChannelValue(MESSAGES, 1);
        Flows.waitUntil(host, 20000, () -> ServerNotificationsTest.shown(notifications, "Messages received: 2"), "the summary of two");

        host.dismissNotification("Messages received: 2");
        server.setChannelValue(MESSAGES, 2);
        Flows.waitUntil(host, 20000, () -> ServerNotificationsTest.shown(notifications, "\"Test house\": Front door opened"), "one copy again");
    }
}
