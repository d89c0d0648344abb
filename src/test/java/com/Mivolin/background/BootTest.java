/*
 * Drives the app through activation and login until it joins the system by gate, then reboots the
 * host and checks that a new DataFacade instance comes up on its own. It then checks that the new
 * instance rejoins the same system and re-arms both alarms. The server and gate are started before
 * the app so its login can reach them, and both are stopped in the finally block even when an
 * assertion fails.
 */
package com.Mivolin.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.alarm.WakeUpAlarmReceiver;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J14 restart at boot: BootCompletedIntentReceiver (from the manifest) starts DataFacade when
 * service_need_restart is set, and the service restores the system the user was joined to.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootRestartsTheServiceAndItsSystem() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        try {
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByGate, "joined by gate");
            // Lets the server's traffic from the login die down before the service reference is
            // taken and the host rebooted.
            Flows.waitServerQuiet(host, server);
            // Kept only for identity: assertNotSame below proves the reboot brought up a different
            // service object, not the old one.
            DataFacade before = host.service(DataFacade.class);

            host.reboot();
            // A fixed 10000 ms bound is used for the service to start after boot, instead of
            // Flows.STEP_MS.
            Flows.waitUntil(host, 10000, () -> host.service(DataFacade.class) != null, "the service started");
            assertNotSame(before, host.service(DataFacade.class));
            Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByGate, "the system joined again");
            // Checks the restored configuration by its system name, not only by the gate link
            // being up.
            assertEquals("Test house", DataFacade.config.getSystem().getName());
            assertNotNull(host.alarm(PeriodicalTasksAlarmReceiver.class));
            assertNotNull(host.alarm(WakeUpAlarmReceiver.class));
        } finally {
            gate.stop();
            server.stop();
        }
    }
}
