/*
 * Reports a supplicant state together with an integer error code. It implements Parcelable, so it
 * can be written with writeToParcel and rebuilt by CREATOR through the Parcel constructor, which
 * reads the fields in the same order.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.events.OMEvent;

public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable
{
    private EnumSupplicantState mSupplicantState;
    private int mErrorcode;

    public static final Parcelable.Creator<OMWiFiSupplicantStateEvent> CREATOR = new Parcelable.Creator<OMWiFiSupplicantStateEvent>() {

        public OMWiFiSupplicantStateEvent createFromParcel(Parcel in)
        {
            return new OMWiFiSupplicantStateEvent(in);
        }

        public OMWiFiSupplicantStateEvent[] newArray(int size)
        {
            return new OMWiFiSupplicantStateEvent[size];
        }
    };


    public OMWiFiSupplicantStateEvent(int errorCode , EnumSupplicantState supplicantState)
    {
        mSupplicantState = supplicantState;
        mErrorcode = errorCode;
    }

    public OMWiFiSupplicantStateEvent(Parcel in)
    {
        mErrorcode = in.readInt();
        int ordinal = in.readInt();
        // A negative ordinal maps back to null, mirroring the -1 written for a missing state.
        mSupplicantState = ordinal < 0 ? null : EnumSupplicantState.values()[ordinal];
    }

    public int getErrorCode ()
    {
        return mErrorcode;
    }
    
    public EnumSupplicantState getSupplicantState()
    {
        return mSupplicantState;
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(mErrorcode);
        // The error code goes first, then the state ordinal, in the order the Parcel constructor
        // reads them.
        parcel.writeInt(mSupplicantState != null ? mSupplicantState.ordinal() : -1);
    }
}
