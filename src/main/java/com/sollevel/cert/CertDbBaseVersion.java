package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;

/**
 * A row of a certificate database, in the layout of one database version.
 */
public abstract class CertDbBaseVersion {

    private final CertDbFactory.CM_DB_VERSION mReqVersion;

    CertDbBaseVersion(CertDbFactory.CM_DB_VERSION reqVersion) {
        mReqVersion = reqVersion;
    }

    public CertDbFactory.CM_DB_VERSION getVersion() {
        return mReqVersion;
    }

    /**
     * Binds issued-by, issued-to, user name and certificate to places 1 to 4 of the statement.
     */
    public abstract void bind(SQLiteStatement stmt);

    public abstract byte[] getCert();

    public abstract String getIssuedBy();

    public abstract String getIssuedTo();

    public abstract long getRow();

    public abstract String getUname();
}
