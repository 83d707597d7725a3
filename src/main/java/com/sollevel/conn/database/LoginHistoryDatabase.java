/*
 * Room database class that declares LoginHistory as its only entity, at schema version 2, and
 * exposes its DAO.
 */
package com.sollevel.conn.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.entity.LoginHistory;

// the login history storage, implemented by room
@Database(entities = LoginHistory.class, version = 2)
public abstract class LoginHistoryDatabase extends RoomDatabase {

    public abstract LoginHistoryDao getLoginHistoryDao();
}
