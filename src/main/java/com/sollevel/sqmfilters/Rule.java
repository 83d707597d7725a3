package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * <p> Rule
 * defines a primitive operation which can be performed on the sqm data</p>
 *
 *
 */

public class  Rule
{
    private ArrayList<AbstractFilterCondition> mConditions = new ArrayList<AbstractFilterCondition>();
    private SqmFilterUtil.RuleType mType;
    private String mDataSource;
    private String mValue;
    private String mVisibility;
    private String TAG= "SqmFilter";

    private String TEXT_TO_APPEND_ENCRYPTED_DATA = "[E]";
    private String TEXT_TO_APPEND_HASH_DATA = "[H]";

    public void addConditions( AbstractFilterCondition condition )
    {
        mConditions.add( condition );
    }

    public void setConditions( ArrayList<AbstractFilterCondition> conditions )
    {
        this.mConditions = conditions;
    }

    public  SqmFilterUtil.RuleType getType( )
    {
        return mType;
    }

    public void setType( SqmFilterUtil.RuleType type )
    {
        this.mType = type;
    }


    public void setDataSource( String dataSource )
    {
        this.mDataSource = dataSource;
    }

    public void setValue( String sValue )
    {
        this.mValue = sValue;
    }

    public void setVisibility( String visibility )
    {
        this.mVisibility = visibility;
    }


    private String applyVisibility( String data ) {
        // analyze the visibility field: encrypted, hashed or plain

        String result = null;
        if ( StringUtil.isNullOrEmpty( data ) || StringUtil.isNullOrEmpty( mVisibility)) {

            // nothing to transform, keep the data as it is
            return data;

        } else if ( mVisibility.equalsIgnoreCase( SqmFilterUtil.VISIBILITY_TYPE_ENCRYPTED)) {

            try {
                String enccryptedData = EncryptionUtil.encryptDataUsingAESWithPasswordIV(data);
                // prefix the encrypted data
                result = TEXT_TO_APPEND_ENCRYPTED_DATA + enccryptedData;
            }catch ( NoSuchAlgorithmException e )
            {
                Log.i( TAG, e.getMessage( ) );
            }
        } else if ( mVisibility.equalsIgnoreCase( SqmFilterUtil.VISIBILITY_TYPE_HASHED)) {

            String hashedData = SqmFilterUtil.hashData( data );

            // append the HASHED_PREFIX
            result = TEXT_TO_APPEND_HASH_DATA  + hashedData;

        } else if ( mVisibility.equalsIgnoreCase( SqmFilterUtil.VISIBILITY_TYPE_PLAIN ))
            result = data;

        return result;
    }

    private boolean  getDataFromSource( SQMRecord record, String recordType, String subRecordType , StringBuffer buffer )
    {
        // analyze DataSource field
        // if the source is string, then replace the data with the static field value
        // elif the source is record, then find the element and get the data and replace it with that value

        if ( StringUtil.isNullOrEmpty( mDataSource ))
            return  false;

        if ( mDataSource.equalsIgnoreCase( SqmFilterUtil.DATA_SOURCE_TYPE_STATIC)) {
            Log.d( TAG, "DataSource=", SqmFilterUtil.DATA_SOURCE_TYPE_STATIC  );

            if (StringUtil.isNullOrEmpty( mValue ) )
                return  false;

            // Replace the attribute value with the static data provided in the Rule
            buffer.append(mValue);
            return true;

        } else if ( mDataSource.equalsIgnoreCase( SqmFilterUtil.DATA_SOURCE_TYPE_SQMELEMENT))  {


            Log.d( TAG, "DataSource=", SqmFilterUtil.DATA_SOURCE_TYPE_SQMELEMENT  );
            Log.d( TAG, "sourceAttributeName=", mValue   );

            if (StringUtil.isNullOrEmpty( mValue ) )
                return  false;

            String sourceAttributeName = SqmFilterUtil.getElementNameFromXPath( mValue, recordType, subRecordType );

            if ( StringUtil.isNullOrEmpty( sourceAttributeName ) )
                return false;

            if ( ! record.containsAttribute( sourceAttributeName ) )
                return false;

            String attributeValue = record.getAtrributeValue( sourceAttributeName );
            buffer.append( attributeValue );
            return true;
        }

        return  false;
    }

    private String  replaceData( SQMRecord record, String recordType, String subRecordType   )
    {
        /* Replaces the value with the source data. The source can be either a native SQM element
           ('sqmelement') or custom static data ('static'). */

        StringBuffer buffer = new StringBuffer(  );
        if ( getDataFromSource( record, recordType, subRecordType, buffer ) )
        {
            // apply the visibility if the data is present
            return applyVisibility( buffer.toString( ) );
        }

        return null;
    }


    /*************************************************************************
     * public methods
     *************************************************************************/


    /**
     * Invoked by the rules process method. This method check for all the conditions being satisfied or not.
     * @return true if every condition is satisfied
     */
    public boolean checkConditions(SQMRecord record, String subRecordType)
    {
        boolean isConditionStatisfied = true;

        /*
        *Iterating Condition array. If any condtion fails isConditionStatisfied will be returned with false.
        */
        for ( AbstractFilterCondition condition : mConditions )
        {
            /*
            *isConditionStatisfied will be set to false and also will not go for condition validation check as any condition does fail.
            *All the conditions needs to pass inorder to trigger a rule. Since after first failure we don't want to validate it and set isConditionStatisfied to false.
            */
            if ( isConditionStatisfied && condition.isConditionSatisfied( record , subRecordType ) )
            {
                isConditionStatisfied = true;
            }
            else
                isConditionStatisfied = false;
        }

        return  isConditionStatisfied;
    }


    /**
     * <p> This method parses over the Conditions array to get filter conditions and apply those conditions to data(Record).
     * After conditions validation is done, evaluates Rules per condition satisfication.
     * </p>
     */

    public boolean  processFilter( SQMRecord record, StringBuffer buffer, String recordType, String subRecordType    )
    {
        /*
        * Getting the 'condition' set for the record. Only when condition matches, that respective rule gets
        * processed.
        * */
        if( mConditions != null && mConditions.size() > 0 )
        {
            if( !checkConditions( record, subRecordType ) )
                return false;
        }
        /*
        * Depending on the data collection rule type ( discard / replace )apply the rule on the sqm data.
        * */
        if ( mType != null  )
        {
            if ( mType == SqmFilterUtil.RuleType.discard ) {

                buffer.append("");
                return  true;

            } else if ( mType == SqmFilterUtil.RuleType.replace ) {

                String result = replaceData(record, recordType, subRecordType);

                if ( result != null )
                {
                    buffer.append( result );
                    return  true;
                }
            }
        }
        return  false;

    }
}
