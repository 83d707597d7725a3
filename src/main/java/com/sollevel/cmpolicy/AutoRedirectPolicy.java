/*
 * Keeps, for each SSID, a list of auto-redirect settings read from the global CM policy XML in the
 * app profile location. initialize empties the map and then loads the file. The XML reader calls
 * back into addAutoRedirectNetwork once for each entry, and that method appends the entry to the
 * SSID's list, so repeated SSIDs build up entries in file order. A lookup returns that list, or
 * null when the SSID has no entries.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.AutoRedirectConfig;
import com.sollevel.data.AutoRedirectPolicyXml;
import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Class to determine if Auto Redirect is enabled
 *
 */
public class AutoRedirectPolicy {

    private String TAG = AutoRedirectPolicy.class.getName();
    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");
    /**
     * Filled only through the parser callback below, and emptied on every initialize.
     */
    private HashMap<String, List<AutoRedirectConfig>> mAutoRedirectConfigs = new HashMap<String, List<AutoRedirectConfig>>();
    public enum Type { NONE, AM_I_ON }

    /**
     * Returns null for an unknown SSID, so callers must check before iterating.
     */
    public List<AutoRedirectConfig> getAutoRedirectConfig(String key) {
        return mAutoRedirectConfigs.get(key);
    }

    public AutoRedirectPolicyXml policyParamsXml = new AutoRedirectPolicyXml(new AutoRedirectPolicyXml.IAutoRedirectPolicy() {
        @Override
        public void addAutoRedirectNetwork(String ssid, Type type, boolean isEnabled) {
            // The first entry for an SSID creates its list and later ones are appended. Duplicates
            // of the same type are kept, so a first-match lookup sees only the earliest one.
            if (mAutoRedirectConfigs.get(ssid) == null) {
                List<AutoRedirectConfig> list = new ArrayList<AutoRedirectConfig>();
                list.add(new AutoRedirectConfig(type, isEnabled));
                mAutoRedirectConfigs.put(ssid, list);
            } else {
                mAutoRedirectConfigs.get(ssid).add(new AutoRedirectConfig(type, isEnabled));
            }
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
        // When the file is missing, initialize leaves the map empty rather than failing.
        if (file != null && file.exists()) {
            FileInputStream configFile = null;
            try {
                configFile = new FileInputStream(file);
                policyParamsXml.readXML(configFile);
            } catch (Exception e) {
                Log.e(TAG, "Exception:", e.getMessage());
            } finally {
                close(configFile);
            }
        }

    }


    public void initialize(Context ctx) {
        // Clearing first keeps entries from an earlier load from mixing with the new file's
        // entries.
        mAutoRedirectConfigs.clear();
        load(ctx);
    }
}
