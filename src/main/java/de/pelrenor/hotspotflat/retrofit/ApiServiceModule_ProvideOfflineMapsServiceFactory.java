/*
 * Dagger provider for OfflineMapsService. get forwards to the module through the static
 * provideOfflineMapsService, which fails at once when the module returns null.
 */
package de.pelrenor.hotspotflat.retrofit;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provider that gets the OfflineMapsService from ApiServiceModule.
 */
public final class ApiServiceModule_ProvideOfflineMapsServiceFactory implements Provider<OfflineMapsService> {
  private final ApiServiceModule module;

  public ApiServiceModule_ProvideOfflineMapsServiceFactory(ApiServiceModule module) {
    this.module = module;
  }

  @Override
  public OfflineMapsService get() {
    return provideOfflineMapsService(module);
  }

  public static ApiServiceModule_ProvideOfflineMapsServiceFactory create(ApiServiceModule module) {
    return new ApiServiceModule_ProvideOfflineMapsServiceFactory(module);
  }

  public static OfflineMapsService provideOfflineMapsService(ApiServiceModule instance) {
    // checkNotNull throws a NullPointerException with this message instead of injecting null; each
    // call creates the service anew from the shared Retrofit instance.
    return Preconditions.checkNotNull(instance.provideOfflineMapsService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
