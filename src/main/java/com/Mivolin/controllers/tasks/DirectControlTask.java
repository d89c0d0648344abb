package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the send and confirm state for one command. Subclass constructors set packetId,
 * commandCode, controller and the packet bytes.
 */
public abstract class DirectControlTask {

    protected static final boolean IS_DIRECT_CONTROL = true;

    public static final int TASK_RESEND_TIMEOUT = 4000;
    public static final byte RESEND_ATTEMPTS_MAX_COUNT = 3;
    public static final byte RESEND_ATTEMPTS_MAX_COUNT_FOR_PING = 2;

    protected int packetId;
    protected int dataLength;
    protected NetworkDevice controller;//кому назначена задача
    protected byte commandCode;
    protected byte[] commandDataForSending = null;
    protected AtomicBoolean needConfirm = new AtomicBoolean(false);
    private AtomicBoolean confirmed = new AtomicBoolean(false);
    private AtomicInteger sentTimesCount = new AtomicInteger(0);
    private long lastSentTime = 0;
    private DirectControlTaskListener listener;
    private boolean ping = false;

    public int getSendingAttemptsCount() {
        return sentTimesCount.get();
    }

    /**
     * The callback runs before the flag is stored, so isDone() still reads false inside it.
     */
    public void setConfirmed(boolean confirmed) {
        if ((listener!= null) && confirmed) listener.onDirectControlTaskConfirm(controller, commandCode);
        this.confirmed.set(confirmed);
    }

    /**
     * Call after every send. For a ping the failure callback fires here once the count reaches
     * its limit with no confirmation. Another task still waits for a reply to its last send then;
     * the task thread fails it through failed() once isFailed() holds.
     */
    public void hasBeenSent() {
        sentTimesCount.getAndIncrement();
        lastSentTime = System.currentTimeMillis();

        if ((listener!= null) && isFailed()) listener.onDirectControlTaskFailed(controller, commandCode);
    }

    public long getLastSentTime() {
    	return lastSentTime;
    }

    /**
     * Without confirmation the task is done after its first send. With confirmation it is done
     * only once confirmed.
     */
    public boolean isDone() {
        return !needConfirm.get() && (sentTimesCount.get() > 0)
                || needConfirm.get() && confirmed.get();
    }

    /**
     * Ping tasks get at most 2 sends and others 3. Sending stops as soon as the task is done.
     */
    public boolean isNeedBeSent() {

    	if (ping){
			return ((sentTimesCount.get() == 0) || !isDone()) && (sentTimesCount.get() < RESEND_ATTEMPTS_MAX_COUNT_FOR_PING);
		}else    	
    	return ((sentTimesCount.get() == 0) || !isDone()) && (sentTimesCount.get() < RESEND_ATTEMPTS_MAX_COUNT);
    }

    /**
     * Fails when the attempt limit is reached without being done, e.g. a non-ping task once
     * TASK_RESEND_TIMEOUT has passed after its third unconfirmed send. A ping's last count marks
     * that wait already, without a send.
     */
    public boolean isFailed() {
    	if (ping){
			return (sentTimesCount.get() >= RESEND_ATTEMPTS_MAX_COUNT_FOR_PING) && !isDone();
		}else
        	return (sentTimesCount.get() >= RESEND_ATTEMPTS_MAX_COUNT) && !isDone()
        			&& System.currentTimeMillis() > lastSentTime + TASK_RESEND_TIMEOUT;
    }

    public byte[] getCommandDataForSending() {
        return commandDataForSending;
    }

	public byte getCommandCode() {
		return commandCode;
	}

	public void setCommandCode(byte commandCode) {
		this.commandCode = commandCode;
	}

    public int getDataLength() {
        return dataLength;
    }

    public NetworkDevice getController() {
        return controller;
    }

    public void setController(NetworkDevice controller) {
        this.controller = controller;
    }

	public int getPacketId() {
		return packetId;

	}
	public DirectControlTaskListener getListener() {
		return listener;
	}

	public void setListener(DirectControlTaskListener listener) {
		this.listener = listener;
	}

	public void failed() {
		// Integer.MAX_VALUE makes isNeedBeSent() false and isFailed() true, once the wait after
		// the last send is over, unless the task is already done.
		sentTimesCount.set(Integer.MAX_VALUE);
		if (listener != null){
        	listener.onDirectControlTaskFailed(controller, commandCode);
        }
		
	}

	public void setPing(boolean ping) {
		this.ping = ping;
	}

	public boolean isPing() {
		return ping;
	}
}
