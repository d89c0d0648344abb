package com.Mivolin.controllers.mode;

/**
 * Тип режима прямого управления.
 */
public enum DirectControlModeType
{
	/**
	 * Reordering these constants changes ordinal() values and values() order.
	 */
	Undefined,			// Не определен.
	
	Decrypt,			// Режим дешифрования.
	
	Encrypt,			// Режим шифрования.
}
