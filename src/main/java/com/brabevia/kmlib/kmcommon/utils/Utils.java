/*
 * Turns Android bitmaps into ESC/POS byte commands and wraps label text into lines. toRows packs
 * each bitmap into 1-bit rows, either by testing every pixel against g_threshHold or by
 * Floyd-Steinberg dithering. The raster methods always start with an alignment command, then send
 * the rows as one GS v 0 block or, in compressed form, as raster blocks separated by ESC J feeds
 * for blank stretches. The dot-matrix path builds ESC * column bands directly from pixels instead.
 * dealContent and dealContentTL only pick a dot size and share splitLines for wrapping.
 */
package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.brabevia.kmlib.renvivelSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PAlign;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 打印公共工具：图片旋转、灰度、单位换算、图片转打印指令 (ESC/POS)、文本分行
 */
public class Utils {
    /** 黑白分界值：灰度小于等于它的点打印为黑点 */
    public static int g_threshHold = 0xc0;
    /** 最近一次的错误信息 */
    public static String g_error = "";

    //旋转图片  degrees--角度；总是返回新的图片
    public static Bitmap bmpRotate(Bitmap bmp, int degrees) {
        // A zero multiple of 360 still returns a mutable copy, so callers can always recycle or
        // edit the result without touching the source.
        if (bmp == null)
            return null;
        if (degrees % 360 == 0)
            return bmp.copy(Bitmap.Config.ARGB_8888, true);
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bmp.getWidth() / 2.0f, bmp.getHeight() / 2.0f);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    //毫米转为点 (203 dpi)
    public static float MM2Px(float mm) {
        // 203 dots per inch divided by 25.4 mm per inch; 10 mm gives 79.92 dots.
        return mm * 203 / 25.4f;
    }

    public static int toGray(int r, int g, int b) {
        // The weights add up to 1000, so white (255,255,255) maps to 255. Integer division
        // truncates, so pure red gives 76245 / 1000 = 76.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    private static boolean isBlack(int color) {
        // A fully transparent pixel is always white, whatever its RGB values, so transparent
        // backgrounds print blank.
        if (Color.alpha(color) == 0)
            return false;
        return toGray(Color.red(color), Color.green(color), Color.blue(color)) <= g_threshHold;
    }

    public static String bytesToHexString(byte[] src, int len) {
        StringBuilder sb = new StringBuilder();
        if (src == null)
            return "";
        // A null array gives an empty string, and len is capped at the array length.
        for (int i = 0; i < len && i < src.length; i++) {
            // Masking with 0xFF keeps negative bytes from widening, so -1 gives ff and 10 gives 0a
            // after zero padding.
            String hv = Integer.toHexString(src[i] & 0xFF);
            if (hv.length() < 2)
                sb.append(0);
            sb.append(hv);
        }
        return sb.toString();
    }

