/*
 * Drives a BLE link to a label printer and a blocking request and reply exchange over it. A
 * connect request checks the phone's state and scans for the target address through
 * DiscoveryBLEDevice. BluetoothGattCallbackClass then walks the GATT steps, and finishConnect
 * takes the write and notify characteristics from one of two known services. SendData splits a
 * command into writeMTU-sized chunks, writes them in turn, then spins in readData until
 * onCharacteristicChanged has assembled a full reply or the read timeout clears it. SendData
 * returns null unless OnBluetoothConnectOver(true) has set connectStatus to connected. Fields such
 * as connectStatus, writeMTU, uuidType and the read and write buffers are shared by the caller's
 * thread, the main-looper Handler and the Bluetooth callback threads.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Connects to a label printer over BLE and exchanges request and reply frames with it. The connect
 * path runs in this order: scan until the target address is seen, connectGatt, discoverServices,
 * requestMtu, then look up the write and notify characteristics in onMtuChanged (or straight away
 * with the default MTU when no MTU exchange takes place). Only there is the
 * status set to connected and OnBluetoothConnectOver(true) sent. Every failure along the way
 * reports OnBluetoothConnectOver(false).
 */
public class BluetoothConnect_BLE {
    /**
     * Scaled by 1000 into ConnectionTimeout, so the default is -1000 and doConnect posts no
     * connect timeout until a positive value comes through the three-argument
     * doConnectDeviceByBluetooth or setConnectionTimeout.
     */
    private static final int BLUETOOTH_CONNECT_TIMEOUT = -1;
    /**
     * Seconds writeData keeps retrying one chunk while gatt.writeCharacteristic refuses it, so
     * each chunk gets a 1000 ms budget.
     */
    private static final int BLUETOOTH_WRITE_TIMEOUT = 1;
    /**
     * Default read wait of 2 seconds, also the value setReadDataTimeout falls back to for zero or
     * negative input.
     */
    private static final int BLUETOOTH_READ_TIMEOUT = 2;
    /**
     * Used twice: the scan in DiscoveryBLEDevice gives up after 5000 ms, and doOpenBluetooth stops
     * polling once more than 5 whole seconds have passed.
     */
    private static final int BLUETOOTH_SERACH_CONNECT_TIMEOUT = 5;

    /**
     * Bounds for the clamp in setBleMtu. 23 is the BLE default ATT MTU, and the usable write
     * payload is the MTU minus the 3-byte ATT header, so 20 bytes at the default and 509 at 512.
     */
    private static final int DEFAULT_MAX_MTU = 512;
    private static final int DEFAULT_MTU = 23;

    /**
     * setBluetoothGattCharacteristic checks this service first. Finding it picks the write and
     * notify pair below and sets uuidType to new_printer, which reads the reply length from a
     * two-byte header.
     */
    public static final String UUIDSTR_ESPRESSIF_NEW_SERVICE = "0000ABF0-0000-1000-8000-00805F9B34FB";
    private static final String UUIDSTR_ESPRESSIF_NEW_NOTIFY = "0000ABF2-0000-1000-8000-00805F9B34FB";
    private static final String UUIDSTR_ESPRESSIF_NEW_WRITE = "0000ABF1-0000-1000-8000-00805F9B34FB";
    /**
     * Fallback service used only when the newer one is absent. Finding it sets uuidType to
     * old_printer, whose replies carry a one-byte length.
     */
    private static final String UUIDSTR_ESPRESSIF_SERVICE = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    private static final String UUIDSTR_ESPRESSIF_NOTIFY = "49535343-1E4D-4BD9-BA61-23C647249616";
    private static final String UUIDSTR_ESPRESSIF_WRITE = "49535343-8841-43F4-A8D4-ECBE34729BB3";

    /**
     * Standard Client Characteristic Configuration descriptor. Writing it is what makes the
     * printer send notifications or indications.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private Context mContext;
    private String printerName = "";

    private Context getContext() {
        return mContext;
    }

    public void setContext(Context _mContext) {
        // All later system-service lookups and connectGatt use this stored context, and a null
        // here makes the connect paths fail at their first check.
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
    }

    public BluetoothConnect_BLE(Context context) {
        setContext(context);
        // Main-looper handler. The step after a successful scan, the connect and read timeouts and
        // the delayed cancel report all run on the main thread, not on the thread that called in.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isWritingBuffer() {
        return isWritingBuffer;
    }

    public boolean isReadingBuffer() {
        return isReadingBuffer;
    }

    /**
     * Keeps a second scan from starting. It is set before doDiscovery and cleared in each
     * ISearchCallback outcome.
     */
    private boolean isSearchingDevice = false;
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;
    private int ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;

    /**
     * Cancel flag read at each GATT step. doConnect clears it, so a cancel only affects the
     * attempt already under way.
     */
    private boolean isStopConnection = false;
    // A status 133 is retried once per connect, so a printer that keeps answering 133 ends in a failure.
    private boolean isConnectRetried = false;
    /**
     * Moves from disconnected to connecting in doConnect, to discovering on STATE_CONNECTED and to
     * connected in finishConnect. GATT error statuses, STATE_DISCONNECTED and doCloseConnect set
     * it back to disconnected.
     */
    private ConnectStatus connectStatus = ConnectStatus.disconnected;

    private Handler mHandler;
    private DiscoveryBLEDevice discoveryBLEDevice = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Chosen by setBluetoothGattCharacteristic. notifyCharacteristic is only set once the
     * descriptor write has been accepted, and both must be non-null for the connect to succeed.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;

    /**
     * Copy of the request being sent, with writeBufferArrayIndex counting chunks of writeMTU
     * bytes. onCharacteristicWrite clears all three on a failed write, which ends SendData's chunk
     * loop.
     */
    private byte[] writeBufferArray = null;
    private int writeBufferArrayIndex = 0;
    private boolean isWritingBuffer = false;
    /**
     * Payload bytes per write. It starts at 20 (23 minus 3) and is replaced by mtu minus 3 in
     * onMtuChanged, or by 20 when no MTU exchange happens.
     */
    private int writeMTU = 20;

