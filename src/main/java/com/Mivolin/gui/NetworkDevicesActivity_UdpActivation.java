/*
 * Lists the WiFi access points of nearby network devices, asks each device for its status, and
 * lets the user send it home network credentials or an activation code. A scan result becomes an
 * ordered set of devices. For each task the phone joins the device's own WiFi network and sends
 * either a framed UDP packet checked with CRC16, or, when the device has not answered over UDP, a
 * plain HTTP GET on port 80. The reply is parsed into a status, an address in the home network and
 * a title. Daemon threads do the connecting, sending and waiting and poll shared flags, while
 * dialogs and the device list are updated on the UI thread. The WiFi network that was active at
 * start is remembered and rejoined after tasks and when the activity is destroyed.
 */
package com.Mivolin.gui;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.dialogs.AbstractDialog;
import com.Mivolin.gui.dialogs.CircleServiceDialog;
import com.Mivolin.gui.dialogs.InputActivationCodeDialog;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.CRC16;
import com.Mivolin.network.ConnectionState;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.listeners.WiFiScanListener;
import com.Mivolin.network.udp.ReceivingUDPDataListener;
import com.Mivolin.network.udp.UDPReceiver;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.Constants;
import com.Mivolin.protocols.UDPPacket;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

/**
 * Acts both as the WiFi scan listener and as a UDP receive listener. It registers with the UDP
 * receiver in udpInit and unregisters in stopUDP, so device answers reach handleUDPPacket through
 * onUDPDataReceived only while the activity is alive.
 */
