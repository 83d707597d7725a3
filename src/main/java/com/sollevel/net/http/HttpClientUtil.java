/*
 * Fetches HTTP resources and copies streams, either into memory as a String or onto disk. HttpGet
 * and downloadFile each open a GET connection with the same timeouts, copy the body in 4096-unit
 * chunks and disconnect afterwards; HttpGet returns the text or null, and downloadFile returns
 * whether the copy finished. The two converters take a caller's InputStream, close it when done,
 * and either write it to a file in an app-private directory or join its lines into one String. I/O
 * failures are logged or printed, not rethrown.
 */
package com.sollevel.net.http;

import android.content.Context;

import com.sollevel.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientUtil {
	private static final String TAG = "OM.HttpGet";
	/**
	 * 1000*60 = 60000 ms, used as both the connect and the read timeout.
	 */
	private static final int SOCKET_TIMEOUT = 1000*60;
	public static String HttpGet(String url) {
	    Log.i(TAG, "HttpGet: " + url);

	    HttpURLConnection mpc = null;
	    try {
	        URL mp = new URL(url);
	        mpc = (HttpURLConnection) mp.openConnection();
	        mpc.setRequestMethod("GET");
			mpc.setConnectTimeout(SOCKET_TIMEOUT);
			mpc.setReadTimeout(SOCKET_TIMEOUT);
	        mpc.connect();

	        StringBuilder sb = new StringBuilder();

	        BufferedReader in = new BufferedReader(new InputStreamReader(mpc.getInputStream()));
	        char[] line = new char[4096];

	        int total;

	        while ((total = in.read(line)) > 0) {
	            sb.append(line, 0, total);
	        }
	        
	        mpc.disconnect();

	        return sb.toString();

	    } catch (Exception e) {
	        Log.e(TAG, String.format("HttpGet url exception %s", e.getMessage()));
	        // Any exception gives null, including a malformed URL, a timeout or an error status,
	        // since getInputStream throws for 4xx and 5xx responses.
	        return null;
	    } finally {
	        // The finally block disconnects on every path, including after an exception.
	        if (mpc != null) {
	            mpc.disconnect();
	        }
	    }
	}
	public static void convertFromInputStreamToFileOutputStream(InputStream inputStream,Context context,String sDirPath, String sFileName){
		// getDir returns a private app directory, creating it if needed; the empty child name
		// leaves the path unchanged.
		File dir = new File(context.getDir(sDirPath,Context.MODE_PRIVATE) ,""); 
		if (!dir.exists()) {
			com.sollevel.util.Log.e(TAG,"Failed to create directory");
		}
		// FileOutputStream truncates any existing file at this path.
		String sPath = dir.getAbsolutePath() + "/" + sFileName; 
		OutputStream outputStream = null;
		try { 
			 outputStream = new FileOutputStream(new File(sPath)); 
			 byte[] bytes = new byte[1024]; 
			 int read = 0;
			 while ((read = inputStream.read(bytes)) != -1) { 
			  outputStream.write(bytes, 0, read); 
			 } 
		} catch (IOException e) { 
			 e.printStackTrace(); 
		} finally { 
			 // The caller's stream is closed here even after a failure, so it cannot be reused.
			 if (inputStream != null) { 
			  try { 
				  inputStream.close(); 
			  } catch (IOException e) { 
				  e.printStackTrace(); 
			  } 
	
			 } 
			 if (outputStream != null) { 
			  try { 
			   outputStream.close(); 
			  } catch (IOException e) { 
				  e.printStackTrace(); 
			  } 
			 } 
		}
		
	}
	public static String convertStreamToString(InputStream is) {
		/*
		* To convert the InputStream to String we use the
		* BufferedReader.readLine() method. We iterate until
		* the BufferedReader return null which means
		* there's no more data to read. Each line will
		* appended to a StringBuilder and returned as String.
		*/

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
		while ((line = reader.readLine()) != null) {
		// Each line gets "\n", so "a\r\nb" becomes "a\nb\n"; an empty stream yields "".
		sb.append(line + "\n");
		}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		try {
		is.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		}

		// After an IOException, the text read so far is returned.
		return sb.toString();
	}
	
	
	public static boolean downloadFile(String url, String pathName) 
	{
		Log.i(TAG, "HttpGetToFile: " + url + " " + pathName);
		HttpURLConnection mpc = null;
		FileOutputStream output = null;
		BufferedInputStream input = null;
		try {
			URL mp = new URL(url);
			mpc = (HttpURLConnection)mp.openConnection();
			mpc.setRequestMethod("GET");
			mpc.setConnectTimeout(SOCKET_TIMEOUT);
			mpc.setReadTimeout(SOCKET_TIMEOUT);
			mpc.connect();
			output = new FileOutputStream(pathName, false);
			input = new BufferedInputStream(mpc.getInputStream());
			
			byte[] line = new byte[4096];
			int total;
		    while ((total = input.read(line)) > 0) {
		    	output.write(line, 0, total);
		    }
	
	        // Closing inside the try makes a failed flush or close return false.
	        output.close();
	        input.close();

		} catch (Exception e) {
			Log.e(TAG, String.format("HttpGet url exception %s", e.getMessage()));
			// A partly written file is left at pathName.
			return false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mpc != null) {
				mpc.disconnect();
			}
		}
		
		return true;
	}
}
