// Stand-in (test scope) for an ixvodor label printer on Robolectric's Bluetooth shadows: a bonded
// device with the printer's name; the SDK's socket (StandInBluetoothSocket) leads here. It splits
// what the SDK writes into frames, records them, and answers what the SDK's protocol code waits
// for: the old protocol (p30/p50/...: 66 len cmd ... chk, AB data frames 66 AB lenLo lenHi),
// the new protocol (c18/p20/...: 66 lenLo lenHi cmd ... chk, 37-byte status replies, firmware
// 0x51..0x56), and the P70 (06 0A 16 0F ...) and P70S (06 00 66 ...) frames. A W10 (named
// w10... or ixvodor..., as WwBoundDeviceUtils tells it) gets text commands and, after GW, raw dot
// rows: it keeps those raw (see raw), unframed and unanswered.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class IxvodorPrinterStandIn {

    private static final String[] NEW_PROTOCOL = {"c18", "cs18", "p20", "p31", "p51", "tp60", "cp50", "h51", "wd"};

    public final BluetoothDevice device;
    private final String name;
    private final boolean newProtocol;
    private final boolean w10;
    private final List<byte[]> frames = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private int replyOffset = 0;

    /** Status the printer reports: 0 ready; old protocol A1 status byte / new protocol error code. */
    public volatile int status = 0;
    /** Labels left in the loaded roll and the roll's name, null for none (p30 handshake). */
    public volatile int labelCount = 300;
    public volatile String labelName = null;
    /** Busy (new protocol): status replies ask the SDK to wait and poll again. */
    public volatile boolean busy = false;
    /** Battery percent (new protocol status, p30 handshake). */
    public volatile int battery = 80;
    /** Print head of 300 dpi instead of 203 (attribute query). */
    public volatile boolean dpi300 = false;
    /** Every byte the SDK wrote, framed or not (the W10's text commands and dot rows are not frames). */
    public final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    /** Held: replies wait until this is cleared (a slow printer, so a job can be caught in flight). */
    public volatile boolean held = false;
    /** Replies are held from the moment this many AD (label) frames have come, if above 0. */
    public volatile int holdAfterLabels = 0;

    /** A bonded printer with this Bluetooth name and address; its sockets lead to this stand-in. */
    public IxvodorPrinterStandIn(String name, String address) {
        this.name = name;
        String lower = name.toLowerCase(Locale.US);
        boolean isNew = false;
        for (String prefix : NEW_PROTOCOL) {
            isNew |= lower.startsWith(prefix);
        }
        newProtocol = isNew;
        w10 = lower.startsWith("w10") || lower.startsWith("ixvodor");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        StandInBluetoothSocket.printer = this;
    }

    /** Answers a Bluetooth discovery: the printer is found (ACTION_FOUND broadcast). */
    public void answerDiscovery() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    /**
     * Serves the printer over WiFi: a TCP server on 127.0.0.1 (a free port, returned) that takes
     * one connection and answers it like the Bluetooth socket; the phone is shown as joined to
     * the printer's network, and a WiFi scan finds it.
     */
    public int serveWifi() throws java.io.IOException {
        final java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (java.net.Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    receive(buf, 0, n);
                    byte[] reply;
                    synchronized (this) {
                        reply = java.util.Arrays.copyOfRange(replies.toByteArray(), replyOffset, replies.size());
                        replyOffset = replies.size();
                    }
                    out.write(reply);
                    out.flush();
                }
            } catch (java.io.IOException closed) {
                // the SDK closed the connection
            } finally {
                try {
                    server.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }, "stand-in wifi " + name);
        thread.setDaemon(true);
        thread.start();
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + name + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        android.net.wifi.ScanResult scan = new android.net.wifi.ScanResult();
        scan.SSID = name;
        scan.BSSID = device.getAddress();
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(scan));
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        return server.getLocalPort();
    }

    /** Every frame received so far, in order. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** Whether the SDK has read every reply sent so far. */
    public synchronized boolean repliesRead() {
        return replyOffset == replies.size();
    }

    /** The frames received with this command byte. */
    public synchronized List<byte[]> frames(int command) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] frame : frames) {
            if (command(frame) == command) {
                list.add(frame);
            }
        }
        return list;
    }

    /** The command byte of a frame in this printer's protocol. */
    public int command(byte[] frame) {
        if (frame[0] == 0x06) {
            return (frame[1] == 0x00 ? frame[3] : frame[8]) & 0xff;
        }
        return (newProtocol ? frame[3] : (frame[1] & 0xff) == 0xAB ? frame[1] : frame[2]) & 0xff;
    }

    InputStream replyStream() {
        return new InputStream() {
            @Override
            public int available() {
                synchronized (IxvodorPrinterStandIn.this) {
                    return held ? 0 : replies.size() - replyOffset;
                }
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                synchronized (IxvodorPrinterStandIn.this) {
                    int n = held ? 0 : Math.min(len, replies.size() - replyOffset);
                    System.arraycopy(replies.toByteArray(), replyOffset, b, off, n);
                    replyOffset += n;
                    return n;
                }
            }
        };
    }

    OutputStream commandStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                receive(b, off, len);
            }
        };
    }

    private synchronized void receive(byte[] b, int off, int len) {
        raw.write(b, off, len);
        if (w10) {
            return;
        }
        pending.write(b, off, len);
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (start < buf.length) {
            int total = frameLength(buf, start);
            if (total == 0) {//旧协议心跳的空字节，无应答
                start++;
                continue;
            }
            if (total < 0 || buf.length - start < total) {
                break;
            }
            byte[] frame = new byte[total];
            System.arraycopy(buf, start, frame, 0, total);
            start += total;
            frames.add(frame);
            held |= holdAfterLabels > 0 && frames(0xAD).size() == holdAfterLabels && command(frame) == 0xAD;
            byte[] reply = answer(frame);
            if (reply != null) {
                replies.write(reply, 0, reply.length);
            }
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
    }

    // Length of the frame at start; 0 for a stray zero byte, -1 while its header is incomplete.
    private int frameLength(byte[] buf, int start) {
        int left = buf.length - start;
        if (buf[start] == 0x00) {
            return 0;
        }
        if (buf[start] == 0x06) {
            if (left < 6) {
                return -1;
            }
            if (buf[start + 1] == 0x00) {
                return 2 + u16(buf, start + 4);
            }
            return left < 9 ? -1 : 9 + (u16(buf, start + 4) | (u16(buf, start + 6) << 16));
        }
        if (left < 4) {
            return -1;
        }
        if (newProtocol) {
            return u16(buf, start + 1);
        }
        return (buf[start + 1] & 0xff) == 0xAB ? u16(buf, start + 2) : buf[start + 1] & 0xff;
    }

    private static int u16(byte[] buf, int index) {
        return (buf[index] & 0xff) | ((buf[index + 1] & 0xff) << 8);
    }

    private byte[] answer(byte[] frame) {
        int command = command(frame);
        if (frame[0] == 0x06 && frame[1] == 0x00) {//P70S
            if (command == 0xA1) {
                byte[] reply = oldFrame(15, 0xA1);
                reply[3] = (byte) (status == 0 ? 0xFF : 0xFE);
                reply[4] = (byte) 0xFF;
                return withCheckNum(reply);
            }
            return withCheckNum(oldFrame(5, command));
        }
        if (frame[0] == 0x06) {//P70：13字节应答，A1后两字节为状态（位为0表示异常）
            byte[] reply = new byte[13];
            System.arraycopy(frame, 0, reply, 0, 8);
            reply[8] = (byte) command;
            if (command == 0xA1) {
                reply[9] = (byte) (status == 0 ? 0xFF : 0xFE);
                reply[10] = (byte) 0xFF;
                return reply;
            }
            if (command == 0xB5) {
                byte[] b5 = new byte[16];
                System.arraycopy(reply, 0, b5, 0, 9);
                b5[15] = 0x01;//203DPI
                return b5;
            }
            return reply;
        }
        return newProtocol ? answerNew(frame, command) : answerOld(frame, command);
    }

    private byte[] answerOld(byte[] frame, int command) {
        switch (command) {
            case 0xA0: {//握手：标签名称、剩余张数与电量（第25字节，SDK按此读取，故无校验字节）
                byte[] reply = oldFrame(26, 0xA0);
                reply[5] = (byte) 0xFF;
                if (labelName != null) {//名称最多14字节，位于第6字节起
                    byte[] nameBytes = labelName.getBytes();
                    reply[5] = (byte) nameBytes.length;
                    System.arraycopy(nameBytes, 0, reply, 6, nameBytes.length);
                }
                reply[20] = (byte) (labelCount & 0xff);
                reply[21] = (byte) ((labelCount >> 8) & 0xff);
                reply[25] = (byte) battery;
                return reply;
            }
            case 0xA1: {//状态
                byte[] reply = oldFrame(20, 0xA1);
                reply[3] = (byte) status;
                return withCheckNum(reply);
            }
            case 0xAE: {//忙碌查询与分辨率：01为203DPI
                byte[] reply = oldFrame(6, 0xAE);
                reply[4] = (byte) (dpi300 ? 0x02 : 0x01);
                return withCheckNum(reply);
            }
            case 0xB5: {//打印机名称
                byte[] nameBytes = name.getBytes();
                byte[] reply = oldFrame(nameBytes.length + 4, 0xB5);
                System.arraycopy(nameBytes, 0, reply, 3, nameBytes.length);
                return withCheckNum(reply);
            }
            case 0xE5: {//切刀：查询时应答，执行时无应答
                if (frame[3] != 0) {
                    return null;
                }
                return withCheckNum(oldFrame(6, 0xE5));
            }
            case 0xBD://模板ID，无应答
                return null;
            default:
                return withCheckNum(oldFrame(5, command));
        }
    }

    private byte[] answerNew(byte[] frame, int command) {
        switch (command) {
            case 0x50: {//固件信息：以0结尾的字符串
                byte[] info = "V1.0\0BOOT1.0\0".getBytes();
                byte[] reply = newFrame(info.length + 5, 0x50);
                System.arraycopy(info, 0, reply, 4, info.length);
                return withCheckNum(reply);
            }
            case 0x51:
            case 0x53:
            case 0x55:
            case 0x56: {//固件升级：已处于升级模式/允许/写入成功/重启
                byte[] reply = newFrame(6, command);
                reply[4] = 0x01;
                return withCheckNum(reply);
            }
            case 0x52: {//BootLoader版本
                byte[] reply = newFrame(7, command);
                reply[4] = 0x01;
                return withCheckNum(reply);
            }
            case 0x54: {//数据块：回显序号，01为成功
                byte[] reply = newFrame(8, command);
                reply[4] = frame[4];
                reply[5] = frame[5];
                reply[6] = 0x01;
                return withCheckNum(reply);
            }
            default: {//0x10握手/查询、0x1A、0x1B等：状态（第35字节为任务状态，其后为校验）
                byte[] reply = newFrame(37, 0x10);
                reply[4] = (byte) ((status & 0x3f) | (busy ? 0x80 : 0));
                reply[5] = (byte) battery;
                reply[6] = (byte) (dpi300 ? 0x01 : 0x00);//横向分辨率
                reply[15] = (byte) (dpi300 ? 0x02 : 0x01);//纵向分辨率
                return withCheckNum(reply);
            }
        }
    }

    private static byte[] oldFrame(int length, int command) {
        byte[] reply = new byte[length];
        reply[0] = 0x66;
        reply[1] = (byte) length;
        reply[2] = (byte) command;
        return reply;
    }

    private static byte[] newFrame(int length, int command) {
        byte[] reply = new byte[length];
        reply[0] = 0x66;
        reply[1] = (byte) (length & 0xff);
        reply[2] = (byte) ((length >> 8) & 0xff);
        reply[3] = (byte) command;
        return reply;
    }

    // Last byte: two's complement of the sum of the others, as the SDK's getCheckNum computes.
    private static byte[] withCheckNum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[frame.length - 1] = (byte) (256 - (sum & 0xff));
        return frame;
    }

    /** Whether a frame's last byte is the checksum of the others (old and new protocols). */
    public static boolean hasValidCheckNum(byte[] frame) {
        int sum = 0;
        for (byte b : frame) {
            sum += b & 0xff;
        }
        return (sum & 0xff) == 0;
    }
}
