package com.Mivolin.network;

import com.Mivolin.security.Security;

/**
 * Byte helpers that read and write the most significant byte first. Callers reverse the
 * little-endian fields of a packet before reading them here.
 */
public final class Utils {

    /**
     * Low 16 bits, most significant first: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] intToByteArray(int value) {
        return Converter.intToByteArray_2(value, false);
    }

    /**
     * Unsigned, most significant first, up to 4 bytes.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return Converter.byteArrayToInt(Converter.reverseByteArray(bytes), false);
    }

    /**
     * Most significant first, up to 8 bytes.
     */
    public static long byteArrayToLong(byte[] bytes) {
        return Converter.byteArrayToLong(Converter.reverseByteArray(bytes), false);
    }

    /**
     * One byte per character, last character first.
     */
    public static byte[] strToReverseByteArray(String str) {
        return Converter.reverseByteArray(str.getBytes());
    }

    public static String byteArrayToReverseStr(byte[] bytes) {
        return new String(Converter.reverseByteArray(bytes));
    }

    /**
     * The password hash the server sends in its user data (0x45): SHA-1 of the UTF-8 text as 40
     * lowercase hex digits.
     */
    public static String getHash(String str) {
        return Security.makeSHA1Hash(str);
    }
}
