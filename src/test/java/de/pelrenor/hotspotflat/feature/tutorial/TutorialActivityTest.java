package de.pelrenor.hotspotflat.feature.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelrenor.hotspotflat.R;

/**
 * The tour's first tooltip, shown from onCreate, stands above the hotspots sheet that it points
 * at once the screen has been laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void theFirstTooltipStandsAboveTheHotspotsSheet() {
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] sheet = new int[2];
        tutorial.findViewById(R.id.header_bottom_sheet).getLocationInWindow(sheet);
        assertEquals(sheet[1], ((WindowManager.LayoutParams) tooltip.getRootView().getLayoutParams()).y + tooltip.getHeight());
    }
}
