/*
 * Turns a bitmap into a print job of row records and queues it as DataPackage objects. start
 * resets the package list and queues the quality, density, speed and paper-type settings from a
 * Bundle. print converts each row to either a blank-row marker or packed bits, and drops the blank
 * rows at the top and bottom. It then queues a header, the rows in groups of up to 512 bytes, and
 * a closing byte. print(Bitmap, Bundle) runs start, print and end in that order; start must come
 * first because it replaces mHead and discards anything queued earlier.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BitmapPackageT20 extends BitmapPackage {

    /**
     * The three query commands share their first five bytes and differ only in the sixth.
     */
    public static final byte[] ORDER_QUERY_LEN = {0x1D, 0x28, 0x48, 0x02, 0x00, 0x31, 0x30};
    ///< 查询标签尺寸
    public static final byte[] ORDER_QUERY_BATTERY = {0x1D, 0x28, 0x48, 0x02, 0x00, 0x32, 0x30};
    ///< 查询剩余电量
    public static final byte[] ORDER_QUERY_CONNECT_TYPE = {0x1D, 0x28, 0x48, 0x02, 0x00, 0x33, 0x30};
    ///< 查询连接方式
    public static final byte[] ORDER_ONE_LINE = {0x15, 0x01,};
    /**
     * Holds the same single byte that print queues as its closing package.
     */
    public static final byte[] ORDER_END_CMD = {0x0C};

    /**
     * 创建一个图像数据包
     *
     * @param printerParam 打印机参数
     */
    public BitmapPackageT20(PrinterParam printerParam) {
        super(printerParam);
    }

    /**
     * 创建一个图像数据包
     *
     * @param printerDPI   每英寸点数
     * @param printerWidth 打印宽度
     */
    public BitmapPackageT20(int printerDPI, int printerWidth) {
        super(printerDPI, printerWidth);
    }

    /**
     * Returns false only for a null bitmap or a null result from adjustBitmap, since end always
     * returns true.
     */
    @Override
    public boolean print(Bitmap bitmap, Bundle printerParams) {
        start(printerParams);
        if (false == print(bitmap)) {
            return false;
        }
        if (false == end()) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the bitmap is null or adjustBitmap yields null; once rows are being
     * converted it returns true, even if writing to the memory stream threw.
     */
    @Override
    public boolean print(Bitmap bitmap) {
        if (null == bitmap)
            return false;
        // mDirection is set by start, so start is expected to run before this.
        Bitmap prtbmp = adjustBitmap(bitmap, mDirection, Bitmap.Config.ARGB_8888); // 调整图像数据为生产相关的格式
        if (null == prtbmp)
            return false;

        int ImgByteWidth = (prtbmp.getWidth() + mLeftMargin + mRightMargin + 7) / 8;  // 加入左右页边距计算图像位图宽度
        if (ImgByteWidth > ((mPrinterWidth + 7) / 8))
            ImgByteWidth = (mPrinterWidth + 7) / 8;
        int PrintByteWidth = (prtbmp.getWidth() + 7) / 8; // 原始图像位图宽度
        int PrintHeight = prtbmp.getHeight();                   // 原始图像高度
        // When the image is no wider than mByteWidth, the field is narrowed to the image's byte
        // width; end logs this value.
        if (PrintByteWidth > mByteWidth) {                   // 如果图像宽度加上页边宽度超出了打印宽度，则按打印宽度缩小图像位图宽度
            PrintByteWidth = mByteWidth;
            PrintHeight = mByteWidth * 8;
        } else {
            mByteWidth = PrintByteWidth;                     // 图像位图宽度小于等于打印宽度
            PrintHeight = prtbmp.getWidth();                        // 图像宽度和高度互换
        }
        //生成调整后的bitmap数据流
        byte[] result;
        // baos and datas receive the same records: the stream only supplies the total byte length
        // for the header, while the list is what sendBytesData2 actually queues.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArrayList<byte[]> datas = new ArrayList<byte[]>();
        int height = prtbmp.getHeight();
        // Whole bytes, truncated (383 px gives 47) and capped at 384 px like the rows. It is sent
        // as a single byte in the header.
        int width = Math.min(prtbmp.getWidth(), 384) / 8;
        try {
            // nSpaceLines counts blank rows before the first inked row and SpaceEndIndex keeps the
            // last of them. nMidSpaceLines holds blank rows seen after ink until a later inked row
            // shows they are not trailing.
            int nSpaceLines = 0;
            boolean isFrist = true;
            int SpaceEndIndex = 0;
            int nMidSpaceLines = 0;
            for (int i = 0; i < height; i++) {
                result = bitmapRowToBytesArrayNoPressed(prtbmp, i);
                // A blank row comes back as the two-byte ORDER_ONE_LINE, while an inked row is at
                // least three bytes long, so this length test cannot confuse the two.
                if (result.length == 2 && result[0] == 0x15) {
                    if (isFrist)//开头的空白行只计数
                    {
                        nSpaceLines++;
                        SpaceEndIndex = i;
                    } else {
                        nMidSpaceLines++;
                    }
                } else {
                    // 补上中间积累的空白行
                    for (; nMidSpaceLines > 0; nMidSpaceLines--) {
                        // Deferred blank rows are written only here, so blank rows after the last
                        // inked row never reach the output.
                        baos.write(ORDER_ONE_LINE);
                        datas.add(ORDER_ONE_LINE);
                    }
                    isFrist = false;

                    baos.write(result);
                    datas.add(result);
                }
            }
            // Counts trailing blank rows by scanning upward, stopping above SpaceEndIndex so
            // leading blanks are not counted twice. For example, an all-blank image of 10 rows
            // gives nSpaceLines 10, nLEndLines 0 and LineNum 0.
            int nLEndLines = 0;
            for (int i = height - 1; i > SpaceEndIndex; i--) {

                result = bitmapRowToBytesArrayNoPressed(prtbmp, i);
                if (result.length == 2 && result[0] == 0x15) {
                    ++nLEndLines;
                } else {
                    break;
                }
            }
            // Row count and leading offset are each sent low byte first: 300 rows give nL 44 and
            // nH 1, so only counts up to 65535 fit.
            int LineNum = height - nSpaceLines - nLEndLines;
            int nL = LineNum % 256;
            int nH = LineNum / 256;
            int Offset = nSpaceLines;

            int ofs1 = Offset % 256;
            int ofs2 = Offset / 256;

            // 生成位图数据
            byte[] data = baos.toByteArray();

            // The record length goes out as four bytes, least significant first: 1000 bytes become
            // 0xE8, 0x03, 0, 0.
            int length = data.length;
            int D1 = length & 0x000000FF;          // D1
            int D2 = (length >> 8) & 0x000000FF;   // D2
            int D3 = (length >> 16) & 0x000000FF;  // D3
            int D4 = (length >> 24) & 0x000000FF;  // D4
            // 拼包发送
            pushPackage(new DataPackage(CommandT20.CMD_T20, new byte[]{0x17, (byte) nL, (byte) nH, (byte) ofs1, (byte) ofs2, (byte) width, 0, 1, 1, (byte) D1,
                    (byte) D2, (byte) D3, (byte) D4
            }));

            // The header queued just above carries the row count, offset, width and length, so it
            // has to precede the rows; the closing package follows them.
            sendBytesData2(datas);

            pushPackage(new DataPackage(CommandT20.CMD_T20, (byte) 0x0C));
        } catch (IOException e) {
            // 写入内存流失败时仍按已生成的数据结束
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Groups row records into packages of at most 512 bytes without splitting a record. With
     * 50-byte records, ten fill 500 bytes and an eleventh would make 550, so the ten are flushed
     * first. Returns the record count, which print does not use.
     */
    private int sendBytesData2(ArrayList<byte[]> datas) {
        if (datas == null || datas.size() == 0) {
            return 0;
        }
        ArrayList<byte[]> packages = new ArrayList<byte[]>();
        int nSendSize = 0;
        int nPackDataSize = 512;
        byte[] cmd = new byte[]{};
        for (byte[] d : datas) {
            if (d.length + nSendSize > nPackDataSize) {

                pushPackage(new DataPackage(CommandT20.CMD_T20, cmd));
                nSendSize = 0;
                cmd = new byte[]{};
            }
            nSendSize += d.length;
            byte[] newcmd = new byte[cmd.length + d.length];
            System.arraycopy(cmd, 0, newcmd, 0, cmd.length);
            System.arraycopy(d, 0, newcmd, cmd.length, d.length);
            cmd = newcmd;
        }
        // Queues the records left over after the last flush.
        if (cmd.length > 0) {
            pushPackage(new DataPackage(CommandT20.CMD_T20, cmd));
        }
        return datas.size();
    }

    /**
     * Must run before print. It replaces the package list, reads margins and settings from the
     * Bundle, and queues setting commands at the head of the new list; missing keys read as -1 and
     * are then skipped or defaulted.
     */
    @Override
    public void start(Bundle printerParam) {
        // A null Bundle is treated as empty, so every setting falls back to its default.
        if (null == printerParam) {
            printerParam = new Bundle();
        }

        Log.i("Start BitmapPackage");

        if (Log.dEnabled()) {
            Log.d(printerParam.toString());
            Log.d("PrinterDPI   : " + mPrinterDPI);
            Log.d("PrinterWidth : " + mPrinterWidth);
        }

        // A fresh list drops any packages queued before this call; head and tail start as the same
        // node.
        mHead = new PackageListBuffer();
        mTail = mHead;
        mPackageBufferCount = 1;
        mPackageByteCount = 0;

        int nValue;
        // Each margin prefers the 0.01 mm key, converted to dots as value/100 mm times dpi/25.4:
        // 500 at 203 dpi gives 39.96, rounded to 40. If that key is missing the pixel key is used,
        // and if both are missing the -1 is clamped to 0.
        nValue = printerParam.getInt("RIGHT_MARGIN_01MM", -1);
        if (nValue < 0) {
            nValue = printerParam.getInt("RIGHT_MARGIN_PX", -1);
        } else {
            nValue = Math.round(nValue / 100f * (mPrinterDPI / 25.4f));
        }
        mRightMargin = Math.max(0, nValue);

        nValue = printerParam.getInt("TOP_MARGIN_01MM", -1);
        if (nValue < 0) {
            nValue = printerParam.getInt("TOP_MARGIN_PX", -1);
        } else {
            nValue = Math.round(nValue / 100f * (mPrinterDPI / 25.4f));
        }
        mTopMargin = Math.max(0, nValue);

        nValue = printerParam.getInt("BOTTOM_MARGIN_01MM", -1);
        if (nValue < 0) {
            nValue = printerParam.getInt("BOTTOM_MARGIN_PX", -1);
        } else {
            nValue = Math.round(nValue / 100f * (mPrinterDPI / 25.4f));
        }
        mBottomMargin = Math.max(0, nValue);

        mLineAction = LineAction.Line;
        mLineCount = mTopMargin;
        // Sized to the dots in 3 mm: at 203 dpi, 203*3/25.4 is about 23.98, plus 0.5 truncates to
        // 24.
        mLELineDots = new int[(int) (mPrinterDPI * 3 / 25.4 + 0.5)];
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
        // Records the buffer length right after the reset, before any settings are queued; end
        // reads it.
        mPageParamOffset = mHead.mBufLen;

        nValue = printerParam.getInt("PRINT_QUALITY", -1);
        // Values outside 0..255 are skipped so the setter's byte cast keeps the value intact.
        // Accepted settings are queued in the order quality, density, speed, paper type.
        if (nValue >= 0 && nValue <= 255)
            setPrintQulity(nValue);

        nValue = printerParam.getInt("PRINT_DENSITY", -1);
        if (nValue >= 0 && nValue <= 255)
            setPrintDesity(nValue);

        nValue = printerParam.getInt("PRINT_SPEED", -1);
        if (nValue >= 0 && nValue <= 255)
            setPrintSpeed(nValue);

        nValue = printerParam.getInt("GAP_TYPE", -1);
        if (nValue >= 0 && nValue <= 255)
            setPageType(nValue);

        nValue = printerParam.getInt("PRINT_DIRECTION", -1);
        // Any non-negative value is handed to Direction.valueOf; a negative or missing value means
        // Normal.
        if (nValue >= 0) {
            mDirection = Direction.valueOf(nValue);
        } else {
            mDirection = Direction.Normal;
        }
        Log.d("Direction    : " + mDirection.toString());

        nValue = printerParam.getInt("IMAGE_THRESHOLD", -1);
        // Only 1..254 is accepted; 0, 255, missing or out-of-range values fall back to
        // DEFAULT_THRESHOLD.
        if (nValue > 0 && nValue < 255) {
            mThreshold = nValue;
        } else {
            mThreshold = DEFAULT_THRESHOLD;
        }
        Log.d("Threshold    : " + mThreshold);
    }

    /**
     * Logs the counters and total queued bytes and always returns true; it queues no package
     * itself.
     */
    @Override
    public boolean end() {
        PackageListBuffer old_tail = mTail;
        mTail = mHead;
        int remaining = mHead.mBufLen;
        mHead.mBufLen = mPageParamOffset;
        mHead.mBufLen = remaining;
        mTail = old_tail;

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

    //---------------------------------------------------------------
    //  一组辅助着浓度纸张类型函数
    //---------------------------------------------------------------
    public void setPrintDesity(int desity) {
        // The four setters build the same eight-byte command and differ only in the byte at index
        // 5, 0x30 through 0x33. The last byte is the value cast to a byte, so 256 would be sent as
        // 0; start only calls these with 0..255.
        byte data[] = new byte[]{0x1D, 0x28, 0x4B, 0x03, 0x00, 0x30, 0x30, (byte) desity};
        pushPackage(new DataPackage(CommandT20.CMD_T20, data));
    }

    public void setPrintSpeed(int speed) {
        byte data[] = new byte[]{0x1D, 0x28, 0x4B, 0x03, 0x00, 0x31, 0x30, (byte) speed};
        pushPackage(new DataPackage(CommandT20.CMD_T20, data));
    }

    public void setPrintQulity(int qulity) {
        byte data[] = new byte[]{0x1D, 0x28, 0x4B, 0x03, 0x00, 0x32, 0x30, (byte) qulity};
        pushPackage(new DataPackage(CommandT20.CMD_T20, data));
    }

    public void setPageType(int type) {
        byte data[] = new byte[]{0x1D, 0x28, 0x4B, 0x03, 0x00, 0x33, 0x30, (byte) type};
        pushPackage(new DataPackage(CommandT20.CMD_T20, data));
    }

    /**
     * 将位图的一行像素转换成一组字节，每个像素占一位
     *
     * @param bitmap 位图
     * @param row    行
     * @return 代表该行像素的字节数组
     */
    private byte[] bitmapRowToBytesArrayNoPressed(Bitmap bitmap, int row) {

        // Rows are cut at 384 pixels, the same cap used for the width byte in the header.
        int useRowWith = bitmap.getWidth();
        if (useRowWith > 384) {
            useRowWith = 384;
        }
        int prefix = 0;
        // Only whole bytes are kept: a 100-pixel row gives 12 bytes and its last 4 pixels are not
        // encoded.
        byte[] pieceByteArray = new byte[useRowWith / 8];

        pixelToByteArray(useRowWith, bitmap, row, pieceByteArray);

        // 查找最后一个非空字节
        int tail = pieceByteArray.length - 1;
        // Trailing zero bytes are dropped, so a row inked only in its first 10 bytes is sent as
        // 0x16, 10 and those 10 bytes, 12 bytes in all.
        while (tail >= 0 && pieceByteArray[tail] == 0) {
            --tail;
        }
        if (tail < 0)//空白行
        {
            // Every blank row returns the shared ORDER_ONE_LINE array, which print writes as it
            // is.
            return ORDER_ONE_LINE;
        }
        byte[] OneLines = new byte[1 + 1 + (tail + 1)];
        int pos = 0;
        OneLines[pos++] = 0x16;
        OneLines[pos++] = (byte) (prefix + tail + 1);   //count:2
        int i = 0;
        for (i = 0; i < prefix; i++) {
            OneLines[pos++] = (byte) 0;
        }
        for (i = 0; i <= tail; i++) {
            OneLines[pos++] = pieceByteArray[i];
        }

        return OneLines;
    }

    /**
     * 将图片分成八个像素转换成八位后转成对应的字节值
     *
     * @param useRowWith     要转换的像素宽度
     * @param bitmap         位图
     * @param row            行
     * @param pieceByteArray 存放转换结果的字节数组
     */
    private void pixelToByteArray(int useRowWith, Bitmap bitmap,
                                  int row, byte[] pieceByteArray) {
        // 行的像素分成8个像素一组进行转换
        int pieceValue = 0;
        int k = 0;
        // Pixels are packed eight per byte, first pixel in the high bit: x = 0 sets 0x80 and x = 7
        // sets 0x01. A pixel with zero alpha always leaves its bit clear.
        for (int x = 0; x < useRowWith; x++) {
            int tmp = bitmap.getPixel(x, row);
            if (Color.alpha(tmp) > 0) {
                int pixel = toGray(Color.red(tmp), Color.green(tmp), Color.blue(tmp));
                if (pixel <= mThreshold) { // 像素的值不大于预定义值，则为黑色
                    pieceValue |= (1 << (7 - (x % 8)));
                } else if (pixel != 0xFF) {
                    pieceValue |= (1 << (7 - (x % 8)));
                }
            }
            // A byte is stored only when a group of eight completes, so a partial group at the row
            // end is discarded.
            if ((x + 1) % 8 == 0) {
                pieceByteArray[k] = (byte) pieceValue;
                k += 1;
                pieceValue = 0;
            }
        }
    }
}
