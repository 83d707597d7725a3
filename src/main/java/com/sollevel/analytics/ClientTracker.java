package com.sollevel.analytics;

import android.app.Activity;
import android.content.Context;

import com.sollevel.util.Log;

import java.util.Map;

/**
 * Tracking interface that logs information about user interaction with the application.
 */
public class ClientTracker {
    private static String TAG = "OM.ClientTracker";
    /**
     * Static, so each new ClientTracker replaces the context seen by all instances.
     */
    protected static Context mContext;
    private Logger mLog;
    
    /**
     * @param context
     */
    public ClientTracker(Context context, boolean enablePartner) 
    {
        mContext = context;
        mLog = new AnalyticsLogger();
    }

    /**
     * @param activity
     */
    public void sendActivityStart(Activity activity) {

    }

    /**
     * @param activity
     */
    public void sendActivityStop(Activity activity) {

    }
    
    /**
     * @param screenName
     */
    public void sendScreenView(String screenName)
    {
        mLog.info(TAG, "screen name:", screenName);
    }

    /**
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void sendEvent(String category, String action, String label, Long value)
    {
        // value is string-concatenated, so a null Long prints as "value:null".
        mLog.info(TAG, "Event, category:", category, "action:", action, "label:", label, "value:"+ value);
    }
    
    /**
     * @param dimensionIndex
     * @param dimensionValue
     */
    public void sendCustomDimension(int dimensionIndex, String dimensionValue)
    {
        mLog.info(TAG, "custom dimension:"+dimensionIndex, "=", dimensionValue);
    }

    /**
     * 
     * @param dimensions
     *            Hash map of custom dimension Key and Value.
     */
    public void sendCustomDimension(final Map<Integer, String> dimensions) 
    {  
        // Only IllegalStateException from entry access is caught; a null map still throws.
        try 
        {
            for(Map.Entry<Integer, String> entry : dimensions.entrySet()) 
            {
                // String.valueOf turns a null key into "null".
                String key = String.valueOf(entry.getKey());
                String value = entry.getValue();
                mLog.info(TAG, "Custom Dimension, key:", key, "value:", value);
            }
        } 
        catch(IllegalStateException e) 
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * @param dimensionIndex
     * @param dimensionValue
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void sendCustomDimensionWithEvent(int dimensionIndex, String dimensionValue, String category, String action, String label, Long value)
    {
        mLog.info(TAG, "category:", category, "action:", action, "label:", label, "value:"+ value, "custom dimension:"+dimensionIndex, "=", dimensionValue);
    }
}
