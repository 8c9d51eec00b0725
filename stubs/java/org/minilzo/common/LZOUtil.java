// Stand-in for the native miniLZO wrapper the printer SDK loads (org.minilzo.common.LZOUtil):
// it hands on to org.anarres.lzo:lzo-core, which writes the same raw LZO1X-1 stream.
package org.minilzo.common;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

public class LZOUtil {

    /** Compresses the whole array into a raw LZO1X-1 stream (no header). */
    public static byte[] lzo1xCompress(byte[] in) {
        if (in == null) {
            return null;
        }
        // LZO1X worst case: input + input/16 + 64 + 3
        byte[] out = new byte[in.length + in.length / 16 + 64 + 3];
        lzo_uintp outLen = new lzo_uintp();
        new LzoCompressor1x_1().compress(in, 0, in.length, out, 0, outLen);
        byte[] result = new byte[outLen.value];
        System.arraycopy(out, 0, result, 0, outLen.value);
        return result;
    }
}
