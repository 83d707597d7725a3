/*
 * Handles the profile bundled as a raw resource. It can check whether the resource has content,
 * copy it byte for byte into Open_Mobile_Profile.zip in the app's private download directory, and
 * unpack that zip into a Profile_update directory through ZipUtil. extractProfileZip works on the
 * file that createProfileZip writes, so the copy must happen first. Failures inside the read and
 * write steps are logged and returned as false.
 */
package com.sollevel.update;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Provisions an Open Mobile profile bundled as the
 * /raw/open_mobile_profile resource.
 */

public class ProvisionUtil {
    private static String TAG = "OM.ProvisionUtil";

    /**
     * Looks for a non-empty bundled profile resource.
     *
     * @param context
     * @return true if profile exists
     */
    public static boolean isNonEmptyProfilePresent(final Context context)
    {
        // Starts as false, so a null context, a missing stream or an exception all report that no
        // profile exists.
        boolean ret = false;

        if (context == null)
        {
            Log.e(TAG, "Application context is null");
            return ret;
        }

        final Resources res = context.getResources();
        byte[] buffer = new byte[4096];

        InputStream in = null;

        try
        {
            in = res.openRawResource(R.raw.open_mobile_profile);

            if (in == null)
            {
                return ret;
            }

            // a single read is enough to tell whether the resource has content
            int bytesread = in.read(buffer);

            // nonzero length file found
            ret = (bytesread > 0);

            if (ret)
            {
                Log.i(TAG, "profile found");
            }
            else
                Log.i(TAG, "profile NOT found");
        }
        catch (final Exception e)
        {
            Log.e(TAG, "isNonEmptyProfilePresent " + e.getMessage());
        }
        finally
        {
            // Runs after the early return inside the try as well as after an exception.
            ZipUtil.close(in);
        }

        return ret;
    }


    /**
     * Copies the bundled profile resource into the download directory
     * as a zip file.
     *
     * @param context
     * @return true if extraction succeeded
     */
    public static boolean createProfileZip(final Context context)
    {
        final Resources res = context.getResources();

        byte[] buffer = new byte[4096];
        int totalBytesRead = 0;
        FileOutputStream fo = null;
        InputStream in = null;

        try
        {
            // getDir creates the directory when it is missing; the exists check catches the case
            // where that creation failed.
            final File internalStorage = context.getDir("download", Context.MODE_PRIVATE);

            if (!internalStorage.exists())
            {
                Log.e(TAG, "FAILED to create directory " + internalStorage.getAbsolutePath());
                return false;
            }

            in = res.openRawResource(R.raw.open_mobile_profile);

            if (in == null)
            {
                return false;
            }

            int bytesread = 0;

            // Loops until read returns 0 or -1. The output file is opened on the first non-empty
            // chunk, so an empty resource creates no new file.
            while ((bytesread = in.read(buffer)) > 0)
            {
                if (fo == null)
                {
                    // create the output file
                    final String pathProfileZipFile = internalStorage + "/Open_Mobile_Profile.zip";
                    fo = new FileOutputStream(pathProfileZipFile);
                }

                // Counts the bytes copied; for example, reads of 4096 and then 100 bytes give
                // 4196. Any positive total means success.
                totalBytesRead += bytesread;
                fo.write(buffer, 0, bytesread);
            }

            if (fo != null)
            {
                // The stream is closed here, so the file is complete before success is reported.
                // It is then nulled so the finally block does not close it a second time.
                fo.close();
                fo = null;
            }

            boolean ret = (totalBytesRead > 0);

            if (ret)
            {
                Log.i(TAG, "extracted bundled profile");
            }
            else
                Log.i(TAG, "bundle profile not found");

            return ret;
        }
        catch (final Exception e)
        {
            // Falls through to the final return false; the finally block still closes both
            // streams.
            Log.e(TAG, "createProfileZip " + e.getMessage());
        }
        finally
        {
            ZipUtil.close(in);
            ZipUtil.close(fo);
        }

        return false;
    }

    /**
     * Extracts the profile zip from the download directory, if present.
     *
     * @param context
     * @return true if the zip was extracted
     */
    public static boolean extractProfileZip(final Context context)
    {
        // if file exists
        final File internalStorage = context.getDir("download", Context.MODE_PRIVATE);
        final File file = new File(internalStorage, "Open_Mobile_Profile.zip");

        String fileName = "";

        // fileName stays empty when the zip is absent, and the empty check below turns that into a
        // false return.
        if (file.exists())
        {
            fileName = "Open_Mobile_Profile.zip";
        }

        if (StringUtil.isNullOrEmpty(fileName))
        {
            Log.i(TAG, "profile zip not found");
            return false;
        }

        Log.i(TAG, String.format("extracting file %s", fileName));

        // Unpacks the zip from the download directory into a directory named Profile_update.
        if (ZipUtil.extractZipFile(context, "download",
                "Open_Mobile_Profile.zip", "Profile_update" /*finalDirectoryName*/) == false)
        {
            Log.i(TAG, String.format("failed to extract %s", fileName));

            return false;
        }

        return true;
    }
}
