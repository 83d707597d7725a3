/*
 * Checks whether a record counts as personal or provisioned, based on whether it carries a
 * non-empty directory id, against the configured payload.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtil;

public class ProvisionerCondition extends  AbstractFilterCondition
{

    /**
     * True only when the attribute exists and its value is non-empty, so a present but empty
     * directory id counts as absent.
     */
    private boolean isDirectoryValuePresent( SQMRecord record )
    {
        boolean isDirectoryPresent = false;

        /*
        * Getting the directory id from sqm attribute list.
        * */
        if ( record.containsAttribute( SqmFilterUtil.DIRECTORY_ID ))
        {
            if ( ! StringUtil.isNullOrEmpty( record.getAtrributeValue( SqmFilterUtil.DIRECTORY_ID ) ) )
                isDirectoryPresent = true;
        }
        return  isDirectoryPresent;
    }
    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecordType)
    {
        // Starts false, so an empty payload, the unknown criterion or any other text never
        // satisfies the condition.
        boolean isConditionSatisfied = false;

        String conditionPayload  = getConditionValue( );
        /*
        * A personal record has no directory id, a provisioned record has one.
        * */
        if ( !StringUtil.isNullOrEmpty( conditionPayload ))
        {
            // Payload comparison ignores case. For example, "Personal" passes for a record that
            // has no directory id.
            if ( conditionPayload.equalsIgnoreCase( SqmFilterUtil.PROVISONER_CRITERIA_PERSONAL ))
            {
                if ( !isDirectoryValuePresent( record ))
                    isConditionSatisfied  = true;
            }
            else if ( conditionPayload.equalsIgnoreCase( SqmFilterUtil.PROVISONER_CRITERIA_PROVISIONED ) )
            {
                if ( isDirectoryValuePresent( record ))
                    isConditionSatisfied  = true;
            }
        }

        return  isConditionSatisfied;
    }
}
