package com.sollevel.data.eap;

/**
 * Identity format of the EAP inner tunnel, e.g. "<Prefix>/Username@Domain", kept in NAI form.
 */
public class InnerTunnelFormat extends Format {

    public InnerTunnelFormat(String format) {
        mValue = normalizeToNaiFormat(format);
    }
}
