/*
 * Video stream screen; setInetStatus is accepted and ignored here.
 */
package com.Mivolin.gui.fragments;

/**
 * Фрагмент отображения видеопотока
 */
public class FragmentSystemCameraShowVideo extends FragmentSystemCamera
{

	public void setInetStatus(String status)
	{
	}
}
