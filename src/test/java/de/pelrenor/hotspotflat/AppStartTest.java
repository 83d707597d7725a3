package de.pelrenor.hotspotflat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.pelrenor.hotspotflat.feature.login.LoginActivity;

/**
 * The start: Robolectric is the host. It creates the Application that the manifest names, launches
 * the manifest's launcher activity, runs the main looper so that the app goes where it would go,
 * prints each activity that opens and saves the last screen as target/start.png
 * (`mvn test -Dtest=AppStartTest`). From a fresh install the splash hands on to login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void freshInstallStartsAtSplashAndHandsOnToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startContentProviders(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        for (int step = 0; step < 3 && intent != null; step++) {
            activity = open(intent);
            intent = waitForNextActivity(app, 10_000);
        }
        save(activity, new File("target/start.png"));
        assertEquals(LoginActivity.class, activity.getClass());
    }

    /** The system creates the manifest's content providers (Firebase's start among them) as the app's process starts; Robolectric does not. */
    public static void startContentProviders(Application app) throws PackageManager.NameNotFoundException {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("opened " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, in real time too (the app's timers run on other threads), until an activity is started. */
    private static Intent waitForNextActivity(Application app, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
