/*
 * Drives HotspotDetailsActivity under Robolectric through its problem-report flow. Each case opens
 * the activity for the same hotspot through openDetails. It then hands the activity a log archive,
 * or writes one, and runs the main looper so that posted work and dialog transactions finish
 * before the fragment manager is searched by tag. Two cases recreate the activity to see how the
 * "report" and "file" dialogs behave across a configuration change. One case checks how the
 * archive reaches the mail intent, and one polls in real time until the reason dialog appears.
 * Started activities are read back from the shadow application, where the chooser wraps the mail
 * intent.
 */
package com.weldezo.flow.finder.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.resource.ViewIds;
import com.weldezo.model.Hotspot;
import de.pelrenor.hotspotflat.AppStartTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRule;

/**
 * A hotspot's details and its problem report: once the log archive is written, the user picks a
 * reason and the mail app gets the report.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotDetailsActivityTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void aReasonPickedAfterThePhoneTurnsStillSendsTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hotspot hotspot = hotel();
        ActivityController<HotspotDetailsActivity> details = openDetails(app, hotspot);
        // the log archive appears, and the reason dialog opens
        details.get().onLogExtracted(new File(app.getExternalFilesDir(null), "Logs.zip"));
        // Idling runs the posted work that shows the reason dialog; without it the "report"
        // fragment might not yet be in the manager.
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys the activity and builds a new instance, as a rotation does. The
        // dialog is therefore looked up again from details.get() of the new instance, under the
        // same tag.
        details.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("report");
        Button noHotspot = dialog.requireDialog().findViewById(ViewIds.button_no_hotspot);
        noHotspot.performClick();

        // getNextStartedActivity hands back the recorded starts oldest first. The first one here
        // is the chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body must equal the hotspot's own report text, so the report has to come
        // through recreation unchanged.
        assertEquals(hotspot.createReport(), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theReportMailGivesTheMailAppTheArchiveThroughAContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, which an earlier case filled with its own temporary directory
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ActivityController<HotspotDetailsActivity> details = openDetails(app, hotel());
        details.get().onLogExtracted(new File(app.getExternalFilesDir(null), "Logs.zip"));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("report");
        dialog.requireDialog().findViewById(ViewIds.button_no_hotspot).performClick();

        // The chooser's inner intent is read directly; EXTRA_STREAM holds the archive's Uri.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme rather than a file path means the archive is shared through a provider
        // instead of by its location on disk.
        assertEquals("content", archive.getScheme());
        // the grant reaches the mail app through the clip, as ACTION_SENDTO's extras carry none
        assertEquals(archive, mail.getClipData().getItemAt(0).getUri());
        // The bitwise AND is non-zero only when the read-grant bit is set among the intent's
        // flags.
        assertNotEquals(0, mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void theSettingsDialogOpenWhenThePhoneTurnsClosesWithoutACrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HotspotDetailsActivity> details = openDetails(app, hotel());
        // This dialog is the one looked up below under the tag "file".
        details.get().openSettings();
        shadowOf(Looper.getMainLooper()).idle();

        // The case passes when recreate and the idle return without throwing and no fragment with
        // that tag is left.
        details.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // the recreated dialog has no action for its button, so it closes
        assertNull(details.get().getSupportFragmentManager().findFragmentByTag("file"));
    }

    @Test
    public void anArchiveWrittenWhileLoadingOpensTheReasonDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HotspotDetailsActivity> details = openDetails(app, hotel());
        // as a report click without a customizing helper: loading on, then the extraction writes the archive
        details.get().setLoading(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Writes a two-byte Logs.zip into the external files directory, the same place the other
        // cases point onLogExtracted at.
        Files.write(new File(app.getExternalFilesDir(null), "Logs.zip").toPath(), new byte[]{'P', 'K'});

        // The test cannot tell when the activity will react to the new file. It therefore idles
        // the looper every 50 ms of real time for up to ten seconds, and the assert after the loop
        // fails if the deadline passed with no dialog.
        long end = System.currentTimeMillis() + 10_000;
        while (details.get().getSupportFragmentManager().findFragmentByTag("report") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(details.get().getSupportFragmentManager().findFragmentByTag("report"));
    }

    /**
     * Builds the hotspot every case opens; only these four fields are set, and the rest keep
     * Hotspot's defaults.
     */
    private static Hotspot hotel() {
        Hotspot hotspot = new Hotspot();
        hotspot.setSSID("TXL-Free");
        hotspot.setSiteName("Hotel Aurum Mitte");
        hotspot.setType("HOTEL");
        hotspot.setAddress("Alexanderplatz 5");
        return hotspot;
    }

    /**
     * Starts the app's content providers first, as a real process start would. It then builds the
     * activity from its own newIntent and drives it to resumed with setup(); the null, 1 and false
     * arguments are passed as they stand.
     */
    private static ActivityController<HotspotDetailsActivity> openDetails(Application app, Hotspot hotspot) throws Exception {
        AppStartTest.startContentProviders(app);
        return Robolectric.buildActivity(HotspotDetailsActivity.class,
                HotspotDetailsActivity.newIntent(app, hotspot, null, 1, false)).setup();
    }
}
