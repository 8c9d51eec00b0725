/*
 * Renders a text label element to a bitmap and draws it onto an Android canvas for preview.
 * drawPreView chooses the string and converts millimetre geometry to pixels. It then asks
 * drawAllText to render into an offscreen bitmap, rotates that bitmap if needed, and places it,
 * possibly below another element it follows. drawAllText first lets justifySize shrink the font
 * when chkAdjust is set, then lays out wrapped lines through getOneLineData or one line through
 * getSingleLineData, then shifts the block vertically. calcSizes is a separate measuring pass that
 * fills readyContents, readyWidths, realWidth and realHeight. m_realtop and m_realheight are
 * written while drawing and read by any element that follows this one.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmpresent.KMPrintFonts;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KmElementText extends KmElementFont {

    /**
     * Horizontal alignment: 0 left, 1 centered, 2 right, 3 justified by widening the gap between
     * characters, and 4 (single-line mode only) stretching the line to the element width.
     */
    @LabelAnnotation(name = "textAlignMode", def = "0", type = "Integer")
    public int textAlignMode;
    /**
     * Vertical alignment of the text block: 0 top, 1 centered, any other value bottom; applied
     * only when the block is shorter than the element.
     */
    @LabelAnnotation(name = "textVertAlignMode", def = "1", type = "Integer")
    public int textVertAlignMode = 1;

    /**
     * Extra space after every character; drawAllText and justifySize convert it from millimetres
     * to pixels.
     */
    @LabelAnnotation(name = "textCellSpace", def = "0", type = "Float")
    public float textCellSpace;

    /**
     * Used only when rowSpaceMode is 3, converted from millimetres to pixels by calcRowSpace.
     */
    @LabelAnnotation(name = "textRowSpaceHeight", def = "0", type = "Float")
    public float textRowSpaceHeight;

    /**
     * When positive, drawPreView cuts the string to this many characters; -1 means no limit.
     */
    @LabelAnnotation(name = "maxContentSize", def = "-1", type = "Integer")
    public int maxContentSize = -1;

    //1-换行，其他-单行
    @LabelAnnotation(name = "textMode", def = "1", type = "Integer")
    public int textMode = 1;

    /**
     * When positive, caps the wrapped lines drawn and is the line target for justifySize, which
     * otherwise allows 1000.
     */
    @LabelAnnotation(name = "maxLineNum", def = "-1", type = "Integer")
    public int maxLineNum = -1;

    /**
     * When true, drawAllText shrinks the font with justifySize before drawing.
     */
    @LabelAnnotation(name = "chkAdjust", def = "false", type = "Boolean")
    public boolean chkAdjust = false;

    @LabelAnnotation(name = "chkManual", def = "true", type = "Boolean")
    public boolean chkManual = true;

    @LabelAnnotation(name = "chkWidth", def = "false", type = "Boolean")
    public boolean chkWidth = false;

    //0-无行距，1-半行，2-一行，3-自定义高度
    @LabelAnnotation(name = "rowSpaceMode", def = "-1", type = "Integer")
    public int rowSpaceMode = -1;

    @LabelAnnotation(name = "chkHeight", def = "false", type = "Boolean")
    public boolean chkHeight = false;

    /**
     * Clamps the size to the range 4 to 72, so 2 becomes 4 and 100 becomes 72; it always returns
     * true.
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
    public void drawPreView(Canvas canvas, String mainText, LabelEntity label) {
        String data = mainText;
        // An empty mainText falls back to _content, decoded as UTF-8 only when dataSourceColName
        // is empty; with no _content nothing is drawn, and with a column name the data stays
        // empty.
        if (data == null || "".equals(mainText)) {
            if (_content == null || _content.equals(""))
                return;
            if (dataSourceColName.length() == 0) {
                data = KMString.byteStringToString(_content, "UTF-8");
            } else if (data == null) {
                data = "";
            }
        }
        // For example, maxContentSize 5 turns "ABCDEFG" into "ABCDE".
        if (maxContentSize > 0 && data.length() > maxContentSize) {
            data = data.substring(0, maxContentSize);
        }
        // fontSize is in points; 0.3527 mm per point gives millimetres, so 10 pt becomes 3.527 mm
        // before conversion to pixels.
        int fontsize = Dimension.mm2px(fontSize * 0.3527F);
        int elemLeft = Dimension.mm2px(ElementLeft);
        int elemTop = Dimension.mm2px(ElementTop);
        int elemWidth = Dimension.mm2px(ElementWidth);
        int elemHeight = Dimension.mm2px(ElementHeight);
        // Kept apart from elemHeight because elemHeight may be replaced by the canvas height
        // below; the 180 degree case needs the declared height.
        int mElementHeight = Dimension.mm2px(ElementHeight);

        if (elemHeight == 0) {
            //动态高度，按画布高度
            elemHeight = canvas.getHeight();
        }
        Bitmap bmp = drawAllText(elemWidth, elemHeight, fontsize, data);
        if (this.rotation != 0) {
            bmp = Utils.bmpRotate(bmp, this.rotation);
        }
        if (this.rotation == 180) {
            // After a 180 degree turn, the bitmap's bottom edge is lined up with the element's
            // declared bottom edge.
            elemTop = elemTop + mElementHeight - bmp.getHeight();
        }
        this.m_realtop = elemTop;
        // A following element starts at the bottom (m_realtop plus m_realheight) of the first
        // element whose Title equals FollowId, using values from that element's last draw.
        if (this.FollowUp) {
            for (int i = 0; i < label.elements.size(); i++) {
                KmElementBase eb = label.elements.get(i);
                if (eb.Title != null && eb.Title.equals(this.FollowId)) {
                    this.m_realtop = eb.m_realtop + eb.m_realheight;
                    break;
                }
            }
        }
        canvas.drawBitmap(bmp, elemLeft, this.m_realtop, new Paint());
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Draws lines from the top of a scratch bitmap, measures the height used, then copies it into
     * a bitmap of the same size shifted by the vertical offset; also sets m_realheight.
     */
    private Bitmap drawAllText(final int width, final int height, final int fontsize, final String _data) {
        // Carriage returns and trailing newlines are removed so no empty line is laid out at the
        // end.
        String data = _data.replaceAll("\r", "");
        while (data.endsWith("\n")) {
            data = data.substring(0, data.length() - 1);
        }
        float top = 0;
        char[] allChars = data.toCharArray();
        Bitmap srcbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(srcbmp);

        TextPaint myPaint = new TextPaint();
        setFont(myPaint);

        int use_fontsize = fontsize;
        //适应高度
        if (chkAdjust) {
            use_fontsize = justifySize(width, height, use_fontsize, data);
        }

        myPaint.setTextSize(use_fontsize);
        myPaint.setColor(Color.BLACK);
        int celspace = Dimension.mm2px(textCellSpace);
        // Line height is the font's ascent-to-descent span, capped at the font size.
        float textheight = calcTextHeight(myPaint, use_fontsize);
        int rowspace = calcRowSpace(textheight, rowSpaceMode, textRowSpaceHeight);
        // Mode 1 wraps text over several lines; any other mode draws one line.
        if (textMode == 1) {
            int i = 0;
            int numline = 0;

            while (i < allChars.length) {
                float result[] = getOneLineData(myPaint, allChars, i, width, celspace, textAlignMode);
                float left = result[0];
                float gap = result[1];
                int nchar = (int) result[2];

                // Characters are drawn one by one so the gap from getOneLineData, which is the
                // cell space or a justified gap, goes between them.
                for (int j = 0; j < nchar; j++) {
                    myCanvas.drawText(String.valueOf(allChars[i + j]), left, top + textheight, myPaint);
                    left += myPaint.measureText(String.valueOf(allChars[i + j])) + gap;
                }
                i += nchar;
                top += (rowspace + textheight);
                numline++;
                //超过最大行数时截断
                if (maxLineNum > 0 && numline >= maxLineNum) {
                    break;
                }
            }
        } else {
            // Only characters before the first newline are drawn; a stretch factor other than 1
            // from mode 4 scales the canvas horizontally and is undone after drawing.
            float result[] = getSingleLineData(myPaint, allChars, 0, width, celspace, textAlignMode);
            float XScale = result[3];
            float left = result[0];

            if (XScale != 1.0F) {
                myCanvas.save();
                myCanvas.scale(XScale, 1.0F);
            }
            for (int j = 0; j < (int) result[2]; j++) {
                myCanvas.drawText(String.valueOf(allChars[j]), left, top + textheight, myPaint);
                left += myPaint.measureText(String.valueOf(allChars[j])) + result[1];
            }
            if (XScale != 1.0F) {
                myCanvas.restore();
            }

            top += (rowspace + textheight);
        }
        //最后一行不用加行距
        top -= rowspace;
        // Each line added its line height plus row space, so the last spacing comes off here; two
        // lines of 20 px with 10 px spacing give 50, and 53 after the 3 px margin.
        float srcheight = top + 3;//补偿尾行未画完
        Paint mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        float offset = 0f;
        // When the block fits it gains 1 px and is aligned; for a 100 px height and a 54 px block,
        // centering gives an offset of 23.
        if (srcheight < height) {
            srcheight++;
            switch (textVertAlignMode) {
                case 0:
                    offset = 0.0f;
                    break;
                case 1:
                    offset = (height - srcheight) / 2.0f;
                    break;
                default:
                    offset = height - srcheight;
                    break;
            }
        } else {
            offset = 0.0f;
            srcheight = height;
        }
        // Height that followers stack against; in the example above it is 23 + 54 + 1 = 78.
        this.m_realheight = (int) (offset + srcheight + 1);
        Bitmap dstbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mcanvas = new Canvas(dstbmp);
        // The destination has the same height, so any part of the shifted content beyond it is cut
        // off.
        mcanvas.drawBitmap(srcbmp, 0.0f, offset, mPaint);
        return dstbmp;

    }

    /**
     * Lays out the text with the wrapping rules of drawAllText and lowers the size by 3 until the
     * line count fits and the total height, including the last row space, is below the height. The
     * loop runs only while the size is above 10, so 20 tries 20, 17, 14 and 11, and then returns 8
     * without testing it.
     */
    private int justifySize(final int width, final int height, int fontsize, final String _data) {
        int _fontSize = fontsize;
        int maxnum = maxLineNum > 0 ? maxLineNum : 1000;
        String data = _data;
        char[] allchar = data.toCharArray();
        Bitmap srcbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(srcbmp);
        TextPaint drawPaint = new TextPaint();
        drawPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        drawPaint.setColor(Color.BLACK);
        setFont(drawPaint);
        int rowspace;
        int celspace = Dimension.mm2px(textCellSpace);
        while (_fontSize > 10) {
            float top = 0;
            drawPaint.setTextSize(_fontSize);
            //计算行距
            float textheight = calcTextHeight(drawPaint, _fontSize);
            rowspace = calcRowSpace(textheight, rowSpaceMode, textRowSpaceHeight);
            int numline = 0;
            int i = 0;
            while (i < allchar.length) {
                float result[] = getOneLineData(drawPaint, allchar, i, width, celspace, textAlignMode);
                i += (int) result[2];
                top += (rowspace + textheight);
                numline++;
            }

            if (numline <= maxnum && top < height) {
                break;
            } else {
                _fontSize -= 3;
            }
        }
        return _fontSize;
    }

    /**
     * Measures content at fontSize times stretch, storing each line's text and width. In wrapping
     * mode a line breaks on "\r\n" or when the next character would reach rowWidth. Spaces are
     * measured as 'M', and widths include fontWidthScale and textCellSpace. Returns the number of
     * lines.
     */
    public int calcSizes(Paint tmppaint, float stretch, float rowWidth) {
        tmppaint.setTextSize(this.fontSize * stretch);
        float fontsize = tmppaint.getTextSize();
        realHeight = 0;
        realWidth = 0;
        int numLine = 0;
        readyContents = new ArrayList<>();
        readyWidths = new ArrayList<>();
        String splitkey = "\r\n";

        String[] arrs;
        if (this.textMode == 0) {
            // With wrapping off, all line breaks are removed first, so the split yields a single
            // piece.
            String content = _content.replace("\r", "").replace("\n", "");
            arrs = content.split(splitkey);
        } else {
            arrs = _content.split(splitkey);
        }
        float rowHeight = calcTextHeight(tmppaint, fontsize);
        float rowSpace = calcRowSpace(rowHeight, this.rowSpaceMode, this.textRowSpaceHeight);
        float left = 0;
        String linecontent = "";
        for (int ii = 0; ii < arrs.length; ii++) {
            // Each piece after the first closes the line built so far, adding its height plus row
            // spacing.
            if (ii > 0) {
                readyWidths.add(left);
                readyContents.add(linecontent);
                realHeight += rowHeight;
                realHeight += calcRowSpace(rowHeight, this.rowSpaceMode, this.textRowSpaceHeight);
                numLine++;
                left = 0;
                linecontent = "";
            }
            String content = arrs[ii];

            char[] arrList = content.toCharArray();
            for (char c : arrList) {
                float w = 0f;
                if (c == ' ') {
                    w = tmppaint.measureText(String.valueOf('M'));
                } else {
                    w = tmppaint.measureText(String.valueOf(c));
                }
                if (this.textMode != 0) {
                    if (left + w + this.textCellSpace >= rowWidth) {

                        readyWidths.add(left);
                        readyContents.add(linecontent);
                        realHeight += calcRowSpace(rowHeight, this.rowSpaceMode, this.textRowSpaceHeight) + rowHeight;
                        left = 0;
                        numLine++;
                        linecontent = "";
                    }
                }
                linecontent += c;
                left += w * (this.fontWidthScale != 0 ? this.fontWidthScale : 1) + this.textCellSpace;
            }
        }
        // A last line is recorded only if it has width, so an empty trailing piece adds no line.
        if (left > 0) {
            readyWidths.add(left);
            readyContents.add(linecontent);
            numLine++;
            realHeight += rowHeight;
        }
        if (this.textMode == 0) {
            // A single-line element is always one row high.
            realHeight = rowHeight;
        }
        // Width of the widest line, or 0 when there are no lines.
        this.realWidth = readyWidths.isEmpty() ? 0 : Collections.max(readyWidths);
        return numLine;
    }


    List<Float> readyWidths;
    List<String> readyContents;
    float realWidth;
    float realHeight;

    /**
     * Greedily takes characters that fit the width, always at least one even if it is too wide; a
     * newline ends the line and counts as taken. Returns start offset, character gap and count.
     * With width 200 and line width 150, centering gives 25, and justifying 5 characters gives the
     * cell space plus 50/4 = 12.5.
     */
    private float[] getOneLineData(Paint drawPaint, char[] allchar, int start, int width, int celspace, int textAlignMode) {
        float gap = celspace;
        float left = 0.0f;
        float linewidth = 0;
        int wordnum = 0;
        int nCut = 0;
        for (int j = start; j < allchar.length; j++) {
            if (allchar[j] == '\n') {
                nCut++;
                wordnum++;
                break;
            }
            float charwidth = drawPaint.measureText(String.valueOf(allchar[j]));
            if (linewidth + charwidth > width && wordnum > 0) {
                break;
            }
            linewidth = linewidth + charwidth + celspace;
            wordnum++;
        }
        if (linewidth < width) {
            switch (textAlignMode) {
                case 1:
                    left = (width - linewidth) / 2.0f;
                    break;
                case 2:
                    left = width - linewidth;
                    break;
                case 3:
                    gap = celspace + (width - linewidth) / (wordnum - 1 - nCut);
                    break;
                default:
                    break;
            }
        }
        float result[] = {left, gap, wordnum};
        return result;
    }

    /**
     * Takes every character up to the first newline without wrapping, and the newline is not
     * counted. The fourth value is the horizontal stretch for mode 4: width 300 and line width 200
     * give 1.5, and line width 400 gives 0.75. When the line is too wide, only the low four bits
     * of the mode are checked for 4.
     */
    private float[] getSingleLineData(Paint drawPaint, char[] allchar, int start, int width, int celspace, int textAlignMode) {
        float gap = celspace;
        float left = 0.0f;
        int length = allchar.length;
        float linewidth = 0;
        int wordnum = 0;
        float specStretch = 1.0F;
        for (int j = start; j < length; j++) {
            float charwidth = drawPaint.measureText(String.valueOf(allchar[j]));
            if (allchar[j] == '\n') {
                wordnum = j - start;
                break;
            }
            linewidth = linewidth + charwidth + celspace;
            wordnum++;
        }
        if (linewidth < width) {
            switch (textAlignMode) {
                case 1:
                    left = (width - linewidth) / 2.0f;
                    break;
                case 2:
                    left = width - linewidth;
                    break;
                case 3:
                    gap = celspace + (width - linewidth) / (wordnum - 1);
                    break;
                case 4:
                    specStretch = width / ((linewidth));
                    break;
                default:
                    break;
            }
        } else {
            int alignmodetype = textAlignMode & 0x0f;
            switch (alignmodetype) {
                case 4:
                    specStretch = width / ((linewidth));
                    break;
                default:
                    break;
            }
        }
        float result[] = {left, gap, wordnum, specStretch};
        return result;
    }

    /**
     * Mode 1 gives half the line height, so 21 px gives 10; mode 2 gives the full height; mode 3
     * gives the user height in pixels; any other value, including the default -1, gives 0.
     */
    private int calcRowSpace(float textheight, int rowSpaceMode, float userdefheight) {
        int rowspace = 0;
        switch (rowSpaceMode) {
            case 0:
                rowspace = 0;
                break;
            case 1:
                rowspace = (int) (0.5f * textheight);
                break;
            case 2:
                rowspace = (int) (1.0f * textheight);
                break;
            case 3:
                rowspace = Dimension.mm2px(userdefheight);
                break;
        }
        return rowspace;
    }

    private float calcTextHeight(Paint drawPaint, float _fontSize) {
        Paint.FontMetrics fm = drawPaint.getFontMetrics();
        float textheight = fm.descent - fm.ascent;
        // For example, size 20 with metrics spanning 23.4 px is capped at 20.
        if (textheight > _fontSize) {
            textheight = _fontSize;
        }
        return textheight;
    }

    /**
     * Starts from the base font of KMPrintFonts, then applies underline and style. Bold alone
     * switches to the default bold typeface, while italic and bold-italic derive from the base
     * typeface. A non-zero fontWidthScale sets the horizontal scale.
     */
    private void setFont(TextPaint drawPaint) {
        KMPrintFonts.setFont(drawPaint, 1);
        drawPaint.setUnderlineText(fontUnderline != 0);
        if (fontBold != 0 && fontItalic != 0) {
            Typeface typeFace = Typeface.create(drawPaint.getTypeface(), Typeface.BOLD_ITALIC);
            drawPaint.setTypeface(typeFace);
        } else if (fontBold != 0) {
            drawPaint.setTypeface(Typeface.DEFAULT_BOLD);

        } else if (fontItalic != 0) {
            Typeface typeFace = Typeface.create(drawPaint.getTypeface(), Typeface.ITALIC);
            drawPaint.setTypeface(typeFace);
        }
        if (fontWidthScale != 0) {
            drawPaint.setTextScaleX(fontWidthScale);
        }
    }


}
