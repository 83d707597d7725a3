/*
 * Maps each SSID to the TLS protocol names listed for it in the global CM policy XML. initialize
 * empties the map and, when the file exists in the app profile location, streams it through the
 * XML reader. The reader's callback stores each SSID's protocol array. A lookup returns null for
 * an SSID with no entry.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.HTTPSSecurityPolicyXml;
import com.sollevel.data.OMFilename;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class HTTPSSecurityPolicy {
    private String TAG = HTTPSSecurityPolicy.class.getName();
    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");
    private HashMap<String, String[]> mNetworkTLSProtocols = new HashMap<String, String[]>();

    public String[] getTLSProtocols(String key) {
        return mNetworkTLSProtocols.get(key);
    }

    HTTPSSecurityPolicyXml policyParamsXml = new HTTPSSecurityPolicyXml(new HTTPSSecurityPolicyXml.IProtocols() {
        @Override
        public void addNetworkProtocols(String ssid, String[] protocols) {
            // A later entry for the same SSID replaces the earlier array, whereas
            // AutoRedirectPolicy appends.
            mNetworkTLSProtocols.put(ssid, protocols);
        }
    });

    private void close(FileInputStream configFile) {
        if (configFile != null) {
            try {
                configFile.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException:", e.getMessage());
            }
        }
    }

    private void load(Context ctx) {
        Config.EnumFileLocation[] locations = {
                Config.EnumFileLocation.AppProfile
        };

        File file = Config.getInstance(ctx).findConfigFile(locations, GLOBAL_CMPOLICY_XML_FILENAME);
        if (file != null && file.exists()) {
            FileInputStream configFile = null;
            try {
                configFile = new FileInputStream(file);
                policyParamsXml.readXML(configFile);
            } catch (Exception e) {
                Log.e(TAG, "Exception:", e.getMessage());
            } finally {
                // close checks for null, which covers the case where opening the stream threw.
                close(configFile);
            }
        }
    }

    public void initialize(Context ctx) {
        mNetworkTLSProtocols.clear();
        load(ctx);
    }

}
