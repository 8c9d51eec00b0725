package com.brabevia.kmlib.renvivelSync;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;

import java.io.InputStream;

/*RenviVelSync interface*/
public interface IKMPrinterSync {
    /**
     * Get the version of this sdk.
     *
     * @return sdk version.
     */
    String getVersion();

    /**
     * test if port open
     */
    boolean isPrinterOpen();

    /**
     * open printer's port
     */
    PrinterStatus openPrinter(String portName, String portSettings);

    /**
     * open printer's port
     */
    PrinterStatus openPrinter();

    /**
     * Close printer's port
     */
    int closePrinter();

    /**
     * test if printer online
     */
    boolean isPrinterOnline();

    /**
     * start job
     */
    PrinterStatus startJob(float width, float high, float gap, int printSpeed, String labelName);

    /**
     * start job
     */
    PrinterStatus startJob(float width, float high, float gap, int printSpeed);

    /**
     * start job
     */
    PrinterStatus startJob(float width, float high, int printSpeed);

    /**
     * commit job
     */
    PrinterStatus commitJob();

    /**
     * abort job
     */
    PrinterStatus abortJob();

    /**
     * set param
     */
    int setParam(int type, int svalue);
    /**
     * Takes the same int type code as setParam.
     */
    int getParam(int type);

    /**
     * start page
     */
    PrinterStatus startPage();
    /**
     * end page
     */
    PrinterStatus endPage();
    /**
     * drawText is the high level of drawtext function
     * return:should be PrinterStatus.SUCCESS
     */
    PrinterStatus drawText(String text, int x,int y,int width, int height, int fontHeight);
    /**
     * Same as the drawText above, plus a rotation argument.
     */
    PrinterStatus drawText(String text, int x,int y,int width, int height, int fontHeight, int rotation);

    /**
     * drawDashLine is the high level of  function
     * return:should be PrinterStatus.SUCCESS
     */
    PrinterStatus drawDashLine(int x1, int y1, int x2, int y2,  int lineWidth, int dashlen1, int dashlen2);
    /**
     * Adds rotation and style to the two-length dash form above.
     */
    PrinterStatus drawDashLine(int x1, int y1, int x2, int y2,  int lineWidth, int dashlen1, int dashlen2,int rotation,int style);
    /**
     * Dash pattern is given as an array scaled by zoom, instead of two fixed lengths.
     */
    PrinterStatus drawDashLine(int x1, int y1, int x2, int y2,  int lineWidth, int[]dashes,int zoom);

    PrinterStatus drawEllipse(int x,int y,int width, int height, int lineWidth);
    PrinterStatus drawFillEllipse(int x,int y,int width, int height);

    /**
     * Takes two corner points, unlike drawFillRoundRectangle below, which takes origin, size and
     * corner radii.
     */
    PrinterStatus drawFillRectangle(int x1,int y1,int x2, int y2);
    PrinterStatus drawFillRoundRectangle(int x,int y,int width, int height,int rx, int ry);
    /**
     * draw Image
     * reutrn:should be PrinterStatus.SUCCESS
     */
    PrinterStatus drawBitmap(Bitmap image, int x,int y,int width, int height);
    PrinterStatus drawBitmap(Bitmap image, int x,int y,int width, int height,int rotation);
    /**
     * Drawable overloads take the same geometry arguments as the Bitmap ones.
     */
    PrinterStatus drawDrawable(Drawable image, int x,int y,int width, int height);
    PrinterStatus drawDrawable(Drawable image, int x,int y,int width, int height,int rotation);


    /**
     * Image comes from a stream; the overload below adds a quality argument.
     */
    PrinterStatus drawBitmap(InputStream is,int x, int y, int width, int height);
    PrinterStatus drawBitmap(InputStream is, int x, int y, int width, int height, int quality);
    PrinterStatus drawImage(String fileName,int x,int y,int width, int height);
    /**
     * draw1DBarCode
     * return:should be PrinterStatus.SUCCESS
     */
    PrinterStatus draw1DBarcode(String data,int x,int y,int width, int height,int type);
    PrinterStatus draw1DBarcode(String data,int x,int y,int width, int height,int type,int rotation);

    /**
     * draw2DQRCODE / draw2DPdf417
     * return:should be PrinterStatus.SUCCESS
     */
    PrinterStatus draw2DQRCode(String data,int x,int y,int width, int height);
    PrinterStatus draw2DPdf417(String data,int x,int y,int width, int height);
    /**
     * draw lines and rectangles
     * return:should be PrinterStatus.SUCCESS
     */
    PrinterStatus drawLine(int x1, int y1, int x2, int y2,int lineWidth);
    /**
     * Corner form (x1,y1,x2,y2); drawRoundRectangle instead takes origin, size, radii rx, ry and
     * line width.
     */
    PrinterStatus drawRectangle(int x1, int y1, int x2, int y2, int lineWidth);
    PrinterStatus drawRoundRectangle(int x, int y, int width, int height,int rx, int ry, int line_width);

    /**
     * Each setter is paired with a getter of the same int direction code.
     */
    PrinterStatus setItemPenAlignment(int direction);
    int getItemPenAlignment();
    PrinterStatus setItemHorizontalAlignment(int direction);
    int getItemHorizontalAlignment();
    PrinterStatus setItemVerticalAlignment(int direction);
    int getItemVerticalAlignment();
    PrinterStatus setItemOrientation(int direction);
    int getItemOrientation();
}
