/*
 * Describes a read-only connection preference profile. It covers identity (id, name, version), the
 * profile type, RSSI connect and disconnect thresholds, monitoring parameters for each bearer,
 * speed test modes, QoE settings and motion tracking flags. Implementations only expose the values
 * through getters and nothing here changes them.
 */
package com.fendatro.smartconnect;

public interface ISMCPreferenceProfile {

	/**
	 * Profile strategy: prefer Wi-Fi first, or always pick the best connection available.
	 */
	public enum EnumPreferenceType {
		WIFI_FIRST, ALWAYS_BEST_CONNECTED
	};
	/**
	 * How much measurement is done: none, latency only, a mini test or a full test.
	 */
	public enum EnumSpeedTestMode {
		NONE, LATENCY_ONLY, MINI_TEST, FULL_TEST
	};

	public String getID();
	public String getName();
	public String getVersion();
	public EnumPreferenceType getType();
	public int getDefaultConnectRSSIThreshold();
	public int getDefaultDisconnectRSSIThreshold();
	public int getDefaultRSSIDisconnectLagTime();
	public int getBlackListPeriod();
	/**
	 * Active interface monitoring parameters are kept separately for Wi-Fi and for cellular.
	 */
	public InterfaceMonitoringParams getAIMForWiFi();
	public InterfaceMonitoringParams getAIMForCellular();
	public EnumSpeedTestMode getSpeedTestModeOnWiFi();
	public EnumSpeedTestMode getSpeedTestModeOnCellular();
	public int getCellularLatencyPercentage();
	public ConnectionThresholds getQoEWiFiParam();
	public int getQoECacheIntervalCellular();
	public int getQoECheckIntervalWiFi();
	public boolean getIsActiveInterfaceMonitoring();
	public boolean getIsWiFiPOIEnable();
	public boolean getPerformSpeedTestOnBearerChangeFlag();
	public boolean getIsMotionTrackingEnabled();
	public int getMotionFlag();
	public boolean getIsQoECheckWiFi();
	public int getMinConnectRanking();
}
