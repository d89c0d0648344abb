/*
 * Wraps reads, writes and clears of root and working certificates and private keys, forwarding
 * each one to PreferencesManager, except the CA public key, which comes from StaticManager. The
 * class holds no fields, so every method builds fresh manager objects from the given Context and
 * keeps nothing between calls. Getters and setters pair up by name, such as setWorkingPrivateKey
 * with getWorkingPrivateKey.
 */
package com.Mivolin.security;

import android.content.Context;

import com.Mivolin.security.managers.PreferencesManager;
import com.Mivolin.security.managers.StaticManager;

import java.io.IOException;

public class KeyStorageManager {
    public KeyStorageManager() {
    }

    /**
     * The result comes from StaticManager.getCaPublicKey; this is the only method here that
     * declares IOException, which propagates to the caller.
     */
    public byte[] getPublicKeyCertificate(Context context) throws IOException {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        StaticManager staticManager = new StaticManager(context);
        return staticManager.getCaPublicKey();
    }


    public byte[] getRootPrivateKey(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        StaticManager staticManager = new StaticManager(context);
        return preferencesManager.getRootPrivateKey();
    }

    public void clearRoot(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.clearRoot();
    }

    /**
     * Clears the working material through PreferencesManager.clearWork, the counterpart of
     * clearRoot above.
     */
    public void clearWorkSert(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.clearWork();
    }

    /**
     * Reads through getCommonRootCertificate, while setRootCertificate writes through
     * PreferencesManager.setRootCertificate, so the two match only as far as PreferencesManager
     * maps them to the same entry.
     */
    public byte[] getRootCertificate(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        StaticManager staticManager = new StaticManager(context);
        return preferencesManager.getCommonRootCertificate();
    }

    public byte[] getWorkingCertificate(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        return preferencesManager.getWorkingCertificate();
    }

    public byte[] getWorkingPrivateKey(Context context) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        return preferencesManager.getWorkingPrivateKey();
    }


    /**
     * Passes the array on as given, with no null or length check at this level; the other setters
     * below do the same.
     */
    public void setRootPrivateKey(Context context, byte[] pk) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.setRootPrivateKey(pk);
    }

    public void setRootCertificate(Context context, byte[] pk) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.setRootCertificate(pk);
    }

    public void setWorkingCertificate(Context context, byte[] pk) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.setWorkingCertificate(pk);
    }

    public void setWorkingPrivateKey(Context context, byte[] pk) {
        PreferencesManager preferencesManager = new PreferencesManager(context);
        preferencesManager.setWorkingPrivateKey(pk);
    }
}
