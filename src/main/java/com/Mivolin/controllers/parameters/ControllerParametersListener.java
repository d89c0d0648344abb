package com.Mivolin.controllers.parameters;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Map;

/**
 * Listener для событий изменения параметров контроллера.
 */
public interface ControllerParametersListener
{
	/**
	 * Изменились параметры в контроллере.
	 * @param device
	 * @param parameters Map: key - индекс параметра, value - новое значение параметра.
	 */
	public void onControllerParametersChanged(NetworkDevice device, Map<Byte, Integer> parameters);
	
	
	/**
	 * Изменились UI параметры в контроллере.
	 * @param device
	 * @param parameters Map: key - индекс параметра, value - новое значение параметра.
	 */
	public void onUiParametersChanged(NetworkDevice device, Map<Byte, String> parameters);
	
	
	/**
	 * Изменился alias контроллера.
	 * @param deviceMac
	 * @param aliasNewValue
	 */
	public void  onControllerAliasChanged(String deviceMac, String aliasNewValue);
}
