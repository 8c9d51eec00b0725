/*
 * Renders a label's text, line, rectangle and image blocks onto one bitmap sized to the printer
 * head. It then turns that bitmap into 1-bit rows, eight dots per byte, split into bands of about
 * 16 KB that are each compressed with LZO. getInstance hands out one shared instance, created
 * lazily under a lock. getDotArrayFromPixelsForCP50 does all the work: it scales and rotates the
 * label canvas by the label direction, then draws each block into its own scaled bitmap and
 * rotates it by the block angle. Each block is clipped to the label through getNewBlockRect and
 * pasted at a position corrected for the label rotation. On a successful run the caller's
 * background bitmap is recycled and cleared, and the static verticalScale is left holding the last
 * scale passed in.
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

public class CreateCP50DotArray {

    /**
     * Volatile so that the unlocked first check in getInstance cannot see a reference to a
     * half-built object.
     */
    private static volatile CreateCP50DotArray instance;

    /**
     * Starting value only: every call of getDotArrayFromPixelsForCP50 overwrites this shared
     * field. Inside that method a parameter of the same name hides it.
     */
    public static float verticalScale = 1.4778326F;    //垂直放大系数

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads from each creating one.
     */
    public static CreateCP50DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateCP50DotArray.class) {
                if (instance == null) {
                    instance = new CreateCP50DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Returns one helper per band, carrying the head-width dot count, the band height, left 0, the
     * band's first row as top, and the LZO-compressed bits. Returns null if any exception escapes.
     * labelDirect counts quarter turns. Values other than 1, 2 or 3 take the unrotated placement.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCP50(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        try {
            // Writes the static field through the instance, so concurrent callers share the last
            // value. The rest of the method reads the parameter.
            this.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();

            // The head width in dots, for example 48 bytes per line gives 384 dots.
            int widthOffset = 0, printerMaxWidth = printerOneLineBytes * 8;    //当前打印机的最大支持打印宽度
            int printMaxHeight; //打印的最大高度

            //经过处理的标签宽高
            int printerWidth, printerHeight;

            // Directions 1 and 3 turn the label by 90 or 270 degrees. The label width then runs
            // along the feed and takes the vertical scale. printMaxHeight is the side that
            // becomes the printed height. widthOffset centres the across-head side, so 300 dots
            // on a 384-dot head gives an offset of 42.
            if (labelDirect == 1 || labelDirect == 3) {
                //标签内容的打印宽高
                printerWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                printerHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                // When the label is at least as wide as the head, the offset stays 0 and the wide
                // label is cropped to the head later instead.
                if (printerMaxWidth > printerHeight) {
                    widthOffset = (printerMaxWidth - printerHeight) / 2;
                }
                // After the quarter-turn rotation the label width becomes the bitmap height, so it
                // caps the rows sent to the printer.
                printMaxHeight = printerWidth;
            } else {
                //标签内容的打印宽高
                printerHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                printerWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                if (printerMaxWidth > printerWidth) {
                    widthOffset = (printerMaxWidth - printerWidth) / 2;
                }
                printMaxHeight = printerHeight;
            }

            // Clears no paint flags and turns on anti-aliasing and bitmap filtering for any canvas
            // it is set on.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            //创建标签位图、画布、加载画布
            Bitmap labelBitmap;
            if (labelParam.getBackground() != null) {
                // The background is stretched to the scaled, still unrotated label size before the
                // whole label is turned.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printerWidth, printerHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(printerWidth, printerHeight, Bitmap.Config.ARGB_8888);
            }
            //标签整体旋转
            Matrix labelMatrix = new Matrix();
            // Rotating through createBitmap with a matrix sizes the result to the rotated bounds.
            // In directions 1 and 3 the sides swap, so a 300x200 label becomes 200x300.
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // A blank label is filled white so empty areas binarize to no dot. Drawing TRANSPARENT
            // in the default source-over mode leaves the background pixels unchanged.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);

            for (int blockIndex = 0; blockIndex < labelParam.getBlockParamList().size(); blockIndex++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(blockIndex);

                Paint mPaint = blockParam.getPaint();
                //获取角度及块的位置
                float degree = ((blockParam.getRotation() % 360) + 360) % 360;
                float xl = blockParam.getWidth();
                float xh = blockParam.getHeight();

                float blockLeft = blockParam.getLeft();
                float blockTop = blockParam.getTop();

                // A text block is widened to its widest line as measured with the block's own
                // paint, so long lines are not cut off.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) {
                        continue;
                    }
                    for (String tempText : tempStringList) {
                        if (tempText == null) continue;
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > xl) {
                            xl = tempWidth;
                        }
                    }
                }

                int tempXl = ixvodorPrinterManager.getInstance().MathFloat(xl);
                int tempXh = ixvodorPrinterManager.getInstance().MathFloat(xh);

                // These keep the unscaled size. Text layout and image centring work in unscaled
                // units because the block canvas is scaled below.
                int rWidth = tempXl;
                int rHeight = tempXh;

                int left = ixvodorPrinterManager.getInstance().MathFloat(blockLeft);
                int top = ixvodorPrinterManager.getInstance().MathFloat(blockTop);

                //对块的位置缩放
                if (labelDirect == 1 || labelDirect == 3) {
                    left = ixvodorPrinterManager.getInstance().MathFloat(left * verticalScale);
                    top = ixvodorPrinterManager.getInstance().MathFloat(top * horizontalScale);
                } else {
                    left = ixvodorPrinterManager.getInstance().MathFloat(left * horizontalScale);
                    top = ixvodorPrinterManager.getInstance().MathFloat(top * verticalScale);
                }

                //对块的宽高缩放
                if ((degree + 90 * labelDirect) % 360 == 90f || (degree + 90 * labelDirect) % 360 == 270f) {
                    tempXl = ixvodorPrinterManager.getInstance().MathFloat(tempXl * verticalScale);
                    tempXh = ixvodorPrinterManager.getInstance().MathFloat(tempXh * horizontalScale);
                } else {
                    tempXl = ixvodorPrinterManager.getInstance().MathFloat(tempXl * horizontalScale);
                    tempXh = ixvodorPrinterManager.getInstance().MathFloat(tempXh * verticalScale);
                }

                // Skips blocks that scale to nothing, since createBitmap does not accept a zero
                // width or height.
                if (tempXl <= 0 || tempXh <= 0) {
                    continue;
                }
                //创建块位图
                Bitmap tempPrintBitmap = Bitmap.createBitmap(tempXl, tempXh, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(tempPrintBitmap);
                canvas.drawColor(Color.TRANSPARENT);

                //缩放画布
                if ((degree + 90 * labelDirect) % 360 == 90f || (degree + 90 * labelDirect) % 360 == 270f) {
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }

                // Text skips the smoothing filter, and its paint has anti-aliasing and dither
                // turned off below. This keeps glyph edges hard for the later threshold.
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);
                }

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null) {
                            // Skipping here also skips placing this block on the label.
                            continue;
                        }
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);
                        //加载文本内容
                        Paint.FontMetrics fm = mPaint.getFontMetrics();

                        //计算文本行数
                        int totalLine = Math.round(rHeight / (fm.descent - fm.ascent + fm.leading));

                        if (totalLine < 1) {
                            totalLine = 1;
                        }
                        if (totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }

                        // Each line gets an equal slot of the block height, using integer
                        // division.
                        Rect targetRect = new Rect(0, 0, rWidth, rHeight / totalLine);

                        // Centres the font's top-to-bottom box in the slot, where fm.top is
                        // negative. Slot 20, top -18, bottom 4 gives baseline 17 and margin 3, so
                        // each step below moves down one 20-unit slot.
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;
                        float margin = targetRect.height() - baseline;

                        float widthThis = 0f, heightThis = baseline;

                        for (int j = 0; j < totalLine; j++) {
                            String tempText = blockParam.getBlockTextParamList()[j];

                            if (tempText == null) {
                                continue;
                            }

                            // Chooses the x anchor per alignment: left edge, middle (integer half
                            // of rWidth) or right edge of the unscaled block.
                            switch (blockParam.getPaintTextAlign()) {
                                case CENTER:
                                    widthThis = rWidth / 2;
                                    break;
                                case RIGHT:
                                    widthThis = rWidth;
                                    break;
                                default:
                                    widthThis = 0f;
                                    break;
                            }
                            canvas.drawText(tempText, widthThis, heightThis, mPaint);

                            heightThis += (baseline + margin);
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                // Matches every enum constant whose name ends in "line", so both plain lines and
                // rectangle outlines come here.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        // A stroke is centred on its path, so moving the path in by half the
                        // stroke width keeps the top edge inside the bitmap.
                        float offsetLength = blockParam.getLineWidth() / 2.0f;
                        float leftOffset = 0, topOffset = offsetLength;
                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // Corners are pulled in from the right and bottom edges. Stroke 2 on a
                            // 100x50 block gives corners (0,1), (99,1), (99,49), (1,49) and back
                            // to (1,1).
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(leftOffset + xl - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(topOffset + xh - 2 * offsetLength);
                            mPath.moveTo(leftOffset, topOffset);
                            mPath.lineTo(point_x, topOffset);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(leftOffset + offsetLength, point_y);
                            mPath.lineTo(leftOffset + offsetLength, topOffset);
                        } else {
                            // A plain line runs along the top of the block for its full width. The
                            // block rotation later sets its direction.
                            mPath.moveTo(leftOffset, topOffset);
                            mPath.lineTo(xl + leftOffset, topOffset);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1.0f);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);

                    if (blockParam.getBitmap() == null) {
                        continue;
                    }
                    //将图像复制到画布上
                    Bitmap showImg = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (showImg == null) {
                        continue;
                    }
                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        //图片缩放
                        matrix.postScale(1.0f / blockParam.getImageScaleMultiple(), 1.0f / blockParam.getImageScaleMultiple());
                        //图片平移，居中于块内
                        float bitmapMoveX = (rWidth - showImg.getWidth() / blockParam.getImageScaleMultiple()) / 2.0f;
                        float bitmapMoveY = (rHeight - showImg.getHeight() / blockParam.getImageScaleMultiple()) / 2.0f;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);

                        canvas.drawBitmap(showImg, matrix, imgPaint);
                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception ex) {
                        drawImageSuccess = false;
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                    } finally {
                        if (!showImg.isRecycled()) {
                            showImg.recycle();
                        }
                    }
                    // A failed image draw skips placing this block.
                    if (!drawImageSuccess) {
                        continue;
                    }
                }

                //块位图旋转
                Matrix m1 = new Matrix();
                // Rotating around the centre through createBitmap grows the bitmap to the rotated
                // bounds. Its top-left still sits at left and top.
                m1.setRotate(degree, tempPrintBitmap.getWidth() / 2, tempPrintBitmap.getHeight() / 2);
                tempPrintBitmap = Bitmap.createBitmap(tempPrintBitmap, 0, 0, tempPrintBitmap.getWidth(), tempPrintBitmap.getHeight(), m1, true);

                //块在标签位图内的区域
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, printerWidth, printerHeight), new Rect(left, top, left + tempPrintBitmap.getWidth(), top + tempPrintBitmap.getHeight()));

                // An empty result means the block lies wholly outside the label, so its bitmap is
                // freed and nothing is drawn.
                if (newBlockRect.isEmpty()) {
                    if (!tempPrintBitmap.isRecycled()) {
                        tempPrintBitmap.recycle();
                    }
                    continue;
                }
                // Crops to the visible part. A block at left -10 starts its crop 10 dots in.
                Bitmap printBitmap = Bitmap.createBitmap(tempPrintBitmap, newBlockRect.left - left, newBlockRect.top - top, newBlockRect.width(), newBlockRect.height(), null, true);

                if (tempPrintBitmap != null && !tempPrintBitmap.isRecycled()) {
                    tempPrintBitmap.recycle();
                }

                Matrix m2 = new Matrix();
                // The clipped piece is turned by the same quarter turns as the label so it lines
                // up with the rotated label bitmap.
                m2.setRotate(90 * labelDirect, printBitmap.getWidth() / 2, printBitmap.getHeight() / 2);
                printBitmap = Bitmap.createBitmap(printBitmap, 0, 0, printBitmap.getWidth(), printBitmap.getHeight(), m2, true);

                // Each array maps the piece's clamped unrotated top-left into the rotated label
                // for one quarter turn. For direction 1, a 300x200 label and a 40x30 piece at
                // (50,20), the switch picks (200-20-30, 50) = (150, 50).
                int[] xy1 = new int[]{left < 0 ? 0 : left, top < 0 ? 0 : top};                    //no           0
                int[] xy2 = new int[]{top < 0 ? 0 : top, printerWidth - (left < 0 ? 0 : left) - newBlockRect.width()};  //顺90           1
                int[] xy3 = new int[]{printerWidth - (left < 0 ? 0 : left) - newBlockRect.width(), printerHeight - (top < 0 ? 0 : top) - newBlockRect.height()};   //顺180           2
                int[] xy4 = new int[]{printerHeight - (top < 0 ? 0 : top) - newBlockRect.height(), left < 0 ? 0 : left};   //顺270           3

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
                // Clamps so a piece never starts outside the label bitmap.
                if (point.x < 0) {
                    point.x = 0;
                }
                if (point.y < 0) {
                    point.y = 0;
                }
                labelCanvas.drawBitmap(printBitmap, point.x, point.y, null);
                //释放位图
                if (!printBitmap.isRecycled()) {
                    printBitmap.recycle();
                }
            }

            // The final image is exactly head-wide and as tall as the rotated label.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);

            // A label wider than the head is cropped equally on both sides: width 400 on 384 dots
            // keeps columns 8 to 392. A narrower one is centred by widthOffset.
            if (labelBitmap.getWidth() > printLabelBitmap.getWidth()) {
                int offsetX = (labelBitmap.getWidth() - printLabelBitmap.getWidth()) / 2;
                printCanvas.drawBitmap(labelBitmap, new Rect(offsetX, 0, labelBitmap.getWidth() - offsetX, printLabelBitmap.getHeight()), new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            } else {
                printCanvas.drawBitmap(labelBitmap, widthOffset, 0, null);
            }

            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }

            // The list holds just this one bitmap, so the loop below runs once.
            imgList.add(printLabelBitmap);

            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                ixvodorPrinterManager.getInstance().saveDebugImage(image);
                //获取位图宽高
                int tempImageWidth, tempImageHeight;
                // Caps the converted area at the head width and at the label's printed height.
                if (image.getWidth() > printerMaxWidth) {
                    tempImageWidth = printerMaxWidth;
                } else {
                    tempImageWidth = image.getWidth();
                }
                if (image.getHeight() > printMaxHeight) {
                    tempImageHeight = printMaxHeight;
                } else {
                    tempImageHeight = image.getHeight();
                }

                //一行打印占用的字节数
                int lineByteCount = tempImageWidth / 8;
                if (tempImageWidth % 8 > 0) {
                    lineByteCount++;
                }

                //每块最多16K字节，计算每块最多的行数
                int OneBlockMaxHeightLine = ixvodorPrinterManager.getInstance().MathFloat(16.0f * 1024 / lineByteCount);

                // Band count rounded up: 1000 rows at 341 per band gives 3 bands, the last holding
                // 318 rows.
                int maxBlockColumn = tempImageHeight / OneBlockMaxHeightLine;
                if (tempImageHeight % OneBlockMaxHeightLine > 0) {
                    maxBlockColumn++;
                }

                for (int i = 0; i < maxBlockColumn; i++) {
                    int blockHeightThis = OneBlockMaxHeightLine;
                    if (i == maxBlockColumn - 1) {
                        blockHeightThis = tempImageHeight - i * OneBlockMaxHeightLine;
                    }
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, i * OneBlockMaxHeightLine, tempImageWidth, blockHeightThis);

                    int left = 0;
                    // Bands are stacked by row offset. Every band starts at column 0.
                    int top = i * OneBlockMaxHeightLine;
                    byte[] tempByte = new byte[lineByteCount * blockHeightThis];
                    //获取位图的宽
                    int width = tempImage.getWidth();

                    //迭代位图的全部像素，设置相应的二进制
                    int[] pixels = new int[width * blockHeightThis];

                    // Reads the band as packed ARGB ints, one row of width ints after another.
                    tempImage.getPixels(pixels, 0, width, 0, 0, width, tempImage.getHeight());

                    int threshold = 128;
                    int tempInt = 0;
                    for (int row = 0; row < blockHeightThis; row++) {
                        StringBuilder sb = new StringBuilder();
                        for (int pixelX = 0; pixelX < width; pixelX++) {
                            int pixelsIndex = row * width + pixelX;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[pixelsIndex];
                            // The arithmetic shift makes alpha negative from 128 up, but shifting
                            // back left by 24 restores the original alpha byte in tempInt.
                            int alphanum = 0xFF000000 & tempPixel;
                            alphanum = alphanum >> 24;
                            int red = 0x00FF0000 & tempPixel;
                            red = red >> 16;
                            int green = 0x0000FF00 & tempPixel;
                            green = green >> 8;
                            int blue = 0x000000FF & tempPixel;
                            //按阈值对各颜色分量二值化，全透明与纯白视为空白
                            tempInt = (alphanum << 24 | ((red >= threshold ? 255 : 0) << 16) | ((green >= threshold ? 255 : 0) << 8) | (blue >= threshold ? 255 : 0));

                            // Only fully transparent black (0) and opaque white (-1) are blank.
                            // Opaque 0xFF808080 snaps to white and gives no dot, 0xFF7F7F7F snaps
                            // to black and prints, and semi-transparent white prints too.
                            if (tempInt != 0 && tempInt != -1) {
                                sb.append("1");
                            } else {
                                sb.append("0");
                            }

                            //最后一列，不足8位补0
                            if (pixelX == width - 1 && sb.length() < 8) {
                                for (int k = 0, l = 8 - sb.length(); k < l; k++) {
                                    sb.append("0");
                                }
                            }

                            if (sb.length() == 8) {
                                // The eight characters read as a binary number, so the leftmost
                                // pixel lands in the most significant bit.
                                tempInt = Integer.parseInt(sb.toString(), 2);

                                // Byte index of the column within its row. ((pixelX + 7) / 8 * 8 +
                                // 1) / 8 - 1 is the 0-based byte holding this column, so pixelX 7
                                // gives byte 0 and pixelX 15 gives byte 1. A short last byte also
                                // lands right: with width 10, pixelX 9 gives byte 1. Adding
                                // lineByteCount * row moves to the start of the row.
                                int byteArrayNum = pixelX / 8 + lineByteCount * row;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xff);

                                sb.delete(0, sb.length());
                            }
                        }
                    }

                    ixvodorPrinterByteArrayHelper byteArrayHelper = new ixvodorPrinterByteArrayHelper();
                    byteArrayHelper.setWidth(tempImageWidth);
                    byteArrayHelper.setHeight(blockHeightThis);
                    byteArrayHelper.setLeft(left);
                    byteArrayHelper.setTop(top);
                    // The whole band is compressed as one buffer. Its uncompressed length is
                    // lineByteCount times the band height.
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    byteArrayHelper.setByteArray(compressOut);
                    printGetBack.add(byteArrayHelper);

                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                    }
                }
                // This frees printLabelBitmap too, so the later recycle check finds it already
                // recycled.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }

            if (imgList != null) {
                imgList.clear();
            }

            // Frees the caller's background and clears it from the label parameters, so a repeated
            // call draws without a background unless a new one is set.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }

            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
            }
            return printGetBack;
        } catch (Exception ex) {
            // Any failure ends in a null return. Bitmaps made before the failure are not recycled
            // here.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        return null;
    }

    /**
     * 获取块在模板内的区域
     *
     * @param labelRect 效果图模板大小
     * @param blockRect 块大小
     * @return 块在模板中的位置区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Starts as an empty rect, which is returned when either input is empty. If the rects do
        // not meet, setIntersect leaves it unchanged, so the result is empty too.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            } else {
                //最终块在标签上显示的大小
                newRect.setIntersect(labelRect, blockRect);
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
