package com.Mivolin.viaserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.VoiceCommandsSettingsActivity;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.ServerStandIn;

/**
 * The tariff and voice tags: with the server's unpaid plan stored (83), a voice command that uses
 * the user's own tag for a channel is refused and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTagsTariffTest {

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void unpaidPlanRefusesACommandWithTheUsersOwnTag() throws Exception {
        server = Flows.startServer();
        Host host = ViaServerSteps.loginAway();
        Flows.waitUntil(host, Flows.STEP_MS, () -> ShadowToast.showedToast(string(R.string.controlAndMonitorBannedBySystemTariffText)),
                "the tariff refusal");

        host.click("ico_menu", 0);
        host.click("sm_main_voice", 0);
        host.answerPermissions(true);
        assertTrue(host.top() instanceof VoiceCommandsSettingsActivity);
        host.selectTab(1);
        host.click("voice_system_tag_item_butOpen", Flows.indexOfText(host, "voice_system_tag_item_title", "Test house"));
        host.click("voice_group_tag_item_butOpen", Flows.indexOfText(host, "voice_group_tag_item_title", "Living room"));
        host.click("voice_channel_tag_item_butSetTag", Flows.indexOfText(host, "voice_channel_tag_item_title", "Hall light"));
        host.click("voice_tags_but_add", 0);
        host.say("ceiling lamp");
        assertTrue(Flows.texts(host).contains("ceiling lamp"));
        while (!(host.top() instanceof MainActivity)) {
            host.back();
        }

        host.click("voice", 0);
        host.say("ceiling lamp on");

        Flows.waitUntil(host, 20000, () -> ShadowToast.showedToast(string(R.string.userVoiceTagsUsingBannedDialogText)), "the refusal of the own tag");
        assertFalse(server.getCommands().contains(77));
    }
}
