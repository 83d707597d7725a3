package com.sollevel.data;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileFilter;

/**
 * 
 * It is possible to introduce any checks required to be made based upon the base version of the SDK installed on the user's device
 * For eg: base version 1 (the INR files must be deleted)
 */
public class SMCDataMigration 
{
	private static final String TAG = "SMCDataMigration";
	private static SMCDataMigration mInstance;
	private final Context mContext;
	
	/**
	 * This constant is used to check if data migration is required.
	 */
	private static final int SDK_CURRENT_VERSION = 3;

	/**
	 * Base version value used when no base version has been stored yet.
	 */
	private static final int BASE_VERSION_NOT_EXISTS = 0;
	private static final int BASE_VERSION_ONE = 1;
	private static final int BASE_VERSION_TWO = 2;
    private static final int BASE_VERSION_THREE = 3;
	private static final int BASE_VERSION_FOUR= 4;
	
	/**
	 * The first caller's Context is kept for the life of the process; later Context arguments are
	 * ignored.
	 */
	public synchronized static SMCDataMigration getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new SMCDataMigration(context);
		}
		return mInstance;
	}
	
	private SMCDataMigration(Context context)
	{
		mContext = context;
	}
	
	private void removeINRFiles()
	{
		try 
		{
			// Remove the INR files
			Config config = Config.getInstance(mContext);

			// This config file path is only used to find its directory.
			String fileName = config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.OmClientConfig, "omclientconfig");
			File file = new File(fileName);
			String path = file.getParent();
			iPassFile dir = new iPassFile(path);

			for (File child : dir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					// Case-sensitive match on prefix and suffix, e.g. "INR_1.xml" but not
					// "inr_1.xml" or "INR_1.XML".
					return file.getName().startsWith("INR") && file.getName().endsWith(".xml");
				}
			}))
			{
				if (child.delete())
				{
					Log.i(TAG, "deleted", child.getName());
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception:", e.getMessage());
		}
	}




	/**
	 * The version checks are not exclusive, so older installs run every later step too.
	 * For example, stored version 1 runs INR removal, FHIS2DB extraction and the demeter step. If
	 * a step throws, the catch below skips storing the new version, so all the steps run again
	 * next time.
	 */
	public void handleUpgrade(boolean migrateDb) 
	{
		try
		{
            //Check if we are from the earlier base version
            ApplicationPrefs appPref = ApplicationPrefs.getInstance(mContext);
            int oldSdkVersion = appPref.getSDKBaseVersion();

			Log.i(TAG,String.format("SDK base version : %s, Current version : %s",oldSdkVersion,SDK_CURRENT_VERSION));

            // Runs only when no base version was stored and the activated state is 2. The
            // registered flag is cleared before registerDS is called.
            if (oldSdkVersion==BASE_VERSION_NOT_EXISTS && appPref.getAppActivatedState() == 2)
            {
                //register DS
                Log.i(TAG, "register DS");
                DsPref.getInstance(mContext).setDsRegistered(false);
				ConnectionManagerSM.getInstance(mContext).registerDS();
            }
	        if (oldSdkVersion <= BASE_VERSION_ONE)
	        {
	        	// Remove the INR files
	        	removeINRFiles();
	        }

			if (oldSdkVersion <= BASE_VERSION_TWO)
			{
				//extract the new fhis2db
				Log.i(TAG, "Extracting FHIS2DB");
				ProvisionManager.extractFHIS2DB(mContext, Config.getInstance(mContext));

			}

			// The demeter step also requires the disable_demeter resource flag.
			if (oldSdkVersion < BASE_VERSION_THREE && mContext.getResources().getBoolean(R.bool.disable_demeter))
			{
                Log.i(TAG, "Deleting demeter records");
				DemeterManager.deleteDemeterRecords(mContext);
			}

			//Update the app pref of the base version
			appPref.setSDKBaseVersion(SDK_CURRENT_VERSION);

            // Runs on its own thread after the new version is stored, so its failures are not
            // caught below and do not make the steps run again.
            if (migrateDb) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //clear and reload database
                        WifiNetworkHelper.getInstance(mContext).checkDbUpgrade();

                        //clear the ipass nw list store
                        IpassNwListStore.getInstance(mContext).clearCache();

                    }
                }).start();
            }

			Log.i(TAG, "Exit SDK handleUpgrade ");
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
}
