/*
 * Checks whether a record's connection status fits the configured criterion, either inherited or
 * client initiated, with the criterion matched case-insensitively.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtil;

public class ConnectionCondition extends  AbstractFilterCondition
{
    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecordType)
    {
        // Starts true and is cleared by each failing branch, so an empty payload or a record
        // without connectionStatusCode fails.
        Boolean isConditionSatisfied = true;

        String conditionPayload  = getConditionValue( );
        if ( (!StringUtil.isNullOrEmpty( conditionPayload ) &&  record.containsAttribute( "connectionStatusCode" ) ) )
        {
            /*
            * Connection status code 14407 marks an inherited connection; any other code is client initiated.
            * */
            String connStateCode = record.getAtrributeValue( "connectionStatusCode" );

           // Any payload other than the two known criteria falls to the final else and fails. For
           // example, "inherited" with code "14400" gives false.
           if ( conditionPayload.equalsIgnoreCase( SqmFilterUtil.CONNECTION_CRITERIA_INHERITED ))
           {
               if ( ! connStateCode.equalsIgnoreCase( "14407" ) )
                   isConditionSatisfied = false;
           }
           else if ( conditionPayload.equalsIgnoreCase( SqmFilterUtil.CONNECTION_CRITERIA_CLIENT_INITIATED ) )
           {
                if( connStateCode.equalsIgnoreCase( "14407" ) )
                    isConditionSatisfied = false;
           }
           else
               isConditionSatisfied = false;
        }
        else
            isConditionSatisfied = false;

        return  isConditionSatisfied;
    }
}
