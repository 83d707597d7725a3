/*
 * Hashtable of string attributes whose getters never return null: missing keys read as "",
 * getAttribute escapes the value for XML through StringUtil, and setAttribute refuses empty keys
 * and stores a null value as "" because Hashtable throws on null.
 */
package com.sollevel.sqm;

import com.sollevel.util.StringUtil;

import java.util.Hashtable;

public class SQMHashtable extends Hashtable<String,String> {
    
    
  public SQMRecord.SQM_ERR_CODE setAttribute(String key, String value) 
    {
        if (key == null || key.length() == 0)
            return (SQMRecord.SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS);
        else
        {
            super.put(key, (value == null) ? "" : value);
            return (SQMRecord.SQM_ERR_CODE.ERR_SUCCESS);
        }
    }

    public String getAttribute(String key)
    {
        return StringUtil.XmlEscape(getRawAttribute(key));
    }
    
    public String getRawAttribute(String key)
    {
        String val = (super.get(key));
        return (val == null) ? "" : val;
    }


}
