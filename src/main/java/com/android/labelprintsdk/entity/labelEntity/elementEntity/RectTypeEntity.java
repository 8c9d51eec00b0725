/*
 * Renders a rectangle-family shape element for a label preview. drawPreView converts the element's
 * size, position and stroke width with Dimension.mm2px, and getFrame draws the shape into a
 * transparent bitmap of that size. The bitmap is rotated when rate is non-zero, copied onto the
 * target canvas at the element's offset, and then recycled.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.android.labelprintsdk.utils.Dimension;

public class  RectTypeEntity extends LineTypeEntity {
    @Override
    public void drawPreView(Canvas canvas, String data) {
        int width =  Dimension.mm2px(tempWidth);
        int height = Dimension.mm2px(tempHeight);
        int x = Dimension.mm2px(RectLabelLeft);
        int y = Dimension.mm2px(RectLabelTop);
        int strokewidth=Dimension.mm2px(lineStrokeWidth);
        Bitmap draw= getFrame(width,height,strokewidth);
        if(rate!=0)
            draw=setRotate(rate,draw);
        canvas.drawBitmap(draw, x, y, new Paint());
        // The temporary bitmap is only needed until it has been copied onto the canvas, so its
        // pixels are released straight away.
        if(!draw.isRecycled())
            draw.recycle();
    }
    public Bitmap getFrame(int drawwidth ,int drawheight,int strokewidth) {
        Paint paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokewidth);
        // A fillRect of 0 draws only the outline; any other value fills the shape.
        paint.setStyle(fillRect==0?Paint.Style.STROKE : Paint.Style.FILL);
        Bitmap PreViewImage;
        PreViewImage= Bitmap.createBitmap(drawwidth,drawheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(PreViewImage);
        // Strokes are centred on the path, so the shape is inset by half the stroke width to keep
        // the whole line inside the bitmap; a 4 px stroke on 100×60 draws within 2..98 × 2..58.
        RectF rect=new RectF(strokewidth / 2, strokewidth / 2,
                drawwidth-strokewidth / 2, drawheight - strokewidth / 2);
        if(lineType==0) {
            canvas.drawRect(rect, paint);
        }
        if(lineType==1) {
            canvas.drawRoundRect(rect, rectRound, rectRound, paint);
        }
        if(lineType==2) {
            canvas.drawOval(rect, paint);
        }
        if(lineType==3) {

            // The circle is centred with a radius of half the shorter side (100×60 gives 30) and
            // is not inset like the other shapes.
            canvas.drawCircle(drawwidth / 2f, drawheight / 2f, drawwidth > drawheight ? drawheight / 2f : drawwidth / 2f, paint);

        }
        return  PreViewImage;
    }
}
