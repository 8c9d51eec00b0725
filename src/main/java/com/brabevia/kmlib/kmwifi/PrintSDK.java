/*
 * Builds a print job as a bitmap measured in millimetres and hands it to a protocol object that
 * talks to a network or Bluetooth printer. A caller first runs initPrinter, which picks a
 * T10Protocol or CommonProtocol for the address and port. It then calls setMessageHandler,
 * openPrinter and startJob, draws barcodes, text, lines and images onto the shared canvas, and
 * calls commitJob to send the rotated bitmap. Every draw call converts millimetres to pixels with
 * mm2px and paints into mDrawBitmap, so startJob must come before any drawing.
 */
package com.brabevia.kmlib.kmwifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IPrintSDK;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;
import com.brabevia.kmlib.kmwifi.protocol.CommonProtocol;
import com.brabevia.kmlib.kmwifi.protocol.T10Protocol;
import com.brabevia.kmlib.kmwifi.utils.PrintUtils;
import com.google.zxing.BarcodeFormat;

public class PrintSDK implements IPrintSDK {
    /**
     * Created eagerly, so every caller of getInstance shares one instance, one protocol and one
     * drawing surface.
     */
    private static PrintSDK mPrintSDK = new PrintSDK();

    /**
     * These fields hold state for a single job at a time; startJob replaces the canvas and bitmap,
     * and initPrinter replaces the protocol.
     */
    private Context mContext;
    private Canvas mCanvas;
    private Bitmap mDrawBitmap;
    private int mRotate;
    private BaseProtocol mProtocol;

    /**
     * The protocol must already exist, so this has to run after initPrinter. UIHandler is built
     * with the no-argument Handler constructor, so callbacks run on the Looper of the thread that
     * calls this method.
     */
    public void setMessageHandler(IKMPrinterCallback callback) {
        UIHandler mUIHandler = new UIHandler(callback);
        mProtocol.setMessageHandler(mUIHandler);
    }

    @Override
    public void initPrinter(Context context, String address,int port, final IProtocol.ProtocolType type,
                            final IProtocol.ConnectType connectType) {
        if (address == null || address.equals("")) {
            throw new RuntimeException("地址不能为空");
        }
        mContext = context;
        // Calls quit on the old protocol before replacing it, so repeated initPrinter calls leave
        // only one protocol active.
        clearProtocol();
        if (type == IProtocol.ProtocolType.T10) {
            mProtocol = new T10Protocol(mContext, connectType, new PrinterDevice(address,port));
        } else {
            mProtocol = new CommonProtocol(mContext, connectType, new PrinterDevice(address,port));
        }
    }


    @Override
    public void openPrinter() {
        if (mProtocol == null) {
            throw new RuntimeException("请先执行PrintSDK.initPrinter()");
        }
        // Sends message 0 only when the protocol reports state 4, the value the communication
        // classes store after a disconnect or a final failed attempt. Calling this while a
        // connection is up does nothing.
        if (mProtocol.checkIncludeState(4)) {
            mProtocol.sendMessage(0, null);
        }
    }

    @Override
    public void startJob(double w, double h, int rotate) {
        //新建绘图区域
        if (mDrawBitmap != null) {
            if (!mDrawBitmap.isRecycled()) {
                mDrawBitmap.recycle();
            }
            mDrawBitmap = null;
        }
        // Example: a 40 x 30 mm label gives a 320 x 240 pixel RGB_565 bitmap, painted white so
        // undrawn areas stay blank.
        mDrawBitmap = Bitmap.createBitmap(mm2px(w), mm2px(h), Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mDrawBitmap);
        mCanvas.drawColor(Color.WHITE);

        //设置旋转角度
        mRotate = rotate;
    }

    @Override
    public void commitJob() {
        if (mProtocol == null) {
            throw new RuntimeException("请先执行PrintSDK.initPrinter()");
        }
        // The canvas rotation and this job rotation are separate: rotate turns the later draws on
        // the canvas, while mRotate turns the finished bitmap just before it is sent.
        mProtocol.sendMessage(1, PrintUtils.rotateBitmap(mDrawBitmap, mRotate));
    }