public class NetworkDevicesActivity_UdpActivation extends AppCompatActivity implements
        WiFiScanListener,
        ReceivingUDPDataListener {

    /**
     * Address meaning "none". The dialog stores it as static IP and mask when DHCP is chosen, and
     * a device answer carrying it is shown as an undefined home network address.
     */
    private static final String IP_NULL_VALUE = "0.0.0.0";

    /**
     * Pause in milliseconds before a retried connection attempt in
     * restartConnectionToDeviceNetworkWithCurrentTask.
     */
    private static final int RESTART_CONNECTION_TIMEOUT = 500;
    /**
     * Longest wait in milliseconds for the next bytes of an HTTP answer; waitForDeviceAnswer polls
     * every 500 ms, so at most about six checks happen per wait.
     */
    private static final int DEVICE_ANSWER_TIMEOUT = 3000;
    private static final int INPUT_ACTIVATION_CODE_ACTIVITY_ID = 1;
    /**
     * Fixed wait after home network data was sent over HTTP, before the status is read again; the
     * loop ignores cancellation.
     */
    private static final int DEVICE_EXECUTION_TASK_TIMEOUT = 3500;
    /**
     * Longest time waitingForWiFiConnection waits for the phone to report the wanted SSID.
     */
    private static final long WIFI_CONNECTION_TIMEOUT = 15000;

    /**
     * Task codes chosen in startConnectionToDeviceNetwork and dispatched by doTaskAfterConnection,
     * createRequest and createDataForUdpCommand; the literals 1 and 3 stored in
     * codeOfTaskAfterGetDeviceSessionKey equal the first and third of them.
     */
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA = 1;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS = 2;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE = 3;
    /**
     * Code 4 is an intermediate UDP step: a status request combined with a connection request that
     * returns a session key before tasks 1 and 3. It also selects the 10 second answer wait in
     * waitingUdpAnswer.
     */
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST = 4;
    private static final byte CODE_UNDEFINED = -1;
    /**
     * With a maximum of 1, each task gets one extra attempt: the counter is compared with this
     * value before it is incremented, so 0 allows a retry and 1 ends the task.
     */
    private static final byte RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT = 1;

    /**
     * Transport values stored per device MAC in CONNECTION_TYPES_BY_TAGS. HTML is recorded once
     * the device was handled over HTTP, UDP_DEVICE_WIFI once it answered a UDP status. A missing
     * entry means UDP is tried first.
     */
    private static final byte CONNECTION_TYPE_HTML = 0;
    private static final byte CONNECTION_TYPE_UDP_DEFAULT_WIFI = 1;
    private static final byte CONNECTION_TYPE_UDP_DEVICE_WIFI = 2;

    private static final String STATUS_TAG_IN_DEVICE_ANSWER = "Status:</b></td><td>";
    private static final String TITLE_TAG_IN_DEVICE_ANSWER = "<title>";
    private static final String IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER = "-";
    /**
     * The string "Connected-" has 10 characters; a status containing it carries the home network
     * address after the divider.
     */
    private static final String CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER = "Connected" + IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER;

    private static final String TAG = "1m_NetworkDevicesActivity_UdpActivation";
    private static final String TAG_LOG = "1m_NetworkDevicesActivity_UdpActivation ";

    /**
     * Transport per device MAC; scanControllersWithItsNetworks clears it at every new scan, so
     * each device is probed again.
     */
    private final Map<String, Byte> CONNECTION_TYPES_BY_TAGS = new HashMap<>();

    /**
     * Home network data and activation code entered by the user; they are read later on background
     * threads when requests are built.
     */
    private String masterNetworkSSID;
    private String masterNetworkPassword;
    private String activationCode;

    /**
     * needConnectToDefaultWiFi decides whether connectToDefaultWiFi rejoins a network or turns
     * WiFi off. needSearchInDefaultWiFi is false when the start network was itself a device
     * network.
     */
    private boolean needConnectToDefaultWiFi;
    private boolean needSearchInDefaultWiFi;
    /**
     * needTryReconnect is set true at the start of every send and false when the HTTP socket could
     * not be opened, so that failure does not lead to another attempt. gotAnswerForCurrentTask is
     * set by any accepted UDP packet and polled by waitingUdpAnswer.
     */
    private boolean needTryReconnect = true;
    private boolean gotAnswerForCurrentTask;

    /**
     * Static flags shared by the scan, connection and answer threads. isDeviceInfoReceived
     * releases the per-device wait in getDevicesInfo; needShowDevices lets only the pass for the
     * last device redraw the list.
     */
    private static boolean scannedWiFiInReconnect;
    private static boolean needShowDevices;
    private static boolean isDeviceInfoReceived;

    /**
     * Device and task being handled now. Both are static and are overwritten by every new task, so
     * one task at a time is tracked across threads and connector instances.
     */
    private static NetworkDevice currentNetDevice;
    private static byte currentTaskCode;
    /**
     * A new counter is created for each task in startConnectionToDeviceNetwork, and again when the
     * user chooses to keep waiting.
     */
    private AtomicInteger reconnectToDeviceAttemptsCount;
    /**
     * The one progress dialog created by showCircleDialog and cleared by stopDialog. Cancelling it
     * sets currentTaskCanceled, which every wait loop checks.
     */
    private static Dialog dialog;
    private AtomicBoolean currentTaskCanceled;

    private Context context;

    private ConnectorToDeviceNetwork.ConnectingToDeviceNetworkCircleDialog connectingToDeviceNetworkCircleDialog;
    private WaitingDeviceNetworkConnectionDialog waitingDeviceNetworkConnectionDialog;
    private MasterNetworkDataDialog masterNetworkDataDialog;
    /**
     * Devices of the latest scan in display order; status, name and address entries are updated in
     * place as answers arrive.
     */
    private CopyOnWriteArraySet<NetworkDevice> devices = new CopyOnWriteArraySet<>();

    /**
     * Network that was active when the activity started, rejoined by connectToDefaultWiFi. It may
     * instead come from stored preferences or be built from a system's configured SSID; null means
     * unknown.
     */
    private WifiConfiguration defaultWiFiConf;
    /**
     * Four-byte static address and mask sent with UDP home network data, filled from the dialog
     * text in setInputedByUserNetworkDataToGlobalVariables.
     */
    private byte[] masterNetworkStaticIp = new byte[4];
    private byte[] masterNetworkMask = new byte[4];

    /**
     * Socket bound to the app's UDP port and handed to every outgoing packet; stopUDP closes it.
     */
    private DatagramSocket udpSocket;
    /**
     * MACs in the order they were first seen, so devices keep their places across scans; entries
     * are only appended.
     */
    private CopyOnWriteArrayList<String> previousMACOrder = new CopyOnWriteArrayList<>();
    /**
     * Strongest non-device SSID from the last scan, used as the fallback home network in
     * getDefaultLocalNetworkSSIDbySystemLocalSSID.
     */
    private String ssidWithBestSignal = "";
    private Set<String> allScannedSSID = new HashSet<>();
    private List<ScanResult> allScanResults = new ArrayList<>();

    private NetworkDevicesActivity_UdpActivation thisActivity;

    /**
     * Session key from the device's answer to a connection request; null means one must be fetched
     * before an encrypted UDP task. codeOfTaskAfterGetDeviceSessionKey names the task to resume
     * once the key arrives (1 network data, 3 activation code), or CODE_UNDEFINED when none is
     * pending.
     */
    private SecretKey curDeviceSessionKey = null;
    private byte codeOfTaskAfterGetDeviceSessionKey = CODE_UNDEFINED;

    /**
     * adapterSsids is the spinner list after a manual entry: the prompt item, then SSIDs typed by
     * the user, then scanned ones. ssidUserInput is the prompt text that always takes position 0.
     */
    private ArrayList<String> adapterSsids;
    private ArrayList<String> ssidInputtedManually = new ArrayList<String>();
    private String ssidUserInput = "";
    /**
     * Session keys by controller address in the home network; entries are removed after a task
     * fails or after an encrypted answer was handled.
     */
    private Map<String, SecretKey> secretKeyByControllersIps = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The UDP socket and listener exist before any request can be sent,
        // and the start WiFi network is recorded before the activity switches to any device
        // network.
        super.onCreate(savedInstanceState);
        App.addLog(TAG_LOG + "onCreate() ");
        App.setState(App.AppState.NetDevices);
        // Inner classes and anonymous runnables use thisActivity as the owner of dialogs and as
        // the scan listener.
        thisActivity = this;

        setContentView(R.layout.activity_network_devices_udp);

        context = this;
        currentTaskCanceled = new AtomicBoolean(false);
        ssidUserInput = App.getContext().getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_SSID_manually);

        setButtonsClickListeners();
        udpInit();
        storeDefaultWiFiConf();

        // The static flag is reset because static values outlive a previous instance of this
        // activity in the same process.
        devices = new CopyOnWriteArraySet<>();
        scannedWiFiInReconnect = false;
    }

    private void setButtonsClickListeners() {
        // scan current network
        View buttonScanCurrentWiFi = findViewById(R.id.but_network_devices_scan_current_wifi);
        // Only the scan through the controllers' own networks is offered; the button for the
        // current network stays hidden.
        buttonScanCurrentWiFi.setVisibility(View.GONE);

        // scan in controllers networks
        View buttonScanControllersWiFi = findViewById(R.id.but_network_devices_scan_controllers_wifi);
        buttonScanControllersWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.addLog(TAG_LOG + "user has clicked SCAN IN CONTROLLERS NETWORKS");

                // Each scan starts from an empty list, a cleared cancel flag and no devices, so
                // results from an earlier pass are not mixed in.
                LinearLayout networkDevicesItemsContainer = findViewById(R.id.network_devices_items_container);
                networkDevicesItemsContainer.removeAllViews();

                findViewById(R.id.network_devices_items_container_scroll_view).setVisibility(View.GONE);
                currentTaskCanceled.set(false);
                devices = new CopyOnWriteArraySet<>();
                scannedWiFiInReconnect = false;

                scanControllers();
            }
        });
    }

    // stores default local network (current connected to WiFi or WiFi network, in which start networks scanning)
    private void storeDefaultWiFiConf() {
        // When WiFi is connected, the current network becomes the default and is saved. If it is
        // itself a device network, by the SSID test in NetworkDevice, it is not searched for
        // devices.
        if (NetworkManager.isWiFiAvailable(App.getContext())) {
            getCurrentWiFiAsDefault();
            storeDefaultWiFiConfToPref();
            needConnectToDefaultWiFi = true;
            needSearchInDefaultWiFi = !NetworkDevice.isSsidOfNetworkDevice(NetworkManager.getWiFiSSID(App.getContext()));

        } else {
            // Without WiFi, the last saved network is used. An empty saved SSID means there is
            // nothing to rejoin, so connectToDefaultWiFi will turn WiFi off instead.
            getPrevStoredWifiConfAsDefault();
            needConnectToDefaultWiFi = !defaultWiFiConf.SSID.equals("");
            needSearchInDefaultWiFi = !NetworkDevice.isSsidOfNetworkDevice(defaultWiFiConf.SSID);
        }
    }

    // set local network WiFi as default, if it is possible
    private void getCurrentWiFiAsDefault() {
        // Only SSID and BSSID are copied. WifiInfo gives the SSID in double quotes when it is
        // valid UTF-8, which is why getStartValueOfSSID strips quotes. If there is no WifiManager,
        // defaultWiFiConf is left as it was.
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) return;

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        defaultWiFiConf = new WifiConfiguration();
        defaultWiFiConf.SSID = wifiInfo.getSSID();
        defaultWiFiConf.BSSID = wifiInfo.getBSSID();
    }

    // store SSID and BSSID of default local network to shared preferences
    private void storeDefaultWiFiConfToPref() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) return;

        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        // The two keys written here are read back by getPrevStoredWifiConfAsDefault on a later
        // start without WiFi; apply writes asynchronously.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("network_devices_local_ssid", wifiInfo.getSSID());
        editor.putString("network_devices_local_bssid", wifiInfo.getBSSID());
        editor.apply();
    }

    // if now mobile not connected to local network, it takes it from shared preferences
    private void getPrevStoredWifiConfAsDefault() {
        // Missing keys give empty strings, so defaultWiFiConf is never null after this call and an
        // empty SSID stands for "no saved network".
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        defaultWiFiConf = new WifiConfiguration();
        defaultWiFiConf.SSID = settings.getString("network_devices_local_ssid", "");
        defaultWiFiConf.BSSID = settings.getString("network_devices_local_bssid", "");
    }

    private void scanControllers() {
        // The progress dialog is shown first; the scan then runs on a daemon thread and reports
        // back through onAllWiFiNetworksScanned.
        showCircleDialog(getString(R.string.netDevices_scanning_WiFi));

        App.addLog(TAG_LOG + "scanControllers() needSearchInDefaultWiFi = " + needSearchInDefaultWiFi);

        new DaemonThread(new Runnable() {
            public void run() {
                scanControllersWithItsNetworks();
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the progress dialog is closed here; background connection and sending threads keep
        // running.
        stopDialog();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        App.addLog(TAG_LOG + "onDestroy() ");

        // WiFi is restored on a daemon thread in this order: other saved networks are enabled
        // again, the default network is rejoined, and then device networks are removed from the
        // saved list.
        new DaemonThread(new Runnable() {
            public void run() {
                enableAllNetworksExceptNetworkDevices();
                connectToDefaultWiFi();
                removeNetworkDevicesNetworksFromWiFiStoredAtDevice();
            }
        }).start();

        // Setting the cancel flag ends every polling loop that is still running, and stopUDP
        // unregisters the listener, so no later answer reaches this destroyed activity.
        currentTaskCanceled.set(true);

        stopUDP();
    }

    private void removeNetworkDevicesNetworksFromWiFiStoredAtDevice() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) return;
        // saveConfiguration is called before reading the list and after each removal, so each
        // change is persisted at once.
        wifiMgr.saveConfiguration();

        List<WifiConfiguration> wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        if (wifiConfigurationList == null) return;

        for (WifiConfiguration configNetwork : wifiConfigurationList) {
            // A failing entry is logged and skipped, so the remaining networks are still
            // processed.
            if (configNetwork == null) continue;

            try {
                // only networks of devices: SSID starts with "STATION1M" (quoted or not)
                if (configNetwork.SSID == null || configNetwork.SSID.indexOf("STATION1M") < 0 || configNetwork.SSID.indexOf("STATION1M") >= 2) continue;
                // A match at index 1 covers the quoted form, for example "\"STATION1M_AB12\""; an
                // SSID that contains the prefix later, such as "MySTATION1M", is left alone.
                int netId = configNetwork.networkId;
                wifiMgr.disableNetwork(netId);
                wifiMgr.removeNetwork(netId);
                wifiMgr.saveConfiguration();

            } catch (Exception e) {
                App.addLog(TAG_LOG + "removeNetworkDevicesNetworksFromWiFiStoredAtDevice() Exception = " + e);
            }
        }
    }

    /**
     * Disables every saved network whose SSID differs from networkSSID, so the phone does not
     * switch back to a known network while it tries to stay on a device network.
     */
    private void disableAllNetworksExceptThisSSID(String networkSSID) {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) return;
        wifiMgr.saveConfiguration();

        List<WifiConfiguration> wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        if (wifiConfigurationList == null) return;

        for (WifiConfiguration configNetwork : wifiConfigurationList) {
            // The comparison is exact, including any quotes, so an entry is kept enabled only when
            // its stored SSID string equals networkSSID.
            if (configNetwork.SSID == null || configNetwork.SSID.equals(networkSSID)) continue;

            int netId = configNetwork.networkId;
            wifiMgr.disableNetwork(netId);
            wifiMgr.saveConfiguration();
        }
    }

    /**
     * Reverses disableAllNetworksExceptThisSSID for every network except device networks, using
     * the same prefix test at index 0 or 1 as the removal above. enableNetwork with false enables
     * an entry without forcing a connection to it.
     */
    private void enableAllNetworksExceptNetworkDevices() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) return;
        wifiMgr.saveConfiguration();

        List<WifiConfiguration> wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        if (wifiConfigurationList == null) return;

        for (WifiConfiguration configNetwork : wifiConfigurationList) {

            if (configNetwork == null) continue;

            try {
                if (configNetwork.SSID == null || configNetwork.SSID.indexOf("STATION1M") == 1 || configNetwork.SSID.indexOf("STATION1M") == 0) continue;
                int netId = configNetwork.networkId;
                wifiMgr.enableNetwork(netId, false);
                wifiMgr.saveConfiguration();

            } catch (Exception e) {
                App.addLog(TAG_LOG + "enableAllNetworksExceptNetworkDevices() Exception = " + e);
            }
        }
    }

    private void showCircleDialog(final String title) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Runs on the UI thread so background threads can call it. The previous dialog
                    // is dismissed first, so only one progress dialog exists at a time.
                    stopDialog();

                    dialog = new CircleServiceDialog(thisActivity, title);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the dialog is how the user stops a task: every wait loop
                            // checks this flag.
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
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showCircleDialog() Exception = " + e);
        }
    }

    private void stopDialog() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {

                    // The field is cleared even when dismiss throws, so the next showCircleDialog
                    // starts clean. Because this is posted, callers on other threads may still see
                    // the old value for a moment.
                    if (dialog != null) {
                        try {
                            dialog.dismiss();

                        } catch (Exception e) {
                            App.addLog(TAG_LOG + "stopDialog() Exception = " + e);
                        }
                    }
                    dialog = null;
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "stopDialog() Exception = " + e);
        }
    }

    private void stopUDP() {
        App.addLog(TAG_LOG + "stopUDP() ");

        // The listener is removed before the socket is closed, so no answer is handled after
        // teardown has begun.
        UDPReceiver.getInstance().removeReceivingDataListener(NetworkDevicesActivity_UdpActivation.this);

        if (udpSocket != null) udpSocket.close();

        udpSocket = null;
    }

    private void connectToDefaultWiFi() {
        // The default network is chosen in three steps. If none is needed, WiFi is turned off. If
        // none is known, one is derived from the app's systems. If that also fails, WiFi is only
        // turned on. Otherwise the phone reconnects with an empty password and the stored BSSID,
        // but only when it is not already on that BSSID.
        enableAllNetworksExceptNetworkDevices();
        if (!needConnectToDefaultWiFi) {
            NetworkManager.turnWiFi(App.getContext(), false);

        } else {
            if (defaultWiFiConf == null) {
                defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();
            }
            if (defaultWiFiConf == null) {
                NetworkManager.turnOnWiFi(App.getContext());

            } else if (!isConnectedToWiFiWithMAC(defaultWiFiConf.BSSID)) {
                NetworkManager.connectWiFi_PSK(App.getContext(), defaultWiFiConf.SSID, "", defaultWiFiConf.BSSID, false);
            }
        }
    }

    private void scanControllersWithItsNetworks() {
        clearLayout();
        // Clearing the transport map makes every device go through UDP first again during this
        // scan.
        CONNECTION_TYPES_BY_TAGS.clear();
        if (!NetworkManager.isWiFiAvailable(thisActivity)) NetworkManager.turnOnWiFi(App.getContext());

        showCircleDialog(context.getResources().getString(R.string.netDevices_scanning_WiFi));

        // Because thisActivity is the WiFiScanListener, the result arrives in
        // onAllWiFiNetworksScanned.
        NetworkManager.getAllAvailableWiFiSSID(App.getContext(), thisActivity);
    }

    private void clearLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout networkDevicesItemsContainer = findViewById(R.id.network_devices_items_container);
                    networkDevicesItemsContainer.removeAllViews();
                } catch (Exception e) {
                    App.addLog(TAG_LOG + "clearLayout() Exception = " + e);
                }
            }
        });
    }

    @Override
    public void onAllWiFiNetworksScanned(List<ScanResult> scanResults) {
        // Every scan entry is logged one by one; a failure while logging one entry does not stop
        // the others.
        for (ScanResult curScanRes : scanResults) {
            try {
                App.addLog(TAG_LOG + "onAllWiFiNetworksScanned() curScanRes: ssid = " + curScanRes.SSID + ", bssid = " +
                        curScanRes.BSSID + ", level = " + curScanRes.level);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "onAllWiFiNetworksScanned() Exception = " + e);
            }
        }

        // A cancelled scan leaves the device list untouched.
        if (currentTaskCanceled.get()) return;
        devices = handleScanResult(scanResults);

        App.addLog(TAG_LOG + "onAllWiFiNetworksScanned() devices.size = " + devices.size() + ", scannedWiFiInReconnect = " + scannedWiFiInReconnect);

        // During a reconnect scan only the current device is looked for; otherwise each found
        // device is queried in turn.
        if (scannedWiFiInReconnect) {
            handleScannedDevicesForReconnectingToCurrentDevice(devices);

        } else {
            getDevicesInfo(devices);
        }
    }

    /**
     * If the current device is still visible, the attempt is counted before the connection is
     * restarted, so the shared counter also limits this path. Otherwise the user is told, the
     * dialog is closed, and isDeviceInfoReceived releases the waiting loop.
     */
    private void handleScannedDevicesForReconnectingToCurrentDevice(CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        App.addLog(TAG_LOG + "handleScannedDevicesForReconnectingToCurrentDevice() availableDevices.size = " + availableDevices.size());

        boolean currentDeviceAvailable = isCurrentDeviceInAvailableDevices(availableDevices);
        if (currentDeviceAvailable) {
            reconnectToDeviceAttemptsCount.incrementAndGet();
            App.addLog(TAG_LOG + "handleScannedDevicesForReconnectingToCurrentDevice() call restartConnectionToDeviceNetworkWithCurrentTask()");
            restartConnectionToDeviceNetworkWithCurrentTask();

        } else {
            showErrToast(context.getResources().getString(R.string.NetDevices_Current_Device_Network_Disable));
            connectionDialogDismiss();
            isDeviceInfoReceived = true;
        }
    }

    private boolean isCurrentDeviceInAvailableDevices(CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        // The match is by MAC (BSSID), so a device that changed its SSID is still found.
        return getDeviceByMAC(currentNetDevice.getMAC(), availableDevices) != null;
    }

    /**
     * The Handler is created while the activity is constructed, so onDevicesInfoReceived runs on
     * that thread's looper and not on the daemon thread that posts the message.
     */
    public Handler handlerDevicesInfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onDevicesInfoReceived();
        }
    };

    /**
     * With exactly one device the phone stays on that device's network for further tasks. In every
     * other case, after a cancel, it goes back to the default network. The list is drawn only when
     * the pass was not cancelled.
     */
    private void onDevicesInfoReceived() {
        stopDialog();

        if (currentTaskCanceled.get() && (devices == null || devices.size() != 1)) {
            connectToDefaultWiFi();
        }
        if (!currentTaskCanceled.get()) showNetworkDevices(devices);
    }

    /**
     * Devices are queried one after another on a daemon thread; each query waits for
     * isDeviceInfoReceived or a cancel. Example with three devices: needShowDevices is false,
     * false and then true, so only the answer for the third device redraws the list, and the
     * handler message follows after the loop.
     */
    private void getDevicesInfo(final CopyOnWriteArraySet<NetworkDevice> devices) {
        App.addLog(TAG_LOG + "getDevicesInfo() devices.size = " + devices.size());

        new DaemonThread(new Runnable() {
            public void run() {
                needShowDevices = false;

                if (devices.size() > 0) {
                    // A notification is raised only when at least one device was found.
                    MivoLinNotificationManager.getInstance(App.getContext()).
                            netDevicesNotification(App.getContext().getResources().getString(R.string.netDevices_notification));
                }
                clearLayout();
                int deviceNumber = 0;


                for (NetworkDevice curDevice : devices) {
                    deviceNumber++;
                    needShowDevices = deviceNumber == devices.size();
                    App.addLog(TAG_LOG + "getDevicesInfo()  deviceNumber = " + deviceNumber + ", needShowDevices = " + needShowDevices +
                            ", devices.size() = " + devices.size());

                    // The flag is reset before each query; the answer handlers or the failure
                    // paths set it again to move on to the next device.
                    isDeviceInfoReceived = false;
                    App.addLog(TAG_LOG + "getDevicesInfo() call getDeviceInfo() for curDevice = " + curDevice.getMAC());
                    getDeviceInfo(curDevice);
                    waitingForDeviceInfoReceiving();

                    if (currentTaskCanceled.get()) break;
                }

                // With no devices nothing was drawn in the loop, so needShowDevices is forced true
                // and the "no devices" view appears through the handler.
                if (devices.size() == 0) needShowDevices = true;

                if (!currentTaskCanceled.get()) handlerDevicesInfo.obtainMessage(1).sendToTarget();
            }
        }).start();
    }

    private void waitingForDeviceInfoReceiving() {
        // Polls every 100 ms. There is no timeout of its own: the wait ends only when the flag is
        // set or the task is cancelled.
        while (!isDeviceInfoReceived && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    private void getDeviceInfo(NetworkDevice curDevice) {
        // The static currentNetDevice is what every later step reads, so it must be set before the
        // connection starts.
        currentNetDevice = curDevice;
        startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
    }

    private CopyOnWriteArraySet<NetworkDevice> handleScanResult(List<ScanResult> scanResults) {
        for (ScanResult curScanRes : scanResults) {
            try {
                App.addLog(TAG_LOG + "handleScanResult() ssid = " + curScanRes.SSID + ", mac = " + curScanRes.BSSID);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "handleScanResult() Exception = " + e);
            }
        }

        // Kept so the home network dialog can offer all scanned SSIDs sorted by signal.
        allScanResults = scanResults;
        CopyOnWriteArraySet<NetworkDevice> availableDevices = new CopyOnWriteArraySet<>();
        allScannedSSID = new HashSet<>();
        int biggestLevel = Integer.MIN_VALUE;

        App.addLog(TAG_LOG + "handleScanResult() scanResults.size = " + scanResults.size());

        for (ScanResult scanResult : scanResults) {
            try {
                App.addLog(TAG_LOG + "handleScanResult() curScanResult: ssid = " + scanResult.SSID + ", bssid = " +
                        scanResult.BSSID + ", level = " + scanResult.level);

                String ssid = scanResult.SSID;
                allScannedSSID.add(ssid);

                // calculateSignalLevel with 101 levels maps the RSSI to 0–100, so readings from
                // different access points can be compared.
                int level = WifiManager.calculateSignalLevel(scanResult.level, 101);
                // Only non-device SSIDs compete for best signal; on equal levels the earlier entry
                // is kept because the test is strictly greater.
                if (level > biggestLevel && !NetworkDevice.isSsidOfNetworkDevice(ssid)) {
                    ssidWithBestSignal = ssid;
                    biggestLevel = level;
                }

                if (NetworkDevice.isSsidOfNetworkDevice(ssid)) {

                    NetworkDevice availableDevice = new NetworkDevice();
                    availableDevice.setSsid(ssid);
                    availableDevice.setMAC(scanResult.BSSID);
                    availableDevice.setName(scanResult.SSID);
                    availableDevice.setCapabilities(scanResult.capabilities);

                    // A reconnect scan builds fresh device objects, so the status from the
                    // previous pass is copied in by MAC; otherwise the status stays as
                    // NetworkDevice sets it.
                    if (scannedWiFiInReconnect) {
                        availableDevice.setStatus(getPrevScannedStatus(availableDevice.getMAC()));
                    }

                    availableDevices.add(availableDevice);
                }

            } catch (Exception e) {
                App.addLog(TAG_LOG + "handleScanResult() Exception = " + e);
            }
        }

        // Sorting also records MACs that were not seen before, so their position is fixed for
        // later scans.
        CopyOnWriteArraySet<NetworkDevice> availableDevicesSorted = sortDeviceByPreviousOrder(availableDevices);

        App.addLog(TAG_LOG + "handleScanResult() sortedDevices.size = " + availableDevicesSorted.size());
        return availableDevicesSorted;
    }

    /**
     * Known MACs come first in their earlier order, then new devices are added and remembered.
     * Example: previousMACOrder is [A, B] and the scan finds {C, B}; the result is [B, C], and the
     * order becomes [A, B, C]. A MAC that is absent from this scan keeps its place for later
     * scans.
     */
    private CopyOnWriteArraySet<NetworkDevice> sortDeviceByPreviousOrder(CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        CopyOnWriteArraySet<NetworkDevice> availableDevicesSorted = new CopyOnWriteArraySet<>();

        NetworkDevice availableDevice;
        for (String mac : previousMACOrder) {
            availableDevice = getDeviceByMAC(mac, availableDevices);
            if (availableDevice != null) {
                availableDevicesSorted.add(availableDevice);
                // Removing matched devices from the input leaves only the new ones for the second
                // loop; this changes the caller's set.
                availableDevices.remove(availableDevice);
            }
        }

        for (NetworkDevice newAvailableAfter : availableDevices) {
            availableDevicesSorted.add(newAvailableAfter);
            previousMACOrder.add(newAvailableAfter.getMAC());
        }
        return availableDevicesSorted;
    }

    private NetworkDevice.Status getPrevScannedStatus(String availableDeviceMAC) {
        // Returns Undefined when there is no previous list or when the MAC was not seen in it.
        if (devices == null) return NetworkDevice.Status.Undefined;

        for (NetworkDevice availableDevice: devices) {
            if (availableDevice.getMAC().equals(availableDeviceMAC)) {
                return availableDevice.getStatus();
            }
        }
        return NetworkDevice.Status.Undefined;
    }

    private void showNetworkDevices(final CopyOnWriteArraySet<NetworkDevice> devices) {
        App.addLog(TAG_LOG + "showNetworkDevices() devices.size = " + (devices == null ? "NULL" : devices.size()) + ", needShowDevices = " + needShowDevices);
        // Only the pass for the last device, or a single later task, redraws the list; answers in
        // the middle of a pass return here.
        if (!needShowDevices) return;

        // As in onDevicesInfoReceived, the phone stays on the device's network only when exactly
        // one device exists.
        if (devices == null || devices.size() != 1) {
            connectToDefaultWiFi();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int margin = (int) context.getResources().getDimension(R.dimen.layout_margin_normal);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(margin, 0, margin, margin);

                // The scroll view and the "absent" view are switched together, so exactly one of
                // them is visible.
                findViewById(R.id.network_devices_items_container_scroll_view).setVisibility(devices != null && devices.size() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.network_devices_items_absent).setVisibility(devices == null || devices.size() <= 0 ? View.VISIBLE : View.GONE);

                LinearLayout networkDevicesItemsContainer = findViewById(R.id.network_devices_items_container);

                LayoutInflater ltInflater = thisActivity.getLayoutInflater();
                networkDevicesItemsContainer.removeAllViews();

                if (devices != null && devices.size() > 0) {
                    for (final NetworkDevice curDevice : devices) {

                        View item = ltInflater.inflate(R.layout.item_network_device, null, false);

                        TextView tvNetworkDeviceTitle = item.findViewById(R.id.network_devices_item_title);

                        tvNetworkDeviceTitle.setText(getNetworkDeviceTitleForShowing(curDevice));

                        TextView tvNetworkDeviceSummary = item.findViewById(R.id.network_devices_item_summary);
                        tvNetworkDeviceSummary.setText(getNetworkDeviceSummaryForShowing(curDevice));

                        LinearLayout butMasterNetwork = item.findViewById(R.id.network_devices_but_master_network);
                        LinearLayout butActivate = item.findViewById(R.id.network_devices_but_activate);

                        // Activation is offered only to a device that reports Connected to the
                        // home network and has no system key yet.
                        boolean buttonActivateEnabled = curDevice.getStatus() == NetworkDevice.Status.Connected && !curDevice.isSystemKey();
                        butActivate.setEnabled(buttonActivateEnabled);

                        butMasterNetwork.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                App.addLog(TAG_LOG + "butMasterNetwork onClick() ");
                                // Both buttons set the static current device and clear the cancel
                                // flag before starting, because a previous cancel would otherwise
                                // stop the new task at once.
                                currentNetDevice = curDevice;
                                currentTaskCanceled.set(false);
                                getMasterNetworkDataForDeviceFromUser();
                            }
                        });

                        butActivate.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                App.addLog(TAG_LOG + "butActivate onClick() ");
                                currentNetDevice = curDevice;
                                App.addLog(TAG_LOG + "butActivate onClick() currentNetDevice mac = " + currentNetDevice.getMAC());
                                currentTaskCanceled.set(false);
                                showActivationCodeInputActivity();
                            }
                        });

                        item.setLayoutParams(llp);
                        networkDevicesItemsContainer.addView(item);
                    }
                }
            }
        });
    }

    private String getNetworkDeviceTitleForShowing(NetworkDevice curDevice) {
        // An empty SSID falls back to the name. The bare prefix SSID is shown as the MAC without
        // colons in upper case, for example "ab:cd:ef:01:23:45" becomes "ABCDEF012345". Any other
        // SSID drops the prefix and one separator: "STATION1M_AB12" becomes "AB12". The stored
        // title, if any, is appended in both cases.
        String ssid = curDevice.getSsid();
        if (ssid == null || ssid.equals("")) return curDevice.getName();

        String titleForShowing;
        String deviceTitleFromStoredDeviceName = getDeviceTitleFromStoredDeviceName(curDevice);
        if (ssid.equals("STATION1M")) {
            titleForShowing = curDevice.getMAC().replace(":", "").toUpperCase() + deviceTitleFromStoredDeviceName;
        } else {
            titleForShowing = ssid.substring("STATION1M".length() + 1, ssid.length()) + deviceTitleFromStoredDeviceName;
        }
        return titleForShowing;
    }

    private String getDeviceTitleFromStoredDeviceName(NetworkDevice curDevice) {
        // The title is the part from the last " - " on, separator included: name "STATION1M_AB12 -
        // Relay4" gives " - Relay4", and a name without the separator gives "".
        String deviceName = curDevice.getName();
        String deviceTitle = deviceNameContainsDeviceTitle(deviceName) ? deviceName.substring(deviceName.lastIndexOf(" - ")) : "";
        return deviceTitle;
    }

    private boolean deviceNameContainsDeviceTitle(String deviceName) {
        return deviceName.contains(" - ");
    }

    private String getNetworkDeviceSummaryForShowing(NetworkDevice curDevice) {
        String deviceSummary = curDevice.getStatus().toString();
        if (curDevice.getStatus() == NetworkDevice.Status.Connected)
            deviceSummary += " (" + curDevice.getIpInMasterNetwork() + ")";
        deviceSummary += " / " + (curDevice.isSystemKey() ? getString(R.string.netDevices_activated) : getString(R.string.netDevices_inactivated));

        return deviceSummary;
    }

    private void showActivationCodeInputActivity() {
        // The result comes back in onActivityResult under request code 1.
        Intent intent = new Intent(thisActivity, InputActivationCodeDialog.class);
        startActivityForResult(intent, INPUT_ACTIVATION_CODE_ACTIVITY_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the input screen closed without a result, and then nothing happens. A
        // code with a valid format starts the activation task; otherwise an error is shown.
        if (requestCode == INPUT_ACTIVATION_CODE_ACTIVITY_ID && data != null) {
            activationCode = data.getStringExtra("activation_code");
            boolean activationCodeFormatCorrect = Checker.isFormatOfActivationCodeCorrect(activationCode);
            if (activationCodeFormatCorrect) {
                startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE);
            } else{
                showErrToast(context.getResources().getString(R.string.activationQRCodeFormatIncorrect));
                connectionDialogDismiss();
            }

        }
    }

    private void showErrToast(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Posted to the UI thread because the error can be raised by background threads.
                MivoLinNotificationManager.showErrToast(context, msg);
            }
        });
    }

    private void getMasterNetworkDataForDeviceFromUser() {
        // A new dialog object each time, so SSID and password start empty and a dialog closed
        // without confirming aborts the task.
        masterNetworkDataDialog = new MasterNetworkDataDialog();
        masterNetworkDataDialog.show();
    }

    /**
     * Collects SSID, password and optional static address and mask for a device. The values are
     * read through the getters after the dialog closes, and the dismiss listener starts the send
     * task.
     */
    private class MasterNetworkDataDialog {

        private AlertDialog.Builder masterNetworkDataDialogBuilder;
        private AlertDialog masterNetworkDataDialog;

        private LinearLayout masterNetworkDataDialogLayout;
        private TextView tvMasterNetworkSSID;
        private EditText etMasterNetworkPassword;
        private CheckBox chbMasterNetworkPasswordToggle;
        private EditText etStaticIp;
        private EditText etNetMask;
        private TextView tvMasterNetworkPassword;
        private CheckBox chbUseDhcp;
        private LinearLayout llStaticIp;
        private LinearLayout llNetMask;
        private Spinner spMasterNetworkSSID;

        /**
         * Defaults stand for "nothing entered": an empty SSID makes
         * isInputtedByUserMasterNetworkDataEmpty true, and the address fields start as
         * IP_NULL_VALUE.
         */
        private String networkSSID = "";
        private String networkPassword = "";
        private String staticIp = IP_NULL_VALUE;
        private String netMask = IP_NULL_VALUE;


        public String getSSID() {
            return networkSSID;
        }

        public String getPassword() {
            return networkPassword;
        }

        public String getStaticIp() {
            return staticIp;
        }

        public String getNetMask() {
            return netMask;
        }

        public void dismiss() {
            try {
                masterNetworkDataDialog.dismiss();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "MasterNetworkDataDialog dismiss() Exception = " + e);
            }
        }

        public void show() {
            // The progress dialog is closed first, so it does not sit on top of the input dialog.
            stopDialog();
            createMasterNetworkDialog();
            masterNetworkDataDialog.show();
        }

        private void createMasterNetworkDialog() {
            // Views are added in display order: SSID label and spinner, password label, field and
            // toggle, DHCP checkbox, then the static address and mask rows, which start hidden.
            createMasterNetworkDataDialogLayout();

            createMasterNetworkDialogSSIDTitle();
            masterNetworkDataDialogLayout.addView(tvMasterNetworkSSID);

            createMasterNetworkDialogSSIDSpinner();
            masterNetworkDataDialogLayout.addView(spMasterNetworkSSID);

            createMasterNetworkDialogSSIDPassword();
            masterNetworkDataDialogLayout.addView(tvMasterNetworkPassword);

            createMasterNetworkDialogPasswordEditText();
            masterNetworkDataDialogLayout.addView(etMasterNetworkPassword);

            createMasterNetworkDialogCheckBoxPasswordToggle();
            masterNetworkDataDialogLayout.addView(chbMasterNetworkPasswordToggle);

            createMasterNetworkDialogCheckBoxUseDhcp();
            masterNetworkDataDialogLayout.addView(chbUseDhcp);

            createMasterNetworkDialogStaticIpEditText();
            masterNetworkDataDialogLayout.addView(llStaticIp);

            createMasterNetworkDialogNetMaskEditText();
            masterNetworkDataDialogLayout.addView(llNetMask);

            createMasterNetworkDataDialogBuilder();

            masterNetworkDataDialog = masterNetworkDataDialogBuilder.create();

            // positive button listener is set after showing, so the dialog stays open when input is incorrect
            masterNetworkDataDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The positive button's listener is replaced here, so a click no longer closes
                    // the dialog by itself; it closes only through the explicit dismiss calls
                    // below.
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // With DHCP, any address typed earlier is ignored and IP_NULL_VALUE is
                            // stored for both fields.
                            if (chbUseDhcp.isChecked()) {
                                setMasterNetworkData(spMasterNetworkSSID.getSelectedItem().toString(), etMasterNetworkPassword.getText().toString());
                                setStaticIpAndNetMaskData(IP_NULL_VALUE, IP_NULL_VALUE);
                                masterNetworkDataDialog.dismiss();

                            } else {
                                // With a static address, both fields must match the IP pattern
                                // before the data is kept; otherwise a toast is shown and the
                                // dialog stays open.
                                boolean staticIpFormatCorrect = isStaticIpFormatCorrect();
                                if (!staticIpFormatCorrect) {
                                    MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getString(R.string.netDevices_static_ip_format_incorrect));

                                } else {
                                    boolean netMaskFormatCorrect = isNetMaskFormatCorrect();
                                    if (!netMaskFormatCorrect) {
                                        MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getString(R.string.netDevices_net_mask_format_incorrect));

                                    } else {
                                        setMasterNetworkData(spMasterNetworkSSID.getSelectedItem().toString(), etMasterNetworkPassword.getText().toString());
                                        setStaticIpAndNetMaskData(etStaticIp.getText().toString(), etNetMask.getText().toString());
                                        masterNetworkDataDialog.dismiss();
                                    }
                                }
                            }
                        }
                    });
                }
            });

            // Every way of closing runs this listener: confirm, negative button or back. The
            // callback then decides by the stored SSID whether to continue.
            masterNetworkDataDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onMasterNetworkDataForNetworkDeviceInputted();
                }
            });

            // The keyboard is shown with the dialog, ready for the password.
            Window window = masterNetworkDataDialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        private void createMasterNetworkDataDialogLayout() {
            int padding = (int) context.getResources().getDimension(R.dimen.layout_padding_small);

            masterNetworkDataDialogLayout = new LinearLayout(context);
            masterNetworkDataDialogLayout.setOrientation(LinearLayout.VERTICAL);
            masterNetworkDataDialogLayout.setPadding(padding, padding, padding, padding);
        }

        private void createMasterNetworkDialogSSIDTitle() {
            tvMasterNetworkSSID = new TextView(context);
            tvMasterNetworkSSID.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_SSID));
        }

        private void createMasterNetworkDialogSSIDSpinner() {
            // Position 0 is always the manual entry prompt. When no scanned SSID is left after the
            // filter, the list from NetworkManager's last scan is appended instead.
            ArrayList<String> sortedSsidList = new ArrayList<>();
            sortedSsidList.add(ssidUserInput);
            sortedSsidList.addAll(getSortedSsidBySignalLevelWihoutNetDevicesSSID());
            if (sortedSsidList.size() == 1) {
                sortedSsidList.addAll(NetworkManager.getLastScannedSsids(App.getContext()));
            }

            spMasterNetworkSSID = new Spinner(context);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sortedSsidList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMasterNetworkSSID.setAdapter(spinnerArrayAdapter);

            // Preselects the default network if it is in the list, otherwise the first real SSID.
            int startSsidIndex = getHomeNetworkSsidPosition(getStartValueOfSSID(), sortedSsidList);
            spMasterNetworkSSID.setSelection(startSsidIndex);

            spMasterNetworkSSID.setOnTouchListener(new Spinner.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Hides the keyboard when the touch ends; returning false lets the spinner
                    // open as usual.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (keyboard != null) {
                            keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                    return false;
                }
            });

            spMasterNetworkSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    // Choosing the prompt item at position 0 opens the manual SSID dialog.
                    if (position == 0) {
                        showInputHomeNetworkSsidManuallyDialog();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            decorSpinnerMasterNetworkSSID();
        }

        private void showInputHomeNetworkSsidManuallyDialog() {
            String msgTitle = getResources().getString(R.string.netDevices_dialog_ssid_input_manually_title);
            String msgMessage = getResources().getString(R.string.netDevices_dialog_ssid_input_manually_message);

            final EditText etSsid = new EditText(thisActivity);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(msgTitle);
            builder.setMessage(msgMessage);
            builder.setCancelable(true);

            builder.setPositiveButton(context.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Both buttons end in onHomeNetworkSsidInputtedManually; cancel passes "",
                    // which rebuilds the list without adding an entry.
                    onHomeNetworkSsidInputtedManually(etSsid.getText().toString());
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onHomeNetworkSsidInputtedManually("");
                    dialogInterface.dismiss();
                }
            });

            AlertDialog alertDialogInputPassword = builder.create();

            alertDialogInputPassword.setView(etSsid);
            alertDialogInputPassword.show();
        }

        private void onHomeNetworkSsidInputtedManually(String ssid) {

            // Manual SSIDs are kept without duplicates for the life of the activity and sit right
            // after the prompt. The spinner is rebuilt from scanned SSIDs, or from the last scan
            // list when there are none, and a non-empty entry is selected.
            if (!ssid.equals("") && !ssidInputtedManually.contains(ssid)) ssidInputtedManually.add(ssid);
            ArrayList<String> sortedSsidList = getSortedSsidBySignalLevelWihoutNetDevicesSSID();
            updateSsidsInSpinner(sortedSsidList.size() == 0 ? NetworkManager.getLastScannedSsids(App.getContext()) : sortedSsidList);

            if (!ssid.equals("")) {
                int startSsidIndex = getHomeNetworkSsidPosition(ssid, adapterSsids);
                spMasterNetworkSSID.setSelection(startSsidIndex);
            }
        }

        private void updateSsidsInSpinner(ArrayList<String> sortedSsidList) {
            // The list is rebuilt from scratch, so scanned SSIDs follow the manual ones and are
            // not added twice.
            initAdapterSsids();
            for (String availableSsid: sortedSsidList) {
                adapterSsids.add(availableSsid);
            }
            setAdapterForSsidSpinner();
        }

        void initAdapterSsids(){
            adapterSsids = new ArrayList<>();
            adapterSsids.add(ssidUserInput);
            adapterSsids.addAll(ssidInputtedManually);
        }

        private void setAdapterForSsidSpinner() {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, adapterSsids);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMasterNetworkSSID.setAdapter(spinnerArrayAdapter);
            // Selects the first real entry when there is one, so the prompt, which would reopen
            // the manual dialog, is not preselected.
            spMasterNetworkSSID.setSelection(adapterSsids.size() <= 1 ? 0 : 1);
        }

        private int getHomeNetworkSsidPosition(String startSsid, ArrayList<String> sortedSsidList) {
            // Index 0 is the prompt and is never returned when other entries exist. Example:
            // ["prompt", "Home", "Office"] with "Office" gives 2, with "Cafe" gives 1, and a list
            // with only the prompt gives 0.
            if (sortedSsidList.size() < 2 ) return 0;
            for (int i = 1; i < sortedSsidList.size(); i++) {
                if (startSsid.equals(sortedSsidList.get(i))) return i;
            }
            return 1;
        }

        private void decorSpinnerMasterNetworkSSID() {
            int margin = (int) context.getResources().getDimension(R.dimen.layout_margin_small);

            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llp2.setMargins(0, margin, 0, margin);
            spMasterNetworkSSID.setLayoutParams(llp2);
        }

        /**
         * A selection sort by signal level, strongest first. Each round finds the strongest
         * remaining result, removes it, and keeps its SSID unless it is a device network or empty.
         * An SSID heard from several access points appears once for each result.
         */
        private ArrayList<String> getSortedSsidBySignalLevelWihoutNetDevicesSSID() {
            ArrayList<String> sortedSsidList = new ArrayList<>();

            ArrayList<ScanResult> allScanResultsCopy = new ArrayList<>(allScanResults);
            // Works on a copy so the shared scan result list stays unchanged.
            while (allScanResultsCopy.size() > 0) {

                int biggestLevel = Integer.MIN_VALUE;
                String ssidWithBiggestLevel = "";
                int indexWithBiggestLevelSignal = -1;

                for (int i = 0; i < allScanResultsCopy.size(); i++) {
                    ScanResult scanResult = allScanResultsCopy.get(i);
                    int level = WifiManager.calculateSignalLevel(scanResult.level, 101);
                    if (level > biggestLevel) {
                        biggestLevel = level;
                        ssidWithBiggestLevel = scanResult.SSID;
                        indexWithBiggestLevelSignal = i;
                    }
                }
                allScanResultsCopy.remove(indexWithBiggestLevelSignal);

                if (NetworkDevice.isSsidOfNetworkDevice(ssidWithBiggestLevel)) continue;
                if (!ssidWithBiggestLevel.equals("")) sortedSsidList.add(ssidWithBiggestLevel);
            }
            return sortedSsidList;
        }

        // SSID of the default local network without quotes, or empty if it is unknown
        private String getStartValueOfSSID() {
            if (defaultWiFiConf == null) defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();
            if (defaultWiFiConf == null) return "";
            // Quotes from WifiInfo are removed so the value can be compared with spinner entries:
            // "\"Home\"" becomes "Home".
            return defaultWiFiConf.SSID.replaceAll("\"", "");
        }

        private void createMasterNetworkDialogSSIDPassword() {
            tvMasterNetworkPassword = new TextView(context);
            tvMasterNetworkPassword.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_Password));

            int margin = (int) context.getResources().getDimension(R.dimen.layout_margin_small);

            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llp2.setMargins(0, margin, 0, 0);
            tvMasterNetworkPassword.setLayoutParams(llp2);
        }

        private void createMasterNetworkDialogPasswordEditText() {
            etMasterNetworkPassword = new EditText(context);
            // The password field starts hidden; the checkbox below switches between plain and
            // hidden text.
            etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        private void createMasterNetworkDialogCheckBoxPasswordToggle() {
            chbMasterNetworkPasswordToggle = new CheckBox(context);
            chbMasterNetworkPasswordToggle.setChecked(false);
            chbMasterNetworkPasswordToggle.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_CheckBox_ShowPassword));
            chbMasterNetworkPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // The cursor is put at the end of the text after the input type changes.
                    setCursorPositionEndOfPasswordEditText();
                }
            });
        }

        private void setCursorPositionEndOfPasswordEditText() {
            etMasterNetworkPassword.setSelection(etMasterNetworkPassword.getText().length());
        }

        private void createMasterNetworkDialogCheckBoxUseDhcp() {
            int margin = (int) context.getResources().getDimension(R.dimen.layout_margin_normal);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, margin, 0, margin);

            chbUseDhcp = new CheckBox(context);
            // DHCP is the default, so the static address and mask rows start hidden and are only
            // shown when it is unchecked.
            chbUseDhcp.setChecked(true);
            chbUseDhcp.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_CheckBox_Use_DHCP));
            chbUseDhcp.setLayoutParams(llp);
            chbUseDhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        hideStaticIpAndNetMaskViews();

                    } else {
                        showStaticIpAndNetMaskViews();
                    }
                }
            });
        }

        private void hideStaticIpAndNetMaskViews() {
            llStaticIp.setVisibility(View.GONE);
            llNetMask.setVisibility(View.GONE);
        }

        private void showStaticIpAndNetMaskViews() {
            llStaticIp.setVisibility(View.VISIBLE);
            llNetMask.setVisibility(View.VISIBLE);
        }

        private void createMasterNetworkDialogStaticIpEditText() {
            TextView title = new TextView(context);
            title.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Static_IP));
            title.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
            title.setGravity(Gravity.BOTTOM);

            llStaticIp = new LinearLayout(context);
            llStaticIp.setOrientation(LinearLayout.HORIZONTAL);

            etStaticIp = new EditText(context);
            etStaticIp.setInputType(InputType.TYPE_CLASS_NUMBER);
            etStaticIp.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            String staticIpStartValue = NetworkManager.getOwnIPAddress(true);
            String staticIpStartValueOnly3Bytes = staticIpStartValue.substring(0, staticIpStartValue.lastIndexOf(".") + 1);
            etStaticIp.setText(staticIpStartValueOnly3Bytes);
            etStaticIp.addTextChangedListener(new IpTextWatcher(etStaticIp));

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llStaticIp.setLayoutParams(llp);
            llStaticIp.addView(title);
            llStaticIp.addView(etStaticIp);

            llStaticIp.setVisibility(View.GONE);
        }

        private void createMasterNetworkDialogNetMaskEditText() {
            TextView title = new TextView(context);
            title.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Net_Mask));
            title.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
            title.setGravity(Gravity.BOTTOM);

            llNetMask = new LinearLayout(context);
            llNetMask.setOrientation(LinearLayout.HORIZONTAL);

            etNetMask = new EditText(context);
            etNetMask.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            etNetMask.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The mask starts from a string resource and is checked by the same watcher as the
            // address.
            etNetMask.setText(App.getContext().getString(R.string.net_mask));
            etNetMask.addTextChangedListener(new IpTextWatcher(etNetMask));

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llNetMask.setLayoutParams(llp);
            llNetMask.addView(title);
            llNetMask.addView(etNetMask);

            llNetMask.setVisibility(View.GONE);
        }

        private void createMasterNetworkDataDialogBuilder() {
            // The positive listener is null here on purpose; the real one is set in onShow, so a
            // wrong input does not close the dialog.
            masterNetworkDataDialogBuilder = new AlertDialog.Builder(thisActivity);
            masterNetworkDataDialogBuilder.setTitle(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Title))
                    .setView(masterNetworkDataDialogLayout)
                    .setPositiveButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Positive), null)
                    .setNegativeButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Negative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling stores an empty SSID, so
                                    // onMasterNetworkDataForNetworkDeviceInputted stops before any
                                    // connection.
                                    setMasterNetworkData("", "");
                                    setStaticIpAndNetMaskData(IP_NULL_VALUE, IP_NULL_VALUE);
                                }
                            });
        }

        private boolean isStaticIpFormatCorrect() {
            // Both fields use the full IP pattern from Constants; the looser pattern with empty
            // parts is only for live typing.
            return Constants.IP_ADDRESS_PATTERN.matcher(etStaticIp.getText().toString()).matches();
        }

        private boolean isNetMaskFormatCorrect() {
            return Constants.IP_ADDRESS_PATTERN.matcher(etNetMask.getText().toString()).matches();
        }

        private void setMasterNetworkData(String masterNetworkSSID, String masterNetworkPassword) {
            networkSSID = masterNetworkSSID;
            networkPassword = masterNetworkPassword;
        }

        private void setStaticIpAndNetMaskData(String staticIp, String netMask) {
            this.staticIp = staticIp;
            this.netMask = netMask;
        }
    }

    // reverts input that doesn't match the IP address pattern
    private class IpTextWatcher implements TextWatcher {
        private EditText editText;
        private String prevText = IP_NULL_VALUE;
        private int prevCursorPos = 0;

        IpTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // Remembers the text before each change. The cursor is only remembered when the edit
            // does not start at 0, so edits at the very start keep the previous position.
            prevText = text.toString();
            if (start != 0) prevCursorPos = start;
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newText = s.toString();
            // The looser pattern accepts incomplete addresses such as "192.168." while typing.
            // Anything else is reverted; setText calls this watcher again, and the restored text
            // passes, so the revert does not loop.
            if (!Constants.IP_ADDRESS_PATTERN_WITH_EMPTY_PART.matcher(newText).matches()) {
                editText.setText(prevText);
                editText.setSelection(prevCursorPos);
            }
        }
    }


    private void onMasterNetworkDataForNetworkDeviceInputted() {

            // An empty SSID covers cancel, back and a dialog that was never created; in those
            // cases no connection is started.
            if (isInputtedByUserMasterNetworkDataEmpty()) return;

            setInputedByUserNetworkDataToGlobalVariables();
            startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA);


    }

    private boolean isInputtedByUserMasterNetworkDataEmpty() {
        try {
            // Any exception, such as a dialog that was never created, counts as empty input.
            return masterNetworkDataDialog.getSSID().equals("");
        } catch (Exception e) {
            return true;
        }
    }

    private void setInputedByUserNetworkDataToGlobalVariables() {
        // Copies the dialog values into fields read later by the request builders. An address that
        // fails to convert is replaced by IP_NULL_VALUE, the value the DHCP choice also stores.
        masterNetworkSSID = masterNetworkDataDialog.getSSID();
        masterNetworkPassword = masterNetworkDataDialog.getPassword();

        try {
            masterNetworkStaticIp = Converter.getIpByteArrayFromString(masterNetworkDataDialog.getStaticIp());
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setInputedByUserNetworkDataToGlobalVariables() masterNetworkDataDialog.getStaticIp() = " + masterNetworkDataDialog.getStaticIp() + " Exception " + e);
            masterNetworkStaticIp = Converter.getIpByteArrayFromString(IP_NULL_VALUE);
        }
        try {
            masterNetworkMask = Converter.getIpByteArrayFromString(masterNetworkDataDialog.getNetMask());
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setInputedByUserNetworkDataToGlobalVariables() masterNetworkDataDialog.getNetMask() = " + masterNetworkDataDialog.getNetMask() + " Exception " + e);
            masterNetworkMask = Converter.getIpByteArrayFromString(IP_NULL_VALUE);
        }
    }

    private void startConnectionToDeviceNetwork(byte taskCode) {
        App.addLog(TAG_LOG + "startConnectionToDeviceNetwork() ");
        // Each new task sets the static task code and a new attempt counter, so every task gets
        // its own single retry.
        currentTaskCode = taskCode;
        reconnectToDeviceAttemptsCount = new AtomicInteger(0);
        new ConnectorToDeviceNetwork(taskCode).connectToDeviceNetwork();
    }

    /**
     * Brings the phone onto the current device's WiFi network, then runs the task given to the
     * constructor. Waiting, retrying with a WiFi restart and giving up are driven from the
     * connecting dialog's onShow callback.
     */
    private class ConnectorToDeviceNetwork {

        private byte codeOfCommandAfterConnection = 0;

        public ConnectorToDeviceNetwork (byte codeOfCommandAfterConnection) {
            this.codeOfCommandAfterConnection = codeOfCommandAfterConnection;
        }

        private void connectToDeviceNetwork() {
            App.addLog(TAG_LOG + "connectToDeviceNetwork() , isConnectingToCurrentDeviceNetwork() = " + isConnectingToCurrentDeviceNetwork());
            // When the phone is already on the device network, the task runs at once without a
            // dialog or a connection thread.
            if (isConnectingToCurrentDeviceNetwork()) {
                App.addLog(TAG_LOG + "connectToDeviceNetwork() call doTaskAfterConnection()");
                doTaskAfterConnection();
                return;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        stopDialog();

                        // When the connecting dialog is already showing, its onShow will not fire
                        // again, so the waiting step is started directly.
                        if (connectingToDeviceNetworkCircleDialog == null || !connectingToDeviceNetworkCircleDialog.isShowing()) {
                            connectingToDeviceNetworkCircleDialog = new ConnectingToDeviceNetworkCircleDialog(thisActivity);
                            connectingToDeviceNetworkCircleDialog.show();
                        } else {
                            currentTaskCanceled.set(false);
                            onConnectingToDeviceNetworkCircleDialogShown();
                        }
                    } catch (Exception e) {
                        App.addLog(TAG_LOG + "connectToDeviceNetwork runOnUiThread() Exception = " + e);
                    }
                }
            });

            // The check is repeated after the UI work has been posted. The session key is dropped
            // because a new join to the device network needs a new connection request.
            if (!isConnectingToCurrentDeviceNetwork()) {
                curDeviceSessionKey = null;
                new DaemonThread(new Runnable() {
                    public void run() {
                        tryConnectToDeviceNetwork(currentNetDevice);
                    }
                }).start();
            }
        }
        /**
         * Connecting dialog whose appearance starts the waiting step and whose cancel stops the
         * task.
         */
        public class ConnectingToDeviceNetworkCircleDialog extends AbstractDialog {


            public ConnectingToDeviceNetworkCircleDialog(Context context) {
                super(context);

                setIndeterminate(false);
                setMessage(App.getContext().getResources().getString(R.string.NetDevices_Connecting));
                setCanceledOnTouchOutside(false);

                setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Showing clears the cancel flag first, so a cancel from a previous task
                        // does not end this one.
                        currentTaskCanceled.set(false);
                        onConnectingToDeviceNetworkCircleDialogShown();
                    }
                });

                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel closes this dialog and sets the flag that ends the waiting and
                        // sending loops.
                        connectionDialogDismiss();
                        currentTaskCanceled.set(true);
                    }
                });
            }

        }

        private void onConnectingToDeviceNetworkCircleDialogShown() {
            // Runs on a daemon thread. It waits up to 15 s for the device SSID; if connected and
            // not cancelled, the task runs. Otherwise it either gives up or restarts WiFi and
            // tries once more.
            new DaemonThread(new Runnable() {
                public void run() {
                    App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() start");
                    boolean connected = false;
                    try {
                        waitingForWiFiConnectionToCurrentDeviceNetwork();
                        connected = isConnectingToCurrentDeviceNetwork() && !currentTaskCanceled.get();

                    } catch (Exception e) {
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() IOException = " + e);
                        // If waiting throws, the progress dialog is closed and the user is asked
                        // whether to keep waiting; the answer is handled in
                        // onWaitingDeviceNetworkConnectionDialogDismissed.
                        stopDialog();
                        try {
                            if (waitingDeviceNetworkConnectionDialog != null) waitingDeviceNetworkConnectionDialog.dismiss();
                        } catch (Exception ee) {
                            App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() waitingDeviceNetworkConnectionDialog Exception = " + ee);
                        }
                        waitingDeviceNetworkConnectionDialog = new WaitingDeviceNetworkConnectionDialog();
                        waitingDeviceNetworkConnectionDialog.show();
                    }

                    if (currentTaskCanceled.get()) return;

                    if (connected) {
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() call doTaskAfterConnection()");
                        doTaskAfterConnection();

                    } else {
                        // The task ends when the one retry was already used or the last send could
                        // not open its socket. The device is then marked Undefined, the pass moves
                        // on, and status queries during a scan end without a toast.
                        if (reconnectToDeviceAttemptsCount.get() >= RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT || !needTryReconnect) {
                            currentNetDevice.setStatus(NetworkDevice.Status.Undefined);
                            App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() reconnectToDeviceAttemptsCount.get() = " + reconnectToDeviceAttemptsCount.get() + " needTryReconnect = " + needTryReconnect
                            + " currentTaskCode = " + currentTaskCode);

                            if (currentTaskCode != CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS) {
                                String msg = context.getResources().getString(R.string.NetDevices_Task_Failed);
                                showErrToast(msg);
                                stopDialog();
                                secretKeyByControllersIps.remove(currentNetDevice.getIpInMasterNetwork());
                                curDeviceSessionKey = null;
                            }
                            isDeviceInfoReceived = true;
                            connectionDialogDismiss();
                            return;
                        }
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() call wifiOnOffOn()");
                        // Turns WiFi off and on, about three seconds in all, then counts the
                        // attempt and starts a new connector for the same task.
                        wifiOnOffOn();
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() after wifiOnOffOn() reconnectToDeviceAttemptsCount = " + reconnectToDeviceAttemptsCount.get());

                        reconnectToDeviceAttemptsCount.incrementAndGet();
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() call restartConnectionToDeviceNetworkWithCurrentTask() for task = " + currentTaskCode);
                        restartConnectionToDeviceNetworkWithCurrentTask();
                    }

                }
            }).start();
        }

        private boolean isConnectingToCurrentDeviceNetwork() {
            // The SSID is compared exactly, so the phone must report the device network's SSID in
            // the same form as the scan gave it.
            return isConnectedToWiFiWithSSID(currentNetDevice.getSsid());
        }

        private void doTaskAfterConnection() {
            App.addLog(TAG_LOG + "doTaskAfterConnection() codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            // Code 4 is a possible value here too, because
            // restartConnectionToDeviceNetworkWithCurrentTask passes the static currentTaskCode.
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

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST:
                    sendDeviceStatusRequestWithConnectionRequest();
                    break;
            }
        }
    }

    @Override
    public void onUDPDataReceived(final DatagramPacket receivePacket) {
        App.addLog(TAG_LOG + "onUDPDataReceived() receivePacket = " + receivePacket.getAddress() +
                ", receivePacket.length = " + receivePacket.getLength() + ", offset = " + receivePacket.getOffset() +
                ", data = " + Converter.bytesToHex(receivePacket.getData()));

        // Every received packet goes through the frame and CRC checks in handleUDPPacket before it
        // is used.
        handleUDPPacket(receivePacket);
    }

    private void wifiOnOffOn() {
        // WiFi is turned off on a separate thread. The caller then waits up to 2 s, turns WiFi on,
        // and waits up to 1 s more; both waits end early on cancel.
        new Thread(new Runnable() {
            public void run() {
                NetworkManager.turnOffWiFi(App.getContext());
            }
        }).start();

        long endTime = System.currentTimeMillis() + 2000;
        while (endTime > System.currentTimeMillis() && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        NetworkManager.turnOnWiFi(App.getContext());

        endTime = System.currentTimeMillis() + 1000;
        while (endTime > System.currentTimeMillis() && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    private void connectionDialogDismiss() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Posted to the UI thread because failures and answers arrive on background
                    // threads; a missing dialog is skipped.
                    if (connectingToDeviceNetworkCircleDialog != null) connectingToDeviceNetworkCircleDialog.dismiss();
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "connectionDialogDismiss() Exception = " + e);
        }
    }

    private void sendMasterNetworkDataToNetworkDevice() {
        // Over UDP without a session key, a connection request goes first and the task resumes in
        // handleControllerAnswerConnectionRequest. HTTP devices need no key. Once the key exists,
        // this method runs again, clears the pending code and sends the network data itself.
        boolean needGetKeyBeforeNetworkData = curDeviceSessionKey == null;

        if (CONNECTION_TYPES_BY_TAGS.get(currentNetDevice.getMAC()) != null && CONNECTION_TYPES_BY_TAGS.get(currentNetDevice.getMAC()) == CONNECTION_TYPE_HTML) {
            needGetKeyBeforeNetworkData = false;
        }

        App.addLog(TAG_LOG + "sendMasterNetworkDataToNetworkDevice() " + ", curDeviceSessionKey = " + curDeviceSessionKey + ", needGetKeyBeforeNetworkData = " + needGetKeyBeforeNetworkData);
        codeOfTaskAfterGetDeviceSessionKey = needGetKeyBeforeNetworkData ? (byte) 1 : CODE_UNDEFINED;

        byte commandCode = needGetKeyBeforeNetworkData ? CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST
                                                        : CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA;
        new DataSenderToNetworkDevice(commandCode).sendRequestToNetworkDevice();
    }

    private void sendDeviceStatusRequest()
    {
        // Asks for the status only, over UDP or HTTP according to the transport known for the
        // device.
        DataSenderToNetworkDevice dataSenderToNetworkDevice = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
        App.addLog("1m_NetworkDevicesActivity_UdpActivation sendDeviceStatusRequest() call sendRequestToNetworkDevice()");
        dataSenderToNetworkDevice.sendRequestToNetworkDevice();
    }

    private void sendDeviceStatusRequestWithConnectionRequest() {
        // Sends the status request that also asks for a connection, which returns the session key.
        DataSenderToNetworkDevice dataSenderToNetworkDevice = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST);
        dataSenderToNetworkDevice.sendRequestToNetworkDevice();
    }

    private void sendActivationCode() {
        // Follows the same key rule as sendMasterNetworkDataToNetworkDevice, with the pending code
        // 3 so the activation code is resent after the key arrives.
        boolean needGetKeyBeforeNetworkData = curDeviceSessionKey == null;

        if ((CONNECTION_TYPES_BY_TAGS.get(currentNetDevice.getMAC()) != null && CONNECTION_TYPES_BY_TAGS.get(currentNetDevice.getMAC()) == CONNECTION_TYPE_HTML)) {
            needGetKeyBeforeNetworkData = false;
        }

        App.addLog(TAG_LOG + "sendActivationCode() " + ", curDeviceSessionKey = " + curDeviceSessionKey + ", needGetKeyBeforeNetworkData = " + needGetKeyBeforeNetworkData + ", CONNECTION_TYPES_BY_TAGS = " + CONNECTION_TYPES_BY_TAGS);
        codeOfTaskAfterGetDeviceSessionKey = needGetKeyBeforeNetworkData ? (byte) 3 : CODE_UNDEFINED;

        byte commandCode = needGetKeyBeforeNetworkData ? CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST
                                                        : CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE;
        new DataSenderToNetworkDevice(commandCode).sendRequestToNetworkDevice();

    }

    /**
     * Sends one request to the current device and handles the answer. The HTTP path uses a TCP
     * socket and parses the HTML page; the UDP path sends a framed packet, and its answer is
     * handled by the activity's UDP callbacks. Socket and answer fields belong to one request
     * only.
     */
    private class DataSenderToNetworkDevice {

        private byte codeOfCommandAfterConnection;
        private Socket networkDeviceSocket;
        private InputStream networkDeviceSocketInputStream;
        private OutputStream networkDeviceSocketOutputStream;
        private byte[] networkDeviceSocketAnswerBytes;
        private String networkDeviceSocketAnswerString;
        private byte[] requestBytes;
        private UDPCommand udpCommand;
        private String deviceStatusKey;

        public DataSenderToNetworkDevice(byte codeOfCommandAfterConnection) {
            this.codeOfCommandAfterConnection = codeOfCommandAfterConnection;
        }

        private void sendRequestToNetworkDevice() {
            String mac = currentNetDevice.getMAC();
            App.addLog(TAG_LOG + "sendRequestToNetworkDevice() mac = " + mac + ", CONNECTION_TYPES_BY_TAGS = " + CONNECTION_TYPES_BY_TAGS);
            // A device recorded as HTML uses HTTP; every other device, including one not yet
            // known, goes over UDP first.
            if (CONNECTION_TYPES_BY_TAGS.get(mac) != null && CONNECTION_TYPES_BY_TAGS.get(mac) == CONNECTION_TYPE_HTML) {
                sendRequestToNetworkDevice_Html();
            } else {
                sendRequestToNetworkDevice_Udp();
            }
        }

        private void sendRequestToNetworkDevice_Html() {
            App.addLog(TAG_LOG + "sendRequestToNetworkDevice_Html() ");
            // The request bytes are built on the calling thread, then sent on a daemon thread.
            requestBytes = createRequest();
            startSendingDataThread_Html();
        }

        private void startSendingDataThread_Html() {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    createNetworkDeviceSocket();
                    // needTryReconnect is set true before the socket result is known; the failure
                    // branch sets it false again.
                    needTryReconnect = true;

                    // If the socket could not be opened, the task is turned into a failed status
                    // query: the code is forced to status, the answer is empty and reconnects are
                    // off. The device therefore ends as Undefined without another attempt, and
                    // isDeviceInfoReceived moves the pass on.
                    if (networkDeviceSocket == null) {
                        stopDialog();
                        App.addLog(TAG_LOG + "startSendingDataThread_Html() networkDeviceSocket==NULL, currentTaskCode = " + currentTaskCode);
                        if (currentTaskCode != CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS) {
                            String msg = context.getResources().getString(R.string.NetDevices_Task_Failed);
                            showErrToast(msg);
                        }
                        connectionDialogDismiss();
                        closeNetworkDeviceSocket();
                        codeOfCommandAfterConnection = CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS;
                        needTryReconnect = false;
                        networkDeviceSocketAnswerString = "";
                        handleNetworkDeviceAnswer_Html();
                        isDeviceInfoReceived = true;
                        return;
                    }
                    App.addLog(TAG_LOG + "startSendingDataThread_Html() before flushDataToSocket()");
                    // Write, read, close, parse and then return to the home network, in that
                    // order, so parsing never waits on the open socket.
                    flushDataToSocket();
                    App.addLog(TAG_LOG + "startSendingDataThread_Html() before readNetworkDeviceAnswer()");
                    readNetworkDeviceAnswer();
                    App.addLog(TAG_LOG + "startSendingDataThread_Html() currentTaskCode = " + currentTaskCode);
                    closeNetworkDeviceSocket();
                    App.addLog(TAG_LOG + "startSendingDataThread_Html() before handleNetworkDeviceAnswer_Html()");
                    handleNetworkDeviceAnswer_Html();
                    App.addLog(TAG_LOG + "startSendingDataThread_Html() before onDataSentToDevice()");
                    onDataSentToDevice();
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void createNetworkDeviceSocket() {
            networkDeviceSocket = new Socket();
            try {
                // Connects to the device's fixed address from NetworkDevice on port 80 with a 15 s
                // timeout. On failure the streams stay null and the phone goes back to the default
                // network.
                networkDeviceSocket.connect(new InetSocketAddress(NetworkDevice.getIpString(), 80), 15000);

                networkDeviceSocketInputStream = networkDeviceSocket.getInputStream();
                networkDeviceSocketOutputStream = networkDeviceSocket.getOutputStream();

            } catch (IOException e) {
                App.addLog(TAG_LOG + "createNetworkDeviceSocket() IOException = " + e);
                networkDeviceSocket = null;
                networkDeviceSocketInputStream = null;
                networkDeviceSocketOutputStream = null;
                connectToDefaultWiFi();
            }
        }

        private byte[] createRequest() {
            App.addLog(TAG_LOG + "createRequest() codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            // Code 4 has no HTTP form and gives an empty request.
            switch (codeOfCommandAfterConnection) {
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    return createRequestWithMasterNetworkData();

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    return createRequestWithDeviceStatusRequest();

                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    return createRequestWithActivationCode();

                default:
                    return new byte[0];
            }
        }

        private byte[] createRequestWithMasterNetworkData() {
            try {
                // Example: SSID "My Home" and password "a&b" give "GET
                // /?save=1&page=net&ssid=My%20Home&pass=a%26b HTTP/1.1".
                String requestStr = "GET /?save=1&page=net&ssid=" + encodeUrlParameter(masterNetworkSSID) + "&pass=" + encodeUrlParameter(masterNetworkPassword) + " HTTP/1.1";
                requestBytes = requestStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                App.addLog(TAG_LOG + "createRequestWithMasterNetworkData() UnsupportedEncodingException = " + e);
                requestBytes = new byte[0];
            }
            App.addLog(TAG_LOG + "createRequestWithMasterNetworkData() ssid = " + masterNetworkSSID + ", requestBytes.length = " + requestBytes.length);
            return requestBytes;
        }

        private String encodeUrlParameter(String value) throws UnsupportedEncodingException {
            // URLEncoder encodes a space as "+", which is replaced by "%20" so the device reads
            // spaces as spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        }

        private byte[] createRequestWithDeviceStatusRequest() {
            try {
                String requestStr = "GET /?page=net HTTP/1.1";
                requestBytes = requestStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                App.addLog(TAG_LOG + "createRequestWithDeviceStatusRequest() UnsupportedEncodingException = " + e);
                requestBytes = new byte[0];
            }
            return requestBytes;
        }

        private byte[] createRequestWithActivationCode() {
            // The activation code is not URL-encoded; it was checked for format in
            // onActivityResult before this task started.
            String requestStr = "GET /?save=1&page=ware&activecode=" + activationCode + " HTTP/1.1";
            try {
                requestBytes = requestStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                App.addLog(TAG_LOG + "createRequestWithActivationCode() UnsupportedEncodingException = " + e);
                requestBytes = new byte[0];
            }
            App.addLog(TAG_LOG + "createRequestWithActivationCode() requestBytes.length = " + requestBytes.length);
            return requestBytes;
        }

        private void flushDataToSocket() {
            try {
                App.addLog(TAG_LOG + "flushDataToSocket() requestBytes.length = " + requestBytes.length);
                // A write error or missing stream is only logged; the read that follows then finds
                // no answer.
                networkDeviceSocketOutputStream.write(requestBytes);
                networkDeviceSocketOutputStream.flush();

            } catch (IOException e) {
                App.addLog(TAG_LOG + "flushDataToSocket() IOException = " + e);
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "flushDataToSocket() NullPointerException = " + e);
            }
        }

        private void readNetworkDeviceAnswer() {
            try {
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() call waitForDeviceAnswer() wifi = " + NetworkManager.isWiFiAvailable(App.getContext()));
                // Reads in rounds: wait up to 3 s for bytes, read everything available, and
                // repeat. The answer ends when a wait finds nothing or the stream ends. Any error
                // leaves an empty answer.
                waitForDeviceAnswer();
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() after waitForDeviceAnswer() wifi = " + NetworkManager.isWiFiAvailable(App.getContext()));

                int availableBytesCount = networkDeviceSocketInputStream.available();

                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() availableBytesCount = " + availableBytesCount + ", wifi = " + NetworkManager.isWiFiAvailable(App.getContext()));

                if (availableBytesCount < 0) return;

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
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() IOException = " + e);
                networkDeviceSocketAnswerBytes = new byte[0];
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "readNetworkDeviceAnswer() NullPointerException = " + e);
                networkDeviceSocketAnswerBytes = new byte[0];
            }

           App.addLog(TAG_LOG + "readNetworkDeviceAnswer() answerBytes = " + Arrays.toString(networkDeviceSocketAnswerBytes));
        }

        private void waitForDeviceAnswer() throws IOException {
            long endTime = System.currentTimeMillis() + DEVICE_ANSWER_TIMEOUT;
            // Ends as soon as a byte is available, on timeout or on cancel; it polls every 500 ms.
            while (networkDeviceSocketInputStream.available() < 1 && endTime > System.currentTimeMillis() && !currentTaskCanceled.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }

        private void handleNetworkDeviceAnswer_Html() {
            App.addLog(TAG_LOG + "handleNetworkDeviceAnswer_Html() codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);

            String mac = currentNetDevice.getMAC();
            // The first HTTP exchange with a device fixes its transport as HTML for the rest of
            // this scan.
            if (CONNECTION_TYPES_BY_TAGS.get(mac) == null) CONNECTION_TYPES_BY_TAGS.put(mac, CONNECTION_TYPE_HTML);

            networkDeviceSocketAnswerString = byteArrayToString(networkDeviceSocketAnswerBytes);

            switch (codeOfCommandAfterConnection) {
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer_Html() CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA waitingDeviceExecutionTimeout");
                    // After network data, the device gets 3.5 s to apply it, and then a new
                    // connection asks for its status, so the list shows the result.
                    waitingDeviceExecutionTimeout();
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer_Html() CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA call startConnectionToDeviceNetwork()");
                    startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
                    break;

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer_Html() CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS call setStatusFromDeviceAnswerToCurrentNetDevice()");
                    setStatusFromDeviceAnswerToCurrentNetDevice();
                    break;

                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    App.addLog(TAG_LOG + "handleNetworkDeviceAnswer_Html() CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE call sendDeviceStatusRequest()");
                    // After activation over HTTP only the dialog is closed; no status is read
                    // again.
                    connectionDialogDismiss();
            }
        }

        private void waitingDeviceExecutionTimeout() {
            long endTime = System.currentTimeMillis() + DEVICE_EXECUTION_TASK_TIMEOUT;
            // Polls every 100 ms until the time is up; cancellation does not shorten this wait.
            while (endTime > System.currentTimeMillis()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        private String byteArrayToString(byte[] byteArray) {
            String byteString;
            try {
                // Decoding failures give an empty string, which errorAnswer treats as no error and
                // parsing turns into "Undefined".
                byteString = new String(byteArray, "UTF-8");
            } catch (Exception e) {
                byteString = "";
            }
            return byteString;
        }

        private void setStatusFromDeviceAnswerToCurrentNetDevice() {
            // An Undefined or NotConnected status triggers the one retry when it is still allowed.
            // Otherwise the phone leaves the device network unless it is the only device, the
            // status is stored, and the list is redrawn.
            deviceStatusKey = getDeviceStatusInStringFromAnswer();
            NetworkDevice.Status deviceStatus = NetworkDevice.Status.getStatusByKey(deviceStatusKey);
            if ((deviceStatus == NetworkDevice.Status.Undefined || deviceStatus == NetworkDevice.Status.NotConnected)
                    && reconnectToDeviceAttemptsCount.get() < RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT && needTryReconnect) {
                App.addLog(TAG_LOG + "setStatusFromDeviceAnswerToCurrentNetDevice() reconnectToDeviceAttemptsCount = " + reconnectToDeviceAttemptsCount.get() +
                        ", needTryReconnect = " + needTryReconnect + ", call restartConnectionToDeviceNetworkWithCurrentTask()");
                reconnectToDeviceAttemptsCount.incrementAndGet();
                restartConnectionToDeviceNetworkWithCurrentTask();
                return;
            }

            if (devices == null || devices.size() != 1) {
                connectToDefaultWiFi();
            }
            connectionDialogDismiss();

            currentNetDevice.setStatus(deviceStatus);

            updateNetDeviceStatusAndIpInDevices(currentNetDevice);

            // Only a defined status releases the per-device wait from here; the failure paths set
            // the flag themselves.
            isDeviceInfoReceived = deviceStatus != NetworkDevice.Status.Undefined;

            addDeviceTitleToDeviceName();
            showNetworkDevices(devices);

        }

        private void updateNetDeviceStatusAndIpInDevices(NetworkDevice upDevice) {
            // Copies status and home address into the entry with the same MAC; the first match
            // ends the search.
            if (upDevice == null) return;

            if (devices == null) devices = new CopyOnWriteArraySet<>();

            for (NetworkDevice curDevice : devices) {
                if (curDevice.getMAC().equals(upDevice.getMAC())) {
                    curDevice.setStatus(upDevice.getStatus());
                    curDevice.setIpInMasterNetwork(upDevice.getIpInMasterNetwork());
                    break;
                }
            }
        }

        private String getDeviceStatusInStringFromAnswer() {
            if (errorAnswer(networkDeviceSocketAnswerString)) {
                deviceStatusKey = "Undefined";
                MivoLinNotificationManager.showErrToast(App.getContext(),
                        App.getContext().getResources().getString(R.string.netDevices_device_status_failed_by_answer_failed)
                                + " " + getNetworkDeviceTitleForShowing(currentNetDevice));

                return deviceStatusKey;
            }

            try {
                String preparedString;
                int indexStatusTag = networkDeviceSocketAnswerString.indexOf(STATUS_TAG_IN_DEVICE_ANSWER);
                // The start index is right after the 20-character status tag.
                int indexOfString = indexStatusTag + STATUS_TAG_IN_DEVICE_ANSWER.length();
                preparedString = networkDeviceSocketAnswerString.substring(indexOfString);
                indexOfString = preparedString.indexOf("<");
                deviceStatusKey = preparedString.substring(0, indexOfString);
                deviceStatusKey = deviceStatusKey.replaceAll("\\s+", "");

            } catch (Exception e) {
                deviceStatusKey = "Undefined";
                App.addLog(TAG_LOG + "getDeviceStatusInStringFromAnswer() Exception = " + e);
            }
            if (deviceStatusKey.contains(CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER)) {
                setIPForDeviceInMasterNetwork();
                removeIPFromStatusString();
            }
            App.addLog(TAG_LOG + "getDeviceStatusInStringFromAnswer() deviceStatusKey = " + deviceStatusKey);
            return deviceStatusKey;
        }

        private boolean errorAnswer(String deviceAnswer) {

            App.addLog(TAG_LOG + "errorAnswer() deviceAnswer = " + deviceAnswer + ", return " + (!deviceAnswer.equals("") && !deviceAnswer.contains("200")));
            // An empty answer is not an error here; only a non-empty answer without "200" counts
            // as one.
            return !deviceAnswer.equals("") && !deviceAnswer.contains("200");
        }

        private void addDeviceTitleToDeviceName() {
            String deviceTitleInStringFromAnswer = getDeviceTitleInStringFromAnswer();
            // The title is appended once: a name that already contains it is left alone. Example:
            // "STATION1M_AB12" becomes "STATION1M_AB12 - Relay4".
            if (deviceTitleInStringFromAnswer.equals("") || currentNetDevice.getName().contains(deviceTitleInStringFromAnswer)) {
                return;
            }
            currentNetDevice.setName(currentNetDevice.getName() + " - " + deviceTitleInStringFromAnswer);
        }



        private String getDeviceTitleInStringFromAnswer() {
            // Example: "<title>Relay 4</title>" gives "Relay4", because all whitespace is removed;
            // a failed parse gives "", which adds nothing.
            if (errorAnswer(networkDeviceSocketAnswerString)) return "";

            String deviceTitle;
            try {
                String preparedString;
                int indexOfString = networkDeviceSocketAnswerString.indexOf(TITLE_TAG_IN_DEVICE_ANSWER);
                indexOfString += TITLE_TAG_IN_DEVICE_ANSWER.length();
                preparedString = networkDeviceSocketAnswerString.substring(indexOfString);
                indexOfString = preparedString.indexOf("<");
                deviceTitle = preparedString.substring(0, indexOfString);
                deviceTitle = deviceTitle.replaceAll("\\s+", "");

            } catch (Exception e) {
                deviceTitle = "";

                App.addLog(TAG_LOG + "getDeviceTitleInStringFromAnswer() Exception = " + e);
            }
            App.addLog(TAG_LOG + "getDeviceTitleInStringFromAnswer() deviceTitle = " + deviceTitle);
            return deviceTitle;
        }

        private void setIPForDeviceInMasterNetwork() {
            String ipInMasterNetworkInStringFormat = getDeviceIPInMasterNetworkFromAnswer();
            // Called only when the status carries "Connected-", so the text after it is taken as
            // the address.
            currentNetDevice.setIpInMasterNetwork(ipInMasterNetworkInStringFormat);
        }

        private String getDeviceIPInMasterNetworkFromAnswer() {
            App.addLog(TAG_LOG + "getDeviceIPInMasterNetworkFromAnswer() deviceStatusKey = " + deviceStatusKey);
            String ipInMasterNetworkInStringFormat;
            try {
                int indexOfString = CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER.length();
                ipInMasterNetworkInStringFormat = deviceStatusKey.substring(indexOfString, deviceStatusKey.length());

            } catch (Exception e) {
                App.addLog(TAG_LOG + "getDeviceIPInMasterNetworkFromAnswer() Exception = " + e);
                ipInMasterNetworkInStringFormat = IP_NULL_VALUE;
            }
            App.addLog(TAG_LOG + "getDeviceIPInMasterNetworkFromAnswer() ip = " + ipInMasterNetworkInStringFormat);
            return ipInMasterNetworkInStringFormat;
        }

        private void removeIPFromStatusString() {
            deviceStatusKey = deviceStatusKey.substring(0, CONNECTED_WITH_IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER.length() - IP_DIVIDER_IN_STATUS_IN_DEVICE_ANSWER.length());
            App.addLog(TAG_LOG + "removeIPFromStatusString()");
        }

        private void closeNetworkDeviceSocket() {
            App.addLog(TAG_LOG + "closeNetworkDeviceSocket()");
            try {
                // The streams and the socket are closed in turn. A missing object is logged
                // through the NullPointerException branch, and all three fields are cleared in
                // every case.
                networkDeviceSocketInputStream.close();
                networkDeviceSocketOutputStream.close();
                networkDeviceSocket.close();

            } catch (IOException e) {
                App.addLog(TAG_LOG + "closeNetworkDeviceSocket() IOException = " + e);
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "closeNetworkDeviceSocket() NullPointerException = " + e);
            }

            networkDeviceSocketInputStream = null;
            networkDeviceSocketOutputStream = null;
            networkDeviceSocket = null;
        }

        private void onDataSentToDevice() {
            App.addLog(TAG_LOG + "onDataSentToDevice()");
            stopDialog();

            try {

                App.addLog(TAG_LOG + "onDataSentToDevice() call waitingForWiFiConnection()");
                // After an HTTP send the phone waits for the default network again. When no
                // default can be found, WiFi is turned off instead.
                if (defaultWiFiConf == null) defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();
                if (defaultWiFiConf == null) NetworkManager.turnOffWiFi(App.getContext());
                else waitingForWiFiConnection(defaultWiFiConf.SSID);

            } catch (Exception e) {
                App.addLog(TAG_LOG + "onDataSentToDevice() Exception = " + e);
            }
        }

        private void sendRequestToNetworkDevice_Udp() {
            App.addLog(TAG_LOG + "sendRequestToNetworkDevice_Udp() ");
            // The UDP packet is built on the calling thread from the current task and session key,
            // and then sent on a daemon thread.
            udpCommand = createUdpCommandForCurNetDeviceByCurrentTaskCode();
            startSendingDataThread_Udp();
        }

        private void startSendingDataThread_Udp() {
            App.addLog(TAG_LOG + "startSendingDataThread_Udp() start, codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            // Reuses an open progress dialog rather than replacing it.
            if (dialog == null || !dialog.isShowing())
                showCircleDialog(App.getContext().getString(R.string.NetDevices_Data_Sending));
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    needTryReconnect = true;

                    App.addLog(TAG_LOG + "startSendingDataThread_Udp() ");
                    // Expected SSID prefix from the MAC, for example "ab:cd:ef:01:23:45" gives
                    // "STATION1M_ABCDEF012345".
                    String ssidWithoutHardware = "STATION1M_" + currentNetDevice.getMAC().toUpperCase().replace(":", "");

                    waitingConnectionToSsid(ssidWithoutHardware);

                    gotAnswerForCurrentTask = false;
                    String connectedSsid = NetworkManager.getWiFiSSID(App.getContext());
                    // The packet is sent only when the phone is on that device network, so a
                    // timeout in waitingConnectionToSsid ends as "no answer".
                    if (connectedSsid.indexOf(ssidWithoutHardware) == 0) {

                        sendUDPCommand(udpCommand, false);
                        // The command code is always 5 here, which gets the 2 s wait. When a
                        // session key is pending, code 4 is passed instead to get the 10 s wait.
                        waitingUdpAnswer(codeOfTaskAfterGetDeviceSessionKey == CODE_UNDEFINED ? udpCommand.getCode() : CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST);
                    }
                    App.addLog(TAG_LOG + "startSendingDataThread_Udp() mac = " + currentNetDevice.getMAC() + ", gotAnswerForCurrentTask = " + gotAnswerForCurrentTask);

                    if (!gotAnswerForCurrentTask){
                        App.addLog(TAG_LOG + "startSendingDataThread_Udp() mac = " + currentNetDevice.getMAC() + ", codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
                        // A device with no known transport that did not answer a UDP status query
                        // is tried over HTTP. Any other silence is a failed task, and the session
                        // key is dropped.
                        if (CONNECTION_TYPES_BY_TAGS.get(currentNetDevice.getMAC()) == null && codeOfCommandAfterConnection == CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS) {
                        sendRequestToNetworkDevice_Html();

                        } else {
                            connectionDialogDismiss();
                            isDeviceInfoReceived = true;
                            String msg = context.getResources().getString(R.string.NetDevices_Task_Failed);
                            showErrToast(msg);
                            stopDialog();
                            secretKeyByControllersIps.remove(currentNetDevice.getIpInMasterNetwork());
                            curDeviceSessionKey = null;
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void waitingConnectionToSsid(String ssidWithoutHardware) {
            App.addLog(TAG_LOG + "waitingConnectionToSsid() start, ssidWithoutHardware = " + ssidWithoutHardware);
            // Waits up to 60 s, checking every 50 ms, for an SSID that starts with the expected
            // name, so a longer SSID with the same start also counts.
            long endTime = System.currentTimeMillis() + 60000;

            String connectedSsid = NetworkManager.getWiFiSSID(App.getContext());
            while (endTime > System.currentTimeMillis() && !currentTaskCanceled.get() && connectedSsid.indexOf(ssidWithoutHardware) != 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                connectedSsid = NetworkManager.getWiFiSSID(App.getContext());
            }

            App.addLog(TAG_LOG + "waitingConnectionToSsid() finish, connectedSsid = " + NetworkManager.getWiFiSSID(App.getContext()));
        }

        private void waitingUdpAnswer(byte commandCode) {
            App.addLog(TAG_LOG + "waitingUdpAnswer() start, commandCode = " + commandCode);
            // Polls every 5 ms until an accepted UDP packet sets gotAnswerForCurrentTask, the time
            // runs out or the task is cancelled. The flag is cleared by the caller before sending.
            int timeout = commandCode == CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST ?
                            10000 : 2000;
            long endTime = System.currentTimeMillis() + timeout;
            while (endTime > System.currentTimeMillis() && !currentTaskCanceled.get() && !gotAnswerForCurrentTask) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            App.addLog(TAG_LOG + "waitingUdpAnswer() finish");
        }

        private UDPCommand createUdpCommandForCurNetDeviceByCurrentTaskCode () {

            byte[] data = createDataForUdpCommand();

            // The outer packet type is always 5; the task itself is carried inside the data built
            // by the UDPPacket_v1 helpers.
            return new UDPCommand((byte) 5, data);
        }

        private byte[] createDataForUdpCommand() {
            // Codes 1 and 3 build encrypted commands with the session key, code 2 a plain status
            // request, and code 4 a request that carries the phone certificate.
            switch (codeOfCommandAfterConnection) {
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    return createDataForSendHomeNetworkData_Udp();

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    return createDataForStatusRequestOnly_Udp();

                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    return createDataForSendActivationCode_Udp();

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST:
                    return createDataForStatusRequestAndConnectionRequest_Udp();

                default:
                    return new byte[0];
            }
        }

    }

    /**
     * A packet type with the full frame to send. The data already holds the 25-byte header and the
     * 2-byte checksum, which sendUDPCommand subtracts to get the payload length.
     */
    private class UDPCommand {
        private byte code;
        private byte[] data;

        public UDPCommand(byte code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        public byte getCode() {
            return code;
        }

        public byte[] getData() {
            return data;
        }

        public int getDataLength() {
            return data.length;
        }
    }

    /**
     * Asks whether to keep waiting for the device network after a connection error. The chosen
     * button is kept in result and read when the dialog is dismissed.
     */
    private class WaitingDeviceNetworkConnectionDialog {
        static final int RESULT_WAIT_CONNECTION = 0;
        static final int RESULT_RESET_CONNECTION = 1;

        private AlertDialog.Builder waitingDeviceNetworkConnectionDialogBuilder;
        private AlertDialog waitingDeviceNetworkConnectionDialog;

        /**
         * Starts at 0, which is RESULT_WAIT_CONNECTION, so closing the dialog without pressing a
         * button counts as waiting.
         */
        private int result;

        public void show() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Built and shown on the UI thread because the error path that opens it runs
                    // on a daemon thread.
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
            }
        }

        private void createDialog() {
            App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog createDialog()");

            createWaitingDeviceNetworkConnectionDialogBuilder();

            waitingDeviceNetworkConnectionDialog = waitingDeviceNetworkConnectionDialogBuilder.create();

            waitingDeviceNetworkConnectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onWaitingDeviceNetworkConnectionDialogDismissed();
                }
            });

        }

        private void createWaitingDeviceNetworkConnectionDialogBuilder() {
            waitingDeviceNetworkConnectionDialogBuilder = new AlertDialog.Builder(thisActivity);
            waitingDeviceNetworkConnectionDialogBuilder.setTitle(context.getResources().getString(R.string.NetDevices_Waiting_Device_Network_Connection_Dialog_Title))
                    .setMessage(context.getResources().getString(R.string.NetDevices_Master_Waiting_Device_Network_Connection_Text)
                            + " " + currentNetDevice.getMAC())
                    .setPositiveButton(context.getResources().getString(R.string.NetDevices_Waiting_Master_Network_Connection_Dialog_Button_Positive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog user clicked WAIT");
                                    result = RESULT_WAIT_CONNECTION;
                                }
                            })
                    .setNegativeButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Negative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog user clicked CANCEL");
                                    result = RESULT_RESET_CONNECTION;
                                }
                            });
        }

        public int getResult() {
            return result;
        }
    }

    private void waitingForWiFiConnectionToCurrentDeviceNetwork() {
        // Waits for the SSID of the current device as the scan reported it.
        final String ssid = currentNetDevice.getSsid();
        waitingForWiFiConnection(ssid);
    }

    private void waitingForWiFiConnection(final String ssid) {
        boolean isConnected = isConnectedToWiFiWithSSID(ssid);
        String curSSID = NetworkManager.getWiFiSSID(context);
        App.addLog(TAG_LOG + "waitingForWiFiConnection() isConnected = " + isConnected + " MAC = " + currentNetDevice.getMAC() +
                " ssid = " + ssid + " currentTaskCanceled = " + currentTaskCanceled.get() + " curSSID = " + curSSID);
        // Ends on connection, after 15 s, on cancel, or when the phone joins some other network.
        // If the SSID was empty at start, any non-empty SSID ends the wait; if it was "Home", the
        // wait ends only after a drop to "" and a later non-empty SSID.
        boolean hadEmptySSID = curSSID.equals("");
        long time = System.currentTimeMillis();
        long endTime = time + WIFI_CONNECTION_TIMEOUT;

        // stops when WiFi was disconnected and then connected to another network
        while (!isConnected && endTime > time && !currentTaskCanceled.get() && (!hadEmptySSID || curSSID.equals(""))) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            curSSID = NetworkManager.getWiFiSSID(context);
            if (curSSID.equals("")) hadEmptySSID = true;
            isConnected = curSSID.equals(ssid);
            time = System.currentTimeMillis();
        }
        App.addLog(TAG_LOG + "waitingForWiFiConnection() after while isConnected = " + isConnected);
    }

    private void restartConnectionToDeviceNetworkWithCurrentTask() {
        App.addLog(TAG_LOG + "restartConnectionToDeviceNetworkWithCurrentTask()");
        try {
            // A short pause before a new connector, so the earlier connection thread and dialog
            // can settle.
            Thread.sleep(RESTART_CONNECTION_TIMEOUT);
        } catch (InterruptedException e) {
        }

        // Uses the static task code, so a retry repeats the task most recently started by
        // startConnectionToDeviceNetwork.
        new ConnectorToDeviceNetwork(currentTaskCode).connectToDeviceNetwork();
    }

    private void onWaitingDeviceNetworkConnectionDialogDismissed() {
        // Cancel releases the per-device wait and goes back to the default network. Wait gives a
        // new counter and a fresh connection attempt.
        boolean userSetWaitConnection = waitingDeviceNetworkConnectionDialog.getResult() == WaitingDeviceNetworkConnectionDialog.RESULT_WAIT_CONNECTION;
        App.addLog(TAG_LOG + "onWaitingDeviceNetworkConnectionDialogDismissed() userSetWaitConnection = " + userSetWaitConnection);
        if (!userSetWaitConnection) {
            isDeviceInfoReceived = true;
            connectToDefaultWiFi();

        } else {
            reconnectToDeviceAttemptsCount = new AtomicInteger(0);
            restartConnectionToDeviceNetworkWithCurrentTask();
        }
    }

    private boolean isConnectedToWiFiWithMAC(String mac) {
        // Both checks require WiFi to be available, then compare the reported BSSID or SSID
        // exactly with the given value.
        return NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiBSSID(App.getContext()).equals(mac);
    }

    private boolean isConnectedToWiFiWithSSID(String ssid) {
        return NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiSSID(App.getContext()).equals(ssid);
    }

    private void udpInit() {
        App.addLog(TAG_LOG + "udpInit()");
        // If the socket cannot be created, this is only logged; the listener is registered anyway.
        try {
            createUDPSocket();
        } catch (SocketException e) {
            App.addLog(TAG_LOG + "udpInit() SocketException = " + e);
        }

        UDPReceiver.getInstance().addReceivingDataListener(NetworkDevicesActivity_UdpActivation.this);
    }

    private void createUDPSocket() throws SocketException {
        // The socket is created unbound because address reuse must be set before binding to the
        // app's UDP port; broadcast is enabled for broadcast sends.
        udpSocket = new DatagramSocket(null);
        udpSocket.setBroadcast(true);
        udpSocket.setReuseAddress(true);
        udpSocket.bind(new InetSocketAddress(UDPPacket.getMyPort()));
    }

    private void sendUDPCommand(final UDPCommand udpCommand, final boolean broadcast) {
        new DaemonThread(new Runnable() {
            public void run() {
                // The receiving thread is restarted and given 300 ms before the packet goes out,
                // so the answer is not missed.
                UDPReceiver.getInstance().restartReceivingThread();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }

                // Without broadcast, the packet goes to the device's fixed address from
                // NetworkDevice.
                byte[] ip = broadcast ? NetworkManager.getBroadcastIpForCurNetwork(App.getContext()) : NetworkDevice.getIp();
                App.addLog(TAG_LOG + "sendUDPCommand() broadcast = " + broadcast + ", commandCode = " + udpCommand.getCode() +
                        ", ip = " + Arrays.toString(ip) + ", data = " + Converter.bytesToHex(udpCommand.getData()));
                UDPPacket_v1 udpPacket = new UDPPacket_v1();
                udpPacket.setSocket(udpSocket);
                udpPacket.setPacketType(udpCommand.getCode());
                udpPacket.setData(udpCommand.getData());
                // data length without header (25 bytes) and checksum (2 bytes)
                udpPacket.setDataLength(udpCommand.getDataLength() - 25 - 2);

                // Sends the prebuilt bytes; for a 40-byte packet, the length set above is 40 - 25
                // - 2 = 13.
                udpPacket.sendData(ip, udpCommand.getData());
            }
        }).start();
    }

    private void handleUDPPacket(DatagramPacket receivePacket) {
        // A packet is used only after its frame and CRC16 have been checked; a null or short
        // buffer is dropped.
        if (receivePacket == null) {
            App.addLog(TAG_LOG + "handleUDPPacket() RETURN, receivePacket == NULL");
            return;
        }
        App.addLog(TAG_LOG + "handleUDPPacket() ssid = " + NetworkManager.getWiFiSSID(App.getContext())
                + ", receivePacket.getData().length = " + receivePacket.getData().length);

        // The buffer must hold at least a 25-byte header and a 2-byte checksum.
        if (receivePacket.getData().length < 27) return;

        try {
            byte[] allReceiveData = new byte[receivePacket.getLength()];

            System.arraycopy(receivePacket.getData(), receivePacket.getOffset(), allReceiveData, 0, receivePacket.getLength());

            byte[] receiveDataLengthBytes = new byte[2];

            // data length is stored in the last 2 bytes of the 25-byte header
            System.arraycopy(allReceiveData, 23, receiveDataLengthBytes, 0, 2);

            // Frame layout: header bytes 0–24, with the data length in bytes 23–24, then the data,
            // then the 2 checksum bytes. For length 10, the checksum covers bytes 0–34 and is read
            // from bytes 35–36, 37 bytes in all.
            int receiveDataLength = Converter.byteArrayToInt(receiveDataLengthBytes, false);
            App.addLog(TAG_LOG + "handleUDPPacket() receiveDataLength = " + receiveDataLength);

            byte[] dataWithoutChecksum = new byte[25 + receiveDataLength];

            System.arraycopy(allReceiveData, 0, dataWithoutChecksum, 0, 25 + receiveDataLength);

            byte[] checkSumBytes = new byte[2];

            System.arraycopy(allReceiveData, 25 + receiveDataLength, checkSumBytes, 0, 2);

            int checkSum = Converter.byteArrayToInt(checkSumBytes, false);

            CRC16 crc16 = new CRC16();
            crc16.update(dataWithoutChecksum, 0, dataWithoutChecksum.length);

            // A packet whose CRC does not match is only logged and dropped.
            if (crc16.getValue() != checkSum) {
                App.addLog(TAG_LOG + "handleUDPPacket() CRC failed from ip = " + receivePacket.getAddress());
            } else {
                String hostIP = receivePacket.getAddress().toString().substring(1);
                App.addLog(TAG_LOG + "handleUDPPacket() ip = " + hostIP + ", allReceiveData = " + Converter.bytesToHex(allReceiveData));
                handleNetworkDeviceData(allReceiveData, hostIP);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            App.addLog(TAG_LOG + "handleUDPPacket() CRC failed from ip = " + receivePacket.getAddress());
        } catch (IndexOutOfBoundsException e) {
            App.addLog(TAG_LOG + "handleUDPPacket() ip = " + receivePacket.getAddress() + " IndexOutOfBoundsException e = " + e);
        }
    }

    private void handleNetworkDeviceData(byte[] allReceiveData, String hostIP) {
        if (allReceiveData == null) return;
        // Byte 1 is the packet type and byte 2 the client type; only client types 1 and 3 are
        // handled.
        byte packetType = allReceiveData[1];
        byte clientType = allReceiveData[2];

            App.addLog(TAG_LOG + "handleNetworkDeviceData() packetType = " + packetType + ", clientType = " + clientType + ", ip = " + hostIP);

        if (clientType != 1 && clientType != 3) {

            App.addLog(TAG_LOG + "handleNetworkDeviceData() client type is FAILED, return (clientType = " + clientType + ")");

            return;
        }

        byte requestType = UDPPacket_v1.getRequestTypeForPacketTypeDeviceSettings(allReceiveData);

        App.addLog(TAG_LOG + "handleNetworkDeviceData() requestType = " + requestType);

        // Any packet that passes the client check counts as the answer, even with a request type
        // not handled below.
        gotAnswerForCurrentTask = true;

        // Request type 0 is a status with the home address, 1 a connection request answer with a
        // session key, and 2 an encrypted command answer. Types 1 and 2 update the status without
        // reading the address from the header.
        switch (requestType) {
            case 0:
                handleControllerAnswerStatus(allReceiveData, hostIP, true);
                break;

            case 1:
                handleControllerAnswerConnectionRequest(allReceiveData, hostIP);
                break;

            case 2:
                handleControllerAnswerCommandsEncryptedAes(allReceiveData, hostIP);
                break;
        }
    }

    private void handleControllerAnswerStatus(byte[] allReceiveData, String hostIP, boolean answerHasIpInHomeNetwork) {

        // Hardware version, firmware version and state byte are read from the packet, and the
        // ControllersHelper checks decode the state byte into flags and a status.
        int hardwareVersion = UDPPacket_v1.getControllerHardwareVersionForPacketTypeDeviceSettings(allReceiveData);
        String controllerTitle = ControllersHelper.getControllerTitleByHardwareType(hardwareVersion);

        int firmwareVersion = UDPPacket_v1.getControllerFirmwareVersionForPacketTypeDeviceSettings(allReceiveData);
        byte status = UDPPacket_v1.getControllerStateForPacketTypeDeviceSettings(allReceiveData);

        App.addLog(TAG_LOG + "handleControllerAnswerStatus() controllerTitle = " + controllerTitle + "(hardware = " + hardwareVersion + "), firmware = " + firmwareVersion + ", status = " + status);

        boolean isSystemPasswordSet = ControllersHelper.isSystemPasswordSet(status);

        App.addLog(TAG_LOG + "handleControllerAnswerStatus() isSystemPasswordSet = " + isSystemPasswordSet +
                ", isHomeNetworkSet = " + ControllersHelper.isHomeNetworkSet(status) +
                ", isConnectedToHomeNetwork = " + ControllersHelper.isConnectedToHomeNetwork(status) +
                ", isHomeNetworkNotFound = " + ControllersHelper.isHomeNetworkNotFound(status) +
                ", isWrongPasswordOfNetwork = " + ControllersHelper.isWrongPasswordOfNetwork(status));

        NetworkDevice.Status deviceStatus = ControllersHelper.getStatus(status);
        String ipInMasterNetwork;
        if (answerHasIpInHomeNetwork) {
            byte[] ipInHomeNetworkBytes = UDPPacket_v1.getControllerIpInHomeNetworkFromDecryptedData(allReceiveData);
            String ipInHomeNetworkStr = Converter.getIpInStringFromByteArray(ipInHomeNetworkBytes);
            // A device that reports IP_NULL_VALUE gets the "undefined" text instead of an address.
            ipInMasterNetwork = ipInHomeNetworkStr.equals(IP_NULL_VALUE) ?
                                App.getContext().getResources().getString(R.string.NetDevices_ipInMasterNetworkUndefined) : ipInHomeNetworkStr;
            App.addLog(TAG_LOG + "handleControllerAnswerStatus() ipInHomeNetworkStr = " + ipInMasterNetwork);
        } else {
            ipInMasterNetwork = App.getContext().getResources().getString(R.string.NetDevices_ipInMasterNetworkUndefined);
        }

        App.addLog(TAG_LOG + "handleControllerAnswerStatus() deviceStatus = " + deviceStatus);

        // The first Undefined status restarts the connection once if reconnects are allowed; a
        // second one is stored as it is.
        if (deviceStatus == NetworkDevice.Status.Undefined && reconnectToDeviceAttemptsCount.get() < RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT ) {
            if (needTryReconnect) {
                App.addLog(TAG_LOG + "handleControllerAnswerStatus() reconnectToDeviceAttemptsCount = " + reconnectToDeviceAttemptsCount.get() +
                        ", needTryReconnect = " + needTryReconnect + ", call restartConnectionToDeviceNetworkWithCurrentTask()");

                reconnectToDeviceAttemptsCount.incrementAndGet();
                restartConnectionToDeviceNetworkWithCurrentTask();
                App.addLog(TAG_LOG + "handleControllerAnswerStatus() CONNECTION_TYPES_BY_TAGS = " + CONNECTION_TYPES_BY_TAGS);
                return;
            }
        }

        String ssid = currentNetDevice.getMAC();
        App.addLog(TAG_LOG + "handleControllerAnswerStatus() put tag = " + ssid + ", connection_type = " + CONNECTION_TYPE_UDP_DEVICE_WIFI + ", curSsid = " + NetworkManager.getWiFiSSID(App.getContext()));
        // The MAC is marked as reachable over UDP, so later tasks skip the HTML fallback.
        CONNECTION_TYPES_BY_TAGS.put(ssid, CONNECTION_TYPE_UDP_DEVICE_WIFI);

        // As in the HTML path, the phone returns to the default network unless exactly one device
        // exists.
        if (devices == null || devices.size() != 1) {
            connectToDefaultWiFi();
        }

        connectionDialogDismiss();

        currentNetDevice.setStatus(deviceStatus);
        App.addLog(TAG_LOG + "handleControllerAnswerStatus() deviceStatus = " + deviceStatus);
        currentNetDevice.setIsSystemKey(isSystemPasswordSet);
        updateNetDeviceStatusAndIpInDevices_Udp(currentNetDevice);
        // Only a defined status releases the per-device wait in getDevicesInfo.
        isDeviceInfoReceived = deviceStatus != NetworkDevice.Status.Undefined;
        if (answerHasIpInHomeNetwork) {
            currentNetDevice.setIpInMasterNetwork(ipInMasterNetwork);
        }

        addDeviceTitleToDeviceName_Udp(controllerTitle);

        App.addLog(TAG_LOG + "handleControllerAnswerStatus() call showNetworkDevices()");
        showNetworkDevices(devices);

        App.addLog(TAG_LOG + "handleControllerAnswerStatus() CONNECTION_TYPES_BY_TAGS = " + CONNECTION_TYPES_BY_TAGS);
    }

    private void handleControllerAnswerConnectionRequest(byte[] allReceiveData, String hostIP) {
        App.addLog(TAG_LOG + "handleControllerAnswerConnectionRequest() ");
        // The status is handled first, then the session key is taken from the same packet and the
        // pending task (1 or 3) is resumed. A null key is only logged.
        handleControllerAnswerStatus(allReceiveData, hostIP, false);

        curDeviceSessionKey = UDPPacket_v1.getSecretKeyForDeviceSetting(allReceiveData);

        if (curDeviceSessionKey == null) {
            App.addLog(TAG_LOG + "handleControllerAnswerConnectionRequest() key is NULL");
        }

        App.addLog(TAG_LOG + "handleControllerAnswerConnectionRequest() codeOfTaskAfterGetDeviceSessionKey = " + codeOfTaskAfterGetDeviceSessionKey);

        // The pending code is cleared when the resumed task runs again with a key, because it then
        // finds curDeviceSessionKey set.
        switch (codeOfTaskAfterGetDeviceSessionKey) {
            case 1:
                sendMasterNetworkDataToNetworkDevice();
                break;

            case 3:
                sendActivationCode();
                break;

            default:
                break;
        }
    }

    private void handleControllerAnswerCommandsEncryptedAes(byte[] allReceiveData, String hostIP) {
        // An encrypted answer is decrypted with the session key. It yields the home network
        // address, which is stored before the success toast.
        handleControllerAnswerStatus(allReceiveData, hostIP, false);
        if (curDeviceSessionKey == null) {
            App.addLog(TAG_LOG + "handleControllerAnswerCommandsEncryptedAes() key == NULL");
            return;
        }
        try {
            byte[] encryptedData = UDPPacket_v1.getEncryptedDataFromAnswerForDeviceSettings(allReceiveData, false);

            SettingsManager sm = new SettingsManager(App.getContext());
            boolean isActivated = (Boolean) sm.getSettings(SettingsTabs.ActivationState);
            // The shared security object is used when it exists; otherwise one is created for the
            // current activation state.
            Security security = DataFacade.security != null ? DataFacade.security : new Security(App.getContext(), isActivated);

            byte[] decryptedData = security.synch_decrypt(encryptedData, curDeviceSessionKey);

            UDPPacket_v1 udpPacket_v1 = new UDPPacket_v1();
            udpPacket_v1.handleCommandOfDeviceSettings(decryptedData);

            byte[] ipInHomeNetworkBytes = udpPacket_v1.getIpInHomeNetworkForEncryptedPacket();
            String ipInHomeNetworkStr = Converter.getIpInStringFromByteArray(ipInHomeNetworkBytes);
            ipInHomeNetworkStr = ipInHomeNetworkStr.equals(IP_NULL_VALUE) ?
                                 App.getContext().getResources().getString(R.string.NetDevices_ipInMasterNetworkUndefined) : ipInHomeNetworkStr;
            App.addLog(TAG_LOG + "handleControllerAnswerCommandsEncryptedAes() ipInHomeNetworkStr = " + ipInHomeNetworkStr);
            currentNetDevice.setIpInMasterNetwork(ipInHomeNetworkStr);

            MivoLinNotificationManager.showSuccessToast(App.getContext(), getString(R.string.netDevices_task_sent));

            stopDialog();

        } catch (Exception e) {
            App.addLog(TAG_LOG + "handleControllerAnswerCommandsEncryptedAes() Exception = " + e);
        }

        // The session key is dropped after every encrypted answer, decoded or not, so the next
        // encrypted task starts with a new connection request.
        secretKeyByControllersIps.remove(currentNetDevice.getIpInMasterNetwork());
        curDeviceSessionKey = null;
    }

    private void updateNetDeviceStatusAndIpInDevices_Udp(NetworkDevice curDevice) {
        // Same update as updateNetDeviceStatusAndIpInDevices, used by the UDP answers.
        if (curDevice == null) return;

        if (devices == null) devices = new CopyOnWriteArraySet<>();

        for (NetworkDevice upDevice : devices) {
            if (upDevice.getMAC().equals(curDevice.getMAC())) {
                upDevice.setStatus(curDevice.getStatus());
                upDevice.setIpInMasterNetwork(curDevice.getIpInMasterNetwork());
                App.addLog(TAG_LOG + "updateNetDeviceStatusAndIpInDevices_Udp() curDevice ip = " + upDevice.getIpInMasterNetwork());
                break;
            }
        }
    }

    private void addDeviceTitleToDeviceName_Udp(String deviceTitle) {
        // The controller title from the hardware type is appended once, in the same way as the
        // HTML title.
        if (deviceTitle.equals("") || currentNetDevice.getName().contains(deviceTitle)) return;
        currentNetDevice.setName(currentNetDevice.getName() + " - " + deviceTitle);
    }

    private byte[] createDataForSendHomeNetworkData_Udp() {
        App.addLog(TAG_LOG + "createDataForSendHomeNetworkData_Udp() ");
        try {
            UDPPacket_v1 udpPacket = new UDPPacket_v1();

            udpPacket.setPacketType((byte) 5);

            // The leading byte 2 is the value that handleNetworkDeviceData treats as an encrypted
            // command answer; the network data and address bytes are encrypted with the session
            // key.
            byte[] decryptedData = new byte[]{2};
            udpPacket.setDecryptedData(decryptedData);

            // Parameter order is SSID, password, four-byte static address and four-byte mask; with
            // DHCP the last two come from IP_NULL_VALUE.
            Object[] parametersWiFi = new Object[]{masterNetworkSSID, masterNetworkPassword, masterNetworkStaticIp, masterNetworkMask};

            udpPacket.setCommandCode((byte) -16);
            udpPacket.setParameters(parametersWiFi);
            udpPacket.setKeyForDeviceSettings(curDeviceSessionKey);

            byte[] dataForSend = udpPacket.makePacket(false, false);

            return dataForSend;
        } catch (Exception e) {
            App.addLog(TAG_LOG + "createDataForSendHomeNetworkData_Udp() Exception = " + e);
        }
        // Any build error gives an empty packet, which sendUDPCommand still sends.
        return new byte[0];
    }


    private byte[] createDataForSendActivationCode_Udp() {
        App.addLog(TAG_LOG + "createDataForSendActivationCode_Udp() ");
        try {
            UDPPacket_v1 udpPacket = new UDPPacket_v1();

            udpPacket.setPacketType((byte) 5);

            byte[] decryptedData = new byte[]{2};
            udpPacket.setDecryptedData(decryptedData);

            // The activation code is sent as bytes parsed from its hex text, encrypted with the
            // session key.
            byte[] activationCodeBytes = Converter.byteArrayFromHexString(activationCode);
            Object[] parameterActiveCode = new Object[]{activationCodeBytes};

            App.addLog(TAG_LOG + "createDataForSendActivationCode_Udp() activation code prepared");

            udpPacket.setCommandCode((byte) -15);
            udpPacket.setParameters(parameterActiveCode);
            udpPacket.setKeyForDeviceSettings(curDeviceSessionKey);

            byte[] dataForSend = udpPacket.makePacket(false, false);

            return dataForSend;
        } catch (Exception e) {
            App.addLog(TAG_LOG + "createDataForSendActivationCode_Udp() Exception = " + e);
        }
        return new byte[0];
    }

    private byte[] createDataForStatusRequestOnly_Udp() {
        App.addLog(TAG_LOG + "createDataForStatusRequestOnly_Udp() ");
        UDPPacket_v1 udpPacket = new UDPPacket_v1();

        udpPacket.setPacketType((byte) 5);

        // A leading 0 with no payload is the plain status request; it is not encrypted, and its
        // answer is dispatched as request type 0.
        byte[] decryptedData = new byte[]{0};
        udpPacket.setDecryptedData(decryptedData);

        byte[] data = new byte[0];
        udpPacket.setDataLength(data.length);
        udpPacket.setData(data);

        byte[] dataForSend = udpPacket.makePacket(false, false);

        return dataForSend;
    }

    private byte[] createDataForStatusRequestAndConnectionRequest_Udp() {
        App.addLog(TAG_LOG + "createDataForStatusRequestAndConnectionRequest_Udp() ");
        UDPPacket_v1 udpPacket = new UDPPacket_v1();

        udpPacket.setPacketType((byte) 5);

        byte[] androidWorkCertificateBytes = getAndroidWorkCertificateBytes();

        // The request byte 1 is followed by the phone certificate, so a certificate of N bytes
        // gives N + 1 bytes; if the certificate fails, only the byte 1 is sent.
        byte[] decryptedData = new byte[androidWorkCertificateBytes.length + 1];
        decryptedData[0] = 1;
        System.arraycopy(androidWorkCertificateBytes, 0, decryptedData, 1, androidWorkCertificateBytes.length);
        udpPacket.setDecryptedData(decryptedData);

        byte[] data = new byte[0];
        udpPacket.setDataLength(data.length);
        udpPacket.setData(data);

        byte[] dataForSend = udpPacket.makePacket(false, false);

        return dataForSend;
    }

    /**
     * Returns an empty array when the certificate cannot be encoded; the error is logged.
     */
    private static byte[] getAndroidWorkCertificateBytes() {
        byte[] androidWorkCertificateBytes = new byte[0];
        try {
            androidWorkCertificateBytes = Security.getMobileCertificateBytes(false);
        } catch (CertificateEncodingException e) {
            App.addLog(TAG_LOG + "getAndroidWorkCertificateBytes() Exception = " + e);
        }
        return androidWorkCertificateBytes;
    }

    // WiFi configuration of the local network: SSID of the system if it was scanned, otherwise SSID with the best signal
    private WifiConfiguration getDefaultLocalNetworkSSIDbySystemLocalSSID() {
        String systemLocalSsid = getSsidForSystem(getSystemNameForDefaultLocalNetwork());
        // The system's configured SSID is used only if it was seen in the last scan; otherwise the
        // strongest non-device SSID is used.
        if (!allScannedSSID.contains(systemLocalSsid)) {
            systemLocalSsid = ssidWithBestSignal;
        }
        return createWiFiConfigurationWithSSID(systemLocalSsid);
    }

    // previously connected system, otherwise default system, otherwise first system from DB
    private String getSystemNameForDefaultLocalNetwork() {
        String systemName = getPreviouslyConnectedSystem();
        // Each source is tried in turn and used only when it gives a non-empty name.
        if (systemName.equals("")) {
            systemName = getDefaultSystemName();
            if (systemName.equals("")) {
                systemName = getFirstSystemNameFromDB();
            }
        }
        return systemName;
    }

    private String getPreviouslyConnectedSystem() {
        // The connected system name if one is set, otherwise the system the app last tried to
        // connect to.
        return App.getConSystemName().equals("") ? App.getTryConSystemName() : App.getConSystemName();
    }

    private String getDefaultSystemName() {
        DBManager DBMan = new DBManager(getApplicationContext());
        ArrayList<Configuration> confs = DBMan.getConfigurations();

        String systemName = "";
        // With exactly one configuration its system is used; with several, the default system
        // setting applies only when it is turned on.
        if (confs.size() == 1) {
            systemName = confs.get(0).getSystem().getName();

        } else {
            SettingsManager sm = new SettingsManager(getBaseContext());
            if ((Boolean) sm.getSettings(SettingsTabs.UseDefaultSystem)) {
                systemName = (String) sm.getSettings(SettingsTabs.DefaultSystem);
            }
        }
        return systemName;
    }

    private String getFirstSystemNameFromDB() {
        return new DBManager(getApplicationContext()).getConfigurations().get(0).getSystem().getName();
    }

    private String getSsidForSystem(String systemName) {
        // Goes through all configurations, so the last one with a matching system name wins. An
        // unknown name gives "".
        SystemChannel system = null;
        DBManager DBMan = new DBManager(getApplicationContext());
        ArrayList<Configuration> confs = DBMan.getConfigurations();
        for (Configuration conf : confs) {
            if (conf.getSystem().getName().equals(systemName)) {
                system = conf.getSystem();
            }
        }
        if (system == null) return "";

        SettingsManager sm = new SettingsManager(getBaseContext(), system);
        return (String) sm.getSettings(SettingsTabs.SSID);
    }


    private WifiConfiguration createWiFiConfigurationWithSSID(String SSID) {
        WifiConfiguration homeWiFiConfiguration = null;
        // Returns null for an empty SSID or the "no SSID" setting text. Only the SSID is set, so
        // the BSSID of the result stays unset.
        if (!SSID.equals("") && !SSID.equals(App.getContext().getResources().getString(R.string.prefGateSSIDNoSSID))) {
            homeWiFiConfiguration = new WifiConfiguration();
            homeWiFiConfiguration.SSID = SSID;
        }
        return homeWiFiConfiguration;
    }

    private NetworkDevice getDeviceByMAC(String MAC, CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        // Linear search by exact MAC; null when the MAC is absent.
        for (NetworkDevice device : availableDevices) {
            if (device.getMAC().equals(MAC)) return device;
        }
        return null;
    }


    private void tryConnectToDeviceNetwork(NetworkDevice networkDevice) {
        // Other saved networks are disabled first, so the phone stays on the device network. It
        // then connects by SSID and MAC with the fixed device passphrase, and the logged state is
        // derived from the result code and the reported BSSID.
        disableAllNetworksExceptThisSSID(networkDevice.getSsid());
        String networkDeviceMAC = networkDevice.getMAC();
        App.addLog(TAG_LOG + "tryConnectToDeviceNetwork() deviceMAC = " + networkDeviceMAC + " call NetworkManager.connectWiFi()");
        int connectRes = NetworkManager.connectWiFi_PSK(App.getContext(), networkDevice.getSsid(), "station1m", networkDeviceMAC, false);
        App.addLog(TAG_LOG + "tryConnectToDeviceNetwork() finish, res = " + connectRes + ", connState = " + (connectRes == -1 ? ConnectionState.Failed : (NetworkManager.getWiFiBSSID(App.getContext()).equals(networkDeviceMAC) ? ConnectionState.Connected : ConnectionState.Connecting)));
    }

}
