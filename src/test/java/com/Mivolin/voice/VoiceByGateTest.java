package com.Mivolin.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.VoiceActivity;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.net.BindException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * Voice commands to a system the app is connected to through the gate stand-in (job J16): from the
 * main screen's voice button and from the status notification's, both handled by the service.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceByGateTest {

    /**
     * Both fields are set inside the test, so tearDown stops only what was started and skips a
     * null one.
     */
    private ServerStandIn server;
    private GateStandIn gate;

    @After
    public void tearDown() {
        if (gate != null) {
            gate.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Retries starting the gate while its port is still taken (BindException), every 5 s for up to
     * 180 s. Each failed instance is stopped before the next try. A failure at 178 s sleeps and
     * tries again at about 183 s, and a failure then is rethrown.
     */
    private void startGate() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            // A new instance is made on each try, since the failed one has been stopped.
            gate = new GateStandIn(Flows.data());
            try {
                gate.start();
                return;
            } catch (BindException e) {
                gate.stop();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(5000);
            }
        }
    }

    @Test
    public void spokenCommandsReachTheSystemConnectedByTheGate() throws Exception {
        server = Flows.startServer();
        startGate();
        Host host = Flows.launch();
        Flows.activate(host);
        Flows.login(host, false);
        // Waits up to 30 s here, longer than the 20 s waits for the voice results.
        Flows.waitUntil(host, 30000, App::isConnectedToSystemByGate, "connected by the gate");
        // default tags were made for the loaded system
        assertTrue(VoiceData.getSystemVoiceTagsBySystemName("Test house").contains("test house"));
        // The hall light starts off at the gate, so the later 1 can only come from the spoken
        // command.
        assertEquals(0, gate.getChannelValue(1));

        host.click("voice", 0);
        host.answerPermissions(true);
        host.say("hall light on");
        Flows.waitUntil(host, 20000, () -> gate.getChannelValue(1) == 1, "the hall light on at the gate");
        // The confirmation toast joins system, channel and command, each followed by ", ".
        assertEquals("Test house, Hall light, Turn on, ", ShadowToast.getTextOfLatestToast());

        // The notification's voice button opens VoiceActivity directly; after the phrase the main
        // screen is back on top, and the dimmer (channel 5) reaches 30.
        host.tapNotification("notif_top_but_voice");
        assertTrue(host.top() instanceof VoiceActivity);
        host.say("dimmer set 30");
        assertTrue(host.top() instanceof MainActivity);
        Flows.waitUntil(host, 20000, () -> gate.getChannelValue(5) == 30, "the dimmer at 30 at the gate");
    }
}
