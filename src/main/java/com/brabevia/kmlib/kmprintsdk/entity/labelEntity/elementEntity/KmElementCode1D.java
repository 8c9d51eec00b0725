/*
 * Renders a one-dimensional barcode element into a label preview. drawPreView first chooses the
 * text. It then converts the millimetre box to pixels and has DrawsBarcode1d build a bitmap from
 * the size, rotation, barcodeType, textPlace, textHeight and textOffset. Finally it scales that
 * bitmap's rotatedBmp into the element's box on the screen canvas and recycles it.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode1d;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class KmElementCode1D extends KmElementFont {

    //region 字段

    /**
     * 条形码格式类型
     */
    @LabelAnnotation(name = "barcodeType", def = "0", type = "Integer")
    public int barcodeType = 0;

    /**
     * 条码内容旁边显示文本
     */
    @LabelAnnotation(name = "textPlace", def = "-1", type = "Integer")
    public int textPlace = -1;
    //endregion

    //region LEtEditLabel Draw1D 属性
    /**
     * 条形码内容 文字部分 宜高
     */
    @LabelAnnotation(name = "textHeight", def = "0", type = "Float")
    public float textHeight = 0;
    /**
     * 条形码内容 文字部分 宜偏移量
     */
    @LabelAnnotation(name = "textOffset", def = "5", type = "Float")
    public float textOffset = 5;

    /***
     * 条码离标签边缘的距离
     */
    public int space = Dimension.mm2px(0.5f);

    /**
     * 条形码处理后使用的宽度
     */
    public int useWidth;
    //endregion

    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
        // Text passed by the caller wins. If it is null or empty, the stored _content is converted
        // using the ISO-8859-1 charset name. If both are empty, nothing is drawn.
        if (text == null || "".equals(text)) {
            if (this._content == null || this._content.equals("")) {
                return;
            } else {
                text = KMString.byteStringToString(this._content, "ISO-8859-1");
            }
        }

        // 元素在标签中的位置和尺寸
        int useLeft = Dimension.mm2px(this.ElementLeft);
        int useTop = Dimension.mm2px(this.ElementTop);
        int w = Dimension.mm2px(this.ElementWidth);
        int h = Dimension.mm2px(this.ElementHeight);

        // 画条码
        DrawsBarcode1d m_draws = new DrawsBarcode1d(w, h, rotation, text, this.barcodeType, this.textPlace);
        // These are set before buildBitmap is called, so they are in place when the bitmap is
        // built.
        m_draws.m_textHeight = textHeight;
        m_draws.m_textOffset = textOffset;

        m_draws.buildBitmap();

        Paint p = new Paint();
        p.setAntiAlias(true);

        Bitmap bmpMap = m_draws.rotatedBmp;

        // The whole bitmap is scaled into the w by h pixel box, whatever size the drawer produced.
        // For example, a 30 by 10 mm element fills mm2px(30) by mm2px(10) pixels starting at
        // (useLeft, useTop).
        screenCanvas.drawBitmap(bmpMap, new Rect(0, 0, bmpMap.getWidth(), bmpMap.getHeight()), new Rect(useLeft, useTop, useLeft + w, useTop + h), p);

        // 释放资源
        if (!bmpMap.isRecycled()) {
            bmpMap.recycle();
        }
    }
}
