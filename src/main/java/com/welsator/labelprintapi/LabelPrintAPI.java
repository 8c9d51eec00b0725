/*
 * Drives a Bluetooth label printer through synchronous calls, rendering each label page into an
 * Android bitmap and sending the finished pages to the printer. openPrinter chooses a bonded
 * imaging-class device whose name maps to a supported model, then connect creates the matching
 * synchronous printer object. startJob fixes the page size and the shared Canvas and Paint. Each
 * draw method first calls enterBuild, which opens a page bitmap on demand, and then paints onto
 * that page using the shared orientation and alignment state. commitJob prints the queued pages in
 * order and then frees them. Coordinates are in 0.01 mm or pixels, according to m_unitmode, and
 * are scaled by MM2PX.
 */
package com.welsator.labelprintapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.prilania.printer.AddressType;
import com.welsator.bluetoothprinter.PrinterBaseSynchronous;
import com.welsator.bluetoothprinter.PrinterD10Synchronous;
import com.welsator.bluetoothprinter.PrinterT10Synchronous;
import com.welsator.bluetoothprinter.PrinterT20Synchronous;
import com.welsator.utils.EBarcodeType;
import com.welsator.utils.EncodeHelper;
import com.sdk.PrinterGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/*
 * @note
 *      同步命令 API
 * 
 * API 同步命令
 * 
 * */

public class LabelPrintAPI implements ILabelPrintAPI {

	public LabelPrintAPI()
	{
		
	}
	
	/**
	 * Return codes. Methods also return -1 when connecting or printing fails, 2 when an image,
	 * barcode or text layout cannot be produced, 5 from commitJob when no page is queued, and 7
	 * when drawImage finds no file.
	 */
	private static final int SUCCESS = 0;
	private static final int ERR_PARAMS = 1;
	private static final int ERR_BTADAPTER = 2;
	private static final int ERR_BTNOFOUND = 3;
	private static final int ERR_NOTSUPPORT = 4;
	
	/**
	 * Name and address of the last successful open. doStartJob reuses them, together with
	 * m_context, to reconnect when m_printer is null.
	 */
	private String		m_printername = null;
	private String		m_printeraddr = null;
	
	/**
	 * A null value means no connection. connect sets this field and closePrinter clears it.
	 */
	private PrinterBaseSynchronous	m_printer = null;
	private Context		m_context = null;
	
	
	/**
	 * Holds one ARGB page bitmap per page of the current job, in print order. It is null between
	 * jobs, and releaseAll recycles its contents.
	 */
	private LinkedList<Bitmap>	m_bmplist = null;
	
	/**
	 * True when the job was begun by startJob, so endPage only closes the page and the caller must
	 * commit. It is false when startPage built the job implicitly, so endPage commits at once.
	 */
	private boolean		m_startbystartJob = false;
	
	/**
	 * True while the last bitmap in m_bmplist is still open for drawing. When it is false, the
	 * next enterBuild appends a new page.
	 */
	private boolean		m_bBuilding = false;
	
	/**
	 * The canvas points at the current page bitmap. The paint is shared by every draw method; any
	 * method that switches it to FILL or changes its text flags switches it back afterwards.
	 */
	private Canvas		m_canvas = null;
	private Paint		m_paint = null;
	
	/**
	 * Fill gap in pixels, stored by doStartJob. It is read again only when startPage rebuilds a
	 * job.
	 */
	private float pageOffset = 0.0f;
	/**
	 * Set by horizontal alignment value 3. Once set, draw1DBarcode stops forcing its caption to
	 * the centre. Nothing in this class clears it.
	 */
	private boolean horzAlignLocked = false;
	/**
	 * Item rotation in degrees: 0, 90, 180 or 270. drawbmpAt rotates each item bitmap by this
	 * amount, and the draw methods swap the width and height of the clip box for 90 and 270.
	 */
	private int m_angle = 0;
	
	/**
	 * Sent as PRINT_DIRECTION with every page in commitJob.
	 */
	private int m_printdirection = 0;
	private int m_unitmode = 1;						//1: 0.01mm 单位, 0: 像素
	private float m_pageheight =  800.0f;			//px
	private float m_pagewidth =  800.0f;			//px
	
	/**
	 * Horizontal alignment: 0 left, 1 centre, 2 right within the item box, as applied by
	 * drawbmpAt.
	 */
	private int m_horzalign = 0;	//默認靠左对齐
	/**
	 * Vertical alignment: 0 top, 1 middle, 2 bottom within the item box.
	 */
	private int m_vertalign = 0;	//默認頂端对齐
	
