/*
 * Runs all printer work for a subclass protocol on one private HandlerThread, so connect, print,
 * disconnect and parameter requests run one at a time in posting order. The connection object is
 * chosen from the connection type and is given this protocol. mState holds bit values that
 * checkIncludeState tests as a mask. Progress goes to an optional UI Handler as UIHandler codes.
 * Subclasses implement print and sendParam using readReply, hexToBytes and copies, and parameters
 * stored before a connection are resent by connectCallBack.
 */
package com.brabevia.kmlib.kmwifi.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.communication.BaseCommunication;
import com.brabevia.kmlib.kmwifi.communication.BlueToothCommunication;
import com.brabevia.kmlib.kmwifi.communication.WifiCommunication;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;

/**
 * 协议基类：连接、打印、断开在工作线程中依次执行。
 * 消息 0 连接，1 打印位图，2 断开，3 下发打印参数。
 * 状态 mState：1 已连接，2 连接中，4 未连接。
 */
public abstract class BaseProtocol implements IProtocol {
    /**
     * Values are single bits so one call can test several states, for example checkIncludeState(1
     * | 2). The field starts at 4 and is public, so code outside this class can change it.
     */
    public int mState = 4;

    protected final Context mContext;
    protected final PrinterDevice mPrinter;
    protected final BaseCommunication mCommunication;
    protected Bundle mParam;
    private Handler mUIHandler;
    private final HandlerThread mThread;
    private final Handler mWorkHandler;

    public BaseProtocol(Context context, ConnectType connectType, PrinterDevice printer) {
        mContext = context;
        mPrinter = printer;
        if (connectType == ConnectType.WIFI) {
            mCommunication = new WifiCommunication(this);
        } else {
            mCommunication = new BlueToothCommunication(this);
        }
        // The thread is named after the concrete subclass and started at once, so messages can be
        // posted right after construction.
        mThread = new HandlerThread(getClass().getSimpleName());
        mThread.start();
        mWorkHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Marked as connecting before connect is called; this handler never sets
                        // it to 1 or 4.
                        mState = 2;
                        sendMessageToUi(UIHandler.W_CONNECTING);
                        mCommunication.connect(mPrinter);
                        break;
                    case 1:
                        // A print request while not connected reports failure without writing
                        // anything to the link.
                        if (mState != 1) {
                            sendMessageToUi(UIHandler.W_PRINTFAIL);
                            break;
                        }
                        sendMessageToUi(UIHandler.W_PRINTING);
                        if (print((Bitmap) msg.obj)) {
                            sendMessageToUi(UIHandler.W_PRINTSUCCESS);
                        } else {
                            sendMessageToUi(UIHandler.W_PRINTFAIL);
                        }
                        break;
                    case 2:
                        sendMessageToUi(UIHandler.W_DISCONNECTING);
                        mCommunication.disconnect();
                        break;
                    case 3:
                        // Parameters are sent only when connected; otherwise they wait in mParam
                        // for connectCallBack.
                        if (mState == 1) {
                            sendParam((Bundle) msg.obj);
                        }
                        break;
                }
            }
        };
    }

    /** 打印一页，返回打印机是否接受 */
    protected abstract boolean print(Bitmap bitmap);

    /** 下发打印参数 */
    protected abstract void sendParam(Bundle param);

    @Override
    public void setMessageHandler(Handler handler) {
        mUIHandler = handler;
    }

    @Override
    public boolean checkIncludeState(int state) {
        // Example: mState 2 with state 3 gives 2 & 3 = 2, which counts as included.
        return (mState & state) != 0;
    }

    @Override
    public void sendMessage(int what, Object obj) {
        // Every request goes through the worker queue, so prints, parameter sends and disconnects
        // never overlap.
        mWorkHandler.obtainMessage(what, obj).sendToTarget();
    }

    @Override
    public void setPrinterParam(Bundle param) {
        // Stored before posting so the parameters can be sent again after a later connection.
        mParam = param;
        sendMessage(3, param);
    }

    @Override
    public void abortConnect() {
        // Drops every queued request, pending prints included, then disconnects on the caller's
        // thread rather than the worker.
        mWorkHandler.removeCallbacksAndMessages(null);
        mCommunication.disconnect();
    }

    @Override
    public void quit() {
        sendMessage(2, null);
        // quitSafely still runs messages already due, including the disconnect just posted, then
        // stops the looper; later posts are not delivered.
        mThread.quitSafely();
    }

    public void sendMessageToUi(int what) {
        sendMessageToUi(what, null);
    }

    public void sendMessageToUi(int what, Exception e) {
        // Without a UI Handler, status messages are silently dropped; the exception, if any,
        // travels as the message object.
        if (mUIHandler != null) {
            mUIHandler.obtainMessage(what, e).sendToTarget();
        }
    }

    /** 连接结束后调用：已连接时下发已设置的打印参数 */
    public void connectCallBack() {
        // Nothing is resent unless the state is connected and parameters were set earlier.
        if (mState == 1 && mParam != null) {
            sendParam(mParam);
        }
    }

    /** 前 length 个字节转十六进制字符串 */
    public String byteToString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        // Uppercase, two digits per byte: {0x1E, 0x02} gives 1E02. length must not exceed the
        // array size.
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /** 十六进制字符串转字节 */
    protected static byte[] hexToBytes(String hex) {
        // Reads the string two characters at a time, so 1E02 gives {0x1E, 0x02}. A trailing odd
        // character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** 读应答直到出现以 head 开头的数据包，返回其后的十六进制内容；读失败返回 null */
    protected String readReply(String head) {
        StringBuilder sb = new StringBuilder();
        // At most 20 reads are made, and a null read aborts at once with null.
        for (int i = 0; i < 20; i++) {
            String hex = mCommunication.read();
            if (hex == null) {
                return null;
            }
            sb.append(hex);
            // Matching only at even offsets keeps the head aligned to whole bytes. At least one
            // byte must follow the head, and everything after the head is returned. Example with
            // head 1E02: after reading 001E02 the match has nothing after it, and after a further
            // 00 the result is 00.
            for (int k = 0; k + head.length() <= sb.length(); k += 2) {
                if (sb.substring(k, k + head.length()).equals(head)) {
                    if (sb.length() >= k + head.length() + 2) {
                        return sb.substring(k + head.length());
                    }
                }
            }
        }
        return null;
    }

    protected int copies() {
        // Missing parameters or a count below 1 give 1; PRINT_COPIES 3 gives 3 and 0 gives 1.
        return mParam == null ? 1 : Math.max(1, mParam.getInt("PRINT_COPIES", 1));
    }
}
