/*
 * Holds the state of one request and reply exchange for the older task model. Subclasses put their
 * request in in, a caller stores the server reply in out, and getResult parses out and updates the
 * flags. Subclasses return null while no finished answer is available. needAnswer, needAnswerToOut
 * and readyAnswerToOut are plain flags that subclasses toggle as they process replies, and several
 * subclasses reset timeMarker to 0 on completion or on an activation-state error.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;

public abstract class NetworkTask<T> {

    private MSGPacket in = null;
    private MSGPacket out = null;
    private boolean needAnswer;
    /**
     * This is the only volatile field; the other fields get no cross-thread visibility guarantee
     * from this class.
     */
    private volatile byte[] responseData = null;
    private byte commandCode;
    private boolean needAnswerToOut;
    private boolean readyAnswerToOut = false;

    private long timeMarker;

    public MSGPacket getIn() {
        return in;
    }

    public void setIn(MSGPacket in) {
        this.in = in;
    }

    public void setOut(MSGPacket out) {
        this.out = out;
    }

    public MSGPacket getOut() {
        return out;
    }

    protected void setNeedAnswer(boolean needAnswer) {
        this.needAnswer = needAnswer;
    }

    public boolean isNeedAnswer() {
        return needAnswer;
    }

    public void setTimeMarker(long timeMarker) {
        this.timeMarker = timeMarker;
    }

    public long getTimeMarker() {
        return timeMarker;
    }

    /**
     * Callers must handle both checked exceptions here, though each override declares only the
     * ones it throws.
     */
    public abstract T getResult() throws ConfigurationFailed, ActivationStateException;

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    /**
     * @return the commandCode
     */
    public byte getCommandCode() {
        return commandCode;
    }

    /**
     * @param commandCode the commandCode to set
     */
    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    /**
     * @return the needAnswerToOut
     */
    public boolean isNeedAnswerToOut() {
        return needAnswerToOut;
    }

    /**
     * @param needAnswerToOut the needAnswerToOut to set
     */
    public void setNeedAnswerToOut(boolean needAnswerToOut) {
        this.needAnswerToOut = needAnswerToOut;
    }

    /**
     * @return the readyAnswerToOut
     */
    public boolean isReadyAnswerToOut() {
        return readyAnswerToOut;
    }

    /**
     * @param readyAnswerToOut the readyAnswerToOut to set
     */
    public void setReadyAnswerToOut(boolean readyAnswerToOut) {
        this.readyAnswerToOut = readyAnswerToOut;
    }

    /**
     * Throws an exception if the high bit of the server state is not set.
     *
     * @throws ActivationStateException
     */
    protected void checkServerState() throws ActivationStateException {
        if (getOut() != null) {
            byte serverState = getOut().getServerState();
            // Example: a state of 0x81 passes, while 0x01 or 0x7f clears the time marker and
            // throws; a null reply skips the check entirely.
            if ((serverState & 0x80) == 0) {
                setTimeMarker(0);
                throw new ActivationStateException();
            }
        }
    }
}
