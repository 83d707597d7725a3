/*
 * Carries the results of a WiFi scan and moves them across a Parcel with writeList and readList.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

import java.util.ArrayList;
import java.util.List;

public class OMWiFiScanResultEvent extends OMEvent
{
    /**
     * Starts out empty, so a null list passed to the constructor leaves getNetworkScanList
     * returning an empty list rather than null.
     */
    private List<ScanResult> mNetworkScanList = new ArrayList<ScanResult>();

    public static final Parcelable.Creator<OMWiFiScanResultEvent> CREATOR = new Parcelable.Creator<OMWiFiScanResultEvent>()
    {
        public OMWiFiScanResultEvent createFromParcel(Parcel in)
        {
            return new OMWiFiScanResultEvent(in);
        }

        public OMWiFiScanResultEvent[] newArray(int size)
        {
            return new OMWiFiScanResultEvent[size];
        }
    };
    public OMWiFiScanResultEvent(List<ScanResult> scanList) {
        if (scanList != null)
            mNetworkScanList = scanList;
    }

    public OMWiFiScanResultEvent(Parcel in)
    {
        in.readList(mNetworkScanList, null);
    }

    public List<ScanResult> getNetworkScanList() {return mNetworkScanList;}

    public void writeToParcel(Parcel p, int flags)
    {
        if (mNetworkScanList != null)
            p.writeList(mNetworkScanList);
    }
}
