/*
 * Turns Android bitmaps into row-by-row monochrome byte commands for a label printer, and sends
 * them and a set of short query and control commands over the shared PrinterInstance.mPrinter
 * connection. A print scales the image with compressBitmap and packs each row through
 * bitmapRowToBytesArrayNoPressed, pixelToByteArray and toGray against PrinterGlobal.g_threshHold.
 * It then drops blank rows at the top and bottom and sends an initPrintOrder header, the row data
 * and ORDER_END_CMD, in that order. Each query method sends a command and takes the next read from
 * the connection as its reply.
 */
package com.sdk.utils;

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

/**
 * 打印标签的工具类。
 * 8bit  [0~7] 对应  [7,6,5,4,3,2,1,0]
 */
public class PrintUtils {
	
	public static  final int MAX_WIDTH = 48;

	/**
	 * 设置打印密度
	 */
	public static void setPrintDesity(int desity) {
		byte[] data = {};
		PrinterInstance.mPrinter.sendBytesData(data);
		
	}

	/**
	 * 设置打印速度
	 */
	public static void setPrintSpeed(int speed) {
		byte[] data = {};
		PrinterInstance.mPrinter.sendBytesData(data);
	}

	/**
	 * 设置打印质量
	 */
	public static void setPrintQulity(int qulity) {
		byte[] data = {};
		PrinterInstance.mPrinter.sendBytesData(data);		
	}

	/**
	 * 设置纸张类型
	 */
	public static void setPageType(int type) {
		byte[] data = {};
		PrinterInstance.mPrinter.sendBytesData(data);

	}

