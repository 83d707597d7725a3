package com.sollevel.data.eap;

/**
 * Identity format of the EAP outer tunnel and where its identity comes from. A user-specified
 * identity is kept as given; a defined-source one is kept in NAI form.
 */
public class OuterTunnelFormat extends Format {

    private final CredentialType mCredentialType;

    public OuterTunnelFormat(CredentialType credentialType, String format) {
        mCredentialType = credentialType;
        mValue = (credentialType == CredentialType.USER_SPECIFIED) ? format : normalizeToNaiFormat(format);
    }

    public CredentialType getCredentialType() {
        return mCredentialType;
    }
}
