/*
 * Keeps one process-wide battery snapshot current by subscribing to battery status events after
 * init. General updates copy every reading except power-save mode into the shared object, while
 * power-save events change only that flag. Each kind of event therefore leaves the other kind's
 * fields as they were.
 */
package com.sollevel.util;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.receiver.OMEventReceiver;

public class BatteryUtil
{
    private static final String TAG = "OM.BatteryUtil";

    // Declare receiver to update current status
    private static BatteryStatusReceiver mStatusReceiver;
    /**
     * Created eagerly, so getCurrentBatteryStatus never returns null, even before init or before
     * the first event; until then it holds the no-argument defaults.
     */
    private static BatteryStatus mCurrentBatteryStatus = new BatteryStatus();

    /**
     * Returns the live instance that the receiver updates in place, so a held reference reflects
     * later events.
     */
    public static BatteryStatus getCurrentBatteryStatus()
    {
        return mCurrentBatteryStatus;
    }

    public static void init()
    {
        mStatusReceiver = new BatteryStatusReceiver();
        EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, mStatusReceiver);
    }

    private static class BatteryStatusReceiver extends OMEventReceiver<OMBatteryStatusEvent> {

        private void updateCurrentStatus(OMBatteryStatusEvent event)
        {
            mCurrentBatteryStatus.setBatteryHealth(event.getBatteryHealth());
            mCurrentBatteryStatus.setBatteryPercent(event.getBatteryPercent());
            mCurrentBatteryStatus.setChargeType(event.getChargeType());
            mCurrentBatteryStatus.setIsCharging(event.isCharging());
            mCurrentBatteryStatus.setTemperature(event.getTemperature());
            mCurrentBatteryStatus.setVoltageLevel(event.getVoltageLevel());
        }

        @Override
        public void onEvent(final OMBatteryStatusEvent event)
        {
            // Determine whether it's a general status update or a change to the power save mode
            if (event.getUpdateType() == OMBatteryStatusEvent.BatteryStatusUpdateType.STATUS_UPDATE)
            {
                updateCurrentStatus(event);
            }
            else if (event.getUpdateType() == OMBatteryStatusEvent.BatteryStatusUpdateType.POWER_SAVE_MODE)
            {
                mCurrentBatteryStatus.setPowerSaveMode(event.isPowerSaveModeEnabled());
            }
        }
    }
}
