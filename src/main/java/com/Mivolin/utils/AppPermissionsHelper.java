/*
 * Maps three permission strings (camera, fine location and audio recording) to string resources
 * for a rationale, a settings group title and a denied-features text. It also checks or logs grant
 * status through ContextCompat and PackageManager. The three text methods share one if/else shape,
 * so supporting another permission means adding a branch to each of them plus the matching
 * resources.
 */
package com.Mivolin.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.Mivolin.App;
import com.Mivolin.gui.R;

/**
 * Runtime permissions the app asks for (camera, location, microphone) and their texts. The texts
 * are "" for any other permission.
 */
public class AppPermissionsHelper {

    /**
     * Prefix for every App.addLog line written here.
     */
    private static final String TAG_LOG = "AppPermissionsHelper ";

    public static boolean isPermissionGranted(Context context, String permission) {
        // Returns true only for PERMISSION_GRANTED; any other result yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Why the app needs the permission, shown before asking again.
     */
    public static String getPermissionRationale(Context context, String permission) {
        // The match uses equals on the Manifest constant, so a null permission falls through all
        // branches to "" instead of throwing.
        if (Manifest.permission.CAMERA.equals(permission)) {
            return context.getString(R.string.permission_rationale_camera);
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return context.getString(R.string.permission_rationale_location);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return context.getString(R.string.permission_rationale_record_audio);
        }
        return "";
    }

    /**
     * The name of the permission as the system's app settings show it.
     */
    public static String getPermissionGroupTitle(Context context, String permission) {
        // Only ACCESS_FINE_LOCATION is matched; ACCESS_COARSE_LOCATION gets "" here, as it does in
        // the other two text methods.
        if (Manifest.permission.CAMERA.equals(permission)) {
            return context.getString(R.string.permission_group_camera);
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return context.getString(R.string.permission_group_location);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return context.getString(R.string.permission_group_microphone);
        }
        return "";
    }

    /**
     * What stays unavailable while the permission is denied.
     */
    public static String getPermissionDeniedRestrictions(Context context, String permission) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            return context.getString(R.string.permission_denied_camera);
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return context.getString(R.string.permission_denied_location);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return context.getString(R.string.permission_denied_record_audio);
        }
        return "";
    }

    /**
     * Logs each permission the manifest requests as granted or denied.
     */
    public static void logAllPermissionsStatus(Context context) {
        try {
            // The GET_PERMISSIONS flag makes PackageManager fill requestedPermissions from the
            // manifest's uses-permission entries.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // A manifest with no uses-permission entries leaves the array null, so nothing is
            // logged.
            if (info.requestedPermissions == null) {
                return;
            }
            for (String permission : info.requestedPermissions) {
                // Writes one line per permission, for example "AppPermissionsHelper
                // android.permission.CAMERA granted = false".
                App.addLog(TAG_LOG + permission + " granted = " + isPermissionGranted(context, permission));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is logged, not rethrown, so a failed lookup simply ends the method
            // without any permission lines.
            App.addLog(TAG_LOG + "logAllPermissionsStatus() e = " + e);
        }
    }
}
