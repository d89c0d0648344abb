/*
 * Shows the controls for one controller passed in as a serializable argument. onCreateView reads
 * the controller back and builds a ControllingView for it through ControllingViewFactory. It adds
 * that view to the layout's container, registers it with ControllersManager for channel updates on
 * the controller's MAC, and asks the manager for the controller's current channel state.
 * ControllersUI callbacks reach this fragment through its parent. Only onControllerStateChanged
 * acts on them: it passes an unchecked flag to the view when the MAC matches. The scroll offset is
 * saved on pause and restored on resume.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.ControllersUI;
import com.Mivolin.controllers.ControllingViewFactory;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.direct_control.ControllingView;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ControllersDirectControlControllerControllingFragment extends Fragment
											implements ControllersUI {
	
	private static final String TAG = "1m_ControllerControllingFragment";
	private static final String TAG_LOG = "ControllerControllingFragment ";

	private ControllersDirectControlControllerControllingFragment thisFragment;
	
	private NetworkDevice controller;
	private LayoutInflater inflater;
	private ViewGroup parentViewGroup;
	
	private LinearLayout container;
	private ControllingView controllingView;
	
	private ScrollView svContainer;
	
	private int prevScrollPosition;
	
	public static ControllersDirectControlControllerControllingFragment newInstance(NetworkDevice controller){
		
		// The log reads channels 0 and 1 before the fragment is built, so the controller must have
		// at least two channels.
		App.printDebugLogToConsole(TAG, "newInstance() ch1Impulse = " + controller.getChannels().get(0).getIsImpulse() 
				+ ", ch2Impulse = " + controller.getChannels().get(1).getIsImpulse());
		
		Bundle args = createArguments(controller);
	
		ControllersDirectControlControllerControllingFragment fragment = 
				new ControllersDirectControlControllerControllingFragment();
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * The controller is stored in the arguments Bundle under "controller", so the framework can
	 * rebuild the fragment with the same device. getControllerFromArguments reads the same key.
	 */
	private static Bundle createArguments(NetworkDevice controller){
		Bundle args = new Bundle();
		args.putSerializable("controller", controller);
		return args;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
		
		initInnerObjects(inflater, container);
				
		View contentView = inflater.inflate(R.layout.controllers_direct_control_controling_fragment, container, false);
		
		createViewObjects(contentView);
		
		setViewObjectsListeners();
		
		return contentView;
	}

	/**
	 * Keeps the inflater and the parent group for the factory call in initControlViewOfController,
	 * so this must run before createViewObjects.
	 */
	private void initInnerObjects(LayoutInflater inflater, ViewGroup container) {
		this.inflater = inflater;
		parentViewGroup = container;
		// Arguments exist only when the fragment was built through newInstance or given arguments
		// another way.
		controller = getControllerFromArguments();
		thisFragment = this;
	}
	
	private NetworkDevice getControllerFromArguments(){
		return (NetworkDevice) getArguments().getSerializable("controller");
	}

	/**
	 * The container must be found before initControlViewOfController adds the view to it.
	 */
	private void createViewObjects(View contentView) {
		container = initContainer(contentView);
		initScrollView(contentView);
		initControlViewOfController(controller);
	}
		
	private LinearLayout initContainer(View contentView){
		return (LinearLayout)contentView.findViewById(R.id.controllers_direct_control_controlling_container);
	}

	private void initScrollView(View contentView){
		svContainer = (ScrollView)contentView.findViewById(R.id.controllers_direct_control_controlling_scroll_view);
	}
	
	private void initControlViewOfController(NetworkDevice controller) {
		ControllersManager cm = ControllersManager.getInstance();
		// The factory receives the stored parent group, but the resulting view is added to the
		// container, not to that parent.
		controllingView = ControllingViewFactory.createControllingView(inflater, parentViewGroup, controller, cm);
		container.addView(controllingView);
		// The view is registered for this controller's MAC before the manager is asked for the
		// controller's channel state.
		setChannelStateListenerInControllerManager(controllingView);
		ControllersManager.getInstance().getChannelsState(controller, false);
	}
	
	/**
	 * Если объект передаваемый в метод наследуется от интерфейса OnChanellStateChangedListener
	 * то добавляем его в obsrvable class, чтобы получать сообщения о смене состояния каналов
	 * подключенного контроллера (см. подробнее в описании соответствующего интерфейса).
	 * 
	 * @param controllingView
	 */
	private void setChannelStateListenerInControllerManager(Object controllingView){
		OnChanellStateChangedListener listener = null;
		try{
			// If the view does not implement the listener interface, the cast throws. The
			// exception is caught, listener stays null, and nothing is registered.
			listener = (OnChanellStateChangedListener) controllingView;
		}catch(Exception e){}
		
		if(listener != null){
			ControllersManager.getInstance().addControllerChannelsListener(controller.getMAC(), listener);
		}
		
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
		// The offset is read while the view still exists. It is 0 when there is no scroll view.
		prevScrollPosition = svContainer==null ? 0 : svContainer.getScrollY();
	}
	
//------------------------------ INTERFACE ----------------------------------

	@Override
	public void onTurnOnWiFiForWorkWithControllers() {}

	@Override
	public void onScanControllersStarted() {}

	@Override
	public void onControllersScanned(LinkedHashSet<NetworkDevice> controllers) {}

	@Override
	public void onControllersAddingToSystemStarted() {}

	@Override
	public void onControllersAddingToSystemFinished() {}

	@Override
	public void onControllersChannelsChanged(Collection<Channel> channels) {}

	@Override
	public void onControllerChangedPassword(String controllerMac) {}
	
	@Override
	public void onControllerStateChanged(NetworkDevice networkDevice, NetworkDevice.State newState) {
		App.printDebugLogToConsole(TAG, "onControllerStateChanged() controller.getMAC() = " + networkDevice.getMAC()
					+ ", this.controller.getMAC() = " + controller.getMAC());
		// MAC strings are compared exactly, so only events for the controller shown here reach the
		// view. controllingView is null before onCreateView.
		if(networkDevice.getMAC().equals(controller.getMAC())
				&& controllingView != null){
			// The state is reduced to one flag: true only for EnableUnchecked, false for every
			// other state.
			boolean isUnchecked = (newState == NetworkDevice.State.EnableUnchecked);
			controllingView.onControllerStateChanged(isUnchecked);
		}
	}
	
//------------------------------ SETTING LISTENERS ---------------------------------------------
	
	private void setViewObjectsListeners(){
	
	}

}
