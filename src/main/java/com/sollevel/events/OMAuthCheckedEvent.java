/*
 * Holds the outcome of a credential check as three independent flags: whether a check ran, whether
 * it was a late check, and whether the credential was valid.
 */
package com.sollevel.events;

/**
 * {@link OMAuthCheckedEvent} event used to hold the result of credential check
 *
 */
public class OMAuthCheckedEvent extends OMAccountEvent {

	/**
	 * These fields are package-private and not final, so same-package code can change them after
	 * construction.
	 */
	boolean mCredentialsChecked;
	boolean mIsLateCheck;
	boolean mIsValidCredential;

	public OMAuthCheckedEvent(boolean credChecked, boolean isLateCheck, boolean validCred) {
		mCredentialsChecked = credChecked;
		mIsLateCheck = isLateCheck;
		mIsValidCredential = validCred;
	}

	public boolean isCredentialsChecked() {
		return mCredentialsChecked;
	}

	public boolean isLateCredentialscheck() {
		return mIsLateCheck;
	}

	public boolean isValidCredential() {
		return mIsValidCredential;
	}
}
