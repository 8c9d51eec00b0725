/*
 * Drives a Bluetooth serial label printer from one worker thread: the public do_* calls and the
 * Bluetooth broadcasts only queue messages or runnables, and handleMessage feeds them into two
 * state machines. The main machine moves through disconnected, pending-retry, connecting (bond,
 * open socket, first parameter read) and connected (idle, status check, print, get or set
 * parameters) states. The bond machine turns the adapter on, bonds a device or runs a discovery
 * scan, and posts bonding outcomes back to the main machine. Printer replies arrive through a
 * ReadPackageAsync reader, update mOngoingParam, mIsPrintable and mBufferSize, and wake the
 * machines with WhatOnReadDataPackage. Jobs that arrive in the wrong state are parked in
 * mPendingMessages and replayed later, cancels work through the mAsyncCancels bit set, and results
 * reach the caller through the IKMPrinterCallback methods.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brabevia.kmlib.kmapi.IKMLabel;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.ReadPackageAsync;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.common.KMMessage;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.common.MiniFsm;
import com.brabevia.kmlib.kmcommon.common.WaitEvent;
import com.brabevia.kmlib.kmcommon.common.WorkThread;
import com.brabevia.kmlib.kmcommon.device.RenviVelInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.view.RenviVelMsg;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements both the async printer interface and the callback interface: each callback method
 * here logs, wakes waiters where relevant, and forwards to the callback registered in do_init.
 */
public class RenviVelAsync extends WorkThread implements IKMPrinterAsync, IKMPrinterCallback {
    public static final KMLog Log = KMLog.getLog("T10_KM", 1);

    /**
     * The low 20 bits hold the single-bit command, job and bond codes, so WhatAllMask covers all
     * of those but none of the adapter and device events above it, nor WhatOnReadDataPackage; a
     * cancel of WhatAllMask therefore does not drop them in handleMessage.
     */
    private static final int WhatAllMask = 0x000fffff;
    /**
     * Job codes sit in bits 8 to 15; the states treat an event as a job when (event &
     * WhatMainJobMask) == event, so WhatPrintBitmap 0x100 passes while WhatConnect 0x4 gives 0 and
     * does not.
     */
    private static final int WhatMainJobMask = 0x0000ff00;
    private static final int WhatMainCommandMask = 0x000000ff;
    /**
     * Command codes are single bits so several can be joined into one cancel mask, as
     * do_disconnect does with WhatConnect | WhatReconnect plus the job mask.
     */
    private static final int WhatInit = 0x00000001;
    private static final int WhatCancel = 0x00000002;
    private static final int WhatConnect = 0x00000004;
    private static final int WhatDisconnect = 0x00000008;
    private static final int WhatReconnect = 0x00000010;
    private static final int WhatNfcDiscovery = 0x00000020;
    private static final int WhatPrintBitmap = 0x00000100;
    private static final int WhatRefreshPrinterParam = 0x00000200;
    private static final int WhatSetPrinterParam = 0x00000400;
    /**
     * Codes in this mask are passed by onMainTreat straight to the bond machine; isBondEvent tests
     * an event as a subset of it.
     */
    private static final int WhatBondFsmMask = 0x000f0000;
    private static final int WhatBondDevice = 0x00010000;
    private static final int WhatSppDiscovery = 0x00020000;
    /**
     * Adapter and device events count up in steps of 0x00100000 instead of being single bits, so
     * WhatAdapterDisabled 0x00300000 shares bits with Enabling and Enabled; the state handlers
     * compare them only for equality.
     */
    private static final int WhatAdapterEnabling = 0x00100000;
    private static final int WhatAdapterEnabled = 0x00200000;
    private static final int WhatAdapterDisabled = 0x00300000;
    private static final int WhatDeviceBonding = 0x00400000;
    private static final int WhatDeviceBonded = 0x00500000;
    private static final int WhatDeviceUnbonded = 0x00600000;
    private static final int WhatDevicePairingRequest = 0x00700000;
    private static final int WhatDeviceConnected = 0x00800000;
    private static final int WhatDeviceDisconnected = 0x00900000;
    /***************************************************************************
     * 内部消息：读到打印机应答包后发送
     */
    protected static final int WhatOnReadDataPackage = 0x10000000;
    /**
     * MiniFsm 内部事件：进入状态、离开状态、定时器0/1/2触发
     */
    private static final int FsmEnter = 0x7F0000F1;
    private static final int FsmLeave = 0x7F0000F2;
    private static final int FsmTick0 = 0x7F0000F3;
    private static final int FsmTick1 = 0x7F0000F4;
    private static final int FsmTick2 = 0x7F0000F5;
    /**
     * Retry policy of ms_pending while jobs are parked: up to ConnectedRetryCount reconnects
     * spaced ConnectedRetryDelay ms apart, after which the parked jobs are cancelled.
     */
    protected static final long ConnectedRetryDelay = 1000L;
    protected static final int ConnectedRetryCount = 3;
    /**
     * Top-level main states use separate high bits; the nested states below OR a sub-code into
     * their parent, so ms_____prt_send_data (0x20111100) keeps both the ms_connected bit and the
     * 0x00110000 bits of ms___print.
     */
    protected static final int ms_disconnected = 0x01000000;
    protected static final int ms_pending = 0x02000000;
    protected static final int ms_connecting = 0x10000000;
    protected static final int ms_connected = 0x20000000;
    /**
     * Bond machine states; bs_enableAdapter is a detour that keeps in mFlag whether bs_bonding or
     * bs_sppDiscovery is entered once the adapter is on.
     */
    protected static final int bs_idle = 0x01000000;
    protected static final int bs_enableAdapter = 0x02000000;
    protected static final int bs_bonding = 0x03000000;
    protected static final int bs_sppDiscovery = 0x08000000;
    protected static final int ms___idle = ms_connected | 0x00010000;
    protected static final int ms___check = ms_connected | 0x00100000;
    protected static final int ms_____checking = ms_connected | 0x00100100;
    protected static final int ms_____check_ok = ms_connected | 0x00100200;
    protected static final int ms___print = ms_connected | 0x00110000;
    protected static final int ms_____prt_prepare = ms_connected | 0x00110100;
    protected static final int ms_____prt_send_data = ms_connected | 0x00111100;
    protected static final int ms_____prt_waitbuffer = ms_connected | 0x00111200;
    protected static final int ms_____prt_waitfinish = ms_connected | 0x00112100;
    protected static final int ms___getparam = ms_connected | 0x00210000;
    protected static final int ms___setparam = ms_connected | 0x00220000;
    /**
     * The connecting sub-states run in order: bond the device, open the RFCOMM socket, then read
     * the printer parameters once before ms___idle.
     */
    protected static final int ms___bonding = ms_connecting | 0x00010000;
    protected static final int ms___connecting = ms_connecting | 0x00030000;
    protected static final int ms___initparam = ms_connecting | 0x00040000;
    /**
     * Back-off in seconds for automatic reconnects from ms_pending when no job is parked; once all
     * five are used no timer is armed until mPendingRetryCount is reset by entering
     * ms_disconnected or ms_connected.
     */
    protected static long[] mPendingRetryDelay = {2L, 5L, 11L, 23L, 47L};
    /**
     * Woken by onConnStateChange and onPrinterStateChange; do_waitPrinterConnStatus sleeps on it
     * in slices of at most 100 ms and rechecks the status after each.
     */
    protected final WaitEvent mStateEvent = new WaitEvent();
    /**
     * Created in init2; fini switches both to state 0 and drops them.
     */
    protected MiniFsm mMainFsm, mBondFsm;
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;
    /**
     * Reader over the current socket's input stream; callbacks from a reader that has since been
     * replaced are ignored by isMainInputRead.
     */
    protected ReadPackageAsync mInputReader;
    protected BluetoothSocket mBluetoothSocket;
    /**
     * The connect attempt that is still wanted; ms___connecting clears it on leave, which makes a
     * running attempt stop and close any socket it opened.
     */
    protected Thread mConnectThread;
    /**
     * Page count taken from a CMD_PRINT_STEP reply and reported as a Success progress.
     */
    protected int mPrintedPage;
    protected BroadcastReceiver mAdapterReceiver;
    protected BroadcastReceiver mDiscoveryReceiver;
    /**
     * Never this object itself, see do_init; read through getCallback, which gives null once the
     * instance is no longer valid.
     */
    protected IKMPrinterCallback mCallback;
    protected Context mContext;
    /**
     * 蓝牙串口返回来的剩余包内存,自动计算
     */
    protected int mBufferSize = 0;
    /**
     * Counts reconnect tries in ms_pending; with parked jobs it is compared with
     * ConnectedRetryCount, without them it indexes mPendingRetryDelay.
     */
    private int mPendingRetryCount = 0;
    /**
     * Last printable status decoded from a reply; act_RequestIsPrintablePkg resets it to
     * KMIP_ENVNOTREADY before each request so an old IsOK is not acted on while the new reply is
     * still due.
     */
    private PrinterStatus mIsPrintable = PrinterStatus.IsOK;
    /**
     * Print job data, filled on entering ms_____prt_prepare and cleared by the ms___print handler
     * on FsmLeave: the encoded package and the chunk to send next.
     */
    private BitmapPackage mPrintPackage;
    private PackageBuffer mPrintBuffer;
    private int mPrintCopies;
    /**
     * Negative while a copy has its data ready but nothing written yet: -1 before copy 1, -2
     * before copy 2; the first write of the copy makes it positive.
     */
    private int mPrintCopy;
    /**
     * Message codes to drop: handleMessage discards any queued message whose code shares a bit
     * with this set, and the next WhatCancel merges it into its own arg1 and clears it.
     */
    private int mAsyncCancels = 0;
    /**
     * Read and written under LOCK; callers see it through getPrinterConnStatus.
     */
    private PrinterConnStatus mPrinterConnStatus = PrinterConnStatus.Disconnected;
    private PrinterDevice mPrinterDevice = null;
    /**
     * Parameters from the last finished read, replaced as a whole by
     * notifyPrinterParamChangedIfNeeded; the reply parser writes only mOngoingParam.
     */
    public PrinterParam mPrinterParam = CommandT10.Default_PrinterParam.clone();
    /**
     * The device last passed to do_connect; do_reconnect, do_print, do_refresh and setPrinterParam
     * refuse to queue anything while it is null.
     */
    private PrinterDevice mReqConnectAddress;
    /**
     * Scratch copy filled field by field as parameter replies arrive, then compared with
     * mPrinterParam when a read finishes.
     */
    private PrinterParam mOngoingParam = CommandT10.Default_PrinterParam.clone();
    private Bitmap mPrintBitmap;
    /**
     * The bond request being served, set when bs_idle accepts WhatBondDevice and cleared on
     * re-entering bs_idle.
     */
    private BondDeviceMessage mBondingMessage;
    /**
     * Messages a state answered with RESULT_PENDING, kept in arrival order until a later state
     * replays or cancels them.
     */
    private ArrayList<Message> mPendingMessages;
    /**
     * Holds the name that triggers an automatic connect when a discovery scan reports a printer
     * with it, see onDeviceDiscovery.
     */
    private DeviceDiscoverMessage mDeviceDiscoverMessage;
    /**
     * Singleton for getInstance; do_quit clears it when this object is the singleton, so the next
     * getInstance builds a new one.
     */
    private static RenviVelAsync gInstance = null;

    /**
     * Private so that instances come from getInstance or newInstance; no worker runs until
     * do_init.
     */
    private RenviVelAsync() {
    }

    /***************************************************************************
     * 获取单例
     *
     * @return instance
     */
    public static IKMPrinterAsync getInstance() {
        // The class lock makes the lazy creation happen once even when two threads call first at
        // the same time.
        synchronized (RenviVelAsync.class) {
            if (gInstance == null) {
                gInstance = new RenviVelAsync();
                Log.d("RenviVelAsync.getInstance() created.");
            }
            return gInstance;
        }
    }

    /**
     * 返回一个新的实例
     *
     * @return instance
     */
    public static IKMPrinterAsync newInstance() {
        // A separate instance outside the singleton, needing its own do_init before use.
        return new RenviVelAsync();
    }

    /**
     * 内部工具函数:设备名为空时从蓝牙取得设备名
     *
     * @param pdev
     * @return
     */
    protected static PrinterDevice getPrinterDevice(PrinterDevice pdev) {
        // A device that already has a name is returned as is; otherwise a new PrinterDevice is
        // built with the name looked up for its address, so the caller's object is left unchanged.
        if (pdev != null && pdev.getName() == null) {
            String name = BluetoothUtils.getDeviceName(pdev.getAddr());
            return new PrinterDevice(name, pdev.getAddr(), pdev.getAddressType());
        }
        return pdev;
    }

    public static boolean getSupportOldPackage() {
        return true;
    }

    /**
     * backcall cannot be self
     *
     * @param backcall backcall
     * @param context  context
     * @return boolean
     */
    @Override
    public boolean do_init(Context context, IKMPrinterCallback backcall) {
        // A null context falls back to KMApplication's context; if that is null too, nothing is
        // started and false is returned.
        if (context == null) {
            context = KMApplication.getContext();
            if (context == null) {
                return false;
            }
        }
        boolean startAs = false;
        // Only the application context is kept, and the callback is stored as null when it is this
        // object, because each callback method here forwards to mCallback and would otherwise call
        // itself without end.
        synchronized (LOCK) {
            mContext = context.getApplicationContext();
            mCallback = backcall == this ? null : backcall;
        }
        // If the worker cannot start, fini undoes the partial setup; otherwise WhatInit is queued
        // and its send result is returned.
        if (!start(8)) {
            Log.e("RenviVelAsync.do_init() start thread failed!");
            fini();
        } else {
            Log.v("RenviVelAsync.do_init() success.");
            startAs = sendMessage(WhatInit);
        }
        return startAs;
    }

    /**
     * 注销
     */
    @Override
    public void do_quit() {
        // Dropping the callback and the singleton first means no further events reach the caller
        // and the next getInstance creates a new object.
        synchronized (LOCK) {
            mCallback = null;
            if (this == gInstance) {
                gInstance = null;
            }
        }
        if (isValid()) {
            // The queue is emptied and all command, job and bond codes are marked cancelled except
            // WhatDisconnect, so the disconnect queued next is not dropped by handleMessage and
            // the machines get to close the connection.
            removeAllMessages();
            // cancel all async actions
            cancelAsyncActions(WhatAllMask, WhatDisconnect);
            sendMessage(WhatDisconnect);
            Log.v("RenviVelAsync.do_quit() ...");
        }
        super.quit();
    }

