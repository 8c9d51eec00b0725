/*
 * Holds one process-wide printer connection over a Bluetooth, USB, serial-file or network port. It
 * turns text, drawing and setting calls into command strings or byte sequences, and all of them go
 * out through sendBytesData in writes of at most 512 bytes. The static factories create the shared
 * instance only when none exists; openConnection must then succeed, and a failed open or
 * closeConnection clears the shared reference. Bluetooth instances also start one background
 * reader that frames replies into packages and forwards progress, status, volume and version to
 * the callback; synchronous queries pause that reader while they read answers themselves. Label
 * drawing comes in two families: one builds LabelPrint strings bounded by paperWidth, and the
 * TSPL-named family checks arguments against paperWidthTSPL and paperHeightTSPL and turns send
 * results -1 and -3 into exceptions.
 */
package com.brabevia.kmlib.renvivelSync;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.bluetooth.T20Package;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.sdk.bluetooth.BluetoothPort;
import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SerialPort;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.sdk.usb.USBPort;
import com.brabevia.kmlib.kmcommon.device.WiFiPort;
import com.brabevia.kmlib.kmcommon.exception.ParameterErrorException;
import com.brabevia.kmlib.kmcommon.exception.PrinterPortNullException;
import com.brabevia.kmlib.kmcommon.exception.ReadException;
import com.brabevia.kmlib.kmcommon.exception.WriteException;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.Barcode;
import com.brabevia.kmlib.kmcommon.utils.TXT2;
import com.brabevia.kmlib.kmcommon.utils.Table;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmcommon.utils.XLog;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.LablePaperType;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PAlign;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PBarcodeType;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PRotate;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.TwoDarCodeType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * 连接上打印机连接
 */
public class PrinterInstance {
    /**
     * The shared instance. The factories assign it only while it is null. A failed openConnection
     * and closeConnection set it back to null, and the reader thread polls it on every turn to
     * decide whether to read at all.
     */
    private static PrinterInstance mInstance = null;
    /**
     * Set once by a constructor and never replaced. It stays null only when the SerialPort
     * constructor threw, which is why every send and read checks it first and returns -1.
     */
    private BasePrinterPort myPrinterPort;
    /**
     * Device handed to every callback. getBluetoothInstance sets it on each call, and setPrinter
     * sets it too.
     */
    private PrinterDevice m_pdev;
    // 用于异步接收数据
    private IKMPrinterCallback receiveCallHandler = null;
    /**
     * While false, the reader thread sleeps 20 ms per turn and reads nothing, so a synchronous
     * query can consume the printer's reply itself. Only startAsyncRespond and resumeAsyncRespond
     * set it true, so USB, serial and network instances start with it false.
     */
    private boolean bInAsyncRespond;
    /**
     * Created at most once per process and never set back to null. Later Bluetooth instances reuse
     * the same loop, which always works through whatever mInstance currently holds.
     */
    private static Thread thread = null;
    /**
     * Last status decoded by the reader thread from a command-2 package. syncGetT20PrinterState
     * sets it to Other and then waits for the reader to overwrite it.
     */
    private static PrinterStatus mcurrStatus;
    /**
     * Checked after each chunk of a multi-chunk send; once it is true, those sends return -3. It
     * stays true until startWrite clears it, so every later send of more than one chunk also stops
     * after its first chunk.
     */
    public static volatile boolean isstopwritedata = false;
    /**
     * While true, a send loop spins after the chunk it just wrote until the flag is cleared or
     * isstopwritedata becomes true.
     */
    public static volatile boolean ispausewritedata = false;
    /**
     * Bytes received but not yet consumed as a package, paired with receiverlen. Only the reader
     * thread and resumeAsyncRespond touch these two fields.
     */
    private byte[] receiverbuf;
    private int receiverlen = 0;
    public static byte[] receiveData = null;
    public static  byte[] data2 = new byte[10];
    public static  int len2 = 0;
    public static  int times2 = 0;

    /**
     * Largest single write in sendBytesData, and the merge limit in sendBytesDataBLE. For example,
     * 1300 bytes go out as 512, 512 and 276.
     */
    private static final int PACKSIZE = 512;
    private static final String TAG = "PrinterInstance";
    /**
     * First data byte of the latest command-1 (progress) package; it is forwarded to
     * onPrintProgress.
     */
    private static int mcurrProgress;

    /**
     * May return null. Most wrappers near the end of the class test it before delegating to
     * PrintUtils.
     */
    public static synchronized PrinterInstance getInstance() {
        return  mInstance;
    }

    /**
     * Drops the shared reference without calling close on the port, unlike closeConnection.
     */
    public static synchronized void freeInstance() {
        mInstance = null;
    }

    /**
     * The only constructor that starts the background reader, so callback-driven progress and
     * status exist only for Bluetooth instances.
     */
    private PrinterInstance(BluetoothDevice bthDevice, Handler rawhandler, IKMPrinterCallback callback)
    {
        this.myPrinterPort = new BluetoothPort(bthDevice, rawhandler);
        startAsyncRespond(callback);
    }

    /**
     * No reader thread is started, so bInAsyncRespond stays false and replies are read only by the
     * synchronous query methods.
     */
    private PrinterInstance(Context context, UsbDevice usbDevice, Handler handler)
    {
        this.myPrinterPort = new USBPort(context, usbDevice, handler);
    }

