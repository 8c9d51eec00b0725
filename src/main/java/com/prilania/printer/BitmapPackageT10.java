/*
 * Builds T10 page packets into the inherited buffer list, in the order start, print, end. start
 * resets all state, sends the page start and the settings, and reserves the page-parameter packet.
 * print sends height and width, turns each bitmap row into a 1-bit line, merges equal lines into
 * runs through pushLine and flushLine, and gathers dot statistics through countDots. end sends the
 * last run and the page end, then overwrites the reserved packet with those statistics.
 */
package com.prilania.printer;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.Arrays;

/**
 * T10 page packets for a bitmap: CMD_PAGE_START, the print settings, CMD_PAGE_PARAM (largest dots
 * of one line and largest average over 3 mm of lines), CMD_PAGE_HEIGHT, CMD_PAGE_WIDTH, then one
 * CMD_PAGE_PRINT per run of equal lines (repeat count, leading empty bytes, the rest of the line)
 * or CMD_PAGE_LINE per run of empty lines (repeat count), and CMD_PAGE_END. A repeat count is the
 * number of lines after the first.
 */
public class BitmapPackageT10 extends BitmapPackage {

    public BitmapPackageT10(PrinterParam param) {
        super(param);
    }

    public BitmapPackageT10(int nPrinterDPI, int nPrinterWidth) {
        super(nPrinterDPI, nPrinterWidth);
    }

    @Override
    public void start(Bundle params) {
        // A null bundle acts as an empty one, so every setting takes its default.
        if (params == null)
            params = new Bundle();
        Log.i("Start BitmapPackage");
        mHead = new PackageListBuffer();
        mTail = mHead;
        mPackageBufferCount = 1;
        mPackageByteCount = 0;

        // A missing margin (-1 from marginDots) or a negative one counts as 0.
        mRightMargin = Math.max(0, marginDots(params, "RIGHT_MARGIN"));
        mTopMargin = Math.max(0, marginDots(params, "TOP_MARGIN"));
        mBottomMargin = Math.max(0, marginDots(params, "BOTTOM_MARGIN"));

        // The top margin is the first run of empty lines.
        mLineAction = LineAction.Line;
        // The top margin seeds the pending empty-line run, so blank rows at the top of the bitmap
        // join it.
        mLineCount = mTopMargin;
        mLineData = null;

        // The window holds 3 mm of lines: at 203 dpi, 3*203/25.4+0.5 = 24.48, which truncates to
        // 24.
        mLELineDots = new int[(int) (3 * mPrinterDPI / 25.4 + 0.5)]; // 3mm
        mLELineDotsCount = 0;
        mLELineDotsIndex = 0;
        mMaxSfDots = 0;
        mMaxLEDots = 0;
        // Starts at MAX_VALUE so the first counted line sets the real minimum; end turns an
        // untouched value into 0.
        mMinSfDots = Integer.MAX_VALUE;
        mTotalDots = 0;
        mMaxLines = 0;
        mSumLines = 0;
        mMaxPrints = 0;
        mSumPrints = 0;

        pushPackage(CommandT10.CMD_PAGE_START);
        // Each setting is sent only when present and within range; the default of -1 skips its
        // packet.
        int nValue = params.getInt("PRINT_DENSITY", -1);
        if (nValue >= 0 && nValue <= 255)
            pushPackage(CommandT10.CMD_DENSITY, (byte) nValue);
        nValue = params.getInt("PRINT_SPEED", -1);
        if (nValue >= 0 && nValue <= 255)
            pushPackage(CommandT10.CMD_SPEED, (byte) nValue);
        nValue = params.getInt("PRINT_QUALITY", -1);
        if (nValue >= 0 && nValue <= 255)
            pushPackage(CommandT10.CMD_QUALITY, (byte) nValue);
        nValue = params.getInt("GAP_TYPE", -1);
        if (nValue >= 0 && nValue <= 255)
            pushPackage(CommandT10.CMD_GAPTYPE, (byte) nValue);
        nValue = params.getInt("GAP_LENGTH", -1);
        if (nValue >= 0 && nValue <= DataPackage.MAX_EBV_VALUE)
            pushPackage(CommandT10.CMD_GAPLEN, (short) nValue, true);

        nValue = params.getInt("PRINT_DIRECTION", -1);
        mDirection = nValue >= 0 ? Direction.valueOf(nValue) : Direction.Normal;
        nValue = params.getInt("IMAGE_THRESHOLD", -1);
        // Only values strictly between 0 and 255 are used; anything else gives DEFAULT_THRESHOLD.
        mThreshold = (nValue > 0 && nValue < 255) ? nValue : DEFAULT_THRESHOLD;

        // Room for the page parameters, filled in by end() once every line has been counted.
        mPageParamOffset = mHead.mBufLen;
        pushPackage(pageParamPackage(0, 0));
    }

