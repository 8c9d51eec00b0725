/*
 * Renders label pages as bitmaps for printing. A job is opened with the label size, orientation,
 * unit and DPI; each page is an ARGB bitmap that one shared Canvas and Paint draw onto, and endJob
 * rotates the finished pages by the label orientation so getJobPages can hand them out. Every
 * drawing call converts caller coordinates (hundredths of a millimetre or pixels) to pixels
 * through m_pixelsPerMM, and through startPageCheck it opens a page, and if needed a job with the
 * last settings, when none is open. Text, barcodes and images are first drawn into a temporary
 * bitmap, which drawToCanvas rotates by the item orientation and places inside the caller's box by
 * the item alignment; shapes and lines go straight onto the page canvas. The flags
 * userCallStartJob, jobHasStarted, pageHasStarted and bmpListGot decide whether endPage also ends
 * the job and whether clearing a job recycles its pages.
 */
package com.brabevia.kmlib.kmapi;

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
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMAssets;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.device.RenviVelInfo;
import com.welsator.utils.EBarcodeType;
import com.brabevia.kmlib.kmcommon.helper.EncodeHelper;
import com.brabevia.kmlib.renvivelAsync.IKMPrinterAsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance holds one job at a time, and every drawing method reads and writes the same canvas,
 * paint, alignment and orientation fields, so a setting changed by one call stays in force for the
 * calls after it.
 */
public class KMLabel implements IKMLabel {
	/**
	 * Return codes shared by all int-returning methods; the values are not contiguous, so compare
	 * against the constants rather than ranges.
	 */
	static final int API_OK = 0; // 成功
	static final int API_PARAMERR = 1; // 参数错误
	static final int API_NOMEM = 2; // 无效的图片数据
	static final int API_PATHERR = 7; // 错误的路径
	static final int API_NODATA = 5; // 无效的页数据
	static final int API_STATEERROR = 8; // 错误的状态

	public static final KMLog Log = KMLog.getLog("KMAtBitmap");

	private String jobName = null; // 作业名称
	/**
	 * Pages in the order startPage created them; null before the first job and after clearJobData,
	 * and a new empty list after each successful initJob.
	 */
	private LinkedList<Bitmap> bmpList = null; // 图片列表，也就是作业
	/**
	 * Set once getJobPages has handed the bitmaps to a caller; while true, clearJobData drops the
	 * list without recycling the bitmaps the caller now holds.
	 */
	private boolean bmpListGot = false; // bmpList是否已经被调用getJobPages()获取
	/**
	 * True only after an explicit startJob succeeded; when false, endPage also ends the job, which
	 * is how jobs opened automatically by startPage get closed.
	 */
	private boolean userCallStartJob = false; // 用户是否调用过startJob()
	private boolean jobHasStarted = false; // 作业是否已经开始
	private boolean pageHasStarted = false; // 页是否已经开始

	// 作业标签配置
	private int m_scaleUnit = 1; // 1: 0.01毫米，0: 像素
	/**
	 * Held in pixels after conversion; startPage truncates it to int for the page bitmap, and the
	 * 800 default is what an automatic job uses when no startJob came first.
	 */
	private float m_labelHeight = 800; // 纸高度：像素
	private float m_labelWidth = 800; // 纸宽度：像素
	/**
	 * Stored as passed (0 to 3 or 90/180/270) and read only by rotateBmpList at endJob; the item
	 * orientation below is separate.
	 */
	private int m_labelOrientation = 0;
	/**
	 * Kept in pixels only so an automatic restart in startPage can hand it back to initJob.
	 */
	private float m_gapLen = 0; // 间隙长度：像素

	// 作业参数
	private int backgroundColor = 0; // 背景色
	/**
	 * 0, 1 or 2, read by getHorizontalAlignmentXaxis as start, centre and end; the vertical field
	 * below uses the same codes for top, centre and bottom.
	 */
	private int e_horizontalAlignment = 0;
	private int e_verticalAlignment = 0;
	/**
	 * Always a degree value (0, 90, 180 or 270), since setItemOrientation turns quarter-turn codes
	 * into degrees before storing.
	 */
	private int e_orientation = 0;
	/**
	 * 1 (the default) pulls outline shapes in by half the line width on each side and shifts lines
	 * by half their width; 0 leaves the top-left edge in place and pulls the bottom-right edge in
	 * by the full width.
	 */
	private int penAlignment = 1;
	/**
	 * Set by horizontal alignment code 3; while true, a 1D barcode caption keeps the current
	 * alignment instead of being centred. Nothing in this class sets it back to false.
	 */
	private boolean e_sameAs1DBarcode = false;

	// dpi和默认dpi
	private int m_bmpDPI = 203;
	/**
	 * Replaced by the printer's DPI in the printer constructor; used by the startJob overloads
	 * that take no dpi.
	 */
	private int m_bmpDPIdefault = 203;
	/**
	 * 203 / 25.4 = 7.992126, so 10 mm at the default DPI is about 79.9 pixels.
	 */
	private float m_pixelsPerMM = 7.992126f; // 图片中一个mm表示的像素个数 = DPI /25.4
												// 默认为203DPI。

	private float TEXTLINEDISTANCE = 0f; // 行间距：像素

	/**
	 * Created with no bitmap by initJob; startPage points it at each new page, so shape methods
	 * always draw on the latest page.
	 */
	private Canvas canvas = null;
	/**
	 * Shared by every drawing method; each one sets the style and stroke width it needs, and the
	 * text styles are turned off again after each drawText call.
	 */
	private Paint paint = null;

	/**
	 * Parameters from setDrawParam; only the "FONT_NAME" key is read in this class.
	 */
	private Map<String, Object> mprintparams = new HashMap<String, Object>();

	/**
	 * 构造函数.
	 * 
	 */
	public KMLabel() {
	}

	/**
	 * 构造函数.
	 * 
	 * @param printer 打印机，用于获取默认DPI.
	 */
	public KMLabel(IKMPrinterAsync printer) {
		// With no printer, or no printer info, the default stays at 203 DPI.
		if (printer != null) {
			RenviVelInfo info = printer.getPrinterInfo();
			if (info != null)
				this.m_bmpDPIdefault = info.deviceDPI;
		}
	}

	/**
	 * 启动一个打印作业，使用缺省DPI(printerinfo返回的DPI).
	 * 
	 * @param width 标签的宽度，单位0.01毫米<br>
	 * @param height 标签的高度，单位0.01毫米<br>
	 * @return 如果成功,返回API_OK.否则见错误码
	 */
	@Override
	public int startJob(int width, int height) {
		return startJobWithdpi(width, height, this.m_bmpDPIdefault);
	}

	/**
	 * 启动一个打印作业.
	 * 
	 * @param width 标签的宽度，单位0.01毫米<br>
	 * @param height 标签的高度，单位0.01毫米<br>
	 * @param dpi 打印DPI.<br>
	 * @return 如果成功,返回API_OK.否则见错误码
	 */
	@Override
	public int startJobWithdpi(int width, int height, int dpi) {
		return startJob(width, height, 0, dpi);
	}

	/**
	 * 启动一个打印作业.
	 * 
	 * @param width 标签的宽度，单位0.01毫米<br>
	 * @param height 标签的高度，单位0.01毫米<br>
	 * @param orientation 标签方向：0/1/2/3 或 0/90/180/270，作业结束时页面按此方向旋转.<br>
	 * @return 如果成功,返回API_OK.否则见错误码
	 */
	@Override
	public int startJobWithorientation(int width, int height, int orientation) {
		return startJob(width, height, orientation, this.m_bmpDPIdefault);
	}

	/**
	 * 启动一个打印作业.
	 * 
	 * @param width 标签的宽度，单位0.01毫米<br>
	 * @param height 标签的高度，单位0.01毫米<br>
	 * @param orientation 标签方向：0/1/2/3 或 0/90/180/270，作业结束时页面按此方向旋转.<br>
	 * @param dpi 打印DPI.<br>
	 * @return 如果成功,返回API_OK.否则见错误码
	 */
	@Override
	public int startJob(int width, int height, int orientation, int dpi) {
		return startJob(width, height, orientation, 1, dpi);
	}

	/**
	 * 启动一个打印作业.
	 * 
	 * @param width 标签的宽度<br>
	 * @param height 标签的高度<br>
	 * @param orientation 标签方向：0/1/2/3 或 0/90/180/270，作业结束时页面按此方向旋转.<br>
	 * @param scaleUnit 测量单位.<br>
	 * 1: 单位为0.01毫米<br>
	 * 0: 单位为像素<br>
	 * @param dpi 打印DPI.<br>
	 * @return 如果成功,返回API_OK.否则见错误码
	 */
	@Override
	public int startJob(int width, int height, int orientation, int scaleUnit, int dpi) {
		// Every shorter startJob overload ends here with a gap of 0 and no job name.
		return startJob(width, height, 0, orientation, scaleUnit, null, dpi);
	}

	/**
	 * 启动一个打印作业.
	 * 
	 * @param width 标签的宽度<br>
	 * @param height 标签的高度<br>
	 * @param gapLen 间距.<br>
	 * 间距是指每张标签粘贴在Label纸上之间的空隙.<br>
	 * @param orientation 标签方向：0/1/2/3 或 0/90/180/270，作业结束时页面按此方向旋转.<br>
	 * @param scaleUnit 测量单位.<br>
	 * 1: 单位为0.01毫米<br>
	 * 0: 单位为像素<br>
	 * @param jobName 作业名称<br>
	 * @param dpi 打印DPI.<br>
	 * @return 如果成功,返回API_OK.否则见错误码
	 */
	@Override
	public int startJob(int width, int height, int gapLen, int orientation, int scaleUnit, String jobName,
			int dpi) {
		// initJob does all validation and setup; only this public path sets userCallStartJob, so a
		// job opened by startPage keeps it false.
		int ret = initJob(width, height, gapLen, orientation, scaleUnit, jobName, dpi);
		if (ret == API_OK)
			userCallStartJob = true;
		return ret;
	}

