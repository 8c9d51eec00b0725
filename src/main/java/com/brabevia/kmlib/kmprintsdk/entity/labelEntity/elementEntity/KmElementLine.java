/*
 * Renders a line element into a label preview. drawPreView converts the millimetre box to pixels
 * and has DrawsLine build a bitmap from the box, rotation, lineType and lineStyle. It rotates the
 * bitmap when rotation is non-zero, draws it at the element's offset, then recycles it.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brabevia.kmlib.kmcommon.draws.DrawsLine;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class KmElementLine extends KmElementBase {

    //region 字段

    /***
     * 线类型
     */
    @LabelAnnotation(name = "lineType", def = "0", type = "Integer")
    public int lineType = 0;

    /***
     * 线宽度（mm）
     */
    @LabelAnnotation(name = "lineStrokeWidth", def = "1", type = "Float")
    public float lineStrokeWidth = 1f;

    /***
     * 线样式
     */
    @LabelAnnotation(name = "lineStyle", def = "0", type = "Integer")
    public int lineStyle = 0;

    //endregion

    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
        int w = Dimension.mm2px(this.ElementWidth);
        int h = Dimension.mm2px(this.ElementHeight);

        int m_useLeft = Dimension.mm2px(this.ElementLeft);
        int m_useTop = Dimension.mm2px(this.ElementTop);
        // build returns a fresh bitmap for this call, which is released at the end of the method.
        DrawsLine m_drawLine = new DrawsLine(w, h, rotation, h, this.lineType, this.lineStyle);
        Bitmap m_bmp = m_drawLine.build();
        Paint myPaint = new Paint();
        // A rotation of 0 skips bmpRotate and keeps the built bitmap as it is.
        if (rotation != 0) {
            m_bmp = Utils.bmpRotate(m_bmp, rotation);
        }
        // The bitmap is drawn at its own pixel size with its top-left corner at the element's
        // position. It is not scaled into a box, unlike the barcode and picture elements.
        screenCanvas.drawBitmap(m_bmp, m_useLeft, m_useTop, myPaint);
        // 释放资源
        if (!m_bmp.isRecycled()) {
            m_bmp.recycle();
        }
    }
}
