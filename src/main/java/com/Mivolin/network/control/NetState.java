/*
 * Three network connection states: WiFi, GPRS, or disabled.
 */
package com.Mivolin.network.control;

public enum NetState {
	WiFi, GPRS, Disabled
}
