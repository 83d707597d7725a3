package com.sollevel.log;

import android.content.Context;

import com.fendatro.smartconnect.LogExtractionListener;
import com.sollevel.jsonlog.JsonLogUtils;
import com.sollevel.util.DeviceSnapshotLog;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;
import com.sollevel.util.iPassThread;

import java.io.File;
import java.util.List;

/**
 * Helper class for log interface
 * 
 * Bundles the app logs into a zip file.
 * 
 */
        

public class LogHelper {

	private static final String TAG = "SMC.LogHelper";

	private static final Object EXTRACT_LOCK = new Object();

	/**
	 * Collects the logs on a background thread and zips them. The callback
	 * receives the zip path on success.
	 * 
	 * @param loggerCallback
	 */
	public static synchronized void extractLogs(final Context context,
			final LogExtractionListener loggerCallback) {
		// A new thread is started on every call. The class lock in extractLogs is held only while
		// starting it, not while zipping.
		iPassThread loggerThread = new iPassThread(new Runnable() {
			@Override
			public void run() {
				// Locks a shared static object, so separate extractions are serialized by it.
				synchronized (EXTRACT_LOCK) {
					// Flushed first so buffered entries are on disk before the files are zipped.
					com.sollevel.util.Log.flush();
		        	com.sollevel.util.Log.flushTS();
					String extDir = StorageUtil.getDefaultExternalFilesDir(context);
					// Reports failure to loggerCallback with a null zip path in this case.
					if(StringUtil.isNullOrEmpty(extDir)){
						// Nowhere to bundle the logs here
						if (loggerCallback != null) {
							loggerCallback.onLogExtracted(false, null);
						}
						return;
					}
					DeviceSnapshotLog.createSnapshot(context, true);
					String defDir = extDir + File.separator + "ExampleCorp";
					String[] pathNames = { "LOG" };

					// Slot 0 holds the external directory and slots 1 onward are filled from
					// pathNames. The size must stay pathNames.length + 1.
					String[] pathsToZip = new String[pathNames.length + 1];
					pathsToZip[0] = defDir;
					// Get all path name at one place.
					getAppDirectoryFilesPath(pathNames, pathsToZip, 1);
					pathsToZip = appendListToArray(pathsToZip,
							JsonLogUtils.getSendLogFiles(context));

					// pathNames is reused as the last argument to zip and no longer holds "LOG".
					pathNames = new String[] { "JsonLogs" };
					String zipFile = extDir + File.separator + "Logs.zip";
					boolean result = ZipUtil.zip(pathsToZip, zipFile,
							new String[0], pathNames);
					if (loggerCallback != null) {
						// The callback is optional. On failure it receives a null zip path.
						if (result) {
							loggerCallback.onLogExtracted(result, zipFile);
						} else {
							loggerCallback.onLogExtracted(result, null);
						}
					}
				}

			}

			private void getAppDirectoryFilesPath(String[] pathNames,
					String[] pathsToZip, int givenStartIndex) {
				if (pathNames != null) {
					// Writes pathNames.length entries starting at givenStartIndex. The caller must
					// size pathsToZip to hold them.
					int size = givenStartIndex + pathNames.length;
					for (int i = 0, j = givenStartIndex; i < pathNames.length
							&& j < size; i++, j++) {
						// Get directories
						String directoryName = context.getDir(pathNames[i],
								Context.MODE_PRIVATE).toString();

						pathsToZip[j] = new iPassFile(directoryName).toString();
					}
				}
			}

			/**
			 * Append list to arrays
			 * 
			 */
			private String[] appendListToArray(String[] pathsToZip,
					List<String> securityLogs) {
				String[] pathToAttach = pathsToZip; // first array;
				// A null or empty list returns the same array instance unchanged.
				if (securityLogs != null && securityLogs.size() > 0) {
					String[] securityFiles = securityLogs
							.toArray(new String[securityLogs.size()]);

					pathToAttach = new String[pathsToZip.length
							+ securityFiles.length]; // create an array of size
														// of the sum of 2 array
														// sizes
					System.arraycopy(pathsToZip, 0, pathToAttach, 0,
							pathsToZip.length);
					System.arraycopy(securityFiles, 0, pathToAttach,
							pathsToZip.length, securityFiles.length);
				}
				return pathToAttach;
			}
		});

		loggerThread.start();
	}
}
