/*
 * Records a WiFi switch state change as current and previous integer states, and round-trips
 * through a Parcel as two ints.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

public class OMWiFiStateChangeEvent extends OMEvent
{
    private int mCurrentState;
    private int mPreviousState;

    public static final Parcelable.Creator<OMWiFiStateChangeEvent> CREATOR = new Parcelable.Creator<OMWiFiStateChangeEvent>()
    {
        public OMWiFiStateChangeEvent createFromParcel(Parcel in)
        {
            return new OMWiFiStateChangeEvent(in);
        }

        public OMWiFiStateChangeEvent[] newArray(int size)
        {
            return new OMWiFiStateChangeEvent[size];
        }
    };
    public OMWiFiStateChangeEvent(int switchStatus, int prevState) {
        mCurrentState = switchStatus;
        mPreviousState = prevState;
    }

    public OMWiFiStateChangeEvent(Parcel in)
    {
        mCurrentState = in.readInt();
        mPreviousState = in.readInt();
    }

    public int getCurrentWiFiState() {return mCurrentState;}
    public int getPreviousWiFiState() {return mPreviousState;}

    public void writeToParcel(Parcel p, int flags)
    {
        // Current goes first and previous second, matching the read order in the Parcel
        // constructor. An event built with (3, 1) writes 3 then 1, and swapping either side would
        // swap the restored states.
        p.writeInt(mCurrentState);
        p.writeInt(mPreviousState);
    }
}
