/*
 * Holds an ordered list of AuthNetworkRecord entries plus an exclusive flag, and offers queries
 * and bulk changes over it. Most methods synchronize on the instance, so callers on different
 * threads see a consistent list, and getAllRecords hands out a copy rather than the live list. The
 * skip methods disable records instead of removing them, and enableAllRecords turns every record
 * back on. discardRecords and dropAllRecords remove entries outright.
 */
package com.sollevel.auth;

import android.content.Context;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.jsonlog.connection.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AuthRecordList
{
    private final ArrayList<AuthNetworkRecord> mList;
    private boolean mExclusive;
    private static final String TAG = "SMC.AuthRecordList";

    /**
     * When deDup is true, a record is kept only if its toString(ctxt) text has not been seen, so
     * the first of two records with the same text wins. When deDup is false, every record is kept
     * in order. Unlike the other constructor, this one does not log.
     */
    public AuthRecordList(Context ctxt, List<AuthNetworkRecord> authRecordList,
                        boolean deDup, boolean exclusive)
    {
        mList = new ArrayList<AuthNetworkRecord>();
        mExclusive = exclusive;
        // use a set to identify duplication of records
        Set<String> set = new HashSet<String>();
        for(AuthNetworkRecord anr : authRecordList)
        {
            String recordString = anr.toString(ctxt);
            if(!deDup || !set.contains(recordString))
            {
                mList.add(anr);
                set.add(recordString);
            }
        }
    }

    /**
     * A null list yields an empty list; otherwise entries are copied in order without
     * de-duplication, then each one is logged.
     */
    public AuthRecordList(List<AuthNetworkRecord> list, boolean exclusive)
    {
        mList = new ArrayList<AuthNetworkRecord>();
        mExclusive = exclusive;
        if (list != null)
        {
            mList.addAll(list);
        }

        log();
    }

    synchronized public void add(AuthNetworkRecord anr)
    {
        mList.add(anr);
    }

    /**
     * Among records whose method is in authMethods, only the first in list order survives; later
     * matches are removed through the iterator so the loop can keep going. For example, with
     * methods [GIS] and records GIS, DS, GIS, the second GIS is removed and DS is left alone.
     */
    public synchronized void discardRecords(List<EnumAuthenticationMethod> authMethods)
    {
        boolean firstAuthRecordFound = false;
        Iterator<AuthNetworkRecord> recordIter = mList.iterator();

        while (recordIter.hasNext())
        {
            AuthNetworkRecord record = recordIter.next();

            if (!authMethods.contains(record.getAuthMethod()))
                    continue;
            if (firstAuthRecordFound)
                recordIter.remove();
            else
                firstAuthRecordFound=true;
        }    
    }
    
    /*
     * Discards all records in the list
     */
    synchronized public void dropAllRecords()
    {
        mList.clear();
    }

    synchronized public void enableAllRecords()
    {
        for ( AuthNetworkRecord anr : mList )
        {
            anr.setEnabled(true);
        }
    }

    synchronized public AuthNetworkRecord get(int index)
    {
        // An index of -1, or one at or past the end, yields null rather than an exception.
        if ( index == -1 )
        {
            return null;
        }
        else
        {
            return index < mList.size() ? mList.get(index) : null;
        }
    }

    synchronized public List<AuthNetworkRecord> getAllRecords()
    {
        // Returns a copy, so callers can iterate without holding the lock and cannot change this
        // list.
        return new ArrayList<AuthNetworkRecord>(mList);
    }

    /*
     * get all auth records corresponding to a given authMethod (type)
     */
    synchronized public List<AuthNetworkRecord> getAuthRecordsForAuthMethod(EnumAuthenticationMethod authMethod)
    {
        ArrayList<AuthNetworkRecord> retList = new ArrayList<AuthNetworkRecord>();
        
        for ( AuthNetworkRecord anr : mList)
        {
            if ( anr.getAuthMethod() == authMethod )
            {
                retList.add(anr);
            }
        }
        
        return retList;
    }

    synchronized public String getLogString()
    {
        StringBuffer sb = new StringBuffer();
        int count = 0;

        for ( AuthNetworkRecord anr : mList)
        {
            sb.append(String.format("Network:%s -AuthRecord(%s)  => %s\n",
                    anr.getNwRecord().getSsid(), count++, 
                    anr.getAuthMethod().name()));
        }

        return sb.toString();
    }

    synchronized public IpassNwRecordList getUniqueNwRecords()
    {
        IpassNwRecordList uniqueNwRecords = new IpassNwRecordList();
        // Uniqueness follows IpassNwRecord's equals and hashCode. The result keeps first-seen
        // order because the set only filters, while the list receives the records.
        Set<IpassNwRecord> nwRecords = new HashSet<IpassNwRecord>();
        for (AuthNetworkRecord anr : mList)
        {
            IpassNwRecord ipnr = anr.getNwRecord();
            if (!nwRecords.contains(ipnr))
            {
                nwRecords.add(ipnr);
                uniqueNwRecords.add(ipnr);
            }
        }
        
        return uniqueNwRecords;
    }

    synchronized public boolean hasAuthMethod(EnumAuthenticationMethod authMethod)
    {
        return hasAuthMethod(Collections.singletonList(authMethod));
    }

    synchronized public boolean hasAuthMethod(List<EnumAuthenticationMethod> authMethodList)
    {
        for (AuthNetworkRecord anr : mList)
        {
            if (authMethodList.contains(anr.getAuthMethod()))
            {
                return true;
            }
        }

        return false;
    }

    /* returns true if there is at least one record with isThemisUserProbe set
     * and no non-null record without it, else false
     */
    synchronized public boolean hasOnlyUserProbeAuthRecord()
    {
        boolean hasThemisUserProbe=false;
        int idx;

        // -nonUserProbeAR- use to record a non-userProbe AR existence
        //
        boolean nonUserProbeAR=false;
        // Null entries are skipped, and the loop stops at the first non-probe record, so an empty
        // or all-null list returns false.
        for( idx = 0; idx < mList.size(); idx++)
        {
            if ( mList.get(idx) != null )
            {
                if ( !mList.get(idx).isThemisUserProbe() )
                {
                    nonUserProbeAR=true;
                    break;
                }
                else
                {
                    hasThemisUserProbe=true;
                }
            }
        }
        
        return hasThemisUserProbe && !nonUserProbeAR;
    }

    /**
     * Only enabled records count here, unlike hasAuthMethod, which looks at every record whatever
     * its enabled state.
     */
    synchronized public boolean isContainsAuthMethod(EnumAuthenticationMethod method)
    {
        for (AuthNetworkRecord anr : mList)
        {
            if (anr.isEnabled())
            {
                if (anr.getAuthMethod()==method)
                    return true;
            }
        }
        return false;
    }

    public boolean isExclusive()
    {
        return mExclusive;
    }

    synchronized public void log()
    {
        int count=0;

        for ( AuthNetworkRecord anr : mList)
        {
            Log.d(TAG, "Network: " + anr.getNwRecord().getSsid()
                    + "-" + "AuthRecord (" + count++ + ") => " 
                    + anr.getAuthMethod().name());
        }
    }

    /**
     * Returns true as soon as any enabled record reports requiresCreds; disabled records are
     * ignored.
     */
    synchronized public boolean requiresCredentialsVerification()
    {
        for (AuthNetworkRecord anr : mList)
        {
            if (anr.isEnabled())
            {
                if (anr.requiresCreds())
                    return true;
            }
        }
        return false;
    }

    public void setExclusive(boolean exclusive)
    {
        mExclusive = exclusive;
    }

    synchronized public int size()
    {
        return mList.size();
    }

    /**
     * Disables each record whose network record is not forced-autoconnect for this context;
     * records that are already disabled stay so, and nothing is re-enabled here.
     */
    synchronized public void skipNonOffloadRecords(Context ctx)
    {
        for ( AuthNetworkRecord anr : mList)
        {
            // disable all non forced autoconnect records
            if ( !anr.getNwRecord().isForcedAutoConnectEnabled(ctx) )
            {
                anr.setEnabled(false);
            }
        }
    }

    /* disable all themis probe records, except FHIS2 records when
     *  keepFhis2Records is set
     */
    synchronized public void skipThemisProbeRecords( String reason, boolean keepFhis2Records )
    {
        // A record is disabled when it is a Themis probe, except that FHIS2 records are spared if
        // keepFhis2Records is true. For example, with keepFhis2Records false, an FHIS2 probe
        // record is disabled too.
        for ( AuthNetworkRecord anr : mList)
        {
            if ( anr.isThemisProbe() &&  // operation makes sense for themis records only
                    !( keepFhis2Records && anr.getAuthMethod() == EnumAuthenticationMethod.FHIS2 ) )
            {
                Log.w(TAG, "Disabling auth record for::", reason );

                anr.setEnabled(false);
            }
        }
    }
}
