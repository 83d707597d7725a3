/*
 * Support screen with a contact button that opens a web page in the in-app web view screen, a
 * tutorial button that starts the tutorial, and a back arrow that finishes the activity. A
 * two-finger touch on the contact button collects the device logs kept by HyperLog into a text
 * file in the app's external files directory. It then offers that file to an email app through a
 * FileProvider content URI.
 */
package de.pelrenor.hotspotflat.feature.support_view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.hypertrack.hyperlog.HyperLog;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.feature.login.WebViewActivity;
import de.pelrenor.hotspotflat.feature.tutorial.TutorialActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class SupportActivity extends BaseActivity {

    ConstraintLayout contactUsButton;
    ImageView backArrow;
    ConstraintLayout tutorialButton;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        contactUsButton = findViewById(R.id.contact_us_btn);
        backArrow = findViewById(R.id.support_back_arrow);
        tutorialButton = findViewById(R.id.tutorial_btn);
        contactUsButton.setOnClickListener(this::onContactUsClick);
        contactUsButton.setOnTouchListener(this::onTwoFingerTouch);
        backArrow.setOnClickListener(this::onBackArrowClick);
        tutorialButton.setOnClickListener(this::onTutorialClick);
    }

    /**
     * This fires when a second finger lands, which means ACTION_POINTER_DOWN with exactly two
     * pointers down; a third finger gives a count of three and is ignored. Returning false leaves
     * the event unconsumed, so the button's own touch handling, including its click listener,
     * still receives it.
     */
    private boolean onTwoFingerTouch(View v, MotionEvent event) {
        if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2){
            sendLogs();
        }
        return false;
    }


    private void onBackArrowClick(View v) {
        finish();
    }

    private void onContactUsClick(View v) {
        //Navigate to contact us page
        openContactPage();
    }

    private void onTutorialClick(View v) {
        //Navigate to tutorial page
        Intent intent = new Intent(SupportActivity.this, TutorialActivity.class);
        startActivity(intent);
    }

    private void openContactPage() {
        // The title and the URL travel as string extras, so the receiving screen must read them
        // under these exact key names.
        Intent intent = new Intent(SupportActivity.this, WebViewActivity.class);
        intent.putExtra("TITLE_EXTRA_KEY", "Kontaktieren Sie uns");
        intent.putExtra("LINK_EXTRA_KEY", "https://www.company.example/kontakt/digitale-welt/");
        startActivity(intent);
    }

    private void sendLogs(){
        List<String> logList = HyperLog.getDeviceLogsAsStringList();
        // Every log entry gets a trailing newline, and an empty log list leaves an empty string.
        String logString = "";
        for (String log : logList){
            logString += log;
            logString += '\n';
        }

        File logFile;
        try {
            // Passing null gives the app's own top-level external files directory, which needs no
            // storage permission.
            File logsDir = getExternalFilesDir(null);

            logFile = new File(logsDir, "AppHyperLogs.txt");
            // createNewFile does nothing when the file already exists, and the writer below opens
            // in append mode, so each send adds the current logs after those written by earlier
            // sends.
            logFile.createNewFile();

            //write the bytes into file
            FileWriter fw = new FileWriter(logFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(logString);
            bw.close();

            // The authority, the package name plus ".provider", must match a FileProvider declared
            // in the manifest whose path configuration covers this directory. Otherwise
            // getUriForFile throws IllegalArgumentException and the catch below shows a toast.
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", logFile);

            // Double check that the log file exists before creating our email!
            if (logFile.canRead()){
                ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(this);
                intent.setStream(fileUri);
                intent.setType("message/rfc822");
                intent.addEmailTo("logs@support.example");
                intent.setSubject("Hotsptos App Logs");
                // The message/rfc822 type narrows the chooser to email apps, and the read-URI flag
                // lets the receiving app open the attached content URI.
                this.startActivity(intent.getIntent().setAction(Intent.ACTION_SEND).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        } catch (Exception e) {
            // Any failure while writing or sharing, including having no app that can handle the
            // send intent, ends up here and is shown in a long toast instead of crashing the
            // screen.
            e.printStackTrace();
            Toast.makeText(this, "File error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
