package com.prilania.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prilania.common.KMLog;

/**
 * General Net Utilities
 */
public class KMNetUtil {
    /**
     * Constant for log
     */
    public static final KMLog Log = KMLog.getLog("KMNetUtil");

    /**
     * Get the first connected NetworkInfo
     * 
     * @param ct
     *            the context.
     * @return the first connected network, or null if there is none.
     */
    public static NetworkInfo getFirstConnectedNetwork(Context ct) {
        // test the network
        NetworkInfo ni = null;

        // Any exception, such as a missing service, is logged and yields null, the same result as
        // having no connected network.
        try {
            ConnectivityManager conn = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo[] netinfo = conn.getAllNetworkInfo();
                if (netinfo != null) {

                    // Picks the first CONNECTED entry in the order the system returns them, not
                    // the active default network.
                    for (int i = 0; i < netinfo.length; i++) {
                        if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            ni = netinfo[i];
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }

        return ni;
    }

    /**
     * Check whether has internet connection.
     * 
     * @param ct
     *            the context.
     * @return true if any network is connected.
     */
    public static boolean isNetworkAvailable(Context ct) {
        // True when some network reports CONNECTED; this does not prove that a remote host is
        // reachable.
        return (getFirstConnectedNetwork(ct) != null);
    }

    /**
     * Check whether you are using WIFI network.
     * 
     * @param context
     *            the context.
     * @return true if the active network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        // Get current network type
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the active default network is checked, so this returns false when Wi-Fi is
            // connected but another network is the default.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        } catch (Exception e) {
            // An exception here, including a null service, results in false.
            Log.e(e.getMessage());
            e.printStackTrace();
        }

        return false;
    }
}
