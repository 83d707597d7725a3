/*
 * Supplies a LocationService for injection from LocationModule.createLocationService; get and the
 * static create and provide methods all go through provideLocationService.
 */
package app.location;

import com.weldezo.flow.finder.LocationService;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationServiceFactory implements Provider<LocationService> {
  private final LocationModule module;

  public LocationServiceFactory(LocationModule module) {
  this.module = module;
  }

  @Override
  public LocationService get() {
  return provideLocationService(module);
  }

  public static LocationServiceFactory create(LocationModule module) {
    return new LocationServiceFactory(module);
  }

  public static LocationService provideLocationService(LocationModule instance) {
    // Throws with Dagger's null-check message if the module returns null, so get never hands out
    // null.
    return Preconditions.checkNotNull(instance.createLocationService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
