package com.sollevel.aid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Advertising id record as posted to the AID feed; toString gives its JSON, the field names being
 * the keys.
 */
class AidRecord
{
    /** device record */
    JsonObject dv;
    /** creation time in epoch millis */
    long t;
    /** advertising id */
    String id;
    /** limit ad tracking */
    boolean lat;
    /** record type */
    String ty;
    /** record version */
    String ver;
    /** client id */
    String cid;

    @Override
    public String toString()
    {
        return new Gson().toJson(this);
    }
}
