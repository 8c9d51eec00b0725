/*
 * Lookup tables for named font sizes with helpers that map sizes to names, indexes and
 * neighbouring steps. fontTip, fontSizes and fontSizePaund are parallel 19-entry arrays sorted
 * largest first.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class Fonts {
    static public String[] fontTip = new String[]{"特大号", "大特号",
            "特号", "初号", "小初号", "大一号", "一号", "小一号", "二号", "小二号",
            "三号", "四号", "小四号", "五号", "小五号", "六号", "小六号", "七号",
            "八号",};

    static public float[] fontSizes = new float[]{25.305f, 22.142f,
            18.979f, 14.761f, 12.653f, 11.071f, 9.841f, 8.787f, 7.381f,
            6.326f, 5.623f, 4.920f, 4.218f, 3.690f, 3.163f, 2.812f, 2.416f,
            1.845f, 1.582f};

    static public float[] fontSizePaund = new float[]{72.000f, 63.000f, 54.000f,
            42.000f, 36.000f, 31.500f, 28.000f, 25.000f, 21.000f, 18.000f,
            16.000f, 14.000f, 12.000f, 10.500f, 9.000f, 8.000f, 6.875f,
            5.250f, 4.500f};

    private static float[] fontSizesWindow = new float[]{8, 9, 10, 11,
            12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72, 42, 36, 26, 24, 22,
            18, 16, 15, 14, 12, 10.5f, 9, 7.5f, 6.5f, 5.5f, 5,};

    /**
     * Returns the first name whose size is not above the input, which is the largest entry not
     * exceeding it. For example, 5.0 stops at 4.920 and gives "四号".
     */
    public static String getFontSizeNameBySize(float fontsize) {
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizes[i] <= fontsize)
                return fontTip[i];

        return "未知";
    }

    /**
     * Index 0 is returned both for sizes at or above the largest entry and for sizes below the
     * smallest.
     */
    public static int getFontSizeIdx(float fontsize) {
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizes[i] <= fontsize)
                return i;

        return 0;
    }

    public static String getFontSizeNameByPaund(float fontpound) {
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizePaund[i] <= fontpound)
                return fontTip[i];

        return "未知";
    }

    public static int getFontPoundIdx(float fontpound) {
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizePaund[i] <= fontpound)
                return i;

        return 0;
    }

    /**
     * Steps one entry larger. For example, 5.0 matches index 11 and returns 5.623. Sizes at or
     * above 25.305 stay at 25.305.
     */
    public static float incFontSize(float fontsize) {
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizes[i] <= fontsize)
                return i > 0 ? fontSizes[i - 1] : fontSizes[0];

        // Sizes below 1.582 fall through to the smallest entry.
        return fontSizes[18];
    }

    /**
     * Finds i with fontSizes[i] >= size > fontSizes[i+1] and returns the next smaller size. For
     * example, 5.0 gives 4.920. Inputs outside the table's range return 1.582.
     */
    public static float decFontSize(float fontsize) {
        for (int i = 0; i < fontSizes.length - 1; i++)
            if (fontSizes[i] >= fontsize && fontSizes[i + 1] < fontsize)
                return fontSizes[i + 1];

        return fontSizes[18];
    }
}
