package com.Mivolin.background;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.alarm.WakeUpAlarmReceiver;
import com.Mivolin.database.DBManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J14 network changes: NetworkStateReceiver (from the manifest) reports each connectivity change
 * the host announces, and DataFacade joins the system by gate on the home Wi-Fi, by server on
 * another network, and stops on none. The wake-up alarm is kept while the user wants the system
 * and cancelled, with the periodic one, when the user exits; then a boot does not start the service.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void joinFollowsTheNetwork() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        try {
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            Flows.waitUntil(host, Flows.STEP_MS, () -> App.isConnectedToSystemByGate() && "Home".equals(homeSsid()),
                    "joined by gate on the home Wi-Fi, which the app remembers");
            Flows.waitServerQuiet(host, server);
            assertNotNull(host.alarm(WakeUpAlarmReceiver.class));

            host.changeNetwork("none", "", "0.0.0.0");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "the gate link stopped");

            int tariffAsked = Collections.frequency(server.getCommands(), 83);
            host.changeNetwork("wifi", "Cafe", "127.0.0.1");
            Flows.waitUntil(host, Flows.STEP_MS, () -> Collections.frequency(server.getCommands(), 83) > tariffAsked,
                    "joining by server on another Wi-Fi (the tariff asked for)");

            host.changeNetwork("wifi", "Home", "127.0.0.1");
            Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByGate, "joined by gate again at home");

            host.click("ico_menu", 0);
            host.click("sm_main_exit", 0);
            Flows.waitUntil(host, 20000, () -> host.alarm(WakeUpAlarmReceiver.class) == null, "the wake-up alarm cancelled");
            assertNull(host.alarm(PeriodicalTasksAlarmReceiver.class));

            // after an exit the next boot starts nothing
            host.reboot();
            host.waitFor(2000);
            assertNull(host.service(DataFacade.class));
        } finally {
            gate.stop();
            server.stop();
        }
    }

    private static Object homeSsid() {
        Context app = RuntimeEnvironment.getApplication();
        return new SettingsManager(app, new DBManager(app).getConfigurations().get(0).getSystem())
                .getSettings(SettingsTabs.SSID);
    }
}
