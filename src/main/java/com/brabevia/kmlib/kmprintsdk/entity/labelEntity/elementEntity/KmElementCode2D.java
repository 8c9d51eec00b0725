/*
 * Renders a two-dimensional barcode element into a label preview. drawPreView picks the text and
 * converts the millimetre box to pixels. It then passes the size, rotation, format, encoding,
 * version, error-correction level, margin and autoexpand to DrawsBarcode2d. The resulting
 * originBmp is rotated here when needed, scaled into the element's box on the screen canvas, and
 * recycled.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode2d;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

/**
 * This class redeclares backgroundTransparency, which hides the field of the same name in
 * KmElementBase. Access through a KmElementBase reference reads the base copy, while access
 * through this type reads this one.
 */
public class KmElementCode2D extends KmElementBase {

    //region 字段

    /**
     * 二维码格式类型
     */
    @LabelAnnotation(name = "barcodeType", def = "0", type = "Integer")
    public int barcodeType;

    /**
     * 纠错级别
     */
    @LabelAnnotation(name = "errorCorrectionLevel", def = "0", type = "Integer")
    public int errorCorrectionLevel;


    /**
     * 二维码编码格式
     */
    @LabelAnnotation(name = "encoding", def = "0", type = "Integer")
    public int encoding;

    //endregion

    //region LEtEditLabel字段
    /**
     * 版本号
     */
    @LabelAnnotation(name = "version", def = "0", type = "Integer")
    public int version = 0;
    /**
     * 二维码背景色透明度.
     */
    @LabelAnnotation(name = "backgroundTransparency", def = "0", type = "Integer")
    public int backgroundTransparency = 0;

    /**
     * 二维码白边 即空白边框的大小，默认0
     */
    @LabelAnnotation(name = "margin", def = "0", type = "Integer")
    public int margin = 0;

    /**
     * 自动扩充大小，0为不扩充
     */
    @LabelAnnotation(name = "autoexpand", def = "0", type = "Integer")
    public int autoexpand = 0;
    //endregion

    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
        // This follows the same fallback as the 1D barcode: caller text first, then _content,
        // otherwise nothing is drawn. Here, though, _content is converted using the UTF-8 charset
        // name.
        if (TextUtils.isEmpty(text)) {
            if (TextUtils.isEmpty(this._content)) {
                return;
            } else {
                text = KMString.byteStringToString(this._content, "UTF-8");
            }
        }

        // 元素在标签中的位置和尺寸
        int useLeft = Dimension.mm2px(this.ElementLeft);
        int useTop = Dimension.mm2px(this.ElementTop);

        int w = Dimension.mm2px(this.ElementWidth);
        int h = Dimension.mm2px(this.ElementHeight);

        DrawsBarcode2d draws;
        // The final argument is passed as null.
        draws = new DrawsBarcode2d(
                w, h, rotation, text, barcodeType, encoding, version, errorCorrectionLevel, margin, autoexpand, null);

        draws.buildBitmap();
        // Unlike the 1D element, rotation is applied here with Utils.bmpRotate on the drawer's
        // originBmp. A rotation of 0 uses the bitmap unchanged.
        Bitmap bmpMap = draws.originBmp;
        if (rotation != 0) {
            bmpMap = Utils.bmpRotate(bmpMap, rotation);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);

        // The possibly rotated bitmap is stretched into the unrotated w by h box.
        screenCanvas.drawBitmap(bmpMap, new Rect(0, 0, bmpMap.getWidth(), bmpMap.getHeight()), new Rect(useLeft, useTop, useLeft + w, useTop + h), p);

        // 释放资源
        if (!bmpMap.isRecycled()) {
            bmpMap.recycle();
        }
    }
}
