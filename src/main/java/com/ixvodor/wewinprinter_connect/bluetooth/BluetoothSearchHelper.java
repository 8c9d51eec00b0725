/*
 * Runs a Bluetooth device discovery for a bounded time and reports named devices to a listener on
 * the main thread. search stores the listener and context, then runs one discovery worker, either
 * through a progress dialog with a cancel button or on a new thread with its own Looper. The
 * worker makes sure an adapter exists and is enabled, clears the shared device list, registers two
 * broadcast receivers, starts discovery and waits on a lock condition for up to five seconds. The
 * found receiver adds distinct named devices and posts progress, while the finished receiver,
 * stopSearch and the dialog's dismiss action set the finished flag and wake the worker. After
 * waking, the worker posts either the device list or a cancel or timeout error, then unregisters
 * its receivers.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙搜索辅助类
 * 1、传入搜索形式，支持传统Wewin自定义对话框形式，界面不阻塞;也支持异步阻塞形式
 * 2、通过堵塞，控制线程，最多5秒
 * 3、同设备会去重显示
 */
public class BluetoothSearchHelper {
    /**
     * Cached adapter, filled in by getBluetoothAdapter on its first successful lookup.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Devices found in the current search. It is cleared at the start of each worker run, and this
     * same list object is handed to every listener callback.
     */
    private List<BluetoothDevice> lstDevices = new ArrayList<BluetoothDevice>();
    /**
     * Language code read once in the constructor. It picks the dialog text, so "zh" shows
     * "正在搜索..." and any other code shows "Searching...".
     */
    private String localeLanguage = "";
    private final static int BLUETOOTH_SEARCH_TIMEOUT = 5;
    private SearchBluetoothListener mSearchBluetoothListener;
    /**
     * True whenever no worker is waiting. The worker sets it to false just before waiting and
     * stopSearch sets it back to true; isScanning reads it, and its value on wake-up tells a
     * cancelled search from a timed-out one.
     */
    private boolean mDiscoveryFinished = true;
    /**
     * Decides whether the worker's finally block unregisters the two receivers. It is set before
     * registering and cleared if registration throws.
     */
    private boolean hasRegisterReceiver = false;
    private Context mContext;

    private Context getContext() {
        return mContext;
    }

    private void setContext(Context context) {
        // The stored context is the one returned by
        // ixvodorPrinterCommonUtil.getApplicationContext. The receivers are registered and
        // unregistered on this same context.
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }


    /**
     * 搜索形式
     */
    public enum SearchType {
        /**
         * Search shows a progress dialog with a cancel button. SearchByThread, and any other
         * value, runs the worker on a new thread.
         */
        Search, SearchByThread,
    }

    /**
     * 蓝牙搜索错误类型
     */
    public enum BluetoothErrorType {
        SEARCH_BLUETOOTH_TIMEOUT,
        BLUETOOTH_ENABLE_ERROR,
        BLUETOOTH_ADAPTER_ERROR,
        NO_CONTEXT,
        SEARCH_BLUETOOTH_CANCEL,
    }

    /**
     * 蓝牙搜索回调接口
     */
    public interface SearchBluetoothListener {
        /**
         * 搜索蓝牙成功，回调
         */
        public void onSearchBluetoothSuccess(List<BluetoothDevice> lstDevices);

        /**
         * 搜索蓝牙失败，回调
         */
        public void onSearchBluetoothFailed(BluetoothErrorType errorType);

        /**
         * 搜索蓝牙完成，回调
         */
        public void onSearchBluetoothOver(List<BluetoothDevice> lstDevices);
    }


    public BluetoothSearchHelper() {
        // The language is captured here, so the dialog text keeps the locale that was in effect
        // when the helper was built.
        localeLanguage = Locale.getDefault().getLanguage();
    }

    /**
     * 检查是否支持蓝牙
     */
    public Boolean hasAdapter() {
        // This may trigger the adapter lookup and cache the adapter.
        return getBluetoothAdapter() != null ? true : false;
    }

