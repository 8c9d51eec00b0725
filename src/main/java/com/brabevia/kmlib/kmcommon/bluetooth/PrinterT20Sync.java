/*
 * Drives a T20 label printer over Bluetooth with blocking calls. It connects either through a
 * classic RFCOMM socket or through BLE GATT, prints a bitmap page by page, and queries status,
 * battery, version and ACK. Printer replies become T20DataPackage objects: the BLE broadcast
 * receiver unpacks and passes them to onPackage, and the socket path hands this object to a
 * started ReadPackageAsyncT20 reader. onPackage stores the values in fields and wakes threads
 * waiting on the WAIT_STATUS or WAIT_VERSION monitors, while the query methods send a command and
 * then wait or poll for those fields. Connection state moves Disconnected → Connecting → Connected
 * ↔ Printing under a string-literal monitor, and printSynchronous does nothing until
 * connectSynchronous has reached Connected.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.bluetooth.T20Package.T20DataPackage;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.BluetoothLeGattService;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;
import com.brabevia.kmlib.renvivelSync.RenviVelSyncBLE;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PrinterT20Sync extends PrinterBaseSync{
    /**
     * Monitor used only by QueryBattery to reset newBatteryPKG; connection state uses the separate
     * string-literal monitor.
     */
    private final Object LOCK = new Object();

	private static final int BUFFER_SIZE = 512;


	/**
	 * Millimetre-to-dot factor passed to buildPageData. It is reset to the default by
	 * clearPrinterParam and read under the state lock in printSynchronous; volatile makes writes
	 * visible across threads.
	 */
	protected volatile int mLinesOfMMNum;
	/**
	 * Holds BLE notification fragments until T20DataPackage.unpack can build a whole package from
	 * them. It is static, so every instance shares one buffer.
	 */
	private static byte[] bleReceiverBuff;
    /**
     * Last ACK byte from onPackage; getACK returns it once newACK is set.
     */
    private int m_ACK;
    /**
     * Filled by respondVersion. QueryVersion polls it for a non-empty value and QueryParams waits
     * on WAIT_VERSION for it.
     */
    private String m_version;
    private static PrinterT20Sync m_instance = null;

    /**
     * Creates the instance on the first call; later calls return that instance and ignore their
     * arguments.
     */
    public static PrinterBaseSync getInstance(Context m_activity, IKMPrinterCallback m_callback)
    {
        if(m_instance == null)
            m_instance = new PrinterT20Sync(m_activity, m_callback);
        return m_instance;
    }
    
    public PrinterT20Sync(Context activity, IKMPrinterCallback callback) {
        super(activity, callback);
    }
    private static final String Default_DeviceName = "T20-XXXXXXXX";
    private static final String Default_DeviceVersion = "1.0";
    private static final String Default_SoftwareVersion = "1.0.2015.106";
    private static final int Default_PrinterDPI = 203;
    /**
     * Derived once from the 203 DPI default; clearPrinterParam copies it into mLinesOfMMNum.
     */
    private static final int Default_LinesOfMMNum = sGetLinesOfMMNum(Default_PrinterDPI);
    private static final int Default_PrinterWidth = 384;
    private static final int Default_PrintDensity = 6;
    private static final int Default_PrintSpeed = 2;
    private static final int Default_PrintQuality = 1;
    private static final int Default_GapType = 2;
    private static final int Default_GapLen = 300;
    private static final int Default_MotorMode = 0;
    private static final int Default_AutoPowerOff = 15;
    private static final int Default_Language = 17;
    private static final int Default_DeviceType = 2;
    private static final int[] Default_CapGapType = new int[] {0, 2};
    private static final int[] Default_CapMotorMode = new int[] {0, 22, 12};
    private static final int[] Default_CapLanguage = new int[] {17,1};
    /**
     * Defaults restored by clearPrinterParam before each classic connection's parameter queries
     * and on classic disconnect.
     */
    protected static final PrinterParam Default_PrinterParam = new PrinterParam(
        Default_DeviceType, Default_DeviceName, Default_DeviceVersion,
        Default_SoftwareVersion, "",
        1, Default_PrinterDPI, Default_PrinterWidth, Default_PrintDensity,
        Default_PrintSpeed, Default_PrintQuality, Default_GapType, 
        Default_GapLen, Default_MotorMode, Default_AutoPowerOff, 
        Default_Language, Default_CapGapType, Default_CapMotorMode, 
        Default_CapLanguage);

    /**
     * Delegates to the BLE helper and returns true whatever that helper does.
     */
    public boolean printSyncTestBle() {
        RenviVelSyncBLE.dotestBLEPrint();
        return true;
    }

    @Override
    public boolean connectSynchronous(PrinterDevice pdev) {
        {
            // Rejects a missing device, address or address type, and a disabled adapter, before
            // any state is changed.
            if (pdev == null || pdev.getAddr() == null
                    || pdev.getAddressType() == null)
                return false;
            if (!BluetoothUtils.bluetoothAdapterEnabled())
                return false;

            // The lock is an interned string literal, so every block here that synchronizes on the
            // same literal shares one monitor. A connect or print already in progress makes this
            // call fail, while an existing connection is torn down first.
            synchronized ("T1-20SynchronousLock") {
                PrinterConnStatus state = getPrinterConnStatus();
                if (state == PrinterConnStatus.Connecting || state == PrinterConnStatus.Printing)
                    return false;
                if (state == PrinterConnStatus.Connected)
                    disconnectSynchronous();

                setPrinterDevice(pdev);
                // Setting Connecting inside the lock lets the later checks notice a
                // disconnectSynchronous from another thread (status no longer Connecting) and
                // abort.
                setPrinterConnStatus(PrinterConnStatus.Connecting);
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = null;
            try {
                // Android recommends cancelling discovery before connecting because discovery
                // slows RFCOMM connections.
                if (adapter.isDiscovering())
                    adapter.cancelDiscovery();
                // getRemoteDevice throws IllegalArgumentException for a malformed address; the
                // catch below turns that into Disconnected and false.
                device = adapter.getRemoteDevice(pdev.getAddr());
                if (device == null) {
                    setPrinterConnStatus(PrinterConnStatus.Disconnected);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                setPrinterConnStatus(PrinterConnStatus.Disconnected);
                return false;
            }
            if (pdev.getAddressType() != AddressType.BLE ) {
                boolean activated = false;
                try {
                    int tried = 0;
                    // retry the RFCOMM connection up to 10 times
                    for (; tried < 10; tried++) {
                        synchronized ("T1-20SynchronousLock") {
                            // Aborts if the status left Connecting, for example after a
                            // disconnect; the finally block then disconnects again.
                            if (getPrinterConnStatus() != PrinterConnStatus.Connecting)
                                return false;
                        }
                        KMTask.Sleep(500);
                        try {
                            mBluetoothSocket = createSocket(device, true);
                            try {
        					    // An unbonded device is asked to bond through the hidden
        					    // createBond method by reflection. A failure is only logged, and
        					    // the connect attempt goes ahead.
        					    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        					        Clog.v("未配对，需要配对...");
        					        Method creMethod = BluetoothDevice.class.getMethod("createBond");
        					        creMethod.invoke(device);
        					    }
                            } catch (Exception e) {
    						    Clog.v("无法配对！" +e.getMessage());
                            }
							Clog.v("开始联接[%d]...", tried);
							// A null socket from createSocket skips the connect, and the loop
							// tries again.
							if (mBluetoothSocket != null) {
                                mBluetoothSocket.connect();
								break;
							}

                        } catch (IOException e) {
                            Clog.v("连接报错" + e.getMessage());
                            // A failed connect closes this socket before the next attempt opens a
                            // fresh one.
                            if (mBluetoothSocket != null) {
                                try {
                                    mBluetoothSocket.close();
                                } catch (IOException ce) {
                                    ce.printStackTrace();
                                }
                            }
                        }
                    }
                    if (tried >= 10)
                        return false;

                    mInputStream = getInputStream();
                    if (mInputStream == null)
                        return false;

                    mOutputStream = getOutputStream();
                    if (mOutputStream == null)
                        return false;


                    // Writer and reader are created only after confirming, under the lock, that no
                    // disconnect happened while the socket opened.
                    synchronized ("T1-20SynchronousLock") {
                        if (getPrinterConnStatus() != PrinterConnStatus.Connecting)
                            return false;

                        mWriter =new T20Package(mOutputStream);
                        mReader = new ReadPackageAsyncT20(mInputStream, this);
                        mReader.start();

                        clearPrinterParam();
                    }

                    // Sends every entry of PRINTER_PARAM_CMD_LIST in order. The first write
                    // failure aborts the connection through the finally block.
                    int sent = 0;
                    while (sent < T20DataPackage.PRINTER_PARAM_CMD_LIST.length) {
                        if (!mSendQueryCommand(T20DataPackage.PRINTER_PARAM_CMD_LIST[sent++]))
                            return false;
                    }
                    // With 6000 ms, isActivate makes up to three 2-second status probes before
                    // giving up.
                    if (!isActivate(6000))
                        return false;

                    synchronized ("T1-20SynchronousLock") {
                        // The status is checked again after the parameters are applied, so a
                        // disconnect during the probes still makes the connection fail.
                        setPrinterParamValue(mCurPrinterParam);
                        if (getPrinterConnStatus() != PrinterConnStatus.Connecting)
                            return false;

                        setPrinterConnStatus(PrinterConnStatus.Connected);
                        activated = true;
                        return true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (!activated)
                        disconnectSynchronous();
                }
            } else {
            	return doConnectBLE(pdev);
            }
        }
    }

    /**
     * On the first call the GATT service is initialised and bound. Later calls reuse it and call
     * connect directly. The method then blocks on connect_state, where 2 means Connected and any
     * other value after the wait means Disconnected.
     */
    private boolean doConnectBLE(PrinterDevice pdev) {
        boolean success = true;
        PrinterBLE ble = PrinterBLE.getInstance();
        if (ble.gattService == null) {
            ble.init(m_context, bleT20receiver);
            ble.device = ble.bluetoothAdapter.getRemoteDevice(pdev.getAddr());
            Intent gattServiceIntent = new Intent(m_context, BluetoothLeGattService.class);
            if (!m_context.bindService(gattServiceIntent, ble.serviceConnection, m_context.BIND_AUTO_CREATE)) {
                Clog.v("无法绑定gatt服务");
            }
        } else {
            ble.device = ble.bluetoothAdapter.getRemoteDevice(pdev.getAddr());
            ble.connect(ble.device);
        }

        Clog.v("GATT: 同步等待连接结果");
        ble.connect_state = 1;
        int i = 100;
        // wait up to 20 seconds for the GATT connection result
        while (ble.connect_state == 1 && i > 0){
            KMTask.Sleep(200);
            i--;
        }
        Clog.v("余" + (i / 5) + "秒时间内返回：" + ble.connect_state);

        if (ble.connect_state == 2)
            setPrinterConnStatus(PrinterConnStatus.Connected);
        else {
            setPrinterConnStatus(PrinterConnStatus.Disconnected);
            success = false;
        }
        return success;
    }

    /**
     * With secure set, the socket is looked up by the serial UUID. Otherwise channel 1 is opened
     * through the hidden createRfcommSocket method. Either failure returns null.
     * connectSynchronous always passes true.
     */
    private BluetoothSocket createSocket(BluetoothDevice device, boolean secure) {
		BluetoothSocket temp = null;
        if (secure) {
            try {
	            temp = device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
            } catch (IOException e) {
            	Clog.v("createSocket:" + e.getMessage());
            }
        } else {
            try {
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                temp = (BluetoothSocket) m.invoke(device, 1);
            } catch ( SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            	Clog.v("createSocket:" + e.getMessage());
            }
        }
		return temp;
	}
    /**
     * Receives the BLE broadcasts registered through ble.init. It reports link loss to the
     * callback and reassembles notification data into packages.
     */
    private BroadcastReceiver bleT20receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the callback is notified here; the connection status field is not changed.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Clog.v("BLE-广播消息:ACTION_ACL_DISCONNECTED");
                if (m_callback != null){
                    m_callback.onConnStateChange(mDevice, PrinterConnStatus.Disconnected, "蓝牙断开");
                }

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] bf = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                Clog.v("BLE-接收数据:" + KMString.bytesToHexStr(bf));
                // accumulate fragments until a complete package can be unpacked
                byte[] newbf = null;
                // Appends the new fragment to what is held; for example, 12 held bytes plus 8 new
                // ones give a 20-byte buffer.
                if (bleReceiverBuff != null) {
                    newbf = new byte[bleReceiverBuff.length + bf.length];
                    System.arraycopy(bleReceiverBuff, 0, newbf, 0, bleReceiverBuff.length);
                    System.arraycopy(bf, 0, newbf, bleReceiverBuff.length, bf.length);
                    bleReceiverBuff = newbf;
                } else {
                    newbf = new byte[bf.length];
                    System.arraycopy(bf, 0, newbf, 0, bf.length);
                    bleReceiverBuff = newbf;
                }

                // A null result means the package is still incomplete, so the bytes are kept for
                // the next notification. On success the buffer is cleared and the next fragment
                // starts a new package.
                T20DataPackage pkg = T20DataPackage.unpack(bleReceiverBuff, bleReceiverBuff.length);
                if (pkg != null) {
                    onPackage(pkg);
                    bleReceiverBuff = null;
                }
            }
        }
    };
    @Override
    public void disconnectSynchronous() {
    	// BLE links are dropped through PrinterBLE. Socket links flush and close the output
    	// stream, input stream and socket in separate try blocks, so one failure does not skip the
    	// rest. The status becomes Disconnected even when no device was set.
    	synchronized ("T1-20SynchronousLock") {
    		if (mDevice != null){
	    		if (mDevice.getAddressType() == AddressType.BLE) {
	                PrinterBLE ble = PrinterBLE.getInstance();
	                ble.disConnect();
				} else {
			        if (mOutputStream != null) {
	                    try {
							mOutputStream.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
	                    try {
							mOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }
	
					if (mInputStream != null) {
	                    try {
							mInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	                }
	                if (mBluetoothSocket != null) {
	                    try {
							mBluetoothSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	                }
	                clearPrinterParam();
	                clearBluetoothSocket();
	                mReader = null;
	                mWriter = null;
	                
				}
    		}
    		setPrinterConnStatus(PrinterConnStatus.Disconnected);
    	}
    }
	

    @Override
    public boolean printSynchronous(Bitmap bitmap, Bundle parms)
    {
        boolean result = false;
        if (bitmap == null)
            return false;

        // Only a Connected printer can print. Printing blocks other connects and prints until the
        // finally block restores Connected.
        synchronized ("T1-20SynchronousLock") {
            if (getPrinterConnStatus() != PrinterConnStatus.Connected)
                return false;
            setPrinterConnStatus(PrinterConnStatus.Printing);
        }

        try {
            int mPrinterWidth =0;
            // -100 is the value used when there is no bundle or the key is missing, and it goes on
            // unchanged to TaskDataT20. Values above 16383 (2^14 − 1) are clamped to 16383.
            int mPrintDensity = 0-100;
            int mPrintSpeed = 0-100;
            int mPrintQuality = 0-100;
            int mGapType = 0-100;
            int mGapLen = 0-100;
            int mMotorMode = 0-100;
            int mAutoPowerOff = 0-100;
            int mLanguage = 0-100;
            int mPrintDirection = 0;
            int mPrintCopies = 1;
            int mImgThreshold = 192;

        	int linesOfMM = 0;
            if(parms != null) {
                mPrintDensity = parms.getInt("PRINT_DENSITY", 0-100);
                if(mPrintDensity > 16383) {
                    mPrintDensity = 16383;
                }

                mPrintSpeed = parms.getInt("PRINT_SPEED", 0-100);
                if(mPrintSpeed > 16383){
                    mPrintSpeed = 16383;
                }

                mPrintQuality = parms.getInt("PRINT_QUALITY", 0-100);
                if(mPrintQuality > 16383) {
                    mPrintQuality = 16383;
                }

                mGapType = parms.getInt("GAP_TYPE", 0-100);
                if(mGapType > 16383) {
                    mGapType = 16383;
                }

                mGapLen = parms.getInt("GAP_LENGTH", 0-100);
                if(mGapLen > 16383){
                    mGapLen = 16383;
                }

                mMotorMode = parms.getInt("MOTOR_MODE", 0-100);
                if(mMotorMode > 16383) {
                    mMotorMode = 16383;
                }

                mAutoPowerOff = parms.getInt("AUTO_POWEROFF", 0-100);
                if(mAutoPowerOff > 16383) {
                    mAutoPowerOff = 16383;
                }

                mLanguage = parms.getInt("LANGUAGE", 0-100);
                if(mLanguage > 16383) {
                    mLanguage = 16383;
                }

                mPrintDirection = parms.getInt("PRINT_DIRECTION", 0-100);
                // With a bundle present, the missing-key default -100 is replaced: direction
                // becomes 0, copies become 1 and the threshold becomes 192. A direction such as
                // 300 also falls back to 0.
                if(mPrintDirection < 0 || mPrintDirection > 270) {
                    mPrintDirection = 0;
                }

                mPrintCopies = parms.getInt("PRINT_COPIES", 0-100);
                if(mPrintCopies <= 0) {
                    mPrintCopies = 1;
                }

                mImgThreshold = parms.getInt("IMAGE_THRESHOLD", 0 - 100);
                if(mImgThreshold < 0 || mImgThreshold > 255) {
                    mImgThreshold = 192;
                }
            }

            synchronized ("T1-20SynchronousLock") {
                // With no parameters loaded, the width falls back to 480 dots and linesOfM M to 0.
                if(mPrinterParam != null) {
                    mPrinterWidth = mPrinterParam.printerWidth;
                    linesOfMM = mLinesOfMMNum;
                } else {
                    mPrinterWidth = 480;
                    linesOfMM = 0;
                }
            }



            if(mPrinterWidth <= 0 || linesOfMM < 0)
                return false;


            // BLE printing hands only the bitmap to RenviVelSyncBLE; the settings parsed above are
            // not used on that path.
            if(mDevice.getAddressType() == AddressType.BLE){
                return RenviVelSyncBLE.doBLEprintBitmap(bitmap);
            }
            else {

                // First confirms that the printer answers within two probes, then waits up to 10 s
                // for IsOK. The status ordinal goes to writeFailReason, and a true result aborts
                // the print.
                if (!isActivate(3000))
                    return false;

                if (writeFailReason((byte) waitPrntable(10000).ordinal()))
                    return false;


                TaskDataT20 taskData = new TaskDataT20(
                        bitmap, mPrintDensity, mPrintSpeed, mPrintQuality, mGapType, mGapLen, mMotorMode, mAutoPowerOff, mLanguage,
                        mPrintDirection, mPrintCopies, mImgThreshold);
                // Each element of the list is one raw buffer written as-is; a null list or a null
                // element aborts the print.
                List<byte[]> pgdatalst = taskData.buildPageData(mPrinterWidth, linesOfMM, 0, false);
                if (pgdatalst == null)
                    return false;
                PrinterStatus stat;
                // The loop runs taskData.mPages times. Each pass waits up to 5 s for IsOK and then
                // writes all of pgdatalst.
                for(int i = 0; i < taskData.mPages; ++i) {
                    KMTask.Sleep(50);
                    stat = waitPrntable(5000);
                    if (stat != PrinterStatus.IsOK)
                        return result;
                    for (int j = 0; j < pgdatalst.size(); j++) {

                        byte[] buff = pgdatalst.get(j);
                        if (buff == null)
                            return false;

                        if (!writeT20(buff, 0, buff.length)) {
                           return false;
                        }
                    }
                    // wait for the page to finish; low voltage keeps waiting
                    while (true) {
                        stat = waitPrntable(10000);

                        // A failure status between pages is reported and fails the print. On the
                        // last page, any status other than low voltage ends the wait and the print
                        // counts as done. For example, with 2 pages, an error after the second (i
                        // = 1, i + 1 = 2) still returns true.
                        if (stat == PrinterStatus.IsOK) {
                            break;
                        } else if (stat == PrinterStatus.KMIP_VOLTOOLOW) {
                            KMTask.Sleep(200);
                            continue;
                        } else if ((i + 1) < taskData.mPages) {
                            writeFailReason((byte) stat.ordinal());
                            return result;
                        } else {
                            break;
                        }
                    }
                }
                return true;
            }

        } catch (Exception e) {
            Clog.v("printSynchronous:" + e.getMessage());
        } finally {
            synchronized ("T1-20SynchronousLock") {
                PrinterConnStatus state = getPrinterConnStatus();
                if(state != null && state.equals(PrinterConnStatus.Printing))
                    setPrinterConnStatus(PrinterConnStatus.Connected);
            }
        }
        return false;
    }

    /**
     * Only drops the references; disconnectSynchronous closes the streams and socket before
     * calling this.
     */
    protected void clearBluetoothSocket()
    {
    	mInputStream = null;
    	mOutputStream = null;
    	mBluetoothSocket = null;
    }

    @Override
    public int writedata(byte[] buffer, int size, long timeout)
    {
        if (mDevice.getAddressType() == AddressType.BLE)
            size = PrinterBLE.getInstance().write(buffer, 0, size);
        else {
            SocketWriter writer = mWriter;
            if (writer == null || !writer.write(buffer, 0, size))
                size = 0;
        }
        return size;
    }

    protected boolean writeT20(byte[] buff) {
        SocketWriter writer = mWriter;
        // BLE success means a positive byte count. The socket path fails when no writer exists, as
        // happens after a disconnect.
        if (mDevice.getAddressType() == AddressType.BLE)
            return PrinterBLE.getInstance().write(buff) > 0;
        else
            return writer != null && writer.write(buff);
    }

    protected boolean writeT20(byte[] buff, int start, int size) {
        SocketWriter writer = mWriter;
        if (mDevice.getAddressType() == AddressType.BLE)
            return PrinterBLE.getInstance().write(buff, start, size) > 0;
        else
            return writer != null && writer.write(buff, start, size);
    }

    protected boolean write(T20DataPackage pkg) {
        if (pkg == null)
            return false;

        // Frames the package into wire bytes and logs them as hex before sending.
        byte[] buff = pkg.pack();
        Clog.v("WRITE:" + KMString.bytesToHexStr(buff));
        return writeT20(buff);
    }

    protected boolean flushT20() {
        SocketWriter writer = mWriter;
        // BLE has nothing to flush, so it reports success; the socket path fails without a writer.
        if (mDevice.getAddressType() == AddressType.BLE)
            return true;
        else if (writer == null)
            return false;

        writer.flush();

        return true;
    }
    protected boolean mSendQueryCommand(byte[] cmds) {

        // Wraps the raw command bytes in a T20 package before writing.
        T20DataPackage pkg = new T20DataPackage(cmds);
        return write(pkg);
    }
    protected void clearPrinterParam() {
        // Runs under the state lock so printSynchronous never reads a half-reset width and
        // lines-per-millimetre pair.
        synchronized ("T1-20SynchronousLock") {
            mCurPrinterParam = Default_PrinterParam;
            setPrinterParamValue(Default_PrinterParam);
            mLinesOfMMNum = Default_LinesOfMMNum;
        }
    }

    /**
     * Does nothing: incoming data arrives through the reader started in connectSynchronous or
     * through the BLE receiver.
     */
    @Override
    public void startAsyncRead() {
    }

    @Override
    public void stopAsyncRead() {
    }

    @Override
    public int readdata(byte[] buffer, int size, long timeout) {

        try {
            int b = 0;

            // skip bytes until the 0x1E frame start
            while(true){
                b = mInputStream.read();
                if (b < 0)
                    return 0;
                if (b == T20DataPackage.DEVICE_TO_HOST_DATA_START)
                    break;
            }
            buffer[0] = T20DataPackage.DEVICE_TO_HOST_DATA_START;
            for (int i=1; i< size; i++){
                b = mInputStream.read();
                buffer[i] = (byte)b;
            }
        }
        catch (Exception e){
            return 0;
        }

        return size;
    }

    /**
     * Strings used as monitors. setPrinterStatus and respondVersion notify on them, and
     * doCheckActivate, doQueryStatus and QueryParams wait on them.
     */
    protected static final String WAIT_STATUS = "WAIT_STATUS";
    protected static final String WAIT_VERSION = "WAIT_VERSION";
    private int m_printidx = 0;
    private int m_battery = 9;
    /**
     * Set when a non-OK status or a non-zero USB-control reply arrives; initPrinter clears it.
     */
    private boolean m_isstopwritedata = false;
    private boolean newStatusPKG = false;
    private boolean newBatteryPKG = false;
    private boolean newProgressPKG = false;
    private boolean newACK = false;

    /**
     * Resets the progress index and the stop flag.
     */
    public void initPrinter(){
        m_printidx = 0;
        m_isstopwritedata = false;
    }
    /**
     * Dispatches on mCMD. dataLen treats a null payload as empty, and the cases that read mData[0]
     * ignore empty packages.
     */
    protected void onPackage(T20DataPackage pkg) {
        if (pkg == null)
            return;
        Clog.v("收到：应答【" + pkg.mCMD + "】,长度"+pkg.length());
        String filename = "";
        int dataLen = pkg.mData == null ? 0 : pkg.mData.length;
	    switch (pkg.mCMD) {
	        case T20DataPackage.RESPOND_PROGRESS:
	            if (dataLen < 1)
	                break;
	            setPrinterProgress(pkg.mData[0]);
	            newProgressPKG = true;
                break;

	        case T20DataPackage.RESPOND_STATUS:
	            if (dataLen < 1)
	                break;
	            // fromT20 maps the first payload byte to a status; setPrinterStatus then wakes the
	            // status waiters.
	            setPrinterStatus(PrinterStatus.fromT20(pkg.mData[0]));
	            newStatusPKG = true;
	            break;

        	case T20DataPackage.RESPOND_USBCTRL:
        		if (dataLen < 1)
        		    break;
        		// Any non-zero first byte sets the stop flag, and zero clears it.
        		m_isstopwritedata = pkg.mData[0] == 0 ? false : true;
        		break;

            case T20DataPackage.RESPOND_PRINTERNAME:
                byte[] namebf = new byte[100];
                int nameLen = Math.min(dataLen - 20, namebf.length);
                if (nameLen > 0)
                    System.arraycopy(pkg.mData, 2, namebf, 0, nameLen);
                filename = "";
                KMToast.show(filename);
                break;

	        case T20DataPackage.RESPOND_BATTERY:
	            if (dataLen < 1)
	                break;
                respondBattery(pkg.mData[0]);
	            break;

	        case T20DataPackage.RESPOND_VERSION:
	            // The payload is decoded with the platform default charset.
	            respondVersion(new String(pkg.mData));
	            break;

	        case T20DataPackage.RESPOND_ACK:
	            if (dataLen < 1)
	                break;
	            // getACK polls newACK and then reads m_ACK.
	            newACK = true;
	            m_ACK = pkg.mData[0];
                Clog.v("ACK=%d",m_ACK);
                break;

	        default:
                break;
        }
    }


    /**
     * Changes the status without notifying waiters or the callback; doCheckActivate uses it to
     * mark NoRespond before a probe.
     */
    private void initPrinterStatus(PrinterStatus state){
		mPrinterState = state;
	}
	
	/**
	 * Any status other than IsOK sets the stop flag. All threads waiting on WAIT_STATUS are woken,
	 * and the status is reported with the last battery value.
	 */
	private void setPrinterStatus(PrinterStatus state){
        mPrinterState = state;
		if (state != PrinterStatus.IsOK)
			m_isstopwritedata = true;

		synchronized (WAIT_STATUS){
			WAIT_STATUS.notifyAll();
		}

        if (m_callback != null){
            m_callback.onPrinterStateChange(mDevice, state, m_battery);
        }

	}

    /**
     * Makes 2-second probes until one gets an answer or the budget runs out. 6000 gives three
     * probes, and 3000 gives two (3000 and 1000 remaining).
     */
    protected boolean isActivate(long timeout) {
        for (boolean res;timeout > 0;){
            res = doCheckActivate(2000);
            if (res)
                return true;
            timeout -= 2000;
        }
        return false;
    }

    /**
     * Marks the status NoRespond, sends a status query and waits. Any status reply in time
     * replaces NoRespond, so the result is true whatever the printer's state is.
     */
    private boolean doCheckActivate(long timeout) {
        boolean res = false;
        initPrinterStatus(PrinterStatus.NoRespond);
        if (mSendQueryCommand(T20DataPackage.CMD_DEVICE_STATUS) && flushT20()){
            synchronized (WAIT_STATUS){
                try {
                    WAIT_STATUS.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            res = getPrinterStatus() == PrinterStatus.NoRespond ? false : true;
        }
        return res;
    }


    /**
     * Queries every 2 s until IsOK. A failed send returns Other, and running out of time returns
     * the last status received. 10000 allows up to five queries and 5000 allows three.
     */
    protected PrinterStatus waitPrntable(long timeout) {
        for (;timeout > 0;){
            if (!doQueryStatus(2000))
                return PrinterStatus.Other;

            if (getPrinterStatus() == PrinterStatus.IsOK)
                return PrinterStatus.IsOK;

            timeout -= 2000;
        }
        return getPrinterStatus();
    }

    /**
     * true only means the query was written. The wait ends on the first status notification or
     * after timeout, whichever comes first.
     */
    public boolean doQueryStatus(long timeout)
    {
        if(!mSendQueryCommand(T20DataPackage.CMD_DEVICE_STATUS))
            return false;

        synchronized (WAIT_STATUS) {
            try {
                WAIT_STATUS.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Stores the progress byte and reports it to the callback as a Success progress event.
     */
    private void setPrinterProgress(int idx) {
        m_printidx = idx;
        if (m_callback != null)
            m_callback.onPrintProgress(mDevice, null, PrintProgress.Success, m_printidx);
    }

    public int getPrinterProgress(){
        return m_printidx;
    }

    @Override
    public PrinterStatus getPrinterStatus(){
        // Never returns null: an unset status reads as Other.
        if (mPrinterState == null)
            mPrinterState = PrinterStatus.Other;
        return mPrinterState;
    }

    public int getPrinterBattery(){
        return m_battery;
    }

    /**
     * Sends a raw three-byte command, not wrapped in a T20DataPackage. Because --i is checked
     * first, it polls at most 9 times at 200 ms (about 1.8 s) and then returns the new level or
     * the previous one.
     */
    public int QueryBattery() {
        synchronized (LOCK) {
            newBatteryPKG = false;
        }
        writeT20(new byte[] {16,7,3});
        int i = 10;
        for (;!newBatteryPKG && --i > 0;) {
        	try {
        		Thread.sleep(200);
        	} catch (Exception ex) {}
        }
        return m_battery;
    }

    private void respondBattery(int battery) {
        // Sets the flag QueryBattery polls for and reports the new level as a KMIP_VOLCHANGED
        // state change.
        newBatteryPKG = true;
        m_battery = battery;
        if (m_callback != null)
            m_callback.onPrinterStateChange(mDevice, PrinterStatus.KMIP_VOLCHANGED, m_battery);
    }

	/**
	 * The query goes out through the writer of the current link; 19 polls of 200 ms, returning an empty
	 * string if no version arrived.
	 */
	@Override
	public String QueryVersion() {
		m_version = "";
        // The raw command bytes are written without T20 package framing, unlike QueryParams, which
        // sends them through mSendQueryCommand.
        writeT20(T20DataPackage.CMD_DEVICE_VERSION);
		int i = 20;
		for (;--i > 0;) {
			KMTask.Sleep(200);
			// Stops polling as soon as respondVersion stores a non-empty version.
			if (!m_version.equals(""))
				break;
		}
		return m_version;
	}

    private void respondVersion(String version) {
        // Stores the version, reports it as a KMIP_VERSION state change and wakes QueryParams.
        m_version = version;
        if (m_callback != null)
            m_callback.onPrinterStateChange(mDevice, PrinterStatus.KMIP_VERSION, m_version);
        synchronized (WAIT_VERSION) {
            WAIT_VERSION.notifyAll();
        }
    }

    @Override
    public String QueryParams() {
        // This placeholder text is returned unchanged if the send fails or no version arrives
        // within 4 s.
        m_version = "未获取";
        if (!mSendQueryCommand(T20DataPackage.CMD_DEVICE_VERSION))
            return m_version;
        synchronized (WAIT_VERSION) {
            try {
                WAIT_VERSION.wait(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return m_version;
    }

    @Override
    public int getACK(int timeout) {
    	Clog.v("getACK");
        // The flag is cleared first, so an ACK that arrived before the call is ignored. With
        // timeout 1000, the loop sleeps six times (1000 → −200) and returns -1 after about 1.2 s;
        // an interrupted sleep also returns -1.
        newACK = false;
        while (true) {
            if (newACK) {
                return m_ACK;
            } else {
                if (timeout < 0)
                    return -1;
            }
            try {
                Thread.sleep(200);
                timeout -= 200;
            }
            catch (Exception ex){
                break;
            }
        }
        return -1;
	}



    @Override
    public String QueryStatus() {
        // The status is reset first so that the text reflects a reply from this query. Without a
        // reply within 4 s, the result is the text of Other.
        mPrinterState = PrinterStatus.Other;
        doQueryStatus(4000);
        return getPrinterStatus().toString();
    }
}
