/*
 * Collects a revocation list that arrives in chunks in replies to command 0x41 and hands the
 * joined bytes to the security layer. Each getResult call stores the current reply's data in the
 * slot for its packet number and clears the reply. Only the last packet number triggers assembly.
 * Assembly then queues a 0x42 acknowledgement carrying the packet number, the count and a status
 * byte: -1 when setCRL accepts the data and 0 when it throws.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.DataFacade;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

public class CRLTask extends NetworkTask<Boolean> {

    /**
     * Holds one slot per packet, sized by the first valid reply's packet count, and is kept across
     * calls.
     */
    private Object[] datas = null;

    public CRLTask() {
        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x41);
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x41);
        setNeedAnswerToOut(true);
        setReadyAnswerToOut(false);
    }


    @Override
    public Boolean getResult() throws ActivationStateException {
        if (getOut() == null) {
            return null;
        }
        // Throws before any chunk is stored if the server state's high bit is clear.
        checkServerState();
        int packetsCount = getOut().getPacketsCount();
        int packetNumber = getOut().getPacketNumber();
        // Rejects a reply whose count or number is out of range, or whose count differs from the
        // slots already allocated; the reply is discarded and null is returned.
        if (packetsCount <= 0 || packetNumber < 0 || packetNumber >= packetsCount
                || (datas != null && datas.length != packetsCount)) {
            setOut(null);
            return null;
        }
        if (datas == null) {
            datas = new Object[packetsCount];
        }
        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x42);
        datas[getOut().getPacketNumber()] = getOut().getData();
        // Completion is judged only by the last packet number; if that chunk arrives while an
        // earlier slot is still empty, the loop below discards it and returns null.
        if (getOut().getPacketNumber() == getOut().getPacketsCount() - 1) {
            int fullSize = 0;
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] == null) {
                    setOut(null);
                    return null;
                }
                fullSize += ((byte[]) datas[i]).length;
            }
            // Example: three chunks of 4, 4 and 2 bytes give fullSize 10 and are copied at offsets
            // 0, 4 and 8.
            byte[] data = new byte[fullSize];
            int start = 0;
            for (int i = 0; i < datas.length; i++) {
                byte[] tmp = (byte[]) datas[i];
                System.arraycopy(tmp, 0, data, start, tmp.length);
                start += tmp.length;
            }

            try {
                DataFacade.security.setCRL(data);
                // On success needAnswer ends false and the time marker is 0.
                setTimeMarker(0);
                msgPacketSend.setParameters(getOut().getPacketNumber(), getOut().getPacketsCount(), (byte) -0x01);
                setIn(msgPacketSend);
                setReadyAnswerToOut(true);
                setNeedAnswer(false);
                return true;
            } catch (CRLException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
            // When the list is rejected, the 0 status is queued and needAnswer stays true.
            setTimeMarker(0);
            msgPacketSend.setParameters(getOut().getPacketNumber(), getOut().getPacketsCount(), (byte) 0x0);
            setIn(msgPacketSend);
            setReadyAnswerToOut(true);
            setNeedAnswer(true);
            setOut(null);
            return false;
        }
        // A chunk that is not the last one queues no new outgoing packet here.
        setOut(null);
        return null;
    }
}
