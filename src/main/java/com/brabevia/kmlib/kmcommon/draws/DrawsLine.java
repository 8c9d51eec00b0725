/*
 * Draws a black horizontal line or a single-period wave, solid or dashed, across a transparent
 * bitmap of the element's size and returns it.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

public class DrawsLine extends DrawsBase {
    float lineStrokeWidth;
    int linestyle;
    int linetype;


    public DrawsLine(float width, float height, int rotation, float lineStrokeWidth, int linetype, int linestyle) {
        super(width, height, rotation);

        this.lineStrokeWidth = lineStrokeWidth;
        this.linestyle = linestyle;
        this.linetype = linetype;
    }

    public Bitmap build() {


        Bitmap bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineStrokeWidth);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        /**
         * 0实线，其他为虚线
         */
        if (linestyle != 0) {
            // Any non-zero linestyle gives dashes of 4 pixels on and 4 off, starting with a dash.
            PathEffect pathEffect = new DashPathEffect(new float[]{4, 4}, 0);
            paint.setPathEffect(pathEffect);
        }


        switch (linetype) {

            case 1://1波浪线
                // The wave is two quadratic curves through the vertical middle: the first bends
                // toward the top edge with its control point at a quarter of the width, the second
                // toward the bottom with its control point at three quarters.
                Path path = new Path();
                path.moveTo(0, height / 2);
                path.quadTo(width / 4, 0, width / 2, height / 2);
                path.moveTo(width / 2, height / 2);
                path.quadTo(width / 4 * 3, height, width, height / 2);
                canvas.drawPath(path, paint);


                break;

            case 0://0线段
            default:
                // A straight line across the full width at the truncated vertical middle; unknown
                // linetype values also end here.
                canvas.drawLine(0, (int) (height / 2), width, (int) (height / 2), paint);

                break;
        }

        return bmp;
    }

}
