/*
 * Renders a label (optional background plus text, line, rectangle and image blocks) into one
 * bitmap and converts it into 1-bit printer dot rows. Each block is drawn on its own bitmap at the
 * scaled size, then rotated by its own angle, clipped to the label, rotated by the label direction
 * and pasted at its position in the rotated label. The finished label is cropped to the printer's
 * line width, cut into horizontal chunks of at most 61440 bytes, and returned as byte-array
 * records carrying each chunk's width, height and top offset. Each call writes the shared static
 * verticalScale and recycles the label's background bitmap.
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

public class CreateCommonDotArray {

    //单例模式
    private static volatile CreateCommonDotArray instance = null;

    /**
     * 创建单例对象
     */
    public static CreateCommonDotArray getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the volatile field ensures a second thread never sees a partly built object.
        if (instance == null) {
            synchronized (CreateCommonDotArray.class) {
                if (instance == null) {
                    instance = new CreateCommonDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 生成公共打印点阵
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCommon(
            ixvodorPrinterLabelParamHelper labelParam, int sourceOutLabelWidth,
            int sourceOutLabelHeight, int labelDirect, float horizontalScale,
            float verticalScale, int printerOneLineBytes, boolean isDdfLabel) {
        try {
            // Stored in the public static field, so every caller sees the scale of the most recent
            // call, whichever thread made it.
            CreateCommonDotArray.verticalScale = verticalScale;
            //生成出的块集合
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            //图片位图集合
            ArrayList<Bitmap> imgList = new ArrayList<>();
            //每行最大的点数
            int printerMaxWidth = printerOneLineBytes * 8;
            int printWidth;
            int printMaxWidth;
            //标签方向为1或3时，宽高按交换后的比例缩放，并限制打印头方向的最大点数
            if (labelDirect == 1 || labelDirect == 3) {
                // For directions 1 and 3 the label is later turned a quarter turn, so its x axis
                // uses the vertical scale and its y axis the horizontal one. Example: a 300×200
                // label with horizontalScale 2 and verticalScale 1 gives printWidth 300 and
                // printMaxWidth 400.
                printWidth = ixvodorPrinterManager.getInstance().MathFloat(sourceOutLabelWidth * verticalScale);
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(sourceOutLabelHeight * horizontalScale);
                // After the quarter turn this y extent becomes the printed row width, so it is the
                // value limited to the head's dot count.
                if (printMaxWidth > printerMaxWidth)
                    printMaxWidth = printerMaxWidth;
            } else {
                // Directions 0 and 2 keep the axes: x uses the horizontal scale and y the vertical
                // scale.
                printWidth = ixvodorPrinterManager.getInstance().MathFloat(sourceOutLabelWidth * horizontalScale);
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(sourceOutLabelHeight * verticalScale);
                // Unrotated, the x extent is the printed row width, so this value is limited here.
                // Example: 58 bytes per line allows at most 464 dots.
                if (printWidth > printerMaxWidth)
                    printWidth = printerMaxWidth;
            }

            //4. 为优化图片质量，获得进行抗锯齿过滤的参数对象
            //PaintFlagsDrawFilter：可以为图像添加抗锯齿
            // PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)设置模式为抗锯齿
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //5. 创建高质量打印图
            Bitmap labelBitmap;
            if (labelParam.getBackground() != null) {
                // The background is stretched to the unrotated label size, so it is rotated
                // together with the blocks below.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printWidth, printMaxWidth, true);
            } else {
                labelBitmap = Bitmap.createBitmap(printWidth, printMaxWidth, Bitmap.Config.ARGB_8888);
            }
            //6. 旋转打印图
            Matrix labelMatrix = new Matrix();
            //以模板中心点旋转90*labelDirect角度
            labelMatrix.setRotate(90f * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            // Rotating around the centre by 90° or 270° gives a bitmap with width and height
            // swapped. Example: 300×400 at direction 1 becomes 400×300, which is the layout the
            // dot conversion reads.
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);
            //7. 将打印图与抗锯齿参数设置到画布中 后期将各块图片放置到该画布中，生成模板图
            Canvas labelCanvas = new Canvas(labelBitmap);
            //8. 判断打印图画布背景，设置画布背景色
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                // In the default source-over mode, a fully transparent colour leaves the scaled
                // background pixels as they are.
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            //设置画布绘制参数 抗锯齿
            labelCanvas.setDrawFilter(pfdFilter);

            //9. 轮询各块参数集合，将生成的块图放置模板画布中
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                //9.1 按下标取块的参数对象
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                //9.2 根据参数 配置一个画笔对象
                Paint mPaint = blockParam.getPaint();

                //9.3 获取该块相关参数
                float degree = ((blockParam.getRotation() % 360) + 360) % 360;
                // The angle above is folded into 0..359 even for negative input. Example: -90
                // gives ((-90 % 360) + 360) % 360 = 270.
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                //特别处理，如果是文本块的话，需要重新计算下宽度
                //9.4 如果是文本块
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //特别处理多行文本，需要取每行的宽度
                    //9.4.1 取要打印的文本内容
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // A text block with no line array is skipped before any bitmap is created for
                    // it.
                    if (tempStringList == null)
                        continue;
                    //9.4.2 按文本内容中长度最大的宽度作为块的实际所占宽度，避免多行时取值错误
                    for (String s : tempStringList) {
                        if (s == null)
                            continue;
                        float tempWidth = mPaint.measureText(s);
                        // The block width grows to the widest measured line, so long lines are not
                        // cut off. A width that is already wider stays as it is.
                        if (tempWidth > width)
                            width = tempWidth;
                    }
                }

                //9.5 对块绘制需要的参数进行处理
                //9.5.1 重新赋值块的坐标和宽高,块的实际大小
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                //记录下块的原始大小，后面会用到
                int blockInitialWidth = blockWidth;
                // The unscaled sizes are the drawing coordinates used later, because the block
                // canvas is scaled to map them onto the scaled bitmap.
                int blockInitialHeight = blockHeight;

                //9.5.2 取块在模板上的起始坐标
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                //9.5.3 取块在模板中旋转后的起始坐标
                int rBlockLeft;
                int rBlockTop;
                if (labelDirect == 1 || labelDirect == 3) {
                    // Block positions use the same axis-to-scale pairing as the label size above,
                    // so they land in the same coordinate space as printWidth and printMaxWidth.
                    rBlockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    rBlockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    rBlockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    rBlockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                //9.5.4 根据块本身旋转角度和模板的旋转方向生成块总旋转角度，以便画布绘制使用
                //这里根据旋转角度，对块进行宽高的还原：依照横竖屏模式来还原宽高
                if ((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270) {//块是竖屏，则需要公式还原其宽高
                    // When the block's angle plus the label's quarter turns totals 90 or 270 (e.g.
                    // degree 0 with direction 1), the block will stand upright. Its width then
                    // spans the label's other axis and takes the other scale. Other totals,
                    // including non-right angles such as 45, use the horizontal pairing. The
                    // canvas scale below follows the same choice.
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {//块是横屏
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                //9.6 创建块图片，并获得其画布对象，进行初始画布背景处理
                if (blockWidth <= 0 || blockHeight <= 0)
                    continue;
                //9.6.1 根据块的大小创建块的位图
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                //9.6.2 为块图片创建一个画布
                Canvas canvas = new Canvas(temp_print_bitmap);
                //9.6.3 初始化块画布背景，全部透明
                canvas.drawColor(Color.TRANSPARENT);
                //9.6.4 按方向对画布进行缩放处理，以保证最终打印的方向与所选的方向一致
                if ((degree + labelDirect * 90) % 360 != 90 && (degree + labelDirect * 90) % 360 != 270) {//块是横屏
                    //该处是处理从手持机上显示的效果缩放处理
                    canvas.scale(horizontalScale, verticalScale);
                } else {
                    //该处是处理竖屏的画布，竖屏画布交换横纵缩放比例
                    canvas.scale(verticalScale, horizontalScale);
                }

                //9.7 块对象抗锯齿处理
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //9.7.1 如果不是文本块，增加抗锯齿过滤处理
                    //为块画布设置抗锯齿参数
                    canvas.setDrawFilter(pfdFilter);
                }

                //9.8 公共块处理，包括文本，线条，框线，图片
                //9.8.1 如果是文本块处理
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // The canvas is scaled, so text is laid out in unscaled block units
                    // (blockInitialWidth × blockInitialHeight).
                    try {
                        //9.8.1.1 取块要打印的文本内容，内容为空则跳过
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        //9.8.1.2 关闭块画笔的抗锯齿和抖动
                        mPaint.setAntiAlias(false);
                        // This changes the block's own Paint object, and text edges stay hard so
                        // the 128 threshold later produces crisp dots.
                        mPaint.setDither(false);

                        //9.8.1.3 计算块行数
                        //9.8.1.3.1 取画笔字体元素
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        //9.8.1.3.2 计算单行字体真实高度
                        float realHeight = fm.descent - fm.ascent + fm.leading;
                        //9.8.1.3.3 根据字体高度及原始块高计算块可以容纳的字符行数
                        int textLineNum = Math.round(blockInitialHeight / realHeight);
                        // The line count is rounded from block height over font height. Example:
                        // height 60 with a 25-pixel font gives round(2.4) = 2, and anything below
                        // 0.5 still draws one line.
                        if (textLineNum < 1) {
                            textLineNum = 1;
                        }
                        //9.8.1.3.4 行数不超过要打印的文本行数
                        if (textLineNum > blockParam.getBlockTextParamList().length) {
                            // The count never exceeds the number of strings, so indexing the array
                            // in the loop below stays in range.
                            textLineNum = blockParam.getBlockTextParamList().length;
                        }
                        //9.8.1.3.5 计算单行可用字符空间范围
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, (blockInitialHeight / textLineNum));

                        //9.8.1.4 清空空间，按参数填充文字
                        //9.8.1.4.1 按上下居中原则，计算文字baseline(底部纵坐标)
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top -
                                fm.bottom + fm.top) / 2 - fm.top;
                        //9.8.1.5 计算行与行之间间距
                        float spaceBetweenLine = targetRect.height() - baseline;
                        //行位置，横向位置,行处理要从第一行开始，多行的会和后面的行进行叠加
                        float contentLeft = 0;
                        // The baseline centres the font's top-to-bottom box in one line slot.
                        // Example: slot 30, fm.top -22, fm.bottom 6 gives (30 - 6 - 22) / 2 + 22 =
                        // 23 and a gap of 7. Each step adds baseline plus gap, which is exactly
                        // one slot height (23, 53, 83…).
                        float contentTop = baseline;

                        //9.8.1.6 遍历每行的文字内容，进行横向位置设置和写入
                        for (int j = 0; j < textLineNum; j++) {
                            //9.8.1.6.1 按指定的坐标画文字
                            String tempText = blockParam.getBlockTextParamList()[j];
                            // A null entry draws nothing and does not advance contentTop, so the
                            // next string moves up into its slot.
                            if (tempText != null) {
                                //9.8.1.6.2 根据文本对齐方式，计算起点位置
                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
                                        // The x value is the anchor passed to drawText: half the
                                        // block width for centre, the full width for right, and
                                        // otherwise it keeps its initial 0. The same value is
                                        // reused on later lines.
                                        contentLeft = blockInitialWidth / 2;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth;
                                        break;
                                }
                                //9.8.1.6.3 画多行文本，默认从左上角开始画
                                canvas.drawText(tempText, contentLeft, contentTop, mPaint);
                                //9.8.1.6.4 改变起始坐标
                                contentTop = contentTop + baseline + spaceBetweenLine;
                            }
                        }
                    } catch (Exception ex) {
                        // The error is only printed. The block is still rotated and pasted with
                        // whatever had been drawn before the failure.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                //9.8.2 线条，框线处理
                if (blockParam.getViewType().toString().endsWith("line")) {
                    // This matches every view type whose name ends in "line", which includes
                    // rectangle_line.
                    try {
                        //新生成线条画笔
                        Paint linePaint = new Paint();
                        //设置线条画笔基本属性
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        // Strokes are centred on the path, so half the stroke lies on each side of
                        // it.
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        //由于画笔用法试验，画笔都是从中间开始向左右扩展的，所以，这里将画笔移动下，和原来的线条起点一致
                        float offsetLength = blockParam.getLineWidth() / 2;
                        //重写绘制时，整体向下移动半个线宽，保证线条正常显示，不越界
                        float blockOriLeft = 0;
                        // Moving the path down by half the stroke keeps the top edge of the stroke
                        // at y = 0 instead of clipping it.
                        float blockOriTop = 0 + offsetLength;
                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {//重绘矩形框，采取一次性重绘整个矩形框方案
                            //重绘矩形框，先确定右下角的坐标 起点处始终是左上角的点
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(blockOriLeft + width - offsetLength);
                            // Example: width 100, height 50, line width 4 gives offset 2 and
                            // corners (0,2), (98,2), (98,48), (2,48), back to (2,2). Every stroke
                            // stays within 0..100 × 0..50. These use the raw float width and
                            // height, not the scaled sizes.
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(blockOriTop + height - 2 * offsetLength);
                            mPath.moveTo(blockOriLeft, blockOriTop);
                            mPath.lineTo(point_x, blockOriTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(blockOriLeft + offsetLength, point_y);
                            mPath.lineTo(blockOriLeft + offsetLength, blockOriTop);
                        } else {
                            //直线 绘制一条线 有起点 和终点
                            mPath.moveTo(blockOriLeft, blockOriTop);
                            // A plain line is drawn horizontally along the top of the block. Any
                            // slant or vertical orientation comes only from the block rotation
                            // applied afterwards.
                            mPath.lineTo(blockInitialWidth + blockOriLeft, blockOriTop);
                        }
                        //9.6.5 画线
                        canvas.drawPath(mPath, linePaint);

                    } catch (Exception ex) {
                        // As with text, a failure only prints a message and the block is still
                        // placed.
                        System.out.println("重绘线条、线框至图片异常，原因：" + ex.toString());
                    }
                }

                //9.8.3 图片块处理
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    //9.8.3.1 对块位图进行处理 创建画笔，检测是否生成过位图 等
                    boolean drawImageSuccess = true;
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);
                    //增加防护，避免添加一个未生成图片的图片块后，图片块未做重绘处理报错
                    if (blockParam.getBitmap() == null) {
                        // An image block with no bitmap is skipped entirely.
                        continue;
                    }
                    // Drawing uses a mutable ARGB_8888 copy, which the finally clause recycles.
                    // The block's own bitmap is not recycled here.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) {
                        continue;
                    }
                    try {
                        //9.8.3.2生成新位图，直接使用块本身宽，而不是按照系统判断之后的宽重新经过缩放比例计算
                        Matrix iMatrix = new Matrix();
                        // The image is shrunk by its scale multiple. Example: a 300-pixel-wide
                        // bitmap with multiple 3 is drawn 100 units wide.
                        iMatrix.postScale(1 / blockParam.getImageScaleMultiple(), 1 / blockParam.getImageScaleMultiple());
                        //图片在块内居中的偏移量
                        float bitmapMoveX = (blockInitialWidth - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2;
                        // The offset centres the image in the block. Example: block 100 wide,
                        // image 300 wide, multiple 2 gives a drawn width of 150 and an offset of
                        // -25, so 25 units are cut off on each side by the bitmap edges.
                        float bitmapMoveY = (blockInitialHeight - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2;
                        //画布移动位图坐标，增加重绘图片时，默认使用等比例缩放，不足的部分使用偏移处理
                        iMatrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        //画布画上新位图
                        canvas.drawBitmap(show_Img, iMatrix, imgPaint);
                        //原图坐标还原
                        iMatrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception ex) {
                        //出问题后也记录错误，这里就不要进行下一步了
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        // The flag makes the check below skip rotating and placing this block.
                        drawImageSuccess = false;
                    } finally {
                        if (show_Img != null && !show_Img.isRecycled())
                            show_Img.recycle();
                    }

                    // A failed image block is dropped instead of pasting a partly drawn bitmap.
                    if (!drawImageSuccess) {
                        //如果失败，直接下一次循环
                        continue;
                    }
                }

                //9.9 以块中心为旋转中心，将块位图旋转相应角度
                Matrix m1 = new Matrix();
                //设置旋转角度和旋转中心点
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                //生成新块位图
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(),
                        temp_print_bitmap.getHeight(), m1, true);

                //9.10 根据块左上角坐标系，重绘块位置，将旋转后超出模板的部分进行切除
                //9.10.1 获取界面模板的矩形框
                Rect labelRect = new Rect(0, 0, printWidth, printMaxWidth);
                //9.10.2 对旋转后的块进行裁切处理，取有效的矩形框
                Rect newBlockRect = getNewBlockRect(labelRect, new Rect(rBlockLeft, rBlockTop, rBlockLeft + temp_print_bitmap.getWidth(), rBlockTop + temp_print_bitmap.getHeight()));
                //9.10.3 判断如果有效，则进行绘制处理
                if (!newBlockRect.isEmpty()) {
                    //9.10.3.1 根据块有效矩形框坐标，裁切位图
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - rBlockLeft,
                            newBlockRect.top - rBlockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                    //9.10.3.2 回收块旋转之前的位图，释放内存空间
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        // The source is recycled only after the crop has been created from it.
                        temp_print_bitmap.recycle();
                    }
                    //9.10.3.3 将模板按标签方向旋转，好做坐标按方向还原处理
                    Matrix m2 = new Matrix();
                    //如果判断的是打印机横着的话，先旋转图像角度，这样下面竖屏模式，按顺序显示即可
                    m2.setRotate((90f * labelDirect), print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    // The cropped block is turned with the label so that it matches the
                    // orientation of labelBitmap, which was rotated the same way.
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);
                    //9.10.3.4 计算块在模板中用于画布坐标，并由此还原打印机标签方向的点阵坐标
                    int[] xy1 = new int[2];//手持机正向(手持机左上方为0,0)
                    // Because the label rectangle starts at (0,0), the clamped values equal the
                    // intersection's left and top.
                    xy1[0] = (rBlockLeft < 0) ? 0 : rBlockLeft;
                    xy1[1] = (rBlockTop < 0) ? 0 : rBlockTop;
                    // For direction 3 (270°) an unrotated point (x, y) moves to (y, W − x), so the
                    // block's top-left lands at (top, W − left − width).
                    int[] xy2 = new int[2];//打印机向左放倒(打印机上方为0,0)
                    xy2[0] = (rBlockTop < 0) ? 0 : rBlockTop;
                    // W here is printWidth, the unrotated label width.
                    xy2[1] = printWidth - ((rBlockLeft < 0) ? 0 : rBlockLeft) - newBlockRect.width();
                    int[] xy3 = new int[2];//打印机向右颠倒
                    // For direction 2 (180°) both axes are mirrored: (W − left − width, H − top −
                    // height), where H is printMaxWidth.
                    xy3[0] = printWidth - ((rBlockLeft < 0) ? 0 : rBlockLeft) - newBlockRect.width();
                    xy3[1] = printMaxWidth - ((rBlockTop < 0) ? 0 : rBlockTop) - newBlockRect.height();
                    int[] xy4 = new int[2];//打印机垂直向下放
                    // For direction 1 (90°) the point moves to (H − top − height, left). Example:
                    // W 400, H 240, block at (50,20) sized 100×30 lands at (190,50) as a 30×100
                    // bitmap inside the 240×400 label.
                    xy4[0] = printMaxWidth - ((rBlockTop < 0) ? 0 : rBlockTop) - newBlockRect.height();
                    xy4[1] = (rBlockLeft < 0) ? 0 : rBlockLeft;
                    //9.10.3.5 计算块按打印机标签指向方向点位 用于将块放置模板中按方向显示
                    Point point = new Point();
                    point.x = 0;
                    point.y = 0;
                    // Direction 0 and any value other than 1, 2 or 3 take the unrotated position.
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
                    //9.10.3.6 DDF标签将横坐标左移16个点（按横向比例缩放）
                    point.x -= isDdfLabel ? ixvodorPrinterManager.getInstance().MathFloat(16.0F * horizontalScale) : 0;
                    // On DDF labels each block shifts 16 scaled dots left. Both coordinates are
                    // then clamped so that nothing is drawn at a negative offset.
                    if (point.x < 0) {
                        point.x = 0;
                    }

                    if (point.y < 0) {
                        point.y = 0;
                    }
                    //9.10.4 将重绘后的块放置画布中指定的坐标中
                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                    //9.10.5 回收裁切、重绘后的块位图
                    if (print_bitmap != null && !print_bitmap.isRecycled()) {
                        // The pasted block is freed once it has been drawn into the label.
                        print_bitmap.recycle();
                    }
                } else {
                    //9.10.6 如果本次旋转无效，则直接回收旋转后块位图
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        // A block lying fully outside the label is discarded without being drawn.
                        temp_print_bitmap.recycle();
                    }
                }
            }

            //10. 模板处理
            //10.1 将模板添加到图片集合中，后期循环点阵转换时使用
            imgList.add(labelBitmap);

            //10.2 判断如果标签方向为标准方向
            int printMaxHeight;
            if (labelDirect == 1 || labelDirect == 3) {
                // These two assignments make printMaxWidth × printMaxHeight the rotated label's
                // width × height, with the width already limited to the head's dot count.
                printMaxHeight = printWidth;
            } else {
                printMaxHeight = printMaxWidth;
            }

            if (labelDirect != 1 && labelDirect != 3) {
                // For directions 1 and 3 printMaxWidth is already the rotated width, so it is left
                // as it is.
                printMaxWidth = printWidth;
            }

            //11. 遍历生成的图片集合（默认为1张模板图）进行点阵生成
            for (int imageIndex = 0; imageIndex < imgList.size(); imageIndex++) {
                //11.1 取图集中指定下标的图像
                Bitmap image = imgList.get(imageIndex);

                ixvodorPrinterManager.getInstance().saveDebugImage(image);

                int tempImageWidth;
                int tempImageHeight;
                //11.2 根据实际生成的图片数据进行取值，记录打印图片的宽数据
                if (image.getWidth() > printMaxWidth) {
                    // Image width and height are cropped to the limits above, so each row never
                    // exceeds printerOneLineBytes bytes.
                    tempImageWidth = printMaxWidth;
                } else {
                    tempImageWidth = image.getWidth();
                }
                //11.3 记录打印图片的高数据
                if (image.getHeight() > printMaxHeight) {
                    tempImageHeight = printMaxHeight;
                } else {
                    tempImageHeight = image.getHeight();
                }

                //11.4 计算单行所需字节数（即：图片每行使用的字节数）
                int currLineByte = tempImageWidth / 8;
                // The byte count rounds up. Example: 203 dots give 25 full bytes plus 3 leftover
                // bits, so 26 bytes.
                if (tempImageWidth % 8 > 0) {
                    currLineByte += 1;
                }
                //11.5 一次可发送的最大行数
                int oneSendHeight = 61440 / currLineByte;
                //计算要发送的次数
                int printBlockNum = tempImageHeight / oneSendHeight;
                // Example: 26 bytes per row gives 61440 / 26 = 2363 rows per chunk, so a 5000-row
                // image needs 2 full chunks plus a remainder, 3 in all. A width of 0 would make
                // the division throw, and the outer catch would then return null.
                if (tempImageHeight % oneSendHeight > 0) {
                    printBlockNum += 1;
                }

                //12. 业务处理（处理的一张图片）
                for (int j = 0; j < printBlockNum; j++) {
                    //12.1 截取本次要发送的图片部分
                    //12.1.1 声明图片变量
                    Bitmap tempImage;
                    //12.1.2 初始化当前发送的高度（最后一次发送的高度可能是差值）
                    int currSendHeight = oneSendHeight;
                    //12.1.3 最后一次发送剩余的高度
                    if (j == printBlockNum - 1) {
                        // The last chunk takes the leftover rows. Example: 5000 − 2 × 2363 = 274.
                        currSendHeight = tempImageHeight - j * oneSendHeight;
                    }
                    // The chunk is cut from the image at its vertical offset, using the cropped
                    // width.
                    tempImage = Bitmap.createBitmap(image, 0, j * oneSendHeight, tempImageWidth, currSendHeight);

                    //12.2 记录块左侧和顶部坐标
                    int blockLeft = 0;
                    // Chunks are stacked vertically, so the left offset stays 0 and the top offset
                    // is the chunk's first row.
                    int blockTop = j * oneSendHeight;

                    // Each colour channel at or above 128 becomes 255, and below 128 becomes 0.
                    int threshold = 128;

                    //12.4 创建指令数据
                    //12.4.1 创建数据集合
                    byte[] tempByte = new byte[currLineByte * currSendHeight];

                    //12.4.2 创建指令数据的数据数组
                    int[] pixels = new int[tempImageWidth * currSendHeight];

                    //12.4.3取得图片中的像素信息，将像素信息放置到pixels数组中，起点（0,0），宽 tempImageWidth，高为截取图片的高
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    //12.4.4 按行循环将像素数据填充至指令数据集合中
                    for (int i = 0; i < currSendHeight; i++) {
                        //12.4.4.1 创建当次循环的行变量
                        StringBuilder tempIntStr = new StringBuilder();
                        //12.4.4.1 按当次循环处理的图片的宽度，将数据按字节放入集合中
                        for (int k = 0; k < tempImageWidth; k++) {
                            //12.4.4.1.1 计算像素下标位置
                            int pixelsIndex = i * tempImageWidth + k;
                            //12.4.4.1.2 如果下标溢出了，则本次循环直接退出
                            if (pixelsIndex > pixels.length)
                                break;
                            //12.4.4.1.3 取当前像素颜色值
                            int tempPixel = pixels[pixelsIndex];

                            //12.4.4.1.4 计算图片RGBA
                            //12.4.4.1.4.1 计算透明度值
                            int alpha = (0xFF000000 & tempPixel) >> 24;
                            //12.4.4.1.4.2 计算红色值
                            int red = (0x00FF0000 & tempPixel) >> 16;
                            //12.4.4.1.4.3 计算绿色值
                            int green = (0x0000FF00 & tempPixel) >> 8;
                            //12.4.4.1.4.4 计算蓝色值
                            int blue = (0x000000FF & tempPixel);
                            //12.4.4.1.4.5 各颜色分量按阈值二值化
                            if (red >= threshold) {
                                red = 0xFF;
                            } else {
                                red = 0;
                            }
                            if (blue >= threshold) {
                                blue = 0xFF;
                            } else {
                                blue = 0;
                            }
                            if (green >= threshold) {
                                green = 0xFF;
                            } else {
                                green = 0;
                            }
                            // The arithmetic shift sign-extends alpha, but shifting it back left
                            // restores the same top byte. Only exactly 0x00000000 or 0xFFFFFFFF
                            // after rounding count as blank. So 0x80FFFFFF (half-transparent
                            // white) and 0x00FFFFFF both print as ink.
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                            //12.4.4.1.5 判断如果为白色或透明色，就认为不上墨，否则本位置认为需要上墨
                            if (tempPixel == Color.TRANSPARENT
                                    || tempPixel == Color.WHITE) {
                                // A '0' bit means no ink and a '1' bit means ink. The leftmost
                                // pixel becomes the byte's most significant bit.
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }

                            //12.4.4.1.6 如果像素已经结束了，对按字节方式的数据需要单独处理，将剩余的半个字节用0填充至无符号型字节
                            if (k == tempImageWidth - 1) {
                                // At the row's last pixel a partial byte is padded with zeros.
                                // Example: width 203 leaves 3 bits (pixels 200–202) plus 5 padding
                                // zeros.
                                if (tempIntStr.length() < 8) {
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");
                                    }
                                }

                            }
                            //数据达到了一个字节，应该录入一次数组中
                            if (tempIntStr.length() == 8) {
                                //获取整形值
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                //计算要放置的位置放置到指令集合中（k的取值原则为八位整除的最小值）
                                //因为凑整中可能最多有7的偏移，所以k 不能用k和k+7之间的一个值替代
                                int byteArrayNum = k / 8 + currLineByte * i;
                                // k is the last pixel of the byte, so k / 8 gives its column byte.
                                // Example: k = 7 gives byte 0, and k = 202 gives byte 25 of row i.
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                // A fresh builder starts the next byte, so bits never carry across
                                // byte or row boundaries.
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }
                    //12.5 记录当前块信息在界面上的块高度
                    //12.5.1 获取变量
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    //12.5.2 设置块的各参数
                    getBackBlockParam.setWidth(tempImageWidth);
                    // The record's size and offsets are in dots of the rotated label, and its byte
                    // array holds currLineByte bytes per row, row after row.
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    getBackBlockParam.setByteArray(tempByte);

                    //12.6 添加到返回的点阵集合中
                    printGetBack.add(getBackBlockParam);

                    // The chunk bitmap is freed once its pixels have been read.
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }
                //回收图片
                if (image != null && !image.isRecycled()) {
                    // The image here is labelBitmap itself, the only entry in imgList.
                    image.recycle();
                }
            }

            //13. 清空当前图片集和其他用后释放不用的变量和资源，释放资源
            if (imgList != null) {
                imgList.clear();
            }
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                // The caller's background bitmap is consumed: it is recycled and cleared on the
                // label parameters, so it cannot be reused for a later call.
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }


            // The isRecycled check stops a second recycle, because labelBitmap was already freed
            // in the loop above.
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }

            //14. 返回当前界面生成的点阵集合
            return printGetBack;

        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            // Any failure while building the dots is only printed, and the caller receives null
            // instead of a partial list.
            return null;
        }
    }

    /**
     * 获取块在模板中的区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Returned unchanged (an empty rect) when either input is empty, so the caller skips the
        // block.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (!labelRect.isEmpty() && !blockRect.isEmpty()) {
                // setIntersect leaves newRect unchanged when the rectangles do not overlap. A
                // block fully off the label therefore also yields an empty rect.
                newRect.setIntersect(labelRect, blockRect);
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        // The result is in label coordinates. Its offset from the block's own top-left gives the
        // crop origin inside the block bitmap.
        return newRect;
    }


    //设置打印比例 V 纵向
    public static float verticalScale = 1.0f;
}
