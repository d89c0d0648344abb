/*
 * Dialog over MainActivity for a channel whose value must be one of a list of commands. The
 * spinner lists each command's translated name in getCommands order, so a spinner position is also
 * an index into that list. On OK the chosen command's code becomes the channel value, and the
 * channel is passed in a one-element list to MainActivity.onStateChanged. A label filled by
 * setCurrentValue shows the name of the current value.
 */
package com.Mivolin.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.ValuesList;
import com.Mivolin.translate.Translator;

import java.util.ArrayList;

public class InputValuesListChannelDialog extends Dialog {

    private static final String TAG_LOG = "InputValuesListChannelDialog ";

    private ValuesList channel;
    private InputValuesListChannelDialog thisDialog;
    private MainActivity mainActivity;
    /**
     * Application context used for string resources and the spinner adapter.
     */
    private Context context;


    public InputValuesListChannelDialog(final ValuesList channel, final MainActivity mainActivity) {

        super(mainActivity);

        this.mainActivity = mainActivity;
        context = App.getContext();

        // A null channel sets nothing up, and getChannelID then returns -1.
        if (channel == null)
            return;

        thisDialog = this;
        this.channel = channel;

        setTitle(channel.getName());
        setContentView(R.layout.dialog_input_values_list_channel);

        setCurrentValue();

        final Spinner valuesList = (Spinner)this.findViewById(R.id.dialog_input_values_list_spinner);

        int size = channel.getCommands().size();

        String[] valuesListStrs = new String[size];

        // Stays 0 when no command code matches the current value, so the first entry is
        // preselected.
        int selectedIdx = 0;

        for (int iC = 0; iC < size; iC++) {

            ChannelCommand co = (ChannelCommand) channel.getCommands().get(iC);

            // Entry iC shows command iC, keeping spinner positions aligned with getCommands
            // indexes.
            valuesListStrs[iC] = Translator.getPseudoanalogCommandNameInCurLang(co.getName());

            if (co.getCode() == channel.getValue())
                selectedIdx = iC;
        }

        ArrayAdapter<String> valuesListAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, valuesListStrs);


        valuesListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        valuesList.setAdapter(valuesListAdapter);
        valuesList.setSelection(selectedIdx);

        findViewById(R.id.dialog_input_values_list_cancel).setOnClickListener(
            new View.OnClickListener() {

                public void onClick(View v) {
                    thisDialog.dismiss();
                }
            });
        findViewById(R.id.dialog_input_values_list_ok).setOnClickListener(
                new View.OnClickListener() {

                    // найти выбранный индекс
                    // по индексу найти объект команды
                    // из команды получить код
                    // отправить код в канал
                    // код + (номер канала) отправить главному табу

                    public void onClick(View v) {
                        // The spinner position indexes getCommands directly, because the adapter
                        // was built from that list in the same order.
                        int selectedIdx = valuesList.getSelectedItemPosition();
                        // найти команду с соответствующим индексом
                        ChannelCommand channelCommand = (ChannelCommand) channel.getCommands().get(selectedIdx);
                        // вытащить из команды код
                        channel.setValue(channelCommand.getCode());
                        int channelID = channel.getID();
                        int value = channelCommand.getCode();

                        try {
                            ArrayList changedChannels = new ArrayList<>();

                            channel.setValue(value);
                            changedChannels.add(channel);

                            // Errors from the state change are logged, and the dialog closes
                            // either way.
                            mainActivity.onStateChanged(changedChannels);
                        }
                        catch (Exception e) {
                            App.addLog(TAG_LOG + "InputValuesListChannelDialog Exception = "+e);
                            e.printStackTrace();
                        }
                        thisDialog.dismiss();
                    }


                }
        );

    }

    public void setCurrentValue() {

        // A null value becomes -1. A value of -1 and any code without a matching command both show
        // the unknownValue text; for example, value 5 with no command coded 5 shows unknown.
        int value = channel.getValue() == null ? -1 : channel.getValue();

        String currentValueName = context.getResources().getString(R.string.unknownValue);

        if (value != -1) {
            ChannelCommand command = channel.getCommandByCode(value);
            if (command != null)
                currentValueName = Translator.getPseudoanalogCommandNameInCurLang(command.getName());
        }

        // This uses thisDialog, so it works only after the constructor has assigned it.
        TextView valueTextView = (TextView) thisDialog.findViewById(R.id.dialog_input_values_list_ChannelCurValue);
        valueTextView.setText(currentValueName);
    }

    public int getChannelID() {
        if (channel == null)
            return -1;
        return channel.getID();
    }
}
