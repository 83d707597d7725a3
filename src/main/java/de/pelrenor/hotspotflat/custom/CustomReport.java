/*
 * Turns on custom problem reporting for the report library and answers a report-problem click by
 * starting ReportPageActivity from the activity that received the click.
 */
package de.pelrenor.hotspotflat.custom;

import android.app.Activity;

import com.weldezo.flow.report.DefaultReportHelper;

import de.pelrenor.hotspotflat.feature.info.ReportPageActivity;

public class CustomReport extends DefaultReportHelper
{

    @Override public boolean shouldCustomizeReport() {
        return true;
    }

    @Override public void onCustomReportProblemClick(Activity activity) {
        activity.startActivity(ReportPageActivity.newIntent(activity));
    }
}
