/*
 * Drives each kind of channel view in demo mode and checks both what the screen shows and the
 * value stored in the demo house's data. Setup adds the test channels to the house's configuration
 * before launching, then opens demo and enters the house, so each test starts on the house's
 * groups. Rows are found by walking every window root for a ChannelView whose channel has the
 * wanted name. Parts inside a row or a dialog are found by their class's simple name, in tree
 * order. Taps go through performClick and then host.settle, and value reads the channel straight
 * from DemoConfigurations, so the assertions check the model and not only the view.
 */
package com.Mivolin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.dialogs.AnalogOutChannelDialog;
import com.Mivolin.gui.dialogs.InputValChannelDialog;
import com.Mivolin.gui.dialogs.InputValuesListChannelDialog;
import com.Mivolin.gui.dialogs.SecurityActivity;
import com.Mivolin.gui.dialogs.SeveralButtonsActivity;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.ColorOut;
import com.Mivolin.model.data.channels.InputVal;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;
import com.Mivolin.model.data.channels.TriggerOut;
import com.Mivolin.model.data.channels.ValuesList;
import com.Mivolin.model.data.channels.WheatherConditionsAnalogIn;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every channel type in demo mode shows its value and takes a change through its own view and
 * dialog (J2). The demo systems hold triggers, timer and double outputs, inputs, analog inputs and
 * several-button channels; the other types (analog output, input value, values list, weather,
 * colour), a channel whose permission byte bans control and a security system are added to the
 * demo house's data here, in a group "Test channels".
 */
