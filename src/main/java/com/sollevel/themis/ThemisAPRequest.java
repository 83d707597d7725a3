/*
 * Describes one access point to look up: its SSID, its BSSIDs and whether it is open. It also
 * builds a compact log line for a list of such requests.
 */
package com.sollevel.themis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A way to get/intialise ThemisRequest
 */
public class ThemisAPRequest {
    public String mSsid;
    public Set<String> mBSSIDList;
    public boolean mIsOpen;

    public ThemisAPRequest() {
        // An insertion-ordered set, so duplicate BSSIDs are dropped and the log keeps the order
        // they were added.
        mBSSIDList = new LinkedHashSet<>();
        mIsOpen = false;
    }

    /**
     * Builds text such as [Home(aa,bb),Cafe()]: each SSID followed by its BSSIDs in parentheses,
     * where a null SSID prints as null. Synchronized on the class, so concurrent calls run one at
     * a time.
     */
    public static synchronized String getLogString(ArrayList<ThemisAPRequest> unknownSortedSsids) {
        if (unknownSortedSsids == null) {
            return "null";
        }

        StringBuilder output = new StringBuilder();

        output.append('[');
        for (Iterator<ThemisAPRequest> i = unknownSortedSsids.iterator(); i.hasNext();) {
            ThemisAPRequest ssidReq = i.next();
            output.append(ssidReq.toString());

            output.append('(');
            for (Iterator<String> bssidInterator = ssidReq.mBSSIDList.iterator(); bssidInterator.hasNext(); ) {
                String bssid = bssidInterator.next();
                output.append(bssid);
                if (bssidInterator.hasNext()) {
                    output.append(',');
                }
            }
            output.append(')');
            if (i.hasNext()) {
                output.append(',');
            }
        }
        output.append(']');

        return output.toString();
    }

    @Override
    public String toString() {
        return this.mSsid;
    }

    @Override
    public ThemisAPRequest clone() {
        ThemisAPRequest newThemisAPRequest = new ThemisAPRequest();

        // The BSSID set is shared, not copied, so adding to the clone's set changes the original
        // as well.
        newThemisAPRequest.mBSSIDList = this.mBSSIDList;
        newThemisAPRequest.mSsid = this.mSsid;
        newThemisAPRequest.mIsOpen = this.mIsOpen;
        return newThemisAPRequest;
    }
}
