package com.Mivolin.controllers;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

/**
 * Listener для событий прямого управления контроллерами.
 */
public interface DirectControlListener
{
	/**
	 * Изменено значение канала устройству.
	 * @param device Устройство.
	 * @param channelNumber Номер канала.
	 * @param value Значение канала.
	 */
	public void onChannelValueChanged(NetworkDevice device, byte channelNumber, int value);
}
