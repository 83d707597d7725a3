/*
 * Implements AppComponent. Builder collects seven modules: five are required, and
 * RuntimePermissionModule and CustomReportModule get defaults. The constructor keeps the resources
 * and permissions modules, and initialize wraps each service factory in a DoubleCheck provider.
 * Each public inject method forwards to a private helper that takes instances from those providers
 * and hands them to the target's injector class. Because DoubleCheck caches its first result,
 * every target injected through one component shares one ConnectionManager, LoginService and so
 * on. Providers are lazy, so no service is built until some inject call asks for it.
 */
package de.pelrenor.hotspotflat.di;

import app.activation.SdkActivator;
import app.wifi.connection.ConnectionManager;
import app.connecthotspot.ConnectHotspotFragment;
import app.connecthotspot.ConnectHotspotInjector;
import app.activation2.ActivationManagerFactory;
import app.activation2.ActivationModule;
import app.connect.ConnectModule;
import app.connect.ConnectServiceFactory;
import app.location.LocationServiceFactory;
import app.sdk.modules.location.LocationServiceModule;
import app.permission.RuntimePermissionHelperFactory;
import app.permission.RuntimePermissionModule;
import app.report.ReportHelperFactory;
import app.ui.BasicUiHelperFactory;
import app.ui.DefaultResourcesProviderFactory;
import app.ui.DialogHelperFactory;
import app.resources.BasicUiHelper;
import app.resources.ResourcesProvider;

