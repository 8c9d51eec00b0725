/*
 * Queries Android Wi-Fi and connectivity state, can drop the current Wi-Fi link, and tests
 * internet reachability by pinging a host. Each method is static and stands alone; the
 * Context-based ones return a default (false, -1 or an empty string) when the context, system
 * service or info object is missing, except disconnectConfiguration. getWifiSSID builds on
 * isWifiConnected and reads the connection name only when that check passes. getNetworkId yields
 * the kind of id that disconnectConfiguration takes. The ping check blocks the calling thread
 * until the external process exits.
 */
package com.ixvodor.wewinprinter_utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 描述：网络连接工具
 */
public class ixvodorPrinterNetWorkUtil {
    /**
     * 判断WIFI适配器是否打开
     */
    public static boolean isEnableWIFIAdapter(Context contextObj) {
        boolean result = false;
        if (contextObj != null) {
            WifiManager wifiManager = (WifiManager) contextObj
                    .getApplicationContext().getSystemService("wifi");
            if (wifiManager != null) {
                // Reports whether the adapter is switched on, not whether it has joined a network;
                // isWifiConnected answers that.
                if (wifiManager.isWifiEnabled())
                    result = true;
            }
        }
        return result;
    }

    /**
     * 获取当前连接的NetworkId
     */
    public static int getNetworkId(Context contextObj) {
        // Stays -1 when there is no context, manager or connection info; Android's getNetworkId
        // also returns -1 when no network is current.
        int result = -1;
        if (contextObj != null) {
            WifiManager wifiManager = (WifiManager) contextObj
                    .getApplicationContext().getSystemService("wifi");
            if (wifiManager != null) {
                WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                if (mWifiInfo != null) {
                    result = mWifiInfo.getNetworkId();
                }
            }
        }
        return result;
    }

    /**
     * 通过NetworkId断开所有该NetworkId的连接
     */
    public static void disconnectConfiguration(Context contextObj, int networkId) {
        // contextObj must be non-null here, since it is used without a check.
        WifiManager wifiManager = (WifiManager) contextObj
                .getApplicationContext().getSystemService("wifi");
        if (wifiManager != null) {
            // Disables the saved configuration with this id, then drops the current association;
            // the boolean results of both calls are ignored.
            wifiManager.disableNetwork(networkId);
            wifiManager.disconnect();
        }
    }

    /**
     * 判断网络是否连接（WIFI和GPRS网络）
     *
     * @param context Application上下文
     * @return 是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo mNetworkInfo = connectivityManager
                        .getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    // All three checks must pass: available, connected, and an explicit CONNECTED
                    // state; any one failing, or no active network at all, leaves result false.
                    if (mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()) {
                        if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断WIFI是否连接成功
     *
     * @param context Application上下文
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        if (context == null) {
            System.out.println("判断WIFI是否已连接失败，Context为null！");
        } else {
            ConnectivityManager connService = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connService == null) {
                System.out.println("获取网络管理服务ConnectivityManager失败！");
            } else {
                // Asks only for the Wi-Fi network's info, so a device online through mobile data
                // alone still gets false.
                NetworkInfo mWifi = connService
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi != null) {
                    if (mWifi.isConnected())
                        result = true;
                }
            }
        }
        return result;
    }

    /**
     * 获取WIFI的连接名称
     *
     * @param context Application上下文
     */
    public static String getWifiSSID(Context context) {
        String result = "";
        // When Wi-Fi is not connected the method returns an empty string without touching
        // WifiManager.
        boolean isConnected = isWifiConnected(context);
        if (!isConnected) {
            result = "";
        } else {
            WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                System.out.println("获取网络管理服务WifiManager失败！");
                result = "";
            } else {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    System.out.println("获取WIFI信息失败！");
                    result = "";
                } else {
                    // Surrounding double quotes are stripped, so a reported "Office" becomes
                    // Office; a null SSID becomes an empty string.
                    result = wifiInfo.getSSID() != null ? wifiInfo.getSSID().replace("\"", "") : "";
                    int netId = -1;
                    // When the name is empty or the "<unknown ssid>" placeholder, it is recovered
                    // by matching the current network id against the saved configurations; if none
                    // matches, the result stays empty. Lower-casing with Locale.US keeps the match
                    // independent of the device language.
                    if (result.isEmpty() || result.toLowerCase(Locale.US).contains("<unknown ssid>")) {
                        result = "";
                        netId = wifiInfo.getNetworkId();
                        List<WifiConfiguration> lstWifiConfigurations = wifiManager.getConfiguredNetworks();
                        if (lstWifiConfigurations != null) {
                            Iterator<WifiConfiguration> iterator = lstWifiConfigurations.iterator();
                            while (iterator.hasNext()) {
                                WifiConfiguration tempWifiConfiguration = iterator.next();
                                if (tempWifiConfiguration.networkId == netId) {
                                    result = tempWifiConfiguration.SSID.replace("\"", "");
                                    break;
                                }
                            }
                        } else {
                            System.out.println("获取WIFI配置列表失败！");
                            result = "";
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断手机是否能上网
     */
    public static boolean isNetworkAvailable() {
        Process process = null;
        try {
            String ip = "www.baidu.com";
            Runtime runtime = Runtime.getRuntime();
            // Runs the system ping with a one-second deadline; exit status 0 means at least one
            // reply came back.
            process = runtime.exec("ping -w 1 " + ip);
            // Blocks the caller until ping exits; a failure to start the process or an interrupted
            // wait is logged and yields false.
            int status = process.waitFor();
            if (status == 0)
                return true;
        } catch (Exception e) {
            System.out.println("ping操作异常，原因："+e.getMessage());
        } finally {
            // destroy also closes the process's three streams.
            if (process != null)
                process.destroy();
        }
        return false;
    }
}
