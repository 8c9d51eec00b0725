/*
 * Adds the font properties to ElementBase for text-bearing elements. Element1DCode reads fontBlod,
 * fontItalic and fontUnderline as on/off flags, where any non-zero value turns the effect on.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

public abstract class ElementFont extends ElementBase {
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
}
