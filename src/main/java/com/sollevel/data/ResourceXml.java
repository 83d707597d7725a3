/*
 * Describes one server resource by its name, URL, local file name and compressed flag, and fetches
 * it with HttpClientUtil. The file can go to a directory path the caller gives or to an
 * app-private directory. The constructor fixes the file name and the encoded URL; the download
 * methods and getters only read them.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.net.http.HttpClientUtil;
import com.sollevel.util.Log;

import java.io.File;

/**
 * Manages a single downloadable resource from the server.
 */
public class ResourceXml
{
    private static final String TAG = "OM.ResourceXml";

    public static final String PROFILE   = "Profile";
    public static final String DIRECTORY = "Directory";
    public static final String POLICY    = "Policy";

    private String mName;
    private String mUrl;
    private String mFilename;
    private boolean mCompressed;

    public ResourceXml(String name, boolean compressed, String url)
    {
        mName = name;
        mCompressed = compressed;

        int pos = url.lastIndexOf ('/');
        if (pos >= 0)
            mFilename = url.substring(pos + 1);
        else
            mFilename = url;

        mUrl = url.replace (" ", "%20");
    }

    public boolean download(String dir)
    {
        // No separator is added, so dir must end in '/': "/data/x/" plus "a.zip" gives
        // "/data/x/a.zip".
        StringBuilder sb = new StringBuilder(dir);
        sb.append(mFilename);

        String filepath = sb.toString();
        
        boolean res = HttpClientUtil.downloadFile(mUrl, filepath);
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

    public boolean downloadToInternalMemory (Context context, String dirName)
    {
        // Context.getDir creates the directory if needed; the path is built with an explicit "/"
        // because getAbsolutePath has no trailing separator.
        File dir = new File(context.getDir(dirName, Context.MODE_PRIVATE), "");
        if (!dir.exists())
        {
            Log.e (TAG, "Failed to create directory");
            return false;
        }

        StringBuilder sb = new StringBuilder(dir.getAbsolutePath());
        sb.append("/").append(mFilename);

        String filepath = sb.toString();
        
        boolean res = HttpClientUtil.downloadFile(mUrl, filepath);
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

    public boolean isCompressed()
    {
        return mCompressed;
    }
    
    public String getName()
    {
        return mName;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getFilename()
    {
        return mFilename;
    }
    
}
