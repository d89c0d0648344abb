/*
 * Lists nearby Wi-Fi network devices, reads their status over UDP, and sends them home-network
 * settings or an activation code. Devices are found in one of two ways: a 2-second UDP broadcast
 * in the phone's current Wi-Fi, where each answer adds a device keyed by IP, or a Wi-Fi scan for
 * access points whose SSID marks a device, after which the phone joins each device network in turn
 * and queries it. Each task goes through ConnectorToDeviceNetwork, which joins the device network
 * when needed, and then DataSenderToNetworkDevice, which builds and sends a packet and waits for
 * the answer that handleUDPPacket checks by CRC and dispatches. Background daemon threads poll
 * shared flags such as currentTaskCanceled, isDeviceInfoReceived and gotAnswerForCurrentTask, so
 * any path that gives up must set them or the waiting loops keep running. On destroy the phone's
 * saved Wi-Fi networks are re-enabled and the stored default network is reconnected.
 */
package com.Mivolin.gui;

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
import com.Mivolin.controllers.ControllerType;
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

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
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
 * Scan results arrive through onAllWiFiNetworksScanned and UDP datagrams through
 * onUDPDataReceived. Both can be called off the UI thread, which is why UI work below is posted
 * with runOnUiThread.
 */
public class NetworkDevicesActivity_UdpSetHomeNetwork extends AppCompatActivity implements WiFiScanListener, ReceivingUDPDataListener {

    private static final String TAG = "1m_"+NetworkDevicesActivity_UdpSetHomeNetwork.class.getSimpleName();
    private static final String TAG_LOG = NetworkDevicesActivity_UdpSetHomeNetwork.class.getSimpleName()+" ";
    /**
     * Marks that no task is waiting for a session key. codeOfTaskAfterGetDeviceSessionKey holds
     * this value when the next send can go out directly.
     */
    private static final byte CODE_UNDEFINED = -1;
    /**
     * Upper bound in ms for waitingForWiFiConnection to see the device SSID. Polled every 500 ms,
     * this gives about 30 checks.
     */
    private static final long WIFI_CONNECTION_TIMEOUT = 15000;
    private static final int INPUT_ACTIVATION_CODE_ACTIVITY_ID = 1;
    /**
     * Pause in ms before each restart of a connection attempt.
     */
    private static final int RESTART_CONNECTION_TIMEOUT = 500;
    /**
     * Task codes choose what ConnectorToDeviceNetwork.doTaskAfterConnection and
     * DataSenderToNetworkDevice.createDataForUdpCommand do. Code 4 also selects the 10-second
     * answer wait in waitingUdpAnswer.
     */
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS = 2;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA = 1;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE = 3;
    private static final byte CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST = 4;
    private static final String IP_NULL_VALUE = "0.0.0.0";
    /**
     * Automatic retries allowed per task. With 1, a failed join or an Undefined status is retried
     * once before giving up. The counter is reset by startConnectionToDeviceNetwork and when the
     * user chooses to keep waiting.
     */
    private static final byte RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT = 1;

    /**
     * These static fields hold the state of the running task; being static they are shared by
     * every instance of the activity and keep their values after it is destroyed. dialog is the
     * single progress dialog that showCircleDialog replaces and stopDialog clears.
     */
    private static Dialog dialog = null;
    /**
     * Set by tryConnectToDeviceNetwork from the connect result and the BSSID that was joined.
     */
    private static ConnectionState conState;
    /**
     * Device targeted by the running task. It is set before each task and read by the packet
     * builders, the send thread and the answer handlers.
     */
    private static NetworkDevice currentNetDevice;
    /**
     * Gate for showNetworkDevices. getDevicesInfo sets it true only while querying the last
     * device, so answers for earlier devices do not redraw the list.
     */
    private static boolean needShowDevices = false;
    /**
     * Task repeated by restartConnectionToDeviceNetworkWithCurrentTask.
     */
    private static byte currentTaskCode;
    /**
     * When true, a finished Wi-Fi scan checks whether the current device is still visible instead
     * of building a new device list to query.
     */
    private static boolean scannedWiFiInReconnect;
    /**
     * Handshake flag. getDevicesInfo clears it before each device and then waits until an answer
     * handler or a failure path sets it.
     */
    private static boolean isDeviceInfoReceived = false;

    /**
     * Spinner items after a manual entry: index 0 is the manual-input prompt, followed by manually
     * typed SSIDs and then scanned ones.
     */
    private ArrayList<String> adapterSsids;
    private ArrayAdapter<String> ssidAdapter;

    private Context context;
    private NetworkDevicesActivity_UdpSetHomeNetwork thisActivity;

    /**
     * Used only for sending commands; answers come through the UDPReceiver listener instead.
     */
    private DatagramSocket udpSocket;
    private UDPPacket_v1 udpPacket;
    /**
     * Hex string from the activation dialog, converted to bytes in
     * createDataForSendActivationCode.
     */
    private String activationCode;

    /**
     * Network to return to when the screen closes. storeDefaultWiFiConf fills it from the current
     * connection or from preferences, and getDefaultLocalNetworkSSIDbySystemLocalSSID can choose
     * one from stored systems.
     */
    private WifiConfiguration defaultWiFiConf;
    /**
     * False only when Wi-Fi was off at start and no network was saved; connectToDefaultWiFi then
     * turns Wi-Fi off instead of reconnecting.
     */
    private boolean needConnectToDefaultWiFi;
    private WaitingDeviceNetworkConnectionDialog waitingDeviceNetworkConnectionDialog;
    private ConnectorToDeviceNetwork.ConnectingToDeviceNetworkCircleDialog connectingToDeviceNetworkCircleDialog;
    private MasterNetworkDataDialog masterNetworkDataDialog;
    private String masterNetworkSSID;
    private String masterNetworkPassword;
    private byte masterNetworkStaticIp[] = new byte[4];
    private byte masterNetworkMask[] = new byte[4];
    private boolean userSetWaitConnection = false;
    /**
     * True after a broadcast scan in the current Wi-Fi. Devices are then addressed by their IP in
     * that network and their keys are stored by IP; when false, the phone joins each device's own
     * network instead.
     */
    private boolean workInCurrentWiFi;
    /**
     * Set by cancelled dialogs and by onDestroy. Every polling loop checks it, so a cancel ends
     * waits early.
     */
    private AtomicBoolean currentTaskCanceled;
    /**
     * Retries used by the current task, compared with RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT. A
     * new counter is created at each task start.
     */
    private AtomicInteger reconnectToDeviceAttemptsCount;

    /**
     * MACs in the order devices were first seen, so the list keeps a stable order across scans.
     */
    private CopyOnWriteArrayList<String> previousMACOrder = new CopyOnWriteArrayList<String>();
    /**
     * Strongest scanned SSID that is not a device network; used as the fallback home network.
     */
    private String ssidWithBestSignal = "";
    private Set<String> allScannedSSID = new HashSet<>();
    private List<ScanResult> allScanResults = new ArrayList<>();
    private boolean needTryReconnect = true;
    /**
     * Session key for the joined device network. It is cleared when a new device connection begins
     * and after each task ends.
     */
    private SecretKey curDeviceSessionKey = null;
    /**
     * Task to resume once a connection-request answer has delivered a key, or CODE_UNDEFINED when
     * nothing is pending.
     */
    private byte codeOfTaskAfterGetDeviceSessionKey = CODE_UNDEFINED;
    private ArrayList<String> ssidInputtedManually = new ArrayList<>();
    private String ssidUserInput = "";
    /**
     * Set by handleNetworkDeviceData for any accepted packet. If it is still false after the wait,
     * the send thread reports failure.
     */
    private boolean gotAnswerForCurrentTask;
    /**
     * Session keys of devices found in the current Wi-Fi, keyed by the IP string the answer came
     * from.
     */
    private Map<String, SecretKey> secretKeyByControllersIps = new HashMap<>();
    /**
     * Devices shown in the list. Copy-on-write because receiver and worker threads add to it while
     * the UI thread reads it.
     */
    private CopyOnWriteArraySet<NetworkDevice> devices = new CopyOnWriteArraySet<>();


