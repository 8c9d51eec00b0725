/*
 * Holds the full set of label-element properties as public fields, each tagged with a
 * LabelAnnotation that gives its key name and a type tag of Integer, Float or String. Drawing is
 * left to subclasses through drawPreView(Canvas, String). Font, preview-state, position, content,
 * barcode, QR, shape and data-link properties all sit together in this one class rather than being
 * split by element kind. setRotate is the one concrete helper: it returns a rotated copy and
 * recycles the bitmap it was given.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public abstract class BaseTypeEntity {
    /**
     * 类型属性
     */
    @LabelAnnotation(name = "type", type = "Integer")
    public int type;

    /**
     * 字体信息
     */
    @LabelAnnotation(name = "fontBlod", type = "Integer")
    public int fontBlod;
    @LabelAnnotation(name = "fontItalic", type = "Integer")
    public int fontItalic;
    @LabelAnnotation(name = "fontUnderline", type = "Integer")
    public int fontUnderline;
    @LabelAnnotation(name = "fontIndex", type = "Integer")
    public int fontIndex;
    @LabelAnnotation(name = "fontSize", type = "Float")
    public float fontSize;
    @LabelAnnotation(name = "fontWidthScale", type = "Float")
    public float fontWidthScale;
    /**
     * 各种预览视图的位置信息
     */
    @LabelAnnotation(name = "zoomdirect", type = "Integer")
    public int zoomdirect;
    /**
     * The preview-state flags here and below are stored as String rather than boolean, and their
     * annotations tag them as String.
     */
    @LabelAnnotation(name = "isselected", type = "String")
    public String isselected;
    @LabelAnnotation(name = "scale", type = "Float")
    public float scale;
    @LabelAnnotation(name = "ismoving", type = "String")
    public String ismoving;
    @LabelAnnotation(name = "isclicked", type = "String")
    public String isclicked;
    @LabelAnnotation(name = "iszoom", type = "String")
    public String iszoom;
    @LabelAnnotation(name = "isPrinter", type = "String")
    public String isPrinter;
    @LabelAnnotation(name = "isLock", type = "String")
    public String isLock;
    @LabelAnnotation(name = "RectLabelLeft", type = "Float")
    public float RectLabelLeft;
    @LabelAnnotation(name = "RectLabelTop", type = "Float")
    public float RectLabelTop;
    @LabelAnnotation(name = "RectLeft", type = "Float")
    public float RectLeft;
    @LabelAnnotation(name = "RectRight", type = "Float")
    public float RectRight;
    @LabelAnnotation(name = "blankSpaceWidth", type = "Float")
    public float blankSpaceWidth;
    @LabelAnnotation(name = "RectTop", type = "Float")
    public float RectTop;
    @LabelAnnotation(name = "RectBottom", type = "Float")
    public float RectBottom;
    /**
     * 元素Id
     */
    @LabelAnnotation(name = "id", type = "String")
    public String id;
    /**
     * 旋转角度
     */
    @LabelAnnotation(name = "rate", type = "Float")
    public float rate;
    @LabelAnnotation(name = "left", type = "Float")
    public float left;
    @LabelAnnotation(name = "top", type = "Float")
    public float top;
    @LabelAnnotation(name = "width", type = "Float")
    public float width;
    @LabelAnnotation(name = "height", type = "Float")
    public float height;
    @LabelAnnotation(name = "_content", type = "String")
    public String _content;
    @LabelAnnotation(name = "img1d", type = "String")
    public String img1d;
    @LabelAnnotation(name = "encoding", type = "Integer")
    public int encoding = 0;
    /**
     * In Element1DCode, which declares its own barcodeType, the value 0 falls to the CODE_128
     * branch of its switch.
     */
    @LabelAnnotation(name = "barcodeType", type = "Integer")
    public int barcodeType = 0;
    @LabelAnnotation(name = "tempHeight", type = "Float")
    public float tempHeight;
    @LabelAnnotation(name = "tempWidth", type = "Float")
    public float tempWidth;

    /**
     * 二维码相关属性
     */
    @LabelAnnotation(name = "errorCorrectionLevel", type = "Integer")
    public int errorCorrectionLevel;
    /**
     * 形状相关属性
     */
    @LabelAnnotation(name = "barckgroundTransparency", type = "Integer")
    public int barckgroundTransparency;
    /**
     * 链接数据相关
     */
    @LabelAnnotation(name = "dataSourceColName", type = "String")
    public String dataSourceColName;
    //链接数据的列名
    @LabelAnnotation(name = "dataSourceColIndex", type = "String")
    public String dataSourceColIndex;
    //链接数据的列索引

    @LabelAnnotation(name = "Title", type = "String")
    public String Title;
    /**
     * 可再输入的内容
     */
    @LabelAnnotation(name = "FormatContent", type = "String")
    public String FormatContent;

    /**
     * 画图
     *
     * @param canvas
     */
    public abstract void drawPreView(Canvas canvas, String web);

    /**
     * Rotates bp by rate degrees about its centre. The pivot coordinates are truncated by integer
     * division, so a 101 by 50 bitmap pivots at (50, 25).
     */
    public Bitmap setRotate(float rate, Bitmap bp) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rate, bp.getWidth() / 2, bp.getHeight() / 2);
        // With a rotation matrix and filtering on, createBitmap sizes the result to the rotated
        // bounds, so a 100 by 50 bitmap turned 90 degrees comes back 50 by 100.
        Bitmap rotateBmp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);
        // The source is recycled here, so after this call the caller must use only the returned
        // bitmap and must not draw or read bp again.
        if (!bp.isRecycled())
            bp.recycle();
        return rotateBmp;

    }
}
