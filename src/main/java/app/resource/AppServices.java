/*
 * Contract with three accessors, returning a report helper, a location service and a general
 * resources provider.
 */
package app.resource;

import app.resources.ResourcesProvider;
import com.weldezo.flow.finder.LocationService;
import com.weldezo.flow.report.helper.ReportHelper;

public interface AppServices
{
	ReportHelper getReportHelper();

	LocationService getLocationService();

	ResourcesProvider getGeneralResProvider();
}
