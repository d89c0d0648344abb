/*
 * Camera list screen; setInetStatus is accepted and ignored here.
 */
package com.Mivolin.gui.fragments;

/**
 * Фрагмент список камер
 */
public class FragmentSystemCameraSelVideo extends FragmentSystemCamera
{

	public void setInetStatus(String status)
	{
	}

}
