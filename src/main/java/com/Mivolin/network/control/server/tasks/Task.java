/*
 * Base of the listener-driven task model. Each task gets a unique id at construction and builds
 * its message and listener in doRequest. Replies arrive when its ResponseListener's setAnswer
 * forwards them to responseCaught. A listener reports its command code from the parent's message
 * and counts as finished whenever the parent's working flag is false.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.protocols.MSGPacket;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Task implements Serializable {

	private final int id;
	/**
	 * Shared counter that hands out ids in construction order starting at 0; because it is static,
	 * it is not part of the serialized state.
	 */
	private static volatile AtomicInteger idVar = new AtomicInteger(0);
	protected MSGPacket message;
	protected boolean working;
	protected ResponseListener listener;

	public Task() {
		id = idVar.getAndIncrement();
	}

	public abstract boolean isAbortable();

	public abstract boolean isRootTask();

	/**
	 * A subclass that does not override close throws UnsupportedOperationException here.
	 */
	public void close() {
		throw new UnsupportedOperationException();
	}

	protected abstract void responseCaught(MSGPacket message);

	public abstract void doRequest();

	public int getId() {
		return id;
	}

	public ResponseListener getListener() {
		return listener;
	}

	/**
	 * @return the message
	 */
	public MSGPacket getMessage() {
		return message;
	}

	public boolean isWorking() {
		return working;
	}


	public class ResponseListener implements Serializable {
		private final Task parent;

		public ResponseListener(Task parent) {
			this.parent = parent;
		}

		/**
		 * Reads the parent's message, so doRequest must have created that message first or this
		 * throws NullPointerException.
		 */
		public byte getComandCode() { 
			return parent.getMessage().getCommandCode();
		}

		public void setAnswer(MSGPacket response) { 
			parent.responseCaught(response);
		}

		@Override
		public boolean equals(Object obj) {
			// Two listeners are equal only when they belong to the same parent task.
			if (!(obj instanceof ResponseListener)) return false;
			return parent == ((ResponseListener) obj).parent;
		}

		@Override
		public int hashCode() {
			// Agrees with equals by hashing the parent's identity rather than its contents.
			return System.identityHashCode(parent);
		}

		public boolean isFinished() { 
			return !parent.isWorking();
		}
	}
}
