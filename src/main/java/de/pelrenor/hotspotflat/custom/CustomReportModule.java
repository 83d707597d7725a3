/*
 * Report module that installs a CustomReport as its report helper.
 */
package de.pelrenor.hotspotflat.custom;

import app.report.ReportModule;

public class CustomReportModule extends ReportModule
{
    public CustomReportModule() {
        reportHelper = new CustomReport();
    }
}
