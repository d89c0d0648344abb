/*
 * Hands service replies to a ClientInterface. onReceive switches on the Commands value in the
 * "command" extra and reads the keys DataResponse wrote for it. It then calls a public method that
 * forwards to the client under a client-side name, for example GetAllSystem to setAllConfigs and
 * IsLogin to wasLogin.
 */
package com.Mivolin.osmesseging.receiwers.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.osmesseging.Commands;

import java.util.ArrayList;

public class GuiResponseReceiwer extends BroadcastReceiver 
    {
    public GuiResponseReceiwer (ClientInterface clientInterface){
    	this.client = clientInterface;
    }
    private ClientInterface client;

    @Override
    public void onReceive(Context context, Intent intent) 
        {
    	// No try/catch here: a missing "command" extra makes the switch throw
    	// NullPointerException, and commands without a case fall into default and are dropped.
    	Commands command = (Commands) intent.getSerializableExtra("command");
        switch (command) 
        	{
			case GetAllSystem:
				// Unchecked cast of the "gas" list; "needConToSystem" defaults to false when
				// absent.
				getAllSystem((ArrayList<Configuration>) intent.getSerializableExtra("gas"),intent.getBooleanExtra("needConToSystem",false));
			break;
			case IsLogin:
				// Both flags default to false, so a reply lacking them reads as not logged in and
				// not connected.
				isLogin(intent.getBooleanExtra("il",false),intent.getBooleanExtra("is_server_conn",false));
				break;
			case IsActivation:
				isActivated(intent.getBooleanExtra("ia",false));
				break;
			case deActivate:
				deActivate();
				break;
			case onStartSystemConnecting:
				onStartSystemConnecting(intent.getStringExtra("systemName"));
				break;
			case onSystemConnected:
				onSystemConnected(intent.getStringExtra("systemName"));
				break;
			case onSystemDisconnected:
				onSystemDisconnected(intent.getStringExtra("systemName"));
				break;
			case onPingFromService:
				onPingFromService();
				break;
            default:
                break;
        	}
        }

    public void getAllSystem(ArrayList<Configuration> gas,boolean needConToSystem){
    	client.setAllConfigs(gas,needConToSystem);
    }
    
    public void isLogin(boolean login,boolean isServerConnected){
    	client.wasLogin(login,isServerConnected);
    }
    public void isActivated(boolean activated){
    	client.wasActivated(activated);
    }
    public void deActivate(){
    	client.deActivate();
    }
    public void onStartSystemConnecting(String systemName) {
    	client.onStartSystemConnecting(systemName);
    }
    public void onSystemConnected(String systemName) {
    	client.onSystemConnected(systemName);
    }
    public void onSystemDisconnected(String systemName) {
    	client.onSystemDisconnected(systemName);
    }
    public void onPingFromService(){
    	client.onPingFromService();
    }
    }