    @Override
    public boolean print(Bitmap bitmap) {
        if (bitmap == null)
            return false;
        Bitmap prtbmp = adjustBitmap(bitmap, mDirection, Bitmap.Config.ARGB_8888);
        if (prtbmp == null)
            return false;

        // A bitmap wider than the print head keeps its middle part.
        int width = prtbmp.getWidth();
        // E.g. a 400-dot bitmap with 384 usable dots gives xoff 8, so columns 8..391 are kept.
        int usable = mPrinterWidth - mRightMargin;
        int xoff = 0;
        if (usable > 0 && width > usable) {
            xoff = (width - usable) / 2;
            width = usable;
        }
        int height = prtbmp.getHeight();
        int totalLines = mTopMargin + height + mBottomMargin;
        // The height is sent as one EBV value, so the margins plus the bitmap must fit its
        // maximum.
        if (width <= 0 || height <= 0 || totalLines > DataPackage.MAX_EBV_VALUE)
            return false;

        // Rounds up to whole bytes: 385 dots need 49 bytes.
        mByteWidth = (width + 7) / 8;
        pushPackage(CommandT10.CMD_PAGE_HEIGHT, (short) totalLines, true);
        pushPackage(CommandT10.CMD_PAGE_WIDTH, (short) mByteWidth, true);

        // Margin lines count only toward the statistics; their run was already set in start.
        for (int i = 0; i < mTopMargin; i++)
            countDots(0);

        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            prtbmp.getPixels(pixels, 0, width, xoff, y, width, 1);
            byte[] line = new byte[mByteWidth];
            int dots = 0;
            for (int x = 0; x < width; x++) {
                // A pixel prints when its gray level is at or below the threshold; bit 7 is the
                // leftmost, so x=10 sets 0x20 in byte 1.
                if (toGray(pixels[x]) <= mThreshold) {
                    line[x / 8] |= (byte) (0x80 >> (x % 8));
                    dots++;
                }
            }
            countDots(dots);
            // An empty line becomes null, which starts or extends an empty-line run; trailing zero
            // bytes are trimmed before lines are compared.
            pushLine(dots == 0 ? null : trimTail(line));
        }

