package com.Mivolin.gate;

import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.Mivolin.App;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * The gate connection's failure paths: no answer to the join, an answer to the join the handshake
 * cannot use, and a gate that stops answering: each ends the gate connection or its attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class GateFailuresTest {

    @Test
    public void noAnswerAnUnusableAnswerAndAGateThatStopsAnsweringEndTheGateConnection() throws Exception {
        ServerStandIn server = Flows.startServer();
        try {
            // no gate answers the join: the attempt ends, and the app tries again while the user wants the system
            Host host = Flows.launch();
            Flows.activate(host);
            Flows.login(host, false);
            GateSteps.waitGateNotFound(host);

            // a gate answers the join without a certificate: each attempt ends (it used to wait for ever), the
            // found address is joined again, then the next try starts over
            AtomicInteger joins = new AtomicInteger();
            DatagramSocket gateWithoutCertificate = answerJoinsWithoutCertificate(joins);
            try {
                Flows.waitUntil(host, 60000, () -> joins.get() >= 6, "joins after an unusable answer");
                assertFalse(App.isConnectedToSystemByGate());
            } finally {
                gateWithoutCertificate.close();
            }

            // the gate is there: a try connects; then it stops answering: a change is resent, then the link is dropped
            GateStandIn gate = GateSteps.startGate();
            try {
                Flows.waitUntil(host, 60000, App::isConnectedToSystemByGate, "connected by the gate");
            } finally {
                gate.stop();
            }
            GateSteps.openGroup(host, "Living room");
            GateSteps.tap(host, GateSteps.part(GateSteps.row(host, "Socket"), "LeftPart", 0));
            Flows.waitUntil(host, 40000, () -> !App.isConnectedToSystemByGate(), "the gate connection dropped");
        } finally {
            server.stop();
        }
    }

    /** A "gate" on UDP 7780 answering each join with a session-key frame that holds no certificate. */
    private static DatagramSocket answerJoinsWithoutCertificate(AtomicInteger joins) throws Exception {
        byte[] gateId = Flows.data().gateId;
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(GateStandIn.PORT));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (p.getLength() >= 27 && buf[0] == (byte) 0xFE && buf[1] == 1 && buf[2] == 2) {
                        joins.incrementAndGet();
                        byte[] answer = frame(gateId, "not a certificate".getBytes());
                        socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return socket;
    }

    /** FE, type 2 (session key), sender 1 (gate), UID, length, payload, CRC-16/CCITT (0x1021, start 0xFFFF), little-endian. */
    private static byte[] frame(byte[] uid, byte[] payload) {
        byte[] f = new byte[25 + payload.length + 2];
        f[0] = (byte) 0xFE;
        f[1] = 2;
        f[2] = 1;
        System.arraycopy(uid, 0, f, 3, 20);
        f[23] = (byte) payload.length;
        f[24] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 25, payload.length);
        int crc = 0xFFFF;
        for (byte b : Arrays.copyOf(f, 25 + payload.length)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        f[25 + payload.length] = (byte) crc;
        f[26 + payload.length] = (byte) (crc >> 8);
        return f;
    }
}
