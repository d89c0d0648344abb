/*
 * Shows the channel groups of one system, named by the argument given to newInstance, as rows that
 * lead to each group's channel voice tags. onCreateView reads the system name and finds the first
 * stored configuration with that name. It takes that configuration's group list and, when the
 * system has a security section, appends a synthetic group holding the security channel IDs. Each
 * group name becomes a row under a system-name heading, and the open button replaces this screen,
 * through the parent BaseContainerFragment, with VoiceSetChannelsTagsFragment for that system and
 * group. The scroll offset is kept across onPause and onResume.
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
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.GroupsInterface;

import java.util.ArrayList;
import java.util.List;

public class VoiceSetGroupsTagsFragment extends Fragment{
    private static final String TAG = "1m_VoiceSetGroupsTagsFragment";

    /**
     * Read from the arguments in onCreateView and used by the open-button listeners.
     */
    private String systemName;
    private ScrollView svContainer;
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Rebuilt on each onCreateView; holds the configuration's groups, plus the security group when
     * one is added.
     */
    private List<GroupsInterface> groups;
    /**
     * Scroll offset saved in onPause and restored in onResume; kept on the instance across view
     * rebuilds.
     */
    int prevScrollPosition;

    public static VoiceSetGroupsTagsFragment newInstance(String systemName) {
        Bundle args = createArguments(systemName);
        VoiceSetGroupsTagsFragment fr=new VoiceSetGroupsTagsFragment();
        fr.setArguments(args);
        return  fr;
    }

    private static Bundle createArguments(String systemName) {
        Bundle args = new Bundle();
        // This key is read back by getSystemNameFromArguments, so the two must match.
        args.putString("voice_tag_system_name",systemName);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        systemName=getSystemNameFromArguments();
        initGlobalObjects(systemName);
        View v = inflater.inflate(R.layout.voice_set_groups_tags_fragment, container, false);
        createViewObjects(v);
        return v;
    }

    private String getSystemNameFromArguments() {
        return getArguments().getString("voice_tag_system_name");
    }

    private void initGlobalObjects(String systemName) {
        Configuration config=getConfigFromDbBySystemName(systemName);
        // An unknown system name gives an empty list, so only the heading is shown.
        groups=config!=null?config.getGroupList(): new ArrayList<GroupsInterface>();
        addSecurityGroup(config);
    }

    private void addSecurityGroup(Configuration config) {
        // Skipped when no configuration matched or the system has no security section.
        if (config==null || config.getSystem().getSecurity()==null) return;
        Group securityGroup=new Group();
        // Its display name comes from a string resource rather than from the configuration.
        securityGroup.setName(App.getContext().getResources().getString(R.string.Groups_SecurityChannels));
        ArrayList<Integer> channelIds=new ArrayList<>();
        for (Channel securityChannel : config.getSystem().getSecurity().getChannelsAsArrayList()){
            channelIds.add(securityChannel.getID());
        }
        // Only channel IDs are stored in the group.
        securityGroup.setChanellsList(channelIds);
        // Appended after the configuration's own groups, so its row is listed last.
        groups.add(securityGroup);
    }

    private Configuration getConfigFromDbBySystemName(String systemName){
        for (Configuration config : ConfigHelper.getConfigsFromDB()){
            // Linear search; the first configuration whose system name equals the argument wins.
            if (config.getSystem().getName().equals(systemName)) return config;
        }
        return null;
    }

    private void createViewObjects(View v) {
        setSystemNameToView(v);
        LinearLayout container=initContainer(v);
        addGroupsItemsToContainer(container);
        initScrollView(v);
    }

    private void setSystemNameToView(View v) {
        TextView lblSystemTitle=(TextView) v.findViewById(R.id.voice_set_groups_tags_system_title);
        lblSystemTitle.setText(systemName);
    }

    private LinearLayout initContainer(View v) {
        return (LinearLayout) v.findViewById(R.id.voice_set_groups_tags_container);
    }

    private void addGroupsItemsToContainer(LinearLayout container) {
        // Sets the shared LayoutParams before any row is created; every row reuses this one
        // instance.
        createLayoutParamsForItem();
        for (String groupName : getGroupsNames()){
            container.addView(createGroupItem(groupName));
        }
    }

    private void createLayoutParamsForItem() {
        // getDimensionPixelSize rounds to whole pixels, with at least 1 px for a non-zero size.
        int imageContainerSize= App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small);
        itemLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(imageContainerSize,0,imageContainerSize,imageContainerSize);//set left, right and bottom margin
    }

    private ArrayList<String> getGroupsNames() {
        ArrayList<String> groupsNames=new ArrayList<>();
        for (GroupsInterface group : groups){
            // Groups with equal names produce separate rows with the same title, and both open by
            // that same name.
            groupsNames.add(group.getName());
        }
        return groupsNames;
    }

    private View createGroupItem(String groupName) {
        // Inflated without a parent; decorTagView applies the layout params afterwards.
        View item=getActivity().getLayoutInflater().inflate(R.layout.voice_group_tag_item,null,false);
        setItemTitle(item, groupName);
        // The summary comes from getGroupVoiceTags, which returns "" for every name, so it is
        // blank.
        setItemSummary(item, groupName);//voiceTags
        decorTagView(item);
        setButListenersForItem(item, groupName);//somewhere inside it calls required method to open the channels tags fragment
        return  item;
    }

    private void setItemTitle(View item, String title) {
        TextView lblTitle=(TextView) item.findViewById(R.id.voice_group_tag_item_title);
        lblTitle.setText(title);
    }

    private void setItemSummary(View item,String groupName) {
        String summary=getGroupVoiceTags(groupName);
        TextView lblSummary=(TextView) item.findViewById(R.id.voice_group_tag_item_summary);
        lblSummary.setText(summary);
    }

    private void decorTagView(View item) {
        item.setLayoutParams(itemLayoutParams);
    }

    private void initScrollView(View v) {
        svContainer=(ScrollView) v.findViewById(R.id.voice_set_groups_tags_scroll_view);
    }

    private void setButListenersForItem(View item,final String groupName) {
        setOnClickListenerForButSetTag(item, groupName);
        setOnClickListenerForButOpen(item, groupName);
    }

    private void setOnClickListenerForButSetTag(View item,final String groupName) {
        LinearLayout butSetTag=(LinearLayout) item.findViewById(R.id.voice_group_tag_item_butSetTag);
        butSetTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //no action
            }
        });
    }

    private void setOnClickListenerForButOpen(View item, final String groupName) {
        LinearLayout butOpen=(LinearLayout) item.findViewById(R.id.voice_group_tag_item_butOpen);
        butOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the systemName field as read when the view was created.
                showInputChannelsVoiceTags(systemName, groupName);
            }
        });
    }

    private void showInputChannelsVoiceTags(String systemName, String groupName) {
        // The target screen receives only the system and group names.
        VoiceSetChannelsTagsFragment inputChannelsVoiceTags= VoiceSetChannelsTagsFragment.newInstance(systemName,groupName);
        ((BaseContainerFragment)getParentFragment()).replaceFragment(inputChannelsVoiceTags,true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setScrollViewToPrevPosition();
    }

    private void setScrollViewToPrevPosition() {
        // Null before the view exists, and then there is nothing to restore.
        if (svContainer==null) return;
        try {
            svContainer.scrollTo(0, prevScrollPosition);
        } catch (Exception e) {
            svContainer.scrollTo(0,0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 0 is saved when there is no ScrollView.
        prevScrollPosition=svContainer==null?0:svContainer.getScrollY();
    }

    /**
     * Returns the empty string for any group name.
     */
    private String getGroupVoiceTags(final String groupName) {
        return "";
    }

}
