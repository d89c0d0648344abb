/*
 * Checks the sliding menu in demo mode and the screens it opens. The tests cover opening and
 * closing the menu and its disabled system items, the Settings and Voice entries, the About
 * screen's version and its four web links, and Exit. Most tests reach the menu through
 * openMenuInDemo, which waits until the menu holds both demo systems before tapping its icon. The
 * Exit test first starts the DataFacade service by signing in, then goes back to demo. It checks
 * that Exit ends both the activity and the service and leaves exactly one XML log file in the
 * app's folder on external storage.
 */
package com.Mivolin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Mivolin.DataFacade;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.SlidingMenuManager;
import com.Mivolin.gui.VoiceCommandsSettingsActivity;
import com.Mivolin.gui.dialogs.AboutDialog;
import com.Mivolin.gui.preferences.Preferences;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sliding menu in demo mode: open and close, system items, Settings, Voice, About (J12), Exit (J13). */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Flows.launch();
    }

    /** Demo; once the (hidden) menu holds a row for each demo system, the menu icon. */
    private void openMenuInDemo() throws Exception {
        host.click("demo", 0);
        // The menu is filled after demo starts, so the wait for two rows in sm_main_systems keeps
        // taps off a half-built menu.
        Flows.waitUntil(host, 20000, () -> {
            ViewGroup systems = (ViewGroup) host.top().findViewById(R.id.sm_main_systems);
            return systems != null && systems.getChildCount() == 2;
        }, "both demo systems in the menu");
        host.click("ico_menu", 0);
        // SlidingMenuManager's static state tells whether the menu is open.
        assertTrue(SlidingMenuManager.isMenuShowing());
    }

    @Test
    public void menuOpensClosesAndEnablesSystemItemsAsInDemo() throws Exception {
        openMenuInDemo();
        // the demo's connected system is expanded; in demo its items stay disabled
        for (String item : new String[] {"sm_main_system_security", "sm_main_system_settings", "sm_main_system_connection"}) {
            // The item name is the message, so a failure names the item that was enabled.
            assertFalse(item, host.find(item, 0).isEnabled());
        }
        host.click("sm_item_mainLayout", 1);  // the other system opens its items too
        // Index 1 is the second system's connection item, which exists once its row is expanded.
        assertFalse(host.find("sm_main_system_connection", 1).isEnabled());

        // Back closes the menu without leaving MainActivity; the icon then opens and shuts it in
        // turn.
        host.back();
        assertFalse("back closes the menu", SlidingMenuManager.isMenuShowing());
        assertTrue(host.top() instanceof MainActivity);
        host.click("ico_menu", 0);
        assertTrue(SlidingMenuManager.isMenuShowing());
        host.click("ico_menu", 0);
        assertFalse(SlidingMenuManager.isMenuShowing());
    }

    @Test
    public void settingsAndVoiceOpenTheirScreens() throws Exception {
        openMenuInDemo();
        host.click("sm_main_settings", 0);
        assertTrue(host.top() instanceof Preferences);
        // When opened from demo, Preferences gets the demo flag as a Boolean extra.
        assertTrue(host.top().getIntent().getBooleanExtra("demo", false));
        host.back();

        host.click("ico_menu", 0);
        host.click("sm_main_voice", 0);
        assertTrue(host.top() instanceof MainActivity);
        // Voice first asks for RECORD_AUDIO from MainActivity; the voice settings screen opens
        // only after the grant.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(true);
        assertTrue(host.top() instanceof VoiceCommandsSettingsActivity);
    }

    @Test
    public void aboutShowsTheVersionAndItsFourLinks() throws Exception {
        openMenuInDemo();
        host.click("sm_main_about", 0);
        Activity about = host.top();
        assertTrue(about instanceof AboutDialog);
        // The shown version matches the one the Exit test finds in the log.
        assertEquals("Version 1.0", ((TextView) host.find("tv_about_app_version", 0)).getText().toString());

        String[][] links = {{"but_about_site", about.getString(R.string.reference_host)},
                {"but_about_shop", about.getString(R.string.reference_shop)},
                {"but_about_support", about.getString(R.string.reference_support)},
                {"but_about_knowledge_base", about.getString(R.string.reference_knowledge_base)}};
        // Each link button must start a VIEW intent whose data is its string resource;
        // getNextStartedActivity takes one intent per tap, so each check reads only that tap's
        // intent.
        for (String[] link : links) {
            host.click(link[0], 0);
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        host.back();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void exitEndsTheServiceAndTheActivityAndWritesTheLog() throws Exception {
        // External storage is mounted first so the app can write its log file on Exit.
        host.setExternalStorageMounted(true);
        host.click("in", 0);  // the service starts; the activation screen
        Flows.waitUntil(host, 20000, () -> host.service(DataFacade.class) != null && Flows.shown(host, "activate"),
                "the service and the activation screen");
        // Kept before leaving so the test can check, after Exit, that this service stopped itself.
        DataFacade service = host.service(DataFacade.class);
        host.back();          // back on the start screen, then the demo
        openMenuInDemo();

        // Held before the tap so its background can still be read after the menu closes.
        View exit = host.find("sm_main_exit", 0);
        host.click("sm_main_exit", 0);
        // The activity and the service end asynchronously, so both are polled together for up to
        // 20 s.
        Flows.waitUntil(host, 20000, () -> host.top() == null && shadowOf(service).isStoppedBySelf(),
                "the activity and the service ended");
        assertEquals("the closing menu keeps Exit marked as chosen", R.drawable.sl_menu_pressed_bg,
                shadowOf(exit.getBackground()).getCreatedFromResId());

        // listFiles returns null when the folder is missing, which the next assertion catches.
        File[] logs = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.prefAppFolder))
                .listFiles((dir, name) -> name.startsWith("log ") && name.endsWith(".xml"));
        assertNotNull(logs);
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log must hold the start lines of both the app and the service.
        assertTrue(log.contains("App onCreate app ver. 1.0"));
        assertTrue(log.contains("DataFacade onCreate()"));
    }
}
