/*
 * Builds printer command text for label layouts in two forms: one set of methods returns
 * space-separated lines such as BOX, LINE, B and TEXT, and the TSPL-suffixed set returns
 * comma-separated SIZE, BAR, BARCODE, QRCODE and similar lines. Most builders join their arguments
 * into one CRLF-terminated string, log it and return it without sending anything. Bitmap helpers
 * pack pixel rows at one bit per pixel, either as raw bytes or as uppercase hex text through
 * int2String. dealContent splits text into rows by display width, and LabelBuf with LabelDataSize
 * forms a static byte buffer that buf_write appends to.
 */
package com.brabevia.kmlib.renvivelSync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 标签指令处理
 */

public class LabelPrint {
    /**
     * Shared static output buffer with a fixed size of 8192 bytes; only the first LabelDataSize
     * bytes hold written data.
     */
    public static byte[] LabelBuf = new byte[8192];

    /**
     * Count of bytes written into LabelBuf so far; buf_write advances it and nothing in this class
     * resets it.
     */
    public static int LabelDataSize = 0;

    /**
     * Appends the first len bytes of str at offset LabelDataSize, so str must hold at least len
     * bytes or the copy throws. A write that would pass 8192 bytes is dropped whole, with no
     * partial copy and no error: with 8190 bytes used, a 4-byte write is ignored.
     */
    public static void buf_write(byte[] str, int len, int mtimeout) {
        int i;
        // 只在缓冲区剩余空间足够时写入
        if (LabelDataSize + len <= 8192) {
            for (i = 0; i < len; i++) {
                LabelBuf[LabelDataSize + i] = str[i];
            }
            LabelDataSize += len;
        }
    }

    public static String label_set_page(int pw, int lh, int speed) {
        // Returns two lines: a header line with lh as its fourth field, then a PW line carrying
        // pw.
        String ret = "! 0 200 200 " + lh + " 1\r\n" + "PW " + pw + "\r\n";
        Log.i("fdh", ret);
        return ret;

    }

    public static String label_put_box(int lineWidth, int start_x,
                                          int start_y, int end_x, int end_y) {
        String ret = "BOX " + start_x + " " + start_y + " " + end_x + " "
                + end_y + " " + lineWidth + "\r\n";
        Log.i("fdh", ret);
        return ret;
    }

    public static String label_print(PrinterConstants.PRotate rotation, int mCopys) {
        byte rot = 0;
        // Rotate_0 maps to 0, Rotate_90 to 1 and Rotate_270 to 2, while Rotate_180 leaves rot at
        // 0. Rotate_270 sets 2 and then falls into default, which only breaks.
        switch (rotation) {
            case Rotate_0:
                rot = 0;
                break;
            case Rotate_90:
                rot = 1;
                break;
            case Rotate_270:
                rot = 2;
            default:
                break;
        }
        String snd;

        // A FORM line goes between PR and PRINT only when mCopys is exactly 1; any other count, 0
        // included, omits it, and the count itself never appears in the output.
        if (mCopys == 1) {
            snd = "PR " + rot + "\r\n" + "FORM\r\n" + "PRINT\r\n";
        } else {
            snd = "PR " + rot + "\r\n" + "PRINT\r\n";
        }
        Log.i("fdh", snd);
        return snd;
    }

    public static String label_put_lines(int linewidth, int start_x, int start_y,
                                            int length, int height, boolean isAbnormal) {
        String ret;
        // A true isAbnormal gives LINE, ending with the width; false gives DL with the same four
        // geometry values, the width and a fixed trailing "1 1".
        if (isAbnormal) {
            ret = "LINE " + start_x + " " + start_y + " " + length + " " + height
                    + " " + linewidth + "\r\n";
        } else {
            ret = "DL " + start_x + " " + start_y + " " + length + " " + height
                    + " " + linewidth + " " + "1 1\r\n";
        }

        Log.i("fdh", ret);
        return ret;
    }

    public static String label_put_barcode(int start_x, int start_y,
                                              String str, String type, int orientation, int width, int height) {
        String snd;
        String dir;

        // Orientation 0 gives the horizontal B prefix; every other value, negatives included,
        // gives VB.
        if (orientation == 0)
            dir = "B";
        else
            dir = "VB";

        // The symbology field is always 128 and the ratio field is fixed at 2; str is placed
        // unquoted as the last field.
        snd = dir + " 128 " + width + " 2 " + height + " " + start_x + " "
                + start_y + " " + str + "\r\n";

        Log.i("fdh", snd);
        return snd;
    }

