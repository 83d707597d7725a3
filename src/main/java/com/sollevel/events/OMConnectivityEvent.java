package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.constants.EnumConnectionState;
import com.sollevel.util.StringUtil;

public class OMConnectivityEvent extends OMEvent {

    private EnumConnectionState mConnectionState;
    private String mNetworkType;
    /**
     * APP unless the three-argument constructor sets it. The source is not written to a parcel, so
     * parcelled events come back as APP.
     */
    private EventSource mSource = EventSource.APP;

    public OMConnectivityEvent(Parcel in) {
        // Maps the int back by ordinal, so reordering EnumConnectionState constants changes
        // meaning across a parcel, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException. A negative value stands for a null state.
        int state = in.readInt();
        mConnectionState = state < 0 ? null : EnumConnectionState.values()[state];
        mNetworkType = in.readString();
    }

    public OMConnectivityEvent(EnumConnectionState connectionState, String networkType) {
        mConnectionState = connectionState;
        mNetworkType = networkType;
    }

    public OMConnectivityEvent(EnumConnectionState connectionState, String networkType,
            EventSource source) {
        mConnectionState = connectionState;
        mNetworkType = networkType;
        mSource = source;
    }

    public EnumConnectionState getConnectionState() {
        return mConnectionState;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public EventSource getSource() {
        return mSource;
    }

    public static final Parcelable.Creator<OMConnectivityEvent> CREATOR = new Parcelable.Creator<OMConnectivityEvent>() {
        public OMConnectivityEvent createFromParcel(Parcel in) {
            return new OMConnectivityEvent(in);
        }

        public OMConnectivityEvent[] newArray(int size) {
            return new OMConnectivityEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null state is written as -1; the network type is always written, null included.
        if (mConnectionState != null) {
            dest.writeInt(mConnectionState.ordinal());
        } else {
            dest.writeInt(-1);
        }
        dest.writeString(mNetworkType);
    }

    /*
     * Enum describing the event source. OS -> Android OS is notifying application
     * APP -> Application specific notification
     */
    public enum EventSource {
        OS, APP
    }
}
