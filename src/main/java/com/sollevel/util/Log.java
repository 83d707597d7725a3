/*
 * Writes app log lines to Android logcat and, as JSON objects, to a pair of rotating files in the
 * app-private "LOG" directory, with a second pair of troubleshoot files written only when enabled
 * at start-up. createInstance must run first: it stores the context, opens the newer file of each
 * pair for appending and does a one-time cleanup of legacy files. Every line passes the shared
 * level gate isLoggable. Each file write bumps a counter, and every 100th write flushes and, once
 * the current file is over its size limit, swaps the pair and truncates the other file. log, logTS
 * and the temp-file methods are synchronized on the class, so rotation and renaming never
 * interleave with a write.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.sollevel.permissions.RuntimePermissionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: Log
 * Description: Log files, 2MB each, alternates between file 1 and 2.
 * 
 */

public class Log {
    /**
     * Values 2 to 7 match android.util.Log's numbering and are passed straight to
     * android.util.Log.println; SUPPRESS (8) is extra, and isLoggable never lets it through.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static final int SUPPRESS = 8;

    /**
     * Records how a line's text was transformed before writing; getJSONLogString stores 1, 2 and 3
     * under key "f" as "E", "H" and "C", and 0 means no filter and no "f" key.
     */
    public static final int FILTER_ENCRYPTED = 1;
    public static final int FILTER_HASH = 2;
    public static final int FILTER_COMPRESSED = 3;

    /**
     * Preference key; once true, deleteOldLogFiles skips its one-time deletion of legacy files.
     */
    public static final String OLD_LOGS_DELETED = "old_logs_deleted";

    public static String LOG1 = "smartlog1.json";
    public static String LOG2 = "smartlog2.json";

    /**
     * Names that createTempLogFiles and createTempTSLogFiles move the live files to, so they can
     * be read while logging continues in fresh files.
     */
    public static String TEMP_LOG1 = "temp_log1.json";
    public static String TEMP_LOG2 = "temp_log2.json";
    public static String TEMP_TS_LOG1 = "temp_ts_log1.json";
    public static String TEMP_TS_LOG2 = "temp_ts_log2.json";
    /**
     * Troubleshoot pair, rotated at 1,000,000 bytes rather than the main pair's 2,000,000.
     */
    public static String TROUBLESHOOT1 = "troubleshoot1.json";
    public static String TROUBLESHOOT2 = "troubleshoot2.json";
    /**
     * mCcurrentLog is the file mFw writes to and mOldLog its partner; rotation swaps the two and
     * truncates the new current one.
     */
    private static iPassFile mCcurrentLog;
    private static iPassFile mOldLog;
    private static iPassFile mCcurrentTSLog;
    private static iPassFile mOldTSLog;
    private static final String TAG = "OM.Log";
    /**
     * Counts writes since start-up or the last createTempLogFiles; doMaintenance checks the file
     * size only when this is a multiple of 100.
     */
    private static int mCount;
    private static int mTSCount = 0;
    /**
     * Gate used by isLoggable; any level below it is dropped.
     */
    private static int mLogLevel = DEBUG; // set default log level as debug
    /**
     * Null until a file is opened and again after close; while null, log writes only to logcat and
     * then reports "File handle is null".
     */
    private static PrintWriter mFw;
    /**
     * Stays null unless createInstance enabled troubleshoot logging; while null, logTS writes
     * nothing to file.
     */
    private static PrintWriter mTSFw;
    private static Context mContext;
    private static TextToSpeech mTts;
    /**
     * SimpleDateFormat is not thread-safe; it is used only in getJSONLogString, whose only
     * callers, log and logTS, are both synchronized on the class.
     */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * ASSERT (7) passes isLoggable whenever mLogLevel is 7 or lower.
     */
    public static void a(String tag, Object... details) {
        log(ASSERT, tag, "", details);
    }

    /**
     * flushes and closes the log file
     */
    public static synchronized void close() {
        // closeTS runs inside this check, so the troubleshoot writer is closed only while the main
        // writer is still open.
        if (mFw != null) {
            try {
                closeTS();
                mFw.flush();
                mFw.close();
            } catch (Exception e) {
                // The exception is dropped, but mFw is still set to null below, so later log calls
                // reach logcat only.
                String err = e.getMessage();
            }
            mFw = null;
        }
    }

