/*
 * Converts Android bitmaps into row-by-row monochrome byte streams for a label printer and sends
 * them through the shared PrinterInstance singleton, alongside short query and setting commands.
 * Each pixel is reduced to gray by toGray and packed eight per byte, leftmost pixel in bit 7.
 * bitmapRowToBytesArrayNoPressed then wraps each row as a trimmed data record or as the blank-line
 * marker. The label methods skip leading blank rows, replay interior blank runs, put the 13-byte
 * header from initPrintOrder before the rows and send ORDER_END_CMD after them. The two status
 * pollers also leave their last raw read in static fields of PrinterInstance.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.renvivelSync.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PrintUtils {

    public static final int MAX_WIDTH = 48;
    public static final byte[] ORDER_QUERY_LEN = new byte[]{};
    public static final byte[] ORDER_QUERY_BATTERY = new byte[]{};
    public static final byte[] ORDER_QUERY_CONNECT_TYPE = new byte[]{};

    /**
     * This array has two roles. bitmapRowToBytesArrayNoPressed returns it for a row with no dark
     * pixels, and the label methods spot it by length 2 and first byte 0x15 and send it as one
     * blank line. Data records are at least three bytes long, so they never match that test.
     */
    public static final byte[] ORDER_ONE_LINE = new byte[]{0x15, 0x01};
    public static final byte[] ORDER_END_CMD = new byte[]{0x0c};

    public static void setPrintDesity(int desity) {
        byte[] info = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(info);
    }

    public static void setPrintSpeed(int speed) {
        byte[] info = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(info);
    }

    public static void setPrintQulity(int qulity) {
        byte[] info = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(info);
    }

    public static void setPageType(int type) {
        byte[] info = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(info);
    }

    /**
     * Sends 0x10 0x04 with the selector byte, then polls up to 15 times, 200 ms apart, giving up
     * after about three seconds. A reply counts only if exactly one byte came back and it is
     * neither 0x00 nor 0xFF. That byte is sign-extended, so 0x92 returns -110. Because 0xFF is
     * rejected, -1 can only mean no usable reply.
     */
    public static int getPrinterStatus(int status) {
        byte[] b = new byte[]{0x10,0x04,(byte)status};
        PrinterInstance.getInstance().sendBytesData(b);
        int times = 15;
        // times2, data2 and len2 are static fields of PrinterInstance. They are reset or refreshed
        // on every poll, so the last poll's count, bytes and length stay readable elsewhere.
        PrinterInstance.times2 = 0;
        int stateRet = -1;
        byte[] data = new byte[10];

        while(true) {
            if(times-- > 0) {
                KMTask.Sleep(200L);
                int len = PrinterInstance.getInstance().readBytes(data);
                PrinterInstance.times2++;
                // Copies all 10 buffer bytes regardless of len; arraycopy throws if data2 holds
                // fewer than 10.
                System.arraycopy(data,0,PrinterInstance.data2,0,10);
                PrinterInstance.len2 = len;
                if(len == 1 && data[0] != (byte)0xFF && data[0] != (byte)0x00) {
                    stateRet = data[0];
                    break;
                }
            }else{
                break;
            }
        }
        return stateRet;
    }

    /**
     * Uses the same polling loop and acceptance rule as getPrinterStatus, but the request is 0x10
     * 0x06. It overwrites the same shared times2, data2 and len2.
     */
    public static int queryPrintingStatus(int status){
        byte[] b = new byte[]{0x10,0x06,(byte)status};
        PrinterInstance.getInstance().sendBytesData(b);
        int times = 15;
        PrinterInstance.times2 = 0;
        int stateRet = -1;
        byte[] data = new byte[10];
        while(true) {
            if(times-- > 0) {
                KMTask.Sleep(200L);
                int len = PrinterInstance.getInstance().readBytes(data);
                PrinterInstance.times2++;
                System.arraycopy(data,0,PrinterInstance.data2,0,10);
                PrinterInstance.len2 = len;
                if(len == 1 && data[0] != (byte)0xFF && data[0] != (byte)0x00){
                    stateRet = data[0];
                    break;
                }
            }else{
                break;
            }
        }
        return stateRet;
    }

    /**
     * Produces lowercase hex, two digits per byte, so {0x0A, (byte)0xFF} gives "0aff". A null or
     * empty array gives null, not an empty string.
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // The 0xFF mask keeps negative bytes from becoming eight-digit hex.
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
     * Makes one read of up to 100 bytes and decodes it with the platform default charset. A
     * negative length yields null, and zero yields an empty string.
     */
    public static String sendFindPrint(int mode){
        byte[] orderInfo = new byte[]{0x1D,0x49,(byte)mode};
        PrinterInstance.getInstance().sendBytesData(orderInfo);
        byte[] buff = new byte[100];
        int len = PrinterInstance.getInstance().readBytes(buff);
        return len < 0 ? null : new String(buff, 0,len);
    }

    //Query Label-Len
    public static int[] queryLen(){
        // Expects exactly four reply bytes holding two little-endian 16-bit values, so 0x10 0x02
        // 0x00 0x01 gives {528, 256}. Any other length gives {-1, -1}.
        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_LEN);
        byte[] data = new byte[10];
        int len = PrinterInstance.getInstance().readBytes(data);
        if(len != 4) {
            return new int[]{-1,-1};
        }else{
            int left = (data[0] & 0xFF) + (data[1] & 0xFF)*256;
            int right = (data[2] & 0xFF) + (data[3] & 0xFF)*256;
            return new int[]{left,right};
        }
    }

    //Query Battery Status
    public static byte[] queryBattery(){
        // Returns a copy of the reply only when exactly two bytes arrive; otherwise it returns
        // null, which callers must check.
        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_BATTERY);
        byte[] data = new byte[10];
        int len = PrinterInstance.getInstance().readBytes(data);
        byte[] batteryArr = null;
        if(len != 2) {
            return batteryArr;
        }else{
            batteryArr = new byte[2];
            batteryArr[0] = data[0];
            batteryArr[1] = data[1];
            return batteryArr;
        }

    }

    //Query Connect Type
    public static int queryConnectStatus(){
        // Builds bit flags from a two-byte reply: bit 0 when the first byte is 1, bit 1 when the
        // second is 1. A reply of 1, 1 gives 3, and 0, 1 gives 2. Any other length gives 0, the
        // same as both flags clear.
        PrinterInstance.getInstance().sendBytesData(ORDER_QUERY_CONNECT_TYPE);
        int ret = 0;
        byte[] data = new byte[10];
        int len = PrinterInstance.getInstance().readBytes(data);
        if(len == 2) {
            int first = data[0];
            int second = data[1];
            if(first == 1)
                ret |= 1;
            if(second == 1)
                ret |= 2;
        }
        return ret;
    }

    //T20--Print Label
    public static void printT20Label(Bitmap bitmap,int labelWidth,int labelHeight,int num,int x)
    {
        // Prints the bitmap at its own size, with num as L1, x as L2 (0 is raised to 1) and m
        // fixed at 0. Unlike printLabel, it writes a blank line for each trailing blank row and
        // counts those rows in the header. The caller's bitmap is recycled in finally, so it must
        // not be reused; labelWidth and labelHeight are only logged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //从窗口得到位图数据
        ArrayList<byte[]> rowDatalist = new ArrayList<>();
        try {
            // Width in bytes. Pixels past the last full group of 8 are never packed, so a
            // 20-pixel-wide bitmap gives fw 2.
            int fw = bitmap.getWidth()/8;
            int bh = bitmap.getHeight();
            Log.d("KKK",""+fw+""+bh+"Width="+labelWidth+",Height="+labelHeight);

            // detectSpace stays true until the first inked row. Blank rows before it only raise
            // space and move spaceStartIndex, and are never sent. After that, blank rows wait in
            // spaceNum and are written only when another inked row arrives, so this loop drops
            // bottom blank rows.
            boolean detectSpace = true;
            int space = 0,spaceEnd=0,spaceStartIndex=0,spaceNum = 0;
            for (int index = 0; index < bh;index++) {
                byte[] tempByteArr = bitmapRowToBytesArrayNoPressed(bitmap, index);
                if(tempByteArr.length == 2 && tempByteArr[0] == 0x15)
                {
                    if(detectSpace) {
                        ++space;
                        spaceStartIndex = index;
                    }else{
                        ++spaceNum;
                    }
                }else{
                    if(spaceNum > 0) {
                        for (int j = 0; j < spaceNum; j++) {
                            baos.write(ORDER_ONE_LINE);
                            rowDatalist.add(ORDER_ONE_LINE);
                        }
                        spaceNum = 0;
                    }
                    detectSpace = false;
                    baos.write(tempByteArr);
                    rowDatalist.add(tempByteArr);
                }

            }
            // trailing blank rows are sent as blank lines
            for (int index = bh-1; index > spaceStartIndex;index--) {
                byte[] tempByteArr = bitmapRowToBytesArrayNoPressed(bitmap, index);
                if(tempByteArr.length == 2 && tempByteArr[0] == 0x15)
                {
                    baos.write(ORDER_ONE_LINE);
                    rowDatalist.add(ORDER_ONE_LINE);
                    ++spaceEnd;
                }else{
                    break;
                }
            }
            // Example: take 10 rows where 0–1 are blank, 2–3 inked, 4 blank, 5 inked and 6–9
            // blank. This gives space 2 and nl 8: rows 2–5 plus four trailing blank lines. With an
            // all-blank bitmap, spaceStartIndex is bh-1, so the backward scan writes nothing and
            // nl is 0.
            int nl = bh-space;

            int nL = nl % 256;	//行数低8位
            int nH = nl / 256;	//行数高8位

            // Leading blank rows are not sent; their count travels in the header as a low and high
            // byte.
            int sL = space % 256;
            int sH = space / 256;

            byte[] D1D2D3D4 = baos.toByteArray();
            int D1D2D3D4len = D1D2D3D4.length;
            // The payload length is little-endian over four bytes, so 300 bytes gives D1 44, D2 1,
            // D3 0, D4 0.
            int D1 = (D1D2D3D4len) & 0xFF;
            int D2 = (D1D2D3D4len >> 8) & 0xFF;
            int D3 = (D1D2D3D4len >> 16) & 0xFF;
            int D4 = (D1D2D3D4len >> 24) & 0xFF;

            int L1 = num;
            if (x == 0) {
                x = 1;
            }
            int m = 0;

            // The header must go first because it announces the line count and payload length.
            // Each baos write was paired with a list add, so the row arrays sent over BLE total
            // exactly the length in D1–D4.
            PrinterInstance.getInstance().sendBytesData(initPrintOrder(nL, nH, sL, sH, fw, m, L1,x,D1,D2,D3,D4));
            PrinterInstance.getInstance().sendBytesDataBLE(rowDatalist);
            PrinterInstance.getInstance().sendBytesData(ORDER_END_CMD);//----->if print a page,need ORDER_END_CMD

        } catch (IOException e) {
        }finally{
            try {
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes a compressBitmap copy the same way but sends nothing. It renders the encoded rows
     * back with dataToBmp for a preview and leaves the caller's bitmap unrecycled. Returns null if
     * an IOException is caught first.
     */
    public static Bitmap printT20LabelTest(Bitmap bitmap,int labelWidth,int labelHeight,int num,int x)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //从窗口得到位图数据
        Bitmap bitmapbmp = null;
        ArrayList<byte[]> rowDatalist = new ArrayList<>();
        try {
            //压缩位图
            Bitmap bmpsum = compressBitmap(bitmap,labelWidth,labelHeight);
            int fw = bmpsum.getWidth()/8;
            int bh = bmpsum.getHeight();
            boolean detectSpace = true;
            int space = 0,spaceEnd=0,spaceStartIndex=0,spaceNum = 0;
            for (int index = 0; index < bh;index++) {
                byte[] tempByteArr = bitmapRowToBytesArrayNoPressed(bmpsum, index);
                if(tempByteArr.length == 2 && tempByteArr[0] == 0x15)
                {
                    if(detectSpace) {
                        ++space;
                        spaceStartIndex = index;
                    }else{
                        ++spaceNum;
                    }
                }else{
                    if(spaceNum > 0) {
                        for (int j = 0; j < spaceNum; j++) {
                            baos.write(ORDER_ONE_LINE);
                            rowDatalist.add(ORDER_ONE_LINE);
                        }
                        spaceNum = 0;
                    }
                    detectSpace = false;
                    baos.write(tempByteArr);
                    rowDatalist.add(tempByteArr);
                }

            }
            // Only counts trailing blank rows; unlike printT20Label, nothing is written for them.
            for (int index = bh-1; index > spaceStartIndex;index--) {
                byte[] tempByteArr = bitmapRowToBytesArrayNoPressed(bmpsum, index);
                if(tempByteArr.length == 2 && tempByteArr[0] == 0x15)
                {
                    ++spaceEnd;
                }else{
                    break;
                }
            }

            // Leading and trailing blank rows are both excluded, so the 10-row example above gives
            // 10 - 2 - 4 = 4.
            int nl = bh-space-spaceEnd;

            int nL = nl % 256;	//行数低8位
            int nH = nl / 256;	//行数高8位

            int sL = space % 256;
            int sH = space / 256;

            byte[] D1D2D3D4 = baos.toByteArray();
            int D1D2D3D4len = D1D2D3D4.length;
            int D1 = (D1D2D3D4len) & 0xFF;
            int D2 = (D1D2D3D4len >> 8) & 0xFF;
            int D3 = (D1D2D3D4len >> 16) & 0xFF;
            int D4 = (D1D2D3D4len >> 24) & 0xFF;

            bitmapbmp = dataToBmp(rowDatalist,bmpsum.getWidth(),bmpsum.getHeight(),space);

        } catch (IOException e) {
        }finally{
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return  bitmapbmp;
    }
    /**
     * Fills a white RGB_565 bitmap, then sets one black pixel per set bit of each data record,
     * with bit 7 leftmost. List entry index lands on row space + index, so blank-line entries
     * still move later rows down while drawing nothing. Byte 1 of a record is the number of data
     * bytes after the two-byte prefix.
     */
    private static Bitmap dataToBmp(ArrayList<byte[]> dlist,int w,int h,int space){
        Bitmap bmp = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);//新创建一个位图
        Canvas canvas = new Canvas(bmp);//把刚才创建的位图做为canvas的画板
        Paint p = new Paint();

        p.setColor(Color.WHITE);//设置画笔颜色
        canvas.drawRect(0,0,bmp.getWidth(),bmp.getHeight(), p);//画矩形

        for (int index = 0; index < dlist.size();index++) {
            byte[] tempByteArr = dlist.get(index);
            if (!(tempByteArr.length == 2 && tempByteArr[0] == 0x15)) {
                int dataSize = tempByteArr[1];
                for (int j = 0; j < dataSize;j++){
                    byte temp = tempByteArr[j+2];
                    for (int i = 0; i < 8;i++){
                        byte temp1 = (byte) (1<<(7-i));
                        if ((temp1&temp)!=0){
                            bmp.setPixel(j*8+i,space+index,Color.BLACK);
                        }
                    }
                }

            }
        }
        return bmp;
    }

    /**
     * Scales bmpsrc to labelWidth by labelHeight units of 8 pixels and encodes it like
     * printT20Label, but drops trailing blank rows from both the data and the line count. x and y
     * become L1 and L2. The rows go out as one joined array, and only the scaled copy is recycled,
     * so the caller keeps bmpsrc.
     */
    public static void printLabel(Bitmap bmpsrc,int labelWidth,int labelHeight,int x,int y){
        Bitmap bmpssrc = compressBitmap(bmpsrc,labelWidth,labelHeight);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //从窗口得到位图数据
        ArrayList<byte[]> rowDatalist = new ArrayList<>();
        try {
            int fw = bmpssrc.getWidth()/8;
            int bh = bmpssrc.getHeight();
            boolean detectSpace = true;
            int space = 0,spaceEnd=0,spaceStartIndex=0,spaceNum = 0;
            for (int index = 0; index < bh;index++) {
                byte[] tempByteArr = bitmapRowToBytesArrayNoPressed(bmpssrc, index);
                if(tempByteArr.length == 2 && tempByteArr[0] == 0x15)
                {
                    if(detectSpace) {
                        ++space;
                        spaceStartIndex = index;
                    }else{
                        ++spaceNum;
                    }
                }else{
                    if(spaceNum > 0) {
                        for (int j = 0; j < spaceNum; j++) {
                            baos.write(ORDER_ONE_LINE);
                            rowDatalist.add(ORDER_ONE_LINE);
                        }
                        spaceNum = 0;
                    }
                    detectSpace = false;
                    baos.write(tempByteArr);
                    rowDatalist.add(tempByteArr);
                }

            }
            // Scans upward and stops at the first inked row or just above the last leading blank
            // row. The loop above never wrote these rows, so they only lower nl.
            for (int index = bh-1; index > spaceStartIndex;index--) {
                byte[] tempByteArr = bitmapRowToBytesArrayNoPressed(bmpssrc, index);
                if(tempByteArr.length == 2 && tempByteArr[0] == 0x15)
                {
                    ++spaceEnd;
                }else{
                    break;
                }
            }

            int nl = bh-space-spaceEnd;
            int nL = nl % 256;	//行数低8位
            int nH = nl / 256;	//行数高8位

            int sL = space % 256;
            int sH = space / 256;

            byte[] D1D2D3D4 = baos.toByteArray();
            int D1D2D3D4len = D1D2D3D4.length;
            int D1 = (D1D2D3D4len) & 0xFF;
            int D2 = (D1D2D3D4len >> 8) & 0xFF;
            int D3 = (D1D2D3D4len >> 16) & 0xFF;
            int D4 = (D1D2D3D4len >> 24) & 0xFF;

            PrinterInstance.getInstance().sendBytesData(initPrintOrder(nL, nH, sL, sH, fw, 0, x,y,D1,D2,D3,D4));
            PrinterInstance.getInstance().sendBytesData(baos.toByteArray());
            PrinterInstance.getInstance().sendBytesData(ORDER_END_CMD);
        } catch (IOException e) {
        }finally{
            try {
                if(bmpssrc != null && !bmpssrc.isRecycled()){
                    bmpssrc.recycle();
                }
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stretches the whole source to exactly labelwidth*8 by labelHeight*8 pixels, ignoring aspect
     * ratio. A 48 by 30 label gives 384 by 240 pixels, whose rows pack into 48 bytes. The result
     * is a new ARGB_8888 bitmap.
     */
    public static Bitmap compressBitmap(Bitmap bmp,int labelwidth,int labelHeight){

        int realWidth = labelwidth*8;
        int realHeight = labelHeight*8;

        Bitmap bitmap = Bitmap.createBitmap(realWidth,realHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
        Rect dst = new Rect(0,0,realWidth,realHeight);
        canvas.drawBitmap(bmp,src,dst,new Paint());
        return bitmap;
    }

    // Sends the line command once per row of the requested height
    public static void drawVerticalLine(int x1,int x2,int y)
    {
        // A negative y also sends nothing, since the loop never runs. The swap below ensures x1
        // never exceeds x2.
        if(x1 == x2 || y == 0) {
            return;
        }
        if(x1 > x2) {
            int x = x2;
            x2 = x1;
            x1 = x;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The command layout is 0x1B 0x27, the bytes 1 and 0, x1 and x2 each low byte first, then
        // 0x0D. For example, x1 300 is written as 44, 1.
        baos.write(0x1b);
        baos.write(0x27);
        baos.write(1);
        baos.write(0);

        int X1L = x1 % 256;
        int X1H = x1 / 256;
        baos.write(X1L);
        baos.write(X1H);

        int X2L = x2 % 256;
        int X2H = x2 / 256;
        baos.write(X2L);
        baos.write(X2H);

        baos.write(0x0d);
        for(int i=0; i<y; i++){
            PrinterInstance.getInstance().sendBytesData(baos.toByteArray());
        }
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {}
    }

    /**
     * After sending, performs one read into a 10-byte buffer; the reply and its length are
     * discarded.
     */
    public static void powerOff() {
        byte[] powerOff = new byte[]{};
        PrinterInstance.getInstance().sendBytesData(powerOff);

        byte[] ret = new byte[10];
        PrinterInstance.getInstance().readBytes(ret);
    }

    /**
     * Sends 0x1C 0x50 and downMode as one byte, and reads no reply.
     */
    public static void onPrintDownPrinter(int downMode) {
        byte[] info = new byte[]{0x1C,0x50,(byte)downMode};
        PrinterInstance.getInstance().sendBytesData(info);
    }
    //==========================================================================
    public static void onDownImgIntoPrinter(Bitmap bmp,int cmdIndex){
        // Sends a single array of 7 header bytes plus fw*h image bytes. The header is 0x1B 0xFE,
        // cmdIndex as one byte, then width in bytes and height, each low byte first. Pixels are
        // packed like pixelToByteArray, so a width not divisible by 8 loses its last pixels: 20
        // pixels wide stores 2 bytes per row.
        int m = cmdIndex;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int fw = bmp.getWidth() / 8;//fw = width /8
        int size = fw * h ;
        byte[] dataArr = new byte[size+7];
        dataArr[0] = 0x1b;//ESC
        dataArr[1] = (byte)0xFE;
        dataArr[2] = (byte)m;
        dataArr[3] = (byte) (fw % 256);		//宽度字节数低8位
        dataArr[4] = (byte) (fw / 256);		//宽度字节数高8位
        dataArr[5] = (byte) (h % 256);	//行数低8位
        dataArr[6] = (byte) (h / 256);	//行数高8位
        int indexSum = 0;
        int index = 7;
        for (int i = 0; i < h; i++) {
            indexSum = 0;
            for (int j = 0; j < w; j++) {
                int curPixel = bmp.getPixel(j, i);
                int gray = toGray(curPixel);
                if (gray <= Utils.g_threshHold){
                    indexSum |= (1 << (7 - j % 8));
                }
                if ((j + 1) % 8 == 0) {
                    dataArr[index++] = (byte) indexSum;
                    indexSum = 0;
                }
            }
        }
        PrinterInstance.getInstance().sendBytesData(dataArr);
    }
    //========================================================================
    public static byte[] initPrintOrder(int nL,int nH, int sL,int sH, int fw,int m, int L1, int L2,int D1,int D2,int D3,int D4) {
        // Lays out the header as 0x17, line count, leading blank rows, width in bytes, m, L1, L2
        // and the four length bytes. Each argument is cast to byte, so only values 0–255 survive
        // intact.
        return new byte[]{0x17,(byte)nL,(byte)nH, (byte)sL,(byte)sH,(byte)fw,(byte)m,
                (byte)L1,(byte)L2,(byte)D1,(byte)D2,(byte)D3,(byte)D4};//指令发送格式
    }

    /**
     * Packs one row, then trims trailing zero bytes. An all-white row returns the shared
     * ORDER_ONE_LINE array, which callers must not modify. Any other row returns 0x16, the kept
     * byte count and the kept bytes, so row bytes 00 F0 00 00 give 16 02 00 F0. Leading zero bytes
     * are kept because preSpaceCount is 0.
     */
    public static byte[] bitmapRowToBytesArrayNoPressed(Bitmap bmp,int index) {
        int useRowWith = bmp.getWidth();
        int byteSum = useRowWith/8;
        byte[] rowArr = new byte[byteSum];
        pixelToByteArray(useRowWith, bmp, index, rowArr);
        int count;
        // find the last non-empty byte of the row
        for (count = rowArr.length-1; count >= 0 && rowArr[count] == 0; count--) {}
        if(count < 0){
            return ORDER_ONE_LINE;
        } else{
            int preSpaceCount = 0;
            int subTotal = preSpaceCount + count + 1;
            int pos = 0;
            byte[] rowsArr= new byte[count + 2 + 1];
            rowsArr[pos++] = 0x16;
            rowsArr[pos++] = (byte)subTotal;
            for (int i = 0; i < preSpaceCount; i++) {
                rowsArr[pos++] = 0x00;
            }
            for (int i = 0; i <= count; i++) {
                rowsArr[pos++] = rowArr[i];
            }
            return  rowsArr;
        }
    }
    /**
     * Sets a pixel's bit when its gray is at or below Utils.g_threshHold, with bit 7 for the
     * leftmost of each eight. A byte is stored only after its eighth pixel, so a partial last
     * group is dropped and rowArr needs width/8 entries.
     */
    private static void pixelToByteArray(int useRowWith, Bitmap bmp, int index, byte[] rowArr) {
        int indexSum = 0;
        int index2 = 0;
        for (int x = 0; x < useRowWith; x++) {
            int curPixel = bmp.getPixel(x, index);
            int gray = toGray(curPixel);
            if (gray <= Utils.g_threshHold){
                indexSum |= (1 << (7 - x % 8));
            }
            if ((x + 1) % 8 == 0) {
                rowArr[index2++] = (byte) indexSum;
                indexSum = 0;
            }
        }
    }

    /**
     * Any alpha other than 0, even a nearly transparent one, is ignored here, and only the color
     * channels decide the gray value.
     */
    public static int toGray(int curPixel) {
        int alpha = Color.alpha(curPixel) ;
        int gray = 0;

        // fully transparent pixels count as white
        if (alpha==0){
            gray = 255;
        }
        else{
            gray =  toGray(Color.red(curPixel),Color.green(curPixel),Color.blue(curPixel));
        }

        return gray;
    }

    /**
     * Uses 16-bit fixed point with weights summing to 65536, so white maps to 255 and pure red to
     * 255*19661 >> 16 = 76. The shift applies to the whole sum because + binds tighter than >>.
     */
    public static int toGray(int red, int green, int blue) {

        return (red*19661 + green*38666 + blue*7209 >> 16) & 0xFF ;
    }
}
