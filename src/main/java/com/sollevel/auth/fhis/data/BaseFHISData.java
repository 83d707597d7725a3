package com.sollevel.auth.fhis.data;

/**
 * Base type of the FHIS configuration data handed from the lookup to the authentication.
 */
public abstract class BaseFHISData
{
}
