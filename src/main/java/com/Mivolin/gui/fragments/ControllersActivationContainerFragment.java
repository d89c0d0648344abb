/*
 * On first activity creation, places a ControllersActivationFragment in the child frame without
 * adding a back stack entry.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Mivolin.gui.R;

public class ControllersActivationContainerFragment extends BaseContainerFragment{
	
	private boolean isViewInited;
	
//---------------------------- LIFE CYCLE --------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
		View v = inflater.inflate(R.layout.container_fragment, null);
		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If this instance gets onActivityCreated again, for example after its view is rebuilt,
        // the flag stops a new child from replacing the one already there.
        if(!isViewInited) {
            isViewInited=true;
            initView();
        }
    }
	
	private void initView(){
		replaceFragment(new ControllersActivationFragment(), false);
	}
	
}
