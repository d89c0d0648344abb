/*
 * Callback that ControllersSystemsManager invokes after a new system is saved.
 */
package com.Mivolin.controllers.systems;

public interface ControllersSystemsUI
{
	public void onSystemCreated(ControllersSystem system);
}
