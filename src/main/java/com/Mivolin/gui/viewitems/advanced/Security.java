/*
 * Shows a security switch as a seek bar from 0 to 20 whose thumb and track drawables reflect two
 * channels. allert picks the green or red thumb, and while allert is true, state picks the filled
 * or inactive track. Releasing the bar decides state from the thumb position and reports it to the
 * listener only when it changed.
 */
package com.Mivolin.gui.viewitems.advanced;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;

import java.util.ArrayList;

public class Security extends LinearLayout {
	OnChanellStateChangedListener listener;
	private SeekBar valueMonitor;


	public Security(Context context, final SecurityDiscretOut allert, final SecurityTriggerChannel state, 
			OnChanellStateChangedListener listener1) {
		super(context);
		this.listener = listener1;

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER_HORIZONTAL);
    
		View layout3=inflate(context, R.layout.security_layout, null);
		valueMonitor=(SeekBar)layout3.findViewById(R.id.SecuritySwitch);
		valueMonitor.setMax(20);
		valueMonitor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The track swap on touch applies only while allert is true, but the state is
				// decided on every release.
				if(allert.getValue())
					getValueMonitor().setProgressDrawable(getResources().getDrawable(R.drawable.bg_innert));
				animateValueMonitor(state);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(allert.getValue()) getValueMonitor().setProgressDrawable(getResources().getDrawable(R.drawable.bg_breen));
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}


		});

		// Starting look: when state is true, the filled track shows with the thumb at 20;
		// otherwise the progress is not changed here.
		if(allert.getValue()){
			valueMonitor.setThumb(context.getResources().getDrawable(R.drawable.green_security));
			if(state.getValue()){
				valueMonitor.setProgressDrawable(getResources().getDrawable(R.drawable.bg_breen));
				valueMonitor.setProgress(valueMonitor.getMax());
			} else valueMonitor.setProgressDrawable(getResources().getDrawable(R.drawable.bg_innert));

		}else {
			valueMonitor.setThumb(context.getResources().getDrawable(R.drawable.red_security));
			valueMonitor.setProgressDrawable(getResources().getDrawable(R.drawable.bg_red));
		}
		addView(layout3);

	}

	// Доводит бегунок до края по положению и сообщает о смене состояния канала
	private void animateValueMonitor(SecurityTriggerChannel state) {
		// The previous value is compared after the update, so the listener hears only real
		// changes.
		boolean ostate=state.getValue();
		// Over 10 sets state true, as the constructor draws it, and steps the thumb upward.
		// Otherwise state is set false and the thumb steps toward zero.
		if(valueMonitor.getProgress()>10) {
			state.setValue(true);
			for(int i=valueMonitor.getProgress();i<valueMonitor.getMax();i++) valueMonitor.setProgress(i);
		} else {
			state.setValue(false);
			for(int i=valueMonitor.getProgress();i>0;i--) valueMonitor.setProgress(i);
		}

		// For example, releasing at 14 while state was false sets it true and notifies with a
		// one-element list; releasing at 10 counts as off.
		if(state.getValue()!=ostate) {
			ArrayList<Channel> ac=new ArrayList<Channel>();
			ac.add(state);
			listener.onStateChanged(ac);
		}
	}

	private SeekBar getValueMonitor() {
		return valueMonitor;
	}



}
