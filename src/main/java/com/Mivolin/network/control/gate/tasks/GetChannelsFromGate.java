/*
 * Applies one gate answer to the stored configuration. Each configured channel takes the received
 * value and enable flag for its ID, and the two security status channels are refreshed the same
 * way. The notification list is rebuilt from this answer alone, adding an alarm entry on a rising
 * alert and one entry per notification channel present.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Analog;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelInfo;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.protocols.MSGPacket;

import java.util.HashMap;

public class GetChannelsFromGate extends NetworkTask <Configuration> {
	// Логи
	private static final String TAG = "1m_GetChannelsFromGate";
	
	// Конфигурация
	private Configuration configuration;

	public GetChannelsFromGate(Configuration configuration) {
		this.configuration = configuration;
	}
	
	
	/**
	 * Synchronized on the task, so concurrent calls to this method apply and clear one answer only
	 * once.
	 */
	public synchronized Configuration getResult() {
		
		if (getOut() != null)
		{
			if (configuration != null)
			
				App.printDebugLogToConsole(TAG, "getResult() system = " + configuration.getSystem().getName() + ", ver = " + configuration.getSystem().getSystemVersion());

			MSGPacket out = getOut();
			HashMap<Integer, ChannelInfo> receivedChannels;
			// An answer that overflows an array while being parsed is treated as empty. In that
			// case impulse channels are still reset and no other value changes.
			try{
				receivedChannels = out.getChannelValuesFromGate();
			}catch (ArrayIndexOutOfBoundsException e){
				receivedChannels = new HashMap<Integer, ChannelInfo>();
			}
			
			// Clearing first means only notifications raised by this answer remain afterwards.
			configuration.getReceivedNotifications().clear();
			
			for (int i = 0; i < configuration.getSystem().getChanellsList().size(); ++i){
				int currentID = configuration.getSystem().getChanellsList().get(i).getID();
				
				// An impulse channel missing from the answer falls back to false. DoubleDiscretOut
				// and SeveralButtons channels are excluded from this reset.
				if (receivedChannels.get(currentID)==null && !(configuration.getSystem().getChanellsList().get(i) instanceof DoubleDiscretOut) && !(configuration.getSystem().getChanellsList().get(i) instanceof SeveralButtons) && configuration.getSystem().getChanellsList().get(i).getIsImpulse())
					configuration.getSystem().getChanellsList().get(i).setValue(false);
				
				// Analog and PseudoAnalog channels keep the raw received number. Every other
				// channel gets a boolean that is true only above 0, so 5 gives true while 0 or -1
				// gives false. Channels whose ID is absent from the answer keep their old value.
				if (configuration.getSystem().getChannelById(currentID) instanceof Analog || configuration.getSystem().getChannelById(currentID)  instanceof PseudoAnalog ){
					if (receivedChannels.get(currentID)!=null){
						configuration.getSystem().getChannelById(currentID).setValue(receivedChannels.get(currentID).getValue());
						configuration.getSystem().getChannelById(currentID).setActive(receivedChannels.get(currentID).isEnable());
					
					}
				}
				else{
					Channel channel = configuration.getSystem().getChannelById(currentID);
					if (channel!=null)
						if (receivedChannels.get(currentID)!=null)
						{
							channel.setValue(receivedChannels.get(currentID).getValue() > 0);
							channel.setActive(receivedChannels.get(currentID).isEnable());
							
							
						}
				} 
			}
			
			if (configuration.getSystem().getSecurity()!=null){
				
				// Security channels are updated only when their ID is present in the answer, with
				// values above 0 read as true.
				if (configuration.getSystem().getSecurity().getSecurityStatus()!=null && receivedChannels.get(configuration.getSystem().getSecurity().getSecurityStatus().getID())!=null){
					configuration.getSystem().getSecurity().getSecurityStatus().setValue(receivedChannels.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()).getValue() > 0);
					configuration.getSystem().getSecurity().getSecurityStatus().setActive(receivedChannels.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()).isEnable());
				}
				if (configuration.getSystem().getSecurity().getAllertStatus()!=null && receivedChannels.get(configuration.getSystem().getSecurity().getAllertStatus().getID())!=null){
					// The alarm notification is added only on a rise, where the stored alert is
					// false and the received value is above 0. If the alert was already true, no
					// entry is added. The entry uses -1 as its message ID instead of a received
					// value.
					if (!configuration.getSystem().getSecurity().getAllertStatus().getValue() && receivedChannels.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).getValue()>0){
						
						ReceivedNotif notif = new ReceivedNotif();
						notif.setMessageID(-1);
						notif.setReceiveTime(System.currentTimeMillis());
						notif.setSystemName(configuration.getSystem().getName());
						notif.setText(App.getContext().getResources().getString(R.string.notifAlarm));
						configuration.getReceivedNotifications().add(notif);
					}
					configuration.getSystem().getSecurity().getAllertStatus().setValue(receivedChannels.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).getValue()>0);
					configuration.getSystem().getSecurity().getAllertStatus().setActive(receivedChannels.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).isEnable());
				}
			}
			
			// Each notification channel found in the answer adds one entry. The received value
			// serves both as its message ID and as the key for looking up its text.
			for (Integer i : configuration.getNotificationChannelID())
			{
				if (receivedChannels.get(i)!=null)
				{
					ReceivedNotif notif = new ReceivedNotif();
					notif.setMessageID(receivedChannels.get(i).getValue());
					notif.setReceiveTime(System.currentTimeMillis());
					notif.setSystemName(configuration.getSystem().getName());
					notif.setText(configuration.getMessageTextByMessageID(receivedChannels.get(i).getValue()));
					configuration.getReceivedNotifications().add(notif);
				}
			}
			
			// The answer is consumed here, so the next call returns null until a new answer is
			// set.
			setOut(null);
			return configuration;
		}
		return null;
	}

}
