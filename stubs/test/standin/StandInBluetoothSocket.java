// Stand-in plumbing (test scope): a Robolectric shadow of BluetoothSocket whose streams lead to a
// printer stand-in instead of Robolectric's pipes. Piped streams tie each end to the thread that
// last used it, and the printer SDK reads and writes from short-lived threads (connect, print,
// heartbeat timer), so a pipe would report "Read end dead" between jobs.
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket extends ShadowBluetoothSocket {

    /** The printer at the other end of every socket the code opens; none: Robolectric's pipes. */
    static volatile IxvodorPrinterStandIn printer;

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return printer == null ? super.getInputStream() : printer.replyStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return printer == null ? super.getOutputStream() : printer.commandStream();
    }
}
