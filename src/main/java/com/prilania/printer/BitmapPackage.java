/*
 * Abstract base for turning a bitmap into printer command data, kept as DataPackage objects in a
 * singly linked chain of PackageListBuffer blocks. Subclasses implement start, print(Bitmap) and
 * end, and print(Bitmap, Bundle) runs them in that order. pushPackage appends each package at
 * mTail, adding a new block when the current one is full and updating the block and byte counters;
 * mHead and mTail start null in this class, so mTail must be set before any push. Static helpers
 * rotate a bitmap, convert its config and reduce a color to a gray level.
 */
package com.prilania.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.prilania.common.KMLog;

/**
 * BitmapPackage Data Package
 */
public abstract class BitmapPackage {

    /**
     * Common logger
     */
    public static final KMLog Log = KMLog.getLog("Bluetooth.BitmapPackage");

    /**
     * One block in the package chain; mNext links to the following block and stays null on the
     * last one, which ends a walk through getNext.
     */
    protected class PackageListBuffer extends PackageBuffer {
        PackageListBuffer mNext = null;
    }

    protected int mPrinterWidth;

    protected int mPrinterDPI;

    // for line
    protected int mByteWidth = 48;

    protected Direction mDirection = Direction.Normal;

    protected int mThreshold = DEFAULT_THRESHOLD;

    protected int mMaxSfDots = 0;

    protected int mMinSfDots = 0;

    protected int mMaxLEDots = 0;

    protected int mTotalDots = 0;

    protected int mLeftMargin = 0;

    protected int mRightMargin = 0;

    protected int mTopMargin = 0;

    protected int mBottomMargin = 0;

    protected int mMaxLines = 0;

    protected int mSumLines = 0;

    protected int mMaxPrints = 0;

    protected int mSumPrints = 0;

    protected int mPageParamOffset;

    protected PackageListBuffer mHead;

    protected PackageListBuffer mTail;

    protected int mPackageByteCount;

    protected int mPackageBufferCount;

    protected enum LineAction {
        None, Line, Print
    }

    protected LineAction mLineAction;

    protected int[] mLELineDots;

    protected int mLELineDotsCount;

    protected int mLELineDotsIndex;

    protected byte[] mLineData;

    protected int mLineCount;

    public static final int DEFAULT_THRESHOLD = 192;

    public BitmapPackage(int dpi, int width) {
        mPrinterDPI = dpi;
        mPrinterWidth = width;

        // Rounds the dot width up to whole bytes at 8 dots per byte, so 384 dots give 48 bytes and
        // 385 dots give 49.
        mByteWidth = (mPrinterWidth + 7) / 8;
        mLineAction = LineAction.None;
    }

    /**
     * Same setup as the dpi/width constructor, with both values read from the PrinterParam.
     */
    public BitmapPackage(PrinterParam param) {
        mPrinterDPI = param.printerDPI;
        mPrinterWidth = param.printerWidth;

        mByteWidth = (mPrinterWidth + 7) / 8;
        mLineAction = LineAction.None;
    }

    /**
     * Start data package generation
     * 
     * @param params
     *            the print parameters.
     */
    public abstract void start(Bundle params);

    /**
     * Append image data
     * 
     * @param bitmap
     *            the image.
     * @return true on success.
     */
    public abstract boolean print(Bitmap bitmap);

    /**
     * End data package generation
     * 
     * @return true on success.
     */
    public abstract boolean end();

    /**
     * If print fails, end is never called and false is returned, leaving whatever start and print
     * already pushed in the chain.
     */
    public boolean print(Bitmap bitmap, Bundle params) {
        start(params);

        if (!print(bitmap)) {
            return false;
        }

        return end();
    }

    /**
     * Start of the chain; call getNext repeatedly until it returns null to visit every block.
     */
    public PackageBuffer getHead() {
        return mHead;
    }

    public PackageBuffer getNext(PackageBuffer buffer) {
        // A null buffer, or one not made by this class, yields null and so ends the walk.
        if (buffer != null && buffer instanceof PackageListBuffer) {
            return ((PackageListBuffer) buffer).mNext;
        }

        return null;
    }

    @Override
    public String toString() {
        return "Buffer Count : " + mPackageBufferCount + ", Total Bytes : " + mPackageByteCount;
    }

    protected void pushPackage(DataPackage dataPackage) {
        // push returns false when the tail block has no room; a new block is then linked after it,
        // becomes the tail and receives the package. The byte total grows by the package length in
        // both cases.
        if (!mTail.push(dataPackage)) {
            mTail.mNext = new PackageListBuffer();
            mTail = mTail.mNext;
            ++mPackageBufferCount;
            mTail.push(dataPackage);
        }

        mPackageByteCount += dataPackage.getPackageLen();
    }

    protected void pushPackage(byte cmd) {
        pushPackage(new DataPackage(cmd));
    }

    protected void pushPackage(byte cmd, byte data) {
        pushPackage(new DataPackage(cmd, data));
    }

