/*
 * Draws a rectangle, rounded rectangle, oval or circle using the stroke, corner, type and fill
 * fields inherited from ElementLine. getFrame paints the shape on a bitmap the size of the box,
 * and drawPreView rotates it when needed and draws it unscaled at the box origin.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.utils.Dimension;

/**
 * 矩形
 */

public class ElementRect extends ElementLine {
    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {
        int w = Dimension.mm2px(tempWidth);
        int h = Dimension.mm2px(tempHeight);
        int left = Dimension.mm2px(RectLabelLeft);
        int top = Dimension.mm2px(RectLabelTop);
        int lineStrokeWidthTemp = Dimension.mm2px(lineStrokeWidth);
        Bitmap b = getFrame(w, h, lineStrokeWidthTemp);

        if (rate != 0) {
            b = rotateBmp(rate, b);
        }
        canvas.drawBitmap(b, left, top, new Paint());
        if (!b.isRecycled())
            b.recycle();
    }

    /**
     * 绘制矩形
     */
    public Bitmap getFrame(int w, int h, int lineStrokeWidthTemp) {
        Paint paint = new Paint();
        // 去锯齿
        paint.setAntiAlias(true);
        // 设置线宽
        paint.setStrokeWidth(lineStrokeWidthTemp);
        // 设置画笔的样式，为FILL，FILL_OR_STROKE，或STROKE
        paint.setStyle(fillRect == 0 ? Paint.Style.STROKE : Paint.Style.FILL);

        Bitmap bm = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);

        // The shape is inset by half the stroke, truncated by integer division, so the stroke
        // stays inside the bitmap; a 3 px stroke insets by 1.
        RectF rectF = new RectF(lineStrokeWidthTemp / 2,
                lineStrokeWidthTemp / 2, w - lineStrokeWidthTemp / 2,
                h - lineStrokeWidthTemp / 2);

        if (lineType == 0) {
            canvas.drawRect(rectF, paint);
        }

        if (lineType == 1) {
            // rectRound is passed straight to drawRoundRect as a pixel radius, without the mm2px
            // conversion applied to the stroke.
            canvas.drawRoundRect(rectF, rectRound, rectRound, paint);
        }

        if (lineType == 2) {
            canvas.drawOval(rectF, paint);
        }

        if (lineType == 3) {
            // The circle takes the smaller half-side as its radius and gets no stroke inset: for
            // 100 by 60 it is centred at (50, 30) with radius 30.
            canvas.drawCircle(w / 2.0f, h / 2.0f, w > h ? h / 2.0f : w / 2.0f,
                    paint);
        }
        return bm;

    }
}