    /**
     * flushes and closes the troubleshoot log file
     */
    private static void closeTS() {
        // Once null, flushTS and logTS skip the troubleshoot file.
        if (Log.mTSFw != null) {
            try {
                Log.mTSFw.flush();
                Log.mTSFw.close();
            } catch (Exception e) {
                // close() calls this before closing mFw, so the error can still reach the main log
                // file.
                Log.e(TAG, e.getMessage());
            }
            Log.mTSFw = null;
        }
    }

    /**
     * Sets up the module logs and the log files.
     *
     * @param c the application context.
     */
    public static void createInstance(Context c, boolean shouldListenForTSLogChanges) {
        // Kept statically because createLogFiles, createTSLogFiles, the temp-file methods and
        // setLogLevel all read it; each needs this method to have run first.
        mContext = c;
        // Create the log instances for the various modules
        com.sollevel.jsonlog.connection.Log.createInstance(c);
        com.sollevel.jsonlog.activation.Log.createInstance(c);
        com.sollevel.jsonlog.cnc.Log.createInstance(c);
        com.sollevel.jsonlog.network.Log.createInstance(c);
        DeviceEventLog.createInstance(c);

        // Create the log handler for the application
        Log.openLogFile(c);

        // When false, mTSFw stays null, so logTS writes to the main log only when asked to through
        // writeToSystemLogs.
        if (shouldListenForTSLogChanges) {
            openTroubleShootLogFile(c);
        }
    }

