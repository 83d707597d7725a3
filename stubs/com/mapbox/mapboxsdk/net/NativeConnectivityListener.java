// Stands in for Mapbox's NativeConnectivityListener, the bridge that hands the network state to
// the map engine's native code, which does not load on the JVM. With no engine to tell, the
// listener only keeps the last state it was given.
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {

    private boolean connected;

    NativeConnectivityListener() {
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        this.connected = connected;
    }
}
