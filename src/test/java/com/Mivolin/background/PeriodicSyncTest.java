package com.Mivolin.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.alarm.PeriodicalTasksAlarmReceiver;
import com.Mivolin.database.DBManager;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import android.app.AlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.GateStandIn;
import standins.ServerStandIn;
import standins.SystemData;

/**
 * J14 periodic sync: the alarm DataFacade sets at activation goes off, PeriodicalTasksAlarmReceiver
 * asks the service, and the service sends 0x45, 0x46 and 0x49 to the server and acts on the
 * answers: a new version or a new system is downloaded, a system gone is deleted, a changed user
 * is logged out, a device removed is deactivated; a task without an answer is sent once more. Between the rounds the server's data
 * changes, as the real one's does.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncTest {

    /**
     * Time without a request before an alarm: a disconnect the app deferred (5 s after the link's
     * last packet) and a resending of failed tasks (5 s after their round) are over by then, so the
     * next round runs alone.
     */
    private static final long SETTLED_MS = 8000;

    private ServerStandIn server;

    @Test
    public void alarmSyncsUserAndSystemsWithTheServer() throws Exception {
        server = Flows.startServer();
        GateStandIn gate = new GateStandIn(Flows.data());
        gate.start();
        try {
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    host.alarm(PeriodicalTasksAlarmReceiver.class).getIntervalMs());

            // a new version of the system is downloaded; the time is asked for too
            int before = change(host, "\"version\": 3", "\"version\": 4");
            host.fireAlarm(PeriodicalTasksAlarmReceiver.class);
            Flows.waitUntil(host, Flows.STEP_MS, () -> {
                List<Configuration> stored = configs();  // one read: the app replaces a system by delete, then download
                return stored.size() == 1 && stored.get(0).getSystem().getSystemVersion() == 4;
            }, "version 4 stored");
            Flows.waitUntil(host, 10000, () -> asked(before).contains(0x49), "0x49 sent");
            assertTrue(asked(before).containsAll(Arrays.asList(0x45, 0x46, 0x47)));

            // a task left unanswered is sent once more
            Flows.waitServerQuiet(host, server, SETTLED_MS);
            int timeAsked = Collections.frequency(server.getCommands(), 0x49);
            server.leaveUnanswered(0x49);
            host.fireAlarm(PeriodicalTasksAlarmReceiver.class);
            Flows.waitUntil(host, 40000, () -> Collections.frequency(server.getCommands(), 0x49) >= timeAsked + 2,
                    "0x49 sent again after no answer");

            // a system gone from the server is deleted, a new one downloaded
            String gateId = SystemData.bytesToHex(configs().get(0).getSystem().getGateID());
            change(host, gateId, "11" + gateId.substring(2));
            host.fireAlarm(PeriodicalTasksAlarmReceiver.class);
            Flows.waitUntil(host, Flows.STEP_MS, () -> {
                List<Configuration> stored = configs();
                return stored.size() == 1 && stored.get(0).getSystem().getGateID()[0] == 0x11;
            }, "the new system in place of the old");

            // a changed password logs the user out
            change(host, "\"secret12\"", "\"secret34\"");
            host.fireAlarm(PeriodicalTasksAlarmReceiver.class);
            Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.shown(host, "login"), "the login screen");

            // a device removed on the server is deactivated: its settings and systems are wiped
            Flows.waitServerQuiet(host, server, SETTLED_MS);
            server.removeDevices();
            host.fireAlarm(PeriodicalTasksAlarmReceiver.class);
            Flows.waitUntil(host, Flows.STEP_MS, () -> configs().isEmpty() && !(Boolean) new SettingsManager(
                    RuntimeEnvironment.getApplication()).getSettings(SettingsTabs.ActivationState), "the device deactivated");
        } finally {
            gate.stop();
            server.stop();
        }
    }

    private static List<Configuration> configs() {
        return new DBManager(RuntimeEnvironment.getApplication()).getConfigurations();
    }

    /** The requests the server has had since it had this many. */
    private List<Integer> asked(int before) {
        List<Integer> all = server.getCommands();
        return all.subList(before, all.size());
    }

    /**
     * Between two rounds, the server serves the data file with one text replaced from now on;
     * returns the number of requests it had before.
     */
    private int change(Host host, String from, String to) throws Exception {
        Flows.waitServerQuiet(host, server, SETTLED_MS);
        Path data = Paths.get(SystemData.DEFAULT_PATH);
        String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        assertTrue(from, json.toLowerCase().contains(from.toLowerCase()));
        json = json.replaceAll("(?i)" + java.util.regex.Pattern.quote(from), to);
        Path changed = Files.createTempDirectory("changed-data").resolve("system.json");
        Files.write(changed, json.getBytes(StandardCharsets.UTF_8));
        server.setData(new SystemData(changed.toString()));
        return server.getCommands().size();
    }
}
