/*
 * Turns a label description into compressed raster data for a printer whose row width is a fixed
 * number of bytes. Each block of the label (text lines, straight lines or rectangle frames,
 * images) is drawn into its own scaled bitmap. That bitmap is turned by the block's own rotation,
 * clipped to the label, turned again by the label direction and pasted onto a label bitmap turned
 * the same way. The finished label is widened to a full printer row, thresholded to one bit per
 * dot and cut into bands of at most 2048 raw bytes, each LZO-compressed into a block with its size
 * and top offset. Every call also writes the static vertical scale, and on success it recycles the
 * caller's background bitmap.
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
 * One shared instance is handed out by getInstance; apart from the static verticalScale, the class
 * keeps no state between calls.
 */
public class CreateP31DotArray {
    /**
     * Declared volatile so that a thread which sees a non-null value in the unlocked check of
     * getInstance also sees the fully constructed object.
     */
    private static volatile CreateP31DotArray instance = null;

    /**
     * Double-checked locking: the first null test skips the class lock once the instance exists,
     * and the second test inside the lock stops two threads that both passed the first test from
     * each creating an instance.
     */
    public static CreateP31DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP31DotArray.class) {
                if (instance == null) {
                    instance = new CreateP31DotArray();
                }
            }
        }

        return instance;
    }

    /**
     * Overwritten with the argument of every getDotArrayFromPixelsForP31 call, so it holds the
     * last scale used; inside that method the parameter of the same name shadows this field.
     */
    public static float verticalScale = 1.4187192f;//纵向缩放倍数

    //region 生成打印点阵Byte数组数据
    /**
     * 生成打印点阵byte数组数据
     *
     * @param labelParam    要打印内容参数
     * @param labelWidth    模板宽度
     * @param labelHeight   模板高度
     * @param labelDirect   模板方向
     * @param horizontalScale 横向缩放倍数
     * @param verticalScale 纵向缩放倍数
     * @param oneLineBytes  打印机一行数据长度，单位为字节
     * @return 打印块数据，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP31(ixvodorPrinterLabelParamHelper labelParam,
                                                                       int labelWidth,
                                                                       int labelHeight,
                                                                       int labelDirect,
                                                                       float horizontalScale,
                                                                       float verticalScale,
                                                                       int oneLineBytes
                                                                       ) {
        // Works in two stages: first every block is composed onto labelBitmap, which is turned by
        // labelDirect quarter turns, then the finished label is packed into bit rows.
        Bitmap labelBitmap = null;
        // label图片
        Bitmap printLabelBitmap = null;

        try {
            // Stores the scale in the shared static field before any drawing; everything below
            // reads the parameter.
            CreateP31DotArray.verticalScale = verticalScale;
            // 获取打印数据
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();
            int printMaxWidth;// 真正实现打印width长度
            // Dots in one printer row, eight per byte; for example 48 bytes give 384 dots.
            int printerMaxWidth = oneLineBytes * 8; // 打印机一行最大点数
            int printHeight = 0;// 真正实现打印height长度
            // Directions 1 and 3 are quarter turns, so the label's height ends up along the
            // printer row: the height, not the width, is capped at the row width, and each side
            // takes the scale of the printer axis it will lie on. With 48 bytes per row and a
            // scaled height of 400, printHeight becomes 384.
            if(labelDirect == 1 ||labelDirect == 3){
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat((labelWidth * verticalScale));// 真正实现打印width长度
                printHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight* horizontalScale);// 真正实现打印height长度

                if (printHeight > printerMaxWidth)// 判断没有大于最大长度
                    printHeight = printerMaxWidth;
            } else {
                // Unturned or half-turned labels keep their width along the row, so the width is
                // the side capped at the row width.
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat((labelWidth * horizontalScale));// 真正实现打印width长度
                printHeight = ixvodorPrinterManager.getInstance().MathFloat((labelHeight * verticalScale));// 真正实现打印height长度

                if (printMaxWidth > printerMaxWidth)// 判断没有大于最大长度
                    printMaxWidth = printerMaxWidth;
            }

            // Turns on smoothing and bitmap filtering for canvases it is set on; text block
            // canvases are not given it and draw with anti-aliasing off, so glyph edges are not
            // blended before the one-bit threshold.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // 创建模板位图对象
            labelBitmap = labelParam.getBackground() == null
                    ? Bitmap.createBitmap(printMaxWidth, printHeight,
                    Bitmap.Config.ARGB_8888)
                    : Bitmap.createScaledBitmap(labelParam.getBackground(), printMaxWidth, printHeight, true);

            // Turns the whole label by labelDirect quarter turns about its centre; createBitmap
            // with a matrix returns the bounding box, so a quarter turn swaps the sides, e.g. 300
            // by 200 becomes 200 by 300. Blocks are later placed in this turned frame.
            Matrix labelMatrix = new Matrix();
            labelMatrix.setRotate(labelDirect * 90,
                    labelBitmap.getWidth() / 2,
                    labelBitmap.getHeight() / 2);

            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0,
                    labelBitmap.getWidth(), labelBitmap.getHeight(),
                    labelMatrix, true);
            // With no background the bitmap is filled white, while drawColor with a transparent
            // colour under the default source-over mode leaves the scaled background as it is.
            Canvas labelCanvas = new Canvas(labelBitmap);
            // 绘制模板背景
            if (labelParam.getBackground() == null)
                labelCanvas.drawColor(Color.WHITE);
            else
                labelCanvas.drawColor(Color.TRANSPARENT);
            labelCanvas.setDrawFilter(pfdFilter);
            // 循环模板内元素，获取位图信息
            for (int i = 0; i < labelParam.getBlockParamList()
                    .size(); i++) {
                // Each block starts in its own unturned, unscaled units and is scaled and
                // positioned below.
                ixvodorPrinterBlockParamHelper blockParam = labelParam
                        .getBlockParamList()
                        .get(i);
                Paint paint = blockParam.getPaint();

                // Brings any rotation into the range 0 up to 360 so the quarter-turn tests below
                // match: -90 gives ((-90 % 360) + 360) % 360 = 270, and 450 gives 90.
                float imgRotation = ((blockParam.getRotation() % 360) + 360) % 360;
                float imgWidth = blockParam.getWidth();
                float imgHeight = blockParam.getHeight();
                float imgLeft = blockParam.getLeft();
                float imgTop = blockParam.getTop();

                // For text, the block is widened to its widest line as measured by the block's
                // paint, so a line longer than the stored width is not cut off by the block
                // bitmap.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null)
                        continue;
                    for (String tempText : tempStringList) {
                        if (tempText == null)
                            continue;
                        float tempWidth = paint.measureText(tempText);
                        if (tempWidth > imgWidth)
                            imgWidth = tempWidth;
                    }
                }

                // The unscaled size is kept apart because the text and image code draw on a canvas
                // that is itself scaled, so they work in these units.
                int printInitialViewWidth = ixvodorPrinterManager.getInstance().MathFloat(imgWidth);// 真正实现打印width长度
                int printInitialViewHeight = ixvodorPrinterManager.getInstance().MathFloat(imgHeight);// 真正实现打印height长度

                int printViewWidth = printInitialViewWidth;// 真正实现打印width长度
                int printViewHeight = printInitialViewHeight;// 真正实现打印height长度

                int printViewLeft = ixvodorPrinterManager.getInstance().MathFloat(imgLeft);// 获取x坐标
                int printViewTop = ixvodorPrinterManager.getInstance().MathFloat(imgTop);// 获取y坐标

                // Position is scaled with the scale of the printer axis it ends up on after the
                // label turn: for directions 1 and 3, x takes the vertical scale and y the
                // horizontal one. Example: left 10 with horizontal 1.0 and vertical 1.4 gives 10 ×
                // 1.0 for direction 0 but 10 × 1.4 = 14 for direction 1, before MathFloat.
                int left_temp = labelDirect == 1 || labelDirect == 3 ? ixvodorPrinterManager.getInstance().MathFloat(printViewLeft * verticalScale) : ixvodorPrinterManager.getInstance().MathFloat(printViewLeft * horizontalScale);
                int top_temp = labelDirect == 1 || labelDirect == 3 ? ixvodorPrinterManager.getInstance().MathFloat(printViewTop * horizontalScale) : ixvodorPrinterManager.getInstance().MathFloat(printViewTop * verticalScale);

                // When the block's own rotation plus the label turn is 90 or 270, the block's
                // width runs along the printer's other axis, so the scales trade places. A
                // negative rotation such as -90 is normalised to 270 above.
                if (((imgRotation + (labelDirect * 90)) % 360 == 90) || ((imgRotation + (labelDirect * 90)) % 360 == 270)) {
                    printViewWidth = ixvodorPrinterManager.getInstance().MathFloat(printViewWidth * verticalScale);
                    printViewHeight = ixvodorPrinterManager.getInstance().MathFloat(printViewHeight * horizontalScale);
                } else {
                    printViewWidth = ixvodorPrinterManager.getInstance().MathFloat(printViewWidth * horizontalScale);
                    printViewHeight = ixvodorPrinterManager.getInstance().MathFloat(printViewHeight * verticalScale);
                }

                // A block that scales to zero or negative width or height is skipped, since
                // Bitmap.createBitmap rejects such sides.
                if (printViewWidth <= 0) {
                    continue;
                }
                if (printViewHeight <= 0) {
                    continue;
                }

                // Starts transparent so that, once pasted, areas the block leaves undrawn show the
                // label beneath.
                Bitmap temp_print_bitmap = Bitmap.createBitmap(
                        printViewWidth,
                        printViewHeight,
                        Bitmap.Config.ARGB_8888
                );

                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);

                // Scales the canvas by the same factors used for the bitmap size, so content drawn
                // in unscaled block units fills the scaled bitmap.
                if (((imgRotation + (labelDirect * 90)) % 360 == 90) || ((imgRotation + (labelDirect * 90)) % 360 == 270))
                    canvas.scale(verticalScale, horizontalScale);
                else
                    canvas.scale(horizontalScale, verticalScale);

                {
                    // 首先设置画布画图区域
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        canvas.setDrawFilter(pfdFilter);
                    }
                }

                {
                    // 处理文字
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            String[] textParamList = blockParam.getBlockTextParamList();
                            if (textParamList == null)
                                continue;
                            // Glyphs are drawn without anti-aliasing or dithering so their edge
                            // pixels are solid colours for the later threshold.
                            paint.setAntiAlias(false);
                            paint.setDither(false);
                            Paint.FontMetrics fm = paint.getFontMetrics();
                            // The line count is the unscaled block height divided by one line's
                            // height from the font metrics, rounded, then held between 1 and the
                            // number of strings. Example: height 60 and line height 20 give 3, cut
                            // to 2 when only two strings exist. With an empty array the count ends
                            // at 0 and the integer division below throws, which the catch logs.
                            int totalLine = Math.round(printInitialViewHeight / (fm.descent - fm.ascent + fm.leading));

                            if (totalLine < 1)
                                totalLine = 1;
                            if (totalLine > textParamList.length)
                                totalLine = textParamList.length;
                            // One slot per line: the block height is shared out by integer
                            // division, e.g. 61 over 3 lines gives slots 20 high.
                            Rect rect = new Rect(0, 0, printInitialViewWidth, printInitialViewHeight / totalLine);

                            // Centres the glyph box, from fm.top to fm.bottom, inside the slot;
                            // fm.top is negative, so subtracting it moves the baseline down.
                            // Example: slot 20, top -18, bottom 5 gives (20 - 23) / 2 + 18 = 16.5.
                            float baseline = rect.top + ((rect.bottom - rect.top) - fm.bottom + fm.top) / 2 - fm.top;//居中
                            // The padding is the part of the slot below the baseline, so baseline
                            // plus padding equals the slot height and each later line sits exactly
                            // one slot lower.
                            float imagePadding = rect.height() - baseline;

                            // textX starts at 0 for left alignment; for centre and right it is set
                            // on each line to the integer half of the width or to the right edge.
                            float textX = 0;
                            float textY = baseline;

                            for (int totalLineIndex = 0; totalLineIndex < totalLine; totalLineIndex++) {
                                String tempText = textParamList[totalLineIndex];
                                if (tempText == null)
                                    continue;

                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
                                        textX = printInitialViewWidth / 2;
                                        break;
                                    case RIGHT:
                                        textX = printInitialViewWidth;
                                        break;
                                    default:
                                        break;
                                }

                                canvas.drawText(tempText, textX, textY, paint);
                                textY = textY + baseline + imagePadding;
                            }
                        } catch (Exception ex) {
                            // An exception while drawing text is only logged; the block still goes
                            // on to be turned and placed.
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }

                    }
                }

                {
                    // 绘制线、绘制线框
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();

                            linePaint.setStrokeWidth(blockParam.getLineWidth());
                            linePaint.setAntiAlias(true);  // 设置画笔的锯齿效果
                            linePaint.setStyle(Paint.Style.STROKE);  //空心效果

                            // A stroke is centred on its path, so the path is moved down by half
                            // the stroke width to keep the upper half of the stroke inside the
                            // bitmap.
                            float offsetLength = blockParam.getLineWidth() / 2.0f;
                            float point_start_x = 0;
                            float point_start_y = offsetLength;

                            Path mPath = new Path();
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // The frame is traced in unscaled units on the scaled canvas: top
                                // edge, right edge, bottom edge, then the left edge back up.
                                // Example: width 100, height 50 and stroke 2 give offset 1 and
                                // corners (0,1), (99,1), (99,49), (1,49), (1,1).
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(point_start_x + imgWidth - offsetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(point_start_y + imgHeight - 2 * offsetLength);

                                mPath.moveTo(point_start_x, point_start_y);
                                mPath.lineTo(point_x, point_start_y);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(point_start_x + offsetLength, point_y);
                                mPath.lineTo(point_start_x + offsetLength, point_start_y);
                            } else {
                                // A plain line runs horizontally at the half-stroke offset, from x
                                // 0 to printViewWidth canvas units; any part past the bitmap edge
                                // is clipped.
                                mPath.moveTo(point_start_x, point_start_y);
                                mPath.lineTo(printViewWidth + point_start_x, point_start_y);
                            }

                            canvas.drawPath(mPath, linePaint);
                        } catch (Exception ex) {
                            // An exception while drawing a line is only logged; the block is still
                            // placed.
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }
                }

                {
                    // 处理图片
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        // Cleared when drawing throws, so a failed image block is not pasted onto
                        // the label.
                        boolean drawImageSuccess = true;
                        Paint paintResizeBitmap = new Paint();
                        paintResizeBitmap.setStrokeWidth(1);  //线的宽度
                        paintResizeBitmap.setAntiAlias(true);  // 设置画笔的锯齿效果
                        paintResizeBitmap.setStyle(Paint.Style.FILL);  //实心效果

                        if (blockParam.getBitmap() == null)
                            continue;
                        // Draws from a mutable ARGB_8888 copy, and the finally block recycles only
                        // that copy, not the block's own bitmap; if the copy fails the block is
                        // skipped.
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null)
                            continue;
                        try {
                            Matrix matrix = new Matrix();
                            // Shrinks the image by its scale multiple on both axes; a multiple of
                            // 2 halves it.
                            matrix.postScale(1.0f / blockParam.getImageScaleMultiple(), 1.0f / blockParam.getImageScaleMultiple()); //长和宽放大缩小的比例

                            // Centres the shrunk image in the unscaled block: block width 100,
                            // image width 160 and multiple 2 give a shift of (100 - 80) / 2 = 10.
                            // A larger image gets a negative shift and is clipped evenly on both
                            // sides.
                            float bitmapMoveX = (printInitialViewWidth - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2.0f;
                            float bitmapMoveY = (printInitialViewHeight - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2.0f;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);

                            canvas.drawBitmap(show_Img, matrix, paintResizeBitmap);

                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        } finally {
                            // Recycling in finally frees the copy whether drawing succeeded or
                            // threw.
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                        }

                        if (!drawImageSuccess)
                            continue;
                    }
                }

                // Turns the finished block by its own rotation about its centre; the result is the
                // bounding box, so at 90 or 270 its sides swap and at other angles the box grows.
                Matrix m1 = new Matrix();
                m1.setRotate(imgRotation,
                        temp_print_bitmap.getWidth() / 2,
                        temp_print_bitmap.getHeight() / 2);

                temp_print_bitmap = Bitmap.createBitmap(
                        temp_print_bitmap,
                        0,
                        0,
                        temp_print_bitmap.getWidth(),
                        temp_print_bitmap.getHeight(),
                        m1,
                        true);

                //产生的block组装Bitmap减去模板的部分
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, printMaxWidth, printHeight),
                        new Rect(left_temp, top_temp, temp_print_bitmap.getWidth() + left_temp, temp_print_bitmap.getHeight() + top_temp));

                if (!newBlockRect.isEmpty()) {
                    // Crops the visible part; the offsets are measured from the block's own
                    // corner, so a block at left -10 keeps its columns from 10 onwards.
                    Bitmap mBitblock = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - left_temp, newBlockRect.top - top_temp, newBlockRect.width(), newBlockRect.height(), null, true);

                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }

                    // Turns the cropped piece by the label direction so it lines up with the label
                    // bitmap, which was turned the same way.
                    Matrix m2 = new Matrix();
                    m2.setRotate(labelDirect * 90,
                            mBitblock.getWidth() / 2,
                            mBitblock.getHeight() / 2);

                    mBitblock = Bitmap.createBitmap(mBitblock, 0, 0, mBitblock.getWidth(), mBitblock.getHeight(),
                            m2, true);

                    // Each array is the clipped block's top-left after the label turn: xy1 for no
                    // turn, xy4 for a quarter turn clockwise (x is the gap below the block, y its
                    // left), xy3 for a half turn and xy2 for three quarters. The clamped left and
                    // top equal newBlockRect's left and top. Example: label 300 by 200, direction
                    // 1, block at left 20, top 30, 50 by 40 gives (200 - 30 - 40, 20) = (130, 20).
                    int[] xy1 = new int[]{
                            left_temp < 0 ? 0 : left_temp,
                            top_temp < 0 ? 0 : top_temp
                    };

                    int[] xy2 = new int[]{
                            top_temp < 0 ? 0 : top_temp,
                            printMaxWidth - (left_temp < 0 ? 0 : left_temp) - newBlockRect.width()
                    };

                    int[] xy3 = new int[]{
                            printMaxWidth - (left_temp < 0 ? 0 : left_temp) - newBlockRect.width(),
                            printHeight - (top_temp < 0 ? 0 : top_temp) - newBlockRect.height()
                    };

                    int[] xy4 = new int[]{
                            printHeight - (top_temp < 0 ? 0 : top_temp) - newBlockRect.height(),
                            left_temp < 0 ? 0 : left_temp
                    };

                    Point point = new Point(0, 0);
                    // Any direction other than 1, 2 or 3 falls to the default and keeps the
                    // unturned position.
                    switch (labelDirect) {
                        case 0:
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

                    // 防止越界
                    point.x = point.x < 0 ? 0 : point.x;
                    point.y = point.y < 0 ? 0 : point.y;
                    // With a null paint the piece is drawn as is; its transparent pixels leave
                    // what is already on the label showing.
                    labelCanvas.drawBitmap(mBitblock,
                            point.x,
                            point.y,
                            null);

                    if (!mBitblock.isRecycled()) {
                        mBitblock.recycle();
                    }
                } else {
                    // A block with no visible part is only freed.
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                }
            }

            // 创建要打印的图片位图对象
            printLabelBitmap = Bitmap.createBitmap(
                    printerMaxWidth, labelBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The print image is a full printer row wide, with the label at the left; the side
            // that becomes the row was capped at the row width earlier, and the unused columns
            // stay transparent and print blank.
            Canvas printCanvas = new Canvas(printLabelBitmap);
            // 绘制背景图片
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            printCanvas.drawBitmap(labelBitmap, 0, 0, null);

            //释放模板Bitmap
            if (labelBitmap != null && !labelBitmap.isRecycled()) labelBitmap.recycle();

            // The list holds this single bitmap, so the loop below runs once.
            imgList.add(printLabelBitmap);

            // Height of the turned label: after a quarter turn the unturned width becomes the
            // height. printMaxWidth is then reused as the printer row width.
            int printMaxHeight = 0;
            if(labelDirect == 1 ||labelDirect == 3){
                printMaxHeight = printMaxWidth;
            }else {
                printMaxHeight = printHeight;
            }
            printMaxWidth = printerMaxWidth;

            // 处理图片，获取打印块数据
            for (int i = 0; i < imgList.size(); i++) {
                Bitmap image = imgList.get(i);

                ixvodorPrinterManager.getInstance().saveDebugImage(image);

                // printMaxWidth -- 图片宽度 printMaxHeight-- 图片高度
                int printWidth, printImageHeight;
                // Width and height are capped at those limits before packing.
                if (image.getWidth() > printMaxWidth)
                    printWidth = printMaxWidth;
                else
                    printWidth = image.getWidth();

                if (image.getHeight() > printMaxHeight)
                    printImageHeight = printMaxHeight;

                else
                    printImageHeight = image.getHeight();

                // Bytes per row round up: 384 dots need 48 bytes, and 380 dots also need 48, the
                // last one half padding.
                int printLineArrayLen = 8;// 一个byte长度
                int currLineByte = (printWidth / printLineArrayLen);
                if (printWidth % printLineArrayLen > 0) {
                    currLineByte++;
                }
                // 单次发送最大2048字节，据此计算单次打印操作的最大高度
                int maxPrintHeight = 2048 / currLineByte;

                // 把图片分块
                // 1、够不够分
                int printCount = printImageHeight / maxPrintHeight;
                // Band count rounds up: 100 rows in bands of 42 make 3, the last one 100 - 2 × 42
                // = 16 rows high.
                if (printImageHeight % maxPrintHeight > 0)
                    printCount++;
                for (int printIndex = 0; printIndex < printCount; printIndex++) {
                    int currHeight = maxPrintHeight;// 默认为最大高度

                    // 2、最后一页的高度不够分
                    if (printIndex == printCount - 1)
                        currHeight = printImageHeight - (printIndex * maxPrintHeight);

                    Bitmap tempImage = Bitmap.createBitmap(image, 0,
                            printIndex * maxPrintHeight, printWidth, currHeight);

                    // Raw band buffer, one bit per dot, with rows packed back to back.
                    byte[] tempByte = new byte[currLineByte * currHeight];// 临时数组大小
                    // 获取图片的像素版
                    int[] pixels = new int[printWidth * currHeight];
                    tempImage.getPixels(pixels, 0, printWidth, 0, 0,
                            printWidth, tempImage.getHeight());// 将图片转为一维数组

                    // Channels at or above this value become full, lower ones become zero.
                    int pixelsLine = 128;// 黑白阈值
                    // 生成打印数组
                    // 1、换新行次数 -- 即：生成二维byte数组
                    for (int row = 0; row < currHeight; row++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        // 换行截取数据
                        for (int k = 0; k < printWidth; k++) {
                            int pixelsIndex = row * printWidth + k;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int color = pixels[pixelsIndex];// 获取图片像素分解 -- 图片二维数组
                            // The arithmetic shift leaves alpha sign-extended, e.g. -1 for opaque,
                            // and shifting it back by 24 restores the top byte, so the rebuilt
                            // colour keeps its alpha.
                            int alpha = (color & 0xFF000000) >> 24;
                            int red = (color & 0x00FF0000) >> 16;
                            int green = (color & 0x0000FF00) >> 8;
                            int blue = (color & 0x000000FF);

                            red = red >= pixelsLine ? 255 : 0;
                            blue = blue >= pixelsLine ? 255 : 0;
                            green = green >= pixelsLine ? 255 : 0;

                            color = alpha << 24 | red << 16 | green << 8 | blue;// 处理成只有黑白

                            // 一行的位串 0--0000000 11111111
                            if (color != 0 && color != -1)// 既非透明也非白色
                            {
                                tempIntStr.append("1");
                            } else {
                                tempIntStr.append("0");
                            }

                            // At a row's last pixel a partial byte is padded with zero bits so
                            // each row fills whole bytes; for 380 dots the last 4 pixels get 4
                            // zeros.
                            if ((k == printWidth - 1)
                                    && tempIntStr.length() < 8) {
                                // 不足8位补0
                                int tempLength = 8 - tempIntStr.length();
                                for (int j = 0; j < tempLength; j++) {
                                    tempIntStr.append("0");
                                }
                            }

                            if (tempIntStr.length() == 8) {
                                int tempInt;
                                // Reads the eight characters as a binary number with the leftmost
                                // pixel as the high bit: "10000000" gives 128, stored as byte
                                // -128.
                                tempInt = Integer.parseInt(tempIntStr.toString(),
                                        2);

                                // Byte position is this pixel's byte within the row plus all
                                // earlier rows; at the padded end k / 8 still points at the row's
                                // last byte.
                                int byteArrayNum = k / 8 + currLineByte * row;

                                tempByte[byteArrayNum] = (byte) (tempInt & 0xff);

                                // 相邻两个字节交换顺序
                                if ((byteArrayNum + 1) % 2 == 0) {
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }

                                tempIntStr = new StringBuilder();
                            }
                        }

                    }
                    // 把位图转换成Byte的二维数组 生成打印参数
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    // Each band becomes one block: width in dots, height in rows, left 0, top at
                    // the band's first row in the image, and as payload the packed bits after
                    // LZO1X compression.
                    getBackBlockParam.setWidth(printWidth);
                    getBackBlockParam.setHeight(currHeight);
                    getBackBlockParam.setLeft(0);
                    getBackBlockParam.setTop(printIndex * maxPrintHeight);
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);

                    printGetBack.add(getBackBlockParam);
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }
                // The print image is recycled here; the later check on printLabelBitmap finds it
                // already recycled and skips it.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }
            if (imgList != null)
                imgList.clear();
            // On success the caller's background bitmap is recycled and removed from labelParam,
            // so it is used up by this call.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }
            return printGetBack;
        } catch (Exception ex) {
            // Any exception in the steps above is logged and the method returns null instead of a
            // list.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        return null;
    }

    /**
     * 获取块在模板中的矩形区域
     *
     * @param labelRect 模板矩形
     * @param blockRect 块矩形
     * @return 块在模板中的矩形区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Starts empty so the result stays empty when either input is empty or the two do not
        // overlap, since setIntersect leaves the rect unchanged then. Otherwise it becomes their
        // overlap: label (0,0,300,200) and block (-10,180,40,230) give (0,180,40,200).
        Rect newRect = new Rect(0, 0, 0, 0);

        try {
            if (!labelRect.isEmpty() && !blockRect.isEmpty()) {
                newRect.setIntersect(labelRect, blockRect);
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }

        return newRect;
    }
    //endregion
}
