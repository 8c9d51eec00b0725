/*
 * Renders a label's text element into a bitmap for preview and paints it onto the given canvas at
 * the element's position. drawPreView picks the text, converts millimetre and point sizes to
 * pixels, and calls getAllText. getAllText sets up the paint and row spacing, then asks
 * getSingleLineData for each line's start offset, per-character gap and character count.
 * Characters are drawn one at a time. The result may be rotated, and it is recycled after drawing.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;

/**
 * 文字类型实体类
 */
public class TextTypeEntity extends BaseTypeEntity {

    /**
     * 绘制对齐方式
     */
    @LabelAnnotation(name = "textAlignMode",type = "Integer")
    public int textAlignMode;

    /**
     * 文字绘制模式
     */
    @LabelAnnotation(name = "textMode",type = "Integer")
    public int textMode;
    /**
     * 行间距
     */
    @LabelAnnotation(name = "textRowSpaceHeight",type = "Float")
    public float textRowSpaceHeight;
    /**
     * 字间距
     */
    @LabelAnnotation(name = "textCellSpace",type = "Float")
    public float textCellSpace;

    float[] fontSizes = {8,9,10,11,12,14,16,18,20,22,24,26,28,36,48,72,42,36,26,24,22,18,16,15,14,12,10.5f,9,7.5f,6.5f,5.5f,5};

    /**
     * 行间距绘制模式
     */
    @LabelAnnotation(name = "rowSpaceMode",type = "Integer")
    public int rowSpaceMode = -1;

    @Override
    public void drawPreView(Canvas canvas, String printData) {
        //原始文字的处理
        if (printData == null || "".equals(printData)) {
            // With no print data, a preview is drawn only from literal content; an element bound
            // to a data column draws nothing.
            if (_content == null || _content.equals("") || dataSourceColName.length() > 0) {
                return;
            }
            printData = StringConvert.byteStringToString(_content,"UTF-8");
        }
        //获取绘制大小
        int mmFontSize = Dimension.mm2px(fontSize * 0.3527f);
        // The frame height is saved before tempHeight is cleared, so the 180° case below can still
        // align to it.
        int TextH = Dimension.mm2px(tempHeight);
        // Zeroing tempHeight makes height 0, so the canvas height is used and getAllText crops the
        // bitmap to the rows it drew.
        tempHeight = 0;
        int width = Dimension.mm2px(tempWidth);
        int height = Dimension.mm2px(tempHeight);
        int left = Dimension.mm2px(RectLabelLeft);
        int top = Dimension.mm2px(RectLabelTop);
        Bitmap bmpText;
        if(height==0){
            bmpText = getAllText(width, canvas.getHeight(), mmFontSize, printData);
        }else{
            bmpText = getAllText(width, height, mmFontSize, printData);
        }

        if (rate != 0) {
            bmpText = setRotate(rate, bmpText);
        }
        if(rate==180){
            // After a half turn the text must end at the frame's bottom, so top moves down by the
            // frame height minus the bitmap height.
            top = top+TextH-bmpText.getHeight();
        }
        //创建画笔并开始绘制
        Paint textPaint = new Paint();
        canvas.drawBitmap(bmpText, left, top, textPaint);
        if (!bmpText.isRecycled()) {
            // The bitmap is not kept after drawing, so its pixels are freed at once.
            bmpText.recycle();
        }
    }

