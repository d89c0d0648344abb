/*
 * Callback given each datagram the receiver reads, on a separate dispatch thread.
 */
package com.Mivolin.network.udp;

import java.net.DatagramPacket;

public interface ReceivingUDPDataListener {

    void onUDPDataReceived(DatagramPacket receivedPacket);
}
