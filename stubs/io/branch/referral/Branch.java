// Stands in for Branch's link service (io.branch.referral.Branch), which resolves the link that
// opened the app on Branch's servers, can't be had here and will not start without a branch_key.
// A plain stand-in with the members the app calls: a session hands the listener the parameters of
// the link that opened the app (its query, e.g. ...?token=KEY gives {"token": "KEY"}), or none.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Branch {

    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The instance that getAutoInstance made, or null before it. */
    public static Branch getInstance() {
        return instance;
    }

    /** Answers the listener on the main thread, as a session does once the link is resolved. */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        Map<String, String> params = new LinkedHashMap<>();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                params.put(name, data.getQueryParameter(name));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(new JSONObject(params), null));
        return true;
    }
}
