package com.sollevel.cert;

/**
 * Factory class to retrieve CertDbBaseVersion objects
 */
public class CertDbFactory {
    private static final String TAG = "CertDbFactory";
    public static enum CM_DB_VERSION {
         VERSION_INVALID,
         VERSION_1
    }; 
    
    /**
     * Get a database object for the requested version
     * @param reqVersion - Version of the database to be retrieved
     * @param mId - Database object contents
     * @param mIssuedBy
     * @param mIssuedTo
     * @param mUname
     * @param mCert
     * @return the requested database object
     */
    public static CertDbBaseVersion getDb(CM_DB_VERSION reqVersion, long mId, 
         String mIssuedBy, String mIssuedTo, String mUname, byte[] mCert) {
        // Only VERSION_1 builds an object. VERSION_INVALID yields null, and a null reqVersion
        // throws NullPointerException at the switch.
        switch (reqVersion) {
        case VERSION_1:
            return new CertDbVersion_1(reqVersion, mId, mIssuedBy, mIssuedTo, 
                mUname, mCert);

        default:
            return null;
        }
    }
}