    /**
     * Unlike openLogFile, it makes LOG1 current without comparing timestamps, since it runs right
     * after both files were moved away.
     */
    private static void createLogFiles() {
        String fullpath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        mCcurrentLog = new iPassFile(fullpath + File.separator + LOG1);
        mOldLog = new iPassFile(fullpath + File.separator + LOG2);

        try {
            // Opens in append mode; if this fails, mFw keeps whatever it held before.
            mFw = new PrintWriter(new FileWriter(mCcurrentLog, true));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private static void createTSLogFiles() {
        String fullpath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        // Same layout as createLogFiles, for the troubleshoot pair.
        mCcurrentTSLog = new iPassFile(fullpath + File.separator + TROUBLESHOOT1);
        mOldTSLog = new iPassFile(fullpath + File.separator + TROUBLESHOOT2);
        try {
            mTSFw = new PrintWriter(new FileWriter(mCcurrentTSLog, true));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Order matters: flush and close the writer, move both files to temp names, reset the counter,
     * then reopen a fresh LOG1; being synchronized with log, no line lands in between.
     */
    public static synchronized void createTempLogFiles() {
        flush();
        if (mFw != null) {
            mFw.close();
        }
        String fullpath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();

        renameAndDelete(fullpath, LOG1, TEMP_LOG1);
        renameAndDelete(fullpath, LOG2, TEMP_LOG2);

        // Restarts the rotation count so the first size check on the new file comes after 100
        // writes.
        mCount = 0;
        createLogFiles();
    }

    /**
     * Same sequence as createTempLogFiles, for the troubleshoot pair; it shares the class lock
     * with logTS.
     */
    public static synchronized void createTempTSLogFiles() {
        flushTS();
        if (mTSFw != null) {
            mTSFw.close();
        }

        String fullPath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();

        renameAndDelete(fullPath, TROUBLESHOOT1, TEMP_TS_LOG1);
        renameAndDelete(fullPath, TROUBLESHOOT2, TEMP_TS_LOG2);

        mTSCount = 0;
        createTSLogFiles();
    }

    /**
     * The level is checked before concatenating and filtering so no work is done for dropped DEBUG
     * lines; filterType is passed on so the JSON line gets its "f" key.
     */
    public static void d(int filterType, String tag, Object... details) {
        if (!isLoggable(DEBUG)) {
            return;
        }

        String text = getConcatenatedString(details);
        log(DEBUG, tag, "", Util.getLogFilteredString(text, filterType), filterType);
    }

    /**
     * An empty variadic means the JSON line gets no "t" key.
     */
    public static void d(String tag, Object... details) {
        log(DEBUG, tag, "", details);
    }

    /**
     * A missing file is a no-op, and errors are logged rather than thrown.
     */
    public static void deleteLogFile(String fileName) {
        try {
            iPassFile file = new iPassFile(fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // Delete old log files from the local execution path
    private static void deleteOldLogFiles(Context context) {
        // The legacy cleanup runs once, gated by the preference; deleteLogFile catches its own
        // errors, so the flag gets set even if some deletes fail.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(OLD_LOGS_DELETED, false)) {
            String fullpath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            deleteLogFile(fullpath + File.separator + "om1.txt");
            deleteLogFile(fullpath + File.separator + "om2.txt");
            deleteLogFile(fullpath + File.separator + "ds1.txt");
            deleteLogFile(fullpath + File.separator + "ds2.txt");
            // Delete troubleshooter log files with name in caps
            deleteLogFile(fullpath + File.separator + "troubleshoot1.LOG");
            deleteLogFile(fullpath + File.separator + "troubleshoot2.LOG");
            // Delete the generic ConnectionInfo log file from the local execution path
            deleteLogFile(fullpath + File.separator + "ConnectionInfo");
            // Delete the diagnostics xml file if any
            deleteLogFile(fullpath + File.separator + "OMDiagnostic.xml");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(OLD_LOGS_DELETED, true);
            editor.commit();
        }

        // Unlike the block above, this zip deletion is not gated by the flag and runs on every
        // openLogFile call while storage permission is held.
        RuntimePermissionHelper runtimePermissionHelper = RuntimePermissionHelper.getInstance(context);
        if (runtimePermissionHelper.hasStoragePermission()) {
            // Delete Logs.zip and OM.zip from the external storage
            String fullpath = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                iPassFile file = new iPassFile(fullpath + File.separator + "Logs.zip");
                file.delete();
                file = new iPassFile(fullpath + File.separator + "OM.zip");
                file.delete();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Example: on the 100th write mFw is flushed; if the current file is 2,000,001 bytes, the
     * writer is closed, the roles swap, and the former old file is reopened with append false, so
     * it is truncated, while the full file is kept as the old one.
     */
    private static synchronized void doMaintenance() throws IOException {
        mCount++;
        if (mCount % 100 == 0) {
            mFw.flush();

            // Because the size is checked only every 100 writes, a file can grow past 2,000,000
            // bytes by up to 99 lines before rotation.
            if (Log.mCcurrentLog.length() > (2 * 1000000)) {
                mFw.close();
                iPassFile file = Log.mCcurrentLog;
                Log.mCcurrentLog = mOldLog;
                mOldLog = file;

                mFw = new PrintWriter(new FileWriter(Log.mCcurrentLog, false));
            }
        }
    }

    /**
     * Not synchronized itself; its only caller, logTS, holds the class lock.
     */
    private static void doTSMaintenance() throws IOException {
        mTSCount++;
        if (mTSCount % 100 == 0) {
            mTSFw.flush();

            // Same rotation as doMaintenance with a limit of 1,000,000 bytes.
            if (Log.mCcurrentTSLog.length() > (1 * 1000000)) {
                mTSFw.close();
                iPassFile file = Log.mCcurrentTSLog;
                Log.mCcurrentTSLog = mOldTSLog;
                mOldTSLog = file;

                mTSFw = new PrintWriter(new FileWriter(Log.mCcurrentTSLog, false));
            }
        }
    }

    /**
     * Equivalent to {@link android.util.Log#e(String, String)}.
     * @param tag the tag
     * @param details the details to be logged
     */
    public static void e(String tag, Object... details) {
        log(ERROR, tag, "", details);
    }

    public static void flush() {
        if (Log.mFw != null) {
            Log.mFw.flush();
        }
    }

    public static void flushTS() {
        if (Log.mTSFw != null) {
            Log.mTSFw.flush();
        }
    }

    /**
     * Each detail is followed by one space, nulls become "<null>". Example: ("a", null, 5) gives
     * "a <null> 5 "; a null array gives "<null> " and an empty array gives "".
     */
    public static String getConcatenatedString(Object... details) {
        StringBuilder text = new StringBuilder();
        if (details != null) {
            for (Object detail : details) {
                text.append(detail != null ? detail : "<null>");
                text.append(" ");
            }
        } else {
            text.append("<null>" + " ");
        }
        return text.toString();
    }

    /**
     * Flushes first so buffered lines are on disk; only the current file is read, not mOldLog.
     */
    public static String getFilteredLogLines(String filterString) throws Exception {
        flush();

        File[] fileList = { mCcurrentLog };
        StringBuilder fileLines = new StringBuilder();

        for (int index = 0; index < fileList.length; index++) {
            getLinesFromFile(filterString, fileList[index], fileLines);
        }

        return fileLines.toString();
    }

    /**
     * Builds the line as keys "d" (timestamp), "c" (level char, pid, thread id and name, tag),
     * optional "f" and "t", and "l" (message). Example "c" for INFO: "i [1234-1-main] OM.Foo".
     */
    private static JSONObject getJSONLogString(int level, String tag, String message, String variadic, Date when, int filterType)
            throws JSONException {

        JSONObject jLogLine = new JSONObject();
        jLogLine.put("d", mDateFormat.format(when));

        String tagStr = level2Char(level) + " [" + android.os.Process.myPid() + "-" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName()
                + "] " + tag;

        if (filterType == FILTER_ENCRYPTED || filterType == FILTER_COMPRESSED || filterType == FILTER_HASH) {
            jLogLine.put("f", getObfuscationLevel(filterType));
        }

        jLogLine.put("c", tagStr);
        if (!StringUtil.isNullOrEmpty(variadic)) {
            jLogLine.put("t", variadic);
        }
        jLogLine.put("l", message);
        return jLogLine;
    }

    /**
     * A null buffer returns before the file is opened; matching uses case-sensitive
     * String.contains.
     */
    private static void getLinesFromFile(String filterString, File file, StringBuilder outputBuffer) throws IOException {
        String line;
        if (null == outputBuffer) {
            return;
        }
        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        int lineNumber = 0;

        try {
            while (null != (line = bufferedReader.readLine())) {
                lineNumber++;
                // An empty filter string keeps every line.
                if (filterString.isEmpty() || line.contains(filterString)) {
                    outputBuffer.append(line + "\n");
                }
                // Yields every 100 lines so a long read gives other threads a turn.
                if (lineNumber % 100 == 0) {
                    Thread.yield();
                }
            }
        } finally {
            bufferedReader.close();
        }
    }

    public static int getLogLevel() {
        return mLogLevel;
    }

    private static String getObfuscationLevel(int obfuscationFlag) {
        switch (obfuscationFlag) {
            case FILTER_COMPRESSED:
                return "C";
            case FILTER_ENCRYPTED:
                return "E";
            case FILTER_HASH:
                return "H";
            default:
                return "?";
        }
    }

    public static String getStackTraceString(final Exception e) {
        return android.util.Log.getStackTraceString(e);
    }

    // get the tag
    public static String getTag(Object obj) {
        // Example: an object of class com.example.Foo gives "OM.Foo"; a name with no dot is used
        // whole.
        String tag = obj.getClass().getName();
        int lastIndexOf = tag.lastIndexOf(".");
        if (lastIndexOf != -1) {
            tag = tag.substring(lastIndexOf + 1);
        }
        tag = "OM." + tag;
        return tag;
    }

    public static void i(int filterType, String tag, Object... details) {
        log(INFO, tag, "", Util.getLogFilteredString(getConcatenatedString(details), filterType), filterType);
    }

    public static void i(String tag, Object... details) {
        log(INFO, tag, "", details);
    }

    /**
     * Equivalent to {@link android.util.Log#isLoggable(String, int)}.
     *
     * @param level the log level
     * @return true if level is equal to or greater than this functions log level
     */
    public static boolean isLoggable(int level) {
        // Example: with mLogLevel DEBUG (3), VERBOSE (2) is dropped and INFO (4) passes; with
        // mLogLevel SUPPRESS, every level is dropped.
        if (level < mLogLevel || level == Log.SUPPRESS || mLogLevel == Log.SUPPRESS) {
            return false;
        }
        return true;
    }

    private static char level2Char(int level) {
        // Indices 0 and 1 of the string are placeholders; VERBOSE through ERROR map to 'v', 'd',
        // 'i', 'w', 'E', and ASSERT or SUPPRESS give '?'.
        if (level < VERBOSE || level > ERROR) {
            return '?';
        }
        return "__vdiwE".charAt(level);
    }

    /**
     * Equivalent to {@link android.util.Log#println(int, String, String)}.
     * Print the details to the log if the specified level is logable.
     * @param level one of {VERBOSE, DEBUG, INFO, WARN, ERROR}
     * @param tag the log tag
     * @param variadic extra text stored under the "t" key, if not empty
     * @param message the text to log
     * @param filterType filter that was applied to text, if any
     */
    public synchronized static void log(int level, String tag, String variadic, String message, int filterType) {
        // Any exception is caught and reported to logcat under "OM", so logging never throws to
        // the caller.
        try {
            if (!isLoggable(level)) {
                return;
            }

            if (null == message) {
                message = "";
            }

            // Logcat gets the plain message; the file gets the JSON form below.
            android.util.Log.println(level, tag, message);

            if (Log.mFw != null) {
                JSONObject jLogLine = Log.getJSONLogString(level, tag, message, variadic, new Date(), filterType);
                // println of the JSONObject writes its toString, so the main file holds one JSON
                // object per line.
                Log.mFw.println(jLogLine);
                doMaintenance();
            } else {
                android.util.Log.println(level, "OM", "File handle is null");
            }
        } catch (Exception e) {
            StringBuffer errorString = new StringBuffer();
            errorString.append(tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
            android.util.Log.println(level, "OM", errorString.toString());
        }
    }

    /**
     * Equivalent to {@link android.util.Log#println(int, String, String)}.
     * Print the details to the log if the specified level is logable.
     * @param level one of {VERBOSE, DEBUG, INFO, WARN, ERROR}
     * @param tag the log tag
     * @param variadic extra text stored under the "t" key, if not empty
     * @param details the text to log
     */
    public synchronized static void log(int level, String tag, String variadic, Object... details) {
        // Checking here avoids concatenating details for dropped levels; filter type 0 means no
        // "f" key.
        if (!isLoggable(level)) {
            return;
        }
        log(level, tag, variadic, getConcatenatedString(details), 0);
    }

    /**
     * Goes only to the troubleshoot file, not the main log.
     */
    public static void logDiagInfo(int filterType, String tag, Object... details) {
        String text = getConcatenatedString(details);
        logTS(INFO, false, tag, "", Util.getLogFilteredString(text, filterType), filterType);
    }

    public static void logDiagInfo(String tag, Object... details) {
        logTS(INFO, false, tag, "", getConcatenatedString(details));
    }

    /**
     * Passes writeToSystemLogs true, so the line also reaches the main log.
     */
    public static void logDiagInfoEx(String tag, Object... details) {
        logTS(INFO, true, tag, "", getConcatenatedString(details));
    }

    /**
     * The joined string goes through the Object... overload as one detail, which adds a second
     * trailing space.
     */
    public static void logEx(int level, String tag, Object... details) {
        log(level, tag, "", getConcatenatedString(details));
    }

    public synchronized static void logTS(int level, boolean writeToSystemLogs, String tag, String variadic, String text) {
        logTS(level, writeToSystemLogs, tag, variadic, text, 0);
    }

    /**
     * With writeToSystemLogs, the main log gets the line through log, which applies its own level
     * check, even when mTSFw is null.
     */
    public synchronized static void logTS(int level, boolean writeToSystemLogs, String tag, String variadic, String text, int filterType) {
        try {
            if (writeToSystemLogs) {
                log(level, tag, "", text);
            }

            // Returns before printing to logcat, so with troubleshoot logging off and
            // writeToSystemLogs false, nothing is written anywhere.
            if (!isLoggable(level) || mTSFw == null) {
                return;
            }

            if (null == text) {
                text = "";
            }
            android.util.Log.println(level, tag, text);
            JSONObject jLogLine = getJSONLogString(level, tag, text, variadic, new Date(), filterType);

            if (Log.mTSFw != null) {
                // Each object is followed by a comma, unlike the main log's plain lines.
                Log.mTSFw.println(jLogLine.toString() + ",");
                doTSMaintenance();
            }
        } catch (Exception e) {
            StringBuffer errorString = new StringBuffer();
            errorString.append(tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
            android.util.Log.println(level, "OM", errorString.toString());
        }
    }

    public synchronized static void logui(int level, String tag, String variadic, Object... details) {
        if (!isLoggable(level)) {
            return;
        }
        // The "<UI> " prefix marks lines from ui and logui in both logcat and the file.
        log(level, tag, variadic, "<UI> " + getConcatenatedString(details), 0);
    }

    // Open or create the log file to start logging
    private static void openLogFile(Context context) {
        iPassFile logFile1;
        iPassFile logFile2;
        String configPath;
        configPath = context.getDir("LOG", Context.MODE_PRIVATE).toString();

        logFile1 = new iPassFile(configPath + "/" + LOG1);
        logFile2 = new iPassFile(configPath + "/" + LOG2);

        try {
            // determine the newer logfile based on modified timestamp
            if (logFile1.lastModified() >= logFile2.lastModified()) {
                // log1 is newer; set as currentLog
                Log.mCcurrentLog = logFile1;
                Log.mOldLog = logFile2;
            } else {
                // log2 is newer; set as currentLog
                Log.mCcurrentLog = logFile2;
                Log.mOldLog = logFile1;
            }
            // Appends so a restart continues the same file; mCount starts at 0, so even an
            // oversized file is size-checked only after 100 writes.
            Log.mFw = new PrintWriter(new FileWriter(Log.mCcurrentLog, true));
        } catch (Exception e) {
            // The error is dropped and mFw stays null, so log reports "File handle is null" to
            // logcat.
            String err = "Error opening log file " + e.getMessage();
        }

        try {
            // Runs after the file is opened so errors inside deleteOldLogFiles can reach the log
            // file.
            deleteOldLogFiles(context);
        } catch (Exception e) {
            String err = "Error deleting old log files " + e.getMessage();
        }
    }

    private static void openTroubleShootLogFile(Context context) {
        iPassFile tsLogFile1;
        iPassFile tsLogFile2;
        String configPath;
        configPath = context.getDir("LOG", Context.MODE_PRIVATE).toString();

        tsLogFile1 = new iPassFile(configPath + "/" + TROUBLESHOOT1);
        tsLogFile2 = new iPassFile(configPath + "/" + TROUBLESHOOT2);

        try {
            // determine the newer logfile based on modified timestamp
            if (tsLogFile1.lastModified() >= tsLogFile2.lastModified()) {
                // tslog1 is newer; set as currentTSLog
                Log.mCcurrentTSLog = tsLogFile1;
                Log.mOldTSLog = tsLogFile2;
            } else {
                // tslog2 is newer; set as currentTSLog
                Log.mCcurrentTSLog = tsLogFile2;
                Log.mOldTSLog = tsLogFile1;
            }
            // Opens in append mode, like openLogFile.
            Log.mTSFw = new PrintWriter(new FileWriter(Log.mCcurrentTSLog, true));
        } catch (Exception e) {
            Log.e(TAG, "Error opening troubleshoot log file " + e.getMessage());
        }
    }

    /**
     * renameTo's result is not checked; the delete that follows makes sure the source name is gone
     * either way, so the writer reopened afterwards starts an empty file.
     */
    private static void renameAndDelete(String basePath, String sourceFilename, String destFilename) {
        File srcFile = new File(basePath + File.separator + sourceFilename);
        if (srcFile.exists()) {
            srcFile.renameTo(new File(basePath + File.separator + destFilename));
            srcFile.delete();
        }
    }

    /**
     * SUPPRESS never passes isLoggable, so this call writes nothing.
     */
    public static void s(String tag, Object... details) {
        log(SUPPRESS, tag, "", details);
    }

    /**
     * The change is logged at INFO after it takes effect, so it appears only if the new level is
     * INFO or lower.
     */
    public static void setLogLevel(int level) {
        mLogLevel = level;
        i(TAG, "setting log level to " + Integer.toString(mLogLevel));

        // VERBOSE replaces any existing TextToSpeech, shutting the old one down; it needs
        // mContext, so createInstance must have run.
        if (mLogLevel == VERBOSE) {
            if (mTts != null) {
                mTts.shutdown();
            }
            mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Initialization is asynchronous; pitch and rate are set only if it succeeds.
                    if (status == TextToSpeech.SUCCESS) {
                        mTts.setPitch((float) 1.2);
                        mTts.setSpeechRate((float) .8);
                    }
                }
            });
        } else if (mTts != null) {
            mTts.shutdown();
        }
    }

    public static void speak(String text) {
        if (mLogLevel <= VERBOSE && mTts != null) {
            // QUEUE_ADD plays utterances in order instead of cutting off the current one.
            mTts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    public static void ui(String tag, Object... details) {
        logui(INFO, tag, "", details);
    }

    /**
     * Equivalent to {@link android.util.Log#v(String, String)}.
     * @param tag the log tag
     * @param details the text to log
     */
    public static void v(String tag, Object... details) {
        log(VERBOSE, tag, "", details);
    }

    public static void w(String tag, Object... details) {
        log(WARN, tag, "", details);
    }
}
