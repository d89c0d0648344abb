package com.Mivolin.network.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.NetworkStateReceiver;
import com.Mivolin.network.listeners.WiFiScanListener;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * This class for getting or some function of gsm and wifi networks
 */
public class NetworkManager {

    // LOG tag
    private static final String TAG_LOG =   "cNetworkManager ";

    // LOG tag for Logcat
    private static final String TAG =       "1m_cNetworkManager";

    // Listener for WiFiScaning
    private static WiFiScanListener wiFiScanListener;

    //Secure line of wifi network
    private static final String WIFI_SECURITY_OPEN = "OPEN";

    // GooglePingThread status
    private static AtomicBoolean googlePingThreadRunning = new AtomicBoolean(false);

    // Thread that runs the current Google ping
    private static volatile Thread googlePingThread;

    // Internet status
    private static AtomicBoolean internetAvailable = new AtomicBoolean(false);

    /**
     * Check connected to home wi-fi of configuration
     * @param   context
     *          Context of Activity
     * @param   configuration
     *          Configuration for check
     * @return if we connected to home Wi-Fi
     */
    public static boolean isConnectedToHomeWiFiOfConfiguration(Context context, Configuration configuration) {
        SettingsManager sManager = new SettingsManager(App.getContext(), configuration.getSystem());
        // Compared with equals further down, so the stored value must not be null.
        String ssid = (String) sManager.getSettings(SettingsTabs.SSID);

        // Empty when Wi-Fi is not connected, and then the method returns false.
        String curSSID = getWiFiSSID(context);

        // check connected to user or service wifi
        if (!curSSID.equals("") &&
                (curSSID.equals(ssid) || ssid.equals("") ||
                        ssid.equals(context.getResources().getString(R.string.prefGateSSIDNoSSID)))) {
            // Any Wi-Fi counts when the stored SSID is empty or equals the no-SSID placeholder
            // string.
            return true;
        }

        return false;
    }

