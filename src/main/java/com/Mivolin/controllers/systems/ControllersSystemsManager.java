/*
 * Process-wide singleton that owns the set of controller systems, the active system, one UI
 * callback and one system listener. Whenever the in-memory set is empty, it is reloaded from the
 * controllers database. Creating a system, renaming it, changing its password and adding
 * controllers are all written back to the database. Where a callback follows such a change, it
 * fires after the change is stored. Entering a system makes it active and stores its ID in the
 * default shared preferences. stop clears only the active system.
 */
package com.Mivolin.controllers.systems;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersDbManager;
import com.Mivolin.security.Security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * Менеджер систем управления контроллеров.
 */
public class ControllersSystemsManager
{
	private static final String TAG = "1m_ControllersSystemsManager";
	private static final String TAG_LOG = "ControllersSystemsManager ";
	
	
	/**
	 * getInstance keeps the context from its first call. Later calls return the same instance
	 * whatever context they pass.
	 */
	private static ControllersSystemsManager controllersSystemsManager;
	
	
	/**
	 * Used for the default shared preferences in saveSystemIdToPref.
	 */
	private Context context;
	
	/**
	 * Созданные пользователем системы управлениями контроллеров.
	 */
	private LinkedHashSet<ControllersSystem> systems = new LinkedHashSet<ControllersSystem>();
	
	/**
	 * Активная система управлениями контроллеров.
	 */
	private ControllersSystem activeSystem;
	
	
	/**
	 * Receives onSystemCreated. While it is null, creating a system notifies no UI.
	 */
	private ControllersSystemsUI ui;
	
	/**
	 * Listener для изменения систем управления контроллерами.
	 */
	private ControllersSystemListener systemListener;
	
    
    