    public static String label_put_drawBarCode(int x, int y, String conText,
                                                  int myBarcodeType, int line, int bardcodeHeight, int orientation) {
        String snd;
        String dir;

        if (orientation == 0)
            dir = "B";
        else
            dir = "VB";

        // Same layout as label_put_barcode, with line as the width field and bardcodeHeight as the
        // height, logged under a different tag.
        snd = dir + " 128 " + line + " 2 " + bardcodeHeight + " " + x + " "
                + y + " " + conText + "\r\n";

        Log.i("yxz", snd);
        return snd;
    }

    public static String label_put_drawQrCode(int x, int y, String str,
                                                 int orientation) {
        String snd;

        String dir;

        if (orientation == 0)
            dir = "B";
        else
            dir = "VB";

        // Produces three lines: the QR header with the fixed fields M 2 U 6, a data line prefixed
        // MA, and ENDQR to close the block.
        snd = dir + " QR " + x + " " + y + " M 2 U 6 " + "\r\n" + "MA," + str
                + "\r\n" + "ENDQR\r\n";

        Log.i("fdh", snd);
        return snd;
    }

    public static String label_put_text(int x, int y,
                                           String content, int font_number, int font_size,
                                           PrinterConstants.PRotate rotation, int bold, int underline, int reverse) {
        String snd;
        String dir = "TEXT";

        // Null or Rotate_0 keeps TEXT; each of the three other rotations picks T90, T180 or T270.
        if (rotation == PrinterConstants.PRotate.Rotate_90) {
            dir = "T90";

        } else if (rotation == PrinterConstants.PRotate.Rotate_180) {
            dir = "T180";

        } else if (rotation == PrinterConstants.PRotate.Rotate_270) {
            dir = "T270";

        }
        // Underline, bold and reverse are written as separate setting lines ahead of the text
        // line, each value passed through unchecked.
        snd = "UT " + underline + "\r\n" + "SETBOLD " + bold + "\r\n" + "IT "
                + reverse + "\r\n" + dir + " " + font_number + " " + font_size
                + " " + x + " " + y + " " + content + "\r\n";
        Log.i("fdh", snd);
        return snd;
    }

    /**
     * Splits mText into rows that fit RowWidth, counting CJK characters and the listed punctuation
     * as 2 units and everything else as 1. It returns a map from row index to {units used, trimmed
     * text}. Rows stop when the text runs out or when areaHeight is no longer above FontRealSize,
     * and any leftover text is not returned. A FontRealSize of 0 throws ArithmeticException.
     */
    protected static Map<Integer, String[]> dealContent(String mText, int RowWidth,
                                                        int FontRealSize, int areaHeight) {
        Map<Integer, String[]> contentListMap = new HashMap<>();

        // Row capacity in half-width units: RowWidth 384 and FontRealSize 24 give 384/24*2 = 32.
        int tNum = RowWidth / FontRealSize * 2;// 每一行的字符数

        int nNum = 0; // 当前判断到第几位
        int fNum = 0; // 一行打印的字节数
        int fLen = 0; // 真实位数
        int rCount = 0; // 一共有几行

        while (mText != null && !mText.equals("") && areaHeight > FontRealSize) {
            char[] testArrays = mText.toCharArray(); // 把内容转为字符串数组
            char[] retArry = new char[testArrays.length];
            for (int i = 0; i < testArrays.length; i++) {
                if (isChinese(testArrays[i])) { // 判断是否中文
                    nNum += 2;
                } else {
                    nNum += 1;
                }
                // The character that overflows is not taken, and fNum keeps the last index that
                // fit. With tNum 5 and three CJK characters, the count goes 2, 4, then 6 > 5,
                // which breaks with fNum 1 and fLen 4.
                if (nNum > tNum) { // 一行已经打印坐标
                    break;
                }
                fNum = i; // 一行打印的字符数
                fLen = nNum; // 真实位数

                retArry[i] = testArrays[i]; // 保存打印的数据
            }

            String tempText = (String.valueOf(retArry).trim()); // 需要打印的内容

            contentListMap.put(rCount, new String[]{String.valueOf(fLen),
                    tempText});

            // Drops the fNum+1 characters just taken. If even the first character does not fit,
            // fNum is still 0, so one character is dropped while the stored row is empty: with
            // tNum 1, a leading CJK character gives 2 > 1.
            mText = mText.substring((fNum + 1)); // 剩余要打印的内容
            rCount++;
            // 重置变量
            fNum = 0;
            nNum = 0;
            fLen = 0;
            // Each row uses one FontRealSize of height. With areaHeight 100 and FontRealSize 24,
            // rows are made while 100, 76, 52 and 28 stay above 24, which gives four rows.
            areaHeight -= FontRealSize;
        }

        return contentListMap;
    }

