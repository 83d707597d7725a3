/*
 * Forwards captcha results to EventCenter listeners. The listener carries no state, so its
 * Parcelable form is empty: writeToParcel writes nothing and CREATOR builds a fresh instance,
 * which broadcasts the same way as the original.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.eventcenter.EventCenter;
import com.renberen.captcha.OnCaptchaResultCallback;

/** Receives the captcha result and broadcasts it as a {@link HumanVerifyEvent},
 *  to complete the human authentication.
 *
 */
class CaptchaCallbackListener implements OnCaptchaResultCallback {
    @Override
    public void onCaptchaResult(OnCaptchaResultCallback.Result result) {
        EventCenter.getInstance().broadcast(new HumanVerifyEvent(result));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    /**
     * Lets the callback travel inside a Parcel; a recreated copy behaves the same because there
     * are no fields to restore.
     */
    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR = new Parcelable.Creator<OnCaptchaResultCallback>() {
        public OnCaptchaResultCallback createFromParcel(Parcel in) {
            return new CaptchaCallbackListener();
        }

        public OnCaptchaResultCallback[] newArray(int size) {
            return new OnCaptchaResultCallback[size];
        }
    };
}
