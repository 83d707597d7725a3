/*
 * Shows the report page, with a back button that finishes it and a send button that opens a mail
 * draft to the support address.
 */
package de.pelrenor.hotspotflat.feature.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;

/**
 * The app's own page for reporting a problem: it explains what to send and opens a mail to
 * support.
 */
public class ReportPageActivity extends BaseActivity {

    /**
     * The intent carries no extras; the page reads none.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ReportPageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_page);

        findViewById(R.id.report_page_back).setOnClickListener(v -> finish());
        findViewById(R.id.report_page_send).setOnClickListener(v -> sendReport());
    }

    private void sendReport() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI matches only e-mail apps; the address and subject
        // come from string resources.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_email_to)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_email_subject));
        // The chooser asks each time which mail app to use and takes the send button's own text as
        // its title.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.report_page_send)));
    }
}
