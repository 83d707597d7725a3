/*
 * Reports either a full battery reading or a power-save-mode change. The constructor used decides
 * which one, and getUpdateType tells readers which fields carry meaning.
 */
package com.sollevel.events;

public class OMBatteryStatusEvent extends OMEvent {

    public enum BatteryStatusUpdateType {
        STATUS_UPDATE, POWER_SAVE_MODE
    }

    private boolean mIsCharging;
    private float mBatteryPercent;
    private int mBatteryHealth;
    private int mTemperature;
    private int mVoltageLevel;
    private int mChargeType;
    private boolean mIsPowerSaveModeEnabled;
    private final BatteryStatusUpdateType mUpdateType;

    /**
     * Sets only the power-save flag. Every reading field keeps its default (false, 0 or 0.0f), so
     * readers must check for POWER_SAVE_MODE before trusting those fields.
     */
    public OMBatteryStatusEvent(boolean isPowerSaveModeEnabled) {
        mIsPowerSaveModeEnabled = isPowerSaveModeEnabled;
        mUpdateType = BatteryStatusUpdateType.POWER_SAVE_MODE;
    }

    /**
     * Parameter order differs from field order: chargetype comes before temperature and
     * voltageLevel here, so callers must follow this signature. In this form
     * mIsPowerSaveModeEnabled stays false.
     */
    public OMBatteryStatusEvent(boolean isCharging, float batteryPercent, int batteryHealth,
            int chargetype, int temperature, int voltageLevel) {
        mIsCharging = isCharging;
        mBatteryPercent = batteryPercent;
        mBatteryHealth = batteryHealth;
        mTemperature = temperature;
        mVoltageLevel = voltageLevel;
        mChargeType = chargetype;
        mUpdateType = BatteryStatusUpdateType.STATUS_UPDATE;
    }

    public int getBatteryHealth() {
        return mBatteryHealth;
    }

    public float getBatteryPercent() {
        return mBatteryPercent;
    }

    public int getChargeType() {
        return mChargeType;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public BatteryStatusUpdateType getUpdateType() {
        return mUpdateType;
    }

    public int getVoltageLevel() {
        return mVoltageLevel;
    }

    public boolean isCharging() {
        return mIsCharging;
    }

    public boolean isPowerSaveModeEnabled() {
        return mIsPowerSaveModeEnabled;
    }
}
