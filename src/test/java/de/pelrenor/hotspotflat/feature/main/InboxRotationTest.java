/*
 * Checks that recreating the main activity while the inbox tab shows rebuilds it with
 * MapViewFragment in its content frame. The test logs in and builds MainActivity through an
 * ActivityController so that it can be recreated later. It switches to the inbox and waits for at
 * least one loaded message, then recreates the activity and inspects the new fragment manager.
 */
package de.pelrenor.hotspotflat.feature.main;

import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.logIn;
import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldezo.flow.mapbox.MapViewFragment;

import de.pelrenor.hotspotflat.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInRule;

/**
 * The main screen turned while the inbox shows: the system builds the screen and its fragments
 * anew. (One test a class, as in MainScreenBackEndTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class InboxRotationTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainScreenBackEndTest.setUpPhone(app);
    }

    @Test
    public void turningThePhoneWhileTheInboxShowsRebuildsTheMainScreen() throws Exception {
        logIn(app, "anna.weber@example.com", "anna-pass-1");
        // The controller is kept, not only the activity, because recreate() needs it. After
        // recreation, get() returns the new instance, which is why every later lookup goes through
        // controller.get().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app)).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.inbox_page);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.inbox_recycler);
        // Waiting for a loaded item means the recreation happens after the inbox request has
        // answered, not while it is still pending.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);

        controller.recreate();
        // Lets the rebuilt activity finish the work it queued on the main thread before its
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.activityMain_content_frame) instanceof MapViewFragment);
    }
}
