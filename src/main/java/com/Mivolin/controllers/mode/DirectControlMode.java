/*
 * Holds the current direct-control mode, starting as Undefined. It notifies one optional listener
 * only when setType receives a mode different from the current one.
 */
package com.Mivolin.controllers.mode;

/**
 * Класс для определения текущего режима прямого управления.
 */
public class DirectControlMode
{
	private DirectControlModeType type = DirectControlModeType.Undefined;
	
	
	
	private DirectControlModeListener listener;
	
	
	
	public DirectControlModeType getType()
	{
		return type;
	}
	
	public void setType(DirectControlModeType type)
	{
		// A repeated mode sends no event.
		if (this.type != type)
		{
    		this.type = type;
    		
    		if (listener != null) listener.onDirectControlModeChanged(type);
		}
	}


	public void setListener(DirectControlModeListener listener)
	{
		this.listener = listener;
	}
	
	public void removeListener()
	{
		this.listener = null;
	}
}
