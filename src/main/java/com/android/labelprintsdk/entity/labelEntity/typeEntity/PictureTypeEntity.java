/*
 * Draws an image item from Base64 image data in _content. The data is decoded to a bitmap, rotated
 * by rate, and stretched into a box of tempWidth by tempHeight millimetres at
 * RectLabelLeft/RectLabelTop.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.prilania.common.KMBitmap;
import com.android.labelprintsdk.utils.Dimension;

public class PictureTypeEntity extends BaseTypeEntity {

	@LabelAnnotation(name = "imageUrlString", type = "String")
	public String imageUrlString;

	@Override
	public void drawPreView(Canvas canvas, String printData) {

		if (this._content != null) {
			Paint paint = new Paint();
			int mm2px_w = 0;
			int mm2px_h = 0;
			byte[] b = Base64.decode(this._content, Base64.DEFAULT);
			// Bytes that do not form a decodable image, including an empty _content, yield null
			// and end the preview.
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bitmap == null) {
				return;
			}

			if (rate != 0) {
				bitmap = setRotate(rate, bitmap);
			} 

			KMBitmap.saveBitmap(bitmap, "/111111.png");

			mm2px_w = Dimension.mm2px(tempWidth);
			mm2px_h = Dimension.mm2px(tempHeight);

			// Only exactly 90 or 270 swaps the box, so a 30x10 mm item draws into 10x30 mm; angles
			// such as 45 or -90 keep the unswapped box.
			if (90 == rate || 270 == rate) {
				int temp = mm2px_w;
				mm2px_w = mm2px_h;
				mm2px_h = temp;
			}

			int mm2px_x = Dimension.mm2px(RectLabelLeft);
			int mm2px_y = Dimension.mm2px(RectLabelTop);

			// src covers the whole rotated bitmap, so it is stretched to dst whatever its aspect
			// ratio.
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dst = new Rect(mm2px_x, mm2px_y, mm2px_x + mm2px_w, mm2px_y
					+ mm2px_h);
			canvas.drawBitmap(bitmap, src, dst, paint);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

}
