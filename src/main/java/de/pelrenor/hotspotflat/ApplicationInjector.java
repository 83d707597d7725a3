/*
 * Sets the shared services on the application object, one static method per field, for the
 * dependency component to call during injection.
 */
package de.pelrenor.hotspotflat;

import app.resources.ResourcesProvider;
import app.wifi.connection.ConnectionManager;

import com.weldezo.flow.finder.LocationService;
import com.weldezo.flow.report.helper.ReportHelper;

public final class ApplicationInjector {

    /**
     * Each method writes one field of the application directly.
     */
    public static void injectConnectionManager(IPassApplication instance, ConnectionManager connectionManager) {
        // The fields are package-private in the application class, so these setters have to live
        // in its package.
        instance.connectionManager = connectionManager;
    }

    public static void injectLocationService(IPassApplication instance, LocationService locationService) {
        instance.locationService = locationService;
    }

    public static void injectReportHelper(IPassApplication instance, ReportHelper reportHelper) {
        instance.reportHelper = reportHelper;
    }

    public static void injectGeneralResProvider(IPassApplication instance, ResourcesProvider generalResProvider) {
        instance.generalResProvider = generalResProvider;
    }
}
