package com.Mivolin.network.listeners;

/**
 * Listener interface.
 * All methods are triggered after connection behavior (there were only connection attempts).
 *
 * Methods:
 * onUDPConnectedAsClient(byte[] uid) - execute if we are connected to master as client.
 * onUDPConnectedAsMaster(byte[] uid) - execute if we are connected to client as master.
 * onUDPConnectionAsClientAttemptFailed(byte[] uid) - execute if the connection attempt as client failed.
 * onUDPConnectionAsMasterAttemptFailed(byte[] uid) - execute if the connection attempt as master failed.
 */
public interface UDPConnectionListener {
    /**
     * Method execute if we are connected to master as client.
     *
     * @param uid detected master UID.
     */
    void onUDPConnectedAsClient(byte[] uid);

    /**
     * Method execute if we are connected to client as master.
     *
     * @param uid detected client UID.
     */
    void onUDPConnectedAsMaster(byte[] uid);

    /**
     * Method execute if the connection attempt as client failed.
     *
     * @param uid master UID.
     */
    void onUDPConnectionAsClientAttemptFailed(byte[] uid);

    /**
     * Method execute if the connection attempt as master failed.
     *
     * @param uid client UID.
     */
    void onUDPConnectionAsMasterAttemptFailed(byte[] uid);
}
