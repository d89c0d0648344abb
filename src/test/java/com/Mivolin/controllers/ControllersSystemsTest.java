/*
 * Checks entering direct-control systems and the refusals when creating a new one. Setup starts a
 * ControllerStandIn, opens the direct-control screen and creates "Flat" with password "secret",
 * which leaves the app on that system's adding screen. The test leaves and re-enters the screen
 * through reopen, then tries a wrong password and the right one. It then tries a second system
 * with an empty name, a duplicate name and an empty password, and each attempt is refused with its
 * own toast. It ends by checking in the database that only the first system was stored.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ControllerStandIn;

/** Direct-control systems: created with a name and password, entered with the password (J19). */
@RunWith(RobolectricTestRunner.class)
public class ControllersSystemsTest {

    private ControllerStandIn controller;
    /**
     * Built anew in setUp for each test and shared by the helpers and the test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
        host = ControllersSteps.openControllers();
        ControllersSteps.createSystem(host, "Flat", "secret");
    }

    @After
    public void tearDown() {
        // Only the controller is stopped here; the host is replaced by the next setUp.
        controller.stop();
    }

    /**
     * Returns the toast raised by tapping this view; the reset makes a null result mean the tap
     * raised none, rather than returning an older toast.
     */
    private String toastAfterTap(String idName) throws Exception {
        ShadowToast.reset();
        host.click(idName, 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Leaves the adding screen of the new system and the direct-control screen, and opens it again. */
    private void reopen() throws Exception {
        // Seeing the controller's MAC confirms the adding screen is up, so the two backs leave it
        // and then the direct-control screen.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> Flows.texts(host).contains(ControllersSteps.MAC), "the adding screen");
        host.back();
        host.back();
        ControllersSteps.enterControllers(host);
    }

    /**
     * The created system keeps its password: once the screen is left, the system is entered with
     * it and not with another; a new system needs a name, one no other system has, and a password.
     */
    @Test
    public void systemsAreEnteredAndCreatedOnlyWhenTheChecksPass() throws Exception {
        reopen();
        // A wrong password must be refused with the system-failed toast and leave the user on the
        // entry screen.
        host.type("et_controllers_direct_control_password", "wrong");
        assertEquals(host.top().getString(R.string.controllers_create_system_fragment_system_failed),
                toastAfterTap("controllers_direct_control_but_enter"));
        host.type("et_controllers_direct_control_password", "secret");
        host.click("controllers_direct_control_but_enter", 0);
        // With the right password, the system's list shows its name and its refresh button.
        assertTrue(Flows.texts(host).contains("Flat"));
        assertTrue(Flows.shown(host, "controllers_direct_control_controllers_list_checking_but_refresh"));

        reopen();
        host.click("controllers_direct_control_new_system", 0);
        // The password is filled first, so the empty name is the only thing that can fail.
        host.type("et_controllers_direct_control_create_system_password", "other");
        host.type("et_controllers_direct_control_create_system_name", "");
        assertEquals(host.top().getString(R.string.controllers_create_system_fragment_name_format_incorrect),
                toastAfterTap("controllers_direct_control_create_system_but_create"));
        // A name equal to the existing system's is refused even though a password is set.
        host.type("et_controllers_direct_control_create_system_name", "Flat");
        assertEquals(host.top().getString(R.string.controllers_create_system_fragment_name_already_exist),
                toastAfterTap("controllers_direct_control_create_system_but_create"));
        host.type("et_controllers_direct_control_create_system_name", "Garden");
        // A valid new name with an empty password leaves only the password check to fail.
        host.type("et_controllers_direct_control_create_system_password", "");
        assertEquals(host.top().getString(R.string.controllers_create_system_fragment_password_format_incorrect),
                toastAfterTap("controllers_direct_control_create_system_but_create"));
        // None of the refused attempts stored a system, so only "Flat" remains.
        assertEquals(1, ControllersDbManager.getInstance().getAllSystemsOfDirectControl().size());
    }
}
