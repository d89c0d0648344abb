/*
 * Runs the app's main screen as a state machine over Start, Activation, Login and Working. It
 * shows the start and activation forms, then, once activation, login and loaded configurations are
 * reported through the ClientInterface callbacks, it builds a drill-down from systems to groups to
 * channels out of configurations read from the database. The data object created in startingNoDemo
 * carries commands out: login, activation, connection and channel changes. Static fields keep the
 * context, the progress dialog and the data object across recreation. Child screens are started
 * for result and handled by request code in onActivityResult.
 */
package com.Mivolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.Mivolin.components.DaemonThread;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.database.DataBaseConverter;
import com.Mivolin.gui.CameraTestActivity;
import com.Mivolin.gui.ControllersActivity;
import com.Mivolin.gui.ListBuilder;
import com.Mivolin.gui.NetworkDevicesActivity;
import com.Mivolin.gui.NetworkDevicesActivity_UdpActivation;
import com.Mivolin.gui.NetworkDevicesActivity_UdpSetHomeNetwork;
import com.Mivolin.gui.NetworkDevicesSelectActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.SlidingMenuManager;
import com.Mivolin.gui.VoiceActivity;
import com.Mivolin.gui.VoiceCommandsSettingsActivity;
import com.Mivolin.gui.dialogs.AboutDialog;
import com.Mivolin.gui.dialogs.AbstractDialog;
import com.Mivolin.gui.dialogs.AnalogOutChannelDialog;
import com.Mivolin.gui.dialogs.CertificateFailedDialog;
import com.Mivolin.gui.dialogs.CircleServiceDialog;
import com.Mivolin.gui.dialogs.ConnSelActivity;
import com.Mivolin.gui.dialogs.HackerAttackDialog;
import com.Mivolin.gui.dialogs.InetAbsentAtActivationDialog;
import com.Mivolin.gui.dialogs.InetAbsentAtStartDialog;
import com.Mivolin.gui.dialogs.InputValChannelDialog;
import com.Mivolin.gui.dialogs.InputValuesListChannelDialog;
import com.Mivolin.gui.dialogs.NeedUpdateAppDialog;
import com.Mivolin.gui.dialogs.NoSystemDialog;
import com.Mivolin.gui.dialogs.ProgressServiceDialog;
import com.Mivolin.gui.dialogs.SecurityActivity;
import com.Mivolin.gui.dialogs.SeveralButtonsActivity;
import com.Mivolin.gui.dialogs.SystemsNotLoadedDialog;
import com.Mivolin.gui.dialogs.UnknownChannelDialog;
import com.Mivolin.gui.listeners.AnalogFullListener;
import com.Mivolin.gui.listeners.HsvListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.listeners.OnConnectionStateListener;
import com.Mivolin.gui.listeners.OnGroupsInterfaceClickListener;
import com.Mivolin.gui.preferences.Preferences;
import com.Mivolin.gui.preferences.PreferencesSystem;
import com.Mivolin.gui.viewitems.advanced.AnalogFull;
import com.Mivolin.gui.viewitems.advanced.ComplexEditText;
import com.Mivolin.gui.viewitems.advanced.HSVBACK;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.DemoConfigurations;
import com.Mivolin.model.data.ExceptionMessages;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.ColorOut;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.InputVal;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.channels.UnknownChannel;
import com.Mivolin.model.data.channels.ValuesList;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.GroupsInterface;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.emulators.DataClassEmulator;
import com.Mivolin.permissions.PermissionsHelper;
import com.Mivolin.security.Security;
import com.Mivolin.security.managers.PreferencesManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.AppPermissionsHelper;
import com.Mivolin.utils.Checker;
import com.Mivolin.voice.VoiceAssistant;
import com.Mivolin.voice.VoiceControlCommand;
import com.Mivolin.voice.VoiceDBManager;
import com.Mivolin.voice.VoiceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the client callbacks along with the listeners for channel changes, group taps, the
 * colour picker, the full analog view and the activation code field. The lists built by
 * ListBuilder and the edit field therefore report back to this one instance.
 */
