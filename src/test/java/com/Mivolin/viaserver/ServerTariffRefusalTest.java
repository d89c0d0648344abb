package com.Mivolin.viaserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;

/**
 * Job J8 from the start, with the server's unpaid plan: away from the home Wi-Fi the app connects
 * through the server, fetches the tariff (83) first, refuses with the tariff's text and never asks
 * for the connection (75).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTariffRefusalTest {

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void unpaidPlanRefusesAndTheAppStaysDisconnected() throws Exception {
        server = Flows.startServer();
        Host host = ViaServerSteps.loginAway();

        Flows.waitUntil(host, Flows.STEP_MS, () -> refusal().equals(ShadowToast.getTextOfLatestToast()), "the tariff refusal");
        assertTrue(server.getCommands().contains(83));
        assertFalse(server.getCommands().contains(75));
        assertFalse(App.isConnectedToSystemByServer());
    }

    private static String refusal() {
        return RuntimeEnvironment.getApplication().getString(R.string.controlAndMonitorBannedBySystemTariffText);
    }
}