    /**
     * 是否打开了蓝牙
     *
     * @return true 已打开；false 未打开或没有该设备
     */
    public boolean isEnabled() {
        if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取蓝牙适配器(如果不存在，返回null)
     */
    @SuppressLint("NewApi")
    public BluetoothAdapter getBluetoothAdapter() {
        // The lookup is repeated on each call until it yields an adapter, because only a non-null
        // result is cached.
        if (mBluetoothAdapter == null) {
            if (getContext() != null) {
                // From API 18 the adapter is taken from the system BluetoothManager. Without a
                // context, or if that gives null, the code falls back to getDefaultAdapter.
                if (Build.VERSION.SDK_INT >= 18) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        mBluetoothAdapter = bluetoothManager.getAdapter();
                    }
                }
            }
            if (mBluetoothAdapter == null) mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    /**
     * 是否在搜索
     */
    public boolean isScanning() {
        return !mDiscoveryFinished;
    }

    /**
     * 搜索蓝牙
     */
    public void search(Context context, SearchBluetoothListener listener, SearchType searchType) {
        // The listener and context are overwritten on every call, so a new search redirects the
        // callbacks of one already running.
        mSearchBluetoothListener = listener;
        setContext(context);
        try {
            if (getContext() == null) {
                System.out.println("启动蓝牙SPP搜索失败，Context为null！");
                // Failures are posted to the main-looper handler so that every listener callback
                // runs on the main thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mSearchBluetoothListener != null)
                            mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.NO_CONTEXT);
                    }
                });
            } else {
                switch (searchType) {
                    case Search:
                        // The worker is passed to the progress helper. Dismissing the dialog
                        // cancels discovery and calls stopSearch, which wakes the waiting worker
                        // early so it can report.
                        ixvodorPrinterAsyncProgress.progressRingShowCancelButton(
                                getContext(), mHandler, "",
                                localeLanguage.contains("zh") ? "正在搜索..." : "Searching...",
                                "", _discoveryWorker, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                                        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                                            bluetoothAdapter.cancelDiscovery();
                                        }
                                        stopSearch();
                                    }
                                }, null);
                        break;
                    case SearchByThread:
                    default:
                        // The thread runs the worker synchronously, so it stays blocked for the
                        // whole wait of up to five seconds.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The worker runs on a new thread, so a Looper is prepared for it.
                                // The looper is quit once the worker finishes, so Looper.loop
                                // returns and this thread ends.
                                Looper.prepare();
                                _discoveryWorker.run();
                                Looper.myLooper().quit();
                                Looper.loop();
                            }
                        }).start();
                        break;
                }
            }
        } catch (Exception ex) {
            // Exceptions raised while starting are only logged, and the listener gets no callback.
            System.out.println("搜索蓝牙设备列表异常，原因：" + ex.getMessage());
        }
    }

    /**
     * Bluetooth discovery worker
     */
    private Runnable _discoveryWorker = new Runnable() {
        @Override
        public void run() {
            try {
                // With no adapter, BLUETOOTH_ADAPTER_ERROR is posted and the worker returns before
                // registering any receiver.
                if (!hasAdapter()) {
                    System.out.println("获取蓝牙设备失败！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothListener != null)
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                        }
                    });
                    return;
                }

                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    // enable only requests the change, so the loop below polls isEnabled every 100
                    // ms.
                    bluetoothAdapter.enable();
                }
                Date startDate = new Date();
                while (!bluetoothAdapter.isEnabled()) {
                    Date endDate = new Date();
                    // The elapsed seconds use integer division, so the wait ends at about 4000 ms.
                    // At 3999 ms the division gives 3, which is not above 3; at 4000 ms it gives 4
                    // and the loop breaks.
                    if ((endDate.getTime() - startDate.getTime()) / 1000 > 3) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // If the adapter is still disabled after the polling, BLUETOOTH_ENABLE_ERROR is
                // posted.
                if (!bluetoothAdapter.isEnabled()) {
                    System.out.println("蓝牙设备未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothListener != null)
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ENABLE_ERROR);
                        }
                    });
                    return;
                }

                // Stop discovery first.
                stopSearch();
                // Clearing the list keeps devices from an earlier search out of this one's
                // results.
                lstDevices.clear();

                // Discovery service
                try {
                    // The flag is set before registering, so a registration that throws clears it
                    // and the finally block skips unregistering.
                    hasRegisterReceiver = true;
                    IntentFilter discoveryFinished = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                    getContext().registerReceiver(_discoveryFinishedReceiver, discoveryFinished);
                    IntentFilter ifilter = new IntentFilter("android.bluetooth.device.action.FOUND");
                    getContext().registerReceiver(_foundReceiver, ifilter);
                } catch (Exception ex) {
                    hasRegisterReceiver = false;
                    System.out.println("注册蓝牙接收器异常，原因：" + ex.getMessage());
                }
                // Start discovery.
                bluetoothAdapter.startDiscovery();

                try {
                    // The flag is cleared while holding the lock. await then releases the lock,
                    // letting stopSearch take it and signal, and it returns on a signal or after
                    // BLUETOOTH_SEARCH_TIMEOUT seconds.
                    mLock.lock();
                    mDiscoveryFinished = false;
                    // Block at most 5 seconds!
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("搜索蓝牙时阻塞异常，原因：" + e.getMessage());
                }
                // On wake-up, true means stopSearch ran, from the finished broadcast or a dialog
                // dismissal, and false means the wait timed out.
                final boolean discoveryFinished = mDiscoveryFinished;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchBluetoothListener != null) {
                            // With any devices found, onSearchBluetoothOver gets the list,
                            // whatever woke the worker. With none, the result is CANCEL if the
                            // flag was set and TIMEOUT if the five seconds ran out.
                            if (lstDevices == null || lstDevices.isEmpty()) {
                                if (discoveryFinished) {// 搜索已停止
                                    mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_CANCEL);
                                } else {// 超时
                                    mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                }
                            } else {// 搜索成功
                                mSearchBluetoothListener.onSearchBluetoothOver(lstDevices);
                            }
                        }
                    }
                });
                // The worker still holds the reentrant lock here, so stopSearch can take it again.
                // This marks the search finished and makes isScanning return false.
                stopSearch();
                mLock.unlock();

                // Cancel discovery if it is still running.
                if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
            } catch (Exception ex) {
                System.out.println("搜索蓝牙线程异常，原因：" + ex.getMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchBluetoothListener != null)
                            mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                    }
                });
            } finally {
                // The receivers are unregistered on every path once the flag is set, including
                // after the worker catches an exception.
                try {
                    if (hasRegisterReceiver) {
                        getContext().unregisterReceiver(_foundReceiver);
                        getContext().unregisterReceiver(_discoveryFinishedReceiver);
                    }
                } catch (Exception ex) {
                    System.out.println("卸载蓝牙接收器异常，原因：" + ex.getMessage());
                }
            }
        }
    };

    /**
     * Bluetooth found receiver
     */
    private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Devices with a null or empty name are ignored.
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null && device.getName() != null && !device.getName().isEmpty()) {
                    // BluetoothDevice equality compares hardware addresses, so a device reported
                    // several times is listed once.
                    if (!lstDevices.contains(device)) {
                        lstDevices.add(device);
                        // Each new device posts onSearchBluetoothSuccess with the whole list found
                        // so far.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchBluetoothListener != null)
                                    mSearchBluetoothListener.onSearchBluetoothSuccess(lstDevices);
                            }
                        });
                    }
                }
            }
        }
    };


    /**
     * Bluetooth finished receiver
     */
    private BroadcastReceiver _discoveryFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The end of system discovery wakes the waiting worker at once instead of letting it
            // wait out the timeout.
            stopSearch();
        }
    };


    /**
     * 停止搜索
     */
    public void stopSearch() {
        // This can be called from any thread. When no worker is waiting, it only sets the flag.
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * 打开蓝牙
     */
    public void openBluetooth() {
        if (getBluetoothAdapter() != null) {
            if (!getBluetoothAdapter().isEnabled()) {
                // enable only requests the change and returns without waiting for the adapter to
                // turn on.
                getBluetoothAdapter().enable();
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        if (getBluetoothAdapter() != null) {
            if (getBluetoothAdapter().isEnabled()) {
                // disable likewise only requests the change.
                getBluetoothAdapter().disable();
            }
        }
    }

    /**
     * This lock guards mDiscoveryFinished. Its condition is what the worker waits on and what
     * stopSearch signals.
     */
    private Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * The handler is bound to the main looper, so posted listener callbacks run on the main thread
     * whichever thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
}
