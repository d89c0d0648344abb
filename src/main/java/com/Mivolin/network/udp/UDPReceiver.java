/*
 * UDPReceiver is a process-wide receiver that reads UDP datagrams on one port and fans each one
 * out to registered listeners. Adding the first listener starts a ReceivingThread, which binds a
 * socket on UDPPacket.getMyPort() and loops, reading into a fresh 2048-byte buffer each time. Each
 * datagram is handed to every listener on a new daemon thread. Removing the last listener closes
 * the socket, which ends the loop. The receivingDataWorking flag records whether a thread should
 * be running, and the socket field is shared between callers and the receiving thread.
 */
package com.Mivolin.network.udp;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.protocols.UDPPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UDPReceiver {
    private static final String TAG_LOG = "UDPReceiver ";
    private static final String TAG = "1m_UDPReceiver";

    private static UDPReceiver udpReceiver;
    private Set<ReceivingUDPDataListener> listeners;
    /**
     * This concurrent map backs the listener set, so a dispatch thread can iterate it while other
     * threads add or remove listeners without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<ReceivingUDPDataListener, Boolean> listenersMap = new ConcurrentHashMap<>();
    /**
     * The flag is set true when a thread is started. It goes back to false when the thread is
     * stopped or when socket creation gives up, so the next addReceivingDataListener starts a new
     * thread.
     */
    private AtomicBoolean receivingDataWorking;
    private DatagramSocket socket;

    private UDPReceiver() {
        init();
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still build only one instance.
     */
    public static synchronized UDPReceiver getInstance() {
        if (udpReceiver == null) {
            udpReceiver = new UDPReceiver();
        }
        return udpReceiver;
    }

    private void init() {
        App.printDebugLogToConsole(TAG, "init()");
        // Set semantics over the map keys: adding the same listener twice keeps one entry, and one
        // remove call drops it.
        listeners = Collections.newSetFromMap(listenersMap);
        receivingDataWorking = new AtomicBoolean(false);
    }

    public void addReceivingDataListener(ReceivingUDPDataListener listener) {
        listeners.add(listener);
        App.addLog(TAG_LOG + "addReceivingDataListener() " +
                "added listener = " + listener + ", listeners.size = " + listeners.size() + "");

        // A thread starts only when none is flagged as running; later listeners just join the set
        // that the running thread's dispatch iterates.
        if(!receivingDataWorking.get()) {
            startReceivingThread();
        }
    }

    private void startReceivingThread() {
        App.addLog(TAG_LOG + "startReceivingThread()");
        receivingDataWorking.set(true);
        new ReceivingThread().start();
    }

    public void removeReceivingDataListener(ReceivingUDPDataListener listener) {
        listeners.remove(listener);
        App.addLog(TAG_LOG + "removeReceivingDataListener() " +
                "still left " + listeners.size() + (listeners.size() == 1 ? " listener" : " listeners"));

        // Reaching zero listeners closes the socket. This makes a blocked receive throw, and the
        // thread then leaves its loop.
        if(listeners.size() == 0) {
            stopReceivingThread();
        }
    }

    private void stopReceivingThread() {
        App.addLog(TAG_LOG + "stopReceivingThread() call closeSocket()");
        // The socket is closed before the flag is cleared, so a listener added right after sees
        // "not working" only once the old socket is gone.
        closeSocket();
        receivingDataWorking.set(false);
    }

    private void createSocket(){
        App.addLog(TAG_LOG + "createSocket()");

        // A bound socket left in the field is reused. closeSocket sets the field to null, so a
        // closed socket is never found here.
        if(socket != null && socket.isBound()){
            App.addLog(TAG_LOG + "createSocket() socket is created and bound already");
            return;
        }

        App.addLog(TAG_LOG + "createSocket() call closeSocket()");
        closeSocket();

        boolean socketCreated = false;
        int attempsToCreateSocket = 0;
        // Up to 10 attempts are made. Each failure closes the partial socket and calls
        // UDPPacket.recreateMyPort() before the next try, so the port value read by getMyPort() is
        // re-read. If all 10 fail, the socket stays null and ReceivingThread clears the flag and
        // returns.
        while (!socketCreated && attempsToCreateSocket < 10){
            attempsToCreateSocket++;
            try {
                // The socket is created unbound (null address) so that reuse-address and broadcast
                // can be set before bind; setting SO_REUSEADDR after binding has no defined
                // effect.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);

                App.addLog(TAG_LOG + "createSocket() UDPPacket.getRandomPort() = " + UDPPacket.getMyPort());
                // InetSocketAddress(port) binds the wildcard address, so datagrams arriving on any
                // local interface at that port are received.
                socket.bind(new InetSocketAddress(UDPPacket.getMyPort()));

                socketCreated = true;

                App.addLog(TAG_LOG + "createSocket() udpSocket has been created");
                socketCreated = true;
            } catch (Exception e) {
                App.addLog(TAG_LOG + "createSocket() Exception  = " + e);
                closeSocket();
                UDPPacket.recreateMyPort();
            }
        }
    }

    /**
     * Returns true only for a non-null, open and bound socket; any exception from the checks
     * counts as false.
     */
    public boolean isSocketCreated(){
        boolean toReturn = false;
        try {
            if(socket != null && !socket.isClosed() && socket.isBound()){
                toReturn = true;
            }
        }catch(Exception e){
            App.addLog(TAG_LOG + "isSocketCreated() Exception = " + e);
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Synchronized on the receiver instance, so a close from a caller thread and the cleanup
     * inside createSocket on the receiving thread do not interleave. Nulling the field makes the
     * next createSocket build a new socket.
     */
    private synchronized void closeSocket(){
        if(socket != null){
            try {
                socket.close();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "closeSocket() Exception = " + e);
            }
            socket = null;
        }
        App.addLog(TAG_LOG + "closeSocket() finish");
    }

    /**
     * The current socket is closed first, ending the old thread's loop. A new ReceivingThread is
     * then started after a 100 ms pause on a daemon thread, so this method returns at once.
     */
    public void restartReceivingThread() {
        App.addLog(TAG_LOG + "restartReceivingThread()     ");
        stopReceivingThread();
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startReceivingThread();
            }
        }).start();
    }

    /**
     * ReceivingThread keeps its own reference (mySocket) to the socket it read, so its loop keeps
     * reading that socket even after the shared field is nulled or replaced.
     */
    private class ReceivingThread extends DaemonThread implements Runnable {
        private boolean work;
        private DatagramSocket mySocket;

        ReceivingThread(){
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            createSocket();
            mySocket = socket;
            // createSocket leaves the field null only after all 10 bind attempts fail; clearing
            // the flag lets a later addReceivingDataListener try again.
            if (mySocket == null) {
                App.addLog(TAG_LOG + "ReceivingThread hash = " + this.hashCode() + " socket has not been created");
                receivingDataWorking.set(false);
                return;
            }

            // Polls every 10 ms until bound. createSocket stores a socket only after bind
            // succeeds, so this normally passes at once.
            while (!mySocket.isBound()){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            App.addLog(TAG_LOG + "ReceivingThread hash = " + this.hashCode() + " socket has been bound");
            work = true;

            // The loop ends when work is false. stopThisThread sets it when the socket is closed
            // or unbound, or when a receive throws.
            while (work){
                if(!mySocket.isClosed() && mySocket.isBound()){
                    DatagramPacket receivedPacket = receivePacketData();
                    App.addLog(TAG_LOG + "ReceivingThread data has been received, ip = " + receivedPacket.getAddress() + " work = " + work);
                    // After a failed receive the returned packet is empty and work is already
                    // false, so it is not dispatched. Example: a close during receive throws an
                    // IOException, work becomes false, the packet is skipped, and the loop exits
                    // after the 5 ms sleep.
                    if(work) {
                        handlePacketData(receivedPacket);
                    }
                } else {
                    stopThisThread();
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            App.addLog(TAG_LOG + "ReceivingThread hash = " + this.hashCode() + " stop work");
        }

        private DatagramPacket receivePacketData(){
            App.printDebugLogToConsole(TAG + hashCode(), "ReceivingThread receivePacketData() ");
            // prepare for receiving data
            byte[] receiveData = new byte[2048];
            final DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            try {
                mySocket.receive(receivePacket);
            } catch (IOException e) {
                App.addLog(TAG_LOG + "ReceivingThread receivePacketData() IOException = " + e);
                stopThisThread();
            } catch (NullPointerException e) {
                App.addLog(TAG_LOG + "ReceivingThread receivePacketData() NullPointerException = " + e);
                stopThisThread();
            }

            return receivePacket;
        }

        private void stopThisThread(){
            work = false;
        }

        private void handlePacketData(DatagramPacket packet) {
            sendDataToListeners(packet);
        }

        private void sendDataToListeners(final DatagramPacket receivePacket) {
            // Each packet gets its own daemon thread, so slow listeners do not hold up the receive
            // loop. Two packets can therefore reach listeners concurrently and not necessarily in
            // arrival order.
            new DaemonThread(new Runnable() {
                @Override
                public void run() {
                    // Each listener present in the set at iteration time is called once with the
                    // same packet object.
                    for (ReceivingUDPDataListener listener : listeners) {
                        listener.onUDPDataReceived(receivePacket);
                    }
                }
            }).start();
        }

    }//private class ReceivingThread extends DaemonThread implements Runnable {

}//class