	/**
	 * With 0 a line is stroked on its given path. With 1 the float drawLine shifts the path
	 * sideways before stroking.
	 */
	private int m_penalignment = 0;	//線条对齐模式
	
	
	/**
	 * Dots per millimetre. Each successful open sets it to ceil(DPI / 25.4); for example, 203 DPI
	 * gives 7.99, which rounds up to 8, and 300 DPI gives 11.81, which rounds up to 12. The value
	 * 8 applies until a printer has been opened.
	 */
	private int	MM2PX = 8; 				//毫米 to PX 的换算值，与dpi有关
	
    
	/**
	 * Connects to a bonded printer chosen by model name. With a null or empty name it picks the
	 * first device of the highest-priority model found, in the order T20, D20, T10, D10. The
	 * do/while(false) block lets each failed check break to the single return with nerr set; this
	 * pattern repeats throughout the class.
	 */
	@Override
	public int openPrinter(Context context, String printername) {
		
		//参数判断
		int nerr;
		do
		{
			if(context == null)
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			//android 蓝牙功能可用
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if(adapter == null || !adapter.isEnabled())
			{
				nerr = ERR_BTADAPTER;
				break;
			}
			
			//控制蓝牙设备--查找
			Set<BluetoothDevice> devs = adapter.getBondedDevices();
			if(devs.size() <= 0)
			{
				nerr = ERR_BTNOFOUND;
				break;
			}
			
			// One bucket per model. Each bucket is filled in the iteration order of the bonded
			// Set, which defines no order, so "first" is not fixed when two devices of the same
			// model are bonded.
			ArrayList<BluetoothDevice> arrT20 = new ArrayList<BluetoothDevice>();
			ArrayList<BluetoothDevice> arrD20 = new ArrayList<BluetoothDevice>();
			ArrayList<BluetoothDevice> arrT10 = new ArrayList<BluetoothDevice>();
			ArrayList<BluetoothDevice> arrD10 = new ArrayList<BluetoothDevice>();
			
			arrT20.clear();
			arrD20.clear();
			arrT10.clear();
			arrD10.clear();
			
			for(BluetoothDevice dev : devs)
			{
				//控制蓝牙类型过滤和型号过滤
				SupportedPrinterName printertype = SupportedPrinterName.isSupportedPrinterName(dev.getName());
				// A device is kept only if its name maps to a supported model and its major
				// Bluetooth class is IMAGING.
				if(printertype != null)
				{
					//蓝牙类型判断
					//只针对打印机分类的蓝牙设备
					if(dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
					{
						switch(printertype)
						{
						case D10:
							arrD10.add(dev);
							break;
						case D20:
							arrD20.add(dev);
							break;
						case T10:
							arrT10.add(dev);
							break;
						// A T20 device is also added to the D20 bucket, so a request for D20 can
						// connect to a T20.
						case T20:
							//T20 同时作为 D20 候选
							arrT20.add(dev);
							arrD20.add(dev);
							break;
						default:
							break;
						}
					}
				}
			}
			
			//设备连接客户端
			SupportedPrinterName printer_type = null;
			String printer_name = null;
			String printer_addr = null;
			
			if(printername == null || printername.equalsIgnoreCase(""))
			{
				if(arrT20.size() > 0)
				{
					printer_type = SupportedPrinterName.T20;
					printer_name = arrT20.get(0).getName();
					printer_addr = arrT20.get(0).getAddress();
				}
				else if(arrD20.size() > 0)
				{
					printer_type = SupportedPrinterName.D20;
					printer_name = arrD20.get(0).getName();
					printer_addr = arrD20.get(0).getAddress();
				}
				else if(arrT10.size() > 0)
				{
					printer_type = SupportedPrinterName.T10;
					printer_name = arrT10.get(0).getName();
					printer_addr = arrT10.get(0).getAddress();
				}
				else if(arrD10.size() > 0)
				{
					printer_type = SupportedPrinterName.D10;
					printer_name = arrD10.get(0).getName();
					printer_addr = arrD10.get(0).getAddress();
				}
				else
				{
					nerr = ERR_BTNOFOUND;
					break;
				}
			}
			else
			{
				// With a named model, only a bonded device of that model will do. Returning
				// ERR_BTNOFOUND directly has the same effect as breaking out of the block.
				printer_type = SupportedPrinterName.isSupportedPrinterName(printername);
				if(printer_type == null)
				{
					nerr = ERR_NOTSUPPORT;
					break;
				}
				switch (printer_type) {
				case D10:
					if(arrD10.size() > 0)
					{
						printer_name = arrD10.get(0).getName();
						printer_addr = arrD10.get(0).getAddress();
					}
					else
					{
						return ERR_BTNOFOUND;
					}
					break;
				case D20:
					if(arrD20.size() > 0)
					{
						printer_name = arrD20.get(0).getName();
						printer_addr = arrD20.get(0).getAddress();
					}
					else
					{
						return ERR_BTNOFOUND;
					}
					break;
				case T10:
					if(arrT10.size() > 0)
					{
						printer_name = arrT10.get(0).getName();
						printer_addr = arrT10.get(0).getAddress();
					}
					else
					{
						return ERR_BTNOFOUND;
					}
					break;
				case T20:
					if(arrT20.size() > 0)
					{
						printer_name = arrT20.get(0).getName();
						printer_addr = arrT20.get(0).getAddress();
					}
					else
					{
						return ERR_BTNOFOUND;
					}
					break;
				default:
					return ERR_NOTSUPPORT;
				}
			}
			
			//关闭打印机并尝试连接客户端
			if(!connect(printer_type, printer_addr, AddressType.SPP))
			{
				nerr = -1;
				// connect has already replaced m_printer even though the link failed. closePrinter
				// disconnects it and sets it to null, so later calls treat the printer as closed.
				closePrinter();
				break;
			}
			
			//客户端连接成功
			this.m_printername = printer_name;
			m_printeraddr = printer_addr;
			
			MM2PX = Math.round((float)Math.ceil(m_printer.getPrinterParam().printerDPI / 25.4f));
			
			// Stores the application context rather than the caller's, so the stored reference is
			// not tied to whatever context was passed in.
			m_context = context.getApplicationContext();
			nerr = SUCCESS;
			
		}while(false);
		
		return nerr;
	}

	/**
	 * With a non-empty address, connects straight to that address using the model given by the
	 * name, skipping the adapter and bonded-device checks. With an empty address it falls back to
	 * the discovery form above.
	 */
	@Override
	public int openPrinter(Context context, String printername,
			String printeraddress) {
		int nerr;
		do
		{
			if(printeraddress== null || printeraddress.equalsIgnoreCase(""))
			{
				nerr = openPrinter(context, printername);
				break;
			}
			
			if(context == null)
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			SupportedPrinterName printer_type = SupportedPrinterName.isSupportedPrinterName(printername);
			if(printer_type == null)
			{
				nerr = ERR_NOTSUPPORT;
				break;
			}
			
			if(!connect(printer_type, printeraddress, AddressType.SPP))
			{
				nerr = -1;
				closePrinter();
				break;
			}
			
			this.m_printername = printername;
			this.m_printeraddr = printeraddress;
			
			MM2PX = Math.round((float)Math.ceil(m_printer.getPrinterParam().printerDPI / 25.4f));
			
			this.m_context = context.getApplicationContext();
			nerr = SUCCESS;
		}while(false);
		return nerr;
	}
	
	/**
	 * Closes any current printer before building the new one. That close commits any queued pages
	 * to the old printer. D20 and T10 share the T10 printer class.
	 */
	private boolean connect(SupportedPrinterName printer_type, String address, AddressType addrtype)
	{
		boolean bconnect = false;
		if(printer_type != null)
		{
			closePrinter();
			switch (printer_type) {
			case T20:
				m_printer = new PrinterT20Synchronous();
				break;
			case D20:
			case T10:
				m_printer = new PrinterT10Synchronous();
				break;
			case D10:
				m_printer = new PrinterD10Synchronous();
				break;
			default:
				return bconnect;
			}
			if(m_printer != null)
			{
				bconnect = m_printer.connectSynchronous(address, addrtype);
			}
		}
		return bconnect;
	}

	/**
	 * Returns SUCCESS without consulting m_printer.
	 */
	@Override
	public int isPrinterOpen() {
		return SUCCESS;
	}

	@Override
	public int isPrinterOnline() {
		return SUCCESS;
	}

	/**
	 * Commits any queued pages before disconnecting, so closing does not discard finished pages
	 * while a printer is attached.
	 */
	@Override
	public int closePrinter() {
		commitJob();
		if(m_printer != null)
		{
			m_printer.disconnectSynchronous();
			m_printer = null;
		}
		return SUCCESS;
	}
	

	/**
	 * Both parameter methods ignore their arguments and return SUCCESS.
	 */
	@Override
	public int setParam(int commandid, int value) {
		return SUCCESS;
	}

	@Override
	public int getParam(int commandid) {
		return SUCCESS;
	}

	/**
	 * Marks the job as explicit, so endPage leaves committing to the caller.
	 */
	@Override
	public int startJob(int labelwidth, int labelheight, int fillgap,
			int direction, int unitname) {
		int ret = doStartJob(labelwidth, labelheight, fillgap, direction, unitname);
		if(ret == SUCCESS)
		{
			m_startbystartJob = true;
		}
		return ret;
	}

	/**
	 * taskname is not used.
	 */
	@Override
	public int startJob(int labelwidth, int labelheight, int fillgap,
			int direction, int unitname, String taskname) {
		return startJob(labelwidth, labelheight, fillgap, direction, unitname);
	}
	
	/**
	 * Validates the job settings and then prepares a new job. The direction may be given as an
	 * index from 0 to 3 or in degrees. If no printer is attached, it reconnects with the stored
	 * name, address and context; if nothing was ever opened, m_context is null and the reopen
	 * returns ERR_PARAMS.
	 */
	private int doStartJob(int labelwidth, int labelheight, int fillgap,
			int direction, int unitname){
		
		int nerr;
		do
		{
			switch(direction)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 90:
			case 180:
			case 270:
				break;
			default:
				return ERR_PARAMS;
			}
			
			if(labelwidth <= 0 || labelheight <= 0 || fillgap < 0)
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			if(unitname == 1 || unitname == 0)
			{
				if(m_printer == null){
					//如果打印机没打开就尝试开启打印机 --如果通信则reset
					abortJob();
					nerr = openPrinter(m_context, m_printername, m_printeraddr);
					if(nerr != SUCCESS)
					{
						break;
					}
				}
				else
				{
					nerr = commitJob();
					// A result of 5 means commitJob found no queued pages. That is not an error
					// when starting a new job.
					if(nerr != SUCCESS && nerr != 5)
						break;
				}
				
				// The unit mode must be stored before the toPX calls below. For example, with unit
				// 1 and MM2PX 8, a labelwidth of 5000 (50 mm) becomes 400 px.
				this.m_unitmode = unitname;
				
				m_pageheight = toPX(labelheight);
				m_pagewidth = toPX(labelwidth);
				
				this.m_printdirection = direction;
				
				// The canvas has no bitmap yet. startPage attaches one for each page.
				m_canvas = new Canvas();
				m_paint = new Paint();
				
				m_bmplist = new LinkedList<Bitmap>();
				m_bmplist.clear();
				m_paint.setAntiAlias(true);
				m_paint.setColor(Color.BLACK);		//默認为黑色
				m_paint.setStyle(Style.STROKE);
				
				pageOffset = toPX(fillgap);
				nerr = SUCCESS;
			}
			else
			{
				//参数判断错误
				nerr = ERR_PARAMS;
				break;
			}
			
		}while(false);
		
		return nerr;
	}
	
