/*
 * Holds one scan list, the active network and an error code; clone() builds a new snapshot whose
 * active network and list entries are each cloned, so the copy does not change when the original
 * is reset or refilled.
 */
package com.fendatro.smartconnect.autoconnect;

import java.util.ArrayList;

/**
 * Holds one scan result, the active network and an error code. Every method locks the
 * instance, so reads and resets from different threads see a consistent snapshot.
 */
public class NetworkSnapshot
{
	private ArrayList<WifiNetworkInfo> networkList;

	private ActiveNetwork activeNetwork;

	private int errorCode;

	public NetworkSnapshot() {
		networkList = new ArrayList<WifiNetworkInfo>();
		errorCode = 0;
	}

	synchronized void reset() {
		activeNetwork = null;
		// Clears the list in place, so a list earlier returned by getNetworkList or given to
		// setNetworkList is emptied too.
		networkList.clear();

		errorCode = 0;
	}

	synchronized void setActiveNetwork(ActiveNetwork network) {
		this.activeNetwork = network;
	}

	@Override
	public synchronized NetworkSnapshot clone() {
		NetworkSnapshot clone = new NetworkSnapshot();

		if (null != activeNetwork) {
			if (activeNetwork instanceof WifiNetworkInfo) {
				clone.activeNetwork = ((WifiNetworkInfo) activeNetwork).clone();
			} else {
				// Any active network that is not Wi-Fi is cast to CellularNetwork.
				clone.activeNetwork = ((CellularNetwork) activeNetwork).clone();
			}
		} else {
			clone.activeNetwork = null;
		}

		for (WifiNetworkInfo network : this.networkList) {
			clone.networkList.add(network.clone());
		}
		clone.errorCode = errorCode;

		return clone;
	}

	public synchronized ActiveNetwork getActiveNetwork() {
		return this.activeNetwork;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller happen outside this lock.
	 */
	public synchronized ArrayList<WifiNetworkInfo> getNetworkList() {
		return this.networkList;
	}

	public synchronized void setErrorCode(int error) {
		this.errorCode = error;
	}

	public synchronized void setNetworkList(ArrayList<WifiNetworkInfo> networks) {
		this.networkList = networks;
	}

	@Override
	public synchronized String toString() {
		StringBuffer info = new StringBuffer();
		info.append("Networks=");
		info.append(networkList.size());

		if (null != activeNetwork) {
			info.append("ActiveNetwork=[");
			info.append(activeNetwork.toString());
			info.append("] ");
		}

		info.append(", NetworkList=[");
		for (WifiNetworkInfo network : networkList) {
			info.append(network.toCompactString());
			info.append(" ");
		}
		info.append("]");

		// An error code of zero is left out of the text.
		if (0 != errorCode) {
			info.append(", Error : ");
			info.append(errorCode);
		}

		return info.toString();
	}
}
