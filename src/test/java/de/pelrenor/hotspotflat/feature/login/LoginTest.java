/*
 * Drives the sign-in screens under Robolectric and reads the results from toasts, from the next
 * started activity, and from the application's data manager and settings. After each click or
 * build, a case calls waitForToast or waitForActivity, which idle the main looper and sleep in
 * real time until something new appears. The link and referrer cases pass a key through
 * SplashActivity, then build LoginActivity from the intent the splash started. Each successful
 * sign-in ends with TutorialActivity being started.
 */
package de.pelrenor.hotspotflat.feature.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import de.pelrenor.hotspotflat.AppUrls;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.forgot_password.ForgotPasswordActivity;
import de.pelrenor.hotspotflat.feature.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;

/**
 * Signing in against the stand-in back end: by e-mail, by the reference key of a link or of the
 * install referrer, and the password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted before any activity starts, in every case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void emailLoginRefusesAWrongPasswordAndOpensTheTutorial() throws Exception {
        Intent intent = LoginActivity.newIntent(app).putExtra("IS_FROM_LOGIN_HELP_EXTRA_KEY", true);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TextView email = login.findViewById(R.id.activateFragment_tv_email);
        TextView password = login.findViewById(R.id.activateFragment_tv_password);

        email.setText("jonas.becker@example.com");
        password.setText("anna-pass-1");
        login.findViewById(R.id.activateFragment_b_activate).performClick();
        assertEquals("Wrong e-mail or password", waitForToast());
        assertFalse(IPassApplication.getSharedPref().isLoggedIn());

        // Only the password changes, and this time the click must lead on to the tutorial.
        password.setText("jonas-pass-2");
        login.findViewById(R.id.activateFragment_b_activate).performClick();
        assertEquals(TutorialActivity.class.getName(), waitForActivity().getComponent().getClassName());
        // The stored user carries a different address from the one typed into the field.
        assertEquals("jonas.becker@hotspotflat.example", IPassApplication.getDataManager().getCurrentUser().getIpassKeyEmail());
    }

    @Test
    public void theSignInLinkOfTheEmailOpensTheAppAndItsKeyLogsIn() throws Exception {
        // No activity may claim the reset-password URL as a browsable link, while the sign-in link
        // below must resolve to the splash.
        assertNull(app.getPackageManager().resolveActivity(link(AppUrls.RESET_PASSWORD_URL), PackageManager.MATCH_DEFAULT_ONLY));

        // An unknown key is passed from the splash on to login, which answers it with a toast.
        Robolectric.buildActivity(SplashActivity.class, openedLink("https://www.hotspotflat.example/open?token=REFKEY-NOBODY-0000")).setup();
        Robolectric.buildActivity(LoginActivity.class, waitForActivity()).setup();
        assertEquals("Unknown reference key", waitForToast());

        // A known key signs in: the key is stored in the settings, and the current user is marked
        // expired.
        Robolectric.buildActivity(SplashActivity.class, openedLink("https://www.hotspotflat.example/open?token=REFKEY-LENA-0003")).setup();
        Robolectric.buildActivity(LoginActivity.class, waitForActivity()).setup();
        assertEquals(TutorialActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertEquals("REFKEY-LENA-0003", IPassApplication.getSharedPref().getUserReferenceKey());
        assertTrue(IPassApplication.getDataManager().getCurrentUser().isExpired());
    }

    @Test
    public void theKeyOfTheInstallReferrerLogsIn() throws Exception {
        // the phone's Play Store, with the referrer of this install
        PackageInfo store = new PackageInfo();
        // Registers a package with this name and a service that answers the referrer bind action.
        // A bind for the install referrer then resolves to the stub below.
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The stub answers every request with a Bundle whose install_referrer string carries the
        // key as its token parameter; c is the interface's method name as it stands.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle referrer = new Bundle();
                referrer.putString("install_referrer", "utm_source=mail&token=REFKEY-ANNA-0001");
                return referrer;
            }
        });
        // as on a phone, unbinding does not report a lost connection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        // The splash is built without an intent of its own, so the key can only come from the
        // referrer.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(LoginActivity.class, waitForActivity()).setup();

        assertEquals(TutorialActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertEquals("anna.weber@hotspotflat.example", IPassApplication.getDataManager().getCurrentUser().getIpassKeyEmail());
    }

    @Test
    public void resetPasswordAnswersAKnownAndAnUnknownEmail() throws Exception {
        // Each click sends a new reset request. The first answer must leave the screen open, and
        // the second must finish it.
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        TextView email = forgot.findViewById(R.id.email);

        email.setText("nobody@example.com");
        forgot.findViewById(R.id.send_new_pass).performClick();
        assertEquals("No account with the e-mail nobody@example.com", waitForToast());
        assertFalse(forgot.isFinishing());

        email.setText("anna.weber@example.com");
        forgot.findViewById(R.id.send_new_pass).performClick();
        assertEquals("A link to reset your password was sent to anna.weber@example.com", waitForToast());
        assertTrue(forgot.isFinishing());
    }

    /** A link tapped in the e-mail, as the browser hands it on. */
    private static Intent link(String uri) {
        // A VIEW intent with CATEGORY_BROWSABLE matches only activities whose filters accept
        // browsable links.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The link's intent as the phone starts it: at the activity of the app that it resolves to, the splash. */
    private Intent openedLink(String uri) {
        Intent link = link(uri);
        // MATCH_DEFAULT_ONLY also requires CATEGORY_DEFAULT in the filter, as startActivity does.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        // setClassName pins the intent to the resolved activity, so the splash is built with the
        // same intent the phone would start.
        return link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** Runs the main looper, in real time too (calls and timers run on other threads), until an activity is started. */
    private Intent waitForActivity() throws InterruptedException {
        // 200 rounds with 50 ms sleeps allow about ten seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    private String waitForToast() throws InterruptedException {
        // The count taken before waiting is the baseline. The loop ends when a new toast appears
        // or after 200 rounds, and the latest toast's text is returned either way, so a timeout
        // shows up as a mismatch in the caller's assertEquals.
        int shown = ShadowToast.shownToastCount();
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shown; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
