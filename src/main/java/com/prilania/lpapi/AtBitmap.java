/*
 * Renders label pages into Android bitmaps. A job holds a list of page bitmaps, and one shared
 * Canvas and Paint draw text, barcodes, shapes, lines and images onto the newest page. Sizes and
 * positions arrive in caller units: pixels, or hundredths of a millimetre when the scale unit is
 * 1. They are converted to pixels with the job's dpi before drawing. An item with a per-item
 * orientation is first rendered upright into a temporary bitmap, then drawToCanvas rotates it and
 * aligns it into its area. The expected order is startJob, draw calls (which open a page on
 * demand), endPage or endJob, then getJobPages; drawing without startJob opens an implicit
 * one-page job that endPage finishes.
 */
package com.prilania.lpapi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.prilania.common.KMAssets;
import com.prilania.common.KMLog;
import com.prilania.lpapi.helper.EncodeHelper;
import com.prilania.printer.IKMPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AtBitmap implements IAtBitmap{
	
	public static final KMLog Log =KMLog.getLog("LPAPI");
	/**
	 * Pages of the current job in creation order; the last entry is the page the shared canvas
	 * draws on. Null until a job is initialised and again after clearJobData.
	 */
	private LinkedList<Bitmap> bmpList = null;
	/**
	 * Set once getJobPages hands the pages out; clearJobData then drops the list without recycling
	 * those bitmaps, because the caller now holds them.
	 */
	private boolean bmpListGot = false;
	/**
	 * True only when the job was opened through startJob; it decides whether endPage just closes
	 * the page or ends the whole implicit job.
	 */
	private boolean userCallStartJob = false;
	/**
	 * True from adding a page bitmap until endPage or endJob; while set, startPage and
	 * startPageCheck reuse the last page instead of adding one.
	 */
	private boolean pageHasStarted = false;
	/**
	 * True from initJob until endJob or clearJobData; getJobPages refuses to return pages while it
	 * is set.
	 */
	private boolean jobHasStarted = false;
	private Canvas canvas = null;
	private Paint paint = null;
	/**
	 * Page orientation given to startJob (0-3 or degrees). It is applied to whole pages only, by
	 * rotateBmpList at endJob, unlike the per-item orientation field.
	 */
	private int initOrientation = 0;
	/**
	 * 1 means caller values are hundredths of a millimetre, 0 means pixels; see the unitChange_
	 * helpers at the end.
	 */
	private int scaleUnit = 1;
	/**
	 * Gap between labels in pixels; it is only stored, and converted back when startPage rebuilds
	 * an implicit job.
	 */
	private float gapLen = 0;
	private String jobName = null;
	private int bmpDPI = 203;
	/**
	 * Pixels per millimetre for the dpi, using 25.4 mm per inch; at 203 dpi this is about 7.99.
	 */
	private float pixelsPerMM = 1 * bmpDPI / 25.4f;
	/**
	 * Page size in pixels; 800 by 800 is used only if startPage opens an implicit job before any
	 * startJob has set a size.
	 */
	private float labelHeight = 800;
	private float labelWidth = 800;
	/**
	 * Colour each new page is filled with in startPage; transparent by default.
	 */
	private int backgroundColor = Color.TRANSPARENT;
	/**
	 * Extra encoder options for 2D codes. draw2DCode reads the key CHARACTER_SET (any object,
	 * through toString) and the key ERROR_CORRECTION (an Integer index into
	 * ErrorCorrectionLevel.values()).
	 */
	private final HashMap<String, Object> drawParams = new HashMap<String, Object>();
	/**
	 * Per-item rotation in degrees (0, 90, 180 or 270), used by every draw call while rendering an
	 * item.
	 */
	private int orientation = 0;
	/**
	 * Extra spacing between text lines in pixels; at 0 the line pitch equals the font height for
	 * plain text.
	 */
	private static final float TEXTLINEDISTANCE = 0;
	/**
	 * 0 left, 1 centre, 2 right, as read by getHorizontalAlignmentXaxis and the text line
	 * alignment.
	 */
	private int horizontalAlignment = 0;
	private int verticalAlignment = 0;
	/**
	 * With 1 (the default), rectangle and ellipse strokes are inset by half the line width, and
	 * non-vertical lines are shifted by half their width. With 0, lines stay on the given points,
	 * and rectangle paths keep their left/top edge while the right/bottom edge moves in by the
	 * full width.
	 */
	private int penAlignment = 1;
	/**
	 * Set by horizontal alignment value 3; it makes draw1DBarcode keep the caller's alignments for
	 * the caption instead of forcing centre or middle. Nothing in this class sets it back to
	 * false.
	 */
	private boolean sameAs1DBarcode = false;

	/**
	 * 二维码类型
	 * 
	 */
	public interface BarcodeType2D {
		/** QR码 */
		static final int QR_CODE = 41;

		/** Data Matrix */
		static final int DATA_MATRIX = 42;

		/** PDF 417码 */
		static final int PDF_417 = 43;
	}

	public AtBitmap(){
		
	}
	/**
	 * The printer argument is not stored; the object starts with the same defaults as the
	 * no-argument constructor.
	 */
	public AtBitmap(IKMPrinter p){
		
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#setBackground(int)
	 */
	@Override
	public void setBackground(int color){
		// Only pages created afterwards in startPage are filled with this colour; the current page
		// is not refilled.
		backgroundColor = color;
	}

	@Override
	public void setDrawParam(String name, Object value){
		// A later put with the same name replaces the earlier value; values are read at each
		// draw2DCode call.
		drawParams.put(name, value);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#startJob(int, int, int, int, int, java.lang.String, int)
	 */
	@Override
	public int startJob(int width, int height, int m_gap, int m_orientation, int m_unit, String jobName, int bmp_dpi) {
		// A successful initJob discards any previous unfetched pages. The flag then marks the job
		// as explicit, so endPage only closes a page.
		int res = initJob(width, height, m_gap, m_orientation, m_unit, jobName, bmp_dpi);
		if(res == 0){
			userCallStartJob = true;
		}
		return res;
	}
	

	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#startJob(int, int)
	 */
	@Override
	public int startJob(int width, int height){
		// Chains through the overloads below: 203 dpi, page orientation 0, unit
		// LabelScaleUnit.MM01, no gap and no job name.
		return startJob(width, height, 203);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#startJob(int, int, int)
	 */
	@Override
	public int startJob(int width, int height, int bmp_dpi){
		return startJob(width, height, 0, bmp_dpi);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#startJob(int, int, int, int)
	 */
	@Override
	public int startJob(int width, int height, int m_orientation, int bmp_dpi){
		return startJob(width, height, m_orientation, LabelScaleUnit.MM01, bmp_dpi);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#startJob(int, int, int, int, int)
	 */
	@Override
	public int startJob(int width, int height, int m_orientation, int bmp_unit, int bmp_dpi){
		return startJob(width, height, 0, m_orientation, bmp_unit, null, bmp_dpi);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#abortJob()
	 */
	@Override
	public int abortJob(){
		// Drops all pages, recycling them unless already fetched, and clears the explicit-job
		// flag; it always reports OK.
		clearJob();
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#endJob()
	 */
	@Override
	public int endJob(){
		// A job with no pages is cleared and reported as having no print data.
		if(bmpList == null || bmpList.size() <= 0){
			clearJob();
			return ResultCode.NOPRINTDATA;
		}else{
			// Pages are rotated for the page orientation only here, after all drawing; the list is
			// kept so getJobPages can return it.
			rotateBmpList();
			pageHasStarted = false;
			jobHasStarted = false;
			userCallStartJob = false;
		}
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getJobPages(java.util.List)
	 */
	@Override
	public int getJobPages(List<Bitmap> bmps){
		if(bmps == null)
			return ResultCode.PARAM_ERROR;
		// Pages are handed out only after endJob, or the endPage of an implicit job, has cleared
		// jobHasStarted.
		if(jobHasStarted){
			return ResultCode.PRINTDATANOTREADY;
		}
		
		if(bmpList == null || bmpList.size() <= 0)
			return ResultCode.NOPRINTDATA;
		
		// Marks the pages as owned by the caller so a later clearJobData will not recycle them;
		// the same Bitmap objects are added to the caller's list.
		bmpListGot = true;
		for(Bitmap bmp : bmpList)
			bmps.add(bmp);
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getJobPages()
	 */
	@Override
	public List<Bitmap> getJobPages(){
		List<Bitmap> list = new ArrayList<Bitmap>();
		// Any non-zero result code becomes a null return, so this overload cannot tell the caller
		// which check failed.
		if(getJobPages(list) != 0)
			list = null;
		return list;
	}
	
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#startPage()
	 */
	@Override
	public int startPage(){
		int res;
		// Without an active job, an implicit job is rebuilt from the last label size, gap, page
		// orientation, unit and dpi. Sizes are held in pixels, so they are converted back to
		// caller units before initJob converts them again.
		if((canvas == null || paint == null || bmpList == null) || jobHasStarted == false){
			res = initJob(unitChange_IndataOut(labelWidth), unitChange_IndataOut(labelHeight), unitChange_IndataOut(gapLen), initOrientation, scaleUnit, jobName, bmpDPI);
			// Marks the job as implicit, so the next endPage ends the whole job.
			userCallStartJob = false;
			if(res != 0)
				return res;
		}
		
		// A page that is already open is reused, so repeated calls add nothing.
		if(bmpList.size() > 0 && pageHasStarted)
			return ResultCode.OK;
		
		// The page size is truncated to whole pixels; for example 50 mm at 203 dpi is 399.6 px,
		// giving 399.
		Bitmap bmp = Bitmap.createBitmap((int)labelWidth, (int)labelHeight, Bitmap.Config.ARGB_8888);
		bmpList.add(bmp);
		
		// The shared canvas now draws into the new page; earlier pages keep what was drawn on
		// them.
		canvas.setBitmap(bmpList.get(bmpList.size() - 1));
		canvas.drawColor(backgroundColor);
		
		pageHasStarted = true;
		
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#endPage()
	 */
	@Override
	public int endPage(){
		// For an implicit job each endPage finishes the job, so such a job holds one page; the
		// next draw call starts a new job.
		if(!userCallStartJob)
			return endJob();
		
		// Only closes the page; the next draw call or startPage appends a new page.
		pageHasStarted = false;
		return ResultCode.OK;
	}

	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#setItemOrientation(int)
	 */
	@Override
	public int setItemOrientation(int orientationType){
		// Accepts quarter-turn counts 0-3 or degrees; for example 2 and 180 both store 180. Any
		// other value leaves the orientation unchanged.
		switch(orientationType){
		case 0:
		case 1:
		case 2:
		case 3:
			orientation = orientationType * 90;
			break;
		case 90:
		case 180:
		case 270:
			orientation = orientationType;
			break;
		default:
			return ResultCode.PARAM_ERROR;
		}
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getItemOrientation()
	 */
	@Override
	public int getItemOrientation(){
		return orientation;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#setItemHorizontalAlignment(int)
	 */
	@Override
	public int setItemHorizontalAlignment(int alignmentType){
		// Value 3 does not change the stored alignment; it only sets sameAs1DBarcode.
		switch(alignmentType){
		case 0:
		case 1:
		case 2:
			horizontalAlignment = alignmentType;
			break;
		case 3:
			sameAs1DBarcode = true;
			break;
		default:
			return ResultCode.PARAM_ERROR;
		}
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getItemHorizontalAlignment()
	 */
	@Override
	public int getItemHorizontalAlignment(){
		return horizontalAlignment;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#setItemVerticalAlignment(int)
	 */
	@Override
	public int setItemVerticalAlignment(int alignmentType){
		// 0 top, 1 middle, 2 bottom, as read by getVerticalAlignmentYaxis and the text alignment
		// for 90 and 270.
		switch(alignmentType){
		case 0:
		case 1:
		case 2:
			verticalAlignment = alignmentType;
			return ResultCode.OK;
		default:
			return ResultCode.PARAM_ERROR;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getItemVerticalAlignment()
	 */
	@Override
	public int getItemVerticalAlignment(){
		return verticalAlignment;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#setItemPenAlignment(int)
	 */
	@Override
	public int setItemPenAlignment(int  penAlignmentType){
		switch(penAlignmentType){
		case 0:
		case 1:
			penAlignment = penAlignmentType;
			return ResultCode.OK;
		default:
			return ResultCode.PARAM_ERROR;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getItemPenAlignment()
	 */
	@Override
	public int getItemPenAlignment(){
		return penAlignment;
	}
	
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#getStrPrintLength(java.lang.String, int, int)
	 */
	@Override
	public int getStrPrintLength(String strData, int fontPixelHeight, int fontStyle){
		// Returns the text width in caller units, or -1 for null text, a non-positive height or an
		// unknown style.
		if(strData == null || fontPixelHeight <= 0)
			return -1;
		
		/* 实际字符高度与像素大小近似的关系 */
		float f_fontHeight = unitChange_OutDataIn(fontPixelHeight);
		
		if(f_fontHeight <= 0)
			return -1;
		
		// A fresh paint is built on each call, so this measurement never touches the job's shared
		// paint and works before any job exists; getPaint loads the font each time.
		Paint tempPaint = getPaint();
		tempPaint.setAntiAlias(true);
		tempPaint.setColor(Color.BLACK);
		tempPaint.setStyle(Paint.Style.STROKE);
		
		/* 字体风格	0正常,1黑体,2斜体,3斜体黑体,4下划线,8删除线 */
		switch(fontStyle){
		case 0:
			tempPaint.setStyle(Paint.Style.FILL);
			tempPaint.setTextSize(f_fontHeight);
			// The width is the sum of per-character advances from getLineTextWidth, converted back
			// and rounded up to caller units.
			return unitChange_IndataOut(getLineTextWidth(strData, tempPaint));
		case 1:
			tempPaint.setFakeBoldText(true);
			tempPaint.setStyle(Paint.Style.FILL);
			tempPaint.setTextSize(f_fontHeight);
			int temp = unitChange_IndataOut(getLineTextWidth(strData, tempPaint));
			tempPaint.setFakeBoldText(false);
			return temp;
		case 2:
			// Italic is a horizontal skew of -0.6, the same value the drawing paths use.
			tempPaint.setTextSkewX(-0.6f);
			tempPaint.setStyle(Paint.Style.FILL);
			tempPaint.setTextSize(f_fontHeight);
			temp = unitChange_IndataOut(getLineTextWidth(strData, tempPaint));
			tempPaint.setTextSkewX(0.0f);
			return temp;
		case 3:
			tempPaint.setFakeBoldText(true);
			tempPaint.setTextSkewX(-0.6f);
			tempPaint.setStyle(Paint.Style.FILL);
			tempPaint.setTextSize(f_fontHeight);
			temp = unitChange_IndataOut(getLineTextWidth(strData, tempPaint));
			tempPaint.setFakeBoldText(false);
			tempPaint.setTextSkewX(0.0f);
			return temp;
		case 4:
			tempPaint.setUnderlineText(true);
			tempPaint.setStyle(Paint.Style.FILL);
			tempPaint.setTextSize(f_fontHeight);
			temp = unitChange_IndataOut(getLineTextWidth(strData, tempPaint));
			tempPaint.setUnderlineText(false);
			return temp;
		case 8:
			tempPaint.setStrikeThruText(true);
			tempPaint.setStyle(Paint.Style.FILL);
			tempPaint.setTextSize(f_fontHeight);
			temp = unitChange_IndataOut(getLineTextWidth(strData, tempPaint));
			tempPaint.setStrikeThruText(false);
			return temp;
		default:
			return -1;
		}
	}
	
	/**
	 * Builds a paint whose typeface comes from a font file resolved through KMAssets. It falls
	 * back to Typeface.DEFAULT when no path is returned, when loading yields null, or when loading
	 * throws.
	 */
	private Paint getPaint() {
		Paint paint = new Paint();
		//Set default TTF font
		String fontFileName = KMAssets.getClonedFile("SIMHEI.TTF", KMAssets.MODE_SHAREDFONTS);
		if(fontFileName != null) {
			try {
				Typeface tf = Typeface.createFromFile(fontFileName);
				if(tf != null) {
					paint.setTypeface(tf);
					Log.v("", "Use SIMHEI.TTF as default font.");
				}else {
					paint.setTypeface(Typeface.DEFAULT);
					Log.e("", "Typeface.createFromFile() return null");
				}
			}catch (Throwable e){
				paint.setTypeface(Typeface.DEFAULT);
				Log.e("", "Typeface.createFromFile() failed for %s", e.toString());
			}
		}else {
			paint.setTypeface(Typeface.DEFAULT);
			Log.i("", "No SIMHEI.TTF, use system default font.");
		}
		return paint;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawText(java.lang.String, int, int, int, int, int, int)
	 */
	@Override
	public int drawText(String strData, int xpos, int ypos, int areaWidth, int areaHeight, int fontPixelHeight, int fontStyle){
		// Opens a page, and if needed an implicit job, before any style flag touches the shared
		// paint.
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		/* 字体风格	0正常,1黑体,2斜体,3斜体黑体,4下划线,8删除线 */
		switch(fontStyle){
		case 0:
			return drawTextToCanvas(strData, xpos, ypos, areaWidth, areaHeight, fontPixelHeight);
		case 1:
			// Style flags are set on the shared paint just for this item and reset afterwards, so
			// later items start plain.
			paint.setFakeBoldText(true);
			res = drawTextToCanvas(strData, xpos, ypos, areaWidth, areaHeight, fontPixelHeight);
			paint.setFakeBoldText(false);
			return res;
		case 2:
			paint.setTextSkewX(-0.6f);
			res = drawTextToCanvas(strData, xpos, ypos, areaWidth, areaHeight, fontPixelHeight);
			paint.setTextSkewX(0.0f);
			return res;
		case 3:
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f);
			res = drawTextToCanvas(strData, xpos, ypos, areaWidth, areaHeight, fontPixelHeight);
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0.0f);
			return res;
		case 4:
			paint.setUnderlineText(true);
			res = drawTextToCanvas(strData, xpos, ypos, areaWidth, areaHeight, fontPixelHeight);
			paint.setUnderlineText(false);
			return res;
		case 8:
			paint.setStrikeThruText(true);
			res = drawTextToCanvas(strData, xpos, ypos, areaWidth, areaHeight, fontPixelHeight);
			paint.setStrikeThruText(false);
			return res;
		default:
			// Only styles 0-4 and 8 are accepted; other sums, such as 5, are rejected.
			return ResultCode.PARAM_ERROR;
		}
	}

	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawText(java.lang.String, int, int, int, int)
	 */
	@Override
	public int drawText(String strData, int xpos, int ypos, int fontPixelHeight, int fontStyle){
		// An area of 0 by 0 means no wrapping, and the box is sized to the text.
		return drawText(strData, xpos, ypos, 0, 0, fontPixelHeight, fontStyle);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawText(java.lang.String, int, int, int)
	 */
	@Override
	public int drawText(String strData, int xpos, int ypos, int fontPixelHeight){
		return drawText(strData, xpos, ypos, fontPixelHeight, 0);
	}
	
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawRichText(java.lang.String, int, int, int, int, int, int)
	 */
	@Override
	public int drawRichText(String strData, int xpos, int ypos, int areaWidth, int areaHeight, int fontPixelHeight, int fontStyle){
		// Rich text: a backslash followed by b, i, s or u adds bold, italic, strike or underline
		// mid-line, a backslash followed by r resets the style, and a doubled backslash prints one
		// backslash.
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		// A copy of the shared paint carries the base style, so markers that change it never leak
		// into later items.
		Paint tempPaint = new Paint(paint);
		setPaintFontStyle(fontStyle, tempPaint);
		
		/* 参数检测 */
		if(strData == null || areaWidth < 0 || areaHeight < 0 || fontPixelHeight < 0)
			return ResultCode.PARAM_ERROR;
		// Blank text draws nothing but still counts as success.
		if(strData.trim() == null || strData.trim().equalsIgnoreCase(""))
			return ResultCode.OK;
		// A zero font height means the font fills the area height.
		if(fontPixelHeight <= 0){
			if(areaHeight <= 0)
				return ResultCode.PARAM_ERROR;
			fontPixelHeight = areaHeight;
		}
			
		float f_areaWidth = unitChange_OutDataIn(areaWidth);
		float f_areaHeight = unitChange_OutDataIn(areaHeight);
		float f_fontHeight = unitChange_OutDataIn(fontPixelHeight);
		if(f_areaWidth < 0 || f_areaHeight < 0 || f_fontHeight < 0)
			return ResultCode.PARAM_ERROR;
		if(f_fontHeight <= 0){
			if(f_areaHeight <= 0)
				return ResultCode.PARAM_ERROR;
			f_fontHeight = f_areaHeight;
		}
		/* 实际打印的区域width和height，允许item宽高都为0 */
		float itemWidth = getItemWidth(f_areaWidth, f_areaHeight, orientation);
		float itemHeight = getItemHeight(f_areaWidth, f_areaHeight, orientation);
		if(itemWidth < 0 || itemHeight < 0)
			return ResultCode.PARAM_ERROR;
		
		/* 字体风格	0正常,1黑体,2斜体,3斜体黑体,4下划线,8删除线 */
		Paint textPaint = tempPaint;
		/* 得到文字集 */
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(f_fontHeight);
		Paint temp = new Paint(textPaint);
		// Lines are split on newlines and on width, with the markers kept in the strings; an item
		// width of 0 turns off width wrapping. Copies of the paint are passed because the helpers
		// change its style as they meet markers.
		List<String> strList = getStringListWithChangeFontStyle(strData, f_fontHeight, (itemWidth <= 0) ? Float.MAX_VALUE - TEXTLINEDISTANCE : itemWidth - TEXTLINEDISTANCE, temp);
		if(strList == null || strList.size() <= 0)
			return ResultCode.SYSTEM_ERROR;
		
		/* 得到文字区域的width与height--实际打印出来的区域大小 */
		float boxWidth = 0, boxHeight = 0;
		// A fresh copy again; its style carries from line to line while measuring, matching how
		// drawing carries it below.
		temp = new Paint(textPaint);
		for(String str : strList){
			float curWidth = getLineTextWidthWithChangeFontStyle(str, temp);
			if(curWidth > boxWidth)
				boxWidth = curWidth;
		}
		if(itemWidth > 0 && boxWidth > itemWidth){
			boxWidth = itemWidth;
		}
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();  
		// Rich text uses the font's full ascent-to-descent height as line pitch, rather than the
		// font size used by plain text.
		float fontHeightTemp = fontMetrics.descent - fontMetrics.ascent; 
		// The extra 0.1 keeps boxHeight divided by the line pitch from dropping just below the
		// line count through float error.
		boxHeight = fontHeightTemp * strList.size() + 0.1f;
		if(itemHeight > 0 && boxHeight > itemHeight)
			boxHeight = itemHeight;
		
		/* 创建文字的位图 */
		Bitmap textBitmap = getNewBitmap(Math.round( (float) Math.ceil(boxWidth) ), Math.round( (float) Math.ceil(boxHeight) ), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
		Canvas tempCanvas = new Canvas(textBitmap);
		float x_textBitmap = 0, y_textBitamp = 0;
		
		int preLineNum = 0;
		
		Paint temp1 = null;
		String str = null;
		float x_adjust = 0;
		float[] widths = new float[1];
		char buffer ;
		boolean lastIsFirstBackslash;
		float printOffset;
		char lastChar;
		float lastWidth;
		float lastTextSkewX;
		Paint lastPaint;
		Rect bounds = null;
		// Counts the lines that fit in boxHeight: the whole lines, plus one more when the leftover
		// exceeds the font size, which can happen here because the pitch is larger than the font
		// size. For example, with font size 20 and pitch 28, a 50 px box gives 50 % 28 = 22 > 20,
		// so 1 + 1 = 2 lines; int += float truncates the quotient.
		preLineNum = (boxHeight % (fontHeightTemp + TEXTLINEDISTANCE) > f_fontHeight) ? 1 : 0;
		preLineNum += boxHeight / (fontHeightTemp + TEXTLINEDISTANCE);
		if(preLineNum < 1)
			preLineNum = 1;
		if(preLineNum > strList.size())
			preLineNum = strList.size();
		// Lines beyond preLineNum are not drawn at all.
		for(int i=0;i<preLineNum;i++){
			/* 每行文字对齐调整 */
			x_adjust = 0;/* 指文字在区域内X轴的调整量 */
			temp1 = new Paint(textPaint);
			// Each line's width is measured from a copy that holds the style left by the previous
			// line, so the alignment matches what will be drawn.
			float lastTextWidth =getLineTextWidthWithChangeFontStyle(strList.get(i), temp1);
			// Every line is aligned by horizontalAlignment alone, whatever the item orientation;
			// plain text instead aligns only its last line and maps the alignment per orientation.
			switch(horizontalAlignment){
			case 1:
				x_adjust = (boxWidth - lastTextWidth) / 2f;
				break;
			case 2:
				x_adjust = boxWidth - lastTextWidth;
				break;
			}
			
			// A line wider than the box is pinned to the left edge.
			if(x_adjust < 0){
				x_adjust = 0;
			}
			// 拆分绘制文字
			buffer = ' ';
			lastIsFirstBackslash = false;
			str = strList.get(i);
			printOffset = 0;
			lastChar = ' ';
			lastWidth = 0;
			lastTextSkewX = 0;
			lastPaint = new Paint(textPaint);
			for(int t=0;t<str.length();t++){
				buffer = str.charAt(t);
				/* 以反斜杠开头，意味着区分风格标识和实际文字 */
				if(buffer == '\\' && !lastIsFirstBackslash){
					lastIsFirstBackslash = true;
					continue;
				}
				if(lastIsFirstBackslash){
					lastIsFirstBackslash = false;
					/* 符合风格标识 */
					if(isFontStyleChar(buffer)){
						/* 添加对右旋渲染的支持 */
						if(lastTextSkewX < 0 && lastChar != ' ' && (buffer == 'r' || buffer == 'R')){
							bounds = new Rect();
							lastPaint.getTextBounds(String.valueOf(lastChar), 0, 1, bounds);
							printOffset -= lastWidth;
							printOffset += bounds.width();
							lastChar = ' ';
						}
						// The marker changes textPaint, and the change stays in effect for the
						// rest of this line and for the following lines.
						changePaintFontStyle(buffer, textPaint);
						continue;
					}
					/* 不符合风格标识，即缺少风格标识，此时执行与上次一致 */
				}
				// Each character is drawn on its own at the running offset, with its baseline at
				// minus the ascent plus one pitch per line. A backslash before a non-marker
				// character is dropped and that character is drawn, so a doubled backslash prints
				// one.
				tempCanvas.drawText(String.valueOf(buffer), x_textBitmap + x_adjust + printOffset, y_textBitamp - fontMetrics.ascent + (fontHeightTemp + TEXTLINEDISTANCE)*i, textPaint);
				/* 得到上个字符的偏移量 */
				widths[0] = 0;
				String charStr = String.valueOf(buffer);
				// The advance is measured with the current style, so the next character starts
				// right after this one.
				textPaint.getTextWidths(charStr, widths);
				lastWidth = widths[0];
				printOffset += lastWidth;
				lastChar = buffer;
				lastTextSkewX = textPaint.getTextSkewX();
				// Keeps a snapshot of the paint that drew this glyph, in case a later reset needs
				// its bounds.
				lastPaint = new Paint(textPaint);
			}
		}
		
		// The finished text image is rotated and aligned into the area on the page.
		drawToCanvas(textBitmap, unitChange_OutDataIn(xpos), unitChange_OutDataIn(ypos), f_areaWidth, f_areaHeight, textPaint);
		return ResultCode.OK;		
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#draw1DBarcode(java.lang.String, int, int, int, int, int, int)
	 */
	@Override
	public int draw1DBarcode(String content, int barcodeType, int x_pos, int y_pos, int areaWidth, int areaHeight, int textPixelHeight){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		// A barcode needs a positive area; the caption height may be 0 for no caption.
		if(content == null || areaWidth <= 0 || areaHeight <= 0 || textPixelHeight < 0)
			return ResultCode.PARAM_ERROR;
			
		String str = content.trim();
		if(str == null){
			return ResultCode.PARAM_ERROR;
		}
		// Empty content is replaced by a single space, so the encoder still gets input.
		if(str.length() <= 0 || str.equalsIgnoreCase(""))
			str = " ";
		float f_areaWidth = unitChange_OutDataIn(areaWidth);
		float f_areaHeight = unitChange_OutDataIn(areaHeight);
		float f_textHeight = unitChange_OutDataIn(textPixelHeight);
		/* 实际打印的区域width和height，允许item宽高都为0 */
		float itemWidth = getItemWidth(f_areaWidth, f_areaHeight, orientation);
		float itemHeight = getItemHeight(f_areaWidth, f_areaHeight, orientation);
		// The caption takes the bottom of the upright item, so the item height must exceed it.
		if(itemHeight <= f_textHeight)
			return ResultCode.PARAM_ERROR;
		
		EncodeHelper encode = new EncodeHelper(str);
		encode.setBarcodeFormat(barcodeType);
		encode.setBackgroundColor(true);
		// The code is encoded upright into the item width by the item height minus the caption.
		// For example, a 400x200 px area with a 24 px caption gives 400x176 at orientation 0, and
		// 200x376 at 90, which is later rotated to 376x200.
		Bitmap codeBitmap = encode.encodeAsBitmap(Math.round( (float) Math.ceil(itemWidth) ), Math.round( (float) Math.ceil(itemHeight - f_textHeight) ));
		if(codeBitmap == null)
			return ResultCode.SYSTEM_ERROR;
		// Returns the caption rectangle next to the bars, in pixels.
		float[] textDrawPoint = drawToCanvas(codeBitmap, unitChange_OutDataIn(x_pos), unitChange_OutDataIn(y_pos), f_textHeight, f_areaWidth, f_areaHeight, paint);
		/* 打印文字的区域 */
		
		if (textDrawPoint == null || textDrawPoint.length < 4) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		// With no caption requested, the bars alone are the result.
		if(textPixelHeight <= 0)
			return ResultCode.OK;
		int preHorizontalAlignment = horizontalAlignment;
		int preVerticalAlignment = verticalAlignment;
		// Unless alignment value 3 was set, the caption is centred along the bars: vertical middle
		// when the item is turned 90 or 270, horizontal centre otherwise.
		if(!sameAs1DBarcode){
			switch(orientation){
			case 90:
			case 270:
				setItemVerticalAlignment(ItemAlignment.MIDDLE);
				break;
			default:
				setItemHorizontalAlignment(ItemAlignment.CENTER);
				break;
			}
		}
		// The caption rectangle is converted back to caller units because drawTextToCanvas
		// converts its inputs again.
		res = drawTextToCanvas(str, unitChange_IndataOut(textDrawPoint[0]), unitChange_IndataOut(textDrawPoint[1]),
						unitChange_IndataOut(textDrawPoint[2]), unitChange_IndataOut(textDrawPoint[3]), textPixelHeight);
		// Restores the caller's alignments through the setters; both saved values are in 0-2, so
		// the setters accept them.
		setItemHorizontalAlignment(preHorizontalAlignment);
		setItemVerticalAlignment(preVerticalAlignment);
		return res;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#draw1DBarcode(java.lang.String, int, int, int, int)
	 */
	@Override
	public int draw1DBarcode(String content, int x_pos, int y_pos, int areaWidth, int areaHeight){
		// The caption height defaults to 3 mm, expressed in caller units.
		return draw1DBarcode(content, BarcodeType1D.AUTO, x_pos, y_pos, areaWidth, areaHeight, unitChange_IndataOut(3 * pixelsPerMM));
	}
	
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#draw2DQRCode(java.lang.String, int, int, int, int)
	 */
	@Override
	public int draw2DQRCode(String content, int x_pos, int y_pos, int width, int height){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		// 2D codes get no caption; see draw2DCode for the square sizing rule.
		return draw2DCode(content, x_pos, y_pos, width, height, BarcodeType2D.QR_CODE);
	}

	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#draw2DQRCode(java.lang.String, int, int, int)
	 */
	@Override
	public int draw2DQRCode(String content, int x_pos, int y_pos, int size){
		return draw2DQRCode(content, x_pos, y_pos, size, size);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#draw2DPdf417(java.lang.String, int, int, int, int)
	 */
	@Override
	public int draw2DPdf417(String content, int x_pos, int y_pos, int width, int height){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		return draw2DCode(content, x_pos, y_pos, width, height, BarcodeType2D.PDF_417);
	}
	
	//////矩形、圆、线
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawRectangle(int, int, int, int, int)
	 */
	@Override
	public int drawRectangle(int x_pos, int y_pos, int width, int height, int lineWidth){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if(lineWidth < 0 || width < 0 || height < 0)
			return ResultCode.PARAM_ERROR;
		
		// Android centres strokes on the path, hence the pen-alignment offsets below.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));

		int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
		int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);	
		canvas.drawRect(unitChange_OutDataIn(x_pos + offsetLT), unitChange_OutDataIn(y_pos + offsetLT), 
				unitChange_OutDataIn(x_pos + width + offsetRB), unitChange_OutDataIn(y_pos + height + offsetRB), paint);
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawFillRectangle(int, int, int, int)
	 */
	@Override
	public int drawFillRectangle(int x_pos, int y_pos, int width, int height){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if(width < 0 || height < 0)
			return ResultCode.PARAM_ERROR;
		
		// FILL is set back to STROKE afterwards, because the shared paint's style carries into
		// later calls.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(unitChange_OutDataIn(x_pos), unitChange_OutDataIn(y_pos), 
				unitChange_OutDataIn(width + x_pos), unitChange_OutDataIn(height + y_pos), paint);
		paint.setStyle(Paint.Style.STROKE);
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawRoundRectangle(int, int, int, int, int, int, int)
	 */
	@Override
	public int drawRoundRectangle(int x_pos, int y_pos, int width, int height, int ellipseWidth, int ellipseHeight, int lineWidth){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if(lineWidth < 0 || width < 0 || height < 0 || ellipseWidth < 0 || ellipseHeight < 0)
			return ResultCode.PARAM_ERROR;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
		
		int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
		int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
		RectF rect = new RectF(unitChange_OutDataIn(x_pos + offsetLT), unitChange_OutDataIn(y_pos + offsetLT), 
				unitChange_OutDataIn(width + x_pos + offsetRB), unitChange_OutDataIn(height + y_pos + offsetRB));
		// Corner radii are converted to pixels like the other lengths.
		canvas.drawRoundRect(rect, unitChange_OutDataIn(ellipseWidth), unitChange_OutDataIn(ellipseHeight), paint);
		
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawRoundRectangle(int, int, int, int, int, int)
	 */
	@Override
	public int drawRoundRectangle(int x_pos, int y_pos, int width, int height, int ellipseWidth, int lineWidth){
		return drawRoundRectangle(x_pos, y_pos, width, height, ellipseWidth, ellipseWidth, lineWidth);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawFillRoundRectangle(int, int, int, int, int, int)
	 */
	@Override
	public int drawFillRoundRectangle(int x_pos,
			int y_pos, int width, int height, int ellipseWidth, int ellipseHeight){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if(width < 0 || height < 0 || ellipseWidth < 0 || ellipseHeight < 0)
			return ResultCode.PARAM_ERROR;
		
		paint.setStyle(Paint.Style.FILL);
		RectF rect = new RectF(unitChange_OutDataIn(x_pos), unitChange_OutDataIn(y_pos), 
				unitChange_OutDataIn(width + x_pos), unitChange_OutDataIn(height + y_pos));
		canvas.drawRoundRect(rect, unitChange_OutDataIn(ellipseWidth), unitChange_OutDataIn(ellipseHeight), paint);
		paint.setStyle(Paint.Style.STROKE);
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawFillRoundRectangle(int, int, int, int, int)
	 */
	@Override
	public int drawFillRoundRectangle(int x_pos, int y_pos,
			int width, int height, int ellipseWidth){
		return drawFillRoundRectangle(x_pos, y_pos, width, height, ellipseWidth, ellipseWidth);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawEllipse(int, int, int, int, int)
	 */
	@Override
	public int drawEllipse(int x_pos, int y_pos, int pixelDiameterWidth, int pixelDiameterHeight, int lineWidth){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if(lineWidth < 0 || pixelDiameterWidth < 0 || pixelDiameterHeight < 0)
			return ResultCode.PARAM_ERROR;

		// The oval is fitted to the box after the same pen-alignment offsets as rectangles.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
		int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
		int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
		canvas.drawOval(new RectF(unitChange_OutDataIn(x_pos + offsetLT), unitChange_OutDataIn(y_pos + offsetLT),
				unitChange_OutDataIn(x_pos + pixelDiameterWidth + offsetRB), unitChange_OutDataIn(y_pos + pixelDiameterHeight + offsetRB)), paint);
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawEllipse(int, int, int, int)
	 */
	@Override
	public int drawEllipse(int x_pos, int y_pos, int pixelDiameter, int lineWidth){
		return drawEllipse(x_pos, y_pos, pixelDiameter, pixelDiameter, lineWidth);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawFillEllipse(int, int, int, int)
	 */
	@Override
	public int drawFillEllipse(int x_pos, int y_pos, int pixelDiameterWidth,
			int pixelDiameterHeight){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if(pixelDiameterWidth < 0 || pixelDiameterHeight < 0)
			return ResultCode.PARAM_ERROR;
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawOval(new RectF(unitChange_OutDataIn(x_pos), unitChange_OutDataIn(y_pos),
				unitChange_OutDataIn(x_pos + pixelDiameterWidth), unitChange_OutDataIn(y_pos + pixelDiameterHeight)), paint);
		paint.setStyle(Paint.Style.STROKE);
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawFillEllipse(int, int, int)
	 */
	@Override
	public int drawFillEllipse(int x_pos, int y_pos, int pixelDiameter){
		return drawFillEllipse(x_pos, y_pos, pixelDiameter, pixelDiameter);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawLine(int, int, int, int, int)
	 */
	@Override
	public int drawLine(int x1, int y1, int x2, int y2, int lineWidth){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		if (lineWidth < 0) {
			return ResultCode.PARAM_ERROR;
		}
		// Coordinates and width are converted to pixels; drawLineToCanvas applies the pen
		// alignment.
		return drawLineToCanvas(unitChange_OutDataIn(x1), unitChange_OutDataIn(y1), 
				unitChange_OutDataIn(x2), unitChange_OutDataIn(y2), unitChange_OutDataIn(lineWidth));
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawDashLine(int, int, int, int, int, int[], int)
	 */
	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int[] dashPixelArr, int dashLen){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		/* 参数检测 */
		if(dashPixelArr == null || dashPixelArr.length <= 0 || dashLen <= 0 || lineWidth < 0)
			return ResultCode.PARAM_ERROR;
		float f_lineWidth = unitChange_OutDataIn(lineWidth);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(f_lineWidth);
		
		float xStart, yStart, xEnd, yEnd;
		// Points are ordered left to right, so stepping in getDashLineNextPoint always advances in
		// x; for a vertical line (equal x) the second point becomes the start.
		if(x1 < x2){
			xStart = unitChange_OutDataIn(x1);
			yStart = unitChange_OutDataIn(y1);
			xEnd = unitChange_OutDataIn(x2);
			yEnd = unitChange_OutDataIn(y2);
		}else{
			xStart = unitChange_OutDataIn(x2);
			yStart = unitChange_OutDataIn(y2);
			xEnd = unitChange_OutDataIn(x1);
			yEnd = unitChange_OutDataIn(y1);
		}
		double lineLen = Math.sqrt( Math.pow(xStart - xEnd, 2) + Math.pow(yStart - yEnd, 2) );
		List<Float> dashLineList = getDashLineList(dashPixelArr, dashLen, lineLen);
		if(dashLineList == null || dashLineList.size() <= 0)
			return ResultCode.PARAM_ERROR;
		
		// For a vertical line xStart equals xEnd, so the division yields +Infinity for a line
		// going up the page or -Infinity for one going down, and getDashLineNextPoint handles
		// both.
		double k = getSlope(xStart, yStart, xEnd, yEnd);
		float[] linePoint = new float[4];
		linePoint[0] = xStart;
		linePoint[1] = yStart;
		// Segments alternate between dash and gap: the first pattern entry is drawn, the next is
		// skipped, and so on.
		boolean isPrint = true;
		int drawLineRet;
		for(float line : dashLineList){
			// Writes the segment's end into linePoint[2..3]; that end becomes the next start
			// below.
			getDashLineNextPoint(linePoint, line, k, f_lineWidth);
			if(isPrint){
				drawLineRet =drawLineToCanvas(linePoint[0], linePoint[1], linePoint[2], linePoint[3], f_lineWidth);
				// Stops at the first segment that fails; dashes drawn before it stay on the page.
				if(drawLineRet != 0){
					return drawLineRet;
				}
			}
			isPrint = isPrint ? false : true;
			linePoint[0] = linePoint[2];
			linePoint[1] = linePoint[3];
		}
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawDashLine(int, int, int, int, int, int, int)
	 */
	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int line, int gap){
		return drawDashLine(x1, y1, x2, y2, lineWidth, new int[]{line, gap}, 2);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawDashLine(int, int, int, int, int, int, int, int, int)
	 */
	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int line1, int gap1, int line2, int gap2){
		return drawDashLine(x1, y1, x2, y2, lineWidth, new int[]{line1, gap1, line2, gap2}, 4);
	}
	
	//////图片
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawImage(java.lang.String, int, int, int, int, int)
	 */
	@Override
	public int drawImage(String filePath, int xpos, int ypos, int imageWidth, int imageHeight, int grayValue){
		if(filePath == null)
			return ResultCode.PARAM_ERROR;
		
		int res = -1;
		FileInputStream fInStream = null;
		try{
			File f = new File(filePath);
			// A missing path or a directory is reported as an invalid file before any decoding.
			if (f.exists()&&f.isFile()) {
				fInStream = new FileInputStream(f);
			} else {
				return ResultCode.INVALID_FILE;
			}
			// Decoding and drawing go through the stream overload; the finally block closes the
			// stream on every path.
			res = drawBitmap(fInStream, xpos, ypos, imageWidth, imageHeight, grayValue);
			return res;
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return ResultCode.INVALID_FILE;
		}catch(Exception e){
			e.printStackTrace();
			return ResultCode.SYSTEM_ERROR;
		}finally{
			if(fInStream != null){
				try {
					fInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawImage(java.lang.String, int, int, int, int)
	 */
	@Override
	public int drawImage(String filePath, int xpos, int ypos, int imageWidth,
			int imageHeight){
		// 192 is the default black/white threshold on the 0-255 luminance scale.
		return drawImage(filePath, xpos, ypos, imageWidth, imageHeight, 192);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawImage(java.lang.String, int, int)
	 */
	@Override
	public int drawImage(String filePath, int xpos, int ypos){
		// A width and height of 0 keep the image's own pixel size.
		return drawImage(filePath, xpos, ypos, 0, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawBitmap(android.graphics.Bitmap, int, int, int, int, int)
	 */
	@Override
	public int drawBitmap(Bitmap bitmap, int xpos, int ypos, int imageWidth, int imageHeight,
			int grayValue){
		int res = startPageCheck();
		if(res != 0)
			return res;

		// grayValue 0-255 is a threshold, 256 means greyscale, and 257 means the image is drawn
		// as-is.
		if(bitmap == null || imageWidth < 0 || imageHeight < 0 || grayValue > 257 || grayValue < 0)
			return ResultCode.PARAM_ERROR;
		float f_imageWidth = unitChange_OutDataIn(imageWidth);
		float f_imageHeight = unitChange_OutDataIn(imageHeight);
		if(f_imageWidth < 0 || f_imageHeight < 0)
			return ResultCode.PARAM_ERROR;
		
		/* 得到方向调整后的图片的宽与高 */
		float adjustWidth = getItemWidth(f_imageWidth, f_imageHeight, orientation);
		float adjustHeight = getItemHeight(f_imageWidth, f_imageHeight, orientation);
		if(adjustWidth < 0 || adjustHeight < 0)
			return ResultCode.PARAM_ERROR;
		// A zero size falls back to the bitmap's own pixel size, separately for each axis.
		if(adjustWidth <= 0)
			adjustWidth = bitmap.getWidth();
		if(adjustHeight <= 0)
			adjustHeight = bitmap.getHeight();
		
		/* 图片大小调整 */
		Bitmap resBmp = Bitmap.createScaledBitmap(bitmap, Math.round( (float) Math.ceil(adjustWidth) ), Math.round( (float) Math.ceil(adjustHeight) ), false);	
		if(resBmp == null || resBmp.getWidth() <= 0 || resBmp.getHeight() <= 0)
			return ResultCode.SYSTEM_ERROR;
		
		if(grayValue == 257){
			drawToCanvas(resBmp, unitChange_OutDataIn(xpos), unitChange_OutDataIn(ypos), f_imageWidth, f_imageHeight, paint);
		}else if(grayValue == 256){
			Paint paint_gray = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			// Saturation 0 turns the colours into grey while keeping their tone.
			colorMatrix.setSaturation(0f);
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			paint_gray.setColorFilter(colorMatrixFilter);
			Bitmap tempBmp = Bitmap.createBitmap(resBmp.getWidth(), resBmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas =new Canvas(tempBmp);
	        tempCanvas.drawBitmap(resBmp, 0, 0, paint_gray);
	        drawToCanvas(tempBmp, unitChange_OutDataIn(xpos), unitChange_OutDataIn(ypos), f_imageWidth, f_imageHeight, paint);
		}else{
			// toBlackWhiteBmp writes pixels in place, so an immutable bitmap is first copied into
			// a mutable ARGB_8888 one.
			Bitmap grayBmp = toBlackWhiteBmp(resBmp.isMutable() ? resBmp : resBmp.copy(Bitmap.Config.ARGB_8888, true),grayValue);
			if(grayBmp == null)
				return ResultCode.SYSTEM_ERROR;
			/* 图片绘制到画布上 */
			drawToCanvas(grayBmp, unitChange_OutDataIn(xpos), unitChange_OutDataIn(ypos), f_imageWidth, f_imageHeight, paint);
		}
		
		return ResultCode.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawBitmap(android.graphics.Bitmap, int, int, int, int)
	 */
	@Override
	public int drawBitmap(Bitmap bitmap, int xpos, int ypos, int imageWidth,
			int imageHeight){
		return drawBitmap(bitmap, xpos, ypos, imageWidth, imageHeight, 192);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawBitmap(android.graphics.Bitmap, int, int)
	 */
	@Override
	public int drawBitmap(Bitmap bitmap, int xpos, int ypos){
		return drawBitmap(bitmap, xpos, ypos, 0, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawBitmap(java.io.InputStream, int, int, int, int, int)
	 */
	@Override
	public int drawBitmap(InputStream imageStream, int xpos, int ypos, int imageWidth,
			int imageHeight, int grayValue){
		if(imageStream == null)
			return ResultCode.PARAM_ERROR;
		
		// A stream that cannot be decoded yields a null bitmap, which drawBitmap reports as
		// PARAM_ERROR.
		return drawBitmap(BitmapFactory.decodeStream(imageStream), xpos, ypos, imageWidth, imageHeight, grayValue);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawBitmap(java.io.InputStream, int, int, int, int)
	 */
	@Override
	public int drawBitmap(InputStream imageStream, int xpos, int ypos, int imageWidth,
			int imageHeight){
		return drawBitmap(imageStream, xpos, ypos, imageWidth, imageHeight, 192);
	}
	
	/* (non-Javadoc)
	 * @see com.prilania.lpapi.IAtBitmap#drawBitmap(java.io.InputStream, int, int)
	 */
	@Override
	public int drawBitmap(InputStream imageStream, int xpos, int ypos){
		return drawBitmap(imageStream, xpos, ypos, 0, 0);
	}
	
 


	/**
	 * 方法功能：初始化某些变量
	 * 返回值：		状态码.0执行成功,1参数错误
	 */
	private int initJob(int width, int height, int m_gap , int m_orientation , int m_unit , String jobName , int bmp_dpi){
		// Orientation 0-3 and the degree values are both accepted, as in rotateBmpList.
		int result = -1;
		switch(m_orientation){
		case 0:
		case 1:
		case 2:
		case 3:
		case 90:
		case 180:
		case 270:
			break;
		default:
			return ResultCode.PARAM_ERROR;
		}
		
		// The unit must be 0 (pixels) or 1 (hundredths of a millimetre); the dpi and the size must
		// be positive and the gap not negative.
		if(width <= 0 || height <= 0 || m_gap < 0 || bmp_dpi <= 0 || (m_unit != 1 && m_unit != 0))
			return ResultCode.PARAM_ERROR;
		
		// Previous pages are discarded first, recycled unless they were fetched, before the new
		// unit and dpi are set.
		clearJobData();
		scaleUnit = m_unit;
		bmpDPI = bmp_dpi;
		// pixelsPerMM must be updated before the size conversions below, which depend on it.
		pixelsPerMM = 1 * bmpDPI / 25.4f;
		labelHeight = unitChange_OutDataIn(height);
		labelWidth = unitChange_OutDataIn(width);
		initOrientation = m_orientation;
		this.jobName = jobName;
		canvas = new Canvas();
		// The shared paint starts anti-aliased, black and in STROKE style; fill drawings set
		// STROKE back afterwards.
		paint = getPaint();
		bmpList = new LinkedList<Bitmap>();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		gapLen = unitChange_OutDataIn(m_gap);
		jobHasStarted = true;
		result = 0;
		
		return result;
	}

	/**
	 * Resets all job state; bitmaps are recycled only if the caller never received them.
	 */
	private void clearJobData(){
		if(bmpList != null){
			if(!bmpListGot){
				for(Bitmap bmp : bmpList)
					bmp.recycle();				
			}
			bmpList = null;
		}
		bmpListGot = false;
		canvas = null;
		paint = null;
		pageHasStarted = false;
		jobHasStarted = false;
	}
	
	/**
	 * Also forgets that startJob was called, so the next job defaults to implicit.
	 */
	private void clearJob(){
		clearJobData();
		userCallStartJob = false;
	}

	
	//////画图方法、几个辅助方法
	
	private static Bitmap getNewBitmap(int width, int height, Bitmap.Config config, int initalColor){
		// Returns a new bitmap of the given size, filled with the given colour.
		Bitmap bmp = Bitmap.createBitmap(width, height, config);
		Canvas tempCanvas = new Canvas(bmp);
		tempCanvas.drawColor(initalColor);
		return bmp;
	}
	
	/* 成员对象的方向调整 */
	private static float getItemWidth(float m_width, float m_height, int m_orientation){
		float itemWidth = m_width;
		switch(m_orientation){
		case 0:
		case 180:
			itemWidth = m_width;
			break;
		case 90:
		case 270:
			itemWidth = m_height;
			break;
		}
		return itemWidth;
	}
	
	/**
	 * Counterpart of getItemWidth for the upright height.
	 */
	private static float getItemHeight(float m_width, float m_height, int m_orientation){
		float itemHeight = m_height;
		switch(m_orientation){
		case 0:
		case 180:
			itemHeight = m_height;
			break;
		case 90:
		case 270:
			itemHeight = m_width;
			break;
		}
		return itemHeight;
	}
	
	/**
	 * No caption space here; the caption rectangle result is discarded.
	 */
	private void drawToCanvas(Bitmap bitmap, float xpos, float ypos, float areaWidth, float areaHeight, Paint paint){
		drawToCanvas(bitmap, xpos, ypos, 0, areaWidth, areaHeight, paint);
	}
	
	/**
	 *为绘制位图和线性code提供支持，返回文字绘制区域 {x, y, 宽, 高}
	 */
	private float[] drawToCanvas(Bitmap bitmap, float xpos, float ypos, float textHeight, float areaWidth, float areaHeight, Paint paint){		
		// The result is {x, y, width, height} of the caption strip, in pixels.
		float[] textDrawPoint = new float[4];
		
		// A null bitmap draws nothing and returns the area itself.
		if(bitmap == null){
			textDrawPoint[0] = xpos;
			textDrawPoint[1] = ypos;
			textDrawPoint[2] = areaWidth;
			textDrawPoint[3] = areaHeight;
			return textDrawPoint;
		}
		
		// Non-positive areas become 0, which makes alignment relative to the position. With width
		// 0, centre alignment and a 100 px bitmap, the x offset is -50, centring the bitmap on
		// xpos.
		float drawWidth = areaWidth > 0 ? areaWidth : 0;
		float drawHeight = areaHeight > 0 ? areaHeight : 0;
		float widthAdjust = 0;
		// The caption strip lies below the upright bars, so for 90 and 270 it becomes extra width
		// instead of extra height.
		float heightAdjust = textHeight > 0 ? textHeight : 0;
		float tempAdjust;
		
		/* 对bitmap进行旋转调整 */
		Bitmap drawBmp;
		switch(orientation){
		case 90:
			tempAdjust = widthAdjust;
			widthAdjust = heightAdjust;
			heightAdjust = tempAdjust;
			// Rotation uses Android's clockwise-positive degrees; 270 is done as -90.
			drawBmp = adjustBitmapRotation(bitmap, 90);
			break;
		case 180:
			drawBmp = adjustBitmapRotation(bitmap, 180);
			break;
		case 270:
			tempAdjust = widthAdjust;
			widthAdjust = heightAdjust;
			heightAdjust = tempAdjust;
			drawBmp = adjustBitmapRotation(bitmap, -90);
			break;
		default:
			drawBmp = adjustBitmapRotation(bitmap, 0);
			break;
		}
		
		/* 计算最终的绘制点 */
		float leftPosition = xpos + getHorizontalAlignmentXaxis(drawBmp.getWidth() + widthAdjust, drawWidth);
		float topPosition = ypos + getVerticalAlignmentYaxis(drawBmp.getHeight() + heightAdjust, drawHeight);
		
		/* 对应方向的绘制 */
		switch(orientation){
		case 90:
			// At 90 the bars sit to the right of the caption strip, which takes the left
			// widthAdjust pixels.
			canvas.drawBitmap(drawBmp, leftPosition + widthAdjust, topPosition, paint);
			textDrawPoint[0] = leftPosition;
			textDrawPoint[1] = Math.min(topPosition, ypos);
			textDrawPoint[2] = widthAdjust;
			textDrawPoint[3] = Math.max(drawBmp.getHeight(), drawHeight);
			break;
		case 180:
			// At 180 the caption strip lies above the bars.
			canvas.drawBitmap(drawBmp, leftPosition, topPosition + heightAdjust, paint);
			textDrawPoint[0] = Math.min(leftPosition, xpos);
			textDrawPoint[1] = topPosition;
			textDrawPoint[2] = Math.max(drawBmp.getWidth(), drawWidth);
			textDrawPoint[3] = heightAdjust;
			break;
		case 270:
			// At 270 the strip follows the bars on their right.
			canvas.drawBitmap(drawBmp, leftPosition, topPosition, paint);
			textDrawPoint[0] = drawBmp.getWidth() + leftPosition;
			textDrawPoint[1] = Math.min(topPosition, ypos);
			textDrawPoint[2] = widthAdjust;
			textDrawPoint[3] = Math.max(drawBmp.getHeight(), drawHeight);
			break;
		default:
			// Upright: the strip sits just below the bars and spans the wider of the bars and the
			// area.
			canvas.drawBitmap(drawBmp, leftPosition, topPosition, paint);
			textDrawPoint[0] = Math.min(leftPosition, xpos);
			textDrawPoint[1] = drawBmp.getHeight() + topPosition;
			textDrawPoint[2] = Math.max(drawBmp.getWidth(), drawWidth);
			textDrawPoint[3] = heightAdjust;
			break;
		}
		return textDrawPoint;
	}
	
	

	/**
	 * Returns a new ARGB_8888 copy of the bitmap, rotated about its centre when the degree is
	 * non-zero; returns null for null input or when rotating runs out of memory.
	 */
	private static Bitmap adjustBitmapRotation(Bitmap bm,
			final int orientationDegree) {
        Bitmap bm1 = null;
        Bitmap bm2 = null;
        if (null == bm) {
            return bm2;
        }
        if (0 != orientationDegree) {
            // 根据旋转角度，生成旋转矩阵
            Matrix m = new Matrix();
            m.setRotate(orientationDegree, (float)bm.getWidth()/2, (float)bm.getHeight()/2);
            try {
                // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
                bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            } catch (OutOfMemoryError e) {
                return bm2;
            }
            // The rotated result is redrawn into a fresh ARGB_8888 bitmap, so the output has a
            // known config whatever createBitmap returned.
            bm2 = Bitmap.createBitmap(bm1.getWidth(), bm1.getHeight(), Bitmap.Config.ARGB_8888);
            
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas c = new Canvas(bm2);
            c.drawBitmap(bm1,0,0,paint);
            
        } else {
			
            bm2 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas c = new Canvas(bm2);
            c.drawBitmap(bm,0,0,paint);
        }

        return bm2;
    }
	
	/**
	 * 旋转bmpList
	 * 
	 */
	private void rotateBmpList(){
		// Rotates whole pages for the job's page orientation; 0, or any unlisted value, leaves
		// them as drawn. A 90 or 270 turn swaps each page's width and height.
		if(bmpList == null)
			return;
		int degree = 0;
		switch(initOrientation){
		case 1:
		case 90:
			degree = 90;
			break;
		case 2:
		case 180:
			degree = 180;
			break;
		case 3:
		case 270:
			degree = -90;
			break;
		default:
			return ;
		}
		for(int i=0;i<bmpList.size();i++){
			if(bmpList.get(i) == null)
				continue;
			Matrix m = new Matrix(); 
			m.setRotate(degree, (float) bmpList.get(i).getWidth() / 2,  
	                (float) bmpList.get(i).getHeight() / 2);
			try {
				Bitmap temp = Bitmap.createBitmap(bmpList.get(i), 0, 0,  
		                bmpList.get(i).getWidth(), bmpList.get(i).getHeight(), m, true);
				// The rotated page replaces the original in the list; the original bitmap is not
				// recycled here.
				bmpList.set(i, temp);
			} catch (OutOfMemoryError e) {
				// 此时旋转失败，他将不会影响脚本继续执行
			}
		}
	}
	
	/**
	 * Draw calls use this to get a current page: an open page is reused, otherwise startPage adds
	 * one and may start an implicit job.
	 */
	private int startPageCheck(){
		if((bmpList != null && bmpList.size() > 0) && pageHasStarted)
			return ResultCode.OK;
		
		return startPage();
	}
	
	/* 如果fontPixelHeight <= 0，则fontPixelHeight = areaHeight；areaWidth为0时不换行 */
	private int drawTextToCanvas(String strData, int xpos, int ypos, int areaWidth,
			int areaHeight, int fontPixelHeight){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		/* 参数检测 */
		if(strData == null || areaWidth < 0 || areaHeight < 0 || fontPixelHeight < 0)
			return ResultCode.PARAM_ERROR;
		if(strData.trim() == null || strData.trim().equalsIgnoreCase(""))
			return ResultCode.OK;
		if(fontPixelHeight <= 0){
			if(areaHeight <= 0)
				return ResultCode.PARAM_ERROR;
			fontPixelHeight = areaHeight;
		}
		
		/* 实际字符高度与像素大小近似的关系 */
		float f_areaWidth = unitChange_OutDataIn(areaWidth);
		float f_areaHeight = unitChange_OutDataIn(areaHeight);
		float f_fontHeight = unitChange_OutDataIn(fontPixelHeight);
		if(f_areaWidth < 0 || f_areaHeight < 0 || f_fontHeight < 0)
			return ResultCode.PARAM_ERROR;		
		if(f_fontHeight <= 0){
			if(f_areaHeight <= 0)
				return ResultCode.PARAM_ERROR;
			f_fontHeight = f_areaHeight;
		}
		/* 实际打印的区域width和height，允许item宽高都为0 */
		float itemWidth = getItemWidth(f_areaWidth, f_areaHeight, orientation);
		float itemHeight = getItemHeight(f_areaWidth, f_areaHeight, orientation);
		if(itemWidth < 0 || itemHeight < 0)
			return ResultCode.PARAM_ERROR;
		
		// The shared paint switches to FILL with the font size for the text, and back to STROKE at
		// the end.
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(f_fontHeight);
		/* 得到文字集 */
		List<String> strList = getStringList(strData, f_fontHeight, (itemWidth <= 0) ? Float.MAX_VALUE - TEXTLINEDISTANCE : itemWidth - TEXTLINEDISTANCE, paint);
		if(strList == null || strList.size() <= 0)
			return ResultCode.SYSTEM_ERROR;
		
		/* 得到文字区域的width与height--实际打印出来的区域大小 */
		float boxWidth = 0, boxHeight = 0;
		float curWidth;
		for(String str : strList){
			curWidth = getLineTextWidth(str, paint);
			if(curWidth > boxWidth)
				boxWidth = curWidth;
		}
		if(itemWidth > 0 && boxWidth > itemWidth){
			boxWidth = itemWidth;
		}
		// Plain text uses the font size as line pitch; for example 3 lines at 24 px give 72.1 px,
		// drawn into a 73 px tall bitmap.
		boxHeight = (f_fontHeight + TEXTLINEDISTANCE) * strList.size() - TEXTLINEDISTANCE +0.1f;
		if(itemHeight > 0 && boxHeight > itemHeight)
			boxHeight = itemHeight;
		
		/* 创建文字的位图 */
		Bitmap textBitmap = getNewBitmap(Math.round( (float) Math.ceil(boxWidth) ), Math.round( (float) Math.ceil(boxHeight) ), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
		Canvas tempCanvas = new Canvas(textBitmap);
		float x_textBitmap = 0, y_textBitamp = 0;
		
		// With TEXTLINEDISTANCE at 0 the remainder is always below the font size, so this adds
		// nothing and preLineNum is the number of whole lines that fit; a 50 px area with a 24 px
		// font keeps 2 of 3 lines.
		int preLineNum = (boxHeight % (f_fontHeight + TEXTLINEDISTANCE) > f_fontHeight) ? 1 : 0;
		preLineNum += boxHeight / (f_fontHeight + TEXTLINEDISTANCE);
		if(preLineNum < 1)
			preLineNum = 1;
		if(preLineNum > strList.size())
			preLineNum = strList.size();
		for(int i=0;i<preLineNum;i++){
			float x_adjust = 0;/* 指文字在区域内X轴的调整量 */
			/* 最后一行文字对齐调整 */
			if(i == preLineNum - 1){
				float lastTextWidth =getLineTextWidth(strList.get(i), paint);
				// The alignment comes from the axis the text runs along after rotation: horizontal
				// for 0 and 180, vertical for 90 and 270. For 180 and 270 the mapping is mirrored
				// (0 shifts to the end, 2 leaves the line in place), because after those rotations
				// the start of the line points the other way.
				switch(orientation){
				case 0:
					switch(horizontalAlignment){
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2f;
						break;
					case 2:
						x_adjust = boxWidth - lastTextWidth;
						break;
					}
					break;
				case 90:
					switch(verticalAlignment){
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2f;
						break;
					case 2:
						x_adjust = boxWidth - lastTextWidth;
						break;
					}
					break;
				case 180:
					switch(horizontalAlignment){
					case 0:
						x_adjust = boxWidth - lastTextWidth;
						break;
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2f;
						break;
					}
					break;
				case 270:
					switch(verticalAlignment){
					case 0:
						x_adjust = boxWidth - lastTextWidth;
						break;
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2f;
						break;
					}
					break;
				}
			}	
			if(x_adjust < 0){
				x_adjust = 0;
			}			
			// Baselines sit one font size apart, starting at minus the ascent, so the first line's
			// ascent touches the bitmap top.
			tempCanvas.drawText(strList.get(i), x_textBitmap + x_adjust, y_textBitamp - paint.getFontMetrics().ascent + (f_fontHeight + TEXTLINEDISTANCE)*i, paint);
		}
		
		/* 绘制文字到最终的位图到画布上 */
		drawToCanvas(textBitmap, unitChange_OutDataIn(xpos), unitChange_OutDataIn(ypos), f_areaWidth, f_areaHeight, paint);
		paint.setStyle(Paint.Style.STROKE);
		return ResultCode.OK;
	}
	
	/**
	 * Sums the advance of each character measured on its own with the paint's current style; null
	 * gives 0.
	 */
	private static float getLineTextWidth(String str, Paint paint){
		float len = 0;
		if(str == null)
			return len;
		for(int i=0;i<str.length();i++){
			char buffer = str.charAt(i);
			float[] widths={0};
			String charStr = String.valueOf(buffer);
			paint.getTextWidths(charStr, widths);
			len+=widths[0];
		}
		return len;
	}
	
	/* 按换行符和行宽拆分文字，空行不保留 */
	private static List<String> getStringList(String strData, float fontSize, float lineWidth, Paint paint){
		if(strData == null)
			return null;
		
		List<String> strList = new ArrayList<String>();
		/* 得到文字集 */
		String str = "";
		float len = 0;
		char buffer;
		for(int i=0;i<strData.length();i++){
			buffer = strData.charAt(i);
			if(buffer == '\n'){
				if(str != null && !str.equalsIgnoreCase(""))
					strList.add(str);
				str = "";
				len = 0;
				continue;
			}
			float[] widths={0};
			String charStr = String.valueOf(buffer);
			paint.getTextWidths(charStr, widths);
			// If this character would overflow the line, the current line is closed and the
			// character starts the next one. A line therefore always holds at least one character,
			// even when that character alone is wider than lineWidth.
			if(widths[0] + len > lineWidth){
				if(str != null && !str.equalsIgnoreCase(""))
					strList.add(str);
				str = "";
				len = 0;
			}
			str = str + buffer;
			len += widths[0];
		}
		if(str != null && !str.equalsIgnoreCase(""))
			strList.add(str);
		
		return strList;
	}
	
	/* 宽高有一个为0时，以较大者作为正方形边长 */
	private int draw2DCode(String codeStr, int x_pos, int y_pos, int width, int height, int format){
		int res = startPageCheck();
		if(res != 0)
			return res;
		
		// Rejects a negative dimension, or both dimensions at zero.
		if(codeStr == null || width < 0 || height < 0 || (width == 0 && height == 0))
			return ResultCode.PARAM_ERROR;
		// With one dimension at zero, the larger one becomes the side of a square; for example 0
		// by 300 gives 300 by 300.
		if(width <= 0 || height <= 0){
			width = Math.max(width, height);
			height = width;
		}
		if(codeStr.length() <= 0 || codeStr.equalsIgnoreCase(""))
			codeStr = " ";
		
		/* 实际的绘制物理尺寸 */
		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		if(f_width < 0 || f_height < 0 || (f_width == 0 && f_height == 0))
			return ResultCode.PARAM_ERROR;
		/* 实际打印的区域width和height */
		float itemWidth = getItemWidth(f_width, f_height, orientation);
		float itemHeight = getItemHeight(f_width, f_height, orientation);
		if(itemWidth <= 0 && itemHeight <= 0)
			return ResultCode.PARAM_ERROR;
		// The same square rule is applied again after conversion and the orientation swap.
		if(itemWidth <= 0 || itemHeight <= 0){
			itemWidth = Math.max(itemWidth, itemHeight);
			itemHeight = itemWidth;
		}
		
		EncodeHelper encode = new EncodeHelper(codeStr);
		encode.setBarcodeFormat(format);
		if(drawParams.get("CHARACTER_SET") != null)
			encode.setEncoding(drawParams.get("CHARACTER_SET").toString());
		if(drawParams.get("ERROR_CORRECTION") instanceof Integer)
			encode.setmQRcodeErrorLevel(ErrorCorrectionLevel.values()[(Integer) drawParams.get("ERROR_CORRECTION")]);
		encode.setBackgroundColor(true);
		// Sizes are rounded up to whole pixels before encoding.
		Bitmap codeBitmap = encode.encodeAsBitmap(Math.round( (float) Math.ceil(itemWidth) ), Math.round( (float) Math.ceil(itemHeight) ));
		if(codeBitmap == null)
			return ResultCode.SYSTEM_ERROR;
		
		// The upright code bitmap is rotated and aligned into the area.
		drawToCanvas(codeBitmap, unitChange_OutDataIn(x_pos), unitChange_OutDataIn(y_pos), f_width, f_height, paint);
		return ResultCode.OK;
	}
	
	/**
	 * 垂直对齐	0上,1中,2下
	 */
	private float getVerticalAlignmentYaxis(float curDrawItemHeight, float itemHeight){
		// Offset of an item of the given height inside an area: 0 for top, half the spare height
		// for middle, all of it for bottom. The offset is negative when the item is taller than
		// the area.
		float yAxis = 0;
		switch(verticalAlignment){
		case 1:
			yAxis = (itemHeight - curDrawItemHeight) / 2f;
			break;
		case 2:
			yAxis = itemHeight - curDrawItemHeight;
			break;
		}
		return yAxis;
	}
	
	/**
	 * Horizontal counterpart; for example, centre alignment of a 60 px item in a 100 px area gives
	 * 20.
	 */
	private float getHorizontalAlignmentXaxis(float curDrawItemWidth, float itemWidth){
		float xAxis = 0;
		switch(horizontalAlignment){
		case 1:
			xAxis = (itemWidth - curDrawItemWidth) / 2f;
			break;
		case 2:
			xAxis = itemWidth - curDrawItemWidth;
			break;
		}
		return xAxis;
	}
	
	/**
	 * 矩形根据设置着笔方式，调整其虚拟画笔绘制位置，以模拟输入return的各个点位置与lineWidth相匹配 
	 */
	private int getOffsetForRectLeftTopByPenAlignment(int lineWidth){
		// Pen alignment 1 moves the left/top edge in by half the line width (integer division, so
		// 5 gives 2); alignment 0 leaves it.
		int offset = lineWidth / 2;
		switch(penAlignment){
		case 0:
			offset = 0;
			break;
		}
		return offset;
	}
	
	/**
	 * 矩形根据设置着笔方式，调整其虚拟画笔绘制位置，以模拟输入return的各个点位置与lineWidth相匹配 
	 */
	private int getOffsetForRectRightBottomByPenAlignment(int lineWidth){
		// Pen alignment 1 moves the right/bottom edge in by half the width; alignment 0 moves it
		// in by the whole width, for example 10 for a 10-unit line.
		int offset = -(lineWidth / 2);
		switch(penAlignment){
		case 0:
			offset = -lineWidth;
			break;
		}
		return offset;
	}
	
	/**
	 * Description:绘制线条的接口
	 * @param x_S 起点X坐标
	 * @param y_S 起点Y坐标
	 * @param x_E 终点X坐标
	 * @param y_E 终点Y坐标
	 * @param lineWidth 线条宽度（以像素为单位）
	 * @return integer	状态码.0执行成功.1参数错误
	 */
	private int drawLineToCanvas(float x_S, float y_S, float x_E, float y_E, float lineWidth){
		if(lineWidth < 0)
			return ResultCode.PARAM_ERROR;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		
		// Pen alignment 0 strokes centred on the given points; vertical lines are never shifted.
		if(penAlignment == 0)
			canvas.drawLine(x_S, y_S, x_E, y_E, paint);
		else{
			if(x_S == x_E)
				canvas.drawLine(x_S, y_S, x_E, y_E, paint);
			else{
				// Other lines are moved by half their width perpendicular to themselves, toward
				// larger y, so one edge of the stroke lies on the given points.
				double k = getSlope(x_S, y_S, x_E, y_E);
				float[] newPoint = new float[4];
				newPoint[0] = x_S;
				newPoint[1] = y_S;
				newPoint[2] = x_E;
				newPoint[3] = y_E;
				getLineNewPoint(k, newPoint, lineWidth);
				canvas.drawLine(newPoint[0], newPoint[1], newPoint[2], newPoint[3], paint);
			}
		}
		return ResultCode.OK;
	}
	
	/**
	 *  根据直线斜率和着笔方式，调整绘制点的位置
	 */
	private void getLineNewPoint(double k, float[] newPoint, float lineWidth) {
		// Shifts both ends along the unit normal (-k, 1)/sqrt(1+k^2), scaled by half the width.
		// For example, k 0 and width 4 move both y values by 2, while k 1 and width 4 move x by
		// about -1.41 and y by about +1.41.
		float moveDistance = lineWidth / 2f;
		double yMoveTo = 0, xMoveTo = 0;
		if(k > 0){
			yMoveTo = 1/Math.sqrt(1+Math.pow(k, 2))*(moveDistance);
			xMoveTo = k*yMoveTo;
			newPoint[0] = (float) (newPoint[0] - xMoveTo);
			newPoint[1] = (float) (newPoint[1] + yMoveTo);
			newPoint[2] = (float) (newPoint[2] - xMoveTo);
			newPoint[3] = (float) (newPoint[3] + yMoveTo);
		}else if(k < 0){
			yMoveTo = 1/Math.sqrt(1+Math.pow(k, 2))*(moveDistance);
			xMoveTo = Math.abs(k)*yMoveTo;
			newPoint[0] = (float) (newPoint[0] + xMoveTo);
			newPoint[1] = (float) (newPoint[1] + yMoveTo);
			newPoint[2] = (float) (newPoint[2] + xMoveTo);
			newPoint[3] = (float) (newPoint[3] + yMoveTo);
		}else{
			newPoint[1] = newPoint[1] +  moveDistance;
			newPoint[3] = newPoint[3] +  moveDistance;
		}
	}
	
	/**
	 * Returns segment lengths in pixels, cycling through the first dashLen pattern entries until
	 * the line is covered, then trims the last segment to fit. With a pattern of {30, 20} on a
	 * 90-pixel line the result is 30, 20, 30, 10. Returns null for negative entries, a pattern
	 * whose used entries are all zero, or a zero-length line.
	 */
	private List<Float> getDashLineList(int[] dashPixelArr, int dashLen, double lineLen){
		/* 参数检测 */
		if(dashPixelArr == null || dashPixelArr.length <= 0 || dashLen <= 0 || lineLen <= 0)
			return null;
		boolean notZero = false;
		for(int i = 0; i < dashPixelArr.length; i++){
			int temp = dashPixelArr[i];
			if(temp < 0)
				return null;
			else if(temp > 0 && i < dashLen)
				notZero = true;
		}
		if(notZero == false)
			return null;
		
		/* 要打印的点的集 */
		List<Float> list = new ArrayList<Float>();
		/* dashLength: pixel */
		float len;
		int index = 0;
		double curLineLen = 0;
		// A dashLen beyond the array is cut down to the array length.
		if(dashPixelArr.length < dashLen){
			dashLen = dashPixelArr.length;
		}
		
		while(curLineLen < lineLen && index < dashLen){
			len = unitChange_OutDataIn(dashPixelArr[index]);
			if(len < 0)
				return null;	
			curLineLen += len;
			list.add(len);
			index = index + 1 >= dashLen ? 0 : index + 1;
		}
		
		/* 最后一段类型 */
		if(curLineLen > lineLen && list != null && list.size() > 0){
			int last = list.size()-1;
			float lastLen = list.get(last);
			lastLen -= (curLineLen - lineLen);
			if(lastLen < 0)
				lastLen = 0;
			list.set(last, lastLen);
		}
		
		return list;
	}
	
	/**根据起点坐标、点与点之间的直线长度和直线斜率，得出新的起点坐标 */
	private void getDashLineNextPoint(float[] edge, double linePixelLen, double k, float f_lineWidth){
		// Given a start in edge[0..1], a length and slope k, writes the end point into edge[2..3].
		double xStart = edge[0], xEnd = 0;
		double yStart = edge[1], yEnd = 0;

		/* 垂直和水平的特殊情况下的结束点 */
		if(k == Double.NEGATIVE_INFINITY){
			xEnd = xStart;
			yEnd = yStart + linePixelLen;
		}else if(k == Double.POSITIVE_INFINITY){
			xEnd = xStart;
			yEnd = yStart - linePixelLen;
		}else if(k >= 0){
			// x always advances by len/sqrt(1+k^2), and y moves by len*|k|/sqrt(1+k^2) in the sign
			// of k. For example, k 0 and length 30 move x by 30, and k 1 moves both by about 21.2.
			xEnd = Math.sqrt( 1 / ( 1 + Math.pow(k, 2) ) ) * linePixelLen + xStart;
			yEnd = Math.sqrt( Math.pow(k, 2) / ( 1 + Math.pow(k, 2) ) ) * linePixelLen + yStart;
		}else if(k < 0){
			xEnd = Math.sqrt( 1 / ( 1 + Math.pow(k, 2) ) ) * linePixelLen + xStart;
			yEnd = -Math.sqrt( Math.pow(k, 2) / ( 1 + Math.pow(k, 2) ) ) * linePixelLen + yStart;
		}
		
		edge[2] = (float) xEnd;
		edge[3] = (float) yEnd;
	}
	
	/**
	 * Slope as dy/dx in pixel space, with y growing downward; equal x values give an infinite or
	 * NaN result.
	 */
	private double getSlope(double xStart, float yStart, double xEnd, double yEnd){
		return (yStart - yEnd) / (xStart - xEnd);
	}

	@SuppressLint("SdCardPath")
	private void saveBitmap(){

		// Writes the first page as a PNG at quality 100 to a fixed file, deleting any existing
		// file first.
		File file = new File("/sdcard/alipay/", "label.png"); 
		if(file.exists())
			file.delete();

		FileOutputStream out = null; 
		try { 
		    out = new FileOutputStream(file); 
		} catch (FileNotFoundException e) { 
		    e.printStackTrace(); 
		} 
		bmpList.getFirst().compress(Bitmap.CompressFormat.PNG, 100, out); 
		try { 
		    out.flush(); 
		    out.close(); 
		} catch (IOException e) { 
		    e.printStackTrace(); 
		}

		
	}
	
	/**
	 * Measures a rich-text line: markers add no width but change the paint's style, so the passed
	 * paint is altered and callers pass copies.
	 */
	private static float getLineTextWidthWithChangeFontStyle(String str, Paint paint){
		float len = 0;
		if(str == null)
			return len;
		float[] widths = null;
		/* 以反斜杠开头，意味着区分风格标识和实际文字 */
		boolean lastIsFirstBackslash = false;
		char buffer = ' ';
		/* 对右旋风格进行渲染测试 */
		char lastChar = ' ';
		float lastWidth = 0;
		float lastTextSkewX = 0;
		Paint lastPaint = new Paint(paint);
		Rect bounds = null;
		for(int i=0;i<str.length();i++){
			buffer = str.charAt(i);
			/* 以反斜杠开头，意味着区分风格标识和实际文字 */
			if(buffer == '\\' && !lastIsFirstBackslash){
				lastIsFirstBackslash = true;
				continue;
			}
			if(lastIsFirstBackslash){
				lastIsFirstBackslash = false;
				/* 符合风格标识 */
				if(isFontStyleChar(buffer)){
					/* 添加对右旋渲染的支持 */
					if(lastTextSkewX < 0 && lastChar != ' ' && (buffer == 'r' || buffer == 'R')){
						bounds = new Rect();
						lastPaint.getTextBounds(String.valueOf(lastChar), 0, 1, bounds);
						len -= lastWidth;
						len += bounds.width();
						lastChar = ' ';
					}
					changePaintFontStyle(buffer, paint);
					continue;
				}
				/* 不符合风格标识，即缺少风格标识，此时执行与上次一致 */
			}
			widths = new float[]{0};
			String charStr = String.valueOf(buffer);
			paint.getTextWidths(charStr, widths);
			lastWidth = widths[0];
			len += lastWidth;
			lastChar = buffer;
			lastTextSkewX = paint.getTextSkewX();
			lastPaint = new Paint(paint);
		}
		
		/* 检查最终的文本是否有带右旋的 */
		if(lastTextSkewX < 0 && lastChar != ' '){
			bounds = new Rect();
			paint.getTextBounds(String.valueOf(lastChar), 0, 1, bounds);
			len -= lastWidth;
			/* 这个地方必须补上1像素 */
			len += bounds.width() + 1;
		}
		
		return len;
	}
	
	/**
	 * Sets the paint to exactly one base style (3 is bold italic) and clears the other flags;
	 * unknown values give plain text.
	 */
	private static void setPaintFontStyle(int style, Paint paint){
		switch(style){
		case 1:
			paint.setTextSkewX(0.0f);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			paint.setFakeBoldText(true);
			break;
		case 2:
			paint.setFakeBoldText(false);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			paint.setTextSkewX(-0.6f);
			break;
		case 3:
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f);
			break;
		case 4:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0.0f);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(true);
			break;
		case 8:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0.0f);
			paint.setUnderlineText(false);
			paint.setStrikeThruText(true);
			break;
		default:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0.0f);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			break;
		}
	}
	
	/**
	 * Marker letters are case-insensitive; b, i, s and u add to the current style, while r clears
	 * all four.
	 */
	private static void changePaintFontStyle(char c, Paint paint){
		switch(c){
		case 'r':
		case 'R':
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0.0f);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			break;
		case 'b':
		case 'B':
			paint.setFakeBoldText(true);
			break;
		case 'i':
		case 'I':
			paint.setTextSkewX(-0.6f);
			break;
		case 's':
		case 'S':
			paint.setStrikeThruText(true);
			break;
		case 'u':
		case 'U':
			paint.setUnderlineText(true);
			break;
		}
	}
	
	/**
	 * The marker letters recognised after a backslash; any other character after a backslash is
	 * printed.
	 */
	private static boolean isFontStyleChar(char c){
		if(c == 'r' || c == 'R' || 
				c == 'b' || c == 'B' || 
				c == 'i' || c == 'I' || 
				c == 's' || c == 'S' || 
				c == 'u' || c == 'U'){
			return true;
		}else{
			return false;
		}
	}	
	
	/**
	 * Splits rich text into lines like getStringList, but keeps the markers in the strings and
	 * keeps empty lines for repeated newlines; a newline at the very start also yields an empty
	 * line.
	 */
	private static List<String> getStringListWithChangeFontStyle(String strData, float fontHeight, float lineWidth, Paint paint){
		if(strData == null)
			return null;
		
		/* Paint临时对象 */
		Paint tempPaint = new Paint(paint);
		
		List<String> strList = new ArrayList<String>();
		/* 得到文字集 */
		String str = "";
		float len = 0;
		char buffer;
		boolean lastIsEnter = true;
		/* 以反斜杠开头，意味着区分风格标识和实际文字 */
		boolean lastIsFirstBackslash = false;
		
		for(int i=0;i<strData.length();i++){
			buffer = strData.charAt(i);
			if(buffer == '\n'){
				/* 连续换行时保留空行 */
				if((str != null && !str.equalsIgnoreCase("")) || lastIsEnter)
					strList.add(str);
				str = "";
				lastIsEnter = true;
				len = 0;
				continue;
			}else{
				lastIsEnter = false;
			}
			
			// The backslash is kept in the line text for drawing but adds no width.
			if(buffer == '\\' && !lastIsFirstBackslash){
				str += buffer;
				lastIsFirstBackslash = true;
				continue;
			}
			if(lastIsFirstBackslash){
				lastIsFirstBackslash = false;
				/* 符合风格标识 */
				if(isFontStyleChar(buffer)){
					str += buffer;
					/* 对于右旋风格，加上其宽度，提高准确度 */
					if(tempPaint.getTextSkewX() < 0 && (buffer == 'r' || buffer == 'R')){
						len += tempPaint.getTextSize() * Math.abs(tempPaint.getTextSkewX());
					}
					changePaintFontStyle(buffer, tempPaint);
					continue;
				}
				/* 不符合风格标识，即缺少风格标识，此时执行与上次一致 */
			}
			float[] widths = {0};
			String charStr = String.valueOf(buffer);
			// Widths use the style in effect at this point of the string, which carries across
			// lines.
			tempPaint.getTextWidths(charStr, widths);
			if(widths[0] + len > lineWidth){
				if(str != null && !str.equalsIgnoreCase(""))
					strList.add(str);
				str = "";
				len = 0;
			}
			str = str + buffer;
			len += widths[0];
		}
		if(str != null && !str.equalsIgnoreCase(""))
			strList.add(str);
		
		return strList;
	}
	
	/**
	 * Converts the bitmap in place to pure black and white. A luminance of 0.3R + 0.59G + 0.11B at
	 * or above the threshold becomes opaque white, anything lower becomes opaque black, and alpha
	 * is not read. For example, grey 200 with threshold 192 turns white, and grey 150 turns black.
	 */
	private static Bitmap toBlackWhiteBmp(Bitmap bmpOriginal,int thresHold){
		if(bmpOriginal == null || bmpOriginal.getHeight() <= 0 || bmpOriginal.getWidth() <= 0)
			return null;
		
		int width, height;

	    height = bmpOriginal.getHeight();

	    width = bmpOriginal.getWidth();

	    int color ;
	    for(int i = 0; i < height; i++)
	    {
	      for(int j = 0; j < width; j++)
	      {
	        // Works pixel by pixel with getPixel and setPixel, so the bitmap must be mutable.
	        color = bmpOriginal.getPixel(j, i);

	        int red = Color.red(color);

	        int green = Color.green(color);

	        int blue = Color.blue(color);

	        double grayValue=red*0.3+green*0.59+blue*0.11;

	        bmpOriginal.setPixel(j, i, grayValue >= thresHold ? 0xffffffff : 0xff000000);

	      }

	    }

	    return bmpOriginal;
	}

	
	//////屏幕尺寸单位转化相关方法
	private float unitChange_OutDataIn(int data){
		// Caller units to pixels: at unit 1, the value 1000 is 10 mm, about 79.9 px at 203 dpi; at
		// unit 0 the value passes through unchanged.
		return scaleUnit == 1 ? data / 100f * pixelsPerMM : data;
	}
	
	private int unitChange_IndataOut(float data){
		// Pixels to caller units, always rounded up: 79.5 px at unit 0 gives 80.
		return scaleUnit == 1 ? Math.round( (float) Math.ceil(data / pixelsPerMM * 100) ) : Math.round( (float) Math.ceil(data) );
	}


}
