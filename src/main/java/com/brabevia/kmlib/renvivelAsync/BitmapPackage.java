/*
 * Base for turning bitmaps into a chain of printer command packages. Subclasses implement start,
 * print and end, which append DataPackage objects through pushPackage into a linked list of
 * PackageListBuffer blocks; callers then walk that list with getHead and getNext. The
 * print(Bitmap, Bundle) helper runs start, print and end in that order. Static helpers prepare the
 * source image by rotating it, flattening it onto white in a chosen pixel format, and converting
 * colors to 0–255 gray levels. The protected fields hold per-job layout, margin and counting state
 * shared with subclasses.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;

public abstract class BitmapPackage {
	public static final KMLog Log = KMLog.getLog("Bluetooth.BitmapPackage");
	
	public static final int DEFAULT_THRESHOLD = 192;

	/**
	 * 支持旋转使用的方向枚举
	 *
	 */
	public static enum Direction {
		Normal,
		Right90,
		Rotate180,
		Left90;
		/**
		 * 直接通过角度计算出旋转方向
		 * 
		 * @param degress
		 *            旋转角度，正数为顺时针，负数为逆时针
		 * @return 返回方向枚举中的其中一种。无法识别时返回Normal。
		 */
		public static Direction valueOf(int degress) {
			// Folds the angle into 0..359 for positives and 1..360 for negatives, e.g. 450 gives
			// 90 (Right90) and -90 gives 270 (Left90), while -360 yields 360 and falls to Normal;
			// cases 1, 2 and 3 also accept quarter-turn counts.
			switch ((degress < 0) ? ( 360 - (-degress) % 360 ) : (degress % 360)) {
				case 1:
				case 90:
					return Right90;
	
				case 2:
				case 180:
					return Rotate180;
	
				case 3:
				case 270:
					return Left90;
	
				default:
					return Normal;
			}
		}
	}
	
	protected class PackageListBuffer extends PackageBuffer {
		PackageListBuffer	mNext = null;
	}
	
	protected enum LineAction {
		None,			// 还无内容
		Line,			// 希望走纸
		Print,			// 可以打印
	}

	protected LineAction 	mLineAction;			// 打印动作
	protected int 			mPrinterDPI;			// 打印机DPI
	protected int 			mPrinterWidth;			// 打印机的理论宽度
	protected int 			mLineCount;				// 打印的位图有多少行，包扩走纸行
	protected int 			mByteWidth = 48;		// 点阵图行的长度
	protected Direction 	mDirection = Direction.Normal;		// 旋转方向
	protected int 			mPageParamOffset;		// 页模式参数在数据包中对应的偏移
	protected byte[] 		mLineData;				// 单行位图打印数据
	protected int[]			mLELineDots;			// 当前行多边界有效数据的终点信息
	protected int			mLELineDotsCount;		// 当前有效边界的个数
	protected int			mLELineDotsIndex;		// 有效边界的索引
	protected int 			mThreshold = DEFAULT_THRESHOLD;	// 转二值位图化的分割阈值
	protected int			mMaxSfDots = 0;			// 首点偏移在图片上的最大偏移
	protected int			mMaxLEDots = 0;			// 终点偏移在图片上的最大宽度偏移
	protected int			mMinSfDots = 0;			// 起点在图片上的最小宽度偏移
	protected int			mTotalDots = 0;			// 点数
	protected int			mLeftMargin = 0;		// 左边距
	protected int			mRightMargin = 0;		// 右边距
	protected int			mTopMargin = 0;			// 上边距
	protected int			mBottomMargin = 0;		// 下边距
	
	protected int			mMaxLines = 0;			// 一次打印的最大行数
	protected int			mSumLines = 0;			// 多页打印合计行数
	protected int			mMaxPrints = 0;			// 最大打印张数
	protected int			mSumPrints = 0;			// 多页打印合计张数
	
	protected int 			mPackageByteCount;		// 数据包总字节数
	protected int 			mPackageBufferCount;	// 数据包数目

	protected PackageListBuffer mHead;
	protected PackageListBuffer mTail;

	public BitmapPackage(int printerDPI, int printerWidth) {
		mPrinterDPI = printerDPI;
		mPrinterWidth = printerWidth;
		// Bytes per dot row rounded up, e.g. a width of 384 dots gives 48 bytes and 385 gives 49.
		mByteWidth = (mPrinterWidth + 7) / 8;
		mLineAction = LineAction.None;
	}

	protected void	pushPackage(DataPackage dpack) {
		// When the tail block rejects the package as full, a new block is linked after it, becomes
		// the tail and receives the package; mTail must already be set, since neither constructor
		// creates a block.
		if (!mTail.push(dpack)) {
			mTail.mNext = new PackageListBuffer();
			mTail = mTail.mNext;
			++mPackageBufferCount;
			mTail.push(dpack);
		}
		// The running total adds the package's full length, whichever block received it.
		mPackageByteCount += dpack.getPackageLen();
	}

	protected void	pushPackage(byte cmd) {
		pushPackage(new DataPackage(cmd));
	}
	protected void	pushPackage(byte cmd, byte data) {
		pushPackage(new DataPackage(cmd, data));
	}
	protected void	pushPackage(byte cmd, short data, boolean isEBV) {
		pushPackage(new DataPackage(cmd, data, isEBV));
	}

	public BitmapPackage(PrinterParam pp) {
		mPrinterDPI = pp.printerDPI;
		mPrinterWidth = pp.printerWidth;
		mByteWidth = (mPrinterWidth + 7) / 8;
		mLineAction = LineAction.None;
	}

	/**
	 * 向包顺序中增加位图打印任务   
	 *
	 * @param data
	 * @return 成功返回true，否则返回false
	 */
	public abstract boolean print(Bitmap data);
	
	/**
	 * 启动时，先向包顺序增加打印参数信息。    
	 *
	 * @param printParam
	 */
	public abstract void start(Bundle printParam);
	
	/**
	 * 结束时，向包顺序增加结束打印机信息。    
	 *
	 */
	public abstract boolean end();
	
	/**
	 * 
	 * @return 第一个内部缓存对象
	 */
	public PackageBuffer getHead() {
		return mHead;
	}
	
	public PackageBuffer getNext(PackageBuffer pb) {
		// Only list blocks carry a link; any other PackageBuffer, or the last block, ends the walk
		// with null.
		if (pb instanceof BitmapPackage.PackageListBuffer)
			return ((BitmapPackage.PackageListBuffer)pb).mNext;
		else
			return null;
	}
	
	public boolean print(Bitmap bmp, Bundle param) {
		start(param);
		// start always runs first, while end runs only when print succeeded.
		return print(bmp) && end();
	}

	@Override
	public String toString() {
		return "Buffer Count : " + mPackageBufferCount + ", Total Bytes : " + mPackageByteCount;
	}

	/**
	 * 旋转位图图片   
	 *
	 * @param bmp
	 * @param dir 参见direction枚举的定义
	 * @return 返回旋转后的bitmap对象
	 */
	public static final Bitmap rotateBitmap(Bitmap bmp, BitmapPackage.Direction dir) {
		if (bmp == null) {
			return null;
		}
		// 处理旋转逻辑的角度计算
		short dg = 0;
		switch (dir) {
			case Normal: 
				return bmp;
		
			case Right90:
				dg = 90;
				break;
		
			case Rotate180:
				dg = 180;
				break;
		
			case Left90:
				// Left90 is a counter-clockwise quarter turn, expressed as -90 degrees around the
				// image center.
				dg = -90;
				break;

		}
		Matrix mx = new Matrix();
		try {
			mx.setRotate(dg, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
			return Bitmap
					.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mx, true);
		} catch (java.lang.OutOfMemoryError omex) {
			// On out of memory the rotation is abandoned and null is returned, which adjustBitmap
			// then passes straight through.
			return null;
		}
	}

	/**
	 * 调整BITMAP的背景色，避免一些图片是透明色造成的白色背景变为黑色背景   
	 *
	 * @param bmp
	 * @param config 颜色结构类型
	 * @return 原对象或生成的新对象
	 */
	public static final Bitmap adjustBitmap(Bitmap bmp, Bitmap.Config config) {
		if (bmp == null)
			return null;
		// Only a format change creates a new bitmap, and the white fill under the source makes
		// transparent pixels white; with a matching format the original comes back unchanged,
		// transparency included.
		if (bmp.getConfig() != config) {
			Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), config);
			Paint background = new Paint(); 
			background.setColor(Color.WHITE); 
			Canvas canvas = new Canvas(bitmap); 
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bmp, 0, 0, background);
			return bitmap;
		}
		else {
			return bmp;
		}
	}
	
	public static final Bitmap adjustBitmap(Bitmap bmp, Direction angle, Bitmap.Config config) {
		return adjustBitmap(rotateBitmap(bmp, angle), config);
	}

	/**
	 * 将彩色转为灰度，全透明时按白色处理
	 *
	 * @param color 彩色
	 * @return 灰度色
	 */
    public static int toGray(int color) { 
        int r, g, b; 

        // Fully transparent pixels read as the lightest gray, whatever their color channels hold.
        if (Color.alpha(color) == 0) {
            return 0xFF; 
        }
        r = Color.red(color); 
        g = Color.green(color); 
        b = Color.blue(color); 
        
        return toGray(r, g, b);
    } 
	    
	/**
	 * 将彩色红绿蓝色转为灰度
	 *
	 * @param red 红
	 * @param green 绿
	 * @param blue 蓝
	 * @return 灰度值（0~255）
	 */
	public static int toGray(int red, int green, int blue){
		// 按16位定点加权系数计算亮度
		int dest = red * 19661 + 38666 * green + blue * 7209;

		// The weights 19661, 38666 and 7209 sum to 65536, so shifting right by 16 divides by it:
		// white (255,255,255) gives 255*65536>>16 = 255, and pure red gives 255*19661>>16 = 76.
		return (dest >> 16) & 0xff; 
	}
}
