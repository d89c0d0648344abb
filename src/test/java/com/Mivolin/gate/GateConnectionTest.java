/*
 * Connects through the gate, then disconnects and reconnects from the connection menu. A dimmer
 * value changed at the gate in between (73) must show once the link is back. It then sets a
 * default connection in the system settings, takes the network away and presses Connect. The app
 * must keep asking for the connection type even after Wi-Fi returns. The 1000 dp height keeps
 * every settings row in view.
 */
package com.Mivolin.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.gui.preferences.PreferenceRows;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standins.GateStandIn;
import standins.ServerStandIn;

/** J6: connecting to the system through the gate on the LAN from the system menu, and disconnecting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")  // the system settings' rows all in view
public class GateConnectionTest {

    @Test
    public void connectsFromTheSystemMenuShowsTheGatesValuesAndDisconnects() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate(server);
            Flows.menuConnection(host, "Disconnect");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "disconnected");

            // Set only after the disconnect is confirmed, so the value can reach the app only
            // through the reconnect.
            gate.getData().setValue(5, 73);  // the dimmer moves at the gate while the phone is away
            Flows.menuConnection(host, "Connect");
            // Allowed 30 s rather than 20, since this wait spans the whole join to the gate.
            Flows.waitUntil(host, 30000, App::isConnectedToSystemByGate, "connected by the gate");
            assertEquals("the phone asked to control the gate (0x81)", 2, gate.getClientState());
            GateSteps.openGroup(host, "Living room");
            Flows.waitUntil(host, 20000, () -> Flows.texts(host).contains("73 %"), "the gate's dimmer value");
            assertEquals("Comfort", GateSteps.shownText(GateSteps.row(host, "Heating mode")));

            Flows.menuConnection(host, "Disconnect");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "disconnected");
            // Rows are read after disconnecting; a row that can still be clicked here fails the
            // test.
            assertFalse("the rows are off while disconnected", GateSteps.row(host, "Dimmer").isClickable());

            // no connection type chosen: Connect asks for one; the gate's wait for Wi-Fi is cancelled
            GateSteps.menuSystemSettings(host);
            PreferenceRows.click(host, host.top().getString(R.string.ConnDefault));
            // Clicks the first and then the second text1 row of the list dialog, then button1 to
            // close it.
            host.click("android:id/text1", 0);
            host.click("android:id/text1", 1);
            host.click("android:id/button1", 0);
            host.back();
            // No network at all, with an empty name and address 0.0.0.0.
            host.changeNetwork("none", "", "0.0.0.0");
            Flows.menuConnection(host, "Connect");
            host.click("but_conn_gate", 0);
            host.click("android:id/button1", 0);  // turn Wi-Fi on
            host.back();
            host.changeNetwork("wifi", "Home", "127.0.0.1");
            host.waitFor(1500);
            assertTrue("the choice still asked for", Flows.shown(host, "but_conn_gate"));
        } finally {
            gate.stop();
            server.stop();
        }
    }
}
