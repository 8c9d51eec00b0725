/*
 * Abstract base for every label element. It holds the state shared by all elements: identity and
 * type, data-source binding, the content, rotation, the position and size in millimetres with
 * matching pixel fields, follow settings and formatting. Most fields carry a LabelAnnotation
 * giving a key, a default as text and a type name. That key may differ from the field name:
 * isPrint maps to isPrinter, RectLabelLeft to ElementLeft, and tempWidth and tempHeight to the
 * size. Subclasses implement drawPreView to paint themselves onto a preview canvas, and they use
 * isVertical when the rotation turns the element on its side.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Canvas;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;

/**
 * 所有Label的Element基类
 */
public abstract class KmElementBase {

    //region 变量
    /**
     * 元素自身的唯一标识ID
     */
    @LabelAnnotation(name = "id", def = "", type = "String")
    public String id;

    /**
     * 元素类型
     */
    @LabelAnnotation(name = "type", def = "0", type = "Integer")
    public int type;

    /**
     * 绑定数据源列名称
     */
    @LabelAnnotation(name = "dataSourceColName", def = "", type = "String")
    public String dataSourceColName;

    /**
     * 标签打印情况，默认是0
     */
    @LabelAnnotation(name = "isPrint", def = "0", type = "Integer")
    public Integer isPrinter;


    // 元素是否锁定
    @LabelAnnotation(name = "isLock", def = "0", type = "String")
    public String isLock;

    /**
     * 数据源绑定的列索引
     */
    @LabelAnnotation(name = "dataSourceColIndex", def = "", type = "String")
    public String dataSourceColIndex;

    /**
     * 元素显示的内容
     */
    @LabelAnnotation(name = "_content", def = "", type = "String")
    public String _content;

    //region 元素在标签内部的位置属性

    /**
     * 元素旋转角度
     */
    @LabelAnnotation(name = "rotation", def = "0", type = "Integer")
    public int rotation;


    /**
     * 元素距离标签左边的偏移量(mm)
     */
    @LabelAnnotation(name = "RectLabelLeft", def = "0", type = "Float")
    public float ElementLeft;

    /**
     * 元素距离标签Top边的偏移量(mm)
     */
    @LabelAnnotation(name = "RectLabelTop", def = "0", type = "Float")
    public float ElementTop;

    /**
     * 元素的宽度(mm)
     */
    @LabelAnnotation(name = "tempWidth", def = "0", type = "Float")
    public float ElementWidth;

    /**
     * 元素的高度(mm)
     */
    @LabelAnnotation(def = "0", name = "tempHeight", type = "Float")
    public float ElementHeight;

    /**
     * 基础缩放
     */
    public float scale = 1f;

    /**
     * 元素的实际宽度（像素）
     */
    public int m_realwidth;

    /**
     * 元素的实际高度（像素）
     */
    public int m_realheight;

    /**
     * 元素距离标签左边的偏移量（像素）
     */
    public int m_realleft;

    /**
     * 元素距离标签Top边的偏移量（像素）
     */
    public int m_realtop;

    //endregion

    //region 跟随的信息

    //是否跟随
    @LabelAnnotation(name = "FollowUp", def = "false", type = "Boolean")
    public boolean FollowUp = false;

    //是否左边跟随
    @LabelAnnotation(name = "FollowLeft", def = "false", type = "Boolean")
    public boolean FollowLeft = false;

    /***
     *  跟随的跟随id
     ***/
    @LabelAnnotation(name = "FollowId", def = "", type = "String")
    public String FollowId = "";

    //endregion

    //endregion

    //region 其他属性

    /**
     * 单独列打印（不设置默认即可）
     */
    public String iszoom;

    // 内容格式化字符串
    @LabelAnnotation(name = "FormatContent", def = "", type = "String")
    public String FormatContent;

    /**
     * 标题内容
     */
    @LabelAnnotation(name = "Title", def = "", type = "String")
    public String Title;

    /**
     * 标签元素的背景透明度
     */
    @LabelAnnotation(name = "backgroundTransparency", def = "0", type = "Integer")
    public int backgroundTransparency;

    //endregion

    /**
     * 是否是竖向排列
     *
     * @return 如果元素旋转角度不是0、2或180, return true;否则return false
     */
    public boolean isVertical() {
        boolean b;
        // Only 0, 2 and 180 count as horizontal. Every other value counts as vertical, so 90, 270,
        // -90 and even 360 all return true.
        switch (rotation) {
            case 0:
            case 2:
            case 180:
                b = false;
                break;
            default:
                b = true;
                break;
        }
        return b;
    }

    /**
     * Each implementation here converts the millimetre fields with Dimension.mm2px and draws at
     * the element's own pixel offset. The barcode elements take text ahead of _content; the other
     * elements ignore text.
     */
    public abstract void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity);
}
