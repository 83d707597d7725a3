/*
 * Reports a WiFi network change as a BSSID plus coarse and detailed states. It also holds either a
 * WifiInfo or a NetworkInfo, depending on which constructor built it, and the other stays null.
 * The event can be flattened to a Parcel, where writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.sollevel.events.wifi;

import android.annotation.TargetApi;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.events.OMEvent;

public class OMWiFiNetworkChangedEvent extends OMEvent
{
    private String mBssid;
    private EnumWifiNetworkState mNetworkState;
    private EnumWifiNetworkDetailedState mNetworkDetailedState;
    private NetworkInfo mNetworkInfo;
    private WifiInfo mWifiInfo;

    public static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = new Parcelable.Creator<OMWiFiNetworkChangedEvent>()
    {
        public OMWiFiNetworkChangedEvent createFromParcel(Parcel in)
        {
            return new OMWiFiNetworkChangedEvent(in);
        }

        public OMWiFiNetworkChangedEvent[] newArray(int size)
        {
            return new OMWiFiNetworkChangedEvent[size];
        }
    };


    public OMWiFiNetworkChangedEvent(String bssid, EnumWifiNetworkState networkState, EnumWifiNetworkDetailedState detailedState, WifiInfo wifiInfo)
    {
        mBssid = bssid;
        mNetworkState = networkState;
        mNetworkDetailedState = detailedState;
        mWifiInfo = wifiInfo;
    }

    /**
     * Leaves the WifiInfo field null, just as the WifiInfo constructor leaves NetworkInfo null.
     */
    public OMWiFiNetworkChangedEvent(String bssid, EnumWifiNetworkState networkState,
                                     EnumWifiNetworkDetailedState detailedState, NetworkInfo networkInfo)
    {
        mBssid = bssid;
        mNetworkState = networkState;
        mNetworkDetailedState = detailedState;
        mNetworkInfo = networkInfo;
    }

    /**
     * Only the BSSID and both states are restored, so getNetworkInfo and getWifiInfo return null
     * on an unparcelled event.
     */
    public OMWiFiNetworkChangedEvent(Parcel in)
    {
        mBssid = in.readString();
        int state = in.readInt();
        // States travel as enum ordinals, with -1 standing for null; reordering either enum
        // changes what a stored ordinal decodes to.
        mNetworkState = state < 0 ? null : EnumWifiNetworkState.values()[state];
        int detailedState = in.readInt();
        mNetworkDetailedState = detailedState < 0 ? null : EnumWifiNetworkDetailedState.values()[detailedState];
    }

    public String        getBssid()          { return mBssid; }
    public EnumWifiNetworkDetailedState getDetailedState()  { return mNetworkDetailedState; }
    public NetworkInfo   getNetworkInfo()    { return mNetworkInfo; }
    public EnumWifiNetworkState getNetworkState()   { return mNetworkState; }
    
    @TargetApi(Build.VERSION_CODES.P)
	public WifiInfo getWifiInfo() {
		return mWifiInfo;
	}

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(mBssid);

        // For example, a state at ordinal 2 writes 2 and a null state writes -1, and the reader
        // turns any negative value back into null.
        if (mNetworkState != null)
            parcel.writeInt(mNetworkState.ordinal());
        else
            parcel.writeInt(-1);

        if (mNetworkDetailedState != null)
            parcel.writeInt(mNetworkDetailedState.ordinal());
        else
            parcel.writeInt(-1);
    }
}
