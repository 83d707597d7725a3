package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.SslErrorPolicyXml;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds per-host SSL error rules read from the GlobalCMPolicy XML. Each rule states whether an
 * error type is ignored for that host.
 */
public class SslErrorPolicy {

    /**
     * defines the type of SSL Error to be ignored
     */
    //Do not change the order
    public enum Type
    {
        NONE,
        UNTRUSTED,
        EXPIRED,
        INVALID;

        private static Type values[] = null;

        /**
         * Maps an ordinal back to its constant, so 2 gives EXPIRED and 4 gives null. The values()
         * array is cached because each values() call returns a new copy.
         */
        public static Type fromInt(int x)
        {
            if(values == null) {
                values = values();
            }

            Type result = null;
            for(Type this_value : values) {
                if(this_value.ordinal() == x) {
                    result = this_value;
                    break;
                }
            }
            return result;
        }
    };

    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");

    private String TAG = SslErrorPolicy.class.getName();

    /**
     * Keyed by host name, with rules kept in XML order. Each initialize call clears this map
     * before the rules are read again.
     */
    private HashMap<String,List<SslConfig>> mSslPolicyConfig = new HashMap<String,List<SslConfig>>();

    /**
     * Class SSL Config used to define SSL Configuration
     *
     */
    public class SslConfig
    {
        private Type mType;
        private boolean mIsIgnore;

        SslConfig(Type type, boolean isIgnore){
            mType = type;
            mIsIgnore = isIgnore;
        }

        public Type getErrorType() {
            return mType;
        }

        public boolean shouldIgnore() {
            return mIsIgnore;
        }
    }

    /**
     * Get the SSL Config for the requested hostname
     * @return the list of SSL config of the hostname
     */
    public List<SslConfig> getSslConfig(String hostName) {
        // Exact, case-sensitive lookup. Returns null when the host has no rules.
        return mSslPolicyConfig.get(hostName);
    }

    public SslErrorPolicyXml sslErrorPolicyXml = new SslErrorPolicyXml(new SslErrorPolicyXml.ISslError()
    {
        @Override
        public void addSslError(Type type, String hostName, boolean isIgnore)
        {
            List<SslConfig> SslConfigList = mSslPolicyConfig.get(hostName);
            if (SslConfigList == null)
            {
                SslConfigList = new ArrayList<SslConfig>();
            }
            SslConfigList.add(new SslConfig(type, isIgnore));
            // Needed for a newly created list. For an existing host it stores the same list again.
            mSslPolicyConfig.put(hostName, SslConfigList);
        }
    });

    public void initialize(Context ctx) {
        mSslPolicyConfig.clear();
        load(ctx);
    }

    /*
     * load the SSL error policy from the global CM policy XML file.
     */
    private void load (Context ctx) {

        Config config = Config.getInstance(ctx);
        Config.EnumFileLocation [] EnumFileLocationList = {Config.EnumFileLocation.AppProfile};

        File globalCmPolicyFile = config.findConfigFile(EnumFileLocationList, GLOBAL_CMPOLICY_XML_FILENAME);
        
        // load cm policy
        if (globalCmPolicyFile != null && globalCmPolicyFile.exists()) 
        {           
            FileInputStream inputStream = null;
        
            try 
            {
                inputStream = new FileInputStream(globalCmPolicyFile);
                sslErrorPolicyXml.readXML(inputStream);
            }
            catch (Exception e) 
            { 
                // Errors are logged, not thrown. Rules added before a parse failure stay in the
                // map.
                Log.e(TAG, "Exception:", e.getMessage());
            } 
            finally
            {               
                close(inputStream);
            }
        }
    }

    /**
     * Close a filestream
     * @param inputStream The file stream to be closed
     */
    private void close(FileInputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException:", e.getMessage());
            }
        }
    }
}
