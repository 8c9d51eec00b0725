/*
 * Runs a one-shot Wi-Fi scan on a background thread and reports the results to a listener on the
 * main thread. It also answers connection questions, disconnects from networks and forgets saved
 * networks through WifiManager. search() checks the context, the adapter, location services and
 * the Wi-Fi power state, then registers mWifiReceiver and starts a scan. It then blocks on
 * mCondition until stopSearch() signals it or WIFI_SEARCH_TIMEOUT elapses. The receiver appends
 * each new BSSID to the shared scanResults list and posts a success callback, and the search
 * thread posts the final result. The fields scanResults, mIsWifiScanCompleted, mSearchThread and
 * isWaitingWifiEnabled are shared between the receiver, the search threads and stopSearch().
 */
package com.ixvodor.wewinprinter_connect.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wifi搜索Helper
 */

@SuppressWarnings("all")
public class WifiSearchHelper {

    /**
     * WIFI搜索超时时间(单位：s)
     */
    private final static int WIFI_SEARCH_TIMEOUT = 5;

    //搜索WIFI监听者
    private SearchWifiListener mSearchWifiListener;

    //WIFI管理器
    private WifiManager mWifiManager;

    //上下文
    private Context mContext;

    //获取上下文
    private Context getContext() {
        return mContext;
    }

    //设置上下文
    private void setContext(Context contenxt) {
        // Stores whatever the utility's getApplicationContext returns for the given context;
        // getContext(), getWifiManager() and the search thread all read this field back.
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(contenxt);
    }

    //WIFI搜索是否已完成
    private boolean mIsWifiScanCompleted = true;

    //WIFI扫描结果
    private List<ScanResult> scanResults = new ArrayList<>();

    //注册了WIFI接收器
    private boolean hasRegisterReceiver = false;

    //最近一次搜索的线程，只有它结束扫描并卸载WIFI接收器
    private volatile Thread mSearchThread = null;

    //WIFI是否处于关闭后重开状态
    private boolean isWaitingWifiEnabled = false;

    /**
     * Each value is delivered through onSearchWifiFailed, and every value has a path in search():
     * the three pre-checks, the enable wait, and the empty-result case, which splits into cancel
     * or timeout.
     */
    public enum ErrorType {SEARCH_WIFI_TIMEOUT, WIFI_ENABLE_ERROR, WIFI_ADAPTER_ERROR, NO_CONTEXT, SEARCH_WIFI_CANCEL, LOCATION_SERVICE_UNENABLE}

    /**
     * Returned by getScanResultState: connected when the result's SSID equals the current
     * connection's, unconnected when only a saved configuration matches, and unknown otherwise.
     */
    public enum StateType {connected, unconnected, unknown}

    /**
     * 搜索WIFI监听者
     */
    public interface SearchWifiListener {

        /**
         * 搜索到新的WIFI
         */
        void onSearchWifiSuccess(List<ScanResult> scanResults);

        /**
         * 搜索WIFI失败
         */
        void onSearchWifiFailed(ErrorType errorType);

        /**
         * 搜索WIFI结束
         */
        void onSearchWifiOver(List<ScanResult> scanResults);

    }

    /**
     * 是否正在搜索WIFI
     *
     * @return true:正在搜索
     */
    public boolean isScanning() {
        // The flag starts true, so this reports false until a search thread sets the flag to false
        // under mLock; stopSearch() sets it back to true.
        return !mIsWifiScanCompleted;
    }

    //获取当前链接的SSID
    public String getConnectedSSID() {
        // Falls back to the empty string when there is no WifiManager or the SSID is null or
        // empty. Otherwise the quotes are stripped, so a reported "\"Office\"" becomes Office.
        String _result = "";
        WifiManager _wm = getWifiManager();
        if (_wm == null) {
            System.out.println("获取当前连接的SSID失败，未获取到WIFI设备！");
        } else {
            String _SSID = _wm.getConnectionInfo().getSSID();
            if (_SSID != null && !_SSID.isEmpty())
                _result = _SSID.replace("\"", "");
        }
        return _result;
    }

