/*
 * Carries an action type string and a JSON array of actions, and writes them under actionType and
 * actions. Instances can only be made through the nested Builder because the constructor is
 * private.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionRecord extends Record {
    private static final String TAG = "SMC.ActionRecord";

    private String mType;
    private JSONArray mAction;

    private ActionRecord(Builder builder) {
        super(builder);
        mType = builder.mType;
        mAction = builder.mAction;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("actionType", mType);
            jsonObj.put("actions", mAction);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }

        return jsonObj;
    }

    public static class Builder extends Record.Builder {
        private String mType;
        private JSONArray mAction;

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        /**
         * The array is kept by reference, so later changes the caller makes to it appear in the
         * serialized output.
         */
        public Builder setAction(JSONArray action) {
            mAction = action;
            return this;
        }

        @Override
        public ActionRecord build() {
            return new ActionRecord(this);
        }
    }
}
