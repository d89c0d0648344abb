package com.Mivolin.server;

import static org.junit.Assert.assertEquals;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ServerStandIn;

/**
 * A server answer with bit 7 of its state byte clear (the device was removed from the account)
 * deactivates the phone (job J13): everything wiped, the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDeactivationTest {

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
    public void answerWithBit7ClearDeactivates() throws Exception {
        Host host = Flows.launch();
        Flows.activate(host);
        // the periodic round that activation starts is over: a removal it met would deactivate
        Flows.waitServerQuiet(host, server);
        server.removeDevices();
        host.type("login", server.getData().login);
        host.type("pass", server.getData().password);
        host.click("in", 0);
        Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.shown(host, "demo"), "the start screen");

        // the systems list was the last request; the app may have let its link go (0x40) since
        List<Integer> asked = server.getCommands();
        asked.removeIf(c -> c == 0x40);
        assertEquals(0x46, (int) asked.get(asked.size() - 1));
        DeactivationTest.assertWiped(host);
    }
}
