/*
 * Lays out a string as black text, either on one line or wrapped over several, and stores the
 * resulting bitmap in the inherited originBmp. buildBitmap() trims and normalises the text,
 * converts the font size from millimetres to pixels, and calls doDrawText(). doDrawText() first
 * measures through calcTextSize(), or shrinks the font through justifySize(), then draws character
 * by character so gaps between characters can be controlled. getOneLineData() and
 * getSingleLineData() turn the shared m_textarr into LineInfo records used by both measuring and
 * drawing. After a build, m_realwidth and m_realheight hold the measured size.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Font16;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;

public class DrawsText extends DrawsFont {
    /**
     * When set, drawing happens on a 1600 px wide canvas and the output width is then cut down to
     * the measured width.
     */
    public boolean autoWidth;        //自动调整宽度为实际文字宽度
    public boolean autoHeight;       //自动调整高度为实际文字高度

    /**
     * justifySize treats zero or below as a limit of 1000 lines.
     */
    public int maxLineNum;       //最大能显示多少行，<=0 表示不限制
    public boolean chkAdjust = false;          //自动缩小字号，直到行数和高度不超出范围

    public int textMode;              //文字布局类型 1=多行自动换行，其他=单行

    public int vertAlignMode = 0;       //纵向对齐 0=上，1=中，其他=下

    public int lineSpaceMode = 0;        //行距模式，0=无间距，1=半行间距，2=整行间距，3=用户自定义
    public float lineSpace = 0;               //行距 当lineSpaceMode=3时有效，单位mm
    public float sectionSpace = 0;              //段落间距 当是自动换行时有效，单位mm

    public int maxContentSize;    //最多文字字数，超过字数，丢弃部分。为0时表示无限制

    /**
     * The trimmed text as characters, indexed directly by every layout helper.
     */
    private char[] m_textarr;
    /**
     * Created in doDrawText before any measuring; calcTextSize sets its text size, and both line
     * helpers measure with it.
     */
    private TextPaint m_paint;
    /**
     * Set by calcTextSize to the widest line and the summed line heights plus 8 px; doDrawText
     * later replaces m_realheight with the aligned height.
     */
    private float m_realwidth;
    private float m_realheight;

    public DrawsText(float width, float height, int rotation, String data) {
        super(width, height, rotation);
        this.data = data;

    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();
        if (TextUtils.isEmpty(data)) {
            data = "";
        } else {
            //检测最大字数
            if (maxContentSize > 0 && data.length() > maxContentSize) {
                // Truncation happens before carriage returns are removed, so any '\r' counts
                // toward maxContentSize.
                data = data.substring(0, maxContentSize);
            }
        }

        //删除多余字符 \r
        data = data.replaceAll("\r", "");
        //删除最后的回车
        while (data.endsWith("\n")) {
            // Trailing newlines would otherwise produce empty last lines; newlines inside the text
            // stay and act as hard breaks.
            data = data.substring(0, data.length() - 1);
        }
        m_textarr = data.toCharArray(); //该字符串中共有多少个文字。如果将字符串写入到char[]数组， 在数组中一个字符占用一个长度。

        // mm2px returns an int, so the pixel font size is always whole.
        int fz = Dimension.mm2px(fontSize * scale); //字体大小，界面单位为毫米，转为像素
        if (autoWidth) {
            width = 1600; //预设一个数，后面截取数据,防止换行了
        }
        if (autoHeight || height == 0) {
            // A height of 0 is also replaced by the 1600 px provisional height.
            height = 1600; //预设一个数，后面截取数据
        }

        originBmp = doDrawText((int) width, (int) height, fz, data);

    }

    public float getRealWidth() {
        return m_realwidth;
    }

    public float getRealHeight() {
        return m_realheight;
    }


    private Bitmap doDrawText(int width, int height, float fontSize, String data) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        m_paint = new TextPaint();
        setFont(m_paint);
        LineInfo lInfo;

        // The gap between characters, converted from cellSpace in millimetres to pixels.
        float textDistance = Dimension.mm2px(cellSpace * scale);//间隙
        if (chkAdjust) {
            //缩小字号，直到行数和高度不超出范围
            fontSize = justifySize(width, height, fontSize, textDistance);
        } else {
            calcTextSize(width, height, fontSize, textDistance);
        }

        if (autoHeight) {
            // m_realheight includes the 8 px margin added in calcTextSize.
            height = (int) Math.ceil(m_realheight);
        }
        if (autoWidth) {
            width = (int) Math.ceil(m_realwidth);
        }

        // Set again because justifySize can return a size one step below the last one it measured,
        // which leaves the paint at a different size.
        m_paint.setTextSize(fontSize);
        m_paint.setColor(Color.BLACK);
        //设定行距
        float textheight = calcTextHeight(m_paint, fontSize);
        int r_rowSpace = calcRowSpace(textheight, lineSpaceMode, lineSpace);

        float top = 0;
        float top1 = 0 - m_paint.getFontMetrics().top;
        // FontMetrics.ascent is negative, so negating it gives the distance from a line's top to
        // its baseline.
        float top2 = 0 - m_paint.getFontMetrics().ascent;

        if (textMode == 1) { //多行，自动换行
            int numline = 0;
            // i advances by the count each LineInfo reports, including a consumed '\n'. The loop
            // ends when every character is placed or when maxLineNum lines have been drawn.
            for (int i = 0; i < m_textarr.length; ) {
                lInfo = getOneLineData(i, width, textDistance, horzAlignMode);
                float left = lInfo.startpos;         //起点偏移
                float cellspace = lInfo.gapChar;
                int nchar = lInfo.charnum;
                for (int j = 0; j < nchar; j++) {
                    float y = top + top2;
                    char ch=m_textarr[i+j];
                    if(ch!='\n'){
                        // Below 18 px each glyph is a Font16 bitmap placed by its top-left corner,
                        // and the pen advances by the fixed 8 or 16 px the layout helpers also
                        // assumed. At 18 px and above, glyphs are drawn at the baseline and
                        // advance by their measured width.
                        if (fontSize < 18) {
                            Font16 ff = new Font16();
                            Bitmap bmp = ff.drawStringLine(""+ch);
                            canvas.drawBitmap(bmp, left, top, m_paint);
                            left += (ch < 0x80 ? 8 : 16) + lInfo.gapChar;
                        } else {
                            canvas.drawText("" + m_textarr[i + j], left, y, m_paint);
                            left += m_paint.measureText(String.valueOf(m_textarr[i + j])) + cellspace;
                        }
                    }

                }
                i = i + nchar;
                top += r_rowSpace + textheight;
                // A line ended by '\n' adds the paragraph gap below it, the same gap calcTextSize
                // counted.
                if (lInfo.hardline) {
                    top += Dimension.mm2px(sectionSpace * scale);
                }
                numline++;        //使用几行

                if (maxLineNum > 0 && numline >= maxLineNum) {
                    break;
                }
            }
        } else {

            // The whole array forms one line; newlines are skipped rather than treated as breaks.
            lInfo = getSingleLineData(m_textarr, 0, width, textDistance, horzAlignMode);
            float left = lInfo.startpos;  //起点偏移

            // Stretch alignment scales the canvas horizontally for this line only, so x positions
            // computed in unscaled pixels are scaled along with the glyphs.
            if (lInfo.fontScale != 1) {
                canvas.save();
                canvas.scale(lInfo.fontScale, 1);
            }

            for (int j = 0; j < lInfo.charnum; j++) {
                char ch=m_textarr[j];
                if(ch!='\n'){
                    if (fontSize < 18) {
                        Font16 ff = new Font16();
                        Bitmap bmp = ff.drawStringLine("" + ch);
                        canvas.drawBitmap(bmp, left, top, m_paint);
                        left += (ch < 0x80 ? 8 : 16) + lInfo.gapChar;
                    } else {
                        canvas.drawText("" + m_textarr[j], left, top + top2, m_paint);
                        left += m_paint.measureText(String.valueOf(m_textarr[j])) + lInfo.gapChar;
                    }
                }

            }
            if (lInfo.fontScale != 1) {
                canvas.restore();
            }

            top += r_rowSpace + textheight;
        }

        // For example, two 20 px lines with 10 px spacing leave top at 60, so useHeight is 50.
        float useHeight = top - r_rowSpace; //已使用的高度，去掉最后一行多加的行距

        Paint pen = new Paint();
        pen.setColor(Color.BLACK);


        float srcheight;
        // Content shorter than the canvas uses its own height plus 1 px; otherwise the full canvas
        // height is used.
        if (useHeight < height) {
            srcheight = useHeight + 1;
        } else {
            srcheight = height;
        }

        float offset;
        // With height 100 and srcheight 51, middle alignment gives an offset of 24.5 and bottom
        // alignment gives 49.
        switch (vertAlignMode) {
            case 0: //上
                offset = 0;
                break;
            case 1: //中
                offset = (height - srcheight) / 2;
                break;
            default://下
                offset = height - srcheight;
                break;
        }

        m_realheight = (int) (offset + srcheight + 1);

        // The drawn text is copied onto a fresh bitmap of the final size, shifted down by offset;
        // anything below the new height or right of the new width is cut off.
        Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(newbmp);
        canvas1.drawBitmap(bitmap, 0, offset, pen); //偏移对齐
        return newbmp;
    }

    //每次缩小3个字号，直到行数和高度不超出范围，字号不小于10
    private float justifySize(float width, float height, float fontSize, float textDistance) {
        // Tries sizes from the given one downward in steps of 3 while the size is above 10. It
        // keeps the first size whose line count fits the limit and whose measured height is below
        // the box. Starting from 20 it tries 20, 17, 14 and 11; if none fits, the loop exits with
        // 8, which was never measured.
        int myLine = maxLineNum;
        if (myLine <= 0) {
            myLine = 1000;
        }
        for (; fontSize > 10; fontSize -= 3) {
            int numline = calcTextSize(width, height, fontSize, textDistance);
            if (numline <= myLine && m_realheight < height) {
                break;
            }
        }
        return fontSize;
    }

    private int calcTextSize(float width, float height, float fontSize, float textDistance) {
        //计算文字实际占用的宽高，返回行数
        m_realheight = 0;
        m_realwidth = 0;
        m_paint.setTextSize(fontSize);
        int numline = 0;

        float textheight = calcTextHeight(m_paint, fontSize);
        int r_rowSpace = calcRowSpace(textheight, lineSpaceMode, lineSpace);

        LineInfo lInfo;
        for (int i = 0; i < m_textarr.length; ) {
            if (textMode == 1) {
                lInfo = getOneLineData(i, width, textDistance, horzAlignMode);
            } else {
                // getSingleLineData reports the whole array length as its count, so single-line
                // mode finishes after one pass.
                lInfo = getSingleLineData(m_textarr, i, width, textDistance, horzAlignMode);
            }
            i += lInfo.charnum;
            m_realheight = m_realheight + r_rowSpace + textheight;
            if (lInfo.hardline) {
                m_realheight += Dimension.mm2px(sectionSpace * scale);
            }
            if (lInfo.linewidth > m_realwidth) {
                m_realwidth = lInfo.linewidth;
            }
            numline++;
        }
        // A fixed 8 px margin is added. With empty text the loop never runs, so the height is just
        // 8 and 0 lines are returned.
        m_realheight = m_realheight + 8;
        return numline;
    }

    //获得一行数据，自动换行处理
    private LineInfo getOneLineData(int startChar, float pagewidth, float textDistance, int horzAlignMode) {
        // Takes characters from startChar while the running width, with textDistance between
        // characters, still fits pagewidth. The first character is always taken, so a glyph wider
        // than the page still moves layout forward. Example: on a 100 px page with 30 px glyphs
        // and a 5 px gap, widths reach 30, 65 and 100; a fourth glyph would need 135, so the line
        // holds 3.
        float left = 0;
        float gapChar = textDistance;
        float fw;
        int useChar = 0; //使用几个字符，字间距太灵活，所以这里增加有效字符数，而不是最末字符坐标与起点坐标相减
        float useWidth = 0;        //使用宽度
        int isNewLine = 0;     // 是否强制换行的回车符号

        LineInfo lInfo = new LineInfo();

        for (int i = startChar; i < m_textarr.length; i++) {
            if (m_textarr[i] == '\n') {
                //强制换行，换行符也计入字符数
                useChar += 1;
                isNewLine += 1;
                lInfo.hardline = true;
                break;
            }

            // Below 18 px the character is drawn from Font16, 8 px for ASCII and 16 px otherwise.
            fw = m_paint.getTextSize() < 18 ? (m_textarr[i] < 0x80 ? 8 : 16) : m_paint.measureText(String.valueOf(m_textarr[i]));
            if (useChar > 0 && useWidth + textDistance + fw > pagewidth) { //超过一行宽度
                break;
            } else {
                useChar += 1;
            }

            if (useWidth > 0) {
                useWidth += fw + textDistance; //加入后一个字符的宽度
            } else {
                useWidth = fw;
            }
        }

        // Alignment applies only when the line is narrower than the page. Centring splits the
        // spare space, right alignment puts all of it on the left, and mode 3 spreads it over the
        // gaps between characters. For example, 3 characters using 65 of 100 px get 35 / 2 = 17.5
        // px added to each gap.
        if (useWidth < pagewidth) {   //如果所有字符排版完，总长比一行短
            switch (horzAlignMode) {
                case 1: //居中
                    left = (pagewidth - useWidth) / 2;
                    break;
                case 2: //右对齐
                    left = pagewidth - useWidth;
                    break;
                case 3:
                    //调整每个字的坐标，使文字和底板对齐
                    float newdist = (pagewidth - useWidth) / (useChar - 1 - isNewLine);
                    gapChar = textDistance + newdist;
                    break;
            }
        }

        lInfo.startpos = left;
        lInfo.charnum = useChar;
        lInfo.gapChar = gapChar;
        lInfo.fontScale = 1;

        lInfo.linewidth = useWidth;

        return lInfo;

    }

    private LineInfo getSingleLineData(char[] data, int startChar, float pagewidth, float textDistance, int horzAlignMode) {
        // Adds textDistance after every non-newline character, including the last, so n glyphs
        // measure their widths plus n gaps.
        float left = 0;
        float gapChar = textDistance;
        float fw;
        float FontScale = 1; //字体缩放
        int useChar = 0; //使用几个字符，字间距太灵活，所以这里增加有效字符数，而不是最末字符坐标与起点坐标相减
        float useWidth = 0;        //使用宽度

        LineInfo lInfo = new LineInfo();

        for (int i = startChar; i < data.length; i++) {
            if (data[i] == '\n') continue;

            fw = m_paint.getTextSize() < 18 ? (data[i] < 0x80 ? 8 : 16) : m_paint.measureText(String.valueOf(data[i]));
            useWidth += fw + textDistance;
            useChar += 1;

        }
        //调整单个字符的间隙宽度
        if (useWidth < pagewidth) {
            switch (horzAlignMode) {
                case 1: //居中
                    left = (pagewidth - useWidth) / 2;
                    break;
                case 2: //右对齐
                    left = pagewidth - useWidth;
                    break;
                case 3:
                    //调整每个字的坐标，使文字和底板对齐
                    if (useChar > 1) {
                        float newdist = (pagewidth - useWidth) / (useChar - 1);
                        gapChar = textDistance + newdist;
                    } else {
                        gapChar = 0;
                    }
                    break;
                // Stretch sets fontScale to pagewidth / useWidth, so 200 / 160 = 1.25 widens the
                // text; the else branch uses the same ratio below 1 to squeeze text that
                // overflows.
                case 4: //拉伸
                    FontScale = pagewidth / useWidth;
                    break;
            }

        } else {
            switch (horzAlignMode) {
                case 4:
                    FontScale = pagewidth / useWidth;
                    break;
            }

        }

        lInfo.charnum = data.length; //只返回该字符串全部长度
        lInfo.startpos = left;
        lInfo.linewidth = useWidth;
        lInfo.fontScale = FontScale;
        lInfo.gapChar = gapChar;

        return lInfo;

    }


    //按行距模式计算行距
    private int calcRowSpace(float textHeight, int lineSpaceMode, float s) {
        // Truncated to whole pixels, and unknown modes give 0; for text 23 px high, mode 1 gives
        // 11.
        int r_rowSpace = 0;
        switch (lineSpaceMode) {
            case 0: // 0pt pitch
                r_rowSpace = 0;
                break;
            case 1: // 0.5 line pitch
                r_rowSpace = (int) (textHeight * 0.5f);
                break;
            case 2: // 1.0 line pitch
                r_rowSpace = (int) (textHeight);
                break;
            case 3: // user defined
                r_rowSpace = Dimension.mm2px(s * scale);
                break;
        }
        return r_rowSpace;
    }

    /**
     * Reads the paint's current metrics and does not use the fontSize argument, so the paint must
     * already carry the wanted size.
     */
    private float calcTextHeight(Paint paint, float fontSize) {
        Paint.FontMetrics fm = paint.getFontMetrics(); // 文字度量
        float textHeight = (fm.descent - fm.ascent);//计算出文字的高度
        return textHeight;
    }

    /**
     * One line-break result, read by both doDrawText and calcTextSize.
     */
    class LineInfo {
        int charnum;             //本行的字数
        float startpos;        //起点位置
        public float linewidth;       //行排的宽度
        float gapChar;         //字间距
        float fontScale;           //字体缩放比例
        boolean hardline = false; //是否是换行符

    }
}
