package com.Mivolin.controllers;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.controllers.mode.DirectControlMode;
import com.Mivolin.controllers.mode.DirectControlModeListener;
import com.Mivolin.controllers.mode.DirectControlModeType;
import com.Mivolin.controllers.parameters.ControllerParametersBuilder;
import com.Mivolin.controllers.parameters.ControllerParametersListener;
import com.Mivolin.controllers.parameters.ControllersParameter;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.controllers.systems.ControllersSystemListener;
import com.Mivolin.controllers.systems.ControllersSystemsHelper;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.controllers.tasks.ChannelsFromControllerDirectControlTask;
import com.Mivolin.controllers.tasks.DirectControlTask;
import com.Mivolin.controllers.tasks.DirectControlTaskHelper;
import com.Mivolin.controllers.tasks.DirectControlTaskListener;
import com.Mivolin.controllers.tasks.GetChannelsDirectControlTask;
import com.Mivolin.controllers.tasks.GetParametersDirectControlTask;
import com.Mivolin.controllers.tasks.HandshakeDirectControlTask;
import com.Mivolin.controllers.tasks.HomeNetworkDirectControlTask;
import com.Mivolin.controllers.tasks.KeySettingDirectControlTask;
import com.Mivolin.controllers.tasks.SetChannelsDirectControlTask;
import com.Mivolin.controllers.tasks.SetParameterDirectControlTask;
import com.Mivolin.gui.ControllersActivity;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.CRC16;
import com.Mivolin.network.Converter;
import com.Mivolin.network.ImWiFiManager;
import com.Mivolin.network.RepeatSignal;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.listeners.WiFiScanListener;
import com.Mivolin.network.udp.ReceivingUDPDataListener;
import com.Mivolin.network.udp.UDPReceiver;
import com.Mivolin.protocols.UDPPacket;
import com.Mivolin.protocols.UDPPacket_v1;
import com.Mivolin.utils.ExportImportManager;
import com.Mivolin.utils.NumberManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

/**
 * Acts as the listener for all seven interfaces it implements, so the Wi-Fi scanner, the UDP
 * receiver, parameter and channel callbacks, the systems manager, the mode object and key-setting
 * tasks all call back into this one object.
 */
