package com.fendatro.smartconnect.autoconnect;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.themis.QoE;
import com.sollevel.util.StringUtil;

/**
 * <code>WifiNetworkInfo</code>  represents quality characteristics of WiFi network.
 * Provides access for common quality properties to UI.
 * @see {@link CellularNetwork} to examine the differences between connection info for WiFi and CellularNetwork networks
 */
public class WifiNetworkInfo extends ActiveNetwork
{
	/**
	 * hashCode() and equals() need ssid and bssid to be non-null, so the setters must not be given
	 * null.
	 */
	private ActivationConfig credential = null;
	private String accessType = "";
	private String bssid = "";
	private String capabilities = "";
	private String captchaUrl = "";
	private String directoryId = "";
	private String pendingInfo = "";
	private String security = "";
	private String ssid = "";
	private String tcMessage = "";
    private String wifiKey = "";
	private boolean directoryNetwork = false;
    private boolean blackListedInPreAuth = false;
	private boolean exclusive = false;
	private boolean hidden = false;
	private boolean ipassIdentified = false;
	private boolean managedQoeFlag = false;
	private boolean moving = false;
	private boolean preferred = false;
	private boolean themisStatusKnown = false;
	private boolean themisDefined = false;
	private boolean themisFalsePositive = false;
	private boolean themisTruePositive = false;
	private boolean userProbeEnabled = false;
    private boolean eligible = false;
    private boolean supportsAuthentication = false;
    private boolean requiresUsernamePassword = false;
    private boolean autoConnectable = false;
    /**
     * These start at -1 on a no-arg instance. The WiFiNetwork constructor overwrites them with
     * scanned values.
     */
    private int confidence = -1;
    private int connectionStatus = 0;
    private int predictedSuccess = -1;
    private int signalLevel = -1;
    private int rankingStatus = -1;
    private boolean markedForFhis2UserProbe = false;
    private String redirectionUrl = null;
    private QoE qoe;
    private boolean passpointNetwork;
    private String passpointOperatorName;

    /**
     * Construct a <code> WifiNetworkInfo</code> object.
     */
	public WifiNetworkInfo()
	{
		super("wifi");
	}
	
	/**
	 * Currently does nothing.
	 * @param retrySeconds number of seconds to retry.
	 */
	void setRetryDelay(long retrySeconds)
	{
		
	}

