/*
 * Connects this Android device to a remote Bluetooth printer over RFCOMM and keeps the resulting
 * socket and its streams for later reads and writes. A connect call reports its start on the
 * calling thread. It then starts a worker thread that enables the adapter and resolves the target
 * from an address string or a device object, and hands off to initSocket. initSocket pairs if
 * needed and tries several socket kinds in turn until one connects. A Timer runs alongside the
 * socket attempts and shares the volatile isCheckingConnectionTimeout flag with them, so the side
 * that reports first clears it and the other returns without a second callback. doCloseConnect
 * afterwards releases streams, socket and device, and resets the stop flag.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙连接管理类
 */
public class BluetoothConnect_SPP {

    /**
     * Seconds, turned into the default ConnectionTimeout by multiplying by 1000, so 10 gives 10000
     * ms. It only limits the socket phase; the pairing wait in initSocket has its own fixed 10
     * second limit.
     */
    private static final int BLUETOOTH_CONNECT_TIMEOUT = 10;// 蓝牙连接超时结束逻辑

    /**
     * Held per instance, so each connection has its own flag. True means a socket attempt is
     * running and no result has been reported yet. Each path that reports a result clears it first.
     */
    private volatile boolean isCheckingConnectionTimeout = false;// 是否在检测连接超时
    /**
     * A new timer is made for each socket phase, and the old one is cancelled first, so only the
     * latest can fire. It is cancelled again after the socket attempts and in doCloseConnect.
     */
    private Timer connectTimeoutTimer;// 连接超时计时器

    //region define 私有变量与属性
    private BluetoothDevice mBluetoothDevice = null;// 蓝牙设备
    /**
     * Filled lazily by getBluetoothAdapter; doCloseConnect sets it back to null, so the next use
     * fetches the default adapter again.
     */
    private BluetoothAdapter mBluetoothAdapter = null;// 蓝牙接口
    /**
     * Holds the socket of the current attempt. After the three UUID tries, null means none of them
     * connected, which is what lets the port loop in initSocket run.
     */
    private BluetoothSocket bluetoothSocket = null;// 蓝牙通讯
    /**
     * Set together with inStream only once a socket has connected, and set back to null by
     * doCloseConnect.
     */
    private OutputStream outStream = null;// 输出流
    private InputStream inStream = null;// 输入流
    /**
     * Starts empty and is overwritten with the device name when a socket connects, which may leave
     * it null if the device reports no name. doCloseConnect resets it to "".
     */
    private String printerName = "";// 打印机名称

    /**
     * Polled by initSocket at fixed checkpoints: before pairing, during the pairing wait, and
     * before and between socket tries. Once it is true, the next checkpoint reports failure.
     */
    private boolean isStopConnection = false;// 是否停止蓝牙连接

    /**
     * Milliseconds, used as the delay of connectTimeoutTimer. Because it is kept on the instance,
     * a value set once also applies to later connects.
     */
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;// 连接超时时间

    public BluetoothDevice getBluetoothDevice() {//获取打印机对像
        return mBluetoothDevice;
    }

    /**
     * Returns null when the platform has no adapter; the worker thread in
     * doConnectDeviceByBluetooth reports that as a failed connect.
     */
    public BluetoothAdapter getBluetoothAdapter() {// 获取蓝牙接口
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    public OutputStream getOutStream() {//获取输出流

        return outStream;
    }

    public InputStream getInStream() {// 获取输入流
        return inStream;
    }

    public String getPrinterName() {// 获取打印机名称
        return printerName;
    }

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * Setting true doesn't interrupt a connect() call that is blocking; it only takes effect at
     * the next checkpoint.
     */
    public void setStopConnection(boolean isStopConnection) {
        this.isStopConnection = isStopConnection;
    }

    public int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        ConnectionTimeout = connectionTimeout;
    }
//endregion

    /**
     * 蓝牙连接入口
     *
     * @param deviceObject                  设备对象
     * @param iBluetoothConnectionInterface 连接回调接口
     */
    public synchronized void doConnectDeviceByBluetooth(final Object deviceObject, final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface, int milliseconds) {
        // Zero or a negative value keeps whatever timeout is already stored. For example, 0 on a
        // fresh instance leaves 10000 ms, and 3000 replaces it for this call and any later call.
        if(milliseconds>0){
            setConnectionTimeout(milliseconds);
        }

        doConnectDeviceByBluetooth(deviceObject,iBluetoothConnectionInterface);
    }

