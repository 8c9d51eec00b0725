/*
 * Renders a one-dimensional barcode element onto a label canvas. drawPreView picks the data, maps
 * barcodeType to a ZXing format and asks create1DImage for the bars. EAN-13 bars come from the
 * EAN13 helper; Code 128 and Code 39 bars come from a ZXing BitMatrix that updateBit crops to its
 * set bits and toBufferedImage turns into pixels. When textPlace is 0 or 1, AppendText lays the
 * bars on a fresh bitmap with the data text below or above them, and the result is optionally
 * rotated and then scaled into the element's box.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class Element1DCode extends ElementFont {

    /**
     * Only 0 (text under the bars) and 1 (text over the bars) make drawPreView add text; the
     * default of -1 leaves the barcode bare.
     */
    @LabelAnnotation(name = "textPlace", type = "Integer")
    public int textPlace = -1;
    @LabelAnnotation(name = "textCellSpace", type = "Integer")
    public int textCellSpace;
    @LabelAnnotation(name = "linew", type = "Integer")
    public int linew;
    @LabelAnnotation(name = "blankSpaceWidth", type = "Float")
    public float blankSpaceWidth;
    @LabelAnnotation(name = "barcodeType", type = "Integer")
    public int barcodeType = 0;
    /**
     * 中间变量
     */
    public int useWidth;
    public int space = Dimension.mm2px(0.5f);

    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {
        String data1d = "";
        // Data precedence: a non-empty web argument wins; otherwise _content is converted with the
        // ISO-8859-1 charset name. With neither, nothing is drawn.
        if (web != null && !"".equals(web)) {
            data1d = web;
        } else if (_content != null && !_content.equals("")) {
            data1d = StringConvert.byteStringToString(_content, "ISO-8859-1");
        } else {
            return;
        }

        //字体设置 start
        int w = Dimension.mm2px(tempWidth);
        int h = Dimension.mm2px(tempHeight);
        int left = Dimension.mm2px(RectLabelLeft);
        int top = Dimension.mm2px(RectLabelTop);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        Typeface typeface = Typeface.DEFAULT;
        textPaint.setTypeface(typeface);
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(fontBlod != 0);
        // 设置水平错切值即字体的倾斜度可以用来实现伪斜体效果
        textPaint.setTextSkewX(fontItalic == 0 ? 0.0f : -0.5f);
        textPaint.setUnderlineText(fontUnderline != 0);// 下划线

        // No text size is set on this paint, so these metrics, and the text height taken from
        // them, come from the paint's default size.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        //字体设置 end

        //条形码设置 start
        BarcodeFormat type = BarcodeFormat.CODE_128;
        switch (barcodeType) {
            case 1:
                type = BarcodeFormat.CODE_39;
                break;
            case 7:
                type = BarcodeFormat.EAN_13;
                // EAN-13 replaces the measured height with a fixed 20, which create1DImage then
                // passes to EAN13.setData as the text size.
                fontHeight = 20;
                break;
            default:
                type = BarcodeFormat.CODE_128;
        }
        Bitmap b = create1DImage(data1d, w, h, (int) fontHeight, type);
        // create1DImage returns null when ZXing encoding throws or the format is not one it
        // handles, so the element is then skipped rather than drawn.
        if (b == null)
            return;
        if (textPlace == 0 || textPlace == 1) {
            Bitmap composed = AppendText(b, data1d, textPaint);
            // AppendText copies the bars into a new bitmap, so the old one can be recycled
            // straight away.
            b.recycle();
            b = composed;
        }

        if (rate != 0) {
            b = rotateBmp(rate, b);
        }
        //条形码设置 end

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect srcR = new Rect(0, 0, b.getWidth(), b.getHeight());
        // The final bitmap, rotated or not, is stretched to fill the w by h box at left, top.
        Rect desF = new Rect(left, top, left + w, top + h);
        canvas.drawBitmap(b, srcR, desF, paint);
        if (!b.isRecycled())
            b.recycle();

    }

    /**
     * 在条形码上添加文字
     *
     * @param barcode
     * @param str
     * @param textPaint
     */
    Bitmap AppendText(Bitmap barcode, String str, Paint textPaint) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        float textWidth = textPaint.measureText(str);
        Bitmap b = Bitmap.createBitmap(Dimension.mm2px(tempWidth), Dimension.mm2px(tempHeight),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(b);
        // Centres the text horizontally: a bitmap width of 300 and a text width of 100 give x = 100.
        float textX = (b.getWidth() - textWidth) / 2.0f;
        // With a 200 px bitmap and a 20 px text height, the bars fill rows 0 to 180 and the text
        // baseline sits 0.2 mm above the bottom edge.
        if (textPlace == 0) {
            Rect srcR = new Rect(0, 0, barcode.getWidth(), barcode.getHeight());
            RectF desF = new RectF(0, 0, b.getWidth(), b.getHeight() - fontHeight);
            canvas.drawBitmap(barcode, srcR, desF, null);
            canvas.drawText(str, textX, desF.height() + fontHeight
                    - Dimension.mm2px(0.2f), textPaint);
        } else if (textPlace == 1) {
            // Here the bars start 0.2 mm above the text height and run to the bottom edge, while
            // the baseline sits at half the text height plus 0.2 mm, so the text line lies above
            // the bars.
            Rect srcR = new Rect(0, 0, barcode.getWidth(), barcode.getHeight());
            RectF desF = new RectF(0, 0 + fontHeight - Dimension.mm2px(0.2f),
                    b.getWidth(), b.getHeight());
            canvas.drawBitmap(barcode, srcR, desF, null);
            canvas.drawText(str, textX, 0 + fontHeight / 2
                    + Dimension.mm2px(0.2f), textPaint);
        } else {
            // drawPreView calls AppendText only with textPlace 0 or 1. Any other value scales the
            // bars into the top area and draws no text.
            Rect srcR = new Rect(0, 0, barcode.getWidth(), barcode.getHeight());
            RectF desF = new RectF(0, 0, b.getWidth(), b.getHeight() - fontHeight);
            canvas.drawBitmap(barcode, srcR, desF, null);
        }
        return b;
    }

    /**
     * 创建1D码
     *
     * @param contents
     * @param width
     * @param height
     * @param textSize
     * @param type
     * @return
     */
    public Bitmap create1DImage(String contents, int width, int height, int textSize, BarcodeFormat type) {
        String format = "utf-8";
        Bitmap bitmap = null;

        // Only the text before the first newline is encoded as the barcode. The second line, if
        // any, goes to EAN13.setData as extra text, and any later lines are dropped.
        if (type == BarcodeFormat.EAN_13) {
            EAN13 ean13 = new EAN13();
            String barcode = contents;
            String dataext = "";
            if (contents.contains("\n")) {
                String[] ss = contents.split("\n");
                barcode = ss[0];
                dataext = ss.length > 1 ? ss[1] : "";
            }
            ean13.setData(barcode, dataext, textSize);
            bitmap = ean13.getBitmap(width, height);

        } else if (type == BarcodeFormat.CODE_128 || type == BarcodeFormat.CODE_39) {
            // Bar height is the requested height less the text size, floored at 50, and width is
            // floored at 200. With height 60 and text size 20, the bars get 50 rather than 40.
            int barHeight = height - textSize;

            if (width < 200)
                width = 200;
            try {
                if (barHeight < 50)
                    barHeight = 50;
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                hints.put(EncodeHintType.CHARACTER_SET, format);
                MultiFormatWriter writer = new MultiFormatWriter();
                BitMatrix bitMatrix = writer.encode(contents, type, width,
                        barHeight, hints);

                bitMatrix = updateBit(bitMatrix, 0);
                bitmap = toBufferedImage(bitMatrix);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 将bitmatrix转换成bitmap
     *
     * @param matrix
     * @return
     */
    private Bitmap toBufferedImage(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_4444);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK
                        : 0xFFFFFF);
            }
        }
        return image;
    }

    /**
     * 更新矩阵
     *
     * @param borderWidth
     * @return
     */
    private BitMatrix updateBit(BitMatrix matrix, int borderWidth) {
        // Crops the matrix to the bounding box of its set bits, plus borderWidth on every side.
        // With borderWidth 0 and an enclosing rectangle of {10, 0, 180, 50}, the result is 180 by
        // 50 and cell (i, j) copies source cell (i + 10, j).
        int tempM = borderWidth * 2;
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + tempM;
        int resHeight = rec[3] + tempM;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight); // 按照自定义边框生成新的BitMatrix
        resMatrix.clear();
        for (int i = borderWidth; i < resWidth - borderWidth; i++) { // 循环，将条码图案绘制到新的bitMatrix中
            for (int j = borderWidth; j < resHeight - borderWidth; j++) {
                if (matrix.get(i - borderWidth + rec[0], j - borderWidth + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }
}
