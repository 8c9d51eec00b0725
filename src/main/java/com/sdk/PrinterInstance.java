/*
 * Drives one printer connection shared by the whole process. It turns text, drawing, barcode,
 * image and status calls into command bytes or command text and writes them to a Bluetooth, USB,
 * Wi-Fi or serial port. The getPrinterInstance factories build one instance and store its port in
 * a static field; openConnection must then open that port, and closeConnection closes it and
 * clears the instance so the next factory call starts afresh. The text and drawing command methods
 * pass through printText, which encodes a string with the chosen charset, into sendBytesData,
 * which writes in 512-byte packets and obeys the static stop and pause flags. The TSPL methods
 * check coordinates against paperWidthTSPL and paperHeightTSPL before sending and turn the send
 * codes -1 and -3 into exceptions. For Bluetooth, a background thread also reads replies and
 * forwards them to a callback Handler.
 */
package com.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.brabevia.kmlib.kmcommon.device.WiFiPort;
import com.brabevia.kmlib.kmcommon.utils.Barcode;
import com.brabevia.kmlib.kmcommon.utils.TXT2;
import com.brabevia.kmlib.kmcommon.utils.Table;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmcommon.utils.XLog;
import com.brabevia.kmlib.renvivelSync.LabelPrint;
import com.brabevia.kmlib.renvivelSync.LabelPrint.FontSize;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.LablePaperType;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PAlign;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PBarcodeType;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PRotate;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.TwoDarCodeType;
import com.sdk.bluetooth.BluetoothPort;
import com.sdk.exception.ParameterErrorException;
import com.sdk.exception.PrinterPortNullException;
import com.sdk.exception.ReadException;
import com.sdk.exception.WriteException;
import com.sdk.serial.SerialPort;
import com.sdk.usb.USBPort;
import com.sdk.utils.PrintUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Every instance shares the static port, so the last constructor to run decides which transport
 * all send, read and status methods use.
 */
public class PrinterInstance {
    /**
     * The singleton that each getPrinterInstance overload returns. A failed openConnection and
     * closeConnection both set it back to null, so the next factory call builds a new instance.
     * The PrintUtils wrappers near the end refuse to act while it is null.
     */
    public static PrinterInstance mPrinter = null;
    private static final String TAG = "PrinterInstance";
    /**
     * The transport is static, so a new instance replaces the port for all callers. It is null
     * when the serial constructor failed. Send and read then return -1, openConnection returns
     * false, and closeConnection only logs.
     */
    private static BasePrinterPort myPrinterPort;

    /**
     * The background reader thread. Its loop keeps running only while this field still points to
     * that same thread, so closeConnection setting it to null ends the loop at its next check. A
     * later checkReceiveData can then start a fresh thread.
     */
    static volatile Thread thread;
    /**
     * The Bluetooth factories store their mode here; the three-argument overload resets it to 0 on
     * every call, even when it returns the existing instance.
     */
    static int dataMode = 0;
    /**
     * Checked after each packet in sendBytesData and sendBytesData2. When true, those methods
     * return -3 and leave the remaining packets unsent. It is volatile so another thread can set
     * it while a send is running.
     */
    public static volatile boolean isstopwritedata = false;
    /**
     * While true, the send loops wait between packets and re-check the stop flag on each turn. The
     * wait has no sleep, so the sending thread stays busy until the flag is cleared.
     */
    public static volatile boolean ispausewritedata = false;
    /**
     * Destination of the reader thread's Messages. While it is null, the reader loop skips reading
     * entirely, which leaves replies for the synchronous status methods. getT20PrinterState clears
     * it for that reason.
     */
    public static Handler receiveCallHandler = null;

    public static byte[] receiveData = null;
    public static byte[] data2 = new byte[10];
    public static int len2 = 0;
    public static int times2 = 0;
    /**
     * Encoding printText uses to turn strings into bytes. While it holds the empty string,
     * printText uses the platform default charset instead.
     */
    private String charsetName = "";

    /**
     * Picks the print path in printBitmap: PrintUtils label printing when false, KMT10Printer when
     * true. The Bluetooth factories set it from the device name on every call.
     */
    private boolean bUsingT10 = false;

    /**
     * Paper width in dots.
     */
    int paperWidth = 576;
    /**
     * Line width remembered by drawBorder and drawBorderTSPL. The area drawText variants subtract
     * it from the right edge so wrapped text stays inside a previously drawn box.
     */
    int mLineWidth = 0;

    /**
     * Page bounds in dots for every TSPL parameter check. pageSetupTSPL changes the width to 448,
     * 640 or 800; the height stays at 1500 unless set elsewhere.
     */
    int paperWidthTSPL = 440;
    int paperHeightTSPL = 1500;
    private int MAX_WIDTH_DOT = 384;

    /**
     * Creates the instance only on the first call. Later calls keep the existing port even when a
     * different device is passed, but still overwrite dataMode and bUsingT10 using the new
     * device's name. Being synchronized keeps two threads from building two instances.
     */
    public static synchronized PrinterInstance getPrinterInstance(BluetoothDevice bthDevice, Handler handler, Handler callback) {
        dataMode = 0;
        if (mPrinter == null) {
            mPrinter = new PrinterInstance(bthDevice, handler, callback);
        }
        String devname = bthDevice.getName();
        mPrinter.bUsingT10 = devname.contains("");
        return mPrinter;
    }

    /**
     * Same as the three-argument Bluetooth factory, except that the caller chooses dataMode
     * instead of it being reset to 0.
     */
    public static synchronized PrinterInstance getPrinterInstance(BluetoothDevice bthDevice, Handler handler,
                                                                  int mode, Handler callback) {
        dataMode = mode;
        if (mPrinter == null) {
            mPrinter = new PrinterInstance(bthDevice, handler,callback);
        }
        String devname = bthDevice.getName();
        mPrinter.bUsingT10 = devname.contains("");
        return mPrinter;
    }

    /**
     * USB factory. It registers no callback handler and starts no reader thread, so replies are
     * seen only through the synchronous read and status methods.
     */
    public static synchronized PrinterInstance getPrinterInstance(Context context, UsbDevice usbDevice, Handler handler) {
        if (mPrinter == null) {
            mPrinter = new PrinterInstance(context, usbDevice, handler);
        }
        return mPrinter;
    }

    /**
     * for wifi
     */
    public static synchronized PrinterInstance getPrinterInstance(String ipAddress, int portNumber, Handler handler) {
        if (mPrinter == null) {
            mPrinter = new PrinterInstance(ipAddress, portNumber, handler);
        }
        return mPrinter;
    }

    /**
     * for serial
     */
    public static synchronized PrinterInstance getPrinterInstance(File device, int baudrate, int flags, Handler handler) {
        if (mPrinter == null) {
            mPrinter = new PrinterInstance(device, baudrate, flags, handler);
        }
        return mPrinter;
    }

    /**
     * BluetoothPort Handler
     *
     * @param bthDevice
     * @param handler
     */
    private PrinterInstance(BluetoothDevice bthDevice, Handler handler, Handler callback) {
        myPrinterPort = new BluetoothPort(bthDevice, handler);
        receiveCallHandler = callback;
        checkReceiveData();
    }

    /**
     * USB Handler
     *
     * @param context
     * @param usbDevice
     * @param handler
     */
    private PrinterInstance(Context context, UsbDevice usbDevice, Handler handler) {
        myPrinterPort = new USBPort(context, usbDevice, handler);
    }

    /**
     * Serial Handler
     */
    public PrinterInstance(File device, int baudrate, int flags, Handler handler) {
        try {
            myPrinterPort = new SerialPort(device, baudrate, flags, handler);
        } catch (
                Exception e) {
            // No port is left from an earlier instance: openConnection then fails and drops this instance.
            myPrinterPort = null;
            e.printStackTrace();
        }
    }

    /**
     * WiFiPort Handler
     *
     * @param ipAddress
     * @param portNumber
     * @param handler
     */
    private PrinterInstance(String ipAddress, int portNumber, Handler handler) {
        // Replaces the shared static port with a Wi-Fi port for the given address and TCP port
        // number.
        myPrinterPort = new WiFiPort(ipAddress, portNumber, handler);
    }

