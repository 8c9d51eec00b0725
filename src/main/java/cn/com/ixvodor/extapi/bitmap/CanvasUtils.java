/*
 * Renders text, CODE_128 barcodes, QR codes, images, filled bars and stroked rectangles into new
 * ARGB_8888 bitmaps painted with a background color. Every non-null result is passed through
 * rotateBitmap before it is returned. Text drawing wraps the string into lines with split,
 * measures the line block from font metrics with caculatTotal, and can first shrink the paint's
 * text size with initConfig until the block fits. Barcode and QR paths encode with ZXing at zero
 * margin and UTF-8, then map each matrix cell to a foreground or background color. Paint objects
 * passed in keep any size, alignment, style or stroke width set here.
 */
package cn.com.ixvodor.extapi.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanvasUtils {
    /**
     * Keys of the map built by caculatTotal: the font ascent (negative), the descent, the height
     * of the whole line block, and the offset from the block's middle to the first baseline.
     */
    private static final String TOP = "top";
    private static final String BOTTOM = "bottom";
    private static final String TOTAL = "total";
    private static final String OFFSET = "offset";
    /**
     * 文本绘制
     *
     * @param text           文本内容
     * @param textPaint      文本画笔对象
     * @param maxW           文本允许最大宽度 px
     * @param maxH           文本允许最大高度 px
     * @param lineOffset     文本间行距 px
     * @param degree         旋转度数
     * @param horizontal     文本水平对齐方式
     * @param vertical       文本垂直对齐方式
     * @param needResize     需要自动调整大小
     * @param backgroundColor 背景色
     * @return
     */
    public static Bitmap drawText(String text, TextPaint textPaint, int maxW, int maxH, int lineOffset,
                                  int degree, WwCommon.HorizontalAlignment horizontal, WwCommon.VerticalAlignment vertical,
                                  boolean needResize, int backgroundColor) {
        Bitmap bitmap = null;
        // Skips fitting when needResize is false or a size is zero. Otherwise initConfig shrinks
        // the paint in place and returns -1 only for invalid input (null or empty text, a
        // non-positive size, a null paint, zero text size), in which case null is returned.
        if (!needResize || maxW == 0 || maxH == 0 || initConfig(text, textPaint, maxW, maxH, lineOffset) != -1) {
            bitmap = Bitmap.createBitmap(maxW, maxH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            List<String> splitList = split(text, textPaint, maxW);
            float x = 0;
            if (horizontal == WwCommon.HorizontalAlignment.Left) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                x = 0;
            } else if (horizontal == WwCommon.HorizontalAlignment.Center) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Integer division, so a width of 101 centers the text at x = 50.
                x = maxW / 2;
            } else if (horizontal == WwCommon.HorizontalAlignment.Right) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                x = maxW;
            }
            int length = splitList.size();
            Map<String, Float> map = caculatTotal(textPaint, length);
            // Worked example for Top with ascent -30, descent 10, two lines and lineOffset 5:
            // total 80, startY 40, offset 30. The loop gives yAxis -10 and 35, so the baselines
            // are 30 and 75, and the first line's glyph tops touch y = 0.
            float startY = map.get(TOTAL) / 2f;
            if (vertical == WwCommon.VerticalAlignment.Top) {
                startY = map.get(TOTAL) / 2f;
            } else if (vertical == WwCommon.VerticalAlignment.Center) {
                // Uses int arithmetic. It lifts the block by half its gaps, and the half-total
                // inside offset lifts it by half its glyph height, so the block of lines plus gaps
                // is centered on maxH / 2.
                startY = maxH / 2 - (length - 1) * lineOffset / 2;
            } else if (vertical == WwCommon.VerticalAlignment.Bottom) {
                // For the last line, yAxis equals total / 2 - descent plus all gaps, so its
                // baseline lands at maxH - descent and its descenders touch the bottom edge.
                startY = maxH - (length - 1) * lineOffset - map.get(TOTAL) / 2f;
            }

            for (int i = 0; i < splitList.size(); i++) {
                String txt = splitList.get(i);
                // Line height is descent - ascent. Each line sits that many pixels plus lineOffset
                // below the previous one, counted from offset, which belongs to the last line.
                float yAxis = (map.get(OFFSET) - (map.get(BOTTOM) - map.get(TOP)) * (length - i - 1) + i * lineOffset);
                canvas.drawText(txt, x, startY + yAxis, textPaint);
            }
            // rotateBitmap recycles the unrotated canvas bitmap whenever it makes a new one.
            bitmap = rotateBitmap(bitmap, degree);
        }
        return bitmap;
    }

    /**
     * 逐步缩小字号，直到文本总高度不超过视图高度
     *
     * @param text
     * @param textPaint
     * @param viewWidth
     * @param viewHeight
     * @param lineOffset
     * @return 缩放后的文本总高度（px），参数无效时为-1
     */
    private static int initConfig(String text, TextPaint textPaint, int viewWidth, int viewHeight, int lineOffset) {
        // Shrinks one pixel of text size per pass. It re-splits on every pass, because a smaller
        // size fits more characters per line and can reduce the line count. Height is lines ×
        // (descent - ascent) + gaps. The loop stops at size 1 even if the block is still taller
        // than viewHeight.
        int textHeight = -1;
        if (null == text || text.length() == 0 || viewHeight <= 0 || viewWidth <= 0 || null == textPaint || textPaint.getTextSize() == 0)
            return textHeight;
        float targetTextSize = textPaint.getTextSize();
        int length = split(text, textPaint, viewWidth).size();
        textHeight = (int) caculatTotal(textPaint, length).get(TOTAL).floatValue() + (length - 1) * lineOffset;
        while (textHeight > viewHeight && targetTextSize > 1) {
            targetTextSize = targetTextSize - 1;
            textPaint.setTextSize(targetTextSize);
            length = split(text, textPaint, viewWidth).size();
            textHeight = (int) caculatTotal(textPaint, length).get(TOTAL).floatValue() + (length - 1) * lineOffset;
        }
        return textHeight;
    }

    /**
     * The block's total height scales linearly with the line count. For example, ascent -30,
     * descent 10 and 2 lines give total 80 and offset 30.
     */
    private static Map<String, Float> caculatTotal(Paint paint, int length) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float top = fontMetrics.ascent;
        float bottom = fontMetrics.descent;
        float total = length * (-top + bottom);
        float offset = total / 2 - bottom;
        Map<String, Float> map = new HashMap<>();
        map.put(TOP, top);
        map.put(BOTTOM, bottom);
        map.put(TOTAL, total);
        map.put(OFFSET, offset);
        return map;
    }

    // 按换行符及最大宽度将文本拆分为多行
    private static List<String> split(String contentStr, TextPaint textPaint, float width) {
        List<String> reList = new ArrayList<>();
        // The regex merges runs of newlines, so blank lines vanish. A leading newline yields an
        // empty first piece, which the length check below drops.
        String[] tempSplit = contentStr.split("\\n+");
        for (int x = 0; x < tempSplit.length; x++) {
            String content = tempSplit[x];
            if (content.length() > 0) {
                int length = content.length();
                float textWidth = textPaint.measureText(content);
                if (textWidth <= width) {
                    reList.add(content);
                } else {
                    // Grows the range [start, end) one character at a time. Once it measures wider
                    // than width, it emits the range without its last character and restarts at
                    // that character. For example, if only three characters of "abcdefg" fit, the
                    // pieces are "abc", "def", "g".
                    int start = 0;
                    int end = 1;
                    while (start < length) {
                        try {
                            // The end - start > 1 guard keeps a single character that is wider
                            // than width on its own line instead of looping forever.
                            if (textPaint.measureText(content, start, end) > width && end - start > 1) {
                                reList.add((String) content.subSequence(start, end - 1));
                                end--;
                                start = end;
                            }
                            if (end == length) {
                                reList.add((String) content.subSequence(start, end));
                                break;
                            }
                            end++;
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
        }
        return reList;
    }

    /**
     * 条形码绘制 生成128条码
     *
     * @param text                要生成位图条形码的字符串
     * @param width               当前此尺寸为宽度
     * @param height              当前尺寸为高度
     * @param needReverseColor    是否需要反色
     * @param errorCorrectionLeve 需要的容错等级
     * @param degree              旋转度数
     * @param needResize          是否需要拉伸填充
     * @param backgroundColor     背景色
     * @return
     */
    public static Bitmap drawBarcode(String text, int width, int height, boolean needResize, boolean needReverseColor,
                                     ErrorCorrectionLevel errorCorrectionLeve, int degree, int backgroundColor) {
        Bitmap bitmap = null;
        if (null != text && text.length() != 0 && width > 0 && height > 0) {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLeve);
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix;
            try {
                int forColor = Color.BLACK;
                int backColor = backgroundColor;
                // Reverse color paints bars in the background color and spaces in black.
                if (needReverseColor) {
                    forColor = backgroundColor;
                    backColor = Color.BLACK;
                }
                // Encoding with width 0 returns the code's natural module width. A smaller
                // requested width is raised to it, with a toast.
                int min_w = writer.encode(text, BarcodeFormat.CODE_128, 0, height, hints).getWidth();
                if (width < min_w) {
                    ToastUtils.show("最小条码宽度大于用户设置宽度，将采用最小条码宽度绘制");
                    width = min_w;
                }
                // ZXing widens the bars by the largest whole multiple that fits the requested
                // width, and the remaining columns become padding.
                bitMatrix = writer.encode(text, BarcodeFormat.CODE_128, width, height, hints);
                // Row-major layout: cell (x, y) maps to index y * width + x. This is the same
                // stride later passed to setPixels.
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = forColor;// 写的就是黑块
                        } else {
                            pixels[y * width + x] = backColor;// 写的就是白块
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                bitmap = rotateBitmap(bitmap, degree);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 绘制二维码
     *
     * @param text                要生成位图条形码的字符串
     * @param width               需要的宽度
     * @param needResize          是否需要拉伸填充
     * @param needReverseColor    是否需要反色
     * @param errorCorrectionLeve 需要的容错等级
     * @param degree              旋转度数
     * @param backgroundColor     背景色
     * @param iconHeight          图标高度
     * @param iconWidth           图标宽度
     * @param iconUrl             中心logo位图，或者图片路径地址
     * @return 二维码位图，失败时为null
     */
    public static Bitmap drawQrcode(String text, int width, boolean needResize, boolean needReverseColor, ErrorCorrectionLevel errorCorrectionLeve,
                                    int degree, int backgroundColor,
                                    int iconWidth, int iconHeight, Object iconUrl, Context context) {
        Bitmap bitmap = null;
        if (null != text && text.length() != 0 && width > 0) {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLeve);
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix;
            try {
                int forColor = Color.BLACK;
                int backColor = backgroundColor;
                if (needReverseColor) {
                    forColor = backgroundColor;
                    backColor = Color.BLACK;
                }
                // With zero margin and zero size, the matrix has one cell per module, so its width
                // is the module count.
                bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
                // Picks the largest whole pixel size per module that fits. For example, width 300
                // and 29 modules give scale 10 and newwidth 290. If width is below the module
                // count, scale becomes 1 and the code is wider than the canvas, so its edges fall
                // outside.
                int scale = (int) Math.floor((1.0f * width) / bitMatrix.getWidth());
                int newwidth = (scale == 0 ? 1 : scale) * bitMatrix.getWidth();
                bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, newwidth, newwidth, hints);
                int[] pixels = new int[newwidth * newwidth];
                for (int y = 0; y < newwidth; y++) {
                    for (int x = 0; x < newwidth; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * newwidth + x] = forColor;// 写的就是黑块
                        } else {
                            pixels[y * newwidth + x] = backColor;// 写的就是白块
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(newwidth, newwidth, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, newwidth, 0, 0, newwidth, newwidth);

                if (needResize) {
                    // Stretches the code to exactly width × width. Otherwise it stays at newwidth
                    // and is centered with an even border, 5 px in the example above.
                    bitmap = scaleBitmap(bitmap, width, width);
                }
                Bitmap tmpBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(tmpBitmap);
                cv.drawColor(backColor);
                cv.drawBitmap(bitmap, (width - bitmap.getWidth()) * 1.0f / 2, (width - bitmap.getWidth()) * 1.0f / 2, new Paint());

                if (null != iconUrl) {
                    if (iconUrl instanceof Bitmap) {
                        Bitmap tempLogo = (Bitmap) iconUrl;
                        // A Bitmap logo is drawn at its own size, centered using its width
                        // horizontally and its height vertically.
                        cv.drawBitmap(tempLogo, (width - tempLogo.getWidth()) * 1.0f / 2, (width - tempLogo.getHeight()) * 1.0f / 2, new Paint());
                    } else if (iconUrl instanceof String) {
                        if (null == context) {
                            ToastUtils.show("二维码图标加载时，Context为空");
                        } else {
                            String tempPath = (String) iconUrl;
                            Bitmap tempLogo = BitmapUtils.invokeResouceBitmap(context, tempPath);
                            // When the logo cannot be loaded, a toast is shown and the code is
                            // still returned without a logo.
                            if (null == tempLogo) {
                                ToastUtils.show("二维码图标资源加载出错");
                            } else {
                                if (iconWidth == 0 || iconHeight == 0) {
                                    // With no icon size given, the logo becomes a square whose
                                    // area is 7% of the code. For newwidth 290: 290² × 0.07 =
                                    // 5887, sqrt ≈ 76.7, so the side is 77 px.
                                    tempLogo = scaleBitmap(tempLogo, (float) Math.ceil(Math.sqrt(newwidth * newwidth * 0.07f)), (float) Math.ceil(Math.sqrt(newwidth * newwidth * 0.07f)));
                                } else {
                                    tempLogo = scaleBitmap(tempLogo, iconWidth, iconHeight);
                                }
                                cv.drawBitmap(tempLogo, (width - tempLogo.getWidth()) * 1.0f / 2, (width - tempLogo.getHeight()) * 1.0f / 2, new Paint());
                            }
                        }
                    } else {
                        ToastUtils.show("二维码图标出错");
                    }
                }
                // The logo is drawn onto tmpBitmap, so the rotated result comes from that canvas
                // and not from the bare code bitmap.
                bitmap = rotateBitmap(tmpBitmap, degree);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap drawGraphic(Context context, int width, int height, Object imgUrl, int degree, int backgroundColor) {
        Bitmap bitmap = null;
        if (null != imgUrl) {
            Bitmap tmpBmp = null;
            // A String source is loaded only with a context that UIUtils reports as still
            // existing. A Bitmap source is used as given, and any other type returns null.
            if (imgUrl instanceof String && null != context && UIUtils.isContextExisted(context)) {
                tmpBmp = BitmapUtils.invokeResouceBitmap(context, (String) imgUrl);
            } else if (imgUrl instanceof Bitmap)
                tmpBmp = (Bitmap) imgUrl;
            if (null != tmpBmp) {
                // A non-positive size falls back to the source's own dimension. The source is
                // stretched over the whole target, so its aspect ratio is not kept.
                width = width <= 0 ? tmpBmp.getWidth() : width;
                height = height <= 0 ? tmpBmp.getHeight() : height;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(backgroundColor);
                canvas.drawBitmap(tmpBmp, new Rect(0, 0, tmpBmp.getWidth(), tmpBmp.getHeight()),
                        new Rect(0, 0, width, height), new Paint());
                bitmap = rotateBitmap(bitmap, degree);
            }
        }
        return bitmap;
    }

    public static Bitmap drawLine(int width, int height, int degree, Paint pen, int backgroundColor) {
        // A line is drawn as a bar filling the whole bitmap in the pen color, so height acts as
        // its thickness.
        pen.setStyle(Paint.Style.FILL);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, pen);
        return rotateBitmap(bitmap, degree);
    }

    /**
     * 矩形
     *
     * @param width           宽度
     * @param height          高度
     * @param thickness       粗细
     * @param degree          旋转角度
     * @param pen
     * @param backgroundColor 背景色
     */
    public static Bitmap drawRect(int width, int height, int thickness, int degree, Paint pen, int backgroundColor) {
        pen.setStyle(Paint.Style.STROKE);
        // Android centers a stroke on the path. Since the path is the bitmap's own edge, only
        // about half of thickness is visible inside the bitmap.
        pen.setStrokeWidth(thickness);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, pen);
        return rotateBitmap(bitmap, degree);
    }

    /**
     * &#26059;&#36716;&#22270;&#29255;
     *
     * @param bitmap
     * @param degrees
     * @return
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For angles that are not multiples of 90, the output is the rotated image's bounding box,
        // so it can be larger than the input. For an identity matrix, Android may return the same
        // instance, and then nothing is recycled.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Any other input is recycled, so callers must use only the returned bitmap afterwards.
        if (resizedBitmap != bitmap && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * BitMap&#32553;&#25918;
     * <p>
     *
     * @param target 目标图像
     * @param newWidth 目标图像新的宽度
     * @param newHeight 目标图像的新高度
     * @return 缩放后的目标图像
     */
    private static Bitmap scaleBitmap(Bitmap target, float newWidth, float newHeight) {
        // 获取这个图片的宽和高
        int width = target.getWidth();
        int height = target.getHeight();

        // 计算缩放率，新尺寸除原始尺寸
        float scaleWidth = newWidth / width;
        // Independent factors allow a non-uniform stretch. For example, 290 → 300 gives 300 / 290
        // ≈ 1.034 on each axis.
        float scaleHeight = newHeight / height;

        // 缩放图片动作
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Filtering smooths the scaled pixels. The target bitmap is left as it is and is not
        // recycled.
        return Bitmap.createBitmap(target, 0, 0, width, height, matrix, true);
    }

}
