/*
 * Supplies a ConnectionManager for injection from ConnectModule.createConnectService; get and the
 * static create and provide methods all go through provideConnectService.
 */
package app.connect;

import app.wifi.connection.ConnectionManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectServiceFactory implements Provider<ConnectionManager> {
  private final ConnectModule module;

  public ConnectServiceFactory(ConnectModule module) {
  this.module = module;
  }

  @Override
  public ConnectionManager get() {
  return provideConnectService(module);
  }

  public static ConnectServiceFactory create(ConnectModule module) {
    return new ConnectServiceFactory(module);
  }

  public static ConnectionManager provideConnectService(ConnectModule instance) {
    // Throws with Dagger's null-check message if the module returns null, so get never hands out
    // null.
    return Preconditions.checkNotNull(instance.createConnectService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
