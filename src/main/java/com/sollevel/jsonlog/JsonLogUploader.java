/*
 * Uploads queued JSON log zip files to a log service in two steps: it asks TicketHelper for a
 * ticket for each record and, on a 201 reply, sends the zip to the collector URL that the ticket
 * names. uploadRecords is the entry point. It honors a do-not-call deadline stored in
 * ApplicationPrefs, builds a limited or full list from JsonLogDatabase, and hands that list to
 * uploadData, which stamps device and config fields on each record and calls uploadLogToServer for
 * each file. On success the row and zip are deleted, and on an error updateUploadAttempt is
 * called. Three errors in a row, a missing connection or a do-not-call reply stop the run. An
 * optional UploadListener marks a user-initiated run, which relaxes the network restrictions and
 * receives status callbacks.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.os.Build;

import com.fendatro.smartconnect.upload.UploadListener;
import com.fendatro.smartconnect.upload.UploadResult;
import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.oaa.util.OAAUtil;
import com.sollevel.util.Constants;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JsonLogUploader {
    private static final String TAG = "SMC.JsonLogUploader";
    private TicketHelper mTicketHelper;
    private Context mContext;
    private JsonLogDatabase mJsonLogDatabase;
    /**
     * Single shared instance, created lazily by getInstance with the first Context passed;
     * contexts passed later are ignored.
     */
    private static JsonLogUploader mInstance;
    
    /**
     * Counts ticket or upload errors in a row within one uploadRecords run; it is reset at the
     * start of each run and after any success or ineligible file, and reaching 3 ends the run.
     */
    private int mConsecutiveUploadErrors = 0;
    
    /**
     * Status codes returned by uploadLogToServer and switched on in uploadData;
     * ERROR_NO_CONNECTION, UPLOAD_SUCCESS and TICKET_ERROR are also passed to
     * UploadListener.onUploadStatus.
     */
    private final static int NO_ACTION = 0;
    private final static int ERROR_NO_CONNECTION = 1;
    private final static int TICKET_ERROR = 2;
    private final static int UPLOAD_SUCCESS = 3;
    private final static int UPLOAD_ERROR = 4;
    private final static int CONNECTION_RESTRICTED = 5;
    private final static int DO_NOT_CALL = 6;
    
    /**
     * Product name from Util, read once in the constructor and stamped on each uploaded record as
     * appName.
     */
    private final String mAppName;
    
    private JsonLogUploader(Context context) {
        mContext = context;
        mTicketHelper = new TicketHelper(context);
        mJsonLogDatabase = JsonLogDatabase.getInstance(context);
        mAppName = Util.getProductName(mContext);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static JsonLogUploader getInstance(Context context) {
        if (mInstance == null)
            mInstance = new JsonLogUploader(context);

        return mInstance;
    }

    /**
     * Returns every stored record. Activation, connection and cnc rows are concatenated in that
     * order and the whole list is reversed, so cnc rows come first, each group in the reverse of
     * the order the database returned. If a query throws, the error is logged and the rows
     * gathered so far are returned unreversed.
     */
    private List<TicketHelper.JsonLogInfo> getFullUploadList(JsonLogDatabase jsonLogDatabase) {
        List<TicketHelper.JsonLogInfo> resultList = new ArrayList<TicketHelper.JsonLogInfo>();
        try {
            resultList.addAll(jsonLogDatabase.getAllActivationData());
            resultList.addAll(jsonLogDatabase.getAllConnectionData());
            resultList.addAll(jsonLogDatabase.getAllCncData());
            Collections.reverse(resultList);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return resultList;
    }

    /**
     * Builds a list capped at JsonLogConstants.LIMITED_UPLOAD_FILE_COUNT, filled first with the
     * latest auth-error records and then with the other records in the same reversed order as
     * getFullUploadList. Example: with a cap of 5 and 2 auth errors, those 2 come first and the
     * next 3 other records follow.
     */
    private List<TicketHelper.JsonLogInfo> getLimitedUploadList(JsonLogDatabase jsonLogDatabase) {
        // Current max number of records to be uploaded is 5
        final int max_number_of_files_to_be_uploaded = JsonLogConstants.LIMITED_UPLOAD_FILE_COUNT;

        List<TicketHelper.JsonLogInfo> resultList = new ArrayList<TicketHelper.JsonLogInfo>();
        try {
            List<TicketHelper.JsonLogInfo> authErrorList = jsonLogDatabase
                    .getLatestAuthErrors(max_number_of_files_to_be_uploaded);
            resultList.addAll(authErrorList);
            if (resultList.size() < max_number_of_files_to_be_uploaded) {
                // If authErrInfo details from connection data is less than
                // max_number_of_files_to_be_uploaded, upload remaining details
                // from other flows
                List<TicketHelper.JsonLogInfo> allInfo = new ArrayList<TicketHelper.JsonLogInfo>();
                allInfo.addAll(jsonLogDatabase.getAllActivationData());
                allInfo.addAll(jsonLogDatabase.getAllConnectionData());
                allInfo.addAll(jsonLogDatabase.getAllCncData());
                Collections.reverse(allInfo);
                // removeAll relies on JsonLogInfo.equals, so an auth-error record already taken is
                // not added a second time.
                allInfo.removeAll(authErrorList);
                for (int i = 0; i < allInfo.size(); i++) {
                    if (resultList.size() < max_number_of_files_to_be_uploaded) {
                        resultList.add(allInfo.get(i));
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return resultList;
    }

    private boolean checkForEligibility(TicketHelper.JsonLogInfo info) {
        // A file is eligible while it has fewer than 3 attempts, or once a day
        // has passed since its last upload attempt
        final int max_number_of_file_upload_attempts = 3;

        // Example: a record with 3 attempts last tried 10 hours ago is skipped, while the same
        // record last tried 25 hours ago is eligible again; uploadTimestamp is compared as epoch
        // milliseconds.
        long attempts = info.attempts;
        long uploadTimestamp = info.uploadTimestamp;

        if (attempts < max_number_of_file_upload_attempts
                || ((System.currentTimeMillis() - uploadTimestamp) > JsonLogConstants.TWENTY_FOUR_HOURS_IN_MS)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks the list in order. Each record's shared fields are overwritten first: install id,
     * platform, versions, company and profile, dialer, OS, zone, filtered email and name. Its
     * stored timestamp is also converted to a formatted date. Records whose zip exists are
     * measured and uploaded. Records whose zip is missing, or whose send folder does not exist,
     * are deleted from the database. The loop returns early on results that would affect later
     * files too.
     */
    private void uploadData(List<TicketHelper.JsonLogInfo> dataList, UploadListener listener) {
        Config lConfig = Config.getInstance(mContext);
        String deviceId = DeviceInfo.getSecuredDeviceId(mContext);
        String platform = StringUtil.isNullOrEmpty(lConfig.getPlatform()) ? "Android" : lConfig
                .getPlatform();
        String clientVersion = Util.getProductVersion(mContext);
        String logVersion = mContext.getString(R.string.log_version_code);
        String logDumpVersion = mContext.getString(R.string.log_dump_version);
        String companyId = StringUtil.null2Empty(lConfig.getCompanyID());
        String profileId = StringUtil.null2Empty(lConfig.getProfileID());
        String timezone = getTimeZone();
        String email = UserPref.getInstance(mContext).getActivationEmail();
        if (dataList.size() > 0) {
            Iterator<TicketHelper.JsonLogInfo> iter = dataList.iterator();
            while (iter.hasNext()) {
                TicketHelper.JsonLogInfo info = iter.next();
                // Long.parseLong throws NumberFormatException on a non-numeric timestamp, and that
                // exception leaves both uploadData and uploadRecords. The record is changed in
                // place, so afterwards it holds the formatted string, not milliseconds.
                info.timestamp = convertCurrentMillisToDate(Long.parseLong(info.timestamp));
                info.installid = deviceId;
                info.platform = platform;
                info.clientVersion = clientVersion;
                info.appName = mAppName;
                info.logVersion = logVersion;
                info.logDumpVersion = logDumpVersion;
                info.companyid = companyId;
                info.profileid = profileId;
                info.dialerId = ConnectionManagerSM.getInstance(mContext).getDialerId();
                info.osversion = Build.VERSION.RELEASE;
                info.timezone = timezone;
                info.email = Util.getLogFilteredString(email, 2);            
                info.nai = Util.obfuscateUsername(info.nai, 2, false, mContext);

                if (getSendFilePath(info.zipfilename) != null
                        && new File(getSendFilePath(info.zipfilename)).exists()) {
                    // logSize is the sum of compressed entry sizes, not the length of the zip file
                    // on disk.
                    info.logSize = sizeOfZipFile(getSendFilePath(info.zipfilename));
                    int status = uploadLogToServer(info, listener, deviceId);

                    // Done with processing this file, either there was an upload
                    // success or an error.
                    boolean abort = false;
                    switch (status) {
                        case NO_ACTION:
                        case UPLOAD_SUCCESS:
                            // An ineligible file or a success breaks any run of errors, so only
                            // consecutive errors count toward the limit.
                            mConsecutiveUploadErrors = 0;
                            break;
                        case ERROR_NO_CONNECTION:
                        case CONNECTION_RESTRICTED:
                        case DO_NOT_CALL:
                            // These stop the whole run because the next file would meet the same
                            // network state or the same do-not-call deadline.
                            abort = true;
                            break;
                        case TICKET_ERROR:
                        case UPLOAD_ERROR:
                            // We treat ticket_error and upload_error as same.
                            mJsonLogDatabase.updateUploadAttempt(info);
                            ++mConsecutiveUploadErrors;
                            // Example: errors on files 1 and 2, a success on 3, then errors on 4,
                            // 5 and 6 stop the run after file 6, since the count resets on file 3.
                            abort = mConsecutiveUploadErrors >= 3;
                            break;
                        default:
                            break;
                    }
                    if (abort) {
                        Log.i(TAG, "Aborting log upload");
                        return;
                    }
                } else {
                    Log.i(TAG, info.zipfilename, " file not found. Not uploading to server.");
                    Log.i(TAG, "Deleting entry from the db for ", info.zipfilename, ", flow : ",
                            info.flow);
                    mJsonLogDatabase.deleteEntry(info.flow, info.zipfilename);
                }
            }
        }
    }

    /**
     * Decides one record's outcome in three stages: eligibility, a network check, then a ticket
     * request whose HTTP status picks the result; only a 201 leads to sending the zip. A non-null
     * listener marks the call as user-initiated. The listener is called only for no-connection
     * cases and for the outcome of the zip upload, not for ticket errors or an oversized file.
     */
    private synchronized int uploadLogToServer(TicketHelper.JsonLogInfo info, UploadListener listener, String deviceId) {
        // Step 1
        if (checkForEligibility(info)) {
            boolean isUserInitiated = false;
            if (listener != null) {
                isUserInitiated = true;
            }
            //check for MDS/Hotspot/Wifi
            ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(mContext);
            WifiUtil wifiUtil = WifiUtil.getsInstance(mContext);
            // When the connection manager is initialized, background uploads run only on Wi-Fi,
            // and not when the active network is unknown or passes both the identified-network and
            // OAAUtil premium checks. MDS is allowed only for user-initiated uploads. With neither
            // link, the listener is told and the run stops.
            if (connMgr.isInitialized()) {
                if (connMgr.isWifiConnected()) {
                    if (!isUserInitiated) {
                        WiFiNetwork activeNetwork = NetworkService.getInstance(mContext)
                                .getActiveNetwork();
                        if (activeNetwork == null || (activeNetwork.isIpassIdentifiedNetwork()
                                && OAAUtil.isPremiumNetwork(activeNetwork.getAccessType()))) {
                            return CONNECTION_RESTRICTED;
                        }
                    }
                } else if (connMgr.isMdsConnected()) {
                    if (!isUserInitiated) {
                        return CONNECTION_RESTRICTED;
                    }
                } else { // No connection
                    updateLogUploadInfo(listener, ERROR_NO_CONNECTION, deviceId);
                    return ERROR_NO_CONNECTION;
                }
            } else {
                // Before the connection manager is initialized, background uploads need WifiUtil
                // to report a connection, while user-initiated ones accept either Wi-Fi or MDS.
                if (!isUserInitiated) {
                    if (!wifiUtil.isConnected()) {
                        return ERROR_NO_CONNECTION;
                    }
                } else {
                    if ((!wifiUtil.isConnected()) && (!MdsUtil.isMdsConnected(mContext))) {
                        updateLogUploadInfo(listener, ERROR_NO_CONNECTION, deviceId);
                        return ERROR_NO_CONNECTION;
                    }
                }
            }

            // Step 2
            String url = Config.getInstance(mContext).getLogServiceUrl();
            // The ticket request is built from the record itself and the log service URL from
            // Config; a null response counts as a ticket error.
            TicketHelper.TicketResponse ticketResponse = mTicketHelper.getTicket(info, url);
            Log.i(TAG, "Ticket response : ", ticketResponse);

            if (ticketResponse != null) {
                int status = ticketResponse.status;
                Log.i(TAG, String.format("Http Response : %s", status));

                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) { // 401
                    Log.i(TAG, "Client not authorized");
                    return TICKET_ERROR;
                } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) { // 400
                    Log.i(TAG, "Invalid input data");
                    return TICKET_ERROR;
                } else if (status == HttpURLConnection.HTTP_NOT_FOUND) { // 404
                    Log.i(TAG, "Requested resource not found");
                    return TICKET_ERROR;
                } else if (status == HttpURLConnection.HTTP_OK) { // 200
                    // DNCS
                    Log.i(TAG, String.format("DNCS occurred. Value = %s", ticketResponse.dncsValue));

                    // A 200 ticket reply is a do-not-call answer: dncsValue is in seconds and
                    // becomes an absolute deadline that uploadRecords checks. Example: dncsValue
                    // 300 sets the deadline to now plus 300000 ms, and every run before then
                    // returns false at once.
                    long nextAllowedTimestamp = System.currentTimeMillis()
                            + (ticketResponse.dncsValue * 1000);
                    ApplicationPrefs.getInstance(mContext).setJsonLogDncs(nextAllowedTimestamp);

                    return DO_NOT_CALL;
                } else if ((status > HttpURLConnection.HTTP_BAD_REQUEST)
                        && (status <= 600)) { // 4xx or 5xx
                    // Possibly unrecoverable error
                    Log.i(TAG, "Unknown error : ", status);
                    // The order of checks matters: any status above 400 up to 600 lands here
                    // before the 201 test, and the final else catches all remaining codes, such as
                    // 3xx or other 2xx.
                    return TICKET_ERROR;
                } else if (status == HttpURLConnection.HTTP_CREATED) { // 201
                    // For a 201 the zip is sent only if its compressed content size fits the
                    // fileSize that the ticket allows; a size of 0, from an empty or unreadable
                    // zip, still passes and is only logged.
                    String pathToVerify = getSendFilePath(info.zipfilename);
                    long actualLogFileSize = sizeOfZipFile(pathToVerify);
                    if (actualLogFileSize == 0) {
                        Log.i(TAG, "Log file size for ", info.zipfilename, " is zero.");
                    }
                    if (actualLogFileSize <= ticketResponse.fileSize) {
                        // Upload zip file
                        int statusCode = uploadZipFileToServer(ticketResponse.logCollectorUrl,
                                ticketResponse.method, ticketResponse.contentType, pathToVerify);
                        // Only HTTP 200 from the collector counts as success; any other code is
                        // reported to the listener as a ticket error and returned as UPLOAD_ERROR.
                        if (statusCode == HttpURLConnection.HTTP_OK) { // 200
                            handleSuccessResponse(info, ticketResponse, pathToVerify);
                            updateLogUploadInfo(listener, ticketResponse, deviceId);
                            return UPLOAD_SUCCESS;
                        } else {
                            updateLogUploadInfo(listener, null, deviceId);
                            Log.i(TAG, String.format("File is not uploaded. StatusCode = %s",
                                    statusCode));
                            return UPLOAD_ERROR;
                        }
                    } else {
                        // Actual file is larger than the size allowed by the ticket
                        return UPLOAD_ERROR;
                    }
                } else {
                    // Possibly recoverable error
                    Log.i(TAG, "Unknown error : ", status);
                    return TICKET_ERROR;
                }
            } else {
                Log.i(TAG, "Response data from server is null");
                return TICKET_ERROR;
            }
        } else { // Not eligible
            Log.i(TAG, "File not eligible for upload : ", info.zipfilename);
            return NO_ACTION;
        }
    }

    /**
     * Formats the current instant with pattern "z". SimpleDateFormat uses its own default zone,
     * and the Calendar's GMT zone is not passed to it. The result is therefore the short name of
     * the device's default zone.
     */
    private String getTimeZone() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar c = Calendar.getInstance(tz, Locale.US);
        Date date = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("z", Locale.US);
        return df.format(date);
    }
    
    /**
     * Formats epoch milliseconds as date, time with milliseconds and a numeric offset such as
     * +0530, in the device's default zone.
     */
    private String convertCurrentMillisToDate(long millis) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return df.format(new Date(millis));
    }
  
    /**
     * Returns the sum of compressed entry sizes. The result is 0 for an empty archive or one that
     * cannot be opened, or the partial sum if an IOException occurs midway. The ZipFile is closed
     * in finally even on failure.
     */
    private long sizeOfZipFile(String fn) {
        ZipFile zipFile = null;
        long size = 0;
        try {
            zipFile = new ZipFile(fn);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                size += entry.getCompressedSize();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return size;
    }

    /**
     * Sends the zip at fileName as the request body, using the method and content type named by
     * the ticket, and returns the HTTP status; synchronized on the uploader like the other upload
     * methods.
     */
    private synchronized int uploadZipFileToServer(String url, String method, String contentType,
            String fileName) {
        Log.i(TAG, "uploading zip file to server with params : ", url, method, contentType,
                fileName);
        int requestMethod, status;

        // Converting string values to int values
        // OMHttpClient expects integer values for http methods
        switch (method) {
            case "GET":
                requestMethod = 0;
                break;
            case "PUT":
                requestMethod = 3;
                break;
            case "POST":
                requestMethod = 1;
                break;
            default:
                requestMethod = 0;
        }

        OMHttpClientHelper omHttpClientHelper = new OMHttpClientHelper(Constants.USER_AGENT);
        omHttpClientHelper.getHttpClient().setContentType(contentType);
        // Passing true makes the helper read the status code back; with false it returns 0.
        boolean returnStatus = true;
        status = omHttpClientHelper.sendHttpRequest(url, requestMethod, fileName, returnStatus);
        Log.i(TAG, "Status code after uploading .zip file server : ", status);
        return status;
    }

    /**
     * Wraps OMHttpClient with an empty callback, so the request is sent and its status read in the
     * same call, with a fixed timeout value of 20 passed to the client.
     */
    private class OMHttpClientHelper implements HttpCallBack {
        OMHttpClient mHttpClient = null;

        static final int HTTP_TIMEOUT = 20;

        public OMHttpClientHelper(String userAgent) {
            mHttpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() {
            return mHttpClient;
        }

        @Override
        public void httpInterfaceCallback(UserRequest result) {
        }

        /**
         * The client's boolean result is only logged; the caller relies on the status code alone.
         */
        public int sendHttpRequest(String url, int method, String filename, boolean returnStatus) {
            boolean httpReturn = mHttpClient.sendHttpRequest(url, method, new File(filename),
                    returnStatus, HTTP_TIMEOUT);
            if (httpReturn) {
                Log.i("sendHttpRequest return value=true");
            }
            int statusCode = 0;
            if (returnStatus) {
                statusCode = mHttpClient.getStatusCode();
            }
            return statusCode;
        }
    }

    /**
     * Marks an uploaded record by flow: activation and cnc have their own tables, and any other
     * flow is treated as connection data. Each branch stores the ticket id and Uploaded status by
     * transaction id and appends the record to the status log through JsonLogUtils. It then
     * deletes the row by zip name and deletes the sent zip. Exceptions are logged, so a failure
     * partway can leave the row or the file in place.
     */
    private void handleSuccessResponse(TicketHelper.JsonLogInfo info,
            TicketHelper.TicketResponse ticketResponse, String sentFilePath) {
        try {

            File file = new iPassFile(sentFilePath);
            int rowsAffected = 0;
            // equalsIgnoreCase throws if flow is null; that exception is caught below.
            if (info.flow.equalsIgnoreCase("activation")) {
                mJsonLogDatabase.updateActivationTicketIdAndStatus(ticketResponse.ticketId,
                        "Uploaded", info.transactionid);
                info.ticketId = ticketResponse.ticketId;
                info.status = "Uploaded";
                JsonLogUtils.writeUploadStatus(info.toString(), mContext);
                rowsAffected = mJsonLogDatabase.deleteActivationData(info.zipfilename);
                Log.i(TAG, "No of rows affected to delete ", info.zipfilename, " from db is ",
                        rowsAffected);
                // The file is deleted only when the sent path contains the record's zip name,
                // which holds for paths built by getSendFilePath.
                if (sentFilePath.contains(info.zipfilename)) {
                    Log.i(TAG, "Activation : File is deleted on Successful response : ",
                            file.delete());
                }
            } else if (info.flow.equalsIgnoreCase("cnc")) {
                mJsonLogDatabase.updateCncTicketIdAndStatus(ticketResponse.ticketId, "Uploaded",
                        info.transactionid);
                info.ticketId = ticketResponse.ticketId;
                info.status = "Uploaded";
                JsonLogUtils.writeUploadStatus(info.toString(), mContext);
                rowsAffected = mJsonLogDatabase.deleteCncData(info.zipfilename);
                Log.i(TAG, "No of rows affected to delete ", info.zipfilename, " from db is ",
                        rowsAffected);
                if (sentFilePath.contains(info.zipfilename)) {
                    Log.i(TAG, "CNC : File is deleted on Successful response : ", file.delete());
                }
            } else {
                mJsonLogDatabase.updateConnectionTicketIdAndStatus(ticketResponse.ticketId,
                        "Uploaded", info.transactionid);
                info.ticketId = ticketResponse.ticketId;
                info.status = "Uploaded";
                JsonLogUtils.writeUploadStatus(info.toString(), mContext);
                rowsAffected = mJsonLogDatabase.deleteConnectionData(info.zipfilename);
                Log.i(TAG, "No of rows affected to delete ", info.zipfilename, " from db is ",
                        rowsAffected);
                if (sentFilePath.contains(info.zipfilename)) {
                    Log.i(TAG, "Connection : File is deleted on Successful response : ",
                            file.delete());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Background entry point: runs uploadRecords on a new thread with no listener, so the run
     * counts as not user-initiated, and exceptions are logged instead of reaching the caller.
     */
    void uploadLogs(int type) {
        try {
            new Thread(new Runnable() {
    
                @Override
                public void run() {
                    try {
                        uploadRecords(type, mJsonLogDatabase, null);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // This is the function which gets called when the upload is user initiated
    void uploadLogs(UploadListener listener) {
        // Runs on the caller's thread and blocks it until every network call for the list has
        // finished.
        this.uploadRecords(JsonLogConstants.UPLOAD_LIMITED, mJsonLogDatabase, listener);
    }

    /**
     * Resets the error streak and returns false without uploading while the stored do-not-call
     * deadline is in the future. Otherwise it picks the list by type; any type other than
     * UPLOAD_LIMITED or UPLOAD_ALL gives an empty list. Returns true whenever there was at least
     * one record to process, whatever the upload outcomes. Being synchronized, a background run
     * and a user-initiated run execute one after the other.
     */
    synchronized boolean uploadRecords(int type, JsonLogDatabase jsonLogDatabase, UploadListener listener) {
        mConsecutiveUploadErrors = 0;
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(mContext);
        long dncsValue = prefs.getJsonLogDncs();
        long timestampForUploadingFiles = System.currentTimeMillis();

        if (timestampForUploadingFiles < dncsValue) {
            Log.i(TAG, "DNCS active. Not uploading records");
            return false;
        }

        List<TicketHelper.JsonLogInfo> result_data = new ArrayList<TicketHelper.JsonLogInfo>();

        switch (type) {
            case JsonLogConstants.UPLOAD_LIMITED:
                result_data = getLimitedUploadList(jsonLogDatabase);
                break;
            case JsonLogConstants.UPLOAD_ALL:
                result_data = getFullUploadList(jsonLogDatabase);
                break;
            default:
                Log.i(TAG, "Not uploading any file.");
                break;
        }
        if (result_data.size() > 0) {
            Log.i(TAG, "Uploading files. Count = ", result_data.size());
            uploadData(result_data, listener);
            return true;
        } else {
            return false;
        }
    }

    // Reports the upload result code to the listener, if any.
    private void updateLogUploadInfo(UploadListener listener, int result_code,
            String deviceId) {
        if (listener != null) {
            // The ticket id is empty here because no ticket was obtained.
            UploadResult result_info = new UploadResult("", deviceId);
            listener.onUploadStatus(result_code, result_info);
        }

    }

    // Reports success with the ticket id, or a ticket error when there is no response.
    private void updateLogUploadInfo(UploadListener listener, TicketHelper.TicketResponse response,
            String deviceId) {
        if (listener != null) {
            if (response != null) {
                UploadResult result_info = new UploadResult(response.ticketId, deviceId);
                listener.onUploadStatus(UPLOAD_SUCCESS, result_info);
            } else {
                UploadResult result_info = new UploadResult("", deviceId);
                listener.onUploadStatus(TICKET_ERROR, result_info);
            }
        }

    }

    private String getSendFilePath(String zipfilename) {
        String fileName = null;
        File sendFolder = Util.getExistingSubDirectory(mContext, "JsonLogs", "send");
        if (sendFolder != null) {
            // Example: zipfilename "abc" gives the send folder's absolute path plus "/abc.zip".
            // The result is null when Util finds no existing JsonLogs/send subdirectory, which
            // uploadData treats as a missing file.
            fileName = sendFolder.getAbsolutePath() + File.separator + zipfilename + ".zip";
        }
        return fileName;
    }
}
