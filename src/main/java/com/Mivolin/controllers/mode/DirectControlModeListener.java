package com.Mivolin.controllers.mode;

/**
 * Listener для событий изменения режима прямого управления контроллером.
 */
public interface DirectControlModeListener
{
	/**
	 * Режим прямого управления изменён.
	 * @param type Новый режим.
	 */
	public void onDirectControlModeChanged(DirectControlModeType type);
}
