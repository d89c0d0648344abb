/*
 * Sends replies as broadcasts on one action, one public method per Commands value. Each method
 * builds a new Intent, puts its payload under short keys such as "gas", "il" and "ia", and calls
 * send. send adds the "command" extra, restricts the broadcast to this app's package and sends it
 * with the given Context. The class holds no fields, so instances are interchangeable.
 */
package com.Mivolin.osmesseging.senders.data;

import android.content.Context;
import android.content.Intent;

import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.osmesseging.Commands;

import java.util.ArrayList;

/**
 * Builds replies for action "com.mivolin.broadcast.messeging.client.out", the counterpart to
 * DataRequest's "client.in". GuiResponseReceiwer reads these keys.
 */
public class DataResponse 
	{
    /**
     * Same steps as DataRequest.send; setPackage limits delivery to receivers in this app's
     * package.
     */
    private void send(Intent broadcastRequest,Context context,Commands command)
        {
        broadcastRequest.putExtra("command",command);
        broadcastRequest.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastRequest);
        }
    /**
     * Groups are stored under "ggbsi" as a Serializable list, tagged with command
     * GetGroupsBySystemID.
     */
    public void setGroupsBySystemID(ArrayList<Group> groups,
			Context context) 
		{
        Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
        broadcastRequest.putExtra("ggbsi", groups);
    	send(broadcastRequest, context, Commands.GetGroupsBySystemID);
		}
    /**
     * needConToSystem travels beside the list; GuiResponseReceiwer defaults it to false if
     * missing.
     */
    public void setAllConfigs(ArrayList<Configuration> gas,Context context,boolean needConToSystem){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
    	broadcastRequest.putExtra("gas", gas);
    	broadcastRequest.putExtra("needConToSystem", needConToSystem);
    	send(broadcastRequest, context, Commands.GetAllSystem);
    }
    /**
     * "il" holds the login flag and "is_server_conn" the server state; both read back as false
     * when absent.
     */
    public void isLogin(boolean login,boolean isServerConnected,Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
    	broadcastRequest.putExtra("il", login);
    	broadcastRequest.putExtra("is_server_conn", isServerConnected);
    	send(broadcastRequest, context, Commands.IsLogin);
    }
    public void isActivated(boolean activated, Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
    	broadcastRequest.putExtra("ia", activated);
    	send(broadcastRequest, context, Commands.IsActivation);
    }
    public void deActivate(Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
    	send(broadcastRequest, context, Commands.deActivate);
    }
	/**
	 * The three connection-state methods differ only in their command; each carries just the
	 * "systemName" string.
	 */
	public void onStartSystemConnecting(Context context, String systemName) {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
		broadcastRequest.putExtra("systemName", systemName);
		send(broadcastRequest, context, Commands.onStartSystemConnecting);
	}
	public void onSystemConnected(Context context, String systemName) {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
		broadcastRequest.putExtra("systemName", systemName);
		send(broadcastRequest, context, Commands.onSystemConnected);
	}
	public void onSystemDisconnected(Context context, String systemName) {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
		broadcastRequest.putExtra("systemName", systemName);
		send(broadcastRequest, context, Commands.onSystemDisconnected);
	}
	public void onPingFromService(Context context) {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.out");
		send(broadcastRequest, context, Commands.onPingFromService);
	}
}
