package com.sollevel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for building JSON objects.
 */
public class JsonUtils
{
    private static final String TAG = "OM.JsonUtils";

    /**
     * Puts the value under the key and returns the same object. A null value leaves the key out; a
     * value JSONObject rejects (such as NaN) is logged and left out.
     */
    public static JSONObject setValue(JSONObject jsonObject, String key, Object value)
    {
        try
        {
            jsonObject.put(key, value);
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return jsonObject;
    }
}
