/*
 * Sets the login service field of a forgot password activity to the given instance.
 */
package de.pelrenor.hotspotflat.feature.forgot_password;

import de.pelrenor.hotspotflat.retrofit.LoginService;

public final class LoginServiceInjector {

    public static void injectMLoginService(ForgotPasswordActivity instance, LoginService loginService) {
        instance.loginService = loginService;
    }
}