    /**
     * Public, so callers can build a serial instance outside the singleton; only getSerialInstance
     * stores it in mInstance. A failure while opening the SerialPort is printed and swallowed,
     * which leaves myPrinterPort null.
     */
    public PrinterInstance(File device, int baud, int flags, Handler handler) {
        try {
            myPrinterPort = new SerialPort(device, baud, flags, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the USB constructor, this starts no reader thread.
     */
    private PrinterInstance(String ip, int port, Handler handler) {
        this.myPrinterPort = new WiFiPort(ip, port, handler);
    }
    /**
     * The callback must be stored and the flag raised before the thread starts, because the loop
     * reads both through mInstance as soon as it runs.
     */
    private void startAsyncRespond(IKMPrinterCallback callback) {
        receiveCallHandler = callback;
        bInAsyncRespond = true;
        checkReceiveData();
    }
    /**
     * Used around synchronous reads so the reader thread does not consume a reply meant for the
     * caller.
     */
    public void pauseAsyncRespond() {
        bInAsyncRespond = false;
        Clog.v("pauseAsyncRespond");
    }
    /**
     * Setting receiverlen to 0 throws away any partial package bytes held from before the pause,
     * so framing restarts with the next read.
     */
    public void resumeAsyncRespond() {
        bInAsyncRespond = true;
        Clog.v("resumeAsyncRespond");
        receiverlen = 0;
    }
    /**
     * Starts the single reader loop only when none exists. Each turn reads up to 100 bytes,
     * appends them to receiverbuf, then pulls out every complete package and dispatches it by
     * command number to receiveCallHandler.
     */
    private void checkReceiveData() {
        if (thread == null) {
            Clog.v("启动checkReceiveData!");
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for ( ; ; ) {
                        try {
                            if (mInstance == null || !mInstance.bInAsyncRespond) { // closed, or paused while a synchronous query reads its answer
                                Thread.sleep(20);
                                continue;
                            }
                            // A fresh 100-byte array for each read; n tells how many of its bytes
                            // are valid.
                            byte[] buffer = new byte[100];
                            int n = mInstance.readBytes(buffer);
                            if (n > 0) {
                                byte[] newbuf;
                                // Caps the pending bytes at 200. For example, 150 pending bytes
                                // plus 60 new ones is 210, so the 150 are dropped and the buffer
                                // holds only the 60 new bytes.
                                if (receiverlen + n > 200) {
                                    receiverlen = 0;
                                }
                                // Builds a new array of pending bytes followed by the new ones;
                                // receiverbuf is always exactly receiverlen long after this step.
                                newbuf = new byte[receiverlen + n];
                                if (receiverlen > 0) {
                                    System.arraycopy(receiverbuf, 0, newbuf, 0, receiverlen);
                                }
                                if (n > 0) {
                                    System.arraycopy(buffer, 0, newbuf, receiverlen, n);
                                }
                                receiverbuf = newbuf;
                                receiverlen = receiverlen + n;

                                Clog.v("" + KMString.bytesToHexStr(receiverbuf, receiverlen));

                                // Loops until no package prefix remains or the package at the
                                // prefix is not yet complete, so one read can yield several
                                // callbacks.
                                for ( ; ; ) {
                                    // A negative position means no package start is in the pending
                                    // bytes, which ends the inner loop and waits for more data.
                                    int pos = T20Package.posPREFIX(receiverbuf, receiverlen);
                                    if (pos >= 0) {
                                        T20Package.T20DataPackage pkg = T20Package.getPackage(receiverbuf, pos, receiverlen);
                                        // A null package means the bytes after the prefix are
                                        // incomplete; they stay pending and are retried after the
                                        // next read.
                                        if (pkg == null) {
                                            break;
                                        }
                                        // usedlen is a static field filled in by getPackage, so it
                                        // must be read right after that call and before any other
                                        // package is parsed.
                                        int uselen = T20Package.T20DataPackage.usedlen;
                                        Clog.v("" + (int) pkg.mCMD);

                                        Bundle bundle = new Bundle();
                                        bundle.putByteArray("result", buffer);
                                        switch (pkg.mCMD) {
                                            case 1: // 打印进度
                                                mcurrProgress = pkg.mData[0];
                                                mInstance.receiveCallHandler.onPrintProgress(m_pdev, null, PrintProgress.Success, mcurrProgress);
                                                break;
                                            case 2: // 设备状态
                                                // The first data byte is translated by
                                                // PrinterStatus.fromT20 and also kept in mcurrStatus
                                                // for syncGetT20PrinterState.
                                                mcurrStatus = PrinterStatus.fromT20(pkg.mData[0]);
                                                Clog.v("" + mcurrStatus.toString());
                                                mInstance.receiveCallHandler.onPrinterStateChange(m_pdev, mcurrStatus, null);
                                                break;
                                            // Commands 4 and 5 are consumed from the buffer
                                            // without any callback.
                                            case 4:
                                            case 5:
                                                break;
                                            // A volume change is reported with the first data byte
                                            // as the extra value.
                                            case 9: // 音量变化
                                                PrinterStatus kmStatus = PrinterStatus.KMIP_VOLCHANGED;
                                                mInstance.receiveCallHandler.onPrinterStateChange(m_pdev, kmStatus, pkg.mData[0]);
                                                break;
                                            case 10: // 版本信息
                                                mInstance.receiveCallHandler.onPrinterStateChange(m_pdev, PrinterStatus.KMIP_VERSION,
                                                        new String(pkg.mData));
                                                break;
                                            // Any other command number is still consumed, and is
                                            // reported as PrinterStatus.Other with no data.
                                            default:
                                                mInstance.receiveCallHandler.onPrinterStateChange(m_pdev, PrinterStatus.Other, null);
                                                break;
                                        }
                                        // Skips the package and anything before its prefix, then
                                        // keeps the rest. For example, with 30 pending bytes, a
                                        // prefix at 4 and usedlen 10, pos becomes 14 and 16 bytes
                                        // stay pending.
                                        pos += uselen;
                                        int m = receiverlen - pos;
                                        newbuf = new byte[m];
                                        if (m > 0) {
                                            System.arraycopy(receiverbuf, pos, newbuf, 0, m);
                                        }
                                        receiverbuf = newbuf;
                                        receiverlen = m;

                                        Clog.v("" + KMString.bytesToHexStr(receiverbuf));
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
            thread.start();
        }
    }
    /**
     * Needs the reader thread to be running and not paused, because it only watches mcurrStatus.
     * It polls every 50 ms; a timeout of 300 gives at most six polls. With no reply it returns
     * Other, which looks the same as a reply the reader also maps to Other.
     */
    public PrinterStatus syncGetT20PrinterState(int timeout) {
        if (mInstance == null) {
            return PrinterStatus.Fail;
        }
        // Lock is an interned string literal, so every instance synchronizes on the same object
        // here.
        synchronized (Lock) {
            mcurrStatus = PrinterStatus.Other;
        }
        // Sends the status query only after mcurrStatus has been reset, so a stale status cannot
        // end the wait at once.
        sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);
        while ( (mcurrStatus == PrinterStatus.Other) && (timeout > 0) ) {
            KMTask.Sleep(50);
            timeout -= 50;
        }
        Clog.v("时间到，返回！" + mcurrStatus.toString());
        return mcurrStatus;

    }
    /**
     * Reads the reply itself while the reader is paused. It repeats 10-byte reads until one starts
     * with 30, 2 or the elapsed time exceeds timeout, then resumes the reader and decodes byte 2.
     */
    public PrinterStatus syncGetT20PrinterState2(int timeout) {
        pauseAsyncRespond();
        if (mInstance != null) {
            long start = System.currentTimeMillis();
            mInstance.sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);
            byte [] buffer;
            while (true) {
                // Each attempt uses a new array, so a short read cannot leave bytes from an
                // earlier attempt that would match the header.
                buffer = new byte[10];
                if (readBytes(buffer) > 0) {
                    // 状态应答：包头 30，命令 2
                    if ( (buffer[0] == 30) && (buffer[1] == 2) ) {
                        break;
                    }
                }
                long end = System.currentTimeMillis();
                // The elapsed time is checked only between reads, so the total wait can exceed
                // timeout by however long one read blocks.
                if ( (end - start) > timeout ) {
                    break;
                }
            }
            // Resuming also drops bytes the reader held from before the pause.
            resumeAsyncRespond();
            // Only a buffer still starting with 30, 2 is decoded. For example, 30, 2, x gives
            // PrinterStatus.fromT20(x), and anything else gives Fail.
            return (buffer[0] == 30 && buffer[1] == 2) ? PrinterStatus.fromT20(buffer[2]) : PrinterStatus.Fail;
        } else {
            return PrinterStatus.Fail;
        }
    }
    protected final String Lock = "T1-20SynchronousLock2";

    public static void resumeWrite(){
        ispausewritedata = false;
    }

    public static void pauseWrite(){
        ispausewritedata = true;
    }

    /**
     * Must be called after stopWrite before the next long send; otherwise any send needing more
     * than one chunk returns -3 after its first chunk.
     */
    public static void startWrite(){
        isstopwritedata = false;
    }
    public static void stopWrite(){
        isstopwritedata = true ;
    }

    /**
     * Only sends the query; the answer arrives later through the reader thread as
     * onPrinterStateChange. Nothing is sent when no callback is registered.
     */
    public void chkPrinterStatusAsync() {
        //非空的情况下才做
        if (receiveCallHandler != null) {
            mInstance.sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);
      }
    }

    public BasePrinterPort getConnectDevice() {
        return myPrinterPort;
    }

    /**
     * 获取蓝牙实例对象
     * @param pdev  打印机设备
     * @param handler handler
     * @param callback 回调
     * @return  PrinterInstance
     */
    public static synchronized PrinterInstance getBluetoothInstance(PrinterDevice pdev, Handler handler, IKMPrinterCallback callback) {
        // If any instance already exists, of whatever port type, it is returned unchanged except
        // for bUsingT10 and m_pdev. pdev must be non-null when no instance exists yet, because its
        // address is read before the null check below.
        if (mInstance == null) {
            BluetoothDevice bthDevice;
            bthDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pdev.getAddr());
            mInstance = new PrinterInstance(bthDevice, handler, callback);
        }
        if (pdev != null) {
            if (pdev.getName() != null) {
                // bUsingT10 decides whether printBitmap goes to the T20 label path or to
                // RenviVelT10Sync.
                mInstance.bUsingT10 = SupportedPrinters.isT10Printer(pdev.getName(), "");
            }
        }
        // Runs on every call, so a later call with a different device redirects all callbacks to
        // that device.
        mInstance.m_pdev = pdev;
        return mInstance;
    }
    /**
     * Requires an existing shared instance; otherwise the assignment throws NullPointerException.
     */
    public static synchronized void setPrinter(PrinterDevice pdev) {
        mInstance.m_pdev = pdev;
    }

    /**
     * 获取USB实例对象
     * @param context   context
     * @param usbDevice USB设备
     * @param handler   handler
     * @return  PrinterInstance
     */
    public static synchronized PrinterInstance getUsbInstance(Context context, UsbDevice usbDevice, Handler handler) {
        // As with the other factories, an existing instance of any port type is returned as-is,
        // and the arguments are ignored.
        if (mInstance == null) {
            mInstance = new PrinterInstance(context, usbDevice, handler);
        }
        return mInstance;
    }

    /**
     * 获取Wifi实例对象
     * @param ip WIFI IP
     * @param port 端口号
     * @param handler   handler
     * @return    PrinterInstance
     */
    public static synchronized PrinterInstance getWifiInstance(String ip, int port, Handler handler) {
        if (mInstance == null) {
            mInstance = new PrinterInstance(ip, port, handler);
        }
        return mInstance;
    }

    /**
     * 获取串口实例对象
     * @param device 串口文件
     * @param baud  波特率
     * @param flags 打开标志
     * @param handler   handler
     * @return PrinterInstance
     */
    public static synchronized PrinterInstance getSerialInstance(File device, int baud, int flags, Handler handler) {
        if (mInstance == null) {
            mInstance = new PrinterInstance(device, baud, flags, handler);
        }
        return mInstance;
    }

    /**
     * 打开连接
     * @return 打开打印机回话是否成功
     */
    public boolean openConnection() {
        // Must succeed before any send or read. Both failure paths clear mInstance, so the next
        // factory call builds a fresh instance, while the caller still holds the failed one.
        if(myPrinterPort == null){
            XLog.e("printer","no do_init the printer and myPrinterPort is null");
            mInstance = null;
            return false;
        } else {
            // 是否打开成功
            if (this.myPrinterPort.open()) {
                return true;
            }  else {
                // 如果失败，实例置空
                mInstance = null;
                return false;
            }
        }
    }

    /**
     * 断开连接
     */
    public void closeConnection() {
        // Clears mInstance even when there was no port; the reader thread then idles, because it
        // skips reading while mInstance is null.
        if (null == this.myPrinterPort) {
            XLog.e("printer","close failed! myPrinterPort is null");
        } else {
            this.myPrinterPort.close();
        }
        mInstance = null;
    }
    /** 蓝牙打印，存在分包发送的功能 */
    public int sendBytesDataBLE(ArrayList<byte[]> datas) {
        if (null == this.myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            return -1;
        } else if (null == datas || datas.size() == 0){
            XLog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
            return -2;
        } else {
            int n = 0;
            byte[] dd = new byte[0];
            ArrayList<byte[]> sendData = new ArrayList<byte[]>();
            for (byte[] data : datas) {
                // Flushes the current chunk before adding an array that would push it past
                // PACKSIZE; n tracks the chunk's byte count.
                if (n + data.length > PACKSIZE) {
                    sendData.add(dd);
                    n = 0;
                    dd = new byte[0];
                }
                n += data.length;
                byte[] buf = new byte[dd.length + data.length];
                System.arraycopy(dd, 0, buf, 0, dd.length);
                System.arraycopy(data, 0, buf, dd.length, data.length);
                dd = buf;
            }
            // Adds the last partly filled chunk.
            if (dd.length > 0) {
                sendData.add(dd);
            }
            int seq = 0;
            for (byte[] d : sendData) {
                this.myPrinterPort.write(d);
                seq++;
                // Passes a progress string such as 2/5 (chunk number over chunk count) to
                // TXT2.writeTxt.
                TXT2.writeTxt(String.valueOf(seq) + "/" + sendData.size());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stop and pause are honoured only between chunks; while paused, the thread spins
                // without sleeping.
                if (isstopwritedata) {
                    return -3;
                } else {
                    while (ispausewritedata) {
                        if (isstopwritedata) {
                            return -3;
                        }
                    }
                }
            }
            return datas.size();
        }
    }
    /**
     * Writes srcData in full 512-byte chunks with a 20 ms pause after each, then writes the
     * remainder. 1300 bytes give two chunks of 512 and a remainder of 276. Input of 512 bytes or
     * less is written in one call. Returns the length on success, -1 without a port, -2 for null
     * or empty data, and -3 when stopped or when the last write reports a negative result.
     */
    public int sendBytesData(byte[] srcData) {
        if (null == this.myPrinterPort) {
            XLog.e(TAG, "sendBytesData failed! myPrinterPort is null");
            return -1;
        } else if (srcData != null && srcData.length != 0){
            Log.d(TAG, "");
            int nPackLen = PACKSIZE;
            int nPackNum = srcData.length / nPackLen;
            byte[] sendBytes = new byte[nPackLen];
            // The remainder length is srcData.length mod 512; for an exact multiple such as 1024
            // it is 0.
            byte[] sendBytes2 = new byte[srcData.length - nPackLen * nPackNum];
            if (nPackNum >= 1) {
                for (int i = 0; i <= nPackNum -1; i++) {
                    System.arraycopy(srcData, i * nPackLen, sendBytes, 0, nPackLen);
                    this.myPrinterPort.write(sendBytes);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Between full chunks, the same stop and busy-wait pause handling as
                    // sendBytesDataBLE.
                    if (isstopwritedata) {
                        return -3;
                    } else {
                        while (ispausewritedata) {
                            if (isstopwritedata) {
                                return -3;
                            }
                        }
                    }

                }
                System.arraycopy(srcData, nPackNum * nPackLen, sendBytes2, 0, srcData.length - nPackLen * nPackNum);
                if (this.myPrinterPort.write(sendBytes2) < 0) {
                    return -3;
                }
            } else if (this.myPrinterPort.write(srcData) < 0) {
                return -3;
            }
            return srcData.length;
        } else {
            XLog.w(TAG, "sendBytesData failed! srcData is null or srcData has no srcData!");
            return -2;
        }
    }
    /**
     * 从打印机读取数据
     * @param buffer 接收数据的缓冲区
     * @return 读到的字节数
     */
    public int readBytes(byte[] buffer) {
        if (null == this.myPrinterPort) {
            Clog.v("sendBytesData failed! myPrinterPort is null");
            return -1;
        } else if (buffer == null || buffer.length == 0) {
            Clog.v("buffer is null");
            return -2;
        } else {
            return this.myPrinterPort.read(buffer, 2000);
        }
    }
    /**
     * Every text command in this class goes through here, so charsetName decides the bytes of all
     * label strings. If the encoding is unsupported, data stays null and sendBytesData returns -2
     * without writing. The send result is returned, which is what the TSPL methods map to
     * exceptions.
     */
    public int printText(String content) {
        // 将content按照字符编码格式转换为byte数组
        byte[] data = null;

        // 如果设置了字符编码
        try {
            if (charsetName != "") {
                data = content.getBytes(charsetName);
            } else {
                data = content.getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 发送数据到打印机
        return sendBytesData(data);
    }
    /**
     * Utils converts the bitmap to printer bytes, compressed or plain; the send result is not
     * returned.
     */
    public void printImage(Bitmap bitmap, PAlign alignType, int left, boolean isCompressed) {
        if (isCompressed) {
            byte[] compressedBytes = Utils.compressBitmap2PrinterBytes(bitmap, alignType, left);
            sendBytesData(compressedBytes);
        } else {
            byte[] monoBytes = Utils.bitmap2PrinterBytes(bitmap, alignType, left);
            sendBytesData(monoBytes);
        }

    }

    /**
     * Utils converts the colour bitmap to grey printer bytes, honouring the isCompressed flag.
     */
    public void printColorImg2Gray(Bitmap bitmap, PAlign alignType,
            int left, boolean isCompressed) {

        byte[] grayBytes = Utils
                .convertGreyImg(bitmap, alignType, left, isCompressed);
        sendBytesData(grayBytes);
    }

    /**
     * Same as the three-argument overload below with pointNum 0.
     */
    public void printImageStylus(Bitmap bitmap, int multiple) {
        byte[] grayBytes = Utils.bitmap2PrinterBytes_stylus(bitmap, multiple, 0);

        sendBytesData(grayBytes);

    }

    public void printImageStylus(Bitmap bitmap, int multiple, int pointNum) {
        byte[] img = Utils.bitmap2PrinterBytes_stylus(bitmap, multiple, pointNum);

        sendBytesData(img);

    }

    /**
     * The table is sent as its text through printText, so charsetName applies.
     */
    public void printTable(Table table) {
        printText(table.getTableText());
    }

    public int printBarCode(Barcode barcode) {
        return sendBytesData(barcode.getBarcodeData());
    }

    /**
     * Right-edge bound in dots for drawLine, drawBorder and the area form of drawText; pageSetup
     * can change it.
     */
    private int paperWidth = 576;
    private int MAX_WIDTH_DOT = 384;

    /**
     * 获取纸宽。由于标签纸宽不止一种，因此下面的方法尤其重要。
     * @return  paperWidth
     */
    public int getPaperWidth()
    {
        return paperWidth;
    }

    /**
     * 设置纸宽。
     */
    public void setPaperWidth( int paperWidth )
    {
        this.paperWidth = paperWidth;
    }

    /** 标签方式打印的页面设置，比如页面宽度 */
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
        String labelSetPage = LabelPrint.label_set_page(pageWidth, pageHeight, 0);
        this.printText(labelSetPage);
    }

    /**
     * Border width last stored by drawBorder or drawBorderTSPL; the area text methods shrink their
     * right edge by it.
     */
    private int mLineWidth = 0;
    public void drawLine(int lineWidth, int x1, int y1, int x2, int y2, boolean isLineRight) {
        // 线宽超过5时按1处理；终点x加线宽越界时，终点x改为纸宽减线宽
        String str = LabelPrint.label_put_lines(lineWidth > 5 ? 1 : lineWidth, x1, y1,
                x2 + lineWidth > paperWidth ? paperWidth - lineWidth : x2, y2, isLineRight);
        // The clamp tests the original lineWidth. For example, with width 8, x2 572 and paper 576,
        // 580 exceeds 576, so x2 becomes 568 while the width sent is 1.
        this.printText(str);
    }

    /**
     * Clamps the right edge with the original width before a width above 5 is reset to 1. For
     * example, with paper 576, width 3 and right edge 575, 578 exceeds 576, so the edge becomes
     * 573.
     */
    public void drawBorder(int lineWidth, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y) {
        if(bottom_right_x + lineWidth > paperWidth){
            bottom_right_x = paperWidth - lineWidth;
        }
        if(lineWidth > 5){
            lineWidth = 1;
        }
        // Remembered so later area text stays inside the border.
        mLineWidth = lineWidth;
        String str = LabelPrint.label_put_box(lineWidth, top_left_x, top_left_y, bottom_right_x, bottom_right_y);
        this.printText(str);
    }

    /**
     * LabelPrint.FontSize turns the enum into a font number and a size. An underline value outside
     * 0..2 becomes 0. label_put_text receives the underline before the reverse flag.
     */
    public void drawText(int x, int y, String text, LableFontSize fontSize, PRotate rotate, int bold, int reverse, int ul) {
        LabelPrint.FontSize FS = new LabelPrint.FontSize();
        FS.getFontAndSize(fontSize);
        int varFont = FS.getFont();
        int varSize = FS.getSize();
        if (ul < 0 || ul > 2) {
            ul = 0;
        }
        String str = LabelPrint.label_put_text(x, y,text,varFont,varSize,rotate,bold,ul,reverse);
        this.printText(str);
    }

    /**
     * Wraps the text into lines that fit the area, then places each line by the horizontal and
     * vertical alignment and draws it with the single-point drawText. When reverse is 1, the area
     * is inverted once after the last line.
     */
    public void drawText(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign xAlign, PAlign yAlign,
            String text, LableFontSize fontSize, int bold, int reverse, int underline, int deleteline, PRotate rotate) {
        // Keeps the area inside the last border width; for example, with mLineWidth 2, an end of
        // 580 on 576 paper becomes 574.
        if(mLineWidth + area_end_x > paperWidth){
            area_end_x = paperWidth - mLineWidth;
        }
        int areaWidth = area_end_x - area_start_x;
        int areaHeight = area_end_y - area_start_y;
        int fontRealSize = 0;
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
                fontRealSize = 24;
        }

        // Keys run from 0 to size-1. Entry [0] is parsed as a number and used as the line's width
        // for alignment, and entry [1] is the text drawn.
        Map<Integer, String[]> mapText = Utils.dealContent(text, areaWidth, areaHeight, fontSize);
        int text_x = 0;
        int text_y = 0;
        for (int i = 0; i < mapText.size(); i++) {
            if (xAlign == PAlign.CENTER) {
                text_x = area_start_x + (areaWidth - Integer.parseInt(mapText.get(i)[0])) / 2;
            } else if (xAlign == PAlign.END) {
                text_x = area_start_x + (areaWidth - Integer.parseInt(mapText.get(i)[0]));
            } else {
                text_x = area_start_x;
            }
            // Vertical alignment places the whole block. With an area from 100 to 300, three lines
            // and size 24, CENTER gives 100 + (200 - 72) / 2 = 164.
            if (yAlign == PAlign.CENTER) {
                text_y = area_start_y + (areaHeight - (mapText.size() * (fontRealSize))) / 2;
            } else if (yAlign == PAlign.END) {
                text_y = area_end_y - (mapText.size() * (fontRealSize));
            } else {
                text_y = area_start_y;
            }
            Log.i(TAG, "area_start_x:"+ area_start_x + "area_end_x" +area_end_x+
                    "areaWidth:"+areaWidth + "text_x:" +text_x + ""+Integer.parseInt(mapText.get(i)[0]));
            if ( i == 0){
                text_y = text_y + i * (fontRealSize);
            }else {
                text_y = text_y + i * (fontRealSize) + i * 3;
            }
            if ( underline < 0 || underline > 2 ){
                underline = 0;
            }
            String str = mapText.get(i)[1];
            // Each line is drawn with reverse 0, so single lines are never inverted on their own.
            drawText(text_x,text_y,str,fontSize,rotate,bold,0,underline);
            // The whole area is inverted once, after its last line: each inversion flips what is already drawn.
            if (reverse == 1 && i == mapText.size() - 1) {
                if(mLineWidth + area_end_x > 576){
                    area_end_x = 576 - mLineWidth;
                }
                // Shrinks the band by the border width at the right and top. With mLineWidth 2, x
                // from 10 to 300 and y from 50 to 150, the band runs from 10 to 298 starting at y
                // 52, and its last field is 150 - 52 = 98.
                area_end_x = area_end_x - mLineWidth;
                area_start_y = area_start_y + mLineWidth;

                String label_inverse_line = "INVERSE-LINE " + area_start_x + " " + area_start_y + " " + area_end_x + " " + area_start_y
                    + " " + (area_end_y - area_start_y) + "\r\n";
                this.printText(label_inverse_line);
                Log.i("", label_inverse_line);
            }
        }

    }

    /**
     * Maps the barcode type by enum ordinal (5, 8, 11, 12 and 13 have their own strings, and
     * unlisted ordinals use 128) and folds every rotation other than Rotate_0 into 1. Reordering
     * PBarcodeType changes the mapping.
     */
    public void drawBarCode(int x, int y, String data, PBarcodeType type, int narrow, int height, PRotate rotate){
        String bcType = "";
        switch (type.ordinal()) {
            case 5:
                bcType = "39";
                break;
            case 6:
                bcType = "";
                break;
            case 7:
                bcType = "";
                break;
            case 8:
                bcType = "UPCA";
                break;
            case 11:
                bcType = "93";
                break;
            case 12:
                bcType = "128";
                break;
            case 13:
                bcType = "CODABAR";
                break;
            default:
                bcType = "128";
                break;
        }
        int roto = 0;
        if (rotate == PRotate.Rotate_0) {
            roto = 0;
        } else {
            roto = 1;
        }
        String str = LabelPrint.label_put_barcode(x,y,data, bcType, roto, narrow, height);
        this.printText(str);
    }

    /**
     * xAlign becomes code 0, 1 or 2, and the bc_y argument is replaced by a position computed from
     * yAlign. With CENTER, y from 100 to 300 and height 80, it gives 100 + (200 - 80) / 2 = 160.
     * Three separate texts are sent.
     */
    public void drawBarCode(int area_start_x, int area_start_y, int area_end_x, int area_end_y,
                            PAlign xAlign, PAlign yAlign, int bc_x, int bc_y, String data, PBarcodeType type, int narrow,
                            int height, PRotate rotate) {
        String str = "";
        byte bcAlign = 0;
        if (xAlign == PAlign.CENTER) {
            bcAlign = 1;
        } else if (xAlign == PAlign.END) {
            bcAlign = 2;
        } else {
            bcAlign = 0;
        }
        if (yAlign == PAlign.CENTER) {
            bc_y = area_start_y + (area_end_y - area_start_y - height) / 2;
        } else if (yAlign == PAlign.END) {
            bc_y = area_end_y - height;
        } else {
            bc_y = area_start_y;
        }
        // Compares enum constants, so unlike the ordinal switch above it does not depend on
        // declaration order; unlisted types keep 128.
        String bcType = "128";
        if(type == PBarcodeType.CODABAR){
            bcType="CODABAR";
        }else if(type == PBarcodeType.CODE128){
            bcType="128";
        }else if(type == PBarcodeType.CODE39){
            bcType="39";
        }else if(type == PBarcodeType.CODE93){
            bcType="93";
        }else if(type == PBarcodeType.JAN8_EAN8){
            bcType="";
        }else if(type == PBarcodeType.JAN3_EAN13){
            bcType="";
        }else if(type == PBarcodeType.UPC_A){
            bcType="UPCA";
        }else if(type == PBarcodeType.UPC_E){
            bcType="UPCE";
        }
        str = str + area_start_x + " " + area_start_y + " " + area_end_x + " " + area_end_y + " " + bcAlign +"\r\n";
        Log.i("", str);
        this.printText(str);
        str = "";
        str = str + (rotate != PRotate.Rotate_0 ? "" : "");
        // The barcode line carries the type, the narrow width, a fixed 2, the height, the area's
        // left x, the computed y and the data.
        str = str + " " + bcType + " " + narrow + " " + 2 + " "+ height + " " + area_start_x + " " + bc_y+" "+data+"\r\n";
        this.printText(str);
        Log.i("", str);
        str = "";
        str = str +"";
        this.printText(str);
        Log.i("", str);
    }

    /**
     * Joins the rotation text, x, y, ver, a line break, the level text and the data into one
     * string sent by printText. An lel outside 0..3 keeps the initial level text.
     */
    public void drawQrCode(int x, int y, String data, PRotate rotate, int ver, int lel){
        String ecLevel = "";
        if(lel == 0){
            ecLevel = "";
        }else if(lel == 1) {
            ecLevel = "";
        }else if(lel == 2) {
            ecLevel = "";
        }else if(lel == 3){
            ecLevel = "";
        }
        String roto = "";
        if (rotate == PRotate.Rotate_0) {
            roto = "";
        } else{
            roto = "";
        }
        String str = roto + "" + x + " " + y + "" + ver + "\r\n" + ecLevel + "" + data + "";

        this.printText(str);
        Log.i("", str);
    }

    /**
     * The row width sent is the bitmap width in bytes, rounded up: 100 pixels gives 13 and 96
     * gives 12. The header fields are followed by LabelPrint.bmp2str of the bitmap.
     */
    public void drawGraphic(int x, int y, int w, int h, Bitmap bmp){
        int pic_x = x-12;
        int pic_y = y-32;
        int picoffset_x = 0;
        if(bmp.getWidth()%8 != 0){
            picoffset_x = bmp.getWidth()/8 + 1;
        }else{
            picoffset_x = bmp.getWidth()/8;
        }
        String picstream = LabelPrint.bmp2str(bmp);
        String str = "";
        str = str + picoffset_x + " " + bmp.getHeight() + " " + pic_x + " " + pic_y + " " + picstream;
        this.printText(str);
        Log.i("", str);
    }

    /**
     * Scales the bitmap to exactly width by height, aligns it inside the area and delegates to the
     * point form. With END, an area ending at 400 and a width of 120 puts it at x 280.
     */
    public void drawGraphic(int start_x, int start_y, int end_x, int end_y, PAlign xAlign, PAlign yAlign, int width, int height, Bitmap bmp){
        Bitmap tmpbmp = null;
        int tmp_x = 0,tmp_y = 0;

        tmpbmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        height = tmpbmp.getHeight();
        width = tmpbmp.getWidth();
        tmp_x = 0;
        tmp_y = 0;
        if (xAlign == PAlign.CENTER) {
            tmp_x =  start_x + (end_x - start_x - width ) / 2;
        } else if (xAlign == PAlign.END) {
            tmp_x = end_x - width;
        } else {
            tmp_x = start_x;
        }
        if (yAlign == PAlign.CENTER) {
            tmp_y = start_y + (end_y - start_y - height) / 2;
        } else if (yAlign == PAlign.END) {
            tmp_y = end_y - height;
        } else {
            tmp_y = start_y;
        }
        this.drawGraphic(tmp_x, tmp_y, tmpbmp.getWidth(), tmpbmp.getHeight(), tmpbmp);
    }


// <editor-fold defaultstate="collapsed" desc="打印出纸控制">

    public void print(PRotate rotate, int printOutSize){
        String str = "";
        str = LabelPrint.label_print(rotate, printOutSize);
        this.printText(str);
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="TSPL指令打印">
    private int paperWidthTSPL = 440; // TSPL画框时判断画的框是否越界时需要
    /**
     * 获取TSPL纸宽。由于标签纸宽不止一种，因此下面的方法尤其重要。
     * @return  paperWidthTSPL
     */
    public int getPaperWidthTSPL()
    {
        return paperWidthTSPL;
    }

    /**
     * 设置TSPL纸宽。
     */
    public void setPaperWidthTSPL( int paperWidth )
    {
        this.paperWidthTSPL = paperWidth;
    }

    /**
     * 设置标签纸种类
     * @param paperWidthType 标签纸种类(0、1、2)
     * @param pageWidth 页面宽度
     * @param pageHeight 页面高度
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void pageSetupTSPL(int paperWidthType, int pageWidth, int pageHeight) throws WriteException,
            PrinterPortNullException, ParameterErrorException {
            // Type 0, 1 or 2 sets the bound to 448, 640 or 800. Any other type returns quietly,
            // without sending a page command and without an exception.
            switch (paperWidthType) {
                case 0:
                    setPaperWidthTSPL(448); // TSPL画框时判断画的框是否越界时需要
                    break;
                case 1:
                    setPaperWidthTSPL(640); // TSPL画框时判断画的框是否越界时需要
                    break;
                case 2:
                    setPaperWidthTSPL(800); // TSPL画框时判断画的框是否越界时需要
                    break;
                default:
                    return;
            }
            // Only -1 and -3 are turned into exceptions; -2 from an empty or unencodable string
            // passes silently, as in every TSPL method below.
            int setPage = printText(LabelPrint.label_set_pageTSPL(pageWidth, pageHeight));
            if (setPage == -1) {
                throw new PrinterPortNullException("");
            } else if (setPage == -3) {
                throw new WriteException("");
            }

    }

    /**
     * Fixed lower bound for all TSPL y and height checks; no setter for it is shown.
     */
    private int paperHeightTSPL = 1500; // TSPL画框时判断画的框是否越界时需要
    /**
     * 画线
     * @param x_offsent 线段起点x
     * @param y_offsent 线段起点y
     * @param width 线段宽
     * @param height 线段高
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     * @throws Exception 普通异常
     */
    public void drawLineTSPL(int x_offsent,int y_offsent, int width,int height)
            throws WriteException,PrinterPortNullException,ParameterErrorException,Exception {
        if (x_offsent < 0 || y_offsent < 0 || width < 0 || width == 0 || height < 0 || height == 0
                || x_offsent > paperWidthTSPL || x_offsent == paperWidthTSPL
                || y_offsent == paperHeightTSPL || y_offsent > paperHeightTSPL
                || height > paperHeightTSPL || width > paperWidthTSPL) {
            throw new ParameterErrorException("");
        } else {
            if (width > 5 && height >  5) {
                throw new ParameterErrorException("");
            } else {
                String str = LabelPrint.label_put_linesTSPL(x_offsent,y_offsent, width,height);
                int rsv =  printText(str);
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
            }
        }
    }

    /**
     * 画框
     * @param linewidth 画框线宽
     * @param top_left_x 框顶点x
     * @param top_left_y 框顶点y
     * @param bottom_right_x 框右下角x
     * @param bottom_right_y 框右下角y
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void drawBorderTSPL(int linewidth, int top_left_x, int top_left_y,
                               int bottom_right_x, int bottom_right_y)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (top_left_x < 0 || top_left_y < 0 || bottom_right_x < 0 || bottom_right_y < 0
                || top_left_x > paperWidthTSPL || top_left_x == paperWidthTSPL
                || top_left_y == paperHeightTSPL || top_left_y > paperHeightTSPL
                || bottom_right_x > paperWidthTSPL || bottom_right_y > paperHeightTSPL
                || bottom_right_x == 0 || bottom_right_y == 0
                || linewidth < 0 || linewidth == 0
                || linewidth > 5
                ) {
            throw new ParameterErrorException("");
        } else {
                mLineWidth = linewidth;
                String str = LabelPrint.label_put_boxTSPL(linewidth, top_left_x, top_left_y, bottom_right_x, bottom_right_y);
                int rsv =  printText(str);
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
            }
    }

    /**
     * 画圆
     * @param thickness 线宽
     * @param circle_x 起点x坐标
     * @param circle_y 起点y坐标
     * @param circle_diameter 圆的直径
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void drawCircleTSPL(int thickness, int circle_x, int circle_y, int circle_diameter)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (thickness < 0 || thickness == 0 || circle_x < 0 || circle_x == 0
                || circle_y < 0 || circle_y == 0 || circle_diameter < 0 || circle_diameter == 0
                || circle_x > paperWidthTSPL || circle_x == paperWidthTSPL
                || circle_y > paperHeightTSPL || circle_y == paperHeightTSPL
                || circle_diameter > paperHeightTSPL || circle_diameter == paperHeightTSPL
                || circle_diameter > paperWidthTSPL || thickness > 5
                ) {
            throw new ParameterErrorException("");
        } else {
            String str = LabelPrint.label_put_circleTSPL(circle_x, circle_y, circle_diameter, thickness);
            int rsv =  printText(str);
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }

        }
    }

    /**
     * Both magnification factors must be 1..4, and the start point must lie strictly inside the
     * paper.
     */
    public void drawTextTSPL(int x, int y, boolean simpleTraditionalChinese,
                           int xNltiplication, int yMultiplication, PRotate rotate, String text)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (x < 0 || y < 0 || xNltiplication < 1 || yMultiplication < 1
                || x > paperWidthTSPL || x == paperWidthTSPL
                || y > paperHeightTSPL || y == paperHeightTSPL
                || xNltiplication > 4 || yMultiplication > 4
                ) {
            throw new ParameterErrorException("");
        } else {
            String varString = LabelPrint.label_put_textTSPL(x, y, simpleTraditionalChinese, xNltiplication, yMultiplication,rotate, text);
            int rsv = printText(varString);
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
        }
    }

    /**
     * Wraps text to the area with Utils.dealContentTL using the x magnification, then places each
     * line by alignment and draws it through the validating point form.
     */
    public void drawTextTSPL(int area_start_x, int area_start_y, int area_end_x, int area_end_y, PAlign xAlign, PAlign yAlign,
                             boolean simpleTraditionalChinese,int xNltiplication, int yMultiplication, PRotate rotate,String text)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (area_start_x < 0 || area_start_y < 0 || area_end_x < 0 || area_end_x == 0
                || area_end_y < 0 || area_end_y == 0
                || area_start_x > paperWidthTSPL || area_start_x == paperWidthTSPL
                || area_start_y == paperHeightTSPL || area_start_y > paperHeightTSPL
                || area_end_x > paperWidthTSPL || area_end_y > paperHeightTSPL
                || xNltiplication < 1 || xNltiplication > 4
                || yMultiplication < 1 || yMultiplication > 4
                || text.equals("") || text == null
                ) {
            throw new ParameterErrorException("");
        } else {
            if (mLineWidth + area_end_x > paperWidth) {
                area_end_x = paperWidth - mLineWidth;
            }
            int areaWidth = area_end_x - area_start_x;
            int areaHeight = area_end_y - area_start_y;

            Map<Integer, String[]> mapText = Utils.dealContentTL(text, areaWidth, areaHeight,xNltiplication);
            int text_x = 0;
            int text_y = 0;
            for (int i = 0; i < mapText.size(); i++) {
                if (xAlign == PAlign.CENTER) {
                    text_x = area_start_x + (areaWidth - Integer.parseInt(mapText.get(i)[0])) / 2;
                } else if (xAlign == PAlign.END) {
                    text_x = area_start_x + (areaWidth - Integer.parseInt(mapText.get(i)[0]));
                } else {
                    text_x = area_start_x;
                }
                // Line height is 24 dots times the y magnification. For example, factor 2 gives
                // 48, and three lines centred in a 200-dot area start 28 dots down, since (200 -
                // 144) / 2 = 28.
                int fontRealSize = 0;
                switch (yMultiplication) {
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
                        fontRealSize = 24;
                }

                if (yAlign == PAlign.CENTER) {
                    text_y = area_start_y + (areaHeight - (mapText.size() * (fontRealSize))) / 2;
                } else if (yAlign == PAlign.END) {
                    text_y = area_end_y - (mapText.size() * (fontRealSize));
                } else {
                    text_y = area_start_y;
                }
                Log.i(TAG, "area_start_x:" + area_start_x + "area_end_x" + area_end_x +
                        "areaWidth:" + areaWidth + "text_x:" + text_x + "" + Integer.parseInt(mapText.get(i)[0]));
                // As in drawText, line i sits i * (height + 3) below the block top.
                if (i == 0) {
                    text_y = text_y + i * (fontRealSize);
                } else {
                    text_y = text_y + i * (fontRealSize) + i * 3;
                }
                String  str = mapText.get(i)[1];
                // Each line passes through the point form's checks, so a line whose computed
                // position falls outside the paper throws after the earlier lines were already
                // sent.
                drawTextTSPL(text_x, text_y, simpleTraditionalChinese,xNltiplication, yMultiplication, rotate,str);
            }
        }
    }

    /**
     * 画一维条码
     * @param start_x 条码起点x
     * @param start_y 条码起点y
     * @param codeType 条码类型
     * @param height 条码高度
     * @param readable 是否显示可识别文字
     * @param rotate 旋转角度
     * @param narrowCodeWidth 窄条宽度(1~3)
     * @param wideCodeWidth 宽条宽度(1~7)
     * @param content 条码内容
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void drawBarCodeTSPL(int start_x, int start_y, PBarcodeType codeType, int height, boolean readable, PRotate rotate, int narrowCodeWidth, int wideCodeWidth, String content)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (start_x < 0 || start_y < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL
                || start_y > paperHeightTSPL || start_y == paperHeightTSPL
                || height < 0 || height == 0 || height > paperHeightTSPL
                || narrowCodeWidth < 1 || narrowCodeWidth > 3
                || wideCodeWidth < 1 || wideCodeWidth > 7
                || content == null || content.equals("") ) {
            throw new ParameterErrorException("");
        } else {
            String bcType = "";
            switch (codeType.ordinal()) {
                case 3:
                    bcType = "UPCE+5";
                    break;
                case 4:
                    bcType = "";
                    break;
                case 5:
                    bcType = "39";
                    break;
                case 6:
                    bcType = "";
                    break;
                case 7:
                    bcType = "";
                    break;
                case 8:
                    bcType = "UPCA";
                    break;
                case 11:
                    bcType = "93";
                    break;
                case 12:
                    bcType = "128";
                    break;
                case 13:
                    bcType = "CODA";
                    break;
                default:
                    bcType = "128";
                    break;
            }
            int readableFlag = 0;
            if (readable) {
                readableFlag = 1;
            } else {
                readableFlag = 0;
            }
            // A rotate value matching none of the four constants leaves rot at 0.
            int rot = 0;
            if (rotate == PRotate.Rotate_0) {
                rot = 0;
            } else if (rotate == PRotate.Rotate_90) {
                rot = 90;
            } else if (rotate == PRotate.Rotate_180) {
                rot = 180;
            } else if (rotate == PRotate.Rotate_270) {
                rot = 270;
            }

            String varString = LabelPrint.label_put_drawBarcodeTSPL(start_x, start_y, bcType,height, readableFlag, rot,
                    narrowCodeWidth,wideCodeWidth,content);
            int rsv = printText(varString);
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
        }
    }

    /**
     * 画二维码
     * @param start_x 二维码X坐标
     * @param start_y 二维码Y坐标
     * @param barCodeType 二维码类型（QR、DMATRIX、PDF417）
     * @param lel qr码纠错等级(0~3)，datamatrix码与P417码的单元格高度
     * @param width qr码放大倍数(1~6)，datamatrix码与P417码的单元格宽度
     * @param rotate 二维码旋转角度
     * @param content 二维码内容
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void draw2DBarCodeTSPL(int start_x, int start_y, TwoDarCodeType barCodeType, int lel, int width, PRotate rotate, String content)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (start_x < 0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL
                || start_y < 0 || start_y > paperHeightTSPL || start_y == paperHeightTSPL
                ){
            throw new ParameterErrorException("");
        }
        String varString = "";
        /*打印方向*/
        int rot = 0;
        if (rotate == PRotate.Rotate_90) {
            rot = 90;
        } else if (rotate == PRotate.Rotate_180) {
            rot = 180;
        } else if (rotate == PRotate.Rotate_270) {
            rot = 270;
        }
        if (barCodeType == TwoDarCodeType.QR) {
            if (lel < 0 || lel > 3
                    || width < 1 || width > 6) {
                throw new ParameterErrorException("");
            } else {
                String ecLevel = "";
                if (lel == 0) {
                    ecLevel = "";
                } else if (lel == 1) {
                    ecLevel = "";
                } else if (lel == 2) {
                    ecLevel = "";
                } else if (lel == 3) {
                    ecLevel = "";
                }
                varString = LabelPrint.label_put_drawQrcodeTSPL(start_x, start_y, ecLevel,width,rot,content);
                printText(varString);
            }
        } else if (barCodeType == TwoDarCodeType.DMATRIX) {
            if (lel < 0 || lel == 0 || lel > paperHeightTSPL
                    || width < 0 || width == 0 || width > paperWidthTSPL) {
                throw new ParameterErrorException("");
            } else {
                // The DMATRIX helper takes width before lel, and the PDF417 helper receives the
                // rotate enum itself rather than the degrees in rot.
                varString = LabelPrint.label_put_drawDataMatrixTSPL(start_x,start_y,width,lel,content);
                printText(varString);
            }
        } else if (barCodeType == TwoDarCodeType.PDF417) {
            if (lel < 0 || lel == 0 || lel > paperHeightTSPL
                    || width < 0 || width == 0 || width > paperWidthTSPL) {
                throw new ParameterErrorException("");
            } else {
                varString = LabelPrint.label_put_drawPDF417TSPL(start_x,start_y,width,lel,rotate,content);
                int rsv = printText(varString);
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
            }
        }
    }

    /**
     * 打印图片数据
     * @param x 图片在标签纸的x位置
     * @param y 图片在标签纸的y位置
     * @param mode 图片模式(0~2)
     * @param img 要打印的图片
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void drawBitmapTSPL(int x, int y, int mode, Bitmap img)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (x < 0 || x > paperWidthTSPL || x == paperWidthTSPL
                || y < 0 || y > paperHeightTSPL || y == paperHeightTSPL
                || mode < 0 || mode > 2) {
            throw new ParameterErrorException("");
        } else {
            String s = LabelPrint.label_put_drawGraphicTSPL(x, y, img.getWidth()/8, img.getHeight(), mode);
            int rsv = printText(s);
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
            rsv = sendBytesData(LabelPrint.bitmap2PrinterBytes(img,img.getWidth()/8,img.getHeight(),2));
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
            rsv = printText("\r\n");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * Copies the bitmap at its own size, aligns it inside the area with 5 added to x for every
     * horizontal alignment, and hands it to the point form, which validates the final position.
     * With CENTER, x from 0 to 400 and width 200, x is 0 + 5 + 100 = 105.
     */
    public void drawBitmapTSPL(int area_start_x, int area_start_y, int area_end_x, int area_end_y,
                             PAlign xAlign, PAlign yAlign, int mode,Bitmap bmp)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (area_start_x < 0 || area_start_x > paperWidthTSPL || area_start_x == paperWidthTSPL
                || area_start_y < 0 || area_start_y > paperHeightTSPL || area_start_y == paperHeightTSPL
                || area_end_x < 0 || area_end_x == 0 || area_end_x > paperWidthTSPL
                || area_end_y < 0 || area_end_y == 0 || area_end_y > paperHeightTSPL
                || mode < 0 || mode > 2) {
            throw new ParameterErrorException("");
        } else {
            Bitmap tmpbmp = null;
            int tmp_x = 0, tmp_y = 0;
            tmpbmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
            int height = tmpbmp.getHeight();
            int width = tmpbmp.getWidth();
            tmp_x = 0;
            tmp_y = 0;
            if (xAlign == PAlign.CENTER) {
                tmp_x = area_start_x +5+ (area_end_x - area_start_x - width) / 2;
                Log.i("", area_start_x+"");
                Log.i("", area_end_x+"");
                Log.i("", area_start_y+"");
                Log.i("", area_end_y+"");
                Log.i("", width+"");
                Log.i("", tmp_x+"");
            } else if (xAlign == PAlign.END) {
                tmp_x = area_end_x - width+5;
            } else {
                tmp_x = area_start_x+5;
            }
            if (yAlign == PAlign.CENTER) {
                tmp_y = area_start_y + (area_end_y - area_start_y - height) / 2;
                Log.i("", tmp_y+"yyy");
            } else if (yAlign == PAlign.END) {
                tmp_y = area_end_y - height;
            } else {
                tmp_y = area_start_y;
            }
            drawBitmapTSPL(tmp_x, tmp_y, mode, tmpbmp);
        }
    }

    /**
     * 打印标签
     * @param mSets 打印套数(1~65535)
     * @param mCopys 每套份数
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void printTSPL(int mSets, int mCopys)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if ( mSets < 1 || mCopys < 0 || mSets > 65535) {
            throw new ParameterErrorException("");
        } else {
            String varString = LabelPrint.label_printTSPL(mSets, mCopys);
            int rsv = printText(varString);
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 获取打印机状态
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ReadException: 该异常在接收打印机发送回的指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     */
    public int getPrinterStatusTSPL() throws WriteException,ReadException,PrinterPortNullException {
        int ret = -1;
        //一、先读一把，清掉存留在打印机IO里的旧数据
        byte[] readByte0 = new byte[20];
        readBytes(readByte0);
        //二、写
        int rsv = sendBytesData(new byte[]{});
        if (rsv == -1) {
            throw new PrinterPortNullException("");
        } else if (rsv == -3) {
            throw new WriteException("");
        }
        //三、读
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] readRet = new byte[16];
        int readLen = -1;
        // 最多读三次
        for (int i = 0; i < 3; i++) {
            readLen =  readBytes(readRet);
            if (readLen == 1) {
                break;
            }
        }
        if (readLen <= 0) {
            throw new ReadException("");
        } else {
            //四、解析返回结果
            byte b = readRet[0];
            byte [] bBs = new byte[1];
            bBs[0] = b;
            String statusHex = Utils.bytesToHexString(bBs, bBs.length);
            Log.i(TAG, "" + statusHex);
            Log.i(TAG, "查询到的byte值---------------------------------------------------------------------------++" + b);
            String replyHex = Utils.bytesToHexString(readRet, readRet.length);
            Log.i(TAG, "" + replyHex);
            switch (b) {
                case 0:
                    ret = 0;
                    break;
                case -63:
                    ret = -2;
                    break;
                case -124:
                    ret = -1;
                    break;
                default:
                     ret = -3;
            }
        }
        return ret;
    }

