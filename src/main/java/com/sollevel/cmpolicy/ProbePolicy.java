/*
 * Reads the manufacturers and device models to exclude from probing out of the GlobalCMPolicy XML
 * file, and hands them to callers. The constructor only stores the context. initialize() builds a
 * fresh ProbeConfigXML parser and loads the file into it. getProbeExcludedManufacturers() then
 * returns what that parser holds. Until initialize() has run, callers get an empty list.
 * Manufacturer and its nested Model are plain holders for the parsed values.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.ProbeConfigXML;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbePolicy
{
    /**
     * Null until initialize() runs. Each initialize() call replaces it with a new instance, so
     * results from an earlier load are not kept.
     */
    private ProbeConfigXML mProbeConfigXML;
    private Context mContext;

    private static final String TAG = "SMC.ProbePolicy";
    private static final OMFilename FILENAME = new OMFilename("GlobalCMPolicy", "XML");

    public ProbePolicy(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Loads custom probe policy from file
     *
     * @param ctx Context object
     */
    private void load(Context ctx)
    {
        // Only the AppProfile location is searched. If no file is found there, nothing is read and
        // the parser stays as initialize() created it.
        Config.EnumFileLocation[] enumFileLocationList = { Config.EnumFileLocation.AppProfile };
        Config config = Config.getInstance(ctx);
        File file = config.findConfigFile(enumFileLocationList, FILENAME);

        // load from file
        if (file != null && file.exists())
        {
            FileInputStream inputStream = null;
            try
            {
                inputStream = new FileInputStream(file);
                // Any exception from opening or parsing is caught below and only logged, so
                // initialize() never fails because of a bad or unreadable file.
                mProbeConfigXML.readXML(inputStream);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception:", e.getMessage());
            }
            finally
            {
                // The stream stays null when the FileInputStream constructor threw, and closing is
                // skipped in that case.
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
    }

    /**
     * Returns list of probe excluded manufacturers.
     *
     * @return List of excluded manufacturers
     */
    public List<Manufacturer> getProbeExcludedManufacturers()
    {
        // Returns a new empty list instead of null before initialize(), so callers can iterate
        // without a null check.
        return (mProbeConfigXML != null ? mProbeConfigXML.getManufacturers() : new ArrayList<Manufacturer>());
    }

    /**
     * Initialize Probe Policy
     */
    public void initialize()
    {
        // Must run before getProbeExcludedManufacturers() can return anything from the file.
        mProbeConfigXML = new ProbeConfigXML();
        load(mContext);
    }

    /**
     * Class containing predefined manufacturer exclusion properties specified in ProbeConfig XML file
     */
    public static class Manufacturer
    {
        private final String mName;
        private final boolean mExcludeAll;
        /**
         * Models accumulate across addModels() calls. getModels() returns this same list, so
         * changes a caller makes to it show up here.
         */
        private List<Model> mModels = new ArrayList<Model>();

        public Manufacturer(String name, boolean excludeAll)
        {
            this.mName = name;
            this.mExcludeAll = excludeAll;
        }

        public void addModels(List<Model> models)
        {
            mModels.addAll(models);
        }

        public List<Model> getModels()
        {
            return mModels;
        }

        public String getName()
        {
            return mName;
        }

        public boolean isExcludeAll()
        {
            return mExcludeAll;
        }

        @Override
        public String toString()
        {
            StringBuilder manufacturerStringBuilder = new StringBuilder();

            manufacturerStringBuilder.append("Name:").append(mName).append(", ");
            manufacturerStringBuilder.append("ExcludeAll:").append(mExcludeAll).append(", ");

            // The Models section is left out when the list is empty, giving text such as "Name:X,
            // ExcludeAll:true, ".
            if (mModels != null && mModels.size() > 0)
            {
                manufacturerStringBuilder.append("Models:{");
                for (Model model : mModels)
                {
                    // Each model's text is followed by a space, for example "Models:{[Name:A]
                    // [Name:B] }, ".
                    manufacturerStringBuilder.append(model.toString()).append(" ");
                }
                manufacturerStringBuilder.append("}, ");
            }
            return manufacturerStringBuilder.toString();
        }

        public static class Model
        {
            private String mName;
            private int mMinOsVersion;
            private int mMaxOsVersion;

            public int getMaxOsVersion()
            {
                return mMaxOsVersion;
            }

            public int getMinOsVersion()
            {
                return mMinOsVersion;
            }

            public String getName()
            {
                return mName;
            }

            public void setMaxOsVersion(int maxOsVersion)
            {
                this.mMaxOsVersion = maxOsVersion;
            }

            public void setMinOsVersion(int minOsVersion)
            {
                this.mMinOsVersion = minOsVersion;
            }

            public void setName(String name)
            {
                this.mName = name;
            }

            @Override
            public String toString()
            {
                StringBuilder modelStringBuilder = new StringBuilder();

                modelStringBuilder.append("[Name:").append(mName);
                // A version of zero is treated as not set and left out of the text. A model with
                // min 21 and max 0 prints as "[Name:M, MinSdkVersion:21]".
                if (mMinOsVersion != 0)
                {
                    modelStringBuilder.append(", ").append("MinSdkVersion:").append(mMinOsVersion);
                }
                if (mMaxOsVersion != 0)
                {
                    modelStringBuilder.append(", ").append("MaxSdkVersion:").append(mMaxOsVersion);
                }
                modelStringBuilder.append("]");
                return modelStringBuilder.toString();
            }
        }
    }


}
