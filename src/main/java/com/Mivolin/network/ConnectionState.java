/*
 * Enumerates the states a connection can be in, including failure.
 */
package com.Mivolin.network;

public enum ConnectionState {
    Unknown,
    Connecting,
    Connected,
    Failed
}
