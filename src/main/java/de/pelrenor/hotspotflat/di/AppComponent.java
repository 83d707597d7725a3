/*
 * Dependency graph for the app, where each inject method fills the injectable fields of one
 * application, activity or fragment type. The @Singleton scope lets singleton bindings be shared
 * across every target injected through one component.
 */
package de.pelrenor.hotspotflat.di;

import app.connecthotspot.ConnectHotspotFragment;

import com.weldezo.flow.inbox.InboxFragment;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.forgot_password.ForgotPasswordActivity;
import de.pelrenor.hotspotflat.feature.login.AbstractLoginFragment;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsActivity;

import javax.inject.Singleton;

@Singleton
public interface AppComponent
{
    /**
     * Call this once the application exists, before its connection, location, report and resources
     * services are used.
     */
    void inject(IPassApplication application);
    void inject(MainActivity mainActivity);
    void inject(OfflineMapsActivity offlineMapsActivity);
    void inject(AbstractLoginFragment abstractLoginFragment);
    void inject(ForgotPasswordActivity forgotPasswordActivity);
    void inject(ConnectHotspotFragment connectHotspotFragment);
    void inject(InboxFragment inboxFragment);
}
