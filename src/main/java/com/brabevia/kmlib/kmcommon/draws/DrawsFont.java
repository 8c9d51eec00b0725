/*
 * Supplies font settings and font-size tables to text-drawing subclasses. fontTip, fontSizept and
 * fontSizemm are parallel arrays ordered from the largest size to the smallest, which
 * findIndexBySize searches, and setFont copies the instance style fields onto a TextPaint.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class DrawsFont extends DrawsBase {
    public DrawsFont(float width, float height, int rotation) {
        super(width, height, rotation);
    }

    public static String fontTip[] = {"特大号", "大特号", "特号", "初号", "小初号", "大一号", "一号", "小一号", "二号", "小二号"
            , "三号", "四号", "小四号", "五号"
            , "小五号", "六号", "小六号", "七号", "八号"
    };

    public static float fontSizept[] = {72, 63, 54, 42, 36, 31.5f, 28,
            25, 21, 18, 16
            , 14
            , 12
            , 10
            , 9
            , 8
            , 6.875f
            , 5.25f
            , 4.5f
    };

    public static float fontSizemm[] = {25.305f, 22.142f, 18.979f, 14.761f, 12.653f, 11.071f, 9.841f,
            8.787f, 7.381f, 6.326f, 5.623f
            , 4.92f
            , 4.218f
            , 3.515f
            , 3.163f
            , 2.812f
            , 2.416f
            , 1.845f
            , 1.582f
    };

    public static float fontSizeList[] = {8f, 9f, 10f, 11f, 12f, 14f, 16f, 18f, 20f, 22f, 24f, 26f, 28f, 36f,
            48f, 72f, 42f, 36f, 26f, 24f, 22f, 18f, 16f, 15f, 14f, 12f, 10.5f, 9f, 7.5f, 6.5f, 5.5f, 5f,};



    public String familyName = "黑体";
    public float fontSize = 50;
    public int fontBold = 0;
    public int fontItalic = 0;
    public int fontUnderline = 0;
    public int horzAlignMode = 0;
    public float cellSpace = 0;//字间距
    public float cellScale = 1;//x轴的放大倍数
    public int fontStyle = 0;
    public Typeface fontType = null;
    public int fontColor = Color.BLACK;


    /**
     * Returns the index of the first, and so largest, point size not above v; for v of 20 that is
     * index 9 (18 pt), and a v below every entry gives the last index.
     */
    public static int findIndexBySize(float v) {
        for (int i = 0; i < fontSizept.length; i++) {
            if (fontSizept[i] <= v) return i;
        }
        return fontSizept.length - 1;
    }

    protected void setFont(TextPaint textPaint) {

        // 字体
        if (fontType != null) {
            textPaint.setTypeface(fontType);
        }

        textPaint.setUnderlineText(fontUnderline != 0); //下划线

        // Bold with italic uses a real BOLD_ITALIC typeface derived from the current one; either
        // alone is simulated with fake bold or a -0.5 skew.
        if (fontBold != 0 && fontItalic != 0) {
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD_ITALIC));
        }else if (fontBold != 0) {
            textPaint.setFakeBoldText(fontBold != 0);
        } else if (fontItalic != 0) {
            textPaint.setTextSkewX(fontItalic == 0 ? 0 : -0.5f);
        }



        // A cellScale of 0 is skipped, leaving the paint's horizontal scale unchanged.
        if (cellScale != 0) {
            textPaint.setTextScaleX(cellScale);
        }
        textPaint.setColor(fontColor);

        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setLinearText(true);
    }


}
