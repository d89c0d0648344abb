package com.Mivolin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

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
    private final Set<Activity> fromNotification = new HashSet<>();
    /** The user left with the Home key: the launcher's task is on top (see {@link #home()}). */
    private boolean atLauncher;

    {
        // as the system does at startActivity: the started activity gets the extras as they were then
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                if (intent.getExtras() != null) {
                    Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(intent.getExtras());
                    parcel.setDataPosition(0);
                    intent.replaceExtras(parcel.readBundle(app.getClassLoader()));
                    parcel.recycle();
                }
                return null;
            }
        });
        // the device's default sounds, and an alarm stream that is not muted
        for (int type : new int[]{RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, 0);
        // the speech engine speaks the device's language (a voice for the language, whatever the country)
        ShadowTextToSpeech.addLanguageAvailability(new Locale(Locale.getDefault().getLanguage()));
    }

    /** Text-to-speech engines the app created that have reported their start (onInit). */
    private final Set<TextToSpeech> startedSpeech = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The speech engine reports to the latest TextToSpeech the app created that it is ready. */
    private boolean startSpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null || !startedSpeech.add(tts)) {
            return false;
        }
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return true;
    }
    private WifiInfo home;
    private Pair<Integer, Boolean> joined;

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
        // first: no active network clears the shadow's per-type infos, which a device always has
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (wifi) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        shadowOf(wm).setConnectionInfo(info);
        home = info;
    }

    /**
     * The Wi-Fi radio's part of a join: once the app has enabled a configured network for itself
     * alone, the device connects to the access point with its BSSID (or, naming none, its SSID)
     * among the scan results and the network set by setNetwork, keeping its own address.
     */
    private boolean joinWifi() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
        if (last == null || last == joined || !last.second) {
            return false;
        }
        joined = last;
        WifiConfiguration conf = shadowOf(wm).getWifiConfiguration(last.first);
        String ssid = conf == null || conf.SSID == null ? "" : conf.SSID.replace("\"", "");
        List<ScanResult> inReach = new ArrayList<>(wm.getScanResults());
        if (home != null && home.getBSSID() != null) {
            inReach.add(ShadowScanResult.newInstance(home.getSSID().replace("\"", ""), home.getBSSID(), "", -50, 2412));
        }
        for (ScanResult ap : inReach) {
            if (conf != null && (conf.BSSID != null ? conf.BSSID.equalsIgnoreCase(ap.BSSID) : ssid.equals(ap.SSID))) {
                WifiInfo now = wm.getConnectionInfo();
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(ssid);
                shadowOf(info).setBSSID(ap.BSSID);
                shadowOf(info).setMacAddress(now.getMacAddress());
                int ip = now.getIpAddress();
                shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}));
                shadowOf(wm).setConnectionInfo(info);
                return true;
            }
        }
        return false;
    }

    /**
     * Access points the device's Wi-Fi scan finds. A controller's access point STATION1M_<MAC>
     * has that MAC as its BSSID. A name in brackets, [STATION1M_<MAC>], is a hidden access point:
     * the scan reports it without its SSID.
     */
    public void setScanResults(List<String> ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String entry : ssids) {
            boolean hidden = entry.matches("\\[.*]");
            String ssid = hidden ? entry.substring(1, entry.length() - 1) : entry;
            String bssid = "02:00:00:00:00:" + String.format("%02x", results.size() + 2);
            if (ssid.matches("STATION1M_\\p{XDigit}{12}")) {
                bssid = ssid.substring(10).toLowerCase().replaceAll("(..)(?!$)", "$1:");
            }
            results.add(ShadowScanResult.newInstance(hidden ? "" : ssid, bssid, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(results);
    }

    /**
     * The address under which the device reaches a network device (controller) in its own Wi-Fi:
     * the app's "network_device_ip" setting (default 192.168.254.1).
     */
    public void setNetworkDeviceIp(String ip) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_device_ip", ip).commit();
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
            boolean changed = joinWifi() | startSpeech();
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
                publishServices();
                changed = true;
            }
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null) {
                    stack.peek().pause();
                    push(next.intent);
                    if (next.requestCode >= 0) {
                        shadowOf(top()).setCallingActivity(top.getComponentName());
                    }
                    changed = true;
                } else if (top.isFinishing() || top.isDestroyed()) {
                    ActivityController<? extends Activity> done = stack.pop();
                    if (!top.isDestroyed()) {
                        done.pause().stop().destroy();
                    }
                    if (!stack.isEmpty()) {
                        // an activity a notification started has nobody to return a result to
                        if (top.getCallingActivity() != null || !fromNotification.remove(top)) {
                            shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                                    shadowOf(top).getResultIntent());
                        }
                        stack.peek().resume();
                    }
                    changed = true;
                }
            }
            showTasks();
            if (!changed) {
                return;
            }
        }
    }

    /** The running tasks ActivityManager reports: the app's, topped by its top activity, or the launcher's. */
    private void showTasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = atLauncher || stack.isEmpty() ? new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
                : top().getComponentName();
        task.baseActivity = atLauncher || stack.isEmpty() ? task.topActivity : stack.peekLast().get().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The user presses Home: the app's top activity stops and the launcher comes to the top. */
    public void home() throws Exception {
        stack.peek().pause().stop();
        atLauncher = true;
        settle();
    }

    private void push(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        atLauncher = false;
    }

    private void startService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls, intent).create();
            services.put(cls, s);
            publishServices();
        }
        s.withIntent(intent).startCommand(0, 1);
    }

    /** The services running, as ActivityManager.getRunningServices reports them to the app. */
    private void publishServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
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

    /**
     * The n-th (from 0) visible view with this id name (or, when no id has this name, of this class,
     * e.g. EditText), in the dialog first, then the activity.
     */
    public View find(String idName, int n) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        List<View> found = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), id, idName, found);
        }
        if (n >= found.size()) {
            throw new IllegalArgumentException("no visible view @" + idName + (n > 0 ? "#" + n : ""));
        }
        return found.get(n);
    }

    // a name that is no id matches views of that class (e.g. EditText in a dialog built in code)
    private static void collect(View v, int id, String idName, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (id != 0 ? v.getId() == id : v.getClass().getSimpleName().equals(idName)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, idName, found);
            }
        }
    }

    public void click(String idName, int n) throws Exception {
        View v = find(idName, n);
        // a tap on a view that takes no clicks (a button's label) reaches the nearest ancestor that does
        for (View p = v; !v.isClickable() && p.getParent() instanceof View; ) {
            if (p.getParent() instanceof AdapterView) {
                // a tap on a row of a list (a preference, a dialog's choice) is the list's item click
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int at = list.getPositionForView(p);
                list.performItemClick(p, at, list.getItemIdAtPosition(at));
                settle();
                return;
            }
            p = (View) p.getParent();
            if (p.isClickable()) {
                v = p;
            }
        }
        if (!v.performClick()) {
            v.performLongClick();
        }
        settle();
    }

    public void longClick(String idName, int n) throws Exception {
        find(idName, n).performLongClick();
        settle();
    }

    /** The user's finger swipes across the view from right to left (touch down, lift 60% further left). */
    public void swipeLeft(String idName, int n) throws Exception {
        View v = find(idName, n);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() * 0.8f, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + v.getWidth() * 0.2f, y, 0);
        v.getRootView().dispatchTouchEvent(down);
        v.getRootView().dispatchTouchEvent(up);
        settle();
    }

    /** Types into the view, or, for a view made of several fields, into its first field. */
    public void type(String idName, String text) throws Exception {
        int hash = idName.indexOf('#');
        View v = hash < 0 ? find(idName, 0) : find(idName.substring(0, hash), Integer.parseInt(idName.substring(hash + 1)));
        while (!(v instanceof TextView) && v instanceof ViewGroup) {
            v = firstField((ViewGroup) v);
        }
        ((TextView) v).setText(text);
        settle();
    }

    private static View firstField(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c.getVisibility() == View.VISIBLE && (c instanceof android.widget.EditText
                    || !(c instanceof TextView) && c instanceof ViewGroup)) {
                return c;
            }
        }
        return null;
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

    /**
     * The user swipes away the posted notification whose text contains this: the system removes it
     * and sends its delete intent.
     */
    public void dismissNotification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                nm.cancel(posted.getTag(), posted.getId());
                if (notification.deleteIntent != null) {
                    notification.deleteIntent.send();
                }
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no notification with " + text);
    }

    /**
     * The user taps the view with this id name in a posted notification's layout: the system sends
     * that view's pending intent and launches the activity it names over the others.
     */
    public void tapNotification(String idName) throws Exception {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            View view = notification.contentView == null ? null
                    : notification.contentView.apply(app, new FrameLayout(app)).findViewById(id);
            if (view != null) {
                Activity before = top();
                view.performClick();
                settle();
                if (top() != before) {
                    // started by the system for the notification: nobody waits for its result
                    shadowOf(top()).setCallingActivity(null);
                    fromNotification.add(top());
                }
                return;
            }
        }
        throw new IllegalArgumentException("no notification shows @" + idName);
    }

    /** The user picks this item (id name) of the top activity's options menu. */
    public void clickMenuItem(String idName) throws Exception {
        shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        settle();
    }

    /** The user taps the n-th (from 0) tab of the top activity's tab host (the shadow draws no tab views). */
    public void selectTab(int n) throws Exception {
        ((TabHost) top().findViewById(android.R.id.tabhost)).setCurrentTab(n);
        settle();
    }

    /** The device's shared external storage is mounted (as on a phone), or not. */
    public void setExternalStorageMounted(boolean mounted) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    /** The user answers the system's dialog for the permissions the top activity asked for last. */
    public void answerPermissions(boolean allow) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission was requested");
        }
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /**
     * The speech recognizer's part: the latest recognizer the app started listening hears these
     * variants (best first) and delivers them as its final results.
     */
    public void say(String... variants) throws Exception {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null || shadowOf(recognizer).isDestroyed()) {
            throw new IllegalStateException("no speech recognizer is listening");
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(variants)));
        shadowOf(recognizer).triggerOnResults(results);
        settle();
    }

    /**
     * The camera's part: the surface of the top activity's preview view is created (once), and the
     * camera the activity opened delivers one preview frame (NV21, of the preview size it was given)
     * that shows this grey picture (width x height, one byte a pixel) on white, top left.
     */
    public void showToCamera(byte[] grey, int width, int height) throws Exception {
        android.hardware.Camera camera = null;
        for (java.lang.reflect.Field f : top().getClass().getDeclaredFields()) {
            if (f.getType() == android.hardware.Camera.class) {
                f.setAccessible(true);
                camera = (android.hardware.Camera) f.get(top());
            }
        }
        if (camera == null) {
            throw new IllegalStateException("the top activity holds no open camera");
        }
        if (!shadowOf(camera).isPreviewing()) {
            List<View> previews = new ArrayList<>();
            collect(top().getWindow().getDecorView(), 0, "CameraPreview", previews);
            for (View v : previews) {
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                        shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                    c.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
            }
        }
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        for (int y = 0; y < Math.min(height, size.height); y++) {
            System.arraycopy(grey, y * width, frame, y * size.width, Math.min(width, size.width));
        }
        shadowOf(camera).invokePreviewCallback(frame);
        settle();
    }

    /** The camera shows a QR image (240 x 240, zxing's QRCodeWriter) of this text, as showToCamera. */
    public void showQrToCamera(String text) throws Exception {
        int size = 240;
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size);
        byte[] grey = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                grey[y * size + x] = (byte) (qr.get(x, y) ? 0 : 0xFF);
            }
        }
        showToCamera(grey, size, size);
    }

    /** The alarm the app has set for this receiver (AlarmManager's list), or null. */
    public org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent intent = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(receiver.getName())) {
                return a;
            }
        }
        return null;
    }

    /** The alarm the app has set for this receiver goes off now. */
    public void fireAlarm(Class<?> receiver) throws Exception {
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a = alarm(receiver);
        if (a == null) {
            throw new IllegalStateException("no alarm set for " + receiver.getSimpleName());
        }
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(a);
        settle();
    }

    /** The connection changes as in setNetwork, and the system announces it (CONNECTIVITY_ACTION). */
    public void changeNetwork(String type, String ssid, String ip) throws Exception {
        setNetwork(type, ssid, ip);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /**
     * The device restarts: the app's process is gone without any callback (its activities and
     * services are dropped; threads of this JVM can't be killed), the alarms are forgotten, then
     * BOOT_COMPLETED is sent.
     */
    public void reboot() throws Exception {
        stack.clear();
        services.clear();
        publishServices();
        ((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /** The device's location provider (e.g. "network", "gps") reports a fix at this place. */
    public void locate(String provider, double latitude, double longitude) throws Exception {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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