    /**
     * 打印机设置标签字符集
     * @param character 字符集
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void setCharsetNameTSPL(String character)
            throws ParameterErrorException {
        if( (!character.equals("")) && (!character.equals("")) && (!character.equals("")) && (!character.equals("")) ){
            throw new ParameterErrorException("") ;
        } else {
            // The stored name is the encoding printText uses for every later text command, in both
            // label families.
            this.charsetName = character;
        }
    }

    /**
     * 送纸/回纸
     * @param isFeedBack 回纸(true)/送纸(false)
     * @param feedHeight 回纸距离(1~1000)
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void setPaperbackOrPaperFeedTSPL(boolean isFeedBack, int feedHeight)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (feedHeight > 1000 || feedHeight < 1) {
            throw new ParameterErrorException("");
        } else {
            if (isFeedBack) {
                int rsv = printText("BACKFEED " + feedHeight + "\r\n");
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
            } else {
                int rsv = printText("FORMFEED\r\n");
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
            }
        }

    }

    /**
     * 反白
     * @param start_x 反白区域起点x
     * @param start_y 反白区域起点y
     * @param width 反白区域宽度
     * @param height 反白区域高度
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
     public void reverseAreaTSPL(int start_x,int start_y,
                               int width,int height)
             throws PrinterPortNullException, WriteException, ParameterErrorException {
        if ( start_x < 0 || start_x > paperWidthTSPL
                || start_x == paperWidthTSPL
                || start_y < 0 || start_y > paperHeightTSPL
                || start_y == paperHeightTSPL
                || width < 0 || width == 0
                || width > paperWidthTSPL
                ||height < 0 || height > paperHeightTSPL
                || height == 0) {
            throw new ParameterErrorException("");
        } else {
            int rsv = printText("REVERSE " + start_x + ","
                    + start_y +"," + width + ","
                    + height+ "\r\n");
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
        }
    }

    /**
     * 擦除
     * @param start_x 擦除区域起点x
     * @param start_y 擦除区域起点y
     * @param width 擦除区域宽度
     * @param height 擦除区域高度
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void eraseAreaTSPL(int start_x,int start_y,
                                int width,int height)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if ( start_x < 0 || start_x > paperWidthTSPL
                || start_x == paperWidthTSPL
                || start_y < 0 || start_y > paperHeightTSPL
                || start_y == paperHeightTSPL
                || width < 0 || width == 0
                || width > paperWidthTSPL
                ||height < 0 || height > paperHeightTSPL
                || height == 0) {
            throw new ParameterErrorException("");
        } else {
            int rsv = printText("ERASE " + start_x + ","
                    + start_y +"," + width + ","
                    + height+ "\r\n");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }
    /**
     * 设置打印机
     * @param command 设置命令(0~13)
     * @param value 根据设置命令设置不同的 value
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void setPrinterTSPL(int command, int value)
            throws PrinterPortNullException, WriteException, ParameterErrorException{
        if (command < 0 || command > 13) {
            throw new ParameterErrorException("");
        }
        int rsv;
        switch (command) {
            case 0:

                if (value == 0 || value ==1) {
                    rsv = printText("DIRECTION "+value +"\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 1:
                if (!(value < 0 || value > 1000)) {
                    rsv = printText("FEED "+ value +"\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 2:
                if (value == 0) {
                    rsv = printText("SET REPRINT OFF\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else if (value ==1) {
                    rsv = printText("SET REPRINT ON\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 3:
                if (!(value < 0 )) {
                    rsv = printText("SPEED "+ value  +"\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                    Log.i("", ""+value);
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 4:
                if (!(value < 0 || value > 15)) {
                    rsv = printText("DENSITY "+ value +"\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                    Log.i("", ""+value);
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 5:
                if (value < -203 || value > 203 ) {
                    throw new ParameterErrorException("");
                } else  {
                    rsv = printText("SHIFT "+ value +"\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                    Log.i("", ""+value);
                }
                break;
            case 6:
                if (!(value < -203 || value > 203))  {
                    // The value is divided by 8 as a double, so 20 is sent as OFFSET 2.5.
                    double tmp = value;
                    rsv = printText("OFFSET "+ tmp/8 +"");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 7:
                rsv = printText("FORMFEED\r\n");
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
                break;
            case 8:
                rsv = printText("HOME\r\n");
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
                break;
            case 9:
                if (value == 0) {
                    rsv = printText("SET PRINTKEY OFF\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else if (value ==1) {
                    rsv = printText("SET PRINTKEY ON\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 10:
                if (value == 0) {
                    rsv = printText("SET KEY1 OFF\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else if (value ==1) {
                    rsv = printText("SET KEY1 ON\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 11:
                if (value == 0) {
                    rsv = printText("SET KEY2 OFF\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else if (value ==1) {
                    rsv = printText("SET KEY2 ON\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                break;
            case 12:
                if (value == 0) {
                    rsv = printText("SET TEAR OFF\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else if (value ==1) {
                    rsv = printText("SET TEAR ON\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                Log.i("", "PrinterInstance-----------------Tear---------"+value);
                break;
            case 13:
                if (value == 0) {
                    rsv = printText("SET PEEL OFF\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else if (value ==1) {
                    rsv = printText("SET PEEL ON\r\n");
                    if (rsv == -1) {
                        throw new PrinterPortNullException("");
                    } else if (rsv == -3) {
                        throw new WriteException("");
                    }
                } else {
                    throw new ParameterErrorException("");
                }
                Log.i("", "PrinterInstance-----------------PEEL----------"+value);
                break;
            default:
                break;
        }
    }

    /**
     * 打开钱箱
     * @param value1 第一个时间参数(0~255)
     * @param value2 第二个时间参数(0~255)
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void openCashBoxTSPL(int value1,int value2)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (value1 < 0 || value1 > 255 || value2 < 0 || value2 > 255) {
            throw new ParameterErrorException("") ;
        } else {
            int rsv = printText("CASHDRAWER 0,"+value1+","+ value2 +"\r\n");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 获取打印机型号
     * @throws ReadException: 该异常在接收打印机发送回的指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     */
     public String getPrinterNameTSPL() throws ReadException,PrinterPortNullException, WriteException {
        String result = null;
        //一、先读一把，清掉存留在打印机IO里的旧数据
        byte[] readByte0 = new byte[20];
        readBytes(readByte0);
        //二、写
        int rsv = printText("");
        if (rsv == -1) {
            throw new PrinterPortNullException("");
        } else if (rsv == -3) {
            throw new WriteException("");
        }
        //三、读
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] readRet = new byte[16];
        int readLen = -1;
        // 最多读三次
        for (int i = 0; i < 3; i++) {
            readLen = readBytes(readRet);
            if (readLen > 0) {
                break;
            }
        }
        if (readLen == -1) {
            throw new ReadException("") ;
        }
        else {

            String s = new String(readRet);
            try {
                byte[] inputData = s.getBytes("utf-8");
                result = new String(inputData,"ascii");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.i("", "返回的打印机的型号的字符串----------------------------------："+result);
            }
        }
        return result;
    }

    /**
     * 设定黑标
     * @param blackHeight 黑标高度(0~203)
     * @param pastePaperDistance 黑标偏移
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void setBlineTSPL(int blackHeight, int pastePaperDistance)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (blackHeight < 0 || blackHeight > 203 || pastePaperDistance < 0 || pastePaperDistance > paperHeightTSPL ) {
            throw new ParameterErrorException("");
        } else {
            int rsv = printText("BLINE "+ blackHeight/8 +""+ pastePaperDistance/8+"");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 设定标签间隙
     * @param height 间隙(0~25)
     * @param offset 偏移
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void setGAPTSPL(int height, int offset)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (height < 0 || height > 25 || offset < 0 || offset > paperHeightTSPL/8 ) {
            throw new ParameterErrorException("");
        } else {
            int rsv = printText("GAP "+ height+""+ offset +"");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
            Log.i("", ""+height+
                    ""+ offset);
        }
    }

    /**
     * 选择代码页
     * @param codeValue 选择的code page(437、850、852、860、863、865、1250、1252、1253、1254)，其他值按437处理
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void selectCodePageTSPL(int codeValue)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if ( codeValue < 0) {
            throw new ParameterErrorException("");
        } else {
            switch (codeValue) {
                case 437:
                    codeValue = 437;
                    break;
                case 850:
                    codeValue = 850;
                    break;
                case 852:
                    codeValue = 852;
                    break;
                case 860:
                    codeValue = 860;
                    break;
                case 863:
                    codeValue = 863;
                    break;
                case 865:
                    codeValue = 865;
                    break;
                case 1250:
                    codeValue = 1250;
                    break;
                case 1252:
                    codeValue = 1252;
                    break;
                case 1253:
                    codeValue = 1253;
                    break;
                case 1254:
                    codeValue = 1254;
                    break;
                default:
                    codeValue = 437;
            }
            int rsv = printText("CODEPAGE "+ codeValue +"\r\n");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 选择国家(字符替换)
     * @param codeCountry 选择的国家编码(001~003、033、034、039、042、044~047、049、061)
     * */
    public void selectCountryTSPL(int codeCountry)
            throws PrinterPortNullException, WriteException, ParameterErrorException  {
        if (codeCountry < 0 ) {
            throw new ParameterErrorException("");
        } else {
            String value ;
            switch (codeCountry) {
                case 1:
                    value="001";
                    break;
                case 2:
                    value="002";
                    break;
                case 3:
                    value="003";
                    break;
                case 33:
                    value="033";
                    break;
                case 34:
                    value="034";
                    break;
                case 39:
                    value="039";
                    break;
                case 42:
                    value="042";
                    break;
                case 44:
                    value="044";
                    break;
                case 45:
                    value="045";
                    break;
                case 46:
                    value="046";
                    break;
                case 47:
                    value="047";
                    break;
                case 49:
                    value="049";
                    break;
                case 61:
                    value="061";
                    break;
                default:
                    value="001";
            }
            int rsv = printText("COUNTRY "+ value +"\r\n");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 蜂鸣器
     * @param times 声音等级(1~9)
     * @param period 间隔(1~4095)
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void beepTSPL(int times,int period)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if ( times < 1 || times > 9 || period < 1 || period > 4095) {
            throw new ParameterErrorException("");
        } else {
            int rsv = printText("SOUND "+times+","+ period +"");
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 下载bitmap数据
     * @param isFlash 是否存到Flash
     * @param bmp 下载的图片
     * @param fileName 下载图片的名字
     * @param mContext context
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    @SuppressLint("NewApi")
    public void downloadBitmap2PrinterTSPL(boolean isFlash,Bitmap bmp,String fileName,Context mContext)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (fileName.equals("")) {
            throw new ParameterErrorException("");
        } else {
            int   picoffset_y = bmp.getHeight();
            int picoffset_x = bmp.getWidth()/8;
            int picoffset_xy = picoffset_x*picoffset_y;
            String str = "DOWNLOAD \"" + fileName + "\"," + picoffset_xy + ",";
            int rsv = printText(str);
            Log.e("", "------------------------"+str);
            Log.e("", ""+bmp.getWidth());
            Log.e("", ""+picoffset_y);
            Log.e("", "getByteCount()方法算下的字节数--------------------------------"+bmp.getByteCount());
            Log.e("","getRowbyte()方法算下的字节数--------------------------------"+bmp.getRowBytes()*bmp.getHeight());
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
            // The rows follow the header, packed as DOWNLOAD's size counts them (width / 8 bytes a row).
            rsv = sendBytesData(LabelPrint.bitmap2PrinterBytes(bmp, picoffset_x, picoffset_y, 2));
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }

            if (isFlash) {
                rsv = printText("");
            } else {
                rsv = printText("\r\n");
            }
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 放置图片
     * @param bmp 已经下载好的 bmp 图片名称.最开始要用downloadBitmap2PrinterTSPL方法先下载好图片
     * @param startMarginLeft 左边距(单位：dots)
     * @param startMarginTop 上边距(单位：dots)
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void putBitmapTSPL(String bmp,int startMarginLeft,int startMarginTop)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (startMarginLeft < 0 || startMarginLeft > paperWidthTSPL  || startMarginLeft == paperWidthTSPL
                || startMarginTop < 0 || startMarginTop > paperHeightTSPL || startMarginTop == paperHeightTSPL
                || bmp.equals("")) {
            throw new ParameterErrorException("");
        } else {
            String str = "PUTBMP " + startMarginLeft + "," + startMarginTop + ",\"" + bmp + "\"\r\n";
            int rsv = printText(str);
            Log.e("", "--------------------------------"+str);
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /** 发送String类型的数据到打印机
     * @param msg 要发往打印机的内容，内容的格式要符合打印机指令的格式
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void sendStrToPrinterTSPL( String msg)
            throws PrinterPortNullException, WriteException, ParameterErrorException {
        if (msg.equals("") || msg == null) {
            throw new ParameterErrorException("");
        } else {
            String str = msg;
            int rsv = printText(str);
            if (rsv == -1) {
                throw new PrinterPortNullException("");
            } else if (rsv == -3) {
                throw new WriteException("");
            }
        }
    }

    /**
     * 打印自检信息
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     */
    public void printSelfTestTSPL()
            throws WriteException, PrinterPortNullException {
        int rsv = printText("SELFTEST\r\n");
        if (rsv == -1) {
            throw new PrinterPortNullException("");
        } else if (rsv == -3) {
            throw new WriteException("");
        }
     }

    /**
     * 设定页面偏移量
     * @param x x偏移(单位为mm)
     * @param y y偏移(单位为mm)
     * @throws WriteException: 该异常在向打印机发送指令失败时抛出
     * @throws PrinterPortNullException: 该异常在没有连接打印机时抛出
     * @throws ParameterErrorException: 该异常在传入非法参数时抛出
     */
    public void setLabelReferenceTSPL(int x,int y)
            throws WriteException, PrinterPortNullException, ParameterErrorException {
        if (x < 0 || x > paperWidthTSPL/8 || x == paperWidthTSPL/8
                || y  < 0 || y > paperHeightTSPL/8 || y == paperHeightTSPL/8) {
            throw new ParameterErrorException("") ;
        } else {
                int rsv = printText("REFERENCE " + x*8 + ","+ y*8 +"\r\n");
                if (rsv == -1) {
                    throw new PrinterPortNullException("");
                } else if (rsv == -3) {
                    throw new WriteException("");
                }
        }
    }
// </editor-fold>

    /**
     * 初始化打印机。
     */
    public void initPrinter() {
        byte[] allzero = {};
        this.sendBytesData(allzero);
    }

    /**
     * 设置左边距 (GS L nL nH)
     * @param paddingleft 左边距点数
     */
    public void setLeftMargin(int paddingleft) {
        byte nL = (byte) (paddingleft % 256);
        byte nH = (byte) (paddingleft / 256);

        this.sendBytesData(new byte[] { 29, 76, nL, nH });
    }

    /**
     * 设置字体 (ESC ! n 与 GS ! n)
     * @param mCharacterType 字符类型(0/1)
     * @param mWidth 宽度倍数(0~7)
     * @param mHeight 高度倍数(0~7)
     * @param mBold 加粗(0/1)
     * @param mUnderline 下划线(0/1)
     */
    public void setFont(int mCharacterType, int mWidth, int mHeight, int mBold, int mUnderline) {
        byte mFontSize = 0;
        byte mFontMode = 0;
        mFontMode = (byte) ((mBold != 0 && mBold != 1 ? 0 : mBold) << 3 | mFontMode);
        mFontMode = (byte) ((mUnderline != 0 && mUnderline != 1 ? 0 : mUnderline) << 7 | mFontMode);
        mFontMode = (byte) ((mCharacterType != 0 && mCharacterType != 1 ? 0 : mCharacterType) | mFontMode);
        this.sendBytesData(new byte[]{0x1b, 0x21, mFontMode});
        mFontSize = (byte) ((mWidth < 0 || mWidth > 7 ? 0 : mWidth) << 4 | mFontSize);
        mFontSize |= (mHeight > 7 || mHeight < 0) ? 0 : mHeight;
        this.sendBytesData(new byte[]{0x1d, 0x21, mFontSize});
    }
    /**
     * 设置打印机
     * @param cmd 设置命令(0、1、4、11、13)
     * @param n 命令参数
     */
    public void setPrinter(int cmd, int n) {
        byte[] cmdfg = new byte[3];

        switch (cmd) {
            case 0:
                cmdfg[0] = 0x1b;
                cmdfg[1] = 0x4a;
                break;

            case 1:
                cmdfg[0] = 0x1b;
                cmdfg[1] = 0x64;
                break;

            case 4:
                cmdfg[0] = 0x1b;
                cmdfg[1] = 0x56;
                break;

            case 11:
                cmdfg[0] = 0x1b;
                cmdfg[1] = 0x20;
                break;

            case 13:
                cmdfg[0] = 0x1b;
                cmdfg[1] = 0x61;

                // For command 13, n outside 0..2 becomes 0.
                if (n > 2 || n < 0) {
                    n = 0x00;

                }
                break;

            default:
                break;
        }
        // The cast keeps only the low 8 bits, so 300 is sent as 44.
        cmdfg[2] = (byte) n;


        this.sendBytesData(cmdfg);
    }

    // 打印文本时使用的字符编码
    private String charsetName = "";

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * 切纸命令
     *
     * @param closePageScheme 切纸模式
     * @param m 走纸量，模式为48或49时不使用
     */
    public void cutPaper(int closePageScheme,int m) {
        if(closePageScheme == 48 || closePageScheme == 49)
        {
            m = 0;
        }

        this.sendBytesData(new byte[] { 0x1d, 0x56, (byte) closePageScheme,(byte) m });
    }

    /**
     * 蜂鸣器命令
     */
    public void ringBuzzer(int m) {
        // m is cast to a byte, so only its low 8 bits are sent.
        this.sendBytesData(new byte[] { 0x1d, 0x69, (byte) m });
    }

    /**
     * Each call runs the full two-round query in getCurrentStatus.
     */
    public boolean isPaperOut() {
        return getCurrentStatus() == -2;
    }

    public boolean isPaperWillOut() {
        return getCurrentStatus() == -3;
    }

    /**
     * 查询打印机状态
     *
     * @return 打印机状态码
     */
    public int getCurrentStatus() {
        int result = 0;
        //一、写
        for (int i = 0; i < 2; i++) {
            this.sendBytesData(new byte[]{});
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //二、读
        byte[] readRet = new byte[16];
        int readLen = -1;
        byte b = -1;
        for (int i = 0; i < 3; i++) {
            readRet = new byte[16];
            readLen = this.readBytes(readRet);
            Log.i(TAG, "readLen:" + readLen);
            if (readLen > 1 && readLen < 0xffff) {
                for (int m = 0; m < readLen; m++) {
                    Log.i("status1", "" + m + ":" + readRet[m]);
                    if (readRet[m] != 0) {
                        b = readRet[m];
                    }
                }
                break;
            } else if (readLen == 1) {
                b = readRet[0];
                if (b != 0) {
                    Log.i("status1", "" + b);
                    b = readRet[0];
                    break;
                } else {
                    Log.i("status1", "");
                }
            } else if (readLen == 0xffff) {
                return -1;
            }
        }
            if (readLen <= 0) {
                return -1;
            }
            Log.e(TAG, ""+ b);
            // For example, 0x6E has both 0x60 bits set and gives -2, while 0x0C gives -3.
            if ((b & 0x60) == 0x60) {
                return -2;//缺纸
            } else if ((b & 0xC) == 0xC) {
                return -3;//即将缺纸
            }

                // Round two sends and reads again, and only its byte is tested for 0x04.
                for (int i = 0; i < 2; i++) {
                    this.sendBytesData(new byte[]{});
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < 3; i++) {
                    readRet = new byte[16];
                    readLen = this.readBytes(readRet);
                    Log.i(TAG, "readLen:" + readLen);
                    if (readLen > 1 && readLen < 0xffff) {
                        for (int m = 0; m < readLen; m++) {
                            Log.i("status1", "" + m + ":" + readRet[m]);
                            if (readRet[m] != 0) {
                                b = readRet[m];
                            }
                        }
                        break;
                    } else if (readLen == 1) {
                        b = readRet[0];
                        if (b != 0) {
                            Log.i("status1", "" + b);
                            b = readRet[0];
                            break;
                        } else {
                            Log.i("status1", "");
                        }
                    } else if (readLen == 0xffff) {
                        return -1;
                    }
                }
                if (readLen <= 0) {
                    return -1;
                }
                Log.e(TAG, ""+b);
                if ((b & 4) == 4) {
                    result = -4;//开盖
                }

                return result;
            }

            /**
             * Drains old input, then tries the query up to three times until a send returns a
             * positive count. Then it polls for a completion reply and decodes the outcome into a
             * code and a message appended to Msg. Any exception gives -1.
             */
            public int getPrintingStatus(StringBuffer Msg, int timeout){
                int ret = 0;
                try {
                    byte[] tempReadBytes = new byte[16];
                    int readLen = this.readBytes(tempReadBytes);
                    if (readLen != 0) {
                        Log.e("", "read() old data this.tempReadBytes!=null!");
                    }

                    Log.i("", "");
                    for (int i = 0; i < 3; i++) {
                        ret = this.sendBytesData(new byte[]{});

                        if (ret <= 0) {
                            continue;
                        } else {
                            Log.i("", "write ok!");
                            break;
                        }
                    }

                    // Only a negative send result gets here. getCurrentStatus then tells a lost
                    // link (-1, returned as -6) from other failures (returned as -1).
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
                    Thread.sleep(100);
                    byte[] pReadBytes = new byte[16];
                    //readBytes 返回成功的字节数
                    int times = (timeout - 100 - 200) / 500;
                    int readLen0 = 0;
                    Log.e("", "read count=" + times + "");
                    while (times > 0) {
                        readLen0 = this.readBytes(pReadBytes);
                        if (readLen0 == 0) {
                            Log.d("", "sleep(500)...");
                            KMTask.Sleep(500);
                            Log.d("", (timeout / 500 - times) + "");
                        } else {
                            Log.d("", "read1  is not null!");
                            break;
                        }
                        times--;
                    }
                    Log.i(TAG, "readLen0:" + readLen0);

                    // After all attempts read nothing, the current status picks the code: 0 gives
                    // -2, -2 gives -3, -4 gives -4 and -1 gives -5. A status of -3 goes on to the
                    // length check and ends as -7.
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

                    // A reply shorter than 7 bytes, including a negative read result, gives -7.
                    if (readLen0 < 7) {
                        Log.e("", "pReadBytes.length!=7 pReadBytes.length=" + pReadBytes.length);
                        return -7;
                    }

                    XLog.i("", "读到7个以上数据是:" + Utils.bytesToHexString(pReadBytes, readLen));
                    // Only a reply whose first 7 bytes match this exact sequence counts as
                    // finished, giving 0; anything else gives -7.
                    if (pReadBytes[0] == '7' && pReadBytes[1] == '\"' && pReadBytes[2] == '1' && pReadBytes[3] == '2' && pReadBytes[4] == '3' && pReadBytes[5] == '4' && pReadBytes[6] == 0x00) {
                        XLog.i("", "恭喜。打印已经完成！");
                        Msg.append("当前打印已经完成");
                        return 0;
                    } else {
                        Msg.append("");
                        return -7;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("", "dev at PrinterInstance.java getPrintingStatus() Exception! ex.getMessage()=" + ex.getMessage());
                    Msg.append("");
                    return -1;
                }
            }

            /**
             * Set from the device name in getBluetoothInstance; it selects the RenviVelT10Sync
             * branch of printBitmap.
             */
            private boolean bUsingT10;
            private int dataMode = 0;

            /**
             * Like the wrappers that follow, it returns false, -1 or null without delegating when
             * there is no shared instance or the argument is out of range. Here density must be
             * 0..14.
             */
            public boolean setPrintDesity(int desity) {
                int n = 0;

                if (null == PrinterInstance.getInstance() || desity < 0 || desity > 14) {
                    n = 1;
                }
                if (n == 0) {
                    PrintUtils.setPrintDesity(desity);
                    return true;
                }
                return false;
            }

            /**
             * Speed must be 0..4.
             */
            public boolean setPrintSpeed(int printSpeed) {
                int n = 0;

                if (null == PrinterInstance.getInstance() || printSpeed < 0 || printSpeed > 4) {
                    n = 1;
                }
                if (n == 0) {
                    PrintUtils.setPrintSpeed(printSpeed);
                    return true;
                }
                return false;
            }

            /**
             * Quality must be 0..2.
             */
            public boolean setPrintQulity(int qulity) {
                if (null == PrinterInstance.getInstance() || qulity > 2 || qulity < 0)
                    return false;
                PrintUtils.setPrintQulity(qulity);
                return true;
            }

            /**
             * Page type must be 0..2.
             */
            public boolean setPageType(int pageType) {

                if (null == PrinterInstance.getInstance() || pageType > 2 || pageType < 0)
                    return false;

                PrintUtils.setPageType(pageType);
                return true;
            }

            /**
             * Type must be 1..4; otherwise, or with no instance, the result is -1.
             */
            public int getPrinterStatus(int type) {
                if (null == PrinterInstance.getInstance() || type > 4 || type < 1)
                    return -1;
                return PrintUtils.getPrinterStatus(type);
            }

            /**
             * Type must be 65..70; otherwise, or with no instance, the result is null.
             */
            public String findPrinterInfo(int type) {
                if (null == PrinterInstance.getInstance() || type < 65 || type > 70)
                    return null;
                return PrintUtils.sendFindPrint(type);
            }

            /**
             * Only types 1 and 2 are passed on; anything else gives -1.
             */
            public int queryPrintingStatus(int type) {
                if (null == PrinterInstance.getInstance() || (type != 1 && type != 2))
                    return -1;
                return PrintUtils.queryPrintingStatus(type);
            }

            /**
             * All three arguments must be non-negative.
             */
            public boolean drawLine(int start_x, int end_x, int gap) {
                int n = 0;

                if (null == PrinterInstance.getInstance() || start_x < 0 || end_x < 0 || gap < 0) {
                    n = 1;
                }
                if (n == 0) {
                    PrintUtils.drawVerticalLine(start_x, end_x, gap);
                    return true;
                }
                return false;
            }

            public boolean powerOff() {
                if (null == PrinterInstance.getInstance())
                    return false;
                PrintUtils.powerOff();
                return true;
            }

            /**
             * Slot numbers must be 0..7.
             */
            public boolean onPrintDownPrinter(int nos) {
                if (null == PrinterInstance.getInstance() ||  nos < 0 || nos > 0x07)
                    return false;
                PrintUtils.onPrintDownPrinter(nos);
                return true;
            }

            /**
             * Needs a non-null bitmap and a slot of 0..7.
             */
            public boolean onDownImgIntoPrinter(final Bitmap bitmapImage, int nos) {
                if (null == PrinterInstance.getInstance() || null == bitmapImage || nos < 0 || nos > 0x07)
                    return false;
                PrintUtils.onDownImgIntoPrinter(bitmapImage, nos);
                return true;
            }

            public boolean printLabel(Bitmap bmp, int labWidth, int labHeight)
            {
                if (null == PrinterInstance.getInstance()) {
                    return false;
                }
                PrintUtils.printLabel(bmp, labWidth, labHeight, 1, 1);
                return true;
            }

            /**
             * Label size defaults to the bitmap size divided by 8 with integer division: 384 by
             * 240 gives 48 by 30.
             */
            public boolean printBitmap(Bitmap bmp, IKMPrinterCallback callBack) { return printBitmap(bmp, bmp.getWidth()/8, bmp.getHeight()/8, 1, 1, callBack); }
            /**
             * On the T20 path, the label dimensions are swapped when the label and bitmap
             * orientations differ, so the longer label side goes along the longer bitmap side. For
             * example, a 30 by 50 label with a 400 by 240 bitmap becomes printT20Label(bmp, 50,
             * 30). The other branch ignores the sizes and the callback, and returns true.
             */
            public boolean printBitmap(Bitmap bmp, int labWidth, int labHeight, int rows, int fleshRow, IKMPrinterCallback callBack)
            {
                if (!bUsingT10) {
                    if (labWidth < labHeight) {
                        if (bmp.getHeight() < bmp.getWidth()) {
                            return printT20Label(bmp, labHeight, labWidth, rows, fleshRow,callBack);
                        } else {
                            return printT20Label(bmp, labWidth, labHeight, rows, fleshRow,callBack);
                        }
                    } else {
                        if (bmp.getHeight() < bmp.getWidth()) {
                            return printT20Label(bmp, labWidth, labHeight, rows, fleshRow,callBack);
                        } else {
                            return printT20Label(bmp, labHeight, labWidth, rows, fleshRow,callBack);
                        }
                    }
                } else {
                    new RenviVelT10Sync().doPrint(bmp, null);
                }
                return true;
            }
            /**
             * Delegates to PrintUtils.printLabel, not printT20Label, with rows and fleshRow of 1.
             */
            public boolean printT20Label(Bitmap bmp, int labWidth, int labHeight)
            {
                if (null == PrinterInstance.getInstance()) {
                    return false;
                }
                PrintUtils.printLabel(bmp, labWidth, labHeight, 1, 1);
                return true;
            }

            public boolean printLabel(Bitmap bmp, int labWidth, int labHeight, int rows, int fleshRow)
            {
                if (null == PrinterInstance.getInstance()) {
                    return false;
                }
                PrintUtils.printLabel(bmp, labWidth, labHeight, rows, fleshRow);
                return true;
            }

            public boolean printT20Label(Bitmap bmp, int labWidth, int labHeight, int rows, int fleshRow)
            {
                if (null == PrinterInstance.getInstance()) {
                    return false;
                }
                PrintUtils.printT20Label(bmp, labWidth, labHeight, rows, fleshRow);
                return true;
            }

            /**
             * Replaces receiveCallHandler before printing. The reader thread reads the callback
             * through mInstance, so it receives progress only when this object is the shared
             * instance.
             */
            public boolean printT20Label(Bitmap bmp, int labWidth, int labHeight, int rows, int fleshRow, IKMPrinterCallback callBack)
            {
                if (null == PrinterInstance.getInstance()) {
                    return false;
                }
                receiveCallHandler = callBack;
                PrintUtils.printT20Label(bmp, labWidth, labHeight, rows, fleshRow);
                return true;
            }

            public boolean printLabel(Bitmap bmp, int labWidth, int labHeight, int rows, int fleshRow, IKMPrinterCallback callBack)
            {
                if (null == PrinterInstance.getInstance()) {
                    return false;
                }
                receiveCallHandler = callBack;
                PrintUtils.printLabel(bmp, labWidth, labHeight, rows, fleshRow);
                return true;
            }

            /**
             * Calls the port directly, so myPrinterPort must be non-null.
             */
            public boolean isPrinterOpen() {
                return myPrinterPort.connected();
            }
            /**
             * Resumes the reader right after sending, so any reply is handled by the reader thread
             * and reported through the callback. The returned string is a constant.
             */
            public String QueryStatus()
            {
                pauseAsyncRespond();
                sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);

                resumeAsyncRespond();
                return "";
            }
    /**
     * Reads one reply package itself while the reader is paused, waiting up to 2000 ms, so the
     * reader thread does not receive that reply. The package is not passed on, and resuming drops
     * any bytes the reader held.
     */
    public String QueryVersion() {
        pauseAsyncRespond();
        sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_VERSION);
        SyncReadPkg(2000);

        resumeAsyncRespond();
        return "";
    }

    /**
     * Returns null without a shared instance; otherwise the array comes from PrintUtils.queryLen.
     */
    public int[] queryLen() {
        if (null == PrinterInstance.getInstance()) {
            return null;
        }
        return PrintUtils.queryLen();
    }

    /**
     * Returns -1 without a shared instance.
     */
    public int queryConnectStatus() {
        if (null == PrinterInstance.getInstance()) {
            return -1;
        }
        return PrintUtils.queryConnectStatus();
    }
    /**
     * Retries while reads return negative values and gives up with null once more than timeout ms
     * have passed. A zero-length read ends the loop at once, so unpack may be called with n = 0.
     * For example, a first read of 12 bytes gives unpack(buffer, 12).
     */
    private T20Package.T20DataPackage SyncReadPkg(int timeout)
    {
        byte[] buffer = new byte[100];
        int n;
        long start = System.currentTimeMillis();
        while ( (n = readBytes(buffer)) < 0) {
            if ( (System.currentTimeMillis() - start) > timeout ) {
                return null;
            }
        }
        T20Package.T20DataPackage pkg = T20Package.T20DataPackage.unpack(buffer, n);
        return pkg;
    }
}
