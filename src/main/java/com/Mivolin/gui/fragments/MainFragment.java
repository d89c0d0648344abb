/*
 * Inflates the main screen layout and stores the demo flag from the arguments in a static field.
 * It wires touch and click listeners on the security and container views. Finally, it hands the
 * hosting activity to ListBuilder as both its HSV and analog listener, so the activity must
 * implement HsvListener and AnalogFullListener.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.Mivolin.gui.ListBuilder;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.AnalogFullListener;
import com.Mivolin.gui.listeners.HsvListener;

public class MainFragment extends Fragment{

	/**
	 * Static, so the most recently created view sets it for every instance; newInstance passes an
	 * empty bundle, so getBoolean's default of false applies unless the key is added.
	 */
	private static boolean demo = false;
	public static final String TAG = "1m_MainFragment";
	public final static String EXTRA_MAIN_FRAGMENT_ID = "com.MivoLin.mainFragment";
	private LinearLayout container,
		leftSubContainer,
		rightSubContainer;

	public static MainFragment newInstance(){
		Bundle args = new Bundle();
		MainFragment fragment = new MainFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main, container, false);
		demo = getArguments().getBoolean("main_fragment_demo");
		View viewSecurity = view.findViewById(R.id.security);
		viewSecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Returning true marks the long press as handled, so no click follows it.
		viewSecurity.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		this.container = (LinearLayout) view.findViewById(R.id.container);
		this.container.setOrientation(LinearLayout.VERTICAL);
		// Records x on ACTION_DOWN and compares it on ACTION_UP against a 20-pixel threshold in
		// each direction. For example, down at 100 and up at 70 is a 30-pixel leftward move, while
		// up at 90 is under the threshold. Returning true keeps the whole gesture coming to this
		// listener.
		this.container.setOnTouchListener(new View.OnTouchListener() {
			float x = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						x = event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						event.getX();
						if(x>event.getX() && x-event.getX()>20)
						{

						}
						else
						if(x<event.getX() && event.getX()-x>20)
						{

						}
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
				}
				return true;
			}
		});

		// The casts throw ClassCastException if the activity lacks either interface.
		ListBuilder.setHsvListener((HsvListener) getActivity());
		ListBuilder.setAnalogListener((AnalogFullListener)getActivity());
		return  view;

	}
}
