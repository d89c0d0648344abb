/*
 * Reads and writes typed user settings in one private SharedPreferences file, keyed by the name of
 * each SettingsTabs constant. The constructor picks the file, either the shared one or one scoped
 * to a system channel or a string suffix, and opens it once. getSettings and writeSettings then
 * switch on the tab to choose the stored type and, for reads, the default. Values go in and come
 * out as plain Object, so callers must cast them and pass the same type that the matching case
 * uses.
 */
package com.Mivolin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.Mivolin.gui.R;
import com.Mivolin.model.data.groups.SystemChannel;

import java.util.Set;

public class SettingsManager {
	
	private SharedPreferences spref;
	/**
	 * The file name is "SettingsPref" plus a suffix, so each channel name or suffix keeps its own
	 * separate set of values.
	 */
	private final String PREFERENCES;
	private Context context;
	
	/**
	 * This is the default for text settings that have no specific default, and the FilePath value
	 * that parseString turns into an empty array.
	 */
	private static final String DEF = "";
	
	/**
	 * Scopes the settings to the channel's name; for example, a channel named "A" uses the file
	 * "SettingsPrefA", and a null name gives "SettingsPrefnull" through string concatenation.
	 */
	public SettingsManager(Context c, SystemChannel sc)
	{
		context = c;
		PREFERENCES = "SettingsPref" + sc.getName();
		spref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Uses an unscoped file that every instance built with this constructor shares.
	 */
	public SettingsManager(Context c)
	{
		context = c;
		PREFERENCES = "SettingsPref";
		spref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	public SettingsManager(Context c, String str)
	{
		context = c;
		PREFERENCES = "SettingsPref" + str;
		spref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns a Boolean for flags, a String for text and timeouts, a Set<String> for
	 * SelectPushChannels and a byte[] for FilePath; an absent key yields that case's default. Tabs
	 * without a case here, such as ServerTimeout, UpdateSystemTimeout and Deactivation, reach
	 * default and return null.
	 */
	public Object getSettings(SettingsTabs settingsTab){
		
		switch (settingsTab) {
		
		case DirectoryPath:
			return spref.getString(settingsTab.name(), DEF);
		case Language:
			return spref.getString(settingsTab.name(), DEF);
		case LoginState:
			return spref.getBoolean(settingsTab.name(), false);
		case UseDefaultSystem:
			return spref.getBoolean(settingsTab.name(), false);
		case DefaultSystem:
			return spref.getString(settingsTab.name(), DEF);
		case UseGprsNetwork:
			return spref.getBoolean(settingsTab.name(), false);
		case UseGeolocation:
			return spref.getBoolean(settingsTab.name(), false);
		case UseNetworkForLocation:
			return spref.getBoolean(settingsTab.name(), false);
		case UseGPSForLocation:
			return spref.getBoolean(settingsTab.name(), false);
		case AutomaticConnectToGate:
			return spref.getBoolean(settingsTab.name(), true);
		case Vibration:
			return spref.getBoolean(settingsTab.name(), false);
		case ActivationState:
			return spref.getBoolean(settingsTab.name(), false);
		case Delogin:
			return spref.getBoolean(settingsTab.name(), false);
		// Timeouts are stored as text; when nothing is stored this yields "20", and callers parse
		// the number themselves.
		case DeloginTimeout:
			return spref.getString(settingsTab.name(), new Integer(20).toString());
		case StaticIPAddresGate:
			return spref.getString(settingsTab.name(), "192.168.1.1");
		// The default is the four-letter text "null", not a null reference, so a caller tests for
		// that text to tell that no value is stored.
		case LastAutoDefinedGateIP:
			return spref.getString(settingsTab.name(), "null");
		case SSID:
			// The default comes from string resources, so it follows the device locale.
			return spref.getString(settingsTab.name(), context.getResources().getString(R.string.prefGateSSIDNoSSID));
		case useDefaultConnection:
			return spref.getBoolean(settingsTab.name(), true);
		case UseGateConnection:	
			return spref.getBoolean(settingsTab.name(), true);
		case UseServerConnection:
			return spref.getBoolean(settingsTab.name(), true);
		case UseGateConnectionManuallyByUser:
			return spref.getBoolean(settingsTab.name(), false);
		case UseServerConnectionManuallyByUser:	
			return spref.getBoolean(settingsTab.name(), false);
		case GateIP:
			return spref.getString(settingsTab.name(), DEF);
		case GPSTimeout:
			return spref.getString(settingsTab.name(), new Integer(2).toString());
		// Stored as Base64 text and decoded on read; when nothing is stored the result is a
		// zero-length array, not null.
		case FilePath:
			return parseString(spref.getString(settingsTab.name(), DEF));
		// Returns null, not an empty set, when no set has been stored.
		case SelectPushChannels:
			return spref.getStringSet(settingsTab.name(), null);
		case GetCopiesOfSmsAndEmailNotifications:
			return spref.getBoolean(settingsTab.name(), false);
		case ReceiveNotifications:
			return spref.getBoolean(settingsTab.name(), true);
		case ShowAlarm:
			return spref.getBoolean(settingsTab.name(), true);
		case AlarmTag:
			return spref.getString(settingsTab.name(), context.getString(R.string.prefAlarmWordDefault));
		case AlarmSoundSilentMode:
			return spref.getBoolean(settingsTab.name(), false);
		case firstVariantAtInputVoiceMark:
			return spref.getBoolean(settingsTab.name(), true);
		case firstVariantAtHandlingByVoiceCommand:
			return spref.getBoolean(settingsTab.name(), true);
		case speakAloudNotifications:
			return spref.getBoolean(settingsTab.name(), false);

		default:
			return null;
		}
	}
	
	
/**
 * A value whose type does not match the case throws ClassCastException, and a null where a Boolean
 * is expected throws NullPointerException on unboxing. Tabs with no case, such as Deactivation,
 * fall to default and commit an empty edit.
 */
public void writeSettings(SettingsTabs settingsTab, Object option){
		
		SharedPreferences.Editor edit = spref.edit();
		
		switch (settingsTab) {
		case DirectoryPath:
			edit.putString(settingsTab.name(), (String) option);
			break;
			
		case Language:
			edit.putString(settingsTab.name(), (String) option);
			break;
		
		case LoginState: 
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case UseDefaultSystem:
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case DefaultSystem:
			edit.putString(settingsTab.name(), (String) option);
			break;
			
		case UseGprsNetwork:
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case UseGeolocation: 
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case UseNetworkForLocation: 
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case UseGPSForLocation:
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case AutomaticConnectToGate: 
			edit.putBoolean(settingsTab.name(), (Boolean)option);
			break;
			
		case Vibration:
			edit.putBoolean(settingsTab.name(), (Boolean)option); 
			break;
			
		case ActivationState:
			edit.putBoolean(settingsTab.name(), (Boolean)option); 
			break;
			
		case Delogin: 
			edit.putBoolean(settingsTab.name(), (Boolean)option); 
			break;
			
		case DeloginTimeout:
			edit.putString(settingsTab.name(), (String)option);	
			break;
			
		case StaticIPAddresGate:
			edit.putString(settingsTab.name(), (String)option); 
			break;
			
		case LastAutoDefinedGateIP:
			edit.putString(settingsTab.name(), (String) option);  
			break;
			
		case SSID:
			edit.putString(settingsTab.name(), (String) option); 
			break;
			
		case useDefaultConnection:
			edit.putBoolean(settingsTab.name(), (Boolean)option);  
			break;
			
		case UseGateConnection:
			edit.putBoolean(settingsTab.name(), (Boolean)option);  
			break;
			
		case UseServerConnection:
			edit.putBoolean(settingsTab.name(), (Boolean)option);  
			break;
			
		case UseGateConnectionManuallyByUser:
			edit.putBoolean(settingsTab.name(), (Boolean)option);  
			break;
			
		case UseServerConnectionManuallyByUser:
			edit.putBoolean(settingsTab.name(), (Boolean)option);  
			break;
			
		case GateIP:
			edit.putString(settingsTab.name(), (String)option); 
			break;
			
		case GPSTimeout:
			edit.putString(settingsTab.name(), (String)option);  
			break;
			
		// Must be Base64 text, because getSettings decodes it; for example, "AQI=" is read back as
		// the bytes {1, 2}.
		case FilePath:
			edit.putString(settingsTab.name(), (String)option);  
			break;
			
		case SelectPushChannels:
			edit.putStringSet(settingsTab.name(), (Set<String>)option);  
			break;
			
		case GetCopiesOfSmsAndEmailNotifications:
			edit.putBoolean(settingsTab.name(), (Boolean)option);  
			break;
			
		case ReceiveNotifications:
			edit.putBoolean(settingsTab.name(), (Boolean) option);
			break;
			
		case ShowAlarm:
			edit.putBoolean(settingsTab.name(), (Boolean) option);
			break;
			
		case AlarmTag:
			edit.putString(settingsTab.name(), (String) option);
			break;
			
		case AlarmSoundSilentMode:
			edit.putBoolean(settingsTab.name(), (Boolean) option);
			break;
			
		case firstVariantAtInputVoiceMark:
			edit.putBoolean(settingsTab.name(), (Boolean) option); 
			break;
		case firstVariantAtHandlingByVoiceCommand:
			edit.putBoolean(settingsTab.name(), (Boolean) option); 
			break;
			
		case speakAloudNotifications:
			edit.putBoolean(settingsTab.name(), (Boolean) option); 
			break;
		
		case ServerTimeout:
			edit.putString(settingsTab.name(), (String) option); 		
			break;
		
		case UpdateSystemTimeout:
			edit.putString(settingsTab.name(), (String) option); 
			break;
			
		default:
			break;
		}
		
		// commit writes to storage synchronously before it returns.
		edit.commit();
	}

	/**
	 * Decodes Base64 text; the empty-string check returns a zero-length array without calling
	 * decode. Malformed text makes Base64.decode throw IllegalArgumentException.
	 */
	private static byte[] parseString(String s){
		byte[] res = new byte[0];
		if (!s.equals(""))
			res = Base64.decode(s, Base64.DEFAULT);
		return res;
		
	}
	

}
