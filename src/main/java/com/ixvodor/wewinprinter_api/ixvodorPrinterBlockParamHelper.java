/*
 * Holds the settings of one drawable layer on a label as a serializable bean. These settings are
 * its kind (text, image, line or rectangle outline), position, size, rotation, image bitmap and
 * scale, line width, and text styling. getPaint turns the text settings into a new Android Paint.
 * It picks the typeface from an explicit Typeface first, then a font file path, then the platform
 * default, and then applies size, bold, underline, strikethrough, italic skew and alignment. Every
 * setter stores its value as given, except setImageScaleMultiple, which ignores values at or below
 * zero.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.Serializable;

/**
 * -----------------------------------------------
 * 图层辅助类
 * -----------------------------------------------
 */
public class ixvodorPrinterBlockParamHelper implements Serializable {

    /**
     * 类型
     */
    public enum ViewTypeEnum {
        /**
         * 文本
         */
        text,
        /**
         * 图片
         */
        image,
        /**
         * 线
         */
        line,
        /**
         * 矩形线框
         */
        rectangle_line
    }

    /**
     * 序列化
     */
    private static final long serialVersionUID = 1L;
    /**
     * A new layer is a text layer until setViewType changes it.
     */
    private ViewTypeEnum viewType = ViewTypeEnum.text;
    /**
     * 层对象类型
     */
    public ViewTypeEnum getViewType() {
        return viewType;
    }
    /**
     * 层对象类型
     */
    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    private float left = 0;
    /**
     * 图层左侧
     */
    public float getLeft() {
        return this.left;
    }
    /**
     * 图层左侧
     */
    public void setLeft(float left) {
        this.left = left;
    }

    private float top = 0;
    /**
     * 图层顶部
     */
    public float getTop() {
        return this.top;
    }
    /**
     * 图层顶部
     */
    public void setTop(float top) {
        this.top = top;
    }

    private float width = 0;
    /**
     * 图层宽度
     */
    public float getWidth() {
        return this.width;
    }
    /**
     * 图层宽度
     */
    public void setWidth(float width) {
        this.width = width;
    }

    private float height = 0;
    /**
     * 图层高度
     */
    public float getHeight() {
        return this.height;
    }
    /**
     * 图层高度
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Starts at 1 and only ever holds a positive value, because the setter rejects anything else.
     */
    private float imageScaleMultiple = 1;
    /**
     * 图片缩放倍数(小于等于0时忽略)
     */
    public void setImageScaleMultiple(float multiple) {
        // For example, setImageScaleMultiple(0) or setImageScaleMultiple(-2) returns here and
        // leaves the previous multiple, 1 by default, unchanged.
        if (multiple <= 0) {
            return;
        }
        this.imageScaleMultiple = multiple;
    }
    /**
     * 获取缩放倍数
     */
    public float getImageScaleMultiple(){
        return this.imageScaleMultiple;
    }

    private float rotation = 0;
    /**
     * 图层旋转角度
     *
     */
    public float getRotation() {
        return this.rotation;
    }
    /**
     * 图层旋转角度
     *
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Kept as the very object passed in, unlike the label background, which is copied.
     */
    private Bitmap bitmap;
    /**
     * 图片
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }
    /**
     * 图片
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private float lineWidth = 8;
    /**
     * 线宽(默认8)
     */
    public float getLineWidth() { return this.lineWidth; }
    /**
     * 线宽(默认8)
     */
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    /**
     * 获取图层的画笔
     *
     */
    public Paint getPaint() {
        Paint paint = new Paint();
        // The stroke width is fixed at 1 here; lineWidth is not read by getPaint.
        paint.setStrokeWidth(1.0f);
        //字体
        Typeface TextTypeface;
        // Any exception while choosing the typeface drops through to the platform default, so
        // getPaint does not throw for a bad font.
        try {
            // An explicit Typeface wins over paintFontPath; the path is only consulted when no
            // Typeface has been set.
            if (this.getPaintTypeface() != null) {
                TextTypeface = this.getPaintTypeface();
            } else {
                //字体文件存在则从文件载入，否则使用默认字体
                File tempFile = new File(this.getPaintFontPath());
                if(tempFile != null && tempFile.exists()){
                    TextTypeface = Typeface.createFromFile(this.getPaintFontPath());
                }else{
                    TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                }
            }
        } catch (Exception e) {
            // This is reached when building the File throws, for instance when paintFontPath is
            // null, or when Typeface.createFromFile fails on the file.
            TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }

        paint.setTypeface(TextTypeface);

        //避免字体获取失败，如无法获取到文字高度，则改用默认字体
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The metrics are read before setTextSize, so this test depends only on the typeface. A
        // descent of 0 is treated as a font that loaded but cannot measure text, and it is
        // replaced by the default.
        if(fm.descent == 0){
            TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            paint.setTypeface(TextTypeface);

        }

        // This applies the final choice, either the loaded typeface or the fallback picked by the
        // descent check.
        paint.setTypeface(TextTypeface);
        //字号
        paint.setTextSize(this.getPaintTextSize());
        //文字粗细
        paint.setFakeBoldText(this.getPaintTextBold());
        //下划线
        paint.setUnderlineText(this.getPaintTextUnderLine());
        //删除线
        paint.setStrikeThruText(this.getPaintTextDeleteLine());
        //文字是否倾斜
        if(this.getPaintTextItalic()){
            // A negative skew slants glyphs to the right, giving a synthetic italic for typefaces
            // without a real italic style.
            paint.setTextSkewX(-0.25f);
        }else{
            paint.setTextSkewX(0f);
        }
        //文本对齐方式
        paint.setTextAlign(this.getPaintTextAlign());
        // A fresh Paint is built on every call. Changing the layer's settings afterwards does not
        // affect a Paint already returned, and changing that Paint does not change the layer.
        return paint;
    }

