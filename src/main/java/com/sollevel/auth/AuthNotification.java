/*
 * Carries one integer response code produced during authentication and makes it Parcelable, so it
 * can be written to an Android Parcel and rebuilt from one; subclasses can extend it.
 */
package com.sollevel.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class used for notification of messages produced while authenticating
 */
public class AuthNotification implements Parcelable
{
    protected int mResponseCode;

    public AuthNotification(int responseCode)
    {
        mResponseCode = responseCode;
    }

    /**
     * Reads back the single int that writeToParcel writes, so the two must stay in step if more
     * fields are added.
     */
    public AuthNotification(Parcel source)
    {
        mResponseCode = source.readInt();
    }

    public int describeContents()
    {
        return 0;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mResponseCode);
    }

    public static final Parcelable.Creator<AuthNotification> CREATOR =
        new Parcelable.Creator<AuthNotification>()
        {
            public AuthNotification createFromParcel(Parcel source)
            {
                return new AuthNotification(source);
            }

            public AuthNotification[] newArray(int size)
            {
                return new AuthNotification[size];
            }
        };
}
