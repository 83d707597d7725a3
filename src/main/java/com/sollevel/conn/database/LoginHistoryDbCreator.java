/*
 * Builds a process-wide Room database stored as login-history.db, with a migration from schema 1
 * to 2, and trims rows once the file passes a size limit. getInstance makes the single instance;
 * its constructor keeps the context in a static field and builds the database, with an
 * AtomicBoolean keeping createDb to one run. performMaintenance relies on mDb having been built
 * there.
 */
package com.sollevel.conn.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.sollevel.R;
import com.sollevel.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used for creating the LoginHistory storage on device.
 */
public class LoginHistoryDbCreator
{
    private static final String TAG = "SMC.AmIOnDatabaseCreator";
    private LoginHistoryDatabase mDb;
    private static LoginHistoryDbCreator mInstance;
    private static Context mContext;
    /**
     * Starts true; the first createDb flips it to false, so any later call returns before building
     * a second database.
     */
    private final AtomicBoolean mInitializing = new AtomicBoolean(true);

    // Error code whose rows are removed by deleteLowPrioErrorCodes during maintenance
    private static final int INTERNALLY_HANDLED_ERROR_CODE=18100;

    private LoginHistoryDbCreator(Context context)
    {
        mContext = context;
        this.createDb();
    }

    private void createDb()
    {
        if (!mInitializing.compareAndSet(true, false))
        {
            return;
        }

        RoomDatabase.Builder<LoginHistoryDatabase> loginHistoryDatabaseBuilder = Room.databaseBuilder(mContext,
                LoginHistoryDatabase.class, "login-history.db");
        loginHistoryDatabaseBuilder.addMigrations(MIGRATION_1_2);
        // The count logged below runs a query on the calling thread, which may be the main thread;
        // that first access is what opens the database and runs any migration.
        loginHistoryDatabaseBuilder.allowMainThreadQueries();
        mDb = loginHistoryDatabaseBuilder.build();

        Log.i(TAG, "Login history table count : " + mDb.getLoginHistoryDao().getAllCount());
    }

    public static LoginHistoryDbCreator getInstance(Context context)
    {
        if (mInstance == null)
        {
            // Only the context from the first call is kept; later calls ignore their argument.
            mInstance = new LoginHistoryDbCreator(context);
        }
        return mInstance;
    }

    /**
     * Rebuilds the table by renaming it, creating it with NOT NULL columns and a primary key, and
     * copying rows over; exceptions are logged and swallowed, so Room carries on to
     * validateMigration, which throws if the table does not match.
     */
    private final Migration MIGRATION_1_2 = new Migration(1, 2)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            try
            {
                Log.i(TAG, "Migration started from 1 to 2");
                String renameTable = "ALTER TABLE amionHistory RENAME TO amionHistoryTemp";
                database.execSQL(renameTable);
                Log.i(TAG, "Rename table to amionHistoryTemp");

                // This column list must match the schema validated in LoginHistoryDatabase_Impl.
                String create = "CREATE TABLE amionHistory ('timestamp' INTEGER NOT NULL,'clocHash' TEXT,'klocHash' TEXT,'authMethod' TEXT,'ssid' TEXT,'errorCode' INTEGER NOT NULL,'ttl' INTEGER NOT NULL,Primary Key ('timestamp'))";
                database.execSQL(create);

                Log.i(TAG,"Created table amionHistory");

                migrateData(database);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Migration failed from 1 to 2 " + e);
            }
        }
    };

    private void migrateData(SupportSQLiteDatabase database)
    {
        try
        {
            // SELECT * relies on the old table having these seven columns in this order; rows with
            // a null timestamp, errorCode or ttl are left out because the new columns are NOT
            // NULL.
            String insert = "INSERT INTO amionHistory ('timestamp','clocHash','klocHash','authMethod','ssid','errorCode','ttl') SELECT * FROM amionHistoryTemp WHERE `timestamp` IS NOT NULL AND `errorCode` IS NOT NULL AND `ttl` IS NOT NULL";

            database.execSQL(insert);
            Log.i(TAG,"Inserted data to amionHistory");

            String drop = "DROP TABLE amionHistoryTemp";

            database.execSQL(drop);
            Log.i(TAG,"Drop table amionHistory");

            Log.i(TAG, "Migration completed from 1 to 2");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Migration failed from 1 to 2 :" + e);
        }
    }

    public LoginHistoryDatabase getDb()
    {
        return mDb;
    }

    public void performMaintenance()
    {
        // The resource value is compared directly with the file length in bytes.
        long amionDbMaxLimit = mContext.getResources().getInteger(R.integer.amion_db_max_size);
        String databasePath = mContext.getDatabasePath("login-history.db").getAbsolutePath();
        // Calculating database current size in bytes.
        long dbSize = new File(databasePath).length();
        // At or above the limit, rows with error code 18100 are deleted.
        if (dbSize >= amionDbMaxLimit){
            mDb.getLoginHistoryDao().deleteLowPrioErrorCodes(INTERNALLY_HANDLED_ERROR_CODE);
        }
    }
}
