/*
 * Declares the Java side of a JNI binding to the devicescape-jni library. The static initializer
 * loads the library once, when the class is first initialized. Each native method is then resolved
 * against the loaded library the first time it is called. Integer constants name result codes
 * grouped in numbered bands. Every native method except nativeHotspotLog is an instance method, so
 * callers need a DSWrapper object for them.
 */
package com.sollevel.auth.devicescape;

/**
 * The native wrapper class for the Devicescape library. All native methods called from java are defined here.
 *
 */
public class DSWrapper {
	private static final String TAG = "OM.DSWrapper";
	
	/**
	 * Connect result codes form bands: 50 to 54 cover the OK and notice outcomes, and 100 to 105
	 * cover login and credential failures. Values 101 and 103 to 105 are not contiguous with 100
	 * to 102, so range checks must match the listed constants exactly.
	 */
	public static final int DS_CONNECT_OK = 50;
	public static final int DS_CONNECT_OK_NOTICE = 51;
	public static final int DS_CONNECT_OK_NO_LOGIN = 52;
	public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
	public static final int DS_CONNECT_NOTICE = 54;
	public static final int DS_CONNECT_LOGIN_FAILED = 100;
	public static final int DS_CONNECT_NO_CREDENTIALS = 102;
	public static final int DS_CONNECT_NEED_USERNAME = 103;
	public static final int DS_CONNECT_NEED_PASSWORD = 104;
	public static final int DS_CONNECT_NEED_BOTH = 105;

	/**
	 * Registration outcomes use their own band, 150 to 154, kept apart from the connect codes
	 * above so that a single int can carry either kind.
	 */
	public static final int DS_CONNECT_REG_COMPLETE = 150;
	public static final int DS_CONNECT_REG_PENDING = 151;
	public static final int DS_CONNECT_REG_ERROR = 152;
	public static final int DS_CONNECT_REG_UNKNOWN = 153;
	public static final int DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
	
	/**
	 * 255 lies outside every band above and serves as the general error value.
	 */
	public static final int DS_CONNECT_ERROR = 255;
	static
	{
		// Both Exception and UnsatisfiedLinkError are caught, so class initialization still
		// succeeds when the library is missing. Any native call made afterwards without the
		// library then throws UnsatisfiedLinkError at the call site instead.
		try
		{
			// a failure to load is ignored
			System.loadLibrary("devicescape-jni");
		}
		catch (Exception ex)
		{
			ex.getMessage();
		}
		catch (UnsatisfiedLinkError ex)
		{
			ex.getMessage();
		}
	}
	
	public native String stringFromJNI();
	
    public native boolean nativeHotspotAccountCreate( String email, String password, boolean	fUseNow, boolean fUseMessage, 
									boolean	fUseEasywifi, boolean fUseExtended, boolean	fUseReportLocation, boolean fUseTestnetwork );   
    public native int nativeHotspotAccountExists(String email, String password);
    public native boolean nativeHotspotCredentialAdd(int type, String email, String password);
    public native boolean nativeHotspotCredentialEdit(int type, String email, String password);
    public native boolean nativeHotspotCredentialDelete(int type);
	/**
	 * Unlike nativeHotspotAccountCreate, these settings are passed as ints rather than booleans,
	 * so the JNI signature expects jint arguments here.
	 */
	public native boolean nativeHotspotAccountEdit( int newname, int newpassword, int newmessage, int newreportlocation, 
										int newtestnetwork, int neweasywifi );
	public native boolean nativeHotspotAccountAddDevice();
	public native void nativeHotspotInit();
	public native int nativeHotspotLogin(String email, String password);
	public native int nativeHotspotLogout();
	public native boolean nativeHotspotCanLogout();
	// Auto-connect
	public native boolean nativeHotspotAutoConnectEnable();
	public native boolean nativeHotspotAutoConnectDisable();
	public native boolean nativeHotspotAutoConnectIsEnabled();
	// Community Messages
	public native String nativeHotspotHotspotMessage();
	public native boolean nativeHotspotCommunityMessageEnable();
	public native boolean nativeHotspotCommunityMessageDisable();
	public native boolean nativeHotspotCommunityMessageIsEnabled();
	// Easywifi Network
	public native boolean nativeHotspotEasywifiNetworkEnable();
	public native boolean nativeHotspotEasywifiNetworkDisable();
	public native boolean nativeHotspotEasywifiNetworkIsEnabled();
	
	public native int nativeHotspotGetGpsMinAccuracy();
	
	// Location reporting
	public native boolean nativeHotspotReportLocationIsEnabled();
	public native boolean nativeHotspotReportLocationEnable();
	public native boolean nativeHotspotReportLocationDisable();
	
	// Extended Network
	public native boolean nativeHotspotExtendedNetworkEnable();
	public native boolean nativeHotspotExtendedNetworkDisable();
	public native boolean nativeHotspotExtendedNetworkIsEnabled();
	
	public native void nativeHotspotSetDeviceId(String device_id);
	
	public native String nativeHotspotVersion();
	public native String nativeHotspotUuid();
	public native String nativeHotspotRegUrl();
	public native String nativeHotspotGetSig();
	public native String nativeHotspotGetDot11uAp();
	public native String nativeHotspotGetUserAgent();
	public native boolean nativeHotspotUpdateDot11uAps();
	
	
	public native boolean nativeHotspotRegistrationIsComplete();
	public native boolean nativeHotspotMapIsBroken();
	public native boolean nativeHotspotTestNetwork();
	
	public native String nativeHotspotToHex(String data);
	public native void nativeHotspotLocationUpdate(double gps_latitude, double gps_longitude, double gps_altitude, 
											float gps_accuracy, String device_id, String uuid, String citystate);
	
	/**
	 * This method is static, so its native counterpart receives the class rather than an instance,
	 * and it can be called without constructing a DSWrapper.
	 */
	public static native void nativeHotspotLog(String message);

}
