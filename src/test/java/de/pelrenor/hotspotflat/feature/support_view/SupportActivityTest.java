/*
 * Logs a line with HyperLog, opens SupportActivity and sends the contact button a second finger
 * coming down. That touch must start an ACTION_SEND intent whose stream is a content URI from the
 * app's file provider. The log file in the external files directory must hold the logged line.
 */
package de.pelrenor.hotspotflat.feature.support_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.hypertrack.hyperlog.HyperLog;

import de.pelrenor.hotspotflat.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Test
    public void twoFingerTouchOnContactSendsTheLogsAttachedThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HyperLog.initialize(app);
        // Verbose level, so the debug line is written and not filtered out.
        HyperLog.setLogLevel(Log.VERBOSE);
        HyperLog.d("Support", "line to send");
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();

        PointerProperties[] pointers = {new PointerProperties(), new PointerProperties()};
        // The second pointer needs an id different from the first one's default 0.
        pointers[1].id = 1;
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action means the second of two
        // pointers went down. Both pointers sit at the origin with precision 1.
        activity.findViewById(R.id.contact_us_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.pelrenor.hotspotflat.provider/logs/AppHyperLogs.txt", log.toString());
        // Reads the file by name from the external files directory. It must contain the line
        // logged before the touch.
        String attached = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "AppHyperLogs.txt").toPath()));
        assertTrue(attached, attached.contains("line to send"));
    }
}
