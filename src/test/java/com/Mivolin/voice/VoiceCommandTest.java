/*
 * Checks voice commands in demo mode from the main screen's voice button. setUp starts the app on
 * Wi-Fi and enters demo mode; openVoice grants the recording permission and expects VoiceActivity.
 * host.say then feeds one or more recognised phrases. Each test checks which activity is on top
 * afterwards and reads the demo channels' values from the DemoConfigurations singleton.
 */
package com.Mivolin.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.RecognizerIntent;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.VoiceActivity;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Voice commands from the main screen's voice button in demo mode (job J16). */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    /**
     * Set again in setUp for each test and used by openVoice.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.setNetwork("wifi", "Home", "127.0.0.1");
        host.launch();
        host.click("demo", 0);
    }

    /** The voice button, the recording permission allowed: VoiceActivity listens. */
    private void openVoice() throws Exception {
        // The permission must be answered yes before VoiceActivity can be on top.
        host.click("voice", 0);
        host.answerPermissions(true);
        assertTrue(host.top() instanceof VoiceActivity);
    }

    /**
     * Searches the singleton on each call, so it returns the live channel whose value a command
     * has changed.
     */
    private static Channel demoChannel(String name) {
        for (Configuration config : DemoConfigurations.getInstance(RuntimeEnvironment.getApplication()).getDemoConfigs()) {
            for (Channel channel : config.getSystem().getChanellsList()) {
                if (channel.getName().equals(name)) {
                    return channel;
                }
            }
        }
        throw new AssertionError("no demo channel " + name);
    }

    @Test
    public void spokenPhraseSwitchesTheDemoChannelShown() throws Exception {
        host.click("right", 0);  // Demo house
        host.click("right", 2);  // Hall
        // The light must start off, so the true checked later can only come from the spoken
        // phrase.
        assertEquals(false, demoChannel("Hall light").getValue());
        openVoice();
        // The recogniser is asked for US English.
        assertEquals("en-US", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Two recognised variants are given; with the default settings the first, "hall light on",
        // is acted on and the misheard "of" variant is ignored.
        host.say("hall light on", "hall light of");

        assertTrue(host.top() instanceof MainActivity);
        assertEquals(true, demoChannel("Hall light").getValue());
    }

    @Test
    public void phraseMatchingNoTagChangesNothing() throws Exception {
        // Values are taken before the voice screen opens, so the final comparison covers every
        // demo channel.
        List<Object> before = demoValues();
        openVoice();
        host.say("make some coffee");

        assertTrue(host.top() instanceof MainActivity);
        // An unmatched phrase shows the voice error toast and returns to the main screen.
        assertEquals(host.top().getString(R.string.voice_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(before, demoValues());
    }

    @Test
    public void withFirstVariantOffTheUserPicksOne() throws Exception {
        host.click("right", 0);  // Demo house
        host.click("right", 1);  // Bedroom
        assertEquals(false, demoChannel("Bedroom light").getValue());
        openVoice();
        // Turning off the first-variant option keeps VoiceActivity open after recognition, so the
        // user can choose among the variants.
        host.click("chbox_voice_first_variant", 0);
        host.say("bedroom light off", "bedroom light on");
        assertTrue(host.top() instanceof VoiceActivity);

        // Index 1 picks "bedroom light on", so the light turns on although the first variant said
        // off.
        host.click("voice_variant_text", 1);

        assertTrue(host.top() instanceof MainActivity);
        assertEquals(true, demoChannel("Bedroom light").getValue());
    }

    /** The values of all demo channels (the demo systems are kept in memory for the whole run). */
    private static List<Object> demoValues() {
        // Values are added in configuration order and then channel order, so comparing two lists
        // checks each channel against itself.
        List<Object> values = new ArrayList<>();
        for (Configuration config : DemoConfigurations.getInstance(RuntimeEnvironment.getApplication()).getDemoConfigs()) {
            for (Channel channel : config.getSystem().getChanellsList()) {
                values.add(channel.getValue());
            }
        }
        return values;
    }
}
