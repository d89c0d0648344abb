/*
 * Serializable holder of a parameter's index, title and int value; setValue unboxes its Integer
 * argument, so passing null throws NullPointerException.
 */
package com.Mivolin.controllers.parameters;

import java.io.Serializable;

/**
 * Параметр контроллера. The value is 0 until set.
 */
public class ControllersParameter implements Serializable
{
	private int index;
	
	private String title;
	
	private int value;
	
	
	public ControllersParameter(int index, String title)
	{
		this.index = index;
		this.title = title;
	}
	
	
	public int getValue()
	{
		return value;
	}
	
	
	public void setValue(Integer value)
	{
		this.value = value;
	}
}
