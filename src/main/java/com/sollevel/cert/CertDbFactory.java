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
     * @param id - Database object contents
     * @param issuedBy
     * @param issuedTo
     * @param uname
     * @param cert
     * @return the requested database object
     */
    public static CertDbBaseVersion getDb(CM_DB_VERSION reqVersion, long id, 
         String issuedBy, String issuedTo, String uname, byte[] cert) {
        // Only VERSION_1 builds an object. VERSION_INVALID yields null, and a null reqVersion
        // throws NullPointerException at the switch.
        switch (reqVersion) {
        case VERSION_1:
            return new CertDbVersion_1(reqVersion, id, issuedBy, issuedTo, 
                uname, cert);

        default:
            return null;
        }
    }
}
