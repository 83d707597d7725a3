/*
 * Supplies an SdkActivator for injection by asking ActivationModule.createActivationManager; get
 * and the static create and provide methods all end in provideActivationManager.
 */
package app.activation2;

import app.activation.SdkActivator;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ActivationManagerFactory implements Provider<SdkActivator> {
  private final ActivationModule module;

  public ActivationManagerFactory(ActivationModule module) {
  this.module = module;
  }

  @Override
  public SdkActivator get() {
  return provideActivationManager(module);
  }

  public static ActivationManagerFactory create(ActivationModule module) {
    return new ActivationManagerFactory(module);
  }

  public static SdkActivator provideActivationManager(ActivationModule instance) {
    // Throws with Dagger's null-check message if the module returns null, so get never hands out
    // null.
    return Preconditions.checkNotNull(instance.createActivationManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
