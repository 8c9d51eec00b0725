/*
 * Builds one XML label description for the printer and returns it as UTF-8 bytes inside a
 * single-element list, or null if any step throws. An info section carries the printable width
 * (capped at the printer's dots per line), the height and the gap. A data section gets one content
 * entry for the optional background and one for each block. Text blocks become type 1 entries
 * carrying font, style, size, rotation and the joined lines. Line, rectangle-line and image blocks
 * are drawn onto bitmaps, rotated by label direction plus block angle, and written as Base64 type
 * 6 entries. The call recycles the label's background bitmap and clears it from the parameter
 * object.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.Xml;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterBitmapHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterTTFAttributesParser;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * 标签打印，将标签内容生成Xml数据（图片以Base64写入），发送给打印机
 * 
 */
public class CreateP70DotArray {

	/**
	 * Declared volatile so a thread that sees a non-null reference also sees a fully constructed
	 * object in the double-checked lookup below.
	 */
	private static volatile CreateP70DotArray instance = null; // 单例模式

	/**
	 *
	 * 单例模式
	 */
	public static CreateP70DotArray getInstance() {
		// The first check skips locking once the instance exists, and the second check inside the
		// lock stops two racing threads from each creating one.
		if (instance == null) {
			synchronized (CreateP70DotArray.class) {
				if (instance == null) {
					instance = new CreateP70DotArray();
				}
			}
		}
		return instance;
	}

	/**
	 * 垂直拉伸倍数
	 */
	public static float verticalScale = 1;

