/*
 * Wraps one AuthNotification and can be written to and rebuilt from a Parcel. writeToParcel writes
 * the notification as a single parcelable, and the Parcel constructor reads it back, so the two
 * must keep the same order. CREATOR is the entry point Android uses to rebuild instances.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.AuthNotification;

public class OMAuthenticatorEvent extends OMEvent {
	private AuthNotification mAuthNotification;
	
	public OMAuthenticatorEvent(AuthNotification authNotification) {
		this.mAuthNotification = authNotification;
	}
	
	public OMAuthenticatorEvent(Parcel in) {
		// The class loader of AuthNotification lets the parcel create that class while reading.
		mAuthNotification = in.readParcelable(AuthNotification.class.getClassLoader());
	}

	public AuthNotification getAuthNotification() {
		return mAuthNotification;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null notification is written as null, so the reader stays in step.
		dest.writeParcelable(mAuthNotification, flags);
	}

	public static final Parcelable.Creator<OMAuthenticatorEvent> CREATOR
			= new Parcelable.Creator<OMAuthenticatorEvent>() {
		public OMAuthenticatorEvent createFromParcel(Parcel in) {
			return new OMAuthenticatorEvent(in);
		}

		public OMAuthenticatorEvent[] newArray(int size) {
			return new OMAuthenticatorEvent[size];
		}
	};
}