    /**
     * 连接打印机，在连接指令下发后会进入连接中状态。 该方法连接并不是立刻成功
     *
     * @param name 打印机蓝牙设备蓝牙名
     * @return
     */
    @Override
    public boolean do_connect(String name) {
        // Looks the printer up by its Bluetooth name; if no device comes back, do_connect receives
        // null and returns false.
        return do_connect(BluetoothUtils.getPrinterByName(name));
    }

    /**
     * 同步连接，该同步方法并非真正是阻塞连接，只是等待连接成功的结果
     *
     * @param name address must value
     * @return 结果
     */
    @Override
    public boolean do_connectSync(String name) {
        return do_connectSync(BluetoothUtils.getPrinterByName(name));
    }


    /**
     * 连接打印机，在连接指令下发后会进入连接中状态。 该方法连接并不是立刻成功
     *
     * @param address The device information won't accept null values
     * @return the result
     */
    @Override
    public boolean do_connect(PrinterDevice address) {
        boolean startAs = false;
        // The address is stored before the message is queued, so do_reconnect and the job methods
        // can use it before the worker has handled the connect.
        if (address != null && address.isValid() && isValid()) {
            synchronized (LOCK) {
                mReqConnectAddress = address;
            }
            startAs = sendMessage(WhatConnect, address);
        }
        return startAs;
    }

