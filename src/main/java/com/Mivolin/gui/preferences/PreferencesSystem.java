/*
 * Builds a settings screen for one system's configuration and edits that system's stored settings
 * through SettingsManager. The configuration comes from a serialized intent extra, or in demo mode
 * from the demo list by index. onCreate builds every preference in code through factory methods
 * that read current values from a system-scoped manager. Most change listeners write the value
 * themselves, update the widget and return false so the framework does not apply it again. Changes
 * to the SSID, the connection types and the gate IP are also reported through a shared
 * RequestSender. Each preference starts disabled in demo mode, and the gate IP is edited in a
 * custom dialog that filters typed input.
 */
package com.Mivolin.gui.preferences;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.Constants;
import com.Mivolin.osmesseging.senders.settings.RequestSender;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PreferencesSystem extends PreferenceActivity {

    /**
     * Log tag used by the gate IP dialog's debug output.
     */
    private final static String TAG = "1m_PreferencesSystem";

    /**
     * Configuration shown on this screen, or null when none was resolved; setConnectionTypes reads
     * it to name the system it reports to the sender.
     */
    private Configuration config = null;
    private PreferenceCategory systemPrefs;
    private CheckBoxPreference speakAloudNotifications, alarmSoundSilentMode;
    private SettingsManager manager;
    private EditTextPreference alarmWord, gateSSID;
    private Context context;
    /**
     * Static, so it is shared across instances; onCreate replaces it with a new RequestSender each
     * time the screen is created.
     */
    private static DataSettingsListener sender;
    private Preference gateIPPref;
    private PreferencesSystem thisPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisPref = this;
        context = this.getBaseContext();
        // The sender is created before any preference, because the SSID, connection-type and gate
        // IP listeners all call it.
        sender = new RequestSender(this.getBaseContext());
        PreferenceScreen preferenceScreen = getPreferenceManager()
                .createPreferenceScreen(this);
        setPreferenceScreen(preferenceScreen);
        // A manager without a system is created first; when a configuration is found, it is
        // replaced below by one scoped to that system, which every factory method then reads
        // through this.manager.
        manager = new SettingsManager(PreferencesSystem.this);
        // Chooses the configuration source: the "cofiguration" extra normally, or the
        // "demoCofigNumber" index into the demo list when "demo" is true. A missing index of -1
        // leaves the configuration null.
        boolean isDemo = this.getIntent().getBooleanExtra("demo", false);
        Configuration currentConf;
        if (!isDemo) {
            currentConf = (Configuration) getIntent().getSerializableExtra("cofiguration");
        } else {
            int number = getIntent().getIntExtra("demoCofigNumber", -1);
            if (number != -1)
                currentConf = DemoConfigurations.getInstance(App.getContext()).getDemoConfigs().get(number);
            else
                currentConf = null;
        }
        config = currentConf;
        // With no configuration the screen stays empty, since every preference is built inside
        // this block.
        if (currentConf != null) {
            systemPrefs = new PreferenceCategory(this);
            systemPrefs.setTitle(context.getResources().getString(R.string.prefSystemTitle) + " - " + currentConf.getSystem().getName());
            preferenceScreen.addPreference(systemPrefs);
            manager = new SettingsManager(this, currentConf.getSystem());
            // The gate IP and SSID preferences are built before the connection-type preference,
            // because its listener enables or disables both fields. The alarm word and silent-mode
            // fields are also built before the ShowAlarm preference, whose listener toggles them.
            gateIPPref = createIpSourcePref(isDemo);
            gateSSID = createSsidPref(isDemo, currentConf);
            alarmWord = createAlarmWordPref(isDemo, currentConf);
            alarmSoundSilentMode = createAlarmSoundSilentModePref(isDemo, currentConf);
            speakAloudNotifications = createSpeakAloudNotificationsPref(isDemo, currentConf);
            // The order of addPreference calls sets the on-screen order; creation order differs
            // and only matters for the field dependencies noted above.
            systemPrefs.addPreference(createReceiveMessagesPref(isDemo, currentConf));
            systemPrefs.addPreference(createShowAlarmNotificationPref(isDemo, currentConf));
            systemPrefs.addPreference(alarmWord);
            systemPrefs.addPreference(alarmSoundSilentMode);
            systemPrefs.addPreference(speakAloudNotifications);
            systemPrefs.addPreference(createConnectionTypePref(isDemo));
            systemPrefs.addPreference(gateIPPref);
            systemPrefs.addPreference(gateSSID);

        }
    }

    /**
     * Builds the multi-select list of connection kinds, gate and server, with the localized
     * strings as both labels and stored values. The selection is turned into flags by
     * setConnectionTypes.
     */
    private MyMultiSelectListPreference createConnectionTypePref(boolean isDemo) {
        MyMultiSelectListPreference connectionMultyListPref = new MyMultiSelectListPreference(this);
        connectionMultyListPref.setTitle(R.string.ConnDefault);
        connectionMultyListPref.setDialogTitle(R.string.ConnDefault_Title);
        connectionMultyListPref.setEnabled(!isDemo);


        CharSequence[] entries =
                {context.getResources().getString(R.string.conn_gate),
                        context.getResources().getString(R.string.conn_server)};
        CharSequence[] entryValues =
                {context.getResources().getString(R.string.conn_gate),
                        context.getResources().getString(R.string.conn_server)};
        // The initial value set selects both options; the stored selection is given separately as
        // the default value below.
        Set<String> values = new HashSet<String>();
        String[] arrayVal = {context.getResources().getString(R.string.conn_gate),
                context.getResources().getString(R.string.conn_server)};

        Collections.addAll(values, arrayVal);
        connectionMultyListPref.setValues(values);

        connectionMultyListPref.setEntries(entries);
        connectionMultyListPref.setEntryValues(entryValues);
        connectionMultyListPref.setDefaultValue(getStoredConnectionTypes());
        // Summary text comes from the stored flags, not from the values set above, so it reflects
        // what is saved.
        connectionMultyListPref.setSummary(getSummaryForConnectionPref());

        connectionMultyListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is cast to HashSet; setConnectionTypes writes the flags and sets
                // the summary, and returning true lets the preference keep the chosen set.
                setConnectionTypes(preference, (HashSet<String>) newValue);
                return true;
            }
        });
        return connectionMultyListPref;
    }

    /**
     * Checkbox for the ReceiveNotifications setting of this system, read from the system-scoped
     * manager.
     */
    private CheckBoxPreference createReceiveMessagesPref(boolean isDemo, final Configuration currentConf) {
        final CheckBoxPreference getNotifications = new CheckBoxPreference(this);
        getNotifications.setChecked(((Boolean) manager.getSettings(SettingsTabs.ReceiveNotifications)).booleanValue());
        getNotifications.setTitle(context.getResources().getString(R.string.prefGetNotifications));
        getNotifications.setSummary(context.getResources().getString(R.string.prefGetNotificationsSummary));
        getNotifications.setEnabled(!isDemo);
        getNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A fresh manager for the same system writes the value; returning false stops the
                // framework from changing the checkbox, so it is set explicitly.
                SettingsManager manager = new SettingsManager(getBaseContext(), currentConf.getSystem());
                manager.writeSettings(SettingsTabs.ReceiveNotifications, newValue);
                ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                return false;
            }
        });
        return getNotifications;
    }

    /**
     * Checkbox for the ShowAlarm setting; its value also controls whether the alarm word and
     * silent-mode sound preferences can be edited.
     */
    private CheckBoxPreference createShowAlarmNotificationPref(boolean isDemo, final Configuration currentConf) {
        final CheckBoxPreference getNotifications = new
                CheckBoxPreference(this);
        getNotifications.setChecked(((Boolean) manager.getSettings(SettingsTabs.ShowAlarm)).booleanValue());
        getNotifications.setTitle(context.getResources().getString(R.string.prefGetAlarm));
        getNotifications.setSummary(context.getResources().getString(R.string.prefGetNotificationsSummary));
        getNotifications.setEnabled(!isDemo);

        getNotifications
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        SettingsManager manager = new SettingsManager(getBaseContext(), currentConf.getSystem());
                        manager.writeSettings(SettingsTabs.ShowAlarm,
                                newValue);
                        ((CheckBoxPreference) preference)
                                .setChecked((Boolean) newValue);
                        // Uses the alarmWord and alarmSoundSilentMode fields, which onCreate
                        // assigns before this listener can run. Example: unchecking disables both,
                        // and checking re-enables them outside demo mode.
                        alarmWord
                                .setEnabled(!isDemo && (Boolean) newValue);
                        alarmSoundSilentMode
                                .setEnabled(!isDemo && ((Boolean) newValue).booleanValue());
                        return false;
                    }
                });
        return getNotifications;

    }

    /**
     * Checkbox for AlarmSoundSilentMode, editable only outside demo mode while ShowAlarm is on.
     */
    private CheckBoxPreference createAlarmSoundSilentModePref(boolean isDemo, final Configuration currentConf) {
        final CheckBoxPreference getNotifications = new CheckBoxPreference(
                this);
        getNotifications.setChecked(((Boolean) manager.getSettings(SettingsTabs.AlarmSoundSilentMode)).booleanValue());
        getNotifications.setTitle(context.getResources().getString(R.string.prefAlarmSoundSilentMode));
        getNotifications.setSummary(context.getResources().getString(R.string.prefAlarmSoundAtSilentModeSummary));
        getNotifications.setEnabled(!isDemo && (Boolean) manager.getSettings(SettingsTabs.ShowAlarm));

        getNotifications
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // Writes through a new manager and sets the checkbox by hand, since
                        // returning false blocks the framework's own update.
                        SettingsManager manager = new SettingsManager(getBaseContext(), currentConf.getSystem());
                        manager.writeSettings(
                                SettingsTabs.AlarmSoundSilentMode,
                                newValue);
                        ((CheckBoxPreference) preference)
                                .setChecked((Boolean) newValue);
                        return false;
                    }
                });
        return getNotifications;

    }

    /**
     * Checkbox for the speakAloudNotifications setting, handled the same way as the other system
     * checkboxes.
     */
    private CheckBoxPreference createSpeakAloudNotificationsPref(boolean isDemo, final Configuration currentConf) {
        final CheckBoxPreference getNotifications = new CheckBoxPreference(
                this);
        getNotifications.setChecked(((Boolean) manager.getSettings(SettingsTabs.speakAloudNotifications)).booleanValue());
        getNotifications.setTitle(context.getResources().getString(R.string.prefSpeakAloudNotifications));
        getNotifications.setSummary(context.getResources().getString(R.string.prefSpeakAloudNotificationsSummary));
        getNotifications.setEnabled(!isDemo);
        getNotifications
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        SettingsManager manager = new SettingsManager(getBaseContext(), currentConf.getSystem());
                        manager.writeSettings(
                                SettingsTabs.speakAloudNotifications,
                                newValue);
                        ((CheckBoxPreference) preference)
                                .setChecked((Boolean) newValue);
                        return false;
                    }
                });
        return getNotifications;

    }

    /**
     * Text field for the AlarmTag setting, showing the stored tag as its summary; editable only
     * outside demo mode while ShowAlarm is on.
     */
    private EditTextPreference createAlarmWordPref(boolean isDemo, final Configuration currentConf) {
        final EditTextPreference res = new EditTextPreference(this);
        res.setTitle(context.getResources().getString(R.string.prefGetAlarmWord));
        SettingsManager manager = new SettingsManager(getApplicationContext(), currentConf.getSystem());
        res.setSummary((String) manager.getSettings(SettingsTabs.AlarmTag));
        res.setEnabled(!isDemo && ((Boolean) this.manager.getSettings(SettingsTabs.ShowAlarm)).booleanValue());
        res.setDialogTitle(context.getResources().getString(R.string.prefGetAlarmWord));
        // The dialog text is pre-filled only outside demo mode; in demo mode the field is disabled
        // anyway.
        if (!isDemo) {
            SettingsManager managerThis = new SettingsManager(getApplicationContext(), currentConf.getSystem());
            res.setText((String) managerThis.getSettings(SettingsTabs.AlarmTag));
        }
        res.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // An empty entry is stored as the default alarm word resource instead. Example:
                // clearing the field saves and shows that default string as the summary. The
                // method returns false in both modes, so the framework never saves the raw input.
                if (!isDemo) {
                    if (newValue.equals(""))
                        newValue = context.getResources().getString(R.string.prefAlarmWordDefault);

                    SettingsManager settingsManager = new SettingsManager(getApplicationContext(), currentConf.getSystem());
                    settingsManager.writeSettings(SettingsTabs.AlarmTag, newValue);
                    ((EditTextPreference) preference).setText((String) newValue);
                    res.setSummary((String) newValue);
                }
                return false;
            }
        });
        // Selects the whole current text so that typing replaces it; returning false leaves normal
        // click handling in place.
        res.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                res.getEditText().selectAll();
                return false;
            }
        });
        return res;
    }

    /**
     * Plain preference for the gate IP, editable only outside demo mode while the gate connection
     * is in use; a click opens GateIPDialog.
     */
    private Preference createIpSourcePref(boolean isDemo) {
        Preference res = new Preference(this);
        res.setTitle(R.string.prefGateIP_Pref_Title);
        res.setEnabled(!isDemo && ((Boolean) manager.getSettings(SettingsTabs.UseGateConnection)).booleanValue());
        // gateIPPref is assigned before setGateIPSummary, which returns early while the field is
        // null.
        gateIPPref = res;
        setGateIPSummary();

        res.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialogGateIP();
                return false;
            }
        });
        return res;
    }

    /**
     * Text field for the gate SSID of this system, enabled under the same conditions as the gate
     * IP preference.
     */
    private EditTextPreference createSsidPref(boolean isDemo, Configuration currentConf) {
        final EditTextPreference res = new EditTextPreference(this);
        res.setTitle(context.getResources().getString(R.string.prefGateSSIDTitle));
        SettingsManager manager = new SettingsManager(getApplicationContext(), currentConf.getSystem());
        res.setSummary((String) manager.getSettings(SettingsTabs.SSID));
        res.setEnabled(!isDemo && ((Boolean) this.manager.getSettings(SettingsTabs.UseGateConnection)).booleanValue());
        res.setDialogTitle(context.getResources().getString(R.string.prefGateSSIDDialogTitle));
        if (!isDemo) {
            SettingsManager managerThis = new SettingsManager(getApplicationContext(), currentConf.getSystem());
            res.setText((String) managerThis.getSettings(SettingsTabs.SSID));
        }
        res.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                if (!isDemo) {
                    // An empty entry is replaced by the "no SSID" resource string before saving.
                    // After the write, the sender is told the SSID changed for this system's name.
                    if (newValue.equals(""))
                        newValue = context.getResources().getString(R.string.prefGateSSIDNoSSID);
                    SettingsManager settingsManager = new SettingsManager(getApplicationContext(), currentConf.getSystem());
                    settingsManager.writeSettings(SettingsTabs.SSID, newValue);
                    ((EditTextPreference) preference).setText((String) newValue);
                    res.setSummary((String) newValue);
                    sender.updateSSID(currentConf.getSystem().getName());
                }
                return false;
            }
        });

        // Selects all text on click so that a new SSID replaces the old one.
        res.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                res.getEditText().selectAll();
                return false;
            }
        });
        return res;
    }

    /**
     * Turns the two stored connection flags into the set of localized option strings. Example:
     * gate true and server false gives a set holding only the conn_gate string.
     */
    private HashSet<String> getStoredConnectionTypes() {
        HashSet<String> res = new HashSet<String>();
        if ((boolean) manager.getSettings(SettingsTabs.UseGateConnection))
            res.add(context.getResources().getString(R.string.conn_gate));
        if ((boolean) manager.getSettings(SettingsTabs.UseServerConnection))
            res.add(context.getResources().getString(R.string.conn_server));
        return res;
    }

    /**
     * Joins the stored options with ", " in gate-then-server order. Example: both flags on gives
     * "conn_gate, conn_server" as localized, and neither gives the no_conn_summary string.
     */
    private String getSummaryForConnectionPref() {
        String res = "";
        HashSet<String> values = getStoredConnectionTypes();
        if (values.contains(context.getResources().getString(R.string.conn_gate)))
            res = context.getResources().getString(R.string.conn_gate);
        if (values.contains(context.getResources().getString(R.string.conn_server))) {
            if (!res.equals("")) res += ", ";
            res += context.getResources().getString(R.string.conn_server);
        }
        if (res.equals("")) res = context.getResources().getString(R.string.no_conn_summary);
        return res;
    }

    /**
     * Saves the selection as three flags: useDefaultConnection is true when either option is
     * chosen. Example: a set holding only the server string writes useDefaultConnection true,
     * UseGateConnection false and UseServerConnection true.
     */
    private void setConnectionTypes(Preference pref, HashSet<String> values) {
        boolean useGate = values.contains(context.getResources().getString(R.string.conn_gate));
        boolean useServer = values.contains(context.getResources().getString(R.string.conn_server));

        manager.writeSettings(SettingsTabs.useDefaultConnection, useGate || useServer);
        manager.writeSettings(SettingsTabs.UseGateConnection, useGate);
        // The gate IP and SSID fields follow the gate choice at once, so they can only be edited
        // while the gate connection is selected.
        gateIPPref.setEnabled(useGate);
        gateSSID.setEnabled(useGate);
        manager.writeSettings(SettingsTabs.UseServerConnection, useServer);
        // All flags are written before the sender is notified, so it sees the new connection type
        // for this system.
        if (config != null) sender.setSystemConnectionType(config.getSystem().getName());
        // Builds the summary from the new selection with the same rules as
        // getSummaryForConnectionPref.
        String summary = "";
        if (useGate) summary = context.getResources().getString(R.string.conn_gate);
        if (useServer) {
            if (!summary.equals("")) summary += ", ";
            summary += context.getResources().getString(R.string.conn_server);
        }
        if (summary.equals("")) summary = context.getResources().getString(R.string.no_conn_summary);
        pref.setSummary(summary);
    }

    private void showDialogGateIP() {
        Dialog gateIPDialog = new GateIPDialog(this);
        gateIPDialog.show();
    }


    /**
     * Multi-select preference whose setValues hands the superclass a fresh HashSet copy of the
     * given values.
     */
    private class MyMultiSelectListPreference extends MultiSelectListPreference {

        public MyMultiSelectListPreference(Context context) {
            super(context);
        }

        @Override
        public void setValues(Set<String> values) {
            Set<String> set = new HashSet<String>();
            set.addAll(values);
            super.setValues(set);
        }
    }


    /**
     * Shows the stored GateIP, or the auto-search text when it is empty, which is how auto mode is
     * stored.
     */
    private void setGateIPSummary() {
        if (gateIPPref == null) return;
        String userIPSummary = ((String) manager.getSettings(SettingsTabs.GateIP)).equals("") ? this.getResources().getString(R.string.gateIP_auto_search) : (String) manager.getSettings(SettingsTabs.GateIP);
        gateIPPref.setSummary(userIPSummary);
    }


    /**
     * Dialog that chooses between automatic gate discovery and a user-entered local IP, then saves
     * the choice to GateIP.
     */
    private class GateIPDialog extends Dialog {

        /**
         * Self-reference for the anonymous listeners below, where this would mean the listener
         * rather than the dialog.
         */
        GateIPDialog gateIPDialog = this;

        /**
         * Mode and value for the OK handler: "" means auto, the literal "userIP" means the typed
         * address, and any other value is the stored GateIP kept unchanged.
         */
        String gateIP;

        public GateIPDialog(Context context) {
            super(context);
            setTitle(getResources().getString(R.string.prefGateIP_Dialog_Title));
            setContentView(R.layout.dialog_pref_ip_gate);

            final EditText userIP = (EditText) findViewById(R.id.pref_dialog_ip_gate_userIP);
            // Shows a phone-style keypad, and the cursor is placed at the end of the text.
            userIP.setInputType(InputType.TYPE_CLASS_PHONE);
            userIP.setSelection(userIP.getText().length());
            // Tapping the text box switches to user-entered mode and updates both radio buttons by
            // hand, since the code sets each one directly.
            userIP.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gateIP = "userIP";
                    ((RadioButton) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_radioButton_auto)).setChecked(false);
                    ((RadioButton) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_radioButton_userIP)).setChecked(true);
                }
            });

            // Auto-completes common private network prefixes and rejects input that is not a local IP address
            userIP.addTextChangedListener(new TextWatcher() {
                // Last text that passed the checks; rejected input is rolled back to it.
                private String mPreviousText = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable inputIP) {
                    // Auto-completes once the second character is typed. Example: "1" then "9"
                    // gives "19", which becomes "192.168."; "17" becomes "172.16." and "10"
                    // becomes "10.0.". Editing the Editable here calls this method again, nested.
                    if (mPreviousText.length() == 1) {
                        if (inputIP.toString().equals("19")) inputIP.insert(inputIP.length(), "2.168.");
                        if (inputIP.toString().equals("17")) inputIP.insert(inputIP.length(), "2.16.");
                        if (inputIP.toString().equals("10")) inputIP.insert(inputIP.length(), ".0.");
                    }

                    char[] curInputStr = inputIP.toString().toCharArray();

                    int pointCount = 0;
                    for (Character c : curInputStr) {
                        if (c.equals('.')) pointCount++;
                    }

                    // Deleting while fewer than two dots remain resets the whole field. Example:
                    // shortening "192.1" to "192." leaves one dot, so the text becomes "1" and the
                    // accepted text is cleared.
                    if (pointCount < 2 && mPreviousText.length() > inputIP.toString().length()) {
                        mPreviousText = "";
                        inputIP.replace(0, inputIP.length(), "1");
                    }

                    // Text longer than four characters must match the partial local-address
                    // pattern, or it is rolled back to the last accepted text. Shorter text must
                    // match the start pattern, or it is reset to "1".
                    if (inputIP.toString().length() > 4) {
                        if (Constants.PARTIAl_LOCAL_IP_ADDRESS.matcher(inputIP).matches()) mPreviousText = inputIP.toString();
                        else inputIP.replace(0, inputIP.length(), mPreviousText);
                    } else {
                        if (Constants.PARTIAl_START_LOCAL_IP_ADDRESS.matcher(inputIP).matches())
                            mPreviousText = inputIP.toString();
                        else inputIP.replace(0, inputIP.length(), "1");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });

            // The mode is loaded from GateIP, so an empty value starts the dialog in auto mode.
            gateIP = (String) manager.getSettings(SettingsTabs.GateIP);
            App.printDebugLogToConsole(TAG, "GateIPDialog() gateIP = "+gateIP);
            // The text box shows the last auto-detected address in auto mode, or the saved static
            // address otherwise.
            userIP.setText(gateIP.equals("") ? (String) manager.getSettings(SettingsTabs.LastAutoDefinedGateIP) :
                    (String) manager.getSettings(SettingsTabs.StaticIPAddresGate));

            if (gateIP.equals(""))
            {
                ((RadioButton) findViewById(R.id.pref_dialog_ip_gate_radioButton_auto)).setChecked(true);
                ((RadioButton) findViewById(R.id.pref_dialog_ip_gate_radioButton_userIP)).setChecked(false);
            }
            else {
                ((RadioButton) findViewById(R.id.pref_dialog_ip_gate_radioButton_auto)).setChecked(false);
                ((RadioButton) findViewById(R.id.pref_dialog_ip_gate_radioButton_userIP)).setChecked(true);
            }

            // Cancel closes the dialog without writing anything.
            findViewById(R.id.pref_dialog_ip_gate_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gateIPDialog.dismiss();
                }
            });

            findViewById(R.id.pref_dialog_ip_gate_ok).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String userIPStr = ((EditText) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_userIP)).getText().toString();

                    // The typed text is saved as the static address before the mode is checked, so
                    // it is kept even when auto mode is chosen or validation fails.
                    manager.writeSettings(SettingsTabs.StaticIPAddresGate, userIPStr);
                    if (gateIP.equals("userIP")) {
                        // In user mode, only a full local address is accepted. It becomes GateIP,
                        // the summary is refreshed, the sender is told, and the dialog closes;
                        // otherwise an error toast appears and the dialog stays open.
                        if (Constants.FULL_LOCAL_IP_ADDRESS.matcher(userIPStr).matches()) {
                            gateIP = userIPStr;
                            manager.writeSettings(SettingsTabs.GateIP, gateIP);
                            setGateIPSummary();
                            sender.updateStaticGateIp();
                            gateIPDialog.dismiss();
                        }
                        else
                            MivoLinNotificationManager.showErrToast(context, context.getResources().getString(R.string.prefGateIP_incorrect_userIP));
                    } else {
                        // In auto mode this writes an empty GateIP. If the mode was never changed,
                        // it writes back the previously stored value.
                        manager.writeSettings(SettingsTabs.GateIP,gateIP);
                        setGateIPSummary();
                        sender.updateStaticGateIp();
                        gateIPDialog.dismiss();
                    }
                }
            });

            // Tapping the auto row switches to auto mode; the text box keeps its contents.
            findViewById(R.id.pref_dialog_ip_gate_container_auto).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gateIP = "";
                    ((RadioButton) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_radioButton_auto)).setChecked(true);
                    ((RadioButton) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_radioButton_userIP)).setChecked(false);
                }
            });

            // Tapping the user row selects user-entered mode, the same as tapping the text box.
            findViewById(R.id.pref_dialog_ip_gate_container_userIP).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gateIP = "userIP";
                    ((RadioButton) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_radioButton_auto)).setChecked(false);
                    ((RadioButton) gateIPDialog.findViewById(R.id.pref_dialog_ip_gate_radioButton_userIP)).setChecked(true);
                }
            });

        }

    }

}
