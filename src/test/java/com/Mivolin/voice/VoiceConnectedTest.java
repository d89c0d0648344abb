package com.Mivolin.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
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
import standins.SystemData;

/**
 * Voice commands to a system the app is connected to (job J16), handled by the service: through the
 * gate stand-in from the main screen's voice button and from the status notification's; through
 * the server stand-in, whose plan refuses the user's own tags.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceConnectedTest {

    private ServerStandIn server;
    private GateStandIn gate;

    /** A plan with remote control and monitoring, still without the user's own voice tags. */
    static class RemoteControlServer extends ServerStandIn {
        RemoteControlServer(SystemData data) throws Exception {
            super(data);
        }

        @Override
        protected String tariffJson() {
            return super.tariffJson().replace("\"can_remote_control\":0", "\"can_remote_control\":1")
                    .replace("\"can_remote_monitor\":0", "\"can_remote_monitor\":1");
        }
    }

    @After
    public void tearDown() {
        if (gate != null) {
            gate.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void startGate() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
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
        Flows.waitUntil(host, 30000, App::isConnectedToSystemByGate, "connected by the gate");
        // default tags were made for the loaded system
        assertTrue(VoiceData.getSystemVoiceTagsBySystemName("Test house").contains("test house"));
        assertEquals(0, gate.getChannelValue(1));

        host.click("voice", 0);
        host.answerPermissions(true);
        host.say("hall light on");
        Flows.waitUntil(host, 20000, () -> gate.getChannelValue(1) == 1, "the hall light on at the gate");
        assertEquals("Test house, Hall light, Turn on, ", ShadowToast.getTextOfLatestToast());

        host.tapNotification("notif_top_but_voice");
        assertTrue(host.top() instanceof VoiceActivity);
        host.say("dimmer set 30");
        assertTrue(host.top() instanceof MainActivity);
        Flows.waitUntil(host, 20000, () -> gate.getChannelValue(5) == 30, "the dimmer at 30 at the gate");
    }

    @Test
    public void aUserTagIsRefusedWithoutThePlanForIt() throws Exception {
        server = Flows.startServer(new RemoteControlServer(Flows.data()));
        Host host = new Host();
        host.setNetwork("mobile", "", "127.0.0.1");
        host.launch();
        host.click("in", 0);
        host.type("code", Flows.data().activationCodes.get(0));
        host.click("activate", 0);
        host.click("but_NoInetAtActivation_useMobileInet", 0);
        Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.shown(host, "login"), "the login screen");
        Flows.login(host, false);
        Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByServer, "connected through the server");
        VoiceData.saveTag(new VoiceTag("ceiling lamp", VoiceData.MASTER_TYPE_CHANNEL,
                VoiceData.getChannelByName("Test house", "Hall light").getId()));

        host.click("voice", 0);
        host.answerPermissions(true);
        host.say("ceiling lamp on");
        String refused = host.top().getString(R.string.userVoiceTagsUsingBannedDialogText);
        Flows.waitUntil(host, 20000, () -> refused.equals(ShadowToast.getTextOfLatestToast()), "the refusal");

        host.click("voice", 0);
        host.say("hall light on");
        Flows.waitUntil(host, 20000, () -> server.getChannelValue(1) == 1, "the hall light on through the server");
    }
}
