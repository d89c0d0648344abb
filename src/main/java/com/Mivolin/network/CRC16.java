/*
 * Computes a running CRC-16 with polynomial 0x1021 and start value 0xFFFF across update calls
 * until reset.
 */
package com.Mivolin.network;

public class CRC16 {

    public int value = 0xFFFF;

    public void update(byte[] buf, int pos, int length) {
        for (int i = pos; i < pos + length; i++) {
            value ^= buf[i] << 8;
            for (int j = 0; j < 8; j++) {
                if ((value & 0x8000) != 0)
                    value = (value << 1) ^ 0x1021;
                else
                    value = value << 1;
            }
        }
        // Sign-extended and shifted-out bits stay above bit 15, so one final mask suffices.
        value &= 0xFFFF;
    }

    public void reset() {
        value = 0xFFFF;
    }

    public int getValue() {
        return value;
    }

}
