/*
 * Converts an Android bitmap into T20 printer packages. start reads margins and print settings
 * from a Bundle and pushes one package per valid setting. print(Bitmap) reduces each row to 1-bit
 * dots and encodes it either as a row command or as a blank-row marker, then pushes a header, the
 * row data in chunks and a closing package. end only logs counters, and print(Bitmap, Bundle) runs
 * start, print and end in that order. Every package is wrapped as a DataPackage with
 * CommandT20.CMD_T20 and handed to pushPackage in the order it is built.
 */
package com.prilania.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BitmapPackageT20 extends BitmapPackage {
    public static final byte[] ORDER_QUERY_LEN          = {0x1D, 0x28, 0x48, 0x02, 0x00, 0x31, 0x30 };
    public static final byte[] ORDER_QUERY_BATTERY      = {0x1D, 0x28, 0x48, 0x02, 0x00, 0x32, 0x30 };
    public static final byte[] ORDER_QUERY_CONNECT_TYPE = {0x1D, 0x28, 0x48, 0x02, 0x00, 0x33, 0x30 };
    /**
     * Returned for a row with no dots. print recognises it by its length 2 and first byte 21
     * (0x15), and writes it once for each blank row that lies between printed rows.
     */
    public final static byte[] ORDER_ONE_LINE = { 0x15, 0x01 };
    public final static byte[] ORDER_END_CMD = { 0x0C };

    public BitmapPackageT20(PrinterParam param) {
        super(param);
    }

    public BitmapPackageT20(int nPrinterDPI, int nPrinterWidth) {
        super(nPrinterDPI, nPrinterWidth);
    }

    /**
     * When print(bitmap) fails, false is returned at once and end is never called.
     */
    @Override
    public boolean print(Bitmap bitmap, Bundle params) {
        start(params);
        if(!print(bitmap))
            return false;
        return end();
    }

    /**
     * Returns false for a null bitmap, or when adjustBitmap with mDirection and ARGB_8888 returns
     * null; otherwise it returns true once the header, rows and closing package have been pushed.
     */
    @Override
    public boolean print(Bitmap bitmap) {
        if (bitmap == null)
            return false;
        Bitmap prtbmp = adjustBitmap(bitmap, this.mDirection, Bitmap.Config.ARGB_8888);
        if (prtbmp == null)
            return false;
        int nSfDots = (prtbmp.getWidth() + mLeftMargin + mRightMargin + 7) / 8;
        int printerWidthDotByte = (mPrinterWidth + 7) / 8;
        if (nSfDots > printerWidthDotByte) {
            nSfDots = printerWidthDotByte;
        }

        // mByteWidth can only shrink here. A 200 px bitmap gives (200 + 7) / 8 = 25, which
        // replaces mByteWidth when mByteWidth is 25 or more.
        int nByteWidth = (prtbmp.getWidth() + 7) / 8;
        if (nByteWidth <= mByteWidth) {
            mByteWidth = nByteWidth;
        }

        // emptyRowStartY counts the leading blank rows and sTopRow keeps the index of the last of
        // them. emptyRowLen counts blank rows since the last printed row and is flushed only when
        // another printed row follows, so trailing blank rows are never written.
        int emptyRowStartY = 0;
        int emptyRowEndY = 0;
        int sTopRow = 0;
        int emptyRowLen = 0;
        boolean bStartTopRowEmpty = true;

        // Bytes per row for the header: the width is capped at 384 and divided by 8, so 384 px
        // gives 48 and 100 px gives 12.
        int fw = Math.min(prtbmp.getWidth(), 384)/8;
        int bh = prtbmp.getHeight();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArrayList<byte[]> dataList = new ArrayList<>();
        try {
            for(int m = 0; m<bh; m++){
                byte[]rowData = bitmapRowToBytesArrayNoPressed(prtbmp,m);
                if(rowData.length == 2 && rowData[0] == 21){
                    //全空行
                    if(bStartTopRowEmpty){
                        emptyRowStartY++;
                        sTopRow = m;
                    }else{
                        emptyRowLen++;
                    }
                }else{
                    //有数据
                    bStartTopRowEmpty = false;
                    while (emptyRowLen > 0){
                        baos.write(ORDER_ONE_LINE);
                        dataList.add(ORDER_ONE_LINE);
                        emptyRowLen--;
                    }
                    baos.write(rowData);
                    dataList.add(rowData);
                }
            }

            //统计末尾的空行
            for(int n = bh-1; n > sTopRow; n--){
                byte[]rowData = bitmapRowToBytesArrayNoPressed(prtbmp,n);
                if(rowData.length == 2 && rowData[0] == 21){
                    emptyRowEndY++;
                }else{
                    break;
                }
            }
            // The trailing scan stops above sTopRow so leading rows are not counted twice.
            // Example: 100 rows, with rows 0–9 and 95–99 blank, give nL 85, nH 0, sL 10, sH 0. For
            // an all-blank bitmap the scan never runs, so nL is 0 and sL is bh.
            int nL = (bh - emptyRowStartY -emptyRowEndY)%256;
            int nH = (bh - emptyRowStartY -emptyRowEndY)/256;
            int sL = (emptyRowStartY)%256;
            int sH = (emptyRowStartY)/256;
            byte[] datas = baos.toByteArray();
            int dataLen = datas.length;
            // Length of the row stream, split into four bytes lowest first: 500 bytes gives F4 01
            // 00 00.
            int D1L = dataLen & 0xFF;
            int D1H = (dataLen >> 8) & 0xFF;
            int D2L = (dataLen>> 16) & 0xFF;
            int D2H = (dataLen>> 24) & 0xFF;
            //位图头：打印行数、起始空行数、每行字节数、数据总长度
            this.pushPackage(new DataPackage(CommandT20.CMD_T20,new byte[]{
                    (byte)0x17, (byte)nL, (byte)nH, (byte)sL, (byte)sH, (byte)fw, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte)D1L,
                    (byte)D1H, (byte)D2L, (byte)D2H
            }));
            sendBytesData2(dataList);
            this.pushPackage(new DataPackage(CommandT20.CMD_T20,(byte)0x0C));
        }catch (IOException e){}
        finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Packs whole items into packages of at most 512 bytes and never splits an item. It returns
     * the item count, not the package count, and for null or empty input it pushes nothing and
     * returns 0. Example: 50-byte rows give 10 per package (500 bytes), because an eleventh would
     * reach 550.
     */
    public int sendBytesData2(ArrayList<byte[]> dataList) {
        if (dataList == null || dataList.size() == 0)
            return 0;
        ArrayList<byte[]> al = new ArrayList<byte[]>();
        int nCurrLen = 0;
        int nMax = 512;
        byte[] data = new byte[0];
        for (byte[] item : dataList) {
            if (item.length + nCurrLen > nMax) {
                pushPackage(new DataPackage(CommandT20.CMD_T20,data));
                data = new byte[0];
                nCurrLen = 0;
            }
            nCurrLen += item.length;
            byte[] newData = new byte[data.length + item.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(item,0, newData, data.length, item.length);
            data = newData;
        }
        if (data.length > 0)
            pushPackage(new DataPackage(CommandT20.CMD_T20,data));
        return dataList.size();
    }

    /**
     * Must run before print: it starts a new head buffer and resets the counters and statistics. A
     * null Bundle becomes an empty one, so every setting falls back to its default.
     */
    @Override
    public void start(Bundle params) {
        if (params == null)
            params = new Bundle();
        Log.i("Start BitmapPackage");
        if (Log.dEnabled()) {
            Log.d(params.toString());
            Log.d("PrinterDPI   : " + mPrinterDPI);
            Log.d("PrinterWidth : " + mPrinterWidth);
        }
        mHead = new PackageListBuffer();
        mTail = mHead;
        mPackageBufferCount = 1;
        mPackageByteCount = 0;

        // A margin given in hundredths of a millimetre wins over the pixel key and is converted to
        // dots: 500 at 203 dpi is 5 mm × 7.99 ≈ 40 dots. When neither key is present, -1 is
        // clamped to 0.
        int nValue = params.getInt("RIGHT_MARGIN_01MM", -1);
        if (nValue < 0) {
            nValue = params.getInt("RIGHT_MARGIN_PX", -1);
        } else {
            nValue = Math.round(nValue / 100.0f * (mPrinterDPI / 25.4f));
        }
        mRightMargin = Math.max(0, nValue);

        nValue = params.getInt("TOP_MARGIN_01MM", -1);
        if (nValue < 0) {
            nValue = params.getInt("TOP_MARGIN_PX", -1);
        } else {
            nValue = Math.round(nValue / 100.0f * (mPrinterDPI / 25.4f));
        }
        mTopMargin = Math.max(0, nValue);

        nValue = params.getInt("BOTTOM_MARGIN_01MM", -1);
        if (nValue < 0) {
            nValue = params.getInt("BOTTOM_MARGIN_PX", -1);
        } else {
            nValue = Math.round(nValue / 100.0f * (mPrinterDPI / 25.4f));
        }
        mBottomMargin = Math.max(0, nValue);

        mLineAction = LineAction.Line;
        mLineCount = mTopMargin;

        // Sized for 3 mm of dots: at 203 dpi, 3 × 203 / 25.4 + 0.5 ≈ 24.48, which truncates to 24.
        mLELineDots = new int[(int)(3*mPrinterDPI/25.4 + 0.5)]; // 3mm
        mLELineDotsCount = 0;
        mLELineDotsIndex = 0;
        mMaxSfDots = 0;
        mMaxLEDots = 0;
        mMinSfDots = 0;
        mTotalDots = 0;
        mMaxLines = 0;
        mSumLines = 0;
        mMaxPrints = 0;
        mSumPrints = 0;
        mPageParamOffset = mHead.mBufLen;
        // Settings are pushed as separate packages in the order quality, density, speed, gap type,
        // and only when the value is between 0 and 255; a missing key pushes nothing.
        nValue = params.getInt("PRINT_QUALITY", -1);
        if (nValue >= 0 &&  nValue <= 255)
            setPrintQulity(nValue);
        nValue = params.getInt("PRINT_DENSITY", -1);
        if (nValue >= 0 &&  nValue <= 255)
            setPrintDesity(nValue);
        nValue = params.getInt("PRINT_SPEED", -1);
        if (nValue >= 0 &&  nValue <= 255)
            setPrintSpeed(nValue);
        nValue = params.getInt("GAP_TYPE", -1);
        if (nValue >= 0 &&  nValue <= 255)
            setPageType(nValue);
        nValue = params.getInt("PRINT_DIRECTION", -1);
        if (nValue >= 0)
            mDirection = BitmapPackage.Direction.valueOf(nValue);
        else
            mDirection = BitmapPackage.Direction.Normal;
        Log.d("Direction    : " + mDirection.toString());
        // Only 1 to 254 is accepted; 0, 255 or a missing key selects DEFAULT_THRESHOLD.
        nValue = params.getInt("IMAGE_THRESHOLD", -1);
        if (nValue > 0 && nValue < 255)
            mThreshold = nValue;
        else
            mThreshold = DEFAULT_THRESHOLD;
        Log.d("Threshold    : " + mThreshold);
    }

    @Override
    public boolean end() {
        PackageListBuffer tail = mTail;
        mTail = mHead;
        int nBufLen = mHead.mBufLen;
        mHead.mBufLen = mPageParamOffset;
        mHead.mBufLen = nBufLen;
        mTail = tail;

        if (Log.dEnabled()) {
            Log.d("Byte Width   : " + mByteWidth);
            Log.d("Buffer Count : " + mPackageBufferCount);
            Log.d(" MaxSfDots   : " + mMaxSfDots);
            Log.d(" MaxLEDots   : " + mMaxLEDots);
            Log.d(" MinSfDots   : " + mMinSfDots);
            Log.d(" TotalDots   : " + mTotalDots);
            Log.d(" MaxLine     : " + mMaxLines);
            Log.d(" SumLines    : " + mSumLines);
            Log.d(" MaxPrint    : " + mMaxPrints);
            Log.d(" SumPrints   : " + mSumPrints);
        }
        Log.i(" Total Bytes : " + mPackageByteCount);
        Log.i("End   BitmapPackage");
        return true;

    }


    /**
     * The four setters build eight-byte commands that differ only in byte 5 (0x30 to 0x33). Each
     * puts its value, cast to byte, in the last position and pushes one package.
     */
    public void setPrintDesity(int nValue) {
        byte[] data = {0x1D, 0x28, 0x4B, 0x03, 0x00, 0x30, 0x30, 0x00};
        data[7] = (byte) nValue;
        pushPackage(new DataPackage(CommandT20.CMD_T20,data));
    }

    public void setPrintSpeed(int speed) {
        byte[] data = {0x1D, 0x28, 0x4B, 0x03, 0x00, 0x31, 0x30, 0x02};
        data[7] = (byte) speed;
        pushPackage(new DataPackage(CommandT20.CMD_T20,data));
    }

    public void setPrintQulity(int qulity) {
        byte[] data = {0x1D, 0x28, 0x4B, 0x03, 0x00, 0x32, 0x30, 0x01};
        data[7] = (byte) qulity;
        pushPackage(new DataPackage(CommandT20.CMD_T20,data));
    }

    public void setPageType(int gapType) {
        byte[] data = {0x1D, 0x28, 0x4B, 0x03, 0x00, 0x33, 0x30, 0x00};
        data[7] = (byte) gapType;
        pushPackage(new DataPackage(CommandT20.CMD_T20,data));
    }


    /**
     * 将位图的一行(最多384点)转成行指令：0x16、数据长度、去掉末尾空字节后的点阵数据。
     * 全空行返回 ORDER_ONE_LINE。
     *
     * @param bitmap bitmap对象
     * @param row 行
     * @return 字节指令数组
     */
    public static byte[] bitmapRowToBytesArrayNoPressed(Bitmap bitmap, int row) {
        int useRowWith = 384;
        int rowWidth = bitmap.getWidth();
        if (rowWidth < 384) {
            useRowWith = rowWidth;
        }
        // Integer division drops a partial last byte: a 100 px row gives 12 bytes, covering pixels
        // 0 to 95.
        byte[] rowData = new byte[useRowWith/8];
        pixelToByteArray(useRowWith, bitmap, row, rowData);
        int tail = rowData.length-1;
        //倒序查找第一个非0的元素的下标
        for (int i=rowData.length-1; i>=0; i--) {
            if (rowData[i] != 0)
                break;
            tail --;
        }
        if (tail < 0)
            return ORDER_ONE_LINE;
        int fromIndex = 0;
        int index = 0;
        // Example: 48 bytes whose last non-zero byte is at index 5 give tail 5 and an 8-byte
        // result of 0x16, length 6, then bytes 0 to 5. Because fromIndex is 0, the zero-fill loop
        // adds nothing.
        byte[] resultBys = new byte[tail + 2 + 1];
        resultBys[index++] = 0x16;//行标识
        resultBys[index++] = (byte) (fromIndex + tail + 1);
        for (int i=0; i<fromIndex; i++)
            resultBys[index++] = 0;
        for (int i=0; i<=tail; i++)
            resultBys[index++] = rowData[i];
        return resultBys;
    }

    /**
     * Packs pixels most significant bit first: pixel i sets bit 7 - i % 8 of byte i / 8. A byte is
     * stored only after its eighth pixel, which keeps byteIndex within rowData.
     */
    private static void pixelToByteArray(int useRowWith, Bitmap bitmap, int row, byte[] rowData) {
        int byteIndex = 0;
        int data = 0x00;
        //暂不考虑色阶
        for (int i=0; i<useRowWith; i++) {
            int pixel = bitmap.getPixel(i, row);
            //如果透明，代表没有颜色，即用白色当成透明背景
            if (Color.alpha(pixel) <= 0) {
                //白
            } else { //有颜色
                // The threshold branch and the grey branch both set the bit. So every opaque pixel
                // whose toGray value is below 0xFF prints, and only transparent pixels or gray
                // 0xFF stay white.
                int gray = toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                if (gray <= DEFAULT_THRESHOLD) {
                    //黑
                    data |= 1 << (7-i % 8);
                } else if (gray != 0xFF) {
                    //灰色
                    data |= 1 << (7-i % 8);
                } else {
                    //白
                }
            }
            if ((i + 1) % 8 == 0) {
                rowData[byteIndex++] = (byte) data;
                data = 0x00;
            }
        }
    }



}
