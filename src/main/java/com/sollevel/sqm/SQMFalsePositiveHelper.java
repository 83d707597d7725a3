/*
 * Builds false positive diagnostic records from accumulated connection data and prepares the
 * stored records for upload. One shared SQMFalsePositiveRecord instance is cleared, refilled and
 * passed to SQMDataCollector for each new record, which appends it to the false positive file.
 * sendFalsePositiveRecords moves that file aside under the sending name, drops it when empty or
 * over the size cap, and reads it into a buffer wrapped in the sqmList header and footer.
 * OMHttpClientHelper's callback deletes the sending file after an HTTP 200 reply; on any other
 * status the file stays, so the next send call picks it up again without renaming.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

class SQMFalsePositiveHelper{
	
	private static String TAG = "OM.SQMFalsePositiveHelper";
	private static SQMFalsePositiveHelper mSqmFalsePositiveHelper = null;
	/**
	 * Reused for every record, so each new record depends on createFalsePositiveRecord clearing it
	 * first.
	 */
	private SQMFalsePositiveRecord mSqmSQMFalsePositiveRecord = new SQMFalsePositiveRecord();
	private Context mContext;
	
	/**
	 * Wraps an OMHttpClient whose completion callback comes back to this inner object.
	 */
	private class OMHttpClientHelper implements HttpCallBack
	{
		OMHttpClient mHttpClient = null;
		public OMHttpClientHelper(String userAgent){
			mHttpClient = new OMHttpClient(this, userAgent);
		}
		
		public OMHttpClient getHttpClient()
		{
			return mHttpClient;
		}

		/**
		 * Only the status code decides the outcome; the response body is logged only on failure.
		 */
		public void httpInterfaceCallback(UserRequest req){
			if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK) 
			{
				try
				{
					File f = new File(mSqmSQMFalsePositiveRecord.getSendFileName(mContext));
					if(!f.delete())
					{
						Log.e(TAG, String.format("Unable to delete %s", mSqmSQMFalsePositiveRecord.getSendFileName(mContext)));
					}
				}
				catch(SecurityException e)
				{
					Log.e(TAG, String.format("SecurityException %s", e.getMessage()));
				}
				Log.i(TAG, "Successfully sent SQM False Positive records");
			}
			else
			{
				Log.e(TAG, String.format("Failed to upload SQM False Positive record: HTTP status=%d", mHttpClient.getStatusCode()));		
				if (mHttpClient.getResponseData() != null)
					Log.e(TAG, mHttpClient.getResponseData());
			}
		}

		public void sendHttpRequest(String url, int httpMode, String payload){
			mHttpClient.sendHttpRequest(url, httpMode, payload);
		}
	}
	
	/**
	 * Accepts a null reader and logs instead of throwing on IOException, so it can run in a
	 * finally block.
	 */
	private void close(FileReader fr)
	{
		if( fr != null )
		{
			try {
				fr.close(); // close file
			} catch (IOException e) {
				Log.e(TAG, "IOException: ", e.getMessage());
			}
		}
	}
	
	private String getFalsePositiveRecord(){
		return mSqmSQMFalsePositiveRecord.getFormattedRecord(mContext);
	}
	
	public static SQMFalsePositiveHelper getInstance(Context context){
		synchronized(SQMFalsePositiveHelper.class) {
			// The class lock makes the null check and creation one step, so concurrent first
			// callers share one instance.
			return mSqmFalsePositiveHelper == null? (mSqmFalsePositiveHelper = new SQMFalsePositiveHelper(context)) : mSqmFalsePositiveHelper; 
		}
	}
	
	public SQMFalsePositiveHelper(Context context){
		mContext = context;
	}
	
	private void setAttribute(String elemName, String value){
		mSqmSQMFalsePositiveRecord.setAttribute(elemName, value);
	}
	
	/**
	 * A null argument leaves the BSSID list unchanged, which after the reset in
	 * createFalsePositiveRecord means null.
	 */
	private void setOtherBSSIDS(String primaryBSSID){
		if(primaryBSSID != null){
			NetworkService networkService = NetworkService.getInstance(mContext); 
			List<String> otherBSSIDS = networkService.getAssociatedBSSIDs(primaryBSSID); 
			mSqmSQMFalsePositiveRecord.setBSSIDS(otherBSSIDS);
		}
	}
	
	/**
	 * The write may still be skipped inside SQMDataCollector when SQMFilters turns recording off
	 * for this record.
	 */
	public void createFalsePositiveRecord(OMAccumulator accumulator, String reasonCode){
		if(mSqmSQMFalsePositiveRecord != null) {
			// Clearing first stops attribute values and BSSIDs from the previous record from
			// leaking into this one.
			mSqmSQMFalsePositiveRecord.clear();
			mSqmSQMFalsePositiveRecord.setBSSIDS(null);
			setAttribute(SQMFalsePositiveRecord.EXTRA_ATT_1, ApplicationPrefs.getInstance(mContext).getClientID());
			setAttribute(SQMFalsePositiveRecord.EXTRA_ATT_2, reasonCode);
			// accumulator itself must be non-null; the NetworkInfo and locationInfo accumulators
			// are optional and only add data when present.
			setAttribute(SQMFalsePositiveRecord.EXTRA_ATT_3, accumulator.getValue("locClass"));
			setAttribute(SQMFalsePositiveRecord.KEY_REASONCODE,	accumulator.getValue("conn_fp_reasoncode"));
			
			OMAccumulator nwInfoAcc = accumulator.getAccumulator("NetworkInfo");
			
			//Retrieve other BSSIDs associated with this SSID
			if(nwInfoAcc != null)
				setOtherBSSIDS(nwInfoAcc.getValue("ssid"));
			
			// Location comes from the shared DataAccumulator, not from the accumulator passed in.
			OMAccumulator locAcc = DataAccumulator.getInstance().getAccumulator("locationInfo");
			if(locAcc != null){
				setAttribute(SQMFalsePositiveRecord.KEY_LON, locAcc.getValue("longitude"));
				setAttribute(SQMFalsePositiveRecord.KEY_LAT, locAcc.getValue("latitude"));
				setAttribute(SQMFalsePositiveRecord.KEY_SOURCE, locAcc.getValue("locationSource"));
			}
			SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(mContext);
			// Set before the write, where SQMDataCollector logs it if filtering turns recording
			// off.
			mSqmSQMFalsePositiveRecord.setRecType(SQMFalsePositiveRecord.DIAG);
			sqmDataCollector.writeSQMRecord(mSqmSQMFalsePositiveRecord);
			
		}
	}

	public void sendFalsePositiveRecords()
	{
		File orgFile = new File(mSqmSQMFalsePositiveRecord.getFileName(mContext));
		File sendFile = new File(mSqmSQMFalsePositiveRecord.getSendFileName(mContext));

		// protect the rename before the size check
		synchronized(this)
		{
			try
			{
				// An existing sending file means an earlier send has not finished; it is reused,
				// and the original file keeps collecting new records.
				if(!sendFile.exists())
				{
					// check if original file exists, if not then exit
					if(!orgFile.exists())
						return;

					orgFile.renameTo(sendFile);
				}
			}
			catch(SecurityException se)
			{
				Log.e(TAG, String.format("sendSQMRecords: rename failed %s", se.getMessage()));
				return;
			}
		}
		
		// Checked outside the lock; a missing file also reports length 0 and falls into the same
		// delete branch.
		long sizeOfFile = sendFile.length();
		
		// if we have no file or the file is too big, then delete it
		if(sizeOfFile > 350000L || sizeOfFile == 0)
		{
			// if 0 then this application may not be producing any sqm records
			sendFile.delete();
			Log.e(TAG, "SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents");
			return;
		}

		// extra 100 bytes for the sqm header/footer
		StringBuffer buffer = new StringBuffer((int)sendFile.length()+100);

		// Capacity is file length plus 100 characters for header and footer; example: a 2000-byte
		// file gives an initial capacity of 2100.
		buffer.append(this.mSqmSQMFalsePositiveRecord.getXMLHeader());
		
		FileReader fr = null; 
		
		try {
			fr = new FileReader(sendFile);
			char[] buf = new char[1024];

			int numRead = 0;
			
			// Reads in 1024-character chunks until read returns -1 at end of file.
			while ((numRead = fr.read(buf)) > 0) {
				buffer.append(buf, 0, numRead);
			}
		} 
		catch(Exception e)
		{
			// On a read failure the method returns before the footer is added, and the sending
			// file is kept.
			Log.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
			return;
		}
		finally
		{
			this.close(fr);
		}

		// The file holds diag records appended back to back, so header and footer make them one
		// sqmList element.
		buffer.append(this.mSqmSQMFalsePositiveRecord.getXMLFooter());
	}

}
