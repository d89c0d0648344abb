/*
 * Moves the device between its usual WiFi and controller access points whose SSIDs begin with
 * STATION1M. storeCurrentWiFi records the current network, also in default shared preferences,
 * before a controller connection, and connectToStoredWiFiConf later restores it or turns WiFi off.
 * connectToControllerNetwork runs a retry loop on a daemon thread: each attempt disables other
 * saved networks, requests the controller BSSID and polls until that BSSID is reached, the task is
 * cancelled, or it runs out of attempts. The loop's state lives in static atomics and a static
 * conState, which it shares with the helper methods. The static helpers filter scan results by
 * BSSID and order them by signal strength.
 */
package com.Mivolin.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.network.control.NetworkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ImWiFiManager {
	
	private static final String TAG = "1m_c" + ImWiFiManager.class.getSimpleName();
	private static final String TAG_LOG = "c" + ImWiFiManager.class.getSimpleName() + " ";
	
	private static ImWiFiManager imWiFiManager;
	
	/**
	 * Upper bound for one polling wait in waitingForConnectionToControllerNetwork; with at most 7
	 * attempts the waits alone can add up to 56 seconds.
	 */
	private static final long CONNECTION_CONTROLLER_NETWORK_TIMEOUT = 8 * 1000;
	
	/**
	 * Assigned only by storeCurrentWiFi and holds just SSID and BSSID; read back by
	 * connectToStoredWiFiConf.
	 */
	private WifiConfiguration storedWiFiConf = null;
	private boolean needConnectToStoredWiFi;
	
	/**
	 * Written by tryConnectToDeviceNetwork and by the polling loop on the worker thread, and read
	 * by the retry loop to decide whether to stop.
	 */
	static ConnectionState conState;
	/**
	 * Set to stop the running connect loop and its polling wait; each new connect task clears it
	 * again before its loop starts.
	 */
	private static AtomicBoolean connectionTaskCanceled = new AtomicBoolean(false);
	/**
	 * True while a connect task works; stopPrevConnection waits for it to drop, and
	 * tryConnectToDeviceNetwork sets it again on every attempt.
	 */
	private static AtomicBoolean isConnectingRunning = new AtomicBoolean(false);
	/**
	 * Exposed to callers through isConnectingTaskRunning and isConnectingToMac.
	 */
	private static AtomicBoolean isConnectingTaskRunning = new AtomicBoolean(false);
	/**
	 * Id of the newest connect task. Only the task holding this id may clear the shared state.
	 */
	private static final AtomicInteger currentConnectTaskId = new AtomicInteger(0);
	
	/**
	 * Formatted MAC the running task targets, compared by isConnectingToMac; cleared when the
	 * newest task ends.
	 */
	private static String connectingMac = "";
	
	/**
	 * Creates the instance on first call; all connection state is static, so it is shared
	 * whichever instance is used.
	 */
	public static ImWiFiManager getInstance() {
		if (imWiFiManager == null) {
			imWiFiManager = new ImWiFiManager();
		}
		return imWiFiManager;
	}

	private ImWiFiManager() {
		
	}
	
	/**
	 * Remembers the current WiFi (or the previously stored one) to reconnect to later
	 */
	public void storeCurrentWiFi() {
		// With WiFi up, the live connection is captured and also written to preferences, so a
		// later call that finds WiFi down can still use it.
		if (NetworkManager.isWiFiAvailable(App.getContext())) {
			getCurrentWiFiAsDefault();
			storeDefaultWiFiConfToPref();
			needConnectToStoredWiFi = true;
		} else {
			getPrevStoredWifiConfAsDefault();
			// The preference default is an empty SSID, so when nothing was ever saved there is
			// nothing to reconnect to and the flag stays false.
			needConnectToStoredWiFi = !storedWiFiConf.SSID.equals("") ? true : false;
		}
		
		App.printDebugLogToConsole(TAG, "storeCurrentWiFi() needConnectToStoredWiFi = " + needConnectToStoredWiFi);
	}
	
	//fill WifiConfiguration storedWiFiConf by current WiFi state
	private void getCurrentWiFiAsDefault() {
		WifiInfo curWifi = ((WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		storedWiFiConf = new WifiConfiguration();
		storedWiFiConf.SSID = curWifi.getSSID();
		storedWiFiConf.BSSID = curWifi.getBSSID();
	}
	
	//write connection info to preferences
	private void storeDefaultWiFiConfToPref() {
		WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo curWifi = wifiManager.getConnectionInfo();
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("network_devices_local_ssid", curWifi.getSSID());
		ed.putString("network_devices_local_bssid", curWifi.getBSSID());
		// commit writes synchronously, so the values are saved before storeCurrentWiFi returns.
		ed.commit();
	}
	
	//fill WifiConfiguration storedWiFiConf by previous stored WiFi info
	private void getPrevStoredWifiConfAsDefault() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		storedWiFiConf = new WifiConfiguration();
		storedWiFiConf.SSID = sp.getString("network_devices_local_ssid", "");
		storedWiFiConf.BSSID = sp.getString("network_devices_local_bssid", "");
	}
	
	/**
	 * Connecting to WiFi station by stored information, or turning WiFi off if nothing is stored
	 */
	public void connectToStoredWiFiConf() {
		App.printDebugLogToConsole(TAG, "connectToStoredWiFiConf() needConnectToStoredWiFi = " + needConnectToStoredWiFi);
		if (!needConnectToStoredWiFi) {
			//nothing stored to reconnect to, so turn WiFi off
			NetworkManager.turnWiFi(App.getContext(), false);
		} else {
			if (storedWiFiConf != null) {
				//if NOT connected to needed BSSID - connect, else do nothing
				if (!isConnectedToWiFiWithMAC(storedWiFiConf.BSSID)) {
					NetworkManager.connectWiFi_PSK(App.getContext(), storedWiFiConf.SSID, "", storedWiFiConf.BSSID, false);
				} 
			}
		}
	}
	
	/**
	 * Disables every saved network whose SSID differs from the given one; the name is wrapped in
	 * double quotes because saved configurations keep SSIDs in that form, and entries with a null
	 * or empty SSID are skipped. One try wraps the whole loop, so an exception ends it and later
	 * networks keep their state.
	 */
	public void disableAllNetworksExceptThisSSID(String currentSSID) {
		String currentSSIDFormattedAndroid = "\"" + currentSSID + "\"";
		try {
			WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.saveConfiguration();
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			
			for (WifiConfiguration i : list) {	
				if (i.SSID != null && !i.SSID.equals("") && !i.SSID.equals(currentSSIDFormattedAndroid)) {
					wifiManager.disableNetwork(i.networkId);
				}
			}
			// Persists the disabled states set in the loop.
			wifiManager.saveConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
			App.addLog(TAG_LOG + "disableAllNetworksExceptThisSSID() Exception = " + e);
		}
	}
	
	/**
	 * Same as the SSID variant but matches on BSSID: configurations with a null or all-zero BSSID
	 * are never disabled, and curBssid is compared exactly as passed in, without formatting.
	 */
	public void disableAllNetworksExceptThisMac(String curBssid) {
		try {
			WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.saveConfiguration();
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration i : list) {	
				if (i.BSSID != null && !i.BSSID.equals("00:00:00:00:00:00") 
						&& !i.BSSID.equals(curBssid)) {
					wifiManager.disableNetwork(i.networkId);
				}
			}
			wifiManager.saveConfiguration();
		} catch (Exception e) {
			App.addLog(TAG_LOG + "disableAllNetworksExceptThisSSID() Exception = " + e);
		}
	}
	
	/**
	 * Enables all configured networks except the STATION1M controller networks
	 */
	public void enableAllNetworksExceptNetworkDevices() {
		App.printDebugLogToConsole(TAG, "enableAllNetworksExceptNetworkDevices() ");
		WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return;
		wifiManager.saveConfiguration();
		
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list == null) return;
		
		for (WifiConfiguration i : list) {	
			try {
				// Saved SSIDs are quoted, so a STATION1M name has the prefix at index 1; any other
				// index, including -1 for no match, enables the network without forcing a
				// connection (second argument false). Each network has its own try, so one failing
				// enable does not stop the rest.
				if (i.SSID != null && ( i.SSID.indexOf("STATION1M") != 1 ) ) {						
					wifiManager.enableNetwork(i.networkId, false);
				}
			} catch (Exception e) {
				App.addLog(TAG_LOG + "enableAllNetworksExceptNetworkDevices() Exception = " + e);
			}
		}
		wifiManager.saveConfiguration();
	}
	
	//return true if connected, else false
	public boolean isConnectedToWiFiWithMAC(String MAC) {
		MAC = ControllersHelper.getFormattedMac(MAC);
		return NetworkManager.isWiFiAvailable(App.getContext()) && NetworkManager.getWiFiBSSID(App.getContext()).equals(MAC);
	}
	
	//delete all stored networks whose SSID starts with STATION1M
	public void removeNetworkDevicesNetworksFromWiFiStoredAtDevice() {
		WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return;
		wifiManager.saveConfiguration();
		
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list == null) return;
		
		for (WifiConfiguration i : list) {	
			try {
				// Index 1 again accounts for the leading quote; disable, remove and save happen
				// per network, and a failure is logged before the next entry is tried.
				if (i.SSID != null && ( i.SSID.indexOf("STATION1M") == 1 ) ) {						
					int networkId = i.networkId;
					wifiManager.disableNetwork(networkId);
					wifiManager.removeNetwork(networkId);
					wifiManager.saveConfiguration();
				}
			} catch (Exception e) {
				App.addLog(TAG_LOG + "removeNetworkDevicesNetworksFromWiFiStoredAtDevice() Exception = " + e);
			}
		}
	}
	
	/**
	 * Returns at once if the current BSSID already equals the formatted MAC; otherwise a daemon
	 * thread owns the attempt. Up to 7 attempts run, each a connect request followed by a polling
	 * wait of up to 8 seconds. The loop also ends when cancelled or when a newer call has taken a
	 * higher task id.
	 */
	public void connectToControllerNetwork(final String ssid, final String password, final String mac) {
		final String formattedMac = ControllersHelper.getFormattedMac(mac);
		App.printDebugLogToConsole(TAG, "connectToControllerNetwork() ssid = " + ssid 
				+ ", password = ***, mac = " + formattedMac
				+ ", isConnectingRunning = " + isConnectingRunning.get());
		
		//If already connected to needed WiFi return 
		if (NetworkManager.getWiFiBSSID(App.getContext()).equals(formattedMac)) {
			App.printDebugLogToConsole(TAG, "connectToControllerNetwork() already connected, return");
			return;
		}
		new DaemonThread(new Runnable() {
			@Override
			public void run() {
				App.printDebugLogToConsole(TAG, "connectToControllerNetwork() isConnectingRunning.get() = " + isConnectingRunning.get());
				
				// A still-running earlier task is cancelled and given up to one second to finish
				// before the new id is taken, so while its id is still current it can clear the
				// shared flags itself.
				if (isConnectingRunning.get()) {
					stopPrevConnection();
				}
				
				// Incrementing the id makes any older loop still running fail its taskId check,
				// which stops it even after the cancel flag is cleared below.
				final int taskId = currentConnectTaskId.incrementAndGet();
				isConnectingRunning.set(true);
				isConnectingTaskRunning.set(true);
				connectingMac = formattedMac;
				
				if (!NetworkManager.isWiFiAvailable(App.getContext()))
					NetworkManager.turnOnWiFi(App.getContext());
				
				// Clearing the flag here does not revive an older task, because the id check in
				// the loop condition still stops it.
				connectionTaskCanceled.set(false);
				// Starting at Failed makes the loop body run at least once unless the task is
				// already cancelled or superseded.
				conState = ConnectionState.Failed;
				int attempts = 0;
				while (conState != ConnectionState.Connected && attempts < 7 
						&& !connectionTaskCanceled.get() && taskId == currentConnectTaskId.get()) {
					App.printDebugLogToConsole(TAG, "connectToControllerNetwork() connectionTaskCanceled = " + connectionTaskCanceled.get());
					tryConnectToDeviceNetwork(ssid, password, formattedMac);
					
					waitingForConnectionToControllerNetwork(formattedMac);
					
					App.printDebugLogToConsole(TAG, "connectToControllerNetwork() attempts = " + attempts 
							+ ", conState = " + conState 
							+ ", connectionTaskCanceled = " + connectionTaskCanceled.get());
					
					// Recovery steps and the attempt count only advance while this task is current
					// and not cancelled; otherwise the loop condition ends it on the next check.
					if (!connectionTaskCanceled.get() && taskId == currentConnectTaskId.get()) {
						if (conState != ConnectionState.Connected) {
							// Attempts count from 0, so the WiFi toggle follows the fourth failed
							// try and happens at most once per task; every other failed try asks
							// for a reconnect instead.
							if (attempts == 3)
								wifiOnOffOn();
							else 
								reconnectWiFi();
						}
						attempts++;
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				App.printDebugLogToConsole(TAG, "connectToControllerNetwork() after while conState = " + conState);
				// Reached on success, after 7 failures, or on cancel. All three flags are cleared
				// on exit unless a newer task has started.
				if (taskId == currentConnectTaskId.get()) {
					isConnectingRunning.set(false);
					isConnectingTaskRunning.set(false);
					connectingMac = "";
				}
			}
		}).start();
	}
	
	/**
	 * Sets the cancel flag, which ends both the retry loop and the polling wait, then blocks for
	 * up to one second.
	 */
	private void stopPrevConnection() {
		App.printDebugLogToConsole(TAG, "stopPrevConnection() ");
		connectionTaskCanceled.set(true);
		waitingConnectionFinish();
	}
	
	private void waitingConnectionFinish() {
		App.printDebugLogToConsole(TAG, "waitingConnectionFinish() start");
		// Gives up after one second even if the old task has not cleared isConnectingRunning; the
		// caller continues either way.
		long finishWaitingTime = System.currentTimeMillis() + 1000;
		while (isConnectingRunning.get() && finishWaitingTime > System.currentTimeMillis()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		App.printDebugLogToConsole(TAG, "waitingConnectionFinish() finish, isConnectingRunning = " + isConnectingRunning.get());
	}
	
	/**
	 * Disables other saved networks, then asks NetworkManager to connect to the SSID with the
	 * BSSID pinned. A result of -1 counts as Failed; any other result is Connected only if the
	 * BSSID already matches, else Connecting, leaving the final decision to the polling wait.
	 */
	private void tryConnectToDeviceNetwork(String ssid, String password, String mac) {
		final String formattedMac = ControllersHelper.getFormattedMac(mac);
		getInstance().disableAllNetworksExceptThisMac(mac);
		isConnectingRunning.set(true);
		
		int res = NetworkManager.connectWiFi_PSK(App.getContext(), ssid, 
				password, formattedMac, false);
		if (res == -1) {
			conState = ConnectionState.Failed;
		} else {
			conState = NetworkManager.getWiFiBSSID(App.getContext()).equals(formattedMac) ? 
					ConnectionState.Connected : ConnectionState.Connecting;
		}
		
		App.printDebugLogToConsole(TAG, "tryConnectToDeviceNetwork() ssid=" + ssid + ", password=***" 
				+ ", mac=" + formattedMac + ", res=" + res 
				+ ", cur WiFi mac = " + NetworkManager.getWiFiBSSID(App.getContext())
				+ ", conState = " + conState);
	}
	
	/**
	 * Polls every 10 ms until Connected, the timeout passes or the cancel flag is set; the task id
	 * is not checked here.
	 */
	private void waitingForConnectionToControllerNetwork(String mac) {
		String formattedMac = ControllersHelper.getFormattedMac(mac);
		long finishWaitingTime = System.currentTimeMillis() + CONNECTION_CONTROLLER_NETWORK_TIMEOUT;
		while (conState != ConnectionState.Connected 
				&& finishWaitingTime > System.currentTimeMillis()
				&& !connectionTaskCanceled.get()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				App.addLog(TAG_LOG + "waitingForConnectionToControllerNetwork() while InterruptedException = " + e);
				e.printStackTrace();
			}
			// Connecting while the BSSID differs and either the BSSID is not all zeros or the SSID
			// is non-empty without STATION1M at index 0. So Connected means the BSSID matches, or
			// the BSSID is all zeros while the SSID is empty or starts with STATION1M.
			conState = ( ( !NetworkManager.getWiFiBSSID(App.getContext()).equals(formattedMac) ) 
					&& ( !NetworkManager.getWiFiBSSID(App.getContext()).equals("00:00:00:00:00:00") 
							|| ( !NetworkManager.getWiFiSSID(App.getContext()).equals("") 
							&& NetworkManager.getWiFiSSID(App.getContext()).indexOf("STATION1M") != 0 ) ) ) ? 
									ConnectionState.Connecting : ConnectionState.Connected;
		}

		App.printDebugLogToConsole(TAG, "waitingForConnectionToControllerNetwork() finish, " +
				"conState = " + conState 
				+ ", connected mac = " + NetworkManager.getWiFiBSSID(App.getContext()));
	}
	
	private void reconnectWiFi() {
		App.printDebugLogToConsole(TAG, "reconnectWiFi() ");
		NetworkManager.reconnectWiFi(App.getContext());
	}
	
	/**
	 * Turns WiFi off on a separate thread, waits one second on this thread, then turns it on here;
	 * this thread does not wait for the off call itself to return.
	 */
	public void wifiOnOffOn() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkManager.turnOffWiFi(App.getContext());
			}
		});
		t.start();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		NetworkManager.turnOnWiFi(App.getContext());
	}
	
	/**
	 * Setting true stops a running loop at its next check; the next connectToControllerNetwork
	 * call resets it to false.
	 */
	public void setConnectionTaskCanceled(boolean isCanceled) {
		connectionTaskCanceled.set(isCanceled);
	}
	
	public boolean isConnectingTaskRunning() {
		return isConnectingTaskRunning.get();
	}
	
	/**
	 * Unlike the saved-network checks, this expects STATION1M at index 0 of the SSID returned by
	 * NetworkManager.getWiFiSSID.
	 */
	public	boolean isConnectedToAnyControllerNetwork() {
		String curConnectedSsid = NetworkManager.getWiFiSSID(App.getContext());
		App.printDebugLogToConsole(TAG, "isConnectedToAnyControllerNetwork() curConnectedSsid = " + curConnectedSsid 
				+ ", index = " + curConnectedSsid.indexOf("STATION1M"));
		return ( curConnectedSsid.indexOf("STATION1M") == 0 ) ? true : false;
	}
	
	/**
	 * True only while a task is running and its target equals the formatted argument.
	 */
	public boolean isConnectingToMac(String mac) {
		String formattedMac = ControllersHelper.getFormattedMac(mac);
		return isConnectingTaskRunning.get() && formattedMac.equals(connectingMac);
	}
    
	public static ArrayList<String> getControllersMacsSortedByRssi(List<ScanResult> scanResults, Collection<String> controllersMacs) {
		return sortScanResultsByRssi(getScanResultsWithMacsOnly(scanResults, controllersMacs));
	}
	
	/**
	 * Matching uses controllersMacs.contains on the raw BSSID, so the MACs must already be in that
	 * exact form; duplicate scan results are kept. The first loop only logs the sought MACs.
	 */
	public static List<ScanResult> getScanResultsWithMacsOnly(List<ScanResult> scanResults, Collection<String> controllersMacs) {
		List<ScanResult> scanResultsWithMacsOnly = new ArrayList<ScanResult>();
		for (String curSoughtForMac : controllersMacs) {
			App.printDebugLogToConsole(TAG, "getControllersMacsSortedByRssi() cur sought-for mac = " + curSoughtForMac);
		}
		for (ScanResult curScanRes : scanResults) {
			App.printDebugLogToConsole(TAG, "getControllersMacsSortedByRssi() curScanRes.BSSID = " + curScanRes.BSSID
					+ ", ssid = " + curScanRes.SSID + ", level = " + curScanRes.level);
			if (controllersMacs.contains(curScanRes.BSSID)) {
				scanResultsWithMacsOnly.add(curScanRes);
			}
		}		
		
		return scanResultsWithMacsOnly;
	}
	
	/**
	 * Selection sort on a copy: each pass finds the strongest remaining entry from i on and swaps
	 * it to i, leaving the caller's list as it was. Example: levels -70, -50, -60 dBm yield BSSIDs
	 * in the order of -50, -60, -70. An empty list gives an empty result.
	 */
	public static ArrayList<String> sortScanResultsByRssi(List<ScanResult> scanResults) {
		ArrayList<String> controllersMacsSortedByRssi = new ArrayList<String>();
		//working copy, so the caller's list stays untouched while best results are moved forward
		List<ScanResult> remaining = new ArrayList<ScanResult>(scanResults);
		for (int i = 0; i < remaining.size(); i ++) {
			ScanResult bestSignalScanResult = null;
			int bestSignalRssi = Integer.MIN_VALUE;
			int bestSignalIndex = i;
			for (int j = i; j < remaining.size(); j ++) {
				ScanResult curScanResult = remaining.get(j);
				// calculateSignalLevel(level, 101) scales the level to 0..100; two results with
				// the same scaled value tie even if their raw dBm differ, and the strict
				// comparison keeps the earlier one.
				int curSignalLevel = WifiManager.calculateSignalLevel(curScanResult.level, 101);
				if (curSignalLevel > bestSignalRssi) {
					bestSignalScanResult = curScanResult;
					bestSignalRssi = curSignalLevel;
					bestSignalIndex = j;
				}
			}
			// The swap moves the best entry to position i so later passes search only the entries
			// after it.
			Collections.swap(remaining, i, bestSignalIndex);
			
			App.printDebugLogToConsole(TAG, "sortScanResultsByRssi() add mac = bestSignalScanResult.BSSID, rssi = " + bestSignalRssi);
			controllersMacsSortedByRssi.add(bestSignalScanResult.BSSID);
		}
		
		return controllersMacsSortedByRssi;
	}
}
