package com.fendatro.smartconnect;

/**
 * Registered with AmiPassValidator by a caller that wants to follow an AmiPass validation.
 */
public interface AmiPassValidationCallback {
}
