/*
 * Draws a grid-table element for a label preview. drawPreView does nothing while either count is
 * zero. Otherwise it converts size, position and line width to pixels and asks getTable for a
 * bitmap holding only the grid lines. That bitmap is rotated when rate is non-zero, copied onto
 * the canvas at the element's offset and recycled.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;

public class TableTypeEntity extends  BaseTypeEntity{
    @LabelAnnotation(name = "cellcount",type = "Integer")
    public int cellcount;
    @LabelAnnotation(name = "rowcount",type = "Integer")
    public int rowcount;
    @LabelAnnotation(name = "strokeWidth",type = "Float")
    public  float strokeWidth=0.5f;
    @Override
    public void drawPreView(Canvas canvas, String data) {
        // Both counts are divisors in getTable, so a zero count skips the preview entirely.
        if (cellcount!=0 && rowcount!=0) {
            int width = Dimension.mm2px(tempWidth);
            int height = Dimension.mm2px(tempHeight);
            int x = Dimension.mm2px(RectLabelLeft);
            int y = Dimension.mm2px(RectLabelTop);
            int strokewidth = Dimension.mm2px(strokeWidth);
            TextPaint textPain = new TextPaint();
            textPain.setAntiAlias(true);
            Bitmap draw = getTable(width, height, strokewidth);
            if (rate != 0)
                draw = setRotate(rate, draw);
            canvas.drawBitmap(draw, x, y, textPain);
            if (!draw.isRecycled())
                draw.recycle();
        }
    }
    public Bitmap getTable(int drawwidth, int drawheight, int strokewidth) {
        TextPaint paint;
        paint=new TextPaint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokewidth);
        Bitmap PreViewImage;
        PreViewImage= Bitmap.createBitmap(drawwidth,drawheight, Bitmap.Config.ARGB_8888);

        Canvas canvas=new Canvas(PreViewImage);
        float low;
        // The space left after the count+1 lines is shared evenly; with 100 px width, 3 columns
        // (cellcount) and 2 px lines, each column is (100-8)/3 ≈ 30.67 px.
        float preColHeight=(drawheight-(rowcount+1)*strokewidth)/(float)rowcount;
        float preRowWidth=(drawwidth-(cellcount+1)*strokewidth)/(float)cellcount;
        for(int i=0;i<=cellcount;i++) {
            // Each line centre is shifted by half a stroke so that the first line lies fully
            // inside the bitmap; with the example above, vertical lines sit at 1, 33.67, 66.33 and
            // 99.
            low=i*(strokewidth+preRowWidth)+strokewidth / 2f;
            canvas.drawLine(low, 0, low, drawheight, paint);

        }


        for(int i=0;i<=rowcount;i++) {
            low=i*(strokewidth+preColHeight)+strokewidth/2f;
            canvas.drawLine(0, low, drawwidth, low, paint);
        }

        return PreViewImage;
    }
}
