/*
 * Reads the printer's incoming byte stream, builds T10 frames and hands each decoded package to
 * the printer's onPackage. A frame starts at the start byte and ends when the buffer check sees a
 * whole package or when the next start byte arrives. Stray bytes outside a frame are dropped and
 * open a 400 ms ignore window, and the end of the stream disconnects the printer.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import java.io.InputStream;

public class ReadPackageAsyncT10 extends SocketReader {
    private PrinterT10Sync m_T10;
    public ReadPackageAsyncT10(InputStream inputStream, final PrinterT10Sync printer) {
        super(inputStream);
        m_T10 = printer;
    }
    @Override
    protected void onReadData(byte data) {
        long now = System.currentTimeMillis();
        // Bytes that arrive before mErrorTimeout are dropped and push it 400 ms later, so reading
        // resumes only after 400 ms with no data.
        if (now > mErrorTimeout) {
            // With no frame in progress, any byte other than the start byte is noise and opens the
            // ignore window.
            if (mRevDataBufferOffset <= 0 && data != T10Package.T10DataPackage.DEVICE_TO_HOST_DATA_START) {
                mErrorTimeout = now + 400;
                return;
            }

            if (data == T10Package.T10DataPackage.DEVICE_TO_HOST_DATA_START) {
                // A start byte while bytes are buffered closes the previous frame; it is decoded
                // if possible and discarded if not.
                if (mRevDataBufferOffset > 0) {
                    T10Package.T10DataPackage dataPackage = T10Package.T10DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
                    if (dataPackage != null) {
                        m_T10.onPackage(dataPackage);
                    }
                    mRevDataBufferOffset = 0;
                }
            }

            if (mRevDataBuffer == null) {
                mRevDataBuffer = new byte[REV_BUFFER_SIZE];
                mRevDataBufferOffset = 0;
            }
            // A full buffer grows by REV_BUFFER_SIZE, and its old contents are copied across
            // before the new byte is stored.
            if (mRevDataBufferOffset >= mRevDataBuffer.length) {
                byte[] buff2 = new byte[mRevDataBuffer.length + REV_BUFFER_SIZE];
                buff2 = BluetoothUtil.copy(mRevDataBuffer, buff2, mRevDataBuffer.length);
                mRevDataBuffer = buff2;
            }

            mRevDataBuffer[mRevDataBufferOffset] = data;
            mRevDataBufferOffset++;
            // Checked after every byte so a frame is handed on as soon as it is whole, without
            // waiting for the next start byte.
            boolean isPackage = T10Package.T10DataPackage.isBufferDataAPackage(mRevDataBuffer, mRevDataBufferOffset);


            if (isPackage) {
                T10Package.T10DataPackage dataPackage = T10Package.T10DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
                if (dataPackage != null) {
                    m_T10.onPackage(dataPackage);
                }
                mRevDataBufferOffset = 0;
            }
            return;
        }
        mErrorTimeout = now + 400;
    }
    @Override
    protected void onReadEnd(){
        // When reading ends, the printer is disconnected so its status matches the closed stream.
        this.m_T10.disconnectSynchronous();
    }
}