    /**
     * Builds a <code>WifiNetworkInfo</code> from a scanned network.
     * @param network <code>WiFiNetwork</code> instance .
     */
    WifiNetworkInfo(WiFiNetwork network)
    {
        // Snapshot of the scanned network. pendingInfo starts empty, and credential is not taken
        // from the scan, so it stays null. The connection status is mapped to a code through
        // ConnectionMappings.
        super("wifi");

        this.accessType = NetworkUtil.getAccessProcedure(network.getAccessType());
        this.bssid = network.getBSSID();
        this.capabilities = network.getCapabilities();
        this.captchaUrl = network.getCaptchaURL();
        this.connectionStatus = ConnectionMappings.statusToCode(network.getConnectionStatus());
        this.directoryId = network.getDirID();
        this.pendingInfo = "";
        this.security = network.getSecurity();
        this.ssid = network.getSSID();
        this.wifiKey = network.getWifiKey();
        this.directoryNetwork = network.isDirectoryNetwork();
        this.ipassIdentified = network.isIpassIdentifiedNetwork();
        this.blackListedInPreAuth = network.isBlackListedInPreAuth();
        this.exclusive = network.isExclusive();
        this.themisStatusKnown = network.isThemisStatusKnown();
        this.themisDefined = network.isThemisDefinedNetwork();
        this.themisFalsePositive = network.isThemisFalsePositiveNetwork();
        this.themisTruePositive = network.isThemisTruePositiveNetwork();
        // Eligibility is computed here from the scan, not copied.
        this.eligible = isEligibleNetwork(network);
        this.supportsAuthentication = network.supportsAuthentication();
        this.requiresUsernamePassword = network.requiresUsernamePassword();
        this.confidence = network.getThemisDerivedConfidence();
        this.signalLevel = network.getSignalLevel();
        this.rankingStatus = network.getThemisRankingStatus();
        this.tcMessage = network.getTCMsg();
        this.predictedSuccess =  network.getBestThemisPredictedSuccess();
        this.moving = network.isMovingNetwork();
        this.qoe = network.getThemisQoE();
        this.managedQoeFlag = network.getManagedQoEFlag();
        this.hidden = network.isHidden();
        this.preferred = network.isPreferred();
        this.userProbeEnabled = network.isUserProbeEnabled();
        this.autoConnectable = network.isAutoConnectable();
        this.markedForFhis2UserProbe = network.isMarkedForFHIS2UserProbe();
        this.redirectionUrl = network.getRedirectionUrl();
        this.passpointNetwork = network.isPasspointNetwork();
        this.passpointOperatorName = network.getPasspointOperatorFriendlyName();
    }

    
    /**
     * Clones an instance of a <code>WifiNetworkInfo</code> object.
     * @return a cloned instance of <code>WifiNetworkInfo</code> object.
     */
    @Override
    public synchronized WifiNetworkInfo clone()
    {
    	// Field-by-field copy. qoe and credential are shared references, not duplicated. Any field
    	// added to this class must also be added here, or clones lose it.
    	WifiNetworkInfo network = new WifiNetworkInfo();
    	network.ssid = this.ssid;
    	network.bssid = this.bssid;
    	network.capabilities = this.capabilities;
    	network.security = this.security;
    	network.wifiKey = this.wifiKey;
    	network.accessType = this.accessType;
    	network.signalLevel = this.signalLevel;
    	network.confidence = this.confidence;
    	network.directoryNetwork = this.directoryNetwork;
    	network.ipassIdentified = this.ipassIdentified;
    	network.eligible = this.eligible;
    	network.supportsAuthentication = this.supportsAuthentication;
    	network.captchaUrl = this.captchaUrl;
    	network.directoryId = this.directoryId;
    	network.requiresUsernamePassword = this.requiresUsernamePassword;
    	network.rankingStatus = this.rankingStatus;
    	network.themisTruePositive = this.themisTruePositive;
        network.blackListedInPreAuth = this.blackListedInPreAuth;
    	network.themisFalsePositive = this.themisFalsePositive;
    	network.themisDefined = this.themisDefined;
    	network.exclusive = this.exclusive;
    	network.connectionStatus = this.connectionStatus;
    	network.pendingInfo = this.pendingInfo;
    	network.tcMessage = this.tcMessage;
    	network.predictedSuccess = this.predictedSuccess;
    	network.credential = this.credential;
    	network.moving = this.moving;
    	network.qoe = this.qoe;
    	network.managedQoeFlag = this.managedQoeFlag;
    	network.hidden = this.hidden;
    	network.preferred = this.preferred;
    	network.userProbeEnabled = this.userProbeEnabled;
    	network.themisStatusKnown = this.themisStatusKnown;
    	network.autoConnectable = this.autoConnectable;
    	network.markedForFhis2UserProbe = this.markedForFhis2UserProbe;
    	network.redirectionUrl = this.redirectionUrl;
    	network.passpointNetwork = this.passpointNetwork;
    	network.passpointOperatorName = this.passpointOperatorName;
    	return network;
    }
    
    @Override
    public boolean equals(Object o)
    {
    	// Equality is decided by ssid and bssid alone. Every other field is
    	// ignored.
    	return (o != null && o instanceof WifiNetworkInfo && this.ssid.equals(((WifiNetworkInfo) o).ssid)
    			&& this.bssid.equals(((WifiNetworkInfo) o).bssid));
    }
    
    /**
     * Get how a user authenticates with the HotSpot.
     * @return an authentication mechanism for Hotspot.
     */
    public String getAccessType()
    {
        return accessType;
    }

    /**
     * Hotzone score
     * @return the derived confidence of this network
     */
    @Deprecated
    public int getConfidence()
    {
        return confidence;
    }

    /**
     * Get the <code>WifiNetworkInfo<code> current connection status code.
     * @return current connection status.
     */
    public int getConnectionStatus()
    {
        return connectionStatus;
    }

    /**
     * Get the credential attached to this network.
     * @return credential for this network, or null if none is set
     */
    public ActivationConfig getCredential()
    {
        return credential;
    }

    /**
     * Gets status of managed QoE flag
     *
     * @return <code>true</code>if this managedQoeFlag is set
     * <code>false</code>if this managedQoeFlag is not set
     * @see com.sollevel.themis.QoE
     */
    public boolean getManagedQoEFlag()
    {
       return managedQoeFlag;
    }
    
    /*
     * userPreferred or admin preferred
     */
    public boolean getPreferredFlag()
    {
    	return(preferred);
    }

    /**
     * Get security protocol used for wireless transmissions within this <code>WifiNetworkInfo</code>
	 * @return security used for WiFi connection
     */
    public String getSecurity()
    {
        return security;
    }

    /**
     * Get  service set identification (SSID) of this network.
     *
     * @return ssid of this <code>WifiNetworkInfo</code>
     */
    public String getSsid()
    {
        return ssid;
    }

