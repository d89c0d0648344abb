/*
 * Runs the app under Robolectric against a server that holds a second system. The test logs in to
 * the country house through the server and then speaks a command naming the test house. It checks
 * the result on the server's channel and on the app's connection state.
 */
package com.Mivolin.voice;

import static org.junit.Assert.assertEquals;

import com.Mivolin.App;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;
import com.Mivolin.viaserver.ViaServerSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ServerStandIn;
import standins.SystemData;

/**
 * A voice command for a system other than the connected one (job J16): the app leaves the
 * connected system, connects to the named one through the server, sends the command there and
 * connects back.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceOtherSystemTest {

    /**
     * Kept in a field so that tearDown can stop it even when the test fails partway. It stays null
     * if the test failed before creating it.
     */
    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aCommandForAnotherSystemIsSentThereAndTheAppComesBack() throws Exception {
        SystemData country = new SystemData("stubs/data/second-system.json");
        server = new ViaServerSteps.PaidServer(Flows.data());
        server.addSystem(country);
        Flows.startServer(server);
        Host host = ViaServerSteps.activateAway();
        host.type("login", country.login);
        host.type("pass", country.password);
        host.click("in", 0);
        Flows.waitUntil(host, Flows.STEP_MS, () -> App.isConnectedToSystemByServer()
                && App.getConSystemName().equals("Country house"), "connected to the country house");

        host.click("voice", 0);
        host.answerPermissions(true);
        host.say("test house hall light on");
        // The long wait covers leaving the country house, connecting to the test house and sending
        // the command. Channel 1 on the server turning 1 is the sign that the command arrived.
        Flows.waitUntil(host, 180000, () -> server.getChannelValue(1) == 1, "the test house's hall light on");
        Flows.waitUntil(host, 180000, () -> App.isConnectedToSystemByServer()
                && App.getConSystemName().equals("Country house"), "back at the country house");
        // The country house's channel 1 is still 0, so the command was not also carried out on the
        // system the app was connected to.
        assertEquals(0, country.getValue(1));
    }
}
