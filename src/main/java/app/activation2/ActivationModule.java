/*
 * Keeps the Context given at construction and builds an SdkActivator around a new
 * ActivationService that uses that same Context.
 */
package app.activation2;

import android.content.Context;

import app.activation.SdkActivator;

import javax.inject.Singleton;

/**
 * Activation related module
 */
public class ActivationModule {
    public ActivationModule(Context context) {
        this.context = context;
    }

    @Singleton SdkActivator createActivationManager() {

        return new SdkActivator(new ActivationService(context));
    }

    private final Context context;
}