    /**
     * Reply buffer whose length is the expected reply size, where zero means the size is read from
     * the header. A status reply replaces it with the whole assembled frame, and a read timeout
     * sets it to null, which makes SendData return null.
     */
    byte[] readBufferArray = null;
    boolean isReadingBuffer = false;
    /**
     * Raw notification fragments of the current reply, in arrival order, joined again on every new
     * fragment.
     */
    List<byte[]> readBufferArrays = new ArrayList<>();
    /**
     * Set by SendDataPro and cleared by SendData. While it is true, onCharacteristicChanged
     * ignores every notification.
     */
    private boolean isNotReadBuffer = false;
    /**
     * Which service layout the connected printer uses, and so how onCharacteristicChanged reads
     * the reply length. It keeps its last value if neither known service is found.
     */
    private UUIDType uuidType = UUIDType.new_printer;

    public boolean isOutputDebugMessage() {
        return isOutputDebugMessage;
    }

    public void setOutputDebugMessage(boolean isOutputDebugMessage) {
        this.isOutputDebugMessage = isOutputDebugMessage;
    }

    private boolean isOutputDebugMessage = false;

    private IBluetoothBLEConnectionInterface iBluetoothConnectionInterface;

    /**
     * discovering covers both service discovery and the MTU exchange, up to finishConnect.
     */
    private enum ConnectStatus {
        connecting, connected, disconnected, discovering
    }

    /**
     * doConnect maps these to the transport ints 0, 1 and 2 passed to connectGatt. The connect
     * path only uses TRANSPORT_LE.
     */
    private enum ConnectTypeEnum {
        TRANSPORT_AUTO, TRANSPORT_BREDR, TRANSPORT_LE
    }

    private enum UUIDType{
        old_printer,new_printer
    }

