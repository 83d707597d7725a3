/*
 * Holds server endpoints and profile identity, reading defaults once from the raw serverconfig
 * resource when constructed. Each URL getter starts from the default ServerConfig and uses the
 * custom ServerConfig's value instead when one has been set and that value is non-empty. Profile
 * and company IDs instead prefer values given through the setters. Load failures are logged rather
 * than thrown, so after a failure the getters return whatever an unread ServerConfig yields.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

/*package*/ class ProfileBuilder
{
    private String TAG = "OM.ProfileBuilder";
    private String PARAM_CNCSTRING = "@CNC_SERVER/";
    private String PARAM_LOG_ANALYSIS_SERVER = "@LOG_ANALYSIS_SERVER/";
    private String mProfileID;
    private String mCompanyID;
    private ServerConfig mServerConfig = new ServerConfig();
    private ServerConfig mCustomServerConfig = null;
    private Context mContext;

    public ProfileBuilder(Context context)
    {
        mContext = context;
        loadProfile(context);
    }

    /**
     * Errors while closing are logged and swallowed, so they cannot replace the outcome of
     * reading.
     */
    private void close(InputStream is)
    {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Catches everything, so constructing a ProfileBuilder never fails because of the
     * configuration resource.
     */
    private void loadProfile(Context context)
    {
        try {
            readServerConfig(context);
            Log.v(TAG, profileInfo());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Exception : " + ex.getMessage());
        }
    }

    private String profileInfo() {
        return " ProfileID = " + mServerConfig.getDefaultProfileID() + " CompanyID = " + mServerConfig.getDefaultCompanyID();
    }

    private void readServerConfig(Context context)
    {
        InputStream in = null;

        try {
            Resources res = context.getResources();
            in = res.openRawResource(R.raw.serverconfig);
            // Parses into the existing mServerConfig, the only source of default values.
            mServerConfig.readXML(in);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex.getMessage());
        } finally {
            close(in);
        }
    }

    public String getCncAckUrl()
    {
        // null2Empty turns a null default into "". For example, with no default and a custom
        // config whose ack URL is empty, the result is "".
        String url = StringUtil.null2Empty(mServerConfig.getCncAckURL());
        if ((mCustomServerConfig != null) && (!StringUtil.isNullOrEmpty(mCustomServerConfig.getCncAckURL()))) {
            url = mCustomServerConfig.getCncAckURL();
        }
        return url;
    }

    public String getCncHelloUrl()
    {
        String url = StringUtil.null2Empty(mServerConfig.getCncHelloURL());
        if ((mCustomServerConfig != null) && (!StringUtil.isNullOrEmpty(mCustomServerConfig.getCncHelloURL()))) {
            url = mCustomServerConfig.getCncHelloURL();
        }
        return url;
    }

    public String getCompanyID()
    {
        // Any set ID, even an empty string, wins; only null falls back to the default.
        if (mCompanyID == null) {
            return mServerConfig.getDefaultCompanyID();
        }
        return mCompanyID;
    }

    public String getLogServiceUrl()
    {
        // Unlike the Cnc URLs, this value is not passed through null2Empty, so a null default
        // comes back as null when no custom value replaces it.
        String url = mServerConfig.getLogServiceURL();
        if ((mCustomServerConfig != null) && (!StringUtil.isNullOrEmpty(mCustomServerConfig.getLogServiceURL()))) {
            url = mCustomServerConfig.getLogServiceURL();
        }
        return url;
    }

    public String getProfileID()
    {
        if (mProfileID == null) {
            return mServerConfig.getDefaultProfileID();
        }
        return mProfileID;
    }

    public void setCompanyId(String companyID)
    {
        mCompanyID = companyID;
    }

    /**
     * Passing null removes the override and restores the defaults for every URL getter.
     */
    void setCustomServerConfig(ServerConfig customServerConfig)
    {
        mCustomServerConfig = customServerConfig;
    }

    public void setProfileId(String profileID)
    {
        mProfileID = profileID;
    }
}
