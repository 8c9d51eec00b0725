package com.brabevia.kmlib.renvivelSync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步打印绘制工具类
 */
public class printdraw {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private int mbmpW;
    private int mbmpH;
    private int mrotation=0;
    private float linesize=0.2f;
    public Bitmap getprintbitmap() {
        if (mBitmap == null) {
            return null;
        }
        Bitmap bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(mrotation);
        // The rotated result is a separate bitmap, and mBitmap itself stays unrotated.
        bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        return bitmap;
    }
    /**
     * 开始打印任务
     * @param W 标签纸宽度，mm单位
     * @param H 纸张高度，mm单位
     */
    public void startjob(int W,int H) {startjob(W,H,0);}
    /**
     * 开始打印任务
     * @param W 标签纸宽度，mm单位
     * @param H 纸张高度，mm单位
     * @param rt 旋图角度，单位度，0不旋图
     */
    public void startjob(int W,int H,int rt)
    {
        // All mm values become pixels at 8 px per mm, so a 40 x 30 mm label gives a 320 x 240 px
        // canvas. Each call replaces the bitmap of any earlier job.
        mBitmap = Bitmap.createBitmap(W*8, H*8, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        Paint bmp_paint = new Paint();
        bmp_paint.setColor(Color.WHITE);
        bmp_paint.setStyle(Style.FILL);
        // A new ARGB_8888 bitmap starts transparent, so it is painted white to act as the paper.
        mCanvas.drawRect(new RectF(0, 0, W*8, H*8), bmp_paint);
        // The angle is only stored here. Drawing stays unrotated, and the angle is applied when
        // the print bitmap is built.
        mrotation=rt;
    }

    /**
     * 打印任务递交
     * @return true打印成功，false打印失败
     */
    public boolean commitjob()
    {
        // The result stays false when no job was started or there is no printer instance.
        boolean bok=false;
        if(mBitmap!=null)
        {
            // The label size is read from the rotated bitmap, so a 90 degree turn swaps it:
            // startjob(40, 30, 90) prints as 30 x 40 mm.
            Bitmap bmp=this.getprintbitmap();
            int labelw=bmp.getWidth()/8;
            int labelh=bmp.getHeight()/8;
            if(PrinterInstance.getInstance()!=null)
            {
                bok=PrinterInstance.getInstance().printLabel(bmp,labelw,labelh,1,1);
            }
        }
        return bok;
    }
    /**
     * 绘制位图
     * @param image 绘制的位图
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 位图宽度，mm单位
     * @param H 位图高度，mm单位
     */
    public void drawimage(Bitmap image,int X,int Y,int W,int H)
    {
        if(mCanvas!=null)
        {
            // The whole source image is stretched to fill the W x H mm box, whatever its aspect
            // ratio.
            mCanvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(X*8, Y*8,(X+W)*8, (Y+H)*8), new Paint());
        }
    }
    /**
     * 绘制二维码
     * @param content 二维码的值
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 二维码宽高，mm单位
     */
    public void drawqrcode(String content,int X,int Y,int W)
    {
        if(mCanvas!=null)
        {
            qrcode_bmp_draw(mCanvas,content,X*8,Y*8,W*8);
        }
    }
    /**
     * 绘制一维码
     * @param content 一维码的值
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 一维码宽度，mm单位
     * @param H 一维码高度，mm单位
     * @param type 一维码类型，{@link BarcodeFormat}的序号
     */
    public void drawbarcode(String content,int X,int Y, int W,int H,int type)
    {
        if(mCanvas!=null)
        {
            barcode1d_bmp_draw(mCanvas, content, X*8, Y*8, W*8, H*8, type,0);
        }
    }
    /**
     * 绘制一维码
     * @param content 一维码的值
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 一维码宽度，mm单位
     * @param H 一维码高度，mm单位
     * @param type 一维码类型，{@link BarcodeFormat}的序号
     * @param rt 旋图角度，单位度，0不旋图
     */
    public void drawbarcode(String content,int X,int Y, int W,int H,int type,int rt)
    {
        if(mCanvas!=null)
        {
            barcode1d_bmp_draw(mCanvas, content, X*8, Y*8, W*8, H*8, type,rt);
        }
    }
    /**
     * 绘制直线
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param endX 结束X坐标，mm单位
     * @param endY 结束Y坐标，mm单位
     * @param type 直线类型，0实线，1虚线
     */
    public void drawline(int X,int Y, int endX, int endY,int type)
    {
        if(mCanvas!=null)
        {
            // The default dash is 24 px on and 16 px off, which is 3 mm and 2 mm. The default
            // width of 0.2 mm becomes 1.6 px.
            line_bmp_draw(mCanvas, X*8, Y*8, endX*8, endY*8, linesize*8, type,24,16);
        }
    }
    /**
     *  绘制直线
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param endX 结束X坐标，mm单位
     * @param endY 结束Y坐标，mm单位
     * @param linesize  线条宽度，单位mm
     * @param type 直线类型，0实线，1虚线
     */
    public void drawline(int X,int Y, int endX, int endY,int type,float linesize)
    {
        if(mCanvas!=null)
        {
            line_bmp_draw(mCanvas, X*8, Y*8, endX*8, endY*8, linesize*8, type,24,16);
        }
    }
    /**
     * 绘制直线
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param endX 结束X坐标，mm单位
     * @param endY 结束Y坐标，mm单位
     * @param blackline 虚线黑色线段长度，单位mm
     * @param whiteline 虚线白色线段长度，单位mm
     */
    public void drawline(int X,int Y, int endX, int endY,int blackline,int whiteline)
    {
        // An int sixth argument selects this overload, which always draws dashes. The solid/dashed
        // type overload needs a float width as its sixth argument.
        if(mCanvas!=null)
        {
            line_bmp_draw(mCanvas, X*8, Y*8, endX*8, endY*8, linesize*8, 1,blackline*8,whiteline*8);
        }
    }
    /**
     * 绘制直线
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param endX 结束X坐标，mm单位
     * @param endY 结束Y坐标，mm单位
     * @param linesize  线条宽度，单位mm
     * @param blackline 虚线黑色线段长度，单位mm
     * @param whiteline 虚线白色线段长度，单位mm
     */
    public void drawline(int X,int Y, int endX, int endY,float linesize,int blackline,int whiteline)
    {
        if(mCanvas!=null)
        {
            line_bmp_draw(mCanvas, X*8, Y*8, endX*8, endY*8, linesize*8, 1,blackline*8,whiteline*8);
        }
    }
    /**
     * 圆的绘制
     * @param X 圆的中心X坐标，mm单位
     * @param Y 圆的中心Y坐标，mm单位
     * @param radius 圆的半径，mm单位
     * @param type 圆形类型，0空心，1实心
     */
    public void drawcircular(int X,int Y, int radius,int type)
    {
        if(mCanvas!=null)
        {
            shape_bmp_drawcircular(mCanvas, X*8, Y*8, radius*8, linesize*8, type);
        }
    }
    /**
     * 圆的绘制
     * @param X 圆的中心X坐标，mm单位
     * @param Y 圆的中心Y坐标，mm单位
     * @param radius 圆的半径，mm单位
     * @param type 圆形类型，0空心，1实心
     * @param linesize  线条宽度，单位mm
     */
    public void drawcircular(int X,int Y, int radius,int type,float linesize)
    {
        if(mCanvas!=null)
        {
            shape_bmp_drawcircular(mCanvas, X*8, Y*8, radius*8, linesize*8, type);
        }
    }
    /**
     * 椭圆的绘制
     * @param X 椭圆开始点X坐标，mm单位
     * @param Y 椭圆开始点Y坐标，mm单位
     * @param W 宽度，mm单位
     * @param H 高度，mm单位
     * @param type 椭圆类型，0空心，1实心
     */
    public void drawellipse(int X,int Y,int W,int H, int type)
    {
        if(mCanvas!=null)
        {
            // The ellipse is drawn inside the box from (X, Y) to (X+W, Y+H), so X and Y are a
            // corner, not the centre.
            shape_bmp_drawellipse(mCanvas, X*8, Y*8, (X+W)*8, (Y+H)*8, linesize*8, type);
        }
    }
    /**
     * 椭圆的绘制
     * @param X 椭圆开始点X坐标，mm单位
     * @param Y 椭圆开始点Y坐标，mm单位
     * @param W 宽度，mm单位
     * @param H 高度，mm单位
     * @param type 椭圆类型，0空心，1实心
     * @param linesize 线条宽度，单位mm
     */
    public void drawellipse(int X,int Y,int W,int H, int type,float linesize)
    {
        if(mCanvas!=null)
        {
            shape_bmp_drawellipse(mCanvas, X*8, Y*8, (X+W)*8, (Y+H)*8, linesize*8, type);
        }
    }
    /**
     * 矩形/圆角矩形的绘制
     * @param X 开始点X坐标，mm单位
     * @param Y 开始点Y坐标，mm单位
     * @param W 宽度，mm单位
     * @param H 高度，mm单位
     * @param radius 圆角矩形转角大小，px单位
     * @param type 矩形类型，0空心，1实心
     */
    public void drawrectangle(int X,int Y,int W,int H,int radius, int type)
    {
        // radius is passed through in pixels, without the 8x scaling applied to the other values.
        if(mCanvas!=null)
        {
            shape_bmp_drawrectangle(mCanvas, X*8, Y*8, (X+W)*8, (Y+H)*8, radius, linesize*8, type);
        }
    }
    /**
     * 矩形/圆角矩形的绘制
     * @param X 开始点X坐标，mm单位
     * @param Y 开始点Y坐标，mm单位
     * @param W 宽度，mm单位
     * @param H 高度，mm单位
     * @param radius 圆角矩形转角大小，px单位
     * @param type 矩形类型，0空心，1实心
     * @param linesize  线条宽度，单位mm
     */
    public void drawrectangle(int X,int Y,int W,int H,int radius, int type,float linesize)
    {
        if(mCanvas!=null)
        {
            shape_bmp_drawrectangle(mCanvas, X*8, Y*8, (X+W)*8, (Y+H)*8, radius, linesize*8, type);
        }
    }
    /**
     * The default size of 8 mm is drawn at 64 px.
     */
    private float textsize=8;
    public float getTextsize(){return textsize;}
    public float getLinesize(){return linesize;}
    public void setLinesize(float size){linesize=size;}
    /**
     *  设置字体大小，单位mm，默认为8
     * @param size
     */
    public void setTextsize(float size)
    {
        textsize=size;
    }
    /**
     * 线条的绘制
     * @param canvas
     * @param X 起始X坐标，px单位
     * @param Y 起始Y坐标，px单位
     * @param endX 结束X坐标，px单位
     * @param endY 结束Y坐标，px单位
     * @param linesize  线条宽度，px单位
     * @param type 直线类型，0实线，1虚线
     * @param bl 虚线黑色线段长度，px单位
     * @param wl 虚线白色线段长度，px单位
     */
    public static void line_bmp_draw(Canvas canvas, int X,int Y, int endX, int endY,float linesize,int type, int bl,int wl) {

        Paint linr_paint = new Paint();
        linr_paint.setStrokeWidth(linesize);

        if (type == 1) {
            // The intervals alternate drawn and blank lengths, and the phase of 1 starts the
            // pattern one pixel in.
            linr_paint.setPathEffect(new DashPathEffect(new float[]{bl, wl}, 1));
        }

        canvas.drawLine(X, Y, endX, endY, linr_paint);
    }
    /**
     * 圆的绘制
     * @param canvas
     * @param X 圆的中心X坐标，px单位
     * @param Y 圆的中心Y坐标，px单位
     * @param radius 圆的半径，px单位
     * @param linesize  线条宽度，px单位
     * @param type 圆形类型，0空心，1实心
     */
    public static void shape_bmp_drawcircular(Canvas canvas, int X,int Y,int radius,float linesize,int type) {
        Paint circula_paint = new Paint();
        circula_paint.setStrokeWidth(linesize);
        if (type == 1) {
            circula_paint.setStyle(Style.FILL);
        } else {
            circula_paint.setStyle(Style.STROKE);
        }
        canvas.drawCircle(X, Y, radius,circula_paint);
    }
    /**
     * 椭圆的绘制
     * @param canvas
     * @param X 椭圆开始点X坐标，px单位
     * @param Y 椭圆开始点Y坐标，px单位
     * @param endX 椭圆结束点X坐标，px单位
     * @param endY 椭圆结束点Y坐标， px单位
     * @param linesize 线条宽度，px单位
     * @param type 椭圆类型，0空心，1实心
     */
    public static void shape_bmp_drawellipse(Canvas canvas, int X,int Y,int endX,int endY,float linesize,int type) {
        Paint ellipse_paint = new Paint();
        ellipse_paint.setStrokeWidth(linesize);
        if (type == 1) {
            ellipse_paint.setStyle(Style.FILL);
        } else {
            ellipse_paint.setStyle(Style.STROKE);
        }
        canvas.drawOval(new RectF(X, Y, endX, endY),ellipse_paint);
    }
    /**
     * 矩形/圆角矩形的绘制
     * @param canvas
     * @param X 开始点X坐标，px单位
     * @param Y 开始点Y坐标，px单位
     * @param endX 结束点X坐标，px单位
     * @param endY 结束点Y坐标，px单位
     * @param radius 圆角矩形转角大小，px单位
     * @param linesize 线条宽度，px单位
     * @param type 矩形类型，0空心，1实心
     */
    public static void shape_bmp_drawrectangle(Canvas canvas, int X,int Y,int endX,int endY,int radius,float linesize,int type) {
        Paint rectangle_paint = new Paint();
        rectangle_paint.setStrokeWidth(linesize);
        if (type == 1) {
            rectangle_paint.setStyle(Style.FILL);
        } else {
            rectangle_paint.setStyle(Style.STROKE);
        }
        canvas.drawRoundRect( new RectF(X, Y, endX, endY),radius,radius, rectangle_paint);
    }
    /**
     * 一维码的位图创建
     * @param canvas
     * @param content  一维码的值
     * @param X 起始X坐标，px单位
     * @param Y 起始Y坐标，px单位
     * @param W 一维码宽度，px单位
     * @param H 一维码高度，px单位
     * @param type 一维码格式，{@link BarcodeFormat}的序号
     * @param rt 旋图角度，单位度，0不旋图
     * @return true执行成功，false执行失败
     */
    public static boolean barcode1d_bmp_draw(Canvas canvas, String content, int X, int Y, int W, int H, int type,int rt) {
        Bitmap bmp;
        Paint s1dcode_paint;
        bmp = bmp_createbarcode1d(content, W, H, type);
        if (bmp == null) {
            return false;
        }
        // W and H limit the code before rotation. After 90 degrees the drawn code has its width
        // and height swapped, and its top-left corner stays at (X, Y).
        if (rt != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rt);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (bmp == null)
                return false;
        }

