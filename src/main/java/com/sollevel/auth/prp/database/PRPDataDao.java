/*
 * Room queries over prp_data: the rows for one SSID and method, and the distinct methods recorded
 * for that SSID.
 */
package com.sollevel.auth.prp.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PRPDataDao
{
    @Query("select * from prp_data where ssid = :ssid and method = :method")
    List<PRPData> getPRPData(String ssid, String method);

    @Query("select distinct method from prp_data where ssid = :ssid")
    List<String> getAuthMethods(String ssid);
}
