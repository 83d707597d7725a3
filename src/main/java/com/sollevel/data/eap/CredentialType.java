package com.sollevel.data.eap;

/**
 * Where the identity of an EAP outer tunnel comes from: a fixed value that the directory gives
 * (USER_SPECIFIED) or a pattern filled from the user's credentials (DEFINED_SOURCE).
 */
public enum CredentialType {
    DEFINED_SOURCE,
    USER_SPECIFIED
}