        s1dcode_paint = new Paint();
        canvas.drawBitmap(bmp, X, Y, s1dcode_paint);
        // The temporary code bitmap is owned here and is recycled once drawn.
        if (bmp.isRecycled() == false) {
            bmp.recycle();
        }
        return true;
    }
    /**
     * Unlike the other instance drawers, the coordinates and sizes here are in pixels and are
     * passed through unscaled.
     */
    public boolean drawEAN13(String text, String textext, int X, int Y, int Width, int height, int textHeight)
    {
        try {
            EAN13 ean13=new EAN13();
            ean13.setData(text,textext, textHeight) ;
            Bitmap bmp= ean13.getBitmap(Width, height);
            if (bmp != null) {
                Paint s1dcode_paint = new Paint();
                mCanvas.drawBitmap(bmp, X, Y, s1dcode_paint);
                if (bmp.isRecycled() == false) {
                    bmp.recycle();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
    /**
     * 二维码的位图创建
     * @param canvas
     * @param content 二维码的值
     * @param X 起始X坐标，px单位
     * @param Y 起始Y坐标，px单位
     * @param W 二维码宽高，px单位
     * @return true执行成功，false执行失败
     */
    public static boolean qrcode_bmp_draw(Canvas canvas, String content, int X, int Y, int W) {
        Bitmap bmp;

        bmp = bmp_createqrcode(content, W);
        if (bmp == null) {
            return false;
        }
        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                new Rect(X, Y,X+W, Y+W), new Paint());
        return true;
    }
    /**
     * 二维码位图的创建
     * @param content 二维码内容
     * @param W 二维码宽高，px单位
     * @return 位图二维码
     */
    private static Bitmap bmp_createqrcode(String content,int W) {
        Bitmap bitmap = null;
        Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Level H is the highest QR error correction and needs more modules than lower levels for
        // the same content.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new MultiFormatWriter().encode(content,
                    BarcodeFormat.QR_CODE, W, W,hints);

        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (bitMatrix == null)
        {
            return null;
        }
        // The cropped QR bitmap is smaller than W. qrcode_bmp_draw stretches it back to a W x W
        // square, so no quiet zone is left around the code.
        bitmap = bitMatrix2Bitmap2(bitMatrix);
        return bitmap;
    }
    /**
     * 从contents 位图矩阵创建 位图
     * @param matrix 位图矩阵对象
     * @return 位图对象
     */
    private static Bitmap bitMatrix2Bitmap2(BitMatrix matrix) {
        matrix=updateBit2(matrix,0);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] rawData = new int[w * h];

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j))
                {
                    color = Color.BLACK;
                }

                rawData[i + (j * w)] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);

        return bitmap;
    }

    private static BitMatrix updateBit2(BitMatrix matrix, int margin) {
        int tempM = margin * 2;
        int[] rec = matrix.getEnclosingRectangle(); // 获取二维码图案的属性

        int resWidth = rec[2] + tempM;
        int resHeight = rec[3] + tempM;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight); // 按照自定义边框生成新的BitMatrix
        resMatrix.clear();
        for (int i = margin; i < resWidth - margin; i++) { // 循环，将二维码图案绘制到新的bitMatrix中
            for (int j = margin; j < resHeight - margin; j++) {
                if (matrix.get(i - margin + rec[0], j - margin + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }
    /**
     * 一维码位图的创建
     * @param content 一维码内容
     * @param W 一维码宽度，px单位
     * @param H 一维码高度，px单位
     * @param barcodetype 一维码格式，{@link BarcodeFormat}的序号
     * @return 位图一维码
     */
    private static Bitmap bmp_createbarcode1d(String content,int W,int H,int barcodetype) {
        Bitmap bitmap = null;

        BitMatrix bitMatrix = null;
        Map<EncodeHintType,Object> hints = new HashMap<EncodeHintType,Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try
        {
            // type is an index into BarcodeFormat.values(), so reordering that enum changes what
            // each number means. An index out of range gives null rather than an exception.
            if((barcodetype < 0) || (barcodetype > BarcodeFormat.values().length - 1))
            {
                return null;
            }

            bitMatrix = new MultiFormatWriter().encode(
                    content,
                    BarcodeFormat.values()[barcodetype],
                    W,
                    H,
                    hints);
            if (bitMatrix == null)
            {
                return null;
            }
            bitmap = bitMatrix2Bitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    /**
     * 从contents 位图矩阵创建 位图
     * @param matrix 位图矩阵对象
     * @return 位图对象
     */
    private static Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
        // After cropping, the bitmap is only as large as the bars. barcode1d_bmp_draw draws it at
        // that size, so the printed code can be narrower than the requested W.
        matrix=updateBit(matrix,0);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] rawData = new int[w * h];

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j))
                {
                    color = Color.BLACK;
                }

                // Pixels are stored row by row, with pixel (i, j) at i + j*w. RGB_565 has no alpha
                // channel, and black and white need none.
                rawData[i + (j * w)] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);

        return bitmap;
    }
    /**
     * The matrix is cropped to the enclosing rectangle of its set bits, which drops the writer's
     * quiet zone, and then margin blank bits are added on each side. Both callers pass 0. rec
     * holds left, top, width and height.
     */
    private static BitMatrix updateBit(BitMatrix matrix, int margin) {
        int tempM = margin * 2;
        int[] rec = matrix.getEnclosingRectangle(); // 获取码图案的属性

        int resWidth = rec[2] + tempM;
        int resHeight = rec[3] + tempM;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight); // 按照自定义边框生成新的BitMatrix
        resMatrix.clear();
        for (int i = margin; i < resWidth - margin; i++) { // 循环，将码图案绘制到新的bitMatrix中
            for (int j = margin; j < resHeight - margin; j++) {
                if (matrix.get(i - margin + rec[0], j - margin + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }
    /**
     * 文本绘制
     * @param content 绘制的字符串
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 文字宽度，mm单位
     * @param H 文字高度，mm单位
     *              当文字高度为0的时候，根据宽度、字体大小、内容，自适应高度
     *              当宽度为0时，宽度自适应内容大小
     */
    public void drawText(String content, int X,int Y, int W,int H)
    {
        if(mCanvas!=null)
        {
            doDrawText(mCanvas, content, X*8, Y*8, W*8, H*8,textsize*8, 0);
        }
    }
    /**
     * 文本绘制
     * @param content 绘制的字符串
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 文字宽度，mm单位
     * @param H 文字高度，mm单位
     * @param textsize 文字大小，mm单位
     *              当文字高度为0的时候，根据宽度、字体大小、内容，自适应高度
     *              当宽度为0时，宽度自适应内容大小
     */
    public void drawText(String content, int X,int Y, int W,int H,float textsize)
    {
        if(mCanvas!=null)
        {
            doDrawText(mCanvas, content, X*8, Y*8, W*8, H*8,textsize*8, 0);
        }
    }
    /**
     * 文本绘制
     * @param content 绘制的字符串
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 文字宽度，mm单位
     * @param H 文字高度，mm单位
     * @param rt 旋图角度，单位度，0不旋图
     *              当文字高度为0的时候，根据宽度、字体大小、内容，自适应高度
     *              当宽度为0时，宽度自适应内容大小
     */
    public void drawText(String content, int X,int Y, int W,int H,int rt)
    {
        // drawText(s, x, y, w, h, 10) with an int last argument selects this overload and rotates
        // by 10 degrees. Pass 10f to set the text size instead.
        if(mCanvas!=null)
        {
            doDrawText(mCanvas, content, X*8, Y*8, W*8, H*8,textsize*8, rt);
        }
    }
    /**
     * 文本绘制
     * @param content 绘制的字符串
     * @param X 起始X坐标，mm单位
     * @param Y 起始Y坐标，mm单位
     * @param W 文字宽度，mm单位
     * @param H 文字高度，mm单位
     * @param textsize 文字大小，mm单位
     * @param rt 旋图角度，单位度，0不旋图
     *              当文字高度为0的时候，根据宽度、字体大小、内容，自适应高度
     *              当宽度为0时，宽度自适应内容大小
     */
    public void drawText(String content, int X,int Y, int W,int H,float textsize,int rt)
    {
        if(mCanvas!=null)
        {
            doDrawText(mCanvas, content, X*8, Y*8, W*8, H*8,textsize*8, rt);
        }
    }
    /**
     * 文本绘制
     * @param canvas
     * @param str 绘制的字符串
     * @param textx 起始X坐标，px单位
     * @param texty 起始Y坐标，px单位
     * @param textW 文字宽度，px单位
     * @param textH 文字高度，px单位
     * @param textsize 文字大小，px单位
     * @param rt 旋图角度，单位度，0不旋图
     *          当文字高度为0的时候，根据宽度、字体大小、内容，自适应高度
     *          当宽度为0时，宽度自适应内容大小
     * @return true执行成功，false执行失败
     */
    public static boolean doDrawText(Canvas canvas, String str,int textx,int texty,int textW,int textH,float textsize,int rt)
    {
        Bitmap bmp;
        bmp = bmpcreateText(str, textW, textH, textsize);
        if (bmp == null)
            return false;
        // After rotation the text bitmap is resized to fit the turned image, so 90 degrees swaps
        // width and height before the alignment below.
        Matrix matrix = new Matrix();
        matrix.postRotate(rt);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        // Vertical alignment comes from the shared PrinterInstance_IMG.Vertical and uses the
        // rotated bitmap's height. 0 puts its top at texty, 1 centres it on texty, and 2 puts its
        // bottom on texty. Other values act like 0.
        switch (PrinterInstance_IMG.Vertical)
        {
            case 0:
                canvas.drawBitmap(bmp, textx, texty, new Paint());
                break;
            case 1:
                canvas.drawBitmap(bmp, textx, texty-(bmp.getHeight()/2), new Paint());
                break;
            case 2:
                canvas.drawBitmap(bmp, textx, texty-bmp.getHeight(), new Paint());
                break;
            default:
                canvas.drawBitmap(bmp, textx, texty, new Paint());
                break;
        }
        return true;
    }
    /**
     * 文本位图的创建
     * @param txt 绘制的文本
     * @param textW 文字宽度，px单位
     * @param textH 文字高度，px单位
     * @param textsize 文字大小，px单位
     * @return 文本位图对象
     */

    private static Bitmap bmpcreateText(String txt, int textW, int textH, float textsize) {
        String str;
        str = txt.replaceAll("\r", "");
        // The appended newline closes the last line with a newline break like every other line.
        str += "\n";
        char[] chars = str.toCharArray();

        // With no width given, the box is as wide as the whole text measured on one line, newline
        // included, so the text does not wrap.
        if (textW == 0) {
            Paint tempPaint = new Paint();
            tempPaint.setTextSize(textsize);
            textW = (int) tempPaint.measureText(str);
        }

        // For auto height, the wrapped lines are counted and multiplied by the full glyph height
        // (bottom minus top). Lines are later spaced by descent minus ascent, which is no larger,
        // so the box holds every line.
        if (textH == 0) {
            int t = 0, number = 0;
            Paint tempPaint = new Paint();
            while (t < chars.length) {
                tempPaint.setTextSize(textsize);
                t += (int) getSingleLineData(0, t, chars, textW, tempPaint)[2];
                number++;
            }
            Paint.FontMetrics fm = tempPaint.getFontMetrics();
            float textHeight = (fm.bottom - fm.top) ;
            textH = (int) (number * textHeight);
        }

        Bitmap textBitmap = Bitmap
                .createBitmap(textW, textH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        int i = 0;
        float yPosition = 0;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textsize);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        while (i < chars.length) {
            float[] data = getSingleLineData(0, i, chars, textW, textPaint);
            float xPosition = data[0];
            int count = (int) data[2];
            // Characters are drawn one at a time so the justification gap in data[1] can be added
            // after each one. Each baseline sits one line height below the top of its line.
            for (int pointStart = 0; pointStart < count; pointStart++) {
                String bianliString = String.valueOf(chars[i + pointStart]);
                canvas.drawText(
                        bianliString,
                        xPosition,
                        yPosition + textHeight,
                        textPaint);
                xPosition += textPaint.measureText(String
                        .valueOf(chars[i + pointStart])) + data[1];
            }
            i += count;
            yPosition += textHeight;
        }
        return textBitmap;
    }
    /**
     * 获取文本对齐的相关参数
     * @param textDistance 字符之间的间距
     * @param start 获取开始索引
     * @param data  获取的字符数组
     * @param width 行宽度
     * @param paint 画笔对象
     * @return [0]左边空白填充区，[1]平均后的文本间隔，[2]本行绘制的字符数
     */
    public static float[] getSingleLineData(int textDistance, int start,
                                            char[] data, int width, Paint paint) {
        float left = 0;
        float useWidth = 0;
        float gapChar = textDistance;
        int useChar = 0;
        int count = 0;
        // The scan runs from start until a newline, or until the next character would overflow
        // width. Result [2] is the number of characters consumed, including the newline, so the
        // caller moves past it.
        for (int t = start; t < data.length; t++) {
            float textWidth = paint.measureText(String.valueOf(data[t]));
            if (data[t] == '\n') {
                useChar = t - start + 1;
                count++;
                break;
            } else if (useWidth + textWidth > width) {
                useChar = Math.max(t - start, 1);
                break;
            } else {
                useWidth += textWidth + textDistance;
            }
        }
        if (useWidth < width) {
            // Horizontal alignment comes from the shared PrinterInstance_IMG.Horizontal. 0 keeps
            // the line at the left, 1 centres it, 2 pushes it right, and 3 spreads the spare width
            // over the gaps between characters. Only lines narrower than width are adjusted.
            switch (PrinterInstance_IMG.Horizontal) {
                case 0:
                    break;
                case 1:
                    left = (width - useWidth) / 2;
                    break;
                case 2:
                    left = width - useWidth;
                    break;
                case 3:
                    // The divisor counts the gaps between visible characters and leaves out a
                    // closing newline. Example: "abc\n" on a 100 px line that uses 70 px gives
                    // useChar 4 and count 1, so there are 2 gaps of 15 px each.
                    gapChar = textDistance
                            + (width - useWidth)
                            / (useChar - 1 - count);
                    break;
            }
        }
        return new float[]{left, gapChar, useChar};
    }

}
