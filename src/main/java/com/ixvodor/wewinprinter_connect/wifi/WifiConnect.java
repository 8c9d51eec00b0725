/*
 * Joins a printer's Wi-Fi network when needed and opens a TCP socket to it, exposing the socket's
 * streams to callers. doConnectDeviceByWifi fires the start callback, then a background thread
 * runs ConnectThread. ConnectThread handles two kinds of input. A String[] of SSID, IP and port is
 * used on the current network. A WifiConfiguration, ScanResult or SSID string makes it turn Wi-Fi
 * on, rewrite the saved configuration, switch to that network and pick a fixed address by SSID.
 * Either way it then makes up to 11 socket attempts and reports through OnWifiConnectOver. The
 * socket, streams, printer name, cached WifiManager and WifiInfo, Wi-Fi lock and volatile stop
 * flag are instance state shared by that thread and callers, and doCloseConnect resets them all so
 * the object can be reused.
 */
package com.ixvodor.wewinprinter_connect.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterNetWorkUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wifi连接操作相关类
 */
public class WifiConnect {

    //网络连接超时(单位：秒)
    private static final int WIFI_CONNECT_TIMEOUT = 10;
    /**
     * Connect timeout for each socket attempt in seconds, turned into 5000 ms in SocketRunnable;
     * it is separate from ConnectionTimeout, which becomes the read timeout.
     */
    private static final int WIFI_CONNECT_SOCKET_TIMEOUT = 5;

    private Context mContext;

    //获取WifiManager对象
    public WifiManager getWifiManager() {
        // Fetched lazily and cached; it stays null while no context is set, so callers such as
        // doOpenWifi and addNetwork check for null first. doCloseConnect clears the cache so the
        // next call fetches it again.
        if (mWifiManager == null && getContext() != null) {
            mWifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    private WifiManager mWifiManager;

    private WifiManager.WifiLock mWifiLock;

    //获取WifiInfo对象
    public WifiInfo getWifiInfo() {
        // The connection info is read once and then reused, so connectSSID disables whichever
        // network was current at the first call until doCloseConnect clears this cache.
        if (mWifiInfo == null) {
            mWifiInfo = getWifiManager().getConnectionInfo();
        }
        return mWifiInfo;
    }

    private WifiInfo mWifiInfo;

    private Context getContext() {
        return mContext;
    }

    public void setContext(Context _mContext) {
        // Stores what the util returns for the given context rather than the argument itself;
        // ConnectThread fails early when this ends up null.
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
    }

    public WifiConnect(Context context){
        setContext(context);
    }


    /**
     * socket通信
     */
    private Socket wifiSocket = null;

    //输出流
    private OutputStream outStream = null;

    /**
     * Null until a connection succeeds and null again after doCloseConnect.
     */
    public OutputStream getOutStream() {
        return outStream;
    }

    //输入流
    private InputStream inStream = null;

    public InputStream getInStream() {
        return inStream;
    }

    //打印机名称
    private String printerName = "";

    /**
     * Empty until a connection succeeds; then it holds the SSID, which for String[] input is its
     * first element.
     */
    public String getPrinterName() {
        return printerName;
    }


    /**
     * 是否取消连接
     */
    private volatile boolean isStopConnection = false;

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * Volatile because the connect thread polls it in the socket retry loop and in connectSSID's
     * wait loop; setting it true makes both give up, and doCloseConnect resets it to false.
     */
    public void setStopConnection(boolean stopConnection) {
        isStopConnection = stopConnection;
    }

    /**
     * 连接超时(单位：毫秒)
     */
    private int ConnectionTimeout = 5 * 1000;

    public int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    /**
     * Applied as the socket read timeout in milliseconds on the next socket attempt, not as a
     * connect timeout.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        ConnectionTimeout = connectionTimeout;
    }

    /**
     * 获取WIFI网络状态接口
     */
    public interface IWifiConnectionInterface {

        //启动连接
        void OnWifiConnectStart();

        //结束连接
        void OnWifiConnectOver(boolean Connected);
    }

    /**
     * Wifi连接
     *
     * @param deviceObject              连接对象，如果是Socket连接，格式为String[] {SSID名称,IP,端口}
     * @param _iWifiConnectSocketResult 获取Wifi网络状态接口
     * @param ConnectTimeout            超时时间(单位：毫秒)
     */
    public void doConnectDeviceByWifi(Object deviceObject, IWifiConnectionInterface _iWifiConnectSocketResult, int ConnectTimeout) {
        // A zero or negative value keeps the current timeout (5000 ms unless set earlier), and a
        // positive one stays in effect for later connections too.
        if (ConnectTimeout > 0) {
            setConnectionTimeout(ConnectTimeout);
        }
        doConnectDeviceByWifi(deviceObject, _iWifiConnectSocketResult);
    }

    /**
     * Wifi连接
     *
     * @param deviceObject              连接对象，如果是Socket连接，格式为String[] {SSID名称,IP,端口}
     * @param _iWifiConnectSocketResult 获取Wifi网络状态接口
     */
    public void doConnectDeviceByWifi(final Object deviceObject, final IWifiConnectionInterface _iWifiConnectSocketResult) {
        // The start callback runs on the caller's thread before the worker starts, while
        // OnWifiConnectOver is later invoked from the worker thread.
        if (_iWifiConnectSocketResult != null) {
            _iWifiConnectSocketResult.OnWifiConnectStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectThread(deviceObject, _iWifiConnectSocketResult);
            }
        }).start();
    }

