/*
 * Gathers the app's log files into zip archives in a "send" subdirectory, and records each archive
 * as a "Pending" database row keyed by flow ("connection", "activation" or "cnc") and archive
 * name. Every public collect method ends in performCollection. It checks free internal memory,
 * drops stale entries, prunes archives while the send directory is over its size limit, inserts
 * the row, stages files into a "temp" tree, zips that tree and deletes it. Staging copies each
 * rotated log out of the private LOG directory and then deletes the source, so it is not picked up
 * by the next collection. The singleton's context, limits and database are shared by every call,
 * and performCollection is synchronized so collections run one at a time.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.content.res.Resources;

import com.fendatro.smartconnect.activation.ActivationController;
import com.sollevel.R;
import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.data.UserPref;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.util.DeviceSnapshotLog;
import com.sollevel.util.JsessionIdUtil;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton obtained through getInstance; the private constructor reads the limits
 * once, so later resource changes are not seen.
 */
public class JsonLogCollector
{
    /**
     * 30*24*60*60 evaluates to 2,592,000 as an int, and multiplying by 1000L widens it to the long
     * 2,592,000,000 ms. It is the fallback for mStaleLogTimeLimit when the resource is missing or
     * is not a number.
     */
    private static final long THIRTY_DAYS_IN_MS = 30 * 24 * 60 * 60 * 1000L;

    private static final String TAG = "SMC.JsonLogCollector";

    /**
     * Created lazily by getInstance; the context of the first caller is the one kept for the life
     * of the process.
     */
    private static JsonLogCollector mInstance = null;

    private Context mContext;

    /**
     * Age in milliseconds passed to getOldestEntries by performMaintenance; entries it returns are
     * deleted along with their zip files.
     */
    private long mStaleLogTimeLimit;

    /**
     * Compared directly with Util.getFreeInternalMemoryInBytes(); a collection is skipped unless
     * free memory is strictly greater than this value.
     */
    private int mInternalMemoryLimit;

    /**
     * Compared with findSizeofFolder of the send directory, a byte total. Exceeding it triggers
     * freeInternalMemory, and deleteZipFileAndEntry stops once the total is at or below it.
     */
    private int mLogFolderSizeLimit;

    private JsonLogDatabase mJsonLogDatabase;

    /**
     * getInteger throws Resources.NotFoundException for a missing integer resource, so only the
     * stale limit has a fallback value.
     */
    private JsonLogCollector(Context context)
    {
        mContext = context;
        mLogFolderSizeLimit = mContext.getResources().getInteger(R.integer.log_folder_size);
        setStaleLogTimeLimit(mContext);
        mInternalMemoryLimit = mContext.getResources().getInteger(R.integer.internal_memory_space);
        mJsonLogDatabase = JsonLogDatabase.getInstance(context);
    }

    /**
     * Staging used by the activation and cnc flows. Main logs go under temp/<flow>,
     * troubleshooting logs under temp/other, and the snapshot and remaining LOG files are copied
     * alongside. Unlike moveLogFiles, no accumulator file is written and there is no surrounding
     * try, so each helper's own exception handling applies.
     */
    private void addLogs(String flow)
    {
        Log.createTempLogFiles();

        moveLogs(Log.TEMP_LOG1, Log.LOG1, flow);
        moveLogs(Log.TEMP_LOG2, Log.LOG2, flow);

        Log.createTempTSLogFiles();

        moveToOther(Log.TEMP_TS_LOG1, Log.TROUBLESHOOT1);
        moveToOther(Log.TEMP_TS_LOG2, Log.TROUBLESHOOT2);

        copyDeviceSnapShotLogFiles();
        moveDsLogFile();
        copyOtherLogFiles();
    }

