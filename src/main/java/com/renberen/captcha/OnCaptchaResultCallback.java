package com.renberen.captcha;

import android.os.Parcelable;

/**
 * Receives the outcome of a captcha. It travels to the captcha activity inside the launching
 * intent, so it is Parcelable.
 */
public interface OnCaptchaResultCallback extends Parcelable {

    enum Result {
        SUCCESS,
        FAILED,
        TIMEOUT
    }

    void onCaptchaResult(Result result);
}
