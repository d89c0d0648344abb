package com.Mivolin.controllers;

import static org.junit.Assert.assertArrayEquals;

import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ControllerStandIn;

/**
 * Direct control as a new user meets it (J19): from the menu's Wi-Fi controllers, create a system,
 * add the free controller the Wi-Fi scan finds, switch one of its outputs and see its state.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersFirstUseTest {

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
    public void createSystemAddControllerSwitchOutput() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        assertArrayEquals(ControllersSystemsManager.getInstance(RuntimeEnvironment.getApplication())
                .getSystemByName("Flat").getSecretKey().getEncoded(), controller.getKey());

        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        host.click("direct_control_relay122_ch_out1_on", 0);
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> controller.getChannelValue(0) == 1
                && host.find("direct_control_relay122_ch_out1_on", 0).isActivated(), "output 1 on, at the controller and on screen");
    }
}
