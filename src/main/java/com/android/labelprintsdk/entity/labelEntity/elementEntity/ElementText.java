/*
 * Renders a text element of a label onto a canvas and measures its rows. drawPreView picks the
 * text, falling back to the stored _content, and cuts it to maxContentSize. It then converts the
 * millimetre box to pixels and has drawAllText paint the text glyph by glyph into an off-screen
 * bitmap. That bitmap is rotated and drawn at the element's top, or below the element whose Title
 * equals FollowId. drawAllText either wraps rows through getOneLineData or lays out one row
 * through getSingleLineData, may first shrink the size through justifySize, and writes
 * m_realheight. calcSizes separately splits the text into readyContents and readyWidths, sharing
 * calcTextHeight and calcRowSpace with the drawing path.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmpresent.KMPrintFonts;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElementText extends ElementFont {

    /**
     * Mode 4 is handled only by getSingleLineData, so it has effect only when textMode is not 1;
     * mode 3 spreads the spare width over the gaps between characters.
     */
    @LabelAnnotation(name = "textAlignMode", type = "Integer")
    public int textAlignMode;//对齐模式，0不弹性对齐，1-居中，2-居右 ，3-弹性两端，4-宽度调整
    /**
     * drawAllText treats every value other than 0 and 1 as bottom alignment.
     */
    @LabelAnnotation(name = "textVertAlignMode", type = "Integer")
    public int textVertAlignMode = 1;//文本的纵向对齐 0：顶对齐 1：中对齐 2：底对齐

    @LabelAnnotation(name = "textCellSpace", type = "Float")
    public float textCellSpace;//字符间距
    /**
     * Read only when rowSpaceMode is 3, and then converted from millimetres to pixels.
     */
    @LabelAnnotation(name = "textRowSpaceHeight", type = "Float")
    public float textRowSpaceHeight;//行间距

    @LabelAnnotation(name = "textMode", type = "Integer")
    public int textMode;//文本的排列方式 0：单行排列 1：多行排列

    /**
     * Zero or negative disables truncation; the cut counts UTF-16 chars, so 5 on a 12-char string
     * keeps the first 5.
     */
    @LabelAnnotation(name = "maxContentSize", type = "Integer")
    public int maxContentSize = -1;//打印的最大字符个数,不填或失败显示全部

    /**
     * Zero or negative means no limit when wrapping; justifySize then allows up to 1000 rows.
     */
    @LabelAnnotation(name = "maxLineNum", type = "Integer")
    public int maxLineNum = -1;//打印文字的最大行数

    /**
     * When true, drawAllText runs justifySize first, which can only keep or lower the size.
     */
    @LabelAnnotation(name = "chkAdjust", type = "Boolean")
    public boolean chkAdjust = false;//自动调整打印字体大小

    @LabelAnnotation(name = "chkManual", type = "Boolean")
    public boolean chkManual = true;//手动调整行间距

    @LabelAnnotation(name = "chkWidth", type = "Boolean")
    public boolean chkWidth = false;//文字宽度自动调整

    @LabelAnnotation(name = "chkHeight", type = "Boolean")
    public boolean chkHeight = false;//文字高度自动调整

    @LabelAnnotation(name = "rowSpaceMode", type = "Integer")
    public int rowSpaceMode = -1;//0：无 1：半高 2：整高 3：用户定义 其他：无

    //临时变量
    float realHeight;
    float realWidth;
    /**
     * Filled in parallel by calcSizes: index i of readyWidths is the pixel width of the row text
     * at index i of readyContents, and realHeight and realWidth come from the same call.
     */
    List<Float> readyWidths;
    List<String> readyContents;

    /**
     * Clamps to the 4 to 72 range before storing, so 80 becomes 72 and 2 becomes 4; no value is
     * rejected, so the result is always true.
     */
    public boolean changeFontSize(float newFontSize) {
        if (newFontSize < 4) {
            newFontSize = 4;
        }
        if (newFontSize > 72) {
            newFontSize = 72;
        }
        fontSize = newFontSize;
        return true;
    }

    @Override
    public void drawPreView(Canvas canvas, String content, LabelEntity label) {
        if (content == null || "".equals(content)) {
            // With no usable text, or when a data source column is named, the element collapses to
            // zero height at its top or under the followed element, so elements following it still
            // get a position.
            if (_content == null || _content.equals("") || dataSourceColName.length() > 0) {
                m_realtop = Dimension.mm2px(RectLabelTop);
                m_realheight = 0;
                if (FollowUp) {
                    for (int i = 0; i < label.elements.size(); i++) {
                        ElementBase eb = label.elements.get(i);
                        if (eb.Title != null && eb.Title.equals(FollowId)) {
                            m_realtop = eb.m_realtop + eb.m_realheight;
                            break;
                        }
                    }
                }
                return;
            }
            // Stored content is converted with the UTF-8 charset before drawing.
            content = StringConvert.byteStringToString(_content, "UTF-8");
        }

        if (maxContentSize > 0 && content.length() > maxContentSize) {
            content = content.substring(0, maxContentSize);
        }

        int FontSize = Dimension.mm2px(fontSize * 0.3527f);//单位换算 pt=0.3527mm (1英寸=72pt=25.4mm)
        int TextH = Dimension.mm2px(tempHeight);//固定文本块高度 默认为0
        int TextTop = Dimension.mm2px(RectLabelTop);
        int TextLeft = Dimension.mm2px(RectLabelLeft);
        int TextW = Dimension.mm2px(tempWidth);

        // A zero box height makes the text bitmap as tall as the whole canvas.
        int dotHeight = Dimension.mm2px(tempHeight);
        if (dotHeight == 0) {
            dotHeight = canvas.getHeight();
        }
        Bitmap bitmap_ready = drawAllText(TextW, dotHeight, FontSize, content);
        if (rate != 0) {
            bitmap_ready = rotateBmp(rate, bitmap_ready);
        }

        // For a half turn the bitmap is moved up so its bottom sits at TextTop plus TextH, the
        // lower edge of the box.
        if (rate == 180) {
            TextTop = TextTop + TextH - bitmap_ready.getHeight();
        }
        m_realtop = TextTop;

        // Following overrides the top computed above; the first element with a matching Title
        // wins, and its stored m_realtop and m_realheight are read as they are at this moment.
        if (FollowUp) {
            for (int i = 0; i < label.elements.size(); i++) {
                ElementBase eb = label.elements.get(i);
                if (eb.Title != null && eb.Title.equals(FollowId)) {
                    m_realtop = eb.m_realtop + eb.m_realheight;
                    break;
                }
            }
        }
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap_ready, TextLeft, m_realtop, paint);
        // The bitmap made for this element is released once it has been copied onto the canvas.
        if (!bitmap_ready.isRecycled())
            bitmap_ready.recycle();

    }

    private Bitmap drawAllText(int mx, int my, int fontsize, String content) {
        // Carriage returns and trailing newlines are stripped so that no empty rows form at the
        // end.
        String mycontent = content.replaceAll("\r", "");
        while (mycontent.endsWith("\n"))
            mycontent = mycontent.substring(0, mycontent.length() - 1);

        float useHeight;
        float srcheight;
        float y = 0;
        char[] iarray = mycontent.toCharArray();
        Bitmap bitmap_ready = Bitmap.createBitmap(mx, my, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap_ready);

        TextPaint lpaint = new TextPaint();
        setFont(lpaint);

        if (chkAdjust) {
            fontsize = justifySize(mx, my, fontsize, mycontent);
        }

        lpaint.setTextSize(fontsize);
        lpaint.setColor(Color.BLACK);

        int textDistance = Dimension.mm2px(textCellSpace);
        // Row height is the font's ascent-to-descent span, capped at the pixel size.
        float textHeight = calcTextHeight(lpaint, fontsize);
        int rowSpace = calcRowSpace(textHeight, rowSpaceMode, textRowSpaceHeight);

        // Each pass gets [start x, gap after each glyph, glyph count] for one row; the count
        // includes a terminating newline, so inum moves past it.
        if (textMode == 1) {
            float[] ltexts;
            int inum = 0, numLine = 0;
            while (inum < iarray.length) {
                ltexts = getOneLineData(lpaint, iarray, inum, mx, textDistance, textAlignMode);
                float dxstart = ltexts[0];
                float dxspace = ltexts[1];
                int nchar = (int) ltexts[2];

                for (int i = 0; i < nchar; i++) {
                    // Glyphs are drawn one at a time so the gap dxspace can be added after each;
                    // the baseline sits textHeight below the row top.
                    canvasTemp.drawText(String.valueOf(iarray[inum + i]), dxstart, y + textHeight, lpaint);
                    dxstart += lpaint.measureText(String.valueOf(iarray[inum + i]));
                    dxstart += dxspace;
                }

                inum += nchar;
                y += textHeight + rowSpace;
                numLine++;
                if (maxLineNum > 0 && numLine >= maxLineNum)
                    break;
            }

        } else {
            // Single-line mode lays out everything up to the first newline without wrapping; in
            // mode 4 the canvas is scaled horizontally so the row fits, so 400 px of text in 300
            // px gives XScale 0.75, with dxstart in scaled units.
            float[] ltexts = getSingleLineData(lpaint, iarray, 0, mx, textDistance, textAlignMode);
            float XScale = ltexts[3];
            float dxstart = ltexts[0];
            if (XScale != 1) {
                canvasTemp.save();
                canvasTemp.scale(XScale, 1);
            }

            for (int i = 0; i < (int) ltexts[2]; i++) {
                canvasTemp.drawText(String.valueOf(iarray[i]), dxstart, y + textHeight, lpaint);
                dxstart += lpaint.measureText(String.valueOf(iarray[i]));
                dxstart += ltexts[1];
            }

            if (XScale != 1) canvasTemp.restore();
            y += textHeight + rowSpace;
        }

        //获取实际的文字打印高度
        useHeight = y - rowSpace + 3;

        float dy;
        Paint pen = new Paint();
        pen.setColor(Color.BLACK);

        // The used height is y less the last row gap plus 3 px, plus 1 more here; when it reaches
        // my, the full height is kept instead.
        if (useHeight < my)
            srcheight = useHeight + 1;
        else
            srcheight = my;

        // dy is the downward shift of the text inside the box: my 200 and srcheight 61 give 69.5
        // for centre, and m_realheight becomes (int)(69.5 + 61 + 1) = 131.
        switch (textVertAlignMode) {
            case 0:
                dy = 0;
                break;
            case 1:
                dy = (my - srcheight) / 2;
                break;
            default:
                dy = my - srcheight;
                break;
        }

        m_realheight = (int) (dy + srcheight + 1);
        // The first bitmap is copied, shifted by dy, into a new one of the same size, so anything
        // below my minus dy is cut off.
        Bitmap newbmp = Bitmap.createBitmap(mx, my, Bitmap.Config.ARGB_8888);
        Canvas newcanvas = new Canvas(newbmp);
        newcanvas.drawBitmap(bitmap_ready, 0, dy, pen);
        bitmap_ready.recycle();

        return newbmp;
    }

    /**
     * Tries the wrapped layout at sizes falling by 3 px (30, 27, 24 and so on) until the row count
     * fits myLine and the total y, row gaps included, stays under my. Once the size is 10 or less
     * it stops and returns that size even if the text still overflows, and a starting size of 10
     * or less is returned unchanged.
     */
    private int justifySize(int mx, int my, int fontsize, String content) {
        int linecount = 0;
        float y = 0;
        int myLine = maxLineNum > 0 ? maxLineNum : 1000;
        char[] iarray = content.toCharArray();
        Bitmap bitmap_ready = Bitmap.createBitmap(mx, my, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap_ready);

        TextPaint lpaint = new TextPaint();
        lpaint.setAntiAlias(true);
        lpaint.setColor(Color.BLACK);
        setFont(lpaint);

        int textDistance = Dimension.mm2px(textCellSpace);

        while (fontsize > 10) {
            y = 0;
            lpaint.setTextSize(fontsize);
            float textHeight = calcTextHeight(lpaint, fontsize);
            int rowSpace = calcRowSpace(textHeight, rowSpaceMode, textRowSpaceHeight);
            linecount = 0;

            int inum = 0;
            float[] ltexts;
            while (inum < iarray.length) {
                ltexts = getOneLineData(lpaint, iarray, inum, mx, textDistance, textAlignMode);
                int nchar = (int) ltexts[2];
                inum = inum + nchar;
                y += textHeight + rowSpace;
                linecount++;
            }

            if (linecount <= myLine && y < my)
                break;

            fontsize -= 3;
        }

        return fontsize;
    }

    /**
     * Sizes the paint to fontSize times fScale, splits _content into rows and measures them,
     * wrapping before a character when width plus that character plus textCellSpace would reach
     * mDataDefaultWidth. For example, width 90, character 8 and spacing 2 against 100 give 100, so
     * a new row starts. Returns the row count.
     */
    public int calcSizes(Paint tmpPaint, float fScale, float mDataDefaultWidth) {
        tmpPaint.setTextSize(fontSize * fScale);
        float fontsize = tmpPaint.getTextSize();
        realHeight = 0f;
        realWidth = 0f;
        int numLine = 0;
        readyContents = new ArrayList<String>();
        readyWidths = new ArrayList<Float>();
        String[] arrs;
        // Only the CR LF pair splits segments; in textMode 0 every CR and LF is removed first, so
        // the text stays one segment and wrapping is off.
        String splitkey = "\r\n"; //换行符的判断
        if (textMode == 0) {
            String content = _content.replace("\r", "").replace("\n", "");
            arrs = content.split(splitkey);
        } else {
            arrs = _content.split(splitkey);
        }
        float rowHeight = calcTextHeight(tmpPaint, fontsize);
        float rowSpace = calcRowSpace(rowHeight, rowSpaceMode, textRowSpaceHeight);
        float totalwidth = 0f;
        String linecontent = "";
        for (int i = 0; i < arrs.length; i++) {
            // Each segment boundary closes the previous row, even an empty one, adding a row
            // height and a row gap.
            if (i > 0) {
                readyWidths.add(totalwidth);
                readyContents.add(linecontent);

                realHeight += rowHeight;
                realHeight += calcRowSpace(rowHeight, rowSpaceMode, textRowSpaceHeight);
                numLine++;
                totalwidth = 0;
                linecontent = "";
            }
            String item = arrs[i];
            char[] arrList = item.toCharArray();
            for (char c : arrList) {
                float tempWidth;
                // A space is measured as the width of 'M'.
                if (c == ' ')
                    tempWidth = tmpPaint.measureText(String.valueOf('M'));
                else
                    tempWidth = tmpPaint.measureText(String.valueOf(c));
                if (textMode != 0 && (totalwidth + tempWidth + textCellSpace) >= mDataDefaultWidth) {
                    readyWidths.add(totalwidth);
                    readyContents.add(linecontent);
                    realHeight += calcRowSpace(rowHeight, rowSpaceMode, textRowSpaceHeight) + rowHeight;
                    totalwidth = 0;
                    numLine++;
                    linecontent = "";
                }
                linecontent += c;
                // The stored width is scaled by fontWidthScale, while the wrap test above uses the
                // unscaled width.
                totalwidth += tempWidth * (fontWidthScale != 0 ? fontWidthScale : 1) + textCellSpace;
            }
        }
        // A final row is recorded only when it has width, so an empty last segment adds no row.
        if (totalwidth > 0) {
            readyWidths.add(totalwidth);
            readyContents.add(linecontent);
            numLine++;
            realHeight += rowHeight;
        }
        // Single-line mode always reports one row height, whatever the row count.
        if (textMode == 0)
            realHeight = rowHeight;

        // With no recorded row (empty content), realWidth is 0.
        realWidth = readyWidths.isEmpty() ? 0 : Collections.max(readyWidths);

        return numLine;
    }

    /**
     * Fills a row greedily from start. A glyph that would pass mx ends the row unless the row is
     * still empty, so a row takes at least one glyph. A newline ends the row and is counted in the
     * returned glyph count. useWidth includes the spacing after the last glyph.
     */
    private float[] getOneLineData(Paint lpaint, char[] iarray, int start, int mx, int textDistance, int textAlignMode) {
        float useWidth = 0;
        float dxstart = 0;
        float dxspace = textDistance;
        int useChar = 0;
        int isNewLine = 0;

        for (int i = start; i < iarray.length; i++) {
            if (iarray[i] == '\n') {
                useChar += 1;
                isNewLine += 1;
                break;
            }
            float textWidth = lpaint.measureText(String.valueOf(iarray[i]));
            if (useWidth + textWidth > mx && useChar > 0)
                break;

            useWidth += textWidth + (textDistance);
            useChar += 1;
        }

        // Alignment applies only to a row narrower than mx: with mx 100, useWidth 80 and 5 glyphs,
        // mode 3 widens each gap by 20 / 4 = 5 px, and mode 1 starts at 10.
        if (useWidth < mx) {
            switch (textAlignMode) {
                case 1:
                    dxstart = (mx - useWidth) / 2;
                    break;
                case 2:
                    dxstart = mx - useWidth;
                    break;
                case 3:
                    dxspace = textDistance + (mx - useWidth) / (useChar - 1 - isNewLine);
                    break;
                default:
                    break;
            }
        }
        return new float[]{dxstart, dxspace, useChar};
    }

    /**
     * Measures each glyph up to and including the first newline, with no width limit; the fourth
     * value is the mode 4 horizontal scale, mx / useWidth, which shrinks a long row and stretches
     * a short one.
     */
    private float[] getSingleLineData(Paint lpaint, char[] iarray, int start, int mx, int textDistance, int textAlignMode) {
        float useWidth = 0;
        float dxstart = 0;
        float dxspace = textDistance;
        float FontScale = 1f;
        int useChar = 0;

        for (int i = start; i < iarray.length; i++) {
            float textWidth = lpaint.measureText(String.valueOf(iarray[i]));
            if (iarray[i] == '\n') {
                useChar = i - start + 1;
                break;
            }
            useWidth += textWidth + (textDistance);
            useChar += 1;
        }

        if (useWidth < mx) {
            switch (textAlignMode) {
                case 1:
                    dxstart = (mx - useWidth) / 2;
                    break;
                case 2:
                    dxstart = mx - useWidth;
                    break;
                case 3:
                    dxspace = textDistance + (mx - useWidth) / (useChar - 1);
                    break;
                case 4:
                    FontScale = mx / useWidth;
                    break;
            }
        } else {
            switch (textAlignMode) {
                case 4:
                    FontScale = mx / useWidth;
                    break;
            }
        }

        return new float[]{dxstart, dxspace, useChar, FontScale};
    }

    /**
     * Returns the gap in pixels: mode 1 truncates half the row height (25 px gives 12), mode 2 is
     * the full height, mode 3 is the millimetre value converted, and any other value gives 0.
     */
    private int calcRowSpace(float textHeight, int rowSpaceMode, float textRowSpaceHeight) {
        int rowSpace = 0;
        switch (rowSpaceMode) {
            case 0:
                rowSpace = 0;
                break;
            case 1:
                rowSpace = (int) (textHeight * 0.5f);
                break;
            case 2:
                rowSpace = (int) textHeight;
                break;
            case 3:
                rowSpace = Dimension.mm2px(textRowSpaceHeight);
                break;
        }
        return rowSpace;
    }

    /**
     * The fontsize argument only caps the result; the metrics come from the paint's current text
     * size.
     */
    private float calcTextHeight(Paint lpaint, float fontsize) {
        Paint.FontMetrics fm = lpaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        if (textHeight > fontsize)
            textHeight = fontsize;
        return textHeight;
    }

    /**
     * The family index is fixed at 1. Bold alone replaces the typeface with the default bold one.
     * Bold-italic and italic are derived from the family already set, so KMPrintFonts must run
     * first.
     */
    private void setFont(TextPaint lpaint) {
        int fontFamilyIndex = 1;
        KMPrintFonts.setFont(lpaint, fontFamilyIndex);
        lpaint.setUnderlineText(fontUnderline != 0);
        if (fontBlod != 0 && fontItalic != 0) {
            lpaint.setTypeface(Typeface.create(lpaint.getTypeface(), Typeface.BOLD_ITALIC));// 设置字体显示效果
        } else if (fontBlod != 0) {
            lpaint.setTypeface(Typeface.DEFAULT_BOLD);// 设置字体显示效果
        } else if (fontItalic != 0) {
            lpaint.setTypeface(Typeface.create(lpaint.getTypeface(), Typeface.ITALIC));// 设置字体显示效果
        }
        // Zero leaves the paint's default horizontal scale.
        if (fontWidthScale != 0) {
            lpaint.setTextScaleX(fontWidthScale);// 设置字体宽度
        }
    }
}
