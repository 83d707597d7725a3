package com.sollevel.constants;

/**
 * Authentication methods of a network.
 */
public enum EnumAuthenticationMethod {
    Unknown,
    GIS,
    GC,
    CG,
    PRP1,
    FLT1,
    FLT2,
    FHIS,
    FHIS2,
    DS,
    X8021,
    CUSTOM,
    Other
}
