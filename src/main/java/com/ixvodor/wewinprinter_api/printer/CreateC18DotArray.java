/*
 * Renders a label into a printer-ready dot matrix. The background and every text, line, rectangle
 * or image block are drawn into one bitmap that is rotated to the label direction. That bitmap is
 * centred on a bitmap as wide as the printer line, then thresholded to one bit per dot. The bits
 * are cut into horizontal chunks of at most 2048 raw bytes, and each chunk is LZO-compressed and
 * returned with its position. A single shared instance is reached through getInstance. Each call
 * also overwrites the static verticalScale and recycles the label's background bitmap.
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

public class CreateC18DotArray {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    private volatile static CreateC18DotArray instance;

    /**
     * Each call to getDotArrayFromPixelsForC18 overwrites this field with its own verticalScale
     * argument.
     */
    public static float verticalScale = 0.87684727F;

    /**
     * The instance is checked once without the lock and again inside it, so concurrent first calls
     * still create only one object.
     */
    public static CreateC18DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateC18DotArray.class) {
                if (instance == null) {
                    instance = new CreateC18DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 生成C18 专用打印点阵数组
     * @param labelParam:打印标签总参数对象
     * @param labelWidth:标签宽度
     * @param labelHeight:标签高度
     * @param labelDirect:标签方向（用于旋转打印坐标和大小）
     * @param horizontalScale：水平缩放比例
     * @param verticalScale：垂直缩放比例
     * @param printerOneLineBytes：打印机一行点阵可容纳的字节数
     *@return ArrayList<ixvodorPrinterByteArrayHelper>，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForC18(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        // Stays null when any step throws, so callers get either the full chunk list or null,
        // never a partial list.
        ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = null;
        try {
            // Inside this method the name verticalScale refers to the parameter, so this line only
            // updates the static copy and changes no computation below.
            CreateC18DotArray.verticalScale = verticalScale;
            printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();
            //打印机一行最大点数
            int printerMaxWidth = 8 * printerOneLineBytes;

            // These hold the label size in dots before the label is rotated. After the block loop
            // they are reused as crop limits for the rotated image.
            int printMaxWidth ;
            int printMaxHeight;
            // For directions 1 and 3 the label is turned by 90 or 270 degrees, so its width takes
            // the vertical scale. Its height becomes the printed width and is capped at the
            // printer line width.
            if(labelDirect==1||labelDirect==3) {
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                if (printMaxHeight > printerMaxWidth)
                    printMaxHeight = printerMaxWidth;
            }else{
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (printMaxWidth > printerMaxWidth)
                    printMaxWidth = printerMaxWidth;
            }
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


            Bitmap labelBitmap;
            // A background is stretched to the unrotated label size. Without one, an empty ARGB
            // bitmap of that size is created.
            if(labelParam.getBackground()!=null){
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(),printMaxWidth,printMaxHeight,true);
            }else {
                labelBitmap = Bitmap.createBitmap(printMaxWidth, printMaxHeight, Bitmap.Config.ARGB_8888);
            }
            //按标签方向旋转
            Matrix labelMatrix = new Matrix();
            // Rotating around the centre with createBitmap shifts the result back to the origin.
            // For directions 1 and 3 the width and height swap.
            labelMatrix.setRotate(labelDirect * 90, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // drawColor uses source-over blending, so transparent paint leaves the scaled
            // background unchanged, while white fills an empty label.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);
            for (int blockIndex = 0; blockIndex < labelParam.getBlockParamList().size(); blockIndex++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(blockIndex);

                Paint mPaint = blockParam.getPaint();
                // Brings any rotation into 0 to 359, for example -90 gives 270 and 450 gives 90.
                float degree = ((blockParam.getRotation() % 360) + 360) % 360 ;
                int blockInitialWidth, blockInitialHeight;
                int blockWidth, blockHeight;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();

                int blockLeft, blockTop;
                float left = blockParam.getLeft();
                float top = blockParam.getTop();
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if(tempStringList==null)
                        continue;
                    // A text block is widened to its longest line as measured with the block's
                    // paint, so no line is clipped. Null lines are ignored.
                    for (String tempText : tempStringList) {
                        if (tempText == null)
                            continue;
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width)
                            width = tempWidth;
                    }

                }
                //区块原始宽高
                blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                //保存区块未缩放的宽高
                blockInitialWidth = blockWidth;
                blockInitialHeight = blockHeight;
                //计算打印起始点坐标
                blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                //按标签方向缩放坐标
                int blockLeft1, blockTop1;
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                // The scales are chosen by the sum of the label and block angles. When the sum is
                // 90 or 270, the block's width ends up vertical on paper and so takes the vertical
                // scale.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // Blocks that scale to zero or a negative size are dropped, because createBitmap
                // rejects such sizes.
                if(blockWidth<=0||blockHeight<=0)
                    continue;

                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                // The canvas scale matches the bitmap scale, so the drawing code below uses the
                // unscaled block size (blockInitialWidth and blockInitialHeight).
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270)
                    canvas.scale(verticalScale, horizontalScale);
                else
                    canvas.scale(horizontalScale, verticalScale);
                // Text blocks get no anti-alias filter. Their paint has anti-aliasing and dither
                // switched off below so that glyph edges stay hard dots.
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);
                }

                //如果区块为文本块
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {

                    try {

                        //循环划分文本待打印的行数，重新绘画到缓存Bitmap
                        String[] text_content = blockParam.getBlockTextParamList();
                        if(text_content==null)
                            continue;

                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);
                        // The line count is the unscaled block height divided by the font line
                        // height, then held between 1 and the number of text entries. For example,
                        // height 60 with line height 20 gives 3 lines.
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        //计算字体行数
                        int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                        //最少1行文本（防止字体大小超过字符块高度，没有打印任何文本）
                        if (totalLine < 1)
                            totalLine = 1;
                        //如果计算行数超过实际文本内容的行数
                        if (totalLine > blockParam.getBlockTextParamList().length)
                            totalLine = blockParam.getBlockTextParamList().length;

                        // Each text row is the block height divided by the line count, using
                        // integer division.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        // This baseline centres the font's top-to-bottom box in the first row. For
                        // example, row 20, top -18 and bottom 5 give 16.5, and margin becomes 3.5.
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;
                        float margin = targetRect.height() - baseline;
                        float contentLeft = 0;
                        float contentTop = baseline;
                        // Only the first totalLine entries are drawn. A null entry takes no row,
                        // so the lines after it move up.
                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText != null) {

                                // x is 0, half or the full unscaled width. Where the text lands at
                                // that x depends on the alignment set on the paint.
                                switch (blockParam.getPaintTextAlign()) {
                                    case LEFT:
                                        contentLeft = 0;
                                        break;
                                    case CENTER:
                                        contentLeft = blockInitialWidth / 2;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth;
                                        break;
                                }
                                canvas.drawText(tempText, contentLeft, contentTop, mPaint);
                                // baseline plus margin equals the row height, so each drawn line
                                // moves down by exactly one row.
                                contentTop = contentTop + baseline + margin;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                //如果区块为线段或者矩形框
                if (blockParam.getViewType().toString().endsWith("line")) {

                    try {

                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        //线宽一半，使用 线段 和 矩形 的绘制时，需要得到线段宽度一半的值
                        //因为默认情况下，线段宽度会分别向Y轴的两端偏移，偏移值为线宽的一半
                        float offsetLength = blockParam.getLineWidth() / 2f;
                        float contentLeft = 0;
                        // A stroke is centred on its path, so setting the top edge half a line
                        // width down keeps the whole stroke inside the bitmap.
                        float contentTop = offsetLength;
                        Path mPath = new Path();//创建Path
                        //根据区块对象类型绘制不同类型线段 线段 矩形
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {

                            // The outline is inset so that every side fits. For example, width
                            // 100, height 50 and line width 4 give offset 2, right edge x 98 and
                            // bottom edge y 48, so the strokes end at 100 and 50.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);

                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);

                        } else {
                            //使用blockInitialWidth，画布已按比例缩放，避免重复缩放
                            mPath.moveTo(contentLeft, contentTop);
                            // A straight line is drawn across the full unscaled width at half a
                            // line width from the top.
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);

                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }

                //如果区块为图片
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1f);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);
                    if (blockParam.getBitmap() != null) {
                        Bitmap show_Img = null;
                        // The image is drawn from a mutable ARGB copy, and only that copy is
                        // recycled after drawing. A missing image or a failed copy skips the
                        // block.
                        show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img != null) {
                            boolean drawImageSuccess = true;
                            try {

                                Matrix matrix = new Matrix();
                                // The image is shrunk by its scale multiple and centred in the
                                // unscaled block. For example, block 200x100, image 300x140 and
                                // multiple 2 give 150x70, moved by 25 and 15.
                                matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                                float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2;
                                float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2;
                                matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                                canvas.drawBitmap(show_Img, matrix, imgPaint);//根据matrix重新绘制图片Bitmap
                                matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                            } catch (Exception ex) {
                                drawImageSuccess = false;
                                System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            } finally {
                                // The copy is freed whether the drawing succeeds or not.
                                if (!show_Img.isRecycled()) {
                                    show_Img.recycle();
                                    show_Img = null;
                                }
                            }
                            // If the image could not be drawn, the block is left out of the label.
                            if (!drawImageSuccess)
                                continue;
                        } else
                            continue;
                    } else
                        continue;
                }

                //用区块对应的旋转角度对整个区块进行旋转
                Matrix m1 = new Matrix();
                // Rotating with createBitmap enlarges the bitmap to hold the turned content. At 90
                // or 270 degrees the width and height swap.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //判断本区块是否与模板区块出现了交集（防止区块坐标起始位置位于空白模板位置导致部分文本超出模板范围）
                //获取到最新交集区域（已根据旋转角度重新计算）
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, printMaxWidth, printMaxHeight), new Rect(blockLeft1, blockTop1, blockLeft1 + temp_print_bitmap.getWidth(), blockTop1 + temp_print_bitmap.getHeight()));

                // Blocks wholly outside the label bounds are freed and left off the label.
                if (newBlockRect.isEmpty()) {
                    //如果交集为无效值，则禁止区块参与模板组装流程
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }
                } else {

                    //裁剪出区块位于模板范围内的部分
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft1, newBlockRect.top - blockTop1, newBlockRect.width(), newBlockRect.height(), null, true);
                    // The crop starts at the intersection, which begins at blockLeft1 and
                    // blockTop1 clamped to 0. The rotated source is freed once it has been
                    // cropped.
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }

                    Matrix m2 = new Matrix();
                    // Each cropped block is turned by the label direction, as the label bitmap
                    // was, before it is placed on it.
                    m2.setRotate(labelDirect * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                    //用新的点坐标与方向角度重新绘制Bitmap到图片背景
                    int[] xy1 = new int[]{blockLeft1 < 0 ? 0 : blockLeft1, blockTop1 < 0 ? 0 : blockTop1};
                    // These map the clipped block's top-left corner from the unrotated label into
                    // the rotated one. For a label W wide and H tall and a block of size w by h at
                    // (l, t), direction 1 gives (H-t-h, l), direction 2 gives (W-l-w, H-t-h), and
                    // direction 3 gives (t, W-l-w).
                    int[] xy2 = new int[]{blockTop1 < 0 ? 0 : blockTop1, printMaxWidth - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width()};
                    int[] xy3 = new int[]{printMaxWidth - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width(), printMaxHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height()};
                    int[] xy4 = new int[]{printMaxHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height(), blockLeft1 < 0 ? 0 : blockLeft1};

                    // Any direction other than 1, 2 or 3 keeps the unrotated position.
                    Point point = new Point(0, 0);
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
                    // Negative results are clamped so the block never starts left of or above the
                    // label.
                    if (point.x < 0)
                        point.x = 0;
                    if (point.y < 0)
                        point.y = 0;
                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                    if (print_bitmap != null && !print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
            }

            //将标签图片居中绘制到打印机整行宽度的画布上
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The extra width on either side of the label stays transparent, and the bit
            // conversion below turns transparent pixels into blank dots.
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);

            // Centres the label on the printer line. For example, 48 bytes give 384 dots, and a
            // 300-dot label gets 42 dots of padding.
            int padding = (printerMaxWidth - labelBitmap.getWidth()) / 2;
            if(padding<0)
                padding = 0;
            printCanvas.drawBitmap(labelBitmap, padding, 0, null);

            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }

            // The list only ever holds this one image, so the loop below runs once.
            imgList.add(printLabelBitmap);

            //截取宽度为打印机整行宽度，高度为旋转后标签的高度
            if (labelDirect == 1 || labelDirect == 3) {
                // For directions 1 and 3 the rotated image is as tall as the unrotated width. The
                // crop width becomes the whole printer line.
                printMaxHeight = printMaxWidth;
            }
            printMaxWidth = printerMaxWidth;

            for (int imageIndex = 0; imageIndex < imgList.size(); imageIndex++) {
                Bitmap image = imgList.get(imageIndex);

                // Passes the finished image to the manager's debug-image routine before it is
                // converted.
                ixvodorPrinterManager.getInstance().saveDebugImage(image);

                // The image size is held to these limits, so only the top-left part within them is
                // converted.
                int tempImageWidth;
                if (image.getWidth() > printMaxWidth)
                    tempImageWidth = printMaxWidth;
                else
                    tempImageWidth = image.getWidth();

                int tempImageHeight;
                if (image.getHeight() > printMaxHeight)
                    tempImageHeight = printMaxHeight;
                else
                    tempImageHeight = image.getHeight();

                int maxSendWidth = 8;
                // Bytes per row are the dot width divided by 8 and rounded up. For example, 20
                // dots need 3 bytes.
                int currLineByte = tempImageWidth / maxSendWidth;
                if (tempImageWidth % maxSendWidth > 0)
                    currLineByte++;

                // Each chunk holds at most 2048 raw bytes. For example, 48 bytes per row give 42
                // rows per chunk. A row wider than 2048 bytes makes this zero, and the later
                // division throws, so the method returns null.
                int maxSendHeight = 2048 / currLineByte;

                // The chunk count is rounded up. For example, 100 rows at 42 rows per chunk give 3
                // chunks.
                int currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0)
                    currPrintBlocks++;

                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    // The last chunk takes the rows that remain. In the example that is 100 - 84 =
                    // 16 rows.
                    if (currSendNum == currPrintBlocks - 1)
                        currSendHeight = tempImageHeight - maxSendHeight * currSendNum;

                    // Each chunk is a full-width strip of the image starting at its own row
                    // offset.
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, maxSendHeight * currSendNum, tempImageWidth, currSendHeight);
                    int blockLeft = 0;
                    // Chunks always start at the left edge. Their top is the chunk's row offset
                    // within the image.
                    int blockTop = maxSendHeight * currSendNum;

                    // Holds the packed bits of this chunk, row after row, with currLineByte bytes
                    // per row.
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    // Each colour channel is cut at 0x80 to either 0 or 255.
                    int threshold = 0x80;
                    for (int i = 0; i < currSendHeight; i++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            if (i * tempImageWidth + k > pixels.length)
                                break;

                            int tempPixel = pixels[i * tempImageWidth + k];
                            // The right shift is signed, so an alpha of 0xFF becomes -1. Shifting
                            // it back left by 24 still restores 0xFF000000.
                            int alpha = (0xFFFFFFFF & tempPixel) >> 24;
                            int red = ((0x00FF0000 & tempPixel) >> 16);
                            int green = ((0x0000FF00 & tempPixel) >> 8);
                            int blue = (0x000000FF & tempPixel);
                            if (red >= threshold)
                                red = 255;
                            else
                                red = 0;
                            if (blue >= threshold)
                                blue = 255;
                            else
                                blue = 0;
                            if (green >= threshold)
                                green = 255;
                            else
                                green = 0;

                            tempPixel = (alpha << 24) | (red << 16) | (green << 8) | blue;

                            // A dot is blank only if, after the threshold, the pixel is fully
                            // transparent and dark (0) or opaque and white. For example,
                            // 0xFF808080 is blank, but 0xFF7F7F7F and half-transparent pixels
                            // print.
                            if(tempPixel==0||tempPixel==0xFFFFFFFF)
                                tempIntStr.append("0");
                            else
                                tempIntStr.append("1");

                            // The last byte of a row is padded with zero bits when the width is
                            // not a multiple of 8. For example, at 20 dots the final 4 bits get 4
                            // zeros.
                            if (k == tempImageWidth - 1 && tempIntStr.length() < 8) {
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++)
                                    tempIntStr.append("0");
                            }

                            if (tempIntStr.length() == 8) {
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                // k / 8 gives the byte within the row, including the padded last
                                // byte. currLineByte * i gives the start of row i.
                                int byteArrayNum = k / 8 + currLineByte * i;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xff);
                                // Each odd-indexed byte swaps with the one before it. The pairs
                                // are counted across the whole chunk buffer, so with an odd number
                                // of bytes per row a pair spans two rows. A final unpaired byte is
                                // left as it is.
                                if ((byteArrayNum + 1) % 2 == 0) {//C18 高低字节互换
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    // Width and height are given in dots and rows. The byte array holds the
                    // LZO-compressed bits.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    //LZO压缩点阵数据
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    printGetBack.add(getBackBlockParam);

                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }
            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // The caller's background bitmap is recycled and cleared here. A second call with the
            // same label therefore renders no background.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            // This bitmap is already recycled as image in the loop above. The isRecycled check
            // stops a second recycle.
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }
        } catch (Exception ex) {
            // Any failure, including one while building a chunk, discards every chunk already
            // built.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            printGetBack = null;
        }
        return printGetBack;
    }


    /**
     * Returns the overlap of the block with the label, or an empty rectangle when either rectangle
     * is empty, they do not overlap, or the call throws.
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (!(labelRect.isEmpty()) && !(blockRect.isEmpty())) {
                // When the rectangles do not intersect, setIntersect leaves newRect at (0,0,0,0).
                // Rectangles that only touch at an edge count as not intersecting.
                newRect.setIntersect(labelRect, blockRect);
            }

        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }

}
