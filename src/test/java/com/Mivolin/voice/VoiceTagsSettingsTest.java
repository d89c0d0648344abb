/*
 * Exercises the voice tag settings screen in demo mode under Robolectric. setUp opens that screen
 * from the sliding menu with permissions granted. Each test then adds tags by speech and checks
 * them both on screen and in VoiceDBManager's store. It proves their effect with a toast or with a
 * spoken command. The tests rely on the demo data's order: Turn on is the first common command,
 * the hall group is at index 4, and Hall light is that group's third channel.
 */
package com.Mivolin.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.VoiceCommandsSettingsActivity;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;
import com.Mivolin.utils.ExportImportManager;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Voice tag settings from the sliding menu's Voice item, in demo mode (job J17). */
@RunWith(RobolectricTestRunner.class)
public class VoiceTagsSettingsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Flows.launch();
        host.setExternalStorageMounted(true);
        host.click("demo", 0);
        // Waits up to 20 s until sm_main_systems holds two children, the two demo systems. The
        // null check covers the time before that view exists.
        Flows.waitUntil(host, 20000, () -> {
            ViewGroup systems = (ViewGroup) host.top().findViewById(R.id.sm_main_systems);
            return systems != null && systems.getChildCount() == 2;
        }, "the demo systems in the menu");
        host.click("ico_menu", 0);
        host.click("sm_main_voice", 0);
        // The permissions asked for when the screen opens are granted before the test checks that
        // it is on top.
        host.answerPermissions(true);
        assertTrue(host.top() instanceof VoiceCommandsSettingsActivity);
    }

    private String string(int id) {
        return host.top().getString(id);
    }

    /** Add, by speech, a tag to the tags screen shown. */
    private void addTag(String spoken) throws Exception {
        host.click("voice_tags_but_add", 0);
        host.say(spoken);
    }

    /** The stored tags of the common "Turn on" command. */
    private static Set<String> tagsOfOn() {
        // Reads the store rather than the screen, so a test can tell whether an add or remove
        // reached VoiceDBManager.
        return VoiceDBManager.getVoiceTagValues(VoiceData.MASTER_TYPE_COMMAND,
                VoiceData.getCommonNotAnalogCommandByName(VoiceData.COMMON_COMMAND_ON_TITLE).getId());
    }

    private String text(String idName, int n) {
        return ((TextView) host.find(idName, n)).getText().toString();
    }

    @Test
    public void commonCommandTagIsAddedTestedAndRemoved() throws Exception {
        assertEquals(VoiceData.COMMON_COMMAND_ON_TITLE, text("voice_command_tag_item_title", 0));
        assertEquals("turn on, switch on, on", text("voice_command_tag_item_summary", 0));
        host.click("voice_command_tag_item_butSetTag", 0);
        // The tags of Turn on start with its three built-in tags, so "on" sits at index 2 and the
        // tag added next lands at index 3.
        assertEquals("on", text("voice_tag_item_title", 2));

        addTag("lights up");
        assertEquals("lights up", text("voice_tag_item_title", 3));
        assertTrue(tagsOfOn().contains("lights up"));

        // Testing the same tag twice: speaking it gives the success toast, and speaking another
        // phrase gives the failed toast. back() returns to the tag list before the next click.
        host.click("voice_tag_item_but_test", 3);
        host.say("lights up");
        assertEquals(string(R.string.voice_test_success), ShadowToast.getTextOfLatestToast());
        host.back();
        host.click("voice_tag_item_but_test", 3);
        host.say("lights down");
        assertEquals(string(R.string.voice_test_failed), ShadowToast.getTextOfLatestToast());
        host.back();

        // Removal is checked in two places: the tag's text is gone from every view on screen, and
        // it is gone from the store.
        host.click("voice_tag_item_but_remove", 3);
        assertFalse(Flows.texts(host).contains("lights up"));
        assertFalse(tagsOfOn().contains("lights up"));
    }

    @Test
    public void individualTagsOfAChannelAndItsCommandSwitchItByVoice() throws Exception {
        host.selectTab(1);
        assertEquals("Demo house", text("voice_system_tag_item_title", 0));
        host.click("voice_system_tag_item_butOpen", 0);
        host.click("voice_group_tag_item_butOpen", 4);  // Hall
        assertEquals("Hall light", text("voice_channel_tag_item_title", 2));
        host.click("voice_channel_tag_item_butSetTag", 2);
        // Adding "kitchen light" is refused with the voice_tag_exist_already toast and adds no
        // row. That is why "ceiling lamp" still lands at index 1.
        addTag("kitchen light");
        assertEquals(string(R.string.voice_tag_exist_already), ShadowToast.getTextOfLatestToast());
        addTag("ceiling lamp");
        assertEquals("ceiling lamp", text("voice_tag_item_title", 1));
        host.back();
        host.click("voice_channel_tag_item_butOpen", 2);
        assertEquals(VoiceData.COMMON_COMMAND_ON_TITLE, text("voice_command_tag_item_title", 0));
        host.click("voice_command_tag_item_butSetTag", 0);
        addTag("shine");
        // Five backs unwind the command tags, command list, channel list, group list and settings
        // screens, ending at MainActivity, as the next line asserts.
        for (int i = 0; i < 5; i++) {
            host.back();
        }
        assertTrue(host.top() instanceof MainActivity);
        host.click("right", 0);  // Demo house
        host.click("right", 2);  // Hall

        host.click("voice", 0);
        // The phrase joins the channel tag and the command tag added above. The demo Hall light
        // turns on only if both were stored and matched together.
        host.say("ceiling lamp shine");

        assertEquals(true, hallLight().getValue());
    }

    @Test
    public void exportedTagsAreImportedBack() throws Exception {
        // Export happens before "lights up" is added, so the exported file lacks that tag.
        host.clickMenuItem("menu_voice_tag_export");
        File exported = new File(ExportImportManager.getVoiceDbExternalPath(), "voicetags.db");
        assertTrue(exported.length() > 0);
        host.click("voice_command_tag_item_butSetTag", 0);
        addTag("lights up");
        host.back();
        // The summary joins a command's tags with commas in the order they were added, so the new
        // tag shows last.
        assertEquals("turn on, switch on, on, lights up", text("voice_command_tag_item_summary", 0));

        // The import brings back the exported tags, so "lights up", added after the export, is
        // gone from both the store and the summary.
        host.clickMenuItem("menu_voice_tag_import");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.voice_import_success_text)));
        assertFalse(tagsOfOn().contains("lights up"));
        assertEquals("turn on, switch on, on", text("voice_command_tag_item_summary", 0));
        // the tag the import took away no longer commands
        host.back();
        host.click("right", 0);  // Demo house
        host.click("right", 2);  // Hall
        host.click("voice", 0);
        host.say("hall light lights up");
        assertEquals(string(R.string.voice_error_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds Hall light by name in the system of the first demo configuration. The AssertionError
     * fails the test if no channel there has that name.
     */
    private static Channel hallLight() {
        for (Channel channel : DemoConfigurations.getInstance(RuntimeEnvironment.getApplication()).getDemoConfigs()
                .get(0).getSystem().getChanellsList()) {
            if (channel.getName().equals("Hall light")) {
                return channel;
            }
        }
        throw new AssertionError("no Hall light");
    }
}
