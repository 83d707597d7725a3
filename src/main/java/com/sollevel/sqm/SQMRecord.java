package com.sollevel.sqm;

import android.content.Context;

/**
 * A record that SQMDataCollector writes to disk: its attributes, its type and sub type (which
 * SQMFilters match on), its formatted text and where it goes.
 */
public interface SQMRecord
{
    enum SQM_ERR_CODE
    {
        ERR_SUCCESS,
        ERR_FAIL,
        ERR_FAIL_INVALID_INPUT_PARAMS
    }

    boolean appendFile();

    boolean containsAttribute(String name);

    String getAtrributeValue(String name);

    SQM_ERR_CODE setAttribute(String key, String value);

    String getFileName(Context context);

    String getFormattedRecord(Context context);

    String getSQMLogFileName(Context context);

    void setRecType(String recType);

    String getRecType();

    String getSubRecType();

    void setSubRecType(String subRecType);
}