public class ControllersManager implements WiFiScanListener, ReceivingUDPDataListener, ControllerParametersListener,
        DirectControlListener, ControllersSystemListener, DirectControlModeListener, DirectControlTaskListener {
    /**
     * Single shared instance, created on the first getInstance call; scanControllers passes this
     * field, not this, as the Wi-Fi scan listener.
     */
    private static ControllersManager controllersManager;

    public static final int PACKET_ID_AVAILABLE_RANGE = 200;
    /**
     * Amount that getNextPacketId adds to udpPacketId for each new task; after a random seed of
     * 500, the next three ids are 501, 502 and 503.
     */
    private static final int PACKET_ID_STEP = 1;

    /**
     * Reset to zero by createUDPSocket each time a socket is built.
     */
    private static AtomicInteger udpAnswerReceivedPacketsCount = new AtomicInteger(0);
    /**
     * Replaced with a new empty list by createUDPSocket, together with the counter above.
     */
    private static CopyOnWriteArrayList<String> udpAnswerPacketsReceivedIP = new CopyOnWriteArrayList<>();

    /**
     * Master list of known controllers, first read from the database. Lookups by MAC in the reply
     * handlers, the ping thread and the state setters all go through this set, and several methods
     * replace it with a new set rather than editing it.
     */
    private LinkedHashSet<NetworkDevice> controllers = new LinkedHashSet<NetworkDevice>();

    /**
     * Set true by udpInit once the socket and receiver are ready, and false by stopUDP.
     */
    private boolean udpWork;
    private DatagramSocket udpSocket;

    /**
     * Shared packet id counter. createNewPacketID reseeds it with a random value for each
     * handshake, and getNextPacketId steps it for every other task, so a reply's request id can be
     * matched back to its task.
     */
    private int udpPacketId;

    /**
     * Holds the sender packet id read from the most recently decoded reply.
     */
    private static AtomicInteger curUdpPacketIdFromGate = new AtomicInteger(0);

    private ControllersUI uiForControllersScanResult;
    /**
     * Scan types passed to scanControllers. SCAN_TYPE_FREE_CONTROLLERS_ONLY looks for visible
     * controller networks and runs in Decrypt mode; any other value looks for hidden networks and
     * runs in Encrypt mode.
     */
    public static final int SCAN_TYPE_UNDEFINED = -1;
    public static final int SCAN_TYPE_CONTROLLERS_OF_SYSTEM_ONLY = 1;
    public static final int SCAN_TYPE_FREE_CONTROLLERS_ONLY = 2;
    private int scanType = SCAN_TYPE_UNDEFINED;
    /**
     * When true, a finished scan only fills availableSSIDs and stops there; scanControllers clears
     * it.
     */
    private boolean scanningForOnlyGetAvailableSSIDs;

    private static final String TAG = "1m_ControllersManager";
    private static final String TAG_LOG = "ControllersManager ";
    /**
     * Milliseconds allowed for joining a controller network. waitingForConnectToControllerNetwork
     * uses it, and both task threads use it as the deadline before failing the head task.
     */
    private static final int CONNECTING_CONTROLLER_NETWORK_TIMEOUT = 15000;
    /**
     * SSID with the strongest signal among scanned networks that
     * NetworkDevice.isSsidOfNetworkDevice rejects. It is not cleared between scans, so a scan with
     * no such network keeps the previous value.
     */
    private String ssidWithBestSignal = "";
    /**
     * System whose secret key encrypts every Encrypt-mode task; set by onActiveSystemChanged. The
     * task-building methods that read its key expect it to be set.
     */
    private ControllersSystem activeSystem;
    private Set<String> allScanedSSID = new HashSet<String>();
    private List<ScanResult> allScanResults = new ArrayList<>();
    private List<ScanResult> lastScannedResults = new ArrayList<>();
    /**
     * MACs of hidden networks matched to a stored controller, and MACs of visible networks whose
     * SSID NetworkDevice recognises. Both lists are rebuilt on every scan and exposed through the
     * getters near the end.
     */
    private List<String> lastScannedHiddenControllerNetworkMacs = new ArrayList<>();
    private List<String> lastScannedNotHiddenControllerNetworkMacs = new ArrayList<>();
    /**
     * MACs in the order they were first seen across scans; sortDeviceByPreviousOrder uses it to
     * keep controllers in a stable order, and entries are only ever appended.
     */
    private CopyOnWriteArrayList<String> previousMACOrder = new CopyOnWriteArrayList<String>();

    /**
     * Each worker thread has a NeedWork flag that keeps its loop running and a Working flag that
     * the thread sets itself. A second instance started while one runs returns at once, and the
     * running loop carries on.
     */
    private static SynchTaskThreadDecryptMode synchTaskThreadDecryptMode;
    private static boolean synchTaskThreadDecryptModeWorking;
    private static boolean synchTaskThreadDecryptModeNeedWork;

    private static TaskThreadEncryptMode taskThreadEncryptMode;
    private static boolean taskThreadEncryptModeWorking;
    private static boolean taskThreadEncryptModeNeedWork;

    private static PingThread pingThread;
    private static boolean isPingThreadWorking;
    private static boolean needPingThreadWork;

    private Map<String, Integer> packetIds = new HashMap<String, Integer>();

    /**
     * Decrypt-mode queue, served head-first by SynchTaskThreadDecryptMode, so only one task is in
     * flight at a time.
     */
    private static CopyOnWriteArrayList<DirectControlTask> synchTasksDecryptMode = new CopyOnWriteArrayList<DirectControlTask>();

    /**
     * Encrypt-mode tasks not yet done. A task stays here after being sent and leaves only when
     * removeDoneTasks finds it done or its controller fails.
     */
    private static CopyOnWriteArrayList<DirectControlTask> tasksEncryptModeForSending = new CopyOnWriteArrayList<DirectControlTask>();
    /**
     * Encrypt-mode tasks already sent and awaiting a reply. Reply handlers look tasks up here by
     * packet id, and the sender thread resends them when their retry time comes.
     */
    private static CopyOnWriteArrayList<DirectControlTask> tasksEncryptModeWaitingAnswer = new CopyOnWriteArrayList<DirectControlTask>();
    /**
     * Replies this app owes to controllers for packets they sent unprompted; the sender thread
     * sends them all on its next connected pass.
     */
    private static CopyOnWriteArrayList<DirectControlTask> answersForControllerCommand = new CopyOnWriteArrayList<DirectControlTask>();

    /**
     * Controllers whose key-setting task has neither been answered nor failed;
     * waitingForSetKeyToController blocks until this set is empty.
     */
    private static Set<NetworkDevice> controllersForSetKey = new CopyOnWriteArraySet<NetworkDevice>();
    /**
     * Formatted MACs of system controllers that answered since the last reset. PingThread requests
     * channel values from these and sends handshakes to the rest, and setControllerState drops a
     * MAC when its controller is disabled.
     */
    private static Set<String> activeSystemControllersMacs = new CopyOnWriteArraySet<String>();
    /**
     * One channel-state listener per controller MAC, told about new channel values through
     * controllersActivity.
     */
    private static Map<String, OnChanellStateChangedListener> controllersChannelsListeners = new HashMap<String, OnChanellStateChangedListener>();
    /**
     * Last accepted packet id per formatted MAC, so ControllersHelper.isNewerDataOfChannels can
     * reject channel values older than those already applied.
     */
    private static Map<String, Integer> lastChannelsPacketIds = new HashMap<String, Integer>();
    /**
     * A ping round runs at most every 10000 ms while connected, with a 500 ms pause after each
     * controller queued in that round.
     */
    private static final int PING_TIMEOUT = 10000;
    private static final int PING_TIMEOUT_BETWEEN_DIFFERENT_CONTROLLERS = 500;

    /**
     * Receives every UI notification; when it is null, the handlers still update and save
     * controllers but tell no one.
     */
    private ControllersActivity controllersActivity;
    private Set<String> availableSSIDs = new HashSet<String>();
    /**
     * Holds the current mode type; the constructor registers this manager as its listener.
     */
    private DirectControlMode mode;
    /**
     * Set by cancelCurrentTask and cleared only through setCurrentTaskCanceled. While it is set,
     * scan results are dropped and the waits and the add-to-system loop give up early.
     */
    private AtomicBoolean currentTaskCanceled;
    /**
     * Task that the most recent reply handler matched; only the reply handlers write it.
     */
    private DirectControlTask curTask;
    /**
     * Result slot for getControllerStatus. That method sets it to Undefined, the handshake handler
     * writes the decoded status, and waitingResponseFromControllerForStatusRequest polls until it
     * changes.
     */
    private NetworkDevice.Status curControllerStatus;

    /**
     * Loads the stored controllers and builds the mode object with this manager as its listener;
     * start reloads the list again, so the constructor's copy matters only until then.
     */
    private ControllersManager() {
        controllers = ControllersHelper.getControllersFromDB();
        App.printDebugLogToConsole(TAG, "ControllersManager() controllers size = "
                + controllers.size());
        for (NetworkDevice curController : controllers) {
            App.printDebugLogToConsole(TAG, "ControllersManager() curController mac = " +
                    curController.getMAC() + ", status = " + curController.getStatus());
        }
        currentTaskCanceled = new AtomicBoolean(false);
        mode = new DirectControlMode();
        mode.setListener(this);
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards.
     */
    public static ControllersManager getInstance() {
        if (controllersManager == null) {
            controllersManager = new ControllersManager();
        }

        return controllersManager;
    }

    /**
     * Prepares a session. It reloads controllers and empties the per-session sets. It clears every
     * thread's run and working flags, so loops from an earlier session end and new threads may
     * start. It then records the current Wi-Fi so stop can reconnect to it, and subscribes to
     * system changes.
     */
    public void start() {
        App.printDebugLogToConsole(TAG, "start() ");
        controllers = ControllersHelper.getControllersFromDB();
        initControllersCollections();

        synchTaskThreadDecryptModeWorking = false;
        synchTaskThreadDecryptModeNeedWork = false;

        taskThreadEncryptModeNeedWork = false;
        taskThreadEncryptModeWorking = false;

        isPingThreadWorking = false;
        needPingThreadWork = false;
        storeDefaultWiFiConf();
        ControllersSystemsManager.getInstance(App.getContext()).setSystemListener(this);
    }

    /**
     * Replaces the active MAC set, the key-setting set and the channel packet-id map with empty
     * ones. It is called by start and by every mode change, so a mode switch forgets which
     * controllers answered.
     */
    private void initControllersCollections() {
        activeSystemControllersMacs = new CopyOnWriteArraySet<String>();
        controllersForSetKey = new CopyOnWriteArraySet<NetworkDevice>();
        lastChannelsPacketIds = new HashMap<String, Integer>();
    }

    private void storeDefaultWiFiConf() {
        ImWiFiManager.getInstance().storeCurrentWiFi();
    }

    /**
     * Starts a scan. The mode is set on the calling thread first; a background thread then turns
     * Wi-Fi on if needed, tells the UI and requests the network list, whose result arrives in
     * onAllWiFiNetworksScanned.
     */
    public void scanControllers(final ControllersUI ui, int scanType) {
        App.printDebugLogToConsole(TAG, "scanControllers() scanType = " + scanType + ", ui = " + ui);
        scanningForOnlyGetAvailableSSIDs = false;
        uiForControllersScanResult = ui;
        this.scanType = scanType;

        // Free controllers have no system key yet, so they are addressed in Decrypt mode; system
        // scans use Encrypt.
        if (scanType == SCAN_TYPE_FREE_CONTROLLERS_ONLY) {
            setModeType(DirectControlModeType.Decrypt);
        } else {
            setModeType(DirectControlModeType.Encrypt);
        }

        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                if (!NetworkManager.isWiFiAvailable(App.getContext())) {

                    // The UI is warned before Wi-Fi is switched on.
                    if (ui != null) {
                        ui.onTurnOnWiFiForWorkWithControllers();
                    }

                    NetworkManager.turnOnWiFi(App.getContext());
                }

                if (ui != null) {
                    ui.onScanControllersStarted();
                }

                NetworkManager.
                        getAllAvailableWiFiSSID(App.getContext(), controllersManager);
            }
        }).start();
    }

    @Override
    public void onAllWiFiNetworksScanned(List<ScanResult> scanResults) {
        for (ScanResult curScanResult : scanResults) {
            try {
                App.addLog(TAG_LOG + "onAllWiFiNetworksScanned() ssid = " + curScanResult.SSID
                        + ", mac = " + curScanResult.BSSID);
            } catch (Exception e) {
                App.addLog(TAG_LOG + "onAllWiFiNetworksScanned() Exception = " + e);
            }
        }

        // Stored before the cancel check, so getLastScanResults and
        // connectToSomeControllerNetworkOfSystem see this scan even when the task was canceled.
        lastScannedResults = scanResults;

        if (currentTaskCanceled.get()) {
            return;
        }

        if (scanningForOnlyGetAvailableSSIDs) {
            storeAvailableSSIDs(scanResults);
            return;
        }

        LinkedHashSet<NetworkDevice> sortedControllersOfScanResult = getSortedControllerOfScanResult(scanResults);
        LinkedHashSet<NetworkDevice> scannedControllers = ControllersHelper.setStoredDataToScannedControllers(controllers,
                sortedControllersOfScanResult);
        App.addLog(TAG_LOG + "onAllWiFiNetworksScanned() scannedControllers.size() = " +
                scannedControllers.size());

        // With no controllers found, onControllersScanned still runs, so every stored controller
        // is marked Disable and the UI hears about the empty result.
        if (scannedControllers.size() == 0) {
            onControllersScanned(scannedControllers);
        } else {
            ControllersSystem curSystem = ControllersSystemsManager.getInstance(App.getContext()).getActiveSystem();
            // Narrowed by ControllersHelper according to the scan type and the active system
            // before any status is requested.
            scannedControllers = ControllersHelper.
                    getControllersByScanType(scannedControllers, scanType, curSystem);
            // The socket and receiver are set up before any handshake is queued, so replies have
            // somewhere to arrive.
            udpInit();

            // Decrypt mode handshakes each filtered controller. Encrypt mode skips the status pass
            // and only makes sure the phone is on one of the active system's controller networks.
            if (mode.getType() == DirectControlModeType.Decrypt) {
                getControllersStatus(scannedControllers);
            } else {
                if (!ControllersSystemsHelper.isConnectedToNetworkOfOneOfSystemController(curSystem)) {
                    connectToSomeControllerNetworkOfSystem(curSystem);
                }
            }
        }
    }

    /**
     * Rebuilds availableSSIDs from scratch; duplicate SSIDs collapse into one entry, and hidden
     * networks contribute the empty string.
     */
    private void storeAvailableSSIDs(List<ScanResult> results) {
        availableSSIDs = new HashSet<String>();

        for (ScanResult curScanRes : results) {
            availableSSIDs.add(curScanRes.SSID);
        }
    }

    /**
     * Turns scan results into controller entries. SCAN_TYPE_FREE_CONTROLLERS_ONLY keeps visible
     * networks and the other types keep hidden ones; a hidden network whose BSSID matches a stored
     * controller gets its SSID rebuilt. Each kept network becomes a NetworkDevice with MAC, name,
     * alias and capabilities, deduplicated by MAC and ordered by sortDeviceByPreviousOrder. As
     * side effects it refreshes the all-SSID set, the hidden and visible controller MAC lists and
     * ssidWithBestSignal.
     */
    private LinkedHashSet<NetworkDevice> getSortedControllerOfScanResult(List<ScanResult> scanResults) {
        allScanResults = scanResults;
        CopyOnWriteArraySet<NetworkDevice> unsortedScanControllers = new CopyOnWriteArraySet<NetworkDevice>();
        allScanedSSID = new HashSet<String>();
        lastScannedHiddenControllerNetworkMacs = new ArrayList<>();
        lastScannedNotHiddenControllerNetworkMacs = new ArrayList<>();
        App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() scanResults.size = "
                + scanResults.size());
        Set<String> notHiddenControllerBssids = new HashSet<String>();
        Set<String> hiddenControllerBssids = new HashSet<String>();
        int bestLevel = Integer.MIN_VALUE;

        for (ScanResult curScanResult : scanResults) {
            String curScannedSSID = curScanResult.SSID;
            // Decided from the SSID as scanned, before any rebuild below: true for a visible
            // network in a free scan, or for a hidden network in any other scan.
            boolean networkCorrespondedScanType = false;

            if (scanType == SCAN_TYPE_FREE_CONTROLLERS_ONLY) {
                networkCorrespondedScanType = !curScannedSSID.equals("");
            } else {
                networkCorrespondedScanType = curScannedSSID.equals("");
            }

            if (networkCorrespondedScanType) {
                hiddenControllerBssids.add(curScanResult.BSSID);
            } else {
                notHiddenControllerBssids.add(curScanResult.BSSID);
            }

            App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() curScanResult mac = " +
                    curScanResult.BSSID + ", ssid = " + curScanResult.SSID +
                    ", networkCorrespondedScanType = " + networkCorrespondedScanType);

            // The rebuild edits the ScanResult object itself, so lastScannedResults, which holds
            // the same list, shows the rebuilt SSID too; BSSID aa:bb:cc:dd:ee:ff becomes
            // STATION1M_AABBCCDDEEFF.
            if (curScannedSSID.equals("")) {
                NetworkDevice curNetDevice = ControllersHelper.getControllerByMac(controllers, curScanResult.BSSID);
                if (curNetDevice != null) {
                    // hidden network of a known controller gets its ssid rebuilt from the mac
                    curScanResult.SSID = "STATION1M_" + curScanResult.BSSID.toUpperCase().replace(":", "");
                    curScannedSSID = curScanResult.SSID;
                    lastScannedHiddenControllerNetworkMacs.add(curScanResult.BSSID);
                }
            } else {
                if (NetworkDevice.isSsidOfNetworkDevice(curScannedSSID)) {
                    lastScannedNotHiddenControllerNetworkMacs.add(curScanResult.BSSID);
                }
            }

            allScanedSSID.add(curScannedSSID);
            // calculateSignalLevel with 101 levels maps the RSSI onto 0..100, so the best-signal
            // comparison works in percent.
            int linkSpeedPercentage = WifiManager.calculateSignalLevel(curScanResult.level, 101);

            // Only networks that NetworkDevice does not recognise as controllers compete. Because
            // bestLevel starts at Integer.MIN_VALUE, the first such network in the list always
            // takes the lead.
            if (linkSpeedPercentage > bestLevel) {
                if (!NetworkDevice.isSsidOfNetworkDevice(curScannedSSID)) {
                    ssidWithBestSignal = curScannedSSID;
                    bestLevel = linkSpeedPercentage;
                }
            }

            App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() curScannedSSID = "
                    + curScannedSSID + ", mode.getType() = " + mode.getType() +
                    ", networkCorrespondedScanType = " + networkCorrespondedScanType);

            // A network is kept only if it matched the scan type and, in addition, either
            // NetworkDevice recognises its SSID or, in Encrypt mode, it is still hidden after the
            // rebuild, meaning it is hidden with a BSSID not in the stored list.
            if (
                    !((NetworkDevice.isSsidOfNetworkDevice(curScannedSSID)) ||
                            (curScanResult.SSID.equals("") &&
                                    (mode.getType() == DirectControlModeType.Encrypt)))
                            ||
                            !networkCorrespondedScanType) {
                continue;
            }

            NetworkDevice curNetDevice = new NetworkDevice();
            curNetDevice.setSsid(curScannedSSID);

            String mac = curScanResult.BSSID;

            // When the BSSID reads all zeros, the MAC is recovered from the SSID instead:
            // STATION1M_AABBCCDDEEFF loses its prefix, and AABBCCDDEEFF is passed to
            // ControllersHelper.getFormattedMac.
            if (curScanResult.BSSID.equals("00:00:00:00:00:00")) {
                mac = curScannedSSID.replace("STATION1M_", "");
                mac = ControllersHelper.getFormattedMac(mac);
            }

            App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() setMAC = " + mac);
            curNetDevice.setMAC(mac);
            curNetDevice.setName(curScannedSSID);
            curNetDevice.setAlias(ControllersHelper.getDefaultAlias(controllers, curNetDevice));
            curNetDevice.setCapabilities(curScanResult.capabilities);

            // Several scan results can report the same MAC; only the first one seen is kept.
            if (ControllersHelper.getControllerByMac(unsortedScanControllers, curNetDevice.getMAC()) == null) {
                App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() add curNetDevice = " +
                        curNetDevice.getMAC());
                unsortedScanControllers.add(curNetDevice);
            }
        }

        App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() after removing unsortedDevices.size = " +
                unsortedScanControllers.size());
        for (NetworkDevice curUnsorted : unsortedScanControllers) {
            App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() curUnsorted = " +
                    curUnsorted.getMAC());
        }

        LinkedHashSet<NetworkDevice> sortedScanControllers = sortDeviceByPreviousOrder(unsortedScanControllers);
        App.printDebugLogToConsole(TAG, "getSortedControllerOfScanResult() sortedDevices.size = " +
                sortedScanControllers.size());

        return sortedScanControllers;
    }

    /**
     * Orders devices by previousMACOrder and appends unseen ones in set order, recording their
     * MACs for next time. With order [B, A] and devices {A, C, B}, the result is [B, A, C] and the
     * order becomes [B, A, C]. Matched devices are removed from the passed set.
     */
    private LinkedHashSet<NetworkDevice> sortDeviceByPreviousOrder(CopyOnWriteArraySet<NetworkDevice> devices) {
        NetworkDevice curOrderedDevice;
        NetworkDevice curDevice;
        LinkedHashSet<NetworkDevice> sortedDevices = new LinkedHashSet<NetworkDevice>();

        for (String curPrevMac : previousMACOrder) {
            curOrderedDevice = ControllersHelper.getControllerByMac(devices, curPrevMac);

            if (curOrderedDevice != null) {
                sortedDevices.add(curOrderedDevice);
                devices.remove(curOrderedDevice);
            }
        }

        Iterator it = devices.iterator();

        while (it.hasNext()) {
            curDevice = (NetworkDevice) it.next();
            sortedDevices.add(curDevice);
            previousMACOrder.add(curDevice.getMAC());
        }

        return sortedDevices;
    }

    /**
     * Merges a scan into the stored list. Every stored controller is first marked Disable and
     * every scanned one EnableUnchecked, and stored data is copied onto the scanned entries, which
     * then replace their stored counterparts. Missing channel ids are filled and the result is
     * saved. The UI gets only the scanned controllers in Decrypt mode or when none were found;
     * otherwise it gets the whole list.
     */
    private void onControllersScanned(LinkedHashSet<NetworkDevice> scannedControllers) {
        App.printDebugLogToConsole(TAG, "onControllersScanned() scannedControllers.size = "
                + scannedControllers.size());
        // Reloaded from the database so stored controllers missing from this scan end up Disable
        // rather than keeping a state from an earlier session.
        controllers = ControllersHelper.getControllersFromDB();
        ControllersHelper.setStateToControllers(controllers, NetworkDevice.State.Disable);
        ControllersHelper.setStateToControllers(scannedControllers, NetworkDevice.State.EnableUnchecked);
        scannedControllers = ControllersHelper.setStoredDataToScannedControllers(controllers, scannedControllers);
        controllers =
                ControllersHelper.replaceControllers(controllers, scannedControllers);
        controllers = ControllersHelper.setDefaultValueForNullChannelsIds(controllers);
        controllers = ControllersHelper.setChannelsIdForNewControllers(controllers);
        App.printDebugLogToConsole(TAG, "onControllersScanned() controllers.size = "
                + controllers.size() + ", mode.getType() = " + mode.getType());
        storeControllersInDb(controllers);

        if (controllersActivity != null) {
            if (scannedControllers.size() == 0 ||
                    mode.getType() == DirectControlModeType.Decrypt) {
                controllersActivity.onControllersScanned(scannedControllers);
            } else {
                controllersActivity.onControllersScanned(controllers);
            }
        }
    }

    /**
     * Any exception from the database is logged and swallowed, so a failed save never stops a
     * reply handler or worker thread that calls this.
     */
    private void storeControllersInDb(LinkedHashSet<NetworkDevice> controllers) {
        App.printDebugLogToConsole(TAG, "storeControllersInDb() ");

        try {
            ControllersDbManager.getInstance().saveControllersOfDirectControl(controllers);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "storeControllersInDb() Exception = " + e);
        }
    }

    /**
     * Runs on its own thread because each getControllerStatus call can block up to 30 seconds;
     * three silent controllers delay onControllersScanned by about 90 seconds.
     */
    private void getControllersStatus(final LinkedHashSet<NetworkDevice> scannedControllers) {
        App.printDebugLogToConsole(TAG, "getControllersStatus() controllers.size = "
                + scannedControllers.size());

        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                for (NetworkDevice curController : scannedControllers) {
                    curController.setStatus(getControllerStatus(curController));
                }

                onControllersScanned(scannedControllers);
            }
        }).start();
    }

    /**
     * Asks one controller for its status synchronously. It queues a handshake in the queue of the
     * current mode and blocks until the handshake handler writes curControllerStatus or 30 seconds
     * pass. It returns Undefined at once if a handshake for that MAC is already queued, and
     * Undefined after a timeout.
     */
    private NetworkDevice.Status getControllerStatus(NetworkDevice curController) {
        boolean needEncryptCommandOfDirectControl = mode.getType() == DirectControlModeType.Encrypt;
        App.printDebugLogToConsole(TAG, "getControllerStatus() controller = "
                + curController.getMAC() +
                ", needEncryptCommandOfDirectControl = " + needEncryptCommandOfDirectControl);
        Collection<DirectControlTask> taskQueue;

        if (needEncryptCommandOfDirectControl) {
            taskQueue = tasksEncryptModeForSending;
        } else {
            taskQueue = synchTasksDecryptMode;
        }

        // Code -32 is the one that handlePacketSendingData routes to the handshake handler.
        boolean handshakeTaskForThisControllerExistInQueue = DirectControlTaskHelper.
                isTaskSameTypeOfController(taskQueue, curController.getMAC(),
                        (byte) -32);

        if (handshakeTaskForThisControllerExistInQueue) {
            App.addLog(TAG_LOG + "getControllerStatus() handshakeTask for this controller is " +
                    "in queue already, return Undefined");
            return NetworkDevice.Status.Undefined;
        }

        // Reset before queuing, so a status left by the previous controller cannot end the wait at
        // once.
        curControllerStatus = NetworkDevice.Status.Undefined;
        // Each handshake gets a fresh random id, which also reseeds the counter that
        // getNextPacketId steps from.
        udpPacketId = createNewPacketID();
        SecretKey secretKey = null;

        if (needEncryptCommandOfDirectControl) {
            // In Encrypt mode the active system must be set, since its key encrypts the handshake.
            secretKey = activeSystem.getSecretKey();
        }

        App.printDebugLogToConsole(TAG, "getControllerStatus() udpPacketId = " +
                udpPacketId + ", needEncryptCommandOfDirectControl = " +
                needEncryptCommandOfDirectControl);
        taskQueue.add(new HandshakeDirectControlTask(curController, udpPacketId,
                needEncryptCommandOfDirectControl, secretKey));
        App.printDebugLogToConsole(TAG, "getControllerStatus() synchTasksDecryptMode.size = "
                + synchTasksDecryptMode.size() + ", tasksEncryptModeForSending.size = "
                + tasksEncryptModeForSending.size());
        waitingResponseFromControllerForStatusRequest();
        App.addLog(TAG_LOG + "getControllerStatus() controller = " + curController.getMAC() +
                ", curControllerStatus = " + curControllerStatus);
        return curControllerStatus;
    }

    /**
     * Draws a random id over 0..0xFFFF from NumberManager and turns 0 into 1, so an id of 0 is
     * never returned.
     */
    public static int createNewPacketID() {
        int res = NumberManager.getRandomIntFromRange(0, 0xFFFF);

        if (res == 0) {
            res = 1;
        }

        return res;
    }

    /**
     * Polls every 10 ms until the phone is on the access point with this BSSID or
     * CONNECTING_CONTROLLER_NETWORK_TIMEOUT has passed. It returns the same way in both cases, so
     * the caller checks the connection itself.
     */
    private void waitingForConnectToControllerNetwork(String controllerMac) {
        long taskSendingTime = System.currentTimeMillis();
        long endWaitingTime = taskSendingTime + CONNECTING_CONTROLLER_NETWORK_TIMEOUT;

        while (!ImWiFiManager.getInstance().isConnectedToWiFiWithMAC(controllerMac) &&
                (endWaitingTime > System.currentTimeMillis())) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every 10 ms for up to 30000 ms. A reply whose status maps to Undefined does not end
     * the wait, and an interrupt is only logged before polling continues.
     */
    private void waitingResponseFromControllerForStatusRequest() {
        App.printDebugLogToConsole(TAG, "waitingResponseFromControllerForStatusRequest() start");
        long taskSendingTime = System.currentTimeMillis();
        long endWaitingTime = taskSendingTime + 30000;

        while ((curControllerStatus == NetworkDevice.Status.Undefined) &&
                (endWaitingTime > System.currentTimeMillis())) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        App.printDebugLogToConsole(TAG, "waitingResponseFromControllerForStatusRequest() finish, " +
                "curControllerStatus = " + curControllerStatus);
    }

    /**
     * Sets the cancel flag and cancels any Wi-Fi connection in progress; the flag stays set until
     * setCurrentTaskCanceled(false) is called.
     */
    public void cancelCurrentTask() {
        currentTaskCanceled.set(true);
        ImWiFiManager.getInstance().setConnectionTaskCanceled(true);
    }

    public void setCurrentTaskCanceled(boolean currentTaskCanceled) {
        this.currentTaskCanceled.set(currentTaskCanceled);
    }

    /**
     * Tears a session down on a background thread in a fixed order. System callbacks are detached
     * first so no new work arrives. Wi-Fi is then restored to the stored configuration and
     * controller networks are removed. UDP and the worker threads stop next, and the mode becomes
     * Undefined last.
     */
    public void stop() {
        App.printDebugLogToConsole(TAG, "stop() ");
        Thread execThread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                ControllersSystemsManager.getInstance(App.getContext()).setSystemListener(null);
                enableAllNetworksExceptNetworkDevices();
                connectToDefaultWiFi();
                removeNetworkDevicesNetworksFromWiFiStoredAtDevice();
                stopUDP();
                stopAllTaskThreads();
                ControllersSystemsManager.getInstance(App.getContext()).stop();
                mode.setType(DirectControlModeType.Undefined);
            }
        });

        execThread.start();
    }

    private void enableAllNetworksExceptNetworkDevices() {
        ImWiFiManager.getInstance().enableAllNetworksExceptNetworkDevices();
    }

    private void connectToDefaultWiFi() {
        ImWiFiManager.getInstance().connectToStoredWiFiConf();
    }

    private void removeNetworkDevicesNetworksFromWiFiStoredAtDevice() {
        ImWiFiManager.getInstance().removeNetworkDevicesNetworksFromWiFiStoredAtDevice();
    }

    private void stopAllTaskThreads() {
        stopEncryptModeTasksThreads();
        stopDecryptModeTasksThreads();
        stopPingThread();
    }

    /**
     * After this, sendUDPCommand re-registers the listener and recreates the socket if a task is
     * sent later.
     */
    private void stopUDP() {
        udpWork = false;
        UDPReceiver.getInstance().removeReceivingDataListener(this);
        closeUDPSocket();
    }

    public void setControllersActivity(ControllersActivity controllersActivity) {
        this.controllersActivity = controllersActivity;
    }

    /**
     * Queues a channel-values request for the active system, which must be set. isPing marks the
     * task, so after its first send the sender thread only records further attempts instead of
     * resending.
     */
    public void getChannelsState(final NetworkDevice controller, boolean isPing) {
        App.printDebugLogToConsole(TAG, "getChannelsState() controller = "
                + controller.getMAC() + ", isPing = " + isPing);
        SecretKey secretKey = activeSystem.getSecretKey();
        GetChannelsDirectControlTask getChannelsTask = new GetChannelsDirectControlTask(
                controller, getNextPacketId(), secretKey);
        getChannelsTask.setPing(isPing);
        tasksEncryptModeForSending.add(getChannelsTask);
    }

    /**
     * Adds PACKET_ID_STEP to the shared counter and returns it. A result of 0 is returned as 1
     * while the field stays 0, so the next call yields 1 as well.
     */
    private int getNextPacketId() {
        udpPacketId += PACKET_ID_STEP;

        if (udpPacketId == 0) {
            return 1;
        }

        return udpPacketId;
    }

    /**
     * Queues a parameters request; the handshake handler calls this in Encrypt mode after a
     * controller answers.
     */
    public void getParams(final NetworkDevice controller) {
        App.printDebugLogToConsole(TAG, "getParams() controller = " + controller.getMAC());
        SecretKey secretKey = activeSystem.getSecretKey();
        GetParametersDirectControlTask getParamsTask = new GetParametersDirectControlTask(
                controller, getNextPacketId(), secretKey);
        tasksEncryptModeForSending.add(getParamsTask);
    }

    /**
     * Wraps one channel in a map for SetChannelsDirectControlTask; channel 2 set to 100 is sent as
     * {2=100}.
     */
    public void sendChannelValue(final NetworkDevice controller, byte channelNumb, int channelValue) {
        App.printDebugLogToConsole(TAG, "sendChannelValue() controller = " + controller.getMAC()
                + ", channelNumb = " + channelNumb + ", channelValue = " + channelValue);
        SecretKey secretKey = activeSystem.getSecretKey();
        Map<Byte, Integer> params = new HashMap<>();
        params.put(channelNumb, channelValue);
        SetChannelsDirectControlTask setChannelsTask = new SetChannelsDirectControlTask(
                controller, getNextPacketId(), params, secretKey);
        tasksEncryptModeForSending.add(setChannelsTask);
    }

    /**
     * Forces Encrypt mode before queuing, since the task is built with the active system's key.
     */
    public void sendParamValue(final NetworkDevice controller, Map<Byte, Integer> parameters) {
        App.printDebugLogToConsole(TAG, "sendParamValue() controller = " + controller.getMAC()
                + ", parameters = " + parameters);
        setModeType(DirectControlModeType.Encrypt);
        SecretKey secretKey = activeSystem.getSecretKey();
        SetParameterDirectControlTask setParamTask = new SetParameterDirectControlTask(
                controller, getNextPacketId(), parameters, secretKey);
        tasksEncryptModeForSending.add(setParamTask);
    }

    /**
     * Forces Encrypt mode like sendParamValue and queues the network name and password for the
     * controller; the log line masks the password.
     */
    public void sendHomeNetworkData(final NetworkDevice controller, String ssid, String pass) {
        App.printDebugLogToConsole(TAG, "sendHomeNetworkData() controller = " + controller.getMAC()
                + ", ssid = " + ssid + ", password = ***");
        setModeType(DirectControlModeType.Encrypt);
        SecretKey secretKey = activeSystem.getSecretKey();
        HomeNetworkDirectControlTask setParamTask = new HomeNetworkDirectControlTask(
                controller, getNextPacketId(), ssid, pass, secretKey);
        tasksEncryptModeForSending.add(setParamTask);
    }

    /**
     * Order matters: the socket first, then listener registration, then a restart of the receiving
     * thread, and udpWork last.
     */
    private void udpInit() {
        App.printDebugLogToConsole(TAG, "udpInit()");
        createUDPSocket();
        UDPReceiver.getInstance().addReceivingDataListener(this);
        UDPReceiver.getInstance().restartReceivingThread();
        udpWork = true;
    }

    /**
     * Makes up to 10 attempts to bind a broadcast socket on UDPPacket's port; each SocketException
     * asks UDPPacket to pick a new port before the next attempt.
     */
    private void createUDPSocket() {
        App.printDebugLogToConsole(TAG, "createUDPSocket() udpAnswerReceivedPacketsCount.set(0)");
        udpAnswerReceivedPacketsCount.set(0);
        udpAnswerPacketsReceivedIP = new CopyOnWriteArrayList<String>();
        byte counter = 0;
        boolean socketCreated = false;

        while ((!socketCreated) && (counter < 10)) {
            counter++;

            try {
                closeUDPSocket();
                // A socket created with a null address is unbound, so reuse-address and broadcast
                // can be set before bind; DatagramSocket requires reuse-address to be set before
                // binding.
                udpSocket = new DatagramSocket(null);

                udpSocket.setReuseAddress(true);
                udpSocket.setBroadcast(true);
                App.printDebugLogToConsole(TAG, "createUDPSocket() UDPPacket.getRandomPort() = " +
                        UDPPacket.getMyPort());
                udpSocket.bind(new InetSocketAddress(UDPPacket.getMyPort()));
                socketCreated = true;
                App.printDebugLogToConsole(TAG, "createUDPSocket() udpSocket has been created");
            } catch (SocketException se) {
                App.addLog(TAG_LOG + "createUDPSocket() SocketException  = " + se);
                UDPPacket.recreateMyPort();
                se.printStackTrace();
            }
        }
    }

    private void closeUDPSocket() {
        App.printDebugLogToConsole(TAG, "closeUDPSocket() ");

        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    /**
     * Sends one encoded task. Null data is logged and skipped. Otherwise the manager re-registers
     * as receiving listener, and a socket is created on demand before the packet gets its socket
     * and type and is sent to the address in ownIP.
     */
    private void sendUDPCommand(byte[] ownIP, byte packetType, byte[] sendingData, UDPPacket_v1 curPacket) {
        if (sendingData == null) {
            App.addLog(TAG_LOG + "sendUDPCommand() sendingData == NULL");
            return;
        }

        UDPReceiver.getInstance().addReceivingDataListener(this);

        if (curPacket != null) {
            if (udpSocket == null) {
                createUDPSocket();
            }

            curPacket.setSocket(udpSocket);
            curPacket.setPacketType(packetType);
            curPacket.sendData(ownIP, sendingData);
        }
    }

    @Override
    public void onUDPDataReceived(DatagramPacket receivePacket) {
        handleUDPPacket(receivePacket);
    }

    /**
     * Validates a raw datagram, which needs at least 27 bytes: a 25-byte header plus a 2-byte CRC.
     * The data length field decides how many bytes the CRC covers and where the CRC sits; a length
     * field of 10 gives a CRC over bytes 0..34, read from bytes 35..36. Only packet type 4, held
     * in byte 1, goes on to decoding.
     */
    private void handleUDPPacket(DatagramPacket receivePacket) {
        NetworkManager.getOwnIPAddress(true);

        if (receivePacket == null) {
            App.addLog(TAG_LOG + "handleUDPPacket() receivePacket == null");
            return;
        }

        // The check is on the buffer size, not on how many bytes actually arrived.
        if (receivePacket.getData().length < 27) {
            App.addLog(TAG_LOG + "handleUDPPacket() wrong receivePacket length");
            return;
        }

        try {
            byte[] bytesOfReceivedData = new byte[2048];
            // A buffer shorter than 2048 bytes makes this copy throw
            // ArrayIndexOutOfBoundsException, which the outer catch logs before dropping the
            // packet.
            System.arraycopy(receivePacket.getData(), 0, bytesOfReceivedData, 0, 2048);
            // data length is at bytes 23..24, the 25-byte header is counted in the CRC
            byte[] lengthBytes = new byte[2];
            System.arraycopy(bytesOfReceivedData, 23, lengthBytes, 0, 2);
            int length = Converter.byteArrayToInt(lengthBytes, false);
            length += 25;
            byte[] dataForCRC = new byte[length];
            System.arraycopy(bytesOfReceivedData, 0, dataForCRC, 0, length);
            byte[] crcBytes = new byte[2];

            try {
                // If the CRC would lie past the 2048-byte copy, the two bytes just before the
                // computed end are read instead; a length field of 2022 gives 2047, so the CRC is
                // read from bytes 2045..2046.
                System.arraycopy(bytesOfReceivedData, length, crcBytes, 0, 2);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.arraycopy(bytesOfReceivedData, length - 2, crcBytes, 0, 2);
            }

            int packetCRC = Converter.byteArrayToInt(crcBytes, false);
            CRC16 crc16 = new CRC16();
            crc16.update(dataForCRC, 0, dataForCRC.length);
            long calculatedCRC = crc16.getValue();

            // On a mismatch the packet is dropped, with only a log line.
            if (calculatedCRC != packetCRC) {
                App.addLog(TAG_LOG + "handleUDPPacket() CRC failed from ip = "
                        + receivePacket.getAddress());
                return;
            }

            // Only packet type 4 carries command data; any other type is ignored.
            switch (bytesOfReceivedData[1]) {
                case 4:
                    handlePacketSendingData(receivePacket);
                    break;
                default:
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            App.addLog(TAG_LOG + "handleUDPPacket() ArrayIndexOutOfBoundsException = "
                    + receivePacket.getAddress());
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            App.addLog(TAG_LOG + "handleUDPPacket() IndexOutOfBoundsException = "
                    + receivePacket.getAddress());
            e.printStackTrace();
        }
    }

    /**
     * Decodes a type-4 packet with the active system's key in Encrypt mode, or with no key in
     * Decrypt mode. It records the sender's packet id and routes by command code to one of eight
     * handlers; other codes are ignored. A decode IOException or RepeatSignal drops the packet
     * after logging.
     */
    private void handlePacketSendingData(DatagramPacket receivePacket) {
        App.printDebugLogToConsole(TAG, "handlePacketSendingData() ");
        UDPPacket_v1 answerPacket = new UDPPacket_v1();
        answerPacket.setPacketType((byte) 4);

        byte[] bytesOfReceivedData = new byte[2048];
        System.arraycopy(receivePacket.getData(), 0, bytesOfReceivedData, 0, 2048);

        // Encrypt mode needs activeSystem set here, because its key is read without a check.
        boolean needEncrypt = mode.getType() == DirectControlModeType.Encrypt;
        answerPacket.setDirectControlSecretKey(needEncrypt ? activeSystem.getSecretKey() : null);
        answerPacket.setReceivedData(bytesOfReceivedData);

        try {
            answerPacket.handleReceivedData(true, needEncrypt);
        } catch (IOException e) {
            App.addLog(TAG_LOG + "handlePacketSendingData() Exception = " + e);
            e.printStackTrace();
            return;
        } catch (RepeatSignal repeatSignal) {
            App.addLog(TAG_LOG + "handlePacketSendingData() RepeatSignal = " + repeatSignal);
            repeatSignal.printStackTrace();
            return;
        }

        curUdpPacketIdFromGate.set(answerPacket.getUdpPacketIdFromSender());
        byte receivedCommandCode = answerPacket.getCommandCodeOfDataSending();
        App.printDebugLogToConsole(TAG, "handlePacketSendingData() receivedCommandCode = " +
                String.format("%02X ", receivedCommandCode));

        switch (receivedCommandCode) {
            case -32:
                handleCommandDirectControlHandshake(answerPacket);
                break;
            case -31:
                handleCommandDirectControlSetKey(answerPacket);
                break;
            case -30:
                handleCommandDirectControlGetChannelsValues(answerPacket);
                break;
            case -29:
                handleCommandDirectControlSetChannelsValues(answerPacket);
                break;
            case -28:
                handleCommandDirectControlGetParameters(answerPacket);
                break;
            case -27:
                handleCommandDirectControlSetParameters(answerPacket);
                break;
            case -26:
                handleCommandDirectControlChannelsFromController(answerPacket);
                break;
            case -25:
                handleCommandDirectSetHomeNetwork(answerPacket);
                break;
        }
    }

    /**
     * Handles a handshake reply. In Decrypt mode the reply is taken to belong to the head of the
     * synchronous queue; in Encrypt mode the task is found by packet id among the waiting tasks. A
     * packet-id mismatch is ignored. Otherwise the status byte gives controller and home-network
     * status, and the hardware version gives the type with its default channels and parameters.
     * The controller is then updated, created first in Decrypt mode if unknown, and saved when
     * new.
     */
    private void handleCommandDirectControlHandshake(UDPPacket_v1 answerPacket) {
        int receivedPacketId = answerPacket.getRequestPacketId();

        if (mode.getType() == DirectControlModeType.Decrypt) {
            // The head is the only task in flight, since SynchTaskThreadDecryptMode serves one
            // task at a time.
            curTask = (synchTasksDecryptMode != null) && (synchTasksDecryptMode.size() > 0) ?
                    synchTasksDecryptMode.get(0) : null;
        }

        if (mode.getType() == DirectControlModeType.Encrypt) {
            curTask = DirectControlTaskHelper.getTaskByPacketId(tasksEncryptModeWaitingAnswer,
                    receivedPacketId);

            // Any handshake reply in Encrypt mode closes the UI's waiting dialog, even before the
            // task match below.
            if (controllersActivity != null) {
                controllersActivity.stopDialog();
            }
        }

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() curTask = " +
                curTask);

        if (curTask == null) {
            return;
        }

        String controllerMac = answerPacket.getResponseMac();
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() curTask.getPacketId() = " +
                curTask.getPacketId() + ", requestPacketId = " + receivedPacketId);

        // A reply to an older handshake for the same controller carries another id and is dropped
        // here.
        if (curTask.getPacketId() != receivedPacketId) {
            return;
        }

        curTask.setConfirmed(true);

        int firmwareVersion = answerPacket.getControllerFirmwareVersion();
        // Only the low byte of the reported status is kept; getControllerStatus and
        // getHomeNetworkStatus both read that same byte.
        byte status = (byte) (answerPacket.getControllerStatus() & 0xFF);
        NetworkDevice.Status controllerStatus =
                ControllersHelper.getControllerStatus(status);
        NetworkDevice.Status homeNetworkStatus =
                ControllersHelper.getHomeNetworkStatus(status);
        int hardwareVersion = answerPacket.getControllerHardwareVersion();
        ControllerType type =
                ControllerType.getTypeByHardwareVersion(hardwareVersion);
        ArrayList<Channel> channels = ControllerChannelsBuilder.build(type);
        ArrayList<ControllersParameter> parameters = ControllerParametersBuilder.build(type);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() responseMac = " + controllerMac +
                ", firmwareVersion = " + firmwareVersion + ", hardwareVersion = "
                + hardwareVersion + ", type = " + type + ", status = " + status
                + ", controllerStatus = " + controllerStatus +
                ", homeNetworkStatus = " + homeNetworkStatus);

        NetworkDevice curController = ControllersHelper.getControllerByMac(
                controllers, controllerMac);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() controller = " +
                curController + ", controllers.size = " + controllers.size());
        activeSystemControllersMacs.add(ControllersHelper.getFormattedMac(controllerMac));
        // setControllerState ignores a null controller, so for an unknown MAC only the active set
        // changes here.
        setControllerState(curController, NetworkDevice.State.EnableUnchecked);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() activeSystemControllersMacs.size = " +
                activeSystemControllersMacs.size());

        if (curController == null) {
            // Only Decrypt mode takes in unknown controllers; MAC aa:bb:cc:dd:ee:ff gets SSID
            // STATION1M_AABBCCDDEEFF. In Encrypt mode a reply from an unlisted MAC updates no
            // controller, though the MAC still joins the active set and curControllerStatus is
            // still written.
            if (mode.getType() == DirectControlModeType.Decrypt) {
                curController = new NetworkDevice();
                curController.setMAC(controllerMac);
                curController.setState(NetworkDevice.State.EnableUnchecked);
                curController.setSsid("STATION1M_" + controllerMac.replace(":", "").toUpperCase());
                curController.setName(ControllersHelper.getNetworkDeviceTitleForShowing(curController));
                curController.setAlias(ControllersHelper.getDefaultAlias(controllers, curController));
            }
        }

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() 2 controller = " +
                curController);

        if (curController != null) {
            // A controller answering in its system has its parameters read.
            if (mode.getType() == DirectControlModeType.Encrypt) {
                curControllerStatus = NetworkDevice.Status.DirectControlWithPassword;
                getParams(curController);
            }

            curController.setStatus(controllerStatus);
            curController.setHomeNetworkStatus(homeNetworkStatus);
            curController.setType(type);

            if (curController.getAlias().equals("")) {
                curController.setAlias(ControllersHelper.getDefaultAlias(controllers, curController));
            }

            curController.setFirmwareVersion(firmwareVersion);

            // Channels and parameters already stored are kept; the type defaults only fill an
            // empty or missing list.
            if ((curController.getChannels() == null) || (curController.getChannels().size() == 0)) {
                curController.setChannels(channels);
            }
            if ((curController.getParameters() == null) || (curController.getParameters().size() == 0)) {
                curController.setParameters(parameters);
            }
            // A new controller is added and saved at once, through a copy of the list, before
            // updateController merges it.
            if (ControllersHelper.getControllerByMac(controllers, controllerMac) == null) {
                App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() add new controller");
                controllers.add(curController);
                LinkedHashSet<NetworkDevice> controllersNew = new LinkedHashSet<NetworkDevice>();
                controllersNew.addAll(controllers);
                ControllersDbManager.getInstance().saveControllersOfDirectControl(controllersNew);
            }

            controllers =
                    ControllersHelper.updateController(controllers, curController);
        }

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlHandshake() set curControllerStatus = " +
                controllerStatus);
        // Written after the controller is updated, since getControllerStatus returns as soon as
        // this leaves Undefined.
        curControllerStatus = controllerStatus;
    }

    /**
     * Handles the reply to a key-setting task, with matching done as in the handshake handler. The
     * controller then leaves the key-setting set, which releases waitingForSetKeyToController, and
     * its status and type are refreshed. The new key is stored on it and the list is saved. The
     * matched task must be a KeySettingDirectControlTask for the cast below.
     */
    private void handleCommandDirectControlSetKey(UDPPacket_v1 answerPacket) {
        int receivedPacketId = answerPacket.getRequestPacketId();

        if (mode.getType() == DirectControlModeType.Decrypt) {
            curTask = (synchTasksDecryptMode != null) && (synchTasksDecryptMode.size() > 0) ?
                    synchTasksDecryptMode.get(0) : null;
        }

        if (mode.getType() == DirectControlModeType.Encrypt) {
            curTask = DirectControlTaskHelper.getTaskByPacketId(tasksEncryptModeWaitingAnswer,
                    receivedPacketId);
        }
        if (curTask == null) {
            return;
        }

        if (curTask.getPacketId() != receivedPacketId) {
            return;
        }

        String responseMac = answerPacket.getResponseMac();
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlSetKey() responseMac = " +
                responseMac);
        // Done before the controller lookup, so a waiting add or remove loop moves on even if the
        // MAC has no stored controller.
        removeControllerFromKeySetControllers(responseMac);
        curTask.setConfirmed(true);

        byte status = (byte) (answerPacket.getControllerStatus() & 0xFF);
        NetworkDevice.Status controllerStatus =
                ControllersHelper.getControllerStatus(status);
        NetworkDevice.Status homeNetworkStatus =
                ControllersHelper.getHomeNetworkStatus(status);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlSetKey() status = " + status +
                ", controllerStatus = " + controllerStatus + ", homeNetworkStatus = " + homeNetworkStatus);

        int hardwareVersion = answerPacket.getControllerHardwareVersion();
        ControllerType type =
                ControllerType.getTypeByHardwareVersion(hardwareVersion);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlSetKey() hardwareVersion = "
                + hardwareVersion + ", type = " + type);

        NetworkDevice curController = ControllersHelper.getControllerByMac(
                controllers, responseMac);

        if (curController == null) {
            return;
        }

        activeSystemControllersMacs.add(ControllersHelper.getFormattedMac(responseMac));
        setControllerState(curController, NetworkDevice.State.EnableUnchecked);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlSetKey() activeSystemControllersMacs.size = " +
                activeSystemControllersMacs.size());

        curController.setStatus(controllerStatus);
        curController.setHomeNetworkStatus(homeNetworkStatus);
        curController.setType(type);

        if (curController.getAlias().equals("")) {
            curController.setAlias(ControllersHelper.getDefaultAlias(controllers, curController));
        }

        // The key this task set is recorded on the controller as the last key that worked, and
        // is saved with the rest of the list just below.
        curController.setLastSuccessSecretKey(((KeySettingDirectControlTask) curTask).getNewKey());
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlSetKey() call " +
                "storeControllersInDb() controllers size = " + controllers.size());
        storeControllersInDb(controllers);
        NetworkDevice controllerForKey =
                ControllersHelper.getControllerByMac(controllersForSetKey, responseMac);

        if (controllerForKey != null) {
            if (controllersActivity != null) {
                controllersActivity.onControllerChangedPassword(controllerForKey.getMAC());
            }
        }
    }

    /**
     * Handles a channel-values reply, and through handleCommandDirectControlSetChannelsValues the
     * set-channels reply too. The task is matched and confirmed as in the other handlers. The
     * values are applied and the channel listener notified only when the packet id is newer than
     * the last one accepted for that MAC, so late replies do not roll values back.
     */
    private void handleCommandDirectControlGetChannelsValues(UDPPacket_v1 answerPacket) {
        int receivedPacketId = answerPacket.getRequestPacketId();

        if (mode.getType() == DirectControlModeType.Decrypt) {
            curTask = (synchTasksDecryptMode != null) && (synchTasksDecryptMode.size() > 0) ?
                    synchTasksDecryptMode.get(0) : null;
        }

        if (mode.getType() == DirectControlModeType.Encrypt) {
            curTask = DirectControlTaskHelper.getTaskByPacketId(tasksEncryptModeWaitingAnswer,
                    receivedPacketId);
        }
        if (curTask == null) {
            return;
        }

        if (curTask.getPacketId() != receivedPacketId) {
            return;
        }

        // Formatted so the keys in lastChannelsPacketIds match those written by
        // handleCommandDirectControlChannelsFromController.
        String responseMac = ControllersHelper.getFormattedMac(answerPacket.getResponseMac());
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetChannelsValues() responseMac = "
                + responseMac);
        boolean newerDataOfChannels = ControllersHelper.isNewerDataOfChannels(lastChannelsPacketIds,
                responseMac, receivedPacketId);

        if (newerDataOfChannels) {
            lastChannelsPacketIds.remove(responseMac);
            lastChannelsPacketIds.put(responseMac, receivedPacketId);
        }

        byte status = (byte) (answerPacket.getControllerStatus() & 0xFF);
        NetworkDevice.Status homeNetworkStatus =
                ControllersHelper.getHomeNetworkStatus(status);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetChannelsValues() status = " + status +
                ", homeNetworkStatus = " + homeNetworkStatus);

        // The task is confirmed even when its values are older than those applied, so it is not
        // resent.
        curTask.setConfirmed(true);

        LinkedHashMap chValues =
                answerPacket.getChannelsValuesDirectControl();

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetChannelsValues() responseMac = "
                + responseMac + ", chValues = " + chValues);
        NetworkDevice curController = ControllersHelper.getControllerByMac(
                controllers, responseMac);

        if (curController == null) {
            return;
        }

        curController.setHomeNetworkStatus(homeNetworkStatus);
        activeSystemControllersMacs.add(ControllersHelper.getFormattedMac(responseMac));
        setControllerState(curController, NetworkDevice.State.EnableUnchecked);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetChannelsValues() activeSystemControllersMacs.size = " +
                activeSystemControllersMacs.size() +
                ",newerDataOfChannels = " + newerDataOfChannels);

        // The listener is looked up by the stored controller's MAC and is notified through
        // controllersActivity with the whole channel list.
        if (newerDataOfChannels) {
            ControllersHelper.setChannelsValuesToController(curController, chValues);
            OnChanellStateChangedListener chStateListener =
                    controllersChannelsListeners.get(curController.getMAC());

            if (chStateListener != null) {
                if (chStateListener != null) {
                    if (controllersActivity != null) {
                        controllersActivity.onChannelsValuesChanges(chStateListener,
                                curController.getChannels());
                    }
                }
            }
        }
    }

    /**
     * A set-channels reply carries channel values, so it is handled exactly like a get reply.
     */
    private void handleCommandDirectControlSetChannelsValues(UDPPacket_v1 answerPacket) {
        handleCommandDirectControlGetChannelsValues(answerPacket);
    }

    /**
     * Handles a parameters reply after the usual task match. It refreshes home-network status,
     * marks the controller active and enabled, writes the values into its parameters and saves the
     * list. Set-parameter replies come through here too.
     */
    private void handleCommandDirectControlGetParameters(UDPPacket_v1 answerPacket) {
        int receivedPacketId = answerPacket.getRequestPacketId();

        if (mode.getType() == DirectControlModeType.Decrypt) {
            curTask = (synchTasksDecryptMode != null) && (synchTasksDecryptMode.size() > 0) ?
                    synchTasksDecryptMode.get(0) : null;
        }

        if (mode.getType() == DirectControlModeType.Encrypt) {
            curTask = DirectControlTaskHelper.getTaskByPacketId(tasksEncryptModeWaitingAnswer,
                    receivedPacketId);
        }
        if (curTask == null) {
            return;
        }

        if (curTask.getPacketId() != receivedPacketId) {
            return;
        }

        String responseMac = answerPacket.getResponseMac();
        byte status = (byte) (answerPacket.getControllerStatus() & 0xFF);
        NetworkDevice.Status homeNetworkStatus =
                ControllersHelper.getHomeNetworkStatus(status);
        curTask.setConfirmed(true);

        LinkedHashMap paramsValues =
                answerPacket.getParamsValuesDirectControl();

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetParameters() responseMac = " +
                responseMac + ", status = " + status + ", homeNetworkStatus = " +
                homeNetworkStatus + ", paramsValues = " + paramsValues);
        NetworkDevice curController = ControllersHelper.getControllerByMac(
                controllers, responseMac);

        if (curController == null) {
            return;
        }

        curController.setHomeNetworkStatus(homeNetworkStatus);
        activeSystemControllersMacs.add(ControllersHelper.getFormattedMac(responseMac));
        setControllerState(curController, NetworkDevice.State.EnableUnchecked);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetParameters() activeSystemControllersMacs.size = " +
                activeSystemControllersMacs.size());

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetParameters() call " +
                "storeControllersInDb() controllers size = " + controllers);
        // Values are applied before the save, so the database holds them.
        ControllersHelper.setParametersToController(curController, paramsValues);
        storeControllersInDb(controllers);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlGetParameters() ch1Impulse = "
                + curController.getChannels().get(0).getIsImpulse() + ", ch2Impulse = " +
                curController.getChannels().get(1).getIsImpulse());
    }

    private void handleCommandDirectControlSetParameters(UDPPacket_v1 answerPacket) {
        handleCommandDirectControlGetParameters(answerPacket);
    }

    /**
     * Returns a system's stored controllers in the order of its MAC list. MACs with no stored
     * controller are skipped and an unknown id gives an empty set. An empty in-memory list is
     * first reloaded from the database.
     */
    public LinkedHashSet<NetworkDevice> getControllersOfSystem(int systemId) {
        if (controllers.size() == 0) {
            controllers = ControllersHelper.getControllersFromDB();
        }

        ControllersSystem system =
                ControllersSystemsManager.getInstance(App.getContext()).getSystemById(systemId);

        if (system == null) {
            return (new LinkedHashSet<NetworkDevice>());
        }

        LinkedHashSet<NetworkDevice> cur_system_controllers = new LinkedHashSet<NetworkDevice>();

        NetworkDevice curController;

        for (String curMac : system.getControllersMac()) {
            curController = ControllersHelper.getControllerByMac(controllers, curMac);

            if (curController != null) {
                cur_system_controllers.add(curController);
            }
        }

        return cur_system_controllers;
    }

    /**
     * Handles a packet the controller sent on its own, so there is no task to match. An answer
     * echoing its packet id is queued at once. The channel values are applied, and the listener
     * told, only if that id is newer than the last accepted for the MAC. An unknown MAC is ignored
     * without an answer.
     */
    private void handleCommandDirectControlChannelsFromController(UDPPacket_v1 answerPacket) {
        int receivedPacketId = answerPacket.getRequestPacketId();

        String controllerMac = ControllersHelper.getFormattedMac(answerPacket.getResponseMac());
        NetworkDevice curController =
                ControllersHelper.getControllerByMac(controllers, controllerMac);

        App.printDebugLogToConsole(TAG, "handleCommandDirectControlChannelsFromController() controllerMac = " +
                controllerMac + ", controller = " + curController);

        if (curController == null) {
            return;
        }

        byte status = (byte) (answerPacket.getControllerStatus() & 0xFF);
        NetworkDevice.Status homeNetworkStatus =
                ControllersHelper.getHomeNetworkStatus(status);
        curController.setHomeNetworkStatus(homeNetworkStatus);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlChannelsFromController() status = " +
                status + ", homeNetworkStatus = " + homeNetworkStatus);
        activeSystemControllersMacs.add(ControllersHelper.getFormattedMac(controllerMac));
        setControllerState(curController, NetworkDevice.State.EnableUnchecked);
        App.printDebugLogToConsole(TAG, "handleCommandDirectControlChannelsFromController() activeSystemControllersMacs.size = " +
                activeSystemControllersMacs.size());

        byte sendingNecessityAnswerToControllerCommandCode = (byte) -26;
        // The answer is queued even when the values turn out stale, so the controller still gets a
        // reply.
        addAnswerToQueue(sendingNecessityAnswerToControllerCommandCode, curController, receivedPacketId);

        boolean haveToProcessChannelsValues =
                ControllersHelper.isNewerDataOfChannels(
                        lastChannelsPacketIds, controllerMac, receivedPacketId);

        if (haveToProcessChannelsValues) {
            lastChannelsPacketIds.remove(controllerMac);
            lastChannelsPacketIds.put(controllerMac, receivedPacketId);
            LinkedHashMap chValues =
                    answerPacket.getChannelsValuesDirectControl();

            App.printDebugLogToConsole(TAG, "handleCommandDirectControlChannelsFromController() chValues = "
                    + chValues);
            ControllersHelper.setChannelsValuesToController(curController, chValues);
            OnChanellStateChangedListener chStateListener =
                    controllersChannelsListeners.get(curController.getMAC());

            if (chStateListener != null) {
                if (controllersActivity != null) {
                    controllersActivity.onChannelsValuesChanges(chStateListener,
                            curController.getChannels());
                }
            }
        }
    }

    /**
     * Builds the reply owed for an unprompted controller packet; only code -26 has one. It reuses
     * the current udpPacketId rather than stepping it, carries the controller's packet id, and has
     * no key when no system is active.
     */
    private void addAnswerToQueue(byte sendingNecessityAnswerToControllerCommandCode,
                                  NetworkDevice controller, int receivedPacketId) {
        DirectControlTask answerTask = null;

        switch (sendingNecessityAnswerToControllerCommandCode) {
            case -26:
                answerTask = new ChannelsFromControllerDirectControlTask
                        (controller, udpPacketId, activeSystem == null ? null : activeSystem.getSecretKey(), receivedPacketId);
                break;
            default:
                break;
        }

        if (answerTask != null) {
            answersForControllerCommand.add(answerTask);
        }
    }

    /**
     * Handles the home-network reply. Unlike the other handlers it looks only among the
     * Encrypt-mode waiting tasks, since sendHomeNetworkData switches to Encrypt before queuing. If
     * the MAC is unknown, the task is still confirmed but nothing is saved.
     */
    private void handleCommandDirectSetHomeNetwork(UDPPacket_v1 answerPacket) {
        int receivedPacketId = answerPacket.getRequestPacketId();

        curTask = DirectControlTaskHelper.getTaskByPacketId(tasksEncryptModeWaitingAnswer,
                receivedPacketId);

        if (curTask == null) {
            return;
        }

        if (curTask.getPacketId() != receivedPacketId) {
            return;
        }

        String controllerMac = answerPacket.getResponseMac();
        App.printDebugLogToConsole(TAG, "handleCommandDirectSetHomeNetwork() responseMac = " +
                controllerMac);

        byte status = (byte) (answerPacket.getControllerStatus() & 0xFF);
        NetworkDevice.Status homeNetworkStatus =
                ControllersHelper.getHomeNetworkStatus(status);
        App.printDebugLogToConsole(TAG, "handleCommandDirectSetHomeNetwork() status = " + status +
                ", homeNetworkStatus = " + homeNetworkStatus);
        curTask.setConfirmed(true);

        NetworkDevice curController = ControllersHelper.getControllerByMac(
                controllers, controllerMac);

        if (curController != null) {
            curController.setHomeNetworkStatus(homeNetworkStatus);
            activeSystemControllersMacs.add(ControllersHelper.getFormattedMac(controllerMac));
            setControllerState(curController, NetworkDevice.State.EnableUnchecked);
            App.printDebugLogToConsole(TAG, "handleCommandDirectSetHomeNetwork() activeSystemControllersMacs.size = " +
                    activeSystemControllersMacs.size());

            App.printDebugLogToConsole(TAG, "handleCommandDirectSetHomeNetwork() call " +
                    "storeControllersInDb() controllers size = " + controllers);
            storeControllersInDb(controllers);
        }
    }

    /**
     * Sends changed parameters only when the stored controller with this MAC is in state
     * EnableUnchecked; others are ignored. The passed object, not the stored one, goes into the
     * task.
     */
    @Override
    public void onControllerParametersChanged(final NetworkDevice controller,
                                              Map<Byte, Integer> controllerParameters) {
        App.printDebugLogToConsole(TAG, "onControllerParametersChanged() controllerParameters = "
                + controllerParameters);
        NetworkDevice curController =
                ControllersHelper.getControllerByMac(controllers, controller.getMAC());

        if (curController == null) {
            return;
        }

        if (curController.getState() == NetworkDevice.State.EnableUnchecked) {
            sendParamValue(controller, controllerParameters);
        }
    }

    /**
     * UI-only parameters are written into the stored controller and the list is saved, but only
     * for a controller in state EnableUnchecked.
     */
    @Override
    public void onUiParametersChanged(NetworkDevice controller, Map<Byte, String> uiParameters) {
        NetworkDevice storedController = ControllersHelper.getControllerByMac
                (controllers, controller.getMAC());

        if (storedController == null) {
            return;
        }

        App.printDebugLogToConsole(TAG, "onControllerParametersChanged() uiParameters = "
                + uiParameters + ", storedController.getState()= " +
                storedController.getState());

        if (storedController.getState() == NetworkDevice.State.EnableUnchecked) {
            ControllersHelper.setUiParameters(storedController, uiParameters);
            LinkedHashSet<NetworkDevice> controllersForReplace =
                    new LinkedHashSet<NetworkDevice>();
            controllersForReplace.add(controller);
            ControllersHelper.replaceControllers(controllers, controllersForReplace);
            storeControllersInDb(controllers);
        }
    }

    /**
     * Alias changes are kept only for a controller in state EnableUnchecked, and are saved at
     * once.
     */
    @Override
    public void onControllerAliasChanged(String mac, String alias) {
        NetworkDevice curController =
                ControllersHelper.getControllerByMac(controllers, mac);

        if (curController != null) {
            if (curController.getState() == NetworkDevice.State.EnableUnchecked) {
                curController.setAlias(alias);
                storeControllersInDb(controllers);
            }
        }
    }

    /**
     * Every channel change becomes its own set-channels task.
     */
    @Override
    public void onChannelValueChanged(final NetworkDevice controller, byte channelNumb, int channelValue) {
        sendChannelValue(controller, channelNumb, channelValue);
    }

    /**
     * Switches the manager to a new system. All queues and the active MAC set are emptied, so no
     * task for the old system is sent. A background thread then waits until the system lists at
     * least one MAC or the task is canceled, sets Encrypt mode and rescans for the system's hidden
     * controller networks.
     */
    @Override
    public void onActiveSystemChanged(final ControllersSystem newActiveSystem) {
        App.printDebugLogToConsole(TAG, "onActiveSystemChanged() newActiveSystem = "
                + newActiveSystem.getName() + ", prev system = " +
                ((activeSystem == null) ? "null" : activeSystem.getName()));
        activeSystem = newActiveSystem;

        // The try guards only the logging of the system's MACs.
        try {
            App.printDebugLogToConsole(TAG, "onActiveSystemChanged() newActiveSystem = " +
                    newActiveSystem.getName() + " macs.size = " + activeSystem.getControllersMac().size());

            for (String curMac : activeSystem.getControllersMac()) {
                App.printDebugLogToConsole(TAG, "onActiveSystemChanged() curMac = " + curMac);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "onActiveSystemChanged() Exception = " + e);
        }

        clearAllTasksQueues();
        activeSystemControllersMacs = new CopyOnWriteArraySet<String>();

        Thread execThread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                if (controllersActivity != null) {
                    controllersActivity.onScanControllersStarted();
                }

                App.printDebugLogToConsole(TAG, "onActiveSystemChanged() before while");

                // Polls every 10 ms with no time limit; canceling ends the wait, and the scan
                // below still runs.
                while ((activeSystem.getControllersMac().size() == 0) && (!currentTaskCanceled.get())) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                App.printDebugLogToConsole(TAG, "onActiveSystemChanged() after while");
                mode.setType(DirectControlModeType.Encrypt);
                scanType = SCAN_TYPE_CONTROLLERS_OF_SYSTEM_ONLY;
                scanControllers(controllersActivity, scanType);
            }
        });

        execThread.start();
    }

    /**
     * Replaces each queue with a new list instead of clearing it; the worker threads read the
     * static fields on each pass, so they pick up the empty lists on their next pass.
     */
    public void clearAllTasksQueues() {
        synchTasksDecryptMode = new CopyOnWriteArrayList<DirectControlTask>();
        tasksEncryptModeForSending = new CopyOnWriteArrayList<DirectControlTask>();
        answersForControllerCommand = new CopyOnWriteArrayList<DirectControlTask>();
        tasksEncryptModeWaitingAnswer = new CopyOnWriteArrayList<DirectControlTask>();
    }

    /**
     * Adds controllers to a system by setting the system's key in each one in Decrypt mode. Each
     * MAC's key task must be answered or fail before the next begins. Afterwards Wi-Fi is turned
     * off and Encrypt mode is restored. The UI is told the adding finished unless the task was
     * canceled.
     */
    @Override
    public void onTryAddControllersToSystem(final ControllersSystem system, final Collection<String> addingControllersMac) {
        App.printDebugLogToConsole(TAG, "tryAddControllersToSystem() ");

        if (controllersActivity != null) {
            controllersActivity.onControllersAddingToSystemStarted();
        }

        mode.setType(DirectControlModeType.Decrypt);
        // A fresh set, so controllers left from an earlier key operation do not hold up the waits
        // below.
        controllersForSetKey = new CopyOnWriteArraySet<NetworkDevice>();
        Thread execThread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                SecretKey secretKey = system.getSecretKey();

                for (String curAddedMac : addingControllersMac) {
                    if (currentTaskCanceled.get()) {
                        break;
                    }

                    setKeyInController(system, curAddedMac, secretKey);
                    waitingForSetKeyToController();
                }

                App.printDebugLogToConsole(TAG, "onTryAddControllersToSystem() call turnOffWiFi");
                NetworkManager.turnOffWiFi(App.getContext());
                mode.setType(DirectControlModeType.Encrypt);

                if (controllersActivity != null) {
                    if (!currentTaskCanceled.get()) {
                        controllersActivity.onControllersAddingToSystemFinished();
                    }
                }
            }
        });

        execThread.start();
    }

    /**
     * Has no timeout of its own. It ends when handleCommandDirectControlSetKey or a task thread's
     * onTaskSendingFailed empties controllersForSetKey, or when the task is canceled.
     */
    private void waitingForSetKeyToController() {
        App.printDebugLogToConsole(TAG, "waitingForSetKeyToController() start");

        while (controllersForSetKey.size() > 0 && (!currentTaskCanceled.get())) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        App.printDebugLogToConsole(TAG, "waitingForSetKeyToController() finish");
    }

    /**
     * Queues a key task carrying the new key for every controller of the system in Encrypt mode
     * and returns without waiting; setKeyInController picks the key each controller still uses for
     * authentication.
     */
    @Override
    public void onSystemPasswordChanged(ControllersSystem system) {
        App.printDebugLogToConsole(TAG, "onSystemPasswordChanged() ");
        setModeType(DirectControlModeType.Encrypt);
        controllersForSetKey = new CopyOnWriteArraySet<NetworkDevice>();
        SecretKey secretKey = system.getSecretKey();

        for (String currentMac : system.getControllersMac()) {
            setKeyInController(system, currentMac, secretKey);
        }
    }

    /**
     * The controllers leave the system only once their keys are removed (or failed), since the
     * sender thread serves only the system's controllers.
     */
    @Override
    public void onRemoveControllersFromSystem(final ControllersSystem system, final Collection<String> removingControllersMac) {
        App.printDebugLogToConsole(TAG, "onRemoveControllersFromSystem() ");
        // Encrypt mode, as the controllers being removed are still in the system and hold its key.
        setModeType(DirectControlModeType.Encrypt);
        controllersForSetKey = new CopyOnWriteArraySet<NetworkDevice>();

        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                // Each MAC is reset, and waited for, before the next one starts.
                for (String curRemovingMac : removingControllersMac) {
                    resetController(system, curRemovingMac);
                    waitingForSetKeyToController();
                }

                // The system's MAC list is edited in place and saved only after every controller
                // has been handled.
                system.getControllersMac().removeAll(removingControllersMac);
                ControllersDbManager.getInstance().updateSystemOfDirectControl(system);
            }
        }).start();
    }

    /**
     * Removing a controller from a system sends it a null key, waits for the answer or failure,
     * and then drops it from the stored list.
     */
    private void resetController(ControllersSystem system, String removingMac) {
        setKeyInController(system, removingMac, null);
        waitingForSetKeyToController();

        NetworkDevice removingController =
                ControllersHelper.getControllerByMac(controllers, removingMac);

        if (removingController != null) {
            controllers.remove(removingController);
            ControllersDbManager.getInstance().saveControllersOfDirectControl(controllers);
        }
    }

    /**
     * Queues one key-setting task. The controller is taken from the system's stored controllers or
     * created from the MAC. It is added to the list, saved, and entered in controllersForSetKey
     * before the task is queued, so a waiter sees it. Encrypt mode puts the task in
     * tasksEncryptModeForSending with an authentication key; Decrypt mode puts it in
     * synchTasksDecryptMode without one.
     */
    private void setKeyInController(ControllersSystem system,
                                    String mac, SecretKey secretKey) {
        Set<NetworkDevice> systemControllers = getControllersOfSystem(system.getId());
        NetworkDevice curController = null;

        // The loop continues after a match, so if two stored controllers share the MAC, the last
        // one is used.
        for (NetworkDevice curSystemController : systemControllers) {
            if (curSystemController.getMAC().equals(mac)) {
                curController = curSystemController;
            }
        }

        if (curController == null) {
            // MAC aa:bb:cc:dd:ee:ff yields SSID and name STATION1M_AABBCCDDEEFF, and the new entry
            // gets the system's id.
            curController = new NetworkDevice();
            curController.setMAC(mac);
            curController.setSsid("STATION1M_" + mac.replace(":", "").toUpperCase());
            curController.setName(curController.getSsid());
            curController.setAlias(ControllersHelper.getDefaultAlias(controllers, curController));
            curController.setSystemId(system.getId());
        }

        controllers.add(curController);
        storeControllersInDb(controllers);
        controllersForSetKey.add(curController);

        boolean needEncryptCommandOfDirectControl =
                mode.getType() == DirectControlModeType.Encrypt;
        App.printDebugLogToConsole(TAG, "setKeyInController() mode.getType() = "
                + mode.getType());
        SecretKey secretKeyForAuth = null;

        // A controller still holds the key it last took, which differs from the system's once
        // the password has changed.
        if (needEncryptCommandOfDirectControl) {
            secretKeyForAuth = curController.getLastSuccessSecretKey() != null ?
                    curController.getLastSuccessSecretKey() : system.getSecretKey();
        }

        KeySettingDirectControlTask keyTask =
                new KeySettingDirectControlTask(curController, getNextPacketId(), secretKey,
                        needEncryptCommandOfDirectControl, secretKeyForAuth);
        // Registers this manager, whose onDirectControlTaskConfirm and onDirectControlTaskFailed
        // only log.
        keyTask.setListener(this);
        App.printDebugLogToConsole(TAG, "setKeyInController() add keyTask, mac = " +
                mac + ", needEncrypt =" + needEncryptCommandOfDirectControl);

        if (needEncryptCommandOfDirectControl) {
            tasksEncryptModeForSending.add(keyTask);
        } else {
            synchTasksDecryptMode.add(keyTask);
        }

        App.printDebugLogToConsole(TAG, "setKeyInController() tasksEncryptModeForSending.size = "
                + tasksEncryptModeForSending.size() + ", synchTasksDecryptMode=.size = "
                + synchTasksDecryptMode.size());
    }

    public DirectControlMode getMode() {
        return mode;
    }

    public void setModeType(DirectControlModeType type) {
        App.printDebugLogToConsole(TAG, "setModeType() modeType = " + type);
        getMode().setType(type);
    }

    /**
     * Reacts to a mode change. Per-session sets are emptied, the active system's controllers are
     * marked Disable and any Wi-Fi connection in progress is canceled. Then the new mode's threads
     * are started and the other mode's stopped; Undefined stops all of them.
     */
    @Override
    public void onDirectControlModeChanged(DirectControlModeType type) {
        App.printDebugLogToConsole(TAG, "onDirectControlModeChanged() modeType = " + type);
        initControllersCollections();
        setDisableAllControllersOfActiveSystem();

        // The cancel flag is set on ImWiFiManager and is not cleared here.
        ImWiFiManager.getInstance().setConnectionTaskCanceled(true);

        switch (type) {
            case Decrypt:
                onModeBecameDecrypt();
                break;
            case Encrypt:
                onModeBecameEncrypt();
                break;
            case Undefined:
                onModeBecameUndefined();
                break;
        }
    }

    /**
     * Stopping only clears flags, so the encrypt loop may finish its current pass while the
     * Decrypt thread already runs.
     */
    private void onModeBecameDecrypt() {
        App.printDebugLogToConsole(TAG, "onModeBecameDecrypt() ");
        startDecryptModeTasksThreads();
        stopEncryptModeTasksThreads();
    }

    private void onModeBecameEncrypt() {
        App.printDebugLogToConsole(TAG, "onModeBecameEncrypt() ");
        stopDecryptModeTasksThreads();
        startEncryptModeTasksThreads();
    }

    private void onModeBecameUndefined() {
        stopAllTaskThreads();
    }

    private void startEncryptModeTasksThreads() {
        App.printDebugLogToConsole(TAG, "startEncryptModeTasksThreads() ");
        startTaskSenderThread();
        startPingThread();
    }

    /**
     * A new thread is built on every call. If the previous one still reports working, the new one
     * returns at once, and the old loop keeps running because its run flag is true again.
     */
    private void startTaskSenderThread() {
        App.printDebugLogToConsole(TAG, "startTaskSenderThread() ");
        taskThreadEncryptModeNeedWork = true;
        taskThreadEncryptMode = new TaskThreadEncryptMode();
        taskThreadEncryptMode.start();
    }

    /**
     * Unlike the sender thread, no new object is made while a ping thread still reports working.
     */
    private void startPingThread() {
        App.printDebugLogToConsole(TAG, "startPingThread() ");
        needPingThreadWork = true;

        if (isPingThreadWorking) {
            return;
        }

        pingThread = new PingThread();
        pingThread.start();
    }

    private void stopEncryptModeTasksThreads() {
        App.printDebugLogToConsole(TAG, "stopEncryptModeTasksThreads() ");
        stopTaskSenderThread();
        stopPingThread();
    }

    /**
     * Only clears the run flag; the loop ends after its current pass, and on exit it replaces the
     * three encrypt queues with empty lists.
     */
    private void stopTaskSenderThread() {
        App.printDebugLogToConsole(TAG, "stopTaskSenderThread() ");
        taskThreadEncryptModeNeedWork = false;
    }

    private void stopPingThread() {
        App.printDebugLogToConsole(TAG, "stopPingThread() ");
        needPingThreadWork = false;
    }

    private void startDecryptModeTasksThreads() {
        startDecryptModeSynchTaskThread();
    }

    /**
     * Follows the same start rule as the sender thread.
     */
    private void startDecryptModeSynchTaskThread() {
        App.printDebugLogToConsole(TAG, "startDecryptModeSynchTaskThread() ");
        synchTaskThreadDecryptModeNeedWork = true;
        synchTaskThreadDecryptMode = new SynchTaskThreadDecryptMode();
        synchTaskThreadDecryptMode.start();
    }

    private void stopDecryptModeTasksThreads() {
        stopDecryptModeSynchTaskThread();
    }

    /**
     * Like stopTaskSenderThread, this only clears a flag, and the loop empties its queue on exit.
     */
    private void stopDecryptModeSynchTaskThread() {
        App.printDebugLogToConsole(TAG, "stopDecryptModeSynchTaskThread() ");
        synchTaskThreadDecryptModeNeedWork = false;
    }

    @Override
    public void onDirectControlTaskConfirm(NetworkDevice controller, byte commandCode) {
        App.printDebugLogToConsole(TAG, "onDirectControlTaskConfirm() mac = " +
                controller.getMAC() + ", commandCode = " +
                String.format("%02X ", commandCode));
    }

    @Override
    public void onDirectControlTaskFailed(NetworkDevice controller, byte commandCode) {
        App.printDebugLogToConsole(TAG, "onDirectControlTaskFailed() mac = " +
                controller.getMAC() + ", commandCode = " +
                String.format("%02X ", commandCode));
    }

    /**
     * Serves the Decrypt queue every 20 ms. Finished tasks are dropped, and the head task's
     * controller network is joined if the phone is not on it. A join still pending after
     * CONNECTING_CONTROLLER_NETWORK_TIMEOUT fails the head. Once connected, the head is sent
     * whenever its retry time comes, so each task needs the phone on its own controller's network.
     */
    private class SynchTaskThreadDecryptMode extends DaemonThread {
        @Override
        public void run() {
            App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() start");
            if (synchTaskThreadDecryptModeWorking) {
                return;
            }

            synchTaskThreadDecryptModeWorking = true;

            // Long.MAX_VALUE means no join deadline is set, so the deadline check below cannot
            // fire until a join sets a real one.
            long endConnectionTime = Long.MAX_VALUE;

            while (synchTaskThreadDecryptModeNeedWork) {
                removeDoneTasks(synchTasksDecryptMode);
                DirectControlTask curTask = (synchTasksDecryptMode.size() == 0) ? null :
                        synchTasksDecryptMode.get(0);

                if (curTask != null) {
                    String mac = curTask.getController().getMAC();

                    if (curTask.isFailed()) {
                        App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() curTask.isFailed() call " +
                                "onTaskSendingFailed() task = " +
                                String.format("%02X ", curTask.getCommandCode()) + ", packetId = " +
                                curTask.getPacketId());
                        onTaskSendingFailed(curTask);
                    }

                    // The phone counts as on the network when the BSSID matches the MAC or the
                    // current SSID equals the controller's name.
                    if (!(ImWiFiManager.getInstance().isConnectedToWiFiWithMAC(mac) ||
                            (NetworkManager.getWiFiSSID(App.getContext()).equals(curTask.getController().getName())))) {
                        if (!ImWiFiManager.getInstance().isConnectingToMac(mac)) {
                            endConnectionTime = System.currentTimeMillis() +
                                    CONNECTING_CONTROLLER_NETWORK_TIMEOUT;
                            NetworkDevice controller = curTask.getController();
                            App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() call " +
                                    "connectToControllerNetwork() mac = " +
                                    controller.getMAC() + ", ssid = " + controller.getSsid() +
                                    ", password = station1m" +
                                    ", curMac = " + NetworkManager.getWiFiBSSID(App.getContext()));
                            // Joins with the same literal password that
                            // connectToSomeControllerNetworkOfSystem uses in Decrypt mode.
                            ImWiFiManager.getInstance().connectToControllerNetwork(
                                    controller.getSsid(), "station1m",
                                    controller.getMAC());
                        } else {
                            // The deadline is checked only while ImWiFiManager still reports a
                            // join to this MAC in progress.
                            if (endConnectionTime < System.currentTimeMillis()) {
                                App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() " +
                                        "endConnectionTime call onTaskSendingFailed()");
                                onTaskSendingFailed(curTask);
                                endConnectionTime = Long.MAX_VALUE;
                            }
                        }
                    } else {
                        sendTaskIfPossible(curTask);
                    }
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // On exit the queue is replaced with an empty one, so unsent tasks are dropped.
            synchTaskThreadDecryptModeWorking = false;
            synchTasksDecryptMode = new CopyOnWriteArrayList<DirectControlTask>();
            App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() finish");
        }

        /**
         * Fails the controller's leading tasks, marks it Disable and releases any key-setting wait
         * for it.
         */
        private void onTaskSendingFailed(DirectControlTask curTask) {
            App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() onTaskSendingFailed() " +
                    "task = " +
                    String.format("%02X ", curTask.getCommandCode()) + ", packetId = " +
                    curTask.getPacketId());
            removeTasksForThisControllerFromQueueHeader(curTask.getController());
            setControllerState(curTask.getController(), NetworkDevice.State.Disable);
            removeControllerFromKeySetControllers(curTask.getController().getMAC());
        }

        /**
         * Walks from the head and stops at the first task of another controller. With [A1, A2, B1,
         * A3] and controller A, A1 and A2 are marked failed and removed, while B1 and A3 stay.
         */
        private void removeTasksForThisControllerFromQueueHeader(NetworkDevice controller) {
            if (synchTasksDecryptMode == null) {
                return;
            }

            synchronized (synchTasksDecryptMode) {
                Set<DirectControlTask> removingTasks = new HashSet<DirectControlTask>();
                String mac = controller.getMAC();

                for (DirectControlTask curTask : synchTasksDecryptMode) {
                    if (!curTask.getController().getMAC().equals(mac)) {
                        break;
                    }

                    curTask.failed();
                    removingTasks.add(curTask);
                }

                synchTasksDecryptMode.removeAll(removingTasks);
                App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() synchTasksDecryptMode count = " +
                        synchTasksDecryptMode.size() + ", removingTasks count = " +
                        removingTasks.size());
            }
        }

        /**
         * A task is sent only when it still needs sending and DirectControlTaskHelper says its
         * retry interval has passed.
         */
        private void sendTaskIfPossible(DirectControlTask curTask) {
            boolean timeForNextAttemptSending =
                    DirectControlTaskHelper.isTimeForNextAttemptSending(curTask);

            boolean needSendThisTask = curTask.isNeedBeSent() && timeForNextAttemptSending;

            if (needSendThisTask) {
                App.printDebugLogToConsole(TAG, "SynchTaskThreadDecryptMode() sendTaskIfPossible() " +
                        "call sendTaskToController()");
                sendTaskToController(curTask);
            }
        }
    }

    /**
     * Removes done tasks from the given queue and from tasksEncryptModeWaitingAnswer as well, so
     * both encrypt lists lose a finished task in one step.
     */
    private void removeDoneTasks(Collection<DirectControlTask> queue) {
        if (queue == null || queue.size() == 0) {
            return;
        }

        Set<DirectControlTask> doneTasks = new HashSet<DirectControlTask>();

        synchronized (queue) {
            for (DirectControlTask curTask : queue) {
                if (curTask.isDone()) {
                    doneTasks.add(curTask);

                    App.addLog(TAG_LOG + "removeDoneTasks() remove task = " +
                            String.format("%02X ", curTask.getCommandCode()));
                }
            }

            if (doneTasks.size() > 0) {
                queue.removeAll(doneTasks);
                tasksEncryptModeWaitingAnswer.removeAll(doneTasks);
                App.printDebugLogToConsole(TAG, "removeDoneTasks() after removing " +
                        "tasksEncryptModeWaitingAnswer.size = " +
                        tasksEncryptModeWaitingAnswer.size());
            }
        }
    }

    /**
     * Every command goes out as packet type 4 to NetworkDevice.getIp(). hasBeenSent is called after the
     * send, so the task's retry timing starts from this attempt.
     */
    private void sendTaskToController(DirectControlTask curTask) {
        if (curTask == null) {
            return;
        }

        byte[] sendingData = curTask.getCommandDataForSending();
        int calculatedDataLength = curTask.getDataLength();
        UDPPacket_v1 curPacket = new UDPPacket_v1();
        curPacket.setDataLength(calculatedDataLength);

        App.addLog(TAG_LOG + "sendTaskToController() mac = " + curTask.getController().getMAC() +
                ", commandCode = " + String.format("%02X ", curTask.getCommandCode()) +
                ", packetId = " + curTask.getPacketId() + ", sendingData = " +
                Converter.bytesToHex(sendingData));
        // The data length is set on the packet above; sendUDPCommand only adds the socket and the
        // packet type.
        sendUDPCommand(NetworkDevice.getIp(), (byte) 4,
                sendingData, curPacket);
        curTask.hasBeenSent();
        App.printDebugLogToConsole(TAG, "sendTaskToController() call task.hasBeenSent(), packetId = " +
                curTask.getPacketId());
    }

    /**
     * Serves the active system every 20 ms. A failed head task fails its controller. While the
     * phone is on one of the system's controller networks, the thread sends owed answers, resends
     * due tasks and starts at most one new task per controller. Off those networks it marks the
     * system's controllers Disable and starts a join, failing the head task if the join is still
     * pending after CONNECTING_CONTROLLER_NETWORK_TIMEOUT.
     */
    private class TaskThreadEncryptMode extends DaemonThread {
        @Override
        public void run() {
            App.printDebugLogToConsole(TAG, "TaskThreadEncryptMode() start");
            if (taskThreadEncryptModeWorking) {
                return;
            }

            taskThreadEncryptModeWorking = true;

            long endConnectionTime = Long.MAX_VALUE;

            while (taskThreadEncryptModeNeedWork) {
                removeDoneTasks(tasksEncryptModeForSending);
                DirectControlTask curTask = (tasksEncryptModeForSending.size() == 0) ? null :
                        tasksEncryptModeForSending.get(0);

                // Nothing happens while the sending queue is empty or no system is active. Sent
                // tasks stay in that queue until done, so resends of waiting tasks still run.
                if (curTask != null && activeSystem != null) {
                    if (curTask.isFailed()) {
                        App.printDebugLogToConsole(TAG, "TaskThreadEncryptMode() curTask.isFailed() call " +
                                "onTaskSendingFailed() curTask = " +
                                String.format("%02X ", curTask.getCommandCode()) + " mac = " +
                                curTask.getController().getMAC() + ", packetId = " + curTask.getPacketId());
                        onTaskSendingFailed(curTask);
                    }
                    if (ControllersSystemsHelper.isConnectedToNetworkOfOneOfSystemController(activeSystem)) {
                        sendAnswersForControllersCommands();
                        sendOneNextTaskOfEachControllerIfPossible(activeSystem);
                    } else {
                        // Guarded by the active set, so controllers are disabled once per lost
                        // connection rather than on every pass.
                        if (activeSystemControllersMacs.size() > 0) {
                            setDisableAllControllersOfActiveSystem();
                        }

                        if (!ControllersSystemsHelper.isConnectingToNetworkOfOneOfSystemController(activeSystem)) {
                            endConnectionTime = System.currentTimeMillis() +
                                    CONNECTING_CONTROLLER_NETWORK_TIMEOUT;
                            connectToSomeControllerNetworkOfSystem(activeSystem);
                        } else {
                            if (endConnectionTime < System.currentTimeMillis()) {
                                App.printDebugLogToConsole(TAG, "TaskThreadEncryptMode() " +
                                        "endConnectionTime call onTaskSendingFailed()");
                                onTaskSendingFailed(curTask);
                                endConnectionTime = Long.MAX_VALUE;
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            taskThreadEncryptModeWorking = false;
            tasksEncryptModeForSending = new CopyOnWriteArrayList<DirectControlTask>();
            answersForControllerCommand = new CopyOnWriteArrayList<DirectControlTask>();
            tasksEncryptModeWaitingAnswer = new CopyOnWriteArrayList<DirectControlTask>();
            App.printDebugLogToConsole(TAG, "TaskThreadEncryptMode() finish");
        }

        /**
         * Drops the task from the waiting list first, then fails the controller's leading tasks in
         * both encrypt lists, disables the controller and releases any key-setting wait for it.
         */
        private void onTaskSendingFailed(DirectControlTask curTask) {
            App.printDebugLogToConsole(TAG, "TaskThreadEncryptMode() onTaskSendingFailed() packetId = " +
                    curTask.getPacketId());
            tasksEncryptModeWaitingAnswer.remove(curTask);
            removeTasksForThisControllerFromQueueHeader(curTask.getController());
            setControllerState(curTask.getController(), NetworkDevice.State.Disable);
            removeControllerFromKeySetControllers(curTask.getController().getMAC());
        }

        /**
         * Uses the same head-only walk as the Decrypt thread, and also removes the failed tasks
         * from the waiting list.
         */
        private void removeTasksForThisControllerFromQueueHeader(NetworkDevice controller) {
            if (tasksEncryptModeForSending == null) {
                return;
            }

            synchronized (tasksEncryptModeForSending) {
                Set<DirectControlTask> removingTasks = new HashSet<DirectControlTask>();
                String mac = controller.getMAC();

                for (DirectControlTask curTask : tasksEncryptModeForSending) {
                    if (!curTask.getController().getMAC().equals(mac)) {
                        break;
                    }

                    curTask.failed();
                    removingTasks.add(curTask);
                }

                tasksEncryptModeForSending.removeAll(removingTasks);
                tasksEncryptModeWaitingAnswer.removeAll(removingTasks);
                App.printDebugLogToConsole(TAG, "TaskThreadEncryptMode() tasksEncryptModeWaitingAnswer count = " +
                        tasksEncryptModeWaitingAnswer.size() +
                        ", tasksEncryptModeForSending count = " + tasksEncryptModeForSending.size() +
                        ", removingTasks count = " + removingTasks.size());
            }
        }

        /**
         * Sends every owed answer once, then starts a new empty list; answers are not kept for
         * retry.
         */
        private void sendAnswersForControllersCommands() {
            Iterator it = answersForControllerCommand.iterator();
            while (it.hasNext()) {
                DirectControlTask answerTask = (DirectControlTask) it.next();
                sendAnswerForControllerCommand(answerTask);
            }

            answersForControllerCommand = new CopyOnWriteArrayList<DirectControlTask>();
        }

        private void sendAnswerForControllerCommand(DirectControlTask answerTask) {
            sendTaskToController(answerTask);
        }

        /**
         * Goes through the system's stored controllers in the order of its MAC list.
         */
        private void sendOneNextTaskOfEachControllerIfPossible(ControllersSystem activeSystem) {
            Set<NetworkDevice> curSystemControllers = getControllersOfSystem(activeSystem.getId());

            for (NetworkDevice curController : curSystemControllers) {
                sendNextTaskOfControllerIfPossible(curController);
            }
        }

        /**
         * First resends any waiting task whose retry time has come. Then, unless a blocking task
         * is waiting for this controller, it sends this controller's first queued task and moves
         * it to the waiting list. A task that blocks on its own type is held back while one of
         * that type already waits.
         */
        private void sendNextTaskOfControllerIfPossible(NetworkDevice controller) {
            for (DirectControlTask curTask : tasksEncryptModeWaitingAnswer) {
                boolean timeForNextAttemptSending =
                        DirectControlTaskHelper.isTimeForNextAttemptSending(curTask);

                boolean needSendThisTask = curTask.isNeedBeSent() && timeForNextAttemptSending;

                if (needSendThisTask) {
                    // a ping that was already sent once is only marked as sent again
                    if (curTask.isPing() && (curTask.getLastSentTime() > 0)) {
                        App.printDebugLogToConsole(TAG, "sendNextTaskOfControllerIfPossible() ping, " +
                                "call curTask.hasBeenSent(), packetId = " + curTask.getPacketId());
                        curTask.hasBeenSent();
                    } else {
                        sendTaskToController(curTask);
                    }
                }
            }

            // A waiting blocking task keeps every later task of this controller queued until it is
            // answered or fails.
            if (DirectControlTaskHelper.isBlockingTaskInQueue(tasksEncryptModeWaitingAnswer, controller)) {
                return;
            }

            DirectControlTask nextTaskForSend =
                    DirectControlTaskHelper.getFirstTaskOfController(tasksEncryptModeForSending,
                            controller);

            if (nextTaskForSend == null) {
                return;
            }

            boolean blockingBySameTask = DirectControlTaskHelper.isBlockingBySameTask(nextTaskForSend);
            boolean alreadyWaitsSameTask = blockingBySameTask &&
                    DirectControlTaskHelper.isTaskTypeOfControllerInQueue
                            (tasksEncryptModeWaitingAnswer, nextTaskForSend);
            boolean timeForNextAttemptSending =
                    DirectControlTaskHelper.isTimeForNextAttemptSending(nextTaskForSend);

            boolean needSendThisTask = !alreadyWaitsSameTask && nextTaskForSend.isNeedBeSent() &&
                    timeForNextAttemptSending;

            if (needSendThisTask) {
                sendTaskToController(nextTaskForSend);
                // Added after sending, so its reply can be found by packet id and it can be resent
                // if none comes.
                tasksEncryptModeWaitingAnswer.add(nextTaskForSend);
            }
        }
    }

    /**
     * Every PING_TIMEOUT while the phone is on one of the active system's controller networks,
     * queues a channel request for each controller that has answered and a handshake for each that
     * has not. A system of three with two active controllers gets two channel requests and one
     * handshake, with a 500 ms pause after each, about 1.5 s in all.
     */
    private class PingThread extends DaemonThread {
        @Override
        public void run() {
            if (isPingThreadWorking) {
                return;
            }

            App.printDebugLogToConsole(TAG, "PingThread() start");
            isPingThreadWorking = true;
            long nextPingTime = 0;

            while (needPingThreadWork) {
                if (ControllersSystemsHelper.
                        isConnectedToNetworkOfOneOfSystemController(activeSystem)) {
                    // The next time is set before the round starts, so rounds begin 10 s apart
                    // unless a round itself runs longer.
                    if (nextPingTime < System.currentTimeMillis()) {
                        nextPingTime = System.currentTimeMillis() + PING_TIMEOUT;
                        sendPing();
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isPingThreadWorking = false;
            App.printDebugLogToConsole(TAG, "PingThread() finish");
        }

        private void sendPing() {
            App.printDebugLogToConsole(TAG, "sendPing() ");

            for (String curActiveMac : activeSystemControllersMacs) {
                App.printDebugLogToConsole(TAG, "sendPing() curActiveMac = " + curActiveMac);
            }
            // Channel requests go first, to the controllers already known to answer.
            addGetChannelsValueTasksAsPing(activeSystemControllersMacs);
            Set<String> inactiveControllersMacs =
                    getInactiveControllersMacs(activeSystem.getControllersMac(),
                            activeSystemControllersMacs);

            addHandshakeTasksAsPing(inactiveControllersMacs);
        }

        private void addGetChannelsValueTasksAsPing(Set<String> curMacs) {
            App.printDebugLogToConsole(TAG, "addGetChannelsValueTasksAsPing() macs.size = " + curMacs.size());
            for (String curMac : curMacs) {
                addGetChannelsValueTaskAsPing(curMac);
            }
        }

        /**
         * The 500 ms pause follows only controllers found in the stored list.
         */
        private void addGetChannelsValueTaskAsPing(String curMac) {
            NetworkDevice curController = ControllersHelper.getControllerByMac(controllers, curMac);
            if (curController != null) {
                App.printDebugLogToConsole(TAG, "addGetChannelsValueTaskAsPing() mac = " +
                        curMac + " call getChannelsState()");
                getChannelsState(curController, true);
                sleepPingTimeoutBetweenDifferentControllers();
            }
        }

        /**
         * Set difference of the system's MACs and the active ones; {A, B, C} minus {A} leaves {B,
         * C}.
         */
        private Set<String> getInactiveControllersMacs(Collection<String> allSystemControllersMacs,
                                                       Collection<String> activeControllersMacs) {
            for (String curActiveMac : activeControllersMacs) {
                App.printDebugLogToConsole(TAG, "getInactiveControllersMacs() curActiveMac = " + curActiveMac);
            }

            for (String curAllControllersMac : allSystemControllersMacs) {
                App.printDebugLogToConsole(TAG, "getInactiveControllersMacs() curAllMac = " + curAllControllersMac);
            }

            Set<String> inActiveMacs = new HashSet<String>(allSystemControllersMacs);

            inActiveMacs.removeAll(activeControllersMacs);
            return inActiveMacs;
        }

        /**
         * Unlike the channel requests, the pause follows every MAC, including one skipped below.
         */
        private void addHandshakeTasksAsPing(Set<String> inactiveControllersMacs) {
            for (String curInActiveMac : inactiveControllersMacs) {
                addHandshakeTaskAsPing(curInActiveMac);
                sleepPingTimeoutBetweenDifferentControllers();
            }
        }

        /**
         * Skips a MAC with no stored controller or with a handshake already queued, so a slow
         * controller has at most one handshake waiting to be sent. A fresh random id reseeds the
         * shared counter.
         */
        private void addHandshakeTaskAsPing(String curInActiveMac) {
            NetworkDevice curController = ControllersHelper.getControllerByMac(controllers, curInActiveMac);
            if (curController == null) {
                return;
            }

            if (DirectControlTaskHelper.isTaskSameTypeOfController(tasksEncryptModeForSending,
                    curInActiveMac, (byte) -32)) {
                return;
            }

            udpPacketId = createNewPacketID();
            SecretKey secretKey = activeSystem.getSecretKey();
            boolean needEncryptCommandOfDirectControl = true;
            HandshakeDirectControlTask task =
                    new HandshakeDirectControlTask(curController,
                            udpPacketId, needEncryptCommandOfDirectControl, secretKey);
            task.setPing(true);
            tasksEncryptModeForSending.add(task);

            App.printDebugLogToConsole(TAG, "addHandshakeTaskAsPing() mac = " +
                    curInActiveMac + " handshakeTask has been added, " +
                    "tasksEncryptModeForSending.size = " + tasksEncryptModeForSending.size()
                    + ", udpPacketId = " + udpPacketId);
        }

        private void sleepPingTimeoutBetweenDifferentControllers() {
            try {
                Thread.sleep(PING_TIMEOUT_BETWEEN_DIFFERENT_CONTROLLERS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the formatted form of the given MAC exactly with each stored MAC and removes the
     * first match; the set becoming empty is what ends waitingForSetKeyToController.
     */
    private void removeControllerFromKeySetControllers(String controllerMac) {
        App.printDebugLogToConsole(TAG, "removeControllerFromKeySetControllers() controllerMac = " +
                controllerMac);
        String removingFormattedMac = ControllersHelper.getFormattedMac(controllerMac);

        if (controllersForSetKey == null || controllersForSetKey.size() == 0) {
            return;
        }

        NetworkDevice removingController = null;

        for (NetworkDevice keySetController : controllersForSetKey) {
            App.printDebugLogToConsole(TAG, "removeControllerFromKeySetControllers() curController.getMAC() = " +
                    keySetController.getMAC() + ", removingFormattedMac = " + removingFormattedMac);
            if (keySetController.getMAC().equals(removingFormattedMac)) {
                removingController = keySetController;
                break;
            }
        }

        App.printDebugLogToConsole(TAG, "removeControllerFromKeySetControllers() removingController = " +
                removingController);

        if (removingController != null) {
            controllersForSetKey.remove(removingController);
        }

        App.printDebugLogToConsole(TAG, "removeControllerFromKeySetControllers() finish, " +
                "left controllersForSetKey.size = " + controllersForSetKey.size());
    }

    /**
     * Empties the active MAC set first, then marks every stored controller of the active system
     * Disable, notifying the UI for each.
     */
    private void setDisableAllControllersOfActiveSystem() {
        App.printDebugLogToConsole(TAG, "setDisableAllControllersOfActiveSystem() ");
        activeSystemControllersMacs = new CopyOnWriteArraySet<String>();

        if (activeSystem != null) {
            NetworkDevice curController;
            for (String activeSystemControllerMac : activeSystem.getControllersMac()) {
                curController = ControllersHelper.getControllerByMac(controllers, activeSystemControllerMac);

                if (curController != null) {
                    setControllerState(curController, NetworkDevice.State.Disable);
                }
            }
        }
    }

    /**
     * Tries the active system's controller networks on a background thread until one joins, doing
     * nothing when already connected or connecting. Each attempt waits up to
     * CONNECTING_CONTROLLER_NETWORK_TIMEOUT, and a controller whose network could not be joined is
     * marked Disable.
     */
    private void connectToSomeControllerNetworkOfSystem(final ControllersSystem system) {
        if (system == null) {
            App.printDebugLogToConsole(TAG, "connectToSomeControllerNetworkOfSystem() system = NULL, return");
            return;
        }

        App.printDebugLogToConsole(TAG, "connectToSomeControllerNetworkOfSystem() system = " +
                system.getName());

        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                App.printDebugLogToConsole(TAG, "connectToSomeControllerNetworkOfSystem() ");
                if (ControllersSystemsHelper.isConnectedToNetworkOfOneOfSystemController(system)) {
                    return;
                }
                if (ControllersSystemsHelper.isConnectingToNetworkOfOneOfSystemController(system)) {
                    return;
                }

                // Ordered by signal strength taken from the last stored scan results.
                List<String> macsForConnect = ImWiFiManager.
                        getControllersMacsSortedByRssi(
                                lastScannedResults,
                                system.getControllersMac());
                Set<NetworkDevice> systemControllers = getControllersOfSystem(system.getId());

                NetworkDevice curController;
                // Decrypt mode joins with the same literal password as SynchTaskThreadDecryptMode;
                // Encrypt mode uses the system's connection password.
                String password = mode.getType() == DirectControlModeType.Decrypt ? "station1m"
                        : system.getPasswordForConnection();

                for (String curMacForConnection : macsForConnect) {
                    curController = ControllersHelper.getControllerByMac(systemControllers, curMacForConnection);
                    if (curController == null) {
                        continue;
                    }

                    ImWiFiManager.getInstance().connectToControllerNetwork(
                            curController.getSsid(), password, curMacForConnection);
                    waitingForConnectToControllerNetwork(curMacForConnection);
                    // A join also counts when the BSSID reads all zeros and the current SSID is
                    // empty or starts with STATION1M.
                    boolean isConnected =
                            ImWiFiManager.getInstance().
                                    isConnectedToWiFiWithMAC(curMacForConnection) ||
                                    (ImWiFiManager.getInstance().
                                            isConnectedToWiFiWithMAC("00:00:00:00:00:00") &&
                                            (NetworkManager.getWiFiSSID(App.getContext()).equals("") ||
                                                    (NetworkManager.getWiFiSSID(App.getContext()).indexOf("STATION1M") == 0)));

                    if (isConnected) {
                        break;
                    }

                    App.printDebugLogToConsole(TAG, "connectToSomeControllerNetworkOfSystem() call setControllerState(Disable)");
                    setControllerState(curController, NetworkDevice.State.Disable);
                }
            }
        }).start();
    }

    /**
     * Updates the stored controller with the same MAC rather than the object passed, and tells the
     * UI using the passed object; a Disable also drops the MAC from the active set. Nothing
     * happens for a null controller, and the UI is not told when the MAC is not stored.
     */
    private void setControllerState(NetworkDevice controller, NetworkDevice.State state) {
        if (controller == null) {
            App.printDebugLogToConsole(TAG, "setControllerState() controller = NULL, return");
            return;
        }

        App.printDebugLogToConsole(TAG, "setControllerState() controller = " + controller.getMAC() +
                ", state = " + state);

        if (state == NetworkDevice.State.Disable) {
            activeSystemControllersMacs.remove(controller.getMAC());
        }

        NetworkDevice storedController =
                ControllersHelper.getControllerByMac(controllers, controller.getMAC());

        if (storedController != null) {
            storedController.setState(state);

            if (controllersActivity != null) {
                controllersActivity.onControllerStateChanged(controller, state);
            }
        }
    }

    /**
     * Returns the field itself; each scan assigns new lists, so a caller holding an older list
     * keeps the older results.
     */
    public List<ScanResult> getLastScanResults() {
        return lastScannedResults;
    }

    public List<String> getLastScannedNotHiddenControllerNetworkMacs() {
        return lastScannedNotHiddenControllerNetworkMacs;
    }

    public List<String> getLastScannedHiddenControllerNetworkMacs() {
        return lastScannedHiddenControllerNetworkMacs;
    }

    public Set<String> getActiveSystemControllersMacs() {
        return activeSystemControllersMacs;
    }

    /**
     * Keeps one listener per MAC; a second registration replaces the first.
     */
    public void addControllerChannelsListener(String controllerMac, OnChanellStateChangedListener listener) {
        removeControllerChannelsListener(controllerMac);
        controllersChannelsListeners.put(controllerMac, listener);
    }

    public void removeControllerChannelsListener(String controllerMac) {
        controllersChannelsListeners.remove(controllerMac);
    }

    /**
     * Replaces the map, dropping every listener at once.
     */
    public void removeAllControllerChannelsListeners() {
        controllersChannelsListeners = new HashMap<String, OnChanellStateChangedListener>();
    }

    /**
     * If the import throws IOException, the error is logged and the in-memory lists are left as
     * they were.
     */
    public void importControllersDb() {
        try {
            ExportImportManager.importDirectControlDb();
            // the imported controllers and systems replace the ones read before
            controllers = ControllersHelper.getControllersFromDB();
            ControllersSystemsManager.getInstance(App.getContext()).getSystems().clear();
        } catch (IOException e) {
            App.addLog(TAG_LOG + "importControllersDb() Exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * An IOException is logged and not passed on.
     */
    public void exportControllersDb() {
        try {
            ExportImportManager.exportDirectControlDb();
        } catch (IOException e) {
            App.addLog(TAG_LOG + "exportControllersDb() Exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Looks a controller up by MAC, reloading from the database when the in-memory list is empty;
     * returns null when no stored controller has that MAC.
     */
    public NetworkDevice getControllerByMac(String mac) {
        App.printDebugLogToConsole(TAG, "getControllerByMac() mac = " + mac +
                ", controllers.size = " + controllers.size());
        if (controllers == null || controllers.size() == 0) {
            controllers = ControllersHelper.getControllersFromDB();
        }
        if (controllers.size() > 0) {
            App.printDebugLogToConsole(TAG, "getControllerByMac() ch1Impulse = "
                    + controllers.iterator().next().getChannels().get(0).getIsImpulse());
        }

        return ControllersHelper.getControllerByMac(controllers, mac);
    }
}