import com.weldezo.flow.finder.LocationService;
import com.weldezo.flow.inbox.InboxFragment;
import com.weldezo.flow.report.helper.ReportHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import de.pelrenor.hotspotflat.ApplicationInjector;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.custom.CustomReportModule;
import de.pelrenor.hotspotflat.custom.CustomResourcesModule;
import de.pelrenor.hotspotflat.feature.forgot_password.ForgotPasswordActivity;
import de.pelrenor.hotspotflat.feature.forgot_password.LoginServiceInjector;
import de.pelrenor.hotspotflat.feature.login.AbstractLoginFragment;
import de.pelrenor.hotspotflat.feature.login.LoginFragmentInjector;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivityInjector;
import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsActivity;
import de.pelrenor.hotspotflat.feature.offline_maps.OfflineMapsInjector;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule_ProvideInboxServiceFactory;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule_ProvideLoginServiceFactory;
import de.pelrenor.hotspotflat.retrofit.ApiServiceModule_ProvideOfflineMapsServiceFactory;
import de.pelrenor.hotspotflat.retrofit.InboxService;
import de.pelrenor.hotspotflat.retrofit.LoginService;
import de.pelrenor.hotspotflat.retrofit.OfflineMapsService;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each Provider field is set once in initialize and memoized by DoubleCheck, so get() returns
   * the same instance for the lifetime of this component.
   */
  private Provider<ConnectionManager> connectionManager;

  private Provider<LocationService> locationService;

  private Provider<ReportHelper> reportHelper;

  private Provider<ResourcesProvider> generalResProvider;

  private Provider<LoginService> loginService;

  private Provider<InboxService> inboxService;

  private Provider<SdkActivator> activationManager;

  private Provider<BasicUiHelper> uiHelper;

  private Provider<OfflineMapsService> offlineMapsService;

  /**
   * Kept as a field because initialize builds the UI helper from it, and
   * injectConnectHotspotFragment requests a dialog helper from it on every call.
   */
  private final CustomResourcesModule customResources;

  /**
   * Kept for injectConnectHotspotFragment, which requests a runtime permission helper from this
   * module on each call.
   */
  private final RuntimePermissionModule permissionsModule;

  /**
   * Private: only Builder.build creates a component, and only after the required modules have been
   * checked.
   */
  private DaggerAppComponent(
      ActivationModule activationModuleParam,
      RuntimePermissionModule permissionsModuleParam,
      ConnectModule connectModuleParam,
      CustomResourcesModule customResourcesParam,
      ApiServiceModule apiServiceModuleParam,
      LocationServiceModule locationServiceModuleParam,
      CustomReportModule customReportModuleParam) {

    // The fields are assigned before initialize because initialize reads the customResources field
    // for the UI helper. Reversing the order would hand null to BasicUiHelperFactory.
    this.customResources = customResourcesParam;
    this.permissionsModule = permissionsModuleParam;
    initialize(
        activationModuleParam,
        permissionsModuleParam,
        connectModuleParam,
        customResourcesParam,
        apiServiceModuleParam,
        locationServiceModuleParam,
        customReportModuleParam);
  }

  @SuppressWarnings("unchecked")
  private void initialize(
      final ActivationModule activationModuleParam,
      final RuntimePermissionModule permissionsModuleParam,
      final ConnectModule connectModuleParam,
      final CustomResourcesModule customResourcesParam,
      final ApiServiceModule apiServiceModuleParam,
      final LocationServiceModule locationServiceModuleParam,
      final CustomReportModule customReportModuleParam) {

    // DoubleCheck turns each factory into a lazy singleton: the module's provide method runs on
    // the first get(), and later calls return the cached object.
    this.connectionManager =
        DoubleCheck.provider(ConnectServiceFactory.create(connectModuleParam));
    this.locationService =
        DoubleCheck.provider(LocationServiceFactory.create(locationServiceModuleParam));
    this.reportHelper =
        DoubleCheck.provider(ReportHelperFactory.create(customReportModuleParam));
    this.generalResProvider =
        DoubleCheck.provider(DefaultResourcesProviderFactory.create(customResourcesParam));
    // The login, inbox and offline maps services all come from the one ApiServiceModule, each
    // cached in its own provider.
    this.loginService =
        DoubleCheck.provider(ApiServiceModule_ProvideLoginServiceFactory.create(apiServiceModuleParam));
    this.inboxService = DoubleCheck.provider(ApiServiceModule_ProvideInboxServiceFactory.create(apiServiceModuleParam));
    this.activationManager =
        DoubleCheck.provider(ActivationManagerFactory.create(activationModuleParam));
    this.uiHelper =
        DoubleCheck.provider(
            BasicUiHelperFactory.create(customResources));
    this.offlineMapsService =
        DoubleCheck.provider(
            ApiServiceModule_ProvideOfflineMapsServiceFactory.create(apiServiceModuleParam));
  }

  /**
   * Injects a login fragment and sets only its login service.
   */
  private AbstractLoginFragment injectAbstractLoginFragment(AbstractLoginFragment instance) {
    LoginFragmentInjector.injectMLoginService(instance, loginService.get());
    return instance;
  }

  /**
   * Entry point for building the graph. See Builder.build for which modules must be supplied.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * The connection manager and UI helper come from cached providers. The dialog helper and runtime
   * permission helper are requested from their factories on each call rather than through a cached
   * provider.
   */
  private ConnectHotspotFragment injectConnectHotspotFragment(ConnectHotspotFragment instance) {
    ConnectHotspotInjector.injectConnectionManager(instance, connectionManager.get());
    ConnectHotspotInjector.injectDialogHelper(instance, DialogHelperFactory.provideDialogHelper(customResources));
    ConnectHotspotInjector.injectRuntimePermissionsWrapper(
        instance, RuntimePermissionHelperFactory.provideRuntimePermissionHelper(permissionsModule));
    ConnectHotspotInjector.injectUiHelper(instance, uiHelper.get());
    return instance;
  }

  /**
   * Receives the same cached LoginService as MainActivity and AbstractLoginFragment.
   */
  private ForgotPasswordActivity injectForgotPasswordActivity(ForgotPasswordActivity instance) {
    LoginServiceInjector.injectMLoginService(instance, loginService.get());
    return instance;
  }

  /**
   * Calling get() on these four providers makes the connection manager, location service, report
   * helper from the CustomReportModule, and resources provider exist as soon as the application is
   * injected.
   */
  private IPassApplication injectApplication(IPassApplication instance) {
    ApplicationInjector.injectConnectionManager(instance, connectionManager.get());
    ApplicationInjector.injectLocationService(instance, locationService.get());
    ApplicationInjector.injectReportHelper(instance, reportHelper.get());
    ApplicationInjector.injectGeneralResProvider(instance, generalResProvider.get());
    return instance;
  }

  /**
   * MainActivity receives the login, inbox and activation services, each from its own cached
   * provider.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivityInjector.injectMLoginService(instance, loginService.get());
    MainActivityInjector.injectMInboxService(instance, inboxService.get());
    MainActivityInjector.injectMActivationManager(instance, activationManager.get());
    return instance;
  }

  private OfflineMapsActivity injectOfflineMapsActivity(OfflineMapsActivity instance) {
    // The offline maps service is the cached instance built from ApiServiceModule.
    OfflineMapsInjector.injectMapsService(instance, offlineMapsService.get());
    return instance;
  }

  @Override
  public void inject(ConnectHotspotFragment connectHotspotFragment) {
    injectConnectHotspotFragment(connectHotspotFragment);
  }

  @Override
  public void inject(InboxFragment inboxFragment) {
    // Empty
  }

  @Override
  public void inject(IPassApplication application) {
    injectApplication(application);
  }

  @Override
  public void inject(ForgotPasswordActivity forgotPasswordActivity) {
    injectForgotPasswordActivity(forgotPasswordActivity);
  }

  @Override
  public void inject(AbstractLoginFragment abstractLoginFragment) {
    injectAbstractLoginFragment(abstractLoginFragment);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void inject(OfflineMapsActivity offlineMapsActivity) {
    injectOfflineMapsActivity(offlineMapsActivity);
  }

  /**
   * Collects modules before build. Each setter rejects null with a NullPointerException and
   * returns the builder for chaining, and calling a setter twice keeps the last module.
   */
  public static final class Builder {
    private ActivationModule activationModule;

    private RuntimePermissionModule permissionsModule;

    private ConnectModule connectModule;

    private CustomResourcesModule customResourcesModule;

    private ApiServiceModule apiServiceModule;

    private LocationServiceModule locationServiceModule;

    private CustomReportModule customReportModule;

    private Builder() {}

    /**
     * Throws IllegalStateException at the first missing required module, checked in order:
     * activation, connect, custom resources, API service, location. The permission and report
     * modules are made with no-argument constructors when they are absent. Example: a builder
     * given everything except locationServiceModule fails at the location check, after a default
     * RuntimePermissionModule has already been stored in the builder.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(activationModule, ActivationModule.class);
      if (permissionsModule == null) {
        this.permissionsModule = new RuntimePermissionModule();
      }
      Preconditions.checkBuilderRequirement(connectModule, ConnectModule.class);
      Preconditions.checkBuilderRequirement(customResourcesModule, CustomResourcesModule.class);
      Preconditions.checkBuilderRequirement(apiServiceModule, ApiServiceModule.class);
      Preconditions.checkBuilderRequirement(locationServiceModule, LocationServiceModule.class);
      // The default CustomReportModule installs a CustomReport, so reporting opens
      // ReportPageActivity unless the caller supplies another module.
      if (customReportModule == null) {
        this.customReportModule = new CustomReportModule();
      }
      return new DaggerAppComponent(
          activationModule,
          permissionsModule,
          connectModule,
          customResourcesModule,
          apiServiceModule,
          locationServiceModule,
          customReportModule);
    }

    public Builder activationModule(ActivationModule activationModule) {
      this.activationModule = Preconditions.checkNotNull(activationModule);
      return this;
    }

    public Builder permissionsModule(RuntimePermissionModule runtimePermissionModule) {
      this.permissionsModule = Preconditions.checkNotNull(runtimePermissionModule);
      return this;
    }

    /**
     * The setter name differs from the type. It stores the ConnectModule that initialize uses for
     * the connection manager.
     */
    public Builder hotspotConnectModule(ConnectModule connectModule) {
      this.connectModule = Preconditions.checkNotNull(connectModule);
      return this;
    }

    public Builder customResourcesModule(CustomResourcesModule customResourcesModule) {
      this.customResourcesModule = Preconditions.checkNotNull(customResourcesModule);
      return this;
    }

    public Builder apiServiceModule(ApiServiceModule apiServiceModule) {
      this.apiServiceModule = Preconditions.checkNotNull(apiServiceModule);
      return this;
    }

    public Builder locationServiceModule(LocationServiceModule locationServiceModule) {
      this.locationServiceModule = Preconditions.checkNotNull(locationServiceModule);
      return this;
    }

    public Builder customReportModule(CustomReportModule customReportModule) {
      this.customReportModule = Preconditions.checkNotNull(customReportModule);
      return this;
    }
  }
}
