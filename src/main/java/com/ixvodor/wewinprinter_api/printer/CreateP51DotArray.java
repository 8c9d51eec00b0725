/*
 * Renders a label description (an optional background plus text, line and image blocks) into one
 * bitmap, then turns that bitmap into compressed 1-bit bands for the printer. The bitmap is sized
 * from the label dimensions and the two scale factors and turned by labelDirect quarter turns.
 * getDotArrayFromPixelsForP51 draws each block into its own scaled bitmap and rotates it by its
 * own angle. It then clips the block against the label with getNewBlockRect, turns it with the
 * label and pastes it onto the label canvas. The finished label is padded to the printer line
 * width, cut into bands of at most 4096 uncompressed bytes, thresholded to dots and
 * LZO-compressed. Each call overwrites the shared static verticalScale, and the label's background
 * bitmap is recycled and cleared at the end.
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

public class CreateP51DotArray {

    /**
     * Static copy of the vertical scale from the most recent render; each call to
     * getDotArrayFromPixelsForP51 overwrites it, and inside that method the parameter of the same
     * name shadows it.
     */
    public static float verticalScale = 1.4778326f;

    private volatile static CreateP51DotArray instance = null;
    /**
     * Double-checked locking: the volatile field makes the instance built inside the synchronized
     * block visible to threads that skip the lock on the fast path.
     */
    public static CreateP51DotArray getInstance(){
        if(instance == null){
            synchronized(CreateP51DotArray.class){
                if(instance == null){
                    instance = new CreateP51DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Returns one ixvodorPrinterByteArrayHelper per printed band, holding its width, height, left
     * 0, row offset and LZO-compressed dot bytes, or null if any step throws. labelDirect counts
     * quarter turns, and 1 and 3 swap which scale applies to each label axis. printerOneLineBytes
     * fixes the output width in dots, and isDdfLabel shifts every block left.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP51(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes, boolean isDdfLabel){
        try{
            CreateP51DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();
            // Dots per printer line, e.g. 48 bytes give 384 dots.
            int printerMaxWidth = printerOneLineBytes * 8;
            int printMaxWidth, printMaxHeight;
            //根据标签大小和水平、垂直放大比例计算点阵图尺寸
            if(labelDirect == 1 || labelDirect == 3){
                // For directions 1 and 3 the label is later turned a quarter turn, so its width
                // runs along the feed and takes verticalScale, while its height lies across the
                // print head, takes horizontalScale and is the side capped to printerMaxWidth.
                // E.g. labelWidth 100, labelHeight 60, verticalScale 1.5, horizontalScale 8 and
                // 384 dots give a width from 150 and a height of 384, the roughly 480 being
                // capped.
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                //判断打印方向上需要打印的长度是否超过打印机宽度，有的话则取打印机宽度
                if(printMaxHeight > printerMaxWidth) printMaxHeight = printerMaxWidth;
            }else{
                printMaxWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printMaxHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                //判断打印方向上需要打印的长度是否超过打印机宽度，有的话则取打印机宽度
                if(printMaxWidth > printerMaxWidth) printMaxWidth = printerMaxWidth;
            }
            // Clears no paint flags and forces anti-aliasing and bitmap filtering on every draw
            // through a canvas that carries this filter.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap labelBitmap;
            // A supplied background is stretched to the pre-rotation label size; otherwise a blank
            // ARGB bitmap is made and filled white below.
            if(labelParam.getBackground() != null){
                //将背景图缩放至打印标签所需大小
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printMaxWidth, printMaxHeight, true);
            }else
                labelBitmap = Bitmap.createBitmap(printMaxWidth, printMaxHeight, Bitmap.Config.ARGB_8888);
            //对bitmap进行旋转
            Matrix labelMatrix = new Matrix();
            // Rotating about the centre through createBitmap yields a bitmap whose bounds fit the
            // turned image, so directions 1 and 3 swap width and height; the 150 by 384 example
            // becomes 384 wide and 150 high, matching the printer line.
            labelMatrix.setRotate(labelDirect * 90, (labelBitmap.getWidth()/2), (labelBitmap.getHeight()/2));
            labelBitmap = Bitmap.createBitmap(labelBitmap,0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);
            //创建画布
            Canvas labelCanvas = new Canvas(labelBitmap);
            // White counts as blank in the later dot conversion; drawing TRANSPARENT with the
            // default source-over mode leaves the scaled background pixels unchanged.
            if(labelParam.getBackground() == null)
                labelCanvas.drawColor(Color.WHITE);
            else
                labelCanvas.drawColor(Color.TRANSPARENT);
            labelCanvas.setDrawFilter(pfdFilter);

            //遍历blockParamList中的块并渲染成bitmap，最后回传字节数组
            ixvodorPrinterBlockParamHelper blockParam;
            Paint mPaint;
            float degree, width, height, left, top;
            // Blocks are drawn one by one; a block with no text list, no image, a failed image
            // draw, a zero size or no overlap with the label is skipped and the loop moves on.
            for(int i=0; i<labelParam.getBlockParamList().size(); i++){
                blockParam = labelParam.getBlockParamList().get(i);
                mPaint = blockParam.getPaint();
                // The remainder keeps the block angle between 0 (inclusive) and 360 (exclusive).
                degree = ((blockParam.getRotation() % 360f) + 360f) % 360f;
                width = blockParam.getWidth();
                height = blockParam.getHeight();
                left = blockParam.getLeft();
                top = blockParam.getTop();

                //要根据不同类型来识别，文本和图片需要特殊处理
                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if(tempStringList == null) continue;
                    for(String tempText : tempStringList){
                        if(tempText == null) continue;
                        float tempWidth = mPaint.measureText(tempText);
                        if(tempWidth > width)
                            width = tempWidth;
                    }
                }
                int temp_Width = ixvodorPrinterManager.getInstance().MathFloat(width);
                int temp_Height = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled size is kept because drawing inside the block canvas happens in
                // label units, with the canvas scale mapping them to dots.
                int temp_realWidth = temp_Width;
                int temp_realHeight = temp_Height;
                int temp_left = ixvodorPrinterManager.getInstance().MathFloat(left);
                int temp_top = ixvodorPrinterManager.getInstance().MathFloat(top);
                int draw_left, draw_top;
                // Positions use the same axis swap as the label size so they land in the
                // pre-rotation label frame.
                if(labelDirect == 1 || labelDirect == 3){
                    draw_left = ixvodorPrinterManager.getInstance().MathFloat(temp_left * verticalScale);
                    draw_top = ixvodorPrinterManager.getInstance().MathFloat(temp_top * horizontalScale);
                }else{
                    draw_left = ixvodorPrinterManager.getInstance().MathFloat(temp_left * horizontalScale);
                    draw_top = ixvodorPrinterManager.getInstance().MathFloat(temp_top * verticalScale);
                }

                // When the block angle plus the label turn is 90 or 270, the block width ends up
                // along the feed and takes verticalScale. E.g. degree 0 with labelDirect 1 gives
                // 90, while degree 270 with labelDirect 3 gives 540 % 360 = 180, so width uses
                // horizontalScale. Only exact multiples of 90 can match; other angles take the
                // else branch.
                if(((degree + (labelDirect * 90)) % 360) == 90 || ((degree + (labelDirect * 90)) % 360) == 270){
                    temp_Width = ixvodorPrinterManager.getInstance().MathFloat(temp_Width * verticalScale);
                    temp_Height = ixvodorPrinterManager.getInstance().MathFloat(temp_Height * horizontalScale);
                }else{
                    temp_Width = ixvodorPrinterManager.getInstance().MathFloat(temp_Width * horizontalScale);
                    temp_Height = ixvodorPrinterManager.getInstance().MathFloat(temp_Height * verticalScale);
                }
                // Bitmap.createBitmap rejects a zero or negative size, so such blocks are dropped
                // here.
                if(temp_Width > 0 && temp_Height > 0){
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(temp_Width, temp_Height, Bitmap.Config.ARGB_8888);
                    Canvas temp_canvas = new Canvas(temp_print_bitmap);
                    temp_canvas.drawColor(Color.TRANSPARENT);
                    // Uses the same scale pair as the size step, so content drawn in unscaled
                    // units such as temp_realWidth fills the dot-sized bitmap.
                    if(((degree + (labelDirect * 90)) % 360) == 90 || ((degree + (labelDirect * 90)) % 360) == 270)
                        temp_canvas.scale(verticalScale, horizontalScale);
                    else
                        temp_canvas.scale(horizontalScale, verticalScale);
                    // Text gets no filter and its paint is made non-anti-aliased, so glyph edges
                    // stay hard for the black/white threshold below.
                    if(blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
                        temp_canvas.setDrawFilter(pfdFilter);
                    if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){
                        try{
                            if(blockParam.getBlockTextParamList() == null) continue;
                            mPaint.setAntiAlias(false);
                            mPaint.setDither(false);
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            //单行文本高度
                            float fontHeight = fm.descent - fm.ascent + fm.leading;
                            // The line count is the box height over one font line, at least 1 and
                            // at most the number of strings. E.g. height 60 and a 24-unit font
                            // line give round(2.5) = 3, cut to 2 if only two strings exist, so
                            // each line gets a 30-unit slot.
                            int totalLine = Math.round(temp_realHeight / fontHeight);
                            if(totalLine < 1)
                                totalLine = 1;
                            //如果totalLine行数比textStringList的行数大，以textStringList的为准
                            if(totalLine > blockParam.getBlockTextParamList().length)
                                totalLine = blockParam.getBlockTextParamList().length;
                            Rect rect = new Rect(0,0,temp_realWidth,temp_realHeight/totalLine);                  //文本框矩形
                            //计算每一行文本的基线
                            float baseX = 0;
                            // The baseline centres the font's top-to-bottom box in one slot; with
                            // a 30-unit slot, fm.top -22 and fm.bottom 6 it is (30 - 6 - 22) / 2 +
                            // 22 = 23, and lineY becomes 7.
                            float baseY = rect.top + (rect.bottom - rect.top - fm.bottom + fm.top) / 2 - fm.top;
                            //计算每一行文本底部分割线位置
                            float lineY = rect.height() - baseY;
                            //当前行的绘制基线
                            float drawY = baseY;
                            for(int y=0; y<totalLine; y++){
                                String tempText = blockParam.getBlockTextParamList()[y];
                                if(tempText == null) continue;
                                //渲染x位移，根据对齐方式计算
                                switch (blockParam.getPaintTextAlign()){
                                    case CENTER:
                                        baseX = temp_realWidth/2;
                                        break;
                                    case RIGHT:
                                        baseX = temp_realWidth;
                                        break;
                                    case LEFT:
                                    default:
                                        break;
                                }
                                temp_canvas.drawText(tempText, baseX, drawY, mPaint);
                                // Adding lineY and baseY advances exactly one slot height (7 + 23
                                // = 30), so the second line draws at 53.
                                drawY = drawY + lineY + baseY;
                            }
                        }catch (Exception ex){
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }
                    // Any view type whose name ends in "line" is stroked here; rectangle_line gets
                    // an outline path and every other such type a single horizontal line across
                    // the block width.
                    if (blockParam.getViewType().toString().endsWith("line")){
                        try{
                            Paint paint = new Paint();
                            paint.setStrokeWidth(blockParam.getLineWidth());
                            paint.setAntiAlias(true);//抗锯齿

                            paint.setStyle(Paint.Style.STROKE);//空心（画线通用）
                            float startX,startY,offSetLength;
                            // Half the stroke width is kept off the edges so the stroke stays
                            // inside the bitmap. E.g. lineWidth 4, width 100 and height 50 give
                            // corners at y 2 and 48 and at x 2 and 98. The top edge starts at x 0
                            // and the path is left open.
                            offSetLength = blockParam.getLineWidth()/2f;
                            startX = 0;
                            startY = offSetLength;
                            Path mPath = new Path();
                            if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line){
                                //获取修改终点坐标后的结束坐标
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(startX + width - offSetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(startY + height - offSetLength*2);
                                //画一个矩形
                                mPath.moveTo(startX, startY);// 此点为多边形的起点
                                mPath.lineTo(point_x, startY);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(startX + offSetLength, point_y);
                                mPath.lineTo(startX + offSetLength, startY);
                            }else{
                                mPath.moveTo(startX, startY);// 此点为多边形的起点
                                mPath.lineTo(width + startX, startY);
                            }
                            temp_canvas.drawPath(mPath, paint);
                        }catch (Exception ex){
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }
                    if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image){
                        Bitmap show_Img;
                        Paint imgPaint;
                        boolean drawImageSuccess = true;
                        imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1f); // 设置画笔粗细
                        imgPaint.setAntiAlias(true); // 消除锯齿
                        imgPaint.setStyle(Paint.Style.FILL); // 设置为实心
                        if(blockParam.getBitmap() == null){
                            temp_print_bitmap.recycle();
                            continue;
                        }
                        // The block's bitmap is copied so that the copy, not the caller's bitmap,
                        // is recycled in the finally block.
                        show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if(show_Img == null){
                            temp_print_bitmap.recycle();
                            continue;
                        }
                        try {
                            Matrix matrix = new Matrix();

                            // The image is shrunk by imageScaleMultiple and centred in the
                            // unscaled block box; e.g. a 200 by 100 image with multiple 2 in a 120
                            // by 60 box is drawn 100 by 50 at an offset of 10 and 5.
                            matrix.postScale(1f/blockParam.getImageScaleMultiple(), 1f/blockParam.getImageScaleMultiple());

                            float moveX = (temp_realWidth - show_Img.getWidth()/blockParam.getImageScaleMultiple())/2f;
                            float moveY = (temp_realHeight - show_Img.getHeight()/blockParam.getImageScaleMultiple())/2f;

                            //调整图片显示位置
                            matrix.postTranslate(moveX , moveY);
                            temp_canvas.drawBitmap(show_Img, matrix, imgPaint);
                            //归零，下次使用原位置坐标
                            matrix.postTranslate(-moveX , -moveY);
                        }catch (Exception ex){
                            drawImageSuccess = false;
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        }finally {
                            if(!show_Img.isRecycled()){
                                show_Img.recycle();
                            }
                        }
                        // A failed image draw discards the block bitmap instead of placing an
                        // empty block.
                        if(!drawImageSuccess){
                            temp_print_bitmap.recycle();
                            continue;
                        }
                    }
                    //对temp_print_bitmap进行旋转
                    Matrix m1 = new Matrix();
                    // Rotating about the centre enlarges the bounds for angles that aren't quarter
                    // turns, so the placed rectangle uses the rotated bitmap's size, anchored at
                    // the block's top-left.
                    m1.setRotate(degree, (temp_print_bitmap.getWidth()/2), (temp_print_bitmap.getHeight()/2));
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap,0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);
                    // Clipping happens in the pre-rotation label frame, where printMaxWidth,
                    // printMaxHeight, draw_left and draw_top are all measured; e.g. label
                    // 0,0,384,150 and block 350,100,450,200 leave 350,100,384,150.
                    Rect label_rect = new Rect(0, 0, printMaxWidth, printMaxHeight);
                    Rect block_rect = new Rect(draw_left, draw_top, (draw_left + temp_print_bitmap.getWidth()), (draw_top + temp_print_bitmap.getHeight()));
                    Rect newBlockRect = getNewBlockRect(label_rect, block_rect);
                    if(newBlockRect.isEmpty()){
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                        continue;
                    }
                    //裁剪出块在标签内的部分
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, (newBlockRect.left - draw_left), (newBlockRect.top - draw_top), newBlockRect.width(), newBlockRect.height(), null, true);
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    //对print_bitmap进行旋转
                    Matrix m2 = new Matrix();
                    // The clipped block is turned with the label so its content matches the
                    // rotated label canvas.
                    m2.setRotate(labelDirect * 90, (print_bitmap.getWidth()/2), (print_bitmap.getHeight()/2));
                    print_bitmap = Bitmap.createBitmap(print_bitmap,0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);
                    //各方向下块在标签画布上的坐标：xy1-0°，xy4-90°，xy3-180°，xy2-270°
                    int[] xy1 = {draw_left < 0?0:draw_left, draw_top < 0?0:draw_top};
                    int[] xy2 = {draw_top < 0?0:draw_top, printMaxWidth - (draw_left < 0?0:draw_left) - newBlockRect.width()};
                    int[] xy3 = {printMaxWidth - (draw_left < 0?0:draw_left) - newBlockRect.width(), printMaxHeight - (draw_top < 0?0:draw_top) - newBlockRect.height()};
                    int[] xy4 = {printMaxHeight - (draw_top < 0?0:draw_top) - newBlockRect.height(), draw_left < 0?0:draw_left};
                    Point point = new Point(0, 0);
                    switch (labelDirect){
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
                        case 0:
                        default:
                            point.x = xy1[0];
                            point.y = xy1[1];
                            break;
                    }
                    // For a DDF label every block moves 16 label units left, scaled by
                    // horizontalScale; both coordinates are then clamped at 0 so nothing starts
                    // off the canvas.
                    point.x -= isDdfLabel ? ixvodorPrinterManager.getInstance().MathFloat(16 * horizontalScale) : 0;
                    if(point.x < 0)
                        point.x = 0;
                    if(point.y < 0)
                        point.y = 0;
                    // No paint is passed, but the canvas filter still turns on filtering for this
                    // paste.
                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                    if (print_bitmap != null && !print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                    }
                }
            }
            // The label is copied onto a bitmap exactly one printer line wide; the uncovered right
            // part stays transparent and so yields no dots.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printLabelCanvas = new Canvas(printLabelBitmap);
            printLabelCanvas.drawColor(Color.TRANSPARENT);
            printLabelCanvas.setDrawFilter(pfdFilter);
            printLabelCanvas.drawBitmap(labelBitmap, 0, 0, null);
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }
            imgList.add(printLabelBitmap);
            //当前行字节数
            int currLineByte;
            //map单次循环最大发送高度
            int maxSendHeight;
            //当前图像总循环次数
            int currPrintBlocks;
            //当前发送次数
            int currSendNum;
            //需要打印图像最大长度
            int tempImageWidth, tempImageHeight;
            // After a quarter turn the label's rows equal the pre-rotation width, so these become
            // the height and width caps for the band loop.
            if(labelDirect == 1 || labelDirect == 3)
                printMaxHeight = printMaxWidth;
            printMaxWidth = printerMaxWidth;
            //开始打印循环
            for(int imageIndex=0; imageIndex<imgList.size(); imageIndex++){
                final Bitmap image = imgList.get(imageIndex);
                ixvodorPrinterManager.getInstance().saveDebugImage(image);
                tempImageWidth = (image.getWidth() > printMaxWidth) ? printMaxWidth:image.getWidth();
                tempImageHeight = (image.getHeight() > printMaxHeight) ? printMaxHeight:image.getHeight();
                //计算打印图像需要循环次数
                currLineByte = tempImageWidth / 8;
                if (tempImageWidth % 8 > 0) {
                    currLineByte += 1;
                }
                // Rows per band keep one band at no more than 4096 bytes before compression; with
                // 48 bytes per row this is 85 rows, so a 200-row image splits into bands of 85, 85
                // and 30 rows.
                maxSendHeight = 4096 / currLineByte;
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks += 1;
                }
                for (currSendNum = 0; currSendNum < currPrintBlocks; currSendNum += 1) {
                    int tempSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1)
                        tempSendHeight = tempImageHeight - (currSendNum * maxSendHeight);
                    //剪切出当前所需打印的图像
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, tempSendHeight);
                    // Each band's top records its row offset in the image; left is 0 because every
                    // band spans the full width.
                    int blockLeft = 0, blockTop = currSendNum * maxSendHeight;
                    //重置压缩前字节数组
                    byte[] tempByte = new byte[currLineByte * tempSendHeight];
                    //像素数组
                    int[] pixels = new int[tempImageWidth * tempSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    int pixelsIndex;
                    int alpha;
                    int red;
                    int blue;
                    int green;
                    byte saveByte;
                    int threshold = 128;
                    StringBuilder tempIntStr;
                    for (int y=0; y<tempSendHeight; y++){
                        tempIntStr = new StringBuilder();
                        for (int k=0; k<tempImageWidth; k++) {
                            pixelsIndex = (y * tempImageWidth) + k;
                            if (pixelsIndex > pixels.length) break;
                            int tempPixel = pixels[pixelsIndex];
                            //取ARGB
                            alpha = ((~0xffffff )&tempPixel )>>24;
                            red = ( 0x00ff0000 & tempPixel ) >> 16;
                            green = ( 0x0000ff00 & tempPixel ) >> 8;
                            blue = ( 0x000000ff & tempPixel );
                            //按阀值转黑白，大于阀值为0，小于为1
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
                            pixels[pixelsIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                            tempPixel = pixels[pixelsIndex];
                            // Only fully transparent black and opaque white after thresholding
                            // count as blank; any other result, including partly transparent or
                            // coloured pixels, becomes a dot.
                            if (tempPixel == 0x00000000 || tempPixel == 0xffffffff)
                                tempIntStr.append("0");
                            else
                                tempIntStr.append("1");
                            // At the row's last pixel a partial group is filled with zero bits so
                            // the row ends on a byte boundary; e.g. with 385 dots the final byte
                            // carries one pixel and seven blank bits.
                            if (k == tempImageWidth - 1) {
                                if (tempIntStr.length() < 8) {
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }

                            if (tempIntStr.length() == 8) {
                                // The eight characters read as a binary number, with the leftmost
                                // pixel in the most significant bit.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                //计算位置
                                int byteArrayNum = (((((k + 7) / 8) * 8 + 1) / 8) - 1) + (currLineByte * y);
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xff);
                                // Every second byte of the band, counted across the whole array
                                // rather than per row, is swapped with the one before it, so bytes
                                // A, B are stored as B, A.
                                if ((byteArrayNum + 1) % 2 == 0) {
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
                    getBackBlockParam.setHeight(tempSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    // Each band is compressed on its own with LZO1X before being returned.
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    printGetBack.add(getBackBlockParam);
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }
            //释放所有资源
            if(imgList != null)
                imgList.clear();
            // The caller's background bitmap is recycled and removed from the label parameters, so
            // it can't be drawn again after this call.
            if(labelParam.getBackground() != null)
                if (!labelParam.getBackground().isRecycled()) {
                    labelParam.getBackground().recycle();
                    labelParam.setBackground(null);
                }
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }
            return printGetBack;
        }catch (Exception ex){
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        // Any exception in rendering or packing is printed, and null is returned instead of a
        // partial list.
        return null;
    }

    /**
     * Returns the block's overlap with the label, or an empty 0,0,0,0 rect when either rectangle
     * is empty or they don't overlap, since setIntersect leaves the rectangle unchanged when there
     * is no overlap.
     */
    private Rect getNewBlockRect(Rect label_rect, Rect block_rect){
        Rect newBlock_rect = new Rect(0, 0, 0, 0);
        try {
            if(label_rect.isEmpty() || block_rect.isEmpty()) return newBlock_rect;
            newBlock_rect.setIntersect(label_rect, block_rect);
        }catch (Exception ex){
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newBlock_rect;
    }

}
