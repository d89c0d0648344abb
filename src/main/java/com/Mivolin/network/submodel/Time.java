/*
 * Immutable holder for a gate UID, a timestamp and start and end hour and minute values. The
 * constructor sets every field once, and the getters read them back.
 */
package com.Mivolin.network.submodel;

/**
 * Model class (pack of data - POJO object).
 */
public class Time {
    private final byte[] gateUID;
    private final long timeStamp;
    /**
     * The constructor takes hhStart, hhEnd, mmStart, mmEnd in that order (both hours, then both
     * minutes), so callers must not pass a start hour and minute followed by an end hour and
     * minute.
     */
    private final int hhStart;
    private final int hhEnd;
    private final int mmStart;
    private final int mmEnd;

    /**
     * Time class constructor (simple container of data - POJO object).
     *
     * @param gateUID   gate UID.
     */
    public Time(byte[] gateUID,
                long timeStamp,
                int hhStart,
                int hhEnd,
                int mmStart,
                int mmEnd) {
        // Only the array reference is stored, so later writes by the caller to that array show
        // through getGateUID().
        this.gateUID = gateUID;
        this.timeStamp = timeStamp;
        this.hhStart = hhStart;
        this.hhEnd = hhEnd;
        this.mmStart = mmStart;
        this.mmEnd = mmEnd;
    }

    public byte[] getGateUID() {
        return gateUID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getHhStart() {
        return hhStart;
    }

    public int getHhEnd() {
        return hhEnd;
    }

    public int getMmStart() {
        return mmStart;
    }

    public int getMmEnd() {
        return mmEnd;
    }
}// class