	/**
	 * Recycles every queued page bitmap and drops the canvas and paint. The next enterBuild or
	 * startPage then rebuilds the job through doStartJob.
	 */
	private void releaseAll(){
		if(m_bmplist != null)
		{
			Iterator<Bitmap>it = m_bmplist.iterator();
			while (it.hasNext()) {
				it.next().recycle();
			}
			m_bmplist.clear();
		}
		m_bmplist = null;
		
		m_canvas = null;
		m_paint  = null;
		
		m_startbystartJob = false;
		m_bBuilding = false;
	}
	
	/**
	 * Gives the width of the unrotated item. For 90 and 270 the box sides swap; for example, a
	 * 200x80 box at 90 degrees yields a clip of 80 wide and 200 high.
	 */
	private static float rotateW(float w, float h, int degree){
		float o = w;
		switch(degree){
		case 90:
		case 270:
			o = h;
			break;
		}
		return o;
	}
	private static float rotateH(float w, float h, int degree){
		float o = h;
		switch(degree){
		case 90:
		case 270:
			o = w;
			break;
		}
		return o;
	}
	
	private void drawbmpAt(Bitmap bmp, float x, float y, float w, float h, Paint p){
		drawbmpAt(bmp, x, y, 0, w, h, p);
	}
	
	/**
	 * Rotates bmp by m_angle, places it in the box (x, y, w, h) according to the alignment fields,
	 * and draws it on the page. offset reserves extra space beside the bitmap: along y for 0 and
	 * 180 degrees, along x for 90 and 270. It returns that reserved strip as {x, y, width,
	 * height}; draw1DBarcode uses it for the caption.
	 */
	private float[] drawbmpAt(Bitmap bmp, float x, float y, float offset, float w, float h, Paint p){
		
		float[] region = new float[4];
		
		// With no bitmap, the box is returned unchanged as the region.
		if(bmp == null){
			region[0] = x; region[1] = y; region[2] = w; region[3] = h;
			return region;	
		}
		
		float real_x = 0, real_y = 0;
		float real_w = 0, real_h = 0;
		float offset_x = 0, offset_y = 0;
		
		if(w <= 0) w = 0;
		if(h <= 0) h = 0;
		if(offset <= 0) offset = 0;
		offset_y = offset;
		
		switch (m_angle) {
		case 90:
			offset_x = offset;
			offset_y = 0;
			bmp = bmpRotate(bmp, 90);
			break;
		case 180:
			bmp = bmpRotate(bmp, 180);
			break;
		case 270:
			offset_x = offset;
			offset_y = 0;
			bmp = bmpRotate(bmp, -90);
			break;
		case 0:
		default:
			// Even at 0 degrees, bmpRotate copies the bitmap onto a fresh ARGB_8888 bitmap.
			bmp = bmpRotate(bmp, 0);
			break;
		}
		
		real_w = bmp.getWidth() + offset_x;
		switch (m_horzalign) {
		case 1:
			real_x = x + (w - real_w) / 2.0f;
			break;
		case 2:
			real_x = x + (w - real_w);
			break;
		case 0:
			real_x = x;
			break;
		default:
			break;
		}
		
		real_h = bmp.getHeight() + offset_y;
		switch (m_vertalign) {
		case 1:
			real_y = y + (h - real_h) / 2.0f;
			break;
		case 2:
			real_y = y + (h - real_h);
			break;
		case 0:
			real_y = y;
			break;
		default:
			break;
		}
		
		// Example at 0 degrees: a 300x100 bitmap with offset 24 in the box (10, 20, 400, 124),
		// centred horizontally, gives real_x 60. It is drawn at (60, 20), and the returned region
		// is (10, 120, 400, 24), the strip below the bars. For 180 the bitmap is pushed down by
		// the offset, so the strip lies above it.
		switch (m_angle) {
		case 90:
			m_canvas.drawBitmap(bmp, real_x+offset_x, real_y, p);
			region[0] = real_x; region[1] = Math.min(real_y, y);
			region[2] = offset_x; region[3] = Math.max(bmp.getHeight(), h);
			break;
		case 180:
			m_canvas.drawBitmap(bmp, real_x, real_y+offset_y, p);
			region[0] = Math.min(real_x, x); region[1] = real_y;
			region[2] = Math.max(bmp.getWidth(), w); region[3] = offset_y;
			break;
		case 270:
			m_canvas.drawBitmap(bmp, real_x, real_y, p);
			region[0] = real_x+bmp.getWidth(); region[1] = Math.min(real_y, y);
			region[2] = offset_x; region[3] = Math.max(bmp.getHeight(), h);
			break;
		case 0:
		default:
			m_canvas.drawBitmap(bmp, real_x, real_y, p);
			region[0] = Math.min(real_x, x); region[1] = real_y+bmp.getHeight();
			region[2] = Math.max(bmp.getWidth(), w); region[3] = offset_y;
			break;
		}
		
		return region;
	}
	
	/**
	 * Discards the queued pages without printing them.
	 */
	@Override
	public int abortJob() {
		releaseAll();
		return SUCCESS;
	}

	/**
	 * Prints each queued page in order and stops at the first failure. Afterwards the pages are
	 * released whatever the outcome. With pages queued but no printer attached, bsuccess stays
	 * false, so the pages are dropped and -1 is returned.
	 */
	@Override
	public int commitJob() {
	
		int nerr;
		
		do
		{
			if(m_bmplist == null || m_bmplist.size() <= 0){
				releaseAll();
				nerr = 5;
				break;
			}
			
			boolean bsuccess = false;
			
			if(m_printer != null)
			{
				Bundle parms = new Bundle();
				parms.putInt("PRINT_DIRECTION", m_printdirection);
				parms.putInt("PRINT_COPIES", 1);
				// The threshold comes from the shared static PrinterGlobal.g_threshHold. Each page
				// is sent as a single copy.
				parms.putInt("IMAGE_THRESHOLD", PrinterGlobal.g_threshHold);
				
				bsuccess = true;
				for(Bitmap bmp : m_bmplist)
				{
					if(!m_printer.printSynchronous(bmp, parms)){
						bsuccess = false;
						break;
					}
				}
			}
			// releaseAll must run before closePrinter. closePrinter calls commitJob again, and
			// with the list already null that inner call returns 5 instead of printing or
			// recursing.
			releaseAll();
			
			if(!bsuccess){
				closePrinter();
				nerr = -1;
				break;
			}
			
			nerr = SUCCESS;
		}while(false);
		
		return nerr;
	}