    /**
     * Sets up the screen, opens the UDP socket, registers for answers and records the Wi-Fi
     * network to return to. The device set and the static reconnect-scan flag are reset here
     * because static state can remain from an earlier instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.addLog(TAG_LOG + "onCreate() ");
        App.setState(App.AppState.NetDevices);

        thisActivity = this;

        setContentView(R.layout.activity_network_devices_udp);
        context = this;

        // Created before the listeners are wired because every later loop and dialog reads it.
        currentTaskCanceled = new AtomicBoolean(false);

        // Prompt text that becomes item 0 of the SSID spinner and opens manual entry when chosen.
        ssidUserInput = App.getContext().getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_SSID_manually);

        setButtonsClickListeners();

        udpInit();
        storeDefaultWiFiConf();
        devices = new CopyOnWriteArraySet<>();
        scannedWiFiInReconnect = false;
    }

    /**
     * Wires the scan-in-current-Wi-Fi button and hides the other scan button.
     */
    private void setButtonsClickListeners() {
        findViewById(R.id.but_network_devices_scan_current_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                App.addLog(TAG_LOG+"user has clicked SCAN IN CURRENT WIFI");

                // Broadcast discovery needs a joined network. An empty SSID means none is joined,
                // so the scan is refused with a toast.
                if(NetworkManager.getWiFiSSID(App.getContext()).equals("")) {
                    String errTitle = App.getContext().getResources().getString(R.string.netDevices_connected_wifi_is_absent);
                    MivoLinNotificationManager.showErrToast(App.getContext(), errTitle);
                    App.addLog(TAG_LOG+"onClick() SCAN IN CURRENT WIFI "+errTitle);
                    return;
                }

                workInCurrentWiFi = true;

                LinearLayout layout = (LinearLayout) findViewById(R.id.network_devices_items_container);
                layout.removeAllViews();

                findViewById(R.id.network_devices_items_container_scroll_view).setVisibility(View.GONE);

                // A new scan starts with the cancel flag cleared, an empty device set and no
                // stored keys, so the broadcast answers rebuild the list from scratch.
                currentTaskCanceled.set(false);
                devices = new CopyOnWriteArraySet<>();

                secretKeyByControllersIps = new HashMap<>();

                getDevicesInfoInCurrentWiFi();
            }
        });

        findViewById(R.id.but_network_devices_scan_controllers_wifi).setVisibility(View.GONE);
    }

    /**
     * Chooses the network to restore at exit. If Wi-Fi is up, the current connection is taken and
     * saved to preferences. Otherwise the saved SSID and BSSID are loaded, and a restore is wanted
     * only if an SSID was saved.
     */
    private void storeDefaultWiFiConf() {
        if(NetworkManager.isWiFiAvailable(App.getContext())) {
            getCurrentWiFiAsDefault();
            storeDefaultWiFiConfToPref();
            needConnectToDefaultWiFi = true;
        }else {
            getPrevStoredWifiConfAsDefault();
            needConnectToDefaultWiFi = !defaultWiFiConf.SSID.equals("");
        }
    }

    /**
     * Copies the SSID and BSSID of the current connection. The SSID is kept in the form WifiInfo
     * returns it, which can include surrounding quotes.
     */
    private void getCurrentWiFiAsDefault() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        defaultWiFiConf = new WifiConfiguration();
        defaultWiFiConf.SSID = wifiInfo.getSSID();
        defaultWiFiConf.BSSID = wifiInfo.getBSSID();
    }

    /**
     * Saves the same pair under fixed preference keys so a later start with Wi-Fi off can restore
     * it. commit writes synchronously.
     */
    private void storeDefaultWiFiConfToPref(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferencesEditor.putString("network_devices_local_ssid", wifiInfo.getSSID());
        preferencesEditor.putString("network_devices_local_bssid", wifiInfo.getBSSID());
        preferencesEditor.commit();
    }

    /**
     * Missing keys read as empty strings.
     */
    private void getPrevStoredWifiConfAsDefault(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultWiFiConf = new WifiConfiguration();
        defaultWiFiConf.SSID = sharedPreferences.getString("network_devices_local_ssid", "");
        defaultWiFiConf.BSSID = sharedPreferences.getString("network_devices_local_bssid","");
    }

    /**
     * Shows a cancellable progress dialog. Then, on a daemon thread, it broadcasts one status
     * request, waits 2 seconds while answers fill devices, and shows the result.
     */
    private void getDevicesInfoInCurrentWiFi() {
        showCircleDialog(getString(R.string.netDevices_scanning_WiFi));

        Thread getDevicesDaemonThread = new DaemonThread(new Runnable() {

            @Override
            public void run() {
                sendBroadcastRequestForGetDevicesStatus();
                waitingBroadcastAnswers();
                onBroadcastRequestForGetDevicesStatusDone();
            }
        });
        getDevicesDaemonThread.start();
    }

    /**
     * The status-only packet is wrapped as packet type 5 and sent to the broadcast address of the
     * current network.
     */
    private void sendBroadcastRequestForGetDevicesStatus() {
        App.printDebugLogToConsole(TAG, "sendBroadcastRequestForGetDevicesStatus() ");
        byte udpPacketData[] = createDataForStatusRequestOnly();
        UDPCommand udpCommand = new UDPCommand((byte) 5, udpPacketData);
        sendUDPCommand(udpCommand, true);
    }

    /**
     * Polls every 50 ms until 2000 ms have passed or the task is cancelled. The cancel flag is
     * cleared first so a cancel left over from an earlier task does not cut this wait short.
     * Example: started at time t, it returns at about t+2000 unless the dialog is cancelled.
     */
    private void waitingBroadcastAnswers() {
        currentTaskCanceled.set(false);
        long timeLimit = System.currentTimeMillis() + 2000;
        long curTime = System.currentTimeMillis();

        while (timeLimit > curTime && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            curTime = System.currentTimeMillis();
        }
    }

    /**
     * Shows devices only if the wait was not cancelled and at least one answer arrived.
     * needShowDevices is forced true here because showNetworkDevices otherwise returns early.
     */
    private void onBroadcastRequestForGetDevicesStatusDone() {
        App.printDebugLogToConsole(TAG, "onBroadcastRequestForGetDevicesStatusDone() ");
        stopDialog();
        if (!currentTaskCanceled.get() && devices.size() > 0) {
            needShowDevices = true;
            showNetworkDevices(devices);
        }
    }

    /**
     * Dismisses the progress dialog; background tasks keep running.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopDialog();
    }

    /**
     * Restores Wi-Fi on a daemon thread: it re-enables non-device networks, reconnects the default
     * network and deletes saved device networks. It then cancels running tasks and closes UDP.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        App.addLog(TAG_LOG + "onDestroy() ");

        Thread connectToDefaultWiFiThread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                enableAllNetworksExceptNetworkDevices();
                connectToDefaultWiFi();
                removeNetworkDevicesNetworksFromWiFiStoredAtDevice();
            }
        });
        connectToDefaultWiFiThread.start();

        // The cancel ends every polling loop, and stopUDP unregisters the listener so late answers
        // no longer reach this activity.
        currentTaskCanceled.set(true);
        stopUDP();
    }

    /**
     * Removes each saved configuration whose SSID has the device prefix at index 0 or 1, saving
     * after each removal. An exception on one entry is logged and the loop continues with the
     * next.
     */
    private void removeNetworkDevicesNetworksFromWiFiStoredAtDevice() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager == null)
            return;

        // Configurations are saved both before the list is read and after each change.
        wifiManager.saveConfiguration();

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if(configuredNetworks == null)
            return;

        for(WifiConfiguration configuredNetwork : configuredNetworks) {
            if(configuredNetwork != null) {
                try {
                    // the stored SSID may be quoted, so the device prefix sits at index 0 or 1
                    if (configuredNetwork.SSID != null && configuredNetwork.SSID.indexOf("STATION1M") >= 0 && configuredNetwork.SSID.indexOf("STATION1M") < 2) {
                        int networkId = configuredNetwork.networkId;
                        wifiManager.disableNetwork(networkId);
                        wifiManager.removeNetwork(networkId);
                        wifiManager.saveConfiguration();
                    }
                } catch (Exception e) {
                    App.addLog(TAG_LOG+"removeNetworkDevicesNetworksFromWiFiStoredAtDevice() Exception = " + e);
                }
            }
        }
    }

    /**
     * Disables every saved network whose SSID differs from the given one, which leaves the given
     * network as the only enabled one while the phone joins it.
     */
    private void disableAllNetworksExceptThisSSID(String ssid) {

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifiManager==null)
            return;

        wifiManager.saveConfiguration();

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if(configuredNetworks==null)
            return;

        for(WifiConfiguration configuredNetwork : configuredNetworks){
            if(configuredNetwork.SSID != null && !configuredNetwork.SSID.equals(ssid)){
                wifiManager.disableNetwork(configuredNetwork.networkId);
                wifiManager.saveConfiguration();
            }
        }
    }

    /**
     * Re-enables each saved network whose SSID does not have the device prefix at index 0 or 1.
     * The second argument false means the network is not made the active one. An SSID with the
     * prefix elsewhere, for example at index 2, is re-enabled too.
     */
    private void enableAllNetworksExceptNetworkDevices() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifiManager==null)
            return;

        wifiManager.saveConfiguration();

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if(configuredNetworks==null)
            return;

        for(WifiConfiguration configuredNetwork : configuredNetworks){
            try {
                if (configuredNetwork.SSID != null && configuredNetwork.SSID.indexOf("STATION1M") != 1 && configuredNetwork.SSID.indexOf("STATION1M") != 0) {
                    wifiManager.enableNetwork(configuredNetwork.networkId, false);
                    wifiManager.saveConfiguration();
                }
            }catch (Exception e){
                App.addLog(TAG_LOG+"enableAllNetworksExceptNetworkDevices() Exception = "+e);
            }
        }
    }

    /**
     * Replaces any open progress dialog with a new one on the UI thread. Cancelling it with back
     * sets currentTaskCanceled, which stops the running waits. Can be called from any thread.
     */
    private void showCircleDialog(final String title) {

        try {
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

        } catch (Exception e) {
            App.addLog(TAG_LOG+"showCircleDialog() Exception = "+e);
        }
    }

    /**
     * Dismisses and forgets the shared dialog on the UI thread. Dismiss errors are logged, and the
     * field is cleared in either case.
     */
    private void stopDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null){
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            App.addLog(TAG_LOG+"stopDialog() Exception = "+e);
                            e.printStackTrace();
                        }
                    }

                    dialog = null;
                }
            });

        } catch (Exception e) {
            App.addLog(TAG_LOG+"stopDialog() Exception = "+e);
        }
    }

    /**
     * Unregisters from UDPReceiver before closing the socket, then nulls the socket.
     */
    private void stopUDP(){
        App.printDebugLogToConsole(TAG, "stopUDP() ");
        UDPReceiver.getInstance().removeReceivingDataListener(this);
        if (udpSocket != null)
            udpSocket.close();
        udpSocket = null;
    }

    /**
     * Restores the default network. If none is wanted, Wi-Fi is turned off. Otherwise, if no
     * default is known, one is derived from stored systems and the last scan. If none can be
     * found, Wi-Fi is just turned on; if one exists, it is connected by SSID and BSSID unless that
     * BSSID is already joined.
     */
    private void connectToDefaultWiFi() {

        enableAllNetworksExceptNetworkDevices();

        if(!needConnectToDefaultWiFi){
            NetworkManager.turnWiFi(App.getContext(), false);
        }else {
            if(defaultWiFiConf == null)
                defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();

            if(defaultWiFiConf == null)
                NetworkManager.turnOnWiFi(App.getContext());
            else if(defaultWiFiConf != null && !isConnectedToWiFiWithMAC(defaultWiFiConf.BSSID))
                NetworkManager.connectWiFi_PSK(App.getContext(), defaultWiFiConf.SSID,"",defaultWiFiConf.BSSID, false);
        }
    }

    /**
     * Clears the list, turns Wi-Fi on if it is off, and starts a scan whose results come back
     * through onAllWiFiNetworksScanned.
     */
    private void scanAllWiFiNetworks() {
        clearLayout();

        if(!NetworkManager.isWiFiAvailable(thisActivity))
            NetworkManager.turnOnWiFi(App.getContext());

        showCircleDialog(context.getResources().getString(R.string.netDevices_scanning_WiFi));

        NetworkManager.getAllAvailableWiFiSSID(App.getContext(), thisActivity);
    }

    /**
     * Empties the device list on the UI thread, so it can be called from worker threads.
     */
    private void clearLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.network_devices_items_container);
                    layout.removeAllViews();
                }catch (Exception e){
                    App.addLog(TAG_LOG+"clearLayout() Exception = "+e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ignored if the task was cancelled. The scan replaces devices. In reconnect mode it only
     * checks that the current device is still visible; otherwise each found device is queried in
     * turn.
     */
    @Override
    public void onAllWiFiNetworksScanned(List<ScanResult> scanResults) {

        if(!currentTaskCanceled.get()) {
            devices = handleScanResult(scanResults);

            App.printDebugLogToConsole(TAG, "onAllWiFiNetworksScanned() devices.size = " + devices.size() + ", scannedWiFiInReconnect = " + scannedWiFiInReconnect);
            if (scannedWiFiInReconnect)
                handleScannedDevicesForReconnectingToCurrentDevice(devices);
            else
                getDevicesInfo(devices);
        }
    }

    /**
     * If the device's MAC is still seen, one retry is counted and the connection restarts.
     * Otherwise an error is shown and isDeviceInfoReceived is set so getDevicesInfo moves on.
     */
    private void handleScannedDevicesForReconnectingToCurrentDevice(CopyOnWriteArraySet<NetworkDevice> availableDevices) {

        App.printDebugLogToConsole(TAG, "handleScannedDevicesForReconnectingToCurrentDevice() availableDevices.size = " + availableDevices.size());

        if(isCurrentDeviceInAvailableDevices(availableDevices)){
            reconnectToDeviceAttemptsCount.incrementAndGet();
            App.printDebugLogToConsole(TAG, "handleScannedDevicesForReconnectingToCurrentDevice() call restartConnectionToDeviceNetworkWithCurrentTask()");
            restartConnectionToDeviceNetworkWithCurrentTask();
        }else{
            String errTitle = context.getResources().getString(R.string.NetDevices_Current_Device_Network_Disable);
            showErrToast(errTitle);
            connectionDialogDismiss();
            isDeviceInfoReceived = true;
        }
    }

    private boolean isCurrentDeviceInAvailableDevices(CopyOnWriteArraySet<NetworkDevice> availableDevices) {
        NetworkDevice availableDevice = getDeviceByMAC(currentNetDevice.getMAC(), availableDevices);
        return availableDevice!=null;
    }

    /**
     * Runs on the main thread through handlerDevicesInfo after all devices have been queried. A
     * cancelled run restores the default network unless exactly one device was found; a run that
     * was not cancelled shows the list.
     */
    private void onDevicesInfoReceived() {
        stopDialog();

        if(currentTaskCanceled.get() && (devices==null || devices.size()!=1))
            connectToDefaultWiFi();

        if(!currentTaskCanceled.get())
            showNetworkDevices(devices);
    }

    /**
     * Queries devices one after another on a daemon thread. Each query starts the device
     * connection and then blocks until isDeviceInfoReceived is set or the task is cancelled.
     * Example with three devices: needShowDevices is false for the first two and true for the
     * third, so only the last answer redraws the list.
     */
    private void getDevicesInfo(final CopyOnWriteArraySet<NetworkDevice> devices) {

        App.printDebugLogToConsole(TAG, "getDevicesInfo() devices.size = " + devices.size());

        Thread getDevicesInfoDaemonThread = new DaemonThread(new Runnable() {

            @Override
            public void run() {
                needShowDevices = false;

                if(devices.size() > 0) {
                    MivoLinNotificationManager.getInstance(App.getContext()).netDevicesNotification(App.getContext().getResources().getString(R.string.netDevices_notification));
                }

                clearLayout();

                int deviceNumber = 0;

                for (NetworkDevice curDevice : devices) {
                    deviceNumber++;

                    // True only for the last device. With two devices: first 1==2 is false, then
                    // 2==2 is true.
                    needShowDevices = (deviceNumber == devices.size());

                    App.printDebugLogToConsole(TAG, "getDevicesInfo()  deviceNumber = " + deviceNumber + ", needShowDevices = " + needShowDevices + ", devices.size() = " + devices.size());

                    // Cleared before the query so the wait below lasts until this device answers
                    // or fails.
                    isDeviceInfoReceived = false;

                    App.printDebugLogToConsole(TAG, "getDevicesInfo() call getDeviceInfo() for curDevice = " + curDevice.getMAC());
                    getDeviceInfo(curDevice);
                    waitingForDeviceInfoReceiving();

                    if (currentTaskCanceled.get())
                        break;
                }

                // An empty set skips the loop, so the flag is forced here to still show the
                // empty-list view.
                if (devices.size() == 0)
                    needShowDevices = true;

                // The final step is posted to the main thread; a cancelled run posts nothing.
                if (!currentTaskCanceled.get())
                    handlerDevicesInfo.obtainMessage(1).sendToTarget();
            }
        });

        getDevicesInfoDaemonThread.start();
    }

    /**
     * Created on the thread that builds the activity, normally the main thread, so its messages
     * run there. The message content is ignored.
     */
    public Handler handlerDevicesInfo = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            onDevicesInfoReceived();
        }
    };

    /**
     * Polls every 100 ms with no time limit. Only isDeviceInfoReceived or a cancel ends it, so
     * every failure path of a query must set one of them.
     */
    private void waitingForDeviceInfoReceiving() {
        while (!isDeviceInfoReceived && !currentTaskCanceled.get())
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    /**
     * Makes the device the target and starts a status-only task.
     */
    private void getDeviceInfo(NetworkDevice curDevice) {
        currentNetDevice = curDevice;
        startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
    }

    /**
     * Logs each result and keeps all results and SSIDs for the home-network dialog. It tracks the
     * strongest non-device SSID and turns each device SSID into a NetworkDevice with SSID, MAC,
     * name and capabilities. The set is then ordered by sortDeviceByPreviousOrder.
     */
    private CopyOnWriteArraySet<NetworkDevice> handleScanResult(List<ScanResult> scanResults) {

        for(ScanResult scanResult : scanResults){
            try {
                App.addLog(TAG_LOG+"handleScanResult() ssid = "+scanResult.SSID+", mac = "+scanResult.BSSID);
            } catch (Exception e) {
                App.addLog(TAG_LOG+"handleScanResult() Exception = "+e);
            }
        }

        allScanResults = scanResults;

        CopyOnWriteArraySet<NetworkDevice> resDevices = new CopyOnWriteArraySet<NetworkDevice>();
        allScannedSSID = new HashSet<>();
        NetworkDevice curNetDevice;
        int bestSignalLevel = Integer.MIN_VALUE;

        WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        App.printDebugLogToConsole(TAG, "handleScanResult() scanResults.size = " + scanResults.size());
        for (ScanResult scanResult : scanResults) {
            String ssid = scanResult.SSID;
            allScannedSSID.add(ssid);

            // calculateSignalLevel with 101 levels maps RSSI onto 0 to 100, so entries compare on
            // one scale.
            int signalLevel = WifiManager.calculateSignalLevel(scanResult.level, 101);
            if(signalLevel>bestSignalLevel && !NetworkDevice.isSsidOfNetworkDevice(ssid)) {
                ssidWithBestSignal = ssid;
                bestSignalLevel = signalLevel;
            }

            if(NetworkDevice.isSsidOfNetworkDevice(ssid)){
                curNetDevice = new NetworkDevice();
                curNetDevice.setSsid(ssid);
                curNetDevice.setMAC(scanResult.BSSID);
                curNetDevice.setName(scanResult.SSID);
                curNetDevice.setCapabilities(scanResult.capabilities);

                // In a reconnect scan the new object keeps the status that the same MAC had in the
                // previous list.
                if(scannedWiFiInReconnect)
                    curNetDevice.setStatus(getPrevScannedStatus(curNetDevice.getMAC()));

                resDevices.add(curNetDevice);
            }
        }

        return sortDeviceByPreviousOrder(resDevices);
    }

    /**
     * Places devices whose MAC was seen before in that earlier order, then appends new ones and
     * records their MACs. Example: previousMACOrder A,B and a scan with C and B gives B then C,
     * and the order becomes A,B,C. As a side effect, the known devices are removed from the input
     * set.
     */
    private CopyOnWriteArraySet<NetworkDevice> sortDeviceByPreviousOrder(CopyOnWriteArraySet<NetworkDevice> resDevices) {
        NetworkDevice curDevice;
        CopyOnWriteArraySet<NetworkDevice> sortedDevices = new CopyOnWriteArraySet<NetworkDevice>();

        for(String curDeviceMAC : previousMACOrder){
            curDevice = getDeviceByMAC(curDeviceMAC, resDevices);
            if(curDevice!=null){
                sortedDevices.add(curDevice);
                resDevices.remove(curDevice);
            }
        }

        for(NetworkDevice newDevice : resDevices){
            sortedDevices.add(newDevice);
            previousMACOrder.add(newDevice.getMAC());
        }

        return sortedDevices;
    }

    /**
     * Looks up the status of a MAC in the current list. Returns Undefined when the list is null or
     * has no such MAC.
     */
    private NetworkDevice.Status getPrevScannedStatus(String mac) {
        if(devices == null)
            return NetworkDevice.Status.Undefined;

        for(NetworkDevice device : devices){
            if(device.getMAC().equals(mac))
                return device.getStatus();
        }

        return NetworkDevice.Status.Undefined;
    }

    /**
     * Draws one row per device on the UI thread, unless needShowDevices is false. Unless exactly
     * one device is listed, the phone first returns to the default network; with one device it
     * stays where it is.
     */
    private void showNetworkDevices(final CopyOnWriteArraySet<NetworkDevice> devices) {

        App.printDebugLogToConsole(TAG, "showNetworkDevices() devices.size = " + (devices == null ? "NULL" : devices.size()) + ", needShowDevices = " + needShowDevices);

        if(!needShowDevices)
            return;
        else if(devices==null || devices.size()!=1)
            connectToDefaultWiFi();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int layoutViewMargin = (int) context.getResources().getDimension(R.dimen.layout_margin_normal);

                LinearLayout.LayoutParams items_container_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                items_container_layoutParams.setMargins(layoutViewMargin, 0, layoutViewMargin, layoutViewMargin);

                // An empty set hides the list and shows the no-devices message instead.
                findViewById(R.id.network_devices_items_container_scroll_view).setVisibility(devices.size() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.network_devices_items_absent).setVisibility(devices.size() > 0 ? View.GONE : View.VISIBLE);

                LinearLayout container = (LinearLayout) findViewById(R.id.network_devices_items_container);
                LayoutInflater inflater = thisActivity.getLayoutInflater();

                container.removeAllViews();

                if (devices.size() > 0) {
                    for (final NetworkDevice curDevice : devices) {
                        View networkDeviceView = inflater.inflate(R.layout.item_network_device, null, false);

                        TextView deviceTitleTextView = (TextView) networkDeviceView.findViewById(R.id.network_devices_item_title);
                        deviceTitleTextView.setText(getNetworkDeviceTitleForShowing(curDevice));

                        TextView deviceSummaryTextView = (TextView) networkDeviceView.findViewById(R.id.network_devices_item_summary);
                        deviceSummaryTextView.setText(getNetworkDeviceSummaryForShowing(curDevice));

                        LinearLayout butMasterNetwork = (LinearLayout) networkDeviceView.findViewById(R.id.network_devices_but_master_network);
                        LinearLayout butActivate = (LinearLayout) networkDeviceView.findViewById(R.id.network_devices_but_activate);

                        // Activation is enabled only for a device whose last status is Connected
                        // and whose system key is not yet set. The home-network button is always
                        // enabled.
                        boolean isConnected = (curDevice.getStatus() == NetworkDevice.Status.Connected);
                        App.printDebugLogToConsole(TAG, "showNetworkDevices() curDevice.isSystemKey() = " + curDevice.isSystemKey());
                        butActivate.setEnabled(isConnected && !curDevice.isSystemKey());


                        // Each row's buttons target that row's device and clear any leftover
                        // cancel before starting.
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

                        networkDeviceView.setLayoutParams(items_container_layoutParams);
                        container.addView(networkDeviceView);
                    }
                }
            }
        });
    }

    /**
     * A device without an SSID, such as one found by broadcast, shows its name. The bare prefix
     * shows the MAC without colons in upper case. A longer SSID drops the prefix and the one
     * character after it. Either form gets the stored controller title appended. Example: the
     * prefix plus '_AB12', named 'x - Relay', gives 'AB12 - Relay'.
     */
    private String getNetworkDeviceTitleForShowing(NetworkDevice curDevice) {
        String resTitle;
        String deviceSSID = curDevice.getSsid();

        if(deviceSSID == null || deviceSSID.equals(""))
            return curDevice.getName();

        String storedDeviceName = getDeviceTitleFromStoredDeviceName(curDevice);

        if(deviceSSID.equals("STATION1M"))
            resTitle = curDevice.getMAC().replace(":","").toUpperCase() + storedDeviceName;
        else
            resTitle = deviceSSID.substring("STATION1M".length() + 1, deviceSSID.length()) + storedDeviceName;

        return resTitle;
    }

    /**
     * Returns the part from the last ' - ' onward, separator included, or an empty string.
     * addDeviceTitleToDeviceName_Udp writes names in that form.
     */
    private String getDeviceTitleFromStoredDeviceName(NetworkDevice curDevice) {
        String name = curDevice.getName();

        if(deviceNameContainsDeviceTitle(name))
            return name.substring(name.lastIndexOf(" - "));

        return "";
    }

    private boolean deviceNameContainsDeviceTitle(String deviceName){
        return deviceName.contains(" - ");
    }

    /**
     * Builds text of the form 'status (ip) / activated'. The home-network IP is added only for a
     * Connected device while the phone is not on a device network, and the last part tells whether
     * a system key is set.
     */
    private String getNetworkDeviceSummaryForShowing(NetworkDevice curDevice) {

        String summary = curDevice.getStatus().toString();

        if(curDevice.getStatus()==NetworkDevice.Status.Connected)
            if(!NetworkDevice.isSsidOfNetworkDevice(NetworkManager.getWiFiSSID(App.getContext())))
                summary+= " ("+ curDevice.getIpInMasterNetwork()+")";

        summary += " / "+(curDevice.isSystemKey() ? getString(R.string.netDevices_activated) : getString(R.string.netDevices_inactivated));

        return summary;
    }

    /**
     * The activation code comes back through onActivityResult under request code 1.
     */
    private void showActivationCodeInputActivity() {
        Intent intent = new Intent(thisActivity, InputActivationCodeDialog.class);
        startActivityForResult(intent, INPUT_ACTIVATION_CODE_ACTIVITY_ID);
    }

    /**
     * A result without data does nothing. The code is stored before its format is checked. A
     * correctly formed code starts a send-activation task; otherwise an error is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == INPUT_ACTIVATION_CODE_ACTIVITY_ID && data!=null) {
            final String inputtedActivationCode = data.getStringExtra("activation_code");

            boolean isFormatCorrect = Checker.isFormatOfActivationCodeCorrect(inputtedActivationCode);
            activationCode = inputtedActivationCode;

            if(isFormatCorrect)
                startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE);
            else {
                String errText = context.getResources().getString(R.string.activationQRCodeFormatIncorrect);
                showErrToast(errText);
                connectionDialogDismiss();
            }
        }

    }

    /**
     * Shows a toast from any thread by posting to the UI thread.
     */
    private void showErrToast(final String err) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MivoLinNotificationManager.showErrToast(context, err);
            }
        });
    }

    /**
     * The dialog's dismiss listener calls onMasterNetworkDataForNetworkDeviceInputted, whichever
     * button closed it.
     */
    private void getMasterNetworkDataForDeviceFromUser() {
        masterNetworkDataDialog = new MasterNetworkDataDialog();
        masterNetworkDataDialog.show();
    }

    /**
     * An empty SSID, which the cancel button sets, ends here without starting a task. Otherwise
     * the data is copied into fields and a send task starts.
     */
    private void onMasterNetworkDataForNetworkDeviceInputted() {
        if(isInputtedByUserMasterNetworkDataEmpty())
            return;

        setInputedByUserNetworkDataToGlobalVariables();

        startConnectionToDeviceNetwork(CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA);
    }

    /**
     * Any exception, such as a missing dialog, counts as empty.
     */
    private boolean isInputtedByUserMasterNetworkDataEmpty() {
        try {
            String ssid = masterNetworkDataDialog.getSSID();
            return ssid.equals("");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A static IP or mask that Converter cannot parse is logged and replaced by 0.0.0.0.
     */
    private void setInputedByUserNetworkDataToGlobalVariables() {
        masterNetworkSSID = masterNetworkDataDialog.getSSID();
        masterNetworkPassword = masterNetworkDataDialog.getPassword();
        try {
            masterNetworkStaticIp = Converter.getIpByteArrayFromString(masterNetworkDataDialog.getStaticIp());
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "setInputedByUserNetworkDataToGlobalVariables() masterNetworkDataDialog.getStaticIp() = "+masterNetworkDataDialog.getStaticIp()+" Exception "+e+"");
            masterNetworkStaticIp = Converter.getIpByteArrayFromString("0.0.0.0");
        }
        try {
            masterNetworkMask = Converter.getIpByteArrayFromString(masterNetworkDataDialog.getNetMask());
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "setInputedByUserNetworkDataToGlobalVariables() masterNetworkDataDialog.getNetMask() = "+masterNetworkDataDialog.getNetMask()+" Exception "+e);
            masterNetworkMask = Converter.getIpByteArrayFromString("0.0.0.0");
        }
    }

    /**
     * Every new task starts with zero retries. The code is kept in currentTaskCode so restarts can
     * repeat it.
     */
    private void startConnectionToDeviceNetwork(byte codeOfCommandAfterConnection) {
        App.printDebugLogToConsole(TAG, "startConnectionToDeviceNetwork() ");
        currentTaskCode = codeOfCommandAfterConnection;
        reconnectToDeviceAttemptsCount = new AtomicInteger(0);
        ConnectorToDeviceNetwork connectorToDeviceNetwork = new ConnectorToDeviceNetwork(codeOfCommandAfterConnection);
        connectorToDeviceNetwork.connectToDeviceNetwork();
    }

    /**
     * Called by UDPReceiver for each datagram. It logs the datagram and passes it to
     * handleUDPPacket on the caller's thread.
     */
    @Override
    public void onUDPDataReceived(DatagramPacket packet) {
        App.printDebugLogToConsole(TAG, "onUDPDataReceived() receivePacket = " + packet.getAddress()
                + ", receivePacket.length = " + packet.getLength()
                + ", offset = " + packet.getOffset()
                + ", data = " + Converter.bytesToHex(packet.getData()));

        handleUDPPacket(packet);
    }

    /**
     * Resets Wi-Fi: turns it off on a separate thread, waits up to 2000 ms, turns it on, and waits
     * up to 1000 ms more. Each wait polls every 50 ms and ends early on cancel; Wi-Fi is turned
     * back on even then.
     */
    private void wifiOnOffOn() {
        Thread wifiDisableEnableThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkManager.turnOffWiFi(App.getContext());
            }
        });

        wifiDisableEnableThread.start();

        long timeLimit = System.currentTimeMillis() + 2000;
        long curTime = System.currentTimeMillis();

        while (timeLimit > curTime && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            curTime = System.currentTimeMillis();
        }

        NetworkManager.turnOnWiFi(App.getContext());

        timeLimit = System.currentTimeMillis() + 1000;
        curTime = System.currentTimeMillis();

        while (timeLimit > curTime && !currentTaskCanceled.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            curTime = System.currentTimeMillis();
        }
    }

    /**
     * Posts the dismiss to the UI thread. Does nothing if no connecting dialog was created.
     */
    private void connectionDialogDismiss() {
        App.printDebugLogToConsole(TAG, "connectionDialogDismiss() ");

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectingToDeviceNetworkCircleDialog != null)
                        connectingToDeviceNetworkCircleDialog.dismiss();
                }
            });
        }catch (Exception e){
            App.addLog(TAG_LOG+"connectionDialogDismiss() Exception = "+e);
            e.printStackTrace();
        }
    }

    /**
     * A key is needed first when the current mode has none: the session key on a device network,
     * or the key stored for the device IP in the current Wi-Fi. In that case a
     * status-and-connection request is sent and this task is remembered in
     * codeOfTaskAfterGetDeviceSessionKey. handleControllerAnswerConnectionRequest calls this
     * method again once the key arrives, and that second pass sends the data.
     */
    private void sendMasterNetworkDataToNetworkDevice() {
        boolean needGetKeyBeforeNetworkData = ((!workInCurrentWiFi && curDeviceSessionKey == null) || (workInCurrentWiFi && secretKeyByControllersIps.get(currentNetDevice.getIpInMasterNetwork()) == null));

        App.printDebugLogToConsole(TAG, "sendMasterNetworkDataToNetworkDevice() workInCurrentWiFi = " + workInCurrentWiFi + ", curDeviceSessionKey = " + curDeviceSessionKey + ", needGetKeyBeforeNetworkData = " + needGetKeyBeforeNetworkData);
        codeOfTaskAfterGetDeviceSessionKey = needGetKeyBeforeNetworkData ? CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA : CODE_UNDEFINED;

        DataSenderToNetworkDevice dataSenderToNetworkDevice = new DataSenderToNetworkDevice((byte) (needGetKeyBeforeNetworkData ? CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST : CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA));
        dataSenderToNetworkDevice.sendRequestToNetworkDevice();
    }
    
    /**
     * Plain status query, used when listing devices.
     */
    private void sendDeviceStatusRequest() {
        DataSenderToNetworkDevice dataSenderToNetworkDevice = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS);
        App.printDebugLogToConsole(TAG, "sendDeviceStatusRequest() call sendRequestToNetworkDevice()");
        dataSenderToNetworkDevice.sendRequestToNetworkDevice();
    }

    private void sendDeviceStatusRequestWithConnectionRequest() {
        DataSenderToNetworkDevice dataSenderToNetworkDevice = new DataSenderToNetworkDevice(CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST);

        dataSenderToNetworkDevice.sendRequestToNetworkDevice();
    }

    /**
     * Same two-step key logic as sendMasterNetworkDataToNetworkDevice, but resuming with the
     * activation code.
     */
    private void sendActivationCode() {
        boolean needGetKeyBeforeActivation = ((!workInCurrentWiFi && curDeviceSessionKey == null) || (workInCurrentWiFi && secretKeyByControllersIps.get(currentNetDevice.getIpInMasterNetwork()) == null));

        App.printDebugLogToConsole(TAG, "sendActivationCode() workInCurrentWiFi = " + workInCurrentWiFi + ", curDeviceSessionKey = " + curDeviceSessionKey + ", needGetKeyBeforeNetworkData = " + needGetKeyBeforeActivation);
        codeOfTaskAfterGetDeviceSessionKey = needGetKeyBeforeActivation ? CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE : CODE_UNDEFINED;

        DataSenderToNetworkDevice dataSenderToNetworkDevice = new DataSenderToNetworkDevice((byte) (needGetKeyBeforeActivation ? CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST : CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE));
        dataSenderToNetworkDevice.sendRequestToNetworkDevice();
    }

    /**
     * Builds a settings packet: type 5, leading byte 0x02, command code -16, and the parameters
     * SSID, password, static IP bytes and mask bytes. The key for the current mode is set on the
     * packet. Any exception yields an empty array.
     */
    private byte[] createDataForSendHomeNetworkData() {
        App.printDebugLogToConsole(TAG, "createDataForSendHomeNetworkData() ");

        try {
            UDPPacket_v1 udpPacket = new UDPPacket_v1();

            udpPacket.setPacketType((byte) 5);
            udpPacket.setDecryptedData(new byte[]{0x02});

            Object[] parameters = new Object[]{masterNetworkSSID, masterNetworkPassword, masterNetworkStaticIp, masterNetworkMask};

            App.printDebugLogToConsole(TAG, "createDataForSendHomeNetworkData() parameters = " + parameters);
            udpPacket.setCommandCode((byte) -16);
            udpPacket.setParameters(parameters);

            SecretKey key = this.workInCurrentWiFi ? secretKeyByControllersIps.get(currentNetDevice.getIpInMasterNetwork()) : curDeviceSessionKey;
            udpPacket.setKeyForDeviceSettings(key);

            return udpPacket.makePacket(false, false);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "createDataForSendHomeNetworkData() Exception = " + e);
            return new byte[]{};
        }
    }

    /**
     * Same layout with command code -15 and one parameter, the activation code converted from hex
     * to bytes. Errors also yield an empty array.
     */
    private byte[] createDataForSendActivationCode() {
        App.printDebugLogToConsole(TAG, "createDataForSendActivationCode() ");

        try {
            UDPPacket_v1 udpPacket = new UDPPacket_v1();

            udpPacket.setPacketType((byte) 5);
            udpPacket.setDecryptedData(new byte[]{0x02});

            Object[] parameters = new Object[]{Converter.byteArrayFromHexString(activationCode)};

            App.printDebugLogToConsole(TAG, "createDataForSendActivationCode() parameters = " + parameters);
            udpPacket.setCommandCode((byte) -15);
            udpPacket.setParameters(parameters);

            SecretKey key = this.workInCurrentWiFi ? secretKeyByControllersIps.get(currentNetDevice.getIpInMasterNetwork()) : curDeviceSessionKey;
            udpPacket.setKeyForDeviceSettings(key);

            return udpPacket.makePacket(false, false);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "createDataForSendActivationCode() Exception = " + e);
            return new byte[]{};
        }
    }

    /**
     * Status-only packet: type 5, leading byte 0x00 and no data.
     */
    private byte[] createDataForStatusRequestOnly() {
        App.printDebugLogToConsole(TAG, "createDataForStatusRequestOnly() ");

        UDPPacket_v1 udpPacket = new UDPPacket_v1();

        udpPacket.setPacketType((byte) 5);
        udpPacket.setDecryptedData(new byte[]{0x00});
        byte data[] = new byte[]{};
        udpPacket.setDataLength(data.length);
        udpPacket.setData(data);

        return udpPacket.makePacket(false, false);
    }

    /**
     * Status plus connection request: the leading byte 0x01 is followed by the phone's certificate
     * bytes. Example: a 300-byte certificate gives 301 bytes. If the certificate cannot be
     * encoded, only the 0x01 byte is sent.
     */
    private byte[] createDataForStatusRequestAndConnectionRequest() {
        App.printDebugLogToConsole(TAG, "createDataForStatusRequestAndConnectionRequest() ");

        UDPPacket_v1 udpPacket = new UDPPacket_v1();

        udpPacket.setPacketType((byte) 5);

        byte[] workCertBytes = getAndroidWorkCertificateBytes();
        byte decryptedData[] = new byte[workCertBytes.length + 1];
        decryptedData[0] = 0x01;
        System.arraycopy(workCertBytes, 0, decryptedData, 1, workCertBytes.length);

        udpPacket.setDecryptedData(decryptedData);
        byte data[] = new byte[]{};
        udpPacket.setDataLength(data.length);
        udpPacket.setData(data);

        return udpPacket.makePacket(false, false);
    }

    /**
     * Returns an empty array if encoding fails.
     */
    private static byte[] getAndroidWorkCertificateBytes() {
        byte[] res = new byte[]{};

        try {
            res = Security.getMobileCertificateBytes(false);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Picks a home SSID. It uses the chosen system's SSID setting if that SSID was seen in the
     * last scan, and otherwise the strongest non-device SSID. Returns null when the result is
     * empty or equals the no-SSID text.
     */
    private WifiConfiguration getDefaultLocalNetworkSSIDbySystemLocalSSID() {
        String systemNameForDefaultNetwork = getSystemNameForDefaultLocalNetwork();
        String ssidForSystem = getSSIDforSystem(systemNameForDefaultNetwork);
        ssidForSystem = allScannedSSID.contains(ssidForSystem) ? ssidForSystem : ssidWithBestSignal;

        return createWiFiConfigurationWithSSID(ssidForSystem);
    }

    /**
     * Tries the connected system, then the system last tried, then the default system, then the
     * first stored one.
     */
    private String getSystemNameForDefaultLocalNetwork() {
        String result = getPreviouslyConnectedSystem();

        if(result.equals(""))
            result = getDefaultSystemName();

        if(result.equals(""))
            result = getFirstSystemNameFromDB();

        return result;
    }

    private String getPreviouslyConnectedSystem() {
        String res = App.getConSystemName();
        if(res.equals(""))
            res = App.getTryConSystemName();

        return res;
    }

    /**
     * With exactly one stored configuration, its system is used. With more, the default system
     * from settings is used only if the use-default setting is on. Otherwise the result is an
     * empty string.
     */
    private String getDefaultSystemName(){
        DBManager dbManager = new DBManager(getApplicationContext());
        String result = "";
        ArrayList<Configuration> configurations = dbManager.getConfigurations();

        if (configurations.size() == 1) {
            Configuration configuration = configurations.get(0);
            result = configuration.getSystem().getName();
        } else {
            SettingsManager settingsManager = new SettingsManager(getBaseContext());
            boolean useDefaultChannel = (boolean) settingsManager.getSettings(SettingsTabs.UseDefaultSystem);
            if(useDefaultChannel)
                result = (String) settingsManager.getSettings(SettingsTabs.DefaultSystem);
        }

        return result;
    }

    /**
     * Takes the system name of the first stored configuration.
     */
    private String getFirstSystemNameFromDB(){
        DBManager dbManager = new DBManager(getApplicationContext());
        String result = "";
        ArrayList<Configuration> configurations = dbManager.getConfigurations();

        Configuration configuration = configurations.get(0);
        result = configuration.getSystem().getName();

        return result;
    }

    /**
     * Goes through all configurations looking for the system name; if a name appears more than
     * once, the last match wins. The SSID comes from that system's settings.
     */
    private String getSSIDforSystem(String systemName) {
        DBManager dbManager = new DBManager(getApplicationContext());
        ArrayList<Configuration> configurations = dbManager.getConfigurations();
        SystemChannel systemChannel = null;

        for (Configuration c : configurations) {
            if (!c.getSystem().getName().equals(systemName))
                continue;

            systemChannel = c.getSystem();
        }

        SettingsManager settingsManager = new SettingsManager(getBaseContext(),systemChannel);

        return (String) settingsManager.getSettings(SettingsTabs.SSID);
    }

    /**
     * Returns null for an empty SSID or for the text that stands for no SSID, so callers treat
     * both as having no default.
     */
    private WifiConfiguration createWiFiConfigurationWithSSID(String ssid){
        WifiConfiguration res = null;

        if(!ssid.equals("") && !ssid.equals(App.getContext().getResources().getString(R.string.prefGateSSIDNoSSID))) {
            res = new WifiConfiguration();
            res.SSID =  ssid;
        }

        return res;
    }

    /**
     * Linear search by MAC; returns the first match or null.
     */
    private NetworkDevice getDeviceByMAC(String deviceMAC, CopyOnWriteArraySet<NetworkDevice> resDevices) {
        for(NetworkDevice networkDevice : resDevices){
            if(networkDevice.getMAC().equals(deviceMAC))
                return networkDevice;
        }

        return null;
    }

    /**
     * Leaves only the device SSID enabled, then connects with PSK to that SSID and MAC. A result
     * of -1 means Failed. Otherwise the state is Connected if the joined BSSID already equals the
     * device MAC, and Connecting if it does not.
     */
    private void tryConnectToDeviceNetwork(NetworkDevice curDevice) {
        disableAllNetworksExceptThisSSID(curDevice.getSsid());
        App.addLog(TAG_LOG+"tryConnectToDeviceNetwork() deviceMAC = "+curDevice.getMAC()+ " call NetworkManager.connectWiFi()");
        int res = NetworkManager.connectWiFi_PSK(App.getContext(), curDevice.getSsid(), "station1m", curDevice.getMAC(), false);
        App.addLog(TAG_LOG+"tryConnectToDeviceNetwork() res = "+res);

        if(res==-1)
            conState = ConnectionState.Failed;
        else
            conState = NetworkManager.getWiFiBSSID(App.getContext()).equals(curDevice.getMAC()) ? ConnectionState.Connected : ConnectionState.Connecting;

        App.addLog(TAG_LOG+"tryConnectToDeviceNetwork() finish, conState = "+conState);

    }

    private void waitingForWiFiConnectionToCurrentDeviceNetwork() throws IOException {
        waitingForWiFiConnection(currentNetDevice.getSsid());
    }

    /**
     * Polls the SSID every 500 ms for up to WIFI_CONNECTION_TIMEOUT, until it equals ssid or the
     * task is cancelled. If no SSID is reported at the start, Wi-Fi is taken to be restarting, and
     * the loop then runs only while the SSID stays empty. It therefore ends at the first network
     * joined, even if that is a different one.
     */
    private void waitingForWiFiConnection(String ssid) throws IOException {
        boolean isConnected = isConnectedToWiFiWithSSID(ssid);
        String curSSID = NetworkManager.getWiFiSSID(context);

        App.addLog(TAG_LOG+"waitingForWiFiConnection() isConnected = "+isConnected+" MAC = "+currentNetDevice.getMAC()+" ssid = "+ssid+" currentTaskCanceled = "+currentTaskCanceled.get() + " curSSID = "+curSSID);

        boolean isHardWiFiResetting = curSSID.equals("");

        long timeLimit = System.currentTimeMillis() + WIFI_CONNECTION_TIMEOUT;
        long curTime = System.currentTimeMillis();

        while (!isConnected && timeLimit > curTime && !currentTaskCanceled.get() && (!isHardWiFiResetting || isHardWiFiResetting && curSSID.equals(""))) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            curSSID = NetworkManager.getWiFiSSID(context);

            App.printDebugLogToConsole(TAG, "waitingForWiFiConnection() curSSID = " + curSSID);
            if (curSSID == "")
                isHardWiFiResetting = true;

            // Exact match, unlike the prefix match in waitingConnectionToSsid.
            isConnected = curSSID.equals(ssid);
            curTime = System.currentTimeMillis();
        }

        App.addLog(TAG_LOG+"waitingForWiFiConnection() after while isConnected = "+isConnected);
    }

    /**
     * Blocks the calling thread for 500 ms, then repeats the current task with a new connector.
     * The retry counter is left unchanged.
     */
    private void restartConnectionToDeviceNetworkWithCurrentTask() {
        App.addLog(TAG_LOG+"restartConnectionToDeviceNetworkWithCurrentTask()");

        try {
            Thread.sleep(RESTART_CONNECTION_TIMEOUT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ConnectorToDeviceNetwork connectorToDeviceNetwork = new ConnectorToDeviceNetwork(currentTaskCode);
        connectorToDeviceNetwork.connectToDeviceNetwork();
    }

    /**
     * Both checks require Wi-Fi to be available before comparing.
     */
    private boolean isConnectedToWiFiWithMAC(String mac) {
        return NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiBSSID(App.getContext()).equals(mac);
    }

    private boolean isConnectedToWiFiWithSSID(String ssid) {
        return NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiSSID(App.getContext()).equals(ssid);
    }

    /**
     * A socket failure is only logged, which leaves udpSocket null. The listener is registered
     * either way.
     */
    private void udpInit(){
        App.addLog(TAG_LOG+"udpInit()");

        try {
            createUDPSocket();
        } catch (SocketException e) {
            App.addLog(TAG_LOG+"udpInit() SocketException = "+e);
            e.printStackTrace();
        }
        udpPacket = new UDPPacket_v1();
        UDPReceiver.getInstance().addReceivingDataListener(this);
    }

    /**
     * The socket is created unbound so address reuse can be set before it binds to the app's UDP
     * port. Broadcast is enabled for the discovery request.
     */
    private void createUDPSocket() throws SocketException {
        udpSocket = new DatagramSocket(null);
        udpSocket.setBroadcast(true);
        udpSocket.setReuseAddress(true);
        udpSocket.bind(new InetSocketAddress(UDPPacket.getMyPort()));
    }

    /**
     * Sends on a daemon thread. It restarts the receiver thread, waits 300 ms, then picks the
     * target: the broadcast address, the device IP in the current Wi-Fi, or the fixed address from
     * NetworkDevice.getIp() when on the device network.
     */
    private void sendUDPCommand(final UDPCommand udpCommand, final boolean broadcast) {
        Thread sendDaemonThread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                UDPReceiver.getInstance().restartReceivingThread();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                byte ip[];
                if(broadcast)
                    ip = NetworkManager.getBroadcastIpForCurNetwork(App.getContext());
                else if(workInCurrentWiFi)
                    ip = Converter.getIpByteArrayFromString(currentNetDevice.getIpInMasterNetwork());
                else
                    ip = NetworkDevice.getIp();

                App.addLog(TAG_LOG + "sendUDPCommand() broadcast = " + broadcast + ", commandCode = " + udpCommand.getCode() + ", ip = " + Arrays.toString(ip) + ", data = " + Converter.bytesToHex(udpCommand.getData()));

                UDPPacket_v1 udpPacket = new UDPPacket_v1();
                udpPacket.setSocket(udpSocket);
                udpPacket.setPacketType(udpCommand.getCode());
                udpPacket.setData(udpCommand.getData());
                // data length without the 25-byte header and the 2-byte CRC
                udpPacket.setDataLength(udpCommand.getDataLength() - 25 - 2);
                udpPacket.sendData(ip, udpCommand.getData());
            }
        });
        sendDaemonThread.start();
    }

    /**
     * Validates and dispatches an incoming datagram. A packet shorter than 27 bytes, the header
     * plus CRC, is dropped. Example: a length field of 10 gives 35 bytes of header and data, and
     * the CRC is read from bytes 35 and 36. The packet is passed on only if a CRC16 over those 35
     * bytes equals the received CRC. A length field larger than the packet throws an index
     * exception, which is logged.
     */
    private void handleUDPPacket(DatagramPacket receivePacket) {
        byte[] clientData;
        byte[] allReceiveData;
        byte[] receiveDataLengthBytes;
        int receiveDataLength;
        byte[] receiveDataCRCBytes;
        int receiveDataCRC;
        CRC16 crc16;

        App.addLog(TAG_LOG+"handleUDPPacket() receivePacket.getData().length = "+receivePacket.getData().length);

        if (receivePacket == null || receivePacket.getData().length < 27)
            return;

        try {
            // Copies only the received part, since the packet buffer can be longer than the
            // datagram.
            allReceiveData = new byte[receivePacket.getLength()];
            System.arraycopy(receivePacket.getData(), receivePacket.getOffset(), allReceiveData, 0, receivePacket.getLength());

            App.printDebugLogToConsole(TAG, "handleUDPPacket() allReceiveData = " + Converter.bytesToHex(allReceiveData));

            // data length is stored in bytes 23-24, the header is 25 bytes long
            receiveDataLengthBytes = new byte[2];
            System.arraycopy(allReceiveData, 23, receiveDataLengthBytes, 0, 2);
            receiveDataLength = Converter.byteArrayToInt(receiveDataLengthBytes, false);
            App.printDebugLogToConsole(TAG, "handleUDPPacket() receiveDataLength = " + receiveDataLength);
            // Header and data only; the two bytes after them hold the CRC.
            clientData = new byte[receiveDataLength + 25];
            System.arraycopy(allReceiveData, 0, clientData, 0, clientData.length);

            receiveDataCRCBytes = new byte[2];
            System.arraycopy(allReceiveData, clientData.length, receiveDataCRCBytes, 0, 2);
            App.printDebugLogToConsole(TAG, "handleUDPPacket() receiveDataCRCBytes = " + Converter.bytesToHex(receiveDataCRCBytes));

            receiveDataCRC = Converter.byteArrayToInt(receiveDataCRCBytes, false);

            crc16 = new CRC16();
            crc16.update(clientData, 0, clientData.length);
            if (crc16.getValue() == receiveDataCRC) {
                // InetAddress.toString gives '/a.b.c.d' when there is no host name, so the first
                // character is dropped.
                String ip = receivePacket.getAddress().toString().substring(1);
                App.addLog(TAG_LOG+"handleUDPPacket() ip = "+ip+", allReceiveData = "+Converter.bytesToHex(allReceiveData));
                handleNetworkDeviceData(allReceiveData, ip);
            } else{
                App.addLog(TAG_LOG+"handleUDPPacket() CRC failed from ip = "+receivePacket.getAddress());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            App.addLog(TAG_LOG+"handleUDPPacket() CRC failed from ip = "+receivePacket.getAddress());
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            App.addLog(TAG_LOG+"handleUDPPacket() ip = "+receivePacket.getAddress()+" IndexOutOfBoundsException e = "+e);
            e.printStackTrace();
        }
    }

    /**
     * Byte 1 is the packet type and byte 2 the client type; only client types 1 and 3 are handled.
     * Any accepted packet marks the task as answered. Request type 0 then goes to the status
     * handler, 1 to the connection-request handler and 2 to the encrypted-command handler; other
     * types are ignored.
     */
    private void handleNetworkDeviceData(byte[] data, String ip) {
        if(data==null)
            return;

        byte packetType = data[1];
        byte clientType = data[2];
        App.printDebugLogToConsole(TAG, "handleNetworkDeviceData() packetType = " + packetType + ", clientType = " + clientType + ", ip = " + ip);

        switch (clientType) {
            case 1:
            case 3:
                break;

            default:
                App.addLog(TAG_LOG+"handleNetworkDeviceData() client type is FAILED, return (clientType = "+clientType+")");
                return;
        }

        byte requestType = UDPPacket_v1.getRequestTypeForPacketTypeDeviceSettings(data);
        App.printDebugLogToConsole(TAG, "handleNetworkDeviceData() requestType = " + requestType);

        // Set before the request type is checked, so even an unknown request type ends the send
        // thread's wait.
        gotAnswerForCurrentTask = true;

        switch (requestType){
            case 0:
                handleControllerAnswerStatus(data, ip);
                break;
            case 1:
                handleControllerAnswerConnectionRequest(data, ip);
                break;
            case 2:
                handleControllerAnswerCommandsEncryptedAes(data, ip);
                break;
        }
    }

    /**
     * Reads hardware version, firmware version and state from the answer. In the current Wi-Fi,
     * each new IP becomes a new device. On a device network, an Undefined status triggers one
     * retry while retries are allowed. Otherwise the current device gets the status and key flag,
     * the listed copy is updated and redrawn, and isDeviceInfoReceived is set only when the status
     * is not Undefined.
     */
    private void handleControllerAnswerStatus(byte[] data, String ip) {
        int hardwareVersion = UDPPacket_v1.getControllerHardwareVersionForPacketTypeDeviceSettings(data);
        String controllerTitle = ControllersHelper.getControllerTitleByHardwareType(hardwareVersion);
        int firmwareVersion = UDPPacket_v1.getControllerFirmwareVersionForPacketTypeDeviceSettings(data);
        byte returnedStatus = UDPPacket_v1.getControllerStateForPacketTypeDeviceSettings(data);

        App.printDebugLogToConsole(TAG, "handleControllerAnswerStatus() controllerTitle = " + controllerTitle + "(hardware = " + hardwareVersion + "), firmware = " + firmwareVersion + ", status = " + returnedStatus);

        boolean isSystemKeySet = ControllersHelper.isSystemPasswordSet(returnedStatus);
        App.printDebugLogToConsole(TAG, "handleControllerAnswerStatus() isSystemPasswordSet = " + isSystemKeySet
                        + ", isHomeNetworkSet = " + ControllersHelper.isHomeNetworkSet(returnedStatus)
                        + ", isConnectedToHomeNetwork = " + ControllersHelper.isConnectedToHomeNetwork(returnedStatus)
                        + ", isHomeNetworkNotFound = " + ControllersHelper.isHomeNetworkNotFound(returnedStatus)
                        + ", isWrongPasswordOfNetwork = " + ControllersHelper.isWrongPasswordOfNetwork(returnedStatus)
        );
        NetworkDevice.Status devicePassStatusCode = ControllersHelper.getStatus(returnedStatus);

        if (workInCurrentWiFi) {
            // Broadcast answers arrive once per device; a device already known by its IP is not
            // added again.
            if (!ControllersHelper.isControllerWithIpInMasterNetwork(devices, ip)) {
                NetworkDevice networkDevice = new NetworkDevice();
                networkDevice.setName(controllerTitle);
                networkDevice.setIpInMasterNetwork(ip);
                networkDevice.setType(ControllerType.getTypeByHardwareVersion(hardwareVersion));
                networkDevice.setStatus(devicePassStatusCode);
                networkDevice.setIsSystemKey(isSystemKeySet);
                App.printDebugLogToConsole(TAG, "handleControllerAnswerStatus() add new controller = " + networkDevice.getType() + ", ip = " + ip);
                devices.add(networkDevice);
            }
        }else {
            App.printDebugLogToConsole(TAG, "handleControllerAnswerStatus() deviceStatus = " + devicePassStatusCode);
            if (devicePassStatusCode == NetworkDevice.Status.Undefined && reconnectToDeviceAttemptsCount.get() < RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT && needTryReconnect){
                App.addLog(TAG_LOG + "handleControllerAnswerStatus() reconnectToDeviceAttemptsCount = "+reconnectToDeviceAttemptsCount.get()+", needTryReconnect = "+needTryReconnect+", call restartConnectionToDeviceNetworkWithCurrentTask()");
                reconnectToDeviceAttemptsCount.incrementAndGet();
                restartConnectionToDeviceNetworkWithCurrentTask();
            }else {
                // With exactly one device the phone stays on that device's network; otherwise the
                // default network is restored.
                if(devices==null || devices.size()!=1)
                    connectToDefaultWiFi();
                connectionDialogDismiss();
                currentNetDevice.setStatus(devicePassStatusCode);
                App.printDebugLogToConsole(TAG, "handleControllerAnswerStatus() deviceStatus = " + devicePassStatusCode);
                currentNetDevice.setIsSystemKey(isSystemKeySet);
                updateNetDeviceStatusAndIpInDevices_Udp(currentNetDevice);
                isDeviceInfoReceived = (devicePassStatusCode != NetworkDevice.Status.Undefined);
                // Appends ' - title' to the name once, which getNetworkDeviceTitleForShowing later
                // shows after the SSID.
                addDeviceTitleToDeviceName_Udp(controllerTitle);
                App.printDebugLogToConsole(TAG, "handleControllerAnswerStatus() call showNetworkDevices()");
                showNetworkDevices(devices);
            }
        }
    }

    /**
     * The answer carries both a status and a key. The status is handled first. The key is then
     * stored for this IP in the current Wi-Fi, or kept as the session key, and any pending send of
     * network data or activation code resumes. A null key is logged and stored as is, so the
     * resumed task requests a key again.
     */
    private void handleControllerAnswerConnectionRequest(byte[] data, String ip) {
        App.printDebugLogToConsole(TAG, "handleControllerAnswerConnectionRequest() ");

        handleControllerAnswerStatus(data, ip);

        SecretKey key = UDPPacket_v1.getSecretKeyForDeviceSetting(data);
        if(workInCurrentWiFi)
            secretKeyByControllersIps.put(ip, key);
        else
            curDeviceSessionKey = key;

        if(key == null)
            App.addLog(TAG_LOG + "handleControllerAnswerConnectionRequest() key is NULL");

        App.printDebugLogToConsole(TAG, "handleControllerAnswerConnectionRequest() codeOfTaskAfterGetDeviceSessionKey = " + codeOfTaskAfterGetDeviceSessionKey);
        switch (codeOfTaskAfterGetDeviceSessionKey){
            case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                sendMasterNetworkDataToNetworkDevice();
                break;

            case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                sendActivationCode();
                break;
        }
    }

    /**
     * After handling the status part, decrypts the payload with the key for the current mode,
     * passes the plain bytes to UDPPacket_v1 and shows a success toast. It stops early if there is
     * no key. In every other case the key is removed afterwards, so the next task starts with a
     * new key request.
     */
    private void handleControllerAnswerCommandsEncryptedAes(byte[] data, String ip) {
        handleControllerAnswerStatus(data, ip);

        boolean keyIsNotSet = ((!workInCurrentWiFi && curDeviceSessionKey == null) || (workInCurrentWiFi && secretKeyByControllersIps.get(currentNetDevice.getIpInMasterNetwork()) == null));
        if(keyIsNotSet) {
            App.addLog(TAG_LOG + "handleControllerAnswerCommandsEncryptedAes() key == NULL");
            return;
        }

        try {
            byte[] encryptedData = UDPPacket_v1.getEncryptedDataFromAnswerForDeviceSettings(data, false);
            App.printDebugLogToConsole(TAG, "handleControllerAnswerCommandsEncryptedAes() encryptedData = " + Converter.bytesToHex(encryptedData));

            SettingsManager settingsManager = new SettingsManager(App.getContext());
            boolean encryptionEnabled = (boolean) settingsManager.getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security != null ? DataFacade.security : new Security(App.getContext(), encryptionEnabled);

            byte[] decryptedData = security.synch_decrypt(encryptedData, workInCurrentWiFi ? secretKeyByControllersIps.get(currentNetDevice.getIpInMasterNetwork()) : curDeviceSessionKey);
            App.printDebugLogToConsole(TAG, "handleControllerAnswerCommandsEncryptedAes() decryptedData = " + Converter.bytesToHex(decryptedData));

            UDPPacket_v1 udpPacket = new UDPPacket_v1();
            udpPacket.handleCommandOfDeviceSettings(decryptedData);

            MivoLinNotificationManager.showSuccessToast(App.getContext(), getString(R.string.netDevices_task_sent));
            stopDialog();
        }catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "handleControllerAnswerCommandsEncryptedAes() Exception = "+e);
        }

        secretKeyByControllersIps.remove(currentNetDevice.getIpInMasterNetwork());
        curDeviceSessionKey = null;
    }

    /**
     * Copies status and home-network IP into the first listed device with the same MAC. Creates
     * the list if it is null.
     */
    private void updateNetDeviceStatusAndIpInDevices_Udp(NetworkDevice curNetDevice) {
        if(curNetDevice == null)
            return;
        if(devices == null)
            devices = new CopyOnWriteArraySet<>();

        for(NetworkDevice networkDevice : devices){
            if(networkDevice.getMAC().equals(curNetDevice.getMAC())){
                networkDevice.setStatus(curNetDevice.getStatus());
                networkDevice.setIpInMasterNetwork(curNetDevice.getIpInMasterNetwork());
                break;
            }
        }
    }

    /**
     * Skipped when the title is empty or already in the name. Example: 'Dev' with title 'Relay'
     * becomes 'Dev - Relay'.
     */
    private void addDeviceTitleToDeviceName_Udp(String controllerTitle) {
        if(controllerTitle.equals("") || currentNetDevice.getName().contains(controllerTitle) )
            return;

        currentNetDevice.setName(currentNetDevice.getName()+" - "+controllerTitle);
    }

    /**
     * Choosing to wait, which is also the default result 0, resets retries and restarts the task.
     * Cancelling releases the device-info wait and restores the default network.
     */
    private void onWaitingDeviceNetworkConnectionDialogDismissed() {

        userSetWaitConnection = this.waitingDeviceNetworkConnectionDialog.getResult() == WaitingDeviceNetworkConnectionDialog.RESULT_WAIT_CONNECTION;
        App.addLog(TAG_LOG + "onWaitingDeviceNetworkConnectionDialogDismissed() userSetWaitConnection = " + userSetWaitConnection);

        if(!userSetWaitConnection) {
            isDeviceInfoReceived = true;
            connectToDefaultWiFi();
        }else {
            reconnectToDeviceAttemptsCount = new AtomicInteger(0);
            restartConnectionToDeviceNetworkWithCurrentTask();
        }
    }

    /**
     * Packet type and full packet bytes passed from DataSenderToNetworkDevice to sendUDPCommand.
     * getDataLength returns the whole array length; sendUDPCommand subtracts 27 header and CRC
     * bytes from it.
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
     * Joins the device's own access point when needed, then runs the task given by the code. A new
     * instance is created for each attempt and each restart.
     */
    private class ConnectorToDeviceNetwork{

        private byte codeOfCommandAfterConnection = 0;

        public ConnectorToDeviceNetwork(byte codeOfCommandAfterConnection) {
            this.codeOfCommandAfterConnection = codeOfCommandAfterConnection;
        }

        /**
         * Runs the task at once in the current Wi-Fi, or when the device SSID is already joined.
         * Otherwise it shows the connecting dialog, or reuses it and reruns its wait if it is
         * still showing, and starts the join on a daemon thread. The dialog's show listener starts
         * the wait that follows.
         */
        private void connectToDeviceNetwork() {
            App.printDebugLogToConsole(TAG, "connectToDeviceNetwork() workInCurrentWiFi = " + workInCurrentWiFi + ", isConnectingToCurrentDeviceNetwork() = " + isConnectingToCurrentDeviceNetwork());
            if (workInCurrentWiFi || isConnectingToCurrentDeviceNetwork()) {
                App.printDebugLogToConsole(TAG, "connectToDeviceNetwork() call doTaskAfterConnection()");
                doTaskAfterConnection();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopDialog();
                            if(connectingToDeviceNetworkCircleDialog != null && connectingToDeviceNetworkCircleDialog.isShowing()){
                                currentTaskCanceled.set(false);
                                onConnectingToDeviceNetworkCircleDialogShown();
                            }else {
                                connectingToDeviceNetworkCircleDialog = new ConnectingToDeviceNetworkCircleDialog(thisActivity);
                                connectingToDeviceNetworkCircleDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Checked again because the connection may have formed in the meantime. The old
                // session key is dropped before joining.
                if(!isConnectingToCurrentDeviceNetwork()) {
                    curDeviceSessionKey = null;
                    Thread tryConnectDaemonThread = new DaemonThread(new Runnable() {
                        @Override
                        public void run() {
                            tryConnectToDeviceNetwork(currentNetDevice);
                        }
                    });
                    tryConnectDaemonThread.start();
                }
            }
        }

        /**
         * Progress dialog for the join. Showing it starts the wait; cancelling it dismisses it and
         * cancels the task.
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
                        currentTaskCanceled.set(false);
                        onConnectingToDeviceNetworkCircleDialogShown();
                    }
                });
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        connectionDialogDismiss();
                        currentTaskCanceled.set(true);
                    }
                });
            }
        }

        /**
         * On a daemon thread, waits for the device SSID and runs the task if it was joined and not
         * cancelled. If not joined and a retry is left, Wi-Fi is switched off and on and the task
         * restarts with one retry counted. Otherwise the device is marked Undefined, an error is
         * shown for any task other than the status query, keys are dropped, and
         * isDeviceInfoReceived is set so the device loop moves on.
         */
        private void onConnectingToDeviceNetworkCircleDialogShown() {
            Thread connectingToDeviceNetworkCircleDialogThread = new DaemonThread(new Runnable() {
                @Override
                public void run() {
                    App.printDebugLogToConsole(TAG, "onConnectingToDeviceNetworkCircleDialogShown() start");

                    boolean connectedToDeviceNetwork = false;
                    try {
                        waitingForWiFiConnectionToCurrentDeviceNetwork();
                        connectedToDeviceNetwork = isConnectingToCurrentDeviceNetwork() && (!currentTaskCanceled.get());
                    } catch (IOException e) {
                        e.printStackTrace();
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() IOException = "+e);

                        stopDialog();

                        try{
                            if(waitingDeviceNetworkConnectionDialog != null)
                                waitingDeviceNetworkConnectionDialog.dismiss();
                        }catch (Exception ex){
                            App.addLog(TAG_LOG+"onConnectingToDeviceNetworkCircleDialogShown() waitingDeviceNetworkConnectionDialog Exception = "+ex);
                            ex.printStackTrace();
                        }

                        waitingDeviceNetworkConnectionDialog = new WaitingDeviceNetworkConnectionDialog();
                        waitingDeviceNetworkConnectionDialog.show();
                    }

                    // A cancel during the wait ends here, with no retry and no error.
                    if (currentTaskCanceled.get())
                        return;

                    App.printDebugLogToConsole(TAG, "onConnectingToDeviceNetworkCircleDialogShown() connectedToDeviceNetwork = " + connectedToDeviceNetwork);
                    if (connectedToDeviceNetwork) {
                        App.printDebugLogToConsole(TAG, "onConnectingToDeviceNetworkCircleDialogShown() call doTaskAfterConnection()");
                        doTaskAfterConnection();
                    } else if (reconnectToDeviceAttemptsCount.get() < RECONNECT_TO_DEVICE_ATTEMPTS_MAX_COUNT && needTryReconnect) {
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() call wifiOnOffOn()");
                        wifiOnOffOn();
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() after wifiOnOffOn() reconnectToDeviceAttemptsCount = " + reconnectToDeviceAttemptsCount.get());
                        reconnectToDeviceAttemptsCount.incrementAndGet();
                        App.addLog(TAG_LOG + "onConnectingToDeviceNetworkCircleDialogShown() call restartConnectionToDeviceNetworkWithCurrentTask() for task = " + currentTaskCode);
                        restartConnectionToDeviceNetworkWithCurrentTask();
                    } else {
                        currentNetDevice.setStatus(NetworkDevice.Status.Undefined);
                        App.printDebugLogToConsole(TAG, "onConnectingToDeviceNetworkCircleDialogShown() reconnectToDeviceAttemptsCount.get() = " + reconnectToDeviceAttemptsCount.get() + " needTryReconnect = " + needTryReconnect + " currentTaskCode = " + currentTaskCode);
                        if(currentTaskCode != CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS) {
                            String errTitle = context.getResources().getString(R.string.NetDevices_Task_Failed);
                            showErrToast(errTitle);
                            stopDialog();
                            secretKeyByControllersIps.remove(currentNetDevice.getIpInMasterNetwork());
                            curDeviceSessionKey = null;
                        }

                        isDeviceInfoReceived = true;
                        connectionDialogDismiss();
                    }
                }
            });

            connectingToDeviceNetworkCircleDialogThread.start();
        }

        /**
         * True once the joined SSID equals the device SSID exactly.
         */
        private boolean isConnectingToCurrentDeviceNetwork(){
            return isConnectedToWiFiWithSSID(currentNetDevice.getSsid());
        }

        /**
         * Dispatches the stored code; an unknown code does nothing.
         */
        private void doTaskAfterConnection() {
            App.printDebugLogToConsole(TAG, "doTaskAfterConnection() codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            switch (codeOfCommandAfterConnection){
                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    sendMasterNetworkDataToNetworkDevice();
                    break;

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    sendDeviceStatusRequest();
                    break;

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST:
                    sendDeviceStatusRequestWithConnectionRequest();
                    break;

                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    sendActivationCode();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the packet for one task, sends it and waits for an answer, reporting failure if none
     * comes.
     */
    private class DataSenderToNetworkDevice{

        private UDPCommand udpCommand;
        private byte codeOfCommandAfterConnection = 0;

        public DataSenderToNetworkDevice(byte codeOfCommandAfterConnection) {
            this.codeOfCommandAfterConnection = codeOfCommandAfterConnection;
        }

        private void sendRequestToNetworkDevice() {
            App.printDebugLogToConsole(TAG, "sendRequestToNetworkDevice() ");
            udpCommand = createUdpCommandForCurNetDeviceByCurrentTaskCode();
            startSendingDataThread();
        }

        /**
         * Shows the sending dialog unless one is already open. Then, on a daemon thread: on a
         * device network it waits up to 60 s for an SSID that begins with the prefix and the MAC
         * (MAC aa:bb:cc:01:02:03 gives the prefix plus '_AABBCC010203'). It sends only once that
         * SSID is joined, then waits for the answer. If no answer comes, it shows an error, drops
         * keys and sets isDeviceInfoReceived.
         */
        private void startSendingDataThread() {
            App.printDebugLogToConsole(TAG, "startSendingDataThread() start, codeOfCommandAfterConnection = " + codeOfCommandAfterConnection);
            if (dialog == null || !dialog.isShowing())
                showCircleDialog(App.getContext().getString(R.string.NetDevices_Data_Sending));

            Thread sendingDataDaemonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reset at every send so the answer handlers may retry again.
                    needTryReconnect = true;
                    App.printDebugLogToConsole(TAG, "startSendingDataThread() workInCurrentWiFi = " + workInCurrentWiFi);
                    String connectedSsid = "";
                    if(!workInCurrentWiFi) {
                        connectedSsid = "STATION1M_" + currentNetDevice.getMAC().toUpperCase().replace(":", "");
                        waitingConnectionToSsid(connectedSsid);
                    }

                    gotAnswerForCurrentTask = false;
                    // In the current Wi-Fi connectedSsid stays empty, and indexOf of an empty
                    // string is 0, so the check passes whatever SSID is joined.
                    if(workInCurrentWiFi || NetworkManager.getWiFiSSID(App.getContext()).indexOf(connectedSsid) == 0) {
                        sendUDPCommand(udpCommand, false);
                        // udpCommand's code is always packet type 5, which never equals 4. The 10
                        // s wait therefore applies only while a key request is pending; other
                        // sends wait 2 s.
                        waitingUdpAnswer(codeOfTaskAfterGetDeviceSessionKey == CODE_UNDEFINED ? udpCommand.getCode() : CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST);
                    }

                    if(!gotAnswerForCurrentTask) {
                        connectionDialogDismiss();
                        isDeviceInfoReceived = true;
                        String err = context.getResources().getString(R.string.NetDevices_Task_Failed);
                        showErrToast(err);
                        stopDialog();
                        secretKeyByControllersIps.remove(currentNetDevice.getIpInMasterNetwork());
                        curDeviceSessionKey = null;
                    }

                }
            });
            sendingDataDaemonThread.setDaemon(true);
            sendingDataDaemonThread.start();
        }

        /**
         * Polls every 50 ms for up to 60000 ms, until the joined SSID starts with the given text
         * or the task is cancelled.
         */
        private void waitingConnectionToSsid(String ssidWithoutHardware) {
            App.printDebugLogToConsole(TAG, "waitingConnectionToSsid() start, ssidWithoutHardware = " + ssidWithoutHardware);
            long timeLimit = System.currentTimeMillis() + 60000;
            long curTime = System.currentTimeMillis();

            String connectedSsid = NetworkManager.getWiFiSSID(App.getContext());
            while (timeLimit > curTime && !currentTaskCanceled.get() && connectedSsid.indexOf(ssidWithoutHardware) != 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                curTime = System.currentTimeMillis();
                connectedSsid = NetworkManager.getWiFiSSID(App.getContext());
            }

            App.printDebugLogToConsole(TAG, "waitingConnectionToSsid() finish, connectedSsid = " + NetworkManager.getWiFiSSID(App.getContext()));
        }

        /**
         * Polls every 5 ms until an answer arrives, the task is cancelled, or the limit passes:
         * 10000 ms for code 4 and 2000 ms for any other code.
         */
        private void waitingUdpAnswer(byte codeOfCommand) {
            App.printDebugLogToConsole(TAG, "waitingUdpAnswer() start, commandCode = " + codeOfCommand);
            int waitingInterval = (codeOfCommand == CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST ? 10000 : 2000);
            long timeLimit = System.currentTimeMillis() + waitingInterval;
            long curTime = System.currentTimeMillis();

            while (timeLimit > curTime && !currentTaskCanceled.get() && !gotAnswerForCurrentTask) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                curTime = System.currentTimeMillis();
            }

            App.printDebugLogToConsole(TAG, "waitingUdpAnswer() finish");
        }

        /**
         * Every command is packet type 5; only the data differs by task.
         */
        private UDPCommand createUdpCommandForCurNetDeviceByCurrentTaskCode() {
            byte code = (byte) 5;
            byte data[] = createDataForUdpCommand();

            return new UDPCommand(code, data);
        }

        /**
         * Maps the task code to a packet builder. An unknown code gives an empty array.
         */
        private byte[] createDataForUdpCommand() {

            switch (codeOfCommandAfterConnection){
                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS:
                    return createDataForStatusRequestOnly();

                case CODE_OF_TASK_AFTER_CONNECTION_SEND_MASTER_NETWORK_DATA:
                    return createDataForSendHomeNetworkData();

                case CODE_OF_TASK_AFTER_CONNECTION_SEND_ACTIVATION_CODE:
                    return createDataForSendActivationCode();

                case CODE_OF_TASK_AFTER_CONNECTION_GET_DEVICE_STATUS_WITH_CONNECTION_REQUEST:
                    return createDataForStatusRequestAndConnectionRequest();

                default:
                    return new byte[]{};
            }
        }
    }

    /**
     * Alert asking whether to keep waiting for the device network.
     * onWaitingDeviceNetworkConnectionDialogDismissed reads its result after it is dismissed.
     */
    private class WaitingDeviceNetworkConnectionDialog{

        public static final int RESULT_WAIT_CONNECTION = 0;
        public static final int RESULT_RESET_CONNECTION = 1;

        private AlertDialog waitingDeviceNetworkConnectionDialog;
        private AlertDialog.Builder waitingDeviceNetworkConnectionDialogBuilder;
        /**
         * Starts at 0, which equals RESULT_WAIT_CONNECTION, so a dismissal without a button press
         * counts as waiting.
         */
        private int result;

        /**
         * Built and shown on the UI thread, because it is called from a worker thread.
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

        /**
         * Errors, such as the dialog not having been created yet, are logged.
         */
        public void dismiss() {
            try {
                waitingDeviceNetworkConnectionDialog.dismiss();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "WaitingDeviceNetworkConnectionDialog dismiss() Exception = "+e);
                e.printStackTrace();
            }
        }

        /**
         * The dismiss listener hands control back to the activity, which reads result there.
         */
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
                    .setMessage(context.getResources().getString(R.string.NetDevices_Master_Waiting_Device_Network_Connection_Text) + " " + currentNetDevice.getMAC())
                    .setPositiveButton(context.getResources().getString(R.string.NetDevices_Waiting_Master_Network_Connection_Dialog_Button_Positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            App.addLog(TAG_LOG + "waitingDeviceNetworkConnectionDialog user clicked WAIT");
                            result = RESULT_WAIT_CONNECTION;
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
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
     * Collects the SSID, password, and DHCP or static address for the device's home network. The
     * getters return the values after the dialog closes.
     */
    private class MasterNetworkDataDialog{

        private AlertDialog masterNetworkDataDialog;
        private AlertDialog.Builder masterNetworkDataDialogBuilder;

        private TextView tvMasterNetworkSSID;
        private Spinner spMasterNetworkSSID;
        private TextView tvMasterNetworkPassword;
        private EditText etMasterNetworkPassword;
        private CheckBox chbUseDhcp;
        private LinearLayout llStaticIp;
        private LinearLayout llNetMask;
        private EditText etStaticIp;
        private EditText etNetMask;
        private CheckBox chbMasterNetworkPasswordToggle;

        private LinearLayout masterNetworkDataDialogLayout;

        /**
         * These defaults remain if the dialog closes without a valid positive press.
         */
        private String networkSSID = "";
        private String networkPassword = "";
        private String staticIp = "0.0.0.0";
        private String netMask = "0.0.0.0";

        public String getSSID() {
            return this.networkSSID;
        }

        public String getPassword() {
            return this.networkPassword;
        }

        public String getStaticIp() {
            return this.staticIp;
        }

        public String getNetMask() {
            return this.netMask;
        }

        public void dismiss() {
            try {
                masterNetworkDataDialog.dismiss();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "MasterNetworkDataDialog dismiss() Exception = "+e);
                e.printStackTrace();
            }
        }

        /**
         * Closes the shared progress dialog first; the new dialog is built from scratch each time.
         */
        public void show() {
            stopDialog();
            createMasterNetworkDialog();
            masterNetworkDataDialog.show();
        }

        /**
         * Adds the views top to bottom in display order. After show, it replaces the positive
         * button's handler so a format error keeps the dialog open. The dismiss listener starts
         * the task, and the soft keyboard is requested visible.
         */
        private void createMasterNetworkDialog() {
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
            masterNetworkDataDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // With DHCP, the address and mask are sent as 0.0.0.0. Otherwise both
                            // fields must match the IP pattern before the dialog closes.
                            if (chbUseDhcp.isChecked()) {
                                setMasterNetworkData(spMasterNetworkSSID.getSelectedItem().toString(), etMasterNetworkPassword.getText().toString());
                                setStaticIpAndNetMaskData("0.0.0.0", "0.0.0.0");
                                masterNetworkDataDialog.dismiss();

                            }else if(!isStaticIpFormatCorrect()) {
                                MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getString(R.string.netDevices_static_ip_format_incorrect));

                            }else if(!isNetMaskFormatCorrect()) {
                                MivoLinNotificationManager.showErrToast(App.getContext(), App.getContext().getString(R.string.netDevices_net_mask_format_incorrect));

                            }else {
                                setMasterNetworkData(spMasterNetworkSSID.getSelectedItem().toString(), etMasterNetworkPassword.getText().toString());
                                setStaticIpAndNetMaskData(etStaticIp.getText().toString(), etNetMask.getText().toString());
                                masterNetworkDataDialog.dismiss();
                            }
                        }
                    });
                }
            });

            masterNetworkDataDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onMasterNetworkDataForNetworkDeviceInputted();
                }
            });

            masterNetworkDataDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        private void createMasterNetworkDataDialogLayout() {
            int layoutPadding = (int) context.getResources().getDimension(R.dimen.layout_padding_small);

            masterNetworkDataDialogLayout = new LinearLayout(context);
            masterNetworkDataDialogLayout.setOrientation(LinearLayout.VERTICAL);
            masterNetworkDataDialogLayout.setPadding(layoutPadding, layoutPadding, layoutPadding, layoutPadding);
        }

        private void createMasterNetworkDialogSSIDTitle() {
            tvMasterNetworkSSID = new TextView(context);
            tvMasterNetworkSSID.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_SSID));
        }

        /**
         * Index 0 is the manual-entry prompt, followed by scanned non-device SSIDs ordered by
         * signal. If there are no scan results, the last SSIDs scanned by NetworkManager are used.
         * The initial selection is the default network's SSID, or index 1 if that SSID is not
         * listed.
         */
        private void createMasterNetworkDialogSSIDSpinner(){
            ArrayList<String> ssids = new ArrayList<>();
            ssids.add(ssidUserInput);
            ssids.addAll(getSortedSsidBySignalLevelWihoutNetDevicesSSID());

            if(ssids.size() == 1)
                ssids.addAll(NetworkManager.getLastScannedSsids(App.getContext()));

            spMasterNetworkSSID = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ssids);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMasterNetworkSSID.setAdapter(adapter);
            int selectedPosition = getHomeNetworkSsidPosition(getStartValueOfSSID(), ssids);
            spMasterNetworkSSID.setSelection(selectedPosition);
            spMasterNetworkSSID.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Hides the soft keyboard when a tap is released. Returning false lets the
                    // spinner still open.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    return false;
                }
            });

            spMasterNetworkSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the prompt at index 0 opens the manual SSID dialog.
                    if (position == 0)
                        showInputHomeNetworkSsidManuallyDialog();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            decorSpinnerMasterNetworkSSID();
        }

        /**
         * The typed SSID goes to onHomeNetworkSsidInputtedManually. Cancel passes an empty string,
         * which only rebuilds the list.
         */
        private void showInputHomeNetworkSsidManuallyDialog() {
            String title = getResources().getString(R.string.netDevices_dialog_ssid_input_manually_title);
            String message = getResources().getString(R.string.netDevices_dialog_ssid_input_manually_message);

            final EditText etSsid = new EditText(thisActivity);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(true);

            dialog.setPositiveButton(context.getResources().getString(R.string.apply), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    onHomeNetworkSsidInputtedManually(etSsid.getText().toString());
                    dlg.dismiss();
                }
            });

            dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    onHomeNetworkSsidInputtedManually("");
                    dlg.dismiss();
                }
            });

            AlertDialog alertDialog = dialog.create();
            alertDialog.setView(etSsid);
            alertDialog.show();
        }

        /**
         * Adds a new non-empty SSID once, rebuilds the spinner as prompt, typed SSIDs, then
         * scanned ones, and selects the typed SSID.
         */
        private void onHomeNetworkSsidInputtedManually(String ssid) {
            if(!ssid.equals("") && !ssidInputtedManually.contains(ssid))
                ssidInputtedManually.add(ssid);

            ArrayList<String> ssids = getSortedSsidBySignalLevelWihoutNetDevicesSSID();

            if(ssids.size() == 0)
                ssids = NetworkManager.getLastScannedSsids(App.getContext());

            updateSsidsInSpinner(ssids);

            if(!ssid.equals("")) {
                int selectedPosition = getHomeNetworkSsidPosition(ssid, adapterSsids);
                spMasterNetworkSSID.setSelection(selectedPosition);
            }
        }

        /**
         * Replaces the adapter rather than editing it; the selection moves to index 1 if there is
         * one.
         */
        private void updateSsidsInSpinner(ArrayList<String> ssids) {
            initAdapterSsids();
            adapterSsids.addAll(ssids);
            setAdapterForSsidSpinner();
        }

        protected void initAdapterSsids() {
            adapterSsids = new ArrayList<>();
            adapterSsids.add(ssidUserInput);
            adapterSsids.addAll(ssidInputtedManually);
        }

        private void setAdapterForSsidSpinner(){
            ssidAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, adapterSsids);
            ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMasterNetworkSSID.setAdapter(ssidAdapter);
            spMasterNetworkSSID.setSelection(adapterSsids.size() <= 1 ? 0 : 1);
        }

        /**
         * Index 0 is the prompt and is never returned for a list of two or more items. Example:
         * for [prompt, A, B], B gives 2 and an unknown SSID gives 1. A list holding only the
         * prompt gives 0.
         */
        private int getHomeNetworkSsidPosition(String ssidForSearching, ArrayList<String> ssidsIntoSpinner) {
            if(ssidsIntoSpinner.size()<2)
                return 0;

            for(int i=1; i<ssidsIntoSpinner.size(); i++){
                if(ssidForSearching.equals(ssidsIntoSpinner.get(i)))
                    return i;
            }

            return 1;
        }

        private void decorSpinnerMasterNetworkSSID() {
            int layoutMarginPx = (int) context.getResources().getDimension(R.dimen.layout_margin_small);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, layoutMarginPx, 0, layoutMarginPx);
            spMasterNetworkSSID.setLayoutParams(layoutParams);
        }

        /**
         * Selection sort by signal on a copy. Each pass takes the strongest remaining result and
         * keeps its SSID unless it is empty or a device network. Example: levels 80 for A, 40 for
         * B and 60 for a device give A, B. An SSID seen from several access points appears once
         * per result.
         */
        private ArrayList<String> getSortedSsidBySignalLevelWihoutNetDevicesSSID() {
            ArrayList<String> res = new ArrayList<>();
            ArrayList<ScanResult> allScanResultsCopy = new ArrayList<>();
            allScanResultsCopy.addAll(allScanResults);

            while (allScanResultsCopy.size()>0){
                int bestSignalLevel = Integer.MIN_VALUE;
                String bestSignalLevelSsid = "";
                int bestSignalLevelPos = -1;

                for(int i=0; i< allScanResultsCopy.size(); i++) {
                    ScanResult scanResult = allScanResultsCopy.get(i);
                    int signalLevel = WifiManager.calculateSignalLevel(scanResult.level, 101);
                    if(signalLevel > bestSignalLevel){
                        bestSignalLevel = signalLevel;
                        bestSignalLevelSsid = scanResult.SSID;
                        bestSignalLevelPos = i;
                    }
                }

                // The strongest entry is removed on every pass, so the loop ends after one pass
                // per result.
                allScanResultsCopy.remove(bestSignalLevelPos);

                if(!NetworkDevice.isSsidOfNetworkDevice(bestSignalLevelSsid) && !bestSignalLevelSsid.equals(""))
                    res.add(bestSignalLevelSsid);
            }

            return res;
        }

        /**
         * Quotes are removed because WifiInfo reports SSIDs in quotes while the spinner holds
         * plain names.
         */
        private String getStartValueOfSSID() {
            if(defaultWiFiConf==null)
                defaultWiFiConf = getDefaultLocalNetworkSSIDbySystemLocalSSID();

            if(defaultWiFiConf == null)
                return "";

            return defaultWiFiConf.SSID.replaceAll("\"","");
        }

        private void createMasterNetworkDialogSSIDPassword() {
            tvMasterNetworkPassword = new TextView(context);
            tvMasterNetworkPassword.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Enter_Password));

            int layoutMarginPx = (int) context.getResources().getDimension(R.dimen.layout_margin_small);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, layoutMarginPx, 0, 0);
            tvMasterNetworkPassword.setLayoutParams(layoutParams);
        }

        private void createMasterNetworkDialogPasswordEditText() {
            etMasterNetworkPassword = new EditText(context);
            // The password input type hides the text until the show-password box is ticked.
            etMasterNetworkPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        private void createMasterNetworkDialogCheckBoxPasswordToggle() {
            chbMasterNetworkPasswordToggle = new CheckBox(context);
            chbMasterNetworkPasswordToggle.setChecked(false);
            chbMasterNetworkPasswordToggle.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_CheckBox_ShowPassword));

            chbMasterNetworkPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        etMasterNetworkPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    else
                        etMasterNetworkPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                    // Keeps the cursor at the end after the input type changes.
                    setCursorPositionEndOfPasswordEditText();
                }
            });
        }

        private void setCursorPositionEndOfPasswordEditText() {
            etMasterNetworkPassword.setSelection(etMasterNetworkPassword.getText().length());
        }

        private void createMasterNetworkDialogCheckBoxUseDhcp() {
            int layoutMarginPx = (int) context.getResources().getDimension(R.dimen.layout_margin_normal);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, layoutMarginPx, 0, layoutMarginPx);

            chbUseDhcp = new CheckBox(context);
            // DHCP is the default, so the address rows start hidden.
            chbUseDhcp.setChecked(true);
            chbUseDhcp.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_CheckBox_Use_DHCP));
            chbUseDhcp.setLayoutParams(layoutParams);

            chbUseDhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        hideStaticIpAndNetMaskViews();
                    else
                        showStaticIpAndNetMaskViews();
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
            TextView tvStaticIp = new TextView(context);
            tvStaticIp.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Static_IP));

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
            tvStaticIp.setLayoutParams(layoutParams);
            tvStaticIp.setGravity(Gravity.BOTTOM);

            llStaticIp = new LinearLayout(context);
            llStaticIp.setOrientation(LinearLayout.HORIZONTAL);

            etStaticIp = new EditText(context);
            etStaticIp.setInputType(InputType.TYPE_CLASS_NUMBER);
            layoutParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            etStaticIp.setLayoutParams(layoutParams);

            String deviceIp = NetworkManager.getOwnIPAddress(true);
            String deviceIpSubString = deviceIp.substring(0, deviceIp.lastIndexOf(".")+1);
            etStaticIp.setText(deviceIpSubString);

            // The watcher undoes any edit that leaves the text outside the partial IP pattern.
            etStaticIp.addTextChangedListener(new IpTextWatcher(etStaticIp));


            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llStaticIp.setLayoutParams(llParams);

            llStaticIp.addView(tvStaticIp);
            llStaticIp.addView(etStaticIp);

            llStaticIp.setVisibility(View.GONE);
        }

        private boolean isStaticIpFormatCorrect() {
            return Constants.IP_ADDRESS_PATTERN.matcher(etStaticIp.getText().toString()).matches();
        }

        private void createMasterNetworkDialogNetMaskEditText() {
            TextView tvNetMask = new TextView(context);
            tvNetMask.setText(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Net_Mask));

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
            tvNetMask.setLayoutParams(layoutParams);
            tvNetMask.setGravity(Gravity.BOTTOM);


            llNetMask = new LinearLayout(context);
            llNetMask.setOrientation(LinearLayout.HORIZONTAL);

            etNetMask = new EditText(context);
            layoutParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            etNetMask.setLayoutParams(layoutParams);
            etNetMask.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Default mask for a /24 network.
            etNetMask.setText("255.255.255.0");

            etNetMask.addTextChangedListener(new IpTextWatcher(etNetMask));


            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llNetMask.setLayoutParams(llParams);

            llNetMask.addView(tvNetMask);
            llNetMask.addView(etNetMask);

            llNetMask.setVisibility(View.GONE);
        }

        private boolean isNetMaskFormatCorrect() {
            return Constants.IP_ADDRESS_PATTERN.matcher(etNetMask.getText().toString()).matches();
        }


        private void createMasterNetworkDataDialogBuilder() {
            masterNetworkDataDialogBuilder = new AlertDialog.Builder(thisActivity);
            // The positive button gets a null handler here and its real handler after show. The
            // negative button clears the values so the dismiss starts no task.
            masterNetworkDataDialogBuilder.setTitle(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Title))
                    .setView(masterNetworkDataDialogLayout)
                    .setPositiveButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Positive), null)
                    .setNegativeButton(context.getResources().getString(R.string.NetDevices_Master_Network_Data_Dialog_Button_Negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setMasterNetworkData("", "");
                            setStaticIpAndNetMaskData("0.0.0.0", "0.0.0.0");
                        }
                    });
        }

        private void setMasterNetworkData(String networkSSID, String networkPassword) {
            this.networkSSID = networkSSID;
            this.networkPassword = networkPassword;
        }

        private void setStaticIpAndNetMaskData(String staticIp, String netMask) {
            this.staticIp = staticIp;
            this.netMask = netMask;
        }
    }

    /**
     * Rejects an edit that makes the text stop matching IP_ADDRESS_PATTERN_WITH_EMPTY_PART by
     * restoring the text from before the edit.
     */
    private class IpTextWatcher implements TextWatcher {
        private String prevText = "0.0.0.0";
        private int prevCursorPos = 0;
        private EditText et;

        public IpTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Remembers the text before each change, and the start of the change as the cursor
            // position unless that start is 0.
            prevText = charSequence.toString();
            if (i != 0)
                prevCursorPos = i;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // setText here calls the watcher again. The restored text was accepted before, so that
            // second pass normally changes nothing.
            if (!Constants.IP_ADDRESS_PATTERN_WITH_EMPTY_PART.matcher(editable.toString()).matches()) {
                et.setText(prevText);
                et.setSelection(prevCursorPos);
            }
        }
    }
}
