/*
 * Checks the framing helpers. CRC16 is tested against a known check value and across split
 * updates. Converter's little-endian conversions are tested signed and unsigned. MSGPacket_v1 must
 * reject a frame read under a session key other than the one it was made with.
 */
package com.Mivolin.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.Mivolin.DataFacade;
import com.Mivolin.protocols.MSGPacket_v1;
import com.Mivolin.security.Security;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CRC and the little-endian numbers that frame every packet to the server and the gate. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void crc16IsCcittWithInitFfff() {
        CRC16 crc = new CRC16();
        byte[] data = "123456789".getBytes();
        crc.update(data, 0, data.length);
        // The ASCII string 123456789 is the usual CRC check input, and CCITT with initial value
        // 0xFFFF gives 0x29B1 for it.
        assertEquals(0x29B1, crc.getValue());
        // Reset so the next comparison starts from the initial value, not from the state the check
        // string left.
        crc.reset();
        crc.update(new byte[] {(byte) 0xFE, (byte) 0x80}, 0, 2);
        CRC16 again = new CRC16();
        again.update(new byte[] {(byte) 0xFE}, 0, 1);
        again.update(new byte[] {(byte) 0x80}, 0, 1);
        assertEquals(again.getValue(), crc.getValue());
    }

    @Test
    public void numbersAreLittleEndianWithSignExtension() {
        // Only the low two bytes are kept, low byte first: 0x12345 gives 0x45, 0x23 and drops the
        // 0x1.
        assertArrayEquals(new byte[] {0x45, 0x23}, Converter.intToByteArray_2(0x12345, true));
        // The bytes FE FF read as 0xFFFE: signed, that sign-extends to -2; unsigned, it is 65534.
        assertEquals(-2, Converter.byteArrayToInt(new byte[] {(byte) 0xFE, (byte) 0xFF}, true));
        assertEquals(65534, Converter.byteArrayToInt(new byte[] {(byte) 0xFE, (byte) 0xFF}, false));
        assertEquals(-1000, Converter.byteArrayToInt(Converter.intToByteArray_4(-1000, true), true));
        assertEquals(-5L, Converter.byteArrayToLong(Converter.longToByteArray_8(-5L, true), true));
    }

    @Test
    public void aServerPacketUnderAnotherSessionKeyIsAnError() throws Exception {
        // DataFacade.security is set before any packet is made or read.
        DataFacade.security = new Security(null, false);
        byte[] frame = new MSGPacket_v1().makePacket(new SecretKeySpec(new byte[16], "AES"));
        byte[] otherKey = new byte[16];
        // The second key differs from the first in a single byte.
        otherKey[0] = 1;
        try {
            new MSGPacket_v1().readPacket(new ByteArrayInputStream(frame), new SecretKeySpec(otherKey, "AES"));
            fail("read as a valid packet");
        } catch (IOException expected) {
            // the connection thread drops the link on it
        }
    }
}
