package com.welsator.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * setBarcodeFormat may rewrite the content, so call it before getDataMatrix or encode and use the
 * string it returns. The format is QR_CODE until it is set.
 */
public class EncodeHelper {

    private String content;
    private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.M;// qrcode  error level，L, M, Q, H.
    private int margin = 0;
    /**
     * The colors are static, so setBackgroundColor on any instance changes the background for
     * every instance and for getBitmapByBitMatrix.
     */
    private static int foregroundColor = Color.BLACK;
    private static int backgroundColor = Color.WHITE;

    private String encoding = "UTF-8";
    /**
     * Both stay unset until their setters are called (null compaction, error level 0), and they go
     * into the PDF_417 hints exactly as they are.
     */
    private Compaction pdf417Compaction ;
    private int pdf417ErrorLevel ;

    private BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
    private MultiFormatWriter multiFormatWriter;
    private SymbolShapeHint symbolShapeHint = SymbolShapeHint.FORCE_NONE;
    private EMinSizeType minSizeType = EMinSizeType.TYPE_MIN;
    public static final String CODE_39_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    public static final String CODE_93_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%abcd";
    public static final String CODEBAR_CHARSET = "0123456789-$:/.+ABCD";
    public static final String NUM_CHARSET = "0123456789";




    /**
     * creates a helper for the given contents
     * @param contents the contents of the barcode,it is the string that will be put within the barcode while encoding
     */
    public EncodeHelper(String contents) {
        super();
        this.content= contents;
    }

    public void setContent(String contents) {
        // A null argument is ignored and the previous content is kept.
        if (contents != null) {
            if (content == null) {
                content = contents;
            } else {
                if (!content.equals(contents)) {
                    content = contents;
                }
            }
        }
    }

    public String getContent() {
        return content;
    }

    public void setEncoding(String encoding) {
        // encoding must not be null. Passing the current value does nothing.
        if (!this.encoding.equals(encoding)) {
            // AUTO -- auto detect the encoding of the contents
            if (encoding.equals("AUTO")) {
                // AUTO is resolved once, against the content at this moment, so set the content
                // first. Later content changes do not redo the guess.
                this.encoding = guessEncodingByText(content);
            } else {
                this.encoding = encoding;
            }
            Log.i("EncodeHelper", "Func : setEncoding() ------ mEncoding = " + this.encoding);
        }
    }

    public void setBackgroundColor(boolean isReversed) {
        if (isReversed) {
            // Transparent background leaves only the foreground pixels drawn.
            backgroundColor = Color.TRANSPARENT;
        } else {
            backgroundColor = Color.WHITE;
        }
    }


    public ErrorCorrectionLevel getmQRcodeErrorLevel() {
        return errorCorrectionLevel;
    }


    public void setmQRcodeErrorLevel(ErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
    }


    public Compaction getmPDF471Compaction() {
        return pdf417Compaction;
    }


    public void setmPDF471Compaction(Compaction pdf471Compaction) {
        this.pdf417Compaction = pdf471Compaction;
    }


    public int getmPDF417ErrorLevel() {
        return pdf417ErrorLevel;
    }


    public void setmPDF417ErrorLevel(int pdf417ErrorLevel) {
        this.pdf417ErrorLevel = pdf417ErrorLevel;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }


    /**
     * sets the shape of the datamatrix
     * @param type
     */
    public void setSymbolShapeHint(SymbolShapeHint type) {
        symbolShapeHint = type;
    }

    /**
     * sets the min size type
     * @param type
     */
    public void setMinSizeType(EMinSizeType type) {
        minSizeType = type;
    }

    public BitMatrix getMinDataMatrix () {
        // A size of 0,0 asks the writer for the smallest symbol. With TYPE_AUTO it also sends
        // MIN_SIZE 0x0.
        return  getDataMatrix(0,0);
    }


