/*
 * Holds one label's print type, code and up to five text fields, and turns them into pages through
 * LPAPI drawing calls. parseData builds an instance from a tag's properties. getJobs then picks a
 * template by print type; each template opens a job with startJob, places text, codes and images
 * at millimetre positions, and closes it with endJob, after which the pages are read back from the
 * api. getPrintJob returns those pages as they are, while getPreviewJobs redraws each one, rotated
 * back, over the type's background image.
 */
package com.dravitor.dtprinter;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;

import com.syrovia.data.DzTagObject;
import com.prilania.lpapi.LPAPI;

import java.util.ArrayList;
import java.util.List;

public class PrintData {
	public static final String TAG_PRINT = "Print";
	public static final String TAG_PRINT_TYPE = "PrintType";
	public static final String TAG_PRINT_CODE = "Code";
	public static final String TAG_PRINT_TEXT1 = "Text1";
	public static final String TAG_PRINT_TEXT2 = "Text2";
	public static final String TAG_PRINT_TEXT3 = "Text3";
	public static final String TAG_PRINT_TEXT4 = "Text4";
	public static final String TAG_PRINT_TEXT5 = "Text5";
	/**
	 * A private static that is never set again, so the outer frame and guide lines drawn only
	 * under it stay off.
	 */
	private static boolean DEBUG = false;

	private LPAPI api;
	/**
	 * Never reassigned, so getOrientation always returns 90 and previews swap width and height.
	 */
	private int rotation = 90;

	public String printType;
	public String code;
	public String text1;
	public String text2;
	public String text3;
	public String text4;
	public String text5;
	public Bitmap mBackground;
	/**
	 * offsetY is never assigned and stays 0; offsetX is 0 until printTemplate_1001 sets it to -1.
	 */
	private double offsetX, offsetY;

	public PrintData(LPAPI api, String printType) {
		this.api = api;
		this.printType = printType;
	}

	/**
	 * Returns null when the tag has no PrintType or an empty one; the code and text fields are
	 * copied as given and may be null.
	 */
	public static PrintData parseData(LPAPI api, DzTagObject t) {
		String printType = t.getProperty(TAG_PRINT_TYPE);
		if (TextUtils.isEmpty(printType))
			return null;

		PrintData data = new PrintData(api, printType);
		data.code = t.getProperty(TAG_PRINT_CODE);
		data.text1 = t.getProperty(TAG_PRINT_TEXT1);
		data.text2 = t.getProperty(TAG_PRINT_TEXT2);
		data.text3 = t.getProperty(TAG_PRINT_TEXT3);
		data.text4 = t.getProperty(TAG_PRINT_TEXT4);
		data.text5 = t.getProperty(TAG_PRINT_TEXT5);
		return data;
	}

	/** A text property the tag leaves out is joined as an empty line, not as the word "null". */
	static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public void addText(String text) {
		if (TextUtils.isEmpty(text))
			return;

	}

	public int getOrientation() {
		return rotation;
	}

	public Bitmap getBackground() {
		// Each pattern is a plain group with no wildcards, so it matches only that exact string;
		// 1005, 1006, 2005 and any other type get no background.
		if (printType.matches("(1001)")) {
			return PrintUtils.getImage("50.8-76.2.png");
		} else if (printType.matches("(1002)")) {
			return PrintUtils.getImage("50-40-40.png");
		} else if (printType.matches("(1003)")) {
			return PrintUtils.getImage("90-40.png");
		} else if (printType.matches("(1004)")) {
			return PrintUtils.getImage("100-20.png");
		} else {
			return null;
		}
	}

	/**
	 * Renders the pages, then gives each one its own canvas with the first page's width and height
	 * swapped for 90 or 270 degrees. The background is stretched over the canvas, and the page is
	 * rotated by -r about its centre and stretched over it too. For example, a 400 by 600 first
	 * page at rotation 90 gives 600 by 400 canvases. An unknown type gives an empty list, not
	 * null.
	 */
	public List<Bitmap> getPreviewJobs() {
		List<Bitmap> preview = new ArrayList<Bitmap>();

		Bitmap b = getBackground();
		api.setBackground(b == null ? -1 : 0);
		List<Bitmap> jobs = getJobs();
		if (jobs != null && jobs.size() > 0) {
			Bitmap job = jobs.get(0);
			// Sizes come from the first page only, so a page of another size is stretched to that
			// canvas.
			int w = job.getWidth();
			int h = job.getHeight();
			int r = getOrientation();
			for (Bitmap job1 : jobs) {
				Bitmap img = null;
				if (r == 90 || r == 270) {
					img = Bitmap.createBitmap(h, w, Config.ARGB_4444);
				} else {
					img = Bitmap.createBitmap(w, h, Config.ARGB_4444);
				}
				Canvas c = new Canvas(img);
				if (b != null) {
					c.drawBitmap(b, null, new Rect(0, 0, img.getWidth(),
							img.getHeight()), null);
				}
				Matrix mat = new Matrix();
				mat.setRotate(-r, job1.getWidth() * 0.5f,
						job1.getHeight() * 0.5f);
				// createBitmap with a matrix returns the rotated bounds, so a 400 by 600 page
				// turned by -90 becomes 600 by 400 and matches the canvas.
				Bitmap job2 = Bitmap.createBitmap(job1, 0, 0, job1.getWidth(),
						job1.getHeight(), mat, true);
				c.drawBitmap(job2, null, new Rect(0, 0, img.getWidth(),
						img.getHeight()), null);
				preview.add(img);
			}
		}
		return preview;
	}

