/*
 * Keeps the latest cell info list and signal strength that the telephony framework reports to this
 * listener, so other code can poll them through the two getters. Each callback calls the
 * superclass, logs the new value, and overwrites its cached field. Both cached values are null
 * until their first callback, and cell location changes are only logged, not kept.
 */
package com.sollevel.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.sollevel.util.Log;

import java.util.List;

/**
 * A custom PhoneStateListener to get informations about mobile connection
 */
public class CustomPhoneStateListener extends PhoneStateListener {
    private static String TAG = "OM.CustomPhoneStateListener";
    private Context mContext;
    /**
     * Holds the list object the framework passed, replaced whole on each onCellInfoChanged.
     */
    private List<CellInfo> mCurrentCellInfoList;
    private SignalStrength mSignalStrength;

    public CustomPhoneStateListener(Context context) {
        mContext = context;
    }

    public List<CellInfo> getCurrentCellInfo() {
        return mCurrentCellInfoList;
    }

    public SignalStrength getSignalStrength() {
        return mSignalStrength;
    }

    /**
     * This callback is marked as needing API 17; on older releases it is not delivered, so
     * getCurrentCellInfo keeps returning null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        Log.i(TAG, "onCellInfoChanged: " + cellInfo);
        mCurrentCellInfoList = cellInfo;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        Log.i(TAG, "onCellLocationChanged: " + location);
    }


    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        Log.i(TAG, "onSignalStrengthsChanged: " + signalStrength);
        mSignalStrength = signalStrength;
    }

}
