/*
 * Builds a full-size control for one analog output channel: the channel's name, an on/off toggle
 * and a seek bar whose 0 to 100 progress maps linearly onto the channel's min to max range.
 * Dragging the bar, releasing it or flipping the toggle writes a new value into the shared channel
 * object. Each of these then passes the channel to the state listener in a one-element list. The
 * toggle starts on when the current value is above the minimum.
 */
package com.Mivolin.gui.viewitems.advanced;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.AnimSeekBarDrawable;
import com.Mivolin.gui.viewitems.channels.components.BigTogglButton;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;

import java.util.ArrayList;

public class AnalogFull extends RelativeLayout {
	/**
	 * Shared with every BarListener, which writes into it directly before each notification.
	 */
	private final AnalogOut channel;
	private final OnChanellStateChangedListener listener;
	private final SeekBar valueMonitor;

	public AnalogFull(Context context, final AnalogOut channel, OnChanellStateChangedListener listener) {
		super(context);
		this.channel = channel;
		this.listener = listener;

		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout line = new LinearLayout(context);
		line.setGravity(Gravity.CENTER_HORIZONTAL);
		line.setOrientation(LinearLayout.VERTICAL);

		TextView lable = new TextView(context);
		lable.setGravity(Gravity.CENTER_HORIZONTAL);
		lable.setText(channel.getName());
		lable.setPadding(0, 20, 0, 40);
		line.addView(lable);

		// The inflated item_channel layout is used only as a container: its own children are
		// removed, so it holds just the toggle.
		RelativeLayout plugged_layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.item_channel, null);
		plugged_layout.setPadding(0, 10, 0, 0);

		// The toggle gets its own BarListener instance; every instance acts on the same outer
		// channel, seek bar and listener fields.
		BigTogglButton b = new BigTogglButton(context, new BarListener(), channel.getValue() > channel.getMinValue());

		plugged_layout.removeAllViews();
		plugged_layout.setGravity(Gravity.CENTER);
		plugged_layout.addView(b);
		line.addView(plugged_layout);

		valueMonitor = new SeekBar(context);
		valueMonitor.setProgressDrawable(new AnimSeekBarDrawable(context.getResources(), channel.getValue(), channel
				.getMinValue(), channel.getMaxValue(), true, context));
		valueMonitor.setPadding(20, 20, 20, 20);
		valueMonitor.setThumb(context.getResources().getDrawable(R.drawable.seek_thumb_big));

		// This is integer percentage math, so max must differ from min. For example, min 0, max
		// 200 and value 50 give progress 25. The listener is set after it, so opening the view
		// changes no value.
		valueMonitor.setProgress((channel.getValue() - channel.getMinValue()) * 100
				/ (channel.getMaxValue() - channel.getMinValue()));
		valueMonitor.setOnSeekBarChangeListener(new BarListener());

		line.addView(valueMonitor);

		addView(line);
	}

	private class BarListener implements SeekBar.OnSeekBarChangeListener, OnButtonStateListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The step per percent is a float, and the result is truncated to int: min 0, max 255
			// and progress 33 give 2.55 * 33 = 84.15, stored as 84.
			int chanelNewValue = (int) (((channel.getMaxValue() - channel.getMinValue()) / 100f) * progress + channel
					.getMinValue());
			chanelNewValue = (progress > 100) ? channel.getMaxValue() : chanelNewValue;
			// This also runs for programmatic setProgress calls, such as those in onAction,
			// whenever the progress actually changes.
			channel.setValue(chanelNewValue);
			ArrayList<Channel> channels = new ArrayList<Channel>();
			channels.add(channel);
			listener.onStateChanged(channels);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Recomputes from the final progress with the same mapping as onProgressChanged, so
			// the listener gets the value once more after the drag ends.
			float chanel_new_value = ((channel.getMaxValue() - channel.getMinValue()) / 100f)
					* seekBar.getProgress() + channel.getMinValue();
			channel.setValue((int) chanel_new_value);
			ArrayList<Channel> channels = new ArrayList<Channel>();
			channels.add(channel);
			listener.onStateChanged(channels);
		}

		@Override
		public void onAction(boolean value) {
			if (value) {
				// Moving the bar first lets onProgressChanged report the mapped value; the
				// explicit set below then pins the channel to its maximum.
				valueMonitor.setProgress(valueMonitor.getMax());
				channel.setValue(channel.getMaxValue());
				ArrayList<Channel> channelsForChanges = new ArrayList<Channel>();
				channelsForChanges.add(channel);
				listener.onStateChanged(channelsForChanges);
			} else {
				// Progress 0 maps to the minimum, so the bar and the stored value agree.
				valueMonitor.setProgress(0);
				channel.setValue(channel.getMinValue());
				ArrayList<Channel> channelsForChanges = new ArrayList<Channel>();
				channelsForChanges.add(channel);
				listener.onStateChanged(channelsForChanges);
			}
		}
	}
}
