/*
 * Lists voice-tag entries for common commands and for pseudo-analog channel groups, and lets the
 * user open editors for them. Each onCreateView reloads the command names and the group
 * type-to-name map from VoiceData, inflates the layout, and appends one row per command. When any
 * group exists, it then adds a title and one row per distinct group name. A command row shows its
 * stored tags joined with commas and opens VoiceTagsInputFragment; a group row resolves a channel
 * of that group's type and opens VoiceSetCommandsTagsFragment for it. Both screen swaps go through
 * the parent, which must be a BaseContainerFragment, and the scroll offset is saved in onPause and
 * restored in onResume.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.voice.VoiceCommand;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class VoiceSetCommonCommandsTagsFragment extends Fragment{
    private static final String TAG = "1m_VoiceSetChannelsTagsFragment";

    private ScrollView svContainer;
    private LinearLayout.LayoutParams itemLayoutParams;
    private LinkedHashSet<String> commonNotAnalogCommandsNames=new LinkedHashSet<>();
    /**
     * Distinct group names in first-seen order, derived from the map below; two types with the
     * same name yield a single row.
     */
    private LinkedHashSet<String> pseudoAnalogChannelsGroupsNames=new LinkedHashSet<>();//because many channel names may be the same
    /**
     * Group type to display name, as returned by VoiceData; getChannelTypeByGroupName searches it
     * to turn a clicked name back into a type.
     */
    private LinkedHashMap<Integer, String> pseudoAnalogChannelsGroupsTypesAndNames=new LinkedHashMap<>();
    /**
     * Vertical scroll offset saved in onPause and reapplied in onResume; it lives on the fragment
     * instance, so it outlasts the view being rebuilt.
     */
    int prevScrollPosition;

    public static VoiceSetCommonCommandsTagsFragment newInstance() {
        Bundle args = createArguments();
        VoiceSetCommonCommandsTagsFragment fr=new VoiceSetCommonCommandsTagsFragment();
        fr.setArguments(args);
        return  fr;
    }

    private static Bundle createArguments() {
        Bundle args = new Bundle();
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Data is loaded before the views are built because createViewObjects iterates these
        // collections; doing it here refreshes the lists each time the view is recreated, e.g.
        // after returning from an editor.
        initGlobalObjects();
        View v = inflater.inflate(R.layout.voice_set_common_commands_tags_fragment, container, false);
        createViewObjects(v);
        return v;
    }

    private void initGlobalObjects() {
        commonNotAnalogCommandsNames=getCommonNotAnalogCommandsNames();
        pseudoAnalogChannelsGroupsTypesAndNames=VoiceData.getAllPseudoAnalogChannelsGroupsTypesAndNames();
        pseudoAnalogChannelsGroupsNames=getAllPseudoAnalogChannelsGroupsNames(pseudoAnalogChannelsGroupsTypesAndNames);
    }

    private LinkedHashSet<String> getCommonNotAnalogCommandsNames() {
        return VoiceData.getCommonNotAnalogCommandsNames();
    }

    private LinkedHashSet<String> getAllPseudoAnalogChannelsGroupsNames(LinkedHashMap<Integer, String> pseudoAnalogChannelsTypesAndNames) {

        LinkedHashSet<String> groupsNames=new LinkedHashSet<>();
        groupsNames.addAll(pseudoAnalogChannelsTypesAndNames.values());
        return groupsNames;
    }

    private void createViewObjects(View v) {
        LinearLayout container=initContainer(v);
        // Must run before the group title is created, since it is what sets itemLayoutParams,
        // which the title reuses.
        addCommandsItemsToContainer(container);
        //add title for pseudoanalog channels (switched_dimming, switched_tone)
        if (pseudoAnalogChannelsGroupsNames.size()>0){
            showTextViewChannelsGroups(container);
            addPseudoAnalogChannelsGroupsItemsToContainer(container);
        }
        // Only looks up the ScrollView; onPause and onResume skip scroll handling while it is
        // null.
        initScrollView(v);
    }

    private LinearLayout initContainer(View v) {
        return (LinearLayout) v.findViewById(R.id.voice_set_common_commands_tags_container);
    }

    private void addCommandsItemsToContainer(LinearLayout container) {
        // One LayoutParams instance is built here and shared by every row and by the group title.
        createLayoutParamsForItem();
        for (String commandName : commonNotAnalogCommandsNames){
            container.addView(createCommandItem(commandName));
        }
    }

    private void createLayoutParamsForItem() {
        // getDimension returns pixels as a float; the cast truncates, e.g. 7.5 becomes 7 px.
        int imageContainerSize= (int) App.getContext().getResources().getDimension(R.dimen.layout_margin_small);
        itemLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(imageContainerSize,0,imageContainerSize,imageContainerSize);//set left, right and bottom margin
    }

    private View createCommandItem(String commandName) {
        // Inflated without a parent, so its layout params are set afterwards by decorTagView.
        View item=getActivity().getLayoutInflater().inflate(R.layout.voice_command_tag_item,null,false);
        setItemTitle(item, commandName);//command name
        setCommandVoiceTagsToSummary(item, commandName);//voiceTags
        decorTagView(item);
        setButListenersForItem(item, commandName);//somewhere inside it calls required method to open a voice input fragment
        return  item;
    }

    private void setItemTitle(View item, String title) {
        TextView lblTitle=(TextView) item.findViewById(R.id.voice_command_tag_item_title);
        lblTitle.setText(title);
    }

    private void setCommandVoiceTagsToSummary(View item,String commandName) {
        String commandTags=getCommandVoiceTags(commandName);
        setItemSummary(item, commandTags);
    }
    private void setItemSummary(View item, String summary) {
        TextView lblSummary=(TextView) item.findViewById(R.id.voice_command_tag_item_summary);
        lblSummary.setText(summary);
    }

    private String getCommandVoiceTags(final String commandName) {
        final String sep=", ";
        return getCommonCommandTags(commandName, sep);
    }

    private String getCommonCommandTags(String commandName, String sep) {
        // A name that VoiceData cannot resolve gives a null command, and id -1 is then passed to
        // the tag lookup.
        VoiceCommand commonNotAnalogCommand=VoiceData.getCommonNotAnalogCommandByName(commandName);
        int commandId=commonNotAnalogCommand==null?-1:commonNotAnalogCommand.getId();
        new VoiceDBManager();
        // The first argument 3 matches the one listenToVoiceTag passes to VoiceTagsInputFragment.
        Set commandTagValues=VoiceDBManager.getVoiceTagValues(3, commandId);
        String commandTags="";
        Iterator iterator=commandTagValues.iterator();
        while (iterator.hasNext()){
           // Every value is prefixed with the separator, so the built string starts with one extra
           // ", ".
           commandTags+=sep+(String) iterator.next();
        }
        // Removes that leading separator: {"on","lamp"} gives ", on, lamp" and then "on, lamp"; an
        // empty set leaves "". The separator has no regex metacharacters, so replaceFirst matches
        // it literally.
        commandTags=commandTags.replaceFirst(sep,"");
        return  commandTags;
    }

    private void decorTagView(View item) {
        item.setLayoutParams(itemLayoutParams);
    }

    private void showTextViewChannelsGroups(LinearLayout container) {
        container.addView(createTextViewPseudoAnalogChannelsGroupTitle());
    }

    private void initScrollView(View v) {
        svContainer=(ScrollView) v.findViewById(R.id.voice_set_common_commands_tags_scroll_view);
    }

    private void setButListenersForItem(View item,final String commandName) {
        setOnClickListenerForButSetTag(item, commandName);
    }

    private void setOnClickListenerForButSetTag(View item,final String commandName) {
        LinearLayout butSetTag=(LinearLayout) item.findViewById(R.id.voice_command_tag_item_butSetTag);
        butSetTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenToVoiceTag(commandName);
            }
        });
    }

    private void listenToVoiceTag(String commandName) {
        //get voice command
        VoiceCommand voiceCommand=VoiceData.getCommonNotAnalogCommandByName(commandName);
        // A command that cannot be resolved by name opens nothing.
        if (voiceCommand==null) return;
        //show input fragment
        VoiceTagsInputFragment inputFragment= VoiceTagsInputFragment.newInstance(3,voiceCommand.getId(),false,"","");
        ((BaseContainerFragment)getParentFragment()).replaceFragment(inputFragment,true);
    }

    private TextView createTextViewPseudoAnalogChannelsGroupTitle() {
        TextView title=new TextView(App.getContext());
        String titleText=App.getContext().getResources().getString(R.string.voice_tags_tab_common_commands_pseudoanalog_channels_groups_title);
        title.setText(titleText);
        title.setTextColor(App.getContext().getResources().getColor(R.color.text_additional));
        // With COMPLEX_UNIT_PX the pixel value from getDimension is returned unchanged; it is then
        // truncated to int and applied as a pixel size.
        float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, App.getContext().getResources().getDimension(R.dimen.text_size_normal), App.getContext().getResources().getDisplayMetrics());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)titleSize);

        // Relies on itemLayoutParams already being set by addCommandsItemsToContainer.
        title.setLayoutParams(itemLayoutParams);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        return title;
    }

    private void addPseudoAnalogChannelsGroupsItemsToContainer(LinearLayout container) {
        for (String groupName : pseudoAnalogChannelsGroupsNames){//for each type add group item
            container.addView(createPseudoAnalogChannelsGroupItem(groupName));
        }
    }

    private View createPseudoAnalogChannelsGroupItem(String typeName) {
        View item=getActivity().getLayoutInflater().inflate(R.layout.voice_pseudoanalog_channel_group_item,null,false);
        setGroupItemTitle(item, typeName);//group name
        decorTagView(item);
        setButListenersForGroupItem(item, typeName);//somewhere inside it calls required method to show commands of group channels
        return  item;
    }

    private void setGroupItemTitle(View item, String title) {
        TextView lblTitle=(TextView) item.findViewById(R.id.voice_pseudoanalog_group_tag_item_title);
        lblTitle.setText(title);
    }

    private void setButListenersForGroupItem(View item, String groupName) {
        setOnClickListenerForButOpenCommandsOfGroup(item, groupName);//open
    }

    private void setOnClickListenerForButOpenCommandsOfGroup(View item,final String groupName) {
        LinearLayout butSetTag=(LinearLayout) item.findViewById(R.id.voice_pseudoanalog_group_tag_item_butOpen);
        butSetTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String anyChannelKeyOfThisType=getAnyChannelKeyOfThisGroup(groupName);
                // An empty key means no channel of that type was found, so the click does nothing.
                if (!anyChannelKeyOfThisType.equals("")) showInputChannelCommandsVoiceTags(anyChannelKeyOfThisType);
            }
        });
    }

    private String getAnyChannelKeyOfThisGroup(String groupName) {
        return VoiceData.getAnyChannelKeyByChannelType(getChannelTypeByGroupName(groupName));
    }

    private int getChannelTypeByGroupName(String groupName) {
        // Returns the first type in insertion order whose name matches, so when types 5 and 7 are
        // both named "Dimmers", the single "Dimmers" row resolves to 5.
        for (int type : pseudoAnalogChannelsGroupsTypesAndNames.keySet()){
            if (pseudoAnalogChannelsGroupsTypesAndNames.get(type).equals(groupName)) return type;
        }
        // When no type has this name, 0 is passed on to VoiceData unchanged.
        return 0;//unknown type
    }

    private void showInputChannelCommandsVoiceTags(String channelKey) {
        // Configurations are loaded from the database for each lookup; if either lookup fails, the
        // method returns without opening anything.
        Channel channel= ChannelsHelper.getChannelByIdHash(channelKey, ConfigHelper.getConfigsFromDB());
        if (channel==null) return;
        Configuration configOfChannel=ChannelsHelper.getConfigOfChannel(channel,ConfigHelper.getConfigsFromDB());
        if (configOfChannel==null) return;
        // The next screen is identified by system name and channel name rather than by the key.
        VoiceSetCommandsTagsFragment inputChannelCommandsVoiceTags= VoiceSetCommandsTagsFragment.newInstance(configOfChannel.getSystem().getName(), channel.getName(), false, false);
        ((BaseContainerFragment)getParentFragment()).replaceFragment(inputChannelCommandsVoiceTags,true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setScrollViewToPrevPosition();
    }

    private void setScrollViewToPrevPosition() {
        // Null when onResume runs before a view was created.
        if (svContainer==null) return;
        try {
            // If scrolling throws, the view is reset to the top.
            svContainer.scrollTo(0, prevScrollPosition);
        } catch (Exception e) {
            svContainer.scrollTo(0,0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves 0 when there is no ScrollView.
        prevScrollPosition=svContainer==null?0:svContainer.getScrollY();
    }
}
