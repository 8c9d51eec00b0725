/*
 * Wraps a single Bluetooth label-printer connection in a process-wide singleton and forwards
 * print, setting and status calls to PrintUtils, plus a set of drawing calls that build a label
 * image. Callers get the instance through getPrinterInstance or openPrinter/openPrintByAddress,
 * then openConnection, then use the print and query methods; most instance methods return a
 * failure value while mPrinter is null. The port, handlers, pause/stop flags, alignment values and
 * the current drawing job are all static, so every caller in the process shares them. Drawing
 * follows its own order: startjob creates a fresh printdraw job, the load* and draw methods add to
 * it, and commitjob or getprintbitmap finish it.
 */
package com.brabevia.kmlib.renvivelSync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.bluetooth.T20Package;
import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.sdk.bluetooth.BluetoothPort;
import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.EAN13;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PrinterInstance_IMG {
    /**
     * Singleton returned by getPrinterInstance; set back to null by closeConnection and by a
     * failed openConnection, so the next getPrinterInstance builds a new instance for whatever
     * device it is given.
     */
    public static PrinterInstance_IMG mPrinter = null;
    private static final String TAG = "PrinterInstance";
    /**
     * Static, so it belongs to whichever instance was constructed last; null when the instance was
     * built without a device.
     */
    private static BasePrinterPort myPrinterPort;
    static Thread thread;
    public static Handler receiveCallHandler = null;
    /**
     * Volatile so a sending loop sees changes made from another thread: while true, sendBytesData
     * and sendBytesData2 spin between packets until it clears or isstopwritedata is set.
     */
    public static volatile boolean ispausewritedata = false;
    /**
     * Checked after every packet; once true, both send methods return -3 without writing the
     * remaining packets, and the flag is never cleared here.
     */
    public static volatile boolean isstopwritedata = false;
    public static Handler DeviceHandler = null;
    public static byte[] data2 = new byte[10];
    public static int len2 = 0;
    public static int times2 = 0;

    public static printdraw mDraw;


    /**
     * A null device leaves the port null, so openConnection on this instance returns false; the
     * receive handler is stored even then.
     */
    public PrinterInstance_IMG(BluetoothDevice mdevices, Handler mhandler, Handler receiveHandler) {
        if (mdevices != null) {
            myPrinterPort = new BluetoothPort(mdevices, mhandler);
            DeviceHandler = mhandler;
        } else {
            myPrinterPort = null;
        }
        receiveCallHandler = receiveHandler;
    }

    /**
     * Arguments are ignored when an instance already exists; call closeConnection first to switch
     * devices.
     */
    public static synchronized PrinterInstance_IMG getPrinterInstance(BluetoothDevice bthDevice, Handler mhandler, Handler receiveHandler) {
        if (null == mPrinter) {
            mPrinter = new PrinterInstance_IMG(bthDevice, mhandler, receiveHandler);
        }
        return mPrinter;
    }

    /**
     * The port argument is not used; behaves exactly like the three-argument overload.
     */
    public static synchronized PrinterInstance_IMG getPrinterInstance(BluetoothDevice bthDevice, Handler mhandler, int port, Handler receiveHandler) {
        if (null == mPrinter) {
            mPrinter = new PrinterInstance_IMG(bthDevice, mhandler, receiveHandler);
        }
        return mPrinter;
    }

    /**
     * Returns false without a port; when the port fails to open, the singleton is cleared so a
     * retry constructs a new port.
     */
    public boolean openConnection() {        //opens the connection  
        boolean r;
        if (myPrinterPort == null) {
            r = false;
        } else {
            if (!myPrinterPort.open()) {      //if couldnt open the connection to port                  
                mPrinter = null;
                r = false;
            } else {
                r = true;
            }
        }
        return r;
    }

    /**
     * Clears the singleton even when there is no port, so later mPrinter checks in the print and
     * query methods fail until a new instance is made.
     */
    public void closeConnection() {            //closes connection with port  
        if (myPrinterPort != null) {
            myPrinterPort.close();
        }
        mPrinter = null;
    }

    public boolean printLabel(Bitmap label, int labelWidth, int labelHeight, int labelCount, int labelIndex) {
        boolean result = true;
        if (mPrinter == null) {
            result = false;
        } else {
            PrintUtils.printT20Label(label, labelWidth, labelHeight, labelCount, labelIndex);
        }
        return result;
    }

    /**
     * Replaces the shared receiveCallHandler before printing, so the new handler stays in effect
     * for later calls.
     */
    public boolean printLabel(Bitmap label, int labelWidth, int labelHeight, int labelCount, int labelIndex, Handler receiveCallBack) {
        boolean result = true;
        if (mPrinter == null) {
            result = false;
        } else {
            receiveCallHandler = receiveCallBack;
            PrintUtils.printT20Label(label, labelWidth, labelHeight, labelCount, labelIndex);
        }
        return result;
    }

    /**
     * Unlike the other label overloads this goes to PrintUtils.printLabel, always with count 1 and
     * index 1.
     */
    public boolean printT20Label(Bitmap label, int labelWidth, int labelHeight) {
        boolean result = true;
        if (mPrinter == null) {
            result = false;
        } else {
            PrintUtils.printLabel(label, labelWidth, labelHeight, 1, 1);
        }
        return result;
    }

    public boolean printT20Label(Bitmap label, int labelWidth, int labelHeight, int labelCount, int labelIndex) {
        boolean result = true;
        if (mPrinter == null) {
            result = false;
        } else {
            PrintUtils.printT20Label(label, labelWidth, labelHeight, labelCount, labelIndex);
        }
        return result;
    }

    public boolean printT20Label(Bitmap label, int labelWidth, int labelHeight, int labelCount, int labelIndex, Handler receiveCallBack) {
        boolean result = true;
        if (mPrinter == null) {
            result = false;
        } else {
            receiveCallHandler = receiveCallBack;
            PrintUtils.printT20Label(label, labelWidth, labelHeight, labelCount, labelIndex);
        }
        return result;
    }

    /**
     * Returns data.length on success, -1 with no port, -2 for null or empty data, and -3 when a
     * write fails or the stop flag ends the send.
     */
    public int sendBytesData(byte[] data) {
        int result = -1;
        if (myPrinterPort == null) {
            result = -1;
        } else if (data == null || data.length == 0) {
            result = -2;
        } else {
            result = -3;
            // Data is split into 512-byte packets with a 20 ms pause after each full one; for 1100
            // bytes, q = 2 and r = 76, so packets of 512, 512 and then 76 bytes are written.
            int unit = 512;
            Log.d("10000", "\u5206\u5305\u5927\u5c0f:" + unit);
            int q = data.length / unit;
            int r = data.length - q * unit;
            // One buffer is reused for every full packet, so each write must finish with its
            // contents before the next arraycopy overwrites it.
            byte[] temp = new byte[unit];
            if (q >= 1) {
                for (int i = 0; i <= q - 1; i++) {
                    System.arraycopy(data, i * unit, temp, 0, unit);
                    myPrinterPort.write(temp);
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Stop is checked before and after the pause wait, so a stop requested during
                    // a pause ends the send at once.
                    if (isstopwritedata)
                        return result;

                    // wait while paused, unless stopped
                    do {
                        if (ispausewritedata != true)
                            break;
                    } while (isstopwritedata != true);
                    if (isstopwritedata)
                        return result;
                }

                // The remainder is written only after every full packet; only this final write's
                // return value is checked.
                byte[] rest = new byte[r];
                System.arraycopy(data, q * unit, rest, 0, r);
                if (myPrinterPort.write(rest) < 0)
                    return result;
            } else {
                // Data shorter than 512 bytes goes out in a single write with no pause.
                if (myPrinterPort.write(data) < 0)
                    return result;
            }
            result = data.length;
        }

        return result;
    }

    /**
     * Returns the number of input chunks on success, not bytes, with the same -1, -2 and -3 codes
     * as sendBytesData.
     */
    public int sendBytesData2(ArrayList<byte[]> data) {
        int result = -1;

        if (myPrinterPort == null) {
            result = -1;
        } else if (data == null || data.size() == 0) {
            result = -2;
        } else {
            result = -3;
            // merge chunks into packets of at most 512 bytes
            ArrayList<byte[]> newdata = new ArrayList<>();
            byte[] tmp = new byte[0];
            int unit = 512;
            int size = 0;
            // Whole chunks are packed in order into packets of at most 512 bytes without being
            // split: inputs of 300, 200 and 100 bytes give packets of 500 and 100 bytes.
            for (byte[] b : data) {
                if (size + b.length <= unit) {
                    size += b.length;
                    byte[] merged = new byte[tmp.length + b.length];
                    System.arraycopy(tmp, 0, merged, 0, tmp.length);
                    System.arraycopy(b, 0, merged, tmp.length, b.length);
                    tmp = merged;
                } else {
                    newdata.add(tmp);
                    size = b.length;
                    tmp = b;
                }
            }
            // Adds the last partial packet; an empty list of chunks never reaches here because of
            // the -2 check.
            if (tmp.length != 0) {
                newdata.add(tmp);
            }
            int i = 0;
            // Each packet is followed by a 20 ms pause and the same stop and pause checks as
            // sendBytesData; write results are not checked here.
            for (byte[] b : newdata) {
                myPrinterPort.write(b);
                i++;
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isstopwritedata)
                    return result;

                do {
                    if (ispausewritedata != true)
                        break;
                } while (isstopwritedata != true);
                if (isstopwritedata)
                    return result;
            }
            result = data.size();

        }
        return result;
    }

    public boolean getPrintState() {
        boolean result = true;
        if (myPrinterPort == null) {
            result = false;
        } else {
            result = myPrinterPort.connected();
        }
        return result;
    }

    /**
     * Returns -1 with no port, -2 for a null or empty buffer, otherwise whatever the port's read
     * returns.
     */
    public int read(byte[] buffer) {
        int result = -1;
        if (myPrinterPort == null) {
            result = -1;
        } else if ((buffer == null) || (buffer.length == 0)) {
            result = -2;
        } else {
            result = myPrinterPort.read(buffer);
        }
        return result;
    }

    /**
     * Sends the device-status command and polls read until a reply arrives or more than timeout
     * milliseconds have passed since the send.
     */
    public PrinterStatus getPrinterState(int timeout) {
        PrinterStatus result = PrinterStatus.Fail;
        // Clears the shared receive handler, which stays null afterwards, so chkPrinterStatusAsync
        // sends nothing until a handler is set again.
        receiveCallHandler = null;
        if (mPrinter != null) {
            long start = System.currentTimeMillis();
            long end = 0;

            mPrinter.sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);
            while (true) {
                byte[] buffer = new byte[10];
                // An empty read retries while within the timeout; after it, the loop falls through
                // with the buffer still all zeros, which fails the header test and gives Fail.
                if (read(buffer) <= 0) {
                    end = System.currentTimeMillis();
                    if (end - start <= timeout)
                        continue;
                }
                // A reply counts only when it starts with bytes 0x1E 0x02; the third byte is then
                // mapped by PrinterStatus.fromT20.
                if (buffer[0] == 0x1E && buffer[1] == 0x02) {
                    result = PrinterStatus.fromT20(buffer[2]);
                } else {
                    result = PrinterStatus.Fail;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Accepts density 0 to 14; anything outside that range, or no instance, returns false without
     * calling PrintUtils.
     */
    public boolean setPrintDesity(int desity) {
        boolean result = false;
        if (mPrinter != null) {
            if (desity >= 0 && desity <= 14) {
                PrintUtils.setPrintDesity(desity);
                result = true;
            } else
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Accepts speed 0 to 4 only.
     */
    public boolean setPrintSpeed(int speed) {
        boolean result = false;
        if (mPrinter != null) {
            if (speed >= 0 && speed <= 4) {
                PrintUtils.setPrintSpeed(speed);
                result = true;
            } else
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Accepts quality 0 to 2 only.
     */
    public boolean setPrintQulity(int qulity) {
        boolean result = false;
        if (mPrinter != null) {
            if (qulity <= 2 && qulity >= 0) {
                PrintUtils.setPrintQulity(qulity);
                result = true;
            } else
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Accepts page type 0 to 2 only.
     */
    public boolean setPageType(int type) {
        boolean result = false;
        if (mPrinter != null) {
            if (type <= 2 && type >= 0) {
                PrintUtils.setPageType(type);
                result = true;
            } else
                result = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Types outside 1 to 4 return -1 without querying, the same value as having no instance.
     */
    public int getPrinterStatus(int type) {
        int state = -1;
        if (mPrinter != null) {
            if (type <= 4 && type >= 1) {
                state = PrintUtils.getPrinterStatus(type);
            }
        } else {
            state = -1;
        }
        return state;
    }

    /**
     * Only type codes 0x41 to 0x46 are forwarded; any other code, or no instance, returns null.
     */
    public String findPrinterInfo(int type) {
        String info = null;
        if (mPrinter != null) {
            if (type >= 0x41 && type <= 0x46) {
                info = PrintUtils.sendFindPrint(type);
            }
        } else {
            info = null;
        }
        return info;

    }

    /**
     * Only types 0x01 and 0x02 are queried; any other value returns -1.
     */
    public int queryPrintingStatus(int type) {
        int result = -1;
        if (mPrinter != null) {
            if (type == 0x01 || type == 0x02) {
                result = PrintUtils.queryPrintingStatus(type);
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Returns null when there is no instance, otherwise the array from PrintUtils.queryLen.
     */
    public int[] queryLen() {
        int[] len = null;
        if (mPrinter != null) {
            len = PrintUtils.queryLen();
        }
        return len;
    }

    /**
     * Returns the bytes from PrintUtils.queryBattery, or null with no instance.
     */
    public byte[] getPrintV() {
        byte[] result = null;
        if (mPrinter != null) {
            result = PrintUtils.queryBattery();
        } else
            result = null;
        return result;

    }

    public int queryConnectStatus() {
        int status = -1;
        if (mPrinter != null) {
            status = PrintUtils.queryConnectStatus();
        } else {
            status = -1;
        }
        return status;
    }

    /**
     * Returns true whenever an instance exists; the result of the power-off call is not checked.
     */
    public boolean powerOff() {
        boolean result = true;
        if (mPrinter == null) {
            result = false;
        } else {
            PrintUtils.powerOff();
        }
        return result;
    }

    /**
     * Returns the first bonded device in the set's iteration order, whatever its name, or null
     * when none are bonded.
     */
    public static BluetoothDevice getFirstPrinter() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // If there are paired devices  
        if (pairedDevices != null) {
            // Loop through paired devices  
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it != null && it.hasNext(); ) {
                BluetoothDevice mBtDevice = it.next();
                return mBtDevice;
            }
        }
        return null;
    }

    /**
     * Builds a comma-terminated address list, such as "A,B,", of bonded devices whose name
     * contains printname; a null name becomes "", which matches every device that has a name.
     */
    public static String getAllPrinters(String printname) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        StringBuilder t = new StringBuilder();
        if (printname == null)
            printname = "";

        if (pairedDevices != null) {
            // Loop through paired devices  
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it != null && it.hasNext(); ) {
                BluetoothDevice mBtDevice = it.next();
                if (mBtDevice.getName() != null && mBtDevice.getName().contains(printname)) {
                    t.append(mBtDevice.getAddress());
                    t.append(",");
                }
            }
        }
        return t.toString();
    }

    /**
     * printname must be non-null here, because String.contains throws on null and no empty-string
     * substitute is applied as in getAllPrinters.
     */
    public static List<String> getAllPrinterAddress(String printname) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        List<String> mlist = new ArrayList<String>();

        if (pairedDevices != null) {
            // Loop through paired devices  
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it != null && it.hasNext(); ) {
                BluetoothDevice mBtDevice = it.next();
                if (mBtDevice.getName() != null && mBtDevice.getName().contains(printname)) {
                    mlist.add(mBtDevice.getAddress());
                }
            }
        }
        return mlist;
    }

    public static List<BluetoothDevice> getDevicebyName(String printname) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();

        if (pairedDevices != null) {
            // Loop through paired devices  
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it != null && it.hasNext(); ) {
                BluetoothDevice mBtDevice = it.next();
                if (mBtDevice.getName() != null && mBtDevice.getName().contains(printname)) {
                    mDeviceList.add(mBtDevice);
                }
            }
        }
        return mDeviceList;
    }

    /**
     * Matches on a substring of the address, so a partial address can return several devices;
     * address must be non-null.
     */
    public static List<BluetoothDevice> getDevicebyAddress(String address) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();

        if (pairedDevices != null) {
            // Loop through paired devices  
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it != null && it.hasNext(); ) {
                BluetoothDevice mBtDevice = it.next();
                if (mBtDevice.getAddress().contains(address)) {
                    mDeviceList.add(mBtDevice);
                }
            }
        }
        return mDeviceList;
    }

    /**
     * Opens the first bonded device whose name contains printname and that connects; if opening
     * fails, exist stays false and the next match is tried.
     */
    public static boolean openPrinter(String printname) {
        boolean exist = false;
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        if (pairedDevices != null) {
            // Loop through paired devices  
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it != null && it.hasNext(); ) {
                BluetoothDevice mBtDevice = it.next();
                if (!exist && mBtDevice.getName() != null && mBtDevice.getName().contains(printname)) {
                    // Closing first clears the singleton, so getPrinterInstance builds a new
                    // instance for this device instead of returning the old one.
                    if (mPrinter != null) {
                        mPrinter.closeConnection();
                    }
                    // Reuses the static handlers left from the previous instance.
                    getPrinterInstance(mBtDevice, PrinterInstance_IMG.DeviceHandler, PrinterInstance_IMG.receiveCallHandler);
                    exist = mPrinter.openConnection();
                }
            }
        }
        return exist;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address; the device does not
     * need to be bonded to be looked up.
     */
    public static boolean openPrintByAddress(String address) {

        boolean exist = false;

        BluetoothDevice mBtDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (mPrinter != null) {
            mPrinter.closeConnection();
        }
        getPrinterInstance(mBtDevice, PrinterInstance_IMG.DeviceHandler, PrinterInstance_IMG.receiveCallHandler);
        exist = mPrinter.openConnection();

        return exist;

    }

    /**
     * Each call replaces any job in progress, so drawing done before it is lost.
     */
    public void startjob(int Height, int Gap, int offset) {
        mDraw = new printdraw();
        mDraw.startjob(Height, Gap, offset);
    }

    public static void startjob(int Height, int Gap) {
        mDraw = new printdraw();
        mDraw.startjob(Height, Gap);
    }

    /**
     * Returns false when no job was started, otherwise the job's own commit result.
     */
    public boolean commitjob() {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            result = mDraw.commitjob();
        }
        return result;
    }

    public static boolean setTextsize(float psize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.setTextsize(psize);
        }
        return result;
    }

    /**
     * Returns 0.0 when no job exists, which cannot be told apart from a real size of zero.
     */
    public static float getTextsize() {
        float psize = 0.0f;
        if (mDraw == null) {
            psize = 0.0f;
        } else {
            psize = mDraw.getTextsize();
        }
        return psize;
    }

    public static boolean loadText(String text, int px, int py, int pwidth, int pheight) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawText(text, px, py, pwidth, pheight);
        }
        return result;
    }

    public static boolean loadText(String text, int px, int py, int pwidth, int pheight, float textSize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawText(text, px, py, pwidth, pheight, textSize);
        }
        return result;
    }

    public static boolean loadText(String text, int px, int py, int pwidth, int pheight, int rotate) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawText(text, px, py, pwidth, pheight, rotate);
        }
        return result;
    }

    public boolean loadText(String text, int px, int py, int pwidth, int pheight, float textSize, int rotate) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawText(text, px, py, pwidth, pheight, textSize, rotate);
        }
        return result;
    }

    /**
     * The code type is passed to drawbarcode as the last argument, after the geometry.
     */
    public static boolean loadbarcode(String text, int codetype, int px, int py, int pwidth, int pheigh) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawbarcode(text, px, py, pwidth, pheigh, codetype);
        }
        return result;
    }

    public static boolean loadbarcode(String text, int codetype, int px, int py, int pwidth, int pheight, int rotate) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawbarcode(text, px, py, pwidth, pheight, codetype, rotate);
        }
        return result;
    }

    /**
     * The text size and the bitmap's width and height are all divided by 12.5 for EAN13, while the
     * image is placed at the full pwidth and pheight; for example pwidth 500 and pheight 250 give
     * a 40 by 20 barcode bitmap.
     */
    public boolean drawEAN13C(String text, String textext, int px, int py, int pwidth, int pheight, int ptextsize) {
        boolean bRet = true;
        if (mDraw == null)
            bRet = false;
        else {
            try {
                EAN13 mEAN13 = new EAN13();
                mEAN13.setData(text, textext, (int) (ptextsize / 12.5));

                Bitmap tbmp = mEAN13.getBitmap((int) (pwidth / 12.5), (int) (pheight / 12.5));
                mDraw.drawimage(tbmp, px, py, pwidth, pheight);
            } catch (Exception e) {
                e.printStackTrace();
                bRet = false;
            }
        }

        return bRet;
    }

    public boolean loadqrcode(String text, int px, int py, int pwidth) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawqrcode(text, px, py, pwidth);
        }
        return result;
    }

    public static boolean setLinesize(float psize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.setLinesize(psize);
        }
        return result;
    }

    public static float getLinesize() {
        float psize = 0.0f;
        if (mDraw == null) {
            psize = 0.0f;
        } else {
            psize = mDraw.getLinesize();
        }
        return psize;
    }

    public static boolean loadline(int xStart, int yStart, int xStop, int yStop, int drawWhite) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawline(xStart, yStart, xStop, yStop, drawWhite);
        }
        return result;
    }

    public static boolean loadline(int xStart, int yStart, int xStop, int yStop, int drawWhite, float linesize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawline(xStart, yStart, xStop, yStop, drawWhite, linesize);
        }
        return result;
    }

    public static boolean loadline(int xStart, int yStart, int xStop, int yStop, int fillBlack, int drawWhite) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawline(xStart, yStart, xStop, yStop, fillBlack, drawWhite);
        }
        return result;
    }


    /**
     * linesize is passed before fillBlack and drawWhite, in a different argument order from this
     * method's own parameters.
     */
    public static boolean loadline(int xStart, int yStart, int xStop, int yStop, int fillBlack, int drawWhite, float linesize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawline(xStart, yStart, xStop, yStop, linesize, fillBlack, drawWhite);
        }
        return result;
    }


    public static boolean loadcircular(int px, int py, int pdiameter, int drawWhite) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawcircular(px, py, pdiameter, drawWhite);
        }
        return result;
    }

    public static boolean loadcircular(int px, int py, int pdiameter, int drawWhite, float linesize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawcircular(px, py, pdiameter, drawWhite, linesize);
        }
        return result;
    }

    public static boolean loadellipse(int px, int py, int pwidth, int pheight, int drawWhite) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawellipse(px, py, pwidth, pheight, drawWhite);
        }
        return result;
    }

    public static boolean loadellipse(int px, int py, int pwidth, int pheight, int drawWhite, float linesize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawellipse(px, py, pwidth, pheight, drawWhite, linesize);
        }
        return result;
    }

    /**
     * Height is passed before width, matching this method's parameter order.
     */
    public static boolean loadrectangle(int xStart, int yStart, int pheight, int pwidth, int rotate, int drawWhite) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawrectangle(xStart, yStart, pheight, pwidth, rotate, drawWhite);
        }
        return result;
    }

    public static boolean loadrectangle(int xStart, int yStart, int pheight, int pwidth, int rotate, int drawWhite, float linesize) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawrectangle(xStart, yStart, pheight, pwidth, rotate, drawWhite, linesize);
        }
        return result;
    }


    public static boolean loadimage(Bitmap bmp, int px, int py, int pwidth, int pheight) {
        boolean result = true;
        if (mDraw == null) {
            result = false;
        } else {
            mDraw.drawimage(bmp, px, py, pwidth, pheight);
        }
        return result;
    }

    /**
     * Returns null when no job has been started.
     */
    public static Bitmap getprintbitmap() {
        Bitmap result = null;
        if (mDraw == null) {
            result = null;
        } else {
            result = mDraw.getprintbitmap();
        }
        return result;
    }


    /**
     * Static alignment values shared by every instance; the setters only change them for 0, 1 or
     * 2.
     */
    public static int Horizontal = 0;
    public static int Vertical = 0;

    /**
     * Values other than 0, 1 or 2 are ignored and leave the previous alignment in place.
     */
    public void setItemHorizontalAlignment(int pHorizontal) {
        switch (pHorizontal) {
            case 0:
                Horizontal = 0;
                break;
            case 1:
                Horizontal = 1;
                break;
            case 2:
                Horizontal = 2;
                break;
        }
    }

    public static int getItemHorizontalAlignment() {
        return Horizontal;
    }

    /**
     * Same rule as the horizontal setter: only 0, 1 or 2 change the stored value.
     */
    public void setItemVerticalAlignment(int pVertical) {
        switch (pVertical) {
            case 0:
                Vertical = 0;
                break;
            case 1:
                Vertical = 1;
                break;
            case 2:
                Vertical = 2;
                break;
        }
    }

    public static int getItemVerticalAlignment() {
        return Vertical;
    }

    /**
     * Sends the status command only when a receive handler is set and an instance exists; the
     * reply is not read here, unlike getPrinterState.
     */
    public void chkPrinterStatusAsync() {
        if (receiveCallHandler != null && mPrinter != null) {
            mPrinter.sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);
        }
    }

}
