/*
 * Supplies the ResourcesProvider held by UiModule; get and the static create and provide methods
 * all go through provideDefaultResourcesProvider, so each call returns that module's current
 * provider.
 */
package app.ui;

import app.resources.ResourcesProvider;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DefaultResourcesProviderFactory implements Provider<ResourcesProvider> {
  private final UiModule module;

  public DefaultResourcesProviderFactory(UiModule module) {
  this.module = module;
  }

  @Override
  public ResourcesProvider get() {
  return provideDefaultResourcesProvider(module);
  }

  public static DefaultResourcesProviderFactory create(UiModule module) {
    return new DefaultResourcesProviderFactory(module);
  }

  public static ResourcesProvider provideDefaultResourcesProvider(UiModule instance) {
    // Throws with Dagger's null-check message if the module's provider field is null.
    return Preconditions.checkNotNull(instance.provideDefaultResourcesProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
