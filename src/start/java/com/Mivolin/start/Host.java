package com.Mivolin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The Android host's part of a run, under Robolectric: launches activities the app starts (and
 * hands results back when they finish), creates and starts the services the app starts, and sets
 * the network state (connection, Wi-Fi address and SSID, scan results). It does nothing of the
 * app's own work. Used by RunApp and by the tests.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** Network connection of the device: "wifi", "mobile" or "none". */
    public void setNetwork(String type, String ssid, String ip) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = type.equals("wifi"), mobile = type.equals("mobile");
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, wifi,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, mobile,
                mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (wifi) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Access points the device's Wi-Fi scan finds. */
    public void setScanResults(List<String> ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + String.format("%02x", results.size() + 2),
                    "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(results);
    }

    /** Launches the manifest's launcher activity. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(app, found.get(0).activityInfo.name);
        push(main);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper and does the host's part until nothing is pending. */
    public void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> s = services.remove(Class.forName(service.getComponent().getClassName()));
                if (s != null) {
                    s.destroy();
                }
                changed = true;
            }
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null) {
                    stack.peek().pause();
                    push(next.intent);
                    changed = true;
                } else if (top.isFinishing() || top.isDestroyed()) {
                    ActivityController<? extends Activity> done = stack.pop();
                    if (!top.isDestroyed()) {
                        done.pause().stop().destroy();
                    }
                    if (!stack.isEmpty()) {
                        shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                                shadowOf(top).getResultIntent());
                        stack.peek().resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void push(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    private void startService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls, intent).create();
            services.put(cls, s);
        }
        s.withIntent(intent).startCommand(0, 1);
    }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> s = services.get(cls);
        return s == null ? null : cls.cast(s.get());
    }

    /** The root views the user sees: the top activity's window, then a dialog shown over it. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The n-th (from 0) visible view with this id name, in the dialog first, then the activity. */
    public View find(String idName, int n) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        List<View> found = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), id, found);
        }
        if (n >= found.size()) {
            throw new IllegalArgumentException("no visible view @" + idName + (n > 0 ? "#" + n : ""));
        }
        return found.get(n);
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, found);
            }
        }
    }

    public void click(String idName, int n) throws Exception {
        View v = find(idName, n);
        if (!v.performClick()) {
            v.performLongClick();
        }
        settle();
    }

    public void longClick(String idName, int n) throws Exception {
        find(idName, n).performLongClick();
        settle();
    }

    public void type(String idName, String text) throws Exception {
        ((TextView) find(idName, 0)).setText(text);
        settle();
    }

    public void back() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Lets the app's own threads and delayed messages run for this long. */
    public void waitFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(50, ms));
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }
}
