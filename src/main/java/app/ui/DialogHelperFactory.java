/*
 * Supplies a WifiKeyDialogPresenter from UiModule.provideDialogHelper; get calls the static
 * provideDialogHelper, which the module answers with a new presenter each time.
 */
package app.ui;

import ui.wifi.WifiKeyDialogPresenter;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DialogHelperFactory implements Provider<WifiKeyDialogPresenter> {
  private final UiModule module;

  public DialogHelperFactory(UiModule module) {
  this.module = module;
  }

  @Override
  public WifiKeyDialogPresenter get() {
  return provideDialogHelper(module);
  }

  public static WifiKeyDialogPresenter provideDialogHelper(UiModule instance) {
    // Throws with Dagger's null-check message if the module returns null.
    return Preconditions.checkNotNull(instance.provideDialogHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
