package com.Mivolin.gate;

import static org.junit.Assert.assertEquals;

import com.Mivolin.App;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J11 for the gate: a gate IP the user sets in the system's settings is where the gate connection
 * looks for the gate; automatic search finds it on the LAN. (The system's gate Wi-Fi deciding
 * between gate and server is the path of com.Mivolin.background.NetworkChangeTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class GateSettingsTest {

    @Test
    public void theGateIpTheUserSetsIsWhereTheGateIsLookedFor() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate(server);

            Flows.menuConnection(host, "Disconnect");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "disconnected");

            // a gate IP set by the user, where no gate is: connecting looks there, not on the LAN, and keeps trying
            GateSteps.menuSystemSettings(host);
            GateSteps.tapPreference(host, "Gate IP address");
            host.click("pref_dialog_ip_gate_container_userIP", 0);
            host.type("pref_dialog_ip_gate_userIP", "10.0.0.9");
            host.click("pref_dialog_ip_gate_ok", 0);
            host.back();
            int joins = gate.getJoinCount();
            Flows.menuConnection(host, "Connect");
            GateSteps.waitGateNotFound(host);
            assertEquals("no join reached the gate on the LAN", joins, gate.getJoinCount());

            // automatic search again: the app's next try finds the gate
            GateSteps.menuSystemSettings(host);
            GateSteps.tapPreference(host, "Gate IP address");
            host.click("pref_dialog_ip_gate_container_auto", 0);
            host.click("pref_dialog_ip_gate_ok", 0);
            host.back();
            Flows.waitUntil(host, 60000, App::isConnectedToSystemByGate, "connected by the gate");
        } finally {
            gate.stop();
            server.stop();
        }
    }
}
