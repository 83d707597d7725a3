/*
 * Lets a user request a password reset by email. onCreate sets the layout, which makes the base
 * activity bind the views, then sets up the toolbar, injects the login service and wires the
 * listeners. Both the keyboard Done action and the send button validate the email, show the
 * progress bar and call the reset request. The request runs on an IO thread; its result shows a
 * toast on the main thread, and success also closes the screen.
 */
package de.pelrenor.hotspotflat.feature.forgot_password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.google.android.material.textfield.TextInputLayout;

import de.pelrenor.hotspotflat.AppUrls;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.feature.login.LoginHelpActivity;
import de.pelrenor.hotspotflat.retrofit.LoginService;
import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;
import de.pelrenor.hotspotflat.retrofit.error.ErrorHandler;
import de.pelrenor.hotspotflat.retrofit.error.ErrorInterface;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPasswordActivity extends BaseActivity {

    @Inject
    LoginService loginService;

    @BindView(R.id.layout_email)
    TextInputLayout mEmailLayout;
    @BindView(R.id.email)
    TextView mEmail;
    @BindView(R.id.send_new_pass)
    Button mNewPasswordButton;
    @BindView(R.id.need_help_tv_forgot_password)
    TextView mNeedHelpTv;
    @BindView(R.id.progress_bar)
    ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before any use of the view fields, since the base class binds them inside
        // setContentView.
        setContentView( R.layout.activity_forgot_password);
        setTitle( getString( R.string.password_recovery));
        setUpToolbar();
        showBackButton();

        ((IPassApplication) getApplication()).getApplicationComponent().inject( this);

        // Listeners are attached after injection, so a reset can only start once loginService is
        // set.
        mEmail.setOnEditorActionListener((v, actionId, event) -> onEmailEditorAction(v, actionId, event));
        mNewPasswordButton.setOnClickListener(v -> onSendNewPasswordClicked(v));
        mNeedHelpTv.setOnClickListener(v -> onNeedHelpClicked(v));
    }

    private boolean onEmailEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action with a valid email is handled and consumed; any other action
        // returns false so the editor keeps its default behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE && validateEmail()) {
            setLoading(true);
            resetPassword();
            // The keyboard is hidden only on this path; the button path leaves it as it is.
            hideKeyboard();
            return true;
        }
        return false;
    }

    private void onSendNewPasswordClicked(View view) {
        if (validateEmail()) {
            setLoading(true);
            resetPassword();
        }
    }

    private void onNeedHelpClicked(View view) {
        startActivity(new Intent(ForgotPasswordActivity.this, LoginHelpActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up button, enabled by showBackButton, acts like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void resetPassword() {

        // The email is read again at send time and the fixed reset URL is passed with it.
        loginService.resetPassword(mEmail.getText().toString(), AppUrls.RESET_PASSWORD_URL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandler<>(new ErrorInterface<String>() {
                    @Override
                    public void handleError(ErrorBody errorBody) {
                        // Loading is turned off on error too, so the progress bar does not stay
                        // visible after a failed request.
                        setLoading(false);
                        Toast.makeText(ForgotPasswordActivity.this, errorBody.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void handleSuccess(ResponseBody<String> result) {
                        setLoading(false);
                        Toast.makeText(ForgotPasswordActivity.this, result.getResult(), Toast.LENGTH_SHORT).show();
                        // On success the activity closes right after the toast is shown.
                        finish();
                    }
                }));
    }

    private boolean validateEmail() {

        // The old error is cleared first, so the check below sees only the result of this
        // validation.
        mEmailLayout.setError(null);
        String email = mEmail.getText().toString();

        // For example, the text abc does not match the email pattern, so the error is set and the
        // method returns false.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLayout.setError(getString(R.string.error_email));
        }
        // The layout's error state is the validation result: null means the input passed.
        return mEmailLayout.getError() == null;
    }

    public static Intent newIntent(final Context context) {
        return new Intent(context, ForgotPasswordActivity.class);
    }

    protected void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void setLoading(boolean loading) {
        // The progress field is null after unbinding, so a late result does not touch the view.
        if (mProgress == null) return;
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // Needs both a focused view, for its window token, and the input method service.
        if (focusedView != null && imm != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
