/*
 * Drives the HTML network-devices activation screen against a ControllerStandIn whose home network
 * is set. A code in the wrong format must raise the format message as a toast, and the controller
 * must stay unactivated.
 */
package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static org.junit.Assert.assertFalse;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ControllerStandIn;

/**
 * Network devices (job J18): an activation code of the wrong format is refused with its message
 * and nothing reaches the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesWrongCodeTest {

    private ControllerStandIn controller;

    /**
     * Stops the controller after each test; the null check covers a failure before startController
     * returned.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
    }

    @Test
    public void codeOfWrongFormatIsRefusedWithItsMessage() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        NetworkDevicesSteps.homeNetworkSetAtController(ADDRESS, "Home", "secret");
        Host host = NetworkDevicesSteps.demo(ADDRESS);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_html");
        // The Connected summary shows that the screen has reached the controller before the code
        // is tried.
        NetworkDevicesSteps.waitForSummary(host, "Connected");

        NetworkDevicesSteps.activate(host, "0a1b2c3z");
        String message = host.top().getString(R.string.activationQRCodeFormatIncorrect);
        Flows.waitUntil(host, 5000, () -> message.equals(ShadowToast.getTextOfLatestToast()), "the message");
        assertFalse(controller.isActivated());
    }
}
