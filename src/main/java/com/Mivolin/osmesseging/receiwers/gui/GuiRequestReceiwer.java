/*
 * Delivers GUI-bound broadcast commands to a ClientInterface. onReceive reads the Commands value
 * from the "command" extra and unpacks the extras DataRequest wrote for it. It then calls the
 * matching client method, either directly or through a small forwarding method. The receiver holds
 * only the client given to its constructor.
 */
package com.Mivolin.osmesseging.receiwers.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.ExceptionMessages;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.osmesseging.Commands;

import java.util.ArrayList;

public class GuiRequestReceiwer extends BroadcastReceiver 
    {

    private static final String TAG="1m_GuiRequestReceiwer";
    private ClientInterface client;
    public GuiRequestReceiwer(ClientInterface client)
        {
       this.client=client;
        }
    

    
    @Override
    public void onReceive(Context context, Intent intent) 
        {
        // Unlike DataRequestReceiwer there is no try/catch, so a missing "command" extra makes the
        // switch throw NullPointerException out of onReceive.
        Commands command=(Commands) intent.getSerializableExtra("command");
        switch (command) {
        case ChannelChanged:
    		onChangedChannel((ArrayList<Channel>) intent.getSerializableExtra("occ"));
    		break;
        case ShowDialog:
        	// DataRequest stores "max" from an Integer; when the extra is absent it reads as 0.
        	showDialog(intent.getStringExtra("title"),intent.getIntExtra("max", 0));
        	break;
        case IncremeantDialog:
        	incrementDialog();
        	break;
        case StopDialog:
        	stopDialog(intent.getBooleanExtra("res", false));
        	break;
        case LoginAnswer:
        	// "is_server_conn" defaults to false, so a reply without it is treated as not
        	// connected.
        	loginAnswer((ExceptionMessages) intent.getSerializableExtra("login"),intent.getBooleanExtra("is_server_conn",false));
        	break;
		case ActivationAnswer:
			activateAnswer((ExceptionMessages) intent.getSerializableExtra("act"));
			break;
		case LogOut:
			logOut();
			break;
		case ServiceCreated:
			serviceCreated();
			break;
		case off:
			client.off();
			break;
		case showHackerAttack:
			client.showHackerAttack();
			break;
        case showCertificateFailedDialog:
            client.showCertificateFailedDialog();
            break;
		case ShowTextDialog:
			// Cast to String because DataRequest.showDialog(String, Context) stores the title as a
			// String; the ShowDialog case reads the same "title" key with getStringExtra.
			client.showDialog((String) intent.getSerializableExtra("title"));
			break;
		case ConfigurationLoaded:
			client.onConfigurationLoaded(intent.getBooleanExtra("is_any_configuration",false));
			break;
			case BuildAlertMessageNoGps:
				client.buildAlertMessageNoGps();
				break;
			case showNeedUpdateAppDialog:
				client.showNeedUpdateAppDialog();
				break;
			case ChangeChannelState:
				// -1 marks a missing channel id and is passed to the client unchecked. Both
				// channel cases share the "channel_id" and "channel_state" keys written by
				// DataRequest.
				int channelID = intent.getIntExtra("channel_id",-1);
				boolean isEnable = intent.getBooleanExtra("channel_state",false);
				client.setChannelState(channelID, isEnable);
				break;
		case ChangeChannelWaitingState:
				int channelID1 = intent.getIntExtra("channel_id",-1);
				boolean isEnable1 = intent.getBooleanExtra("channel_state",false);
				client.setChannelWaitingState(channelID1, isEnable1);
				break;
			case showActivationStateFailed:
				client.showActivationStateFailed();
				break;
			case setConfig:
				String systemName = intent.getStringExtra("systemName");
				client.setConfig(systemName);
				break;
		default:
            break;
        }
        }
    private void serviceCreated()
        {
        client.onServiceCreated();
        }
    /* Gui Data Way */
    
    public void onChangedChannel(ArrayList<Channel> occ)
        {
        client.OnChangedChannel(occ);
        }
    /**
     * Argument order flips here: the client takes max first, then title.
     */
    public void showDialog(String title,Integer max){
    	client.showDialog(max,title);
    }
    public void incrementDialog(){
    	client.incrementDialog();
    }
    public void stopDialog(boolean partial){
    	client.stopDialog(partial);
    }
    public void activateAnswer(ExceptionMessages act){
    	client.activateAnswer(act);
    }
    public void loginAnswer(ExceptionMessages login,boolean isServerConnected){
    	client.loginAnswer(login, isServerConnected);
    }
    public void logOut(){
    	client.logOut();
    }
    }
