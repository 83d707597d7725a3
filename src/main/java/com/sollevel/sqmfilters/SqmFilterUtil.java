package com.sollevel.sqmfilters;

import android.util.Base64;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * This class conatins all the constants which are used by the SQM filter module.
 *
 */

public class SqmFilterUtil
{
    /************************************************************************
     constants to differentiate the record types
     *************************************************************************/

    public static final String RECORD_TYPE_APPLICATION = "application";
    public static final String RECORD_TYPE_CLIENT = "client";
    public static final String RECORD_TYPE_DEVICE = "device";
    public static final String RECORD_TYPE_CONNECTION = "connection";
    public static final String RECORD_TYPE_USAGE = "usage";
    public static final String RECORD_TYPE_CONNECTIONQUALITY = "connectionQuality";
    public static final String RECORD_TYPE_DIAG = "diag";
    public static final String RECORD_TYPE_USERACCEPTANCE = "useracceptance";

    public static final String APPLICATION_RECORD_ROOT = "sqmlist";
    public static final String CLIENT_RECORD_ROOT = "client";
    public static final String DEVICE_RECORD_ROOT = "devicelist";
    public static final String CONNECTION_RECORD_ROOT = "connection";
    public static final String USAGE_RECORD_ROOT = "usage";
    public static final String CONNECTIONQUALITY_RECORD_ROOT = "connectionQuality";
    public static final String DIAG_RECORD_ROOT = "diag";
    public static final String USERACCPTANCE_RECORD_ROOT = "useracceptance";

    public enum RecordType
    {
        application,
        client,
        connection,
        device,
        usage,
        userAcceptance
    }

    /************************************************************************
     constants which represents sub record types
     *************************************************************************/
    public static final String MEDIA_TYPE_WIFI = "wifi";
    public static final String MEDIA_TYPE_MOBILEDATA = "mobile";
    public static final String MEDIA_TYPE_ETHERNET = "ethernet";
    public static final String MEDIA_TYPE_DSL = "dsl";
    public static final String MEDIA_TYPE_DIAL = "dial";

    public static final String DEVICE_WIFI = "wifidevice";
    public static final String DEVICE_MOBILEDATA = "mobiledevice";
    public static final String DEVICE_ETHERNET = "ethernetdevice";
    public static final String DEVICE_DSL = "dsldevice";
    public static final String DEVICE_DIAL = "dialdevice";

    public static final String APP_TYPE_ROP = "rop";
    public static final String APP_TYPE_VPN = "vpn";

    //Connection Type TCC
    public static final String CONNECTIONRECORD_DIAL = "dial";
    public static final String CONNECTIONRECORD_DSL = "dsl";
    public static final String CONNECTIONRECORD_ETHERNET = "ethernet";
    public static final String CONNECTIONRECORD_MOBILEDATA = "mobile";
    public static final String CONNECTIONRECORD_WIFI = "wifi";

    /******************************************************************************************************
     constants to take the replace action in case the DataSource is static or sqmelement
     *******************************************************************************************************/

    public static final String DATA_SOURCE_TYPE_STATIC = "static";
    public static final String DATA_SOURCE_TYPE_SQMELEMENT = "sqmelement";
    public static final String DATA_SOURCE_TYPE_OM = "om";

    public static final String NODE_GEOLOCATION = "geoLocation";

    /************************************************************************************************
     Rule types( Defined a constrained list of values)
     **************************************************************************************************/

    public enum RuleType
    {
        replace,
        discard
    }
    public static final String FILTER_TYPE_REPLACE = "replace";
    public static final String FILTER_TYPE_DISCARD = "discard";

    /***********************************************************************************************
     condtion type for wifi
     **********************************************************************************************/
    public static final String CONNECTION_CRITERIA_CLIENT_INITIATED = "clientinitiated";
    public static final String CONNECTION_CRITERIA_INHERITED = "inherited";
    public static final String DIRECTORY_ID = "directoryId";

    public static final String PROVISONER_CRITERIA_PERSONAL  = "personal";
    public static final String PROVISONER_CRITERIA_PROVISIONED = "provisioned";
    public static final String PROVISONER_CRITERIA_UNKNOWN = "unknown";


    /***********************************************************************
     When we apply the filter on the data, we replace the static data or the corresponding
     native SQM element with modified data. While modifying we should consider the visiblity
     that user has set. This visibilty will give you the idea about how much information
     the upstream needs.
     ***********************************************************************/
    public static final String VISIBILITY_TYPE_ENCRYPTED = "encrypted";
    public static final String VISIBILITY_TYPE_HASHED = "hashed";
    public static final String VISIBILITY_TYPE_PLAIN = "plain";


    public enum VisibilityType
    {
        encrypted,
        plain,
        OMhashed
    }

    /*******************************************************************************************************************
     Static methods which are used while applying the SQM filters.
     *******************************************************************************************************************/

    private static final String TAG = "SqmFilterUtil";

