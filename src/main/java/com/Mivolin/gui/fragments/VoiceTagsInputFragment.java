/*
 * Edits the voice tags of one master object, a system, channel or command chosen by master type 1,
 * 2 or 3, and keeps the on-screen list in step with VoiceData. newInstance packs the type, ID,
 * common/individual flag and system and channel names into arguments; onCreateView reads them,
 * resolves names into static fields and fills the list with stored tags. Adding goes through
 * VoiceTagInputDialog, which reports back via onVoiceTagInputted; the tag is checked against the
 * system's existing tags, saved, shown and, for channels, expanded with derivative tags. With
 * canCommonAndIndividualTags set, the list edits the channel's individual command while the header
 * shows the common command's tags. Each row can be tested in a dialog or removed.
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
import com.Mivolin.gui.dialogs.VoiceTagInputDialog;
import com.Mivolin.gui.dialogs.VoiceTagTestDialog;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.voice.VoiceAssistant;
import com.Mivolin.voice.VoiceChannel;
import com.Mivolin.voice.VoiceCommand;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;
import com.Mivolin.voice.VoiceSystem;
import com.Mivolin.voice.VoiceTag;
import com.Mivolin.voice.VoiceTagInputDialogListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class VoiceTagsInputFragment extends Fragment implements VoiceTagInputDialogListener {
    /**
     * Request codes passed with setTargetFragment for the input and test dialogs.
     */
    private static final int INPUT_VOICE_TAG_DIALOG = 0;
    private static final String TAG = "1m_VoiceTagsInputFragment";

    private static final String TAG_LOG = "VoiceTagsInputFragment ";
    private static final int TEST_VOICE_TAG_DIALOG = 1;

    /**
     * Static, so every instance shares these names and the latest onCreateView overwrites them.
     */
    private static String systemName;
    private static String channelName;
    private static String commandName;

    private int masterType;
    private int masterID;

    /**
     * When true, masterID is a common command whose list shows and edits the individual command of
     * the channel named in the arguments.
     */
    private boolean canCommonAndIndividualTags = false;

    /**
     * Rows currently shown. InputVoiceTag does not override equals, so duplicates are prevented by
     * the value check in isTagAbsentInLocalData, not by the set.
     */
    private LinkedHashSet<InputVoiceTag> tags = new LinkedHashSet<>();

    private LinearLayout container;
    private LinearLayout butAdd;

    private TextView tvCommonTags;

    private LinearLayout.LayoutParams itemLayoutParams;

    private View fragmentView;

    private ArrayList<Configuration> configs;


    public static VoiceTagsInputFragment newInstance(int voiceTagMasterType,
                                                     int voiceTagMasterID,
                                                     boolean canCommonAndIndividualTags,
                                                     String systemName, String channelName) {
        Bundle args = createArguments(voiceTagMasterType, voiceTagMasterID, canCommonAndIndividualTags,
                systemName, channelName);
        VoiceTagsInputFragment fragment = new VoiceTagsInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle createArguments(int voiceTagMasterType, int voiceTagMasterID,
                                          boolean canCommonAndIndividualTags, String systemName, String channelName) {
        Bundle args = new Bundle();
        args.putInt("voice_tag_master_type", voiceTagMasterType);
        args.putInt("voice_tag_master_id", voiceTagMasterID);
        args.putBoolean("voice_tag_can_common_and_individual_tags", canCommonAndIndividualTags);
        args.putString("voice_tag_system_name", systemName);
        args.putString("voice_tag_channel_name", channelName);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every onCreateView because the container is inflated anew and must not keep
        // rows from the previous view.
        tags = new LinkedHashSet<>();
        configs = ConfigHelper.getConfigsFromDB();
        getObjectDataFromArguments();
        View view = inflater.inflate(R.layout.voice_input_tags_fragment, container, false);
        // Must run before createViewObjects, whose showStoredVoiceTags calls decorTagView with
        // these params.
        createLayoutParamsForItem();
        createViewObjects(view);
        setViewListeners();
        fragmentView = view;
        return view;
    }

    private void getObjectDataFromArguments() {
        masterType = getArguments().getInt("voice_tag_master_type");
        masterID = getArguments().getInt("voice_tag_master_id");
        canCommonAndIndividualTags = getArguments().getBoolean("voice_tag_can_common_and_individual_tags");
        getObjectDataByMasterTypeAndMasterID(masterType, masterID);
    }

    // master types: 1 - system, 2 - channel, 3 - command
    private void getObjectDataByMasterTypeAndMasterID(int masterType, int masterID) {
        // Any other type leaves the static names as earlier use set them.
        switch (masterType) {
            case 1:
                systemName = getSystemNameByMasterTypeAndMasterID(masterID);
                channelName = "";
                commandName = "";
                break;
            case 2:
                getSystemNameAndChannelNameByChannelID(masterID);
                commandName = "";
                break;
            case 3:
                getSystemNameAndChannelNameAndCommandNameByCommandID(masterID);
                break;
        }
    }

    private static String getSystemNameByMasterTypeAndMasterID(int masterID) {
        VoiceSystem system = VoiceData.getSystemByID(masterID);
        // Returns the system's key, or "" for an unknown ID.
        return system == null ? "" : system.getKey();
    }

    private static void getSystemNameAndChannelNameByChannelID(int channelID) {
        VoiceChannel channel = VoiceData.getChannelByID(channelID);
        channelName = channel == null ? "" : channel.getKey();
        // A missing channel gives a system lookup with ID -1 and therefore "" for the system name
        // too.
        VoiceSystem system = VoiceData.getSystemByID(channel == null ? -1 : channel.getSystemID());
        systemName = system == null ? "" : system.getKey();
    }

    private static void getSystemNameAndChannelNameAndCommandNameByCommandID(int commandID) {
        VoiceCommand command = VoiceData.getCommandByID(commandID);
        commandName = command == null ? "" : command.getKey();
        // A missing command is treated as a system master with ID -1, giving "" for both names.
        int masterType = command == null ? 1 : command.getMasterType();
        int masterID = command == null ? -1 : command.getMasterID();
        // A command whose master is neither type 1 nor 2 leaves systemName and channelName
        // unchanged.
        switch (masterType) {
            case 1:
                systemName = getSystemNameByMasterTypeAndMasterID(masterID);
                channelName = "";
                break;
            case 2:
                getSystemNameAndChannelNameByChannelID(masterID);
                break;
        }
    }

    private void createViewObjects(View fragmentView) {
        container = (LinearLayout) fragmentView.findViewById(R.id.voice_tags_llContainer);
        butAdd = (LinearLayout) fragmentView.findViewById(R.id.voice_tags_but_add);
        initCommonTagsTextView(fragmentView);
        setMasterNameToView(fragmentView);
        showStoredVoiceTags();
    }

    private void initCommonTagsTextView(View fragmentView) {
        tvCommonTags = (TextView) fragmentView.findViewById(R.id.voice_tag_common_tags);
        if (!canCommonAndIndividualTags) {
            tvCommonTags.setVisibility(View.GONE);
        } else {
            tvCommonTags.setVisibility(View.VISIBLE);
            String tags = "";
            // Same joining as for the list: tags {"on","start"} become "on, start", shown after
            // the localized label and a space.
            VoiceDBManager manager = new VoiceDBManager();
            LinkedHashSet<String> systemTags = manager.getVoiceTagValues(masterType, masterID);
            for (String tag : systemTags) {
                tags += ", " + tag;
            }
            tags = tags.replaceFirst(", ", "");
            String tagsString = App.getContext().getResources().getString(R.string.voice_tags_common_tags);
            tvCommonTags.setText(tagsString + " " + tags);
        }
    }

    private void setMasterNameToView(View fragmentView) {
        String masterName = getMasterNameByType();
        setMasterNameToTextView(fragmentView, masterName);
    }

    private String getMasterNameByType() {
        switch (masterType) {
            case 1:
                return systemName;
            case 2:
                // The channel's display name is found through ChannelsHelper using the channel key
                // and the loaded configs, falling back to "".
                Channel channel = ChannelsHelper.getChannelByIdHash(channelName, configs);
                return channel == null ? "" : channel.getName();
            case 3:
                return commandName;
        }
        return "";
    }

    private void setMasterNameToTextView(View fragmentView, String masterName) {
        TextView tvMasterName = (TextView) fragmentView.findViewById(R.id.voice_tag_object_name);
        tvMasterName.setText(masterName);
    }

    private void showStoredVoiceTags() {
        LinkedHashSet<String> masterTags;
        // Without the flag, tags come straight from the master; with it, from the individual
        // command resolved for this channel.
        if (!canCommonAndIndividualTags) {
            VoiceDBManager manager = new VoiceDBManager();
            masterTags = manager.getVoiceTagValues(masterType, masterID);
        } else
            masterTags = getIndividualCommandTags(masterID);
        for (String tag : masterTags) {
            showVoiceTag(tag);
        }
    }

    private LinkedHashSet<String> getIndividualCommandTags(int commandID) {
        int individualCommandID = getIndividualCommandID(commandID);
        VoiceDBManager manager = new VoiceDBManager();
        return manager.getVoiceTagValues(masterType, individualCommandID);
    }

    private int getIndividualCommandID(int commonCommandID) {
        // These locals shadow the static fields and take the caller's names from the arguments.
        // The result is -1 when either the common command or its individual counterpart is not
        // found.
        String systemName = getArguments().getString("voice_tag_system_name");
        String channelName = getArguments().getString("voice_tag_channel_name");
        VoiceCommand commonCommand = VoiceData.getCommandByID(commonCommandID);
        if (commonCommand == null) return -1;
        String commandName = commonCommand.getKey();
        VoiceCommand individualCommand = VoiceData.getIndividualCommandOfChannel(systemName, channelName, commandName);
        return individualCommand == null ? -1 : individualCommand.getId();
    }

    private void setViewListeners() {
        setButAddClickListener();
    }

    private void setButAddClickListener() {
        butAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInputVoiceTagDialog();
            }
        });
    }

    private void openInputVoiceTagDialog() {
        VoiceTagInputDialog dialog = VoiceTagInputDialog.newInstance(VoiceData.getCurrentVoiceLanguage());
        // Registers this fragment, which implements VoiceTagInputDialogListener, as the dialog's
        // target under request code 0.
        dialog.setTargetFragment(VoiceTagsInputFragment.this, INPUT_VOICE_TAG_DIALOG);
        dialog.show(getFragmentManager(), "voiceTagInputDialog");
    }

    @Override
    public void onVoiceTagInputted(String voiceTag) {
        // The duplicate check goes through VoiceData with the static systemName, so it covers
        // stored tags beyond the rows in this list.
        if (isSuchTagAlreadyExist(voiceTag))
            MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getResources().getString(R.string.voice_tag_exist_already));
        else
            addNewVoiceTag(voiceTag);
    }

    private boolean isSuchTagAlreadyExist(String tagValue) {
        return VoiceData.isSuchTagAlreadyExist(tagValue, systemName);
    }

    private void addNewVoiceTag(String voiceTag) {
        // Saving comes first so the reload in saveNewVoiceTag includes the tag; derivative tags
        // are added only for channel masters, then the list scrolls to its end.
        saveNewVoiceTag(voiceTag);
        showVoiceTag(voiceTag);
        if (masterType == 2)
            addDerivativeVoiceTags(voiceTag);
        scrollToBottom();
    }

    private void addDerivativeVoiceTags(String masterTag) {
        // Each derivative is saved even if an equal value is already listed; only the view step
        // skips duplicates.
        ArrayList<String> derivativeTags = new ArrayList<>(VoiceAssistant.getDerivativeTags(masterTag));
        for (String derivativeTag : derivativeTags) {
            saveNewVoiceTag(derivativeTag);
            showVoiceTag(derivativeTag);
        }
    }

    private void saveNewVoiceTag(String voiceTagValue) {
        // The VoiceTag carries the common masterID; in individual mode saveCommandIndividualTag
        // also receives the system and channel names from the arguments.
        VoiceTag voiceTag = new VoiceTag(voiceTagValue, masterType, masterID);
        if (!canCommonAndIndividualTags)
            VoiceData.saveTag(voiceTag);
        else {
            String systemName = getArguments().getString("voice_tag_system_name");
            String channelName = getArguments().getString("voice_tag_channel_name");
            VoiceData.saveCommandIndividualTag(voiceTag, systemName, channelName);
        }
        // Reloads VoiceData's tags after every single save, so a channel tag with derivatives
        // triggers one reload per tag.
        VoiceData.readVoiceTagsIntoLocalVariable();
    }

    private void showVoiceTag(String voiceTag) {
        // A value already present gets no second row.
        if (isTagAbsentInLocalData(voiceTag)) {
            View tagView = createEmptyViewForTag();
            InputVoiceTag _voiceTag = new InputVoiceTag(voiceTag, tagView);
            tags.add(_voiceTag);
            initChildViewsAndAddVoiceTagViewToContainer(_voiceTag);
        }
    }

    private boolean isTagAbsentInLocalData(String tagValue) {
        for (InputVoiceTag voiceTag : tags) {
            if (voiceTag.getValue().equals(tagValue)) return false;
        }
        return true;
    }

    private View createEmptyViewForTag() {
        // Null root, so the row's layout params come from decorTagView instead of the XML.
        return getActivity().getLayoutInflater().inflate(R.layout.voice_tag_item, null, false);
    }

    private void initChildViewsAndAddVoiceTagViewToContainer(InputVoiceTag _voiceTag) {
        setTagToTextView(_voiceTag);
        setListenersForItemButtons(_voiceTag);
        decorTagView(_voiceTag);
        container.addView(_voiceTag.getView());
    }

    private void setTagToTextView(InputVoiceTag stVoiceTag) {
        TextView tvTitle = (TextView) stVoiceTag.getView().findViewById(R.id.voice_tag_item_title);
        tvTitle.setText(stVoiceTag.getValue());
    }

    private void setListenersForItemButtons(final InputVoiceTag voiceTag) {
        View itemView = voiceTag.getView();
        LinearLayout butTest = (LinearLayout) itemView.findViewById(R.id.voice_tag_item_but_test);
        butTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testVoiceTag(voiceTag);
            }
        });
        LinearLayout butRemove = (LinearLayout) itemView.findViewById(R.id.voice_tag_item_but_remove);
        butRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeVoiceTag(voiceTag);
            }
        });
    }

    private void testVoiceTag(InputVoiceTag stVoiceTag) {
        openTestVoiceTagDialog(stVoiceTag);
    }

    private void openTestVoiceTagDialog(InputVoiceTag stVoiceTag) {
        VoiceTagTestDialog dialog = VoiceTagTestDialog.newInstance(VoiceData.getCurrentVoiceLanguage(), stVoiceTag.getValue());
        dialog.setTargetFragment(VoiceTagsInputFragment.this, TEST_VOICE_TAG_DIALOG);
        dialog.show(getFragmentManager(), "voiceTagTestDialog");
    }


    private void removeVoiceTag(InputVoiceTag voiceTag) {
        try {
            // The row and the set entry go first, so if the stored removal below throws, the tag
            // disappears from the screen but stays stored and the exception is only logged.
            tags.remove(voiceTag);
            container.removeView(voiceTag.getView());
            // This local shadows the field; in individual mode it holds the individual command's
            // ID, or -1 when it cannot be resolved.
            int masterID = !canCommonAndIndividualTags ? this.masterID : getIndividualCommandID(this.masterID);
            VoiceTag _voiceTag = new VoiceTag(voiceTag.getValue(), masterType, masterID);
            VoiceData.removeTag(_voiceTag);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "removeTag() Exception e = " + e);
            e.printStackTrace();
        }
    }

    private void decorTagView(InputVoiceTag voiceTag) {
        View tagView = voiceTag.getView();
        tagView.setLayoutParams(itemLayoutParams);
    }

    private void scrollToBottom() {
        final ScrollView scrollView = (ScrollView) fragmentView.findViewById(R.id.voice_tags_scrollContainer);
        // Posted so the scroll runs after the newly added rows are laid out; scrolling at once
        // would stop above them.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void createLayoutParamsForItem() {
        // COMPLEX_UNIT_PX returns its input unchanged, so px is the big-margin dimension truncated
        // to int; 16.5 would give 16.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, App.getContext().getResources().getDimension(R.dimen.layout_margin_big),
                App.getContext().getResources().getDisplayMetrics());
        itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(px, 0, px, px);
    }

    /**
     * Pairs a tag value with its row view; the same object is captured by the row's buttons, so
     * removal from the set works by identity.
     */
    private class InputVoiceTag {
        private String value;
        private View view;

        public InputVoiceTag(String voiceTagValue, View voiceTagView) {
            value = voiceTagValue;
            view = voiceTagView;
        }

        public View getView() {
            return view;
        }

        public String getValue() {
            return value;
        }
    }
}
