/*
 * Answers connectivity questions through the system ConnectivityManager: whether any network is
 * connected and whether the active network is Wi-Fi. Exceptions from the system calls are logged
 * and turned into a negative answer, null or false, instead of being thrown.
 */
package com.brabevia.kmlib.kmcommon.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabevia.kmlib.kmcommon.common.KMLog;

public class KMNetUtil {

    public static final KMLog Log = KMLog.getLog("KMNetUtil");

    /**
     * Scans all networks in the order the system lists them and returns the first one in CONNECTED
     * state. Returns null when none is connected, when the service or the array is missing, or
     * when a call throws.
     */
    public static NetworkInfo getFirstConnectedNetwork(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo[] netinfo = connectivity.getAllNetworkInfo();
                if (netinfo != null) {
                    for (int i = 0; i < netinfo.length; i++) {
                        if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return netinfo[i];
                        }
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 判断当前网络是否正常连接
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getFirstConnectedNetwork(context);
        return info != null;
    }

    /**
     * Looks only at the active network, which can differ from the one getFirstConnectedNetwork
     * finds; returns false when there is no active network.
     */
    public static boolean isWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                return ni.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }
        return false;
    }
}
