package com.sollevel.data;

import android.content.Context;

import com.sollevel.util.Log;

import java.io.File;

/**
 * Class to find the correct path for the file based on various flags. 
 */
public class FileFinder {

	private static final String TAG = "OM.FileFinder";
	private static String mFileName;
	
	/**
	 * Returns the path of the file, preferring the Custom folder copy,
	 * or an empty string if neither file exists.
	 * @param c context
	 */
	public static String getFilePath(Context c, boolean isSubscriptionAvailable, String fileName){
		
		// Kept in a static field, so every call overwrites the name from the previous call.
		mFileName = fileName;
		
		String expectedFilePath;
		String path;
		// With a subscription, files come from the "Profile" directory; otherwise they come from
		// "Profile_update".
		if(isSubscriptionAvailable){
			expectedFilePath = c.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + mFileName;
			path = c.getDir("Profile", Context.MODE_PRIVATE)+ "/"+ mFileName;
		} else {
			expectedFilePath = c.getDir("Profile_update",Context.MODE_PRIVATE)+ "/Custom/" + mFileName;
			path = c.getDir("Profile_update",Context.MODE_PRIVATE)+ "/"+ mFileName;
		}
		
		File expectedFile = new File(expectedFilePath);
		File file = new File(path);
		
		// The copy under Custom wins when both files exist.
		if(expectedFile.exists()){
			path = expectedFilePath;
		} else if(file.exists()){
			//Do nothing, use path
		} else {
			Log.i(TAG, "File does not exist");
			// Callers must check for an empty string, not null, to detect a missing file.
			return "";
		}
		
		return path;
	}
}
