/*
 * Lets the user find Wi-Fi access points whose SSIDs mark them as network devices, read each one's
 * status over the device's own network, and send it either credentials for a master network or an
 * activation code. A scan result arrives through onAllWiFiNetworksScanned and becomes an ordered
 * device set. A worker thread then walks that set one device at a time: each step joins the
 * device's network through ConnectorToDeviceNetwork and hands the task code to
 * DataSenderToNetworkDevice, which sends an HTTP GET on port 80 and parses the HTML reply. Threads
 * coordinate through shared fields: the static currentNetDevice and currentTaskCode name the job
 * in progress, isDeviceInfoReceived releases the per-device wait, and currentTaskCanceled stops
 * the polling loops. Before scanning, the phone's current network is kept in defaultWiFiConf, and
 * many finishing paths and onDestroy call connectToDefaultWiFi to return to it.
 */
package com.Mivolin.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.R;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.dialogs.AbstractDialog;
import com.Mivolin.gui.dialogs.CircleServiceDialog;
import com.Mivolin.gui.dialogs.InputActivationCodeDialog;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.CRC16;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.ConnectionState;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.listeners.UDPConnectionListener;
import com.Mivolin.network.listeners.WiFiScanListener;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.protocols.UDPPacket_v1;
import com.Mivolin.security.Security;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.Checker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens for two things: Wi-Fi scan results, through WiFiScanListener, and UDP master-connection
 * outcomes, through UDPConnectionListener. Of the UDP callbacks only the two "as master" ones do
 * any work; the "as client" ones are empty.
 */
public class NetworkDevicesActivity extends AppCompatActivity implements WiFiScanListener, UDPConnectionListener {
    /**
     * Used with App.printDebugLogToConsole, while TAG_LOG prefixes the lines written through
     * App.addLog.
     */
    private static final String TAG = "1m_NetDevicesAct"; //for debug use only
    private static final String TAG_LOG = "NetDevicesAct "; //to save logs

    /**
     * Anonymous listeners and Runnables use this to reach the activity, because inside them "this"
     * means the anonymous object.
     */
    private NetworkDevicesActivity thisActivity;
    private Context context;

    private static final int INPUT_ACTIVATION_CODE_ACTIVITY_ID = 1;

    /**
     * Replaced as a whole on every scan rather than edited in place. The copy-on-write set lets
     * the UI thread draw rows while worker threads iterate or update statuses. It keeps insertion
     * order, which sortDeviceByPreviousOrder relies on for display order.
     */
    private CopyOnWriteArraySet<NetworkDevice> devices = new CopyOnWriteArraySet<>();
    /**
     * The single shared progress dialog. showCircleDialog replaces it and stopDialog dismisses it
     * and sets it back to null on the UI thread.
     */
    private static Dialog dialog;
    /**
     * The device the current task works on. Button handlers and getDeviceInfoByHtml must set it
     * before startConnectionToDeviceNetwork, because the connector and sender threads read it and
     * not a parameter.
     */
    private static NetworkDevice currentNetDevice;
    /**
     * Set by dialog cancellation and onDestroy. Each wait loop in the class checks it so that
     * background threads stop polling soon after the user gives up.
     */
    private AtomicBoolean currentTaskCanceled;

    private boolean udpWork = false; //if true - udp socket is serving
    private UDPPacket_v1 udpPacket;
    private UDPReceiverThread udpReceiverThread;//receive and parce UDPPackets
    private DatagramSocket udpSocket;
    /**
     * Written by handleUDPPacket on the receiver thread and polled by getDeviceInfo; it is set
     * back to null before each query so an old reply is not taken as a new one.
     */
    private byte[] udpNetworkDeviceAnswer;

    /**
     * The network the phone used before device networks were joined; connectToDefaultWiFi
     * reconnects to it by SSID and BSSID.
     */
    private WifiConfiguration defaultWiFiConf;

    private boolean userSetWaitConnection = false;
    private MasterNetworkDataDialog masterNetworkDataDialog;
    /**
     * Handshake flag for the getDevicesInfo loop. It is cleared before each device and set true on
     * every path that finishes that device: parsed status, failed socket, exhausted retries,
     * device gone from a rescan, or the user declining to wait.
     */
    private static boolean isDeviceInfoReceived;
    private static final long WIFI_CONNECTION_TIMEOUT = 15 * 1000; //ms, 15 sec

    /**
     * Pause before a restarted connection attempt, giving the Wi-Fi stack time to settle after the
     * previous attempt.
     */
    private static final int RESTART_CONNECTION_TIMEOUT = 500; //ms, 0.5 sec
    private String activationCode;
    private static boolean isDeviceStatusReceived;
    /**
     * Counts retries of the current task against RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT.
     * startConnectionToDeviceNetwork replaces it with zero, but
     * restartConnectionToDeviceNetworkWithCurrentTask does not. With a maximum of 1, each started
     * task gets exactly one retry.
     */
    private AtomicInteger reconnectToDeviceAttemptsCount;
    private static final byte RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT = 1;//attempts
    private ConnectorToDeviceNetwork.ConnectingToDeviceNetworkCircleDialog connectingToDeviceNetworkCircleDialog;
    private WaitingDeviceNetworkConnectionDialog waitingDeviceNetworkConnectionDialog;


    private String defaultLocalNetworkSSID = "";
    /**
     * MACs in the order they were first seen across scans. New MACs are only appended, so devices
     * keep their list position between rescans even if the scan returns them in another order.
     */
    private CopyOnWriteArrayList<String> previousMACOrder = new CopyOnWriteArrayList<>();

    /**
     * Marker in the device's HTML page just before the status text; parsing reads from after it up
     * to the next "<".
     */
    private static final String STATUS_TAG_IN_DEVICE_ANSWER = "Status:</b></td><td>";
    /**
     * Marker just before the device's page title, which becomes part of the displayed name.
     */
    private static final String TITLE_TAG_IN_DEVICE_ANSWER = "<title>";
    /**
     * Longest wait, in ms, for new bytes from the device socket before a read is treated as
     * finished.
     */
    private static final int DEVICE_ANSWER_TIMEOUT = 3000; //ms

    /**
     * Fixed pause after sending master network data, before the status query that checks whether
     * the device joined that network.
     */
    private static final int DEVICE_EXECUTION_TASK_TIMEOUT = 3500; //ms

    /**
     * IP of the device a UDP master connection is waiting for; the UDP callbacks act only when the
     * reported IP matches it byte for byte.
     */
    private byte[] waitingDeviceIPConnection = new byte[0];
    private UDPPacket_v1 connectingUDPPacket;
    /**
     * A connected status arrives as "Connected-" followed by the device's IP in the master
     * network; the IP is split off, and the single-character divider is dropped when the status
     * text is shortened.
     */
    private static final String CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER = "Connected-";
    private static final String IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER = "-";
    /**
     * Strongest non-device SSID from the last scan, used as the fallback default network when the
     * configured system SSID was not seen.
     */
    private String ssidWithBestSignal = "";
    private Set<String> allScanedSSID = new HashSet<>();
    private static String toastMessage;

    /**
     * True only while handling the last device of a scan, or when the scan found none, so
     * showNetworkDevices draws the list once rather than after every device.
     */
    private static boolean needShowDevices;


    /**
     * Task to run once the device network is joined, one of the CODE_OF_TASK_AFTER_CONNECTION_*
     * values; it is static so a restarted connection repeats the same task.
     */
    private static byte currentTaskCode;

    private static final byte CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA = 1;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS = 2;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE = 3;


    /**
     * When true, the next scan result only decides whether to retry connecting to
     * currentNetDevice; when false, it rebuilds the list and queries every device.
     */
    private static boolean scannedWiFiInReconnect;
    private List<ScanResult> allScanResults = new ArrayList<>();
    /**
     * Cleared after a failed socket connection so the status parse that follows records the result
     * instead of starting another retry.
     */
    private boolean needTryReconnect = true;
    private static ConnectionState conState;
    /**
     * False when no previous network is known, in which case connectToDefaultWiFi turns Wi-Fi off
     * instead of reconnecting.
     */
    private boolean needConnectToDefaultWiFi;
    private Timer timerWiFiState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addLog(TAG_LOG + "onCreate() ");
        App.setState(App.AppState.NetDevices);
        thisActivity = this;
        setContentView(R.layout.activity_network_devices);
        context = this;

        // Created before any scan because the scan callback and the dialogs read it straight away.
        currentTaskCanceled = new AtomicBoolean(false);

        // A manual rescan clears the drawn rows, hides the list, resets cancellation and starts
        // from an empty device set, so statuses from the last scan are not carried over.
        findViewById(R.id.net_devices_but_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.addLog(TAG_LOG + "onCreate() " + "user click SCAN DEVICES");
                LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.network_devices_items_container);
                itemsContainer.removeAllViews();
                findViewById(R.id.network_devices_items_container_scroll_view).setVisibility(View.GONE);
                currentTaskCanceled.set(false);

