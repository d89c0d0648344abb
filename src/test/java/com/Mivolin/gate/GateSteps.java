package com.Mivolin.gate;

import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.ArrayList;
import java.util.List;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * Steps shared by the gate tests: the gate stand-in on UDP 7780 of this machine (the host's Wi-Fi
 * is "Home", 127.0.0.1, so the app's 127.0.0.255 broadcast reaches it), the app logged in and
 * connected by it, and the channel rows on the screen.
 */
final class GateSteps {

    private GateSteps() {
    }

    /** Starts the gate stand-in with the data file. */
    static GateStandIn startGate() throws Exception {
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        return gate;
    }

    /**
     * Launches, activates and logs in as a new user; the system's default connection then joins
     * it through the gate on the LAN. Returns when the app is connected by the gate and done with
     * the server.
     */
    static Host loginConnectedByGate(ServerStandIn server) throws Exception {
        Host host = Flows.launch();
        Flows.activate(host);
        Flows.login(host, false);
        Flows.waitUntil(host, 30000, App::isConnectedToSystemByGate, "connected by the gate");
        Flows.waitServerQuiet(host, server);
        return host;
    }

    /** Waits while the app looks for the gate, until it gives up without a gate connection. */
    static void waitGateNotFound(Host host) throws Exception {
        Flows.waitUntil(host, 20000, App::isConnectingToSystemByGate, "looking for the gate");
        Flows.waitUntil(host, 60000, () -> !App.isConnectingToSystemByGate() && !App.isConnectedToSystemByGate(),
                "the gate given up");
    }

    /** Opens the side menu and taps the system's settings (PreferencesSystem). */
    static void menuSystemSettings(Host host) throws Exception {
        Flows.menuSystemItem(host, "sm_main_system_settings");
        host.click("sm_main_system_settings", 0);
    }

    /** Taps the item of the shown preference screen with this title, as the user's tap on its row does. */
    static void tapPreference(Host host, String title) throws Exception {
        ListView list = (ListView) host.find("list", 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /** Taps the visible view showing this text (or its clickable parent). */
    static void tapText(Host host, String text) throws Exception {
        for (View root : host.roots()) {
            View v = findText(root, text);
            while (v != null && !v.isClickable()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (v != null) {
                tap(host, v);
                return;
            }
        }
        throw new AssertionError("no " + text + " on screen: " + Flows.texts(host));
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the group of the shown system with this name (its arrow). */
    static void openGroup(Host host, String name) throws Exception {
        for (int i = 0; ; i++) {
            if (((TextView) host.find("nameGroup", i)).getText().toString().equals(name)) {
                host.click("right", i);
                return;
            }
        }
    }

    /** The shown row of this channel. */
    static View row(Host host, String channel) {
        for (View root : host.roots()) {
            View row = find(root, channel);
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError("no row " + channel + " on screen: " + Flows.texts(host));
    }

    private static View find(View v, String channel) {
        if (v instanceof ChannelView && ((ChannelView<?>) v).getChannel().getName().equals(channel)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), channel);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a row shows after its channel's name, joined by spaces. */
    static String shownText(View row) {
        List<String> texts = new ArrayList<>();
        collectTexts(row, texts);
        return String.join(" ", texts.subList(1, texts.size())).trim();
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** The n-th view of this class inside a row or window. */
    static View part(View in, String simpleClassName, int n) {
        List<View> found = new ArrayList<>();
        collect(in, simpleClassName, found);
        assertTrue("no " + simpleClassName + " #" + n, found.size() > n);
        return found.get(n);
    }

    private static void collect(View v, String simpleClassName, List<View> found) {
        if (v.getClass().getSimpleName().equals(simpleClassName)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), simpleClassName, found);
            }
        }
    }

    /** The user's tap on this view. */
    static void tap(Host host, View v) throws Exception {
        assertTrue(v.performClick());
        host.settle();
    }
}
