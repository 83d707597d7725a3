/*
 * Holds the configured condition text that each subclass reads through getConditionValue to decide
 * whether an SQMRecord matches.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;

public abstract class AbstractFilterCondition
{
    private String mConditionValue;

    public abstract boolean isConditionSatisfied( SQMRecord record, String subRecordType);

    public String getConditionValue( )
    {
        return mConditionValue;
    }

    public void setConditionValue( String conditionValue )
    {
        mConditionValue = conditionValue;
    }
}
