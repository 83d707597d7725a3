/*
 * Hosts a speed-test fragment inside a frame layout and closes the screen when the back arrow is
 * tapped.
 */
package de.pelrenor.hotspotflat.feature.speed_test;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.weldezo.flow.speedtest.SpeedTestFragment;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;

public class SpeedTestActivity extends BaseActivity {

    ImageView backArrow;
    SpeedTestFragment speedTestFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        // The dark-blue primary colour is read with Activity.getColor(int), which requires API
        // level 23 or higher.
        speedTestFragment = SpeedTestFragment.newInstance(getColor(R.color.colorPrimaryDarkBlue),false);
        // setContentView must run first so that the frame layout with this id exists when the
        // fragment is placed in it.
        setFragment(speedTestFragment,R.id.speed_test_frame_layout);
        backArrow = findViewById(R.id.speed_test_back_arrow);
        backArrow.setOnClickListener(this::onBackArrowClick);

    }
    /**
     * finish() closes only this activity, which returns to the screen that started it.
     */
    private void onBackArrowClick(View v){
        finish();
    }



}
