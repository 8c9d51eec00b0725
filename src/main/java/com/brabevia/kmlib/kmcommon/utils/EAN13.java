/*
 * Draws an EAN-13 barcode into a bitmap of any requested size. setData stores the number, an
 * optional caption and a text height, and getBitmap uses them later. getBitmap asks ZXing for the
 * bar pattern and stretches its columns across the full width. The caption goes in a band of text
 * height at the top, and the 13 digits go in a band of the same height at the bottom. Both bands
 * are dropped when the height is too small for them.
 */
package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

/**
 * EAN13 条码图片：条码下方是号码，附加文字 (前缀) 在条码上方
 */
public class EAN13 {
    private String m_code = "";
    private String m_ext = "";
    /**
     * Used both as the height in pixels of each text band and as the paint text size, so the bands
     * and the glyphs scale together.
     */
    private int m_textSize = 3;

    /**
     * @param code     12或13位号码 (12位时自动加校验位)
     * @param ext      附加文字，可为空
     * @param textSize 文字高度 (像素)
     */
    public void setData(String code, String ext, int textSize) {
        // Null becomes an empty string and surrounding whitespace is trimmed before the code
        // reaches the encoder.
        m_code = code == null ? "" : code.trim();
        m_ext = ext == null ? "" : ext;
        m_textSize = textSize;
    }

    /**
     * 生成 width x height 的条码图片；号码不是EAN13号码时返回null
     */
    public Bitmap getBitmap(int width, int height) {
        if (width <= 0 || height <= 0)
            return null;
        BitMatrix matrix;
        try {
            // Any exception from the encoder is logged and turns into a null bitmap, so callers
            // must check for null.
            matrix = new EAN13Writer().encode(m_code, BarcodeFormat.EAN_13, 0, 0);
        } catch (Exception e) {
            XLog.e("EAN13", "encode failed: " + e.getMessage());
            return null;
        }
        // This only builds the printed text; with 12 digits the computed check digit is appended
        // so the label always shows 13.
        String digits = m_code.length() == 12 ? m_code + checkDigit(m_code) : m_code;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setTextSize(m_textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // Example: height 100 and textSize 20 with a caption gives bars from 20 to 80. If textSize
        // is 60 instead, barBottom 40 is not above top 60, so the bars run from 60 to 100 and no
        // digits are drawn.
        int top = m_ext.length() > 0 ? m_textSize : 0;
        int barBottom = height - m_textSize;
        if (barBottom <= top)
            barBottom = height;
        int modules = matrix.getWidth();
        // The module width is fractional, so every matrix column is stretched evenly; a 100-column
        // matrix in 300 pixels gives columns 3.0 wide.
        float mw = width / (float) modules;
        for (int x = 0; x < modules; x++) {
            if (matrix.get(x, 0))
                canvas.drawRect(x * mw, top, (x + 1) * mw, barBottom, paint);
        }
        if (m_ext.length() > 0)
            canvas.drawText(m_ext, width / 2f, m_textSize - paint.descent(), paint);
        if (barBottom < height)
            canvas.drawText(digits, width / 2f, height - paint.descent(), paint);
        return bmp;
    }

    /**
     * Digits at even index weigh 1 and those at odd index weigh 3. For 123456789012 the sum is 26
     * + 66 = 92, giving (10 - 2) % 10 = 8. The outer % 10 turns a sum ending in 0 into check digit
     * 0 instead of 10.
     */
    private static int checkDigit(String code12) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int d = code12.charAt(i) - '0';
            sum += (i % 2 == 0) ? d : d * 3;
        }
        return (10 - sum % 10) % 10;
    }
}
