/*
 * Captures one association step: start and end timestamps, a result code string, an optional
 * nested IP stack record and a signal strength, written under st, ips, et, rc and ss. The
 * Builder's default signal strength of -130 marks it as unset, and getJSONObject skips ss for that
 * value.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociationRecord extends Record {

    private static final String TAG = "OM.AssociationRecord";

    private String mResultCode;
    private IPStackRecord mIPStackRec;
    private int mSignalStrength;

    public AssociationRecord(Builder builder) {
        super(builder);
        mIPStackRec = builder.mIPStackRec;
        mResultCode = builder.mResultCode;
        mSignalStrength = builder.mSignalStrength;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("st",
                    mStartTimeStamp);
            if (mIPStackRec != null) {
                jsonObject.put("ips",
                        mIPStackRec.getJSONObject());
            }
            jsonObject.put("et",
                    mEndTimeStamp);
            // A null result code goes straight to put, and with org.json a null value removes the
            // key rather than writing null.
            jsonObject.put("rc",
                    mResultCode);
            // Same -130 value as the Builder default, so a real reading of exactly -130 is also
            // dropped.
            if (mSignalStrength != -130) {
                jsonObject.put("ss", mSignalStrength);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private IPStackRecord mIPStackRec;
        private String mResultCode;
        private int mSignalStrength = -130;

        public Builder addIPStack(IPStackRecord IPStackrec) {
            mIPStackRec = IPStackrec;
            return this;
        }

        public Builder addResultCode(String result) {
            mResultCode = result;
            return this;
        }

        public Builder addSignalStrength(int sstrength) {
            mSignalStrength = sstrength;
            return this;
        }

        @Override
        public AssociationRecord build() {
            return new AssociationRecord(this);
        }
    }
}