    private ControllersSystemsManager(Context context)
    {
    	this.context = context;
    }
	
    
    public static ControllersSystemsManager getInstance(Context context)
    {
    	if (controllersSystemsManager == null)
    	{
    		controllersSystemsManager = new ControllersSystemsManager(context);
    	}
    	
    	return controllersSystemsManager;
    }
    
    
    /**
     * While no systems exist, every call re-reads the database. The returned set is the manager's
     * own field, so a caller's edits change the manager's state.
     */
    public LinkedHashSet<ControllersSystem> getSystems()
    {
    	if (systems.size() == 0) updateSystemsFromDb();
    	
    	return systems;
    }
    
    
    /**
     * Получить данные системы управления контроллеров по её идентификатору.
     * @param id Идентификатор системы.
     * @return Система.
     */
    public ControllersSystem getSystemById(int id)
    {
    	if (systems.size() == 0) updateSystemsFromDb();
    	
    	for (ControllersSystem controllersSystem : systems)
    	{
    		if (controllersSystem.getId() == id) return controllersSystem;
    	}
    	
    	return null;
    }
    
    
    /**
     * Получить данные системы управления контроллеров по её имени.
     * @param systemName Имя системы.
     * @return Система.
     */
    public ControllersSystem getSystemByName(String systemName)
    {
    	if (systems.size() == 0) updateSystemsFromDb();
    	
    	for (ControllersSystem controllersSystem : systems)
    	{
    		if (controllersSystem.getName().equals(systemName)) return controllersSystem;
    	}
    	
    	return null;
    }
    
    
	private void updateSystemsFromDb()
	{
		// The field is reassigned rather than refilled, so a caller holding a set from an earlier
		// getSystems call keeps that earlier reference.
		systems = ControllersDbManager.getInstance().getAllSystemsOfDirectControl();
	}
	
	
	/**
	 * Writes back the whole set, not a single system.
	 */
	private void saveSystemsInDb()
	{
		ControllersDbManager.getInstance().saveSystemsOfDirectControl(systems);
	}
    
	
	/**
	 * Создана новая система управления.
	 * 
	 * @param systemName Имя системы управления.
	 * @param systemPassword Пароль системы управления.
	 */
	public void onSystemCreated(String systemName, String systemPassword)
	{
		App.printDebugLogToConsole(TAG, "onSystemCreated() systemName = " + systemName);
		
		
		if (systems.size() == 0) updateSystemsFromDb();
		
		
		// The new ID is chosen from the IDs currently loaded. The reload above must run first, or
		// an ID already stored could be handed out again.
		int systemId = ControllersSystemsHelper.getNextSystemsId(systems);
		
		SecretKey secretKey = ControllersSystemsHelper.createSecretKeyByPassword(systemPassword);
		
		// If key creation failed, no system is created: nothing is saved and the UI is not called.
		if (secretKey != null)
		{
    		ControllersSystem controllersSystem = new ControllersSystem(systemId, systemName, secretKey);
    		// The password is kept on the system alongside the derived key, because
    		// ControllersSystemsHelper.verifySystem compares against the stored password.
    		controllersSystem.setPassword(systemPassword);
    		
    		// Insertion order is kept, so a new system appears last in getSystems and
    		// getAllSystemsName.
    		systems.add(controllersSystem);
    		
    		saveSystemsInDb();
    		
    		
    		if (ui != null) ui.onSystemCreated(controllersSystem);
		}
	}
	
	
	/**
	 * На UI вошли в систему управления контроллерами.
	 * 
	 * @param systemId Идентификатор системы.
	 */
	public void onEnteredInSystem(int systemId)
	{
		App.printDebugLogToConsole(TAG, "onEnteredInSystem() systemId = " + systemId + ", activeSystemId = " + (activeSystem == null ? "null" : activeSystem.getId()));
		
		
		// Entering the already active system returns here, so no preference write or listener
		// event repeats.
		if (activeSystem != null && activeSystem.getId() == systemId) return;
		
		
		if (systems.size() == 0) updateSystemsFromDb();
		
		
		// activeSystem is overwritten even when the ID is not found. An unknown ID therefore
		// clears the active system without notifying the listener or touching preferences.
		activeSystem = ControllersSystemsHelper.getSystemById(systems, systemId);
		
		if (activeSystem != null)
		{
			saveSystemIdToPref(systemId);
			
			if (systemListener != null) systemListener.onActiveSystemChanged(activeSystem);
		}
	}
	
	
	private void saveSystemIdToPref(int systemId)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("controllers_direct_control_system_id", systemId);
		
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}
	
	
	public void changeSystemName(int systemId, String newSystemName)
	{
		App.printDebugLogToConsole(TAG, "changeSystemName() systemId = " + systemId + ", newSystemName = " + newSystemName);
		
		// Goes through getSystemById, so an empty set is reloaded first, and an unknown ID makes
		// the call do nothing.
		ControllersSystem system = getSystemById(systemId);
		
		if (system == null) return;
		
		system.setName(newSystemName);
		
		// Renaming saves the whole set and fires no listener event.
		saveSystemsInDb();
	}
	
	
	/**
	 * Пользователь сменил пароль системы управления контроллерами
	 */
	public void changeSystemPassword(int systemId, String newPassword)
	{
		App.printDebugLogToConsole(TAG, "onSystemPasswordChanged() systemId = " + systemId);
		
		ControllersSystem system = getSystemById(systemId);
		
		if (system == null) return;
		
		
		SecretKey secretKey = null;
		
		// If an IOException occurs, secretKey stays null and the system keeps its old password and
		// key.
		try
		{
			secretKey = Security.generateSecretKeyForDirectControl(newPassword);
		
		}
		catch (IOException e)
		{
			App.addLog(TAG_LOG + "onSystemPasswordChanged() IOException = " + e);
			e.printStackTrace();
		}
		
		if (secretKey != null)
		{
			App.printDebugLogToConsole(TAG, "onSystemPasswordChanged() key = " + secretKey);
			
			
			system.setPassword(newPassword);
			system.setSecretKey(secretKey);
			
			// Only this system's record is updated, whereas creation and renaming save the whole
			// set.
			ControllersDbManager.getInstance().updateSystemOfDirectControl(system);
			
			
			if (systemListener != null) systemListener.onSystemPasswordChanged(system);
		}
	}
	
	
	public ControllersSystemsUI getUi()
	{
		return ui;
	}


	public void setUi(ControllersSystemsUI ui)
	{
		this.ui = ui;
	}
	
	
	/**
	 * Получить массив всех имён систем управления контроллерами. 
	 * @return Массив имён.
	 */
	public ArrayList<String> getAllSystemsName()
	{
		if (systems.size() == 0) updateSystemsFromDb();
		
		ArrayList<String> systemsName = new ArrayList<String>();
		
		for (ControllersSystem controllersSystem : systems)
		{
			systemsName.add(controllersSystem.getName());
		}
		
		return systemsName;
	}
	
	
	/**
	 * Получить массив идентификаторов всех систем управления контроллерами. 
	 * @return Массив идентификаторов.
	 */
	public Set<Integer> getAllSystemsIDs()
	{
		if (systems.size() == 0) updateSystemsFromDb();
		
		Set<Integer> systemsIDs = new HashSet<Integer>();
		
		for (ControllersSystem controllersSystem : systems)
		{
			systemsIDs.add(controllersSystem.getId());
		}
		
		return systemsIDs;
	}
	
	
	/**
	 * Получение активной системы управления контроллеров.
	 * @return Система.
	 */
	public ControllersSystem getActiveSystem()
	{
		return activeSystem;
	}
	
	
	public ControllersSystemListener getSystemListener()
	{
		return systemListener;
	}


	public void setSystemListener(ControllersSystemListener systemListener)
	{
	    App.printDebugLogToConsole(TAG, "setSystemListener() systemListener = " + systemListener);
	    
		this.systemListener = systemListener;
	}
	
	
	/**
     * Добавить контроллеры в систему контроллеров.
     * 
     * @param systemId Идентификатор системы контроллеров.
     * @param controllersMacs Список MACов контроллеров.
     */
    public void tryAddControllersToSystem(int systemId, Collection<String> controllersMacs)
    {
    	App.printDebugLogToConsole(TAG, "tryAddControllersToSystem() systemId = " + systemId + ", controllersMacs.size = " + controllersMacs.size());
    	
    	
    	ControllersSystem system = getSystemById(systemId);
    	
    	App.printDebugLogToConsole(TAG, "tryAddControllersToSystem() system = " + system);
    	
    	if (system == null) return;
    	
    	
    	// Copying into an ordered set drops duplicates while keeping first-seen order; for
    	// example, [A, B, A] becomes [A, B].
    	LinkedHashSet<String> macs = new LinkedHashSet<String>();
    	macs.addAll(controllersMacs);
    	
    	system.addControllersMac(macs);
    	
    	ControllersDbManager.getInstance().updateSystemOfDirectControl(system);
		
		
    	App.printDebugLogToConsole(TAG, "tryAddControllersToSystem() systemListener = " + systemListener);
    	
    	
    	// The listener gets the caller's original collection, duplicates included, not the
    	// de-duplicated copy.
    	if (systemListener != null) systemListener.onTryAddControllersToSystem(system, controllersMacs);
    }

    
    /**
     * Удалить контроллеры из системы контроллеров.
     *  
     * @param system Система контроллеров.
     * @param controllersMacs Список MACов контроллеров.
     */
    public void removeControllersFromSystem(ControllersSystem system, Collection<String> controllersMacs)
    {
    	// Only checks that a system with this ID exists. No MACs are changed or saved here, and
    	// the listener gets the caller's system object rather than the one that was found.
    	ControllersSystem sys = getSystemById(system.getId());
    	if (sys == null) return;
    	
    	
    	if (systemListener != null) systemListener.onRemoveControllersFromSystem(system, controllersMacs);
    }
    
    
    /**
     * The loaded systems, UI and listener stay set. The next onEnteredInSystem call notifies the
     * listener again, even for the same ID.
     */
    public void stop()
    {
    	// Сбрасываем активную систему контроллеров.
    	activeSystem = null;
    }
}