    /**
     * Either stream may be null, as when a move returns early before opening them. A close failure
     * is logged rather than rethrown, so the finally blocks that call this never throw.
     */
    private void close(InputStream input, OutputStream output)
    {
        try
        {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        } catch (IOException e)
        {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Copies only deviceSnapshotLog.json from the private LOG directory into temp/devicesnapshot.
     * A failed copy is logged per file and the loop continues.
     */
    private void copyDeviceSnapShotLogFiles()
    {
        List<String> deviceSnapShotFileNames = new ArrayList<String>();
        deviceSnapShotFileNames.add("deviceSnapshotLog.json");

        String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
        File destDir = new File(tempDirectoryPath + File.separator + "devicesnapshot");
        if (!destDir.exists())
            destDir.mkdirs();

        // Context.getDir creates the directory if it does not exist yet, so the same path is
        // returned on every call.
        File privateDir = mContext.getDir("LOG", Context.MODE_PRIVATE);
        File files[] = privateDir.listFiles();
        for (File file : files)
        {
            if (file.isFile() && deviceSnapShotFileNames.contains(file.getName()))
            {
                try
                {
                    String filePath = destDir + File.separator + file.getName();
                    iPassFile newfile = new iPassFile(filePath);
                    newfile.copyFile(file);
                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Copies every regular file in LOG whose name is not in this list into temp/other. The list
     * holds the names handled by the other staging steps, plus OMDiagnostic.xml, which is left out
     * entirely. For example, a file called extra.txt is copied, but deviceSnapshotLog.json is
     * skipped here because copyDeviceSnapShotLogFiles handles it.
     */
    private void copyOtherLogFiles()
    {
        List<String> fileNames = new ArrayList<String>();
        fileNames.add(Log.LOG1);
        fileNames.add(Log.LOG2);
        fileNames.add(Log.TROUBLESHOOT1);
        fileNames.add(Log.TROUBLESHOOT2);
        fileNames.add("OMDiagnostic.xml");
        fileNames.add("deviceSnapshotLog.json");

        String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
        File destDir = new File(tempDirectoryPath + File.separator + "other");

        if (!destDir.exists())
            destDir.mkdirs();

        File privateDir = mContext.getDir("LOG", Context.MODE_PRIVATE);
        File files[] = privateDir.listFiles();
        for (File file : files)
        {
            if (file.isFile() && !fileNames.contains(file.getName()))
            {
                try
                {
                    String filePath = destDir + File.separator + file.getName();
                    iPassFile newfile = new iPassFile(filePath);
                    newfile.copyFile(file);
                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * The database stores archive names without an extension, so ".zip" is appended here;
     * "log_123" maps to send/log_123.zip. A null or empty name leaves the directory untouched.
     */
    private void deleteFileFromSendDir(String zipFileName)
    {
        if (!StringUtil.isNullOrEmpty(zipFileName))
        {
            String sendDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "send").getAbsolutePath();

            String fileName = sendDirectoryPath + File.separator + zipFileName + ".zip";
            iPassFile file = new iPassFile(fileName);
            if (fileName.contains(zipFileName))
                file.delete();
        }
    }

    /**
     * Runs right after the temp tree has been zipped; any exception from locating or deleting the
     * staging directory is only logged.
     */
    private void deleteLogFiles()
    {
        try
        {
            String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
            iPassFile file = new iPassFile(tempDirectoryPath);
            file.delete();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Runs after every collection that had enough memory, whatever the flow, removing log1.json
     * and log2.json from the private LOG directory.
     */
    private void deleteOlderLogsIfExists()
    {
        String logDirectory = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        Log.deleteLogFile(logDirectory + File.separator + "log1.json");
        Log.deleteLogFile(logDirectory + File.separator + "log2.json");
    }

    /**
     * Deletes entries in list order, database row first and then the zip file, and measures the
     * folder again after each one. It returns as soon as the size is at or below the limit, so the
     * caller's ordering decides which archives go. Example: limit 100 and folder 150; deleting a
     * 50-byte archive leaves 100, which is not over the limit, so the loop stops.
     */
    private void deleteZipFileAndEntry(List<TicketHelper.JsonLogInfo> jsonLogInfoList, File dir)
    {
        if (jsonLogInfoList != null && jsonLogInfoList.size() > 0)
        {
            for (TicketHelper.JsonLogInfo jsonLogInfo : jsonLogInfoList)
            {
                mJsonLogDatabase.deleteEntry(jsonLogInfo.flow, jsonLogInfo.zipfilename);
                deleteFileFromSendDir(jsonLogInfo.zipfilename);
                long dirSize = findSizeofFolder(dir);
                if (dirSize <= mLogFolderSizeLimit)
                {
                    return;
                }
            }
        }
    }

    /**
     * Sums File.length of the regular files directly inside dir; subdirectories are not descended
     * into. Returns 0 when listFiles yields null (dir missing or not a directory) or an empty
     * array. listFiles is called again on each iteration, so the directory is rescanned each time.
     */
    private long findSizeofFolder(File dir)
    {
        long length = 0;
        if (dir.listFiles() != null && dir.listFiles().length > 0)
        {
            for (int i = 0; i < dir.listFiles().length; i++)
            {
                File file = dir.listFiles()[i];
                if (file.isFile())
                    length += file.length();
            }
        }
        return length;
    }

    /**
     * Reparses month/day/year with 24-hour time into compact year-month-day, a literal T, the time
     * digits and a literal Z. Both formatters use the default time zone, so the clock value is not
     * shifted. Null or empty input, or an unparseable value, yields "".
     */
    private String formatTime(String time)
    {
        if (StringUtil.isNullOrEmpty(time))
            return "";
        String formattedTime = "";
        try
        {
            SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            Date date = formater.parse(time);
            formater = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            formattedTime = formater.format(date);
        } catch (Exception e)
        {
            Log.e(TAG, e);
        }
        return formattedTime;
    }

    /**
     * Pruning in up to three stages, each run only while the send directory is still over
     * mLogFolderSizeLimit: non-auth-failure entries as returned, then activation entries, then
     * connection entries. The last two lists are sorted by JsonLogInfo's natural ordering before
     * deletion. Within a stage, deleteZipFileAndEntry stops early once the size fits.
     */
    private void freeInternalMemory(File dir)
    {
        // Delete Non Auth Failures
        List<TicketHelper.JsonLogInfo> jsonLogInfoList = mJsonLogDatabase.getNonAuthFailures(0);
        deleteZipFileAndEntry(jsonLogInfoList, dir);
        long dirSize = findSizeofFolder(dir);
        if (dirSize > mLogFolderSizeLimit)
        {
            // Delete Oldest Activations
            jsonLogInfoList = mJsonLogDatabase.getAllActivationData();
            Collections.sort(jsonLogInfoList);
            deleteZipFileAndEntry(jsonLogInfoList, dir);
            dirSize = findSizeofFolder(dir);
            if (dirSize > mLogFolderSizeLimit)
            {
                // Delete Oldest Connection Logs
                jsonLogInfoList = mJsonLogDatabase.getAllConnectionData();
                Collections.sort(jsonLogInfoList);
                deleteZipFileAndEntry(jsonLogInfoList, dir);
            }
        }
    }

    /**
     * Static synchronization makes concurrent first calls construct only one instance; later calls
     * ignore their context argument.
     */
    public synchronized static JsonLogCollector getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new JsonLogCollector(context);
        }
        return mInstance;
    }

    /**
     * Returns the LogMetaInfo JSON as a string in one of two shapes. With an "Authentication"
     * child accumulator, the type is "auth" when loginFailed and "" otherwise, and each child with
     * connectionStatus "0" adds an AuthInfo. Without it, the type is "connection" and authMethod
     * comes from NetworkInfo. A null accumulator yields the JSON of an unfilled LogMetaInfo.
     * Status codes must be decimal integers, because Integer.parseInt throws NumberFormatException
     * on anything else.
     */
    private String getJsonMetaInfo(OMAccumulator connectionAccumulator, boolean loginFailed)
    {
        TicketHelper.LogMetaInfo logMetaInfo = new TicketHelper.LogMetaInfo();
        if (connectionAccumulator != null)
        {
            OMAccumulator authAccumulator = connectionAccumulator.getAccumulator("Authentication");
            if (authAccumulator != null)
            {
                logMetaInfo.metaInfoType = loginFailed ? "auth" : "";
                String baseSessionId = connectionAccumulator.getValue("baseSessionId");
                logMetaInfo.baseSessionId = StringUtil.isNullOrEmpty(baseSessionId) ? "" : baseSessionId;
                String ConnectionStatusCode = connectionAccumulator.getValue("connectionStatusCode");
                if (!StringUtil.isNullOrEmpty(ConnectionStatusCode))
                    logMetaInfo.connectionStatusCode = Integer.parseInt(ConnectionStatusCode);
                List<AbstractAccumulator> authList = authAccumulator.getList();
                OMAccumulator auth;
                for (AbstractAccumulator abstractAccumulator : authList)
                {
                    if (abstractAccumulator != null && abstractAccumulator instanceof OMAccumulator)
                    {
                        auth = (OMAccumulator) abstractAccumulator;
                        TicketHelper.LogMetaInfo.AuthInfo authInfo = new TicketHelper.LogMetaInfo.AuthInfo();
                        String connectionStatus = auth.getValue("connectionStatus");
                        if (!StringUtil.isNullOrEmpty(connectionStatus) && connectionStatus.equalsIgnoreCase("0"))
                        {
                            authInfo.authMethod = auth.getName();
                            ConnectionStatusCode = auth.getValue("connectionStatusCode");
                            if (!StringUtil.isNullOrEmpty(ConnectionStatusCode))
                                authInfo.connectionStatusCode = logMetaInfo.connectionStatusCode = Integer.parseInt(ConnectionStatusCode);
                            String sessionId = auth.getValue("sessionId");
                            if (!StringUtil.isNullOrEmpty(sessionId))
                                authInfo.sessionId = sessionId;
                            logMetaInfo.authInfoList.add(authInfo);
                        }
                    }
                }
            } else
            {
                logMetaInfo.metaInfoType = "connection";
                String baseSessionId = connectionAccumulator.getValue("baseSessionId");
                logMetaInfo.baseSessionId = StringUtil.isNullOrEmpty(baseSessionId) ? "" : baseSessionId;
                String ConnectionStatusCode = connectionAccumulator.getValue("connectionStatusCode");
                if (!StringUtil.isNullOrEmpty(ConnectionStatusCode))
                    logMetaInfo.connectionStatusCode = Integer.parseInt(ConnectionStatusCode);
                OMAccumulator networkInfoAccumulator = connectionAccumulator.getAccumulator("NetworkInfo");
                if (networkInfoAccumulator != null)
                {
                    String authMethod = networkInfoAccumulator.getValue("authMethod");
                    if (!StringUtil.isNullOrEmpty(authMethod))
                        logMetaInfo.authMethod = authMethod;
                }
            }
        }
        return logMetaInfo.toJson().toString();
    }

    /**
     * Connection rows record AUTH_FAILURE only when login failed; every other connection
     * collection is stored as OTHER.
     */
    private int getStatusCode(boolean loginFailed)
    {
        return (loginFailed) ? JsonLogConstants.StatusCode.AUTH_FAILURE : JsonLogConstants.StatusCode.OTHER;
    }

    /**
     * Produces prefix + username + "@" + domain, or "" when the username is null or empty. When
     * the domain is empty, the trailing "@" is removed: prefix "", username "user" and domain ""
     * give "user@" and then "user".
     */
    private String getUserIdentity()
    {
        UserPref userPreferences = UserPref.getInstance(mContext);
        String userIdentity = "";
        String prefix = userPreferences.getPrefix();
        String username = userPreferences.getUserName();
        String domain = userPreferences.getDomain();

        if (!StringUtil.isNullOrEmpty(username))
        {
            userIdentity = String.format("%s%s@%s", prefix, username, domain);
        }

        if (userIdentity.endsWith("@"))
        {
            StringBuilder sb = new StringBuilder(userIdentity);
            sb.deleteCharAt(sb.length() - 1);
            userIdentity = sb.toString();
        }
        return userIdentity;
    }

    /**
     * Copies the contents of the app's files/devicescape directory into temp/other when that
     * directory exists; the source is left in place. Errors are logged.
     */
    private void moveDsLogFile()
    {
        try
        {
            String privateFilesDir = mContext.getFilesDir().getAbsolutePath();
            String dataSourcePath = privateFilesDir + File.separator + "devicescape";
            iPassFile file = new iPassFile(dataSourcePath);
            if (file.exists())
            {
                String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
                String destDirectoryPath = tempDirectoryPath + File.separator + "other";
                file = new iPassFile(destDirectoryPath);
                file.copyDir(new File(dataSourcePath));
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Staging for the connection flow. Main logs go to temp/log instead of a flow-named folder,
     * and the accumulator file is written before the snapshot and other files are copied. Any
     * exception stops the remaining steps and is logged at info level.
     */
    private void moveLogFiles(OMAccumulator connectionAccumulator, String ssid)
    {
        try
        {
            Log.createTempLogFiles();

            moveToTemp(Log.TEMP_LOG1, Log.LOG1);
            moveToTemp(Log.TEMP_LOG2, Log.LOG2);

            Log.createTempTSLogFiles();

            moveToOther(Log.TEMP_TS_LOG1, Log.TROUBLESHOOT1);
            moveToOther(Log.TEMP_TS_LOG2, Log.TROUBLESHOOT2);

            writeAccumulatorData(connectionAccumulator, ssid);
            copyDeviceSnapShotLogFiles();
            moveDsLogFile();
            copyOtherLogFiles();

        } catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Copies LOG/<fileNameToRead> to temp/<folderName>/<fileNameToWrite> in 1 KB chunks, then
     * deletes the source. A missing source returns before any directory or file is created. The
     * source is deleted only if the copy loop finishes without an exception, so a failed copy
     * leaves it for a later run. FileOutputStream truncates an existing destination.
     */
    private void moveLogs(String fileNameToRead, String fileNameToWrite, String folderName)
    {
        InputStream input = null;
        OutputStream output = null;
        try
        {
            String privateDirectoryPath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            File privateLogFile = new File(privateDirectoryPath + File.separator + fileNameToRead);
            if (!privateLogFile.exists())
                return;
            String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
            File tempDestDir = new File(tempDirectoryPath + File.separator + folderName);
            File tempDestLogFile = new File(tempDestDir + File.separator + fileNameToWrite);
            if (!tempDestDir.exists())
                tempDestDir.mkdirs();
            if (!tempDestLogFile.exists())
                tempDestLogFile.createNewFile();
            input = new FileInputStream(privateLogFile);
            output = new FileOutputStream(tempDestLogFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0)
            {
                output.write(buf, 0, len);
            }
            if (privateLogFile.exists())
                privateLogFile.delete();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        } finally
        {
            close(input, output);
        }
    }

    /**
     * Same copy-then-delete sequence as moveLogs, with the destination folder fixed to temp/other;
     * used for the troubleshooting logs.
     */
    private void moveToOther(String fileNameToRead, String fileNameToWrite)
    {
        InputStream input = null;
        OutputStream output = null;
        try
        {
            String privateDirectoryPath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            File privateLogFile = new File(privateDirectoryPath + File.separator + fileNameToRead);
            if (!privateLogFile.exists())
                return;
            String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
            File tempDestDir = new File(tempDirectoryPath + File.separator + "other");
            File tempDestLogFile = new File(tempDestDir + File.separator + fileNameToWrite);
            if (!tempDestDir.exists())
                tempDestDir.mkdirs();
            if (!tempDestLogFile.exists())
                tempDestLogFile.createNewFile();
            input = new FileInputStream(privateLogFile);
            output = new FileOutputStream(tempDestLogFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0)
            {
                output.write(buf, 0, len);
            }
            if (privateLogFile.exists())
                privateLogFile.delete();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        } finally
        {
            close(input, output);
        }
    }

    /**
     * Same copy-then-delete sequence as moveLogs, with the destination folder fixed to temp/log;
     * used only by the connection flow's moveLogFiles.
     */
    private void moveToTemp(String fileNameToRead, String fileNameToWrite)
    {
        InputStream input = null;
        OutputStream output = null;
        try
        {
            String privateDirectoryPath = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            File privateLogFile = new File(privateDirectoryPath + File.separator + fileNameToRead);
            if (!privateLogFile.exists())
                return;
            String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
            File tempDestDir = new File(tempDirectoryPath + File.separator + "log");
            File tempDestLogFile = new File(tempDestDir + File.separator + fileNameToWrite);
            if (!tempDestDir.exists())
                tempDestDir.mkdirs();
            if (!tempDestLogFile.exists())
                tempDestLogFile.createNewFile();
            input = new FileInputStream(privateLogFile);
            output = new FileOutputStream(tempDestLogFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0)
            {
                output.write(buf, 0, len);
            }
            if (privateLogFile.exists())
                privateLogFile.delete();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        } finally
        {
            close(input, output);
        }
    }

    /**
     * Every public collect path runs through this method. The flow string selects the database
     * insert and staging routine, and parameters that do not apply to a flow are passed as null or
     * false. It is synchronized on the instance, so a background collectLogs thread waits for any
     * collection already in progress.
     */
    private synchronized void performCollection(final String flow, final String id, String ssid, String bssid, String devid, String message, String locationInfo, OMAccumulator connectionAccumulator, boolean loginFailed, boolean isImmediate, boolean isLocationFailure, String status)
    {
        Log.i(TAG, "Initiating Log collection");
        // Called before any staging, which later copies deviceSnapshotLog.json from the LOG
        // directory.
        DeviceSnapshotLog.createSnapshot(mContext, false);

        String timestamp;

        long internalStorage = Util.getFreeInternalMemoryInBytes();

        File sendDir = Util.getSubDirectory(mContext, "JsonLogs", "send");
        // Measured before performMaintenance runs, so the pruning check below uses the size from
        // before stale archives are removed.
        long sendDirSize = findSizeofFolder(sendDir);

        if (internalStorage > mInternalMemoryLimit)
        {
            performMaintenance();

            if (sendDirSize > mLogFolderSizeLimit)
            {
                freeInternalMemory(sendDir);
            }

            File tempDir = Util.getSubDirectory(mContext, "JsonLogs", "temp");

            // One millisecond value serves as both the database timestamp and the archive name
            // suffix, linking the row to send/log_<millis>.zip.
            timestamp = String.valueOf(System.currentTimeMillis());

            String zipFileName = "log_" + timestamp;
            String zipFilePath = sendDir.getAbsolutePath() + File.separator + zipFileName + ".zip";
            long result;

            // A switch on a String compares with equals. A null flow throws NullPointerException,
            // and an unknown flow matches no case, so nothing is inserted or zipped, but
            // deleteOlderLogsIfExists still runs.
            switch (flow)
            {
                case "connection":
                    int status_code = getStatusCode(loginFailed);
                    result = mJsonLogDatabase.insertConnectionData(id, ssid, bssid, getUserIdentity(), timestamp, zipFileName, "Pending", status_code, getJsonMetaInfo(connectionAccumulator, loginFailed));
                    // Files are staged and zipped only when the insert returns a positive value;
                    // otherwise the logs stay in the LOG directory for a later collection.
                    if (result > 0)
                    {
                        moveLogFiles(connectionAccumulator, ssid);
                        ZipUtil.addFilesToZipFile(tempDir, zipFilePath);
                        deleteLogFiles();
                    }
                    break;
                case "activation":
                    TicketHelper.ActivationMetaDataInfo activationMetaDataInfo = new TicketHelper.ActivationMetaDataInfo(id, timestamp, Util.getAppId(mContext), ActivationController.getActivationType(), JsessionIdUtil.getJsessionId(), message);
                    result = mJsonLogDatabase.insertActivationData(id, timestamp, zipFileName, "Pending", activationMetaDataInfo);
                    if (result > 0)
                    {
                        addLogs("activation");
                        ZipUtil.addFilesToZipFile(tempDir, zipFilePath);
                        deleteLogFiles();
                        if (isImmediate)
                        {
                            // Asks listeners to upload right away. Only activation and cnc
                            // collections with isImmediate set do this; connection collections
                            // never broadcast.
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
                        }
                    }
                    break;
                case "cnc":
                    TicketHelper.CncMetaDataInfo cncMetaDataInfo = new TicketHelper.CncMetaDataInfo(devid, CncPref.getInstance(mContext).getCncToken(), locationInfo, message, timestamp, isLocationFailure, status);
                    result = mJsonLogDatabase.insertCncData(id, timestamp, zipFileName, "Pending", cncMetaDataInfo);
                    if (result > 0)
                    {
                        addLogs("cnc");
                        ZipUtil.addFilesToZipFile(tempDir, zipFilePath);
                        deleteLogFiles();
                        if (isImmediate)
                        {
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
                        }
                    }
                    break;
            }
            deleteOlderLogsIfExists();

        } else
        {
            // Nothing is staged, inserted or deleted in this branch, including stale-entry
            // maintenance.
            Log.e(TAG, "Not enough space in internal memory. Not writing logs");
        }

    }

    /**
     * Replaces each of \ / * " ? | < > with "_". A result of 255 characters or more is cut to its
     * first 250 and given ".json", giving exactly 255; a 300-character name becomes 255.
     */
    private String replceAllInvalidCharacters(String fileName)
    {
        String validFileName = fileName.replaceAll("[\\\\/*\"?|<>]", "_");
        if (validFileName.length() >= 255)
        {
            return validFileName.substring(0, 250) + ".json";
        }
        return validFileName;
    }

    /**
     * Starts from the 30-day default, which survives if the string resource is missing or not a
     * valid long. The resource value is read as milliseconds.
     */
    private void setStaleLogTimeLimit(Context context)
    {
        mStaleLogTimeLimit = THIRTY_DAYS_IN_MS;
        try
        {
            String stalelimit = context.getResources().getString(R.string.stale_log_time_limit);
            mStaleLogTimeLimit = Long.parseLong(stalelimit);
        } catch (NumberFormatException e)
        {
            Log.e(TAG, e.getMessage());
        } catch (Resources.NotFoundException e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes the accumulator's text to temp/accumulator/<formatted
     * DeviceTime>-<ssid>-<baseSessionId>.json, with the user name, activation e-mail and
     * per-network values masked. Missing parts become empty: an empty time, ssid "Cafe" and no
     * session id give "-Cafe-.json". Any exception is logged and no further file is written. A
     * null accumulator writes nothing.
     */
    private void writeAccumulatorData(OMAccumulator connectionAccumulator, String ssid)
    {
        if (connectionAccumulator != null)
        {
            try
            {
                String email = UserPref.getInstance(mContext).getActivationEmail();
                String userName = UserPref.getInstance(mContext).getUserName();

                String tempDirectoryPath = Util.getSubDirectory(mContext, "JsonLogs", "temp").getAbsolutePath();
                File destDir = new File(tempDirectoryPath + File.separator + "accumulator");
                if (!destDir.exists())
                    destDir.mkdirs();
                String timestamp = connectionAccumulator.getValue("DeviceTime");
                timestamp = formatTime(timestamp);
                String baseSessionId = connectionAccumulator.getValue("baseSessionId");
                ssid = StringUtil.isNullOrEmpty(ssid) ? "" : ssid;
                baseSessionId = StringUtil.isNullOrEmpty(baseSessionId) ? "" : baseSessionId;
                String fileName = timestamp + "-" + Util.invalidCharacterCheck(ssid) + "-" + baseSessionId + ".json";
                fileName = replceAllInvalidCharacters(fileName);
                File tempDestLogFile = new File(destDir + File.separator + fileName);
                if (!tempDestLogFile.exists())
                    tempDestLogFile.createNewFile();
                iPassFile newfile = new iPassFile(tempDestLogFile.getAbsolutePath());
                if (newfile.exists())
                {
                    newfile.delete();
                }
                // FileWriter uses the platform default charset and recreates the file removed just
                // above.
                java.io.FileWriter fstream = new java.io.FileWriter(new File(newfile.getAbsolutePath()));
                BufferedWriter out = new BufferedWriter(fstream);
                // Mask user name, e-mail and network addresses in the written accumulator data
                String accumulatorData = Util.obfuscateParam(connectionAccumulator.toString(), userName, 2, false);
                accumulatorData = Util.obfuscateParam(accumulatorData, email, 2, false);
                // Each DHCPInfo child contributes its NIC, DNS, DHCP and gateway values. Each call
                // substitutes within the whole accumulated text, so a value shared by several
                // children is handled more than once.
                List<OMAccumulator> accumulatorList = connectionAccumulator.getAllAccumulators("DHCPInfo");
                if (accumulatorList != null)
                {
                    for (OMAccumulator accumulator : accumulatorList)
                    {
                        if (accumulator != null)
                        {
                            String nic = accumulator.getValue("NIC");
                            String dns1 = accumulator.getValue("DNS1");
                            String dns2 = accumulator.getValue("DNS2");
                            String dhcp = accumulator.getValue("DHCP");
                            String gateway = accumulator.getValue("Gateway");
                            accumulatorData = Util.obfuscateParam(accumulatorData, nic, 1, false);
                            accumulatorData = Util.obfuscateParam(accumulatorData, dns1, 1, false);
                            accumulatorData = Util.obfuscateParam(accumulatorData, dns2, 1, false);
                            accumulatorData = Util.obfuscateParam(accumulatorData, gateway, 1, false);
                            accumulatorData = Util.obfuscateParam(accumulatorData, dhcp, 1, false);
                        }
                    }
                }
                if (accumulatorList != null)
                    accumulatorList.clear();
                // Also masks each NetworkInfo child's client MAC address in the text.
                accumulatorList = connectionAccumulator.getAllAccumulators("NetworkInfo");
                if (accumulatorList != null)
                {
                    for (OMAccumulator accumulator : accumulatorList)
                    {
                        if (accumulator != null)
                        {
                            String clientMac = accumulator.getValue("clientMacAddress");
                            accumulatorData = Util.obfuscateParam(accumulatorData, clientMac, 1, false);
                        }
                    }
                }
                out.write(accumulatorData);
                out.close();
            } catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Collects activation logs synchronously on the calling thread.
     */
    public synchronized void collectActivationLogsInSync(String activationTransactionId, String message)
    {
        // Runs on the calling thread with no ssid or accumulator and isImmediate false, so no
        // upload event is broadcast.
        performCollection("activation", activationTransactionId, null, null, null, message, null, null, false, false, false, null);
    }

    /**
     * Runs on the calling thread; isImmediate is false, so the cnc archive waits for a later
     * upload instead of broadcasting OMUploadLogsEvent.
     */
    public synchronized void collectCncLogsInSync(String cncTransactionId, String devId, String locationInfo, String message, boolean isLocationFailure, String status)
    {
        performCollection("cnc", cncTransactionId, null, null, devId, message, locationInfo, null, false, false, isLocationFailure, status);
    }

    /**
     * Collects connection logs synchronously on the calling thread.
     */
    public synchronized void collectConnectionLogsInSync(String scanTransactionId, String ssid, String bssid, OMAccumulator connectionAccumulator, boolean loginFailed)
    {
        // Runs on the calling thread, and getJsonMetaInfo uses loginFailed both for the status
        // code and for the "auth" meta type.
        performCollection("connection", scanTransactionId, ssid, bssid, null, null, null, connectionAccumulator, loginFailed, false, false, null);
    }

    /**
     * Runs in the background with isImmediate true, so a successful activation or cnc collection
     * broadcasts OMUploadLogsEvent.
     */
    public synchronized void collectLogs(String flow, String id, String message)
    {
        collectLogs(flow, id, null, null, message, null, false, true);
    }

    /**
     * Returns as soon as a new thread is started, one per call. This method's lock only covers
     * starting the thread; performCollection's lock serializes the work itself. Because devid,
     * locationInfo and status are passed as null and isLocationFailure as false, a cnc collection
     * started here carries no location data.
     */
    public synchronized void collectLogs(final String flow, final String id, final String ssid, final String bssid, final String message, final OMAccumulator connectionAccumulator, final boolean loginFailed, final boolean isImmediate)
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                performCollection(flow, id, ssid, bssid, null, message, null, connectionAccumulator, loginFailed, isImmediate, false, null);

            }
        }).start();

    }

    /**
     * Removes every entry getOldestEntries returns for mStaleLogTimeLimit, both the database row
     * and its zip file. It also runs at the start of each collection that has enough free memory.
     */
    public synchronized void performMaintenance()
    {
        List<TicketHelper.JsonLogInfo> jsonLogInfoList = mJsonLogDatabase.getOldestEntries(mStaleLogTimeLimit);
        for (TicketHelper.JsonLogInfo jsonLogInfo : jsonLogInfoList)
        {
            mJsonLogDatabase.deleteEntry(jsonLogInfo.flow, jsonLogInfo.zipfilename);
            deleteFileFromSendDir(jsonLogInfo.zipfilename);
        }
    }
}
