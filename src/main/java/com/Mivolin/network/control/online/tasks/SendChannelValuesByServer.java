/*
 * Sends new values for a list of channels of one system through the server with command 77, then
 * writes the values echoed back into the same Channel objects. The constructor packs the gate ID,
 * system version and channel list into the request. getResult returns null until an answer
 * arrives. It then scans the response entries from index 3 for each channel's ID and applies the
 * last match's value.
 */
package com.Mivolin.network.control.online.tasks;

import com.Mivolin.App;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

import java.util.ArrayList;
import java.util.List;

public class SendChannelValuesByServer extends NetworkTask<List<Channel>> {

    private static final String TAG = "1m_SendChannelValuesByServer";

	/**
	 * The caller's list. getResult changes its elements' values and returns this same list.
	 */
	private ArrayList<Channel> channels;

	public SendChannelValuesByServer(SystemChannel system, ArrayList<Channel> channels) {

		this.channels = channels;
		MSGPacket in = new MSGPacket_v1();
		in.setCommandCode((byte) 77);

        App.printDebugLogToConsole(TAG, "SendChannelValuesByServer() system.getGateID() = " + Converter.bytesToHex(system.getGateID()));

		in.setParameters(new Object[] { system.getGateID(), system.getSystemVersion(), channels });
		setIn(in);
		setCommandCode((byte) 77);
		setNeedAnswerToOut(false);
		setReadyAnswerToOut(false);
	}

	@Override
	public ArrayList<Channel> getResult() throws ActivationStateException {
		Object[] responseFromServer;

        try {
            if (getOut() != null) {

                checkServerState();

                try {
                    MSGPacket in = getOut();

                    // Only an answer carrying command code 77 is used. Any other answer falls
                    // through to return null.
                    if (in.getCommandCode() == 77) {
                        responseFromServer = in.getResponseFromChannelChanged();

                        for (int i = 0; i < channels.size(); i++) {
                            // Index of the last matching entry; 0 when the channel is not in the response
                            int j = 0;
                            // Entries from index 3 on are read as int arrays holding a channel ID
                            // at [0] and a value at [2]. Elements before index 3 are skipped.
                            for (int k = 3; k < responseFromServer.length; k++) {
                                int[] channelI = (int[]) responseFromServer[k];
                                if (channelI[0] == channels.get(i).getID()) {
                                    j = k;
                                }
                            }
                            // When the element at j is a Byte, the list is returned at once and
                            // the remaining channels keep their current values.
                            if(responseFromServer[j] instanceof Byte)
                                return channels;
                            int[] val = (int[]) responseFromServer[j];
                            if(val != null) {
                                int value = val[2];
                                // Tries the boolean form first. If setValue(boolean) throws
                                // ClassCastException, it falls back to the raw int, so val[2] = 40
                                // gives true or 40 depending on the channel.
                                try {
                                    channels.get(i).setValue(value > 0);
                                }catch (ClassCastException e){
                                    channels.get(i).setValue(value);
                                }
                            }
                        }

                        return channels;
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException while reading the answer returns the list with
                    // whatever values were applied up to that point.
                    return channels;
                }
            }
        }catch (ArrayIndexOutOfBoundsException e){}

		// Reached when no answer is held, the command code is not 77, or an
		// ArrayIndexOutOfBoundsException occurred while reading the response.
		return null;
	}

}
