/*
 * Activates and logs in, then compares the app with the data file. Every group name must be on
 * screen. The DB must hold exactly one configuration whose system has the file's name and gate id.
 * Opening the first group must show each of its channels by name.
 */
package com.Mivolin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.database.DBManager;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ServerStandIn;
import standins.SystemData;

/**
 * Log in after activation (job J5): the user (0x45), the systems (0x46) and the configuration
 * (0x47/0x48) come from the server stand-in into the DB, and the system's groups and channels are
 * shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Flows.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginLoadsTheConfigurationAndShowsGroupsAndChannels() throws Exception {
        SystemData data = server.getData();
        Host host = Flows.launch();
        Flows.activate(host);
        Flows.login(host, false);

        List<String> groups = new ArrayList<>();
        for (SystemData.Group g : data.groups) {
            groups.add(g.name);
        }
        assertTrue(Flows.texts(host).containsAll(groups));
        List<Configuration> stored = new DBManager(RuntimeEnvironment.getApplication()).getConfigurations();
        assertEquals(1, stored.size());
        assertEquals(data.name, stored.get(0).getSystem().getName());
        // The gate id is a byte array, so Arrays.equals compares contents, not references.
        assertTrue(Arrays.equals(data.gateId, stored.get(0).getSystem().getGateID()));

        SystemData.Group living = data.groups.get(0);
        // indexOfText finds which nameGroup row carries this name, and the right view at the same
        // index is clicked, so the two lists must line up row for row.
        host.click("right", Flows.indexOfText(host, "nameGroup", living.name));
        for (int id : living.channels) {
            String name = data.channel(id).name;
            assertTrue(name + " shown", Flows.texts(host).contains(name));
        }
    }
}
