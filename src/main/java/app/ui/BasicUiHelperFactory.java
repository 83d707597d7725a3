/*
 * Supplies a BasicUiHelper for injection from UiModule.provideBasicUiHelper; get and the static
 * create and provide methods all go through the static provideBasicUiHelper.
 */
package app.ui;

import app.resources.BasicUiHelper;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BasicUiHelperFactory implements Provider<BasicUiHelper> {
  private final UiModule module;

  public BasicUiHelperFactory(UiModule module) {
  this.module = module;
  }

  @Override
  public BasicUiHelper get() {
  return provideBasicUiHelper(module);
  }

  public static BasicUiHelperFactory create(UiModule module) {
    return new BasicUiHelperFactory(module);
  }

  public static BasicUiHelper provideBasicUiHelper(UiModule instance) {
    // Throws with Dagger's null-check message if the module returns null.
    return Preconditions.checkNotNull(instance.provideBasicUiHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
