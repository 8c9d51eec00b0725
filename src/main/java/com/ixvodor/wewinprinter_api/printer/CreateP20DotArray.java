/*
 * Turns a label description into one-bit dot data for the printer. getDotArrayFromPixelsForP20
 * scales the label by the two scale factors and draws each text, line, rectangle-line and image
 * block on its own bitmap. Each block bitmap is rotated by the block angle, clipped to the label
 * with getNewBlockRect, and placed on a label bitmap turned by labelDirect quarter turns. That
 * bitmap is centered in a strip as wide as the print head and cut into bands of at most 4096
 * packed bytes. Each band is thresholded, LZO-compressed and returned as one entry with its top
 * offset, and the label's background bitmap is recycled on the way out.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public class CreateP20DotArray {
    /**
     * Volatile, so the double-checked creation in getInstance gives other threads a fully built
     * object once the field is non-null.
     */
    private volatile static CreateP20DotArray instance;

    public static CreateP20DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP20DotArray.class) {
                if (instance == null) {
                    instance = new CreateP20DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Overwritten by every getDotArrayFromPixelsForP20 call with its argument; inside that method
     * the parameter of the same name shadows this field, so the field's value does not feed the
     * drawing there.
     */
    public static float verticalScale = 0.87684727f; //纵向缩放比例

    /**
     * labelDirect counts clockwise quarter turns of the label; 1 and 3 swap which scale applies to
     * which axis. printerOneLineBytes fixes the printable width at eight dots per byte. Returns
     * the compressed bands from top to bottom, or null if any step throws.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP20(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        try {
            CreateP20DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>(); //返回的点阵数据
            ArrayList<Bitmap> imgList = new ArrayList<>();
            // For example, 48 bytes per line gives a 384-dot head.
            int printerMaxWidth = printerOneLineBytes * 8;  //打印机横向最大像素数
            int printMaxWidth;
            int printMaxHeight;
            // A label turned by 1 or 3 quarter turns has its height running across the head after
            // rotation, so here the height, not the width, is capped at the head width.
            if (labelDirect == 1 || labelDirect == 3) {
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                if (printMaxHeight > printerMaxWidth) {
                    printMaxHeight = printerMaxWidth;
                }
            } else {
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (printMaxWidth > printerMaxWidth) {
                    printMaxWidth = printerMaxWidth;
                }
            }
            // Adds anti-aliasing and bitmap filtering to every canvas this filter is set on.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap labelBitmap;
            // A background is stretched to exactly the scaled label size so block positions line
            // up with it.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printMaxWidth, printMaxHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(printMaxWidth, printMaxHeight, Bitmap.Config.ARGB_8888);
            }
            Matrix labelMatrix = new Matrix();
            // Creating a bitmap through a rotating matrix sizes it to the rotated bounds, so for
            // labelDirect 1 or 3 width and height swap, e.g. 300x500 becomes 500x300.
            labelMatrix.setRotate(labelDirect * 90, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);

            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // A blank label is painted white; drawColor blends in source-over mode, so the fully
            // transparent color in the other branch leaves the background untouched.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(0xffffffff);
            } else {
                labelCanvas.drawColor(0x00000000);
            }
            labelCanvas.setDrawFilter(pfdFilter);
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                //创建元素
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);  //获取一个元素对象

                //获得元素参数
                Paint mPaint = blockParam.getPaint();
                // Java's remainder keeps the sign, so -90 stays -90; the checks below add 360
                // before comparing so that case still counts as a quarter turn.
                float degree = blockParam.getRotation() % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();
                // A text block is widened to its widest line so no line is cut off at the right
                // edge.
                if ((blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) {
                        continue;
                    }
                    for (String tempText : tempStringList) {
                        if (tempText == null) continue;
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width) {
                            width = tempWidth;
                        }
                    }
                }
                // Block geometry is rounded to whole pixels before scaling; the unrotated label's
                // coordinates are used throughout.
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);  //元素宽度
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height); //元素高度

                // Unscaled sizes are kept because the block canvas is scaled below. Drawing there
                // uses unscaled coordinates.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;

                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);  //元素X坐标
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);    //元素Y坐标

                int blockLeft1;
                int blockTop1;
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);  //元素X坐标
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);    //元素Y坐标
                } else {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);  //元素X坐标
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);    //元素Y坐标
                }

                // The label and block turns are summed and normalized to 0..359; e.g. labelDirect
                // 1 with degree 0 gives 90, so the block's width is scaled by verticalScale,
                // matching the axis swap used for the label size.
                if (((labelDirect * 90 + degree) % 360 + 360) % 360 == 90 || ((labelDirect * 90 + degree) % 360 + 360) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);  //元素宽度
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale); //元素高度
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);  //元素宽度
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale); //元素高度
                }

                // Blocks that round to zero size after scaling are dropped.
                if (blockWidth <= 0 || blockHeight <= 0) { //元素为无效元素
                    continue;
                }

                /*
                开始向创建的画布上画图，先将元素画在自己的画布上，然后画布整体旋转角度后，再画到整体的画布上
                 */
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);//在画板上进行绘画
                canvas.drawColor(0x00000000);//设置为透明色
                // The same factors used for the bitmap size are applied to the canvas, e.g. an
                // unscaled width of 100 at scale 0.5 gives a 50-pixel bitmap, and drawing to x=100
                // still reaches its right edge.
                if (((labelDirect * 90 + degree) % 360 + 360) % 360 == 90 || ((labelDirect * 90 + degree) % 360 + 360) % 360 == 270) {
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }

                // Text is drawn without the smoothing filter; other blocks get it.
                if ((blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)) {
                    canvas.setDrawFilter(pfdFilter);
                }
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//文本元素
                    try {
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        // With anti-aliasing off, glyph edges are drawn as solid pixels instead of
                        // gray ones before the later 128 threshold.
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);

                        Paint.FontMetrics fm = mPaint.getFontMetrics();

                        // Line count is the block height over one line's height, rounded, then
                        // clamped between 1 and the number of strings, e.g. 60 / 20 gives 3,
                        // reduced to 2 if only two strings exist.
                        int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                        if (totalLine < 1) {
                            totalLine = 1;
                        }

                        if (totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }

                        // Each line gets an equal slice of the height; the baseline centers the
                        // font's top-to-bottom box in that slice (fm.top is negative), e.g. slice
                        // 20, top -18, bottom 5 gives (20 - 23) / 2 + 18 = 16.5.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;

                        // baseline plus this margin equals the slice height, so each later line
                        // moves down exactly one slice.
                        float bottom = targetRect.height() - baseline; //下边距

                        float drawTextLeft = 0;
                        float drawTextTop = baseline; //创建绘画起点

                        for (int lineIndex = 0; lineIndex < totalLine; lineIndex++) {
                            String tempText = blockParam.getBlockTextParamList()[lineIndex];
                            if (tempText == null) {
                                continue;
                            }
                            // Any other alignment leaves x at 0; the value is kept for every line
                            // of the block.
                            switch (blockParam.getPaintTextAlign()) {
                                case CENTER:
                                    drawTextLeft = blockInitialWidth / 2;
                                    break;
                                case RIGHT:
                                    drawTextLeft = blockInitialWidth;
                                    break;
                            }
                            canvas.drawText(
                                    tempText,  //需要绘制的文字
                                    drawTextLeft,  // 字符串的x轴位置
                                    drawTextTop,  // 字符串的y轴位置
                                    mPaint
                            );

                            drawTextTop = drawTextTop + baseline + bottom;
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                // Matches every view type whose name ends in "line", rectangle_line included.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth()); //设置画笔宽度为线宽
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);

                        // A stroke is centered on its path, so shifting by half the line width
                        // keeps it inside the bitmap, e.g. width 4 draws a horizontal line at y=2
                        // covering rows 0 to 4.
                        float offsetLength = blockParam.getLineWidth() / 2f;

                        float contentLeft = 0;
                        float contentTop = 0 + offsetLength;
                        Path mPath = new Path();
                        // Corners come from the unscaled size, inset by half the stroke; e.g.
                        // width 100, height 50, line width 4 gives corners (0,2), (98,2), (98,48),
                        // (2,48).
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2f);
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            // Other line types draw one horizontal line across the unscaled block
                            // width.
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(blockInitialWidth + contentLeft, contentTop);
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
                    if (blockParam.getBitmap() == null) {
                        continue;
                    }
                    // A mutable ARGB copy is drawn and then recycled, so the block's own bitmap is
                    // not recycled here; a failed copy skips the block.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) {
                        continue;
                    }
                    boolean drawImageSuccess = true;
                    try { //最里层的  try...finally 里面再写  try...catch
                        try {
                            Matrix matrix = new Matrix();
                            // The image is shrunk by imageScaleMultiple and centered in the
                            // unscaled block, e.g. block 100x100, image 300x150, multiple 3 draws
                            // 100x50 at (0,25).
                            matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());

                            float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2f;
                            float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2f;

                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);//最后处理移动

                            canvas.drawBitmap(show_Img, matrix, imgPaint);//绘制Bitmap

                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);//最后处理移动
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        }
                    } finally {
                        if (!show_Img.isRecycled()) {
                            //回收无用图片
                            show_Img.recycle();
                        }
                    }
                    if (!drawImageSuccess) {//画图失败，跳过此元素
                        continue;
                    }
                }
                //元素画完，画布整体旋转
                Matrix m1 = new Matrix();
                // Rotation is about the block's center and the result grows to the rotated bounds,
                // e.g. 100x50 at 45 degrees becomes about 106x106, still anchored at the original
                // top-left position.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //然后获取元素整体旋转后与纸张整体的交叉区域

                Rect newBlockRect = this.getNewBlockRect(new Rect(0, 0, printMaxWidth, printMaxHeight),
                        new Rect(blockLeft1, blockTop1, temp_print_bitmap.getWidth() + blockLeft1, temp_print_bitmap.getHeight() + blockTop1));

                if (newBlockRect.isEmpty()) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    continue;
                }
                //抠取画板
                Bitmap croppedBitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft1, newBlockRect.top - blockTop1, newBlockRect.width(), newBlockRect.height(), null, true);
                if (!temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                }
                temp_print_bitmap = croppedBitmap;

                Matrix m2 = new Matrix();
                // The clipped block gets the same quarter turns as the label so it lines up with
                // the turned label bitmap.
                m2.setRotate(labelDirect * 90, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0,
                        temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m2, true);


                // These map the clipped top-left in the unrotated W x H label into the turned
                // label: direct 1 gives (H - top - h, left), 2 gives (W - left - w, H - top - h),
                // 3 gives (top, W - left - w), using the clipped w and h. Example: W 300, H 500,
                // block at (20,40) sized 100x50, direct 1 gives (410, 20).
                int[] xy1 = new int[]{
                        (blockLeft1 < 0 ? 0 : blockLeft1), //元素X坐标
                        (blockTop1 < 0 ? 0 : blockTop1)    //元素Y坐标
                };
                int[] xy2 = new int[]{
                        (blockTop1 < 0 ? 0 : blockTop1), //元素X坐标=元素Y坐标
                        printMaxWidth - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width()  //元素Y坐标=画布宽-元素原X坐标-元素宽
                };
                int[] xy3 = new int[]{
                        printMaxWidth - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width(),//元素X坐标=画布宽-元素原X坐标-元素宽
                        printMaxHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height()    //元素Y坐标=画布高-元素原Y坐标-元素高
                };
                int[] xy4 = new int[]{
                        printMaxHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height(), //元素X坐标=画布高-元素原Y坐标-元素高
                        (blockLeft1 < 0 ? 0 : blockLeft1) //元素Y坐标=元素原X坐标
                };
                Point point = new Point(0, 0);
                // Direction 0 and any value other than 1 to 3 keep the unturned position.
                switch (labelDirect) {
                    default:
                        point.x = xy1[0];
                        point.y = xy1[1];
                        break;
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
                }
                // Negative results are clamped so the block starts inside the label.
                if (point.x < 0) {
                    point.x = 0;
                }
                if (point.y < 0) {
                    point.y = 0;
                }
                /*
                如果打印的是单点阵图片，即每个点要么是黑要么是白，不会出现灰色时，那可以直接 人工根据元素的top、left坐标计算好最后打印的翻转值
                由于创建的画布的坐标系统，是以打印头的方向为0点，左上右下前顺后作为X、Y坐标系轴的，因此直接将draw的点坐标以上方式计算，即可根据打印头、打印方向翻转
                 */
                labelCanvas.drawBitmap(temp_print_bitmap, point.x, point.y, null);
                //回收temp_print_bitmap
                if (!temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                }
            }
            // The finished label is centered in a strip as wide as the head, e.g. a 300-dot label
            // on a 384-dot head gets 42 transparent dots each side.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth,
                    labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(0x00000000);
            printCanvas.setDrawFilter(pfdFilter);
            int padding = (printerMaxWidth - labelBitmap.getWidth()) / 2;  //两边扩充的边界数
            if (padding < 0) {
                padding = 0;
            }
            printCanvas.drawBitmap(labelBitmap, padding, 0, null);

            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }

            // The list holds only this bitmap, so the band loop below runs once.
            imgList.add(printLabelBitmap);

            // 旋转后标签图片的高度为原标签宽度
            if (labelDirect == 1 || labelDirect == 3) {
                printMaxHeight = printMaxWidth;
            }
            // Bands are cut from the full padded width so the centering padding is sent too.
            printMaxWidth = printerMaxWidth;

            /*
            将实现画好的图片转进过切割，压缩添加到集合中
             */
            for (int imageIndex = 0; imageIndex < imgList.size(); imageIndex++) {
                Bitmap image = imgList.get(imageIndex);
                ixvodorPrinterManager.getInstance().saveDebugImage(image);
                int tempImageWidth;
                if (image.getWidth() > printMaxWidth) {
                    tempImageWidth = printMaxWidth;
                } else {
                    tempImageWidth = image.getWidth();
                }
                int tempImageHeight;
                if (image.getHeight() > printMaxHeight) {
                    tempImageHeight = printMaxHeight;
                } else {
                    tempImageHeight = image.getHeight();
                }
                int maxSendWidth = 8; //横向发送单元，以8为一个单元

                // Bytes per row round up, e.g. 384 dots give 48 bytes and 390 give 49.
                int currLineByte = tempImageWidth / maxSendWidth;
                if (tempImageWidth % maxSendWidth > 0) {
                    currLineByte += 1;
                }

                // For example, 48 bytes per row allow 85 rows per band (4080 bytes), so a 200-row
                // image goes out as 85, 85 and 30 rows.
                int maxSendHeight = 4096 / currLineByte; //单次最大发送高度=单次传输最大字节数 / 图片每行宽度字节数

                int currPrintBlocks = tempImageHeight / maxSendHeight; //总发送次数=图片总高度除以每次发送的高度

                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks += 1;
                }

                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1) {
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight; //最后一次切割的图片高度=图片剩下的数量
                    }
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);

                    int blockLeft = 0;
                    int blockTop = currSendNum * maxSendHeight;

                    // One bit per pixel, with every row padded to whole bytes.
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    int threshold;//阈值：分界线，就是说把整个灰度分成两个部分，灰度0-255，大于分界值的全变白色255，小于分界值的全变黑色0
                    threshold = 128;

                    for (int row = 0; row < currSendHeight; row++) {
                        // A fresh bit string per row keeps row padding from mixing into the next
                        // row.
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int pixelX = 0; pixelX < tempImageWidth; pixelX++) {
                            int pixelsIndex = row * tempImageWidth + pixelX;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[pixelsIndex];
                            // The signed shift gives -1 for alpha 0xFF, and shifting back when the pixel is rebuilt
                            // restores the same top byte.
                            int alpha = (0xFF000000 & tempPixel) >> 24;
                            int red = (0x00FF0000 & tempPixel) >> 16;   // get red
                            int green = (0x0000FF00 & tempPixel) >> 8;   // get green
                            int blue = (0x000000FF & tempPixel);         // get blue

                            // Each channel is forced to 0 or 255 at the 128 threshold.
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
                            tempPixel = (alpha << 24) | (red << 16) | (green << 8) | blue;
                            // After thresholding, only transparent black (0) and opaque white (-1)
                            // give a 0 bit; everything else, such as opaque black or any partly
                            // transparent pixel, gives 1, so the transparent padding comes out as
                            // 0.
                            if (tempPixel == 0 || tempPixel == -1) {
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }
                            // The last byte of a row is filled with zero bits on the right, e.g. a
                            // width of 10 leaves 2 bits followed by 6 zeros.
                            if (pixelX == tempImageWidth - 1) {
                                if (tempIntStr.length() < 8) {
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int i = 0; i < offsetLength; i++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }
                            if (tempIntStr.length() == 8) {
                                // Bits are read most significant first, so the leftmost pixel
                                // lands in the top bit: "10000000" is 0x80.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                // pixelX is the byte's last pixel here, so pixelX / 8 is its
                                // column; for the padded last byte of a 10-wide row, pixelX 9
                                // still gives column 1.
                                int byteArrayNum = pixelX / 8 + currLineByte * row;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);

                                // Each odd-indexed byte is swapped with the one before it, so
                                // A,B,C,D is stored as B,A,D,C; the count runs over the whole
                                // band, so with an odd byte count per row pairs cross row ends and
                                // a final unpaired byte stays in place.
                                if (((byteArrayNum + 1) % 2) == 0) {
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    // Left is always 0 because bands span the full width; top is the band's first
                    // row in the label image.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    printGetBack.add(getBackBlockParam);

                    //回收拆分的参与打印的图片
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }
                //参与打印的图片不再需要，回收
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }
            //回收List
            if (imgList != null) {
                imgList.clear();
            }
            //回收传入进来的标签
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            //回收整张画板的图片
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }
            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        return null;
    }

    /**
     * Returns the overlap of the two rectangles, or an empty (0,0,0,0) rectangle if either is
     * empty or they do not touch, since setIntersect leaves the target unchanged when there is no
     * overlap. Example: label (0,0,300,500) and block (280,10,380,60) give (280,10,300,60).
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }

            /*
            该函数只是找出了区域A、B的交集区，即矩形重叠区域，保存在rect里面。
           |--------------|
           |      A       |
           |   |-----------------------|
           |   |          |            |
           |   |    a     |     B      |
           |   |rect(a)   |            |
           |   |----------|            |
           |----------------------------
             */
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