    /**
     * 同步连接，该同步方法并非真正是阻塞连接，只是等待连接成功的结果
     * 最多等待4500ms
     *
     * @param address The device information won't accept null values
     * @return 结果
     */
    @Override
    public boolean do_connectSync(PrinterDevice address) {
        if (!do_connect(address)) {
            return false;
        }
        // The status is read straight after queueing, usually before the worker has acted, so
        // Disconnected falls through to the wait unless neither a known printer address nor any
        // printer from getFirstPrinter exists; states other than Disconnected and Connecting count
        // as success at once.
        switch (getPrinterConnStatus()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && BluetoothUtils.getFirstPrinter() == null) {
                    return false;
                }
                // fall through to waitPrinterConnStatus(Connected, xxx);
            case Connecting:
                // Waits at most 4500 ms for Connected; a timeout returns false while the connect
                // keeps running on the worker.
                return do_waitPrinterConnStatus(PrinterConnStatus.Connected, 4500);
            default:
                return true;
        }
    }

    /**
     * 取消连接指令,如果有打印机正在打印，那么该打印会被取消
     */
    @Override
    public void do_disconnect() {
        // Queued jobs and connect requests are marked cancelled before the disconnect is queued,
        // so they are dropped rather than reconnecting after it.
        if (isValid()) {
            // cancel all pending jobs and connect requests
            do_cancel(WhatMainJobMask | WhatReconnect | WhatConnect);
            sendMessage(WhatDisconnect);
        }
    }

    /**
     * 重新连接指令。
     *
     * @return boolean
     */
    @Override
    public boolean do_reconnect() {
        return do_reconnect(false);
    }

    /**
     * 重新连接指令,参数bRetry为是否启动重试功能
     *
     * @return boolean
     */
    public boolean do_reconnect(boolean bRetry) {
        boolean startAs = false;
        if (isValid()) {
            PrinterDevice address;
            synchronized (LOCK) {
                // A reconnect needs an earlier do_connect; without one nothing is queued.
                if (mReqConnectAddress == null) {
                    return false;
                }
                address = mReqConnectAddress;
            }
            // arg1 carries the retry flag; ms_disconnected and ms_pending pass it on to
            // ms___bonding as wparam 1, and ms_connecting's FsmEnter only reports Connecting when
            // its wparam is not 1.
            startAs = sendMessage(WhatReconnect, bRetry ? 1 : 0, address);
        }
        return startAs;
    }

    /**
     * 重新连接指令,同步方法，并非阻塞到连接成功，只是知道连接结果
     *
     * @return boolean
     */
    @Override
    public boolean do_reconnectSync() {
        if (!do_reconnect()) {
            return false;
        }
        // Same check as do_connectSync: the wait applies only while a printer address is known or
        // some printer is available.
        switch (getPrinterConnStatus()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && BluetoothUtils.getFirstPrinter() == null) {
                    return false;
                }
                // fall through to waitPrinterConnStatus(Connected, xxx);
            case Connecting:
                return do_waitPrinterConnStatus(PrinterConnStatus.Connected, 4500);
            default:
                return true;
        }
    }

    /**
     * 打印机连接状态修改时，会有对应的状态
     *
     * @param state  wait state mSource
     * @param millis wait max millis mSource
     * @return boolean: true 等到该事件  false:超时停止等待
     */
    @Override
    public boolean do_waitPrinterConnStatus(PrinterConnStatus state, long millis) {
        // A non-negative timeout becomes an absolute uptime deadline; a negative one waits without
        // limit in 100 ms slices. Example: 4500 ms asked at uptime 10000 gives deadline 14500; at
        // uptime 14450 the next wait is 50 ms, and at 14501 the method returns false.
        if (millis >= 0) {
            millis += SystemClock.uptimeMillis();
        }
        for (; ; ) {
            // The status is rechecked before every wait, so a change that happened before the call
            // is seen at once.
            if (state == getPrinterConnStatus()) {
                return true;
            }
            // WAIT
            long waitms = 100;
            if (millis >= 0) {
                waitms = millis - SystemClock.uptimeMillis();
                if (waitms < 0) {
                    return false;
                }
                // A remaining time of exactly 0 becomes 1 ms and anything above 100 ms is capped,
                // so the loop polls at least every 100 ms even if a wakeup is missed.
                if (waitms == 0) {
                    waitms = 1;
                } else if (waitms > 100) {
                    waitms = 100;
                }
            }
            mStateEvent.waitUntil(waitms);
        }
    }

    /**
     * 打印IKMLabel内容
     *
     * @param api
     * @param param
     * @return
     */
    @Override
    public boolean do_print(IKMLabel api, Bundle param) {
        if (api == null) {
            return false;
        }
        // Same preconditions as the bitmap overload: a live worker and an earlier do_connect.
        synchronized (LOCK) {
            if (!isValid()) {
                return false;
            }
            if (mReqConnectAddress == null) {
                return false;
            }
        }
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        // All pages are rendered first, with 0 meaning success; they are then queued one by one,
        // and on the first refused page false is returned while the earlier pages stay queued.
        int res = api.getJobPages(bitmaps);
        if (res == 0) {
            for (Bitmap bmp : bitmaps) {
                if (!do_print(bmp, param)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 打印图片
     * 注意：该方法并不是立即会打印，而是将打印消息传入队列
     *
     * @param bmp   打印图片
     * @param param 打印要求,如果为空，则使用默认参数
     */
    @Override
    public boolean do_print(Bitmap bmp, Bundle param) {
        if (bmp == null) {
            return false;
        }
        // A missing Bundle is replaced by one asking for a single copy, direction 0, and -1 for
        // quality and density.
        if (param == null) {
            param = new Bundle();
            param.putInt("PRINT_QUALITY", -1);
            param.putInt("PRINT_DENSITY", -1);
            param.putInt("PRINT_DIRECTION", 0);
            param.putInt("PRINT_COPIES", 1);
        }
        boolean startAs = false;
        // Print jobs need a worker and a requested printer, but not a live socket: ms_pending and
        // the connecting states park the job and reconnect.
        synchronized (LOCK) {
            if (!isValid()) {
                return false;
            }
            if (mReqConnectAddress == null) {
                return false;
            }
        }
        // send message to printer to do job
        startAs = sendMessage(WhatPrintBitmap, new PrintMessage(bmp, param));
        return startAs;
    }

    /**
     * Cancels print jobs only: queued ones are dropped and a print in progress fails with
     * Cancelled through the ms___print handler.
     */
    @Override
    public void do_cancel() {
        do_cancel(WhatPrintBitmap);
    }

    /**
     * 取消操作
     *
     * @param what 取消消息
     */
    @Override
    public void do_cancel(int what) {
        // The cancel bits are set before WhatCancel is queued, so matching messages already ahead
        // of it in the queue are dropped by handleMessage, and WhatCancel then carries the bits in
        // arg1 to the state that is running a job.
        synchronized (LOCK) {
            if (isValid()) {
                // cancel all async actions
                cancelAsyncActions(what);
                sendMessage(WhatCancel, what);
            }
        }
    }

    /**
     * 刷新打印机信息接口。
     *
     * @return
     */
    @Override
    public boolean do_refresh() {
        // Queues a parameter re-read; it only runs once the connection has passed ms_____checking
        // and ms_____check_ok hands it to ms___getparam.
        boolean startAs = false;
        synchronized (LOCK) {
            if (!isValid()) {
                return false;
            }
            if (mReqConnectAddress == null) {
                return false;
            }
        }
        startAs = sendMessage(WhatRefreshPrinterParam);
        return startAs;
    }

    @Override
    public boolean do_startDeviceDiscovery(AddressType addressType, String devid) {
        boolean startOK = false;
        synchronized (LOCK) {
            if (!isValid()) {
                return false;
            }
        }

        // Only SPP discovery is started; any other address type returns false without queueing
        // anything.
        switch (addressType) {
            case SPP:
                startOK = sendMessage(WhatSppDiscovery, new DeviceDiscoverMessage(devid));
                break;
            default:
                break;
        }
        return startOK;
    }

    /**
     * 配对打印机
     *
     * @param address mac address of printer
     * @return is start success
     */
    @Override
    public boolean do_bond(String address) {
        // BondDeviceMessage falls back to DEFAULT_BOND_PASSWORD as well whenever the given
        // password is empty.
        return do_bond(address, DEFAULT_BOND_PASSWORD);
    }

    /**
     * 配对打印机
     *
     * @param address     mac address of printer
     * @param bluetoothPW 蓝牙配对密码
     * @return is start success
     */
    @Override
    public boolean do_bond(String address, String bluetoothPW) {
        boolean startAs = false;
        // The do/while(false) lets each failed check break out to the shared return.
        do {
            if (TextUtils.isEmpty(address)) {
                break;
            }
            if (!isValid()) {
                break;
            }
            startAs = sendMessage(WhatBondDevice, new BondDeviceMessage(address, bluetoothPW));
        } while (false);
        return startAs;
    }

    /**
     * 获取 打印的 NFC
     *
     * @param intent intent
     * @return boolean
     */
    @Override
    public boolean onNfcDiscovery(Intent intent) {
        // The Intent is decoded later on the worker; see the WhatNfcDiscovery case in
        // handleMessage.
        if (intent == null || !isValid()) {
            return false;
        }
        return sendMessage(WhatNfcDiscovery, intent);
    }

    @Override
    public boolean setPrinterParam(Bundle param) {
        boolean startAs = false;
        do {
            // A null or empty Bundle is refused at once since there would be nothing to send.
            if (param == null || param.size() <= 0) {
                break;
            }
            synchronized (LOCK) {
                if (!isValid()) {
                    break;
                }
                if (mReqConnectAddress == null) {
                    break;
                }
            }
            startAs = sendMessage(WhatSetPrinterParam, param);
        } while (false);
        return startAs;
    }

    @Override
    public String getPrinterName() {
        // Gives "UNKNOWN" while no device is set, as after entering ms_disconnected.
        return mPrinterDevice == null ? "UNKNOWN" : mPrinterDevice.getName();
    }

    @Override
    public PrinterConnStatus getPrinterConnStatus() {
        synchronized (LOCK) {
            return mPrinterConnStatus;
        }
    }

    /**
     * Connected2 is stored as Connected but notifies even when the status already is Connected, so
     * a repeated connect to the same printer still gets a callback, which receives Connected2
     * itself; other states notify only on a real change, and nothing is notified while
     * mPrinterDevice is null.
     */
    protected void setPrinterConnStatus(PrinterConnStatus printerState) {
        PrinterDevice address = null;
        synchronized (LOCK) {
            if (printerState == PrinterConnStatus.Connected2) {
                mPrinterConnStatus = PrinterConnStatus.Connected;
                address = mPrinterDevice;
            } else if (mPrinterConnStatus != printerState) {
                mPrinterConnStatus = printerState;
                address = mPrinterDevice;
            }
        }
        if (address != null) {
            // The callback runs outside LOCK, using the device captured inside it.
            onConnStateChange(address, printerState, "");
        }
    }

    /***************************************************************************
     * IKMPrinterCallback 回调
     *
     * @param address the device information wouldn't accept null values
     * @param state   同步状态
     * @param addInfo 同步附加信息 一般添加注释
     */
    @Override
    public void onConnStateChange(PrinterDevice address, PrinterConnStatus state, Object addInfo) {
        // Waking mStateEvent lets do_waitPrinterConnStatus recheck at once instead of at the end
        // of its slice; the caller receives an empty string in place of addInfo.
        Log.v("", "onStateChange(%s, %s)", address, state);
        mStateEvent.wakeupAllIf();
        RenviVelMsg.sendMsg("CONNCHANGE:" + state);
        IKMPrinterCallback cb = getCallback();
        if (cb != null) {
            cb.onConnStateChange(address, state, "");
        }
    }

    /**
     * 打印机状态的同步
     *
     * @param address 打印机地址 不接受null值
     * @param state   同步状态
     * @param addInfo 同步附加信息 一般添加注释
     */
    @Override
    public void onPrinterStateChange(PrinterDevice address, PrinterStatus state, Object addInfo) {
        // Called from ms___idle with the latest mIsPrintable whenever a status reply arrives while
        // idle; also wakes status waiters.
        Log.v("KKK", "onPrinterConnStatusChange(%s, %s)", address, String.valueOf(state));
        mStateEvent.wakeupAllIf();
        RenviVelMsg.sendMsg("STATECHANGE:" + state);
        IKMPrinterCallback cb = getCallback();
        if (cb != null) {
            cb.onPrinterStateChange(address, state, addInfo);
        }
    }

    /**
     * 打印进度
     *
     * @param device  device 不接受null值
     * @param bmp     bmp
     * @param state   state
     * @param addInfo addInfo
     */
    @Override
    public void onPrintProgress(PrinterDevice device, Bitmap bmp, PrintProgress state, Object addInfo) {
        // Reached from the print states with Prepare and the copy count, StartCopy or Success with
        // a copy number, Failed with a PrintFailReason, and from CMD_PRINT_STEP replies with a
        // page number.
        Log.v("KKK", "onPrintProgress(%s, %s, %s, %s)", device, bmp, state, addInfo);
        RenviVelMsg.sendMsg("PRINTPROGRESS:");
        IKMPrinterCallback cb = getCallback();
        if (cb != null) {
            cb.onPrintProgress(device, bmp, state, addInfo);
        }
    }

    /**
     * Carries adapter changes with whether either machine handled them, and bond changes with the
     * affected PrinterDevice.
     */
    @Override
    public void onAdapterProgress(AdapterInfo info, Object addInfo) {
        Log.v("KKK", "onProgressInfo(%s, %s)", info, addInfo);
        RenviVelMsg.sendMsg("ADAPTERPROGRESS:");
        IKMPrinterCallback cb = getCallback();
        if (cb != null) {
            cb.onAdapterProgress(info, addInfo);
        }
    }

    @Override
    public void onPrinterDiscovery(PrinterDevice address, RenviVelInfo info) {
        Log.v("KKK", "onPrinterDiscovery(%s, %s)", address, info);
        RenviVelMsg.sendMsg("PRINTDISCOVERY:");
        IKMPrinterCallback cb = getCallback();
        if (cb != null) {
            cb.onPrinterDiscovery(address, info);
        }
    }

    /**
     * Reached from bs_bonding with Start and with the final GeneralProgress when it is left, and
     * from onCancelMessage when a queued bond request is dropped.
     */
    @Override
    public void onBondProgress(PrinterDevice address, GeneralProgress progress) {
        Log.v("KKK", "onBondProgress(%s, %s)", address, progress);
        RenviVelMsg.sendMsg("BONDPROGRESS:");
        IKMPrinterCallback cb = getCallback();
        if (cb != null && cb instanceof IKMPrinterCallback) {
            cb.onBondProgress(address, progress);
        }
    }

    /**
     * Progress of a set-parameter job: Start, Success, Failed, Timeout or Cancelled from
     * ms___setparam, or Failed or Cancelled when the request is refused or dropped.
     */
    @Override
    public void onSetParamProgress(PrinterDevice address, GeneralProgress progress) {
        Log.v("KKK", "onSetParamProgress(%s, %s)", address, progress);
        RenviVelMsg.sendMsg("SETPARAMPROGRESS:");
        IKMPrinterCallback cb = getCallback();
        if (cb != null && cb instanceof IKMPrinterCallback) {
            cb.onSetParamProgress(address, progress);
        }
    }

    /**
     * Fired by notifyPrinterParamChangedIfNeeded only when a finished read differs from the stored
     * parameters.
     */
    @Override
    public void onPrinterParamChanged(PrinterDevice address, PrinterParam oldParam, PrinterParam newParam) {
        Log.v("KKK", "onPrinterParamChanged(%s, %s, %s)", address, oldParam, newParam);
        RenviVelMsg.sendMsg("PARAMCHAGED:");
        IKMPrinterCallback cb = getCallback();
        if (cb != null && cb instanceof IKMPrinterCallback) {
            cb.onPrinterParamChanged(address, oldParam, newParam);
        }
    }

    @Override
    public void onDeviceDiscovery(GeneralProgress progress, Object addrInfo) {
        Log.v("KKK", "onDeviceDiscovery(%s, %s)", progress, addrInfo);
        IKMPrinterCallback cb = getCallback();
        if (cb != null) {
            cb.onDeviceDiscovery(progress, addrInfo);
        }
        // After forwarding, an Info report whose printer name equals the requested device id is
        // connected to at once; Info carries a PrinterDevice, while Start, Cancelled and the end
        // reports carry null.
        if (progress == GeneralProgress.Info && addrInfo != null && mDeviceDiscoverMessage != null) {
            PrinterDevice address = (PrinterDevice) addrInfo;
            if (address.getName() != null) {
                if (address.getName().equals(mDeviceDiscoverMessage.mDevid)) {
                    RenviVelMsg.sendMsg("DEVICEDISCOVER:");
                    do_connect(address);
                }
            }
        }
    }

    /**
     * 工具函数:获取 回调
     *
     * @return icallback
     */
    protected IKMPrinterCallback getCallback() {
        // Gives null once the context or handler is gone, so callbacks stop after fini.
        synchronized (LOCK) {
            if (!isValid()) {
                return null;
            }
            return mCallback;
        }
    }

    /***************************************************************************
     * WorkThread 事件
     */
    @Override
    protected void init2() {
        // Both machines are built before the adapter receiver is registered, because onReceive
        // posts events for them to this thread.
        super.init2();
        // create 2 fsm
        mMainFsm = new MiniFsm() {
            @Override
            protected void onStateChange(int oldState, int state) {
                if (Log.vEnabled()) {
                    Log.v("", "Main onStateChange(0x%08X, 0x%08X)", oldState, state);
                }
                super.onStateChange(oldState, state);
            }

            // Each event goes first to onMainTreat for the rules shared by all states; only a
            // RESULT_NOTTREATED there lets MiniFsm's own treatEvent run, and the per-state
            // handlers are reached through the stateEvent override below.
            @Override
            public int treatEvent(int event, int wparam, Object lparam) {
                if (Log.vEnabled()) {
                    Log.v("", "Main treatEvent(0x%08X, 0x%08X, %d, ..)", getActiveState(), event, wparam);
                }
                int ret = onMainTreat(event, wparam, lparam);
                if (ret == MiniFsm.RESULT_NOTTREATED) {
                    ret = super.treatEvent(event, wparam, lparam);
                }
                return ret;
            }

            @Override
            public int stateEvent(int state, int event, int wparam, Object lparam) {
                return onMainState(state, event, wparam, lparam);
            }
        };
        // onBondTreat always returns RESULT_NOTTREATED, so every bond event goes on to MiniFsm's
        // treatEvent and the bond state handlers in onBondState.
        mBondFsm = new MiniFsm() {
            @Override
            public int treatEvent(int event, int wparam, Object lparam) {
                if (Log.vEnabled()) {
                    Log.v("", "Bond treatEvent(0x%08X, 0x%08X, %d, ..)", getActiveState(), event, wparam);
                }
                int ret = onBondTreat(event, wparam, lparam);
                if (ret == MiniFsm.RESULT_NOTTREATED) {
                    ret = super.treatEvent(event, wparam, lparam);
                }
                return ret;
            }

            @Override
            protected void onStateChange(int oldState, int state) {
                if (Log.vEnabled()) {
                    Log.v("", "Bond onStateChange(0x%08X, 0x%08X)", oldState, state);
                }
                super.onStateChange(oldState, state);
            }

            @Override
            public int stateEvent(int state, int event, int wparam, Object lparam) {
                return onBondState(state, event, wparam, lparam);
            }
        };
        // Entering ms_disconnected reports nothing yet, because no device is set, and arms a 10 ms
        // tick that replays parked main messages.
        mMainFsm.changeState(ms_disconnected);
        mBondFsm.changeState(bs_idle);
        // bind receiver
        {
            // The receiver never touches the machines itself: each relevant change is posted to
            // the worker as a runnable. STATE_OFF is only logged, so a switch-off drives the
            // machines through the TURNING_OFF broadcast before it.
            mAdapterReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        int nowState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        switch (nowState) {
                            case BluetoothAdapter.STATE_OFF:
                                Log.d("BluetoothAdapter.STATE_OFF");
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                Log.d("BluetoothAdapter.STATE_TURNING_OFF");
                                postAdapterStateChanged(nowState);
                                break;
                            case BluetoothAdapter.STATE_ON:
                                Log.d("BluetoothAdapter.STATE_ON");
                                postAdapterStateChanged(nowState);
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                Log.d("BluetoothAdapter.STATE_TURNING_ON");
                                postAdapterStateChanged(nowState);
                                break;
                        }
                    } else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        // Bond changes carry the remote device; the bond states compare its
                        // address with the device being bonded.
                        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int nowState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        switch (nowState) {
                            case BluetoothDevice.BOND_BONDING:
                                Log.d("BluetoothDevice.BOND_BONDING " + device.toString());
                                postDeviceStateChanged(device, nowState);
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.d("BluetoothDevice.BOND_BONDED " + device.toString());
                                postDeviceStateChanged(device, nowState);
                                break;
                            case BluetoothDevice.BOND_NONE:
                                Log.d("BluetoothDevice.BOND_NONE " + device.toString());
                                postDeviceStateChanged(device, nowState);
                                break;
                        }
                    } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.PAIRING_REQUEST")) {
                        // The pairing request is posted with BluetoothUtils.BOND_PAIRING_REQUEST
                        // so onDeviceStateChanged can route it to bs_bonding, which answers with
                        // the PIN.
                        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.d("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
                        postDeviceStateChanged(device, BluetoothUtils.BOND_PAIRING_REQUEST);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            // Registered on the application context kept in do_init; fini unregisters it.
            mContext.registerReceiver(mAdapterReceiver, intentFilter);
        }
        {
            // fire ms
            boolean adapterEnabled = BluetoothUtils.bluetoothAdapterEnabled();
            // The current adapter state is fed in once at start: an enabled adapter sends
            // WhatAdapterEnabled to both machines, anything else only reports AdapterDisabled.
            onAdapterStateChanged(adapterEnabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        }
    }

    @Override
    protected void fini() {
        // Each machine is switched to state 0, which matches no handler, before being dropped, so
        // the current state gets its FsmLeave handling first.
        if (mBondFsm != null) {
            mBondFsm.changeState(0);
            mBondFsm = null;
        }
        if (mMainFsm != null) {
            mMainFsm.changeState(0);
            mMainFsm = null;
        }
        if (mAdapterReceiver != null) {
            mContext.unregisterReceiver(mAdapterReceiver);
            mAdapterReceiver = null;
        }
        // Clearing mContext makes isValid false, so public calls stop queueing and getCallback
        // returns null.
        synchronized (LOCK) {
            mPrinterConnStatus = PrinterConnStatus.Disconnected;
            mContext = null;
            mCallback = null;
        }
        super.fini();
    }

    /**
     * Handles each queued message on the worker: shared pre-processing first, then the main
     * machine, whose result decides whether the message is finished, parked for replay, or has its
     * socket closed.
     */
    @Override
    protected boolean handleMessage(Message msg) {
        if (Log.vEnabled()) {
            Log.v("", "handleMessage(0x%08X, %s)", msg.what, msg.toString());
        }
        // common actions
        switch (msg.what) {
            // Cancel bits from do_cancel are merged into this cancel's arg1 and then cleared, so
            // messages queued after the WhatCancel are no longer dropped while the states still
            // learn every cancelled code.
            case WhatCancel: {
                // cancel more actions
                synchronized (LOCK) {
                    msg.arg1 |= mAsyncCancels;
                    mAsyncCancels = 0;
                }
            }
            break;
            case WhatNfcDiscovery:
                if (msg.obj instanceof Intent) {
                    Intent intent = (Intent) msg.obj;
                    RenviVelInfo pInfo = RenviVelInfo.valueOf(intent);
                    // Only Intents that decode to a device type from 1 to
                    // Command.DEVICE_TYPE_PRINTER_MAX are reported, 600 ms later on the worker;
                    // NFC messages never reach the state machines.
                    if (pInfo != null && pInfo.deviceType > 0 && pInfo.deviceType <= Command.DEVICE_TYPE_PRINTER_MAX) {
                        postRunnableDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPrinterDiscovery(getPrinterDevice(pInfo.getPrinterDevice()), pInfo);
                            }
                        }, 600);
                        return true;
                    }
                }
                return true;
            // Any other message whose code shares a bit with mAsyncCancels is reported as
            // cancelled and dropped; with WhatPrintBitmap (0x100) marked, a queued print fails
            // with Cancelled while a queued WhatConnect (0x4) still runs.
            default: {
                // canceled message ?
                boolean cancelled;
                synchronized (LOCK) {
                    cancelled = (mAsyncCancels & msg.what) != 0;
                }
                if (cancelled) {
                    onCancelMessage(msg);
                    return true;
                }
            }
            break;
        }
        // treat it in fsm
        int res = mMainFsm.treatEvent(msg.what, msg.arg1, msg.obj);
        // parse result: 0 = not handled, 2 = keep for later
        switch (res) {
            case MiniFsm.RESULT_NOTTREATED:
                // nobody took the connected socket
                if (msg.what == WhatDeviceConnected && msg.obj instanceof BluetoothSocket) {
                    // This happens when the connect result arrives after ms___connecting was left,
                    // so without closing here the socket would stay open.
                    BluetoothUtils.closeSocket((BluetoothSocket) msg.obj);
                }
                break;
            // RESULT_PENDING means the state wants the message later: a copy is parked and
            // replayed by popPendingMessages from a later state such as ms___idle or
            // ms_disconnected.
            case MiniFsm.RESULT_PENDING:
                // save msg
                pushPendingMessage(msg);
                break;
            default:
                break;
        }
        // The message always counts as consumed, whatever the machine returned.
        return true;
    }

    /**
     * Turns a dropped message into the callback its sender would otherwise wait for; used for
     * cancelled queue messages and for parked messages removed by cancelPendingMessages.
     */
    protected void onCancelMessage(Message msg) {
        if (Log.vEnabled()) {
            Log.v("", "RenviVelAsync.onCancelMessage(%s)", msg.toString());
        }
        switch (msg.what) {
            case WhatReconnect:
            case WhatConnect: {
                if (msg.obj instanceof PrinterDevice) {
                    // Reports Disconnected straight to the callback without changing the stored
                    // connection status.
                    onConnStateChange(getPrinterDevice((PrinterDevice) msg.obj), PrinterConnStatus.Disconnected, "");
                }
            }
            break;
            case WhatPrintBitmap: {
                // Print and set-parameter cancellations are only reported when a device is set.
                if (mPrinterDevice != null) {
                    // cancel print job
                    if (msg.obj instanceof PrintMessage) {
                        PrintMessage pm = (PrintMessage) msg.obj;
                        onPrintProgress(mPrinterDevice, pm.mBitmap, PrintProgress.Failed,
                                PrintFailReason.Cancelled);
                    }
                }
            }
            break;
            case WhatSetPrinterParam: {
                if (mPrinterDevice != null) {
                    onSetParamProgress(mPrinterDevice, GeneralProgress.Cancelled);
                }
            }
            break;
            case WhatBondDevice: {
                if (msg.obj instanceof BondDeviceMessage) {
                    onBondProgress(((BondDeviceMessage) msg.obj).mAddress,
                            GeneralProgress.Cancelled);
                }
            }
            break;
            case WhatSppDiscovery: {
                onDeviceDiscovery(GeneralProgress.Cancelled, null);
            }
            break;
        }
    }

    /***************************************************************************
     * 蓝牙适配器状态变化
     *
     * @param nowState ...
     */
    protected void onAdapterStateChanged(int nowState) {
        // Runs on the worker thread: posted by the adapter receiver, or called from init2.
        // ok is true when either machine handled the event.
        switch (nowState) {
            // 蓝牙开关设置 关闭
            case BluetoothAdapter.STATE_OFF:
                // A full switch-off reaches neither machine and is reported as not handled.
                onAdapterProgress(AdapterInfo.AdapterDisabled, false);
                break;
            // 正在关闭蓝牙
            case BluetoothAdapter.STATE_TURNING_OFF: {
                boolean ok = mMainFsm.treatEvent(WhatAdapterDisabled) != MiniFsm.RESULT_NOTTREATED;
                // The treatEvent call stands before the ||, so the bond machine always sees the
                // event even when the main machine already took it.
                ok = mBondFsm.treatEvent(WhatAdapterDisabled) != MiniFsm.RESULT_NOTTREATED || ok;
                onAdapterProgress(AdapterInfo.AdapterDisabled, ok);
                break;
            }
            // 蓝牙开关设置 开启
            case BluetoothAdapter.STATE_ON: {
                boolean ok = mMainFsm.treatEvent(WhatAdapterEnabled) != MiniFsm.RESULT_NOTTREATED;
                ok = mBondFsm.treatEvent(WhatAdapterEnabled) != MiniFsm.RESULT_NOTTREATED || ok;
                onAdapterProgress(AdapterInfo.AdapterEnabled, ok);
                break;
            }
            // 正在打开蓝牙
            case BluetoothAdapter.STATE_TURNING_ON: {
                boolean ok = mMainFsm.treatEvent(WhatAdapterEnabling) != MiniFsm.RESULT_NOTTREATED;
                ok = mBondFsm.treatEvent(WhatAdapterEnabling) != MiniFsm.RESULT_NOTTREATED || ok;
                onAdapterProgress(AdapterInfo.AdapterEnabling, ok);
                break;
            }
        }
    }

    /**
     * Called from the adapter receiver, so the change is handled on the worker after a 0 ms delay
     * rather than inside onReceive.
     */
    private void postAdapterStateChanged(final int nowState) {
        postRunnableDelayed(new Runnable() {
            @Override
            public void run() {
                onAdapterStateChanged(nowState);
            }
        }, 0);
    }

    private void postDeviceStateChanged(final BluetoothDevice address, final int nowState) {
        postRunnableDelayed(new Runnable() {
            @Override
            public void run() {
                onDeviceStateChanged(address, nowState);
            }
        }, 0);
    }

    /**
     * Routes bond broadcasts: unbonding goes to both machines, bonding and bonded only to the bond
     * machine, and the caller hears of each only when a machine took it; pairing requests go to
     * the bond machine without a report.
     */
    protected void onDeviceStateChanged(BluetoothDevice address, int nowState) {
        switch (nowState) {
            case BluetoothDevice.BOND_NONE: {
                boolean ok = mMainFsm.treatEvent(WhatDeviceUnbonded, 0, address) != MiniFsm.RESULT_NOTTREATED;
                ok = mBondFsm.treatEvent(WhatDeviceUnbonded, 0, address) != MiniFsm.RESULT_NOTTREATED || ok;
                if (ok) {
                    onAdapterProgress(AdapterInfo.DeviceUnbonded,
                            getPrinterDevice(address.getName(), address.getAddress()));
                }
                break;
            }
            case BluetoothUtils.BOND_PAIRING_REQUEST: {
                // pairing request
                mBondFsm.treatEvent(WhatDevicePairingRequest, 0, address);
                break;
            }
            case BluetoothDevice.BOND_BONDING: {
                boolean ok = mBondFsm.treatEvent(WhatDeviceBonding, 0, address) != MiniFsm.RESULT_NOTTREATED;
                if (ok) {
                    onAdapterProgress(AdapterInfo.DeviceBonding,
                            getPrinterDevice(address.getName(), address.getAddress()));
                }
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                boolean ok = mBondFsm.treatEvent(WhatDeviceBonded, 0, address) != MiniFsm.RESULT_NOTTREATED;
                if (ok) {
                    onAdapterProgress(AdapterInfo.DeviceBonded,
                            getPrinterDevice(address.getName(), address.getAddress()));
                }
                break;
            }
        }
    }

    /***************************************************************************
     * protocol and fsm
     **************************************************************************/

    // ms/idle,connecting,connected
    protected int onMainTreat(int event, int wparam, Object lparam) {
        // Rules checked before the active state: a cancel removes and reports parked messages
        // sharing bits with wparam, is passed to the bond machine if it names a bond code, and
        // still returns RESULT_NOTTREATED so the active main state sees it; bond codes go only to
        // the bond machine, whose result is returned.
        int res = MiniFsm.RESULT_NOTTREATED;
        switch (event) {
            case WhatCancel:
                cancelPendingMessages(wparam);
                if ((wparam & WhatBondFsmMask) != 0) {
                    mBondFsm.treatEvent(event, wparam, lparam);
                }
                break;
            default:
                if (isBondEvent(event)) {
                    return mBondFsm.treatEvent(event, wparam, lparam);
                }
                break;
        }
        return res;
    }

    // ms/idle,connecting,connected
    protected int onMainState(int state, int event, int wparam, Object lparam) {
        // Plain switch on the exact state value; the parent states ms_connecting, ms_connected and
        // ms___print have cases of their own that hold the rules shared by their nested states.
        int res = MiniFsm.RESULT_NOTTREATED;
        switch (state) {
            // *************************************************************************************
            case ms_disconnected:
                res = onMainState_disconnected(state, event, wparam, lparam);
                break;
            // *************************************************************************************
            case ms_pending:
                res = onMainState_pending(state, event, wparam, lparam);
                break;
            // *************************************************************************************
            case ms_connecting:
                res = onMainState_connecting(state, event, wparam, lparam);
                break;

            case ms___bonding:
                res = onMainState___bonding(state, event, wparam, lparam);
                break;

            case ms___connecting:
                res = onMainState___connecting(state, event, wparam, lparam);
                break;

            case ms___initparam:
                res = onMainState___initparam(state, event, wparam, lparam);
                break;
            // *************************************************************************************
            case ms_connected:
                res = onMainState_connected(state, event, wparam, lparam);
                break;

            case ms___idle:
                res = onMainState___idle(state, event, wparam, lparam);
                break;

            case ms_____checking:
                res = onMainState_____checking(state, event, wparam, lparam);
                break;

            case ms_____check_ok:
                res = onMainState_____check_ok(state, event, wparam, lparam);
                break;

            case ms___print:
                res = onMainState___print(state, event, wparam, lparam);
                break;

            case ms_____prt_prepare:
                res = onMainState_____prt_prepare(state, event, wparam, lparam);
                break;

            case ms_____prt_send_data:
                res = onMainState_____prt_send_data(state, event, wparam, lparam);
                break;

            case ms_____prt_waitbuffer:
                res = onMainState_____prt_waitbuffer(state, event, wparam, lparam);
                break;

            case ms_____prt_waitfinish:
                res = onMainState_____prt_waitfinish(state, event, wparam, lparam);
                break;

            case ms___getparam:
                res = onMainState___getparam(state, event, wparam, lparam);
                break;

            case ms___setparam:
                res = onMainState___setparam(state, event, wparam, lparam);
                break;
        }
        return res;
    }

    /**
     * Only a connect or reconnect leaves this state; jobs and parameter changes are refused at
     * once with a failure callback instead of being parked.
     */
    protected int onMainState_disconnected(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatConnect:
            case WhatReconnect: {
                if (!(lparam instanceof PrinterDevice)) {
                    return MiniFsm.RESULT_FAILED;
                }
                synchronized (LOCK) {
                    // The device and default parameters are set under LOCK before bonding starts,
                    // because callers read both through getters.
                    mPrinterDevice = getPrinterDevice((PrinterDevice) lparam);
                    mPrinterParam = Command.Default_PrinterParam.clone();
                }
                // A reconnect with arg1 set, which is a retry from ms_pending, passes wparam 1 on.
                mMainFsm.changeState(ms___bonding,
                        event == WhatReconnect && wparam != 0 ? 1 : 0);
                return MiniFsm.RESULT_SUCCESS;
            }
            case WhatPrintBitmap: {
                if (mPrinterDevice != null && lparam instanceof PrintMessage) {
                    PrintMessage pm = (PrintMessage) lparam;
                    onPrintProgress(mPrinterDevice, pm.mBitmap, PrintProgress.Failed,
                            PrintFailReason.Other);
                }
                return MiniFsm.RESULT_FAILED;
            }
            case WhatSetPrinterParam: {
                if (mPrinterDevice != null) {
                    onSetParamProgress(mPrinterDevice, GeneralProgress.Failed);
                }
                return MiniFsm.RESULT_FAILED;
            }
            case FsmEnter: {
                // The status is reported while mPrinterDevice still names the old printer and only
                // then cleared; setPrinterConnStatus notifies only when a device is set, so the
                // order matters.
                setPrinterConnStatus(PrinterConnStatus.Disconnected);
                mPrinterDevice = null;
                mPendingRetryCount = 0;
                // Shortly after entry, parked commands and jobs are replayed, such as a connect
                // parked by ms___idle when the caller switched printers.
                mMainFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick1();
                break;
            }
            case FsmTick1: {
                // resend all pendings
                popPendingMessages(WhatMainCommandMask | WhatMainJobMask);
                return MiniFsm.RESULT_TREATED;
            }
            default:
                break;
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Waiting to reconnect after a lost or failed connection: a timer drives do_reconnect(true),
     * and jobs that arrive meanwhile are parked.
     */
    protected int onMainState_pending(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatCancel: {
                //取消上电重连等待
                if ((wparam & (WhatReconnect | WhatConnect)) != 0) {
                    mMainFsm.changeState(ms_disconnected);
                    return MiniFsm.RESULT_SUCCESS;
                }
                break;
            }
            case WhatConnect:
            case WhatReconnect: {
                // A new connect request restarts bonding at once instead of waiting for the timer.
                if (lparam instanceof PrinterDevice) {
                    synchronized (LOCK) {
                        mPrinterDevice = getPrinterDevice((PrinterDevice) lparam);
                        mPrinterParam = CommandT10.Default_PrinterParam.clone();
                    }
                    mMainFsm.changeState(ms___bonding,
                            event == WhatReconnect && wparam != 0 ? 1 : 0);
                    return MiniFsm.RESULT_SUCCESS;
                }
                return MiniFsm.RESULT_FAILED;
            }
            case WhatDisconnect:
            // An explicit disconnect or loss of the adapter ends the wait for a reconnect.
            case WhatAdapterDisabled: {
                mMainFsm.changeState(ms_disconnected);
                return MiniFsm.RESULT_SUCCESS;
            }
            case FsmEnter: {
                setPrinterConnStatus(PrinterConnStatus.Disconnected);
                // While a Bluetooth scan is running, reconnecting is postponed in 1 s steps.
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    mMainFsm.startTick1(1000);
                } else if (hasPendingMessages(WhatMainJobMask)) {
                    if (mPendingRetryCount < ConnectedRetryCount) {
                        mMainFsm.startTick1(ConnectedRetryDelay);
                        mPendingRetryCount++;
                    } else {
                        cancelPendingMessages(WhatMainJobMask);
                        mMainFsm.startTick1(ConnectedRetryDelay);
                        mPendingRetryCount = 0;
                    }
                } else if (mPendingRetryCount < mPendingRetryDelay.length) {
                    mMainFsm.startTick1(mPendingRetryDelay[mPendingRetryCount] * 1000L);
                    mPendingRetryCount++;
                }
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick1();
                break;
            }
            case FsmTick1: {
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    mMainFsm.startTick1(1000);
                    return MiniFsm.RESULT_TREATED;
                }
                // The retry flag makes the next connecting pass skip the Connecting report.
                do_reconnect(true);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                // Jobs arriving here are parked and a reconnect queued if a printer was requested;
                // do_reconnect takes LOCK again, which is allowed since Java monitors are
                // reentrant. Without a requested printer the job fails at once.
                if ((event & WhatMainJobMask) == event) {
                    synchronized (LOCK) {
                        if (mReqConnectAddress != null && do_reconnect()) {
                            return MiniFsm.RESULT_PENDING;
                        }
                    }
                    PrinterDevice address = getPrinterDevice();
                    if (address != null) {
                        switch (event) {
                            case WhatSetPrinterParam: {
                                onSetParamProgress(address, GeneralProgress.Failed);
                                break;
                            }
                            case WhatPrintBitmap: {
                                if (lparam instanceof PrintMessage) {
                                    PrintMessage pm = (PrintMessage) lparam;
                                    onPrintProgress(address, pm.mBitmap, PrintProgress.Failed,
                                            PrintFailReason.Other);
                                }
                                break;
                            }
                        }
                    }
                    return MiniFsm.RESULT_FAILED;
                }
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * First connecting step: asks the bond machine to bond the printer and waits for its verdict
     * as WhatDeviceBonded, where wparam 1 means bonded.
     */
    protected int onMainState___bonding(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatDeviceBonded: {
                // wparam comes from bs_bonding's leave step: 1 for Success or Success2, 0 for
                // failure, timeout or cancel.
                if (wparam != 0) {
                    mMainFsm.changeState(ms___connecting);
                } else {
                    mMainFsm.changeState(ms_pending);
                }
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                // The bond request goes through the normal queue as WhatBondDevice, so onMainTreat
                // hands it to the bond machine; a device that is already bonded is answered at
                // once by bs_bonding with Success2.
                do_bond(mPrinterDevice.getAddr());
                // A 65 s fallback in case no verdict arrives; bs_bonding's own limit is 60 s.
                mMainFsm.startTick0(65000);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                // The bond machine is reset only when it is bonding this printer, so a bond the
                // caller started for another device is left alone.
                if (isMainBonding()) {
                    mBondFsm.changeState(bs_idle);
                }
                break;
            }
            case FsmTick0: {
                mMainFsm.changeState(ms_pending);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Shared rules of ms___bonding, ms___connecting and ms___initparam: jobs are parked, a
     * cancelled connect drops back to ms_disconnected, and losing the link or the adapter ends the
     * attempt.
     */
    protected int onMainState_connecting(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatCancel: {
                if ((wparam & (WhatReconnect | WhatConnect)) != 0) {
                    mMainFsm.changeState(ms_disconnected);
                }
                return MiniFsm.RESULT_TREATED;
            }
            case WhatConnect: {
                if (lparam instanceof PrinterDevice) {
                    synchronized (LOCK) {
                        // A second connect to the printer being connected is simply accepted; a
                        // connect to another printer sends this attempt to ms_pending and is
                        // parked, and since mReqConnectAddress already names the new printer, the
                        // next reconnect from ms_pending targets it.
                        if (mPrinterDevice.equals((PrinterDevice) lparam)) {
                            return MiniFsm.RESULT_SUCCESS;
                        }
                    }
                    mMainFsm.changeState(ms_pending);
                    return MiniFsm.RESULT_PENDING;
                }
                return MiniFsm.RESULT_FAILED;
            }
            case WhatDisconnect:
            case WhatAdapterDisabled: {
                action_closeBluetoothSocket();
                mMainFsm.changeState(ms_disconnected);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatDeviceDisconnected: {
                if (isCurrentPrinter(lparam)) {
                    mMainFsm.changeState(ms_pending);
                    return MiniFsm.RESULT_TREATED;
                }
                break;
            }
            case FsmEnter: {
                synchronized (LOCK) {
                    // When mPrinterDevice does not equal the stored deviceAddress, parameters
                    // restart from defaults stamped with this device's address, address type and
                    // name.
                    if (!mPrinterDevice.equals(mPrinterParam.deviceAddress)) {
                        mPrinterParam = Command.Default_PrinterParam.clone();
                        mPrinterParam.deviceAddress = mPrinterDevice.getAddr();
                        mPrinterParam.deviceAddrType = mPrinterDevice.getAddressType().ordinal();
                        mPrinterParam.deviceName = mPrinterDevice.getName();
                    }
                }
                // wparam 1 marks a silent retry from ms_pending, which leaves the reported status
                // untouched.
                if (wparam != 1) {
                    setPrinterConnStatus(PrinterConnStatus.Connecting);
                }
                break;
            }
            default: {
                if ((WhatMainJobMask & event) == event) {
                    return MiniFsm.RESULT_PENDING;
                }
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Opens the RFCOMM socket on a helper thread and waits up to 10 s for WhatDeviceConnected
     * carrying the socket or null.
     */
    protected int onMainState___connecting(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatDeviceConnected: {
                // A null result means every try failed; the printer goes to ms_pending for a later
                // retry.
                if (!(lparam instanceof BluetoothSocket)) {
                    mMainFsm.changeState(ms_pending);
                    return MiniFsm.RESULT_TREATED;
                }
                BluetoothSocket socket = (BluetoothSocket) lparam;
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = socket.getInputStream();
                    os = socket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (is == null || os == null) {
                    mMainFsm.changeState(ms_pending);
                    return MiniFsm.RESULT_TREATED;
                }
                mBluetoothSocket = socket;
                mInputStream = is;
                mOutputStream = os;
                // The printer's free buffer is unknown on a fresh socket, so it is zero until the
                // first CMD_BUFFER_SIZE reply.
                mBufferSize = 0;
                synchronized (LOCK) {
                    // The reader is created and started under LOCK, so isMainInputRead already
                    // knows it when its first callback checks.
                    mInputReader = new ReadPackageAsync(mInputStream) {
                        @Override
                        protected void onReadEnd() {
                            onInputReadEnd(this);
                        }

                        @Override
                        protected void onReadPackage(DataPackage dp) {
                            onInputReadPackage(this, dp);
                        }

                        @Override
                        protected void onReadCommand(String cmd) {
                            onInputReadCommand(this, cmd);
                        }
                    };
                    mInputReader.start();
                }
                mMainFsm.changeState(ms___initparam);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                mMainFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                mMainFsm.stopTick1();
                synchronized (LOCK) {
                    // Clearing mConnectThread is what makes a running attempt give up: it checks
                    // the field before each try and closes its socket if it is no longer current.
                    mConnectThread = null;
                }
                break;
            }
            case FsmTick0: {
                mMainFsm.changeState(ms_pending);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick1: {
                // Up to 10 tries, the first after 10 ms and the rest 200 ms apart, giving about
                // 1.8 s of pauses plus the time each connect call takes.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String address = null;
                        BluetoothDevice device = null;
                        BluetoothSocket socket = null;

                        synchronized (LOCK) {
                            if (mPrinterDevice != null) {
                                address = mPrinterDevice.getAddr();
                            }
                        }
                        if (address != null) {
                            device = BluetoothUtils.getRemoteDevice(address);
                        }
                        for (int i = 0; i < 10 && device != null; i++) {
                            KMTask.Sleep(i == 0 ? 10 : 200);
                            synchronized (LOCK) {
                                // Stop early once this thread is no longer the wanted attempt.
                                if (mConnectThread != Thread.currentThread()) {
                                    socket = null;
                                    break;
                                }
                            }
                            try {
                                socket = device
                                        .createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
                                socket.connect();
                                break;
                            } catch (IOException e) {
                                // A failed try closes its own socket before the next one.
                                if (socket != null) {
                                    BluetoothUtils.closeSocket(socket);
                                }
                                socket = null;
                            }
                        }
                        synchronized (LOCK) {
                            // Checking and sending happen under the same LOCK that FsmLeave uses
                            // to clear the field, so a result that comes too late is closed here
                            // instead of being reported.
                            if (mConnectThread == Thread.currentThread()) {
                                sendMessage(WhatDeviceConnected, socket);
                            } else if (socket != null) {
                                BluetoothUtils.closeSocket(socket);
                            }
                        }
                    }
                });
                synchronized (LOCK) {
                    mConnectThread = thread;
                }
                thread.start();
                // If no result arrives within 10 s the attempt is abandoned to ms_pending.
                mMainFsm.startTick0(10000);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Reads the printer's parameters once after the socket opens; replies fill mOngoingParam, and
     * the step ends on the first WhatOnReadDataPackage, which only a printable-status or
     * buffer-size reply produces.
     */
    protected int onMainState___initparam(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatOnReadDataPackage: {
                notifyPrinterParamChangedIfNeeded();
                mMainFsm.changeState(ms___idle);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                synchronized (LOCK) {
                    mOngoingParam = mPrinterParam.clone();
                }
                // The printer has 3 s to answer or the socket is closed and the printer treated as
                // disconnected; the request itself goes out 10 ms later on Tick1.
                mMainFsm.startTick0(3000);
                mMainFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                mMainFsm.stopTick1();
                break;
            }
            case FsmTick0: {
                action_closeBluetoothSocket();
                mMainFsm.changeState(ms_disconnected);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick1: {
                // A failed write means the link is unusable, so it ends the same way as the
                // timeout.
                if (!act_RequestPrinterParamPkg()) {
                    action_closeBluetoothSocket();
                    mMainFsm.changeState(ms_disconnected);
                }
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Shared rules of every state carrying the ms_connected bit: jobs are parked, a connect is
     * accepted, a reconnect restarts from ms_disconnected where it is replayed, and losing the
     * current printer leads to ms_pending and a reconnect.
     */
    protected int onMainState_connected(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatConnect: {
                return MiniFsm.RESULT_TREATED;
            }
            case WhatReconnect: {
                mMainFsm.changeState(ms_disconnected);
                return MiniFsm.RESULT_PENDING;
            }
            case WhatDisconnect:
            case WhatAdapterDisabled: {
                mMainFsm.changeState(ms_disconnected);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatDeviceDisconnected: {
                if (isCurrentPrinter(lparam)) {
                    mMainFsm.changeState(ms_pending);
                    return MiniFsm.RESULT_TREATED;
                }
                break;
            }
            case FsmLeave: {
                // Each way out of the connected group closes the socket, which also queues
                // WhatDeviceDisconnected for whatever state comes next.
                action_closeBluetoothSocket();
                break;
            }
            // socket connected
            case FsmEnter: {
                // The retry counter is reset so a later loss starts again from the shortest delay.
                setPrinterConnStatus(PrinterConnStatus.Connected);
                mPendingRetryCount = 0;
                break;
            }
            default: {
                if ((WhatMainJobMask & event) == event) {
                    return MiniFsm.RESULT_PENDING;
                }
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Resting state of a live connection: it replays parked commands shortly after entry and sends
     * each job through ms_____checking first, so the printer's buffer size is fresh before the job
     * runs.
     */
    protected int onMainState___idle(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatConnect: {
                if (lparam instanceof PrinterDevice) {
                    PrinterDevice address = getPrinterDevice();
                    if (address != null) {
                        // Connecting again to the same printer re-checks the link and then reports
                        // Connected once more through Connected2; another printer means a full
                        // disconnect, with the connect parked for ms_disconnected to replay.
                        if (address.equals((PrinterDevice) lparam)) {
                            mMainFsm.changeState(ms_____checking, event);
                            return MiniFsm.RESULT_SUCCESS;
                        } else {
                            mMainFsm.changeState(ms_disconnected);
                            return MiniFsm.RESULT_PENDING;
                        }
                    }
                }
                return MiniFsm.RESULT_FAILED;
            }
            case WhatOnReadDataPackage: {
                // A status reply while idle is passed on as a printer state change.
                onPrinterStateChange(mPrinterDevice, mIsPrintable, null);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                mMainFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick1();
                break;
            }
            case FsmTick1: {
                // resend all pendings
                popPendingMessages(WhatMainCommandMask | WhatMainJobMask);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                // A job moves to ms_____checking with its code as wparam and is parked; the
                // checking state replays it once the printer answers.
                if ((WhatMainJobMask & event) == event) {
                    mMainFsm.changeState(ms_____checking, event);
                    return MiniFsm.RESULT_PENDING;
                }
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Pings the printer with a buffer-size request; no answer within 3 s, or a failed write on
     * entry, sends the connection to ms_pending.
     */
    protected int onMainState_____checking(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatOnReadDataPackage: {
                // mFlag holds the wparam given on entry; WhatConnect means this check only
                // confirms a repeated connect.
                if (mMainFsm.mFlag == WhatConnect) {
                    setPrinterConnStatus(PrinterConnStatus.Connected2);
                    mMainFsm.changeState(ms___idle);
                    return MiniFsm.RESULT_TREATED;
                }
                // Otherwise the parked messages are replayed at the front of the queue and
                // ms_____check_ok takes the first of them; with nothing parked the connection
                // returns to idle.
                if (popPendingMessages(WhatMainCommandMask | WhatMainJobMask) > 0) {
                    mMainFsm.changeState(ms_____check_ok);
                    return MiniFsm.RESULT_TREATED;
                }
                mMainFsm.changeState(ms___idle);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                mMainFsm.mFlag = wparam;
                if (!sendRequestBufferSizePackage()) {
                    mMainFsm.changeState(ms_pending);
                    break;
                }
                mMainFsm.startTick0(3000);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                break;
            }
            case FsmTick0: {
                mMainFsm.changeState(ms_pending);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                if ((WhatMainJobMask & event) == event) {
                    return MiniFsm.RESULT_PENDING;
                }
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Gives the job replayed by ms_____checking 100 ms to arrive and hands it, with its original
     * wparam and lparam, to the state for that job; if none comes the connection returns to idle.
     */
    protected int onMainState_____check_ok(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatPrintBitmap: {
                mMainFsm.changeState(ms_____prt_prepare, wparam, lparam);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatRefreshPrinterParam: {
                mMainFsm.changeState(ms___getparam, wparam, lparam);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatSetPrinterParam: {
                mMainFsm.changeState(ms___setparam, wparam, lparam);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                mMainFsm.startTick0(100);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                break;
            }
            case FsmTick0: {
                mMainFsm.changeState(ms___idle);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Shared rules of the print sub-states: a cancel of WhatPrintBitmap, a disconnect or adapter
     * loss fails the print as Cancelled, losing this printer fails it as Other, and leaving the
     * group clears the job data.
     */
    protected int onMainState___print(int state, int event, int wparam, Object lparam) {
        int res = MiniFsm.RESULT_NOTTREATED;
        switch (event) {
            case WhatCancel: {
                if ((wparam & WhatPrintBitmap) != 0) {
                    onPrintFailed(PrintFailReason.Cancelled);
                    res = MiniFsm.RESULT_TREATED;
                }
                break;
            }
            case WhatDisconnect:
            case WhatAdapterDisabled: {
                onPrintFailed(PrintFailReason.Cancelled);
                break;
            }
            case WhatDeviceDisconnected: {
                if (isCurrentPrinter(lparam)) {
                    onPrintFailed(PrintFailReason.Other);
                }
                break;
            }
            case FsmLeave: {
                mPrintBitmap = null;
                mPrintPackage = null;
                mPrintBuffer = null;
                mPrintCopies = 0;
                break;
            }
            default: {
                break;
            }
        }
        return res;
    }

    /**
     * Builds the print data and asks the printer whether it can print before any data is sent.
     */
    protected int onMainState_____prt_prepare(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatOnReadDataPackage: {
                switch (mIsPrintable) {
                    // Transient conditions are polled again with a fresh 3 s reply timeout; the 5
                    // s Tick1 is started only once, so it bounds the whole wait.
                    case KMIP_ENVNOTREADY:
                    case KMIP_VOLTOOLOW:
                    case KMIP_TPHTOOHOT: {
                        if (!act_RequestIsPrintablePkg(false)) {
                            onPrintFailed(PrintFailReason.Other);
                            return MiniFsm.RESULT_TREATED;
                        }
                        mMainFsm.startTick0(3000);
                        if (!mMainFsm.isTickStarted1()) {
                            mMainFsm.startTick1(5000);
                        }
                        return MiniFsm.RESULT_TREATED;
                    }
                    default: {
                        // Any other status either ends the job through chkPrinterFailed or lets
                        // sending begin.
                        if (!chkPrinterFailed(mIsPrintable)) {
                            mMainFsm.changeState(ms_____prt_waitbuffer);
                        }
                        return MiniFsm.RESULT_TREATED;
                    }
                }
            }
            case FsmEnter: {
                if (!(lparam instanceof PrintMessage)) {
                    onPrintFailed(PrintFailReason.Other);
                    break;
                }
                PrintMessage pm = (PrintMessage) lparam;
                mPrintBitmap = pm.mBitmap;
                Bundle param = pm.mParam;
                // PRINT_COPIES defaults to 1, and values below 1 are raised to 1.
                mPrintCopies = param == null ? 1 : param.getInt("PRINT_COPIES", 1);
                if (mPrintCopies < 1) {
                    mPrintCopies = 1;
                }
                // -1 marks copy 1 as ready but not yet started; see mPrintCopy.
                mPrintCopy = -1;
                onPrintProgress(mPrinterDevice, mPrintBitmap, PrintProgress.Prepare, mPrintCopies);
                // The package class is chosen by printer type, T10 or any other, and built from
                // the current printer parameters.
                if (mPrinterDevice.getType() == PrinterType.T10) {
                    mPrintPackage = new BitmapPackageT10(mPrinterParam);
                } else {
                    mPrintPackage = new BitmapPackageT20(mPrinterParam);
                }
                // The bitmap is encoded up front; the package then yields its chunks from getHead
                // onwards.
                if (!mPrintPackage.print(mPrintBitmap, param)) {
                    onPrintFailed(PrintFailReason.Other);
                    break;
                }
                mPrintBuffer = mPrintPackage.getHead();
                if (mPrintBuffer == null) {
                    onPrintFailed(PrintFailReason.Other);
                    break;
                }
                if (!act_RequestIsPrintablePkg(false)) {
                    onPrintFailed(PrintFailReason.Other);
                    break;
                }
                mMainFsm.startTick0(3000);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                mMainFsm.stopTick1();
                break;
            }
            case FsmTick0: {
                onPrintFailed(PrintFailReason.Timeout);
                return MiniFsm.RESULT_TREATED;
            }
            // When the transient condition outlasts 5 s the print fails either way: with the
            // specific reason if chkPrinterFailed knows one, otherwise with Other.
            case FsmTick1: {
                if (!chkPrinterFailed(mIsPrintable)) {
                    onPrintFailed(PrintFailReason.Other);
                }
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Holds back the next chunk until the printer is printable and, for T10, reports at least that
     * many free bytes; 2048 free bytes let a 1000-byte chunk go, 512 do not.
     */
    protected int onMainState_____prt_waitbuffer(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatOnReadDataPackage:
            case FsmEnter: {
                if (mIsPrintable == PrinterStatus.IsOK
                        && (mPrinterDevice.getType() != PrinterType.T10 || mBufferSize >= mPrintBuffer.length())) {
                    mMainFsm.changeState(ms_____prt_send_data);
                    break;
                }
                // Each entry or reply that cannot proceed arms a 10 ms tick that asks again.
                mMainFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                mMainFsm.stopTick1();
                break;
            }
            case FsmTick0: {
                onPrintFailed(PrintFailReason.Timeout);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick1: {
                // Only T10 printers are asked for their buffer size; for other types the tick just
                // arms the 3 s timeout.
                if (mPrinterDevice.getType() == PrinterType.T10 && !sendRequestBufferSizePackage()) {
                    onPrintFailed(PrintFailReason.Other);
                    return MiniFsm.RESULT_TREATED;
                }
                mMainFsm.startTick0(3000);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Writes one chunk per pass and re-arms a 0 ms tick for the next, so replies and cancels
     * queued meanwhile are handled between chunks. With 2048 free bytes and 1000-byte chunks, two
     * chunks go out leaving 48, and the third sends the state back to ms_____prt_waitbuffer.
     */
    protected int onMainState_____prt_send_data(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case FsmLeave: {
                mMainFsm.stopTick1();
                break;
            }
            case FsmEnter:
            case FsmTick1: {
                // No chunk left means this copy has been sent completely.
                if (mPrintBuffer == null) {
                    mMainFsm.changeState(ms_____prt_waitfinish);
                    break;
                }
                if (mPrinterDevice.getType() == PrinterType.T10 && mPrintBuffer.length() > mBufferSize) {
                    mMainFsm.changeState(ms_____prt_waitbuffer);
                    break;
                }
                // The first write of a copy turns its negative marker into the copy number and
                // reports StartCopy.
                if (mPrintCopy < 0) {
                    mPrintCopy = -mPrintCopy;
                    onPrintProgress(mPrinterDevice, mPrintBitmap, PrintProgress.StartCopy, mPrintCopy);
                }
                if (!writePackage(mPrintBuffer)) {
                    onPrintFailed(PrintFailReason.Other);
                    break;
                }
                // The free-space figure is lowered locally so several chunks can go out before the
                // printer is asked again.
                mBufferSize -= mPrintBuffer.length();
                mPrintBuffer = mPrintPackage.getNext(mPrintBuffer);
                mMainFsm.startTick1(0);
                break;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Polls the printer until the copy is done, then either ends the job or rewinds the package
     * for the next copy.
     */
    protected int onMainState_____prt_waitfinish(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatOnReadDataPackage: {
                PrinterStatus status = mIsPrintable;
                switch (status) {
                    case KMIP_ENVNOTREADY:
                    case KMIP_VOLTOOLOW:
                    // Transient trouble: the reply timeout stops, polling goes on every 200 ms,
                    // and a 10 s Tick2 started only once limits how long it may last.
                    case KMIP_TPHTOOHOT: {
                        mMainFsm.stopTick0();
                        mMainFsm.startTick1(200);
                        if (!mMainFsm.isTickStarted2()) {
                            mMainFsm.startTick2(10000);
                        }
                        return MiniFsm.RESULT_TREATED;
                    }
                    case KMIP_ISPRINTING:
                    // Still printing: keep polling every 200 ms and drop the transient-trouble
                    // limit.
                    case KMIP_ISROTATING: {
                        mMainFsm.stopTick0();
                        mMainFsm.startTick1(200);
                        mMainFsm.stopTick2();
                        return MiniFsm.RESULT_TREATED;
                    }
                    default: {
                        if (!chkPrinterFailed(mIsPrintable)) {
                            // Success per copy is reported here for T10; other types report pages
                            // through CMD_PRINT_STEP replies.
                            if (mPrinterDevice.getType() == PrinterType.T10) {
                                onPrintProgress(mPrinterDevice, mPrintBitmap, PrintProgress.Success, mPrintCopy);
                            }
                            if (mPrintCopy >= mPrintCopies) {
                                mMainFsm.changeState(ms___idle);
                                return MiniFsm.RESULT_TREATED;
                            }
                            mPrintBuffer = mPrintPackage.getHead();
                            if (mPrintBuffer == null) {
                                onPrintFailed(PrintFailReason.Other);
                                return MiniFsm.RESULT_TREATED;
                            }
                            // negative copy marks a copy not yet started
                            mPrintCopy = -mPrintCopy - 1;
                            // After copy 1 of 3, mPrintCopy becomes -2 and turns into 2 on its
                            // first write; after copy 3 it is 3, which reaches mPrintCopies and
                            // ends the job.
                            mMainFsm.changeState(ms_____prt_waitbuffer);
                        }
                        return MiniFsm.RESULT_TREATED;
                    }
                }
            }
            case FsmEnter: {
                mMainFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                mMainFsm.stopTick1();
                mMainFsm.stopTick2();
                break;
            }
            case FsmTick0: {
                onPrintFailed(PrintFailReason.Timeout);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick1: {
                if (!act_RequestIsPrintablePkg(false)) {
                    onPrintFailed(PrintFailReason.Other);
                    return MiniFsm.RESULT_TREATED;
                }
                mMainFsm.startTick0(3000);
                return MiniFsm.RESULT_TREATED;
            }
            // If transient trouble lasts 10 s once the last copy has started, the job counts as
            // done; otherwise it fails with the specific reason or Other.
            case FsmTick2: {
                if (mPrintCopy >= mPrintCopies) {
                    if (mPrinterDevice.getType() == PrinterType.T10) {
                        onPrintProgress(mPrinterDevice, mPrintBitmap, PrintProgress.Success, mPrintCopy);
                    }
                    mMainFsm.changeState(ms___idle);
                    return MiniFsm.RESULT_TREATED;
                }
                if (!chkPrinterFailed(mIsPrintable)) {
                    onPrintFailed(PrintFailReason.Other);
                }
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Sends the Bundle as set-parameter commands and waits up to 3 s for a reply, then moves to
     * ms___getparam so the new values are read back from the printer.
     */
    protected int onMainState___setparam(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatCancel: {
                if ((wparam & WhatSetPrinterParam) != 0) {
                    onSetParamProgress(mPrinterDevice, GeneralProgress.Cancelled);
                    return MiniFsm.RESULT_TREATED;
                }
                break;
            }
            case WhatDisconnect:
            case WhatAdapterDisabled: {
                onSetParamProgress(mPrinterDevice, GeneralProgress.Cancelled);
                break;
            }
            case WhatDeviceDisconnected: {
                if (isCurrentPrinter(lparam)) {
                    onSetParamProgress(mPrinterDevice, GeneralProgress.Failed);
                }
                break;
            }
            // Any printable-status or buffer-size reply counts as the acknowledgement.
            case WhatOnReadDataPackage: {
                onSetParamProgress(mPrinterDevice, GeneralProgress.Success);
                mMainFsm.changeState(ms___getparam);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick0: {
                onSetParamProgress(mPrinterDevice, GeneralProgress.Timeout);
                mMainFsm.changeState(ms___idle);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                break;
            }
            case FsmEnter: {
                if (lparam instanceof Bundle) {
                    if (!sendSetPrinterParamPackage((Bundle) lparam)) {
                        onSetParamProgress(mPrinterDevice, GeneralProgress.Failed);
                        mMainFsm.changeState(ms___idle);
                    } else {
                        onSetParamProgress(mPrinterDevice, GeneralProgress.Start);
                        mMainFsm.startTick0(3000);
                    }
                } else {
                    mMainFsm.changeState(ms___idle);
                }
                break;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Collects parameter replies into a copy of the current parameters and publishes any
     * difference when a status or buffer-size reply ends the read; 3 s of silence returns to idle
     * without a change.
     */
    protected int onMainState___getparam(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatOnReadDataPackage: {
                notifyPrinterParamChangedIfNeeded();
                mMainFsm.changeState(ms___idle);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatCancel: {
                if ((wparam & WhatRefreshPrinterParam) != 0) {
                    mMainFsm.changeState(ms___idle);
                    return MiniFsm.RESULT_TREATED;
                }
                break;
            }
            case FsmTick0: {
                mMainFsm.changeState(ms___idle);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmLeave: {
                mMainFsm.stopTick0();
                break;
            }
            case FsmEnter: {
                synchronized (LOCK) {
                    // Starting from a copy means fields the printer does not send keep their
                    // current values.
                    mOngoingParam = mPrinterParam.clone();
                }
                if (!act_RequestPrinterParamPkg()) {
                    mMainFsm.changeState(ms___idle);
                } else {
                    mMainFsm.startTick0(3000);
                }
                break;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Reports the failure only while a bitmap is being printed, then returns to ms___idle.
     */
    protected void onPrintFailed(PrintFailReason reason) {
        if (mPrintBitmap != null) {
            onPrintProgress(mPrinterDevice, mPrintBitmap, PrintProgress.Failed, reason);
        }
        mMainFsm.changeState(ms___idle);
    }

    /**
     * Statuses ordered after KMIP_ENVNOTREADY count as failures: known ones map to the matching
     * PrintFailReason, the rest to Other, and the print is failed here; returns whether that
     * happened.
     */
    protected boolean chkPrinterFailed(PrinterStatus state) {
        boolean ret = false;
        if (state.ordinal() > PrinterStatus.KMIP_ENVNOTREADY.ordinal()) {
            PrintFailReason reason = null;

            switch (state) {
                case KMIP_NOPAPER:
                    reason = PrintFailReason.NoPaper;
                    break;
                case KMIP_COVEROPENED:
                    reason = PrintFailReason.CoverOpened;
                    break;
                case KMIP_TPHOPENED:
                    reason = PrintFailReason.TphOpened;
                    break;
                case KMIP_TPHNOTFOUND:
                    reason = PrintFailReason.TphNotFound;
                    break;
                case KMIP_VOLTOOHIGH:
                    reason = PrintFailReason.VolTooHigh;
                    break;
                case KMIP_VOLTOOLOW:
                    reason = PrintFailReason.VolTooLow;
                    break;
                case KMIP_TPHTOOHOT:
                    reason = PrintFailReason.TphTooHot;
                    break;
                default: {
                    reason = PrintFailReason.Other;
                    break;
                }
            }
            if (reason != null) {
                onPrintFailed(reason);
                ret = true;
            }
        }
        return ret;
    }

    // ----------------------------------------------------------------------------------------------------
    protected void action_closeBluetoothSocket() {
        // Acts only while a socket is held, so a second call does nothing. Clearing mInputReader
        // under LOCK makes the old reader's later callbacks fail isMainInputRead, and the queued
        // WhatDeviceDisconnected lets the next state react.
        synchronized (LOCK) {
            if (mBluetoothSocket != null) {
                Log.v("要求关闭打印机");
                String address = mBluetoothSocket.getRemoteDevice().getAddress();
                PrinterDevice pdev = getPrinterDevice(address);
                BluetoothUtils.closeSocket(mBluetoothSocket);
                mBluetoothSocket = null;
                mInputStream = null;
                mOutputStream = null;
                mInputReader = null;
                // socket closed
                sendMessage(WhatDeviceDisconnected, pdev);
            }
        }
    }

    /**
     * Compares against the device being served, so events for any other printer are ignored.
     */
    protected boolean isCurrentPrinter(Object tag) {
        if (!(tag instanceof PrinterDevice)) {
            return false;
        }
        return ((PrinterDevice) tag).equals(getPrinterDevice());
    }

    protected PrinterDevice getPrinterDevice() {
        synchronized (LOCK) {
            return mPrinterDevice;
        }
    }

    protected PrinterDevice getPrinterDevice(String address) {
        return getPrinterDevice(null, address);
    }

    /**
     * An address given without a type is taken as SPP.
     */
    protected PrinterDevice getPrinterDevice(String name, String address) {
        return getPrinterDevice(name, address,
                AddressType.SPP);
    }

    /**
     * Prefers an object already held for this address, first the current device and then the
     * requested one, so callbacks see the same instance; otherwise a new device is built with its
     * name looked up when missing.
     */
    protected PrinterDevice getPrinterDevice(String name, String address,
                                             AddressType addrType) {
        synchronized (LOCK) {
            if (mPrinterDevice != null && mPrinterDevice.equals(address)) {
                return mPrinterDevice;
            }
            if (mReqConnectAddress != null) {
                if (mReqConnectAddress.getAddr().equals(address)) {
                    return mReqConnectAddress;
                }
            }
        }
        return getPrinterDevice(new PrinterDevice(name, address, addrType));
    }

    /**
     * Publishes the gathered parameters when they differ from the stored ones: the gathered object
     * becomes mPrinterParam and a fresh clone becomes the next scratch copy, so later replies do
     * not modify the object handed to callers. Returns true only when a change was announced.
     */
    protected boolean notifyPrinterParamChangedIfNeeded() {
        PrinterParam oldPrinterParam, newPrinterParam;
        synchronized (LOCK) {
            if (mPrinterDevice == null) {
                return false;
            }
            if (mOngoingParam == null) {
                return false;
            }
            if (mPrinterParam.equals(mOngoingParam)) {
                return false;
            }
            oldPrinterParam = mPrinterParam;
            newPrinterParam = mOngoingParam;
            mPrinterParam = newPrinterParam;
            mOngoingParam = newPrinterParam.clone();
        }
        // The callback runs outside LOCK.
        onPrinterParamChanged(mPrinterDevice, oldPrinterParam, newPrinterParam);
        return true;
    }

    /**
     * mPrinterParam is swapped for a new object on each published change rather than edited in
     * place.
     */
    @Override
    public PrinterParam getPrinterParam() {
        synchronized (LOCK) {
            return mPrinterParam;
        }
    }

    @Override
    public RenviVelInfo getPrinterInfo() {
        // Built from the current parameters, so it reflects the last finished read.
        PrinterParam info = getPrinterParam();
        return new RenviVelInfo(info.deviceType, info.deviceName, info.deviceAddress,
                info.deviceAddrType, info.printerDPI, info.printerWidth);
    }

    // parse a package read from the printer
    protected void onInputReadPackage(DataPackage dp) {
        // Each reply updates one field of mOngoingParam or one piece of live state; only
        // printable-status and buffer-size replies wake the state machines, so parameter replies
        // are gathered silently until one of those arrives.
        switch (dp.mCMD) {
            case CommandT10.CMD_MOTORMODE:
                mOngoingParam.motorMode = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.motorMode));
                break;
            case CommandT10.CMD_CAP_MOTORMODE:
                mOngoingParam.setSupportedMotorModes(dp.popIntArray());
                break;
            case CommandT10.CMD_DENSITY:
                mOngoingParam.printDensity = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.printDensity));
                break;
            case CommandT10.CMD_SPEED:
                mOngoingParam.printSpeed = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.printSpeed));
                break;
            case CommandT10.CMD_QUALITY:
                mOngoingParam.printQuality = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.printQuality));
                break;
            case CommandT10.CMD_GAPTYPE:
                mOngoingParam.gapType = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.gapType));
                break;
            case CommandT10.CMD_CAP_GAPTYPE:
                mOngoingParam.setSupportedGapTypes(dp.popIntArray());
                break;
            case CommandT10.CMD_LANGUAGE:
                mOngoingParam.language = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.language));
                break;
            case CommandT10.CMD_CAP_LANGUAGE:
                mOngoingParam.setSupportedLanguages(dp.popIntArray());
                break;
            case CommandT10.CMD_GAPLEN:
                mOngoingParam.gapLength = dp.popEBV((short) mOngoingParam.gapLength);
                break;
            case CommandT10.CMD_AUTOPOWEROFF:
                mOngoingParam.autoPowerOffMins = dp.popEBV((short) mOngoingParam.autoPowerOffMins);
                break;
            case CommandT10.CMD_PRINTER_DPI:
                mOngoingParam.printerDPI = dp.popShort((short) mOngoingParam.printerDPI);
                break;
            case CommandT10.CMD_PRINTER_WIDTH: {
                mOngoingParam.printerWidth = dp.popShort((short) mOngoingParam.printerWidth);
                break;
            }
            case CommandT10.CMD_DEVICE_TYPE: {
                mOngoingParam.deviceType = KMInteger.toInteger(dp.popByte((byte) mOngoingParam.deviceType));
                break;
            }
            case CommandT10.CMD_DEVICE_NAME: {
                mOngoingParam.deviceName = dp.popString();
                break;
            }
            case CommandT10.CMD_DEVICE_VERSION: {
                String str = KMInteger.toHexString(dp.popByte(), true);
                // Inserts a dot after the first hex digit, so the text "12" becomes "1.2".
                str = str.substring(0, 1) + "." + str.substring(1);
                mOngoingParam.deviceVersion = str;
                break;
            }
            case CommandT10.CMD_DEVICE_BTINFO: {
                // The first byte is the address type and the rest are address bytes; an address
                // whose bytes are all zero is skipped, otherwise each byte becomes a hex group
                // joined by colons, so six bytes give six groups.
                if (dp.mData.length > 1) {
                    mOngoingParam.deviceAddrType = KMInteger.toInteger(dp.mData[0]);
                    boolean validDeviceAddress = false;
                    for (int i = 1; i < dp.mData.length; i++) {
                        if (dp.mData[i] != 0) {
                            validDeviceAddress = true;
                            break;
                        }
                    }
                    if (validDeviceAddress) {
                        String address = KMInteger.toHexString(dp.mData[1], true);
                        for (int i = 2; i < dp.mData.length; i++) {
                            address += ":" + KMInteger.toHexString(dp.mData[i], true);
                        }
                        mOngoingParam.deviceAddress = address;
                    }
                }
                break;
            }
            case CommandT10.CMD_SOFTWARE_VERSION: {
                mOngoingParam.softwareVersion = dp.popString();
                break;
            }
            case CommandT10.CMD_IS_PRINTABLE: {
                // printable state
                if (mPrinterDevice.getType() == PrinterType.T10) {
                    mIsPrintable = PrinterStatus.fromT10(dp.popByte());
                } else {
                    mIsPrintable = PrinterStatus.fromT20(dp.popByte());
                }
                sendMessage(WhatOnReadDataPackage);
                break;
            }
            case CommandT20.CMD_PRINT_STEP: {
                // printed page
                mPrintedPage = dp.mData[0];
                onPrintProgress(mPrinterDevice, mPrintBitmap, PrintProgress.Success, mPrintedPage);
                break;
            }
            // A reply value of 4 gives 2048 bytes; the new figure replaces the local estimate that
            // ms_____prt_send_data lowered.
            case CommandT10.CMD_BUFFER_SIZE: {
                // buffer size, counted in 512-byte units
                mBufferSize = dp.popEBV() * 512;
                if (Log.eEnabled()) {
                    // Non-zero second or third data bytes are logged as an error reply.
                    if ((dp.getDataLen() >= 2 && dp.mData[1] != 0) || (dp.getDataLen() >= 3 && dp.mData[2] != 0)) {
                        Log.e("CMD_BUFFER_SIZE with ERROR: " + Arrays.toString(dp.mData));
                    }
                }
                sendMessage(WhatOnReadDataPackage);
                break;
            }
        }
    }

    protected void onInputReadCommand(String cmd) {

    }

    /**
     * A reader ending means the link dropped; only the current reader may close the socket, so an
     * old reader finishing after a reconnect has no effect. The package and command callbacks
     * below are filtered the same way.
     */
    protected void onInputReadEnd(ReadPackageAsync input) {
        if (isMainInputRead(input)) {
            action_closeBluetoothSocket();
        }
    }

    protected void onInputReadPackage(ReadPackageAsync input, DataPackage dp) {
        if (isMainInputRead(input)) {
            onInputReadPackage(dp);
        }
    }

    protected void onInputReadCommand(ReadPackageAsync input, String cmd) {
        if (isMainInputRead(input)) {
            onInputReadCommand(cmd);
        }
    }

    // ----------------------------------------------------------------------------------------------------
    protected boolean writePackage(PackageBuffer p) {
        // Writes the packed bytes and flushes them at once; an IOException is printed and gives
        // false, which the callers treat as a broken link or a failed job.
        boolean res = false;
        try {
            if (Log.vEnabled()) {
                Log.v("写包开始.字节数=" + p.length());
            }
            mOutputStream.write(p.mBuffer, 0, p.length());
            mOutputStream.flush();
            if (Log.vEnabled()) {
                Log.v("写包结束.");
            }
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Packs the parameter request in the T10 or T20 command set by printer type and writes it;
     * false when packing or writing fails.
     */
    protected boolean act_RequestPrinterParamPkg() {
        boolean res = false;
        PackageBuffer p = new PackageBuffer();

        switch (mPrinterDevice.getType()) {
            case T10:
                Log.v("发T10打印参数");
                if (!CommandT10.sendRequestPrinterParamPackage(p))
                    return res;
                break;
            default:
                Log.v("发T20打印参数");
                if (!CommandT20.sendRequestPrinterParamPackage(p))
                    return res;
                break;
        }
        res = writePackage(p);
        return res;
    }

    protected boolean sendSetPrinterParamPackage(Bundle param) {
        boolean res = false;
        PackageBuffer p = new PackageBuffer();

        switch (mPrinterDevice.getType()) {
            case T10:
                if (!CommandT10.sendSetPrinterParamPackage(param, p))
                    return res;
                break;
            default:
                if (!CommandT20.sendSetPrinterParamPackage(param, p))
                    return res;
                break;
        }
        res = writePackage(p);
        return res;
    }

    /**
     * Asks only for free buffer space: T10 uses CMD_BUFFER_SIZE, other types the T20 status query
     * with ARG_BUFFER_SIZE.
     */
    protected boolean sendRequestBufferSizePackage() {
        boolean res = false;
        PackageBuffer p = new PackageBuffer();
        switch (mPrinterDevice.getType()) {
            case T10: {
                if (p.push(CommandT10.CMD_BUFFER_SIZE)) {
                    res = writePackage(p);
                }
            }
            break;
            default: {
                if (!p.push(CommandT20.CMD_T20, CommandT20.CMD_ASK_STATUS, CommandT20.ARG_BUFFER_SIZE, (byte) 1)) {
                    break;
                }
                res = writePackage(p);
            }
            break;
        }
        return res;
    }

    protected boolean act_RequestIsPrintablePkg(boolean checkData) {
        boolean res = false;
        // The status is reset first, so an old IsOK is never acted on before the new reply
        // arrives.
        mIsPrintable = PrinterStatus.KMIP_ENVNOTREADY;
        PackageBuffer p = new PackageBuffer();
        switch (mPrinterDevice.getType()) {
            case T10: {
                // Printable status and buffer size are asked for in one write, so one round trip
                // refreshes both mIsPrintable and mBufferSize.
                if (!p.push(CommandT10.CMD_IS_PRINTABLE, (byte) (checkData ? 1 : 0))) {
                    break;
                }
                if (!p.push(CommandT10.CMD_BUFFER_SIZE)) {
                    break;
                }
                res = writePackage(p);
            }
            break;
            default: {
                if (!p.push(CommandT20.CMD_T20, CommandT20.CMD_ASK_STATUS, CommandT20.ARG_STATUS, (byte) 1)) {
                    break;
                }
                if (!p.push(CommandT20.CMD_T20, CommandT20.CMD_ASK_STATUS, CommandT20.ARG_BUFFER_SIZE, (byte) 1)) {
                    break;
                }
                res = writePackage(p);
            }
            break;
        }
        return res;
    }

    protected boolean isMainInputRead(ReadPackageAsync input) {
        synchronized (LOCK) {
            return input == mInputReader;
        }
    }

    /***************************************************************************
     * fsm
     **************************************************************************/
    private boolean isBondEvent(int event) {
        // True when every bit of the event lies in WhatBondFsmMask: WhatBondDevice 0x10000 and
        // WhatSppDiscovery 0x20000 qualify, WhatDeviceBonded 0x500000 does not.
        return (WhatBondFsmMask & event) == event;
    }

    protected int onBondTreat(int event, int wparam, Object lparam) {
        int res = MiniFsm.RESULT_NOTTREATED;
        return res;
    }

    protected int onBondState(int state, int event, int wparam, Object lparam) {
        int res = MiniFsm.RESULT_NOTTREATED;
        switch (state) {
            case bs_idle:
                res = onBondState_idle(state, event, wparam, lparam);
                break;

            case bs_enableAdapter:
                res = onBondState_enableAdapter(state, event, wparam, lparam);
                break;

            case bs_bonding:
                res = onBondState_bonding(state, event, wparam, lparam);
                break;

            case bs_sppDiscovery:
                res = onBondState_sppDiscovery(state, event, wparam, lparam);
                break;
        }
        return res;
    }

    /**
     * Accepts a bond or discovery request and moves through bs_enableAdapter with the target state
     * as wparam; shortly after entry it replays parked bond-class messages.
     */
    protected int onBondState_idle(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatBondDevice: {
                if (!(lparam instanceof BondDeviceMessage)) {
                    return MiniFsm.RESULT_FAILED;
                }
                mBondingMessage = (BondDeviceMessage) lparam;
                mBondFsm.changeState(bs_enableAdapter, bs_bonding);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatSppDiscovery: {
                if (lparam instanceof DeviceDiscoverMessage) {
                    mDeviceDiscoverMessage = (DeviceDiscoverMessage) lparam;
                }
                mBondFsm.changeState(bs_enableAdapter, bs_sppDiscovery);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                mBondingMessage = null;
                mBondFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mBondFsm.stopTick1();
                break;
            }
            case FsmTick1: {
                // resend all pendings
                popPendingMessages(WhatBondFsmMask);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    protected int onBondState_enableAdapter(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatCancel:
                // A cancel during the adapter wait is judged by the target state's handler, as if
                // that state were already active.
                return onBondState(mBondFsm.mFlag, event, wparam, lparam);
            case WhatAdapterEnabled: {
                mBondFsm.changeState(mBondFsm.mFlag);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                // mFlag keeps the state to go after the adapter is enabled
                mBondFsm.mFlag = wparam;
                mBondFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mBondFsm.stopTick0();
                mBondFsm.stopTick1();
                // When leaving with a result, the target state's leave handler runs too, so the
                // failure is reported exactly as from that state.
                if (lparam instanceof GeneralProgress) {
                    onBondState(mBondFsm.mFlag, FsmLeave, wparam, lparam);
                }
                break;
            }
            case FsmTick0: {
                mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
                return MiniFsm.RESULT_TREATED;
            }
            // Discovery is stopped first; an enabled adapter goes straight to the target state,
            // otherwise enable() is requested and WhatAdapterEnabled is awaited for up to 15 s.
            case FsmTick1: {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                    return MiniFsm.RESULT_TREATED;
                }
                BluetoothUtils.cancelDiscovery();
                if (bluetoothAdapter.isEnabled()) {
                    mBondFsm.changeState(mBondFsm.mFlag);
                    return MiniFsm.RESULT_TREATED;
                }
                if (!bluetoothAdapter.enable()) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                    return MiniFsm.RESULT_TREATED;
                }
                mBondFsm.startTick0(15000);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                if (isBondEvent(event)) {
                    // Other bond-class events are judged by the target state as well.
                    return onBondState(mBondFsm.mFlag, event, wparam, lparam);
                }
            }
            break;
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Bonds the device in mBondingMessage: the first tick checks its bond state and starts bonding
     * if needed, broadcasts then decide the outcome, and a 60 s timeout limits the wait.
     */
    protected int onBondState_bonding(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatCancel: {
                if ((wparam & WhatBondDevice) != 0) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                    return MiniFsm.RESULT_TREATED;
                }
                break;
            }
            case WhatBondDevice: {
                if (lparam instanceof BondDeviceMessage) {
                    BondDeviceMessage msg = (BondDeviceMessage) lparam;
                    // A repeated request for the same device is absorbed; a request for another
                    // device cancels this one and is parked for bs_idle to replay.
                    if (msg.mAddress.equals(mBondingMessage.mAddress)) {
                        return MiniFsm.RESULT_TREATED;
                    }
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                    return MiniFsm.RESULT_PENDING;
                }
                return MiniFsm.RESULT_FAILED;
            }
            case WhatAdapterEnabling: {
                return MiniFsm.RESULT_TREATED;
            }
            case WhatAdapterDisabled: {
                mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatDeviceBonding: {
                if (lparam instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) lparam;
                    if ((mBondingMessage.mAddress.equals(device.getAddress()))) {
                        return MiniFsm.RESULT_TREATED;
                    }
                }
                break;
            }
            case WhatDeviceBonded: {
                if (lparam instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) lparam;
                    if ((mBondingMessage.mAddress.equals(device.getAddress()))) {
                        // The move to bs_idle with Success and wparam 1 is posted to run 100 ms
                        // later.
                        postRunnableDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // do stop ok to idle
                                mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success);
                            }
                        }, 100);
                        return MiniFsm.RESULT_TREATED;
                    }
                }
                break;
            }
            case WhatDeviceUnbonded: {
                if (lparam instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) lparam;
                    if ((mBondingMessage.mAddress.equals(device.getAddress()))) {
                        mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                        return MiniFsm.RESULT_TREATED;
                    }
                }
                break;
            }
            case WhatDevicePairingRequest: {
                if (lparam instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) lparam;
                    if ((mBondingMessage.mAddress.equals(device.getAddress()))) {
                        // The PIN from the bond request is set 100 ms after the pairing request
                        // arrives.
                        postRunnableDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothUtils.setPin(device, mBondingMessage.mPassword);
                            }
                        }, 100);
                        return MiniFsm.RESULT_TREATED;
                    }
                }
            }
            break;
            case FsmEnter: {
                mBondFsm.startTick1(10);
                break;
            }
            case FsmLeave: {
                mBondFsm.stopTick0();
                mBondFsm.stopTick1();
                // A result passed to changeState reaches here as lparam: the caller is told, and
                // the main machine gets WhatDeviceBonded whose wparam is 1 only on success.
                if (lparam instanceof GeneralProgress) {
                    GeneralProgress progress = (GeneralProgress) lparam;
                    onBondProgress(mBondingMessage.mAddress, progress);
                    // tell the main fsm the bonding result
                    mMainFsm.postEvent(WhatDeviceBonded, wparam, lparam);
                }
                break;
            }
            case FsmTick0: {
                mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick1: {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                    return MiniFsm.RESULT_TREATED;
                }
                BluetoothDevice device = BluetoothUtils.getRemoteDevice(bluetoothAdapter,
                        mBondingMessage.mAddress.getAddr());
                if (device == null) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                    return MiniFsm.RESULT_TREATED;
                }
                // An already bonded device ends at once with Success2, a bond in progress only
                // arms the timeout, and otherwise createBond starts one and Start is reported.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDED: {
                        mBondFsm.changeState(bs_idle, 1, GeneralProgress.Success2);
                        break;
                    }
                    case BluetoothDevice.BOND_BONDING: {
                        mBondFsm.startTick0(60000);
                        break;
                    }
                    default: {
                        if (!BluetoothUtils.createBond(device)) {
                            mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                            break;
                        }
                        onBondProgress(mBondingMessage.mAddress, GeneralProgress.Start);
                        mBondFsm.startTick0(60000);
                        break;
                    }
                }
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                // Any other bond-class request cancels the current bond and is parked for bs_idle
                // to replay.
                if (isBondEvent(event)) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                    return MiniFsm.RESULT_PENDING;
                }
                break;
            }
        }
        return MiniFsm.RESULT_NOTTREATED;
    }

    /**
     * Runs one Bluetooth discovery for up to 30 s, reporting each printer found as Info and ending
     * with Success when the adapter reports discovery finished.
     */
    protected int onBondState_sppDiscovery(int state, int event, int wparam, Object lparam) {
        switch (event) {
            case WhatCancel:
                if ((wparam & WhatSppDiscovery) != 0) {
                    // cancel all
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                    return MiniFsm.RESULT_TREATED;
                }
                return MiniFsm.RESULT_NOTTREATED;
            case WhatAdapterDisabled: {
                mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                return MiniFsm.RESULT_TREATED;
            }
            case WhatSppDiscovery: {
                return MiniFsm.RESULT_TREATED;
            }
            case FsmEnter: {
                mBondFsm.startTick1(10);
                return MiniFsm.RESULT_NOTTREATED;
            }
            case FsmLeave: {
                mBondFsm.stopTick0();
                mBondFsm.stopTick1();
                // Leaving always unregisters the scan receiver and stops discovery, whatever the
                // reason for leaving.
                if (mDiscoveryReceiver != null) {
                    mContext.unregisterReceiver(mDiscoveryReceiver);
                    mDiscoveryReceiver = null;
                }
                BluetoothUtils.cancelDiscovery();
                if (lparam instanceof GeneralProgress) {
                    GeneralProgress progress = (GeneralProgress) lparam;
                    onDeviceDiscovery(progress, null);
                }
                return MiniFsm.RESULT_NOTTREATED;
            }
            case FsmTick0: {
                mBondFsm.changeState(bs_idle, 0, GeneralProgress.Timeout);
                return MiniFsm.RESULT_TREATED;
            }
            case FsmTick1: {
                mDiscoveryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
                            BluetoothDevice device = (BluetoothDevice) intent
                                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Only devices that BluetoothUtils accepts as printers are reported.
                            if (device != null && BluetoothUtils.isPrinterDevice(device)) {
                                onDeviceDiscovery(GeneralProgress.Info, getPrinterDevice(device.getName(),
                                        device.getAddress()));
                            }
                        } else if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                            mBondFsm.changeState(bs_idle, 0, GeneralProgress.Success);
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                mContext.registerReceiver(mDiscoveryReceiver, intentFilter);
                // If discovery does not start the state ends with Failed; otherwise Start is
                // reported and the 30 s limit armed.
                if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Failed);
                    return MiniFsm.RESULT_TREATED;
                }
                onDeviceDiscovery(GeneralProgress.Start, null);
                mBondFsm.startTick0(30000);
                return MiniFsm.RESULT_TREATED;
            }
            default: {
                if (isBondEvent(event)) {
                    mBondFsm.changeState(bs_idle, 0, GeneralProgress.Cancelled);
                    return MiniFsm.RESULT_PENDING;
                }
                return MiniFsm.RESULT_NOTTREATED;
            }
        }
    }

    /**
     * True when the bond machine's current request is for the printer the main machine is serving.
     */
    protected boolean isMainBonding() {
        boolean res = false;
        synchronized (LOCK) {
            res = mPrinterDevice != null
                    && (mBondingMessage != null && mPrinterDevice.equals(mBondingMessage.mAddress));
        }
        return res;
    }

    /**
     * True while both the context from do_init and the worker's handler are set; fini clears the
     * context.
     */
    @Override
    public boolean isValid() {
        synchronized (LOCK) {
            return mContext != null && mThisHandler != null;
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    protected void cancelAsyncActions(int actions) {
        synchronized (LOCK) {
            mAsyncCancels |= actions;
        }
    }

    /**
     * Sets the cancel bits and then clears the uncancel bits, so a code in both ends up not
     * cancelled; do_quit relies on this to keep WhatDisconnect.
     */
    protected void cancelAsyncActions(int cancelActions, int uncancelActions) {
        synchronized (LOCK) {
            mAsyncCancels |= cancelActions;
            mAsyncCancels &= ~uncancelActions;
        }
    }

    protected boolean isAsyncActionCancelled(int cls) {
        synchronized (LOCK) {
            return (mAsyncCancels & cls) != 0;
        }
    }

    /**
     * Throws CancelActionException when any of the given bits is marked cancelled.
     */
    protected void isAsyncActionCancelledWithException(int cls) throws CancelActionException {
        if (isAsyncActionCancelled(cls)) {
            throw new CancelActionException();
        }
    }

    protected void pushPendingMessage(Message msg) {
        pushPendingMessage(msg, false);
    }

    /**
     * Parks a copy from KMMessage.obtain rather than the message being handled; a null copy parks
     * nothing. Front insertion rebuilds the list with the new message first.
     */
    protected void pushPendingMessage(Message msg, boolean bInsertToFront) {
        // try obtain new one
        msg = KMMessage.obtain(msg);
        if (msg != null) {
            if (mPendingMessages == null) {
                mPendingMessages = new ArrayList<Message>();
            }
            // insert at front
            if (bInsertToFront && mPendingMessages.size() > 0) {
                ArrayList<Message> messages = mPendingMessages;
                mPendingMessages = new ArrayList<Message>();
                mPendingMessages.add(msg);
                mPendingMessages.addAll(messages);
            } else {
                mPendingMessages.add(msg);
            }
        }
    }

    // return the count of messages popped
    protected int popPendingMessages(int classMask) {
        // Walks from the end and sends each match to the front of the queue, which keeps the
        // original order: parked A, B, C are sent C, then B, then A, leaving A first. Any shared
        // bit counts as a match, and the list is dropped once empty.
        int retCount = 0;
        if (mPendingMessages != null) {
            for (int i = mPendingMessages.size() - 1; i >= 0; --i) {
                Message msg = mPendingMessages.get(i);
                if ((msg.what & classMask) != 0) {
                    // send message again
                    mPendingMessages.remove(i);
                    sendMessageAtFrontOfQueue(msg);
                    ++retCount;
                }
            }
            if (mPendingMessages.size() <= 0) {
                mPendingMessages = null;
            }
        }
        return retCount;
    }

    /**
     * True if any parked message shares a bit with classMask.
     */
    protected boolean hasPendingMessages(int classMask) {
        boolean found = false;
        if (mPendingMessages != null) {
            for (int i = mPendingMessages.size() - 1; i >= 0; --i) {
                Message msg = mPendingMessages.get(i);
                if ((msg.what & classMask) != 0) {
                    return true;
                }
            }
        }
        return found;
    }

    /**
     * Removes matching parked messages and reports each through onCancelMessage, so their senders
     * get a failure or cancel callback.
     */
    protected void cancelPendingMessages(int classMask) {
        if (mPendingMessages != null) {
            for (int i = mPendingMessages.size() - 1; i >= 0; --i) {
                Message msg = mPendingMessages.get(i);
                if ((msg.what & classMask) != 0) {
                    mPendingMessages.remove(i);
                    onCancelMessage(msg);
                }
            }
            if (mPendingMessages.size() <= 0) {
                mPendingMessages = null;
            }
        }
    }

    /***************************************************************************
     * inner class
     */
    protected class CancelActionException extends Exception {
        private static final long serialVersionUID = 1L;

        public CancelActionException() {
            super("CancelActionException");
        }
    }

    /**
     * Bitmap and settings of one print request, carried as the message object from do_print to
     * ms_____prt_prepare.
     */
    protected class PrintMessage {
        public final Bitmap mBitmap;
        public final Bundle mParam;

        public PrintMessage(Bitmap bitmap, Bundle param) {
            mBitmap = bitmap;
            mParam = param;
        }
    }

    /**
     * Holds the device id that triggers an automatic connect when discovery reports a printer with
     * that name.
     */
    protected class DeviceDiscoverMessage {
        public final String mDevid;

        public DeviceDiscoverMessage(String devid) {
            mDevid = devid;
        }
    }

    protected class BondDeviceMessage {
        public final PrinterDevice mAddress;
        public final String mPassword;

        /**
         * An address string becomes an SPP PrinterDevice.
         */
        public BondDeviceMessage(String address, String password) {
            this(new PrinterDevice(address, AddressType.SPP), password);
        }

        public BondDeviceMessage(PrinterDevice address, String password) {
            // An empty or null password is replaced by DEFAULT_BOND_PASSWORD, so bs_bonding always
            // has a PIN to set.
            if (TextUtils.isEmpty(password)) {
                password = DEFAULT_BOND_PASSWORD;
            }
            mAddress = address;
            mPassword = password;
        }
    }

}
