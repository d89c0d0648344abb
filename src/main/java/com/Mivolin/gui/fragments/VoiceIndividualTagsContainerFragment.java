/*
 * Hosts the systems tag list: once its activity is created, it places a
 * VoiceSetSystemsTagsFragment as its first child through replaceFragment, inside the shared
 * container_fragment layout.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Mivolin.gui.R;

public class VoiceIndividualTagsContainerFragment extends BaseContainerFragment
{
    private static final String TAG = "1m_VoiceIndividualTagsContainerFragment";
    private boolean isViewInited;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.container_fragment, null);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag limits initView to one run per instance, so a repeated onActivityCreated does
        // not place a fresh child.
        if (!isViewInited) {
            isViewInited = true;
            initView();
        }
    }

    private void initView() {
        replaceFragment(new VoiceSetSystemsTagsFragment(),false);
    }
}
