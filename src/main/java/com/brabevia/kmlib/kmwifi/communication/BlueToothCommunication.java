/*
 * Bluetooth RFCOMM link to a printer. connect makes up to five attempts, creating a fresh socket
 * after each failure and waiting a second between tries. On success it exposes the socket's
 * streams to BaseCommunication and sets the protocol state. connectCallBack runs whether the
 * connection succeeded or failed.
 */
package com.brabevia.kmlib.kmwifi.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;

import java.io.IOException;
import java.util.UUID;

public class BlueToothCommunication extends BaseCommunication {
    /**
     * Service record UUID used to create the RFCOMM socket.
     */
    public static final UUID UUID_PRINT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket mBluetoothSocket;

    @Override
    public void connect(PrinterDevice printer) {

        BluetoothDevice bluetoothDevice =
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer.getAddr());
        // If socket creation fails, the socket stays null or closed and the next connect attempt
        // fails, counting as a failed try.
        try {
            mBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID_PRINT);
        } catch (IOException ignored) {
        }
        // 最多尝试连接5次
        for (int i = 0; i < 5; i++) {
            try {
                // On success the state goes to 1 and W_CONNECTED is reported, then the loop ends.
                mBluetoothSocket.connect();
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
                mProtocol.mState = 1;
                mProtocol.sendMessageToUi(UIHandler.W_CONNECTED);
                break;// 跳出循环
            } catch (Exception e) {
                // Only the fifth failure counts as final: it sets state 4, reports W_CONNECTFAIL
                // and cleans up. Earlier failures set state 2 and build a new socket for the next
                // try.
                if (i == 4) {
                    mProtocol.mState = 4;
                    mProtocol.sendMessageToUi(UIHandler.W_CONNECTFAIL, e);
                    disconnect();
                } else {
                    mProtocol.mState = 2;
                    try {
                        mBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID_PRINT);
                    } catch (IOException ignored) {
                    }
                }
                // The one-second pause also happens after the last failure, so a complete failure
                // takes about five seconds before connectCallBack runs.
                SystemClock.sleep(1000);
            }
        }
        mProtocol.connectCallBack();
    }

    @Override
    public synchronized void disconnect() {
        // With no socket there is nothing to close, but the UI still gets a disconnected message.
        if(mBluetoothSocket == null) {
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
            return;
        }
        shutdownStream();
        try {
            mBluetoothSocket.close();
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
        } catch (final IOException e) {
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTFAIL, e);
        }
        mBluetoothSocket = null;
        // State 4 is set even when closing the socket threw, so the link always counts as down
        // afterwards.
        mProtocol.mState = 4;
    }

    public BlueToothCommunication(BaseProtocol protocol) {
        super(protocol);
    }
}
