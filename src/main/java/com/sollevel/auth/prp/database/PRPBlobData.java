package com.sollevel.auth.prp.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of prp_config: a config blob by its id.
 */
@Entity(tableName = "prp_config")
public class PRPBlobData
{
    @PrimaryKey
    @ColumnInfo(name = "blob_id")
    public int blob_id;

    @ColumnInfo(name = "blob_val")
    public String blob_val;
}