    @Override
    public void closePrinter() {
        if (mProtocol != null) {
            mProtocol.sendMessage(2, null);
        }
    }

    @Override
    public void abortPrinter() {
        if (mProtocol != null) {
            mProtocol.abortConnect();
        }
    }

    @Override
    public void setPrintParam(Bundle param) {
        mProtocol.setPrinterParam(param);
    }

    @Override
    public void draw1DBarCode(String contents, BarcodeFormat format, double x, double y, double w, double h, double textHeight) {
        if (contents != null) {
            // Each helper renders its own temporary bitmap, which is copied onto the canvas at (x,
            // y) and then recycled because the canvas keeps no reference to it.
            Bitmap img = PrintUtils.draw1DBarCode(contents, format,
                    mm2px(w), mm2px(h), mm2px(textHeight));
            drawBitmap(img, x, y);
            if (!img.isRecycled()) {
                img.recycle();
            }
        }
    }

    @Override
    public void draw2DQRCode(String contents, double x, double y, double width, double height) {
        if (contents != null) {
            Bitmap img = PrintUtils.draw2DQRCode(contents, mm2px(width), mm2px(height));
            drawBitmap(img, x, y);
            if (!img.isRecycled()) {
                img.recycle();
            }
        }
    }

    @Override
    public void drawBitmap(Bitmap bmp, double x, double y) {
        // A fresh Paint with default settings is used, so the image is drawn unscaled with its
        // top-left corner at the converted position.
        mCanvas.drawBitmap(bmp, mm2px(x), mm2px(y), new Paint());
    }

    @Override
    public void drawBitmap(Bitmap bmp, double x, double y, double w, double h) {
        // The whole source image is scaled to fit the target rectangle. Each edge is rounded up on
        // its own, so with x=1.1 and w=2 the edges fall at 9 and 25 px, giving a width of 16 px.
        mCanvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight())
                , new Rect(mm2px(x), mm2px(y), mm2px(x + w), mm2px(y + h)), new Paint());
    }

    @Override
    public void drawText(String text, double x, double y, double w, double h, double size, int fontStyle) {
        if (text != null) {
            int textHeight = mm2px(h);
            if (h == 0) {//特殊处理高度,h==0代表输出到大标签的最底部
                // Example: on a 240 px tall bitmap with y=10 mm (80 px), the text box gets 160 px,
                // reaching down to the bottom edge.
                textHeight = mDrawBitmap.getHeight() - mm2px(y);
            }
            Bitmap img = PrintUtils.drawText(text, mm2px(w), textHeight, mm2px(size), fontStyle);
            drawBitmap(img, x, y);
            if (!img.isRecycled()) {
                img.recycle();
            }
        }
    }

    @Override
    public void drawLine(double startX, double startY, double endX, double endY, int scaler) {
        // endX and endY set the size of the line bitmap, not an end point measured from the start
        // position. That bitmap is then placed at (startX, startY).
        Bitmap img = PrintUtils.drawLine(mm2px(endX), mm2px(endY), scaler);
        drawBitmap(img, startX, startY);
        if (!img.isRecycled()) {
            img.recycle();
        }
    }

    @Override
    public void rotate(float degrees) {
        // The rotation is about the canvas centre and applies only to draws made after this call.
        // Earlier content is not moved.
        mCanvas.rotate(degrees, mCanvas.getWidth() / 2, mCanvas.getHeight() / 2);
    }

    public static PrintSDK getInstance() {
        return mPrintSDK;
    }

    private PrintSDK() {
    }

    /**
     * 毫米转像素
     */
    private int mm2px(double mm) {
        // Eight pixels per millimetre, rounded up. Example: 2.1 mm gives ceil(16.8) = 17 px, and 0
        // gives 0.
        return (int) Math.ceil(8 * mm);
    }

    /**
     * 清理协议
     */
    private void clearProtocol() {
        if (mProtocol != null) {
            // Lets the old protocol shut down before the reference is dropped.
            mProtocol.quit();
        }
        mProtocol = null;
    }

}
