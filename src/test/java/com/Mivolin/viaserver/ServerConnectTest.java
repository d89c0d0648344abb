package com.Mivolin.viaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.Mivolin.App;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ServerStandIn;

/**
 * Job J8 with a paid plan (set by test code): away from the home Wi-Fi, 75 connects and the rows
 * show the server's values; a change goes out as 77 and the answer is kept; a push (76) updates
 * the rows; 64 [00] disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectTest {

    private ServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void paidPlanConnectsShowsTheServerValuesChangesAndFollowsPushes() throws Exception {
        server = ViaServerSteps.startPaidServer();
        server.getData().setValue(5, 55);  // the dimmer, changed at home since the configuration was made
        Host host = ViaServerSteps.loginConnectedByServer();
        assertEquals(2, server.getLastGateStateRequest());
        ViaServerSteps.openGroup(host, "Living room");
        assertTrue(Flows.texts(host).toString(), Flows.texts(host).contains("55 %"));

        // the socket is on: its left half switches it off (77), and the server's answer is kept
        assertTrue(part(row(host, "Socket"), "LeftPart").performClick());
        Flows.waitUntil(host, 20000, () -> server.getChannelValue(2) == 0
                && Boolean.FALSE.equals(ViaServerSteps.stored().getSystem().getChannelById(2).getValue()), "the socket off");
        assertTrue(server.getCommands().contains(77));

        assertEquals(1, server.setChannelValue(5, 73));  // 76
        Flows.waitUntil(host, 20000, () -> Flows.texts(host).contains("73 %"), "the pushed dimmer value");
        Flows.waitUntil(host, 20000, () -> server.getAckCount(76) == 1, "the push acknowledged");

        server.pushDisconnect();  // 64 [00]
        Flows.waitUntil(host, 20000, () -> !App.isConnectedToSystemByServer(), "disconnected");
    }

    /** The row of this channel. */
    private static ChannelView<?> row(Host host, String channel) {
        for (View root : host.roots()) {
            View found = find(root, v -> v instanceof ChannelView && ((ChannelView<?>) v).getChannel().getName().equals(channel));
            if (found != null) {
                return (ChannelView<?>) found;
            }
        }
        throw new AssertionError("no row " + channel + " on screen: " + Flows.texts(host));
    }

    /** The first view of this class in a row. */
    private static View part(View in, String simpleClassName) {
        View found = find(in, v -> v.getClass().getSimpleName().equals(simpleClassName));
        if (found == null) {
            throw new AssertionError("no " + simpleClassName);
        }
        return found;
    }

    private static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
