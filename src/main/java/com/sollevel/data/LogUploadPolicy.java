/*
 * Reads a policy XML file through a LogUploadPolicyXml parser and exposes the error codes it
 * collects. Callers call initialize with the file, then getCommonErrors; the one parser created in
 * the constructor is reused across initialize calls.
 */
package com.sollevel.data;

import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogUploadPolicy {
	 private String TAG = LogUploadPolicy.class.getName();
	 public static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME =
		        new OMFilename("GlobalCMPolicy", "XML");
	 
	 LogUploadPolicyXml mLogUploadPolicyXml;
	 private List<Integer> mCommonErrors = new ArrayList<Integer>();


	public LogUploadPolicy()
	{
		mCommonErrors = new ArrayList<Integer>();
		mLogUploadPolicyXml = new LogUploadPolicyXml();
	}

	 /**
	  * Skips the read when the file is null or missing; read errors are logged rather than thrown,
	  * and the stream is closed in finally either way.
	  */
	 private void load(File policyFile)
	 {
	     // see if the policy file exists
		 if (policyFile != null && policyFile.exists()) {
	        FileInputStream fis = null;
	        try {
	            fis = new FileInputStream(policyFile);
	            mLogUploadPolicyXml.readXML(fis);
	        } catch (Exception e) {
	            Log.e(TAG, "Exception:", e.getMessage());
	        } finally {
	            close(fis);
	        }
	    }
	 }
	 private void close(FileInputStream fis) {
		 if(fis != null)
		 {
			 try {
				fis.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException:", e.getMessage());
			}
		 }
	 }

	public List<Integer> getCommonErrors()
	{
		
		 // Replaces the held list with whatever the parser returns on each call, so the list
		 // cleared by initialize is discarded here.
		 mCommonErrors = mLogUploadPolicyXml.getTempErrorsList();	  

		return mCommonErrors;
	}

	public void initialize(File policyFile) 
	{
		mCommonErrors.clear();
		load(policyFile);
	} 	
}
