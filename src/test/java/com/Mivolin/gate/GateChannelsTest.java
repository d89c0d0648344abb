/*
 * Drives each kind of channel row in one session connected by the gate and checks two things per
 * change: the gate's own channel value and what the row then shows. The kinds are a timer button,
 * a two-part toggle, a dimmer dialog, a values-list dialog, a several-buttons activity and an
 * input-value dialog. A value then set at the gate must reach the Temperature row, and the
 * reopened Living room group must show the confirmed values. Server and gate are started before
 * login and stopped in the finally block, so a timed-out wait still stops both.
 */
package com.Mivolin.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.Mivolin.gui.R;
import com.Mivolin.gui.dialogs.SeveralButtonsActivity;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * J7: while connected by the gate, each channel type of the system changes the gate's value (0x83)
 * and its row shows the value the gate confirmed; a change made at the gate (0x82) shows in its row.
 */
@RunWith(RobolectricTestRunner.class)
public class GateChannelsTest {

    @Test
    public void eachChannelTypeChangesTheGateAndTheGatesChangesShowInTheRows() throws Exception {
        ServerStandIn server = Flows.startServer();
        // The gate has to be listening already, because loginConnectedByGate waits up to 30 s for
        // the gate connection before returning.
        GateStandIn gate = GateSteps.startGate();
        try {
            Host host = GateSteps.loginConnectedByGate(server);
            GateSteps.openGroup(host, "Living room");

            // The view is kept, so the wait can read this same view's background after the tap.
            // Both gate channel 1 reading 1 and the drawable onn_passive must hold together.
            View hallLight = GateSteps.part(GateSteps.row(host, "Hall light"), "DiscretButtonTimer", 0);
            GateSteps.tap(host, hallLight);
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(1) == 1
                    && shadowOf(hallLight.getBackground()).getCreatedFromResId() == R.drawable.onn_passive, "Hall light on");

            // The right half is fetched before the left half is tapped. The wait then needs gate
            // channel 2 at 0 and this right half drawn with toggle_right.
            View socketOn = GateSteps.part(GateSteps.row(host, "Socket"), "RightPart", 0);
            GateSteps.tap(host, GateSteps.part(GateSteps.row(host, "Socket"), "LeftPart", 0));
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(2) == 0
                    && shadowOf(socketOn.getBackground()).getCreatedFromResId() == R.drawable.toggle_right, "Socket off");

            GateSteps.tap(host, GateSteps.part(GateSteps.row(host, "Dimmer"), "TextWithArrowButton", 0));
            // The dialog the arrow opens is the newest window, so it is the last entry of roots().
            GateSteps.tap(host, GateSteps.part(host.roots().get(host.roots().size() - 1), "OnDiscretButton", 0));
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(5) == 100, "Dimmer 100 at the gate");
            host.click("dialog_analog_out_cancel", 0);
            // The row's "100 %" is only looked for after cancel has closed the dialog.
            Flows.waitUntil(host, 20000, () -> Flows.texts(host).contains("100 %"), "Dimmer 100 %");

            GateSteps.tap(host, GateSteps.part(GateSteps.row(host, "Heating mode"), "TextWithArrowButton", 0));
            Spinner modes = (Spinner) host.find("dialog_input_values_list_spinner", 0);
            // Picks the item by its text, not its position. If "Economy" is missing, nothing is
            // selected and the wait below times out. If it occurs twice, the last match wins.
            for (int i = 0; i < modes.getAdapter().getCount(); i++) {
                if ("Economy".equals(modes.getAdapter().getItem(i))) {
                    modes.setSelection(i);
                }
            }
            host.click("dialog_input_values_list_ok", 0);
            // "Economy" must arrive at the gate as value 2 on channel 6, and the row must show
            // exactly "Economy".
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(6) == 2
                    && "Economy".equals(GateSteps.shownText(GateSteps.row(host, "Heating mode"))), "Heating mode Economy");

            // Leaves Living room before opening Entrance.
            host.back();
            GateSteps.openGroup(host, "Entrance");
            GateSteps.tap(host, GateSteps.part(GateSteps.row(host, "Garage gate"), "TextWithArrowButton", 0));
            assertTrue(host.top() instanceof SeveralButtonsActivity);
            GateSteps.tapText(host, "Close");
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(7) == 2, "Garage gate Close at the gate");
            // Closes SeveralButtonsActivity so that the row is on screen to be read.
            host.back();
            Flows.waitUntil(host, 20000, () -> "Close".equals(GateSteps.shownText(GateSteps.row(host, "Garage gate"))), "Garage gate Close");

            host.back();
            GateSteps.openGroup(host, "Climate");
            GateSteps.tap(host, GateSteps.part(GateSteps.row(host, "Set point"), "InputValueLayout", 0));
            ((EditText) host.find("pref_dialog_input_val_ch_userIP", 0)).setText("24");
            host.click("pref_dialog_input_val_ch_ok", 0);
            Flows.waitUntil(host, 20000, () -> gate.getChannelValue(8) == 24
                    && "24".equals(GateSteps.shownText(GateSteps.row(host, "Set point"))), "Set point 24");

            // The check only needs the row's text to start with "23". Digits after that prefix are
            // not pinned.
            gate.setChannelValue(4, 230);  // the temperature sensor reports a new value
            Flows.waitUntil(host, 20000, () -> GateSteps.shownText(GateSteps.row(host, "Temperature")).startsWith("23"), "Temperature 23");

            host.back();
            // The rows are built from scratch here, so they can only show values the app kept from
            // the gate, not state left in the old views.
            GateSteps.openGroup(host, "Living room");  // rows built again show the values the gate confirmed
            assertEquals(R.drawable.toggle_right, shadowOf(GateSteps.part(GateSteps.row(host, "Socket"), "RightPart", 0)
                    .getBackground()).getCreatedFromResId());
            assertEquals("Economy", GateSteps.shownText(GateSteps.row(host, "Heating mode")));
        } finally {
            gate.stop();
            server.stop();
        }
    }
}
