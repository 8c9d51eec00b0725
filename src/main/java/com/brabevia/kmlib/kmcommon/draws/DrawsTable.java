/*
 * Draws a grid table into a bitmap of the inherited size: an outer border, evenly spaced
 * horizontal and vertical dividers, and then, when data is set, one text entry per cell. The
 * stroke width is taken in millimetres, multiplied by the inherited scale and converted to pixels.
 * Cell text comes from data split on semicolons and is filled row by row.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

import java.util.List;

/*
* 画表格，行高、列宽均等分
*
 */
public class DrawsTable extends DrawsFont {

    public int rowcount = 3;   //几行
    public int colcount = 3;   //几列
    public List<Float> rowsizes;  //每行的高度
    public List<Float> colsizes;  //每列的宽度

    public float strokeWidth = 0.5f; //线宽，单位：毫米
    public float strokeWidthOut = 0.5f; //外框，线宽，单位：毫米

    public DrawsTable(float width, float height, int rotation) {
        super(width, height, rotation);
    }

    public Bitmap build() {
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //先画表格
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);//线条+边框等
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        // Rounded to whole pixels. nStroke / 2 is integer division, so a 3 px stroke insets the
        // border by 1 px.
        int nStroke = Math.round(Dimension.mm2px(strokeWidth * scale)); //线条宽度
        paint.setStrokeWidth(nStroke);
        RectF rF = new RectF(nStroke / 2, nStroke / 2, width - nStroke / 2, height - nStroke / 2);//矩形框边框，不占用高度
        canvas.drawRect(rF, paint);//画外框

        paint.setStyle(Paint.Style.FILL);//线条+边框等
        paint.setStrokeWidth(nStroke);
        //画行
        float rHeight = (height - nStroke) / rowcount;
        for (int i = 0; i < rowcount - 1; i++) { //最后一行的下面不需要画，是外框
            float left = 0;
            float top = 0 + (i + 1) * rHeight;
            float right = width;
            float bottom = top;
            canvas.drawLine(left, top, right, bottom, paint);
        }
        //画列(高度用整个table，而不是单行的高度)
        float rWidth = rF.width() / colcount;
        for (int j = 0; j < colcount - 1; j++) {
            float left = 0 + (j + 1) * rWidth;
            float top = 0;
            float right = left;
            float bottom = height;
            canvas.drawLine(left, top, right, bottom, paint);
        }

        //最后绘制栏目内容
        if (data != null) {
            TextPaint txtpaint = new TextPaint();
            setFont(txtpaint);
            txtpaint.setTextSize(fontSize);
            Log.d("KKK","字体="+fontSize);
            // Java's split drops trailing empty strings, so "a;b;;" gives two cells. Cells beyond
            // the parts supplied show their running index in parentheses, for example "(4)".
            String[] cells = data.split(";");//具体内容设计为以分号分割
            int idx = 0;

            for (int y = 0; y < rowcount; y++) {
                for (int x = 0; x < colcount; x++) {
                    String value;
                    if (idx >= cells.length) {
                        value = "(" + idx + ")";
                    } else {
                        value = cells[idx];
                    }
                    float left = rWidth * x;
                    float top = rHeight * y;
                    // Text starts 2 px from the cell's left edge. The baseline is placed so the
                    // text is centred vertically in the row.
                    canvas.drawText(value, 2 + left, rHeight / 2 + top - (txtpaint.ascent() + txtpaint.descent()) / 2, txtpaint);
                    idx++;
                }
            }
        }

        return bitmap;
    }


}
