/*
 * Draws an image element whose _content holds Base64-encoded image bytes. The bytes are decoded
 * with BitmapFactory, optionally rotated, and stretched into the element box.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.utils.Dimension;

/**
 * 图片
 */

public class ElementPicture extends ElementBase {

    @LabelAnnotation(name = "imageUrlString", type = "String")
    public String imageUrlString;

    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {
        if (_content != null) {
            Paint p = new Paint();
            Bitmap b;
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException. Bytes that
            // aren't a decodable image give a null bitmap, which skips drawing.
            byte[] buff = Base64.decode(_content, Base64.DEFAULT);
            b = BitmapFactory.decodeByteArray(buff, 0, buff.length);
            if (b == null) {
                return;
            }
            if (rate != 0) {
                b = rotateBmp(rate, b);
            }

            int w = Dimension.mm2px(tempWidth);
            int h = Dimension.mm2px(tempHeight);
            int left = Dimension.mm2px(RectLabelLeft);
            int top = Dimension.mm2px(RectLabelTop);
            // For exactly 90 or 270 degrees, the box width and height are exchanged with an XOR
            // swap, so a 100 by 40 box becomes 40 by 100 to match the turned image.
            if ((90 == rate) || (270 == rate)) {
                w = w ^ h;
                h = h ^ w;
                w = w ^ h;
            }
            Rect srcR = new Rect(0, 0, b.getWidth(), b.getHeight());
            Rect desF = new Rect(left, top, left + w, top + h);
            canvas.drawBitmap(b, srcR, desF, p);
            if (!b.isRecycled())
                b.recycle();
        }
    }
}
