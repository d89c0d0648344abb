/*
 * Logs in, then switches the host to a mobile network. The server's count of command 83 must stay
 * unchanged while mobile Internet is off. Enabling the preference through its confirmation dialog
 * must then raise that count.
 */
package com.Mivolin.gui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J10 app settings: mobile Internet is turned on in Preferences through its confirmation, and the
 * service, which kept off the mobile network until then, joins the system through the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PreferencesTest {

    @Test
    public void mobileInternetAllowedAfterConfirmation() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        try {
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            Flows.waitServerQuiet(host, server);

            // Baseline count of command 83 before the network change.
            int tariffAsked = Collections.frequency(server.getCommands(), 83);
            host.changeNetwork("mobile", "", "0.0.0.0");
            // Six seconds in which a join over mobile would show up as a new command 83.
            host.waitFor(6000);
            assertEquals("mobile Internet not used yet", tariffAsked, Collections.frequency(server.getCommands(), 83));

            host.click("ico_menu", 0);
            host.click("sm_main_settings", 0);
            PreferenceRows.click(host, "Mobile Internet");
            // The positive button of the confirmation dialog.
            host.click("android:id/button1", 0);
            // The check box is ticked only once the confirmation is accepted.
            assertTrue(PreferenceRows.checked(host, "Mobile Internet"));
            host.back();
            Flows.waitUntil(host, Flows.STEP_MS, () -> Collections.frequency(server.getCommands(), 83) > tariffAsked,
                    "joining by server over mobile Internet (the tariff asked for)");
        } finally {
            gate.stop();
            server.stop();
        }
    }
}
