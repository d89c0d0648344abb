/*
 * Configures a horizontal, determinate progress dialog with the given message and maximum that
 * ignores outside touches.
 */
package com.Mivolin.gui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressServiceDialog extends AbstractDialog {
	
	public ProgressServiceDialog(Context context, Integer max, String message) {
		super(context);
		this.setMessage(message);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(max);
		setIndeterminate(false);
		setCanceledOnTouchOutside(false);
	}
}
