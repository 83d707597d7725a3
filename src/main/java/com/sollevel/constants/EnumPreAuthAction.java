package com.sollevel.constants;

/**
 * What a pre-authentication policy asks for.
 */
public enum EnumPreAuthAction {
    ASSOCIATE,
    DISCONNECT
}
