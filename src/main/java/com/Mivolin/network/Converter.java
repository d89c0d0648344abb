/*
 * Static helpers with no mutable state: endian packing of ints, longs and doubles to bytes and
 * back, hex and dotted-IP text to bytes and back, Analog channel scaling between stored values and
 * units, and string clean-ups. The byte readers always assume least significant byte first, so
 * they pair with the writers called with littleEndian true.
 */
package com.Mivolin.network;

import com.Mivolin.App;
import com.Mivolin.model.data.channels.Analog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class Converter {

    private final static String TAG_LOG = "Converter ";

    private static final char[] hexSymbolsArray = "0123456789ABCDEF".toCharArray();
    public final static String[] numbers = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Single-digit strings, used to test one-character substrings for digits.
     */
    public final static Set<String> numbersSet = new HashSet<>(Arrays.asList(numbers));

    /**
     * Assembles up to four bytes least significant first; when isSigned and the last byte's high
     * bit is set, it fills the upper bytes with 0xFF. Example: {0xFE, 0xFF} gives 65534 unsigned
     * and -2 signed. An empty array throws when isSigned.
     */
    public static int byteArrayToInt(byte[] bytes, boolean isSigned) {
        int s = 0;
        int i;
        for (i = 0; i < bytes.length; i++) {
            s += (bytes[i] & 0xff) << (i * 8);
        }
        if (isSigned) {
            if ((bytes[bytes.length - 1] & 0x80) == 0x80) {
                for (; i < 4; i++) {
                    s += (0xff) << (i * 8);
                }
                s--;
                s = ~s;
                s = -s;
            }
        }
        return s;
    }

    /**
     * Keeps the low 16 bits: 0x1234 gives {0x34, 0x12} little-endian and {0x12, 0x34} big-endian.
     */
    public static byte[] intToByteArray_2( final int i, boolean littleEndian ) {
        if( littleEndian ) {
            return new byte[] {
                    (byte) (i & 0xFF),
                    (byte) ((i >>> 8) & 0xFF)
            };
        }
        return new byte[] {
                (byte) ((i >>> 8) & 0xFF),
                (byte) (i & 0xFF)
        };
    }

    public static byte[] intToByteArray_4( final int i, boolean littleEndian ) {
        if( littleEndian ) {
            return new byte[] {
                    (byte) (i & 0xFF),
                    (byte) ((i >>> 8) & 0xFF),
                    (byte) ((i >>> 16) & 0xFF),
                    (byte) ((i >>> 24) & 0xFF)
            };
        }
        return new byte[] {
                (byte) ((i >>> 24) & 0xFF),
                (byte) ((i >>> 16) & 0xFF),
                (byte) ((i >>> 8) & 0xFF),
                (byte) (i & 0xFF)
        };
    }

    public static byte[] reverseByteArray(byte[] array) {

        byte[] reverceArray = new byte[array.length];
        for(int i = array.length - 1, j = 0; j < array.length; j++, i--) {
            reverceArray[j] = array[i];
        }

        return reverceArray;

    }

    /**
     * Long version of byteArrayToInt for up to eight bytes; casting to long before shifting keeps
     * shifts of 32 or more from wrapping.
     */
    public static long byteArrayToLong(byte[] bytes, boolean isSigned) {
        long s = 0;
        int i;
        for (i = 0; i < bytes.length; i++) {
            s += ((long) bytes[i] & 0xffL) << (8 * i);
        }
        if (isSigned) {
            if ((bytes[bytes.length - 1] & 0x80) == 0x80) {
                for (; i < 8; i++) {
                    s += ((long) 0xff) << (i * 8);
                }
                s--;
                s = ~s;
                s = -s;
            }
        }
        return s;
    }

    public static byte[] longToByteArray_8(final long l, final boolean littleEndian) {
        if (littleEndian) {
            return new byte[] {
                    (byte) (l & 0xFF),
                    (byte) ((l >>> 8) & 0xFF),
                    (byte) ((l >>> 16) & 0xFF),
                    (byte) ((l >>> 24) & 0xFF),
                    (byte) ((l >>> 32) & 0xFF),
                    (byte) ((l >>> 40) & 0xFF),
                    (byte) ((l >>> 48) & 0xFF),
                    (byte) ((l >>> 56) & 0xFF)
            };
        }
        return new byte[] {
                (byte) ((l >>> 56) & 0xFF),
                (byte) ((l >>> 48) & 0xFF),
                (byte) ((l >>> 40) & 0xFF),
                (byte) ((l >>> 32) & 0xFF),
                (byte) ((l >>> 24) & 0xFF),
                (byte) ((l >>> 16) & 0xFF),
                (byte) ((l >>> 8) & 0xFF),
                (byte) (l & 0xFF)
        };
    }

    /**
     * Reads raw IEEE 754 bits least significant byte first, inverting doubleToByteArray_8(d,
     * true); short arrays leave the upper bits zero.
     */
    public static double byteArrayToDouble(byte[] ba) {
        long lng = 0;

        for (int i = 0; i < ba.length; i++) {
            lng += ((long)ba[i]&0xffL) << (8 * i);
        }

        return Double.longBitsToDouble(lng);

    }

    public static byte[] doubleToByteArray_8(final double d, final boolean littleEndian) {
        long l = Double.doubleToRawLongBits(d);
        if (littleEndian) {
            return new byte[] {
                    (byte) (l & 0xFF),
                    (byte) ((l >>> 8) & 0xFF),
                    (byte) ((l >>> 16) & 0xFF),
                    (byte) ((l >>> 24) & 0xFF),
                    (byte) ((l >>> 32) & 0xFF),
                    (byte) ((l >>> 40) & 0xFF),
                    (byte) ((l >>> 48) & 0xFF),
                    (byte) ((l >>> 56) & 0xFF)
            };
        }
        return new byte[] {
                (byte) ((l >>> 56) & 0xFF),
                (byte) ((l >>> 48) & 0xFF),
                (byte) ((l >>> 40) & 0xFF),
                (byte) ((l >>> 32) & 0xFF),
                (byte) ((l >>> 24) & 0xFF),
                (byte) ((l >>> 16) & 0xFF),
                (byte) ((l >>> 8) & 0xFF),
                (byte) (l & 0xFF)
        };
    }

    /**
     * Two uppercase hex digits per byte, no separator; %X prints a negative Byte as unsigned, so
     * {0x0A, -1} gives "0AFF".
     */
    public static String byteArrayToString(byte[] bytes) {
        String str = "";
        for(int i = 0; i < bytes.length; i++) {
            str = str + String.format("%02X", bytes[i]);
        }
        return str;
    }

    /**
     * Computes (value + initialValue) / ratio, rounded half-up to the channel's decimal scale,
     * then clamps it to [minValue, maxValue]. Example: raw 30, initial 10, ratio 2 gives 20. A
     * null value returns 0.0 without clamping; a zero ratio makes divide throw
     * ArithmeticException.
     */
    public static Double dbValuesToUnits(Analog analog) {

        BigDecimal initialBD = new BigDecimal(analog.getInitialValue());

        if(analog.getValue() == null) {
            return 0.0d;
        }

        BigDecimal value = new BigDecimal(analog.getValue());
        int scale = getScaleForAnalogChannel(analog);
        BigDecimal ratioBD = new BigDecimal(analog.getRatio());

        Double dbConverted = value.add(initialBD).divide(ratioBD, scale, RoundingMode.HALF_UP).setScale(scale, RoundingMode.HALF_UP).doubleValue();

        if(dbConverted > analog.getMaxValue()) {
            dbConverted = analog.getMaxValue().doubleValue();
        } else if(dbConverted < analog.getMinValue()) {
            dbConverted = analog.getMinValue().doubleValue();
        }

        return dbConverted;

    }

    /**
     * Decimal places needed to show one step, from 0 to 5 because the step is rounded to five
     * decimals. Example: min 0, max 100, steps 200 gives 0.50000, which one shift makes whole, so
     * 1; a step of 10 gives 0. Zero steps throws ArithmeticException.
     */
    public static int getScaleForAnalogChannel(Analog analog) {

        if(analog == null) {
            return 0;
        }

        if(analog.getMinValue() == null) {
            return 0;
        }

        if(analog.getMaxValue() == null) {
            return 0;
        }

        BigDecimal minValue = new BigDecimal(analog.getMinValue());
        BigDecimal maxValue = new BigDecimal(analog.getMaxValue());
        BigDecimal steps = new BigDecimal(analog.getSteps());

        BigDecimal valueDiff = maxValue.subtract(minValue); // maxValue - minValue
        BigDecimal aE = valueDiff.divide(steps, 5, RoundingMode.HALF_UP); // разница между двумя ближайшими значениями, дБ

        // count decimal places needed to represent one step
        int differencePrecision = 0;
        // A step of zero or below exits at once; otherwise the loop stops when the value is whole
        // and at least 1.
        while(aE.doubleValue() > 0 && (aE.intValue() == 0 || !(aE.remainder(BigDecimal.ONE).doubleValue() <= 0))) {
            aE = aE.movePointRight(1);
            differencePrecision++;
        }

        return differencePrecision;

    }

    /**
     * Inverse of dbValuesToUnits: clamps the units first, then returns units * ratio -
     * initialValue with the fraction dropped by intValue. Example: 20 units, ratio 2, initial 10
     * gives 30, the raw value that dbValuesToUnits turns into 20.
     */
    public static int unitsToDbValues(Analog analog, double dbConverted) {

        if(dbConverted > analog.getMaxValue()) {
            dbConverted = analog.getMaxValue().doubleValue();
        } else if(dbConverted < analog.getMinValue()) {
            dbConverted = analog.getMinValue().doubleValue();
        }

        // valueOf uses the double's shortest decimal string, so 0.1 stays 0.1 rather than its
        // exact binary expansion.
        BigDecimal dbConvertedBD = BigDecimal.valueOf(dbConverted);
        BigDecimal initialValueBD = new BigDecimal(analog.getInitialValue());

        return dbConvertedBD.multiply(new BigDecimal(analog.getRatio())).subtract(initialValueBD).intValue();
    }

    /**
     * Three characters per byte including a trailing space, so {0x0A, -1} gives "0A FF ". A null
     * array is caught, logged and gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        try {
            char[] hexChars = new char[bytes.length * 3];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 3] = hexSymbolsArray[v >>> 4];
                hexChars[j * 3 + 1] = hexSymbolsArray[v & 0x0F];
                hexChars[j * 3 + 2] = ' ';
            }
            return new String(hexChars);
        } catch (Exception exc) {
            App.addLog(TAG_LOG + "bytesToHex() e = " + exc);
        }
        return "";
    }

    /**
     * Reads pairs of hex digits with no separators; an odd length throws
     * StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] byteArrayFromHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Spaces and colons are dropped first, so "0A:FF" and bytesToHex output both parse; an odd
     * digit count then returns an empty array instead of throwing.
     */
    public static byte[] getByteArrayFromString(String str) {

        str = str.replace(" ", "");
        str = str.replace(":", "");

        if(str.length() % 2 != 0) {
            return new byte[] {};
        }

        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Splits on the first three dots and casts each part to a byte, so a part over 255 wraps, e.g.
     * "300" becomes 44. A missing dot, a non-numeric part or text after a fourth dot is logged and
     * gives 0.0.0.0.
     */
    public static byte[] getIpByteArrayFromString(String ipInString) {
        try {
            byte[] ip = new byte[4];
            int firstDot = ipInString.indexOf('.');
            int secondDot = ipInString.indexOf('.', firstDot + 1);
            int thirdDot = ipInString.indexOf('.', secondDot + 1);
            ip[0] = (byte) Integer.parseInt(ipInString.substring(0, firstDot));
            ip[1] = (byte) Integer.parseInt(ipInString.substring(firstDot+1, secondDot));
            ip[2] = (byte) Integer.parseInt(ipInString.substring(secondDot+1, thirdDot));
            ip[3] = (byte) Integer.parseInt(ipInString.substring(thirdDot+1, ipInString.length()));
            return ip;
        } catch (Exception exc) {
            App.addLog(TAG_LOG + "getIpByteArrayFromString() return 0.0.0.0, because exception = " + exc);
        }
        return new byte[]{0, 0, 0, 0};
    }

    public static String getIpInStringFromByteArray(byte[] ip) {
        String ipInStr = "";
        for(int i = 0; i < 4; i++) {
            ipInStr += "." + (ip[i]&0xFF);
        }
        return ipInStr.substring(1);
    }

    public static ArrayList<String> stringsToLowerCase(ArrayList<String> strings) {
        ArrayList<String> stringsLowerCase = new ArrayList<>();
        for(String str : strings) {
            stringsLowerCase.add(str.toLowerCase());
        }
        return stringsLowerCase;
    }

    /**
     * Throws StringIndexOutOfBoundsException on an empty string.
     */
    public static String upperFirst(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1); //заглавная первая
    }

    /**
     * Collapses runs of the plain space character only; tabs inside the text stay.
     */
    public static String removeManySpaces(String str) {
        return str.trim().replaceAll(" +", " ");
    }

    /**
     * After collapsing, drops a space that follows a non-digit and precedes a digit. Example:
     * "Channel  12 dB" becomes "Channel12 dB"; in "A 1 2" only the first space goes, giving "A1
     * 2".
     */
    public static String removeManySpacesAndSpacesBetweenWordAndNumber(String str) {
        str = removeManySpaces(str);
        String result = "";
        for(int i = 0; i < str.length(); i++) {
            Character chr = str.charAt(i);
            if(chr.charValue() == ' ' && i != 0 && i != str.length() - 1) {
                String strBefore = str.substring(i - 1, i);
                String strAfter = str.substring(i + 1, i + 2);
                if(numbersSet.contains(strAfter) && !numbersSet.contains(strBefore)) {
                    continue;
                } else {
                    result += chr;
                }
            } else {
                result += chr;
            }
        }
        return result;
    }

    /**
     * Treats value as milliseconds since the epoch and formats it with the caller's DateFormat and
     * its time zone.
     */
    public static String getDateAndTimeFromLong(long value, DateFormat dateFormat) {

        return dateFormat.format(new Date(value));

    }


}
