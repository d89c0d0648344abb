/*
 * Sends one UDP datagram per call, to the given IPv4 or IPv6 address on port 7780, from a socket
 * bound to UDPPacket.getMyPort(), the same port value the receiver binds. Each sendData call
 * creates and binds the socket, copies the content into a 2048-byte buffer, sends it, and closes
 * the socket in a finally block. Failures are logged and printed, not thrown, so callers get no
 * signal that nothing was sent.
 */
package com.Mivolin.network.udp;

import com.Mivolin.App;
import com.Mivolin.protocols.UDPPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSender {
    private static final String TAG_LOG = "UDPSender ";
    private static final String TAG = "1m_UDPSender";

    private static DatagramSocket socket;

    public static void sendData(byte[] hostIP, byte[] packetContent){
        App.printDebugLogToConsole(TAG, "sendData()");
        App.addLog(TAG_LOG + "sendData() start");
        createSocket();

        App.printDebugLogToConsole(TAG, "sendData() after createSocket()");

        // packetContent must be non-null and at most 2048 bytes. Longer content makes the
        // arraycopy throw IndexOutOfBoundsException, which the generic handler logs, and nothing
        // is sent.
        int arrayLength = packetContent.length;
        try
        {
            // hostIP holds raw address bytes: 4 for IPv4 or 16 for IPv6. Any other length raises
            // UnknownHostException, which is logged, and nothing is sent.
            InetAddress hostIPAddress = InetAddress.getByAddress(hostIP);

            // copy packet content into the send buffer
            byte[] addressBuff = new byte[2048];
            System.arraycopy(packetContent, 0,  addressBuff, 0, arrayLength);

            //sending our data
            DatagramPacket sendPacket =
                    new DatagramPacket(addressBuff, arrayLength, hostIPAddress, 7780);

            // If all 10 bind attempts failed, socket is null here. The NullPointerException lands
            // in the generic Exception handler and nothing is sent.
            socket.send(sendPacket);

            App.printDebugLogToConsole(TAG, "sendData() data has been sent");
            App.addLog(TAG_LOG + "sendData() data has been sent");
        }catch (SocketException e){
            App.printDebugLogToConsole(TAG, "sendData() SocketException = " + e);
            App.addLog(TAG_LOG + "sendData() SocketException = " + e);
            e.printStackTrace();
        } catch (UnknownHostException e) {
            App.printDebugLogToConsole(TAG, "sendData() UnknownHostException = " + e);
            App.addLog(TAG_LOG + "sendData() UnknownHostException = " + e);
            e.printStackTrace();
        } catch (IOException e) {
            App.printDebugLogToConsole(TAG, "sendData() IOException = " + e);
            App.addLog(TAG_LOG + "sendData() IOException = " + e);
            e.printStackTrace();
        }catch (Exception e){
            App.printDebugLogToConsole(TAG, "sendData() Exception = " + e);
            App.addLog(TAG_LOG + "sendData() Exception = " + e);
            e.printStackTrace();
        }finally {
            // Runs after success and after every caught failure, so no socket stays bound between
            // calls.
            closeSocket();
        }
    }//sendData

    /**
     * Up to 10 attempts, each closing the previous socket and setting reuse-address and broadcast
     * before bind. A SocketException triggers UDPPacket.recreateMyPort() before the next try, so
     * getMyPort() is read again; after 10 failures socket is left null.
     */
    private static void createSocket(){
        boolean socketCreated = false;
        int attempsToCreateSocket = 0;
        while (!socketCreated && attempsToCreateSocket < 10){
            attempsToCreateSocket++;
            try {
                closeSocket();
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(new InetSocketAddress(UDPPacket.getMyPort()));

                App.printDebugLogToConsole(TAG, "createSocket() socket has been created");
                socketCreated = true;
                App.printDebugLogToConsole(TAG, "createUDPSocket() udpSocket has been created");
                socketCreated = true;
            } catch (SocketException e) {
                App.addLog(TAG_LOG + "createSocket() SocketException  = " + e);
                UDPPacket.recreateMyPort();
                e.printStackTrace();
            }
        }
    }//createSocket

    /**
     * Nulling the field makes repeated calls harmless, which matters because createSocket calls
     * this before every attempt and sendData calls it again in finally.
     */
    private static void closeSocket(){
        // the socket is never connected, so close it whenever it exists
        if(socket != null){
            socket.close();
            socket = null;
        }
    }//closeSocket

}//class UDPSender
