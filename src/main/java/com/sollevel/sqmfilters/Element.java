package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;

/**
 * <p>Element
 * defines an xpath and logic which operates on the data present in that xpath.
 * The operation on the data is performed by Rule.</p>
 *
 *
 */
public class  Element
{
    private String mXpath;
    private ArrayList<Rule> mRules = new ArrayList<Rule>( );


    public void addRule( Rule rule )
    {
        mRules.add( rule );
    }
    public String getXpath( )
    {
        return mXpath;
    }

    public void setXpath( String xpath )
    {
        this.mXpath = xpath;
    }

    /*
    * transformNativeData method iterate through the mRules array and performs all the rules present in mRules array one by one.
    * It operates on the native SQM data.
    * */
    public void transformNativeData(SQMRecord record, String recordType, String subRecordType  )
    {
        String xpath = mXpath;
        if ( ! StringUtil.isNullOrEmpty( xpath ) )
        {
            /*
            * Get the element name from xpath and check if it contains anywhere in the sqm attribute list.
            * */
            if( !mRules.isEmpty( ) )
            {
                String recordElement = SqmFilterUtil.getElementNameFromXPath( xpath, recordType, subRecordType );
                if ( ! StringUtil.isNullOrEmpty( recordElement ))
                {

                    if (record.containsAttribute(recordElement)) {

                        /*
                        * Perform rules one by one.
                        * */
                        for (Rule rule : mRules) {
                            StringBuffer buffer = new StringBuffer();

                            if (rule.processFilter(record, buffer, recordType, subRecordType)) {
                                record.setAttribute(recordElement, buffer.toString());
                                /*
                                * If rule is of type discard or rule is executed successfully don't process the
                                * remaining rules.
                                * */
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
