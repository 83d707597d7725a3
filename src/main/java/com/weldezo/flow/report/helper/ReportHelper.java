/*
 * Declares nothing itself; every call made on it comes from ReportPolicy.
 */
package com.weldezo.flow.report.helper;

public interface ReportHelper extends ReportPolicy {
    // no methods.
}