	/**
	 * 获取打印标签Xml数据列表
	 * 
	 * @param labelParam            标签参数（背景图及组件列表）
	 * @param label_width           标签宽度
	 * @param label_height          标签高度
	 * @param label_direct          标签打印方向;0：不旋转；1：旋转90°；2：旋转180°；3：旋转270°
	 * @param horizontal_scale      标签编辑器中水平方向到打印机水平方向的拉伸比例(水平拉伸)
	 * @param vertical_scale        标签编辑器中垂直方向到打印机垂直方向的拉伸比例(垂直拉伸)
	 * @param printerOneLineBytes   打印机每行字节数
	 * @param ddfGap                标签间隙
	 * @return 标签Xml数据，异常时返回null
	 */
	public ArrayList<ixvodorPrinterByteArrayHelper> getXmlDataArrayFromParamsForP70(ixvodorPrinterLabelParamHelper labelParam, int label_width, int label_height, int label_direct, float horizontal_scale, float vertical_scale, int printerOneLineBytes, int ddfGap) {
		// Stays null, or is reset to null in the catch, so callers get either the full list or
		// null and never a partial result.
		ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = null;
		try {
			// Overwritten on every call, so concurrent callers share whichever vertical scale was
			// written last.
			CreateP70DotArray.verticalScale = vertical_scale;

			//返回的内容
			printGetBack = new ArrayList<>();
			// The platform line separator is written as text between tags for readability, so the
			// exact bytes produced depend on the device.
			String enterString = System.getProperty("line.separator");
			//生成xml对象
			StringWriter stringWriter = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			PaintFlagsDrawFilter pfdFilter;

			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", null);
			serializer.text(enterString);
			serializer.startTag(null, "label");
			serializer.text(enterString);
				serializer.startTag(null, "info");
				serializer.text(enterString);
					//标签尺寸
					int print_label_width;
					int print_label_height;
					// Eight dots per byte, so a printer with 48 bytes per line gives a cap of 384
					// dots.
					int printerMaxWidth = printerOneLineBytes * 8;
					// For 90° and 270° directions the label's height becomes the canvas width. For
					// example, a 400 x 300 label with direction 1 and horizontal scale 2 gives a
					// canvas width of MathFloat(600), which is then capped to printerMaxWidth.
					if (label_direct == 1 || label_direct == 3) {
						//标签画布的宽
						print_label_width = ixvodorPrinterManager.getInstance().MathFloat(label_height * horizontal_scale);
						//标签画布的高
						print_label_height = ixvodorPrinterManager.getInstance().MathFloat(label_width * vertical_scale);
						// Only the width is capped, because the height runs along the feed
						// direction and has no printer limit here.
						if (print_label_width > printerMaxWidth) {
							print_label_width = printerMaxWidth;
						}
					} else {
						//标签画布的宽
						print_label_width = ixvodorPrinterManager.getInstance().MathFloat(label_width * horizontal_scale);
						//标签画布的高
						print_label_height = ixvodorPrinterManager.getInstance().MathFloat(label_height * vertical_scale);
						if (print_label_width > printerMaxWidth) {
							print_label_width = printerMaxWidth;
						}
					}
					serializer.startTag(null, "width");
					serializer.text(print_label_width + "");
					serializer.endTag(null, "width");
					serializer.text(enterString);

					serializer.startTag(null, "height");
					serializer.text(print_label_height + "");
					serializer.endTag(null, "height");
					serializer.text(enterString);

					serializer.startTag(null, "gap");
					// The gap is passed through as given, with no scaling applied.
					serializer.text(ddfGap + "");
					serializer.endTag(null, "gap");
					serializer.text(enterString);
				serializer.endTag(null, "info");
				serializer.text(enterString);

				serializer.startTag(null, "data");
				serializer.text(enterString);
					//标签背景图片
					if (labelParam.getBackground() != null) {
						Bitmap mBitmap_temp = labelParam.getBackground();
						//背景图尺寸
						int blockWidth = mBitmap_temp.getWidth();
						int blockHeight = mBitmap_temp.getHeight();
						//按标签方向旋转
						Matrix matrix = new Matrix();
						// Rotates about the bitmap centre; createBitmap with this matrix sizes the
						// result to the rotated bounds, so for 90° or 270° the background's width
						// and height swap. The background is not stretched by the scale factors.
						matrix.setRotate(label_direct * 90, blockWidth / 2, blockHeight / 2);
						//标签画布
						Bitmap print_bitmap;
						//旋转画布
						print_bitmap = Bitmap.createBitmap(mBitmap_temp, 0, 0, blockWidth, blockHeight, matrix, true);

						serializer.startTag(null, "content");
						serializer.text(enterString);
						serializer.startTag(null, "type");
						// Type 6 marks a Base64 bitmap entry and type 1 a text entry. The
						// background is always placed at the origin.
						serializer.text("6");
						serializer.endTag(null, "type");
						serializer.text(enterString);
						serializer.startTag(null, "x");
						serializer.text("0");
						serializer.endTag(null, "x");
						serializer.text(enterString);
						serializer.startTag(null, "y");
						serializer.text("0");
						serializer.endTag(null, "y");
						serializer.text(enterString);
						serializer.startTag(null, "w");
						serializer.text(print_bitmap.getWidth() + "");
						serializer.endTag(null, "w");
						serializer.text(enterString);
						serializer.startTag(null, "h");
						serializer.text(print_bitmap.getHeight() + "");
						serializer.endTag(null, "h");
						serializer.text(enterString);
						serializer.startTag(null, "msg");
						serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
						serializer.endTag(null, "msg");
						serializer.text(enterString);
						serializer.endTag(null, "content");
						serializer.text(enterString);

						//回收图片
						if (print_bitmap != null && !print_bitmap.isRecycled()) {
							print_bitmap.recycle();
						}

						// The source background is recycled and cleared from labelParam after it
						// is sent. A second call with the same labelParam therefore emits no
						// background, and the caller must not draw that bitmap again.
						if (!labelParam.getBackground().isRecycled()) {
							labelParam.getBackground().recycle();
							labelParam.setBackground(null);
						}

					}

					//过滤器
					pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					//组件
					for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
						//组件信息
						ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);

						//组件画笔
						Paint mPaint = blockParam.getPaint();
						//旋转角度
						float degree = blockParam.getRotation() % 360;//组件旋转角度
						//组件原始距离
						float width = blockParam.getWidth();//组件宽度
						float height = blockParam.getHeight();//组件高度
						float left = blockParam.getLeft();//距离画布左侧距离
						float top = blockParam.getTop();//距离画布顶部距离

						//文本宽度
						if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
							String[] tempStringList = blockParam.getBlockTextParamList();
							if (tempStringList != null && tempStringList.length > 0) {
								float tempWidth;
								//循环取文字最大宽度
								for (String tempText : tempStringList) {
									if (tempText == null) continue;
									tempWidth = mPaint.measureText(tempText);
									if (tempWidth > width) {
										width = tempWidth;
									}
								}
							} else {
								continue;
							}
						}

