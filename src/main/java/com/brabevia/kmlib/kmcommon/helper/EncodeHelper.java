/*
 * Turns a content string into a barcode BitMatrix or Android Bitmap through ZXing's
 * MultiFormatWriter. Content comes from the constructor or setContent. setBarcodeFormat then picks
 * the ZXing format and may rewrite the stored content by padding digits, adding check digits or
 * adding Codabar guards, so it has to run after the content is set and before any encode call.
 * getDataMatrix collects the per-format settings into hints, encodes, and trims blank rows. encode
 * and encodeAsBitmap turn that matrix into a cropped Bitmap using paint and background colors that
 * are static and so shared by every instance. Static helpers scale matrices and test content
 * against character sets.
 */
package com.brabevia.kmlib.kmcommon.helper;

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

public class EncodeHelper {
    private static final String TAG = "EncodeHelper";
    // QRcode
    // QRcode corrections category
    // 二维码纠错级别选择
    private ErrorCorrectionLevel mQRcodeErrorLevel = ErrorCorrectionLevel.M;
    // QRcode margin value
    // 二维码边界大小
    private int mMargin = 0;
    // QRcode paint color
    // 二维码编码颜色
    private static int mPaintColor = Color.BLACK;
    // QRcode Background Color
    // 二维码背景颜色
    private static int mBackgroundColor = Color.WHITE;

    // DataMatrix

    //符号形状提示
    private SymbolShapeHint mSymbolShapeHint = SymbolShapeHint.FORCE_NONE;

    //最小尺寸类型：TYPE_AUTO、TYPE_MIN
    private EMinSizeType mMinSizeType = EMinSizeType.TYPE_MIN;

    // decode barcode format
    // 编码格式
    private BarcodeFormat mBarcodeFormat = BarcodeFormat.QR_CODE;

    // charset encoding
    // 输出字符串编码格式
    private String mEncoding = "UTF-8";

    // encode content
    // 编码内容
    private String mContent;

    /**
     * Created on the first getDataMatrix call and reused for every later encode by this instance.
     */
    private MultiFormatWriter mWriter;

    //pdf417
    private int mPDF417ErrorLevel;
    /**
     * Both PDF417 settings start unset, as 0 and null, and reach the hints only when the format is
     * PDF_417.
     */
    private Compaction mPDF471Compaction;

    /**
     * Names accepted by setEncoding; AUTO is never stored but is resolved to UTF-8 or ISO-8859-1
     * from the content.
     */
    public interface EncodeConstans {
        String ENCODING_AUTO = "AUTO";
        String ENCODING_GBK = "GBK";
        String ENCODING_ISO8859 = "ISO-8859-1";
        String ENCODING_UTF8 = "UTF-8";
    }

    // 各条码类型允许的字符集
    public static final String NUM_CHARSET = "0123456789";
    /**
     * Used by the BARCODE_1D_AUTO detection; it admits space and '*', which the CODE_39 branch's
     * own regex does not.
     */
    public static final String CODE_39_CHARSET = NUM_CHARSET + "ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    public static final String CODEBAR_CHARSET = NUM_CHARSET + "-$:/.+ABCD";
    public static final String CODE_93_CHARSET = CODE_39_CHARSET + "abcd";

    /**
     * Stores the content as given, even null; the other settings keep their defaults of QR_CODE,
     * UTF-8 and margin 0.
     */
    public EncodeHelper(String content) {
        mContent = content;
    }

    /**
     * {@link #mContent}
     * 设置编码内容
     */
    public void setContent(String content) {
        // A null argument leaves the previous content in place; any other string that differs
        // replaces it.
        if (content != null) { //内容为空则不处理
            if (mContent == null) {  //如果内容缓存是空的，赋值
                mContent = content;
            } else if (!mContent.equals(content)) {//新的内容不为空，则与缓存判断，如果不相等，赋值缓存
                mContent = content;
            }
        }
    }

    /**
     * @return {@link #mContent}
     */
    public String getContent() {
        return mContent;
    }

