/*
 * Wraps an output stream and writes byte ranges to it in pieces of at most 256 bytes, reporting an
 * IOException as a false result rather than throwing.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class SocketWriter {

    protected final OutputStream mOutputStream;

    public SocketWriter(final OutputStream outstream) {
        if (outstream == null) {
            throw new NullPointerException("The outstream param is null.");
        }

        this.mOutputStream = outstream;
    }

    /**
     * data must not be null, since its length is read before the null check in the overload.
     */
    public boolean write(byte[] data) {
        return write(data, 0, data.length);
    }

    public boolean write(final byte [ ] buffer, int offset, int len) {
        boolean ok = true;

        // A null buffer or a len of 0 or less writes nothing and still returns true.
        if (buffer != null && len > 0) {
            final int PCKSIZE = 256;
            try {
                // For example, len 600 is sent as 256, 256 and then 88 bytes. If a write fails,
                // bytes already sent stay sent and the method returns false.
                while (len > PCKSIZE) {
                    mOutputStream.write(buffer, offset, PCKSIZE);
                    offset += PCKSIZE;
                    len -= PCKSIZE;
                }
                if (len > 0) {
                    mOutputStream.write(buffer, offset, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Errors are printed and swallowed, so callers cannot tell whether the flush succeeded.
     */
    public void flush() {
        try {
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
