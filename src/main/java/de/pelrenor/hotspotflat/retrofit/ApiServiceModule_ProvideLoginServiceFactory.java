/*
 * Dagger provider for LoginService. get forwards to the module through the static
 * provideLoginService, which fails at once when the module returns null.
 */
package de.pelrenor.hotspotflat.retrofit;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provider that gets the LoginService from ApiServiceModule.
 */
public final class ApiServiceModule_ProvideLoginServiceFactory implements Provider<LoginService> {
  private final ApiServiceModule module;

  public ApiServiceModule_ProvideLoginServiceFactory(ApiServiceModule module) {
    this.module = module;
  }

  @Override
  public LoginService get() {
    return provideLoginService(module);
  }

  public static ApiServiceModule_ProvideLoginServiceFactory create(ApiServiceModule module) {
    return new ApiServiceModule_ProvideLoginServiceFactory(module);
  }

  public static LoginService provideLoginService(ApiServiceModule instance) {
    // checkNotNull throws a NullPointerException with this message instead of injecting null; each
    // call creates the service anew from the shared Retrofit.
    return Preconditions.checkNotNull(instance.provideLoginService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
