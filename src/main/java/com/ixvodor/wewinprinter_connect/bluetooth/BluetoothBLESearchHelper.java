/*
 * Runs a time-limited Bluetooth Low Energy scan on a background thread and reports devices that
 * have a name to a listener on the main thread. scanLeDevice checks the context, BLE support and
 * location services, switches the adapter on if needed, and then starts either the legacy adapter
 * scan (API 23 and below) or a BluetoothLeScanner scan. It then blocks on a lock condition for up
 * to five seconds. Both scan callbacks add each new named device to the shared scanDevices list
 * and post a progress update. stopScanLeDevice sets the finished flag and signals the condition to
 * end the wait early, after which the final list, or a cancel or timeout failure, is posted and
 * the scan is stopped.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 功能：Bluetooth Low Energy
 * 说明：BLE帮助类，通过本地蓝牙适配器，扫描查找周围的可用蓝牙设备
 */
public class BluetoothBLESearchHelper {
    /**搜索蓝牙结果状态监听**/
    public interface SearchBluetoothBLEListener {
        /**
         * Receives the whole accumulated list, not just the newly found device, each time a new
         * device is added; it is posted to the main thread through mHandler.
         */
        void onSearchBluetoothSuccess(List<BluetoothDevice> list);
        /**
         * ScanCallbackClass.onScanFailed calls this directly on the scan callback's thread; every
         * other failure is posted to the main thread.
         */
        void onSearchBluetoothFailed(BluetoothBLEErrorType type);
        /**
         * Posted once per scan after the wait ends, and only when at least one named device was
         * collected.
         */
        void onSearchBluetoothOver(List<BluetoothDevice> list);
    }
    public enum BluetoothBLEErrorType {
        /**
         * Each value comes from one check in scanLeDevice, except BLUETOOTH_SCAN_ERROR, which both
         * scanLeDevice and onScanFailed can report.
         */
        NO_CONTEXT, SEARCH_BLUETOOTH_TIMEOUT, SEARCH_BLUETOOTH_CANCEL, BLUETOOTH_ENABLE_ERROR, BLUETOOTH_UNSUPPORT_BLE, BLUETOOTH_ADAPTER_ERROR, BLUETOOTH_SCAN_ERROR, LOCATION_SERVICE_UNENABLE
    }
    private SearchBluetoothBLEListener mSearchBluetoothBLEListener;
    /**
     * Seconds the worker thread waits on mCondition before reporting; the unit is applied through
     * TimeUnit.SECONDS at the await.
     */
    private static final int BLUETOOTH_SEARCH_TIMEOUT = 5;//搜索蓝牙最大超时时间
    private ScanCallbackClass scanCallbackClass;
    private LeScanCallbackClass leScanCallbackClass;
    /**
     * Set to false under mLock just before the wait and set to true by stopScanLeDevice; after the
     * wait it tells a cancel apart from a timeout.
     */
    private boolean mDiscoveryFinished = true;
    private Context mContext;
    /**
     * A copy-on-write list because scan callbacks add to it while posted main-thread runnables
     * read it. Listeners get this very list, so later additions, and the clear at the next scan
     * start, show up in any reference they keep.
     */
    private List<BluetoothDevice> scanDevices = new CopyOnWriteArrayList<>();
    private Context getContext() {
        return mContext;
    }

    private void setContext(Context mContext) {
        // A null result here makes scanLeDevice report NO_CONTEXT.
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(mContext);
    }