    /**
     * Normalize the signal strength of this <code>WifiNetworkInfo</code> for display.
     *
     * @return   relative signal strength in range of 0-3
     */
    public int getUiSignalLevel()
    {
    	// Maps the raw level into 4 buckets, 0 to 3.
    	return WifiManager.calculateSignalLevel(this.signalLevel, 4);
    }

    /**
     * Key required for supplicant PSK authentication.
     * @return the WiFi key (PSK) required to access this Wi-Fi network.
     */
    public String getWifiKey()
    {
        return wifiKey;
    }

    @Override
    public int hashCode()
    {
        // A product of the two string hashes that wraps on int overflow. Multiplication is
        // commutative, so ssid "A" with bssid "B" hashes the same as ssid "B" with bssid "A".
        return this.ssid.hashCode() * this.bssid.hashCode();
    }
    
    /**
     * Auto connect is enabled for this <code>WifiNetworkInfo</code> ?
     * @return <code> true </code> if auto connect is enabled for this
     * <code>WifiNetworkInfo</code>,
     * otherwise <code> false </code> indicating that  auto connect is disabled
     */
    public boolean isAutoConnectable()
    {
    	return this.autoConnectable;
    }

    /**
     * Is this <code>WifiNetworkInfo</code> blacklisted in preauth ?
     * @return  <code> true </code> if this <code>WifiNetworkInfo</code> is blacklisted,
     * <code> false </code> otherwise
     */
    public boolean isBlackListedInPreAuth()
    {
    	return this.blackListedInPreAuth;
    }

    /**
     * Is this <code>WifiNetworkInfo</code> an identified own-brand network?
     * @return <code> true </code> if this <code>WifiNetworkInfo</code> is identified as such,
     *<code> false </code> otherwise
     */
    public boolean isIpassNetwork()
    {
        return ipassIdentified;
    }

    /**
     * Indicates whether this <code> WifiNetworkInfo </code> supports user authentication.
     *
     * @return <code> true </code>  if this <code> WifiNetworkInfo </code> supports authentication,
     * <code> false </code>  otherwise
     */
    public boolean requiresAuthentication()
    {
        return supportsAuthentication;
    }

    /**
     * Does this <code> WifiNetworkInfo </code> support username and password based
     * authentication?
     * @return <code> true </code> if this <code> WifiNetworkInfo </code> supports username and password
     * credentials, <code> false </code> otherwise.
     */
    public boolean requiresCredentials()
    {
        return requiresUsernamePassword;
    }

    /**
     * Set the bssid of this network
     * @param bssid The BSSID of the network.
     */
    public void setBssid(String bssid)
    {
        this.bssid = bssid;
    }

    /**
     * Set the SSID of this network.
     * @param ssid SSID of the network
     */
    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    /**
     * Set the WiFi key (PSK) required to access this network.
     * @param key Key or passphrase required to connect to the network.
     */
    public void setWifiKey(String key)
    {
        this.wifiKey = key;
    }

    /**
	 * A simplified string representing this <code>WifiNetworkInfo</code> object
	 * @return a simplified WifiNetworkInfo string
	 * 
	 */
    public String toCompactString()
    {
    	// The same prefix that toString() starts with.
    	return (this.ssid + "(" + this.bssid + "):");
    }

    @Override
    public String toString()
    {
    	
        StringBuilder buff = new StringBuilder();
        buff.append(this.ssid);
        buff.append("(");
        buff.append(this.bssid);
        buff.append("):");
        buff.append(" sec=");
        buff.append(this.security);
        buff.append(" lvl=");
        buff.append(this.signalLevel);
        buff.append(" cap=");
        buff.append(this.capabilities);
        buff.append(" acc=");
        buff.append(this.accessType);
        // Confidence is printed only for identified own-brand networks.
        if (this.ipassIdentified) {
        	buff.append(" ocn=");
        	buff.append(this.confidence);
        }

        return buff.toString();
    }
    
    private boolean isEligibleNetwork(WiFiNetwork network)
    {
        // Reads the mSsid field directly. A null or empty SSID is never eligible.
        if(StringUtil.isNullOrEmpty(network.mSsid))
            return false;
        // Passpoint networks are never eligible. Otherwise a directory or true-positive network is
        // eligible whatever its security.
        if((network.isDirectoryNetwork()||network.isThemisTruePositiveNetwork()) && network.isPasspointNetwork() == false)
            return true;
        // Open (non-secured), non-Passpoint networks are eligible even if not in the directory.
        if(!network.hasSecurity() && network.isPasspointNetwork() == false) {
            return true;
        }
        return false;
    }
}
