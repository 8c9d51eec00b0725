/*
 * Renders a label description into compressed 1-bit raster chunks for a printer head that is
 * oneLineBytes bytes wide. A label canvas is sized from the label dimensions and the two scales,
 * then turned by 90 degrees times the label direction. Each text, line, rectangle-outline or image
 * block is drawn into its own scaled bitmap, rotated by its own angle, clipped to the label,
 * turned with the label and pasted at the matching spot. The finished canvas is centered on, or
 * center-cropped to, the printer width, thresholded into packed bits, split into chunks of about
 * 16384 bytes and LZO1X-compressed. Each call overwrites the static vertical scale and recycles
 * the caller's background bitmap.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;

import java.util.ArrayList;

import org.minilzo.common.LZOUtil;

/**
 * 创建WD处理器点阵数组
 */
public class CreateWDDotArray {

    /**
     * Lazily created shared instance; volatile so a thread that sees it non-null also sees it
     * fully constructed.
     */
    private static volatile CreateWDDotArray instance;
    public static CreateWDDotArray getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer test from each creating one.
        if (instance == null) {
            synchronized (CreateWDDotArray.class) {
                if (instance == null) {
                    instance = new CreateWDDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 全局纵向缩放比例
     */
    public static float verticalScale = 1.4778326f;

    /**
     * 从像素点中打印（WD）
     *
     * @param labelParam 标签参数
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForWD(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int oneLineBytes) {
        // Any exception in the whole pipeline is caught below and turns into a null result, so
        // callers must check for null rather than expect an empty list.
        try {
            //记录Y轴比例
            CreateWDDotArray.verticalScale = verticalScale;

            // Collects one helper per transmitted chunk, in top-to-bottom order.
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();

            //存放图片的集合，需要分块发送图片时使用
            ArrayList<Bitmap> imgList = new ArrayList<>();

            // Printer width in dots; for example 48 bytes per line gives 384 dots.
            int printerMaxWidth = oneLineBytes * 8;
            // Printed height of the label after orientation; used later to cap the raster height.
            int printerMaxHeight;
            // Left margin that centers a narrower label. Example: a label 300 dots wide on a
            // 384-dot head gives (384 - 300) / 2 = 42.
            int offsetLeftLength = 0;  // 标签宽度小于打印机宽度时，需要偏移，进行居中处理

            int image_height = 0;

            //标签图宽高
            int printLabelWidth;    //图片宽高受方向影响
            // Width and height here are in unrotated label space; the label bitmap is rotated
            // afterwards.
            int printLabelheight;

            // For directions 1 and 3 the label is turned a quarter turn, so its width runs along
            // the paper feed and takes the vertical scale, and its height runs across the head and
            // takes the horizontal scale.
            if (labelDirect == 1 || labelDirect == 3) {
                //如果是竖向，横坐标需要乘以纵向打印比例  纵坐标需要乘以横向打印比例
                printLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printLabelheight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                // After the quarter-turn rotation below, the scaled label width becomes the bitmap
                // height, so it is the height to print.
                printerMaxHeight = printLabelWidth;
                // printLabelheight becomes the rotated bitmap's width, so it is the value centered
                // on the head.
                if (printerMaxWidth > printLabelheight) {
                    offsetLeftLength = (printerMaxWidth - printLabelheight) / 2;
                }
            } else {
                // Directions 0 and 2 keep width across the head and height along the feed.
                printLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printLabelheight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                printerMaxHeight = printLabelheight;
                if (printerMaxWidth > printLabelWidth) {
                    offsetLeftLength = (printerMaxWidth - printLabelWidth) / 2;
                }
            }

            //构建绘制过滤器
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //初始化背景图
            Bitmap labelBitmap;
            // A background is stretched to the scaled label size; otherwise a blank ARGB canvas is
            // made and filled with white below.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printLabelWidth, printLabelheight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(printLabelWidth, printLabelheight, Bitmap.Config.ARGB_8888);
            }

            // Rotating by 90 times the direction around the center yields a bitmap whose width and
            // height swap for directions 1 and 3.
            Matrix labelMatrix = new Matrix();
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            //初始化画板
            Canvas labelCanvas = new Canvas(labelBitmap);
            // White fill only without a background; drawing TRANSPARENT with the default
            // source-over mode leaves a scaled background unchanged.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            // Turns off anti-aliasing and bitmap filtering for every draw on the label canvas,
            // keeping pasted edges hard for the later thresholding.
            labelCanvas.setDrawFilter(pfdFilter);

            //循环获取块图片资源
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                //根据标志位获取块参数
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);

                //获取画笔引用和角度
                Paint mPaint = blockParam.getPaint();
                // Normalizes the block rotation into 0 to 359, including negative input: -90 gives
                // ((-90 % 360) + 360) % 360 = 270, and 450 gives 90.
                float degree = ((blockParam.getRotation() % 360) + 360) % 360;

                //记录位置点，无缩放下的尺寸点
                float tempBlockRealWidth = blockParam.getWidth();
                // Unscaled size and position from the block; for text the width may grow below.
                float tempBlockRealHeight = blockParam.getHeight();
                float tempBlockRealLeft = blockParam.getLeft();
                float tempBlockRealTop = blockParam.getTop();

                //针对文本，需要进行特殊处理
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text blocks hold one string per line; a block with no lines is skipped
                    // entirely.
                    String[] tempTextArray = blockParam.getBlockTextParamList();
                    if (tempTextArray == null) continue;

                    //循环计算字符的最大宽度，用于创建的画布宽度，防止多字符排版时，画布宽度不足，字符显示不全
                    for (String tempStr : tempTextArray) {
                        if (tempStr == null) continue;
                        // Widens the block to its longest line so no line is cut off at the right
                        // edge of the block bitmap.
                        float tempStrWidth = mPaint.measureText(tempStr);
                        if (tempStrWidth > tempBlockRealWidth) tempBlockRealWidth = tempStrWidth;
                    }
                }

                //打印图片尺寸
                int printBlockWidth = ixvodorPrinterManager.getInstance().MathFloat(tempBlockRealWidth);
                int printBlockHeight = ixvodorPrinterManager.getInstance().MathFloat(tempBlockRealHeight);
                // The unscaled pixel sizes are kept because drawing on the block canvas happens in
                // unscaled units and the canvas scale maps them to dots.
                int printBlockRealWidth = printBlockWidth;
                int printBlockRealHeight = printBlockHeight;

                //块距离顶部和左部的位置点
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(tempBlockRealLeft);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(tempBlockRealTop);

                //缩放后距离顶部和左部的位置点
                int blockScaleLeft, blockScaleTop;

                //如果是竖向，横坐标需要乘以纵向打印比例  纵坐标需要乘以横向打印比例
                if (labelDirect == 1 || labelDirect == 3) {
                    blockScaleLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockScaleTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockScaleLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockScaleTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                //如果是竖向，横坐标需要乘以纵向打印比例  纵坐标需要乘以横向打印比例
                if ((90 * labelDirect + degree) % 360 == 90 || (90 * labelDirect + degree) % 360 == 270) {
                    printBlockWidth = ixvodorPrinterManager.getInstance().MathFloat(printBlockWidth * verticalScale);
                    printBlockHeight = ixvodorPrinterManager.getInstance().MathFloat(printBlockHeight * horizontalScale);
                } else {
                    printBlockWidth = ixvodorPrinterManager.getInstance().MathFloat(printBlockWidth * horizontalScale);
                    printBlockHeight = ixvodorPrinterManager.getInstance().MathFloat(printBlockHeight * verticalScale);
                }

                // A block that scales to zero or negative size produces nothing and is skipped.
                if (printBlockWidth <= 0 || printBlockHeight <= 0) continue;

                //创建一个对应块尺寸的Bitmap
                Bitmap temp_print_bitmap = Bitmap.createBitmap(printBlockWidth, printBlockHeight, Bitmap.Config.ARGB_8888);

                //初始化块画板对象
                Canvas canvas = new Canvas(temp_print_bitmap);
                //设置图层背景全透明
                canvas.drawColor(Color.TRANSPARENT);

                //如果是竖向，横坐标需要乘以纵向打印比例  纵坐标需要乘以横向打印比例
                if ((90 * labelDirect + degree) % 360 == 90 || (90 * labelDirect + degree) % 360 == 270) {
                    //缩放后的块尺寸
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    //缩放后的块尺寸
                    canvas.scale(horizontalScale, verticalScale);
                }

                // Non-text blocks get the no-anti-alias filter on their canvas; text instead turns
                // anti-aliasing off on its own paint below.
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
                    canvas.setDrawFilter(pfdFilter);

                //针对文本块，自己重写块文本绘制逻辑
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text drawing errors are printed and the block is still rotated and pasted,
                    // possibly with partial text.
                    try {
                        // This continue skips the rest of the loop body, so the block is never
                        // pasted.
                        if (blockParam.getBlockTextParamList() == null) continue;

                        // With anti-aliasing and dithering off, glyph pixels are solid color
                        // rather than blended, which suits the per-pixel threshold later.
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        //可容纳的行数
                        int totalLine = Math.round(printBlockRealHeight / (fm.descent - fm.ascent + fm.leading));
                        // Lines that fit is the block height divided by one line's height,
                        // rounded, then clamped to at least 1 and at most the number of strings.
                        // Example: a 60-pixel block with 20-pixel lines and 5 strings gives 3
                        // lines.
                        if (totalLine < 1) totalLine = 1;
                        if (totalLine > blockParam.getBlockTextParamList().length)
                            totalLine = blockParam.getBlockTextParamList().length;
                        // One line slot is the block height split evenly among the drawn lines.
                        Rect drawLineBounds = new Rect(0, 0, printBlockRealWidth, printBlockRealHeight / totalLine);
                        // Baseline that centers the font's top-to-bottom box within the first
                        // slot: slot top plus half the spare height, minus fm.top (which is
                        // negative), putting the baseline below the glyph tops.
                        float baseLineY = drawLineBounds.top + (drawLineBounds.bottom - drawLineBounds.top - fm.bottom + fm.top) / 2 - fm.top;
                        // baseLineY plus this offset equals one slot height, so advancing y by
                        // their sum moves exactly one slot down per line.
                        float offsetLength = drawLineBounds.height() - baseLineY;

                        // xPoint is set per line by the alignment switch and is not reset, so LEFT
                        // uses 0 from here.
                        float xPoint = 0, yPoint = baseLineY;

                        for (int x = 0; x < totalLine; x++) {
                            // Lines beyond totalLine are not drawn; a null line leaves its slot
                            // empty without moving y.
                            String drawText = blockParam.getBlockTextParamList()[x];
                            if (drawText == null) continue;
                            //根据字符对齐方式动态调整字符X轴坐标
                            switch (blockParam.getPaintTextAlign()) {
                                case LEFT:
                                    break;
                                case CENTER:
                                    // For CENTER and RIGHT the x is the anchor the paint's own
                                    // alignment is measured from, so it is expected to match that
                                    // alignment.
                                    xPoint = printBlockRealWidth / 2;
                                    break;
                                case RIGHT:
                                    xPoint = printBlockRealWidth;
                                    break;
                            }
                            canvas.drawText(drawText, xPoint, yPoint, mPaint);
                            //在重绘完成之后 记得重新设置 y 轴坐标,否则 所有的文字都会出现在文字域的第一行
                            yPoint += baseLineY + offsetLength;
                        }
                    } catch (Exception e) {
                        System.out.println("重写文本至图片异常，原因：" + e.toString());
                    }
                }

                //线框
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        // Stroke width is in unscaled units; the canvas scale widens it per axis.
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);

                        // A stroke is centered on its path, so inset by half the width to keep the
                        // whole stroke inside the block bitmap.
                        float offsetLength = blockParam.getLineWidth() / 2;
                        float startX = 0, startY = offsetLength;
                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // Right edge at width minus half a stroke; the bottom works out to
                            // height minus half a stroke, since offsetLength is added once and
                            // subtracted twice.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(startX + tempBlockRealWidth - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(startY + tempBlockRealHeight - offsetLength * 2);
                            // Traces top, right, bottom and left sides back to the starting point.
                            mPath.moveTo(startX, startY);
                            mPath.lineTo(point_x, startY);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(startX + offsetLength, point_y);
                            mPath.lineTo(startX + offsetLength, startY);
                        } else {
                            // A plain line is a single horizontal stroke along the top, half a
                            // stroke down from the edge.
                            mPath.moveTo(startX, startY);
                            mPath.lineTo(tempBlockRealWidth + startX, startY);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception e) {
                        System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                    }
                }

                //图片
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    // Paint used only to draw the image bitmap.
                    Paint bitmapPaint = new Paint();
                    bitmapPaint.setStrokeWidth(1);
                    bitmapPaint.setAntiAlias(true);
                    bitmapPaint.setStyle(Paint.Style.FILL);

                    // A block with no bitmap, or whose copy fails, is skipped and never pasted.
                    if (blockParam.getBitmap() == null) continue;
                    // A mutable ARGB_8888 copy is drawn so the block's own bitmap is not the one
                    // recycled in the finally step.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) continue;

                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is shrunk by the block's scale multiple, then centered in the
                        // unscaled block area. Example: a 400-pixel image with multiple 2 in a
                        // 100-pixel block is drawn 200 wide, moved (100 - 200) / 2 = -50, so it
                        // overhangs and is cropped equally on both sides.
                        matrix.postScale(1.0f / blockParam.getImageScaleMultiple(), 1.0f / blockParam.getImageScaleMultiple());
                        float bitmapMoveX = (printBlockRealWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0f;
                        float bitmapMoveY = (printBlockRealHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0f;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, bitmapPaint);
                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception e) {
                        System.out.println("重写图像至图片异常，原因：" + e.toString());
                        // A failed draw drops the block rather than pasting a partly drawn one.
                        drawImageSuccess = false;
                    } finally {
                        // The copy is recycled whether drawing worked or not.
                        if (!show_Img.isRecycled()) show_Img.recycle();
                    }

                    if (!drawImageSuccess) continue;
                }

                //调整旋转角
                Matrix m1 = new Matrix();
                // Rotates by the block's own angle around its center; for angles that are not
                // multiples of 90 the new bitmap grows to hold the rotated corners.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //重新判断块在标签图中的起点和宽高
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, printLabelWidth, printLabelheight), new Rect(blockScaleLeft, blockScaleTop, temp_print_bitmap.getWidth() + blockScaleLeft, temp_print_bitmap.getHeight() + blockScaleTop));

                // An empty intersection means the block lies wholly outside the label, so it is
                // only freed.
                if (newBlockRect.isEmpty()) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                } else {
                    //等比例截取
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockScaleLeft, newBlockRect.top - blockScaleTop, newBlockRect.width(), newBlockRect.height(), null, true);
                    // The uncropped block is freed once its cropped copy exists.
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }

                    //调整布局方向
                    Matrix m2 = new Matrix();
                    // Turns the cropped piece with the label so it matches the already rotated
                    // label canvas.
                    m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                    // Maps the clipped block origin from unrotated label space (W =
                    // printLabelWidth, H = printLabelheight) into the rotated canvas. Negative
                    // origins are clamped to 0 because clipping moved the piece's start to the
                    // label edge.
                    int[] layoutPosition1 = {blockScaleLeft < 0 ? 0 : blockScaleLeft, blockScaleTop < 0 ? 0 : blockScaleTop};  //正方向
                    int[] layoutPosition2 = {blockScaleTop < 0 ? 0 : blockScaleTop, printLabelWidth - (blockScaleLeft < 0 ? 0 : blockScaleLeft) - newBlockRect.width()};  //横向
                    // Direction 2 (180 degrees): the box mirrors in both axes, x = W - left - w
                    // and y = H - top - h.
                    int[] layoutPosition3 = {printLabelWidth - (blockScaleLeft < 0 ? 0 : blockScaleLeft) - newBlockRect.width(), printLabelheight - (blockScaleTop < 0 ? 0 : blockScaleTop) - newBlockRect.height()};    //反方向
                    // Direction 1 (90 degrees clockwise): a point (x, y) goes to (H - y, x), so
                    // the box lands at x = H - top - h, y = left.
                    int[] layoutPosition4 = {printLabelheight - (blockScaleTop < 0 ? 0 : blockScaleTop) - newBlockRect.height(), blockScaleLeft < 0 ? 0 : blockScaleLeft};    //竖向

                    // Direction 3 uses the counter-clockwise mapping x = top, y = W - left - w;
                    // any direction other than 1, 2 or 3 pastes without remapping.
                    Point point = new Point(0, 0);
                    switch (labelDirect) {
                        case 1:
                            point.x = layoutPosition4[0];
                            point.y = layoutPosition4[1];
                            break;
                        case 2:
                            point.x = layoutPosition3[0];
                            point.y = layoutPosition3[1];
                            break;
                        case 3:
                            point.x = layoutPosition2[0];
                            point.y = layoutPosition2[1];
                            break;
                        default:
                            point.x = layoutPosition1[0];
                            point.y = layoutPosition1[1];
                            break;
                    }

                    // Guards against a piece a little wider than the remaining space from
                    // rounding, which would give a negative coordinate.
                    if (point.x < 0) point.x = 0;
                    if (point.y < 0) point.y = 0;

                    //图片块粘贴至图层
                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);

                    // Each pasted piece is freed at once, so only the label canvas stays in memory
                    // across blocks.
                    if (!print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                    }
                }
            }

            // Output raster exactly as wide as the printer head and as tall as the rotated label.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);

            // A label wider than the head is cropped equally from both sides. Example: 440 dots on
            // a 384-dot head gives offsetX 28, keeping source columns 28 to 412.
            if (labelBitmap.getWidth() > printLabelBitmap.getWidth()) {
                int offsetX = (labelBitmap.getWidth() - printLabelBitmap.getWidth()) / 2;
                // Both rectangles have the same size, so this is a straight copy without
                // stretching.
                printCanvas.drawBitmap(labelBitmap, new Rect(offsetX, 0, labelBitmap.getWidth() - offsetX, printLabelBitmap.getHeight()), new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            } else
                printCanvas.drawBitmap(labelBitmap, offsetLeftLength, 0, null);

            //垃圾纠正
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                // The label canvas is no longer needed once copied to the printer-width raster.
                labelBitmap.recycle();
            }

            //1:转打印机识别的字节流
            imgList.add(printLabelBitmap);
            // The list holds only the printer-width raster added just above, so this loop runs
            // once.
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                // Hands the raster to the manager's debug image hook before it is converted.
                ixvodorPrinterManager.getInstance().saveDebugImage(image);            //保存调用统一函数

                //超过打印机宽度部分移除
                int tempImageWidth;
                // Width and height are capped to the head width and the printed label height.
                if (image.getWidth() > printerMaxWidth) tempImageWidth = printerMaxWidth;
                else tempImageWidth = image.getWidth();

                if (image.getHeight() > printerMaxHeight) image_height = printerMaxHeight;
                else image_height = image.getHeight();

                //存放点阵二进制源数组
                byte[] tempByte;
                // Per-channel cut-off: values of 128 or more become 255, lower values become 0.
                int threshold = 128;
                // Bytes per raster row, rounded up. Example: 20 dots need 3 bytes.
                int currLineByte = 0; // 多少个字节
                int maxSendHeight = 0, currPrintBlocks = 0;

                //计算点阵
                currLineByte = tempImageWidth / 8;
                if (tempImageWidth % 8 > 0) currLineByte++;
                // Rows per chunk keep a chunk near 16384 uncompressed bytes. Example: 48 bytes per
                // row gives about 341 rows; an 800-row image then needs 800 / 341 = 2 full chunks
                // plus one for the remainder, 3 chunks.
                maxSendHeight = ixvodorPrinterManager.getInstance().MathFloat(16384.0f / currLineByte);
                currPrintBlocks = image_height / maxSendHeight;
                if (image_height % maxSendHeight > 0) currPrintBlocks++;

                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    // Every chunk but the last has the full height; the last takes the rows left
                    // over, 800 - 2 * 341 = 118 in the example.
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1)//末发送块高度可能不足指定的高度
                        currSendHeight = image_height - currSendNum * maxSendHeight;

                    // Sub-bitmap of this chunk's rows, limited to the capped width.
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);

                    // Chunks always start at column 0; blockTop records the chunk's first row in
                    // the full image.
                    int blockLeft = 0;
                    int blockTop = currSendNum * maxSendHeight;

                    // Packed row-major buffer, currLineByte bytes per row; any padding bits stay
                    // 0.
                    tempByte = new byte[currLineByte * currSendHeight];
                    int pixelsIndex = 0;
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // Reads this chunk's pixels into a row-major array with stride equal to the
                    // capped width.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    StringBuilder tempIntStr;

                    // Bits are gathered as a string of 0 and 1, most significant first, and
                    // flushed every eight pixels.
                    for (int row = 0; row < currSendHeight; row++) {
                        tempIntStr = new StringBuilder();
                        for (int pixelX = 0; pixelX < tempImageWidth; pixelX++) {
                            pixelsIndex = row * tempImageWidth + pixelX;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[pixelsIndex];
                            int alpha = (tempPixel & 0xFF000000) >> 24;
                            int red = (tempPixel & 0x00FF0000) >> 16;
                            int green = (tempPixel & 0x0000FF00) >> 8;
                            int blue = (tempPixel & 0x000000FF);

                            if (red >= threshold) {
                                red = 255;
                            } else {
                                red = 0;
                            }

                            if (blue >= threshold) {
                                blue = 255;
                            } else {
                                blue = 0;
                            }

                            if (green >= threshold) {
                                green = 255;
                            } else {
                                green = 0;
                            }
                            // Rebuilds the pixel with thresholded color and the unchanged alpha.
                            tempPixel = alpha << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);

                            // Only fully transparent black (0) and opaque white (-1) give a 0 bit;
                            // every other thresholded value, including any pixel with partial
                            // alpha, gives a 1 bit.
                            if (tempPixel != 0 && tempPixel != (-1))
                                tempIntStr.append("1");
                            else
                                tempIntStr.append("0");

                            // At the row's last pixel a partial byte is padded with zero bits so
                            // it is flushed.
                            if (pixelX == tempImageWidth - 1) {
                                if (tempIntStr.length() < 8) {
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }

                            if (tempIntStr.length() == 8) {
                                // Reads the eight characters as a binary number, first pixel in
                                // the highest bit.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                //计算当前字节在数组中的位置
                                int byteArrayNum = (pixelX + 7) / 8 * 8;
                                byteArrayNum = (byteArrayNum + 1) / 8 - 1;
                                // Adds the row offset so the index is into the whole chunk buffer.
                                byteArrayNum += (currLineByte * row);
                                tempByte[byteArrayNum] = (byte) (tempInt & 0x000000FF);
                                //相邻两个字节互换位置
                                if ((byteArrayNum + 1) % 2 == 0) {
                                    // At each odd buffer index the byte trades places with the one
                                    // before it, so every pair of bytes is stored in reverse
                                    // order, for example byte 1 before byte 0. Pairs follow the
                                    // buffer index, so they can span two rows when the row length
                                    // is odd.
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }

                                // Starts collecting the next eight bits.
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    //返回块参数对象
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    // Describes where the chunk sits in the printed image: full capped width, its
                    // own height, at column 0 and row blockTop.
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    //wd需要对数据进行压缩后再发送
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    printGetBack.add(getBackBlockParam);

                    // Chunk bitmap freed after its bytes are built.
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }

            if (imgList != null) {
                imgList.clear();
            }

            // The caller's background is recycled and cleared here, so a label parameter cannot
            // reuse its background after this call.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }

            //垃圾纠正
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }

            // Chunks are in ascending top order, one entry per chunk.
            return printGetBack;

        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        return null;
    }

    /**
     * 获取两个矩形的交集区域（用于判断绘制块位于模板中的区域位置）
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Starts as an empty rectangle, so an empty input or an exception gives an empty result.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            // An empty label or block has no area to share.
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            // setIntersect fills in the overlap only when the two rectangles intersect; otherwise
            // newRect stays empty and the block is treated as outside the label.
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return newRect;
    }
}
