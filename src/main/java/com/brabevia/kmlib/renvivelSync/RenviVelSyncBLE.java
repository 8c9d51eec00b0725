/*
 * Turns an Android Bitmap into a monochrome label print stream and writes it to the shared
 * PrinterBLE instance. Each bitmap row is thresholded to 1-bit pixels packed eight per byte, then
 * encoded as a run-length row command or a one-line skip command. doBLEprintBitmap gathers these
 * rows, sends a header from initPrintOrder carrying the row count, leading blank rows and total
 * data length, then sends the rows batched into packets of at most PrinterBLE.BLEPCKSIZE bytes,
 * then the end command. dotestBLEPrint sends a fixed row pattern in the same header, rows, end
 * order. A static timestamp shared by startClock and clock times these steps for the log.
 */
package com.brabevia.kmlib.renvivelSync;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RenviVelSyncBLE {


    public static final int MAX_WIDTH = 48;
    /**
     * A pixel whose gray value is above this becomes a white 0 bit; a gray of exactly 0xc0 or
     * darker becomes a black 1 bit.
     */
    static int g_threshHold=0xc0;//黑白分界值
    public static final byte[] ORDER_QUERY_LEN = new byte[]{0x1D, 0x28, 0x48, 0x02, 0x00, 0x31, 0x30};  //查询打印机报警
    public static final byte[] ORDER_QUERY_BATTERY = new byte[]{0x1D, 0x28, 0x48, 0x02, 0x00, 0x32, 0x30}; //查询电池信息
    public static final byte[] ORDER_QUERY_CONNECT_TYPE = new byte[]{0x1D, 0x28, 0x48, 0x02, 0x00, 0x33, 0x30};   //查询连接方式
    public static final byte[] ORDER_ONE_LINE = new byte[]{0x15, 0x01}; //标签换行
    public static final byte[] ORDER_END_CMD = new byte[]{0x0C};  //结束命令
    /**
     * Time of the last startClock or clock call; clock measures against it and moves it forward,
     * so both print methods share and reset it.
     */
    static long tclock=System.currentTimeMillis();
    /**
     * 打印图片
     * @param bitmap 要打印的图片
     * @return 成功返回true，写入出错返回false
     */
    public static boolean doBLEprintBitmap(Bitmap bitmap) {
        // Sends the header, then compressed rows packed into BLE packets, then the end command.
        // Returns false when a write throws IOException; the error is also logged.
        PrinterBLE share=PrinterBLE.getInstance();
        // Passed to the header as L1 and L2: one copy, label number 1.
        int labelCount=1;
        int labelIndex=1;
        Clog.v("BLE打印，开始计时");
        startClock();
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            ArrayList<byte[]> rowDataList = new ArrayList<>();
            int fw=bitmap.getWidth() / 8;
            int bh=bitmap.getHeight();
            // spaceStart counts blank rows before the first inked row; they are never sent, only
            // reported in the header. spaceCount holds later blank rows until an inked row
            // follows, so blank rows at the bottom are dropped.
            int spaceStart=0;
            int spaceCount=0;
            boolean isHeadSpace=true;
            for (int i = 0; i <bh; i++) {
                byte[] rowData=bitmapRowToBytesArrayCompressed(bitmap, i);

                // Only ORDER_ONE_LINE is two bytes starting with 0x15; compressed rows start with
                // 0x18, so this test finds exactly the blank rows.
                if (rowData.length==2 && rowData[0]==0x15){
                    //空行
                    if (isHeadSpace)
                        spaceStart++;
                    else
                        spaceCount++;
                }else{
                    //有图行，输出压缩的行
                    //前面先输出跳行
                    while (spaceCount>0){
                        baos.write(ORDER_ONE_LINE);
                        rowDataList.add(ORDER_ONE_LINE);
                        spaceCount--;
                    }
                    isHeadSpace=false;
                    //输出rowdata
                    baos.write(rowData);
                    rowDataList.add(rowData);
                }
            }
            // The row count includes the skip-line commands inserted for gaps and is split into
            // low and high bytes, e.g. 300 rows gives nL=44, nH=1.
            int nline=rowDataList.size();
            final int nL = nline % 256;
            final int nH = nline / 256;
            int sL = spaceStart % 256;
            int sH = spaceStart / 256;
            byte[] data = baos.toByteArray();
            // Total length of all row commands, sent little-endian in four bytes, e.g. 1000 bytes
            // gives D1=0xE8, D2=0x03, D3=0, D4=0.
            final int D=data.length;
            int D1=D & 0x00ff;
            int D2=(D >> 8)& 0x00ff;
            int D3=(D >> 16)& 0x00ff;
            int D4=(D >> 24)& 0x00ff;
            if (labelIndex==0) labelIndex=1;
            Clog.v(clock()+":数据生成完毕，开始实际打印");
            int mm=0,kk=0;

            // fw is bitmap width / 8, the packed bytes per row; total label count m is passed as
            // 0.
            byte[] cmd=initPrintOrder(nL, nH, sL, sH, fw, 0, labelCount, labelIndex, D1, D2, D3, D4);
            share.write(cmd);
            mm+=cmd.length;
            kk++;
            int n = 0;
            Iterator<byte[]> rr=rowDataList.iterator();
            byte[] sendbf=new byte[]{};
            //按BLE包大小合并发送
            while(rr.hasNext()){
                cmd= rr.next();
                // Rows are never split: if this row would push the buffer past the packet limit,
                // the buffer is written and a new one starts with this row. For example, with a
                // limit of 20, a buffered 15 bytes and a 9-byte row, 15 bytes are sent and 9 stay
                // buffered.
                if (sendbf.length + cmd.length>PrinterBLE.BLEPCKSIZE){
                    share.write(sendbf);
                    mm+=sendbf.length;
                    kk++;
                    byte[] newbf=new byte[cmd.length];
                    System.arraycopy(cmd,0,newbf,0,cmd.length);
                    sendbf=newbf;
                } else{
                    byte[] newbf=new byte[sendbf.length + cmd.length];
                    System.arraycopy(sendbf,0,newbf,0,sendbf.length);
                    System.arraycopy(cmd,0,newbf,sendbf.length,cmd.length);
                    sendbf=newbf;
                }
                n++;
            }
            // The last partly filled buffer still has to be sent before the end command, or the
            // final rows would be lost.
            share.write(sendbf);
            kk++;
            mm+=sendbf.length;
            cmd = ORDER_END_CMD;
            share.write(cmd);
            kk++;
            mm+=cmd.length;
            Clog.v(clock()+":总计：命令数="+n+"，包数="+kk+"，总字节数="+String.valueOf(mm));
        } catch (IOException e) {
            Clog.v("错误" + e.getMessage());
            return (false);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (true);
    }

    /**
     * 初始化命令
     *
     * @param L_nL LL:标签长度（行数）低字节
     * @param L_nH LL:标签长度（行数）高字节
     * @param sL   前导空行数低字节
     * @param sH   前导空行数高字节
     * @param fw   Fw：标签纸宽度
     * @param m    M：总标签数量
     * @param L1   L1：标签份数
     * @param L2   L2：标签序号
     * @param D1   数据长度第1字节
     * @param D2   数据长度第2字节
     * @param D3   数据长度第3字节
     * @param D4   数据长度第4字节
     * @return 命令字节
     */
    public static byte[] initPrintOrder(int L_nL, int L_nH, int sL, int sH, int fw, int m, int L1, int L2, int D1, int D2, int D3, int D4) {
        // 13-byte command, 23 followed by the twelve arguments; each cast keeps only the low 8
        // bits, so callers must split wider values into bytes first.
        final byte[] printCmd = new byte[]{23, (byte) L_nL, (byte) L_nH, (byte) sL, (byte) sH, (byte) fw, (byte) m
                , (byte) L1, (byte) L2, (byte) D1, (byte) D2, (byte) D3
                , (byte) D4};
        return printCmd;
    }

    /**
     * Encodes one row uncompressed as 0x16, a byte count, then the packed bytes.
     */
    public static byte[] bitmapRowToBytesArrayNoPressed(Bitmap bitmap, int row) {
        int cw = bitmap.getWidth();
        int mMaxOneLabelLen = cw;
        byte[] arr = new byte[mMaxOneLabelLen / 8];
        int useRowWith = cw;
        pixelToByteArray(useRowWith, bitmap, row, arr);
        byte outCMD[] = null;
        int maxv = arr.length-1;
        //去掉末尾的0
        for (;maxv >=0;maxv--) {
            if (arr[maxv] != (byte) 0x00)
                break;
        }
        // An all-white row is sent as a one-line skip instead of data.
        if (maxv<0){
            outCMD = ORDER_ONE_LINE;
        }else {
            int useLen = maxv+1;
            int pos = 0;
            int cmdLen = useLen + 1 + 1;
            outCMD = new byte[cmdLen];
            outCMD[pos++] = 0x16;
            outCMD[pos++] = (byte) (0 + maxv + 1);
            for (int i = 0; i < 0; i++) {
                outCMD[pos++] = 0x00;
            }
            for (int i = 0; i <= maxv; i++) {
                outCMD[pos++] = arr[i];
            }
        }
        return outCMD;
    }


    /**
     * Encodes one row as 0x18, a series of run or literal groups covering every packed byte, and a
     * closing 0x00, or as ORDER_ONE_LINE if the row is all white. Example:
     * {0x00,0x00,0x00,0xFF,0xFF,0x0F,0x00} gives runs (3 of 0x00),(2 of 0xFF),(1 of 0x0F),(1 of
     * 0x00) and the output 18 83 00 04 FF FF 0F 00 00.
     */
    public static byte[] bitmapRowToBytesArrayCompressed(Bitmap bitmap, int row) {
        int cw = bitmap.getWidth();
        int mMaxOneLabelLen = cw;
        byte[] arr = new byte[mMaxOneLabelLen / 8];
        int useRowWith = cw;
        pixelToByteArray(useRowWith, bitmap, row, arr);
        byte outCMD[] = null;
        int maxv = arr.length-1;
        //去掉末尾的0
        for (;maxv >=0;maxv--) {
            if (arr[maxv] != (byte) 0x00)
                break;
        }
        if (maxv<0){
            outCMD = ORDER_ONE_LINE;
        }else {
            int useLen = arr.length;
            int pos = 0;
            // pos ends at the first non-zero byte, which exists because the row is not all white.
            for (int i = 0; i < useLen; i++) {
                if (arr[i] != 0) {
                    break;
                }
                pos++;
            }
            List<RepeatCount> rlist = new ArrayList<>();
            if (pos + 0 > 0) {
                RepeatCount rr1 = new RepeatCount();
                rr1.count = pos + 0;
                rr1.value = 0x00;
                rlist.add(rr1);
            }
            // rpos1 marks the start of the current run; a new run begins each time a byte differs
            // from that start byte. Trailing zeros are not trimmed here, so they end up as the
            // final run.
            int rpos1 = pos;
            pos++;
            for (; pos < useLen; pos++) {
                if (arr[rpos1] != arr[pos]) {
                    RepeatCount rp = new RepeatCount();
                    rp.value = arr[rpos1];
                    rp.count = pos - rpos1;
                    rlist.add(rp);
                    rpos1 = pos;
                }
            }
            // Closes the last run, which the loop never records because no differing byte follows
            // it.
            RepeatCount rp = new RepeatCount();
            rp.value = arr[rpos1];
            rp.count = pos - rpos1;
            rlist.add(rp);
            List<Byte> list = new ArrayList<>();
            int count = 0;
            list.add((byte) 0x18);
            for (int i = 0; i < rlist.size(); ) {
                int singlecount = 0;
                count = rlist.get(i).count;
                // A run longer than two bytes is written as its count with the high bit set, then
                // the repeated value.
                if (count > 2) {
                    //连续数据，标记使用
                    count = count | 0x80;
                    list.add((byte) count);
                    list.add(rlist.get(i).value);
                    i++;
                } else {
                    //合并相邻的短序列，逐字节输出
                    if (count == 2)
                        singlecount++;
                    int lastOne = i;
                    // Gathers every following run of one or two bytes into one literal group.
                    for (lastOne++; lastOne < rlist.size() && rlist.get(lastOne).count <= 2; lastOne++) {
                        if (rlist.get(lastOne).count == 2)
                            singlecount++;
                    }
                    // Counts of 1 and 2 add up to the group size plus the number of two-byte runs,
                    // so this byte is the exact number of raw bytes that follow.
                    list.add((byte) (lastOne - i + singlecount));
                    for (int j = i; j < lastOne; j++)
                        for (int k = 0; k < rlist.get(j).count; k++) {
                            list.add(rlist.get(j).value);
                        }
                    i = lastOne;
                }
            }
            list.add((byte) 0x00);
            outCMD = new byte[list.size()];
            for (int i = 0; i < list.size(); i++) {
                outCMD[i] = list.get(i);
            }
        }
        return outCMD;
    }

    /**
     * Packs pixels most significant bit first, so pixels 0 and 7 black in a group of eight give
     * 0x81.
     */
    private static void pixelToByteArray(int useRowWith, Bitmap bitmap, int row, byte[] arr) {
        int s = 0;
        int dd = 0;
        int b = 0;
        for (int j = 0; j < useRowWith; j++) {
            int pixel = bitmap.getPixel(j, row);
            int grey = toGray(pixel);
            b = grey > g_threshHold ? 0 : 1;
            //白色为0
            dd |= b << (7 - j % 8);
            // A byte is stored only after a full group of eight pixels, so pixels past the last
            // multiple of 8 in the width are never stored.
            if ((j + 1) % 8 == 0) {
                arr[s++] = (byte) dd;
                dd = 0;
            }
        }
    }

    /**
     * Sends 100 copies of one fixed uncompressed row, using the same header and end command as
     * doBLEprintBitmap but one write per row with no packet batching.
     */
    public static boolean dotestBLEPrint() {

        PrinterBLE share=PrinterBLE.getInstance();
        int labelCount=1;
        int labelIndex=1;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            ArrayList<byte[]> rowDataList = new ArrayList<>();
            // Fixed bytes per row sent in the header as Fw.
            int fw=168;
            int bh=100;
            int spaceStart=0;
            Clog.v("开始计时：宽度="+fw+",高度="+bh);
            startClock();
            for (int i = 0; i <bh; i++) {
                byte[] rowData=new byte[]{0x16, (byte)0xa8,
                        0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x2f, 0x00, 0x3f, 0x00, 0x4f, 0x00, 0x5f, 0x00,
                        0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x2f, 0x00, 0x3f, 0x00, 0x4f, 0x00, 0x5f, 0x00,
                        0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x2f, 0x00, 0x3f, 0x00, 0x4f, 0x00, 0x5f, 0x00,
                        0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x2f, 0x00, 0x3f, 0x00, 0x4f, 0x00, 0x5f, 0x00,
                        0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x2f, 0x00, 0x3f, 0x00, 0x4f, 0x00, 0x5f, 0x00,
                        0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x1f, 0x00, 0x2f, 0x00, 0x3f, 0x00, 0x4f, 0x00, 0x5f, 0x00};
                baos.write(rowData);
                rowDataList.add(rowData);

            }
            int nline=rowDataList.size();
            final int nL = nline % 256;
            final int nH = nline / 256;
            int sL = spaceStart % 256;
            int sH = spaceStart / 256;
            byte[] data = baos.toByteArray();
            final int D=data.length;
            int D1=D & 0x00ff;
            int D2=(D >> 8)& 0x00ff;
            int D3=(D >> 16)& 0x00ff;
            int D4=(D >> 24)& 0x00ff;
            if (labelIndex==0) labelIndex=1;
            Clog.v(clock()+":打印页头信息");
            long startt=System.currentTimeMillis();
            int mm=0;
            byte[] cmd=initPrintOrder(nL, nH, sL, sH, fw, 0, labelCount, labelIndex, D1, D2, D3, D4);
            share.write(cmd);
            // Waits 10 ms after the header before the first row.
            KMTask.Sleep(10L);
            int n = 0;
            Iterator<byte[]> rr=rowDataList.iterator();
            while(rr.hasNext()){
                if (n % 10==0){
                    Clog.v("送第"+String.valueOf(n)+"行");
                }
                cmd= rr.next();
                share.write(cmd);
                mm+=cmd.length;
                n++;
            }
            long endt=System.currentTimeMillis();
            Clog.v(clock()+":总计送行数："+n+"字节数="+String.valueOf(mm)+"- 总时间:"+String.valueOf(endt-startt));
            cmd = ORDER_END_CMD;
            share.write(cmd);

        } catch (IOException e) {
            // On a write failure the remaining rows and the end command are skipped.
            Clog.v("错误" + e.getMessage());
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns true whether or not a write threw.
        return (true);
    }





    /**
     * A fully transparent pixel counts as white, so it always prints as a 0 bit whatever its
     * stored RGB.
     */
    public static int toGray(int color) {
        int A = Color.alpha(color);
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        if (A == 0) {
            // 透明像素按白色处理
            R = 255;
            G = 255;
            B = 255;
        }
        return (toGray(R, G, B));
    }

    public static int toGray(int r, int g, int b) {
        // The weights add up to 65536, so the shift by 16 yields a 0..255 weighted average: white
        // stays 255, and pure red gives 255*19661 >> 16 = 76, which is black under the 0xc0
        // threshold.
        return (r * 19661 + 38666 * g + 7209 * b >> 16) & 0xff;
    }


    private static void startClock(){
        tclock=System.currentTimeMillis();
    }

    /**
     * Returns the milliseconds since the previous startClock or clock call and restarts the
     * measurement from now.
     */
    private static  int clock(){
        long pclock=tclock;
        tclock=System.currentTimeMillis();
        int t=(int)(tclock-pclock);
        return(t);
    }
}