	private int initJob(int width, int height, int gapLen, int orientation, int scaleUnit, String jobName,
			int dpi) {
		// Any orientation outside the seven listed values skips the switch body and returns
		// API_PARAMERR.
		int ret = API_PARAMERR;
		switch (orientation) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 90:
		case 180:
		case 270:
			// The previous job is cleared only after this check passes, so a call with bad
			// arguments leaves the current job and its pages as they were.
			if (width > 0 && height > 0 && gapLen >= 0 && dpi > 0
					&& (scaleUnit == 1 || scaleUnit == 0)) {
				// Discards the previous job, recycling its pages unless getJobPages already handed
				// them out.
				clearJobData();

				// Unit and DPI must be stored before the conversions below, which read them; for
				// example width 5000 (50 mm) at 203 DPI becomes 50 × 7.992 = 399.6 pixels.
				m_scaleUnit = scaleUnit;
				m_bmpDPI = dpi;
				m_pixelsPerMM = (float) m_bmpDPI / 25.4f;
				m_gapLen = unitChange_OutDataIn(gapLen);
				m_labelHeight = unitChange_OutDataIn(height);
				m_labelWidth = unitChange_OutDataIn(width);
				m_labelOrientation = orientation;

				// The canvas has no bitmap until startPage attaches the first page.
				canvas = new Canvas();
				paint = this.getPaint();
				paint.setAntiAlias(true); // 抗锯齿
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE); // 设置空心
				// changeFont builds a new paint with its own antialias, colour and stroke style,
				// replacing the one set up above.
				if (mprintparams.containsKey("FONT_NAME"))
					paint = changeFont();
				this.jobName = jobName;
				// A job that ends with this list still empty makes endJob return API_NODATA.
				bmpList = new LinkedList<Bitmap>();
				jobHasStarted = true;

				ret = API_OK;
			}
			break;
		}
		return ret;
	}

	@Override
	public void setDpi(int dpi) {
		// Only conversions done after this call use the new factor; the label size already held in
		// pixels is not recomputed.
		m_bmpDPI = dpi;
		m_pixelsPerMM = (float) m_bmpDPI / 25.4f;
	}

	@Override
	public int getDpi() {
		return m_bmpDPI;
	}

	/**
	 * Caller units to pixels: with unit 1 the value is hundredths of a millimetre, so 1000 at 203
	 * DPI gives 10 × 7.992 = 79.92 pixels; with unit 0 the value passes through unchanged.
	 */
	private float unitChange_OutDataIn(int data) {
		return m_scaleUnit == 1 ? data / 100.0f * m_pixelsPerMM : data;
	}

	// 像素转换为外部单位，向上取整
	private int unitChange_IndataOut(float data) {
		// Pixels back to caller units, rounded up: 400 pixels at 203 DPI is 400 / 7.992 = 50.05
		// mm, giving 5004.9, which becomes 5005.
		return m_scaleUnit == 1 ? Math.round((float) Math.ceil((data / m_pixelsPerMM) * 100))
				: Math.round((float) Math.ceil(data));
	}

	@Override
	public int abortJob() {
		// Returns API_OK even when no job was open.
		clearJob();
		return API_OK;
	}

	private void clearJob() {
		clearJobData();
		userCallStartJob = false;
	}

	/**
	 * Resets all job state; the bitmaps are recycled only when no caller received them through
	 * getJobPages.
	 */
	private void clearJobData() {
		if (bmpList != null) {
			if (!bmpListGot) {
				for (Bitmap bmp : bmpList) {
					bmp.recycle();
				}
			}
			bmpList = null;
		}
		bmpListGot = false;
		canvas = null;
		paint = null;
		pageHasStarted = false;
		jobHasStarted = false;
	}

	@Override
	public int endJob() {
		// Ending a job with no pages clears it completely and reports API_NODATA.
		if (bmpList == null || bmpList.size() <= 0) {
			clearJob();
			return API_NODATA;
		}

		// Pages are rotated only here, once per job, before they become available to getJobPages.
		rotateBmpList(); // 根据标签方向旋转页面

		// Clearing jobHasStarted is what lets getJobPages succeed; the page list itself stays
		// until the next initJob or abortJob.
		pageHasStarted = false;
		jobHasStarted = false;

		// 页面数据通过getJobPages()获取，或通过abortJob()删除
		userCallStartJob = false;

		return API_OK;
	}

	@Override
	public int getJobPages(List<Bitmap> jobPages) {
		// getJobPages must follow endJob (or the endPage that closed an automatic job); while a
		// job is open it returns API_STATEERROR.
		if (jobPages == null)
			return API_PARAMERR;
		if (jobHasStarted)
			return API_STATEERROR;

		if (bmpList != null && bmpList.size() > 0) {
			// The caller's list receives the same bitmap objects, so from here clearJobData leaves
			// them unrecycled.
			bmpListGot = true;
			for (Bitmap bmp : bmpList) {
				jobPages.add(bmp);
			}
		} else
			return API_NODATA;
		return API_OK;
	}

	@Override
	public List<Bitmap> getJobPages() {
		// Every error code collapses to a null result here.
		List<Bitmap> pages = new ArrayList<Bitmap>();
		int ret = getJobPages(pages);
		if (ret != API_OK)
			pages = null;
		return pages;
	}

	@Override
	public int startPage() {
		// With no open job, this opens one by turning the stored pixel sizes back into caller
		// units for initJob, which converts them to pixels again; before any startJob that gives
		// the 800 × 800 pixel defaults.
		if (canvas == null || paint == null || bmpList == null || !jobHasStarted) {
			int ret = initJob(unitChange_IndataOut(m_labelWidth), unitChange_IndataOut(m_labelHeight),
					unitChange_IndataOut(m_gapLen), m_labelOrientation, m_scaleUnit, jobName, m_bmpDPI);
			// Marks the job as automatic so the next endPage ends it with endJob.
			userCallStartJob = false;// 自动开始的作业由endPage()结束
			if (ret != API_OK) {
				return ret;
			}
		}

		// A page that is still open is reused rather than replaced, so calling startPage twice
		// makes one page.
		if (bmpList.size() > 0 && pageHasStarted) { // 当前页面还没有结束
			return API_OK;
		}
		// 创建新页
		Bitmap bmp = Bitmap.createBitmap((int)m_labelWidth,(int) m_labelHeight, Bitmap.Config.ARGB_8888);
		bmpList.add(bmp);

		canvas.setBitmap(bmp);
		// Each new page is filled with the background colour current at this moment; the default 0
		// leaves it transparent, and later setBackground calls affect only later pages.
		canvas.drawColor(backgroundColor);

		pageHasStarted = true;
		return API_OK;
	}

	private int startPageCheck() {
		// Opens a page only when there is none, so each drawing method can be called without an
		// explicit startPage.
		return bmpList != null && bmpList.size() > 0 && pageHasStarted ? API_OK : startPage();
	}

	@Override
	public int endPage() {
		// For an automatic job endPage ends the whole job; otherwise it only closes the page, and
		// the next drawing call starts a new page.
		if (!userCallStartJob) { // 用户没有调用startJob(),由endPage()直接结束作业
			return endJob();
		} else {
			pageHasStarted = false;
		}
		return API_OK;
	}

	@Override
	public int setItemOrientation(int orientation) {
		switch (orientation) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Quarter-turn codes become degrees, for example 3 gives 270.
			e_orientation = 90 * orientation;
			break;
		case 90:
		case 180:
		case 270:
			e_orientation = orientation;
			break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}

	@Override
	public int getItemOrientation() {
		return e_orientation;
	}

	@Override
	public void setBackground(int color) {
		backgroundColor = color;
	}

	@Override
	public int setItemHorizontalAlignment(int alignment) {
		switch (alignment) {
		case 0:
		case 1:
		case 2:
			e_horizontalAlignment = alignment;
			break;
		case 3:
			// Code 3 only sets the barcode caption flag and leaves the stored horizontal alignment
			// unchanged.
			e_sameAs1DBarcode = true;
			break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}

	@Override
	public int getItemHorizontalAlignment() {
		return e_horizontalAlignment;
	}

	@Override
	public int setItemVerticalAlignment(int alignment) {
		switch (alignment) {
		case 0:
		case 1:
		case 2:
			e_verticalAlignment = alignment;
			break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}

	@Override
	public int getItemVerticalAlignment() {
		return e_verticalAlignment;
	}

	@Override
	public int setItemPenAlignment(int penAlignment) {
		switch (penAlignment) {
		case 0:
		case 1:
			this.penAlignment = penAlignment;
			break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}

	@Override
	public int getItemPenAlignment() {
		return penAlignment;
	}

	@Override
	public int getStrPrintLength(String str, int fontHeight, int fontStyle) {
		// Returns -1 for null text, a non-positive font height or an unknown style, otherwise the
		// width in caller units rounded up. It measures with a fresh getPaint paint, so the shared
		// paint is untouched, and the typeface is the one getPaint loads, not one chosen through
		// FONT_NAME.
		if (str == null || fontHeight <= 0)
			return -1;
		float f_fontHeight = unitChange_OutDataIn(fontHeight);
		if (f_fontHeight <= 0)
			return -1;

		// 获取paint，防止会修改全局paint
		Paint tempPaint = getPaint();
		tempPaint.setAntiAlias(true); // 锯齿不显示
		tempPaint.setColor(Color.BLACK);
		tempPaint.setStyle(Paint.Style.STROKE); // 设置空心

		// 设置字体样式
		switch (fontStyle) {
		// Style codes are 0 normal, 1 bold, 2 italic, 3 bold italic, 4 underline and 8
		// strike-through; other values return -1 from the default branch.
		case 0:
			// 正常效果
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
			tempPaint.setTextSize(f_fontHeight);
			return unitChange_IndataOut(getLineTextWidth(str, tempPaint));
		case 1:
			// 加粗效果
			tempPaint.setFakeBoldText(true); // 模拟加粗
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
			tempPaint.setTextSize(f_fontHeight);
			int ret = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
			tempPaint.setFakeBoldText(false);
			return ret;
		case 2:
			// 倾斜效果
			tempPaint.setTextSkewX(-0.6f); // 负数表示右斜，正数左斜
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
			tempPaint.setTextSize(f_fontHeight);
			ret = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
			tempPaint.setTextSkewX(0);
			return ret;
		case 3:
			// 粗斜体效果
			tempPaint.setFakeBoldText(true);
			tempPaint.setTextSkewX(-0.6f); // 负数表示右斜，正数左斜
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
			tempPaint.setTextSize(f_fontHeight);
			ret = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
			tempPaint.setFakeBoldText(false);
			tempPaint.setTextSkewX(0);
			return ret;
		case 4:
			// 下划线效果
			tempPaint.setUnderlineText(true);
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
			tempPaint.setTextSize(f_fontHeight);
			ret = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
			tempPaint.setUnderlineText(false);
			return ret;
		case 8:
			// 删除线效果
			tempPaint.setStrikeThruText(true);
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
			tempPaint.setTextSize(f_fontHeight);
			ret = unitChange_IndataOut(getLineTextWidth(str, tempPaint));
			tempPaint.setStrikeThruText(false);
			return ret;
		default:
			return -1;
		}
	}

	@Override
	public int drawText(String text, int x, int y, int fontHeight) {
		return drawText(text, x, y, fontHeight, 0);
	}

	@Override
	public int drawText(String text, int x, int y, int fontHeight, int fontStyle) {
		return drawText(text, x, y, 0, 0, fontHeight, fontStyle);
	}

	@Override
	public int drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle) {
		// Each style is switched on in the shared paint only for this call and then turned off, so
		// the next call starts plain.
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;

		// 设置字体样式
		switch (fontStyle) {
		case 0:
			// 正常效果
			return drawTextToCanvas(text, x, y, width, height, fontHeight);
		case 1:
			// 加粗效果
			paint.setFakeBoldText(true); // 模拟加粗
			ret = drawTextToCanvas(text, x, y, width, height, fontHeight);
			paint.setFakeBoldText(false);
			return ret;
		case 2:
			// 倾斜效果
			paint.setTextSkewX(-0.6f); // 负数表示右斜，正数左斜
			ret = drawTextToCanvas(text, x, y, width, height, fontHeight);
			paint.setTextSkewX(0);
			return ret;
		case 3:
			// 粗斜体效果
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f); // 负数表示右斜，正数左斜
			ret = drawTextToCanvas(text, x, y, width, height, fontHeight);
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			return ret;
		case 4:
			// 下划线效果
			paint.setUnderlineText(true);
			ret = drawTextToCanvas(text, x, y, width, height, fontHeight);
			paint.setUnderlineText(false);
			return ret;
		case 8:
			// 删除线效果
			paint.setStrikeThruText(true);
			ret = drawTextToCanvas(text, x, y, width, height, fontHeight);
			paint.setStrikeThruText(false);
			return ret;
		default:
			return API_PARAMERR;
		}
	}

	/**
	 * Word-wraps the text into a transparent bitmap sized to the text block, then lets
	 * drawToCanvas rotate it by the item orientation and place it in the box; width and height of
	 * 0 mean no limit in that direction.
	 */
	private int drawTextToCanvas(String text, int x, int y, int width, int height, int fontHeight) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (text == null || width < 0 || height < 0 || fontHeight < 0)
			return API_PARAMERR;
		// Text that is only whitespace draws nothing and still returns API_OK.
		if (text.trim() == null || text.trim().equalsIgnoreCase("")) {
			return API_OK;
		}

		// A font height of 0 takes the box height, so one line fills the box; if both are 0 the
		// call fails.
		if (fontHeight <= 0) {
			if (height <= 0)
				return API_PARAMERR;
			else
				fontHeight = height;
		}

		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		float f_fontHeight = unitChange_OutDataIn(fontHeight);
		if (f_width < 0 || f_height < 0 || f_fontHeight < 0)
			return API_PARAMERR;
		// Repeats the check in pixels after conversion.
		if (f_fontHeight <= 0) {
			if (f_height <= 0)
				return API_PARAMERR;
			else
				f_fontHeight = f_height;
		}

		// For 90 and 270 the box sides swap, so lines wrap along the rotated text direction: a 300
		// × 100 pixel box at 90 degrees wraps lines at 100 pixels.
		float itemWidth = getItemWidth(f_width, f_height, e_orientation);
		float itemHeight = getItemHeight(f_width, f_height, e_orientation);
		if (itemWidth < 0 || itemHeight < 0)
			return API_PARAMERR;

		paint.setStyle(Paint.Style.FILL); // 设置实心
		paint.setTextSize(f_fontHeight);
		// With no width limit, Float.MAX_VALUE means only newline characters break lines.
		List<String> list = getStringList(text, f_fontHeight, itemWidth > 0 ? itemWidth : Float.MAX_VALUE, paint);

		// 计算实际要打印的范围
		float boxWidth = 0;
		// The block is as wide as the widest line, but no wider than the box.
		if (list != null && list.size() > 0) {
			Iterator<String> iterator = list.iterator();
			while (iterator.hasNext()) {
				String string = iterator.next();
				float cruWidth = getLineTextWidth(string, paint);
				if (cruWidth > boxWidth)
					boxWidth = cruWidth;
			}
			if (itemWidth > 0 && boxWidth > itemWidth)
				boxWidth = itemWidth;
		} else
			return API_NOMEM;
		// n lines of font height with n - 1 gaps, plus 0.1; three 24-pixel lines with no gap give
		// 72.1, which ceil turns into a 73-pixel bitmap.
		float boxHeight = (f_fontHeight + TEXTLINEDISTANCE) * list.size() - TEXTLINEDISTANCE + 0.1f;
		if (itemHeight > 0 && boxHeight > itemHeight)
			boxHeight = itemHeight;

		Bitmap textBitmap = getNewBitmap(Math.round((float) Math.ceil(boxWidth)),
				Math.round((float) Math.ceil(boxHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);

		Canvas tempCanvas = new Canvas(textBitmap);

		// 计算行数
		float x_textBitmap = 0;
		float y_textBitamp = 0;

		// Counts the lines that fit, adding one only when the leftover space is taller than a font
		// height; a box capped at 60 pixels with 24-pixel lines gives 60 / 24 = 2 remainder 12, so
		// 2 lines are drawn.
		int maxLines = (int) (boxHeight / (f_fontHeight + TEXTLINEDISTANCE)
				+ ((boxHeight % (f_fontHeight + TEXTLINEDISTANCE) > f_fontHeight) ? 1 : 0));
		if (maxLines < 1)
			maxLines = 1;
		if (maxLines > list.size())
			maxLines = list.size();

		for (int i = 0; i < maxLines; i++) {
			float x_adjust = 0;
			// Only the last line is shifted for alignment; wrapped lines above it fill the block
			// and start at 0.
			if (i == maxLines - 1) {
				// 最后一行
				float lastTextWidth = getLineTextWidth(list.get(i), paint);
				switch (e_orientation) {
				case 0:
					switch (e_horizontalAlignment) {
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2;
						break;
					case 2:
						x_adjust = boxWidth - lastTextWidth;
						break;
					}
					break;
				// At 90 degrees the text runs down the page, so the vertical alignment decides
				// where the last line sits in the bitmap.
				case 90:
					switch (e_verticalAlignment) {
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2;
						break;
					case 2:
						x_adjust = boxWidth - lastTextWidth;
						break;
					}
					break;
				// At 180 degrees the bitmap is turned afterwards, so the choices are mirrored:
				// alignment 0 pushes the line to the bitmap's right edge, which ends up on the
				// page's left, and alignment 2 leaves it at 0, which ends up on the right.
				case 180:
					switch (e_horizontalAlignment) {
					case 0:
						x_adjust = boxWidth - lastTextWidth;
						break;
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2;
						break;
					}
					break;
				case 270:
					switch (e_verticalAlignment) {
					case 0:
						x_adjust = boxWidth - lastTextWidth;
						break;
					case 1:
						x_adjust = (boxWidth - lastTextWidth) / 2;
						break;
					}
					break;
				default:
					break;
				}
			} // if (i == maxLines - 1)

			// A last line wider than the capped block would give a negative shift; it is clamped
			// so the line starts at the left edge.
			if (x_adjust < 0)
				x_adjust = 0;
			tempCanvas.drawText(list.get(i), x_textBitmap + x_adjust,
				y_textBitamp - paint.getFontMetrics().ascent + ((f_fontHeight + TEXTLINEDISTANCE) * i), paint);
		}

		// The original, unrotated box size is passed; drawToCanvas works out the rotation itself.
		drawToCanvas(textBitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);

		// Puts the shared paint back to the stroke style that the shape methods start from.
		paint.setStyle(Paint.Style.STROKE); // 设置空心

		return API_OK;
	}

	/**
	 * Width as the sum of each char's own advance, measured one UTF-16 char at a time; returns 0
	 * for null text.
	 */
	private static float getLineTextWidth(String text, Paint paint) {
		float len = 0;
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char buffer = text.charAt(i);
				float[] widths = new float[1];
				String str = String.valueOf(buffer);
				paint.getTextWidths(str, widths);
				len += widths[0];
			}
		}
		return len;
	}

	/**
	 * Greedy wrapping: chars are added until the next one would pass lineWidth. With 20-pixel
	 * chars and lineWidth 50, "abcd" gives "ab" and "cd". Empty segments are dropped, so blank
	 * lines and leading or trailing newlines disappear, and a single char wider than the line
	 * still gets a line of its own.
	 */
	private static List<String> getStringList(String text, float fontHeight, float lineWidth, Paint paint) {
		if (text == null) {
			return null;
		} else {
			List<String> list = new ArrayList<String>();

			float len = 0;
			String str_line = "";
			for (int i = 0; i < text.length(); i++) {
				char buffer = text.charAt(i);
				if (buffer == '\n') // 遇到换行符，这一行以前的字符串保存，新建一行
				{
					if (str_line != null && !str_line.equalsIgnoreCase(""))
						list.add(str_line);
					str_line = "";
					len = 0;
					continue;
				}
				float[] widths = new float[1];
				String str = String.valueOf(buffer);
				paint.getTextWidths(str, widths);
				if (widths[0] + len > lineWidth) {
					if (str_line != null && !str_line.equalsIgnoreCase(""))
						list.add(str_line);
					str_line = "";
					len = 0;
				}

				str_line += buffer;
				len += widths[0];
			}
			if (str_line != null && !str_line.equalsIgnoreCase(""))
				list.add(str_line);
			return list;
		}
	}

	@Override
	public int drawRichText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		// 设置字体样式和标准
		Paint tempPaint = new Paint(paint); // 防止对原paint修改
		setPaintFontStyle(fontStyle, tempPaint);

		if (text == null || width < 0 || height < 0 || fontHeight < 0)
			return API_PARAMERR;
		if (text.trim() == null || text.trim().equalsIgnoreCase(""))
			return API_OK;

		if (fontHeight <= 0) {
			if (height <= 0)
				return API_PARAMERR;
			else
				fontHeight = height;
		}

		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		float f_fontHeight = unitChange_OutDataIn(fontHeight);
		if (f_width < 0 || f_height < 0 || f_fontHeight < 0)
			return API_PARAMERR;
		if (f_fontHeight <= 0) {
			if (f_height <= 0)
				return API_PARAMERR;
			else
				f_fontHeight = f_height;
		}

		float itemWidth = getItemWidth(f_width, f_height, e_orientation);
		float itemHeight = getItemHeight(f_width, f_height, e_orientation);
		if (itemWidth < 0 || itemHeight < 0)
			return API_PARAMERR;

		tempPaint.setStyle(Paint.Style.FILL); // 设置实心
		tempPaint.setTextSize(f_fontHeight);
		// The wrapped lines keep their backslash codes so the drawing loop can replay them; the
		// wrapper is given a copy because it changes the paint as it reads the codes.
		List<String> list = getStringListWithChangeFontStyle(text, f_fontHeight,
				itemWidth > 0 ? itemWidth : Float.MAX_VALUE, new Paint(tempPaint));

		// 计算实际要打印的范围
		float boxWidth = 0;
		if (list != null && list.size() > 0) {
			// One paint is used for all lines, so a style switched on in one line is still active
			// when the next line is measured, just as tempPaint carries it over while drawing.
			Paint lineWidthPaint = new Paint(tempPaint);
			Iterator<String> iterator = list.iterator();
			while (iterator.hasNext()) {
				String string = iterator.next();
				float cruWidth = getLineTextWidthWithChangeFontStyle(string, lineWidthPaint);
				if (cruWidth > boxWidth)
					boxWidth = cruWidth;
			}
			if (itemWidth > 0 && boxWidth > itemWidth)
				boxWidth = itemWidth;
		} else
			return API_NOMEM;
		// The line pitch comes from tempPaint's font metrics. The same fm also sets each baseline
		// below.
		Paint.FontMetrics fm = tempPaint.getFontMetrics();
		// Line pitch comes from the font metrics, not from the font height, and TEXTLINEDISTANCE
		// is not added; the style codes do not change the text size, so the same pitch holds for
		// every line.
		float lineHeight = fm.descent - fm.ascent; // 行高
		float boxHeight = list.size() * (lineHeight) + 0.1f;
		if (itemHeight > 0 && boxHeight > itemHeight)
			boxHeight = itemHeight;

		Bitmap textBitmap = getNewBitmap(Math.round((float) Math.ceil(boxWidth)),
				Math.round((float) Math.ceil(boxHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);

		Canvas tempCanvas = new Canvas(textBitmap);

		float[] widths = new float[1];
		// 计算行数
		float x_textBitmap = 0;
		float y_textBitamp = 0;

		// Same fit rule as drawText, with the leftover space compared against the font height.
		int maxLines = (int) (boxHeight / lineHeight + ((boxHeight % lineHeight > f_fontHeight) ? 1 : 0));
		if (maxLines < 1)
			maxLines = 1;
		if (maxLines > list.size())
			maxLines = list.size();

		// draw text
		for (int i = 0; i < maxLines; i++) {
			float x_adjust = 0;
			// Measures each line starting from a copy of the current style, so the width matches
			// how the line will be drawn. Unlike drawText, every line is aligned, and only the
			// horizontal alignment is used whatever the orientation.
			Paint lastLinePaint = new Paint(tempPaint);
			float lastTextWidth = getLineTextWidthWithChangeFontStyle(list.get(i), lastLinePaint);
			switch (e_horizontalAlignment) {
			case 1:
				x_adjust = (boxWidth - lastTextWidth) / 2;
				break;
			case 2:
				x_adjust = boxWidth - lastTextWidth;
				break;
			}

			if (x_adjust < 0)
				x_adjust = 0;

			// 逐个字符串
			String curLineStr = list.get(i);

			// A backslash is never drawn itself: followed by a style letter it switches style,
			// followed by anything else only that next char is drawn, so "\\\\" in Java source
			// prints one backslash.
			boolean lastIsFirstBackslash = false;
			float printOffset = 0;
			char lastChar = ' ';
			float lastWidth = 0;
			float lastTextSkewX = 0;
			Paint lastPaint = new Paint(tempPaint);
			for (int t = 0; t < curLineStr.length(); t++) {
				char buffer = curLineStr.charAt(t);
				if (buffer == '\\' && !lastIsFirstBackslash) {
					// 遇到第一个反斜杠
					lastIsFirstBackslash = true;
					continue;
				}
				if (lastIsFirstBackslash) {
					// 上一个字符是反斜杠
					lastIsFirstBackslash = false;
					if (isFontStyleChar(buffer)) {
						// When italic ends, the last italic char's advance is replaced by its ink
						// width so the next upright char clears the slant; an advance of 12 and
						// bounds of 15 move the pen 3 pixels further.
						if (lastTextSkewX < 0 && lastChar != ' ') { // 上一个字符有斜体效果，并且参数能影响字符轮廓
							// 获取可能存在的溢出范围
							if (buffer == 'r' || buffer == 'R') { // 由斜体转为正常字体时
								Rect bounds = new Rect();
								lastPaint.getTextBounds(String.valueOf(lastChar), 0, 1, bounds);
								printOffset -= lastWidth;
								printOffset += bounds.width();
								lastChar = ' ';
							}
						}
						changePaintFontStyle(buffer, tempPaint);
						continue;
					}
				}
				// Chars are drawn one at a time at the running pen offset, all lines using the
				// same metrics for the baseline.
				tempCanvas.drawText(String.valueOf(buffer), x_textBitmap + x_adjust + printOffset,
						y_textBitamp - fm.ascent + (lineHeight) * i, tempPaint);
				// 统计打印长度
				widths = new float[1];
				String str = String.valueOf(buffer);
				tempPaint.getTextWidths(str, widths);
				lastChar = buffer;
				lastWidth = widths[0];
				printOffset += lastWidth;

				// Remembers the style the last char was drawn with, for the italic correction when
				// a later \R arrives.
				lastTextSkewX = tempPaint.getTextSkewX();
				lastPaint = new Paint(tempPaint);
			}
		}

		drawToCanvas(textBitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, tempPaint);

		return API_OK;
	}

	@Override
	public int draw1DBarcode(String text, int x, int y, int width, int height) {
		// 默认条码类型60，条码文字高度3毫米
		return draw1DBarcode(text, BarcodeType1D.AUTO, x, y, width, height, unitChange_IndataOut(3.0f * m_pixelsPerMM));
	}

	@Override
	public int draw1DBarcode(String text, int barcodeType, int x, int y, int width, int height, int textHeight) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		// Unlike text, a barcode needs a non-zero width and height.
		if (text == null || width <= 0 || height <= 0 || textHeight < 0)
			return API_PARAMERR;
		String str = text.trim();
		if (str == null)
			return API_PARAMERR;
		else if (str.length() <= 0 || str.equalsIgnoreCase("")) {
			// Empty text after trimming is encoded as a single space.
			str = " ";
		}

		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		float f_textHeight = unitChange_OutDataIn(textHeight);

		float itemWidth = getItemWidth(f_width, f_height, e_orientation);
		float itemHeight = getItemHeight(f_width, f_height, e_orientation);
		// The caption must leave room for bars: height 1000 (about 80 pixels) with textHeight 300
		// (about 24 pixels) leaves about 56 pixels, while a caption as tall as the item fails; at
		// 90 and 270 the item height is the box width.
		if (itemHeight <= f_textHeight) {
			// The barcode area is too small to draw the barcode.
			return API_PARAMERR;
		}
		EncodeHelper encodeHelper = new EncodeHelper(str);
		encodeHelper.setBarcodeFormat(barcodeType);
		encodeHelper.setBackgroundColor(true);
		Bitmap bitmap1DBarcode = encodeHelper.encodeAsBitmap(Math.round((float) Math.ceil(itemWidth)),
				Math.round((float) Math.ceil(itemHeight - f_textHeight)));
		if (bitmap1DBarcode == null)
			return API_NOMEM;

		// Passing the caption height makes drawToCanvas align bars plus caption together and
		// return the caption rectangle in page pixels.
		float[] textDrawPoint = drawToCanvas(bitmap1DBarcode, unitChange_OutDataIn(x), unitChange_OutDataIn(y),
				f_textHeight, f_width, f_height, paint);
		if (textDrawPoint == null || textDrawPoint.length < 4)
			return API_NOMEM;

		if (textHeight > 0) {
			// 根据textHeight绘制条形码字符串
			int preHorizontalAlignment = e_horizontalAlignment;
			int preVerticalAlignment = e_verticalAlignment;
			if (!e_sameAs1DBarcode) {
				switch (e_orientation) {
				case 90:
				case 270:
					setItemVerticalAlignment(1);
					break;
				default:
					setItemHorizontalAlignment(1);
					break;
				}
			}
			// The caption rectangle is turned back into caller units because drawTextToCanvas
			// converts again, and rounding up can add one unit; textHeight goes in unconverted as
			// the font height.
			ret = drawTextToCanvas(str, unitChange_IndataOut(textDrawPoint[0]), unitChange_IndataOut(textDrawPoint[1]),
					unitChange_IndataOut(textDrawPoint[2]), unitChange_IndataOut(textDrawPoint[3]), textHeight);
			setItemHorizontalAlignment(preHorizontalAlignment);
			setItemVerticalAlignment(preVerticalAlignment);
		}
		// Without a caption this still holds the API_OK from startPageCheck.
		return ret;
	}

	/**
	 * Same steps as the int overload above, but takes the barcode type as an EBarcodeType.
	 */
	public int draw1DBarcode(String text, EBarcodeType barcodeType, int x, int y, int width, int height, int textHeight) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (text == null || width <= 0 || height <= 0 || textHeight < 0)
			return API_PARAMERR;
		String str = text.trim();
		if (str == null)
			return API_PARAMERR;
		else if (str.length() <= 0 || str.equalsIgnoreCase("")) {
			str = " ";
		}

		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		float f_textHeight = unitChange_OutDataIn(textHeight);

		float itemWidth = getItemWidth(f_width, f_height, e_orientation);
		float itemHeight = getItemHeight(f_width, f_height, e_orientation);
		if (itemHeight <= f_textHeight) {
			// The barcode area is too small to draw the barcode.
			return API_PARAMERR;
		}
		EncodeHelper encodeHelper = new EncodeHelper(str);
		encodeHelper.setBarcodeFormat(barcodeType);
		encodeHelper.setBackgroundColor(true);
		Bitmap bitmap1DBarcode = encodeHelper.encodeAsBitmap(Math.round((float) Math.ceil(itemWidth)),
				Math.round((float) Math.ceil(itemHeight - f_textHeight)));
		if (bitmap1DBarcode == null)
			return API_NOMEM;

		float[] textDrawPoint = drawToCanvas(bitmap1DBarcode, unitChange_OutDataIn(x), unitChange_OutDataIn(y),
				f_textHeight, f_width, f_height, paint);
		if (textDrawPoint == null || textDrawPoint.length < 4)
			return API_NOMEM;

		if (textHeight > 0) {
			// 根据textHeight绘制条形码字符串
			int preHorizontalAlignment = e_horizontalAlignment;
			int preVerticalAlignment = e_verticalAlignment;
			if (!e_sameAs1DBarcode) {
				switch (e_orientation) {
				case 90:
				case 270:
					setItemVerticalAlignment(1);
					break;
				default:
					setItemHorizontalAlignment(1);
					break;
				}
			}
			ret = drawTextToCanvas(str, unitChange_IndataOut(textDrawPoint[0]), unitChange_IndataOut(textDrawPoint[1]),
					unitChange_IndataOut(textDrawPoint[2]), unitChange_IndataOut(textDrawPoint[3]), textHeight);
			setItemHorizontalAlignment(preHorizontalAlignment);
			setItemVerticalAlignment(preVerticalAlignment);
		}
		return ret;
	}

	@Override
	public int draw2DQRCode(String text, int x, int y, int width, int height) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		ret = draw2DCode(text, x, y, width, height, EBarcodeType.QR_CODE);
		return ret;
	}

	@Override
	public int draw2DQRCode(String text, int x, int y, int width) {
		// One size is used for both sides, giving a square code.
		return draw2DQRCode(text, x, y, width, width);
	}

	@Override
	public int draw2DPdf417(String text, int x, int y, int width, int height) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		ret = draw2DCode(text, x, y, width, height, EBarcodeType.PDF_417);
		return ret;
	}

	@Override
	public int drawRectangle(int x, int y, int width, int height, int lineWidth) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (lineWidth < 0 || width < 0 || height < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		// The stroke width stays set on the shared paint; every stroking method sets its own width
		// before drawing.
		paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
		// Pen offsets are applied in caller units before conversion: with pen alignment 1,
		// lineWidth 20, x 0 and width 1000, the path runs from 10 to 990 and the 20-wide stroke
		// centred on it covers 0 to 1000. With alignment 0 the path runs from 0 to 980.
		int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
		int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
		canvas.drawRect(unitChange_OutDataIn(x + offsetLT), unitChange_OutDataIn(y + offsetLT),
				unitChange_OutDataIn(x + width + offsetRB), unitChange_OutDataIn(y + height + offsetRB), paint);
		return API_OK;
	}

	@Override
	public int drawFillRectangle(int x, int y, int width, int height) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (width < 0 || height < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.FILL); // 设置实心
		// Filled shapes use the box as given with no pen offsets, then restore the stroke style.
		canvas.drawRect(unitChange_OutDataIn(x), unitChange_OutDataIn(y), unitChange_OutDataIn(width + x),
				unitChange_OutDataIn(height + y), paint);
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		return API_OK;
	}

	@Override
	public int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight, int lineWidth) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (lineWidth < 0 || width < 0 || height < 0 || cornerWidth < 0 || cornerHeight < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
		int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
		int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
		RectF rect = new RectF(unitChange_OutDataIn(x + offsetLT), unitChange_OutDataIn(y + offsetLT),
				unitChange_OutDataIn(width + x + offsetRB), unitChange_OutDataIn(height + y + offsetRB));
		// Corner radii are converted like any other length.
		canvas.drawRoundRect(rect, unitChange_OutDataIn(cornerWidth), unitChange_OutDataIn(cornerHeight), paint);
		return API_OK;
	}

	@Override
	public int drawRoundRectangle(int x, int y, int width, int height, int cornerWidth, int lineWidth) {
		return drawRoundRectangle(x, y, width, height, cornerWidth, cornerWidth, lineWidth);
	}

	@Override
	public int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth, int cornerHeight) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (width < 0 || height < 0 || cornerWidth < 0 || cornerHeight < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.FILL); // 设置实心
		RectF rect = new RectF(unitChange_OutDataIn(x), unitChange_OutDataIn(y), unitChange_OutDataIn(width + x),
				unitChange_OutDataIn(height + y));
		canvas.drawRoundRect(rect, unitChange_OutDataIn(cornerWidth), unitChange_OutDataIn(cornerHeight), paint);
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		return API_OK;
	}

	@Override
	public int drawFillRoundRectangle(int x, int y, int width, int height, int cornerWidth) {
		return drawFillRoundRectangle(x, y, width, height, cornerWidth, cornerWidth);
	}

	@Override
	public int drawEllipse(int x, int y, int width, int lineWidth) {
		return drawEllipse(x, y, width, width, lineWidth);
	}

	@Override
	public int drawEllipse(int x, int y, int width, int height, int lineWidth) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (lineWidth < 0 || width < 0 || height < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(unitChange_OutDataIn(lineWidth));
		int offsetLT = getOffsetForRectLeftTopByPenAlignment(lineWidth);
		int offsetRB = getOffsetForRectRightBottomByPenAlignment(lineWidth);
		canvas.drawOval(new RectF(unitChange_OutDataIn(x + offsetLT), unitChange_OutDataIn(y + offsetLT),
				unitChange_OutDataIn(x + width + offsetRB), unitChange_OutDataIn(y + height + offsetRB)), paint);
		return API_OK;
	}

	@Override
	public int drawFillEllipse(int x, int y, int width, int height) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (width < 0 || height < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.FILL); // 设置实心
		canvas.drawOval(new RectF(unitChange_OutDataIn(x), unitChange_OutDataIn(y), unitChange_OutDataIn(x + width),
				unitChange_OutDataIn(y + height)), paint);
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		return API_OK;
	}

	@Override
	public int drawFillEllipse(int x, int y, int width) {
		return drawFillEllipse(x, y, width, width);
	}

	@Override
	public int drawLine(int x1, int y1, int x2, int y2, int lineWidth) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		// Negative line width is rejected before conversion; all coordinates become pixels here.
		return lineWidth < 0 ? API_PARAMERR
				: drawLineToCanvas(unitChange_OutDataIn(x1), unitChange_OutDataIn(y1), unitChange_OutDataIn(x2),
						unitChange_OutDataIn(y2), unitChange_OutDataIn(lineWidth));
	}

	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int[] dashLen, int dashCount) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;

		if (dashLen == null || dashLen.length <= 0 || dashCount <= 0 || lineWidth < 0)
			return API_PARAMERR;

		float f_lineWidth = unitChange_OutDataIn(lineWidth);

		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(f_lineWidth);

		// 以x坐标较小的点作为起点
		float xStart = 0f, yStart = 0f, xEnd = 0f, yEnd = 0f;
		// When x1 equals x2 the else branch makes the second point the start; getDashLineNextPoint
		// uses the sign of the infinite slope to walk toward the other point.
		if (x1 < x2) {
			xStart = unitChange_OutDataIn(x1);
			yStart = unitChange_OutDataIn(y1);
			xEnd = unitChange_OutDataIn(x2);
			yEnd = unitChange_OutDataIn(y2);
		} else {
			xStart = unitChange_OutDataIn(x2);
			yStart = unitChange_OutDataIn(y2);
			xEnd = unitChange_OutDataIn(x1);
			yEnd = unitChange_OutDataIn(y1);
		}

		// Two identical points give length 0, which getDashLineList rejects, so the call returns
		// API_PARAMERR before any slope is used.
		double lineLen = Math.sqrt(Math.pow((xStart - xEnd), 2) + Math.pow((yStart - yEnd), 2));
		List<Float> list = getDashLineList(dashLen, dashCount, lineLen);
		if (list == null || list.size() <= 0)
			return API_PARAMERR;

		// 求解坐标
		// 设直线方程为y=k*(x-xStart)+yStart
		double k = this.getSlope(xStart, yStart, xEnd, yEnd);

		float[] linePoint = new float[4];
		linePoint[0] = xStart;
		linePoint[1] = yStart;
		boolean isPrint = true;
		// Each piece starts where the last one ended: dashes {30, 10} on a 100-pixel line draw 30,
		// skip 10, draw 30, skip 10 and draw a final 20 trimmed to the line's end.
		for (Float line : list) {
			getDashLineNextPoint(linePoint, line, k, f_lineWidth);
			if (isPrint) {
				// Each dash goes through drawLineToCanvas, so the pen-alignment shift applies to
				// every dash.
				ret = drawLineToCanvas(linePoint[0], linePoint[1], linePoint[2], linePoint[3], f_lineWidth);
				if (ret != API_OK)
					return ret;
			}
			isPrint = !isPrint ? true : false;
			linePoint[0] = linePoint[2];
			linePoint[1] = linePoint[3];
		}

		return API_OK;
	}

	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2) {
		return drawDashLine(x1, y1, x2, y2, lineWidth, new int[] { dashLen1, dashLen2 }, 2);
	}

	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dashLen1, int dashLen2, int dashLen3,
			int dashLen4) {
		return drawDashLine(x1, y1, x2, y2, lineWidth, new int[] { dashLen1, dashLen2, dashLen3, dashLen4 }, 4);
	}

	@Override
	public int drawImage(String imageFile, int x, int y) {
		return drawImage(imageFile, x, y, 0, 0);
	}

	@Override
	public int drawImage(String imageFile, int x, int y, int width, int height) {
		// The default threshold of 192 turns the image into black and white.
		return drawImage(imageFile, x, y, width, height, 192);
	}

	@Override
	public int drawImage(String imageFile, int x, int y, int width, int height, int threshold) {
		// A missing path or a directory returns API_PATHERR, and any other exception while drawing
		// returns API_NOMEM.
		if (imageFile == null)
			return API_PARAMERR;

		int flag = API_PATHERR;
		FileInputStream is = null;
		Exception exception = null;
		try {
			File f = new File(imageFile);
			if (f.exists() && f.isFile()) {
				is = new FileInputStream(f);
			} else {
				return API_PATHERR;
			}
			// The return inside try still runs the finally block, so the stream is closed on every
			// path.
			flag = drawBitmap(is, x, y, width, height, threshold);
			return flag;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			exception = e;
			exception.printStackTrace();
		} finally {
			if (exception != null) {
				flag = API_NOMEM;
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ei) {
					ei.printStackTrace();
				}
			}
		}

		return flag;
	}

	@Override
	public int drawBitmap(InputStream is, int x, int y) {
		return drawBitmap(is, x, y, 0, 0);
	}

	@Override
	public int drawBitmap(InputStream is, int x, int y, int width, int height) {
		return drawBitmap(is, x, y, width, height, 192);
	}

	@Override
	public void setDrawParam(String name, Object value) {
		// An empty name is ignored. A new font takes effect at once only when a job's paint
		// exists; otherwise the next initJob applies it.
		if (!TextUtils.isEmpty(name)) {
			this.mprintparams.put(name, value);
			if (paint != null) {
				if ("FONT_NAME".equals(name)) {
					paint = changeFont();
				}
			}
		}

	}

	/**
	 * Builds a new paint with the chosen typeface. A name without an extension gets ".ttf", so
	 * "myfont" looks up "myfont.ttf"; failing that it tries three bundled font files in turn and
	 * finally the system default, so it never returns a paint without a typeface.
	 */
	private Paint changeFont() {
		Paint newpaint = new Paint();
		Typeface tf = null;

		String fontname = (String) this.mprintparams.get("FONT_NAME");
		if (!TextUtils.isEmpty(fontname)) {
			if (fontname.indexOf('.') < 0) {
				fontname = fontname + ".ttf";
			}
			tf = getFont(fontname);
		}

		if (tf == null) {
			tf = getFont("\u9ed1\u4f53.ttf");
		}

		if (tf == null) {
			tf = getFont("SIMHEI.ttf");
		}

		if (tf == null) {
			tf = getFont("FONT.ttf");
		}

		if (tf == null) {
			tf = Typeface.DEFAULT; // 字体
		}

		newpaint.setTypeface(tf);
		newpaint.setAntiAlias(true); // 锯齿不显示
		newpaint.setColor(Color.BLACK);
		newpaint.setStyle(Paint.Style.STROKE); // 设置空心

		return newpaint;
	}

	/**
	 * Returns null when the font file cannot be obtained or the typeface cannot be created; any
	 * Throwable from creation is swallowed.
	 */
	private static Typeface getFont(String fontname) {
		String file = KMAssets.getClonedFile(fontname, KMAssets.MODE_SHAREDFONTS);
		if (file != null) {
			try {
				Typeface tf = Typeface.createFromFile(file);
				return tf;
			} catch (Throwable t) {
			}
		}

		return null;
	}

	@Override
	public int drawBitmap(InputStream is, int x, int y, int width, int height, int threshold) {
		if (is == null)
			return API_PARAMERR;

		// decodeStream returns null for data it cannot decode, which the overload below reports as
		// API_PARAMERR.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		return drawBitmap(bitmap, x, y, width, height, threshold);
	}

	@Override
	public int drawBitmap(Bitmap bitmap, int x, int y) {
		return drawBitmap(bitmap, x, y, 0, 0);
	}

	@Override
	public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		return drawBitmap(bitmap, x, y, width, height, 192);
	}

	/*
	 * threshold: 257 原始位图，256 灰度图，0~255 按此阈值二值化
	 */
	@Override
	public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int threshold) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		// The threshold must be 0 to 257; the header comment above gives the meaning of 256 and
		// 257.
		if (bitmap == null || width < 0 || height < 0 || threshold > 257 || threshold < 0)
			return API_PARAMERR;
		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		if (f_width < 0 || f_height < 0)
			return API_PARAMERR;

		float itemWidth = getItemWidth(f_width, f_height, e_orientation);
		float itemHeight = getItemHeight(f_width, f_height, e_orientation);
		if (itemWidth < 0 || itemHeight < 0)
			return API_PARAMERR;
		// With 90 and 270 the sides are swapped, so the image is scaled before rotation: a 200 ×
		// 100 pixel box at 90 degrees scales to 100 × 200, which the rotation turns into 200 ×
		// 100.
		itemWidth = itemWidth > 0 ? itemWidth : bitmap.getWidth(); // 0代表使用映射图片原始长度
		itemHeight = itemHeight > 0 ? itemHeight : bitmap.getHeight(); // 0代表使用映射图片原始高度
		// stretchBMP
		Bitmap resBmp = Bitmap.createScaledBitmap(bitmap, Math.round((float) Math.ceil(itemWidth)),
				Math.round((float) Math.ceil(itemHeight)), false);
		// The scaled copy has whole-pixel sides from ceil and is made without filtering, so pixels
		// are repeated or dropped rather than blended.
		if (resBmp == null || resBmp.getWidth() <= 0 || resBmp.getHeight() <= 0)
			return API_NOMEM;

		if (threshold == 257) {
			// 原始位图
			drawToCanvas(resBmp, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
		} else if (threshold == 256) {
			// 原始位图灰度
			// paint_gray用于灰度图像处理
			Paint paint_gray = new Paint();
			// 建立颜色矩阵
			ColorMatrix colorMatrix = new ColorMatrix();
			// 饱和度为0,图象就变成灰度图像
			// 饱和度的范围从0到1,数字越小灰度就越高,饱和度为0,最灰.
			colorMatrix.setSaturation(0);
			// 按着上面的参数建立颜色过滤器
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			// paint_gray上包含了颜色过滤器
			paint_gray.setColorFilter(colorMatrixFilter);
			// ARGB_8888 keeps the alpha channel.
			Bitmap tempBmp = Bitmap.createBitmap(resBmp.getWidth(), resBmp.getHeight(), Bitmap.Config.ARGB_8888);
			// Drawing through the zero-saturation filter onto a new bitmap bakes the gray values
			// in, so drawToCanvas can rotate and place it with the plain shared paint.
			Canvas tempCanvas = new Canvas(tempBmp);
			// 画出灰度图像
			tempCanvas.drawBitmap(resBmp, 0, 0, paint_gray);
			drawToCanvas(tempBmp, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
		} else {
			// A null result from KMBitmap.toBlackWhiteBmp is reported as API_NOMEM.
			Bitmap grayBmp = KMBitmap.toBlackWhiteBmp(resBmp, threshold);
			if (grayBmp == null)
				return API_NOMEM;
			drawToCanvas(grayBmp, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);
		}
		return API_OK;
	}

	/**
	 * Builds a new paint on each call with the bundled default font file when it can be loaded,
	 * otherwise the system default typeface, and logs which one was used.
	 */
	private Paint getPaint() {
		Paint paint = new Paint();
		String file = KMAssets.getClonedFile("SIMHEI.TTF", KMAssets.MODE_SHAREDFONTS);
		if (file != null) {
			try {
				Typeface blackFont = Typeface.createFromFile(file); // 字体
				if (blackFont != null) {
					paint.setTypeface(blackFont);
					Log.v("", "Use SIMHEI.TTF as default font.");
				} else {
					paint.setTypeface(Typeface.DEFAULT);
					Log.e("", "Typeface.createFromFile() return null");
				}
			} catch (Throwable t) {
				paint.setTypeface(Typeface.DEFAULT);
				Log.e("", "Typeface.createFromFile() failed for %s", t.toString());
			}
		} else {
			paint.setTypeface(Typeface.DEFAULT);
			Log.i("", "No SIMHEI.TTF, use system default font.");
		}
		return paint;
	}

	/**
	 * Width and height must be positive, as Bitmap.createBitmap throws for a zero side; the colour
	 * fill sets every pixel before anything is drawn.
	 */
	private static Bitmap getNewBitmap(int width, int height, Bitmap.Config config, int initalColor) {
		Bitmap bmp = Bitmap.createBitmap(width, height, config);
		Canvas tempCanvas = new Canvas(bmp);
		tempCanvas.drawColor(initalColor);
		return bmp;
	}

	/**
	 * Only 90 and 270 swap the sides; every other value, including 0 and 180, returns the width.
	 */
	private static float getItemWidth(float width, float height, int e_orientation) {
		switch (e_orientation) {
		default:
			return width;
		case 90:
		case 270:
			return height;
		}
	}

	private static float getItemHeight(float width, float height, int e_orientation) {
		switch (e_orientation) {
		default:
			return height;
		case 90:
		case 270:
			return width;
		}
	}

	/**
	 * Draws with no caption strip, discarding the caption rectangle.
	 */
	private void drawToCanvas(Bitmap bitmap, float left, float top, float areaWidth, float areaHeight, Paint paint) {
		drawToCanvas(bitmap, left, top, 0, areaWidth, areaHeight, paint);
	}

	/**
	 * 返回文本外框，x, y坐标为bmpList中bitmap的坐标
	 * [0] = 文本外框(包含留白)的左上角X坐标 [1] = 文本外框(包含留白)的左上角Y坐标 [2] = 文本外框(包含留白)的宽度
	 * [3] = 文本外框(包含留白)的高度
	 */
	private float[] drawToCanvas(Bitmap bitmap, float left, float top, float textHeight, float areaWidth,
			float areaHeight, Paint paint) {
		float[] textDrawPoint = new float[4];
		if (bitmap == null) {
			// 如果bitmap为null，则直接填充各item
			textDrawPoint[0] = left;
			textDrawPoint[1] = top;
			textDrawPoint[2] = areaWidth;
			textDrawPoint[3] = areaHeight;
		} else {
			// A missing or zero area gives 0 here, which makes centre and end alignment negative:
			// an 80-pixel bitmap centred in width 0 starts 40 pixels left of left.
			float drawWidth = areaWidth > 0 ? areaWidth : 0;
			float drawHeight = areaHeight > 0 ? areaHeight : 0;

			// textHeight长度参与调整
			float widthAdjust = 0;
			// Caption strip height reserved under the bitmap; at 90 and 270 it becomes a width
			// strip beside the bitmap instead.
			float heightAdjust = textHeight > 0 ? textHeight : 0;

			Bitmap drawBmp = null;
			float tempAdjust = 0;
			switch (e_orientation) {
			case 90:
				tempAdjust = widthAdjust;
				widthAdjust = heightAdjust;
				heightAdjust = tempAdjust;
				drawBmp = adjustBitmapRotation(bitmap, 90);
				break;
			case 270:
				tempAdjust = widthAdjust;
				widthAdjust = heightAdjust;
				heightAdjust = tempAdjust;
				drawBmp = adjustBitmapRotation(bitmap, -90);
				break;
			case 180:
				drawBmp = adjustBitmapRotation(bitmap, 180);
				break;
			default:
				drawBmp = adjustBitmapRotation(bitmap, 0);
				break;
			}
			// 计算出图片最终坐标
			float leftPosition = left + getHorizontalAlignmentXaxis(drawBmp.getWidth() + widthAdjust, drawWidth);
			float topPosition = top + getVerticalAlignmentYaxis(drawBmp.getHeight() + heightAdjust, drawHeight);
			// 计算出textDrawPoint
			switch (e_orientation) {
			case 90:
				// At 90 degrees the strip is on the left, so the bitmap is pushed right by the
				// strip width and the strip rectangle starts at leftPosition.
				canvas.drawBitmap(drawBmp, leftPosition + widthAdjust, topPosition, paint);
				textDrawPoint[0] = leftPosition;
				textDrawPoint[1] = Math.min(topPosition, top);
				textDrawPoint[2] = widthAdjust;
				textDrawPoint[3] = Math.max(drawBmp.getHeight(), drawHeight);
				break;
			case 270:
				// At 270 degrees the strip lies to the right of the bitmap.
				canvas.drawBitmap(drawBmp, leftPosition, topPosition, paint);
				textDrawPoint[0] = leftPosition + drawBmp.getWidth();
				textDrawPoint[1] = Math.min(topPosition, top);
				textDrawPoint[2] = widthAdjust;
				textDrawPoint[3] = Math.max(drawBmp.getHeight(), drawHeight);
				break;
			case 180:
				// At 180 degrees the strip is on top, so the bitmap is pushed down by its height.
				canvas.drawBitmap(drawBmp, leftPosition, topPosition + heightAdjust, paint);
				textDrawPoint[0] = Math.min(leftPosition, left);
				textDrawPoint[1] = topPosition;
				textDrawPoint[2] = Math.max(drawBmp.getWidth(), drawWidth);
				textDrawPoint[3] = heightAdjust;
				break;
			default:
				// Upright, the strip starts just under the bitmap and is at least as wide as the
				// area.
				canvas.drawBitmap(drawBmp, leftPosition, topPosition, paint);
				textDrawPoint[0] = Math.min(leftPosition, left);
				textDrawPoint[1] = topPosition + drawBmp.getHeight();
				textDrawPoint[2] = Math.max(drawBmp.getWidth(), drawWidth);
				textDrawPoint[3] = heightAdjust;
				break;
			}
		} // if (bitmap == null) {} else
		return textDrawPoint;
	}

	/**
	 * Turns every page by the label orientation; non-square pages swap sides, so a 400 × 800 page
	 * becomes 800 × 400 at 90 degrees. Orientation 0 returns at once, and a page that runs out of
	 * memory while rotating stays unrotated.
	 */
	private void rotateBmpList() {
		if (bmpList == null)
			return;
		short degree = 0;
		switch (m_labelOrientation) {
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
			return;
		}
		for (int i = 0; i < bmpList.size(); i++) {
			if (bmpList.get(i) == null)
				continue;
			Matrix matrix = new Matrix();
			matrix.setRotate(degree, bmpList.get(i).getWidth() / 2f, bmpList.get(i).getHeight() / 2f);
			// matrix中set的参数为正代表顺时针旋转
			try {
				Bitmap temp = Bitmap.createBitmap(bmpList.get(i), 0, 0, bmpList.get(i).getWidth(),
						bmpList.get(i).getHeight(), matrix, true);
				bmpList.set(i, temp);
			} catch (OutOfMemoryError e) {
				// 内存不足时保留未旋转的页面
			}
		}
	}

	/**
	 * One zero side is replaced by the other, so width 0 with height 500 gives a 500 × 500 code;
	 * both zero is rejected, and empty text is encoded as a single space.
	 */
	private int draw2DCode(String text, int x, int y, int width, int height, EBarcodeType barcodeFormat) {
		int ret = startPageCheck();
		if (ret != API_OK)
			return ret;
		if (text == null || width < 0 || height < 0 || (width == 0 && height == 0))
			return API_PARAMERR;

		if (width <= 0 || height <= 0) {
			width = Math.max(width, height);
			height = width;
		}

		String str = text;
		if (text.length() <= 0 || text.equalsIgnoreCase("")) {
			str = " ";
		}

		float f_width = unitChange_OutDataIn(width);
		float f_height = unitChange_OutDataIn(height);
		if (f_width < 0 || f_height < 0 || (f_width == 0 && f_height == 0))
			return API_PARAMERR;

		float itemWidth = getItemWidth(f_width, f_height, e_orientation);
		float itemHeight = getItemHeight(f_width, f_height, e_orientation);
		if (itemWidth <= 0 && itemHeight <= 0)
			return API_PARAMERR;

		if (itemWidth <= 0 || itemHeight <= 0) {
			itemWidth = Math.max(itemWidth, itemHeight);
			itemHeight = itemWidth;
		}

		EncodeHelper encodeHelper = new EncodeHelper(str);
		encodeHelper.setBarcodeFormat(barcodeFormat);
		encodeHelper.setBackgroundColor(true);
		Bitmap bitmap2DBarcode = encodeHelper.encodeAsBitmap(Math.round((float) Math.ceil(itemWidth)),
				Math.round((float) Math.ceil(itemHeight)));

		if (bitmap2DBarcode == null)
			return API_NOMEM;

		drawToCanvas(bitmap2DBarcode, unitChange_OutDataIn(x), unitChange_OutDataIn(y), f_width, f_height, paint);

		return API_OK;
	}

	/**
	 * @param codeHeight
	 *            图片在垂直方向上的尺寸
	 * @param parentHeight
	 *            可打印区域高
	 * @return 偏移量
	 */
	private float getVerticalAlignmentYaxis(float codeHeight, float parentHeight) {
		// Offset of an item inside its area: 0 top, 1 centre, 2 bottom, any other value 0; an area
		// of 100 with an item of 60 gives 20 for centre and 40 for bottom.
		float y = 0;
		switch (e_verticalAlignment) {
		case 1:
			y = (parentHeight - codeHeight) / 2f;
			break;
		case 2:
			y = parentHeight - codeHeight;
			break;
		}
		return y;
	}

	/**
	 * Same rule across the width: 0 left, 1 centre, 2 right.
	 */
	private float getHorizontalAlignmentXaxis(float codeWidth, float parentWidth) {
		float x = 0;
		switch (e_horizontalAlignment) {
		case 1:
			x = (parentWidth - codeWidth) / 2f;
			break;
		case 2:
			x = parentWidth - codeWidth;
			break;
		}
		return x;
	}

	/**
	 * Integer division in caller units, so an odd width loses half a unit: lineWidth 5 gives 2.
	 */
	private int getOffsetForRectLeftTopByPenAlignment(int lineWidth) {
		switch (penAlignment) {
		case 0:
			return 0;
		default:
			return lineWidth / 2;
		}
	}

	/**
	 * Alignment 0 pulls the right and bottom edges in by the full width; alignment 1 by half,
	 * rounded down.
	 */
	private int getOffsetForRectRightBottomByPenAlignment(int lineWidth) {
		switch (penAlignment) {
		case 0:
			return -lineWidth;
		default:
			return -(lineWidth / 2);
		}
	}

	/**
	 * Coordinates are already pixels. With pen alignment 0 the stroke is centred on the line; with
	 * 1 the line is shifted half its width to one side, except vertical lines, which are drawn
	 * unshifted.
	 */
	private int drawLineToCanvas(float x1, float y1, float x2, float y2, float lineWidth) {
		if (lineWidth < 0)
			return API_PARAMERR;
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(lineWidth);
		if (penAlignment == 0) {
			canvas.drawLine(x1, y1, x2, y2, paint);
		} else {
			if (x1 == x2)
				canvas.drawLine(x1, y1, x2, y2, paint);
			else {
				double k = getSlope(x1, y1, x2, y2);
				float[] newPoint = new float[] { x1, y1, x2, y2 };
				getLineNewPoint(k, newPoint, lineWidth);
				canvas.drawLine(newPoint[0], newPoint[1], newPoint[2], newPoint[3], paint);
			}
		}
		return API_OK;
	}

	/**
	 * Shifts both ends by half the line width along a normal to the line. For k > 0 with width 10
	 * and k = 1 the step is 5 / √2 ≈ 3.54, so the line moves 3.54 left and 3.54 down (Canvas y
	 * grows downward); a horizontal line moves straight down by 5.
	 */
	private void getLineNewPoint(double k, float[] newPoint, float lineWidth) {
		float temp = lineWidth / 2;
		double k_move, b_move;
		if (k > 0) {
			k_move = temp * (1 / Math.sqrt(1 + Math.pow(k, 2)));
			b_move = k_move * k;
			newPoint[0] = (float) (newPoint[0] - b_move);
			newPoint[1] = (float) (newPoint[1] + k_move);
			newPoint[2] = (float) (newPoint[2] - b_move);
			newPoint[3] = (float) (newPoint[3] + k_move);
		} else if (k < 0) {
			k_move = temp * (1 / Math.sqrt(1 + Math.pow(k, 2)));
			b_move = k_move * Math.abs(k);
			newPoint[0] = (float) (newPoint[0] + b_move);
			newPoint[1] = (float) (newPoint[1] + k_move);
			newPoint[2] = (float) (newPoint[2] + b_move);
			newPoint[3] = (float) (newPoint[3] + k_move);
		} else {
			newPoint[1] += temp;
			newPoint[3] += temp;
		}
	}

	/**
	 * Builds the alternating on/off lengths in pixels until they cover lineLen. Any negative entry
	 * in the whole array fails, while only the first dashCount entries must include a non-zero
	 * one.
	 */
	private List<Float> getDashLineList(int[] dashLen, int dashCount, double lineLen) {
		if (dashLen == null || dashLen.length <= 0 || dashCount <= 0 || lineLen <= 0)
			return null;

		boolean notZero = false;
		for (int i = 0; i < dashLen.length; i++) {
			int temp = dashLen[i];
			if (temp < 0)
				return null;
			if (temp > 0 && i < dashCount)
				notZero = true;
		}
		// If every used length were 0, curLineLen would never grow and the loop below would never end.
		if (!notZero)
			return null;
		List<Float> list = new ArrayList<Float>();

		int index = 0;
		double curLineLen = 0;
		// dashCount cannot go past the array, so a count of 4 with two lengths uses two.
		dashCount = dashLen.length < dashCount ? dashLen.length : dashCount;
		while (curLineLen < lineLen && index < dashCount) {
			float len = unitChange_OutDataIn(dashLen[index++]);
			if (len < 0)
				return null;
			curLineLen += len;
			list.add(len);
			if (index >= dashCount)
				index = 0;
		}

		// 最后一个要单独处理，防止超出线段长度
		if (curLineLen > lineLen) {
			if (list.size() > 0) {
				int last = list.size() - 1;
				float lastLen = list.get(last);
				// Trims the last piece by the overshoot: pieces summing to 110 on a 100-pixel line
				// make the last 30 into 20.
				lastLen -= curLineLen - lineLen;
				if (lastLen < 0)
					lastLen = 0;
				list.set(last, lastLen);
			}
		}

		return list;
	}

	/**
	 * Moves dashLen along the line from (lineEnd[0], lineEnd[1]) and writes the end to
	 * lineEnd[2..3]. The step splits into x = 1/√(1+k²) and y = |k|/√(1+k²) parts, always moving
	 * toward larger x; for vertical lines the sign of the infinite slope sets up or down.
	 */
	private void getDashLineNextPoint(float[] lineEnd, double dashLen, double k, float f_lineWidth) {
		double xStart = lineEnd[0];
		double yStart = lineEnd[1];
		double xEnd = 0, yEnd = 0;
		if (k == Double.NEGATIVE_INFINITY) {
			xEnd = xStart;
			yEnd = yStart + dashLen;
		} else if (k == Double.POSITIVE_INFINITY) {
			xEnd = xStart;
			yEnd = yStart - dashLen;
		} else if (k >= 0) {
			// 沿斜率k的方向移动dashLen
			xEnd = xStart + Math.sqrt(1 / (1 + Math.pow(k, 2))) * dashLen;
			yEnd = yStart + Math.sqrt(Math.pow(k, 2) / (1 + Math.pow(k, 2))) * dashLen;
		} else if (k < 0) {
			xEnd = xStart + Math.sqrt(1 / (1 + Math.pow(k, 2))) * dashLen;
			yEnd = yStart - Math.sqrt(Math.pow(k, 2) / (1 + Math.pow(k, 2))) * dashLen;
		}
		lineEnd[2] = (float) xEnd;
		lineEnd[3] = (float) yEnd;
	}

	/**
	 * For equal x values the double division gives positive or negative infinity, not an
	 * exception; getDashLineNextPoint relies on that sign.
	 */
	private double getSlope(double x1, float y1, double x2, double y2) {
		return (y1 - y2) / (x1 - x2);
	}

	@SuppressLint("SdCardPath")
	private void saveBitmap() {
		File file = new File("/sdcard/alipay/", "label.png");
		if (file.exists())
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

	// ///////////////////支持下划线等///////////////

	private static float getLineTextWidthWithChangeFontStyle(String text, Paint paint) {
		// Measures a line the way drawRichText draws it, skipping the backslash codes and applying
		// each style change to the paint passed in, so callers pass a copy they can let change.
		float len = 0;

		if (text != null) {
			boolean lastIsFirstBackslash = false;
			char lastChar = ' ';
			float lastWidth = 0;
			float lastTextSkewX = 0;
			Paint lastPaint = new Paint(paint);
			for (int i = 0; i < text.length(); i++) {
				char buffer = text.charAt(i);
				if (buffer == '\\' && !lastIsFirstBackslash) {
					// 遇到第一个反斜杠
					lastIsFirstBackslash = true;
					continue;
				}
				if (lastIsFirstBackslash) {
					// 上一个字符是反斜杠
					lastIsFirstBackslash = false;
					if (isFontStyleChar(buffer)) {
						if (lastTextSkewX < 0 && lastChar != ' ') { // 上一个字符有斜体效果，并且参数能影响字符轮廓
							// 获取可能存在的溢出范围
							if (buffer == 'r' || buffer == 'R') { // 由斜体转为正常字体时
								Rect bounds = new Rect();
								lastPaint.getTextBounds(String.valueOf(lastChar), 0, 1, bounds);
								len -= lastWidth;
								len += bounds.width();
								lastChar = ' ';
							}
						}
						changePaintFontStyle(buffer, paint);
						continue;
					}
				}
				float[] widths = new float[1];
				String str = String.valueOf(buffer);
				paint.getTextWidths(str, widths);
				lastChar = buffer;
				lastWidth = widths[0];
				len += widths[0];
				lastTextSkewX = paint.getTextSkewX();
				lastPaint = new Paint(paint);
			}

			// 结尾为斜体字符时修正宽度
			if (lastTextSkewX < 0 && lastChar != ' ') { // 上一个字符有斜体效果，并且参数能影响字符轮廓
				// 获取可能存在的溢出范围
				Rect bounds = new Rect();
				// A line ending in italic gets the last char's ink width plus one pixel instead of
				// its advance, so the slanted tail fits in the bitmap.
				paint.getTextBounds(String.valueOf(lastChar), 0, 1, bounds);
				len -= lastWidth;
				len += bounds.width() + 1;
			}
		}
		return len;
	}

	private static void setPaintFontStyle(int fontStyle, Paint paint) {
		// 设置字体样式和标准
		switch (fontStyle) {
		// Turns on exactly the effects of one fontStyle code and clears the rest; 3 sets bold and
		// italic together, and any other code, 0 included, clears all of them.
		case 1:
			paint.setTextSkewX(0);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			paint.setFakeBoldText(true);
			return;
		case 2:
			paint.setFakeBoldText(false);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			paint.setTextSkewX(-0.6f);
			return;
		case 3:
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f);
			return;
		case 8:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setUnderlineText(false);
			paint.setStrikeThruText(true);
			return;
		case 4:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(true);
			return;
		default:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			return;
		}
	}

	private static void changePaintFontStyle(char style, Paint paint) {
		switch (style) {
		case 'B':
		case 'b':
			// 加粗效果
			paint.setFakeBoldText(true);
			return;
		case 'I':
		case 'i':
			// 斜体
			paint.setTextSkewX(-0.6f); // 负数表示右斜，正数左斜
			return;
		case 'R':
		case 'r':
			// 正常样式
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			return;
		case 'S':
		case 's':
			// 删除线
			paint.setStrikeThruText(true);
			return;
		case 'U':
		case 'u':
			// 下划线
			paint.setUnderlineText(true);
			return;
		default:
			return;
		}
	}

	/**
	 * Matches exactly the ten letters changePaintFontStyle acts on.
	 */
	private static boolean isFontStyleChar(char c) {
		return c == 'R' || c == 'r' || c == 'B' || c == 'b' || c == 'I' || c == 'i' || c == 'S' || c == 's' || c == 'U'
				|| c == 'u';
	}

	/**
	 * Wraps like getStringList while keeping backslash codes in the line strings at no width, so
	 * "A\n\nB" gives "A", "" and "B": leading and repeated newlines become blank lines, while a
	 * trailing newline adds none. When italic ends, textSize × 0.6 is added for the slant, 14.4
	 * pixels at size 24, and style changes carry over into wrapped lines.
	 */
	private static List<String> getStringListWithChangeFontStyle(String text, float fontHeight, float lineWidth,
			Paint paint) {
		if (text == null) {
			return null;
		} else {
			Paint tempPaint = new Paint(paint);// 这是一个修改过文本形式的绘制Paint
			List<String> list = new ArrayList<String>();

			float len = 0;
			float[] widths = new float[1];
			String str_line = "";
			boolean lastHasEnter = true; // 开头或连续的换行保留为空行
			boolean lastIsFirstBackslash = false;
			for (int i = 0; i < text.length(); i++) {
				// 反斜杠加样式字符(R/B/I/S/U)表示切换字体样式，并保留在行字符串中
				char buffer = text.charAt(i);
				if (buffer == '\n') // 遇到换行符，这一行以前的字符串保存，新建一行
				{
					if ((str_line == null || str_line.equalsIgnoreCase("")) && !lastHasEnter) {
						lastHasEnter = true;
						continue;
					}
					lastHasEnter = true;
					list.add(str_line);
					str_line = "";
					len = 0;
					continue;
				}

				lastHasEnter = false;
				if (buffer == '\\' && !lastIsFirstBackslash) {
					// 遇到第一个反斜杠
					str_line += buffer;
					lastIsFirstBackslash = true;
					continue;
				}

				if (lastIsFirstBackslash) {
					// 上一个字符是反斜杠
					lastIsFirstBackslash = false;
					if (isFontStyleChar(buffer)) {
						str_line += buffer;
						// 由斜体转为正常字体时，补偿倾斜溢出的宽度
						if (tempPaint.getTextSkewX() < 0 && (buffer == 'R' || buffer == 'r')) {
							len += tempPaint.getTextSize() * Math.abs(tempPaint.getTextSkewX());
						}
						changePaintFontStyle(buffer, tempPaint);
						continue;
					}
				}

				widths = new float[1];
				String str = String.valueOf(buffer);
				tempPaint.getTextWidths(str, widths);
				if (widths[0] + len > lineWidth) {
					if (str_line != null && !str_line.equalsIgnoreCase(""))
						list.add(str_line);
					str_line = "";
					len = 0;
				}

				str_line += buffer;
				len += widths[0];
			}
			if (str_line != null && !str_line.equalsIgnoreCase(""))
				list.add(str_line);
			return list;
		}
	}

	/* =========================== Common ============================== */

	private static Bitmap adjustBitmapRotation(Bitmap bm, final int orientationDegree) {
		// Returns a new ARGB_8888 bitmap in every case, even for 0 degrees, drawn from the source
		// rotated about its centre with filtering; 90 and -90 swap the sides. Null input, or
		// running out of memory while rotating, gives null.
		if (bm == null) {
			return null;
		}
		if (orientationDegree != 0) {

			Matrix m = new Matrix();
			m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
			Bitmap bm1;
			try {
				bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			} catch (OutOfMemoryError e) {
				return null;
			}
			Bitmap bm2 = Bitmap.createBitmap(bm1.getWidth(), bm1.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			Canvas cs = new Canvas(bm2);
			cs.drawBitmap(bm1, 0, 0, paint);

			return bm2;
		}

		Bitmap bm2 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		Canvas cs = new Canvas(bm2);
		cs.drawBitmap(bm, 0, 0, paint);
		return bm2;
	}

}
