/*
 * Abstract layer that adds font and text-layout settings to the base element. These cover font
 * choice by index and name, size, italic, bold, underline, width scale, alignment and character
 * spacing. All are stored under LabelAnnotation keys for subclasses such as the 1D barcode
 * element.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * The bold flag is stored under the annotation key fontBlod while the field is named fontBold, so
 * the two names must be kept as they are.
 */
public abstract class KmElementFont extends KmElementBase {

    /**
     * 字体在数组的位置
     */
    @LabelAnnotation(name = "fontIndex", def = "0", type = "Integer")
    public int fontIndex;
    /**
     * 字体大小
     */
    @LabelAnnotation(name = "fontSize", def = "0", type = "Float")
    public float fontSize;
    /**
     * 字体
     */
    @LabelAnnotation(name = "fontName", def = "", type = "String")
    public String fontName;


    /**
     * 斜体
     */
    @LabelAnnotation(name = "fontItalic", def = "0", type = "Integer")
    public int fontItalic;

    /**
     * 字体加粗
     */
    @LabelAnnotation(name = "fontBlod", def = "0", type = "Integer")
    public int fontBold;

    /**
     * 下划线
     */
    @LabelAnnotation(name = "fontUnderline", def = "0", type = "Integer")
    public int fontUnderline;

    // 字体宽度缩放
    @LabelAnnotation(name = "fontWidthScale", def = "0", type = "Float")
    public float fontWidthScale;

    // 文本对齐方式
    @LabelAnnotation(name = "textAlignMode", def = "0", type = "Integer")
    public int textAlignMode = 0;

    //字符间距
    @LabelAnnotation(name = "textCellSpace", def = "0", type = "Float")
    public float textCellSpace = 0f;
}
