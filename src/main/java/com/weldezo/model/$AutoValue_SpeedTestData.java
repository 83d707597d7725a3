/*
 * Immutable storage for SpeedTestData's six values, with value-based equality and hashing. State
 * and speed quality must not be null. AutoValue_SpeedTestData, which SpeedTestData.from
 * constructs, extends this class.
 */
package com.weldezo.model;

abstract class $AutoValue_SpeedTestData extends SpeedTestData {

  private final float latency;
  private final int packetLossPercentage;
  private final double downloadRate;
  private final double uploadRate;
  private final State state;
  private final SpeedQuality speedQuality;

  /**
   * Numeric fields accept any value. Only the two enum fields are null-checked, and they are
   * checked in declaration order.
   */
  $AutoValue_SpeedTestData(
      float latency,
      int packetLossPercentage,
      double downloadRate,
      double uploadRate,
      State state,
      SpeedQuality speedQuality) {
    this.latency = latency;
    this.packetLossPercentage = packetLossPercentage;
    this.downloadRate = downloadRate;
    this.uploadRate = uploadRate;
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
    if (speedQuality == null) {
      throw new NullPointerException("Null speedQuality");
    }
    this.speedQuality = speedQuality;
  }

  @Override
  public float latency() {
    return latency;
  }

  @Override
  public int packetLossPercentage() {
    return packetLossPercentage;
  }

  @Override
  public double downloadRate() {
    return downloadRate;
  }

  @Override
  public double uploadRate() {
    return uploadRate;
  }

  @Override
  public State state() {
    return state;
  }

  @Override
  public SpeedQuality speedQuality() {
    return speedQuality;
  }

  @Override
  public String toString() {
    return "SpeedTestData{"
        + "latency=" + latency + ", "
        + "packetLossPercentage=" + packetLossPercentage + ", "
        + "downloadRate=" + downloadRate + ", "
        + "uploadRate=" + uploadRate + ", "
        + "state=" + state + ", "
        + "speedQuality=" + speedQuality
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SpeedTestData) {
      SpeedTestData that = (SpeedTestData) o;
      // Floats and doubles are compared by bit pattern. So NaN equals NaN, and 0.0 and -0.0 are
      // not equal, which keeps equals consistent with hashCode.
      return (Float.floatToIntBits(this.latency) == Float.floatToIntBits(that.latency()))
           && (this.packetLossPercentage == that.packetLossPercentage())
           && (Double.doubleToLongBits(this.downloadRate) == Double.doubleToLongBits(that.downloadRate()))
           && (Double.doubleToLongBits(this.uploadRate) == Double.doubleToLongBits(that.uploadRate()))
           && (this.state.equals(that.state()))
           && (this.speedQuality.equals(that.speedQuality()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= Float.floatToIntBits(latency);
    h *= 1000003;
    h ^= packetLossPercentage;
    h *= 1000003;
    // Folds the 64-bit pattern into an int by XOR-ing its high half onto its low half.
    h ^= (Double.doubleToLongBits(downloadRate) >>> 32) ^ Double.doubleToLongBits(downloadRate);
    h *= 1000003;
    h ^= (Double.doubleToLongBits(uploadRate) >>> 32) ^ Double.doubleToLongBits(uploadRate);
    h *= 1000003;
    h ^= state.hashCode();
    h *= 1000003;
    h ^= speedQuality.hashCode();
    return h;
  }

}
