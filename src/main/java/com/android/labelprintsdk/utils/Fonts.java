/*
 * Maps font sizes to named grades through parallel tables: a size scale, a point scale and the
 * names, each with 19 entries ordered largest first. Every lookup scans from the largest and stops
 * at the first entry not above the input, so the tables must stay descending and the same length.
 */
package com.android.labelprintsdk.utils;

public class Fonts {

    public static String[] fontTip = {
            "特大号","大特号","特号","初号","小初号",
            "大一号","一号","小一号",
            "二号","小二号",
            "三号","四号","小四号",
            "五号","小五号",
            "六号","小六号",
            "七号","八号"
    };

    public static float[] fontSizes = {25.305f,22.142f,18.979f,14.761f,12.653f,
                                        11.071f,9.841f, 8.787f,7.381f,6.326f,
                                        5.623f,4.92f,4.218f,3.69f,3.163f,
                                        2.812f,2.416f,1.845f,1.582f};

    public static float[] fontSizePaund = {72f,63f,54f,42f,36f,31.5f,28,25,21,18f,
                                            16f,14f,12f,10.5f,9f,8f,6.875f,5.25f,4.5f};

    private static float[] fontSizesWindow = {8,9,10,11,12,14,16,18,20,22,24,26,28,36,48,72,42,36,26,24,22,18,16,15,14,12,10.5f,9,7.5f,6.5f,5.5f,5};


    /**
     * For 5.0 the scan passes 5.623 and stops at 4.92, index 11, returning that name; input below
     * 1.582 gets the fixed fallback name.
     */
    public static String getFontSizeNameBySize(float fontsize)
    {
        for(int i=0;i<Fonts.fontSizes.length;i++)
        {
            if (Fonts.fontSizes[i]<= fontsize)
            {
                return Fonts.fontTip[i];
            }
        }
        return "未知";
    }

    /**
     * Input below every entry returns 0, the same index as the largest size.
     */
    public static int getFontSizeIdx(float fontsize)
    {
        for(int i=0;i<Fonts.fontSizes.length;i++)
        {
            if (Fonts.fontSizes[i]<= fontsize)
            {
                return i;
            }
        }
        return 0;
    }

    public static String getFontSizeNameByPaund(float fontpound)
    {
        //value = paund
        for(int i=0;i<Fonts.fontSizes.length;i++)
        {
            if (Fonts.fontSizePaund[i]<= fontpound)
            {
                return Fonts.fontTip[i];
            }
        }
        return "未知";
    }

    /**
     * On the point scale 11 stops at 10.5, index 13.
     */
    public static int getFontPoundIdx(float fontpound)
    {
        //value = paund
        for(int i=0;i<Fonts.fontSizes.length;i++)
        {
            if (Fonts.fontSizePaund[i]<= fontpound)
            {
                return i;
            }
        }
        return 0;
    }



    /**
     * Steps one grade up: 5.0 matches 4.92 at index 11 and returns 5.623; 25.305 stays put, and
     * input below 1.582 returns 1.582.
     */
    public static float incFontSize(float fontsize)
    {
        for(int i=0;i<Fonts.fontSizes.length;i++)
        {
            if (Fonts.fontSizes[i]<= fontsize)
            {
                return (i>0)?Fonts.fontSizes[i-1]:Fonts.fontSizes[0];
            }
        }
        return Fonts.fontSizes[Fonts.fontSizes.length-1];
    }

    /**
     * Returns the lower end of the bracket holding the input: 5.0 lies between 5.623 and 4.92 and
     * gives 4.92, exact 4.92 gives 4.218. Input above 25.305 or at most 1.582 fits no bracket and
     * returns 1.582.
     */
    public static float decFontSize(float fontsize)
    {
        for(int i=0;i<Fonts.fontSizes.length-1;i++)
        {
            if (Fonts.fontSizes[i]>= fontsize && Fonts.fontSizes[i+1]<fontsize)
            {
                return Fonts.fontSizes[i+1];
            }
        }
        return Fonts.fontSizes[Fonts.fontSizes.length-1];
    }
}
