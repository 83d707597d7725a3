package com.sollevel.demeter;

/**
 * Wi-Fi and cellular traffic counters of the current session.
 */
public interface ISessionUsage {

    long getWifiSessionRx();

    long getWifiSessionTx();

    long getCellBytesRx();

    long getCellBytesTx();

    long getCellRxCounter();

    long getCellTxCounter();

    void updateCellTrafficCounter();

    void updateWifiTrafficCounter();

    void resetWiFiCounter();

    void resetCellCounter();
}
