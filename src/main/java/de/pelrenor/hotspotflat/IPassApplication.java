/*
 * Starts the process-wide state in a fixed order. The settings, the usage store and the Room
 * database come first. Then the dependency component is built and injects the connection manager,
 * location service, report helper and resources provider into this object. Only after that are the
 * map, link and connection SDKs started. The static fields keep the context, settings, usage store
 * and database for the static getters, so those getters return null until onCreate has run, and
 * AppServices is met by handing out the injected fields.
 */
package de.pelrenor.hotspotflat;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import app.activation2.ActivationModule;
import app.connect.ConnectModule;
import app.resource.AppServices;
import app.resources.ResourcesProvider;
import app.sdk.modules.location.LocationServiceModule;
import app.wifi.connection.ConnectionManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.weldezo.flow.finder.LocationService;
import com.weldezo.flow.report.helper.ReportHelper;
import com.weldezo.room.AppDatabase;

import de.pelrenor.hotspotflat.custom.CustomReportModule;
import de.pelrenor.hotspotflat.custom.CustomResourcesModule;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.data.UsageRepository;
import de.pelrenor.hotspotflat.di.AppComponent;
import de.pelrenor.hotspotflat.di.DaggerAppComponent;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule;

import io.branch.referral.Branch;

/**
 * The application: builds the one component of the process, injects itself with the shared
 * services, starts the connection SDK, and holds the settings, the usage store and the hotspot
 * database that the static getters hand out.
 */
public class IPassApplication extends Application implements AppServices {

    /**
     * The application context outlives every activity, so keeping it in a static does not hold on
     * to a screen.
     */
    private static Context context;
    private static AppSettings sharedPref;
    private static UsageRepository dataManager;
    private static AppDatabase appDatabase;

    private AppComponent applicationComponent;

    // Filled by ApplicationInjector
    ConnectionManager connectionManager;
    LocationService locationService;
    ReportHelper reportHelper;
    ResourcesProvider generalResProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        sharedPref = new AppSettings();
        sharedPref.init(this);
        dataManager = new UsageRepository();
        dataManager.init(this);
        // build only creates the database object; by Room's default, queries on it must run off
        // the main thread.
        appDatabase = Room.databaseBuilder(this, AppDatabase.class, "hotspots.db").build();

        // Modules get this application where they need a Context; the API module gets only the
        // base URL from the api_base_url string.
        applicationComponent = DaggerAppComponent.builder()
                .activationModule(new ActivationModule(this))
                .hotspotConnectModule(new ConnectModule(this))
                .customResourcesModule(new CustomResourcesModule(this))
                .apiServiceModule(new ApiServiceModule(getString(R.string.api_base_url)))
                .locationServiceModule(new LocationServiceModule(this))
                .customReportModule(new CustomReportModule())
                .build();
        // Fills the four package-private fields through ApplicationInjector; connectionManager
        // stays null until this call returns.
        applicationComponent.inject(this);

        // Mapbox needs its access token before any map view is created, so it is set up here at
        // process start.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        Branch.getAutoInstance(this);
        // Must come after inject, since connectionManager is set only there; the SDK key is read
        // from a string resource.
        connectionManager.init(getString(R.string.smc_sdk_key));
    }

    public AppComponent getApplicationComponent() {
        return applicationComponent;
    }

    public static Context getContext() {
        return context;
    }

    public static AppSettings getSharedPref() {
        return sharedPref;
    }

    public static UsageRepository getDataManager() {
        return dataManager;
    }

    public static AppDatabase getAppDatabase() {
        return appDatabase;
    }

    /**
     * Ends the session on this device: the settings fall back to their defaults (but for the
     * onboarding and first-open flags) and the stored user and usage are deleted.
     */
    public static void logOut() {
        // Clears only local state; nothing here calls the back end's logout.
        sharedPref.clear();
        dataManager.clear();
    }

    @Override
    public ReportHelper getReportHelper() {
        return reportHelper;
    }

    @Override
    public LocationService getLocationService() {
        return locationService;
    }

    @Override
    public ResourcesProvider getGeneralResProvider() {
        return generalResProvider;
    }
}
