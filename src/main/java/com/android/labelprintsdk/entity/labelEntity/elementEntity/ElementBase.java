/*
 * Declares the properties and the drawing contract shared by the element classes. Each subclass's
 * drawPreView receives the canvas, an optional external data string and the LabelEntity. The
 * drawing subclasses turn tempWidth, tempHeight, RectLabelLeft and RectLabelTop into a pixel box
 * through Dimension.mm2px. Annotated fields carry LabelAnnotation key names and type tags, while
 * m_realtop and m_realheight carry none and start at 0. rotateBmp is the shared rotation step, and
 * its callers here invoke it only when rate is non-zero.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;

public abstract class ElementBase {

    /**
     * 元素Id
     */
    @LabelAnnotation(name = "id", type = "String")
    public String id;                       // 元素Id

    @LabelAnnotation(name = "tempHeight", type = "Float")
    public float tempHeight;

    @LabelAnnotation(name = "tempWidth", type = "Float")
    public float tempWidth;
    /**
     * 类型属性
     */
    @LabelAnnotation(name = "type", type = "Integer")
    public int type;                     //元素类型
    /**
     * 各种预览视图的位置信息
     */
    @LabelAnnotation(name = "zoomdirect", type = "Integer")
    public int zoomdirect;
    @LabelAnnotation(name = "isPrinter", type = "String")
    public String isPrinter;         //是否打印
    @LabelAnnotation(name = "isLock", type = "String")
    public String isLock;             //是否锁定位置
    @LabelAnnotation(name = "RectLabelLeft", type = "Float")
    public float RectLabelLeft;                   //左上角x坐标
    @LabelAnnotation(name = "FollowUp", type = "Boolean")
    public boolean FollowUp = false; // 是否跟随跟新高度
    @LabelAnnotation(name = "FollowId", type = "String")
    public String FollowId = ""; //跟随的Id
    @LabelAnnotation(name = "RectLabelTop", type = "Float")
    public float RectLabelTop;                    //左上角y坐标
    /**
     * 实际位置信息
     */
    public int m_realtop = 0;
    public int m_realheight = 0;
    @LabelAnnotation(name = "dataSourceColName", type = "String")
    public String dataSourceColName;

    //链接数据的列名
    @LabelAnnotation(name = "dataSourceColIndex", type = "String")
    public String dataSourceColIndex;
    /**
     * 缩放比例
     */
    @LabelAnnotation(name = "scale", type = "Float")
    public float scale;
    /**
     * 旋转角度
     */
    @LabelAnnotation(name = "rate", type = "Float")
    public float rate;

    /**
     * 画图
     *
     * @param canvas
     * @param web    外部传入的数据
     */
    public abstract void drawPreView(Canvas canvas, String web, LabelEntity label);

    /**
     * 旋转图片
     *
     * @param rate
     * @param bp
     * @return
     */
    public Bitmap rotateBmp(float rate, Bitmap bp) {
        // Rotates about the integer-truncated centre of bp and returns a new bitmap sized to the
        // rotated bounds. bp is recycled, so callers must replace their reference with the result,
        // as each drawPreView here does with b = rotateBmp(rate, b).
        Matrix matrix = new Matrix();
        matrix.setRotate(rate, bp.getWidth() / 2, bp.getHeight() / 2);
        Bitmap rotateBmp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);
        if (!bp.isRecycled())
            bp.recycle();
        return rotateBmp;

    }

    /**
     * 背景透明度
     */
    @LabelAnnotation(name = "backgroundTransparency", type = "Integer")
    public int backgroundTransparency;
    @LabelAnnotation(name = "_content", type = "String")
    public String _content;
    @LabelAnnotation(name = "iszoom", type = "String")
    public String iszoom;
    @LabelAnnotation(name = "Title", type = "String")
    public String Title;
    /**
     * 可再输入的内容
     */
    @LabelAnnotation(name = "FormatContent", type = "String")
    public String FormatContent;
}
