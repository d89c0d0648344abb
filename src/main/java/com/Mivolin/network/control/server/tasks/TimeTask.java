/*
 * Parses the time list from the reply into an array after the server state check, then clears
 * needAnswer. needAnswerToOut and readyAnswerToOut keep their default false, and the time marker
 * is not reset here.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.submodel.Time;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

/**
 * Requests times with command 0x49 and parameter 0.
 */
public class TimeTask extends NetworkTask<Time[]> {

    public TimeTask() {

        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x49);
        msgPacketSend.setParameters((byte) 0x0);
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x49);
    }

    @Override
    public Time[] getResult() throws ActivationStateException {
        if (getOut() == null) {
            return null;
        }
        checkServerState();
        setNeedAnswer(false);
        // An empty time list yields an empty array, not null.
        return (Time[]) getOut().getTime().toArray(new Time[0]);
    }
}