						// Both extents are padded by 5. The unscaled padded values are kept
						// because the line canvases and image canvases are scaled, so they draw in
						// these editor units, and the text line count is also derived from them.
						int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width) + 5;//组件宽度
						int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height) + 5;//组件高度
						int blockInitialWidth = blockWidth;
						int blockInitialHeight = blockHeight;
						int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);//距离画布左侧距离
						int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);//距离画布顶部距离

						int ajustLeftPoint;
						int ajustTopPoint;
						// When the label is turned 90° or 270°, the editor's horizontal axis maps
						// to the printer's vertical one, so left is stretched by the vertical
						// scale and top by the horizontal scale.
						if (label_direct == 1 || label_direct == 3) {
							ajustLeftPoint = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * vertical_scale);
							ajustTopPoint = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontal_scale);
						} else {
							ajustLeftPoint = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontal_scale);
							ajustTopPoint = ixvodorPrinterManager.getInstance().MathFloat(blockTop * vertical_scale);
						}

						//标签方向旋转会对组件宽高产生影响，所以画布大小与打印后内容大小不一样
						if ((label_direct * 90 + degree) % 360 == 90 || (label_direct * 90 + degree) % 360 == 270) {
							blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * vertical_scale);
							blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontal_scale);
						} else {
							blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontal_scale);
							blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * vertical_scale);
						}

						// Computes the block's top-left corner for all four label directions from
						// the clamped, scaled position and extents. For the extents it picks width
						// or height by the block's own angle only. Example for xy4 (direction 1):
						// canvas width 384, top 10, block angle 0 and scaled height 50 give x =
						// 384 - 10 - 50 = 324 and y = left.
						final int[] xy1 = new int[] {ajustLeftPoint < 0 ? 0 : ajustLeftPoint, ajustTopPoint < 0 ? 0 : ajustTopPoint};
						final int[] xy2 = new int[] {ajustTopPoint < 0 ? 0 : ajustTopPoint, print_label_height - (ajustLeftPoint < 0 ? 0 : ajustLeftPoint) - (degree != 90 && degree != 270 ? blockWidth : blockHeight)};
						final int[] xy3 = new int[] {print_label_width - (ajustLeftPoint < 0 ? 0 : ajustLeftPoint) - (degree != 90 && degree != 270 ? blockWidth : blockHeight), print_label_height - (ajustTopPoint < 0 ? 0 : ajustTopPoint) - (degree != 90 && degree != 270 ? blockHeight : blockWidth)};
						final int[] xy4 = new int[] {print_label_width - (ajustTopPoint < 0 ? 0 : ajustTopPoint) - (degree != 90 && degree != 270 ? blockHeight : blockWidth), (ajustLeftPoint < 0 ? 0 : ajustLeftPoint)};

						int[] xyPoint = null;//最终计算坐标数组
						// Any direction other than 1, 2 or 3 falls back to the unrotated
						// placement.
						switch (label_direct) {
							case 1:
								xyPoint = xy4;
								break;
							case 2:
								xyPoint = xy3;
								break;
							case 3:
								xyPoint = xy2;
								break;
							case 0:
							default:
								xyPoint = xy1;
								break;
						}

						int tempX = xyPoint[0];
						int tempY = xyPoint[1];

						// The subtractions above go negative when a block reaches past the canvas
						// edge, so both coordinates are clamped to 0 again.
						if (tempX < 0) {
							tempX = 0;
						}
						if (tempY < 0) {
							tempY = 0;
						}

						xyPoint = new int[] {tempX, tempY};

						//组件绘制
						if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
							if (blockParam.getBlockTextParamList() != null) {

							// Counts quarter turns, with the cast truncating. Direction 1 with a
							// 90° block gives 2, and the count is not reduced modulo 4, so
							// direction 3 with 180° gives 5.
							int printDegree = (int) (label_direct * 90 + degree) / 90;//打印旋转角度(以90°为单位)

							//组件位置
							float contentLeft = xyPoint[0];
							float contentTop = xyPoint[1];

							serializer.startTag(null, "content");
							serializer.text(enterString);
							serializer.startTag(null, "type");
							serializer.text("1");
							serializer.endTag(null, "type");
							serializer.text(enterString);
							serializer.startTag(null, "x");
							// Text coordinates are written as float strings such as "12.0", while
							// bitmap entries write integers.
							serializer.text(contentLeft + "");
							serializer.endTag(null, "x");
							serializer.text(enterString);
							serializer.startTag(null, "y");
							serializer.text(contentTop + "");
							serializer.endTag(null, "y");
							serializer.text(enterString);
							serializer.startTag(null, "w");
							serializer.text(blockWidth + "");
							serializer.endTag(null, "w");
							serializer.text(enterString);
							serializer.startTag(null, "h");
							serializer.text(blockHeight + "");
							serializer.endTag(null, "h");
							serializer.text(enterString);
							serializer.startTag(null, "center");
							// Alignment codes are 1 for left, 2 for centre and 3 for right, and
							// any other alignment is sent as 1.
							switch (blockParam.getPaintTextAlign()) {
								case CENTER:
									serializer.text("2");
									break;
								case RIGHT:
									serializer.text("3");
									break;
								case  LEFT:
									serializer.text("1");
									break;
								default:
									serializer.text("1");
									break;
							}
							serializer.endTag(null, "center");
							serializer.text(enterString);
							//字体
							String fontPath = blockParam.getPaintFontPath();
							// Prefers the family name read from the TTF file. If that is empty,
							// the code matches substrings of the font path to the numeric codes 1
							// to 4, with 3 as the fallback.
							ixvodorPrinterTTFAttributesParser ttfParser = new ixvodorPrinterTTFAttributesParser();
							ttfParser.parse(fontPath);
							String fontName = ttfParser.getFontName();
							if (fontName == null || fontName.isEmpty()) {
								if (fontPath.indexOf("songti") >= 0) {
									fontName = "1";
								} else if (fontPath.indexOf("fzxh") >= 0) {
									fontName = "2";
								} else if (fontPath.indexOf("heiti") >= 0) {
									fontName = "3";
								} else if (fontPath.indexOf("huakangshaonv") >= 0) {
									fontName = "4";
								} else {
									fontName = "3";
								}
							}
							serializer.startTag(null, "fontName");
							serializer.text(fontName);
							serializer.endTag(null, "fontName");
							serializer.text(enterString);
							serializer.startTag(null, "style");
							// The style code combines flags: 0 for plain, 1 for bold, 2 for italic
							// and 3 for bold italic.
							String textStyle = "0";
							if (blockParam.getPaintTextBold() && !blockParam.getPaintTextItalic()) {
								textStyle = "1";
							} else if (!blockParam.getPaintTextBold() && blockParam.getPaintTextItalic()) {
								textStyle = "2";
							} else if (blockParam.getPaintTextBold() && blockParam.getPaintTextItalic()) {
								textStyle = "3";
							}
							serializer.text(textStyle);
							serializer.endTag(null, "style");
							serializer.text(enterString);
							serializer.startTag(null, "size");
							float fontSize = mPaint.getTextSize();
							// Scales by the factor along the printed text's vertical axis. For
							// example, size 24 with vertical scale 1.5 and direction 0 gives
							// "36.0".
							fontSize *= (label_direct == 1 || label_direct == 3 ? horizontal_scale : vertical_scale);
							serializer.text(fontSize + "");
							serializer.endTag(null, "size");
							serializer.text(enterString);
							serializer.startTag(null, "rotation");
							serializer.text(printDegree + "");
							serializer.endTag(null, "rotation");
							serializer.text(enterString);

							//最终给到打印机的文字内容
							//获取文字规格
							Paint.FontMetrics fm = mPaint.getFontMetrics();
							//文字显示的行数(原始行数)
							int totalLine = Math.round(blockInitialHeight / ((fm.descent - fm.ascent + fm.leading)));
							//如果显示行数小于1者为1行
							if (totalLine < 1) {
								totalLine = 1;
							}
							if (totalLine > blockParam.getBlockTextParamList().length) {
								totalLine = blockParam.getBlockTextParamList().length;
							}
							//缓存给到打印机的文字内容
							StringBuilder textString = new StringBuilder();
							String tempText;

							//循环拼接各行文字
							for (int x = 0; x < totalLine; x++) {
								tempText = blockParam.getBlockTextParamList()[x];
								if (tempText != null && !tempText.isEmpty()) {
									if (textString.length() > 0) {
										textString.append("\r\n");
									}
									textString.append(tempText);
								}
							}
							serializer.startTag(null, "msg");
							serializer.text(textString.toString());
							serializer.endTag(null, "msg");
							serializer.text(enterString);
							serializer.endTag(null, "content");
							serializer.text(enterString);
						}
					}

					// Matches on the enum constant's name ending, which covers both plain lines
					// and rectangle lines. The bitmap uses the scaled extents, and the canvas
					// scale lets drawing use unscaled editor coordinates.
					if (blockParam.getViewType().toString().endsWith("line")) {
						Bitmap print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);//标签画布
						Canvas canvas = new Canvas(print_bitmap);
						if (label_direct == 1 || label_direct == 3) {
							canvas.scale(vertical_scale, horizontal_scale);
						} else {
							canvas.scale(horizontal_scale, vertical_scale);
						}
						canvas.setDrawFilter(pfdFilter);
						Paint linePaint = new Paint();//画笔
						// A plain line is stroked at half its configured width, and every stroke
						// is at least 1 unit wide.
						float line_width = blockParam.getLineWidth();
						if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.line) {
							line_width /= 2;
						}
						if (line_width < 1) {
							line_width = 1;
						}
						linePaint.setStrokeWidth(line_width);
						linePaint.setAntiAlias(true);
						linePaint.setStyle(Paint.Style.STROKE);
						boolean drawLineSuccess = true;
						//绘制
						try {
							// The path starts half a stroke width down from the top, so the top
							// edge of the stroke is not cut off by the bitmap bounds.
							float offsetLength = blockParam.getLineWidth() / 2.0F;
							float contentLeft = 0;
							float contentTop = offsetLength;
							Path mPath = new Path();
							if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
								// For example, width 100 and line width 4 give offsetLength = 2, so the right
								// edge is at 98 and the bottom edge at height - 2. The path is
								// left open, ending back at the start corner.
								int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
								int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - 2 * offsetLength);
								mPath.moveTo(contentLeft, contentTop);
								mPath.lineTo(point_x, contentTop);
								mPath.lineTo(point_x, point_y);
								mPath.lineTo(contentLeft + offsetLength, point_y);
								mPath.lineTo(contentLeft + offsetLength, contentTop);
							} else {
								mPath.moveTo(contentLeft, contentTop);
								// A plain line is drawn horizontally across the unscaled padded
								// width; the whole bitmap is then rotated into place below.
								mPath.lineTo(blockInitialWidth + contentLeft, contentTop);
							}
							canvas.drawPath(mPath, linePaint);
						} catch (Exception ex) {
							// A drawing failure drops only this block, and the rest of the label
							// is still built.
							drawLineSuccess = false;
							System.out.println("重写线、线框至图片异常，原因：" + ex.toString());
						}

						if (drawLineSuccess) {
							//按标签方向及组件角度旋转
							Matrix matrix = new Matrix();
							// Rotates by label direction plus block angle about the bitmap centre,
							// and the result is sized to the rotated bounds, so the w and h
							// written below may differ from the canvas size.
							matrix.setRotate(label_direct * 90 + degree, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
							//标签画布
							//旋转画布
							print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);

							//组件
							serializer.startTag(null, "content");
							serializer.text(enterString);
							serializer.startTag(null, "type");
							serializer.text("6");
							serializer.endTag(null, "type");
							serializer.text(enterString);
							serializer.startTag(null, "x");
							serializer.text(xyPoint[0] + "");
							serializer.endTag(null, "x");
							serializer.text(enterString);
							serializer.startTag(null, "y");
							serializer.text(xyPoint[1] + "");
							serializer.endTag(null, "y");
							serializer.text(enterString);
							serializer.startTag(null, "w");
							serializer.text(print_bitmap.getWidth() + "");
							serializer.endTag(null, "w");
							serializer.text(enterString);
							serializer.startTag(null, "h");
							serializer.text(print_bitmap.getHeight() + "");
							serializer.endTag(null, "h");
							serializer.text(enterString);
							serializer.startTag(null, "msg");
							serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
							serializer.endTag(null, "msg");
							serializer.text(enterString);
							serializer.endTag(null, "content");
							serializer.text(enterString);
							//回收图片
							if (print_bitmap != null) {
								print_bitmap.recycle();
							}
						}
					}

					//图片
					if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
						if (blockParam.getBitmap() != null) {
							// Draws from a mutable copy so that recycling it in the finally block
							// leaves the editor's bitmap intact.
							Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true); //取标签编辑器内原图副本
							if (show_Img != null) {
								Bitmap print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);//标签画布
								Canvas canvas = new Canvas(print_bitmap);
								if (label_direct == 1 || label_direct == 3) {
									canvas.scale(vertical_scale, horizontal_scale);
								} else {
									canvas.scale(horizontal_scale, vertical_scale);
								}
								canvas.setDrawFilter(pfdFilter);
								Paint imgPaint = new Paint();//画笔
								imgPaint.setStrokeWidth(1);
								imgPaint.setAntiAlias(true);
								imgPaint.setStyle(Paint.Style.FILL);
								//绘制
								boolean drawImageSuccess = true;
								try {
									Matrix matrix = new Matrix();
									//按图片缩放倍数还原尺寸
									matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());
									//根据实际图片显示区域在组件内居中处理后的边距信息
									float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0F;
									float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0F;
									matrix.postTranslate(bitmapMoveX, bitmapMoveY);
									canvas.drawBitmap(show_Img, matrix, imgPaint);//图片
									matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
								} catch (Exception ex) {
									drawImageSuccess = false;
									System.out.println("重写图像至图片异常，原因：" + ex.toString());
								} finally {
									// The copy is recycled whether or not drawing succeeded,
									// because it is no longer needed once drawn onto print_bitmap.
									if (!show_Img.isRecycled()) {
										show_Img.recycle();
									}
								}
								//按标签方向及组件角度旋转
								if (drawImageSuccess) {
									Matrix matrix = new Matrix();
									matrix.setRotate(label_direct * 90 + degree, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
									//旋转画布
									print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);
									//组件
									serializer.startTag(null, "content");
									serializer.text(enterString);
									serializer.startTag(null, "type");
									serializer.text("6");
									serializer.endTag(null, "type");
									serializer.text(enterString);
									serializer.startTag(null, "x");
									serializer.text(xyPoint[0] + "");
									serializer.endTag(null, "x");
									serializer.text(enterString);
									serializer.startTag(null, "y");
									serializer.text(xyPoint[1] + "");
									serializer.endTag(null, "y");
									serializer.text(enterString);
									serializer.startTag(null, "w");
									serializer.text(print_bitmap.getWidth() + "");
									serializer.endTag(null, "w");
									serializer.text(enterString);
									serializer.startTag(null, "h");
									serializer.text(print_bitmap.getHeight() + "");
									serializer.endTag(null, "h");
									serializer.text(enterString);
									serializer.startTag(null, "msg");
									serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
									serializer.endTag(null, "msg");
									serializer.text(enterString);
									serializer.endTag(null, "content");
									serializer.text(enterString);
									//回收图片
									if (print_bitmap != null) {
										print_bitmap.recycle();
									}
								}
							}
						}
					}


				}
				serializer.endTag(null, "data");
				serializer.text(enterString);

			serializer.endTag(null, "label");
			serializer.endDocument();
            serializer.flush();

            // The whole document is encoded once and returned as the list's single element.
            byte[] reByteArray = stringWriter.toString().getBytes("UTF-8");

            ixvodorPrinterByteArrayHelper blockByte = new ixvodorPrinterByteArrayHelper();
            blockByte.setByteArray(reByteArray);

			printGetBack.add(blockByte);
		} catch (Exception ex) {
			System.out.println("生成标签Xml内容异常，原因：" + ex.getMessage());
			printGetBack = null;
		}
		return printGetBack;
	}

}
