package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtil;

/**
 * Satisfied when the record's sub type is the media type named by the condition (wifi, mobile,
 * ethernet, dsl or dial).
 */
public class MediaCondition extends AbstractFilterCondition
{
    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecordType)
    {
        String conditionPayload = getConditionValue( );
        return !StringUtil.isNullOrEmpty( conditionPayload ) && conditionPayload.equalsIgnoreCase( subRecordType );
    }
}
