/*
 * Static helper that answers whether a network is connected, using a Context stored once by
 * setContext.
 */
package com.oblarix.nussadanrara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Network state check, using the application context AudioCacheService hands
 * over in its onCreate.
 */
final class Connectivity {

    private static Context context;

    private Connectivity() {
    }

    static void setContext(Context context) {
        // Only the application context is kept, so the static field never holds on to the
        // component that handed it over.
        Connectivity.context = context.getApplicationContext();
    }

    /*
     * True when the ConnectivityManager reports a connected network; false
     * before a context was handed over.
     */
    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        // False also when no ConnectivityManager is returned, there is no active network, or the
        // active one is not yet connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