    /**
     * {@link #mEncoding}
     * 设置编码方式
     */
    public void setEncoding(String encodeType) {
        checkEncoding(encodeType);
        // Asking for the current charset does nothing. AUTO always passes this test because
        // mEncoding only ever holds UTF-8, GBK or ISO-8859-1, so AUTO is worked out again on each
        // call.
        if (!mEncoding.equals(encodeType)) {    //如果与当前编码方式不相等，则继续判断编码方式是否为自动模式
            if (encodeType.equals(EncodeConstans.ENCODING_AUTO)) {//如果为自动，则判断内容的编码格式
                // The guess reads the current content, so setContent must come first: "ABC" gives
                // ISO-8859-1 and "条码" gives UTF-8.
                mEncoding = guessEncodingByText(mContent);
            } else {    //赋值
                // Any unlisted name becomes UTF-8, for example "gbk" (wrong case) or "Shift_JIS".
                mEncoding = checkEncoding(encodeType);
            }
            Log.i(TAG, "Func : setEncoding() ------ mEncoding = " + mEncoding);
        }
    }

    /**
     * Matching is exact and case-sensitive; a name outside GBK, ISO-8859-1 and UTF-8 returns UTF-8
     * instead of failing.
     */
    private String checkEncoding(String encodeType) {
        if (!encodeType.equals(EncodeConstans.ENCODING_GBK) && !encodeType.equals(EncodeConstans.ENCODING_GBK)
                && !encodeType.equals(EncodeConstans.ENCODING_ISO8859) && !encodeType.equals(EncodeConstans.ENCODING_UTF8)) {
            return EncodeConstans.ENCODING_UTF8;
        }

        return encodeType;
    }

    /**
     * {@link #mBackgroundColor}
     * 背景颜色设置，是否透明
     */
    public void setBackgroundColor(boolean isTransparent) {
        // The color field is static, so this choice changes the bitmaps produced by every instance
        // from then on.
        if (isTransparent) {
            // Alpha 0 makes non-bar pixels fully transparent while keeping white RGB.
            mBackgroundColor = Color.argb(0, 255, 255, 255);//透明
        } else {
            mBackgroundColor = Color.WHITE;//白色
        }
    }

    /**
     * {@link #getmQRcodeErrorLevel()}
     */
    public ErrorCorrectionLevel getmQRcodeErrorLevel() {
        return mQRcodeErrorLevel;
    }

    /**
     * Function:{@link #getmQRcodeErrorLevel()}
     */
    public void setmQRcodeErrorLevel(ErrorCorrectionLevel mQRcodeErrorLevel) {
        this.mQRcodeErrorLevel = mQRcodeErrorLevel;
    }

    /**
     * {@link #getmPDF471Compaction()}
     */
    public Compaction getmPDF471Compaction() {
        return mPDF471Compaction;
    }

    /**
     * Function:{@link #setmPDF471Compaction(Compaction)}
     */
    public void setmPDF471Compaction(Compaction mPDF471Compaction) {
        this.mPDF471Compaction = mPDF471Compaction;
    }

    /**
     * {@link #getmPDF417ErrorLevel()}
     */
    public int getmPDF417ErrorLevel() {
        return mPDF417ErrorLevel;
    }

    /**
     * Function:{@link #setmPDF417ErrorLevel(int)}
     */
    public void setmPDF417ErrorLevel(int mPDF417ErrorLevel) {
        this.mPDF417ErrorLevel = mPDF417ErrorLevel;
    }

    /**
     * {@link #getMargin()}
     */
    public int getMargin() {
        return mMargin;
    }

    /**
     * Function:{@link #setMargin(int)}
     */
    public void setMargin(int mQRcodeMargin) {
        this.mMargin = mQRcodeMargin;
    }

    /**
     * 设置符号形状提示，用于后面创建矩阵
     *
     * @param symbolShapeHint 符号形状提示
     */
    public void setSymbolShapeHint(SymbolShapeHint symbolShapeHint) {
        mSymbolShapeHint = symbolShapeHint;
    }

