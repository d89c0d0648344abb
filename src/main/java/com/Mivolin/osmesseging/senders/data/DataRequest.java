/*
 * Sends GUI-bound commands as broadcasts on a single action. Each public method builds a fresh
 * Intent and adds the extras for one command. It then hands the Intent to send, which stamps the
 * Commands value under "command", limits delivery to this app's package and broadcasts it. Earlier
 * methods take the Context from the caller, while setChannelState, setChannelWaitingState,
 * buildAlertMessageNoGps, showActivationStateFailed and setConfig use App.getContext(). No state
 * is kept between calls.
 */
package com.Mivolin.osmesseging.senders.data;

import android.content.Context;
import android.content.Intent;

import com.Mivolin.App;
import com.Mivolin.model.data.ExceptionMessages;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.osmesseging.Commands;

import java.util.ArrayList;

/**
 * Builds the broadcasts for action "com.mivolin.broadcast.messeging.client.in". Every key and
 * Commands value here is read back by GuiRequestReceiwer, so change both together.
 */
public class DataRequest 
	{
	/**
	 * Log tag used only by setChannelState's debug print.
	 */
	private static final String TAG="1m_DataRequest";
	/**
	 * setPackage(context.getPackageName()) limits delivery to receivers in this app's package.
	 * context must be non-null because it supplies both the package name and sendBroadcast.
	 */
	private void send(Intent broadcastRequest,Context context,Commands command)
        {
        broadcastRequest.putExtra("command",command);
        broadcastRequest.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastRequest);
        }
    /**
     * The list goes in as a Serializable extra under "occ", the key GuiRequestReceiwer casts back
     * to ArrayList<Channel>.
     */
    public void onChangedChannel(ArrayList<Channel> occ,Context context)
        {
        Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
        broadcastRequest.putExtra("occ",occ);
        send(broadcastRequest, context, Commands.ChannelChanged);
        }
    /**
     * max is an Integer, so Java picks the Serializable putExtra overload; GuiRequestReceiwer
     * reads it with getIntExtra, defaulting to 0.
     */
    public void showDialog(String title,Integer max,Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	broadcastRequest.putExtra("title", title);
    	broadcastRequest.putExtra("max", max);
    	send(broadcastRequest, context, Commands.ShowDialog);
    }
    public void incrementDialog(Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	send(broadcastRequest, context, Commands.IncremeantDialog);
    }
    /**
     * "res" carries partial; the receiver defaults it to false when missing.
     */
    public void stopDialog(boolean partial,Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	broadcastRequest.putExtra("res", partial);
    	send(broadcastRequest, context, Commands.StopDialog);
    }
    public void activateAnswer(ExceptionMessages act,Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	broadcastRequest.putExtra("act", act);
    	send(broadcastRequest, context, Commands.ActivationAnswer);
    }
    /**
     * Both values travel in one broadcast so the receiver can pass them together to loginAnswer;
     * DataResponse.isLogin uses the same "is_server_conn" key on the other action.
     */
    public void loginAnswer(ExceptionMessages login,boolean isServerConnected,Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	broadcastRequest.putExtra("login", login);
        broadcastRequest.putExtra("is_server_conn", isServerConnected);
        send(broadcastRequest, context, Commands.LoginAnswer);
    }
    public void logOut(Context context){
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	send(broadcastRequest, context, Commands.LogOut);
    }
    public void serviceCreated(Context context)
        {
        Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
        send(broadcastRequest, context, Commands.ServiceCreated);
        }
    public void off(Context context)
        {
    	Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
    	send(broadcastRequest, context, Commands.off);
        }
	public void showHackerAttack(Context applicationContext)
		{
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, applicationContext, Commands.showHackerAttack);
		}
	public void showNeedUpdateAppDialog(Context context)
		{
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, context, Commands.showNeedUpdateAppDialog);
		}
    public void showCertificateFailedDialog(Context context)
        {
        Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
        send(broadcastRequest, context, Commands.showCertificateFailedDialog);
        }
	public void getConfigurationsFromServer(Context context){
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, context, Commands.getConfigurationsFromServer);
	}
	public void restart(Context context){
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, context, Commands.restart);
	}
	public void pause(Context context){
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, context, Commands.pause);
	}
	/**
	 * Same "title" key as the other showDialog, but ShowTextDialog makes the receiver call the
	 * single-argument client.showDialog with no max.
	 */
	public void showDialog(String title, Context applicationContext){
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		broadcastRequest.putExtra("title", title);
		send(broadcastRequest, applicationContext, Commands.ShowTextDialog);
	}
	public void configurationLoaded(Context context,boolean isAnyConfiguration){
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		broadcastRequest.putExtra("is_any_configuration", isAnyConfiguration);
		send(broadcastRequest, context, Commands.ConfigurationLoaded);
	}
	/**
	 * Prints a debug line before sending, and takes its Context from App.getContext() rather than
	 * from the caller.
	 */
	public void setChannelState(int channelID, boolean isEnable) {
		App.printDebugLogToConsole(TAG, "setChannelState() channelID = "+channelID+", isEnable = "+isEnable);
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		broadcastRequest.putExtra("channel_id", channelID);
		broadcastRequest.putExtra("channel_state", isEnable);
		send(broadcastRequest, App.getContext(), Commands.ChangeChannelState);
	}
	/**
	 * Same keys as setChannelState; only the command, ChangeChannelWaitingState, tells the two
	 * apart on the receiving side.
	 */
	public void setChannelWaitingState(int channelID, boolean isEnable) {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		broadcastRequest.putExtra("channel_id", channelID);
		broadcastRequest.putExtra("channel_state", isEnable);
		send(broadcastRequest, App.getContext(), Commands.ChangeChannelWaitingState);
	}
	public void buildAlertMessageNoGps() {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, App.getContext(), Commands.BuildAlertMessageNoGps);
	}
	public void showActivationStateFailed() {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		send(broadcastRequest, App.getContext(), Commands.showActivationStateFailed);
	}

	/**
	 * GuiRequestReceiwer reads "systemName" for setConfig; DataResponse uses the same key on its
	 * own action.
	 */
	public void setConfig(String systemName) {
		Intent broadcastRequest=new Intent("com.mivolin.broadcast.messeging.client.in");
		broadcastRequest.putExtra("systemName", systemName);
		send(broadcastRequest, App.getContext(), Commands.setConfig);
	}
}
