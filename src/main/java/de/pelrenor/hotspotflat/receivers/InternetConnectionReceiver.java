/*
 * Reacts to connectivity and Wi-Fi broadcasts, forwarding the results to a ConnectionListener
 * fixed at construction and to RxBus as banner events. On a CONNECTIVITY_CHANGE action it shows a
 * NoInternetDialog when NetworkInfo2 reports no connection. It then checks for an active Wi-Fi
 * network on every action, and finally reports Wi-Fi enabled or disabled from the intent's extra.
 */
package de.pelrenor.hotspotflat.receivers;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.weldezo.model.RxEvent;
import com.weldezo.utils.RxBus;

import de.pelrenor.hotspotflat.ui.dialog.NoInternetDialog;
import de.pelrenor.hotspotflat.util.NetworkInfo2;

public class InternetConnectionReceiver extends BroadcastReceiver {
    private ConnectionListener listener;


    public InternetConnectionReceiver(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Four callbacks. The internet and Wi-Fi connection results are passed as boxed Boolean
     * values.
     */
    public interface ConnectionListener {
        void onInternetStatusChanged(Boolean connected);
        void onWifiStateDisabled();
        void onWifiStateEnabled();
        void onWifiConnectionChanged(Boolean connected);
    }

    @Override
    public void onReceive(final Context pContext, final Intent pIntent) {
        // The status is read once and reused by both the dialog branch and the banner value in the
        // Wi-Fi check below.
        int status = NetworkInfo2.getConnectivityStatus(pContext);
        String action = pIntent.getAction();

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // 0 means no connection
            if (status == NetworkInfo2.TYPE_NOT_CONNECTED) {
                // The listener is notified and the banner event published before the dialog is
                // shown, all on the receiver's own context.
                Dialog dialog = new NoInternetDialog(pContext);
                listener.onInternetStatusChanged(false);
                RxBus.INSTANCE.publish(new RxEvent.ShowNoInternetBanner(true));
                dialog.show();
            } else {
                listener.onInternetStatusChanged(true);
                RxBus.INSTANCE.publish(new RxEvent.ShowNoInternetBanner(false));
            }
        }

        // This check runs for every action, after the connectivity block, so its banner event is
        // published last and decides the final state. For example, a mobile-only connection
        // publishes ShowNoInternetBanner(false) in both places.
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means nothing is connected, and it falls to the same branch as a
        // non-Wi-Fi network.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            listener.onWifiConnectionChanged(true);
            RxBus.INSTANCE.publish(new RxEvent.ShowNoInternetBanner(false));
        } else {
            listener.onWifiConnectionChanged(false);
            // The banner depends only on status here, so with no Wi-Fi and no connection at all it
            // is shown.
            RxBus.INSTANCE.publish(new RxEvent.ShowNoInternetBanner(status == NetworkInfo2.TYPE_NOT_CONNECTED));
        }

        // An intent without this extra defaults to WIFI_STATE_UNKNOWN, so neither Wi-Fi callback
        // fires. The enabling, disabling and unknown states also fall through the switch
        // unhandled.
        int wifiState = pIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                listener.onWifiStateEnabled();
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                listener.onWifiStateDisabled();
                break;
        }
    }

}
