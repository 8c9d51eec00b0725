/*
 * Turns a content string into a barcode image using ZXing's MultiFormatWriter, then into an
 * Android Bitmap cropped to its drawn area. A caller builds it with content, optionally sets the
 * encoding, margin, error levels and shape hints, then calls setBarcodeFormat. That call picks the
 * ZXing format from the requested type and the content, and may rewrite the content with padding,
 * check digits or start and stop characters. getDataMatrix then encodes with hints for that format
 * and trims empty rows, and encode or encodeAsBitmap paints the result. setBarcodeFormat must come
 * before encoding, and setEncoding("AUTO") reads whatever content is current.
 */
package com.renvivel.labelpaint.utils;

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
import com.welsator.utils.EBarcodeType;
import com.welsator.utils.EMinSizeType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EncodeHelper {
    
    /**
     * All-digit check used by the automatic 1D choice in setBarcodeFormat; the next three sets are
     * likewise matched one character at a time by checkCharset.
     */
    public static final String NUM_CHARSET = "0123456789";
    public static final String CODE_39_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    public static final String CODEBAR_CHARSET = "0123456789-$:/.+ABCD";//20
    public static final String CODE_93_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%abcd";
    
    /**
     * Static, so these colors are shared by every instance, and setBackgroundColor on one helper
     * changes how all later bitmaps are painted.
     */
    private static int foregroundColor = Color.BLACK;
    private static int backgroundColor = Color.WHITE;
    
    /**
     * setBarcodeFormat may rewrite this value, and the rewritten string is what getDataMatrix
     * encodes.
     */
    private String content;
    /**
     * Sent as the CHARACTER_SET hint for every format; setEncoding("AUTO") replaces it with a
     * guess based on the content.
     */
    private String encoding = "UTF-8";
    private int margin = 0;
    private ErrorCorrectionLevel qrErrorLevel = ErrorCorrectionLevel.M;
    /**
     * Defaults to 0 and, like compaction below, is only put into the hints when the format is
     * PDF_417; compaction starts null and is still added as a hint.
     */
    private int pdf417ErrorLevel;
    private Compaction compaction;
    private SymbolShapeHint symbolShapeHint = SymbolShapeHint.FORCE_NONE;
    private BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
    /**
     * Created on the first getDataMatrix call and reused after that.
     */
    private MultiFormatWriter writer;
    /**
     * Only TYPE_AUTO changes anything, adding a MIN_SIZE hint for DATA_MATRIX.
     */
    private EMinSizeType minSizeType = EMinSizeType.TYPE_MIN;

    /** 
     * 
     * @param content 条码内容
     */
    public EncodeHelper(String content) {
        this.content = content;
    }
    
    /**
     * Counts leading ASCII digits and stops at the first non-digit, so the result is true only
     * when the count reaches the full length; null and "" both give false.
     */
    private static boolean isDigitsOnly(String content) {
        boolean result = false;
        if (content != null && !content.equals("")) {
            int count = 0;
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) >= '0' && content.charAt(i) <= '9') {
                    count++;
                } else {
                    break;
                }
            }
            result = count == content.length();
        }
        return result;
    }
    
    /**
     * Only strings shorter than 13 are changed, and they need at least 12 characters or charAt
     * throws. The first 12 digits are weighted 1 at even indexes and 3 at odd ones. For
     * "000000012345" the even sum is 6 and the odd sum is 9, so 6 + 27 = 33, 10 - 3 = 7, giving
     * "0000000123457". A total ending in 0 gives 10, which becomes 0.
     */
    private static String appendEan13CheckDigit(String content) {
        if (content.length() < 13) {
            int offset;
            int evensum = 0;
            int oddsum = 0;
            for (offset = 0; offset < 12; offset += 2) {
                evensum += content.charAt(offset) - '0';
            }
            for (offset = 1; offset < 12; offset += 2) {
                oddsum += content.charAt(offset) - '0';
            }
            int check_digit = 10 - ((evensum + (oddsum * 3)) % 10);
            if (check_digit == 10) {
                check_digit = 0;
            }
            content = content.substring(0, 12) + check_digit;
        }
        return content;
    }
    
    /**
     * Acts only on exactly 7 digits, weighting 3 at even indexes and 1 at odd ones. For "1234567",
     * (1+3+5+7)*3 + (2+4+6) = 60, which gives 10 and so 0, producing "12345670". Any other length
     * comes back unchanged.
     */
    private static String appendEan8CheckDigit(String content) {
        if (content.length() == 7) {
            int offset;
            int evensum = 0;
            int oddsum = 0;
            for (offset = 0; offset < 7; offset += 2) {
                evensum += content.charAt(offset) - '0';
            }
            for (offset = 1; offset < 7; offset += 2) {
                oddsum += content.charAt(offset) - '0';
            }
            int check_digit = 10 - ((evensum * 3 + oddsum) % 10);
            if (check_digit == 10) {
                check_digit = 0;
            }
            content = content + check_digit;
        }
        return content;
    }
    
    /**
     * The comparison is case-sensitive through indexOf. An empty string passes every set because
     * the loop never runs.
     */
    public static boolean checkCharset(String content, String CharSet) {
        if (content == null) {
            return false;
        }
        for (int i = 0; i < content.length(); i++) {
            if (CharSet.indexOf(content.charAt(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negative factors become 1, and a 1 by 1 request returns the same object. Each set module
     * becomes a pixelM by pixelN block. QR uses the smaller factor on both axes so modules stay
     * square: a 21x21 QR with factors 4 and 6 becomes 84x84.
     */
    public static BitMatrix enLargeBitmatrix(BitMatrix original, int pixelM,
            int pixelN, BarcodeFormat format) {
        if (pixelM < 0) {
            pixelM = 1;
        }
        if (pixelN < 0) {
            pixelN = 1;
        }
        if (pixelM == 1 && pixelN == 1) {
            return original;
        }
        if (BarcodeFormat.QR_CODE == format) {
            int num = Math.min(pixelM, pixelN);
            pixelN = num;
            pixelM = num;
        }
        BitMatrix newOriginal = new BitMatrix(original.getWidth() * pixelM, original.getHeight()
                * pixelN);
        newOriginal.clear();
        for (int row = 0; row < original.getHeight(); row++) {
            for (int col = 0; col < original.getWidth(); col++) {
                if (original.get(col, row)) {
                    newOriginal.setRegion(col * pixelM, row * pixelN, pixelM, pixelN);
                }
            }
        }
        return newOriginal;
    }
    
    /**
     * Paints each bit as a color, then crops to the drawn area. startX and startY come from the
     * first foreground pixel in row-major scan order, not from the smallest column over all rows,
     * while endX and endY are the largest column and row seen. If the first pixel is at (3,2) and
     * the last extremes are (10,8), the crop is 8x7. The result is null when no bit is set or
     * Bitmap creation throws.
     */
    public static Bitmap getBitmapByBitMatrix(BitMatrix matrix) {

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        Bitmap resultBitmap = null;
        int startX = -1;
        int startY = -1;
        int endX = -1;
        int endY = -1;
        boolean flagXY = false;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? foregroundColor
                        : backgroundColor;
                // This compares the painted color rather than the bit, which matches only because
                // the background is never set to black.
                if (pixels[offset + x] == foregroundColor) {
                    if (!flagXY) {
                        startX = x;
                        startY = y;
                        flagXY = true;
                    }

                    if (x > endX) {
                        endX = x;
                    }
                    if (y > endY) {
                        endY = y;
                    }
                }
            }
        }

        if (!flagXY) {
            return resultBitmap;
        }

        try {
            resultBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // 取得最小可视区域
            resultBitmap = Bitmap.createBitmap(resultBitmap, startX, startY,
                    endX - startX + 1, endY - startY + 1);
        } catch (Exception e) {
            return null;
        }

        return resultBitmap;
    }

    /**
     * Any character above 255 means Latin-1 can't hold the text, so the result is "UTF-8";
     * otherwise, including for empty text, it is "ISO-8859-1".
     */
    public static String guessEncodingByText(CharSequence text) {
        String encoding = "ISO-8859-1";
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 255) {
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }
    
    /**
     * Keeps the top-left sample of each pixelM by pixelN block. Integer division drops leftovers,
     * so an 85-wide matrix shrunk by 4 becomes 21 columns and the last source column is ignored.
     */
    public static BitMatrix shrinkBitMatrix(BitMatrix original, int pixelM, int pixelN) {
        if (pixelM < 0) {
            pixelM = 1;
        }
        if (pixelN < 0) {
            pixelN = 1;
        }
        if (pixelM == 1 && pixelN == 1) {
            return original;
        }
        BitMatrix newOriginal = new BitMatrix(original.getWidth() / pixelM, original.getHeight() / pixelN);
        newOriginal.clear();
        for (int row = 0; row < newOriginal.getHeight(); row++) {
            for (int col = 0; col < newOriginal.getWidth(); col++) {
                if (original.get(col * pixelM, row * pixelN)) {
                    newOriginal.set(col, row);
                }
            }
        }
        return newOriginal;
    }
    
    /**
     * The result is null when getDataMatrix returns null or the matrix has no set bits.
     */
    public Bitmap encode(int width, int height) {
        Bitmap bitmapResult = null;
        BitMatrix dataMatrix = getDataMatrix(width, height);
        if (dataMatrix != null) {
            bitmapResult = getBitmapByBitMatrix(dataMatrix);
        }
        return bitmapResult;
    }
    
    /**
     * Unlike encode, this scales DATA_MATRIX output up to the requested size by a whole factor.
     * The factor is the same on both axes because enLargeBitmatrix only forces squares for QR.
     * Example: a 200x150 request and a 20x20 symbol give factors 10 and 7, so 7 is used and the
     * result is 140x140. If either factor is 1 or less, nothing is scaled.
     */
    public Bitmap encodeAsBitmap(int width, int height){
        Bitmap bitmapResult = null;
        BitMatrix dataMatrix = getDataMatrix(width, height);
        if (dataMatrix == null) {
            return bitmapResult;
        }
        if (barcodeFormat == BarcodeFormat.DATA_MATRIX) {

                int pixelM = width / dataMatrix.getWidth();
                int pixelN = height / dataMatrix.getHeight();
                if (pixelM > 1 && pixelN > 1) {
                    int num = pixelM < pixelN ? pixelM : pixelN;
                    pixelN = num;
                    pixelM = num;
                    dataMatrix = enLargeBitmatrix(dataMatrix, pixelM, pixelN, barcodeFormat);
                }
            }
        bitmapResult = getBitmapByBitMatrix(dataMatrix);
        return bitmapResult;
    }
    
    public String getContent() {
        return content;
    }
    
    /**
     * Zero sizes pass the check, which getMinDataMatrix relies on. Hints are added only for the
     * current format, so error levels and shapes for other formats are ignored. Only rows are
     * trimmed after encoding; the full width, including the margin, is kept.
     */
    public BitMatrix getDataMatrix(int width, int height) {
        BitMatrix dataMatrix = null;
        if (width < 0 || height < 0 || barcodeFormat == null) {
            return dataMatrix;
        }
        
        Map<EncodeHintType, Object> hints = new HashMap();
        hints.put(EncodeHintType.CHARACTER_SET, encoding);
        hints.put(EncodeHintType.MARGIN, margin);
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, qrErrorLevel);
        } else if (barcodeFormat == BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.ERROR_CORRECTION, pdf417ErrorLevel);
            hints.put(EncodeHintType.PDF417_COMPACTION, compaction);
        } else if (barcodeFormat == BarcodeFormat.DATA_MATRIX) {
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, symbolShapeHint);
            if (minSizeType == EMinSizeType.TYPE_AUTO) {
                // The smaller side, capped at 144, becomes a square minimum. A 200x100 request
                // gives 100x100, and 300x400 gives 144x144.
                int minsize = width < height ? width : height;
                hints.put(EncodeHintType.MIN_SIZE, new Dimension(minsize <= 144 ? minsize : 144, minsize <= 144 ? minsize : 144));
            }
        }
        
        if (writer == null) {
            writer = new MultiFormatWriter();
        }
        try {
            Log.i("123", "mContent:" + content);
            // If encode throws, dataMatrix is still null, so the catch returns null.
            BitMatrix original = writer.encode(content, barcodeFormat, width, height, hints);
            // on a later failure the uncropped matrix is returned
            dataMatrix = original;
            int[] br = original.getBottomRightOnBit();
            int[] tl = original.getTopLeftOnBit();
            Log.i("EncodeHelper", String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s", br[0], br[1], tl[0], tl[1]));
            // keep only the rows between the first and last set bit
            BitMatrix newOriginal = new BitMatrix(original.getWidth(), br[1] - tl[1] + 1);
            newOriginal.clear();
            for (int row = 0; row < newOriginal.getHeight(); row++) {
                for (int col = 0; col < newOriginal.getWidth(); col++) {
                    if (original.get(col, tl[1] + row)) {
                        newOriginal.set(col, row);
                    }
                }
            }
            return newOriginal;
        } catch (Exception e) {
            e.printStackTrace();
            return dataMatrix;
        }
    }
    
    public int getMargin() {
        return margin;
    }
    
    /**
     * Asks for a 0 by 0 size, so the size that comes back is decided by the writer and the hints
     * rather than by the caller.
     */
    public BitMatrix getMinDataMatrix() {
        return getDataMatrix(0, 0);
    }
    
    public BarcodeFormat getmBarcodeFormat() {
        return barcodeFormat;
    }
    
    public int getmPDF417ErrorLevel() {
        return pdf417ErrorLevel;
    }
    
    public Compaction getmPDF471Compaction() {
        return compaction;
    }
    
    public ErrorCorrectionLevel getmQRcodeErrorLevel() {
        return qrErrorLevel;
    }
    
    /**
     * Writes the shared static color, so it also affects other instances and every later call to
     * getBitmapByBitMatrix.
     */
    public void setBackgroundColor(boolean isTransparent) {
        if (isTransparent) {
            backgroundColor = Color.TRANSPARENT;
        } else {
            backgroundColor = Color.WHITE;
        }
    }
    
    /**
     * length is read before any rewrite, and the EAN and ITF branches use that first value. The
     * returned string is the possibly rewritten content that will be encoded. In most branches,
     * content that doesn't fit falls back to CODE_128. EAN with non-digit content instead keeps
     * the previous format and content.
     */
    public String setBarcodeFormat(EBarcodeType eBarcodeType) {
        int length = content.length();
        // AZTEC, MAXICODE, RSS_14, RSS_EXPANDED, UPC_EAN_EXTENSION, NONE and ECODE39 have no case.
        // For those types the previous format and content are kept unchanged.
        switch (eBarcodeType) {
            case CODABAR:
                // In this class the "-" after the 0-9 range is a literal character. An empty
                // string fails the "+" and goes to CODE_128.
                if (content.matches("[0-9-$:/.+ABCD]+")) {
                    barcodeFormat = BarcodeFormat.CODABAR;
                    char startChar = content.charAt(0);
                    char endChar = content.charAt(content.length() - 1);

                    // A start character A-D is added when missing, and stop "A" is appended unless
                    // the value already ends in A, B, C or D.
                    if (!(startChar == 'A' || startChar == 'B' || startChar == 'C' || startChar == 'D')) {
                        content = "A" + content;
                    }
                    if (endChar == 'A' || endChar == 'B' || endChar == 'C' || endChar == 'D') {
                    } else {
                        content = content + "A";
                    }
                    
                } else {
                    this.barcodeFormat =  BarcodeFormat.CODE_128;
                }
                break;
            case CODE_39:
                // Uppercasing uses the root locale and happens before the check. The content
                // stays uppercased even when the CODE_128 fallback is taken.
                content = content.toUpperCase(Locale.ROOT);
                if (content.matches("[0-9A-Z-.$/+%]+")) {
                    barcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case CODE_93:
                // A CODE_93 request is written as CODE_39, and here the content is neither checked
                // nor uppercased.
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case CODE_128:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case DATA_MATRIX:
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case EAN_8:
            case EAN_13:
                // 13 or more digits are kept as they are for EAN_13. Lengths 9 to 12 and 5 or less
                // are zero-padded to 12 before the check digit is added, so "123456789" becomes
                // "000123456789" and then "0001234567895". Lengths 6 to 8 follow the requested
                // type.
                if (isDigitsOnly(content)) {
                    if (length >= 13) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                    } else if (length <= 12 && length > 8) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                        content = "000000000000".substring(0, 12 - length) + content;
                        content = appendEan13CheckDigit(content);
                    } else if (length <= 5) {
                        this.barcodeFormat = BarcodeFormat.EAN_13;
                        content = "000000000000".substring(0, 12 - length) + content;
                        content = appendEan13CheckDigit(content);
                    } else if (eBarcodeType == EBarcodeType.EAN_13) {
                        this.barcodeFormat = BarcodeFormat.EAN_13;
                        content = "000000000000".substring(0, 12 - length) + content;
                        content = appendEan13CheckDigit(content);
                    } else {
                        // 8 digits are kept, 7 get a check digit, and 6 get a leading zero and
                        // then a check digit.
                        this.barcodeFormat = BarcodeFormat.EAN_8;
                        if (length != 8) {
                            if (length == 7) {
                                content = appendEan8CheckDigit(content);
                            } else if (length == 6) {
                                content = "0" + content;
                                content = appendEan8CheckDigit(content);
                            }
                        }
                    }
                    
                }
                break;
            case ITF:
                if (content.matches("[0-9]+")) {
                    barcodeFormat = BarcodeFormat.ITF;
                    // ITF encodes digits in pairs, so an odd length gets a leading zero: "12345"
                    // becomes "012345".
                    if ((length & 1) == 1) {
                        content = "0" + content;
                    }
                    
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case ISBN:
                if (content.matches("[0-9]+")) {
                    // A 13-digit value becomes EAN_13 only with a 978 or 979 prefix. Up to 10
                    // digits are left-padded to 10 and prefixed with "978", their last digit giving
                    // way to the EAN-13 check digit, so "123456789" becomes "9780123456786". Other
                    // lengths leave the format unchanged.
                    if (length == 13) {
                        String ean13prestr = content.substring(0, 3);
                        if (ean13prestr.equals("978") || ean13prestr.equals("979")) {
                            barcodeFormat = BarcodeFormat.EAN_13;
                        }
                    } else if(length <=10){
                        content = "0000000000".substring(0, 10 - length) + content;
                        content = appendEan13CheckDigit("978" + content.substring(0, 9));
                        barcodeFormat = BarcodeFormat.EAN_13;
                    }
                    
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                    
                }
                break;
            case PDF_417:
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            case QR_CODE:
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case UPC_A:
                barcodeFormat = BarcodeFormat.UPC_A;
                // 12 or more characters are cut to the first 12. Shorter content is zero-padded to
                // 11, so "12345" becomes "00000012345" and 11 characters stay unchanged. The
                // characters are not checked to be digits.
                if (content.length() >= 12) {
                    content = content.substring(0, 12);
                } else if (content.length() < 12) {
                    content = "000000000000".substring(0, 11 - content.length()) + content;
                }
                break;
            case UPC_E:
                barcodeFormat = BarcodeFormat.UPC_E;
                // 8 or more characters are cut to 8. With 7, a first character other than 0 or 1
                // is replaced by 0, so "5123456" becomes "0123456". With 6, a 0 is put in front,
                // and shorter content is padded to 7, so "1234" becomes "0001234".
                if (content.length() >= 8) {
                    content = content.substring(0, 8);
                } else if (content.length() == 7) {
                    char headCode = content.charAt(0);

                    if (!(headCode == '0' || headCode == '1')) {
                        content = "0" + content.substring(1);

                    }
                    
                } else if (content.length() == 6) {
                    content = "0" + content;
                } else if (content.length() < 6) {
                    content = "0000000".substring(0, 7 - content.length()) + content;
                }
                break;
            case BARCODE_1D_AUTO:
                // For all-digit content, 8 digits choose EAN_8 and 13 choose EAN_13. Up to 80
                // digits choose ITF when the count is even and CODE_39 when it is odd, and longer
                // content chooses CODE_128. An empty string passes the digit check with length 0,
                // so it goes to ITF.
                if (checkCharset(content, NUM_CHARSET)) {
                    if (content.length() == 8) {
                        barcodeFormat = BarcodeFormat.EAN_8;
                    } else if (content.length() == 13) {
                        barcodeFormat = BarcodeFormat.EAN_13;
                    } else if (content.length() <= 80) {
                        if (content.length() % 2 == 0) {
                            barcodeFormat = BarcodeFormat.ITF;
                        } else {
                            barcodeFormat = BarcodeFormat.CODE_39;
                        }
                    } else {
                        barcodeFormat = BarcodeFormat.CODE_128;
                    }
                } else if (checkCharset(content, CODEBAR_CHARSET)) {
                    // The middle checked here runs from the second character up to, but not
                    // including, the last character.
                    if (content.length() >= 2 && checkCharset(content.substring(1, content.length() - 1), NUM_CHARSET)) {
                        if (content.startsWith("A") || content.startsWith("B") || content.startsWith("C") || content.startsWith("D")) {
                            if (content.endsWith("T") || content.endsWith("N") || content.endsWith("*") || content.endsWith("E")) {
                                barcodeFormat = BarcodeFormat.CODABAR;
                            } else if (checkCharset(content, CODE_39_CHARSET)) {
                                barcodeFormat = BarcodeFormat.CODE_39;
                            } else {
                                barcodeFormat = BarcodeFormat.CODE_128;
                            }
                        } else if (checkCharset(content, CODE_39_CHARSET)) {
                            barcodeFormat = BarcodeFormat.CODE_39;
                        } else {
                            barcodeFormat = BarcodeFormat.CODE_128;
                        }
                    } else if (checkCharset(content, CODE_39_CHARSET)) {
                        barcodeFormat = BarcodeFormat.CODE_39;
                    } else {
                        barcodeFormat = BarcodeFormat.CODE_128;
                    }    
                } else if (checkCharset(content, CODE_39_CHARSET)) {
                    barcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
        }
        return content;
    }
    
    /**
     * Null is ignored, and any other value replaces the content. This doesn't redo
     * setBarcodeFormat's rewriting or an AUTO encoding guess.
     */
    public void setContent(String content) {
    	
        if (content != null) {
            if (this.content == null) {
                this.content = content;
            } else if (!this.content.equals(content)) {
                this.content = content;
            }
        }
    }
    
    /**
     * A value equal to the current one does nothing. "AUTO" guesses from the content as it is now,
     * so set the content first; the guess stays until setEncoding is called again with a different
     * value.
     */
    public void setEncoding(String encoding) {
        if (!this.encoding.equals(encoding)) {
            if (encoding.equals("AUTO")) {
                this.encoding = guessEncodingByText(content);
            } else {
                this.encoding = encoding;
            }
            Log.i("EncodeHelper", "Func : setEncoding() ------ mEncoding = "+this.encoding);
        }
    }
    
    /**
     * Sent as the MARGIN hint for every format, and it widens the columns that getDataMatrix
     * keeps.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }
    
    public void setMinSizeType(EMinSizeType type) {
        minSizeType = type;
    }
    
    /**
     * Used only for DATA_MATRIX, as the DATA_MATRIX_SHAPE hint.
     */
    public void setSymbolShapeHint(SymbolShapeHint shapeHint) {
        symbolShapeHint = shapeHint;
    }
    
    public void setmPDF417ErrorLevel(int level) {
        pdf417ErrorLevel = level;
    }
    
    public void setmPDF471Compaction(Compaction compaction) {
        this.compaction = compaction;
    }
    
    public void setmQRcodeErrorLevel(ErrorCorrectionLevel level) {
        qrErrorLevel = level;
    }
}
