/*
 * Draws a line element. drawPreView converts the millimetre box to pixels, and getLine paints a
 * horizontal stroke across the full width. The bitmap is rotated when rate is non-zero, drawn at
 * the box's top-left and then recycled.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;

public class LineTypeEntity extends BaseTypeEntity {
    @LabelAnnotation(name = "fillRect", type = "Integer")
    public int fillRect;//矩形块

    @LabelAnnotation(name = "rectRound", type = "Float")
    public float rectRound;//圆角矩形
    @LabelAnnotation(name = "lineStrokeWidth", type = "Float")
    public float lineStrokeWidth = 0.5f;// 宽度

    @LabelAnnotation(name = "lineType", type = "Integer")
    public int lineType;//线条类型

    @Override
    public void drawPreView(Canvas canvas, String content) {
        int lw;
        lw = Dimension.mm2px(tempWidth);
        int lh = Dimension.mm2px(tempHeight);
        int ll = Dimension.mm2px(RectLabelLeft);
        int lt = Dimension.mm2px(RectLabelTop);

        Bitmap bitmap_A = getLine(lw, lh);
        if (rate != 0) {
            bitmap_A = setRotate(rate, bitmap_A);
        }
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap_A, ll, lt, paint);
        if (!bitmap_A.isRecycled())
            bitmap_A.recycle();
    }

    /**
     * The stroke width equals h and the line runs along h / 2, so it fills the whole bitmap (h 8
     * covers rows 0 to 8); the paint keeps its default black colour.
     */
    public Bitmap getLine(int w, int h) {
        Bitmap bitmap_A = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        TextPaint lpaint = new TextPaint();
        lpaint.setStrokeWidth(h);
        lpaint.setAntiAlias(true);
        Canvas bitCanvas = new Canvas(bitmap_A);
        bitCanvas.drawLine(0, h / 2f, w, h / 2f, lpaint);

        return bitmap_A;
    }
}
