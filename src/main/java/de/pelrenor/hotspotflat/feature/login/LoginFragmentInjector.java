package de.pelrenor.hotspotflat.feature.login;

import de.pelrenor.hotspotflat.retrofit.LoginService;

public final class LoginFragmentInjector {

    /**
     * Writes the field directly, so loginService must stay visible in this package.
     */
    public static void injectMLoginService(AbstractLoginFragment instance, LoginService loginService) {
        instance.loginService = loginService;
    }
}
