/*
 * TCP link to a printer at the device's address and port. connect makes up to five attempts with a
 * one-second pause after each failure. On success it hands the socket's streams to
 * BaseCommunication and reports the connection, and connectCallBack runs afterwards in every case.
 */
package com.brabevia.kmlib.kmwifi.communication;

import android.os.SystemClock;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;

import java.io.IOException;
import java.net.Socket;

public class WifiCommunication extends BaseCommunication {
    private Socket mSocket;

    @Override
    public void connect(PrinterDevice printer) {
        // 最多尝试连接5次
        for (int i = 0; i < 5; i++) {
            try {
                // A new Socket is created on every attempt; it connects in the constructor and
                // throws IOException if it cannot.
                mSocket = new Socket(printer.getAddr(), printer.getPort());
                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();
                mProtocol.mState = 1;
                mProtocol.sendMessageToUi(UIHandler.W_CONNECTED);
                break;// 跳出循环
            } catch (IOException e) {
                // Only the fifth failure is final: state 4, W_CONNECTFAIL, then cleanup. Earlier
                // failures leave state 2 and the loop tries again.
                if (i == 4) {
                    mProtocol.mState = 4;
                    mProtocol.sendMessageToUi(UIHandler.W_CONNECTFAIL, e);
                    disconnect();
                } else {
                    mProtocol.mState = 2;
                }
                SystemClock.sleep(1000);
            }
        }
        mProtocol.connectCallBack();
    }


    @Override
    public synchronized void disconnect() {
        // If there was never a socket, this still reports a successful disconnect so the caller
        // gets an answer.
        if(mSocket == null) {
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
            return;
        }
        shutdownStream();
        try {
            mSocket.close();
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
        } catch (final IOException e) {
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTFAIL, e);
        }
        mSocket = null;
        // The state is reset to 4 whether or not close succeeded.
        mProtocol.mState = 4;
    }

    public WifiCommunication(BaseProtocol protocol) {
        super(protocol);
    }
}
