package com.Mivolin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start as a new user meets it (J1, J21): App.onCreate, the start screen, the internet check
 * and the market version check, which ends quietly when the store can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The network's way out: every HTTP(S) connection goes through it, and it lets none through. */
    private ServerSocket gateway;
    private final AtomicReference<String> asked = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        gateway = new ServerSocket(0);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(gateway.getLocalPort()));
        }
        Thread t = new Thread(() -> {
            while (!gateway.isClosed()) {
                try (Socket s = gateway.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    if (line != null && line.startsWith("CONNECT")) {
                        asked.set(line);
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    @Test
    public void startScreenWhileNotActivatedAndTheChecksEndQuietly() throws Exception {
        Host host = Flows.launch();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(Flows.shown(host, "site") && Flows.shown(host, "in") && Flows.shown(host, "demo"));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("App.onCreate resets the network devices' Wi-Fi", "", sp.getString("network_devices_local_ssid", null));

        // the internet check App.onCreate starts (it runs before the host sets Wi-Fi: no ping)
        Flows.waitUntil(host, 20000, () -> sp.contains("is_wi_fi_with_internet_at_start"), "the internet check");

        // the market check asked for the app's store page, which can't be reached
        Flows.waitUntil(host, 20000, () -> asked.get() != null, "the market check");
        assertTrue(asked.get(), asked.get().startsWith("CONNECT play.google.com:443"));
        host.waitFor(300);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("no new-version notice", 0, shadowOf(nm).getAllNotifications().size());
        assertTrue(host.top() instanceof MainActivity);

        host.click("site", 0);
        Intent site = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(host.top().getString(R.string.reference_host), site.getDataString());
    }
}
