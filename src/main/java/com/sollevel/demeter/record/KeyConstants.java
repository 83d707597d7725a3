/*
 * Defines the short string keys used as field names in the record JSON, grouped into nested
 * interfaces by record type. Every field is implicitly public static final, and each nested
 * interface extends KeyConstants and so inherits the top-level keys;
 * KeyConstants.HeartBeatRecordKey.TIMESTAMP, for example, resolves to "t". Keys only need to be
 * distinct within one JSON object, so the same string appears in several groups. Changing a value
 * renames that field in every JSON object built with it.
 */
package com.sollevel.demeter.record;

public interface KeyConstants {

    /**
     * These mostly name nested sections, such as dv for the device record inside heartbeat and
     * inactive records, alongside a few shared scalar fields like t.
     */
    String DEVICE_REC = "dv";
    String NETWORK_REC = "net";
    String INACTIVE_REC = "inactive";
    String ACTIVE_REC = "active";
    String SCAN_REC = "scan";
    String SIGNAL_STRENGTH = "ss";
    String ACCESS_POINTS = "aps";
    String SPEED_REC = "spd";
    String SPEED_RECORDS = "spds";
    String WIFI_USAGE_RECORD = "wifiusg";
    String USAGE_RECORD = "usg";
    String CELL_USAGE_RECORD = "cellusg";
    String IPSTACK_REC = "ips";
    String SCANS_REC = "scans";
    String DISCONNECT_REASON = "dr";
    String SCANLIST_REC = "sl";
    String AUTH_REC = "auth";
    String TIMESTAMP = "t";
    String GEOPOINT_REC = "gp";
    String END_TIMESTAMP = "et";
    String START_TIMESTAMP = "st";
    String MOBILE_REC = "mb";
    String KRONOS_RESPONS_REC = "kr";
    /**
     * USERRATING is the key InActiveRecord uses for its rating, which it writes only when the
     * rating is not -1.
     */
    String USERRATING = "ra";
    String VPN_RECORD = "vpns";
    String ACTIVITY_RECOGNITION_RECORD = "actr";

    /**
     * MOB_NETWORK_NUM has the same value, mcn, as MobileRecordKey.MOBILE_CARRIER_NUMBER.
     */
    interface DeviceRecordKeys extends KeyConstants {
        String INSTALLID = "iid";
        String PROFILEID = "plid";
        String PROFILE_VERSION = "plv";
        String ACTIVE_PREFERENCE_PROFILEID = "ppid";
        String ACTIVE_PREFERENCE_PROFILE_TYPE = "ppt";
        String ACTIVE_PREFERENCE_PROFILE_NAME = "ppn";
        String ACTIVE_PREFERENCE_PROFILE_VER = "ppv";
        String MODEL_NAME="ml";
        String MANUFACTURE_NAME="mfg";
        String MOB_NETWORK_NUM="mcn";
        String OS = "os";
        String SDK_VERSION = "sdkv";
        String NETWORK_NAME = "n";
        String PRODUCT_NAME = "pn";
        String PRODUCT_VERSION = "pv";
        String OSVER = "osv";
        String CMAC = "cmac";
        String MAC = "mac";
        String LOCATION_PERMISSION = "lp";
        String APPLICATION_ID = "apid";
        String LANGUAGE = "lang";
        String IME = "ime";
        String HOTSPOT_DEVICE_UUID = "dsuid";
        String WHITE_LIST_BATTERY_OPTIMIZATION = "wbo";
    }

    interface GeoRecordKeys extends KeyConstants {

        String LATITUDE = "lt";
        String LONGITUDE = "lg";
        /**
         * ACCURACY shares "a" with AuthRecordKeys.AUTH, and SOURCE shares "s" with
         * NetworkRecordKeys.SSID; this is allowed because keys only need to differ within one
         * object.
         */
        String ACCURACY = "a";
        String SPEED = "sp";
        String BEARING = "br";
        String ALTITUDE = "alt";
        String SOURCE = "s";
        String AGE = "ag";
    }

    interface NetworkRecordKeys extends KeyConstants {

        String SSID = "s";
        String FREQUENCY = "fc";
        String BSSID = "b";
        String HIDDEN_SSID = "h";
        String BEST_AUTH_TYPE = "at";
        /**
         * SECURITY_TYPE has the same value as the inherited START_TIMESTAMP, so both names resolve
         * to "st" inside this group.
         */
        String SECURITY_TYPE = "st";
        String LINK_SPEED = "ls";
        String NO_CONNECT_REASON = "ncr";

    }

    interface AuthRecordKeys extends KeyConstants {

