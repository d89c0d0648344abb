package com.Mivolin.server;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;

/**
 * The server is gone right after it answered the activation (0x43): the app waits for it a minute,
 * as for its first connection, and then reports the activation error instead of waiting for ever.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationServerGoneTest {

    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Flows.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverGoneAfterActivationEndsWithTheActivationError() throws Exception {
        Host host = Flows.launch();
        host.click("in", 0);
        host.type("code", server.getData().activationCodes.get(0));
        host.click("activate", 0);
        // the second 0x43 is the app's confirmation [81]; the app connects again a second or more later
        Flows.waitUntil(host, Flows.STEP_MS, () -> Collections.frequency(server.getCommands(), 0x43) == 2, "the activation confirmed");
        server.stop();

        String error = host.top().getString(R.string.activationToastError);
        Flows.waitUntil(host, 90000, () -> error.equals(ShadowToast.getTextOfLatestToast()), "the activation error");
    }
}
