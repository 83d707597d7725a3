/*
 * Carries a captcha result out of CaptchaActivity through the launch intent. It writes no parcel
 * data and the creator builds a fresh instance, so nothing crosses the parcel; the receiving side
 * just broadcasts each result as a CaptchaResultEvent on the shared EventCenter.
 */
package com.renberen.captcha;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.flt2.events.CaptchaResultEvent;
import com.sollevel.eventcenter.EventCenter;

class CaptchaCallbackListener implements OnCaptchaResultCallback{
    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int i) {} // nothing to write

    /**
     * Parcelable requires this creator so getParcelableExtra can rebuild the listener from the
     * intent.
     */
    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR
            = new Parcelable.Creator<OnCaptchaResultCallback>() {
        public OnCaptchaResultCallback createFromParcel(Parcel in) {
            return new CaptchaCallbackListener();
        }

        public OnCaptchaResultCallback[] newArray(int size) {
            return new OnCaptchaResultCallback[size];
        }
    };

    @Override
    public void onCaptchaResult(Result result) {
        // The activity's result reaches other parts of the app through this broadcast.
        EventCenter.getInstance().broadcast(new CaptchaResultEvent(result));
    }
}
