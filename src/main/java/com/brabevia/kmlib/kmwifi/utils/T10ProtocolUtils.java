/*
 * Turns bitmaps and settings into command frames for a printer protocol, each built as 0xAA, an
 * opcode, a length, parameter bytes and a one-byte checksum. The hex-string path runs
 * bitmapParseStringArray, then compressSpace to trim blank bytes at each row's edges, then
 * compressRepeat to merge identical neighbouring rows, with dealPrintData and createOrder building
 * each frame. The byte path encodes one row at a time through bitmapRowToByteArray and printData,
 * with cmdOrder giving fixed or one-value frames. Both paths pack 8 pixels per byte and read the
 * mutable static MAX_WIDTH when they run.
 */
package com.brabevia.kmlib.kmwifi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class T10ProtocolUtils {
    /**
     * Public, static and not final, so any caller can change it; both bitmap paths read it at call
     * time to pad or clip rows, counted in bytes of 8 pixels.
     */
    public static int MAX_WIDTH = 48;
    /**
     * Each opcode below is written as the second byte of a frame, right after 0xAA.
     */
    public static int CMD_PRINT_START = 0x20;
    public static int CMD_PRINT_DATA = 0x21;
    public static int CMD_PRINT_LINE = 0x22;
    public static int CMD_PRINT_WIDTH = 0x27;
    public static int CMD_PRINT_END = 0x28;
    public static int CMD_PRINT_GAP = 0x42;
    public static int CMD_PRINT_DENSITY = 0x43;
    public static int CMD_PRINT_SPEED = 0x44;
    public static int CMD_PRINT_QUALITY = 0x46;
    public static int CMD_PRINT_CHECK = 0x70;
    public static int CMD_PRINT_BUFFER_SIZE = 0x77;
    public static int CMD_PRINT_HEIGHT = 0x26;
    //打印机状态查询 0xAA,0x70,0x00,0x8F
    public static byte[] PRINT_STATE = new byte[]{(byte) 0xAA, (byte) 0x70, 0x00, (byte) 0x8F};
    //内存查询 0xAA,0x77,0x00,0x88
    public static byte[] BUFFER_SIZE_ORDER = new byte[]{(byte) 0xAA, (byte) 0x77, 0x00, (byte) 0x88};
    //空行指令 0xAA,0x22,0x01,0x01,0xDB
    public static byte[] PRINT_LINE = new byte[]{(byte) 0xAA, (byte) 0x22, 0x01, 0x01, (byte) 0xDB};
    //开始打印 0xAA,0x20,0x00,0xDF
    public static byte[] START_TAG = new byte[]{(byte) 0xAA, (byte) 0x20, 0x00, (byte) 0xDF};
    //结束打印 0xAA,0x28,0x00,0xD7
    public static byte[] END_TAG = new byte[]{(byte) 0xAA, (byte) 0x28, 0x00, (byte) 0xD7};
    //根据操作码生成十六进制指令字符串
    public static String createOrder(int option, String parma) {
        String order = null;

        // Fixed frame; its checksum is 0x27 + 0x01 + 0x30 = 0x58, and 0x58 xor 0xFF gives the
        // trailing 0xA7.
        if (option == CMD_PRINT_WIDTH) {
            order = "AA270130A7";
        }
        else if (option == CMD_PRINT_START) {
            order = createStartTag();
        }
        else if (option == CMD_PRINT_END) {
            order = createEndTag();
        }

        else if (option == CMD_PRINT_DATA || option == CMD_PRINT_LINE) {
            // A null parameter throws for either opcode, so the length read below never sees null.
            if (parma == null) {
                if (option==CMD_PRINT_DATA){
                    throw new RuntimeException("设置打印数据的时候不能为空");
                }
                if (option==CMD_PRINT_LINE){
                    throw new RuntimeException("设置打印空行的时候不能为空");
                }
            }
            // The parameter is hex text, two characters per byte, so datalen is the byte count.
            int datalen = parma.length() / 2;
            //计算CRC
            String crc = calcCRC(option, datalen, parma);
            //拼装数据，长度超过192时每192用C0表示
            StringBuffer lenBuffer = new StringBuffer();
            // Example: 200 bytes gives "C0" then "08"; exactly 192 gives the single byte "C0",
            // because the loop only runs while more than 192 remain.
            int remain = datalen;
            while (remain > 192) {
                lenBuffer.append(String.format("C0"));
                remain -= 192;
            }
            lenBuffer.append(String.format("%02X", remain));
            // Example: parameter "04" gives length 1 and checksum (0x22 + 1 + 4) xor 0xFF = 0xD8,
            // so a line command becomes "AA220104D8".
            order = String.format("AA%02X%s%s%s", option, lenBuffer.toString(), parma, crc);
        }

        else if (option == CMD_PRINT_QUALITY || option == CMD_PRINT_SPEED || option == CMD_PRINT_DENSITY||option==CMD_PRINT_GAP) {
            if (parma == null) {
                if (option==CMD_PRINT_GAP){
                    throw new RuntimeException("设置纸张间隙的时候不能为空");
                }
                if (option==CMD_PRINT_QUALITY){
                    throw new RuntimeException("设置纸张质量的时候不能为空");
                }
                if (option==CMD_PRINT_SPEED){
                    throw new RuntimeException("设置纸张速度的时候不能为空");
                }
                if (option==CMD_PRINT_DENSITY){
                    throw new RuntimeException("设置纸张浓度的时候不能为空");
                }
            }
            // Settings frames write datalen as one byte with no C0 split.
            int datalen = parma.length() / 2;
            //计算crc
            String crc = calcCRC(option, datalen, parma);

            order = String.format("AA%02X%02X%s%s", option, datalen, parma, crc);
        }
        else {
            // Any other opcode throws, including the check, buffer-size and height opcodes, which
            // are built elsewhere.
            throw new RuntimeException("没有发现当前操作码");
        }
        return order;
    }
    //得到开始位置命令
    private static String createStartTag() {

        String order = "AA2000DF";

        return order;
    }
    //得到结束位置的命名
    private static String createEndTag() {
        String order = "AA2800D7";

        return order;
    }

    //设置打印指令高度
    private static String createHeightTag(int height) {

        String order = null;

        // Below 256 the height fits one byte after the length 0x01.
        if (height < 256) {
            String tag = String.format("%02X", height);
            order = "AA2601" + tag + calcCRC(CMD_PRINT_HEIGHT, 1, tag);
        } else {
            // Example: height 300 (0x12C) gives high 0xC1 and low 0x2C, and checksum (0x26 + 2 +
            // 0xC1 + 0x2C) = 0x115, xor 0xFF, masked, is 0xEA.
            int high = 0xC0 | (height >> 8);
            int low = height & 0xFF;
            String tag = String.format("%02X%02X", high, low);
            order = "AA2602" + tag + calcCRC(CMD_PRINT_HEIGHT, 2, tag);
        }
        Log.i(T10ProtocolUtils.class.getSimpleName(), "高度为：" + height + " 指令为：" + order);
        return order;
    }

    //计算指令的校验码
    private static String calcCRC(int option, int len, String param) {
        int crc = 0;
        char[] chars = param.toCharArray();

        // The sum starts with the opcode and the length, then adds every parameter byte.
        crc = option + len;

        int offset = 0;
        // With an odd character count the first character is read as a decimal digit and the rest
        // as hex pairs.
        if (chars.length % 2 == 1) {
            crc += Integer.valueOf("" + chars[0]);
            offset = 1;
        }

        for (int i = offset; i < chars.length; i += 2) {

            int data = Integer.valueOf("" + chars[i] + chars[i + 1], 16);

            crc += data;
        }

        // Xor then mask equals 0xFF minus the sum's low byte; for example, a sum of 0x24 gives
        // 0xDB, the last byte of PRINT_LINE.
        crc = crc ^ 0xFF;

        crc = crc & 0xFF;

        return String.format("%02X", crc);
    }



    public static String[] bitmapParseStringArray(Bitmap bitmap) {
        List<String> list = new ArrayList<String>();

        // Each row becomes a hex string of two characters per 8 pixels; pixels past the last full
        // group of 8 are never written, since a byte is only appended when (j + 1) is a multiple
        // of 8.
        for (int i = 0; i < bitmap.getHeight(); i++) {

            //stringBuffer负责在读取每行像素的转二进制指令
            StringBuilder stringBuilder = new StringBuilder();
            //数目负责像素点多少
            int count = 0;
            //每个字节读取8个像素
            for (int j = 0; j < bitmap.getWidth(); j++) {
                //得到这行上面j之上的像素值
                int colors[] = new int[3];
                int pixel = bitmap.getPixel(j, i);
                colors[0] = Color.red(pixel);
                colors[1] = Color.green(pixel);
                colors[2] = Color.blue(pixel);

                //灰度不大于192就该填写1
                int gray = toGray(colors[0], colors[1], colors[2]);
                // The leftmost pixel of each group lands in the top bit, and a gray value of 192
                // or less sets a dot.
                if (gray <= 192) count = count | (1 << (7 - j % 8));

                //八个后就保存这个二进制
                if ((j + 1) % 8 == 0) {
                    stringBuilder.append(String.format("%02X", count));
                    //重新存储数值
                    count = 0;
                }
            }

            list.add(stringBuilder.toString());
        }
        //回收位图
        if (!bitmap.isRecycled()) bitmap.recycle();

        //如果不够48个的需要填充到48个
        int max = MAX_WIDTH > bitmap.getWidth() / 8 ? MAX_WIDTH : bitmap.getWidth() / 8;
        int len = max - bitmap.getWidth() / 8;

        return compressSpace(list, len, bitmap.getHeight());
    }


    /**
     * Each row string becomes "spaceLine" or a leading-offset byte followed by the row with its
     * leading and trailing zero bytes cut off; the result goes to compressRepeat.
     */
    private static String[] compressSpace(List<String> commands, int len, int height) {
        List<String> list = new ArrayList<>();

        for (int i = 0; i < commands.size(); i++) {
            char[] chars = commands.get(i).toCharArray();
            int front = 0, tail = 0;
            for (int j = 0; j < chars.length; j++) {
                // Counts leading zero hex characters, not bytes, so odd counts are rounded below.
                if (chars[j] == '0') front++;
                else break;
            }
            //这是一个空行
            if (front == chars.length) {
                // Marker that compressRepeat turns into a blank-line frame.
                list.add("spaceLine");
            }
            //不是空行
            else {
                // The scan stops before front, so the trailing run never overlaps the leading one.
                for (int j = chars.length - 1; j > front; j--) {
                    if (chars[j] == '0') tail++;
                    else break;
                }
                //接下来取一头一尾
                if (front % 2 == 1) front -= 1;
                if ((chars.length - tail) % 2 == 1) tail -= 1;

                String order = new String(chars, front, chars.length - tail - front);

                // From here front counts whole bytes.
                front = front / 2;

                // Example: row "0000A0FF00" with len 8 keeps "A0FF", and front 2 plus 8 gives the
                // prefix "0A", so "0AA0FF"; a sum past 192 is written as C0 plus the excess.
                if (front + len > 192) {
                    order = String.format("C0%02X%s", front + len - 192, order);
                } else {
                    order = String.format("%02X%s", front + len, order);
                }
                list.add(order);
            }

        }
        String[] array = compressRepeat(list, height);
        return array;
    }


    /**
     * The output is always a start frame and a height frame, then one frame per run of equal rows,
     * then an end frame.
     */
    private static String[] compressRepeat(List<String> array, int height) {
        List<String> list = new ArrayList<>();
        //初始信号
        list.add(createStartTag());
        //高度信号
        list.add(createHeightTag(height));

        for (int i = 0; i < array.size(); ) {

            // Equal strings mean equal trimmed rows, or neighbouring blank rows, so each run
            // becomes one frame.
            int count = findCount(array, i);

            if (array.get(i).equals("spaceLine")) {
                list.add(dealPrintData(CMD_PRINT_LINE, count, null));
            } else {
                list.add(dealPrintData(CMD_PRINT_DATA, count, array.get(i)));
            }

            // Jumps past every row the run just merged.
            i += count;
        }

        list.add(createEndTag());

        String[] strings = new String[list.size()];
        strings = list.toArray(strings);
        return strings;

    }

    //查询重复的命令一致
    private static int findCount(List<String> array, int index) {
        // Starts at 1, so a row with no equal neighbour still counts once.
        int sum = 1;

        for (int i = index + 1; i < array.size(); i++) {
            if (array.get(index).equals(array.get(i))) {
                sum++;
            } else {
                break;
            }
        }
        return sum;
    }

    //在数据前加上重复次数后生成指令
    private static String dealPrintData(int option, int count, String data) {
        StringBuffer buffer = new StringBuffer();
        // The count is stored minus one: a single row writes "00", five blank rows write "04".
        count -= 1;
        if (count < 256) {
            buffer.append(String.format("%02X", count));
        } else {
            // Example: 300 rows store 299 (0x12B) as high 0xC1 and low 0x2B, so "C12B".
            int high = 0xC0 | (count >> 8);
            int low = count & 0xFF;
            buffer.append(String.format("%02X%02X", high, low));
        }
        // Data is null only for blank-line runs, which then carry just the count.
        String params = String.format("%s%s", buffer.toString(), data == null ? "" : data);
        return createOrder(option, params);
    }



    //将每行的数据获取个字节数组
    public static byte[] bitmapRowToByteArray(Bitmap bitmap, int row){

        //算出这一行的宽度值
        int width = bitmap.getWidth() >= MAX_WIDTH*8?MAX_WIDTH*8:bitmap.getWidth();

        //bitmap前面可能会存在的空间的值
        int offset = bitmap.getWidth()>=MAX_WIDTH*8?0:MAX_WIDTH - bitmap.getWidth()/8;

        // Integer division drops pixels past the last full group of 8.
        byte[] usedData = new byte[width/8];
        int temp=0;

        //8个像素点 读取完毕就换组
        for (int i=0,index=0;i<width;i++){
            //根据x，y读取位图的像素
            int pixel = bitmap.getPixel(i,row);
            //灰度原理通过彩色像素算出来
            int gray = toGray(Color.red(pixel),Color.green(pixel),Color.blue(pixel));

            //转化为点阵机里面能够读取的黑白打印颜色
            if (gray<=192){
                temp |=(1<<(7-i%8));
            }

            if ((i+1)%8==0){
                usedData[index++] = (byte) temp;
                temp=0;
            }

        }

        //查找非零元素的范围
        int offsetFront=0,offsetTail=usedData.length-1;

        // Looks for the last non-zero byte; if none is found, the row is blank.
        for (offsetTail=usedData.length-1;offsetTail>=0;offsetTail--){
            if (usedData[offsetTail]!=0){
                break;
            }
        }
        if (offsetTail<0){
            // A blank row becomes createPrintData(0x22, 0), that is AA 22 01 00 DC, with checksum
            // (0x22 + 1 + 0) xor 0xFF.
            return cmdOrder(CMD_PRINT_LINE);
        }

        // The search stops at offsetTail, so at least one byte is always kept.
        for (offsetFront=0;offsetFront<offsetTail;offsetFront++){
            if (usedData[offsetFront]!=0){
                break;
            }
        }
        return printData(usedData,offset,offsetFront,offsetTail);

    }


    /**
     * Uses 0 as the parameter, which matters only for the settings, line and height opcodes.
     */
    public static byte[] cmdOrder(int option){
        return cmdOrder(option,0);
    }


    /**
     * Returns null for an opcode it does not know; START_TAG, END_TAG and BUFFER_SIZE_ORDER are
     * handed out as the shared static arrays, so writing into the result changes them for later
     * callers.
     */
    public static byte[] cmdOrder(int option, int parma){

        byte[] cmd = null;

        if (option==CMD_PRINT_START){
            cmd = START_TAG;
        }

        else if (option==CMD_PRINT_END){
            cmd = END_TAG;
        }

        else if (option==CMD_PRINT_CHECK){
            cmd = new byte[]{(byte)0xAA,0x70,0x00,(byte)0x8F};
        }

        else if (option==CMD_PRINT_WIDTH){
            cmd = new byte[]{(byte)0xAA,0x27,0x01,0x30,(byte)0xA7};
        }

        else if (option==CMD_PRINT_BUFFER_SIZE){
            cmd = BUFFER_SIZE_ORDER;
        }

        else if (option==CMD_PRINT_DENSITY){
            // The last byte matches the checksum rule: 0xFF - (0x43 + 0x01 + p) = 0xBB - p, which
            // holds while p is at most 0xBB; the next three cases follow the same rule.
            cmd = new byte[]{(byte)0xAA,0x43,0x01,(byte) parma,(byte)(0xBB-parma)};
        }

        else if (option==CMD_PRINT_SPEED){
            cmd = new byte[]{(byte)0xAA,0x44,0x01,(byte) parma,(byte)(0xBA-parma)};
        }

        else if (option==CMD_PRINT_GAP){
            cmd = new byte[]{(byte)0xAA,0x42,0x01,(byte) parma,(byte)(0xBC-parma)};
        }
        else if (option==CMD_PRINT_QUALITY){
            cmd = new byte[]{(byte)0xAA,0x46,0x01,(byte) parma,(byte)(0xB8-parma)};
        }
        else if (option==CMD_PRINT_LINE){
            // For a line frame the parameter is the stored count, with 0 meaning one line.
            cmd = createPrintData(option,parma);
        }
        else if (option==CMD_PRINT_HEIGHT){
            cmd = createPrintData(option,parma);
        }

        return cmd;
    }



    public static byte[] createPrintData(int order,int height){
        // One value byte below 256, else two bytes using the C0 high-byte form.
        int size = height<256?4+1:4+2;
        byte[] usedData = new byte[size];
        usedData[0] = (byte)0xAA;
        usedData[1] = (byte) order;
        usedData[2] = (byte)(height<256?0x01:0x02);

        if (height<256){
            usedData[3] = (byte) height;
            // The checksum slot is still 0 while it is summed, so it does not change the result.
            usedData[4] = calcCRC(usedData,1);
        }
        else {
            // Same split as createHeightTag: example 300 gives 0xC1 then 0x2C.
            usedData[3] = (byte)(0xC0 | (height >> 8));
            usedData[4] = (byte)(height & 0xFF);
            usedData[5] = calcCRC(usedData,1);
        }

        return usedData;
    }



    //根据前后索引 计算出打印数据指令 offset表示前面超过的0
    private static byte[] printData(byte[] usedData, int offset, int offsetFront, int offsetTail) {
        //需要用的长度 新生成一个数组
        int len = offsetTail-offsetFront+1;
        // Layout: 0xAA, opcode, length, count byte, offset byte, the kept bytes, checksum.
        byte[] data = new byte[len+6];
        data[0] = (byte)0xAA;
        data[1] = (byte) CMD_PRINT_DATA;
        // The length counts the count byte and offset byte plus the data; with at most 48 data
        // bytes it fits one byte.
        data[2] = (byte)(len+2);
        //前面头部
        data[3] = (byte)0x00;
        //前面补零加上
        data[4] = (byte)(offset+offsetFront);

        //使用中的数据 直接拷贝
        for (int i=0;i<len;i++){
            data[i+5]=usedData[offsetFront+i];
        }
        // The last slot is still 0 when summed, so only the bytes from the opcode on count.
        data[len+5] = calcCRC(data,1);

        return data;
    }


    //crc的验证
    public static byte calcCRC(byte[] data,int offset){

        int crc = 0;

        // Bytes are summed as signed values, but masking to 0xFF later gives the same low byte as
        // an unsigned sum.
        for (int i=offset;i<data.length;i++){
            crc+=data[i];
        }
        crc = crc^0xFF;
        crc = crc &0xFF;

        return (byte)crc;
    }


    //将彩色像素点转成灰度的算法
    private static int toGray(int r, int g, int b) {
        // The three weights add up to 65536, so the shift by 16 keeps gray between 0 and 255; pure
        // white gives 255.
        int rgb = (19661 * r + 38666 * g + 7209 * b);
        int gray = rgb >> 16 & 0xFF;
        return gray;
    }
}
