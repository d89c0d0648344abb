/*
 * Activates, then logs in with the data file's user and the password prefixed with "not". The
 * wrong-data toast must appear, and the login and password fields must stay shown.
 */
package com.Mivolin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;

/** A wrong password on the login screen (job J5) is refused with loginWrongData. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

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
    public void wrongPasswordShowsLoginWrongData() throws Exception {
        Host host = Flows.launch();
        Flows.activate(host);
        host.type("login", server.getData().login);
        host.type("pass", "not" + server.getData().password);
        host.click("in", 0);
        // After a fixed one-second wait the latest toast must be the wrong-data text, so a slower
        // answer fails here.
        host.waitFor(1000);

        assertEquals(host.top().getString(R.string.loginWrongData), ShadowToast.getTextOfLatestToast());
        assertTrue(Flows.shown(host, "login") && Flows.shown(host, "pass"));
    }
}
