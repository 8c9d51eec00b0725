/*
 * Renders a label description (an optional background plus text, line, rectangle and image blocks)
 * into one bitmap sized to the printer line and turned by the label direction. It then packs that
 * bitmap into 1-bit rows, splits them into packets of at most 4096 raw bytes and LZO-compresses
 * each packet. getDotArrayFromPixelsForH51 draws each block on its own scaled bitmap and turns it
 * by the block's angle. It clips the result against the unrotated label frame via getNewBlockRect,
 * turns it by the label direction and places it at a mapped position on the label canvas. The
 * static verticalScale is overwritten by every call, the label's background is recycled and
 * cleared, and any failure gives a null result.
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
 * Besides the singleton reference, its only field is the static verticalScale, which each render
 * writes.
 */
public class CreateH51DotArray {

    /**
     * Lazily created singleton; the volatile field and the second null check inside the lock make
     * concurrent first calls share one instance.
     */
    private static volatile CreateH51DotArray instance = null;
    public static CreateH51DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateH51DotArray.class) {
                if (instance == null) {
                    instance = new CreateH51DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 最近一次生成点阵时使用的纵向倍率
     */
    public static float verticalScale = (float) 1.4778326;

    /**
     * 获取图片点阵列表
     *
     * @param labelParam          标签对象
     * @param labelWidth          标签纸张宽度
     * @param labelHeight         标签纸张高度
     * @param labelDirect         标签旋转方向，0为不旋转，1为旋转90度，2为旋转180度，3为旋转270度
     * @param horizontalScale     横向倍率
     * @param verticalScale       纵向倍率
     * @param oneLineBytes        打印机每行字节数
     * @param showDdfLabel        是否为DDF标签
     * @return 分包点阵列表
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForH51(ixvodorPrinterLabelParamHelper labelParam,
                                                                              int labelWidth, int labelHeight,
                                                                              int labelDirect,
                                                                              float horizontalScale, float verticalScale,
                                                                              int oneLineBytes,
                                                                              boolean showDdfLabel) {
        // Any exception in the whole render is caught below, printed and turned into a null
        // return, so callers must check for null.
        try {
            // Recorded before any work, so the static holds this call's vertical scale even if
            // rendering later fails.
            CreateH51DotArray.verticalScale = verticalScale;
            // 返回的局部包点阵列表
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();

            // Example: 48 bytes per line gives 384 dots, the widest image that is encoded.
            int printerMaxWidth = oneLineBytes * 8;  //1行打印最大点阵数
            int printMaxLength; //同一张图片，最大显示长度
            int printMaxHeight;

            // Sets the unrotated label frame: printMaxHeight is its width in dots and
            // printMaxLength its height. For directions 1 and 3 the frame is later turned a
            // quarter, so its height becomes the print line; that side is scaled horizontally and
            // clamped to printerMaxWidth. For 0 and 2 the frame width is that side and is the one
            // clamped.
            if (labelDirect == 1 || labelDirect == 3) {
                // 打印模板宽度
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                // 打印模板长度
                printMaxLength = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                if (printMaxLength > printerMaxWidth) {
                    printMaxLength = printerMaxWidth;
                }
            } else {
                // 打印模板宽度
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                // 打印模板长度
                printMaxLength = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (printMaxHeight > printerMaxWidth) {
                    printMaxHeight = printerMaxWidth;
                }
            }

            // Sets the anti-alias and bitmap-filter flags on every draw made through a canvas that
            // uses it; it clears no flags.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);  // 抗锯齿

            Bitmap labelBitmap;

            // A background is stretched to fill the frame; otherwise a blank ARGB frame is made
            // and painted white below.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(),
                        printMaxHeight, printMaxLength, true);
            } else {
                labelBitmap = Bitmap.createBitmap(printMaxHeight, printMaxLength, Bitmap.Config.ARGB_8888);
            }

            Matrix labelMatrix = new Matrix();
            //将位图（即白色的模板）按方向旋转
            labelMatrix.setRotate(labelDirect * 90, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(),
                    labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);

            // drawColor blends with SRC_OVER, so TRANSPARENT leaves background pixels as they are;
            // a blank frame is made white, which encodes as no dot.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }

            labelCanvas.setDrawFilter(pfdFilter);

            //遍历向模板（画布）中添加内容的方法
            for (int blockIndex = 0; blockIndex < labelParam.getBlockParamList().size(); blockIndex++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(blockIndex);  //遍历到的内容
                Paint mPaint = blockParam.getPaint();  //画笔

                //分别得到遍历到的内容的角度、宽度、高度
                float degree = ((blockParam.getRotation() % 360) + 360) % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                // For text, the block width is widened to the widest line as measured with the
                // block's paint, so the block bitmap is wide enough for the longest line.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {  //如果遍历到的类型为text
                    String[] tempStringList = blockParam.getBlockTextParamList();  //将遍历到的内容的文本段落存入临时数组
                    if (tempStringList == null) {  //判断是否为空
                        continue;
                    }
                    for (String tempText : tempStringList) {  //向遍历到的内容添加文本段落
                        if (tempText == null) continue;
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width) {  //取段落宽度最宽的
                            width = tempWidth;
                        }
                    }
                }

                //宽，高，左边距，顶部边距
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled sizes are kept because content is drawn in block coordinates on a
                // canvas that applies the scale.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                int blockLeft1;
                int blockTop1;
                // Block position is mapped into the unrotated frame with the same scale swap used
                // when the frame was sized, so it is in the same units as printMaxHeight and
                // printMaxLength.
                if (labelDirect == 1 || labelDirect == 3) {  //判断旋转后
                    //将宽、高的倍率互换
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                // The block angle plus the label direction gives the block's final turn on paper.
                // At 90 or 270 its width runs along the other printed axis, so the two scales
                // trade places. Example: degree 90, direction 0, width 100, horizontal scale 8 and
                // vertical scale 4 give a bitmap width of MathFloat(100 * 4).
                if (((degree + labelDirect * 90) % 360 == 90 ||
                        (degree + labelDirect * 90) % 360 == 270)) {  //判断当前方向
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    //缩放为图片打印尺寸
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // A block whose scaled size is zero or negative is skipped without drawing
                // anything.
                if (blockWidth > 0 && blockHeight > 0) {
                    //1.将块内容绘制成位图
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);//创建bitmap
                    Canvas canvas = new Canvas(temp_print_bitmap);//创建画布
                    canvas.drawColor(Color.TRANSPARENT);

                    // Uses the same scale pair as the bitmap size, so content drawn at
                    // blockInitialWidth x blockInitialHeight fills the scaled bitmap.
                    if (((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270)) {
                        canvas.scale(verticalScale, horizontalScale);  //图片内容缩放，宽高互换
                    } else {
                        canvas.scale(horizontalScale, verticalScale);  //缩放
                    }

                    // Only non-text blocks get the anti-alias filter on the block canvas.
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) { //如果不是文本型
                        canvas.setDrawFilter(pfdFilter);
                    }

                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {  //文本
                            if (blockParam.getBlockTextParamList() == null) {
                                continue;
                            }

                            //字体
                            mPaint.setAntiAlias(false);
                            mPaint.setDither(false);

                            Paint.FontMetrics fm = mPaint.getFontMetrics();  //获取字体度量
                            // Line height of the unscaled font: ascent is negative, so descent -
                            // ascent is the full glyph span, plus the leading.
                            float mTextSize = fm.descent - fm.ascent + fm.leading;

                            //文本行数计算
                            int totalLine = Math.round(blockInitialHeight / mTextSize);
                            if (totalLine < 1) {
                                totalLine = 1;
                            }
                            if (totalLine > blockParam.getBlockTextParamList().length) {
                                totalLine = blockParam.getBlockTextParamList().length;
                            }

                            //文本高度计算
                            Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                            // Centers the font's top-to-bottom box in the row; fm.top is negative,
                            // so subtracting it moves from the box top down to the baseline.
                            float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top; //文字基线Y

                            float offsetX = 0;
                            float offsetY = baseline;
                            // baseline plus offsetLength equals the row height, so each step below
                            // moves down exactly one row.
                            float offsetLength = targetRect.height() - baseline;

                            //文本书写
                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];
                                if (tempText != null) {
                                    //偏移
                                    switch (blockParam.getPaintTextAlign()) {
                                        // drawText reads x according to the paint's own alignment.
                                        // CENTER anchors at half the block width (integer
                                        // division) and RIGHT at the right edge; any other value
                                        // keeps x at 0.
                                        case CENTER:
                                            //居中、距右边距
                                            offsetX = blockInitialWidth / 2;
                                            break;
                                        case RIGHT:
                                            offsetX = blockInitialWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                    //左中右对齐
                                    canvas.drawText(tempText, offsetX, offsetY, mPaint);
                                    offsetY += baseline + offsetLength;  //换行
                                }
                            }
                        } catch (Exception ex) {
                            // A text failure is printed, and the block still goes through rotation
                            // and placement with whatever was drawn.
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }

                    // Covers every view type whose name ends in "line"; rectangle_line draws a box
                    // and the rest draw a single horizontal stroke.
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParam.getLineWidth());
                            linePaint.setAntiAlias(true);
                            linePaint.setStyle(Paint.Style.STROKE);
                            //用于描边对齐
                            float offsetLength = blockParam.getLineWidth() / 2;
                            float offsetX = 0;          //无偏移或者结尾偏移
                            float offsetY = offsetLength;          //无偏移或者结尾偏移
                            Path mPath = null;
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {          //方形
                                mPath = new Path();
                                //预留半个线宽的偏移，防止描边带出界限，闭合线
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(offsetX + width - offsetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(offsetY + height - 2 * offsetLength);
                                mPath.moveTo(offsetX, offsetY);  //开始点
                                mPath.lineTo(point_x, offsetY);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(offsetX + offsetLength, point_y);
                                mPath.lineTo(offsetX + offsetLength, offsetY);
                            } else {
                                mPath = new Path();
                                mPath.moveTo(offsetX, offsetY);  //开始点
                                // A plain line runs the full unscaled block width, half a line
                                // width below the top.
                                mPath.lineTo(blockInitialWidth + offsetX, offsetY);
                            }
                            canvas.drawPath(mPath, linePaint);
                        } catch (Exception ex) {
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }

                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);
                        imgPaint.setStyle(Paint.Style.FILL);
                        boolean drawImageSuccess = false;
                        //重绘图片
                        if (blockParam.getBitmap() == null) {
                            continue;
                        }
                        // Draws from a mutable ARGB copy, which is recycled in finally after
                        // drawing; the block's own bitmap is not recycled.
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null) {
                            continue;
                        }

                        try {
                            //矩阵变形
                            Matrix matrix = new Matrix();
                            // Shrinks the image by imageScaleMultiple and centers it in the block.
                            // Example: a 200x100 image with a multiple of 2 draws at 100x50, and
                            // in a 120x60 block it moves by (10, 5).
                            matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());
                            float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0F;
                            float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0F;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                            canvas.drawBitmap(show_Img, matrix, imgPaint);  //重绘至当前图层(canvas)
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                            drawImageSuccess = true;
                        } catch (Exception ex) {
                            drawImageSuccess = false;
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        } finally {
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                        }
                        // If drawing threw, the block is dropped rather than placing an empty
                        // bitmap.
                        if (!drawImageSuccess) {
                            continue;
                        }
                    }

                    //执行角度偏转矩阵
                    Matrix m1 = new Matrix();
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(),
                            temp_print_bitmap.getHeight(), m1, true);


                    //2.获取重叠矩形
                    android.graphics.Rect newBlockRect = getNewBlockRect(new android.graphics.Rect(0, 0, printMaxHeight, printMaxLength),
                            new android.graphics.Rect(blockLeft1, blockTop1, blockLeft1 +
                                    temp_print_bitmap.getWidth(), blockTop1 + temp_print_bitmap.getHeight()));

                    if (newBlockRect.isEmpty()) {
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                    } else {
                        //3.截取有效区域（在画布内）
                        Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap,
                                newBlockRect.left - blockLeft1, newBlockRect.top - blockTop1,
                                newBlockRect.width(), newBlockRect.height(), null, true);


                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }

                        //按标签方向旋转截取后的位图
                        Matrix m2 = new Matrix();
                        m2.setRotate(labelDirect * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                        print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(),
                                print_bitmap.getHeight(), m2, true);

                        // xy1 to xy4 are where the clipped rect's top-left lands after turning the
                        // frame 0, 270, 180 and 90 degrees. Negative corners are clamped to 0,
                        // which equals the clip's left or top.
                        int[] xy1 = new int[2];
                        xy1[0] = (blockLeft1 < 0) ? 0 : blockLeft1;
                        xy1[1] = (blockTop1 < 0) ? 0 : blockTop1;

                        int[] xy2 = new int[2];
                        xy2[0] = (blockTop1 < 0) ? 0 : blockTop1;
                        xy2[1] = (printMaxHeight) - ((blockLeft1 < 0) ? 0 : blockLeft1) - newBlockRect.width();

                        int[] xy3 = new int[2];
                        xy3[0] = (printMaxHeight) - ((blockLeft1 < 0) ? 0 : blockLeft1) - newBlockRect.width();
                        xy3[1] = (printMaxLength) - ((blockTop1 < 0) ? 0 : blockTop1) - newBlockRect.height();

                        int[] xy4 = new int[2];
                        xy4[0] = (printMaxLength) - ((blockTop1 < 0) ? 0 : blockTop1) - newBlockRect.height();
                        xy4[1] = (blockLeft1 < 0) ? 0 : blockLeft1;

                        Point point = new Point(0, 0);
                        // Example: direction 1, a 400x240 frame and a clip at left 50, top 30,
                        // size 100x60. The frame's bottom edge becomes its left, so x = 240 - 30 -
                        // 60 = 150 and y = 50.
                        switch (labelDirect) {
                            case 1:
                                point.x = xy4[0];
                                point.y = xy4[1];
                                break;
                            case 2:
                                point.x = xy3[0];
                                point.y = xy3[1];
                                break;
                            case 3:
                                point.x = xy2[0];
                                point.y = xy2[1];
                                break;
                            default:
                                point.x = xy1[0];
                                point.y = xy1[1];
                                break;
                        }

                        //DDF标签横向左移
                        point.x -= showDdfLabel ? ixvodorPrinterManager.getInstance().MathFloat(16 * horizontalScale) : 0;
                        if (point.x < 0) {
                            point.x = 0;
                        }
                        if (point.y < 0) {
                            point.y = 0;
                        }

                        // A null paint draws the crop as it is; the canvas draw filter still
                        // applies.
                        labelCanvas.drawBitmap(print_bitmap,
                                point.x,
                                point.y, null);
                        //回收资源
                        if (print_bitmap != null && !print_bitmap.isRecycled()) {
                            print_bitmap.recycle();
                        }
                    }// rect_empty
                }
            }// block_list

            //将标签图绘制到打印机整行宽度的画布上
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            printCanvas.drawBitmap(labelBitmap, 0, 0, null);

            //回收资源
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }

            //将初始标签转成点阵图
            imgList.add(printLabelBitmap);

            //一张图最高值
            int printMaxWidth = printerMaxWidth;
            if (labelDirect != 1 && labelDirect != 3) {
                printMaxHeight = printMaxLength;
            }

            //开始图片转点阵
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                // Hands the full print bitmap to the manager's debug hook before encoding.
                ixvodorPrinterManager.getInstance().saveDebugImage(image);
                int tempImageWidth = 0, tempImageHeight = 0;
                // Limits the encoded area to the printer line width and the label height.
                tempImageWidth = image.getWidth() > printMaxWidth ? printMaxWidth : image.getWidth();
                tempImageHeight = image.getHeight() > printMaxHeight ? printMaxHeight : image.getHeight();

                //每行字节数，不足8个点补齐一个字节
                int currLineByte = tempImageWidth / 8;
                if (tempImageWidth % 8 > 0) {
                    currLineByte += 1;
                }

                // Rows per packet, so that each raw packet holds at most 4096 bytes. Example: 48
                // bytes per row gives 85 rows, and 300 rows split into packets of 85, 85, 85 and
                // 45.
                int maxSendHeight = 4096 / currLineByte;
                int currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks += 1;
                }

                // Every packet but the last has maxSendHeight rows; the last takes the remaining
                // rows.
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1) {
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }

                    // Each packet is a full-width strip starting at its row offset; left stays 0
                    // and top records where the strip belongs.
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
                    int blockLeft = 0;
                    int blockTop = currSendNum * maxSendHeight;

                    //取byte[]
                    byte[] tempByte = new byte[currSendHeight * currLineByte];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // Pixels are read row by row with stride tempImageWidth, matching pixelsIndex
                    // below.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    /* 像素灰度值的阈值 */
                    int threshold = 128;
                    // Each color channel is snapped to 0 or 255 at the threshold, and alpha is
                    // kept. A result of 0 (alpha 0, all channels below 128) or -1 (alpha 255, all
                    // channels at least 128) gives a 0 bit; any other pixel gives a 1 bit to
                    // print.
                    for (int j = 0; j < currSendHeight; j++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            int pixelsIndex = j * tempImageWidth + k;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[pixelsIndex];
                            int alpha = 0xff & (tempPixel >> 24);
                            int red = 0xff & (tempPixel >> 16);
                            int green = 0xff & (tempPixel >> 8);
                            int blue = 0xff & (tempPixel);
                            if (red >= threshold) {
                                red = 0xff;
                            } else {
                                red = 0;
                            }
                            if (blue >= threshold) {
                                blue = 0xff;
                            } else {
                                blue = 0;
                            }
                            if (green >= threshold) {
                                green = 0xff;
                            } else {
                                green = 0;
                            }
                            tempPixel = (alpha << 24) | (red << 16) | (green << 8) | blue;
                            if (tempPixel == 0 || tempPixel == -1) {
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }

                            //尾数不够8个点，自动补齐
                            if (k == (tempImageWidth - 1)) {
                                if (tempIntStr.length() < 8) {
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }
                            if (tempIntStr.length() == 8) {
                                // Bits are packed most significant first, so the leftmost pixel of
                                // each group of 8 becomes bit 7.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                // k / 8 is the byte within the row, and currLineByte * j is the
                                // row's start in the packet buffer.
                                int byteArrayNum = k / 8 + (currLineByte * j);
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                //奇数下标时，与前一个字节交换
                                if ((byteArrayNum + 1) % 2 == 0) {
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    //前置后
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    //后置前
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                // Starts a new bit string for the next byte.
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    //存入分包打印列表
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    // The width is the encoded strip width in dots, including the transparent part
                    // up to the line width.
                    getBackBlockParam.setWidth(tempImageWidth);  //实际打印区域的宽度，非块宽度
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    // 压缩
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);

                    printGetBack.add(getBackBlockParam);

                    //回收资源
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }

                //回收资源
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }

            if (imgList != null) {
                imgList.clear();
            }

            // The background passed in with the label is recycled and cleared here, so the same
            // label param has no background after this call.
            if (labelParam.getBackground() != null) {
                if (!labelParam.getBackground().isRecycled()) {
                    labelParam.getBackground().recycle();
                    labelParam.setBackground(null);
                }
            }

            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }

            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * 获取块在模板中的区域
     */
    private android.graphics.Rect getNewBlockRect(android.graphics.Rect labelRect, android.graphics.Rect blockRect) {

        // Returns an empty 0,0,0,0 rect if either input is empty or they do not overlap, because
        // setIntersect leaves newRect unchanged when there is no overlap.
        android.graphics.Rect newRect = new android.graphics.Rect(0, 0, 0, 0);
        try {
            if (!labelRect.isEmpty() && !blockRect.isEmpty()) {
                //获得相交的矩形
                newRect.setIntersect(labelRect,
                        blockRect);
            }
        } catch (Exception ex) {
            // An exception is printed and the empty rect is returned, which the caller treats as a
            // block to skip.
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
