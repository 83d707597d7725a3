package com.sollevel.jsonlog;

/**
 * Central place to keep constants of all logs such as keys, file configurations
 * etc.
 *
 */
public class JsonLogConstants {

    // CNC specific Http Status code
    public static final int SUCCESS = 200;
    // Connection specific Connection Status code
    static final String CONNECTION_STATUS_CODE = "connectionStatusCode";
    // Keys for accumulator Map
    public static final String METHOD = "method";
    public static final String CLIENT_VERSION = "clientVersion";
    public static final String PRODUCT_NAME = "productName";
    public static final String DIALER_ID = "dialerId";
    public static final String OS_VERSION = "osVersion";
    public static final String BSSID = "bssid";
    public static final String SSID = "ssid";
    public static final String PROFILE_ID = "profileId";
    public static final String SCHEME = "scheme";
    public static final String NAI = "nai";
    public static final String CONTENT_TYPE = "content-type";
    public static final String STATUS = "status";
    public static final String TIMESTAMP = "timestamp";
    public static final String COMPANY_ID = "companyId";
    public static final String EMAIL = "email";
    public static final String TIMEZONE = "timezone";
    public static final String EXPIRES = "expires";
    public static final String REASON = "reason";
    public static final String TRANSACTION_ID = "transactionId";
    public static final String LOG_VERSION = "version";
    public static final String LOG_INFO = "l";
    public static final String LOG_TIMESTAMP = "d";
    public static final String LOG_THREAD_PROCESS_ID = "c";
    public static final String LOG_TRANSACTION_ID = "t";
    public static final String LOG_ENCRYPTION = "f";
    // Key for NC
    public static final String TYPE = "type";
    public static final String TYPES = "types";
    public static final String TICKET_ID = "ticketId";
    // Log folder names
    public static final String JSON_TEMP_LOGS = "temp";
    public static final String JSON_SEND_LOGS = "send";
    public static final String JSON_OTHER_LOGS = "other";
    public static final String JSON_CNC_LOGS = "cnc";
    public static final String JSON_ACTIVATION_LOGS = "activation";
    public static final String JSON_ACCUMULATOR_LOGS = "accumulator";
    public static final String JSON_DEVICESNAPSHOT_LOGS = "devicesnapshot";
    // Connection specific log folders
    public static final String ISSUE = "issue";
    public static final String AUTH = "auth";
    public static final String CONNECTION = "connection";
    // Activation specific log folders
    public static final String FLOW = "flow";
    /**
     * This has the same value as JSON_ACTIVATION_LOGS, and CNC matches JSON_CNC_LOGS.
     * JsonLogManager switches on ACTIVATION, CNC and CONNECTION, so those three must stay distinct
     * constants.
     */
    public static final String ACTIVATION = "activation";
    public static final String CONFIG = "config";
    public static final String CNC = "cnc";
    public static final String DNCS = "dncs";
    // Naming constants
    static final String SESSION_ID = "sessionId";
    public static final String BASE_SESSION_ID = "Sessionid";
    public static final String JSESSION_ID = "jsessionId";
    public static final String INSTALLED_ID = "installId";
    public static final String JSON_LOG_DIR = "JsonLogs";
    public static final String LOG_PREFIX = "log";
    public static final String ZIP_EXTENSION = ".zip";
    public static final String UNDERSCORE = "_";
    // Failure Records Info file
    public static final String FAILURE_RECORDS_INFO_FILE = "failureRecordsInfo.txt";
    // Constants for Headers
    public static final String HEADERS = "headers";
    // Constants fo Log Upload
    public static final String APP_ID = "appId";
    public static final String ERROR_CODE = "errorCode";
    public static final String MESSAGE = "message";
    public static final String FILE_SIZE = "maxFileSize";
    public static final String SIZE = "size";
    public static final String CREATED_DATE = "createdAt";
    public static final String FILE_UPLOAD = "fileUpload";
    public static final String NETWORK_CHARACTERIZATION = "networkCharecterization";

    // New Log Upload Tags
    public static final String PLATFORM = "platform";
    public static final String LOG_DUMP = "logDump";
    public static final String ACTIVATION_REQUEST_TYPE = "activationRequestType";

    public static final String LOG_COLLECTOR_URL = "url";

    /**
     * Computed in int arithmetic, then widened to long: 60 * 60 * 24 * 1000 = 86,400,000, which
     * still fits in an int.
     */
    public static final long TWENTY_FOUR_HOURS_IN_MS = 60 * 60 * 24 * 1000;
    // log upload constants
    public static final int UPLOAD_NONE = 0;
    public static final int UPLOAD_ALL = 1;
    public static final int UPLOAD_LIMITED = 2;
    /**
     * Named to pair with UPLOAD_LIMITED.
     */
    public static final int LIMITED_UPLOAD_FILE_COUNT = 5;

    /**
     * The short code, not the constant name, is what toString returns. For example, ACTIVATION
     * prints "A" and NETWORK_CHARACTERIZATION prints "NC", while name() still gives the full name.
     */
    public enum TransactionFlow {
        ACTIVATION("A"),
        CONNECTION("C"),
        CNC("CNC"),
        NETWORK_CHARACTERIZATION("NC");

        private final String transactionFlow;

        TransactionFlow(final String transactionFlow) {
            this.transactionFlow = transactionFlow;
        }

        @Override
        public String toString() {
            return transactionFlow;
        }
    }

    /**
     * Connection status codes: 1 marks an authentication failure and 0 covers everything else.
     */
    public static class StatusCode {

        public static final int AUTH_FAILURE = 1;
        public static final int OTHER = 0;
    }

    /**
     * Log upload reasons for each of the possible flows(CNC, activation or connection). String literal which corresponds
     * to a reason for log upload should be populated here. This values should be sent in "reason" field.
     *
     */
    public static class LogUploadReason {

        /**
         * To be used in connection flow for upload with force collect logs.
         */
        public static final String FORCED = "FORCED";

        /**
         * To be used in CNC flows, when the returned status is FAIL.
         */
        public static final String CNC_REQUEST_FAILED = "REQUEST_FAILED";

        /**
         * This is a String reason and is unrelated to the int JsonLogConstants.SUCCESS. Inside
         * this class the bare name SUCCESS means this field.
         */
        public static final String SUCCESS = "SUCCESS";

        public static final String FAIL = "FAIL";

        public static final String REISSUE = "REISSUE";

        public static final String USER_SUSPENDED = "USER_SUSPENDED";
        public static final String DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND";
        public static final String INVALID_PROFILE_ID = "INVALID_PROFILE_ID";
        public static final String DEVICE_UNREGISTERED = "DEVICE_UNREGISTERED";

        /**
         * To be used for CNC flow during ACA migration.
         */
        public static final String ACA_MIGRATION = "ACA_MIGRATION";

        /**
         * To be used during ACA migration when the user is suspended.
         */
        public static final String ACA_DEACTIVATE_USER_SUSPENDED = "ACA_DEACTIVATE_USER_SUSPENDED";
    }
}
