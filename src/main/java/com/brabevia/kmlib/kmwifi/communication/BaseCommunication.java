/*
 * Shared stream handling for printer links. Subclasses open a connection in connect and set the
 * two streams, and write and read then use those streams. Any I/O error tears the link down with
 * disconnect and reports a print failure through the protocol.
 */
package com.brabevia.kmlib.kmwifi.communication;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseCommunication {
    /**
     * These fields are package-private so that the connecting subclasses can set them directly.
     */
    OutputStream mOutputStream;
    InputStream mInputStream;
    BaseProtocol mProtocol;

    public abstract void connect(PrinterDevice printer);

    public abstract void disconnect();

    /**
     * 写数据
     *
     * @param bytes byte
     */
    public synchronized void write(byte[] bytes) {
        // The method is synchronized, so writes from different threads never interleave. The flush
        // pushes each command out right away.
        try {
            mOutputStream.write(bytes);
            mOutputStream.flush();
        } catch (final Exception e) {
            // On failure the link is dropped first, then the UI is told the print failed.
            disconnect();
            mProtocol.sendMessageToUi(UIHandler.W_PRINTFAIL, e);
        }
    }

    /**
     * 读数据
     *
     * @return 返回指令
     */
    public synchronized String read() {
        String hex = null;
        // One read fills at most 120 bytes, and only the bytes actually read are turned into text.
        // The method returns null if the read throws.
        byte[] readByte = new byte[120];
        try {
            int length = mInputStream.read(readByte);
            hex = mProtocol.byteToString(readByte, length);
        } catch (final IOException e) {
            disconnect();
            mProtocol.sendMessageToUi(UIHandler.W_PRINTFAIL, e);
        }
        return hex;
    }

    public void shutdownStream() {
        // Each stream is closed in its own try, so a failure or a null on one does not stop the
        // other from closing.
        try {
            mInputStream.close();
        } catch (Exception ignored) {
        }
        try {
            mOutputStream.close();
        } catch (Exception ignored) {
        }
        mInputStream = null;
        mOutputStream = null;
    }

    public BaseCommunication(BaseProtocol protocol) {
        mProtocol = protocol;
    }
}
