/*
 * Persists one certificate revocation list in the app's private shared preferences and rebuilds it
 * as an X509CRL on demand. saveCrl removes any earlier entry, encodes the raw bytes as text
 * through makeString and commits them. getCrl reads that text back, turns it into bytes with
 * parseString and parses them with an X.509 CertificateFactory.
 */
package com.Mivolin.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class CrlManager {

    /**
     * getCrl compares the value it reads against this exact object with !=, relying on getString
     * returning the supplied default itself when the key is absent.
     */
    public static final String DEF_VALUE = "emptyKey";

    private static final String CRL = "storaged_crl";
    private static final String PREFERENCES = "1mSmartPref";

    private Context context;

    public CrlManager(Context c) {
        context = c;
    }

    public void saveCrl(byte[] bytes) throws CertificateException, CRLException {
        // clearCrl removes any stored value first without parsing it, so an unreadable stored
        // value is replaced like any other.
        clearCrl();
        String crlFromServer = makeString(bytes);

        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the CRL is stored by the time
        // saveCrl returns.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFERENCES, 0).edit();
        prefs.putString(CRL, crlFromServer);
        prefs.commit();
    }

    public X509CRL getCrl() throws CertificateException, CRLException {
        String crlFromServer = context.getSharedPreferences(PREFERENCES, 0).getString(CRL, DEF_VALUE);
        if (crlFromServer != DEF_VALUE) {
            byte[] serverCrlBytes = parseString(crlFromServer);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream inputStream = new ByteArrayInputStream(serverCrlBytes);

            return (X509CRL) certificateFactory.generateCRL(inputStream);
        } else {
            // null means no CRL has been saved, and callers must handle that case.
            return null;
        }
    }

    private void clearCrl() throws CertificateException, CRLException {
        if (context.getSharedPreferences(PREFERENCES, 0).contains(CRL)) {
            context.getSharedPreferences(PREFERENCES, 0).edit().remove(CRL).commit();
        }
    }

    // Stores the bytes as space-separated decimal values.
    private String makeString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        for (byte b : bytes) {
            Integer i = new Integer(b);
            stringBuilder.append(i);
            stringBuilder.append(" ");
        }

        return stringBuilder.toString();
    }

    private byte[] parseString(String s) {
        // For bytes {-1, 48}, makeString wrote "-1 48 "; split drops the trailing empty piece,
        // giving ["-1", "48"], and the (byte) cast turns -1 back into 0xFF.
        String[] strArray = s.split(" ");
        byte[] bytes = new byte[strArray.length];

        for (int i = 0; i < strArray.length; i++) {
            bytes[i] = (byte) Integer.parseInt(strArray[i]);
        }

        return bytes;
    }
}
