/*
 * Asks the system connectivity service for the active network. No active network, or one that is
 * not connected, gives false.
 */
package com.eltezo.freebooks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network right now.
 */
public class NetworkConnectionChecker {

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network at all.
        return networkInfo != null && networkInfo.isConnected();
    }
}
