package app.activation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;

import de.pelrenor.hotspotflat.AppStartTest;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.login.LoginActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The SDK activation against the stand-ins: the start's command-and-control hello hands out the
 * service-config job, which points the SDK's services at this machine; logging in by e-mail opens
 * the main screen, whose profile refresh hands the back end's login@domain and password to the
 * activation, which answers with the user's principal and profile. The activation refuses a wrong
 * password, and a user name without a domain starts none.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationServiceTest {

    /**
     * As a ClassRule it is set up once before the class's tests and torn down after them.
     */
    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /**
     * Each broadcast adds one entry to both lists, so the last entries of results and errors
     * belong together.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    /**
     * Runs queued main-looper tasks every 50 ms until done holds or millis pass. It returns
     * quietly on timeout, so the assertions that follow report the failure.
     */
    private static void idleUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Success (1) and failure (-1) both end a wait. The receiver records 0 for a missing extra,
     * and 0 does not count.
     */
    private boolean finished() {
        return results.contains(1) || results.contains(-1);
    }

    @Test
    public void loginActivatesTheSdkWithTheUsersProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's process start creates the manifest's content providers (Firebase's start)
        AppStartTest.startContentProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("result", 0));
                errors.add(String.valueOf(intent.getStringExtra("error_msg")));
            }
        }, new IntentFilter("Activation.result"));

        // First waits for a stored command-and-control token, then for an activation confirmation
        // URL in the service configuration.
        idleUntil(20000, () -> !CncPref.getInstance(app).getCncToken().isEmpty());
        idleUntil(5000, () -> !ServiceConfig.getInstance(app).getActivationConfirmationUrl().isEmpty());
        assertEquals("http://127.0.0.1:8080/activation/confirm", ServiceConfig.getInstance(app).getActivationConfirmationUrl());
        assertEquals("http://127.0.0.1:8080/activation/v1/activate", ServiceConfig.getInstance(app).getSdkActivationUrl());

        // A wrong password must fail with INVALID_CREDENTIALS and leave getAppActivatedState at 1.
        new ActivationService(app).activate("anna.weber@hotspotflat.example", "jonas-pass-2");
        idleUntil(20000, this::finished);
        assertEquals(-1, (int) results.get(results.size() - 1));
        assertEquals("INVALID_CREDENTIALS", errors.get(errors.size() - 1));
        assertEquals(1, ApplicationPrefs.getInstance(app).getAppActivatedState());

        // Cleared so that finished() waits for the login's result and not the earlier failure.
        results.clear();
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newIntent(app).putExtra("IS_FROM_LOGIN_HELP_EXTRA_KEY", true)).setup().get();
        ((TextView) login.findViewById(R.id.activateFragment_tv_email)).setText("anna.weber@example.com");
        ((TextView) login.findViewById(R.id.activateFragment_tv_password)).setText("anna-pass-1");
        login.findViewById(R.id.activateFragment_b_activate).performClick();
        // Robolectric only records started activities, so the test builds MainActivity itself from
        // the recorded intent.
        idleUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        idleUntil(30000, this::finished);
        assertEquals(1, (int) results.get(results.size() - 1));
        assertTrue(SolleVel.isActivated());
        // User name and domain are the parts before and after '@' of the back end's login, while
        // the activation e-mail is the address typed on the login screen.
        assertEquals("anna.weber", UserPref.getInstance(app).getUserName());
        assertEquals("hotspotflat.example", UserPref.getInstance(app).getDomain());
        assertEquals("anna.weber@example.com", UserPref.getInstance(app).getActivationEmail());

        // no domain: the code's other branch, which suspends the SDK
        new ActivationService(app).activate("annaweber", "anna-pass-1");
        // No idling after the call, so the suspension must already be in place when activate
        // returns.
        assertTrue(SolleVel.isSuspended());
    }
}
