/*
 * Supplies an AppPermissionsManager from RuntimePermissionModule; get delegates to the static
 * provideRuntimePermissionHelper, and there is no static create method here.
 */
package app.permission;

import app.onboarding.AppPermissionsManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RuntimePermissionHelperFactory implements Provider{
  private final RuntimePermissionModule module;

  public RuntimePermissionHelperFactory(RuntimePermissionModule module) {
  this.module = module;
  }

  @Override
  public AppPermissionsManager get() {
  return provideRuntimePermissionHelper(module);
  }

  public static AppPermissionsManager provideRuntimePermissionHelper(RuntimePermissionModule instance) {
    // Throws with Dagger's null-check message if the module returns null.
    return Preconditions.checkNotNull(instance.createRuntimePermissionHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
