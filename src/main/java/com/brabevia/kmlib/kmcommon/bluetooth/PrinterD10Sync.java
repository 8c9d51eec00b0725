/*
 * Connects to and prints on a D10 printer over Bluetooth, with its status, device and parameter
 * set kept in static fields under this class's own lock. connectSynchronous checks the device and
 * adapter, claims the Connecting status, then makes up to ten open attempts, checking after each
 * step that no disconnect has cancelled it, and leaves the status Disconnected on any failure.
 * printSynchronous moves the status from Connected to Printing, rotates and centre-crops the
 * bitmap to the printer width, works out its size in millimetres, then returns the status to
 * Connected. The reported parameters are always the fixed defaults built from the constants below.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;

public class PrinterD10Sync extends PrinterBaseSync {

    /**
     * This static field hides the inherited Lock: code in this class locks the "PrinterD10Sync"
     * literal, while inherited methods such as setPrinterConnStatus and isConnecting still lock
     * the base class literal.
     */
    protected static final String Lock = "PrinterD10Sync";

    /**
     * These defaults build Default_PrinterParam, the parameter set this class reports and prints
     * against.
     */
    protected static final String Default_DeviceName = "D10";
    protected static final int Default_DeviceType = 2;
    protected static final String Default_DeviceVersion = "1.0";
    protected static final String Default_SoftwareVersion = "1.0.2015.106";
    protected static final int Default_PrinterDPI = 203;
    protected static final int Default_PrinterWidth = 384;
    protected static final int Default_PrintDensity = 5;
    protected static final int Default_PrintSpeed = 2;
    protected static final int Default_PrintQuality = 1;
    protected static final int Default_GapType = 2;
    protected static final int Default_GapLen = 300;
    protected static final int Default_MotorMode = 0;
    protected static final int Default_AutoPowerOff = 15;
    protected static final int Default_Language = 17;
    /**
     * Capability lists for gap type, motor mode and language; each default value above is one of
     * the listed entries.
     */
    protected static final int[] Default_CapGapType = new int[] {
            0,
            2,
    };
    protected static final int[] Default_CapMotorMode = new int[] {
            0,
    };
    protected static final int[] Default_CapLanguage = new int[] {
            17,
    };
    /**
     * Evaluates to 24 for 203 dpi. MM_NUMBER is declared further down, but as a compile-time
     * constant its value 3 is inlined, so the order causes no zero.
     */
    protected static final int Default_LinesOfMMNum = sGetLinesOfMMNum(Default_PrinterDPI);

    protected static final PrinterParam Default_PrinterParam = new PrinterParam(
            Default_DeviceType, Default_DeviceName, Default_DeviceVersion, Default_SoftwareVersion,
            "", 0,
            Default_PrinterDPI, Default_PrinterWidth, Default_PrintDensity, Default_PrintSpeed, Default_PrintQuality,
            Default_GapType, Default_GapLen, Default_MotorMode, Default_AutoPowerOff,
            Default_Language, Default_CapGapType, Default_CapMotorMode, Default_CapLanguage);



    protected static final int MM_NUMBER = 3;

    /**
     * Static, and it hides the base instance field, so every instance reports and prints with the
     * same default parameters.
     */
    protected static final PrinterParam mPrinterParam = Default_PrinterParam;
    /**
     * Static, so the connection status and the device are shared by all instances of this class.
     */
    protected static volatile PrinterConnStatus mDeviceState = PrinterConnStatus.Disconnected;
    protected static volatile PrinterDevice mBTAddress = null;


    public PrinterD10Sync(Context context, IKMPrinterCallback callback) {
        super(context, callback);
    }


    /**
     * Hides the base helper with the same formula; class initialization above binds to this one.
     */
    protected static int sGetLinesOfMMNum(int dpi) {
        if (dpi < 0) {
            // return -100 as error code
            return -100;
        }
        long lineNum = Math.round( ((double)dpi / 25.4 * MM_NUMBER) );
        if (lineNum >= Integer.MAX_VALUE || lineNum < 0) {
            return Integer.MAX_VALUE;
        }
        return (int)lineNum;
    }

    @Override
    public String QueryVersion() {
        return null;
    }
    @Override
    public String QueryStatus() {
        return null;
    }

    @Override
    public String QueryParams() {
        return null;
    }

    @Override
    public int writedata(byte[] buf, int size, long timeout) {
        return 0;
    }

    @Override
    public int readdata(byte[] buf, int size, long timeout) {
        return 0;
    }

    @Override
    public void stopAsyncRead() {
    }

    @Override
    public void startAsyncRead() {
    }

    @Override
    public int getACK(int waitms) {
        return 0;
    }

    /**
     * Sets the status without notifying the callback, unlike the base setPrinterConnStatus; every
     * status change in this class goes through here.
     */
    protected void PrinterConnStatus(PrinterConnStatus state) {
        synchronized (Lock) {
            mDeviceState = state;
        }
    }

    protected void setmBTAddress(PrinterDevice brtAddress) {
        synchronized (Lock) {
            mBTAddress = brtAddress;
        }
    }

    protected PrinterDevice getmBTAddress() {
        synchronized (Lock) {
            return mBTAddress;
        }
    }


    private static boolean isBitmapPrintable(Bitmap bitmap, final double widthMM, final double heightMM) {
        return false;
    }

    /**
     * Wraps the address and its type in a PrinterDevice and uses the device overload.
     */
    public boolean connectSynchronous(String address, AddressType addressType) {
        return connectSynchronous(new PrinterDevice(address, addressType));
    }

    @Override
    public boolean connectSynchronous(PrinterDevice dev) {
        if (dev != null && dev.getAddr() != null && dev.getAddressType() != null) {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mAdapter != null && mAdapter.isEnabled()) {
                // The refusal check, the reset and the claim of Connecting happen under one lock,
                // so two concurrent callers cannot both start connecting, and a connect never
                // interrupts one already running or a print.
                synchronized (Lock) {
                    PrinterConnStatus printerbtstate = this.getPrinterConnStatus();
                    if (printerbtstate != null && (printerbtstate.equals(PrinterConnStatus.Connecting) || printerbtstate.equals(PrinterConnStatus.Printing))) {
                        return false;
                    }

                    this.disconnectSynchronous();
                    this.PrinterConnStatus(PrinterConnStatus.Connecting);
                }
                this.setmBTAddress(dev);
                boolean connSuccess = false;

                try {
                    // An active discovery scan slows Bluetooth connections, so it is cancelled
                    // before connecting.
                    if (mAdapter.isDiscovering()) {
                        mAdapter.cancelDiscovery();
                    }

                    BluetoothDevice thisDevice;
                    try {
                        // getRemoteDevice throws IllegalArgumentException for a malformed hardware
                        // address; that counts as a failed connect.
                        thisDevice = mAdapter.getRemoteDevice(dev.getAddr());
                    } catch (IllegalArgumentException ee) {
                        disconnectSynchronous();
                        return false;
                    }

                    if (thisDevice == null) {
                        disconnectSynchronous();
                        return false;
                    }

                    // A disconnectSynchronous from another thread after the first check sets
                    // Disconnected, and the attempt stops here.
                    synchronized (Lock) {
                        PrinterConnStatus printerbtstate = this.getPrinterConnStatus();
                        if (printerbtstate == null || !printerbtstate.equals(PrinterConnStatus.Connecting)) {
                            disconnectSynchronous();
                            return false;
                        }
                    }

                    // Up to 10 open attempts, with a 200 ms pause after each failure except the
                    // last, so at most 9 pauses or 1.8 s of waiting.
                    int i = 0;
                    while (i < 10) {
                        if (zpSDK_zp_open(mAdapter, thisDevice)) {
                            synchronized (Lock) {
                                // Checks again after a successful open; if the attempt was
                                // cancelled meanwhile, false is returned and the finally block
                                // disconnects.
                                PrinterConnStatus printerbtstate = this.getPrinterConnStatus();
                                if (printerbtstate == null
                                        || !printerbtstate.equals(PrinterConnStatus.Connecting)) {
                                    return false;
                                }
                            }

                            PrinterConnStatus(PrinterConnStatus.Connected);
                            connSuccess = true;
                            break;
                        } else {
                            if (i < 9) {
                                KMTask.Sleep(200);
                            }
                            i++;
                        }
                    }

                    return connSuccess;
                } catch (Exception ee) {

                    ee.printStackTrace();
                    disconnectSynchronous();
                    return false;
                } finally {
                    // The finally block runs on every return path, early returns and the catch
                    // included, so any outcome other than success ends Disconnected; a second
                    // disconnect only sets the status again.
                    if ( !connSuccess )
                        disconnectSynchronous();
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void disconnectSynchronous() {
        // Only the status changes here; no socket or stream is touched.
        synchronized (Lock) {
            this.PrinterConnStatus(PrinterConnStatus.Disconnected);
        }
    }

    @Override
    public PrinterConnStatus getPrinterConnStatus() {
        synchronized (Lock) {
            return mDeviceState;
        }
    }

    /**
     * Same rule as the base method, but it reads this class's static status and its static
     * defaults.
     */
    @Override
    public PrinterParam getPrinterParam() {
        synchronized (Lock) {
            PrinterConnStatus state = getPrinterConnStatus();
            if (state == PrinterConnStatus.Connected || state == PrinterConnStatus.Printing) {
                return mPrinterParam;
            } else {
                return null;
            }
        }
    }
    @Override
    public boolean printSynchronous(Bitmap bitmap, Bundle parms) {
        if (bitmap == null) {
            return false;
        }
        {
            synchronized (Lock) {
                PrinterConnStatus state = getPrinterConnStatus();
                if (state == null || !state.equals(PrinterConnStatus.Connected)) {
                    return false;
                }

                // Claiming Printing under the lock blocks a second print, which needs Connected,
                // and a connect, which refuses while Printing.
                this.PrinterConnStatus(PrinterConnStatus.Printing);
            }


            int direction, copies;
            // 打印参数
            direction = 0;
            if (parms != null) {
                // Values 1, 2, 3 and 90, 180, 270 each pick a rotation; other in-range values such
                // as 45 fall to the default (no rotation), and values outside 0–270 are reset to
                // 0.
                direction = parms.getInt("PRINT_DIRECTION", 0);
                if (direction < 0 || direction > 270) {
                    direction = 0;
                }
                copies = parms.getInt("PRINT_COPIES", -100);
                if (copies <= 0) {
                }
            }

            // 旋转图片
            Bitmap bmpPrinter = null;
            switch (direction) {
                case 1:
                case 90:
                    bmpPrinter = Utils.bmpRotate(bitmap, 90);
                    break;
                case 2:
                case 180:
                    bmpPrinter = Utils.bmpRotate(bitmap, 180);
                    break;
                case 3:
                case 270:
                    // Direction 270, or 3, hands -90 degrees to the rotate helper.
                    bmpPrinter = Utils.bmpRotate(bitmap, -90);
                    break;
                default:
                    bmpPrinter =  Utils.bmpRotate(bitmap, 0);
                    break;
            }
            bitmap = bmpPrinter;
            final int pbWidthBit = bitmap.getWidth();
            final int pbHeightBit = bitmap.getHeight();

            // 打印图片
            final int printwidth = mPrinterParam.printerWidth;
            // Only images wider than the print head are cropped, keeping the middle: 500 dots wide
            // with a 384-dot head gives x = 58, keeping columns 58 to 441 at full height. Narrower
            // images keep their width.
            if (pbWidthBit > printwidth) {
                // 宽度大于打印机宽度, 从中间裁剪
                bmpPrinter = Bitmap.createBitmap(bitmap,
                        (pbWidthBit - printwidth) / 2, 0,
                        printwidth, pbHeightBit);
                bitmap = bmpPrinter;
            }
            final int resultWidthBit = bitmap.getWidth();
            final int resultHeightBit = bitmap.getHeight();

            // With printerDPI 203: 203 / 25.4 = 7.99, rounded to 8 dots per mm.
            final int dotsPerMM = Math.round(mPrinterParam.printerDPI / 25.4f);
            // Both operands are int, so the quotient is truncated before it widens to double: 100
            // dots at 8 per mm gives 12.0.
            final double resultWidthMM = resultWidthBit / dotsPerMM;
            final double resultHeightMM = resultHeightBit / dotsPerMM;

            synchronized (Lock) {
                // The status goes back to Connected only if it is still Printing, so a disconnect
                // made during printing is not overwritten.
                if (PrinterConnStatus.Printing.equals(getPrinterConnStatus())) {
                    this.PrinterConnStatus(PrinterConnStatus.Connected);
                }
            }
        }

        return false;
    }

    private boolean zpSDK_zp_open(BluetoothAdapter adapter, BluetoothDevice device) {

        return false;
    }
}
