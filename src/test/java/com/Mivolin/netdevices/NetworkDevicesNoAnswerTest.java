package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.STEP_MS;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Network devices (job J18): a controller that does not answer is listed with an unknown status,
 * and a task sent to it fails with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesNoAnswerTest {

    /** A loopback address where nothing answers. */
    private static final String SILENT = "127.0.0.9";

    @Test
    public void controllerThatDoesNotAnswerFailsTheTaskWithItsMessage() throws Exception {
        Host host = NetworkDevicesSteps.demo(SILENT);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_html");
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.NetDevices_Status_Undefined));

        NetworkDevicesSteps.sendHomeNetwork(host, "secret");
        String message = host.top().getString(R.string.NetDevices_Task_Failed);
        Flows.waitUntil(host, STEP_MS, () -> message.equals(ShadowToast.getTextOfLatestToast()), "the message");
    }
}
