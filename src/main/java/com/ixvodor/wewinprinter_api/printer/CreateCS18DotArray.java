/*
 * Renders a label's blocks (text, lines or rectangles, images) into one bitmap, then turns that
 * bitmap into packed one-bit rows, split into LZO-compressed chunks. getInstance hands out one
 * lazily created object, and getDotArrayFromPixelsForCS18 does all the work in a single call. The
 * label bitmap is scaled by the two scale factors and rotated by labelDirect quarter turns. Each
 * block is drawn into its own bitmap, turned by its own rotation, clipped to the label through
 * getNewBlockRect, turned by the label direction and pasted at its mapped corner. The result is
 * centred on a printer-wide bitmap, thresholded into bits and cut into chunks of at most 4096 raw
 * bytes; the static verticalScale is overwritten on every call, and any exception makes the call
 * return null.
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

public class CreateCS18DotArray {

    private volatile static CreateCS18DotArray instance;//确保不受JVM重排序的影响，创建对象的代码不会被重排序

    /**
     * Static and written at the start of every dot array call, so it holds the vertical scale from
     * the most recent call, shared by all callers.
     */
    public static float verticalScale = 1.4778326f;//纵向补偿
    public static CreateCS18DotArray getInstance() {//单例模式

        if (instance == null) {//已创建时无需加锁

            // The outer null check skips the lock once the instance exists. The inner check stops
            // two threads that both saw null from each building an instance.
            synchronized (CreateCS18DotArray.class) {

                if (instance == null) {//在多线程环境下获取状态的一致性

                    instance = new CreateCS18DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 根据整个模板、标签、图片内的元素，用画布重新绘制，保存为一张图片
     *
     * @param labelParam 模板参数（像素）
     * @param labelWidth 原模板宽
     * @param labelHeight 原模板高
     * @param labelDirect 标签方向，每级旋转90度
     * @param horizontalScale 横向缩放比例
     * @param verticalScale 纵向缩放比例
     * @param printerOneLineBytes 一行打印字节数
     * @return 返回打印数据
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCS18(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight,
                                                                               int labelDirect, float horizontalScale, float verticalScale,
                                                                               int printerOneLineBytes) {

        // Any Exception raised in the body is caught at the end, printed and turned into a null
        // return, so callers must check for null before using the chunk list.
        try {

            this.verticalScale = verticalScale;//设置纵向补偿

            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();//要返回的打印点阵

            ArrayList<Bitmap> imgList = new ArrayList<>();//要打印的整套图片
            /**
             * 按照设置的标签大小、分辨率参数变化后图片的最多一行宽度
             */
            int printerMaxWidth = printerOneLineBytes * 8;
            int printHeight = 0;//要打印的标签高度
            int printMaxWidth = 0;//要打印的块最大宽
            int printMaxHeight = 0;//要打印的块最大高

            //计算整套模板图的绘图宽高、打印宽高
            if ((labelDirect != 1 && labelDirect != 3)) //模板本身是正的
            {
                // Directions other than 1 and 3 keep the label upright: label width times the
                // horizontal scale becomes the drawing width (kept in printMaxHeight) and is
                // capped at the printer line width. For example, with 48 bytes per line the cap is
                // 384 dots, and a 300-pixel width at scale 1.5 gives 450, which is cut to 384.
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);

                if (printMaxHeight > printerMaxWidth)//超出
                    printMaxHeight = printerMaxWidth;
            } else //模板本身是旋转成横着的
            {
                // For directions 1 and 3 the scales swap axes, and it is the label height that is
                // capped, because the quarter turn makes that side run across the print head.
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);

                if (printHeight > printerMaxWidth)//超出
                    printHeight = printerMaxWidth;
            }

            // One filter is shared by the label canvas, the non-text block canvases and the final
            // print canvas: it clears no flags and adds anti-aliasing and bitmap filtering.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG


                    | Paint.FILTER_BITMAP_FLAG


            ); //去锯齿并设置图片过滤


            Bitmap labelBitmap;//整套模板图
            // A background is stretched to the scaled drawing size; without one, a blank ARGB
            // bitmap of the same size is used.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printMaxHeight,
                        printHeight, true);//背景图缩放至绘图大小
            } else
                labelBitmap = Bitmap.createBitmap(printMaxHeight, printHeight, Bitmap.Config.ARGB_8888);

            Matrix labelMatrix = new Matrix();
            // Rotating by labelDirect × 90 about the centre through createBitmap yields a new
            // bitmap whose bounds follow the rotation. For direction 1, a 384 × 200 drawing
            // becomes 200 wide and 384 tall, and later block corners are mapped into that rotated
            // space.
            labelMatrix.setRotate(labelDirect * 90, labelBitmap.getWidth() / 2,
                    labelBitmap.getHeight() / 2);//旋转角度 与旋转中心

            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);

            // drawColor uses source-over blending, so painting TRANSPARENT leaves the background
            // pixels as they are. Without a background, the canvas is filled white so empty areas
            // threshold to zero bits.
            if (labelParam.getBackground() != null) {
                labelCanvas.drawColor(Color.TRANSPARENT);
            } else {
                labelCanvas.drawColor(Color.WHITE);
            }

            labelCanvas.setDrawFilter(pfdFilter); // 去锯齿并设置图片过滤

            // Blocks are pasted in list order, so a later block covers any earlier one it overlaps
            // on the label canvas.
            for (int blockIndex = 0; blockIndex < labelParam.getBlockParamList().size(); blockIndex++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(blockIndex);
                Paint mPaint = blockParam.getPaint();
                // Normalises any rotation into the range 0 to 360, so -90 becomes 270 and 450
                // becomes 90.
                float degree = ((blockParam.getRotation() % 360) + 360) % 360;//块的旋转角度

                float width = blockParam.getWidth();//获取模板里面器件原本的宽和高（像素）
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();//获取模板里面器件原本的坐标（像素）
                float top = blockParam.getTop();
                Bitmap temp_print_bitmap;

                //判断块类型和内容
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//如果是文本，特殊处理
                    // For text, the width grows to the widest non-null line measured with the
                    // block's own paint, so long lines are not cut off. A null list skips the
                    // block entirely.
                    String[] tempStringList = blockParam.getBlockTextParamList();

                    if (tempStringList == null) continue;

                    for (String tempText : tempStringList) {
                        if (tempText == null) continue;
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width) {
                            width = tempWidth;
                        }
                    }
                }


                //先算模板上的宽高坐标
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled sizes are kept because the block canvas is scaled up by the same
                // factors, so all text, line and image geometry is drawn in template units.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;

                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                //按缩放比例换算后的坐标
                int blockLeft1 = 0;
                int blockTop1 = 0;

                //根据放缩比例，计算补偿比例后的块宽高和坐标(先不考虑偏移)
                if ((labelDirect != 1 && labelDirect != 3)) //模板本身是正的
                {
                    // Positions use the same axis swap as the label size, so they land in the
                    // unrotated drawing space that getNewBlockRect clips against.
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                } else //模板本身是旋转成横着的
                {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                }

                // When label and block rotation together add up to a quarter or three-quarter
                // turn, the block bitmap's axes run across the other output axis, so width takes
                // the vertical scale. For example, labelDirect 1 with degree 0 totals 90 and
                // swaps, while labelDirect 1 with degree 90 totals 180 and does not.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {//（竖着放大）或（横着缩放）
                    //按缩放比例换算后的宽高
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else//（横着放大）或（竖着缩放）
                {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // A block whose scaled width or height is zero or below is skipped without being
                // drawn.
                if (blockWidth > 0 && blockHeight > 0) {
                    //每个元素会有单独的图片
                    temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp_print_bitmap);
                    canvas.drawColor(Color.TRANSPARENT);//初始状态透明背景
                    if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {//（竖着放大）或（横着缩放）
                        // Scaling the canvas by the same factors used for blockWidth and
                        // blockHeight makes a drawing done in template units fill the scaled
                        // bitmap exactly.
                        canvas.scale(verticalScale, horizontalScale);//竖直方向时横纵比例互换
                    } else {
                        canvas.scale(horizontalScale, verticalScale);
                    }

                    //文本和图片可能会发生放大等情况。
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)//非文本块
                        canvas.setDrawFilter(pfdFilter);// 去锯齿并设置图片过滤

                    /*
                     * 根据参数配置绘制文本块
                     */
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//如果是文本，特殊处理
                        try {
                            if (blockParam.getBlockTextParamList() == null) continue;//如果这个块元素是文本但没有内容，跳过

                            mPaint.setAntiAlias(false);//关闭抗锯齿
                            mPaint.setDither(false);//关闭抖动

                            // 获取字体初始高度，然后初始矩形
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            // ascent is negative, so descent − ascent + leading gives a positive
                            // line height. The number of lines is the initial height divided by
                            // that, kept between 1 and the number of strings; for example, height
                            // 60 over line height 20 gives 3, reduced to 2 when only two strings
                            // exist.
                            int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading)); // 计算行数
                            if (totalLine < 1)
                                totalLine = 1;
                            if (totalLine > blockParam.getBlockTextParamList().length) {
                                totalLine = blockParam.getBlockTextParamList().length;
                            }

                            //计算文本初始高度，然后初始矩形
                            android.graphics.Rect targetRect = new android.graphics.Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);

                            // 基线偏移量(初始大小)
                            float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;

                            // Because margin is the slot height minus the baseline, baseline +
                            // margin equals one slot, so each following line moves down exactly
                            // one slot (30 in the example above).
                            float margin = targetRect.height() - baseline

                                    ;//计算行间距(初始大小)
                            float contentLeft = 0;//文本锚点距离块框的x位移
                            float contentTop = baseline;//文本锚点距离块框的y位移

                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];

                                // A null line is skipped without advancing contentTop, so the next
                                // string takes over its slot.
                                if (tempText != null) {
                                    // The anchor x is the left edge, the middle or the right edge
                                    // of the unscaled block. Paint.drawText places the text around
                                    // that x according to the paint's own alignment setting.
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

                                    contentTop += baseline + margin;//下一行的y坐标 y坐标向下增长
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }

                    /*
                    *
                    *根据参数配置绘制线、线框块
                     */
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();//线、线框的画笔
                            linePaint.setStrokeWidth(blockParam.getLineWidth());//线宽
                            linePaint.setAntiAlias(true);
                            linePaint.setStyle(Paint.Style.STROKE);//仅线框

                            // A stroke is centred on its path, so shifting by half the line width
                            // keeps it inside the bitmap. With width 4 the offset is 2, and a top
                            // edge at y = 2 covers rows 0 to 4.
                            float offsetLength = blockParam.getLineWidth() / 2.0F;

                            //绘制线和线框要微调坐标，避免贴边被裁切
                            float contentLeft = 0;
                            float contentTop = 0 + offsetLength;

                            Path mPath = new Path();//绘制组装路径

                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {

                                // The right edge is drawn at width − offset and the bottom at
                                // height − offset, since contentTop already holds one offset. For
                                // a 100 × 50 box with line width 4, this gives x = 98 and y = 48,
                                // using the template-unit width.
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);

                                mPath.moveTo(contentLeft, contentTop);
                                mPath.lineTo(point_x, contentTop);//横
                                mPath.lineTo(point_x, point_y);//纵
                                mPath.lineTo(contentLeft + offsetLength, point_y);//横
                                mPath.lineTo(contentLeft + offsetLength, contentTop);//纵
                            } else {
                                mPath.moveTo(contentLeft, contentTop);
                                //直线真实坐标位移
                                mPath.lineTo(blockInitialWidth + contentLeft, contentTop);
                            }
                            canvas.drawPath(mPath, linePaint);
                        } catch (Exception ex) {
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }

                    /*
                     * 根据参数配置绘制图片块
                     */
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        //图片的画笔
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);
                        imgPaint.setStyle(Paint.Style.FILL);

                        boolean drawImageSuccess = false;
                        if (blockParam.getBitmap() == null) continue;//图片为空，跳过

                        // Drawing from a copy lets the finally block recycle it without touching
                        // the block's own bitmap. A null source or a failed copy skips the block.
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null) continue;
                        try {
                            Matrix matrix = new Matrix();
                            // The image is shrunk by its scale multiple and then shifted so it
                            // sits centred in the block. For a 200-wide block, a 300-wide image
                            // with multiple 2 is drawn 150 wide and shifted 25 right.
                            matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());

                            //记录图片按比例放大或缩小后，偏移多少才回到中间
                            float bitmapMoveX = (blockInitialWidth - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2.0F;//新图放在画布中心时在X轴的平移量
                            float bitmapMoveY = (blockInitialHeight - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2.0F;//新图放在画布中心时在Y轴的平移量

                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);//根据新图的大小，自动将“新图、画布”居中
                            canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);

                            drawImageSuccess = true;

                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        } finally {
                            if (!show_Img.isRecycled())
                                show_Img.recycle();
                        }

                        // A block whose image drawing threw is not pasted onto the label.
                        if (!drawImageSuccess) continue;

                    }

                    Matrix m1 = new Matrix();//对绘制到画布的Blcok进行旋转，设置立即反转角度
                    // Rotation goes through createBitmap, so the bitmap takes the rotated bounds;
                    // a 100 × 50 block turned 90 degrees becomes 50 × 100.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);//旋转角度 与旋转中心
                    //获取画布旋转，自动将图片旋转到正确的位置，并矩形缩放。
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                    // The block rectangle uses its scaled position and its rotated size. Its
                    // overlap with the drawing area is empty when the block lies wholly outside,
                    // or when either rectangle is empty.
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, printMaxHeight, printHeight), new Rect(blockLeft1, blockTop1, (temp_print_bitmap.getWidth() + blockLeft1), (temp_print_bitmap.getHeight() + blockTop1)));//计算块与模板的相交区域
                    if (newBlockRect.isEmpty()) {
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled())
                            temp_print_bitmap.recycle();
                        continue;
                    }

                    // Crops the rotated block to its visible part. A block starting at blockLeft1
                    // = −10 gets an intersection left of 0, so the crop begins 10 pixels into the
                    // block.
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft1, newBlockRect.top - blockTop1, newBlockRect.width(), newBlockRect.height(), null, true);
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled())
                        temp_print_bitmap.recycle();

                    Matrix m2 = new Matrix();//对绘制到画布的Blcok进行旋转
                    // The clipped block is given the same quarter turns as the label bitmap, so it
                    // matches the already rotated canvas it is pasted onto.
                    m2.setRotate(labelDirect * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);//旋转角度 与旋转中心


                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(),
                            m2, true);//获取画布旋转后的图像，才是最终显示的图像样子

                    //计算每个打印点左上在模板中的坐标
                    //顺时针
                    int[] xy1 = new int[2];
                    xy1[0] = blockLeft1 < 0 ? 0 : blockLeft1;
                    xy1[1] = blockTop1 < 0 ? 0 : blockTop1;

                    int[] xy2 = new int[2];
                    xy2[0] = (blockTop1 < 0 ? 0 : blockTop1);
                    xy2[1] = printMaxHeight - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width();

                    int[] xy3 = new int[2];
                    xy3[0] = printMaxHeight - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width();
                    xy3[1] = printHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height();


                    int[] xy4 = new int[2];
                    xy4[0] = printHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height();
                    xy4[1] = (blockLeft1 < 0 ? 0 : blockLeft1);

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

                    // Negative results from the subtractions are clamped to the label's edge.
                    if (point.x < 0) point.x = 0;
                    if (point.y < 0) point.y = 0;

                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);

                    if (!print_bitmap.isRecycled())
                        print_bitmap.recycle();
                }
            }

            //计算打印整套图片
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter); // 去锯齿并设置图片过滤

            // Centres the label on the print line; a 300-wide label on 384 dots gets a left margin
            // of 42. A wider label is clamped to 0, so only its first 384 columns fit on the
            // bitmap.
            int printHoleLeft = (printerMaxWidth - labelBitmap.getWidth()) / 2;

            if (printHoleLeft < 0)
                printHoleLeft = 0;
            printCanvas.drawBitmap(labelBitmap, printHoleLeft, 0, null);
            if (labelBitmap != null && !labelBitmap.isRecycled())
                labelBitmap.recycle();

            imgList.add(printLabelBitmap);
            //计算每个分图的打印宽高
            printMaxWidth = printerMaxWidth;
            if (labelDirect != 1 && labelDirect != 3) {
                printMaxHeight = printHeight;//已经算过，不用重复算
            }

            // imgList holds only the single print bitmap built above, so this loop runs once.
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                ixvodorPrinterManager.getInstance().saveDebugImage(image);

                int tempImageWidth = printMaxWidth;

                // The print bitmap is created exactly printerMaxWidth wide, so both branches yield
                // the print line width here.
                if (image.getWidth() > printMaxWidth)//原图放大后超出打印头大小
                    tempImageWidth = printMaxWidth;

                else
                    tempImageWidth = image.getWidth();

                int tempImageHeight = image.getHeight();
                if (image.getHeight() > printMaxHeight)//超出最大打印高度
                    tempImageHeight = printMaxHeight;
                else
                    tempImageHeight = image.getHeight();

                // Bytes per row are rounded up: 384 dots give 48 bytes, and 20 dots give 3.
                int maxSendWidth = 8;
                int currLineByte = tempImageWidth / maxSendWidth;
                if (((tempImageWidth % maxSendWidth) > 0)) {//不足8位的部分补一个字节
                    currLineByte += 1;
                }
                // Rows per chunk keep each raw chunk within 4096 bytes. At 48 bytes per row that
                // is 85 rows (4080 bytes), so a 200-row image gives 2 full chunks plus a third
                // chunk for the remaining 30 rows.
                int maxSendHeight = 4096 / currLineByte;

                //定义打印块个数
                int currPrintBlocks = tempImageHeight / maxSendHeight;
                if ((tempImageHeight % maxSendHeight) > 0) {//剩余不足一块的行也算一块
                    currPrintBlocks += 1;
                }
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == (currPrintBlocks - 1))//最后一块数据
                    {
                        // The last chunk takes whatever rows the full chunks left over.
                        currSendHeight = tempImageHeight - ((currSendNum) * maxSendHeight);
                    }
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, (currSendNum * maxSendHeight), tempImageWidth, currSendHeight);

                    int blockLeft = 0;
                    // Chunks always start at column 0, and their top is the first image row they
                    // cover.
                    int blockTop = currSendNum * maxSendHeight;
                    byte saveByte;
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];

                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    StringBuilder tempIntStr = new StringBuilder();
                    int blackWhiteIntValue = 128;

                    for (int _h = 0; _h < currSendHeight; _h++) {
                        tempIntStr = new StringBuilder();
                        for (int _w = 0; _w < tempImageWidth; _w++) {
                            int pixelsIndex = _h * tempImageWidth + _w;
                            if (pixelsIndex > pixels.length) break;
                            int tempPixel = pixels[pixelsIndex];
                            // Arithmetic shifting makes modA negative for high alpha, but shifting
                            // it back left restores the same top byte. Each colour channel is
                            // thresholded at 128 to 0 or 255. Only a result of fully opaque white
                            // (−1) or fully zero gives a 0 bit. For example, 0xFF808080 turns
                            // white and gives 0, 0xFF7F7F7F turns black and gives 1, and
                            // semi-transparent white such as 0x80FFFFFF also gives 1.
                            int modA = (tempPixel & 0xff000000) >> 24;
                            int modR = (tempPixel & 0x00ff0000) >> 16;
                            int modG = (tempPixel & 0x0000ff00) >> 8;
                            int modB = tempPixel & 0x000000ff;
                            modR = modR >= blackWhiteIntValue ? 255 : 0;
                            modB = modB >= blackWhiteIntValue ? 255 : 0;
                            modG = modG >= blackWhiteIntValue ? 255 : 0;
                            tempPixel = (modA << 24) | (modR << 16) | (modG << 8) | modB;
                            //透明和白色为0，其余为1
                            if ((tempPixel != 0) && (tempPixel != -1))//搜索黑点,计算黑点所在位置,计算块内字节数位置
                                tempIntStr.append("1");
                            else
                                tempIntStr.append("0");
                            // At the last column, a partly filled byte is padded with zero bits on
                            // its low end, so row data never runs into the next row.
                            if (_w == tempImageWidth - 1) {//_w从0开始补齐8位

                                if (tempIntStr.length() < 8)//补齐8位

                                {

                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");//补位
                                    }

                                }

                            }
                            if (tempIntStr.length() == 8)//转数据

                            {
                                // The leftmost dot becomes the highest bit of the byte, so
                                // "10000000" parses to 128. The row offset currLineByte × _h
                                // places each row at its own stride.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);

                                // The byte index in the row is _w / 8 at the columns where a byte
                                // completes; e.g. _w = 15 gives 1, and a 20-dot row padded at
                                // _w = 19 gives 2.
                                int byteArrayNum = _w / 8 + currLineByte * _h;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);

                                //相邻两个字节交换顺序
                                if ((byteArrayNum + 1) % 2 == 0)//前后交换
                                {
                                    saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }

                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    // Each chunk's raw buffer of currLineByte × currSendHeight bytes is compressed
                    // with LZO1X and stored alongside its width, row count, left 0 and top row.
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);

                    getBackBlockParam.setByteArray(compressOut);
                    printGetBack.add(getBackBlockParam);
                    if (tempImage != null && !tempImage.isRecycled())
                        tempImage.recycle();
                }

                if (image != null && !image.isRecycled())
                    image.recycle();

            }
            //释放图片占用的内存空间

            if (imgList != null)
                imgList.clear();

            // The caller's background bitmap is recycled after use and cleared from the label
            // parameters.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }

            if (printLabelBitmap != null && !printLabelBitmap.isRecycled())
                printLabelBitmap.recycle();

            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }

    }

    /**
     * 获取块在模板中的区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // A new Rect starts as (0, 0, 0, 0). When either input is empty, or when setIntersect
        // finds no overlap (in which case it leaves the rectangle unchanged), the caller receives
        // that empty rectangle and skips the block.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (!labelRect.isEmpty() && !blockRect.isEmpty()) {
                newRect.setIntersect(labelRect, blockRect);
                return newRect;
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }


}