    /**
     * Starts the reader thread only if none is running. Each pass reads up to 10 bytes, and every
     * positive read becomes one Message whose bundle carries the whole buffer under "result".
     * Replies starting 0x1E are decoded: 0x01 gives what 1 with the third byte as arg1, and 0x02
     * gives what 2 with a T20PrinterSate ordinal. For example, 1E 02 01 yields what 2 and arg1
     * NoPaper.ordinal(), which is 1.
     */
    void checkReceiveData() {

        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Comparing with the current thread lets closeConnection, or a replacement
                    // thread, end this loop without interrupting it.
                    while (thread == Thread.currentThread()) {
                        // With no handler the loop does not read, so bytes stay in the port for
                        // getT20PrinterState and the other status methods.
                        if (receiveCallHandler == null) {
                            Log.d("","");
                        } else {
                            try {
                                int rsv = 0;
                                // A fresh buffer each pass keeps the array already handed to a
                                // Bundle from being overwritten by the next read.
                                byte[] buffer =new byte[10];

                                rsv = PrinterInstance.this.read(buffer);
                                if (rsv > 0) {
                                    if (receiveCallHandler != null) {
                                        Message msg = new Message();
                                        Bundle b = new Bundle();
                                        // The full 10-byte buffer is sent, including bytes past
                                        // the count that read returned; receivers see zeros there.
                                        b.putByteArray("result", buffer);

                                        if (buffer[0] == 0x1E) {
                                            switch (buffer[1]) {
                                                case 0x01: {
                                                    msg.what = 1;
                                                    // arg1 receives the signed byte, so third-byte
                                                    // values from 0x80 upward arrive as negative
                                                    // numbers.
                                                    msg.arg1 = buffer[2];
                                                }
                                                break;
                                                case 0x02: {
                                                    msg.what = 2;
                                                    switch (buffer[2]) {
                                                        case 0x00: {
                                                            msg.arg1 = T20PrinterSate.IsOK.ordinal();
                                                        }
                                                        break;
                                                        case 0x01: {
                                                            msg.arg1 = T20PrinterSate.NoPaper.ordinal();
                                                        }
                                                        break;
                                                        case 0x02: {
                                                            msg.arg1 = T20PrinterSate.Fail.ordinal();
                                                        }
                                                        break;
                                                        case 0x04: {
                                                            msg.arg1 = T20PrinterSate.CoverOpened.ordinal();
                                                        }
                                                        break;
                                                        case 0x05: {
                                                            msg.arg1 = T20PrinterSate.HeadOpened.ordinal();
                                                        }
                                                        break;
                                                        // Third-byte values not listed, such as 0x03, are
                                                        // reported as Other.
                                                        default: {
                                                            msg.arg1 = T20PrinterSate.Other.ordinal();
                                                        }
                                                        break;
                                                    }
                                                }
                                                break;
                                                // Any other second byte after 0x1E is also reported
                                                // as what 2 with Other.
                                                default: {
                                                    msg.what = 2;
                                                    msg.arg1 = T20PrinterSate.Other.ordinal();
                                                }
                                                break;
                                            }
                                        }
                                        // The Message is sent for every positive read. When the
                                        // first byte is not 0x1E, what and arg1 stay 0 and only
                                        // the bundle carries data.
                                        receiveCallHandler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Only acts when a callback handler is set. Any reply then arrives as a Message from the
     * reader thread rather than as a return value.
     */
    public void chkPrinterStatus() {
        if (receiveCallHandler != null) {
            mPrinter.sendBytesData(new byte[]{});
        }
    }

    /**
     * The ordinal of each constant is what the reader thread puts into arg1, so reordering
     * constants changes the numbers that receivers see. toString returns the stored description.
     */
    public enum T20PrinterSate {
        IsOK(""), NoPaper(""), CoverOpened("打印头未锁定"), HeadOpened("打印头未锁定"), Other("打印机其他异常"), Fail(""), Success(""), StateCodeError(""), IsPrintSuccess("");
        private String desp;

        private T20PrinterSate(String desp) {
            this.desp = desp;
        }

        @Override
        public String toString() {
            return this.desp;
        }
    }

    /**
     * Clears the callback handler so the reader thread stops consuming replies, then polls read
     * until it gets a reply starting 0x1E or more than millsTimeOut milliseconds pass. The handler
     * is not restored, so Message delivery stays off until a new Bluetooth instance sets it again.
     * Without an instance it returns Fail at once.
     */
    public T20PrinterSate getT20PrinterState(int millsTimeOut) {

        receiveCallHandler = null;

        if (mPrinter != null) {
            long before = System.currentTimeMillis();

            mPrinter.sendBytesData(new byte[]{});
            byte[] buffer;
            // The loop does not sleep between reads, so it polls for the whole timeout. After a
            // timeout the buffer holds whatever the last read left.
            do {
                buffer = new byte[10];
                int read = read(buffer);
                if (read > 0)
                    if ((buffer[0]) == 0x1E)
                        break;
                long now = System.currentTimeMillis();
                if (now - before> millsTimeOut) {
                    break;
                }
            } while (true);


            // Decoding of a 1E 02 reply: third byte 01 gives NoPaper and 04 gives CoverOpened. Any
            // other positive value, for example 02 or 05, gives Other, and 00 gives IsOK. A
            // negative byte (0x80 and up) matches no branch and gives Fail, as does a reply of any
            // other shape.
            if (buffer[0] == 0x1E && buffer[1] == 0x02) {
                if (buffer[2] == 0x01) {
                    return T20PrinterSate.NoPaper;
                } else if (buffer[2] == 0x04) {
                    return T20PrinterSate.CoverOpened;
                } else if (buffer[2] > 0) {
                    return T20PrinterSate.Other;
                } else if (buffer[2] == 0x00) {
                    return T20PrinterSate.IsOK;
                }
            }
            return T20PrinterSate.Fail;
        }
        return T20PrinterSate.Fail;
    }

    /**
     * Static access to the shared port, which stays set even after closeConnection.
     */
    public static BasePrinterPort getConnectDevice() {
        return myPrinterPort;
    }

    /**
     * open a connection
     *
     * @return true if the port was opened
     */
    public boolean openConnection() {
        boolean isConnected = false;
        if (null == myPrinterPort) {
            XLog.e("printer", "no do_init the printer and myPrinterPort is null");
            isConnected = false;
            mPrinter = null;
        } else {
            isConnected = myPrinterPort.open();
            if (!isConnected) {
                mPrinter = null;
            }
        }
        return isConnected;
    }

    /**
     * close the connection
     */
    public void closeConnection() {
        if (null == myPrinterPort) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            myPrinterPort.close();
        }
        thread = null;
        mPrinter = null;
    }

    /**
     * Packs the list items into packets of at most 512 bytes without splitting an item, then
     * writes them with a 20 ms pause after each. For example, items of 300, 300 and 100 bytes give
     * packets of 300 and 400 bytes. It returns the number of items on success, -1 with no port, -2
     * for an empty list, and -3 when stopped. Port write results are not checked here.
     */
    public int sendBytesData2(ArrayList<byte[]> srcData) {
        int result = -3;
        if (null == myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            result = -1;
        } else if (null == srcData || srcData.size() == 0) {
            XLog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
            result = -2;
        } else {
            // Pack the pieces into chunks of at most 512 bytes
            ArrayList<byte[]> sendData = new ArrayList<>();
            int packSize = 512;
            int send = 0;
            byte[] cmd = new byte[0];
            for (byte[] d : srcData) {
                // An item that would push the current packet past 512 bytes closes that packet
                // first. An item longer than 512 bytes therefore travels as its own oversized
                // packet.
                if (d.length + send > packSize) {
                    sendData.add(cmd);
                    cmd = new byte[0];
                    send = 0;
                }
                send += d.length;
                byte[] joined = new byte[cmd.length + d.length];
                System.arraycopy(cmd, 0, joined, 0, cmd.length);
                System.arraycopy(d, 0, joined, cmd.length, d.length);
                cmd = joined;
            }
            // The last packet is added here because the loop only flushes when the next item does
            // not fit.
            if (cmd.length > 0) {
                sendData.add(cmd);
            }
            int seq = 0;
            for (byte[] d : sendData) {
                myPrinterPort.write(d);
                TXT2.writeTxt("" + (seq + 1) + "" + sendData.size());
                seq++;

                try {
                    // The 20 ms pause after each packet spaces writes for the printer; removing it
                    // sends packets back to back.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stopping is checked only after a packet is written, so at least the first packet
                // always goes out.
                if(isstopwritedata){
                    return -3;
                }
                // Wait while paused, unless stopped
                while (true) {
                    if (!ispausewritedata) {
                        break;
                    }
                    if(isstopwritedata){
                        return -3;
                    }
                }
            }
            result = srcData.size();
            return result;
        }
        return result;
    }

    /**
     * Writes full 512-byte packets with a 20 ms pause after each, then the remainder. For 1300
     * bytes, num is 2: bytes 0–511 and 512–1023 go as packets, and the last 276 bytes go in temp.
     * It returns the byte count on success, -1 with no port, -2 for null or empty data, and -3
     * when stopped or when the final write reports failure.
     */
    public int sendBytesData(byte[] srcData) {
        int result = -3;
        if (null == myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            result = -1;
        } else if (null == srcData || srcData.length == 0) {
            XLog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
            result = -2;
        } else {
            Log.d("","");
            int packetSize = 512;
            int num = srcData.length / packetSize;
            // One packet array is reused for every full packet; each copy overwrites the previous
            // contents.
            byte[] pack = new byte[packetSize];
            // The remainder size is length minus 512 times num. For an exact multiple such as 1024
            // it is 0, and the final write is of an empty array.
            byte[] temp = new byte[srcData.length - packetSize * num];
            if (num >= 1) {

                for (int i = 0; i <= num - 1; i++) {
                    System.arraycopy(srcData, i * packetSize, pack, 0, packetSize);
                    // Results of the full-packet writes are not checked; only the remainder write,
                    // or the single write for short data, can produce -3.
                    myPrinterPort.write(pack);

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isstopwritedata){
                        return -3;
                    }
                    // Wait while paused, unless stopped
                    while (true) {
                        if (!ispausewritedata) {
                            break;
                        }
                        if(isstopwritedata){
                            return -3;
                        }
                    }
                }
                System.arraycopy(srcData, num * packetSize, temp, 0, srcData.length - packetSize * num);
                if (myPrinterPort.write(temp) < 0) {
                    return -3;
                }
            } else {
                if (myPrinterPort.write(srcData) < 0) {
                    return -3;
                }
            }
            result = srcData.length;
        }
        return result;
    }


    /**
     * Thin guard around the port's read: -1 with no port, -2 for a null or empty buffer, otherwise
     * the port's own count. Both the reader thread and the synchronous status methods call it on
     * the same port.
     */
    public int read(byte[] buffer) {
        int result = -1;
        if (null == myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            result = -1;
        } else if (null == buffer || buffer.length == 0) {
            XLog.e(TAG, "buffer is null");
            result = -2;
        } else {
            result = myPrinterPort.read(buffer);
        }
        return result;
    }

    /**
     * printText
     *
     * @param text
     * @return
     */
    public int printText(String text) {
        byte[] data = null;
        try {
            if (charsetName != "") {
                data = text.getBytes(charsetName);
            } else {
                data = text.getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int result = sendBytesData(data);
        return result;
    }

    /**
     * printImage
     *
     * @param bitmap
     * @param alignType
     * @param gradation
     * @param compressed , if true print image compression
     */
    public void printImage(Bitmap bitmap, PAlign alignType, int gradation, boolean compressed) {
        if (compressed) {
            sendBytesData(Utils.compressBitmap2PrinterBytes(bitmap, alignType, gradation));
        } else {
            sendBytesData(Utils.bitmap2PrinterBytes(bitmap, alignType, gradation));
        }
    }

    /**
     * Prints a color image converted to gray.
     *
     * @param bitmap
     * @param alignType
     * @param gradation
     * @param compressed , if true print image compression
     */
    public void printColorImg2Gray(Bitmap bitmap, PAlign alignType, int gradation, boolean compressed) {
        sendBytesData(Utils.convertGreyImg(bitmap, alignType, gradation, compressed));
    }

    /**
     * printImageStylus
     *
     * @param bitmap
     * @param dpiStylus
     */
    public void printImageStylus(Bitmap bitmap, int dpiStylus) {
        sendBytesData(Utils.bitmap2PrinterBytes_stylus(bitmap, dpiStylus, 0));
    }

    /**
     * printImageStylus
     *
     * @param bitmap
     * @param dpiStylus
     * @param pointNum
     */
    public void printImageStylus(Bitmap bitmap, int dpiStylus, int pointNum) {
        sendBytesData(Utils.bitmap2PrinterBytes_stylus(bitmap, dpiStylus, pointNum));
    }

    /**
     * Print table. Here is just a single line of text form
     *
     * @param table just set data and align type
     */
    public void printTable(Table table) {
        printText(table.getTableText());
    }

    /**
     * Print barcode
     *
     * @param barcode
     * @return
     */
    public int printBarCode(Barcode barcode) {
        return sendBytesData(barcode.getBarcodeData());
    }

    /**
     * get PaperWidth.
     */
    public int getPaperWidth() {
        return paperWidth;
    }

    /**
     * set PaperWidth.
     *
     * @param paperWidth width in dots
     */
    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    /**
     * Maps the paper type's ordinal to a width: 1 gives 576, 2 gives 724 and 3 gives 384 dots.
     * Ordinal 0 and any others leave the width unchanged. The parameter named paperWidth shadows
     * the field, but setPaperWidth still writes the field. The page command uses pageWidth and
     * pageHeight, not the chosen width.
     */
    public void pageSetup(LablePaperType paperWidth, int pageWidth, int pageHeight) {
        switch (paperWidth.ordinal()) {
            case 1:
                setPaperWidth(576);
                break;
            case 2:
                setPaperWidth(724);
                break;
            case 3:
                setPaperWidth(384);
                break;

            default:
                break;
        }
        printText(LabelPrint.label_set_page(pageWidth, pageHeight, 0));
    }

    /**
     * Clips endX first, using the caller's line width, and only then replaces widths above 5 with
     * 1. For example, with paperWidth 576, lineWidth 8 and endX 575, endX becomes 568 and the line
     * is drawn 1 dot wide.
     */
    public void drawLine(int lineWidth, int startX, int startY, int endX, int endY, boolean isSolidLine) {
        if (endX + lineWidth > paperWidth)
            endX = paperWidth - lineWidth;
        if (lineWidth > 5)
            lineWidth = 1;
        printText(LabelPrint.label_put_lines(lineWidth, startX, startY, endX, endY, isSolidLine));
    }

    /**
     * Clips the right edge the same way as drawLine, then stores the final width in mLineWidth for
     * the area drawText methods. A width of 8 is clipped as 8 but stored and drawn as 1.
     */
    public void drawBorder(int lineWidth, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y) {
        if (bottom_right_x + lineWidth > paperWidth)
            bottom_right_x = paperWidth - lineWidth;
        if (lineWidth > 5)
            lineWidth = 1;
        mLineWidth = lineWidth;
        printText(LabelPrint.label_put_box(lineWidth, top_left_x, top_left_y, bottom_right_x, bottom_right_y));
    }

    /**
     * FontSize turns the enum into the font number and size pair that the text command needs.
     * Underline values outside 0 to 2 become 0, while bold and reverse pass through unchecked.
     */
    public void drawText(int start_x, int start_y, String content, LableFontSize fontSize, PRotate rotate, int bold, int reverse, int underLine) {
        FontSize FS = new FontSize();
        FS.getFontAndSize(fontSize);
        int Font = FS.getFont();
        int Size = FS.getSize();
        int UnderLine;
        if (underLine < 0 || underLine > 2)
            UnderLine = 0;
        else
            UnderLine = underLine;

        printText(LabelPrint.label_put_text(start_x, start_y, content, Font, Size, rotate, bold, UnderLine, reverse));
    }

    public void drawText(int text_start_x, int text_start_y, int text_end_x, int text_end_y, PAlign xAlign, PAlign yAlign, String content, LableFontSize fontSize, int bold, int reverse, int underLine, int deleteline, PRotate rotate) {
        // Keeps the area's right edge at least mLineWidth inside the paper, so text does not
        // overlap a border drawn by drawBorder.
        if (mLineWidth + text_end_x > paperWidth)
            text_end_x = paperWidth - mLineWidth;
        int areaWidth = text_end_x - text_start_x;
        int areaHeigth = text_end_y - text_start_y;
        int fontRealSize = 24;
        // Case n is the n-th size of LableFontSize: case 1 is Size_16.
        switch (fontSize.ordinal() + 1) {
            case 1:
                fontRealSize = 16;
                break;
            case 2:
                fontRealSize = 24;
                break;
            case 3:
                fontRealSize = 32;
                break;
            case 4:
                fontRealSize = 48;
                break;
            case 5:
                fontRealSize = 64;
                break;
            case 6:
                fontRealSize = 72;
                break;
            case 7:
                fontRealSize = 96;
                break;

            default:
                break;
        }
        // The map is keyed 0 to n-1 in line order; get(i) relies on that, and a missing key would
        // throw NullPointerException.
        Map<Integer, String[]> dealContent = Utils.dealContent(content, areaWidth, areaHeigth, fontSize);
        for (int i = 0; i < dealContent.size(); i++) {
            int start_x = 0;
            int start_y = 0;
            if (xAlign == PAlign.CENTER)
                start_x = text_start_x + (areaWidth - Integer.parseInt(dealContent.get(i)[0])) / 2;
            else if (xAlign == PAlign.END)
                start_x = text_start_x + (areaWidth - Integer.parseInt(dealContent.get(i)[0]));
            else
                start_x = text_start_x;
            if (yAlign == PAlign.CENTER)
                start_y = text_start_y + (areaHeigth - dealContent.size() * fontRealSize) / 2;
            else if (yAlign == PAlign.END)
                start_y = text_end_y - dealContent.size() * fontRealSize;
            else
                start_y = text_start_y;
            Log.i(TAG, "area_start_x:" + text_start_x + "area_end_x" + text_end_x + "areaWidth:"
                    + areaWidth + "text_x:" + start_x + "" + Integer.parseInt(dealContent.get(i)[0]));
            int currentLineStartY;
            // Each line after the first gets 3 extra dots per preceding line, so line i sits at
            // start_y plus i times (size + 3).
            if (i == 0)
                currentLineStartY = start_y + i * fontRealSize;
            else
                currentLineStartY = i * fontRealSize + start_y + i * 3;
            String currentLineContent = dealContent.get(i)[1];
            int UnderLine;
            if (underLine < 0 || underLine > 2)
                UnderLine = 0;
            else
                UnderLine = underLine;
            // Each line is drawn with reverse 0; inversion is done once for the whole area below.
            drawText(start_x, currentLineStartY, currentLineContent, fontSize, rotate, bold, 0, UnderLine);
            // The whole area is inverted once, after its last line: each inversion flips what is already drawn.
            if (reverse == 1 && i == dealContent.size() - 1) {
                // This clamp uses a fixed 576 dots rather than paperWidth. The right edge is then
                // pulled in by the border width, and the top moved down by it, so the inverted
                // band stays inside a drawn box.
                if (mLineWidth + text_end_x > 576)
                    text_end_x = 576 - mLineWidth;
                text_end_x = text_end_x - mLineWidth;
                text_start_y = text_start_y + mLineWidth;
                // The band spans from the shifted top to text_end_y, so its height shrinks by
                // mLineWidth as the top moves down.
                String label_inverse_line = "INVERSE-LINE " + text_start_x + " " + text_start_y + " " + text_end_x + " " + text_start_y + " " + (text_end_y - text_start_y) + "\r\n";
                printText(label_inverse_line);
                Log.i("", label_inverse_line);
            }

        }
    }

    /**
     * Chooses the barcode type name from the enum's ordinal; ordinal 8 gives UPCA, 13 gives
     * CODABAR, and unlisted ordinals take the default name. Any rotation other than Rotate_0 is
     * sent as 1, so 90, 180 and 270 are not told apart.
     */
    public void drawBarCode(int start_x, int start_y, String content, PBarcodeType type, int linewidth, int height, PRotate rotate) {
        String codetype = "";
        switch (type.ordinal()) {
            case 5:
                codetype = "";
                break;
            case 6:
                codetype = "";
                break;
            case 7:
                codetype = "";
                break;
            case 8:
                codetype = "UPCA";
                break;
            case 11:
                codetype = "";
                break;
            case 12:
                codetype = "";
                break;
            case 13:
                codetype = "CODABAR";
                break;

            default:
                codetype = "";
                break;
        }
        byte icodetype;
        if (rotate == PRotate.Rotate_0)
            icodetype = 0;
        else
            icodetype = 1;
        printText(LabelPrint.label_put_barcode(start_x, start_y, content, codetype, icodetype, linewidth, height));
    }

    /**
     * Sends three pieces in order: an area format line carrying the alignment code (0 start, 1
     * center, 2 end), the barcode line, then a trailing string. Horizontal alignment is left to
     * the printer through that code, while vertical position is computed here. For an area from y
     * 100 to 300 and height 80, CENTER gives y 160 and END gives 220.
     */
    public void drawBarCode(int txt_start_x, int txt_start_y, int bar_end_x, int bar_end_y, PAlign xAlign, PAlign yAlign, int start_x, int start_y, String content, PBarcodeType type, int linewidth, int height, PRotate rotate) {
        byte alignType;
        if (xAlign == PAlign.CENTER)
            alignType = 1;
        else if (xAlign == PAlign.END)
            alignType = 2;
        else
            alignType = 0;
        int startY = txt_start_y;
        if (yAlign == PAlign.CENTER)
            startY = txt_start_y + (bar_end_y - txt_start_y - height) / 2;
        else if (yAlign == PAlign.END)
            startY = bar_end_y - height;
        String codetype = "";
        // Types not tested here keep the initial empty name.
        if (type == PBarcodeType.CODABAR) {
            codetype = "CODABAR";
        } else if (type == PBarcodeType.CODE128) {
            codetype = "";
        } else if (type == PBarcodeType.CODE39) {
            codetype = "";
        } else if (type == PBarcodeType.CODE93) {
            codetype = "";
        } else if (type == PBarcodeType.JAN8_EAN8) {
            codetype = "";
        } else if (type == PBarcodeType.JAN3_EAN13) {
            codetype = "";
        } else if (type == PBarcodeType.UPC_A) {
            codetype = "UPCA";
        } else if (type == PBarcodeType.UPC_E) {
            codetype = "UPCE";
        }
        String label_txtformat = "" + txt_start_x + " " + txt_start_y + " " + bar_end_x + " " + bar_end_y + " " + alignType + "\r\n";
        Log.i("", label_txtformat);
        printText(label_txtformat);
        String barformat = "";
        if (rotate != PRotate.Rotate_0) {
            barformat += "";
        }
        // The barcode always starts at txt_start_x; only startY reflects the vertical alignment.
        barformat += " " + codetype + " " + linewidth + "" + height + " " + txt_start_x + " " + startY + " " + content + "\r\n";
        printText(barformat);
        Log.i("", barformat);
        String NewLineChar = "";
        printText(NewLineChar);
        Log.i("", NewLineChar);
    }

    /**
     * lel 0 to 3 selects the error-correction level string, and any other value keeps the initial
     * one. Rotation other than Rotate_0 adds a prefix. The position, version, level and content
     * are then joined into one command.
     */
    public void drawQrCode(int start_x, int start_y, String content, PRotate rotate, int ver, int lel) {
        String LEVEL = "";
        if (lel == 0)
            LEVEL = "";
        else if (lel == 1)
            LEVEL = "";
        else if (lel == 2)
            LEVEL = "";
        else if (lel == 3)
            LEVEL = "";
        String srotate = "";
        if (rotate != PRotate.Rotate_0)
            srotate = "";
        String qrcodedata = srotate + "" + start_x + " " + start_y + "" + ver + "\r\n" + LEVEL + "" + content + "";
        printText(qrcodedata);
        Log.i("", qrcodedata);
    }

    /**
     * Moves the start point left by 12 and up by 32 dots before sending. It rounds the byte width
     * up, so a 100-pixel-wide bitmap is sent as 13 bytes a row. The bitmap's own size is sent, not
     * the width and height arguments.
     */
    public void drawGraphic(int start_x, int start_y, int width, int height, Bitmap bitmap) {
        int rsv_x = start_x - 12;
        int rsv_y = start_y - 32;
        int ByteWidth;
        if (bitmap.getWidth() % 8 == 0)
            ByteWidth = bitmap.getWidth() / 8;
        else
            ByteWidth = (bitmap.getWidth()) / 8 + 1;
        String print_graphic = "" + ByteWidth + " " + bitmap.getHeight() + " " + rsv_x + " " + rsv_y + " " + LabelPrint.bmp2str(bitmap);
        printText(print_graphic);
        Log.i("", print_graphic);
    }

    /**
     * Scales the bitmap to width by height, positions it in the box, then hands it to the first
     * overload, which applies its own offsets. For example, a 200-dot image centered in a box from
     * x 0 to 384 starts at x 92.
     */
    public void drawGraphic(int txt_start_x, int txt_start_y, int bmp_end_x, int bmp_end_y, PAlign xAlign, PAlign yAlign, int width, int height, Bitmap bmp) {
        int start_x = 0;
        int start_y = 0;
        Bitmap tmpbmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        int imageHeight = tmpbmp.getHeight();
        int imageWidth = tmpbmp.getWidth();
        if (xAlign == PAlign.CENTER)
            start_x = txt_start_x + (bmp_end_x - txt_start_x - imageWidth) / 2;
        else if (xAlign == PAlign.END)
            start_x = bmp_end_x - imageWidth;
        else
            start_x = txt_start_x;
        if (yAlign == PAlign.CENTER)
            start_y = txt_start_y + (bmp_end_y - txt_start_y - imageHeight) / 2;
        else if (yAlign == PAlign.END)
            start_y = bmp_end_y - imageHeight;
        else
            start_y = txt_start_y;
        drawGraphic(start_x, start_y, tmpbmp.getWidth(), tmpbmp.getHeight(), tmpbmp);
    }


    /**
     * Sends the print command built from the rotation and line gap; the return code is discarded.
     */
    public void print(PRotate rotate, int lineGap) {
        printText(LabelPrint.label_print(rotate, lineGap));
    }

    /**
     * Width used by every TSPL bounds check; it starts at 440.
     */
    public int getPaperWidthTSPL() {
        return paperWidthTSPL;
    }

    /**
     * No range check; pageSetupTSPL is the only caller here.
     */
    public void setPaperWidthTSPL(int paperWidth) {
        this.paperWidthTSPL = paperWidth;
    }

    /**
     * Paper type 0 gives 448, 1 gives 640 and 2 gives 800 dots; any other type returns without
     * sending anything. As in every TSPL method, send code -1 becomes PrinterPortNullException and
     * -3 becomes WriteException. Code -2, from empty text or an unsupported charset, passes
     * silently.
     */
    public void pageSetupTSPL(int paperType, int pageWidth, int pageHeight) throws WriteException, PrinterPortNullException, ParameterErrorException {
        switch (paperType) {
            case 0:
                setPaperWidthTSPL(448);
                break;
            case 1:
                setPaperWidthTSPL(640);
                break;
            case 2:
                setPaperWidthTSPL(800);
                break;
            default:
                return;
        }
        int rsv = printText(LabelPrint.label_set_pageTSPL(pageWidth, pageHeight));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Requires x and y inside the page and a positive width and height no larger than the page. At
     * least one side must be 5 dots or less, so this draws a bar rather than a block. For example,
     * 300 by 3 is accepted and 10 by 10 is rejected.
     */
    public void drawLineTSPL(int start_x, int start_y, int width, int height) throws WriteException, PrinterPortNullException, ParameterErrorException, Exception {
        if (start_x < 0 || start_y < 0 || width < 0 || width == 0 || height < 0 || height == 0 || start_x > paperWidthTSPL ||
                start_x == paperWidthTSPL || start_y == paperHeightTSPL || start_y > paperHeightTSPL || height > paperHeightTSPL || width > paperWidthTSPL)
            throw new ParameterErrorException("");
        if (width > 5 && height > 5) {
            throw new ParameterErrorException("");
        }
        int rsv = printText(LabelPrint.label_put_linesTSPL(start_x, start_y, width, height));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Corners must lie inside the page, with the bottom-right x and y nonzero, and lineWidth must
     * be 1 to 5. The width is stored in mLineWidth before sending, even if the send then fails.
     */
    public void drawBorderTSPL(int lineWidth, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (top_left_x < 0 || top_left_y < 0 || bottom_right_x < 0
                || bottom_right_y < 0 || top_left_x > paperWidthTSPL || top_left_x == paperWidthTSPL
                || top_left_y == paperHeightTSPL || top_left_y > paperHeightTSPL || bottom_right_x > paperWidthTSPL
                || bottom_right_y > paperHeightTSPL || bottom_right_x == 0 || bottom_right_y == 0 || lineWidth < 0
                || lineWidth == 0 || lineWidth > 5)
            throw new ParameterErrorException("");
        mLineWidth = lineWidth;
        int rsv = printText(LabelPrint.label_put_boxTSPL(lineWidth, top_left_x, top_left_y, bottom_right_x, bottom_right_y));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Thickness 1 to 5. Start x and y must be positive and inside the page, and the diameter must
     * be positive, below the page height and no wider than the page.
     */
    public void drawCircleTSPL(int thickness, int start_x, int start_y, int diameter) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (thickness < 0 || thickness == 0 || start_x < 0 || start_x == 0 || start_y < 0 || start_y == 0 || diameter < 0 || diameter == 0 ||
                start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y > paperHeightTSPL || start_y == paperHeightTSPL || diameter > paperHeightTSPL ||
                diameter == paperHeightTSPL || diameter > paperWidthTSPL || thickness > 5)
            throw new ParameterErrorException("");
        int rsv = printText(LabelPrint.label_put_circleTSPL(start_x, start_y, diameter, thickness));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * The start must be inside the page, and font and fontRatio must each be 1 to 4. The text
     * itself is not checked here.
     */
    public void drawTextTSPL(int txt_start_x, int txt_start_y, boolean GB2312FontSelect, int font, int fontRatio, PRotate rotate, String txt) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (txt_start_x < 0 || txt_start_y < 0 || font < 1 || fontRatio < 1 || txt_start_x > paperWidthTSPL ||
                txt_start_x == paperWidthTSPL || txt_start_y > paperHeightTSPL || txt_start_y == paperHeightTSPL
                || font > 4 || fontRatio > 4)
            throw new ParameterErrorException("");
        int rsv = printText(LabelPrint.label_put_textTSPL(txt_start_x, txt_start_y, GB2312FontSelect, font, fontRatio, rotate, txt));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Validates the area and font, wraps the text with Utils.dealContentTL and draws each line
     * through the single-line drawTextTSPL. Each line is revalidated there, so a line pushed past
     * the page bounds throws ParameterErrorException after earlier lines were already sent. The
     * right edge is clipped against paperWidth and mLineWidth, as in drawText.
     */
    public void drawTextTSPL(int text_start_x, int text_start_y, int text_end_x, int text_end_y, PAlign xAlign, PAlign yAlign, boolean GB2312FontSelect, int font, int fontRatio, PRotate rotate, String txt) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (text_start_x < 0 || text_start_y < 0 || text_end_x < 0 || text_end_x == 0 || text_end_y < 0 || text_end_y == 0 || text_start_x > paperWidthTSPL ||
                text_start_x == paperWidthTSPL || text_start_y == paperHeightTSPL || text_start_y > paperHeightTSPL || text_end_x > paperWidthTSPL ||
                text_end_y > paperHeightTSPL || font < 1 || font > 4 || fontRatio < 1 || fontRatio > 4 || txt.equals("") || txt == null)
            throw new ParameterErrorException("");
        if (mLineWidth + text_end_x > paperWidth)
            text_end_x = paperWidth - mLineWidth;
        int areaWidth = text_end_x - text_start_x;
        int areaHeigth = text_end_y - text_start_y;
        Map<Integer, String[]> dealContent = Utils.dealContentTL(txt, areaWidth, areaHeigth, font);
        for (int i = 0; i < dealContent.size(); i++) {
            int start_x = 0;
            int start_y = 0;
            if (xAlign == PAlign.CENTER)
                start_x = text_start_x + (areaWidth - Integer.parseInt(dealContent.get(i)[0])) / 2;
            else if (xAlign == PAlign.END)
                start_x = text_start_x + (areaWidth - Integer.parseInt(dealContent.get(i)[0]));
            else
                start_x = text_start_x;
            // Line height is 24 dots times fontRatio, giving 24, 48, 72 or 96. For example, two
            // lines at ratio 2 centered in a 200-dot area start 52 dots down, at 52 and 103.
            int fontRealSize = 24;
            switch (fontRatio) {
                case 1:
                    fontRealSize = 24;
                    break;
                case 2:
                    fontRealSize = 48;
                    break;
                case 3:
                    fontRealSize = 72;
                    break;
                case 4:
                    fontRealSize = 96;
                    break;

                default:
                    break;
            }

            if (yAlign == PAlign.CENTER)
                start_y = text_start_y + (areaHeigth - dealContent.size() * fontRealSize) / 2;
            else if (yAlign == PAlign.END)
                start_y = text_end_y - dealContent.size() * fontRealSize;
            else
                start_y = text_start_y;
            Log.i(TAG, "area_start_x:" + text_start_x + "area_end_x" + text_end_x + "areaWidth:"
                    + areaWidth + "text_x:" + start_x + "" + Integer.parseInt(dealContent.get(i)[0]));
            int currentLineStartY;
            if (i == 0)
                currentLineStartY = start_y + i * fontRealSize;
            else
                currentLineStartY = i * fontRealSize + start_y + i * 3;
            String currentLineContent = dealContent.get(i)[1];
            drawTextTSPL(start_x, currentLineStartY, GB2312FontSelect, font, fontRatio, rotate, currentLineContent);
        }
    }


    /**
     * Start inside the page, height 1 to page height, even_width 1 to 3, weight 1 to 7, and
     * content non-empty. The type name comes from the enum ordinal: 3 gives UPCE+5, 8 gives UPCA
     * and 13 gives CODA. The human-readable flag is sent as 0 or 1 and the rotation in degrees.
     */
    public void drawBarCodeTSPL(int start_x, int start_y, PBarcodeType codeType, int height, boolean ishuman, PRotate rotate, int even_width, int weight, String content) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (start_x < 0 || start_y < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y > paperHeightTSPL || start_y == paperHeightTSPL ||
                height < 0 || height == 0 || height > paperHeightTSPL || even_width < 1 || even_width > 3 || weight < 1 || weight > 7 || content == null || content.equals(""))
            throw new ParameterErrorException("");
        String codetype = "";
        switch (codeType.ordinal()) {
            case 3:
                codetype = "UPCE+5";
                break;
            case 4:
                codetype = "";
                break;
            case 5:
                codetype = "";
                break;
            case 6:
                codetype = "";
                break;
            case 7:
                codetype = "";
                break;
            case 8:
                codetype = "UPCA";
                break;
            case 11:
                codetype = "";
                break;
            case 12:
                codetype = "";
                break;
            case 13:
                codetype = "CODA";
                break;

            default:
                codetype = "";
                break;
        }
        int is_human = 0;
        if (ishuman)
            is_human = 1;
        int irotate = 0;
        if (rotate == PRotate.Rotate_90)
            irotate = 90;
        else if (rotate == PRotate.Rotate_180)
            irotate = 180;
        else if (rotate == PRotate.Rotate_270)
            irotate = 270;
        int rsv = printText(LabelPrint.label_put_drawBarcodeTSPL(start_x, start_y, codetype, height, is_human, irotate, even_width, weight, content));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Checks the start point, then applies per-type rules. QR needs a level of 0 to 3 and a cell
     * size of 1 to 6, while DataMatrix and PDF417 need positive sizes within the page. Only the
     * PDF417 branch turns the send result into exceptions. Any other code type sends nothing.
     */
    public void draw2DBarCodeTSPL(int txt_start_x, int txt_start_y, TwoDarCodeType codeType, int maxLevel, int height, PRotate rotate, String content) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (txt_start_x < 0 || txt_start_x > paperWidthTSPL || txt_start_x == paperWidthTSPL || txt_start_y < 0 ||
                txt_start_y > paperHeightTSPL || txt_start_y == paperHeightTSPL)
            throw new ParameterErrorException("");
        int irotate = 0;
        if (rotate == PRotate.Rotate_90)
            irotate = 90;
        else if (rotate == PRotate.Rotate_180)
            irotate = 180;
        else if (rotate == PRotate.Rotate_270)
            irotate = 270;
        if (codeType == TwoDarCodeType.QR) {
            if (maxLevel < 0 || maxLevel > 3 || height < 1 || height > 6)
                throw new ParameterErrorException("");
            String LEVEL = "";
            if (maxLevel == 0)
                LEVEL = "";
            else if (maxLevel == 1)
                LEVEL = "";
            else if (maxLevel == 2)
                LEVEL = "";
            else if (maxLevel == 3)
                LEVEL = "";
            printText(LabelPrint.label_put_drawQrcodeTSPL(txt_start_x, txt_start_y, LEVEL, height, irotate, content));
        } else if (codeType == TwoDarCodeType.DMATRIX) {
            if (maxLevel < 0 || maxLevel == 0 || maxLevel > paperHeightTSPL || height < 0 || height == 0 || height > paperWidthTSPL)
                throw new ParameterErrorException("");
            printText(LabelPrint.label_put_drawDataMatrixTSPL(txt_start_x, txt_start_y, height, maxLevel, content));
        } else if (codeType == TwoDarCodeType.PDF417) {
            if (maxLevel < 0 || maxLevel == 0 || maxLevel > paperHeightTSPL || height < 0 || height == 0 || height > paperWidthTSPL)
                throw new ParameterErrorException("");
            int rsv = printText(LabelPrint.label_put_drawPDF417TSPL(txt_start_x, txt_start_y, height, maxLevel, rotate, content));
            if (rsv == -1)
                throw new PrinterPortNullException("");
            if (rsv == -3)
                throw new WriteException("");
        }
    }

    /**
     * Sends three pieces in order: the graphic header, the raster bytes, then CRLF, each checked
     * for -1 and -3. The byte width is the bitmap width divided by 8 rounded down, so a 100-pixel
     * width is declared as 12 bytes a row. The mode must be 0 to 2.
     */
    public void drawBitmapTSPL(int start_x, int start_y, int modle, Bitmap bitmap) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y < 0 ||
                start_y > paperHeightTSPL || start_y == paperHeightTSPL || modle < 0 || modle > 2)
            throw new ParameterErrorException("");
        int rsv1 = printText(LabelPrint.label_put_drawGraphicTSPL(start_x, start_y, bitmap.getWidth() / 8, bitmap.getHeight(), modle));
        if (rsv1 == -1)
            throw new PrinterPortNullException("");
        if (rsv1 == -3)
            throw new WriteException("");
        int rsv2 = sendBytesData(LabelPrint.bitmap2PrinterBytes(bitmap, bitmap.getWidth() / 8, bitmap.getHeight(), 2));
        if (rsv2 == -1)
            throw new PrinterPortNullException("");
        if (rsv2 == -3)
            throw new WriteException("");
        int rsv3 = printText("\r\n");
        if (rsv3 == -1)
            throw new PrinterPortNullException("");
        if (rsv3 == -3)
            throw new WriteException("");
    }

    /**
     * Validates the area, then positions the image and draws it with the point-based
     * drawBitmapTSPL. Every horizontal branch adds 5 dots. For example, a 200-dot image centered
     * in an area from x 0 to 400 starts at x 105. The scaling call keeps the original size.
     */
    public void drawBitmapTSPL(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign xAlign, PAlign yAlign, int modle, Bitmap bitmap) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (area_start_x < 0 || area_start_x > paperWidthTSPL || area_start_x == paperWidthTSPL || area_start_y < 0 ||
                area_start_y > paperHeightTSPL || area_start_y == paperHeightTSPL || area_end_x < 0 || area_end_x == 0 ||
                area_end_x > paperWidthTSPL || area_end_y < 0 || area_end_y == 0 || area_end_y > paperHeightTSPL || modle < 0 || modle > 2)
            throw new ParameterErrorException("");
        Bitmap tmpbmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        int imageHeight = tmpbmp.getHeight();
        int imageWidth = tmpbmp.getWidth();
        int start_x;
        if (xAlign == PAlign.CENTER) {
            start_x = area_start_x + 5 + (area_end_x - area_start_x - imageWidth) / 2;
            Log.i("", "" + area_start_x);
            Log.i("", "" + area_end_x);
            Log.i("", "" + area_start_y);
            Log.i("", "" + area_end_y);
            Log.i("", "" + imageWidth);
            Log.i("", "" + start_x);
        } else if (xAlign == PAlign.END) {
            start_x = area_end_x - imageWidth + 5;
        } else {
            start_x = area_start_x + 5;
        }
        int start_y;
        if (yAlign == PAlign.CENTER) {
            start_y = area_start_y + (area_end_y - area_start_y - imageHeight) / 2;
            Log.i("", start_y + "");
        } else if (yAlign == PAlign.END)
            start_y = area_end_y - imageHeight;
        else
            start_y = area_start_y;
        drawBitmapTSPL(start_x, start_y, modle, tmpbmp);
    }

    /**
     * Allows 1 to 65535 sets and any non-negative copy count.
     */
    public void printTSPL(int mSets, int mCopy) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (mSets < 1 || mCopy < 0 || mSets > 65535)
            throw new ParameterErrorException("");
        int rsv = printText(LabelPrint.label_printTSPL(mSets, mCopy));
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * First drains up to 20 stale bytes, then sends, waits 100 ms and makes up to three reads,
     * stopping early only on exactly one byte. A last read of zero or less throws ReadException.
     * The first byte is mapped: 0 returns 0, 0xC1 returns -2, 0x84 returns -1, and anything else
     * returns -3.
     */
    public int getPrinterStatusTSPL() throws WriteException, ReadException, PrinterPortNullException {
        //读取数据之前把打印机缓冲区中的数据清空
        byte[] rsv_Data2 = new byte[20];
        read(rsv_Data2);
        // Send code -2 (empty data) falls to the else branch, so the method goes on to wait and
        // read.
        int result = sendBytesData(new byte[]{});
        Log.i("", "向打印机写入数据的长度：" + result);
        if (result == -1) {
            throw new PrinterPortNullException("");
        } else if (result == -3) {
            throw new WriteException("");
        } else {
            //延时100ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int times = 0;
            int len = -1;
            byte[] data = new byte[16];

            int timeout = 3;
            // The retries do not sleep, so all three reads happen right after the single 100 ms
            // wait.
            while (times < timeout) {
                len = read(data);
                if (len == 1)
                    break;
                times++;
            }
            if (len <= 0)
                throw new ReadException("");

            //对读到的数据进行解码。
            byte byteData = data[0];
            byte[] bytedata2 = new byte[1];
            bytedata2[0] = byteData;
            String str = Utils.bytesToHexString(bytedata2, bytedata2.length);
            Log.i("", str + "");
            Log.i("", "\u67e5\u8be2\u5230\u7684byte\u503c---------------------------------------------------------------------------++" + byteData);
            Log.i("", "" + Utils.bytesToHexString(data, data.length));
            if (byteData == 0) {
                return 0;
            } else if (byteData == (byte) (0xc1)) {
                return -2;
            } else if (byteData == (byte) (0x84)) {
                return -1;
            } else {
                return -3;
            }
        }
    }

    /**
     * Only names in the accepted list are stored as the charset printText uses; any other name
     * throws ParameterErrorException.
     */
    public void setCharsetNameTSPL(String charsetName) throws ParameterErrorException {
        if (charsetName.equals("") || charsetName.equals("") || charsetName.equals("") || charsetName.equals(""))
            this.charsetName = charsetName;
        else
            throw new ParameterErrorException("");
    }

    /**
     * feed_paper_dots must be 1 to 1000 in both modes. True sends BACKFEED with that count; false
     * sends FORMFEED, which does not use the count.
     */
    public void setPaperbackOrPaperFeedTSPL(boolean isbackOrFeed, int feed_paper_dots) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (feed_paper_dots > 1000 || feed_paper_dots < 1)
            throw new ParameterErrorException("");
        if (isbackOrFeed == true) {
            int rsv = printText("BACKFEED " + feed_paper_dots + "\r\n");
            if (rsv == -1)
                throw new PrinterPortNullException("");
            if (rsv == -3)
                throw new WriteException("");
        } else {
            int rsv = printText("FORMFEED\r\n");
            if (rsv == -1)
                throw new PrinterPortNullException("");
            if (rsv == -3)
                throw new WriteException("");
        }
    }

    /**
     * The area must start inside the page and measure 1 dot to the page size in each direction;
     * the same rules apply in eraseAreaTSPL.
     */
    public void reverseAreaTSPL(int start_x, int start_y, int area_width_dot, int area_height_dot) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y < 0 ||
                start_y > paperHeightTSPL || start_y == paperHeightTSPL || area_width_dot < 0 ||
                area_width_dot == 0 || area_width_dot > paperWidthTSPL || area_height_dot < 0 || area_height_dot > paperHeightTSPL ||
                area_height_dot == 0)
            throw new ParameterErrorException("");
        int rsv = printText("REVERSE " + start_x + "" + start_y + "" + area_width_dot + "" + area_height_dot + "\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Clears a rectangle on the label image; the validation matches reverseAreaTSPL.
     */
    public void eraseAreaTSPL(int start_x, int start_y, int area_width_dot, int area_height_dot) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL || start_y < 0 ||
                start_y > paperHeightTSPL || start_y == paperHeightTSPL || area_width_dot < 0 ||
                area_width_dot == 0 || area_width_dot > paperWidthTSPL || area_height_dot < 0 || area_height_dot > paperHeightTSPL ||
                area_height_dot == 0)
            throw new ParameterErrorException("");
        int rsv = printText("ERASE " + start_x + "" + start_y + "" + area_width_dot + "" + area_height_dot + "\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * The selector picks one setting command, and each case checks set_content against its own
     * range. DIRECTION, REPRINT and the key, tear and peel switches take 0 or 1. FEED takes 0 to
     * 1000, SPEED any non-negative value, DENSITY 0 to 15, and SHIFT and OFFSET -203 to 203.
     * FORMFEED and HOME ignore set_content.
     */
    public void setPrinterTSPL(int set_command_be_executed, int set_content) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (set_command_be_executed < 0 || set_command_be_executed > 13)
            throw new ParameterErrorException("");
        switch (set_command_be_executed) {
            case 0:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                int rsv = printText("DIRECTION " + set_content + "\r\n");
                if (rsv == -1)
                    throw new PrinterPortNullException("");
                if (rsv == -3)
                    throw new WriteException("");
                break;
            case 1:
                if (set_content < 0 || set_content > 1000)
                    throw new ParameterErrorException("");
                int rsv1 = printText("FEED " + set_content + "\r\n");
                if (rsv1 == -1)
                    throw new PrinterPortNullException("");
                if (rsv1 == -3)
                    throw new WriteException("");
                break;
            case 2:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                if (set_content == 0) {
                    int rsv2 = printText("SET REPRINT OFF\r\n");
                    if (rsv2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv2 == -3)
                        throw new WriteException("");
                } else if (set_content == 1) {
                    int rsv2 = printText("SET REPRINT ON\r\n");
                    if (rsv2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv2 == -3)
                        throw new WriteException("");
                }
                break;
            case 3:
                if (set_content < 0)
                    throw new ParameterErrorException("");
                int rsv3 = printText("SPEED " + set_content + "\r\n");
                if (rsv3 == -1)
                    throw new PrinterPortNullException("");
                if (rsv3 == -3)
                    throw new WriteException("");
                Log.i("", "" + "" + set_content);
                break;
            case 4:
                if (set_content < 0 || set_content > 15)
                    throw new ParameterErrorException("");
                int rsv4 = printText("DENSITY " + set_content + "\r\n");
                if (rsv4 == -1)
                    throw new PrinterPortNullException("");
                if (rsv4 == -3)
                    throw new WriteException("");
                Log.i("", "" + "" + set_content);
                break;
            case 5:
                if (set_content < -203 || set_content > 203)
                    throw new ParameterErrorException("");
                int rsv5 = printText("SHIFT " + set_content + "\r\n");
                if (rsv5 == -1)
                    throw new PrinterPortNullException("");
                if (rsv5 == -3)
                    throw new WriteException("");
                Log.i("", "" + "" + set_content);
                break;
            case 6:
                if (set_content < -203 || set_content > 203)
                    throw new ParameterErrorException("");
                // The value is divided by 8.0, so 12 is sent as 1.5 and -16 as -2.0.
                int rsv6 = printText("OFFSET " + set_content / 8.0 + "");
                if (rsv6 == -1)
                    throw new PrinterPortNullException("");
                if (rsv6 == -3)
                    throw new WriteException("");
                break;
            case 7:
                int rsv7 = printText("FORMFEED\r\n");
                if (rsv7 == -1)
                    throw new PrinterPortNullException("");
                if (rsv7 == -3)
                    throw new WriteException("");
                break;
            case 8:
                int rsv8 = printText("HOME\r\n");
                if (rsv8 == -1)
                    throw new PrinterPortNullException("");
                if (rsv8 == -3)
                    throw new WriteException("");
                break;
            case 9:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                if (set_content == 0) {
                    int rsv9_1 = printText("SET PRINTKEY OFF\r\n");
                    if (rsv9_1 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv9_1 == -3)
                        throw new WriteException("");
                } else if (set_content == 1) {
                    int rsv9_2 = printText("SET PRINTKEY ON\r\n");
                    if (rsv9_2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv9_2 == -3)
                        throw new WriteException("");
                }
                break;
            case 10:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                if (set_content == 0) {
                    int rsv10_1 = printText("SET KEY1 OFF\r\n");
                    if (rsv10_1 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv10_1 == -3)
                        throw new WriteException("");
                } else if (set_content == 1) {
                    int rsv10_2 = printText("SET KEY1 ON\r\n");
                    if (rsv10_2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv10_2 == -3)
                        throw new WriteException("");
                }
                break;
            case 11:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                if (set_content == 0) {
                    int rsv11_1 = printText("SET KEY2 OFF\r\n");
                    if (rsv11_1 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv11_1 == -3)
                        throw new WriteException("");
                } else if (set_content == 1) {
                    int rsv11_2 = printText("SET KEY2 ON\r\n");
                    if (rsv11_2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv11_2 == -3)
                        throw new WriteException("");
                }
                break;
            case 12:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                if (set_content == 0) {
                    int rsv12_1 = printText("SET TEAR OFF\r\n");
                    if (rsv12_1 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv12_1 == -3)
                        throw new WriteException("");
                } else if (set_content == 1) {
                    int rsv12_2 = printText("SET TEAR ON\r\n");
                    if (rsv12_2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv12_2 == -3)
                        throw new WriteException("");
                }
                Log.i("", "PrinterInstance-----------------Tear---------" + set_content);
                break;
            case 13:
                if (set_content != 0 && set_content != 1)
                    throw new ParameterErrorException("");
                if (set_content == 0)
                {
                    int rsv13_1 = printText("SET PEEL OFF\r\n");
                    if (rsv13_1 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv13_1 == -3)
                        throw new WriteException("");
                }
                else if (set_content == 1)
                {
                    int rsv13_2 = printText("SET PEEL ON\r\n");
                    if (rsv13_2 == -1)
                        throw new PrinterPortNullException("");
                    if (rsv13_2 == -3)
                        throw new WriteException("");
                }
                Log.i("", "PrinterInstance-----------------PEEL----------" + set_content);
                break;

            default:
                break;
        }
    }

    /**
     * Both values must be 0 to 255.
     */
    public void openCashBoxTSPL(int mOpenTime, int PinColour) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (mOpenTime < 0 || mOpenTime > 255 || PinColour < 0 || PinColour > 255)
            throw new ParameterErrorException("");
        int rsv = printText("CASHDRAWER 0," + mOpenTime + "" + PinColour + "\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Drains stale bytes, sends, waits 100 ms, then makes up to three reads and stops at the first
     * positive count. Only a last read of exactly -1 throws ReadException; a count of 0 still
     * continues. All 16 bytes of the buffer become the string, so unread positions appear as NUL
     * characters.
     */
    public String getPrinterNameTSPL() throws ReadException, PrinterPortNullException, WriteException {
        String strResult = null;
        //读取数据之前把打印机缓冲区中的数据清空
        byte[] rsv_Data2 = new byte[20];
        read(rsv_Data2);

        int rsv = printText("");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");

        //延时100ms
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int times = 0;
        int len = -1;
        byte[] data = new byte[16];

        int timeout = 3;
        while (times < timeout) {
            len = read(data);
            if (len > 0)
                break;
            times++;
        }
        if (len == -1)
            throw new ReadException("");

        //对读到的数据转成字符串
        try {
            // Decoding with the default charset, re-encoding as UTF-8 and decoding as ASCII turns
            // any non-ASCII character into replacement characters and keeps ASCII text unchanged.
            String result = new String(data);
            byte[] bytes = result.getBytes("utf-8");
            strResult = new String(bytes, "ascii");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.i("", "\u8fd4\u56de\u7684\u6253\u5370\u673a\u7684\u578b\u53f7\u7684\u5b57\u7b26\u4e32----------------------------------\uff1a" + strResult);
        }
        return strResult;
    }

    /**
     * Height must be 0 to 203 and distance 0 to paperHeightTSPL. Both are divided by 8 with
     * integer division before sending, so 20 becomes 2 and 7 becomes 0.
     */
    public void setBlineTSPL(int blackmark_height, int distance) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (blackmark_height < 0 || blackmark_height > 203 || distance < 0 || distance > paperHeightTSPL)
            throw new ParameterErrorException("");
        int rsv = printText("BLINE " + blackmark_height / 8 + "" + distance / 8 + "");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Gap must be 0 to 25, and offset 0 to paperHeightTSPL divided by 8, which is 187 at the
     * default height of 1500.
     */
    public void setGAPTSPL(int vertical_gap, int offset) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (vertical_gap < 0 || vertical_gap > 25 || offset < 0 || offset > paperHeightTSPL / 8)
            throw new ParameterErrorException("");
        int rsv = printText("GAP " + vertical_gap + "" + offset + "");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
        Log.i("", "" + "" + vertical_gap + "" + offset);
    }

    /**
     * Listed code pages pass through unchanged; any other non-negative number silently becomes
     * 437.
     */
    public void selectCodePageTSPL(int codePage) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (codePage < 0)
            throw new ParameterErrorException("");
        switch (codePage) {
            case 437:
                codePage = 437;
                break;
            case 850:
                codePage = 850;
                break;
            case 852:
                codePage = 852;
                break;
            case 860:
                codePage = 860;
                break;
            case 863:
                codePage = 863;
                break;
            case 865:
                codePage = 865;
                break;
            case 1250:
                codePage = 1250;
                break;
            case 1252:
                codePage = 1252;
                break;
            case 1253:
                codePage = 1253;
                break;
            case 1254:
                codePage = 1254;
                break;

            default:
                codePage = 437;
                break;
        }
        int rsv = printText("CODEPAGE " + codePage + "\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Negative codes throw; each listed code selects its country string, and any other code uses
     * the default.
     */
    public void selectCountryTSPL(int country) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (country < 0)
            throw new ParameterErrorException("");
        String countryStr = "";
        switch (country) {
            case 1:
                countryStr = "";
                break;
            case 2:
                countryStr = "";
                break;
            case 3:
                countryStr = "";
                break;
            case 45:
                countryStr = "";
                break;
            case 46:
                countryStr = "";
                break;
            case 47:
                countryStr = "";
                break;
            case 49:
                countryStr = "";
                break;
            case 33:
                countryStr = "";
                break;
            case 34:
                countryStr = "";
                break;
            case 39:
                countryStr = "";
                break;
            case 61:
                countryStr = "";
                break;
            case 44:
                countryStr = "";
                break;
            case 42:
                countryStr = "";
                break;

            default:
                countryStr = "";
                break;
        }
        int rsv = printText("COUNTRY " + countryStr + "\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Repeat must be 1 to 9 and interval 1 to 4095.
     */
    public void beepTSPL(int repeat, int interval) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (repeat < 1 || repeat > 9 || interval < 1 || interval > 4095)
            throw new ParameterErrorException("");
        int rsv = printText("SOUND " + repeat + "" + interval + "");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Sends the download header declaring the data size, the raster rows, then a trailer that
     * depends on isMove2Flash. The size is width/8 times height, so a 200 by 100 bitmap declares
     * 2500 bytes. The name must not be empty.
     */
    @SuppressLint("NewApi")
    public void downloadBitmap2PrinterTSPL(boolean isMove2Flash, Bitmap bitmap, String BMP_Name, Context mContext) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (BMP_Name.equals(""))
            throw new ParameterErrorException("");
        int bytesOfHorizontal = bitmap.getWidth() / 8;
        int rows = bitmap.getHeight();

        int size = bytesOfHorizontal * rows;
        // The header must go out before the raster bytes, because the printer reads the following
        // data against this declared size.
        int rsv_download = printText("DOWNLOAD \"" + BMP_Name + "" + size + "");
        Log.e("", "------------------------DOWNLOAD \"" + BMP_Name + "" + size + "");
        Log.e("", bitmap.getWidth() + "");
        Log.e("", rows + "");
        Log.e("", "getByteCount()\u65b9\u6cd5\u7b97\u4e0b\u7684\u5b57\u8282\u6570--------------------------------" + bitmap.getByteCount());
        Log.e("", "getRowbyte()\u65b9\u6cd5\u7b97\u4e0b\u7684\u5b57\u8282\u6570--------------------------------" + bitmap.getRowBytes() * bitmap.getHeight());

        if (rsv_download == -1)
            throw new PrinterPortNullException("");
        if (rsv_download == -3)
            throw new WriteException("");
        // The rows follow the header, packed as DOWNLOAD's size counts them (width / 8 bytes a row).
        int rsv_data = sendBytesData(LabelPrint.bitmap2PrinterBytes(bitmap, bytesOfHorizontal, rows, 2));
        if (rsv_data == -1)
            throw new PrinterPortNullException("");
        if (rsv_data == -3)
            throw new WriteException("");
        // The trailer ends the download; the two branches differ only in what is sent after the
        // data.
        if (isMove2Flash) {
            int rsv_isMove2Flash = printText("");
            if (rsv_isMove2Flash == -1)
                throw new PrinterPortNullException("");
            if (rsv_isMove2Flash == -3)
                throw new WriteException("");
        } else {
            int rsv_isnotMove2Flash = printText("\r\n");
            if (rsv_isnotMove2Flash == -1)
                throw new PrinterPortNullException("");
            if (rsv_isnotMove2Flash == -3)
                throw new WriteException("");
        }
    }


    /**
     * Places a bitmap stored earlier by downloadBitmap2PrinterTSPL, by name, at a start point that
     * must lie inside the page.
     */
    public void putBitmapTSPL(String BMP_Name, int start_x, int start_y) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (start_x < 0 || start_x > paperWidthTSPL ||
                start_x == paperWidthTSPL || start_y < 0 ||
                start_y > paperHeightTSPL || start_y == paperHeightTSPL || BMP_Name.equals(""))
            throw new ParameterErrorException("");
        int rsv = printText("PUTBMP " + start_x + "" + start_y + "" + BMP_Name + "");
        Log.e("", "--------------------------------PUTBMP " + start_x + "" + start_y + "" + BMP_Name + "");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Sends caller-built TSPL text as it is, after the usual empty check.
     */
    public void sendStrToPrinterTSPL(String str) throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (str.equals("") || str == null)
            throw new ParameterErrorException("");
        int rsv = printText(str);
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * Sends SELFTEST; only the port and write failures are reported, as exceptions.
     */
    public void printSelfTestTSPL() throws WriteException, PrinterPortNullException {
        int rsv = printText("SELFTEST\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**
     * x and y are given in units of 8 dots and must stay below the page size divided by 8. With
     * the default width of 440, x may be 0 to 54, sent as 0 to 432.
     */
    public void setLabelReferenceTSPL(int x, int y) throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (x < 0 || x > paperWidthTSPL / 8 || x == paperWidthTSPL / 8 || y < 0 || y > paperHeightTSPL / 8 || y == paperHeightTSPL / 8)
            throw new ParameterErrorException("");
        int rsv = printText("REFERENCE " + x * 8 + "" + y * 8 + "\r\n");
        if (rsv == -1)
            throw new PrinterPortNullException("");
        if (rsv == -3)
            throw new WriteException("");
    }

    /**================================================================================================***/
    public void initPrinter() {
        sendBytesData(new byte[]{});
    }

    /**
     * Set the left margin.
     */
    public void setLeftMargin(int n) {
        byte nL = (byte) (n % 256);
        byte nH = (byte) (n / 256);
        sendBytesData(new byte[]{0x1d, 0x4c, nL, nH});
    }

    /**
     * Set Character Font
     *
     * @param type
     * @param size
     * @param height
     * @param bold
     * @param underline
     */
    public void setFont(int type, int size, int height, int bold, int underline) {
        byte bt = 0;
        byte fontsize = 0;
        bt = (byte) (bold == 0 || bold == 1 ? bold << 3 : 0 << 3);
        bt |= (byte) (underline == 0 || underline == 1 ? underline << 7 : 0 << 7);
        bt |= (byte) (type == 0 || type == 1 ? type << 0 : 0 << 0);
        sendBytesData(new byte[]{0x1b, 0x21, bt});// Set font style
        fontsize |= (byte) (size < 0 || size > 7 ? 0 << 4 : size << 4);
        if (height > 7 || height < 0)
            fontsize |= 0;
        else
            fontsize |= (byte) (height);
        sendBytesData(new byte[]{0x1d, 0x21, fontsize});// Set font
        // size
    }

    /**
     * Sends a three-byte ESC command with parameter n.
     * <p>
     * 0 : ESC J, 1 : ESC d, 4 : ESC V, 11 : ESC SP, 13 : ESC a (n from 0 to 2, otherwise 0)
     *
     * @param type
     * @param n
     */
    public void setPrinter(int type, int n) {
        // Types not listed leave the first two bytes 0, so 00 00 n is sent. n is cut to a byte, so
        // 300 becomes 44.
        byte[] mByte = new byte[3];
        switch (type) {
            case 0:
                mByte[0] = 0x1b;
                mByte[1] = 0x4a;
                break;
            case 1:
                mByte[0] = 0x1b;
                mByte[1] = 0x64;
                break;
            case 4:
                mByte[0] = 0x1b;
                mByte[1] = 0x56;
                break;
            case 11:
                mByte[0] = 0x1b;
                mByte[1] = 0x20;
                break;
            case 13:
                if (n > 2 || n < 0) {
                    n = 0;
                }
                mByte[0] = 0x1b;
                mByte[1] = 0x61;
                break;
            default:
                break;
        }

        mByte[2] = (byte) (n);

        sendBytesData(mByte);
    }

    /**
     * get encoding
     *
     * @return
     */
    public String getCharsetName() {
        // Returns the encoding printText uses; empty means the platform default.
        return charsetName;
    }

    /**
     * 设置编码encoding
     *
     * @param text_encoding
     */
    public void setCharsetName(String text_encoding) {
        // No validation here, unlike setCharsetNameTSPL; an unsupported name makes printText send
        // nothing.
        this.charsetName = text_encoding;
    }

    /**
     * cutPaper
     *
     * @param mode
     * @param lines
     */
    public void cutPaper(int mode, int lines) {
        // Sends GS V with the mode and line count; for modes 48 and 49 the count is forced to 0.
        if (mode == 48 || mode == 49) {
            lines = 0;
        }
        byte[] feedAndCut = new byte[4];
        feedAndCut[0] = 29;
        feedAndCut[1] = 86;
        feedAndCut[2] = (byte) (mode);
        feedAndCut[3] = (byte) (lines);
        sendBytesData(feedAndCut);
    }

    /**
     * ringBuzzer
     */
    public void ringBuzzer(int n) {
        // Sends GS i with n cut to one byte.
        byte[] printerSelfChecking = new byte[3];
        printerSelfChecking[0] = 29;
        printerSelfChecking[1] = 105;
        printerSelfChecking[2] = (byte) (n);
        sendBytesData(printerSelfChecking);
    }

    public boolean isPaperOut() {
        // True only when getCurrentStatus reports -2.
        int status = getCurrentStatus();
        return status == -2 ? true : false;
    }

    public boolean isPaperWillOut() {
        // True only when getCurrentStatus reports -3.
        int status = getCurrentStatus();
        return status == -3 ? true : false;
    }

    /**
     * issued to obtain the state of the printer
     *
     * @return 0 normal, -1 no response, -2 paper out, -3 paper will run out, -4 cover opened
     */
    public int getCurrentStatus() {
        int status = 0;
        int result = -1;
        int tmp = 0;
        int pos = 0;
        while (pos < 2) {
            sendBytesData(new byte[]{});
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pos++;
        }
        byte temp = (byte) 0xff;
        pos = 0;
        while (pos < 3) {
            byte[] buffer = new byte[16];
            result = read(buffer);
            Log.i("PrinterInstance", "readLen:" + result);
            if (result > 1 && result < 65535) {
                for (int i = 0; i < result; i++) {
                    Log.i("status1", "" + i + "" + buffer[i]);
                    if (buffer[i] != 0) {
                        temp = buffer[i];
                    }
                }
                break;
            } else if (result == 1) {
                temp = buffer[0];
                if (temp != 0) {
                    Log.i("status1", "" + temp);
                    break;
                } else
                    Log.i("status1", "");
            } else if (result == 65535) {
                status = -1;
                return status;

            }

            pos++;
        }
        // Only the last read's count decides between no response and decoding; an earlier good
        // byte is ignored if a later read returned zero or less.
        if (result <= 0)
            status = -1;
        else {
            Log.e("PrinterInstance", "" + temp);
            tmp = temp & 0x60;
            if (tmp == 0x60)
                // nopaper
                status = -2;
            else {
                tmp = temp & 0xc;
                if (tmp == 0xc)
                    // willbepaperout
                    status = -3;
                else {

                    pos = 0;
                    while (pos < 2) {
                        sendBytesData(new byte[]{});
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        pos++;
                    }
                    pos = 0;
                    while (pos < 3) {
                        byte[] buffer = new byte[16];
                        result = read(buffer);
                        Log.i("PrinterInstance", "readLen:" + result);
                        if (result > 1 && result < 65535) {
                            for (int i = 0; i < result; i++) {
                                Log.i("status1", "" + i + "" + buffer[i]);
                                if (buffer[i] != 0) {
                                    temp = buffer[i];
                                }
                            }
                            break;
                        } else if (result == 1) {
                            temp = buffer[0];
                            if (temp != 0) {
                                Log.i("status1", "" + temp);
                                break;
                            } else
                                Log.i("status1", "");
                        } else if (result == 65535) {
                            status = -1;
                            return status;

                        }

                        pos++;
                    }
                    // A failed read in the second round also ends with -1.
                    if (result <= 0) {
                        status = -1;
                        return status;
                    }
                    Log.e("PrinterInstance", "" + temp);
                    tmp = temp & 0x04;
                    if (tmp == 0x04)
                        status = -4;
                    else
                        status = 0;
                }
            }
        }
        return status;
    }

    /**
     * Drains stale bytes, sends up to three times until a positive result, then waits 100 ms. It
     * then reads up to (timeout - 300) / 500 times, sleeping 500 ms between tries; a timeout of
     * 3300 gives 6 tries. If nothing arrives it falls back on getCurrentStatus: 0 gives -2, -2
     * gives -3, -4 gives -4 and -1 gives -5. A reply of seven or more bytes returns 0 when it
     * matches the fixed pattern; anything else returns -7.
     */
    public int getPrintingStatus(StringBuffer Msg, int timeout) {
        try {
            int ret = 0;

            //读取之前，先读取打印机缓冲区中的数据
            byte[] tempReadBytes = new byte[16];
            int readLen = read(tempReadBytes);
            if (readLen != 0) {
                Log.e("", "read() old data this.tempReadBytes!=null!");
            }
            Log.i("", "");
            //如果发送出错,最多试3次
            for (int i = 0; i < 3; i++) {
                ret = sendBytesData(new byte[]{});
                if (ret > 0) {
                    Log.i("", "write ok!");
                    break;
                }
            }
            //如果写数据出错
            if (ret < 0) {
                int retStatus = getCurrentStatus();
                Log.e("", "write failed! getPrinterStatus is:" + retStatus);
                if (retStatus == -1) {
                    Msg.append("");
                    return -6;
                } else {
                    Msg.append("");
                    return -1;
                }
            }

            //发送写完后，延时100ms
            Thread.sleep(100);

            int tms = 500;
            byte[] pReadBytes = new byte[16];
            // A timeout below 800 ms gives a count of 0 or less, so no read is made and the status
            // fallback runs.
            int count = (timeout - 100 - 200) / tms;
            int readLen0 = 0;
            Log.e("", "read count=" + count + "");
            for (; count > 0; count--) {
                readLen0 = read(pReadBytes);
                // A negative read count also ends the polling; it then fails the length check and
                // returns -7.
                if (readLen0 != 0) {
                    Log.d("", "read1  is not null!");
                    break;
                }
                Log.d("", "sleep(500)...");
                Thread.sleep(tms);
                Log.d("", (timeout / tms - count) + "");
            }

            Log.i("PrinterInstance", "readLen0:" + readLen0);
            for (int i = 0; i < readLen0; i++) {
            }
            //超时未读到数据，则查询打印机状态
            if (readLen0 == 0) {
                Log.d("", "timeout and read pReadBytes is null!");
                int retStatus = getCurrentStatus();
                Log.e("", "read failed! and getPrinterStatus is:" + retStatus);
                if (retStatus == 0) {
                    Msg.append("未打印完成，正在打印中！");
                    return -2;
                } else if (retStatus == -2) {
                    Msg.append("未打印完成，因为缺纸！");
                    return -3;
                } else if (retStatus == -4) {
                    Msg.append("打印未完成，纸舱盖开盖！");
                    return -4;
                } else if (retStatus == -1) {
                    Msg.append("");
                    return -5;
                }
            }

            if (readLen0 < 7) {
                Log.e("", "pReadBytes.length!=7 pReadBytes.length=" + pReadBytes.length);
                return -7;
            }
            XLog.i("", "读到7个以上数据是:" + Utils.bytesToHexString(pReadBytes, readLen));
            byte[] print_finish_bytes_PRODUCT = new byte[]{(byte) 0x37, (byte) 0x22, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x00};
            if (pReadBytes[0] == print_finish_bytes_PRODUCT[0]
                    && pReadBytes[1] == print_finish_bytes_PRODUCT[1]
                    && pReadBytes[2] == print_finish_bytes_PRODUCT[2]
                    && pReadBytes[3] == print_finish_bytes_PRODUCT[3]
                    && pReadBytes[4] == print_finish_bytes_PRODUCT[4]
                    && pReadBytes[5] == print_finish_bytes_PRODUCT[5]
                    && pReadBytes[6] == print_finish_bytes_PRODUCT[6]) {
                XLog.i("", "恭喜。打印已经完成！");
                Msg.append("当前打印已经完成");
                return 0;
            } else {
                Msg.append("");
                return -7;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "fdh at PrinterInstance.java getPrintingStatus() Exception! ex.getMessage()=" + e.getMessage());
            Msg.append("");
            return -1;
        }

    }

    //设置打印浓度
    public boolean setPrintDesity(int level) {
        // Like the other PrintUtils wrappers below, it acts only while mPrinter is set and the
        // argument is in range (0 to 14 here), and returns whether the call was passed on. After a
        // failed openConnection or a closeConnection, each wrapper returns its refusal value.
        if (mPrinter != null && level >= 0 && level <= 14) {
            PrintUtils.setPrintDesity(level);
            return true;
        }
        return false;
    }

    //设置打印速度
    public boolean setPrintSpeed(int level) {
        // Speed level must be 0 to 4.
        if (mPrinter != null && level >= 0 && level <= 4) {
            PrintUtils.setPrintSpeed(level);
            return true;
        }
        return false;
    }

    //设置打印质量
    public boolean setPrintQulity(int level) {
        // Quality level must be 0 to 2.
        if (mPrinter != null && level <= 2 && level >= 0) {
            PrintUtils.setPrintQulity(level);
            return true;
        }
        return false;
    }

    //设置PageType，范围0到2
    public boolean setPageType(int type) {
        if (mPrinter == null || (type > 2 || type < 0)) return false;
        PrintUtils.setPageType(type);
        return true;
    }

    /**
     * 获取打印机当前状态，参数范围1到4。
     */
    public int getPrinterStatus(int type) {
        // Returns -1 without an instance or for a type outside 1 to 4, otherwise the PrintUtils
        // result.
        return (mPrinter == null || type > 4 || type < 1) ? -1 : PrintUtils.getPrinterStatus(type);
    }

    /**
     * 查询打印机信息，参数范围65到70。
     */
    public String findPrinterInfo(int type) {
        // Returns null without an instance or for a type outside 65 to 70.
        return (mPrinter == null || type < 65 || type > 70) ? null : PrintUtils.sendFindPrint(type);
    }

    /**
     * 查询打印机打印状态，参数只能是1和2。
     */
    public int queryPrintingStatus(int type) {
        // Returns -1 without an instance or for a type other than 1 or 2.
        return (mPrinter == null || (type != 1 && type != 2)) ? -1 : PrintUtils.queryPrintingStatus(type);
    }

    /**
     * 查询标签长度等数据
     */
    public int[] queryLen() {
        // Returns null without an instance; otherwise the PrintUtils result.
        return mPrinter == null ? null : PrintUtils.queryLen();
    }

    /**
     * 获取打印机电池电量
     */
    public byte[] getPrintV() {
        return mPrinter == null ? null : PrintUtils.queryBattery();
    }

    /**
     * 打印机连接查询
     */
    public int queryConnectStatus() {
        return mPrinter == null ? -1 : PrintUtils.queryConnectStatus();
    }

    /**
     * 打印纵向直线
     */
    public boolean drawLine(int labelWidth, int labelHeight, int lineDely) {
        // All three values must be non-negative; zero is accepted.
        if (mPrinter == null || labelWidth < 0 || labelHeight < 0 || lineDely < 0) return false;
        PrintUtils.drawVerticalLine(labelWidth, labelHeight, lineDely);
        return true;
    }

    /**
     * 关机
     */
    public boolean powerOff() {
        if (mPrinter == null) return false;
        PrintUtils.powerOff();
        return true;
    }

    /**
     * 范围0到7。
     */
    public boolean onPrintDownPrinter(int level) {
        // Level must be 0 to 7.
        if (mPrinter == null || (level < 0 || level > 7)) return false;
        PrintUtils.onPrintDownPrinter(level);
        return true;
    }

    /**
     * 下载图片到打印机，存储位置0到7。
     */
    public boolean onDownImgIntoPrinter(Bitmap bmp, int index) {
        // Rejects a null bitmap and slots outside 0 to 7 before passing the image on.
        if (mPrinter == null || bmp == null || (index < 0 || index > 7)) return false;
        PrintUtils.onDownImgIntoPrinter(bmp, index);
        return true;
    }

/******************************************************************************/

    /**
     * PrintLabel
     */
    public boolean printLabel(final Bitmap bit, final int width, final int heigth) {
        // Prints a single label, passing count 1 and index 1 to PrintUtils.printLabel.
        if (mPrinter == null) return false;
        PrintUtils.printLabel(bit, width, heigth, 1, 1);
        return true;
    }

    /**
     * Passes the bitmap's width and height each divided by 8 as the label size, so a 384 by 240
     * bitmap gives 48 by 30, for one label.
     */
    public boolean printBitmap(Bitmap bit, Handler callBack){
        return printBitmap(bit, bit.getWidth() / 8, bit.getHeight() / 8, 1, 1, callBack);
    }

    /**
     * PrintLabel
     */
    public boolean printBitmap(Bitmap bit, final int width, final int heigth,int labelCount,int labelIndex,
                               Handler callBack){
        // Chooses the order of the size pair from the bitmap's shape. A landscape bitmap gets the
        // larger number as width, and a portrait or square bitmap gets the smaller. For example,
        // width 40 and height 60 with a 600 by 400 bitmap pass 60, 40. With bUsingT10 the
        // KMT10Printer path runs instead and always returns true.
        if(!bUsingT10) {
            if (width < heigth) {
                if (bit.getHeight() < bit.getWidth()) {
                    return printT20Label(bit, heigth, width, labelCount, labelIndex, callBack);
                } else {
                    return printT20Label(bit, width, heigth, labelCount, labelIndex, callBack);
                }
            } else {
                if (bit.getHeight() < bit.getWidth()) {
                    return printT20Label(bit, width, heigth, labelCount, labelIndex, callBack);
                } else {
                    return printT20Label(bit, heigth, width, labelCount, labelIndex, callBack);
                }
            }
        }else if(bUsingT10){
            new KMT10Printer().doPrint(bit,null);
        }
        return true;
    }

    /**
     * PrintT20Label
     */
    public boolean printT20Label(final Bitmap bit, final int width, final int heigth) {
        // Calls PrintUtils.printLabel rather than printT20Label, with count and index 1.
        if (mPrinter == null) return false;
        PrintUtils.printLabel(bit, width, heigth, 1, 1);
        return true;
    }

    /**
     * PrintLabel
     */
    public boolean printLabel(final Bitmap bit, final int width, final int heigth, final int count, final int index) {
        // Passes count and index through to PrintUtils.printLabel unchanged.
        if (mPrinter == null) return false;
        PrintUtils.printLabel(bit, width, heigth, count, index);
        return true;
    }

    /**
     * printT20Label
     */
    public boolean printT20Label(final Bitmap bit, final int width, final int heigth, final int count, final int index) {
        // Passes the size, count and index to PrintUtils.printT20Label.
        if (mPrinter == null) return false;
        PrintUtils.printT20Label(bit, width, heigth, count, index);
        return true;
    }

    /**
     * printT20Label
     */
    public boolean printT20Label(final Bitmap bit, final int width, final int heigth, final int count, final int index,
                                 Handler callBack) {
        // Same as the five-argument printT20Label; the callBack argument is not passed on.
        if (mPrinter == null) return false;
        PrintUtils.printT20Label(bit, width, heigth, count, index);
        return true;
    }


    /**
     * PrintLabel
     */
    public boolean printLabel(final Bitmap bit, final int width, final int heigth, final int count, final int index,
                              Handler callBack) {
        // Same as the five-argument printLabel; the callBack argument is not passed on.
        if (mPrinter == null) return false;
        PrintUtils.printLabel(bit, width, heigth, count, index);
        return true;
    }

/**************************************************************************************/
    /**
     * 获取打印机是否连接成功的状态
     *
     * @return 成功返回true；连接异常和未连接返回false
     */
    public boolean getPrintState(){
        // Asks the shared port directly; when the serial constructor left the port null, this
        // throws NullPointerException.
        return  myPrinterPort.connected();
    }

}