    // 判断是否是中文(含标点)
    protected static boolean isChinese(char c) {
        // Counts as double width any character in the CJK ideograph blocks, CJK symbols and
        // punctuation, general punctuation, or halfwidth and fullwidth forms, so halfwidth forms
        // also count as 2.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    public static String bmp2str(Bitmap bmp) {
        String ret = "";
        // Encodes each pixel row as hex text at one bit per pixel, leftmost pixel in the high bit.
        // A pixel equal to -1 (opaque white, 0xFFFFFFFF) gives 0, and every other colour,
        // transparent included, gives 1. Rows are joined with no separator, two hex characters per
        // byte.
        for (int i = 0; i < bmp.getHeight(); i++) {
            // The k pixels past the last full group of 8 are packed separately: width 10 gives one
            // full byte for pixels 0–7 and k = 2.
            int k = bmp.getWidth() % 8;
            int tmp = 0;
            for (tmp = 0; tmp < bmp.getWidth() - k; tmp += 8) {
                int num = 0;
                num = ((bmp.getPixel(tmp + 0, i) == -1) ? 0 : 1) * 128
                        + ((bmp.getPixel(tmp + 1, i) == -1) ? 0 : 1) * 64
                        + ((bmp.getPixel(tmp + 2, i) == -1) ? 0 : 1) * 32
                        + ((bmp.getPixel(tmp + 3, i) == -1) ? 0 : 1) * 16
                        + ((bmp.getPixel(tmp + 4, i) == -1) ? 0 : 1) * 8
                        + ((bmp.getPixel(tmp + 5, i) == -1) ? 0 : 1) * 4
                        + ((bmp.getPixel(tmp + 6, i) == -1) ? 0 : 1) * 2
                        + ((bmp.getPixel(tmp + 7, i) == -1) ? 0 : 1) * 1;
                byte ret1 = (byte) num;
                ret += int2String(ret1);
            }
            if (k > 0) {
                int tmp1 = 0;
                // Pixel width-1-m goes to bit 7-m, so for width 10 pixel 9 lands in bit 7 and
                // pixel 8 in bit 6, while the low 8-k bits stay 0.
                for (int m = 0; m < k; m++) {
                    tmp1 += (bmp.getPixel(bmp.getWidth() - 1 - m, i) == -1 ? 0
                            : (Math.pow(2, 8 - 1 - m)));

                }
                byte ret1 = (byte) tmp1;
                ret += int2String(ret1);

            }
        }
        return ret;
    }

