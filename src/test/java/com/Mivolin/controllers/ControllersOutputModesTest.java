/*
 * Checks two Relay122 output modes set by parameters. With parameter 1 set to 5 before connecting,
 * output 1 has no off button and follows touches: it is on at the press and off at the release.
 * Selecting index 1 of the relay mode spinner writes parameter 0 as 1. After that the close and
 * open buttons drive channels 1 and 0. The controller records whether both outputs were ever on
 * together.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/**
 * A Relay122's output modes as its parameters set them (J19): an impulse output is on while its
 * button is held, and in blind mode the two outputs open and close the blinds.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersOutputModesTest {

    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
        controller.setParameter(1, 5);  // output 1: impulse (type bit 2)
    }

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * Sends one touch event at (1, 1) straight to the first view with the id and then settles the
     * host. This lets a press and a release be sent apart, which a click cannot do; each call
     * takes its own timestamp.
     */
    private static void touch(Host host, String idName, int action) throws Exception {
        long now = SystemClock.uptimeMillis();
        host.find(idName, 0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        host.settle();
    }

    @Test
    public void impulseOutputIsOnWhileHeldAndBlindsOpenAndClose() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        // the impulse type read with E4 outlasts a channels refresh (E2): open the screen twice
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> !((TextView) host.find("direct_control_relay122_ch1_in_state", 0))
                .getText().toString().isEmpty(), "the channels read");
        host.back();
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        // An impulse output shows no off button, so its absence proves the type read earlier took
        // effect after the channels refresh.
        assertFalse(Flows.shown(host, "direct_control_relay122_ch_out1_off"));
        touch(host, "direct_control_relay122_ch_out1_on", MotionEvent.ACTION_DOWN);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(0) == 1, "output 1 on while held");
        // The release comes 1100 ms after the press, and the wait below then checks that the
        // output goes off on release.
        host.waitFor(1100);
        touch(host, "direct_control_relay122_ch_out1_on", MotionEvent.ACTION_UP);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(0) == 0, "output 1 off when let go");

        host.back();
        host.click("ib_settings_controllers_direct_control_controllers_list_item", 0);
        ((Spinner) host.find("params_relay122_relay_mode", 0)).setSelection(1);
        // Runs pending work for the selection before going back closes the screen and writes the
        // parameters.
        host.settle();
        host.back();
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getParameter(0) == 1, "blind mode at the controller");
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        // Only ACTION_DOWN is sent, first to close and then to open with no release between, so
        // opening must turn channel 1 off by itself.
        touch(host, "direct_control_relay122_ch_blind_mode_close", MotionEvent.ACTION_DOWN);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(1) == 1, "closing");
        // Channel 0 stays off while closing.
        assertEquals(0, controller.getChannelValue(0));
        touch(host, "direct_control_relay122_ch_blind_mode_open", MotionEvent.ACTION_DOWN);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(0) == 1
                && controller.getChannelValue(1) == 0, "opening");
        // wereBothOutputsOn covers the whole run, so it catches a moment with both channels on
        // that the polled checks could miss.
        assertFalse("the blind's motor driven both ways at once", controller.wereBothOutputsOn());
    }
}
