package com.Mivolin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ServerStandIn;

/** "Remember login" on the login screen (job J5) keeps the user logged in when the app is started again. */
@RunWith(RobolectricTestRunner.class)
public class RememberLoginTest {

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
    public void rememberedLoginSkipsTheLoginScreenOnRestart() throws Exception {
        Host host = Flows.launch();
        Flows.activate(host);
        Flows.login(host, false);
        restart(host);
        assertTrue("not remembered: the login screen", Flows.shown(host, "login"));

        Flows.login(host, true);
        restart(host);
        assertFalse(Flows.shown(host, "login"));
        assertTrue(Flows.texts(host).contains(server.getData().groups.get(0).name));
    }

    /** The user leaves the app with back, back and starts it again from the launcher. */
    private static void restart(Host host) throws Exception {
        host.back();
        host.back();
        assertNull(host.top());
        host.launch();
        host.waitFor(2000);
    }
}
