package com.Mivolin.voice;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;
import standins.SystemData;

/**
 * Voice commands to a system the app is connected to through the server stand-in (job J16), whose
 * plan allows remote control but refuses commands that use the user's own voice tags.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceByServerTest {

    private ServerStandIn server;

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
        if (server != null) {
            server.stop();
        }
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
