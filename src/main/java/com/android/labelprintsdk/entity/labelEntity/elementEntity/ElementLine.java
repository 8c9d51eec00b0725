/*
 * Draws a straight-line element. getLine paints a horizontal line across a bitmap the size of the
 * element box, and drawPreView rotates it when rate is non-zero, then draws it unscaled with its
 * top-left corner at the box origin. The stroke, corner, type and fill fields are read by the
 * ElementRect subclass, not by this class's own drawing.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.utils.Dimension;

/**
 * 直线
 */

public class ElementLine extends ElementBase {
    /**
     * 线的宽度 mm
     */
    @LabelAnnotation(name = "lineStrokeWidth", type = "Float")
    public float lineStrokeWidth = 0.5f;
    /**
     * 圆角半径
     */
    @LabelAnnotation(name = "rectRound", type = "Float")
    public float rectRound;
    /**
     * 线框类型
     */
    @LabelAnnotation(name = "lineType", type = "Integer")
    public int lineType;
    /**
     * 是否填充线框
     */
    @LabelAnnotation(name = "fillRect", type = "Integer")
    public int fillRect;

    /**
     * 画直线
     *
     * @param w
     * @param h
     * @return
     */
    public Bitmap getLine(int w, int h) {
        Bitmap line = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        TextPaint textPaint = new TextPaint();
        // Stroke width equals the bitmap height and the line runs along the vertical centre, so
        // with h = 4 the stroke spans y 0 to 4 and fills the bitmap in the paint's default black.
        textPaint.setStrokeWidth(h);
        textPaint.setAntiAlias(true);
        Canvas canvas = new Canvas(line);
        canvas.drawLine(0, h / 2f, w, h / 2f, textPaint);
        return line;
    }

    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {
        int w = Dimension.mm2px(tempWidth);
        int h = Dimension.mm2px(tempHeight);
        int left = Dimension.mm2px(RectLabelLeft);
        int top = Dimension.mm2px(RectLabelTop);
        Bitmap b = getLine(w, h);

        if (rate != 0) {
            b = rotateBmp(rate, b);
        }
        canvas.drawBitmap(b, left, top, new Paint());
        if (!b.isRecycled())
            b.recycle();
    }
}