	/**
	 * Passes -1 to setBackground, unlike the preview, and returns the pages unrotated, or null for
	 * an unknown type.
	 */
	public List<Bitmap> getPrintJob() {
		api.setBackground(-1);
		List<Bitmap> jobs = getJobs();
		return jobs;
	}

	/**
	 * Dispatches on the exact type string; each branch runs one startJob/endJob pair before
	 * getJobPages is read, and any other type returns null without calling the api.
	 */
	private List<Bitmap> getJobs() {
		if ("1001".equals(printType)) {
			printTemplate_1001();
		} else if ("1002".equals(printType)) {
			printTemplate_1002();
		} else if ("1003".equals(printType)) {
			printTemplate_1003();
		} else if ("1004".equals(printType)) {
			printTemplate_1004();
		} else if ("1005".equals(printType)) {
			printTemplate_1005();
		} else if ("1006".equals(printType)) {
			printTemplate_1006();
		} else if ("2005".equals(printType)) {
			printTemplate_2005();
		} else {
			return null;
		}
		return api.getJobPages();
	}

	/**
	 * With offsetX at -1, the text column is tiw = 74 - 4 - 25 = 45 wide. The split lines sit at x
	 * 44 and y 24, and each text box starts at x 3 and is 39 wide. The QR code's top-left corner
	 * is (46, 11.5).
	 */
	protected void printTemplate_1001() {
		double width = 74;
		double height = 48;
		double padding = 2;
		double qrCodeWidth = 25;
		double logoSize = 7;
		double fontSize = FontManager.getCurrFontSize();
		double halfH = height / 2;
		double tiw = width - padding * 2 - qrCodeWidth;

		// 水平偏移1mm
		offsetX = -1;

		// 创建一个宽度为74mm，高度为48mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);
		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
		}
		api.drawRectangle(+2 + offsetX, offsetY + 2, width - 2, height - 2,
				0.5);
		api.drawLine(offsetX + tiw, 2 + offsetY, offsetX + tiw, height
				+ offsetY, 0.5);
		api.drawLine(offsetX + 2, halfH + offsetY, offsetX + +tiw, halfH
				+ offsetY, 0.5);

		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
		// 绘制第一行的文本信息
		api.drawText(text1, offsetX + padding + padding, offsetY
				+ padding, tiw - padding - padding * 2, halfH - padding,
				fontSize, LPAPI.FontStyle.BOLD);

		// 绘制第二行的文本信息
		api.drawText(text2, offsetX + padding + padding, offsetY + halfH,
				tiw - padding - padding * 2, halfH, fontSize, LPAPI.FontStyle.BOLD);

		// 绘制二维码
		api.setDrawParam("CHARACTER_SET", "UTF-8");
		api.setDrawParam("ERROR_CORRECTION", 3);
		api.draw2DQRCode(code, offsetX + width - padding - qrCodeWidth, offsetY
				+ (height - qrCodeWidth) / 2, qrCodeWidth);

		// 绘制LOGO
		Bitmap logo = PrintUtils.getImage("CHINANET_LOGO.png");
		// A missing logo is skipped; otherwise the 7 mm logo goes at (55, 20.5), so its centre
		// (58.5, 24) is the QR code's centre, and it is drawn after the code.
		if (logo != null) {
			api.drawBitmap(logo, offsetX + width - padding - qrCodeWidth
					+ (qrCodeWidth - logoSize) / 2, offsetY
					+ (height - qrCodeWidth) / 2 + (qrCodeWidth - logoSize)
					/ 2, logoSize, logoSize);
		}

