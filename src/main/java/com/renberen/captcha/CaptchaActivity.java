/*
 * Shows a plus/minus math captcha and reports SUCCESS, FAILED or TIMEOUT to a Parcelable callback
 * taken from the launch intent. onCreate reads the extras, builds the first captcha, wires the
 * Done key and the buttons, then starts a five-minute timer. A wrong answer gets a fresh captcha
 * until the attempt limit is reached. The timer, the close button and onDestroy share the
 * resultSent flag, so a teardown after a reported result sends no extra FAILED.
 */
package com.renberen.captcha;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollevel.R;
import com.sollevel.util.Log;

/**
 * Captcha activity
 */
public class CaptchaActivity extends Activity {
    private static String LOG_TAG = "SMC.CaptchaActivity";
    public static String CALLBACK_EXTRA = "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
    public static String MAX_RETRY_EXTRA = "com.renberen.captcha.EXTRA_MAXRETRY";
    public static String NETWORK_NAME_EXTRA = "com.renberen.captcha.EXTRA_NETWORKNAME";

    private ImageView captchaImage;
    private EditText inputField;
    private ImageView refreshButton;
    private ImageView doneButton;
    private ImageView closeButton;
    private TextView errorText;

    private MathCaptcha captcha;
    private CaptchaCountdownTimer countdownTimer;
    /**
     * Attempt ceiling in submitAnswer, and the default for maxRetry when the intent has no retry
     * extra.
     */
    private int maxAttempts = 5;
    /**
     * Wrong answers at or below this count get an error message and a new captcha.
     */
    private int maxRetry;
    /**
     * Starts at 1 and grows by one on each wrong answer.
     */
    private int attempts = 1;
    /**
     * Set once a callback result goes out; destroy reads it so it does not report FAILED after
     * another result.
     */
    private boolean resultSent = false;


    /**
     * Only expiry matters: ticks are ignored, and onFinish reports TIMEOUT and closes the
     * activity.
     */
    private class CaptchaCountdownTimer extends CountDownTimer {
        private OnCaptchaResultCallback callback;

        private CaptchaCountdownTimer(long millisInFuture,long countDownInterval, OnCaptchaResultCallback resultCallback)
        {
            super(millisInFuture, countDownInterval);
            callback = resultCallback;
        }

        @Override
        public void onTick(long l) {}

        /**
         * Called from onDestroy. It reports FAILED only when no result was sent yet, then cancels
         * so onFinish cannot fire after teardown.
         */
        private void destroy() {
            if (callback != null && !resultSent) {
                Log.i(LOG_TAG, "captcha destroyed, sending failed result");
                callback.onCaptchaResult(OnCaptchaResultCallback.Result.FAILED);
            }
            cancel();
        }

        @Override
        public void onFinish() {
            if (callback != null)
            {
                callback.onCaptchaResult(OnCaptchaResultCallback.Result.TIMEOUT);
                CaptchaActivity.this.resultSent = true;
            }
            Log.i(LOG_TAG, "captcha timeout, finishing activity");
            // CountDownTimer has no finish method, so this resolves to the enclosing activity's
            // finish.
            finish();
        }
    }

    /**
     * Block back button click
     */
    @Override
    public void onBackPressed() { }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.captcha_view);

        captchaImage = findViewById(R.id.imageView1);
        doneButton = findViewById(R.id.buttonDone);
        closeButton = findViewById(R.id.buttonClose);

        errorText = findViewById(R.id.errorTextView);
        inputField = findViewById(R.id.inputTextView1);
        refreshButton = findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCaptcha();
            }
        });

        setTitle(R.string.captcha);

        Intent intent = getIntent();
        String netName = intent.getStringExtra(NETWORK_NAME_EXTRA);
        TextView descriptionText = findViewById(R.id.text_description);
        // The network name fills the description's format argument, and a missing name becomes an
        // empty string.
        descriptionText.setText(String.format(getString(R.string.captcha_description), netName == null ? "" : netName));

        // May be null when the extra is absent, and every reporting path checks for null first.
        final OnCaptchaResultCallback callback = intent.getParcelableExtra(CALLBACK_EXTRA);
        // Without the extra, maxRetry equals maxAttempts, which is 5.
        maxRetry = intent.getIntExtra(MAX_RETRY_EXTRA, maxAttempts);
        // Builds the first captcha before any listener can call submitAnswer, which reads
        // this.captcha.
        refreshCaptcha();

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME Done action is consumed; other actions return false so the system
                // handles them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textView == inputField) {
                        submitAnswer(callback);
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG_TAG, "user clicked (Close)");
                hideKeyboard();
                if (callback != null) {
                    // Cancelling first keeps the timer from later sending TIMEOUT as well.
                    CaptchaActivity.this.countdownTimer.cancel();
                    callback.onCaptchaResult(OnCaptchaResultCallback.Result.FAILED);
                    // Marks the result as sent so onDestroy does not report FAILED again.
                    CaptchaActivity.this.resultSent = true;
                }
                finish();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAnswer(callback);
                hideKeyboard();
            }
        });

        // Five minutes is 300000 ms; the 20-second interval has no effect because onTick is empty.
        countdownTimer = new CaptchaCountdownTimer(1000 * 60 * 5, 1000 * 20, callback);
        countdownTimer.start();
    }

    /**
     * With the defaults (maxRetry 5, maxAttempts 5), each wrong answer refreshes while attempts is
     * at most 5, then increments it. The fourth wrong answer raises attempts from 4 to 5, which
     * meets maxAttempts and yields FAILED. A correct answer yields SUCCESS at any point.
     */
    private void submitAnswer(OnCaptchaResultCallback callback) {
        String text = this.inputField.getText().toString();
        boolean result = captcha.checkAnswer(text);
        Log.i(LOG_TAG, "user input answer is " + text);
        // The input is cleared and the question replaced, so the next try is checked against the
        // new captcha.
        if (!result && this.attempts <= this.maxRetry) {
            errorText.setVisibility(View.VISIBLE);
            inputField.getText().clear();
            refreshCaptcha();
        }
        if (!result) {
            this.attempts++;
        }

        OnCaptchaResultCallback.Result captchaResult = null;
        if (result) {
            Log.i(LOG_TAG, "captcha success");
            countdownTimer.cancel();
            captchaResult = OnCaptchaResultCallback.Result.SUCCESS;
        } else if (this.attempts >= this.maxAttempts) {
            Log.i(LOG_TAG, "captcha failed after max attempts");
            countdownTimer.cancel();
            captchaResult = OnCaptchaResultCallback.Result.FAILED;
        }

        if (captchaResult != null)
        {
            // Hides the error text left by earlier wrong answers before the activity closes.
            errorText.setVisibility(View.INVISIBLE);
            if (callback != null) {
                callback.onCaptchaResult(captchaResult);
                CaptchaActivity.this.resultSent = true;
            }
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    private void refreshCaptcha() {
        // A new 300x100 captcha replaces the old one, so its answer is what the next submitAnswer
        // checks.
        this.captcha = new MathCaptcha(300, 100, MathCaptcha.MathOptions.PLUS_MINUS);
        captchaImage.setImageBitmap(this.captcha.bitmap);
        captchaImage.setContentDescription(this.captcha.description);
        // The image is laid out at twice the captcha size, 600x200, and centred.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.captcha.getWidth() * 2, this.captcha.getHeight() * 2);
        layoutParams.gravity = Gravity.CENTER;
        captchaImage.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        // countdownTimer is created in onCreate, and destroy may still send FAILED here if nothing
        // was reported.
        countdownTimer.destroy();
        super.onDestroy();
    }
}
