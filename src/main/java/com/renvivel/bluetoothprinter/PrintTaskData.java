/*
 * Holds one print job: a bitmap, optional printer settings, a print direction, a page count and a
 * gray threshold, and turns them into an ordered list of command packages for one page.
 * buildPageCommands first adds a page-start command and one command for each setting that is not
 * negative. It then rotates and center-crops the image, converts it into packed one-bit rows with
 * toMonochromeRows, and adds a statistics command from buildRasterStatsPackage. The rows follow,
 * with repeated rows merged, and a page-end command closes the list.
 */
package com.renvivel.bluetoothprinter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PrintTaskData implements Parcelable, Cloneable
{
	static
	{
		new PrintTaskData();
	}

	private Bitmap bitmap;
	private int printDensity;
	private int printSpeed;
	private int printQuality;
	private int gapType;
	private int gapLength;
	private int motorMode;
	private int autoPowerOffMins;
	private int language;
	private int printDirection;
	protected final int pages;
	private int threshold;
	
	/**
	 * Sets every numeric field to -100, a negative value that buildPageCommands skips, and leaves
	 * the bitmap null.
	 */
	private PrintTaskData()
	{
		this.bitmap = null;
		this.printDensity = -100;
		this.printSpeed = -100;
		this.printQuality = -100;
		this.gapType = -100;
		this.gapLength = -100;
		this.motorMode = -100;
		this.autoPowerOffMins = -100;
		this.language = -100;
		this.printDirection = -100;
		this.pages = -100;
		this.threshold = -100;
	}
	protected PrintTaskData(Bitmap bitmap,
							int printDensity,
							int printSpeed,
							int printQuality,
							int gapType,
							int gapLength,
							int motorMode,
							int autoPowerOffMins,
							int language,
							int printDirection,
							int pages,
							int threshold)
	{
		this.bitmap = bitmap;
		this.printDensity = printDensity;
		this.printSpeed = printSpeed;
		this.printQuality = printQuality;
		this.gapType = gapType;
		this.gapLength = gapLength;
		this.motorMode = motorMode;
		this.autoPowerOffMins = autoPowerOffMins;
		this.language = language;
		this.printDirection = printDirection;
		this.pages = pages;
		this.threshold = threshold;
	}

	
	/**
	 * Scans the rows once. values[0] keeps the highest dot count of any single row, and values[1]
	 * keeps the highest integer average over a sliding window of lineCount consecutive rows; both
	 * go into a command-37 package. E.g. with lineCount 2 and row counts 4, 6, 2: after row two
	 * the sum is 10, the average is 5 and row one's 4 is dropped; after row three the sum is 8 and
	 * the average is 4; values ends as {6, 5}.
	 */
	private static BluetoothSocketPackage$DataPackage buildRasterStatsPackage(List list, int lineCount)
	{
		BluetoothSocketPackage$DataPackage stats = null;
		
		int[] values = BluetoothUtil.fillInts(new int[2], 0);//单行最大值, 连续lineCount行的最大平均值
		byte[] src = null;
		int value = 0;
		int calcCount = 0;
		int firstIndex = 0;
		int rowCount = 0;
		for (Object obj : list)
		{
			src = (byte[])obj;
			value = BluetoothUtil.countDots(src);
			if (value > values[0])
				values[0] = value;
			calcCount += value;
			
			if (++rowCount >= lineCount)
			{
				value = calcCount/lineCount;
				if (value > values[1])
					values[1] = value;
				// Drops the oldest row from the running sum, so calcCount covers only the last
				// lineCount rows.
				calcCount -= BluetoothUtil.countDots((byte[])list.get(firstIndex));
				firstIndex++;
			}
		}
		// With fewer rows than the window size the window never fills, so the average is taken
		// over all rows instead; e.g. 3 rows with lineCount 8 divide the sum by 3.
		if (rowCount < lineCount)
		{
			value = calcCount/rowCount;
			if (value > values[1])
				values[1] = value;
		}
		stats = BluetoothSocketPackage$DataPackage.generateDataPackage(values, (byte)37, null);
		return stats;
	}
	
	private PrintTaskData copy()
	{
		PrintTaskData copy = null;
		
		try
		{
			copy = (PrintTaskData)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			
			e.printStackTrace();
		}
		return copy;
	}
	/**
	 * Produces one packed byte array per pixel row, eight pixels per byte with the leftmost pixel
	 * in the highest bit. A bit is set when BluetoothUtil.toGray gives a value at or below
	 * threshold. Returns null for a null bitmap.
	 */
	private static List toMonochromeRows(Bitmap bmp, int threshold)
	{
		List list = null;
		if (null != bmp)
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int[] pixels = new int[width*height];
			bmp.getPixels(pixels, 0, width, 0, 0, width, height);
			// Rounds up so a partial last byte still fits; e.g. width 10 gives 2 bytes.
			int columns = (width + 7)/8;
			int pixel = 0;
			int tmp = 0;
			byte[] row = null;
			
			list = new ArrayList(height);
			list.clear();
			for (int i = 0; i < height; i++)
			{
				row = new byte[columns];
				for (int j = 0; j < columns; j++)
					row[j] = 0;
				for (int j = 0; j < width; j++)
				{
					pixel = pixels[i*width + j];
					tmp = BluetoothUtil.toGray(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
					// Pixel j sets bit 7 - j%8 of byte j/8; e.g. j = 9 sets 0x40 in byte 1.
					if (tmp <= threshold)
						row[j/8] |= 128 >> j%8;//黑色点(原点阵数据)
				}
				//检索出并去除尾部
				tmp = -1;
				// Cuts the row after its last non-zero byte, so trailing white is not sent. A row
				// with no set bit keeps its full columns length.
				for (int j = row.length - 1; j >= 0; j--)
				{
					if (row[j] != 0)
					{
						tmp = j;
						byte[] validRow = new byte[tmp + 1];
						for (int k = 0; k < tmp + 1; k++)
							validRow[k] = row[k];
						row = validRow;
						break;
					}
				}
				list.add(row);
			}
		}
		return list;
	}
	/**
	 * Returns null when there is no bitmap or no rows, and otherwise the packages in the order
	 * they were built. maxBandPrintPixels caps the image width, and maxDataRowBytes is passed to
	 * buildRasterStatsPackage as its window size in rows.
	 */
	protected final List buildPageCommands(int maxBandPrintPixels, int maxDataRowBytes)
	{
		List list = null;
		if (null == bitmap)
			return list;
		
		list = new ArrayList();
		list.clear();
		
		BluetoothSocketPackage$DataPackage package0 = null;
		BluetoothSocketPackage$DataPackage package1 = null;
		BluetoothSocketPackage$DataPackage package2 = null;
		BluetoothSocketPackage$DataPackage package3 = null;
		BluetoothSocketPackage$DataPackage package4 = null;
		BluetoothSocketPackage$DataPackage package5 = null;
		BluetoothSocketPackage$DataPackage package6 = null;
		BluetoothSocketPackage$DataPackage package7 = null;
		BluetoothSocketPackage$DataPackage package8 = null;
		BluetoothSocketPackage$DataPackage package10 = null;
		BluetoothSocketPackage$DataPackage package11 = null;
		BluetoothSocketPackage$DataPackage package12 = null;
		BluetoothSocketPackage$DataPackage package13 = null;
		//累计本页数据字节数
		int totalDataBytes = 0;
		
		//page start
		package0 = BluetoothSocketPackage$DataPackage.generateDataPackage(null, (byte)32, null);
		if (null != package0)
		{
			list.add(package0);
			// Adds the just-appended package's length to a running total, which is used only by
			// the log line at the end. The same step follows every add below.
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//print density
		if (printDensity < 0)
			package1 = null;
		else
			package1 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ printDensity }, (byte)67, null);
		// A null package is not added. Negative settings produce null above, so no command is sent
		// for them; the same pattern repeats for each setting that follows.
		if (null != package1)
		{
			list.add(package1);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//print speed
		if (printSpeed < 0)
			package2 = null;
		else
			package2 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ printSpeed }, (byte)68, null);
		if (null != package2)
		{
			list.add(package2);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//print quality
		if (printQuality < 0)
			package3 = null;
		else
			package3 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ printQuality }, (byte)70, null);
		if (null != package3)
		{
			list.add(package3);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//gap type
		if (gapType < 0)
			package4 = null;
		else
			package4 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ gapType }, (byte)66, null);
		if (null != package4)
		{
			list.add(package4);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//gap length
		if (gapLength < 0)
			package5 = null;
		else
			package5 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ gapLength }, (byte)69, null);
		if (null != package5)
		{
			list.add(package5);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//motor mode
		if (motorMode < 0)
			package6 = null;
		else
			package6 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ motorMode }, (byte)71, null);
		if (null != package6)
		{
			list.add(package6);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//auto power off
		if (autoPowerOffMins < 0)
			package7 = null;
		else
			package7 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ autoPowerOffMins }, (byte)72, null);
		if (null != package7)
		{
			list.add(package7);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//printer language
		if (language < 0)
			package8 = null;
		else
			package8 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ language }, (byte)73, null);
		if (null != package8)
		{
			list.add(package8);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		// printDirection accepts either a quarter-turn index (1, 2, 3) or degrees (90, 180, 270),
		// with 3 and 270 mapped to -90. Any other value, including 0 or a negative, means no
		// rotation.
		int rotation = 0;
		switch (printDirection)
		{
			case 3:
			case 270:
			{
				rotation = -90;
				break;
			}
			case 1:
			case 90:
			{
				rotation = 90;
				break;
			}
			case 2:
			case 180:
			{
				rotation = 180;
				break;
			}
		}
		Bitmap src = BluetoothUtil.rotate(bitmap, rotation);
		int width = src.getWidth();
		int height = src.getHeight();
		// A too-wide image is cropped equally from both sides, keeping its height; e.g. width 600
		// with a 576-pixel band starts at x = 12 and keeps 576 columns.
		if (width > maxBandPrintPixels)	//超出打印带宽的话...
		{
			src = Bitmap.createBitmap(src, (width - maxBandPrintPixels)/2, 0, maxBandPrintPixels, height);
			width = src.getWidth();
			height = src.getHeight();
		}
		// Bytes per full row after cropping, e.g. 72 for 576 pixels. Trimmed rows may be shorter.
		final int rowBytes = (width + 7)/8;
		
		//set image height
		package10 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ height }, (byte)38, null);
		if (null != package10)
		{
			list.add(package10);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}
		//set row data bytes
		package11 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ rowBytes }, (byte)39, null);
		if (null != package11)
		{
			list.add(package11);
			if (list.size() > 0)
				totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
		}

		// A negative threshold falls back to 192.
		List rows = toMonochromeRows(src, threshold < 0 ? 192 : threshold);
		if (null != rows)
		{
			package12 = buildRasterStatsPackage(rows, maxDataRowBytes);
			if (null != package12)
			{
				list.add(package12);
				if (list.size() > 0)
					totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
			}
			
			byte[] rowCurrent = null;
			byte[] rowNext = null;
			int sameRowCount = 0;
			// Run-length pass: while a row equals the next one, sameRowCount grows and nothing is
			// sent, and the last row of a run is sent once with that count. E.g. three identical
			// rows give counts 1 and 2 on the first two and one package with count 2 on the third,
			// so the count is the number of repeats beyond the first.
			for (int i = 0; i < rows.size(); i++)
			{
				rowCurrent = (byte[])rows.get(i);
				// The last row has no successor, so it always ends its run and is sent.
				rowNext = i < rows.size() - 1 ? (byte[])rows.get(i + 1) : null;

				//收集完毕，打包组装
				if (null != rowNext && BluetoothUtil.rowsEqual(rowCurrent, rowNext))
				{
					sameRowCount++;
					continue;
				}
				else if (BluetoothUtil.isEmptyRow(rowCurrent))	//若是空行，不追加数据，直接打印相同的行
				{
					// A row that BluetoothUtil reports as empty carries no pixel bytes, only its
					// repeat count under command 34.
					package13 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ sameRowCount }, (byte)34, null);
					if (null != package13)
					{
						list.add(package13);
						if (list.size() > 0)
							totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
					}
					sameRowCount = 0;
					continue;
				}
				//去掉行首的空字节，只发送其后的数据
				int offset = BluetoothUtil.countLeadingZeros(rowCurrent);
				int rowDataCount = rowCurrent.length - offset;
				byte[] rowData = BluetoothUtil.copyBytes(rowCurrent, offset, BluetoothUtil.fillBytes(new byte[rowDataCount], (byte)0), rowDataCount);
				
				package13 = BluetoothSocketPackage$DataPackage.generateDataPackage(new int[]{ sameRowCount, offset }, (byte)33, rowData);
				if (null != package13)
				{
					list.add(package13);
					if (list.size() > 0)
						totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
				}
				sameRowCount = 0;
			}
			
			//结束页打印
			package13 = BluetoothSocketPackage$DataPackage.generateDataPackage(null, (byte)40, null);
			// The page-end command 40 is added only when rows exist. With null rows the whole list
			// is replaced by null.
			if (null != package13)
			{
				list.add(package13);
				if (list.size() > 0)
					totalDataBytes += ((BluetoothSocketPackage$DataPackage)list.get(list.size() - 1)).length();
			}
			
			Log.i("DZBluetoothSynchronous", "One Page Data Bytes: " + totalDataBytes);
		}
		else
			list = null;
		
		return list;
	}
	
	@Override
	protected final Object clone()
	{
		// Shallow copy via Object.clone, so the bitmap object is shared with the original.
		return copy();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
	}
	
	@Override
	public final boolean equals(Object o)
	{
    	if (this == o)
    		return true;
    	else if (null == o)
    		return false;

		boolean result = false;
		try
		{
    		PrintTaskData other = (PrintTaskData)o;
    		if (null == this.bitmap)
    		{
    			if (null == other.bitmap)
    				result = true;
    			else
    				return false;
    		}
    		else
    		{
    			// Bitmaps match when their full pixel arrays are equal, so two distinct Bitmap
    			// objects with the same pixels count as equal.
    			int[] pixels = new int[this.bitmap.getWidth()*this.bitmap.getHeight()];
    			this.bitmap.getPixels(pixels, 0, this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
    			int[] otherPixels = new int[other.bitmap.getWidth()*other.bitmap.getHeight()];
    			other.bitmap.getPixels(otherPixels, 0, other.bitmap.getWidth(), 0, 0, other.bitmap.getWidth(), other.bitmap.getHeight());
    			result = Arrays.equals(pixels, otherPixels);
    			if (!result)
    				return result;
    		}

    		// The remaining fields are compared one by one, returning at the first mismatch.
    		result = this.gapLength == other.gapLength ? true : false;
			if (!result)
				return result;

    		result = this.gapType == other.gapType ? true : false;
			if (!result)
				return result;

    		result = this.pages == other.pages ? true : false;
			if (!result)
				return result;

    		result = this.printDensity == other.printDensity ? true : false;
			if (!result)
				return result;

    		result = this.printQuality == other.printQuality ? true : false;
			if (!result)
				return result;

    		result = this.motorMode == other.motorMode ? true : false;
			if (!result)
				return result;

    		result = this.autoPowerOffMins == other.autoPowerOffMins ? true : false;
			if (!result)
				return result;

    		result = this.language == other.language ? true : false;
			if (!result)
				return result;

    		result = this.printDirection == other.printDirection ? true : false;
			if (!result)
				return result;

    		result = this.printSpeed == other.printSpeed ? true : false;
			if (!result)
				return result;

    		result = this.threshold == other.threshold ? true : false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

    	return result;
	}
	@Override
	public final String toString()
	{
		return "TaskData [mBitmap=" + bitmap +
				", mPrintDensity=" + printDensity +
				", mPrintSpeed=" + printSpeed +
				", mPrintQuality=" + printQuality +
				", mGapType=" + gapType +
				", mGapLen=" + gapLength +
				", mMotorMode=" + motorMode +
				", mAutoPowerOff=" + autoPowerOffMins +
				", mLanguage=" + language +
				", mPrintDirection=" + printDirection +
				", mPages=" + pages +
				", mThreshold=" + threshold +
				"]";
	}
}
