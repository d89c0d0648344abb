/*
 * Runs the local UDP link between the app and the gate of the configured system, from discovery
 * through control and disconnection. startWork(configuration) broadcasts a discovery packet and
 * waits for the gate's answer to fill gateIPList. startWork(configuration, ip) then runs
 * connectByUDP on a thread and blocks until the join and the set-state sequence in
 * setGateStateToControl finish; onConnectedToGate marks the gate online and asks for channel
 * values. Incoming datagrams come through onUDPDataReceived, are CRC-checked in handleUDPPacket
 * and dispatched by packet type and command code into static per-gate maps. While work is true,
 * UDPTaskSender sends the head of the task queue and disconnects when a task fails, data stops or
 * the session key expires, and PingThread queues pings for online gates.
 */
package com.Mivolin.network.control.gate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.database.DataBaseConverter;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelInfo;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.CRC16;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.Converter;
import com.Mivolin.network.RepeatSignal;
import com.Mivolin.network.control.NetState;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.tasks.DisconnectFromGateTask;
import com.Mivolin.network.control.gate.tasks.GetChannelsFromGateTask;
import com.Mivolin.network.control.gate.tasks.PingToGateTask;
import com.Mivolin.network.control.gate.tasks.UDPTask;
import com.Mivolin.network.listeners.UDPConnectionListener;
import com.Mivolin.network.udp.ReceivingUDPDataListener;
import com.Mivolin.network.udp.UDPReceiver;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.protocols.UDPPacket;
import com.Mivolin.protocols.UDPPacket_v1;
import com.Mivolin.security.Security;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.NumberManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton obtained through getInstance, registered as a data listener with UDPReceiver and as a
 * connection listener with UDPPacket_v1. Nearly all state is static, so the receive path, the task
 * sender, the ping thread and the connect threads all read and write the same fields.
 */
