/*
 * Text element of a label, a Block whose type the constructor sets to Text. Defaults are font size
 * 3, style 0, font name 黑体, left and top alignment, and needResize true. maxW, maxH and lineOffset
 * start at 0, while content and myFont start null. clone gives a shallow field-by-field copy.
 */
package cn.com.ixvodor.extapi.model;

import android.graphics.Typeface;

import cn.com.ixvodor.extapi.universal.WwCommon;

public class TextBlock extends Block implements Cloneable
{
    public float fontSize;
    public int textStyle;
    public Typeface myFont;
    public String fontName;
    public float maxW;
    public float maxH;
    public float lineOffset;
    public String content;
    public WwCommon.HorizontalAlignment horizontalAlignment;
    public WwCommon.VerticalAlignment verticalAlignment;
    public boolean needResize;

    public TextBlock() {
        fontSize = 3;
        textStyle = 0;
        this.fontName = "黑体";
        this.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
        this.verticalAlignment = WwCommon.VerticalAlignment.Top;
        this.needResize = true;
        // type is a Block field; setting it here means every new TextBlock starts out as Text
        // without the caller doing so.
        type = WwCommon.BlockType.Text;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getMaxW() {
        return this.maxW;
    }

    public void setMaxW(float maxW) {
        this.maxW = maxW;
    }

    public float getMaxH() {
        return this.maxH;
    }

    public void setMaxH(float maxH) {
        this.maxH = maxH;
    }

    public float getLineOffset() {
        return lineOffset;
    }

    public void setLineOffset(float lineOffset) {
        this.lineOffset = lineOffset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public WwCommon.HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(WwCommon.HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public WwCommon.VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(WwCommon.VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public boolean isNeedResize() {
        return needResize;
    }

    public void setNeedResize(boolean needResize) {
        this.needResize = needResize;
    }

    public Typeface getMyFont() {
        return myFont;
    }

    public void setMyFont(Typeface myFont) {
        this.myFont = myFont;
    }

    @Override
    public TextBlock clone(){
        TextBlock o= null;
        try {
            // Object.clone copies fields shallowly, so the copy shares the same content String,
            // Typeface and enum objects as the original, and Block's fields are copied the same
            // way.
            o = (TextBlock)super.clone();
        } catch (CloneNotSupportedException e) {
            // Only reached if cloning were refused; the method then prints the trace and returns
            // null instead of throwing.
            e.printStackTrace();
        }
        return o;
    }
}