    /**
     * Ping to check Internet connection by google
     * if we have internet, return true; if not, return false
     * @return if we have internet
     */
    public static boolean isInternetConnectedByGooglePing() {

        // checkNetwork may itself start a ping and wait, so this call can block before the HTTP
        // request is made.
        boolean onPingThread = Thread.currentThread() == googlePingThread;
        NetState state = onPingThread ? readNetState(App.getContext()) : checkNetwork(App.getContext());

        // if we have not connected network, return false, unless this is the ping thread
        if (state == NetState.Disabled && !onPingThread) {
            return false;
        }

        // set timeout
        int timeout;
        // GPRS gets 7000 ms to connect and 8000 ms to read. Other networks get 1000 ms and 2000
        // ms, because the read timeout is the connect timeout plus 1000.
        switch (state) {
            case GPRS:
                timeout = 7000;
                break;
            default:
                timeout = 1000;
        }

        HttpURLConnection urlc = null;
        try {
            App.addLog(TAG_LOG + "isInternetConnectedByGooglePing() start");

            urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(timeout);
            urlc.setReadTimeout(timeout + 1000); // timeout + 1 sec
            urlc.connect();

            // Only status 200 counts as Internet; any other code, or an IOException such as a
            // timeout, gives false.
            int responseCode = urlc.getResponseCode();

            App.addLog(TAG_LOG + "isInternetConnectedByGooglePing() responseCode = " + responseCode);

            // if responseCode==200 then we have Internet
            if (responseCode == 200) {
                return true;
            } else {
                return false;
            }

        } catch (IOException e) {
            App.addLog(TAG_LOG + "isInternetConnectedByGooglePing() IOException = " + e);
            return false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }

    /**
     * Check network and return status. If status is NetState.Disabled,
     * check Internet by Google ping and, if it is available, read the network state one more time.
     * The second read does not ping again.
     * @param   context
     *          Context of Activity.
     * @return State of network.
     */
    @SuppressWarnings("deprecation")
    private static NetState checkNetwork(final Context context) {
        NetState result = readNetState(context);

        // when Mobile and wi-fi are reported off,
        // check Internet connection by Google ping to check results
        if (result.equals(NetState.Disabled)) {
            // Starts the ping on a background thread, then blocks this caller for up to 8000 ms.
            // Any public method built on checkNetwork can therefore stall that long when neither
            // transport is up.
            startCheckInternetByPingToGoogle();
            waitingForGooglePingAnswer();

            // if we have internet tell about it
            if (internetAvailable.get()) {
                App.addLog(TAG_LOG + "checkNetwork() call checkNetwork() one more time, " +
                        "because GPRS and WiFi disable, but the pingToGoogle is successful");
                // Reads the state again after a ping succeeded, because the connectivity service
                // reported both transports off while traffic still got through. This second read
                // does not ping or wait again.
                result = readNetState(context);
            }
        }

        return result;
    }

    /**
     * Read the mobile and Wi-Fi state without a ping. Stays Disabled when the connectivity
     * service is missing or neither transport is connected or connecting.
     */
    @SuppressWarnings("deprecation")
    private static NetState readNetState(final Context context) {
        NetState result = NetState.Disabled;
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                result = NetState.GPRS;
            }
            // Wi-Fi is checked after mobile, so when both are connected or connecting the result
            // is WiFi.
            NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
                result = NetState.WiFi;
            }
        }
        return result;
    }

    /**
     * Funk for ping to google and save the Internet status
     */
    private static void startCheckInternetByPingToGoogle() {
        // if thread is run past temporarily don't start new thread
        if (googlePingThreadRunning.get()) {
            // The caller then waits on the ping already running and reads its result from
            // internetAvailable.
            return;
        }

        // ping to google and save status in internetAvailable
        googlePingThreadRunning.set(true);
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                googlePingThread = Thread.currentThread();
                boolean status = isInternetConnectedByGooglePing();

                // internetAvailable keeps this result until the next ping finishes, and callers
                // read it as it stands.
                internetAvailable.set(status);

                // Cleared only after the result is stored, so a waiter that sees the flag drop
                // reads the new status.
                googlePingThreadRunning.set(false);
            }
        }).start();
    }

    /**
     * Waiting for answer from google or timeout 8 sec
     */
    private static void waitingForGooglePingAnswer() {
        App.printDebugLogToConsole(TAG, "waitingForGooglePingAnswer() ");

        // Polls every 50 ms for at most 8000 ms. On time-out it returns with the flag still set,
        // and the caller reads the previous internetAvailable value.
        long maxWaitingTime = 8000;
        long startTime = System.currentTimeMillis();
        while (googlePingThreadRunning.get()) {
            if (System.currentTimeMillis() >= (startTime + maxWaitingTime)) {
                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check is allowed Internet connection available to send any message
     * @return true - if is allowed and available false - if not available or not allowed
     */
    public static boolean isAllowedInternetConnectionAvailable(Context context) {
        NetState currNetState = NetworkManager.checkNetwork(context);
        boolean result = false;

        // check use or not GPRS network
        if (currNetState == NetState.GPRS
                && (Boolean) new SettingsManager(context).getSettings(SettingsTabs.UseGprsNetwork)
                || currNetState == NetState.WiFi) {
            // Reached on Wi-Fi, or on GPRS when UseGprsNetwork is true, since && binds tighter
            // than ||. The setting is unboxed, so it must be stored as a Boolean.
            result = true;
        }

        // if network not available, check the existence of the BroadcastReceiver
        if (!result && !checkReceiverOfInternetStatus(context)) {
            // Happens only when no connection is allowed and the package lists no
            // NetworkStateReceiver for the connectivity action.
            registerInternetStatusReceiver(context);
        }

        return result;
    }

    /**
     * Check internet connection status receiver.
     * @param   context
     * @return  status of receiver
     */
    private static boolean checkReceiverOfInternetStatus(final Context context) {

        // check the existence of the BroadcastReceiver
        final Intent networkStateReceiverIntent = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        final PackageManager packageManager = context.getPackageManager();

        // Lists the receivers the package manager resolves for this action; receivers added at run
        // time with registerReceiver are not in this list.
        List<ResolveInfo> list  = packageManager.queryBroadcastReceivers(
                networkStateReceiverIntent,
                0);

        for(ResolveInfo info : list) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null) {
                final String fullClassName = activityInfo.name;
                // Matches the fully qualified class name as a string, so moving or renaming
                // NetworkStateReceiver makes this return false.
                if (fullClassName.equals("com.Mivolin.network.NetworkStateReceiver")) {
                    return true;
                }
            }
        }

        // if we in this part, we not have receiver
        App.addLog(TAG_LOG + "checkReceiverOfInternetStatus() return false");
        return false;
    }

    /**
     * Register receiver of Internet
     * @param   context
     */
    private static void registerInternetStatusReceiver(final Context context) {
        App.addLog(TAG_LOG + "registerInternetStatusReceiver()");
        BroadcastReceiver networkStateReceiver = new NetworkStateReceiver();

        // The same receiver instance is registered under five separate filters, so it gets every
        // listed action.
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        context.registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        context.registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        context.registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
        context.registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_IDS_CHANGED_ACTION));

    }

    /**
     * @param   context
     *          Context of Activity.
     * @return if user turned wi-fi.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWiFiTurnedOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Reports whether Wi-Fi is connected or connecting, not whether the radio is switched on.
        return wifiInfo != null && wifiInfo.isConnectedOrConnecting();

    }

    /**
     * @param   context
     *          Context of Activity.
     * @return if connect to wi-fi.
     */
    public static boolean isWiFiAvailable(Context context) {
        // Goes through checkNetwork, so it can block for up to 8000 ms while a ping runs when
        // nothing is connected.
        if (checkNetwork(context) == NetState.WiFi) {
            return true;
        }
        return false;
    }

    /**
     * @param   context
     *          Content of activity
     * @return if Gprs is connect
     */
    public static boolean isGPRSAvailable(Context context) {
        return checkNetwork(context) == NetState.GPRS;
    }

    /**
     * @param   context
     * @return current Internet status
     */
    public static NetState getCurInetStatus(Context context) {

        // Can call checkNetwork twice, which doubles the worst-case wait.
        if (isWiFiAvailable(context)) {
            return NetState.WiFi;
        } else if (isGPRSAvailable(context)) {
            return NetState.GPRS;
        }
        return NetState.Disabled;
    }

    /**
     * @param   context
     *          Context of Activity.
     * @return if user can refer to the site.
     */
    public static boolean isSiteAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo NInfo = cm.getActiveNetworkInfo();

        // Uses the active network, unlike checkNetwork, which looks at the Wi-Fi and mobile
        // entries separately.
        if (NInfo == null || !NInfo.isConnectedOrConnecting()) {
            if (NInfo == null) {
                App.printDebugLogToConsole(TAG, "isSiteAvailable() NInfo == null");
            } else {
                App.printDebugLogToConsole(TAG, "isSiteAvailable() NInfo isn't " +
                        "ConnectedOrConnecting");
            }
            return false;
        }

        // get curNet, because if wi-fi - we have lower timeout
        int timeout = 10000;
        // Other networks keep 10000 ms to connect and 11000 ms to read, while Wi-Fi drops to 1000
        // and 2000. This check also goes through checkNetwork.
        if (NetworkManager.isWiFiAvailable(context)) {
            timeout = 1000;
        }

        HttpURLConnection urlc = null;
        try {
            App.addLog(TAG_LOG + "isSiteAvailable() start");

            // Plain HTTP to the root of the host in R.string.server_host; only status 200 counts
            // as reachable.
            urlc = (HttpURLConnection) (new URL("http://"
                    + context.getResources().getString(R.string.server_host)
            ).openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(timeout);
            urlc.setReadTimeout(timeout + 1000); // timeout + 1 sec
            urlc.connect();

            int responseCode = urlc.getResponseCode();

            App.addLog(TAG_LOG + "isSiteAvailable() responseCode = " + responseCode);

            if (responseCode == 200) {
                return true;
            } else {
                return false;
            }


        } catch (IOException e) {
            App.addLog(TAG_LOG + "isSiteAvailable() IOException = " + e);
            return false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }

    /**
     * Turn On or Off Wi-Fi
     * @param   context
     * @param   wifiStatus
     *          need status
     */
    public static void turnWiFi(final Context context, final boolean wifiStatus) {
        App.printDebugLogToConsole(TAG, "turnWiFi() wifiStatus = " + wifiStatus);

        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        wifiManager.setWifiEnabled(wifiStatus);
    }

    /**
     * @param   context
     * @return SSID of connected network or empty string if failed
     */
    public static String getWiFiSSID(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }

        NetworkInfo WiFiInfo =
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (WiFiInfo == null || !WiFiInfo.isConnected()) {
            return "";
        }

        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSSID() != null) {
            // Android wraps a UTF-8 SSID in double quotes, and (char) 34 is the double quote.
            // Stripping it lets the result compare equal to a plain stored SSID.
            return wifiInfo.getSSID().replace(Character.toString((char) 34), "");
        }
        return "";
    }

    /**
     * @param   context
     * @return BSSID of connected network or empty string if failed
     */
    public static String getWiFiBSSID(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }

        NetworkInfo WiFiInfo =
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (WiFiInfo == null || !WiFiInfo.isConnected()) {
            return "";
        }

        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() != null) {
            return wifiInfo.getBSSID();
        }
        return "";
    }

    /**
     * turn on wi-fi.
     * @param   context
     */
    public static void turnOnWiFi(final Context context) {
        App.printDebugLogToConsole(TAG, "turnOnWiFi() ");

        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        wifiManager.setWifiEnabled(true);
    }

    /**
     * turn off wi-fi.
     * @param   context
     */
    public static void turnOffWiFi(final Context context) {
        App.printDebugLogToConsole(TAG, "turnOffWiFi() ");

        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        wifiManager.setWifiEnabled(false);
    }

    /**
     * reconnect wi-fi.
     * @param   context
     */
    @SuppressWarnings("unused")
    public static void reconnectWiFi(final Context context) {
        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        wifiManager.disconnect();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        wifiManager.reconnect();
    }

    /**
     * if string is valid IP, return true. Else - false
     * @param   ip
     *          IP string for check
     * @return read status
     */
    public static boolean isIPValid(String ip) {
        String ipPattern = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        return Pattern.compile(ipPattern)
                .matcher(ip).matches();
    }

    /**
     * Funk for getting net mask
     * @param   context
     * @return mask
     */
    public static byte[] getNetMask(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return new byte[] {(byte)192, (byte)168, (byte)1, (byte)255};
        }

        NetworkInfo WiFiInfo =
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (WiFiInfo == null || !WiFiInfo.isConnected()) {
            return new byte[] {(byte)192, (byte)168, (byte)1, (byte)255};
        }

        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return new byte[] {(byte)192, (byte)168, (byte)1, (byte)255};
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSSID() != null) {

            return NetworkManager.byteArrFromStringIP(NetworkManager.intToIP(wifiInfo.getIpAddress()));
        }
        return new byte[] {(byte)192, (byte)168, (byte)1, (byte)255};
    }

    /**
     * Return broadcast IP for current wi-fi network
     * @param   context
     * @return broadcast ip
     */
    public static byte[] getBroadcastIpForCurNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return new byte[] {(byte) 192, (byte) 168, (byte) 0, (byte) 255};
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (!activeNetwork.isConnected()) {
                return new byte[] {(byte) 192, (byte) 168, (byte) 0, (byte) 255};
            }

            @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return new byte[] {(byte) 192, (byte) 168, (byte) 0, (byte) 255};
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The address is used only when an SSID is reported; otherwise the default array is
            // returned.
            if (wifiInfo.getSSID() != null) {

                // Only the first three octets of the Wi-Fi address are kept, and the last is
                // always 255.
                return NetworkManager.byteArrFromStringIP(NetworkManager.intToIP(wifiInfo.getIpAddress()));
            }
        } catch (Exception e) {
            // Any failure, including a null active network, falls back to the default array.
            return new byte[] {(byte) 192, (byte) 168, (byte) 0, (byte) 255};
        }
        return new byte[] {(byte) 192, (byte) 168, (byte) 0, (byte) 255};
    }

    /**
     * Form addres from  int to string presentation
     * @param ip
     * @return string addres
     */
    public static String intToIP(int ip) {
        return Integer.toString(ip & 0xFF) + "." +
                Integer.toString((ip >> 8) & 0xFF) + "." +
                Integer.toString((ip >> 16) & 0xFF) + "." +
                Integer.toString((ip >> 24) & 0xFF);
    }

    /**
     * @param   ip
     * @return IP fom string
     */
    public static byte[] byteArrFromStringIP(String ip) {

        String octet_1, octet_2, octet_3, octet_4;

        octet_1 = ip.substring(0, ip.indexOf("."));
        octet_2 = ip.substring(ip.indexOf(".") + 1);
        octet_2 = octet_2.substring(0, octet_2.indexOf("."));
        octet_3 = ip.substring(ip.indexOf(".") + 1);
        octet_3 = octet_3.substring(octet_3.indexOf(".") + 1);
        octet_3 = octet_3.substring(0, octet_3.indexOf("."));

        // set last octet as 255, because we want send to broadcast
        octet_4 = "255";

        // The byte casts wrap values above 127, so 192 is stored as -64 and 255 as -1.
        return new byte[] {(byte) Integer.parseInt(octet_1), (byte) Integer.parseInt(octet_2),
                (byte) Integer.parseInt(octet_3), (byte) Integer.parseInt(octet_4)};
    }

    /**
     * For scanning SSID's of all available wi-fi networks
     * @param   context
     * @param   wiFiScanListener
     */
    public static void getAllAvailableWiFiSSID(Context context, WiFiScanListener wiFiScanListener) {
        App.printDebugLogToConsole(TAG, "getAllAvailableWiFiSSID() ");

        // A single static listener serves all scans, so a later call replaces the listener of a
        // scan still pending.
        NetworkManager.wiFiScanListener = wiFiScanListener;

        // Switches Wi-Fi on when it is not connected, then requests a scan; results arrive later
        // through mWifiScanReceiver.
        if (!isWiFiAvailable(context)) {
            turnOnWiFi(context);
        }

        @SuppressWarnings("deprecation")
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        wifiManager.startScan();

        // register receiver of scan results
        context.registerReceiver(mWifiScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }


    /**
     * recive result of full scaning
     */
    private static final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver(){
        @Override
        @SuppressWarnings("deprecation")
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }


            // handle only scan results
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<ScanResult> mScanResults = wifiManager.getScanResults();

                    for (ScanResult aMScanResults : mScanResults) {
                        // Each entry is logged inside its own try, so one failing entry stops
                        // neither the loop nor the listener call.
                        try {
                            App.addLog(TAG_LOG + "handleScanResult() ssid = " +
                                    aMScanResults.SSID +
                                    ", mac = " + aMScanResults.BSSID);

                        } catch (Exception eE) {
                            App.addLog(TAG_LOG + "handleScanResult() Exception = " + eE);
                        }
                    }

                    App.addLog(TAG_LOG + "mWifiScanReceiver onReceive() call wiFiScanListener.onAllWiFiNetworksScanned(mScanResults)");
                    // Relies on wiFiScanListener having been set by getAllAvailableWiFiSSID before
                    // the receiver was registered.
                    wiFiScanListener.onAllWiFiNetworksScanned(mScanResults);
                }
            }
            // Unregisters after the first broadcast, so one scan request delivers at most one
            // result list.
            unregisterWiFiScanReceiver();
        }
    };

    /**
     * Method for connect to Wi-Fi network
     * @param   context
     * @param   ssid
     * @param   password
     * @param   bssid
     * @param   networkSecurity
     * @return connectedNetId
     */
    @SuppressWarnings("UnusedReturnValue")
    public static int connectWiFi(Context context, final String ssid, final String password,
                                  final String bssid, final String networkSecurity) {
        try {
            App.printDebugLogToConsole(TAG, "connectWiFi() ssid = " +
                    ssid + ", mac = " + bssid);

            @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return -1;
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();

            // first priority for our net
            wifiConfig.priority = 100;
            // ssid and password must be plain text without quotes, because the config format wraps
            // both in double quotes here.
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;


            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            // an open network has no key
            if (WIFI_SECURITY_OPEN.equals(networkSecurity)) {
                wifiConfig.preSharedKey = null;
                wifiConfig.allowedKeyManagement.clear();
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            int connectedNetID = wifiManager.addNetwork(wifiConfig);
            // With false, other saved networks stay enabled, so the system may still join one of
            // them.
            wifiManager.enableNetwork(connectedNetID, false);

            wifiManager.setWifiEnabled(true);
            wifiManager.saveConfiguration();


            // addNetwork gives -1 on failure, the same value returned when WifiManager is missing
            // or any exception occurs.
            return connectedNetID;

        } catch (Exception e) {
            App.addLog(TAG_LOG + "connectWiFi() Exception = " + e);
            return -1;
        }
    }

    /**
     * Method for connect to Wi-Fi network by Pre Shared Key
     * @param   context
     * @param   ssid
     * @param   password
     * @param   bssid
     * @param   forceConnect
     *          flag for forcedly connect wi-fi
     * @return connectedNetID
     */
    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public static int connectWiFi_PSK(final Context context, final String ssid, final String password,
                                  final String bssid, final boolean forceConnect) {
        try {
            // Existing quotes are removed first, so "\"Home\"" and "Home" both end up as
            // "\"Home\"".
            String ssidWithoutMarks = ssid.replace("\"", "");

            App.printDebugLogToConsole(TAG, "connectWiFi_PSK() ssid = " +
                    ssidWithoutMarks + ", mac = " + bssid);

            @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return -1;
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();

            // first priority for our net
            wifiConfig.priority = 100;
            wifiConfig.SSID = String.format("\"%s\"", ssidWithoutMarks);
            // bssid must not be null; an empty string lets any access point with this SSID match.
            if (!bssid.equals("")) {
                wifiConfig.BSSID = bssid;
            }
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
            // Marked hidden so the network is probed directly even when it is missing from scan
            // results.
            wifiConfig.hiddenSSID = true;
            wifiConfig.status = WifiConfiguration.Status.ENABLED;

            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            int connectedNetID = wifiManager.addNetwork(wifiConfig);
            App.printDebugLogToConsole(TAG, "connectWiFi_PSK() netId = " +
                    connectedNetID);

            // if we want forced connect network
            if (forceConnect) {
                // remove the added network and add it again
                if (connectedNetID != -1) {
                    wifiManager.disableNetwork(connectedNetID);
                    App.printDebugLogToConsole(TAG, "connectWiFi_PSK() call removeNetwork() netId = " +
                            connectedNetID);
                    wifiManager.removeNetwork(connectedNetID);
                }
                // Replaces the config just added with a fresh copy; if this add returns -1, the
                // connect steps below are skipped.
                connectedNetID = wifiManager.addNetwork(wifiConfig);
            }

            if (connectedNetID != -1) {
                App.printDebugLogToConsole(TAG, "connectWiFi_PSK() call enableNetwork() netId = " +
                        connectedNetID);

                wifiManager.disconnect();
                wifiManager.setWifiEnabled(true);

                // true disables every other saved network, so the following reconnect can only
                // join this one.
                wifiManager.enableNetwork(connectedNetID, true);
                wifiManager.saveConfiguration();

                wifiManager.reconnect();


            }

            // -1 when adding the network failed or any exception occurred.
            return connectedNetID;

        } catch (Exception e) {
            App.addLog(TAG_LOG + "connectWiFi() Exception = " + e);
            return -1;
        }
    }

    /**
     * Check security of wi-fi
     * @param capabilities
     * @return type of secure
     */
    private static String getScanResultSecurity(String capabilities) {
        final String[] SECURITY_MODES = {"WEP", "PSK", "EAP"};
        // Walks from the end, so EAP wins over PSK and PSK over WEP. For example,
        // "[WPA2-PSK-CCMP][ESS]" gives "PSK", and text with none of the three gives "OPEN".
        for (int i = SECURITY_MODES.length - 1; i >= 0; i--) {
            if (capabilities.contains(SECURITY_MODES[i])) {
                return SECURITY_MODES[i];
            }
        }

        return WIFI_SECURITY_OPEN;
    }

    /**
     * Unregister receiver of wi-fi scan result
     */
    private static void unregisterWiFiScanReceiver() {
        App.getContext().unregisterReceiver(mWifiScanReceiver);
    }


    /**
     * get own IP address
     * @param   useIPv4
     * @return own IP address
     */
    public static String getOwnIPAddress(boolean useIPv4) {
        try {
            // Returns the first non-loopback address of the chosen family, in interface
            // enumeration order. Any exception, including no interfaces at all, yields "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // An address counts as IPv6 when its text contains a colon.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

    /**
     * Return ArrayList of Last Scanned Ssids
     * @param   context
     * @return lastScannedSsids
     */
    public static ArrayList<String> getLastScannedSsids(Context context) {
        @SuppressWarnings("deprecation") WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            // Always a new list, never null.
            return new ArrayList<>();
        }
        List<ScanResult> networks = wifiManager.getScanResults();
        if (networks == null) {
            return new ArrayList<>();
        }

        ArrayList<String> lastScannedSsids = new ArrayList<>();

        // Null entries and empty SSIDs are skipped; an SSID seen on several access points appears
        // more than once.
        for (ScanResult result : networks) {
            if (result != null) {
                if (result.SSID != null && !result.SSID.equals("")) {
                    lastScannedSsids.add(result.SSID);
                }
            }
        }

        return lastScannedSsids;
    }
}
