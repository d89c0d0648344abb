/*
 * Starts a controller on ADDRESS, enters the demo and opens the HTML activation screen. The device
 * is listed as "Not connected" with Activate disabled. Sending the home network moves it to
 * "Connected" with the SSID and password stored on the controller. Entering a code then activates
 * it. tearDown stops the controller.
 */
package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static com.Mivolin.netdevices.NetworkDevicesSteps.STEP_MS;
import static com.Mivolin.netdevices.NetworkDevicesSteps.TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.Mivolin.gui.NetworkDevicesActivity;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/**
 * Network devices over HTTP (job J18, NetworkDevicesActivity): the select screen's "Activation
 * (HTML)", the scan of the controllers' access points, their home network and activation through
 * the controller stand-in's pages on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesHtmlTest {

    /**
     * Kept in a field so tearDown can stop it when the test fails midway; it stays null if
     * startController throws.
     */
    private ControllerStandIn controller;

    @After
    public void tearDown() {
        // Null when startController never returned.
        if (controller != null) {
            controller.stop();
        }
    }

    @Test
    public void scanListsTheControllerThenItsHomeNetworkAndACodeActivateIt() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        Host host = NetworkDevicesSteps.demo(ADDRESS);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_html");
        assertTrue(host.top() instanceof NetworkDevicesActivity);

        NetworkDevicesSteps.waitForSummary(host, "Not connected");
        // The title is TITLE followed by " - Relay122".
        assertEquals(TITLE + " - Relay122", ((TextView) host.find("network_devices_item_title", 0)).getText().toString());
        // Activate is disabled while the device has no home network.
        assertFalse(host.find("network_devices_but_activate", 0).isEnabled());

        NetworkDevicesSteps.sendHomeNetwork(host, "secret");
        // The summary reports the address the controller answered at.
        NetworkDevicesSteps.waitForSummary(host, "Connected (" + ADDRESS + ")");
        assertEquals("Home", controller.getHomeSsid());
        assertEquals("secret", controller.getHomePassword());

        NetworkDevicesSteps.activate(host, "0a1b2c3d");
        Flows.waitUntil(host, STEP_MS, controller::isActivated, "the controller activated");
        // The code is typed in lower case and compared upper-cased, so the letter case the
        // controller stores does not matter.
        assertEquals("0A1B2C3D", controller.getActivationCode().toUpperCase());
    }
}
