package com.Mivolin.gate;

import static org.junit.Assert.assertFalse;

import java.util.Collections;

import com.Mivolin.App;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J11 for the gate: the system's gate Wi-Fi (stored at the first gate connection) decides between
 * the gate and the server, and a gate IP the user sets in the system's settings is where the gate
 * connection looks for the gate.
 */
@RunWith(RobolectricTestRunner.class)
public class GateSettingsTest {

    private static final int TARIFF = 0x53;

    @Test
    public void theGatesWifiAndTheGateIpTheUserSetsDecideHowTheSystemIsReached() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate();  // on Wi-Fi "Home", now the system's gate Wi-Fi

            // a gate IP set by the user (no gate there): the rejoin looks there, and the gate on the LAN is not found
            GateSteps.menuSystemSettings(host);
            GateSteps.tapPreference(host, "Gate IP address");
            host.click("pref_dialog_ip_gate_container_userIP", 0);
            host.type("pref_dialog_ip_gate_userIP", "10.0.0.9");
            host.click("pref_dialog_ip_gate_ok", 0);
            GateSteps.waitGateNotFound(host);

            // automatic search again: the gate is found
            GateSteps.tapPreference(host, "Gate IP address");
            host.click("pref_dialog_ip_gate_container_auto", 0);
            host.click("pref_dialog_ip_gate_ok", 0);
            host.back();
            GateSteps.menuConnection(host, "Connect");
            Flows.waitUntil(host, 60000, App::isConnectedToSystemByGate, "connected by the gate");

            // on another Wi-Fi the system is reached through the server, not the gate
            GateSteps.menuConnection(host, "Disconnect");
            Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByGate(), "disconnected");
            int tariffsBefore = Collections.frequency(server.getCommands(), TARIFF);
            host.setNetwork("wifi", "Cafe", "127.0.0.1");
            GateSteps.menuConnection(host, "Connect");
            Flows.waitUntil(host, 30000, () -> Collections.frequency(server.getCommands(), TARIFF) > tariffsBefore, "the server asked");
            assertFalse(App.isConnectedToSystemByGate());
        } finally {
            java.lang.reflect.Field f = com.Mivolin.App.class.getDeclaredField("_eventLog");
            f.setAccessible(true);
            Object ev = f.get(null);
            java.lang.reflect.Field a = ev.getClass().getDeclaredField("actions");
            a.setAccessible(true);
            for (Object act : new java.util.ArrayList<>((java.util.List<?>) a.get(ev))) {
                System.out.print("APPLOG " + act.getClass().getMethod("getDate").invoke(act) + " " + act.getClass().getMethod("getInfo").invoke(act));
            }
            gate.stop();
            server.stop();
        }
    }
}
