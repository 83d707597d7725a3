/*
 * Holds one process-wide instance that builds the Room EntitlementDatabase under DATABASE_NAME
 * during construction, with main-thread queries allowed, and hands it out through getDb.
 */
package com.sollevel.entitlements;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

public class EntitlementDbCreator {

    private static final String TAG = "SMC.AmIOnDatabaseCreator";
    // Both signals that the database has been fully created
    // and whether we're creating it right now.
    private final AtomicBoolean mInitializing = new AtomicBoolean(true);

    private EntitlementDatabase mDb;
    private static EntitlementDbCreator mInstance;
    private static Context mContext;


    /**
     * Creates the database synchronously.
     */
    private EntitlementDbCreator(Context ctx) {
        mContext = ctx;
        createDb();
    }

    /**
     * Creates the database.
     */
    private void createDb() {
        // The flag goes from true to false only once, so a second call on the same instance
        // returns without building another database.
        if (!mInitializing.compareAndSet(true, false)) return;
        RoomDatabase.Builder<EntitlementDatabase> databaseBuilder = Room.databaseBuilder(mContext,
                EntitlementDatabase.class, EntitlementDatabase.DATABASE_NAME);
        databaseBuilder.allowMainThreadQueries();
        mDb = databaseBuilder.build();
    }


    /**
     * Only the first call's context is used; later contexts are ignored because the instance
     * already exists.
     */
    public static synchronized EntitlementDbCreator getInstance(Context ctx) {
        if (mInstance == null)
            mInstance = new EntitlementDbCreator(ctx);
        return mInstance;
    }

    public EntitlementDatabase getDb() {
        return this.mDb;
    }

}