    /**
     * Returns null for a negative size, a null format, or when encoding throws. If the row
     * trimming throws, the untrimmed matrix is returned.
     */
    public BitMatrix getDataMatrix(int width, int height) {
        if (width < 0 || height < 0) {
            return null;
        }
        if (barcodeFormat == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, encoding);
        hints.put(EncodeHintType.MARGIN, margin);
        // Each format gets only its own hints, on top of the charset and margin.
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        } else if (barcodeFormat == BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.ERROR_CORRECTION, pdf417ErrorLevel);
            // zxing core reads this hint with toString(); left unset it means automatic compaction.
            if (pdf417Compaction != null)
                hints.put(EncodeHintType.PDF417_COMPACTION, pdf417Compaction);
        } else if (barcodeFormat == BarcodeFormat.DATA_MATRIX) {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, symbolShapeHint);
            if (minSizeType ==  EMinSizeType.TYPE_AUTO) { // auto set mindimension
                // Uses the smaller side, capped at 144, the largest Data Matrix size. For example,
                // 200x120 gives 120 and 300x400 gives 144.
                int size = width < height ? width : height;
                if (size > 144)
                    size = 144;
                hints.put(EncodeHintType.MIN_SIZE, new Dimension(size,size));
            }
        }

        // Created on first use and reused by later calls on this instance.
        if (multiFormatWriter == null)
            multiFormatWriter = new MultiFormatWriter();

        BitMatrix resultBm = null;

        try {
            Log.i("123", "mContent:"+content);
            resultBm = multiFormatWriter.encode(content,
                    barcodeFormat, width, height, hints);

            // remove the empty rows above and below the barcode

            int[] br = resultBm.getBottomRightOnBit();
            int[] tl = resultBm.getTopLeftOnBit();
            Log.i("EncodeHelper", String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s", br[0],br[1],tl[0],tl[1]));
            // Keeps the full width and only drops rows. For example, set bits in rows 4 to 53 give
            // 53-4+1 = 50 rows. Columns are trimmed later by getBitmapByBitMatrix.
            BitMatrix bm = new BitMatrix(resultBm.getWidth(), br[1]-tl[1] + 1);
            bm.clear();
            for (int i = 0; i < bm.getHeight(); i++) {
                for (int j = 0; j < bm.getWidth(); j++) {
                    if(resultBm.get(j, i+tl[1])){
                        bm.set(j, i);
                    }
                }
            }
            resultBm = bm;

        } catch (Exception e) {
            e.printStackTrace();
        }


        return resultBm;
    }

    /**
     * create the bitmap of the barcode encoded for the given size (width,height)
     * @param width width of bitmap
     * @param height height of bitmap
     * @return the bitmap
     */
    public Bitmap encode(int width, int height) {
        // Returns null when no matrix is produced or no bit is set.
        BitMatrix bm = getDataMatrix(width, height);
        Bitmap bmp = null;
        if (bm != null) {
            bmp =  getBitmapByBitMatrix(bm);
        }
        return  bmp;
    }

    /**
     *
     * create the bitmap by the given size (width,height), keep the ratio of the bitmatrix;
     * a datamatrix is enlarged by the largest whole factor that fits the given width and height
     * @param width width of bitmmatrix
     * @param height height of bitmap
     * @return the bitmap
     */
    public Bitmap encodeAsBitmap(int width, int height) {
        BitMatrix result = getDataMatrix(width, height);
        if(result == null)
        {
            return null;
        }
        // auto enlarge the bitamtrix if the given size is bigger
        if (this.barcodeFormat == BarcodeFormat.DATA_MATRIX) {
            // Scales only by whole factors, and only when both exceed 1. For example, a 22x22
            // matrix at 100x70 gives xratio 4 and yratio 3, so factor 3 and 66x66.
            int xratio = width / result.getWidth();
            int yratio = height / result.getHeight();
            if (xratio > 1 && yratio > 1) {
                int ratio = xratio < yratio ? xratio : yratio;
                result = enLargeBitmatrix(result, ratio, ratio, this.barcodeFormat);
            }
        }

        Bitmap bm = getBitmapByBitMatrix(result);
        return bm;
    }

    /**
     * get the bitmap from the given bitmatrix, cropped to the set bits
     * @param matrix input the bitmatrix in
     * @return the bitmap, or null if no bit is set
     */
    public static Bitmap getBitmapByBitMatrix(BitMatrix matrix) {

        // The left and top edges of the crop come from the first foreground pixel met when
        // scanning rows top to bottom. The right and bottom edges are the largest x and y seen.
        // For example, set pixels in columns 10 to 89 and rows 5 to 84 give an 80x80 bitmap.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        boolean find_start = false;
        int endx = 0, endy = 0;
        int startx = 0, starty = 0;

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? foregroundColor
                        : backgroundColor;

                if (pixels[offset + x] == foregroundColor) {
                    if (!find_start) {
                        // set the starting point
                        startx = x;
                        starty = y;

                        find_start = true;
                    }

                    if (x > endx) {
                        endx = x;
                    }
                    if (y > endy) {
                        endy = y;
                    }
                }

            }
        }
        // No foreground pixel at all gives null.
        if (!find_start) {
            return null;
        }
        Bitmap bitmap = null;
        try {
           Bitmap  bitmap_ = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap_.setPixels(pixels, 0, width, 0, 0, width, height);

            // If bitmap creation throws, null is returned.
            bitmap = Bitmap.createBitmap(bitmap_, startx, starty, endx - startx + 1, endy - starty + 1);
        } catch (Exception e) {
            // null is returned if the bitmap cannot be created
        }

        return bitmap;
    }

    /**
     * enlarge a given bitmatrix
     * @param input input the bitmatrix in
     * @param xratio the scale factor in x
     * @param yratio the scale factor in y
     * @param format format the barcode format in
     * @return the bitmatrix
     */
    public static BitMatrix enLargeBitmatrix(BitMatrix input, int xratio, int yratio, BarcodeFormat format) {
        // Only negative factors are reset to 1.
        if (xratio < 0) {
            xratio = 1;
        }
        if (yratio < 0) {
            yratio = 1;
        }
        if (xratio == 1 && yratio == 1) {
            // With both factors 1, the same instance is returned, not a copy.
            return input;
        }
        // if barcode type is QR code, keep the ratio of x and y, other types can use different xratio and yratio

        if (format == BarcodeFormat.QR_CODE) {
            // A QR code keeps square modules by using the smaller factor on both axes, so 4,2
            // becomes 2,2.
            int step = xratio < yratio ? xratio : yratio;
            xratio = step;
            yratio = step;
        }
        // Each set bit becomes an xratio by yratio block. For example, 21x21 at factor 3 gives
        // 63x63.
        BitMatrix out = new BitMatrix(input.getWidth() * xratio, input.getHeight() * yratio);
        out.clear();
        for (int i = 0; i < input.getHeight(); i++) {
            for (int j = 0; j < input.getWidth(); j++) {
                if (input.get(j, i)) {
                    out.setRegion(j * xratio, i * yratio, xratio, yratio);
                }
            }
        }
        return out;
    }

    /**
     * shirnk the bitmatrix
     * @param input input the bitmatrix in
     * @param xratio the shrink factor in x
     * @param yratio the shrink factor in y
     * @return the bitmatrix
     */
    public static BitMatrix shrinkBitMatrix(BitMatrix input, int xratio, int yratio) {
        if (xratio < 0) {
            xratio = 1;
        }
        if (yratio < 0) {
            yratio = 1;
        }
        if (xratio == 1 && yratio == 1) {
            return input;
        }

        // Integer division drops the remainder, and each output bit samples the top-left bit of
        // its block. For example, width 25 at factor 4 gives 6 columns sampled at x = 0, 4, ...,
        // 20, and column 24 is dropped.
        BitMatrix out = new BitMatrix(input.getWidth() / xratio, input.getHeight() / yratio);
        out.clear();
        for (int i = 0; i < out.getHeight(); i++) {
            for (int j = 0; j < out.getWidth(); j++) {
                if (input.get(j * xratio, i * yratio)) {
                    out.set(j, i);
                }
            }
        }
        return out;
    }

    /**
     * set the barcodeformat for the EncodeHelper
     * @param type the barcodetype assigned
     * @return the content, adjusted for the chosen format where needed
     */
    public String setBarcodeFormat(EBarcodeType type) {
        // content must not be null. Types with no case here (AZTEC, MAXICODE, RSS, NONE and so on)
        // leave the previous format in place. The returned string is also stored as the content.
        int length = content.length();

        switch (type) {
            case DATA_MATRIX:
                barcodeFormat= BarcodeFormat.DATA_MATRIX;
                break;
            case PDF_417:
                barcodeFormat= BarcodeFormat.PDF_417;
                break;
            case QR_CODE:
                barcodeFormat= BarcodeFormat.QR_CODE;
                break;
            case CODE_39:
                // The content stays upper-cased even when CODE_128 is chosen. Space and '*' are in
                // CODE_39_CHARSET but not in this pattern, so they lead to CODE_128.
                content = content.toUpperCase(Locale.ROOT);
                if (content.matches("[0-9A-Z-.$/+%]+")) {
                    barcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case CODE_93:
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case CODABAR:
                // The pattern needs at least one character, so empty content goes to CODE_128 and
                // charAt(0) cannot fail. The pattern admits only A to D as guards, so A is
                // appended unless the content ends with one. For example, "12345" becomes "A12345A".
                if(content.matches("[0-9-$:/.+ABCD]+")) {
                    barcodeFormat = BarcodeFormat.CODABAR;
                    char start = content.charAt(0);
                    char end = content.charAt(content.length() - 1);
                    if (start != 'A' && start != 'B' && start != 'C' && start != 'D') {
                        content = "A" + content;
                    }
                    if (end != 'A' && end != 'B' && end != 'C' && end != 'D') {
                        content = content + "A";
                    }
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case EAN_8:
            case EAN_13:
                // Content that is not all digits leaves the format unchanged. 13 or more digits
                // are kept as they are.
                if (isNumeric(content)) {
                    if (length >= 13) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                    } else if (length <= 12 && length > 8){
                        barcodeFormat = BarcodeFormat.EAN_13;

                        // For example, "12345" pads to "000000012345", then the check digit 7
                        // gives "0000000123457".
                        content = "000000000000".substring(0, 12 - length) + content;

                        content = appendEan13CheckDigit(content);
                    } else if (length <= 5){
                        barcodeFormat = BarcodeFormat.EAN_13;
                        //compose the checksum
                        content = "000000000000".substring(0, 12 - length) + content;
                        content = appendEan13CheckDigit(content);
                    } else {
                        if (type == EBarcodeType.EAN_13) {
                            // compose the ean_13 code
                            barcodeFormat = BarcodeFormat.EAN_13;
                            content = "000000000000".substring(0, 12 - length) + content;
                            content = appendEan13CheckDigit(content);
                        } else{
                                // For EAN_8, 7 digits get a check digit, 6 digits get a leading 0
                                // and then a check digit, and 8 digits are kept.
                                barcodeFormat= BarcodeFormat.EAN_8;
                            if(length == 7) {
                                //compose the ean_8
                                content = appendEan8CheckDigit(content);
                            } else if(length == 6) {
                                content = "0" + content;
                                content = appendEan8CheckDigit(content);
                            }
                        }
                    }
                }
                break;
            case CODE_128:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case ITF:
                if(content.matches("[0-9]+")) {
                    barcodeFormat = BarcodeFormat.ITF;
                    // ITF encodes digits in pairs, so an odd length gets a leading 0. For example,
                    // "12345" becomes "012345".
                    if((length & 0x01) == 1) {
                        content = "0" + content;
                    }
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;

            case ISBN:
                if (content.matches("[0-9]+")) {
                    // Thirteen digits with another prefix, 11 or 12 digits, and more than 13
                    // digits all leave the format unchanged.
                    if (length == 13) {
                        String ean13prestr = content.substring(0, 3);
                        if (ean13prestr.equals("978") || ean13prestr.equals("979")) {
                            barcodeFormat = BarcodeFormat.EAN_13;
                            break;
                        }

                    } else if ((length <= 10)) {

                        // For example, "123456789" pads to "0123456789" and becomes
                        // "9780123456786": the ISBN-10 check digit gives way to the EAN-13 one.
                        content = "0000000000".substring(0, 10 - length) + content;
                        content = appendEan13CheckDigit("978" + content.substring(0, 9));
                        barcodeFormat = BarcodeFormat.EAN_13;
                    }
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case UPC_A:
                barcodeFormat = BarcodeFormat.UPC_A;

                if(content.length() >= 12) {
                    // Longer content is cut to its first 12 characters. The content is not checked
                    // for digits.
                    content = content.substring(0, 12);
                } else if(content.length() < 12) {
                    // length adjust
                    int diff = 11 - content.length();
                    String pcs = "000000000000".substring(0, diff);
                    content = pcs + content;
                }
                break;
            case UPC_E:
                barcodeFormat = BarcodeFormat.UPC_E;
                if(content.length() >= 8) {
                    content = content.substring(0, 8);
                } else if(content.length() == 7) {
                    char cdata = content.charAt(0);
                    // A first digit of '0' or '1' is kept as the number system. Any other first
                    // character is replaced by '0'.
                    if(cdata == 0x30 || cdata == 0x31) {
                        // number system 0 or 1 is kept
                    } else {
                        content = '0' + content.substring(1);
                    }
                } else if(content.length() == 6) {
                    content = '0' + content;
                } else if(content.length() < 6) {
                    // length adjust
                    int diff = 6 - content.length();
                    String pcs = "0000000".substring(0, diff + 1);
                    content = pcs + content;
                }
                break;

            case BARCODE_1D_AUTO:
                // The checks run in order: all digits, then the Codabar set, then Code 39, then
                // CODE_128. Empty content passes the digit check and, with even length 0, becomes
                // ITF.
                if (checkCharset(content, NUM_CHARSET)) {
                    if (content.length() == 8) {
                        barcodeFormat= BarcodeFormat.EAN_8;
                    } else if (content.length() == 13) {
                        barcodeFormat= BarcodeFormat.EAN_13;
                    } else if (content.length() <= 80){
                        if (content.length() % 2 == 0) {
                            barcodeFormat = BarcodeFormat.ITF;
                        } else {
                            barcodeFormat = BarcodeFormat.CODE_39;
                        }
                    } else {
                        barcodeFormat = BarcodeFormat.CODE_128;
                    }

                } else if (checkCharset(content, CODEBAR_CHARSET)) {
                    if (content.length() >= 2 && checkCharset(content.substring(1, content.length() - 1), NUM_CHARSET)
                            && (content.startsWith("A") || content.startsWith("B") || content.startsWith("C") || content.startsWith("D"))
                            && (content.endsWith("T") || content.endsWith("N") || content.endsWith("*") || content.endsWith("E"))) {
                        barcodeFormat = BarcodeFormat.CODABAR;
                    } else if (checkCharset(content, CODE_39_CHARSET)) {
                        barcodeFormat = BarcodeFormat.CODE_39;
                    } else {
                        barcodeFormat = BarcodeFormat.CODE_128;
                    }

                } else if (checkCharset(content, CODE_39_CHARSET)) {
                    barcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    barcodeFormat= BarcodeFormat.CODE_128;
                }
                break;
            default:
                break;
        }

        return content;
    }

    /**
     * get barcodeformat
     * @return barcodeformat
     */
    public BarcodeFormat getmBarcodeFormat() {
        return barcodeFormat;
    }

    /**
     * Any char above 255 selects UTF-8. Otherwise, including for empty text, ISO-8859-1 is used.
     * text must not be null.
     */
    public static String guessEncodingByText(CharSequence text) {

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch > 255)
                return "UTF-8";
        }

        return "ISO-8859-1";
    }

    private static boolean isNumeric(String str) {
        // Null and empty give false. Only ASCII '0' to '9' count as digits.
        if (str == null || str.equals(""))
            return false;
        int i = 0;
        for (; i < str.length(); i++) {
            char ch = str.charAt(i);

            if (ch >= '0' && ch <= '9') {

            } else
                break;
        }
        if (i == str.length())
            return true;
        else
            return false;
    }

    /**
     * append the checkdigit of the ean13 to the given number
     * @param input the given number
     * @return the string appended with checkdigit
     */
    private static String appendEan13CheckDigit(String input) {

        // Needs at least 12 digits. Only the first 12 are used, and digits at even indices weigh 1
        // while odd indices weigh 3.
        if (input.length() < 13) {
            int evensum = 0;
            for (int i = 0; i < 12; i+=2) {
                evensum += (input.charAt(i)-'0');
            }
            int oddsum = 0;
            for (int i = 1; i < 12; i+=2) {
                oddsum += (input.charAt(i)-'0');
            }
            int checkdigit = (evensum + 3 * oddsum) % 10;
            checkdigit = 10 - checkdigit;
            // Turns 10 into 0. For "000000012345": 6 + 3*9 = 33, and 10 - 3 = 7.
            checkdigit = checkdigit % 10;
            return input.substring(0, 12) + String.valueOf(checkdigit);
        } else {
            return input;
        }
    }

    /**
     * append the checkdigit of the ean8 to the given number
     * @param input the given number
     * @return the string appended with checkdigit
     */
    private static String appendEan8CheckDigit(String input) {

        // Weights are 3 at even indices and 1 at odd ones. For example, "1234567": 3*16 + 12 = 60,
        // so the check digit is 0 and the result is "12345670".
        if (input.length() == 7) {
            int evensum = 0;
            for (int i = 0; i < 7; i+=2) {
                evensum += (input.charAt(i)-'0');
            }
            int oddsum = 0;
            for (int i = 1; i < 7; i+=2) {
                oddsum += (input.charAt(i)-'0');
            }
            int checkdigit = (evensum * 3 + oddsum) % 10;
            checkdigit = 10 - checkdigit;
            checkdigit = checkdigit % 10;
            return input + String.valueOf(checkdigit);
        } else {
            return input;
        }
    }

    /**
     * check whether the given directed string only contain the given charset
     * @param data the directed string
     * @param CHARSET the directed charset
     * @return true if directed string only contain the directed charset, false otherwise
     */
    public static boolean checkCharset(String data, String CHARSET) {
        // Null gives false. Empty data gives true.
        if (data == null)
            return false;
        for (int i = 0; i < data.length(); i++) {
            if (CHARSET.indexOf(data.charAt(i)) == -1) {
                return false;
            }
        }
        return true;
    }

}
