/*
 * Runs one login attempt shared by the login screens. login checks the fine-location permission
 * and either starts at once or asks for it. startLogin calls the subclass hook onPermissionGranted
 * and keeps the Subscription that createSubscription returns, so onDestroy can cancel it. The
 * subclass subscribes loginSubscriber to its call: an error or an empty result shows a toast and
 * calls onLoginFailed, while a returned user goes to onLoggedIn. onLoggedIn saves the user and the
 * login flags, then opens the next screen and finishes the host.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.hypertrack.hyperlog.HyperLog;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.tutorial.TutorialActivity;
import de.pelrenor.hotspotflat.model.User;
import de.pelrenor.hotspotflat.retrofit.LoginService;
import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;
import de.pelrenor.hotspotflat.retrofit.error.ErrorHandler;
import de.pelrenor.hotspotflat.retrofit.error.ErrorInterface;

import javax.inject.Inject;

import rx.Observer;
import rx.Subscription;

/**
 * Common part of the login screens: the subclass makes the login call in createSubscription, this
 * class asks for the location permission first, and on a reply stores the user and opens the
 * tutorial or, once onboarding is done, the main screen.
 */
public abstract class AbstractLoginFragment extends BaseFragment {

    /**
     * Request code matched in onRequestPermissionsResult; results for other codes reach only
     * super.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 100;

    @Inject
    LoginService loginService;

    private Subscription loginSubscription;

    /**
     * An Observer rather than a Subscriber, so every login can subscribe it again.
     */
    final Observer<ResponseBody<User>> loginSubscriber = new ErrorHandler<>(new ErrorInterface<User>() {
        @Override
        public void handleError(ErrorBody errorBody) {
            // The message of the error body is both logged and shown to the user.
            HyperLog.e(getLogTag(), "Login failed: " + errorBody.getMessage());
            // The fragment may be detached when the reply arrives; getContext is then null and the
            // toast is skipped, but onLoginFailed still runs.
            if (getContext() != null) {
                Toast.makeText(getContext(), errorBody.getMessage(), Toast.LENGTH_LONG).show();
            }
            onLoginFailed();
        }

        @Override
        public void handleSuccess(ResponseBody<User> result) {
            // A reply without a user counts as a failure: a body whose result is null gets the
            // generic unable_to_log_in text instead of a server message.
            if (result == null || result.getResult() == null) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.unable_to_log_in, Toast.LENGTH_LONG).show();
                }
                onLoginFailed();
                return;
            }
            onLoggedIn(result.getResult());
        }
    });

    abstract String getLogTag();

    abstract int getLayoutId();

    abstract void onPermissionGranted();

    abstract void onLoginFailed();

    abstract void onScreenResumed();

    abstract Subscription createSubscription();

    @Override
    public void onAttach(Context context) {
        // Injection on attach happens before onCreateView and onResume, so loginService is set by
        // the time any subclass hook runs; the cast needs this app's application class.
        super.onAttach(context);
        ((IPassApplication) context.getApplicationContext()).getApplicationComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hook runs on every resume, not only the first.
        onScreenResumed();
    }

    @Override
    public void onDestroy() {
        // Only the latest login is held; cancelling it keeps its reply from reaching
        // loginSubscriber after the fragment is destroyed.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Starts the login once the location permission, which finding hotspots needs, is granted.
     */
    void login() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLogin();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults, which Android gives when the request is interrupted, is
            // handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLogin();
            } else {
                onLoginFailed();
            }
        }
    }

    private void startLogin() {
        // The subclass hook runs before createSubscription, in the same call.
        onPermissionGranted();
        loginSubscription = createSubscription();
    }

    private void onLoggedIn(User user) {
        AppSettings settings = IPassApplication.getSharedPref();
        // User and flags are written before the activity check, so a login that finishes after the
        // host is gone still leaves the session saved.
        IPassApplication.getDataManager().saveCurrentUser(user);
        settings.setLoggedIn(true);
        settings.setLoggedUserIpassKey(user.getIpassKeyEmail());

        if (getActivity() == null) {
            return;
        }
        Intent intent;
        // A first login leads to the tutorial; once onboarding is completed, the user goes
        // straight to MainActivity.
        if (settings.isOnboardingCompleted()) {
            intent = MainActivity.newIntent(getActivity().getApplicationContext());
        } else {
            intent = new Intent(getActivity().getApplicationContext(), TutorialActivity.class);
        }
        startActivity(intent);
        // Finishing the host takes the login screen off the back stack.
        getActivity().finish();
    }
}
