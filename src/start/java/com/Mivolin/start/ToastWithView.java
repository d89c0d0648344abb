package com.Mivolin.start;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android host's toast for an app that targets SDK 28: Toast.makeText gives a toast with a
 * view holding the text in android.R.id.message, as Android does for such apps (Robolectric's
 * own toast has no view, and the app styles the view of its error and success toasts). Registered
 * in src/test/resources/robolectric.properties.
 */
@Implements(Toast.class)
public class ToastWithView extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        LinearLayout view = new LinearLayout(context);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
