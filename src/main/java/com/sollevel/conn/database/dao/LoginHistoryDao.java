/*
 * Room queries that add, prune, count and read amionHistory rows.
 */
package com.sollevel.conn.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollevel.conn.database.entity.LoginHistory;

import java.util.List;

/**
 * Access to the amionHistory table: the outcome of past logins by SSID and authentication method.
 */
@Dao
public interface LoginHistoryDao {

    /**
     * REPLACE means a row whose key already exists is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHistory(LoginHistory loginHistory);

    /**
     * Removes every row whose ttl is strictly less than the argument; a row with an equal ttl
     * stays.
     */
    @Query("delete from amionHistory where ttl < :ttl")
    void deleteExpiredEntries(long ttl);

    @Query("delete from amionHistory where errorCode = :lowerPrioErrorCode")
    void deleteLowPrioErrorCodes(int lowerPrioErrorCode);

    @Query("delete from amionHistory")
    void nukeTable();

    @Query("select * from amionHistory")
    List<LoginHistory> getAll();

    @Query("select COUNT(*) from amionHistory")
    int getAllCount();

    /**
     * Returns only rows that match both ssid and authMethod.
     */
    @Query("select * from amionHistory where ssid = :ssid and authMethod =:authMethod ")
    List<LoginHistory> getLoginHistory(String ssid, String authMethod);
}
