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
 *   click:ID  click:ID#N (the N-th view with that id)  longclick:ID  type:ID=TEXT  back  wait:MS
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
        for (String a : System.getProperty("run.args", "").split("\n")) {
            if (a.startsWith("--network=")) network = a.substring(10);
            else if (a.startsWith("--ssid=")) ssid = a.substring(7);
            else if (a.startsWith("--ip=")) ip = a.substring(5);
            else if (a.startsWith("--scan=")) scan = Arrays.asList(a.substring(7).split(","));
            else if (a.startsWith("--shot=")) shot = a.substring(7);
            else if (!a.isEmpty()) steps.add(a);
        }
        Host host = new Host();
        host.setNetwork(network, ssid, ip);
        host.setScanResults(scan);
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
            String id = arg.contains("#") ? arg.substring(0, arg.indexOf('#')) : arg;
            int n = arg.contains("#") ? Integer.parseInt(arg.substring(arg.indexOf('#') + 1)) : 0;
            switch (verb) {
                case "click": host.click(id, n); break;
                case "longclick": host.longClick(id, n); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "back": host.back(); break;
                case "wait": host.waitFor(Long.parseLong(arg)); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            print(host, step);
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
        System.out.println("== after " + step + ": " + (host.top() == null ? "no activity"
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
        if (v.getId() != View.NO_ID) {
            try {
                id = " @" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String checked = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "";
        if (!id.isEmpty() || !text.isEmpty() || !(v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text + checked
                    + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
