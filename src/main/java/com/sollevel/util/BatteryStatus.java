/*
 * Holds a snapshot of battery state: charging flag, percentage, health, plug type, temperature,
 * voltage and power-save mode. Integer codes from BatteryManager are translated into the two local
 * enums by private mappers, both in the full constructor and in the int-taking setters, so the
 * stored fields hold only enum values. Any code without a matching case maps to an unknown value
 * rather than failing.
 */
package com.sollevel.util;

import android.os.BatteryManager;

public class BatteryStatus
{
    public enum ChargeType {
        BATTERY_PLUGGED_AC, // charging over AC
        BATTERY_PLUGGED_USB, // charging over USB
        BATTERY_PLUGGED_WIRELESS, // charging over WIRELESS
        BATTERY_PLUGGED_STATUS_UNKNOWN
    }

    public enum BatteryHealth {
        BATTERY_HEALTH_UNKNOWN,
        BATTERY_HEALTH_GOOD,
        BATTERY_HEALTH_OVERHEAT,
        BATTERY_HEALTH_DEAD,
        BATTERY_HEALTH_OVER_VOLTAGE,
        BATTERY_HEALTH_UNSPECIFIED_FAILURE,
        BATTERY_HEALTH_COLD
    }

    private boolean mIsCharging;
    private float mBatteryPercent;
    private ChargeType mChargeType;
    private BatteryHealth mBatteryHealth;
    /**
     * A raw value of 312 therefore means 31.2 degrees.
     */
    private int mTemperature;           // Battery temperature in tenths of a degree Centigrade
    private int mVoltageLevel;          // Battery voltage level in Millivolt
    private boolean mIsPowerSaveModeEnabled;

    /**
     * Leaves percent, temperature and voltage at 0, and health and charge type null, until setters
     * fill them; BatteryUtil uses this form as its initial shared status.
     */
    public BatteryStatus()
    {
        mIsCharging = false;
        mIsPowerSaveModeEnabled = false;
    }

    /**
     * Same defaults as the no-argument form, but records a known power-save state.
     */
    public BatteryStatus(boolean isPowerSave)
    {
        mIsCharging = false;
        mIsPowerSaveModeEnabled = isPowerSave;
    }

    /**
     * Power-save mode starts false here; it can only be changed afterwards through
     * setPowerSaveMode.
     */
    public BatteryStatus(boolean isCharging, float batteryPercent, int batteryHealth, int temperature, int voltageLevel, int plugType)
    {
        mIsCharging = isCharging;
        mBatteryPercent = batteryPercent;
        mBatteryHealth = getBatteryHealth(batteryHealth);
        mTemperature = temperature;
        mVoltageLevel = voltageLevel;

        mIsPowerSaveModeEnabled = false;
        mChargeType = getChargeType(plugType);
    }

    public BatteryHealth getBatteryHealth()
    {
        return mBatteryHealth;
    }

    public float getBatteryPercent()
    {
        return mBatteryPercent;
    }

    public ChargeType getChargeType()
    {
        return mChargeType;
    }

    public int getTemperature()
    {
        return mTemperature;
    }

    public int getVoltageLevel()
    {
        return mVoltageLevel;
    }

    public boolean isCharging()
    {
        return mIsCharging;
    }

    public boolean isPowerSaveModeEnabled()
    {
        return mIsPowerSaveModeEnabled;
    }

    /**
     * Takes the raw platform code, not an enum; an unrecognised code is stored as
     * BATTERY_HEALTH_UNKNOWN.
     */
    public void setBatteryHealth(int batteryHealth)
    {
        mBatteryHealth = getBatteryHealth(batteryHealth);
    }

    public void setBatteryPercent(float batteryPercent)
    {
        mBatteryPercent = batteryPercent;
    }
    /**
     * Takes the raw plug code; 0, meaning running on battery, or any other unlisted value is
     * stored as BATTERY_PLUGGED_STATUS_UNKNOWN.
     */
    public void setChargeType(int plugType)
    {
        mChargeType = getChargeType(plugType);
    }

    public void setIsCharging(boolean isCharging)
    {
        mIsCharging = isCharging;
    }

    public void setPowerSaveMode(boolean powerSaveMode)
    {
        mIsPowerSaveModeEnabled = powerSaveMode;
    }

    public void setTemperature (int temperature)
    {
        mTemperature = temperature;
    }

    public void setVoltageLevel(int voltageLevel)
    {
        mVoltageLevel = voltageLevel;
    }

    private BatteryHealth getBatteryHealth(int batteryHealth)
    {
        switch (batteryHealth)
        {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return BatteryHealth.BATTERY_HEALTH_COLD;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return BatteryHealth.BATTERY_HEALTH_DEAD;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return BatteryHealth.BATTERY_HEALTH_GOOD;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return BatteryHealth.BATTERY_HEALTH_OVERHEAT;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return BatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return BatteryHealth.BATTERY_HEALTH_UNKNOWN;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return BatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
            // The explicit unknown code and any value outside the listed cases both return
            // BATTERY_HEALTH_UNKNOWN, so this mapper never returns null.
            default:
                return BatteryHealth.BATTERY_HEALTH_UNKNOWN;
        }
    }

    private ChargeType getChargeType(int plugType)
    {
        switch (plugType)
        {
            case BatteryManager.BATTERY_PLUGGED_AC:
                return ChargeType.BATTERY_PLUGGED_AC;
            case BatteryManager.BATTERY_PLUGGED_USB:
                return ChargeType.BATTERY_PLUGGED_USB;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return ChargeType.BATTERY_PLUGGED_WIRELESS;
            // Every input returns a value, so getChargeType is null only on instances that were
            // never given a plug code.
            default:
                return ChargeType.BATTERY_PLUGGED_STATUS_UNKNOWN;
        }
    }
}
