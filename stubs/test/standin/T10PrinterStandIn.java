package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN (test scope) for a T10-family label printer (framed packets). Reads the packets the
 * project sends, AA cmd len data crc (len one byte, or two with the top bits 11 from 0xC0 on; crc
 * the inverted sum of cmd, len and data), and answers framed the same way from BB:
 * <ul>
 * <li>0x70 (is printable): BB 70 01 status;</li>
 * <li>0x77 (buffer size): BB 77 01 credit in blocks of 512 bytes;</li>
 * <li>a setting packet with data (density 0x43, speed 0x44, ...) is kept, and the same packet
 * without data is answered with what was kept; 0x71 (dpi, 203), 0x72 (width, 384) and 0x79
 * (name) are answered from the start;</li>
 * </ul>
 * and rebuilds the page: 0x20 start, 0x27 width in bytes, 0x26 height, 0x21 line (repeat count,
 * leading empty bytes, dots), 0x22 empty line (repeat count), 0x28 end. Other packets are
 * recorded.
 */
public class T10PrinterStandIn extends PrinterStandIn {

    public volatile int status = 0;
    public volatile int creditBlocks = 4;
    public volatile int badPackets = 0;

    public final Map<Integer, byte[]> settings = new ConcurrentHashMap<Integer, byte[]>();

    public T10PrinterStandIn(BluetoothSocket socket, String name) {
        super(socket);
        settings.put(0x71, new byte[] {0x00, (byte) 203});
        settings.put(0x72, new byte[] {0x01, (byte) 0x80});
        settings.put(0x79, name.getBytes());
    }

    public T10PrinterStandIn(InputStream fromHost, OutputStream toHost, String name) {
        super(fromHost, toHost);
        settings.put(0x71, new byte[] {0x00, (byte) 203});
        settings.put(0x72, new byte[] {0x01, (byte) 0x80});
        settings.put(0x79, name.getBytes());
    }

    @Override
    protected void serve() throws IOException {
        if (next() != 0xAA) {
            badPackets++;
            return;
        }
        int cmd = next();
        int len = next();
        int sum = cmd + len;
        if ((len & 0xC0) == 0xC0) {
            int low = next();
            sum += low;
            len = ((len & 0x3F) << 8) | low;
        }
        byte[] data = next(len);
        for (byte b : data)
            sum += b & 0xFF;
        if ((byte) ~sum != (byte) next()) {
            badPackets++;
            log.add(String.format("bad crc for %02X", cmd));
            return;
        }
        int[] pos = {0};
        switch (cmd) {
        case 0x70:
            answer(0x70, status);
            break;
        case 0x77:
            answer(0x77, creditBlocks);
            break;
        case 0x20:
            page = new Page();
            log.add("page start");
            break;
        case 0x27:
            if (page != null)
                page.widthBytes = ebv(data, pos);
            break;
        case 0x26:
            log.add("page height " + ebv(data, pos));
            break;
        case 0x25:
            log.add("page param " + ebv(data, pos) + " " + ebv(data, pos));
            break;
        case 0x21: {
            int same = ebv(data, pos);
            int head = ebv(data, pos);
            for (int i = 0; i <= same && page != null; i++)
                page.addRow(data, pos[0], data.length - pos[0], head);
            break;
        }
        case 0x22: {
            int same = ebv(data, pos);
            for (int i = 0; i <= same && page != null; i++)
                page.addRow(data, 0, 0, 0);
            break;
        }
        case 0x28:
            endPage();
            break;
        default:
            if (data.length == 0 && settings.containsKey(cmd)) {
                answer(cmd, settings.get(cmd));
                break;
            }
            if (data.length > 0 && cmd >= 0x40 && cmd < 0x50)
                settings.put(cmd, data);
            StringBuilder sb = new StringBuilder(String.format("packet %02X", cmd));
            for (byte b : data)
                sb.append(String.format(" %02X", b & 0xFF));
            log.add(sb.toString());
            break;
        }
    }

    private void answer(int cmd, int value) throws IOException {
        answer(cmd, new byte[] {(byte) value});
    }

    private void answer(int cmd, byte[] data) throws IOException {
        int[] frame = new int[data.length + 4];
        frame[0] = 0xBB;
        frame[1] = cmd;
        frame[2] = data.length;
        int sum = cmd + data.length;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i] & 0xFF;
            sum += data[i] & 0xFF;
        }
        frame[frame.length - 1] = ~sum & 0xFF;
        reply(frame);
    }

    private static int ebv(byte[] data, int[] pos) {
        if (pos[0] >= data.length)
            return 0;
        int v = data[pos[0]++] & 0xFF;
        if ((v & 0xC0) == 0xC0 && pos[0] < data.length)
            v = ((v & 0x3F) << 8) | (data[pos[0]++] & 0xFF);
        return v;
    }
}
