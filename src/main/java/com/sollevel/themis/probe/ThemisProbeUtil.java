/*
 * Decides whether two collections of BSSID strings share an entry. Each entry is first passed
 * through StringUtil.stripBssid, and then the values are compared case-insensitively. The work
 * happens on local lists, so neither input collection is changed.
 */
package com.sollevel.themis.probe;

import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class ThemisProbeUtil
{
    /**
     * A null value matches only a null element, and a non-null value matches an element that
     * equals it ignoring case. For example, "ab" and "AB" count as present.
     */
    private static boolean contains(Collection<String> collection, String value)
    {
        Iterator<String> iter = collection.iterator();
        if (value == null)
        {
            while (iter.hasNext())
            {
                if (iter.next() == null)
                {
                    return true;
                }
            }
        } else
        {
            while (iter.hasNext())
            {
                if (value.equalsIgnoreCase(iter.next()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if two sets have common bssid in it
     */
    static boolean hasOverlappingBssids(Collection<String> cachedBssids, Collection<String> currentBssids)
    {
        boolean isOverlap = false;
        // If either collection is null there can be no overlap, so the result is false.
        if (cachedBssids == null || currentBssids == null)
        {
            return isOverlap;
        }

        List<String> strippedCache = new ArrayList<String>();
        for (String cFull : cachedBssids)
        {
            String cStripped = StringUtil.stripBssid(cFull);
            // Null or empty stripped cache entries are dropped so they can never count as an
            // overlap. Entries on the current side are kept as they are.
            if (!StringUtil.isNullOrEmpty(cStripped))
            {
                strippedCache.add(cStripped);
            }
        }

        List<String> strippedCurrent = new ArrayList<String>();
        for (String cFull : currentBssids)
        {
            strippedCurrent.add(StringUtil.stripBssid(cFull));
        }

        // Strips from the cache list every value that has no case-insensitive match in the current
        // list. Whatever is left is the intersection, and the overlap test only checks whether it
        // is non-empty.
        retainAll(strippedCache, strippedCurrent);

        if (strippedCache.size() > 0)
        {
            isOverlap = true;
        }

        return isOverlap;
    }

    /**
     * Removes non-matching entries through the iterator so the list can be changed while it is
     * being walked. It does one linear contains scan per element.
     */
    private static boolean retainAll(Collection<String> collection, Collection<String> otherCollection)
    {
        boolean changed = false;
        Iterator<String> iter = collection.iterator();
        while (iter.hasNext())
        {
            if (!contains(otherCollection, iter.next()))
            {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }
}
