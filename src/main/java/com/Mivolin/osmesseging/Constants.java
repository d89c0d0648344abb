package com.Mivolin.osmesseging;

import java.util.regex.Pattern;

public class Constants {

    /** One IPv4 part, 0-255, without leading zeros. */
    private static final String IP_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    /** Tails of a typed private address after its 3rd, 2nd and 1st part: each may stop early. */
    private static final String TAIL_3 = "(\\.(" + IP_PART + ")?)?";
    private static final String TAIL_2 = "(\\.(" + IP_PART + TAIL_3 + ")?)?";
    private static final String TAIL_1 = "(\\.(" + IP_PART + TAIL_2 + ")?)?";

    /** A complete IPv4 address. */
    public static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
            IP_PART + "(\\." + IP_PART + "){3}");

    /** IPv4 text while typing: up to four parts, any of them still empty ("", "192.168..1"). */
    public static final Pattern IP_ADDRESS_PATTERN_WITH_EMPTY_PART = Pattern.compile(
            "(" + IP_PART + ")?(\\.(" + IP_PART + ")?){0,3}");

    /** The first characters (up to 4) of a private address: 1, 10, 10., 10.5, 17, 172., 19, 192. */
    public static final Pattern PARTIAl_START_LOCAL_IP_ADDRESS = Pattern.compile(
            "1|1[079]|10\\.\\d?|172\\.?|192\\.?");

    /** A private address (10/8, 172.16/12, 192.168/16) typed up to any character. */
    public static final Pattern PARTIAl_LOCAL_IP_ADDRESS = Pattern.compile(
            "1|1[079]"
            + "|10" + TAIL_1
            + "|172(\\.((1[6-9]|2\\d|3[01])" + TAIL_2 + "|[123])?)?"
            + "|192(\\.(168" + TAIL_2 + "|16?)?)?");

    /** A complete private address: 10/8, 172.16/12 or 192.168/16. */
    public static final Pattern FULL_LOCAL_IP_ADDRESS = Pattern.compile(
            "10(\\." + IP_PART + "){3}"
            + "|172\\.(1[6-9]|2\\d|3[01])(\\." + IP_PART + "){2}"
            + "|192\\.168(\\." + IP_PART + "){2}");
}
