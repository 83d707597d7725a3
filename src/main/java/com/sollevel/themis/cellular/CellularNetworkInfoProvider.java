/*
 * Reads the cells the device is registered on and turns each one into a CellularNetworkInfo.
 * getCellularNetworkInfo checks the SDK version, then getRegisteredCellInfo checks location
 * permission, walks TelephonyManager.getAllCellInfo and maps GSM, CDMA, LTE and WCDMA identities.
 * A null result means an old SDK, no permission or no cell list. An empty list means no registered
 * cell of a known type.
 */
package com.sollevel.themis.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.permissions.RuntimePermissionHelper;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CellularNetworkInfoProvider
{
    private final Context mContext;
    private final String TAG = "OM.CNIP";

    public CellularNetworkInfoProvider(Context context)
    {
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private ArrayList<CellularNetworkInfo> getRegisteredCellInfo()
    {
        CellularNetworkInfo network;
        // Returns before touching telephony when location permission is missing.
        if (!RuntimePermissionHelper.getInstance(mContext).hasLocationPermission()) {
            Log.i(TAG, "Permission denied by the user");
            return null;
        }

        ArrayList<CellularNetworkInfo> networkList = new ArrayList<>();

        int mnc;
        int mcc;
        int cellId;
        int cellLac;
        int cellBaseStationId;
        int cellSystemId;
        int cellNid;

        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getAllCellInfo may return null, which is passed on as null rather than as an empty
            // list.
            List<CellInfo> infoList = tm.getAllCellInfo();

            if (infoList == null) {
                Log.i(TAG, "no cell info list available");
                return null;
            }

            for (CellInfo info: infoList) {
                // Only registered cells are kept, so neighbouring cells are skipped.
                if (!info.isRegistered()) {
                    continue;
                }

                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
                    mnc = identity.getMnc();
                    mcc = identity.getMcc();
                    cellId = identity.getCid() ;
                    cellLac = identity.getLac() ;
                    // Fields that GSM does not use are set to 0, which CellularNetworkInfo writes
                    // as empty strings.
                    cellNid = cellSystemId = cellBaseStationId = 0;
                    network = new CellularNetworkInfo(mcc,mnc,cellLac,cellId,cellBaseStationId,cellNid,cellSystemId);
                } else if (info instanceof CellInfoCdma) {
                    CellIdentityCdma identity = ((CellInfoCdma) info).getCellIdentity();
                    cellSystemId = identity.getSystemId();
                    cellNid = identity.getNetworkId();
                    cellBaseStationId = identity.getBasestationId();
                    // For CDMA, the GSM-style fields are 0 and only the system, network and base
                    // station ids are filled.
                    mnc = mcc = cellId = cellLac = 0;
                    network = new CellularNetworkInfo(mcc,mnc,cellLac,cellId,cellBaseStationId,cellNid,cellSystemId);
                } else if (info instanceof CellInfoLte) {
                    CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
                    mnc = identity.getMnc();
                    mcc = identity.getMcc();
                    cellId = identity.getCi();
                    // The LTE tracking area code goes in the location area code slot, and the cell
                    // id comes from getCi.
                    cellLac = identity.getTac();
                    cellNid = cellSystemId = cellBaseStationId = 0;
                    network = new CellularNetworkInfo(mcc,mnc,cellLac,cellId,cellBaseStationId,cellNid,cellSystemId);
                } else if (info instanceof CellInfoWcdma) {
                    CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
                    mnc = identity.getMnc();
                    mcc = identity.getMcc();
                    cellId = identity.getCid() ;
                    cellLac = identity.getLac() ;
                    cellNid = cellSystemId = cellBaseStationId = 0;
                    network = new CellularNetworkInfo(mcc,mnc,cellLac,cellId,cellBaseStationId,cellNid,cellSystemId);
                } else {
                    // Other CellInfo subclasses are skipped, so they never reach the list.
                    Log.e("Unknown Type!");
                    continue;
                }
                networkList.add(network);
            }
        } catch (Exception e) {
            // Any exception ends the loop. The cells collected so far are returned, not null.
            Log.e(TAG, "Exception", e.getMessage());
        }

        return networkList;
    }

    public ArrayList<CellularNetworkInfo> getCellularNetworkInfo()
    {
        // Below JELLY_BEAN_MR1 the result is null.
        if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getRegisteredCellInfo();
        }
        return null;
    }
}
