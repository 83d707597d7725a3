package com.sollevel.cert;

import java.util.ArrayList;

public class CertDbVersionedList extends ArrayList<CertDbBaseVersion> {
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 until updateAccessTime is called; adding or reading elements does not change it.
     */
    long mLastAccessTime;
    
    /**
     * Get the last access time (in milliseconds) for this list
     * @return the last access time
     */
    public long getLastAccessTime () {
        return mLastAccessTime;
    }
    
    /**
     * Update the last access time
     */
    public void updateAccessTime () {
        mLastAccessTime = System.currentTimeMillis();
    }

}
