/*
 * Defines CNC job states and acknowledgement types (message or job) as enums.
 */
package com.sollevel.constants;

/**
 * Enumerations for CNC
 *
 */
public class CncEnumeration {
	
	public enum EnumCncJobState {
		ASSIGNED,
		IN_PROGRESS,
		COMPLETED        
	}

    public enum EnumCncAcknowledgementType {
        message,
        job
    }
}
