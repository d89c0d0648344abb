/*
 * Shows a scrollable linear container and keeps its vertical scroll offset across pause and
 * resume. onCreateView looks up the container and the scroll view, onPause stores the offset, and
 * onResume scrolls back to it. No children are added to the container here.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.Mivolin.gui.R;

public class ControllersActivationFragment extends Fragment {
	
	private static final String TAG = "1m_ControllersActivationFragment";
	
	private LinearLayout container;
	private ScrollView svContainer;
	
	/**
	 * Starts at 0, so the first resume leaves the view at the top.
	 */
	int prevScrollPosition;
	
	public static ControllersActivationFragment newInstance() {   
		
		Bundle args = new Bundle();
		
		ControllersActivationFragment fragment = new ControllersActivationFragment();
		
		fragment.setArguments(args);
		
		return fragment;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
		
		initGlobalObjects();
		
		View contentView = inflater.inflate(R.layout.controllers_activation_fragment, container, false);
		
		createViewObjects(contentView);
		
		return contentView;
	}

	private void createViewObjects(View contentView) {
		container = initContainer(contentView);
		initScrollView(contentView);
	}
		
	private LinearLayout initContainer(View contentView){
		return (LinearLayout)contentView.findViewById(R.id.controllers_activation_container);
	}
	
	private void initScrollView(View contentView){
		svContainer = (ScrollView)contentView.findViewById(R.id.controllers_activation_scroll_view);
	}
	
// -------------------------- LIFE CYCLE ----------------------------

	@Override
	public void onResume() {
		super.onResume();
		setScrollViewToPrevPosition();
	}

	private void setScrollViewToPrevPosition() {
		// svContainer is null when onCreateView has not run or the layout has no view with that
		// id.
		if(svContainer == null) return;
		try{
			svContainer.scrollTo(0, prevScrollPosition);
		}catch(Exception e){
			svContainer.scrollTo(0, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The offset is read while the view still exists. Without a scroll view it is reset to 0.
		// Example: an offset of 240 pixels saved here is restored as scrollTo(0, 240) on the next
		// resume.
		prevScrollPosition = svContainer==null ? 0 : svContainer.getScrollY();
	}
		
// ---------------------- INIT ----------------------------

	private void initGlobalObjects() {}

}