    /**
     * 设置最小矩阵限制
     *
     * @param minSizeType EMinSizeType.TYPE_AUTO 自动
     *                    EMinSizeType.TYPE_MIN无限制
     */
    public void setMinSizeType(EMinSizeType minSizeType) {
        this.mMinSizeType = minSizeType;
    }

    /**
     * 获取最小矩阵（宽高均为0）
     */
    public BitMatrix getMinDataMatrix() {
        // A 0 by 0 request lets the ZXing writer use the symbol's own module size; the blank rows
        // are then trimmed as usual.
        BitMatrix result = getDataMatrix(0,0);
        return result;
    }

    /**
     * 获取DataMatrix，主要用于不转换为bmp，但是需要矩阵的操作
     */
    public BitMatrix getDataMatrix(int desiredWidth, int desiredHeight) {
        BitMatrix result = null;
        // A negative size or an unset format returns null without encoding.
        if (desiredWidth < 0 || desiredHeight < 0 || mBarcodeFormat == null) { //判断宽高和格式是否正确
            return result;
        }

        HashMap<EncodeHintType, Object> hints = setEncodeParam(desiredWidth, desiredHeight);

        if (mWriter == null) {  //创建编码器
            mWriter = new MultiFormatWriter();
        }
        if (result != null) {
            result = null;
        }
        try {
            //编码,得到一个目标宽高的矩阵
            Log.i("123","mContent:" + mContent);
            // Encodes the content as it stands now, which setBarcodeFormat may already have padded
            // or given a check digit.
            result = mWriter.encode(mContent, mBarcodeFormat, desiredWidth, desiredHeight, hints);

            // Only the y values of the first and last set bits are used below, to find the rows
            // that hold bars.
            int[] bottomRight = result.getBottomRightOnBit();
            int[] topLeft = result.getTopLeftOnBit();
            int borderL = topLeft[0];
            int borderT = topLeft[1];
            int borderR = bottomRight[0];
            int borderB = bottomRight[1];
            int height = borderB - borderT + 1;
            Log.i(TAG, String.format("result br[0]: %s ,br[1]: %s,tl[0]: %s,tl[1]: %s"
                    , borderR, borderB, borderL, borderT));
            // 按行裁掉上下的空白
            BitMatrix result1 = new BitMatrix(result.getWidth(), height);
            result1.clear();
            // Copies rows borderT to borderB at full width. A 200x200 encode whose set bits span
            // rows 30 to 169 gives a 200 wide by 140 tall matrix; columns are not trimmed.
            for (int i = 0; i < result1.getHeight(); i++) {
                for (int j = 0; j < result1.getWidth(); j++) {
                    if (result.get(j, borderT + i)) {
                        result1.set(j, i);
                    }
                }
            }
            result = result1;
        } catch (Exception e) {
            // If encode throws, result stays null; if the trimming step throws, for example when
            // no bit is set, the untrimmed matrix is returned.
            e.printStackTrace();
        }
        return result;
    }

    //编码参数设置
    private HashMap<EncodeHintType, Object> setEncodeParam(int desiredWidth, int desiredHeight) {
        // Charset and margin go into every format's hints; the branches below add only the
        // settings that format understands.
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, mEncoding);
        hints.put(EncodeHintType.MARGIN, mMargin);

