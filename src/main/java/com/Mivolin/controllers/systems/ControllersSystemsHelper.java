/*
 * Static helpers over a collection of controller systems. They generate and validate names, pick
 * free IDs, and look systems up by ID, by name, or by name plus password. They also build a
 * direct-control key from a password and check whether the phone's Wi-Fi is on, or is connecting
 * to, a controller of a system. Lookups walk the collection in iteration order and return the
 * first match or null.
 */
package com.Mivolin.controllers.systems;

import android.content.Context;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.network.ImWiFiManager;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.security.Security;
import com.Mivolin.utils.IDGenerator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

public class ControllersSystemsHelper
{
	private static final String TAG = "1m_ControllersSystemsHelper";
	private static final String TAG_LOG = "ControllersSystemsHelper ";
	
	
	/**
	 * Tries the default name followed by " 1", " 2" and so on, and returns the first one not in
	 * use. With a default D and systems named "D 1" and "D 3", it returns "D 2". The bare default
	 * is returned only after every index below Integer.MAX_VALUE is taken.
	 */
	public static String getNextFreeSystemName(Context context, Collection<ControllersSystem> systems)
	{
		String defaultName = context.getResources().getString(R.string.controllers_systems_default_name);
		
		for (int index = 1; index < Integer.MAX_VALUE; index++)
		{
			String tempName = defaultName + " " + index;
			
			if (!isSystemNameExistAlready(systems, tempName))
			{
				return tempName;
			}
		}
		
		return defaultName;
	}
	
	
	/**
	 * Names are compared with exact, case-sensitive equals, which is called on each system's name,
	 * so system names must be non-null.
	 */
	public static boolean isSystemNameExistAlready(Collection<ControllersSystem> systems, String systemName)
	{
		for (ControllersSystem system : systems)
		{
			if (system.getName().equals(systemName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Passes the set of IDs already in use to IDGenerator.getNewID and returns its result.
	 */
	public static int getNextSystemsId(Collection<ControllersSystem> systems)
	{
		return IDGenerator.getNewID(getOccupiedSystemsId(systems));
	}
	
	
	private static Set<Integer> getOccupiedSystemsId(Collection<ControllersSystem> systems)
	{
		Set<Integer> occupiedIds = new HashSet<Integer>();
		
		for (ControllersSystem system : systems)
		{
			occupiedIds.add(system.getId());
		}
		
		return occupiedIds;
	}
	
	
	/**
	 * Создание ключа для шифрования по паролю.
	 * @param password Пароль.
	 * @return Ключ или null при ошибке.
	 */
	public static SecretKey createSecretKeyByPassword(String password)
	{
		// An IOException from key generation is logged and swallowed, leaving the result null, so
		// callers must check it. Other exceptions propagate.
		SecretKey key = null;
		
		try
		{
			key = Security.generateSecretKeyForDirectControl(password);
		
		}
		catch (IOException e)
		{
			App.addLog(TAG_LOG + "onPasswordForRegistrationControllerInputted() IOException = " + e);
			e.printStackTrace();
		}
		
		return key;
	}
	
	
	public static boolean isSystemNameCorrect(Collection<ControllersSystem> systems, String systemName)
	{
		return isSystemNameFormatCorrect(systemName) && !isSystemNameExistAlready(systems, systemName);
	}


	/**
	 * The only format rule is a length above zero. A null name throws NullPointerException.
	 */
	public static boolean isSystemNameFormatCorrect(String systemName)
	{
		return systemName.length() > 0;
	}
	
	
	/**
	 * Both the name and the stored password must match with exact string equality. The first
	 * system matching both is returned, or null if none does.
	 */
	public static ControllersSystem verifySystem(Collection<ControllersSystem> systems, String systemName, String systemPassword)
	{
		for (ControllersSystem system : systems)
		{
			if (system.getName().equals(systemName) && system.getPassword().equals(systemPassword))
			{
				return system;
			}
		}
		
		return null;
	}
	
	
	public static ControllersSystem getSystemByName(Collection<ControllersSystem> systems, String systemName)
	{
		for (ControllersSystem system : systems)
		{
			if (system.getName().equals(systemName))
			{
				return system;
			}
		}
		
		return null;
	}
	
	
	public static ControllersSystem getSystemById(Collection<ControllersSystem> systems, int systemId)
	{
		for (ControllersSystem system : systems)
		{
			if (system.getId() == systemId)
			{
				return system;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Из указанных ссид получить любое, которого нет в списке для отсеивания.
	 * 
	 * @param ssids
	 * @param ssidsToSeparate
	 * @return
	 */
	public static String getSsidFromAvailable(Collection<String> ssids, Collection<String> ssidsToSeparate)
	{
		// Returns the first SSID, in iteration order, that is not in ssidsToSeparate. If ssids is
		// empty or every entry is excluded, it returns an empty string.
		for (String ssid : ssids)
		{
			if (!ssidsToSeparate.contains(ssid))
			{
				return ssid;
			}
		}
		
		return "";
	}
	
	
	/**
	 * Подключен ли телефон к точке доступа одного из контроллеров системы контроллеров.
	 * @param system Система контроллеров.
	 * @return
	 */
	public static boolean isConnectedToNetworkOfOneOfSystemController(ControllersSystem system)
	{
		// When Wi-Fi is unavailable or the system is null, returns false without reading the
		// system.
		if (NetworkManager.isWiFiAvailable(App.getContext()) && system != null)
		{
			String wiFiMac = NetworkManager.getWiFiBSSID(App.getContext());
			
			// This case counts as connected before any MAC is compared: an all-zero BSSID,
			// together with an empty SSID or one starting with the fixed prefix.
			if (wiFiMac.equals("00:00:00:00:00:00") && (NetworkManager.getWiFiSSID(App.getContext()).equals("") || NetworkManager.getWiFiSSID(App.getContext()).indexOf("STATION1M") == 0))
			{
				return true;
			}
			
			
    		// Otherwise the current BSSID must equal one of the system's controller MACs exactly,
    		// including letter case.
    		for (String mac : system.getControllersMac())
    		{
    			if (mac.equals(wiFiMac))
    			{
    				return true;
    			}
    		}
		}
		
		return false;
	}
	
	
	public static boolean isConnectingToNetworkOfOneOfSystemController(ControllersSystem system)
	{
		// Unlike the connected check, this one requires a non-null system. It asks the Wi-Fi
		// manager singleton about each controller MAC and stops at the first connection in
		// progress.
		for (String mac : system.getControllersMac())
		{
			if (ImWiFiManager.getInstance().isConnectingToMac(mac))
			{
				return true;
			}
		}
		
		return false;
	}
}
