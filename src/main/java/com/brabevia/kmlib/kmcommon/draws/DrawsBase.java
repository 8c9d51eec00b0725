/*
 * Holds the size, rotation and output bitmaps shared by every drawable element; subclasses fill
 * originBmp in buildBitmap, and rotate() derives rotatedBmp from it.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.utils.Utils;

public class DrawsBase {
    protected float width = 0, height = 0;
    protected int rotation = 0;

    public DrawsBase(float width, float height, int rotation) {
        this.rotation = rotation;

        if (isVertical(rotation)) {
            this.width = height;
            this.height = width;
        } else {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Rotations 0, 2 and 180 are horizontal and any other value counts as vertical, so a 40 by 20
     * element with rotation 90 is stored as width 20, height 40.
     */
    private boolean isVertical(int rotation) {
        switch (rotation) {
            case 0:
            case 2:
            case 180:
                return false;
            default:
                return true;
        }
    }

    public void buildBitmap() {

    }

    public Bitmap originBmp, rotatedBmp;
    public String data;//要绘制的内容
    public float scale = 1f;

    public void rotate() {
        rotatedBmp = Utils.bmpRotate(originBmp, rotation);
    }
}
