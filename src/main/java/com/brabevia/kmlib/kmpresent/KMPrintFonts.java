/*
 * Loads each asset under "font" whose name ends in upper-case ".TTF" into one static typeface
 * list, and applies a chosen typeface to a Paint by its position in that list.
 */
package com.brabevia.kmlib.kmpresent;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class KMPrintFonts {
	/**
	 * Shared by every instance; positions follow the order the asset listing returned, and each
	 * init call appends again.
	 */
	private static List<Typeface> printFonts = new ArrayList<Typeface>();

	public KMPrintFonts(Context context) {
		init(context);
	}

	public static void init(Context context) {
		try {
			String[] fonts = context.getAssets().list("font");
			if (fonts != null && fonts.length > 0) {
				for (String f : fonts) {
					if (f.endsWith(".TTF")) {
						Typeface mFace = Typeface.createFromAsset(context.getAssets(), "font/" + f);  
	    	    		printFonts.add(mFace);
					}
				}
			}
		} catch (Exception e1) {
			// A failure stops loading, and fonts added before it stay in the list.
			e1.printStackTrace();
		}
	}
    /**
     * 设置字体
     * @param paint 画笔
     * @param fontindex 字体索引
     */
    public static void setFont(Paint paint, int fontindex)
    {
    	// An index at or past the list size is ignored, leaving the paint's current typeface.
    	if (printFonts.size() > fontindex)
    		paint.setTypeface(printFonts.get(fontindex));
    }
}
