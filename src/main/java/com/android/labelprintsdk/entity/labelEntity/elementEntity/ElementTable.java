/*
 * Draws a grid element. drawPreView skips tables with no rows or columns and converts the box and
 * strokeWidth through Dimension.mm2px. getTable then paints evenly spaced vertical and horizontal
 * lines on a bitmap the size of the box, which is optionally rotated and drawn unscaled at the box
 * origin.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.utils.Dimension;

/**
 * 表格
 */

public class ElementTable extends ElementBase {

    /**
     * 表格线的宽度
     */
    @LabelAnnotation(name = "strokeWidth", type = "Float")
    public float strokeWidth = 0.5f;
    /**
     * 行数
     */
    @LabelAnnotation(name = "rowcount", type = "Integer")
    public int rowcount;
    /**
     * 列数
     */
    @LabelAnnotation(name = "cellcount", type = "Integer")
    public int cellcount;

    public Bitmap getTable(int w, int h, int lineWidth) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(lineWidth);
        Bitmap tableLine = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tableLine);
        // Cell size is the space left after cellcount + 1 lines, shared equally. With w = 100,
        // three columns and 4 px lines, each cell is 28 px and the vertical lines sit at x = 2,
        // 34, 66 and 98, the last spanning 96 to 100.
        float preRowWidth = (w - (cellcount + 1) * lineWidth) * 1.0f / cellcount;// 单元格宽度
        float preColHeight = (h - (rowcount + 1) * lineWidth) * 1.0f / rowcount;// 每行单元格高度

        for (int i = 0; i <= cellcount; i++) {
            float x = i * (lineWidth + preRowWidth) + lineWidth / 2.0f;
            canvas.drawLine(x, 0, x, h, textPaint);
        }

        for (int i = 0; i <= rowcount; i++) {
            float y = i * (lineWidth + preColHeight) + lineWidth / 2.0f;
            canvas.drawLine(0, y, w, y, textPaint);

        }
        return tableLine;
    }

    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {

        // This early return keeps getTable from dividing by a zero row or column count.
        if (cellcount == 0 || rowcount == 0) {
            return;
        }

        int w = Dimension.mm2px(tempWidth);
        int h = Dimension.mm2px(tempHeight);
        int left = Dimension.mm2px(RectLabelLeft);
        int top = Dimension.mm2px(RectLabelTop);
        int lineWidth = Dimension.mm2px(strokeWidth);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        Bitmap b = getTable(w, h, lineWidth);

        if (rate != 0) {
            b = rotateBmp(rate, b);
        }

        canvas.drawBitmap(b, left, top, textPaint);
        if (!b.isRecycled())
            b.recycle();
    }
}
