/*
 * Renders a text element for a label preview and measures its layout. drawPreView picks the text,
 * either the given data or the decoded stored content, truncates it and converts sizes to pixels.
 * It then hands the text to drawAllText, which places characters one at a time, either wrapped
 * over several lines or as one line, and shifts the result vertically. getOneLineData and
 * getSingleLineData decide how many characters a line takes and where it starts, while
 * calcTextHeight and calcRowSpace set the line pitch. justifySize shrinks the font when
 * auto-adjust is on, and calcSizes separately fills realWidth, realHeight, readyContents and
 * readyWidths.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextTypeEntity extends BaseTypeEntity {
    /**
     * Horizontal alignment for the line layouts: 1 centres, 2 right-aligns, 3 spreads spare width
     * over the character gaps, 4 scales a single line to the width, and other values start at the
     * left.
     */
    @LabelAnnotation(name = "textAlignMode",type = "Integer")
    public int textAlignMode;
    @LabelAnnotation(name = "textCellSpace",type = "Float")
    public float textCellSpace;
    /**
     * In drawAllText, 1 wraps over several lines and any other value draws one line; in calcSizes,
     * 0 means a single line.
     */
    @LabelAnnotation(name = "textMode",type = "Integer")
    public int textMode;
    @LabelAnnotation(name = "textRowSpaceHeight",type = "Float")
    public float textRowSpaceHeight;
    /**
     * 0 aligns the text block to the top, 1 centres it, and any other value aligns it to the
     * bottom.
     */
    @LabelAnnotation(name = "textVertAlignMode",type = "Integer")
    public  int textVertAlignMode=1;
    //文本打印相关成员
    @LabelAnnotation(name = "maxContentSize",type = "Integer")
    public int maxContentSize=-1;                 //文字打印个数
    @LabelAnnotation(name = "maxLineNum",type = "Integer")
    public int maxLineNum=-1;                     //文字打印行数
    @LabelAnnotation(name = "chkAdjust",type = "Boolean")
    public boolean chkAdjust=false;               //文字自动调整大小
    @LabelAnnotation(name = "chkManual",type = "Boolean")
    public boolean chkManual=true;                //自动换行
    @LabelAnnotation(name = "chkWidth",type = "Boolean")
    public boolean chkWidth=false;                 //文字按宽度压缩缩小
    @LabelAnnotation(name = "chkHeight",type = "Boolean")
    public boolean chkHeight=false;               //文字按高度压缩缩小
    @LabelAnnotation(name = "rowSpaceMode",type = "Integer")
    public  int rowSpaceMode=-1;                  //行距模式

    /**
     * Clamps the size to 4..72 before storing it, so 100 becomes 72 and 2 becomes 4; the method
     * always returns true.
     */
    public boolean changeFontSize(float newFontSize) {
        if (newFontSize < 4) {
            newFontSize = 4;
        }
        if (newFontSize > 72) {
            newFontSize = 72;
        }
        this.fontSize = newFontSize;
        return true;
    }
    @Override
    public void drawPreView(Canvas canvas, String data){
        // Empty data falls back to the stored content decoded as UTF-8, but only when no
        // data-source column is set; otherwise nothing is drawn.
        if (data == null || "".equals(data)) {
            if ((_content == null || _content.equals("")) || dataSourceColName.length() > 0) {
                return;
            } else {
                data = StringConvert.byteStringToString(_content, "UTF-8");
            }
        }
        // Only a positive limit truncates the text; the default of -1 keeps it whole.
        if (maxContentSize > 0) {
            if (data.length() > maxContentSize) {
                data = data.substring(0, maxContentSize);
            }
        }
        // The size is multiplied by 0.3527 to turn points into millimetres before pixel
        // conversion, so 10 becomes about 3.53 mm.
        int mmFontSize = Dimension.mm2px(fontSize * 0.3527f);
        int TextH=Dimension.mm2px(tempHeight);
        int x = Dimension.mm2px(RectLabelLeft);
        int y = Dimension.mm2px(RectLabelTop);
        int drawwidth=Dimension.mm2px(tempWidth);
        int drawheight=Dimension.mm2px(tempHeight);
        // With no stored height, the text bitmap takes the full canvas height.
        if(drawheight==0) {
            drawheight=canvas.getHeight();
        }
        Bitmap draw=	drawAllText(drawwidth,drawheight, mmFontSize,data);
        if(rate!=0)
            draw=setRotate(rate,draw);
        // For rate 180, y moves by the element height minus the returned bitmap's height.
        if(rate==180) {
            y=y+TextH-draw.getHeight();
        }
        canvas.drawBitmap(draw, x, y, new Paint());
        if(!draw.isRecycled())
            draw.recycle();
    }
    private Bitmap drawAllText(int imgwidth,int imgheight,int fontSize,String data) {
        // Trailing newlines are stripped so that they do not add empty lines to the used height.
        data=data.replaceAll("\r","");
        while(data.endsWith("\n"))
            data=data.substring(0,data.length()-1);
        float y = 0;
        float textH;
        char[] str ;
        Bitmap bitmap;
        Bitmap newbmp;
        Canvas canvas;
        TextPaint textPaint;
        float[] resArray;
        int nLineCount = 0;
        int rowSpace;
        str =data.toCharArray();
        bitmap = Bitmap.createBitmap(imgwidth,imgheight,Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        textPaint = new TextPaint();
        setFont(textPaint);
        // The reduced size from justifySize feeds both the glyph height and the row spacing below.
        if (chkAdjust == true) {
            fontSize = justifySize(imgwidth,imgheight,fontSize,data);
        }
        textPaint.setTextSize(fontSize);
        textPaint.setColor(0xff000000);
        int textDistance=Dimension.mm2px(textCellSpace);
        textH=calcTextHeight(textPaint,fontSize);
        rowSpace=calcRowSpace(textH,this.rowSpaceMode,textRowSpaceHeight);
        if (textMode == 1)//多行打印
        {
            float cellspace, left;
            // Characters are drawn one at a time so the alignment gap can be added after each one;
            // the baseline then drops by the text height plus the row space.
            for (int i = 0; i < str.length; ) {
                resArray = getOneLineData(textPaint, str, i, imgwidth, textDistance, textAlignMode);
                left = resArray[0];
                cellspace = resArray[1];
                int nchar = (int) resArray[2];
                for (int j = 0; j < nchar; j++) {
                    canvas.drawText(String.valueOf(str[i + j]), left, y + textH, textPaint);
                    left = left + textPaint.measureText(String.valueOf(str[i + j])) + cellspace;
                }
                i = i + nchar;
                y = y + rowSpace + textH;
                // Stops after maxLineNum lines; zero or negative means no limit.
                if (maxLineNum > 0) {
                    nLineCount = nLineCount + 1;
                    if (nLineCount >= maxLineNum) {
                        break;
                    }
                }
            }
        } else {
            float cellspace, left;
            float XScale = 1;
            int nchar;
            resArray = getSingleLineData(textPaint, str, 0,imgwidth, textDistance, textAlignMode);
            cellspace = resArray[1];
            XScale = resArray[3];
            left = resArray[0];
            // A scale other than 1 comes only from alignment mode 4 and is applied just around
            // this line's drawing.
            if (XScale != 1) {
                canvas.save();
                canvas.scale(XScale, 1);
            }
            nchar = (int) resArray[2];
            for (int j = 0; j < nchar; j++) {
                canvas.drawText(String.valueOf(str[j]), left, y + textH, textPaint);
                left = left + textPaint.measureText(String.valueOf(str[j])) + cellspace;
            }
            if (XScale != 1) {
                canvas.restore();
            }
            y = y + rowSpace + textH;
        }
        // The used height drops the trailing row space and adds a small margin; with imgheight 100
        // and useHeight 40, srcheight is 41 and centring gives dy 29.5.
        float useHeight=y-rowSpace+3;
        Paint mPaint=new Paint();
        mPaint.setColor(0xff000000);
        float dy,srcheight;
        srcheight=imgheight;
        if(useHeight<imgheight) {
            srcheight=useHeight+1;
        }
        switch(textVertAlignMode) {
            case 1:
                dy = (imgheight-srcheight)/2;
                break;
            case 0:
                dy = 0;
                break;
            default:
                dy = (imgheight-srcheight);
                break;
        }
        // The text is copied into a fresh bitmap shifted by dy; whatever moves past the bottom
        // is clipped.
        newbmp = Bitmap.createBitmap(imgwidth,imgheight,Bitmap.Config.ARGB_8888);
        Canvas newcav = new Canvas(newbmp);
        newcav.drawBitmap(bitmap, 0,dy,mPaint);
        return newbmp;
    }

    /**
     * Lays the text out at falling sizes, 3 px smaller each try, while it needs more lines than
     * maxLineNum (1000 when unset) or reaches the bitmap height. It stops when the text fits or
     * the size drops to 10 or below, so a run of 20→17→14→11→8 returns 8.
     */
    private int justifySize(int imgwidth,int imgheight,int fontSize,String data) {
        int myLine=maxLineNum;
        float y = 0;
        float textH;
        char[] str;
        int rowSpace;
        if(myLine<=0) {myLine=1000;}
        Bitmap bitmap=null;
        Canvas canvas;
        TextPaint textPaint;
        float[] resArray;
        data=data.replaceAll("\r","");
        // Unlike drawAllText, a trailing newline is appended here, so the last line ends like the
        // others.
        if (!data.endsWith("\n")){
            data = data+"\n";
        }
        str =data.toCharArray();
        bitmap = Bitmap.createBitmap(imgwidth,imgheight,Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xff000000);
        setFont(textPaint);
        int textDistance=Dimension.mm2px(textCellSpace);
        while (fontSize > 10) {
            y=0;
            int nLineCount=0;
            textPaint.setTextSize(fontSize);
            textH=calcTextHeight(textPaint,fontSize);
            rowSpace=calcRowSpace(textH,this.rowSpaceMode,textRowSpaceHeight);
            for (int i = 0; i < str.length;)
            {
                resArray = getOneLineData(textPaint, str,i, imgwidth, textDistance, textAlignMode);
                i = i + (int)resArray[2];
                y = y + rowSpace + textH;
                nLineCount = nLineCount + 1;
            }
            if (nLineCount > myLine ) {//逐渐调节到一个合适的字号大小
                fontSize = fontSize - 3;
            } else {
                if (y >= imgheight) {
                    fontSize = fontSize - 3;
                } else {
                    break;//break不能换成continue
                }
            }
}
        return  fontSize;

    }
    /**
     * Measures the stored content, not the drawn data, at fontSize×fScale. It records each line's
     * text and width in readyContents and readyWidths, adds row height plus spacing into
     * realHeight, sets realWidth to the widest line and returns the line count.
     */
    public int  calcSizes(Paint paint,float fScale,float rowWidth){//文本行列数计算
        int numLine=0;
        float fontsize;
        paint.setTextSize(fontSize * fScale);
        fontsize = paint.getTextSize();
        realHeight = 0;
        realWidth = 0;
        readyContents = new ArrayList<String>();
        readyWidths = new ArrayList<Float>();
        String[] arrs;
        String splitkey="\r\n";
        if (textMode == 0)
        {

            // In single-line mode, line breaks are removed first, so the split yields one piece.
            String content = _content.replace("\r", "").replace("\n", "");
            arrs=content.split(splitkey);
        }
        else
        {
            arrs=_content.split(splitkey);
        }
        float rowHeight= calcTextHeight(paint,fontsize);
        float rowSpace=calcRowSpace(rowHeight,rowSpaceMode,textRowSpaceHeight);

        float left = 0;
        float textWidth;
        String linecontent = "";
        char[] arrList;
        for(int i=0;i<arrs.length;i++)
        {
            // Every piece after the first closes the previous line, so consecutive breaks still
            // record empty lines.
            if (i > 0)
            {
                readyWidths.add(left);
                readyContents.add(linecontent);
                realHeight += rowHeight;
                realHeight+=calcRowSpace(rowHeight,rowSpaceMode,textRowSpaceHeight);
                numLine += 1;
                left = 0;
                linecontent = "";

            }
            String content=arrs[i];
            arrList = content.toCharArray();

            for(char item : arrList) {
                if (item == ' ') {
                    // A space is measured as wide as 'M'.
                    textWidth = paint.measureText(String.valueOf('M'));
                } else {
                    textWidth = paint.measureText(String.valueOf(item));
                }

                if (textMode != 0)
                {
                    // When wrapping, a character that would bring the running width to rowWidth
                    // starts a new line before it is added.
                    if ((left + textWidth + textCellSpace) >= rowWidth)
                    {
                        readyWidths.add(left);
                        readyContents.add(linecontent);
                        realHeight += calcRowSpace(rowHeight,rowSpaceMode,textRowSpaceHeight) + rowHeight;
                        left = 0;
                        numLine += 1;
                        linecontent = "";
                    }
                }
                linecontent += item;
                // The advance is scaled by fontWidthScale when one is set, matching setFont's
                // horizontal scale.
                left = left + (textWidth * (fontWidthScale != 0 ? fontWidthScale : 1)) + textCellSpace;
            }
        }
        // The final line adds no trailing row space.
        if (left > 0)
        {
            readyWidths.add(left);
            readyContents.add(linecontent);
            numLine += 1;
            realHeight += rowHeight;
        }
        if (textMode == 0)
        {
            // Single-line mode always reports one row's height.
            realHeight = rowHeight;
        }
        realWidth = readyWidths.isEmpty() ? 0 : Collections.max(readyWidths);
        return  numLine;
    }
    /**
     * Returns {left offset, gap after each character, characters consumed} for one wrapped line.
     * The first character is always taken, so the caller always advances. A newline ends the line
     * and is consumed; for example, 30 px glyphs with no spacing in a 100 px width take 3
     * characters and use 90 px.
     */
    private float[] getOneLineData(Paint paint,char[] data,int start,int width,int textDistance,int horzAlignMode)
    {
        float useWidth = 0;
        float left=0;
        float  gapChar = textDistance;
        int useChar=0;
        int isNewLine=0;
        for(int i = start; i < data.length; i++)
        {
            if (data[i] == '\n')
            {
                useChar = useChar + 1;
                isNewLine = isNewLine + 1;
                break;
            }
            float textWidth = paint.measureText(String.valueOf(data[i]));
            if (useChar > 0 && useWidth + textWidth > width)
                break;
            useWidth =useWidth + textDistance + textWidth;
            useChar = useChar + 1;

        }

        // Alignment applies only when the line is narrower than the width; in the example,
        // centring gives left 5, right-alignment gives 10, and mode 3 gives a gap of 10/(3-1) = 5.
        if(useWidth<width)
        {
            switch(horzAlignMode)
            {
                case 1:
                    left=(width-useWidth)/2f;
                    break;
                case 2:
                    left=(width-useWidth);
                    break;
                case 3:
                    gapChar=textDistance+(width-useWidth)/(useChar-1-isNewLine);
                    break;
                default:
                    break;
            }
        }
        return  new float[]{left,gapChar, useChar};
    }
    /**
     * Same contract as getOneLineData plus a fourth value, a horizontal scale. Everything up to
     * the first newline is one line without wrapping, and mode 4 sets the scale to
     * width/usedWidth, so 150 px of text in a 100 px width gives about 0.667.
     */
    private float[] getSingleLineData(Paint paint,char[] data,int start,int width,int textDistance,int horzAlignMode)
    {
        float useWidth = 0;
        float left=0;
        float  gapChar = textDistance;
        // without a line break every remaining character is used
        int useChar=data.length-start;
        int isNewLine=0;
        float FontScale=1;
        float textWidth;
        for(int i = start; i < data.length; i++)
        {
            textWidth = paint.measureText(String.valueOf(data[i]));
            if (data[i] == '\n')
            {
                useChar = i - start + 1;
                isNewLine = isNewLine + 1;
                break;
            }
            useWidth = useWidth + textWidth + textDistance;
        }
        if(useWidth<width)
        {
            switch(horzAlignMode)
            {
                case 1:
                    left=(width-useWidth)/2f;
                    break;
                case 2:
                    left=(width-useWidth);
                    break;
                case 3:
                    gapChar=textDistance+(width-useWidth)/(useChar-1-isNewLine);
                    break;
                case 4:
                    FontScale=(float)width/ useWidth;
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (horzAlignMode)
            {
                case 4:
                    FontScale = (float)width / useWidth;
                    break;
            }
        }
        return  new float[]{left,gapChar, useChar,FontScale};
    }
    /**
     * Row spacing in pixels: mode 0 gives none, 1 half the text height, 2 one text height and 3
     * the user height converted from mm. Any other value, including the default of -1, gives 0,
     * and a text height of 25 in mode 1 gives 12.
     */
    private int calcRowSpace(float textHeight,int mode,float userdefheight)
    { int rowSpace=0;
        switch(mode)
        {
            case 0:
                rowSpace=0;
                break;
            case 1:
                rowSpace=(int)(textHeight * 0.5f);
                break;
            case 2:
                rowSpace =(int) textHeight;
                break;
            case 3:
                rowSpace = Dimension.mm2px(userdefheight);
                break;
            default:
                break;
        }
        return rowSpace;
    }
    /**
     * The ascent-to-descent span is capped at the font size, so size 20 with a 23.4 span gives 20.
     */
    private float calcTextHeight(Paint paint,float fontSize)
    {
        float textH;
        Paint.FontMetrics fm = paint.getFontMetrics();
        textH = fm.descent - fm.ascent;
        if (textH > fontSize)
        {
            textH = fontSize;
        }
        return  textH;
    }
    /**
     * Bold together with italic derives a bold-italic face from the paint's current typeface. Bold
     * alone uses the default bold face, and italic alone derives an italic face.
     */
    private void setFont(TextPaint paint)
    {
        paint.setUnderlineText(fontUnderline!=0);
        if(fontBlod!=0&&fontItalic!=0)
        {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD_ITALIC));
        }
        else
        {
            if(fontBlod!=0)
            {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else   if(fontItalic!=0)
            {
                paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.ITALIC));
            }
        }

        if(fontWidthScale!=0)
        {
            paint.setTextScaleX(fontWidthScale);
        }
    }
    /**
     * Outputs of calcSizes, set only once it has run; the two lists share one order, one entry per
     * line.
     */
    float realHeight,realWidth;
    List<String> readyContents;
    List<Float> readyWidths;
}
