package com.sollevel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.sollevel.R;
import com.sollevel.data.UserPref;
import com.sollevel.themis.Crypto;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{

    private static final String TAG = "OM.Core.Util";
    private static final String[] INVALID_BSSIDS = new String[] { "00:00:00:00:00:00" };

    /**
     * Identifies the beginning and end of a string value to be encrypted
     */
    public static final String ENCRYPT_BOUNDARY = "!!!";

    private static final String FILTER_REGEX = ENCRYPT_BOUNDARY + ".*?" + ENCRYPT_BOUNDARY;

    // String containing the package name of the calling application
    private static String mAppId;

    /**
     * Adds the boundary delimiter to a given String value
     * 
     * @param value
     *            string to be delimited
     * @return the delimited string
     */
    public static String addEncDelimiter(String value)
    {
        return ENCRYPT_BOUNDARY + StringUtil.null2Empty(value) + ENCRYPT_BOUNDARY;
    }

    /**
     * check if the regex string is present in the raw string
     * 
     * @param regex
     *            to match
     * @param raw
     *            input string to search from
     * @return true if present else false
     */
    private static boolean checkContains(String regex, String raw)
    {
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(raw);
        if (matcher.find())
            return true;
        else
            return false;
    }

    /**
     * Retrieve the application id
     * 
     * @param context
     *            application context
     * @return application id (package name)
     */
    public static String getAppId(Context context)
    {
        // Caches the package name of the first context seen. Later calls return the cached value
        // and ignore their context, so they never read it.
        if (StringUtil.isNullOrEmpty(mAppId))
            mAppId = context.getPackageName();
        return mAppId;
    }

    /**
     * Retrieve a File representation of the specified Sub-Directory associated with the application. If the
     * sub-directory does not exist then null is returned.
     * 
     * @param context
     * @param mode
     * @param subDirectory
     * @return File for requested directory. If the sub-directory is missing then NULL is returned.
     */
    public static File getExistingSubDirectory(Context context, String mode, String subDirectory)
    {
        File subDir = null;
        try
        {
            // getDir creates the mode directory if needed, even when the sub-directory is missing
            // or the name is empty and null is returned.
            File dir = context.getDir(mode, Context.MODE_PRIVATE);
            if (!StringUtil.isNullOrEmpty(subDirectory))
            {
                subDir = new File(dir, subDirectory);
                if (!subDir.exists())
                    subDir = null;
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return subDir;
    }

    /**
     * Get the free space of internal memory in bytes
     * 
     * @return free bytes of internal storage
     */
    public static long getFreeInternalMemoryInBytes()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long freeBytes;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            freeBytes = stat.getAvailableBytes();
        else
            freeBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        Log.i(TAG, "free memory of internal storage : ", freeBytes);
        return freeBytes;
    }

    /**
     * Get the free space of internal memory in Mega Bytes (MB)
     * 
     * @return free MB of internal storage
     */
    public static long getFreeInternalMemoryInMB()
    {
        // Converts bytes to MB. For example, 5,368,709,120 bytes / 1,048,576 gives 5120; any
        // remainder is truncated.
        long freeMemInMB = getFreeInternalMemoryInBytes() / (1024 * 1024);
        Log.i(TAG, "free memory of internal storage in MB's: ", freeMemInMB);
        return freeMemInMB;
    }

    /**
     * obfuscate the rawString as per the encryption mode
     * 
     * @param rawString
     *            for which obfuscation has to be performed
     * @param encMode
     *            1 for encryption, 2 for hash, else no operation
     * @return filtered rawString either encrypted or hash or no operation
     */
    public static String getLogFilteredString(String rawString, int encMode)
    {
        try
        {
            String filteredString = null;

            if (StringUtil.isNullOrEmpty(rawString))
                return "";

            // Only text between pairs of "!!!" is transformed. A string with no delimited segment
            // is transformed as a whole instead.
            if (checkContains(FILTER_REGEX, rawString))
            {
                Pattern pattern;
                Matcher matcher;
                // The non-greedy pattern pairs each boundary with the next one, so
                // "a!!!x!!!b!!!y!!!" yields the segments "x" and "y" and leaves "b" alone. Since
                // "." does not match a line break, a segment that spans lines is not found.
                pattern = Pattern.compile(FILTER_REGEX);
                matcher = pattern.matcher(rawString);
                while (matcher.find())
                {
                    String curText = matcher.group();
                    // remove the separators inside the curText
                    String replaceText = curText.replaceAll(ENCRYPT_BOUNDARY, "");
                    switch (encMode)
                    {
                        case 1:
                            replaceText = EncryptionUtil.encryptLogUsingAESWithPasswordIV(replaceText);
                            break;
                        case 2:
                            byte[] hashByteData = Crypto.getInstance().getSha256Digest(replaceText.getBytes());
                            replaceText = Base64.encodeToString(hashByteData, Base64.NO_WRAP);
                            break;
                        default:
                            break;
                    }
                    // encapsulate the regex
                    replaceText = ENCRYPT_BOUNDARY + replaceText + ENCRYPT_BOUNDARY;
                    // String.replace swaps every occurrence of the segment. The result keeps its
                    // boundaries so that the transformed value stays marked.
                    filteredString = rawString.replace(curText, replaceText);
                    // rawString is updated after each segment. If a later step throws, the method
                    // returns the string with the segments replaced so far.
                    rawString = filteredString;
                }
                return filteredString;
            } else
            {
                switch (encMode)
                {
                    case 1:
                        return EncryptionUtil.encryptLogUsingAESWithPasswordIV(rawString);
                    case 2:
                        byte[] hashByteData = Crypto.getInstance().getSha256Digest(rawString.getBytes());
                        return Base64.encodeToString(hashByteData, Base64.NO_WRAP);
                    default:
                        return rawString;
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return rawString;
    }

    /**
     * Retrieve the product name from the application manifest
     * 
     * @param context
     * @return product name
     */
    public static String getProductName(Context context)
    {
        String appName = "";
        try
        {
            String appId = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(appId, 0);
            appName = (String) (ai != null ? context.getPackageManager().getApplicationLabel(ai) : "unknown");
        } catch (final PackageManager.NameNotFoundException e)
        {
            appName = "not found";
            Log.e(TAG, "NameNotFoundException", e.getMessage());
        }
        return appName;
    }

    /**
     * return the version of the OM Core SDK
     * 
     * @return SDK version string
     */
    public static String getSDKVersion()
    {
        return "1.16.0.1111";
    }

    /**
     * Convert wifi signal dBm to percent
     * 
     * @param rssi
     *            strength in dBm
     * @return percent value
     */
    public static int getSignalPercent(int rssi)
    {
        int signalPercent = 0;
        if (rssi > -100)
        {
            // Linear mapping: -100 dBm or lower gives 0%, -70 gives 2 * 30 = 60%, and -50 or
            // higher is capped at 100%.
            int quality = 2 * (rssi + 100);
            signalPercent = quality > 100 ? 100 : quality;
        }
        return signalPercent;
    }

    /**
     * Retrieve a File representation of the specified Sub-Directory associated with the application. If the
     * sub-directory does not exist then it is created.
     * 
     * @param context
     * @param mode
     * @param subDirectory
     * @return File for requested directory. if the directory does not exist an attempt is made to create it
     *         before returning.
     */
    public static File getSubDirectory(Context context, String mode, String subDirectory)
    {
        File subDir = null;
        try
        {
            File dir = context.getDir(mode, Context.MODE_PRIVATE);
            if (StringUtil.isNullOrEmpty(subDirectory))
                return subDir; // empty or null subdirectory wanted so return null
            subDir = new File(dir, subDirectory);
            // The result of mkdirs is not checked. The File is returned even if the directory
            // could not be created.
            if (!subDir.exists())
                subDir.mkdirs();
        } catch (Exception e)
        {
        } // return subDir regardless, whatever we have is better than null.
        return subDir;
    }

    /**
     * Getter for the targetSdkVersion of the application
     * 
     * @param context
     *            Android Context
     * @return targetsdk value at successful case and 0 at failing cases
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getTargetVersion(Context context)
    {
        int api = 0;
        try
        {
            // Returns 0 when the package cannot be found.
            api = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (final PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return api;
    }

    /**
     * Getter for the version name of the application
     * 
     * @param context
     * @return versionName
     */
    public static String getProductVersion(Context context)
    {
        String versionName = "not found";
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "NameNotFoundException", e.getMessage());
        }
        return versionName;
    }

    /**
     * This method can be used to filter the string if we have any invalid character. A string containing an
     * invalid character is converted into hex format; null becomes an empty string.
     * 
     * @param value
     * @return the checked value
     */
    public static String invalidCharacterCheck(String value)
    {

        try
        {
            if (value != null)
            {
                // The regex matches any of ? / < > | * : " { \ }. matches() must cover the whole
                // string, and "." does not cross line breaks, so a multi-line value is never
                // converted.
                String invalidCharacter = ".*[?/<>|*:\"{\\\\}].*"; // characters not allowed in file names
                if (value.matches(invalidCharacter))
                    value = StringUtil.asciiToHex(value);
            } else
            {
                value = "";
            }
        } catch (NullPointerException e)
        {
            Log.e(e.getMessage());
        }
        return value;
    }

    /**
     * Method that lists out all packages which have analytics turned off
     * 
     * @return true if app present in list (Analytics OFF), else false (Analytics ON, also when the list cannot be
     *         read)
     */
    public static boolean isAnalyticsDisabled(Context context)
    {
        String packageName = context.getPackageName();
        boolean isPackagePresent = false;
        try
        {
            // A missing resource or any other failure leaves the result false, which means
            // analytics stays on.
            List<String> packages = Arrays.asList(context.getResources().getStringArray(R.array.packages_analytic_off));
            isPackagePresent = packages.contains(packageName);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return isPackagePresent;
    }

    /**
     * Method that checks whether the app is a branded (white labelled) package
     * 
     * @return true if app not present in the unbranded package list, else false (also when the list cannot be
     *         read)
     */
    public static boolean isBranded(Context context)
    {
        String packageName = context.getPackageName();
        boolean isBranded = false;
        try
        {
            List<String> packages = Arrays.asList(context.getResources().getStringArray(R.array.packages_ipass));
            // Inverted membership: an app is branded only when it is absent from the list. A
            // failure to read the list returns false.
            isBranded = !packages.contains(packageName);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return isBranded;
    }

    /**
     * Return TRUE if the application is a debug build
     * @param context
     * @return TRUE if debug build
     */
    public static boolean isDebugBuild(Context context)
    {
        boolean isDebuggable = false;
        if (context != null)
            isDebuggable = !context.getResources().getBoolean(R.bool.production_build);
        return isDebuggable;
    }
    
    /**
     *
     * @param context
     * @return TRUE if the application is debuggable
     */
    public static boolean isDebuggable(Context context)
    {
        // Below API 19 this always reports false, whatever the manifest says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        else
            return false;
    }

    /**
     * checks the app's private Profile folder for the directory icon.
     * 
     * @param context
     *            the context
     * @return true if folder has icon else false
     */
    public static boolean isIpassIconPresentInDirectory(Context context)
    {
        String profilePath = "";
        // getDir creates the Profile directory if it is absent, so this check can leave an empty
        // directory behind.
        File mProfileDir = context.getDir("Profile", Context.MODE_PRIVATE);
        if (mProfileDir != null)
        {
            profilePath = mProfileDir + "/" + "ipassdirectory.png";
            File profileIcon = new File(profilePath);
            return profileIcon.exists();
        }
        return false;
    }

    /**
     * This method filters out all invalid BSSID which contains all zero's MAC address except ":" or ".
     * 
     * @param bssid
     *            -string which we want to evaluate
     * @return false if not valid else true
     */

    public static boolean isValidBssid(String bssid)
    {
        try
        {
            if (StringUtil.isNullOrEmpty(bssid))
                return false;
            // The comparison ignores case but is otherwise exact, so only the colon-separated form
            // of the all-zero address is rejected. An exception still yields true.
            for (String invalidBss : INVALID_BSSIDS)
            {
                if (bssid.equalsIgnoreCase(invalidBss))
                    return false;
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return true;
    }

    /**
     * Filters a parameter from given input string
     *
     * @param inputString
     *            string on which filtering is to be done
     * @param paramToFilter
     *            the string which needs to be filtered
     * @param encryptionMode
     *            type of filtering <br>
     *            1 - for Encryption <br>
     *            2 - for Hashing <br>
     *            else for No Filtering
     * @param enclose
     *            boolean to add boundary
     * @return the string with obfuscated username
     */
    public static String obfuscateParam(String inputString, String paramToFilter,
            int encryptionMode, boolean enclose)
    {
        // A null or empty input yields "" (or the input unchanged). An empty parameter leaves the
        // input as it is.
        if (StringUtil.isNullOrEmpty(inputString)
                || StringUtil.isNullOrEmpty(paramToFilter))
            return StringUtil.null2Empty(inputString);

        try
        {
            String obfuscatedParam;
            switch (encryptionMode)
            {
                case 1:
                    obfuscatedParam = EncryptionUtil.encryptLogUsingAESWithPasswordIV(paramToFilter);
                    break;
                case 2:
                    byte[] hashByteData = Crypto.getInstance().getSha256Digest(paramToFilter.getBytes());
                    obfuscatedParam = Base64.encodeToString(hashByteData, Base64.NO_WRAP);
                    break;
                default:
                    obfuscatedParam = paramToFilter;
            }
            if (enclose)
                obfuscatedParam = ENCRYPT_BOUNDARY + obfuscatedParam + ENCRYPT_BOUNDARY;

            inputString = inputString.replace(paramToFilter, obfuscatedParam);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

        return inputString;
    }

    /**
     * Filters the username from the input string
     * 
     * @param inputString
     *            string on which filtering is to be done
     * @param encryptionMode
     *            type of filtering <br>
     *            1 - for Encryption <br>
     *            2 - for Hashing <br>
     *            else for No Filtering
     * @param enclose
     *            boolean to add boundary
     * @param context
     *            for readin file
     * @return the string with obfuscated username
     */
    public static String obfuscateUsername(String inputString, int encryptionMode, boolean enclose,
            Context context)
    {
        String username = UserPref.getInstance(context).getUserName();
        return obfuscateParam(inputString, username, encryptionMode, enclose);
    }

    /**
     * Get the total internal storage in Mega Bytes(MB)
     * 
     * @return total internal storage in MB
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long totalInternalMemoryInMB()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long totalBytesInt = 0;
        // Below JELLY_BEAN_MR2 this returns 0; the byte total is only read on newer platforms.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            totalBytesInt = stat.getTotalBytes();
            totalBytesInt = totalBytesInt / (1024 * 1024);
        }
        return totalBytesInt;
    }
}
