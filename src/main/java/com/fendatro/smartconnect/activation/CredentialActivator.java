/*
 * An Activator that hands the job, the config kept from construction and the caller's handler to
 * an ActivationManager taken from the application context. Results come back only as handler
 * messages.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.cnc.job.ActivationJob;
import com.sollevel.util.Log;

class CredentialActivator implements Activator {

    private final ActivationConfig config;
    private final ActivationManager activationManager;
    private final static String TAG = "SMCCredentialActivation";

    CredentialActivator(ActivationConfig config) throws SMCException {
        this.config = config;
        Context context = SolleVel.getApplicationContext();
        activationManager = ActivationManager.getInstance(context);
    }

    @Override
    public boolean activate(Handler handler, ActivationJob job) {
        Log.v(TAG, "Starting credential activation");
        activationManager.activateCredential(job, config, handler);
        // Returns true whatever activateCredential does; ActivationController ignores this value.
        return true;
    }
}
