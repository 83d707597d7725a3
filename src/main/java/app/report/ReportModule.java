/*
 * Creates one DefaultReportHelper per module instance and returns that same object on every
 * provideReportHelper call; subclasses can reach the protected field.
 */
package app.report;

import com.weldezo.flow.report.DefaultReportHelper;
import com.weldezo.flow.report.helper.ReportHelper;

import javax.inject.Singleton;

/**
 * Report related module
 */
public class ReportModule {
    protected ReportHelper reportHelper = new DefaultReportHelper();
    public ReportModule() {
    }

    @Singleton
    protected ReportHelper provideReportHelper() {
        return reportHelper;
    }
}
