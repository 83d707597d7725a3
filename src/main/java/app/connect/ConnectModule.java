/*
 * Keeps the Context given at construction and builds a new ConnectionManager from it on each
 * createConnectService call.
 */
package app.connect;

import android.content.Context;

import app.wifi.connection.ConnectionManager;

import javax.inject.Singleton;

/**
 * Connection related module
 */
public class ConnectModule {
    public ConnectModule(Context context) {
        this.context = context;
    }

    @Singleton
    ConnectionManager createConnectService() {
        return new ConnectionManager(context);
    }

    private final Context context;
}
