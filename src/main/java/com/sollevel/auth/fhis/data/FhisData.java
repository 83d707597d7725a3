/*
 * Holds a parsed FHIS configuration: a map from footprint regex to action id, a map from action id
 * to FhisAction, and the raw JSON text it came from. getRegexList gives the regexes, getActionId
 * maps one regex to an action id, and getFhisAction maps that id to its action.
 */
package com.sollevel.auth.fhis.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * FhisData class encapsulates all data from the fhis database
 */

public final class FhisData extends BaseFHISData implements Serializable
{
    private static final long serialVersionUID = 8455559387967920208L;
    private HashMap<String,String> mRegexMap;
    private HashMap<String,FhisAction> mActionMap;
    private String mRawData;

    public FhisData()
    {
        mRegexMap = new HashMap<String,String>();
        mActionMap = new HashMap<String,FhisAction>();
    }

    /**
     * Null ids are dropped and the first action stored for an id wins; a null action can still be
     * stored.
     */
    public void addActionData(String actionID, FhisAction action)
    {
        if (actionID != null && !mActionMap.containsKey(actionID))
        {
            mActionMap.put(actionID, action);
        }
    }

    /**
     * Produces concatenated "(key,value)" pairs in HashMap iteration order, which is not the
     * insertion order.
     */
    private String MapToString(HashMap<String,?> map)
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            builder.append("(" + entry.getKey());
            builder.append(",");
            builder.append(entry.getValue().toString() + ")");
        }
        return builder.toString();
    }

    public void addRegexData(String regex, String actionID)
    {
        if (regex != null && !mRegexMap.containsKey(regex))
        {
            mRegexMap.put(regex, actionID);
        }
    }

    public String getActionId(String regex)
    {
        return regex != null ? mRegexMap.get(regex) : null;
    }

    public FhisAction getFhisAction(String id)
    {
        return id != null ? mActionMap.get(id) : null;
    }

    public String getRawData()
    {
        return mRawData;
    }

    /**
     * Returns the map's live key view, so later additions show through it.
     */
    public Set<String> getRegexList()
    {
        return mRegexMap.keySet();
    }

    public void setRawData(String rawData)
    {
        mRawData = rawData;
    }

    @Override
    public String toString()
    {
        return "FhisData [mRegexMap=" + MapToString(mRegexMap) + ", mActionMap=" + MapToString(mActionMap) + "]";
    }

}
