/*
 * Maps each record type number from 0 to 37 to a new builder for that record class.
 * LteSignalRecord, MobileRecord and NetworkRecord get their builders here in fromJson and cast the
 * result to the concrete type. Each number's mapping must therefore match the number its caller
 * passes.
 */
package com.sollevel.demeter.record;

/**
 * Hands out a new builder for a record type number. Unknown numbers give null.
 */
public class RecordFactory {

    /**
     * Returns a new builder on every call, so callers never share one. Any number outside 0 to 37
     * reaches default and gives null, which a caller that casts and chains would turn into a
     * NullPointerException.
     */
    public static Record.Builder createBuilder(int recordType) {
        switch (recordType) {
            case 0:
                return new DeviceRecord.Builder();
            case 1:
                return new GeoRecord.Builder();
            case 2:
                return new ActiveRecord.Builder();
            case 3:
                return new AmIOnRecord.Builder();
            case 4:
                return new AmIOnAttemptsRecord.Builder();
            case 5:
                return new AssociationRecord.Builder();
            case 6:
                return new IPStackRecord.Builder();
            // 7 is the number NetworkRecord.fromJson passes and casts to NetworkRecord.Builder.
            case 7:
                return new NetworkRecord.Builder();
            case 8:
                return new PageSourceRecord.Builder();
            case 9:
                return new AuthRecord.Builder();
            case 10:
                return new AuthAttemptRecord.Builder();
            case 11:
                return new ActiveStartRecord.Builder();
            case 12:
                return new ScanRecord.Builder();
            case 13:
                return new ScanListRecord.Builder();
            case 14:
                return new InActiveRecord.Builder();
            case 15:
                return new GSMIdentityRecord.Builder();
            case 16:
                return new GSMSignalRecord.Builder();
            case 17:
                return new CdmaIdentityRecord.Builder();
            case 18:
                return new CDMASignalRecord.Builder();
            case 19:
                return new LteIdentityRecord.Builder();
            // 20 is the number LteSignalRecord.fromJson passes and casts to
            // LteSignalRecord.Builder.
            case 20:
                return new LteSignalRecord.Builder();
            case 21:
                return new WcdmaIdentityRecord.Builder();
            case 22:
                return new WcdmaSignalRecord.Builder();
            case 23:
                return new GSMRecord.Builder();
            case 24:
                return new LteRecord.Builder();
            case 25:
                return new WcdmaRecord.Builder();
            case 26:
                return new CDMARecord.Builder();
            // 27 is the number MobileRecord.fromJson passes; the builders for the four cell record
            // classes whose lists it holds sit at 23 to 26.
            case 27:
                return new MobileRecord.Builder();
            case 28:
                return new KronosResponseRecord.Builder();
            case 29:
                return new SpeedRecord.Builder();
            case 30:
                return new SessionRecord.Builder();
            case 31:
                return new UsageRecord.Builder();
            case 32:
                return new CellUsageRecord.Builder();
            case 33:
                return new WiFiUsageRecord.Builder();
            case 34:
                return new VpnRecord.Builder();
            case 35:
                return new FlightInfoRecord.Builder();
            case 36:
                return new GogoFlightInfoRecord.Builder();
            case 37:
                return new HeartBeatRecord.Builder();
            default:
                return null;
        }
    }
}