        String AUTH = "a";
        String UNIQUESESSIONID = "usid";
        String DS_LOGIN_SEQUENCE = "dsid";
        String INHERIT_SOURCE_FLAG = "fl";
        String AUTH_ATTEMPTS = "atms";
        String CURATION_RECORD = "curr";
        String RESULT_CODE = "r";
        String REDIRECT_CERT_FAILURE = "rf";
        String NUM_REDIRECT = "nr";
        String SQM_STATUS_CODE = "sc";
        String PAGE_SOURCE = "pgsrc";
        String FORM = "frm";
        /**
         * BLOB_ID is declared with the same value, blbId, in CurationRecordKeys.
         */
        String BLOB_ID = "blbId";
    }

    interface CurationRecordKeys extends KeyConstants {

        String BLOB_ID = "blbId";
        String BLOB = "blb";
        String STATUS = "sc";
    }

    interface AssociationRecordKeys extends KeyConstants {
        String RESULT_CODE = "rc";
    }

    /**
     * IPStackRecord writes the address under ip, the two DNS servers as an array under dns, and
     * the gateway under gw.
     */
    interface IPStackRecordKeys extends KeyConstants {

        String IP = "ip";
        String DNS = "dns";
        String GATEWAY = "gw";
    }

    interface PageSourceRecordKeys extends KeyConstants {

        String CONTENT = "ct";
        String REDIRECT_TYPE = "rd";
        String USER_AGENT = "ua";
    }

    interface AmIOnRecordKeys extends KeyConstants {

        String RESULT_CODE = "r";
        String AMION_ATTEMPTS = "atms";
        String PAGESOURCE = "pgsrc";
        String URL = "ur";
        String HTTP_STATUS_CODE = "sc";
        String CONNECTION_TYPE = "ct";
    }

    interface ActiveRecord extends KeyConstants {

        String AMION_REC = "amion";
        /**
         * Redeclares NETWORK_REC with the same value, net; this hides the inherited field, so
         * ActiveRecord.NETWORK_REC and KeyConstants.NETWORK_REC are distinct fields holding equal
         * strings.
         */
        String NETWORK_REC = "net";
        String FLIGHTINFO_REC = "fi";
        String ASSOCIATION_REC = "assoc";
        String START_REC = "start";
    }

    interface StartRecord extends KeyConstants {

        /**
         * AUTH equals the inherited AUTH_REC value, auth.
         */
        String AUTH = "auth";
        String BASESESSIONID = "bsid";
        String DECISIONSOURCE = "ds";
        String ACTIVENETWORK = "anet";
        String CONNECTREASON = "cr";
        String CONNECTIONSOURCE = "cs";
    }

    interface CDMAIdentityRecordKeys extends KeyConstants {
        String SYSTEM_ID = "sid";
        String NETWORK_ID = "nid";
        String BASE_STATION_ID = "bid";
    }

    /**
     * SIGNAL_STRENGTH here and in GSMSignalRecordKey hides the top-level field of the same name
     * and value, ss.
     */
    interface CDMASignalRecordKey extends KeyConstants {
        String SIGNAL_STRENGTH = "ss";
        String SIGNAL_LEVEL = "ll";
        String SIGNAL_NOICE_RATIO = "snr";
        String EV_DB_SIGNAL_LEVEL = "eveci";
        String EV_SIGNAL_LEVEL = "evll";
        String EV_SIGNAL_STRENGTH = "evss";
    }


    interface GSMIdentityRecordKeys extends KeyConstants {
        String NETWORK_CODE = "mn";
        String COUNTRY_CODE = "mc";
        String CELL_IDENTITY = "ci";
        String AREA_CODE = "lac";
        String SCRAMBLING_CODE = "psc";
        String TRACKING_CODE = "tac";
        String PHYSICAL_CODE = "pci";
        String EARFCN = "fcn";
    }

    interface GSMSignalRecordKey extends KeyConstants {
        String SIGNAL_STRENGTH = "ss";
        String SIGNAL_STRENGTH_ASU = "asu";
        String SIGNAL_LEVEL = "ll";
        String RSRP = "rsrp";
        String RSSNR = "rssnr";
        String RSRQ = "rsrq";


    }

    /**
     * AGE shares ag with GeoRecordKeys.AGE.
     */
    interface CellRecordKey extends KeyConstants {
        String IDENTITY_RECORD = "it";
        String SIGNAL_RECORD = "sig";
        String REGISTRATION_STATUS = "reg";
        String AGE = "ag";
    }

    interface MobileRecordKey extends KeyConstants {
        String CDMA_RECORD = "cdma";
        String GSM_RECORD = "gsm";
        String WCDMA_RECORD = "wcdma";
        String LTE_RECORD = "lte";
        String RADIO_TECHNOLOGY = "rt";
        String MOBILE_CARRIER_NUMBER = "mcn";
        String ROAMING_STATUS_RECORD = "rm";
    }

