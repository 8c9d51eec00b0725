/*
 * Renders a shape element: a rectangle, rounded rectangle, oval or circle, either outlined or
 * filled. getFrame paints the shape into a new bitmap the size of the element's pixel box.
 * drawPreView rotates that bitmap when needed, draws it unscaled at the element's offset, and
 * recycles it.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class KmElementRect extends KmElementBase {

    //region 字段

    /***
     * 矩形样式 ，0：矩形；1：圆角矩形； 2：椭圆；3：圆形
     */
    @LabelAnnotation(name = "shapeType", def = "0", type = "Integer")
    public int shapeType = 0;
    /***
     * 线宽度（mm）
     */
    @LabelAnnotation(name = "lineStrokeWidth", def = "0.5", type = "Float")
    public float lineStrokeWidth = 0.5f;

    /***
     * 矩形圆角半径
     */
    @LabelAnnotation(name = "rectRound", def = "0", type = "Float")
    public float rectRound = 0f;

    /***
     * 是否填充矩形  0：不填充 其他：填充
     */
    @LabelAnnotation(name = "fillRect", def = "0", type = "Integer")
    public int fillRect = 0;

    //endregion

    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
        int w = Dimension.mm2px(this.ElementWidth);
        int h = Dimension.mm2px(this.ElementHeight);
        int m_useLeft = Dimension.mm2px(this.ElementLeft);
        int m_useTop = Dimension.mm2px(this.ElementTop);
        // The stroke width in millimetres is multiplied by the base scale, which defaults to 1,
        // before conversion to pixels.
        int m_useLineStrokeWidth = Dimension.mm2px(lineStrokeWidth * scale);
        Bitmap bmpMap = getFrame(w, h, m_useLineStrokeWidth);
        if (rotation != 0) {
            bmpMap = Utils.bmpRotate(bmpMap, rotation);
        }
        Paint p = new Paint();
        // The bitmap is drawn at its own size with no scaling.
        screenCanvas.drawBitmap(bmpMap, m_useLeft, m_useTop, p);
        // 释放资源
        if (!bmpMap.isRecycled()) {
            bmpMap.recycle();
        }
    }

    /**
     * The caller owns the returned bitmap and must recycle it, as drawPreView does.
     */
    public Bitmap getFrame(int w, int h, int m_useLineStrokeWidth) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(m_useLineStrokeWidth);
        // A fillRect of 0 draws only the outline. Any other value fills the shape, and the stroke
        // width then has no effect on the filled area.
        p.setStyle(this.fillRect == 0 ? Paint.Style.STROKE : Paint.Style.FILL);

        // Bitmap.createBitmap rejects a width or height of 0 or less. An element whose size
        // converts to 0 pixels therefore fails here.
        Bitmap m_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas m_canvas = new Canvas(m_bmp);

        // The shape is inset by half the stroke so the stroke stays inside the bitmap. For
        // example, a 4 px stroke on a 100 by 60 box gives the rectangle (2, 2, 98, 58). Integer
        // division means a 5 px stroke also insets by 2.
        RectF rectDraw = new RectF(m_useLineStrokeWidth / 2, m_useLineStrokeWidth / 2, w - m_useLineStrokeWidth / 2, h - m_useLineStrokeWidth / 2);
        // 根据类型画
        // 直角矩形
        if (this.shapeType == 0) {
            m_canvas.drawRect(rectDraw, p);
        }

        // 圆角矩形
        if (this.shapeType == 1) {
            // rectRound is used directly as the corner radius in pixels and is not converted from
            // millimetres.
            m_canvas.drawRoundRect(rectDraw, rectRound, rectRound, p);
        }

        // 椭圆
        if (this.shapeType == 2) {
            m_canvas.drawOval(rectDraw, p);
        }

        // 圆
        if (this.shapeType == 3) {
            // The circle is centred in the bitmap and not inset. Its radius is half the shorter
            // side, so a 100 by 60 box gives a radius of 30 at (50, 30).
            float minLen = (w > h ?
                    h / 2.0F :
                    w / 2.0F);
            m_canvas.drawCircle(w / 2.0F, h / 2.0F, minLen, p);
        }
        // A shapeType outside 0 to 3 returns the bitmap blank.
        return m_bmp;
    }
}
