/*
 * Draws a rectangle, rounded rectangle, oval or circle, chosen by the inherited lineType, into an
 * off-screen bitmap of tempWidth by tempHeight. It is outlined when fillRect is 0 and filled
 * otherwise, then rotated by rate and drawn at RectLabelLeft/RectLabelTop.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.android.labelprintsdk.utils.Dimension;

public class FrameTypeEntity extends LineTypeEntity {

	@Override
	public void drawPreView(Canvas canvas, String printData) {
		int mm2px_w = Dimension.mm2px(tempWidth);
		int mm2px_h = Dimension.mm2px(tempHeight);

		int mm2px_x = Dimension.mm2px(RectLabelLeft);
		int mm2px_y = Dimension.mm2px(RectLabelTop);

		int line_mm2px = Dimension.mm2px(lineStrokeWidth);

		Bitmap map = getFrame(mm2px_w, mm2px_h, line_mm2px);
		if (rate != 0) {
			map = setRotate(rate, map);
		}
		canvas.drawBitmap(map, mm2px_x, mm2px_y, new Paint());
		if (!map.isRecycled()) {
			map.recycle();
		}
	}

	public Bitmap getFrame(int w, int h, int lineWidth) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(lineWidth);
		paint.setStyle(fillRect == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// A stroke is centred on its path, so insetting by half the stroke keeps it inside the
		// bitmap: lineWidth 4 and w 100 give a span of 2 to 98. Integer division makes a width of
		// 5 inset by 2.
		RectF rectF = new RectF(lineWidth / 2, lineWidth / 2, w - lineWidth / 2,
				h - lineWidth / 2);
		if (lineType == 0) {
			canvas.drawRect(rectF, paint);
		}
		if (lineType == 1) {
			canvas.drawRoundRect(rectF, rectRound, rectRound, paint);
		}
		if (lineType == 2) {
			canvas.drawOval(rectF, paint);
		}
		if (lineType == 3) {
			// Here the radius is half the shorter side, and the circle is not inset by the stroke.
			canvas.drawCircle(w / 2f, h / 2f, w > h ? h / 2f : w / 2f, paint);
		}

		return bitmap;
	}
}
