/*
 * Answers whether a network is connected, using a static context that must be set before
 * isAvailable is called.
 */
package com.cynelor.laguiklimbandoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks on the application context that AudioCacheService hands over when it starts.
 */
final class NetworkUtils {

    static Context context;

    private NetworkUtils() {
    }

    /**
     * True when a network is connected.
     */
    static boolean isAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
