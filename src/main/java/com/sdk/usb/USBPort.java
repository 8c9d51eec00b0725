/*
 * Talks to a USB device through Android's UsbManager and exposes it as a BasePrinterPort using
 * bulk transfers on interface 0. open() closes any session that is not idle, then calls connect().
 * connect() needs permission to be granted already and does not ask for it. It picks the bulk OUT
 * and IN endpoints, opens the device and force-claims the interface. write and each read overload
 * perform a single bulkTransfer on the chosen endpoints and return its result. State codes 101,
 * 102 and 103 go to the Handler through setState, only when the state changes.
 */
package com.sdk.usb;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.brabevia.kmlib.kmcommon.utils.XLog;

/**
 * USB打印
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class USBPort implements BasePrinterPort {

    private static final String TAG = "USBPrinter";

    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private Context mContext;
    private int mState;

    private Handler mHandler;
    private final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Set by connect() to true only for the one vendor and product id pair checked there.
     */
    private boolean isOldUSB;//是否是老版本USB,默认否

    public USBPort(Context context, UsbDevice usb, Handler handler) {
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mUsbDevice = usb;
        mHandler = handler;
        mState = 103;
    }

    @Override
    public boolean open() {
        boolean isConnected = false;
        XLog.d(TAG, "do_connect to: " + mUsbDevice.getDeviceName());
        // Any state other than idle, including error, is closed first, so a reopen starts from a
        // released interface.
        if (mState != 103)
            close();
        // isUsbPrinter returns true for every device, so connect() always runs.
        if (isUsbPrinter(mUsbDevice)) {
            isConnected = connect();
        } else {
            setState(102);
        }
        return isConnected;
    }

    private boolean connect() {
        boolean hasError = true;
        // Without permission, hasError stays true and the port goes to the error state.
        if (mUsbManager.hasPermission(mUsbDevice)) {
            int vendorId = mUsbDevice.getVendorId();
            int productId = mUsbDevice.getProductId();
            isOldUSB = (vendorId == 1659 && productId == 8965);
            try {
                /**
                 * Get the interface
                 */
                usbInterface = mUsbDevice.getInterface(0);
                /**
                 * Find the endpoint
                 */
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = ep;
                        }
                    }
                }
                /**
                 * Open the connection to the device
                 */
                connection = mUsbManager.openDevice(mUsbDevice);
                // Passing true to claimInterface detaches a kernel driver that holds the
                // interface; the claim must succeed before the port counts as connected.
                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    hasError = false;
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The error state is set before close(), so close() keeps it instead of posting idle.
        if (hasError) {
            setState(102);
            close();
            return false;
        } else {
            setState(101);
            return true;
        }
    }

    @Override
    public void close() {
        XLog.i(TAG, "close()");
        try {
            if (connection != null) {
                // The interface is released before the connection is closed; the endpoint fields
                // are left for the next connect() to overwrite.
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
            if (mState != 102) {
                setState(103);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int write(byte[] srcData) {
        int length = -1;
        try {
            if (connection == null) return length;
            // Uses a 3000 ms timeout. Returns bulkTransfer's result: bytes sent, or a negative
            // value on failure or timeout. -1 also comes back when not open or on an exception.
            length = connection.bulkTransfer(outEndpoint, srcData, srcData.length, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    @Override
    public int read(byte[] buffer) {
        int readLen = -1;
        if (connection != null) {
            // Asks for up to buffer.length bytes with a 3000 ms timeout; the result is the byte
            // count, or a negative value on timeout or failure.
            readLen = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 3000);
            XLog.w(TAG, "read length:" + readLen);
        }
        return readLen;
    }

    @Override
    public int read(byte[] buffer, int timeout) {
        int readLen = -1;
        if (connection != null)
            readLen = connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
        return readLen;
    }

    @Override
    public boolean open(String address, int port) {
        return false;
    }

    public static boolean isUsbPrinter(UsbDevice device) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        // Logs the device name and ids only; no device is rejected.
        XLog.i(TAG, "device name: " + device.getDeviceName());
        XLog.i(TAG, "-----------------------------------vid:" + vendorId + "---------------------------------- pid:" + productId);
        return true;
    }

    private synchronized void setState(int state) {
        XLog.i(TAG, "setState() " + mState + " -> " + state);
        // Posts only on a real change, so repeated close() calls while idle send nothing.
        if (mState != state) {
            mState = state;

            // Give the new state to the Handler so the UI Activity can update
            if (mHandler != null) {
                mHandler.obtainMessage(mState).sendToTarget();
            }
        }
    }

    @Override
    public boolean connected() {
        return false;
    }

}
