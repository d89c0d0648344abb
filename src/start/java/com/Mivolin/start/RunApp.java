package com.Mivolin.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.Mivolin.DataFacade;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.model.data.channels.Channel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: boots Robolectric (the Android host here) with the app's manifest and
 * resources, which creates the real App, launches the manifest's launcher activity and prints the
 * visible views (id names and texts). Arguments, in order:
 * <pre>
 *   --network=wifi|mobile|none --ssid=NAME --ip=A.B.C.D --scan=SSID,SSID --shot=FILE.png
 *   --controller-ip=A.B.C.D (where a controller answers in its own Wi-Fi; default 192.168.254.1)
 *   click:ID  click:ID#N (the N-th view with that id)  longclick:ID  swipe:ID (right to left)  type:ID=TEXT  type:ID#N=TEXT  back  wait:MS
 *   (ID may also be a class name, e.g. EditText#1, for views a dialog builds without ids)
 *   menu:ID (options menu item)  tab:N (the N-th tab)  allow  deny (answer the permission dialog)
 *   say:PHRASE|VARIANT (the speech recognizer hears it)
 *   scan:SSID,SSID (from now on the Wi-Fi scan finds these; [SSID] is a hidden access point)
 *   network:TYPE,SSID,IP (the connection changes and the system announces it)
 *   alarm:RECEIVER (the alarm set for com.Mivolin.alarm.RECEIVER goes off)  locate:LAT,LON (a network fix)
 *   qr:TEXT (the camera shows a QR image of TEXT)  reboot (the device restarts, BOOT_COMPLETED is sent)
 * </pre>
 * The screen is printed after each step and the last one saved as a PNG.
 * Its name does not end in Test, so "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader: the arguments cross over as a property
        System.setProperty("run.args", String.join("\n", args));
        Result r = new JUnitCore().run(RunApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> steps = new ArrayList<>();
        String network = "wifi", ssid = "Home", ip = "127.0.0.1", shot = "screen.png";
        List<String> scan = new ArrayList<>();
        String controllerIp = null;
        for (String a : System.getProperty("run.args", "").split("\n")) {
            if (a.startsWith("--network=")) network = a.substring(10);
            else if (a.startsWith("--ssid=")) ssid = a.substring(7);
            else if (a.startsWith("--ip=")) ip = a.substring(5);
            else if (a.startsWith("--scan=")) scan = Arrays.asList(a.substring(7).split(","));
            else if (a.startsWith("--controller-ip=")) controllerIp = a.substring(16);
            else if (a.startsWith("--shot=")) shot = a.substring(7);
            else if (!a.isEmpty()) steps.add(a);
        }
        Host host = new Host();
        host.setNetwork(network, ssid, ip);
        host.setScanResults(scan);
        host.setExternalStorageMounted(true);
        if (controllerIp != null) host.setNetworkDeviceIp(controllerIp);
        try {
            host.launch();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the launcher activity is not in the build yet: " + e.getMessage());
        }
        print(host, "start");
        for (String step : steps) {
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon);
            String arg = colon < 0 ? "" : step.substring(colon + 1);
            String target = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String id = target.contains("#") ? target.substring(0, target.indexOf('#')) : target;
            int n = target.contains("#") ? Integer.parseInt(target.substring(target.indexOf('#') + 1)) : 0;
            switch (verb) {
                case "click": host.click(id, n); break;
                case "longclick": host.longClick(id, n); break;
                case "swipe": host.swipeLeft(id, n); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "back": host.back(); break;
                case "wait": host.waitFor(Long.parseLong(arg)); break;
                case "scan": host.setScanResults(Arrays.asList(arg.split(","))); break;
                case "menu": host.clickMenuItem(arg); break;
                case "tab": host.selectTab(Integer.parseInt(arg)); break;
                case "allow": host.answerPermissions(true); break;
                case "deny": host.answerPermissions(false); break;
                case "say": host.say(arg.split("\\|")); break;
                case "network": String[] net = (arg + ",,").split(",", -1);
                    host.changeNetwork(net[0], net[1], net[2].isEmpty() ? "127.0.0.1" : net[2]); break;
                case "alarm": host.fireAlarm(Class.forName("com.Mivolin.alarm." + arg)); break;
                case "locate": host.locate("network", Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                case "qr": host.showQrToCamera(arg); break;
                case "reboot": host.reboot(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            print(host, step);
        }
        if (host.roots().isEmpty()) {
            System.out.println("no screen to save: the app has closed");
            return;
        }
        View root = host.roots().get(host.roots().size() - 1);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + shot);
    }

    private static void print(Host host, String step) {
        System.out.println("== after " + step + ": " + (host.top() == null
                ? "no activity" + (host.service(DataFacade.class) == null ? "" : ", DataFacade running")
                : host.top().getClass().getName() + " \"" + host.top().getTitle() + "\""));
        for (View root : host.roots()) {
            dump(root, "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // ids made in code (generateViewId) name no resource
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                id = " @" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String checked = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "";
        if (v instanceof ChannelView) {
            // a channel's row: the channel's name and its value
            Channel<?> ch = ((ChannelView<?>) v).getChannel();
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ch.getName() + "\" = " + ch.getValue());
        }
        if (!id.isEmpty() || !text.isEmpty() || !(v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text + checked
                    + (v.isActivated() ? " [activated]" : "") + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