public class MainActivity extends AppCompatActivity implements ClientInterface,
        OnChanellStateChangedListener, OnGroupsInterfaceClickListener,
        HsvListener, AnalogFullListener,
        ComplexEditText.OnComplexEditTextFlushed {

    /**
     * Request codes for ActivityCompat.requestPermissions, matched in onRequestPermissionsResult.
     * Each permission has a plain code and an after-rationale code, so a denial that follows the
     * explanation dialog only shows a toast instead of explaining again.
     */
    private static final byte PERMISSIONS_CAMERA = 51;
    private static final byte PERMISSIONS_CAMERA_AFTER_RATIONAL = 52;
    private static final byte PERMISSIONS_LOCATION = 53;
    private static final byte PERMISSIONS_LOCATION_AFTER_RATIONAL = 54;
    private static final byte PERMISSIONS_RECORD_AUDIO = 55;
    private static final byte PERMISSIONS_RECORD_AUDIO_AFTER_RATIONAL = 56;
    /**
     * Request code for the app details settings screen opened after a never-ask-again denial.
     * onActivityResult has no case for it, so returning from settings changes nothing here.
     */
    private static final byte APP_SETTINGS_FOR_PERMISSION = 100;
    /**
     * Request codes for child screens started with startActivityForResult. onActivityResult
     * switches on these values, so each one must stay distinct from the others and from the
     * permission codes above.
     */
    final private int CAMERA_ACTIVITY_ID = 1;
    final private int SETIINGS_ACTIVITY_ID = 2;
    final private int SEL_CONN_TYPE_ACTIVITY_ID = 3;
    final private int SSID_DIALOG_ACTIVITY_ID = 5;
    final private int SECURITY_DIALOG_ACTIVITY = 6;
    final private int NO_SYSTEM_DIALOG_ACTIVITY = 7;
    final private int HACKER_ATTACK_DIALOG_ACTIVITY = 8;
    final private int INET_ABSENT_AT_START_DIALOG_ACTIVITY = 9;
    final private int CERT_FAILED_DIALOG_ACTIVITY = 10;
    final private int NEED_UPDATE_APP_DIALOG_ACTIVITY = 11;
    final private int SYSTEMS_NOT_LOADED_DIALOG_ACTIVITY = 12;
    final private int SEVERAL_BUTTONS_ACTIVITY = 13;
    final private int UNKNOWN_CHANNEL_DIALOG_ACTIVITY = 14;
    final private int SETTINGS_SYSTEM_ACTIVITY_ID = 15;
    final private int ABOUT_DIALOG_ACTIVITY_ID = 16;
    final private int NETWORK_DEVICES_ACTIVITY_ID = 17;
    final private int INET_ABSENT_AT_ACTIVATION_DIALOG_ACTIVITY_ID = 18;
    final private int VOICE_LISTENING_ACTIVITY_ID = 19;
    final private int VOICE_COMMANDS_SETTINGS_ACTIVITY_ID = 20;
    final private int CONTROLLERS_ACTIVITY_ID = 21;
    final private int NETWORK_DEVICES_ACTIVATION_UDP_ACTIVITY_ID = 22;
    final private int NETWORK_DEVICES_SET_HOME_NETWORKS_UDP_ACTIVITY_ID = 23;
    final private int NETWORK_DEVICES_SELECT_ACTIVITY_ID = 24;
    /**
     * Window in milliseconds for the second Back press that exits. For example, a first press at
     * t=10000 stores backPressedTime, and a second press before t=15000 calls off().
     */
    final private int DOUBLE_PRESSED_BACK_TIMEOUT = 5000;
    private static final String TAG = "1m_MainActivity";
    private static final String TAG_LOG = "MainActivity ";
    /**
     * True while demo configurations are shown. It is static so it survives recreation. It decides
     * whether getData returns null and whether channel views are enabled without a live
     * connection.
     */
    private static boolean demo;
    /**
     * Set to the current instance in onCreate. Static helpers such as
     * getOnlyNotEmptyGroupAndSortThem read string resources through it, so they work only after
     * onCreate has run.
     */
    private static Context context;
    /**
     * The progress dialog on screen, either a spinner or a progress bar. It is static so onResume
     * can show it again after recreation, and each dismiss path in this class also sets it back to
     * null.
     */
    private static AbstractDialog dialog;
    /**
     * Link to the service side, created by getData in startingNoDemo. It is null in demo mode, and
     * many calls here use it without a null check.
     */
    private static DataAbstractClass data;
    /**
     * Armed by the first Back press in onFirstOfDoubleClickForExit. It is cleared when the window
     * expires or when a press navigates somewhere; a second press while it is armed exits.
     */
    private boolean back = false;
    /**
     * Counts server configuration requests made because the database was empty. It is static and
     * only ever incremented, so in one process only the first empty load retries; later empty
     * loads open SystemsNotLoadedDialog.
     */
    private static byte attemptsGetConfigurationFromServer;
    /**
     * Index of the chosen demo configuration, or -1 when none is chosen. Settings screens receive
     * it in demo mode instead of a configuration.
     */
    private int demoConfigNumber = -1;
    /**
     * Set by every Back press and cleared in showStart. setAllConfigs checks it so that, after the
     * user backs out, the default or only system is not opened again automatically.
     */
    private boolean wasPressedBack = false;
    private SharedPreferences sp;
    /**
     * Channel value dialogs are kept in static fields so that incoming channel updates can refresh
     * the one currently open for the same channel ID.
     */
    private static AnalogOutChannelDialog analogOutChannelDialog;
    private static InputValChannelDialog inputValChannelDialog;
    private static InputValuesListChannelDialog inputValuesListChannelDialog;
    /**
     * container holds whatever ListBuilder produced. In the tablet layout it holds a split view,
     * whose left and right panes are kept in the two sub-containers.
     */
    private LinearLayout container, leftSubContainer, rightSubContainer;
    /**
     * Set by onFullAnalog. While it is true, Back redraws the current group's channels instead of
     * navigating up.
     */
    private boolean color;// Открыт полноэкранный вид канала
    /**
     * Source list and index for filling the sliding menu. Systems are added one at a time, and
     * each onSystemAdded callback advances the index.
     */
    private ArrayList<Configuration> configsForSlidingMenu;
    private int currentSystemForSlidingMenuNumber;
    /**
     * Static guard for the one-at-a-time add chain. If new configurations arrive while the chain
     * runs, the second flag makes onSystemAdded restart the chain once after it finishes.
     */
    private static boolean addingSystemToSlidingMenuRunning;
    private static boolean needSetSystemsToSlidingMenuOneMoreTime;
    /**
     * Chooses between phone layouts and split tablet layouts. onCreate sets it to false and only
     * onConfigurationChanged sets it, to true in landscape on a large screen. It is separate from
     * isTablet(Context), which reads the screen size.
     */
    private boolean isTablet;
    /**
     * Set once configurations were found in the database after login. showWorking draws nothing
     * until it is true. It is saved in and restored from the instance state.
     */
    private volatile boolean isConfigurationLoaded = false;
    /**
     * Flags that stop a second security, several-buttons or unknown-channel screen from opening.
     * Each is cleared in onActivityResult when its screen returns.
     */
    private boolean isSecurityDialogOpen;
    private boolean isSeveralButtonsInputDialogOpen;
    private boolean isUnknownChannelDialogOpen;
    /**
     * Records which action asked for the microphone: true opens the voice commands settings once
     * granted, false starts voice listening.
     */
    private boolean isShowVoiceCommandsSettingsActivityAferPermissionGranted;
    /**
     * Set when ConnSelActivity is opened. While it is true, connectToSystemOrShowSelConnAct
     * connects with the computed type instead of opening the chooser again.
     * handleSelConnActivityResult clears it.
     */
    private static boolean isShowSelConnActAlreadyShowed;
    /**
     * Points at the resumed instance and is null while paused. The channel value dialogs are
     * created with it as their owner.
     */
    public static MainActivity mainActivity;
    /**
     * When true, onStop tells data to work in the background. Code that opens a child screen sets
     * it false first, so leaving for that screen is not treated as going to the background.
     * onStart sets it true again.
     */
    private static boolean backgroundWorkByOnStopMainActivity = true;
    /**
     * Set by onPingFromService and polled by the ping thread in startingNoDemo to learn whether a
     * running service answered.
     */
    private static boolean isPingFromService;
    private long backPressedTime;
    /**
     * Passed to every ListBuilder.build call in this class.
     */
    private Typeface typeface; // Шрифт для всех элементов активити
    /**
     * Views of the channels on screen, filled by createChannels in the phone layout and cleared
     * when leaving a group. Enable, waiting and value updates look channels up in this list.
     */
    private List<ChannelView> currentChannels;  //Каналы условно текущей открытой группы
    /**
     * Group whose channels are shown, or null while the system list or a group list is shown. It
     * is restored from saved state and reopened by showWorking.
     */
    private Group currentGroup;
    /**
     * Set at the start of each navigating Back press and cleared on the exit paths. If it is still
     * true at the end, the container plays the rotate animation.
     */
    private boolean needAnimWhileOnBackPressed;
    /**
     * Receiver registered while the several-buttons screen is open. It is unregistered when that
     * screen returns or in onDestroy.
     */
    private BroadcastReceiver brSeveralButtons;
    private SlidingMenuManager slidingMenuManager;
    /**
     * Current screen. It drives resumeState, the Back handling and onConfigurationLoaded, and it
     * is saved in the instance state.
     */
    private State state;
    /**
     * Configuration of the system that is shown or connected. The field is volatile, so writes are
     * visible to the worker threads started here. updateConfigFromDB, getConfigBySystemName and
     * the connection code replace it.
     */
    private volatile Configuration config;
    /**
     * All configurations. Besides getConfigsFromDB and setAllConfigs, every call to
     * getConfigBySystemName reloads this list from the database.
     */
    private volatile ArrayList<Configuration> configs;

    /**
     * Entry point. A fresh launch drops any static dialog left from before. Singletons are wired
     * to this instance. The stored activation flag then picks the path: not activated shows the
     * start screen; activated runs the non-demo start, which binds to the service and rebuilds or
     * restores the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addLog(TAG_LOG + "onCreate ");
        // With saved state the static dialog is kept, so onResume or the restore in startingNoDemo
        // can bring it back.
        if (savedInstanceState == null)
            dialog = null;

        context = this;
        // Must run before any code that reads the resource constants it loads.
        ConstFromResources.getInstance().init(context);
        slidingMenuManager = SlidingMenuManager.getInstance();
        slidingMenuManager.setMainActivity(this);
        color = false;
        // Starts in the phone layout; only onConfigurationChanged can switch to the tablet layout.
        isTablet = false;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        App.setState(App.AppState.Controlling);
        if (isTablet)
            App.addLog(TAG_LOG + "onCreate " + getResources().getString(R.string.MainActivity_onCreate_DeviceTablet));
        else
            App.addLog(TAG_LOG + "onCreate " + getResources().getString(R.string.MainActivity_onCreate_DevicePhone));

        // The stored ActivationState chooses the first screen. It is false before activation and
        // after showActivation writes false.
        boolean activationState = (Boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.ActivationState);
        if (!activationState) {
            App.addLog(TAG_LOG + "onCreate " + getResources().getString(R.string.MainActivity_onCreate_DeviceStartScreenShowing));
            showStart(savedInstanceState);
        } else {
            demo = false;
            App.addLog(TAG + "onCreate " + getResources().getString(R.string.MainActivity_onCreate_StartNoDemoMode));
            startingNoDemo(savedInstanceState);
        }

        // Runs on every creation, whichever screen is shown.
        checkNewAppVersionAtMarket();
    }

    /**
     * Hands the store version check to Checker, which notifies the user when a newer version
     * exists.
     */
    private void checkNewAppVersionAtMarket() {
        Checker.checkNewVersionOfAppAtMarketAndNotifyUserIfIsNewVersion();
    }

    /**
     * Resets the background flag each time the screen becomes visible, so the next onStop counts
     * again, and tells data it has focus.
     */
    @Override
    public void onStart() {
        super.onStart();
        backgroundWorkByOnStopMainActivity = true;
        if (data != null)
            data.onFocusWork();

        // Records that the activity is visible. onStop and off write the opposite pair.
        saveStartDataToPref();
    }

    /**
     * While the activity is visible, a notification need not start it and the service may restart
     * it. The two keys are flipped back in onStop and off.
     */
    private void saveStartDataToPref() {
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("notif_need_to_start_mainactivity", false);
        ed.putBoolean("service_need_to_restart_mainactivity", true);
        ed.apply();
    }

    /**
     * Republishes this instance in mainActivity, which onPause clears. It also refreshes config
     * from the database by name and shows again any dialog that was kept across recreation.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity = this;
        updateConfigFromDB();
        SlidingMenuManager.showContent();
        if (dialog != null)
            showDialog(dialog);
    }

    /**
     * Posts show() to the UI thread, so callers on any thread can use it.
     */
    private void showDialog(final AbstractDialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * One-button alert used for activation errors. Its button only dismisses it.
     */
    private void showDialogOkButton(String title, String text) {
        AlertDialog.Builder buildDialog = new AlertDialog.Builder(context);
        buildDialog.setTitle(title);
        buildDialog.setMessage(text);
        buildDialog.setCancelable(true);
        buildDialog.setPositiveButton(context.getResources().getString(R.string.activationFailedDialogButton),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = buildDialog.create();
        alertDialog.show();
    }


    /**
     * Clears mainActivity while paused. It also dismisses the progress dialog through stopDialog,
     * which sets the static field to null.
     */
    @Override
    public void onPause() {
        super.onPause();
        mainActivity = null;
        stopDialog(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Data switches to background work only when this stop was not caused by one of the
        // activity's own child screens.
        if (data != null && backgroundWorkByOnStopMainActivity)
            data.onBackgroundWork();
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("notif_need_to_start_mainactivity", true);
        ed.putBoolean("service_need_to_restart_mainactivity", false);
        ed.apply();
    }


    /**
     * Unregisters the several-buttons receiver if it is still held. An IllegalArgumentException
     * means it was already gone and is only logged. The audio mode is reset to normal with the
     * speaker off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (brSeveralButtons != null) {
            try {
                unregisterReceiver(brSeveralButtons);
            } catch (IllegalArgumentException e) {
                App.addLog(TAG_LOG + "onDestroy() Exception = " + e);
            }
            brSeveralButtons = null;
        }
        AudioManager audioManager;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Called from outside with a system name, or with the marker string that clears the selection.
     * The lookup reloads configs from the database. currentGroup is dropped when the found name
     * differs from the requested one; for example, an unknown name "X" gives config null, the name
     * compares as "" and the group is reset. An empty requested name keeps the group.
     */
    @Override
    public void setConfig(String systemName) {
        if (systemName.equals("_systemName_config_to_null_")) {
            config = null;
            currentGroup = null;
        } else {
            config = getConfigBySystemName(systemName);
            String configSystemName = config == null ? "" : config.getSystem().getName();
            // Если происходит смена текущей системы, то currentGroup сбрасывается.
            if (!configSystemName.equals(systemName) && !systemName.equals("")) {
                currentGroup = null;
            }
        }
    }

    // Возвращает интерфейс к предыдущему состоянию
    private void resumeState(Bundle savedInstanceState) {
        // A state that was never saved falls back to Start, which also disconnects all systems and
        // forgets the configurations.
        if (state == null) {
            state = State.Start;
        }
        App.addLog(TAG_LOG + "resumeState() " + getResources().getString(R.string.MainActivity_ResumeState_LastState) + state.name());
        switch (state) {
            case Start:
                showStart(savedInstanceState);
                break;
            case Login:
                showLogin();
                break;
            case Activation:
                showActivation();
                break;
            case Working:
                showWorking();
                break;
        }
    }

    // Открывет интерфейс для функционирующего приложения
    private void showWorking() {
        // Builds the working screen in steps: lay out the systems, pick the system to show (a
        // connected or connecting one beats the default system), connect or open the connection
        // chooser, then reopen the previous group or the system's group list. Any exception is
        // logged and leaves the screen as far as it got.
        try {
            state = State.Working;

            App.addLog(TAG_LOG + "showWorking() "
                    + getResources().getString(R.string.MainActivity_ResumeState_LastState) + isConfigurationLoaded);

            // Until configurations were found after login, nothing is drawn. onConfigurationLoaded
            // sets the flag and then calls this method again.
            if (!isConfigurationLoaded) {
                return;
            }

            showSystems();
            getSystemsFromConfigsAndShowThem();
            SettingsManager settingsManager = new SettingsManager(getBaseContext());
            boolean isAlreadyConnected = false;
            boolean useDefaultSystem = (Boolean) settingsManager.getSettings(SettingsTabs.UseDefaultSystem);
            // Counts as already connected when a gate or server link is up, or when an attempt is
            // running, which shows as a non-empty try-connect name.
            if (App.isConnectedToSystemByGate() ||
                    App.isConnectedToSystemByServer() || !App.getTryConSystemName().equals("")) {
                isAlreadyConnected = true;
            }
            App.addLog(TAG_LOG + "showWorking() " + "default system = "
                    + getResources().getString(R.string.MainActivity_ShowWorking_UseDefaultSystem) + useDefaultSystem
                    + ", isAlreadyConnectedOrConnectingToAnySystem = " + isAlreadyConnected);
            // The default system applies only when it is enabled, nothing is connected or
            // connecting, and configs exist. When no name matches, the loop ends with current
            // equal to the size; for example, three configs and no match leave current at 3.
            if (useDefaultSystem && (!isAlreadyConnected) && configs != null) {
                String sysName = settingsManager.getSettings(SettingsTabs.DefaultSystem).toString();
                App.addLog(TAG_LOG + "showWorking() defaultSystemName = " + sysName);
                boolean isDefaultSystemAvailable = true;
                int current;
                for (current = 0; current < configs.size(); current++) {
                    if (configs.get(current).getSystem().getName().toString().equals(sysName)) {
                        config = configs.get(current);
                        break;
                    }
                }

                // A loop index that reached the size means the stored default system is not among
                // the configurations.
                if (current >= configs.size()) {
                    isDefaultSystemAvailable = false;
                }

                App.addLog(TAG_LOG + "showWorking() "
                        + getResources().getString(R.string.MainActivity_ShowWorking_IsDefSysytemAvailable)
                        + isDefaultSystemAvailable + ", isAlreadyConnectedOrConnectingToAnySystem = " + isAlreadyConnected);
                // A default system missing from the configurations is switched off and its name
                // cleared in settings, so later starts do not look for it again.
                if (isDefaultSystemAvailable && !isAlreadyConnected) {
                    createGroups(config);
                } else if (!isDefaultSystemAvailable) {
                    settingsManager.writeSettings(SettingsTabs.UseDefaultSystem, false);
                    settingsManager.writeSettings(SettingsTabs.DefaultSystem, "");
                    config = null;
                }
            }
            // An active or pending connection overrides the default system. The connected name
            // wins, otherwise the try-connect name is used.
            if (isAlreadyConnected) {
                String systemName = !App.getConSystemName().equals("") ? App.getConSystemName() : App.getTryConSystemName();
                config = getConfigBySystemName(systemName);
                if (config != null)
                    App.addLog(TAG_LOG + "showWorking() " + "set config = " + config.getSystem().getName());
            }
            if (config == null) {
                App.addLog(TAG_LOG + "showWorking() " + getResources().getString(R.string.MainActivity_ShowWorking_ConfigNull));
                return;
            }
            // connectToSystemOrShowSelConnAct reloads config by name and may stop a previously
            // used system before the group list is built below.
            connectToSystemOrShowSelConnAct(config.getSystem().getName(), false);
            if (currentGroup != null) {
                App.addLog(TAG_LOG + "showWorking() " + getResources().getString(R.string.MainActivity_ShowWorking_call_onGroupClick_currentGroup));
                onGroupClick(currentGroup); // Та же группа
            } else {
                App.addLog(TAG_LOG + "showWorking() " + getResources().getString(R.string.MainActivity_ShowWorking_call_onGroupClick_system));
                onGroupClick(config.getSystem());
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showWorking() exception = " + e);
        }
    }

    /**
     * Called from the sliding menu. When the menu picks a system other than the one in config, the
     * system list is redrawn first; then the connection goes ahead or the chooser opens.
     */
    public void onCommandFromMenuForSystemConnection(String systemName) {
        App.addLog(TAG_LOG + "onCommandFromMenuForSystemConnection() systemName = " + systemName);
        String configSysName = config == null ? "" : config.getSystem().getName();
        // Если происходит смена текущей системы, то обрабатываем смену ...
        if (!configSysName.equals(systemName)) {
            getSystemsFromConfigsAndShowThem();
        }

        this.connectToSystemOrShowSelConnAct(systemName, false);
    }

    /**
     * Loads configs from the database when missing. The system list is drawn only when there are
     * two or more systems; with one or none the current content stays.
     */
    private void getSystemsFromConfigsAndShowThem() {
        if (configs == null) {
            getConfigsFromDB();
        }

        if (configs != null && configs.size() > 1) {
            List<GroupsInterface> systems = getSystemsFromConfigs();
            createSystems(systems);
        }
    }

    /**
     * Keeps the order of configs and expects configs to be non-null.
     */
    private List<GroupsInterface> getSystemsFromConfigs() {
        List<GroupsInterface> systems = new ArrayList<>();
        for (Configuration configuration : configs) {
            systems.add(configuration.getSystem());
        }

        return systems;
    }

    /**
     * Tears down a system's link: marks it disconnected in the menu, sets data's connection type
     * to NoConn, clears the user-started flag and stores the name before data stops it. The stored
     * name lets connectToSystemOrShowSelConnAct stop this system when another one is chosen later.
     */
    public void stopSystem(String prevSystemConnected) {
        App.addLog(TAG_LOG + "stopSystem() prevSystemConnected = " + prevSystemConnected);
        slidingMenuManager.disconnectSystem(prevSystemConnected);
        data.setConnectionType(ConnectionTypes.NoConn.toString());
        App.setUserSetConnectionToSystem(false);
        savePreventSystemNameToPreferences(prevSystemConnected);
        data.stopSystem(prevSystemConnected);
    }

    /**
     * connectToSystemOrShowSelConnAct reads this name back; when its target differs from it, that
     * system is stopped first.
     */
    private void savePreventSystemNameToPreferences(String prevSystemConnected) {
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("service_prevent_system_name", prevSystemConnected);
        ed.apply();
    }

    /**
     * Opens the security screen with the names and values of the security and alarm channels. The
     * open flag blocks a second screen and is cleared in onActivityResult. The name lookup runs
     * before the flag check and reloads configs from the database.
     */
    public void showSecurity(String systemSecurityName) {
        Configuration systemConfig = getConfigBySystemName(systemSecurityName);
        if (isSecurityDialogOpen) {
            return;
        }
        Intent securityDialog = new Intent(getThis(), SecurityActivity.class);
        securityDialog.putExtra("security_title", systemConfig.getSystem().getSecurity().getSecurityStatus().getName());
        securityDialog.putExtra("security_state", systemConfig.getSystem().getSecurity().getSecurityStatus().getValue());
        securityDialog.putExtra("alarm_title", systemConfig.getSystem().getSecurity().getAllertStatus().getName());
        securityDialog.putExtra("alarm_state", systemConfig.getSystem().getSecurity().getAllertStatus().getValue());
        isSecurityDialogOpen = true;
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(securityDialog, SECURITY_DIALOG_ACTIVITY);
    }

    /**
     * The state and the loaded flag are always saved. Configurations and the group are saved only
     * outside demo mode. A dialog still present is dismissed and saved so that startingNoDemo can
     * read it back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("state", state);
        savedInstanceState.putBoolean("isConfigurationLoaded", isConfigurationLoaded);
        if (!demo) {
            if (config != null) {
                savedInstanceState.putSerializable("config", config);
            }
            if (configs != null) {
                savedInstanceState.putSerializable("configs", configs);
            }
            if (currentGroup != null) {
                savedInstanceState.putSerializable("group", currentGroup);
                Group group = (Group) savedInstanceState.getSerializable("group");
            }
        }
        // onPause usually clears dialog before this point, so the dialog is saved only when one
        // still exists at save time.
        if (dialog != null) {
            dialog.dismiss();
            savedInstanceState.putSerializable("dialog", dialog);
        }
    }

    // Окно логина
    private void showLogin() {
        // Any progress dialog is dropped before the login layout replaces the current content.
        stopDialog(true);
        App.addLog(TAG_LOG + "showLogin() start");
        // Задаём текущее состояние интерфейса
        state = State.Login;
        setContentView(R.layout.login);

        // Подключам обработчик к кнопке входа в систему (передаём данные для верификации)
        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login and password are trimmed before sending. The answer comes back through
                // loginAnswer.
                String login = ((EditText) findViewById(R.id.login)).getText().toString().trim();
                String pass = ((EditText) findViewById(R.id.pass)).getText().toString().trim();
                Boolean remember = ((CheckBox) findViewById(R.id.remember)).isChecked();
                // If configs were never loaded, they are read from the database first. An empty
                // result shows the loading spinner while the login runs.
                if (configs == null) {
                    getConfigsFromDB();
                    if (configs.size() == 0) {
                        showDialog(context.getResources().getString(R.string.dialogLoadingConfiguration));
                    }
                }
                App.addLog(TAG_LOG + "showLogin() onClick() call onLogin() in service");
                data.onLogin(login, pass, remember);
            }
        });
    }

    // Окно начала работы приложения (кнопки выбор сайта, ввод и демо)
    private void showStart(final Bundle savedInstanceState) {
        // Resets to the first screen: disconnects all systems and forgets the configurations, the
        // system and the group. Clearing wasPressedBack lets the default-system jump work again.
        App.disconnectFromAllSystems();
        state = State.Start;
        wasPressedBack = false;
        configs = null;
        config = null;
        currentGroup = null;
        setContentView(R.layout.start);

        // Подключаем обрабработчик нажатия сайт
        findViewById(R.id.site).setOnClickListener(new View.OnClickListener() {
            // Opens the product site from a resource URL in whatever app handles ACTION_VIEW.
            public void onClick(View v) {
                App.addLog(TAG_LOG + "showStart() siteButton has been clicked, go to site");
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(context.getResources().getString(R.string.reference_host)));
                startActivity(intent);
            }
        });

        // Подключаем обрабработчик нажатия ввод
        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login button: leaves demo mode, runs the non-demo start, which creates data and
                // starts or pings the service, and then shows the activation form.
                demo = false;
                App.addLog(TAG_LOG + "showStart() loginButton has been clicked, call startingNoDemo()");
                startingNoDemo(savedInstanceState);
                showActivation();
            }
        });

        // Подключаем обрабработчик нажатия демо
        findViewById(R.id.demo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Demo button. The flag must be set before startingDemo, because the views it
                // builds read it.
                demo = true;
                App.addLog(TAG_LOG + "showStart() demoButton has been clicked, call startingDemo()");
                startingDemo();
            }
        });
    }

    /**
     * Puts the app into the unactivated state before a code is entered: clears the stored root and
     * working certificates and keys, replaces the service's security object, writes
     * ActivationState and LoginState as false, forgets the configurations and clears
     * notifications. The QR and activate buttons then lead to the camera or to runActivation.
     */
    public void showActivation() {
        App.addLog(TAG_LOG + "showActivation()");

        // отменяем сохр сертифик из предыд регистрации перед рег-цией в системе
        PreferencesManager preferenceManager = new PreferencesManager(context);
        preferenceManager.clearRootCertificate();
        preferenceManager.clearRootPrivateKey();
        preferenceManager.clearWorkingCertificate();
        preferenceManager.clearWorkingPrivateKey();
        DataFacade.security = new Security(context, false);

        SettingsManager settingsManager = new SettingsManager(getApplicationContext());
        settingsManager.writeSettings(SettingsTabs.ActivationState, false);
        settingsManager.writeSettings(SettingsTabs.LoginState, false);

        // Set before the layout changes, so Back during activation returns to the start screen.
        state = State.Activation;
        config = null;
        configs = null;
        MivoLinNotificationManager mgr = MivoLinNotificationManager.getInstance(context);
        mgr.onDestroy();
        setContentView(R.layout.activation);
        // Обработчик нажатия QR код
        findViewById(R.id.qr).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The camera permission gates the QR scanner. Without it, the request path opens
                // the scanner through onGrantedPermission_Camera once the permission is granted.
                if (AppPermissionsHelper.isPermissionGranted(App.getContext(), android.Manifest.permission.CAMERA)) {
                    showStartActivation();
                } else {
                    requestPermissionWithRationaleIfNecessary(android.Manifest.permission.CAMERA);
                }
            }
        });

        // Обработчик нажатия активировать
        findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.addLog(TAG_LOG + "showActivation() activateButton has been clicked");
                tryRunActivation();
            }
        });
    }

    /**
     * Opens the QR scanner, whose result returns under CAMERA_ACTIVITY_ID. The background flag is
     * cleared first so leaving for the camera does not count as backgrounding.
     */
    private void showStartActivation() {
        App.addLog(TAG_LOG + "showStartActivation() start CameraActivity");
        Intent intent = new Intent(getThis(), CameraTestActivity.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(intent, CAMERA_ACTIVITY_ID);
        // Calling onPause directly dismisses the progress dialog and clears mainActivity right
        // away.
        onPause();
    }

    /**
     * Activation needs an allowed internet connection. Without one, an explanation dialog opens,
     * and its answer (close, back to start, retry, or allow mobile data and retry) is handled in
     * onActivityResult.
     */
    private void tryRunActivation() {
        if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {
            App.addLog(TAG_LOG + "showActivation() call runActivation()");
            runActivation();
        } else {
            App.addLog(TAG_LOG + "showActivation() " + context.getResources().getString(R.string.notifNoAllowedInternetConnection));
            Intent inetAbsentDialog = new Intent(getThis(), InetAbsentAtActivationDialog.class);
            backgroundWorkByOnStopMainActivity = false;
            startActivityForResult(inetAbsentDialog, INET_ABSENT_AT_ACTIVATION_DIALOG_ACTIVITY_ID);
        }
    }

    /**
     * Reads the full code from the composite field. A badly formatted code shows an error and
     * redraws the activation form, which clears the field. A valid code shows the activation
     * spinner and goes to data, whose answer arrives through activateAnswer.
     */
    private void runActivation() {
        String code = ((ComplexEditText) findViewById(R.id.code)).getSumText();
        boolean isCodeFormatCorrect = Checker.isFormatOfActivationCodeCorrect(code);
        App.addLog(TAG_LOG + "runActivation() code=" + code + "; correct format = " + isCodeFormatCorrect);
        if (!isCodeFormatCorrect) {
            showDialogOkButton(context.getResources().getString(R.string.Error),
                    context.getResources().getString(R.string.activationQRCodeFormatIncorrect));
            showActivation();
        } else {
            showDialog(context.getResources().getString(R.string.dialogActivation));
            data.onActivation(code);
        }
    }

    /**
     * Menu entry for voice tags. It records that the settings screen, not listening, should open
     * once the microphone permission is granted.
     */
    public void onMenuVoiceTagsClicked() {
        if (AppPermissionsHelper.isPermissionGranted(App.getContext(), android.Manifest.permission.RECORD_AUDIO)) {
            showVoiceCommandsSettingsActivity();
        } else {
            isShowVoiceCommandsSettingsActivityAferPermissionGranted = true;
            requestPermissionWithRationaleIfNecessary(android.Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Opens the voice command settings screen; its result code has no case in onActivityResult.
     */
    private void showVoiceCommandsSettingsActivity() {
        Intent intent = new Intent(getThis(), VoiceCommandsSettingsActivity.class);
        startActivityForResult(intent, VOICE_COMMANDS_SETTINGS_ACTIVITY_ID);
    }

    /**
     * Tells the user that voice tags are set elsewhere. The positive button opens the web cabinet
     * page; the negative button only closes the dialog.
     */
    private void showSetVoiceTagDeprecatedDialog() {
        AlertDialog.Builder buildDialog = new AlertDialog.Builder(context);
        buildDialog.setTitle(context.getResources().getString(R.string.userVoiceTagsUsingBannedDialogTitle));
        buildDialog.setMessage(context.getResources().getString(R.string.userVoiceTagsUsingBannedDialogText));
        buildDialog.setPositiveButton(context.getResources().getString(R.string.userVoiceTagsUsingBannedDialogButtonPositive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        App.addLog(TAG_LOG + "showSetVoiceTagDeprecatedDialog() positive button has been clicked");
                        goToWebCabinet();
                    }
                });
        buildDialog.setNegativeButton(context.getResources().getString(R.string.userVoiceTagsUsingBannedButtonNegative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        App.addLog(TAG_LOG + "showSetVoiceTagDeprecatedDialog() negative button has been clicked");
                        dialog.dismiss();
                    }
                });

        buildDialog.show();
    }

    /**
     * Opens the cabinet URL from resources in whatever app handles ACTION_VIEW.
     */
    private void goToWebCabinet() {
        startActivity(new Intent(
                "android.intent.action.VIEW",
                Uri.parse(context.getResources().getString(R.string.reference_cabinet))));
    }

    //---Menu
    public void showSettings() {
        // Outside demo mode the current configuration, if any, is passed; in demo mode only the
        // demo index is passed. The result is used only in demo mode, where the settings screen
        // may ask to exit.
        Intent prefAct = new Intent(getBaseContext(), Preferences.class);
        if (!demo) {
            if (config != null) {
                prefAct.putExtra("cofiguration", config);
            }
        } else {
            prefAct.putExtra("demoCofigNumber", demoConfigNumber);
        }
        prefAct.putExtra("demo", demo);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(prefAct, SETIINGS_ACTIVITY_ID);
    }

    /**
     * Same as showSettings but for the named system. The lookup reloads configs from the database,
     * and a missing name simply sends no configuration.
     */
    public void showSettingsSystem(String systemName) {
        Intent settingsSystemAct = new Intent(getBaseContext(), PreferencesSystem.class);
        Configuration tmpConfig = getConfigBySystemName(systemName);
        if (!demo) {
            if (tmpConfig != null) {
                settingsSystemAct.putExtra("cofiguration", tmpConfig);
            }
        } else {
            settingsSystemAct.putExtra("demoCofigNumber", demoConfigNumber);
        }
        settingsSystemAct.putExtra("demo", demo);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(settingsSystemAct, SETTINGS_SYSTEM_ACTIVITY_ID);
    }

    //--Menu
    // Проверяет, является ли мобильное устройство планшетом.
    public boolean isTablet(Context context) {
        // Masks screenLayout with SCREENLAYOUT_SIZE_MASK. 4 is the value of the platform's
        // SCREENLAYOUT_SIZE_XLARGE, so large and xlarge screens both count as tablets. This check
        // picks layouts in showSystems and in onConfigurationChanged, separately from the isTablet
        // field.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Inflates the main layout and wires its controls: the location permission request, the layout
     * chosen by screen size and orientation, the menu toggle, the security icon, swipe-back on the
     * container and the channel view listeners. Outside demo mode it then draws the systems from
     * the database. Any exception is logged.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showSystems() {
        try {
            App.addLog(TAG_LOG + "showSystems()");

            // Location is requested on each call while it is not granted. A denial only leads to a
            // rationale or a toast; nothing here waits for it.
            if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissionWithRationaleIfNecessary(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Если планшет
            if (isTablet(this)) {
                // On tablets the portrait and landscape layouts differ; phones use one layout with
                // voice and back buttons.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setContentView(R.layout.activity_main_table_portrait);
                } else {
                    setContentView(R.layout.activity_main_table);
                }
                // Если телефон
            } else {
                setContentView(R.layout.activity_main);
                // Устанавливаем кнопку назад в не активную зону
                if (!demo) {
                    findViewById(R.id.back).setVisibility(View.INVISIBLE);
                } else {
                    String line = " " + getResources().getString(R.string.Systems);
                    ((TextView) findViewById(R.id.back)).setText(line);
                }
                setOnclickListeners();
            }

            View sliDingMenuView = findViewById(R.id.ico_menu);
            if (sliDingMenuView != null) {
                sliDingMenuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SlidingMenuManager.toggleMenu();
                    }
                });
            }

            // The menu is built on a background thread; systems are added to it later through
            // setSystemsToSlidingMenu.
            if (slidingMenuManager != null)
                createSlidingMenu();

            // A tap opens the security screen and a long press toggles arming. Both act only when
            // the shown system is the connected one, and the long press always consumes the event.
            findViewById(R.id.security).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isConnectedToShowedSystem())
                        showSecurity(config.getSystem().getName());
                }
            });
            findViewById(R.id.security).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isConnectedToShowedSystem()) {
                        toggleSecurityStatus();
                    }
                    return true;
                }
            });
            // Получаем контейнер для размещения на нём системы
            container = (LinearLayout) findViewById(R.id.container);
            container.setOrientation(LinearLayout.VERTICAL);

            // Свайп влево работает как кнопка назад
            container.setOnTouchListener(new View.OnTouchListener() {

                // x keeps the finger position from ACTION_DOWN. A lift more than 20 pixels to the
                // left acts as Back; for example, down at 300 and up at 270 gives 30 > 20.
                // Returning true consumes every touch on the container.
                float x = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            x = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            float x1 = event.getX();
                            if (x > x1 && x - x1 > 20)
                                onBackPressed();
                            break;
                        }
                    }
                    return true;
                }
            });

            // Registers this activity for the colour and full analog callbacks of channel views
            // built later.
            ListBuilder.setHsvListener(this);
            ListBuilder.setAnalogListener(this);
            if (!demo)
                createSystemsFromDB();

        } catch (Exception e) {
            App.addLog(TAG_LOG + "showSystems() exception = " + e);
        }
    }

    private void setOnclickListeners() {
        setClickListenerForButVoice();
        setClickListenerForButBack();
    }

    /**
     * Voice button. If the microphone is granted, listening starts; otherwise the flag is cleared
     * so that listening, not the settings screen, follows the grant.
     */
    private void setClickListenerForButVoice() {
        try {
            findViewById(R.id.voice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppPermissionsHelper.isPermissionGranted(App.getContext(), android.Manifest.permission.RECORD_AUDIO)) {
                        startVoiceListening();
                    } else {
                        isShowVoiceCommandsSettingsActivityAferPermissionGranted = false;
                        requestPermissionWithRationaleIfNecessary(android.Manifest.permission.RECORD_AUDIO);
                    }
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setClickListenerForButVoice() Exception = " + e);
        }
    }

    /**
     * Passes the current voice language. The recognised text returns under voice_activity_result
     * and goes to handleVoiceCommandData.
     */
    private void startVoiceListening() {
        App.addLog(TAG_LOG + "startVoiceListening() ");
        Intent voiceActivity = new Intent(getThis(), VoiceActivity.class);
        voiceActivity.putExtra("voice_lang", VoiceData.getCurrentVoiceLanguage());
        startActivityForResult(voiceActivity, VOICE_LISTENING_ACTIVITY_ID);
    }

    /**
     * The on-screen back label runs the same logic as the hardware Back key.
     */
    private void setClickListenerForButBack() {
        try {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setClickListenerForButBack() Exception = " + e);
        }
    }

    /**
     * Builds the menu off the UI thread, passing the demo flag as it is at call time.
     */
    private void createSlidingMenu() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                slidingMenuManager.createMainActivitySlidingMenu(demo);
            }
        });
        thread.start();
    }

    /**
     * Refills the menu's system entries: builds the source list, stops if it is empty, removes the
     * old entries, then starts the one-at-a-time add chain.
     */
    private void setSystemsToSlidingMenu() {
        if (slidingMenuManager == null) {
            return;
        }
        createConfigsForSlidingMenu();
        if (isNoConfigsForSlidingMenu())
            return;
        removePreviousConfigsFromSlidingMenu();
        startAddingConfigsToSlidingMenu();
    }

    private boolean isNoConfigsForSlidingMenu() {
        return configsForSlidingMenu == null || configsForSlidingMenu.size() == 0;
    }

    private void removePreviousConfigsFromSlidingMenu() {
        slidingMenuManager.removeAllSystems();
    }

    /**
     * The chain adds entry 0 now; each onSystemAdded callback from the menu adds the next entry.
     */
    private void startAddingConfigsToSlidingMenu() {
        addingSystemToSlidingMenuRunning = true;
        currentSystemForSlidingMenuNumber = 0;
        addToSlidingMenuSystemWithCurrentNumber();
    }

    /**
     * Outside demo mode this is the same list object as configs. A later reassignment of configs
     * to a new list does not change it.
     */
    private void createConfigsForSlidingMenu() {
        if (demo) {
            configsForSlidingMenu = DemoConfigurations.getInstance(App.getContext()).getDemoConfigs();
        } else {
            configsForSlidingMenu = configs;
        }
    }

    /**
     * Sends one system to the menu with three flags: whether it has security, whether it matches
     * the stored service_reconnect_system_name, and whether it is being connected now.
     */
    private void addToSlidingMenuSystemWithCurrentNumber() {
        Configuration config = configsForSlidingMenu.get(currentSystemForSlidingMenuNumber);
        String systemName = config.getSystem().getName();
        boolean isSystemWithSecurity = config.getSystem().getSecurity() != null;
        String systemNameForReconnecting = sp.getString("service_reconnect_system_name", "");
        boolean isSystemForReconnecting = systemNameForReconnecting.equals(systemName);
        boolean isTryCon = App.getTryConSystemName().equals(systemName);
        slidingMenuManager.addSystem(systemName, isSystemWithSecurity, isSystemForReconnecting, isTryCon);
    }

    /**
     * Menu callback after one entry was added. It advances the index and adds the next entry. When
     * the list ends, it clears the running flag and, if setAllConfigs asked in the meantime,
     * starts over once. With three configs, the callbacks after entries 0 and 1 add entries 1 and
     * 2; the callback after entry 2 sees index 3 and finishes.
     */
    public void onSystemAdded() {
        if (configsForSlidingMenu == null) {
            createConfigsForSlidingMenu();

            if (configsForSlidingMenu == null)
                return;
        }

        currentSystemForSlidingMenuNumber++;
        if (currentSystemForSlidingMenuNumber < configsForSlidingMenu.size()) {
            addToSlidingMenuSystemWithCurrentNumber();
        } else {
            addingSystemToSlidingMenuRunning = false;
            if (needSetSystemsToSlidingMenuOneMoreTime) {
                needSetSystemsToSlidingMenuOneMoreTime = false;
                setSystemsToSlidingMenu();
            }
        }
    }

    // Функция создания экрана для списка систем
    private void createSystems(List<GroupsInterface> groups) {
        // Draws the list of systems. Storing an empty shown name makes isConnectedToShowedSystem
        // false while the list is shown.
        App.addLog(TAG_LOG + "createSystems() systems count = " + groups.size());
        storeShowedSystemName("");
        // Если ориентация экрана портретная
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (findViewById(R.id.back) != null) {
                // Устанавливаем кнопку назад в не активную зону
                if (!demo) {
                    findViewById(R.id.back).setVisibility(View.INVISIBLE);
                } else {
                    String line = " " + getResources().getString(R.string.Systems);
                    ((TextView) findViewById(R.id.back)).setText(line);
                }
            }
        }
        // container may not be set yet on this layout. Without one, nothing is drawn.
        if (container == null) {
            container = (LinearLayout) findViewById(R.id.container);
        }
        if (container == null) {
            return;
        }
        container.removeAllViews();
        container.addView(ListBuilder.build(groups, getApplicationContext(),
                (OnGroupsInterfaceClickListener) this, typeface, !isTablet));
    }

    /**
     * Tablet split: the left pane holds systems or groups, the right pane holds groups or
     * channels.
     */
    private void createTabletView(View ac, View ch) {
        leftSubContainer.addView(ac);
        rightSubContainer.addView(ch);
    }

    // Функция создания экрана для списка групп (данных по группам) для выбранной системы
    // (Групп 'Все каналы', 'Освещение' и т.д.)
    //  Тут же вызываем функцию для отображения каналов, если группа в списке одна
    @SuppressLint("InflateParams")
    private void createGroups(final Configuration systemConfig) {
        // Draws the group list for a system, sets the back label and the security icon, and may
        // open a group at once. The group list comes from systemConfig, while the title and
        // security icon use this.config; every caller here passes config itself or sets config to
        // the same system first.
        try {
            // This name becomes the shown system checked by isConnectedToShowedSystem.
            storeShowedSystemName(systemConfig.getSystem().getName());
            List<GroupsInterface> groups = systemConfig.getGroupList();
            App.addLog(TAG_LOG + "createGroups() groups count = " + groups.size());
            // Оборачиваем список групп в отфильтрованный по пустоте список
            updateConfigFromDB();
            // Named non-empty groups sorted A to Z, followed by the non-empty All channels and
            // Other channels groups.
            List<GroupsInterface> itemsWithoutEmptyGroups = getOnlyNotEmptyGroupAndSortThem(groups);
            App.addLog(TAG_LOG + "createGroups() itemsWithoutEmptyGroups.size = " + itemsWithoutEmptyGroups.size());
            // Если ориентация экрана портретная
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (findViewById(R.id.back) != null) {
                    findViewById(R.id.back).setVisibility(View.VISIBLE);
                }
                // With a single system there is nothing to go back to, so the back label loses its
                // click and its arrow.
                if (configs != null && configs.size() == 1) {
                    try {
                        findViewById(R.id.back).setClickable(false);

                        ((TextView) findViewById(R.id.back)).setCompoundDrawables(null, null, null, null);
                    } catch (NullPointerException e) {
                        App.addLog(TAG_LOG + "createGroups() Exception = " + e);
                    }
                }
            }
            try {
                if (findViewById(R.id.security) != null) {
                    // The security icon appears only when the system has security and both its
                    // alarm and arming channels are readable. Its look depends on whether the
                    // shown system is the connected one.
                    if (config.getSystem().getSecurity() == null ||
                            !PermissionsHelper.isChannelAvailableForReading(config.getSystem().getSecurity().getAllertStatus().getPermissions())
                            || !PermissionsHelper.isChannelAvailableForReading(config.getSystem().getSecurity().getSecurityStatus().getPermissions())
                    ) {
                        findViewById(R.id.security).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.security).setVisibility(View.VISIBLE);
                        if (isConnectedToShowedSystem()) {
                            showSecurityStatusWithStateEnable();
                        } else {
                            showSecurityStatusWithStateDisable();
                        }
                    }
                }
                // Если телефон
                if (!isTablet) {
                    // On a phone the title is the system name and the container gets the group
                    // list. On a tablet, systems go on the left and groups on the right.
                    String line = "  " + config.getSystem().getName();
                    ((TextView) findViewById(R.id.back)).setText(line);
                    // Запускаем обработку списка групп для выбранной системы
                    container.removeAllViews();
                    LinearLayout createdGroups = ListBuilder.build(itemsWithoutEmptyGroups, getApplicationContext(),
                            (OnGroupsInterfaceClickListener) this, typeface, !isTablet);
                    container.addView(createdGroups);
                    // Если планшет
                } else {
                    // Удаляем все отображения с разметки активити
                    container.removeAllViews();
                    // Добавляем разметку
                    container.addView(getLayoutInflater().inflate(R.layout.splited_container, null));
                    // Найдём контейнеры
                    leftSubContainer = (LinearLayout) container
                            .findViewById(R.id.left);
                    rightSubContainer = (LinearLayout) container.findViewById(R.id.right);
                    ArrayList<GroupsInterface> systems = new ArrayList<>();
                    for (Configuration configuration : configs) {
                        systems.add(configuration.getSystem());
                    }
                    // Запускаем обработку списка групп для выбранной системы
                    LinearLayout createdGroups = ListBuilder.build(itemsWithoutEmptyGroups, getApplicationContext(),
                            (OnGroupsInterfaceClickListener) this, typeface, !isTablet);
                    createTabletView(ListBuilder.build(systems, getApplicationContext(),
                            (OnGroupsInterfaceClickListener) this, typeface, !isTablet), createdGroups);
                }
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "createGroups() Exception = " + e);
            }

            App.showCurConnectionState(config.getSystem().getName());
            // Если в списке только одна группа, сразу показываем её каналы
            if (container.getChildCount() > 0 && (((LinearLayout) container.getChildAt(0)).getChildCount() == 1)) {

                // Проверка случая, когда кроме общей группы есть только одна группа
                if (itemsWithoutEmptyGroups.size() == 2) {
                    // Reached when the first list in container has exactly one row and the
                    // filtered list has two entries. A named group wins; otherwise the All
                    // channels group is used. The Other channels group is never picked here.
                    for (GroupsInterface item : itemsWithoutEmptyGroups) {
                        if (item.getName().equals(
                                context.getResources().getString(R.string.Groups_AllChannels)) == false &&
                                item.getName().equals(
                                        context.getResources().getString(R.string.Groups_OtherChannels)) == false) {
                            currentGroup = (Group) item;
                        }
                    }

                    if (currentGroup == null) { // иначе ищем группу 'Все каналы'
                        for (GroupsInterface item : itemsWithoutEmptyGroups) {
                            if (item.getName().equals(
                                    context.getResources().getString(R.string.Groups_AllChannels))) {
                                currentGroup = (Group) item;
                            }
                        }
                    }
                }
                // currentGroup may also still hold a group from before. createChannels is given
                // every channel of the system, not only the group's.
                if (currentGroup != null) {
                    // Вызываем функцию обработки списка каналов
                    createChannels(config.getSystem().getChanellsList());
                }
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "createGroups() exception = " + e);
        }
    }

    /**
     * Persists the shown system name, which is empty while the system list is shown.
     * isConnectedToShowedSystem and the voice command path read it back.
     */
    private void storeShowedSystemName(String systemName) {
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("showed_system_name", systemName);
        ed.apply();
    }

    // Функция создания экрана для списка каналов текущей группы
    private void createChannels(final List<Channel> chList) {
        // Draws the channels: drops channels that are neither readable nor remotely controllable,
        // sorts the rest by name, rebinds connection listeners for this system, builds the views,
        // sets each view's enabled state, then asks data for all current values. Any exception is
        // logged.
        try {
            App.addLog(TAG_LOG + "createChannels() channels count = " + chList.size());
            List<Channel> allChannels = ChannelsHelper.removeNotReadableAndNotRemoteControllableChannels(chList);
            sortChannelsByNames(allChannels);
            if (config != null) {
                // Old views of this system are detached from connection events before the new ones
                // are attached below.
                App.removeSystemsAllConnectionListener(config.getSystem().getName());
                storeShowedSystemName(config.getSystem().getName());
            }
            LinearLayout createdChannels = null;
            if (!isTablet) {
                //если в меню всего одна система, то стрелочку надо убрать
                if (configs != null && configs.size() == 1) {
                    // With one system, setBackArrow makes the label clickable again, since Back
                    // then leads to that system's group list.
                    setBackArrow();
                }
                findViewById(R.id.back).setVisibility(View.VISIBLE);

                String line = "  " + currentGroup.getName();
                ((TextView) findViewById(R.id.back)).setText(line);
                if (config != null && findViewById(R.id.security) != null) {
                    if (config.getSystem().getSecurity() == null ||
                            !PermissionsHelper.isChannelAvailableForReading(config.getSystem().getSecurity().getAllertStatus().getPermissions())
                            || !PermissionsHelper.isChannelAvailableForReading(config.getSystem().getSecurity().getSecurityStatus().getPermissions())
                    ) {
                        findViewById(R.id.security).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.security).setVisibility(View.VISIBLE);
                        if (isConnectedToShowedSystem()) {
                            showSecurityStatusWithStateEnable();
                        } else {
                            showSecurityStatusWithStateDisable();
                        }
                    }
                }
                // currentChannels is refilled only in this phone branch; the tablet branch leaves
                // it as it was.
                container.removeAllViews();

                currentChannels = new ArrayList<>();

                createdChannels = ListBuilder.build(allChannels, getApplicationContext(),
                        (OnChanellStateChangedListener) this, typeface, !isTablet);

                for (int i = 0; i < createdChannels.getChildCount(); i++) {
                    currentChannels.add(((ChannelView) createdChannels.getChildAt(i)));
                }
                container.addView(createdChannels);
            } else {
                container.removeAllViews();

                container.addView(getLayoutInflater().inflate(R.layout.splited_container, null));

                leftSubContainer = (LinearLayout) container
                        .findViewById(R.id.left);
                rightSubContainer = (LinearLayout) container.findViewById(R.id.right);

                createdChannels = ListBuilder.build(allChannels, getApplicationContext(),
                        (OnChanellStateChangedListener) this, typeface, !isTablet);

                createTabletView(ListBuilder.build(config.getGroupList(), getApplicationContext(),
                        (OnGroupsInterfaceClickListener) this, typeface, !isTablet), createdChannels);
            }

            boolean active = false; 	// запрос состояния канала не актуален
            if (demo) { // если в демо режиме - каналы включены
                active = true; 		    // запрос состояния канала актуален
            } else {
                // Проверяем источник связи
                if (App.isConnectedToSystemByGate()) {
                    active = true;            // состояние канала актуально
                } else if (App.isConnectedToSystemByServer()) {
                    active = true;            // состояние канала актуально
                }
            }
            // Views were built from allChannels in the same order, so view i matches channel i.
            // Each view is also registered for this system's connection changes.
            if (createdChannels != null) {
                for (int i = 0; i < createdChannels.getChildCount(); i++) {
                    if (allChannels.get(i) != null) {
                        //получение актуального состояния канала
                        setChannelState(allChannels.get(i).getID(), active);
                    }
                    App.addSystemConnectionListener(config.getSystem().getName(), (OnConnectionStateListener) createdChannels.getChildAt(i));
                }
            }

            // Refreshes the connection indicator for the shown system after the listeners are
            // attached.
            App.showCurConnectionState(config.getSystem().getName());

            //Опрос значений каналов
            data.getAllChannels();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "createChannels() exception = " + e);
        }
    }

    /**
     * Sorts in place, ignoring case; for example lamp, Door, fan become Door, fan, lamp.
     */
    private void sortChannelsByNames(List<Channel> allChannels) {
        if (allChannels.size() > 0) {
            Collections.sort(allChannels, new Comparator<Channel>() {
                @Override
                public int compare(Channel channel1, Channel channel2) {
                    return channel1.getName().compareToIgnoreCase(channel2.getName());
                }
            });
        }
    }

    /**
     * When the filtered group list has exactly two entries, for example one named group plus All
     * channels, the arrow is removed. Otherwise a 10 by 20 arrow is drawn left of the label.
     */
    private void setBackArrow() {
        try {
            findViewById(R.id.back).setClickable(true);
            List<GroupsInterface> onlyNotEmptyGroupList = getOnlyNotEmptyGroupAndSortThem(config.getGroupList());
            if (onlyNotEmptyGroupList.size() == 2) {
                ((TextView) findViewById(R.id.back)).setCompoundDrawables(null, null, null, null);
            } else {
                Drawable icoArrow = getResources().getDrawable(R.drawable.menu_arrow);
                icoArrow.setBounds(0, 0, 10, 20);
                ((TextView) findViewById(R.id.back)).setCompoundDrawables(icoArrow, null, null, null);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setBackArrow() Exception = " + e);
        }
    }

    // Функция создания списка каналов по списку их идентификаторов
    private List<Channel> createChannelList(List<Integer> idChannels) {
        // Keeps the order of the IDs; each channel comes from the current config.
        List<Channel> _chanells = new ArrayList<>();
        for (int id : idChannels) {
            _chanells.add(config.getSystem().getChannelById(id));
        }
        return _chanells;
    }

    /**
     * Outgoing path for user changes. In demo mode there is no service, so the changes are echoed
     * straight back through OnChangedChannel and impulse channels are reset to false afterwards.
     * Otherwise data sends them.
     */
    @Override
    // Состояние любого из каналов изменилось, изменить канал на сервере, в mSaver
    public void onStateChanged(ArrayList<Channel> channels) {
        // Для демо-режима
        if (demo) {
            OnChangedChannel(channels);
            // Перебираем измененные каналы
            for (Channel ic : channels) {
                // Only impulse
                if (!(ic instanceof DoubleDiscretOut) && !(ic instanceof SeveralButtons) && (ic instanceof DiscretTimerOut || ic instanceof DiscretOut || ic instanceof DiscretIn)) {
                    // The reset applies to single discrete input, output and timer channels that
                    // are set to impulse and now read true; DoubleDiscretOut and SeveralButtons
                    // are excluded explicitly.
                    if ((Boolean) ic.getValue() && ic.getIsImpulse()) {
                        ic.setValue(false);
                    }

                }
            }
            // Для реального режима
        } else {

            // Outside demo mode the service handles the change; the views update only when the new
            // values come back through OnChangedChannel.
            data.onStateChanged(channels);
        }
    }

    /**
     * Called by a channel view that needs an input dialog. The channel is looked up again in
     * config by ID, so the dialog edits the stored object. The type checks are separate, so a
     * channel matching several types opens each matching dialog.
     */
    @Override
    // запуск диалогов
    public void needAddActivity(Channel ch) {
        Channel c = getEqualsChannelFromConfig(ch);
        if (c == null) {
            return;
        }
        if (c instanceof PseudoAnalog) {
            if (c instanceof SeveralButtons) {
                showInputSeveralButtonsChannelValue((PseudoAnalog) c);
            }
            if (c instanceof ValuesList) {
                showInputValuesListChannelValue((ValuesList) c);
            }
        }
        if (c instanceof InputVal) {
            showInputValChannelDialog((InputVal) c);
        }
        if (c instanceof AnalogOut) {
            showAnalogOutChannelDialog((AnalogOut) c);
        }
    }

    /**
     * Compares IDs by intValue, so two different Integer objects with the same number still match.
     */
    private Channel getEqualsChannelFromConfig(Channel ch) {
        for (Channel item : config.getSystem().getChanellsList()) {
            if (item.getID().intValue() == ch.getID().intValue()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each value dialog is stored in its static field so that OnChangedChannel can refresh it
     * while it is open.
     */
    private void showAnalogOutChannelDialog(AnalogOut channel) {
        analogOutChannelDialog = new AnalogOutChannelDialog(channel, mainActivity);
        analogOutChannelDialog.show();
    }

    private void showInputValuesListChannelValue(ValuesList channel) {
        inputValuesListChannelDialog = new InputValuesListChannelDialog(channel, mainActivity);
        inputValuesListChannelDialog.show();
    }

    private void showInputValChannelDialog(InputVal channel) {
        inputValChannelDialog = new InputValChannelDialog(channel, mainActivity);
        inputValChannelDialog.show();
    }

    /**
     * Focuses the view and asks for the keyboard 50 ms later through a post on the view, so the
     * focus is in place when the request arrives.
     */
    public void showSoftKeyboard(final View view) {
        view.requestFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(view, 0);
            }
        }, 50);
    }

    /**
     * Incoming path for channel values, which may be called off the UI thread. First each matching
     * view's enable state is set from the channel's active flag and the link to the shown system
     * (always on in demo mode). Then, on the UI thread, each value is stored in config, the
     * security icon or screen is updated, several-buttons values are forwarded, matching views and
     * open dialogs are refreshed, impulse channels are reset, and config is written to the
     * database.
     */
    @Override
    // Изменилось состояние канала, передаём на отображение в виде (смена цвета, статуса и т.д.)
    public void OnChangedChannel(final ArrayList<Channel> channels) {
        //Если в демо режиме, то канал тоже активный
        boolean activeState = isConnectedToShowedSystem();
        if (demo)
            activeState = true;
        try {
            if (currentChannels != null) {
                for (ChannelView item : currentChannels) {
                    for (Channel ch : channels) {
                        if (item.getChannel().getID().intValue() == ch.getID().intValue()) {
                            item.getChannel().setActive(ch.getActive());
                            //запрос состояния канала актуален, если связаны с системой
                            //или каналы активны в демо режиме
                            item.setEnableState(ch.getActive() && activeState);
                        }
                    }
                }
            }
            // Config, views and dialogs are changed inside this runnable, so they are touched only
            // on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (config != null) {
                        for (int i = 0; i < channels.size(); i++) {
                            // Security and alarm values are matched by ID. When the security
                            // screen is open, the new value is broadcast to it; otherwise the icon
                            // is redrawn as enabled or disabled.
                            if (config.getSystem().getSecurity() != null) {
                                if (config.getSystem().getSecurity().getSecurityStatus().getID().intValue() == channels.get(i).getID().intValue()) {
                                    config.getSystem().getSecurity().getSecurityStatus().setValue((Boolean) channels.get(i).getValue());
                                    if (isSecurityDialogOpen) {
                                        sendSecurityStatusToSecurityDialog("security", config.getSystem().getSecurity().getSecurityStatus().getValue());
                                    } else {
                                        if (isConnectedToShowedSystem()) {
                                            showSecurityStatusWithStateEnable();
                                        } else {
                                            showSecurityStatusWithStateDisable();
                                        }
                                    }
                                }
                                if (config.getSystem().getSecurity().getAllertStatus().getID().intValue() == channels.get(i).getID().intValue()) {
                                    config.getSystem().getSecurity().getAllertStatus().setValue((Boolean) channels.get(i).getValue());
                                    if (isSecurityDialogOpen) {
                                        sendSecurityStatusToSecurityDialog("alarm", config.getSystem().getSecurity().getAllertStatus().getValue());
                                    } else {
                                        if (isConnectedToShowedSystem()) {
                                            showSecurityStatusWithStateEnable();
                                        } else {
                                            showSecurityStatusWithStateDisable();
                                        }
                                    }
                                }
                            }
                            // Only channels known to this config are updated. Values for unknown
                            // IDs are skipped, including the database write for them.
                            if (config.getSystem().getChannelById(channels.get(i).getID()) != null) {
                                config.getSystem().getChannelById(channels.get(i).getID()).setValue(channels.get(i).getValue());
                                if (config.getSystem().getChannelById(channels.get(i).getID()) instanceof PseudoAnalog) {
                                    showPseudoAnalogChannelValue((PseudoAnalog) config.getSystem().getChannelById(channels.get(i).getID()));
                                }
                                // A view is updated only when its channel belongs to the current
                                // group and a view exists for it.
                                if (currentGroup != null) {
                                    for (Integer id : currentGroup.getChanellsList()) {
                                        if (id.intValue() == channels.get(i).getID().intValue() && currentChannels != null) {
                                            for (ChannelView item : currentChannels) {
                                                if (item.getChannel().getID().intValue() == channels.get(i).getID().intValue()) {
                                                    item.onChanged(channels.get(i));
                                                    setChannelValueToOpenDialogOfThisChannelValueIfNecessary(channels.get(i));
                                                    // Impulse mode, need change property value
                                                    Channel cc = channels.get(i);
                                                    // After the view has shown the pulse, an impulse
                                                    // discrete channel is set back to false both in the
                                                    // message and in config, so the stored state returns
                                                    // to off.
                                                    if (cc.getIsImpulse()) {
                                                        if (!(cc instanceof SeveralButtons) && !(cc instanceof DoubleDiscretOut) &&
                                                                (cc instanceof DiscretTimerOut || cc instanceof DiscretOut || cc instanceof DiscretIn)) {
                                                            cc.setValue(false);
                                                            config.getSystem().getChannelById(cc.getID()).setValue(false);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The whole configuration is saved once per batch, after all channels were
                        // applied.
                        DBManager db = new DBManager(context);
                        db.updateConfig(config);
                    }
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "OnChangedChannel() exception = " + e);
        }
    }

    /**
     * Refreshes an open value dialog only when it shows the same channel ID; a value for another
     * channel leaves it alone.
     */
    private void setChannelValueToOpenDialogOfThisChannelValueIfNecessary(Channel channel) {
        if (channel instanceof InputVal) {
            if (inputValChannelDialog != null &&
                    inputValChannelDialog.isShowing()
                    && inputValChannelDialog.getChannelID() == channel.getID().intValue()) {
                setInputValChValueToDialog((Integer) channel.getValue());
            }
        }
        if (channel instanceof ValuesList) {
            if (inputValuesListChannelDialog != null &&
                    inputValuesListChannelDialog.isShowing()
                    && inputValuesListChannelDialog.getChannelID() == channel.getID().intValue()) {
                setInputValuesListChannelToDialog();
            }
        }
        if (channel instanceof AnalogOut) {
            if (analogOutChannelDialog != null &&
                    analogOutChannelDialog.isShowing()
                    && analogOutChannelDialog.getChannelID() == channel.getID().intValue()) {
                setAnalogOutViewChannelToDialog();
            }
        }
    }

    /**
     * Errors while updating an open dialog are logged and not thrown.
     */
    private void setInputValChValueToDialog(Integer value) {
        try {
            inputValChannelDialog.setCurrentValue(value.toString());
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setInputValChValueToDialog() Exception = " + e);
        }
    }

    private void setInputValuesListChannelToDialog() {
        try {
            inputValuesListChannelDialog.setCurrentValue();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setInputValChValueToDialog() Exception = " + e);
        }
    }

    private void setAnalogOutViewChannelToDialog() {
        try {
            analogOutChannelDialog.setCurrentValueToView();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setAnalogOutViewChannelToDialog() Exception = " + e);
        }
    }

    /**
     * Opens the several-buttons screen unless one is already open. An UnknownChannel opens the
     * update hint instead, again only once at a time.
     */
    private void showInputSeveralButtonsChannelValue(PseudoAnalog channel) {
        if (channel instanceof SeveralButtons && !isSeveralButtonsInputDialogOpen) {
            showInputSeveralButtons((SeveralButtons) channel);
        }
        if (channel instanceof UnknownChannel && !isUnknownChannelDialogOpen) {
            showUnknownChannelDialog();
        }
    }

    /**
     * Progress bar with max steps, built on the UI thread because data may call this from another
     * thread. Touching outside cancels it, and cancelling runs the Back logic.
     */
    @Override
    public void showDialog(final Integer max, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = new ProgressServiceDialog(getThis(), max, title);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            onBackPressed();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    App.addLog(TAG_LOG + "showDialog() Exception = " + e);
                }
            }
        });
    }

    /**
     * Indeterminate spinner. Touching outside does not cancel it, but a cancel from the Back key
     * runs the Back logic. It builds the dialog on the caller's thread, so callers must be on the
     * UI thread.
     */
    @Override
    public void showDialog(final String title) {
        try {
            dialog = new CircleServiceDialog(context, title);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    onBackPressed();
                }
            });
            dialog.show();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showDialog() Exception = " + e);
        }
    }

    /**
     * Adds one step on the UI thread; with max 10, ten calls fill the bar.
     */
    @Override
    public void incrementDialog() {
        if (dialog != null) {
            dialog.getProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setProgress(dialog.getProgress() + 1);
                }
            });
        }
    }

    /**
     * Dismisses the dialog and sets the field to null, whatever force says.
     */
    @Override
    public void stopDialog(boolean force) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * A logout from the service returns to the login form.
     */
    @Override
    public void logOut() {
        showLogin();
    }

    /**
     * Answer to an activation request. On success only the user settings are reset to their
     * defaults. On failure an error is shown and the activation form is redrawn, which also clears
     * the stored certificates again.
     */
    @Override
    // Ответ на запрос активации
    public void activateAnswer(ExceptionMessages message) {
        App.addLog(TAG_LOG + "activateAnswer() message = " + message.name());
        if (message == ExceptionMessages.ResultOk) {
            setDefaultSettings();
        } else {
            showDialogOkButton(context.getResources().getString(R.string.Error),
                    context.getResources().getString(R.string.activationFailed));
            showActivation();
        }
    }

    /**
     * On success it switches to Working, hides the keyboard of the login field, shows
     * configurations from the database, and then refreshes them from the server in the background
     * when internet and the site are reachable. On failure it redraws the login form and shows a
     * toast with the reason.
     */
    @Override
    // Ответ информация о вводе парол-логина
    public void loginAnswer(final ExceptionMessages message, final boolean needGetConfiguration) {
        App.addLog(TAG_LOG + "loginAnswer()");
        try {
            App.addLog(TAG_LOG + "loginAnswer() message = " + message.name());
            if (message == ExceptionMessages.ResultOk) {
                state = State.Working;
                // Обрабатываем процесс скрытия виртуальной клавиатуры для ввода логина-парола
                EditText sml = (EditText) findViewById(R.id.login);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(sml.getWindowToken(), 0);

                // Shows what the database already holds before the server refresh, which may take
                // a while.
                onConfigurationLoaded(true);
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // These network checks run on the daemon thread, off the UI thread. No
                        // allowed connection, or an unreachable site, simply skips the refresh.
                        if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {
                            if (!NetworkManager.isSiteAvailable(context))
                                return;
                            getConfigurationByDataFacade();
                        }
                    }
                });
                th.setDaemon(true);
                th.start();
            } else {
                showLogin();
                showErrMessage(message);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "loginAnswer() Exception = " + e);
        }
    }

    /**
     * Maps failure kinds to messages. Any other value leaves the message empty, and the toast is
     * still shown.
     */
    private void showErrMessage(ExceptionMessages message) {
        String errMessage = "";
        switch (message) {
            case Undefined:
                errMessage = getResources().getString(R.string.errMessageUnknownErr);
                break;
            case ResultFailed:
                errMessage = getResources().getString(R.string.loginWrongData);
                break;
            case InternetErr:
                errMessage = getResources().getString(R.string.errMessageNetError);
                break;
            case InternetAbsent:
                errMessage = getResources().getString(R.string.notifNoAllowedInternetConnection);
                break;
            default:
                break;
        }
        MivoLinNotificationManager.showErrToast(context, errMessage);
    }

    /**
     * Receives configurations and decides what to show. A null entry aborts with a failure
     * notification. In demo mode with a default system, that system's groups open. Otherwise the
     * system list is refreshed, the current group is redrawn if it still exists, or a single
     * system is connected and opened. Finally the sliding menu is refilled or the refill is
     * queued.
     */
    @Override
    /** Функция загружает в конфигуранции, полученные от внешнего или локального хранилища */
    public void setAllConfigs(ArrayList<Configuration> configurations, boolean connectAllowed) {
        try {
            if (configurations != null) {
                App.addLog(TAG_LOG + "setAllConfigs() configs count = " + configurations.size());
            } else {
                App.addLog(TAG_LOG + "setAllConfigs() configs == null");
            }

            List<GroupsInterface> systems = new ArrayList<>();
            // In demo mode an existing list is kept. Outside demo mode the new list always
            // replaces it, even when it is null.
            if (!demo || this.configs == null) {
                this.configs = configurations;
            }
            // Set when any entry is null; the whole list is then treated as a failed load.
            boolean flag = false;
            if (configurations != null) {
                for (Configuration item : configurations) {
                    if (item != null) {
                        systems.add(item.getSystem());
                    } else {
                        flag = true;
                    }
                }
            }

            if (flag) {
                App.addLog(TAG_LOG + "setAllConfigs() " + "configuration failed");
                MivoLinNotificationManager mgr = MivoLinNotificationManager.getInstance(context);
                mgr.failed(context.getResources().getString(R.string.notifConfigFailed));
                return;
            } else {
                boolean create = false;
                SettingsManager settingsManager = new SettingsManager(getBaseContext());
                // Demo only: the default system is searched by name, and if it is not found the
                // loop ends at the size and the first config is used. For example, with three demo
                // configs and default B at index 1, demoConfigNumber becomes 1.
                if (demo && (Boolean) settingsManager.getSettings(SettingsTabs.UseDefaultSystem) && !wasPressedBack) {
                    String sysName = settingsManager.getSettings(SettingsTabs.DefaultSystem).toString();
                    // создаём интерфейс для выбранной системы по-умолчанию
                    int current;
                    for (current = 0; current < configurations.size(); current++) {
                        if (configurations.get(current).getSystem().getName().equals(sysName)) {
                            demoConfigNumber = current;
                            this.config = configurations.get(current);
                            break;
                        }
                    }
                    // если система по-умолчанию не найдена, берём первую
                    if (current >= configurations.size()) {
                        current = 0;
                        this.config = configurations.get(current);
                    }
                    createGroups(configurations.get(current));
                } else {
                    // A new list closes an open menu before the screen is redrawn.
                    if (SlidingMenuManager.isMenuShowing())
                        SlidingMenuManager.hideMenu();
                    if (currentGroup == null) {
                        getSystemsFromConfigsAndShowThem();
                    }
                    // config is looked up again by name, which reloads configs from the database,
                    // and the current group is matched by name in the fresh copy, so channels are
                    // built from current objects.
                    if (currentGroup != null && config != null) {
                        this.config = getConfigBySystemName(this.config.getSystem().getName());
                        if (configurations != null) {
                            for (GroupsInterface item : config.getGroupList()) {
                                // Если группа осталась в новой конфигурации, то создаём её каналы
                                if (item.getName().equals(currentGroup.getName())) {
                                    create = true;
                                    currentGroup = (Group) item;
                                    break;
                                }
                            }
                        }
                    }
                    // The group still exists: its channels are rebuilt from the fresh
                    // configuration.
                    if (create) {
                        List<Integer> idChannels = currentGroup.getChanellsList();
                        // Создаём каналы для отображения
                        List<Channel> currentChannel = createChannelList(idChannels);
                        // Вызываем функцию обработки списка каналов
                        createChannels(currentChannel);
                    } else {
                        // Иначе выходим на начальное состояние
                        currentGroup = null;
                        // A single system is connected and opened automatically unless the user
                        // just pressed Back or the caller passed connectAllowed false, as the demo
                        // paths and createSystemsFromDB do.
                        if (configurations.size() == 1 && !wasPressedBack && connectAllowed) {
                            this.config = configurations.get(0);
                            // если не демо-режим
                            if (!demo && connectAllowed) {
                                connectToSystemOrShowSelConnAct(config.getSystem().getName(), false);
                            }
                            App.addLog(TAG_LOG + "setAllConfigs() call createGroups() for system = "
                                    + config.getSystem().getName() + " version = " + config.getSystem().getSystemVersion());
                            createGroups(config);
                        } else if (config != null) {
                            this.config = getConfigBySystemName(this.config.getSystem().getName());
                            Configuration config = this.config;
                        }
                    }
                }
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setAllConfigs() exception = " + e);
        }
        // A menu refill is deferred while an add chain runs; onSystemAdded restarts it when the
        // chain ends.
        int configurationsCount = configurations != null ? configurations.size() : 0;
        if (slidingMenuManager != null && configurationsCount > 0) {
            if (!addingSystemToSlidingMenuRunning)
                setSystemsToSlidingMenu();
            else
                needSetSystemsToSlidingMenuOneMoreTime = true;
        }
    }

    // Ответ по статусу авторизации
    @Override
    public void wasLogin(final boolean isLogin, final boolean needGetConfiguration) {
        // Reply to the login-state query. When logged in, it switches to Working and shows
        // configurations from the database, fetching from the server in the background only when
        // asked to. When not logged in, it shows the login form.
        App.addLog(TAG_LOG + "wasLogin() isLogin=" + isLogin + ", needGetConfiguration = " + needGetConfiguration);
        if (isLogin) {
            state = State.Working;
            onConfigurationLoaded(true);

            if (needGetConfiguration) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkManager.isAllowedInternetConnectionAvailable(context)) {
                            if (!NetworkManager.isSiteAvailable(context))
                                return;
                            getConfigurationByDataFacade();
                        }
                    }
                });
                th.setDaemon(true);
                th.start();
            }

        } else {
            showLogin();
            state = State.Login;
        }
    }

    /**
     * Asks data for server configurations on a separate DaemonThread.
     */
    private void getConfigurationByDataFacade() {
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                data.getConfigurationsFromServer();
            }
        }).start();
    }

    /**
     * Ответ по статусу активации
     */
    @Override
    public void wasActivated(boolean isActivated) {
        // Reply to isActivated. An activated device continues with the stored LoginState and
        // without a server refresh; otherwise the activation form opens. The progress dialog is
        // closed in both cases.
        App.addLog(TAG_LOG + "wasActivated() isActivated=" + isActivated);
        if (isActivated) {
            boolean b = (Boolean) (new SettingsManager(getApplicationContext())).getSettings(SettingsTabs.LoginState);
            wasLogin(b, false);
        } else {
            showActivation(); // - передаём окно активации
        }
        stopDialog(false);
    }

    /**
     * определяем когда сервис запущен и сообщ об этом
     * isActivated - проверка активации
     */
    @Override
    public void onServiceCreated() {
        // First step once the service exists: resets the state to Start, tells data it has focus,
        // and asks whether the device is activated; wasActivated receives the answer.
        App.addLog(TAG_LOG + "onServiceCreated() call data.isActivated()");
        state = State.Start;
        data.onFocusWork();
        data.isActivated();
    }

    /**
     * Acts only in Working state with ActivationState true. With isLoaded it reads configs from
     * the database: a non-empty list shows the working screen, while an empty list asks the server
     * once per process (counter 0 to 1) and after that opens SystemsNotLoadedDialog. Without
     * isLoaded it opens NoSystemDialog.
     */
    @Override
    public void onConfigurationLoaded(boolean isLoaded) {
        SettingsManager settingsManager = new SettingsManager(context);
        // This local boolean shadows the field; this.state below is the screen state.
        boolean state = (Boolean) settingsManager.getSettings(SettingsTabs.ActivationState);
        if (this.state == State.Working && state) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (isLoaded) {
                getConfigsFromDB();
                if (configs.size() != 0) {
                    isConfigurationLoaded = true;
                    showWorking();
                } else {
                    App.addLog(TAG_LOG + "onConfigurationLoaded() there are not configs, attempt = " + attemptsGetConfigurationFromServer);
                    if (attemptsGetConfigurationFromServer == 0) {
                        attemptsGetConfigurationFromServer++;
                        App.addLog(TAG_LOG + "onConfigurationLoaded() there are not configs, call data.getConfigurationsFromServer()");
                        data.getConfigurationsFromServer();
                    } else {
                        App.addLog(TAG_LOG + "onConfigurationLoaded() there are not configs, call SystemsNotLoadedDialog");
                        isConfigurationLoaded = false;
                        Intent systemsNotLoadedDialog = new Intent(getThis(), SystemsNotLoadedDialog.class);
                        backgroundWorkByOnStopMainActivity = false;
                        startActivityForResult(systemsNotLoadedDialog, SYSTEMS_NOT_LOADED_DIALOG_ACTIVITY);
                    }
                }
            } else {
                Intent noSystemDialog = new Intent(getThis(), NoSystemDialog.class);
                backgroundWorkByOnStopMainActivity = false;
                startActivityForResult(noSystemDialog, NO_SYSTEM_DIALOG_ACTIVITY);
            }
        }
    }

    /**
     * loads list of configurations from DB
     */
    private void getConfigsFromDB() {
        // Replaces configs with a fresh database read.
        DBManager dbm = new DBManager(getApplicationContext());
        setConfigs(dbm.getConfigurations());
    }

    /**
     * Отключает сервис и убирает активити
     */
    @Override
    public void off() {
        // Closes this activity but leaves the service running: clears the shown name, detaches the
        // menu manager, unregisters data's receivers and records that a notification should reopen
        // the activity.
        storeShowedSystemName("");
        SlidingMenuManager.getInstance().setMainActivity(null);
        if (data != null) {
            // Уничтожаем ресиверы
            data.unregisterReceivers();
        }
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("notif_need_to_start_mainactivity", true);
        ed.putBoolean("service_need_to_restart_mainactivity", false);
        ed.apply();
        App.addLog(TAG_LOG + "off() call finish()");
        finish();
    }

    // Останавливает сервис и убирает активити
    public void offActivityAndService() {
        // Like off, but it first drops the dialog and stops the service through data.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (data != null) {
            data.offService();
        }
        off();
    }

    // Ответ когда пакет сообщений сфальсифирован
    @Override
    public void showHackerAttack() {
        App.addLog(TAG_LOG + "showHackerAttack() ");
        Intent showHackerAttack = new Intent(getThis(), HackerAttackDialog.class);
        startActivityForResult(showHackerAttack, HACKER_ATTACK_DIALOG_ACTIVITY);
    }

    @Override
    // Ошибка при обработке сертификата
    public void showCertificateFailedDialog() {
        // The result returns under CERT_FAILED_DIALOG_ACTIVITY, where result 0 closes the app and
        // any other value reopens activation.
        App.addLog(TAG_LOG + "showCertificateFailedDialog() ");
        Intent certificateFailedDialog = new Intent(getThis(), CertificateFailedDialog.class);
        startActivityForResult(certificateFailedDialog, CERT_FAILED_DIALOG_ACTIVITY);
    }

    @Override
    public void showNeedUpdateAppDialog() {
        // Result 0 closes the app and service; any other result opens the store page.
        App.addLog(TAG_LOG + "showNeedUpdateAppDialog() ");
        Intent updateDialog = new Intent(getThis(), NeedUpdateAppDialog.class);
        startActivityForResult(updateDialog, NEED_UPDATE_APP_DIALOG_ACTIVITY);
    }

    @Override
    public void deActivate() {
        // Returns to the start screen after deactivation: unregisters receivers, forgets the group
        // and channel views, clears both connection flags, resets the user settings and shows the
        // start screen, which disconnects all systems.
        if (data != null) {
            data.unregisterReceivers();
        }
        state = State.Start;
        currentGroup = null;
        currentChannels = null;
        App.setConnectedToSystemByServer(false, "");
        App.addLog(TAG_LOG + "deActivate() call setConnectedToSystemByGate(false)");
        App.setConnectedToSystemByGate(false, "");
        setDefaultSettings();
        showStart(null);
    }

    @Override
    public void onStartSystemConnecting(String systemName) {
        // A non-empty try-connect name counts as already connected in showWorking and marks the
        // system in the menu.
        App.setTryConSystemName(systemName);
        slidingMenuManager.onStartSystemConnecting(systemName);
    }

    @Override
    public void onSystemConnected(String systemName) {
        // Records the connected name and marks the system in the menu. If it is the shown system,
        // all its channels go through OnChangedChannel to refresh the views, and the security icon
        // is shown or hidden by readability. Otherwise the shown system is drawn as disconnected.
        App.setConSystemName(systemName);
        slidingMenuManager.connectSystem(systemName);
        if (isConnectedToShowedSystem()) {
            if (config != null && config.getSystem() != null && config.getSystem().getChanellsList() != null) {
                OnChangedChannel((ArrayList<Channel>) config.getSystem().getChanellsList());
            } else {
                return;
            }
            // The icon needs security plus readable alarm and arming channels, the same rule that
            // createGroups applies.
            if (config.getSystem().getSecurity() != null
                    && PermissionsHelper.isChannelAvailableForReading(config.getSystem().getSecurity().getAllertStatus().getPermissions())
                    && PermissionsHelper.isChannelAvailableForReading(config.getSystem().getSecurity().getSecurityStatus().getPermissions())
            ) {
                showSecurityStatusWithStateEnable();
            } else {
                hideSecurityView();
            }
        } else {
            onSystemDisconnected(getCurShowedSystem());
        }
    }

    /**
     * Hides the icon when the layout has one.
     */
    private void hideSecurityView() {
        View secView = findViewById(R.id.security);
        if (secView != null) {
            secView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSystemDisconnected(String systemName) {
        // Greys out the visible channel views and the security icon, whichever system was named.
        setChannelsDisable();
        showSecurityStatusWithStateDisable();
    }

    /**
     * Disables each visible view; with no channel list shown there is nothing to do.
     */
    private void setChannelsDisable() {
        if (currentChannels == null) {
            return;
        }
        for (ChannelView item : currentChannels) {
            setChannelState(item.getChannel().getID(), false);
        }

    }

    private void showSecurityStatusWithStateEnable() {
        showSecurityStatus(true);
    }

    private void showSecurityStatusWithStateDisable() {
        showSecurityStatus(false);
    }

    /**
     * Picks one of six icons. Disabled: by arming state. Enabled with alarm: the alarm icons by
     * arming state. Enabled without alarm: plain icons by arming state, and the
     * notif_was_alarm_shown_already flag is cleared. For example, armed, alarm on and connected
     * gives securityon_alarm. With config null both states read false; other errors end in the
     * catch. The menu entry gets the same enabled flag.
     */
    private void showSecurityStatus(boolean isEnable) {
        try {
            boolean securityStatus = config == null ? false : config.getSystem().getSecurity().getSecurityStatus().getValue();
            boolean alarmStatus = config == null ? false : config.getSystem().getSecurity().getAllertStatus().getValue();
            int imageID;
            if (!isEnable) {
                imageID = securityStatus ? R.drawable.securityon_disable : R.drawable.securityoff_disable;
            } else {
                if (alarmStatus == true) {
                    imageID = securityStatus ? R.drawable.securityon_alarm : R.drawable.securityoff_alarm;
                } else {
                    imageID = securityStatus ? R.drawable.securityon : R.drawable.securityoff;
                    SharedPreferences.Editor ed = sp.edit();
                    DBManager db = new DBManager(context);
                    db.getConfiguration(config.getSystem().getName());
                    ed.putBoolean("notif_was_alarm_shown_already", false);
                    ed.apply();
                }
            }
            ImageView image = (ImageView) findViewById(R.id.security);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(imageID);
            SlidingMenuManager.setSecurityStatusForSystem(config.getSystem().getName(), isEnable);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showSecurityStatus() Exception = " + e);
        }
    }


    @Override
    // Получение информации о состояниии канала (правил, запрещающих изменения состояния) и визуализация
    public void setChannelState(int id, boolean state) {
        // A view is enabled only in demo mode, or when the channel is allowed (state) and the
        // shown system is the connected one. A null view list ends in the NullPointerException
        // catch.
        boolean activeState = isConnectedToShowedSystem();
        try {
            for (ChannelView item : currentChannels) {
                if (item.getChannel().getID() == id) {
                    item.setEnableState(demo || (state && activeState));
                }
            }
        } catch (NullPointerException e) {
            App.addLog(TAG_LOG + "setChannelState() Exception = " + e);
        }
    }

    private boolean isConnectedToShowedSystem() {
        // True only when a system is connected and its name equals the stored shown name; an empty
        // connected name never matches.
        String showedSystemName = getCurShowedSystem();
        String curConnectedSystemName = App.getConSystemName();
        return !curConnectedSystemName.equals("") && curConnectedSystemName.equals(showedSystemName);
    }

    private String getCurShowedSystem() {
        return sp.getString("showed_system_name", "");
    }

    // Установка информации о запрете на использование канала после подачи команды на его изменение
    @Override
    public void setChannelWaitingState(int id, boolean state) {
        // Marks or clears a view as waiting for the result of a command sent for its channel. A
        // null view list is caught and logged.
        try {
            for (ChannelView item : currentChannels) {
                if (item.getChannel().getID() == id) {
                    item.setWaitingValueChangingState(state);
                }
            }
        } catch (NullPointerException e) {
            App.addLog(TAG_LOG + "setChannelWaitingState() Exception = " + e);
        }
    }

    @Override
    // Обработчик нажатия кнопки Back.
    public void onBackPressed() {
        // Handles Back in order: close the menu, finish a double-press exit, go from Activation to
        // Start, leave the full channel view, cancel a dialog, go from a group to the group list
        // (only with more than two filtered groups), go from a system to the systems list (with
        // several systems), and otherwise arm the exit, or in demo mode with no system leave demo.
        try {
            if (SlidingMenuManager.isMenuShowing()) {
                SlidingMenuManager.hideMenu();
                return;
            }
            needAnimWhileOnBackPressed = true;
            wasPressedBack = true;// Для демо-режима
            // A press older than 5000 ms disarms the exit; for example, presses at 1000 ms and
            // 7000 ms count as two first presses.
            if (System.currentTimeMillis() > backPressedTime + DOUBLE_PRESSED_BACK_TIMEOUT) {
                back = false;
            }
            // A second press inside the window exits. On the Start and Login screens the service
            // is stopped as well.
            if (back && System.currentTimeMillis() < backPressedTime + DOUBLE_PRESSED_BACK_TIMEOUT) {
                // Для окна старта и входа
                if (state == State.Start || state == State.Login) {
                    if (data != null) {
                        data.offService();
                    }
                }
                off();
                return;
            }
            // Нажали назад и был показан диалог на активацию
            if (state == State.Activation) {
                // state is cleared before showStart, which sets it to Start again.
                state = null;
                showStart(null);
                return;
            }
            // Нажали назад на развёрнутой функции!! Возвращаем 1/2 экрана
            if (color) {
                // Leaves the full analog view by redrawing the group's channels.
                color = false;
                onGroupClick(currentGroup);
                return;
            }
            // Если диалог, то закрываем диалог
            if (dialog != null) {
                // The dialog is cancelled, and the press continues to the navigation below.
                back = false;
                cancel();
            }
            // The group list is shown only when it has more than two entries; for example, one
            // named group plus All channels is 2, so Back goes up instead.
            if (currentGroup != null && getOnlyNotEmptyGroupAndSortThem(config.getGroupList()).size() > 2) {
                back = false;
                currentGroup = null;
                currentChannels = null;
                // если до этого была обычная группа (рисунки)
                createGroups(config);
                // Если была сформированная система из нескольких групп
            } else if (config != null) {
                // если в меню всего одна система, то выходим
                if (configs.size() == 1) {
                    // With a single system there is no system list to return to, so Back arms or
                    // completes the exit.
                    if (back) {
                        needAnimWhileOnBackPressed = false;
                        off();
                    } else {
                        onFirstOfDoubleClickForExit();
                    }
                    // Если систем несколько, то показываем список систем
                } else if (config.getSystem() != null) {
                    back = false;
                    config = null;
                    // Outside demo mode the systems are reloaded from the database. In demo mode
                    // the demo set goes through setAllConfigs with connectAllowed false.
                    if (!demo) {
                        createSystemsFromDB();
                        // Устанавливаем кнопку назад в не активную зону
                        findViewById(R.id.back).setVisibility(View.INVISIBLE);
                    } else {
                        demoConfigNumber = -1;
                        setAllConfigs(DemoConfigurations.getInstance(App.getContext()).getDemoConfigs(), false);
                        String line = " " + getResources().getString(R.string.Systems);
                        ((TextView) findViewById(R.id.back)).setText(line);
                    }
                    // Прячем значок сигнализации
                    findViewById(R.id.security).setVisibility(View.INVISIBLE);
                } else {
                    if (back) {
                        needAnimWhileOnBackPressed = false;
                        off();
                    } else {
                        onFirstOfDoubleClickForExit();
                    }
                }
                // если система не выбрана
            } else {
                if (back) {
                    needAnimWhileOnBackPressed = false;
                    off();
                } else {
                    // With no system chosen, demo mode goes straight to the start screen instead
                    // of arming the exit.
                    if (!demo) {
                        onFirstOfDoubleClickForExit();
                    } else {
                        demo = false;
                        showStart(null);
                    }
                }
            }

            // The rotate animation plays only for navigating presses; the exit paths cleared the
            // flag.
            if (container != null && needAnimWhileOnBackPressed) {
                Animation rotateStart = AnimationUtils.loadAnimation(this, R.anim.rotate_start);
                container.startAnimation(rotateStart);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "onBackPressed() exception = " + e);
        }
    }

    private void onFirstOfDoubleClickForExit() {
        // First of the two presses: shows the hint, arms the exit and records the time, with no
        // animation.
        MivoLinNotificationManager.showToast(context, getString(R.string.dialogExitDoubleClick));
        back = true;
        backPressedTime = System.currentTimeMillis();
        needAnimWhileOnBackPressed = false;
    }

    private void createSystemsFromDB() {
        // Reloads configs, passes them through setAllConfigs without auto-connect, then draws the
        // systems list.
        getConfigsFromDB();
        setAllConfigs(configs, false);
        List<GroupsInterface> itms = getSystemsFromConfigs();
        createSystems(itms);
    }

    /**
     * Replaces the content with the colour picker view for the channel, on the UI thread.
     */
    @Override
    // Обработчик нажатия кнопки Back. Вызваем BackHSV
    public void onBackHsv(final ColorOut channel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                container.addView(new HSVBACK(getApplicationContext(), channel, getThis()));
            }
        });
    }

    private void cancel() {
        // Outside demo mode the service is told the dialog was cancelled.
        if (!demo) {
            data.canselDialog();
        }
    }

    // Обработчик поворота экрана
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Phones are locked to portrait. On tablets the isTablet field follows the requested
        // orientation and is true only in landscape, which selects the split layouts.
        super.onConfigurationChanged(newConfig);
        if (!isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else { // Если установлен планшет
            isTablet = (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    // Обработчик возврата из запущенных активити
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles results of child screens by request code. Codes without a case, such as about,
        // system settings, voice settings and app settings, do nothing. Any exception is logged.
        try {
            switch (requestCode) {
                case CAMERA_ACTIVITY_ID:
                    App.addLog(TAG_LOG + "onActivityResult() CAMERA_ACTIVITY_ID");
                    // showActivation redraws the form first so the field exists. The text between
                    // the first and second underscore then fills it; for example P_1234 gives
                    // 1234.
                    if (intent != null) {
                        String codeWithPrefix = intent.getStringExtra("qr");
                        boolean isFormatOfActivationCodeCorrect =
                                Checker.isFormatOfMobileActivationCodeCorrect(codeWithPrefix);
                        App.addLog(TAG_LOG + "onActivityResult() CAMERA_ACTIVITY_ID codeWithPrefix=" + codeWithPrefix
                                + "; correct format = " + isFormatOfActivationCodeCorrect);

                        showActivation();
                        if (isFormatOfActivationCodeCorrect) {
                            String code = codeWithPrefix.split("_")[1];
                            ((ComplexEditText) findViewById(R.id.code))
                                    .setTextToPETs(code, 0);
                        } else {
                            showDialogOkButton(context.getResources().getString(R.string.Error),
                                    context.getResources().getString(R.string.activationQRCodeFormatIncorrect));
                        }
                    }
                    break;
                case SETIINGS_ACTIVITY_ID:
                    // Settings can ask to exit only in demo mode; the current system is stopped if
                    // data exists, then the activity closes.
                    if (intent != null && demo) {
                        if (intent.getBooleanExtra("isExit", false)) {
                            if (data != null) {
                                stopSystem(config.getSystem().getName());
                            }
                            off();
                        }
                    }
                    break;
                case SEL_CONN_TYPE_ACTIVITY_ID:
                    handleSelConnActivityResult(intent);
                    break;
                case SSID_DIALOG_ACTIVITY_ID:
                    // OK connects to the current config; any other result falls back to the
                    // connection type chooser.
                    if (resultCode == RESULT_OK) {
                        connectToCurrentConfig();
                    } else {
                        Intent selectConnType = new Intent(getThis(), ConnSelActivity.class);
                        selectConnType.putExtra("systemName", config.getSystem().getName());
                        selectConnType.putExtra("is_deault_conn",
                                (Boolean) new SettingsManager(getBaseContext(), config.getSystem()).getSettings(SettingsTabs.useDefaultConnection));
                        backgroundWorkByOnStopMainActivity = false;
                        startActivityForResult(selectConnType, SEL_CONN_TYPE_ACTIVITY_ID);
                    }
                    break;
                case NO_SYSTEM_DIALOG_ACTIVITY:
                    // NoSystemDialog ends by dropping the dialog and stopping the service.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    data.offService();
                    break;
                case CERT_FAILED_DIALOG_ACTIVITY:
                    // Result 0 shuts down the receivers, the service and the screen; any other
                    // result returns to activation through wasActivated(false).
                    if (resultCode == 0) {
                        data.unregisterReceivers();
                        data.offService();
                        off();
                    } else {
                        wasActivated(false);
                    }
                    break;
                case SECURITY_DIALOG_ACTIVITY:
                    // The security screen returns the wanted arming state and whether the alarm
                    // was cancelled. Each change is applied only if that channel allows remote
                    // control, and a toast appears if either does not. Changed channels go out
                    // through onStateChanged.
                    isSecurityDialogOpen = false;
                    showSecurityStatusWithStateEnable();
                    if (intent != null && resultCode != 0) {
                        ArrayList<Channel> channel = new ArrayList<>();
                        if (PermissionsHelper.isChannelAvailableForRemoteControl(config.getSystem().getSecurity().getSecurityStatus().getPermissions())) {
                            config.getSystem().getSecurity().getSecurityStatus().setValue(intent.getBooleanExtra("security_state", false));
                            channel.add(config.getSystem().getSecurity().getSecurityStatus());
                        }
                        if (intent.getBooleanExtra("alarm_canceled", false) &&
                                PermissionsHelper.isChannelAvailableForRemoteControl(config.getSystem().getSecurity().getAllertStatus().getPermissions())) {
                            config.getSystem().getSecurity().getAllertStatus().setValue(false);
                            channel.add(config.getSystem().getSecurity().getAllertStatus());
                        }
                        if (!PermissionsHelper.isChannelAvailableForRemoteControl(config.getSystem().getSecurity().getSecurityStatus().getPermissions()) ||
                                !PermissionsHelper.isChannelAvailableForRemoteControl(config.getSystem().getSecurity().getAllertStatus().getPermissions())) {
                            MivoLinNotificationManager.showToastControlBanned(context);
                        }
                        if (channel.size() > 0) {
                            onStateChanged(channel);
                        }
                        showSecurityStatusWithStateEnable();
                    }
                    break;
                case SYSTEMS_NOT_LOADED_DIALOG_ACTIVITY:
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    data.offService();
                    break;
                case NEED_UPDATE_APP_DIALOG_ACTIVITY:
                    // Result 0 exits; any other result opens the store page.
                    if (resultCode == 0) {
                        data.unregisterReceivers();
                        data.offService();
                        off();
                    } else {
                        updateApp();
                    }
                    break;
                case HACKER_ATTACK_DIALOG_ACTIVITY:
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    off();
                    break;
                case SEVERAL_BUTTONS_ACTIVITY:
                    // The receiver is removed when its screen closes. A second unregister throws
                    // IllegalArgumentException, which is logged.
                    isSeveralButtonsInputDialogOpen = false;
                    try {
                        if (brSeveralButtons != null)
                            unregisterReceiver(brSeveralButtons);
                        brSeveralButtons = null;
                    } catch (IllegalArgumentException e) {
                        App.addLog(TAG_LOG + "onActivityResult() Exception = " + e);
                    }
                    break;
                case UNKNOWN_CHANNEL_DIALOG_ACTIVITY:
                    isUnknownChannelDialogOpen = false;
                    if (resultCode == RESULT_OK) {
                        updateApp();
                    }
                    break;
                case INET_ABSENT_AT_START_DIALOG_ACTIVITY:
                    // Answers from the no-internet dialog: close the app, disconnect the system
                    // being connected, retry, or allow mobile data and retry. A null intent closes
                    // the app. A missing answer extra throws and ends in the outer catch.
                    if (intent == null) {
                        off();
                        return;
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_close_app")) {
                        off();
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_disconnect")) {
                        stopSystem(App.getTryConSystemName());
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_retry")) {
                        connectToSystemOrShowSelConnAct(config.getSystem().getName(), false);
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_use_gprs")) {
                        SettingsManager settingsManager = new SettingsManager(context);
                        settingsManager.writeSettings(SettingsTabs.UseGprsNetwork, true);
                        connectToSystemOrShowSelConnAct(config.getSystem().getName(), false);
                    }
                    break;
                case INET_ABSENT_AT_ACTIVATION_DIALOG_ACTIVITY_ID:
                    // Same answers during activation: disconnect returns to the start screen, and
                    // both retries rerun tryRunActivation.
                    if (intent == null) {
                        off();
                        return;
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_close_app")) {
                        off();
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_disconnect")) {
                        showStart(null);
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_retry")) {
                        tryRunActivation();
                    }
                    if (intent.getStringExtra("inet_absent_answer")
                            .equals("inet_absent_use_gprs")) {
                        SettingsManager settingsManager = new SettingsManager(context);
                        settingsManager.writeSettings(SettingsTabs.UseGprsNetwork, true);
                        tryRunActivation();
                    }
                    break;
                case VOICE_LISTENING_ACTIVITY_ID:
                    // Only a successful result with data is handled; a cancelled listen does
                    // nothing.
                    if (resultCode == RESULT_OK && intent != null)
                        handleVoiceCommandData(intent.getStringExtra("voice_activity_result"));
                    break;
                case NETWORK_DEVICES_ACTIVITY_ID:
                case NETWORK_DEVICES_ACTIVATION_UDP_ACTIVITY_ID:
                case NETWORK_DEVICES_SET_HOME_NETWORKS_UDP_ACTIVITY_ID:
                    // Returning from any device screen switches back to controlling and reconnects
                    // when the user had started a connection.
                    onNetworkDevicesActivityDestroyed();
                    break;
                case CONTROLLERS_ACTIVITY_ID:
                    onControllersActivityDestroyed();
                    break;
                case NETWORK_DEVICES_SELECT_ACTIVITY_ID:
                    onNetworkDevicesSelActivityDestroyed(intent);
                    break;
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "onActivityResult() exception = " + e);
        }
    }

    private void onNetworkDevicesSelActivityDestroyed(Intent intent) {
        // The selection screen returns a byte from 1 to 4 that picks the next screen; 0 (the
        // default when absent) and other values do nothing.
        if (intent == null) {
            return;
        }
        try {
            switch (intent.getByteExtra("controllers_setttings_activity_type", (byte) 0)) {
                case 1:
                    showNetworkDevicesActivity();
                    break;
                case 2:
                    showActivityNetworkDevicesActivationUdp();
                    break;
                case 3:
                    showActivityNetworkDevicesSetHomeNetworkUdp();
                    break;
                case 4:
                    showControllersActivity();
                    break;
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "onNetworkDevicesSelActivityDestroyed() Exception = " + e);
        }
    }

    private void onNetworkDevicesActivityDestroyed() {
        // Same as for the device screens: back to controlling, reconnect if the user had started a
        // connection.
        App.setState(App.AppState.Controlling);
        if (App.isUserSetConnectionToSystem()) {
            connectToCurrentConfig();
        }
    }

    private void onControllersActivityDestroyed() {
        App.setState(App.AppState.Controlling);
        if (App.isUserSetConnectionToSystem()) {
            connectToCurrentConfig();
        }
    }

    private void handleSelConnActivityResult(Intent data) {
        // Applies the chooser's answer: sets data's connection type, stores that the user chose it
        // manually and whether it becomes the default, then connects. Gate connects at once;
        // Server connects only with internet, otherwise the no-internet dialog opens. NoConn or a
        // null result connects nothing. The parameter named data shadows the field, hence
        // this.data.
        isShowSelConnActAlreadyShowed = false;
        String connType = "";
        if (data != null) {
            if (data.getStringExtra("conn_type").equals(ConnectionTypes.Server.toString())) {
                App.addLog(TAG_LOG + "handleSelConnActivityResult() " + "call setConnectionType(Server)");
                this.data.setConnectionType(ConnectionTypes.Server.toString());
                connType = getResources().getString(R.string.conn_server);

                new SettingsManager(getBaseContext(), config.getSystem())
                        .writeSettings(SettingsTabs.UseServerConnectionManuallyByUser, true);
            }
            if (data.getStringExtra("conn_type").equals(ConnectionTypes.Gate.toString())) {
                App.addLog(TAG_LOG + "handleSelConnActivityResult() " + "call setConnectionType(Gate)");
                this.data.setConnectionType(ConnectionTypes.Gate.toString());
                connType = getResources().getString(R.string.conn_gate);

                new SettingsManager(getBaseContext(), config.getSystem())
                        .writeSettings(SettingsTabs.UseGateConnectionManuallyByUser, true);
            }
            if (data.getStringExtra("conn_type").equals(ConnectionTypes.NoConn.toString())) {
                App.addLog(TAG_LOG + "handleSelConnActivityResult() " + "call setConnectionType(NoConn)");
                this.data.setConnectionType(ConnectionTypes.NoConn.toString());
                connType = getResources().getString(R.string.no_conn);
            }
            new SettingsManager(getBaseContext(), config.getSystem()).writeSettings(SettingsTabs.useDefaultConnection,
                    data.getBooleanExtra("is_deault_conn", false));
        }

        // The choice is checked through the localized labels set above.
        if (connType.equals(getResources().getString(R.string.conn_gate))) {
            App.addLog(TAG_LOG + "handleSelConnActivityResult() " + " -Gate- call " + "connectToCurrentConfig()");
            connectToCurrentConfig();
        } else if (connType.equals(getResources().getString(R.string.conn_server))) {
            if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
                Intent inetAbsentDialog = new Intent(getThis(), InetAbsentAtStartDialog.class);
                backgroundWorkByOnStopMainActivity = false;
                startActivityForResult(inetAbsentDialog, INET_ABSENT_AT_START_DIALOG_ACTIVITY);
            } else {
                App.addLog(TAG_LOG + "handleSelConnActivityResult() " + " -Server- call " + "connectToCurrentConfig()");
                connectToCurrentConfig();
            }
        }
    }

    private void handleVoiceCommandData(String voiceData) {
        // Outside demo mode the raw text goes to the service; in demo mode it is recognised and
        // applied here.
        if (!App.isDemoMode()) {
            data.handleVoiceCommand(voiceData);
            return;
        }
        recognizeAndHandleVoiceCommandData(voiceData);
    }

    private void recognizeAndHandleVoiceCommandData(String voiceData) {
        // Reloads configs from the database, resolves the command against the shown system, and
        // stops with an error toast when recognition fails.
        App.addLog(TAG_LOG + "recognizeAndHandleVoiceCommandData() " + "voiceRecognizedData = " + voiceData);
        String curShowedSystemName = sp.getString("showed_system_name", "");
        configs = ConfigHelper.getConfigsFromDB();
        config = getConfigBySystemName(curShowedSystemName);
        VoiceControlCommand voiceControlCommand = VoiceAssistant.
                getVoiceControlCommandByFullVoiceData(configs, curShowedSystemName, voiceData);
        if (VoiceAssistant.isControlCommandFailed(voiceControlCommand)) {
            App.addLog(TAG_LOG + "recognizeAndHandleVoiceCommandData() " + getResources().getString(R.string.voice_error_message));
            MivoLinNotificationManager.showErrToast(context, getResources().getString(R.string.voice_error_message));
            return;
        }
        sendControlCommand(voiceControlCommand);
    }

    private void sendControlCommand(VoiceControlCommand voiceControlCommand) {
        // Routes by target system: the connected one gets the command now; one that is still
        // connecting drops it; any other is sent with that system's config swapped in for the
        // send.
        String curConnectedSystemName = getConnectedSystemName();
        String curConnectingSystemName = getConnectingSystemName();
        String systemNameForVoiceCommand = voiceControlCommand.getSystemName();
        App.addLog(TAG_LOG + "sendControlCommand() systemNameForVoiceCommand = " + systemNameForVoiceCommand
                + ", curConnectedSystemName = " + curConnectedSystemName + ", curConnectingSystemName = " + curConnectingSystemName);
        if (!curConnectedSystemName.equals("") && curConnectedSystemName.equals(systemNameForVoiceCommand)) {
            sendControlCommandToConnectedSystem(voiceControlCommand);
        } else if (!curConnectingSystemName.equals("") && curConnectingSystemName.equals(systemNameForVoiceCommand)) {
            return;
        } else {
            sendCommandForAnotherConfigAndResetCurrentConfigAsActive(voiceControlCommand);
        }
    }

    private String getConnectedSystemName() {
        // The name of config while a server or gate link is up, otherwise empty.
        return (config == null || !(App.isConnectedToSystemByServer()
                || App.isConnectedToSystemByGate())) ? "" : config.getSystem().getName();
    }

    private String getConnectingSystemName() {
        // The try-connect name while a server or gate connection is in progress, otherwise empty.
        return (!App.isConnectingToSystemByServer() &&
                !App.isConnectingToSystemByGate()) ? "" : App.getTryConSystemName();
    }

    private void sendControlCommandToConnectedSystem(VoiceControlCommand voiceControlCommand) {
        // Sets the value on the config's channel object. Boolean channels get value > 0, so 0
        // gives false and 5 gives true; other channels get the number. The change then goes out
        // through onStateChanged.
        App.addLog(TAG_LOG + "sendControlCommand() " + "voiceControlCommand.getSystemName() = "
                + voiceControlCommand.getSystemName() + ", channelID = " + voiceControlCommand.getChannelData().getChannelID()
                + ", value = " + voiceControlCommand.getChannelData().getValue());
        Configuration systemNameForVoiceCommand = getConfigBySystemName(voiceControlCommand.getSystemName());
        if (systemNameForVoiceCommand == null)
            return;
        Channel channel = getChannelByID(systemNameForVoiceCommand, voiceControlCommand.getChannelData().getChannelID());
        int channelValue = voiceControlCommand.getChannelData().getValue();
        if (channel != null) {
            if (ChannelsHelper.isBooleanChannelValue(channel))
                channel.setValue(channelValue > 0);
            else
                channel.setValue(channelValue);
        }
        ArrayList<Channel> changedChannels = new ArrayList<>();
        changedChannels.add(channel);
        onStateChanged(changedChannels);
    }

    /**
     * Linear search by ID in the given configuration; null when no channel matches.
     */
    private static Channel getChannelByID(Configuration systemNameForVoiceCommand, int id) {
        for (Channel ch : systemNameForVoiceCommand.getSystem().getChanellsList()) {
            if (ch.getID() == id)
                return ch;
        }
        return null;
    }

    private void sendCommandForAnotherConfigAndResetCurrentConfigAsActive(VoiceControlCommand voiceControlCommand) {
        // config points at the target system only during the send and is restored right after, so
        // the shown system stays the same.
        String newSystemNameForVoiceCommand = voiceControlCommand.getSystemName();
        Configuration newSystemConfigForVoiceCommand = getConfigBySystemName(newSystemNameForVoiceCommand);

        if (newSystemConfigForVoiceCommand == null) {
            App.addLog(TAG_LOG + "sendCommandForAnotherConfigAndResetCurrentConfigAsActive() " +
                    "FAILED, absent config with system name = " + newSystemNameForVoiceCommand);
            MivoLinNotificationManager.showErrToast(context, getResources().getString(R.string.voice_error_message));
        } else {
            Configuration mainConfig = config;
            config = newSystemConfigForVoiceCommand;
            sendControlCommandToConnectedSystem(voiceControlCommand);
            config = mainConfig;
        }
    }

    /**
     * Sets color so the next Back returns to the group's channels, then shows the full analog view
     * on the UI thread.
     */
    @Override
    // Показать полный аналоговый канал
    public void onFullAnalog(final AnalogOut channel) {
        color = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                container.addView(new AnalogFull(getThis(), channel, getThis()));
            }
        });
    }

    private DataAbstractClass getData() {
        // Null in demo mode; otherwise a new DataClassEmulator bound to this client.
        return demo ? null : new DataClassEmulator(this, getApplicationContext());
    }

    // Проверяет нажатие перехода в группу или выбора системы и выводит их окно
    @Override
    public void onGroupClick(GroupsInterface group) {
        // Handles taps in both kinds of list. A Group is found by name in config and its channels
        // are shown. A system in demo mode is picked by name as an index into configs, keeping a
        // config already chosen. Otherwise the config with the same gate ID is taken from a fresh
        // database read, connected if needed, and its groups are shown.
        try {
            // Если перешли в группу
            if (group instanceof Group) {
                // With repeated names the last matching group wins.
                for (GroupsInterface item : config.getGroupList()) {
                    if (item.getName().equals(group.getName())) {
                        currentGroup = (Group) item;
                    }
                }
                List<Integer> idChannels = currentGroup.getChanellsList();
                // Создаём каналы для отображения
                List<Channel> currentChannel = createChannelList(idChannels);
                // Вызываем функцию обработки списка каналов
                createChannels(currentChannel);
                // Если выбрали систему
            } else {
                if (demo) {
                    demoConfigNumber = 0;
                    if (configs == null) {
                        configs = ConfigHelper.getConfigsFromDB();
                    }
                    for (int i = 0; i < configs.size(); i++) {
                        if (configs.get(i).getSystem().getName().equals(((SystemChannel) group).getName())) {
                            demoConfigNumber = i;
                            if (config == null) {
                                config = configs.get(i);
                            }
                            break;
                        }
                    }
                } else {

                    DBManager dbManager = new DBManager(context);
                    List<Configuration> configurations = dbManager.getConfigurations();
                    // Gate IDs are byte arrays compared by content with Arrays.equals. The outer
                    // loop checks that the ID is among configs; the inner loop takes the database
                    // copy.
                    for (Configuration configuration : configs) {
                        if (Arrays.equals(configuration.getSystem().getGateID(), ((SystemChannel) group).getGateID())) {
                            for (Configuration configuration1 : configurations) {
                                if (Arrays.equals(configuration1.getSystem().getGateID(), ((SystemChannel) group).getGateID())) {
                                    config = configuration1;
                                    break;
                                }
                            }
                        }
                    }
                    String systemName = config.getSystem().getName();
                    if (isNeedConnectToSystemByOnGroupClick(systemName)) {
                        connectToSystemOrShowSelConnAct(systemName, false);
                    }
                }
                currentGroup = null;
                createGroups(config);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "onGroupClick() exception = " + e);
        }
    }

    private boolean isNeedConnectToSystemByOnGroupClick(String systemName) {
        // Connects on tap only when not already connected to or connecting to that system,
        // internet is allowed, and the system is set to use its default connection without asking.
        boolean isInetAbsent = !NetworkManager.isAllowedInternetConnectionAvailable(context);
        SettingsManager settingsManager = new SettingsManager(getBaseContext(), config.getSystem());
        boolean useDefaultConnection = (Boolean) settingsManager.getSettings(SettingsTabs.useDefaultConnection);
        boolean isAlreadyConnectedToSelectedSystem = (App.isConnectedToSystemByServer() ||
                App.isConnectedToSystemByGate()) && App.getConSystemName().equals(systemName);
        boolean isConnectingToSelectedSystem = App.getTryConSystemName().equals(systemName);
        return !isAlreadyConnectedToSelectedSystem && !isConnectingToSelectedSystem && !isInetAbsent && useDefaultConnection;
    }

    // Устанавливаем переменную списка конфигураций для текущей активити
    private void setConfigs(ArrayList<Configuration> configs) {
        this.configs = configs;
    }

    /**
     * Nothing is registered for the client interface here; the several-buttons receiver is managed
     * separately.
     */
    @Override
    public void unregisterReceivers() {
    }

    @Override
    public void onComplexEditTextFlushed() {
        // When the code field is complete, this hides the keyboard and scrolls the activation form
        // to the bottom, posted so it runs after layout. On layouts without that scroll view it
        // does nothing.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView_Activation);
        if (scrollView != null) {
            ComplexEditText complexEditText = (ComplexEditText) findViewById(R.id.code);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(complexEditText.getWindowToken(), 0);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * создаём сервис, если его нет. затем подключаемся и получаем конфигурации и состояния каналов
     */
    private void startingNoDemo(final Bundle savedInstanceState) {
        // Non-demo start: creates data, then either starts the service or, when it already runs,
        // pings it and restores the screen. A fresh start asks for the activation state through
        // onServiceCreated. A recreated activity reads back the state, configs, group, dialog and
        // loaded flag and resumes the saved screen, or shows activation if the device is no longer
        // activated.
        try {
            App.setDemoMode(false);
            App.addLog(TAG_LOG + "startingNoDemo() ");
            // Получаем доступ к методам классу взаимодействия с сервером
            data = getData();
            if (data == null) {
                App.addLog(TAG_LOG + "startingNoDemo() data==null");
            } else {
                App.addLog(TAG_LOG + "startingNoDemo() data!=null");
            }
            boolean isServiceRunning = App.isMyServiceRunning(DataFacade.class);
            App.addLog(TAG_LOG + "startingNoDemo() " + "is service already running = " + isServiceRunning);
            // No service is running, so service_need_restart is cleared and the service is
            // started.
            if (!isServiceRunning) {
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean("service_need_restart", false);
                ed.apply();

                App.addLog(TAG_LOG + "startingNoDemo() put to pref SERVICE_NEED_RESTART = false. Call startDataFacade");
                startDataFacade();
            } else {
                // Пинги от сервиса
                Thread pingFromService = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Pings every 500 ms for up to 5 s, about ten pings, until
                        // onPingFromService sets the flag. If nothing answers, a restart
                        // notification and a spinner appear, and a later ping closes the spinner
                        // through stopDialog.
                        long timeStart = System.currentTimeMillis();
                        isPingFromService = false;
                        // "Пинам" сервис
                        while (!isPingFromService
                                && (timeStart + 5000L) > System.currentTimeMillis()) {
                            sendPingToService();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Если пингов от сервиса не поступило, сообщаем о перезапуске
                        if (!isPingFromService) {
                            // showDialog(String) builds a dialog, so the call is posted to the UI
                            // thread.
                            MivoLinNotificationManager.getInstance(context)
                                    .connectionFailed(context.getResources().getString(R.string.notifServiceRestarting));
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(context.getResources().getString(R.string.notifServiceRestarting));
                                }
                            });
                        }
                    }
                });
                pingFromService.setDaemon(true);
                pingFromService.start();

                if (savedInstanceState == null) {
                    App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState==null. Call onServiceCreated()");
                    // Если старт
                    onServiceCreated();
                } else {
                    // Each saved value may be null; the checks below only log which ones are
                    // missing.
                    state = (State) savedInstanceState.getSerializable("state");
                    config = (Configuration) savedInstanceState.getSerializable("config");
                    configs = (ArrayList<Configuration>) savedInstanceState
                            .getSerializable("configs");
                    currentGroup = (Group) savedInstanceState.getSerializable("group");
                    if (state != null && config != null && configs != null && currentGroup != null) {
                        App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. " +
                                "state = " + state + " systemName = " + config.getSystem().getName()
                                + " configs.size = " + configs.size());
                    } else {
                        if (config == null) {
                            App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. config == null");
                        }
                        if (configs == null) {
                            App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. configs == null");
                        }
                        if (currentGroup == null) {
                            App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. currentGroup == null");
                        }
                        if (state == null) {
                            App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. state == null");
                        }
                    }
                    if (currentGroup == null) {
                        App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. currentGroup == null");
                    } else {
                        App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. currentGroup = " + currentGroup.getName());
                    }
                    // The saved dialog, if any, is shown again by onResume.
                    dialog = (AbstractDialog) savedInstanceState.getSerializable("dialog");
                    isConfigurationLoaded = savedInstanceState.getBoolean("isConfigurationLoaded");

                    boolean activationState = (Boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.ActivationState);
                    App.addLog(TAG_LOG + "startingNoDemo() savedInstanceState!=null. isConfigurationLoaded = "
                            + isConfigurationLoaded + " ActivationState (from pref) = " + activationState);

                    // With activation still set, the saved screen is rebuilt; otherwise the
                    // activation form opens.
                    if ((Boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.ActivationState)) {
                        resumeState(savedInstanceState);
                    } else {
                        showActivation();
                    }
                }
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "startingNoDemo() exception = " + e);
        }
    }

    // Стартует сервис
    private void startDataFacade() {
        // Starts the DataFacade service from a daemon thread.
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(context, DataFacade.class));
            }
        });
        th.setDaemon(true);
        th.start();
    }

    private void sendPingToService() {
        // Asks the running service to answer with onPingFromService; without data nothing is sent.
        if (data != null) {
            App.addLog(TAG_LOG + "sendPingToService() ");
            data.pingRequestFromClient();
        }
    }

    @Override
    public void onPingFromService() {
        // Sets the flag polled by the ping thread and closes any dialog, including the restart
        // spinner.
        App.addLog(TAG_LOG + "onPingFromService() ");
        isPingFromService = true;
        stopDialog(true);
    }

    @Override
    public void showActivationStateFailed() {
        // Alert that cannot be cancelled; its only button asks the service to deactivate.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.activationStateFailedDialogTitle));
        builder.setMessage(context.getResources().getString(R.string.activationStateFailedDialogText));
        builder.setPositiveButton(
                context.getResources().getString(R.string.activationStateFailedDialogButton),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (data != null)
                            data.deActivate();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    private void startingDemo() {
        // Demo start: sets demo mode in App, builds the layout, loads the demo configurations
        // through setAllConfigs without auto-connect, prepares the voice database, and marks the
        // first demo system as connected by server so the connection checks treat it as connected.
        App.addLog(TAG_LOG + "startingDemo() ");
        App.setDemoMode(true);
        showSystems();
        // getting demo Configurations
        setAllConfigs(DemoConfigurations.getInstance(App.getContext()).getDemoConfigs(), false);
        new VoiceDBManager();
        App.setConnectedToSystemByServer(true, configs.get(0).getSystem().getName());
    }

    // Инициализация пользовательских настроек приложения
    private void setDefaultSettings() {
        // Resets user preferences to their defaults: logged out, no default system, no
        // geolocation, Delogin off, no copies of SMS and email notifications, notifications on.
        SettingsManager settingsManager = new SettingsManager(getBaseContext());
        settingsManager.writeSettings(SettingsTabs.LoginState, false);
        settingsManager.writeSettings(SettingsTabs.UseDefaultSystem, false);
        settingsManager.writeSettings(SettingsTabs.DefaultSystem, "");
        settingsManager.writeSettings(SettingsTabs.UseGeolocation, false);
        settingsManager.writeSettings(SettingsTabs.Delogin, false);
        settingsManager.writeSettings(SettingsTabs.GetCopiesOfSmsAndEmailNotifications, false);
        settingsManager.writeSettings(SettingsTabs.ReceiveNotifications, true);
    }

    public void connectToSystemOrShowSelConnAct(String systemName, boolean needGetConfiguration) {
        try {
            // Connection entry point. It stops a different system used before, reloads config for
            // the name, and returns if that system is already connected and not also being
            // connected. With a default connection (and no configuration fetch asked for), or
            // after the chooser was shown, it connects with the type computed for the config;
            // otherwise it opens the chooser.
            String prevSystemName = sp.getString("service_prevent_system_name", "");
            App.addLog(TAG_LOG + "connectToSystemOrShowSelConnAct() systemName = " + systemName + ", prevSystemConnected = " + prevSystemName);
            if (!prevSystemName.equals("") && !systemName.equals(prevSystemName)) {
                stopSystem(prevSystemName);
            }

            // config comes from a fresh database lookup. An unknown name leaves it null, and the
            // next line's use ends in the catch.
            config = getConfigBySystemName(systemName);
            if ((App.isConnectedToSystemByGate() || App.isConnectedToSystemByServer())
                    && config.getSystem().getName().equals(App.getConSystemName())
                    && !config.getSystem().getName().equals(App.getTryConSystemName())) {
                return;
            }
            SettingsManager sm = new SettingsManager(getBaseContext(), config.getSystem());
            boolean isDefaultConnectionForSystem =
                    (Boolean) sm.getSettings(SettingsTabs.useDefaultConnection);

            // needGetConfiguration forces the chooser even for a system with a default connection.
            if ((isDefaultConnectionForSystem && !needGetConfiguration) || isShowSelConnActAlreadyShowed) {
                String connType;
                connType = ConnectionInformator.getConnTypeForConfig(config);
                App.addLog(TAG_LOG + "connectToSystemOrShowSelConnAct() call setConnectionType(" + connType + ")");
                data.setConnectionType(connType);
                // Gate needs Wi-Fi. Without it, Server is used when the config allows a server
                // connection, otherwise the gate connection is tried anyway.
                if (connType.equals(ConnectionTypes.Gate.toString())) {
                    boolean isWiFiAvailable = NetworkManager.isWiFiAvailable(context);
                    if (!isWiFiAvailable) {
                        // Проверяем возможность соединения с использованием cервера
                        boolean haveServerConnection = ConnectionInformator.canConnectToConfigByServer(config);
                        if (haveServerConnection) {
                            App.addLog(TAG_LOG + "connectToSystemOrShowSelConnAct() call setConnectionType(Server) and connectToCurrentConfig()");
                            data.setConnectionType(ConnectionTypes.Server.toString());
                            connectToCurrentConfig();
                        } else {
                            connectToCurrentConfig();
                        }
                    } else {
                        connectToCurrentConfig();
                    }
                } else if (connType.equals(ConnectionTypes.Server.toString())) {
                    // Server needs an allowed internet connection; without one, the no-internet
                    // dialog decides.
                    if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
                        Intent inetAbsentDialog = new Intent(getThis(), InetAbsentAtStartDialog.class);
                        backgroundWorkByOnStopMainActivity = false;
                        startActivityForResult(inetAbsentDialog, INET_ABSENT_AT_START_DIALOG_ACTIVITY);
                    } else {
                        connectToCurrentConfig();
                    }
                }
            } else {
                // The flag makes the next call skip the chooser; handleSelConnActivityResult
                // clears it.
                isShowSelConnActAlreadyShowed = true;
                Intent selectConnType = new Intent(getThis(), ConnSelActivity.class);
                selectConnType.putExtra("systemName", config.getSystem().getName());
                selectConnType.putExtra("is_deault_conn",
                        (Boolean) new SettingsManager(getBaseContext(), config.getSystem()).getSettings(SettingsTabs.useDefaultConnection));
                backgroundWorkByOnStopMainActivity = false;
                startActivityForResult(selectConnType, SEL_CONN_TYPE_ACTIVITY_ID);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "connectToSystemOrShowSelConnAct() exception = " + e);
        }
    }

    public void showAboutDialog() {
        // Each of these openers clears the background flag so that leaving for the screen does not
        // trigger background work.
        Intent aboutDialog = new Intent(getThis(), AboutDialog.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(aboutDialog, ABOUT_DIALOG_ACTIVITY_ID);
    }

    public void showNetworkDevicesSelectActivity() {
        Intent networkDevicesSelAct = new Intent(getThis(), NetworkDevicesSelectActivity.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(networkDevicesSelAct, NETWORK_DEVICES_SELECT_ACTIVITY_ID);
    }

    public void showControllersActivity() {
        Intent controllersAct = new Intent(getThis(), ControllersActivity.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(controllersAct, CONTROLLERS_ACTIVITY_ID);
    }

    public void showNetworkDevicesActivity() {
        Intent networkDevicesAct = new Intent(getThis(), NetworkDevicesActivity.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(networkDevicesAct, NETWORK_DEVICES_ACTIVITY_ID);
    }

    public void showActivityNetworkDevicesActivationUdp() {
        try {
            // The current system is stopped first. A failure there, such as a null config, is
            // logged, and the screen opens anyway.
            data.stopSystem(config.getSystem().getName());
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showActivityNetworkDevicesActivationUdp() Exception = " + e);
        }
        Intent networkDevicesUdpAct = new Intent(getThis(), NetworkDevicesActivity_UdpActivation.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(networkDevicesUdpAct, NETWORK_DEVICES_ACTIVATION_UDP_ACTIVITY_ID);
    }

    public void showActivityNetworkDevicesSetHomeNetworkUdp() {
        try {
            data.stopSystem(config.getSystem().getName());
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showActivityNetworkDevicesSetHomeNetworkUdp() Exception = " + e);
        }
        Intent networkDevicesUdpAct = new Intent(getThis(), NetworkDevicesActivity_UdpSetHomeNetwork.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(networkDevicesUdpAct, NETWORK_DEVICES_SET_HOME_NETWORKS_UDP_ACTIVITY_ID);
    }

    private void connectToCurrentConfig() {
        String configSystemName = "";
        try {
            // A null config only changes the logged name here; config itself is passed on as it
            // is.
            configSystemName = config.getSystem().getName();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "connectToCurrentConfig() Exception = " + e);
        }
        App.addLog(TAG_LOG + "connectToCurrentConfig() config = " + configSystemName);
        // Marks the connection as started by the user, so returning from the device screens
        // reconnects, then hands config to data.
        App.setUserSetConnectionToSystem(true);
        data.configurationJoined(config);
    }

    private void toggleSecurityStatus() {
        try {
            // Long press: clears the alarm and flips arming, each only if remotely controllable,
            // and warns if either is not. It then sends whatever changed and redraws the icon. For
            // example, armed with both allowed: alarm false, arming false, two channels sent.
            ArrayList<Channel> channels = new ArrayList<>();
            boolean isSecurityStatusAvailableForRemoteControl = PermissionsHelper.isChannelAvailableForRemoteControl(config.getSystem().getSecurity().getSecurityStatus().getPermissions());
            boolean isAllertStatusAvailableForRemoteControl = PermissionsHelper.isChannelAvailableForRemoteControl(config.getSystem().getSecurity().getAllertStatus().getPermissions());
            if (isAllertStatusAvailableForRemoteControl) {
                config.getSystem().getSecurity().getAllertStatus().setValue(false);
                channels.add(config.getSystem().getSecurity().getAllertStatus());
            }
            if (isSecurityStatusAvailableForRemoteControl) {
                config.getSystem().getSecurity().getSecurityStatus().setValue(!config.getSystem().getSecurity().getSecurityStatus().getValue());
                channels.add(config.getSystem().getSecurity().getSecurityStatus());
            }
            if (!isAllertStatusAvailableForRemoteControl || !isSecurityStatusAvailableForRemoteControl) {
                MivoLinNotificationManager.showToastControlBanned(context);
            }
            if (channels.size() > 0) {
                onStateChanged(channels);
            }
            showSecurityStatusWithStateEnable();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "toggleSecurityStatus() Exception = " + e);
        }
    }

    private void sendSecurityStatusToSecurityDialog(String key, boolean value) {
        // Broadcasts one security or alarm value to the open security screen.
        Intent broadcastIntent = new Intent("com.mivolin.broadcast.messeging.securitystatus");
        broadcastIntent.putExtra("security_intent_channel", key);
        broadcastIntent.putExtra("security_intent_channel_value", value);
        sendBroadcast(broadcastIntent);
    }

    private void updateApp() {
        // Opens the store page for this package if some app can handle the link; otherwise a toast
        // says the store is missing.
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_market) + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(goToMarket, 0);
        if (activities.size() > 0) {
            startActivity(goToMarket);
        } else {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.S_MarketAbsent), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void showInputSeveralButtons(SeveralButtons channel) {
        // Registers the receiver for button presses, then opens the screen with the channel
        // encoded as a string by DataBaseConverter.
        isSeveralButtonsInputDialogOpen = true;
        IntentFilter intentFilter = new IntentFilter("com.mivolin.broadcast.messeging.severalbuttonscommand");
        brSeveralButtons = createReceiver("com.mivolin.broadcast.messeging.severalbuttonscommand");
        DataClassEmulator.registerAppReceiver(this, brSeveralButtons, intentFilter);
        Intent buttonsDialog = new Intent(getThis(), SeveralButtonsActivity.class);
        String buttonsStr = DataBaseConverter.createString(channel);
        buttonsDialog.putExtra("several_buttons", buttonsStr);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(buttonsDialog, SEVERAL_BUTTONS_ACTIVITY);
    }

    private void showUnknownChannelDialog() {
        // Opens the update hint for a channel type the app does not know. An OK result leads to
        // the store page.
        isUnknownChannelDialogOpen = true;
        Intent updateAppDialog = new Intent(getThis(), UnknownChannelDialog.class);
        backgroundWorkByOnStopMainActivity = false;
        startActivityForResult(updateAppDialog, UNKNOWN_CHANNEL_DIALOG_ACTIVITY);
    }

    private void showPseudoAnalogChannelValue(PseudoAnalog channel) {
        // Only several-buttons channels are forwarded to their open screen.
        if (channel instanceof SeveralButtons) {
            sendSeveralButtonsValueToSeveralButtonsActivity((SeveralButtons) channel);
        }
    }

    private void sendSeveralButtonsValueToSeveralButtonsActivity(SeveralButtons channel) {
        // Broadcasts the channel's current button code and ID for the several-buttons screen.
        Intent broadcastIntent = new Intent("com.mivolin.broadcast.messeging.severalbuttonscommand_mainact");
        broadcastIntent.putExtra("several_buttons_code", channel.getValue());
        broadcastIntent.putExtra("several_buttons_id", channel.getID());
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void buildAlertMessageNoGps() {
        // Заставка на запрос включения GPS модуля
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Prompt to turn on location that cannot be cancelled. Yes opens the location settings
        // without counting as backgrounding; No only closes the prompt.
        builder.setMessage(getResources().getString(R.string.sNoGPSProvider_text))
                .setTitle(getResources().getString(R.string.sNoGPSProvider_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.sGPSon), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        backgroundWorkByOnStopMainActivity = false;
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.sGPScancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public static List<GroupsInterface> getOnlyNotEmptyGroupOfConfig(Configuration config) {
        // Public wrapper for other classes; it needs context to be set by onCreate.
        return getOnlyNotEmptyGroupAndSortThem(config.getGroupList());
    }

    private static List<GroupsInterface> getOnlyNotEmptyGroupAndSortThem(List<GroupsInterface> inputGroupList) {
        // Returns the named non-empty groups sorted A to Z ignoring case, then the non-empty All
        // channels and Other channels groups in input order. For example, All(3), Zeta(2),
        // Empty(0), alpha(1), Other(1) gives alpha, Zeta, All, Other.
        String allChannelsName = context.getResources().getString(R.string.Groups_AllChannels);
        String otherChannelsName = context.getResources().getString(R.string.Groups_OtherChannels);
        List<GroupsInterface> noEmptyGroups = new ArrayList<>();
        for (GroupsInterface item : inputGroupList) {
            if (item.getChanellsList().size() > 0 && !item.getName().equals(allChannelsName) &&
                    !item.getName().equals(otherChannelsName)) {
                noEmptyGroups.add(item);
            }
        }
        sortGroupsByName(noEmptyGroups);
        List<GroupsInterface> resultList = new ArrayList<>(noEmptyGroups);
        //добавляем в конец списка
        for (GroupsInterface item : inputGroupList) {
            if (item.getChanellsList().size() > 0 && (item.getName().equals(allChannelsName) ||
                    item.getName().equals(otherChannelsName)))
                resultList.add(item);
        }
        return resultList;
    }

    private static void sortGroupsByName(List<GroupsInterface> groups) {
        if (groups != null && groups.size() > 0) {
            Collections.sort(groups, new Comparator<GroupsInterface>() {
                @Override
                public int compare(GroupsInterface itm1, GroupsInterface itm2) {
                    return itm1.getName().compareToIgnoreCase(itm2.getName());
                }
            });
        }
    }

    private Configuration getConfigBySystemName(String systemName) {
        // Reloads configs from the database on each call and returns the first entry whose name
        // matches exactly, or null.
        configs = ConfigHelper.getConfigsFromDB();
        for (Configuration config : configs) {
            if (config.getSystem().getName().equals(systemName))
                return config;
        }
        return null;
    }

    private void updateConfigFromDB() {
        // Replaces config with its stored copy by name. The current object is kept when the
        // database has none or the read fails.
        try {
            if (config == null) return;
            DBManager dbManager = new DBManager(context);
            Configuration config_db = dbManager.getConfiguration(config.getSystem().getName());
            if (config_db != null) {
                this.config = config_db;
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "updateConfigFromDB Exception = " + e);
        }
    }

    private BroadcastReceiver createReceiver(final String action) {
        // Receiver for button presses from the several-buttons screen. Both extras must be
        // present, since the default -3223 marks a missing one. The button number becomes the
        // channel's value and goes out through onStateChanged.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (action.equals("com.mivolin.broadcast.messeging.severalbuttonscommand")) {
                    // Errors, such as an unknown channel ID, are logged inside the try below.
                    int channelID = intent.getIntExtra("several_buttons_id", -3223);
                    int buttonNo = intent.getIntExtra("several_buttons_code", -3223);
                    if (channelID != -3223 && buttonNo != -3223) {
                        try {
                            final ArrayList<Channel> changedChannel = new ArrayList<>();
                            config.getSystem().getChannelById(channelID).setValue(buttonNo);
                            changedChannel.add(config.getSystem().getChannelById(channelID));
                            onStateChanged(changedChannel);
                        } catch (Exception e) {
                            App.addLog(TAG_LOG + "BroadcastReceiver Exception = " + e);
                        }
                    }
                }
            }
        };
        return br;
    }

    public void requestPermissionWithRationaleIfNecessary(String permissionLabel) {
        // Shows the explanation first when the platform says one is due; otherwise it requests
        // directly with the plain request code.
        boolean shouldShowRationaleDialog = ActivityCompat.shouldShowRequestPermissionRationale(
                this, permissionLabel);
        if (shouldShowRationaleDialog) {
            showPermissionRationaleDialog(permissionLabel, false);
        } else {
            requestPermissionByLabel(permissionLabel, false);
        }
    }

    private void showPermissionRationaleDialog(final String permissionLabel, final boolean showedWithNeverAskAgain) {
        // Explains a permission. Empty text skips the dialog and requests directly. Positive:
        // after a never-ask-again denial it shows a tip and opens app settings; otherwise it
        // requests again with the after-rationale code. Negative: a toast lists what stops working
        // without that permission.
        String rationaleText = AppPermissionsHelper.getPermissionRationale(App.getContext(), permissionLabel);
        if (rationaleText.equals("")) {
            requestPermissionByLabel(permissionLabel, false);
        } else {
            Resources res = App.getContext().getResources();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(createDialogTitleForPermissionRationale());
            builder.setMessage(rationaleText);
            builder.setPositiveButton(res.getString(R.string.permission_rationale_dialog_but_positive),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (showedWithNeverAskAgain) {
                                String settingsTipMessage = App.getContext()
                                        .getString(R.string.permission_rationale_app_settings,
                                                AppPermissionsHelper.getPermissionGroupTitle(App.getContext(), permissionLabel));
                                MivoLinNotificationManager.showToast(App.getContext(), settingsTipMessage);
                                openApplicationSettings();
                            } else {
                                requestPermissionByLabel(permissionLabel, true);
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(res.getString(R.string.permission_rationale_dialog_but_negative),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (permissionLabel.equals(android.Manifest.permission.CAMERA)) {
                                showToastCameraDeniedRestricts();
                            } else if (permissionLabel.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                showToastLocationDeniedRestricts();
                            } else if (permissionLabel.equals(android.Manifest.permission.RECORD_AUDIO)) {
                                showToastVoiceDeniedRestricts();
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private View createDialogTitleForPermissionRationale() {
        // Inflates the custom title; the layout root must be a TextView for the cast below.
        View titleView = getLayoutInflater().inflate(R.layout.dialog_title, null);
        String title = getString(R.string.permission_rationale_dialog_title);
        ((TextView) titleView).setText(title);
        return titleView;
    }

    private void requestPermissionByLabel(final String permissionLabel, boolean requestType_AfterRational) {
        // Maps the three supported permissions to their request codes; any other label is ignored.
        if (permissionLabel.equals(android.Manifest.permission.CAMERA)) {
            requestPermissionCamera(requestType_AfterRational);
        } else if (permissionLabel.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissionLocation(requestType_AfterRational);
        } else if (permissionLabel.equals(android.Manifest.permission.RECORD_AUDIO)) {
            requestPermissionRecordAudio(requestType_AfterRational);
        }
    }

    private void requestPermissionCamera(boolean requestType_AfterRational) {
        String permissionLabel = android.Manifest.permission.CAMERA;
        // The after-rationale code makes a denial end in a toast instead of another explanation.
        ActivityCompat.requestPermissions(this, new String[]{permissionLabel},
                requestType_AfterRational ? PERMISSIONS_CAMERA_AFTER_RATIONAL : PERMISSIONS_CAMERA);
    }

    private void requestPermissionLocation(boolean requestType_AfterRational) {
        String permissionLabel = android.Manifest.permission.ACCESS_FINE_LOCATION;
        ActivityCompat.requestPermissions(this, new String[]{permissionLabel},
                requestType_AfterRational ? PERMISSIONS_LOCATION_AFTER_RATIONAL : PERMISSIONS_LOCATION);
    }

    private void requestPermissionRecordAudio(boolean requestType_AfterRational) {
        String permissionLabel = android.Manifest.permission.RECORD_AUDIO;
        ActivityCompat.requestPermissions(this, new String[]{permissionLabel},
                requestType_AfterRational ? PERMISSIONS_RECORD_AUDIO_AFTER_RATIONAL : PERMISSIONS_RECORD_AUDIO);
    }

    private void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.
                ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
        startActivityForResult(appSettingsIntent, APP_SETTINGS_FOR_PERMISSION);
    }

    private void showToastCameraDeniedRestricts() {
        String message = AppPermissionsHelper.getPermissionDeniedRestrictions(this, android.Manifest.permission.CAMERA);
        MivoLinNotificationManager.showErrToast(this, message);
    }

    private void showToastLocationDeniedRestricts() {
        String message = AppPermissionsHelper.getPermissionDeniedRestrictions(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        MivoLinNotificationManager.showErrToast(this, message);
    }

    private void showToastVoiceDeniedRestricts() {
        String message = AppPermissionsHelper.getPermissionDeniedRestrictions(this, android.Manifest.permission.RECORD_AUDIO);
        MivoLinNotificationManager.showErrToast(this, message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results with exactly one grant entry are handled; an empty array, as from an
        // interrupted request, is skipped.
        switch (requestCode) {
            case PERMISSIONS_CAMERA: {
                if (grantResults.length == 1) {
                    handlePermissionCameraResponse(grantResults[0]);
                }
                break;
            }
            case PERMISSIONS_CAMERA_AFTER_RATIONAL: {
                if (grantResults.length == 1) {
                    handlePermissionCameraResponseAfterRational(grantResults[0]);
                }
                break;
            }
            case PERMISSIONS_LOCATION: {
                if (grantResults.length == 1) {
                    handlePermissionLocationResponse(grantResults[0]);
                }
                break;
            }
            case PERMISSIONS_LOCATION_AFTER_RATIONAL: {
                if (grantResults.length == 1) {
                    handlePermissionLocationResponseAfterRational(grantResults[0]);
                }
                break;
            }
            case PERMISSIONS_RECORD_AUDIO: {
                if (grantResults.length == 1) {
                    handlePermissionRecordAudioResponse(grantResults[0]);
                }
                break;
            }
            case PERMISSIONS_RECORD_AUDIO_AFTER_RATIONAL: {
                if (grantResults.length == 1) {
                    handlePermissionRecordAudioResponseAfterRational(grantResults[0]);
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handlePermissionCameraResponse(int grantResult) {
        // A first denial explains again. showedFirstTime is true when the platform no longer
        // offers a rationale, meaning never ask again was chosen, and the dialog then leads to app
        // settings.
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            boolean showedFirstTime = !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA);
            showPermissionRationaleDialog(android.Manifest.permission.CAMERA, showedFirstTime);
        } else {
            onGrantedPermission_Camera();
        }
    }

    private void handlePermissionCameraResponseAfterRational(int grantResult) {
        // Denied after the explanation: only a toast, no further prompts.
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            showToastCameraDeniedRestricts();
        } else {
            onGrantedPermission_Camera();
        }
    }

    private void handlePermissionLocationResponse(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            boolean showedFirstTime = !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            showPermissionRationaleDialog(android.Manifest.permission.ACCESS_FINE_LOCATION, showedFirstTime);
        } else {
            onGrantedPermission_Location();
        }
    }

    private void handlePermissionLocationResponseAfterRational(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            showToastLocationDeniedRestricts();
        } else {
            onGrantedPermission_Location();
        }
    }

    private void handlePermissionRecordAudioResponse(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            boolean showedFirstTime = !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO);
            showPermissionRationaleDialog(android.Manifest.permission.RECORD_AUDIO, showedFirstTime);
        } else {
            onGrantedPermission_RecordAudio();
        }
    }

    private void handlePermissionRecordAudioResponseAfterRational(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            showToastVoiceDeniedRestricts();
        } else {
            onGrantedPermission_RecordAudio();
        }
    }

    private void onGrantedPermission_Camera() {
        showStartActivation();
    }

    private void onGrantedPermission_Location() {
    }

    private void onGrantedPermission_RecordAudio() {
        // The flag set by the caller that asked for the microphone picks which screen opens.
        if (isShowVoiceCommandsSettingsActivityAferPermissionGranted)
            showVoiceCommandsSettingsActivity();
        else
            startVoiceListening();
    }

    @Override
    public int onHSV(ColorOut channel) {
        // Returns 0 and does nothing for the colour callback.
        return 0;
    }

    public void showWebCamera() {
    }

    /**
     * Screens the activity can show. The value is saved in the bundle and restored by resumeState.
     */
    private enum State {Start, Login, Activation, Working}

    private MainActivity getThis() {
        // Lets anonymous inner classes pass this activity as a Context or listener.
        return this;
    }

}
