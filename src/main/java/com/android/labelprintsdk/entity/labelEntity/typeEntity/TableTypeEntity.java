/*
 * Draws a table grid of rowcount rows by cellcount columns, with rules strokeWidth millimetres
 * thick. It is built in an off-screen bitmap of tempWidth by tempHeight, rotated by rate, and
 * drawn at RectLabelLeft/RectLabelTop.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;

public class TableTypeEntity extends BaseTypeEntity {
	@LabelAnnotation(name = "rowcount", type = "Integer")
	public int rowcount;
	@LabelAnnotation(name = "cellcount", type = "Integer")
	public int cellcount;

	@LabelAnnotation(name = "strokeWidth", type = "Float")
	public float strokeWidth = 0.5f;

	@Override
	public void drawPreView(Canvas canvas, String printData) {
		// The zero guard keeps getTable from dividing by zero when it sizes the cells.
		if (cellcount == 0 || rowcount == 0) {
			return;
		}
		int mm2px_w = Dimension.mm2px(tempWidth);
		int mm2px_h = Dimension.mm2px(tempHeight);

		int mm2px_x = Dimension.mm2px(RectLabelLeft);
		int mm2px_y = Dimension.mm2px(RectLabelTop);

		int strokeWidth_mm2px = Dimension.mm2px(strokeWidth);

		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);

		Bitmap map = getTable(mm2px_w, mm2px_h, strokeWidth_mm2px);

		if (rate != 0) {
			map = setRotate(rate, map);
		}
		canvas.drawBitmap(map, mm2px_x, mm2px_y, paint);
		if (!map.isRecycled()) {
			map.recycle();
		}
	}

	public Bitmap getTable(int w, int h, int line) {
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(line);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		float colH = (h - (rowcount + 1f) * line) / rowcount;
		float rowW = (w - (cellcount + 1f) * line) / cellcount;

		for (int i = 0; i <= cellcount; i++) {
			// Each rule comes after i cells and i rules, shifted by half a rule because the stroke
			// is centred on x.
			float x = i * (line + rowW) + line / 2f;
			canvas.drawLine(x, 0, x, h, paint);
		}

		for (int i = 0; i <= rowcount; i++) {
			float y = i * (line + colH) + line / 2f;
			canvas.drawLine(0, y, w, y, paint);
		}
		return bitmap;
	}

}
