package com.branerix.hrbremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether network work may start now, from the device's active network. AudioCacheService
 * gives it the application context in onCreate; before that it answers false.
 */
public final class ConnectivityUtil {

    private static volatile Context context;

    private ConnectivityUtil() {
    }

    public static void init(Context context) {
        ConnectivityUtil.context = context.getApplicationContext();
    }

    public static boolean isAllowed() {
        final Context context = ConnectivityUtil.context;
        if (context == null) return false;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
