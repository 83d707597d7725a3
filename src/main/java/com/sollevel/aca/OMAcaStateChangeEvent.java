/*
 * Event published through EventCenter to report a change in ACA state, along with a diagnostic
 * payload and a credential type, all stored exactly as passed. AcaController reacts only to
 * aca_reissue_success, which clears its failure list.
 */
package com.sollevel.aca;

import com.sollevel.constants.EnumCredentialType;
import com.sollevel.events.OMEvent;

public class OMAcaStateChangeEvent extends OMEvent {
	
	public enum AcaStateType {
		aca_success,
		aca_deactivated,
		aca_user_suspended_deactivated,
		reverted_to_manual_assigned,
		aca_reissue_success;
	}
	
	private AcaStateType mAcaState;
	private EnumCredentialType mCredType;
	private AcaMigrationDiagPayload mPayload;

	/**
	 * No argument is checked, so the payload and credential type may be null for states that have
	 * none.
	 */
	public OMAcaStateChangeEvent(AcaStateType StateType, AcaMigrationDiagPayload payload, EnumCredentialType credentialType) {
		mPayload = payload;
		mAcaState = StateType;
		mCredType = credentialType;
	}
	
	

	public AcaStateType getAcaState()
	{
		return mAcaState;
	}



	public EnumCredentialType getCredType() {
		return mCredType;
	}



	public AcaMigrationDiagPayload getPayload()
	{
		return mPayload;
	}
}
