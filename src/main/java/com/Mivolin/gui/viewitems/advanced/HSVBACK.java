/*
 * Builds a bare LinearLayout with no children, calling only the parent constructor with the given
 * context.
 */
package com.Mivolin.gui.viewitems.advanced;

import android.content.Context;
import android.widget.LinearLayout;

import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.ColorOut;

public class HSVBACK extends LinearLayout {

	public HSVBACK(Context context, ColorOut color,
			OnChanellStateChangedListener listener) {
		super(context);
	}

}
