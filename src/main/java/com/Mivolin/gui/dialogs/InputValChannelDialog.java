/*
 * Dialog over MainActivity for entering an integer value for an input channel. It shows the
 * channel's current value, preloads an edit field with it and clamps typed numbers to the int
 * range as the user types. On OK it parses the text, stores it on the channel and hands the
 * channel in a one-element list to MainActivity.onStateChanged before dismissing. getChannelID
 * lets callers tell which channel the dialog edits.
 */
package com.Mivolin.gui.dialogs;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.InputVal;

import java.util.ArrayList;

public class InputValChannelDialog extends Dialog {

    private static final String TAG_LOG = "InputValChannelDialog ";

    private InputVal channel;
    private InputValChannelDialog inputValChannelDialog;

    public InputValChannelDialog(final InputVal channel, final MainActivity mainActivity) {
        super(mainActivity);

        // A null channel leaves the dialog without content, and getChannelID then returns -1.
        if (channel == null)
            return;

        inputValChannelDialog = this;
        this.channel = channel;

        setTitle(channel.getName());
        setContentView(R.layout.dialog_input_val_channel);

        String value = this.channel.getValue().toString();
        setCurrentValue(value);

        final EditText etChNewValue = (EditText)inputValChannelDialog.findViewById(R.id.pref_dialog_input_val_ch_userIP);
        etChNewValue.setText(value);
        // Selecting all the text lets the first keystroke replace the old value.
        etChNewValue.setSelection(0, etChNewValue.getText().length());

        etChNewValue.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                Long intValue = Long.valueOf(0);
                try {
                    // Text that does not parse as a long, including an empty field, leaves 0,
                    // which is in range, so the text stays as typed.
                    intValue = Long.parseLong(s.toString());
                }
                catch (Exception e){  }

                boolean limitTouched = false;

                // clamp the entered value to the int range
                Integer iv = intValue.intValue();
                // Example: "3000000000" is above Integer.MAX_VALUE, so the field becomes
                // "2147483647". The replace fires this watcher again, but the new text is in
                // range, so the second pass changes nothing.
                if (intValue < Integer.MIN_VALUE) {
                    iv = Integer.MIN_VALUE;
                    limitTouched = true;
                }
                if (intValue > Integer.MAX_VALUE) {
                    iv = Integer.MAX_VALUE;
                    limitTouched = true;
                }

                if (limitTouched)
                    s.replace(0, s.length(), iv.toString());


            }
        });

        findViewById(R.id.pref_dialog_input_val_ch_cancel).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        inputValChannelDialog.dismiss();
                    }
                });
        findViewById(R.id.pref_dialog_input_val_ch_ok).setOnClickListener(
            new View.OnClickListener() {

                public void onClick(View v) {

                    int value;
                    try {
                        value = Integer.parseInt(etChNewValue.getText().toString());
                    } catch (NumberFormatException e) {
                        // Text that cannot be parsed, such as an empty field or a lone minus sign,
                        // keeps the dialog open and changes nothing.
                        return;
                    }

                    // The value is stored on the channel even when the check below skips notifying
                    // MainActivity.
                    inputValChannelDialog.channel.setValue(value);

                    // the reserved ID -3223 is never sent
                    if (inputValChannelDialog.channel.getID() != -3223
                            && value != -3223) {
                        try {
                            ArrayList changedChannels = new ArrayList<>();

                            inputValChannelDialog.channel.setValue(value);
                            changedChannels.add(inputValChannelDialog.channel);

                            // Exceptions from the change handler are logged, and the dialog still
                            // closes.
                            mainActivity.onStateChanged(changedChannels);
                        } catch (Exception e) {
                            App.addLog(TAG_LOG + "InputValChannelDialog Exception = " + e);
                            e.printStackTrace();
                        }
                    }
                    inputValChannelDialog.dismiss();
                }
            });

        // The keyboard is shown for the edit field so typing can start at once.
        mainActivity.showSoftKeyboard(etChNewValue);
    }


    public void setCurrentValue(String value) {
        ((TextView) inputValChannelDialog.findViewById(R.id.pref_dialog_input_val_ch_ChannelOldValue)).setText(value);
    }

    public int getChannelID() {
        if (channel == null)
            return -1;
        return channel.getID();
    }
}
