/*
 * Turns each received broadcast into a connected-or-not call on the single listener set through
 * setConnectivityListener, asking ConnectionUtils for the current state instead of reading the
 * intent.
 */
package tr.com.torterix.iu.auzef.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tr.com.torterix.iu.auzef.download.ConnectionUtils;

/**
 * Tells its listener when the connectivity changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityReceiverListener connectivityReceiverListener;

    public void setConnectivityListener(ConnectivityReceiverListener listener) {
        connectivityReceiverListener = listener;
    }

    public boolean isConnected(Context context) {
        return new ConnectionUtils().isNetworkAvailable(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is dropped, and a listener set later only hears
        // later broadcasts.
        if (connectivityReceiverListener != null)
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected(context));
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
