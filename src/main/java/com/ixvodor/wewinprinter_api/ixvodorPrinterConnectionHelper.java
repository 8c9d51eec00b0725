/*
 * Routes each send and receive of one process-wide printer link through the open transport:
 * classic Bluetooth, BLE, WiFi or a bound serial-port service. openSocket stops scans, closes any
 * existing link and gives the matching connect object a callback that, on success, stores the
 * streams or service, the printer name and the connected flag and, except for serial, starts the
 * ConnectedListener heartbeat. SendByteData and SendByteDataPro pick their path from
 * printerOperatePrinterType, so they rely on an earlier successful open. closeSocket stops the
 * heartbeat, closes that transport and resets the state, and a heartbeat that gets no reply does
 * the same.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;

import com.ixvodor.wewinprinter2015_interface.IPrinterService;
import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_BLE;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_SPP;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.serial.SerialPortConnect;
import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only one instance exists per process, built lazily by getInstance; its connection state is read
 * and written by callers, by the connect callbacks and by the heartbeat Timer thread.
 */
class ixvodorPrinterConnectionHelper {
    private static volatile ixvodorPrinterConnectionHelper instance;

    private Context mContext;

    private Context getContext() {
        return mContext;
    }

    /**
     * Stores the context returned by ixvodorPrinterCommonUtil.getApplicationContext and pushes it
     * to the BLE, WiFi and serial connect objects; the classic Bluetooth object takes no context.
     * getInstance calls this on every access, so the latest caller's context is the one kept.
     */
    public void setContext(Context _mContext) {
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
        if (bluetoothConnect_ble != null)
            bluetoothConnect_ble.setContext(mContext);
        if (wifiConnect != null)
            wifiConnect.setContext(mContext);
        if (serialPortConnect != null)
            serialPortConnect.setContext(mContext);
    }

    // 蓝牙
    BluetoothConnect_SPP bluetoothConnect_spp = null;
    /**
     * One object per transport, created in the constructor; openSocket, closeSocket and the send
     * methods pick among them by printerOperatePrinterType.
     */
    BluetoothConnect_BLE bluetoothConnect_ble = null;
    // WIFI
    WifiConnect wifiConnect = null;
    // 串口
    private IPrinterService iService = null;
    /**
     * Binds the serial service; its success callback fills iService, which SendDataBySerial and
     * SendDataBySerialPro require and which closeSocket clears before unbinding.
     */
    private SerialPortConnect serialPortConnect = null;
    /**
     * 搜索类型
     */
    protected enum SearchMode {
        /**
         * 无
         */
        none,
        /**
         * 经典蓝牙
         */
        bluetooth,
        /**
         * 低功耗蓝牙
         */
        bluetooth_ble,
        /**
         * WIFI
         */
        wifi
    }

    /**
     * 蓝牙中间操作对象
     */
    private BluetoothSearchHelper bluetoothSearchHelper = null;
    /**
     * 低功耗蓝牙中间操作对象
     */
    private BluetoothBLESearchHelper bluetoothBleSearchHelper = null;
    /**
     * WIFI中间操作对象
     */
    private WifiSearchHelper wifiSearchHelper = null;
    /**
     * 输出流
     */
    OutputStream outStream = null;
    /**
     * 输入流
     */
    InputStream inStream = null;
    /**
     * 接收数据时间设置
     */
    private final static int READ_SOCKET_DATA_TIMEOUT = 2;
    /**
     * Timeout in milliseconds for each waiting stage of ReceiveData(int), by default 2 * 1000 =
     * 2000. The three-argument SendByteData rewrites it on every stream send, so passing 0
     * restores 2000 rather than keeping the previous value. Each stage (flag byte, length bytes,
     * body) restarts the clock, so one read can take longer than this in total.
     */
    private int ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;
    /**
     * 操作类型
     */
    private ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType printerOperatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
    /**
     * 打印机名称
     */
    String printerName = "";
    /**
     * 是否连接中
     */
    boolean isConnecting = false;
    /**
     * 是否终止连接
     */
    private boolean isStopConnection = false;
    /**
     * 是否暂停心跳探测
     */
    private boolean isPausedCheckConnection = false;
    /**
     * 是否正在心跳探测
     */
    private boolean isRunning_Public = false;
    /**
     * 是否输出调试信息
     */
    private boolean isOutputDebugMessage = false;
    // 当前的搜索模式
    private SearchMode searchMode = SearchMode.none;
    /**
     * 打印机是否已连接
     */
    boolean isConnected = false;
    /**
     * 连接侦听对象
     */
    ConnectedListener connectedListener;

    /**
     * 隐藏构造方法
     */
    private ixvodorPrinterConnectionHelper(Context _context) {
        // The raw context goes to the connect constructors; setContext below then hands them the
        // converted context.
        bluetoothConnect_spp = new BluetoothConnect_SPP();
        bluetoothConnect_ble = new BluetoothConnect_BLE(_context);
        wifiConnect = new WifiConnect(_context);
        serialPortConnect = new SerialPortConnect(_context);
        connectedListener = new ConnectedListener();
        setContext(_context);
    }

    /**
     * 取得全局 Helper 实例
     *
     * @return 实例对象
     */
    public static ixvodorPrinterConnectionHelper getInstance(Context _context) {
        // Double-checked locking: the volatile field lets the unlocked first test see a fully
        // built instance, and the second test inside the lock stops two racing threads from each
        // constructing one.
        if (instance == null) {
            synchronized (ixvodorPrinterConnectionHelper.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterConnectionHelper(_context);
                }
            }
        }
        // 更新要获取的当前instance的上下文信息
        instance.setContext(_context);

