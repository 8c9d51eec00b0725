package com.welsator.labelprintapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * Methods cover opening the printer, jobs and pages, item settings and drawing; each one returns
 * an int.
 */
public interface ILabelPrintAPI {	
		
	public int openPrinter(Context context, String modelName);
	
	public int closePrinter ();
	
	public int startJob(int commandType, int labels, int width, int height, int offset);

    /**
     * This startJob overload takes a timeout first and a charset where the other overload takes an
     * offset.
     */
    public int startJob(int timeout, int commandType, int labels, int width, int height, String charset);
	
	public int commitJob();
	
	public int abortJob();
	
	public int isPrinterOnline();

	public int startPage();

	public int endPage();

    /**
     * This openPrinter overload also takes an address string.
     */
    public int openPrinter(Context context, String modelName, String address);

	public int isPrinterOpen();

    public int setItemOrientation(int preset);

    public int getItemOrientation();


    public int setItemHorizontalAlignment(int nHorizontalAlignment);

    public int getItemHorizontalAlignment ();

    int setItemPenAlignment(int nPenAlignment);

    int setItemVerticalAlignment(int nVerticalAlignment);
    int getItemVerticalAlignment();

    int getItemPenAlignment();


    /**
     * setParam and getParam use the same int id, for settings that have no method of their own.
     */
    public int setParam (int param, int value);
    public int getParam (int param);


	public int drawText  ( String print_string, int x, int y, int width, int height, int vertical );


    int draw2DQRCode( String qrcode_string, int x, int y, int qrcode_width, int qrcode_height) ;

	int drawImage( String image_file_name, int x, int y, int width, int height);


    /**
     * In this drawText overload the box is given as two points, x1,y1 and x2,y2, followed by a
     * direction and variableLen.
     */
    int drawText (String print_string , int x1, int y1, int x2, int y2, int direction, int variableLen ) ;



    int drawLine( int x1, int y1, int x2, int y2, int lineWidth);


    // ============== rect/circle/line/dash ===============
    int drawRoundRectangle(int x, int y, int w, int h,int roundRectWidth, int roundRectHeight, int thickness);
    int drawEllipse(int x, int y, int w, int h, int thick);
    int drawFillRoundRectangle(int x,int y,int w,int h,int roundRectWidth, int roundRectHeight);
    int drawFillEllipse(int x,int y,int w,int h);
    int drawDashLine(int x,int y,int w,int h,int dashsize,int spacesize,int thick,int startSize,int endSize);
    int drawDashLine(int x, int y, int w, int h,int dashsize, int spacesize, int thick);
    /**
     * This overload takes the dash pattern as an int array plus a starting offset, not fixed dash
     * and space sizes.
     */
    int drawDashLine(int x, int y, int w, int h, int offset, int[] patterns, int thick);
    int drawRectangle(int x, int y, int w, int h, int frameThickness);
    int drawFillRectangle(int x,int y,int w,int h);


    // ============== barcodes and images =====================
    int draw1DBarcode( String barcode_1D_string, int x, int y, int width, int height, int direction);
    /**
     * Same as the overload above, with fNarrowWidth placed before direction.
     */
    int draw1DBarcode( String barcode_1D_string, int x, int y, int width, int height,  int fNarrowWidth ,int direction);
    int draw2DPdf417( String pdf417_string, int x, int y, int width, int height);
    /**
     * Images can come from a stream, a Bitmap or a Drawable, and each kind has an overload with
     * withdither.
     */
    int drawBitmap( InputStream img, int x, int y, int width, int height);
    int drawBitmap( InputStream img, int x, int y, int width, int height, int withdither);
    int drawBitmap( android.graphics.Bitmap bitmap, int x, int y, int width, int height);
    int drawBitmap( Bitmap bitmap, int x, int y, int width, int height,int withdither);
    int drawDrawable( Drawable img, int x, int y, int width, int height);
    int drawDrawable( Drawable img, int x, int y, int width, int height,int withdither);

}