		api.endJob();
	}

	/**
	 * Upper half: a 17 mm QR code at (2, 1.5), centred in the 20 mm half, with text2 in a 27 by 16
	 * box at x 21. Lower half: a 46 by 16 box at (2, 22).
	 */
	protected void printTemplate_1002() {
		double width = 50;
		double height = 40;

		double halfH = height / 2;
		double padding = 2;
		double qrCodeWidth = 17;
		double fontSize = FontManager.getCurrFontSize();

		// 创建一个宽度为50mm，高度为40mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);
		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
			api.drawLine(offsetX, halfH + offsetY, width + offsetX, halfH
					+ offsetY, 0.2);
		}

		// 文本对齐
		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
		// 绘制二维码
		api.draw2DQRCode(code, padding, (halfH - qrCodeWidth) / 2, qrCodeWidth);

		// 绘制第二行的文本信息
		api.drawText(text2, padding + padding + qrCodeWidth, padding,
				width - qrCodeWidth - padding * 3, halfH - padding * 2,
				fontSize, LPAPI.FontStyle.REGULAR);

		// 第三行文本信息
		String text = orEmpty(text4) + "\n" + orEmpty(text3) + "\n" + orEmpty(text1);
		// A null text field is joined as an empty line; the lines print in the order text4,
		// text3, text1.
		api.drawText(text, padding, halfH + padding, width - padding
				* 2, halfH - padding * 2, fontSize, LPAPI.FontStyle.REGULAR);
		api.endJob();
	}

	/**
	 * With offsets at 0, the 18 mm QR code sits at (2, 1). The three upper lines go in a 46 by 16
	 * box at x 22, and the lower block spans 66 by 16 from (2, 22). Text is top-aligned here.
	 */
	protected void printTemplate_1003() {
		double width = 90;
		double height = 40;
		double textWidth = 70;
		double halfH = height / 2;
		double padding = 2;
		double qrCodeWidth = 18;
		double fontSize = FontManager.getCurrFontSize();
		double th = halfH - padding * 2;
		double tw = textWidth - padding * 2;

		// 创建一个宽度为90mm，高度为40mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);
		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
			api.drawLine(offsetX, halfH + offsetY, width + offsetX, halfH
					+ offsetY, 0.2);
			api.drawLine(offsetX + textWidth, offsetY, textWidth + offsetX,
					height + offsetY, 0.2);
		}

		// 文本对齐
		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.TOP);
		// 绘制二维码
		api.setDrawParam("CHARACTER_SET", "UTF-8");
		api.setDrawParam("ERROR_CORRECTION", 3);
		api.draw2DQRCode(code, offsetX + padding, offsetY + (halfH - qrCodeWidth)
				/ 2, qrCodeWidth);

		// 绘制第二行的文本信息
		String text = orEmpty(text1) + "\n" + orEmpty(text2) + "\n" + orEmpty(text3);
		api.drawText(text, offsetX + padding * 2 + qrCodeWidth, offsetY
				+ padding, tw - padding - qrCodeWidth, th, fontSize, LPAPI.FontStyle.REGULAR);

		// 第三行文本信息
		String lowerText = orEmpty(text4) + "\n" + "\n" + orEmpty(text5);
		// drawText keeps no empty lines, so the empty middle line leaves no blank row: text5
		// follows text4.
		api.drawText(lowerText, offsetX + padding, offsetY + halfH + padding,
				tw, th, fontSize, LPAPI.FontStyle.REGULAR);
		api.endJob();
	}

	/**
	 * A 100 by 20 strip split at x 50. On the left, three lines sit in a 46 by 16 box at (2, 2).
	 * On the right, text4 sits in a 30 by 4 box at x 58 above a 36 by 12 EAN-13 barcode at (55,
	 * 6), both drawn after RIGHT alignment is set.
	 */
	protected void printTemplate_1004() {
		double width = 100;
		double height = 20;
		double halfW = width / 2;
		double padding = 2;
		double fontSize = FontManager.getCurrFontSize();
		double th = height - padding * 2;
		double tw = halfW - padding * 2;

		// 创建一个宽度为100mm，高度为20mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);
		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
			api.drawLine(offsetX + halfW, offsetY, halfW + offsetX, height
					+ offsetY, 0.2);
		}
		// 文本对齐
		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
		String text = orEmpty(text1) + "\n" + orEmpty(text2) + "\n" + orEmpty(text3);
		api.drawText(text, offsetX + padding, offsetY + padding, tw,
				th, fontSize, LPAPI.FontStyle.REGULAR);

		// 第三行文本信息
		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.RIGHT);
		api.drawText(text4, offsetX + halfW + 8, offsetY + padding,
				tw - 16, th / 4, fontSize, LPAPI.FontStyle.REGULAR);
		api.draw1DBarcode(code, LPAPI.BarcodeType.EAN13, offsetX
				+ halfW + 5, offsetY + padding + th / 4, tw - 10, th / 4 * 3,
				fontSize);
		api.endJob();
	}

	/**
	 * Same frame as 1002, with a 27 by 14 CODE128 barcode at (21, 3) where 1002 puts text2.
	 */
	protected void printTemplate_1005() {
		double width = 50;
		double height = 40;

		double halfH = height / 2;
		double padding = 2;
		double qrCodeWidth = 17;
		double fontSize = FontManager.getCurrFontSize();

		// 创建一个宽度为50mm，高度为40mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);

		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
			api.drawLine(offsetX, halfH + offsetY, width + offsetX, halfH
					+ offsetY, 0.2);
		}

		// 文本对齐
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
		// 绘制二维码
		api.draw2DQRCode(code, padding, (halfH - qrCodeWidth) / 2, qrCodeWidth);

		// 绘制一维码
		// 9 is no LPAPI barcode type (1D types are 20-30 and 60) and EncodeHelper would keep its
		// default QR code; the barcode writer's default, CODE128, is drawn.
		api.draw1DBarcode(code, LPAPI.BarcodeType.CODE128, padding * 2
				+ qrCodeWidth, padding + 1, width - qrCodeWidth - padding * 3,
				halfH - padding * 2 - 2, 3);

		// 第三行文本信息
		String text = orEmpty(text1) + "\n" + orEmpty(text2) + "\n" + orEmpty(text3);
		api.drawText(text, padding, halfH + padding, width - padding * 2,
				halfH - padding * 2, fontSize, LPAPI.FontStyle.REGULAR);
		api.endJob();
	}

	/**
	 * The 18 mm QR code at (2, 2) sits beside a 66 by 18 text box at x 22, the same height as the
	 * code. Below, text4 and text5 fill 86 by 16 from (2, 22), one font size larger. MIDDLE is set
	 * only after the upper box is drawn.
	 */
	private void printTemplate_1006() {
		double width = 90;
		double height = 40;
		double padding = 2;
		double qrCodeWidth = 18;
		double fontSize = FontManager.getCurrFontSize();

		// 创建一个宽度为90mm，高度为40mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);
		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
		}
		api.draw2DQRCode(code, padding, padding, qrCodeWidth);

		// 绘制第二行的文本信息
		String text = orEmpty(text1) + "\n" + orEmpty(text2) + "\n" + orEmpty(text3);
		api.drawText(text, padding * 2 + qrCodeWidth, padding, width
				- qrCodeWidth - padding * 3, qrCodeWidth, fontSize, LPAPI.FontStyle.REGULAR);

		// 文本对齐
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);
		text = orEmpty(text4) + "\n" + orEmpty(text5);
		api.drawText(text, padding, padding * 2 + qrCodeWidth, width
				- padding * 2, height - qrCodeWidth - padding * 3,
				fontSize + 1, LPAPI.FontStyle.REGULAR);
		api.endJob();
	}

	/**
	 * Top half: three lines in a 46 by 16 box at (2, 2). RIGHT alignment and orientation 180 are
	 * set before the lower items: a 36 by 12 barcode at (5, 22), text4 25 by 4 at (8, 34), and the
	 * logo 10 wide at (33, 34), its height taken from the font size.
	 */
	private void printTemplate_2005() {
		double width = 50;
		double height = 40;

		double halfH = height / 2;
		double padding = 2;
		double fontSize = FontManager.getCurrFontSize();
		double th = halfH - padding * 2;
		double tw = width - padding * 2;
		// 创建一个宽度为50mm，高度为40mm的打印项
		api.startJob(width + offsetX, height + offsetY, 90);
		// 绘制边框
		if (DEBUG) {
			api.drawRectangle(offsetX, offsetY, width, height, 0.5);
			api.drawLine(offsetX, halfH + offsetY, width + offsetX, halfH
					+ offsetY, 0.2);
		}

		// 文本对齐
		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.LEFT);
		api.setItemVerticalAlignment(LPAPI.ItemAlignment.MIDDLE);

		// 绘制第二行的文本信息
		String text = orEmpty(text1) + "\n" + orEmpty(text2) + "\n" + orEmpty(text3);
		api.drawText(text, offsetX + padding, offsetY + padding, tw,
				th, fontSize, LPAPI.FontStyle.REGULAR);
		api.setItemHorizontalAlignment(LPAPI.ItemAlignment.RIGHT);
		api.setItemOrientation(180);
		api.draw1DBarcode(code, LPAPI.BarcodeType.EAN13, offsetX + 5,
				offsetY + halfH + padding, tw - 10, th / 4 * 3, fontSize);
		api.drawText(text4, offsetX + 8, offsetY + halfH + padding + th
				/ 4 * 3, width / 2, th / 4, fontSize, LPAPI.FontStyle.REGULAR);

		Bitmap logo = PrintUtils.getImage("logo.png");
		api.drawBitmap(logo, offsetX + 8 + width / 2, offsetY + halfH + padding
				+ th / 4 * 3, width / 5, fontSize);
		api.endJob();
	}

}
