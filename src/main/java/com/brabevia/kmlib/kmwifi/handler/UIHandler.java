/*
 * Turns the integer message codes posted by the protocol and communication classes into calls on
 * an IKMPrinterCallback. Messages are handled on the Looper this Handler was created on, so the
 * callback runs on that thread. Connection codes go to onConnStateChange and print codes go to
 * onPrintProgress. A code outside 0 to 8 is ignored.
 */
package com.brabevia.kmlib.kmwifi.handler;

import android.os.Handler;
import android.os.Message;

import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;

/**
 * ui handler
 */
public class UIHandler extends Handler {
    /**
     * These values are the msg.what codes. Codes 0 to 2 and 6 to 8 are connection events, and
     * codes 3 to 5 are print progress events.
     */
    public static final int W_CONNECTING = 0;
    public static final int W_CONNECTED = 1;
    public static final int W_CONNECTFAIL = 2;
    public static final int W_PRINTING = 3;
    public static final int W_PRINTSUCCESS = 4;
    public static final int W_PRINTFAIL = 5;
    public static final int W_DISCONNECTING = 6;
    public static final int W_DISCONNECTSUCCESS = 7;
    public static final int W_DISCONNECTFAIL = 8;

    private final IKMPrinterCallback m_callback;

    public UIHandler(IKMPrinterCallback callback) {
        m_callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every callback gets null for the device argument, so a receiver cannot tell which
        // printer an event came from. Connection events carry an empty message string.
        switch (msg.what) {
            case W_CONNECTING:
                m_callback.onConnStateChange(null, PrinterConnStatus.Connecting,"");
                break;
            case W_CONNECTED:
                m_callback.onConnStateChange(null, PrinterConnStatus.Connected,"");
                break;
            case W_CONNECTFAIL:
                m_callback.onConnStateChange(null, PrinterConnStatus.ConnectFail,"");
                break;
            case W_PRINTING:
                // W_PRINTING is reported as the StartCopy stage of printing.
                m_callback.onPrintProgress(null, null, PrintProgress.StartCopy,null);
                break;
            case W_PRINTSUCCESS:
                m_callback.onPrintProgress(null, null, PrintProgress.Success,null);
                break;
            case W_PRINTFAIL:
                m_callback.onPrintProgress(null, null, PrintProgress.Failed,null);
                break;
            case W_DISCONNECTING:
                m_callback.onConnStateChange(null, PrinterConnStatus.Disconnecting,"");
                break;
            case W_DISCONNECTSUCCESS:
                m_callback.onConnStateChange(null, PrinterConnStatus.Disconnected,"");
                break;
            case W_DISCONNECTFAIL:
                m_callback.onConnStateChange(null, PrinterConnStatus.DisconnectFail,"");
                break;
        }
    }
}
