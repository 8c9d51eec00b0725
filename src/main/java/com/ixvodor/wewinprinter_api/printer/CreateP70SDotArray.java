/*
 * Turns a label description into LZO-compressed raster bands for a printer with a fixed dot width.
 * Each block (text, line, rectangle frame or image) is drawn on its own transparent bitmap at its
 * scaled size and rotated by its own angle. It is then clipped to the label area, rotated again by
 * the label direction and darkened onto one shared canvas as wide as the printer line. That canvas
 * is cut into horizontal bands of 600 or 400 rows. Each band is thresholded to one bit per pixel,
 * packed into bytes, compressed and returned in a list. One shared instance comes from a
 * double-checked lazy getter, and the main method also writes the static verticalScale field, so
 * overlapping calls share that value.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;

import java.util.ArrayList;

import org.minilzo.common.LZOUtil;

/**
 * P70S 点阵处理类
 */
public class CreateP70SDotArray {
    /**
     * Volatile, so a thread that reads a non-null value in the unlocked check of getInstance sees
     * a fully constructed object.
     */
    private static volatile CreateP70SDotArray instance = null;

    /**
     * The outer null check avoids locking once the instance exists. The inner check, under the
     * class lock, stops two threads that both saw null from each building an instance.
     */
    public static CreateP70SDotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP70SDotArray.class) {
                if (instance == null) {
                    instance = new CreateP70SDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Overwritten with the argument at the start of every generation. Inside that method the
     * parameter of the same name shadows this field, so the method body computes with the
     * argument.
     */
    public static float verticalScale = 1;//纵向放大倍数

    /**
     * 生成打印点阵
     *
     * @param horizontalScale   横向放大倍数
     * @param verticalScale     纵向放大倍数
     * @param printerOneLineBytes 打印机一行几个字节
     * @return 点阵对象
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP70S(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight,
     int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        // Any exception during generation is caught at the end, logged and turned into a null
        // result, so callers must handle null as well as a list.
        try {
            this.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            // The canvas always spans the full printer line in dots, whatever the label width; for
            // example, 54 bytes per line give 432 dots.
            int printerDot =  printerOneLineBytes*8;
            int printLabelWidh = 0;
            int printLabelHeight = 0;
            int xStart = 0;
            //横放竖放时高宽对调进行设置
            if (labelDirect == 1 || labelDirect == 3) {
                // Directions 1 and 3 turn the label a quarter, so its height becomes the printed
                // width. For example, a 300x200 label with horizontal scale 2 and vertical scale 1
                // gives a printed width of 400 and a height of 300.
                printLabelWidh = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                printLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
            } else {
                printLabelWidh = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
            }
            // Left margin that centres the label on the printer line; for example, 432 dots and a
            // 400-dot label give 16. When the label is as wide as the line or wider, it stays 0
            // and nothing is shifted.
            if(printerDot>printLabelWidh) {
                xStart=(printerDot-printLabelWidh) / 2;
            }
            // The minimums start at the largest possible values and the maximums at 0, so the
            // first placed block sets both. They then grow into the bounding box of everything
            // drawn.
            int minX = printerDot; //最小值
            int minY = printLabelHeight;
            int maxX = 0;
            int maxY = 0;
            // One filter object, shared by the background canvas and the canvases of non-text
            // blocks, that turns on antialiasing and bitmap filtering for draws through them.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap mAllBitmap = null;

            //设置模板背景、若无则白底
            if (labelParam.getBackground() != null) {
                // The background is stretched to the whole printer width and the scaled label
                // height, so it also covers the margins outside xStart.
                mAllBitmap = Bitmap.createScaledBitmap(
                        labelParam.getBackground(), printerDot, printLabelHeight, true);
            } else {
                mAllBitmap = Bitmap.createBitmap(
                        printerDot, printLabelHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas mBackCanvas = new Canvas(mAllBitmap);
            // A white fill is used only when there is no background image, so empty areas later
            // read as white and become 0 bits.
            if (labelParam.getBackground() == null) {
                mBackCanvas.drawColor(Color.WHITE);
            } else {
                mBackCanvas.drawColor(Color.TRANSPARENT);
            }
            mBackCanvas.setDrawFilter(pfdFilter);

            //横放竖放时按纵横倍数计算标签区域
            int printWidth = 0;
            int printHeight = 0;
            // Label area in the label's own unrotated frame, with the scales swapped for
            // directions 1 and 3 to mirror the printed size above. Each block is clipped against
            // this rectangle.
            if (labelDirect == 1 || labelDirect == 3) {
                printWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
            } else {
                printWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
            }

            ixvodorPrinterBlockParamHelper blockParam = null;
            Paint mPaint = null;

            int blockWidth = 0;
            int blockHeight = 0;
            int blockInitialWidth = 0;
            //没有旋转前的高度（填充背景使用）
            int blockInitialHeight = 0;
            int blockLeft = 0;
            int blockTop = 0;

            float degree = 0;
            float width = 0;
            float height = 0;
            float left = 0;
            float top = 0;

            int blockLeft1 = 0;
            int blockTop1 = 0;

            Bitmap temp_print_bitmap = null;
            Bitmap print_bitmap = null;

            //开始循环打印
            for (int blockIndex = 0; blockIndex < labelParam.getBlockParamList().size(); blockIndex++) {
                // Blocks are composed in list order; because of the DARKEN mode used later, a
                // later block never lightens pixels an earlier one has inked.
                blockParam = labelParam.getBlockParamList().get(blockIndex);
                //获取画笔、对象宽、高、位置等属性
                mPaint = blockParam.getPaint();

                // Normalises any rotation, negative or above a full turn, into 0 up to 360; for
                // example, -90 becomes 270 and 450 becomes 90.
                degree = ((blockParam.getRotation() % 360) + 360) % 360;
                width = blockParam.getWidth();
                height = blockParam.getHeight();
                left = blockParam.getLeft();
                top = blockParam.getTop();

                //计算多行文字的宽度
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // A text block's width is widened to its widest line as measured with the
                    // block's own paint, so long lines are not cut off. A null line array skips
                    // the block entirely.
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

                blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled size is kept for laying out content inside the canvas, because the
                // canvas itself is scaled later. The scaled width and height only size the bitmap.
                blockInitialWidth = blockWidth;
                //没有旋转前的高度（填充背景使用）
                blockInitialHeight = blockHeight;
                blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                //判断横向打印还是纵向打印
                if (labelDirect == 1 || labelDirect == 3) {
                    // The position is scaled with the axes swapped in directions 1 and 3, matching
                    // how printWidth and printHeight were computed.
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft1 = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop1 = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                //直接通过旋转角度判断宽高
                if ((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270) {
                    // The sum of block angle and label direction decides which scale goes to which
                    // side. For example, degree 0 with direction 1 gives 90, so the width takes
                    // the vertical scale. Degree 90 with direction 1 gives 180, which goes back to
                    // the horizontal scale.
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);

                }
                //判断宽高
                if (blockWidth <= 0 || blockHeight <= 0) {
                    // A block whose scaled width or height rounds to zero or below is skipped,
                    // since Bitmap.createBitmap rejects such sizes.
                    continue;
                }
                //创建画布
                temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                // Each block gets its own transparent bitmap. Content is drawn in unscaled units
                // and canvas.scale maps it onto the scaled bitmap.
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);

                //矩阵根据画布长宽倍数整体放大
                //横向打印就要转换长宽倍数，竖向打印则不需要
                if ((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270) {
                    // Uses the same axis pairing as the size calculation, so unscaled content
                    // exactly fills the scaled bitmap.
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }

                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text is left out of the antialias filter, and its paint has antialias and
                    // dither switched off below, so glyph edges stay hard before the 1-bit
                    // threshold.
                    canvas.setDrawFilter(pfdFilter);
                }

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        String tempText = "";
                        // The line count is the block height divided by one font line height,
                        // rounded, then held between 1 and the number of stored lines. For
                        // example, a height of 60 with a line height of 19 gives round(3.16) = 3
                        // lines.
                        int totalLine = 0;
                        //消除抗锯齿
                        mPaint.setAntiAlias(false);
                        //关闭防抖动
                        mPaint.setDither(false);
                        //精准计算基线
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        //计算行数
                        totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                        //至少打印一行
                        if (totalLine < 1) {
                            totalLine = 1;
                        }
                        //行数大于模板设置的文字行数则只打印设置的行数
                        if (totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }
                        //设置矩形（矩形区域左上角的x、y坐标和矩形区域右下角的x、y坐标，而不是宽和高）
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        //(rect.bottom + rect.top - fontMetrics.ascent - fontMetrics.descent) / 2 = baseline
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;
                        //矩形高度减去基线到矩形下部（descent）的长度，得到基线到下一行矩形顶部（top）的长度
                        float margin = targetRect.height() - baseline;
                        //文本起始坐标
                        float tempTextX = 0;
                        // Each line gets a slot of height blockInitialHeight / totalLine. The
                        // baseline centres the font's top-to-bottom box in the first slot, and
                        // baseline + margin equals the slot height. For example, a slot of 20 with
                        // baseline 15 gives margin 5, so each line moves down 20.
                        float tempTextY = baseline;

                        // A null entry is skipped without advancing Y, so the next non-null line
                        // takes its slot.
                        for (int x = 0; x < totalLine; x++) {
                            //设置文本
                            tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText != null) {
                                //根据对齐方式重新设置文本起始位置
                                switch (blockParam.getPaintTextAlign()) {
                                    // Right and centre alignment move the anchor to the right edge
                                    // or the middle of the unscaled width. For any other alignment
                                    // tempTextX stays 0, the left edge.
                                    case RIGHT:
                                        tempTextX = blockInitialWidth;
                                        break;
                                    case CENTER:
                                        tempTextX = blockInitialWidth / 2;
                                        break;
                                    default:
                                        break;
                                }
                                //绘制文本
                                canvas.drawText(tempText, tempTextX, tempTextY, mPaint);
                                //文字y坐标下移
                                tempTextY = tempTextY + baseline + margin;
                            }
                        }
                    } catch (Exception ex) {
                        // A text drawing failure is only logged; the block still goes on to
                        // rotation and placement with whatever was drawn.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                // Matches every view type whose name ends in "line", which includes rectangle_line
                // as well as plain lines.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        //线宽一半的偏移，使线条完整落在画布内
                        float offsetLength  = blockParam.getLineWidth() / 2f;
                        float contentLeft = 0;
                        float contentTop = offsetLength;

                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // The frame corners run from (0, half) to (width - half, height - 2 *
                            // half) in unscaled units. For example, width 100, height 50 and line
                            // width 4 give a right edge at x 98 and a bottom at y 48, with the
                            // left side at x 2.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2f);

                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            // A plain line is one horizontal segment at half the stroke width,
                            // running from x 0 to blockWidth.
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(blockWidth + contentLeft, contentTop);
                        }

                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }

                // The image paint is set to fill with antialiasing. A missing source bitmap or a
                // failed copy skips the block.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    mPaint.setStrokeWidth(1);
                    mPaint.setAntiAlias(true);
                    mPaint.setStyle(Paint.Style.FILL);
                    if (blockParam.getBitmap() == null) {
                        continue;
                    }
                    // Draws from a mutable ARGB copy, so the block's own bitmap is not drawn on.
                    // The copy is recycled in finally whether or not drawing succeeds.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) {
                        continue;
                    }
                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is shrunk by getImageScaleMultiple and centred in the unscaled
                        // block. For example, a 200x100 image with multiple 2 in a 120x60 block is
                        // drawn at 100x50 with offset (10, 5).
                        matrix.postScale(
                                1 / blockParam.getImageScaleMultiple(),
                                1 / blockParam.getImageScaleMultiple());
                        float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2;
                        float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, mPaint);
                        //恢复矩阵原值
                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception e) {
                        drawImageSuccess = false;
                        System.out.println("重写图像至图片异常，原因：" + e.toString());
                    } finally {
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                    }
                    // A block whose image failed to draw is dropped before any placement.
                    if (!drawImageSuccess) {
                        continue;
                    }
                }

                Matrix m1 = new Matrix();
                // Rotates about the centre with filtering. Bitmap.createBitmap with a matrix sizes
                // the result to the rotated bounds, so 90 or 270 degrees swap width and height.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);//在中心旋转
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0,
                        temp_print_bitmap.getWidth(),
                        temp_print_bitmap.getHeight(), m1, true);

                //计算块在标签内的区域
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, printWidth, printHeight),
                        new Rect(blockLeft1, blockTop1, temp_print_bitmap.getWidth() + blockLeft1, temp_print_bitmap.getHeight() + blockTop1));

                //判空
                if (newBlockRect.isEmpty()) {
                    // A block lying wholly outside the label gives an empty intersection; its
                    // bitmap is freed and nothing is drawn.
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    continue;
                }
                //裁剪
                print_bitmap = Bitmap.createBitmap(temp_print_bitmap,
                        newBlockRect.left - blockLeft1,
                        newBlockRect.top - blockTop1,
                        newBlockRect.width(),
                        newBlockRect.height(),
                        null, true);
                //回收旋转前的图像
                if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    // The crop offsets are the intersection minus the block origin. For example, a
                    // block top of -5 against a label top of 0 starts the crop 5 rows into the
                    // rotated bitmap. The uncropped bitmap is freed once the crop exists.
                    temp_print_bitmap.recycle();
                }
                //旋转   将截取后的块图片转为标签实际打印方向
                Matrix m2 = new Matrix();
                // The second rotation turns the clipped piece by 90 degrees per direction step
                // into printing orientation, so directions 1 and 3 swap its sides.
                m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);//在中心旋转
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                //需要绘制在画布的坐标点
                int[] xy1 = new int[]{(blockLeft1 < 0 ? 0 : blockLeft1) + xStart, (blockTop1 < 0 ? 0 : blockTop1)};
                int[] xy2 = new int[]{(blockTop1 < 0 ? 0 : blockTop1) + xStart, printWidth - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width()};
                int[] xy3 = new int[]{printWidth - (blockLeft1 < 0 ? 0 : blockLeft1) - newBlockRect.width() + xStart, printHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height()};
                int[] xy4 = new int[]{printHeight - (blockTop1 < 0 ? 0 : blockTop1) - newBlockRect.height() + xStart, (blockLeft1 < 0 ? 0 : blockLeft1)};

                String pointString = "";
                int drawLeft = 0;
                int drawTop = 0;
                switch (labelDirect) {
                    case 1: //竖放（左边向下）
                        pointString = xy4[0] + "_" + xy4[1];
                        break;
                    case 2: //倒放
                        pointString = xy3[0] + "_" + xy3[1];
                        break;
                    case 3: //横放（右边向下）
                        pointString = xy2[0] + "_" + xy2[1];
                        break;
                    default: //横放
                        pointString = xy1[0] + "_" + xy1[1];
                        break;
                }
                // The chosen pair goes through an "x_y" string and is parsed back; both
                // coordinates are then clamped to at least 0.
                drawLeft = Integer.parseInt(pointString.split("_", 2)[0]);
                drawLeft = drawLeft < 0 ? 0 : drawLeft;
                drawTop = Integer.parseInt(pointString.split("_", 2)[1]);
                drawTop = drawTop < 0 ? 0 : drawTop;
                //块宽高
                int drawWidth = print_bitmap.getWidth();
                int drawHeight = print_bitmap.getHeight();

                //计算打印内容的实际矩形区域
                //计算打印内容矩形区域宽
                if (maxX < drawLeft + drawWidth) {
                    maxX = drawLeft + drawWidth;
                }
                //计算打印内容矩形区域高
                if (maxY < drawTop + drawHeight) {
                    maxY = drawTop + drawHeight;
                }
                //计算矩形区域的左上角
                if (minX > drawLeft) {
                    minX = drawLeft;
                }
                if (minY > drawTop) {
                    minY = drawTop;
                }

                // DARKEN keeps the darker of the existing and incoming pixel per channel, so white
                // or transparent parts of a block never erase ink already on the canvas. The mode
                // is set on the block's own paint object and stays on it.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                mBackCanvas.drawBitmap(print_bitmap, drawLeft, drawTop, mPaint);
                //回收截取、旋转后的图像
                if (print_bitmap != null && !print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                }
            }
            //调试：保存标签图
            ixvodorPrinterManager.getInstance().saveDebugImage(mAllBitmap);
            //将最小值对齐（16的倍数）
            minX = minX / 16 * 16;
            //保证最大值对齐（16的倍数）
            maxX = (maxX + 15) / 16 * 16;
            //计算有多少个块
            int backBitmapWidth = mAllBitmap.getWidth();
            // minX and maxX have just been widened to multiples of 16 because the converter packs
            // 16 columns at a time; for example, 37..203 becomes 32..208.
            int backBitmapHeight = mAllBitmap.getHeight();
            //块高
            int blockHeightLimit = 600;
            // The band height is 600 rows for an 864-dot-wide canvas and 400 otherwise. The band
            // count rounds up; for example, a height of 1000 with 400-row bands gives bands of
            // 400, 400 and 200.
            if(backBitmapWidth==864) {
                blockHeightLimit = 600;
            } else {
                blockHeightLimit = 400;
            }

            int maxBlockNum = backBitmapHeight / blockHeightLimit;
            if (backBitmapHeight % blockHeightLimit > 0) {
                maxBlockNum = maxBlockNum + 1;
            }
            int startX = 0;
            int startY = 0;
            // One pixel buffer, sized for a full band, is reused for every band. The converter
            // reads only currentBlockHeight rows, so a shorter last band uses just its own rows.
            int[] pixels = new int[mAllBitmap.getWidth() * blockHeightLimit];
            for (int i = 0; i < maxBlockNum; i++) {
                byte[] bs = new byte[mAllBitmap.getWidth() / 8 * blockHeightLimit];
                //计算本次截取的高度，如果当前是最后一个分块则截取余量(最后一个分块的高度没有块高)
                int currentBlockHeight = (i == maxBlockNum - 1 && backBitmapHeight % blockHeightLimit > 0) ?
                        backBitmapHeight % blockHeightLimit : blockHeightLimit;

                // Each band is read from startY for its own height, and each packed row takes
                // width / 8 bytes before LZO compression.
                int endY = startY + currentBlockHeight;
                //截取本次应该处理的像素
                //从坐标startX,startY 读取一块像素
                mAllBitmap.getPixels(pixels, 0, mAllBitmap.getWidth(), startX, startY,
                        mAllBitmap.getWidth(), currentBlockHeight);
                //将像素转为点阵字节
                byte[] partRasterData = pixelsToByteArray(pixels, currentBlockHeight,
                        mAllBitmap.getWidth(), mAllBitmap.getWidth() / 8, minX, maxX );
                //lzo压缩
                byte[] compressOut = LZOUtil.lzo1xCompress(partRasterData);
                //存储当前块数据
                ixvodorPrinterByteArrayHelper blockByte = new ixvodorPrinterByteArrayHelper();
                // Each entry records the full canvas width, the band's real height and its
                // compressed bytes; entries are appended from top to bottom.
                blockByte.setWidth(mAllBitmap.getWidth()); //当前块的宽
                blockByte.setHeight(currentBlockHeight); //当前块的高
                blockByte.setByteArray(compressOut); //打印数据
                //块加入数组，供外部调用打印
                printGetBack.add(blockByte);
                startY = endY;
            }
            //回收背景图
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                // The background is recycled and cleared on the label parameters, so that label
                // object no longer has its background after this call.
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            //回收最终打印的图像
            if (mAllBitmap != null && !mAllBitmap.isRecycled()) {
                mAllBitmap.recycle();
            }

            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            // Null signals failure; no partial list of bands is returned.
            return null;
        }
    }

    /**
     * 获取打印点阵数据
     *
     * @param pixels            当前块的像素
     * @param tempImageHeight   当前块的高度
     * @param tempImageWidth    图片的宽度
     * @param currLineByte      打印范围的字节数量
     * @param minX              处理区域的起始列
     * @param maxX              处理区域的结束列（不含）
     * @return 点阵字节
     */
    private byte[] pixelsToByteArray(int[] pixels, int tempImageHeight, int tempImageWidth, int currLineByte, int minX, int maxX) {
        // The column range is clamped to the image; bytes for columns outside minX..maxX stay
        // zero, which means blank.
        minX = minX < 0 ? 0 : minX;
        maxX = maxX > tempImageWidth ? tempImageWidth : maxX;
        //一个字节8个点，存储打印数据
        byte[] tempByte = new byte[currLineByte * tempImageHeight];
        // Each colour channel is thresholded at 128 to 0 or 255 while alpha is kept. A pixel is
        // blank only if the result is 0 (fully transparent black) or -1 (opaque white). For
        // example, opaque 0xFFC8C8C8 becomes white and blank, while a semi-transparent white still
        // gives a 1 bit.
        int threshold = 128;
        int byteArrayNum;
        StringBuilder tempIntStr = null;
        //i代表行
        for (int i = 0; i < tempImageHeight; i++) {
            tempIntStr = new StringBuilder();
            //k代表列
            for (int k = minX; k < maxX; k++) {
                int pixelsIndex = i * tempImageWidth + k;
                if (pixelsIndex > pixels.length) {
                    break;
                }
                int c = pixels[pixelsIndex];
                // The right shift sign-extends alpha when it is 0x80 or more, but shifting it back
                // left by 24 below restores the original top byte.
                int a = (c & 0xff000000) >> 24;
                int r = (c & 0x00ff0000) >> 16;
                int g = (c & 0x0000ff00) >> 8;
                int b = (c & 0x000000ff);
                if (r >= threshold) {
                    r = 255;
                } else {
                    r = 0;
                }
                if (b >= threshold) {
                    b = 255;
                } else {
                    b = 0;
                }
                if (g >= threshold) {
                    g = 255;
                } else {
                    g = 0;
                }
                c = a << 24 | r << 16 | g << 8 | b;

                //透明或白色记0，其余有像素记1
                if (c == 0 || c == -1) {
                    tempIntStr.append("0");
                } else {
                    tempIntStr.append("1");
                }
                //行末不足16位则补0
                if (k == tempImageWidth - 1 && tempIntStr.length() < 16) {
                    // Only when the row reaches the image's last column with fewer than 16 pending
                    // bits are zeros appended to complete the final group.
                    int offsetLength = 16 - tempIntStr.length();
                    for (int z = 0; z < offsetLength; z++) {
                        tempIntStr.append("0");
                    }
                }
                //每16位写入两个字节，前8位写入后一字节，后8位写入前一字节
                if (tempIntStr.length() == 16) {
                    // Bits are collected from left to right in groups of 16. For example, k = 15
                    // gives tempK = 16 and byte index 1 (plus the row offset), so the first eight
                    // bits go to byte 1 and the next eight to byte 0; k = 31 writes bytes 3 and 2.
                    String FristByteStr = tempIntStr.substring(0, 8);
                    String SecendByteStr = tempIntStr.substring(8, 16);
                    int tempK = (k + 7) / 8 * 8;
                    byteArrayNum = ((tempK + 1) / 8 - 1) + currLineByte * i;
                    int tempInt = Integer.parseInt(FristByteStr, 2);
                    tempByte[byteArrayNum] = (byte) (tempInt & 0xff);

                    tempInt = Integer.parseInt(SecendByteStr, 2);
                    tempByte[byteArrayNum - 1] = (byte) (tempInt & 0xff);

                    tempIntStr = new StringBuilder();
                }
            }
        }
        return tempByte;
    }

    /**
     * 截取块在标签纸内的区域（ 打印原理：如果块的某一部分超出了标签纸，截取超过的部分，在标签纸内的部分正常打印
     * <p>
     * 计算块Rect至标签Rect交集的实现原理如下（例如块超出标签上方）
     * ---[块Rect.top=-5]---
     * --[块Rect.bottom=50]--
     * -[标签Rect.top=0]----
     * --[标签Rect.bottom=300]
     * 不难得出，如果存在交集，则交集的top为块top与标签top中较大值，交集的bottom为块bottom与标签bottom中的较小值
     *
     * @param labelRect         标签Rect
     * @param blockRect         块Rect
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        //创建空的blockRect返回
        Rect newRect = new Rect(0, 0, 0, 0);
        // Rect.setIntersect leaves newRect untouched when the rectangles do not overlap, so an
        // empty 0,0,0,0 rectangle comes back for no overlap, for an empty input or on an
        // exception.
        try {
            //判空
            if (!labelRect.isEmpty() && !blockRect.isEmpty()) {
                newRect.setIntersect(labelRect, blockRect);
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
