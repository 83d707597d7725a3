package com.sollevel.conn.database.dao;

import com.sollevel.conn.database.entity.LoginHistory;

import java.util.List;

/**
 * Access to the amionHistory table: the outcome of past logins by SSID and authentication method.
 */
public interface LoginHistoryDao {

    void insertHistory(LoginHistory loginHistory);

    void deleteExpiredEntries(long ttl);

    void deleteLowPrioErrorCodes(int lowerPrioErrorCode);

    void nukeTable();

    List<LoginHistory> getAll();

    int getAllCount();

    List<LoginHistory> getLoginHistory(String ssid, String authMethod);
}