	/**
	 * When no job is set up, for example after a commit or an abort, the job is rebuilt with the
	 * previous page size and fill gap. toPX(float) first turns those pixel values back into caller
	 * units. For example, 400 px with unit 1 and MM2PX 8 gives ceil(400 / 8 * 100) = 5000.
	 */
	@Override
	public int startPage() {
		
		int nerr;
		do
		{
			if(m_canvas == null || m_paint == null || m_bmplist == null)
			{
				nerr = doStartJob(toPX(m_pagewidth), toPX(m_pageheight), toPX(pageOffset), m_printdirection, m_unitmode);
				// An implicitly built job is committed by endPage.
				m_startbystartJob = false;
				if(nerr != SUCCESS)
					break;
			}

			// A page that is still open is reused, so repeated startPage calls do not add empty
			// pages.
			if(m_bmplist.size() <= 0 || !m_bBuilding)
			{
				Bitmap bmp = Bitmap.createBitmap((int)m_pagewidth, (int)m_pageheight, Config.ARGB_8888);
				m_bmplist.add(bmp);
				
				m_canvas.setBitmap(bmp);
				m_canvas.drawColor(Color.WHITE);
				m_bBuilding = true;
			}
			
			nerr = SUCCESS;
		}while(false);
		
		return nerr;
	}
	
	/**
	 * Each public draw method calls this first. Drawing without startJob or startPage therefore
	 * creates the job and the page on demand.
	 */
	private int enterBuild(){
		
		if(m_bmplist == null || m_bmplist.size() <= 0 || !m_bBuilding)
			return startPage();
		return SUCCESS;
	}
	
	/**
	 * For an explicit job it closes the current page, so the next draw starts a new bitmap. For an
	 * implicit job it commits immediately, which prints and releases the pages.
	 */
	@Override
	public int endPage() {
		
		int nerr = SUCCESS;
		do
		{
			if(!m_startbystartJob)
			{
				nerr = commitJob();
			}
			else
			m_bBuilding = false;
			
		}while(false);
		
		return nerr;
	}

	/**
	 * Accepts either an index from 0 to 3 or a value in degrees. Both forms are stored in degrees.
	 */
	@Override
	public int setItemOrientation(int itemorway) {
		
		int nerr = SUCCESS;
		do
		{
			switch(itemorway)
			{
			case 0:
				m_angle = 0;
				break;
			case 1:
				m_angle = 90;
				break;
			case 2:
				m_angle = 180;
				break;
			case 3:
				m_angle = 270;
				break;
			case 90:
			case 180:
			case 270:
				m_angle = itemorway;
				break;
			default:
				nerr = ERR_PARAMS;
				break;
			}
		}while(false);
		
		return nerr;
	}
	
	@Override
	public int getItemOrientation() {
		return m_angle;
	}
	

	@Override
	public int setItemHorizontalAlignment(int itemhorway) {
		
		int nerr = ERR_PARAMS;
		switch(itemhorway)
		{
		case 0:
		case 1:
		case 2:
			m_horzalign = itemhorway;
			nerr = SUCCESS;
			break;
		// Value 3 locks the barcode caption alignment but leaves m_horzalign unchanged.
		case 3:
			//锁定对齐, 条码文字不再自动居中
			horzAlignLocked = true;
			nerr = SUCCESS;
			break;
		}
		return nerr;
	}
	
	@Override
	public int getItemHorizontalAlignment() {
		return m_horzalign;
	}
	
	@Override
	public int setItemVerticalAlignment(int itemvertway) {
		
		int nerr = ERR_PARAMS;
		switch(itemvertway)
		{
		case 2:
		case 1:
		case 0:
			m_vertalign = itemvertway;
			nerr = SUCCESS;
			break;
		}
		return nerr;
	}

	@Override
	public int getItemVerticalAlignment() {
		return m_vertalign;
	}

	@Override
	public int setItemPenAlignment(int penalignment) {
		int nerr = SUCCESS;
		switch(penalignment)
		{
		case 0:
		case 1:
			this.m_penalignment = penalignment;
			break;
		default:
			nerr = ERR_PARAMS;
			break;
		}
		return nerr;
	}
	
	@Override
	public int getItemPenAlignment() {
		return m_penalignment;
	}
	
