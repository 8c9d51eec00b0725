package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode2d;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;

/**
 * Previews a two-dimensional barcode (QR code, Data Matrix or PDF417, by barcodeType).
 */
public class Element2DCode extends ElementBase {

    @LabelAnnotation(name = "barcodeType", type = "Integer")
    public int barcodeType;
    @LabelAnnotation(name = "errorCorrectionLevel", type = "Integer")
    public int errorCorrectionLevel;
    @LabelAnnotation(name = "encoding", type = "Integer")
    public int encoding;
    @LabelAnnotation(name = "version", type = "Integer")
    public int version = 0;
    @LabelAnnotation(name = "margin", type = "Integer")
    public int margin = 0;
    @LabelAnnotation(name = "autoexpand", type = "Integer")
    public int autoexpand = 0;

    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {
        String data2d;
        if (web != null && !"".equals(web)) {
            data2d = web;
        } else if (_content != null && !_content.equals("")) {
            data2d = StringConvert.byteStringToString(_content, "UTF-8");
        } else {
            return;
        }

        int w = Dimension.mm2px(tempWidth);
        int h = Dimension.mm2px(tempHeight);
        int left = Dimension.mm2px(RectLabelLeft);
        int top = Dimension.mm2px(RectLabelTop);

        DrawsBarcode2d draws = new DrawsBarcode2d(w, h, 0, data2d, barcodeType, encoding, version,
                errorCorrectionLevel, margin, autoexpand, null);
        draws.buildBitmap();
        Bitmap b = draws.originBmp;
        if (b == null)
            return;
        if (rate != 0) {
            b = rotateBmp(rate, b);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(left, top, left + w, top + h), paint);
        if (!b.isRecycled())
            b.recycle();
    }
}
