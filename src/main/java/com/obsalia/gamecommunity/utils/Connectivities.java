/*
 * Turns CONNECTIVITY_ACTION broadcasts and on-demand checks into connected or not-connected
 * answers from ConnectivityManager's active network. A caller subclasses
 * ConnectivityChangeReceiver and registers it with registerReceiver. Each broadcast then calls
 * isConnected and dispatches to onConnected or onDisconnected. The same receiver and context must
 * later go to unregisterReceiver. isWifiConnected runs the same lookup and also requires the
 * network type to be WiFi.
 */
package com.obsalia.gamecommunity.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接状态：监听网络变化（CONNECTIVITY_ACTION），判断当前是否为 WiFi。
 */
public class Connectivities {
    /**
     * 网络变化时，有可用连接回调 onConnected()，否则回调 onDisconnected()。
     * 注册时系统会立即送来当前状态的粘性广播。
     */
    public abstract static class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored, so neither callback fires if the
            // receiver is registered with a wider filter.
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            if (isConnected(context)) {
                onConnected();
            } else {
                onDisconnected();
            }
        }

        protected abstract void onConnected();

        protected abstract void onDisconnected();
    }

    public static void registerReceiver(Context context, ConnectivityChangeReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterReceiver(Context context, ConnectivityChangeReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * A network that exists but is not yet connected, such as one still connecting, counts as
     * disconnected.
     */
    private static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // The service is looked up through the application context, so any Context, including a
        // short-lived Activity, can be passed in.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // ConnectivityManager returns null when there is no default network, and both callers
        // treat null as not connected.
        return manager.getActiveNetworkInfo();
    }
}
