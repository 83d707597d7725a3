/*
 * Starts credential activation through the smartconnect ActivationController and passes its
 * outcome to the app as a local broadcast. activate checks a login@domain username and a password,
 * then either starts activation with an ActivationCallback or suspends SolleVel. The callback
 * turns each listener event into an "Activation.result" Intent whose "result" extra is 2 for
 * progress, 1 for success and -1 for failure.
 */
package app.activation2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.activation.ActivationController;
import com.fendatro.smartconnect.activation.ActivationConfig;

import javax.inject.Inject;

public class ActivationService {

    @Inject
    ActivationService(Context context) {
        this.context = context;
    }

    private static class ActivationCallback implements ActivationController.ActivationListener {
        ActivationCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPostProgress() {
            HyperLog.i("ActManagService", "Activation onPostProgress received");
            sendResult(2, 0, "");
        }

        @Override
        public void onFail(final int code, final String errorMessage) {
            HyperLog.i("ActManagService", "Activation onFail received "
                    + " code:" + code
                    + " Error:" + (errorMessage != null ? (errorMessage) : "")
            );
            sendResult(-1, code, errorMessage);
        }

        @Override
        public void onSuccess() {
            HyperLog.i("ActManagService", "Activation onSuccess received");
            sendResult(1, 0, "");
        }

        /**
         * Sent through LocalBroadcastManager, so only receivers in this process get it; "error"
         * and "error_msg" hold the failure code and message, and are 0 and empty for progress and
         * success.
         */
        private void sendResult(int result, int code, String errorMessage) {
            Intent intent = new Intent("Activation.result")
                    .putExtra("result", result)
                    .putExtra("error", code)
                    .putExtra("error_msg", errorMessage);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        private final Context context;
    }

    public void activate(String username, String password) throws SMCException {
        HyperLog.i("ActManagService", "activate via credentials");
        // "user@" splits into one part, because trailing empty strings are dropped, and goes to
        // the suspend branch. "@domain" passes with an empty login.
        if (!TextUtils.isEmpty(username) && username.split("[@]").length > 1 && !TextUtils.isEmpty(password)) {
            // username is expected in the form login@domain
            String[] fragments = username.split("[@]");
            String login = fragments[0];
            // Only the first two parts are used, so "a@b@c" gives login "a" and domain "b".
            String domain = fragments[1];
            ActivationController activation = new ActivationController(new ActivationConfig(login, password, domain));
            // If SolleVel is already activated, the controller is built but not started, and no
            // broadcast is sent.
            if (!SolleVel.isActivated()) {
                activation.activate(new ActivationCallback(context));
            }
        } else {
            SolleVel.suspend();
        }
    }

    private Context context;

}
