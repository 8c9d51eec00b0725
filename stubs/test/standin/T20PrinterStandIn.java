package standin;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * STAND-IN (test scope) for a T20-family label printer (raster commands without framing).
 * Understands what the project sends to it:
 * <ul>
 * <li>10 04 n (status) and 10 50 n (buffer credit): answered framed as 1E 02 status 00 and
 * 1E 03 hi lo (credit in 512-byte blocks, EBV), or, with {@link #rawReplies}, as one status
 * byte;</li>
 * <li>1D 28 fn pL pH ... (settings and queries, recorded);</li>
 * <li>17 nL nH sL sH w m copies index D1L D1H D2L D2H, then D bytes of rows (16 n data / 15 n
 * empty rows, 18 ... 00 compressed rows, a 00 between rows is passed over and counted in
 * {@link #pads}), 15 n empty rows after them, and 0C which ends the page.</li>
 * </ul>
 * With {@link #progressReplies} each page end is answered as page progress: 1E 01 and the page's
 * index from its 17 header.
 */
public class T20PrinterStandIn extends PrinterStandIn {

    /** The status sent back to 10 04 (0 = ready). */
    public volatile int status = 0;
    /** The free buffer in blocks of 512 bytes. */
    public volatile int creditBlocks = 4;
    /** One raw status byte instead of the framed 1E replies. */
    public volatile boolean rawReplies = false;
    /** The status byte of the raw form. */
    public volatile int rawStatus = 0x12;
    public volatile int statusRequests = 0;
    /** 00 bytes met between rows. */
    public volatile int pads = 0;
    /** Answer each page end with 1E 01 index (page progress). */
    public volatile boolean progressReplies = false;
    private int pageIndex;


    public T20PrinterStandIn(BluetoothSocket socket) {
        super(socket);
    }

    public T20PrinterStandIn(InputStream fromHost, OutputStream toHost) {
        super(fromHost, toHost);
    }

    @Override
    protected void serve() throws IOException {
        int cmd = next();
        switch (cmd) {
        case 0x10:
            query();
            break;
        case 0x1D: {
            int sub = next();
            if (sub != 0x28) {
                log.add(String.format("1D %02X %02X", sub, next()));
                break;
            }
            int fn = next();
            int pL = next();
            int pH = next();
            // The setting form 'K' 00 03 also carries three bytes.
            int len = pL == 0 ? pH : pL | (pH << 8);
            byte[] arg = next(len);
            StringBuilder sb = new StringBuilder(String.format("1D 28 %02X %02X %02X", fn, pL, pH));
            for (byte b : arg)
                sb.append(String.format(" %02X", b & 0xFF));
            log.add(sb.toString());
            break;
        }
        case 0x17: {
            byte[] h = next(12);
            int lines = (h[0] & 0xFF) | ((h[1] & 0xFF) << 8);
            int skip = (h[2] & 0xFF) | ((h[3] & 0xFF) << 8);
            page = new Page();
            page.widthBytes = h[4] & 0xFF;
            pageIndex = h[7] & 0xFF;
            int total = (h[8] & 0xFF) | ((h[9] & 0xFF) << 8) | ((h[10] & 0xFF) << 16) | ((h[11] & 0xFF) << 24);
            log.add("image " + (page.widthBytes * 8) + " dots wide, " + lines + " rows after " + skip + " empty, " + total + " bytes, " + (h[6] & 0xFF) + " copies");
            for (int i = 0; i < skip; i++)
                page.addRow(new byte[0], 0, 0, 0);
            int read = 0;
            while (read < total) {
                int row = next();
                if (row == 0x10) {
                    // Status and credit queries come between the image's packets.
                    query();
                    continue;
                }
                if (row == 0x00) {
                    // A 00 between rows is passed over, counted in the length.
                    read++;
                    pads++;
                    continue;
                }
                if (row == 0x18) {
                    // A compressed row: runs (80|n, byte) and literals (n, n bytes) up to a 00.
                    ByteArrayOutputStream dots = new ByteArrayOutputStream();
                    read += 2;
                    for (int n = next(); n != 0; n = next(), read++) {
                        byte[] part = (n & 0x80) != 0 ? new byte[n & 0x7F] : next(n);
                        if ((n & 0x80) != 0)
                            Arrays.fill(part, (byte) next());
                        read += (n & 0x80) != 0 ? 1 : n;
                        dots.write(part, 0, part.length);
                    }
                    page.addRow(dots.toByteArray(), 0, dots.size(), 0);
                    continue;
                }
                int n = next();
                read += 2;
                if (row == 0x16) {
                    page.addRow(next(n), 0, n, 0);
                    read += n;
                } else {
                    for (int i = 0; i < n; i++)
                        page.addRow(new byte[0], 0, 0, 0);
                }
            }
            break;
        }
        case 0x15:
            // Empty rows after the counted bytes: kmcommon's TaskDataT20 sends the bottom ones so.
            for (int i = next(); i > 0 && page != null; i--)
                page.addRow(new byte[0], 0, 0, 0);
            break;
        case 0x0C:
            endPage();
            if (progressReplies)
                reply(0x1E, 0x01, pageIndex);
            break;
        default:
            log.add(String.format("byte %02X", cmd));
            break;
        }
    }

    /** 10 04 n (status) or 10 50 n (buffer credit), after its first byte. */
    private void query() throws IOException {
        int what = next();
        int n = next();
        log.add(String.format("10 %02X %02X", what, n));
        if (rawReplies) {
            statusRequests++;
            reply(rawStatus);
        } else if (what == 0x04) {
            statusRequests++;
            reply(0x1E, 0x02, status, 0x00);
        } else if (what == 0x50) {
            int blocks = creditBlocks;
            if (blocks < 0xC0)
                reply(0x1E, 0x03, blocks, 0x00);
            else
                reply(0x1E, 0x03, 0xC0 | (blocks >> 8), blocks & 0xFF);
        }
    }
}
