/*
 * Walks demo mode from the start screen down through a system's groups to a group's channels and
 * back up again, then checks the double-back exit. Each test launches the app through
 * Flows.launch. The header view "back" shows where the user is: a system name, a group name or the
 * Systems title, and the browse test reads it after each move. The second test checks that one
 * back on the start screen only warns with a toast, and that a second back closes the activity.
 */
package com.Mivolin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Demo mode from the start screen: systems, groups, channels, back and swipe, double back (J2). */
@RunWith(RobolectricTestRunner.class)
public class DemoBrowseTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Flows.launch();
    }

    @Test
    public void demoGoesDownToChannelsAndBackAndSwipeGoUp() throws Exception {
        host.click("demo", 0);
        assertTrue(Flows.texts(host).containsAll(Arrays.asList("Demo house", "Demo cottage")));

        host.click("right", 0);  // Demo house: its groups, sorted by name
        assertEquals("Demo house", text("back"));
        assertTrue(Flows.texts(host).containsAll(Arrays.asList("Bathroom", "Kitchen", "All channels")));

        host.click("right", 3);  // Kitchen: its channels
        assertEquals("Kitchen", text("back"));
        assertTrue(Flows.texts(host).containsAll(Arrays.asList("Kettle", "Kitchen light", "Kitchen smoke")));

        host.back();             // up to the groups
        assertEquals("Demo house", text("back"));
        // Swiping left on the container goes up one level as back does, here from the groups to
        // the systems.
        host.swipeLeft("container", 0);  // up to the systems
        assertEquals(host.top().getString(R.string.Systems), text("back"));
        assertTrue(Flows.texts(host).contains("Demo cottage"));

        host.back();             // out of demo: the start screen
        assertTrue(Flows.shown(host, "demo") && Flows.shown(host, "in") && Flows.shown(host, "site"));
        // Back from the systems list returns to the start screen rather than finishing the
        // activity.
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void backTwiceWithinFiveSecondsExits() throws Exception {
        host.back();
        assertEquals(host.top().getString(R.string.dialogExitDoubleClick), ShadowToast.getTextOfLatestToast());
        // host.top() may already be null, and the null check lets the assertion fail with its
        // message instead of throwing.
        assertFalse("one back only warns", host.top() != null && host.top().isFinishing());
        assertTrue(Flows.shown(host, "demo"));

        host.back();
        // A null top activity means no activity is left open.
        assertEquals("the second back closes the app", null, host.top());
    }

    private String text(String idName) {
        // Trimmed so whitespace around the view's text does not affect the comparison.
        return ((TextView) host.find(idName, 0)).getText().toString().trim();
    }
}
