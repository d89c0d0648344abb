/*
 * Tests the rules by which VoiceAssistant maps a phrase to a system, a channel and a value, using
 * the demo configurations. setUp enters demo mode before it reads the configurations, so the demo
 * systems and their tags are in place. Each test then turns phrases into commands through
 * command() and finds the expected channel by name with channel(). assertCommand checks the system
 * name, the channel ID and the value of each command. Tests that add a tag through
 * VoiceData.saveTag do so before they build any command, so the new tag takes part in the
 * matching.
 */
package com.Mivolin.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.start.Host;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which VoiceAssistant turns a recognised phrase into a channel command, over the
 * demo systems and the voice tags the app stores for them when demo mode starts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

    /**
     * Filled once per test in setUp; command() matches against this list and channel() searches
     * it, so the expected IDs come from the same channels the assistant sees.
     */
    private ArrayList<Configuration> configs;

    @Before
    public void setUp() throws Exception {
        Host host = new Host();
        host.setNetwork("wifi", "Home", "127.0.0.1");
        host.launch();
        // Demo mode must be entered before the configurations are read.
        host.click("demo", 0);
        configs = DemoConfigurations.getInstance(RuntimeEnvironment.getApplication()).getDemoConfigs();
    }

    /**
     * currentSystem is the system used when the phrase names none; with an empty string and no
     * system in the phrase, the command fails.
     */
    private VoiceControlCommand command(String currentSystem, String phrase) {
        return VoiceAssistant.getVoiceControlCommandByFullVoiceData(configs, currentSystem, phrase);
    }

    /**
     * Returns the first channel with exactly this name, in configuration order and then channel
     * order; the match is case-sensitive, and an unknown name fails the test here with a clear
     * message.
     */
    private Channel channel(String name) {
        for (Configuration config : configs) {
            for (Channel channel : config.getSystem().getChanellsList()) {
                if (channel.getName().equals(name)) {
                    return channel;
                }
            }
        }
        throw new AssertionError("no demo channel " + name);
    }

    /**
     * The failure flag is checked first, so a failed command stops the test before its getters are
     * read; intValue makes assertEquals compare two ints.
     */
    private static void assertCommand(String system, Channel channel, int value, VoiceControlCommand command) {
        assertFalse(VoiceAssistant.isControlCommandFailed(command));
        assertEquals(system, command.getSystemName());
        assertEquals(channel.getID().intValue(), command.getChannelData().getChannelID());
        assertEquals(value, command.getChannelData().getValue());
    }

    @Test
    public void aNamedSystemIsUsedElseTheCurrentOne() {
        // The phrase starts with the cottage's name, so the cottage is used although the house is
        // current; with no system named, the current house is used.
        assertCommand("Demo cottage", channel("Yard light"), 1, command("Demo house", "demo cottage yard light turn on"));
        assertCommand("Demo house", channel("Hall light"), 0, command("Demo house", "hall light off"));
        assertTrue(VoiceAssistant.isControlCommandFailed(command("", "hall light off")));
        // The same phrase fails when the cottage is current: the house's Hall light is not reached
        // from another system.
        assertTrue(VoiceAssistant.isControlCommandFailed(command("Demo cottage", "hall light off")));
    }

    @Test
    public void theTagWithMoreWordsWins() {
        // A one-word tag on Hall light; "kitchen light" still wins in the next phrase because its
        // tag matches two words, while "light switch on" matches only this tag.
        VoiceData.saveTag(new VoiceTag("light", VoiceData.MASTER_TYPE_CHANNEL,
                VoiceData.getChannelByName("Demo house", "Hall light").getId()));

        assertCommand("Demo house", channel("Kitchen light"), 1, command("Demo house", "kitchen light switch on"));
        assertCommand("Demo house", channel("Hall light"), 1, command("Demo house", "light switch on"));
    }

    @Test
    public void channelsWithoutOnOffTakeTheirOwnCommands() {
        // The cast reaches the channel's own command list; the third command's lower-cased name is
        // spoken, and the expected value is that command's code, not 1 or 0.
        PseudoAnalog blinds = (PseudoAnalog) channel("Living room blinds");
        ChannelCommand close = blinds.getCommands().get(2);
        assertCommand("Demo house", blinds, close.getCode(), command("Demo house", "living room blinds " + close.getName().toLowerCase()));
        // a button named alone is pressed; a channel without commands (a sensor) takes none
        assertCommand("Demo house", channel("Hall remote A"), 1, command("Demo house", "hall remote a"));
        // A motion sensor has no commands, so "on" gives a failed command.
        assertTrue(VoiceAssistant.isControlCommandFailed(command("Demo house", "hall motion on")));
    }

    @Test
    public void userTagsAreToldFromDefaultOnes() {
        VoiceData.saveTag(new VoiceTag("ceiling lamp", VoiceData.MASTER_TYPE_CHANNEL,
                VoiceData.getChannelByName("Demo house", "Hall light").getId()));

        // A phrase matched by a default tag is not marked as using user tags; the one matched by
        // "ceiling lamp" is.
        assertFalse(command("Demo house", "hall light turn on").isUsedUserVoiceTags());
        VoiceControlCommand byUserTag = command("Demo house", "ceiling lamp turn on");
        assertCommand("Demo house", channel("Hall light"), 1, byUserTag);
        assertTrue(byUserTag.isUsedUserVoiceTags());
    }

    @Test
    public void russianTagsGetTheirAccusativeForm() {
        assertEquals(Collections.singleton("большую лампу"), VoiceAssistant.getDerivativeTags("большая лампа"));
        // The derived set holds only the changed form, not the tag itself; a tag with no other
        // form gives an empty set.
        assertTrue(VoiceAssistant.getDerivativeTags("свет").isEmpty());
    }
}
