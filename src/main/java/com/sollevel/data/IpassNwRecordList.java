package com.sollevel.data;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Holds the set of iPass Network Records, along with methods for:
 *    1) Cloning
 *    2) Last access time
 *    3) Is this list an exclusive set?
 */

@SuppressWarnings("serial")
public class IpassNwRecordList extends ArrayList<IpassNwRecord> {

    private long mLastAccessTime;
    private boolean mExclusive = false;     // by default, list is not exclusive

    /**
     * Constructor
     */
    public IpassNwRecordList(){
        super();
    }

    /**
     * Deep clone.
     */
    @Override
    public IpassNwRecordList clone(){
        // Null entries are skipped, so the copy can be shorter than the original. Each record is
        // cloned, and the last access time is copied, not refreshed.
        IpassNwRecordList cloned = new IpassNwRecordList();
        cloned.mLastAccessTime = this.mLastAccessTime;
        cloned.mExclusive = this.mExclusive;

        ListIterator<IpassNwRecord> e = this.listIterator();
        if(null != e){
            while(e.hasNext()){
                IpassNwRecord next = e.next();
                if(null != next){
                    cloned.add(next.clone());
                }
            }
        }
        return cloned;
    }

    /**
     * Zero until updateAccessTime is first called.
     */
    public long getLastAccessTime(){
        return mLastAccessTime;
    }

    public boolean isExclusive(){
        return mExclusive;
    }

    public void setExclusive(boolean value){
        mExclusive = value;
    }

    public void updateAccessTime(){
        mLastAccessTime = System.currentTimeMillis();
    }
}
