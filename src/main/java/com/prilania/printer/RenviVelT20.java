/*
 * Turns bitmaps into label-printer byte commands and exchanges them, with status and query
 * commands, over the one shared connection PrinterInstance.mPrinter. A label print scales the
 * source into a new bitmap, encodes each pixel row with bitmapRowToBytesArrayNoPressed (packing
 * through pixelToByteArray and toGray), folds blank rows into counts, then sends the
 * initPrintOrder header, the row data and ORDER_END_CMD in that order. Status queries write a
 * short command and poll read(), recording each attempt in PrinterInstance.times2, data2 and len2.
 * Every method is static, so all callers share one connection and one bmpDebug.
 */
package com.prilania.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sdk.PrinterGlobal;
import com.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RenviVelT20 {


    /**
     * Replaced by printT20Label and printT20LabelTest with a bitmap rebuilt from the row commands
     * they encoded.
     */
    public static Bitmap bmpDebug;


    public final static int MAX_WIDTH = 48;
    public final static byte[] ORDER_QUERY_LEN = new byte[]{};
    public final static byte[] ORDER_QUERY_BATTERY = new byte[]{};
    public final static byte[] ORDER_QUERY_CONNECT_TYPE = new byte[]{};
    /**
     * Blank-row command; its first byte 0x15 is the 21 the print methods test for, and
     * bitmapRowToBytesArrayNoPressed returns this same array instance for every blank row, so it
     * must not be modified.
     */
    public final static byte[] ORDER_ONE_LINE = new byte[]{0x15, 0x01};


    public final static byte[] ORDER_END_CMD = new byte[]{0x0c};
    public static void setPrintDesity(int density) {
        byte[] data = new byte[]{};
        PrinterInstance.mPrinter.sendBytesData(data);
    }

    public static void setPrintSpeed(int speed) {
        byte[] data = new byte[]{};
        PrinterInstance.mPrinter.sendBytesData(data);
    }

    public static void setPrintQulity(int qulity) {
        byte[] data = new byte[]{};
        PrinterInstance.mPrinter.sendBytesData(data);
    }

    public static void setPageType(int type) {
        byte[] data = new byte[]{};
        PrinterInstance.mPrinter.sendBytesData(data);
    }

    /**
     * Sends 0x10 0x04 plus the type, then polls up to 15 times at 200 ms, about 3 s. A reply
     * counts only when read returns exactly 1 byte that is neither 0 nor 0xFF (-1); that signed
     * byte is returned, so 0x80 and up come back negative. No valid reply, or an interrupt, gives
     * -1.
     */
    public static int getPrinterStatus(int nType) {
        byte[] data = new byte[]{0x10, 0x04, (byte) nType};
        PrinterInstance.mPrinter.sendBytesData(data);

        byte[] data1 = new byte[10];
        int len = 0, status = -1;
        int times = 15;
        try {
            // times2 counts this poll's attempts; each attempt copies the whole 10-byte buffer
            // into data2 and the length into len2, even for rejected replies.
            PrinterInstance.times2 = 0;
            while (times-- > 0) {
                Thread.sleep(200);

                //返回0或者-1认为无效 继续循环获取
                len = PrinterInstance.mPrinter.read(data1);
                PrinterInstance.times2++;
                System.arraycopy(data1, 0, PrinterInstance.data2, 0, 10);
                PrinterInstance.len2 = len;
                if (len == 1) {
                    byte b = data1[0];
                    if (b != -1 && b != 0) {
                        status = b;
                        break;
                    }
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Same polling as getPrinterStatus with command 0x10 0x06, overwriting the same
     * PrinterInstance fields.
     */
    public static int queryPrintingStatus(int nType) {
        byte[] data = new byte[]{0x10, 0x06, (byte) nType};
        PrinterInstance.mPrinter.sendBytesData(data);

        byte[] data1 = new byte[10];
        int len = 0, status = -1;
        int times = 15;
        try {
            PrinterInstance.times2 = 0;
            while (times-- > 0) {
                Thread.sleep(200);

                //返回0或者-1认为无效 继续循环获取
                len = PrinterInstance.mPrinter.read(data1);
                PrinterInstance.times2++;
                System.arraycopy(data1, 0, PrinterInstance.data2, 0, 10);
                PrinterInstance.len2 = len;
                if (len == 1) {
                    byte b = data1[0];
                    if (b != -1 && b != 0) {
                        status = b;
                        break;
                    }
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return status;

    }

    /**
     * Null or empty input gives null; otherwise each byte becomes two lowercase, zero-padded hex
     * digits, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * One read of up to 100 bytes, no retry; a negative length gives null, 0 an empty string, and
     * bytes decode with the platform default charset.
     */
    public static String sendFindPrint(int type) {
        byte[] sendbuf = new byte[]{0x1d, 0x49, (byte) type};
        PrinterInstance.mPrinter.sendBytesData(sendbuf);
        byte[] readBuf = new byte[100];
        int len = PrinterInstance.mPrinter.read(readBuf);
        return len < 0 ? null : new String(readBuf, 0, len);
    }

    /**
     * Only a 4-byte reply is accepted, read as two unsigned little-endian 16-bit values, e.g. 0x40
     * 0x01 0xF0 0x00 gives {320, 240}; any other length gives {-1, -1}.
     */
    public static int[] queryLen() {
        PrinterInstance.mPrinter.sendBytesData(ORDER_QUERY_LEN);
        byte[] readBuf = new byte[10];
        if (PrinterInstance.mPrinter.read(readBuf) != 4) {
            return new int[]{-1, -1};
        }
        return new int[]{(readBuf[0] & 0xFF) + (readBuf[1] & 0xFF) * 256, (readBuf[2] & 0xFF) + (readBuf[3] & 0xFF) * 256};
    }

    /**
     * Returns the two reply bytes, or null unless read returned exactly 2.
     */
    public static byte[] queryBattery() {
        PrinterInstance.mPrinter.sendBytesData(ORDER_QUERY_BATTERY);
        byte[] readBuf = new byte[10];
        byte[] battery = null;
        if (PrinterInstance.mPrinter.read(readBuf) != 2) {
            return battery;
        }
        battery = new byte[2];
        battery[0] = readBuf[0];
        battery[1] = readBuf[1];
        return battery;
    }

    /**
     * Bit 0x01 is set when the first reply byte is 1 and 0x02 when the second is, giving 0..3; a
     * reply whose length is not 2 gives 0.
     */
    public static int queryConnectStatus() {
        int type = 0;
        PrinterInstance.mPrinter.sendBytesData(ORDER_QUERY_CONNECT_TYPE);
        byte[] readBuf = new byte[10];
        if (PrinterInstance.mPrinter.read(readBuf) == 2) {
            int usb = readBuf[0];
            int bt = readBuf[1];
            if (usb == 1) {
                type |= 0x01;
            }
            if (bt == 1) {
                type |= 0x02;
            }
        }
        return type;
    }

    /**
     * Top blank rows are sent only as a count in the header, bottom blank rows not at all, and
     * blank rows between content as one ORDER_ONE_LINE each; rows go out as a list through
     * sendBytesData2. An IOException from the buffer skips all sending; the scaled copy is always
     * recycled, the caller's bitmap never.
     */
    public static void printT20Label(Bitmap bitmap, int width, int height, int labelCount, int printIndex) {
        Bitmap printBmp = compressBitmap(bitmap, width, height);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArrayList<byte[]> dlist = new ArrayList<>();
        int fw = printBmp.getWidth() / 8;
        int bh = printBmp.getHeight();

        int headSpace = 0;
        boolean isHead = true;
        int lastHeadRow = 0;
        int midSpace = 0;
        int tailSpace = 0;

        try {
            for (int i = 0; i < bh; i++) {
                byte[] data = bitmapRowToBytesArrayNoPressed(printBmp, i);
                //空行 为21指令
                if (data.length == 2 && data[0] == 21) {
                    // Before the first content row blank rows are only counted; lastHeadRow marks
                    // the last of them so the bottom scan stops above that run.
                    if (isHead) {
                        headSpace++;
                        lastHeadRow = i;
                    } else {
                        midSpace++;
                    }
                } else {
                    // Blank rows held since the previous content row are written only when more
                    // content follows, which keeps trailing blank rows out of the data.
                    while (midSpace > 0) {
                        baos.write(ORDER_ONE_LINE);
                        dlist.add(ORDER_ONE_LINE);
                        midSpace--;
                    }
                    isHead = false;
                    baos.write(data);
                    dlist.add(data);
                }
            }
            // Counts the bottom blank rows the loop above held back; for an all-blank bitmap
            // headSpace equals bh and this loop does not run, giving 0 lines.
            for (int i = bh - 1; i > lastHeadRow; i--) {
                byte[] data = bitmapRowToBytesArrayNoPressed(printBmp, i);
                if (data.length == 2 && data[0] == 21) {
                    tailSpace++;
                } else {
                    break;
                }
            }
            // nline equals the number of entries in dlist; it and headSpace go out as low and high
            // bytes, e.g. 300 gives nL 44, nH 1.
            int nline = bh - headSpace - tailSpace;
            int nL = nline % 256;
            int nH = nline / 256;
            int sL = headSpace % 256;
            int sH = headSpace / 256;

            byte[] datas = baos.toByteArray();
            int dataLen = datas.length;
            // Data byte length, little-endian, e.g. 1000 gives D1 0xE8, D2 0x03, D3 0, D4 0.
            int D1 = dataLen & 0xFF;
            int D2 = (dataLen >> 8) & 0xFF;
            int D3 = (dataLen >> 16) & 0xFF;
            int D4 = (dataLen >> 24) & 0xFF;
            // An index of 0 is sent as 1 here; printLabel sends it unchanged.
            printIndex = printIndex == 0 ? 1 : printIndex;
            PrinterInstance.mPrinter.sendBytesData(initPrintOrder(nL, nH, sL, sH, fw, 0, labelCount, printIndex, D1, D2, D3, D4));
            PrinterInstance.mPrinter.sendBytesData2(dlist);
            PrinterInstance.mPrinter.sendBytesData(ORDER_END_CMD);

            bmpDebug = dataToBmp(dlist, printBmp.getWidth(), printBmp.getHeight(), headSpace);

        } catch (IOException e) {
        } finally {
            if (printBmp != null && !printBmp.isRecycled()) {
                printBmp.recycle();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same encoding as printT20Label but sends nothing; its only effect is replacing bmpDebug, so
     * the encoding can be checked without the connection.
     */
    public static void printT20LabelTest(Bitmap bitmap, int width, int height, int labelCount, int printIndex) {
        Bitmap printBmp = compressBitmap(bitmap, width, height);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArrayList<byte[]> dlist = new ArrayList<>();
        int fw = printBmp.getWidth() / 8;
        int bh = printBmp.getHeight();

        int headSpace = 0;
        boolean isHead = true;
        int lastHeadRow = 0;
        int midSpace = 0;
        int tailSpace = 0;

        try {
            for (int i = 0; i < bh; i++) {
                byte[] data = bitmapRowToBytesArrayNoPressed(printBmp, i);
                //空行 为21指令
                if (data.length == 2 && data[0] == 21) {
                    if (isHead) {
                        headSpace++;
                        lastHeadRow = i;
                    } else {
                        midSpace++;
                    }
                } else {
                    while (midSpace > 0) {
                        baos.write(ORDER_ONE_LINE);
                        dlist.add(ORDER_ONE_LINE);
                        midSpace--;
                    }
                    isHead = false;
                    baos.write(data);
                    dlist.add(data);
                }
            }
            for (int i = bh - 1; i > lastHeadRow; i--) {
                byte[] data = bitmapRowToBytesArrayNoPressed(printBmp, i);
                if (data.length == 2 && data[0] == 21) {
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

            byte[] datas = baos.toByteArray();
            int dataLen = datas.length;
            int D1 = dataLen & 0xFF;
            int D2 = (dataLen >> 8) & 0xFF;
            int D3 = (dataLen >> 16) & 0xFF;
            int D4 = (dataLen >> 24) & 0xFF;

            bmpDebug = dataToBmp(dlist, printBmp.getWidth(), printBmp.getHeight(), headSpace);

        } catch (IOException e) {
        } finally {
            if (printBmp != null && !printBmp.isRecycled()) {
                printBmp.recycle();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 根据行指令数据还原出调试用位图
     */
    private static Bitmap dataToBmp(ArrayList<byte[]> dlist, int w, int h, int headSpace) {
        // Draws each dlist entry at its index plus headSpace; blank-row entries are skipped but
        // still advance the index, so gaps stay white. Byte 1 is the data byte count and bit 7 of
        // each data byte is its leftmost pixel, e.g. 0xC0 as the third data byte blackens pixels
        // 16 and 17.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        Paint pen = new Paint();
        pen.setColor(Color.WHITE);
        canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), pen);
        for (int y = 0, n = dlist.size(); y < n; y++) {
            byte[] d = dlist.get(y);
            if (d.length == 2 && d[0] == 0x15) continue;
            for (int pix = 0, j= d[1]; pix < j; pix++) {
                byte b = d[pix + 2];
                int bit = 0;
                while (bit < 8)
                {
                    if ((b & 1 << 7 - bit) != 0) {
                        bmp.setPixel(pix * 8 + bit, y + headSpace, Color.BLACK);
                    }
                    bit++;
                }
            }
        }
        return bmp;
    }

    /**
     * Same encoding and header as printT20Label, but rows go out as one concatenated buffer,
     * printIndex is sent even when 0, and bmpDebug is left alone.
     */
    public static void printLabel(Bitmap bitmap, int width, int height, int labelCount, int printIndex) {
        Bitmap printBmp = compressBitmap(bitmap, width, height);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArrayList<byte[]> dlist = new ArrayList<>();
        int fw = printBmp.getWidth() / 8;
        int bh = printBmp.getHeight();

        int headSpace = 0;
        boolean isHead = true;
        int lastHeadRow = 0;
        int midSpace = 0;
        int tailSpace = 0;

        try {
            for (int i = 0; i < bh; i++) {
                byte[] data = bitmapRowToBytesArrayNoPressed(printBmp, i);
                if (data.length == 2 && data[0] == 21) {
                    if (isHead) {
                        headSpace++;
                        lastHeadRow = i;
                    } else {
                        midSpace++;
                    }
                } else {
                    while (midSpace > 0) {
                        baos.write(ORDER_ONE_LINE);
                        dlist.add(ORDER_ONE_LINE);
                        midSpace--;
                    }
                    isHead = false;
                    baos.write(data);
                    dlist.add(data);
                }
            }
            for (int i = bh - 1; i > lastHeadRow; i--) {
                byte[] data = bitmapRowToBytesArrayNoPressed(printBmp, i);
                if (data.length == 2 && data[0] == 21) {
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

            byte[] datas = baos.toByteArray();
            int dataLen = datas.length;
            int D1 = dataLen & 0xFF;
            int D2 = (dataLen >> 8) & 0xFF;
            int D3 = (dataLen >> 16) & 0xFF;
            int D4 = (dataLen >> 24) & 0xFF;
            PrinterInstance.mPrinter.sendBytesData(initPrintOrder(nL, nH, sL, sH, fw, 0, labelCount, printIndex, D1, D2, D3, D4));
            PrinterInstance.mPrinter.sendBytesData(baos.toByteArray());
            PrinterInstance.mPrinter.sendBytesData(ORDER_END_CMD);

        } catch (IOException e) {
        } finally {
            if (printBmp != null && !printBmp.isRecycled()) {
                printBmp.recycle();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stretches the whole source to labelWidth*8 by labelHeight*8 pixels regardless of aspect
     * ratio, e.g. 48 by 30 gives 384 by 240, into a new ARGB_8888 bitmap that the print methods
     * recycle; transparent areas stay transparent and pixelToByteArray reads them as white.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int labelWidth, int labelHeight) {
        int realW = labelWidth * 8;
        int realH = labelHeight * 8;
        Bitmap nbmp = Bitmap.createBitmap(realW, realH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(nbmp);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, realW, realH), new Paint());
        return nbmp;
    }

    /**
     * Builds one command, 0x1b 0x27 0x01 0x00, the smaller then larger x as little-endian 16-bit
     * values, and 0x0d, and sends it y times; equal x values or a y of 0 or less send nothing.
     * E.g. x1 300, x2 10 gives start 10 0 and end 44 1.
     */
    public static void drawVerticalLine(int x1, int x2, int y) {
        if (x1 == x2 || y == 0) {
            return;
        }
        int min = 0, max = 0;
        if (x1 > x2) {
            min = x2;
            max = x1;
        } else {
            min = x1;
            max = x2;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1b);
        baos.write(0x27);
        baos.write(0x01);
        baos.write(0);
        int sl = min % 256;
        int sh = min / 256;
        baos.write(sl);
        baos.write(sh);

        int el = max % 256;
        int eh = max / 256;
        baos.write(el);
        baos.write(eh);
        baos.write(0x0d);
        for (int i = 0; i < y; i++) {
            PrinterInstance.mPrinter.sendBytesData(baos.toByteArray());
        }
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
        }


    }

    /**
     * The single read after the command takes the reply into a buffer that is then dropped.
     */
    public static void powerOff() {
        byte[] d = new byte[]{};
        PrinterInstance.mPrinter.sendBytesData(d);
        byte[] buffer = new byte[10];
        PrinterInstance.mPrinter.read(buffer);
    }

    public static void onPrintDownPrinter(int position) {
        byte[] data = new byte[]{0x1c, 0x50, (byte) position};
        PrinterInstance.mPrinter.sendBytesData(data);
    }

    /**
     * Sends a 7-byte header (0x1b 0xFE, position, bytes per row and height as little-endian pairs)
     * and then the packed rows, e.g. 200 by 100 pixels gives 25 bytes per row and 2507 bytes.
     * Pixels past the last multiple of 8 in a row are dropped, since a byte is stored only when j
     * + 1 is a multiple of 8 and cnt resets per row. Only the gray threshold decides black here;
     * alpha is ignored.
     */
    public static void onDownImgIntoPrinter(Bitmap bitmap, int position) {
        int wide = bitmap.getWidth();
        int height = bitmap.getHeight();
        int byteWidth = bitmap.getWidth() / 8;
        byte[] data = new byte[byteWidth * height + 7];
        data[0] = 0x1b;
        data[1] = -2;
        data[2] = (byte) position;
        data[3] = (byte) (byteWidth % 256);
        data[4] = (byte) (byteWidth / 256);
        data[5] = (byte) (height % 256);
        data[6] = (byte) (height / 256);
        int count = 7;
        int cnt = 0;
        for (int i = 0; i < height; i++) {
            cnt = 0;
            for (int j = 0; j < wide; j++) {
                int pixel = bitmap.getPixel(j, i);
                int pixelGray = toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                //根据阈值将黑点置1
                if (pixelGray <= PrinterGlobal.g_threshHold) {
                    cnt |= 1 << 7 - j % 8;
                }
                //每累计8个像素点拼成一个字节放入数组成员
                if ((j + 1) % 8 == 0) {
                    data[count++] = (byte) cnt;
                    cnt = 0;
                }
            }
        }
        PrinterInstance.mPrinter.sendBytesData(data);
    }


    /**
     * Each argument is cast to a byte, keeping only its low 8 bits, so callers split larger values
     * into low and high parts first.
     */
    public static byte[] initPrintOrder(int nL, int nH, int sL, int sH, int fw, int m, int L1, int L2, int D1, int D2, int D3, int D4) {
        byte[] data = new byte[]{0x17, (byte) nL, (byte) nH, (byte) sL, (byte) sH, (byte) fw, (byte) m, (byte) L1, (byte) L2, (byte) D1, (byte) D2, (byte) D3, (byte) D4};
        return data;
    }

    /**
     * 将位图的一行转换为行指令：空行返回21指令，否则为22指令 + 有效字节数 + 行数据（去掉末尾空白字节）
     *
     * @param bitmap
     * @param rowId
     * @return
     */
    public static byte[] bitmapRowToBytesArrayNoPressed(Bitmap bitmap, int rowId) {
        // Uses at most the first 384 pixels and whole bytes only: a 390-pixel row gives 48 bytes,
        // a 100-pixel row 12, dropping its last 4 pixels.
        int width = 384;
        int rowWidth = bitmap.getWidth();
        if (rowWidth < width) {
            width = rowWidth;
        }
        byte[] rowData = new byte[width / 8];
        pixelToByteArray(width, bitmap, rowId, rowData);
        // Trailing zero bytes are trimmed so only bytes up to the last black pixel are sent; an
        // all-zero row returns the shared blank-row command. E.g. row bytes 0x80 0 0 give {22, 1,
        // 0x80}.
        int endX = rowData.length - 1;
        while (endX >= 0) {
            if (rowData[endX] == 0) {
                endX--;
            } else {
                break;
            }
        }
        int prefix = 0;
        if (endX < 0) {
            return RenviVelT20.ORDER_ONE_LINE;
        } else {
            byte[] rowOrder = new byte[2 + prefix + (endX + 1)];
            int i = 0;
            rowOrder[i++] = 22;
            rowOrder[i++] = (byte) (prefix + endX + 1);
            for (int j = 0; j < prefix; j++, i++) {
                rowOrder[i] = 0;
            }
            for (int j = 0; j <= endX; j++, i++) {
                rowOrder[i] = rowData[j];
            }
            return rowOrder;
        }
    }

    /**
     * The weights sum to 65536, so shifting right by 16 gives a weighted mean in 0..255: white
     * gives exactly 255, pure red 255,0,0 gives 76.
     */
    public static int toGray(int red, int green, int blue) {
        // 16位定点加权灰度
        int sum = red * 19661 + 38666 * green + blue * 7209;
        return (sum >> 16) & 0xFF;
    }

    /**
     * Bit 7 holds the leftmost pixel of each group of 8, and a partial last group is never stored.
     * Pixels with alpha 0 stay white; both gray tests set the same bit, so a visible pixel stays
     * white only when its gray is 255 and above the threshold.
     */
    private static void pixelToByteArray(int width, Bitmap bitmap, int rowId, byte[] rowData) {
        int count = 0;
        int cnt = 0;
        for (int j = 0; j < width; j++) {
            int pixel = bitmap.getPixel(j, rowId);
            if (Color.alpha(pixel) > 0) {
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                int pixelGray = toGray(red, green, blue);

                //根据阈值将黑点置1
                if (pixelGray <= PrinterGlobal.g_threshHold) {
                    cnt |= 1 << 7 - j % 8;
                } else if (pixelGray != 255) {
                    cnt |= 1 << 7 - j % 8;
                }
            }
            //每累计8个像素点拼成一个字节放入数组成员
            if ((j + 1) % 8 == 0) {
                rowData[count] = (byte) cnt;
                cnt = 0;
                count++;
            }
        }
    }

}
