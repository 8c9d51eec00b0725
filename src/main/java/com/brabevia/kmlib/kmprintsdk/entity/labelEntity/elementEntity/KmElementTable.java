/*
 * Renders a table element as an evenly spaced grid of lines. drawPreView skips tables with no rows
 * or columns and converts the box and stroke to pixels. getTable then draws cellcount + 1 vertical
 * and rowcount + 1 horizontal lines into a new bitmap. The result is rotated when needed, drawn
 * unscaled at the element's offset, and recycled.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class KmElementTable extends KmElementBase {

    //region 字段
    /**
     * 表格线粗细
     */
    @LabelAnnotation(name = "strokeWidth", def = "0.5", type = "Float")
    public float strokeWidth = 0.5f;

    /**
     * 表格单元数
     */
    @LabelAnnotation(name = "cellcount", def = "0", type = "Integer")
    public int cellcount;
    /**
     * 表格行数
     */
    @LabelAnnotation(name = "rowcount", def = "0", type = "Integer")
    public int rowcount;
    //endregion

    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
        // 表格如果没有设置行列数，返回
        if (this.cellcount == 0 || this.rowcount == 0) return;

        int w = Dimension.mm2px(this.ElementWidth);
        int h = Dimension.mm2px(this.ElementHeight);

        // 位置
        int m_useLeft = Dimension.mm2px(this.ElementLeft);
        int m_useTop = Dimension.mm2px(this.ElementTop);

        // strokeWidth is stored in millimetres and becomes the pixel line width for every grid
        // line.
        int m_strokeWidth = Dimension.mm2px(this.strokeWidth);

        TextPaint p = new TextPaint();
        p.setAntiAlias(true);

        Bitmap bmpMap;
        bmpMap = getTable(w, h, m_strokeWidth);
        if (rotation != 0) {
            bmpMap = Utils.bmpRotate(bmpMap, rotation);
        }
        screenCanvas.drawBitmap(bmpMap, m_useLeft, m_useTop, p);
        // 释放资源
        if (!bmpMap.isRecycled()) {
            bmpMap.recycle();
        }
    }

    /**
     * The caller must ensure cellcount and rowcount are not zero, as drawPreView checks, because
     * they are used as divisors. The caller owns the returned bitmap.
     */
    public Bitmap getTable(int w, int h, int m_strokeWidth) {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        p.setStrokeWidth(m_strokeWidth);
        Bitmap m_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas m_canvas = new Canvas(m_bmp);

        // The space left after all lines is shared equally. For example, h of 100, rowcount of 4
        // and a stroke of 4 give (100 - 5 * 4) / 4 = 20 px per row.
        float m_preColHeight = (h - (rowcount + 1.0F) * m_strokeWidth) / rowcount;
        float m_preRowWidth = (w - (cellcount + 1.0F) * m_strokeWidth) / cellcount;

        // Each line is centred on its stroke. Continuing the example, the horizontal lines land at
        // Y = 2, 26, 50, 74 and 98, so the first and last lines sit at the bitmap edges.
        for (int i = 0; i <= cellcount; i++) {
            float X = i * (m_strokeWidth + m_preRowWidth) + m_strokeWidth / 2.0F;
            m_canvas.drawLine(X, 0, X, h, p);
        }
        for (int i = 0; i <= rowcount; i++) {
            float Y = i * (m_strokeWidth + m_preColHeight) + m_strokeWidth / 2.0F;
            m_canvas.drawLine(0, Y, w, Y, p);
        }
        return m_bmp;
    }
}
