/*
 * Lists the channels of one group within one system, each row showing the channel's current voice
 * tags and two buttons. newInstance stores the system and group names in the arguments.
 * onCreateView reads them, finds the matching configuration and group (building a separate
 * security group when that title is asked for), turns the group's channel ids into names, then
 * inflates one row per name. The set-tag button opens VoiceTagsInputFragment and the open button
 * opens VoiceSetCommandsTagsFragment for that channel, both through the parent
 * BaseContainerFragment, so this fragment must be hosted as its child. Scroll position is saved in
 * onPause and restored in onResume.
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
import com.Mivolin.voice.VoiceChannel;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VoiceSetChannelsTagsFragment extends Fragment {
    private static final String TAG = "1m_VoiceSetChannelsTagsFragment";

    /**
     * A single params object built by createLayoutParamsForItem and shared by every channel row.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Stays null when no configuration matches systemName, because the arguments are read for it
     * only when a configuration is found.
     */
    private String groupName;

    /**
     * Channel names in the group's id order; one row is built per entry, and the list is empty
     * when the configuration or group is missing.
     */
    private ArrayList<String> channelsNames;

    private String systemName;

    //need for remember the fragment's scroll position
    private ScrollView svContainer;
    /**
     * Kept on the instance, not in a Bundle, so it survives a rebuilt view but not a recreated
     * fragment.
     */
    int prevScrollPosition;

    // -----------------------------------------------------------------------------------------------------------------
    // methods for firing up the new instance of the fragment

    public static VoiceSetChannelsTagsFragment newInstance(String systemName, String groupName) {
        Bundle args = createArguments(systemName, groupName);

        VoiceSetChannelsTagsFragment fragment = new VoiceSetChannelsTagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both keys must match the ones read by getSystemNameFromArguments and
     * getGroupNameFromArguments.
     */
    private static Bundle createArguments(String systemName, String groupName) {
        Bundle args = new Bundle();
        args.putString("voice_tag_system_name", systemName);
        args.putString("voice_tag_group_name", groupName);
        return args;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // methods for creating the fragment's view

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Data is loaded before inflating because createViewObjects reads systemName, groupName
        // and channelsNames; every new view re-reads them, so rows show the tags stored at that
        // moment.
        initGlobalObjects();

        View rootView = inflater.inflate(R.layout.voice_set_channels_tags_fragment, container, false);
        createViewObjects(rootView);
        return rootView;
    }

    // ------------------------------------------------------

    // 1. init global objects
    private void initGlobalObjects() {
        systemName = getSystemNameFromArguments();
        Configuration config = getConfigFromDbBySystemName(systemName);
        // Without a matching configuration the list stays empty and the group name is never read.
        if(config == null)
        {
            channelsNames = new ArrayList<String>();
        }
        else {

            groupName = getGroupNameFromArguments();
            channelsNames = getChannelsNames(config, groupName);
        }
    }

    private String getSystemNameFromArguments() {
        return getArguments().getString("voice_tag_system_name");
    }

    private Configuration getConfigFromDbBySystemName(String systemName) {
        Configuration config_found = null;
        // Linear scan that keeps the first configuration whose system name equals systemName; the
        // result is null if none does, including when systemName is null.
        for(Configuration config : ConfigHelper.getConfigsFromDB()) {
            if(config.getSystem().getName().equals(systemName)) {
                config_found = config;
                break;
            }
        }
        return config_found;
    }

    private String getGroupNameFromArguments() {
        return getArguments().getString("voice_tag_group_name");
    }


    private ArrayList<String> getChannelsNames(Configuration config, String groupName) {
        ArrayList<String> channelsNames = new ArrayList<String>();

        // A group that matches no name leaves the result empty.
        GroupsInterface groupNeeded = getGroupByName(config, groupName);
        if(groupNeeded == null)
            return channelsNames;

        // The cast needs the returned group to be a Group: the security group is built as one, and
        // a custom group taken from getGroupList must be one too, or a ClassCastException is
        // thrown.
        List<Channel> channels = createChannelList(config, ((Group)groupNeeded).getChanellsList());
        for (Channel ch : channels) {
            channelsNames.add(ch.getName());
        }
        return channelsNames;
    }

    private List<Channel> createChannelList(Configuration config, List<Integer> ids) {
        List<Channel> channels = new ArrayList<Channel>();
        // Keeps the order of the ids, so rows appear in the group's stored order, with one lookup
        // per id on the configuration's system.
        for(int id : ids) {
            channels.add(config.getSystem().getChannelById(id));
        }
        return channels;
    }

    private GroupsInterface getGroupByName(Configuration conf, String GroupName) {
        GroupsInterface groupNeeded = null;

        // The security path applies only when the name equals the localized security title and the
        // system has security; if the title matches but security is null, the search falls through
        // to the custom groups. GroupName must be non-null.
        if(GroupName.equals(App.getContext().getResources().getString(R.string.Groups_SecurityChannels))
                && conf.getSystem().getSecurity() != null) {
            // if the needed group is security group and the system has security
            groupNeeded = createSecurityGroup(conf);
        }
        else {
            // otherwise look for a custom group with this name
            for(GroupsInterface group : conf.getGroupList()) {
                // The first custom group with an exact name match wins, and later duplicates are
                // ignored.
                if(group.getName().equals(GroupName)) {
                    groupNeeded = group;
                    break;
                }
            }
        }
        return groupNeeded;
    }

    /**
     * Builds a Group that is not added to the configuration's group list; its ids come from the
     * security channels in their list order.
     */
    private GroupsInterface createSecurityGroup(Configuration conf) {
        Group groupSecurity = new Group();

        groupSecurity.setName(App.getContext().getResources().getString(R.string.Groups_SecurityChannels));

        // add security channels
        List<Channel> channelList = conf.getSystem().getSecurity().getChannelsAsArrayList();
        ArrayList<Integer> idsList = new ArrayList<>();
        for(Channel channel : channelList) {
            idsList.add(channel.getID());
        }
        groupSecurity.setChanellsList(idsList);

        return groupSecurity;
    }

    // 2. find and init all the views, set view class globals
    private void createViewObjects(View rootView) {
        setSystemNameToView(rootView);

        LinearLayout container = initContainer(rootView);
        addChannelsItemsToContainer(container);

        initScrollView(rootView);
    }

    private void setSystemNameToView(View rootView) {
        TextView tvSystemName = (TextView) rootView.findViewById(R.id.voice_set_channels_tags_system_title);
        tvSystemName.setText(systemName + "/" + groupName);
    }

    private LinearLayout initContainer(View rootView) {
        return (LinearLayout) rootView.findViewById(R.id.voice_set_channels_tags_container);
    }

    private void addChannelsItemsToContainer(LinearLayout container) {
        // Params are built once before the loop, and the same object is given to every row.
        createLayoutParamsForItem();
        for (String chName : channelsNames) {
            View chItem = createChannelItem(chName);
            container.addView(chItem);
        }
    }

    private void createLayoutParamsForItem() {
        // get margin for all views
        int smallTopMarginInPixels =
                (int) App.getContext().getResources().getDimension(R.dimen.layout_margin_small);

        itemLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(
                smallTopMarginInPixels,
                0, // don't use for the top margin
                smallTopMarginInPixels,
                smallTopMarginInPixels);
    }

    private View createChannelItem(String itemName) {
        // Inflated without a parent, so the root's XML layout parameters are not applied;
        // decorTagView sets the shared params instead, before the row is added to the container.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.voice_channel_tag_item, null, false);

        setItemTitle(rootView, itemName);
        setChannelVoiceTagsToSummary(rootView, itemName);
        decorTagView(rootView);
        setButListenersForItem(rootView, itemName);

        return rootView;
    }

    private void setItemTitle(View rootView, String itemName) {
        TextView tvTitle = (TextView) rootView.findViewById(R.id.voice_channel_tag_item_title);
        tvTitle.setText(itemName);
    }

    private void setChannelVoiceTagsToSummary(View rootView, String channelName) {
        String channelTags = getChannelVoiceTags(channelName);
        setItemSummary(rootView, channelTags);
    }

    private void setItemSummary(View rootView, String summary) {
        TextView tvSummary = (TextView) rootView.findViewById(R.id.voice_channel_tag_item_summary);
        tvSummary.setText(summary);
    }

    private String getChannelVoiceTags(String channelName) {

        String result = "";

        // If no voice channel matches, the id -1 is still sent to the tag query.
        VoiceChannel voiceChannel = VoiceData.getChannelByName(systemName, channelName);
        int channelID = -1;
        if(voiceChannel != null)
            channelID = voiceChannel.getId();

        // The type value 2 is the same one passed to VoiceTagsInputFragment in listenToVoiceTag.
        Set<String> voiceTags =
                VoiceDBManager.getVoiceTagValues(
                        2,
                        channelID);

        // Each tag is prefixed with the separator and the first prefix is removed afterwards: tags
        // {a, b} give ", a, b" and then "a, b", while an empty set gives an empty summary. Order
        // follows the Set's iteration order.
        for(String voiceTag : voiceTags) {
            result += ", " + voiceTag;
        }

        result = result.replaceFirst(", ", "");
        return result;
    }

    private void decorTagView(View rootView) {
        rootView.setLayoutParams(itemLayoutParams);
    }

    private void setButListenersForItem(View rootView, final String itemTitle) {
        setOnClickListenerForButSetTag(rootView, itemTitle);
        setOnClickListenerForButOpen(rootView, itemTitle);
    }

    private void initScrollView(View rootView) {
        svContainer = (ScrollView) rootView.findViewById(R.id.voice_set_channels_tags_scroll_view);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // buttons' listeners

    private void setOnClickListenerForButSetTag(View rootView, final String itemTitle) {
        LinearLayout but = (LinearLayout) rootView.findViewById(R.id.voice_channel_tag_item_butSetTag);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // systemName is read at click time from the field; itemTitle is the row's channel
                // name, captured when the row was built.
                listenToVoiceTag(systemName, itemTitle);
            }
        });
    }

    private void listenToVoiceTag(String systemName, String channelName) {

        VoiceChannel channel = VoiceData.getChannelByName(systemName, channelName);

        // Falls back to -1 when the channel has no voice entry, the same fallback used for the
        // summary query.
        int channelID;
        if(channel == null)
            channelID = -1;
        else
            channelID = channel.getId();

        VoiceTagsInputFragment inputTagsFragment = VoiceTagsInputFragment.newInstance(
                2, // to let the parent fragment know what type of tag is input
                channelID, //  to let the parent fragment know what exactly object the tag is connected
                false,
                systemName, channelName);

        // Requires this fragment to be a child of a BaseContainerFragment; any other parent fails
        // the cast, and having no parent causes a null pointer.
        BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
        parentFragment.replaceFragment(inputTagsFragment, true);
    }

    private void setOnClickListenerForButOpen(View rootView, final String itemTitle) {
        LinearLayout but = (LinearLayout) rootView.findViewById(R.id.voice_channel_tag_item_butOpen);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputChannelCommandsVoiceTags(itemTitle);
            }
        });
    }

    private void showInputChannelCommandsVoiceTags(String channelName) {

        // In the commands fragment, the two true flags enable common-and-individual tags and show
        // the system/channel header.
        VoiceSetCommandsTagsFragment chCommandsFragment =
                VoiceSetCommandsTagsFragment.newInstance(
                        systemName, channelName,
                        true,
                        true
                );

        BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
        parentFragment.replaceFragment(chCommandsFragment, true);
    }

    //scroll fragment to the previous position
    @Override
    public void onResume() {
        super.onResume();
        setScrollViewToPrevPosition();
    }

    private void setScrollViewToPrevPosition() {
        if(svContainer == null)
            return;
        // Any exception from scrollTo falls back to the top of the list.
        try
        {
            svContainer.scrollTo(0, prevScrollPosition);
        }
        catch (Exception e)
        {
            svContainer.scrollTo(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the offset as the fragment leaves the screen; with no view built, the saved
        // position is 0.
        prevScrollPosition = svContainer == null ? 0 : svContainer.getScrollY();
    }
}
