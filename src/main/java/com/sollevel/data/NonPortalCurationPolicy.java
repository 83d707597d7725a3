/*
 * Loads the GlobalCMPolicy.XML policy from the app profile location into a
 * NonPortalCurationPolicyXML and exposes its vicinity distance.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class NonPortalCurationPolicy 
{
	private static final String TAG = "SMC.NonPortalCurationPolicy";

	private static final OMFilename FILENAME =  new OMFilename("GlobalCMPolicy", "XML");
	private NonPortalCurationPolicyXML mNonPortalCurationPolicyXML;
	private Context mContext;
   
	public NonPortalCurationPolicy(Context context) 
	{
	    mContext = context;
	}

	/**
	 * Looks only in the AppProfile location via Config.findConfigFile, and nothing is read when no
	 * file is found. Parse errors are logged rather than thrown, and the stream is closed in
	 * finally.
	 */
	private void load(Context context)
	{
        FileInputStream fis = null;

        // A one-element folder list, so no other configuration location is consulted.
        Config.EnumFileLocation[] folders = { Config.EnumFileLocation.AppProfile };
        File file = Config.getInstance(context).findConfigFile(folders, FILENAME);
        if (null!=file)
        {
            if (file.exists()) 
            {
                try 
                {
                	fis = new FileInputStream(file);
                	mNonPortalCurationPolicyXML.readXML(fis);
                } 
                catch (Exception ex) 
                {
                	Log.e(TAG,"Exception:",ex.getMessage());
                } 
                finally 
                {
                    if (null != fis) 
                    {
                        try 
                        {
                            fis.close();
                        } 
                        catch (IOException e) 
                        {
							Log.e(TAG,"IOException:",e.getMessage());
                        }
                    }
                }
            }
        }
	}

	/**
	 * Must run before getVicinityDistance, which dereferences the parser object created here;
	 * calling it again builds a fresh parser and rereads the file.
	 */
	public void initialize()
	{
	    mNonPortalCurationPolicyXML = new NonPortalCurationPolicyXML();
		load(mContext);

	}

	public double getVicinityDistance()
	{
		return mNonPortalCurationPolicyXML.getVicinityDistance();
	}
}