    @SuppressLint("NewApi")
    public BluetoothAdapter getBluetoothAdapter() {
        // Cached after the first successful lookup. It can still return null when neither
        // BluetoothManager nor getDefaultAdapter yields an adapter, and doConnectDeviceByBluetooth
        // checks for that before scanning.
        if (mBluetoothAdapter == null) {
            if (getContext() != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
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

    /**
     * The platform returns a null scanner while Bluetooth is off, so the scan code checks for null
     * before each start and stop.
     */
    public BluetoothLeScanner getBluetoothLeScanner() {
        return getBluetoothAdapter().getBluetoothLeScanner();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getPrinterName() {
        return printerName;
    }

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * A cancel during a scan goes through doStopDiscovery, whose onFailedEvent reports
     * OnBluetoothConnectOver(false) at once. A cancel after the scan relies on the GATT callbacks
     * checking the flag, backed by the one-second check below.
     */
    public void setStopConnection(boolean isStopConnection) {
        this.isStopConnection = isStopConnection;
        //如果还在搜索，则设置结束搜索
        if (isStopConnection) {
            if (isSearchingDevice && discoveryBLEDevice != null) {
                discoveryBLEDevice.doStopDiscovery();
            }

            //1秒钟之后若仍未断开，则回调连接取消
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectStatus != ConnectStatus.disconnected) {
                        System.out.println("连接取消！");
                        if (iBluetoothConnectionInterface != null)
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                }
            }, 1000);
        }
    }

    /**
     * Any value is stored. Zero or a negative value means doConnect schedules no connect timeout.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.ConnectionTimeout = connectionTimeout;
    }

    public void setReadDataTimeout(int readDataTimeout) {
        if (readDataTimeout > 0)
            this.ReadDataTimeout = readDataTimeout;
        else
            this.ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;
    }

    @SuppressLint("InlinedApi")
    public boolean isSurpportedBLE(Context context) {
        boolean isSuccess = false;
        if (context == null) {
            System.out.println("判断是否支持蓝牙BLE失败，Context为null！");
        } else {
            if (context != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isSuccess = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
        }

        return isSuccess;
    }

    /**
     * True when either the GPS or the network location provider is on. The connect path refuses to
     * scan without one.
     */
    public boolean isEnabledLocationService(Context context) {
        boolean isEnabled = false;
        if (context == null) {
            System.out.println("判断是否启动GPS定位失败，Context为null！");
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return isEnabled;
    }

    @SuppressLint("NewApi")
    public synchronized void doConnectDeviceByBluetooth(Object deviceObject, IBluetoothBLEConnectionInterface iBluetoothConnectionInterface, int milliseconds) {
        if (milliseconds > 0)
            this.setConnectionTimeout(milliseconds);

        this.doConnectDeviceByBluetooth(deviceObject, iBluetoothConnectionInterface);
    }

    @SuppressLint("NewApi")
    private synchronized void doConnectDeviceByBluetooth(Object deviceObject, IBluetoothBLEConnectionInterface iBluetoothConnectionInterface) {
        this.iBluetoothConnectionInterface = iBluetoothConnectionInterface;

        if (iBluetoothConnectionInterface != null)
            iBluetoothConnectionInterface.OnBluetoothConnectStart();

        //      判断Context是否为Null
        if (getContext() == null) {
            System.out.println("启动蓝牙BLE连接失败，Context为null！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        //      打开蓝牙设备
        doOpenBluetooth();

        //      判断连接参数是否为Null
        if (deviceObject == null) {
            System.out.println("获取连接设备失败！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        //      判断设备是否支持BLE蓝牙模式
        if (!isSurpportedBLE(getContext())) {
            System.out.println("蓝牙设备不支持BLE模式！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        //      判断是否启动定位服务
        if (!isEnabledLocationService(getContext())) {
            System.out.println("定位服务未开启！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        //      判断设备为Null
        if (getBluetoothAdapter() == null) {
            System.out.println("获取蓝牙设备失败！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        //      判断设备是否启动
        if (!getBluetoothAdapter().isEnabled()) {
            System.out.println("蓝牙设备未启动！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        //      获取连接设备
        BluetoothDevice tempBluetoothDevice = null;

        // A String must pass checkBluetoothAddress, which expects upper-case hex pairs separated
        // by colons. Anything else, including other object types, ends in the no-device failure
        // below.
        if (deviceObject instanceof String) {
            String macAddress = (String) deviceObject;
            if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                tempBluetoothDevice = getBluetoothAdapter().getRemoteDevice(macAddress);
            }
        } else if (deviceObject instanceof BluetoothDevice) {
            tempBluetoothDevice = (BluetoothDevice) deviceObject;
        } else {
            tempBluetoothDevice = null;
        }

        //      判断未获取到蓝牙设备
        if (tempBluetoothDevice == null) {
            System.out.println("连接失败，未获取到远程设备！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

            return;
        }

        // doConnect and onServicesDiscovered use this device, and the scan matches on its address.
        mBluetoothDevice = tempBluetoothDevice;

        // When a search is already running or the link is not disconnected, the call ends here
        // without any OnBluetoothConnectOver.
        if (!isSearchingDevice && connectStatus == ConnectStatus.disconnected) {
            isSearchingDevice = true;
            discoveryBLEDevice = new DiscoveryBLEDevice(getBluetoothAdapter(), mBluetoothDevice.getAddress(), new ISearchCallback() {
                @Override
                public void onSuccessEvent() {
                    isSearchingDevice = false;
                    // Posted to the main looper so that doConnect and its timeout start there.
                    // isConnectRetried is reset so each new attempt gets its own single retry
                    // after status 133.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isConnectRetried = false;
                            doConnect(ConnectTypeEnum.TRANSPORT_LE);
                        }
                    });
                }

                @Override
                public void onFailedEvent() {
                    // Reached from scan failures and from doStopDiscovery. The flag only picks the
                    // log message, and both paths report failure.
                    isSearchingDevice = false;

                    if (isStopConnection())
                        System.out.println("连接取消！");
                    else
                        System.out.println("连接蓝牙BLE失败，未搜索到打印机！");

                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }

                @Override
                public void onTimeoutEvent() {
                    // Comes from the search Timer's thread after 5000 ms without a matching
                    // address.
                    isSearchingDevice = false;
                    System.out.println("连接蓝牙BLE失败，搜索待连接蓝牙BLE超时！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
            });
            discoveryBLEDevice.doDiscovery();
        }
    }

    @SuppressLint("NewApi")
    private void doConnect(ConnectTypeEnum connectTypeEnum) {
        if (connectStatus == ConnectStatus.disconnected) {
            //          判断Context是否为Null
            if (getContext() == null) {
                System.out.println("创建蓝牙BLE连接失败，Context为null！");
                if (iBluetoothConnectionInterface != null)
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            } else {
                try {
                    // Drops a timeout left from an earlier attempt so it cannot fail this one. The
                    // 133 retry also passes through here.
                    mHandler.removeCallbacks(connectTimeoutRunnable);
                    setStopConnection(false);
                    connectStatus = ConnectStatus.connecting;
                    System.out.println("开始蓝牙BLE连接！");
                    if (mBluetoothGatt != null)
                        mBluetoothGatt.close();

                    //                设置连接类型
                    int connectType = 0;
                    switch (connectTypeEnum) {
                        case TRANSPORT_AUTO:
                            connectType = 0;
                            break;
                        case TRANSPORT_BREDR:
                            connectType = 1;
                            break;
                        case TRANSPORT_LE:
                            connectType = 2;
                            break;
                    }
                    // Looks up the four-argument connectGatt by reflection so the transport int
                    // can be passed. A missing method or a failed invoke lands in the catch and
                    // reports failure.
                    Method connectMethod = mBluetoothDevice.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    mBluetoothGatt = (BluetoothGatt) connectMethod.invoke(mBluetoothDevice, getContext(), false, new BluetoothGattCallbackClass(), connectType);
                } catch (Exception ex) {
                    mHandler.removeCallbacks(connectTimeoutRunnable);
                    connectStatus = ConnectStatus.disconnected;
                    System.out.println("连接蓝牙BLE失败，原因：" + ex.getMessage());
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    return;
                }

                // Example: with ConnectionTimeout at 8000, connectTimeoutRunnable runs 8 seconds
                // later and reports failure unless the status has by then reached connected or
                // gone back to disconnected.
                if (ConnectionTimeout > 0)
                    mHandler.postDelayed(connectTimeoutRunnable, ConnectionTimeout);
            }
        }
    }

    @SuppressLint("NewApi")
    public synchronized void doCloseConnect() {
        writeCharacteristic = null;

        if (mBluetoothGatt != null) {
            synchronized (mBluetoothGatt) {
                refreshDeviceCache(mBluetoothGatt);
                if (notifyCharacteristic != null) {
                    disableNotification(mBluetoothGatt, notifyCharacteristic);
                    notifyCharacteristic = null;
                }
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        }

        connectStatus = ConnectStatus.disconnected;
        printerName = "";
    }

    /**
     * Does nothing when the attempt already ended either way. Otherwise it closes the gatt and
     * reports failure.
     */
    private final Runnable connectTimeoutRunnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            if (connectStatus == ConnectStatus.disconnected || connectStatus == ConnectStatus.connected)
                return;

            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            System.out.println("连接蓝牙BLE超时！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
        }
    };

    /**
     * Ends readData's wait. Clearing isReadingBuffer stops its loop, and the null readBufferArray
     * becomes SendData's result. The check keeps a late run from touching a reply that has already
     * completed.
     */
    private class ReadDataTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (isReadingBuffer) {
                isReadingBuffer = false;
                readBufferArray = null;
                readBufferArrays.clear();
                System.out.println("蓝牙BLE读取数据超时！");
            }

        }
    }

    private final Runnable readDataTimeoutRunnable = new ReadDataTimeoutRunnable();

    /**
     * Blocks the calling thread, polling every 500 ms. The seconds come from whole-number
     * division, so the loop stops once 6000 ms or more have passed, since 5999 ms still counts as
     * 5. Exceptions, including a null adapter, are caught and only logged.
     */
    public void doOpenBluetooth() {
        try {
            if (!getBluetoothAdapter().isEnabled()) {
                System.out.println("启动蓝牙设备！");
                getBluetoothAdapter().enable();
                Date startDate = new Date();
                while (true) {
                    if (getBluetoothAdapter().isEnabled()) {
                        break;
                    }
                    Date endDate = new Date();
                    long betweenSecond = (endDate.getTime() - startDate.getTime()) / 1000;
                    if (betweenSecond > BLUETOOTH_SERACH_CONNECT_TIMEOUT) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Called only on the path that enabled the adapter, so no classic device discovery
                // is running when the BLE scan starts.
                getBluetoothAdapter().cancelDiscovery();
            }
        } catch (Exception ex) {
            System.out.println("启动蓝牙设备失败，原因：" + ex.getMessage());
        }
    }

    public void doCloseBluetooth() {
        getBluetoothAdapter().disable();
    }

    @SuppressLint("NewApi")
    public void setBleMtu(int requestBleMtu) {
        boolean isMtuRequested = false;

        try {
            if (mBluetoothGatt == null) {
                System.out.println("蓝牙BLE设置MTU失败，未获取到BluetoothGatt协议对象！");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.out.println("蓝牙BLE设置MTU失败，系统版本低于了21！");
            } else {
                if (requestBleMtu < DEFAULT_MTU)
                    requestBleMtu = DEFAULT_MTU;

                if (requestBleMtu > DEFAULT_MAX_MTU)
                    requestBleMtu = DEFAULT_MAX_MTU;

                boolean isSuccess;

                // Locks on the gatt object, the same monitor that writeData, requestRemoteRssi and
                // doCloseConnect hold around their gatt calls.
                synchronized (mBluetoothGatt) {
                    isSuccess = mBluetoothGatt.requestMtu(requestBleMtu);
                }
                isMtuRequested = isSuccess;

                if (!isSuccess) {
                    writeMTU = 20;
                    System.out.println("蓝牙BLE的MTU值设置失败，当前值为23！");
                }
            }
        } catch (Exception ex) {
            System.out.println("设置蓝牙BLE的MTU值异常，原因：" + ex.getMessage());
        }

        // During a connect, no MTU exchange means the connect continues with the default MTU.
        if (!isMtuRequested && connectStatus == ConnectStatus.discovering)
            finishConnectWithDefaultMtu();
    }

    private void finishConnectWithDefaultMtu() {
        // 23 minus 3 gives 20 payload bytes, the BLE default when no MTU exchange takes place.
        writeMTU = DEFAULT_MTU - 3;
        finishConnect(mBluetoothGatt);
    }

    // Looks up the characteristics once the MTU is settled (exchanged or default). The connect
    // succeeds only if both are found.
    private void finishConnect(BluetoothGatt gatt) {
        if (gatt != null)
            setBluetoothGattCharacteristic(gatt);

        if (writeCharacteristic != null && notifyCharacteristic != null) {
            System.out.println("连接蓝牙BLE成功！");
            connectStatus = ConnectStatus.connected;
            // Removed only after connectStatus is connected, so a timeout that runs in between
            // returns early on its status check.
            mHandler.removeCallbacks(connectTimeoutRunnable);
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(true);
        } else {
            System.out.println("连接蓝牙BLE失败，未获取到对应UUID的套接字 ！");
            if (iBluetoothConnectionInterface != null)
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
        }
    }

    /**
     * The value comes back through onReadRemoteRssi, which only passes it to the superclass. This
     * method only logs whether the request was accepted.
     */
    public void requestRemoteRssi() {

        try {
            if (mBluetoothGatt == null) {
                System.out.println("蓝牙BLE设备RSSI值获取失败，未获取到BluetoothGatt协议对象！");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.out.println("蓝牙BLE设备RSSI值获取失败，系统版本低于了21！");
            } else {
                boolean result = false;
                synchronized (mBluetoothGatt) {
                    Method requestRssiMethod = mBluetoothGatt.getClass().getMethod("readRemoteRssi");
                    if (requestRssiMethod != null) {
                        result = (boolean) requestRssiMethod.invoke(mBluetoothGatt);
                    }
                }

                if (result)
                    System.out.println("蓝牙BLE设备RSSI值获取成功！");
                else
                    System.out.println("蓝牙BLE设备RSSI值获取失败！");
            }
        } catch (Exception ex) {
            System.out.println("设置蓝牙BLE的MTU值异常，原因：" + ex.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private synchronized boolean refreshDeviceCache(BluetoothGatt mBluetoothGatt) {
        boolean isRefreshed = false;

        if (mBluetoothGatt != null) {
            try {
                Method refresh = BluetoothGatt.class.getMethod("refresh");
                if (refresh != null) {
                    isRefreshed = (boolean) refresh.invoke(mBluetoothGatt);
                }
            } catch (Exception ex) {
                System.out.println("刷新设备缓存异常，原因：" + ex.getMessage());
            }
        }

        return isRefreshed;
    }

    @SuppressLint("NewApi")
    private boolean enableNotification(BluetoothGatt gatt, String serviceUUIDString, String characteristicUUIDString) {
        boolean isSuccess = false;

        if (gatt == null)
            return isSuccess;

        try {
            UUID serviceUUID = java.util.UUID.fromString(serviceUUIDString);
            UUID characteristicUUID = java.util.UUID.fromString(characteristicUUIDString);

            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service == null)
                return isSuccess;

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic == null)
                return isSuccess;

            isSuccess = setCharacteristicNotification(gatt, characteristic, true);
        } catch (Exception ex) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + ex.getMessage());
        }

        return isSuccess;
    }

    @SuppressLint("NewApi")
    private boolean enableNotification(BluetoothGatt gatt) {
        boolean isSuccess = false;

        try {
            BluetoothGattCharacteristic characteristic = findNotifyCharacteristic(gatt);
            if (characteristic == null)
                return isSuccess;

            isSuccess = setCharacteristicNotification(gatt, characteristic, true);
        } catch (Exception ex) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + ex.getMessage());
        }

        return isSuccess;
    }

    @SuppressLint("NewApi")
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = null;

        if (gatt == null)
            return characteristic;

        try {
            for (BluetoothGattService service : gatt.getServices()) {
                if (service != null) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic c : characteristics
                    ) {
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                                || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            characteristic = c;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("获取非指定的WriteCharacteristic失败，原因：" + ex.getMessage());
        }

        return characteristic;
    }

    @SuppressLint("NewApi")
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean isSuccess = false;

        if (gatt == null || characteristic == null)
            return isSuccess;

        boolean isSetNotification = gatt.setCharacteristicNotification(characteristic, enable);

        if (isSetNotification) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
            if (descriptor != null) {
                boolean value = false;

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                    value = descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
                    value = descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                if (value) {
                    isSuccess = gatt.writeDescriptor(descriptor);
                    if (isSuccess) {
                        notifyCharacteristic = characteristic;
                    }
                }
            }
        }

        return isSuccess;
    }

    @SuppressLint("NewApi")
    private boolean disableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        boolean isSuccess = false;

        if (gatt == null || characteristic == null)
            return isSuccess;

        try {
            isSuccess = setCharacteristicNotification(gatt, characteristic, false);
        } catch (Exception ex) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + ex.getMessage());
        }

        return isSuccess;
    }

    @SuppressLint("NewApi")
    private void setBluetoothGattCharacteristic(BluetoothGatt mBluetoothGatt) {
        UUID serviceUUID = java.util.UUID.fromString(UUIDSTR_ESPRESSIF_NEW_SERVICE);

        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
        if(gattService != null){
            uuidType = UUIDType.new_printer;
        }else{
            serviceUUID = java.util.UUID.fromString(UUIDSTR_ESPRESSIF_SERVICE);
            gattService = mBluetoothGatt.getService(serviceUUID);
            if(gattService != null){
                uuidType = UUIDType.old_printer;
            }
        }

        if(gattService !=null){
            if(uuidType == UUIDType.new_printer) {
                writeCharacteristic = gattService.getCharacteristic(java.util.UUID.fromString(UUIDSTR_ESPRESSIF_NEW_WRITE));
                setCharacteristicNotification(mBluetoothGatt, gattService.getCharacteristic(java.util.UUID.fromString(UUIDSTR_ESPRESSIF_NEW_NOTIFY)), true);
            }

            if(uuidType == UUIDType.old_printer) {
                writeCharacteristic = gattService.getCharacteristic(java.util.UUID.fromString(UUIDSTR_ESPRESSIF_WRITE));
                setCharacteristicNotification(mBluetoothGatt, gattService.getCharacteristic(java.util.UUID.fromString(UUIDSTR_ESPRESSIF_NOTIFY)), true);
            }
        }
    }

    @SuppressLint("NewApi")
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUUIDString, String characteristicUUIDString) {
        BluetoothGattCharacteristic characteristic = null;

        try {
            UUID serviceUUID = java.util.UUID.fromString(serviceUUIDString);
            UUID characteristicUUID = java.util.UUID.fromString(characteristicUUIDString);

            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service != null) {
                characteristic = service.getCharacteristic(characteristicUUID);
            }
        } catch (Exception ex) {
            System.out.println("获取指定服务下的指定Characteristic失败，原因：" + ex.getMessage());
        }

        return characteristic;
    }

    @SuppressLint("NewApi")
    private void showAllCharacteristicProperties(BluetoothGatt gatt) {
        if (gatt != null) {
            for (BluetoothGattService service : gatt.getServices()
            ) {
                if (service != null) {
                    System.out.println("服务UUID：" + service.getUuid());
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()
                    ) {
                        if (characteristic != null) {
                            System.out.println("\tCharacteristicUUID：" + characteristic.getUuid());
                            String propertiesName = "\tProperties：";

                            int charaProp = characteristic.getProperties();

                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                propertiesName += !propertiesName.isEmpty() ? " Read" : "Read";
                            }
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                propertiesName += !propertiesName.isEmpty() ? " Write" : "Write";
                            }
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                propertiesName += !propertiesName.isEmpty() ? " Notify" : "Notify";
                            }

                            System.out.println(propertiesName);
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private BluetoothGattCharacteristic findWriteCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = null;

        if (gatt == null)
            return characteristic;

        try {

            for (BluetoothGattService service : gatt.getServices()) {
                if (service != null) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic c : characteristics
                    ) {
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                                || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                            characteristic = c;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("获取非指定的WriteCharacteristic失败，原因：" + ex.getMessage());
        }

        return characteristic;
    }

    //**************************发送并读取数据**********************************
    public synchronized byte[] SendData(byte[] byteArray,int receiveDataLength) {
        synchronized (connectStatus) {
            if (connectStatus != ConnectStatus.connected)
                return null;
        }

        isNotReadBuffer = false;
        this.readBufferArray = new byte[receiveDataLength];
        this.readBufferArrays.clear();
        //      记录发送数据
        this.writeBufferArrayIndex = 0;
        // Private copy, so the caller may reuse byteArray while the chunks are sent.
        writeBufferArray = new byte[byteArray.length];
        System.arraycopy(byteArray, 0, writeBufferArray, 0, byteArray.length);
        this.isWritingBuffer = true;
        if (writeData()) {
            while (isWritingBuffer) {
                // Worked example: 50 bytes with writeMTU 20 gives 20, then 40, then 60. Chunks at
                // offsets 0, 20 and 40 are sent before the loop ends.
                int sendMaxNum = (writeBufferArrayIndex + 1) * writeMTU;

                // Checked before each further chunk, and the loop stops once the chunks sent cover
                // the array. A failed write callback clears isWritingBuffer, which also ends the
                // loop.
                if (sendMaxNum >= byteArray.length) {
                    break;
                } else {
                    writeBufferArrayIndex++;
                    if (!writeData()) {
                        return null;
                    }
                }
            }
        } else {
            return null;
        }
        isWritingBuffer = false;
        writeBufferArrayIndex = 0;
        writeBufferArray = null;

        // The reply is awaited on this same thread, and only after every chunk has been handed to
        // the gatt.
        return readData();
    }

    //**************************单向发送数据无返回**********************************
    public synchronized void SendDataPro(byte[] byteArray) {
        synchronized (connectStatus) {
            if (connectStatus != ConnectStatus.connected)
                return;
        }
        isNotReadBuffer = true;
        this.readBufferArray = new byte[0];
        this.readBufferArrays.clear();
        //      记录发送数据
        this.writeBufferArrayIndex = 0;
        writeBufferArray = new byte[byteArray.length];
        System.arraycopy(byteArray, 0, writeBufferArray, 0, byteArray.length);
        this.isWritingBuffer = true;
        if (writeData()) {
            while (isWritingBuffer) {
                int sendMaxNum = (writeBufferArrayIndex + 1) * writeMTU;

                if (sendMaxNum >= byteArray.length) {
                    break;
                } else {
                    writeBufferArrayIndex++;
                    if (!writeData()) {
                        return;
                    }
                }
            }
        } else {
            return;
        }
        isWritingBuffer = false;
        writeBufferArrayIndex = 0;
        writeBufferArray = null;
        return;
    }

    @SuppressLint("NewApi")
    private boolean writeData() {
        boolean isSuccess = false;

        while (isReadingBuffer) {
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (mBluetoothGatt == null) {
            System.out.println("蓝牙BLE发送数据失败，未获取到BluetoothGatt协议对象");
            return isSuccess;
        }

        synchronized (connectStatus) {
            if (connectStatus != ConnectStatus.connected) {
                System.out.println("蓝牙BLE发送数据失败，未连接！");
                return isSuccess;
            }
        }

        if (writeBufferArray == null || writeBufferArray.length <= 0) {
            System.out.println("蓝牙BLE发送数据失败，未获取到发送内容！");
            return isSuccess;
        }

        if (writeCharacteristic == null) {
            System.out.println("蓝牙BLE发送数据失败，未获取到UUID套接字！");
            return isSuccess;
        }

        // Example: 50 bytes with writeMTU 20 at index 2 gives copyIndex 40 and copySize 10, so the
        // last chunk is shorter.
        int copyIndex = writeBufferArrayIndex * writeMTU;
        int copySize = writeBufferArray.length - copyIndex;
        if (copySize > writeMTU)
            copySize = writeMTU;

        byte[] byteArray = new byte[copySize];
        System.arraycopy(writeBufferArray, copyIndex, byteArray, 0, copySize);

        // The chunk is stored on the shared characteristic and then written, so the gatt sends
        // whatever value the characteristic holds at write time.
        synchronized (writeCharacteristic) {
            writeCharacteristic.setValue(byteArray);
        }

        isSuccess = false;
        boolean isTimeout = false;
        long startLong = new Date().getTime();

        while (!isSuccess) {
            synchronized (mBluetoothGatt) {
                isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                if (isSuccess) {
                    break;
                }
            }

            if ((new Date().getTime() - startLong) > (BLUETOOTH_WRITE_TIMEOUT * 1000)) {
                isTimeout = true;
                System.out.println("蓝牙BLE写入数据失败，写入超时！");
                break;
            }

            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!isSuccess && !isTimeout) {
            System.out.println("蓝牙BLE写入数据失败！");
        }

        return isSuccess;
    }

    @SuppressLint("NewApi")
    private byte[] readData() {

        isReadingBuffer = true;

        if (ReadDataTimeout > 0)
            mHandler.postDelayed(readDataTimeoutRunnable, ReadDataTimeout);

        long startDateLong = new Date().getTime();
        // Example: with ReadDataTimeout at 2000, a reply still incomplete after 2000 ms runs the
        // timeout directly and the result is null.
        while (isReadingBuffer) {
            if (ReadDataTimeout > 0 && (new Date().getTime() - startDateLong) > ReadDataTimeout) {
                readDataTimeoutRunnable.run();
                break;
            }

            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        mHandler.removeCallbacks(readDataTimeoutRunnable);
        return readBufferArray;
    }

    @SuppressLint("NewApi")
    private class BluetoothGattCallbackClass extends BluetoothGattCallback {

        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // A non-success status closes the gatt, and during setup it ends the attempt. Status
            // 133 gets one reconnect through doConnect, which is possible because connectStatus
            // was just reset to disconnected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();

                if (connectStatus == ConnectStatus.connecting || connectStatus == ConnectStatus.discovering) {
                    connectStatus = ConnectStatus.disconnected;
                    if (status == 133 && !isConnectRetried && !isStopConnection()) {
                        isConnectRetried = true;
                        doConnect(ConnectTypeEnum.TRANSPORT_LE);
                        return;
                    } else {
                        System.out.println("连接蓝牙BLE失败，状态：" + status);
                        if (iBluetoothConnectionInterface != null)
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                }
            }

            if (newState == BluetoothAdapter.STATE_CONNECTING) {
                System.out.println("正在连接...");
            }

            if (newState == BluetoothAdapter.STATE_DISCONNECTING) {
                System.out.println("正在断开连接...");
            }

            // Reports failure only if the link was still being set up. A drop after connected just
            // resets the status without a callback.
            if (newState == BluetoothAdapter.STATE_DISCONNECTED) {
                gatt.close();
                ConnectStatus lastStatus = connectStatus;
                connectStatus = ConnectStatus.disconnected;

                if (lastStatus == ConnectStatus.connecting || lastStatus == ConnectStatus.discovering) {
                    System.out.println("连接蓝牙BLE失败，系统拒绝连接！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
            }

            if (newState == BluetoothAdapter.STATE_CONNECTED) {
                // The check skips repeated STATE_CONNECTED events once the connect has finished.
                if (connectStatus != ConnectStatus.connected) {
                    if (isStopConnection()) {
                        System.out.println("连接取消！");
                        if (iBluetoothConnectionInterface != null)
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    } else {
                        System.out.println("开始搜索Services！");
                        // Set before the call: onServicesDiscovered (and the MTU step after it)
                        // may run before discoverServices returns.
                        connectStatus = ConnectStatus.discovering;
                        boolean isSuccess = gatt.discoverServices();
                        if (!isSuccess) {
                            System.out.println("连接蓝牙BLE失败，搜索Services失败！");
                            if (iBluetoothConnectionInterface != null)
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // The printer name is required, so a device with no name fails here even though its
            // services were found.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (isStopConnection()) {
                    System.out.println("连接取消！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                } else {
                    printerName = mBluetoothDevice.getName();
                    if (printerName == null) {
                        System.out.println("连接蓝牙BLE失败，未获取到打印机名！");
                        if (iBluetoothConnectionInterface != null)
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    } else
                        setBleMtu(DEFAULT_MAX_MTU);
                }
            } else {
                gatt.close();
                System.out.println("连接蓝牙BLE失败，搜索Services失败！");
                if (iBluetoothConnectionInterface != null)
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if(isNotReadBuffer)
                return;

            if (!isReadingBuffer)
                return;

            if (characteristic == null || characteristic.getValue() == null)
                return;

            if(isOutputDebugMessage()){
                System.out.print("系统回调内容：===========>");
                ixvodorPrinterByteHelper.printHexString(characteristic.getValue());
            }

            byte[] tempReceivedByteArray = characteristic.getValue();

            if (tempReceivedByteArray.length < 1)
                return;

            //          判断(##)开头(4字节)去除
            if(tempReceivedByteArray.length > 4 && tempReceivedByteArray[0] == 0x23 && tempReceivedByteArray[1] == 0x23){
                tempReceivedByteArray = new byte[tempReceivedByteArray.length-4];
                System.arraycopy(characteristic.getValue(), 4, tempReceivedByteArray, 0, tempReceivedByteArray.length);
            }

            readBufferArrays.add(tempReceivedByteArray);

            //          计算累计接收到的字节长度
            int receiveByteTotalLength = 0;
            for (byte[] tempByteArray : readBufferArrays
            ) {
                receiveByteTotalLength += tempByteArray.length;
            }

            //          判断字节长度小于3
            if (receiveByteTotalLength < 3)
                return;

            byte[] tempReceiveData = new byte[receiveByteTotalLength];
            int receivedLength = 0;
            for (byte[] tempByteArray : readBufferArrays
            ) {
                int waitCopyLength = tempByteArray.length;
                System.arraycopy(tempByteArray, 0, tempReceiveData, receivedLength, waitCopyLength);
                receivedLength += waitCopyLength;
            }

            //          判断**打印机状态返回
            if (tempReceiveData[0] == 42 && tempReceiveData[1] == 42) {
                readBufferArray = tempReceiveData;
                isReadingBuffer = false;
                mHandler.removeCallbacks(readDataTimeoutRunnable);
                return;
            }

            //          获取字节长度
            if (readBufferArray.length == 0) {
                int byteArrayLength ;
                if(uuidType == UUIDType.old_printer)
                    byteArrayLength = tempReceiveData[1] & 0xff ;
                else
                    byteArrayLength = ((tempReceiveData[2] & 0xff) << 8) | (tempReceiveData[1] & 0xff);
                readBufferArray = new byte[byteArrayLength];
            }

            //          判断接收的数据是否完整
            if (readBufferArray.length != 0 && receiveByteTotalLength >= readBufferArray.length) {
                System.arraycopy(tempReceiveData, 0, readBufferArray, 0, readBufferArray.length);
                isReadingBuffer = false;
                mHandler.removeCallbacks(readDataTimeoutRunnable);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS)
                return;

            isWritingBuffer = false;
            writeBufferArrayIndex = 0;
            writeBufferArray = null;
            System.out.println("蓝牙BLE写入数据失败，状态：" + status + "！");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (isStopConnection()) {
                System.out.println("连接取消！");
                if (iBluetoothConnectionInterface != null)
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            } else {
                writeMTU = mtu - 3;

                if (writeMTU <= 0) {
                    System.out.println("蓝牙BLE的MTU值不可用，当前值为" + mtu + "！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                } else {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        System.out.println("蓝牙BLE的MTU值设置成功，当前值为" + mtu + "！");
                    else
                        System.out.println("蓝牙BLE的MTU值设置失败，当前值为" + mtu + "！");

                    finishConnect(gatt);
                }
            }
        }
    }

    /**
     * Polls for up to one second while isMtuPending reports a pending exchange, stopping on cancel
     * or timeout. Afterwards, and only if isReadingBuffer is set, it looks up the characteristics
     * and reports the outcome the way finishConnect does.
     */
    private class MtuTimeoutRunnable implements Runnable {
        private final BluetoothGatt gatt;

        MtuTimeoutRunnable(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            long startDateTime = new Date().getTime();

            while (isMtuPending()) {
                if (isStopConnection()) {
                    isReadingBuffer = false;
                    System.out.println("连接取消！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

                    return;
                }

                if ((new Date().getTime() - startDateTime) > (1 * 1000)) {
                    isReadingBuffer = false;
                    System.out.println("连接蓝牙BLE失败，设置蓝牙MTU值超时！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);

                    return;
                }

                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    //ignore
                }
            }

            if (isReadingBuffer) {
                setBluetoothGattCharacteristic(gatt);

                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    System.out.println("连接蓝牙BLE成功！");
                    setConnectedState(true);

                    isReadingBuffer = false;

                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(true);
                } else {
                    isReadingBuffer = false;

                    System.out.println("连接蓝牙BLE失败，未获取到对应UUID的套接字 ！");
                    if (iBluetoothConnectionInterface != null)
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
            }
        }
    }

    private static boolean isMtuPending() {
        return false;
    }

    private void setConnectedState(boolean _connectedState) {
        if (_connectedState) {
            connectStatus = ConnectStatus.connected;
        } else {
            connectStatus = ConnectStatus.disconnected;
        }
    }

    /**
     * Outcome callbacks of DiscoveryBLEDevice. The connect path clears isSearchingDevice in each
     * of them.
     */
    interface ISearchCallback {
        void onSuccessEvent();

        void onFailedEvent();

        void onTimeoutEvent();
    }

    @SuppressLint("NewApi")
    private class DiscoveryBLEDevice {
        private BluetoothAdapter bluetoothAdapter;
        private ISearchCallback iSearchCallback;
        private String deviceAddress;
        private Timer searchTimeoutTimer;
        private int ConnectionSearchTimeout = BLUETOOTH_SERACH_CONNECT_TIMEOUT * 1000;
        /**
         * Set on the first match so that a timer task already running does not also report a
         * timeout.
         */
        private boolean discoverySuccess;

        private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int arg1, byte[] arg2) {
                if (device != null) {
                    // Addresses are compared with equals, so the case must match the address taken
                    // from mBluetoothDevice.
                    if (device.getAddress().equals(deviceAddress)) {
                        bluetoothAdapter.stopLeScan(this);
                        discoverySuccess = true;

                        if (searchTimeoutTimer != null) {
                            searchTimeoutTimer.cancel();
                            searchTimeoutTimer = null;
                        }

                        iSearchCallback.onSuccessEvent();
                    }
                }
            }
        };

        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                if (getBluetoothLeScanner() != null)
                    getBluetoothLeScanner().stopScan(this);

                // Reported only while the search is still marked active.
                if (isSearchingDevice)
                    iSearchCallback.onFailedEvent();
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    if (device.getAddress().equals(deviceAddress)) {
                        if (bluetoothAdapter.getBluetoothLeScanner() != null)
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(this);

                        discoverySuccess = true;

                        if (searchTimeoutTimer != null) {
                            searchTimeoutTimer.cancel();
                            searchTimeoutTimer = null;
                        }

                        iSearchCallback.onSuccessEvent();
                    }
                }
            }
        };

        private DiscoveryBLEDevice(BluetoothAdapter _bluetoothAdapter, String _deviceAddress, ISearchCallback _iSearchCallback) {
            this.bluetoothAdapter = _bluetoothAdapter;
            this.deviceAddress = _deviceAddress;
            this.iSearchCallback = _iSearchCallback;
            discoverySuccess = false;
        }

        private void doDiscovery() {
            // If the newer scanner is null because Bluetooth is off, no scan starts, but the timer
            // below still runs and later reports a timeout.
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                boolean isScanStarted = getBluetoothAdapter().startLeScan(leScanCallback);
                if (!isScanStarted) {
                    iSearchCallback.onFailedEvent();
                    return;
                }
            } else {
                if (getBluetoothLeScanner() != null)
                    getBluetoothLeScanner().startScan(scanCallback);
            }

            if (searchTimeoutTimer == null)
                searchTimeoutTimer = new Timer();

            // Runs on the Timer's own thread after ConnectionSearchTimeout and stops the scan
            // whether or not a match came in.
            searchTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (bluetoothAdapter.getBluetoothLeScanner() != null)
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }

                    if (!discoverySuccess)
                        iSearchCallback.onTimeoutEvent();
                }
            }, ConnectionSearchTimeout);


        }

        private void doStopDiscovery() {
            // Reports onFailedEvent after stopping, which is how a cancel during a scan reaches
            // OnBluetoothConnectOver(false).
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                getBluetoothAdapter().stopLeScan(leScanCallback);
            } else {
                if (getBluetoothLeScanner() != null)
                    getBluetoothLeScanner().stopScan(scanCallback);
            }

            if (searchTimeoutTimer != null) {
                searchTimeoutTimer.cancel();
                searchTimeoutTimer = null;
            }

            iSearchCallback.onFailedEvent();
        }

    }

    /**
     * OnBluetoothConnectStart comes once per connect request. OnBluetoothConnectOver may come from
     * the main looper, the search Timer thread or the threads that deliver scan and GATT
     * callbacks, so implementations cannot assume the main thread.
     */
    public interface IBluetoothBLEConnectionInterface {
        void OnBluetoothConnectStart();

        void OnBluetoothConnectOver(boolean isSuccess);
    }

    /**
     * Failure kinds passed to SearchBluetoothBLEListener.onSearchBluetoothFailed.
     */
    public enum BluetoothBLEErrorType {
        SEARCH_BLUETOOTH_TIMEOUT, NO_BLUETOOTH_FOUND, BLUETOOTH_ENABLE_ERROR,
        BLUETOOTH_UNSUPPORT_BLE, BLUETOOTH_ADAPTER_ERROR, BLUETOOTH_SCAN_ERROR, SEARCH_OVER
    }

    /**
     * Listener for device searches. The success and over callbacks carry device lists, and the
     * failed callback carries an error kind.
     */
    public interface SearchBluetoothBLEListener {
        void onSearchBluetoothSuccess(List<BluetoothDevice> devices);

        void onSearchBluetoothOver(List<BluetoothDevice> devices);

        void onSearchBluetoothFailed(BluetoothBLEErrorType ErrorType);
    }
}
