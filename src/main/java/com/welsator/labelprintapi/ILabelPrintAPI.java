/*
 * Declares the label-printer operations an implementation must supply: opening and closing a
 * printer, starting, committing or aborting a job, page bounds, per-item orientation and alignment
 * settings, integer parameters, and drawing text, barcodes, shapes and images. Every method
 * returns an int, whose meaning is left to the implementing class.
 */
package com.welsator.labelprintapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public interface ILabelPrintAPI {	
		
	public int openPrinter(Context context, String modelName);
	
	public int closePrinter ();
	
	public int startJob(int pageWidth, int pageHeight, int labelGap, int printDirection, int unitMode);

    /**
     * This startJob overload also takes a documentTitle.
     */
    public int startJob(int pageWidth, int pageHeight, int labelGap, int printDirection, int unitMode, String documentTitle);
	
	public int commitJob();
	
	public int abortJob();
	
	public int isPrinterOnline();

	public int startPage();

	public int endPage();

    /**
     * Takes an address in addition to the model name that the two-argument overload at the top of
     * the interface accepts.
     */
    public int openPrinter(Context context, String modelName, String address);

	public int isPrinterOpen();

    public int setItemOrientation(int preset);

    public int getItemOrientation();


    public int setItemHorizontalAlignment(int nHorizontalAlignment);

    public int getItemHorizontalAlignment ();

    /**
     * The matching getter, getItemPenAlignment, is declared separately below
     * getItemVerticalAlignment.
     */
    int setItemPenAlignment(int nPenAlignment);

    int setItemVerticalAlignment(int nVerticalAlignment);
    int getItemVerticalAlignment();

    int getItemPenAlignment();


    /**
     * Parameters are addressed by an int key, and getParam takes the same key to read a value
     * back.
     */
    public int setParam (int param, int value);
    public int getParam (int param);


	public int drawText  ( String text, int x, int y, int width, int height, int fontSize );


    int draw2DQRCode( String qrcode_string, int x, int y, int qrcode_width, int qrcode_height) ;

	int drawImage( String image_file_name, int x, int y, int width, int height);


    /**
     * This drawText overload also takes a fontStyle.
     */
    int drawText (String text , int x, int y, int width, int height, int fontSize, int fontStyle ) ;



    int drawLine( int x1, int y1, int x2, int y2, int lineWidth);


    // ============== rect/circle/line/dash ===============
    int drawRoundRectangle(int x, int y, int w, int h,int roundRectWidth, int roundRectHeight, int thickness);
    int drawEllipse(int x, int y, int w, int h, int thick);
    int drawFillRoundRectangle(int x,int y,int w,int h,int roundRectWidth, int roundRectHeight);
    int drawFillEllipse(int x,int y,int w,int h);
    /**
     * Differs from the next overload only by the trailing startSize and endSize arguments.
     */
    int drawDashLine(int x1,int y1,int x2,int y2,int lineWidth,int spacesize,int thick,int startSize,int endSize);
    int drawDashLine(int x1, int y1, int x2, int y2,int lineWidth, int spacesize, int thick);
    /**
     * This overload takes the dash pattern as an int array, not fixed dash and space sizes.
     */
    int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int[] patterns, int thick);
    int drawRectangle(int x, int y, int w, int h, int frameThickness);
    int drawFillRectangle(int x,int y,int w,int h);


    // ============== barcodes and images =====================
    int draw1DBarcode( String content, int x, int y, int width, int height, int fontSize);
    /**
     * Same as the overload above, with the barcode format given after the content.
     */
    int draw1DBarcode( String content, int format, int x, int y, int width, int height, int fontSize);
    int draw2DPdf417( String pdf417_string, int x, int y, int width, int height);
    /**
     * The image can be given as an InputStream, a Bitmap or a Drawable, and each form has a
     * variant that adds an int withdither argument.
     */
    int drawBitmap( InputStream img, int x, int y, int width, int height);
    int drawBitmap( InputStream img, int x, int y, int width, int height, int withdither);
    int drawBitmap( android.graphics.Bitmap bitmap, int x, int y, int width, int height);
    int drawBitmap( Bitmap bitmap, int x, int y, int width, int height,int withdither);
    int drawDrawable( Drawable img, int x, int y, int width, int height);
    int drawDrawable( Drawable img, int x, int y, int width, int height,int withdither);

}
