package cordova.plugin.qd.print;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.IxvodorPrinterStandIn;
import standin.PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * The plug-in's host under Robolectric: CordovaActivity with the project's config.xml loads the page,
 * and actions go through the web view's CordovaBridge as cordova.js sends them (prompt bridge, results
 * polled), on a thread named JavaBridge with a Looper, as the web view calls plug-ins.
 */
public class CordovaHost {
    static final String ORIGIN = "file:///android_asset/www/index.html";

    public final CordovaActivity activity;
    final CordovaBridge bridge;
    final String secret;
    final Handler javaBridge;
    /** The plug-in results the bridge gave back, decoded from its packets ("S01 cb1 s..."). */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private int taken, calls;
    private String callbackId;
    private volatile AtomicReference<String> pending;
    private boolean answerTaken;

    public CordovaHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        activity.loadUrl(ORIGIN);
        Object appView = ReflectionHelpers.getField(activity, "appView");
        bridge = ReflectionHelpers.getField(ReflectionHelpers.getField(appView, "engine"), "bridge");
        // cordova.js: the bridge secret, native-to-JS messages by polling (mode 0).
        secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        javaBridge = new Handler(thread.getLooper());
        // print's preview leaves its nested Looper.loop by an exception it catches; Android's
        // looper goes on after that, Robolectric's would take no more messages unless told so.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
    }

    /** Ends the JavaBridge thread; Robolectric's loopers report uncaught exceptions again. */
    public void close() {
        javaBridge.getLooper().quitSafely();
        ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
    }

    /** A T20-family printer stand-in bonded under this name, on the link the code opens to it. */
    public static T20PrinterStandIn bondT20(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
    }

    /** A page the T20 stand-in received, black on white. */
    public static Bitmap page(PrinterStandIn.Page page) {
        Bitmap bitmap = Bitmap.createBitmap(page.widthBytes * 8, page.height(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < page.height(); y++)
            for (int x = 0; x < page.widthBytes * 8; x++)
                bitmap.setPixel(x, y, page.isBlack(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /** The labels an old-protocol ixvodor stand-in got: each AA block's bytes a line, its AB dots. */
    public static List<Bitmap> labels(IxvodorPrinterStandIn printer) {
        List<Bitmap> list = new ArrayList<>();
        List<byte[]> blocks = printer.frames(0xAA);
        List<byte[]> dots = printer.frames(0xAB);
        for (int i = 0; i < dots.size() && i < blocks.size(); i++) {
            int width = blocks.get(i)[6] & 0xff;
            byte[] data = dots.get(i);
            Bitmap bitmap = Bitmap.createBitmap(width * 8, (data.length - 4) / width, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < bitmap.getHeight(); y++)
                for (int x = 0; x < width * 8; x++)
                    bitmap.setPixel(x, y, (data[4 + y * width + x / 8] & (0x80 >> (x % 8))) != 0 ? Color.BLACK : Color.WHITE);
            list.add(bitmap);
        }
        return list;
    }

    /** The text of the bar code or QR code a label carries (read at any quarter turn). */
    public static String read(Bitmap label) throws Exception {
        int[] pixels = new int[label.getWidth() * label.getHeight()];
        label.getPixels(pixels, 0, label.getWidth(), 0, 0, label.getWidth(), label.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                label.getWidth(), label.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /** exec(service, action, args) as cordova.js sends it; false when the host answered "Invalid action". */
    public boolean exec(final String action, final String argsJson) throws Exception {
        send(action, argsJson);
        return result();
    }

    /** Sends exec without waiting for execute to return (print's preview waits for its buttons). */
    public void send(final String action, final String argsJson) {
        final AtomicReference<String> answer = new AtomicReference<>();
        final String id = callbackId = "cordovaQDPrint" + calls++;
        pending = answer;
        answerTaken = false;
        javaBridge.post(() -> answer.set(bridge.promptOnJsPrompt(ORIGIN, argsJson,
                "gap:[" + secret + ",\"cordovaQDPrint\",\"" + action + "\",\"" + id + "\"]")));
    }

    public boolean returned() {
        return pending.get() != null;
    }

    /** Waits for execute to return and takes the results it answered with; false for "Invalid action". */
    public boolean result() throws Exception {
        await("exec " + callbackId, 60000, this::returned);
        takeAnswer();
        return !pending.get().contains("F07 " + callbackId + " ");
    }

    // The results exec's answer carried, once it is there.
    private void takeAnswer() {
        if (returned() && !answerTaken) {
            answerTaken = true;
            decode(pending.get());
        }
    }

    /** Polls the bridge until this many results came in all, or the time is up. */
    public void awaitMessages(int count, long millis) {
        long end = System.currentTimeMillis() + millis;
        takeAnswer();
        while (messages.size() < count && System.currentTimeMillis() <= end) {
            idle();
            takeAnswer();
            decode(bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret));
        }
    }

    /** The next plug-in result, polled from the bridge (gap_poll) as cordova.js does; null if none comes. */
    public String message(long millis) {
        awaitMessages(taken + 1, millis);
        return messages.size() > taken ? messages.get(taken++) : null;
    }

    // Packets are "<length> <message>", one after another.
    void decode(String packets) {
        int at = 0;
        while (packets != null && at < packets.length() && packets.charAt(at) != '*') {
            int space = packets.indexOf(' ', at);
            int length = Integer.parseInt(packets.substring(at, space));
            messages.add(packets.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
    }

    /** The text of a message as the callback gets it ("S01 id s<text>" -> text). */
    public static String text(String message) {
        return message == null ? null : message.substring(message.indexOf(' ', 4) + 2);
    }

    /** The dialog on screen that shows this text, or null. */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null)
                return dialog;
        return null;
    }

    /** Presses the view showing this text in a shown dialog, on the thread the dialog belongs to. */
    public void press(String text) throws Exception {
        await("dialog with " + text, 30000, () -> dialogWith(text) != null);
        Dialog dialog = dialogWith(text);
        onThreadOf(dialog, () -> find(dialog.getWindow().getDecorView(), text).performClick());
    }

    /** Runs this on the thread the dialog belongs to (its Looper), as its input events are. */
    static <T> T onThreadOf(Dialog dialog, Callable<T> job) throws Exception {
        final List<T> result = new ArrayList<>();
        Handler handler = ReflectionHelpers.getField(dialog, "mHandler");
        handler.post(() -> {
            try {
                result.add(job.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        await("the dialog's thread", 30000, () -> !result.isEmpty());
        return result.get(0);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The bitmaps the shown dialogs display (the label previews). */
    public static List<Bitmap> previews() throws Exception {
        List<Bitmap> list = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                onThreadOf(dialog, () -> images(dialog.getWindow().getDecorView(), list));
        return list;
    }

    static boolean images(View view, List<Bitmap> list) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)
            list.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
        if (view instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list2 = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list2.getAdapter().getCount(); i++)
                images(list2.getAdapter().getView(i, null, list2), list);
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                images(((ViewGroup) view).getChildAt(i), list);
        return true;
    }

    public static void save(Bitmap bitmap, String name) throws IOException {
        File dir = new File("target/qdprint");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            idle();
        }
    }
}
