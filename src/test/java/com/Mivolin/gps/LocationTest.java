/*
 * Logs in with a server and a gate running, then drives the Location preference while watching the
 * LocationManager shadow's listeners and the server's recorded commands. The first tap turns
 * updates on, and a network-provider fix must reach the server as command 0x4A with the same
 * coordinates. The second tap turns updates off. The test then backdates DataFacade's static
 * prevLocationSendingTime by reflection, injects a fix about 5 m north and turns location on
 * again. Once the GPSManager singleton reports that fix, the server must still hold exactly one
 * 0x4A.
 */
package com.Mivolin.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.Mivolin.DataFacade;
import com.Mivolin.gui.preferences.PreferenceRows;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J15 location: with location on in Preferences, GPSManager (the platform LocationManager path, as
 * Play Services are not available here) gets the host's fixes and the service sends one to the
 * server (0x4A); a move under 10 m is not sent; turning location off stops the updates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LocationTest {

    /**
     * The first fix; the server must report these back within 1e-9 of each coordinate.
     */
    private static final double LAT = 50.4500, LON = 30.5200;

    @Test
    public void fixGoesToTheServerOnlyAfterAMove() throws Exception {
        ServerStandIn server = Flows.startServer();
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        try {
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            // Grants the permission prompts the app raises after login.
            host.answerPermissions(true);
            // Lets the server traffic from login settle before the preference is touched.
            Flows.waitServerQuiet(host, server);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

            host.click("ico_menu", 0);
            host.click("sm_main_settings", 0);
            PreferenceRows.click(host, "Location");
            // A fix injected before a listener is registered would have nobody to go to, so this
            // waits for the registration.
            Flows.waitUntil(host, 10000, () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty(), "location updates asked for");
            host.locate(LocationManager.NETWORK_PROVIDER, LAT, LON);
            Flows.waitUntil(host, 20000, () -> server.getLastLocation() != null, "0x4A sent");
            // The server keeps the last location it received as a latitude-longitude pair.
            assertArrayEquals(new double[]{LAT, LON}, server.getLastLocation(), 1e-9);

            PreferenceRows.click(host, "Location");
            // Turning location off must remove every registered listener.
            Flows.waitUntil(host, 10000, () -> shadowOf(lm).getLocationUpdateListeners().isEmpty(), "location updates stopped");

            // 5 m north, a minute after the last sending (as if): not sent, under 10 m
            Field sent = DataFacade.class.getDeclaredField("prevLocationSendingTime");
            // The field is static, so setLong takes a null target.
            sent.setAccessible(true);
            // 61000 ms puts the last sending just over a minute back, so time since the last send
            // is not what holds this fix back.
            sent.setLong(null, System.currentTimeMillis() - 61000);
            // 0.000045 degrees of latitude at about 111 km per degree is about 5 m. Updates are
            // off here, so this becomes the last known fix.
            host.locate(LocationManager.NETWORK_PROVIDER, LAT + 0.000045, LON);
            PreferenceRows.click(host, "Location");
            // A latitude above LAT shows that the 5 m fix, not the first one, was read when
            // location came back on.
            Flows.waitUntil(host, 10000, () -> GPSManager.getInstance(RuntimeEnvironment.getApplication()).getLocation() != null
                    && GPSManager.getInstance(RuntimeEnvironment.getApplication()).getLocation().getLatitude() > LAT,
                    "the last known fix read on start");
            // Gives a send time to happen before the count.
            host.waitFor(5000);
            // Exactly one 0x4A means only the first fix was sent.
            assertEquals(1, Collections.frequency(server.getCommands(), 0x4A));
        } finally {
            // Stops the gate and the server even when an assertion fails.
            gate.stop();
            server.stop();
        }
    }
}
