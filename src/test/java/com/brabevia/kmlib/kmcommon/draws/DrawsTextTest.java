package com.brabevia.kmlib.kmcommon.draws;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DrawsText layout: the width the text takes.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawsTextTest {

    /** Text laid out with autoWidth at fontSize mm, in the given text mode; its measured width. */
    static float realWidth(float fontSize, int textMode) {
        DrawsText text = new DrawsText(40, 10, 0, "Label 01");
        text.fontSize = fontSize;
        text.textMode = textMode;
        text.autoWidth = true;
        text.buildBitmap();
        return text.getRealWidth();
    }

    /** Below 18 px (1.5 mm is 12 px) each ASCII character is drawn 8 px wide, and laid out so. */
    @Test
    public void smallTextIsMeasuredAsTheBitmapFontDrawsIt() {
        assertEquals(8 * 8, realWidth(1.5f, 0), 0);  // one line
        assertEquals(8 * 8, realWidth(1.5f, 1), 0);  // wrapping lines
    }
}
