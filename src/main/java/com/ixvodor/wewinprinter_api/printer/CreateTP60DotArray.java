/*
 * Renders a label template into a 1-bit dot matrix for a printer whose line is printerOneLineBytes
 * × 8 dots wide. Each block (text, line, rectangle outline or image) is drawn into its own bitmap,
 * rotated by its own angle, clipped to the label and placed onto a label bitmap turned by
 * labelDirect quarter turns. That bitmap is centred or cropped to the printer width, thresholded
 * into bits, split into strips of about 16 KB and LZO-compressed. The singleton holds no per-call
 * state; the static verticalScale is overwritten by every call.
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
 * 生成打印点阵
 */
public class CreateTP60DotArray {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    private volatile static CreateTP60DotArray Instance;
    /**
     * Public and shared: each call to getDotArrayFromPixelsForTP60 stores its verticalScale
     * argument here, so concurrent callers see whichever value was written last. Inside that
     * method the parameter of the same name shadows this field.
     */
    public static float verticalScale = 1.4778326F;

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads from each creating one.
     */
    public static CreateTP60DotArray getInstance() {
        if (Instance == null) {
            synchronized (CreateTP60DotArray.class) {
                if (Instance == null) {
                    Instance = new CreateTP60DotArray();
                }
            }
        }
        return Instance;
    }

