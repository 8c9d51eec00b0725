/*
 * Renders label content (text, barcodes, images, lines and shapes) into in-memory page bitmaps and
 * sends each page to a connected Bluetooth label printer. openPrinter picks or addresses a paired
 * device, connects it and derives dotsPerMm from the printer DPI. startJob (or an implicit job
 * from startPage) converts the page size from user units to dots and creates the shared canvas,
 * paint and page list. Every draw call runs ensurePage first, then draws on the canvas bound to
 * the newest page bitmap, using the shared orientation and alignment settings. endPage, commitJob
 * or closePrinter then prints the buffered pages in order and releases them.
 */
package com.renvivel.labelprintapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.renvivel.bluetoothprinter.BluetoothPrinterSynchronous;
import com.renvivel.bluetoothprinter.D10Printer;
import com.renvivel.bluetoothprinter.IBluetoothPrinterSynchronous;
import com.renvivel.bluetoothprinter.IBluetoothPrinterSynchronous.BluetoothType;
import com.renvivel.labelpaint.utils.EBarcodeType;
import com.renvivel.labelpaint.utils.EncodeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 
 * 标签打印接口Android版。
 * <p>
 * 标签打印接口封装了基本的蓝牙标签打印机打印功能的使用方法，<br/>
 * 用户可以通过该接口完成大部分基本的打印功能。<br/>
 */
public class LabelPrintAPI implements ILabelPrintAPI {

    // 应用上下文句柄
    private Context appContext = null;
    // 打印机型号名称
    private String printerName = null;
    // 打印机MAC地址
    private String printerAddress = null;
    // 打印机操作接口句柄
    private IBluetoothPrinterSynchronous printer = null;
    // 打印页缓冲区
    private LinkedList pages = null;
    // 打印作业是否已启动标识
    private boolean jobStarted = false;
    // 打印页是否已启动标识
    private boolean pageStarted = false;
    // 画布
    private Canvas canvas = null;
    // 绘图笔
    private Paint paint = null;
    // 标签间间隔
    private float labelGap = 0.0f;
    // 默认标签旋转角度
    private int orientation = 0;
    // 打印机打印方向
    private int printDirection = 0;
    // 单位模式
    private int unitMode = 1;
    // 标签高度（像素）
    private float pageHeight = 8 * 100.0f;
    // 标签宽度（像素）
    private float pageWidth = 8 * 100.0f;
    // 默认水平对齐方式
    private int horizontalAlignment = 0;
    // 默认垂直对齐方式
    private int verticalAlignment = 0;
    // 默认画笔对齐方式
    private int penAlignment = 0;
    // 是否禁止自动对齐
    private boolean autoAlignDisabled = false;
    // 每毫米点数（默认8点/毫米）
    private int dotsPerMm = 8;
    
    /**
     * 构造方法。
     * <p>
     * 初始化一个标签打印接口实例。<br/>
     */
    public LabelPrintAPI() {
        
    }
    
    /**
     * 倾斜角度。
     * <p>
     * y - 终点Y坐标。<br/>
     * x - 终点X坐标。<br/>
     * y0 - 起点Y坐标。<br/>
     * x0 - 起点X坐标。<br/>
     * 
     */
    private static double computeSlope(double x, float y, double x0, double y0) {
        // Slope from (x0, y0) to (x, y) as rise over run, e.g. (10, 5) and (0, 0) give 0.5.
        // Because the arithmetic is double, equal x values give ±Infinity rather than an
        // exception, and identical points give NaN; drawDashLine relies on the sign of that
        // infinity.
        return (y - y0) / (x - x0);
    }
    
    /**
     * 旋转角度下的宽度。
     * <p>
     * w - 原始宽度。<br/>
     * h - 原始高度。<br/>
     * orientation - 旋转角度。<br/>
     * 
     */
    private static float rotatedWidth(float w, float h, int orientation) {
        // The orientation field holds degrees (setItemOrientation stores 0, 90, 180 or 270), so a
        // quarter turn swaps the axes: w=40, h=20 at 90 gives 20.
        switch (orientation) {
        case 90:
        case 270:
            return h;

        default:
            return w;
        }
    }
    
    /**
     * 旋转角度下的高度。
     * <p>
     * w - 原始宽度。<br/>
     * h - 原始高度。<br/>
     * orientation - 旋转角度。<br/>
     * 
     */
    private static float rotatedHeight(float w, float h, int orientation) {
        // Counterpart of rotatedWidth: w=40, h=20 at 270 gives 40, and 0 or 180 give h unchanged.
        switch (orientation) {
        case 90:
        case 270:
            return w;

        default:
            return h;
        }
    }
    
    /**
     * 计算文本长度。
     * <p>
     * text - 文本数据。<br/>
     * paint - 画笔。<br/>
     * 
     */
    private static float measureText(String text, Paint p) {
        // Adds up per-character widths from getTextWidths one character at a time, so the total
        // matches the way drawText accumulates width while wrapping rows; null text measures 0.
        float fret = 0.0f, twidths[] = null;
        char ch = 0;
        
        if (text == null) {
            return fret;
        }
        
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            twidths = new float[1];
            twidths[0] = 0.0f;
            p.getTextWidths(String.valueOf(ch), twidths);
            fret += twidths[0];
        }
        
