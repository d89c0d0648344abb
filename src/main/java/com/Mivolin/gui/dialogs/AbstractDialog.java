/*
 * Abstract ProgressDialog base marked Serializable; its constructor only passes the context up.
 */
package com.Mivolin.gui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.Serializable;

public abstract class AbstractDialog extends ProgressDialog implements Serializable {


    public AbstractDialog(Context context) {
        super(context);
    }

}
