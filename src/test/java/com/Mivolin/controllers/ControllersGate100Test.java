/*
 * Sets channel 0 of a Gate100 controller to 23 before the app connects, then opens its control
 * screen and waits for the temperature text. It then switches the diode on and off. Each switch is
 * checked twice: at the controller's channel 1 and by the pressed button turning activated.
 */
package com.Mivolin.controllers;

import android.widget.TextView;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/** Controlling a Gate100 (J19): its temperature is shown and its diode switched. */
@RunWith(RobolectricTestRunner.class)
public class ControllersGate100Test {

    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.GATE100);
        // Channel 0 holds the temperature that the screen is expected to show as "23 C".
        controller.setChannelValue(0, 23);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    @Test
    public void temperatureIsShownAndDiodeSwitched() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        // The text must match exactly, so the unit and the space before it are part of the check.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> "23 C".equals(((TextView) host.find(
                "direct_control_gate100_temperature_value", 0)).getText().toString()), "the temperature");
        host.click("direct_control_gate100_diode_on", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(1) == 1
                && host.find("direct_control_gate100_diode_on", 0).isActivated(), "the diode on");
        // Off is checked like on: channel 1 must return to 0 and the off button must become the
        // activated one.
        host.click("direct_control_gate100_diode_off", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(1) == 0
                && host.find("direct_control_gate100_diode_off", 0).isActivated(), "the diode off");
    }
}
