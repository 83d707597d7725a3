/*
 * Dagger provider for InboxService. get forwards to the module through the static
 * provideInboxService, which fails at once when the module returns null.
 */
package de.pelrenor.hotspotflat.retrofit;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provider that gets the InboxService from ApiServiceModule.
 */
public final class ApiServiceModule_ProvideInboxServiceFactory implements Provider<InboxService> {
  private final ApiServiceModule module;

  public ApiServiceModule_ProvideInboxServiceFactory(ApiServiceModule module) {
    this.module = module;
  }

  @Override
  public InboxService get() {
    return provideInboxService(module);
  }

  public static ApiServiceModule_ProvideInboxServiceFactory create(ApiServiceModule module) {
    return new ApiServiceModule_ProvideInboxServiceFactory(module);
  }

  public static InboxService provideInboxService(ApiServiceModule instance) {
    // checkNotNull throws a NullPointerException with this message instead of injecting null; each
    // call creates the service anew from the shared Retrofit.
    return Preconditions.checkNotNull(instance.provideInboxService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
