/*
 * Tests LinearBarcodeWriter by encoding text into a one-row EncodedBarcode and then either drawing
 * it as pixels and decoding it with ZXing's MultiFormatReader, or comparing its bar and space run
 * widths with expected patterns. The checks cover each listed format, fallback to CODE_128 when a
 * format cannot take the text, the FORMAT hint, and the empty result.
 */
package com.syrovia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrovia.encoding.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinearBarcodeWriterTest {

    private static EncodedBarcode write(BarcodeFormat format, String text) {
        // The writer gets no hints and a 200 x 50 size; the tests still expect a single matrix
        // row.
        return new LinearBarcodeWriter(format, null).encode(text, 200, 50);
    }

    /** The barcode's one-row matrix as widths of runs, starting with a bar ("1111" = 4 modules). */
    private static String runs(EncodedBarcode code) {
        StringBuilder out = new StringBuilder();
        int run = 0;
        // Counting starts in the bar state; a matrix that begins with a space therefore yields a
        // leading 0.
        boolean bar = true;
        for (int x = 0; x < code.width; x++) {
            // A change of colour closes the current run, e.g. 1111 0 1 gives 4 then 1, and the
            // last run is appended after the loop, giving "411".
            if (code.matrix.get(x, 0) != bar) {
                out.append(run);
                run = 0;
                bar = !bar;
            }
            run++;
        }
        return out.append(run).toString();
    }

    /** Draws the row 3 px a module with a quiet zone and reads it back with ZXing's readers. */
    private static Result read(EncodedBarcode code) throws Exception {
        // Each module is 3 px and 15 white modules pad both sides, e.g. a 100-module code is (100
        // + 30) x 3 = 390 px wide.
        int scale = 3, quiet = 15, w = (code.width + 2 * quiet) * scale, h = 40;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Module index of pixel x; anything below 0 or at or past the width is quiet zone
                // and drawn white.
                int m = x / scale - quiet;
                pixels[y * w + x] = m >= 0 && m < code.width && code.matrix.get(m, 0) ? 0xff000000 : 0xffffffff;
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes the reader search harder for a code in the image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
    }

    private static void assertReads(BarcodeFormat format, String text, com.google.zxing.BarcodeFormat read, String expected) throws Exception {
        EncodedBarcode code = write(format, text);
        // Each linear code is one matrix row.
        assertEquals(1, code.height);
        Result result = read(code);
        System.out.println(format + " \"" + text + "\" -> " + code.width + " modules, read as " + result.getBarcodeFormat() + " \"" + result.getText() + "\"");
        // The read text may differ from the input, since readers add check digits and expand
        // encodings.
        assertEquals(format.name(), read, result.getBarcodeFormat());
        assertEquals(format.name(), expected, result.getText());
    }

    @Test
    public void eachFormatOfTheSwitchReadsBack() throws Exception {
        assertReads(BarcodeFormat.CODE_128, "SN-2024/0815", com.google.zxing.BarcodeFormat.CODE_128, "SN-2024/0815");
        assertReads(BarcodeFormat.CODE_39, "AB-12", com.google.zxing.BarcodeFormat.CODE_39, "AB-12");
        // Extended Code 39 writes lowercase as shift pairs; a plain Code 39 read shows them as +A
        // and +B.
        assertReads(BarcodeFormat.ECODE_39, "ab-12", com.google.zxing.BarcodeFormat.CODE_39, "+A+B-12");
        assertReads(BarcodeFormat.CODE_93, "CODE93", com.google.zxing.BarcodeFormat.CODE_93, "CODE93");
        // The reader adds the check digit, turning 12 digits into 13.
        assertReads(BarcodeFormat.EAN_13, "690123456789", com.google.zxing.BarcodeFormat.EAN_13, "6901234567892");
        assertReads(BarcodeFormat.EAN_8, "9031101", com.google.zxing.BarcodeFormat.EAN_8, "90311017");
        assertReads(BarcodeFormat.UPC_A, "03600029145", com.google.zxing.BarcodeFormat.UPC_A, "036000291452");
        assertReads(BarcodeFormat.UPC_E, "0123456", com.google.zxing.BarcodeFormat.UPC_E, "01234565");
        // The ISBN-10 becomes an EAN-13 with the 978 prefix and a new check digit; its own check
        // character X is dropped.
        assertReads(BarcodeFormat.ISBN, "7-302-12345-X", com.google.zxing.BarcodeFormat.EAN_13, "9787302123453");
        // The reader drops the A and B start and stop characters.
        assertReads(BarcodeFormat.CODABAR, "A40156B", com.google.zxing.BarcodeFormat.CODABAR, "40156");
        assertReads(BarcodeFormat.ITF, "12345678", com.google.zxing.BarcodeFormat.ITF, "12345678");
        // Thirteen digits come back as 14, with check digit 1 appended.
        assertReads(BarcodeFormat.ITF_14, "1234567890123", com.google.zxing.BarcodeFormat.ITF, "12345678901231");
    }

    @Test
    public void twoOfFiveCodesHaveTheirStartDigitsAndStop() {
        // Runs: start, one pattern per digit, stop (wide = 3 modules).
        assertEquals("411111" + "311131" + "131131" + "41111", runs(write(BarcodeFormat.MATRIX_25, "12")));
        assertEquals("1111" + "311131" + "131131" + "311", runs(write(BarcodeFormat.CHINA_POST, "12")));
        // Industrial 2 of 5 codes only in bars, each followed by a 1-module space, so each digit
        // is 10 runs.
        assertEquals("313111" + "3111111131" + "1131111131" + "31113", runs(write(BarcodeFormat.INDUSTRIAL_25, "12")));
    }

    @Test
    public void contentTheFormatCannotTakeFallsBackToCode128() throws Exception {
        // Letters cannot go into EAN-13, so the same text comes out as CODE_128.
        assertReads(BarcodeFormat.EAN_13, "ABC-1", com.google.zxing.BarcodeFormat.CODE_128, "ABC-1");
        assertReads(BarcodeFormat.MATRIX_25, "12A", com.google.zxing.BarcodeFormat.CODE_128, "12A");
        // The FORMAT hint stands in for a missing format; neither gives CODE_128.
        Map<String, Object> hints = new java.util.HashMap<String, Object>();
        hints.put("FORMAT", BarcodeFormat.CODE_39);
        assertEquals(BarcodeFormat.CODE_39.name(), com.google.zxing.BarcodeFormat.CODE_39,
                read(new LinearBarcodeWriter(null, hints).encode("XY", 0, 0)).getBarcodeFormat());
        // With neither a format nor hints, the writer uses CODE_128.
        assertEquals(com.google.zxing.BarcodeFormat.CODE_128, read(new LinearBarcodeWriter().encode("xy", 0, 0)).getBarcodeFormat());
    }

    @Test
    public void nothingEncodableGivesAnEmptyBarcode() {
        // None of this non-ASCII text can be encoded by EAN-13 or the fallback, so the result has
        // width 0 and no matrix.
        EncodedBarcode code = write(BarcodeFormat.EAN_13, "条码");
        System.out.println("EAN_13 \"条码\" -> " + code.width + "x" + code.height + ", matrix " + code.matrix);
        assertEquals(0, code.width);
        assertNull(code.matrix);
    }
}
