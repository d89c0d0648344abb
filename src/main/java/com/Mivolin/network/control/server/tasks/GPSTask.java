/*
 * Reports the device location with command 0x4a, longitude before latitude, and returns the server
 * state byte from the reply. checkServerState throws when the high bit is clear, so any byte
 * returned has that bit set: 0x81 can be returned, but 0x01 never is.
 */
package com.Mivolin.network.control.server.tasks;

import android.location.Location;

import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class GPSTask extends NetworkTask<Byte> {

    public GPSTask(Location location) {

        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x4a);
        msgPacketSend.setParameters(new Double(location.getLongitude()), new Double(location.getLatitude()));
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x4a);
        setNeedAnswerToOut(false);
        setReadyAnswerToOut(false);
    }

    @Override
    public Byte getResult() throws ActivationStateException {
        if (getOut() == null) {
            return null;
        }
        checkServerState();
        setNeedAnswer(false);
        setTimeMarker(0);
        return getOut().getServerState();
    }
}
