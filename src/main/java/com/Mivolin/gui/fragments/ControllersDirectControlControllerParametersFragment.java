/*
 * Edits the parameters and alias of one controller passed in as a serializable argument.
 * onCreateView builds a ControllerParametersView through ControllersParametersViewFactory, shows
 * the MAC as a title and fills the alias field. Nothing is sent while the user edits. When the
 * fragment is destroyed, the view's controller parameters, its UI parameters and the alias text
 * are handed to ControllersManager through the ControllerParametersListener interface. As a
 * CheckBeforeCloseFragment it always allows closing. The scroll offset is saved on pause and
 * restored on resume.
 */
package com.Mivolin.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.parameters.ControllerParametersListener;
import com.Mivolin.controllers.parameters.ControllersParametersViewFactory;
import com.Mivolin.gui.R;
import com.Mivolin.gui.viewitems.controller_parameters.ControllerParametersView;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Map;

public class ControllersDirectControlControllerParametersFragment extends CheckBeforeCloseFragment{
	
	private static final String TAG = "1m_ControllerParametersFragment";
	private static final String TAG_LOG = "ControllerParametersFragment ";

	private ControllersDirectControlControllerParametersFragment thisFragment;
	
	/**
	 * Set to the ControllersManager singleton in initInnerObjects. Every change leaves this
	 * fragment through it.
	 */
	private ControllerParametersListener paramsListener;
	
	private NetworkDevice controller;
	
	private  ControllerParametersView parametersView;
	private EditText etControllerAlias;
	private TextView tvControllerNameAtTitle;
	private TextView tvControllerAlias;
	
	private ScrollView svContainer;
	
	private int prevScrollPosition;
	
	public static ControllersDirectControlControllerParametersFragment newInstance(NetworkDevice controller){
		
		Bundle args = createArguments(controller);
	
		ControllersDirectControlControllerParametersFragment fragment = 
				new ControllersDirectControlControllerParametersFragment();
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Stores the controller under "controller", the same key getControllerFromArguments reads, so
	 * a rebuilt fragment gets the same device back.
	 */
	private static Bundle createArguments(NetworkDevice controller){
		Bundle args = new Bundle();
		args.putSerializable("controller", controller);
		return args;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
		
		App.printDebugLogToConsole(TAG, "onCreateView() ");
		
		initInnerObjects();
				
		View contentView = inflater.inflate(R.layout.controllers_direct_control_parameters_fragment, container, false);
		
		createViewObjects(contentView, inflater, container);
		
		setViewObjectsListeners();
		
		return contentView;
	}

	/**
	 * Must run before createViewObjects, because every view builder there reads controller.
	 */
	private void initInnerObjects() {
		controller = getControllerFromArguments();
		thisFragment = this;
		paramsListener = ControllersManager.getInstance();
	}
	
	private NetworkDevice getControllerFromArguments(){
		return (NetworkDevice) getArguments().getSerializable("controller");
	}

	/**
	 * Each step finds its own view, but the onDestroy check needs both parametersView and
	 * etControllerAlias set before any values are sent.
	 */
	private void createViewObjects(View contentView, LayoutInflater inflater, ViewGroup parentViewGroup) {
		initParametersViews(contentView, inflater, parentViewGroup);
		initTextViewControllerNameAtTitle(contentView);
		initScrollView(contentView);
		tvControllerAlias = (TextView) contentView.findViewById(R.id.tv_controllers_direct_control_parameters_alias);
		initEditTextControllerAlias(contentView);
	}

	private void initParametersViews(View contentView, LayoutInflater inflater, ViewGroup parentViewGroup) {
		LinearLayout container = (LinearLayout)contentView.findViewById(R.id.controllers_direct_control_parameters_container);
		// The log reads channel 0, so the controller needs at least one channel here.
		App.printDebugLogToConsole(TAG, "initParametersViews() ch1 name = " + controller.getChannels().get(0).getName());
		parametersView = ControllersParametersViewFactory.createParametersView(inflater, parentViewGroup, controller);
		container.addView(parametersView);
	}

	private void initTextViewControllerNameAtTitle(View contentView) {
		tvControllerNameAtTitle = 
					(TextView) contentView.findViewById(R.id.controllers_direct_control_parameters_controller_mac);
		// Shows the MAC without colons and in upper case. For example, "0a:1b" becomes "0A1B".
		tvControllerNameAtTitle.setText(controller.getMAC().replace(":", "").toUpperCase());
	}

	private void initScrollView(View contentView){
		svContainer = (ScrollView)contentView.findViewById(R.id.controllers_direct_control_parameters_scroll_view);
	}
	
	private void initEditTextControllerAlias(View contentView){
		etControllerAlias = (EditText)contentView.findViewById(R.id.et_controllers_direct_control_parameters_alias);
		// The field starts with the stored alias. Whatever text it holds at destroy time is what
		// setControllerAlias sends.
		etControllerAlias.setText(controller.getAlias());
		etControllerAlias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests the soft keyboard for the tapped field on every click. SHOW_IMPLICIT
				// marks the request as not made explicitly by the user.
				InputMethodManager imm = (InputMethodManager)   
			    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				getActivity();
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setScrollViewToPrevPosition();
	}
	
	private void setScrollViewToPrevPosition() {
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
		// The offset is read while the view still exists. It is reset to 0 when there is no scroll
		// view.
		prevScrollPosition = svContainer==null ? 0 : svContainer.getScrollY();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The view fields still hold the last edited values here, because nothing clears them in
		// onDestroyView. Sending in onDestroy means values are sent once, when the fragment goes
		// away, not on every pause. If the view was never created, there is nothing to send.
		if(parametersView == null || etControllerAlias == null) return;
		sendParametersToListener();
	}
	
	/**
	 * Makes three separate listener calls in this order: controller parameters, then UI
	 * parameters, then the alias.
	 */
	private void sendParametersToListener(){
		sendControllerParametersToListener();
		sendUiParametersToListener();
		setControllerAlias();
	}

	private void sendControllerParametersToListener() {
		// Collects the controller parameters from the view as byte-keyed integer values and sends
		// them with the whole controller object.
		Map<Byte, Integer> controllerParameters = parametersView.getAllControllerParameters();
		paramsListener.onControllerParametersChanged(controller, controllerParameters);
	}
	
	private void sendUiParametersToListener(){
		// UI parameters are byte-keyed strings and are sent in a separate call from the controller
		// parameters.
		Map<Byte, String> uiParameters = parametersView.getAllUiParameters();
		paramsListener.onUiParametersChanged(controller, uiParameters);
	}
	
	private void setControllerAlias(){
		String alias = etControllerAlias.getText().toString();
		// The alias is keyed by the MAC string rather than the controller object. The field text
		// is sent as it is, including empty text.
		paramsListener.onControllerAliasChanged(controller.getMAC(), alias);
	}
	
//------------------------------ INTERFACE ----------------------------------

	@Override
	public boolean canBeClosed() {
		App.printDebugLogToConsole(TAG, "canBeClosed() ");
		// Always true, so a caller that checks before closing is never held on this screen.
		return true;
	}

	@Override
	public void doWhatNecessaryBeforeClose() {

	}
	
//------------------------------ SETTING LISTENERS ---------------------------------------------
	
	private void setViewObjectsListeners(){
	
	}

}
