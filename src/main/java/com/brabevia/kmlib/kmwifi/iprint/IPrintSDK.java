/*
 * Declares a label-printer API for implementations. It covers setup from address, port, protocol
 * type and connection type; open, close and abort; and jobs sized by width, height and rotation
 * and finished with commitJob. It also covers parameters passed as a Bundle and drawing of 1D
 * barcodes, QR codes, bitmaps, text and lines at double coordinates.
 */
package com.brabevia.kmlib.kmwifi.iprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;

/**
 * 打印SDK接口：坐标和尺寸单位为毫米
 */
public interface IPrintSDK {

    void initPrinter(Context context, String address, int port, IProtocol.ProtocolType type,
                     IProtocol.ConnectType connectType);

    void openPrinter();

    void startJob(double w, double h, int rotate);

    void commitJob();

    void closePrinter();

    void abortPrinter();

    void setPrintParam(Bundle param);

    void draw1DBarCode(String contents, BarcodeFormat format, double x, double y, double w, double h, double textHeight);

    void draw2DQRCode(String contents, double x, double y, double width, double height);

    void drawBitmap(Bitmap bmp, double x, double y);

    void drawBitmap(Bitmap bmp, double x, double y, double w, double h);

    void drawText(String text, double x, double y, double w, double h, double size, int fontStyle);

    void drawLine(double startX, double startY, double endX, double endY, int scaler);

    void rotate(float degrees);
}
