/*
 * Checks NFCManagerActivity when it is launched with an NDEF_DISCOVERED intent carrying the
 * printer tag built by ndefIntent. With RenviVel_2 initialised and another activity set up, the
 * activity finishes and the tag's printer reaches onPrinterDiscovery, which the test collects as
 * an address followed by its info. With no screen open it starts the app's launcher activity
 * instead, passing the same action and NDEF messages on. tearDown quits RenviVel_2 and stops
 * HostClock after each test.
 */
package com.prilania.nfcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.prilania.printer.IKMPrinter;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.RenviVel_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HostClock;

@RunWith(RobolectricTestRunner.class)
public class NFCManagerActivityTest {

    /**
     * Filled from the discovery callback and polled from the test thread; index 0 holds the
     * PrinterAddress and index 1 its PrinterInfo, added together in one callback.
     */
    final List<Object> found = new CopyOnWriteArrayList<>();

    /** The tag a printer carries: AA, length-3, MAC reversed, type, dpi, width, address type, name, BB. */
    static Intent ndefIntent() {
        // 49 bytes in all, so the length field is 49 - 3 = 46; the bytes no field sets stay zero.
        byte[] data = new byte[49];
        data[0] = (byte) 0xAA;
        data[1] = 46;
        // The MAC is stored last byte first, so 55 44 33 22 11 00 reads back as 00:11:22:33:44:55.
        byte[] mac = {0x55, 0x44, 0x33, 0x22, 0x11, 0x00};
        System.arraycopy(mac, 0, data, 2, 6);
        data[10] = 2;               // heat-sensitive printer
        data[11] = (byte) 203; data[12] = 0;     // dpi, low byte first
        // Low byte first: 0x80 + 1 x 256 = 384.
        data[13] = (byte) 0x80; data[14] = 1;    // width 384
        data[15] = 0x10;            // SPP
        byte[] name = "T20-0003".getBytes();
        // The name starts at byte 24, and bytes 32 to 47 after its eight characters stay zero.
        System.arraycopy(name, 0, data, 24, name.length);
        data[48] = (byte) 0xBB;
        // The payload is wrapped in a MIME record and put in the NDEF messages extra, the form in
        // which Android delivers a discovered tag.
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/x-printer".getBytes(), new byte[0], data));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @After
    public void tearDown() {
        // RenviVel_2 is a shared instance, so it is quit after each test to keep its state out of
        // the next.
        RenviVel_2.getInstance().do_quit();
        HostClock.stop();
    }

    @Test
    public void aTagReadWhileTheAppIsOpenReportsThePrinter() throws Exception {
        HostClock.start();
        assertTrue(RenviVel_2.getInstance().do_init(RuntimeEnvironment.getApplication(), new IKMPrinter.IKMPrinterCallback() {
            public void onPrintProgress(PrinterAddress addr, Bitmap bmp, IKMPrinter.PrintProgress state, Object param1) { }
            public void onPrinterDiscovery(PrinterAddress addr, IKMPrinter.PrinterInfo info) { found.add(addr); found.add(info); }
            public void onProgressInfo(IKMPrinter.ProgressInfo state, Object param1) { }
            public void onStateChange(PrinterAddress addr, IKMPrinter.PrinterState state) { }
        }));
        // A plain activity is set up first, so a screen is open when the tag arrives.
        Robolectric.buildActivity(Activity.class).setup(); // the app's open screen
        Activity nfc = Robolectric.buildActivity(NFCManagerActivity.class, ndefIntent()).setup().get();
        // The NFC activity finishes during its own setup.
        assertTrue(nfc.isFinishing());
        // Discovery arrives asynchronously, so the list is polled for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (found.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        System.out.println(found);
        PrinterAddress address = (PrinterAddress) found.get(0);
        assertEquals("T20-0003", address.shownName);
        // The reversed MAC bytes from the tag come back in the usual order.
        assertEquals("00:11:22:33:44:55", address.macAddress);
        IKMPrinter.PrinterInfo info = (IKMPrinter.PrinterInfo) found.get(1);
        // 203 and 384 come from the low-byte-first dpi and width fields of the tag.
        assertEquals(203, info.deviceDPI);
        assertEquals(384, info.deviceWidth);
    }

    @Test
    public void aTagReadWithNoScreenOpenStartsTheApp() {
        // The manifest's launcher, CordovaActivity, is started.
        Activity nfc = Robolectric.buildActivity(NFCManagerActivity.class, ndefIntent()).setup().get();
        // With no init and no open screen, the activity starts another activity instead of
        // reporting, and that recorded intent is checked.
        Intent started = shadowOf(nfc).getNextStartedActivity();
        assertNotNull(started);
        System.out.println(started);
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, started.getAction());
        assertEquals("org.apache.cordova.CordovaActivity", started.getComponent().getClassName());
        // The NDEF messages are passed on, so the started app receives the tag data as well.
        assertNotNull(started.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
    }
}
