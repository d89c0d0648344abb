/*
 * Logs in with the gate joined, then works two system settings. In the gate IP dialog it types
 * successive texts and reads the field back through userIp after each one to see how input is
 * completed and refused. It then switches the default connection in a list dialog. Finally it
 * waits until App no longer reports a gate join and the server has received more requests with
 * command 83 than before the switch.
 */
package com.Mivolin.gui.preferences;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J11 system settings: the gate address takes a private IPv4 only, completed and checked as it is
 * typed; leaving out the gate connection makes the service drop the gate and join by server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PreferencesSystemTest {

    @Test
    public void gateAddressAndConnectionTypes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        try {
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            // Without a gate join first, leaving the gate could not be seen.
            Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByGate, "joined by gate");
            Flows.waitServerQuiet(host, server);
            host.click("ico_menu", 0); // opens with the joined system's items shown
            host.click("sm_main_system_settings", 0);

            // Rows are found by their shown title, so the title is read from the string resource.
            String gateIp = app.getString(R.string.prefGateIP_Pref_Title);
            PreferenceRows.click(host, gateIp);
            host.click("pref_dialog_ip_gate_container_userIP", 0);
            host.type("pref_dialog_ip_gate_userIP", "1");
            // After typing "1" and then "17", the field holds "172.16.": the start of a private
            // range is filled in.
            host.type("pref_dialog_ip_gate_userIP", "17");
            assertEquals("172.16.", userIp(host));
            host.type("pref_dialog_ip_gate_userIP", "172.16.5.1");
            // A public address typed over a valid private one is refused, and the field keeps
            // 172.16.5.1.
            host.type("pref_dialog_ip_gate_userIP", "8.8.8.8");
            assertEquals("172.16.5.1", userIp(host));
            host.click("pref_dialog_ip_gate_ok", 0);
            // After OK, the row's summary shows the saved address.
            assertEquals("172.16.5.1", PreferenceRows.summary(host, gateIp));

            // Baseline count of command 83, so the later wait needs a request made after the
            // switch.
            int tariffAsked = Collections.frequency(server.getCommands(), 83);
            PreferenceRows.click(host, app.getString(R.string.ConnDefault));
            // Picks the first list item and confirms with the positive button; the summary check
            // below shows that item is the server connection.
            host.click("android:id/text1", 0);
            host.click("android:id/button1", 0);
            assertEquals(app.getString(R.string.conn_server), PreferenceRows.summary(host, app.getString(R.string.ConnDefault)));
            // Both must hold together: the gate is left and a new command 83 has reached the
            // server.
            Flows.waitUntil(host, Flows.STEP_MS, () -> !App.isConnectedToSystemByGate()
                    && Collections.frequency(server.getCommands(), 83) > tariffAsked, "the gate left, joining by server");
        } finally {
            gate.stop();
            server.stop();
        }
    }

    /**
     * Reads the IP field of the open gate dialog as it stands.
     */
    private static String userIp(Host host) {
        return ((TextView) host.find("pref_dialog_ip_gate_userIP", 0)).getText().toString();
    }
}
