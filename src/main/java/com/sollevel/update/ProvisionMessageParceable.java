/*
 * Carries a provisioning operation state and result through a Parcel by storing each enum as its
 * ordinal. writeToParcel writes the state and then the result, and the Parcel constructor reads
 * them back in that same order, looking each ordinal up in values(), so both sides must share the
 * same enum declarations.
 */
package com.sollevel.update;

import android.os.Parcel;
import android.os.Parcelable;

public class ProvisionMessageParceable implements Parcelable
{
	public static final Parcelable.Creator<ProvisionMessageParceable> CREATOR
								= new Parcelable.Creator<ProvisionMessageParceable>()
	{
		@Override
		public ProvisionMessageParceable createFromParcel(Parcel parcel)
		{
			return new ProvisionMessageParceable(parcel);
		}

		@Override
		public ProvisionMessageParceable[] newArray(int size) {
			return new ProvisionMessageParceable[size];
		}
	};

	private ProvisionManager.ProvisionOperationState mProvisionOperationState;
	private ProvisionManager.ProvisionResult mProvisionResult;

	public ProvisionMessageParceable(ProvisionManager.ProvisionOperationState operationState, ProvisionManager.ProvisionResult result)
	{
		mProvisionOperationState = operationState;
		mProvisionResult = result;
	}

	public ProvisionMessageParceable(Parcel parcel)
	{
		// The state is read first to match the write order; an ordinal outside values() throws
		// ArrayIndexOutOfBoundsException.
		mProvisionOperationState = ProvisionManager.ProvisionOperationState.values()[parcel.readInt()];
		mProvisionResult = ProvisionManager.ProvisionResult.values()[parcel.readInt()];
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	public ProvisionManager.ProvisionOperationState getOperationState()
	{
		return mProvisionOperationState;
	}

	public ProvisionManager.ProvisionResult getResult()
	{
		return mProvisionResult;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// A null field writes no int at all.
		if (mProvisionOperationState != null)
		{
			parcel.writeInt(mProvisionOperationState.ordinal());
		}

		if (mProvisionResult != null)
		{
			parcel.writeInt(mProvisionResult.ordinal());
		}
	}
}
