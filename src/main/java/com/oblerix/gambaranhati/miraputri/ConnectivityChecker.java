package com.oblerix.gambaranhati.miraputri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection now.
 */
final class ConnectivityChecker {

    /**
     * AudioCacheService.onCreate hands in the application context.
     */
    static Context context;

    static boolean isAvailable() {

        final NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return info != null && info.isConnected();
    }
}
