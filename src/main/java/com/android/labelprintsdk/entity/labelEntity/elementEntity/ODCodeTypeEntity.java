/*
 * Renders a Code 128 barcode element with optional readable text. drawPreView falls back to
 * _content converted with ISO-8859-1, and getOneDeCode splits the box into a bar area and a text
 * strip. getPixels encodes the bars through ZXing into ARGB pixels, and getText draws the
 * characters that fit. getText stores its drawn width in the useWidth field, which getOneDeCode
 * reads right afterwards to centre the text, so getText must run first.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Hashtable;

public class ODCodeTypeEntity extends BaseTypeEntity {

    @LabelAnnotation(name = "textCellSpace", type = "Integer")
    public int textCellSpace;//字符间距

    @LabelAnnotation(name = "linew", type = "Integer")
    public int linew;//用户定义线宽

    @LabelAnnotation(name = "textPlace", type = "Integer")
    public int textPlace = -1;//条码文本的位置，0：下  其他：上  -1：不显示

    //      以下为临时变量
    public int useWidth;
    /**
     * Gap in pixels, half a millimetre, between the bars and the text strip.
     */
    public int space = Dimension.mm2px(0.5f);

    @Override
    public void drawPreView(Canvas canvas, String content) {
        if (content == null || "".equals(content)) {
            if (_content == null || _content.equals("")) {
                return;
            }
            content = StringConvert.byteStringToString(_content, "ISO-8859-1");
        }
        int lw = Dimension.mm2px(tempWidth);
        int lh = Dimension.mm2px(tempHeight);
        int x = Dimension.mm2px(RectLabelLeft);
        int y = Dimension.mm2px(RectLabelTop);
        Bitmap bitmap = getOneDeCode(content, lw, lh);
        if (rate != 0) {
            bitmap = setRotate(rate, bitmap);
        }
        TextPaint lpaint = new TextPaint();
        canvas.drawBitmap(bitmap, x, y, lpaint);
        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    public Bitmap getOneDeCode(String content, int w, int h) {
        int innerH = h;
        int lineH = 0;
        Bitmap bitnew;
        if (textPlace == -1)
            bitnew = null;
        else {
            // The strip height is the font size in points converted to millimetres and then
            // pixels, and it also serves as the text pixel size; fontSize 10 gives 3.5146 mm.
            lineH = Dimension.mm2px(fontSize * 0.35146f);
            innerH -= lineH + space;
            bitnew = getText(content, w, lineH, lineH);
        }
        // Centres the drawn characters: the strip is w wide, so the offset is half of the width
        // left over.
        int offsetWidth = (bitnew == null) ? 0 : (bitnew.getWidth() - useWidth) / 2;
        Bitmap bitmap_A = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] mypixels = getPixels(content, w, innerH);
        Canvas canvasTemp = new Canvas(bitmap_A);

        if (textPlace == -1) {
            bitmap_A.setPixels(mypixels, 0, w, 0, 0, w, innerH);
        } else {
            boolean up = (textPlace == 0);
            // With textPlace 0 the bars go at the top and the text under them; any other shown
            // value puts the text strip first.
            bitmap_A.setPixels(mypixels, 0, w, 0, up ? 0 : lineH + space, w, innerH);
            canvasTemp.drawBitmap(bitnew, offsetWidth, up ? space + innerH : 0, new Paint());
            if (!bitnew.isRecycled())
                bitnew.recycle();
        }
        return bitmap_A;
    }

    /**
     * Encodes with a zero quiet-zone margin; bars become opaque black and spaces fully
     * transparent. If encoding throws, the exception is dropped and an all-zero w × h array is
     * returned, so the element shows no bars.
     */
    private int[] getPixels(String text, int w, int h) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = null;
        try {
            Code128Writer writer = new Code128Writer();
            matrix = writer.encode(text, BarcodeFormat.CODE_128, w, h, hints);
        } catch (Exception e) {
        }
        int[] myPixels = new int[w * h];
        if (matrix == null) {
            return myPixels;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                myPixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0x00ffffff;
            }
        }
        return myPixels;
    }

    /**
     * Draws characters left to right until the next one would pass mx, dropping the rest; the
     * baseline is 3 px above fontsize, and the width actually drawn is left in this.useWidth.
     */
    public Bitmap getText(String content, int mx, int my, int fontsize) {
        Bitmap bitmap_ready = Bitmap.createBitmap(mx, my, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap_ready);
        TextPaint lpaint = new TextPaint();
        lpaint.setAntiAlias(true);
        lpaint.setColor(Color.BLACK);
        lpaint.setTextSize(fontsize);
        lpaint.setUnderlineText(fontUnderline != 0);
        if (fontBlod != 0 && fontItalic != 0) {
            lpaint.setTypeface(Typeface.create(lpaint.getTypeface(), Typeface.BOLD_ITALIC));// 设置字体显示效果
        } else if (fontBlod != 0) {
            lpaint.setTypeface(Typeface.DEFAULT_BOLD);// 设置字体显示效果
        } else if (fontItalic != 0) {
            lpaint.setTypeface(Typeface.create(lpaint.getTypeface(), Typeface.ITALIC));// 设置字体显示效果
        }
        float useWidth = 0;
        char[] iarray = content.toCharArray();
        for (int i = 0; i < iarray.length; i++) {
            String text = String.valueOf(iarray[i]);
            float textWidth = lpaint.measureText(text);
            if (useWidth + textWidth <= mx) {
                canvasTemp.drawText(text, useWidth, fontsize - 3, lpaint);
                useWidth += textWidth;
            } else
                break;
        }
        this.useWidth = (int) useWidth;
        return bitmap_ready;
    }
}