                devices = new CopyOnWriteArraySet<>();
                scannedWiFiInReconnect = false;
                scanAllWiFiNetworks();
            }
        });

        // The current network must be captured before scanning, because querying devices switches
        // Wi-Fi to their networks.
        storeDefaultWiFiConf();
        devices = new CopyOnWriteArraySet<>();
        scannedWiFiInReconnect = false;
        scanAllWiFiNetworks();
    }

    /**
     * When NetworkManager reports Wi-Fi available, the live connection becomes the default and is
     * also saved to preferences. Otherwise the last saved pair is loaded, and an empty saved SSID
     * means there is nothing to return to later.
     */
    private void storeDefaultWiFiConf() {
        if (NetworkManager.isWiFiAvailable(App.getContext())) {
            getCurrentWiFiAsDefault();
            storeDefaultWiFiConfToPref();
            needConnectToDefaultWiFi = true;
        } else {
            getPrevStoredWifiConfAsDefault();
            needConnectToDefaultWiFi = !defaultWiFiConf.SSID.equals("");
        }
    }

    private void getCurrentWiFiAsDefault() {
        // Android reports the SSID wrapped in double quotes, so defaultWiFiConf.SSID keeps the
        // quotes while SSIDs from scan results do not.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        defaultWiFiConf = new WifiConfiguration();
        defaultWiFiConf.SSID = wifiInfo.getSSID();
        defaultWiFiConf.BSSID = wifiInfo.getBSSID();
    }

    /**
     * Persists the live SSID and BSSID so a later visit that starts with Wi-Fi off still knows
     * where to return; commit writes synchronously.
     */
    private void storeDefaultWiFiConfToPref() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("network_devices_local_ssid", wifiInfo.getSSID());
        ed.putString("network_devices_local_bssid", wifiInfo.getBSSID());
        ed.commit();
    }

    private void getPrevStoredWifiConfAsDefault() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        defaultWiFiConf = new WifiConfiguration();
        defaultWiFiConf.SSID = prefs.getString("network_devices_local_ssid", "");
        defaultWiFiConf.BSSID = prefs.getString("network_devices_local_bssid", "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the shared progress dialog so it does not stay attached to a window that is
        // going away.
        stopDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.addLog(TAG_LOG + "onDestroy() ");

        // Restoring the network runs on a daemon thread because it calls WifiManager many times.
        // Order matters: other saved networks are enabled again, then the phone reconnects to the
        // default, and only then are the device network entries removed.
        DaemonThread connectToDefaultLocThr = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                enableAllNetworksExceptNetworkDevices();
                connectToDefaultWiFi();
                removeNetworkDevicesNetworksFromWiFiStoredAtDevice();
            }
        });
        connectToDefaultLocThr.start();

        // Cancelling stops any device query loops still running, and stopUDP lets the receiver
        // thread leave its loop.
        currentTaskCanceled.set(true);
        stopUDP();
    }

    /**
     * Deletes every saved Wi-Fi entry whose SSID holds the device prefix right after the opening
     * quote Android stores around SSIDs (index 1), so joined device networks do not stay in the
     * system list. Errors on one entry are logged and the loop goes on.
     */
    private void removeNetworkDevicesNetworksFromWiFiStoredAtDevice() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        wifiManager.saveConfiguration();
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return;
        }
        for (WifiConfiguration conf : configurations) {
            try {
                if (conf.SSID != null) {
                    final String DEVICES_PREFIX = "STATION1M";
                    if (conf.SSID.indexOf(DEVICES_PREFIX) == 1) {
                        int netId = conf.networkId;
                        wifiManager.disableNetwork(netId);
                        wifiManager.removeNetwork(netId);
                        wifiManager.saveConfiguration();
                    }
                }
            } catch (Exception e) {
                App.addLog(TAG_LOG + "removeNetworkDevicesNetworksFromWiFiStoredAtDevice() Exception = " + e);
            }

        }
    }

    /**
     * Disables each saved network whose quoted SSID does not start with the device prefix, saving
     * the configuration after each change.
     */
    private void disableAllNetworksExceptNetworkDevices() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        wifiManager.saveConfiguration();
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration conf : configurations) {
            try {
                if (conf.SSID != null) {
                    final String DEVICES_PREFIX = "STATION1M";
                    if (conf.SSID.indexOf(DEVICES_PREFIX) != 1) {
                        wifiManager.disableNetwork(conf.networkId);
                        wifiManager.saveConfiguration();
                    }
                }
            } catch (Exception e) {
                App.addLog(TAG_LOG + "disableAllNetworksExceptNetworkDevices() Exception = " + e);
            }

        }
    }

    /**
     * Disables every saved network whose stored SSID string differs from the argument, so the
     * system does not rejoin another network while a device network is being joined. The
     * comparison is exact, quotes included.
     */
    private void disableAllNetworksExceptThisSSID(String SSID) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        wifiManager.saveConfiguration();
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return;
        }
        for (WifiConfiguration conf : configurations) {
            try {
                if (conf.SSID != null) {
                    if (!conf.SSID.equals(SSID)) {
                        wifiManager.disableNetwork(conf.networkId);
                        wifiManager.saveConfiguration();
                    }
                }
            } catch (Exception e) {
                App.addLog(TAG_LOG + "disableAllNetworksExceptThisSSID() Exception = " + e);
            }

        }
    }

    /**
     * Enables saved networks again with disableOthers set to false, so all stay candidates. Device
     * networks are skipped whether the prefix sits at index 0 (unquoted) or index 1 (quoted).
     */
    private void enableAllNetworksExceptNetworkDevices() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        wifiManager.saveConfiguration();
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return;
        }
        for (WifiConfiguration conf : configurations) {
            try {
                if (conf.SSID != null) {
                    final String DEVICES_PREFIX = "STATION1M";
                    if (conf.SSID.indexOf(DEVICES_PREFIX) != 1 && conf.SSID.indexOf(DEVICES_PREFIX) != 0) {
                        wifiManager.enableNetwork(conf.networkId, false);
                        wifiManager.saveConfiguration();
                    }
                }
            } catch (Exception e) {
                App.addLog(TAG_LOG + "enableAllNetworksExceptNetworkDevices() Exception = " + e);
            }
        }
    }

    private void getDeviceStatus() {
        startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
    }

    /**
     * Caches the default SSID in defaultLocalNetworkSSID on first use; the value computed on that
     * call is returned with the double quotes removed.
     */
    private String getDefaultLocalNetworkSSID() {
        if (!defaultLocalNetworkSSID.equals("")) {
            return defaultLocalNetworkSSID;
        }
        defaultLocalNetworkSSID = defaultWiFiConf == null ? "" : defaultWiFiConf.SSID;
        return defaultLocalNetworkSSID.replace(Character.valueOf('"').toString(), "");
    }


    /**
     * Safe to call from worker threads because the work is posted to the UI thread. Any existing
     * dialog is dismissed first, and cancelling the new one sets currentTaskCanceled so background
     * polling loops exit.
     */
    private void showCircleDialog(String circleDialogTitle) {
        try {
            final String title = circleDialogTitle;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopDialog();
                    dialog = new CircleServiceDialog(thisActivity, title);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            currentTaskCanceled.set(true);
                        }
                    });
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dismiss is posted to the UI thread, and the field is set to null even if dismiss throws,
     * so the next showCircleDialog always starts from a clean state.
     */
    private void stopDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            App.addLog(TAG_LOG + "stopDialog() Exception = " + e);
                            e.printStackTrace();
                        }
                    }
                    dialog = null;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopUDP() {
        // udpWork is cleared before the socket is closed so that the receiver thread, woken by the
        // exception from receive, sees the flag and leaves its loop.
        udpWork = false;
        if (udpSocket != null) {
            udpSocket.close();
        }
        udpSocket = null;
    }


    /**
     * Three outcomes. With no known previous network, Wi-Fi is turned off. If no configuration can
     * be found even after deriving one from the stored systems, Wi-Fi is only turned on. Otherwise
     * the phone reconnects by SSID and BSSID, with an empty password, unless it is already on that
     * BSSID.
     */
    private void connectToDefaultWiFi() {
        enableAllNetworksExceptNetworkDevices();
        if (!needConnectToDefaultWiFi) {
            NetworkManager.turnWiFi(App.getContext(), false);
        } else {
            if (defaultWiFiConf == null) {
                defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();
            }
            if (defaultWiFiConf == null) {
                NetworkManager.turnOnWiFi(App.getContext());
            } else if (defaultWiFiConf != null && !isConnectedToWiFiWithMAC(defaultWiFiConf.BSSID)) {
                NetworkManager.connectWiFi_PSK(App.getContext(), defaultWiFiConf.SSID, "", defaultWiFiConf.BSSID, false);
            }
        }
    }

    /**
     * The results come back later through onAllWiFiNetworksScanned, because this activity is
     * passed as the listener; the progress dialog stays up until they are handled.
     */
    private void scanAllWiFiNetworks() {

        clearLayout();
        if (!NetworkManager.isWiFiAvailable(thisActivity)) {
            NetworkManager.turnOnWiFi(App.getContext());
        }
        String dialogTitle = context.getResources().getString(R.string.netDevices_scanning_WiFi);
        showCircleDialog(dialogTitle);

        NetworkManager.getAllAvailableWiFiSSID(App.getContext(), thisActivity);
    }

    /**
     * Posted to the UI thread because getDevicesInfo calls it from its worker thread.
     */
    private void clearLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.network_devices_items_container);
                    itemsContainer.removeAllViews();
                } catch (Exception e) {
                    App.addLog(TAG_LOG + "clearLayout() Exception = " + e);
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shows a cancellable progress dialog and then checks every 500 ms, on the UI thread, whether
     * Wi-Fi has become available. Once it has, the timer is stopped and a fresh scan starts.
     * Cancelling turns Wi-Fi off and closes the activity.
     */
    private void showWiFiTurningOnDialog(String title) {
        dialog = new CircleServiceDialog(this, title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NetworkManager.turnOffWiFi(context);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    App.addLog(TAG_LOG + "showWiFiTurningOnDialog onClickLictener() Exception = " + e);
                    e.printStackTrace();
                }
                thisActivity.finish();

            }
        });
        dialog.show();


        timerWiFiState = new Timer();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (NetworkManager.isWiFiAvailable(context)) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        App.addLog(TAG_LOG + "showWiFiTurningOnDialog Runnable Exception = " + e);
                        e.printStackTrace();
                    }
                    dialog = null;

                    if (timerWiFiState != null) {
                        timerWiFiState.cancel();
                        timerWiFiState.purge();
                        timerWiFiState = null;
                    }

                    scannedWiFiInReconnect = false;
                    scanAllWiFiNetworks();
                }
            }
        };
        timerWiFiState.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(r);
            }
        }, 0, 500);
    }


    @Override
    public void onAllWiFiNetworksScanned(List<ScanResult> scanResults) {

        if (!currentTaskCanceled.get()) {
            CopyOnWriteArraySet<NetworkDevice> availableDevices = handleScanResult(scanResults);
            devices = availableDevices;
            App.printDebugLogToConsole(TAG, "onAllWiFiNetworksScanned() " + "devices.size = " + devices.size() + ", scannedWiFiInReconnect = " + scannedWiFiInReconnect);
            if (scannedWiFiInReconnect) {
                handleScannedDevicesForReconnectingToCurrentDevice(availableDevices);
            } else {
                getDevicesInfo(devices);
            }
        }
    }

    /**
     * Used after a failed connection triggered a rescan. If the device is still visible, the retry
     * is counted and the connection restarts. If not, the user is told, the dialog closes, and
     * isDeviceInfoReceived is set so the per-device wait in getDevicesInfo moves on.
     */
    private void handleScannedDevicesForReconnectingToCurrentDevice(CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        App.printDebugLogToConsole(TAG, "handleScannedDevicesForReconnectingToCurrentDevice() " + "availableDevices.size = " + availableDevices.size());
        boolean currentDeviceIsAvailable = isCurrentDeviceInAvailableDevices(availableDevices);
        if (currentDeviceIsAvailable) {
            reconnectToDeviceAttemptsCount.incrementAndGet();
            App.printDebugLogToConsole(TAG, "handleScannedDevicesForReconnectingToCurrentDevice() " + "call restartConnectionToDeviceNetworkWithCurrentTask()");
            restartConnectionToDeviceNetworkWithCurrentTask();
        } else {
            showErrToast(context.getResources().getString(R.string.NetDevices_Current_Device_Network_Disable));
            connectionDialogDismiss();
            isDeviceInfoReceived = true;
        }
    }

    private boolean isCurrentDeviceInAvailableDevices(CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        String currentDeviceMAC = currentNetDevice.getMAC();
        NetworkDevice device = getDeviceByMAC(currentDeviceMAC, devices);
        return device != null ? true : false;
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so its messages run
     * on the UI thread; getDevicesInfo's worker sends message 1 here once all devices are done.
     */
    public Handler handlerDevicesInfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onDevicesInfoReceived();
        }
    };

    /**
     * After cancellation the default network is restored, except when exactly one device exists;
     * that one-device exception recurs in several places. The list is drawn only if the task was
     * not cancelled.
     */
    private void onDevicesInfoReceived() {
        stopDialog();
        if (currentTaskCanceled.get()) {
            if (devices == null || devices.size() != 1) {
                connectToDefaultWiFi();
            }
        }
        if (!currentTaskCanceled.get()) {
            showNetworkDevices(devices);
        }
    }

    /**
     * Queries devices one by one on a daemon thread, because each query switches Wi-Fi and blocks
     * until isDeviceInfoReceived is set. needShowDevices turns true only on the last device; with
     * three devices, i = 1 and 2 give false and i = 3 gives true, so only the last finished query
     * redraws the list. With no devices the flag is forced true so the empty view appears.
     */
    private void getDevicesInfo(final CopyOnWriteArraySet<NetworkDevice> devices) {
        App.printDebugLogToConsole(TAG, "getDevicesInfo() " + "devices.size = " + devices.size());
        Thread getDevicesInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                needShowDevices = false;
                if (devices.size() > 0) {
                    MivoLinNotificationManager.getInstance(App.getContext()).netDevicesNotification(
                            App.getContext().getResources().getString(R.string.netDevices_notification));
                }
                clearLayout();
                int i = 0;
                for (NetworkDevice curDevice : devices) {
                    i++;
                    needShowDevices = i == devices.size();
                    App.printDebugLogToConsole(TAG, "getDevicesInfo() " + " deviceNumber = " + i + ", needShowDevices = " + needShowDevices + ", devices.size() = " + devices.size());
                    isDeviceInfoReceived = false;
                    App.printDebugLogToConsole(TAG, "getDevicesInfo() " + "call getDeviceInfoByHtml() for curDevice = " + curDevice.getMAC());
                    getDeviceInfoByHtml(curDevice);
                    // Blocks until the status task for this device sets isDeviceInfoReceived or
                    // the user cancels; without this wait the next device would change
                    // currentNetDevice while the current one is still connecting.
                    waitingForDeviceInfoReceiving();

                    if (currentTaskCanceled.get()) {
                        break;
                    }
                }
                if (devices.size() == 0) {
                    needShowDevices = true;
                }
                if (!currentTaskCanceled.get()) {
                    handlerDevicesInfo.obtainMessage(1).sendToTarget();
                }
            }
        });
        getDevicesInfo.setDaemon(true);
        getDevicesInfo.start();
    }

    /**
     * Polls every 100 ms and has no timeout of its own; it relies on every task path setting
     * isDeviceInfoReceived or on cancellation.
     */
    private void waitingForDeviceInfoReceiving() {
        while (!isDeviceInfoReceived && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Records the device as the current target before starting, because the connector and sender
     * threads read only currentNetDevice.
     */
    private void getDeviceInfoByHtml(NetworkDevice device) {
        currentNetDevice = device;
        startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
    }

    /**
     * A UDP-based query. It waits up to 30 s for conState to leave Unknown and returns false on
     * Failed. It then waits up to another 30 s, checking the BSSID every second, for the device
     * network. Finally it sends command code 1 once, then up to three tries of code 5, each
     * waiting 2 s for udpNetworkDeviceAnswer. The worst case is roughly 30 + 30 + 6 seconds.
     */
    private boolean getDeviceInfo(final NetworkDevice device) {
        App.addLog(TAG_LOG + "getDeviceInfo() device = " + device.getName());

        final int waitingConnectionTimeout = 30 * 1000; //30 sec
        long startTime = System.currentTimeMillis();
        conState = ConnectionState.Unknown;
        App.addLog(TAG_LOG + "getDeviceInfo() call tryConnectToDeviceNetwork() device = " + device.getName());
        tryConnectToDeviceNetwork(device);
        App.addLog(TAG_LOG + "getDeviceInfo() currentTaskCanceled = " + currentTaskCanceled.get());
        // conState is set by tryConnectToDeviceNetwork, which runs on this same thread first, so
        // this loop only runs if that call left the state Unknown.
        while (conState == ConnectionState.Unknown && startTime + waitingConnectionTimeout > System.currentTimeMillis() && !currentTaskCanceled.get())
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                App.addLog(TAG_LOG + "getDeviceInfo() while InterruptedException = " + e);
                e.printStackTrace();
            }

        if (conState == ConnectionState.Failed) {
            return false;
        }

        //waiting for connection
        long startWaitingConnection = System.currentTimeMillis();
        // The state counts as Connected as soon as the phone's BSSID equals the device MAC, since
        // the device network is identified by its access point address.
        while ((conState == ConnectionState.Connecting || conState == ConnectionState.Unknown) && startWaitingConnection + waitingConnectionTimeout > System.currentTimeMillis() && !currentTaskCanceled.get()) {
            String curDeviceMAC = NetworkManager.getWiFiBSSID(App.getContext());
            if (curDeviceMAC.equals(device.getMAC()))
                conState = ConnectionState.Connected;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (conState == ConnectionState.Connecting)
            return false;

        UDPCommand com = new UDPCommand((byte) 1, new byte[0]);
        UDPSenderThread udpSenderThread = new UDPSenderThread(com);
        udpSenderThread.start();

        final byte numTry = 3;
        byte curTry = 0;
        boolean isSuccess = false;
        while (curTry < numTry && !isSuccess && !currentTaskCanceled.get()) {
            curTry++;
            // Cleared before each send so that a reply to an earlier try is not read as the answer
            // to this one.
            udpNetworkDeviceAnswer = null;
            com = new UDPCommand((byte) 5, new byte[0]);
            udpSenderThread = new UDPSenderThread(com);
            udpSenderThread.start();
            final int tryTimeout = 2000; //2 sec
            long sendingTime = System.currentTimeMillis();
            while (udpNetworkDeviceAnswer == null && sendingTime + tryTimeout > System.currentTimeMillis())
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            if (udpNetworkDeviceAnswer != null) {
                handleDeviceInformation(udpNetworkDeviceAnswer, device);
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Logs every scan entry, then keeps only SSIDs that NetworkDevice recognises as devices.
     * calculateSignalLevel with 101 levels maps each RSSI onto 0..100, and the strongest
     * non-device SSID is kept in ssidWithBestSignal. allScanedSSID and allScanResults are
     * refreshed for the default-network fallback and the SSID spinner.
     */
    private CopyOnWriteArraySet<NetworkDevice> handleScanResult(List<ScanResult> scanResults) {
        for (ScanResult scanResult : scanResults) {
            try {
                App.addLog(TAG_LOG + "handleScanResult() " + "ssid = " + scanResult.SSID + ", mac = " + scanResult.BSSID);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "handleScanResult() Exception = " + e);
            }
        }
        allScanResults = scanResults;
        CopyOnWriteArraySet<NetworkDevice> devices = new CopyOnWriteArraySet<>();
        allScanedSSID = new HashSet<>();
        int maxLevel = Integer.MIN_VALUE;
        final int NUM_LEVEL = 101;
        WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(WIFI_SERVICE);
        App.printDebugLogToConsole(TAG, "handleScanResult() " + "scanResults.size = " + scanResults.size());
        for (ScanResult scanResult : scanResults) {
            String currentSSID = scanResult.SSID;
            allScanedSSID.add(currentSSID);
            int level = WifiManager.calculateSignalLevel(scanResult.level, NUM_LEVEL);
            if (level > maxLevel && !NetworkDevice.isSsidOfNetworkDevice(currentSSID)) {
                ssidWithBestSignal = currentSSID;
                maxLevel = level;
            }
            if (NetworkDevice.isSsidOfNetworkDevice(currentSSID)) {
                NetworkDevice dev = new NetworkDevice();
                dev.setSsid(currentSSID);
                dev.setMAC(scanResult.BSSID);
                dev.setName(scanResult.SSID);
                dev.setCapabilities(scanResult.capabilities);
                // On a reconnect scan the new entries keep the status from the previous scan,
                // matched by MAC, so the list does not lose known states while one device is
                // retried.
                if (scannedWiFiInReconnect) {
                    NetworkDevice.Status curStatus = getPrevScannedStatus(dev.getMAC());
                    getPrevScannedIp(dev.getMAC());
                    dev.setStatus(curStatus);
                }
                devices.add(dev);
            }
        }

        return sortDeviceByPreviousOrder(devices);
    }

    /**
     * Lists devices seen before first, in their remembered order, then new ones, which are also
     * appended to previousMACOrder. Example: order [B, A] and scan {A, C, B} give [B, A, C], and
     * the order becomes [B, A, C]. Matched devices are removed from the input set, and MACs no
     * longer seen stay in the order list.
     */
    private CopyOnWriteArraySet<NetworkDevice> sortDeviceByPreviousOrder(CopyOnWriteArraySet<NetworkDevice> devices) {
        CopyOnWriteArraySet<NetworkDevice> sortedDevices = new CopyOnWriteArraySet<>();
        for (String prevMACEl : previousMACOrder) {
            NetworkDevice curPrevDevice = getDeviceByMAC(prevMACEl, devices);
            if (curPrevDevice != null) {
                sortedDevices.add(curPrevDevice);
                devices.remove(curPrevDevice);
            }
        }
        for (NetworkDevice curDevice : devices) {
            sortedDevices.add(curDevice);
            previousMACOrder.add(curDevice.getMAC());
        }
        return sortedDevices;
    }

    /**
     * Reads the previous scan's set; a MAC not present there yields Undefined.
     */
    private NetworkDevice.Status getPrevScannedStatus(String curMAC) {
        if (devices == null) {
            return NetworkDevice.Status.Undefined;
        }
        for (NetworkDevice curDev : devices) {
            if (curDev.getMAC().equals(curMAC)) {
                return curDev.getStatus();
            }
        }
        return NetworkDevice.Status.Undefined;
    }

    /**
     * Returns the previous IP in the master network for the MAC, or the localised "undefined" text
     * when the MAC was not seen.
     */
    private String getPrevScannedIp(String curMAC) {
        String undefinedIP = App.getContext().getResources().getString(R.string.NetDevices_ipInMasterNetworkUndefined);
        if (devices == null) {
            return undefinedIP;
        }
        for (NetworkDevice curDev : devices) {
            if (curDev.getMAC().equals(curMAC)) {
                return curDev.getIpInMasterNetwork();
            }
        }
        return undefinedIP;
    }

    /**
     * Returns early until needShowDevices is set. Unless exactly one device exists, the phone
     * returns to its default network, since the list needs no device connection. Rows are rebuilt
     * on the UI thread, and the activate button is enabled only for devices whose status is
     * Connected.
     */
    private void showNetworkDevices(final CopyOnWriteArraySet<NetworkDevice> devices) {
        if (!needShowDevices) {
            return;
        }
        if (devices == null || devices.size() != 1) {
            connectToDefaultWiFi();
        }

        final AppCompatActivity act = thisActivity;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int marginForItem = (int) context.getResources().getDimension(R.dimen.layout_margin_small);
                final LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemLayoutParams.setMargins(0, 0, 0, marginForItem);

                findViewById(R.id.network_devices_items_container_scroll_view).setVisibility(devices.size() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.network_devices_items_absent).setVisibility(devices.size() > 0 ? View.GONE : View.VISIBLE);
                final LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.network_devices_items_container);
                LayoutInflater inflater = act.getLayoutInflater();
                itemsContainer.removeAllViews();
                if (devices.size() > 0) {
                    // Each row's listeners capture their own curDevice and copy it into
                    // currentNetDevice before starting a task, because the tasks read the shared
                    // field.
                    for (final NetworkDevice curDevice : devices) {
                        View curListItem = inflater.inflate(R.layout.item_network_device, null, false);

                        TextView tvTitle = (TextView) curListItem.findViewById(R.id.network_devices_item_title);
                        tvTitle.setText(getNetworkDeviceTitleForShowing(curDevice));

                        TextView tvSummary = (TextView) curListItem.findViewById(R.id.network_devices_item_summary);
                        tvSummary.setText(getNetworkDeviceSummaryForShowing(curDevice));

                        LinearLayout butMasterNetwork = (LinearLayout) curListItem.findViewById(R.id.network_devices_but_master_network);
                        LinearLayout butActivate = (LinearLayout) curListItem.findViewById(R.id.network_devices_but_activate);

                        boolean needDisableButtonActive = curDevice.getStatus() != NetworkDevice.Status.Connected;
                        butActivate.setEnabled(!needDisableButtonActive);

                        butMasterNetwork.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.addLog(TAG_LOG + "butMasterNetwork onClick() ");
                                currentNetDevice = curDevice;
                                currentTaskCanceled.set(false);
                                getMasterNetworkDataForDeviceFromUser();
                            }
                        });
                        butActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.addLog(TAG_LOG + "butActivate onClick() ");
                                currentNetDevice = curDevice;

                                currentTaskCanceled.set(false);
                                showActivationCodeInputActivity();
                            }
                        });

                        curListItem.setLayoutParams(itemLayoutParams);
                        itemsContainer.addView(curListItem);
                    }
                }
            }
        });
    }

    /**
     * An SSID that is exactly the prefix gives the MAC without colons, in upper case. Otherwise
     * the text after the prefix and one separator character is used. Example: "STATION1M-A1" gives
     * "A1", and a MAC "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF". Any stored page title is appended
     * after that.
     */
    private String getNetworkDeviceTitleForShowing(NetworkDevice curDevice) {
        String title = "";
        String ssid = curDevice.getSsid();
        String titleFromName = getDeviceTitleFromStoredDeviceName(curDevice);
        final String DEVICES_PREFIX = "STATION1M";
        title = ssid.equals(DEVICES_PREFIX) ? curDevice.getMAC().replace(":", "").toUpperCase() + titleFromName : ssid.substring(DEVICES_PREFIX.length() + 1, ssid.length()) + titleFromName;
        return title;
    }

    /**
     * Takes the name from its last " - " onward, divider included. The name "STATION1M-A1 - Hall"
     * yields " - Hall", so the shown title becomes "A1 - Hall". Names without the divider add
     * nothing.
     */
    private String getDeviceTitleFromStoredDeviceName(NetworkDevice curDevice) {
        String currentDeviceName = curDevice.getName();
        String titleFromName = "";
        if (deviceNameContainsDeviceTitle(currentDeviceName)) {
            final String nameTitleDivider = " - ";
            int titleStartIndex = currentDeviceName.lastIndexOf(nameTitleDivider);
            titleFromName = currentDeviceName.substring(titleStartIndex);
        }
        return titleFromName;
    }

    private boolean deviceNameContainsDeviceTitle(String currentDeviceName) {
        final String nameTitleDivider = " - ";
        return currentDeviceName.contains(nameTitleDivider);
    }

    /**
     * The IP is appended only when Status.toString returns the same text as the connected string
     * resource; other statuses are shown alone.
     */
    private String getNetworkDeviceSummaryForShowing(NetworkDevice curDevice) {
        String summary = "";
        summary = curDevice.getStatus().toString();
        if (summary.equals(context.getResources().getString(R.string.NetDevices_Status_Connected))) {
            String deviceIP = curDevice.getIpInMasterNetwork();
            summary += " (" + deviceIP + ")";
        }
        return summary;
    }

    /**
     * The code comes back in onActivityResult under request id 1, with the text in the
     * "activation_code" extra.
     */
    private void showActivationCodeInputActivity() {
        Intent intent = new Intent(thisActivity, InputActivationCodeDialog.class);
        startActivityForResult(intent, INPUT_ACTIVATION_CODE_ACTIVITY_ID);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data, such as a cancelled dialog, are ignored. The code is stored before
        // the format check, and only a correctly formatted code starts the connection that sends
        // it.
        if (requestCode == INPUT_ACTIVATION_CODE_ACTIVITY_ID && data != null) {
            String codeFromIntent = data.getStringExtra("activation_code");
            boolean isActivationCodeInRightFormat = Checker.isFormatOfActivationCodeCorrect(codeFromIntent);
            activationCode = codeFromIntent;
            if (isActivationCodeInRightFormat) {
                startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE);
            } else {
                String errToastMessage = context.getResources().getString(R.string.activationQRCodeFormatIncorrect);
                showErrToast(errToastMessage);
                connectionDialogDismiss();
            }
        }
    }

    private void showErrToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MivoLinNotificationManager.showErrToast(context, message);
            }
        });
    }


    /**
     * Nothing is sent from here: the dialog's dismiss listener calls
     * onMasterNetworkDataForNetworkDeviceInputted whichever way it closes.
     */
    private void getMasterNetworkDataForDeviceFromUser() {
        masterNetworkDataDialog = new MasterNetworkDataDialog();
        masterNetworkDataDialog.show();
    }

    /**
     * The dismiss listener fires for cancel too. Cancel leaves the dialog's SSID empty, so that
     * empty check alone decides whether to copy the SSID and password and connect to the device.
     */
    private void onMasterNetworkDataForNetworkDeviceInputted() {
        if (isInputtedByUserMasterNetworkDataEmpty()) {
            return;
        }
        setInputedByUserNetworkDataToGlobalVariables();
        startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA);
    }

    /**
     * Any exception while reading the dialog, such as a missing dialog, counts as empty so no
     * request is sent.
     */
    private boolean isInputtedByUserMasterNetworkDataEmpty() {
        boolean isEmpty = false;
        try {
            isEmpty = masterNetworkDataDialog.getSSID().equals("");
        } catch (Exception e) {
            isEmpty = true;
        }
        return isEmpty;
    }

    private void setInputedByUserNetworkDataToGlobalVariables() {
        masterNetworkSSID = masterNetworkDataDialog.getSSID();
        masterNetworkPassword = masterNetworkDataDialog.getPassword();
    }


    private String masterNetworkSSID;
    private String masterNetworkPassword;

    /**
     * Each user- or scan-started task gets a fresh retry counter here, while restarts keep
     * counting against the same one. The task code is stored statically so restarts repeat it.
     */
    private void startConnectionToDeviceNetwork(byte codeOfTaskAfterConnection) {
        currentTaskCode = codeOfTaskAfterConnection;
        reconnectToDeviceAttemptsCount = new AtomicInteger(0);
        ConnectorToDeviceNetwork connector = new ConnectorToDeviceNetwork(codeOfTaskAfterConnection);
        connector.connectToDeviceNetwork();
    }

    /**
     * The exception also covers the case where no connection dialog has been created yet.
     */
    private void connectionDialogDismiss() {
        try {
            connectingToDeviceNetworkCircleDialog.dismiss();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "connectingToDeviceNetworkCircleDialog() Exception = " + e);
            e.printStackTrace();
        }
    }

    private void sendMasterNetworkDataToNetworkDevice() {
        DataSenderToNetworkDevice dataSender = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA);
        dataSender.sendRequestToNetworkDevice();
    }

    /**
     * Clears isDeviceStatusReceived before the status request is sent.
     */
    private void sendDeviceStatusRequest() {
        isDeviceStatusReceived = false;
        DataSenderToNetworkDevice dataSender = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
        App.printDebugLogToConsole(TAG, "sendDeviceStatusRequest() " + "call sendRequestToNetworkDevice()");
        dataSender.sendRequestToNetworkDevice();
    }

    private void sendActivationCode() {
        DataSenderToNetworkDevice dataSender = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE);
        dataSender.sendRequestToNetworkDevice();
    }

    /**
     * Finds a network to return to when none was stored. The system name comes from
     * getSystemNameForDefaultLocalNetwork, and the SSID from that system's settings. If that SSID
     * was not in the last scan, the strongest non-device SSID is used. The result is null when the
     * SSID is empty or the "no SSID" placeholder.
     */
    private WifiConfiguration getDefaultLocalNetworkSSIDbySystemLocalSSID() {
        String curSystemName = getSystemNameForDefaultLocalNetwork();
        String curSystemSSID = getSSIDforSystem(curSystemName);
        if (!allScanedSSID.contains(curSystemSSID)) {
            curSystemSSID = ssidWithBestSignal;
        }
        return createWiFiConfigurationWithSSID(curSystemSSID);
    }

    /**
     * Falls through in order: the connected system, else the system being tried, then the default
     * system, then the first stored configuration.
     */
    private String getSystemNameForDefaultLocalNetwork() {
        String systemName = getPreviouslyConnectedSystem();
        if (systemName.equals("")) {
            systemName = getDefaultSystemName();
            if (systemName.equals("")) {
                systemName = getFirstSystemNameFromDB();
            }
        }
        return systemName;
    }

    private String getPreviouslyConnectedSystem() {
        String currentSystemName = "";
        if (App.getConSystemName().equals("")) {
            currentSystemName = App.getTryConSystemName();
        } else {
            currentSystemName = App.getConSystemName();
        }
        return currentSystemName;
    }

    /**
     * A single stored configuration is used as the default whatever the setting says; with
     * several, the DefaultSystem setting counts only when UseDefaultSystem is on.
     */
    private String getDefaultSystemName() {
        String defSystemName = "";
        DBManager manager = new DBManager(getApplicationContext());
        ArrayList<Configuration> Configurations = manager.getConfigurations();
        if (Configurations.size() == 1) {
            defSystemName = Configurations.get(0).getSystem().getName();
        } else {
            SettingsManager settManager = new SettingsManager(getBaseContext());
            boolean useDef = (boolean) settManager.getSettings(SettingsTabs.UseDefaultSystem);
            if (useDef) {
                defSystemName = (String) settManager.getSettings(SettingsTabs.DefaultSystem);
            }
        }

        return defSystemName;
    }

    private String getFirstSystemNameFromDB() {
        DBManager manager = new DBManager(getApplicationContext());
        String firstSystemName = manager.getConfigurations().get(0).getSystem().getName();
        return firstSystemName;
    }

    /**
     * If several configurations share the name, the last one wins; if none matches, a null channel
     * is passed to SettingsManager.
     */
    private String getSSIDforSystem(String systemName) {
        SystemChannel systemChannel = null;
        DBManager manager = new DBManager(getApplicationContext());
        ArrayList<Configuration> Configurations = manager.getConfigurations();
        for (Configuration conf : Configurations) {
            if (conf.getSystem().getName().equals(systemName)) {
                systemChannel = conf.getSystem();
            }
        }

        SettingsManager settManager = new SettingsManager(getBaseContext(), systemChannel);
        return (String) settManager.getSettings(SettingsTabs.SSID);
    }

    /**
     * Only the SSID is set; connectToDefaultWiFi later connects with this SSID, a null BSSID and
     * an empty password.
     */
    private WifiConfiguration createWiFiConfigurationWithSSID(String systemSSID) {
        WifiConfiguration finalWiFiConfiguration = null;
        if (!systemSSID.equals("") && !systemSSID.equals(App.getContext().getResources().getString(R.string.prefGateSSIDNoSSID))) {
            finalWiFiConfiguration = new WifiConfiguration();
            finalWiFiConfiguration.SSID = systemSSID;
        }
        return finalWiFiConfiguration;
    }

    /**
     * Decides between a normal toast and an error toast: only the "connected to master network"
     * message counts as success.
     */
    private static boolean isConnectedToastDeviceStatusMessage() {
        boolean isConnectedToast = toastMessage.equals(App.getContext().getResources().getString(R.string.NetDevices_Toast_Device_Connected_Master_Network));
        return isConnectedToast;
    }

    private void waitingForGetDeviceStatus() {
        long startWaitingConnection = System.currentTimeMillis();
        while (!isDeviceStatusReceived) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends command code 2 carrying this phone's certificate bytes on a daemon sender thread; the
     * data is null if encoding the certificate failed.
     */
    private void sendConnectionCommand() {
        byte[] commandData = getAndroidWorkCertificateBytes();
        byte commandCode = 2;
        UDPCommand com = new UDPCommand(commandCode, commandData);
        App.addLog(TAG_LOG + "sendConnectionCommand() " + "call sendUDPCommand()");
        UDPSenderThread udpSenderThread = new UDPSenderThread(com);
        udpSenderThread.start();
    }

    private static byte[] getAndroidWorkCertificateBytes() {
        byte[] certificateData = null;
        try {
            certificateData = Security.getMobileCertificateBytes(false);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return certificateData;
    }

    /**
     * Returns the first device with an equal MAC string, or null; the comparison is exact, so case
     * and separators must match.
     */
    private NetworkDevice getDeviceByMAC(String MAC, CopyOnWriteArraySet<NetworkDevice> devices) {
        NetworkDevice device = null;
        for (NetworkDevice curDevice : devices) {
            if (curDevice.getMAC().equals(MAC)) {
                device = curDevice;
                break;
            }
        }
        return device;
    }

    /**
     * Other saved networks are disabled first so the system joins the device network and not a
     * familiar one. A result of -1 from connectWiFi_PSK means Failed; already being on the device
     * BSSID means Connected; anything else leaves Connecting for the callers to wait on.
     */
    private void tryConnectToDeviceNetwork(NetworkDevice dev) {
        disableAllNetworksExceptThisSSID(dev.getSsid());
        App.addLog(TAG_LOG + "tryConnectToDeviceNetwork() " + "deviceMAC = " + dev.getMAC() + " call NetworkManager.connectWiFi()");
        int res = NetworkManager.connectWiFi_PSK(App.getContext(), dev.getSsid(), "station1m", dev.getMAC(), false);
        App.addLog(TAG_LOG + "tryConnectToDeviceNetwork() " + "res = " + res);
        conState = res == -1 ? ConnectionState.Failed : (NetworkManager.getWiFiBSSID(App.getContext()).equals(dev.getMAC()) ? ConnectionState.Connected : ConnectionState.Connecting);
        App.addLog(TAG_LOG + "tryConnectToDeviceNetwork() " + "finish, conState = " + conState);
    }

    private void waitingForWiFiConnectionToCurrentDeviceNetwork() throws IOException {
        App.addLog(TAG_LOG + "waitingForWiFiConnectionToCurrentDeviceNetwork() " + "call waitingForWiFiConnection() for mac = " + currentNetDevice.getMAC());
        waitingForWiFiConnection(currentNetDevice.getSsid());
    }

    /**
     * Polls the SSID every 500 ms for up to 15 s, stopping early on a match or cancellation. If
     * the phone reported no SSID when the wait began, the loop also ends as soon as any SSID
     * appears, matching or not.
     */
    private void waitingForWiFiConnection(String ssid) throws IOException {
        final int waitingConnectionTimeout = 15 * 1000; //15 sec
        boolean isConnected = isConnectedToWiFiWithSSID(currentNetDevice.getSsid());
        App.addLog(TAG_LOG + "waitingForWiFiConnection() " + "isConnected = " + isConnected + " MAC = " + currentNetDevice.getMAC() + " ssid = " + ssid);
        String curSSID = NetworkManager.getWiFiSSID(context);
        App.addLog(TAG_LOG + "waitingForWiFiConnection() " + "currentTaskCanceled = " + currentTaskCanceled.get() + " curSSID = " + curSSID);
        boolean waitingWiFiOnlyConnection = curSSID.equals("");
        long startWaitingConnection = System.currentTimeMillis();

        while (!isConnected && startWaitingConnection + waitingConnectionTimeout > System.currentTimeMillis() && !currentTaskCanceled.get()
                && (!waitingWiFiOnlyConnection || (waitingWiFiOnlyConnection && curSSID.equals("")))) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            curSSID = NetworkManager.getWiFiSSID(context);
            if (curSSID == "") {
                waitingWiFiOnlyConnection = true;
            }
            isConnected = curSSID.equals(ssid);
        }
        App.addLog(TAG_LOG + "waitingForWiFiConnection() " + "after while isConnected = " + isConnected);
    }


    /**
     * Runs on the calling worker thread. The 0.5 s pause lets the previous attempt settle, and the
     * retry counter is kept so the retry limit still applies.
     */
    private void restartConnectionToDeviceNetworkWithCurrentTask() {
        App.addLog(TAG_LOG + "restartConnectionToDeviceNetworkWithCurrentTask()");
        try {
            Thread.sleep(RESTART_CONNECTION_TIMEOUT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ConnectorToDeviceNetwork connector = new ConnectorToDeviceNetwork(currentTaskCode);
        connector.connectToDeviceNetwork();
    }

    /**
     * Requires Wi-Fi to be available, so a stale BSSID from a disconnected adapter does not count
     * as connected.
     */
    private boolean isConnectedToWiFiWithMAC(String currentWiFiMAC) {
        boolean isConnectedToWifi = NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiBSSID(App.getContext()).equals(currentWiFiMAC);
        return isConnectedToWifi;
    }

    private boolean isConnectedToWiFiWithSSID(String currentWiFiSSID) {
        boolean isConnectedToWifi = NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiSSID(App.getContext()).equals(currentWiFiSSID);
        return isConnectedToWifi;
    }

    private void handleDeviceInformation(byte[] data, NetworkDevice netDev) {
        App.addLog(TAG_LOG + "handleDeviceInformation() " + "data = " + data);
    }


    /**
     * A socket creation failure is only logged; the receiver thread then tries to open its own
     * socket. A new receiver starts only if none is alive, so repeated calls do not leave two
     * threads reading one socket.
     */
    private void udpInit() {
        String methodTag = "udpInit()";
        App.addLog(TAG_LOG + methodTag);
        try {
            createUDPSocket();
        } catch (SocketException e) {
            App.addLog(TAG_LOG + methodTag + " SocketException = " + e);
            e.printStackTrace();
        }
        udpWork = true;
        udpPacket = new UDPPacket_v1();
        if (udpReceiverThread == null || !udpReceiverThread.isAlive()) {
            udpReceiverThread = new UDPReceiverThread();
            udpReceiverThread.start();
        }
    }

    /**
     * Created unbound so that reuse-address can be set before bind; on port 7780 with broadcast
     * enabled it can share the port and send to broadcast addresses.
     */
    private void createUDPSocket() throws SocketException {
        final int UDP_PORT = 7780;
        udpSocket = new DatagramSocket(null);
        udpSocket.setBroadcast(true);
        udpSocket.setReuseAddress(true);
        udpSocket.bind(new InetSocketAddress(UDP_PORT));
    }

    /**
     * Remembers the target IP so the master-connection callbacks can tell this device's result
     * from others, marks the IP for local connection, and starts a master connection with packet
     * type 2.
     */
    private void connectToNetworkDeviceByUDP(NetworkDevice curDevice) {
        byte[] curDeviceByteIP = Converter.getIpByteArrayFromString(curDevice.getIpInMasterNetwork());
        waitingDeviceIPConnection = curDeviceByteIP;
        ConnectionInformator.getInstance().setNeedConnectLocally(curDeviceByteIP, true);
        connectingUDPPacket = new UDPPacket_v1();
        connectingUDPPacket.setConnectionAsMasterListener(thisActivity);
        connectingUDPPacket.setPacketType((byte) 2);
        connectingUDPPacket.connectAsMaster(curDeviceByteIP);
    }

    @Override
    public void onUDPConnectedAsClient(byte[] clientIP) {
    }

    @Override
    public void onUDPConnectionAsClientAttemptFailed(byte[] clientIP) {
    }

    /**
     * Only the awaited IP matters; once it reports success or failure, the listener is detached
     * and the packet dropped, so later callbacks reach nothing.
     */
    @Override
    public void onUDPConnectedAsMaster(byte[] clientIP) {
        App.addLog(TAG_LOG + "onUDPConnectedAsMaster() " + "clientIP = " + Converter.bytesToHex(clientIP) + ", waitingDeviceIPConnection = " + Converter.bytesToHex(waitingDeviceIPConnection));
        if (clientIPEqualsWaitingIP(clientIP)) {
            App.addLog(TAG_LOG + "onUDPConnectedAsMaster() " + "connected");
            if (connectingUDPPacket != null) {
                connectingUDPPacket.removeConnectionAsMasterListener();
                connectingUDPPacket = null;
            }
        }
    }

    private boolean clientIPEqualsWaitingIP(byte[] clientIP) {
        return Arrays.equals(clientIP, waitingDeviceIPConnection);
    }

    @Override
    public void onUDPConnectionAsMasterAttemptFailed(byte[] clientIP) {
        App.addLog(TAG_LOG + "onUDPConnectionAsMasterAttemptFailed() " + "clientIP = " + Converter.bytesToHex(clientIP));
        if (clientIPEqualsWaitingIP(clientIP)) {
            App.addLog(TAG_LOG + "onUDPConnectionAsMasterAttemptFailed() " + "connection attempt failed");
            if (connectingUDPPacket != null) {
                connectingUDPPacket.removeConnectionAsMasterListener();
                connectingUDPPacket = null;
            }
        }
    }


    /**
     * Pairs a packet type code with its payload for one UDP send.
     */
    private class UDPCommand {
        private byte code;
        private byte[] data;

        public UDPCommand(byte code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        public byte getCode() {
            return this.code;
        }

        public byte[] getData() {
            return this.data;
        }

        public int getDataLength() {
            return this.data.length;
        }

    }

    /**
     * Builds a packet on the shared udpSocket, with the command code as packet type, and sends it
     * to the fixed device address from NetworkDevice.getIp; both makePacket flags are false.
     */
    private void sendUDPCommand(UDPCommand command) {
        App.addLog(TAG_LOG + "sendUDPCommand() " + ", commandCode = " + command.getCode() + ", data = " + command.getData());
        UDPPacket_v1 outPacket = new UDPPacket_v1();
        outPacket.setSocket(udpSocket);
        outPacket.setPacketType(command.getCode());
        outPacket.setData(command.getData());
        final boolean NEED_SEARCH_MASTER = false;
        final boolean NEED_MAKE_DATA = false;
        byte[] tempBuffer = outPacket.makePacket(NEED_SEARCH_MASTER, NEED_MAKE_DATA);
        outPacket.sendData(NetworkDevice.getIp(), tempBuffer);
    }

    /**
     * A daemon thread, so a send still in progress does not keep the process alive.
     */
    private class UDPSenderThread extends Thread implements Runnable {

        UDPCommand command;

        public UDPSenderThread(UDPCommand command) {
            this.setDaemon(true);
            this.command = command;
        }

        @Override
        public void run() {
            sendUDPCommand(command);
            return;
        }
    }

    /**
     * Expects 25 header bytes, holding the data length at offsets 23 and 24, then the data, then a
     * 2-byte CRC16 over everything before it. With a data length of 4, the CRC covers bytes 0..28
     * and sits at 29..30, 31 bytes in all. The receive buffer is 2048 bytes, so the copy of 2048
     * bytes stays in bounds. Packets failing the CRC are dropped, and a length pointing past the
     * buffer ends in the index exception handlers.
     */
    private void handleUDPPacket(DatagramPacket receivePacket) {
        App.addLog(TAG_LOG + "handleUDPPacket()");
        if (receivePacket == null) {
            return;
        }
        final int PACKET_SIZE = 2048;
        byte[] tempBuffer = receivePacket.getData();
        final int MIN_DATA_LEN = 0;
        final int allPacketExceptDataLengthByteCount = 27;
        final int ALL_PACKET_MIN_LENGTH = allPacketExceptDataLengthByteCount + MIN_DATA_LEN;
        if (tempBuffer.length >= ALL_PACKET_MIN_LENGTH) {
            try {
                byte[] allReceiveData = new byte[PACKET_SIZE];
                byte[] curReceivedPacket = receivePacket.getData();
                System.arraycopy(curReceivedPacket, 0, allReceiveData, 0, PACKET_SIZE);
                final int lengthOfDataLengthBytes = 2;
                byte[] dataLengthBytes = new byte[lengthOfDataLengthBytes];
                final int indexOfStartDataLength = 23;
                System.arraycopy(allReceiveData, indexOfStartDataLength, dataLengthBytes, 0, lengthOfDataLengthBytes);
                // The two length bytes are reversed before conversion, so their order on the wire
                // is the reverse of what Converter.byteArrayToInt reads.
                int dataLength = Converter.byteArrayToInt(Converter.reverseByteArray(dataLengthBytes), false);
                int crcEndIndex = allPacketExceptDataLengthByteCount - 1 + dataLength;
                byte[] packetAndDataBytes = new byte[crcEndIndex + 1 - lengthOfDataLengthBytes];
                System.arraycopy(allReceiveData, 0, packetAndDataBytes, 0, crcEndIndex + 1 - lengthOfDataLengthBytes);
                int crcStartIndex = crcEndIndex + 1 - lengthOfDataLengthBytes;
                final int CRC_LENGTH = 2;
                byte[] receivedCRCBytes = new byte[CRC_LENGTH];
                System.arraycopy(allReceiveData, crcStartIndex, receivedCRCBytes, 0, CRC_LENGTH);
                int receivedCRC = Converter.byteArrayToInt(receivedCRCBytes, false);
                CRC16 crc16 = new CRC16();
                crc16.update(packetAndDataBytes, 0, packetAndDataBytes.length);
                long packetCRC = crc16.getValue();
                if (packetCRC != receivedCRC) {
                    App.addLog(TAG_LOG + "handleUDPPacket() " + "CRC failed from ip = " + receivePacket.getAddress());
                    return;
                }
                App.addLog(TAG_LOG + "handleUDPPacket() " + "allReceiveData = " + Arrays.toString(allReceiveData));
                // The whole 2048-byte copy is stored, not just the packet, so readers must take
                // the length again from offsets 23 and 24.
                udpNetworkDeviceAnswer = allReceiveData;
            } catch (ArrayIndexOutOfBoundsException e) {
                App.addLog(TAG_LOG + "handleUDPPacket() " + "CRC failed from ip = " + receivePacket.getAddress());
                e.printStackTrace();
                return;
            } catch (IndexOutOfBoundsException e) {
                App.addLog(TAG_LOG + "handleUDPPacket() " + "IndexOutOfBoundsException e = " + e + " from ip = " + receivePacket.getAddress());
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Reads packets in a loop while udpWork is set, reusing one buffer and packet object. If the
     * socket is missing it opens one on port 7780 itself. After stopUDP closes the socket, receive
     * throws, the exception is logged, and the loop ends on the next check of udpWork.
     */
    private class UDPReceiverThread extends Thread implements Runnable {
        public UDPReceiverThread() {
            super();
            this.setDaemon(true);
        }

        @Override
        public void run() {
            final int PACKET_SIZE = 2048;
            byte[] receiveData = new byte[PACKET_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            while (udpWork && !isInterrupted()) {
                App.addLog(TAG_LOG + "UDP() " + "do 1");
                try {
                    if (udpSocket == null) {
                        try {
                            final int UDP_PORT = 7780;
                            udpSocket = new DatagramSocket(UDP_PORT);
                            udpSocket.setBroadcast(true);
                            udpSocket.setReuseAddress(true);
                        } catch (SocketException e) {
                            App.addLog(TAG_LOG + "UDPReceivingThread() " + "SocketException = " + e);
                            e.printStackTrace();
                        }
                    }
                    if (udpWork) {
                        udpSocket.receive(receivePacket);
                    }

                } catch (IOException e) {
                    App.addLog(TAG_LOG + "UDPReceivingThread() " + "IOException = " + e);
                    e.printStackTrace();
                }
                App.addLog(TAG_LOG + "UDP() " + "receivePacket.ip = " + receivePacket.getAddress());
                if (udpWork) {
                    handleUDPPacket(receivePacket);
                }
            }
        }
    }

    /**
     * Joins currentNetDevice's network and then runs one task code. Two things happen at once: the
     * UI thread shows a progress dialog whose show listener starts the waiting thread, and a
     * daemon thread asks the system to join the device network.
     */
    private class ConnectorToDeviceNetwork {
        private byte codeOfCommandAfterConnection = 0;

        public ConnectorToDeviceNetwork(byte codeOfCommandAfterConnection) {
            this.codeOfCommandAfterConnection = codeOfCommandAfterConnection;
        }

        private void connectToDeviceNetwork() {
            // May be called from worker threads during restarts, hence the post to the UI thread.
            // If the connection dialog is already showing, its show listener will not fire again,
            // so the wait is started directly after clearing cancellation.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopDialog();
                        if (connectingToDeviceNetworkCircleDialog == null || !connectingToDeviceNetworkCircleDialog.isShowing()) {
                            connectingToDeviceNetworkCircleDialog = new ConnectingToDeviceNetworkCircleDialog(thisActivity);
                            connectingToDeviceNetworkCircleDialog.show();
                        } else {
                            currentTaskCanceled.set(false);
                            onConnectingToDeviceNetworkCircleDialogShown();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Joining starts only when the phone is not already on the device SSID; otherwise the
            // waiting thread sees the connection at once.
            boolean isConnectedToCurrentDeviceNetwork = isConnectingToCurrentDeviceNetwork();
            if (!isConnectedToCurrentDeviceNetwork) {
                Thread tryConnectToCurrentDeviceThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tryConnectToDeviceNetwork(currentNetDevice);
                    }
                });
                tryConnectToCurrentDeviceThread.setDaemon(true);
                tryConnectToCurrentDeviceThread.start();
            }
        }

        /**
         * Waits on a daemon thread for the device SSID. On success the task runs. On failure with
         * no retry used yet, Wi-Fi is switched off and on, the retry is counted, and the
         * connection restarts. When retries are used up, the device is marked Undefined and the
         * per-device wait is released. An error toast appears only for tasks other than the status
         * query.
         */
        private void onConnectingToDeviceNetworkCircleDialogShown() {
            Thread waitingForConnectionToNetworkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    App.printDebugLogToConsole(TAG, "waitingForConnectionToNetworkThread() " + "start");
                    boolean isConnectedToDeviceNetwork = false;
                    try {
                        waitingForWiFiConnectionToCurrentDeviceNetwork();
                        boolean currentDeviceNetworkConnected = isConnectingToCurrentDeviceNetwork();
                        if (currentDeviceNetworkConnected && !currentTaskCanceled.get()) {
                            isConnectedToDeviceNetwork = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        App.addLog(TAG_LOG + "waitingForConnectionToNetworkThread() " + "IOException = " + e);
                        stopDialog();
                        try {
                            if (waitingDeviceNetworkConnectionDialog != null) {
                                waitingDeviceNetworkConnectionDialog.dismiss();
                            }
                        } catch (Exception e2) {
                            App.addLog(TAG_LOG + "waitingForConnectionToNetworkThread() " + "waitingDeviceNetworkConnectionDialog Exception = " + e2);
                            e2.printStackTrace();
                        }
                        // An IOException offers the user a choice to keep waiting or give up; the
                        // answer is handled in onWaitingDeviceNetworkConnectionDialogDismissed.
                        waitingDeviceNetworkConnectionDialog = new WaitingDeviceNetworkConnectionDialog();
                        waitingDeviceNetworkConnectionDialog.show();
                    }
                    App.printDebugLogToConsole(TAG, "waitingForConnectionToNetworkThread() " + "currentTaskCanceled = " + currentTaskCanceled.get());
                    if (currentTaskCanceled.get()) {
                        return;
                    }

                    App.printDebugLogToConsole(TAG, "waitingForConnectionToNetworkThread() " + "connectedToDeviceNetwork = " + isConnectedToDeviceNetwork);
                    if (isConnectedToDeviceNetwork) {
                        doTaskAfterConnection();
                    } else {
                        if (reconnectToDeviceAttemptsCount.get() < RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT && needTryReconnect) {
                            App.addLog(TAG_LOG + "waitingForConnectionToNetworkThread() " + "call wifiOnOffOn(), restartConnectionToDeviceNetworkWithCurrentTask() for task = " + currentTaskCode);
                            wifiOnOffOn();
                            App.addLog(TAG_LOG + "waitingForConnectionToNetworkThread() " + "after wifiOnOffOn() reconnectToDeviceAttemptsCount = " + reconnectToDeviceAttemptsCount.get());

                            reconnectToDeviceAttemptsCount.incrementAndGet();
                            restartConnectionToDeviceNetworkWithCurrentTask();
                        } else {
                            currentNetDevice.setStatus(NetworkDevice.Status.Undefined);
                            App.printDebugLogToConsole(TAG, "waitingForConnectionToNetworkThread() " + "reconnectToDeviceAttemptsCount.get() = " + reconnectToDeviceAttemptsCount.get() + " needTryReconnect = " + needTryReconnect + " currentTaskCode = " + currentTaskCode);
                            // Status queries run silently during scans, so only user-started tasks
                            // report failure with a toast.
                            if (currentTaskCode != CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS) {
                                String errToastMessage = context.getResources().getString(R.string.NetDevices_Task_Failed);
                                showErrToast(errToastMessage);
                            }
                            isDeviceInfoReceived = true;
                            connectionDialogDismiss();
                        }
                    }
                }
            });
            waitingForConnectionToNetworkThread.setDaemon(true);
            waitingForConnectionToNetworkThread.start();
        }

        private boolean isConnectingToCurrentDeviceNetwork() {
            return isConnectedToWiFiWithSSID(currentNetDevice.getSsid());
        }

        /**
         * Codes other than the three task constants do nothing, leaving the dialog open until the
         * user cancels it.
         */
        private void doTaskAfterConnection() {
            App.printDebugLogToConsole(TAG, "doTaskAfterConnection() " + "codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            switch (codeOfCommandAfterConnection) {
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    sendMasterNetworkDataToNetworkDevice();
                    break;
                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    sendDeviceStatusRequest();
                    break;
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    sendActivationCode();
                    break;
            }
        }

        /**
         * Showing the dialog clears cancellation and starts the waiting thread, so the wait only
         * begins once the dialog is on screen. Cancelling marks the task cancelled, which stops
         * the waits and the device loop.
         */
        public class ConnectingToDeviceNetworkCircleDialog extends AbstractDialog {
            public ConnectingToDeviceNetworkCircleDialog(Context context) {
                super(context);
                setIndeterminate(false);
                String message = App.getContext().getResources().getString(R.string.NetDevices_Data_Sending);
                setMessage(message);
                setCanceledOnTouchOutside(false);
                setOnShowListener(new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        currentTaskCanceled.set(false);
                        onConnectingToDeviceNetworkCircleDialogShown();
                    }
                });
                setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        connectionDialogDismiss();
                        currentTaskCanceled.set(true);
                    }
                });
            }
        }
    }

    /**
     * Builds the credentials dialog in code: an SSID spinner filled from the last scan, a password
     * field and a show-password box. The chosen values are read back through getSSID and
     * getPassword after the dialog closes.
     */
    private class MasterNetworkDataDialog {
        private LinearLayout masterNetworkDataDialogLayout;
        private TextView tvMasterNetworkSSID;
        private Spinner spMasterNetworkSSID;
        private TextView tvMasterNetworkPassword;
        private EditText etMasterNetworkPassword;
        private CheckBox chbMasterNetworkPasswordToggle;

        private AlertDialog masterNetworkDataDialog;
        private AlertDialog.Builder masterNetworkDataDialogBuilder;
        private String networkSSID = "";
        private String networkPassword = "";

        public String getSSID() {
            return networkSSID;
        }

        public String getPassword() {
            return networkPassword;
        }

        public void dismiss() {
            try {
                masterNetworkDataDialog.dismiss();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "MasterNetworkDataDialog dismiss() Exception = " + e);
                e.printStackTrace();
            }

        }

        public void show() {
            // Any progress dialog is dismissed first so it does not cover the input.
            stopDialog();
            createMasterNetworkDialog();
            masterNetworkDataDialog.show();
        }

        private void createMasterNetworkDialog() {
            createMasterNetworkDataDialogLayout();
            createMasterNetworkDialogSSIDTitle();
            masterNetworkDataDialogLayout.addView(tvMasterNetworkSSID);
            {
                createMasterNetworkDialogSSIDSpinner();
                masterNetworkDataDialogLayout.addView(spMasterNetworkSSID);
            }
            createMasterNetworkDialogSSIDPassword();
            masterNetworkDataDialogLayout.addView(tvMasterNetworkPassword);
            {
                createMasterNetworkDialogPasswordEditText();
                masterNetworkDataDialogLayout.addView(etMasterNetworkPassword);
            }
            {
                createMasterNetworkDialogCheckBoxPasswordToggle();
                masterNetworkDataDialogLayout.addView(chbMasterNetworkPasswordToggle);
            }


            createMasterNetworkDataDialogBuilder();
            masterNetworkDataDialog = masterNetworkDataDialogBuilder.create();
            // Fires for every way of closing, positive, negative or back, which is why the handler
            // checks for an empty SSID before sending.
            masterNetworkDataDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onMasterNetworkDataForNetworkDeviceInputted();
                }
            });
            // Asks for the keyboard to be shown with the dialog so the password can be typed
            // straight away.
            masterNetworkDataDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        private void createMasterNetworkDataDialogLayout() {
            final int padding = (int) context.getResources().getDimension(R.dimen.layout_padding_small);

            masterNetworkDataDialogLayout = new LinearLayout(context);
            masterNetworkDataDialogLayout.setOrientation(LinearLayout.VERTICAL);
            masterNetworkDataDialogLayout.setPadding(padding, padding, padding, padding);
        }

        private void createMasterNetworkDialogSSIDTitle() {
            tvMasterNetworkSSID = new TextView(context);
            tvMasterNetworkSSID.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_SSID));
        }

        /**
         * Preselects the remembered default network when it appears in the list, otherwise the
         * first, strongest entry. The touch listener hides the keyboard when the finger lifts and
         * returns false, so the spinner still opens its list.
         */
        private void createMasterNetworkDialogSSIDSpinner() {
            ArrayList<String> SSIDs = getSortedSsidBySignalLevelWihoutNetDevicesSSID();
            spMasterNetworkSSID = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SSIDs);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMasterNetworkSSID.setAdapter(adapter);

            String startValueOfSSID = getStartValueOfSSID();
            int startSSIDIndexInSpinner = 0;
            for (int i = 0; i < SSIDs.size(); i++) {
                if (SSIDs.get(i).equals(startValueOfSSID)) {
                    startSSIDIndexInSpinner = i;
                    break;
                }
            }
            spMasterNetworkSSID.setSelection(startSSIDIndexInSpinner);

            spMasterNetworkSSID.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return handled;
                }
            });

            decorSpinnerMasterNetworkSSID();
        }

        private void decorSpinnerMasterNetworkSSID() {
            int margin = (int) context.getResources().getDimension(R.dimen.layout_margin_small);
            LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            spinnerLayoutParams.setMargins(0, margin, 0, margin);
            spMasterNetworkSSID.setLayoutParams(spinnerLayoutParams);
        }

        /**
         * Orders SSIDs from strongest to weakest by repeatedly taking the maximum of the remaining
         * results, on the same 0..100 scale as handleScanResult. Levels [40, 75, 75] are taken as
         * 75, 75, 40, and with the strict comparison the earlier of two equal entries comes first.
         * Device SSIDs and empty names are left out. Works on a copy so allScanResults is
         * unchanged.
         */
        private ArrayList<String> getSortedSsidBySignalLevelWihoutNetDevicesSSID() {
            ArrayList<String> SSIDs = new ArrayList<>();
            List<ScanResult> currentScanResults = new ArrayList<>();
            currentScanResults.addAll(allScanResults);
            WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(WIFI_SERVICE);
            final int NUM_LEVEL = 101;
            while(currentScanResults.size() > 0) {
                int maxLevel = Integer.MIN_VALUE;
                int maxLevelIndex = -1;
                String currentSSID = "";
                for (int i = 0; i < currentScanResults.size(); i++) {
                    ScanResult scanResult =  currentScanResults.get(i);
                    int level = WifiManager.calculateSignalLevel(scanResult.level, NUM_LEVEL);
                    if (level > maxLevel) {
                        currentSSID = scanResult.SSID;
                        maxLevel = level;
                        maxLevelIndex = i;
                    }
                }
                currentScanResults.remove(maxLevelIndex);
                if (!NetworkDevice.isSsidOfNetworkDevice(currentSSID)
                        && !currentSSID.equals("")) {
                    SSIDs.add(currentSSID);
                }
            }
            return SSIDs;
        }

        /**
         * Quotes are removed because spinner entries come from scan results, which are unquoted,
         * while defaultWiFiConf may hold the quoted form from WifiInfo.
         */
        private String getStartValueOfSSID() {
            if (defaultWiFiConf == null) {
                defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();
            }
            if (defaultWiFiConf == null) {
                return "";
            }
            return defaultWiFiConf.SSID.replaceAll("\"", "");
        }

        private void createMasterNetworkDialogSSIDPassword() {
            tvMasterNetworkPassword = new TextView(context);
            tvMasterNetworkPassword.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_Password));
            int margin = (int) context.getResources().getDimension(R.dimen.layout_margin_small);
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            textViewLayoutParams.setMargins(0, margin, 0, 0);
            tvMasterNetworkPassword.setLayoutParams(textViewLayoutParams);
        }

        private void createMasterNetworkDialogPasswordEditText() {
            etMasterNetworkPassword = new EditText(context);
            etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        /**
         * Switching the input type between plain and password text shows or hides the password,
         * and the cursor is then moved back to the end of the text.
         */
        private void createMasterNetworkDialogCheckBoxPasswordToggle() {
            chbMasterNetworkPasswordToggle = new CheckBox(context);
            chbMasterNetworkPasswordToggle.setChecked(false);
            String text = context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_CheckBox_ShowPassword);
            chbMasterNetworkPasswordToggle.setText(text);
            chbMasterNetworkPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    setCursorPositionEndOfPasswordEditText();
                }
            });
        }

        private void setCursorPositionEndOfPasswordEditText() {
            etMasterNetworkPassword.setSelection(etMasterNetworkPassword.getText().length());
        }

        /**
         * The positive button stores the selected SSID, or "" if none is selected, and the typed
         * password. The negative button only returns to the default network, leaving both fields
         * empty so the dismiss handler sends nothing.
         */
        private void createMasterNetworkDataDialogBuilder() {
            masterNetworkDataDialogBuilder = new AlertDialog.Builder(thisActivity);
            masterNetworkDataDialogBuilder.setTitle(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Title)).setView(masterNetworkDataDialogLayout).setPositiveButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.addLog(TAG_LOG + "masterNetworkDataDialog user clicked POSITIVE BUTTON, set empty string to masterNetworkSSID and masterNetworkPassword");
                    Object selectedSSID = spMasterNetworkSSID.getSelectedItem();
                    setMasterNetworkData(selectedSSID == null ? "" : selectedSSID.toString(), etMasterNetworkPassword.getText().toString());
                }
            }).setNegativeButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.addLog(TAG_LOG + "masterNetworkDataDialog user clicked CANCEL, set empty string to masterNetworkSSID and masterNetworkPassword");
                    connectToDefaultWiFi();
                }
            });
        }

        private void setMasterNetworkData(String SSID, String password) {
            networkSSID = SSID;
            networkPassword = password;
        }
    }

    /**
     * Performs one HTTP exchange with the device for one task code. The request is built on the
     * calling thread, then connecting, writing, reading, parsing and returning to the default
     * network run on a daemon thread.
     */
    private class DataSenderToNetworkDevice {
        private byte codeOfCommandAfterConnection = 0;
        private Socket networkDeviceSocket;
        private byte[] networkDeviceSocketAnswerBytes;
        private String networkDeviceSocketAnswerString;
        private InputStream networkDeviceSocketInputStream;
        private OutputStream networkDeviceSocketOutputStream;
        private byte[] requestBytes;
        private String deviceStatusKey;

        public DataSenderToNetworkDevice(byte codeOfCommandAfterConnection) {
            this.codeOfCommandAfterConnection = codeOfCommandAfterConnection;
        }

        private void sendRequestToNetworkDevice() {
            App.printDebugLogToConsole(TAG, "sendRequestToNetworkDevice() ");
            requestBytes = createRequest();
            startSendingDataThread();
        }

        /**
         * If the socket cannot be opened, the failure is shown for user tasks, the code switches
         * to the status task and retries are blocked. handleNetworkDeviceAnswer then parses an
         * empty answer, so the device is recorded as Undefined, and the per-device wait is
         * released. On success the sequence is write, read, close, parse, then wait for the
         * default network.
         */
        private void startSendingDataThread() {
            Thread sendingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    createNetworkDeviceSocket();
                    needTryReconnect = true;
                    if (networkDeviceSocket == null) {
                        stopDialog();
                        App.printDebugLogToConsole(TAG, "startSendingDataThread() " + "networkDeviceSocket==null, currentTaskCode = " + currentTaskCode);
                        if (currentTaskCode != CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS) {
                            String errToastMessage = context.getResources().getString(R.string.NetDevices_Task_Failed);
                            showErrToast(errToastMessage);
                        }
                        connectionDialogDismiss();
                        closeNetworkDeviceSocket();
                        codeOfCommandAfterConnection = CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS;
                        needTryReconnect = false;
                        networkDeviceSocketAnswerString = "";
                        handleNetworkDeviceAnswer();
                        isDeviceInfoReceived = true;
                        return;
                    }
                    App.printDebugLogToConsole(TAG, "startSendingDataThread() " + "before flushDataToSocket()");
                    flushDataToSocket();
                    App.printDebugLogToConsole(TAG, "startSendingDataThread() " + "before readNetworkDeviceAnswer()");
                    readNetworkDeviceAnswer();
                    App.printDebugLogToConsole(TAG, "startSendingDataThread() " + "currentTaskCode = " + currentTaskCode);
                    if (networkDeviceSocket != null) {
                        closeNetworkDeviceSocket();
                    }
                    App.printDebugLogToConsole(TAG, "startSendingDataThread() " + "before handleNetworkDeviceAnswer()");
                    handleNetworkDeviceAnswer();
                    App.printDebugLogToConsole(TAG, "startSendingDataThread() " + "before onDataSentToDevice()");
                    onDataSentToDevice();
                }
            });
            sendingThread.setDaemon(true);
            sendingThread.start();
        }

        /**
         * Connects to the fixed device address from NetworkDevice.getIpString on port 80 with a 15
         * s timeout. On failure the fields are nulled and the phone is sent back to its default
         * network at once.
         */
        private void createNetworkDeviceSocket() {
            final String DEFAULT_DEVICE_IP = NetworkDevice.getIpString();
            final int DEFAULT_DEVICE_PORT = 80;
            networkDeviceSocket = new Socket();
            try {
                networkDeviceSocket.connect(new InetSocketAddress(DEFAULT_DEVICE_IP, DEFAULT_DEVICE_PORT), 15 * 1000);
                networkDeviceSocketInputStream = networkDeviceSocket.getInputStream();
                networkDeviceSocketOutputStream = networkDeviceSocket.getOutputStream();
            } catch (IOException e) {
                App.addLog(TAG_LOG + "createNetworkDeviceSocket() " + "IOException = " + e);
                networkDeviceSocket = null;
                networkDeviceSocketInputStream = null;
                networkDeviceSocketOutputStream = null;
                connectToDefaultWiFi();
                e.printStackTrace();
            }
        }

        /**
         * Unknown task codes produce an empty request, which is still written to the socket.
         */
        private byte[] createRequest() {
            byte[] transferData = null;
            switch (codeOfCommandAfterConnection) {
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    transferData = createRequestWithMasterNetworkData();
                    break;
                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    transferData = createRequestWithDeviceStatusRequest();
                    break;
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    transferData = createRequestWithActivationCode();
                    break;
            }
            return transferData != null ? transferData : new byte[0];
        }

        /**
         * Both values are URL-encoded so characters such as spaces or "&" do not break the query:
         * "My Net&1" is sent as "My+Net%261".
         */
        private byte[] createRequestWithMasterNetworkData() {
            try {
                String requestWithMasterNetworkData = "GET /?save=1&page=net&ssid=" + URLEncoder.encode(masterNetworkSSID, "UTF-8")
                        + "&pass=" + URLEncoder.encode(masterNetworkPassword, "UTF-8") + " HTTP/1.1";
                requestBytes = requestWithMasterNetworkData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                App.addLog(TAG_LOG + "createRequestWithMasterNetworkData() " + "UnsupportedEncodingException = " + e);
                e.printStackTrace();
                requestBytes = new byte[0];
            }
            return requestBytes;
        }

        /**
         * Requests the device's network page, whose HTML holds the status and title that are
         * parsed later.
         */
        private byte[] createRequestWithDeviceStatusRequest() {
            String requestWithDeviceStatusRequest = "GET /?page=net HTTP/1.1";
            try {
                requestBytes = requestWithDeviceStatusRequest.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                App.addLog(TAG_LOG + "createRequestWithDeviceStatusRequest() " + "UnsupportedEncodingException = " + e);
                e.printStackTrace();
                requestBytes = new byte[0];
            }
            return requestBytes;
        }

        /**
         * The activation code is URL-encoded and sent as the activecode parameter of the ware page
         * with save=1.
         */
        private byte[] createRequestWithActivationCode() {
            try {
                String requestWithActivationCode = "GET /?save=1&page=ware&activecode=" + URLEncoder.encode(activationCode, "UTF-8") + " HTTP/1.1";
                requestBytes = requestWithActivationCode.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                App.addLog(TAG_LOG + "createRequestWithActivationCode() " + "UnsupportedEncodingException = " + e);
                e.printStackTrace();
                requestBytes = new byte[0];
            }
            return requestBytes;
        }

        private void flushDataToSocket() {
            try {
                networkDeviceSocketOutputStream.write(requestBytes);
                networkDeviceSocketOutputStream.flush();
            } catch (IOException e) {
                App.addLog(TAG_LOG + "flushDataToSocket() " + "IOException = " + e);
                e.printStackTrace();
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "flushDataToSocket() " + "NullPointerException = " + e);
                e.printStackTrace();
            }
        }

        /**
         * Reads whatever is available, then waits up to DEVICE_ANSWER_TIMEOUT for more, and
         * repeats until a wait ends with no new bytes. A reply arriving in two bursts is therefore
         * joined into one answer. IO and null-stream errors leave an empty answer.
         */
        private void readNetworkDeviceAnswer() {
            try {
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() " + "call waitForDeviceAnswer()" + " wifi = " + NetworkManager.isWiFiAvailable(App.getContext()));
                waitForDeviceAnswer();
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() " + "after waitForDeviceAnswer()" + " wifi = " + NetworkManager.isWiFiAvailable(App.getContext()));
                int availableBytesCount = networkDeviceSocketInputStream.available();
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() " + "availableBytesCount = " + availableBytesCount + ", wifi = " + NetworkManager.isWiFiAvailable(App.getContext()));
                if (availableBytesCount < 0) {
                    return;
                }
                ByteArrayOutputStream answerStream = new ByteArrayOutputStream();
                while (availableBytesCount > 0) {
                    byte[] buffer = new byte[availableBytesCount];
                    int readCount = networkDeviceSocketInputStream.read(buffer, 0, availableBytesCount);
                    if (readCount < 0) break;
                    answerStream.write(buffer, 0, readCount);
                    waitForDeviceAnswer();
                    availableBytesCount = networkDeviceSocketInputStream.available();
                }
                networkDeviceSocketAnswerBytes = answerStream.toByteArray();
            } catch (IOException e) {
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() " + "IOException = " + e);
                e.printStackTrace();
                networkDeviceSocketAnswerBytes = new byte[0];
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() " + "NullPointerException = " + e);
                e.printStackTrace();
                networkDeviceSocketAnswerBytes = new byte[0];
            }
            App.addLog(TAG_LOG + "readNetworkDeviceAnswer() " + "answerBytes = " + Arrays.toString(networkDeviceSocketAnswerBytes));
        }

        /**
         * Checks every 500 ms, so a 3000 ms limit means about six checks; it returns early once a
         * byte is available or the task is cancelled.
         */
        private void waitForDeviceAnswer() throws IOException {
            long startTime = System.currentTimeMillis();
            int availableBytesCount = networkDeviceSocketInputStream.available();
            while (availableBytesCount < 1 && startTime + DEVICE_ANSWER_TIMEOUT > System.currentTimeMillis() && !currentTaskCanceled.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                availableBytesCount = networkDeviceSocketInputStream.available();
            }
        }

        /**
         * For master network data, the device gets DEVICE_EXECUTION_TASK_TIMEOUT to act and then a
         * new status query starts, with a fresh retry count, to see whether it joined. For the
         * status task the answer is parsed into the device. For activation only the dialog is
         * closed.
         */
        private void handleNetworkDeviceAnswer() {
            App.printDebugLogToConsole(TAG, "handleNetworkDeviceAnswer() " + "codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            networkDeviceSocketAnswerString = byteArrayToString(networkDeviceSocketAnswerBytes);
            switch (codeOfCommandAfterConnection) {
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer() " + "CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA " + "waitingDeviceExecutionTimeout");
                    waitingDeviceExecutionTimeout();
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer() " + "CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA " + "call startConnectionToDeviceNetwork()");
                    startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
                    break;
                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer() " + "CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS " + "call setStatusFromDeviceAnswerToCurrentNetDevice()");
                    setStatusFromDeviceAnswerToCurrentNetDevice();
                    break;
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer() " + "CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE " + "call sendDeviceStatusRequest()");
                    connectionDialogDismiss();
                    break;
            }
        }

        /**
         * Unlike the other waits, this pause ignores cancellation and always lasts the full 3.5 s.
         */
        private void waitingDeviceExecutionTimeout() {
            long waitingTimeoutStart = System.currentTimeMillis();
            while (waitingTimeoutStart + DEVICE_EXECUTION_TASK_TIMEOUT > System.currentTimeMillis()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Any failure, including a null array after a failed connection, turns into an empty
         * string, which the status parser then reports as Undefined.
         */
        private String byteArrayToString(byte[] arr) {
            String res = "";
            try {
                res = new String(arr, "UTF-8");
            } catch (Exception e) {
                res = "";
            }
            return res;
        }

        /**
         * An Undefined or NotConnected result gets one retry while retries remain and
         * needTryReconnect is set. Otherwise the status is final. The default network is restored
         * unless exactly one device exists, and the list entry is updated by MAC. The per-device
         * wait is released, the page title joins the name, and the list is redrawn if this is the
         * last device.
         */
        private void setStatusFromDeviceAnswerToCurrentNetDevice() {
            NetworkDevice.Status status;
            deviceStatusKey = getDeviceStatusInStringFromAnswer();

            status = NetworkDevice.Status.getStatusByKey(deviceStatusKey);

            if ((status == NetworkDevice.Status.Undefined || status == NetworkDevice.Status.NotConnected) &&
                    reconnectToDeviceAttemptsCount.get() < RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT
                    && needTryReconnect) {
                App.addLog(TAG_LOG + "setStatusFromDeviceAnswerToCurrentNetDevice() " + "reconnectToDeviceAttemptsCount = " + reconnectToDeviceAttemptsCount.get() + ", needTryReconnect = " + needTryReconnect + ", call restartConnectionToDeviceNetworkWithCurrentTask()");
                reconnectToDeviceAttemptsCount.incrementAndGet();
                restartConnectionToDeviceNetworkWithCurrentTask();
            } else {
                if (devices == null || devices.size() != 1) {
                    connectToDefaultWiFi();
                }
                connectionDialogDismiss();

                currentNetDevice.setStatus(status);

                updateNetDeviceStatusAndIpInDevices(currentNetDevice);

                isDeviceInfoReceived = true;

                addDeviceTitleToDeviceName();

                showNetworkDevices(devices);
            }
        }

        /**
         * Matches by MAC and not by object, because a rescan replaces the set with new
         * NetworkDevice instances while currentNetDevice may still point to an old one.
         */
        private void updateNetDeviceStatusAndIpInDevices(NetworkDevice curDevice) {
            if (curDevice == null) {
                return;
            }
            if (devices == null) {
                devices = new CopyOnWriteArraySet<>();
            }
            for (NetworkDevice dev : devices) {
                if (dev.getMAC().equals(curDevice.getMAC())) {
                    dev.setStatus(curDevice.getStatus());
                    dev.setIpInMasterNetwork(curDevice.getIpInMasterNetwork());
                    break;
                }
            }
        }

        private void removeDeviceByMacFromDevices(String devMAC) {
            NetworkDevice dev = null;
            synchronized (devices) {
                for (NetworkDevice curdev : devices) {
                    String curDevMAC = curdev.getMAC();
                    if (curDevMAC.equals(devMAC)) {
                        dev = curdev;
                        break;
                    }
                }
                if (dev != null)
                    devices.remove(dev);
            }
        }

        private String getDeviceStatusInStringFromAnswer() {
            if (errorAnswer(networkDeviceSocketAnswerString)) {
                deviceStatusKey = "Undefined";
                MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getResources().getString(R.string.netDevices_device_status_failed_by_answer_failed) + " " + getNetworkDeviceTitleForShowing(currentNetDevice));
                return deviceStatusKey;
            }

            try {
                int statusStartIndex = networkDeviceSocketAnswerString.indexOf(STATUS_TAG_IN_DEVICE_ANSWER) + STATUS_TAG_IN_DEVICE_ANSWER.length();
                int statusEndIndex = networkDeviceSocketAnswerString.length();
                deviceStatusKey = networkDeviceSocketAnswerString.substring(statusStartIndex);
                statusEndIndex = deviceStatusKey.indexOf("<");
                deviceStatusKey = deviceStatusKey.substring(0, statusEndIndex);
                deviceStatusKey = deviceStatusKey.replaceAll("\\s+", "");

            } catch (Exception e) {
                deviceStatusKey = "Undefined";
                App.addLog(TAG_LOG + "getDeviceStatusInStringFromAnswer() " + "Exception = " + e);
            }
            if (deviceStatusKey.contains(CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER)) {
                setIPForDeviceInMasterNetwork();
                removeIPFromStatusString();
            }
            App.addLog(TAG_LOG + "getDeviceStatusInStringFromAnswer() " + "deviceStatusKey = " + deviceStatusKey);
            return deviceStatusKey;
        }

        /**
         * An empty answer is not flagged here; it fails later in parsing and becomes Undefined,
         * without the error toast.
         */
        private boolean errorAnswer(String deviceAnswer) {
            boolean isErrorAnswer = !deviceAnswer.equals("") && !deviceAnswer.contains("200");
            App.addLog(TAG_LOG + "errorAnswer() deviceAnswer = " + deviceAnswer + ", return " + (isErrorAnswer));
            return isErrorAnswer;
        }

        /**
         * Appends the page title once, as " - " plus the title, so repeated queries do not stack
         * it. Example: "STATION1M-A1" with title "Hall" becomes "STATION1M-A1 - Hall". Whitespace
         * was removed earlier, so "Living Room" appears as "LivingRoom".
         */
        private void addDeviceTitleToDeviceName() {
            String deviceTitleFromAnswer = getDeviceTitleInStringFromAnswer();
            if (deviceTitleFromAnswer.equals("")) {
                return;
            }
            String currentDeviceName = currentNetDevice.getName();
            if (currentDeviceName.contains(deviceTitleFromAnswer)) {
                return;
            }
            String titleDivider = " - ";
            String newDeviceName = "";
            newDeviceName = currentDeviceName + titleDivider + deviceTitleFromAnswer;
            currentNetDevice.setName(newDeviceName);
        }

        private String getDeviceTitleInStringFromAnswer() {
            if (errorAnswer(networkDeviceSocketAnswerString)) {
                return "";
            }
            String deviceTitle = "";
            try {
                int titleStartIndex = networkDeviceSocketAnswerString.indexOf(TITLE_TAG_IN_DEVICE_ANSWER) + TITLE_TAG_IN_DEVICE_ANSWER.length();
                int titleEndIndex = networkDeviceSocketAnswerString.length();
                deviceTitle = networkDeviceSocketAnswerString.substring(titleStartIndex);
                titleEndIndex = deviceTitle.indexOf("<");
                deviceTitle = deviceTitle.substring(0, titleEndIndex);
                deviceTitle = deviceTitle.replaceAll("\\s+", "");

            } catch (Exception e) {
                App.addLog(TAG_LOG + "getDeviceTitleInStringFromAnswer() " + "Exception = " + e);
            }
            App.addLog(TAG_LOG + "getDeviceTitleInStringFromAnswer() " + "deviceTitle = " + deviceTitle);
            return deviceTitle;
        }

        private void setIPForDeviceInMasterNetwork() {
            String deviceIP = getDeviceIPInMasterNetworkFromAnswer();
            currentNetDevice.setIpInMasterNetwork(deviceIP);
        }

        private String getDeviceIPInMasterNetworkFromAnswer() {

            String IP = "0.0.0.0";
            App.addLog(TAG_LOG + "getDeviceIPInMasterNetworkFromAnswer() " + "deviceStatusKey = " + deviceStatusKey);
            try {
                int statusLength = deviceStatusKey.length();
                int statusDividerLength = CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER.length();
                IP = deviceStatusKey.substring(statusDividerLength, statusLength);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "getDeviceIPInMasterNetworkFromAnswer() " + "Exception = " + e);
            }
            App.addLog(TAG_LOG + "getDeviceIPInMasterNetworkFromAnswer() " + "ip = " + IP);
            return IP;
        }

        private void removeIPFromStatusString() {
            deviceStatusKey = deviceStatusKey.substring(0, CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER.length() - IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER.length());
            App.addLog(TAG_LOG + "removeIPFromStatusString()");
        }

        /**
         * Starts from an error text that includes the raw status key and replaces it for Connected
         * and WrongPassword; only the Connected message is shown as a normal toast.
         */
        private void showToastWithDeviceStatus() {
            App.addLog(TAG_LOG + "showToastWithDeviceStatus() " + "deviceStatusKey = " + deviceStatusKey);
            toastMessage = getResources().getString(R.string.NetDevices_Toast_Device_Status_Err) + " " + deviceStatusKey;
            switch (currentNetDevice.getStatus()) {
                case Connected:
                    toastMessage = getResources().getString(R.string.NetDevices_Toast_Device_Connected_Master_Network);
                    break;
                case WrongPassword:
                    toastMessage = getResources().getString(R.string.NetDevices_Toast_Device_Status_WrongPassword);
                    break;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isConnectedToastDeviceStatusMessage()) {
                        MivoLinNotificationManager.showToast(thisActivity, toastMessage);
                    } else {
                        MivoLinNotificationManager.showErrToast(thisActivity, toastMessage);
                    }
                }
            });
        }

        /**
         * After a failed connection the streams are null, and the resulting NullPointerException
         * is caught. The fields are nulled in every case so a later close does nothing.
         */
        private void closeNetworkDeviceSocket() {
            App.addLog(TAG_LOG + "closeNetworkDeviceSocket()");
            try {
                networkDeviceSocketInputStream.close();
                networkDeviceSocketOutputStream.close();
                networkDeviceSocket.close();
            } catch (IOException e) {
                App.addLog(TAG_LOG + "closeNetworkDeviceSocket() " + "IOException = " + e);
                e.printStackTrace();
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "closeNetworkDeviceSocket() " + "NullPointerException = " + e);
                e.printStackTrace();
            }
            networkDeviceSocketInputStream = null;
            networkDeviceSocketOutputStream = null;
            networkDeviceSocket = null;
        }

        /**
         * After the exchange, waits up to 15 s for the phone to be back on the default network,
         * deriving one from the stored systems if needed; with none available Wi-Fi is turned off.
         */
        private void onDataSentToDevice() {
            App.addLog(TAG_LOG + "onDataSentToDevice()");
            stopDialog();
            try {
                App.addLog(TAG_LOG + "onDataSentToDevice() " + "call waitingForWiFiConnection()");
                if (defaultWiFiConf == null) {
                    defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();
                }
                if (defaultWiFiConf == null) {
                    NetworkManager.turnOffWiFi(App.getContext());
                } else {
                    waitingForWiFiConnection(defaultWiFiConf.SSID);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Blocks the calling worker thread for about 4 s. Wi-Fi is turned off on a separate thread,
     * turned on again after 2 s, and given 2 more seconds before the restarted connection begins.
     */
    private void wifiOnOffOn() {
        Thread wifiOnOffThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkManager.turnOffWiFi(App.getContext());
            }
        });
        wifiOnOffThread.start();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        NetworkManager.turnOnWiFi(App.getContext());
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks whether to keep waiting for the device network. result starts at 0, equal to
     * RESULT_WAIT_CONNECTION, so closing the dialog without a button counts as choosing to wait.
     */
    private class WaitingDeviceNetworkConnectionDialog {
        public static final int RESULT_WAIT_CONNECTION = 0;
        public static final int RESULT_RESET_CONNECTION = 1;
        private int result;
        private AlertDialog waitingDeviceNetworkConnectionDialog;
        private AlertDialog.Builder waitingDeviceNetworkConnectionDialogBuilder;

        /**
         * Posted to the UI thread because the connector's waiting thread opens this dialog.
         */
        public void show() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createDialog();
                    waitingDeviceNetworkConnectionDialog.show();
                }
            });
        }

        public void dismiss() {
            try {
                waitingDeviceNetworkConnectionDialog.dismiss();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "WaitingDeviceNetworkConnectionDialog dismiss() Exception = " + e);
                e.printStackTrace();
            }

        }

        private void createDialog() {
            App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog createDialog()");
            createWaitingDeviceNetworkConnectionDialogBuilder();
            waitingDeviceNetworkConnectionDialog = waitingDeviceNetworkConnectionDialogBuilder.create();
            waitingDeviceNetworkConnectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onWaitingDeviceNetworkConnectionDialogDismissed();
                }
            });
        }

        private void createWaitingDeviceNetworkConnectionDialogBuilder() {
            waitingDeviceNetworkConnectionDialogBuilder = new AlertDialog.Builder(thisActivity);
            waitingDeviceNetworkConnectionDialogBuilder.setTitle(context.getResources().getString(R.string.NetDevices_Waiting_Device_Network_Connection_Dialog_Title)).setMessage(context.getResources().getString(R.string.NetDevices_Master_Waiting_Device_Network_Connection_Text) + " " + currentNetDevice.getMAC()).setPositiveButton(context.getResources().getString(R.string.NetDevices_Waiting_Master_Network_Connection_Dialog_Button_Positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog user clicked WAIT");
                    result =  RESULT_WAIT_CONNECTION;
                }
            }).setNegativeButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog user clicked CANCEL");
                    result = RESULT_RESET_CONNECTION;
                }
            });
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Waiting gives the task a fresh retry count and restarts the connection. Giving up releases
     * the per-device wait and returns the phone to its default network.
     */
    private void onWaitingDeviceNetworkConnectionDialogDismissed() {
        final int result = waitingDeviceNetworkConnectionDialog.getResult();
        userSetWaitConnection = result == WaitingDeviceNetworkConnectionDialog.RESULT_WAIT_CONNECTION;
        App.addLog(TAG_LOG + "onWaitingDeviceNetworkConnectionDialogDismissed() userSetWaitConnection = " + userSetWaitConnection);
        if (!userSetWaitConnection) {
            isDeviceInfoReceived = true;
            connectToDefaultWiFi();
        } else {
            reconnectToDeviceAttemptsCount = new AtomicInteger(0);
            restartConnectionToDeviceNetworkWithCurrentTask();
        }
    }


}
