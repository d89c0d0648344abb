/*
 * Holds the sending state of one prebuilt UDP command. A sender reads the bytes, calls hasBeenSent
 * after each send and calls setConfirmed when an acknowledgement arrives. The three status checks
 * are derived from the send count and the two flags.
 */
package com.Mivolin.network.control.gate.tasks;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class UDPTask {

	protected AtomicBoolean needConfirm = new AtomicBoolean(false);
	
	/**
	 * Caps the number of sends, which both isNeedBeSent and isFailed compare against.
	 */
	public final static byte RESEND_ATTEMPTS_MAX_COUNT = 5;
	
	protected byte[] commandDataForSending = null;
	protected int dataLength;
	private byte commandCode;

	private byte[] gateUID = new byte[0];
	private AtomicBoolean confirmed = new AtomicBoolean(false);
	private AtomicInteger sentTimesCount = new AtomicInteger(0);
	private long lastSentTime = 0;
	
	public int getSendingAttemptsCount(){
		return sentTimesCount.get();
	}
	
	public void setConfirmed(boolean c){
		confirmed.set(c);
	}
	
	public void hasBeenSent(){
		sentTimesCount.getAndIncrement();
		lastSentTime = System.currentTimeMillis();
	}
	
	public long getLastSentTime(){
		return lastSentTime;
	}
	
	public boolean isDone(){
		
		// Done means sent at least once when no confirmation is needed, or confirmed when one is.
		// A task that requires confirmation counts as done once confirmed, even with zero sends.
		return ((needConfirm.get()==false) && (sentTimesCount.get() > 0)) || ((needConfirm.get()==true) && (confirmed.get()));
	}
	
	public boolean isNeedBeSent(){
		
		// Due while unsent or not done, capped at five sends. An unconfirmed task that requires
		// confirmation is due after three sends but no longer due after five.
		return ((sentTimesCount.get()==0) || (!isDone())) && (sentTimesCount.get() < RESEND_ATTEMPTS_MAX_COUNT);
	}
	
	public boolean isFailed(){
		// Failed only when five sends are used without the task being done. A task that needs no
		// confirmation is done after its first send, so it never fails.
		return (sentTimesCount.get() >= RESEND_ATTEMPTS_MAX_COUNT) && (!isDone());
	}
	
	public byte[] getCommandDataForSending(){
		return commandDataForSending;
	}
	
	public byte getCommandCode(){
		return commandCode;
	}
	
	public void setCommandCode(byte commandCode){
		this.commandCode = commandCode;
	}
	
	public int getDataLength(){
		return dataLength;
	}

	public byte[] getGateUID() {
		return gateUID;
	}

	public void setGateUID(byte[] gateUID) {
		this.gateUID = gateUID;
	}
}