    /**
     * This is only used when paintTypeface is null, and only if the file at this path exists.
     */
    private String paintFontPath = "";
    /**
     * 获取画笔字体路径
     */
    public String getPaintFontPath() {
        return paintFontPath;
    }
    /**
     * 设置画笔字体路径
     */
    public void setPaintFontPath(String _paintFontPath) {
        paintFontPath = _paintFontPath;
    }

    private Typeface paintTypeface = null;
    /**
     * 获取画笔字体
     */
    public Typeface getPaintTypeface() {
        return paintTypeface;
    }
    /**
     * 设置画笔字体
     */
    public void setPaintTypeface(Typeface typeface) {
        paintTypeface = typeface;
    }

    /**
     * Starts at 0 and is passed straight to Paint.setTextSize, so a caller must set a size for
     * text to be visible.
     */
    private float paintTextSize = 0;
    /**
     * 获取画笔字体大小
     */
    public float getPaintTextSize() {
        return paintTextSize;
    }
    /**
     * 设置画笔字体大小
     */
    public void setPaintTextSize(float paintTextSize) {
        this.paintTextSize = paintTextSize;
    }

    private boolean paintTextBold = false;
    /**
     * 获取画笔字体是否加粗
     */
    public boolean getPaintTextBold() {
        return paintTextBold;
    }
    /**
     * 设置画笔字体是否加粗
     */
    public void setPaintTextBold(boolean paintTextBold) {
        this.paintTextBold = paintTextBold;
    }

    private boolean paintTextItalic = false;
    /**
     * 获取画笔字体是否斜体
     */
    public boolean getPaintTextItalic() {
        return paintTextItalic;
    }
    /**
     * 设置画笔字体是否斜体
     */
    public void setPaintTextItalic(boolean paintTextItalic) {
        this.paintTextItalic = paintTextItalic;
    }

    private boolean paintTextUnderLine = false;
    /**
     * 获取画笔字体是否带下划线
     */
    public boolean getPaintTextUnderLine() {
        return paintTextUnderLine;
    }
    /**
     * 设置画笔字体是否带下划线
     */
    public void setPaintTextUnderLine(boolean paintTextUnderLine) {
        this.paintTextUnderLine = paintTextUnderLine;
    }

    private boolean paintTextDeleteLine = false;
    /**
     * 获取画笔字体是否带删除线
     */
    public boolean getPaintTextDeleteLine() {
        return paintTextDeleteLine;
    }
    /**
     * 设置画笔字体是否带删除线
     */
    public void setPaintTextDeleteLine(boolean paintTextDeleteLine) {
        this.paintTextDeleteLine = paintTextDeleteLine;
    }

    /**
     * Text is left-aligned unless set otherwise; the value goes straight to Paint.setTextAlign.
     */
    private Paint.Align paintTextAlign = Paint.Align.LEFT;
    /**
     * 获取画笔对齐方式
     */
    public Paint.Align getPaintTextAlign() {
        return paintTextAlign;
    }
    /**
     * 设置画笔对齐方式
     */
    public void setPaintTextAlign(Paint.Align _paintTextAlign) {
        paintTextAlign = _paintTextAlign;
    }

    /**
     * Stored only; neither this offset nor contentTop is read by getPaint.
     */
    private float contentLeft = 0;
    /**
     * 内容距左边距离
     */
    public float getContentLeft() {
        return contentLeft;
    }
    /**
     * 设置内容距左边距离
     */
    public void setContentLeft(float contentLeft){
        this.contentLeft = contentLeft;
    }

    private float contentTop = 0;
    /**
     * 内容距顶部距离
     */
    public float getContentTop() {
        return contentTop;
    }
    /**
     * 设置内容距顶部距离
     */
    public void setContentTop(float contentTop) {
        this.contentTop = contentTop;
    }

    /**
     * Null until set. The setter keeps the caller's array itself, so later edits to that array
     * show through getBlockTextParamList.
     */
    private String[] blockTextParamList = null;
    /**
     * 图层文字的绘制参数列表
     */
    public String[] getBlockTextParamList() {
        return blockTextParamList;
    }
    /**
     * 设置图层文字的绘制参数列表
     */
    public void setBlockTextParamList(String[] blockTextParamList) {
        this.blockTextParamList = blockTextParamList;
    }

}