        for (int i = 0; i < mBottomMargin; i++) {
            countDots(0);
            pushLine(null);
        }
        return true;
    }

    @Override
    public boolean end() {
        // The pending run must go out before the page end.
        flushLine();
        pushPackage(CommandT10.CMD_PAGE_END);

        // Writes the page parameters over the room kept for them in the head buffer.
        if (mMinSfDots == Integer.MAX_VALUE)
            mMinSfDots = 0;
        // Rewinds the length to the reserved offset, pushes the real packet over it, then restores
        // the length.
        int nBufLen = mHead.mBufLen;
        mHead.mBufLen = mPageParamOffset;
        mHead.push(pageParamPackage(mMaxSfDots, mMaxLEDots));
        mHead.mBufLen = nBufLen;

        if (Log.dEnabled()) {
            Log.d("Byte Width   : " + mByteWidth);
            Log.d(" MaxSfDots   : " + mMaxSfDots);
            Log.d(" MaxLEDots   : " + mMaxLEDots);
            Log.d(" MinSfDots   : " + mMinSfDots);
            Log.d(" TotalDots   : " + mTotalDots);
            Log.d(" MaxLine     : " + mMaxLines);
            Log.d(" SumLines    : " + mSumLines);
            Log.d(" MaxPrint    : " + mMaxPrints);
            Log.d(" SumPrints   : " + mSumPrints);
        }
        Log.i(toString());
        Log.i("End   BitmapPackage");
        return true;
    }

    /**
     * Two values, each always in the two-byte EBV form so the package keeps its length.
     */
    protected static DataPackage pageParamPackage(int maxDots, int maxLEDots) {
        // The two-byte form stores 0xC0 | the high bits, then the low byte: 300 gives 0xC1, 0x2C.
        maxDots = Math.min(maxDots, DataPackage.MAX_EBV_VALUE);
        maxLEDots = Math.min(maxLEDots, DataPackage.MAX_EBV_VALUE);
        return new DataPackage(CommandT10.CMD_PAGE_PARAM, new byte[] {
                (byte) (0xC0 | (maxDots >> 8)), (byte) maxDots,
                (byte) (0xC0 | (maxLEDots >> 8)), (byte) maxLEDots });
    }

    private int marginDots(Bundle params, String name) {
        int nValue = params.getInt(name + "_01MM", -1);
        if (nValue < 0)
            return params.getInt(name + "_PX", -1);
        // The value is in 0.01 mm and takes priority over _PX: 500 at 203 dpi gives 5*7.99 =
        // 39.96, which rounds to 40 dots.
        return Math.round(nValue / 100.0f * (mPrinterDPI / 25.4f));
    }

    private void countDots(int dots) {
        mTotalDots += dots;
        mMaxSfDots = Math.max(mMaxSfDots, dots);
        mMinSfDots = Math.min(mMinSfDots, dots);
        // With so low a DPI that 3 mm rounds to zero lines, there is no window and no average.
        if (mLELineDots.length == 0)
            return;
        mLELineDots[mLELineDotsIndex] = dots;
        mLELineDotsIndex = (mLELineDotsIndex + 1) % mLELineDots.length;
        if (mLELineDotsCount < mLELineDots.length)
            mLELineDotsCount++;
        // Averages only the filled slots: after 10 lines in a 24-line window, the sum is divided
        // by 10.
        int sum = 0;
        for (int i = 0; i < mLELineDotsCount; i++)
            sum += mLELineDots[i];
        mMaxLEDots = Math.max(mMaxLEDots, sum / mLELineDotsCount);
    }

    private static byte[] trimTail(byte[] line) {
        int len = line.length;
        while (len > 0 && line[len - 1] == 0)
            len--;
        return Arrays.copyOf(line, len);
    }

    /**
     * Adds one line (null for an empty one) to the pending run, sending the run before it when
     * the line differs.
     */
    private void pushLine(byte[] line) {
        LineAction action = line == null ? LineAction.Line : LineAction.Print;
        // A run grows only with the same kind and a count not over MAX_EBV_VALUE; print lines must
        // also have equal bytes.
        if (action == mLineAction && mLineCount > 0 && mLineCount <= DataPackage.MAX_EBV_VALUE
                && (line == null || Arrays.equals(line, mLineData))) {
            mLineCount++;
            return;
        }
        flushLine();
        mLineAction = action;
        mLineData = line;
        mLineCount = 1;
    }

    private void flushLine() {
        if (mLineCount <= 0 || mLineAction == LineAction.None)
            return;
        // The top margin can be longer than one run holds.
        while (mLineAction == LineAction.Line && mLineCount > DataPackage.MAX_EBV_VALUE + 1) {
            pushPackage(CommandT10.CMD_PAGE_LINE, (short) DataPackage.MAX_EBV_VALUE, true);
            mLineCount -= DataPackage.MAX_EBV_VALUE + 1;
            mSumLines++;
        }
        // Five equal lines send a repeat count of 4.
        short nSame = (short) (mLineCount - 1);
        if (mLineAction == LineAction.Line) {
            pushPackage(CommandT10.CMD_PAGE_LINE, nSame, true);
            mMaxLines = Math.max(mMaxLines, mLineCount);
            mSumLines++;
        } else {
            int nHeadSpace = 0;
            // A print line always has a set bit, so this count of leading zero bytes stops inside
            // the array.
            while (mLineData[nHeadSpace] == 0)
                nHeadSpace++;
            // Leaves 4 bytes for two EBV values of up to two bytes each; copyOf then cuts the
            // array to what was used.
            byte[] data = new byte[4 + mLineData.length - nHeadSpace];
            int pos = DataPackage.pushEBV(data, 0, nSame);
            pos = DataPackage.pushEBV(data, pos, (short) nHeadSpace);
            System.arraycopy(mLineData, nHeadSpace, data, pos, mLineData.length - nHeadSpace);
            pushPackage(new DataPackage(CommandT10.CMD_PAGE_PRINT, Arrays.copyOf(data, pos + mLineData.length - nHeadSpace)));
            mMaxPrints = Math.max(mMaxPrints, mLineCount);
            mSumPrints++;
        }
        // Resetting to None makes a second flush send nothing.
        mLineAction = LineAction.None;
        mLineData = null;
        mLineCount = 0;
    }
}
