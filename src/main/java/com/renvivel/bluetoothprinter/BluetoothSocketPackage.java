/*
 * Wraps an OutputStream and reports write failures as a false return instead of an exception.
 * IOExceptions from write and flush are printed and swallowed, so callers learn of a failed write
 * only from the boolean, and of a failed flush not at all.
 */
package com.renvivel.bluetoothprinter;

import java.io.IOException;
import java.io.OutputStream;

class BluetoothSocketPackage
{
    protected OutputStream outputStream = null;
    public BluetoothSocketPackage(OutputStream outputStream)
    {
        // A null stream is rejected at construction so that write and flush can use the field
        // directly.
        if (outputStream == null)
        {
            throw new NullPointerException("The input param is null.");
        }

        this.outputStream = outputStream;
    }

    public void flush()
    {
        try
        {
            outputStream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public boolean write(byte[] data)
    {
        if (data != null)
        {
            // An empty array counts as success without touching the stream; a null array returns
            // false.
            if (data.length <= 0)
            {
                return true;
            }

            try
            {
                outputStream.write(data);
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    public boolean write(byte[] data, int offset, int count)
    {
        if (data != null)
        {
            // A count of zero or less succeeds without writing; offset and count are passed to the
            // stream as given.
            if (count <= 0)
            {
                return true;
            }

            try
            {
                outputStream.write(data, offset, count);
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Leaves outputStream null, so whoever uses this constructor must set the field before calling
     * write or flush.
     */
    BluetoothSocketPackage()
    {

    }
}
