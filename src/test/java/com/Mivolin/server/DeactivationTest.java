package com.Mivolin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.Mivolin.MainActivity;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.gui.preferences.Preferences;
import com.Mivolin.security.managers.PreferencesManager;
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
import org.robolectric.annotation.Config;

import standins.ServerStandIn;

/** Deactivation from Preferences (jobs J10, J13): configurations, certificates and settings wiped, the start screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")  // a screen tall enough for the whole settings list
public class DeactivationTest {

    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Flows.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deactivationInPreferencesWipesAndShowsTheStart() throws Exception {
        Host host = Flows.launch();
        Flows.activate(host);
        Flows.login(host, true);

        host.click("ico_menu", 0);
        // the configuration the login loads fills the menu anew
        Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.shown(host, "sm_main_settings"), "the menu");
        host.click("sm_main_settings", 0);
        assertTrue(host.top() instanceof Preferences);
        host.click("TextView", Flows.indexOfText(host, "TextView", host.top().getString(R.string.prefDeactivation)));
        host.click("button1", 0);
        Flows.waitUntil(host, 10000, () -> host.top() instanceof MainActivity && Flows.shown(host, "demo"), "the start screen");

        assertWiped(host);
    }

    /**
     * What deactivation removes: the activation state, the remembered login, the certificates and
     * the configurations. The service shows the start screen before it wipes, and clears the two
     * states last.
     */
    static void assertWiped(Host host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager(app);
        Flows.waitUntil(host, 10000, () -> !(Boolean) settings.getSettings(SettingsTabs.ActivationState)
                && !(Boolean) settings.getSettings(SettingsTabs.LoginState), "the states cleared");
        assertFalse((Boolean) settings.getSettings(SettingsTabs.ActivationState));
        assertFalse((Boolean) settings.getSettings(SettingsTabs.LoginState));
        PreferencesManager stored = new PreferencesManager(app);
        assertNull(stored.getWorkingCertificate());
        assertNull(stored.getCommonRootCertificate());
        assertTrue(new DBManager(app).getConfigurations().isEmpty());
    }
}
