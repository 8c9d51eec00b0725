/*
 * Renders label models into printable bitmaps. createLabelBitmap takes a list that holds either
 * ready-made Bitmaps or Label objects, and turns each Label into one canvas sized to its width and
 * height times the dot count. Onto that canvas it draws an optional asset background, then each
 * text, barcode, QR code, graphic, line or rectangle block through CanvasUtils. It then rotates
 * the finished canvas by the label's orientation. Text blocks are clipped to the label and, for
 * rotated text, get swapped bounds and remapped alignments in the createNewBlock helpers. Helpers
 * for loading asset or drawable images, scaling and list casting support that flow.
 */
package cn.com.ixvodor.extapi.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.GraphicBlock;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.LineBlock;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.RectBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils {
    /**
     * Used instead of each block's normal background when ifDebug is true, so the area every block
     * covers shows up on the output.
     */
    private static final String backColorString="#806F6F6F";//背景调试色
    /**
     * Description:根据输入的标签对象集合 生成标签位图集合;
     * @param labels 标签对象集合(Label或Bitmap),
     * @return 位图列表
     */
    public static List<Bitmap> createLabelBitmap(List<Object> labels,int dot,boolean ifDebug) {
        // Only the first element decides the path, so the list must be non-empty, and every
        // element is then cast to that element's type. A list whose first element is neither type
        // yields an empty result.
        List<Bitmap> labelBitmapList = new ArrayList<>();
        if(labels.get(0) instanceof Bitmap){
            labelBitmapList=BitmapUtils.objectConvert2Bitmap(labels);
        }else if(labels.get(0) instanceof Label){
            List<Label> labelList = BitmapUtils.objectConvert2Label(labels);
            for (Label label:labelList) {
                Bitmap bitmap = createLabelBitmap(label,dot,ifDebug);
                labelBitmapList.add(bitmap);
            }
        }
        return labelBitmapList;
    }

    /**
     * Description:根据输入的标签对象及对应的自定义Dot的数,创建对应的点数画布上的位图,截掉超出标签范围的部份.
     * @param label 标签对象,
     * @param dot 用户自定义dot点数
     * @param ifDebug 是否调试模式
     * @return Bitmap 按标签方向旋转后的标签位图
     */
    public static Bitmap createLabelBitmap(Label label,int dot,boolean ifDebug) {
        // 标签宽高乘以dot数得到画布的像素尺寸
        Bitmap newBitmap=Bitmap.createBitmap((int)(label.labelWidth*dot), (int)(label.labelHeight*dot), Bitmap.Config.ARGB_8888);

        // All blocks are drawn in label coordinates multiplied by dot. For example, a block at
        // x=2.5 with dot 8 lands at pixel 20.
        Canvas canvas = new Canvas(newBitmap);
        // The background is drawn only when the flag is set, a name is given and the context is
        // still alive. It is drawn unscaled at the origin, under every block because it is painted
        // first.
        if (label.isBackground&&""!= label.previewGraphicName&&null!= label.context&&UIUtils.isContextExisted(label.context)) {
            Bitmap backTmp = BitmapUtils.invokeResouceBitmap(label.context, label.previewGraphicName);
            if (null != backTmp) {
                canvas.drawBitmap(backTmp,0, 0,new Paint());
            }
        }
        Block[] blocks = label.blocks;
        for (Block block : blocks) {
            if (null == block) {
                System.out.println("有空内容块");
            } else if ((label.labelHeight - block.y <= 0) || (label.labelWidth - block.x <= 0)) {
                System.out.println("有内容块不在标签区域内");
            } else {
                if (block.type == WwCommon.BlockType.Text) {
                    TextBlock txtBlock = (TextBlock) block;
                    TextPaint txtPaint = new TextPaint();
                    txtPaint.setColor(Color.BLACK);
                    txtPaint.setTextSize(txtBlock.fontSize*dot);
                    Typeface font;
                    if(null==txtBlock.myFont){
                        font = Typeface.create(txtBlock.fontName, txtBlock.textStyle);//新建字体样式
                        txtPaint.setTypeface(font);
                    }else{
                        txtPaint.setTypeface(txtBlock.myFont);
                    }
                    // A zero or negative limit means the whole label size. These defaults are
                    // written back into the caller's block before it is cloned.
                    txtBlock.maxW = txtBlock.maxW<=0 ? label.labelWidth : txtBlock.maxW;
                    txtBlock.maxH = txtBlock.maxH<=0 ? label.labelHeight : txtBlock.maxH;

                    // The orientation helpers change bounds and alignment, so they work on a clone
                    // and leave the caller's block unchanged for later renders.
                    TextBlock newBlock=txtBlock.clone();
                    if (newBlock.oritention==WwCommon.Oritention.Oritention90){
                        newBlock=createNewBlock90(label, newBlock);
                    }else if (newBlock.oritention==WwCommon.Oritention.Oritention180){
                        newBlock=createNewBlock180(label, newBlock);
                    }else if (newBlock.oritention==WwCommon.Oritention.Oritention270){
                        newBlock=createNewBlock270(label, newBlock);
                    }else {
                        // For unrotated text the box is clipped to the label. For example, with a
                        // label height of 30, y=25 and maxH=10, maxH becomes 5.
                        if (newBlock.maxH > (label.getLabelHeight() - newBlock.y)) {
                            newBlock.maxH = label.getLabelHeight() - newBlock.y;
                        }
                        if (newBlock.maxW > (label.getLabelWidth() - newBlock.x)) {
                            newBlock.maxW = label.getLabelWidth() - newBlock.x;
                        }
                    }
                    // Sizes are converted to pixels and truncated. For example, a maxW of 25.5 at
                    // dot 8 gives 204 px.
                    Bitmap txtBitmap = CanvasUtils.drawText(newBlock.content, txtPaint,
                            (int) (newBlock.maxW*dot), (int) (newBlock.maxH * dot),
                            (int)(newBlock.lineOffset*dot), newBlock.oritention.getValue(), newBlock.horizontalAlignment, newBlock.verticalAlignment,
                            newBlock.needResize,
                            ifDebug?Color.parseColor(backColorString):Color.TRANSPARENT);
                    if (null != txtBitmap) {
                        canvas.drawBitmap(txtBitmap, (int)(newBlock.x*dot),(int) (newBlock.y*dot), txtPaint);
                    }
                } else if (block.type == WwCommon.BlockType.Barcode) {
                    BarcodeBlock barcodeBlock=(BarcodeBlock) block;
                    // Barcode and QR code images get a white background outside debug mode, while
                    // text, graphics, lines and rectangles stay transparent.
                    Bitmap barcodeBitmap = CanvasUtils.drawBarcode(barcodeBlock.content, (int) (barcodeBlock.width*dot),
                            (int) (barcodeBlock.height*dot), barcodeBlock.needResize, barcodeBlock.needReverseColor, barcodeBlock.errorCorrectionLevel,
                            barcodeBlock.oritention.getValue(),ifDebug?Color.parseColor(backColorString):Color.WHITE);
                    if (null != barcodeBitmap){
                        canvas.drawBitmap(barcodeBitmap,(int)(barcodeBlock.x*dot), (int)(barcodeBlock.y*dot), new Paint());
                    }

                } else if (block.type == WwCommon.BlockType.Qrcode) {
                    QrcodeBlock qrcodeBlock=(QrcodeBlock) block;
                    // Only width is passed as the size for a QR code, along with the logo size
                    // scaled by dot.
                    Bitmap qrcodeBitmap = CanvasUtils.drawQrcode(qrcodeBlock.content, (int) (qrcodeBlock.width*dot),
                             qrcodeBlock.needResize, qrcodeBlock.needReverseColor, qrcodeBlock.errorCorrectionLevel,
                            qrcodeBlock.oritention.getValue(),ifDebug?Color.parseColor(backColorString):Color.WHITE,
                            (int)(qrcodeBlock.logoWidth*dot),(int) (qrcodeBlock.logoHeight*dot),qrcodeBlock.logo,qrcodeBlock.context);
                    if (null != qrcodeBitmap){
                        canvas.drawBitmap(qrcodeBitmap,(int)(qrcodeBlock.x*dot), (int)(qrcodeBlock.y*dot), new Paint());
                    }

                } else if (block.type == WwCommon.BlockType.Graphic) {
                    GraphicBlock graphicBlock=(GraphicBlock) block;
                    Bitmap graphicBitmap = null;
                    // A graphic block with no graphic set draws nothing.
                    if (null != graphicBlock.graphic) {
                        graphicBitmap = CanvasUtils.drawGraphic(graphicBlock.context, (int) (graphicBlock.width*dot),(int) (graphicBlock.height*dot),
                                graphicBlock.graphic, graphicBlock.oritention.getValue(), ifDebug?Color.parseColor(backColorString):Color.TRANSPARENT);
                    }
                    if (null != graphicBitmap){
                        canvas.drawBitmap(graphicBitmap,(int)(graphicBlock.x*dot),(int) (graphicBlock.y*dot), new Paint());
                    }

                } else if (block.type == WwCommon.BlockType.Line) {
                    LineBlock lineBlock=(LineBlock) block;
                    Paint linePaint = new Paint();
                    linePaint.setColor(Color.BLACK);
                    Bitmap lineBitmap = CanvasUtils.drawLine((int) (lineBlock.width*dot),
                            (int) (lineBlock.height*dot), lineBlock.oritention.getValue(),
                            linePaint, ifDebug?Color.parseColor(backColorString):Color.TRANSPARENT);
                    if (null != lineBitmap)
                        canvas.drawBitmap(lineBitmap,(int)(lineBlock.x*dot),(int) (lineBlock.y*dot), new Paint());

                } else if (block.type == WwCommon.BlockType.Rect) {
                    Paint rectPaint = new Paint();
                    rectPaint.setColor(Color.BLACK);
                    RectBlock rectBlock=(RectBlock) block;
                    Bitmap rectBitmap = CanvasUtils.drawRect((int) (rectBlock.width*dot),
                            (int) (rectBlock.height*dot), (int) (rectBlock.thinkness*dot),
                            rectBlock.oritention.getValue(),
                            rectPaint, ifDebug?Color.parseColor(backColorString):Color.TRANSPARENT);

                    if (null != rectBitmap) canvas.drawBitmap(rectBitmap,(int) (rectBlock.x*dot),(int) (rectBlock.y*dot), new Paint());
                }
            }
        }
        // Blocks are placed in unrotated label space, and the whole canvas is then turned once by
        // the label's orientation.
        return CanvasUtils.rotateBitmap(newBitmap,label.getOritention().getValue());
    }

    /**
     * For 90-degree text, vertical label alignment is mapped to horizontal text alignment
     * (top→left, bottom→right) and horizontal to vertical (left→bottom, right→top). This is
     * skipped when the global cancel flag is set, and alignment values outside these cases are
     * kept.
     */
    private static TextBlock createNewBlock90(Label label,TextBlock textBlock){
        if(!WwPrintUtils.cancelAlignmentAutoSwitch){
            Enum oldVerticalAlign = textBlock.verticalAlignment;
            Enum oldHoriAlign = textBlock.horizontalAlignment;
            if(oldVerticalAlign==WwCommon.VerticalAlignment.Top)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
            else if (oldVerticalAlign==WwCommon.VerticalAlignment.Center)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Center;
            else if (oldVerticalAlign==WwCommon.VerticalAlignment.Bottom)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Right;
            if(oldHoriAlign==WwCommon.HorizontalAlignment.Left)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Bottom;
            else if (oldHoriAlign==WwCommon.HorizontalAlignment.Center)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Center;
            else if (oldHoriAlign==WwCommon.HorizontalAlignment.Right)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Top;
        }
        // The text runs along the label height, so width and height limits trade places before
        // clipping. For example, on a 40x30 label with x=10, y=5, maxW=40 and maxH=30, the swap
        // gives 30/40, and the clip then gives maxW=25 (30-5) and maxH=30 (40-10).
        float w = textBlock.maxW;
        textBlock.maxW = textBlock.maxH;
        textBlock.maxH = w;
        if (textBlock.maxW > (label.getLabelHeight() - textBlock.y)) {
            textBlock.maxW = label.getLabelHeight() - textBlock.y;
        }
        if (textBlock.maxH > (label.getLabelWidth() - textBlock.x)) {
            textBlock.maxH = label.getLabelWidth() - textBlock.x;
        }
        return textBlock;
    }

    /**
     * At 180 degrees each alignment flips to its opposite (top↔bottom, left↔right), with center
     * kept. The bounds are not swapped and are clipped just as for unrotated text.
     */
    private static TextBlock createNewBlock180(Label label,TextBlock textBlock){
        if(!WwPrintUtils.cancelAlignmentAutoSwitch){
            Enum oldVerticalAlign = textBlock.verticalAlignment;
            Enum oldHoriAlign = textBlock.horizontalAlignment;
            if(oldVerticalAlign==WwCommon.VerticalAlignment.Top)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Bottom;
            else if (oldVerticalAlign==WwCommon.VerticalAlignment.Center)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Center;
            else if (oldVerticalAlign==WwCommon.VerticalAlignment.Bottom)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Top;
            if(oldHoriAlign==WwCommon.HorizontalAlignment.Left)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Right;
            else if (oldHoriAlign==WwCommon.HorizontalAlignment.Center)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Center;
            else if (oldHoriAlign==WwCommon.HorizontalAlignment.Right)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
        }
        if (textBlock.maxH > (label.getLabelHeight() - textBlock.y)) {
            textBlock.maxH = label.getLabelHeight() - textBlock.y;
        }
        if (textBlock.maxW > (label.getLabelWidth() - textBlock.x)) {
            textBlock.maxW = label.getLabelWidth() - textBlock.x;
        }
        return textBlock;
    }

    /**
     * This is the mirror of the 90-degree mapping: top→right, bottom→left, left→top, right→bottom.
     * The limits are swapped and clipped the same way.
     */
    private static TextBlock createNewBlock270(Label label,TextBlock textBlock){
        if(!WwPrintUtils.cancelAlignmentAutoSwitch){
            Enum oldVerticalAlign = textBlock.verticalAlignment;
            Enum oldHoriAlign = textBlock.horizontalAlignment;
            if(oldVerticalAlign==WwCommon.VerticalAlignment.Top)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Right;
            else if (oldVerticalAlign==WwCommon.VerticalAlignment.Center)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Center;
            else if (oldVerticalAlign==WwCommon.VerticalAlignment.Bottom)
                textBlock.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
            if(oldHoriAlign==WwCommon.HorizontalAlignment.Left)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Top;
            else if (oldHoriAlign==WwCommon.HorizontalAlignment.Center)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Center;
            else if (oldHoriAlign==WwCommon.HorizontalAlignment.Right)
                textBlock.verticalAlignment = WwCommon.VerticalAlignment.Bottom;
        }
        float w = textBlock.maxW;
        textBlock.maxW = textBlock.maxH;
        textBlock.maxH = w;
        if (textBlock.maxW > (label.getLabelHeight() - textBlock.y)) {
            textBlock.maxW = label.getLabelHeight() - textBlock.y;
        }
        if (textBlock.maxH > (label.getLabelWidth() - textBlock.x)) {
            textBlock.maxH = label.getLabelWidth() - textBlock.x;
        }
        return textBlock;
    }


    /**
     * Returns null when the context is missing or dead, which also shows a toast, and when the
     * name is null or empty. Otherwise it reads the name from assets first.
     */
    public static Bitmap invokeResouceBitmap(Context context, String graphicName) {
        Bitmap bitmap = null;
        if (null!=context&& UIUtils.isContextExisted(context)){
            if(graphicName != null && !"".equals(graphicName)){
                AssetManager assetManager = context.getResources().getAssets();
                try {
                    InputStream inputStream = assetManager.open(graphicName);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // 不在assets中时按drawable资源名(去掉扩展名)查找
                    int dotIndex = graphicName.lastIndexOf(".");
                    String resName = dotIndex >= 0 ? graphicName.substring(0, dotIndex) : graphicName;
                    int rid=context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
                    bitmap= BitmapFactory.decodeResource(context.getResources(),rid);
                }
            }
        }else {
            ToastUtils.show("读取本地资源时，context不能为null");
        }
        return bitmap;
    }

    /**
     * 采用矩阵运算的原理来压缩图片
     * @param bitMap  原图
     * @param sx      缩放率
     * @return        缩放后bitmap
     */
    public static Bitmap compressBitmap(Bitmap bitMap, float sx) {
        // Both axes are scaled by the same factor with filtering on. For example, 0.5 turns
        // 200x100 into 100x50. A null bitmap or a negative factor returns null.
        Bitmap bitmap = null;
        //创建一个矩阵
        Matrix matrix = new Matrix();
        if (bitMap != null) {
            if (!(sx < 0)) {
                matrix.setScale(sx, sx);
                bitmap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    /**
     * Each element is cast directly, so any non-Bitmap element throws ClassCastException.
     */
    public static List<Bitmap> objectConvert2Bitmap(List<Object> objectList) {
        List<Bitmap> bitmapList = new ArrayList<>();
        for (Object o:objectList) {
            bitmapList.add((Bitmap) o);
        }
        return bitmapList;
    }

    /**
     * Each element is cast directly, so any non-Label element throws ClassCastException.
     */
    public static List<Label> objectConvert2Label(List<Object> objectList) {
        List<Label> labelList = new ArrayList<>();
        for (Object o:objectList) {
            labelList.add((Label) o);
        }
        return labelList;
    }


}