    /**
     * Returns as soon as the worker thread has started, so the result arrives later through the
     * callback on that thread or on the timer thread. initSocket is synchronized on the same
     * instance, so overlapping calls queue up there.
     */
    public synchronized void doConnectDeviceByBluetooth(final Object deviceObject, final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface) {
        if (iBluetoothConnectionInterface != null) {
            // Runs on the caller's thread before the worker starts, so the start callback always
            // comes before any OnBluetoothConnectOver from this call.
            iBluetoothConnectionInterface.OnBluetoothConnectStart();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // doOpenBluetooth reports nothing itself. If enabling fails or times out, the
                // isEnabled check below catches it and reports failure.
                doOpenBluetooth();
                if (getBluetoothAdapter() == null) {
                    System.out.println("获取蓝牙设备失败！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }


                if (!getBluetoothAdapter().isEnabled()) {
                    System.out.println("蓝牙设备未启动！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                if (deviceObject == null) {
                    System.out.println("获取连接设备失败！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }


                // An address string must pass checkBluetoothAddress, which takes the upper-case
                // colon-separated form. An invalid address, or an object of any other type, leaves
                // the device null, and initSocket reports failure.
                if (deviceObject instanceof String) {
                    String address = (String) deviceObject;
                    if (BluetoothAdapter.checkBluetoothAddress(address)) {
                        mBluetoothDevice = getBluetoothAdapter().getRemoteDevice(address);
                    } else {
                        System.out.println("蓝牙地址无效！");
                        mBluetoothDevice = null;
                    }
                } else if (deviceObject instanceof BluetoothDevice) {
                    mBluetoothDevice = (BluetoothDevice) deviceObject;
                } else {
                    mBluetoothDevice = null;
                }

                //连接
                initSocket(iBluetoothConnectionInterface);
            }
        }).start();

    }

    /**
     * 初始化蓝牙连接Socket
     */
    private synchronized void initSocket(final IBluetoothSPPConnectionInterface connectionInterface) {
        // Tried in this order: SPP_UUID with a secure socket, then SPP_UUID_SECURE with a secure
        // socket, then SPP_UUID_INSECURE with an insecure one. Only after all three fail does the
        // numbered-port loop run.
        String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
        String SPP_UUID_SECURE = "fa87c0d0-afac-11de-8a39-0800200c9a66";
        String SPP_UUID_INSECURE = "8ce255c0-200a-11e0-ac64-0800200c9a66";

        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            if (connectionInterface != null) {
                connectionInterface.OnBluetoothConnectOver(false);
            }

            return;
        }

        // Computed once before pairing and lower-cased with Locale.US, so IsH50SeriesPrinter gets
        // the same text whatever the device locale is; a null name becomes "".
        String tempPrinterName = mBluetoothDevice.getName() == null ? "" : mBluetoothDevice.getName().toLowerCase(Locale.US);


        if (isStopConnection()) {
            bluetoothSocket = null;
            System.out.println("连接取消！");
            if (connectionInterface != null) {
                connectionInterface.OnBluetoothConnectOver(false);
            }

            return;
        }


        // Remembers that pairing was started here, so the bond state is checked again after the
        // wait and a timed-out or refused pairing is reported as failure.
        boolean isRequestPair = false;
        if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            isRequestPair = true;
            System.out.println("请求配对！");
            try {
                // createBond is invoked through reflection. Its boxed result is read via toString,
                // so false means the pairing request could not be started.
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                Object result = createBondMethod.invoke(mBluetoothDevice);

                if (!Boolean.parseBoolean(result.toString())) {
                    bluetoothSocket = null;
                    System.out.println("配对失败！");
                    if (connectionInterface != null) {
                        connectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                } else {

                    System.out.println("等待配对...");

                    // Polls the bond state every 100 ms for up to 10 s. A bond that completes
                    // after 3.2 s ends the loop after about 32 sleeps. On timeout the loop breaks
                    // rather than returns, so the isRequestPair check below sends the failure
                    // callback.
                    Date beginDate = new Date();
                    while (mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        //10秒超时
                        if (isStopConnection()) {
                            bluetoothSocket = null;
                            System.out.println("连接取消！");
                            if (connectionInterface != null) {
                                connectionInterface.OnBluetoothConnectOver(false);
                            }

                            return;
                        }

                        Date nowDate = new Date();
                        long ms = nowDate.getTime() - beginDate.getTime();
                        if (ms > 10 * 1000) {
                            bluetoothSocket = null;
                            System.out.println("配对超时！");
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            } catch (Exception exception) {
                // Reached when the reflective lookup or call throws, for example if createBond is
                // not found, or when anything else in the pairing block throws.
                bluetoothSocket = null;
                System.out.println("无法配对！");
                if (connectionInterface != null) {
                    connectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }
        }


        // Checked again because the field is shared with doCloseConnect, which is not synchronized
        // and can null it during the pairing wait.
        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            if (connectionInterface != null) {
                connectionInterface.OnBluetoothConnectOver(false);
            }

            return;
        }

        if (isRequestPair) {
            if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                System.out.println("配对失败！");
                if (connectionInterface != null) {
                    connectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            } else {
                System.out.println("配对成功！");
            }
        }

        System.out.println("开始Socket连接！");


        // Any running discovery scan is stopped before connecting, so it doesn't compete with the
        // connection attempts.
        getBluetoothAdapter().cancelDiscovery();//停止搜索
        // The UUID-based tries only run for a bonded device; otherwise the flow goes straight to
        // the port loop check below.
        if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                // Raised before the timer is armed, so a timeout that fires while connect() blocks
                // finds it true and reports. The catch blocks then find it false and return
                // quietly.
                isCheckingConnectionTimeout = true;

                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                }

                connectTimeoutTimer = new Timer();
                // Fires once after getConnectionTimeout() ms, 10000 by default. It reports failure
                // from the timer thread but doesn't close the socket, so a blocking connect() ends
                // on its own.
                connectTimeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (isCheckingConnectionTimeout) {

                            isCheckingConnectionTimeout = false;
                            System.out.println("打印机连接超时！");

                            if (connectionInterface != null) {
                                connectionInterface.OnBluetoothConnectOver(false);
                            }
                        }
                    }
                }, getConnectionTimeout());

                // Closes a socket left over from an earlier connect before the field is replaced.
                closeSocket();
                bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                // connect() blocks until it connects or throws. On success the other tries are
                // skipped and control goes to the result section.
                bluetoothSocket.connect();
            } catch (Exception ex) {
                closeSocket();
                //region 防止中止加
                if (!isCheckingConnectionTimeout) {
                    // The timer has already reported failure, so this attempt stops without
                    // calling back again; the same check follows every later failed try.
                    return;
                }
                //endregion
                String message = ex.getMessage();
                System.out.println("创建蓝牙通信失败［SPP_UUID］，原因：" + message);
                //判断是否为未开机
                if (message.contains("socket might closed or timeout")) {//如果是H50系列的打印机不判断未开机这个条件
                    // A failure message containing that exact text ends the whole attempt with
                    // failure at once, unless IsH50SeriesPrinter accepts the name; in that case
                    // the next socket kind is tried.
                    if (!ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName)) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("打印机未开机！");
                        if (connectionInterface != null) {
                            connectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                }

                // A stop request raised while connect() was blocking is honoured here, before
                // another try starts.
                if (isStopConnection()) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接取消！");
                    if (connectionInterface != null) {
                        connectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                try {
                    // Second try, using SPP_UUID_SECURE; its failure is handled the same way as
                    // the first.
                    bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID_SECURE));
                    bluetoothSocket.connect();
                } catch (Exception e) {
                    closeSocket();
                    //region 防止中止加
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }
                    //endregion

                    message = e.getMessage();
                    System.out.println("创建蓝牙通信失败［SPP_UUID_SECURE］，原因：" + message);

                    //判断是否为未开机
                    if (message.contains("socket might closed or timeout")) {
                        //H50系列
                        if (!ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName)) {
                            isCheckingConnectionTimeout = false;
                            bluetoothSocket = null;
                            System.out.println("打印机未开机！");
                            if (connectionInterface != null) {
                                connectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }

                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("连接取消！");
                        if (connectionInterface != null) {
                            connectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    try {
                        // Third try, using the insecure socket variant with SPP_UUID_INSECURE.
                        bluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID_INSECURE));
                        bluetoothSocket.connect();
                    } catch (Exception e3) {
                        closeSocket();
                        //region 防止中止加
                        if (!isCheckingConnectionTimeout) {
                            return;
                        }
                        //endregion
                        message = e3.getMessage();
                        System.out.println("创建蓝牙通信失败［SPP_UUID_INSECURE］，原因：" + message);
                        //判断是否为未开机
                        if (message.contains("socket might closed or timeout")) {
                            //H50系列
                            if (!ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName)) {
                                isCheckingConnectionTimeout = false;
                                bluetoothSocket = null;
                                System.out.println("打印机未开机！");
                                if (connectionInterface != null) {
                                    connectionInterface.OnBluetoothConnectOver(false);
                                }
                                return;
                            }
                        }

                        // Nulling the field after the last UUID try fails is what lets the port
                        // loop below run.
                        bluetoothSocket = null;
                    }
                }
            }
        }


        // Tries ports 1 to 30, first with createRfcommSocket and then with
        // createInsecureRfcommSocket, stopping at the first connect. That is at most 60 attempts,
        // all under the same timer, so a short timeout can end the loop early.
        if (bluetoothSocket == null && mBluetoothDevice != null && !isStopConnection()) {
            for (int port = 1; port < 31; port++) {
                //region 防止中止加
                if (!isCheckingConnectionTimeout) {
                    return;
                }
                //endregion
                if (mBluetoothDevice == null) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接失败，未获取远程设备！");
                    if (connectionInterface != null) {
                        connectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                if (isStopConnection()) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接取消！");
                    if (connectionInterface != null) {
                        connectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                try {
                    // Both socket factories are looked up by name through reflection with one int
                    // parameter; port is autoboxed when passed to invoke.
                    bluetoothSocket = (BluetoothSocket) mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mBluetoothDevice, port);
                    bluetoothSocket.connect();
                    break;
                } catch (Exception e) {
                    closeSocket();
                    //region 防止中止加
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }
                    //endregion

                    String message = e.getMessage();
                    System.out.println("创建蓝牙通信失败［端口" + port + "、Rfcomm］，原因：" + message);
                    //判断是否为未开机
                    if (message != null && message.contains("socket might closed or timeout")) {
                        //H50系列
                        if (!ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName)) {
                            isCheckingConnectionTimeout = false;
                            bluetoothSocket = null;
                            System.out.println("打印机未开机！");
                            if (connectionInterface != null) {
                                connectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }

                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("连接取消！");
                        if (connectionInterface != null) {
                            connectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    try {
                        bluetoothSocket = (BluetoothSocket) mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class}).invoke(mBluetoothDevice, port);
                        bluetoothSocket.connect();

                        break;
                    } catch (Exception ee) {
                        closeSocket();
                        //region 防止中止加
                        if (!isCheckingConnectionTimeout) {
                            return;
                        }
                        //endregion
                        message = ee.getMessage();
                        System.out.println("创建蓝牙通信失败［端口" + port + "、Insecure］，原因：" + ee.getMessage());
                        //判断是否为未开机
                        if (message != null && message.contains("socket might closed or timeout")) {
                            //H50系列
                            if (!ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName)) {
                                isCheckingConnectionTimeout = false;
                                bluetoothSocket = null;
                                System.out.println("打印机未开机！");
                                if (connectionInterface != null) {
                                    connectionInterface.OnBluetoothConnectOver(false);
                                }
                                return;
                            }
                        }

                        if (isStopConnection()) {
                            isCheckingConnectionTimeout = false;
                            bluetoothSocket = null;
                            System.out.println("连接取消！");
                            if (connectionInterface != null) {
                                connectionInterface.OnBluetoothConnectOver(false);
                            }

                            return;
                        }

                        // If the insecure socket on port 30 fails too, the loop ends with a null
                        // socket and the result section reports failure.
                        bluetoothSocket = null;
                    }
                }
            }
        }


        //region 连接成功
        if (connectTimeoutTimer != null) {
            // Reached on success and after every try has failed alike. Cancelling stops the
            // pending timeout, but a timer task that is already running still finishes.
            connectTimeoutTimer.cancel();
        }
        // The timer has already told the caller false, so even a connected socket is closed and
        // dropped to match that report.
        if (!isCheckingConnectionTimeout) {
            closeSocket();
            bluetoothSocket = null;
            return;
        }
        boolean isSuccess = false;
        // isConnected is true only after a connect() call returned normally.
        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
            try {
                outStream = bluetoothSocket.getOutputStream();
                inStream = bluetoothSocket.getInputStream();

                // 获取打印机名称
                printerName = mBluetoothDevice.getName();
                // A missing device name counts as failure even though the streams stay assigned.
                if (printerName == null) {
                    isSuccess = false;
                    System.out.println("获取打印机名失败！");
                } else {
                    isSuccess = true;
                    System.out.println("连接Socket成功！");
                }
            } catch (Exception ex) {
                isSuccess = false;
                System.out.println("获取数据流失败！");
            }
        } else {
            System.out.println("连接Socket失败！");
        }


        // Cleared before the callback, so a timer task still running sees false and doesn't report
        // a second result.
        isCheckingConnectionTimeout = false;
        if (connectionInterface != null) {
            connectionInterface.OnBluetoothConnectOver(isSuccess);
        }
        //endregion
    }

    /**
     * 关闭连接
     */
    public void doCloseConnect() {
        //取消发现
        if (mBluetoothAdapter != null) {
            // Only runs if the adapter was fetched; dropping it makes getBluetoothAdapter fetch it
            // again next time.
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter = null;
        }


        // 清除当前连接设备
        if (mBluetoothDevice != null) {
            mBluetoothDevice = null;
        }

        // 关闭输入输出流
        if (inStream != null) {
            try {
                // The input stream is closed first, then the output stream is flushed and closed.
                // Each error is printed and ignored so the rest of the cleanup still runs.
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            inStream = null;
        }
        if (outStream != null) {
            try {
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outStream = null;
        }

        if (bluetoothSocket != null) {
            try {
                // Closed after both of its streams.
                bluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothSocket = null;
        }

        printerName = "";

        if (connectTimeoutTimer != null) {
            // Stops a pending timeout from reporting on a connection that has just been closed.
            connectTimeoutTimer.cancel();
        }

        // Clears the stop flag so the next connect is not cancelled at its first checkpoint.
        setStopConnection(false);
    }

    /**
     * Closes the socket but leaves the field set; callers that need it null assign it themselves.
     * Close errors are printed and swallowed.
     */
    private void closeSocket() {
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 打开蓝牙
     */
    public void doOpenBluetooth() {
        // enable() only requests the change, so isEnabled is polled every 500 ms. The limit uses
        // whole seconds, so elapsed 5900 ms gives 5 and the loop keeps waiting until it reaches
        // 6000 ms. No result is returned; callers check isEnabled themselves.
        if (getBluetoothAdapter() != null) {
            try {
                if (!getBluetoothAdapter().isEnabled()) {
                    System.out.println("启动蓝牙设备！");
                    // A false return means the request was refused, which is only logged here.
                    if (getBluetoothAdapter().enable()) {
                        boolean isOpenOk = true;
                        //等待打开
                        Date beginDate = new Date();
                        while (!getBluetoothAdapter().isEnabled()) {
                            Date date = new Date();
                            if ((date.getTime() - beginDate.getTime()) / 1000 <= 5) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                isOpenOk = false;
                                break;
                            }
                        }

                        if (!isOpenOk) {
                            System.out.println("启动蓝牙设备失败======>超时！");
                            return;
                        }
                    } else {
                        System.out.println("启动蓝牙设备失败！");
                    }
                }
            } catch (Exception ex) {
                System.out.println("启动蓝牙设备失败，原因：" + ex.getMessage());
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    public void doCloseBluetooth() {
        if (getBluetoothAdapter() != null) {
            // Uses the field directly, which the getter call in the condition above has just
            // filled.
            mBluetoothAdapter.disable();
        }
    }


    /**
     * 蓝牙连接接口回调
     */
    public interface IBluetoothSPPConnectionInterface {
        /**
         * 连接开始
         */
        void OnBluetoothConnectStart();

        /**
         * 蓝牙连接结束
         *
         * @param isSuccess 是否成功
         */
        void OnBluetoothConnectOver(boolean isSuccess);
    }
}
