package com.sollevel.auth.prp.database;

import android.content.Context;

import androidx.room.Room;

import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class that opens the sqlite database file found in the app profile
 * as a Room database. A synchronized function gives access to the single
 * instance of this class.
 */
public class AuthDatabaseCreator
{

    /**
     * Base name and extension are passed separately to OMFilename, which builds the file name
     * searched for.
     */
    private static final String TAG = "SMC.AuthDatabaseCreator";

    // Base name of the database file searched for in the app profile
    private static final String DATABASE_NAME = "IpassAuth";

    private static final String DATABASE_EXTN = "sqlite";

    // One and only instance of the database object
    private AuthDatabase mDb;

    // Makes sure the database is loaded only once
    private final AtomicBoolean mInitializing = new AtomicBoolean(true);

    // Singleton instance
    private static AuthDatabaseCreator mInstance;

    // Context used to locate the database file and build the Room database
    private static Context mContext;

    /**
     * Looks up the sqlite database file and tries to open it as a Room
     * database.
     * 
     * @param context
     *            The app context
     */
    private AuthDatabaseCreator(Context context)
    {
        // mContext is static and set by each construction, but getInstance constructs only once,
        // so it keeps the first caller's context.
        mContext = context;

        // A new object always starts with the flag true, so the constructor loads once; later
        // loadDB calls bypass this flag.
        if (!mInitializing.compareAndSet(true, false))
        {
            return; // Already initialized
        }

        loadDB();
    }

    /**
     * Returns the single instance of the database creator, creating it on
     * first use.
     */
    public static synchronized AuthDatabaseCreator getInstance(Context context)
    {
        // The method is synchronized so two threads cannot both see null here and build two
        // instances.
        if (mInstance == null)
        {
            mInstance = new AuthDatabaseCreator(context);
        }
        return mInstance;
    }

    /**
     * Returns an instance of the AuthDatabase singleton class, we can then
     * proceed with Room database operations.
     * 
     * @return an instance of AuthDatabase singleton class, or null if no
     *         database file was found.
     */
    public AuthDatabase getDb()
    {
        return mDb;
    }

    /**
     * Replaces mDb on every call; when no file is found it becomes null, so getDb callers must
     * check for null.
     */
    public void loadDB()
    {
        String dbPath = getDbPath(mContext);

        // Build Room database to get instance of database object.
        if (!StringUtil.isNullOrEmpty(dbPath))
        {
            // An absolute path as the name makes Room open that profile file.
            // allowMainThreadQueries stops the DAO calls from throwing on the UI thread.
            mDb = Room.databaseBuilder(mContext, AuthDatabase.class, dbPath).allowMainThreadQueries().build();
        }
        else
        {
            mDb = null;
        }
    }

    private String getDbPath(Context ctx)
    {
        Config config = Config.getInstance(ctx);
        OMFilename omFilename = new OMFilename(DATABASE_NAME, DATABASE_EXTN);

        Config.EnumFileLocation[] fileLocations =
        {
            Config.EnumFileLocation.AppProfile_Custom, Config.EnumFileLocation.AppProfile
        };

        File dbFile = config.findConfigFile(fileLocations, omFilename);
        String path = null;

        // Null when the lookup finds nothing or the file no longer exists; loadDB turns that into
        // a null database.
        if (dbFile != null && dbFile.exists())
        {
            path = dbFile.getAbsolutePath();
        }
        return path;
    }
}
