/*
 * Container for the direct-control screens. On first activity creation it shows a systems fragment
 * for the system id last saved in default shared preferences. Through ControllersUI it passes
 * controller events on to its children. Scan results and state changes go to curFragment, while
 * channel changes go to the child tagged as the controllers list, which may not be the visible
 * child.
 */
package com.Mivolin.gui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersUI;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ControllersDirectControlContainerFragment extends BaseContainerFragment
							implements ControllersUI{
	
	private static final String TAG = "1m_ControllersDirectControlContainerFragment";
	
	private boolean isViewInited;
	private View fragmentView;

	//---------------------------- LIFE CYCLE --------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {  
		fragmentView = inflater.inflate(R.layout.container_fragment, null);
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isViewInited) {
			isViewInited=true;
			initView();
		}
	}
	
//------------------------ INIT VIEW ----------------------------
	
	private void initView(){
		int prevSystemId = getPrevSystemIdFromPref();
		ControllersSystem curSystem = ControllersSystemsManager.getInstance(App.getContext()).getSystemById(prevSystemId);
		boolean addToBackStack;
		// Example: with nothing saved, prevSystemId is -1. If getSystemById returns null for it,
		// the first screen is put on the back stack, so popFragment can pop it later. A system
		// with at least one controller MAC adds no entry.
		if(curSystem == null || curSystem.getControllersMac().size() == 0){
			addToBackStack = true;
		}else{
			addToBackStack = false;
		}
		
		App.printDebugLogToConsole(TAG, "initView() addToBackStack = " + addToBackStack);
		
		replaceFragment(ControllersDirectControlSystemsFragment.newInstance(prevSystemId), addToBackStack, TAB_TAG_DIRECT_CONTROL_SYSTEM);
	}
	
	private int getPrevSystemIdFromPref(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// Returns -1 when the key is absent.
		int prevSystemId = prefs.getInt("controllers_direct_control_system_id", -1);
		return prevSystemId;
	}
	
//----------------- INTERFACE CONTROLLERS UI ------------------------

	@Override
	public void onTurnOnWiFiForWorkWithControllers() {}

	@Override
	public void onScanControllersStarted() {}

	@Override
	public void onControllersScanned(LinkedHashSet<NetworkDevice> controllers) {
		App.printDebugLogToConsole(TAG, "onControllersScanned() controllers.size = " + controllers.size());
		// Forwards to whichever child replaceFragment or popFragment last recorded as current.
		ControllersUI ui = (ControllersUI) curFragment ;
		App.printDebugLogToConsole(TAG, "onControllersScanned() ui = " + ui);
		if(ui != null){
			ui.onControllersScanned(controllers);
		}
	}

	@Override
	public void onControllersAddingToSystemStarted() {}

	@Override
	public void onControllersAddingToSystemFinished() {}

	@Override
	public void onControllersChannelsChanged(Collection<Channel> channels) {
		// The lookup uses the tag rather than curFragment, so the list fragment gets channel
		// updates even after another child replaces it, as long as the child manager can still
		// find it by that tag.
		Fragment ui = getFragmentByTag(TAB_TAG_DIRECT_CONTROL_CONTROLLERS_LIST);
		if(ui != null){
			((ControllersUI)ui).onControllersChannelsChanged(channels);
		}
	}

	@Override
	public void onControllerChangedPassword(String controllerMAC) {
		App.printDebugLogToConsole(TAG, "onControllerChangedPassword() controllerMac = " + controllerMAC);
	}

	@Override
	public void onControllerStateChanged(NetworkDevice networkDevice,
			NetworkDevice.State newState) {
		try{
			// The current child receives every state change. The controlling fragment then filters
			// the changes by MAC itself.
			ControllersUI ui = (ControllersUI) curFragment;
			if(ui != null) ui.onControllerStateChanged(networkDevice, newState);
		}catch (Exception e){
			
		}
	}
	

}
