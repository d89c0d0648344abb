package com.Mivolin.controllers.systems;

import java.util.Collection;

/**
 * Listener для событий изменения параметров прямого управления.
 */
public interface ControllersSystemListener
{
	/**
	 * Изменена активная система управления контроллерами.
	 * 
	 * @param system
	 */
	public void onActiveSystemChanged(ControllersSystem system);
	
	/**
	 * Fired only after the new password and key are stored.
	 */
	public void onSystemPasswordChanged(ControllersSystem system);
	
	/**
	 * Receives the caller's collection as passed, duplicates included.
	 */
	public void onTryAddControllersToSystem(ControllersSystem system, Collection<String> controllersMacs);
	public void onRemoveControllersFromSystem(ControllersSystem system, Collection<String> controllersMacs);
}
