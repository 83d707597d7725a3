package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;

import com.sollevel.util.StringUtil;

    /**
     * Class describing our first version of fields and functions associated with the DB
     */
    public class CertDbVersion_1 extends CertDbBaseVersion {
        private static final String TAG = "OM.CertDbVersion_1";
        /**
         * Fixed at VERSION_1 whatever reqVersion is passed to the constructor; toString reports
         * this value.
         */
        private static final CertDbFactory.CM_DB_VERSION mVersion = CertDbFactory.CM_DB_VERSION.VERSION_1;
        private String mIssuedBy = null;
        private String mIssuedTo = null;
        private String mUname = null;
        private byte [] mCert = null;
        private long mId = -1;
        
        /**
         * Package-private, so instances come from CertDbFactory.getDb. The cert array is kept by
         * reference, so later changes by the caller show up in getCert and bind.
         */
        CertDbVersion_1(CertDbFactory.CM_DB_VERSION reqVersion, long id, String issuedBy, 
                String issuedTo, String uname, byte [] cert) {
            super (reqVersion);
            mId = id;
            mIssuedBy = issuedBy;
            mIssuedTo = issuedTo;
            mUname = uname;
            mCert = cert;
            return;
        }
        
        /**
         * Interface to bind variables used in querying and inserting values
         * from/to a database
         */
        @Override
        public void bind (SQLiteStatement stmt) {
            // Indices 1 to 4 must follow the placeholder order of the statement passed in. Strings
            // go through null2Empty because SQLiteStatement.bindString rejects null.
            stmt.bindString(1, StringUtil.null2Empty(getIssuedBy()));
            stmt.bindString(2, StringUtil.null2Empty(getIssuedTo()));
            stmt.bindString(3, StringUtil.null2Empty(getUname()));
            // bindBlob also rejects null, so the certificate must be set before binding.
            stmt.bindBlob(4, getCert());
            return;
        }
        
        /**
         * Getter to get the certificate
         * @return certificate as a byte array
         */
        @Override
        public byte [] getCert () {
            return mCert;
        }
        
        /**
         * Getter to get the issuedBy field
         * @return issuedBy
         */
        @Override
        public String getIssuedBy () {
            return mIssuedBy;
        }
        
        /**
         * Getter to get the issuedTo field
         * @return issuedTo
         */
        @Override
        public String getIssuedTo () {
            return mIssuedTo;
        }
        
        /**
         * Getter to get the row of a certificate
         * @return row
         */
        @Override
        public long getRow () {
            return mId;
        }
        
        /**
         * Getter to get the user name associated with the certificate
         * @return the user name
         */
        @Override
        public String getUname () {
            return mUname;
        }
        
        /**
         * Debugging aid 
         */
        @Override
        public String toString () {
            return "Row: " + mId + " Issued By: " + mIssuedBy +
                " Issued To: " + mIssuedTo + " Uname: " + mUname + 
                " Version: " + mVersion;
        }
            
    }
