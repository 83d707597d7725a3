/*
 * Helpers shared by the JSON log code: one chooses stored log zips to attach to a send, up to a
 * size limit, and one appends lines to a size-rotated text log in the app's LOG directory.
 * getSendLogFiles reads the same three database tables as JsonLogUploader and records the chosen
 * entries through writeUploadStatus, which JsonLogUploader also calls after each successful
 * upload.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class JsonLogUtils {
    private static final String TAG = "JsonLogUtils";
    /**
     * Size threshold in bytes for rotating the status log; a file above it is moved to the .old
     * name on the next write.
     */
    private static final long FIVE_HUNDRED_KB = 500000l;

    /**
     * Returns absolute paths of existing zips in the send folder, taken in the reversed record
     * order while the running total stays below the send_log_json_size_limit resource. The first
     * file that would reach the limit ends the scan, so smaller files later in the list are not
     * taken. Example: with a limit of 1000 and zips of 400, 500 and 200 bytes, the first two are
     * taken (900), and the third would make 1100, so the loop stops. Missing zips are skipped and
     * add nothing to the total.
     */
    public static List<String> getSendLogFiles(Context context) {
        List<String> sendFilesList = new ArrayList<String>();
        List<TicketHelper.JsonLogInfo> dataList = new ArrayList<TicketHelper.JsonLogInfo>();
        dataList.addAll(JsonLogDatabase.getInstance(context).getAllActivationData());
        dataList.addAll(JsonLogDatabase.getInstance(context).getAllConnectionData());
        dataList.addAll(JsonLogDatabase.getInstance(context).getAllCncData());
        Collections.reverse(dataList);
        if (dataList.size() > 0) {
            // Context.getDir creates the JsonLogs directory if it is absent; the send subfolder
            // itself is not created here.
            String sendFolderPath = context.getDir("JsonLogs", Context.MODE_PRIVATE)
                    .getAbsolutePath() + File.separator + "send";
            Iterator<TicketHelper.JsonLogInfo> iter = dataList.iterator();
            long totalSizeOfZippedFiles = 0;
            // The marker lines bracket the chosen entries in the status log; both are written even
            // when no zip is chosen.
            writeUploadStatus("******** START OF FILES THAT WERE ZIPPED **********", context);
            while (iter.hasNext()) {
                TicketHelper.JsonLogInfo info = iter.next();
                File zipFile = new File(sendFolderPath + File.separator + info.zipfilename + ".zip");

                if (zipFile.exists()) {
                    if (zipFile.length() + totalSizeOfZippedFiles < context.getResources()
                            .getInteger(R.integer.send_log_json_size_limit)) {
                        totalSizeOfZippedFiles = totalSizeOfZippedFiles + zipFile.length();
                        sendFilesList.add(zipFile.getAbsolutePath());
                        writeUploadStatus(info.toString(), context);
                    } else {
                        break;
                    }
                }
            }
            writeUploadStatus("******** END OF FILES THAT WERE ZIPPED **********", context);
        }
        return sendFilesList;
    }

    /**
     * Appends one line to failureRecordsInfo.txt. A file over FIVE_HUNDRED_KB is first renamed to
     * failureRecordsInfo.txt.old, replacing any older copy, so at most two files are kept. An
     * IOException is logged, not thrown.
     */
    public static void writeUploadStatus(String uploadStatus, Context ctx) {
        try {
            String appFolderPath = ctx.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            File failureRecordFile = new File(appFolderPath + File.separator + "failureRecordsInfo.txt");
    
            if (failureRecordFile.exists() && (failureRecordFile.length() > FIVE_HUNDRED_KB)) {
                File oldLogFile = new File(appFolderPath + File.separator + "failureRecordsInfo.txt.old");
                if (oldLogFile.exists()) {
                    oldLogFile.delete();
                }
                failureRecordFile.renameTo(oldLogFile);
            }
            PrintWriter statusPrintWriter = new PrintWriter(new FileWriter(failureRecordFile, true));
            statusPrintWriter.println(uploadStatus);
            statusPrintWriter.flush();
            statusPrintWriter.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
