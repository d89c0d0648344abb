package com.Mivolin.viaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;

/**
 * Job J8 when the system changed on the server: the connection (75) is answered with the version
 * bit clear, the app downloads the configuration again (0x47) and asks once more, now connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSystemUpdateTest {

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aSystemChangedOnTheServerIsUpdatedAndTheConnectionRetried() throws Exception {
        server = Flows.startServer();
        Host host = ViaServerSteps.loginAway();
        Flows.waitUntil(host, Flows.STEP_MS, () -> refusal().equals(ShadowToast.getTextOfLatestToast()), "the tariff refusal");
        // the configuration still loading rebuilds the menu; the app asks again every 2 s or more
        Flows.waitServerQuiet(host, server, 1500);
        Flows.menuConnection(host, "Disconnect");  // the app keeps asking: the user stops it
        server.stop();
        // the plan is paid now, and the system got version 4 with a renamed channel and a channel
        // name of more than 127 bytes
        String longName = "Hall light" + new String(new char[120]).replace('\0', 'x');
        server = Flows.startServer(new ViaServerSteps.PaidServer(ViaServerSteps.dataWith("\"version\": 3", "\"version\": 4",
                "\"Socket\"", "\"Plug\"", "\"Hall light\"", "\"" + longName + "\"")));

        Flows.menuConnection(host, "Connect");

        Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByServer, "connected through the server");
        List<Integer> commands = server.getCommands();
        int firstConnect = commands.indexOf(75);
        assertTrue(commands.toString(), commands.subList(firstConnect, commands.size()).contains(0x47));
        assertEquals(4, ViaServerSteps.stored().getSystem().getSystemVersion());
        assertEquals("Plug", ViaServerSteps.stored().getSystem().getChannelById(2).getName());
        assertEquals(longName, ViaServerSteps.stored().getSystem().getChannelById(1).getName());
    }

    private static String refusal() {
        return RuntimeEnvironment.getApplication().getString(R.string.controlAndMonitorBannedBySystemTariffText);
    }
}
