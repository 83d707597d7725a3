/*
 * Immutable event reporting one activation's outcome: the activation mode, whether it succeeded
 * and whether it was bundled, all fixed at construction.
 */
package com.sollevel.events;

import com.sollevel.constants.ActivationMode;

public class OMActivationEvent extends OMProfileChangeEvent {
	private final ActivationMode mType;
	private final boolean mResult;
	private final boolean mIsBundled;
	
	public OMActivationEvent(ActivationMode type, boolean result, boolean isBundled) {
		mType = type;
		mResult = result;
		mIsBundled = isBundled;
	}

	public boolean getResult() {
		return mResult;
	}
	public ActivationMode getType() {
		return mType;
	}
	public boolean isBundle(){
		return mIsBundled;
	}

}
