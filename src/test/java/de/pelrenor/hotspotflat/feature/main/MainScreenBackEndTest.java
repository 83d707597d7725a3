package de.pelrenor.hotspotflat.feature.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldezo.flow.inbox.InboxFragment;

import de.pelrenor.hotspotflat.AppStartTest;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.login.LoginActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The main screen's calls to the stand-in back end, for a user who logged in by e-mail and has been
 * through the tutorial: the profile refresh, the inbox and log out. (One test a class: the SDK that
 * the main screen starts keeps singletons.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenBackEndTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
    }

    /** The phone of a user who allowed location and has been through the tutorial. */
    static void setUpPhone(Application app) throws Exception {
        AppStartTest.startContentProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
    }

    @Test
    public void profileRefreshInboxPagesReadDeleteAndLogOut() throws Exception {
        logIn(app, "anna.weber@example.com", "anna-pass-1");
        assertFalse(IPassApplication.getDataManager().getCurrentUser().isActivated());
        MainActivity main = openMainScreen(app);
        // only a successful profile refresh marks the user activated
        waitUntil(() -> IPassApplication.getDataManager().getCurrentUser().isActivated());
        assertEquals("anna.weber@hotspotflat.example", IPassApplication.getSharedPref().getLoggedUserIpassKey());

        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.inbox_page);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.inbox_recycler);
        // ten a page: the list's end asks for the second page
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        list.getChildAt(0).findViewById(R.id.card_cv).performClick();
        assertEquals("com.weldezo.flow.inbox.ViewNotificationActivity", waitForActivity(app).getComponent().getClassName());
        list.getChildAt(1).findViewById(R.id.deleteButton).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 11 && !list.isAnimating());
        ((InboxFragment) main.getSupportFragmentManager().findFragmentById(R.id.activityMain_content_frame)).onRefresh();
        waitUntil(() -> list.getChildCount() > 1 && list.getAdapter().getItemCount() >= 10);
        assertEquals("Your account", title(list, 0));
        assertEquals("Salzburg", title(list, 1));
        // a read message is drawn grey
        assertEquals(app.getColor(R.color.grey), ((TextView) list.getChildAt(0).findViewById(R.id.message_title)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.messageTextColor), ((TextView) list.getChildAt(1).findViewById(R.id.message_title)).getCurrentTextColor());

        navigation.setSelectedItemId(R.id.more_page);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.log_out_ll).performClick();
        assertEquals(LoginActivity.class.getName(), waitForActivity(app).getComponent().getClassName());
        assertFalse(IPassApplication.getSharedPref().isLoggedIn());
        assertNull(IPassApplication.getDataManager().getCurrentUser());
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.message_title)).getText().toString();
    }

    /** Logs in on the e-mail login screen and waits for it to open the main screen. */
    static void logIn(Application app, String email, String password) throws Exception {
        Intent intent = LoginActivity.newIntent(app).putExtra("IS_FROM_LOGIN_HELP_EXTRA_KEY", true);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.activateFragment_tv_email)).setText(email);
        ((TextView) login.findViewById(R.id.activateFragment_tv_password)).setText(password);
        login.findViewById(R.id.activateFragment_b_activate).performClick();
        assertEquals(MainActivity.class.getName(), waitForActivity(app).getComponent().getClassName());
    }

    /** Opens the main screen and lets its profile refresh come back. */
    static MainActivity openMainScreen(Application app) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app)).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return main;
    }

    /** Runs the main looper, in real time too (calls run on other threads), until an activity is started. */
    static Intent waitForActivity(Application app) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
