/*
 * Builds a message packet carrying the connecting UID and a parameter byte of 1, and marks that an
 * answer is needed. Once the answer arrives, only the low six bits of its gate state decide the
 * boolean result.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class ConnectToGateTask extends NetworkTask<Boolean>{
	
		
	public ConnectToGateTask(int connectingUID) {
		MSGPacket newGateCommand = new MSGPacket_v1();
		newGateCommand.setCommandCode((byte)0x81);
		newGateCommand.setParameters(new Object[]{new Integer(connectingUID), new Byte((byte) 1)});
		setIn(newGateCommand);
		setNeedAnswer(true);
	}

	/**
	 * Returns null while no answer is present. Once an answer is read, the need-answer flag is
	 * cleared.
	 */
	public Boolean getResult() throws ConfigurationFailed {
		if (getOut()!=null){
			Byte responce;
			responce  = ((MSGPacket)getOut()).getGateState(false);
			setNeedAnswer(false);
			// The top two bits are masked off. A state of 0x41 masks to 1 and gives true, and 0x03
			// masks to 3 and gives false.
			switch ((byte)(responce & 0b00111111)){
			case 1:
				return true;
			case 2:
				return true;
			default:
				return false;
			} 
		} else return null;
	}
}
