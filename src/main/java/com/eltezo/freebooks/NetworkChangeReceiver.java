package com.eltezo.freebooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for connectivity changes; shows the online or offline snackbar while
 * MainActivity is on screen.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // displayNetworkInfo is static, so it is called only while MainActivity reports itself on
        // screen.
        if (MainActivity.active) {
            MainActivity.displayNetworkInfo(NetworkConnectionChecker.isConnected(context));
        }
    }
}
