/*
 * Rebuilds device-to-host frames from a byte stream, one byte at a time. The base reader hands
 * each byte to onReadData, which appends it to a receive buffer kept on the printer and passes
 * each complete frame that unpack accepts to printer.onPackage. While the printer's error timeout
 * is running, bytes are dropped. When the stream stops, the printer is disconnected.
 */
package com.renvivel.bluetoothprinter;

import java.io.InputStream;

public class BluetoothPrinterSynchronous$BluetoothSocketPackageReader extends PackageStreamReader
{
    /**
     * 接收到的数据的缓存，如果一次没有接受完成，则下次接受的数据接着向该缓存后边写数据，
     * 当满足一个包的时候当这个包，然后将缓存清空，并且重新生成，保证缓存中存放的是一个包的数据
     * */
    public static final int REV_BUFFER_SIZE = 512;

    /**
     * Holds the receive buffer, its fill offset and the error timeout that this reader reads and
     * updates.
     */
    private BluetoothPrinterSynchronous printer;

    public BluetoothPrinterSynchronous$BluetoothSocketPackageReader(BluetoothPrinterSynchronous printer,InputStream inputStream)
    {
        super(inputStream);
        this.printer = printer;
    }

    @Override
    protected void onReadData(byte mReadByte)
    {
        long now = System.currentTimeMillis();
        // Inside the error window every byte is discarded and the window moves to 400 ms past that
        // byte, so reception resumes only after 400 ms of silence.
        if (now <= printer.mErrorTimeout)
        {
            printer.mErrorTimeout = now + 400;
        }
        else if (printer.mRevDataBufferOffset <= 0 && mReadByte != BluetoothSocketPackage$DataPackage.DEVICE_TO_HOST_DATA_START)
        {
            // A byte that cannot start a frame while the buffer is empty opens the error window.
            printer.mErrorTimeout = now + 400;
        }
        else
        {
            //如果接收的数据是一个包的头，并且缓存中有数据，则将当前的缓存中的包发生给上层，
            if (mReadByte == BluetoothSocketPackage$DataPackage.DEVICE_TO_HOST_DATA_START && printer.mRevDataBufferOffset > 0)
            {
                // A new start byte ends the frame in progress, which is delivered only if unpack
                // accepts it and is dropped either way.
                BluetoothSocketPackage$DataPackage mRevPackage = BluetoothSocketPackage$DataPackage.unpack(printer.mRevDataBuffer, printer.mRevDataBufferOffset);
                if (mRevPackage != null)
                {
                    printer.onPackage(mRevPackage);
                }
                printer.mRevDataBufferOffset = 0;
            }

            if (printer.mRevDataBuffer == null)
            {
                printer.mRevDataBuffer = new byte[REV_BUFFER_SIZE];
                printer.mRevDataBufferOffset = 0;
            }

            if (printer.mRevDataBufferOffset >= printer.mRevDataBuffer.length)
            {
                // When the buffer is full it grows by 512 bytes, for example from 512 to 1024, and
                // the bytes already received are copied over.
                byte[] mRevDataTmpBuffer = new byte[printer.mRevDataBuffer.length + REV_BUFFER_SIZE];
                printer.mRevDataBuffer = BluetoothUtil.copyArray(printer.mRevDataBuffer, mRevDataTmpBuffer, printer.mRevDataBuffer.length);
            }
            printer.mRevDataBuffer[printer.mRevDataBufferOffset++] = mReadByte;

            // This test checks only the trailing checksum, so unpack still checks the start byte
            // and the declared length before anything is delivered.
            if (BluetoothSocketPackage$DataPackage.isBufferDataAPackage(printer.mRevDataBuffer, printer.mRevDataBufferOffset))
            {
                BluetoothSocketPackage$DataPackage mRevPackage = BluetoothSocketPackage$DataPackage.unpack(printer.mRevDataBuffer, printer.mRevDataBufferOffset);
                if (mRevPackage != null)
                {
                    printer.onPackage(mRevPackage);
                }
                printer.mRevDataBufferOffset = 0;
            }
        }
    }

    @Override
    protected void onReadStop()
    {
        printer.disconnectSynchronous();
    }
}
