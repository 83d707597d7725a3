package com.sollevel.themis.consts;

/**
 * Whether the Themis (Kronos) service tells the client to use it; the names are the values the
 * server sends.
 */
public enum EnumKronosState
{
    use,
    doNotUse
}
