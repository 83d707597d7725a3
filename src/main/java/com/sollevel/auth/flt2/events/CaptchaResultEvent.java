/*
 * Carries the user's captcha result as an OMEvent that can cross a Parcel. The result travels as
 * its enum name, and a null result is written as a null string and read back as null.
 */
package com.sollevel.auth.flt2.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.renberen.captcha.OnCaptchaResultCallback;
import com.sollevel.events.OMEvent;

/**
 * Broadcast with the result the user gave on the captcha page.
 */
public class CaptchaResultEvent extends OMEvent
{
    private final OnCaptchaResultCallback.Result mResult;

    public CaptchaResultEvent(OnCaptchaResultCallback.Result result)
    {
        mResult = result;
    }

    public CaptchaResultEvent(Parcel in)
    {
        String name = in.readString();
        // valueOf throws IllegalArgumentException if the string read matches no Result constant.
        mResult = name == null ? null : OnCaptchaResultCallback.Result.valueOf(name);
    }

    public OnCaptchaResultCallback.Result getResult()
    {
        return mResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mResult == null ? null : mResult.name());
    }

    /**
     * Android's Parcelable unmarshalling looks up this static CREATOR field to rebuild the event
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<CaptchaResultEvent> CREATOR = new Parcelable.Creator<CaptchaResultEvent>()
    {
        @Override
        public CaptchaResultEvent createFromParcel(Parcel source)
        {
            return new CaptchaResultEvent(source);
        }

        @Override
        public CaptchaResultEvent[] newArray(int size)
        {
            return new CaptchaResultEvent[size];
        }
    };
}
