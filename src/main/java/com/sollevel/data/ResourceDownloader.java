/*
 * Downloads a file from a URL into an app-private directory named at construction, then unzips it
 * there through ZipUtil. downloadToInternalMemory stores the file name taken from the URL in
 * mFileName, and deCompressResource reads that same field, so the download must run first on the
 * same instance.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.util.Log;
import com.sollevel.util.ZipUtil;

import java.io.File;

/**
 * Class to download profiles from the server.
 */
public class ResourceDownloader
{
    private static final String TAG = "ResourceDownloader";

    public static final String PROFILE   = "Profile";
    public static final String DIRECTORY = "Directory";
    public static final String POLICY    = "Policy";

    private Context mContext;
    private String mDirName;
    private String mFileName = "";

    public ResourceDownloader(Context context, String dirName)
    {
        mDirName = dirName;
        mContext = context;
    }

    private String setFileName(String url)
    {
        int pos = url.lastIndexOf ('/');
        if (pos >= 0)
            mFileName = url.substring(pos + 1);
        return mFileName;
    }

    /**
     * Extract the downloaded profile into the mDirName directory
     */
    public boolean deCompressResource()
    {
        return ZipUtil.extractZipFile(mContext, mDirName, mFileName, "Profile_update");
    }

    public boolean downloadToInternalMemory (String url)
    {
        // Context.getDir creates the directory when it is absent, so this check fails only if
        // creation failed.
        File dir = new File(mContext.getDir(mDirName, Context.MODE_PRIVATE), "");
        if (!dir.exists())
        {
            Log.e (TAG, "Failed to create directory");
            return false;
        }

        setFileName(url);
        StringBuilder sb = new StringBuilder(dir.getAbsolutePath());
        sb.append("/").append(mFileName);

        String filepath = sb.toString();
        
        boolean res = HttpClientUtil.downloadFile(url, filepath);
        if (res)
        {
            Log.i (TAG, "Downloaded " + filepath);
        }
        else
        {
            Log.e (TAG, "FAILED TO DOWNLOAD " + filepath);
        }

        return res;
    }
}
