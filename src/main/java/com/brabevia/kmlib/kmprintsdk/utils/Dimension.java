/*
 * Converts millimetres to pixels, truncating toward zero, and scales percentages up by 100.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class Dimension {

    /**
     * For example, 10 mm at 203 dpi gives 10/25.4*203 = 79.9, which becomes 79.
     */
    static public int mm2px(float mm, int dpi){
        float inch=mm/25.4f;
        float px=inch*dpi;
        return (int)px;

    }

    static public int mm2px(float mm)
    {
        float px=8*mm;
        return (int)px;

    }
    
    static public int onePercentmm(float perwidth){
        return Math.round((float)Math.ceil(100 * perwidth));
    }
}
