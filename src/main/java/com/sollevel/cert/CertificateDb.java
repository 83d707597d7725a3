/*
 * Keeps certificate rows in one SQLite table in the given file. insert and delete bind a
 * CertDbBaseVersion to a compiled statement. query reads the rows back and turns each into a row
 * object for the version given at construction. The three methods are synchronized, so calls on
 * one instance run one at a time.
 */
package com.sollevel.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * Database of the certificates that the certificate manager keeps.
 */
public class CertificateDb {

    private static final String TABLE = "certificates";
    /**
     * Raising this makes onUpgrade drop the table, which loses every stored certificate.
     */
    private static final int DATABASE_VERSION = 1;

    private final SQLiteOpenHelper mOpenHelper;
    /**
     * Passed to CertDbFactory.getDb so that query builds rows in this version's layout.
     */
    private final CertDbFactory.CM_DB_VERSION mVersion;

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order issued_by, issued_to, uname, cert matches bind's places 1 to 4.
            db.execSQL("create table " + TABLE + " (id integer primary key autoincrement, "
                    + "issued_by text, issued_to text, uname text, cert blob)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + TABLE);
            onCreate(db);
        }
    }

    public CertificateDb(Context context, CertDbFactory.CM_DB_VERSION version) {
        this(context, version, "certificates.db");
    }

    /**
     * Lets subclasses such as CertRegistrationDb keep the same table in a different file.
     */
    CertificateDb(Context context, CertDbFactory.CM_DB_VERSION version, String fileName) {
        mOpenHelper = new OpenHelper(context, fileName);
        mVersion = version;
    }

    public synchronized void insert(CertDbBaseVersion element) {
        SQLiteStatement stmt = mOpenHelper.getWritableDatabase().compileStatement(
                "insert into " + TABLE + " (issued_by, issued_to, uname, cert) values (?,?,?,?)");
        try {
            element.bind(stmt);
            stmt.executeInsert();
        } finally {
            // Closing in finally releases the compiled statement even when bind or the insert
            // throws.
            stmt.close();
        }
    }

    public synchronized void delete(CertDbBaseVersion element) {
        // A row goes only if all four columns equal the element's, so exact duplicates are removed
        // together.
        SQLiteStatement stmt = mOpenHelper.getWritableDatabase().compileStatement(
                "delete from " + TABLE + " where issued_by=? and issued_to=? and uname=? and cert=?");
        try {
            element.bind(stmt);
            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
        }
    }

    /**
     * @return every row, oldest first
     */
    public synchronized ArrayList<CertDbBaseVersion> query() {
        ArrayList<CertDbBaseVersion> rows = new ArrayList<>();
        // Ordering by the autoincrement id returns rows in insertion order, and the projection's
        // order fixes cursor indices 0 to 4.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE,
                new String[] {"id", "issued_by", "issued_to", "uname", "cert"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                CertDbBaseVersion row = CertDbFactory.getDb(mVersion, cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getBlob(4));
                // Rows for which the factory returns null are skipped, not added.
                if (row != null) {
                    rows.add(row);
                }
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
