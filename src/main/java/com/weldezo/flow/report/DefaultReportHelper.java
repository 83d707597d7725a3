/*
 * Default ReportHelper that keeps the built-in report flow: the report dialog is shown, no custom
 * report is asked for, and the custom click does nothing.
 */
package com.weldezo.flow.report;

import android.app.Activity;

import com.weldezo.flow.report.helper.ReportHelper;

import javax.inject.Singleton;

@Singleton
public class DefaultReportHelper implements ReportHelper {
    @Override
    public boolean shouldShowReportDialog() {
        return true;
    }

    @Override
    public boolean shouldCustomizeReport() {
        return false;
    }

    @Override
    public void onCustomReportProblemClick(Activity context) {
        // do nothing.
    }
}
