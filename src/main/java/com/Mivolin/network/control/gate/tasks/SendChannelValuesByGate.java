/*
 * Wraps the given channel list into a message packet under command code -125 and flags that no
 * answer to the output is needed. Once any output is present, the same list object is handed back.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

import java.util.ArrayList;
import java.util.List;

public class SendChannelValuesByGate extends NetworkTask <List<Channel>> {

	private ArrayList<Channel> channels = null;
	
	public SendChannelValuesByGate(ArrayList<Channel> channels) {
	
		this.channels = channels;
		
		MSGPacket newMsgPacket = new MSGPacket_v1();
		newMsgPacket.setCommandCode((byte)-125);
		newMsgPacket.setParameters(new Object[]{channels});
		setIn(newMsgPacket);
		setCommandCode((byte)-125);
		setNeedAnswerToOut(false);
		setReadyAnswerToOut(false);
	}

	/**
	 * Returns null while no output exists. Otherwise the response is parsed and the original list
	 * is returned whether parsing succeeds, hits a null reference or overflows an array.
	 */
	public ArrayList<Channel> getResult(){
		try{
			if (getOut() != null){
				try{
					getOut().getResponseFromChannelChangedByGate();
				}catch (NullPointerException ex){
					return channels;
				}
				return channels;
			}else return null;
		}catch (ArrayIndexOutOfBoundsException ex){
			return channels;
		}

	}
	
}
