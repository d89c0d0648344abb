/*
 * Types a well-formed code the server refuses and waits for the activation-failed text. It checks
 * that the last command was 0x43, that activate is still shown and that the stored activation
 * state is false. Then it dismisses the dialog, types the data file's first code and expects the
 * login screen with a true activation state.
 */
package com.Mivolin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.R;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ServerStandIn;

/**
 * A well-formed code the server refuses (0x43 answered with bit 7 clear): the failure is shown, and
 * a good code typed after it activates on a new connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationRefusedTest {

    private ServerStandIn server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = Flows.startServer();
        host = Flows.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void codeTheServerRefusesShowsTheFailureThenAGoodCodeActivates() throws Exception {
        host.click("in", 0);
        host.type("code", "0123456789abcdef0123");
        host.click("activate", 0);
        String failed = host.top().getString(R.string.activationFailed);
        Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.texts(host).contains(failed), "the failure");

        // The refusal must come from the server's answer to 0x43, not from the format check, which
        // sends nothing.
        assertEquals(0x43, server.getLastCommand());
        assertTrue(Flows.shown(host, "activate"));
        assertFalse((Boolean) new SettingsManager(RuntimeEnvironment.getApplication()).getSettings(SettingsTabs.ActivationState));

        // button1 is the dialog's positive button; dismissing it gives back the code field.
        host.click("button1", 0);
        host.type("code", Flows.data().activationCodes.get(0));
        host.click("activate", 0);
        Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.shown(host, "login"), "the login screen");
        assertTrue((Boolean) new SettingsManager(RuntimeEnvironment.getApplication()).getSettings(SettingsTabs.ActivationState));
    }
}
