/*
 * Makes speed test results Parcelable. writeToParcel stores latency, packet loss, download rate,
 * upload rate, state and speed quality. CREATOR reads them back in that same order and rebuilds
 * the object through the package-private constructor.
 */
package com.weldezo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable side of SpeedTestData: fields are written and read back in declaration order.
 */
final class AutoValue_SpeedTestData extends $AutoValue_SpeedTestData {

  public static final Parcelable.Creator<AutoValue_SpeedTestData> CREATOR = new Parcelable.Creator<AutoValue_SpeedTestData>() {
    @Override
    public AutoValue_SpeedTestData createFromParcel(Parcel in) {
      // These reads must match the order in writeToParcel exactly. A name that is not one of the
      // enum constants makes valueOf throw IllegalArgumentException.
      return new AutoValue_SpeedTestData(
          in.readFloat(),
          in.readInt(),
          in.readDouble(),
          in.readDouble(),
          State.valueOf(in.readString()),
          SpeedQuality.valueOf(in.readString()));
    }

    @Override
    public AutoValue_SpeedTestData[] newArray(int size) {
      return new AutoValue_SpeedTestData[size];
    }
  };

  AutoValue_SpeedTestData(float latency, int packetLossPercentage, double downloadRate, double uploadRate,
      State state, SpeedQuality speedQuality) {
    super(latency, packetLossPercentage, downloadRate, uploadRate, state, speedQuality);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(latency());
    dest.writeInt(packetLossPercentage());
    dest.writeDouble(downloadRate());
    dest.writeDouble(uploadRate());
    // Enums travel as their constant names, so renaming a constant breaks parcels that are read
    // back with valueOf. A null state or quality throws NullPointerException here.
    dest.writeString(state().name());
    dest.writeString(speedQuality().name());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