    //广播接收器(WIFI接收器)
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A single receiver handles both actions registered in search(); any other intent, or
            // a missing WifiManager, is ignored.
            WifiManager wifiManager = getWifiManager();
            if (wifiManager != null && intent != null) {
                //扫描结果
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<ScanResult> _tempSearchList = wifiManager.getScanResults();
                    for (final ScanResult sr : _tempSearchList) {
                        // Deduplicated by BSSID, since each scan hands out fresh ScanResult
                        // objects; each new entry posts one callback, and every callback receives
                        // the same shared list.
                        boolean _isNew = true;
                        for (ScanResult _sr : scanResults) {
                            if (TextUtils.equals(_sr.BSSID, sr.BSSID)) {
                                _isNew = false;
                                break;
                            }
                        }
                        if (_isNew) {
                            scanResults.add(sr);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mSearchWifiListener != null)
                                            mSearchWifiListener.onSearchWifiSuccess(scanResults);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
                //WIFI状态改变
                if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Any Wi-Fi state change clears the flag, including the disable step of the
                    // toggle in search(). This ends that thread's polling wait.
                    isWaitingWifiEnabled = false;
                }
            }
        }
    };

    //主线程Handler
    private Handler mHandler = new Handler(Looper.getMainLooper());

    //线程锁
    private Lock mLock = new ReentrantLock();
    /**
     * mLock guards the hand-off of mIsWifiScanCompleted. The search thread awaits mCondition under
     * the lock, and stopSearch() signals it.
     */
    private Condition mCondition = mLock.newCondition();

    public WifiManager getWifiManager() {
        // Fetched lazily and cached; the method keeps returning null while no context has been
        // set.
        if (mWifiManager == null && getContext() != null)
            mWifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        return mWifiManager;
    }

    /**
     * 开始搜索Wifi
     */
    public void search(Context context, SearchWifiListener searchWifiListener) {
        // search() returns at once and the work runs on a new thread. The listener and context are
        // shared fields, so a later call also redirects callbacks still posted by an earlier
        // search.
        mSearchWifiListener = searchWifiListener;
        setContext(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper. It is torn down by the quit-then-loop
                // pair at the end of run().
                Looper.prepare();
                try {
                    // Each failed pre-check posts exactly one onSearchWifiFailed to the main
                    // thread and returns. The finally block below still runs, but unregisters
                    // nothing because hasRegisterReceiver is false or this thread was never marked
                    // as the latest.
                    if (getContext() == null) {
                        System.out.println("启动WIFI搜索失败，Context为null！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchWifiListener != null)
                                    mSearchWifiListener.onSearchWifiFailed(ErrorType.NO_CONTEXT);
                            }
                        });
                        return;
                    }
                    final WifiManager wifiManager = getWifiManager();
                    if (wifiManager == null) {
                        System.out.println("启动WIFI搜索失败，未获取到WIFI设备！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchWifiListener != null)
                                    mSearchWifiListener.onSearchWifiFailed(ErrorType.WIFI_ADAPTER_ERROR);
                            }
                        });
                        return;
                    }
                    //判断定位服务是否开启
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!isEnabledLocationService(getContext())) {
                            System.out.println("GPS定位未开启！");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSearchWifiListener != null)
                                        mSearchWifiListener.onSearchWifiFailed(ErrorType.LOCATION_SERVICE_UNENABLE);
                                }
                            });
                            return;
                        }
                    }
                    //启用Wifi
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                        Date time = new Date();
                        // The loop polls every 100 ms, and elapsed time is floored to whole
                        // seconds. At 3999 ms, 3999/1000 = 3 <= 3, so it keeps waiting; at 4000
                        // ms, 4 > 3, so it stops. The wait therefore lasts just under 4 seconds.
                        while (!wifiManager.isWifiEnabled() && (new Date().getTime() - time.getTime()) / 1000 <= 3) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The state is checked again after the wait because setWifiEnabled only
                    // requests the change.
                    if (!wifiManager.isWifiEnabled()) {
                        System.out.println("WIFI设备未开启！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchWifiListener != null)
                                    mSearchWifiListener.onSearchWifiFailed(ErrorType.WIFI_ENABLE_ERROR);
                            }
                        });
                        return;
                    }
                    // Signal any search thread still waiting on mCondition so an earlier search
                    // ends. This thread is marked as the latest first, so the earlier one leaves
                    // the receiver and the wait of this search alone.
                    mSearchThread = Thread.currentThread();
                    stopSearch();
                    try {
                        // The flag is set before registering so that the finally block knows to
                        // unregister; it is reset if registration throws.
                        hasRegisterReceiver = true;
                        //注册接收器，监听Wifi状态
                        IntentFilter _filter = new IntentFilter();
                        _filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                        //加入WIFI状态改变广播
                        _filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        getContext().registerReceiver(mWifiReceiver, _filter);
                    } catch (Exception e) {
                        hasRegisterReceiver = false;
                        System.out.println("注册WIFI接收器异常，原因：" + e.getMessage());
                    }
                    //开始扫描
                    if (!wifiManager.startScan()) {
                        //重启WIFI
                        isWaitingWifiEnabled = true;
                        // When startScan() returns false, Wi-Fi is toggled off and on. The thread
                        // then polls for up to 5000 ms until a state-change broadcast clears
                        // isWaitingWifiEnabled. A second scan is issued only if the flag was
                        // cleared; otherwise the thread goes straight to the timed wait with no
                        // scan pending.
                        wifiManager.setWifiEnabled(false);
                        wifiManager.setWifiEnabled(true);
                        //等待WIFI设备开启
                        long startDateTime = new Date().getTime();
                        while (isWaitingWifiEnabled && new Date().getTime() - startDateTime <= 5000) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!isWaitingWifiEnabled) {
                            wifiManager.startScan();
                        }
                    }
                    //阻塞当前线程 指定时间后自动取消扫描
                    mLock.lock();
                    //清除扫描结果
                    scanResults.clear();
                    //标记扫描完成状态为false
                    mIsWifiScanCompleted = false;
                    try {
                        // await releases mLock while waiting, which lets stopSearch() take it. It
                        // returns on a signal or after 5 seconds; an interrupt is only logged.
                        mCondition.await(WIFI_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        System.out.println("搜索WIFI时阻塞异常，原因：" + e.getMessage());
                    }
                    // The flag is copied before posting so that the runnable sees the value from
                    // the end of the wait. A later stopSearch() would otherwise flip it to true
                    // and turn a timeout into a cancel.
                    final boolean isScanCompleted = mIsWifiScanCompleted;
                    // The posted runnable reads scanResults on the main thread when it runs, not
                    // at the moment it is posted.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchWifiListener != null) {
                                if (scanResults.isEmpty()) {
                                    // An empty list with the flag true as the wait ended is reported
                                    // as a cancel, and with the flag still false as a timeout.
                                    if (isScanCompleted) {
                                        mSearchWifiListener.onSearchWifiFailed(ErrorType.SEARCH_WIFI_CANCEL);
                                    } else {
                                        mSearchWifiListener.onSearchWifiFailed(ErrorType.SEARCH_WIFI_TIMEOUT);
                                    }
                                } else {
                                    mSearchWifiListener.onSearchWifiOver(scanResults);
                                }
                            }
                        }
                    });
                    //停止扫描
                    if (mSearchThread == Thread.currentThread())
                        stopSearch();
                    // The stopSearch() call just above re-acquires mLock from the same thread,
                    // which ReentrantLock permits. Each lock() is released by its own unlock(), so
                    // this releases the outer hold.
                    mLock.unlock();
                } catch (Exception e) {
                    // Exceptions on this path are only logged, and the listener receives no
                    // callback for them.
                    System.out.println("搜索WIFI线程异常，原因：" + e.getMessage());
                } finally {
                    //注:在所有要跳出run方法的地方做清理卸载WIFI接收器功能
                    try {
                        // This finally also runs on the early returns above, which leave run()
                        // without reaching Looper.loop. Only the latest search unregisters.
                        if (hasRegisterReceiver && mSearchThread == Thread.currentThread())
                            getContext().unregisterReceiver(mWifiReceiver);
                    } catch (Exception e) {
                        System.out.println("卸载WIFI接收器异常，原因：" + e.getMessage());
                    }
                }
                // The Looper is quit first, so Looper.loop returns and this thread ends.
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * 停止搜索WIFI
     */
    public void stopSearch() {
        //标记扫描完成状态为true
        mLock.lock();
        // Can be called from any thread. When no search is waiting, it only sets the flag;
        // otherwise it wakes every waiter on mCondition. search() also calls it to end an earlier
        // search.
        mIsWifiScanCompleted = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * 获取扫描结果状态
     *
     * @param searchResult 扫描结果
     * @return 扫描结果状态
     */
    public StateType getScanResultState(ScanResult searchResult) {
        // The state stays unknown when there is no WifiManager or no current SSID.
        StateType _stateType = StateType.unknown;
        WifiManager _wifiManager = getWifiManager();
        if (_wifiManager == null) {
            System.out.println("获取WIFI扫描结果状态失败，未获取到WIFI设备！");
        } else {
            _stateType = StateType.unknown;
            // Quotes are stripped from both SSIDs before comparing. A result SSID of Lab and a
            // connection SSID of "\"Lab\"" both become Lab, which gives connected.
            String _connectedSSid = searchResult.SSID.replace("\"", "");
            String _deviceConnectedSSID = _wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            if (_deviceConnectedSSID != null && !_deviceConnectedSSID.isEmpty()) {
                if (_connectedSSid.equals(_deviceConnectedSSID)) {
                    _stateType = StateType.connected;
                } else {
                    // The first saved configuration whose unquoted SSID matches decides the state;
                    // with no saved-network list the state stays unknown.
                    List<WifiConfiguration> allNetConfiguration = _wifiManager.getConfiguredNetworks();
                    if (allNetConfiguration != null) {
                        Iterator<WifiConfiguration> iterator = allNetConfiguration.iterator();
                        while (iterator.hasNext()) {
                            WifiConfiguration configuration = iterator.next();
                            if (_connectedSSid.equals(configuration.SSID.replace("\"", ""))) {
                                _stateType = StateType.unconnected;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return _stateType;
    }

    /**
     * 断开当前网络连接
     */
    public void disconnectConfiguration() {
        WifiManager _wifiManager = getWifiManager();
        if (_wifiManager == null) {
            System.out.println("断开当前网络连接失败，未获取到WIFI设备！");
        } else {
            // A network id of -1 means no network is connected, so nothing is disabled or
            // disconnected in that case.
            int _connectedNetId = _wifiManager.getConnectionInfo().getNetworkId();
            if (_connectedNetId != -1) {
                _wifiManager.disableNetwork(_connectedNetId);
                _wifiManager.disconnect();
            }
        }
    }

    /**
     * 忘记指定SSID网络
     *
     * @param SSID 要忘记的SSID
     */
    public void forgetConfiguration(String SSID) {
        // The current connection is matched first; if it is the target, it is disconnected and its
        // id is used. Only without such a match are the saved configurations searched. The
        // argument is compared exactly against unquoted SSIDs, so it must be passed without
        // quotes.
        WifiManager _wifiManager = getWifiManager();
        if (_wifiManager == null) {
            System.out.println("忘记指定SSID网络失败，未获取到WIFI设备！");
        } else {
            int _targetNetId = -1;
            //查找当前连接的AP
            int _connectedNetId = _wifiManager.getConnectionInfo().getNetworkId();
            if (_connectedNetId != -1) {
                String _connectedSSId = _wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                if (_connectedSSId.equals(SSID)) {
                    disconnectConfiguration();
                    _targetNetId = _connectedNetId;
                }
            }
            if (_targetNetId == -1) {
                //查找已保存的网络
                List<WifiConfiguration> _tempConfiguration = _wifiManager.getConfiguredNetworks();
                // The first saved configuration with a matching unquoted SSID is chosen; null
                // entries are skipped, and with no saved-network list nothing is forgotten.
                if (_tempConfiguration != null) {
                    for (WifiConfiguration configuration : _tempConfiguration) {
                        if (configuration != null) {
                            String _targetSSID = configuration.SSID.replace("\"", "");
                            if (_targetSSID.equals(SSID)) {
                                _targetNetId = configuration.networkId;
                                break;
                            }
                        }
                    }
                }
            }
            // The network is removed only when an id was found, and the configuration is then
            // saved so the removal is persisted.
            if (_targetNetId != -1) {
                _wifiManager.removeNetwork(_targetNetId);
                _wifiManager.saveConfiguration();
            }
        }
    }

    /**
     * 判断是否启动GPS定位
     *
     * @param context 上下文
     * @return true:启动
     */
    public boolean isEnabledLocationService(Context context) {
        // The result is false for a null context or a missing LocationManager. Otherwise it is
        // true when either the GPS or the network provider is enabled.
        boolean result = false;
        if (context == null) {
            System.out.println("判断是否启动了GPS定位失败，Context为null！");
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return result;
    }
}
