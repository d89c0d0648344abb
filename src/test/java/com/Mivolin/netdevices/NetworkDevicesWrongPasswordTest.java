/*
 * Gives the ControllerStandIn the password "secret" but sets the home network at the controller as
 * "secrte". It then scans from the UDP activation screen and checks that the controller is listed
 * with the wrong-password status and a disabled activate button.
 */
package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static org.junit.Assert.assertFalse;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/**
 * Network devices over UDP (job J18): a controller whose status bits say its home network refused
 * the password is listed as "Wrong password", and cannot be activated.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesWrongPasswordTest {

    private ControllerStandIn controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
    }

    @Test
    public void wrongHomePasswordInTheStatusBitsShowsAsWrongPassword() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        controller.setHomeNetworkPassword("secret");
        // These swapped letters differ from the password set just above; that difference is the
        // refusal the status bits must report.
        NetworkDevicesSteps.homeNetworkSetAtController(ADDRESS, "Home", "secrte");
        Host host = NetworkDevicesSteps.demo(ADDRESS);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_udp");
        // Only the scan lists the controller; the summary waited for below comes from that
        // listing.
        host.click("but_network_devices_scan_controllers_wifi", 0);

        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.NetDevices_Status_WrongPassword));
        assertFalse(host.find("network_devices_but_activate", 0).isEnabled());
    }
}