    /**
     * Wifi连接
     *
     * @param deviceObject              连接对象，如果是Socket连接，格式为String[] {SSID名称,IP,端口}
     * @param _iWifiConnectSocketResult 获取Wifi网络状态接口
     */
    private void ConnectThread(Object deviceObject, IWifiConnectionInterface _iWifiConnectSocketResult) {
        // Each validation failure below logs, reports false to the listener if there is one and
        // returns without touching the socket state.
        if (getContext() == null) {
            System.out.println("启动WIFI或网络连接失败，Context为null！");
            if (_iWifiConnectSocketResult != null) {
                _iWifiConnectSocketResult.OnWifiConnectOver(false);
            }
            return;
        }
        if (deviceObject == null) {
            System.out.println("启动WIFI或网络连接失败，未获取到远程设备！");
            if (_iWifiConnectSocketResult != null) {
                _iWifiConnectSocketResult.OnWifiConnectOver(false);
            }
            return;
        }

        String SSID = "";
        String ipAddress = "";
        String ipPort = "";

        // A three-element String[] means the device is reached on the current network: no Wi-Fi
        // switching is done and the given IP and port are used as they are.
        if (deviceObject instanceof String[]) {
            String[] ipObjectList = (String[]) deviceObject;
            if (ipObjectList.length != 3) {
                System.out.println("获取连接参数失败！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }
            SSID = ipObjectList[0];
            ipAddress = ipObjectList[1];
            ipPort = ipObjectList[2];
            if (SSID == null || ipAddress == null || ipPort == null || SSID.isEmpty() || ipAddress.isEmpty() || ipPort.isEmpty()) {
                System.out.println("获取连接对象失败！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }

            // Only an existing Wi-Fi connection is required here; which network it is is not
            // checked against the given SSID.
            if (!ixvodorPrinterNetWorkUtil.isWifiConnected(getContext())) {
                System.out.println("启动网络连接失败，未检测到网络连接！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }
        } else {
            // Wi-Fi is switched on before the object type is checked, so an unsupported object
            // type can still enable the radio before failing on the empty SSID below.
            doOpenWifi();

            if (getWifiManager() == null) {
                System.out.println("启动WIFI连接失败，未获取到WifiManager！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }

            if (!getWifiManager().isWifiEnabled()) {
                System.out.println("启动WIFI设备失败！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }

            //获取SSID
            if (deviceObject instanceof WifiConfiguration) {
                WifiConfiguration wifiDevice = (WifiConfiguration) deviceObject;
                // Saved configurations keep the SSID in quotes, so the quotes are stripped to get
                // the plain name used for matching and as the printer name.
                SSID = wifiDevice.SSID.replace("\"", "");
            }

            if (deviceObject instanceof String) {
                SSID = (String) deviceObject;
            }

            if (deviceObject instanceof ScanResult) {
                ScanResult scanResult = (ScanResult) deviceObject;
                SSID = scanResult.SSID.replace("\"", "");
            }

            // Objects other than WifiConfiguration, String or ScanResult leave SSID empty and end
            // here.
            if (SSID == null || SSID.isEmpty()) {
                System.out.println("获取连接对象失败！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }

            System.out.println("开始网络连接！");

            //加密方式未知时按WPA加密处理
            int passMode = getSSIDConfigPassMode(SSID);
            // This also covers an SSID missing from the latest scan results, since
            // getSSIDConfigPassMode returns unknown then.
            if (passMode == WIFI_PASSMODE_UNKNOWN)
                passMode = WIFI_PASSMODE_WPA;
            // One fixed key is used for both WEP and WPA networks; only an open network gets an
            // empty key.
            String passKey = "12345678";
            if (passMode == WIFI_PASSMODE_NONE)
                passKey = "";

            //开始连接
            boolean bCanConnect = addNetwork(SSID, passKey, passMode);
            // A false result after the stop flag was set is logged as a cancellation rather than a
            // failure; the listener receives false in both cases.
            if (!bCanConnect) {
                if (isStopConnection()) {
                    System.out.println("网络连接被取消！");
                } else {
                    System.out.println("连接网络" + SSID + "失败！");
                }
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            } else {
                System.out.println("连接网络" + SSID + "成功！");
            }

            // SSIDs starting with "p70s" (case-insensitive) or recognised as new-protocol printers
            // use the first address. All others use the second. The port is the same either way.
            // The system properties ixvodor.printer.wifi.host / .port point both at another host.
            if (SSID.toLowerCase(Locale.US).startsWith("p70s") || ixvodorPrinterManager.IsNewProtocolPrinter(SSID)){
                ipAddress = System.getProperty("ixvodor.printer.wifi.host", "192.168.1.1");
                ipPort = System.getProperty("ixvodor.printer.wifi.port", "8899");
            }else {
                ipAddress = System.getProperty("ixvodor.printer.wifi.host", "10.10.100.254");
                ipPort = System.getProperty("ixvodor.printer.wifi.port", "8899");
            }
        }

        System.out.println("开始Socket连接！");

        //最多尝试11次
        int nCount = 0;
        // The worst case is 11 attempts, each bounded by the 5-second connect timeout plus a 10 ms
        // pause, roughly 55 seconds; setting the stop flag ends the loop before the next attempt.
        while (!isStopConnection() && nCount <= 10) {
            if (isStopConnection()) {
                System.out.println("Socket连接被取消！");
                if (_iWifiConnectSocketResult != null) {
                    _iWifiConnectSocketResult.OnWifiConnectOver(false);
                }
                return;
            }

            // run() is called directly, so each attempt blocks this worker thread in the Socket
            // connect, which is bounded by WIFI_CONNECT_SOCKET_TIMEOUT. Each attempt overwrites
            // wifiSocket, and a failed attempt leaves it null.
            SocketRunnable(ipAddress, ipPort).run();

            // The count rises after every attempt whether it succeeded or not, so reaching 11 ends
            // the loop.
            nCount++;

            // Only a connected socket ends the loop early; otherwise the next attempt replaces
            // wifiSocket.
            if (wifiSocket != null && wifiSocket.isConnected()) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Null here means every attempt failed, or the stop flag ended the loop before one
        // succeeded.
        if (wifiSocket == null) {
            System.out.println("创建Socket失败！");
            if (_iWifiConnectSocketResult != null) {
                _iWifiConnectSocketResult.OnWifiConnectOver(false);
            }
            return;
        }

        boolean isConnect = false;
        if (wifiSocket.isClosed()) {
            isConnect = false;
            System.out.println("连接Socket失败！");
        } else {
            try {
                //获取到获输入和输出流
                outStream = wifiSocket.getOutputStream();
                // Callers read these through getOutStream and getInStream once the listener has
                // reported true.
                inStream = wifiSocket.getInputStream();
                printerName = SSID;
                isConnect = true;
                System.out.println("连接Socket成功！");

                try {
                    //创建WIFI锁
                    creatWifiLock();
                    // A new lock is created for every successful connection; a failure while
                    // creating or acquiring it is caught after releasing, so it never turns a
                    // connected socket into a failure.
                    acquireWifiLock();
                } catch (Exception ex) {
                    //解除WIFI锁
                    releaseWifiLock();
                }
            } catch (Exception ex) {
                isConnect = false;
                System.out.println("获取数据流失败！");
            }
        }

        // This final report also covers a stop request that arrived after the socket was created;
        // the stream result alone decides the value passed.
        if (isStopConnection() && !isConnect) {
            System.out.println("Socket连接被取消！");
        }
        if (_iWifiConnectSocketResult != null) {
            _iWifiConnectSocketResult.OnWifiConnectOver(isConnect);
        }
    }

    /**
     * Socket连接线程
     *
     * @param ipAddress 远程设备IP地址
     * @param ipPort    远程设备IP端口
     */
    private Runnable SocketRunnable(final String ipAddress, final String ipPort) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // ConnectionTimeout becomes the read timeout in milliseconds via setSoTimeout.
                    // The connect itself is bounded by WIFI_CONNECT_SOCKET_TIMEOUT seconds.
                    wifiSocket = new Socket();
                    // A non-numeric or out-of-range port makes parseInt or InetSocketAddress
                    // throw, and the catch below treats that like a refused connection, so all 11
                    // attempts fail the same way.
                    wifiSocket.connect(new InetSocketAddress(ipAddress, Integer.parseInt(ipPort)), WIFI_CONNECT_SOCKET_TIMEOUT * 1000);
                    //设置长连接
                    wifiSocket.setKeepAlive(true);
                    //设置接收超时
                    wifiSocket.setSoTimeout(getConnectionTimeout());
                } catch (Exception ex) {
                    // The socket created above is closed before the field is cleared, so a socket
                    // that failed to connect is released.
                    if (wifiSocket != null) {
                        try {
                            wifiSocket.close();
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                        wifiSocket = null;
                    }
                    System.out.println("创建WIFI通信失败，原因：" + ex.getMessage());
                }
            }
        };
    }

    /**
     * 关闭连接
     */
    public void doCloseConnect() {

        // The lock is released first, then input, output and socket are closed in that order; each
        // failure is only logged so the later steps still run.
        releaseWifiLock();

        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            inStream = null;
        }
        if (outStream != null) {
            try {
                outStream.flush();
                outStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            outStream = null;
        }
        if (wifiSocket != null) {
            try {
                wifiSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            wifiSocket = null;
        }

        // Dropping the cached WifiManager and WifiInfo makes the next connection read them again,
        // which matters for connectSSID's use of the current network id.
        if (mWifiManager != null) {
            mWifiManager = null;
        }

        if (mWifiInfo != null) {
            mWifiInfo = null;
        }

        printerName = "";
        // Clearing the stop flag lets the same instance connect again; without it, a stop
        // requested earlier would cancel every later attempt.
        setStopConnection(false);
    }

    /***********************************************************************************************
     * Wifi连接操作相关方法
     **********************************************************************************************/
    /**
     * 启动Wifi设备
     */
    public void doOpenWifi() {
        if (getWifiManager() == null) {
            System.out.println("打开WIFI设备失败，未获取到WifiManager！");
            return;
        }
        try {
            // Enabling is only requested when Wi-Fi is off; the wait loop then polls every 500 ms.
            if (!getWifiManager().isWifiEnabled()) {
                getWifiManager().setWifiEnabled(true);

                //如果不是WIFI模式，等待启动Wifi设备(超时5秒)
                Date fromDate = new Date();
                while (true) {
                    if (getWifiManager().isWifiEnabled()) {
                        break;
                    }

                    //时间超过启动超时时间，跳出循环
                    Date endDate = new Date();
                    // Whole seconds are compared after integer division, so the loop gives up only
                    // once 6000 ms have passed (5900 ms gives 5, which is not above 5);
                    // ConnectThread then checks isWifiEnabled again itself.
                    if ((endDate.getTime() - fromDate.getTime()) / 1000 > 5) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("启动WIFI设备失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 关闭Wifi设备
     */
    public void doCloseWifi() {
        if (getWifiManager() == null) {
            System.out.println("关闭WIFI设备失败，未获取到WifiManager");
            return;
        }
        // No waiting or result check is done here.
        getWifiManager().setWifiEnabled(false);
    }

    /**
     * 添加一个网络
     *
     * @param SSID     SSID名称
     * @param passWord 连接密码
     * @param netType  加密方式
     * @return 是否连接成功
     */
    @SuppressLint("NewApi")
    private boolean addNetwork(String SSID, String passWord, int netType) {
        if (getWifiManager() == null) {
            System.out.println("加入网络失败，未获取到WifiManager！");
            return false;
        }
        // Already being on Wi-Fi with the same SSID (quotes stripped from the target) counts as
        // success with no configuration change; otherwise connectSSID runs with an empty BSSID, so
        // no BSSID is pinned.
        if (!ixvodorPrinterNetWorkUtil.isWifiConnected(getContext()) || !ixvodorPrinterNetWorkUtil.getWifiSSID(getContext()).equals(SSID.replace("\"", ""))) {
            String BSSID = "";
            return connectSSID(SSID, BSSID, passWord, netType);
        }
        return true;
    }

    /**
     * 这个函数只是把WIFI的配置找到
     *
     * @param SSID SSID名称
     * @return 已保存的网络配置，未找到时为null
     */
    private WifiConfiguration WifiIsExsits(String SSID) {
        if (getWifiManager() == null) {
            System.out.println("获取指定SSID的网络配置失败，未获取到WifiManager！");
            return null;
        }
        WifiConfiguration temp = null;
        try {
            List<WifiConfiguration> existingConfigs = getWifiManager().getConfiguredNetworks();
            // The first saved configuration whose unquoted SSID equals the unquoted target wins;
            // any exception during the lookup, including iterating a null list, yields null, so
            // connectSSID adds a new configuration.
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig == null)
                    continue;
                //比较时去掉SSID两侧的双引号
                String exSSID = existingConfig.SSID.replace("\"", "");
                if (exSSID.equals(SSID.replace("\"", ""))) {
                    temp = existingConfig;
                    break;
                }
            }
        } catch (Exception ex) {
            System.out.println("获取WIFI设备异常，原因：" + ex.getMessage());
            temp = null;
        }
        return temp;
    }

    //wifi锁
    private void acquireWifiLock() {
        // Checking isHeld keeps a repeated call from acquiring the same lock twice.
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        // The field is cleared only when the lock was held, so an unheld lock stays referenced
        // until creatWifiLock replaces it.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    private void creatWifiLock() {
        if (getWifiManager() == null) {
            System.out.println("创建WIFI锁失败，未获取到WifiManager！");
            return;
        }
        // Each call creates a new lock and drops the reference to any previous one.
        mWifiLock = getWifiManager().createWifiLock("MyWifiLock");
    }


    private boolean connectSSID(String SSID, String BSSID, String passKey, int passMode) {
        if (getWifiManager() == null) {
            System.out.println("连接网络" + SSID + "失败，未获取到WifiManager！");
            return false;
        }

        // The new configuration is built up front because it is needed both for updating a saved
        // entry and for adding a new one.
        WifiConfiguration config = WifiIsExsits(SSID);
        WifiConfiguration wifiCfg = createWifiConfiguration(SSID, BSSID, passKey, passMode);   //新建WIFI设置
        int netID = -1;

        if (config != null) {
            netID = config.networkId;
            // Removing the saved entry first means the new settings are added fresh; if removal
            // fails the entry is updated in place under its existing id, and if that also fails
            // the old id is reused unchanged.
            boolean bRemove = getWifiManager().removeNetwork(netID);   //删除已有网络配置
            if (bRemove) {
                netID = -1;
            } else {
                System.out.println("移除网络" + SSID + "配置失败！");
                //移除失败，尝试将配置更新
                wifiCfg.networkId = config.networkId;
                netID = getWifiManager().updateNetwork(wifiCfg);                    //更新现有WiFi设置
                if (netID < 0) {
                    System.out.println("更新网络" + SSID + "配置失败！");
                    netID = config.networkId;
                }
            }
        }

        // A netID below zero here means no saved entry existed or it was removed; a failed add is
        // the only early return on this path.
        if (netID < 0) {
            //创建WIFI连接
            netID = getWifiManager().addNetwork(wifiCfg);
            if (netID < 0) {
                System.out.println("添加网络" + SSID + "配置失败！");
                return false;
            }
        }

        // A failed save is only logged and connecting carries on.
        boolean ret = getWifiManager().saveConfiguration();
        if (!ret) {
            System.out.println("保存网络" + SSID + "配置失败！");
        }

        //切换到当前准备的网络
        getWifiManager().disableNetwork(getWifiInfo().getNetworkId());
        // Every other saved network is disabled so the device does not rejoin one of them while
        // joining the target; the target is skipped by network id.
        List<WifiConfiguration> list = getWifiManager().getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                if (netID == i.networkId) {
                    //这里跳过准备要切换的网络
                    continue;
                }
                //将其他所有网络先关闭
                getWifiManager().disableNetwork(i.networkId);
            }
        }
        // If enableNetwork fails, reconnect is tried as a fallback, and only a failure of that as
        // well ends the attempt.
        ret = getWifiManager().enableNetwork(netID, true);
        if (!ret) {
            System.out.println("切换网络" + SSID + "失败！");
            ret = getWifiManager().reconnect();
            if (!ret) {
                System.out.println("重连网络" + SSID + "失败！");
                return false;
            }
        }

        //检查WIFI是否连接成功
        boolean isConnect = false;
        Date fromDate = new Date();
        long startTime = fromDate.getTime();
        // Waiting runs in two phases polled every 100 ms: first until the util reports the new
        // network id, then, with the timer restarted, until the reported SSID matches. Each phase
        // allows about 11 seconds because the check divides to whole seconds and needs more than
        // 10, so the worst case is roughly 22 seconds; the stop flag aborts at any point.
        while (true) {
            if (isStopConnection()) {
                return false;
            }
            if (!isConnect) {
                int nCurNetID = ixvodorPrinterNetWorkUtil.getNetworkId(getContext());
                // Restarting the timer here gives the SSID check its own full timeout.
                if (nCurNetID == netID) {
                    isConnect = true;
                    //网络ID匹配后重新计时
                    startTime = new Date().getTime();
                }
            } else {
                String currentSSID = ixvodorPrinterNetWorkUtil.getWifiSSID(getContext());  //直接从网络连接信息中获取SSID
                if (currentSSID.equals(SSID.replace("\"", ""))) {
                    break;
                }
            }
            //超时判断
            Date toDate = new Date();
            long endTime = toDate.getTime();
            if ((endTime - startTime) / 1000 > WIFI_CONNECT_TIMEOUT) {
                System.out.println("连接网络" + SSID + "超时！");
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }


    //获取wifi的加密方式
    private final int WIFI_PASSMODE_UNKNOWN = -1;  //未知
    private final int WIFI_PASSMODE_NONE = 1;      //不需要密码
    private final int WIFI_PASSMODE_WEP = 2;       //wep加密
    private final int WIFI_PASSMODE_WPA = 3;       //wpa加密

    private int getSSIDConfigPassMode(String SSID) {
        int result = WIFI_PASSMODE_UNKNOWN;
        if (getWifiManager() == null) {
            System.out.println("获取WIFI的加密方式失败，未获取到WifiManager！");
            return result;
        }

        // Only the latest scan is searched, with an exact SSID match, so quotes are not stripped
        // here; the first matching result with non-empty capabilities decides the mode.
        List<ScanResult> list = getWifiManager().getScanResults();
        for (ScanResult scResult : list) {
            if (scResult == null)
                continue;
            if (scResult.SSID == null || scResult.SSID.isEmpty())
                continue;
            if (scResult.SSID.equals(SSID)) {
                String cap = scResult.capabilities;
                if (cap == null || cap.isEmpty())
                    continue;

                // WPA is checked first, so a capability string naming both WPA and WEP maps to
                // WPA, and a result naming neither maps to open.
                if (cap.contains("WPA") || cap.contains("wpa"))
                    result = WIFI_PASSMODE_WPA;
                else if (cap.contains("WEP") || cap.contains("wep"))
                    result = WIFI_PASSMODE_WEP;
                else
                    result = WIFI_PASSMODE_NONE;
                break;
            }
        }
        return result;
    }


    private WifiConfiguration createWifiConfiguration(String SSID, String BSSID, String passKey, int passMode) {
        // All algorithm sets are cleared so only the bits set below for the chosen mode are
        // present; a mode value matching none of the three leaves them empty.
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        //SSID要用双引号括起来
        config.SSID = "\"" + SSID + "\"";
        // connectSSID always passes an empty BSSID, so no BSSID is set on this path.
        if (!BSSID.isEmpty())
            config.BSSID = BSSID;
        // Marked hidden so the network is probed by name even when it is missing from a broadcast
        // scan.
        config.hiddenSSID = true;

        // 不需要密码
        if (passMode == WIFI_PASSMODE_NONE) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // WEP加密
        if (passMode == WIFI_PASSMODE_WEP) {
            // Hex keys of 10, 26 or 58 digits are stored unquoted as raw key bytes; anything else
            // is quoted as an ASCII key, so an 8-character key is stored as the same text in
            // double quotes.
            int len = passKey.length();
            // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
            if ((len == 10 || len == 26 || len == 58)
                    && passKey.matches("[0-9A-Fa-f]*")) {
                config.wepKeys[0] = passKey;
            } else {
                config.wepKeys[0] = '"' + passKey + '"';
            }
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        // WPA加密
        if (passMode == WIFI_PASSMODE_WPA) {
            // Exactly 64 hex digits are taken as a raw pre-shared key and stored unquoted; any
            // other key is quoted as a passphrase, so an 8-character key is stored with
            // surrounding quotes.
            if (passKey.matches("[0-9A-Fa-f]{64}")) {
                config.preSharedKey = passKey;
            } else {
                config.preSharedKey = '"' + passKey + '"';
            }
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;

        }
        return config;
    }
}