    public static String int2String(byte num) {
        // Turns the byte into two uppercase hex characters by mapping each nibble to '0'–'9' (OR
        // 0x30) or 'A'–'F' (add 0x41-10). For (byte)0xA5, num widens to -91, but the 0xf0 mask
        // leaves 0xA0, so the high nibble 10 becomes 'A' and the low nibble 5 becomes '5'. The two
        // ASCII bytes decode the same under GBK, and the result is "" if that charset is
        // unavailable.
        byte b1 = (byte) ((num & 0xf0) >> 4);//仅保留高四位后，按4位右移
        byte b2 = (byte) (num & 0x0f);//仅保留低四位
        //数字0到9的转换
        if (b1 >= 0 && b1 <= 9)
            b1 = (byte) (b1 | 0x30);
        //A到F的转换
        if (b1 >= 10 && b1 <= 15)
            b1 = (byte) (b1 + 0x41 - 10);
        //同样处理低四位
        if (b2 >= 0 && b2 <= 9)
            b2 = (byte) (b2 | 0x30);
        if (b2 >= 10 && b2 <= 15)
            b2 = (byte) (b2 + 0x41 - 10);
        byte[] bb = new byte[]{b1, b2};
        String retStr = "";
        try {
            retStr = new String(bb, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retStr;

    }


    /***********************标签模式，标签打印指令****************************/

    //标签打印启动纸宽设置指令
    public static String label_set_pageTSPL(int pw, int ph) {
        int num = 0, numh = 0;
        // Each size is divided by 8 and rounded up, then written with an mm unit: pw 576 gives 72
        // and pw 580 gives 73.
        if ((pw % 8)!= 0) num = (pw / 8) + 1; else num = pw / 8;
        if ((ph % 8)!= 0) numh = (ph / 8) + 1; else numh = ph / 8;

        Log.i("yxz", "SIZE " + num + " mm," + numh + " mm");
        String ret = "SIZE " + num + " mm," + numh + " mm" + "\r\n";
        return ret;
    }

    //标签打印直线指令
    public static String label_put_linesTSPL(int start_x, int start_y, int lineLength, int lineHeight) {
        String ret = "BAR " + start_x + "," + start_y + "," + lineLength + "," + lineHeight + "\r\n";
        Log.i("yxz", ret);
        return ret;
    }

    //标签打印空心矩形指令
    public static String label_put_boxTSPL(int lineWidth, int start_x, int start_y, int end_x, int end_y) {
        // Unlike label_put_box, fields are comma-separated; the line width still comes last.
        String ret = "BOX " + start_x + "," + start_y + "," + end_x + "," + end_y + "," + lineWidth + "\r\n";
        Log.i("yxz", ret);
        return ret;
    }

    //标签打印空心圆指令
    public static String label_put_circleTSPL(int start_x, int start_y, int diameter, int thickness) {
        String retr = "CIRCLE " + start_x + "," + start_y + "," + diameter + "," + thickness + "\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签打印文字指令
    public static String label_put_textTSPL(int start_x, int start_y, boolean is_simplified_chinese,
                                               int x_multiplication, int y_multiplication,
                                               PrinterConstants.PRotate rotation, String content) {
        // Rotations 90, 180 and 270 follow the matching enum value; Rotate_0, null and anything
        // else give 0.
        int rot = 0;
        String dir = "TEXT ";
        String font_name = "\"TST24.BF2\"";
        if (rotation == PrinterConstants.PRotate.Rotate_90) {
            rot = 90;
        } else if (rotation == PrinterConstants.PRotate.Rotate_180) {
            rot = 180;
        } else if (rotation == PrinterConstants.PRotate.Rotate_270) {
            rot = 270;
        }

        // is_simplified_chinese switches the font file name, and content is placed between double
        // quotes unchanged.
        if (is_simplified_chinese) {
            font_name = "\"TSS24.BF2\"";
        }
        String retr = dir + start_x + "," + start_y + "," + font_name + "," + rot + "," + x_multiplication + "," + y_multiplication + ",\"" + content + "\"" + "\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签打印条形码指令
    public static String label_put_drawBarcodeTSPL(int start_x, int start_y, String codeType, int height,
                                                      int readable, int rotation, int narrow, int wide, String content) {
        // narrow is clamped to 1..3 and wide to 1..7, so narrow 0 becomes 1 and wide 9 becomes 7;
        // every other field passes through unchecked.
        if (narrow < 1) narrow = 1; else if (narrow > 3) narrow = 3;
        if (wide < 1) wide = 1; else if (wide > 7) wide = 7;
        String retr = "BARCODE " + start_x + "," + start_y + ",\"" + codeType + "\"," + height +
                "," + readable + "," + rotation + "," + narrow + "," + wide +
                ",\"" + content + "\"\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签打印QR二维码指令
    public static String label_put_drawQrcodeTSPL(int start_x, int start_y, String error_correction_level,
                                                     int cell_width, int rotation, String content) {
        // The mode field is fixed at A, and error_correction_level is inserted bare, not quoted.
        String retr = "QRCODE " + start_x + "," + start_y + "," + error_correction_level + "," +  cell_width +
                ",A," + rotation + ",\"" + content + "\"\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签打印DataMatrix二维码指令
    public static String label_put_drawDataMatrixTSPL(int start_x, int start_y, int width, int height,  String content) {
        String retr = "DMATRIX " + start_x + "," + start_y + "," + width + "," +  height +
                ",\"" + content + "\"\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签打印PDF417二维码指令
    public static String label_put_drawPDF417TSPL(int start_x, int start_y, int width, int height,
                                                     PrinterConstants.PRotate rotation, String content) {
        // Same rotation-to-degrees mapping as label_put_textTSPL, with 0 for anything unmatched.
        int rot = 0;
        if (rotation == PrinterConstants.PRotate.Rotate_90) {
            rot = 90;
        } else if (rotation == PrinterConstants.PRotate.Rotate_180) {
            rot = 180;
        } else if (rotation == PrinterConstants.PRotate.Rotate_270) {
            rot = 270;
        }
        String retr = "PDF417 " + start_x + "," + start_y + "," + width + "," + height + "," +
                rot + ",\"" + content + "\"\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签模式开始打印图片的指令
    public static String label_put_drawGraphicTSPL(int start_x, int start_y, int bmp_size_x,
                                                      int bmp_size_y , int mode) {
        // Leaves the command open: the string ends with a comma and no CRLF, so whatever is sent
        // next continues the same command.
        String retr = "BITMAP " + start_x + "," + start_y + "," + bmp_size_x +
                "," + bmp_size_y + "," + mode + "," ;
        Log.i("yxz", retr);
        return retr;
    }

    //标签打印机打印指令
    public static String label_printTSPL(int numbers, int mCopys) {
        String retr = "PRINT " + numbers + "," + mCopys + "\r\n";
        Log.i("yxz", retr);
        return retr;
    }

    //标签反白区域指令
    public static String label_reverseTL(int start_x, int start_y, int end_x, int end_y) {
        // The only builder here that returns its line without logging it.
        return "REVERSE " + start_x + "," + start_y + "," + end_x + "," + end_y + "\r\n";
    }

    public static byte[] readFromRaw(Context mContext) {
        return null;
    }


    /**
     * Packs bmp_size_y rows of bmp_size_x bytes each, reading pixels x*8 to x*8+7 for byte x. The
     * bitmap must therefore be at least bmp_size_x*8 wide and bmp_size_y tall, or getPixel throws.
     * Bits follow bmp2str (pixel -1 gives 0, any other gives 1, leftmost in bit 7), and the hex
     * dump and length are logged before the array is returned.
     */
    public static byte[] bitmap2PrinterBytes(Bitmap bmp, int bmp_size_x, int bmp_size_y, int left) {
        StringBuffer sb = new StringBuffer("");
        // Holds every row back to back: 4 bytes by 3 rows gives 12.
        byte imgbuf[] = new byte[bmp_size_x * bmp_size_y];
        byte bitbuf[] = new byte[bmp_size_x];
        int p[] = new int[8];//比如：11110000，指代高四位是黑点数据，低四位是白点数据
        int s = 0;
        int x = 0;

        int m=0;
        int y=0;
        for(y=0; y < bmp_size_y; y++){//纵向判断像素是否有点数据
            for(x = 0; x < bmp_size_x; x++){
                for(m = 0; m < 8; m++){
                    if(bmp.getPixel((x * 8) + m,y) == -1){
                        p[m] = 0;
                    }else{
                        p[m] = 1;
                    }
                }
                bitbuf[x] = (byte)( p[0] * 128 + p[1] * 64 + p[2] * 32 + p[3] * 16+
                        p[4] * 8 +  + p[5] * 4 + p[6] * 2 + p[7]);
            }
            // Copies the finished row into imgbuf at the running offset s, which ends at
            // bmp_size_x*bmp_size_y.
            for(x = 0; x < bmp_size_x; x++){
                imgbuf[s] = bitbuf[x];
                sb.append(imgbuf[s]);
                s++;
            }
        }
        Log.i("yxz", Utils.bytesToHexString(imgbuf, imgbuf.length));
        Log.i("yxz", "imgbuf的长度为：----------------------------" + imgbuf.length);
        return imgbuf;
    }

    /**
     * Holds the font number and size pair chosen by getFontAndSize; both stay 0 until that call.
     */
    public static class FontSize{
        public int font;
        public int size;

        public void getFontAndSize(PrinterConstants.LableFontSize lableFontSize) {
            // Size_16 and Size_32 map to the same 24/0 pair, and any unmatched value falls to the
            // default 24/0.
            switch (lableFontSize){
                case Size_16:
                    font = 24;
                    size = 0;
                    break;
                case Size_24:
                    font = 55;
                    size = 0;
                    break;
                case Size_32:
                    font = 24;
                    size = 0;
                    break;
                case Size_48:
                    font = 55;
                    size = 11;
                    break;
                case Size_64:
                    font = 24;
                    size = 11;
                    break;
                case Size_72:
                    font = 55;
                    size = 33;
                    break;
                case Size_96:
                    font = 24;
                    size = 22;
                    break;
                default:
                    font = 24;
                    size = 0;
            }
        }

        public int getSize() {
            return size;
        }

        public int getFont() {
            return font;
        }
    }

    /**
     * Same packing as bitmap2PrinterBytes, but each row is width/8 bytes taken from the bitmap
     * itself, so the trailing width%8 pixels are dropped. Width 30 gives 3 bytes per row and
     * ignores pixels 24–29.
     */
    public static byte[] bitmap2PrinterBytesTL(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        byte imgbuf[] = new byte[(width / 8) * height];
        byte bitbuf[] = new byte[ (width / 8)];
        int p[] = new int[8];//比如：11110000，指代高四位是黑点数据，低四位是白点数据
        int s = 0;
        int x = 0;

        int m=0;
        int y=0;
        for(y=0; y < height; y++){//纵向判断像素是否有点数据
            for(x = 0; x < width / 8; x++){
                for(m = 0; m < 8; m++){
                    if(bitmap.getPixel((x * 8) + m,y) == -1){
                        p[m] = 0;
                    }else{
                        p[m] = 1;
                    }
                }
                bitbuf[x] = (byte)( p[0] * 128 + p[1] * 64 + p[2] * 32 + p[3] * 16+
                        p[4] * 8 +  + p[5] * 4 + p[6] * 2 + p[7]);
            }
            for(x = 0; x < width / 8; x++){
                imgbuf[s] = bitbuf[x];
                s++;
            }
        }
        return imgbuf;
    }

    // 白色像素置1，其余置0
    public static String bmp2strTL(Bitmap bmp) {
        // Same layout as bmp2str with the bit sense inverted: a pixel equal to -1 gives 1 and any
        // other gives 0, so a row of 8 white pixels encodes as FF instead of 00.
        String ret = "";
        for (int i = 0; i < bmp.getHeight(); i++) {
            int k = bmp.getWidth() % 8;
            int tmp = 0;
            for (tmp = 0; tmp < bmp.getWidth() - k; tmp += 8) {
                int num = 0;
                num = ((bmp.getPixel(tmp + 0, i) == -1) ? 1 : 0) * 128
                        + ((bmp.getPixel(tmp + 1, i) == -1) ? 1 : 0) * 64
                        + ((bmp.getPixel(tmp + 2, i) == -1) ? 1 : 0) * 32
                        + ((bmp.getPixel(tmp + 3, i) == -1) ? 1 : 0) * 16
                        + ((bmp.getPixel(tmp + 4, i) == -1) ? 1 : 0) * 8
                        + ((bmp.getPixel(tmp + 5, i) == -1) ? 1 : 0) * 4
                        + ((bmp.getPixel(tmp + 6, i) == -1) ? 1 : 0) * 2
                        + ((bmp.getPixel(tmp + 7, i) == -1) ? 1 : 0) * 1;
                byte ret1 = (byte) num;
                ret += int2StringTL(ret1);
            }
            if (k > 0) {
                int tmp1 = 0;
                // Remainder pixels are placed as in bmp2str, rightmost into bit 7, but a bit is
                // set only for pixels equal to -1.
                for (int m = 0; m < k; m++) {
                    tmp1 += (bmp.getPixel(bmp.getWidth() - 1 - m, i) == -1
                            ? (Math.pow(2, 8 - 1 - m)) : 0);

                }
                byte ret1 = (byte) tmp1;
                ret += int2StringTL(ret1);

            }
        }
        return ret;
    }

    public static String int2StringTL(byte num) {
        // Same nibble-to-hex conversion as int2String: 0x0F gives "0F".
        byte b1 = (byte) ((num & 0xf0) >> 4);//仅保留高四位后，按4位右移
        byte b2 = (byte) (num & 0x0f);//仅保留低四位
        //数字0到9的转换
        if (b1 >= 0 && b1 <= 9)
            b1 = (byte) (b1 | 0x30);
        //A到F的转换
        if (b1 >= 10 && b1 <= 15)
            b1 = (byte) (b1 + 0x41 - 10);
        //同样处理低四位
        if (b2 >= 0 && b2 <= 9)
            b2 = (byte) (b2 | 0x30);
        if (b2 >= 10 && b2 <= 15)
            b2 = (byte) (b2 + 0x41 - 10);
        byte[] bb = new byte[]{b1, b2};
        String retStr = "";
        try {
            retStr = new String(bb, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retStr;

    }

}