    protected void pushPackage(byte cmd, short data, boolean isEVB) {
        pushPackage(new DataPackage(cmd, data, isEVB));
    }

    /**
     * Print Direction
     */
    public enum Direction {
        /**
         * Normal Direction
         */
        Normal,
        /**
         * Rotate 90 degrees
         */
        Right90,
        /**
         * Rotate 180 degrees
         */
        Rotate180,
        /**
         * Rotate -90 degrees
         */
        Left90;

        /**
         * Negative angles are first brought into range, so -90 becomes 270 and -450 becomes 360 -
         * 90 = 270, both giving Left90. Besides degrees, 1, 2 and 3 are accepted as quarter-turn
         * counts; any other value, such as 45, gives Normal.
         */
        public static Direction valueOf(int degrees) {
            if (degrees < 0) {
                degrees = (360 - (-degrees) % 360);
            }

            degrees = degrees % 360;

            Direction direction = Normal;
            switch (degrees) {
            case 1:
            case 90:
                direction = Right90;
                break;
            case 2:
            case 180:
                direction = Rotate180;
                break;
            case 3:
            case 270:
                direction = Left90;
                break;
            }

            return direction;
        }
    }

    /**
     * Rotate the bitmap according to the direction param.
     * 
     * @param bmpOrig
     *            the bitmap.
     * @param direction
     *            the direction.
     * @return the rotated bitmap, or null if it could not be created.
     */
    public static final Bitmap rotateBitmap(Bitmap bmpOrig, Direction direction) {
        if (bmpOrig == null) {
            return null;
        }

        // clockwise
        short degrees = 0;
        switch (direction) {
        // Normal and any unlisted direction hand back the same bitmap instance, not a copy.
        default:
        case Normal:
            // do nothing
            return bmpOrig;
        case Right90:
            degrees = 90;
            break;
        case Rotate180:
            degrees = 180;
            break;
        case Left90:
            degrees = -90;
            break;
        }

        Matrix matrix = new Matrix();
        // Rotation is about the image center, and createBitmap fits the output to the transformed
        // bounds, so a 90-degree turn swaps width and height.
        matrix.setRotate(degrees, (float) bmpOrig.getWidth() / 2, (float) bmpOrig.getHeight() / 2);

        Bitmap bmpResult = null;
        try {
            bmpResult = Bitmap.createBitmap(bmpOrig, 0, 0, bmpOrig.getWidth(), bmpOrig.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            bmpResult = null;
        }

        return bmpResult;
    }

    /**
     * Convert the bitmap to the given config.
     * 
     * @param srcBitmap
     *            the bitmap.
     * @param needConfig
     *            need config.
     * @return the bitmap in the given config.
     */
    public static final Bitmap adjustBitmap(Bitmap srcBitmap, Bitmap.Config needConfig) {
        if (srcBitmap == null) {
            return null;
        }

        // A bitmap already in the wanted config is returned as the same instance.
        if (srcBitmap.getConfig() == needConfig) {
            return srcBitmap;
        }

        // The conversion draws the source at the origin onto a fresh bitmap of equal size in the
        // requested config.
        Bitmap rstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), needConfig);
        Paint mPaint = new Paint();
        mPaint.setColor(Color.WHITE);

        Canvas rstCanvas = null;

        rstCanvas = new Canvas(rstBitmap);
        rstCanvas.drawBitmap(srcBitmap, 0, 0, mPaint);

        return rstBitmap;
    }

    /**
     * Rotate the bitmap and convert it to the given config.
     * 
     * @param srcBitmap
     *            the bitmap.
     * @param direction
     *            the direction.
     * @param needConfig
     *            need config.
     * @return the adjusted bitmap.
     */
    public static final Bitmap adjustBitmap(Bitmap srcBitmap, Direction direction, Bitmap.Config needConfig) {
        // Rotation happens before the config conversion; a null from either step comes back as
        // null.
        return adjustBitmap(rotateBitmap(srcBitmap, direction), needConfig);
    }

    /**
     * Convert a color to its gray level; fully transparent pixels count as white.
     */
    public static int toGray(int pixel) {

        int ra = Color.alpha(pixel);

        // A fully transparent pixel is treated as opaque white, so it comes out as gray level 255
        // whatever its color channels held.
        if (ra == 0x0) {
            ra = 0xff;
            pixel = Color.argb(ra, 0xff, 0xff, 0xff);
        }

        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);

        return toGray(r, g, b);
    }

    public static int toGray(int r, int g, int b) {
        // The three weights add up to 65536, so the shift by 16 divides by that sum, giving
        // roughly 0.30 red, 0.59 green and 0.11 blue. White gives 255 × 65536 >> 16 = 255, and
        // pure red gives 255 × 19661 >> 16 = 76.
        int m = r * 19661 + g * 38666 + b * 7209;
        m = (m >> 16) & 0xFF;
        return m;
    }

}
