package Jack.IxvodorPrinterHelper;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Prints label bitmaps on the bonded P30-family printer through PrinterP30, keeping its
 * connection between calls. Returns what LabelPrintP30 returns: 1 no Bluetooth printer, 2
 * connection or printer error, 3 printing started.
 */
public class WwPrint {
    private final PrinterP30 printer = new PrinterP30();

    public WwPrint() {
    }

    public int printLable(List<Bitmap> list, int printCount, int ddf, Context context) {
        // The bitmaps carry no label name; the SDK's empty default is kept.
        return printer.LabelPrintP30(list, printCount, ddf, context, "");
    }
}
