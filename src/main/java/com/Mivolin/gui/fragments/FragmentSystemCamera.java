package com.Mivolin.gui.fragments;

import android.support.v4.app.Fragment;

/**
 * Класс фрагование группируюший основные функции объектов камер
 */
public abstract class FragmentSystemCamera extends Fragment
{

	/**
	 * Устанавливает статус интернета (доступен или не доступен) в view
	 * @param status
	 */
	public abstract void setInetStatus(String status);
}
