/*
 * Requests user data with command 0x45 and an empty parameter list, then builds a User from the
 * strings in the reply.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.model.authorization.User;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class UserDataTask extends NetworkTask<User> {

    public UserDataTask() {
        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x45);
        msgPacketSend.setParameters();
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x45);
        setNeedAnswerToOut(false);
        setReadyAnswerToOut(false);
    }

    @Override
    public User getResult() throws ActivationStateException {
        if (getOut() != null) {
            checkServerState();
            String[] data = (String[]) getOut().getUserData();
            setNeedAnswer(false);
            setTimeMarker(0);
            // The reply must carry at least two strings, and only the first two are used, together
            // with false. A shorter array throws ArrayIndexOutOfBoundsException after needAnswer
            // has already been cleared.
            return new User(data[0], data[1], false);
        }
        return null;
    }
}
