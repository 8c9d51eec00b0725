/*
 * Holds one print job's settings (a bitmap plus density, speed, quality, gap type and length,
 * motor mode, auto power-off, language, direction, copies and threshold) and turns them into the
 * ordered list of T10DataPackage commands for one page. buildPageData emits a page-start package,
 * a package for each setting that is zero or above, then height and byte-width packages for the
 * rotated and cropped bitmap. Next come the package from buildMagicPackage, run-length line
 * packages from the rows that getColorLineList packs to one bit per pixel, and a page-end package.
 * equals compares pixel data and every setting.
 */
package com.welsator.bluetoothprinter;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtil;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.welsator.bluetoothprinter.BluetoothSocketT10Package.T10DataPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class TaskDataT10
  implements Parcelable, Cloneable
{
  static
  {
    // Instance created once at class load; the result is not kept
    new TaskDataT10();
  }

  /**
   * Android reads a public static CREATOR field on Parcelable classes to build instances and
   * arrays from a Parcel.
   */
  public static final Creator<TaskDataT10> CREATOR = new Creator()
  {
    public TaskDataT10 createFromParcel(Parcel in)
    {
      return null;
    }
    
    public TaskDataT10[] newArray(int size)
    {
      return new TaskDataT10[size];
    }
  };
  /**
   * Source image; when null, buildPageData returns null before building anything.
   */
  private Bitmap m_bmp;
  /**
   * Each int setting is treated as unset while negative, and buildPageData then adds no package
   * for it. mPrintDirection and mThreshold differ: a negative direction prints unrotated, and a
   * negative threshold means 192.
   */
  private int mAutoPowerOff;
  private int mGapLen;
  private int mGapType;
  private int mLanguage;
  private int mMotorMode;
  /**
   * Filled from the constructor's copies argument.
   */
  protected int mPages;
  private int mPrintDensity;
  /**
   * Accepts either the codes 0 to 3 or the angles 0, 90, 180, 270 and 360.
   */
  private int mPrintDirection;
  private int mPrintQuality;
  private int mSpeed;
  private int mThreshold;
  
  /**
   * Every setting starts at -100 and there is no bitmap, so every optional setting package would
   * be skipped.
   */
  private TaskDataT10()
  {
    this.m_bmp = null;
    this.mPrintDensity = -100;
    this.mSpeed = -100;
    this.mPrintQuality = -100;
    this.mGapType = -100;
    this.mGapLen = -100;
    this.mMotorMode = -100;
    this.mAutoPowerOff = -100;
    this.mLanguage = -100;
    this.mPrintDirection = -100;
    this.mPages = -100;
    this.mThreshold = -100;
  }
  
  /**
   * Stores the arguments as given with no range checks; copies is stored in mPages.
   */
  protected TaskDataT10(Bitmap bmp, int density, int speed, int quality, int gapType, int gapLen, int motorMode, int autoPowerOff, int language, int direction, int copies, int threshold)
  {
    this.m_bmp = bmp;
    this.mPrintDensity = density;
    this.mSpeed = speed;
    this.mPrintQuality = quality;
    this.mGapType = gapType;
    this.mGapLen = gapLen;
    this.mMotorMode = motorMode;
    this.mAutoPowerOff = autoPowerOff;
    this.mLanguage = language;
    this.mPrintDirection = direction;
    this.mPages = copies;
    this.mThreshold = threshold;
  }
  
  /**
   * Packs each bitmap row into (width + 7) / 8 bytes, one bit per pixel, then drops trailing zero
   * bytes. A pixel sets its bit when BluetoothUtil.toGray of its RGB is at most threshold. Returns
   * null for a null bitmap, otherwise one array per row, top to bottom.
   */
  private static List getColorLineList(Bitmap bitmap, int threshold)
  {

    if (bitmap == null) {
      return null;
    }

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Row-major ARGB values, so pixel (x, y) sits at y * width + x.
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    int byteNum = (width + 7) / 8;
    List<byte[]> lines = new ArrayList(height);

    for (int y = 0; y < height; y++)
    {
      byte[] byteLine = new byte[byteNum];

      int n = 0;
      while (n < byteNum)
      {
        byteLine[n] = 0;
        n++;
      }

      int x = 0;
      while (x < width)
      {
        int color = pixels[(y * width + x)];
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (BluetoothUtil.toGray(red, green, blue) <= threshold) {
          // Bits fill from the most significant end: x = 9 goes to byte 1 with mask 0x80 >> 1 =
          // 0x40, and x = 3 goes to byte 0 with 0x10.
          byteLine[(x / 8)] = (byte)(byteLine[(x / 8)] | 0x80 >> x % 8);
        }
        x++;
      }

      // Trim trailing zero bytes; an all-zero line keeps its full length
      int end = byteLine.length - 1;
      while (end >= 0)
      {
        if (byteLine[end] == 0)
        {
          end--;
          continue;
        }

        // Keeps bytes 0 through end: a row {0x10, 0x00, 0x00} stops with end at 0 and becomes
        // {0x10}.
        byte[] byteNew = new byte[end + 1];
        for (int k = 0; k < end + 1; k++) {
          byteNew[k] = byteLine[k];
        }
        byteLine = byteNew;
        break;
      }
      lines.add(byteLine);
    }

    return lines;
  }

  

  /**
   * Scores each line with BluetoothUtil.calcMagicN and sends two values in a CMD_PAGE_PARAM
   * package: the highest single score and the highest window average. buildPageData passes
   * labelHeight as windowSize.
   */
  private static T10DataPackage buildMagicPackage(List<byte[]> lineList, int windowSize)
  {
    int[] lineMaxCnt = BluetoothUtil.clearIntBuf(new int[2], 0);
    int count = 0;
    int start = 0;
    int sum = 0;
    Iterator<byte[]> lineIterator = lineList.iterator();
    while (lineIterator.hasNext())
    {
      // lineMaxCnt[0] ends as the largest single-line value. lineMaxCnt[1] ends as the largest integer
      // average over windowSize consecutive lines.
      int magic = BluetoothUtil.calcMagicN(lineIterator.next());
      if (magic > lineMaxCnt[0]) {
        lineMaxCnt[0] = magic;
      }
      sum += magic;
      count++;
      // sum holds the last windowSize values. The average is taken, then the oldest line's value
      // is removed. With windowSize 3 and values 2,4,6,8 the averages are 12/3=4 and 18/3=6, so
      // lineMaxCnt[1] is 6.
      if (count >= windowSize) {
        magic = sum / windowSize;
        if (magic > lineMaxCnt[1]) {
          lineMaxCnt[1] = magic;
        }
        // The leaving line's score is computed again from the list rather than stored, so lineList
        // must allow indexed access.
        sum -= BluetoothUtil.calcMagicN(lineList.get(start));
        start++;
      }
    }
    // The window never filled, so the average over all lines is used: scores 3, 6, 9 with
    // windowSize 5 give 18 / 3 = 6.
    if (count < windowSize)
    {
      int average = sum / count;
      if (average > lineMaxCnt[1]) {
        lineMaxCnt[1] = average;
      }
    }
    return T10DataPackage.generateDataPackage(lineMaxCnt, T10DataPackage.CMD_PAGE_PARAM, null);
  }
  
  /**
   * Returns the packages in send order, or null when there is no bitmap or no line list.
   * labelWidth (pixels) limits the image width; labelHeight only sets the averaging window in
   * buildMagicPackage.
   */
  protected final List buildPageData(int labelWidth, int labelHeight)
  {
    if (this.m_bmp == null) {
      return null;
    }
    
    List<T10DataPackage> lstPkg = new ArrayList();
    // Running total of package lengths, used only for the log line at the end.
    int nByteNum = 0;
    
    T10DataPackage pkgStart = T10DataPackage.generateDataPackage(null, T10DataPackage.CMD_PAGE_START, null);
    if (pkgStart != null) {
      lstPkg.add(pkgStart);
      if (lstPkg.size() > 0) {
        nByteNum += lstPkg.get(lstPkg.size() - 1).length();
      }
    }
    
    T10DataPackage pkgDensity;
    // The same pattern repeats for each setting below: a negative value adds no package, and zero
    // or above sends the value as its single argument.
    if (this.mPrintDensity < 0) {
      pkgDensity = null;
    } else {
      int[] nDwDensity = { this.mPrintDensity };
      pkgDensity = T10DataPackage.generateDataPackage(nDwDensity, T10DataPackage.CMD_DENSITY, null);
    }
    if (pkgDensity != null) {
        lstPkg.add(pkgDensity);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
    }
    
    T10DataPackage pkgSpeed;
    if (this.mSpeed < 0) {
    	pkgSpeed = null;
     } else {
      int[] nDwSpeed = { this.mSpeed };
      pkgSpeed = T10DataPackage.generateDataPackage(nDwSpeed, T10DataPackage.CMD_SPEED, null);
    }
    if (pkgSpeed != null) {
        lstPkg.add(pkgSpeed);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgPrintQuality;
    if (this.mPrintQuality < 0) {
    	pkgPrintQuality = null;
	} else {
      int[] nDwPrintQuality = { this.mPrintQuality };
      pkgPrintQuality = T10DataPackage.generateDataPackage(nDwPrintQuality, T10DataPackage.CMD_QUALITY, null);
    }
    if (pkgPrintQuality != null) {
        lstPkg.add(pkgPrintQuality);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgGapType;
    if (this.mGapType < 0) {
    	pkgGapType = null;
	} else {
      int[] nDwGapType = { this.mGapType };
      pkgGapType = T10DataPackage.generateDataPackage(nDwGapType, T10DataPackage.CMD_GAPTYPE, null);
    }
    if (pkgGapType != null) {
        lstPkg.add(pkgGapType);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgGapLen;
    if (this.mGapLen < 0) {
    	pkgGapLen = null;
	} else {
      int[] nDwGapLen = { this.mGapLen };
      pkgGapLen = T10DataPackage.generateDataPackage(nDwGapLen, T10DataPackage.CMD_GAPLEN, null);
    }
    if (pkgGapLen != null) {
        lstPkg.add(pkgGapLen);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgMotorMode;
    if (this.mMotorMode < 0) {
    	pkgMotorMode = null;
	} else {
      int[] nDwMotorMode = { this.mMotorMode };
      pkgMotorMode = T10DataPackage.generateDataPackage(nDwMotorMode, T10DataPackage.CMD_MOTORMODE, null);
    }
    if (pkgMotorMode != null) {
        lstPkg.add(pkgMotorMode);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgAutoPowerOff;
    if (this.mAutoPowerOff < 0) {
    	pkgAutoPowerOff = null;
	} else {
      int[] nDwAutoPowerOff = { this.mAutoPowerOff };
      pkgAutoPowerOff = T10DataPackage.generateDataPackage(nDwAutoPowerOff, T10DataPackage.CMD_AUTOPOWEROFF, null);
    }
    if (pkgAutoPowerOff != null) {
        lstPkg.add(pkgAutoPowerOff);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgLanguage;
    if (this.mLanguage < 0) {
    	pkgLanguage = null;
	} else {
      int[] nDwLanguage = { this.mLanguage };
      pkgLanguage = T10DataPackage.generateDataPackage(nDwLanguage, T10DataPackage.CMD_LANGUAGE, null);
    }
    if (pkgLanguage != null) {
        lstPkg.add(pkgLanguage);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    Bitmap bmp;
    // Each code and its angle share one rotation; 3 and 270 rotate by -90. Unmatched values,
    // including -100, fall to default and rotate by 0.
    switch (this.mPrintDirection)
    {
    case 0:
    case 360:
	default:
      bmp = BluetoothUtil.rotateBmp(this.m_bmp, 0);
      break;
    case 1:
    case 90:
      bmp = BluetoothUtil.rotateBmp(this.m_bmp, 90);
      break;
    case 2:
    case 180:
      bmp = BluetoothUtil.rotateBmp(this.m_bmp, 180);
      break;
    case 3:
    case 270:
      bmp = BluetoothUtil.rotateBmp(this.m_bmp, -90);
    }
    
    int w = bmp.getWidth();
    int h = bmp.getHeight();
    // Only width is limited, and the crop is centred: w = 400 with labelWidth = 384 keeps columns
    // 8 to 391. Height is left as is.
    if (w > labelWidth)
    {
      bmp = Bitmap.createBitmap(bmp, (w - labelWidth) / 2, 0, labelWidth, h);
      w = bmp.getWidth();
      h = bmp.getHeight();
    }
    
    T10DataPackage pkgHeight;
    // Height is the row count after rotation and cropping.
    int[] nDwHeight = { h };
    pkgHeight = T10DataPackage.generateDataPackage(nDwHeight, T10DataPackage.CMD_PAGE_HEIGHT, null);
    if (pkgHeight != null) {
        lstPkg.add(pkgHeight);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    T10DataPackage pkgWidth;
    // Width is sent in bytes per row, the same rounding as getColorLineList: 384 pixels give 48
    // and 385 give 49.
    int nByteWidth = (w + 7) / 8;
    int[] nDwWidth = { nByteWidth };
    pkgWidth = T10DataPackage.generateDataPackage(nDwWidth, T10DataPackage.CMD_PAGE_WIDTH, null);
    if (pkgWidth != null) {
        lstPkg.add(pkgWidth);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }
    
    // Zero is a valid threshold; only negative values fall back to 192.
    int gray = 192;
    if (this.mThreshold >= 0) {
      gray = this.mThreshold;
    }
    
    List<byte[]> lstLine = getColorLineList(bmp, gray);
    if (lstLine == null) {
    	return null;
    }


    // The magic package goes after the page size packages and before any line package.
    T10DataPackage pkgMagic = buildMagicPackage(lstLine, labelHeight);
    if (pkgMagic != null) {
        lstPkg.add(pkgMagic);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }


    // nSame counts how many lines after the current one are equal to it, and a run is sent once at
    // its last line. Lines A, A, B: index 0 raises nSame to 1, index 1 sends A with count 1, and
    // index 2 sends B with count 0.
    int nSame = 0;
    for (int i = 0; i < lstLine.size(); i++)
    {
      byte[] curLine = lstLine.get(i);
      byte[] nextLine = null;
      if (i < lstLine.size() - 1) {
        nextLine = lstLine.get(i + 1);
      }
      
      if ((nextLine != null) && (BluetoothUtil.same(curLine, nextLine)))
      {
        nSame++;
      }
      else
      {
        // Lines that BluetoothUtil.isspaceline accepts go out as a CMD_PAGE_LINE package carrying
        // only the repeat count, with no pixel bytes.
        if (BluetoothUtil.isspaceline(curLine))
        {
          int[] nDwSpaceNum = { nSame };
          T10DataPackage pkgSpaceLine = T10DataPackage.generateDataPackage(nDwSpaceNum, T10DataPackage.CMD_PAGE_LINE, null);
          if (pkgSpaceLine != null) {
            lstPkg.add(pkgSpaceLine);
            if (lstPkg.size() > 0) {
              nByteNum += lstPkg.get(lstPkg.size() - 1).length();
            }
          }
          

        } 
        else
        {
          // Leading bytes before notspaceposition's index are left out, and that offset is sent
          // with the repeat count. If it returns 2 for a 4-byte line, nValidNumber is 2 and the
          // package carries 2 bytes.
          int nHeadSpace = BluetoothUtil.notspaceposition(curLine);
          int nValidNumber = curLine.length - nHeadSpace;
          byte[] aValidLine = new byte[nValidNumber];
          aValidLine = BluetoothUtil.clear(aValidLine, (byte)0);
          curLine = BluetoothUtil.copy(curLine, nHeadSpace, aValidLine, nValidNumber);
          
          int[] nSameHead = { nSame, nHeadSpace };
          
          T10DataPackage pkgNotSpaceLine = T10DataPackage.generateDataPackage(nSameHead, T10DataPackage.CMD_PAGE_PRINT, curLine);
            if (pkgNotSpaceLine != null) {
              lstPkg.add(pkgNotSpaceLine);
              if (lstPkg.size() > 0) {
                nByteNum += lstPkg.get(lstPkg.size() - 1).length();
              }
            }   
        }
        // Resets the run count after each emitted line so the next run starts from zero.
        nSame = 0;
      }
    }


    // Closes the page; nByteNum then holds the summed length of every package in the list.
    T10DataPackage pkgFinish = T10DataPackage.generateDataPackage(null, T10DataPackage.CMD_PAGE_END, null);
    if (pkgFinish != null) {
        lstPkg.add(pkgFinish);
        if (lstPkg.size() > 0) {
          nByteNum += lstPkg.get(lstPkg.size() - 1).length();
        }
      }

    Log.i("DZBluetoothSynchronous", "One Page Data Bytes: " + nByteNum);
    return lstPkg;
  }

  /**
   * Object.clone copies the fields shallowly, so the copy shares the same Bitmap object. Returns
   * null when cloning throws.
   */
  private TaskDataT10 copy()
  {
    TaskDataT10 taskData = null;
    try {
      taskData = (TaskDataT10)super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return taskData;
  }

  public int describeContents()
  {
    return 0;
  }

  /**
   * True when both bitmaps are null or give equal pixel arrays and every int field matches. Any
   * exception, such as a failed cast for another type or a null bitmap on the other side only, is
   * caught and leaves the result false.
   */
  public final boolean equals(Object other)
  {
    boolean equal = false;
    if (this == other) {
      equal = true;
    }
    else if (other != null) {
      try
      {
        TaskDataT10 that = (TaskDataT10)other;
        if (this.m_bmp == null)
        {
          if (that.m_bmp != null) {
            return equal;
          }
        } 
        else
        {
          // Reads every pixel of both bitmaps into full-size arrays, so cost grows with image
          // area.
          int[] pixels = new int[this.m_bmp.getWidth() * this.m_bmp.getHeight()];
          this.m_bmp.getPixels(pixels, 0, this.m_bmp.getWidth(), 0, 0, this.m_bmp.getWidth(), this.m_bmp.getHeight());
          int[] otherPixels = new int[that.m_bmp.getWidth() * that.m_bmp.getHeight()];
          that.m_bmp.getPixels(otherPixels, 0, that.m_bmp.getWidth(), 0, 0, that.m_bmp.getWidth(), that.m_bmp.getHeight());
          if (!Arrays.equals(pixels, otherPixels)) {
            return equal;
          }
        }
        if (mGapLen == that.mGapLen && mGapType == that.mGapType && mPages == that.mPages
        		  && mPrintDensity == that.mPrintDensity && mPrintQuality == that.mPrintQuality
        		  && mMotorMode == that.mMotorMode && mAutoPowerOff == that.mAutoPowerOff
        		  && mLanguage == that.mLanguage && mPrintDirection == that.mPrintDirection
        		  && mSpeed == that.mSpeed) {
          // Reached only when all other settings match, so the threshold alone decides the result
          // here.
          equal = mThreshold == that.mThreshold;
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return equal;
  }


  public final String toString()
  {
    return "TaskData [matBitmap=" + this.m_bmp + ", mPrintDensity=" + this.mPrintDensity + ", mPrintSpeed=" + this.mSpeed + ", mPrintQuality=" + this.mPrintQuality + ", mGapType=" + this.mGapType + ", mGapLen=" + this.mGapLen + ", mMotorMode=" + this.mMotorMode + ", mAutoPowerOff=" + this.mAutoPowerOff + ", mLanguage=" + this.mLanguage + ", mPrintDirection=" + this.mPrintDirection + ", mPages=" + this.mPages + ", mThreshold=" + this.mThreshold + "]";
  }
  
  public void writeToParcel(Parcel dest, int flags) {}
}
