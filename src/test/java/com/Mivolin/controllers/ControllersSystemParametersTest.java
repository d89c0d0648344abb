/*
 * Checks, against a running ControllerStandIn, that a direct-control system's settings rename it
 * and change its password. The test builds a system "Flat" with password "secret" and the
 * controller added, then renames it to "Home" and checks both the stored name and the list's
 * spinner. It next refuses a wrong old password and accepts the right one. Finally it checks that
 * the stored key, the controller's key and a switched output all follow the new password. The
 * database is read through ControllersDbManager, so the checks cover the stored data and not only
 * the screen.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.gui.R;
import com.Mivolin.security.Security;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ControllerStandIn;

/** A system's parameters (J19): its name, and its password, which re-keys its controllers. */
@RunWith(RobolectricTestRunner.class)
public class ControllersSystemParametersTest {

    /**
     * A new ControllerStandIn for each test, so no key or channel state carries from one test to
     * the next.
     */
    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
    }

    @After
    public void stopController() {
        // Pairs with the start in setUp; startController retries on a BindException while the
        // address is still held.
        controller.stop();
    }

    /**
     * The first direct-control system in the database; the test creates only one, so this is the
     * system under test.
     */
    private static ControllersSystem stored() {
        return ControllersDbManager.getInstance().getAllSystemsOfDirectControl().iterator().next();
    }

    @Test
    public void systemIsRenamedAndItsPasswordChanged() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        host.click("ib_settings_controllers_direct_control_controllers_list_system_setting", 0);
        // Leaving the settings with nothing changed must land back on the system's list, which its
        // spinner shows.
        host.back();  // its own name is no other system's
        assertTrue(Flows.shown(host, "sp_controllers_direct_control_controllers_list_system"));
        host.click("ib_settings_controllers_direct_control_controllers_list_system_setting", 0);
        host.type("et_direct_control_system_name", "Home");
        // Back saves the typed name, so both the database and the list's spinner must then show
        // "Home".
        host.back();
        assertEquals("Home", stored().getName());
        assertEquals("Home", ((Spinner) host.find("sp_controllers_direct_control_controllers_list_system", 0)).getSelectedItem());

        host.click("ib_settings_controllers_direct_control_controllers_list_system_setting", 0);
        host.click("direct_control_system_parameters_change_password", 0);
        host.type("et_direct_control_system_change_password_old_password", "wrong");
        host.type("et_direct_control_system_change_password_new_password", "better");
        // Cleared so the toast read after the tap can only be the one that tap raised.
        ShadowToast.reset();
        host.click("direct_control_system_change_password_set_password", 0);
        assertEquals(host.top().getString(R.string.controllers_system_param_change_password_dialog_old_password_failed),
                ShadowToast.getTextOfLatestToast());
        host.type("et_direct_control_system_change_password_old_password", "secret");
        host.click("direct_control_system_change_password_set_password", 0);
        // The expected key is derived from "better" the same way as the stored one, so equal
        // encoded bytes show the stored key follows the new password.
        byte[] newKey = Security.generateSecretKeyForDirectControl("better").getEncoded();
        assertArrayEquals(newKey, stored().getSecretKey().getEncoded());
        // The re-keying reaches the controller over the network, so it is polled for up to STEP_MS
        // instead of checked at once.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> java.util.Arrays.equals(newKey, controller.getKey()),
                "the controller re-keyed");

        host.back();
        // Switching output 1 and seeing channel value 1 on the controller shows its commands are
        // still accepted after the key change.
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        host.click("direct_control_relay122_ch_out1_on", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(0) == 1, "output 1 on under the new key");
    }
}