        return fret;
    }
    
    /**
     * 转换为设置单位。
     * <p>
     * 由像素到客户所设单位。<br/>
     * dots - 像素数。<br/>
     * 
     */
    private int fromDots(float dots) {
        return unitMode == 1 ? 
                Math.round((float)Math.ceil(dots / dotsPerMm * 100.0f)) : 
                Math.round((float)Math.ceil(dots));
    }
    
    /**
     * 转换为像素。
     * <p>
     * 由客户所设单位到像素。<br/>
     * value - 被转换的数据。<br/>
     * 
     */
    private float toDots(int value) {
        // In unit mode 1 a value of 5000 (50 mm) at 8 dots/mm becomes 5000 / 100 * 8 = 400 dots.
        // The result depends on the current unitMode and dotsPerMm, so those must be set before
        // any conversion.
        return unitMode == 1 ? 
                (float)(value / 100.0f * (float)dotsPerMm) : 
                (float)value;
    }
    
    /**
     * 释放缓冲区。
     * <p>
     * 
     */
    private void releaseBuffers() {
        // Recycles every buffered page bitmap, then nulls pages, canvas and paint. The next draw
        // call's ensurePage therefore goes through startPage and beginJob again, which rebuild
        // them.
        if (pages != null) {
            // 释放各页位图
            for (int i = 0; i < pages.size(); i++) {
                ((Bitmap)pages.get(i)).recycle();
            }
            pages.clear();
        }
        pages = null;
        canvas = null;
        paint = null;
        
        jobStarted = false;
        pageStarted = false;
    }
    
    /**
     * 开始作业处理过程。
     * <p>
     * pageWidth - 标签宽度。<br/>
     * pageHeight - 标签高度。<br/>
     * labelGap - 标签间间隔。<br/>
     * printDirection - 打印方向。<br/>
     * unitMode - 单位模式。<br/>
     * 
     */
    private int beginJob(int pageWidth, int pageHeight, int labelGap, 
            int printDirection, int unitMode) {
        // Returns 1 for an unknown direction or an invalid size or unit mode, otherwise the result
        // of opening or committing. Width, height and gap are in the unit mode passed in, not the
        // current one.
        int fret = 1;
        
        // Quarter-turn indexes 0 to 3 and degree values are both accepted and stored as given; the
        // value is only passed on to the printer as PRINT_DIRECTION.
        switch (printDirection) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 90:
        case 180:
        case 270:
            break;

        default:
            return fret;
        }
        
        do {
            // Page sizes must be positive and the gap non-negative, in the caller's units.
            if (pageWidth <= 0 || pageHeight <= 0 || labelGap < 0) {
                break;
            }
            if (unitMode != 1 && unitMode != 0) {
                break;
            }
            
            // With no connection, pending pages are discarded and the last stored name and address
            // are reused to reconnect. If no printer was ever opened, appContext is still null and
            // openPrinter returns 1.
            if (printer == null) {
                abortJob();
                
                fret = openPrinter(appContext, printerName, printerAddress);
                if (fret != 0) {
                    break;
                }
            }
            else {
                // An existing connection first prints the previous job's pages; 5 only means there
                // was nothing buffered. A -1 print failure closes the printer and aborts this job.
                fret = commitJob();
                if (fret != 0 && fret != 5) {
                    break;
                }
            }
            
            this.unitMode = unitMode;
            this.pageHeight = toDots(pageHeight);
            this.pageWidth = toDots(pageWidth);
            this.printDirection = printDirection;
            // The canvas has no bitmap yet; startPage binds one per page.
            this.canvas = new Canvas();
            this.paint = new Paint();
            this.pages = new LinkedList();
            pages.clear();
            paint.setAntiAlias(true);
            paint.setColor(0xFF000000);
            // STROKE is the resting style; the fill and text methods switch to FILL and set it
            // back afterwards.
            paint.setStyle(Paint.Style.STROKE);
            this.labelGap = toDots(labelGap);
            
            fret = 0;
        } while(false);

        return fret;
    }
    
    /**
     * 启动一个打印页。
     * <p>
     * 首次打印必须先打开打印机端口，再启动作业和页。<br/>
     * 页高度取最新的作业高度。<br/>
     * 
     */
    private int ensurePage() {
        // Reuses the open page when one exists; otherwise startPage allocates a page and, if no
        // job is set up, starts an implicit one.
        return (this.pages != null && 
                this.pages.size() > 0 && 
                this.pageStarted) ? 
                0 : startPage();
    }
    
    /**
     * 连接打印机。
     * <p>
     * spn - 打印机型号名称。<br/>
     * address - 打印机地址。<br/>
     * bt - 打印机连接类型。<br/>
     * 
     */
    private boolean connectPrinter(SupportedPrinterName spn, String address, BluetoothType bt) {
        // Returns true only when a driver exists for the model and connectSynchronous succeeds.
        // D10 gets its own driver class, while D20 and T10 share the generic synchronous driver.
        boolean fret = false;
        
        do {
            if (spn == null) {
                break;
            }
            
            // closePrinter prints any buffered pages on the old connection before it is dropped
            // and replaced.
            closePrinter();
            
            switch (spn) {
            case D10:
                printer = new D10Printer();
                break;
            case D20:
            case T10:
                printer = new BluetoothPrinterSynchronous();
                break;
            default:
                printer = null;
            }
            
            if (printer == null) {
                break;
            }
            
            fret = printer.connectSynchronous(address, bt);
        } while (false);
        
        return fret;
    }
    
    /**
     * 绘制位图。
     * <p>
     * bitmap - 位图。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * dh - 使用位图高度偏移量。<br/>
     * w - 指定的绘制宽度。<br/>
     * h - 指定的绘制高度。<br/>
     * p - 画笔。<br/>
     * 
     */
    private float[] layoutBitmap(Bitmap bitmap, float x, float y, float dh, 
            float w, float h, Paint p) {
    	// Draws the bitmap rotated by the current orientation and aligned inside the x, y, w, h
    	// box, after reserving a strip of size dh beside it. It returns {x, y, w, h} of that strip
    	// in dots, which draw1DBarcode fills with the caption. Example at orientation 0, top-left
    	// alignment: x=10, y=20, w=200, h=100, dh=24 and a 200x76 bitmap draw at (10, 20) and
    	// return {10, 96, 200, 24}. A null bitmap returns the inputs unchanged.
    	float[] fret = new float[4];
    	
    	do {
    		if (bitmap == null) {
    			fret[0] = x;
    			fret[1] = y;
    			fret[2] = w;
    			fret[3] = h;
    			break;
    		}
    		
    		// Non-positive sizes become 0. The empty-then-else form also turns NaN into 0, because
    		// every comparison with NaN is false.
    		if (w > 0.0f);
    		else {
    			w = 0.0f;
    		}
    		if (h > 0.0f);
    		else {
    			h = 0.0f;
    		}
    		
    		if (dh > 0.0f);
    		else {
    			dh = 0.0f;
    		}
    		
    		// 旋转90/270度时，高度偏移量转为宽度偏移量
    		float dx = 0.0f;
    		
    		// Each case yields a fresh copy, including 0. The 270 case rotates by -90, which is
    		// the same turn.
    		switch (orientation) {
    		case 90:
    			bitmap = rotateBitmap(bitmap, 90);
    			// At a quarter turn the reserved caption strip lies beside the bitmap, so the
    			// height offset becomes a width offset.
    			dx = dh;
    			dh = 0.0f;
    			break;

    		case 180:
    			bitmap = rotateBitmap(bitmap, 180);
    			break;

    		case 270:
    			bitmap = rotateBitmap(bitmap, -90);
    			dx = dh;
    			dh = 0.0f;
    			break;

    		default:
    			bitmap = rotateBitmap(bitmap, 0);
    		}

    		// Alignment uses the bitmap plus the reserved strip as one block. Centred, w=200 and
    		// spanW=150 give cdx=25. A block wider than the box gives a negative offset, so it
    		// starts before x.
    		float spanW = bitmap.getWidth() + dx;
    		float cdx = 0.0f;
    		switch (horizontalAlignment) {
    		case 1:
    			cdx = (w - spanW) / 2.0f;
    			break;

    		case 2:
    			cdx = w - spanW;
    			break;

    		default:
    			cdx = 0.0f;
    		}
    		float left = x + cdx;
    		float spanH = bitmap.getHeight() + dh;
    		float cdy = 0.0f;
    		switch (verticalAlignment) {
    		case 1:
    			cdy = (h - spanH) / 2.0f;
    			break;

    		case 2:
    			cdy = h - spanH;
    			break;

    		default:
    			cdy = 0.0f;
    		}
    		float top = cdy + y;
    		
    		// Each case puts the bitmap on the opposite side of the reserved strip: after a left
    		// strip at 90, below a top strip at 180, before a right strip at 270, and above a
    		// bottom strip at 0.
    		switch (orientation) {
    		case 90:
    			// The strip occupies the first dx columns at left and spans the taller of the
    			// bitmap and the box.
    			canvas.drawBitmap(bitmap, left + dx, top, p);
    			fret[0] = left;
            	fret[1] = Math.min(top, y);
            	fret[2] = dx;
            	fret[3] = Math.max(bitmap.getHeight(), h);
    			break;

    		case 180:
    			// The bitmap is pushed down by dh, so the returned strip is the dh rows at top.
    			canvas.drawBitmap(bitmap, left, top + dh, p);
    			fret[0] = Math.min(left, x);
            	fret[1] = top;
            	fret[2] = Math.max(bitmap.getWidth(), w);
            	fret[3] = dh;
    			break;

    		case 270:
    			// The strip starts just right of the drawn bitmap.
    			canvas.drawBitmap(bitmap, left, top, p);
    			fret[0] = left + bitmap.getWidth();
            	fret[1] = Math.min(top, y);
            	fret[2] = dx;
            	fret[3] = Math.max(bitmap.getHeight(), h);
    			break;

    		default:
    			// The strip starts just below the bitmap and is dh rows high.
    			canvas.drawBitmap(bitmap, left, top, p);
            	fret[0] = Math.min(left, x);
            	fret[1] = top + bitmap.getHeight();
            	fret[2] = Math.max(bitmap.getWidth(), w);
            	fret[3] = dh;
    		}
    	} while(false);
    	
        return fret;
    }
    
    /**
     * 画线。
     * <p>
     * x1 - 起始位置X坐标。<br/>
     * y1 - 起始位置Y坐标。<br/>
     * x2 - 终点X坐标。<br/>
     * y2 - 终点Y坐标。<br/>
     * lineWidth - 线宽。<br/>
     * 
     */
    private int drawStrokedLine(float x1, float y1, float x2, float y2, float lineWidth) {
    	// Arguments are already in dots. With pen alignment 0 the stroke is centred on the
    	// segment. With 1 it is shifted half a line width toward larger y, so the given segment
    	// becomes its upper edge. Vertical segments are never shifted.
    	int fret = ensurePage();
    	
    	if (fret == 0) {
    		paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(lineWidth); // 线宽
        	
        	// 按画笔对齐方式修正
        	// 画布坐标系：x轴向右为正，y轴向下为正
        	if (penAlignment == 1) {
        		// A vertical segment is drawn as given, because its slope would be infinite.
        		if (x1 == x2) { // 垂直线
        			canvas.drawLine(x1, y1, x2, y2, paint);
        		}
        		else {
        			// 计算线条倾角
                    double slope = computeSlope(x1, y1, x2, y2);
        			
                    // The working copy of the endpoints that is shifted when the segment is not
                    // vertical.
                    float line[] = new float[]{x1, y1, x2, y2};
                    
        			// For a positive slope m the shift is (-m, 1) / sqrt(1 + m²) times half the
        			// width. With width 4 and m=1 both endpoints move by about (-1.414, +1.414), a
        			// distance of 2 perpendicular to the line.
        			if (slope > 0.0) {
        				double xr, xs, ys;
        				// 垂直分量
        				xs = (double)(lineWidth / 2.0);
        				ys = xs * (1.0 / Math.sqrt(1.0 + Math.pow(slope, 2.0)));
        				xr = slope * ys;
        				
        				line[0] -= xr;
        				line[1] += ys;
        				line[2] -= xr;
        				line[3] += ys;
        			}
        			else if (slope < 0.0) {
        				// The same perpendicular shift for a negative slope, written with |m|, so
        				// x moves right and y still moves down.
        				double xr, xs, ys;
        				// 垂直分量
        				xs = (double)(lineWidth / 2.0);
        				ys = xs * (1.0 / Math.sqrt(1.0 + Math.pow(slope, 2.0)));
        				xr = Math.abs(slope) * ys;
        				
        				line[0] += xr;
        				line[1] += ys;
        				line[2] += xr;
        				line[3] += ys;
        			}
        			else {
        				// A horizontal segment just moves down by half the width.
        				line[1] += (float)((lineWidth / 2.0));
        				line[3] += (float)((lineWidth / 2.0));
        			}
        			canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        		}
        	}
        	else if (penAlignment == 0) {
        		canvas.drawLine(x1, y1, x2, y2, paint);
        	}
        	
        	// Any pen alignment value reports success.
        	fret = 0;
    	}
    	
        return fret;
    }
    
    /**
     * 由缓冲区向打印机输出打印数据。
     * <p>
     * 
     */
    public int commitJob() {
        // Returns 5 when no pages are buffered, -1 when there is no printer or any page fails to
        // print, else 0. Every path releases the buffers, so the next drawing starts a new job.
        int fret = 0;
        
        if (pages == null || pages.size() <= 0) {
            fret = 5;
            
            // The release also clears jobStarted and pageStarted when there was nothing to print.
            releaseBuffers();
        }
        else {
            boolean bsucc = false;
            if (printer != null) {
            	Bundle kvs = new Bundle();
            	kvs.putInt("PRINT_DIRECTION", printDirection);
            	kvs.putInt("PRINT_COPIES", 1);
            	
            	bsucc = true;
            	// Pages go out in creation order with one copy each. Printing stops at the first
            	// failure, and the remaining pages are discarded with the rest.
            	for(Object item : pages) {
            		if (!printer.printSynchronous((Bitmap)item, kvs)) {
            			bsucc = false;
            			break;
            		}
            	}
            }
            
            // On failure the connection is closed as well, so the next job reconnects through
            // beginJob.
            if (!bsucc) {
            	fret = -1;
            	
            	releaseBuffers();
            	closePrinter();
            }
            else {
            	releaseBuffers();
            }
        }

        return fret;
    }

    /**
     * 一维码打印。
     * <p>
     * content - 内容。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * fontSize - 字号。<br/>
     * 
     */
    public int draw1DBarcode(String content, int x, int y, int width, int height, int fontSize) {
        // Format 60 asks the encoder to choose the one-dimensional symbology.
        int fret = ensurePage();
        return (fret == 0) ? 
                draw1DBarcode(content, 60, x, y, width, height, fontSize) : fret;
    }

    /**
     * 一维码打印。
     * <p>
     * content - 内容。<br/>
     * format - 样式。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * fontSize - 字号。<br/>
     * 
     */
    public int draw1DBarcode(String content, int format, int x, int y, int width, int height, int fontSize) {
        // Encodes the barcode into the box minus a caption band of fontSize height, then writes
        // the content as text in that band. Returns 1 for bad arguments or a caption that does not
        // fit, and 2 when encoding fails.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            // Empty content is rejected, as is a null one.
            if (content == null || content.equalsIgnoreCase("")) {
                fret = 1;
                break;
            }

            // A fontSize of 0 is allowed and means no caption is drawn.
            if (width <= 0 || height <= 0 || fontSize < 0) {
                fret = 1;
                break;
            }

            // 统一单位
            float w = toDots(width);
            float h = toDots(height);
            float t = toDots(fontSize);

            float imgw = rotatedWidth(w, h, this.orientation);
            float imgh = rotatedHeight(w, h, this.orientation);

            // The caption must be shorter than the box. Example: height 1000 (10 mm) at 8 dots/mm
            // is 80 dots, fontSize 300 is 24 dots, so the bars are encoded 56 dots tall.
            if (imgh <= t) {
                fret = 1;
                break;
            }
            
            EncodeHelper eh = new EncodeHelper(content);
            EBarcodeType bcfmt = EBarcodeType.NONE;

            // Codes 24 and 30 both select CODE_39; any code not listed maps to NONE.
            switch (format) {
            case 20:
                bcfmt = EBarcodeType.UPC_A;
                break;
                
            case 21:
                bcfmt = EBarcodeType.UPC_E;
                break;
                
            case 22:
                bcfmt = EBarcodeType.EAN_13;
                break;
                
            case 23:
                bcfmt = EBarcodeType.EAN_8;
                break;
                
            case 24:
                bcfmt = EBarcodeType.CODE_39;
                break;
                
            case 25:
                bcfmt = EBarcodeType.ITF;
                break;
                
            case 26:
                bcfmt = EBarcodeType.CODABAR;
                break;
                
            case 27:
                bcfmt = EBarcodeType.CODE_93;
                break;
                
            case 28:
                bcfmt = EBarcodeType.CODE_128;
                break;
                
            case 29:
                bcfmt = EBarcodeType.ISBN;
                break;
                
            case 30:
                bcfmt = EBarcodeType.CODE_39;
                break;
                
            case 60:
                bcfmt = EBarcodeType.BARCODE_1D_AUTO;
                break;
                
            default:
                bcfmt = EBarcodeType.NONE;
                break;

            }
            // The rotated-box dimensions are passed to the encoder so the bars come out in
            // unrotated form; layoutBitmap turns them afterwards.
            eh.setBarcodeFormat(bcfmt);
            
            // 条码下方留出文字高度
            Bitmap bitmap = eh.encodeAsBitmap(
                    Math.round((float)Math.ceil(imgw)),
                    Math.round((float)Math.ceil(imgh - t)));
            // The encoder returned no image, so nothing is drawn and 2 is reported.
            if (bitmap == null) {
                fret = 2;
                break;
            }

            // 这里得考虑对齐问题
            float[] lps = layoutBitmap(bitmap, 
            		toDots(x), 
            		toDots(y), t, w, h, paint);
            
            if (lps == null || lps.length < 4) {
                fret = 2;
                break;
            }

            fret = 0;

            // The caption goes into the strip reported by layoutBitmap, converted back to user
            // units because drawText takes user units. Since fromDots rounds up, that area can
            // grow by less than one unit.
            if (fontSize > 0) {
                int oldHA = horizontalAlignment, oldVA = verticalAlignment;
                
                // Once auto alignment is disabled, the caption keeps the caller's alignment.
                // Otherwise it is centred along the bars: horizontally at 0 and 180, vertically at
                // 90 and 270.
                if (true == autoAlignDisabled) {
                    ;
                }
                else {
                    switch (orientation) {
                    case 90:
                    case 270:
                        setItemVerticalAlignment(1);
                        break;

                    default:
                        setItemHorizontalAlignment(1);
                        break;
                    }
                }

                fret = drawText(content,
                		fromDots(lps[0]), 
                		fromDots(lps[1]), 
                		fromDots(lps[2]), 
                		fromDots(lps[3]), fontSize);

                // The saved alignments are put back even when drawText failed, so the caption
                // centring never leaks into later items.
                setItemHorizontalAlignment(oldHA);
                setItemVerticalAlignment(oldVA);
            }
        } while (false);

        return fret;
    }

    /**
     * 二维码绘制。
     * <p>
     * content - 内容。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * type - 码制。<br/>
     * 
     */
    private int drawBarcode(String content, int x, int y, int width, int height, EBarcodeType type) {
        // Shared by the 2D code methods. The code is encoded at the rotated box size and then
        // aligned and rotated into the box by layoutBitmap. Returns 1 for bad arguments and 2 when
        // encoding fails.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            // Zero sizes pass this check; the next steps give them a meaning.
            if (content == null || content.equalsIgnoreCase("") || width < 0 || height < 0) {
                fret = 1;
                break;
            }

            float w = toDots(width);
            float h = toDots(height);
            if (w < 0.0f || h < 0.0f) {
                fret = 1;
                break;
            }

            float imgw = rotatedWidth(w, h, this.orientation);
            float imgh = rotatedHeight(w, h, this.orientation);
            // 宽、高有一项未指定时取正方形
            if (imgw <= 0.0f || imgh <= 0.0f) {
                // When one side is 0 the code becomes a square of the other side, e.g. width 0 and
                // height 2000 units give 160x160 dots at 8 dots/mm.
                imgh = Math.max(imgw, imgh);
                imgw = imgh;
            }

            EncodeHelper eh = new EncodeHelper(content);
            eh.setBarcodeFormat(type);
            Bitmap bitmap = eh.encodeAsBitmap(
                    Math.round((float)Math.ceil(imgw)),
                    Math.round((float)Math.ceil(imgh)));
            if (bitmap == null) {
                fret = 2;
                break;
            }

            // No caption strip is reserved, so the whole box is used for alignment.
            drawBitmapAt(bitmap, toDots(x), toDots(y), w, h, this.paint);
            fret = 0;
        } while (false);

        return fret;
    }

    /**
     * 二维PDF417码打印。
     * <p>
     * content - 内容。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int draw2DPdf417(String content, int x, int y, int width, int height) {
        // The nested drawBarcode calls ensurePage again, which returns 0 at once because a page is
        // now open.
        int fret = ensurePage();
        return (fret == 0) ? 
                drawBarcode(content, x, y, width, height, EBarcodeType.PDF_417) : fret;
    }

    /**
     * 二维QR码打印。
     * <p>
     * content - 内容。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int draw2DQRCode(String content, int x, int y, int width, int height) {
        // Same flow as PDF417, with the QR symbology selected.
        int fret = ensurePage();
        return (fret == 0) ? 
                drawBarcode(content, x, y, width, height, EBarcodeType.QR_CODE) : fret;
    }

    /**
     * 位图绘制。
     * <p>
     * bitmap - 位图。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        // 257 draws the bitmap's own colours, without grayscale or threshold conversion.
        int fret = ensurePage();
        return (fret == 0) ? 
                drawBitmap(bitmap, x, y, width, height, 257) : fret;
    }
    
    /**
     * Rewrites each pixel in place as opaque white or black by luminance 0.3R + 0.59G + 0.11B.
     * Example: threshold 128 and pixel (200, 100, 50) give 124.5, so the pixel turns black.
     * Returns null for a null or empty bitmap. The bitmap must be mutable, because setPixel throws
     * on an immutable one.
     */
    private static Bitmap binarize(Bitmap bitmap, int threshold) {
        Bitmap fret = bitmap;
        do {
            if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
                fret = null;
                break;
            }
            
            int rows = bitmap.getHeight(), cols = bitmap.getWidth();
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int pixel = bitmap.getPixel(c, r), 
                            red = Color.red(pixel), 
                            green = Color.green(pixel), 
                            blue = Color.blue(pixel);
                    double gray = red * 0.3 + green * 0.59 + blue * 0.11;
                    
                    pixel = (gray > threshold) ? (0xFFFFFFFF) : (0xFF000000);
                    
                    bitmap.setPixel(c, r, pixel);
                }
            }
        } while(false);
        
        return fret;
    }
    
    /**
     * Returns a new ARGB_8888 bitmap even for 0 degrees, so callers never draw or modify the
     * source itself. Rotation is about the centre with the bounds expanded, so quarter turns swap
     * width and height. Null input or an out-of-memory error during rotation gives null.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Bitmap fret = null, tmp = null;
        Canvas canvas = null;
        Matrix matrix = null;
        do {
            if (bitmap == null) {
                break;
            }
            if (degrees != 0) {
                matrix = new Matrix();
                matrix.setRotate(degrees, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
                try {
                    tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 
                            matrix, true);
                } catch (OutOfMemoryError e) {
                    break;
                }
                // Redrawing the rotated image onto a fresh ARGB_8888 bitmap gives the same pixel
                // format regardless of the source's configuration.
                fret = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
                
                Paint paint = new Paint();
                paint.setColor(0xFF000000);
                canvas = new Canvas(fret);
                canvas.drawBitmap(tmp, 0.0f, 0.0f, paint);
            }
            else {
                fret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                
                Paint paint = new Paint();
                paint.setColor(0xFF000000);
                canvas = new Canvas(fret);
                canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
            }
        } while(false);

        return fret;
    }
    
    /**
     * 位图绘制。
     * <p>
     * bitmap - 位图。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * format - 样式（257原图，256灰度，其余为二值化阈值）。<br/>
     * 
     */
    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, 
            int format) {
        // format selects the conversion: 257 keeps colours, 256 makes grayscale, and 0 to 255 is a
        // black and white threshold. The image is cropped to the box, never scaled. Returns 1 for
        // bad arguments and 2 when cropping or binarizing fails.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            if (bitmap == null) {
                fret = 1;
                break;
            }
            // A width or height of 0 means the bitmap's own size on that axis.
            if (width < 0 || height < 0) {
                fret = 1;
                break;
            }
            // Values above 257 or below 0 are not a conversion mode or a valid threshold.
            if (format > 257 || format < 0) {
                fret = 1;
                break;
            }
            
            // (0, 0)为渲染起始点，宽度、高度为画面尺寸
            float w = toDots(width);
            float h = toDots(height);
            if (w < 0.0f || h < 0.0f) {
                fret = 1;
                break;
            }
            float imgw = rotatedWidth(w, h, this.orientation);
            float imgh = rotatedHeight(w, h, this.orientation);
            
            if (imgw < 0.0f || imgh < 0.0f) {
                fret = 1;
                break;
            }
            // Example: a 300x200 bitmap with width 2500 (200 dots at 8 dots/mm), height 0 and
            // orientation 0 is cropped from its top-left corner to 200x200.
            imgw = (imgw <= 0.0f) ? (float)bitmap.getWidth() : (float)imgw;
            imgh = (imgh <= 0.0f) ? (float)bitmap.getHeight() : (float)imgh;
            
            // Cropping uses the rotated box, because layoutBitmap turns the image afterwards.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
                    Math.min(Math.round((float)Math.ceil(imgw)), bitmap.getWidth()), 
                    Math.min(Math.round((float)Math.ceil(imgh)), bitmap.getHeight()));
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                fret = 2;
                break;
            }
            // The box passed to layoutBitmap keeps any zero side, so centring or end alignment on
            // that axis places the image before x or y.
            if (format == 257) {
                drawBitmapAt(bitmap, toDots(x), toDots(y), w, h, this.paint);
            }
            else if (format == 256) {
                // A zero-saturation colour matrix produces gray while keeping alpha; the result
                // goes into a new bitmap, so the source is not altered.
                Paint paint = new Paint();
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0.0f);
                paint.setColorFilter(new ColorMatrixColorFilter(cm));
                Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tmp);
                canvas.drawBitmap(bitmap, 0, 0, paint); // 灰度转换
                drawBitmapAt(tmp, toDots(x), toDots(y), w, h, this.paint);
            }
            else {
                // binarize writes pixels, so a mutable copy is made instead of passing the
                // possibly immutable source.
                bitmap = binarize(bitmap.copy(Bitmap.Config.ARGB_8888, true), format);
                if (bitmap == null) {
                    return 2;
                }
                drawBitmapAt(bitmap, toDots(x), toDots(y), w, h, this.paint);
            }
            fret = 0;
        } while (false);

        return fret;
    }

    /**
     * 位图绘制。
     * <p>
     * inputStream - 输入流。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int drawBitmap(InputStream inputStream, int x, int y, int width, int height) {
        // decodeStream returns null for undecodable data, which the bitmap overload reports as 1.
        // The stream is not closed here.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            if (inputStream == null) {
                fret = 1;
                break;
            }
            
            fret = drawBitmap(BitmapFactory.decodeStream(inputStream), 
                    x, y, width, height);
        } while(false);

        return fret;
    }

    /**
     * 位图绘制。
     * <p>
     * inputStream - 输入流。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * format - 样式。<br/>
     * 
     */
    public int drawBitmap(InputStream inputStream, int x, int y, int width, int height, 
            int format) {
        // Same as the five-argument stream overload, but passes the format code on to drawBitmap.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            if (inputStream == null) {
                fret = 1;
                break;
            }
            
            fret = drawBitmap(BitmapFactory.decodeStream(inputStream), 
                    x, y, width, height, format);
        } while(false);

        return fret;
    }

    /**
     * Positions the bitmap with no reserved strip and discards the strip geometry layoutBitmap
     * returns.
     */
    private void drawBitmapAt(Bitmap bitmap, float x, float y, float maxWidth, float maxHeight, 
            Paint paint) {
    	layoutBitmap(bitmap, x, y, 0, maxWidth, maxHeight, paint);
    }
    
    /**
     * 绘制虚线。
     * <p>
     * x1 - 起始点X坐标。<br/>
     * y1 - 起始点Y坐标。<br/>
     * x2 - 终点X坐标。<br/>
     * y2 - 终点Y坐标。<br/>
     * lineWidth - 线宽。<br/>
     * gapWidth1 - 间距A。<br/>
     * gapWidth2 - 间距B。<br/>
     * 
     */
    public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, 
            int gapWidth1, int gapWidth2) {
        // Two entries: a dash length and a gap length, repeated along the line.
        int fret = ensurePage();

        return (fret == 0) ? 
                drawDashLine(x1, y1, x2, y2, lineWidth, new int[]{
                    gapWidth1, gapWidth2
                }, 2) : fret;
    }

    /**
     * 绘制虚线。
     * <p>
     * x1 - 起始点X坐标。<br/>
     * y1 - 起始点Y坐标。<br/>
     * x2 - 终点X坐标。<br/>
     * y2 - 终点Y坐标。<br/>
     * lineWidth - 线宽。<br/>
     * gapWidth1 - 间距A。<br/>
     * gapWidth2 - 间距B。<br/>
     * gapWidth3 - 间距C。<br/>
     * gapWidth4 - 间距D。<br/>
     * 
     */
    @Override
    public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, 
            int gapWidth1, int gapWidth2, int gapWidth3, int gapWidth4) {
        // Four entries, used in turn as dash, gap, dash and gap.
        int fret = ensurePage();
        
        return (fret == 0) ? 
                drawDashLine(x1, y1, x2, y2, lineWidth, 
                        new int[]{
                    gapWidth1, gapWidth2, gapWidth3, gapWidth4
                }, 4) : fret;
    }

    /**
     * 绘制虚线。
     * <p>
     * x1 - 起始点X坐标。<br/>
     * y1 - 起始点Y坐标。<br/>
     * x2 - 终点X坐标。<br/>
     * y2 - 终点Y坐标。<br/>
     * lineWidth - 线宽。<br/>
     * gaps - 间距组。<br/>
     * count - 间距组数量。<br/>
     * 
     */
    public int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, 
            int gaps[], int count) {
        // Walks from the left endpoint, laying out the pattern entries as alternating dashes and
        // gaps in dots until the line length is covered. Each dash is drawn through
        // drawStrokedLine, so the pen alignment applies to every dash.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            // An empty pattern or a non-positive count is rejected with 1.
            if (gaps.length == 0 || count <= 0) {
                fret = 1;
                break;
            }
            fret = 0;

            // 创建画笔
            float pixels = (float)toDots(lineWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pixels); // 线宽

            // 画线起始点
            float x = 0.0f, y = 0.0f;
            float xs = 0.0f, ys = 0.0f, xt = 0.0f, yt = 0.0f;
            // The endpoints are ordered by x so the walk always moves right. When x1 equals x2 the
            // else branch is taken and the walk starts at (x2, y2).
            if (x1 < x2) {
                xs = toDots(x1);
                ys = toDots(y1);
                xt = toDots(x2);
                yt = toDots(y2);
            }
            else {
                xs = toDots(x2);
                ys = toDots(y2);
                xt = toDots(x1);
                yt = toDots(y1);
            }
            x = xs;
            y = ys;

            float cycle = 0.0f;
            // 两点间距离
            double dist = Math.sqrt(Math.pow((xs - xt), 2) + Math.pow((ys - yt), 2));
            // 按间距组循环展开各段长度，直至覆盖线段长度
            java.util.List<Float> array = new ArrayList<Float>();
            int index = 0;
            // count is capped at the array length so gaps[index] stays in range.
            if (gaps.length < count) {
                count = gaps.length;
            }
            float period = 0.0f;
            for (int i = 0; i < count; i++) {
                period += toDots(gaps[i]);
            }
            // If all entries summed to 0 or less, the cumulative length below could never reach
            // the line length and the loop would not end.
            if (period <= 0.0f) {
                fret = 1;
                break;
            }
            // The pattern is repeated until its total reaches the distance, so the last entry may
            // extend past the end point. Example: distance 90 dots with gaps {30, 20} gives 30,
            // 20, 30, 20, for a total of 100.
            for (; cycle < dist; ) {
                cycle += toDots(gaps[index]);
                array.add((Float)(toDots(gaps[index])));
                // Wraps to the first entry after the last one counted.
                index = (++index == count) ? 0 : index;
            }
            
            // 画笔方程式
            double slope = computeSlope(x, y, xt, yt);
            // line holds the current segment: start in [0] and [1], end filled per entry.
            float[] line = new float[]{x, y, 0, 0};
            boolean status = true;
            for (Float item : array) {
                float length = (float)(item);
                float dx = line[0], dy = line[1];

                // With x equal to xt the slope is infinite. Moving down gives (negative) / +0.0 =
                // -Infinity, so y grows; moving up gives +Infinity, so y shrinks.
                if (slope == Double.NEGATIVE_INFINITY) {
                    // 垂直线，向下
                    dy += length;
                }
                else if (slope == Double.POSITIVE_INFINITY) {
                    // 垂直线，向上
                    dy -= length;
                }
                else if (slope >= 0.0) {
                    // Unit step along the line times the entry length. Slope 0.75 and length 10
                    // give dx 8 and dy 6, because sqrt(1 / 1.5625) = 0.8 and sqrt(0.5625 / 1.5625)
                    // = 0.6.
                    dx += (double)(Math.sqrt(1.0 / (1.0 + Math.pow(slope, 2))) * (double)length);
                    dy += (double)(Math.sqrt(Math.pow(slope, 2) / (1.0 + Math.pow(slope, 2))) * (double)length);
                }
                else if (slope < 0.0) {
                    // For a negative slope y decreases while x increases, with the same
                    // magnitudes.
                    dx += (double)(Math.sqrt(1.0 / (1.0 + Math.pow(slope, 2))) * (double)length);
                    dy -= (double)(Math.sqrt(Math.pow(slope, 2) / (1.0 + Math.pow(slope, 2))) * (double)length);
                }
                else {
                    dx = 0.0f;
                    dy = 0.0f;
                }
                
                line[2] = dx;
                line[3] = dy;
                
                // 实线段与间隔段交替
                if (status) {
                    // The coordinates are already in dots; a failure stops the walk and its code
                    // is returned.
                    fret = drawStrokedLine(line[0], line[1], line[2], line[3], pixels);
                    if (fret != 0) {
                        break;
                    }
                }
                
                status = !status;
                line[0] = line[2];
                line[1] = line[3];
            }
        } while(false);

        return fret;
    }
    
    /**
     * 绘制Drawable。
     * <p>
     * drawable - 可绘制对象。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int drawDrawable (Drawable drawable, int x, int y, int width, int height) {
        // The drawable must be a BitmapDrawable, because any other type makes the cast throw. Its
        // bitmap is drawn with its own colours.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        do {
            if (drawable == null) {
                fret = 1;
                break;
            }
            
            fret = drawBitmap(((BitmapDrawable)(drawable)).getBitmap(), 
                    x, y, width, height);
        } while(false);
        
        return fret;
    }
    
    /**
     * 绘制Drawable。
     * <p>
     * drawable - 可绘制对象。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * format - 样式。<br/>
     * 
     */
    public int drawDrawable (Drawable drawable, int x, int y, int width, int height, 
            int format) {
        // Same as the five-argument drawable overload, but passes the format code on to
        // drawBitmap.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        do {
            if (drawable == null) {
                fret = 1;
                break;
            }
            
            fret = drawBitmap(((BitmapDrawable)(drawable)).getBitmap(), 
                    x, y, width, height, format);
        } while(false);
        
        return fret;
    }
    
    /**
     * 绘制椭圆。
     * <p>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * lineWidth - 线宽。<br/>
     * 
     */
    public int drawEllipse(int x, int y, int width, int height, int lineWidth) {
        // Outlines the ellipse inside the box, with the stroke centre inset by half the line width
        // so the outer edge stays within the box. Example: x 0, width 1000, lineWidth 50 give
        // edges at 25 and 975 units. The halving is integer division, so an odd width of 5 insets
        // by 2. Orientation and alignment are not applied.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float)toDots(lineWidth));
        canvas.drawOval(new RectF(
                toDots((x + lineWidth / 2)),
                toDots((y + lineWidth / 2)),
                toDots((x + width - lineWidth / 2)),
                toDots((y + height - lineWidth / 2))), paint);
        
        return 0;
    }
    
    /**
     * 绘灌椭圆。
     * <p>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int drawFillEllipse(int x, int y, int width, int height) {
        // The oval fills exactly the box. The paint returns to STROKE afterwards, because outline
        // methods such as drawEllipse rely on it.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(
                toDots(x),
                toDots(y),
                toDots((x + width)),
                toDots((y + height))), paint);
        paint.setStyle(Paint.Style.STROKE);
        
        return 0;
    }

    /**
     * 绘灌矩形。
     * <p>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int drawFillRectangle(int x, int y, int width, int height) {
        // Fills the box exactly, then puts the shared paint back to STROKE.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(toDots(x), toDots(y),
                toDots((x + width)),
                toDots((y + height)), paint);
        paint.setStyle(Paint.Style.STROKE);
        
        return 0;
    }
    
    /**
     * 绘灌圆角矩形。
     * <p>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * rx - 水平圆角半径。<br/>
     * ry - 垂直圆角半径。<br/>
     * 
     */
    public int drawFillRoundRectangle(int x, int y, int width, int height, int rx, int ry) {
        // Corner radii are converted to dots like the other coordinates; the paint returns to
        // STROKE afterwards.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(toDots(x),
                toDots(y),
                toDots((x + width)),
                toDots((y + height)));
        canvas.drawRoundRect(rect, toDots(rx), toDots(ry), paint);
        paint.setStyle(Paint.Style.STROKE);
        
        return 0;
    }

    /**
     * 图片绘制。
     * <p>
     * imagePath - 图片路径。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * 
     */
    public int drawImage(String imagePath, int x, int y, int width, int height) {
        // Loads the file and draws it with its own colours. Returns 1 for bad arguments, 7 for a
        // missing or non-regular file, and 2 for read or other failures.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        try {
            do {
                // Zero sizes are allowed and mean the image's own size, as in drawBitmap.
                if (imagePath == null || width < 0 || height < 0) {
                    fret = 1;
                    break;

                }

                File f = new File(imagePath);
                if (!f.exists() || !f.isFile()) {
                    fret = 7;
                    break;
                }

                // The finally block closes the stream even if drawing throws.
                FileInputStream inputStream = new FileInputStream(f);
                try {
                    fret = drawBitmap(inputStream, x, y, width, height);
                } finally {
                    inputStream.close();
                }
            } while (false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fret = 7;
        } catch (IOException e) {
            e.printStackTrace();
            fret = 2;
        } catch (Exception e) {
            // Any other exception, including runtime failures while decoding or drawing, is
            // reported as 2.
            fret = 2;
        }

        return fret;
    }
    
    /**
     * 绘制线。
     * <p>
     * x1 - 起始位置X坐标。<br/>
     * y1 - 起始位置Y坐标。<br/>
     * x2 - 终点X坐标。<br/>
     * y2 - 终点Y坐标。<br/>
     * lineWidth - 线宽。<br/>
     * 
     */
    public int drawLine(int x1, int y1, int x2, int y2, int lineWidth) {
        // Converts every argument from user units to dots, including the line width, before
        // drawStrokedLine.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        do {
            fret = drawStrokedLine(toDots(x1), toDots(y1), 
                    toDots(x2), toDots(y2), toDots(lineWidth));
            if (fret != 0) {
                break;
            }
            
            fret = 0;
        } while (false);

        return fret;
    }
    
    /**
     * 绘制矩形。
     * <p>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * lineWidth - 线宽。<br/>
     * 
     */
    public int drawRectangle(int x, int y, int width, int height, int lineWidth) {
        // The stroke centre is inset by half the line width, using integer division in user units,
        // so the outer edge stays inside the box.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toDots(lineWidth)); // 线宽
        canvas.drawRect(toDots((x + lineWidth / 2)),
                toDots((y + lineWidth / 2)),
                toDots((x + width - lineWidth / 2)),
                toDots((y + height - lineWidth / 2)), paint);
        
        return 0;
    }

    /**
     * 绘制圆角矩形。
     * <p>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * rx - 水平圆角度。<br/>
     * ry - 垂直圆角度。<br/>
     * lineWidth - 线宽。<br/>
     * 
     */
    public int drawRoundRectangle(int x, int y, int width, int height, int rx, int ry,
            int lineWidth) {
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toDots(lineWidth)); // 线宽
        
        // 边框中心线内缩半个线宽，使边框外缘与指定区域重合
        RectF rect = new RectF(toDots((x + lineWidth / 2)),
                toDots((y + lineWidth / 2)),
                toDots((x + width - lineWidth / 2)),
                toDots((y + height - lineWidth / 2)));
        // The radii are applied to the inset rectangle and are not reduced by the inset.
        canvas.drawRoundRect(rect, toDots(rx), toDots(ry), paint);
        
        return 0;
    }

    /**
     * 文本打印。
     * <p>
     * text - 文本数据。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * fontSize - 字体大小。<br/>
     * 
     */
    public int drawText(String text, int x, int y, int width, int height, int fontSize) {
        // Wraps the text into rows, renders them black on a transparent bitmap one fontSize apart,
        // and places that bitmap in the box through layoutBitmap. That step applies orientation
        // and alignment.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            if (text == null || width < 0 || height < 0 || fontSize < 0) {
                fret = 1;
                break;
            }
            
            // 空文本或仅含换行符时无需绘制
            if (text.equalsIgnoreCase("") ||
                    text.replace("\n", "").equalsIgnoreCase("")) {
                // Empty text, or text made only of line breaks, succeeds without drawing.
                fret = 0;
                break;
            }
            float w = 0.0f, h = 0.0f, t = 0.0f;

            // A fontSize of 0 uses the box height as the font size, so a single row fills the box;
            // then the height must be positive.
            if (fontSize <= 0) {
                if (height <= 0) {
                    fret = 1;
                    break;
                }
                fontSize = height;
            }
            w = toDots(width);
            h = toDots(height);
            t = toDots(fontSize);
            if (w < 0.0f || h < 0.0f || t < 0.0f) {
                fret = 1;
                break;
            }
            if (t <= 0) {
                if (h <= 0) {
                    fret = 1;
                    break;
                }
                t = h;
            }

            // At 90 and 270 the wrap width is the box height, because the rendered bitmap is
            // turned a quarter afterwards.
            float imgw = rotatedWidth(w, h, orientation);
            float imgh = rotatedHeight(w, h, orientation);

            if (imgw < 0.0f || imgh < 0.0f) {
                fret = 1;
                break;
            }

            // FILL is needed for solid glyphs; the shared paint returns to STROKE after placement.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(t);
            
            // 折行处理
            java.util.List<String> rows = null;
            if (text != null) {
                rows = new ArrayList<String>();
                
                float len = 0.0f, twidths[] = null;
                char ch = 0;
                String row = "";
                
                // A zero wrap width disables wrapping.
                imgw = (imgw <= 0.0f) ? Float.MAX_VALUE : imgw;
                // A line break ends the current row, and an empty row is never added, so blank
                // lines are dropped: "A\n\nB" gives the rows A and B.
                for (int i = 0; i < text.length(); i++) {
                    ch = text.charAt(i);
                    if (ch == '\n') {
                        // 换行符，断行
                        if (row != null && !row.equalsIgnoreCase("")) {
                            rows.add(row);
                        }
                        len = 0.0f;
                        row = "";
                        
                        continue;
                    }
                    
                    twidths = new float[1];
                    twidths[0] = 0.0f;
                    paint.getTextWidths(String.valueOf(ch), twidths);
                    // A character that would overflow starts a new row. With a 100-dot width and
                    // 40-dot glyphs, "ABC" becomes "AB" and "C". A glyph wider than the limit
                    // still gets a row to itself.
                    if (len + twidths[0] > imgw) {
                        if (row != null && !row.equalsIgnoreCase("")) {
                            rows.add(row);
                        }
                        len = 0.0f;
                        row = "";
                    }
                    row += ch;
                    len += twidths[0];
                }
                if (row != null && !row.equalsIgnoreCase("")) {
                    rows.add(row);
                }
            }
            if (rows == null || rows.size() <= 0) {
                fret = 2;
                break;
            }

            float maxW = 0.0f, maxH = 0.0f, len = 0.0f;
            int lhr = 0;

            // The bitmap width is the widest row, capped at the wrap width.
            for (String item : rows) {
                len = measureText(item, paint);
                if (len > maxW) {
                    maxW = len;
                }
            }
            if (imgw > 0.0f && maxW > imgw) {
                maxW = imgw;
            }
            
            // Rows are exactly one font size apart, and the height is capped at the box, so extra
            // rows are cut off. Example: 3 rows at t=24 with imgh=60 give maxH=60.
            maxH = (0 + t) * rows.size();
            if (imgh > 0.0f && maxH > imgh) {
                maxH = imgh;
            }
            
            Bitmap bitmap = Bitmap.createBitmap(Math.round((float)Math.ceil(maxW)), 
                    Math.round((float)Math.ceil(maxH)), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(0x00000000);       // 透明

            Canvas tmpCanvas = new Canvas(bitmap);
            // Rows drawn: maxH / t truncated, kept between 1 and the number of rows. With maxH 60
            // and t 24, 2 of the 3 rows are drawn.
            lhr = (int)(maxH / (0 + t) + 
                    (maxH % (0 + t) > t ? 1 : 0));
            lhr = (lhr <= 0) ? 1 : lhr;
            lhr = (lhr > rows.size()) ? rows.size() : lhr;  // 防止越界
            for (int i = 0; i < lhr; i++) {
                // 这里是对齐处理（仅末行）
                float cdx = 0.0f;

                // Only the last drawn row gets an alignment offset; earlier rows start at 0.
                // Orientation changes the reading. At 90 the bitmap's x axis runs down the label,
                // so vertical alignment is used as given. At 270 it runs up, so vertical alignment
                // is mirrored. At 180 it runs right to left, so left alignment becomes maxW - len.
                if (i == lhr - 1) {
                    len = measureText(rows.get(i), paint);
                    switch (orientation) {
                    case 90:
                        switch (verticalAlignment) {
                        case 1:
                            cdx = (float)((maxW - len) / 2.0);
                            break;

                        case 2:
                            cdx = maxW - len;
                            break;

                        default:
                            cdx = 0.0f;
                        }
                        break;

                    case 180:
                        switch (horizontalAlignment) {
                        case 2:
                            cdx = 0.0f;
                            break;

                        case 1:
                            cdx = (float)((maxW - len) / 2.0);
                            break;

                        default:
                            cdx = maxW - len;
                        }
                        break;

                    case 270:
                        switch (verticalAlignment) {
                        case 0:
                            cdx = maxW - len;
                            break;

                        case 1:
                            cdx = (float)((maxW - len) / 2.0);
                            break;

                        default:
                            cdx = 0.0f;
                        }
                        break;

                    default:
                        switch (horizontalAlignment) {
                        case 2:
                            cdx = maxW - len;
                            break;

                        case 1:
                            cdx = (float)((maxW - len) / 2.0);
                            break;

                        default:
                            cdx = 0.0f;
                        }
                        break;
                    }
                }

                // A row wider than maxW after the cap would get a negative offset, so it is
                // clamped to start at 0.
                cdx = (cdx >= 0.0f) ? cdx : 0.0f;
                // The ascent is negative, so subtracting it puts each row's top at t * i. With t
                // 24 and ascent -22 the first baseline is at 22.
                tmpCanvas.drawText(rows.get(i), 
                      0 + cdx, 
                      0 + t * i + 
                          (float)(0 - paint.getFontMetrics().ascent), 
                        paint);
            }

            // The box passed here is unrotated; layoutBitmap rotates the text bitmap and aligns it
            // inside the box.
            drawBitmapAt(bitmap, toDots(x), toDots(y), w, h, paint);

            paint.setStyle(Paint.Style.STROKE);
        } while (false);

        return fret;
    }

    /**
     * 文本打印。
     * <p>
     * text - 文本数据。<br/>
     * x - 起始位置X坐标。<br/>
     * y - 起始位置Y坐标。<br/>
     * width - 位图宽度。<br/>
     * height - 位图高度。<br/>
     * fontSize - 字体大小。<br/>
     * fontStyle - 字体样式。<br/>
     * 
     */
    public int drawText(String text, int x, int y, int width, int height, int fontSize, 
            int fontStyle) {
        // Style codes: 0 default typeface, 1 fake bold, 2 slanted, 3 both, 4 underline, 8
        // strike-through; any other code returns 1 without drawing. Each temporary paint flag is
        // cleared after the call.
        int fret = ensurePage();
        if (fret != 0) {
            return fret;
        }

        do {
            if (fontStyle == 0) {
                // The default typeface stays set on the shared paint for later calls.
                paint.setTypeface(Typeface.DEFAULT);

                fret = drawText(text, x, y, width, height, fontSize);
                if (fret != 0) {
                    break;
                }
            } else if (fontStyle == 1) {
                paint.setFakeBoldText(true); // true为伪粗体

                fret = drawText(text, x, y, width, height, fontSize);
                if (fret != 0) {
                    paint.setFakeBoldText(false);
                    break;
                }

                paint.setFakeBoldText(false);
            } else if (fontStyle == 2) {
                // A negative skew slants glyphs to the right, imitating italics.
                paint.setTextSkewX(-0.6f);
                
                fret = drawText(text, x, y, width, height, fontSize);
                if (fret != 0) {
                    paint.setTextSkewX(0.0f);
                    break;
                }

                paint.setTextSkewX(0.0f);
            } else if (fontStyle == 3) {
                paint.setFakeBoldText(true); // true为伪粗体
                paint.setTextSkewX(-0.6f);

                fret = drawText(text, x, y, width, height, fontSize);

                paint.setFakeBoldText(false);
                paint.setTextSkewX(0.0f);
                if (fret != 0) {
                    break;
                }
            } else if (fontStyle == 4) {
                paint.setUnderlineText(true);
                fret = drawText(text, x, y, width, height, fontSize);
                paint.setUnderlineText(false);
                if (fret != 0) {
                    break;
                }
            } else if (fontStyle == 8) {
                paint.setStrikeThruText(true);
                fret = drawText(text, x, y, width, height, fontSize);
                paint.setStrikeThruText(false);
                if (fret != 0) {
                    break;
                }
            } else {
                fret = 1;
            }
        } while (false);

        return fret;
    }

    /**
     * 结束打印页。
     * <p>
     * 
     */
    public int endPage() {
        // In an implicit job, created by startPage without startJob, ending the page prints it at
        // once. Inside an explicit job it only closes the page. The next draw then allocates a new
        // page bitmap, and pages stay buffered until commitJob, closePrinter or the next startJob.
        int fret = 0;
        
        if (!jobStarted) {
            // 未通过startJob启动作业时直接提交
            fret = commitJob();
        }
        else {
            pageStarted = false;
        }

        return fret;
    }

    /**
     * 获取各项水平对齐方式。
     * <p>
     * 
     */
    @Override
    public int getItemHorizontalAlignment() {
        return horizontalAlignment;
    }
    
    /**
     * 获取各项绘制方向。
     * <p>
     * 
     */
    @Override
    public int getItemOrientation() {
        // Always degrees (0, 90, 180 or 270), even when it was set with an index from 0 to 3.
        return orientation;
    }

    /**
     * 获取画笔对齐方式。
     * <p>
     * 
     */
    @Override
    public int getItemPenAlignment() {
        return penAlignment;
    }

    /**
     * 获取各项垂直对齐方式。
     * <p>
     * 
     */
    @Override
    public int getItemVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * 获取打印机参数。
     * <p>
     * paramID - 参数ID。<br/>
     * 
     */
    public int getParam(int paramID) {
        return 0;
    }

    /**
     * 获取打印机联机状态。
     * <p>
     * 
     */
    public int isPrinterOnline() {
        return 0;
    }
    
    /**
     * 获取打印机连接状态。
     * <p>
     * 
     */
    public int isPrinterOpen() {
        return 0;
    }

    /**
     * 打开打印机端口。
     * <p>
     * context - 上下文句柄。<br />
     * printerName - 打印机名称。<br />
     * 
     */
    public int openPrinter(Context context, String printerName) {
        // Connects to a paired printer of the named model, or to any supported one when no name is
        // given. Returns 1 for a null context, 2 when Bluetooth is missing or off, 3 when no
        // suitable paired device exists, 4 for an unsupported name, -1 when connecting fails, and
        // 0 on success.
        int fret = 1;
        do {
            if (context == null) {
                break;
            }

            // 检查设备支持并启用与否
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an enabled adapter there are no bonded devices to search.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                fret = 2;
                break;
            }

            // 找到已配对设备并获取打印机信息
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            // No bonded devices at all is reported the same way as no matching printer.
            if (devices.size() <= 0) {
                fret = 3;
                break;
            }

            java.util.List<BluetoothDevice> d10Devices = new ArrayList<BluetoothDevice>();
            java.util.List<BluetoothDevice> d20Devices = new ArrayList<BluetoothDevice>();
            java.util.List<BluetoothDevice> t10Devices = new ArrayList<BluetoothDevice>();

            d20Devices.clear();
            t10Devices.clear();
            d10Devices.clear();
            String device = null;
            String address = null;
            SupportedPrinterName spn = null;
            // Only bonded devices whose name maps to a supported model and whose major class is
            // imaging are grouped, one list per model.
            for (BluetoothDevice item : devices) {
                spn = SupportedPrinterName.isSupportedPrinterName(device = item.getName());
                if (spn == null ||
                        item.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.IMAGING) {
                    continue;
                }
                switch (spn) {
                case D10:
                    d10Devices.add(item);
                    break;

                case T10:
                    t10Devices.add(item);
                    break;

                case D20:
                    d20Devices.add(item);
                    break;

                default:
                    break;
                }
            }
            
            spn = null;
            // A requested model takes the first matching device in the bonded set's iteration
            // order.
            if (printerName != null && !printerName.equalsIgnoreCase("")) {
                spn = SupportedPrinterName.isSupportedPrinterName(printerName);
                if (spn == null) {
                    fret = 4;
                    break;
                }

                if (spn == SupportedPrinterName.D10) {
                    if (d10Devices.size() > 0) {
                        device = d10Devices.get(0).getName();
                        address = d10Devices.get(0).getAddress();
                    }
                    else {
                        fret = 3;
                        break;
                    }
                }
                else if (spn == SupportedPrinterName.D20) {
                    if (d20Devices.size() > 0) {
                        device = d20Devices.get(0).getName();
                        address = d20Devices.get(0).getAddress();
                    }
                    else {
                        fret = 3;
                        break;
                    }
                }
                else if (spn == SupportedPrinterName.T10) {
                    if (t10Devices.size() > 0) {
                        device = t10Devices.get(0).getName();
                        address = t10Devices.get(0).getAddress();
                    }
                    else {
                        fret = 3;
                        break;
                    }
                }
                else {
                    fret = 4;
                    break;
                }
            }
            else {
                // Without a name, models are tried in the order D20, T10, D10.
                if (d20Devices.size() > 0) {
                    spn = SupportedPrinterName.D20;
                    device = d20Devices.get(0).getName();
                    address = d20Devices.get(0).getAddress();
                }
                else if (t10Devices.size() > 0) {
                    spn = SupportedPrinterName.T10;
                    device = t10Devices.get(0).getName();
                    address = t10Devices.get(0).getAddress();
                }
                else if (d10Devices.size() > 0) {
                    spn = SupportedPrinterName.D10;
                    device = d10Devices.get(0).getName();
                    address = d10Devices.get(0).getAddress();
                }
                else {
                    fret = 3;
                    break;
                }
            }
            
            // connectPrinter also closes any previous connection, printing its buffered pages
            // first.
            if (!connectPrinter(spn, address, BluetoothType.SPP)) {
                closePrinter();
                fret = -1;
                break;
            }
            // The device name and address are stored so beginJob can reconnect after the
            // connection is dropped.
            this.printerName = device;
            this.printerAddress = address;
            // 使绘画设备的分辨率捕获打印机DPI
            dotsPerMm = Math.round((float)Math.ceil(printer.getPrinterParam().printerDPI / 25.4f));
            // The dotsPerMm just set is rounded up: 203 DPI gives ceil(7.99) = 8 dots/mm and 300
            // DPI gives 12. The application context is kept for later reconnects.
            appContext = context.getApplicationContext();
            
            fret = 0;
        } while (false);

        return fret;
    }
    
    /**
     * 打开指定打印机端口。
     * <p>
     * context - 上下文句柄。<br />
     * printerName - 打印机名称。<br />
     * address - 打印设备地址。<br />
     * 
     */
    public int openPrinter(Context context, String printerName, String address) {
        // Connects straight to the given address for the named model, without checking pairing or
        // device class. An empty or null address falls back to the discovery overload, where the
        // name may also be empty.
        int fret = 1;
        
        do {
            if (address == null || address.equalsIgnoreCase("")) {
                fret = openPrinter(context, printerName);
                
                break;
            }
            
            if (context == null) {
                break;
            }
            
            // The name must map to a supported model, otherwise 4 is returned.
            SupportedPrinterName spn = SupportedPrinterName.isSupportedPrinterName(printerName);
            if (spn == null) {
                fret = 4;
                break;
            }
            
            if (address == null || address.equalsIgnoreCase("")) {
                break;
            }

            if (!connectPrinter(spn, address, BluetoothType.SPP)) {
                closePrinter();
                fret = -1;
                break;
            }
            // The name is stored as passed, while the discovery overload stores the device's own
            // name.
            this.printerName = printerName;
            this.printerAddress = address;
            // 使绘画设备的分辨率捕获打印机DPI
            dotsPerMm = Math.round((float)Math.ceil(printer.getPrinterParam().printerDPI / 25.4f));
            appContext = context.getApplicationContext();
            
            fret = 0;
        } while (false);
        
        return fret;
    }
    
    /**
     * 关闭打印机端口。
     * <p>
     * 
     */
    public int closePrinter() {
        // Buffered pages are printed before disconnecting, so closing never silently drops output;
        // the commit result does not change the returned 0.
        commitJob();
        
        if (printer != null) {
            printer.disconnectSynchronous();
            printer = null;
        }
        
        return 0;
    }

    /**
     * 放弃打印工作。
     * <p>
     * 
     */
    public int abortJob() {
        // Discards buffered pages without printing and keeps the connection open.
        releaseBuffers();
        return 0;
    }

    /**
     * 设置各项水平对齐方式。
     * <p>
     * horizontalAlignment - 对齐方式（3为禁止自动对齐）。<br/>
     * 
     */
    public int setItemHorizontalAlignment(int horizontalAlignment) {
        // 0, 1 and 2 select start, centre and end, as applied in layoutBitmap and drawText. 3
        // leaves the alignment unchanged but sets autoAlignDisabled, which stops draw1DBarcode
        // from centring its caption. Other values return 1.
        int fret = 1;
        
        do {
            switch (horizontalAlignment) {
            case 0:
            case 1:
            case 2:
            	this.horizontalAlignment = horizontalAlignment;
            	break;
            	
            case 3:
            	this.autoAlignDisabled = true;
            	break;
            	
            default:
            	return 1;
            }

            fret = 0;
        } while (false);

        return fret;
    }

    /**
     * 设置各项绘制方向。
     * <p>
     * orientation - 绘制方向（0~3或角度值）。<br/>
     * 
     */
    public int setItemOrientation(int orientation) {
        // Indexes 0 to 3 are quarter turns stored as degrees (1 becomes 90); 90, 180 and 270 are
        // stored as given. Other values return 1 and leave the setting unchanged.
        int fret = 1;

        do {
            switch (orientation) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.orientation = orientation * 90;
                break;

            case 90:
            case 180:
            case 270:
                this.orientation = orientation;
                break;

            default:
                return 1;
            }

            fret = 0;
        } while (false);

        return fret;
    }

    /**
     * 设置画笔对齐方式。
     * <p>
     * penAlignment - 画笔对齐方式。<br/>
     * 
     */
    public int setItemPenAlignment(int penAlignment) {
        // 0 centres strokes on the line and 1 offsets them by half the width, as drawStrokedLine
        // applies. Other values return 1.
        int fret = 1;

        do {
            switch (penAlignment) {
            case 0:
            case 1:
                this.penAlignment = penAlignment;
                fret = 0;
                break;
                
            default:
                fret = 1;
                break;
            }
        } while(false);
        
        return fret;
    }

    /**
     * 设置各项垂直对齐方式。
     * <p>
     * verticalAlignment - 对齐方式。<br/>
     * 
     */
    public int setItemVerticalAlignment(int verticalAlignment) {
        // 0, 1 and 2 select start, centre and end on the vertical axis; other values return 1.
        int fret = 1;
        
        do {
            switch (verticalAlignment) {
            case 0:
            case 1:
            case 2:
            	this.verticalAlignment = verticalAlignment;
            	break;
            	
            default:
            	return 1;
            }
            
            fret = 0;
        } while (false);

        return fret;
    }

    /**
     * 设置打印机参数。
     * <p>
     * paramID - 参数ID。<br/>
     * paramValue - 参数值。<br/>
     * 
     */
    public int setParam(int paramID, int paramValue) {
        return 0;
    }

    /**
     * 启动作业。
     * <p>
     * pageWidth - 标签宽度。<br/>
     * pageHeight - 标签高度。<br/>
     * labelGap - 标签间间隔。<br/>
     * printDirection - 打印方向。<br/>
     * unitMode - 单位模式。<br/>
     * 
     */
    public int startJob(int pageWidth, int pageHeight, int labelGap, 
            int printDirection, int unitMode) {
        // Marking the job as explicit makes endPage keep pages buffered instead of printing each
        // one. Example: unit mode 1 with 5000 x 3000 at 8 dots/mm sets up 400 x 240 dot pages.
        int fret = beginJob(pageWidth, pageHeight, labelGap, printDirection, unitMode);
        if (fret == 0) {
            jobStarted = true;
        }
        
        return fret;
    }
    
    /**
     * 启动作业。
     * <p>
     * pageWidth - 标签宽度。<br/>
     * pageHeight - 标签高度。<br/>
     * labelGap - 标签间间隔。<br/>
     * printDirection - 打印方向。<br/>
     * unitMode - 单位模式。<br/>
     * documentTitle - 文档标题。<br/>
     * 
     */
    public int startJob(int pageWidth, int pageHeight, int labelGap, 
            int printDirection, int unitMode, String documentTitle) {
        return startJob(pageWidth, pageHeight, labelGap, printDirection, unitMode);
    }

    /**
     * 启动一个打印页。
     * <p>
     * 在这个方法中分配一个位图画布。<br/>
     * 
     */
    public int startPage() {
        // Opens a new page bitmap, first starting an implicit job when no canvas, paint or page
        // list exists. The implicit job reuses the last page size, converted back to user units
        // because beginJob expects them; the defaults are 800 x 800 dots. It clears jobStarted so
        // endPage prints immediately.
        int fret = 0;
        if (this.canvas == null || this.paint == null || this.pages == null) {
            fret = beginJob(fromDots(this.pageWidth), fromDots(this.pageHeight), 
                    fromDots(this.labelGap), this.printDirection, this.unitMode);
            jobStarted = false;
            if (fret != 0) {
                return fret;
            }
        }
        
        // An already open page is kept, so repeated calls do not add blank pages.
        if (this.pages.size() > 0 && pageStarted) {
            return 0;
        }
        
        // Float dot sizes are truncated to whole pixels: 5006 units at 8 dots/mm is 400.48 dots,
        // so the bitmap is 400 wide.
        Bitmap bitmap = Bitmap.createBitmap((int)pageWidth, (int)pageHeight, Bitmap.Config.ARGB_8888);
        pages.add(bitmap);
        
        // The shared canvas now draws only onto this newest page; earlier pages stay in the list
        // untouched.
        canvas.setBitmap(bitmap);
        // Pages start opaque white, and the items drawn on them are black or the image's own
        // pixels.
        canvas.drawColor(0xFFFFFFFF);
        pageStarted = true;
        
        return fret;
    }
}