        if (mBarcodeFormat == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, mQRcodeErrorLevel);
        }
        else if(mBarcodeFormat == BarcodeFormat.PDF_417){ //PDF417稍微不同
            // PDF417 takes its error level as a plain int, and the compaction is null if it was
            // never set.
            hints.put(EncodeHintType.ERROR_CORRECTION, mPDF417ErrorLevel);
            hints.put(EncodeHintType.PDF417_COMPACTION, mPDF471Compaction);
        }
        else if(mBarcodeFormat == BarcodeFormat.DATA_MATRIX)
        {   //DM码
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, mSymbolShapeHint); //符号形状提示
            //对datamatrix的大小进行处理，自动或不限制
            if(mMinSizeType == EMinSizeType.TYPE_AUTO) {
                //最小矩阵为正方形
                int minLength = desiredWidth < desiredHeight ? desiredWidth : desiredHeight;
                // Uses the smaller requested side, capped at 144: a 300x200 request gives a
                // 144x144 minimum and 100x120 gives 100x100.
                if(minLength >144)//144为最大
                    minLength = 144;
                hints.put(EncodeHintType.MIN_SIZE, new Dimension(minLength, minLength));//符号最小可设为 144*144
            }
        }

        return hints;
    }

    /**
     * 编码为矩阵，后转换为bitmap
     */
    public Bitmap encode(int desiredWidth, int desiredHeight) {
        // Unlike encodeAsBitmap, this does no DataMatrix scaling and converts the trimmed matrix
        // directly.
        BitMatrix result;
        result = getDataMatrix(desiredWidth,desiredHeight);
        if (result != null) {
            return getBitmapByBitMatrix(result);
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////
    /**
     * 使用zxing编码，返回图片
     *
     * @param desiredWidth  期望宽
     * @param desiredHeight 期望高
     * @return Bitmap类
     */
    public Bitmap encodeAsBitmap(int desiredWidth, int desiredHeight) {
        BitMatrix result = getDataMatrix(desiredWidth,desiredHeight);
        if (result == null) {
            return null;
        } else if (mBarcodeFormat == BarcodeFormat.DATA_MATRIX) {//矩阵，放大显示
            // Integer scale per axis: a 20x20 DataMatrix for a 100x90 request gives factors 5 and
            // 4, so the smaller one, 4, yields 80x80.
            int borderLenX = desiredWidth / result.getWidth();
            int borderLenY = desiredHeight / result.getHeight();
            // Scaling happens only when both axes allow at least double size; otherwise the matrix
            // is converted unscaled.
            if (borderLenX > 1 && borderLenY > 1) { //有可放大的可能
                //取最小边长
                int actualBorderLen = borderLenX < borderLenY ? borderLenX : borderLenY;

                //扩展边长
                result = enLargeBitmatrix(result, actualBorderLen, actualBorderLen, mBarcodeFormat);
            }
        }
        return getBitmapByBitMatrix(result);
    }

    /**
     * 矩阵转化为图片
     *
     * @param bitMatrix 矩阵
     * @return Bitmap
     */
    public static Bitmap getBitmapByBitMatrix(BitMatrix bitMatrix) {
        // Reads the static colors, so the output depends on the most recent setBackgroundColor
        // call by any instance.
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        boolean getBlack = false;
        int maxX = 0, maxY = 0, minX = 0, minY = 0;
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ?  mPaintColor : mBackgroundColor;
                if(pixels[offset + x] == mPaintColor){ //如果是黑色
                    // The first painted pixel in row order fixes minX and minY; later painted
                    // pixels only raise maxX and maxY.
                    if(!getBlack) { //最小值
                        minX = x;
                        minY = y;
                        getBlack = true;
                    }
                    if(x > maxX)
                        maxX = x;
                    if(y > maxY)
                        maxY = y;
                }
            }
        }

        // A matrix with no set module yields no bitmap.
        if(!getBlack)
            return null;
        Bitmap bitmap = null;
        try {
            Bitmap fullBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            fullBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // Crops from (minX, minY) to the largest x and y seen: a first painted pixel at (10,5)
            // with maxima 60 and 55 gives a 51x51 bitmap. Any failure here is swallowed and
            // returns null.
            bitmap = Bitmap.createBitmap(fullBitmap, minX, minY, maxX - minX + 1, maxY - minY + 1);
        }
        catch (Exception ex)
        {
        }
        return bitmap;

    }

    //矩阵扩展
    public static BitMatrix enLargeBitmatrix(BitMatrix bitmatrix, int borderLenX, int borderLenY, BarcodeFormat format) {
        // Negative factors become 1; when both factors are 1 the input matrix is returned
        // unchanged.
        if (borderLenX < 0) {
            borderLenX = 1;
        }
        if (borderLenY < 0) {
            borderLenY = 1;
        }
        if (borderLenX != 1 || borderLenY != 1) {
            // QR codes get one shared factor: factors 3 and 5 on a 21x21 QR give 63x63.
            if (format == BarcodeFormat.QR_CODE) {   //二维码横纵比只能按1比1
                int length = borderLenX < borderLenY ? borderLenX : borderLenY;
                borderLenX = length;
                borderLenY = length;
            }
            BitMatrix result = new BitMatrix(bitmatrix.getWidth() * borderLenX, bitmatrix.getHeight() * borderLenY);
            result.clear();
            for (int i = 0; i < bitmatrix.getHeight(); i++) {
                for (int j = 0; j < bitmatrix.getWidth(); j++) {
                    if (bitmatrix.get(j, i)) {
                        // Each set module becomes a filled borderLenX by borderLenY block at its
                        // scaled position.
                        result.setRegion(j * borderLenX, i * borderLenY, borderLenX, borderLenY);
                    }
                }
            }
            bitmatrix = result;
        }
        return bitmatrix;
    }

    /**
     * 矩阵压缩
     */
    public static BitMatrix shrinkBitMatrix(BitMatrix bitmatrix, int borderLenX, int borderLenY) {
        // Negative factors become 1, and factors of 1 on both axes return the input unchanged.
        if (borderLenX < 0) {
            borderLenX = 1;
        }
        if (borderLenY < 0) {
            borderLenY = 1;
        }
        if (borderLenX != 1 || borderLenY != 1) {
            // Integer division drops leftover columns and rows: 64 wide with factor 3 gives 21.
            BitMatrix result = new BitMatrix(bitmatrix.getWidth() / borderLenX, bitmatrix.getHeight() / borderLenY);
            result.clear();
            for (int i = 0; i < result.getHeight(); i++) {
                for (int j = 0; j < result.getWidth(); j++) {
                    // Samples only the top-left pixel of each block, so 63x63 shrunk by 3 reads
                    // (0,0), (3,0) and so on into 21x21.
                    if (bitmatrix.get(j * borderLenX, i * borderLenY)) {
                        result.set(j, i);
                    }
                }
            }
            bitmatrix = result;
        }
        return bitmatrix;
    }



    /********************************************************************************************************/
    /**
     * 设置类型
     */
    public String setBarcodeFormat(int type) {
        // Codes outside 20 to 30 and 41 to 43 fall back to automatic 1D detection.
        EBarcodeType encodeType = EBarcodeType.BARCODE_1D_AUTO;
        switch (type) {
            case 20://ENCODE_UPC_A:
                encodeType = EBarcodeType.UPC_A;
                break;
            case 21://ENCODE_UPC_E:
                encodeType = EBarcodeType.UPC_E;
                break;
            case 22://ENCODE_EAN_13:
                encodeType = EBarcodeType.EAN_13;
                break;
            case 23://ENCODE_EAN_8:
                encodeType = EBarcodeType.EAN_8;
                break;
            case 24://ENCODE_CODE_39:
                encodeType = EBarcodeType.CODE_39;
                break;
            case 25://ENCODE_ITF:
                encodeType = EBarcodeType.ITF;
                break;
            case 26://ENCODE_CODEBAR:
                encodeType = EBarcodeType.CODABAR;
                break;
            case 27://ENCODE_CODE_93:
                encodeType = EBarcodeType.CODE_93;
                break;
            case 28://ENCODE_CODE_128:
                encodeType = EBarcodeType.CODE_128;
                break;
            case 29://ENCODE_ISBN:
                encodeType = EBarcodeType.ISBN;
                break;
            case 30://ENCODE_ECODE39:
                encodeType = EBarcodeType.ECODE39;
                break;
            case 41://ENCODE_QR_CODE:
                encodeType = EBarcodeType.QR_CODE;
                break;
            case 42://ENCODE_DATA_MATRIX:
                encodeType = EBarcodeType.DATA_MATRIX;
                break;
            case 43://ENCODE_PDF_417:
                encodeType = EBarcodeType.PDF_417;
                break;
        }
        // Returns the content as the typed overload leaves it, which may differ from what was set.
        return setBarcodeFormat(encodeType);
    }

    /**
     * {@link #mBarcodeFormat}
     * 设置类型
     */
    public  String setBarcodeFormat(EBarcodeType format) {
        // Content must be non-null here; contentLength keeps the length from before any rewriting
        // below.
        int contentLength = mContent.length();
        switch (format) {
            case EAN_8:
            case EAN_13:
                // Content that is empty or has any non-digit skips this block, so the format keeps
                // its previous value and the content is unchanged.
                if (isPureDigit(mContent)) {//如果是数字
                    // Thirteen or more digits are passed on untouched as EAN_13.
                    if (contentLength >= 13) {    //大于等于13，返回ean13
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    } else if (contentLength <= 12 && contentLength > 8) {//8-12
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                        mContent = "000000000000".substring(0, 12 - contentLength) + mContent;
                        mContent = modifyEAN_13CheckCode(mContent);
                    } else if (contentLength <= 5) {//小于等于5，转为ean13
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                        mContent = "000000000000".substring(0, 12 - contentLength) + mContent;
                        mContent = modifyEAN_13CheckCode(mContent);
                    } else { //6,7,8
                        if (format == EBarcodeType.EAN_13) {  //强制ean13
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                            mContent = "000000000000".substring(0, 12 - contentLength) + mContent;
                            mContent = modifyEAN_13CheckCode(mContent);
                        } else { //强制ean8
                            mBarcodeFormat = BarcodeFormat.EAN_8;
                            if (contentLength == 8) {
                            } else if (contentLength == 7) {
                                // Seven digits get the EAN-8 check digit appended: "1234567"
                                // becomes "12345670".
                                mContent = modifyEAN_8CheckCode(mContent);
                            } else if (contentLength == 6) {
                                // Six digits are first padded to seven, then get a check digit.
                                mContent = "0" + mContent;
                                mContent = modifyEAN_8CheckCode(mContent);
                            }
                        }
                    }
                }
                break;
            case UPC_A:
                mBarcodeFormat = BarcodeFormat.UPC_A;
                // Twelve or more characters are cut to the first 12.
                if (mContent.length() >= 12) {
                    mContent = mContent.substring(0, 12);
                } else if (mContent.length() < 12) {
                    // Shorter content is zero-padded to 11 characters: "12345" becomes
                    // "00000012345".
                    mContent = "000000000000".substring(0, 11 - mContent.length()) + mContent;
                }
                break;

            case UPC_E:
                mBarcodeFormat = BarcodeFormat.UPC_E;
                // Eight or more characters are cut to the first 8.
                if (mContent.length() >= 8) {
                    mContent = mContent.substring(0, 8);
                } else {//如果少于8位，自动补0
                    if (mContent.length() == 7) {
                        char type = mContent.charAt(0);
                        // A 7-character value that starts with 0 or 1 is kept; any other first
                        // character is replaced by '0', so "5123456" becomes "0123456".
                        if (type == '0' || type == '1')
                            ;
                        else {
                            mContent = "0" + mContent.substring(1);
                        }
                    } else if (mContent.length() == 6) {
                        mContent = "0" + mContent;
                    } else if (mContent.length() < 6) {
                        // Fewer than six characters are zero-padded to 7: "123" becomes "0000123".
                        mContent = "0000000".substring(0, 7 - mContent.length()) + mContent;
                    }
                }
                break;
            case CODE_39:
            case ECODE39:
                // The uppercased content is kept even if the format falls back to CODE_128 below.
                // A space, '*' or empty content fails the regex.
                mContent = mContent.toUpperCase(Locale.ROOT);
                if (mContent.matches("[0-9A-Z-.$/+%]+")) {//正常的code39只支持大写
                    mBarcodeFormat = BarcodeFormat.CODE_39;
                } else { // 不是pure code39转为code128
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case ITF:
                if (mContent.matches("[0-9]+"))//为纯数字，可以计算为ITF
                {
                    mBarcodeFormat = BarcodeFormat.ITF;
                    // Uses the original length, so "12345" becomes "012345" to give ITF an even
                    // digit count.
                    if ((contentLength & 1) == 1) {//奇数位数字补0
                        mContent = "0" + mContent;
                    }
                } else { // 不是纯数字转为code128
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;

            case CODABAR:
                // The regex admits only A to D as guards, so 'A' is prefixed unless the content
                // starts with A to D and appended unless it ends with A to D.
                if (mContent.matches("[0-9-$:/.+ABCD]+")) {//正常的codebar必须满足此正则，缺少起止符时补上
                    mBarcodeFormat = BarcodeFormat.CODABAR;
                    char firstChar = mContent.charAt(0);
                    char lastChar = mContent.charAt(mContent.length() - 1);
                    if (firstChar != 'A' && firstChar != 'B' && firstChar != 'C' && firstChar != 'D')
                        mContent = "A" + mContent;
                    if (lastChar != 'A' && lastChar != 'B' && lastChar != 'C' && lastChar != 'D')
                        mContent = mContent + "A";
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case CODE_93: //code93转为code39
                // CODE_93 requests are encoded as CODE_39 with the content left as is, not
                // uppercased.
                mBarcodeFormat = BarcodeFormat.CODE_39;
                break;
            case CODE_128:
                mBarcodeFormat = BarcodeFormat.CODE_128;
                break;
            case ISBN:
                if (mContent.matches("[0-9]+"))//为纯数字，可以计算为ISBN
                {
                    // A 13-digit value with another prefix, or an 11 or 12 digit value, leaves the
                    // format at its previous value.
                    if (contentLength == 13) {
                        String starString = mContent.substring(0, 3);
                        if (starString.equals("978") || starString.equals("979")) {//前缀正确无需处理，返回EAN_13
                            mBarcodeFormat = BarcodeFormat.EAN_13;
                        }
                    } else if (contentLength <= 10) {
                        // Pads to 10 digits, drops the ISBN-10 check digit, prefixes 978 and appends
                        // the EAN-13 check digit: "12345" becomes "9780000012340".
                        mContent = "0000000000".substring(0, 10 - contentLength) + mContent;
                        mContent = modifyEAN_13CheckCode("978" + mContent.substring(0, 9));
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    }
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
            case QR_CODE:
                mBarcodeFormat = BarcodeFormat.QR_CODE;
                break;

            case DATA_MATRIX:
                mBarcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case PDF_417:
                mBarcodeFormat = BarcodeFormat.PDF_417;
                break;
            case BARCODE_1D_AUTO://自动判断
                // Digits only: 8 gives EAN_8, 13 gives EAN_13, an even length up to 80 gives ITF
                // (including empty content), an odd length up to 80 gives CODE_39, and more than
                // 80 gives CODE_128.
                if (checkCharset(mContent, NUM_CHARSET)) { //纯数字
                    if (mContent.length() == 8) {
                        mBarcodeFormat = BarcodeFormat.EAN_8;
                    } else if (mContent.length() == 13) {
                        mBarcodeFormat = BarcodeFormat.EAN_13;
                    } else if (mContent.length() <= 80) {
                        if (mContent.length() % 2 == 0) {
                            mBarcodeFormat = BarcodeFormat.ITF;
                        } else {
                            mBarcodeFormat = BarcodeFormat.CODE_39;
                        }
                    } else {
                        mBarcodeFormat = BarcodeFormat.CODE_128;
                    }
                } else if (checkCharset(mContent, CODEBAR_CHARSET)) {//符合codebar字符集
                    if (mContent.length() >= 2 && checkCharset(mContent.substring(1, mContent.length() - 1), NUM_CHARSET) //首位为ABCD+纯数字+尾部为TN*E
                            && (mContent.startsWith("A") || mContent.startsWith("B") || mContent.startsWith("C") || mContent.startsWith("D"))
                            && (mContent.endsWith("T") || mContent.endsWith("N") || mContent.endsWith("*") || mContent.endsWith("E"))) {//纯粹codebar
                        mBarcodeFormat = BarcodeFormat.CODABAR;
                    } else if (checkCharset(mContent, CODE_39_CHARSET)) {
                        mBarcodeFormat = BarcodeFormat.CODE_39;
                    } else {
                        mBarcodeFormat = BarcodeFormat.CODE_128;
                    }
                } else if (checkCharset(mContent, CODE_39_CHARSET)) {
                    mBarcodeFormat = BarcodeFormat.CODE_39;
                } else {
                    mBarcodeFormat = BarcodeFormat.CODE_128;
                }
                break;
        }

        // The same rewritten value is now stored, so getContent and later encodes use it.
        return mContent;
    }


    public BarcodeFormat getmBarcodeFormat() {
        return mBarcodeFormat;
    }

    ///////////////////////////////////////
    // guess encoding of content string
    public static String guessEncodingByText(CharSequence contents) {
        // One character above 0xFF is enough to pick UTF-8: "café" stays ISO-8859-1 and "条码" gives
        // UTF-8.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return EncodeConstans.ENCODING_UTF8;
            }
        }
        return EncodeConstans.ENCODING_ISO8859;
    }

    private static boolean isPureDigit(String string) {
        // Null or empty input returns false; counting stops at the first non-digit.
        int count = 0;
        if (string != null && !string.equals("")) {
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                if (c < '0' || c > '9')
                    break;
                else
                    count++;
            }
            if (count == string.length())
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * 修改ean_13校验码
     */
    private static String modifyEAN_13CheckCode(String content) {
        // Needs at least 12 characters; 13 or more come back untouched. Even indices weigh 1 and
        // odd indices weigh 3: "400638133393" sums to 20 + 3×23 = 89, giving check digit 1 and
        // "4006381333931".
        if (content.length() < 13) {
            int oddSum = 0;
            int evenSum = 0;
            int totalSum = 0;
            int i = 0;
            for (i = 0; i < 12; i += 2) {
                oddSum += (content.charAt(i) - '0');
            }
            for (i = 1; i < 12; i += 2) {
                evenSum += (content.charAt(i) - '0');
            }
            totalSum = oddSum + evenSum * 3;
            int remain = 0;
            if (totalSum % 10 == 0) {
                remain = 0;
            } else {
                remain = 10 - totalSum % 10;
            }
            String sum = String.valueOf(remain);
            content = content.substring(0, 12) + sum;
        }
        return content;
    }

    /**
     * 修改ean_8校验码
     */
    private static String modifyEAN_8CheckCode(String content) {
        // Only a 7-character value is changed. Here even indices weigh 3 and odd indices 1:
        // "1234567" gives 3×16 + 12 = 60, so check digit 0 is appended.
        if (content.length() == 7) {
            int oddSum = 0;
            int evenSum = 0;
            int totalSum = 0;
            int i = 0;
            for (i = 0; i < 7; i += 2) {
                oddSum += (content.charAt(i) - '0');
            }
            for (i = 1; i < 7; i += 2) {
                evenSum += (content.charAt(i) - '0');
            }
            totalSum = evenSum + oddSum * 3;
            int remain = 0;
            if (totalSum % 10 == 0) {
                remain = 0;
            } else {
                remain = 10 - totalSum % 10;
            }
            String sum = String.valueOf(remain);
            content += sum;
        }
        return content;
    }

    /**
     * 判断内容是否在字符指定的charset中
     *
     * @param sourse  内容
     * @param charset 规定的字符集
     * @return true，放心使用
     */
    public static boolean checkCharset(String sourse, String charset) {
        // Null returns false and empty returns true, since only a character missing from the set
        // can fail.
        boolean result = false;
        if (sourse != null) {
            for (int i = 0; i < sourse.length(); i++) {
                int index = charset.indexOf(sourse.charAt(i));
                if (index == -1) {//如果不在charset中，返回false
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

}
