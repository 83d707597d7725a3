package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;

import java.util.ArrayList;

public class Record
{
    private String mType;
    private String mCollect;
    private ArrayList<Rule> mRules = new ArrayList<Rule>( );
    private ArrayList<Element> mNativeElements = new ArrayList<Element>( );
    private ArrayList<Element> mCustomElements = new ArrayList<Element>( );


    public void addCustomElement( Element element )
    {
        mCustomElements.add( element );
    }

    public void setCustomElements( ArrayList<Element> customElements )
    {
        this.mCustomElements = customElements;
    }

    public void addNativeElements( Element element )
    {
        this.mNativeElements.add( element );
    }

    public void setNativeElements( ArrayList<Element> nativeElements )
    {
        this.mNativeElements = nativeElements;
    }

    public String getType( )
    {
        return mType;
    }

    public void setType( String type )
    {
        this.mType = type;
    }

    public String getCollect()
    {
        return mCollect;
    }

    public void setCollect( String collect )
    {
        this.mCollect = collect;
    }

    public ArrayList<Rule> getRules( )
    {
        return mRules;
    }

    public void setRules( ArrayList<Rule> rules )
    {
        this.mRules = rules;
    }

    public void addRule( Rule rule )
    {
        this.mRules.add( rule );
    }

    /**
     * applyFilter. Take the SQMRecord and perform the actions specified in Element class.
     *
     * @param sqmRecord The output sqm payload from the native java implementation of the SQM data collection
     */
    public void applyFilter( SQMRecord sqmRecord )
    {
        String recordType = mType;
        String subRecordType = sqmRecord.getSubRecType( );

        // Transform the native data (ex: conversion, anonymization, etc )
        for ( Element element : mNativeElements )
            element.transformNativeData( sqmRecord , recordType , subRecordType );
    }

    /**
     * Returns true when collection is switched off for this record, otherwise the result of
     * checking the conditions of the first discard rule.
     *
     */

    public boolean  isRecordingDisabled( SQMRecord record  )
    {
        // if the type is matched, check whether we are disabled the data collection using
        // the matching discard rule in the recordType
        boolean isRecordingDisabled = false;
        String subRecordType = record.getSubRecType();
        if ( mCollect != null && mCollect.equalsIgnoreCase( "no" ))
        {
            return  true;
        }

        for( Rule rule : mRules )
        {
            if (rule.getType() != null && rule.getType() == SqmFilterUtil.RuleType.discard) {

                isRecordingDisabled = rule.checkConditions(record, subRecordType);
                break;
            }
        }
        return  isRecordingDisabled;
    }
}