	/**
	 * 查询打印机状态，最多重试15次，每次间隔200毫秒。
	 */
	public static int getPrinterStatus(int type) {
		int result=-1;		
		// Polls up to 15 times, sleeping 200 ms before each read, so it waits about 3 seconds at
		// most. Each attempt copies the first 10 bytes and the read length into
		// PrinterInstance.data2 and len2, and times2 counts the attempts. Only a reply of exactly
		// one byte that is neither 0 nor -1 (0xFF) is accepted. The byte stays signed, so a reply
		// of 0x92 returns -110. If nothing qualifies, or the sleep is interrupted, the method
		// returns -1.
		byte[] data = {16,4,(byte)type};
		PrinterInstance.mPrinter.sendBytesData(data);
		byte[] returnData=new byte[10];
		try{
			int len,times=15;
			PrinterInstance.times2=0;
			while(times-->0)
			{
				Thread.sleep(200);
				len=PrinterInstance.mPrinter.read(returnData);
				PrinterInstance.times2++;	
				System.arraycopy(returnData, 0, PrinterInstance.data2, 0, 10);
	    		PrinterInstance.len2=len;

				if(len == 1 && returnData[0] != -1 && returnData[0] != 0)
				{
					result = returnData[0];
					break;
				}
			}
		}catch(InterruptedException e1){
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Works the same way as getPrinterStatus, with the same 15 polls and the same writes to
	 * PrinterInstance.times2, data2 and len2, but sends 6 as the second command byte instead of 4.
	 */
	public static int queryPrintingStatus(int type) 
	{
		int result=-1;		
		byte[] data = {16,6,(byte)type};
		PrinterInstance.mPrinter.sendBytesData(data);
		byte[] returnData=new byte[10];
		try{
			int len,times=15;
			PrinterInstance.times2=0;
			while(times-->0)
			{
				Thread.sleep(200);
				len=PrinterInstance.mPrinter.read(returnData);
				PrinterInstance.times2++;	
				System.arraycopy(returnData, 0, PrinterInstance.data2, 0, 10);
	    		PrinterInstance.len2=len;

				if(len == 1 && returnData[0] != -1 && returnData[0] != 0)
				{
					result = returnData[0];
					break;
				}

			}

		}catch(InterruptedException e1){
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
	 * digits, padded with a leading zero, so {0x0A, (byte) 0xFF} gives "0aff".
	 */
	public static String bytesToHexString(byte[] src){   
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
	 * 查找打印机发送指令
	 * @param type
	 * @return 打印机返回的字符串
	 */
	public static String sendFindPrint(int type){
		byte[] data = {29,73,(byte)type};
		PrinterInstance.mPrinter.sendBytesData(data);
		byte[] returnData=new byte[100];
		// Makes one read of up to 100 bytes with no retry and decodes it with the platform default
		// charset. A negative length gives null, and a length of 0 gives an empty string.
		int len = PrinterInstance.mPrinter.read(returnData);
		return len < 0 ? null : new String(returnData,0,len);
	}

	
	/*
	 * 查询打印机标签长度
	 */
	public static final byte[] ORDER_QUERY_LEN = { };
	public static int[] queryLen(){
		PrinterInstance.mPrinter.sendBytesData(ORDER_QUERY_LEN);
		byte[] b = new byte[10];
		int len = PrinterInstance.mPrinter.read(b);
		// Only a reply of exactly 4 bytes is used. It holds two little-endian unsigned 16-bit
		// values, so {0x40, 0x01, 0x20, 0x00} gives {320, 32}; any other length gives {-1, -1}.
		if (len != 4) {
			return new int[]{-1,-1};
		} else {					
			return new int[]{(b[0] & 0xFF) + (b[1] & 0xFF) * 256, (b[2] & 0xFF) + (b[3] & 0xFF) * 256};
		}
	}
	
	
	/*
	 * 查询打印机剩余电量
	 */
	public static final byte[] ORDER_QUERY_BATTERY = { };
	
	public static byte[] queryBattery() {
		byte[] mBattery = null;
		PrinterInstance.mPrinter.sendBytesData(ORDER_QUERY_BATTERY);
		byte[] b = new byte[10];
		int len = PrinterInstance.mPrinter.read(b);
		// The two raw reply bytes are returned unchanged. The method returns null when the read
		// does not give exactly 2 bytes.
		if (len == 2) {
			mBattery = new byte[2];
			mBattery[0] = b[0];
			mBattery[1] = b[1];
		}
		return mBattery;
	}

	/*
	 * 查询打印机连接状态
	 */
	public static final byte[] ORDER_QUERY_CONNECT_TYPE = { };
	
	public static int queryConnectStatus(){
		int status=0;
			PrinterInstance.mPrinter.sendBytesData(ORDER_QUERY_CONNECT_TYPE);
			byte[] b = new byte[10];
			int len = PrinterInstance.mPrinter.read(b);
			// Bit 0 of the result is set when the first reply byte is 1, and bit 1 when the second
			// is 1, so {1, 1} gives 3 and {0, 1} gives 2. A reply that is not exactly 2 bytes
			// leaves the result at 0.
			if (len == 2) {
				int b1 = b[0];
				int b2 = b[1];
				if (b1 == 1) {
					status |= 1;
				}
				if (b2 == 1) {
					status |= 2;
				}
			}
		
		return status ;
	}
	
	/*
	 * 空行
	 */
	public static  final byte[] ORDER_ONE_LINE = { 0x15 ,0x01};
	
	/*
	 * 结束 
	 * endCmd
	 */
	public static  final byte[] ORDER_END_CMD = { 0x0c };
	
	/**
	 * The local variable is reassigned to the scaled copy, so the recycle in the finally block
	 * frees only that copy and leaves the caller's bitmap alone. Unlike printLabel, this method
	 * maps a startIndex of 0 to 1 and passes the list of row arrays to sendBytesData2 instead of
	 * sending the concatenated buffer.
	 */
	public static void printT20Label(Bitmap bitmap, int size_x, int size_y, int nCopy, int startIndex){

		bitmap = compressBitmap(bitmap, size_x,size_y);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
		byte[] rowData;// 行位图数据
		int width = bitmap.getWidth() / 8;
		int height = bitmap.getHeight();
		int prefix=0, suffix=0;
		int tempBlanks=0;
		int tempBlanksStart=0;
		int i,k;
		boolean changeprefix = true;
		try {
			for(i=0;i<height;i++)
			{
				rowData= bitmapRowToBytesArrayNoPressed(bitmap, i);
				// 空位
				if ((rowData.length == 2) && (rowData[0] == 0x15)) {
					// Blank rows before the first inked row only raise prefix and are never sent.
					// Blank rows after inked content wait in tempBlanks and are sent only when
					// another inked row follows, so blank rows at the bottom are never sent
					// either.
					if (changeprefix) {
						++prefix;
						tempBlanksStart = i;
					} else
						++tempBlanks;
				} else {
					if (tempBlanks > 0) {
						for (k = 0; k < tempBlanks; ++k) {
							baos.write(ORDER_ONE_LINE);
							arrayList.add(ORDER_ONE_LINE);
							
						}
					}
					changeprefix = false;
					tempBlanks = 0;
					baos.write(rowData);
					arrayList.add(rowData);
				}
			}
			
			// Counts the blank rows at the bottom, stopping at the first inked row or at the last
			// top-blank index. This makes nline equal the number of entries added above. Example:
			// with 10 rows where rows 0–1 are blank, 2–5 inked, 6 blank, 7 inked and 8–9 blank,
			// prefix is 2, suffix is 2 and nline is 6 (rows 2–7, including blank row 6).
			for(i=height-1; i > tempBlanksStart ; i--){
				rowData= bitmapRowToBytesArrayNoPressed(bitmap, i);
				// 空位
				if ((rowData.length == 2) && (rowData[0] == 0x15)) {
					++suffix;
				} else {
					break;
				}
			}
			
			// 字节长度修改
			int nline = height - prefix - suffix;
			// Counts are split into low and high bytes because initPrintOrder casts each argument
			// to one byte; 300 lines become nL 44 and nH 1. The buffer length l is split into four
			// little-endian bytes in the same way.
			int nL = nline % 256;// 行数文件中的位置
			int nH = nline / 256;
			int sL = prefix % 256;// 左边空一定行数
			int sH = prefix / 256;

			byte[] d = baos.toByteArray();
			int l = d.length;
			int d1 = l & 0xff;
			int d2 = (l >> 8) & 0xff;
			int d3 = (l >> 16) & 0xff;
			int d4 = (l >> 24) & 0xff;

			if(startIndex == 0 )startIndex = 1;
			byte[] initCmd = initPrintOrder(nL, nH, sL, sH, width, 0, nCopy,startIndex, d1, d2, d3, d4);
			PrinterInstance.mPrinter.sendBytesData(initCmd);
			PrinterInstance.mPrinter.sendBytesData2(arrayList);
			PrinterInstance.mPrinter.sendBytesData(ORDER_END_CMD);
			

		} catch (IOException e) {

		} finally {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Builds the same trimmed row list as printT20Label but sends nothing. It renders the rows
	 * back into a bitmap through dataToBmp, so the print can be previewed. The scaled copy is not
	 * recycled here.
	 */
	public static Bitmap printT20LabelTest(Bitmap bitmap, int size_x, int size_y, int nCopy, int startIndex){

		Bitmap bmp = null;
		bitmap = compressBitmap(bitmap, size_x,size_y);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
		byte[] rowData;// 行位图数据
		int width = bitmap.getWidth() / 8;
		int height = bitmap.getHeight();
		int prefix=0, suffix=0;
		int tempBlanks=0;
		int tempBlanksStart=0;
		int i,k;
		boolean changeprefix = true;
		try {
			for(i=0;i<height;i++)
			{
				rowData= bitmapRowToBytesArrayNoPressed(bitmap, i);
				// 空位
				if ((rowData.length == 2) && (rowData[0] == 0x15)) {
					if (changeprefix) {
						++prefix;
						tempBlanksStart = i;
					} else
						++tempBlanks;
				} else {
					if (tempBlanks > 0) {
						for (k = 0; k < tempBlanks; ++k) {
							baos.write(ORDER_ONE_LINE);
							arrayList.add(ORDER_ONE_LINE);
							
						}
					}
					changeprefix = false;
					tempBlanks = 0;
					baos.write(rowData);
					arrayList.add(rowData);
				}
			}
			
			for(i=height-1; i > tempBlanksStart ; i--){
				rowData= bitmapRowToBytesArrayNoPressed(bitmap, i);
				// 空位
				if ((rowData.length == 2) && (rowData[0] == 0x15)) {
					++suffix;
				} else {
					break;
				}
			}
			
			// 字节长度修改
			int nline = height - prefix - suffix;
			int nL = nline % 256;// 行数文件中的位置
			int nH = nline / 256;
			int sL = prefix % 256;// 左边空一定行数
			int sH = prefix / 256;

			byte[] d = baos.toByteArray();
			int l = d.length;
			int d1 = l & 0xff;
			int d2 = (l >> 8) & 0xff;
			int d3 = (l >> 16) & 0xff;
			int d4 = (l >> 24) & 0xff;

			bmp = dataToBmp(arrayList,bitmap.getWidth() ,bitmap.getHeight() ,prefix);
		} catch (IOException e) {

		} finally {

			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp ;

	}
	

	/**
	 * Starts from a white RGB_565 canvas of the full scaled size and draws entry y at row offsetY
	 * + y. A blank-line entry is skipped but still advances y, so it leaves a white row. Bit 0x80
	 * >> i of data byte j marks the pixel at x = j * 8 + i.
	 */
	private static Bitmap dataToBmp(ArrayList<byte[]> dataList, int w, int h,
			int offsetY) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);

		for (int y = 0, n = dataList.size(); y < n; y++) {
			byte[] linedata = dataList.get(y);
			if (linedata.length == 2 && linedata[0] == 0x15)
				continue;

			for (int j = 0, nn = linedata[1]; j < nn; j++) {
				byte k = linedata[j + 2];
				for (int i = 0; i < 8; i++) {
					if ((k & (0x80 >> i)) != 0) {
						bitmap.setPixel(j * 8 + i,offsetY + y, Color.BLACK);
					}
				}
			}

		}
		return bitmap;
	}

	/**
	 * 将图片缩放到标签大小并发送到打印机。
	 * 
	 * @param bitmap
	 *            需要打印的位图对象。
	 * @param size_x
	 *            标签宽度（单位为8像素）。
	 * @param size_y
	 *            标签高度（单位为8像素）。
	 * @param nCopy
	 *            打印份数。
	 * @param startIndex
	 *            起始序号。
	 */
	public static void printLabel(Bitmap bitmap, int size_x,int size_y, int nCopy, int startIndex) {
		bitmap =  compressBitmap(bitmap, size_x,size_y);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArrayList<byte[]> arrayList = new ArrayList<byte[]>();
		byte[] rowData;// 行位图数据
		int width = bitmap.getWidth() / 8;
		int height = bitmap.getHeight();
		int prefix = 0, suffix = 0;
		int tempBlanks = 0;
		int tempBlanksStart = 0;
		boolean changeprefix = true;
		try {
			for (int i = 0; i < height; i++) {
				rowData = bitmapRowToBytesArrayNoPressed(bitmap, i);
				// 空位
				if ((rowData.length == 2) && (rowData[0] == 0x15)) {
					if (changeprefix) {
						++prefix;
						tempBlanksStart = i;
					} else
						++tempBlanks;
				} else {
					if (tempBlanks > 0) {
						for (int k = 0; k < tempBlanks; ++k) {
							baos.write(ORDER_ONE_LINE);
							arrayList.add(ORDER_ONE_LINE);
						}
					}
					changeprefix = false;
					tempBlanks = 0;
					baos.write(rowData);
					arrayList.add(rowData);
				}
			}

			for (int i = height - 1; i > tempBlanksStart; i--) {
				rowData = bitmapRowToBytesArrayNoPressed(bitmap, i);
				// 空位
				if ((rowData.length == 2) && (rowData[0] == 0x15)) {
					++suffix;
				} else {
					break;
				}
			}

			// 字节长度修改
			int nline = height - prefix - suffix;
			int nL = nline % 256;// 行数文件中的位置
			int nH = nline / 256;
			int sL = prefix % 256;// 左边空一定行数
			int sH = prefix / 256;

			byte[] d = baos.toByteArray();
			int l = d.length;
			int d1 = l & 0xff;
			int d2 = (l >> 8) & 0xff;
			int d3 = (l >> 16) & 0xff;
			int d4 = (l >> 24) & 0xff;

			byte[] initCmd = initPrintOrder(nL, nH, sL, sH, width, 0, nCopy,
					startIndex, d1, d2, d3, d4);
			PrinterInstance.mPrinter.sendBytesData(initCmd);
			PrinterInstance.mPrinter.sendBytesData(baos.toByteArray());
			PrinterInstance.mPrinter.sendBytesData(ORDER_END_CMD);

		} catch (IOException e) {

		} finally {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Stretches the whole source onto size_x * 8 by size_y * 8 pixels without keeping its aspect
	 * ratio; size_x 48 gives 384 pixels across. Pixels left transparent in the ARGB_8888 result
	 * read as white, because toGray maps alpha 0 to 255.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap,int size_x,int size_y){
		int lw =size_x*8;
		int lh =size_y*8;
		Bitmap compBitmap = Bitmap.createBitmap(lw,
				lh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(compBitmap);
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect desRect = new Rect(0, 0, lw, lh);
		canvas.drawBitmap(bitmap,srcRect ,desRect, new Paint());
		return compBitmap;
	}
	
	public static void drawVerticalLine(int positionY, int begin, int nHeight) {
		// Sends nothing when the two positions are equal or nHeight is 0. The positions are
		// swapped so that begin is the smaller one.
		if(begin==positionY) return;
		if(nHeight==0) return;
		if(begin> positionY){int temp = begin;begin =positionY; positionY= temp ;}
		

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x1b);
		baos.write(0x27);
		baos.write(0x01);
		baos.write(0x00);

		// Each position is written as a little-endian 16-bit value, so 300 becomes 44, 1. The same
		// 9-byte command is then sent once per unit of nHeight, and a negative nHeight sends
		// nothing.
		int nL= begin%256;
		int nH= begin/256;
		baos.write(nL); //Nl
		baos.write(nH); //Nh
		nL= positionY%256;
		nH= positionY/256;
		baos.write(nL); //Dl
		baos.write(nH); //Dh
		baos.write(0x0d);
		for(int i =0;i<nHeight;i++){
			PrinterInstance.mPrinter.sendBytesData(baos.toByteArray());
		}
		try {
			baos.flush();
			baos.close();
		} catch (IOException e) {
			
		}
	}

	public static void powerOff(){
		byte[] data = {};
		PrinterInstance.mPrinter.sendBytesData(data);
		byte[] b = new byte[10];
		// The reply, up to 10 bytes, is read and discarded.
		PrinterInstance.mPrinter.read(b);
	}
	
	public static void onPrintDownPrinter(int file){
		byte[] data= {28,80,(byte)file};
		PrinterInstance.mPrinter.sendBytesData(data);
	}
	
	public static void onDownImgIntoPrinter(Bitmap bmp,int file) {

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int nWidthIndex = bmp.getWidth() / 8;
		int nheight = bmp.getHeight();
		// The command is a 7-byte header (27, 0xFE, file, width in bytes as low and high, height
		// as low and high) followed by every row unpacked and untrimmed. A 384×240 image gives 48
		// bytes per row and 7 + 48 * 240 = 11527 bytes. When the width is not a multiple of 8, the
		// leftover pixels of each row are dropped, so the data still fits.
		int nlen = 7 + nWidthIndex * nheight;
		byte[] order = new byte[nlen];

		order[0] = 27;
		order[1] = (byte) 0xFE;
		order[2] = (byte) file;

		order[3] = (byte) (nWidthIndex % 256);
		order[4] = (byte) (nWidthIndex / 256);

		order[5] = (byte) (nheight % 256);
		order[6] = (byte) (nheight / 256);

		int i = 7;
		int temp = 0;
		for (int k = 0; k < h; k++) {
			temp = 0;
			for (int j = 0; j < w; j++) {
				int color = bmp.getPixel(j, k);
				color = toGray(color);

				if (color <= PrinterGlobal.g_threshHold) {
					temp = temp | (0x01 << (7 - j % 8));
				}
				if ((j + 1) % 8 == 0) {
					order[i] = (byte) temp;
					
					i++;
					temp = 0;
				}
			}

		}
		PrinterInstance.mPrinter.sendBytesData(order);
	}

	/**
	 * 生成启动打印的命令。
	 * @param nL
	 * @param nH
	 * @param sL
	 * @param sH
	 * @param fw
	 * @param m
	 * @param L1
	 * @param L2
	 * @param D1
	 * @param D2
	 * @param D3
	 * @param D4
	 * @return 命令字节数组
	 */
	public static byte[] initPrintOrder(int nL, 
			int nH, 
			int sL, 
			int sH, 
			int fw, 
			int m, 
			int L1, 
			int L2, 
			int D1,
			int D2, 
			int D3, 
			int D4) {
		// Produces a fixed 13-byte command led by 0x17. Each argument keeps only its low 8 bits,
		// so callers must split any value above 255 themselves. The print methods pass nCopy as L1
		// and startIndex as L2.
		return new byte[] { 0x17, (byte) nL, (byte) nH, (byte) sL, (byte) sH,
				(byte) fw, (byte) m, (byte) L1, (byte) L2, (byte) D1,
				(byte) D2, (byte) D3, (byte) D4 };
	}
	/**
	 * 压缩一个bmp图象的指定行为打印机可用的数据。
	 * @param bitmap
	 *            需要转换的位图对象。
	 * @param row
	 *            源图的指定行。
	 * @return 返回转换的字节数组。
	 */
	public static byte[] bitmapRowToBytesArrayNoPressed(
								  Bitmap bitmap, 
								  int row) {
		// Packs the row, then trims zero bytes from the right. A row with no dark pixel returns
		// the shared ORDER_ONE_LINE array, which callers recognise by its length of 2 and first
		// byte 0x15. Any other row returns 0x16, the kept byte count, and those bytes. Example: a
		// 48-byte row whose last 40 bytes are zero gives a 10-byte result with count 8.
		int useRowWith = bitmap.getWidth();

		byte[] rowData = new byte[useRowWith / 8];
		pixelToByteArray(useRowWith, bitmap, row, rowData);

		// 每一行右边去除0
		int taiLength = 0;
		for (int i = rowData.length - 1; i >= 0; i--) {
			if (rowData[i] == 0)
				taiLength++;
			else
				break;
		}

		if (taiLength >= rowData.length)
			return ORDER_ONE_LINE;// 空行
		else {
			byte[] result = new byte[2 + rowData.length - taiLength];
			int prefix = 0;
			result[prefix++] = 0x16;
			result[prefix++] = (byte) (0 + rowData.length - taiLength);// 空的步数+右空的步数
			for (int i = 0; i < 0; ++i)
				result[prefix++] = 0;
			
			for (int i = 0; i < rowData.length - taiLength; ++i) {
				
				result[prefix++] = rowData[i];
			}
			return result;
		}
	}


	/**
	 * 取得位图每行数组的数据。
	 * @param bitmapWith
	 *            图片的宽度。
	 * @param bitmap
	 *            需要转换的位图对象。
	 * @param row
	 *            源图的指定行。
	 * @param rowData
	 *            返回所得到的数组数据。
	 */
	private static void pixelToByteArray(int bitmapWith, 
										 Bitmap bitmap,
										 int row,
										 byte[] rowData) {
		// Pixels at or below PrinterGlobal.g_threshHold set a bit, with the leftmost pixel of each
		// group of 8 in the high bit (j = 0 gives 0x80). A byte is stored only after each full
		// group of 8, so rowData needs width / 8 entries.
		int temp = 0;
		for (int j = 0, i=0; j < bitmapWith; j++) {
			int pixelColor = bitmap.getPixel(j, row);
			int color = toGray(pixelColor);
			if (color <= PrinterGlobal.g_threshHold) {
				temp = temp | (0x01 << (7 - j % 8));
			}
			if ((j + 1) % 8 == 0) {
				rowData[i] = (byte) temp;
				i++;
				temp = 0;
			}
		}
	}
	/**
	 * A fully transparent pixel counts as white (255), so it never prints.
	 */
	public static int toGray(int pixel) {
		if(Color.alpha(pixel) == 0)
			return 255;
		return toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
	}

	/**
	 * The weights are 16-bit fixed-point fractions, about 0.30, 0.59 and 0.11, and they add up to
	 * exactly 65536, so pure white (255, 255, 255) still maps to 255.
	 */
	public static int toGray(int r,int g, int b) {
        return (19661 * r + 38666 * g + 7209 * b) >> 16 & 0xFF;
    }

}
