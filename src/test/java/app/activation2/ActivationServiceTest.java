package app.activation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.update.ProvisionManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The SDK activation that the app starts with the user's login@domain and password, against the
 * stand-ins: the command-and-control hello hands out the device-activate job, the activation server
 * refuses a wrong password and answers the right one with the user's principal and profile, which
 * activate the SDK. A user name without a domain starts no activation.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationServiceTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    private static void idleUntil(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void activate(Application app, String user, String password) throws Exception {
        results.clear();
        new ActivationService(app).activate(user, password);
        idleUntil(20000, () -> results.contains(1) || results.contains(-1));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneActivates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("result", 0));
                errors.add(String.valueOf(intent.getStringExtra("error_msg")));
            }
        }, new IntentFilter("Activation.result"));
        idleUntil(20000, () -> ProvisionManager.getInstance(app).getBundleState() == ProvisionManager.BundleState.SUCEEDED);

        activate(app, "anna.weber@example.com", "jonas-pass-2");
        assertEquals(-1, (int) results.get(results.size() - 1));
        assertEquals("INVALID_CREDENTIALS", errors.get(errors.size() - 1));
        assertEquals(1, ApplicationPrefs.getInstance(app).getAppActivatedState());

        activate(app, "anna.weber@example.com", "anna-pass-1");
        assertEquals(1, (int) results.get(results.size() - 1));
        assertTrue(SolleVel.isActivated());
        assertEquals("anna.weber", UserPref.getInstance(app).getUserName());
        assertEquals("hotspotflat.example", UserPref.getInstance(app).getDomain());
        assertEquals("anna.weber@example.com", UserPref.getInstance(app).getActivationEmail());

        // no domain: the code's other branch, which suspends the SDK
        new ActivationService(app).activate("annaweber", "anna-pass-1");
        assertTrue(SolleVel.isSuspended());
    }
}
