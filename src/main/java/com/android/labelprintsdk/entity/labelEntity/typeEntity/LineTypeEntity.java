/*
 * Renders a horizontal line item, and declares the shape settings lineType, fillRect, rectRound
 * and lineStrokeWidth that FrameTypeEntity inherits and reads.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;

public class LineTypeEntity extends BaseTypeEntity {

	@Override
	public void drawPreView(Canvas canvas, String printData) {
		int mm2px_w = Dimension.mm2px(tempWidth);
		int mm2px_h = Dimension.mm2px(tempHeight);
		
		int mm2px_x = Dimension.mm2px(RectLabelLeft);
		int mm2px_y = Dimension.mm2px(RectLabelTop);
		
		Bitmap bitmap = getLine(mm2px_w, mm2px_h);
		if (rate != 0) {
			bitmap = setRotate(rate, bitmap);
		}
		canvas.drawBitmap(bitmap, mm2px_x, mm2px_y, new Paint());
		if (bitmap.isRecycled() == false) {
			bitmap.recycle();
		}
	}

	@LabelAnnotation(name = "lineType", type = "Integer")
	public int lineType;
	@LabelAnnotation(name = "fillRect", type = "Integer")
	public int fillRect;
	@LabelAnnotation(name = "rectRound", type = "Float")
	public float rectRound;
	/**
	 * Millimetres, default 0.5; FrameTypeEntity uses it for its outline width.
	 */
	@LabelAnnotation(name = "lineStrokeWidth", type = "Float")
	public float lineStrokeWidth = 0.5f;

	public Bitmap getLine(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		TextPaint paint = new TextPaint();
		// The stroke is as thick as the bitmap is tall, and it runs along the vertical middle. The
		// bar therefore fills all h pixels across all w pixels, so the line's thickness is
		// tempHeight.
		paint.setStrokeWidth(h);
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawLine(0, h / 2f, w, h / 2f, paint);
		return bitmap;
	}

}
