/*
 * Exports the controllers database from a system's parameters to external storage and then removes
 * the controller from that system. It then imports the file back and checks that the controller's
 * MAC and its list row return. External storage is marked mounted before the export. The checks
 * read the first system from ControllersDbManager, which is Flat because it is the only system
 * this test creates.
 */
package com.Mivolin.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;
import com.Mivolin.utils.ExportImportManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;

/** controllers.db exported to external storage from a system's parameters and imported back (J19). */
@RunWith(RobolectricTestRunner.class)
public class ControllersExportImportTest {

    private ControllerStandIn controller;

    @Before
    public void startController() throws Exception {
        controller = ControllersSteps.startController(ControllerStandIn.HARDWARE_VERSION);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    @Test
    public void importBringsBackTheExportedSystem() throws Exception {
        Host host = ControllersSteps.systemWithController("Flat", "secret");
        // Set before the export click, which then writes the file checked below.
        host.setExternalStorageMounted(true);
        host.click("ib_settings_controllers_direct_control_controllers_list_system_setting", 0);
        host.click("direct_control_system_parameters_export", 0);
        // A non-empty file at ExportImportManager's path shows the export wrote data;
        // File.length() is 0 when the file does not exist.
        assertTrue(new File(ExportImportManager.getDirectControlDbExternalPath(),
                ExportImportManager.getDirectControlDbExternalFileName()).length() > 0);

        host.click("direct_control_system_parameters_remove_controllers", 0);
        host.click("controllers_direct_control_controllers_list_checking_but_action", 0);
        // iterator().next() takes the first stored system, which is Flat here because it is the
        // only one created.
        Flows.waitUntil(host, ControllersSteps.STEP_MS, () -> !controller.isKeySet()
                && ControllersDbManager.getInstance().getAllSystemsOfDirectControl().iterator().next()
                .getControllersMac().isEmpty(), "the controller removed");
        host.back();
        assertFalse(Flows.shown(host, "ll_controllers_direct_control_controllers_list_mainLayout"));

        host.click("ib_settings_controllers_direct_control_controllers_list_system_setting", 0);
        // Import runs from the same parameters screen; going back returns to the list, where the
        // controller row must show again.
        host.click("direct_control_system_parameters_import", 0);
        host.back();
        assertTrue(Flows.shown(host, "ll_controllers_direct_control_controllers_list_mainLayout"));
        // The MAC is back in the stored system, so the import restored the database and not only
        // the screen.
        assertTrue(ControllersDbManager.getInstance().getAllSystemsOfDirectControl().iterator().next()
                .getControllersMac().contains(ControllersSteps.MAC));
    }
}
