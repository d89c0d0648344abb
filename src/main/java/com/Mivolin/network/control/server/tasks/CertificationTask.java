/*
 * Requests a certificate with command 0x44 and parameter 7, then stores the certificate pair from
 * the reply through the security layer. getResult returns false when the data is missing or
 * storing fails, leaving needAnswer set. On success it clears needAnswer and the time marker.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.DataFacade;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class CertificationTask extends NetworkTask<Boolean> {

    public CertificationTask() {
        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x44);
        msgPacketSend.setParameters((byte) 0x07);
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x44);
        setNeedAnswerToOut(false);
        setReadyAnswerToOut(false);
    }

    @Override
    public Boolean getResult() throws ActivationStateException {
        if (getOut() == null) {
            return null;
        }
        // Throws before reading any data if the server state's high bit is clear.
        checkServerState();
        Object[] ret = getOut().getCertificationData();
        if (ret == null) {
            return false;
        }
        try {
            DataFacade.security.setCertificate(false, (byte[]) ret[0], (byte[]) ret[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        setNeedAnswer(false);
        setTimeMarker(0);
        return true;
    }
}
