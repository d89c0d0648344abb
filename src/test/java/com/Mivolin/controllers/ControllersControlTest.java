/*
 * Opens the control screen of a Relay122 already in a system and drives it both ways. Buttons set
 * the controller's output channels, and input values set at the controller show up as state text
 * on the screen. The assertions pair channels 0 and 1 with outputs 1 and 2, and channels 2 and 3
 * with inputs 1 and 2. A last step makes the controller lose sends and answer late, to check the
 * app sends again and still shows the result.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/** Controlling a Relay122 of the system: outputs on and off, input states pushed by it (J19). */
@RunWith(RobolectricTestRunner.class)
public class ControllersControlTest {

    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    @Test
    public void outputsFollowTheButtonsAndInputsTheController() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        controller.setChannelValue(2, 1);  // input 1, before the screen opens: read with E2
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        // The expected text comes from the app's own string resource, so the check follows
        // whatever that resource holds.
        String active = host.top().getString(R.string.controllers_state_active);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> active.equals(text(host, "direct_control_relay122_ch1_in_state")),
                "input 1 active");

        // Each switch is checked in two places: the channel value at the controller and the
        // button's activated state on screen.
        host.click("direct_control_relay122_ch_out2_on", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(1) == 1
                && host.find("direct_control_relay122_ch_out2_on", 0).isActivated(), "output 2 on");
        host.click("direct_control_relay122_ch_out2_off", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(1) == 0
                && host.find("direct_control_relay122_ch_out2_off", 0).isActivated(), "output 2 off");
        // Output 1 must still be off, so switching output 2 did not touch channel 0.
        assertEquals(0, controller.getChannelValue(0));

        controller.setChannelValue(3, 1);  // input 2 changes at the controller: pushed with E6
        // Requires at least one acknowledged push as well as the state text, so the value is known
        // to have come as a push, not only from a read.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> active.equals(text(host, "direct_control_relay122_ch2_in_state"))
                && controller.getPushAcks() > 0, "input 2 active, the push acknowledged");
        // The input change must not have switched output 1's button on.
        assertFalse(host.find("direct_control_relay122_ch_out1_on", 0).isActivated());

        // a slow link: the first two sends are lost and the third is answered 0.5 s late
        controller.loseSetChannels(2, 500);
        // Two sends are lost and the third is answered 500 ms late, so output 1 reaches 1 only at
        // the third send.
        host.click("direct_control_relay122_ch_out1_on", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(0) == 1, "output 1 on at the third send");
        // Allows a further 3000 ms for the button to turn activated after the late answer.
        Flows.waitUntil(host, 3000, () -> host.find("direct_control_relay122_ch_out1_on", 0).isActivated(),
                "the late answer shown, the controller not given up");
    }

    /**
     * Reads the text of the first view with the given id name; that view must be a TextView.
     */
    private static String text(Host host, String idName) {
        return ((TextView) host.find(idName, 0)).getText().toString();
    }
}
