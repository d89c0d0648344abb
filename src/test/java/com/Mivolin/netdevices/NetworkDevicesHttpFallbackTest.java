package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static org.junit.Assert.assertEquals;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/**
 * Network devices over UDP (job J18, NetworkDevicesActivity_UdpActivation): a controller that does
 * not answer its type-5 status request is asked and set up over HTTP instead.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesHttpFallbackTest {

    private ControllerStandIn controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
    }

    @Test
    public void controllerThatDoesNotAnswerUdpIsServedOverHttp() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS, ControllerStandIn.UDP_PORT + 1);
        Host host = NetworkDevicesSteps.demo(ADDRESS);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_udp");
        host.click("but_network_devices_scan_controllers_wifi", 0);
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.NetDevices_Status_NotConnected));

        NetworkDevicesSteps.sendHomeNetwork(host, "my secret");  // a space goes through the request's query
        NetworkDevicesSteps.waitForSummary(host, "Connected (" + ADDRESS + ")");
        assertEquals("Home", controller.getHomeSsid());
        assertEquals("my secret", controller.getHomePassword());
    }
}
