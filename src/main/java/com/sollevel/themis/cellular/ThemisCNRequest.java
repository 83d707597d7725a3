/*
 * Wraps one CellularNetworkInfo as a cellular request. getLogString lists the unique ids of a
 * request list, and clone copies the wrapped cell info.
 */
package com.sollevel.themis.cellular;

import java.util.ArrayList;

public class ThemisCNRequest
{
    private final CellularNetworkInfo mCellularNetworkInfo;

    public ThemisCNRequest(CellularNetworkInfo networkInfo)
    {
        mCellularNetworkInfo = networkInfo;
    }

    /**
     * Each id is braced and followed by a comma, giving "[{a},{b},]". An empty list gives "[]".
     */
    public static String getLogString(ArrayList<ThemisCNRequest> cnList)
    {
        StringBuilder cnLog = new StringBuilder();
        cnLog.append("[");
        for (ThemisCNRequest info : cnList) {
            cnLog.append("{");
            cnLog.append(info.mCellularNetworkInfo.getUniqueId());
            cnLog.append("}");
            cnLog.append(",");
        }
        cnLog.append("]");
        return cnLog.toString();
    }


    /**
     * Returns a new CellularNetworkInfo, not a request. Callers wrap it again, as
     * ThemisNetworksPayload.clone does. The getters are passed in constructor order.
     */
    @Override
    public CellularNetworkInfo clone()
    {
        return new CellularNetworkInfo(mCellularNetworkInfo.getMobileCountryCode(), mCellularNetworkInfo.getMobileNetworkCode(),
                                       mCellularNetworkInfo.getLocationAreaCode(), mCellularNetworkInfo.getCellId(),
                                       mCellularNetworkInfo.getBaseStationId(),mCellularNetworkInfo.getNetworkId(),
                                       mCellularNetworkInfo.getSystemId());
    }

    public CellularNetworkInfo getCellularNetwork() { return mCellularNetworkInfo; }
}
