/*
 * Sets four parameters on the controller before the app connects, then opens its parameters
 * screen. It edits one delay, a channel name and the alias, and leaves the screen so the app
 * writes them back. It then checks that the edited parameter changed and the other three kept
 * their values. The names must survive both a channel read on the control screen and storage in
 * ControllersDbManager. A controller is started before and stopped after each test, so parameter
 * values do not carry over between runs.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/**
 * A Relay122's parameters screen (J19): the values read from the controller (E4) by their index,
 * written back (E5) when the screen closes, channel names and alias kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerParametersTest {

    private ControllerStandIn controller;

    /**
     * The parameters are set before the app reads them, so the screen must show these values, not
     * defaults.
     */
    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
        controller.setParameter(1, 5);  // output 1: impulse, with delays
        controller.setParameter(2, 7);  // output 1: delay on
        controller.setParameter(5, 1);  // output 2: trigger
        controller.setParameter(6, 3);  // output 2: delay on
    }

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * Reads the text of the first view with the given id name; it throws ClassCastException if
     * that view is not a TextView.
     */
    private static String text(Host host, String idName) {
        return ((TextView) host.find(idName, 0)).getText().toString();
    }

    @Test
    public void parametersAreReadAndWrittenNamesAndAliasKept() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        host.click("ib_settings_controllers_direct_control_controllers_list_item", 0);
        // Parameter 2 was set to 7 in startController, so this proves the screen shows a value
        // read from the controller.
        assertEquals("7", text(host, "params_relay122_ch1_delay_on"));
        host.type("params_relay122_ch1_delay_on", "9");
        host.type("params_relay122_ch1_name", "Lamp");
        host.type("et_controllers_direct_control_parameters_alias", "Hall");
        // Going back is the step that sends the edited values; the wait below polls the controller
        // until parameter 2 reads 9.
        host.back();
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getParameter(2) == 9, "the delay written");
        // The parameters left alone must come back unchanged, so the write must not reset values
        // the user did not edit.
        assertEquals(5, controller.getParameter(1));
        assertEquals(1, controller.getParameter(5));
        assertEquals(3, controller.getParameter(6));

        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> !text(host, "direct_control_relay122_ch1_in_state").isEmpty(),
                "the channels read");
        host.back();  // the names outlast the channels read (E2)
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        assertEquals("Hall", text(host, "direct_control_relay122_title"));
        assertEquals("Lamp", text(host, "direct_control_relay122_ch1_title"));
        // Looks the controller up by MAC in the stored list, so the names are checked as persisted
        // and not only as held by the screen.
        NetworkDevice stored = ControllersHelper.getControllerByMac(ControllersDbManager.getInstance()
                .getControllersOfDirectControl(), ControllersSteps.MAC);
        assertEquals("Hall", stored.getAlias());
        assertEquals("Lamp", stored.getChannels().get(0).getName());
    }
}
