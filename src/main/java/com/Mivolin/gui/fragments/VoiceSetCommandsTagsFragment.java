/*
 * Lists the voice commands of one channel. Each row shows the command's common tags, with any
 * individual tags on a second line, plus a button that opens VoiceTagsInputFragment. newInstance
 * packs the system name, channel name and two flags into the arguments. onCreateView reads them,
 * resolves the channel's voice entry through its configuration and id hash, and takes the command
 * titles either from a fixed set chosen by channel type or from the database. A flag shows or
 * hides the system/channel header, and the input fragment is opened through the parent
 * BaseContainerFragment. Scroll position is kept between onPause and onResume.
 */
package com.Mivolin.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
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
import com.Mivolin.voice.VoiceChannel;
import com.Mivolin.voice.VoiceCommand;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class VoiceSetCommandsTagsFragment extends Fragment {
    private static final String TAG = "1m_VoiceSetCommandsTagsFragment";

    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Command titles in display order; empty when the channel is not found or its type yields no
     * titles.
     */
    private ArrayList<String> commandsNames;

    /**
     * Forwarded unchanged to VoiceTagsInputFragment when a set-tag button is pressed.
     */
    private boolean canCommonAnIndividualTags;
    /**
     * When false, or when systemName is empty, the header TextView is hidden.
     */
    private boolean needShowSystemNameAndChannelName;

    private String systemName;
    private String channelName;

    //need for remember the fragment's scroll position
    private ScrollView svContainer;
    /**
     * Kept on the instance, not in a Bundle, so it survives a rebuilt view but not a recreated
     * fragment.
     */
    int prevScrollPosition;

    // -----------------------------------------------------------------------------------------------------------------
    // methods for firing up the new instance of the fragment

    public static VoiceSetCommandsTagsFragment newInstance(
            String systemName, String channelName,
            boolean canCommonAnDindividualTags, boolean needShowSystemNameAndChannelName) {
        Bundle args = createArguments(systemName, channelName, canCommonAnDindividualTags, needShowSystemNameAndChannelName);

        VoiceSetCommandsTagsFragment fragment = new VoiceSetCommandsTagsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These keys must match the getters used in initGlobalObjects; a missing boolean key reads
     * back as false.
     */
    private static Bundle createArguments(String systemName, String channelName, boolean canCommonAnIndividualTags, boolean needShowSystemNameAndChannelName) {
        Bundle args = new Bundle();
        args.putString("voice_tag_system_name", systemName);
        args.putString("voice_tag_channel_name", channelName);

        args.putBoolean("voice_tag_can_common_and_individual_tags", canCommonAnIndividualTags);

        // variable says if the activity should display system name and channel name above the list of commands
        // 'true' means should show system name and channel name; 'false' means should hide system name and channel name
        args.putBoolean("voice_need_show_system_name_and_channel_name", needShowSystemNameAndChannelName);

        return args;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // methods for creating the fragment's view

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments and the command list are loaded before inflating because createViewObjects
        // reads them; every new view rebuilds them.
        initGlobalObjects();

        View rootView = inflater.inflate(R.layout.voice_set_commands_tags_fragment, container, false);
        createViewObjects(rootView);

        return rootView;
    }

    // 1. init global objects
    private void initGlobalObjects() {
        systemName = getSystemNameFromArguments();
        channelName = getChannelNameFromArguments();
        // Needs systemName and channelName already set, so it runs after them.
        commandsNames = getCommandsNames(systemName, channelName);

        canCommonAnIndividualTags = getCanCommonAndIndividualTagsFromArgument();
        needShowSystemNameAndChannelName = getNeedShowSystemNameAndChannelNameFromArgument();
    }

    private String getSystemNameFromArguments() {
        return getArguments().getString("voice_tag_system_name");
    }

    private String getChannelNameFromArguments() {
        return getArguments().getString("voice_tag_channel_name");
    }

    /**
     * Bundle.getBoolean returns false for an absent key; the value is boxed to Boolean here and
     * unboxed again into the primitive field.
     */
    private Boolean getCanCommonAndIndividualTagsFromArgument() {
        return getArguments().getBoolean("voice_tag_can_common_and_individual_tags");
    }

    private Boolean getNeedShowSystemNameAndChannelNameFromArgument() {
        return getArguments().getBoolean("voice_need_show_system_name_and_channel_name");
    }

    private ArrayList<String> getCommandsNames(String systemName, String channelName) {
        ArrayList<String> commandsNames = new ArrayList<>();

        // A missing configuration, channel or voice entry yields an empty list.
        VoiceChannel voiceChannel = getChannel(systemName, channelName);
        if(voiceChannel == null) {
            return commandsNames;
        }

        // Fixed types give fixed title lists: type -1 gives the ON and OFF titles, -5 adds the
        // set-value title to those, -4 gives only set-value and -2 only ON. Types 0 and -3 give
        // none, and any other type is looked up in the database by type.
        switch(voiceChannel.getType()) {
            case 0 : {
                //do nothing
                break;
            }
            case -5 : {
                commandsNames.add(VoiceData.COMMON_COMMAND_ON_TITLE);
                commandsNames.add(VoiceData.COMMON_COMMAND_OFF_TITLE);
                commandsNames.add(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE);
                break;
            }
            case -1 : {
                commandsNames.add(VoiceData.COMMON_COMMAND_ON_TITLE);
                commandsNames.add(VoiceData.COMMON_COMMAND_OFF_TITLE);
                break;
            }
            case -4 :{
                commandsNames.add(VoiceData.COMMON_COMMAND_SET_VALUE_TITLE);
                break;
            }
            case -2 : {
                commandsNames.add(VoiceData.COMMON_COMMAND_ON_TITLE);
                break;
            }
            case -3 : {
                //no commands to create right away
                break;
            }
            default : {
                // Replaces the empty list with the database titles for this type.
                commandsNames = getCommandsTitlesForChannelType(voiceChannel);
                break;
            }
        }
        return commandsNames;
    }

    private VoiceChannel getChannel(String sysName, String chName) {
        VoiceChannel searchedChannel = null;

        // Resolves in three steps: configuration by system name, system channel by name, then
        // voice channel by system name and the channel's id hash; any miss returns null.
        Configuration conf = ConfigHelper.getConfigDbByName(sysName);
        if(conf == null)
            return null;

        Channel systemChannel = ChannelsHelper.getChannelByName(chName, conf);
        if (systemChannel != null)
            searchedChannel = VoiceData.getChannelByKey(sysName, systemChannel.getIdHash());

        return searchedChannel;
    }

    private ArrayList<String> getCommandsTitlesForChannelType(VoiceChannel voiceChannel) {
        App.printDebugLogToConsole(TAG,
                "getCommandsTitlesForChannelType() channel = " + voiceChannel.getKey() +
                ", type = " + voiceChannel.getType());

        // keys are the common command titles
        LinkedHashMap commonCommands =
                VoiceDBManager.getCommonCommandsVoiceTagsOfChannelType(
                        voiceChannel.getType());
        App.printDebugLogToConsole(TAG,
                "getCommandsTitlesForChannelType() commonCommands = " + commonCommands );

        ArrayList<String> commandsTitles = new ArrayList<>();
        // A LinkedHashMap iterates its keys in insertion order, so the titles keep the order in
        // which the database call inserted them.
        Set<String> commandsTitlesSet = commonCommands.keySet();
        for(String title : commandsTitlesSet) {
            commandsTitles.add(title);
        }

        return commandsTitles;
    }

    // 2. find and init all the views, set view class globals
    private void createViewObjects(View rootView) {
        // systemName must be non-null here; an empty name hides the header even if the flag asks
        // to show it.
        if(!systemName.equals("") && needShowSystemNameAndChannelName) {
            setSystemNameAndChannelNameToView(rootView);
        }
        else {
            hideSystemNameAndChannelNameTextView(rootView);
        }
        LinearLayout container = initContainer(rootView);
        addCommandsItemsToContainer(container);

        initScrollView(rootView);
    }

    //hide the textView that displays system name and channel name
    private void hideSystemNameAndChannelNameTextView(View rootView) {
        TextView tvSystemName = (TextView) rootView.findViewById(R.id.voice_set_commands_tags_system_title);
        // GONE removes the header from the layout entirely, so the list starts at the top.
        tvSystemName.setVisibility(TextView.GONE);
    }

    //show the textView that displays system name and channel name
    private void setSystemNameAndChannelNameToView(View rootView) {
        TextView tvSystemName = (TextView) rootView.findViewById(R.id.voice_set_commands_tags_system_title);
        tvSystemName.setText(systemName + "/" +channelName);
    }

    private LinearLayout initContainer(View rootView) {
        return (LinearLayout) rootView.findViewById(R.id.voice_set_commands_tags_container);
    }

    private void addCommandsItemsToContainer(LinearLayout container) {
        createLayoutParamsForItem();
        for (String commandName : commandsNames) {
            View comItem = createCommandItem(commandName);
            container.addView(comItem);
        }
    }

    private void createLayoutParamsForItem() {
        // get margin for all views
        int smallTopMarginInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                App.getContext().getResources().getDimension(R.dimen.layout_margin_small),
                App.getContext().getResources().getDisplayMetrics()
        );

        // A single params object shared by every command row.
        itemLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(
                smallTopMarginInPixels,
                0, // don't use for the top margin
                smallTopMarginInPixels,
                smallTopMarginInPixels);
    }

    private View createCommandItem(String commandName) {
        // Inflated without a parent, so the root's XML layout params are dropped; decorTagView
        // supplies the shared ones.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.voice_command_tag_item, null, false);

        setItemTitle(rootView, commandName);
        setCommandVoiceTagsToSummary(rootView, commandName);
        decorTagView(rootView);
        setButListenersForItem(rootView, commandName);

        return rootView;
    }

    private void setItemTitle(View rootView, String itemName) {
        TextView tvTitle = (TextView) rootView.findViewById(R.id.voice_command_tag_item_title);
        tvTitle.setText(itemName);
    }

    // set the list of common and individual commands tags to summary
    private void setCommandVoiceTagsToSummary(View rootView, String commandName) {
        String commandVoiceTags = getCommandVoiceTags(commandName);
        setItemSummary(rootView, commandVoiceTags);
    }

    private void setItemSummary(View rootView, String summary) {
        TextView tvSummary = (TextView) rootView.findViewById(R.id.voice_command_tag_item_summary);
        tvSummary.setText(summary);
    }

    //get the list of common and individual commands tags
    private String getCommandVoiceTags(String commandName) {

        String commonTagsLine = getCommonCommandTags(commandName, ", ");
        String individualTagsLine = getIndividualCommandTags(commandName, ", ");

        String result;
        // Individual tags go on a new line after the common ones: common "a, b" and individual "c"
        // give "a, b, " followed by the line separator and "c". With no individual tags, only the
        // common line is returned.
        if(individualTagsLine.length() == 0)
            result = commonTagsLine;
        else
            result = commonTagsLine + ", " + System.getProperty("line.separator") + individualTagsLine;

        return result;
    }

    // get the list of common commands tags
    private String getCommonCommandTags(String commandName, String delimiter) {
        String result = "";

        // Looks up the common command by system, channel, type value 2 and title; with no match,
        // the id -1 is sent to the tag query.
        VoiceCommand com = VoiceData.getCommonCommandByName(systemName, channelName,
                2, commandName);
        int commandID;
        if(com == null)
            commandID = -1;
        else
            commandID = com.getId();

        VoiceDBManager db = new VoiceDBManager();
        // Tag type 3 is the same value passed to VoiceTagsInputFragment in listenToVoiceTag.
        Set<String> commonTags =
                db.getVoiceTagValues(3, commandID);

        for(String commonTag : commonTags) {
            result += delimiter + commonTag;
        }
        // replaceFirst treats delimiter as a regular expression; ", " has no special characters,
        // so only the leading separator is stripped, turning ", a, b" into "a, b". An empty set
        // stays empty.
        result = result.replaceFirst(delimiter, "");

        return result;
    }

    private String getIndividualCommandTags(String commandName, String delimiter) {
        String result = "";

        // Same as the common lookup but against individual commands; the tag query and joining are
        // identical.
        VoiceCommand com = VoiceData.getIndividualCommandByName(systemName, channelName,
                2, commandName);
        int commandID;
        if(com == null)
            commandID = -1;
        else
            commandID = com.getId();

        VoiceDBManager db = new VoiceDBManager();
        Set<String> tags =
                db.getVoiceTagValues(3, commandID);

        for(String tag : tags) {
            result += delimiter + tag;
        }
        result = result.replaceFirst(delimiter, "");

        return result;
    }

    private void decorTagView(View rootView) {
        rootView.setLayoutParams(itemLayoutParams);
    }

    private void initScrollView(View rootView) {
        svContainer = (ScrollView) rootView.findViewById(R.id.voice_set_commands_tags_scroll_view);
    }

    private void setButListenersForItem(View rootView, final String commandName) {
        setOnClickListenerForButSetTag(rootView, commandName);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // buttons' listeners

    private void setOnClickListenerForButSetTag(View rootView, final String itemName) {
        LinearLayout but = (LinearLayout) rootView.findViewById(R.id.voice_command_tag_item_butSetTag);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenToVoiceTag(itemName);
            }
        });
    }

    private void listenToVoiceTag(String commandName) {
        // The id sent is the common command's id; canCommonAnIndividualTags is passed separately.
        // With no match the id is -1.
        VoiceCommand com = VoiceData.getCommonCommandByName(systemName, channelName,
                2, commandName);
        int commandID;
        if(com == null)
            commandID = -1;
        else
            commandID = com.getId();

        App.printDebugLogToConsole(TAG, "listenToVoiceTag() commandID = " + commandID);

        VoiceTagsInputFragment inputTagsFragment = VoiceTagsInputFragment.newInstance(
                3, // to let the parent fragment know what type of tag is input
                commandID, //to let the parent fragment know what exactly object the tag is connected
                canCommonAnIndividualTags,
                systemName,
                channelName
        );

        // Needs a BaseContainerFragment parent; any other parent fails the cast, and having no
        // parent causes a null pointer.
        BaseContainerFragment parentContainerFragment = (BaseContainerFragment) getParentFragment();
        parentContainerFragment.replaceFragment(inputTagsFragment, true);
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
        // Saved as the fragment leaves the screen; 0 when no view was built.
        prevScrollPosition = svContainer == null ? 0 : svContainer.getScrollY();
    }
}
