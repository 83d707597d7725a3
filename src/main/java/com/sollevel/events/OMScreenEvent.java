/*
 * Reports whether the screen is on. Unlike the base event, it writes that state to a Parcel and
 * can be rebuilt from one through CREATOR.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * OMScreenEvent is posted when screen ON or OFF
 */
public class OMScreenEvent extends OMEvent {
	private boolean mIsScreenOn;

	public OMScreenEvent(boolean isScreenOn) {
		mIsScreenOn = isScreenOn;
	}

	/**
	 * Reads back the int that writeToParcel wrote: 1 gives true and any other value gives false.
	 */
	public OMScreenEvent(Parcel in) {
		mIsScreenOn = (in.readInt() == 1);
	}

	public boolean isScreenOn() {
		return mIsScreenOn;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIsScreenOn ? 1 : 0);
	}

	public static final Parcelable.Creator<OMScreenEvent> CREATOR = new Parcelable.Creator<OMScreenEvent>() {

		@Override
		public OMScreenEvent createFromParcel(Parcel source) {
			return new OMScreenEvent(source);
		}

		@Override
		public OMScreenEvent[] newArray(int size) {
			return new OMScreenEvent[size];
		}
	};
}