@RunWith(RobolectricTestRunner.class)
public class DemoChannelsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Runs before launch so the house already holds the extra group and security system when
        // the screen is first built; it returns early if channel 3000 is already there.
        addTestChannelsToTheDemoHouse();
        host = Flows.launch();
        host.click("demo", 0);
        host.click("right", 0);  // Demo house
    }

    @Test
    public void switchesAndInputsShowAndTakeTheirValues() throws Exception {
        openGroup("Kitchen");
        // RightPart turns the trigger on and LeftPart turns it off; each tap is checked against
        // the stored Boolean.
        tap(part(row("Kitchen light"), "RightPart", 0));
        assertEquals(true, value("Kitchen light"));
        tap(part(row("Kitchen light"), "LeftPart", 0));
        assertEquals(false, value("Kitchen light"));

        // Kettle's row has separate on and off buttons instead of two halves.
        tap(part(row("Kettle"), "OnDiscretButton", 0));
        assertEquals(true, value("Kettle"));
        tap(part(row("Kettle"), "OffDiscretButton", 0));
        assertEquals(false, value("Kettle"));

        // Kitchen smoke is an input: its row holds a DiscretProcess view and its value stays
        // false.
        assertNotNull(part(row("Kitchen smoke"), "DiscretProcess", 0));
        assertEquals(false, value("Kitchen smoke"));

        host.back();
        openGroup("Test channels");
        List<String> texts = Flows.texts(host);
        // The texts expected from the outdoor temperature and weather channels; the whole list
        // goes into the failure message.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("22.0", "°C", "Clear sky")));
        // The colour row paints its ImageView with the channel's ARGB value, here opaque red.
        assertEquals(0xFFFF0000, ((ColorDrawable) part(row("Lamp colour"), "ImageView", 0).getBackground()).getColor());
    }

    @Test
    public void impulseChannelShowsOnForOneAndAHalfSecondsThenOff() throws Exception {
        openGroup("Living room");
        // DiscretButtonTimer is the button of an impulse channel.
        View button = part(row("Air conditioning"), "DiscretButtonTimer", 0);
        long pressed = System.currentTimeMillis();
        tap(button);
        // Right after the tap the button shows the pressed-on drawable.
        assertEquals(R.drawable.onn_passive, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals("an impulse channel is stored off at once", false, value("Air conditioning"));

        // Polled for up to 20 s until the button is back to on_button; the elapsed time must then
        // be at least 1.5 s, so the pressed look is held and not dropped at once.
        Flows.waitUntil(host, 20000, () -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.on_button,
                "the impulse button off again");
        assertTrue(System.currentTimeMillis() - pressed >= 1500);
    }

    @Test
    public void analogOutInputValueAndValuesListTakeTheirValuesInTheirDialogs() throws Exception {
        openGroup("Test channels");
        // The dimmer's row shows its starting 30 with its unit.
        assertTrue(Flows.texts(host).contains("30 %"));
        tap(part(row("Dimmer"), "TextWithArrowButton", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AnalogOutChannelDialog);
        // the slider stands at the value's step (30 of 0..100 in 10 steps), and a step moved to
        // sends its value
        SeekBar slider = (SeekBar) part(dialog.getWindow().getDecorView(), "SeekBar", 0);
        assertEquals(3, slider.getProgress());
        slider.setProgress(5);
        // Calls the stop-tracking callback by hand, as a finger lifting would; step 5 of 10 over
        // 0..100 is 5 × 10 = 50.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(50, value("Dimmer"));
        // The dialog's on and off buttons jump straight to the maximum, 100, and the minimum, 0.
        tap(part(dialog.getWindow().getDecorView(), "OnDiscretButton", 0));
        assertEquals(100, value("Dimmer"));
        tap(part(dialog.getWindow().getDecorView(), "OffDiscretButton", 0));
        assertEquals(0, value("Dimmer"));
        // Cancel closes the dialog, and the row then shows the last value sent, 0 %.
        host.click("dialog_analog_out_cancel", 0);
        assertTrue(Flows.texts(host).contains("0 %"));

        tap(part(row("Setpoint"), "InputValueLayout", 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof InputValChannelDialog);
        ((EditText) host.find("pref_dialog_input_val_ch_userIP", 0)).setText("42");
        host.click("pref_dialog_input_val_ch_ok", 0);
        assertEquals(42, value("Setpoint"));
        assertTrue(Flows.texts(host).contains("42"));

        tap(part(row("Mode"), "TextWithArrowButton", 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof InputValuesListChannelDialog);
        // the commands' names through Translator
        assertEquals("Off", ((TextView) host.find("dialog_input_values_list_ChannelCurValue", 0)).getText().toString());
        Spinner names = (Spinner) host.find("dialog_input_values_list_spinner", 0);
        // Spinner item 0 is "Heat"; selecting it and tapping OK stores 1.
        assertEquals(Arrays.asList("Heat", "Off"), Arrays.asList(names.getAdapter().getItem(0), names.getAdapter().getItem(1)));
        names.setSelection(0);
        host.click("dialog_input_values_list_ok", 0);
        assertEquals(1, value("Mode"));
    }

    @Test
    public void severalButtonsChannelTakesTheButtonPressed() throws Exception {
        openGroup("Living room");
        tap(part(row("Living room blinds"), "TextWithArrowButton", 0));
        // A several-button channel opens its own activity, which lists the channel name and one
        // title per button.
        assertTrue(host.top() instanceof SeveralButtonsActivity);
        assertEquals(Arrays.asList("Living room blinds", "Open", "Stop", "Close"), Flows.texts(host));
        host.click("two_buttons_but2Title", 0);  // Stop
        // The second button stores 2, and after back its title shows on the row.
        assertEquals(2, value("Living room blinds"));
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(Flows.texts(host).contains("Stop"));
    }

    @Test
    public void channelWhosePermissionByteBansControlStaysAndSaysSo() throws Exception {
        openGroup("Test channels");
        // The tap is refused with the tariff toast, and the stored value stays false.
        tap(part(row("Gate lock"), "RightPart", 0));
        assertEquals(host.top().getString(R.string.remoteControlBannedByTariffToastText), ShadowToast.getTextOfLatestToast());
        assertEquals(false, value("Gate lock"));
    }

    @Test
    public void securityIconOpensSecurityAndArmingChangesIt() throws Exception {
        // Before arming, the header icon shows securityoff.
        ImageView security = (ImageView) host.find("security", 0);
        assertEquals(R.drawable.securityoff, shadowOf(security.getDrawable()).getCreatedFromResId());
        host.click("security", 0);
        assertTrue(host.top() instanceof SecurityActivity);
        assertTrue(Flows.texts(host).containsAll(Arrays.asList("Armed", "Alarm")));
        // ibSecurity arms the system; closing returns to MainActivity, where the stored status
        // must be true.
        host.click("ibSecurity", 0);
        host.click("but_SecurityActivityClose", 0);

        assertTrue(host.top() instanceof MainActivity);
        assertEquals(true, house().getSystem().getSecurity().getSecurityStatus().getValue());
        // Looked up again instead of reusing the earlier reference, so the check reads the view
        // now on screen.
        security = (ImageView) host.find("security", 0);
        assertEquals(R.drawable.securityon, shadowOf(security.getDrawable()).getCreatedFromResId());
    }

    // --- the screen

    /** Taps the group of the shown system with this name (its arrow). */
    private void openGroup(String name) throws Exception {
        // The loop ends only by returning on a match; the same index picks the group's right
        // arrow, so names and arrows must share their order.
        for (int i = 0; ; i++) {
            if (((TextView) host.find("nameGroup", i)).getText().toString().equals(name)) {
                host.click("right", i);
                return;
            }
        }
    }

    /** The shown row of this channel. */
    private View row(String channel) {
        // Every window root is searched, so rows in dialogs or other windows are found too; the
        // first match wins.
        for (View root : host.roots()) {
            View row = find(root, v -> v instanceof ChannelView && ((ChannelView<?>) v).getChannel().getName().equals(channel));
            if (row != null) {
                return row;
            }
        }
        // The failure message lists the screen's texts to show what was there instead.
        throw new AssertionError("no row " + channel + " on screen: " + Flows.texts(host));
    }

    /** The n-th view of this class inside a row or window. */
    private static View part(View in, String simpleClassName, int n) {
        // Collects every match in pre-order, each view before its children, so n counts in tree
        // order; an index past the last match fails the assertion.
        List<View> found = new ArrayList<>();
        collect(in, simpleClassName, found);
        assertTrue("no " + simpleClassName + " #" + n, found.size() > n);
        return found.get(n);
    }

    private static void collect(View v, String simpleClassName, List<View> found) {
        // The simple class name must match exactly, so a subclass with another name is not
        // counted.
        if (v.getClass().getSimpleName().equals(simpleClassName)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), simpleClassName, found);
            }
        }
    }

    private interface Match {
        boolean is(View v);
    }

    /**
     * Depth-first search that checks a parent before its children and returns the first match, or
     * null when nothing matches.
     */
    private static View find(View v, Match match) {
        if (match.is(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user's tap on this view. */
    private void tap(View v) throws Exception {
        // performClick returns false when the view has no click listener, so a tap on a dead view
        // fails here; settle then lets the resulting work run before the next check.
        assertTrue(v.performClick());
        host.settle();
    }

    // --- the data

    private static Configuration house() {
        // The demo house is the first demo configuration, and both the setup and value read and
        // change this one object.
        return DemoConfigurations.getInstance(RuntimeEnvironment.getApplication()).getDemoConfigs().get(0);
    }

    /** The stored value of the demo house's channel with this name. */
    private static Object value(String name) {
        // Reads the model directly, so the result is whatever the channel stores: a Boolean for
        // triggers, a number for the dimmer and the others.
        for (Channel channel : house().getSystem().getChanellsList()) {
            if (channel.getName().equals(name)) {
                return channel.getValue();
            }
        }
        throw new AssertionError("no channel " + name);
    }

    /** Adds the channel types the demo lacks, and a security system, to the demo house (once). */
    @SuppressWarnings("unchecked")
    private static void addTestChannelsToTheDemoHouse() {
        SystemChannel house = house().getSystem();
        for (Channel channel : house.getChanellsList()) {
            // Channel ID 3000 shows the additions are already in the house, so a second call adds
            // no duplicates.
            if (channel.getID() == 3000) {
                return;
            }
        }
        // Each step is (100 − 0) / 10 = 10, so the starting 30 stands at step 3, as the dialog
        // test expects.
        AnalogOut dimmer = new AnalogOut();
        dimmer.setID(3000);
        dimmer.setName("Dimmer");
        dimmer.setMinValue(0);
        dimmer.setMaxValue(100);
        dimmer.setSteps(10);
        dimmer.setRatio(1);
        dimmer.setInitialValue(0);
        dimmer.setMeasure("%");
        dimmer.setValue(30);

        InputVal setpoint = new InputVal();
        setpoint.setID(3001);
        setpoint.setName("Setpoint");
        setpoint.setValue(5);

        ValuesList mode = new ValuesList();
        mode.setID(3002);
        mode.setName("Mode");
        mode.setCommands(new ArrayList<>(Arrays.asList(new ChannelCommand(3002, "heat", 1, 1), new ChannelCommand(3002, "off", 0, 0))));
        // The starting value 0 belongs to the off command, so the dialog first shows "Off".
        mode.setValue(0);

        WheatherConditionsAnalogIn weather = new WheatherConditionsAnalogIn();
        weather.setID(3003);
        weather.setName("Weather");
        weather.setMinValue(0);
        weather.setMaxValue(1000);
        weather.setSteps(1000);
        weather.setRatio(1);
        weather.setInitialValue(0);
        weather.setValue(800);

        ColorOut colour = new ColorOut();
        colour.setID(3004);
        colour.setName("Lamp colour");
        // Opaque red in ARGB, the colour the row's ImageView is checked for.
        colour.setValue(0xFFFF0000);

        TriggerOut gateLock = new TriggerOut();
        gateLock.setID(3005);
        gateLock.setName("Gate lock");
        gateLock.setPermissions((byte) 1);  // readable, no remote control

        // Each channel joins the house's channel list, while the group keeps only their IDs.
        Channel<?>[] added = {dimmer, setpoint, mode, weather, colour, gateLock};
        Group group = new Group();
        group.setName("Test channels");
        ArrayList<Integer> ids = new ArrayList<>();
        for (Channel<?> channel : added) {
            house.getChanellsList().add(channel);
            ids.add(channel.getID());
        }
        ids.add(1036);  // the house's outdoor temperature
        group.setChanellsList(ids);
        // Appended after the demo's own groups; openGroup finds it by name.
        house().getGroupList().add(group);

        SecurityDiscretOut armed = new SecurityDiscretOut();
        armed.setID(3010);
        armed.setName("Armed");
        SecurityTriggerChannel alarm = new SecurityTriggerChannel();
        alarm.setID(3011);
        alarm.setName("Alarm");
        // The alarm trigger and the armed output become the house's security system; the security
        // screen lists them by these names.
        house.createSecurity(alarm, armed);
    }
}
