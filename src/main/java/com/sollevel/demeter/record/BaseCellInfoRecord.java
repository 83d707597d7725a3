package com.sollevel.demeter.record;

/**
 * Common base of the per-technology cell records (GSM, LTE, WCDMA, CDMA), each made of an
 * identity part and a signal part and the age of the cell info.
 */
public abstract class BaseCellInfoRecord extends Record {

    /**
     * Nanoseconds since the cell info was taken.
     */
    protected long mAgeInNano;

    public BaseCellInfoRecord(Builder builder) {
        super(builder);
    }

    public static abstract class Builder extends Record.Builder {
    }
}
