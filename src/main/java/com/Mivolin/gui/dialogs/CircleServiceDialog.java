/*
 * A dialog that shows the given message, with indeterminate mode off, and does not close on an
 * outside touch.
 */
package com.Mivolin.gui.dialogs;

import android.content.Context;

public class CircleServiceDialog  extends AbstractDialog{
    public CircleServiceDialog(Context context, String msg){
        super(context);
        setIndeterminate(false);
        setMessage(msg);
        setCanceledOnTouchOutside(false);
    }
}
