/*
 * Checks, for each numeric type code, which ZXing BarcodeFormat EncodeHelper picks and what
 * content it returns after fitting the input to that format. setBarcodeFormat both returns the
 * fitted text and stores the format, so choose reads the two in that order. Fixed codes pad,
 * uppercase or add check digits, and fall back to CODE_128 when the content cannot be written in
 * the requested format. Code 60 picks the format from the content.
 */
package com.prilania.lpapi.helper;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The barcode format EncodeHelper picks for a type code, and how it fits the content to it.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodeHelperTest {

    static String[] choose(String content, int type) {
        EncodeHelper helper = new EncodeHelper(content);
        // setBarcodeFormat must run before getmBarcodeFormat, which reads the format it stored.
        String fitted = helper.setBarcodeFormat(type);
        return new String[] {fitted, helper.getmBarcodeFormat().name()};
    }

    static void assertChoice(String content, int type, String fitted, BarcodeFormat format) {
        String[] got = choose(content, type);
        // The fitted text and the format are compared as one string, so a failure shows both at
        // once, labelled with the input and the type.
        assertEquals(content + " as " + type, fitted + " " + format, got[0] + " " + got[1]);
    }

    @Test
    public void fixedTypesFitTheirContent() {
        // The nine digits are left-padded to 000123456789 and the EAN-13 check digit is appended:
        // the digits weighted 1,3,1,3... sum to 95, and (10 - 5) % 10 = 5.
        assertChoice("123456789", 22, "0001234567895", BarcodeFormat.EAN_13); // padded, check digit
        assertChoice("1234567", 23, "12345670", BarcodeFormat.EAN_8);
        assertChoice("1234567", 22, "0000012345670", BarcodeFormat.EAN_13);
        assertChoice("12345", 25, "012345", BarcodeFormat.ITF);
        // Letters cannot go into ITF, so the same type code falls back to CODE_128 with the
        // content unchanged.
        assertChoice("12AB", 25, "12AB", BarcodeFormat.CODE_128);
        assertChoice("123", 26, "A123A", BarcodeFormat.CODABAR);
        assertChoice("abc-1", 24, "ABC-1", BarcodeFormat.CODE_39);
        assertChoice("A B", 24, "A B", BarcodeFormat.CODE_128);
        assertChoice("123", 29, "9780000000125", BarcodeFormat.EAN_13);
        assertChoice("12345", 20, "00000012345", BarcodeFormat.UPC_A); // 11 digits, the writer adds the check digit
        assertChoice("text", 43, "text", BarcodeFormat.PDF_417);
    }

    @Test
    public void emptyUpcEContentIsPaddedToSevenZeros() {
        assertChoice("", 21, "0000000", BarcodeFormat.UPC_E);
    }

    @Test
    public void automaticTypeChoosesByContent() {
        assertChoice("12345678", 60, "12345678", BarcodeFormat.EAN_8);
        assertChoice("6901234567892", 60, "6901234567892", BarcodeFormat.EAN_13);
        // Four digits give ITF but five give CODE_39, while in the fixed ITF case five digits were
        // padded to six.
        assertChoice("1234", 60, "1234", BarcodeFormat.ITF);
        assertChoice("12345", 60, "12345", BarcodeFormat.CODE_39);
        assertChoice("HELLO-1", 60, "HELLO-1", BarcodeFormat.CODE_39);
        assertChoice("hello", 60, "hello", BarcodeFormat.CODE_128);
    }
}
