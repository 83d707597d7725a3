/*
 * Bridges DynamicPasswordProvider to a native library loaded at class initialisation. Each public
 * method passes its keys, time factor, account and platform to a static native routine, catches
 * any Exception, logs only the result's length, and returns the result, or an empty string if the
 * call threw.
 */
package com.cytaren.aca;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.util.Log;

public class AcaDynamicPasswordJni implements NonObfuscateable, DynamicPasswordProvider
{
    /**
     * Maps each platform to a one-byte code from 0x00 to 0x05, read back through getValue.
     */
    public static enum PLATFORM_IDENTIFIER
    {
        eANDROID(    (byte)0x00),
        eIOS(        (byte)0x01),
        eWINDOWS_PHONE((byte)0x02),
        eWINDOWS_DESKTOP((byte)0x03),
        eMAC(        (byte)0x04),
        eWINDOWS_TOUCH((byte)0x05);
        
        private byte value;
        
        PLATFORM_IDENTIFIER(byte val)
        {
            this.value = val;
        }
        
        public byte getValue()
        {
            return value;
        }
    }
    static {
        // Runs once per class load; if the library cannot be loaded, the class fails to initialise
        // and none of its methods can be reached.
        System.loadLibrary("dyncred-jni");
    }

    private static native String generateDynamicPassword(String key1, String key2,
            int timeFactor, String account, String platform);
    private static native String generateOTP(String key1, String key2,
            int timeFactor, String account, String platform);
	
	@Override
	public String getDynamicPassword(String key1, String key2, int timeFactor,
			String account, String platform) {
		String dynamicPassword = "";
        try
        {
            dynamicPassword = generateDynamicPassword(key1, key2, timeFactor,
                    account, platform);
        }
        catch (Exception e)
        {
            Log.e("OM.AcaDynamicPasswordJni", e);
        }
        // Logs the length rather than the value; a null native result is logged as length 0 and
        // returned unchanged.
        Log.i("OM.AcaDynamicPasswordJni", "dynamic password length:", (dynamicPassword != null ? dynamicPassword.length() : 0));
        return dynamicPassword;
	}
	
	@Override
	public String getOTPPassword(String key1, String key2, int timeFactor, String account,
			String platform) {
		String otpPassword = "";
        try
        {
            otpPassword = generateOTP(key1, key2, timeFactor,
                    account, platform);
        }
        catch (Exception e)
        {
            Log.e("OM.AcaDynamicPasswordJni", e);
        }
        Log.i("OM.AcaDynamicPasswordJni", "otp password length:", (otpPassword != null ? otpPassword.length() : 0));
        return otpPassword;
	}
}
