/*
 * Draws an image element: the Base64 text in _content is decoded into a bitmap, rotated when rate
 * is non-zero, stretched to fill the millimetre box and then recycled.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;

public class PictureTypeEntity extends BaseTypeEntity {

    @LabelAnnotation(name = "imageUrlString", type = "String")
    public String imageUrlString;//本地图片路径

    @Override
    public void drawPreView(Canvas canvas, String content) {
        if (_content != null) {
            Paint paint = new Paint();
            byte[] bis = Base64.decode(_content, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
            // Bytes that BitmapFactory cannot decode give null, and then nothing is drawn.
            if (bitmap == null)
                return;
            /**旋转*/
            if (rate != 0) {
                bitmap = setRotate(rate, bitmap);
            }
            int w = Dimension.mm2px(tempWidth);
            int h = Dimension.mm2px(tempHeight);
            // For quarter turns the box width and height are swapped with XOR so the target
            // rectangle matches the rotated image: 100 × 50 becomes 50 × 100.
            if (90 == rate || 270 == rate) {
                w = w ^ h;
                h = w ^ h;
                w = w ^ h;
            }
            int left = Dimension.mm2px(RectLabelLeft);
            int top = Dimension.mm2px(RectLabelTop);

            // The whole source image is stretched into the target rectangle, without keeping its
            // aspect ratio.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(left, top, left + w, top + h), paint);
            if (!bitmap.isRecycled())
                bitmap.recycle();
        }
    }
}
