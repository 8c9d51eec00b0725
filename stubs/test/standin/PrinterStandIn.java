package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN (test scope): the common part of the printer stand-ins. A printer is a device and is
 * not rebuilt; a stand-in reads the bytes the project sends over a link (the Robolectric shadow
 * of a BluetoothSocket, or a local TCP socket), answers what the project's protocol code waits
 * for, records every byte and rebuilds the pages it was sent as rows of dots.
 */
public abstract class PrinterStandIn {

    /** One printed page: its byte width and its rows of dots (MSB first). */
    public static class Page {
        public int widthBytes;
        public final List<byte[]> rows = new ArrayList<byte[]>();

        public void addRow(byte[] data, int offset, int count, int headSpace) {
            byte[] row = new byte[Math.max(widthBytes, headSpace + count)];
            System.arraycopy(data, offset, row, headSpace, count);
            rows.add(row);
        }

        public int height() {
            return rows.size();
        }

        public boolean isBlack(int x, int y) {
            byte[] row = rows.get(y);
            return x / 8 < row.length && (row[x / 8] & (0x80 >> (x % 8))) != 0;
        }

        public int blackDots() {
            int n = 0;
            for (byte[] row : rows)
                for (byte b : row)
                    n += Integer.bitCount(b & 0xFF);
            return n;
        }

        /** The page as text, '#' for a black dot, every step-th dot and row. */
        public String render(int step) {
            StringBuilder sb = new StringBuilder();
            for (int y = 0; y < rows.size(); y += step) {
                for (int x = 0; x < widthBytes * 8; x += step)
                    sb.append(isBlack(x, y) ? '#' : '.');
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    private final InputStream fromHost;
    private final OutputStream toHost;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    protected Page page;
    private volatile boolean running;
    private Thread thread;

    /**
     * The socket Robolectric hands out for every RFCOMM connect (one shared shadow socket), with
     * the printer as its remote device (the shadow leaves it unset).
     */
    public static BluetoothSocket socketOf(BluetoothDevice device) {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            ReflectionHelpers.setField(socket, "mDevice", device);
            return socket;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected PrinterStandIn(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        this.fromHost = shadow.getOutputStreamSink();
        this.toHost = shadow.getInputStreamFeeder();
    }

    protected PrinterStandIn(InputStream fromHost, OutputStream toHost) {
        this.fromHost = fromHost;
        this.toHost = toHost;
    }

    public <T extends PrinterStandIn> T start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        serve();
                    } catch (EOFException e) {
                        break;
                    } catch (IOException e) {
                        // A pipe whose writer thread ended; wait for the next writer.
                        sleep(20);
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        @SuppressWarnings("unchecked")
        T self = (T) this;
        return self;
    }

    /**
     * Ends the printer's side of the link as well, so that the host's reader sees the end of its
     * stream at once, as on a closed socket (a closed shadow socket leaves the read blocked).
     */
    public void stop() {
        running = false;
        if (thread != null)
            thread.interrupt();
        try {
            toHost.close();
        } catch (IOException ignored) {
        }
    }

    /** Handles one command read from the host. */
    protected abstract void serve() throws IOException;

    protected int next() throws IOException {
        int b = fromHost.read();
        if (b < 0)
            throw new EOFException();
        synchronized (received) {
            received.write(b);
        }
        return b;
    }

    protected byte[] next(int count) throws IOException {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++)
            data[i] = (byte) next();
        return data;
    }

    protected void reply(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        toHost.write(data);
        toHost.flush();
    }

    protected void endPage() {
        if (page != null) {
            pages.add(page);
            log.add("page end");
            page = null;
        }
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public boolean waitForPages(int count, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (pages.size() < count && System.currentTimeMillis() < end)
            sleep(20);
        return pages.size() >= count;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
