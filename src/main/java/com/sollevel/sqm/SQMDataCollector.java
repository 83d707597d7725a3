package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.sqm.SQMRecord.SQM_ERR_CODE;
import com.sollevel.sqmfilters.SQMFilters;
import com.sollevel.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

// Singleton class to handle File IO

public class SQMDataCollector {
	
	private static final String TAG = "OM.SQMDataCollector";
	
	/**
	 * One instance per process. It keeps the Context from the first getInstance call for its whole
	 * lifetime.
	 */
	private static SQMDataCollector mSqmDataCollectorInstance = null;
	private Context mContext;

	private SQMDataCollector(Context context){
		mContext = context;

		// getDir normally creates the directory already; the mkdirs call is only a fallback, and a
		// failure is logged, not thrown.
		File sqmDir = context.getDir("SQM", Context.MODE_PRIVATE);
		try
		{
			if(!sqmDir.exists()){
				if(!sqmDir.mkdirs())
					Log.e(TAG, "unable to create SQM directory");
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, String.format("unable to create SQM direcotry %s", e.getMessage()));
		}
	}
	
	public synchronized static SQMDataCollector getInstance(Context context) {
		if(mSqmDataCollectorInstance == null)
			mSqmDataCollectorInstance = new SQMDataCollector(context);
		
		return mSqmDataCollectorInstance;
	}
	
	private void writeDebugLog(String formattedRecord, String fileName) throws IOException {
		// write the file to disk for debugging and development
		File f = new File(fileName);
		// The debug copy is wiped once it passes 50000 bytes, so it stays around 50000 bytes plus
		// one record.
		if(f.length() > 50000)
			f.delete();
		
		// write to a file for debughing
		BufferedWriter output = new BufferedWriter(new FileWriter(fileName, true));
		output.write(formattedRecord);
		output.close();
	}

	// Write the record to disk, appending or overwriting as requested
	private SQM_ERR_CODE writeToDisk(String SQMLogFileName, boolean appendToFile, String sqmDataSQMLogFile, String formattedRecord)
	{
		SQM_ERR_CODE retCode = SQM_ERR_CODE.ERR_SUCCESS; 
		
		try{		
			// With appendToFile false the file is truncated first. Any exception is logged, and a
			// failure to write the record file returns ERR_FAIL.
			retCode = SQM_ERR_CODE.ERR_FAIL;
			BufferedWriter output  = new BufferedWriter(new FileWriter(SQMLogFileName, appendToFile)); 
			output.write(formattedRecord);
			output.close();
			retCode = SQM_ERR_CODE.ERR_SUCCESS;

			// The debug copy goes to the log file name plus ".txt" and is written only after the
			// main write succeeded.
			this.writeDebugLog(formattedRecord, sqmDataSQMLogFile + ".txt");
		}
		catch(Exception e){
			Log.e(TAG, String.format("SQM Data Collector: Exception in WriteToDisk %s", e.getMessage()));
		}
		
		return retCode;
	}
	
	// check if a sqm file exists
	boolean fileExistInDisk(SQMRecord sqmRecord){
		File f = new File(sqmRecord.getFileName(mContext));
		return f.exists();
	}

	// read from the file and return the contents
	// the file size is not checked before reading it into memory
	String readFromDisk(SQMRecord sqmRecord) {		
		try {
			StringBuffer fileData  = new StringBuffer(1024);
			char[] buf = new char[1024];
			
			BufferedReader reader = new BufferedReader(new FileReader(sqmRecord.getFileName(mContext)));

			int numRead = 0;
			
			// read returns -1 at end of file. Any failure returns "", which callers cannot tell
			// apart from an empty file.
			while ((numRead = reader.read(buf)) > 0) {
				fileData.append(buf, 0, numRead);
			}
			reader.close();
			
			return fileData.toString();
		}
		catch(Exception e)
		{
			Log.e(TAG, String.format("SQM Data Collector: Exception in ReadFromDisk %s", e.getMessage()));
		}
		
		return "";
	}
	
	// Write SQM record to a file
	public SQM_ERR_CODE writeSQMRecord(SQMRecord sqmRecord)
	{
		SQM_ERR_CODE retCode = SQM_ERR_CODE.ERR_SUCCESS;
		
		if(sqmRecord == null)
			return SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;

		
		try
		{
			// Records whose recording is disabled return ERR_SUCCESS without anything being
			// written.
			if (SQMFilters.getInstance(mContext).isRecordingDisabled(sqmRecord))	
			{
				Log.i(TAG, "SQMFilters has turned off recording of "+sqmRecord.getRecType()+" : "+
							sqmRecord.getSubRecType());
				return retCode;
				
			} else {
				// The filter runs before getFormattedRecord, so any changes it makes appear in the
				// written output.
				SQMFilters.getInstance(mContext).applyFilter(sqmRecord);
			}
			
			String formattedRecord = sqmRecord.getFormattedRecord(mContext);
			if(formattedRecord == null)
				return SQM_ERR_CODE.ERR_FAIL;

			retCode = writeToDisk(sqmRecord.getFileName(mContext), sqmRecord.appendFile(), sqmRecord.getSQMLogFileName(mContext), formattedRecord); 
			
			// Record contents are logged only when the production_build resource is false.
			if (!mContext.getResources().getBoolean(R.bool.production_build)) {
				Log.i(TAG, "formattedRecord: " + formattedRecord);
			}
		}
		catch(Exception e)
		{
			return SQM_ERR_CODE.ERR_FAIL;
		}
		
		return retCode;
	}
	
	// Write an already formatted record to the record's file
	public SQM_ERR_CODE writeSQMRecord(SQMRecord sqmRecord, String formattedRecord){
		// This overload skips the null check and the SQMFilters step and writes formattedRecord as
		// given.
		return writeToDisk(sqmRecord.getFileName(mContext), sqmRecord.appendFile(), sqmRecord.getSQMLogFileName(mContext), formattedRecord);
	}	
}