    private BluetoothAdapter mBluetoothAdapter = null;
    @SuppressLint("NewApi")
    public BluetoothAdapter getBluetoothAdapter() {
        // Resolves the adapter on the first call and caches it for the instance, using
        // BluetoothManager on API 18 and later with getDefaultAdapter as the fallback. It can
        // still be null, which scanLeDevice reports as BLUETOOTH_ADAPTER_ERROR.
        if (mBluetoothAdapter == null) {
            if (getContext() != null && android.os.Build.VERSION.SDK_INT >= 18) {
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }
            }
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    private Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread,
     * whichever thread produced it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public boolean isScanning() {
        // Reports true only during the timed wait; while the checks run and the adapter is being
        // enabled, it still returns false.
        return !mDiscoveryFinished;
    }

    /**
     * 功能：开始扫描蓝牙
     */
    @SuppressLint("NewApi")
    public void scanLeDevice(final Context context, final SearchBluetoothBLEListener mListener) {
        // Both fields are replaced on each call, and posted runnables read the listener field when
        // they run, so a second call during a scan sends the first scan's remaining callbacks to
        // the new listener.
        this.mSearchBluetoothBLEListener = mListener;
        setContext(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (getContext() == null) {
                    System.out.println("启动蓝牙BLE搜索失败，Context为null！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.NO_CONTEXT);
                        }
                    });
                } else if (!isSurpportedBLE(getContext())) {
                    System.out.println("蓝牙设备不支持BLE模式！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_UNSUPPORT_BLE);
                        }
                    });
                } else if (!isEnabledLocationService(getContext())) {
                    System.out.println("定位服务未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.LOCATION_SERVICE_UNENABLE);
                        }
                    });
                } else {
                    // The checks run in a fixed order (context, BLE support, location, adapter),
                    // and only the first one that fails is reported.
                    if (getBluetoothAdapter() != null) {
                        if (!getBluetoothAdapter().isEnabled()) {
                            getBluetoothAdapter().enable();
                        }
                        Date startDate = new Date();
                        while (!getBluetoothAdapter().isEnabled()) {
                            Date endDate = new Date();
                            // Polls every 100 ms. Integer division truncates to whole seconds, so
                            // 3999 ms gives 3 and polling goes on, while 4000 ms gives 4, which is
                            // over 3 and stops the loop. Enabling gets about four seconds.
                            long timeout = (endDate.getTime() - startDate.getTime()) / 1000;
                            if (timeout > 3) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Checked again because the loop also ends on timeout, not only once the
                        // adapter is enabled.
                        if (!getBluetoothAdapter().isEnabled()) {
                            System.out.println("蓝牙设备未开启！");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ENABLE_ERROR);
                                }
                            });
                            return;
                        }
                        // Sets the finished flag and signals the condition, which ends any wait
                        // still running from an earlier call on this instance. It does not stop
                        // the radio scan itself.
                        stopScanLeDevice();
                        // The legacy startLeScan reports failure through its boolean return. The
                        // BluetoothLeScanner path can fail here only when no scanner is available;
                        // later scan errors arrive through onScanFailed.
                        if (android.os.Build.VERSION.SDK_INT <= 23) {
                            if (leScanCallbackClass == null) {
                                leScanCallbackClass = new LeScanCallbackClass();
                            }
                            if (!getBluetoothAdapter().startLeScan(leScanCallbackClass)) {
                                System.out.println("蓝牙设备启动搜索失败！");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                                    }
                                });
                                return;
                            }
                        } else {
                            if (scanCallbackClass == null) {
                                scanCallbackClass = new ScanCallbackClass();
                            }
                            BluetoothLeScanner bluetoothLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
                            if (bluetoothLeScanner == null) {
                                System.out.println("蓝牙设备启动搜索失败！");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                                    }
                                });
                                return;
                            } else {
                                bluetoothLeScanner.startScan(scanCallbackClass);
                            }
                        }
                        // The list is cleared and the flag reset while holding the lock, so
                        // stopScanLeDevice cannot run between them. await releases the lock while
                        // waiting and takes it back before returning.
                        mLock.lock();
                        scanDevices.clear();
                        mDiscoveryFinished = false;
                        try {
                            // Returns on a signal, on timeout or on a spurious wakeup; the return
                            // value is ignored, and only the flag decides the outcome.
                            mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            System.out.println("搜索蓝牙时阻塞异常，原因：" + e.getMessage());
                        }
                        final boolean cancelled = mDiscoveryFinished;
                        if(mSearchBluetoothBLEListener != null){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty result is reported as a failure:
                                    // SEARCH_BLUETOOTH_CANCEL when the finished flag was
                                    // set as the wait ended, otherwise SEARCH_BLUETOOTH_TIMEOUT.
                                    if (scanDevices == null || scanDevices.isEmpty()) {
                                        if (cancelled) {
                                            mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_CANCEL);
                                        } else {
                                            mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                        }
                                    }
                                    else{
                                        mSearchBluetoothBLEListener.onSearchBluetoothOver(scanDevices);
                                    }
                                }
                            });
                        }
                        // Runs with the lock still held, which ReentrantLock allows. It makes
                        // isScanning report false before the radio scan is stopped.
                        stopScanLeDevice();
                        mLock.unlock();
                        // Each callback object, once created, is kept for the life of the
                        // instance, so both branches can run if the same instance has used both
                        // API paths.
                        if (leScanCallbackClass != null) {
                            getBluetoothAdapter().stopLeScan(leScanCallbackClass);
                        }
                        if (scanCallbackClass != null) {
                            BluetoothLeScanner leScanner = getBluetoothAdapter().getBluetoothLeScanner();
                            if (leScanner != null) leScanner.stopScan(scanCallbackClass);
                        }
                        // quit is called before loop, so loop finds the queue already quitting and
                        // returns at once, letting the thread end.
                        Looper.myLooper().quit();
                        Looper.loop();
                    } else {
                        System.out.println("获取蓝牙设备失败！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ADAPTER_ERROR);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 功能：停止扫描蓝牙
     */
    public void stopScanLeDevice() {
        mLock.lock();
        // Without a running scan, this only sets the flag; signalAll wakes a worker blocked at the
        // timed await.
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    @SuppressLint("NewApi")
    class ScanCallbackClass extends ScanCallback {
        /**
         * Stops the scanner and notifies the listener, but does not signal mCondition. The worker
         * therefore still waits out its timeout and then posts its own result.
         */
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(this);
            System.out.println("蓝牙BLE搜索设备异常，错误码：======>" +errorCode);
            if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
        }

        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            // Devices with a null or empty name are skipped. contains uses BluetoothDevice
            // equality, which compares addresses, so a device that advertises repeatedly is added
            // and announced once per scan.
            if ((device != null) && (device.getName() != null) && !device.getName().isEmpty()) {
                if (!scanDevices.contains(device)) {
                    scanDevices.add(device);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                        }
                    });
                }
            }
        }
    }

    @SuppressLint("NewApi")
    class LeScanCallbackClass implements BluetoothAdapter.LeScanCallback {
        /**
         * Applies the same name filter and deduplication as ScanCallbackClass; rssi and the scan
         * record are not used.
         */
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if ((device != null) && (device.getName() != null) && !device.getName().isEmpty()) {
                if (!scanDevices.contains(device)) {
                    scanDevices.add(device);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                        }
                    });
                }
            }
        }
    }

    /**
     * 功能：判断设备是否支持Bluetooth Low Energy,即BLE
     */
    @SuppressLint("InlinedApi")
    public boolean isSurpportedBLE(Context mContext) {
        boolean isSurpported = false;
        if (mContext == null) {
            System.out.println("判断设备是否支持蓝牙BLE失败，Context为null！");
        } else {
            // Below API 18 this stays false, which scanLeDevice reports as
            // BLUETOOTH_UNSUPPORT_BLE.
            if (mContext != null && android.os.Build.VERSION.SDK_INT >= 18) {
                isSurpported = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
        }
        return isSurpported;
    }

    /**
     * 功能：判断位置服务是否开启
     */
    public boolean isEnabledLocationService(Context mContext) {
        boolean isEnabled = false;
        if (mContext == null) {
            System.out.println("判断设备是否支持蓝牙BLE失败，Context为null！");
        } else {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null){
                // Either the GPS or the network provider is enough; only when both are off does
                // scanLeDevice report LOCATION_SERVICE_UNENABLE.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    isEnabled = true;
                }
            }
        }
        return isEnabled;
    }
}
