/*
 * Dispatches broadcast commands to a data facade and a settings listener. onReceive reads a
 * serialized Commands value from the "command" extra and switches on it. For each command it pulls
 * the extras that command needs, then calls either a same-named public method that forwards to
 * DataAbstractClass or, for the settings commands, DataSettingsListener directly. Both
 * collaborators come in through the constructor and are never reassigned. Any exception during
 * dispatch is logged through App.addLog with the command and swallowed, so a bad broadcast does
 * not escape onReceive.
 */
package com.Mivolin.osmesseging.receiwers.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Mivolin.App;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.osmesseging.Commands;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;

import java.util.ArrayList;

public class DataRequestReceiwer extends BroadcastReceiver 
	{
	
	/**
	 * Prefix for App.addLog lines; the trailing space separates it from the method name that
	 * follows it.
	 */
	private static final String TAG_LOG = "DataRequestReceiwer ";
    /**
     * Both arguments are stored as given with no null check; a null facade or listener only shows
     * up as a NullPointerException when a matching command arrives, which onReceive then catches
     * and logs.
     */
    public DataRequestReceiwer(DataAbstractClass dataFacade, DataSettingsListener settingsListener)
        {
        this.dataFacade=dataFacade;
        this.settingsListener=settingsListener;
        }
    private DataAbstractClass dataFacade;
    private DataSettingsListener settingsListener;

    
    @Override
    public void onReceive(Context context, Intent intent) 
        {
    	// Declared outside the try so the catch block can still report it; it stays null if
    	// reading the extra fails.
    	Commands command = null;
    	try{
    		// A missing "command" extra yields null, and switching on a null enum throws
    		// NullPointerException, which lands in the catch and logs "command = null"; a
    		// non-Commands value throws ClassCastException, also caught.
    		command = (Commands) intent.getSerializableExtra("command");
    	
    	switch (command) 
        	{
            case deActivate:
            	deActivate();
            	break;
            case ChannelChanged:
        		// Unchecked cast: element types are not verified here, so a list of other objects
        		// passes through and fails only where its items are used.
        		onChangedChannel((ArrayList<Channel>) intent.getSerializableExtra("occ"));
        		break;
            case Activation:
                onActivation(intent.getStringExtra("code"));
                break;
			case Login:
                // "state" defaults to false when absent and is passed on as fromLoginScreen.
                onLogin(intent.getStringExtra("login"),intent.getStringExtra("pass"),
                        intent.getBooleanExtra("state",false));
				break;
			case GetAllSystem:
				getAllSystem();
				break;
			case SystemJoined:
				systemJoined((Configuration) intent.getSerializableExtra("sj"));
				break;
			case CanselDialog:
				canselDialog();
				break;
			case StopSystem:
				stopSystem(intent.getStringExtra("systemName"));
				break;
			case OffService:
				offService();
				break;
			case IsLogin:
				isLogin();
				break;
			case IsActivation:
				isActivated();
				break;
            case UseNetworkForLocation:
                // Keys for the settings commands are SettingsTabs constant names, not Commands
                // names: UseGeo reads UseGeolocation and GeoTimeout reads GPSTimeout, so senders
                // must use those. Absent values default to true for both flags and 20 for the
                // timeout.
                settingsListener.useGPRSLocationsChanged(intent.getBooleanExtra(SettingsTabs.UseNetworkForLocation.name(), true));
                break;
            case UseGeo:
                settingsListener.useGeolocationChanged(intent.getBooleanExtra(SettingsTabs.UseGeolocation.name(), true));
                break;
            case GeoTimeout:
                settingsListener.gpsTimeoutChanged(intent.getIntExtra(SettingsTabs.GPSTimeout.name(), 20));
                break;
			case LocationProviderChanged:
				settingsListener.locationProviderChanged();
				break;
			case staticIpChanged:
				settingsListener.updateStaticGateIp();
				break;
			case ssidChanged:
				settingsListener.updateSSID(intent.getStringExtra("ssid_system_name"));
				break;
			case off:
				settingsListener.off();
				break;
			case setSystemConnectionType:
				settingsListener.setSystemConnectionType(intent.getStringExtra("set_conn_types_for_system"));
				break;
			case showHackerAttack:
				showHackerAttack();
				break;
			case getConfigurationsFromServer:
				getConfigurationsFromServer();
				break;
			case SetConnectionType:
				setConnectionType(intent.getStringExtra("conn_type"));
				break;
			case onInetConnStatusReceived:
				onInetConnStatusReceived(intent.getStringExtra("received_inet_status"));
				break;
			case onSSIDReceived:
				onSSIDReceived(intent.getStringExtra("received_SSID"));
				break;
			case pingRequestFromClient:
				pingRequestFromClient();
				break;
			case needSendPeriodicalTasks:
				needSendPeriodicalTasks();
				break;
			case onBackgroundWork:
				onBackgroundWork();
				break;
			case onFocusWork:
				onFocusWork();
				break;
			case GetAllChannels:
				getAllChannels();
				break;
			case VoiceCommand:
				handleVoiceCommand(intent.getStringExtra("voice_command"));
				break;
            // Commands without a case here are ignored silently.
            default:
                break;
        	}
    	}catch (Exception e) {
			App.addLog(TAG_LOG+"onReceive() command = "+command+", Exception e = "+e);
			e.printStackTrace();
		}
        }
    

    /**
     * Each public method below forwards its arguments unchanged to dataFacade and returns nothing,
     * so callers can also invoke them directly instead of broadcasting.
     */
    public void onChangedChannel(ArrayList<Channel> occ)
        {
        dataFacade.onStateChanged(occ);
        }
    public void getAllSystem(){
    	dataFacade.getAllConfigs();
    }
    
    public void systemJoined(Configuration cs){
    	dataFacade.configurationJoined(cs);
    }
    
    public void canselDialog(){
    	dataFacade.canselDialog();
    }
    
    public void stopSystem(String ssname){
    	dataFacade.stopSystem(ssname);
    }
    
    public void offService(){
    	dataFacade.offService();
    }
	public void showHackerAttack()
		{
		dataFacade.showHackerAttack();
		}
    public void getConfigurationsFromServer(){

    	dataFacade.getConfigurationsFromServer();
    }
    /**
     * fromLoginScreen carries the "state" extra, false when the broadcast omitted it.
     */
    public void onLogin(String login,String pass,boolean fromLoginScreen)
        {
        dataFacade.onLogin(login, pass, fromLoginScreen);
        }
    public void onActivation(String number)
        {
        dataFacade.onActivation(number);
        }
    public void isLogin()
        {
        dataFacade.isLogin();
        }
	 public void isActivated()
	     {
	     dataFacade.isActivated();
         }
    public void deActivate(){
    	dataFacade.deActivate();
    }
    public void setConnectionType(String con_type){
    	dataFacade.setConnectionType(con_type);
    }
    
	public void onInetConnStatusReceived(String conn_status){
		dataFacade.onInetConnStatusReceived(conn_status);
		}
	public void onSSIDReceived(String ssid){
		dataFacade.onSSIDReceived(ssid);
		}
	
	public void pingRequestFromClient(){
		dataFacade.pingRequestFromClient();
		}
	public void needSendPeriodicalTasks(){
		dataFacade.needSendPeriodicalTasks();
	}

	public void onBackgroundWork(){
		dataFacade.onBackgroundWork();
	}
    public void onFocusWork(){
		dataFacade.onFocusWork();
	}
    
    public void getAllChannels(){
    	dataFacade.getAllChannels();
    }

	public void handleVoiceCommand(String voice_command){
		dataFacade.handleVoiceCommand(voice_command);
	}
    
	}