public class GateController implements
		ReceivingUDPDataListener, UDPConnectionListener{
	private static final String TAG = "1m_GateController";
	private static final String TAG_LOG = "GateController ";
	private static final long THREAD_SLEEP_TIMEOUT = 300;
	private static final long GATE_NEXT_PACKET_TIMEOUT = 100;
	/**
	 * sendNextUDPTask resends the head task only after this many ms since its last send, and
	 * setGateStateToControl sleeps this long between attempts.
	 */
	private static final long UDP_COMMAND_RESEND_TIMEOUT = 2000;
	/**
	 * Bounds three waits: discovery answers in startWork, the join answer in connectByUDP and the
	 * set-state answer in waitingForSetGateStateCommandAnswer.
	 */
	private static final long UDP_COMMAND_EXECUTION_TIMEOUT = 2000;
	private static final long GATE_REPEAT_SIGNAL_TIMEOUT = 5000;
	/**
	 * UDPTaskSender reconnects once the gate is not connected and more than this many ms have
	 * passed since unpremeditatedDisconnectTime.
	 */
	private static final long GATE_DISCONNECT_TIMEOUT = 2500;
	private static final long GATE_SET_GATE_STATE_TIMEOUT = 10000;
	/**
	 * isGateOnlineBySentData treats the gate as online only if its last packet arrived within this
	 * many ms.
	 */
	private static final long GATE_CHECK_ONLINE_TIMEOUT = 30000;
	private static final long GATE_TASK_EXECUTE_TIMEOUT = 10000;
	/**
	 * Retries after the first join; with a start of 0 and isNeedConnectLocally staying true, the
	 * join is sent up to four times in all.
	 */
	private static final int UDP_CONNECTION_ATTEMPTS_MAX_COUNT = 3;
	/**
	 * Counts only failed set-state attempts; a successful one ends the loop through its state
	 * condition.
	 */
	private static final int UDP_SET_GATE_STATE_ATTEMPTS_MAX_COUNT = 5;
	private static final long GATE_INTERNET_ABSENT_RECONNECT_TIMEOUT = 15000;
	private static final long GATE_CONNECTION_TIMEOUT = 65535000;
	/**
	 * 18000000 ms is five hours; isSessionKeyActual compares the key's creation time plus this
	 * value with the current time.
	 */
	private static final long SESSION_KEY_LIFETIME = 18000000;
	/**
	 * Sleep between checks in the local network checking thread.
	 */
	private static final long LOCAL_NETWORK_CHECK_TIMEOUT = 20000;
	/**
	 * Sleep between PingThread rounds, so pings are queued about every 15 s while any gate is
	 * online.
	 */
	private static final long PING_TIMEOUT = 15000;
	
	private static final boolean IS_DIRECT_CONTROL = false;
	private static final boolean NEED_ENCRYPT_COMMAND_OF_DIRECT_CONTROL = false;
	private static final int gatePort = 7777;

	private static DataFacade dataFacade;

	/**
	 * byte[] keys compare by identity in these maps, so every lookup scans keySet with
	 * Arrays.equals, and each store helper first removes the matching key objects before putting
	 * the UID and its reversed copy.
	 */
	private static ConcurrentHashMap<byte[], GateStates> curGateStates = new ConcurrentHashMap<byte[], GateController.GateStates>();
	/**
	 * Gate IP bytes per UID; read by getGateIPByUID, which falls back to the network-mask address
	 * when no entry matches.
	 */
	private static ConcurrentHashMap<byte[], byte[]> gatesIPsByUID = new ConcurrentHashMap<byte[], byte[]>();
	private static ConcurrentHashMap<byte[], Boolean> gatesVersionsCorrect = new ConcurrentHashMap<byte[], Boolean>();
	/**
	 * Time of the last packet received from each gate, refreshed by updateLastDataTime and read by
	 * isGateOnlineBySentData.
	 */
	private static ConcurrentHashMap<byte[], Long> lastGateDataTime = new ConcurrentHashMap<byte[], Long>();
	private static ConcurrentHashMap<byte[], Long> sessionKeysCreationTimes = new ConcurrentHashMap<byte[], Long>();
	/**
	 * Last outgoing packet id per gate, advanced by getAndStoreNextPacketIDForGate.
	 */
	private static ConcurrentHashMap<byte[], Integer> packetsIDs = new ConcurrentHashMap<byte[], Integer>();
	/**
	 * Last incoming packet id handled per gate; removed on connection failure so the next packet
	 * is not taken for a duplicate.
	 */
	private static ConcurrentHashMap<byte[], Integer> lastHandledGatePacketId = new ConcurrentHashMap<byte[], Integer>();
	/**
	 * Gates whose set-state command is still unanswered; handleCommandSetGateState clears the
	 * entry, which ends the polling in waitingForSetGateStateCommandAnswer.
	 */
	private static Set<byte[]> gatesUIDWaitingGateStateAnswer = Collections.newSetFromMap(new ConcurrentHashMap<byte[], Boolean>());
	/**
	 * Only the head task is sent; clearUDPTasksQueue replaces this list with a new object instead
	 * of clearing it, so code iterating the old list keeps seeing the old tasks.
	 */
	private static CopyOnWriteArrayList<UDPTask> udpTasksForGate = new CopyOnWriteArrayList<UDPTask>();
	private static boolean udpTasksSenderWorking = false;
	/**
	 * Guards against a second PingThread; set in addGateToOnline and cleared when the ping loop
	 * ends.
	 */
	private static AtomicBoolean isUDPPingThreadRunning = new AtomicBoolean(false);
	/**
	 * Each online gate is held twice, under its UID and its reversed UID, so the ping loop and
	 * setAllOnlineGatesToCommonState act on both entries.
	 */
	private static CopyOnWriteArrayList<byte[]> onlineGatesUIDs = new CopyOnWriteArrayList<byte[]>();
	private static UDPTask currentUDPTaskForGate;
	private static GateController controller;
	private static UDPTaskSender udpTaskSender;
	private Context context;
	private GateStates gateState;	
	private static String userMessage;
	private static boolean needNotification;
	private static boolean work;
	private static boolean isStartWorkRunning = false;
	/**
	 * Answer count and distinct sender addresses read by recreateUDPSocketIfNecessary; reset
	 * whenever a socket is created or a set-state sequence starts.
	 */
	private static AtomicInteger udpAnswerReceivedPacketsCount = new AtomicInteger(0);
	private static CopyOnWriteArrayList<String> udpAnswerPacketsReceivedIP = new CopyOnWriteArrayList<String>();
	/**
	 * Packet id of the packet being handled, set in handlePacketSendingData before dispatch so
	 * each command handler can record it as handled.
	 */
	private static AtomicInteger curUdpPacketIdFromGate = new AtomicInteger(0);
	private UDPPacket_v1 udpPacket;
	private static PingThread pingThread;
	private Configuration configuration;

	private String ip;
	private boolean udpWork = false;
	/**
	 * "IP not found" means discovery failed, an empty string means the search is in progress, and
	 * any other value is the gate address found.
	 */
	private volatile String sFindedIP;
	/**
	 * startWork(configuration) sets this false after its own udpInit so startWork(configuration,
	 * ip) skips a second init; the second method sets it back to true.
	 */
	private boolean isNeedInitUDP = true;
	private String exception;
	private static boolean isConfigurationUpdate;
	private static boolean isAlreadyStopped;
	private static boolean isConnectingActive;
	private static boolean gateConfigurationFailed;

	private int systemVersion;
	private Boolean isThreadEnd = false;
	private static boolean resCertUpdate;
	private static boolean isGateConnection;
	
	/**
	 * Set to Long.MAX_VALUE when UDPTaskSender starts so its reconnect check cannot fire until a
	 * real disconnect stores the current time.
	 */
	private static long unpremeditatedDisconnectTime;
	/**
	 * Keyed by Arrays.toString of a UID, so, unlike the byte[] maps, lookups compare by content;
	 * values are the host addresses of gates that answered discovery.
	 */
	private HashMap<String, String> gateIPList;
	private DatagramSocket udpSocket;
	private static boolean isGateConnectionThreadRunning;

	private boolean isNeedTryConnectByServer = false;

	private static DaemonThread localNetworkCheckingThread;

	private static boolean isLocalNetworkCheckingThreadRunning;
	
	
	public static boolean isWork()
	{
		return work;
	}

	/**
	 * Retry counter for the join, reset to 0 at the start of each connect thread in
	 * startWork(configuration, ip).
	 */
	private static byte udpConnectionAttempts;

	/**
	 * Cleared only when the join fails for good or the set-state thread ends;
	 * startWork(configuration, ip) waits on it with no time limit.
	 */
	private static boolean connectingByUDPThreadRunning = false;

	/**
	 * Volatile because connectByUDP polls it while onUDPConnectedAsClient sets it from the receive
	 * path.
	 */
	private static volatile boolean connectedByUDPAsClient = false;

	/**
	 * Private; getInstance is the only caller. The DataFacade is stored in a static field, so
	 * every static helper that reports to the app uses the one passed here.
	 */
	private GateController(Context context, DataFacade dataFacade){		
		App.addLog(TAG_LOG + "GateController()");
		this.context = context;
		GateController.dataFacade = dataFacade;
		gateState = GateStates.Undefined;
		userMessage = "";
		resCertUpdate = false;
		isAlreadyStopped = false;
	}
		
	/**
	 * Lazy and unsynchronized; after the first call the arguments are ignored and the existing
	 * instance is returned.
	 */
	public static GateController getInstance(Context context, DataFacade dataFacade){
		if(controller == null){
			controller = new GateController(context, dataFacade);
		}
		return controller;
	}
	
	public static void setGateConfigurationFailed(boolean b) {
		gateConfigurationFailed = b;
	}
	
	/**
	 * Marks the gate Undefined and stamps the disconnect time so UDPTaskSender reconnects after
	 * GATE_DISCONNECT_TIMEOUT. isGateConnection is cleared before disconnectFromGate, so the app
	 * hears onSystemDisconnectedFromGate once, from here, and not a second time from
	 * disconnectFromGate.
	 */
	private void unpremeditatedDisconnect() {
		App.addLog(TAG_LOG + "unpremeditatedDisconnect()");
		clearUDPTasksQueue();
		onConnectionFailed(configuration.getSystem().getGateID());
		unpremeditatedDisconnectTime  = System.currentTimeMillis();
		isGateConnection = false;
		if(configuration != null){
			dataFacade.onSystemDisconnectedFromGate(configuration.getSystem().getName());
		}
		MivoLinNotificationManager.setNeedToShowGateFailedNotification(true);
		App.addLog(TAG_LOG + "unpremeditatedDisconnect() call disconnectFromGate()");
		disconnectFromGate();
	}

	/**
	 * onlineGatesUIDs holds both byte orders of each online gate, so matching the UID exactly is
	 * enough.
	 */
	private boolean isGateOnline(byte[] gateUID) {
		synchronized (onlineGatesUIDs) {
			for (byte[] curGateUID : onlineGatesUIDs) {
				if (Arrays.equals(curGateUID, gateUID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true at the first failed task anywhere in the queue, and recreates the UDP socket
	 * before returning, so a failure check also resets the socket and the answer counters.
	 */
	private boolean isAnyTaskForGateFailed(byte[] gateUID) {
		if(udpTasksForGate == null){
			return false;
		}
		if(udpTasksForGate.size() == 0){
			return false;
		}
		for(UDPTask curTask : udpTasksForGate){
			if(curTask.isFailed()){
				App.addLog(TAG_LOG + "isAnyTaskForGateFailed() failed task command code = " + String.format("%02X ", curTask.getCommandCode()));
				createUDPSocket();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * No entry counts as offline. Example: last data at 100000 ms and now 125000 ms gives 130000 >
	 * 125000, online; at 131000 ms it is offline and UDPTaskSender disconnects.
	 */
	private boolean isGateOnlineBySentData(byte[] gateUID) {
		byte[] gateKeyUID = getEqualsByteArrayFromSet(gateUID, lastGateDataTime.keySet());
		if(gateKeyUID == null){
			App.addLog(TAG_LOG + "isGateOnlineBySentData() gateKeyUID is null for gateUID = " + Converter.bytesToHex(gateUID));
		}
		boolean isGateOnline = false;
		if(gateKeyUID != null){
			try{				
				long gateData = lastGateDataTime.get(gateKeyUID);
				isGateOnline = gateData + GATE_CHECK_ONLINE_TIMEOUT > System.currentTimeMillis();
			}catch(Exception e){
				App.addLog(TAG_LOG + "isGateOnlineBySentData() Exception = " + e);
				e.printStackTrace();
			}
			
		}
		if(!isGateOnline){
			App.addLog(TAG_LOG + "isGateOnlineBySentData() isGateOnline = " + isGateOnline + " for gateKeyUID = " + Converter.bytesToHex(gateKeyUID));
		}
		return isGateOnline;
	}
	
	/**
	 * Example: creation time 1000000 and now 19000001 gives 19000000 > 19000001, false, so the key
	 * is stale; a creation time that is found nowhere reads as 0 and counts as expired.
	 */
	public static boolean isSessionKeyActual(byte[] gateUID) {
		long sessionKeyCreationTime = getSessionKeyCreationTime(gateUID);
		long now = System.currentTimeMillis();
		boolean isActual = sessionKeyCreationTime + SESSION_KEY_LIFETIME > now;
		if(!isActual){
			App.addLog(TAG_LOG + "isSessionKeyActual() isActual = " + isActual + ", sessionKeyCreationTime = " + sessionKeyCreationTime + ", SESSION_KEY_LIFETIME = " + SESSION_KEY_LIFETIME + ", now = " + now);
		}
		return isActual;
	}
	
	/**
	 * Memory first, then preferences, whose value is cached in memory; because a cached 0 is
	 * treated as absent, the next call reads preferences again.
	 */
	private static long getSessionKeyCreationTime(byte[] gateUID) {
		long sessionKeyCreationTime = getSessionKeyCreationTimeFromGateControllerData(gateUID);
		if(sessionKeyCreationTime == 0){
			sessionKeyCreationTime = getSessionKeyCreationTimeFromPref(gateUID);
			storeSessionKeyCreationTimeToGateControllerData(gateUID, sessionKeyCreationTime);
		}
		return sessionKeyCreationTime;
	}

	private static long getSessionKeyCreationTimeFromGateControllerData(
			byte[] gateUID) {
		for(byte[] curGateUID : sessionKeysCreationTimes.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				return sessionKeysCreationTimes.get(curGateUID);
			}
		}
		return 0;
	}

	/**
	 * Reads the same key string that removeSessionKeyFromPref resets, built from Arrays.toString
	 * of the UID.
	 */
	private static long getSessionKeyCreationTimeFromPref(byte[] gateUID) {
		String gateUIDStr = Arrays.toString(gateUID);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		return pref.getLong(gateUIDStr + "_sk_lt", 0);
	}
	
	/**
	 * Removes any earlier entries for either byte order before storing the time under both orders.
	 */
	private static void storeSessionKeyCreationTimeToGateControllerData(byte[] gateUID, long sessionKeyCreationTime) {
		removeSessionKeyFromGateControllerData(gateUID);
		sessionKeysCreationTimes.put(gateUID, sessionKeyCreationTime);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		sessionKeysCreationTimes.put(reversedGateUID, sessionKeyCreationTime);
	}
	
	/**
	 * Runs the whole discovery and connect sequence on the calling thread, which is UDPTaskSender,
	 * so its loop stalls until startWork returns; startWork returns at once if a start is already
	 * running.
	 */
	private void reconnectToGate(final byte[] gateUID) {
		App.addLog(TAG_LOG + "reconnectToGate() gateUID = " + Converter.bytesToHex(gateUID));
		disconnectFromGate();
		startWork(configuration);
	}

	/**
	 * Only the head task is sent, so tasks behind it wait until removeDoneTasks drops it. Example:
	 * last sent at 10000 ms, now 11500 ms, not resent; at 12001 ms it goes out again.
	 */
	private void sendNextUDPTask() {		
		if(udpTasksForGate == null){
			return;
		}
		if(udpTasksForGate.size() == 0){
			return;
		}
		long now = System.currentTimeMillis();		
		if(udpTasksForGate.size() > 0){
			UDPTask curTask = udpTasksForGate.get(0);
			if(curTask.isNeedBeSent()){
				if(now > curTask.getLastSentTime() + UDP_COMMAND_RESEND_TIMEOUT){
					App.printDebugLogToConsole(TAG, "sendNextUDPTask() call sendTaskToGate()curTask last sent time = " + curTask.getLastSentTime() + ", now = " + now);
					sendTaskToGate(curTask);
				}
			}
		}
	}
	
	/**
	 * hasBeenSent is called before sending, so the 2000 ms resend clock starts now even if the
	 * send itself fails; the prepared bytes go out as packet type 4.
	 */
	private void sendTaskToGate(UDPTask curTask){
		if(curTask == null){
			return;
		}
		byte[] dataForSending = curTask.getCommandDataForSending();
		int dataLength = curTask.getDataLength();
		udpPacket.setDataLength(dataLength);
		App.addLog(TAG_LOG + "sendTaskToGate() commandCode = " + String.format("%02X ", curTask.getCommandCode()));
		byte[] destinationIP = getGateIPByUID(curTask.getGateUID());
		curTask.hasBeenSent();
		App.printDebugLogToConsole(TAG, "sendTaskToGate() last sent time = " + curTask.getLastSentTime());
		sendUDPCommand(destinationIP, (byte) 4, dataForSending);
	}

	/**
	 * Done tasks are collected first and removed in one call, so iteration never runs over a list
	 * being changed by this method.
	 */
	private void removeDoneTasks() {
		if(udpTasksForGate == null){
			return;
		}
		if(udpTasksForGate.size() == 0){
			return;
		}
		Set<UDPTask> removingTasksList = new HashSet<UDPTask>();
		synchronized (udpTasksForGate) {
			for(UDPTask curTask : udpTasksForGate){
				if(curTask.isDone()){
					removingTasksList.add(curTask);
					App.addLog(TAG_LOG + "removeDoneTasks() add removing task = " + String.format("%02X ", curTask.getCommandCode()));
				}
			}			
			if(removingTasksList.size() > 0) {
				udpTasksForGate.removeAll(removingTasksList);
			}
		}
	}

	/**
	 * Called from the UDPTaskSender loop; clearing work ends that loop after this pass, while the
	 * disconnect and the wait for an allowed connection run on a separate daemon thread.
	 */
	private void handleWiFiDisable() {
		App.addLog(TAG_LOG + "handleWiFiDisable() isAlreadyStopped = " + isAlreadyStopped);
		userMessage = context
			.getResources().getString(R.string.notifNoAllowedInternetConnection);
		if(configuration != null){
			onConnectionFailed(configuration.getSystem().getGateID());
		}
		if(!isAlreadyStopped){
			MivoLinNotificationManager.getInstance(context).connectionToGateFailed(userMessage);
		}
		new DaemonThread(new Runnable() {			
			@Override
			public void run() {
				unpremeditatedDisconnect();
				startLocalNetworkChecking();
			}
		}).start();
		work = false;		
	}

	/**
	 * The UID pair is added only once, and the AtomicBoolean is checked and set under its own lock
	 * so concurrent calls start at most one PingThread.
	 */
	private void addGateToOnline(byte[] gateUID) {
		App.addLog(TAG_LOG + "addGateToOnline() gateUID = " + Converter.bytesToHex(gateUID));
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		boolean isFound = false;
		for(byte[] curGateUID : onlineGatesUIDs){
			if(Arrays.equals(curGateUID, gateUID) || Arrays.equals(curGateUID, reversedGateUID)){
				isFound = true;
				break;
			}
		}
		if(!isFound){
			onlineGatesUIDs.add(gateUID);
			onlineGatesUIDs.add(reversedGateUID);
		}		
		synchronized (isUDPPingThreadRunning) {
			if(!isUDPPingThreadRunning.get()){
				isUDPPingThreadRunning.set(true);
				startUDPPingThread();
			}
		}
	}

	private void startUDPPingThread() {
		App.printDebugLogToConsole(TAG, "startUDPPingThread() ");
		pingThread = new PingThread();
		pingThread.start();		
	}
	
	/**
	 * Removes the first entry equal to the UID and then the first equal to its reversed copy,
	 * undoing the pair added in addGateToOnline.
	 */
	private void removeGateFromOnline(byte[] gateUID) {
		App.addLog(TAG_LOG + "removeGateFromOnline() gateUID = " + Converter.bytesToHex(gateUID));
		byte[] curGateUID = null;
		for(byte[] gate : onlineGatesUIDs){
			if(Arrays.equals(gate, gateUID)){
				curGateUID = gate;
				break;
			}
		}
		if(curGateUID != null){
			onlineGatesUIDs.remove(curGateUID);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		curGateUID = null;
		for(byte[] gate : onlineGatesUIDs){
			if(Arrays.equals(gate, reversedGateUID)){
				curGateUID = gate;
				break;
			}
		}
		if(curGateUID != null){
			onlineGatesUIDs.remove(curGateUID);
		}
		App.addLog(TAG_LOG + "removeGateFromOnline() after removing left " + onlineGatesUIDs.size());
	}
	
	/**
	 * Looks up both byte orders because updateLastDataTime stores the time under each.
	 */
	private void removeGateFromLastData(byte[] gateUID) {			
		byte[] gateKeyUID = getEqualsByteArrayFromSet(gateUID, lastGateDataTime.keySet());
		if(gateKeyUID != null){
			lastGateDataTime.remove(gateKeyUID);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gateKeyUID = getEqualsByteArrayFromSet(reversedGateUID, lastGateDataTime.keySet());
		if(gateKeyUID != null){
			lastGateDataTime.remove(gateKeyUID);
		}		
	}

	/**
	 * Sends currentUDPTaskForGate once, outside the queue, so it gets no resend and no
	 * confirmation tracking.
	 */
	private void sendCurrentTaskToGate() {
		if(configuration == null || currentUDPTaskForGate == null){
			return;
		}
		byte[] dataForSending = currentUDPTaskForGate
				.getCommandDataForSending();
		int dataLength = currentUDPTaskForGate.getDataLength();
		udpPacket.setDataLength(dataLength);
		App.addLog(TAG_LOG + "sendCurrentTaskToGate() commandCode = " + String.format("%02X ", currentUDPTaskForGate.getCommandCode()));
		sendUDPCommand(getGateIPByUID(configuration.getSystem()
				.getGateID()), (byte) 4,
				dataForSending);
	}

	public boolean isTaskLive(UDPTask task) {
		if(udpTasksForGate != null){
			return udpTasksForGate.contains(task);
		}
		return false;
	}

	/**
	 * Clears the app's gate connection flags, stops receiving, drops the gate from the online
	 * list, data times and session key stores, and marks it Undefined. The app's
	 * onSystemDisconnectedFromGate runs only while isGateConnection is still true, so repeated
	 * calls report once.
	 */
	private void disconnectFromGate() {
		if (App.isConnectedToSystemByGate() && !App.isConnectedToSystemByServer()) {
			App.setSystemConnectionState(configuration.getSystem().getName(),
					false);
		}
		App.addLog(TAG_LOG + "disconnectFromGate() call setConnectedToSystemByGate(false)");
		App.setConnectedToSystemByGate(false, "");
		if(configuration != null){
			byte[] curGateUID = configuration.getSystem().getGateID();
			UDPReceiver.getInstance().removeReceivingDataListener(this);
			
			App.printDebugLogToConsole(TAG, "disconnectFromGate() call removeGateFromOnline for gateUID = " + Converter.bytesToHex(curGateUID));
			removeGateFromOnline(curGateUID);
			removeGateFromLastData(curGateUID);
			removeSessionKey(curGateUID);
			App.addLog(TAG_LOG + "disconnectFromGate() call storeGateState = Undefined");
			storeGateState(curGateUID, GateStates.Undefined);
		}
		clearUDPTasksQueue();
		if(needNotification){
			MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
					userMessage);
		}
		App.addLog(TAG_LOG + "disconnectFromGate() isGateConnection = " + isGateConnection);
		if(isGateConnection){
			isGateConnection = false;
			if(configuration != null){
				dataFacade.onSystemDisconnectedFromGate(configuration.getSystem().getName());
			}
		}
	}

	/**
	 * The key is dropped from preferences, from Security and from the in-memory creation times, so
	 * isSessionKeyActual finds no time and getSessionKeyFromPref finds nothing stored.
	 */
	private void removeSessionKey(byte[] gateUID) {
		removeSessionKeyFromPref(gateUID);
		removeSessionKeyFromSecurity(gateUID);
		removeSessionKeyFromGateControllerData(gateUID);
	}

	/**
	 * commit writes synchronously, so the emptied key and the zero time are on disk before this
	 * returns.
	 */
	private void removeSessionKeyFromPref(byte[] gateUID) {
		String gateUIDStr = Arrays.toString(gateUID);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(gateUIDStr + "_sk", "");
		Long lastTimeLong = 0L;
		editor.putLong(gateUIDStr + "_sk_lt", lastTimeLong);
		editor.commit();
	}
	
	private void removeSessionKeyFromSecurity(byte[] gateUID) {
		DataFacade.security.removeLocalSessionKey(gateUID);		
	}
	
	/**
	 * Locks the map so the two scans and removals for both byte orders run as one step against
	 * other callers of this method.
	 */
	private static void removeSessionKeyFromGateControllerData(byte[] gateUID) {
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		synchronized (sessionKeysCreationTimes) {
			byte[] found = null;
			for(byte[] curGateUID : sessionKeysCreationTimes.keySet()){
				if(Arrays.equals(curGateUID, gateUID)){
					found = curGateUID;
					break;
				}
			}
			if(found != null){
				sessionKeysCreationTimes.remove(found);
			}
			found = null;
			for(byte[] curGateUID : sessionKeysCreationTimes.keySet()){
				if(Arrays.equals(curGateUID, reversedGateUID)){
					found = curGateUID;
					break;
				}
			}
			if(found != null){
				sessionKeysCreationTimes.remove(found);
			}
		}		
	}

	/**
	 * Builds a disconnect task with the next packet id for the gate and sends it once through
	 * sendCurrentTaskToGate.
	 */
	private void sendUDPCommandDisconnect(byte[] gateUID) {
		currentUDPTaskForGate = new DisconnectFromGateTask(gateUID, getAndStoreNextPacketIDForGate(gateUID), false, false);
		
		sendCurrentTaskToGate();
	}
	/**
	 * The queue is emptied before the sender thread starts, and a new sender is made only if none
	 * exists or the previous one has ended.
	 */
	private void onStartWork() {
		App.addLog(TAG_LOG + "onStartWork()");
		work = true;
		needNotification = true;
		clearUDPTasksQueue();
		if (udpTaskSender == null || !udpTaskSender.isAlive()) {
			startUDPTaskSenderThread();
		}
	}

	private void clearUDPTasksQueue() {
		udpTasksForGate = new CopyOnWriteArrayList<UDPTask>();		
	}
	
	private void startUDPTaskSenderThread() {
		udpTaskSender = new UDPTaskSender();
		App.addLog(TAG_LOG + "startUDPTaskSenderThread() call udpTaskSender.start()");
		udpTaskSender.start();		
	}
	
	/**
	 * Does nothing while another start runs or when activation is off. Otherwise it tries
	 * discovery up to five times, rereading activation each pass; a found IP leads to
	 * startWork(configuration, ip), and if none is found it may post the IP-not-found message and
	 * stop work.
	 */
	public void startWork(final Configuration configuration) {
		String systemName = "";
		try{
			systemName = configuration.getSystem().getName();
		}catch(Exception e){
			App.addLog(TAG_LOG + "connectToCurrentConfig() Exception = " + e);
		}
		App.addLog(TAG_LOG + "startWork(configuration) isStartWorkRunning = " + isStartWorkRunning + ", systemName = " + systemName);
		SettingsManager settingsManager = new SettingsManager(context);
		boolean activationState = (Boolean) settingsManager.getSettings(SettingsTabs.ActivationState);
		if (isStartWorkRunning || !activationState) {
			return;
		}
		isStartWorkRunning = true;
		App.setConnectingToSystemByGate(true);
		this.configuration = configuration;
		// Without an allowed connection only the failure message is posted and isStartWorkRunning
		// is cleared at the end.
		if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
			userMessage = context.getResources().getString(
					R.string.notifNoAllowedInternetConnection);
			if (!isAlreadyStopped) {
				MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
						userMessage);
			}

		} else {
			// The notification is posted only when the message changes, so repeated starts do not
			// post the same message again.
			if (!userMessage.equals(context.getResources().getString(
					R.string.notifTryGateConnect))) {
				userMessage = context.getResources().getString(
						R.string.notifTryGateConnect);
				if (!isAlreadyStopped) {
					MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
							userMessage);
				}
			}
			
			App.printDebugLogToConsole(TAG, "startWork(final Configuration configuration) set sFindedIP = IP not found");
			sFindedIP = "IP not found";

			// Stops early once an IP is found, the user drops the connection request or activation
			// is turned off.
			for (byte attemptConnection = 0; attemptConnection < 5
					&& (sFindedIP.equals("IP not found") && 
							App.isUserSetConnectionToSystem() && activationState); attemptConnection++) {
				
				activationState = (Boolean) settingsManager.getSettings(SettingsTabs.ActivationState);
				App.addLog(TAG_LOG + "startWork() attemptConnection = "+ attemptConnection);

				// udpInit sends a fresh discovery broadcast and empties gateIPList, so only
				// answers to this attempt count.
				udpInit();
				
				isNeedInitUDP = false;
				
				// The wait below ends at the latest UDP_COMMAND_EXECUTION_TIMEOUT ms after this
				// time, polling every 50 ms.
				long startTime = System.currentTimeMillis();
				App.printDebugLogToConsole(TAG, "startWork(final Configuration configuration) configuration.getSystem().getGateID() = " + Converter.bytesToHex(this.configuration.getSystem().getGateID()));
				byte[] gateUID = this.configuration.getSystem().getGateID();
				byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
				// waits for the discovery answer of the gate
				while((!gateIPList.containsKey(Arrays.toString(gateUID)) || 
						gateIPList.containsKey(Arrays.toString(reversedGateUID)))
						&& System.currentTimeMillis() < startTime + UDP_COMMAND_EXECUTION_TIMEOUT){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				

				work = true;		
				exception = "";
				
				sFindedIP = "";

				// The stored address is used unless it is the literal text "null".
				if (gateIPList.containsKey(Arrays.toString(this.configuration.getSystem()
						.getGateID()))
						&& !gateIPList.get(Arrays.toString(this.configuration.getSystem().getGateID()))
						.equals("null")) {
					sFindedIP = gateIPList.get(Arrays.toString(this.configuration
							.getSystem().getGateID()));
					App.addLog(TAG_LOG + "startWork(final Configuration configuration) gate has been detected IP = "+ sFindedIP);
				}
				else {
					App.addLog(TAG_LOG + "startWork(final Configuration configuration) there aren't sought-for gate in this network, set sFindedIP = IP not found, gateIPList = " + gateIPList);
					sFindedIP = "IP not found";

				}

			}
			// Runs the connect step only if the gate connection is not already up;
			// startWork(configuration, ip) is called while isStartWorkRunning is still true, which
			// keeps other starts out.
			if(!App.isConnectedToSystemByGate()){
				if (!sFindedIP.equals("IP not found") && !sFindedIP.equals("")) {
					exception = "connected to gate";
					App.addLog(TAG_LOG + "startWork(final Configuration configuration) call startWork(configuration,sFindedIP) ip = "+ sFindedIP);
					startWork(this.configuration, sFindedIP);
				} else {
					App.addLog(TAG_LOG + "startWork(final Configuration configuration) exception= "+ exception);
					isStartWorkRunning = false;
					// The IP-not-found notice, the server fallback flag and stopWork apply only
					// when the current message is none of the update, no-internet, connecting or
					// busy messages.
					if (!exception.equals(context.getResources().getString(
							R.string.notificationNeedUpdateGateAndApp))) {
						if(!userMessage.equals(context
								.getResources()
								.getString(
										R.string.notifNoAllowedInternetConnection))){
							if (!userMessage.equals(context.getResources().getString(
									R.string.notifConnectingToGate))) {
								if(!userMessage.equals(context.getResources().getString(
										R.string.notifGateBusyTryLater))) {
									userMessage = context
										.getResources().getString(
												R.string.notifGateIPNotFound);
									if (!isAlreadyStopped) {
										MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
												userMessage);
									}
									isNeedTryConnectByServer = true;
									App.addLog(TAG_LOG + "startWork(configuration) call stopWork()");
									App.printDebugLogToConsole(TAG, "startWork() call stopWork()");
									stopWork(true);
									setConnectingStopped();
								}
							}
						}
					}
				}
			}
			isThreadEnd = false;
		}
		isStartWorkRunning = false;
	}

	/**
	 * Sleeps on its own daemon thread, so the caller is not blocked, then runs the full discovery
	 * start.
	 */
	private void startWorkWithDelay(final Configuration conf, final long delay){
		new DaemonThread(new Runnable() {
			@Override
			public void run() {
				App.printDebugLogToConsole(TAG, "startWorkWithDelay() run()  before delay");
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				App.printDebugLogToConsole(TAG, "startWorkWithDelay() run()  after delay, call  startWork(conf)");
				startWork(conf);
			}
		}).start();
	}
	
	/**
	 * Stores the configuration and the IP used by connectByUDP, runs the join on a separate thread
	 * and waits for that sequence to end. Afterwards the exception marker decides: "connected to
	 * gate" or the update message starts the task sender, otherwise a failure message and possibly
	 * a server fallback follow.
	 */
	public void startWork(final Configuration configuration, final String ip) {
		dataFacade.setGateConfigurationFailed(false);
		App.addLog(TAG_LOG + "startWork(configuration, ip) ip = " + ip + " work  = " + work);
		
		this.configuration = configuration;
		this.ip = ip;
		App.addLog(TAG_LOG + "startWork(configuration, ip) = " + ip);
		
		if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
			App.printDebugLogToConsole(TAG, "startWork(final Configuration configuration, final String ip) internet is absent");
			userMessage = context.getResources().getString(
					R.string.notifNoAllowedInternetConnection);
			if (!isAlreadyStopped) {
				MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
						userMessage);
			}
		} else {
			
			if (!userMessage.equals(context.getResources().getString(
					R.string.notifTryGateConnect))) {
				userMessage = context.getResources().getString(
						R.string.notifTryGateConnect);
				if (!isAlreadyStopped) {
					MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
							userMessage);
				}
			}
			// Skipped when startWork(configuration) has just run udpInit, so its discovery answers
			// and socket are kept.
			if (isNeedInitUDP) {
				udpInit();
			}

			isNeedInitUDP = true;
			
			work = true;
			exception = "";
			isThreadEnd = false;

			// Set before the thread starts, so the wait below cannot see false before the connect
			// sequence begins.
			connectingByUDPThreadRunning = true;

			new Thread(new Runnable() {				
				@Override
				public void run() {
					App.printDebugLogToConsole(TAG, "startWork(final Configuration configuration, final String ip) thread run");
					udpConnectionAttempts = 0;
					App.printDebugLogToConsole(TAG, "startWork(final Configuration configuration, final String ip) call storeGateIP");
					// The IP is stored first so getGateIPByUID finds it when the set-state and
					// channel commands are sent.
					storeGateIP(
							GateController.this.configuration
									.getSystem().getGateID(), ip);
					App.printDebugLogToConsole(TAG, "startWork(final Configuration configuration, final String ip) call connectByUDP()");
					connectByUDP(GateController.this.configuration.getSystem().getGateID());
					isThreadEnd = true;
				}
			}).start();
				
			// Blocks until onUDPConnectionAsClientFailed or the set-state thread clears the
			// running flag.
			waitingConnectionByUDPThreadFinish();
				
			isStartWorkRunning = false;
			App.printDebugLogToConsole(TAG, "startWork() isThreadEnd = " + isThreadEnd + " isConnectingActive=" + isConnectingActive);
			
			
			if(isConnectingActive)
				return;

			// onConnectedToGate sets the exception marker to "connected to gate", which starts the
			// queue sender.
			if (exception.equals("connected to gate")
					|| exception.equals(context.getResources().getString(
							R.string.notificationNeedUpdateGateAndApp))) {
				onStartWork();
			}
			App.printDebugLogToConsole(TAG, "startWork() gateState = " + gateState + " exception=" + exception);
			// Failure handling runs only if the gate is neither Controllable nor Common and no
			// update, busy or configuration-update message is pending.
			if (gateState != GateStates.Controllable
					&& gateState != GateStates.Common
					&& !exception
							.equals(context
									.getResources()
									.getString(
											R.string.notificationNeedUpdateGateAndApp))
					&& !userMessage
							.equals(context.getResources().getString(
									R.string.notifUpdatingAndroidCertification))
					&&!userMessage
					.equals(context.getResources().getString(
							R.string.notifGateBusy))
					&&!userMessage
					.equals(context.getResources().getString(
							R.string.notifUpdatingAndroidConfiguration))
							){
				
				exception = userMessage;
				if (!isAlreadyStopped) {
					MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
							context.getResources().getString(R.string.notifGateNoConnect));
				}
				if(ConnectionInformator.canConnectToConfigByServer(this.configuration)){
					userMessage = context.getResources().getString(R.string.notifGateNoConnect);
					if (!isAlreadyStopped) {
						MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
								userMessage);
					}
					isNeedTryConnectByServer = true;
					App.addLog(TAG_LOG + "startWork(configuration, ip) userMessage = " + userMessage + "; call stopWork()");
					stopWork(true);
				}
			}
			App.addLog(TAG_LOG + "startWork(configuration, ip) SSID = " + NetworkManager.getWiFiSSID(context) + 
					"IP = " + ip + " exception = " + exception);
			
			isThreadEnd = false;			
		}
	}

	/**
	 * Polls every 10 ms with no time limit.
	 */
	private void waitingConnectionByUDPThreadFinish() {
		while(connectingByUDPThreadRunning){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces any stored IP for either byte order, then stores the parsed address under both.
	 */
	private void storeGateIP(byte[] gateUID, String ip) {
		removeStoredIP(gateUID);
		byte[] ipBA = Converter.getIpByteArrayFromString(ip);
		gatesIPsByUID.put(gateUID, ipBA);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gatesIPsByUID.put(reversedGateUID, ipBA);
	}

	/**
	 * Locks the map so both scans and removals run as one step against other callers of this
	 * method.
	 */
	private void removeStoredIP(byte[] gateUID) {
		synchronized (gatesIPsByUID) {
			byte[] curGateUID = null;
			for(byte[] curKey : gatesIPsByUID.keySet()){
				if(Arrays.equals(curKey, gateUID)){
					curGateUID = curKey;
					break;
				}
			}	
			if(curGateUID != null){
				gatesIPsByUID.remove(curGateUID);
			}
			byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
			curGateUID = null;
			for(byte[] curKey : gatesIPsByUID.keySet()){
				if(Arrays.equals(curKey, reversedGateUID)){
					curGateUID = curKey;
					break;
				}
			}	
			if(curGateUID != null){
				gatesIPsByUID.remove(curGateUID);
			}
		}
	}
	
	/**
	 * The gate's answer to the join (handlePacketSessionKey) gives it the session key and calls
	 * onUDPConnectedAsClient. Without that, the join is sent to the found IP and its answer waited
	 * for; a failed attempt goes to onUDPConnectionAsClientAttemptFailed, whose last failure ends
	 * the wait in startWork.
	 */
	private void connectByUDP(final byte[] masterUID) {
		App.addLog(TAG_LOG + "connectByUDP() connectedByUDPAsClient = " + connectedByUDPAsClient + ", masterUID = " + Converter.bytesToHex(masterUID));
		if(connectedByUDPAsClient){
			return;
		}
		// The packet object is created lazily and reused for every later command.
		if(udpPacket == null){
			udpPacket = new UDPPacket_v1();
		}
		App.printDebugLogToConsole(TAG, "connectByUDP() call udpPacket.setConnectionAsClientListener(this)");
		udpPacket.setConnectionAsClientListener(this);
		// Sends the join as packet type 1 with no prepared data, so sendUDPCommand builds it from
		// the packet's current state, to the address held in the ip field.
		sendUDPCommand(Converter.getIpByteArrayFromString(ip), (byte) 1, null);
		// Waits up to 2000 ms in 50 ms steps for onUDPConnectedAsClient to set the flag.
		long endTime = System.currentTimeMillis() + UDP_COMMAND_EXECUTION_TIMEOUT;
		while(!connectedByUDPAsClient && System.currentTimeMillis() < endTime){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(!connectedByUDPAsClient){
			onUDPConnectionAsClientAttemptFailed(masterUID);
		}
	}	
		
	/**
	 * The listener is removed before a retry, and connectByUDP adds it again. Retries nest: each
	 * one calls connectByUDP, which can land here again, so four failures in a row unwind through
	 * three nested calls before onUDPConnectionAsClientFailed.
	 */
	@Override
	public void onUDPConnectionAsClientAttemptFailed(byte[] masterUID) {
		App.addLog(TAG_LOG + "onUDPConnectionAsClientAttemptFailed() masterUID = " + Converter.bytesToHex(masterUID));
		udpPacket.removeConnectionAsClientListener();
		if(needTryConnectByUDPOneMoreTime(masterUID)){
			tryConnectByUDPOneMoreTime(masterUID);
		}
		else {
			onUDPConnectionAsClientFailed(masterUID);
		}
	}	
	
	/**
	 * Retries stop once three retries are used or the connection information no longer asks for a
	 * local connection.
	 */
	private boolean needTryConnectByUDPOneMoreTime(byte[] masterUID){
		return udpConnectionAttempts < UDP_CONNECTION_ATTEMPTS_MAX_COUNT 
				&& ConnectionInformator.getInstance().isNeedConnectLocally(masterUID);
	}
	
	private void tryConnectByUDPOneMoreTime(final byte[] masterUID) {
		udpConnectionAttempts ++;
		App.addLog(TAG_LOG + "tryConnectByUDPOneMoreTime() udpConnectionAttempts = " + udpConnectionAttempts);
		connectByUDP(masterUID);
	}

	/**
	 * Clearing the running flag releases waitingConnectionByUDPThreadFinish in
	 * startWork(configuration, ip).
	 */
	public void onUDPConnectionAsClientFailed(byte[] clientUID) {
		App.addLog(TAG_LOG + "onUDPConnectionAsClientFailed() udpConnectionAttempts masterUID = " + Converter.bytesToHex(clientUID));
		connectingByUDPThreadRunning = false;
		setConnectingStopped();
	}
	
	
	
	/**
	 * Removing the listener keeps later answers from calling this again; the state request starts
	 * on another thread after a 3000 ms delay.
	 */
	@Override
	public void onUDPConnectedAsClient(byte[] masterUID) {
		App.addLog(TAG_LOG + "onUDPConnectedAsClient() masterUID = " + Converter.bytesToHex(masterUID));
		connectedByUDPAsClient = true;
		udpPacket.removeConnectionAsClientListener();
		trySetGateStateToControlWithDelay(masterUID, 3000);
	}	

	/**
	 * After the delay, if the configuration is gone or now names another gate in either byte
	 * order, the running flag is cleared so the waiting start can end.
	 */
	private void trySetGateStateToControlWithDelay(final byte[] gateUID,
			final long delay) {
		new DaemonThread(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(configuration == null){
					connectingByUDPThreadRunning = false;
					return;
				}
				byte[] curGateUID = configuration.getSystem().getGateID();
				byte[] reversedGateUID = Converter.reverseByteArray(curGateUID);
				if(!Arrays.equals(curGateUID, gateUID) && !Arrays.equals(reversedGateUID, gateUID)){
					connectingByUDPThreadRunning = false;
					return;
				}
				setGateStateToControl(gateUID);
			}
		}).start();
	}

	/**
	 * Sends set state to control and waits for the answer, up to five failed attempts, while a
	 * local connection is wanted and the user still asks for it. The final state decides between
	 * onConnectedToGate and failure messages, and clearing the running flag at the end releases
	 * the waiting start.
	 */
	private void setGateStateToControl(final byte[] gateUID) {
		new DaemonThread(new Runnable() {
			@Override
			public void run() {
				App.addLog(TAG_LOG + "setGateStateToControl() thread has been started");
				// Resets the answer counters so only answers to this sequence count.
				clearUDPAnswerPacketsData();
				GateStates thisGateState = getCurGateState(gateUID);
				int attempt = 0;
				
				while (needConnectLocally(gateUID)
						&& attempt < UDP_SET_GATE_STATE_ATTEMPTS_MAX_COUNT
						&& (thisGateState != GateStates.Controllable && thisGateState != GateStates.Common)
						&& App.isUserSetConnectionToSystem()) {
					
					App.printDebugLogToConsole(TAG, "setGateStateToControl() attempt = " + attempt + ", thisGateState = " + thisGateState);
					sendUDPCommandSetGateStateToControl(gateUID);
					App.printDebugLogToConsole(TAG, "setGateStateToControl() after sendUDPCommandSetGateStateToControl()");
					
					waitingForSetGateStateCommandAnswer(gateUID);
					App.printDebugLogToConsole(TAG, "setGateStateToControl() after waitingForSetGateStateCommandAnswer()");

					thisGateState = getCurGateState(gateUID);
					gateState = thisGateState;
					App.addLog(TAG_LOG + "setGateStateToControl() attempt = " + attempt + ", thisGateState = " + thisGateState);
					// A success still sleeps the resend timeout below before the loop condition
					// sees the new state and exits.
					if(thisGateState == GateStates.Controllable || thisGateState == GateStates.Common){
						ConnectionInformator.getInstance().setConnectedLocally(gateUID, true);
						boolean thisGateVersionCorrect = getSystemVersionCorrectness(gateUID);
						App.addLog(TAG_LOG + "setGateStateToControl() right command, system version correct = " + thisGateVersionCorrect);
						storeSystemsVersionsCorrectAndReconnectIfNecessary(gateUID, thisGateVersionCorrect);
						// With mismatched versions,
						// storeSystemsVersionsCorrectAndReconnectIfNecessary has already
						// disconnected and restarted, so channels are disabled and the loop ends
						// with the configuration-update message.
						if (!thisGateVersionCorrect) {
							setAllChannelsInConfigsEnableOrDisable(configuration, false);
							userMessage = context
									.getResources() 
									.getString(
											R.string.notifUpdatingAndroidConfiguration);	
							break;
						} else{
							HashMap<Integer, ChannelInfo> curValues = udpPacket
									.getReceivedChannelsData();
							App.printDebugLogToConsole(TAG,
									"setGateStateToControl() call setChannelsToConfiguration()");
							setChannelsToConfiguration(curValues);
							setConnectingStopped();
							isGateConnection  = true;
							clearUDPTasksQueue();
						}
					} else {
						// A failed attempt sleeps here and again below, pausing 4000 ms in all
						// before the next send.
						attempt++;
						waitingResendUDPCommandTimeout();
					}
					App.printDebugLogToConsole(TAG, "setGateStateToControl() before waitingResendUDPCommandTimeout()");
					waitingResendUDPCommandTimeout();
					App.printDebugLogToConsole(TAG, "setGateStateToControl() after waitingResendUDPCommandTimeout()");
				}
			

				App.addLog(TAG_LOG + "setGateStateToControl() thisGateState = " + thisGateState);
				if(thisGateState == GateStates.Controllable || thisGateState == GateStates.Common){
					onConnectedToGate(gateUID);
				} else {				
					setConnectingStopped();
					isGateConnection = false;
					// ModuleActivation gets its own message; other failures get the no-connect
					// message and, when the server path is allowed, stop local work for the server
					// fallback.
					if (thisGateState != GateStates.ModuleActivation) {
						if (!userMessage.equals(context.getResources().getString(
								R.string.notifUpdatingAndroidConfiguration))) {
							userMessage = context
									.getResources().getString(
											R.string.notifGateNoConnect);
							if (!isAlreadyStopped) {
								MivoLinNotificationManager.getInstance(context)
										.connectionToGateFailed(userMessage);
							}
							if (ConnectionInformator
									.canConnectToConfigByServer(configuration)) {
								userMessage = context.getResources().getString(
										R.string.notifGateNoConnect);
								if (!isAlreadyStopped) {
									MivoLinNotificationManager.getInstance(
											context)
											.connectionToGateFailed(userMessage);
								}
								isNeedTryConnectByServer = true;
								App.addLog(TAG_LOG + "setGateStateToControl() call stopWork()");
								stopWork(true);
							}

						}
					} else {
						userMessage = context
								.getResources().getString(
										R.string.notifGateState3);
						if (!isAlreadyStopped) {
							MivoLinNotificationManager.getInstance(context)
									.connectionToGateFailed(userMessage);
						}
					}
				}
				App.addLog(TAG_LOG + "setGateStateToControl() thread has been finished");
				connectingByUDPThreadRunning = false;
			}
		}).start();		
	}

	private void clearUDPAnswerPacketsData() {
		App.printDebugLogToConsole(TAG, "clearUDPAnswerPacketsData() udpAnswerReceivedPacketsCount.set(0)");
		udpAnswerReceivedPacketsCount.set(0);
		udpAnswerPacketsReceivedIP = new CopyOnWriteArrayList<String>();
	}

	/**
	 * UIDs shorter than 20 bytes, the length read in handlePacketSessionKey, are rejected. The
	 * rest points the packet at the gate, sets the marker that startWork(configuration, ip)
	 * checks, marks the gate online and starts pinging, informs the app and notification, saves
	 * the IP and SSID to the system's settings and requests channel values.
	 */
	private void onConnectedToGate(byte[] gateUID) {
		App.addLog(TAG_LOG + "onConnectedToGate() gateUID = " + Converter.bytesToHex(gateUID));
		if(gateUID == null || gateUID.length < 20){
			App.addLog(TAG_LOG + "onConnectedToGate() gateUID failed");
			return;
		}			
		byte[] gateIP = getGateIPByUID(gateUID);
		if(udpPacket == null){
			udpPacket = new UDPPacket_v1();
		}
		udpPacket.setConnectAsClientData(gateUID, gateIP);
		gateState = GateStates.Controllable;
		exception = "connected to gate";
		isGateConnection = true;
		updateLastDataTime(gateUID);
		addGateToOnline(gateUID);
		MivoLinNotificationManager.getInstance(context).connectToGate(configuration.getSystem().getName());
		App.setConnectedToSystemByGate(true, configuration.getSystem().getName());
		dataFacade.onSystemConnected(configuration.getSystem().getName());

		SettingsManager settingsManager = new SettingsManager(context, configuration.getSystem());
		settingsManager.writeSettings(SettingsTabs.LastAutoDefinedGateIP, ip);
		
		settingsManager.writeSettings(SettingsTabs.SSID,
				NetworkManager.getWiFiSSID(context));
		setConnectingStopped();
		sendUDPCommandGetChannelsValues(gateUID);
	}

	/**
	 * Clears both the App flag and the DataFacade flag, since other code reads either one.
	 */
	private void setConnectingStopped() {
		App.setConnectingToSystemByGate(false);
		dataFacade.setConnectByGateRunning(false);
	}

	/**
	 * State code 2 is what getStateByByte maps to Controllable.
	 */
	private void sendUDPCommandSetGateStateToControl(byte[] gateUID) {
		sendUDPCommandSetGateState(gateUID, (byte) 2);
	}

	/**
	 * The gate is marked as waiting before sending, so an answer that arrives at once still finds
	 * the mark to clear. The parameters carry systemVersion, taken from setConfiguration, and the
	 * state code; the packet id comes from the gate's counter.
	 */
	private void sendUDPCommandSetGateState(byte[] gateUID, byte gateStateID){
		addGateAsWaitingGateStateAnswer(gateUID);
		byte[] destinationIP = getGateIPByUID(gateUID);
		if (udpPacket == null) {
			udpPacket = new UDPPacket_v1();
		}
		udpPacket.setPacketType((byte) 4);
		// set gate state command
		udpPacket.setCommandCode((byte) -127);
		Integer systemVersionObj = new Integer(systemVersion);
		Byte byteObj = new Byte(gateStateID);
		Object[] parameters = new Object[]{systemVersionObj, byteObj};
		udpPacket.setParameters(parameters);
		udpPacket.setUdpPacketID(getAndStoreNextPacketIDForGate(gateUID));
		udpPacket.setSocket(udpSocket);
		byte[] data = udpPacket.makePacket(false, false);
		App.printDebugLogToConsole(TAG, "sendUDPCommandSetGateStateToControl() dataForSending = " + Converter.bytesToHex(data) + ", systemVersion = " + systemVersion);
		sendUDPCommand(destinationIP, (byte) 4, data);
		
	}

	/**
	 * Without a stored IP it returns the same network-mask address udpInit uses for discovery.
	 */
	private byte[] getGateIPByUID(byte[] gateUID) {
		byte[] gateIP = null;
		for(byte[] curUID : gatesIPsByUID.keySet()){
			if(Arrays.equals(curUID, gateUID)){
				gateIP = gatesIPsByUID.get(curUID);
				break;
			}
		}		
		if(gateIP == null){
			gateIP = NetworkManager.getNetMask(App.getContext());
		}
		return gateIP;
	}

	/**
	 * Polls every 50 ms for up to 2000 ms; if no answer cleared the mark, the mark is removed and
	 * the gate is marked Undefined with its last packet id dropped.
	 */
	private void waitingForSetGateStateCommandAnswer(byte[] gateUID) {
		long startWaitingTime = System.currentTimeMillis();
		App.printDebugLogToConsole(TAG, "waitingForSetGateStateCommandAnswer() before while");
		while(isGateWaitingGateStateAnswer(gateUID) &&
				startWaitingTime + UDP_COMMAND_EXECUTION_TIMEOUT > System.currentTimeMillis()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		App.printDebugLogToConsole(TAG, "waitingForSetGateStateCommandAnswer() after while isGateWaitingGateStateAnswer(gateUID) = " + isGateWaitingGateStateAnswer(gateUID));
		if(isGateWaitingGateStateAnswer(gateUID)){
			removeGateFromWaitingGateStateAnswer(gateUID);
			onConnectionFailed(gateUID);
		}
	}

	private boolean isGateWaitingGateStateAnswer(byte[] gateUID) {
		for(byte[] curUID : gatesUIDWaitingGateStateAnswer){
			if(Arrays.equals(curUID, gateUID)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Any earlier marks are removed before both byte orders are added again.
	 */
	private void addGateAsWaitingGateStateAnswer(byte[] gateUID) {
		App.addLog(TAG_LOG + "addGateAsWaitingGateStateAnswer() gateUID = " + Converter.bytesToHex(gateUID));
		removeGateFromWaitingGateStateAnswer(gateUID);
		gatesUIDWaitingGateStateAnswer.add(gateUID);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gatesUIDWaitingGateStateAnswer.add(reversedGateUID);
	}
	
	private void removeGateFromWaitingGateStateAnswer(byte[] gateUID) {
		App.addLog(TAG_LOG + "removeGateFromWaitingGateStateAnswer() gateUID = " + Converter.bytesToHex(gateUID));
		byte[] curGateUID = null;
		for(byte[] curUID : gatesUIDWaitingGateStateAnswer){
			if(Arrays.equals(curUID, gateUID)){
				curGateUID = curUID;
				break;
			}
		}
		if(curGateUID != null){
			gatesUIDWaitingGateStateAnswer.remove(curGateUID);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		curGateUID = null;
		for(byte[] curUID : gatesUIDWaitingGateStateAnswer){
			if(Arrays.equals(curUID, reversedGateUID)){
				curGateUID = curUID;
				break;
			}
		}
		if(curGateUID != null){
			gatesUIDWaitingGateStateAnswer.remove(curGateUID);
		}
	}

	/**
	 * The scan has no break, so the last matching key decides; no match yields Undefined.
	 */
	private GateStates getCurGateState(byte[] gateUID) {
		GateStates thisGateState = null;
		synchronized (curGateStates) {
			for(byte[] curCageUID : curGateStates.keySet()){
				App.printDebugLogToConsole(TAG, "getCurGateState() curCageUID = " + Converter.bytesToHex(gateUID) + ", curGateStates.get(curCageUID) = " + curGateStates.get(curCageUID));
				if(Arrays.equals(curCageUID, gateUID)){
					thisGateState = curGateStates.get(curCageUID);
					App.printDebugLogToConsole(TAG, "getCurGateState() gateUID = " + Converter.bytesToHex(gateUID) + ", storedGateState = " + thisGateState);
				}
			}
		}
		if(thisGateState == null){
			thisGateState = GateStates.Undefined;
		}
		return thisGateState;
	}

	private void waitingResendUDPCommandTimeout() {
		try {
			Thread.sleep(UDP_COMMAND_RESEND_TIMEOUT);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests channel values with an empty parameter list; the answer is dispatched by
	 * handlePacketSendingData.
	 */
	private void sendUDPCommandGetChannelsValues(byte[] gateUID) {
		byte[] destinationIP = getGateIPByUID(gateUID);
		if (udpPacket == null) {
			udpPacket = new UDPPacket_v1();
		}
			udpPacket.setPacketType((byte) 4);
			// get channels values command
			udpPacket.setCommandCode((byte) -123);
			udpPacket.setParameters(new Object[]{});
			udpPacket.setSocket(udpSocket);
			byte[] data = udpPacket.makePacket(false, false);
			App.printDebugLogToConsole(TAG, "sendUDPCommandGetChannelsValues() dataForSending = " + Converter.bytesToHex(data));
			sendUDPCommand(destinationIP, (byte) 4, data);
	}
	
	private boolean needConnectLocally(byte[] gateUID) {
		return ConnectionInformator.getInstance().isNeedConnectLocally(gateUID);
	}

	public void getAllChannels() {
		if(configuration == null){
			return;
		}
		sendUDPCommandGetChannelsValues(configuration.getSystem().getGateID());
	}
	
	/**
	 * isAlreadyStopped stays true afterwards and suppresses later failure notifications.
	 * needNotification is stored before disconnectFromGate reads it, and the socket is closed
	 * last.
	 */
	public void stopWork(boolean needNotification) {		
		App.addLog(TAG_LOG + "stopWork() ");
		UDPReceiver.getInstance().removeReceivingDataListener(this);
		GateController.needNotification = needNotification;
		isAlreadyStopped = true;
		work = false;
		udpWork = false;
		disconnectFromGate();
		closeUDPSocket();
	}

	/**
	 * Tasks are queued only while the gate is Controllable or Common and are dropped otherwise.
	 * Each accepted call also advances the configured gate's outgoing packet counter.
	 */
	public void addTask(UDPTask task) {
		if(task == null){
			App.addLog(TAG_LOG + "addTask() task = null");
			return;
		}
		if ((gateState == GateStates.Controllable || gateState == GateStates.Common)
				&& udpTasksForGate != null) {
			try {
				int udpPacketIDForTask = getAndStoreNextPacketIDForGate(configuration
						.getSystem().getGateID());
				udpTasksForGate.add(task);
				App.addLog(TAG_LOG + "addTask() taskCommandCode = " + String.format("%02X ", task.getCommandCode()) + ", udpPacketIDForTask = " + udpPacketIDForTask + ", udpTasksForGate.size = " + udpTasksForGate.size());
				if(udpTasksForGate.size() > 0){
					for(UDPTask curTask : udpTasksForGate){
						App.printDebugLogToConsole(TAG, "addTask() curTask = " + String.format("%02X ", curTask.getCommandCode()));
					}
				}
			} catch (Exception e) {
				App.addLog(TAG_LOG + "addTask() Exception = " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized so channel updates from different threads do not interleave. For each
	 * configured channel with a received entry, boolean channels take value > 0 and others the raw
	 * value, together with the active flag and permissions. Security status and alert follow the
	 * same rule; then the client gets the list and notifications are rebuilt from the notification
	 * channels. An exception is logged and leaves earlier updates in place.
	 */
	private synchronized void setChannelsToConfiguration(
			HashMap<Integer, ChannelInfo> curValues) {
		for (int chID : curValues.keySet()) {
			App.printDebugLogToConsole(TAG,
					"setChannelsToConfiguration() curChId = " + chID + ", value = " + curValues.get(chID).getValue());
		}
		try{
			ArrayList<Channel> channelsForReceive = new ArrayList<Channel>();
			Channel curChannel;
			int chID;
			for (int a = 0; a < configuration.getSystem().getChanellsList().size();++a) {
				chID = configuration.getSystem().getChanellsList().get(a).getID();
				curChannel = configuration.getSystem().getChannelById(chID);
				if (curChannel != null  && curValues.get(chID) != null) {
					if (ChannelsHelper.isBooleanChannelValue(curChannel)) {
						curChannel.setValue(curValues.get(chID).getValue() > 0);
					} else {
						curChannel.setValue(curValues.get(chID).getValue());
					}
					curChannel.setActive(curValues.get(chID).isEnable());
					curChannel.setPermissions(curValues.get(chID).getPermissions());
					channelsForReceive.add(curChannel);
				}
			}
			if(configuration.getSystem().getSecurity() != null){
				if (configuration.getSystem().getSecurity().getSecurityStatus() != null) {
					if (curValues.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()) != null) {
						configuration.getSystem()
								.getSecurity()
								.getSecurityStatus()
								.setValue(
										curValues.get(
												configuration.getSystem()
														.getSecurity()
														.getSecurityStatus()
														.getID()).getValue() > 0);
						configuration
								.getSystem()
								.getSecurity()
								.getSecurityStatus()
								.setPermissions(
										curValues.get(
												configuration.getSystem()
														.getSecurity()
														.getSecurityStatus()
														.getID())
												.getPermissions());
					}
				}
				if (configuration.getSystem().getSecurity().getAllertStatus() != null) {
					if (curValues.get(configuration.getSystem()
						.getSecurity()
						.getAllertStatus()
						.getID()) != null) {
						configuration
								.getSystem()
								.getSecurity()
								.getAllertStatus()
								.setValue(
										curValues.get(
												configuration.getSystem()
														.getSecurity()
														.getAllertStatus()
														.getID()).getValue() > 0);
						configuration
								.getSystem()
								.getSecurity()
								.getAllertStatus()
								.setPermissions(
										curValues.get(
												configuration.getSystem()
														.getSecurity()
														.getAllertStatus()
														.getID())
												.getPermissions());
					}
				}
				// The security channels are appended after the regular channels, so the client
				// receives both in one list.
				channelsForReceive.addAll(configuration
						.getSystem()
						.getSecurity()
						.getChannelsAsArrayList());
			}
			dataFacade.setChannelsValuesToClient(channelsForReceive);
			
			// Notifications are rebuilt from scratch on every update; each received value on a
			// notification channel becomes a message id whose text comes from the configuration.
			configuration.getReceivedNotifications().clear();
			for (Integer notifChannelID : configuration.getNotificationChannelID()) {
				App.printDebugLogToConsole(TAG,
						"setChannelsToConfiguration() notification chID = " + notifChannelID);
				for (int channelID : curValues.keySet()) {
					if (channelID == notifChannelID.intValue()) {
						ReceivedNotif curMess = new ReceivedNotif();
						curMess.setMessageID(curValues
								.get(channelID).getValue());
						curMess.setReceiveTime(System.currentTimeMillis());
						curMess.setReceiveSystemTime(System.currentTimeMillis());
						curMess.setSystemName(configuration.getSystem()
								.getName());
						curMess.setText(configuration
								.getMessageTextByMessageID(curValues.get(
										channelID).getValue()));

						configuration.getReceivedNotifications().add(curMess);
					}
				}
			}
			if (configuration.getReceivedNotifications().size() > 0) {
				dataFacade
						.showNotificationsFromGate(configuration
								.getReceivedNotifications());
			}
		} catch (Exception e) {
			App.addLog(TAG_LOG + " setChannelsToConfiguration()  Exception = " + e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Local gate states; only the mapping below ties them to the state codes carried in gate
	 * packets.
	 */
	private enum GateStates{
		Common, Controllable, ModuleActivation, Undefined;
		
		/**
		 * Example: 0x82 & 0x3F = 0x02, Controllable; bit 7, read separately as the version flag,
		 * and bit 6 do not affect the state.
		 */
		static GateStates getStateByByte(byte stateCode){
			// the lower six bits hold the state
			byte stateMask = 0b00111111;
			stateCode = (byte) (stateCode & stateMask);
			switch (stateCode) {
			case 1:
				return GateStates.Common;
			case 2:
				return GateStates.Controllable;
			case 3:
				return GateStates.ModuleActivation;
			default:
				return GateStates.Undefined;
			}
		}
		
		/**
		 * Inverse of getStateByByte for the four values.
		 */
		static byte getByteByGateState(GateStates gateState){
			switch (gateState) {
			case Undefined:
				return 0;
			case Common:
				return 1;
			case Controllable:
				return 2;
			case ModuleActivation:
				return 3;
			default:
				return 0;
			}
		}
	}
	
	/**
	 * Queue sender loop, one pass every 50 ms while work is true. A second instance returns at
	 * once while the first is running. Each pass checks Wi-Fi, reconnects after a disconnect,
	 * checks task failures, data age and key age, then sends the head task and removes done tasks.
	 */
	private class UDPTaskSender extends DaemonThread implements Runnable {
		
		@Override
		public void run() {
			App.addLog(TAG_LOG + "UDPTaskSender  udpTasksSenderWorking = " + udpTasksSenderWorking);
			if(udpTasksSenderWorking){
				return;
			}
			dataFacade.setIsGateThreadRun(true);
			App.addLog(TAG_LOG + "UDPTaskSender  start");
			udpTasksSenderWorking = true;
			unpremeditatedDisconnectTime = Long.MAX_VALUE;
			while(work){
				if (!NetworkManager.isWiFiAvailable(context)){
					handleWiFiDisable();
				}
				else {
					byte[] curGateUID = configuration.getSystem().getGateID();
					// Example: disconnect at 100000 ms and now 102600 ms gives 100000 < 100100, so
					// a reconnect starts.
					if(!isGateConnection && unpremeditatedDisconnectTime < System.currentTimeMillis() - GATE_DISCONNECT_TIMEOUT){
						App.addLog(TAG_LOG + "UDPTaskSender isGateConnection = " + isGateConnection + ", call reconnectToGate() for curGateUID = " + Converter.bytesToHex(curGateUID));
						reconnectToGate(curGateUID);
					}
					if(isGateOnline(curGateUID)){
						boolean isAnyTaskForGateFailed = isAnyTaskForGateFailed(curGateUID);
						boolean isGateOnlineBySentData = isGateOnlineBySentData(curGateUID);
						boolean isSessionKeyActual = isSessionKeyActual(curGateUID);
						if(isAnyTaskForGateFailed || !isGateOnlineBySentData || !isSessionKeyActual){
							App.addLog(TAG_LOG + "UDPTaskSender call unpremeditatedDisconnect() isAnyTaskForGateFailed = " + isAnyTaskForGateFailed + ", isGateOnlineBySentData = " + isGateOnlineBySentData + ", isSessionKeyActual = " + isSessionKeyActual);
							unpremeditatedDisconnect();							
						}else{
							sendNextUDPTask();
						}
					}
				}
				
				removeDoneTasks();
				try {
					// wakeUp interrupts this sleep; the exception is caught and the loop goes on
					// at once.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			dataFacade.setIsGateThreadRun(false);
			udpTasksSenderWorking = false;						
		}		
	}

	
	/**
	 * Runs while any gate is online, queuing a ping for every entry of the list, including both
	 * byte orders of each gate. It clears the running flag when the list empties, so
	 * addGateToOnline can start a new thread.
	 */
	private class PingThread extends DaemonThread implements Runnable{
		
		@Override
		public void run() {
			while(onlineGatesUIDs != null && onlineGatesUIDs.size() > 0){
				synchronized (onlineGatesUIDs) {
					for(byte[] curGateUID : onlineGatesUIDs){
						addPingToQueue(curGateUID);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(PING_TIMEOUT);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			isUDPPingThreadRunning.set(false);
		}

		/**
		 * Draws one packet id here and addTask draws another; the ping is dropped unless the gate
		 * is Controllable or Common.
		 */
		private void addPingToQueue(byte[] gateUID) {
			PingToGateTask curTask = new PingToGateTask(gateUID, getAndStoreNextPacketIDForGate(gateUID), false, false);
			addTask(curTask);			
		}
	}

	/**
	 * Setting isConfigurationUpdate releases the wait in
	 * storeSystemsVersionsCorrectAndReconnectIfNecessary; the system version read here is sent
	 * with every set-state command.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		if (this.configuration != null) {
			this.systemVersion = this.configuration.getSystem()
					.getSystemVersion();
			App.printDebugLogToConsole(TAG, "setConfiguration() systemVersion = " + this.systemVersion);
		}
		isConfigurationUpdate = true;
	}

	/**
	 * Clears isConfigurationUpdate before asking for the update, so the caller's wait lasts until
	 * the next setConfiguration; it always returns true.
	 */
	private boolean updateSystem() {
		App.addLog(TAG_LOG + "updateSystem()");
		boolean result = false;
		isConfigurationUpdate = false;
		dataFacade.updateSystem(configuration.getSystem(), true);
		
			userMessage = context.getResources().getString(
					R.string.notifUpdatingAndroidConfiguration);
			result = true;
		return result;
	}
	
	/**
	 * Resets the join flag, registers with the receiver and restarts its thread, makes a new
	 * socket and empties gateIPList before sending, so only fresh answers are collected.
	 */
	private void udpInit() {
		App.addLog(TAG_LOG + "udpInit()");
		connectedByUDPAsClient = false;
		UDPReceiver.getInstance().addReceivingDataListener(this);
		UDPReceiver.getInstance().restartReceivingThread();
		createUDPSocket();
		udpWork = true;
		if(udpPacket == null){
			udpPacket = new UDPPacket_v1();
		}
		udpPacket.setConnectionAsClientListener(this);
		gateIPList = new HashMap<String, String>();
		
		// a gate IP the user set in the system's settings takes the join instead of the broadcast
		String staticGateIP = (String) new SettingsManager(context, configuration.getSystem()).getSettings(SettingsTabs.GateIP);
		byte[] destinationIP = staticGateIP.equals("") ? NetworkManager.getNetMask(App
				.getContext()) : Converter.getIpByteArrayFromString(staticGateIP);
		
		// discovery broadcast
		sendUDPCommand(destinationIP, (byte) 1, null);
	}
	
	/**
	 * Tries up to 10 times; each try closes the previous socket, and a bind failure makes
	 * UDPPacket choose a new port before the next try. Reuse and broadcast are set before binding.
	 */
	private void createUDPSocket() {
		App.addLog(TAG_LOG + "createUDPSocket() udpAnswerReceivedPacketsCount.set(0)");
		udpAnswerReceivedPacketsCount.set(0);
		udpAnswerPacketsReceivedIP = new CopyOnWriteArrayList<String>();
		int failedTestsCount = 0;
		boolean socketCreated = false;
		while(!socketCreated && failedTestsCount < 10){
			failedTestsCount ++;
			try{
				closeUDPSocket();
				udpSocket = new DatagramSocket(null);
				udpSocket.setReuseAddress(true);
				udpSocket.setBroadcast(true);
				App.addLog(TAG_LOG + "createUDPSocket() UDPPacket.getRandomPort() = " + UDPPacket.getMyPort());
				udpSocket.bind(new InetSocketAddress(UDPPacket.getMyPort()));
				socketCreated = true;
				App.addLog(TAG_LOG + "createUDPSocket() udpSocket has been created");
			}
			catch (SocketException e) {
				App.addLog(TAG_LOG + "createUDPSocket() SocketException  = " + e);
				UDPPacket.recreateMyPort();
				e.printStackTrace();
			}
		}
	}

	private void closeUDPSocket() {
		App.printDebugLogToConsole(TAG, "closeUDPSocket() ");
		if(udpSocket != null){
			udpSocket.close();
			udpSocket = null;
		}
	}

	/**
	 * The listener is registered again on every send, and sending waits up to a second for the
	 * receiver's socket. Null data means the packet bytes are built from udpPacket's current
	 * settings.
	 */
	private void sendUDPCommand(byte[] destinationIP, byte packetType, byte[] data) {
		App.addLog(TAG_LOG + "sendUDPCommand() packetType = " + packetType);
		UDPReceiver.getInstance().addReceivingDataListener(this);
		waitUdpReceiverCreateSocket();
		if(udpPacket != null){
			udpPacket.setSocket(udpSocket);
			udpPacket.setPacketType(packetType);
			if(data == null){
				data = udpPacket.makePacket(false, false);
			}
			udpPacket.sendData(destinationIP, data);
		}
	}

	/**
	 * Polls every 100 ms until the receiver reports its socket or about 1000 ms pass.
	 */
	private void waitUdpReceiverCreateSocket() {
		long endTime = System.currentTimeMillis() + 1000;
		long now = System.currentTimeMillis();		
		while(!UDPReceiver.getInstance().isSocketCreated() && endTime > now){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now = System.currentTimeMillis();			
		}
		App.addLog(TAG_LOG + "waitUdpReceiverCreateSocket() finish, receiveSocketConnected = " + UDPReceiver.getInstance().isSocketCreated());
	}

	/**
	 * Checks the frame and its CRC, then dispatches by the packet type in byte 1: 2 to session key
	 * handling, 4 to data; other types and CRC mismatches are dropped. The length test uses the
	 * backing buffer's length, and a buffer under 2048 bytes makes the first copy throw, which is
	 * caught and drops the packet.
	 */
	private void handleUDPPacket(DatagramPacket receivePacket) {
		if(receivePacket == null){
			App.addLog(TAG_LOG + "handleUDPPacket() receivePacket = NULL");
		}
		else{
			App.addLog(TAG_LOG + "handleUDPPacket() ip = " + receivePacket.getAddress() + ", port = " + receivePacket.getPort());
		}
		App.printDebugLogToConsole(TAG, "handleUDPPacket() ownIP = " + NetworkManager.getOwnIPAddress(true));
			if(receivePacket == null){
				App.addLog(TAG_LOG + "handleUDPPacket() receivePacket == null");
				return;
			}
			if(receivePacket.getData().length < 27){
				App.addLog(TAG_LOG + "handleUDPPacket() wrong receivePacket length");
				return;
			}
			try {
				byte[] allReceiveData = new byte[2048];
				System.arraycopy(receivePacket.getData(), 0, allReceiveData, 0,
						allReceiveData.length);
						
				// two bytes at offset 23 hold the data length
				byte[] realDataLengthBytes = new byte[2];
				System.arraycopy(allReceiveData, 23, realDataLengthBytes, 0, realDataLengthBytes.length);
				int realDataLength = Converter.byteArrayToInt(realDataLengthBytes, false);
				// The CRC covers the first length + 25 bytes; example: length 10 gives 35 covered
				// bytes with the CRC read from bytes 35 and 36.
				byte[] realSendingData = new byte[realDataLength + 25];
				
				System.arraycopy(allReceiveData, 0, realSendingData, 0, realSendingData.length);
				
				byte[] crcBA = new byte[2];
				int indexRead = realSendingData.length;
				// If those two bytes lie past the 2048-byte copy, the CRC is read from the two
				// bytes before them instead.
				try{
					System.arraycopy(allReceiveData, indexRead, crcBA, 0, crcBA.length);
					App.printDebugLogToConsole(TAG, "handleUDPPacket() new version with packetID (2 bytes) before CRC");
				}catch(ArrayIndexOutOfBoundsException e){
					App.printDebugLogToConsole(TAG, "handleUDPPacket() old version without packetID (2 bytes) before CRC");
					System.arraycopy(allReceiveData, indexRead - 2, crcBA, 0, crcBA.length);
				}
				int readCRC = Converter.byteArrayToInt(crcBA, false);
				
				CRC16 crc16 = new CRC16();
				crc16.update(realSendingData, 0, realSendingData.length);

				if(crc16.getValue() != readCRC){
					App.addLog(TAG_LOG + "handleUDPPacket() CRC failed from ip = " + receivePacket.getAddress());
				} else{
					byte receivedPacketTypeByte = allReceiveData[1];
					App.addLog(TAG_LOG + "handleUDPPacket() receivedPacketType = " + receivedPacketTypeByte);
					switch (receivedPacketTypeByte) {
					case 2:
						handlePacketSessionKey(receivePacket);
						break;
					case 4:
						handlePacketSendingData(receivePacket);
						break;
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				App.addLog(TAG_LOG + "handleUDPPacket() ArrayIndexOutOfBoundsException = " + receivePacket.getAddress());
			} catch (IndexOutOfBoundsException e) {
				App.addLog(TAG_LOG + "handleUDPPacket() IndexOutOfBoundsException = " + receivePacket.getAddress());
			}

	}
	
	/**
	 * Example: four answers that all came from this device's own address leave the address list
	 * empty with a count of 4 > 3, so the socket is recreated.
	 */
	private void recreateUDPSocketIfNecessary(DatagramPacket receivePacket) {
		udpAnswerReceivedPacketsCount.getAndIncrement();	
		addIPToReceivedPacketsIP(receivePacket.getAddress().getHostAddress());
		String ownIP = NetworkManager.getOwnIPAddress(true);
		App.printDebugLogToConsole(TAG, "recreateUDPSocketIfNecessary() ownIP = " + ownIP);
		
		removeIPFromReceivedPacketsIP(ownIP);
		App.printDebugLogToConsole(TAG, "recreateUDPSocketIfNecessary() udpAnswerPacketsReceivedIP = " + Arrays.toString(udpAnswerPacketsReceivedIP.toArray()) + ", udpAnswerReceivedPacketsCount = " + udpAnswerReceivedPacketsCount.get());
		if(udpAnswerReceivedPacketsCount.get() > 3 && udpAnswerPacketsReceivedIP.size() == 0){
			App.printDebugLogToConsole(TAG, "recreateUDPSocketIfNecessary() call createUDPSocket()");
			createUDPSocket();
		}
	}
	
	/**
	 * Each address is kept once, so the list size counts distinct senders.
	 */
	private void addIPToReceivedPacketsIP(String ip) {
		synchronized (udpAnswerPacketsReceivedIP) {
			boolean isAdded = true;
			for(String curIP : udpAnswerPacketsReceivedIP){
				if(curIP.equals(ip)){
					isAdded = false;
					break;
				}
			}
			if(isAdded){
				udpAnswerPacketsReceivedIP.add(ip);
			}
		}		
	}
	
	private void removeIPFromReceivedPacketsIP(String ip) {
		ArrayList<String> IPs = new ArrayList<String>();
		synchronized (udpAnswerPacketsReceivedIP) {
			for(String curIP : udpAnswerPacketsReceivedIP){
				if(curIP.equals(ip)){
					IPs.add(curIP);
				}
			}
			udpAnswerPacketsReceivedIP.removeAll(IPs);
		}
	}

	/**
	 * Answers whose byte 2 is not 1 are ignored. The 20-byte UID at offset 3 is stored with the
	 * sender address under both byte orders for the discovery wait in startWork. If the configured
	 * gate's address is known, the packet is pointed at it before readPacket parses the rest.
	 */
	private void handlePacketSessionKey(DatagramPacket receivePacket) {
		byte[] allReceiveData = new byte[2048];
		System.arraycopy(receivePacket.getData(), 0, allReceiveData, 0,
				allReceiveData.length);
							
		byte clientIdentityCode = allReceiveData[2];
		if(clientIdentityCode != 1){
			App.addLog(TAG_LOG + "handlePacketSessionKey() это не НС - ip = "+ receivePacket.getAddress() + " clientCode = " + String.format("%02X ", clientIdentityCode));
			return;
		}else{
			byte[] gateUID = new byte[20];
			System.arraycopy(allReceiveData, 3, gateUID, 0, gateUID.length);
			App.printDebugLogToConsole(TAG, "handlePacketSessionKey() allReceiveData = " + Converter.bytesToHex(allReceiveData));
			gateIPList.put(Arrays.toString(Converter.reverseByteArray(gateUID)), receivePacket.getAddress()
					.getHostAddress());
			gateIPList.put(Arrays.toString(gateUID), receivePacket.getAddress()
					.getHostAddress());
			udpPacket.setPacketType((byte) 2);
			byte[] curGateUID = configuration.getSystem().getGateID();
			String gateIP = gateIPList.get(Arrays.toString(curGateUID));
			App.printDebugLogToConsole(TAG, "handlePacketSessionKey() gateIP = " + gateIP + ", gateIPList = " + gateIPList);
			if(gateIP != null){
				udpPacket.setConnectAsClientData(curGateUID, Converter.getIpByteArrayFromString(gateIP));
			}
			try {
				App.printDebugLogToConsole(TAG, "handlePacketSessionKey() call readPacket()");
				udpPacket.readPacket(receivePacket.getData());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RepeatSignal e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the data packet, then refreshes the sender's last data time and stores its source
	 * address as the gate IP, so later sends follow the gate's current address. The sender's
	 * packet id is stored before dispatch because the handlers record it.
	 */
	private void handlePacketSendingData(DatagramPacket receivePacket) {

		if(udpPacket == null){
			return;
		}
		if(App.isConnectedToSystemByGate()){
			MivoLinNotificationManager.getInstance(context).connectToGate(configuration.getSystem().getName());			
		}		
		byte[] allReceivedData = new byte[2048];
		System.arraycopy(receivePacket.getData(), 0, allReceivedData, 0,
				allReceivedData.length);
		App.printDebugLogToConsole(TAG, "handlePacketSendingData() allReceivedData = " + Converter.bytesToHex(allReceivedData));
		udpPacket.setReceivedData(allReceivedData);
		try {
			udpPacket.handleReceivedData(false, false);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RepeatSignal e) {
			e.printStackTrace();
		}
		byte[] senderUID = udpPacket.getSenderUID();
			updateLastDataTime(senderUID);
			storeGateIP(senderUID, receivePacket.getAddress()
					.getHostAddress());
			curUdpPacketIdFromGate.set(udpPacket.getUdpPacketIdFromSender());
			App.printDebugLogToConsole(TAG, "handlePacketSendingData() curUdpPacketIdFromGate = " + curUdpPacketIdFromGate.get());
			byte receivedCommandCode = udpPacket.getCommandCodeOfDataSending();
			App.printDebugLogToConsole(TAG, "handlePacketSendingData() receivedCommandCode = " + String.format("%02X ", receivedCommandCode));
			
			switch (receivedCommandCode) {
			case -126:
				handleCommandGetChannelsValues();
				break;
			case -123:
				handleCommandRequestChannelsValues();
				break;
			case -127:
				handleCommandSetGateState();
				break;
			case -125:
				handleCommandSetChannelsValues();
				break;
			case -124:
				handleCommandSetScenariosStates();
				break;
			case -128:
				handleCommandService();
				break;
			default:
				break;
			}
	}

	/**
	 * Ids outside 0..65535 or with no stored last id are not duplicates; example: last id 500 and
	 * incoming 500 gives true.
	 */
	private boolean isUdpPacketIdAlreadyHandled(byte[] gateUID, int udpPacketId) {
		if(udpPacketId < 0 || 
				udpPacketId > 65535){
			return false;
		}
		int lastReceivedPacketId = getLastReceivedPacketId(gateUID);
		if (lastReceivedPacketId < 0) {
			return false;
		} else {
			return lastReceivedPacketId == udpPacketId;
		}
	}
	
	/**
	 * Accepts the 20 ids after the last one, wrapping past 65535. Example: last 65530 gives 65550,
	 * beyond 65535 by 15, so 65531..65535 and 0..14 pass; last 100 gives -1 for the wrapped part
	 * and only 101..120 pass.
	 */
	private boolean isUdpPacketIdInAllowableRange(byte[] gateUID,
			int udpPacketId) {
		if(udpPacketId < 0 || 
				udpPacketId > 65535){
			return false;
		}
		int lastReceivedPacketId = getLastReceivedPacketId(gateUID);
		App.printDebugLogToConsole(TAG, "isUdpPacketIdInAllowableRange() lastReceivedPacketId = " + lastReceivedPacketId);
		if(lastReceivedPacketId < 0){
			return true;
		}
		// part of the allowed window that wraps over the maximum id
		int maxAllowedId = lastReceivedPacketId + 20;
		if (maxAllowedId <= 65535) {
			maxAllowedId = -1;
		} else {
			maxAllowedId = maxAllowedId - 65535;
		}
		boolean rangeToMax = udpPacketId > lastReceivedPacketId && udpPacketId - lastReceivedPacketId <= 20;
		boolean rangeFromMin = udpPacketId < maxAllowedId;
		App.printDebugLogToConsole(TAG, "isUdpPacketIdInAllowableRange() , lastReceivedPacketId = " + lastReceivedPacketId 
				+ ", udpPacketId = " + udpPacketId + ", RangeToMax = " + rangeToMax + ", RangeFromMin = " + rangeFromMin);
		
		return rangeToMax || rangeFromMin;
	}

	private int getLastReceivedPacketId(byte[] gateUID) {
		for(byte[] curCageUID : lastHandledGatePacketId.keySet()){
			if(Arrays.equals(curCageUID, gateUID)){
				return lastHandledGatePacketId.get(curCageUID);
			}
		}
		return -1;
	}
	
	/**
	 * Both byte orders are replaced so either form of the UID finds the same id.
	 */
	private void storeUdpPacketIdAsLastReceived(byte[] gateUID, int udpPacketId) {
		removeUdpPacketId(gateUID);
		lastHandledGatePacketId.put(gateUID, udpPacketId);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		lastHandledGatePacketId.put(reversedGateUID, udpPacketId);
	}

	private void removeUdpPacketId(byte[] gateUID) {
		byte[] curGateUID = null;
		for(byte[] cageUID : lastHandledGatePacketId.keySet()){
			if(Arrays.equals(cageUID, gateUID)){
				curGateUID = cageUID;
				break;
			}
		}
		if(curGateUID != null){
			lastHandledGatePacketId.remove(curGateUID);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		curGateUID = null;
		for(byte[] cageUID : lastHandledGatePacketId.keySet()){
			if(Arrays.equals(cageUID, reversedGateUID)){
				curGateUID = cageUID;
				break;
			}
		}
		if(curGateUID != null){
			lastHandledGatePacketId.remove(curGateUID);
		}
	}
	
	/**
	 * The stored key object is reused when one matches, and both orders are removed and put again
	 * under the map's lock so the pair stays in step.
	 */
	private void updateLastDataTime(byte[] gateUID) {
		synchronized (lastGateDataTime) {
			byte[] gateKeyUID = getEqualsByteArrayFromSet(gateUID, lastGateDataTime.keySet());
			removeFromLastGateDataTime(gateKeyUID);
			long now = System.currentTimeMillis();
			gateKeyUID = gateKeyUID != null ? gateKeyUID : gateUID; 
			lastGateDataTime.put(gateKeyUID, now);
			byte[] reversedGateUID = Converter.reverseByteArray(gateKeyUID);
			lastGateDataTime.put(reversedGateUID, now);
		}
	}

	private void removeFromLastGateDataTime(byte[] gateUID) {
		if(gateUID == null){
			return;
		}
		byte[] gateKeyUID = null;
		for(byte[] curGateUID : lastGateDataTime.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				gateKeyUID = curGateUID;
				break;
			}
		}
		if(gateKeyUID != null){
			lastGateDataTime.remove(gateKeyUID);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gateKeyUID = null;
		for(byte[] curGateUID : lastGateDataTime.keySet()){
			if(Arrays.equals(curGateUID, reversedGateUID)){
				gateKeyUID = curGateUID;
				break;
			}
		}
		if(gateKeyUID != null){
			lastGateDataTime.remove(gateKeyUID);
		}		
	}

	

	/**
	 * Returns the stored key object itself, which get and remove need because byte[] keys match by
	 * identity.
	 */
	private byte[] getEqualsByteArrayFromSet(byte[] gateUID,
			Set<byte[]> keySet) {
		for(byte[] curGateUID : keySet){
			if(Arrays.equals(curGateUID, gateUID)){
				return curGateUID;
			}
		}
		return null;
	}

	/**
	 * Empty service data disconnects. Service byte 0 disconnects and 6 confirms pings; other
	 * values are only recorded as handled.
	 */
	private void handleCommandService() {
		byte[] serviceData = udpPacket.getReceivedServiceData();
		App.printDebugLogToConsole(TAG, "handleCommandService() serviceData = " + Converter.bytesToHex(serviceData));
		if(serviceData == null || serviceData.length == 0){
			disconnectFromGate();
			return;
		}
		byte[] gateUID = udpPacket.getSenderUID();
		App.printDebugLogToConsole(TAG, "handleCommandService() gateUID = " + Converter.bytesToHex(gateUID));
		byte serviceByte = serviceData[0];
		switch(serviceByte){
		case 0:
			handleDisconnectCommandFromGate(serviceData);
			break;
		case 6:
			handlePingAnswer();
			break;
		}
			storeUdpPacketIdAsLastReceived(gateUID, curUdpPacketIdFromGate.get());
	}

	private void handleDisconnectCommandFromGate(byte[] serviceData) {
		disconnectFromGate();
	}
	
	private void handlePingAnswer() {
		confirmAllPingsInQueue();
	}
	
	/**
	 * One ping answer confirms every queued ping task, whichever packet it answered.
	 */
	private void confirmAllPingsInQueue() {
			for(UDPTask curTask : udpTasksForGate){
				if(curTask instanceof PingToGateTask){
					curTask.setConfirmed(true);	
				}
			}
	}
	
	/**
	 * Picks the ping with the fewest send attempts; ties keep the earliest in queue order.
	 */
	private PingToGateTask getFirstPingTaskFromQueue() {
		PingToGateTask result = null;
		if(udpTasksForGate == null){
			return null;
		}
			int minSendingAttemptsCount = Integer.MAX_VALUE;
			
			for(UDPTask curUDPTask : udpTasksForGate){
				int curSendingAttemptsCount = curUDPTask.getSendingAttemptsCount();
				if(curUDPTask instanceof PingToGateTask){
					if(curSendingAttemptsCount < minSendingAttemptsCount){
						minSendingAttemptsCount = curSendingAttemptsCount;
						result = (PingToGateTask) curUDPTask;
					}						
				}
			}			
		return result;
	}

	/**
	 * The waiting mark is cleared first so waitingForSetGateStateCommandAnswer stops polling. An
	 * Undefined answer marks the connection failed, anything else is stored, and the version flag
	 * and channel values are handled either way.
	 */
	private void handleCommandSetGateState() {
		byte[] senderUID = udpPacket.getSenderUID();
		removeGateFromWaitingGateStateAnswer(senderUID);
		byte gateStateByte = udpPacket.getGateState();
		GateStates thisGateState = GateStates.getStateByByte(gateStateByte);
		App.printDebugLogToConsole(TAG, "handleCommandSetGateState() gateStateByte = " + String.format("%02X ", gateStateByte)  + ", gateUID = " + Converter.bytesToHex(senderUID));
		if(thisGateState == GateStates.Undefined){
			onConnectionFailed(senderUID);
		}
		else{
			App.addLog(TAG_LOG + "handleCommandSetGateState() call storeGateState = " + thisGateState);
			storeGateState(senderUID, thisGateState);
		}
		// the highest bit of the state byte tells whether the system versions match
		boolean thisGateVersionCorrect = getBit(7, gateStateByte) == 1;
		App.addLog(TAG_LOG + "handleCommandSetGateState() thisGateVersionCorrect = " + thisGateVersionCorrect);
		storeSystemsVersionsCorrectAndReconnectIfNecessary(senderUID,
				thisGateVersionCorrect);
		handleReceivedChannelsValues();
			storeUdpPacketIdAsLastReceived(senderUID, curUdpPacketIdFromGate.get());
		
	}

	/**
	 * Stores the version flag for both byte orders. A mismatch disconnects, requests a system
	 * update, then blocks the calling thread, polling every 300 ms until setConfiguration runs,
	 * and starts the whole connection again.
	 */
	private void storeSystemsVersionsCorrectAndReconnectIfNecessary(byte[] gateUID,
			boolean thisGateVersionCorrect) {
		App.printDebugLogToConsole(TAG, "storeSystemsVersionsCorrectAndReconnectIfNecessary() versionCorrect = " + thisGateVersionCorrect);
		removeStoredSystemVersionCorrect(gateUID);
		gatesVersionsCorrect.put(gateUID, thisGateVersionCorrect);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gatesVersionsCorrect.put(reversedGateUID, thisGateVersionCorrect);
		
		if(!thisGateVersionCorrect){
			disconnectFromGate();
			App.printDebugLogToConsole(TAG, "storeSystemsVersionsCorrectAndReconnectIfNecessary() call storeGateState = undefined");
			onConnectionFailed(gateUID);
			App.addLog(TAG_LOG + "storeSystemsVersionsCorrectAndReconnectIfNecessary() call updateSystem()");
			updateSystem();
			if(!isAlreadyStopped){
				MivoLinNotificationManager.getInstance(context).connectionToGateFailed(
						userMessage);
			}
			App.printDebugLogToConsole(TAG, "storeSystemsVersionsCorrectAndReconnectIfNecessary() waiting system updating");
			while(!isConfigurationUpdate){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			App.printDebugLogToConsole(TAG, "storeSystemsVersionsCorrectAndReconnectIfNecessary() system has benn updated, call startWork");
			startWork(configuration);
		}
	}
	
	/**
	 * Dropping the last packet id lets the next packet from this gate through the duplicate check.
	 */
	private void onConnectionFailed(byte[] gateUID) {
		App.addLog(TAG_LOG + "onConnectionFailed() call storeGateState = Undefined");
		storeGateState(gateUID, GateStates.Undefined);
		removeUdpPacketId(gateUID);
	}
	
	private void removeStoredSystemVersionCorrect(byte[] gateUID) {
		byte[] curByteArray = null;
		for(byte[] curGateUID : gatesVersionsCorrect.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				curByteArray = curGateUID;
				break;
			}
		}
		if(curByteArray != null){
			gatesVersionsCorrect.remove(curByteArray);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		curByteArray = null;
		for(byte[] curGateUID : gatesVersionsCorrect.keySet()){
			if(Arrays.equals(curGateUID, reversedGateUID)){
				curByteArray = curGateUID;
				break;
			}
		}
		if(curByteArray != null){
			gatesVersionsCorrect.remove(curByteArray);
		}
	}

	/**
	 * An unknown gate counts as having a mismatched version.
	 */
	private boolean getSystemVersionCorrectness(byte[] gateUID) {
		for(byte[] curGateUID : gatesVersionsCorrect.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				return gatesVersionsCorrect.get(curGateUID);
			}
		}
		return false;
	}

	private void storeGateState(byte[] gateUID, GateStates thisGateState) {
		App.printDebugLogToConsole(TAG, "storeGateState() gateState = " + thisGateState);
		removePrevGateState(gateUID);
		curGateStates.put(gateUID, thisGateState);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		
		curGateStates.put(reversedGateUID, thisGateState);
	}

	/**
	 * The scans have no break, so the last matching key of each byte order is removed.
	 */
	private void removePrevGateState(byte[] gateUID) {
		byte[] gateUIDForRemoving = null;
		for(byte[] curGateUID : curGateStates.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				gateUIDForRemoving = curGateUID;
			}
		}
		if(gateUIDForRemoving != null){
			curGateStates.remove(gateUIDForRemoving);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gateUIDForRemoving = null;
		for(byte[] curGateUID : curGateStates.keySet()){
			if(Arrays.equals(curGateUID, reversedGateUID)){
				gateUIDForRemoving = curGateUID;
			}
		}
		if(gateUIDForRemoving != null){
			curGateStates.remove(gateUIDForRemoving);
		}
	}

	private void handleReceivedChannelsValues() {
		App.addLog(TAG_LOG + "handleReceivedChannelsValues()");
		
		HashMap<Integer, ChannelInfo> curValues = udpPacket
				.getReceivedChannelsData();
		App.printDebugLogToConsole(TAG,
				"handleReceivedChannelsValues() call setChannelsToConfiguration()");
		setChannelsToConfiguration(curValues);
	}
		
	/**
	 * The task is queued before the duplicate check, so a repeated packet still queues one; the
	 * version check, channel update and id recording run once per packet id.
	 */
	private void handleCommandGetChannelsValues() {
		App.addLog(TAG_LOG + "handleCommandGetChannelsValues() GATE_GET_CHANNELS_VALUES");
		byte[] senderUID = udpPacket.getSenderUID();
		addTask(new GetChannelsFromGateTask(senderUID, getAndStoreNextPacketIDForGate(senderUID), false, false));
		byte gateStateByte = udpPacket.getGateState();
		boolean thisGateVersionCorrect = getBit(7, gateStateByte) == 1;
		if (!isUdpPacketIdAlreadyHandled(senderUID, curUdpPacketIdFromGate.get())) {
			storeSystemsVersionsCorrectAndReconnectIfNecessary(senderUID,
					thisGateVersionCorrect);
			handleReceivedChannelsValues();
			storeUdpPacketIdAsLastReceived(senderUID, curUdpPacketIdFromGate.get());
		}
	}

	private void handleCommandSetScenariosStates() {
	}
	
	/**
	 * The first id is random in 1..65535, then each call adds one and wraps 65535 to 0; example:
	 * 65534, 65535, 0, 1. A failed lookup falls back to a new random id.
	 */
	public static int getAndStoreNextPacketIDForGate(byte[] gateUID) {
		int nextPacketID;
		App.printDebugLogToConsole(TAG, "getAndStoreNextPacketIDForGate() gateUID = " + Converter.bytesToHex(gateUID));
		if(isPacketIdAbsentForGate(gateUID)){
			nextPacketID = createNewPacketID();
			App.printDebugLogToConsole(TAG, "getAndStoreNextPacketIDForGate() created nextPacketID = " + nextPacketID);
		}else{
			try{
				int curPacketID = getCurPacketIDForGate(gateUID);
				nextPacketID = curPacketID == 65535 ? 
						0 : curPacketID + 1;
				App.printDebugLogToConsole(TAG, "getAndStoreNextPacketIDForGate() calculated nextPacketID = " + nextPacketID);
			}catch(Exception e){
				App.addLog(TAG_LOG + "getAndStoreNextPacketIDForGate() Exception = " + e);
				nextPacketID = createNewPacketID();
				e.printStackTrace();
			}			
		}
		storeNextPacketIdForGate(gateUID, nextPacketID);
		return nextPacketID;
	}
	
	public static boolean isPacketIdAbsentForGate(byte[] gateUID) {
		App.printDebugLogToConsole(TAG, "isPacketIdAbsentForGate() packetsIDs.size = " + packetsIDs.size());
		for(byte[] curGateUID : packetsIDs.keySet()){
			App.printDebugLogToConsole(TAG, "isPacketIdAbsentForGate() curGateUID = " + Converter.bytesToHex(curGateUID) + ", gateUID = " + Converter.bytesToHex(gateUID));					
			if(Arrays.equals(curGateUID, gateUID)){
				return false;
			}
		}
		return true;
	}

	/**
	 * 0 is replaced by 1, so a new id is never 0.
	 */
	public static int createNewPacketID() {
		int newPacketID = NumberManager.getRandomIntFromRange(0,
				65535);
		if(newPacketID == 0){
			newPacketID = 1;
		}
		return newPacketID;
	}

	private static int getCurPacketIDForGate(byte[] gateUID) throws Exception {
		for(byte[] curGateUID : packetsIDs.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				return packetsIDs.get(curGateUID);
			}
		}
		throw new Exception("packet ID is absent for gateUID = " + Converter.bytesToHex(gateUID));
	}
	
	/**
	 * Both byte orders are replaced so either form of the UID reads the same counter.
	 */
	public static void storeNextPacketIdForGate(byte[] gateUID, int nextPacketID) {
		removePrevPacketNumberForGate(gateUID);
		packetsIDs.put(gateUID, nextPacketID);
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		packetsIDs.put(reversedGateUID, nextPacketID);
	}
	
	private static void removePrevPacketNumberForGate(byte[] gateUID) {
		byte[] gateUIDForRemoving = null;
		for(byte[] curGateUID : packetsIDs.keySet()){
			if(Arrays.equals(curGateUID, gateUID)){
				gateUIDForRemoving = curGateUID;
				break;
			}
		}
		if(gateUIDForRemoving != null){
			packetsIDs.remove(gateUIDForRemoving);
		}
		byte[] reversedGateUID = Converter.reverseByteArray(gateUID);
		gateUIDForRemoving = null;
		for(byte[] curGateUID : packetsIDs.keySet()){
			if(Arrays.equals(curGateUID, reversedGateUID)){
				gateUIDForRemoving = curGateUID;
				break;
			}
		}
		if(gateUIDForRemoving != null){
			packetsIDs.remove(gateUIDForRemoving);
		}
	}
	
	/**
	 * After the version and channel update, the set channels task with the same command code
	 * chosen by getFirstTaskFromQueue is marked confirmed.
	 */
	private void handleCommandSetChannelsValues() {
		App.addLog(TAG_LOG + "handleCommandSetChannelsValues()");
		byte gateStateByte = udpPacket.getGateState();
		GateStates thisGateState = GateStates.getStateByByte(gateStateByte);
		byte[] gateUID = udpPacket.getSenderUID();
		App.printDebugLogToConsole(TAG, "handleCommandSetChannelsValues() gateStateByte = " + String.format("%02X ", gateStateByte)  + ", thisGateState = " + thisGateState + ", gateUID = " + Converter.bytesToHex(gateUID));
		
		boolean thisGateVersionCorrect = getBit(7, gateStateByte) == 1;
		storeSystemsVersionsCorrectAndReconnectIfNecessary(gateUID, thisGateVersionCorrect);
		App.printDebugLogToConsole(TAG, "handleCommandSetChannelsValues() thisGateVersionCorrect = " + thisGateVersionCorrect);
		handleReceivedChannelsValues();
		
		UDPTask task = getFirstTaskFromQueue((byte) -125);
		if(task != null){
			task.setConfirmed(true);
		}
		
			storeUdpPacketIdAsLastReceived(gateUID, curUdpPacketIdFromGate.get());
	}
	
	/**
	 * Picks, among tasks with the given code, the one chosen by the attempt scan and then the
	 * oldest last send time.
	 */
	private UDPTask getFirstTaskFromQueue(byte commandCode) {
		UDPTask taskFromQueue = null;
		if(udpTasksForGate == null){
			return null;
		}
		ArrayList<UDPTask> tasksWithMaxSentAttempts = getTasksWithMaxSentAttempts(commandCode);		
		taskFromQueue = getFirstTaskByLastSentTime(tasksWithMaxSentAttempts);
	
		return taskFromQueue;
	}
	
	/**
	 * Keeps each task whose attempt count is at least the highest seen so far in queue order;
	 * example: counts 1, 3, 2 keep the first two.
	 */
	private ArrayList<UDPTask> getTasksWithMaxSentAttempts(byte commandCode) {
		ArrayList<UDPTask> tasks = new ArrayList<UDPTask>();
		int maxSendingAttemptsCount = 0;
		for(UDPTask curUDPTask : udpTasksForGate){
			if(curUDPTask.getCommandCode() == commandCode
					&& curUDPTask.getSendingAttemptsCount() >= maxSendingAttemptsCount){
				tasks.add(curUDPTask);
				maxSendingAttemptsCount = curUDPTask.getSendingAttemptsCount();
			}
		}	
		return tasks;
	}
	
	/**
	 * The earliest last send time wins; ties keep the first task in the list.
	 */
	private UDPTask getFirstTaskByLastSentTime (ArrayList<UDPTask> tasks) {
		UDPTask firstTask = null;
		if(tasks.size() > 0){
			firstTask = tasks.get(0);
			long firstTaskLastSentTime = firstTask.getLastSentTime();
			for(UDPTask curUDPTask : tasks){
				long curLastSentTime = curUDPTask.getLastSentTime();
				if(curLastSentTime < firstTaskLastSentTime){
					firstTaskLastSentTime = curLastSentTime;
					firstTask = curUDPTask;
				}
			}
		}		
		return firstTask;
	}

	/**
	 * Same order of steps as handleCommandSetChannelsValues, for the get channels values command.
	 */
	private void handleCommandRequestChannelsValues() {
		App.addLog(TAG_LOG + "handleCommandRequestChannelsValues()");
		byte gateStateByte = udpPacket.getGateState();
		GateStates thisGateState = GateStates.getStateByByte(gateStateByte);
		byte[] gateUID = udpPacket.getSenderUID();
		App.printDebugLogToConsole(TAG, "handleCommandRequestChannelsValues() gateStateByte = " + String.format("%02X ", gateStateByte)  + ", thisGateState = " + thisGateState + ", gateUID = " + Converter.bytesToHex(gateUID));
		boolean thisGateVersionCorrect = getBit(7, gateStateByte) == 1;
		storeSystemsVersionsCorrectAndReconnectIfNecessary(gateUID, thisGateVersionCorrect);
		handleReceivedChannelsValues();
		
		UDPTask task = getFirstTaskFromQueue((byte) -123);
		if(task != null){
			task.setConfirmed(true);
		}
		
		
		storeUdpPacketIdAsLastReceived(gateUID, curUdpPacketIdFromGate.get());
	}

	/**
	 * The byte is sign-extended before the shift, which leaves bit n unchanged; example: 0x82 with
	 * n = 7 gives 1.
	 */
	public static int getBit(int n, byte current) {
		  return (current >> n) & 1;
		}

	private boolean isGateCommand(byte commandCode) {
		return commandCode == -126
				|| commandCode == -128;
	}
	
	/**
	 * Interrupting ends the current sleep in the sender or the network check at once; both catch
	 * the interrupt and go on looping.
	 */
	public static void wakeUp() {
		if(udpTaskSender != null && udpTaskSender.isAlive()){
			udpTaskSender.interrupt();
		}
		if(localNetworkCheckingThread != null && localNetworkCheckingThread.isAlive()){
			localNetworkCheckingThread.interrupt();
		}
	}
	
	public static void stopLocalNetworkChecking(){
		isLocalNetworkCheckingThreadRunning = false;
	}

	/**
	 * Returns if a check is running. The thread polls every 20 s until an allowed connection
	 * appears or stopLocalNetworkChecking clears the flag, then reports WiFi or GPRS to the app.
	 */
	private void startLocalNetworkChecking() {
		if(isLocalNetworkCheckingThreadRunning){
			return;
		}
		localNetworkCheckingThread = new DaemonThread(new Runnable() {
			@Override
			public void run() {
				App.addLog(TAG_LOG + " localNetworkCheckingThread() run");
				isLocalNetworkCheckingThreadRunning = true;
				while(isLocalNetworkCheckingThreadRunning && !NetworkManager.isAllowedInternetConnectionAvailable(context)){
					try {
						Thread.sleep(LOCAL_NETWORK_CHECK_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(NetworkManager.isAllowedInternetConnectionAvailable(context)){
					NetState netState = NetworkManager.isWiFiAvailable(context) ? NetState.WiFi : NetState.GPRS;
					String netStatus = netState.toString();
					App.addLog(TAG_LOG + " localNetworkCheckingThread() call onInetConnStatusReceived() netStatus = " + netStatus);
					dataFacade.onInetConnStatusReceived(netStatus);
				}
				else{
					App.addLog(TAG_LOG + " localNetworkCheckingThread() The allowed Internet isn't available. This thread was stopped by isInternetCheckingThreadRunning = false");
				}
				App.addLog(TAG_LOG + " localNetworkCheckingThread() finish");
				isLocalNetworkCheckingThreadRunning = false;
			}
		});
		localNetworkCheckingThread.start();		
	}
	
	@Override
	public void onUDPDataReceived(DatagramPacket receivePacket) {
		App.addLog(TAG_LOG + "onUDPDataReceived()");
		handleUDPPacket(receivePacket);
	}
	

	private boolean isRightPacketSenderType(byte packetType) {
		boolean result = (packetType == 1);
		App.addLog(TAG_LOG + "isRightPacketSenderType() return = " + result);
		return result;
	}

	@Override
	public void onUDPConnectionAsMasterAttemptFailed(byte[] masterUID) {
		
	}

	@Override
	public void onUDPConnectedAsMaster(byte[] masterUID) {
		
	}

	/**
	 * Acts only for a sender that matches the configured gate in either byte order: type 2
	 * installs the session key and type 4 goes to handleDataSending.
	 */
	private void handleDecryptedUDPData(byte packetType, byte[] senderUID,
			byte[] decryptedData) {
		App.addLog(TAG_LOG + "handleDecryptedUDPData() packetType = "
				+ String.format("%02X ", packetType));
		if(isRightSenderUID(senderUID)){
			switch (packetType) {
			case 2:
				setGateSessionKeyToSecurity(decryptedData);
				break;
			case 4:
				handleDataSending(decryptedData);
				break;
			}
		}
	}
	
	private boolean isRightSenderUID(byte[] receivedSenderUID) {
		byte[] curGateUID = getGateUIDFromCurrentConfiguration();		
		byte[] reversedGateUID = Converter.reverseByteArray(curGateUID);
		boolean res = Arrays.equals(receivedSenderUID, curGateUID) || 
				Arrays.equals(receivedSenderUID, reversedGateUID);
		App.addLog(TAG_LOG + "isRightSenderUID() return " + res);
		return res;
	}
	
	/**
	 * Returns an empty array when the configuration is missing, so no 20-byte UID matches it.
	 */
	private byte[] getGateUIDFromCurrentConfiguration() {
		byte[] res = new byte[0];
		try{
			res = configuration.getSystem().getGateID();
		}catch(Exception e){
			App.addLog(TAG_LOG + "getGateUIDFromCurrentConfiguration() Exception = " + e);
		}
		return res;
	}

	/**
	 * The key bytes are taken from the decrypted data and set in Security as a session key.
	 */
	private void setGateSessionKeyToSecurity(
			byte[] decryptedData) {
		byte[] localSessionKeyBytes = UDPPacket_v1.getSessionKeyBytesFromDecryptedData(decryptedData);
		SecretKeySpec localSessionKey = Security.createSessionKeyFromBytes(localSessionKeyBytes);
		DataFacade.security.setSessionKey(false, localSessionKey);		
	}

	private void handleDataSending(byte[] decryptedData) {
		
	}
	
	/**
	 * In the background, online gates are set to Common only while work is on; in the foreground,
	 * control is requested again on a separate thread.
	 */
	public void setBackgroundWork(boolean isBackGround) {
		App.printDebugLogToConsole(TAG, "setBackgroundWork() backgroundWork = " + isBackGround + ", work = " + work);
		if(isBackGround){
			if(work){
				setAllOnlineGatesToCommonState();
			}
		}
		else{
			setAllOnlineGatesToControlState();
		}		
	}
	

	private void setAllChannelsInAllConfigsAsDisabled() {
		setAllChannelsInConfigsEnableOrDisable(configuration, false);
	}

	/**
	 * Marks every configured channel active or inactive and pushes the full channel list to the
	 * client.
	 */
	private void setAllChannelsInConfigsEnableOrDisable(Configuration curConfig, boolean isEnable) {
		synchronized (curConfig) {
			if(curConfig != null && dataFacade != null){
				for(Channel curChannel : curConfig.getSystem().getChanellsList()){
					App.printDebugLogToConsole(TAG, "setAllChannelsInConfigsEnableOrDisable() curChannel setActive " + isEnable);
					curChannel.setActive(isEnable); 
				}
				App.printDebugLogToConsole(TAG,
						"setAllChannelsInAllConfigsAsDisabled() call dataFacade.setChannelsValuesToClient()");					
				dataFacade.setChannelsValuesToClient((ArrayList<Channel>) curConfig.getSystem().getChanellsList());
			}		
		}		
	}

	/**
	 * Sends the state code 1, Common, to each entry, so both byte orders of each gate get the
	 * command.
	 */
	private void setAllOnlineGatesToCommonState() {		
		for(byte[] gate : onlineGatesUIDs){
			sendUDPCommandSetGateStateToCommon(gate);
		}
	}

	private void sendUDPCommandSetGateStateToCommon(final byte[] gateUID) {
		App.printDebugLogToConsole(TAG, "sendUDPCommandSetGateStateToCommon() gateUID = " + Converter.bytesToHex(gateUID));
		sendUDPCommandSetGateState(gateUID, (byte) 1);
	}

	/**
	 * Only gates with a local session key are asked for control; the local-connection flag is set
	 * first so the loop in setGateStateToControl runs, and each gate gets its own thread.
	 */
	private void setAllOnlineGatesToControlState() {
		new DaemonThread(new Runnable() {			
			@Override
			public void run() {
				for(byte[] gateUID : onlineGatesUIDs){
					GateStates curGateState = getCurGateState(gateUID);
					App.printDebugLogToConsole(TAG, "setAllOnlineGatesToControlState()  curGateState = " + curGateState + ", " + Converter.bytesToHex(gateUID));
							
					SecretKey gateSessionKey = DataFacade.security.getLocalSessionKey(gateUID);
					ConnectionInformator.getInstance().setNeedConnectLocally(gateUID, true);
					if(gateSessionKey != null){
						setGateStateToControl(gateUID);
					}
				}							
			}
		}).start();		
	}
	
	/**
	 * Skips discovery and the join: the stored key is restored, the sender, listener and socket
	 * are set up and onConnectedToGate requests channel values, using the stored gate IP or the
	 * network-mask fallback.
	 */
	public void tryWorkLocallyWithPrevSessionKey(final byte[] gateUID){
		new DaemonThread(new Runnable() {			
			@Override
			public void run() {
				App.printDebugLogToConsole(TAG, "tryWorkLocallyWithPrevSessionKey() gateUID = " + Converter.bytesToHex(gateUID));
				SecretKey gateSessionKey = getSessionKeyFromPref(gateUID);
				DataFacade.security.setLocalSessionKeys(gateUID, gateSessionKey);
				isGateConnection = true;
				App.printDebugLogToConsole(TAG, "tryWorkLocallyWithPrevSessionKey() configuration = " + configuration);
				onStartWork();
				UDPReceiver.getInstance().addReceivingDataListener(controller);
				createUDPSocket();
				udpWork = true;
				if(udpPacket == null){
					udpPacket = new UDPPacket_v1();
				}
				udpPacket.setConnectionAsClientListener(controller);
				onConnectedToGate(gateUID);
			}
		}).start();
	}
	
	/**
	 * The key is rebuilt by DataBaseConverter.createObject from the string stored under the UID's
	 * "_sk" preference key.
	 */
	private static SecretKey getSessionKeyFromPref(byte[] gateUID) {
		String gateUIDStr = Arrays.toString(gateUID);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String sessionKeyStr = pref.getString(gateUIDStr + "_sk", "");
		SecretKey sessionKey = (SecretKey) DataBaseConverter.createObject(sessionKeyStr);
		return sessionKey;
	}

	/**
	 * Holds a command code with its answer bytes.
	 */
	private class AnswerForGateCommand {
		private byte commandCode;
		private byte[] answer;
		
		public AnswerForGateCommand(byte commandCode, byte[] answer) {
			this.commandCode = commandCode;
			this.answer = answer;
		}

		public byte getCommandCode() {
			return commandCode;
		}

		public byte[] getAnswer() {
			return answer;
		}
	}

}
