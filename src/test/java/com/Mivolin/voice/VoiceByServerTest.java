package com.Mivolin.voice;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;
import com.Mivolin.viaserver.ViaServerSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;

/**
 * Voice commands to a system the app is connected to through the server stand-in (job J16), whose
 * paid plan allows remote control but refuses commands that use the user's own voice tags.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceByServerTest {

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aUserTagIsRefusedWithoutThePlanForIt() throws Exception {
        server = ViaServerSteps.startPaidServer();
        Host host = ViaServerSteps.loginConnectedByServer();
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
