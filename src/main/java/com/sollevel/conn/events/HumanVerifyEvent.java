package com.sollevel.conn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

/*
 * HumanVerifyEvent is broadcast with the result of the captcha the user was shown.
 */
public class HumanVerifyEvent extends OMEvent {
	private final OnCaptchaResultCallback.Result mResult;

	public HumanVerifyEvent(OnCaptchaResultCallback.Result result) {
		mResult = result;
	}

	public HumanVerifyEvent(Parcel in) {
		// Reads the ordinal written by writeToParcel; -1 stands for no result.
		int ordinal = in.readInt();
		mResult = ordinal < 0 ? null : OnCaptchaResultCallback.Result.values()[ordinal];
	}

	public OnCaptchaResultCallback.Result getResult() {
		return mResult;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mResult == null ? -1 : mResult.ordinal());
	}

	public static final Parcelable.Creator<HumanVerifyEvent> CREATOR = new Parcelable.Creator<HumanVerifyEvent>() {

		@Override
		public HumanVerifyEvent createFromParcel(Parcel source) {
			return new HumanVerifyEvent(source);
		}

		@Override
		public HumanVerifyEvent[] newArray(int size) {
			return new HumanVerifyEvent[size];
		}
	};
}
