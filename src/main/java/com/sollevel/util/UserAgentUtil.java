package com.sollevel.util;

import android.os.Build;

public class UserAgentUtil
{

    private static final String TAG = "SMC.UserAgentUtil";
    private static final String JAVA_VM_NAME = "java.vm.name";
    private static final String JAVA_VM_VERSION = "java.vm.version";
    private static final String OS_NAME = "os.name";
    private static final String HTTP_AGENT = "http.agent";
    private static final String DEFAULT_USER_AGENT = "Dalvik (Linux; U; Android)";

    // Builds a user agent from the VM and build properties; empty string if that fails
    private static String getDefaultUserAgent()
    {
        String userAgent = "";
        try
        {
            String vmName = System.getProperty(JAVA_VM_NAME, "");
            String version = System.getProperty(JAVA_VM_VERSION, "");
            String linux = System.getProperty(OS_NAME, "");
            // Produces a value shaped like "<vm>/<version> (<os>;U;Android
            // <release>;<model>;Build/<id>)". A missing property becomes an empty field, not an
            // exception.
            userAgent = String.format("%s/%s (%s;U;Android %s;%s;Build/%s)", vmName, version,
                    linux, Build.VERSION.RELEASE, Build.MODEL, Build.ID);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return userAgent;
    }

    /**
     * Returns the default User Agent of the platform.
     *
     * @return The Android default User Agent of the platform or a generic Dalvik user agent if its value can't be
     *         determined.
     */
    public static String getUserAgent()
    {
        String userAgent = "";
        String defaultUserAgent = DEFAULT_USER_AGENT;
        try
        {
            userAgent = System.getProperty(HTTP_AGENT);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        } finally
        {
            // The finally block runs even when reading the property throws, so the fallback chain
            // is always applied: the http.agent property, then the string built from VM and build
            // properties, then the fixed Dalvik string.
            if (StringUtil.isNullOrEmpty(userAgent))
            {
                userAgent = getDefaultUserAgent();
                if (!StringUtil.isNullOrEmpty(userAgent))
                    defaultUserAgent = userAgent;
            } else
                defaultUserAgent = userAgent;
        }
        return defaultUserAgent;
    }
};
