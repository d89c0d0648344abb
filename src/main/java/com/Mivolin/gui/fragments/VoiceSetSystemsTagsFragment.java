/*
 * Shows one card per stored configuration, listing that configuration's system-level voice tags
 * and offering two buttons. onCreateView loads the configurations from the database, then either
 * shows an error toast or builds the cards through createViewObjects, which inflates and wires one
 * item per system name. The set-tag button opens VoiceTagsInputFragment for the system as master
 * type 1. The open button goes to the channels or groups screen depending on the configuration's
 * non-empty groups. Both navigate through the parent BaseContainerFragment's replaceFragment, and
 * the scroll offset saved in onPause is restored in onResume so the list keeps its place on
 * return.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;
import com.Mivolin.voice.VoiceSystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class VoiceSetSystemsTagsFragment extends Fragment {

    private static final String TAG = "1m_VoiceSetSystemsTagsFragment";

    private LinearLayout.LayoutParams itemLayoutParams;
    private ArrayList<Configuration> configs;
    /**
     * Vertical scroll offset taken in onPause; it lives only as long as this fragment instance and
     * starts at 0.
     */
    int prevScrollPosition;
    private ScrollView svContainer;


    public static VoiceSetSystemsTagsFragment newInstance() {
        Bundle args = new Bundle();
        VoiceSetSystemsTagsFragment fragment = new VoiceSetSystemsTagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initGlobalObjects();
        View view = inflater.inflate(R.layout.voice_set_systems_tags_fragment, container, false);
        // With no configurations only a toast is shown and the bare layout is returned, so
        // svContainer stays null and the scroll save and restore below do nothing.
        if (configs == null || configs.size() == 0) {
            MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getResources().getString(R.string.voice_systems_absent));
        } else
            createViewObjects(view);
        return view;
    }

    private void initGlobalObjects() {
        configs = ConfigHelper.getConfigsFromDB();
    }

    private void createViewObjects(View fragmentView) {
        LinearLayout container = initContainer(fragmentView);
        initScrollView(fragmentView);
        addSystemsItemsToContainer(container);
    }

    private LinearLayout initContainer(View fragmentView) {
        return (LinearLayout) fragmentView.findViewById(R.id.voice_set_systems_tags_container);
    }

    private void addSystemsItemsToContainer(LinearLayout container) {
        // One LayoutParams object is built per fill and shared by every card.
        createLayoutParamsForItem();
        // Names follow the order of configs, and a name appearing twice produces two cards.
        ArrayList<String> systemsNames = getSystemsNamesFromConfigs();
        for (String systemName : systemsNames) {
            View systemItem = createSystemItem(systemName);
            container.addView(systemItem);
        }
    }

    private void createLayoutParamsForItem() {
        int px = (int) App.getContext().getResources().getDimension(R.dimen.layout_margin_small);
        itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(px, 0, px, px);
    }

    private ArrayList<String> getSystemsNamesFromConfigs() {
        ArrayList<String> information = new ArrayList<String>();
        for (Configuration config : configs) {
            information.add(config.getSystem().getName());
        }
        return information;
    }

    private View createSystemItem(String systemName) {
        // Inflated with a null root, so the XML root's layout params are not applied; decorTagView
        // sets them afterwards.
        View itemView = getActivity().getLayoutInflater().inflate(R.layout.voice_system_tag_item, null, false);
        setItemTitle(itemView, systemName);
        setSystemVoiceTagsToSummary(itemView, systemName);
        decorTagView(itemView);
        setButListenersForItem(itemView, systemName);
        return itemView;
    }

    private void setItemTitle(View itemView, String title) {
        TextView tvTitle = (TextView) itemView.findViewById(R.id.voice_system_tag_item_title);
        tvTitle.setText(title);
    }

    private void setSystemVoiceTagsToSummary(View itemView, String systemName) {
        String summary = getSystemVoiceTags(systemName);
        setItemSummary(itemView, summary);
    }

    private void setItemSummary(View itemView, String summary) {
        TextView tvSummary = (TextView) itemView.findViewById(R.id.voice_system_tag_item_summary);
        tvSummary.setText(summary);
    }

    private String getSystemVoiceTags(String systemName) {
        // Joins tags with a leading ", " each and strips the first one; tags {"home","house"} give
        // ", home, house" and then "home, house", and an empty set gives "". An unknown system is
        // queried with ID -1.
        String tags = "";
        VoiceSystem system = VoiceData.getSystemByName(systemName);
        int systemID = system == null ? -1 : system.getId();
        VoiceDBManager manager = new VoiceDBManager();
        // master type 1 is a system
        LinkedHashSet<String> systemTags = manager.getVoiceTagValues(1, systemID);
        for (String tag : systemTags) {
            tags += ", " + tag;
        }
        tags = tags.replaceFirst(", ", "");
        return tags;
    }

    private void decorTagView(View stgView) {
        stgView.setLayoutParams(itemLayoutParams);
    }

    private void initScrollView(View fragmentView) {
        svContainer = (ScrollView) fragmentView.findViewById(R.id.voice_set_systems_tags_scroll_view);
    }

    private void setButListenersForItem(final View itemView, final String systemName) {
        setOnClickListenerForButSetTag(itemView, systemName);
        setOnClickListenerForButOpen(itemView, systemName);
    }

    private void setOnClickListenerForButSetTag(View itemView, final String systemName) {
        LinearLayout butSetTag = (LinearLayout) itemView.findViewById(R.id.voice_system_tag_item_butSetTag);
        butSetTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listenToVoiceTag(systemName);
            }
        });
    }

    private void listenToVoiceTag(String systemName) {
        VoiceSystem system = VoiceData.getSystemByName(systemName);
        int systemID = system == null ? -1 : system.getId();
        // False means the input screen edits the system's own tags, and the channel name is passed
        // as "" since no channel is involved.
        boolean individualTag = false;
        // master type 1 is a system
        VoiceTagsInputFragment fragment = VoiceTagsInputFragment.newInstance(1, systemID, individualTag, systemName, "");
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true);
    }

    private void setOnClickListenerForButOpen(View itemView, final String systemName) {
        LinearLayout butOpen = (LinearLayout) itemView.findViewById(R.id.voice_system_tag_item_butOpen);
        butOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup returns null when no configuration has this name. When
                // MainActivity.getOnlyNotEmptyGroupOfConfig yields exactly two entries, the groups
                // level is skipped and the channels screen opens with the all-channels group name;
                // any other count opens the groups screen.
                Configuration config = getConfigBySystemName(systemName);
                if (MainActivity.getOnlyNotEmptyGroupOfConfig(config).size() == 2)
                    showInputChannelsVoiceTags(systemName);
                else
                    showInputGroupsVoiceTags(systemName);
            }
        });
    }

    private Configuration getConfigBySystemName(String systemName) {
        for (Configuration config:configs){
            // The first configuration whose system name matches wins.
            if (config.getSystem().getName().equals(systemName))return config;
        }
        return null;
    }

    private void showInputChannelsVoiceTags(String systemName) {
        VoiceSetChannelsTagsFragment fragment = VoiceSetChannelsTagsFragment.newInstance(systemName, getResources().getString(R.string.Groups_AllChannels));
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true);
    }

    private void showInputGroupsVoiceTags(String systemName) {
        VoiceSetGroupsTagsFragment fragment = VoiceSetGroupsTagsFragment.newInstance(systemName);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setScrollViewToPrevPosition();
    }

    private void setScrollViewToPrevPosition() {
        // Null when the view was built without configurations, since initScrollView then never
        // ran.
        if (svContainer == null) return;
        try {
            svContainer.scrollTo(0, prevScrollPosition);
        } catch (Exception e) {
            svContainer.scrollTo(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that returning from a child screen via replaceFragment restores the same
        // offset in onResume.
        prevScrollPosition = svContainer == null ? 0 : svContainer.getScrollY();
    }
}
