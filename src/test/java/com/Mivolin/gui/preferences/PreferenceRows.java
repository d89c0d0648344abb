package com.Mivolin.gui.preferences;

import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.Mivolin.start.Host;

/** The rows of a settings screen, found by their titles as the user reads them. */
public final class PreferenceRows {

    private PreferenceRows() {
    }

    /** Taps the row with this title. */
    public static void click(Host host, String title) throws Exception {
        host.click("android:id/title", index(host, title));
    }

    /** Whether the check box of the row with this title is ticked. */
    public static boolean checked(Host host, String title) {
        View row = (View) host.find("android:id/title", index(host, title)).getParent().getParent();
        return ((Checkable) row.findViewById(android.R.id.checkbox)).isChecked();
    }

    /** The summary line of the row with this title. */
    public static String summary(Host host, String title) {
        View row = (View) host.find("android:id/title", index(host, title)).getParent();
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private static int index(Host host, String title) {
        for (int i = 0; ; i++) {
            if (((TextView) host.find("android:id/title", i)).getText().toString().equals(title)) {
                return i;
            }
        }
    }
}
