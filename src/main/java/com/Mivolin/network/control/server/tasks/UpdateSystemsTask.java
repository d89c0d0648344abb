/*
 * Requests the systems list with command 0x46 and no parameters, and returns the SystemChannel
 * array from the reply. getResult throws if the server state's high bit is clear. Otherwise it
 * clears needAnswer and the time marker before returning, so one accepted reply resets both.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class UpdateSystemsTask extends NetworkTask<SystemChannel[]> {

    public UpdateSystemsTask() {

        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x46);
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x46);
        setNeedAnswerToOut(false);
        setReadyAnswerToOut(false);
    }

    @Override
    public SystemChannel[] getResult() throws ActivationStateException {
        if (getOut() == null) {
            return null;
        }
        checkServerState();
        setNeedAnswer(false);
        setTimeMarker(0);
        return getOut().getSystems();
    }
}