    public static String getRecordTypeRootElement(String recordType) {

        if (StringUtil.isNullOrEmpty(recordType)) return null;

        if (recordType.equalsIgnoreCase(RECORD_TYPE_CLIENT))
            return CLIENT_RECORD_ROOT;

        if (recordType.equalsIgnoreCase(RECORD_TYPE_CONNECTION))
            return CONNECTION_RECORD_ROOT;

        if (recordType.equalsIgnoreCase(RECORD_TYPE_APPLICATION))
            return APPLICATION_RECORD_ROOT;

        if (recordType.equalsIgnoreCase(RECORD_TYPE_DEVICE))
            return DEVICE_RECORD_ROOT;

        if (recordType.equalsIgnoreCase(RECORD_TYPE_USAGE))
            return USAGE_RECORD_ROOT;

        if (recordType.equalsIgnoreCase(RECORD_TYPE_USERACCEPTANCE))
            return USERACCPTANCE_RECORD_ROOT;

        if( recordType.equalsIgnoreCase( RECORD_TYPE_CONNECTIONQUALITY ))
            return CONNECTIONQUALITY_RECORD_ROOT;

        if ( recordType.equalsIgnoreCase( RECORD_TYPE_DIAG ) ) {
            return DIAG_RECORD_ROOT;
        }

        return null;
    }

    public static String getRecordSubType( String recordType, String attribute ) {

        // If the subtype is nil from SQM, then attribute( nodeCode or recordType ) is nil.
        // In which case this method returns null.
        if (StringUtil.isNullOrEmpty(recordType)) {return null; }
        if (StringUtil.isNullOrEmpty(attribute)) {return null; }

        if (recordType.equalsIgnoreCase(RECORD_TYPE_CONNECTION)) {

            if (attribute.equalsIgnoreCase(MEDIA_TYPE_WIFI))
                return MEDIA_TYPE_WIFI;

            if (attribute.equalsIgnoreCase(MEDIA_TYPE_MOBILEDATA))
                return MEDIA_TYPE_MOBILEDATA;
        }
        else if ( recordType.equalsIgnoreCase( RECORD_TYPE_APPLICATION ) ) {
            //no subtype is mapped for application records
        }
        else if ( recordType.equalsIgnoreCase( RECORD_TYPE_USERACCEPTANCE ) ) {
            //there is no subtype for useracceptatnce
        }

        return null;
    }

    /*******************************************************************************************************************************************
     This method validates the xpath against the record type and sub type and extracts the element name from it.
     The root element of the xpath must match the record type; for connection and device records the second
     level element must match the record sub type or be the geolocation node.

     Element name is the part after the last back slash ('\\') of the xpath.

     xpath : sqmlist\applist\vpn\connreason
     Element Name ; connreason

     xpath : sqmlist\cisco-dot11
     Element Name : cisco-dot11

     xpath : client\protocoll
     Element Name : protocoll
     ********************************************************************************************************************************************/
    public static String getElementNameFromXPath(String xpath, String recordType, String subRecordType)
    {
        String result = null;

        try {
            // Get all the element nodes (in the DOM model) by splitting the xpath expression with the back slash as delimiter.
            String[] nodes = xpath.split("\\\\");

            // Based on the record type and sub type get the root element and record subtype
            String recordTypeRootElement = getRecordTypeRootElement(recordType);
            String recordSubType = getRecordSubType(recordType, subRecordType);
            boolean handleRecoredSubType = false;

            if ( !StringUtil.isNullOrEmpty( nodes[0] ) )
            {
                // if the root is added to xpath, check the root is part of record type root element
                if( !recordTypeRootElement.equalsIgnoreCase( nodes[0] )) {
                    return null;       // The root element is not related to record type
                }

                // Root Element and record type are same, then
                // this flag is used to verify record sub type against the Xpath
                if( RECORD_TYPE_CONNECTION.contains( recordType ) ||
                    RECORD_TYPE_DEVICE.contains( recordType ) ||
                    RECORD_TYPE_APPLICATION.contains( recordType )) {
                    handleRecoredSubType = true;
                }
            }

            if ( handleRecoredSubType &&
                 nodes.length > 1 &&
                 !StringUtil.isNullOrEmpty( nodes[1] ) && // record has second level element
                 ( recordSubType == null ? !RECORD_TYPE_APPLICATION.equalsIgnoreCase( recordType ) : !recordSubType.equalsIgnoreCase( nodes[1] ) ) &&  // no subtype (other than application) or subtype is not same as second element in xpath
                  !nodes[1].equalsIgnoreCase( NODE_GEOLOCATION )) { // & second level element is not gelocation
                return null;
            }

            // get the element name which has to be replaced or discarded
            if (!StringUtil.isNullOrEmpty(xpath))
                result = xpath.substring(xpath.lastIndexOf('\\') + 1);
        }catch ( NullPointerException e )
        {
            Log.e( TAG, e.getMessage( )   );
        }
        return result;

    }


    /*********************************************************************************

     Hash the data with MD5 using MessageDigest class of Java API. Encode the byte array
     as Base64 and return it.
     **********************************************************************************/

    public static String hashData(String dataToHash)
    {
        String hashedData = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            byte[] byteArray = dataToHash.getBytes( );
            md.update( byteArray, 0, byteArray.length );
            return Base64.encodeToString( md.digest( ), Base64.NO_WRAP );

        }catch ( NoSuchAlgorithmException e )
        {
            Log.e( TAG, e.getMessage( ));
        }

        return hashedData;
    }

   
   
  
}