	/**
	 * Styles are single values rather than bit flags, except that 3 means bold plus italic. Any
	 * other value returns ERR_PARAMS, because nerr is set before the switch. Each case clears the
	 * paint flags it set, because the paint is shared.
	 */
	@Override
	public int drawText(String str, int x, int y, int width, int height,
			int fontsize, int style) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			nerr = ERR_PARAMS;
			switch(style)
			{
			case 0:
				m_paint.setTypeface(Typeface.DEFAULT);
				nerr = drawText(str, x, y, width, height, fontsize);
				break;
			case 1:
				m_paint.setFakeBoldText(true);
				nerr = drawText(str, x, y, width, height, fontsize);
				m_paint.setFakeBoldText(false);
				break;
			case 2:
				// A skew of -0.6 slants the glyphs to imitate italic.
				m_paint.setTextSkewX(-0.6f);
				nerr = drawText(str, x, y, width, height, fontsize);
				m_paint.setTextSkewX(0);
				break;
			case 3:
				m_paint.setFakeBoldText(true);
				m_paint.setTextSkewX(-0.6f);
				nerr = drawText(str, x, y, width, height, fontsize);
				m_paint.setFakeBoldText(false);
				m_paint.setTextSkewX(0);
				break;
			case 4:
				m_paint.setUnderlineText(true);
				nerr = drawText(str, x, y, width, height, fontsize);
				m_paint.setUnderlineText(false);
				break;
			case 8:
				m_paint.setStrikeThruText(true);
				nerr = drawText(str, x, y, width, height, fontsize);
				m_paint.setStrikeThruText(false);
				break;
			}
			
		}while(false);
		return nerr;
	}

	/**
	 * Lays text out into an unrotated bitmap sized to fit the text, then hands that bitmap to
	 * drawbmpAt, which rotates and places it. A fontsize of 0 falls back to the box height. The
	 * clip box is swapped for 90 and 270 degrees because the text is laid out before it is
	 * rotated.
	 */
	@Override
	public int drawText(String str, int x, int y, int width, int height,
			int fontsize) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(str == null || width < 0 || height < 0 || fontsize < 0 
					|| str.equalsIgnoreCase("") || str.replace("\n", "").equalsIgnoreCase(""))
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			if(fontsize <= 0)
			{
				if(height > 0){
					fontsize = height;
				}
				else{
					nerr = ERR_PARAMS;
					break;
				}
			}
			
			float w = toPX(width);
			float h = toPX(height);
			float s = toPX(fontsize);
			
			if(w < 0 || h < 0 || s < 0)
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			if(s <= 0){
				if(h > 0)
					s = h;
				else
				{
					nerr = ERR_PARAMS;
					break;
				}
			}
			
			float clip_w = rotateW(w, h, m_angle);
			float clip_h = rotateH(w, h, m_angle);
			
			if(clip_w < 0 || clip_h < 0)
			{
				nerr = ERR_PARAMS;
				break;
			}

			m_paint.setStyle(Style.FILL);
			m_paint.setTextSize(s);
			
			// A width of 0 means the text is not wrapped.
			if(clip_w <= 0)
				clip_w = Float.MAX_VALUE;
			
			//分行处理
			ArrayList<String> linelst = new ArrayList<String>();
			String line = "";
			char p;
			float wst, wt = 0;
			float[] ws = new float[1];
			
			
			// Breaks lines one character at a time. A line is flushed when its running width would
			// exceed clip_w; with clip_w 100 and 30-pixel characters, "abcd" becomes "abc" (90)
			// and "d". A newline also ends a line, and empty lines are dropped, so blank lines in
			// the input disappear.
			for(int i = 0; i < str.length(); i++) {
				
				p = str.charAt(i);
				if(p == '\n'){
					if(!line.equalsIgnoreCase("")){
						linelst.add(line);
					}
					line = ""; wt = 0;
					continue;
				}
				ws[0] = 0;
				m_paint.getTextWidths(p+"", ws);
				wst = ws[0];
				if((wt + wst) > clip_w){
					if(!line.equalsIgnoreCase("")){
						linelst.add(line);
					}
					line = ""; wt = 0;
				}
				
				line += p;
				wt += wst;
			}
			if(!line.equalsIgnoreCase("")){
				linelst.add(line);
			}
			
			int total = linelst.size();
			if(total <= 0)
			{
				nerr = 2;
				break;
			}
			
			// textw is the widest line, limited to the clip width.
			float aw = 0;
			float textw = 0;
			for(String tmp : linelst){
				aw = measureTextWidth(tmp, m_paint);
				if(aw > textw)
					textw = aw;
			}
			
			//字符串最大长度
			if(clip_w > 0 && textw > clip_w)
				textw = clip_w;
			
			// Line height equals the font size in pixels. Capping texth at clip_h leaves out lines
			// that do not fit.
			float yinc = 0.0f + s;
			//字符串最大高度
			float texth = yinc * total;
			if(clip_h > 0 && texth > clip_h)
				texth = clip_h;
			
			int wfinal = (int)Math.ceil(textw);
			int hfinal = (int)Math.ceil(texth);
			
			Bitmap bmpdit = Bitmap.createBitmap(Math.round(wfinal), Math.round(hfinal), Config.ARGB_8888);
			(new Canvas(bmpdit)).drawColor(Color.TRANSPARENT);
			Canvas cv = new Canvas(bmpdit);
			
			float xpadding;
			// Number of lines drawn: the full lines that fit plus one more when the remainder
			// exceeds the font size, kept between 1 and total. For example, texth 70 with yinc 24
			// gives 2 lines.
			int lines = (texth % yinc > s ? 1 : 0) + (int)(texth / yinc);
			if(lines <= 0) lines = 1;
			if(lines > total) lines = total;
			for(int j = 0; j < lines; j++){
				xpadding = 0.0f;
				
				//默认左对齐不需要重新计算位置--左对齐
				if(j == (lines - 1)){
					//末尾元素--对齐
					aw = measureTextWidth(linelst.get(j), m_paint);
					switch (m_angle) {
					case 0:
						switch (m_horzalign) {
						case 2:
							xpadding = textw - aw;
							break;
						case 1:
							xpadding = (textw - aw) / 2.0f;
							break;
						default:
							break;
						}
						break;
					case 180:
						switch (m_horzalign) {
						case 0:
							xpadding = textw - aw;
							break;
						case 1:
							xpadding = (textw - aw) / 2.0f;
							break;
						default:
							break;
						}
						break;
					case 90:
						switch (m_vertalign) {
						case 2:
							xpadding = textw - aw;
							break;
						case 1:
							xpadding = (textw - aw) / 2.0f;
							break;
						default:
							break;
						}
						break;
					case 270:
						switch (m_vertalign) {
						case 0:
							xpadding = textw - aw;
							break;
						case 1:
							xpadding = (textw - aw) / 2.0f;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
				

				if(xpadding < 0) xpadding = 0.0f;				
				// Subtracting the ascent puts the top of the first line at the top edge of the
				// bitmap.
				cv.drawText(linelst.get(j), 0.0f + xpadding, 0.0f - m_paint.getFontMetrics().ascent + yinc * j, m_paint);	 
			}
			
			// The unswapped w and h are passed, because drawbmpAt aligns the rotated bitmap in
			// page orientation.
			drawbmpAt(bmpdit, toPX(x), toPX(y), w, h, m_paint);
			
			m_paint.setStyle(Style.STROKE);
			
		}while(false);
		
		return nerr;
	}
	
	
	
	/**
	 * Sums the widths of single characters, the same measure the wrap loop uses, so a line's width
	 * here equals the width accumulated while wrapping.
	 */
	private static float measureTextWidth(String str, Paint p){
		float ws = 0;
		if(str != null)
		{
			float[] ws2 = {0};
			for(int i = 0; i < str.length(); i++){
				ws2[0] = 0;
				p.getTextWidths(String.valueOf(str.charAt(i)), ws2);
				ws += ws2[0];
			}
		}
		return ws;
	}

	/**
	 * Type 60 selects automatic format detection.
	 */
	@Override
	public int draw1DBarcode(String code, int x, int y, int width, int height,int fontsize) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			nerr = draw1DBarcode(code, 60, x, y, width, height, fontsize);
		}while(false);
		return nerr;
	}

	/**
	 * Draws the bars with a caption strip of fontsize height reserved beside them; the bars get
	 * the clip height minus the caption size. Example: height 1000 and fontsize 300 with MM2PX 8
	 * give h 80 and size 24, so the bars are 56 px high. Codes 20 to 29 map to formats, 30 is an
	 * alias of 24, and any other value passes NONE to EncodeHelper.
	 */
	@Override
	public int draw1DBarcode(String code, int type, int x, int y, int width,
			int height, int fontsize) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(code == null || code.equalsIgnoreCase("") 
					|| width <= 0 || height <= 0 || fontsize < 0)
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			float w = toPX(width);
			float h = toPX(height);
			float size = toPX(fontsize);
			
			float clip_w = rotateW(w, h, m_angle);
			float clip_h = rotateH(w, h, m_angle);
			// The box must be taller than the caption, or the bars would get no height.
			if(clip_h <= size){
				nerr = ERR_PARAMS;
				break;
			}
			
			EncodeHelper help = new EncodeHelper(code);
			EBarcodeType barcodetype = EBarcodeType.NONE;
			switch(type)
			{
			case 20:
				barcodetype = EBarcodeType.UPC_A;
				break;
			case 21:
				barcodetype = EBarcodeType.UPC_E;
				break;
			case 22:
				barcodetype = EBarcodeType.EAN_13;
				break;
			case 23:
				barcodetype = EBarcodeType.EAN_8;
				break;
			case 24:
			case 30:
				barcodetype = EBarcodeType.CODE_39;
				break;
			case 25:
				barcodetype = EBarcodeType.ITF;
				break;
			case 26:
				barcodetype = EBarcodeType.CODABAR;
				break;
			case 27:
				barcodetype = EBarcodeType.CODE_93;
				break;
			case 28:
				barcodetype = EBarcodeType.CODE_128;
				break;
			case 29:
				barcodetype = EBarcodeType.ISBN;
				break;
			case 60:
				barcodetype = EBarcodeType.BARCODE_1D_AUTO;
				break;
			default:
				barcodetype = EBarcodeType.NONE;
				break;
			}
			help.setBarcodeFormat(barcodetype);
			
			//1D bitmap
			
			
			Bitmap code1d = help.encodeAsBitmap(Math.round((float)Math.ceil(clip_w)), Math.round((float)Math.ceil(clip_h - size)));
			if(code1d == null)
			{
				nerr = 2;
				break;
			}
			
			float[] region = drawbmpAt(code1d, toPX(x), toPX(y), size, w, h, m_paint);
			if(region == null || region.length < 4){
				nerr = 2;
				break;
			}
			
			//文字串打印
			if(fontsize > 0)
			{
				
				// The alignment is saved because the caption temporarily forces centring on the
				// shared fields. It is restored after drawText.
				int oldhalign = m_horzalign;
				int oldvalign = m_vertalign;
				
				// At 0 and 180 degrees the caption is centred horizontally. At 90 and 270 it runs
				// vertically, so it is centred vertically instead.
				if(!horzAlignLocked)
				{
					switch (m_angle) {
					case 0:
					case 180:
					default:
						m_horzalign = 1;
						break;
					case 90:
					case 270:
						m_vertalign = 1;
						break;
					}
				}
				
				switch (m_angle) {
				case 0:
				default:
					// region is in pixels and drawText converts its arguments again, so the
					// values go back through toPX(float) into caller units first.
					nerr = drawText(code, toPX(region[0]), toPX(region[1]), toPX(region[2]), toPX(region[3]), fontsize);
					break;
				case 180:
					nerr = drawText(code, toPX(region[0]), toPX(region[1]), toPX(region[2]), toPX(region[3]), fontsize);
					break;
				case 90:
					nerr = drawText(code, toPX(region[0]), toPX(region[1]), toPX(region[2]), toPX(region[3]), fontsize);
					break;
				case 270:
					nerr = drawText(code, toPX(region[0]), toPX(region[1]), toPX(region[2]), toPX(region[3]), fontsize);
					break;
				}
				m_horzalign = oldhalign;
				m_vertalign = oldvalign;
			}
			
		}while(false);
		return nerr;
	}

	@Override
	public int draw2DQRCode(String code, int x, int y, int width, int height) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			nerr = doDraw2DBarcode(code, x, y, width, height, EBarcodeType.QR_CODE);
			
		}while(false);
		return nerr;
	}

	@Override
	public int draw2DPdf417(String code, int x, int y, int width, int height) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			nerr = doDraw2DBarcode(code, x, y, width, height, EBarcodeType.PDF_417);
			
		}while(false);
		return nerr;
	}
	
	/**
	 * A zero width or height is allowed. When one clip side is 0 the other side is used for both,
	 * giving a square symbol; for example, width 2000 and height 0 at MM2PX 8 give 160x160 px.
	 */
	private int doDraw2DBarcode(String code, int x, int y, int width, int height, EBarcodeType barcodetype){
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(code == null || code.equalsIgnoreCase("") 
					|| width < 0 || height < 0)
			{
				nerr = ERR_PARAMS;
				break;
			}
			
			float w = toPX(width);
			float h = toPX(height);		
			
			if(w < 0 || h < 0){
				nerr = ERR_PARAMS;
				break;
			}
			
			float clip_w = rotateW(w, h, m_angle);
			float clip_h = rotateH(w, h, m_angle);
			
			if(clip_w <= 0 || clip_h <= 0){
				clip_w = Math.max(clip_w, clip_h);
				clip_h = clip_w;
			}
			
			EncodeHelper help = new EncodeHelper(code);
			help.setBarcodeFormat(barcodetype);
			
			Bitmap code2d = help.encodeAsBitmap(Math.round((float)Math.ceil(clip_w)), Math.round((float)Math.ceil(clip_h)));
			if(code2d == null){
				nerr = 2;
				break;
			}
			
			//2D bitmap
			drawbmpAt(code2d, toPX(x), toPX(y), w, h, m_paint);
			
		}while(false);
		
		return nerr;
	}

	/**
	 * Each edge moves inwards by half the pen width, so the stroke stays inside the box.
	 * penWidth/2 is integer division in caller units, so an odd pen of 3 px insets by 1.
	 */
	@Override
	public int drawRectangle(int x, int y, int width, int height, int penWidth) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.STROKE);
			m_paint.setStrokeWidth(toPX(penWidth));
			m_canvas.drawRect(toPX(penWidth/2+x), toPX(penWidth/2+y), toPX(x+width-penWidth/2), toPX(y+height-penWidth/2), m_paint);
			
		}while(false);
		return nerr;
	}

	@Override
	public int drawFillRectangle(int x, int y, int width, int height) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.FILL);
			m_canvas.drawRect(toPX(x), toPX(y), toPX(width+x), toPX(height+y), m_paint);
			// Restores STROKE, the default style the other drawing methods expect.
			m_paint.setStyle(Style.STROKE);
			
		}while(false);
		return nerr;
	}

	@Override
	public int drawRoundRectangle(int x, int y, int width, int height,
			int arcwidth, int archeight, int penwidth) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.STROKE);
			m_paint.setStrokeWidth(toPX(penwidth));

			// Uses the same half-pen inset as drawRectangle. The arc radii are converted with toPX
			// separately.
			RectF R = new RectF(toPX(penwidth/2+x), toPX(penwidth/2+y), toPX(width+x-penwidth/2), toPX(height+y-penwidth/2));
			m_canvas.drawRoundRect(R, toPX(arcwidth), toPX(archeight), m_paint);
			
		}while(false);
		return nerr;
	}

	@Override
	public int drawFillRoundRectangle(int x, int y, int width, int height,
			int arcwidth, int archeight) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.FILL);
			RectF R = new RectF(toPX(x), toPX(y), toPX(width+x), toPX(height+y));
			m_canvas.drawRoundRect(R, toPX(arcwidth), toPX(archeight), m_paint);
			m_paint.setStyle(Style.STROKE);
			
		}while(false);
		return nerr;
	}

	@Override
	public int drawEllipse(int x, int y, int width, int height, int penwidth) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.STROKE);
			m_paint.setStrokeWidth(toPX(penwidth));
			m_canvas.drawOval(new RectF(toPX(penwidth/2+x), toPX(penwidth/2+y), toPX(x+width-penwidth/2), toPX(y+height-penwidth/2)), m_paint);
			
		}while(false);
		return nerr;
	}

	@Override
	public int drawFillEllipse(int x, int y, int width, int height) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.FILL);
			m_canvas.drawOval(new RectF(toPX(x), toPX(y), toPX(x+width), toPX(y+height)), m_paint);
			m_paint.setStyle(Style.STROKE);
			
		}while(false);
		return nerr;
	}

	/**
	 * Converts the caller's units to pixels and delegates to the float drawLine.
	 */
	@Override
	public int drawLine(int x1, int y1, int x2, int y2, int penwidth) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			nerr = drawLine(toPX(x1), toPX(y1), toPX(x2), toPX(y2), toPX(penwidth));
		}while(false);
		return nerr;
	}
	
	//像素单元绘制直线
	private int drawLine(float x1, float y1, float x2, float y2, float penwidth){
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			m_paint.setStyle(Style.STROKE);
			m_paint.setStrokeWidth(penwidth);
			// With pen alignment 1, vertical lines are drawn unshifted and horizontal lines move
			// down by half the pen width. Other lines shift by dX in x and dY in y, where dY =
			// 1/sqrt(1+slope²). For slope 1 and pen 4, dY is 0.707 and dX is 2 × 0.707 = 1.414.
			if(m_penalignment == 1){
				if(x1 == x2)
					m_canvas.drawLine(x1, y1, x2, y2, m_paint);
				else{
					double slope = calSlope(x1, y1, x2, y2);
					float[] f2pt = new float[]{x1, y1, x2, y2};
					float halfpename = penwidth/2.0f;
					double dY = 0;
					double dX = 0;
					if(slope > 0){
						dY = (double)1/(Math.sqrt(1+Math.pow(slope, 2)));
						dX = halfpename * dY * slope;
 						f2pt[0] = (float)(f2pt[0]-dX);
 						f2pt[1] = (float)(f2pt[1]+dY);
 						f2pt[2] = (float)(f2pt[2]-dX);
 						f2pt[3] = (float)(f2pt[3]+dY);
					}
					else if(slope < 0){
						dY = (double)1/(Math.sqrt(1+Math.pow(slope, 2)));
						dX = halfpename * dY * Math.abs(slope);
 						f2pt[0] = (float)(f2pt[0]+dX);
 						f2pt[1] = (float)(f2pt[1]+dY);
 						f2pt[2] = (float)(f2pt[2]+dX);
 						f2pt[3] = (float)(f2pt[3]+dY);
					}
					else{
						f2pt[1] += halfpename;
						f2pt[3] += halfpename;
					}
					m_canvas.drawLine(f2pt[0], f2pt[1], f2pt[2], f2pt[3], m_paint);
				}
			}
			else if(m_penalignment == 0){
				m_canvas.drawLine(x1, y1, x2, y2, m_paint);
			}
			
		}while(false);
		
		return nerr;
	}

	/**
	 * Splits the line into segments that cycle through the first usesize pattern values,
	 * alternating drawn and skipped, starting with a drawn one. Each dash goes through the float
	 * drawLine, so pen alignment applies to dashes. Example: {300, 100} in 0.01 mm at MM2PX 8
	 * gives 24 px dashes with 8 px gaps.
	 */
	@Override
	public int drawDashLine(int x1, int y1, int x2, int y2, int penwidth,
			int[] dashmodels, int usesize) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if((dashmodels.length == 0) || (usesize <= 0)){
				nerr = ERR_PARAMS;
				break;
			}
			
			float pxpenwidth = toPX(penwidth);
			m_paint.setStyle(Style.STROKE);
			m_paint.setStrokeWidth(pxpenwidth);
			float f_x1,f_y1,f_x2,f_y2;
			
			// The end points are ordered so x never decreases along the line. The step code below
			// can then always add a positive x component.
			if(x1 < x2){
				f_x1 = toPX(x1); f_y1 = toPX(y1);
				f_x2 = toPX(x2); f_y2 = toPX(y2);
			}
			else{
				f_x1 = toPX(x2); f_y1 = toPX(y2);
				f_x2 = toPX(x1); f_y2 = toPX(y1);
			}
			
			double totaldistance = Math.sqrt(Math.pow(f_x1-f_x2, 2) + Math.pow(f_y1-f_y2, 2));
			ArrayList<Float> lstSegment = new ArrayList<Float>();
			
			int patternCount = dashmodels.length;
			if(patternCount > usesize)
				patternCount = usesize;
			int idx = 0, totalseg = 0;
			while(totalseg < totaldistance){
				totalseg += toPX(dashmodels[idx]);
				int nextidx = idx+1;
				lstSegment.add(toPX(dashmodels[idx]));
				idx = nextidx==patternCount?0:nextidx;
			}
			
			// In double arithmetic a zero x difference gives plus or minus Infinity. Each infinity
			// is handled as a vertical step in the matching direction.
			double slope = calSlope(f_x1, f_y1, f_x2, f_y2);
			float[] f2pt = new float[]{f_x1, f_y1, 0, 0};
			boolean bpencommond = true;
			for(Float segment : lstSegment){
				double templength = segment;
				double tempx1 = f2pt[0], tempy1 = f2pt[1];
				double tempx2=0,tempy2=0;
				if(slope == Double.NEGATIVE_INFINITY){
					tempx2 = f2pt[0];
					tempy2 = f2pt[1] + templength;
				}
				else if(slope == Double.POSITIVE_INFINITY){
					tempx2 = f2pt[0];
					tempy2 = f2pt[1] - templength;
				}
				else{
					// Each step moves templength along the unit direction (1,
					// slope)/sqrt(1+slope²). The sign of slope chooses the direction of the y
					// step.
					if(slope >= 0){
						tempx2 = tempx1+Math.sqrt((double)1/(1+Math.pow(slope, 2)))*templength;
						tempy2 = tempy1+Math.sqrt(Math.pow(slope, 2)/(1+Math.pow(slope, 2)))*templength;
					}
					else if(slope < 0){
						tempx2 = tempx1+Math.sqrt((double)1/(1+Math.pow(slope, 2)))*templength;
						tempy2 = tempy1-Math.sqrt(Math.pow(slope, 2)/(1+Math.pow(slope, 2)))*templength;
					}
				}
				f2pt[2] = (float)tempx2;
				f2pt[3] = (float)tempy2;
				if(bpencommond){
					nerr = drawLine(f2pt[0], f2pt[1], f2pt[2], f2pt[3], pxpenwidth);
					if(nerr != SUCCESS)
						break;
				}
				bpencommond = !bpencommond;
				// The next segment starts where this one ended, whether or not it was drawn.
				f2pt[0] = f2pt[2];
				f2pt[1] = f2pt[3];
			}
			
		}while(false);
		
		return nerr;
	}
			
	/**
	 * Computes (y1-y2)/(x1-x2) as a double. Equal x values give an infinity, which both callers
	 * check for.
	 */
	private static double calSlope(double x1, float y1, double x2, double y2){
		return (y1-y2) / (x1-x2);
	}

	@Override
	public int drawDashLine(int _x1, int _y1, int _x2, int _y2, int penwidth,
			int firstsolid, int gap) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			// Pattern of two entries: a dash of firstsolid followed by a gap.
			nerr = drawDashLine(_x1, _y1, _x2, _y2, penwidth, new int[]{firstsolid, gap}, 2);
		}while(false);
		return nerr;
	}

	@Override
	public int drawDashLine(int _x1, int _y1, int _x2, int _y2, int penwidth,
			int firstsolid, int firstgap, int secondsolid, int secondgap) {

		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			nerr = drawDashLine(_x1, _y1, _x2, _y2, penwidth, new int[]{firstsolid, firstgap, secondsolid, secondgap}, 4);
		}while(false);
		return nerr;
	}

	/**
	 * A missing path or a path that is not a regular file returns 7. The file is decoded and drawn
	 * in original colour mode through the InputStream form of drawBitmap.
	 */
	@Override
	public int drawImage(String filename, int x, int y, int width, int height) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(filename == null || width < 0 || height < 0){
				nerr = ERR_PARAMS;
				break;
			}
			
			try {
				File file = new File(filename);
				if(file.exists() && file.isFile())
				{
					FileInputStream fis = new FileInputStream(file);
					nerr = drawBitmap(fis, x, y, width, height);
					fis.close();
				}
				else{
					nerr = 7;
				}
			} catch (FileNotFoundException en){
				en.printStackTrace();
				nerr = 7;
			} catch (IOException ei){
				ei.printStackTrace();
				nerr = 2;
			} catch (Exception e) {
				nerr = 2;
			}
		}while(false);
		return nerr;
		
	}

	@Override
	public int drawBitmap(Bitmap bmp, int x, int y, int width, int height) {
		
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			// 257 selects original colour.
			nerr = drawBitmap(bmp, x, y, width, height, 257);
		}while(false);
		return nerr;
		
	}
	
	/**
	 * Crops the top-left part of bmp to the clip box rather than scaling it. A 0 width or height
	 * keeps the bitmap's own size on that side. Example: a 500x300 bitmap in a 320x400 px box at 0
	 * degrees is cropped to 320x300.
	 */
	@Override
	public int drawBitmap(Bitmap bmp, int x, int y, int width, int height, int greymode) {

		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			//greymode: 257 原图, 256 灰度, 0~255 黑白阈值
			if(bmp == null || width < 0 || height < 0 || (greymode > 257 || greymode < 0)){
				nerr = ERR_PARAMS;
				break;
			}
			
			float pxWidth = toPX(width);
			float pxHeight = toPX(height);
			if(pxWidth < 0 || pxHeight < 0){
				nerr = ERR_PARAMS;
				break;
			}
			
 			float clip_width = rotateW(pxWidth, pxHeight, m_angle);
 			float clip_height = rotateH(pxWidth, pxHeight, m_angle);
 			if(clip_width < 0 || clip_height < 0){
 				nerr = ERR_PARAMS;
 				break;
 			}
 			
			if(clip_width <= 0)
				clip_width = bmp.getWidth();
			if(clip_height <= 0)
				clip_height = bmp.getHeight();
			Bitmap cliped = Bitmap.createBitmap(bmp, 0, 0, Math.min((int)Math.ceil(clip_width), bmp.getWidth()), Math.min((int)Math.ceil(clip_height), bmp.getHeight()));
			if(cliped == null || cliped.getWidth() <= 0 || cliped.getHeight() <= 0){
				nerr = 2;
				break;
			}
			
			if(greymode == 257){
				drawbmpAt(cliped, toPX(x), toPX(y), pxWidth, pxHeight, m_paint);
			}
			else if(greymode == 256){
				
				
				//灰度模式
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0.0f);

				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
				// Colour is removed with a zero-saturation matrix, drawn onto a bitmap that keeps the
				// alpha channel.
				Bitmap res = Bitmap.createBitmap(cliped.getWidth(), cliped.getHeight(), Config.ARGB_8888);
				Canvas can = new Canvas(res);
				can.drawBitmap(cliped, 0, 0, paint);
				drawbmpAt(res, toPX(x), toPX(y), pxWidth, pxHeight, m_paint);
			}
			else{
				//黑白图片
				Bitmap wbBmp = bmpColorToWB(cliped.isMutable() ? cliped : cliped.copy(Config.ARGB_8888, true), greymode);
				if(wbBmp == null)
				{
					nerr = 2;
					break;
				}
				drawbmpAt(wbBmp, toPX(x), toPX(y), pxWidth, pxHeight, m_paint);
			}
			
			
		}while(false);
		
		return nerr;
	}

	/**
	 * The stream is not closed here, so the caller keeps ownership of it. A stream that fails to
	 * decode gives a null bitmap, which drawBitmap rejects with ERR_PARAMS.
	 */
	@Override
	public int drawBitmap(InputStream bmpstream, int x, int y, int width, int height) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(bmpstream == null){
				nerr = ERR_PARAMS;
				break;
			}
			
			Bitmap bmp = BitmapFactory.decodeStream(bmpstream);
			nerr = drawBitmap(bmp, x, y, width, height);
			
		}while(false);
		return nerr;
	}
	
	@Override
	public int drawBitmap(InputStream bmpstream, int x, int y, int width,
			int height, int greymode) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(bmpstream == null){
				nerr = ERR_PARAMS;
				break;
			}
			
			Bitmap bmp = BitmapFactory.decodeStream(bmpstream);
			nerr = drawBitmap(bmp, x, y, width, height, greymode);
			
		}while(false);
		return nerr;
	}

	/**
	 * The drawable must be a BitmapDrawable; other Drawable types throw ClassCastException at the
	 * cast.
	 */
	@Override
	public int drawDrawable(Drawable drawable, int x, int y, int width,
			int height) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(drawable == null){
				nerr = ERR_PARAMS;
				break;
			}
			
			BitmapDrawable bmpdw = (BitmapDrawable)drawable;
			Bitmap bmp = bmpdw.getBitmap();
			
			nerr = drawBitmap(bmp, x, y, width, height);
			
		}while(false);
		return nerr;
	}
	
	@Override
	public int drawDrawable(Drawable drawable, int x, int y, int width,
			int height, int greymode) {
		int nerr = SUCCESS;
		do
		{
			nerr = enterBuild();
			if(nerr != SUCCESS)
			{
				break;
			}
			
			if(drawable == null){
				nerr = ERR_PARAMS;
				break;
			}
			
			BitmapDrawable bmpdw = (BitmapDrawable)drawable;
			Bitmap bmp = bmpdw.getBitmap();
			
			nerr = drawBitmap(bmp, x, y, width, height, greymode);
			
		}while(false);
		return nerr;
	}

	/**
	 * 将彩色图转换为黑白图
	 * 
	 * @param bmp
	 *            位图
	 * @param colorThresh
	 *            灰度阈值
	 * @return 返回转换好的位图
	 */
	private static Bitmap bmpColorToWB(Bitmap bmp, int colorThresh) {
		Bitmap returnBmp = null;
		if(bmp == null || bmp.getHeight() <= 0 || bmp.getWidth() <= 0)
			return returnBmp;
		
		int w = bmp.getWidth(), h = bmp.getHeight();
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int color = bmp.getPixel(j, i);

				int red = ((color & 0x00FF0000) >> 16);
				int green = ((color & 0x0000FF00) >> 8);
				int blue = color & 0x000000FF;
				
				// Luminance uses weights of 0.3, 0.59 and 0.11, and alpha is ignored. Pure red
				// gives 76.5, which is black at a threshold of 128. Values equal to the threshold
				// become black.
				double colorGrey = red * 0.3 + green * 0.59 + blue * 0.11;
				if(colorGrey > colorThresh)
					color = Color.WHITE;
				else
					color = Color.BLACK;

				bmp.setPixel(j, i, color);
			}
		}
		
		returnBmp = bmp;
		return returnBmp;
	}
	
	/**
	 * Converts caller units to pixels. With unit 1, 2500 (25 mm) at MM2PX 8 gives 200 px. With
	 * unit 0 the value passes through unchanged.
	 */
	private float toPX(int size){
		return this.m_unitmode == 1 ? size / 100.0f * MM2PX : size;
	}
	
	/**
	 * Inverse of toPX(int), rounded up to caller units. With unit 1 and MM2PX 8, 200 px gives 2500
	 * and 201 px gives ceil(2512.5) = 2513.
	 */
	private int toPX(float size){
		return this.m_unitmode == 1 ? Math.round((float)Math.ceil(size / (float)MM2PX * 100f)) : Math.round((float)Math.ceil(size));
	}
	
	//旋转矩阵  degrees--角度
	private static Bitmap bmpRotate(Bitmap bmp, int degrees){
		// Rotates about the centre with filtering, so 90 and 270 degrees swap the bitmap's sides.
		// The result is then copied onto a fresh ARGB_8888 bitmap. Running out of memory while
		// rotating returns null.
		Bitmap rotateBmp = null;
		if(bmp != null)
		{
			if(degrees != 0)
			{
				Matrix matrix = new Matrix(); 
				matrix.setRotate(degrees, bmp.getWidth()/2.0f, bmp.getHeight()/2.0f);
				try {
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), 
						matrix, true); 
				} catch (OutOfMemoryError e){
					return rotateBmp;
				}
			}
			
			rotateBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			Canvas cv = new Canvas(rotateBmp);
			cv.drawBitmap(bmp, 0, 0, p);
		}
		
		return rotateBmp;
	}

}
