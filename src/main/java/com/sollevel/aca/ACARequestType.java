package com.sollevel.aca;

/**
 * The kinds of request sent to the ACA server. Undefined is what a diag payload holds until a
 * request type is set.
 */
public enum ACARequestType
{
    Undefined,
    AcaCredRequest,
    AcaCredReissueRequest,
    SendEmail,
    RsUserRetry
}
