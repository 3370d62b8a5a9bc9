/*
 * Relays connectivity broadcasts to listeners kept in one static list that every receiver instance
 * shares. A network info extra in the CONNECTED state tells each listener true, and a
 * no-connectivity flag set to true tells each listener false; one broadcast may trigger both
 * passes, either one or neither. Listeners stay registered until removed.
 */
package net.jalraro.eorder2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Static, so registrations outlive any receiver instance; null entries can be added and are
     * skipped during dispatch.
     */
    private static List<OnConnectionChangedListener> listeners = new LinkedList<OnConnectionChangedListener>();

    public static void addOnConnectionChangedListener(OnConnectionChangedListener connectionChangedListener) {
        listeners.add(connectionChangedListener);
    }

    public static void removeOnConnectionChangedListener(OnConnectionChangedListener connectionChangedListener) {
        listeners.remove(connectionChangedListener);
    }

    public static interface OnConnectionChangedListener {
        public void onInternetStateChanged(boolean isOnline);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {

            // A missing network info extra, or any state other than CONNECTED, sends no true
            // notification.
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                for (OnConnectionChangedListener connectionChangedListener:listeners){
                    if (connectionChangedListener!=null){
                        connectionChangedListener.onInternetStateChanged(true);
                    }
                }
            }
        }

        // Checked separately from the connected case; the flag defaults to false, so only an
        // explicit true sends false to listeners.
        if (intent.getExtras() != null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
            for (OnConnectionChangedListener connectionChangedListener:listeners){
                if (connectionChangedListener!=null){
                    connectionChangedListener.onInternetStateChanged(false);
                }
            }
        }

    }
}
