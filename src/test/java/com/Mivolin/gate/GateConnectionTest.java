package com.Mivolin.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.Mivolin.App;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GateStandIn;
import standins.ServerStandIn;

/** J6: connecting to the system through the gate on the LAN from the system menu, and disconnecting. */
@RunWith(RobolectricTestRunner.class)
public class GateConnectionTest {

    @Test
    public void connectsFromTheSystemMenuShowsTheGatesValuesAndDisconnects() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate(server);
            Flows.menuConnection(host, "Disconnect");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "disconnected");

            gate.getData().setValue(5, 73);  // the dimmer moves at the gate while the phone is away
            Flows.menuConnection(host, "Connect");
            Flows.waitUntil(host, 30000, App::isConnectedToSystemByGate, "connected by the gate");
            assertEquals("the phone asked to control the gate (0x81)", 2, gate.getClientState());
            GateSteps.openGroup(host, "Living room");
            Flows.waitUntil(host, 20000, () -> Flows.texts(host).contains("73 %"), "the gate's dimmer value");
            assertEquals("Comfort", GateSteps.shownText(GateSteps.row(host, "Heating mode")));

            Flows.menuConnection(host, "Disconnect");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "disconnected");
            assertFalse("the rows are off while disconnected", GateSteps.row(host, "Dimmer").isClickable());
        } finally {
            gate.stop();
            server.stop();
        }
    }
}