    interface KronosResponseRecordKey extends KeyConstants {
        String RESPONSE_DATA = "rd";
    }

    /**
     * HeartBeatRecord writes the battery level under bl and the 0-or-1 plug-in flag under pi.
     */
    interface HeartBeatRecordKey extends KeyConstants {
        String BATTERY_LEVEL = "bl";
        String PLUG_IN = "pi";
    }

    /**
     * STATUS_CODE "sc" also appears in AuthRecordKeys, CurationRecordKeys and AmIOnRecordKeys, and
     * URL "ur" matches AmIOnRecordKeys.URL.
     */
    interface SpeedTestRecordKey extends KeyConstants {
        String DOWNLOAD_SPEED = "ds";//ds
        String DOWNLOAD_TIME = "dst";//dst
        String UPLOAD_SPEED = "up";//up
        String UPLOAD_TIME = "upt";
        String LATENCY = "l";//l
        String DOWNLOAD_BYTES = "dss";//dss
        String UPLOAD_BYTES = "ups";//ups
        String URL = "ur";// ur
        String TYPE = "tp";	// tp
        String STATUS_CODE = "sc"; // sc
        String MODE = "m";
        String PACKET_LOSS = "pl";
        String MOBILE = "mb";		// mb
        String MEDIA = "md";			// md
    }

    /**
     * Inside KeyConstants, or any type that implements it, the simple name CellUsageRecord means
     * this interface rather than the record class of the same package; elsewhere in the package it
     * names the class.
     */
    interface CellUsageRecord extends KeyConstants {
        String CARRIER = "car";
        String RECEIVED_BYTES = "rxb";
        String TRANSFERRED_BYTES = "txb";
        String RADIO_TECHNOLOGY = "rt";
        String RX_COUNTER = "rxc";
        String TX_COUNTER = "txc";
    }

    interface WiFiUsageRecord extends KeyConstants {
        String RECEIVED_BYTES = "rxb";
        String TRANSFERRED_BYTES = "txb";
    }

    /**
     * SPEED_RECORDS redeclares the top-level spds key with the same value, hiding the inherited
     * field.
     */
    interface SessionRecordKey extends KeyConstants {
        String BASESESSIONID = "bsid";
        String SPEED_RECORDS = "spds";
    }

    interface ActionRecordKeys extends KeyConstants {
        String ACTION = "actions";
        String ACTION_TYPE = "actionType";
    }

    interface FlightInfoRecordKey extends KeyConstants {
        String PROVIDER_ID = "pid";
        String FLIGHT_INFO_FLT1 = "flt1";
        String FLIGHT_INFO_FLT2 = "flt2";
        String FLIGHT_INFO_GC = "gc1";
    }

    /**
     * GogoFlightInfoRecord writes each of its seven fields under these keys; FLIGHT_NUMBER_INFO
     * shares fn with UnitedFlightInfoKeys.FLIGHT_NUMBER.
     */
    interface GogoProviderRecordKey extends KeyConstants {
        String AIRLINE_NAME = "an";
        String AIRLINE_CODE = "ac";
        String AIRLINE_CODE_IATA = "al";
        String TAIL_NUMBER = "tn";
        String ABP_VERSION = "av";
        String FLIGHT_NUMBER_INFO = "fn";
        String SERVICE_INFO = "si";
    }

    interface UnitedFlightInfoKeys extends KeyConstants {
        String FLIGHT_GUID = "fid";
        String FLIGHT_NUMBER = "fn";
        String SYNTHETIC = "syn";
        String ARRIVAL_IATA = "aiata";
        String NOSE_NUMBER = "nn";
        String ORIGIN_IATA = "oiata";
        String DEPARTURE_TIME = "dep";
    }

    interface ActivityRecognitionRecordKey extends KeyConstants{
        String ACTIVITYS = "act";
        String MOVING = "mv";
    }

    interface ActivityRecordKey extends KeyConstants{
        String DETECTED_ACTIVITY = "da";
        String CONFIDENCE = "cf";
    }

    /**
     * VpnRecord shadows the record class of the same name in the same way as CellUsageRecord; here
     * DURATION also has the same value, dr, as the inherited DISCONNECT_REASON.
     */
    interface VpnRecord extends KeyConstants{
        String HOST_NAME = "h";
        String PROVIDER = "pv";
        String RECEIVED_BYTES = "rxb";
        String TUNNEL_NAME = "n";
        String DURATION = "dr";
        String TRANSFERRED_BYTES = "txb";
        String CONNECTION_SUCCESS = "vs";
        String FAILURE_REASON = "fr";
        String CONNECTION_SOURCE = "cs";
    }
}
