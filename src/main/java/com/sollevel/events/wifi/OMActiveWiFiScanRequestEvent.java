/*
 * Asks for an active WiFi scan at a given interval. The event can cross a Parcel, where CREATOR
 * rebuilds it through the Parcel constructor.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

public class OMActiveWiFiScanRequestEvent extends OMEvent
{
    private long mInterval;

    public static final Parcelable.Creator<OMActiveWiFiScanRequestEvent> CREATOR = new Parcelable.Creator<OMActiveWiFiScanRequestEvent>()
    {
        public OMActiveWiFiScanRequestEvent createFromParcel(Parcel in)
        {
            return new OMActiveWiFiScanRequestEvent(in);
        }

        public OMActiveWiFiScanRequestEvent[] newArray(int size)
        {
            return new OMActiveWiFiScanRequestEvent[size];
        }
    };

    public OMActiveWiFiScanRequestEvent(long interval)
    {
        mInterval = interval;
    }

    public OMActiveWiFiScanRequestEvent(Parcel in)
    {
        mInterval = in.readLong();
    }

    public long getInterval() {return mInterval;}

    public void writeToParcel(Parcel p, int flags)
    {
        // Writes the single long that the Parcel constructor reads back, so both sides must change
        // together if fields are added.
        p.writeLong(mInterval);
    }
}
