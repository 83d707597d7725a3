package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtil;

/**
 * Satisfied when the record's sub type is the application type named by the condition (rop or
 * vpn).
 */
public class ApplicationCondition extends AbstractFilterCondition
{
    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecordType)
    {
        String conditionPayload = getConditionValue( );
        return !StringUtil.isNullOrEmpty( conditionPayload ) && conditionPayload.equalsIgnoreCase( subRecordType );
    }
}
