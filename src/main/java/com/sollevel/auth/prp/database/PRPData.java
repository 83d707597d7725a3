package com.sollevel.auth.prp.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of prp_data: how to identify the user (uid and its type) on a network, and the config
 * blob to use there.
 */
@Entity(tableName = "prp_data")
public class PRPData
{
    @PrimaryKey
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "ssid")
    public String ssid;

    @ColumnInfo(name = "uid")
    public String uid;

    @ColumnInfo(name = "uid_type")
    public String uid_type;

    @ColumnInfo(name = "wildcard")
    public String wildcard;

    @ColumnInfo(name = "blob_id")
    public int blob_id;

    @ColumnInfo(name = "method")
    public String method;
}
