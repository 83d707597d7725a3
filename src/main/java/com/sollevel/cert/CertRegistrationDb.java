package com.sollevel.cert;

import android.content.Context;

/**
 * Database of the certificates registered (installed) with the system, kept apart from the
 * certificate database.
 */
public class CertRegistrationDb extends CertificateDb {

    public CertRegistrationDb(Context context, CertDbFactory.CM_DB_VERSION version) {
        super(context, version, "cert_registration.db");
    }
}
