/*
 * Builds an activation request under command 0x43 from a hex code and an optional key, then reads
 * the server's reply to decide the outcome. The constructor packs the decoded challenge, the key's
 * encoded bytes and the device's manufacturer, model and API level into the outgoing packet.
 * getResult reads the reply's identification step: step 1 stores the returned certificate pair,
 * swaps in a follow-up packet and reports true, and any other step ends with false.
 */
package com.Mivolin.network.control.server.tasks;

import android.os.Build;

import com.Mivolin.DataFacade;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

public class ActivationTask extends NetworkTask<Boolean> {

    /**
     * Stays 0 until getResult sees identification step 1, then becomes 1; it is read through
     * getStep.
     */
    private short step;

    public ActivationTask(String code, SecretKey clientCert) {
        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x43);
        // decode the hex string into bytes
        byte[] challenge = new byte[code.length() / 2];
        for (int i = 0; i < challenge.length; i++) {
            int index = i * 2;
            challenge[i] = (byte) Integer.parseInt(code.substring(index, index + 2), 16);
        }
        byte[] userData = null;
        // A null key leaves userData null in the packet parameters.
        if (clientCert != null) {
            userData = clientCert.getEncoded();
        }
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        DataFacade.getContext().getPackageManager();

        try {
            msgPacketSend.setParameters((byte) -127, manufacturer.getBytes("UTF-8"), model.getBytes("UTF-8"), ("Android api v" + currentApiVersion).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            msgPacketSend.setParameters((byte) 0x0, challenge, userData, manufacturer.getBytes("UTF-8"), model.getBytes("UTF-8"), ("Android api v" + currentApiVersion).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 were unavailable, the device strings are sent as empty arrays, so the
            // parameter positions stay the same.
            msgPacketSend.setParameters((byte) 0x0, challenge, userData, new byte[0], new byte[0], new byte[0]);
        }

        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x43);
        setNeedAnswerToOut(true);
        setReadyAnswerToOut(false);
        step = 0;
    }

    @Override
    public Boolean getResult() {
        // Returns null for a missing or empty reply and leaves every flag as it is.
        if (getOut() == null) {
            return null;
        }
        if (getOut().getDataLength() == 0) {
            return null;
        }
        if (getOut().getIdentificationStep() == 0) {
            setReadyAnswerToOut(true);
            setNeedAnswer(false);
            return false;
        } else if (getOut().getIdentificationStep() == 1) {
            step = 1;
            Object[] ret = getOut().getCertificationData();
            // An empty first element skips storing, and a failure inside setCertificate is only
            // printed, so the true result still follows.
            if (((byte[]) ret[0]).length != 0) {
                try {
                    DataFacade.security.setCertificate(true, (byte[]) ret[0], (byte[]) ret[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing both packets before installing the follow-up makes the next getResult call
            // return null instead of reparsing the old reply.
            setIn(null);
            setOut(null);
            MSGPacket msgPacketSend = new MSGPacket_v1();
            msgPacketSend.setCommandCode((byte) 0x43);
            msgPacketSend.setParameters((byte) -0x7f);
            setIn(msgPacketSend);
            setNeedAnswer(false);
            setReadyAnswerToOut(true);
            setNeedAnswer(false);
            return true;
        } else {
            setReadyAnswerToOut(true);
            setNeedAnswer(false);
            return false;
        }
    }

    public short getStep() {
        return step;
    }
}