    public Bitmap getAllText(int width, int height, int fontSize, String printData) {
        // Dropping '\r' makes CRLF one line break.
        printData = printData.replaceAll("\r", "");
        // The trailing '\n' makes getSingleLineData end the last line through its newline branch.
        // Without it, count would stay 0 and the outer loop would never advance.
        printData = printData + "\n";
        char[] allTempText = printData.toCharArray();
        float top = 0;
        Bitmap bitmapText = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cvsText = new Canvas(bitmapText);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        //设置下划线文字样式 单独设置
        textPaint.setUnderlineText(fontUnderline !=0);
        //设置粗体、斜体样式
        if(fontBlod !=0 && fontItalic !=0) {
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD_ITALIC));
        } else if(fontBlod !=0){
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        } else if(fontItalic !=0){
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(),Typeface.ITALIC));
        }

        if(fontWidthScale != 0){
            textPaint.setTextScaleX(fontWidthScale);
        }

        //获取字间距
        int cellSpace = Dimension.mm2px(textCellSpace);
        //文字高度，不超过字号大小
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The row height is capped at the font size. Ascent -11 and descent 3 at size 12 gives 14,
        // capped to 12.
        float textHeight = metrics.descent - metrics.ascent;
        if (textHeight > fontSize) {
            textHeight = fontSize;
        }
        int spaceH;
        // Mode 1 adds half a row (20 px gives 10), mode 2 adds a full row, mode 3 pads each row to
        // a fixed pitch, and any other mode adds nothing.
        switch (rowSpaceMode) {
            case 1:
                spaceH = (int) (textHeight * 0.5f);
                break;
            case 2:
                spaceH = (int) textHeight;
                break;
            case 3:
                spaceH = (int) (Dimension.mm2px(textRowSpaceHeight) - textHeight);
                break;
            case 0://默认以及case0
            default:
                spaceH = 0;
                break;
        }


        int i =0;
        while (i < allTempText.length) {
            int j = 0;
            float[] singleLineData = getSingleLineData(cellSpace, i, allTempText, width, textPaint);


            float left = singleLineData[0];
            float space = singleLineData[1];
            int count = (int) singleLineData[2] ;

            while (j < count) {
                // Characters are drawn one by one so the per-line gap in space can go between them.
                cvsText.drawText(String.valueOf(allTempText[i + j]), left, top + textHeight, textPaint);
                left += textPaint.measureText(String.valueOf(allTempText[i + j])) + space;
                j = j + 1;
            }
            i = i + count;
            // The next baseline is one row height plus the row gap lower.
            top = top + spaceH + textHeight;
        }

        if (tempHeight == 0) {
            // The last row's gap is removed and 3 px is added, within the bitmap height. Three 20
            // px rows with 10 px gaps give 90 - 10 + 3 = 83.
            top = top - spaceH + 3;
            float h = top <= bitmapText.getHeight() ? top : bitmapText.getHeight();
            bitmapText = Bitmap.createBitmap(bitmapText, 0, 0, bitmapText.getWidth(), (int) h);
        }
        return bitmapText;

    }

    /**
     * 获取单行数据
     *
     * @return {startleft,cellspace,count}
     */
    public float[] getSingleLineData(int cellSpace, int i, char[] allTempText, int width, Paint textPaint) {
        float left = 0;
        float space = cellSpace;
        int count = 0;
        int k = 0;
        float length = 0;
        // length adds each fitting character's width plus cellSpace. The fit test leaves out the
        // gap after the new character.
        for (int j = i; j < allTempText.length; j++) {
            float differLength = textPaint.measureText(String.valueOf(allTempText[j]));
            if (allTempText[j] == '\n') {
                // The newline is counted in the line and consumed. k records it so justification
                // leaves it out of the gap count.
                count = j - i + 1;
                k++;
                break;
            }else if ((length + differLength) <= width) {
                length = length + differLength + cellSpace;
            }   else {
                // At least one character per line, so a frame narrower than one character still advances.
                count = Math.max(j - i, 1);
                break;
            }
        }
        // Alignment applies only when the line leaves room. Centring a 60 px line in 100 px starts
        // it at 20.
        if (length < width) {
            switch(textAlignMode){
                case 1:
                    //居中
                    left = (width - length - 0) / 2;
                    break;
                case 2:
                    //右对齐
                    left = width - length;
                    break;
                case 3:
                    //两端对齐
                    space = cellSpace+ (width - length+0) /(count - 1 - k);
                    break;
                case 0:
                default:
                    break;
            }
        }
        return new float[]{left,space,count};
    }
}
