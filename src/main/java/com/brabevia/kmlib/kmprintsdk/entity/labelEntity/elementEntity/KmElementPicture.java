/*
 * Renders a picture element whose image is held in _content as Base64 text. drawPreView decodes
 * that text into a bitmap and rotates it when needed. It then scales the bitmap into the element's
 * pixel box, swapping width and height for vertical rotations, and recycles it. The text argument
 * and imageUrlString are not read when drawing.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class KmElementPicture extends KmElementBase {

    //region 字段
    @LabelAnnotation(name = "imageUrlString", def = "", type = "String")
    public String imageUrlString;
    //endregion

    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
        // 内容为空则不画任何内容
        if (this._content != null) {
            Paint paint_title = new Paint();

            // An empty _content decodes to zero bytes, and BitmapFactory then returns null. Text
            // that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
            byte[] bytes = Base64.decode(this._content, Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Data that does not form a decodable image also ends here, and nothing is drawn.
            if (b == null) {
                return;
            }

            // 图片preview 只需要处理旋转
            if (rotation != 0) {
                if (rotation != 0) {
                    b = Utils.bmpRotate(b, rotation);
                }
            }

            // 图片摆放位置和尺寸，竖向时宽高互换
            int w = Dimension.mm2px(this.ElementWidth);
            int h = Dimension.mm2px(this.ElementHeight);

            // When the element is vertical, the box is turned with the image. For a 20 by 10 mm
            // element at 90 degrees, the destination rectangle is mm2px(10) wide and mm2px(20)
            // tall.
            if (this.isVertical()) {
                int t = h;
                h = w;
                w = t;
            }

            int useLeft = Dimension.mm2px(this.ElementLeft);
            int useTop = Dimension.mm2px(this.ElementTop);

            // The full source bitmap is stretched to fit the destination rectangle.
            screenCanvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(useLeft, useTop, useLeft + w, useTop + h), paint_title);

            // 释放资源
            if (!b.isRecycled()) {
                b.recycle();
            }
        }
    }
}
