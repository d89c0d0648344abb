/*
 * Creates a first system and backs out of it without adding anything. It then creates a second
 * system and adds the controller to it. Through ControllersDbManager it checks that only the
 * second system lists the controller's MAC and that the controller holds a key. It then removes
 * the controller from the system's parameters and waits until the key is gone at the controller
 * and the stored list is empty. The test ends on a list screen that shows no controller rows.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/** Adding a free controller to a system, the system's list, and removing it again (J19). */
@RunWith(RobolectricTestRunner.class)
public class ControllersAddRemoveTest {

    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * Looks a system up by exact name among all stored direct-control systems and returns null if
     * none matches, so calling a method on a missing result fails with NullPointerException rather
     * than with an assertion.
     */
    private static ControllersSystem stored(String name) {
        for (ControllersSystem system : ControllersDbManager.getInstance().getAllSystemsOfDirectControl()) {
            if (system.getName().equals(name)) {
                return system;
            }
        }
        return null;
    }

    @Test
    public void controllerAddedToTheSecondSystemIsListedThereAndRemoved() throws Exception {
        Host host = ControllersSteps.openControllers();
        ControllersSteps.createSystem(host, "Flat", "secret");
        // The adding screen lists the MAC the scan found; waiting for it shows Flat was created
        // before the test leaves without adding.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> Flows.texts(host).contains(ControllersSteps.MAC), "the adding screen");
        // Two back presses leave without adding the controller to Flat, whose stored list must
        // stay empty below.
        host.back();
        host.back();
        ControllersSteps.enterControllers(host);
        host.click("controllers_direct_control_new_system", 0);
        ControllersSteps.createSystem(host, "Garden", "green");
        ControllersSteps.addController(host);

        // Adding gives the controller a key, and the stored lists then show Garden holding the MAC
        // and Flat holding none.
        assertTrue(controller.isKeySet());
        assertTrue(stored("Garden").getControllersMac().contains(ControllersSteps.MAC));
        assertTrue(stored("Flat").getControllersMac().isEmpty());
        // The spinner's selection shows the list screen returned to the system the controller was
        // added to.
        assertEquals("Garden", ((Spinner) host.find("sp_controllers_direct_control_controllers_list_system", 0)).getSelectedItem());

        host.click("ib_settings_controllers_direct_control_controllers_list_system_setting", 0);
        host.click("direct_control_system_parameters_remove_controllers", 0);
        host.click("controllers_direct_control_controllers_list_checking_but_action", 0);
        // Polls both the key removed at the controller and the MAC gone from Garden's stored list,
        // and passes only when both hold.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> !controller.isKeySet()
                && stored("Garden").getControllersMac().isEmpty(), "the controller out of the system, its key removed");
        host.back();
        // Back on the list, the system spinner is still shown but no controller row is, since
        // Garden now has no controllers.
        assertTrue(Flows.shown(host, "sp_controllers_direct_control_controllers_list_system"));
        assertFalse(Flows.shown(host, "ll_controllers_direct_control_controllers_list_mainLayout"));
    }
}
