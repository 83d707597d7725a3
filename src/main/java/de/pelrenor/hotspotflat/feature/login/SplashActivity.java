/*
 * Splash screen that decides where the app starts. onCreate keeps notification ids from the launch
 * extras and fetches the advertising id in the background; onStart waits two seconds and then
 * routes. A logged-in user goes to MainActivity with those ids, or to TutorialActivity if
 * onboarding is unfinished. A logged-out user goes to LoginActivity; when online, a user reference
 * key is first looked up, from the Play install referrer on the first open and from a Branch
 * session otherwise.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.hypertrack.hyperlog.HyperLog;
import com.sollevel.net.http.NetworkUtils;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.tutorial.TutorialActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SplashActivity extends BaseActivity {

    private static final String logTag = SplashActivity.class.getSimpleName();
    /**
     * Created only on the first open by checkInstallReferrer; handleInstallReferrer and the
     * connection callbacks read from it.
     */
    private InstallReferrerClient installReferrerClient;
    /**
     * Both come from the launch extras in onCreate and are forwarded to MainActivity. Each is null
     * when its extra is absent.
     */
    private String messageType;
    private String messageId;
    private AppSettings sharedPref;

    /**
     * Errors from the delay timer are only logged, so no navigation happens on that path.
     */
    private final Action1<Throwable> errorHandler = throwable -> {HyperLog.d("recentCon", "error");};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = IPassApplication.getSharedPref();

        setContentView(R.layout.activity_splash);

       // Bundle.getString gives null when a key holds a non-String value. Keys other than
       // messageID and messageType are ignored.
       if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                if (key.equals("messageID")) {
                    messageId = value;
                } else if (key.equals("messageType")) {
                    messageType = value;
                }

            }
        }
        fetchAdvertisingId();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets initBranchSession use the new link data, while the message ids
        // stay those read in onCreate.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer is bound to the lifecycle and ends at the matching stop, so leaving within two
        // seconds cancels navigation. Each onStart starts a fresh two-second wait.
        Observable.timer(2L, TimeUnit.SECONDS).
                observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(tick -> {
            navigateAfterDelay(tick);
        }, errorHandler);
    }

    private void fetchAdvertisingId() {
        // The lookup runs only while no id is stored. A failed lookup is ignored, so the id stays
        // empty and is tried again on the next launch.
        if (sharedPref != null && TextUtils.isEmpty(sharedPref.getDeviceAdId())) {
            // getAdvertisingId blocks, so it runs on the io scheduler and the result is saved on
            // the main thread.
            Observable.fromCallable(this::getAdvertisingId).subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).subscribe(this::saveAdvertisingId,
                    (error) -> {
                        // Error retrieving advertising id
                    });
        } else if (sharedPref == null) {
            Toast.makeText(this, "SHARED PREF NULL", Toast.LENGTH_LONG).show();
        }
    }

    class BranchInitListener implements Branch.BranchReferralInitListener {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            // A successful init without a "token" entry throws JSONException, so null is stored
            // and any earlier key is cleared. Either way LoginActivity starts afterwards.
            if (error == null) {
                String referenceKey = null;
                try {
                    referenceKey = referringParams.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sharedPref.setUserReferenceKey(referenceKey);
            } else {
                HyperLog.i(BranchInitListener.class.getSimpleName(), error.getMessage());
            }

            startActivity(LoginActivity.newIntent(getApplicationContext()));
        }
    }

    private void initBranchSession() {
        Branch branch = Branch.getInstance();
        // The intent's data URI, kept current by onNewIntent, is handed to Branch together with
        // this activity.
        branch.initSession(new BranchInitListener(), this.getIntent().getData(), this);
    }

    /**
     * Routes on the referrer's token. For "token=abc&utm_source=x" the key "abc" is stored and
     * LoginActivity opens directly; a referrer without a token falls back to a Branch session.
     */
    private void handleInstallReferrer() throws RemoteException {
        ReferrerDetails response = installReferrerClient.getInstallReferrer();
        String referrerUrl = response.getInstallReferrer();

        Map<String, String> referrerParams = parseReferrerParams(referrerUrl);
        String userReferenceKey = referrerParams.get("token");


        // The check is only for null, so "token=" stores an empty key, because split("=", 2)
        // yields ["token", ""].
        if (userReferenceKey != null)  {


            sharedPref.setUserReferenceKey(referrerParams.get("token"));


            startActivity(LoginActivity.newIntent(getApplicationContext()));
        } else {

            initBranchSession();
        }
    }

    private void checkInstallReferrer() {
        // Only the first open reads the install referrer. The first-open flag is cleared and the
        // key reset before connecting, so a later launch goes straight to Branch even if this
        // connection never answers.
        if (!sharedPref.isFirstOpen()) {
            initBranchSession();
        } else {
            sharedPref.setUserReferenceKey(null);
            sharedPref.setIsFirstOpen(false);

            installReferrerClient = InstallReferrerClient.newBuilder(this).build();
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Every non-OK result falls back to Branch. On a successful read the
                    // connection is closed and return skips the second close below. A
                    // RemoteException instead breaks out, starts Branch and closes at the end.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                handleInstallReferrer();

                                // The connection is closed here after a successful read.
                                installReferrerClient.endConnection();
                                return;
                            } catch (RemoteException e) {

                                initBranchSession();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            initBranchSession();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            initBranchSession();
                            break;
                        default:
                            initBranchSession();
                            break;
                    }
                    installReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                    // A lost connection also falls back to a Branch session.
                    initBranchSession();
                }
            });
        }
    }

    private String getAdvertisingId() throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(SplashActivity.this).getId();
    }

    private void saveAdvertisingId(String advertisingId) {
        sharedPref.setDeviceAdId(advertisingId);
    }

    /**
     * The tick value is unused. A user who is not logged in, or has no current user, is sent to
     * login; otherwise onboarding decides between main and tutorial.
     */
    private void navigateAfterDelay(Long tick) {
        Intent intent;
        if (!sharedPref.isLoggedIn() || IPassApplication.getDataManager().getCurrentUser() == null) {
            // When online, the referrer or Branch path starts LoginActivity itself when it
            // completes, so this method returns. When offline, LoginActivity opens at once with no
            // key lookup.
            if (NetworkUtils.isNetworkAvailable(this)) {
                checkInstallReferrer();
                return;
            } else {

                intent = LoginActivity.newIntent(getApplicationContext());
            }
        } else if (sharedPref.isOnboardingCompleted()) {

            intent = MainActivity.newIntent(getApplicationContext());
            intent.putExtra("NOTIFICATION_SCREEN_KEY", messageType);
            intent.putExtra("NOTIFICATION_MESSAGE_KEY", messageId);
        } else {

            intent = new Intent(getApplicationContext(), TutorialActivity.class);
        }

        startActivity(intent);
    }

    /**
     * Decodes the whole string first, then splits on "&" and "=". For example
     * "token=abc&utm_source=x" gives {token=abc, utm_source=x}. "a=b=c" gives key a the value
     * "b=c", an entry like "flag" is dropped, a repeated key keeps its last value, and a null
     * referrer is logged and gives an empty map.
     */
    private static Map<String, String> parseReferrerParams(String referrer) {
        Map<String, String> referrerParams = new HashMap<>();

        try {
            // Decoding before splitting turns escaped separators into real ones: "token=a%26b"
            // becomes "token=a&b", giving token "a" and dropping "b". A "+" becomes a space.
            String decodedReferrer = URLDecoder.decode(referrer, StandardCharsets.UTF_8.name());
            String[] params = decodedReferrer.split("&");

            for (String param : params) {
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    referrerParams.put(keyValue[0], keyValue[1]);
                }
            }
        } catch (Exception e) {

            // A malformed escape such as a trailing "%" also lands here before any entry is
            // stored, so the map is empty.
            HyperLog.e(logTag, "Could not parse referrer data.", e);
        }

        return referrerParams;
    }
}
