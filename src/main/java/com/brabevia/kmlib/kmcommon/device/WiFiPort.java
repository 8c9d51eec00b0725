/*
 * Connects over TCP to the address and port given to the constructor and offers the socket as a
 * BasePrinterPort for raw writes and non-blocking reads. open() builds a new socket on each call.
 * close() closes and nulls the streams and socket, after which write and read report not opened.
 * The state moves among closed, opened and connect-failed, and each real change is posted to the
 * optional Handler with the state code as the message's what.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WiFiPort implements BasePrinterPort {

    private Socket mSocket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String address; // 链接的IP地址
    private int port; // 端口号
    private static String TAG="WifiPrinter";
    private int mState;
    private Handler mHandler;

    /**
     * Only stores the target; no connection is made until open().
     */
    public WiFiPort(String addr, int port, Handler handler) {
        this.address = addr;
        this.port = port;
        mHandler = handler;
        mState = O_CLOSED;
    }

    private static final int O_CLOSED = 103;

    private static final int O_OPENED = 101;

    private static final int O_CONNECTFAILED = 102;

    @Override
    public boolean open() {
        boolean b = false;
        XLog.i(TAG, "open do_connect to: "+this.address);
        // Any state other than closed, including an earlier failure, first tears down the old
        // socket.
        if(mState!=O_CLOSED) {
            close();
        }

        InetSocketAddress mSocketAddress=new InetSocketAddress(this.address, this.port);
        try {
            mSocket = new Socket();
            // The connect waits at most 3000 ms, and the same value becomes the socket read
            // timeout.
            mSocket.setSoTimeout(3000);
            mSocket.connect(mSocketAddress, 3000);

            outputStream = mSocket.getOutputStream();
            inputStream = mSocket.getInputStream();
            b = true;
        } catch (SocketException e) {
            Log.i(TAG, "SocketException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i(TAG, "IOException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i(TAG, "Exception");
            e.printStackTrace();
        }
        // The failed state is set before close(), and close() leaves it in place, so the handler
        // sees the failure and not a closed message.
        if (!b) {
            // 改变打开状态
            setState(O_CONNECTFAILED);
            // 关闭连接
            close();
        } else
            // 改变打开状态
            setState(O_OPENED);

        return b;
    }

    /**
     * 网络断开
     *
     */
    @Override
    public void close() {
        try {
            if (outputStream != null)
                outputStream.close();
            if(inputStream != null)
                inputStream.close();
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fields are nulled even if a close threw, so the port then reads as not opened.
        outputStream = null;
        inputStream = null;
        mSocket = null;
        if(mState!=O_CONNECTFAILED)
            setState(O_CLOSED);
    }

    @Override
    public int write(byte[] srcData) {
        // Uses the SerialPort codes: the byte count, -3 when not opened, -1 for an IOException, -2
        // for other exceptions.
        int dataLen;
        try {
            if (outputStream == null) {
                dataLen = -3;
            } else {
                outputStream.write(srcData);
                outputStream.flush();
                dataLen = srcData.length;
            }
        } catch (IOException e1) {
            dataLen = -1;
            e1.printStackTrace();
        } catch (Exception e) {
            dataLen = -2;
            e.printStackTrace();
        }
        return dataLen;
    }

    /**
     * 读数据
     */
    @Override
    public int read(byte[] buffer) {
        // Stays -1 when the port is not opened or a read fails.
        int readLen = -1;
        if (buffer == null) {
            throw new NullPointerException("buffer is null!");
        }
        try {
            if (inputStream != null) {
                // Returns the number of bytes actually read into the buffer. Gives 0 when
                // nothing is pending, so the call does not block.
                readLen = inputStream.available();
                if (readLen > 0) {
                    readLen = inputStream.read(buffer);
                }
            }
        } catch (IOException e) {
            readLen = -1;
            e.printStackTrace();
        } catch (Exception e) {
            readLen = -1;
            e.printStackTrace();
        }
        return readLen;
    }


    /**
     * 改变连接状态的方法
     *
     * @param state
     */
    private synchronized void setState(int state) {
        XLog.i(TAG, "setState() " + mState + " -> " + state);
        // Setting the current state again posts nothing.
        if (mState != state) {
            mState = state;
            if (mHandler != null)
                mHandler.obtainMessage(mState).sendToTarget();// 发送消息
        }
    }

    public Boolean isServerClose(){
        try{
            // Sends one urgent byte. Any exception, including when no socket exists, counts as the
            // peer being gone and gives true.
            mSocket.sendUrgentData(0xFF);
            return false;
        }catch(Exception e){
            return true;
        }
    }

    @Override
    public boolean open(String address, int port) {
        return false;
    }

    @Override
    public boolean connected() {
        // Always false, whatever the socket state.
        return false;
    }

    @Override
    public int read(byte[] bytes, int timeout) {
        // Ignores the timeout and does the plain non-blocking read.
        return read(bytes);
    }
}
