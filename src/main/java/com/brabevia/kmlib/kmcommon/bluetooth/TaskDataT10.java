/*
 * Turns one label bitmap and a set of optional printer settings into an ordered list of
 * T10Package.T10DataPackage commands for a single page. buildPageData emits a page-start package
 * and then one package for each setting that is not negative. It rotates the bitmap by the print
 * direction, centre-crops it to the label width, and sends its height and its width in bytes.
 * getColorLineList thresholds the pixels into packed 1-bit rows, and buildLinePackage derives a
 * page-parameter package from those rows. The rows follow, with runs of identical rows merged, and
 * a page-end package closes the list.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TaskDataT10 implements Parcelable, Cloneable {

    /**
     * Source image for the page; buildPageData returns null when it is null, and equals compares
     * it pixel by pixel.
     */
    private Bitmap					m_bmp = null;
    /**
     * Each setting below starts at -100, and buildPageData sends a setting only when it is zero or
     * more, so a negative value adds no package for it.
     */
    private int						mPrintDensity = -100;
    private int						mSpeed = -100;
    private int						mPrintQuality = -100;
    private int						mGapType = -100;
    private int						mGapLen = -100;
    private int						mMotorMode = -100;
    private int						mAutoPowerOff = -100;
    private int						mLanguage = -100;
    private int						mPrintDirection = -100;
    /**
     * A negative direction falls to the no-rotation case in buildPageData.
     */
    protected int					mPages = -100;
    /**
     * A negative threshold makes buildPageData use 0xC0 (192).
     */
    private int						mThreshold = -100;
    private TaskDataT10()
    {
    }

    /**
     * Converts the bitmap into one byte array per pixel row, one bit per pixel packed most
     * significant bit first, and sets a bit when the gray level from Utils.toGray is at or below
     * thres. Returns null for a null bitmap. Example: width 10 gives (10+7)/8 = 2 bytes per row,
     * and pixel x=9 sets byte 1 with mask 0x80>>1 = 0x40.
     */
    private static List getColorLineList(Bitmap bmp, int thres) {

        if ( bmp == null )
        {
            return null;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pts = new int[w*h];
        // All pixels are read at once, row-major with stride w, so pixel (x, y) sits at index
        // y*w+x.
        bmp.getPixels(pts, 0, w, 0, 0, w, h);


        int nbyte = (w+7)/8;
        List lst = new ArrayList(h);
        for ( int y = 0; y < h; y++ )
        {
            byte[] line = new byte[nbyte];
            for ( int x = 0; x < nbyte; x++ )
            {
                line[x] = 0x00;
            }

            for ( int x = 0; x < w; x++ )
            {
                int color = pts[y*w+x];
                int r     = Color.red(color);
                int g     = Color.green(color);
                int b     = Color.blue(color);
                int gray  = Utils.toGray(r, g, b);

                boolean   bBlack = ( gray <= thres );
                if ( bBlack )
                {
                    line[x/8] |= (0x80>>(x%8));
                }
            }

            // drop trailing empty bytes, an all-empty line keeps its full length
            int pend = line.length-1;
            // Example: the bytes 0x10, 0x00, 0x00 become the single byte 0x10, so row lengths vary
            // and later steps must not assume a fixed width.
            for ( ; pend >= 0; pend-- )
            {
                if ( line[pend] != 0x00 )
                {
                    byte[] tmp = new byte[pend+1];
                    for ( int i = 0; i < pend+1; i++ )
                    {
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
    // [0]: largest value of a single line, [1]: largest average over pageHeight consecutive lines
    private static T10Package.T10DataPackage buildLinePackage( List lineLst, int pageHeight ) {
        int[] lineMaxCnt		= BluetoothUtil.clearIntBuf(new int[2]);
        int label_line_head = 0;
        int label_line_cur = 0;

        int tmp = 0;
        // Keeps a running sum of calcMagicN over a window of pageHeight rows. Once pageHeight rows
        // have been added, each new row yields a window average, and then the oldest row's value
        // is subtracted. Example with values 4, 6, 2 and pageHeight 2: after row 2 the average is
        // 10/2=5 and tmp drops to 6; after row 3 the average is 8/2=4; the result is {6, 5}.
        for (Object line : lineLst) {
            byte[] dots = (byte[]) line;
            int v = BluetoothUtil.calcMagicN(dots);
            if (v > lineMaxCnt[0]) {
                lineMaxCnt[0] = v;
            }

            tmp += v;
            if (++label_line_cur >= pageHeight) {
                v = tmp / pageHeight;
                if (v > lineMaxCnt[1])
                    lineMaxCnt[1] = v;
                tmp -= BluetoothUtil.calcMagicN((byte[]) lineLst.get(label_line_head));
                label_line_head++;
            }
        }

        // Reached only with fewer rows than pageHeight, since label_line_cur counts every row and
        // is never reset; the average then covers all rows. For example, 3 rows summing to 12 with
        // pageHeight 5 give 4.
        if ( label_line_cur < pageHeight )
        {
            int v = tmp/label_line_cur;
            if (v > lineMaxCnt[1])
                lineMaxCnt[1] = v;
        }

        // The two values form the CMD_PAGE_PARAM payload, with no row data.
        return T10Package.T10DataPackage.generateDataPackage(lineMaxCnt, T10Package.T10DataPackage.CMD_PAGE_PARAM, null);
    }
    /**
     * Stores the bitmap and settings as given, with no range checks; pass a negative value to
     * leave a setting out of the page commands.
     */
    protected TaskDataT10(	Bitmap bmp,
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
                            final int nThres)
    {
        m_bmp = bmp;
        mPrintDensity 	= nPrintDensity;

        mSpeed 			= nSpeed;
        mPrintQuality 	= nPrintQuality;
        mGapType 		= nGapType;
        mGapLen 		= nGapLen;
        mMotorMode 		= nMotorMode;
        mAutoPowerOff 	= nAutoPowerOff;
        mLanguage 		= nLanguage;
        mPrintDirection = nPrintDirection;
        mPages            = nPages;
        mThreshold        = nThres;
    }

    /**
     * Builds the command list for one page in a fixed order: page start, the optional settings,
     * page height, page width in bytes, the CMD_PAGE_PARAM package, one package per row run, and
     * page end. label_w limits the printed width, and label_h is the window size handed to
     * buildLinePackage. pagebytenum sums package lengths only for the final log line. Returns null
     * when m_bmp is null or getColorLineList yields null.
     */
    protected final List buildPageData(int label_w, int label_h)
    {
        if ( m_bmp == null )
        {
            return null;
        }

        int				pagebytenum = 0;
        List 			lst = new ArrayList();
        Bitmap			bmp 			= null;

        // A null package from generateDataPackage is skipped here and in each later step, so the
        // build goes on without it.
        T10Package.T10DataPackage pkg = T10Package.T10DataPackage.generateDataPackage(null, T10Package.T10DataPackage.CMD_PAGE_START, null);
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        // Each setting block below follows the same pattern: a negative value leaves pkg null so
        // nothing is added, and any other value goes as a one-element payload under its own
        // command code.
        if ( mPrintDensity < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mPrintDensity;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_DENSITY, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mSpeed < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mSpeed;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_SPEED, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mPrintQuality < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mPrintQuality;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_QUALITY, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mGapType < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mGapType;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_GAPTYPE, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mGapLen < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mGapLen;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_GAPLEN, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mMotorMode < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mMotorMode;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_MOTORMODE, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mAutoPowerOff < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mAutoPowerOff;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_AUTOPOWEROFF, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        if ( mLanguage < 0 )
        {
            pkg = null;
        }
        else
        {
            int[] buf = new int[1];
            buf[0] = mLanguage;
            pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_LANGUAGE, null);
        }
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }

        int w, h;
        // A direction may be given as an index 1 to 3 or in degrees. 3 and 270 both rotate by -90,
        // and any other value, negatives included, takes the 0 case, so bmp is always the result
        // of Utils.bmpRotate.
        switch ( mPrintDirection )
        {
            case 1:
            case 90:
            {
                bmp = Utils.bmpRotate(m_bmp, 90);
            }
            break;
            case 2:
            case 180:
            {
                bmp = Utils.bmpRotate(m_bmp, 180);
            }
            break;
            case 3:
            case 270:
            {
                bmp = Utils.bmpRotate(m_bmp, -90);
            }
            break;
            case 0:
            default:
            {
                bmp = Utils.bmpRotate(m_bmp, 0);
            }
            break;
        }
        w = bmp.getWidth();
        h = bmp.getHeight();
        // A rotated image wider than the label is cropped equally from both sides; for example,
        // w=400 and label_w=384 give xoff=8 and keep columns 8 to 391. Narrower images, and the
        // height, are left unchanged.
        if ( w > label_w )
        {
            int xoff = (w-label_w)/2;
            bmp = Bitmap.createBitmap(bmp, xoff, 0, label_w, h);
            w = bmp.getWidth();
            h = bmp.getHeight();
        }

        int[] buf = new int[1];
        // The height sent is that of the rotated, cropped bitmap, which is also the number of rows
        // getColorLineList produces below.
        buf[0] = h;
        pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_PAGE_HEIGHT, null);
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }
        // Width in whole bytes, rounded up: 384 dots give 48 and 385 give 49.
        int w_bytes = (w+7)/8;
        buf = new int[1];
        buf[0] = w_bytes;
        pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_PAGE_WIDTH, null);
        if ( pkg != null )
        {
            lst.add(pkg);
            if ( lst.size() > 0 )
            {
                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
            }
        }


        // With the default of 192, a pixel counts as black at gray 192 or darker; raising the
        // threshold turns more light pixels black.
        int nThres = 0xC0;
        if ( mThreshold >= 0 )
        {
            nThres = mThreshold;
        }
        List linelist = getColorLineList(bmp, nThres);
        if (linelist == null)
            return null;

        // label_h sets the averaging window, and the resulting package goes before any row data.
        pkg = buildLinePackage( linelist, label_h );
        if (pkg != null) {
            lst.add(pkg);
            if (lst.size() > 0) {
                pagebytenum += ((T10Package.T10DataPackage) lst.get(lst.size() - 1)).length();
            }
        }

            // Runs of identical rows are merged. A row equal to the next one only bumps nsame, and
            // the last row of a run is written with nsame giving how many identical rows came
            // before it. Example: rows A, A, A, B write A with nsame=2 and then B with nsame=0.
            int nsame = 0;
            for ( int i = 0; i < linelist.size(); i++ )
            {
                // 判断相同数据
                byte[] nxtline = null;
                byte[] curline = (byte[])linelist.get(i);
                if ( i < linelist.size()-1 )
                {
                    nxtline = (byte[])linelist.get(i+1);
                }

                boolean bNeedWriteRec = true;
                do
                {
                    // The last row has no successor, so it is always written.
                    if ( nxtline == null || BluetoothUtil.same(curline, nxtline) == false )
                    {
                        break;
                    }

                    // 相同数据
                    nsame++;
                    bNeedWriteRec = false;
                }
                while ( false );


                if ( bNeedWriteRec )
                {
                    // For a non-blank row, the first nheadspace bytes are cut off and that count
                    // goes in buf[1], beside the remaining bytes sent as the CMD_PAGE_PRINT
                    // payload.
                    if ( BluetoothUtil.isspaceline(curline) == false )
                    {
                        int nheadspace     = BluetoothUtil.notspaceposition(curline);
                        int ncontent    = curline.length-nheadspace;
                        byte[] line = BluetoothUtil.clear(new byte[ncontent]);
                        curline            = BluetoothUtil.copy(curline, nheadspace, line, ncontent);

                        buf = new int[2];
                        buf[0] = nsame;
                        buf[1] = nheadspace;
                        pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_PAGE_PRINT, curline);
                        if ( pkg != null )
                        {
                            lst.add(pkg);
                            if ( lst.size() > 0 )
                            {
                                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
                            }
                        }
                    }
                    else
                    {
                        // Rows that isspaceline reports as blank carry no data, only the repeat
                        // count under CMD_PAGE_LINE.
                        buf = new int[1];
                        buf[0] = nsame;
                        pkg = T10Package.T10DataPackage.generateDataPackage(buf, T10Package.T10DataPackage.CMD_PAGE_LINE, null);
                        if ( pkg != null )
                        {
                            lst.add(pkg);
                            if ( lst.size() > 0 )
                            {
                                pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
                            }
                        }
                    }
                    // Reset so that the next run counts from zero.
                    nsame = 0;
                }
            }
        // CMD_PAGE_END closes the page after all rows.
        pkg = T10Package.T10DataPackage.generateDataPackage(null, T10Package.T10DataPackage.CMD_PAGE_END, null);
        if (pkg != null) {
            lst.add(pkg);
        if ( lst.size() > 0 )
        {
            pagebytenum += ((T10Package.T10DataPackage)lst.get(lst.size()-1)).length();
        }
       }
        Log.i("DZBluetoothSynchronous", "One Page Data Bytes: " + pagebytenum);

        return lst;
    }

    public static final Parcelable.Creator<TaskDataT10> CREATOR = new Parcelable.Creator<TaskDataT10>() {
        @Override
        public TaskDataT10 createFromParcel(Parcel in)
        {
            return null;
        }

        @Override
        public TaskDataT10[] newArray(int size)
        {
            return new TaskDataT10[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    private TaskDataT10 cloneSelf()
    {
        TaskDataT10 taskData = null;
        try
        {
            taskData = (TaskDataT10) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return taskData;
    }

    @Override
    public final String toString()
    {
        return "TaskData [matBitmap=" + m_bmp + ", mPrintDensity=" + mPrintDensity
                + ", mPrintSpeed=" + mSpeed + ", mPrintQuality=" + mPrintQuality
                + ", mGapType=" + mGapType + ", mGapLen=" + mGapLen + ", mMotorMode="
                + mMotorMode + ", mAutoPowerOff=" + mAutoPowerOff + ", mLanguage="
                + mLanguage + ", mPrintDirection=" + mPrintDirection + ", mPages="
                + mPages + ", mThreshold=" + mThreshold + "]";
    }

    /**
     * Two tasks are equal when their bitmaps hold the same pixel array, or both are null, and
     * every setting matches, mPages included. A non-TaskDataT10 argument, or a null bitmap on obj
     * when this one has a bitmap, throws inside the try and is caught, giving false.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if ( this == obj )
        {
            return true;
        }

        if ( obj == null )
        {
            return false;
        }

        boolean bRet = false;
        // The do/while(false) lets each failed check break straight to the return while bRet is
        // still false.
        do
        {
            try
            {
                TaskDataT10 o = (TaskDataT10)obj;
                if ( m_bmp == null )
                {
                    if ( o.m_bmp != null )
                    {
                        break;
                    }
                }
                else
                {
                    int pixels[]  = new int[m_bmp.getWidth()*m_bmp.getHeight()];
                    m_bmp.getPixels(pixels, 0, m_bmp.getWidth(), 0, 0, m_bmp.getWidth(), m_bmp.getHeight());

                    int pixels_o[]  = new int[o.m_bmp.getWidth()*o.m_bmp.getHeight()];
                    o.m_bmp.getPixels(pixels_o, 0, o.m_bmp.getWidth(), 0, 0, o.m_bmp.getWidth(), o.m_bmp.getHeight());
                    if ( Arrays.equals(pixels, pixels_o) == false )
                    {
                        break;
                    }
                }

                if( this.mGapLen 		!= o.mGapLen ||
                        this.mGapType 			!= o.mGapType ||
                        this.mPages             != o.mPages ||
                        this.mPrintDensity		!= o.mPrintDensity ||
                        this.mPrintQuality		!= o.mPrintQuality ||
                        this.mMotorMode 		!= o.mMotorMode ||
                        this.mAutoPowerOff 		!= o.mAutoPowerOff ||
                        this.mLanguage			!= o.mLanguage ||
                        this.mPrintDirection	!= o.mPrintDirection ||
                        this.mSpeed				!= o.mSpeed ||
                        this.mThreshold    		!= o.mThreshold )
                {
                    break;
                }

                bRet = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        while ( false );

        return bRet;
    }

}
