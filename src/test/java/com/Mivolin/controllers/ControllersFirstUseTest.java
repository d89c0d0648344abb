package com.Mivolin.controllers;

import static org.junit.Assert.assertEquals;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ControllersFirstUseTest {

    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = new ControllerStandIn("127.0.0.3", ControllerStandIn.DEFAULT_MAC);
        controller.start();
    }

    @After
    public void stopController() {
        controller.stop();
    }

    @Test
    public void createSystemAddControllerSwitchOutput() throws Exception {
        Host host = new Host();
        host.setNetwork("wifi", "Home", "127.0.0.1");
        host.setScanResults(Arrays.asList("Home", "STATION1M_5CCF7FA1B2C3"));
        host.setNetworkDeviceIp("127.0.0.3");
        host.launch();
        host.click("demo", 0);
        ((com.Mivolin.MainActivity) host.top()).showNetworkDevicesSelectActivity(); host.settle(); // TEMP
        host.click("but_network_devices_controllers", 0);
        host.type("et_controllers_direct_control_create_system_name", "Flat");
        host.type("et_controllers_direct_control_create_system_password", "secret");
        host.click("controllers_direct_control_create_system_but_create", 0);
        Flows.waitUntil(host, 40000, () -> Flows.texts(host).contains("5c:cf:7f:a1:b2:c3"), "the free controller");
        System.out.println("SCREEN1 " + Flows.texts(host));
        host.click("controllers_direct_control_controllers_list_checking_but_action", 0);
        Flows.waitUntil(host, 40000, () -> Flows.shown(host, "ll_controllers_direct_control_controllers_list_mainLayout"), "the system's controllers");
        System.out.println("SCREEN2 " + Flows.texts(host) + " key " + controller.isKeySet());
        host.waitFor(3000);
        System.out.println("SCREEN3 " + Flows.texts(host));
        host.click("ll_controllers_direct_control_controllers_list_mainLayout", 0);
        System.out.println("SCREEN4 " + Flows.texts(host));
        host.waitFor(3000);
        host.click("direct_control_relay122_ch_out1_on", 0);
        Flows.waitUntil(host, 20000, () -> controller.getChannelValue(0) == 1, "output 1 on at the controller");
    }
}
