/*
 * Room query that fetches the config blob text stored under one blob id.
 */
package com.sollevel.auth.prp.database;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface PRPBlobDao
{
    @Query("select blob_val from prp_config where blob_id = :blobId")
    String getBlobVal(int blobId);
}
