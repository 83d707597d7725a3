package com.sollevel.auth.prp.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The PRP authentication database found in the app profile: the PRP data per SSID and the
 * config blobs they point to.
 */
@Database(entities = {PRPData.class, PRPBlobData.class}, version = 1, exportSchema = false)
public abstract class AuthDatabase extends RoomDatabase
{
    public abstract PRPDataDao getPRPDataDao();

    public abstract PRPBlobDao getPRPBlobDao();
}
