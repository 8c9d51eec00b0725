/*
 * Drives a label printer by writing raw command bytes through the shared PrinterInstance singleton
 * and reading its replies, and turns Android bitmaps into one-bit rows for it. For a label,
 * compressBitmap scales the image, bitmapRowToBytesArrayNoPressed encodes each row via
 * pixelToByteArray and toGray, blank rows at the top and bottom are counted instead of sent, and
 * the printer receives an initPrintOrder header, the row data, then ORDER_END_CMD. The status
 * queries poll readBytes and leave the last raw reply and poll count in static fields of
 * PrinterInstance. Every member is static, so bmpDebug is shared by all callers.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.renvivelSync.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RenviVelAsyncT20 {

    /**
     * Preview rebuilt from the encoded rows by printT20Label and printT20LabelTest; each call
     * replaces the previous bitmap.
     */
    public static Bitmap bmpDebug;

    public static void setPrintDesity(int mid) {
        byte[] bytes = new byte[]{};

        PrinterInstance.getInstance().sendBytesData(bytes);
    }

    public static void setPrintSpeed(int mid) {
        byte[] bytes = new byte[]{};

        PrinterInstance.getInstance().sendBytesData(bytes);
    }

    public static void setPrintQulity(int mid) {
        byte[] bytes = new byte[]{};

        PrinterInstance.getInstance().sendBytesData(bytes);
    }

    public static void setPageType(int mid) {

        byte[] bytes = new byte[]{};

        PrinterInstance.getInstance().sendBytesData(bytes);
    }

    /**
     * Sends a three-byte query carrying mid and polls for a one-byte answer, returned as a signed
     * byte value, so replies above 0x7F come back negative; -1 means no usable reply arrived.
     */
    public static int getPrinterStatus(int mid) {
        int status = -1;
        byte[] bytes = new byte[]{0x10, 0x04, (byte) mid};
        PrinterInstance.getInstance().sendBytesData(bytes);
        byte[] data = new byte[10];

        // Up to 15 polls 200 ms apart, so the call can block about 3 seconds before giving up.
        int repeat = 15;
        PrinterInstance.times2 = 0;
        while (repeat-- > 0) {
            KMTask.Sleep(200);
            int dataLen = PrinterInstance.getInstance().readBytes(data);
            PrinterInstance.times2++;
            // Every poll, useful or not, is mirrored into PrinterInstance.data2 and len2 and
            // counted in times2, which was reset to 0 above.
            System.arraycopy(data, 0, PrinterInstance.data2, 0, 10);
            PrinterInstance.len2 = dataLen;
            // Only a single-byte reply counts; 0x00 and 0xFF (read as -1) are treated as no answer
            // and polling continues.
            if (dataLen == 1) {
                if (data[0] != -1 && data[0] != 0x00) {
                    status = data[0];
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Same polling scheme and return rules as getPrinterStatus, differing only in the second query
     * byte.
     */
    public static int queryPrintingStatus(int mid) {
        int status = -1;
        byte[] bytes = new byte[]{0x10, 0x06, (byte) mid};
        PrinterInstance.getInstance().sendBytesData(bytes);
        byte[] data = new byte[10];

        int repeat = 15;
        PrinterInstance.times2 = 0;
        while (repeat-- > 0) {
            KMTask.Sleep(200);
            int dataLen = PrinterInstance.getInstance().readBytes(data);
            PrinterInstance.times2++;
            System.arraycopy(data, 0, PrinterInstance.data2, 0, 10);
            PrinterInstance.len2 = dataLen;
            if (dataLen == 1) {
                if (data[0] != -1 && data[0] != 0x00) {
                    status = data[0];
                    break;
                }
            }
        }

        return status;
    }


    public static final byte[] ORDER_QUERY_LEN = {};
    public static final byte[] ORDER_QUERY_BATTERY = {};
    public static final byte[] ORDER_QUERY_CONNECT_TYPE = {};
    /**
     * Blank-row marker: bitmapRowToBytesArrayNoPressed returns this exact array for an all-white
     * row, and the print loops and dataToBmp recognise it by length 2 and first byte 0x15.
     */
    public static final byte[] ORDER_ONE_LINE = new byte[]{0x15, 0x01};
    public static final byte[] ORDER_END_CMD = new byte[]{0x0c};

    /**
     * Returns lowercase hex, two digits per byte, e.g. {0x0A, 0xFF} gives "0aff"; null or empty
     * input returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        String hex = "";
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                hex += (0);
            }
            hex += hv;
        }
        return hex;
    }

    /**
     * One read of at most 100 bytes, decoded with the platform default charset; a negative length
     * gives null and zero gives an empty string.
     */
    public static String sendFindPrint(int mid) {
        byte[] bytes = new byte[]{0x1d, 0x49, (byte) mid};
        PrinterInstance.getInstance().sendBytesData(bytes);

        byte data[] = new byte[100];
        int dataLen = PrinterInstance.getInstance().readBytes(data);
        return dataLen < 0 ? null : new String(data, 0, dataLen);
    }

    /**
     * Expects exactly four reply bytes holding two unsigned 16-bit values, low byte first; any
     * other length returns {-1, -1}.
     */
    public static int[] queryLen() {
        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_LEN);
        byte[] data = new byte[10];
        int dataLen = PrinterInstance.getInstance().readBytes(data);
        if (dataLen != 4) {
            return new int[]{-1, -1};
        }
        // Example: bytes 0x10 0x01 0x80 0x00 give {16 + 1*256, 128} = {272, 128}.
        int status[] = new int[]{(data[0] & 0xFF) + (data[1] & 0xFF) * 256, (data[2] & 0xFF) + (data[3] & 0xFF) * 256};
        return status;
    }

    /**
     * Returns the two raw reply bytes unchanged, or null if the reply is not exactly two bytes.
     */
    public static byte[] queryBattery() {
        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_BATTERY);
        byte[] data = new byte[10];
        int dataLen = PrinterInstance.getInstance().readBytes(data);
        if (dataLen != 2) {
            return null;
        }
        byte[] status = new byte[]{data[0], data[1]};
        return status;
    }

    /**
     * Packs the reply into flags: bit 0 when the first byte is 1, bit 1 when the second is 1, so
     * {1, 1} gives 3 and {0, 1} gives 2; a reply of any other length gives 0.
     */
    public static int queryConnectStatus() {
        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_CONNECT_TYPE);
        byte[] data = new byte[10];
        int dataLen = PrinterInstance.getInstance().readBytes(data);
        if (dataLen != 2) {
            return 0;
        }
        int status = 0;
        int byte0 = data[0];
        int byte1 = data[1];
        if (byte0 == 1) {
            status |= 0x01;
        }
        if (byte1 == 1) {
            status |= 0x02;
        }
        return status;
    }

    public static final int MAX_WIDTH = 48;

    /**
     * Prints one label: the header reports the printed line count, the skipped top lines, the row
     * width in bytes, labelCount, the label index and the data length; rows then go out as a list
     * through sendBytesDataBLE and a preview is stored in bmpDebug.
     */
    public static void printT20Label(Bitmap bitmap, int width, int height, int labelCount, int labelIndex) {
        Bitmap pbitmap = compressBitmap(bitmap, width, height);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ArrayList<byte[]> datalist = new ArrayList<>();
        try {
            byte[] lnZero = ORDER_ONE_LINE;

            // Bytes in a full scaled row; the row encoder itself stops at 384 pixels, 48 bytes.
            int fw = pbitmap.getWidth() / 8;
            int bh = pbitmap.getHeight();

            boolean isHead = true;
            int headSpace = 0;//头部空行
            int midSpace = 0;//中间待写空行
            int tailSpace = 0;//尾部空行

            int ind = 0;

            //打印体
            for (int i = 0; i < bh; i++) {
                // A data row is 0x16, a count and at least one pixel byte, so at least three bytes
                // long; the length-2 test below therefore matches only the blank marker.
                byte[] bytes = bitmapRowToBytesArrayNoPressed(pbitmap, i);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    if (isHead) {
                        headSpace++;
                        ind = i;
                    } else {
                        midSpace++;
                    }
                } else {
                    // Blank rows after the first inked row wait in midSpace and are written only
                    // when another inked row follows, so bottom blank rows are never sent; ind
                    // holds the last leading blank row and bounds the backward scan.
                    while (midSpace > 0) {
                        midSpace--;
                        bos.write(lnZero);
                        datalist.add(lnZero);
                    }
                    isHead = false;
                    bos.write(bytes);
                    datalist.add(bytes);
                }
            }

            //尾部空行
            for (int i = bh - 1; i > ind; i--) {
                byte[] bytes = bitmapRowToBytesArrayNoPressed(pbitmap, i);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    tailSpace++;
                } else {
                    break;
                }
            }

            // Example with 10 rows, rows 0-1 blank, 2-6 inked, 7-9 blank: headSpace 2, ind 1,
            // tailSpace 3, nline 5, so nL 5 and nH 0. An all-blank bitmap gives headSpace 10,
            // tailSpace 0, nline 0.
            int nline = bh - headSpace - tailSpace;
            int nL = nline % 256;
            int nH = nline / 256;

            int sL = headSpace % 256;
            int sH = headSpace / 256;

            byte[] dbyte = bos.toByteArray();
            int dl = dbyte.length;

            // Encoded length split into four bytes, lowest first; 300 bytes gives D1 44, D2 1, D3
            // 0, D4 0.
            int D1 = dl & 0x000000ff;
            int D2 = (dl >> 8) & 0x000000ff;
            int D3 = (dl >> 16) & 0x000000ff;
            int D4 = (dl >> 24) & 0x000000ff;

            // A labelIndex of 0 is sent as 1 here; printLabel passes it through unchanged.
            int index = labelIndex;
            if (index == 0) {
                index = 1;
            }
            PrinterInstance.getInstance().sendBytesData(initPrintOrder(nL, nH, sL, sH, fw, 0x00, labelCount, index, D1, D2, D3, D4));
            //发送数据
            PrinterInstance.getInstance().sendBytesDataBLE(datalist);
            PrinterInstance.getInstance().sendBytesData(ORDER_END_CMD);

            // The preview starts headSpace pixels down so the dropped top rows reappear as white.
            bmpDebug = dataToBmp(datalist, pbitmap.getWidth(), pbitmap.getHeight(), headSpace);
        } catch (IOException e) {
        } finally {
            // compressBitmap always returns a new bitmap, so only that copy is recycled and the
            // caller's bitmap stays usable.
            if (pbitmap != null && !pbitmap.isRecycled()) {
                pbitmap.recycle();
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same scaling, encoding and blank-row counting as printT20Label, but nothing is sent to the
     * printer; its only effect is replacing bmpDebug.
     */
    public static void printT20LabelTest(Bitmap bitmap, int width, int height, int labelCount, int labelIndex) {
        Bitmap pbitmap = compressBitmap(bitmap, width, height);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ArrayList<byte[]> datalist = new ArrayList<>();
        try {
            byte[] lnZero = ORDER_ONE_LINE;

            int fw = pbitmap.getWidth() / 8;
            int bh = pbitmap.getHeight();

            boolean isHead = true;
            int headSpace = 0;//头部空行
            int midSpace = 0;//中间待写空行
            int tailSpace = 0;//尾部空行

            int ind = 0;

            //打印体
            for (int i = 0; i < bh; i++) {
                byte[] bytes = bitmapRowToBytesArrayNoPressed(pbitmap, i);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    if (isHead) {
                        headSpace++;
                        ind = i;
                    } else {
                        midSpace++;
                    }
                } else {
                    while (midSpace > 0) {
                        midSpace--;
                        bos.write(lnZero);
                        datalist.add(lnZero);
                    }
                    isHead = false;
                    bos.write(bytes);
                    datalist.add(bytes);
                }
            }

            //尾部空行
            for (int i = bh - 1; i > ind; i--) {
                byte[] bytes = bitmapRowToBytesArrayNoPressed(pbitmap, i);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    tailSpace++;
                } else {
                    break;
                }
            }

            int nline = bh - headSpace - tailSpace;
            int nL = nline % 256;
            int nH = nline / 256;

            int sL = headSpace % 256;
            int sH = headSpace / 256;

            byte[] dbyte = bos.toByteArray();
            int dl = dbyte.length;

            int D1 = dl & 0x000000ff;
            int D2 = (dl >> 8) & 0x000000ff;
            int D3 = (dl >> 16) & 0x000000ff;
            int D4 = (dl >> 24) & 0x000000ff;

            bmpDebug = dataToBmp(datalist, pbitmap.getWidth(), pbitmap.getHeight(), headSpace);
        } catch (IOException e) {
        } finally {
            if (pbitmap != null && !pbitmap.isRecycled()) {
                pbitmap.recycle();
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the encoded rows into a w by h bitmap: entry y becomes line y + border, blank
     * markers leave the line white, and set bits of data rows become black, most significant bit
     * leftmost.
     */
    private static Bitmap dataToBmp(ArrayList<byte[]> dlist, int w, int h, int border) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);

        Paint pen = new Paint();
        pen.setColor(Color.WHITE);

        // Pixels of a new RGB_565 bitmap start at zero, which is black, so the area is painted
        // white first.
        canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), pen);

        //解析bmp
        int lineCount = dlist.size();
        for (int y = 0; y < lineCount; y++) {
            byte[] row = dlist.get(y);
            // Blank markers (length 2, first byte 21 = 0x15) are skipped, but y still advances so
            // later rows keep their position.
            if (row.length == 2){
                int cmd = row[0];
                if(cmd == 21){
                    continue;
                }
            }

            //显示此行
            int len = row[1];

            // row[1] is the kept byte count, at most 48, and pixel bytes start at index 2; row
            // {0x16, 1, 0xC0} sets x 0 and 1.
            for (int i = 0; i < len; i++) {
                byte pixel = row[1 + i + 1];
                for (int bit = 0; bit < 8; bit++) {
                    byte pb = (byte) (1 << (7 - bit));
                    byte ib = (byte) (pb & pixel);
                    if (ib != 0) {
                        int x = i * 8 + bit;
                        int y0 = y + border;
                        bmp.setPixel(x, y0, Color.BLACK);
                    }
                }
            }
        }

        return bmp;
    }


    /**
     * Frames a label like printT20Label, but sends labelIndex unchanged, writes all rows as one
     * concatenated array through sendBytesData and builds no preview.
     */
    public static void printLabel(Bitmap bitmap, int width, int height, int labelCount, int labelIndex) {
        Bitmap pbitmap = compressBitmap(bitmap, width, height);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ArrayList<byte[]> datalist = new ArrayList<>();
        try {
            byte[] lnZero = ORDER_ONE_LINE;

            int fw = pbitmap.getWidth() / 8;
            int bh = pbitmap.getHeight();

            boolean isHead = true;
            int headSpace = 0;//头部空行
            int midSpace = 0;//中间待写空行
            int tailSpace = 0;//尾部空行

            int ind = 0;

            //打印体
            for (int i = 0; i < bh; i++) {
                byte[] bytes = bitmapRowToBytesArrayNoPressed(pbitmap, i);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    if (isHead) {
                        headSpace++;
                        ind = i;
                    } else {
                        midSpace++;
                    }
                } else {
                    while (midSpace > 0) {
                        midSpace--;
                        bos.write(lnZero);
                        datalist.add(lnZero);
                    }
                    isHead = false;
                    bos.write(bytes);
                    datalist.add(bytes);
                }
            }

            //尾部空行
            for (int i = bh - 1; i > ind; i--) {
                byte[] bytes = bitmapRowToBytesArrayNoPressed(pbitmap, i);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    tailSpace++;
                } else {
                    break;
                }
            }

            int nline = bh - headSpace - tailSpace;
            int nL = nline % 256;
            int nH = nline / 256;

            int sL = headSpace % 256;
            int sH = headSpace / 256;

            byte[] dbyte = bos.toByteArray();
            int dl = dbyte.length;

            int D1 = dl & 0x000000ff;
            int D2 = (dl >> 8) & 0x000000ff;
            int D3 = (dl >> 16) & 0x000000ff;
            int D4 = (dl >> 24) & 0x000000ff;

            PrinterInstance.getInstance().sendBytesData(initPrintOrder(nL, nH, sL, sH, fw, 0x00, labelCount, labelIndex, D1, D2, D3, D4));
            //发送数据
            PrinterInstance.getInstance().sendBytesData(bos.toByteArray());
            PrinterInstance.getInstance().sendBytesData(ORDER_END_CMD);
        } catch (IOException e) {
        } finally {
            if (pbitmap != null && !pbitmap.isRecycled()) {
                pbitmap.recycle();
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stretches the whole source onto a new ARGB_8888 bitmap of width*8 by height*8 pixels, so
     * both arguments count units of 8 pixels; width 48 gives 384 pixels, the most a row is encoded
     * from. Aspect ratio is not kept.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int width, int height) {
        int w = width * 8;
        int h = height * 8;
        Bitmap rtn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rtn);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, w, h), new Paint());

        return rtn;
    }

    /**
     * Sends one nine-byte command height times, carrying start and end as 16-bit values low byte
     * first (start 300 gives sL 44, sH 1); equal positions or a height of 0 send nothing.
     */
    public static void drawVerticalLine(int start, int end, int height) {
        if (start == end || height == 0) {
            return;
        }
        // Ensures start is the smaller value, so callers may pass the ends in either order.
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1b);
        baos.write(0x27);
        baos.write(0x01);
        baos.write(0x00);
        int sL = start % 256;
        int sH = start / 256;
        baos.write(sL);
        baos.write(sH);
        int eL = end % 256;
        int eH = end / 256;
        baos.write(eL);
        baos.write(eH);
        baos.write(0x0d);
        //每行发送一次
        for (int i = 0; i < height; i++) {
            PrinterInstance.getInstance().sendBytesData(baos.toByteArray());
        }
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sends a command and waits on one readBytes call, discarding whatever reply arrives.
     */
    public static void powerOff() {
        byte[] bytes = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(bytes);
        byte[] buffer = new byte[10];
        PrinterInstance.getInstance().readBytes(buffer);
    }

    public static void onPrintDownPrinter(int mid) {
        byte[] bytes = new byte[]{0x1c, 0x50, (byte) mid};
        PrinterInstance.getInstance().sendBytesData(bytes);
    }

    /**
     * Sends an image tagged with position: a seven-byte header with the width in bytes and height
     * in pixels, each low byte first, then one bit per pixel, leftmost pixel in the high bit,
     * black when its gray is at or below Utils.g_threshHold; alpha is ignored here.
     */
    public static void onDownImgIntoPrinter(Bitmap bitmap, int position) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int useWidth = bitmap.getWidth() / 8;
        int usePixelSum = useWidth * height;
        // A 16 by 2 bitmap gives useWidth 2, 4 pixel bytes and 11 bytes in all; pixels past the
        // last multiple of 8 in a row are never stored, keeping the count at useWidth*height.
        byte[] data = new byte[usePixelSum + 7];
        data[0] = 0x1b;
        data[1] = (byte) 0xfe;
        data[2] = (byte) position;
        data[3] = (byte) (useWidth % 256);
        data[4] = (byte) (useWidth / 256);
        data[5] = (byte) (height % 256);
        data[6] = (byte) (height / 256);
        int ind = 7;
        int banary = 0;
        for (int row = 0; row < height; row++) {
            banary = 0;
            for (int bit = 0; bit < width; bit++) {
                int color = bitmap.getPixel(bit, row);
                int gray = toGray(Color.red(color), Color.green(color), Color.blue(color));
                if (gray <= Utils.g_threshHold) {
                    banary |= (1 << (7 - bit % 8));
                }
                if ((bit + 1) % 8 == 0) {
                    data[ind++] = (byte) banary;
                    banary = 0;
                }
            }
        }
        PrinterInstance.getInstance().sendBytesData(data);
    }

    // 0x17 nL nH sL sH fw m L1 L2 D1 D2 D3 D4
    public static byte[] initPrintOrder(int nL, int nH, int sL, int sH, int fw, int m, int L1, int L2, int D1, int D2, int D3, int D4) {

        // Each value is cast to byte, keeping only its low 8 bits, so larger values must be split
        // by the caller; a labelCount of 300 would be sent as 44.
        byte[] result = new byte[]{0x17, (byte) nL, (byte) nH, (byte) sL, (byte) sH, (byte) fw, (byte) m, (byte) L1, (byte) L2, (byte) D1, (byte) D2, (byte) D3, (byte) D4};
        return result;
    }

    /**
     * Encodes one row as 0x16, the number of bytes kept and those bytes, after dropping trailing
     * all-white bytes; an all-white row returns the shared ORDER_ONE_LINE array itself. At most
     * 384 pixels are read, and a width not divisible by 8 loses its last partial byte.
     */
    public static byte[] bitmapRowToBytesArrayNoPressed(Bitmap bitmap, int row) {
        int bwidth = bitmap.getWidth();
        final int MAX_ROW_PIXELS = 384;
        bwidth = bwidth < MAX_ROW_PIXELS ? bwidth : MAX_ROW_PIXELS;
        byte[] bsA = new byte[bwidth / 8];

        pixelToByteArray(bwidth, bitmap, row, bsA);

        //去除末尾0
        int tail = -1;
        // Finds the last non-zero byte; for {0x80, 0x00, 0x00} tail is 0 and the result is {0x16,
        // 0x01, 0x80}.
        for (int i = bsA.length - 1; i >= 0; i--) {
            byte v = bsA[i];
            if (v != 0) {
                tail = i;
                break;
            }
        }
        if (tail < 0) {
            return ORDER_ONE_LINE;
        } else {
            byte[] b = new byte[tail + 2 + 1];
            int ind = 0;

            b[ind++] = (byte) 0x16;
            b[ind++] = (byte) (tail + 1);

            for (int i = 0; i < 0; i++) {
                b[ind++] = 0x00;
            }

            for (int i = 0; i <= tail; i++) {
                b[ind++] = bsA[i];
            }

            return b;
        }
    }

    public static int toGray(int red, int green, int blue) {
        // The three weights sum to 65536, so after the 16-bit shift equal channels keep their
        // value: (255, 255, 255) gives 255, (0, 0, 0) gives 0.
        int gray = (red * 19661 + green * 38666 + blue * 7209) >> 16;
        return gray & 0xff;

    }

    /**
     * Packs the first width pixels of a row into dstByteArray, eight per byte, most significant
     * bit leftmost; a byte is stored only after every eighth pixel, so width/8 bytes are needed.
     */
    private static void pixelToByteArray(int width, Bitmap bitmap, int row, byte[] dstByteArray) {
        int banary = 0x00;
        int ind = 0;
        int tmp = 0;
        int alpha = 0;
        for (int bit = 0; bit < width; bit++) {
            int color = bitmap.getPixel(bit, row);
            alpha = Color.alpha(color);
            // Fully transparent pixels leave their bit at 0 and print white.
            if (alpha > 0) {
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);

                //灰度不高于阈值或非纯白时为黑点
                tmp = 0;

                // Combined, an opaque pixel is white only when its gray is exactly 255 and above
                // Utils.g_threshHold; a light gray such as 254 still prints black.
                int gray = toGray(red, green, blue);
                if (gray <= Utils.g_threshHold) {
                    tmp = 1;
                } else {
                    if (gray != 0xff) {
                        tmp = 1;
                    }
                }

                //输出判断结果
                banary |= (tmp << (7 - bit % 8));
            }
            if ((bit + 1) % 8 == 0) {
                dstByteArray[ind++] = (byte) banary;
                banary = 0;
            }
        }
    }
}
