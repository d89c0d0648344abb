/*
 * Turns each network-change broadcast into app messages. The status starts as Disabled, becomes
 * WiFi (and records the SSID) when WiFi is available, and becomes GPRS whenever mobile data is
 * available, even if WiFi is too. The status is always sent with command onInetConnStatusReceived,
 * and a second broadcast with command onSSIDReceived is sent only when an SSID was read.
 */
package com.Mivolin.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Mivolin.App;
import com.Mivolin.network.control.NetState;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.osmesseging.Commands;

public class NetworkStateReceiver extends BroadcastReceiver {
	private static final String TAG = "1m_c" + NetworkStateReceiver.class.getSimpleName();
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String curSSID = "";
		NetState curNetStatus = NetState.Disabled;
		if (NetworkManager.isWiFiAvailable(context)) {
			curNetStatus = NetState.WiFi;
			curSSID = NetworkManager.getWiFiSSID(context);
		}
		
		if (NetworkManager.isGPRSAvailable(context))
			curNetStatus = NetState.GPRS;
		App.printDebugLogToConsole(TAG, "onReceive() curStatus = " + curNetStatus);
		
		// Both broadcasts use the same action; receivers tell them apart by the command extra.
		Intent statusIntent = new Intent("com.mivolin.broadcast.messeging.data.in");
		statusIntent.putExtra("received_inet_status", curNetStatus.toString());
		statusIntent.putExtra("command", Commands.onInetConnStatusReceived);
		context.sendBroadcast(statusIntent);
		
		if (!curSSID.equals("")) {
			Intent curSSIDIntent = new Intent("com.mivolin.broadcast.messeging.data.in");
			curSSIDIntent.putExtra("received_SSID", curSSID);
			curSSIDIntent.putExtra("command", Commands.onSSIDReceived);
			context.sendBroadcast(curSSIDIntent);
		}		
    }
}
