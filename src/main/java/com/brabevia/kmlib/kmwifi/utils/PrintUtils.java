/*
 * Builds the black-on-white bitmaps a label is drawn from. Barcodes and QR codes pass through
 * encode() to a ZXing BitMatrix and then through matrixToBitmap() to pixels. Text and lines are
 * painted straight onto a new canvas, and rotateBitmap() turns a finished bitmap. Each public
 * method returns a new bitmap and keeps no state between calls.
 */
package com.brabevia.kmlib.kmwifi.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * 绘图工具：生成条码、二维码、文字、线条的位图 (单位像素)
 */
public class PrintUtils {

    /** 顺时针旋转位图，返回新位图 (打印线程使用，画布可继续作下一张) */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Multiples of 360, including 0 and -360, return an immutable copy rather than the same
        // object, so the caller still gets a separate bitmap.
        if (degrees % 360 == 0) {
            return bitmap.copy(bitmap.getConfig(), false);
        }
        Matrix matrix = new Matrix();
        // The rotated bitmap takes the size of the turned bounds, so 90 degrees makes a 200x100
        // source 100x200; filtering smooths angles that are not right angles.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 一维条码，textHeight 为条码下方文字的高度 (0 不显示文字) */
    public static Bitmap draw1DBarCode(String contents, BarcodeFormat format, int width, int height, int textHeight) {
        // Kept at least 1 so the encoder gets a positive height even when textHeight is as large
        // as height; height 100 with textHeight 20 gives 80 pixels of bars over a 20-pixel text
        // strip.
        int codeHeight = Math.max(1, height - textHeight);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        // The bars are drawn from the top-left corner, and anything beyond the bitmap's edge is
        // clipped.
        canvas.drawBitmap(matrixToBitmap(encode(contents, format, width, codeHeight)), 0, 0, null);
        if (textHeight > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(textHeight);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits one descent above the bottom so descenders stay inside the bitmap;
            // CENTER alignment makes x the middle of the text.
            canvas.drawText(contents, width / 2f, height - paint.descent(), paint);
        }
        return bmp;
    }

    /** 二维码 */
    public static Bitmap draw2DQRCode(String contents, int width, int height) {
        return matrixToBitmap(encode(contents, BarcodeFormat.QR_CODE, width, height));
    }

    /** 文字，自动换行；fontStyle 为字体样式 (Typeface.NORMAL/BOLD/ITALIC/BOLD_ITALIC) */
    public static Bitmap drawText(String text, int width, int height, int size, int fontStyle) {
        // Height is raised to 1 because createBitmap rejects zero; text that wraps past the height
        // is clipped.
        Bitmap bmp = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.defaultFromStyle(fontStyle));
        // Lines wrap at the bitmap width, with normal line spacing and no extra top or bottom
        // padding.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        layout.draw(new Canvas(bmp));
        return bmp;
    }

    /** 从左上到右下的线条，scaler 为线宽 */
    public static Bitmap drawLine(int width, int height, int scaler) {
        // The bitmap is enlarged to at least the stroke width, so width 300, height 0 and scaler 4
        // give a 300x4 bitmap with a horizontal line from (2,2) to (298,2).
        int w = Math.max(width, scaler);
        int h = Math.max(height, scaler);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Unlike the other drawings, the background is left transparent, so only the stroke covers
        // what the line is laid over.
        bmp.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(scaler);
        // Both ends are inset by half the stroke, because the stroke spreads half its width to
        // each side of the path and would otherwise be cut at the edges.
        float half = scaler / 2f;
        new Canvas(bmp).drawLine(half, half, w - half, h - half, paint);
        return bmp;
    }

    /**
     * MARGIN 0 removes the quiet zone, so the code fills the requested size; a WriterException
     * becomes an unchecked IllegalArgumentException, so callers need not declare it.
     */
    private static BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            return new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Rows are stored one after another at index y*w+x, so with w=3 the module at (1,2) lands at
     * index 7; set modules become black and all others white.
     */
    private static Bitmap matrixToBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
