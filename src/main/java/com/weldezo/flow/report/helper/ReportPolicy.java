package com.weldezo.flow.report.helper;

import android.app.Activity;

/**
 * How "report a problem" behaves: whether the report dialog is shown, or the click is handed to
 * onCustomReportProblemClick instead of the built-in report flow.
 */
public interface ReportPolicy {
    boolean shouldShowReportDialog();

    boolean shouldCustomizeReport();

    void onCustomReportProblemClick(Activity context);
}
