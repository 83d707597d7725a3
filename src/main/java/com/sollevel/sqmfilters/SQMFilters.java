package com.sollevel.sqmfilters;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Log;

import java.util.ArrayList;

public class SQMFilters {

    private static final String TAG = "SQMFilters";

    private static volatile SQMFilters mInstance;
    private Context mContext;

   

    public SQMFilters( Context context )
    {
        mContext = context;
    }

    public static SQMFilters getInstance( Context context ) {
        if( mInstance == null )
        {
            synchronized ( SQMFilters.class )
            {
                if ( mInstance == null ) //double check is performed
                   mInstance = new SQMFilters( context );
            }

        }
        return  mInstance;
    }


    private ArrayList<Record> getRecordsfromDataProvider( ) {

        ArrayList<Record> records = null;
        if( null != Config.getInstance( mContext ).getSQMFilterConfig( ) )
            { records = Config.getInstance(mContext).getSQMFilterConfig( ).getFilterRecords( ); }

        return records;
    }

    public void applyFilter( SQMRecord sqmRecord )
    {
        try
        {
            ArrayList<Record> records = getRecordsfromDataProvider();
            if (records != null) {
                for ( Record record : records ) {
                    if ( record.getType( ).equalsIgnoreCase( sqmRecord.getRecType( ) ) ) {
                        Log.i(TAG, "record found applying SQMFilters on " + record.getType( ) );
                        // Applying the filter on the native SQM data and exit.
                        record.applyFilter( sqmRecord );
                        break;
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "Exception in applying sqmFilter:", e.getMessage() );
        }
    }

    /*
    * <p>
    *     isRecordingDisabled determines whether the data should to be collected or not. It tries to get the filter record
    *     which has the same record type as that of the data. If the filter record is found, its
    *     isRecordingDisabled result is returned.
    * </p>
    * */

    public boolean isRecordingDisabled( SQMRecord sqmRecord )
    {
        ArrayList<Record> records = null;
        String recordType = sqmRecord.getRecType( );

        records = getRecordsfromDataProvider( );

        if ( records != null )
        {
            /*
            * Iterate through the Filter record and pick the filter record that matches with data record.
            * */
            for ( Record record : records ) {
                if ( record.getType( ).equalsIgnoreCase( recordType ) ) {
                    return record.isRecordingDisabled( sqmRecord ); // If the filter record found return
                }
            }
        }
        return  false; //No filter record found. So data is collected.
    }

}
