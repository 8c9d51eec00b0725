/*
 * Runs one plug-in action chosen by system properties and prints what happened, for manual
 * inspection. Without qdprint.action the test returns at once. Otherwise it bonds a printer of the
 * action's family and applies the requested status. It then sends the action and waits for a
 * preview or a callback, and saves any previews. Next it may press a button and waits for
 * printing. Last, it prints the callbacks, the toast and the printer traffic, and saves the
 * printed labels as images.
 */
package cordova.plugin.qd.print;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.HostClock;
import standin.IxvodorPrinterStandIn;
import standin.StandInBluetoothSocket;
import standin.T20PrinterStandIn;

/**
 * The start (README): the plug-in in its Cordova host with the printer stand-in of the action's
 * family. Its name keeps it out of plain `mvn test`; select it with -Dtest=QDPrintRun:
 * -Dqdprint.action=print|LnPrint|PsPrint (or any other name), -Dqdprint.args='[...]' (JSON array),
 * -Dqdprint.press=打印 (the dialog button to press; PsPrint/LnPrint/print preview), -Dqdprint.status=N (the
 * status the stand-in reports, 0 ready).
 * Previews and printed labels are saved under target/qdprint/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothSocket.class)
public class QDPrintRun {

    @Test
    public void run() throws Exception {
        String action = System.getProperty("qdprint.action");
        // Without an action property the test passes without doing anything, so it stays inert
        // when run with the rest of the suite.
        if (action == null)
            return;
        String args = System.getProperty("qdprint.args", "[]");
        String press = System.getProperty("qdprint.press");
        HostClock.start();
        CordovaHost host = new CordovaHost();
        T20PrinterStandIn t20 = null;
        IxvodorPrinterStandIn ixvodor = null;
        // PsPrint gets an old-protocol ixvodor printer and LnPrint a T20. Every other name, print
        // included, gets a T20 with progressReplies on.
        if (action.equals("PsPrint"))
            ixvodor = new IxvodorPrinterStandIn("P30-0101", "00:11:22:33:44:11");
        else if (action.equals("LnPrint"))
            t20 = CordovaHost.bondT20("SY-70206889", "DC:0D:30:70:20:01");
        else {
            t20 = CordovaHost.bondT20("T20-0001", "00:11:22:33:44:55");
            t20.progressReplies = true;
        }
        // Integer.getInteger falls back to 0 (ready) when the property is missing or not a number.
        int status = Integer.getInteger("qdprint.status", 0);
        if (ixvodor != null)
            ixvodor.status = status;
        else
            t20.status = status;

        System.out.println("== exec cordovaQDPrint." + action + " " + args);
        // send does not wait for the action to return, so the loop below can look for previews
        // while the action is still outstanding.
        host.send(action, args);
        // A preview to look at, or a result without one.
        CordovaHost.await("a preview or a result", 60000, () -> {
            host.awaitMessages(1, 0);
            return !CordovaHost.previews().isEmpty() || !host.messages.isEmpty();
        });
        List<Bitmap> previews = CordovaHost.previews();
        for (int i = 0; i < previews.size(); i++) {
            CordovaHost.save(previews.get(i), action + "-preview-" + (i + 1) + ".png");
            System.out.println("== preview " + (i + 1) + ": " + previews.get(i).getWidth() + "x" + previews.get(i).getHeight()
                    + " -> target/qdprint/" + action + "-preview-" + (i + 1) + ".png");
        }
        // A press is made only when a preview exists. A T20 must print one page per preview, while
        // an ixvodor run waits for one callback.
        if (press != null && !previews.isEmpty()) {
            System.out.println("== press " + press);
            host.press(press);
            if (t20 != null)
                t20.waitForPages(previews.size(), 60000);
            else
                host.awaitMessages(1, 60000);
        }
        // print keeps its call open until the preview is closed, so 返回 is pressed whenever that
        // dialog is still showing.
        if (action.equals("print") && CordovaHost.dialogWith("返回") != null) {
            System.out.println("== press 返回");
            host.press("返回");
        }
        // result is false when execute returned false for the action name.
        System.out.println("== exec returned" + (host.result() ? "" : ": the host answered Invalid action (execute gave false)"));
        // A short wait picks up callbacks that arrive after the action returned.
        host.awaitMessages(1, 1000);
        for (String message : host.messages)
            System.out.println("== callback: " + message);
        System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        if (t20 != null) {
            System.out.println("== printer got " + t20.received().length + " bytes, " + t20.pages.size() + " page(s): " + t20.log);
            for (int i = 0; i < t20.pages.size(); i++) {
                CordovaHost.save(CordovaHost.page(t20.pages.get(i)), action + "-printed-" + (i + 1) + ".png");
                // Width in dots is the row width in bytes times 8, so 48 bytes gives 384 dots.
                System.out.println("== page " + (i + 1) + ": " + t20.pages.get(i).widthBytes * 8 + "x" + t20.pages.get(i).height()
                        + ", " + t20.pages.get(i).blackDots() + " black dots -> target/qdprint/" + action + "-printed-" + (i + 1) + ".png");
            }
            t20.stop();
        }
        if (ixvodor != null) {
            StringBuilder commands = new StringBuilder();
            for (byte[] frame : ixvodor.frames())
                commands.append(String.format("%02X ", ixvodor.command(frame)));
            System.out.println("== printer got " + ixvodor.frames().size() + " frames: " + commands);
            List<Bitmap> labels = CordovaHost.labels(ixvodor);
            for (int i = 0; i < labels.size(); i++) {
                CordovaHost.save(labels.get(i), action + "-printed-" + (i + 1) + ".png");
                System.out.println("== label " + (i + 1) + ": " + labels.get(i).getWidth() + "x" + labels.get(i).getHeight()
                        + " -> target/qdprint/" + action + "-printed-" + (i + 1) + ".png");
            }
        }
        // The host closes before the clock stops, in the same order as the test class's tearDown.
        host.close();
        HostClock.stop();
    }
}