    //根据标签模板参数生成点阵
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForTP60(ixvodorPrinterLabelParamHelper labelParam,
                                                                               int labelWidth, int labelHeight, int labelDirect,
                                                                               float horizontalScale, float verticalScale, int printerOneLineBytes) {
        // Any exception is caught at the end, so the caller gets null, not a partial list. The
        // background bitmap held by labelParam is recycled and cleared before return, and each
        // text block's Paint has anti-alias and dither switched off, so the caller's objects are
        // changed by this call.
        try {
            CreateTP60DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> print_get_back = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();
            int label_width_bak;
            int label_start_left = 0;
            // For example, 48 bytes per line gives a 384-dot printable width.
            int print_max_width = printerOneLineBytes * 8;//最大打印宽度，由打印机决定
            int print_max_height; //最大打印高度
            // Directions 1 and 3 are quarter turns, so the label's x axis runs along the paper
            // feed and takes the vertical scale, and its y axis takes the horizontal scale. The
            // scaled height becomes the printed width, so it is the value centred against the
            // printer width.
            if (labelDirect == 1 || labelDirect == 3) {
                label_width_bak = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                if (print_max_width > labelHeight) {
                    label_start_left = (print_max_width - labelHeight) / 2;
                }
                // After rotation the scaled label width is the height of the printed image, which
                // later caps the number of rows sent.
                print_max_height = label_width_bak;
            } else {
                label_width_bak = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (print_max_width > label_width_bak) {
                    // Example: a 300-dot-wide label on a 384-dot printer starts (384 - 300) / 2 =
                    // 42 dots from the left.
                    label_start_left = (print_max_width - label_width_bak) / 2;
                }
                print_max_height = labelHeight;
            }
            // From here on labelWidth and labelHeight are the scaled, unrotated label size; block
            // positions and clipping use these coordinates.
            labelWidth = label_width_bak;
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //生成标签图片：labelBitmap
            Bitmap labelBitmap;
            // The label is built at its unrotated scaled size and only then turned, so for
            // directions 1 and 3 the resulting bitmap is labelHeight wide and labelWidth tall.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            Matrix label_matrix = new Matrix();
            label_matrix.setRotate(labelDirect * 90, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), label_matrix, true);
            Canvas labelCanvas = new Canvas(labelBitmap);
            // With the default source-over mode a transparent fill changes nothing, so a supplied
            // background stays visible; without one the new bitmap is filled white.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);

            //循环画块内容,并截取画板区
            for (int blockIndex = 0; blockIndex < labelParam.getBlockParamList().size(); blockIndex++) {

                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(blockIndex);
                Paint mPaint = blockParam.getPaint();
                // Java's % keeps the sign, so 360 is added and the remainder taken again, which
                // turns -90 into 270. The quarter-turn tests below compare the sum against 90 and 270 only.
                float degree = ((blockParam.getRotation() % 360) + 360) % 360; //角度
                float width = blockParam.getWidth(); //块宽
                float height = blockParam.getHeight();//块高
                float left = blockParam.getLeft(); //block距标签坐标
                float top = blockParam.getTop(); //block距标签上边 未取整
                // Text blocks widen to their longest line as measured by the block's Paint, so
                // text wider than the stored block width is not cut off. A null line array skips
                // the whole block.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) { //如果是文本，按文本内容最长计块宽
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) continue;
                    for (String tempText : tempStringList) {
                        if (tempText == null) continue;
                        float tempWidth = mPaint.measureText(tempText); //文字宽
                        if (tempWidth > width) {
                            width = tempWidth;
                        }
                    }
                }
                // Initial sizes stay in unscaled label units because each block canvas is scaled
                // below, and drawing uses these units.
                int Block_initial_width = ixvodorPrinterManager.getInstance().MathFloat(width);
                int Block_initial_height = ixvodorPrinterManager.getInstance().MathFloat(height);
                int Block_width = Block_initial_width;
                int Block_height = Block_initial_height;
                int Block_left = ixvodorPrinterManager.getInstance().MathFloat(left); //block距标签左边 取整
                int Block_top = ixvodorPrinterManager.getInstance().MathFloat(top); //block距标签上边 取整
                int Block_left_p;
                int Block_top_p;
                // The block's position is scaled with the same axis swap as the label size, so it
                // lands in the scaled label coordinates used for clipping.
                if (labelDirect == 1 || labelDirect == 3) {
                    Block_left_p = ixvodorPrinterManager.getInstance().MathFloat(Block_left * verticalScale); //block左偏移
                    Block_top_p = ixvodorPrinterManager.getInstance().MathFloat(Block_top * horizontalScale); //block上偏移
                } else {
                    Block_left_p = ixvodorPrinterManager.getInstance().MathFloat(Block_left * horizontalScale); //block左偏移
                    Block_top_p = ixvodorPrinterManager.getInstance().MathFloat(Block_top * verticalScale); //block上偏移
                }
                //重写块内容图片时，需要缩放
                if (((labelDirect * 90) + degree) % 360 == 90 || ((labelDirect * 90) + degree) % 360 == 270) { //横向
                    // When label direction plus block angle is a quarter or three-quarter turn,
                    // the block's own width ends up along the paper feed, so it takes the vertical
                    // scale. Angles that are not multiples of 90 fall to the other branch.
                    Block_width = ixvodorPrinterManager.getInstance().MathFloat(Block_width * verticalScale);     //block宽
                    Block_height = ixvodorPrinterManager.getInstance().MathFloat(Block_height * horizontalScale);    //block高
                } else {
                    Block_width = ixvodorPrinterManager.getInstance().MathFloat(Block_width * horizontalScale);    //block宽
                    Block_height = ixvodorPrinterManager.getInstance().MathFloat(Block_height * verticalScale);    //block高
                }
                // Blocks that round to zero or negative size are skipped, because
                // Bitmap.createBitmap rejects such sizes.
                if (Block_width <= 0 || Block_height <= 0) continue;
                Bitmap temp_print_bitmap = Bitmap.createBitmap(Block_width, Block_height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                // The canvas is scaled by the same factors as the bitmap, so content can be drawn
                // in unscaled block units and fill it.
                if (((labelDirect * 90) + degree) % 360 == 90 || ((labelDirect * 90) + degree) % 360 == 270) { //横向
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }
                // Text is left without the draw filter, and its paint has anti-alias off below, so
                // glyph edges stay hard for thresholding.
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);
                }
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) { //画文本
                    try {
                        if (blockParam.getBlockTextParamList() == null) continue;
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        // Line count is the block height divided by one font line height, rounded,
                        // then kept between 1 and the number of strings. Example: height 60 and
                        // line height 19.5 give 3 lines.
                        int total_line = Math.round(Block_initial_height / (fm.descent - fm.ascent + fm.leading)); //总行数=四舍五入
                        if (total_line < 1) total_line = 1;
                        if (total_line > blockParam.getBlockTextParamList().length) {
                            total_line = blockParam.getBlockTextParamList().length;
                        }
                        // Each line gets an equal slot of the block height, truncated by integer
                        // division: 60 / 3 = 20.
                        Rect targetRect = new Rect(0, 0, Block_initial_width, Block_initial_height / total_line); //指定的矩形范围
                        float baseX = 0;
                        // Baseline for the first slot: the font's full top-to-bottom span is
                        // centred in the slot, then fm.top (negative) is subtracted to move from
                        // the box top to the baseline.
                        float baseY = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top; //基线坐标，画布左上角为坐标原点
                        // baseY plus this interval equals the slot height, so the step added after
                        // each drawn line moves the baseline down exactly one slot.
                        float print_text_interval = targetRect.height() - baseY; //行间距
                        float temp_text_base_y = baseY; //基线
                        for (int j = 0; j < total_line; j++) {
                            String tempText = blockParam.getBlockTextParamList()[j];
                            if (tempText != null) {
                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
                                        baseX = Block_initial_width / 2;
                                        break;
                                    case LEFT:
                                        baseX = 0;
                                        break;
                                    case RIGHT:
                                        baseX = Block_initial_width;
                                        break;
                                }
                                canvas.drawText(tempText, baseX, temp_text_base_y, mPaint); //画文本
                                // The baseline advances only after a non-null string is drawn, so
                                // a null entry does not leave a blank slot.
                                temp_text_base_y += baseY + print_text_interval;
                            }
                        }
                    } catch (Exception Ex) {
                        System.out.println("重写文本至图片异常，原因：" + Ex.toString());
                    }
                }
                // Matches every view type whose enum name ends in "line"; the rectangle_line type
                // gets an outline and every other match gets a single horizontal line.
                if (blockParam.getViewType().toString().endsWith("line")) { //画线、线框
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        float start_x = 0; //画线的起点X偏移
                        // Half the stroke width is used as an inset, so a stroke centred on the
                        // path stays inside the bitmap along the top edge.
                        float start_y = blockParam.getLineWidth() / 2f; //画线的起点Y偏移
                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // The outline's right and bottom edges are pulled in by half a stroke.
                            // Example: width 100, height 40 and stroke 4 give corners at x 98 and
                            // y 38, with the left edge at x 2.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(start_x + width - start_y);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(start_y + height - start_y * 2);
                            mPath.moveTo(start_x, start_y);
                            mPath.lineTo(point_x, start_y);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(start_x + start_y, point_y);
                            mPath.lineTo(start_x + start_y, start_y);
                        } else {
                            mPath.moveTo(start_x, start_y);
                            // The straight line spans Block_width, the block width after scaling,
                            // measured along the top inset.
                            mPath.lineTo(Block_width + start_x, start_y);
                        }
                        canvas.drawPath(mPath, linePaint); //画线
                    } catch (Exception Ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + Ex.toString());
                    }
                }
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) { //画图片
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);
                    if (blockParam.getBitmap() == null) continue;
                    // A mutable ARGB_8888 copy is drawn so the block's own bitmap is left as it
                    // was; the copy is recycled in the finally clause whether drawing works or
                    // fails.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) continue;
                    boolean drawImageOK = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is shrunk by imageScaleMultiple and centred in the unscaled
                        // block. Example: a 200×100 image with multiple 2 becomes 100×50, and in a
                        // 120×60 block it is shifted by 10 and 5.
                        matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                        float MoveX = (Block_initial_width - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2f;
                        float MoveY = (Block_initial_height - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2f;
                        matrix.postTranslate(MoveX, MoveY);
                        canvas.drawBitmap(show_Img, matrix, imgPaint); //绘制图片
                        matrix.postTranslate(-MoveX, -MoveY);
                    } catch (Exception Ex) {
                        System.out.println("重写图像至图片异常，原因：" + Ex.toString());
                        drawImageOK = false;
                    } finally {
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                    }
                    // An image that failed to draw drops the whole block, so nothing half-drawn
                    // reaches the label.
                    if (!drawImageOK) continue;
                }
                Matrix m1 = new Matrix();
                // Rotating through createBitmap with a matrix gives a bitmap sized to the rotated
                // bounds, so 90 or 270 degrees swaps the block's width and height.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);
                // The rotated block, placed at its scaled offset, is intersected with the scaled
                // label; a block entirely off the label gives an empty rectangle and is skipped
                // after its bitmap is freed.
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(Block_left_p, Block_top_p, temp_print_bitmap.getWidth() + Block_left_p, temp_print_bitmap.getHeight() + Block_top_p));
                if (newBlockRect.isEmpty()) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    continue;
                }
                // Crop offsets are taken relative to the block, so a block starting at a negative
                // offset loses the part that lies left of or above the label.
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - Block_left_p, newBlockRect.top - Block_top_p, newBlockRect.width(), newBlockRect.height(), null, true);
                if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                }
                m1 = new Matrix(); //90度对应图片位置
                // The clipped block is turned by the same quarter turns as the label bitmap, so
                // its content lines up with the rotated background.
                m1.setRotate(labelDirect * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m1, true);
                // Each xy array maps the clipped block's top-left in the unrotated label to its
                // position after one to three clockwise quarter turns. Example: label 300×200,
                // direction 1, clip at (50, 20) size 100×40 gives x = 200 - 20 - 40 = 140 and y =
                // 50.
                int[] xy1 = new int[]{Block_left_p < 0 ? 0 : Block_left_p, Block_top_p < 0 ? 0 : Block_top_p};
                int[] xy2 = new int[]{Block_top_p < 0 ? 0 : Block_top_p, labelWidth - (Block_left_p < 0 ? 0 : Block_left_p) - newBlockRect.width()};
                int[] xy3 = new int[]{labelWidth - (Block_left_p < 0 ? 0 : Block_left_p) - newBlockRect.width(), labelHeight - (Block_top_p < 0 ? 0 : Block_top_p) - newBlockRect.height()};
                int[] xy4 = new int[]{labelHeight - (Block_top_p < 0 ? 0 : Block_top_p) - newBlockRect.height(), Block_left_p < 0 ? 0 : Block_left_p};
                Point point = new Point(0, 0);
                // Direction 0 and any value other than 1, 2 or 3 take the unrotated position.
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
                // Negative results are clamped so the bitmap is never drawn starting above or left
                // of the label.
                if (point.x < 0) {
                    point.x = 0;
                }
                if (point.y < 0) {
                    point.y = 0;
                }
                // A null paint draws the pixels as they are; content is composited over the
                // background and earlier blocks in list order.
                labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                if (!print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                }
            }
            // The print image is always exactly the printer width wide and as tall as the rotated
            // label.
            Bitmap printLabelBitmap = Bitmap.createBitmap(print_max_width, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printLabelCanvas = new Canvas(printLabelBitmap);
            printLabelCanvas.drawColor(Color.TRANSPARENT);
            printLabelCanvas.setDrawFilter(pfdFilter);

            // A label wider than the printer keeps its centre: equal margins are cut from both
            // sides and the rest is stretched to the printer width. Example: 400 against 384 takes
            // source columns 8 to 392.
            if (labelBitmap.getWidth() > printLabelBitmap.getWidth()) {
                int same_space = (labelBitmap.getWidth() - printLabelBitmap.getWidth()) / 2; //等比缩小差值
                printLabelCanvas.drawBitmap(labelBitmap, new Rect(same_space, 0, labelBitmap.getWidth() - same_space, printLabelBitmap.getHeight()),
                        new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            } else {
                // A narrower label is drawn unscaled at the offset computed earlier, so it is
                // centred on the print head.
                printLabelCanvas.drawBitmap(labelBitmap, label_start_left, 0, null);
            }
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }
            // The list holds this one composed label, so the loop below runs once.
            imgList.add(printLabelBitmap);

            //生成打印的点阵数组，以行为单位
            for (int img_i = 0; img_i < imgList.size(); img_i++) { // 一个元素为第几张标签

                Bitmap image = imgList.get(img_i);

                // The composed image is handed to saveDebugImage before it is converted.
                ixvodorPrinterManager.getInstance().saveDebugImage(image);

                int print_width;     //图片宽度  以像素为单位
                // Width and height are capped to the printer width and label height so no strip
                // reads past the image.
                if (image.getWidth() > print_max_width) { //打印宽度取最大值
                    print_width = print_max_width;
                } else {
                    print_width = image.getWidth();
                }
                int print_height;    //图片高度
                if (image.getHeight() > print_max_height) { //打印高度取最大值
                    print_height = print_max_height;
                } else {
                    print_height = image.getHeight();
                }
                int printLinebyte = 8;
                // Bytes per row are the width in dots rounded up to whole bytes; a trailing
                // partial byte is padded with zero bits below.
                int line_byte = print_width / printLinebyte;                      //图片每行字节数，每8个像素点为一个字节
                if (print_width % printLinebyte > 0) {
                    line_byte = line_byte + 1;
                }

                // Each strip holds about 16 KB of uncompressed dots. Example: 48 bytes per row
                // gives 16384 / 48 ≈ 341 rows per strip.
                int send_limit = ixvodorPrinterManager.getInstance().MathFloat((float) (16 * 1024) / line_byte);           //每次发送数据限制
                // Strip count rounds up. Example: 800 rows at 341 per strip gives 2 full strips
                // plus one, and the last strip is 800 - 682 = 118 rows tall.
                int print_block_num = (print_height / send_limit);   //总印次数=总高/印高
                if (print_height % send_limit > 0) {
                    print_block_num = print_block_num + 1;
                }

                for (int send_num = 0; send_num < print_block_num; send_num++) {     //打印一次
                    int send_height = send_limit;                           //发送总线条数，默认设置为最大值
                    if (send_num == print_block_num - 1) {                  //最后一次发送
                        send_height = print_height - send_num * (send_limit);
                    }
                    Bitmap temp_image = Bitmap.createBitmap(image, 0, send_num * send_limit, print_width, send_height);
                    int block_left = 0; //以像素为单位
                    int block_top = send_num * (send_limit); //以像素为单位
                    byte[] tempByte = new byte[line_byte * send_height];      //每次打印所含点阵字节数
                    int temp_pixels[] = new int[print_width * send_height];
                    // Stride equals print_width, so pixel (x, y) of the strip is at y ×
                    // print_width + x.
                    temp_image.getPixels(temp_pixels, 0, print_width, 0, 0, print_width, temp_image.getHeight());   //返回颜色一维数组
                    StringBuilder sb = new StringBuilder();
                    int threshold = 128; //黑白部分按灰阈值，大于灰阈值为白色，小于为黑色
                    for (int send_h_i = 0; send_h_i < send_height; send_h_i++) { //开始对每一行处理
                        for (int send_W_i = 0; send_W_i < print_width; send_W_i++) {     //遍历每一点像素
                            int pixelsIndex = send_h_i * print_width + send_W_i;    //对应 temp_pixels 索引
                            if (pixelsIndex > temp_pixels.length) break;
                            int tempPixel = temp_pixels[pixelsIndex];
                            // The shift sign-extends for alpha 0x80 and above, but shifting back
                            // by 24 when tempPixel is rebuilt restores the same top byte.
                            int alpha = (tempPixel & 0xFF000000) >> 24;
                            int red = (tempPixel & 0x00FF0000) >> 16;
                            int blue = (tempPixel & 0x000000FF);
                            int green = (tempPixel & 0x0000FF00) >> 8;

                            // Each colour channel is forced to 0 or 255 at the 128 threshold;
                            // alpha is kept unchanged.
                            if (red >= threshold) red = 255;
                            else red = 0;

                            if (blue >= threshold) blue = 255;
                            else blue = 0;

                            if (green >= threshold) green = 255;
                            else green = 0;

                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;

                            // After thresholding, a pixel prints as a dot unless it is fully
                            // transparent black (0) or opaque white. Thus opaque black, coloured
                            // and partly transparent pixels all print.
                            if (tempPixel != 0 && tempPixel != 0xffffffff) { //非透明非白色
                                sb.append("1");
                            } else {
                                sb.append("0");
                            }
                            // On the last pixel of a row, leftover bits are padded with zeros to a
                            // full byte, so every row starts on a fresh byte.
                            if (send_W_i == print_width - 1 && sb.length() < 8) { //行末且二进制少于8位，补0
                                int app_length = 8 - sb.length();
                                for (int add_i = 0; add_i < app_length; add_i++) {
                                    sb.append("0");
                                }
                            }
                            if (sb.length() == 8) { //满8位二进制，开始转换
                                int tempInt = Integer.parseInt(sb.toString(), 2);
                                // The index works out to the byte that holds this pixel in its
                                // row, plus the row offset. Example: x = 7 gives byte 0, and x =
                                // 15 gives byte 1.
                                int byteArrayNum = (((((send_W_i + 7) / 8 * 8) + 1) / 8) - 1) + (line_byte * (send_h_i)); //每两个字节互换位置
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                // Once the second byte of a pair is written at an odd index, the
                                // pair is exchanged. Parity is taken on the index within the whole
                                // strip, not the row, so with an odd bytes-per-row count a pair
                                // can span two rows.
                                if ((byteArrayNum + 1) % 2 == 0) {  //双数替换位置
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                sb = new StringBuilder();
                            }
                        }
                    }
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(print_width);
                    getBackBlockParam.setHeight(send_height);
                    getBackBlockParam.setLeft(block_left);
                    getBackBlockParam.setTop(block_top);
                    //开启压缩
                    tempByte = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(tempByte);
                    print_get_back.add(getBackBlockParam);
                    if (temp_image != null && !temp_image.isRecycled()) {
                        temp_image.recycle();
                    }
                }
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }
            if (imgList != null) {
                imgList.clear();
            }
            // The background is recycled and cleared on the caller's labelParam, so a second call
            // with the same object draws on plain white.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }
            return print_get_back;
        } catch (Exception Ex) {
            // Every failure, including bitmap allocation and compression, ends here and the method
            // returns null.
            System.out.println("生成块点阵内容异常，原因：" + Ex.toString());
        }
        return null;
    }

    /**
     * Returns the overlap of a block with the label, or a zero-size rectangle when either is empty
     * or they do not meet.
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            // setIntersect leaves newRect untouched when the rectangles do not overlap, so it
            // stays at 0,0,0,0 and the caller sees it as empty.
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception Ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + Ex.getMessage());
        }
        return newRect;
    }

}