    //每行的点阵，按位从高到低，1为黑点
    private static byte[][] toRows(Bitmap bitmap, boolean dither) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Rounds the width up to whole bytes; a width of 10 needs 2 bytes, and its last 6 bits
        // stay 0 (white).
        int nbyte = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[][] rows = new byte[h][nbyte];
        if (!dither) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (isBlack(pixels[y * w + x]))
                        rows[y][x / 8] |= (byte) (0x80 >> (x % 8));
            return rows;
        }
        // Floyd-Steinberg 误差扩散
        int[] gray = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Transparent pixels count as gray 255, matching the white result of the threshold
            // path.
            gray[i] = Color.alpha(c) == 0 ? 255 : toGray(Color.red(c), Color.green(c), Color.blue(c));
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int old = gray[y * w + x];
                // Dithering always splits at 128 and ignores g_threshHold. Gray values can drift
                // outside 0..255 from the spread error, but they are only compared against 128.
                int nv = old < 128 ? 0 : 255;
                int err = old - nv;
                if (nv == 0)
                    rows[y][x / 8] |= (byte) (0x80 >> (x % 8));
                // The error is spread 7/16 to the right, 3/16 down-left, 5/16 down and 1/16
                // down-right. For old = 100 the pixel turns black with err 100, and the right
                // neighbour gains 700 / 16 = 43. Integer division drops the remainders.
                if (x + 1 < w) gray[y * w + x + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) gray[(y + 1) * w + x - 1] += err * 3 / 16;
                    gray[(y + 1) * w + x] += err * 5 / 16;
                    if (x + 1 < w) gray[(y + 1) * w + x + 1] += err / 16;
                }
            }
        }
        return rows;
    }

    //对齐方式：ESC a n；自定义位置时 GS L 左边距
    private static void writeAlign(ByteArrayOutputStream out, PAlign alignType, int left) {
        // NONE or null sends alignment 0, then GS L with the left margin as little-endian bytes;
        // left = 300 gives 0x2C, 0x01.
        if (alignType == PAlign.NONE || alignType == null) {
            out.write(0x1B); out.write(0x61); out.write(0);
            out.write(0x1D); out.write(0x4C); out.write(left & 0xFF); out.write((left >> 8) & 0xFF);
        } else {
            // The printer's n value is the enum ordinal, so PAlign's declaration order decides the
            // alignment sent.
            out.write(0x1B); out.write(0x61); out.write(alignType.ordinal());
        }
    }

    //光栅位图：GS v 0 m xL xH yL yH d1...dk
    private static void writeRaster(ByteArrayOutputStream out, byte[][] rows, int from, int to) {
        // Assumes every row has the same byte length, as toRows guarantees; to is exclusive, and
        // the row count goes out as two little-endian bytes.
        int nbyte = rows.length == 0 ? 0 : rows[0].length;
        int n = to - from;
        out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0);
        out.write(nbyte & 0xFF); out.write((nbyte >> 8) & 0xFF);
        out.write(n & 0xFF); out.write((n >> 8) & 0xFF);
        for (int y = from; y < to; y++)
            out.write(rows[y], 0, nbyte);
    }

    private static boolean isBlank(byte[] row) {
        for (byte b : row)
            if (b != 0) return false;
        return true;
    }

    //空白行合并为走纸 (ESC J n)，其余按光栅位图发送
    private static void writeCompressed(ByteArrayOutputStream out, byte[][] rows) {
        int y = 0;
        while (y < rows.length) {
            int start = y;
            if (isBlank(rows[y])) {
                while (y < rows.length && isBlank(rows[y]) && y - start < 255) y++;
                out.write(0x1B); out.write(0x4A); out.write(y - start);
            } else {
                while (y < rows.length && !isBlank(rows[y])) y++;
                // Each run of non-blank rows becomes its own raster block with its own header.
                writeRaster(out, rows, start, y);
            }
        }
    }

    public static byte[] bitmap2PrinterBytes(Bitmap bitmap, PAlign alignType, int left) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAlign(out, alignType, left);
        byte[][] rows = toRows(bitmap, false);
        // Sends the whole image, blank rows included, as one raster block after the alignment
        // command.
        writeRaster(out, rows, 0, rows.length);
        return out.toByteArray();
    }

    public static byte[] compressBitmap2PrinterBytes(Bitmap bitmap, PAlign alignType, int left) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAlign(out, alignType, left);
        writeCompressed(out, toRows(bitmap, false));
        return out.toByteArray();
    }

    //彩色图片抖动为黑白后转为打印指令
    public static byte[] convertGreyImg(Bitmap bitmap, PAlign alignType, int left, boolean compressed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAlign(out, alignType, left);
        // Dithering spreads gray tones into dot patterns instead of cutting them off at a fixed
        // threshold.
        byte[][] rows = toRows(bitmap, true);
        if (compressed)
            writeCompressed(out, rows);
        else
            writeRaster(out, rows, 0, rows.length);
        return out.toByteArray();
    }

    /**
     * 针式位图 ESC * m nL nH：m 为 0/1 时每条 8 点高，32/33 时 24 点高 (其它值按 0)；
     * pointNum 为左边留白的点数。每条后 ESC J 走纸一条的高度。
     */
    public static byte[] bitmap2PrinterBytes_stylus(Bitmap bitmap, int multiple, int pointNum) {
        // Only 1, 32 and 33 pass through and any other value becomes 0, so 2 is sent as 0 with
        // 8-dot bands.
        int m = (multiple == 1 || multiple == 32 || multiple == 33) ? multiple : 0;
        int band = m >= 32 ? 24 : 8;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The first pointNum columns are always white (x < 0); the column count is sent as two
        // little-endian bytes.
        int cols = w + pointNum;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int top = 0; top < h; top += band) {
            out.write(0x1B); out.write(0x2A); out.write(m);
            out.write(cols & 0xFF); out.write((cols >> 8) & 0xFF);
            for (int c = 0; c < cols; c++) {
                // Each column sends band / 8 bytes, top byte first, with bit 7 the topmost dot.
                // Rows past the bitmap bottom print white, so a height of 30 with 24-dot bands
                // sends two bands, and the second has 18 blank rows.
                for (int k = 0; k < band / 8; k++) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = c - pointNum;
                        int y = top + k * 8 + bit;
                        if (x >= 0 && y < h && isBlack(pixels[y * w + x]))
                            b |= 0x80 >> bit;
                    }
                    out.write(b);
                }
            }
            // Feeds the paper exactly one band height, so the next band prints directly below.
            out.write(0x1B); out.write(0x4A); out.write(band);
        }
        return out.toByteArray();
    }

    //文字字号对应的点数
    private static int fontRealSize(LableFontSize fontSize) {
        // Case n is the n-th size of LableFontSize: case 1 is Size_16.
        switch (fontSize.ordinal() + 1) {
            // Any size past the seventh constant falls back to 24 dots; a null fontSize throws
            // NullPointerException on ordinal().
            case 1: return 16;
            case 2: return 24;
            case 3: return 32;
            case 4: return 48;
            case 5: return 64;
            case 6: return 72;
            case 7: return 96;
            default: return 24;
        }
    }

    /**
     * 把文本按区域宽度分行，行数以区域高度为限。
     * 返回 行号 -> {该行宽度(点), 该行文字}；中文按整字宽、其它按半字宽计算。
     */
    public static Map<Integer, String[]> dealContent(String text, int areaWidth, int areaHeight, LableFontSize fontSize) {
        return splitLines(text, areaWidth, areaHeight, fontRealSize(fontSize));
    }

    //标签 (TSPL) 文字：基本字高 24 点，乘以放大倍数
    public static Map<Integer, String[]> dealContentTL(String text, int areaWidth, int areaHeight, int multiple) {
        // A multiple below 1 is treated as 1; a multiple of 3 gives 72-dot characters.
        return splitLines(text, areaWidth, areaHeight, 24 * Math.max(1, multiple));
    }

    private static Map<Integer, String[]> splitLines(String text, int areaWidth, int areaHeight, int size) {
        Map<Integer, String[]> map = new HashMap<Integer, String[]>();
        if (text == null)
            return map;
        // Non-Chinese characters take half the size, with at least 1 dot, so a size of 1 cannot
        // give zero-width characters.
        int half = Math.max(1, size / 2);
        int line = 0;
        int pos = 0;
        int used = 0;
        // A new line is started only while a full line height still fits, so text past the area
        // height is dropped. With size 24 and areaHeight 50, at most 2 lines are produced.
        while (pos < text.length() && used + size <= areaHeight) {
            int width = 0;
            int end = pos;
            while (end < text.length()) {
                int cw = isChinese(text.charAt(end)) ? size : half;
                if (width + cw > areaWidth && end > pos)
                    break;
                width += cw;
                end++;
            }
            // Keys run from 0 upward without gaps, and the width is stored as a decimal string in
            // slot 0. A null text gives an empty map.
            map.put(line++, new String[]{String.valueOf(width), text.substring(pos, end)});
            pos = end;
            used += size;
        }
        return map;
    }

    // 判断是否是中文(含全角标点)
    private static boolean isChinese(char c) {
        // Characters in any of these blocks are measured at full size in splitLines, and
        // everything else at half size.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
