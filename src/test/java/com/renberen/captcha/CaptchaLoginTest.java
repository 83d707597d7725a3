package com.renberen.captcha;

import static app.connecthotspot.PhoneWifi.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.connecthotspot.PhoneWifi;
import com.sollevel.R;
import com.sollevel.conn.ConnectionManagerSM;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * Human verification: a directory hotspot that names FLT1 asks for it. When the phone joins it,
 * the connection manager opens the captcha on its launch action; a wrong answer shows the error and
 * a new puzzle, the right one lets the login go on at the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaLoginTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /** The answer to the puzzle as the user reads it, e.g. "7 - 3 =". */
    private static String solve(CharSequence puzzle) {
        // Removing "=" and trimming turns "7 - 3 =" into "7 - 3", which splits on single spaces
        // into "7", "-", "3". That gives a = 7 and b = 3, so the answer is "4". Any operator other
        // than "+" or "-" is treated as multiplication.
        String[] terms = puzzle.toString().replace("=", "").trim().split(" ");
        int a = Integer.parseInt(terms[0]);
        int b = Integer.parseInt(terms[2]);
        return String.valueOf(terms[1].equals("+") ? a + b : terms[1].equals("-") ? a - b : a * b);
    }

    @Test
    public void solvingTheCaptchaLetsTheLoginGoOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneWifi.logIn(app, "anna.weber@example.com", "anna-pass-1");
        ScanResult cafe = PhoneWifi.network("CafeLinde", "02:00:00:00:00:04", "[ESS]", -50);
        PhoneWifi.scan(app, cafe);
        PhoneWifi.join(app, cafe);

        Intent[] launch = new Intent[1];
        idleUntil(20000, () -> {
            // getNextStartedActivity removes the intent it returns from Robolectric's queue.
            // Intents for other activities are therefore dropped as the loop passes over them.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && CaptchaActivity.class.getName().equals(next.getComponent().getClassName()))
                launch[0] = next;
            return launch[0] != null;
        });
        assertEquals("com.renberen.captcha.action.LAUNCH", launch[0].getAction());
        // Building from the captured intent gives the activity the same action and extras the
        // connection manager sent.
        Activity captcha = Robolectric.buildActivity(CaptchaActivity.class, launch[0]).setup().get();
        assertEquals("Solve the captcha to connect to CafeLinde",
                ((TextView) captcha.findViewById(R.id.text_description)).getText().toString());

        EditText answer = captcha.findViewById(R.id.inputTextView1);
        answer.setText("99");
        captcha.findViewById(R.id.buttonDone).performClick();
        // A wrong answer must leave the activity open with the error view visible.
        assertEquals(View.VISIBLE, captcha.findViewById(R.id.errorTextView).getVisibility());
        // The puzzle is read only after the wrong answer, because a new one replaces the first.
        answer.setText(solve(captcha.findViewById(R.id.imageView1).getContentDescription()));
        captcha.findViewById(R.id.buttonDone).performClick();
        // isFinishing confirms that the activity finished itself once the right answer was
        // accepted.
        assertTrue(captcha.isFinishing());

        ConnectionManagerSM cm = ConnectionManagerSM.getInstance(app);
        idleUntil(20000, () -> "WifiConnectedState".equals(cm.getCurrentState().getName()));
        assertEquals("WifiConnectedState", cm.getCurrentState().getName());
    }
}