        return instance;
    }

    /**
     * 取得打印机名称
     *
     * @return 打印机名称
     */
    public String getPrinterName() {
        // Null is normalised to an empty string so the heartbeat and the protocol checks can call
        // toLowerCase and startsWith without a null check.
        if (printerName == null)
            printerName = "";
        return printerName;
    }

    /**
     * 是否正在连接
     *
     * @return 是
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * 是否强制停止连接过程
     *
     * @return 是
     */
    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * 强制停止连接
     *
     * @param _isStopConnection 是
     */
    public void setStopConnection(boolean _isStopConnection) {
        // Setting true also clears isConnecting so a new openSocket is not rejected; the flag is
        // forwarded to the SPP, BLE and WiFi connect objects but not to the serial one. Each
        // connect callback calls this with false when it finishes, so a stop request lasts only
        // for the attempt in progress.
        isStopConnection = _isStopConnection;
        if (_isStopConnection)
            isConnecting = false;
        bluetoothConnect_spp.setStopConnection(_isStopConnection);
        bluetoothConnect_ble.setStopConnection(_isStopConnection);
        wifiConnect.setStopConnection(_isStopConnection);
    }

    /**
     * 是否暂停心跳检测
     *
     * @return 是
     */
    public boolean isPausedCheckConnection() {
        return isPausedCheckConnection;
    }

    /**
     * 设置是否暂停心跳检测
     *
     * @param isPausedCheckConnection 是
     */
    public void setPausedCheckConnection(boolean isPausedCheckConnection) {
        // While true, each heartbeat run returns at once without probing, so a paused link is
        // never declared lost by the heartbeat.
        this.isPausedCheckConnection = isPausedCheckConnection;
    }

    /**
     * 是否正在进行心跳检查操作
     *
     * @return 是
     */
    public boolean isCheckingConnection() {
        // True while a heartbeat run is probing; the task clears it around
        // CheckPrinterAttributeEvent and skips a run while it is set.
        return isRunning_Public;
    }

    /**
     * 设置是否输出调试信息
     *
     * @param _isOutputDebugMessage 是
     */
    public void setOutputDebugMessage(boolean _isOutputDebugMessage) {
        isOutputDebugMessage = _isOutputDebugMessage;
        if (bluetoothConnect_ble != null)
            bluetoothConnect_ble.setOutputDebugMessage(_isOutputDebugMessage);
    }

    // 蓝牙连接状态侦听接口
    IPropertyConnectedListener iPropertyConnectedListener;

    /**
     * Callbacks from the connect flow and the heartbeat: UpdatePrinterConnection after each
     * connect attempt and on loss, PrinterDisconnectReason before a loss is reported, and
     * CheckPrinterAttributeEvent, whose reply is the first heartbeat reading.
     */
    public interface IPropertyConnectedListener {
        void UpdatePrinterConnection(boolean isConnected, Object deviceObject);

        void PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason);

        byte[] CheckPrinterAttributeEvent();
    }

    /**
     * 设置蓝牙状态侦听
     *
     * @param _iPropertyConnectedListener 侦听对象
     */
    public void setIPropertyConnectedListener(IPropertyConnectedListener _iPropertyConnectedListener) {
        iPropertyConnectedListener = _iPropertyConnectedListener;
    }

    // 蓝牙自动心跳检查接口
    private IPropertyAutoCheckStatusListener iPropertyAutoCheckStatusListener;

    /**
     * Receives every non-null heartbeat reply, including the zero-length array the four-byte probe
     * yields when nothing arrives.
     */
    public interface IPropertyAutoCheckStatusListener {
        void OnPrinterAutoCheckStatusEvent(byte[] buffer);
    }

    /**
     * 设置蓝牙心跳对象
     *
     * @param iPropertyAutoCheckStatusListener 心跳对象
     */
    public void setIPropertyAutoCheckStatusListener(IPropertyAutoCheckStatusListener iPropertyAutoCheckStatusListener) {
        this.iPropertyAutoCheckStatusListener = iPropertyAutoCheckStatusListener;
    }

    /**
     * 打开套接字
     *
     * @param _printerOperatePrinterType    操作类型
     * @param _obj          连接对象
     * @param milliseconds  超时时间（毫秒）
     */
    public synchronized void openSocket(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType _printerOperatePrinterType, Object _obj, int milliseconds) {
        // 先结束搜索操作
        doStopSearch();

        // Returns without connecting while isConnecting is set; the transport's start callback
        // sets it, and its finish callback, closeSocket or setStopConnection(true) clear it.
        if (isConnecting()) {
            return;
        }

        // 先检查是否已连接，如果已连接则先执行关闭链接操作
        if (isConnected()) {
            // An open link is closed first so its heartbeat stops and its transport is released
            // before printerOperatePrinterType is overwritten, because closeSocket relies on that
            // field to choose what to close.
            closeSocket();
        }

        try {
            // The type is set before the connect call so that closeSocket inside a failure
            // callback closes the right transport.
            printerOperatePrinterType = _printerOperatePrinterType;
            // 蓝牙
            if (_printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) {
                // Classic SPP: on success the socket streams become outStream and inStream, which
                // the stream send and receive methods and the heartbeat probes use.
                bluetoothConnect_spp.doConnectDeviceByBluetooth(_obj, new BluetoothConnect_SPP.IBluetoothSPPConnectionInterface() {
                    @Override
                    public void OnBluetoothConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnBluetoothConnectOver(boolean isSuccess) {
                        // 蓝牙连接操作完成后，将强制停止连接选项重置
                        setStopConnection(false);
                        if (!isSuccess) {
                            closeSocket();
                        } else {
                            outStream = bluetoothConnect_spp.getOutStream();
                            inStream = bluetoothConnect_spp.getInStream();
                            printerName = bluetoothConnect_spp.getPrinterName();
                            isConnected = true;
                            // 成功后，开启心跳线程
                            connectedListener.startCheck();
                        }

                        // Cleared after the success or failure handling, then the listener is told
                        // the result together with the Bluetooth device object.
                        isConnecting = false;

                        if (iPropertyConnectedListener != null)
                            iPropertyConnectedListener.UpdatePrinterConnection(isConnected, bluetoothConnect_spp.getBluetoothDevice());
                    }
                }, milliseconds);
            }

            // BLE keeps its own send path: outStream and inStream are not set here, and
            // SendByteData, SendByteDataPro and the new-protocol heartbeat probe call
            // bluetoothConnect_ble directly for this type.
            if (_printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
                bluetoothConnect_ble.doConnectDeviceByBluetooth(_obj, new BluetoothConnect_BLE.IBluetoothBLEConnectionInterface() {
                    @Override
                    public void OnBluetoothConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnBluetoothConnectOver(boolean isSuccess) {
                        // 蓝牙连接操作完成后，将强制停止连接选项重置
                        setStopConnection(false);
                        if (!isSuccess) {
                            closeSocket();
                        } else {
                            printerName = bluetoothConnect_ble.getPrinterName();
                            isConnected = true;
                            // 成功后，开启心跳线程
                            connectedListener.startCheck();
                        }

                        isConnecting = false;

                        if (iPropertyConnectedListener != null)
                            iPropertyConnectedListener.UpdatePrinterConnection(isConnected, bluetoothConnect_ble.getBluetoothDevice());
                    }
                }, milliseconds);
            }

            // WIFI
            if (_printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi) {
                // Same flow as SPP but with the WiFi socket's streams; the listener receives
                // wifiConnect.getWifiInfo() as the device object.
                wifiConnect.doConnectDeviceByWifi(_obj, new WifiConnect.IWifiConnectionInterface() {
                    @Override
                    public void OnWifiConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnWifiConnectOver(boolean isSuccess) {
                        // WIFI连接操作完成后，将强制停止连接选项重置
                        setStopConnection(false);
                        if (!isSuccess) {
                            closeSocket();
                        } else {
                            outStream = wifiConnect.getOutStream();
                            inStream = wifiConnect.getInStream();
                            printerName = wifiConnect.getPrinterName();

                            isConnected = true;
                            // 成功后，开启心跳线程
                            connectedListener.startCheck();
                        }

                        isConnecting = false;

                        if (iPropertyConnectedListener != null)
                            iPropertyConnectedListener.UpdatePrinterConnection(isConnected, wifiConnect.getWifiInfo());
                    }
                }, milliseconds);
            }

            // 串口
            if (_printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
                // The serial path binds a service instead of opening streams, takes no timeout and
                // starts no heartbeat; sends then go through iService.
                serialPortConnect.doBindService(new SerialPortConnect.ISerialPortConnectionInterface() {
                    @Override
                    public void OnSerialPortConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnSerialPortConnectOver(boolean isSuccess) {
                        // 串口连接操作完成后，将强制停止连接选项重置
                        setStopConnection(false);
                        if (!isSuccess) {
                            closeSocket();
                        } else {
                            iService = serialPortConnect.getService();
                            printerName = serialPortConnect.getPrinterName();
                            isConnected = true;

                            // 成功后，在后台线程中检查打印机属性
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (iPropertyConnectedListener != null)
                                        iPropertyConnectedListener.CheckPrinterAttributeEvent();
                                }
                            }).start();
                        }

                        isConnecting = false;

                        if (iPropertyConnectedListener != null)
                            iPropertyConnectedListener.UpdatePrinterConnection(isConnected, null);
                    }
                });
            }
        } catch (Exception ex) {
            // Exceptions thrown while starting a connect are printed and not rethrown, so the
            // caller sees a normal return.
            System.out.println("建立连接失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 关闭连接
     */
    public void closeSocket() {
        // The heartbeat is stopped before the transport closes, so a run that starts afterwards
        // skips the probe rather than writing to a closed link.
        try {
            connectedListener.stopCheck();
            if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) {
                bluetoothConnect_spp.doCloseConnect();
            }

            if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
                bluetoothConnect_ble.doCloseConnect();
            }

            if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi) {
                wifiConnect.doCloseConnect();
            }

            if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
                // Only the reference is dropped here; unBindService releases the binding.
                if (iService != null)
                    iService = null;
                serialPortConnect.unBindService();
            }

            // Resetting the type to none sends later SendByteData calls to the stream branch and
            // makes isSerialPortWorking read the heartbeat's flag, until the next openSocket sets
            // a type.
            printerOperatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
            isConnected = false;
            isConnecting = false;
            printerName = "";

            System.out.println("连接已断开！");
        } catch (Exception ex) {
            System.out.println("关闭连接失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 是否已连接
     *
     * @return 是
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * 是否扫描中
     *
     * @return 是
     */
    public boolean isScanning() {
        // Asks only the helper that matches the last search started; after doStopSearch the mode
        // is none and this returns false without asking any helper.
        boolean isScanning = false;
        switch (searchMode) {
            case bluetooth:
                if (bluetoothSearchHelper != null)
                    isScanning = bluetoothSearchHelper.isScanning();
                break;
            case bluetooth_ble:
                if (bluetoothBleSearchHelper != null)
                    isScanning = bluetoothBleSearchHelper.isScanning();
                break;
            case wifi:
                if (wifiSearchHelper != null)
                    isScanning = wifiSearchHelper.isScanning();
                break;
            default:
                break;
        }
        return isScanning;
    }

    /**
     * 打开经典蓝牙
     */
    public void openBluetooth() {
        bluetoothConnect_spp.doOpenBluetooth();
    }

    /**
     * 关闭经典蓝牙
     */
    public void closeBluetooth() {
        bluetoothConnect_spp.doCloseBluetooth();
    }

    /**
     * 打开WIFI
     */
    public void openWifi() {
        wifiConnect.doOpenWifi();
    }

    /**
     * 关闭WIFI
     */
    public void closeWifi() {
        wifiConnect.doCloseWifi();
    }

    /**
     * 设置蓝牙低功耗MTU
     *
     * @param bleMTU 输入MTU
     */
    public void setBluetoothBleMtu(int bleMTU) {
        if (bluetoothConnect_ble != null)
            bluetoothConnect_ble.setBleMtu(bleMTU);
    }

    /**
     * 开始WIFI扫描操作
     *
     * @param searchWifiListener WIFI监听对象
     */
    public void doSearchWifi(WifiSearchHelper.SearchWifiListener searchWifiListener) {
        // Search helpers are created on first use and then reused; searchMode records which one
        // isScanning should ask.
        searchMode = SearchMode.wifi;
        if (wifiSearchHelper == null)
            wifiSearchHelper = new WifiSearchHelper();
        wifiSearchHelper.search(getContext(), searchWifiListener);
    }

    /**
     * 开始经典蓝牙扫描操作
     *
     * @param searchBluetoothListener 蓝牙监听对象
     */
    public void doSearchBluetooth(BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener) {
        searchMode = SearchMode.bluetooth;
        if (bluetoothSearchHelper == null)
            bluetoothSearchHelper = new BluetoothSearchHelper();
        // Uses the threaded search variant of the classic Bluetooth helper.
        bluetoothSearchHelper.search(getContext(), searchBluetoothListener, BluetoothSearchHelper.SearchType.SearchByThread);
    }

    /**
     * 开始低功耗蓝牙扫描操作
     *
     * @param searchBluetoothBLEListener 低功耗蓝牙扫描对象
     */
    public void doSearchBluetoothBLE(BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener) {
        searchMode = SearchMode.bluetooth_ble;
        if (bluetoothBleSearchHelper == null)
            bluetoothBleSearchHelper = new BluetoothBLESearchHelper();

        bluetoothBleSearchHelper.scanLeDevice(getContext(), searchBluetoothBLEListener);
    }

    /**
     * 结束扫描搜索
     */
    public void doStopSearch() {
        // Stops all three helpers whatever searchMode says, so a search left running under an
        // earlier mode is ended too.
        if (bluetoothSearchHelper != null)
            bluetoothSearchHelper.stopSearch();
        if (bluetoothBleSearchHelper != null)
            bluetoothBleSearchHelper.stopScanLeDevice();
        if (wifiSearchHelper != null)
            wifiSearchHelper.stopSearch();
        searchMode = SearchMode.none;
    }

    /**
     * 串口操作，发送完指令操作后是否返回异常字节
     *
     * @return 是
     */
    public boolean isSerialPortWorking() {
        // For a serial link the service reports the state; otherwise it is the heartbeat's flag,
        // which is true only when the four-byte probe's reply is exactly four 0x2A bytes.
        return printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport ?
                serialPortConnect.isSerialPortWorking() :
                connectedListener.isSerialPortWorking();
    }

    /**
     * 发送字节流并返回字节流
     *
     * @param data 输入字节流
     * @return 输出字节流
     */
    public synchronized byte[] SendByteData(byte[] data) {
        // A recLen of 0 means the reply length is read from the reply's own header.
        return SendByteData(data, 0);
    }

    /**
     * 发送字节流并返回字节流
     *
     * @param data 输入字节流
     * @param recLen           接收字节流字符数
     * @return 输出字节流
     */
    public synchronized byte[] SendByteData(byte[] data, int recLen) {
        // A timeout of 0 selects the default of 2000 ms.
        return SendByteData(data, recLen, 0);
    }

    /**
     * 发送字节流并返回字节流
     *
     * @param data 输入字节流
     * @param recLen           接收字节流字符数
     * @param ReadDataTimeout  接收数据超时时间,0=直接采用默认的READ_SOCKET_DATA_TIMEOUT值
     * @return 输出字节流
     */
    public synchronized byte[] SendByteData(byte[] data, int recLen, int ReadDataTimeout) {
        byte[] bytes = null;
        // BLE receives the raw timeout, 0 included, and performs its own send and read; the
        // ReadDataTimeout field is not touched.
        if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
            bluetoothConnect_ble.setReadDataTimeout(ReadDataTimeout);
            bytes = bluetoothConnect_ble.SendData(data, recLen);
        } else if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
            // Serial ignores recLen and the timeout; the service call returns the reply.
            bytes = SendDataBySerial(data);
        } else {
            // The parameter shadows the field: a positive value is stored for this and later
            // reads, and any other value resets the field to 2000 ms.
            if (ReadDataTimeout > 0)
                this.ReadDataTimeout = ReadDataTimeout;
            else
                this.ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;

            // Sends in 1024-byte chunks; -1 means the write did not finish (no stream or an
            // exception), and the whole buffer is then sent once more before reading. The result
            // stays null if both attempts fail or the read times out.
            int reInt = SendData(data, 1024);
            if (reInt >= 0) {
                bytes = ReceiveData(recLen);
            } else {
                if (SendData(data, 1024) >= 0)
                    bytes = ReceiveData(recLen);
            }
        }
        return bytes;
    }

    /**
     * 仅发送打印，不返回状态
     *
     * @param data 输入字节流
     */
    public synchronized void SendByteDataPro(byte[] data) {
        // Same routing as SendByteData, but no reply is read and a failed second attempt is not
        // reported to the caller.
        if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
            bluetoothConnect_ble.SendDataPro(data);
        } else if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
            SendDataBySerialPro(data);
        } else {
            int reInt = SendData(data, 1024);
            if (reInt < 0) {
                SendData(data, 1024);
            }
        }
    }

    /**
     * 接收字节流
     *
     * @param recLen 指定接收字节个数
     * @return 字节流数组
     */
    private synchronized byte[] ReceiveData(int recLen) {
        // Reads one reply frame into a 256-byte buffer. With recLen <= 0 it waits for a 0x66 flag
        // byte, then a length (two bytes for new-protocol printers, one otherwise) that counts the
        // whole frame including flag and length bytes, and reads until that many bytes are in.
        // With recLen > 0 it reads exactly recLen & 0xFF bytes with no flag check. Returns null on
        // timeout, missing input stream or exception.
        byte[] receiveBytes = null;
        try {
            if (inStream != null) {
                // 开始读取第一个标识位
                long startTime = new Date().getTime();
                byte[] tempByte = new byte[256];
                // 记录已存入字节数组的总字节数
                int byteArrayTotalLength = 0;
                // 如果指定字节数大于0，则不去截取第一个标识字节（0x66），直接一次性接收指定的字节数据
                if (recLen <= 0) {
                    while (true) {// 如果服务器发送数据过来
                        // Polls available() without sleeping until at least one byte can be read.
                        if ((inStream != null ? inStream.available() : 0) >= 1) {
                            byteArrayTotalLength = inStream.read(tempByte, 0, 1);
                            // A byte other than 0x66 is dropped and the method starts over through
                            // recursion with a fresh timeout, so leading noise is skipped one byte
                            // per call.
                            if (byteArrayTotalLength < 1 || tempByte[0] != 0x66) {
                                return ReceiveData(recLen);
                            }
                            break;
                        } else {
                            // 超时控制，超时时间内未接收到应答，表示传输超时
                            if (new Date().getTime() - startTime > ReadDataTimeout) {
                                if (isOutputDebugMessage)
                                    System.out.println("读取数据不成功，接收数据超时！======>" + byteArrayTotalLength + "字节");
                                return receiveBytes;
                            }
                        }
                    }
                }

                // The clock restarts here, so the flag wait and the length wait each get the full
                // ReadDataTimeout.
                startTime = new Date().getTime();
                // A caller-given length is masked to its low byte: 26 stays 26, while 300 becomes
                // 44, which keeps the read inside the 256-byte buffer.
                if (recLen <= 0) {
                    // Whether the header carries one or two length bytes depends on the printer
                    // name, so printerName must already be set by a successful connect.
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        // 截取第一个标识位后，读取两个长度字节
                        while (true) {// 如果服务器发送数据过来
                            if ((inStream != null ? inStream.available() : 0) >= 2) {
                                byteArrayTotalLength += inStream.read(tempByte, 1, 2);
                                break;
                            } else {
                                // 超时控制
                                if (new Date().getTime() - startTime > ReadDataTimeout) {
                                    if (isOutputDebugMessage)
                                        System.out.println("读取数据不成功，接收数据超时！======>" + byteArrayTotalLength + "字节");
                                    return receiveBytes;
                                }
                            }
                        }
                        // The two length bytes land in tempByte[1] and tempByte[2]; the final &
                        // 0xFF keeps the result in 0..255, so for bytes 0x06, 0x00 the frame
                        // length is 6 and the buffer cannot overflow.
                        recLen = ((tempByte[2] << 8) | tempByte[1]) & 0xFF;
                    } else {
                        // 截取第一个标识位后，读取一个长度字节
                        while (true) {// 如果服务器发送数据过来
                            if ((inStream != null ? inStream.available() : 0) >= 1) {
                                byteArrayTotalLength += inStream.read(tempByte, 1, 1);
                                break;
                            } else {
                                // 超时控制
                                if (new Date().getTime() - startTime > ReadDataTimeout) {
                                    if (isOutputDebugMessage)
                                        System.out.println("读取数据不成功，接收数据超时！======>" + byteArrayTotalLength + "字节");
                                    return receiveBytes;
                                }
                            }
                        }
                        // 确保为正数
                        recLen = tempByte[1] & 0xFF;
                    }
                } else {
                    // 确保为正数
                    recLen = recLen & 0xFF;
                }

                // byteArrayTotalLength already counts the flag and length bytes, so the body loop
                // reads only the rest: for flag 0x66 and length byte 0x05 it reads three more
                // bytes into tempByte[2..4].
                startTime = new Date().getTime();
                int available = 0;
                while (byteArrayTotalLength < recLen) {
                    if (new Date().getTime() - startTime > ReadDataTimeout) {// 超时控制
                        if (isOutputDebugMessage)
                            System.out.println("读取数据不成功，接收数据超时！======>" + byteArrayTotalLength + "字节");
                        return receiveBytes;
                    }

                    available = inStream != null ? inStream.available() : 0;
                    if (available > 0) {
                        // Reads no more than both what is missing and what is available, so bytes
                        // of a following frame stay in the stream; the 5 ms sleep keeps the loop
                        // from spinning.
                        byteArrayTotalLength += inStream.read(tempByte, byteArrayTotalLength, Math.min(recLen - byteArrayTotalLength, available));
                    }

                    Thread.sleep(5);
                }

                // The returned array is exactly recLen long and starts with the flag byte whenever
                // the header was read here.
                receiveBytes = new byte[recLen];
                System.arraycopy(tempByte, 0, receiveBytes, 0, recLen);
            }
        } catch (Exception e) {
            System.out.println("接收信息失败，原因：" + e.getMessage());
        }
        return receiveBytes;
    }

    /**
     * 发送字节流
     *
     * @param data 字节流
     * @return 字节流长度
     */
    private synchronized int SendData(byte[] data, int singleSendCount) {
        // Returns data.length once every write and flush has completed, or -1 when outStream is
        // null or a write throws; a throw midway leaves the earlier chunks already sent.
        int result = -1;
        try {
            if (outStream != null) {
                // 分批发送
                if (singleSendCount > 0 && data.length > singleSendCount) {
                    int x_offset = 0;
                    int tempInt = data.length;
                    while (x_offset < data.length && tempInt >= singleSendCount) {
                        outStream.write(data, x_offset, singleSendCount);
                        x_offset += singleSendCount;
                        tempInt -= singleSendCount;
                        outStream.flush();
                    }
                    if (tempInt > 0) {
                        outStream.write(data, data.length - tempInt, tempInt);
                        outStream.flush();
                    }
                }
                // 直接全部发送
                else {
                    outStream.write(data);
                    outStream.flush();
                }

                result = data.length;
            }
        } catch (Exception e) {
            System.out.println("发送信息失败，原因：" + e.getMessage());
        }
        return result;
    }

    /**
     * 发送串口操作
     *
     * @param sendByte 发送字节流
     * @return 接收字节流
     */
    private synchronized byte[] SendDataBySerial(byte[] sendByte) {
        // Returns null when not connected, when iService is still null after waiting up to about 1
        // s in 50 ms steps for a running connect to finish, or when the service call throws.
        byte[] rel = null;
        if (!isConnected())
            return null;

        try {
            long startDate = new Date().getTime();
            while (isConnecting() && new Date().getTime() - startDate <= 1000) {
                Thread.sleep(50);
            }

            // 失败
            if (iService == null) {
                return null;
            }

            rel = iService.callIxvodorPrinterService(sendByte);
        } catch (Exception ex) {
            System.out.println("串口操作发送消息异常，原因：" + ex.getMessage());
        }
        return rel;
    }

    /**
     * 仅发送串口打印，不返回结果
     *
     * @param sendByte 字节流
     */
    private synchronized void SendDataBySerialPro(byte[] sendByte) {
        // Same checks and wait as SendDataBySerial, but the service's reply is discarded.
        if (!isConnected())
            return;

        try {
            long startDate = new Date().getTime();
            while (isConnecting() && new Date().getTime() - startDate <= 1000) {
                Thread.sleep(50);
            }

            // 失败
            if (iService == null)
                return;

            iService.callIxvodorPrinterService(sendByte);
        } catch (Exception ex) {
            System.out.println("串口操作发送消息异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 接收数据所用字符编码
     */
    public enum charsetType {
        /**
         * 标准编码
         */
        GB2312,
        /**
         * 拓展编码
         */
        GBK,
        /**
         * 国际编码
         */
        UTF8
    }

    /**
     * 发送字符串并获取返回字符串
     *
     * @param sendStr 发送字符串
     * @param type    编码集合
     * @return 返回字符串
     */
    public synchronized String SendByteData(String sendStr, charsetType type) {
        // Uses outStream and inStream regardless of printerOperatePrinterType, and returns an
        // empty string when the send fails or no reply arrives; the reply is decoded with the same
        // charset used for sending.
        String rel = "";
        // 发送数据并等待接收
        int reInt = SendData(sendStr, type);

        if (reInt >= 0) {
            // 接收数据
            rel = ReceiveData(type);
        }
        return rel;
    }

    /**
     * 发送字符串
     *
     * @param sendStr 字符串数据
     * @param type    编码集合
     * @return 字符串长度
     */
    private synchronized int SendData(String sendStr, charsetType type) {
        // Maps the enum to a Java charset name, with UTF8 and any other value using UTF-8, and
        // returns the encoded byte count or -1 when not connected, when outStream is null or when
        // the write throws.
        int result = -1;
        if (!isConnected())
            return result;

        try {
            if (outStream != null) {
                String charset = "UTF-8";
                switch (type) {
                    case GB2312:
                        charset = "GB2312";
                        break;
                    case GBK:
                        charset = "GBK";
                        break;
                    default:
                        charset = "UTF-8";
                        break;
                }
                byte[] sendBytes = sendStr.getBytes(charset);
                outStream.write(sendBytes);
                result = sendBytes.length;

                outStream.flush();
            }
        } catch (Exception e) {
            System.out.println("发送信息失败，原因：" + e.getMessage());
        }
        return result;
    }

    /**
     * 接收数据
     *
     * @param type 编码集合
     * @return 接收字符串
     */
    private synchronized String ReceiveData(charsetType type) {
        // Returns only the bytes available at the moment the first data is seen, in a single read;
        // anything arriving later stays in the stream for the next read. Not connected, timeout
        // and exceptions all give an empty string.
        String receiveStr = "";
        if (!isConnected())
            return receiveStr;

        try {
            if (inStream != null) {
                int count = 0;

                int x_timeoutCount = 0;
                // 设置接收超时，最多 400*5毫秒，即2秒
                int x_timeout = 400;
                while (true) {
                    count = inStream != null ? inStream.available() : 0;
                    if (count != 0 || x_timeoutCount >= x_timeout)
                        break;
                    x_timeoutCount++;
                    Thread.sleep(5);
                }

                // 如果超时
                if (count <= 0) {
                    System.out.println("未收到应答，接收数据超时！");
                    return receiveStr;
                }

                byte[] receiveBytes = new byte[count];
                count = inStream != null ? inStream.read(receiveBytes) : 0;
                if (count > 0) {
                    String charset = "UTF-8";
                    switch (type) {
                        case GB2312:
                            charset = "GB2312";
                            break;
                        case GBK:
                            charset = "GBK";
                            break;
                        default:
                            charset = "UTF-8";
                            break;
                    }

                    receiveStr = new String(receiveBytes, charset);
                }
            }
        } catch (Exception e) {
            System.out.println("接收信息失败，原因：" + e.getMessage());
        }

        return receiveStr;
    }

    /**
     * 后台扫描打印机是否已断开连接
     */
    class ConnectedListener {
        /**
         * Created by startCheck when absent, and cancelled and dropped when a run finds no reply,
         * so a later startCheck builds a new one.
         */
        private Timer mScanConnectionTimer;
        // P70专用
        byte[] tempP70ReceiveB5Byte;
        // 是否第一次启动
        private boolean isFirstStart = false;
        // 是否停止扫描
        private boolean isStopScan = false;
        // 如果上次没扫描完成，不允许继续扫描
        private boolean isRunning_Private = false;
        // 发送检测指令后是否返回了串口工作中的应答
        private boolean isSerialPortWorking = false;

        /**
         * 重新启动心跳线程
         */
        public void startCheck() {
            // Clears the stop flag and marks the next run as the first, which asks the listener's
            // CheckPrinterAttributeEvent instead of sending a probe; runs start at once and repeat
            // every 1000 ms.
            isStopScan = false;
            isFirstStart = true;
            if (mScanConnectionTimer == null)
                mScanConnectionTimer = new Timer();
            System.out.println("启动心跳监测！");
            mScanConnectionTimer.schedule(ConnectedListenerTimerTask(), 0, 1000);
        }

        /**
         * 结束当前的心跳线程，会有一个停止时间误差
         */
        public void stopCheck() {
            // Once isStopScan is set, the next task run skips the probe, gets no reply, cancels
            // the timer and reports the disconnect, even after closeSocket has cleared
            // isConnected. The one-shot task below requests such a run right away.
            isStopScan = true;
            System.out.println("结束心跳监测！");
            // No extra run is queued while a run is in progress or after the timer has been
            // cancelled.
            if (!isRunning_Private && mScanConnectionTimer != null) {
                mScanConnectionTimer.schedule(ConnectedListenerTimerTask(), 0);
            }
        }

        /**
         * 串口操作，发送完指令操作后是否返回异常字节
         *
         * @return 是
         */
        public boolean isSerialPortWorking() {
            return isSerialPortWorking;
        }

        /**
         * 创建后台扫描线程对象
         *
         * @return 线程对象
         */
        private synchronized TimerTask ConnectedListenerTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // Skips when the previous run is still busy, checks are paused, nothing is
                    // connected (except the run stopCheck requests, which reports the
                    // disconnect), or isRunning_Public is already set.
                    if (isRunning_Private || isPausedCheckConnection() || (!isConnected() && !isStopScan) || isCheckingConnection())
                        return;

                    // Both busy flags are set before probing: isRunning_Private stops overlapping
                    // runs of this timer, and isRunning_Public is what isCheckingConnection
                    // reports.
                    isRunning_Private = true;
                    isRunning_Public = true;

                    byte[] tempRec = null;

                    boolean isPrinterRequestDisconnect = false;

                    // A stop request skips all probing, leaving tempRec null so the run falls into
                    // the disconnect branch below.
                    if (!isStopScan) {
                        // 第一次走这一步
                        if (isFirstStart) {
                            tempP70ReceiveB5Byte = null;
                            isFirstStart = false;
                            // 走自定义的判断逻辑
                            isRunning_Public = false;
                            // isRunning_Public is false during this callback, so
                            // isCheckingConnection reads false while the listener runs.
                            if (iPropertyConnectedListener != null) {
                                tempRec = iPropertyConnectedListener.CheckPrinterAttributeEvent();
                            }
                            isRunning_Public = true;

                            String printName = getPrinterName().toLowerCase(Locale.US);
                            // For P70 names other than P70S, bytes 13 to 19 of a first reply of at
                            // least 20 bytes are kept; later A1 probes return 13 bytes and are
                            // merged with these 7 into a 20-byte status shaped like the first
                            // reply.
                            if (tempRec != null && tempRec.length >= 20 && printName.startsWith("p70") && !printName.startsWith("p70s")) {
                                tempP70ReceiveB5Byte = new byte[7];
                                System.arraycopy(tempRec, 13, tempP70ReceiveB5Byte, 0, tempP70ReceiveB5Byte.length);
                            }
                        } else {
                            tempRec = checkConnectOperate();

                        }

                        // These checks apply both to the first reply and to each probe reply. On a
                        // new-protocol printer, a reply whose bytes 3 to 7 are all 0x2A means
                        // power off, and the six-byte reply below means occupied; each reports its
                        // reason, nulls tempRec and sets isPrinterRequestDisconnect so the generic
                        // reason is not sent as well.
                        if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                            if (tempRec != null && tempRec.length >= 9 && tempRec[3] == 0x2A && tempRec[4] == 0x2A && tempRec[5] == 0x2A && tempRec[6] == 0x2A && tempRec[7] == 0x2A) {
                                if (iPropertyConnectedListener != null) {
                                    iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.power_off);
                                }
                                tempRec = null;
                                isPrinterRequestDisconnect = true;
                            }

                            // 打印机应答已被占用，直接断开
                            if (tempRec != null && tempRec.length == 6 && tempRec[0] == 0x66 && tempRec[1] == 0x06 && tempRec[2] == 0x00 && tempRec[3] == 0x11 && tempRec[4] == 0x00 && tempRec[5] == (byte) 0x83) {
                                if (iPropertyConnectedListener != null) {
                                    iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.occupied);
                                }
                                tempRec = null;
                                isPrinterRequestDisconnect = true;
                            }
                        }
                    }

                    // Flags are cleared before the listeners are called, so closeSocket's
                    // stopCheck inside this run sees no run in progress and finds the timer
                    // already dropped, which queues no further run.
                    isRunning_Public = false;
                    isRunning_Private = false;

                    // 如果有返回，则全部返回状态监听接口
                    if (tempRec != null) {
                        if (iPropertyAutoCheckStatusListener != null)
                            iPropertyAutoCheckStatusListener.OnPrinterAutoCheckStatusEvent(tempRec);
                    }
                    // 如果没有，则表示需要断开连接，并停止扫描
                    else {
                        // No reply cancels the timer; when the loss was not requested by a stop,
                        // the link is also closed here.
                        if (mScanConnectionTimer != null) {
                            mScanConnectionTimer.cancel();
                            mScanConnectionTimer = null;
                        }

                        // 并非主动停止扫描，说明打印机已无应答
                        if (!isStopScan) {
                            System.out.println("打印机已关机或超出范围...");
                            // 需要进行关闭连接操作
                            if (isConnected())
                                closeSocket();
                        }

                        // A registered listener is told the link is down, including after a stop
                        // request; the reason others is sent only when neither power_off nor
                        // occupied was sent.
                        if (iPropertyConnectedListener != null) {
                            if (!isPrinterRequestDisconnect) {
                                iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.others);
                            }
                            iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                        }
                    }
                }
            };
        }

        /**
         * Sends one probe chosen by protocol and printer name and returns the reply, or null when
         * the streams are missing, the send fails or the read times out, which the heartbeat
         * treats as a lost link. The generic branch instead returns a zero-length array when
         * nothing arrives within 100 ms, and that counts as alive.
         */
        private byte[] checkConnectOperate() {
            byte[] tempRec = null;
            // 走自定义的判断逻辑
            if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                if (printerOperatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
                    // BLE sends the same new-protocol probe through its own connect object instead
                    // of the streams.
                    tempRec = bluetoothConnect_ble.SendData(new byte[]{0x66, 0x06, 0x00, (byte) 0x10, 0x00, (byte) 0x84}, 0);
                } else {
                    if (inStream == null || outStream == null) {
                        System.out.println("Socket通道已关闭！");
                    } else {
                        // The probe is sent unchunked, and the reply is read by its header: the
                        // flag byte and two length bytes.
                        if (SendData(new byte[]{0x66, 0x06, 0x00, (byte) 0x10, 0x00, (byte) 0x84}, 0) > 0) {
                            tempRec = ReceiveData(0);
                        }
                    }
                }
            } else {
                // 走正常的打印判断逻辑
                if (inStream == null || outStream == null) {
                    System.out.println("Socket通道已关闭！");
                } else {
                    // 添加P30/P70特定指令判断
                    String printerName = getPrinterName().toLowerCase(Locale.US);

                    // P30期待接收26个字节
                    if (printerName.startsWith("p30")) {
                        // P30 expects a fixed 26-byte reply, read without the flag-byte check.
                        byte[] sendData = new byte[]{0x66, 0x05, (byte) 0xA0, 0x00, (byte) 0xF5};
                        if (SendData(sendData, 0) > 0) {
                            tempRec = ReceiveData(26);
                        }
                    }
                    // P70期待接收13+7=20字节
                    else if (printerName.startsWith("p70")) {
                        // 此版本的p70设备，无需走A0判断处理，直接走A1即可
                        if (printerName.startsWith("p70s")) {
                            byte[] sendData;
                            // P70S names take this probe and a header-length reply; the test sits
                            // inside the P70 branch because both names start with p70.
                            sendData = new byte[]{0x06, 0x00, 0x66, (byte) 0xA1, 0x06, 0x00, 0x00, (byte) 0xF3};
                            if (SendData(sendData, 0) > 0) {
                                tempRec = ReceiveData(0);
                            }
                        } else {
                            byte[] sendData = new byte[]{0x06, 0x0A, 0x16, 0x0F, 0x00, 0x00, 0x00, 0x00, (byte) 0xA1};
                            if (SendData(sendData, 0) > 0) {
                                // Without the seven bytes kept from the first run, tempRec stays
                                // null and the link is treated as lost.
                                byte[] receiveA1Byte = ReceiveData(13);
                                if (receiveA1Byte != null && tempP70ReceiveB5Byte != null) {
                                    tempRec = ixvodorPrinterByteHelper.byteArrayMerger(receiveA1Byte, tempP70ReceiveB5Byte);
                                }
                            }
                        }
                    }
                    // 其他的还是按照最早的发送判断指令操作
                    else {
                        try {
                            // Other old-protocol printers get four zero bytes, and whatever
                            // arrives within a 100 ms busy wait is read once.
                            byte[] probeBytes = new byte[4];
                            outStream.write(probeBytes);
                            outStream.flush();
                            // 等待时长
                            int count = 0;
                            Date startDate = new Date();
                            // 循环等待
                            while (count == 0 && new Date().getTime() - startDate.getTime() <= 100) {
                                count = inStream != null ? inStream.available() : 0;
                            }

                            // 确保长度不为负数
                            if (count < 0) {
                                count = 0;
                            }
                            // 组织接收内容
                            tempRec = new byte[count];
                            // Reset on every probe, so the flag reflects only the latest reply.
                            isSerialPortWorking = false;

                            // 如果有
                            if (count > 0) {
                                if (inStream != null) {
                                    inStream.read(tempRec);
                                    // 返回四个0x2A字节时，表示串口正在工作
                                    isSerialPortWorking = Arrays.equals(tempRec, new byte[]{0x2A, 0x2A, 0x2A, 0x2A});
                                }
                            }
                        } catch (IOException ex) {
                            // Only an IOException yields null here; a silent printer yields an
                            // empty array.
                            tempRec = null;
                        }
                    }
                }
            }
            return tempRec;
        }
    }
}
