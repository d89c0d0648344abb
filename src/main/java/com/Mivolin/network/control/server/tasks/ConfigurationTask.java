/*
 * Sends command 0x47 with the given MD5 bytes and rebuilds the configuration that comes back in
 * numbered chunks. Each getResult call files the reply's data under its packet number, queues a
 * 0x48 acknowledgement with the packet number, the count and -1, and clears the reply. The last
 * packet number triggers joining the chunks and parsing them with ConfigurationManager. The atomic
 * counters let other threads read progress through getPacketsCount and getPacketsNumber, and any
 * rejected reply throws ConfigurationFailed after clearing needAnswer.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.configuration.ConfigurationManager;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

import java.util.concurrent.atomic.AtomicInteger;

public class ConfigurationTask extends NetworkTask<Configuration> {

    /**
     * Chunk slots, sized by the first valid reply's count and reused across calls.
     */
    Object[] datas = null;
    /**
     * Both counters are updated only after a chunk passes validation, so readers see the last
     * accepted chunk.
     */
    AtomicInteger packetsCount = new AtomicInteger(0);
    AtomicInteger packetNumber = new AtomicInteger(0);

    public int getPacketsCount() {
        return packetsCount.get();
    }

    public int getPacketsNumber() {
        return packetNumber.get();
    }

    public ConfigurationTask(byte[] md5) {

        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x47);
        msgPacketSend.setParameters(md5);
        setIn(msgPacketSend);
        setNeedAnswer(true);
        setCommandCode((byte) 0x47);
        setNeedAnswerToOut(true);
        setReadyAnswerToOut(false);

    }


    @Override
    public Configuration getResult() throws ConfigurationFailed {
        if (getOut() == null) {
            return null;
        }
        // A reply that still carries 0x47 as its command code is treated as a refusal, not as a
        // chunk.
        if (getOut().getCommandCode() == 0x47) {
            setNeedAnswer(false);
            throw new ConfigurationFailed();
        }
        int outPacketsCount = getOut().getPacketsCount();
        int outPacketNumber = getOut().getPacketNumber();
        // Example: count 3 with number 3 is rejected, and so is count 4 after the slots were sized
        // for 3.
        if (outPacketsCount <= 0 || outPacketNumber < 0 || outPacketNumber >= outPacketsCount
                || (datas != null && datas.length != outPacketsCount)) {
            setNeedAnswer(false);
            throw new ConfigurationFailed();
        }
        if (datas == null) {
            datas = new Object[outPacketsCount];
        }
        datas[getOut().getPacketNumber()] = getOut().getData();
        MSGPacket msgPacketSend = new MSGPacket_v1();
        msgPacketSend.setCommandCode((byte) 0x48);
        packetsCount.set(getOut().getPacketsCount());
        packetNumber.set(getOut().getPacketNumber());
        // Completion depends on the last packet number arriving, and any slot still empty at that
        // point fails the whole transfer.
        if (packetNumber.get() == packetsCount.get() - 1) {
            int fullSize = 0;
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] == null) {
                    setNeedAnswer(false);
                    throw new ConfigurationFailed();
                }
                fullSize += ((byte[]) datas[i]).length;
            }
            byte[] data = new byte[fullSize];
            int start = 0;
            for (int i = 0; i < datas.length; i++) {
                byte[] tmp = (byte[]) datas[i];
                System.arraycopy(tmp, 0, data, start, tmp.length);
                start += tmp.length;
                setNeedAnswer(false);
            }
            setTimeMarker(0);
            msgPacketSend.setParameters(getOut().getPacketNumber(), getOut().getPacketsCount(), (byte) -0x01);
            setIn(msgPacketSend);
            setReadyAnswerToOut(true);
            setNeedAnswer(false);
            setOut(null);
            return ConfigurationManager.getConfiguration(data);
        }
        msgPacketSend.setParameters(getOut().getPacketNumber(), getOut().getPacketsCount(), (byte) -0x01);
        setIn(msgPacketSend);
        setReadyAnswerToOut(true);
        // needAnswer stays true between chunks and becomes false only after the last one.
        setNeedAnswer(true);
        setOut(null);
        return null;
    }
}
