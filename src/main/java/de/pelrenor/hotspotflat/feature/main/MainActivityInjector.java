package de.pelrenor.hotspotflat.feature.main;

import app.activation.SdkActivator;

import de.pelrenor.hotspotflat.retrofit.InboxService;
import de.pelrenor.hotspotflat.retrofit.LoginService;

public final class MainActivityInjector {

    /**
     * Each method writes its field directly, so the fields must stay visible in this package.
     */
    public static void injectMLoginService(MainActivity instance, LoginService loginService) {
        instance.loginService = loginService;
    }

    public static void injectMInboxService(MainActivity instance, InboxService inboxService) {
        instance.inboxService = inboxService;
    }

    public static void injectMActivationManager(MainActivity instance, SdkActivator activationManager) {
        instance.sdkStateManager = activationManager;
    }
}
