/*
 * Turns one label bitmap into the byte commands for a single page in the PrintUtils format.
 * buildPageData converts each pixel row with PrintUtils.bitmapRowToBytesArrayNoPressed and drops
 * the leading blank rows. It emits a PrintUtils.ORDER_ONE_LINE for each blank row between content
 * rows and for each trailing blank row. It then puts a header from PrintUtils.initPrintOrder in
 * front and ORDER_END_CMD at the back. Of the stored fields, the page build reads only the bitmap;
 * the settings take part in equals and toString.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TaskDataT20 implements Parcelable, Cloneable {

    private Bitmap m_bmp = null;
    /**
     * -100 marks a setting that was never given; the constructor caps density at 15.
     */
    private int mPrintDensity = -100;
    private int mSpeed = -100;
    private int mPrintQuality = -100;
    private int mGapType = -100;
    private int mGapLen = -100;
    private int mMotorMode = -100;
    private int mAutoPowerOff = -100;
    private int mLanguage = -100;
    private int mPrintDirection = -100;
    protected int mPages = -100;
    private int mThreshold = -100;

    private TaskDataT20() {
    }

    private static List getColorLineList(Bitmap bmp, int thres) {

        if (bmp == null) {
            return null;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pts = new int[w * h];
        bmp.getPixels(pts, 0, w, 0, 0, w, h);


        int nbyte = (w + 7) / 8;
        List lst = new ArrayList(h);
        for (int y = 0; y < h; y++) {
            byte[] line = new byte[nbyte];
            for (int x = 0; x < nbyte; x++) {
                line[x] = 0x00;
            }

            for (int x = 0; x < w; x++) {
                int color = pts[y * w + x];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                int gray = Utils.toGray(r, g, b);

                boolean bBlack = (gray <= thres);
                if (bBlack) {
                    line[x / 8] |= (0x80 >> (x % 8));
                }
            }

            // drop trailing empty bytes, an all-empty line keeps its full length
            int pend = line.length - 1;
            for (; pend >= 0; pend--) {
                if (line[pend] != 0x00) {
                    byte[] tmp = new byte[pend + 1];
                    for (int i = 0; i < pend + 1; i++) {
                        tmp[i] = line[i];
                    }
                    line = tmp;
                    break;
                }
            }
            lst.add(line);
        }

        return lst;
    }


    protected TaskDataT20(Bitmap bmp,
                          final int nPrintDensity,
                          final int nSpeed,
                          final int nPrintQuality,
                          final int nGapType,
                          final int nGapLen,
                          final int nMotorMode,
                          final int nAutoPowerOff,
                          final int nLanguage,
                          final int nPrintDirection,
                          final int nPages,
                          final int nThres) {
        m_bmp = bmp;
        mPrintDensity = nPrintDensity;
        // Density above 15 is stored as 15, and lower values, negatives included, are kept as they
        // are.
        if(nPrintDensity>15){
            mPrintDensity = 15;
        }

        mSpeed = nSpeed;
        mPrintQuality = nPrintQuality;
        mGapType = nGapType;
        mGapLen = nGapLen;
        mMotorMode = nMotorMode;
        mAutoPowerOff = nAutoPowerOff;
        mLanguage = nLanguage;
        mPrintDirection = nPrintDirection;
        mPages = nPages;
        mThreshold = nThres;
    }

    /**
     * Returns a list of byte arrays whose first element is the header and whose last is
     * ORDER_END_CMD, with content rows and ORDER_ONE_LINE entries between them. fw is the bitmap
     * width divided by 8 and rounded down, so 380 pixels give 47.
     */
    protected final List buildPageData(int label_w, int label_h, int id, boolean compressedmode){
        int pagebytenum = 0;
        List<byte[]> rowDataList = new ArrayList<byte[]>();
        Bitmap bitmap = m_bmp;
        int fw = bitmap.getWidth() / 8;
        int bh = bitmap.getHeight();

        // spaceStart counts leading blank rows, and sIndex keeps the index of the last of them.
        // spaceCount holds blank rows seen after content until a later content row flushes them.
        // isHeadSpace stays true until the first content row.
        int spaceStart = 0;
        int spaceEnd = 0;
        boolean isHeadSpace = true;
        int spaceCount = 0;
        int sIndex = 0;
        try {
            for (int i = 0; i < bh; i++) {
                byte[] rowData = PrintUtils.bitmapRowToBytesArrayNoPressed(bitmap, i);

                // a 2-byte row starting with 21 is an empty row
                if(rowData.length == 2 && rowData[0] == 21){
                    if(isHeadSpace){
                        spaceStart++;
                        sIndex = i;
                    }else{
                        spaceCount++;
                    }
                }else{
                    // Blank rows are written only once a content row follows them, so this loop
                    // never emits blank rows that come after the last content row.
                    if(spaceCount > 0){
                        for(int s=0; s< spaceCount; s++){
                            rowDataList.add(PrintUtils.ORDER_ONE_LINE);
                            pagebytenum += PrintUtils.ORDER_ONE_LINE.length;
                        }
                        spaceCount = 0;
                    }
                    isHeadSpace=false;
                    rowDataList.add(rowData);
                    pagebytenum += rowData.length;
                }
            }
            // Scans up from the bottom, adding one ORDER_ONE_LINE per trailing blank row and
            // stopping at the first content row or at sIndex. Unlike the loop above, it does not
            // add to pagebytenum.
            for(int i=bh-1; i>sIndex; i--){
                byte[] rowData = PrintUtils.bitmapRowToBytesArrayNoPressed(bitmap, i);
                if(rowData.length == 2 && rowData[0] == 21) {
                    rowDataList.add(PrintUtils.ORDER_ONE_LINE);
                    spaceEnd++;
                }else{
                    break;
                }
            }
            // The row count after the leading blanks, and the leading blank count, are each split
            // into low and high bytes; nline=300 gives nL=44 and nH=1.
            int nline = bh - spaceStart;
            int nL = nline % 256;
            int nH = nline / 256;
            int sL = spaceStart % 256;
            int sH = spaceStart / 256;
            // dn is the byte count of the entries added so far, split little-endian into D1 to D4:
            // 70000 (0x011170) gives 0x70, 0x11, 0x01, 0x00.
            int dn = pagebytenum;
            int D1 = dn & 0xFF;
            int D2 = (dn >> 8) & 0xFF;
            int D3 = (dn >> 16) & 0xFF;
            int D4 = (dn >> 24) & 0xFF;
            int labelCount = 1;
            int labelIndex = 1;
            if(labelIndex == 0){
                labelIndex = 1;
            }
            byte[] bb = PrintUtils.initPrintOrder(nL, nH, sL, sH, fw, id, labelCount, labelIndex, D1, D2, D3, D4);
            pagebytenum += bb.length;
            // The header goes in at index 0 only after its inputs are known, and its length is
            // added after dn was taken, so dn excludes the header.
            rowDataList.add(0, bb);
            rowDataList.add(PrintUtils.ORDER_END_CMD);
            pagebytenum += PrintUtils.ORDER_END_CMD.length;
        } catch (Exception e) {
        }

        // An exception during the build is caught and ignored, so the logged count and the
        // returned list may cover only part of the page.
        Log.i("DZBluetoothSynchronous", "One Page Data Bytes: " + pagebytenum);
        return rowDataList;

    }

    public static final Parcelable.Creator<TaskDataT20> CREATOR = new Parcelable.Creator<TaskDataT20>() {
        @Override
        public TaskDataT20 createFromParcel(Parcel in) {
            return null;
        }

        @Override
        public TaskDataT20[] newArray(int size) {
            return new TaskDataT20[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private TaskDataT20 cloneSelf() {
        TaskDataT20 taskData = null;
        try {
            taskData = (TaskDataT20) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return taskData;
    }

    @Override
    public final String toString() {
        return "TaskData [matBitmap=" + m_bmp + ", mPrintDensity=" + mPrintDensity
                + ", mPrintSpeed=" + mSpeed + ", mPrintQuality=" + mPrintQuality
                + ", mGapType=" + mGapType + ", mGapLen=" + mGapLen + ", mMotorMode="
                + mMotorMode + ", mAutoPowerOff=" + mAutoPowerOff + ", mLanguage="
                + mLanguage + ", mPrintDirection=" + mPrintDirection + ", mPages="
                + mPages + ", mThreshold=" + mThreshold + "]";
    }

    /**
     * Same rule as in TaskDataT10: equal bitmap pixels or both bitmaps null, and every setting
     * equal. A wrong type, or a null bitmap on pTask, throws inside the try and yields false.
     * Because the constructor caps density, tasks built with densities 15 and 20 compare equal.
     */
    @Override
    public final boolean equals(Object pObj) {
        if (this == pObj) {
            return true;
        }

        if (pObj == null) {
            return false;
        }

        boolean bRet = false;
        do {
            try {
                TaskDataT20 pTask = (TaskDataT20) pObj;
                if (m_bmp == null) {
                    if (pTask.m_bmp != null) {
                        break;
                    }
                } else {
                    int[] pixels = new int[m_bmp.getWidth() * m_bmp.getHeight()];
                    m_bmp.getPixels(pixels, 0, m_bmp.getWidth(), 0, 0, m_bmp.getWidth(), m_bmp.getHeight());

                    int[] pixels_o = new int[pTask.m_bmp.getWidth() * pTask.m_bmp.getHeight()];
                    pTask.m_bmp.getPixels(pixels_o, 0, pTask.m_bmp.getWidth(), 0, 0, pTask.m_bmp.getWidth(), pTask.m_bmp.getHeight());
                    if (Arrays.equals(pixels, pixels_o) == false) {
                        break;
                    }
                }

                if (this.mGapLen != pTask.mGapLen ||
                        this.mGapType != pTask.mGapType ||
                        this.mPages != pTask.mPages ||
                        this.mPrintDensity != pTask.mPrintDensity ||
                        this.mPrintQuality != pTask.mPrintQuality ||
                        this.mMotorMode != pTask.mMotorMode ||
                        this.mAutoPowerOff != pTask.mAutoPowerOff ||
                        this.mLanguage != pTask.mLanguage ||
                        this.mPrintDirection != pTask.mPrintDirection ||
                        this.mSpeed != pTask.mSpeed ||
                        this.mThreshold != pTask.mThreshold) {
                    break;
                }

                bRet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (false);

        return bRet;
    }

}
