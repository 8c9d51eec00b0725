/*
 * Renders label pages into in-memory ARGB bitmaps and prints them on a Bluetooth printer through a
 * model-specific PrinterBaseSync driver. A caller picks a device with selectPrinter or setPrinter
 * and opens it; openPrinter creates the driver from the device type and derives the
 * millimetre-to-pixel factor from the printer DPI. The caller then starts a job, draws items and
 * ends the page or commits the job. Drawing methods take millimetre values, convert them with toPX
 * and share m_canvas, m_paint and the current orientation and alignment, which persist from item
 * to item. Each public drawing method first calls enterBuild, so the first item of a job starts a
 * page on demand, and commitJob sends the queued page bitmaps to the driver in order and then
 * recycles them.
 */
package com.brabevia.kmlib.renvivelSync;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterD10Sync;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT10Sync;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT20Sync;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.welsator.utils.EBarcodeType;
import com.brabevia.kmlib.kmcommon.helper.EncodeHelper;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * One instance holds at most one open driver and one job at a time, all in instance fields with no
 * synchronization, so calls on an instance must come from one ordered caller sequence.
 */
public class RenviVelSync implements IKMPrinterSync {

    /**
     * Driver for the open printer; it is null while closed, and most status and version queries
     * fall back to defaults when it is null.
     */
    public PrinterBaseSync m_instance = null;
    private PrinterDevice m_device = null;
    /**
     * Finished and in-progress page bitmaps of the current job, in print order; null between jobs.
     */
    private LinkedList<Bitmap> m_bmplist = null;
    /**
     * True only after startJob succeeds; it tells endPage to keep pages queued instead of
     * committing right away.
     */
    private boolean m_startbystartJob = false;
    /**
     * True while the last bitmap in m_bmplist is still being drawn into; endPage clears it so the
     * next draw starts a new page.
     */
    private boolean m_bBuilding = false;
    private Canvas m_canvas = null;
    private Paint m_paint = null;

    /**
     * Gap length in pixels; it is stored per job and carried over when startPage restarts a job,
     * but it does not size the page bitmaps.
     */
    private float m_gapsize = 0.0f;
    private IKMPrinterCallback m_callback;
    private Context m_activity;
    private SupportedPrinters m_supports;
    private String m_error;

    /**
     * Set by horizontal alignment code 3; once set, draw1DBarcode stops forcing centred
     * human-readable text. Nothing in this class sets it back to false.
     */
    private boolean horzAlignLocked = false;

    /**
     * Item rotation in degrees, always one of 0, 90, 180 or 270 because setItemOrientation
     * normalises codes 0 to 3.
     */
    private int m_angle = 0;
    /**
     * Job direction exactly as passed to startJob (0 to 3 or 90, 180, 270); it is sent to the
     * driver as PRINT_DIRECTION and not normalised.
     */
    private int m_printdirection = 0;
    /**
     * Page size in pixels. The 800 defaults only matter when startPage runs before any job; it
     * divides by MM2PX, so 800 / 8 gives a 100 mm page.
     */
    private float m_pageheight  = 800;
    private float m_pagewidth   = 800;
    /**
     * Alignment codes used by drawbmpAt: 0 puts content at the start of the box, 1 centres it and
     * 2 puts it at the end; the same scheme applies vertically.
     */
    private int m_horzalign     = 0;
    private int m_vertalign     = 0;
    private int m_penalignment  = 0;

    /**
     * Pixels per millimetre used by every size conversion; openPrinter recomputes it from the
     * printer DPI, so values converted before an open can differ from values converted after it.
     */
    private int     MM2PX       = 8;

    //region 初始化接口
    public RenviVelSync(Context activity, SupportedPrinters printers, IKMPrinterCallback callback) {
        // A null printers argument falls back to a new SupportedPrinters built from the context.
        m_activity = activity;
        if(printers == null)
            m_supports = new SupportedPrinters(m_activity);
        else
            m_supports = printers;
        m_callback = callback;

        // 初始化 PrinterBLE
        PrinterBLE ble = PrinterBLE.getInstance();
        // The PrinterBLE singleton is initialised again by every construction.
        ble.init(activity, null);
    }

    public RenviVelSync(Context activity){
        // The shorter constructors all delegate to the three-argument form, passing null for the
        // values they omit.
        this(activity, null, null);
    }

    public RenviVelSync(Context activity, SupportedPrinters printers){
        this(activity, printers, null);
    }

    public RenviVelSync(Context activity, IKMPrinterCallback callback){
        this(activity, null, callback);
    }
    //endregion

    //region 查找和选择打印机相关接口
    /**
     * 已配对设备中选择目标打印机，弹出对话框
     * @return PrinterType  D10/T20/T10/NoPrint/Error/Cancel
     */
    public PrinterType selectPrinter(){
        // With an empty name and no forced search, a single supported bonded printer is chosen
        // without a dialog.
        return selectPrinter("", false);
    }

    /**
     * 已配对设备中选择目标打印机，
     * @param printerNameorAddr 打印机名称或地址，可为空
     * @return PrinterType  D10/T20/T10/NoPrint/Error/Cancel
     */
    public PrinterType selectPrinter(String printerNameorAddr){
        return selectPrinter(printerNameorAddr, false);
    }

    /**
     * 已配对设备中选择目标打印机
     * @param bSearch 是否总是弹出选择对话框
     * @return PrinterType  D10/T20/T10/NoPrint/Error/Cancel
     */
    public PrinterType selectPrinter(boolean bSearch) {
        return selectPrinter("", bSearch);
    }

    /**
     * Thrown from the dialog callbacks only to unwind Looper.loop once the user has chosen or
     * cancelled; selectPrinter catches and ignores it.
     */
    private static class SelectPrinterException extends RuntimeException{
    }

    /**
     * 已配对设备中选择目标打印机，弹出对话框
     * @param printerNameorAddr 打印机地址或者名称
     * @param bSearch 是否总是弹出选择对话框，否则只有一台时直接选中
     * @return PrinterType  D10/T20/T10/NoPrint/Error/Cancel
     */
    public PrinterType selectPrinter(String printerNameorAddr, boolean bSearch){
        // m_device is reset first so that dialog callbacks have an object on which to set CANCEL,
        // and so that the error path has an object on which to set ERROR.
        m_device = new PrinterDevice(printerNameorAddr);

        final List<String[]> printerlist = new ArrayList<>();
        try{
            String addr, name;
            // 已配对列表
            Set<BluetoothDevice> devs = BluetoothUtils.getBondedDevices();
            Iterator<BluetoothDevice> devIter = devs.iterator();
            while (devIter.hasNext()) {
                BluetoothDevice device = devIter.next();
                addr = device.getAddress();
                // Names are upper-cased before isSupported and the comparison below, so a name
                // given in printerNameorAddr only matches when it is upper case; addresses are
                // compared exactly as given.
                name = device.getName() == null ? "" : device.getName().toUpperCase();
                if(m_supports.isSupported(name)){
                    // When a name or address is requested, the first supported match returns at
                    // once. Non-matching devices are not added to printerlist, so a requested
                    // printer that is not found leaves the list empty.
                    if(!TextUtils.isEmpty(printerNameorAddr)){
                        if(addr.equals(printerNameorAddr) || name.equals(printerNameorAddr)){
                            m_device = new PrinterDevice(name, addr);
                            return m_device.getType();
                        }
                    }else{
                        printerlist.add(new String[]{name, addr});
                    }
                }
            }
            // Without a forced search, zero candidates give NOPRINTER and exactly one is chosen
            // directly; two or more candidates, or any candidates when bSearch is true, lead to
            // the dialog.
            if(!bSearch){
                if(printerlist.size() == 0){
                    m_device = new PrinterDevice(PrinterType.NOPRINTER);
                    return m_device.getType();
                }else if(printerlist.size() == 1) {
                    m_device = new PrinterDevice(printerlist.get(0)[0], printerlist.get(0)[1]);
                    return m_device.getType();
                }
            }
            // 可见列表
            String[] prints = new String[printerlist.size()];
            for (int i = 0; i < prints.length; i++) {
                prints[i] = printerlist.get(i)[0] + "\n" + printerlist.get(i)[1];
            }
            // Each callback leaves the result in m_device and throws SelectPrinterException, which
            // is the only way this method leaves its message loop.
            AlertDialog dlg = new AlertDialog.Builder(m_activity)
                    .setTitle("选择打印机")
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling by back press or by touching outside the dialog keeps the
                            // device built from the requested name but marks its type CANCEL.
                            m_device.setType(PrinterType.CANCEL);
                            throw new SelectPrinterException();
                        }
                    })
                    .setSingleChoiceItems(prints, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            m_device = new PrinterDevice(printerlist.get(which)[0], printerlist.get(which)[1]);
                            throw new SelectPrinterException();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_device.setType(PrinterType.CANCEL);
                            dialog.dismiss();
                            throw new SelectPrinterException();
                        }
                    })
                    .create();
            // The dialog is shown only when it has a window; the background image and placement
            // are applied in the same branch.
            Window dialogWindow = dlg.getWindow();
            if(dialogWindow != null){
                // A missing asset leaves the default dialog background.
                Bitmap bmp = AssetsReader.loadBitmap(m_activity, "bkgselprinter.png");
                if (bmp != null) {
                    BitmapDrawable bd = new BitmapDrawable(bmp);
                    dialogWindow.setBackgroundDrawable(bd);
                }
                // Clearing these two flags lets the dialog window take focus and input.
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialogWindow.setGravity(Gravity.START | Gravity.TOP);
                // Position, size and transparency are written into the attributes object returned
                // by getWindow().getAttributes().
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.x = 20;
                lp.y = 200;
                lp.width = 300;
                lp.height = 300;
                lp.alpha = 0.7f;
                dlg.show();
            }
            // 进入消息循环，直到对话框回调抛出 SelectPrinterException 结束
            Looper.getMainLooper();
            // Looper.loop blocks this call and dispatches the thread's messages until a dialog
            // callback throws; that exception passes out of loop to the catch below. A thread with
            // no prepared Looper makes loop throw a RuntimeException, which ends up as ERROR.
            Looper.loop();
        }catch (SelectPrinterException ignored){
        }catch (Exception e){
            // Any other failure, such as one from the bonded-device query, keeps its message for
            // getErrorMsg and marks the device ERROR.
            m_error = e.getMessage();
            m_device.setType(PrinterType.ERROR);
        }
        // The type is read from m_device, so changes made inside the dialog callbacks reach the
        // caller.
        return m_device.getType();
    }

    //endregion
    //region 1-准备相关-选择打印机
    /**
     * 选择目标打印机，指定名称，地址，类型，然后openPrinter即可打开
     * @param printerName 打印机名称，notnull
     * @param printerAddr 打印机地址，blank||null时为空
     */
    public PrinterType setPrinter(String printerName, String printerAddr){
        // After the first call the existing PrinterDevice is changed in place and its type is
        // recomputed by checkType, so an object passed to setPrinter(PrinterDevice) is changed as
        // well.
        if(m_device == null){
            m_device = new PrinterDevice(printerName, printerAddr);
        }else{
            m_device.setprinter(printerName, printerAddr);
            m_device.checkType();
        }
        return m_device.getType();
    }
    /**
     * 选择目标打印机，指定名称，地址，类型，然后openPrinter即可打开
     * @param addr 打印机设备
     */
    public PrinterType setPrinter(PrinterDevice addr){
        // addr must not be null, since getType is called on it straight away; the reference is
        // stored and later changed by other calls.
        m_device = addr;
        return m_device.getType();
    }

    //endregion

    //region 2-查询相关
    public PrinterStatus getPrinterStatus(){
        // Other is returned whenever no driver is open.
        return (m_instance == null) ? PrinterStatus.Other : m_instance.getPrinterStatus();
    }

    /**
     * The getters return NOPRINTER or an empty string as fallback values until a device has been
     * chosen.
     */
    public PrinterType getPrinterType(){
        return m_device != null ? m_device.getType() : PrinterType.NOPRINTER;
    }

    public String getPrinterName(){
        return m_device != null ? m_device.getName() : "";
    }

    public String getPrinterAddr(){
        return m_device != null ? m_device.getAddr() : "";
    }

    /**
     * Only selectPrinter sets this message; other failures report through their return status.
     */
    public String getErrorMsg(){
        return m_error;
    }
    //endregion

    //region 3-启动相关-打开打印机或者启动缓存
    @Override
    public PrinterStatus openPrinter(){
        // m_device is null until a printer is selected or set, and openPrinter then returns
        // ERR_PARAMS.
        return openPrinter(m_device);
    }
    @Override
    public PrinterStatus openPrinter(String printerName, String printerAddr){
        // m_device is only replaced by this new object if the connection succeeds.
        PrinterDevice addr = new PrinterDevice(printerName, printerAddr);
        return openPrinter(addr);
    }

    /**
     * 打开或连接打印机
     * @param pdev 打印机设备
     * @return 打开状态
     */
    public PrinterStatus openPrinter(PrinterDevice pdev){
        if(pdev == null){
            return PrinterStatus.ERR_PARAMS;
        }
        // With no address, the address is taken from the first bonded device whose name equals the
        // requested name exactly and with case sensitivity.
        if(TextUtils.isEmpty(pdev.getAddr())){
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter, or an adapter that is switched off, gives ERR_BTADAPTER before any
            // lookup.
            if(adapter == null || !adapter.isEnabled()){
                return PrinterStatus.ERR_BTADAPTER;
            }
            Set<BluetoothDevice> devs = adapter.getBondedDevices();
            // An empty bonded list and an unmatched name both give ERR_BTNOFOUND.
            if(devs.size() <= 0){
                return PrinterStatus.ERR_BTNOFOUND;
            }
            Iterator<BluetoothDevice> devIter = devs.iterator();
            while(devIter.hasNext()){
                BluetoothDevice dev = devIter.next();
                if(dev.getName() != null && dev.getName().equals(pdev.getName())){
                    pdev.setAddr(dev.getAddress());
                    break;
                }
            }
            if(TextUtils.isEmpty(pdev.getAddr())){
                return PrinterStatus.ERR_BTNOFOUND;
            }
        }
        // The type is checked only after address resolution, so an unsupported device still needs
        // a resolvable address to get ERR_NOTSUPPORT.
        if(pdev.getType() == PrinterType.NOSUPPORT){
            return PrinterStatus.ERR_NOTSUPPORT;
        }
        // On failure any partly created driver is closed and m_device keeps its previous value.
        if(!connect(pdev)){
            closePrinter();
            return PrinterStatus.Fail;
        }

        m_device = pdev;

        if(m_instance != null){
            PrinterParam param = m_instance.getPrinterParam();
            // MM2PX is ceil(dpi / 25.4): 203 dpi gives 7.99, which becomes 8, and 300 dpi gives
            // 11.81, which becomes 12. A missing parameter or driver keeps 8.
            MM2PX = (param != null) ? (int)Math.round(Math.ceil(param.printerDPI / 25.4)) : 8;
        }else{
            MM2PX = 8;
        }
        return PrinterStatus.IsOK;
    }

    /**
     * Returns false for a null device or type, for any type other than D10, T10, D20 or T20, or
     * when the driver's synchronous connect fails.
     */
    private boolean connect(PrinterDevice pdev) {
        boolean bRes = false;
        if (pdev == null || pdev.getType() == null) {
            return bRes;
        }

        Clog.v("按"+pdev.getType().toString()+"连接");
        // Closing first also commits any pages still queued for the previous driver before it is
        // replaced.
        closePrinter();

        // T10 and D20 share PrinterT10Sync; T20 is obtained through getInstance rather than
        // constructed, unlike the other two drivers.
        switch (pdev.getType()) {
            case D10:
                m_instance = new PrinterD10Sync(m_activity, m_callback);
                bRes = m_instance.connectSynchronous(pdev);
                break;
            case T10:
            case D20:
                m_instance = new PrinterT10Sync(m_activity, m_callback);
                bRes = m_instance.connectSynchronous(pdev);
                break;
            case T20:
                m_instance = PrinterT20Sync.getInstance(m_activity, m_callback);
                bRes = m_instance.connectSynchronous(pdev);
                break;
            default:
                break;
        }
        return bRes;
    }

    @Override
    public boolean isPrinterOpen(){
        // Open means the driver reports Connected; isPrinterOnline instead asks the driver's
        // isConnecting.
        return m_instance != null && m_instance.getPrinterConnStatus() == PrinterConnStatus.Connected;
    }

    @Override
    public boolean isPrinterOnline(){
        return m_instance != null && m_instance.isConnecting();
    }

    //endregion

    //region 4-结束相关-提交或终止打印任务
    @Override
    public int closePrinter(){
        // Pending pages are printed before disconnecting. If that commit fails, commitJob calls
        // closePrinter again; by then releaseAll has emptied the list, so the inner commit returns
        // IsNoWork and the disconnect goes ahead.
        commitJob();
        if(m_instance != null){
            m_instance.disconnectSynchronous();
        }
        // The return value is always 0 and gives no outcome.
        m_instance = null;
        return 0;
    }

    @Override
    public int setParam(int param, int value){
        // Both parameter methods ignore their arguments and return 0.
        return 0;
    }
    @Override
    public int getParam(int param){
        return 0;
    }

    @Override
    public PrinterStatus startJob(float pagewidth, float pageheight, int direction){
        // Starts a job with no gap between labels.
        return startJob(pagewidth, pageheight, 0.0f, direction);
    }

    @Override
    public PrinterStatus startJob(float pagewidth, float pageheight, float gaplen, int direction) {
        PrinterStatus r = doStartJob(pagewidth, pageheight, gaplen, direction);
        // The flag is set only after a successful start, so endPage keeps the pages queued for an
        // explicit commitJob or closePrinter.
        if(r == PrinterStatus.IsOK){
            m_startbystartJob = true;
        }
        return r;
    }

    @Override
    public PrinterStatus startJob(float pagewidth, float pageheight, float gaplen, int direction, String jobName){
        // jobName is not used.
        return startJob(pagewidth, pageheight, gaplen, direction);
    }

    private PrinterStatus doStartJob(float pagewidth, float pageheight, float gaps, int direction) {
        PrinterStatus rr;

        // Both direction forms are accepted but stored unchanged, unlike setItemOrientation, which
        // converts codes 0 to 3 to degrees.
        switch (direction) {
            case 0: case 1: case 2: case 3:
            case 90: case 180: case 270: break;
            default: return PrinterStatus.ERR_PARAMS;
        }

		// Width and height must be positive; a gap of exactly 0 is allowed.
		if (pagewidth <= 0.0f || pageheight <= 0.0f || gaps < 0.0f) {
			return PrinterStatus.ERR_PARAMS;
		}

        // Without a driver, leftover page state is dropped and m_device is opened, so a job can
        // start without an explicit openPrinter.
        if (m_instance == null) {
            abortJob();
            rr = openPrinter(m_device);
            if (rr != PrinterStatus.IsOK)
                return rr;
        } else {
            // With a driver, queued pages are printed first. Only IsOK and IsNoWork let the new
            // job go on; any other status from commitJob is returned as it is and no new page
            // state is created.
            rr = commitJob();
            switch (rr) {
                case IsOK:
                case IsNoWork:
                    break;
                default:
                    return rr;
            }
        }

        // Sizes become whole pixels: a 50 mm by 30 mm label at MM2PX 8 gives 400 by 240 pixels.
        m_pageheight = toPX(pageheight);
        m_pagewidth  = toPX(pagewidth);
        m_gapsize    = toPX(gaps);
        m_printdirection = direction;

        // Each job gets a new canvas, paint and page list. The paint starts as black anti-aliased
        // STROKE, and the fill methods switch to FILL and back to STROKE.
        m_canvas = new Canvas();
        m_paint = new Paint();
        m_bmplist = new LinkedList<>();
        m_bmplist.clear();

        m_paint.setAntiAlias(true);
        m_paint.setColor(Color.BLACK);
        m_paint.setStyle(Paint.Style.STROKE);
        return PrinterStatus.IsOK;
    }

    /**
     * Recycles every queued bitmap, so they must not be used afterwards, and clears both job flags
     * so the next draw starts a new page.
     */
    private void releaseAll(){
        if (m_bmplist != null) {
            Iterator<Bitmap> bitmapIter = m_bmplist.iterator();
            while (bitmapIter.hasNext()) {
                bitmapIter.next().recycle();
            }
            m_bmplist.clear();
        }
        m_bmplist = null;
        m_canvas = null;
        m_paint = null;
        m_startbystartJob = false;
        m_bBuilding = false;
    }

    @Override
    public PrinterStatus abortJob(){
        // Discards queued pages without printing them and always reports IsOK.
        releaseAll();
        return PrinterStatus.IsOK;
    }

	/*
	 * 提交打印任务
	 */
    @Override
    public PrinterStatus commitJob(){
        PrinterStatus status;
        // Only a non-empty page list is sent; otherwise the state is still released and IsNoWork
        // is returned.
        if (m_bmplist != null && m_bmplist.size() > 0) {
            boolean bSuccess = false;
            // With no driver, bSuccess stays false, so the pages are discarded and the result is
            // Other, as for a print failure.
            if (m_instance != null) {
                bSuccess = true;
                Bundle parms = new Bundle();
                // Copies are fixed at 1; the image threshold comes from the shared static
                // Utils.g_threshHold, not from the thresholds given to drawBitmap.
                parms.putInt("PRINT_DIRECTION", m_printdirection);
                parms.putInt("PRINT_COPIES", 1);
                parms.putInt("IMAGE_THRESHOLD", Utils.g_threshHold);
                // Pages go out in the order they were added; the first failed page stops the loop
                // and the later pages are not sent.
                for (Bitmap bmp : m_bmplist) {
                    if(!m_instance.printSynchronous(bmp, parms)){
                        bSuccess = false;
                        break;
                    }
                }
            }
            // Pages are released before the result is checked, so failed pages are not kept for a
            // retry.
            releaseAll();
            if (bSuccess) {
                status = PrinterStatus.Success;
            } else {
                // A failed print also closes the connection, so the next job reopens the printer.
                closePrinter();
                status = PrinterStatus.Other;
            }
        } else {
            releaseAll();
            status = PrinterStatus.IsNoWork;
        }
        return status;
    }

    //endregion

    //region 5-绘制相关函数
    //region 基础方法
    @Override
    public PrinterStatus startPage() {
        // With no job state, a job is started from the stored pixel sizes converted back to
        // millimetres. The division uses the current MM2PX before doStartJob may reopen the
        // printer: 800 px / 8 is 100 mm, which becomes 1200 px if the reopen sets MM2PX to 12. The
        // flag is cleared so endPage commits this page.
        if (m_canvas == null || m_paint == null || m_bmplist == null) {
            PrinterStatus r = doStartJob(m_pagewidth / MM2PX, m_pageheight / MM2PX, m_gapsize / MM2PX, m_printdirection);
            m_startbystartJob = false;
            if(r != PrinterStatus.IsOK){
                return r;
            }
        }

        // While a page is still being built, startPage adds nothing, so repeated calls do not
        // insert blank pages.
        if (m_bmplist.size() > 0 && m_bBuilding)
            return PrinterStatus.IsOK;

        // The new page is a white bitmap that becomes the canvas target; every later draw goes to
        // this last page until endPage.
        Bitmap bmp = Bitmap.createBitmap((int) m_pagewidth, (int) m_pageheight, Bitmap.Config.ARGB_8888);
        m_bmplist.add(bmp);
        m_canvas.setBitmap(bmp);
        m_canvas.drawColor(Color.WHITE);
        m_bBuilding = true;
        return PrinterStatus.IsOK;
    }

    /**
     * Reuses the current page when one is being built, otherwise starts one, which can also start
     * a job and open the printer.
     */
    private PrinterStatus enterBuild() {
        if (m_bmplist != null && m_bmplist.size() > 0 && m_bBuilding)
            return PrinterStatus.IsOK;
        return startPage();
    }

    /**
     * Without an explicit startJob each page is printed as soon as it ends. After startJob the
     * page is only closed, and the next draw starts a new page in the same job.
     */
    @Override
    public PrinterStatus endPage() {
        PrinterStatus status;
        if (m_startbystartJob == false)
            status = commitJob();
        else {
            m_bBuilding = false;
            status = PrinterStatus.IsOK;
        }
        return status;
    }

    /**
     * Codes 0 to 3 become degrees (2 becomes 180) and degree values are kept; any other value is
     * rejected and the current angle stays.
     */
    @Override
    public PrinterStatus setItemOrientation(int direction) {
        switch (direction) {
            case 0: case 1: case 2: case 3: direction *= 90; break;
            case 90: case 180: case 270: break;
            default: return PrinterStatus.ERR_PARAMS;
        }

        m_angle = direction;
        return PrinterStatus.IsOK;
    }

    @Override
    public int getItemOrientation(){return m_angle;}

    /**
     * For 90 and 270 the box sides are swapped, so content is laid out in its own upright frame
     * and turned afterwards: a 40 by 10 box at 90 gives content 10 wide and 40 tall.
     */
    private static float rotateW(float w, float h, int angle){
        return (angle == 90 || angle == 270) ? h :  w;
    }
    private static float rotateH(float w, float h, int angle){
        return (angle == 90 || angle == 270) ? w :  h;
    }

    // 设置居中方式
    @Override
    public PrinterStatus setItemHorizontalAlignment(int align) {
        // Code 3 does not change the alignment; it only sets horzAlignLocked, which keeps
        // draw1DBarcode from centring barcode text.
        switch (align) {
            case 0: case 1: case 2:
                m_horzalign = align;
                return PrinterStatus.IsOK;
            default: break;
        }
        if(align == 3){
            horzAlignLocked = true;
            return PrinterStatus.IsOK;
        }
        return PrinterStatus.ERR_PARAMS;
    }
    @Override
    public int getItemHorizontalAlignment(){return m_horzalign;}

    /**
     * Vertical codes are 0 top, 1 centre and 2 bottom as applied in drawbmpAt; other values are
     * rejected and the old value stays.
     */
    @Override
    public PrinterStatus setItemVerticalAlignment(int align) {
        switch (align) {
            case 0: case 1: case 2:
                m_vertalign = align;
                return PrinterStatus.IsOK;
            default: break;
        }
        return PrinterStatus.ERR_PARAMS;
    }
    @Override
    public int getItemVerticalAlignment(){return m_vertalign;}

    /**
     * Pen alignment 1 makes drawLine shift each stroke sideways by half the pen width; 0 draws the
     * stroke centred on the given path.
     */
    @Override
    public PrinterStatus setItemPenAlignment(int penalign){
        switch (penalign){
            case 0:
            case 1:
                m_penalignment = penalign;
                return PrinterStatus.IsOK;
            default: break;
        }
        return PrinterStatus.ERR_PARAMS;
    }
    @Override
    public int getItemPenAlignment(){return m_penalignment;}

    //region 画文字
    @Override
    public PrinterStatus drawText(String txt, int x, int y, int w, int h, int fontsize, int style) {
        // A page is started even when the style later turns out to be invalid.
        PrinterStatus r = enterBuild();
        if (r != PrinterStatus.IsOK)
            return r;

        // Styles are single codes, not bit flags: 0 default typeface, 1 bold, 2 italic skew, 3
        // bold italic, 4 underline and 8 strike-through. A value such as 5 returns ERR_PARAMS with
        // nothing drawn. Each effect is turned off again after the call, but the typeface set by 0
        // stays on the paint.
        r = PrinterStatus.ERR_PARAMS;
        switch (style) {
            case 0:
                m_paint.setTypeface(Typeface.DEFAULT);
                r = drawText(txt, x, y, w, h, fontsize);
                break;
            case 1:
                m_paint.setFakeBoldText(true);
                r = drawText(txt, x, y, w, h, fontsize);
                m_paint.setFakeBoldText(false);
                break;
            case 2:
                m_paint.setTextSkewX(-.6f);
                r = drawText(txt, x, y, w, h, fontsize);
                m_paint.setTextSkewX(0.0f);
                break;
            case 3:
                m_paint.setFakeBoldText(true);
                m_paint.setTextSkewX(-.6f);
                r = drawText(txt, x, y, w, h, fontsize);
                m_paint.setFakeBoldText(false);
                m_paint.setTextSkewX(0.0f);
                break;
            case 4:
                m_paint.setUnderlineText(true);
                r = drawText(txt, x, y, w, h, fontsize);
                m_paint.setUnderlineText(false);
                break;
            case 8:
                m_paint.setStrikeThruText(true);
                r = drawText(txt, x, y, w, h, fontsize);
                m_paint.setStrikeThruText(false);
                break;
            default: break;
        }
        return r;
    }
    /**
     * All position and size arguments are in millimetres; the text is wrapped, clipped to the box
     * and placed through drawbmpAt so that rotation and alignment apply.
     */
    @Override
    public PrinterStatus drawText(String txt, int x, int y, int w, int h, int fontsize) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // 0. 参数判断
        if (txt == null || w < 0 || h < 0 || fontsize < 0 ||
                txt.equalsIgnoreCase("") || txt.replace("\n", "").equalsIgnoreCase("")) {
            // Null text, empty text, text made only of newlines and negative sizes are rejected
            // before any drawing.
            return PrinterStatus.ERR_PARAMS;
        }

        // A font size of 0 takes the box height; if that is also 0 there is nothing to size the
        // text by.
        if (fontsize <= 0) {
            if (h <= 0) {
                return PrinterStatus.ERR_PARAMS;
            } else {
                fontsize = h;
            }
        }

        // Sizes become whole pixels, for example a 3 mm font at MM2PX 8 is 24 px.
        float fw = toPX(w);
        float fh = toPX(h);
        float ff = toPX(fontsize);

        if (fw < 0.0f || fh < 0.0f || ff < 0.0f) {
            return PrinterStatus.ERR_PARAMS;
        }

        if (ff <= 0.0f) {
            if (fh <= 0.0f) {
                return PrinterStatus.ERR_PARAMS;
            } else {
                ff = fh;
            }
        }

        // 1. 图片宽高
        float tw = rotateW(fw, fh, m_angle);
        // tw and th are the box in the text's own upright frame, so wrapping at 90 or 270 uses the
        // box height as the line width.
        float th = rotateH(fw, fh, m_angle);
        if (tw < 0.0f || th < 0.0f)
            return PrinterStatus.ERR_PARAMS;

        // 字体类型
        m_paint.setStyle(Paint.Style.FILL);
        // 字体大小
        m_paint.setTextSize(ff);

        // 2. 分行
        float permit_max_width = (tw <= 0.0f) ? Float.MAX_VALUE : tw;
        // A box width of 0 disables wrapping; the glyph style was switched to FILL just above and
        // is set back to STROKE only when drawing completes.
        ArrayList<String> linelst = new ArrayList<>();

        float linew = 0.0f;
        String line = "";
        // Wrapping is greedy, one character at a time: with a 24 px limit and 10 px glyphs, ABCDE
        // becomes AB, CD and E. A glyph wider than the limit still gets its own line. Explicit
        // newlines also break lines, and empty lines are dropped, so blank lines between
        // paragraphs disappear.
        for (int i = 0; i < txt.length(); ++i) {
            final char ch = txt.charAt(i);
            if (ch == '\n') {
                if (!line.equalsIgnoreCase(""))
                    linelst.add(line);
                linew = 0.0f;
                line = "";
                continue;
            }

            float[] chsizes = {0.0f};
            final String str = String.valueOf(ch);
            m_paint.getTextWidths(str, chsizes);
            if (chsizes[0] + linew > permit_max_width) {
                if (!line.equalsIgnoreCase(""))
                    linelst.add(line);
                linew = 0.0f;
                line = "";
            }

            line += ch;
            linew += chsizes[0];
        }
        if (!line.equalsIgnoreCase("")) {
            linelst.add(line);
        }
        if (linelst.size() <= 0) {
            return PrinterStatus.ERR_BTADAPTER;
        }

        // 3. 计算行头和列头
        float nwidth = 0.0f;
        // The block width is the widest line capped at tw, and its height is lines times font size
        // capped at th: three lines at 24 px give 72 px, cut to 50 in a 50 px box.
        for (String sss : linelst) {
            float t = calcLineWidth(sss, m_paint);
            if (t > nwidth)
                nwidth = t;
        }
        if (tw > 0.0f && nwidth > tw)
            nwidth = tw;
        float nlel = linelst.size() * ff;
        float nheight = nlel;
        if (th > 0.0f && nheight > th)
            nheight = th;
        // Sizes are rounded up so no glyph pixel is lost to truncation.
        int bmpWidth = Math.round((float) Math.ceil(nwidth));
        int bmpHeight = Math.round((float) Math.ceil(nheight));
        Bitmap txtbmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

        // 4. 创建字体，准备绘图
        Canvas txtcanvas = new Canvas(txtbmp);
        // The text bitmap keeps a transparent background, so only the glyphs cover the page.
        txtcanvas.drawColor(Color.TRANSPARENT);

        // 5. 循环绘图
        int lineCount = ((nheight % (0.0f + ff)) > ff ? 1 : 0) + (int) (nheight / (0.0f + ff));

        // With a positive font size the remainder term is always below ff, so the count is
        // floor(nheight / ff), at least 1 and no more than the lines available. Lines that do not
        // fit are dropped: 50 px of height at 24 px per line keeps 2 of 3 lines.
        if (lineCount <= 0)
            lineCount = 1;
        if (lineCount > linelst.size())
            lineCount = linelst.size();

        for (int i = 0; i < lineCount; ++i) {
            float start = 0.0f;
            // Alignment inside the block applies only to the last drawn line; earlier lines are as
            // wide as the block or are cut at it and start at 0. With a 100 px block and a 60 px
            // last line, centring gives a start of 20.
            if (i == (lineCount - 1)) {
                float lineW = calcLineWidth(linelst.get(i), m_paint);
                // At 90 and 270 the vertical setting drives the in-line alignment, because the
                // block is turned before placement. At 180 and 270 the offsets are mirrored,
                // because the block is drawn upside down.
                switch (m_angle) {
                    case 0:
                        switch (m_horzalign) {
                            case 0: break;
                            case 1: start = (nwidth - lineW) / 2.0f;break;
                            case 2: start = nwidth - lineW; break;
                            default: break;
                        }
                        break;
                    case 90:
                        switch (m_vertalign) {
                            case 0: break;
                            case 1: start = (nwidth - lineW) / 2.0f;break;
                            case 2: start = nwidth - lineW; break;
                            default: break;
                        }
                        break;
                    case 180:
                        switch (m_horzalign) {
                            case 0: start = nwidth - lineW; break;
                            case 1: start = (nwidth - lineW) / 2.0f;break;
                            case 2: break;
                            default: break;
                        }
                        break;
                    case 270:
                        switch (m_vertalign) {
                            case 0: start = nwidth - lineW; break;
                            case 1: start = (nwidth - lineW) / 2.0f;break;
                            case 2: break;
                            default: break;
                        }
                        break;
                    default: break;
                }
            }
            if (start < 0.0f)
                start = 0.0f;

            // Baselines sit at minus ascent plus i times the font size, so the first line's top
            // touches the bitmap top and lines are spaced one font size apart.
            txtcanvas.drawText(linelst.get(i), 0.0f + start, 0.0f - m_paint.getFontMetrics().ascent + (0.0f + ff) * i, m_paint);
        }

        // 6. 绘图
        drawbmpAt(txtbmp, toPX(x), toPX(y), fw, fh, m_paint);
        // The block is placed in the unrotated millimetre box, then the paint is set back to
        // STROKE for the shape methods.
        m_paint.setStyle(Paint.Style.STROKE);
        return PrinterStatus.IsOK;
    }

    /**
     * Sums the width of each character on its own, the same way the wrapping loop measures, so
     * both agree even though kerning between characters is ignored.
     */
    private static float calcLineWidth(String line, Paint paint) {
        if (line == null)
            return 0.0f;

        int i = 0;
        float ww = 0.0f;
        for (i = 0; i < line.length(); ++i) {
            final char ch = line.charAt(i);
            float[] textSize = {0.0f};
            final String str = String.valueOf(ch);
            paint.getTextWidths(str, textSize);
            ww += textSize[0];
        }
        return ww;
    }

    //endregion

    //region 画一维条码
    @Override
    public PrinterStatus draw1DBarcode(String code, int x, int y, int w, int h, int bh) {
        // Type code 60 selects automatic one-dimensional format detection.
        PrinterStatus r = enterBuild();
        if(r == PrinterStatus.IsOK)
            r = draw1DBarcode(code, 60, x, y, w, h, bh);
        return r;
    }

    /**
     * Width, height and text height are divided by 12.5 and truncated to int before they reach
     * EAN13, but the result is placed in the full millimetre box through drawbmpAt.
     */
    public PrinterStatus drawEAN13C(String text, String textext, int x, int y, int width, int height, int textHeight) {
        PrinterStatus r = enterBuild();
        if(r == PrinterStatus.IsOK){
            try{
                EAN13 ean = new EAN13();
                ean.setData(text, textext, (int) (textHeight / 12.5));
                Bitmap bmp = ean.getBitmap((int) (width / 12.5), (int) (height / 12.5));
                drawbmpAt(bmp, toPX(x), toPX(y), toPX(width), toPX(height), m_paint);
                r = PrinterStatus.IsOK;
            }
            catch (Exception ex)
            {
                // Encoding exceptions are only printed; the method still reports IsOK.
                ex.printStackTrace();
                r = PrinterStatus.IsOK;
            }
        }
        return r;
    }
    /**
     * bh is the height in millimetres of the human-readable band; 0 draws bars only.
     */
    @Override
    public PrinterStatus draw1DBarcode(String code, int barcodeType, int x, int y, int width, int height, int bh) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // 0. 参数判断
        if (code == null || code.equalsIgnoreCase("") || width <= 0 || height <= 0 || bh < 0)
            return PrinterStatus.ERR_PARAMS;

        // 1. 计算位置
        float px_w = toPX(width);
        // The bars use the rotated box height minus the text band. A 40 by 15 mm box at angle 0
        // with bh 3 and MM2PX 8 gives a 320 by 96 px bar bitmap.
        float px_h = toPX(height);
        float px_bh = toPX(bh);
        float r_w = rotateW(px_w, px_h, m_angle);
        float r_h = rotateH(px_w, px_h, m_angle);
        // The box must be taller than the text band, or no height would be left for bars.
        if (r_h <= px_bh) {
            return PrinterStatus.ERR_PARAMS;
        }

        // 2. 生成编码头
        EncodeHelper helper = new EncodeHelper(code);
        // Codes 20 to 30 and 60 map to encoder formats; 24 and 30 both give CODE_39, and any other
        // code passes NONE to the encoder.
        EBarcodeType eb_type = EBarcodeType.NONE;
        switch (barcodeType) {
            case 20:
                eb_type = EBarcodeType.UPC_A;
                break;
            case 21:
                eb_type = EBarcodeType.UPC_E;
                break;
            case 22:
                eb_type = EBarcodeType.EAN_13;
                break;
            case 23:
                eb_type = EBarcodeType.EAN_8;
                break;
            case 24:
                eb_type = EBarcodeType.CODE_39;
                break;
            case 25:
                eb_type = EBarcodeType.ITF;
                break;
            case 26:
                eb_type = EBarcodeType.CODABAR;
                break;
            case 27:
                eb_type = EBarcodeType.CODE_93;
                break;
            case 28:
                eb_type = EBarcodeType.CODE_128;
                break;
            case 29:
                eb_type = EBarcodeType.ISBN;
                break;
            case 30:
                eb_type = EBarcodeType.CODE_39;
                break;
            case 60:
                eb_type = EBarcodeType.BARCODE_1D_AUTO;
                break;
            default:
                break;
        }
        helper.setBarcodeFormat(eb_type);

        // 3. 绘制
        Bitmap bitmap = helper.encodeAsBitmap(Math.round((float) Math.ceil(r_w)), Math.round((float) Math.ceil(r_h - px_bh)));
        // A null bitmap from the encoder is reported as ERR_BTADAPTER.
        if (bitmap == null)
            return PrinterStatus.ERR_BTADAPTER;
        // The band size is passed as df, so drawbmpAt leaves room for the text and returns that
        // strip's position and size in pixels.
        float[] regions = drawbmpAt(bitmap, toPX(x), toPX(y), px_bh, px_w, px_h, m_paint);

        // 4. 绘制num
        if ((regions == null) || (regions.length < 4)) {
            return PrinterStatus.ERR_BTADAPTER;
        }
        // While the text is drawn, alignment is forced to centre along the reading direction,
        // which is vertical at 90 and 270 because drawText uses m_vertalign there. It is skipped
        // when code 3 locked it, and both values are restored afterwards.
        if (bh > 0) {
            int rh_align = m_horzalign;
            int rv_align = m_vertalign;
            if(!horzAlignLocked){
                switch (m_angle){
                    case 90:case 270:
                        setItemVerticalAlignment(1);break;
                    default:
                        setItemHorizontalAlignment(1);break;
                }
            }
            // The pixel strip is turned back into whole millimetres because drawText takes
            // millimetres, and rounding can move the text by up to half a millimetre: a strip at
            // 120 px with MM2PX 8 starts at 15 mm.
            e = drawText(code, Math.round(regions[0] / MM2PX), Math.round(regions[1] / MM2PX), Math.round(regions[2] / MM2PX), Math.round(regions[3] / MM2PX), bh);
            setItemHorizontalAlignment(rh_align);
            setItemVerticalAlignment(rv_align);
        }
        // Returns the text status when text is drawn, otherwise the IsOK from enterBuild.
        return e;
    }
    //endregion

    //region 画二维码
    @Override
    public PrinterStatus draw2DQRCode(String code, int x, int y, int w, int h) {
        // QR and PDF417 share one path that differs only in the encoder format.
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        return doDraw2DBarcode(code, x, y, w, h, EBarcodeType.QR_CODE);
    }
    //endregion

    //region 画PDF417
    @Override
    public PrinterStatus draw2DPdf417(String code, int x, int y, int w, int h) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        return doDraw2DBarcode(code, x, y, w, h, EBarcodeType.PDF_417);
    }
    //endregion

    //region 画2维条码
    private PrinterStatus doDraw2DBarcode(String code, int x, int y, int mw, int mh, EBarcodeType type) {
        // Sizes are in millimetres; negative values are rejected and zero values are allowed.
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // 0. 参数判断
        if (code == null || code.equalsIgnoreCase("") || mw < 0 || mh < 0)
            return PrinterStatus.ERR_PARAMS;

        float fw = toPX(mw);
        float fh = toPX(mh);
        if (fw < 0.0f || fh < 0.0f)
            return PrinterStatus.ERR_PARAMS;

        // 1. 计算位置
        float tw = rotateW(fw, fh, m_angle);
        float th = rotateH(fw, fh, m_angle);
        // If one side is zero, the code is made square from the other side: 20 mm by 0 at MM2PX 8
        // gives a 160 by 160 px code.
        if (tw <= 0.0f || th <= 0.0f) {
            tw = Math.max(tw, th);
            th = tw;
        }
        // 2. 生成编码头
        EncodeHelper helper = new EncodeHelper(code);
        helper.setBarcodeFormat(type);

        // 3. 绘制
        Bitmap bmp = helper.encodeAsBitmap(Math.round((float) Math.ceil(tw)), Math.round((float) Math.ceil(th)));
        if (bmp == null)
            return PrinterStatus.ERR_BTADAPTER;
        // The bitmap is placed in the caller's unrotated box, so alignment can move a square code
        // inside a rectangular box.
        drawbmpAt(bmp, toPX(x), toPX(y), fw, fh, m_paint);
        return PrinterStatus.IsOK;
    }
    //endregion

    //region 画矩形
    @Override
    public PrinterStatus drawRectangle(int x, int y, int w, int h, int penWidth) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // Pen width is set in whole pixels for every outline call, since the paint keeps the last
        // width.
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(toPX(penWidth));
        // A stroke straddles its path, so the outline is inset by half the pen to keep its outer
        // edge on the box. penWidth / 2 is integer millimetre division: pen 1 gives no inset, pen
        // 3 insets by 1 mm.
        m_canvas.drawRect(toPX(penWidth / 2 + x), toPX(penWidth / 2 + y), toPX(x + w - penWidth / 2), toPX(y + h - penWidth / 2), m_paint);
        return PrinterStatus.IsOK;
    }
    //endregion

    //region 画填充矩形
    @Override
    public PrinterStatus drawFillRectangle(int x, int y, int w, int h) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // FILL is used only for this call and the paint is set back to STROKE afterwards.
        m_paint.setStyle(Paint.Style.FILL);
        m_canvas.drawRect(toPX(x), toPX(y), toPX(w + x), toPX(h + y), m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        return PrinterStatus.IsOK;
    }
    //endregion

    //region 画圆角矩形
    @Override
    public PrinterStatus drawRoundRectangle(int x, int y, int w, int h, int rx, int ry, int penWidth) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(toPX(penWidth));
        // The same half-pen integer inset as drawRectangle; corner radii are converted from
        // millimetres separately.
        RectF rect = new RectF(toPX(penWidth / 2 + x), toPX(penWidth / 2 + y), toPX(w + x - penWidth / 2),
                toPX(h + y - penWidth / 2));
        m_canvas.drawRoundRect(rect, toPX(rx), toPX(ry), m_paint);
        return PrinterStatus.IsOK;
    }

    @Override
    public PrinterStatus drawFillRoundRectangle(int x, int y, int w, int h, int rx, int ry) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // Fill variants do not set stroke width, and the style returns to STROKE afterwards.
        m_paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(toPX(x), toPX(y), toPX(w + x), toPX(h + y));
        m_canvas.drawRoundRect(rect, toPX(rx), toPX(ry), m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        return PrinterStatus.IsOK;
    }
    //endregion

    //region 画圆形
    @Override
    public PrinterStatus drawEllipse(int x, int y, int w, int h, int stroke) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(toPX(stroke));
        // The oval uses the same half-pen integer inset so its outer edge meets the box.
        m_canvas.drawOval(new RectF(toPX(stroke / 2 + x), toPX(stroke / 2 + y), toPX(x + w - stroke / 2), toPX(y + h - stroke / 2)), m_paint);
        return PrinterStatus.IsOK;
    }
    //endregion

    //region 画填充圆形
    @Override
    public PrinterStatus drawFillEllipse(int x, int y, int w, int h) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        m_paint.setStyle(Paint.Style.FILL);
        m_canvas.drawOval(new RectF(toPX(x), toPX(y), toPX(x + w), toPX(y + h)), m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        return PrinterStatus.IsOK;
    }
    //endregion

    //region 画线
    @Override
    public PrinterStatus drawLine(int x1, int y1, int x2, int y2, int penWidth) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // Coordinates and pen width are converted with toPXF, without rounding, unlike the other
        // shapes.
        return drawLine(toPXF(x1), toPXF(y1), toPXF(x2), toPXF(y2), toPXF(penWidth));
    }

    /**
     * Takes pixel values, which lets drawDashLine reuse it for each dash so that pen alignment
     * also applies to dashes.
     */
    private PrinterStatus drawLine(float x1, float y1, float x2, float y2, float penWidth) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(penWidth);
        // With pen alignment 1, vertical lines are drawn unshifted and horizontal lines move down
        // by half the pen.
        if(m_penalignment == 1){
            if(x1 == x2){
                m_canvas.drawLine(x1, y1, x2, y2, m_paint);
            }else{
                // calSlope works in canvas coordinates, where y grows downward, so a positive
                // slope means y increases with x.
                double slope = calSlope(x1, y1, x2, y2);
                float[] coords = new float[4];
                coords[0] = x1;
                coords[1] = y1;
                coords[2] = x2;
                coords[3] = y2;
                double dx, dy;
                float dd = penWidth / 2.0f;//偏移量
                // For sloped lines the vertical shift is 1 / sqrt(1 + k^2), not scaled by the pen,
                // and the horizontal shift is half the pen times that times |k|: with k = 1 and a
                // 4 px half pen, dy is about 0.71 and dx about 2.83.
                if (slope > 0) {
                    dy = 1 / Math.sqrt(1 + Math.pow(slope, 2));
                    dx = dd * dy * slope;
                    coords[0] -= dx;
                    coords[1] += dy;
                    coords[2] -= dx;
                    coords[3] += dy;
                } else if (slope < 0) {
                    dy = 1 / Math.sqrt(1 + Math.pow(slope, 2));
                    dx = dd * dy * Math.abs(slope);
                    coords[0] += dx;
                    coords[1] += dy;
                    coords[2] += dx;
                    coords[3] += dy;
                } else {
                    // Slope zero means a horizontal line, which moves straight down by half the
                    // pen width.
                    coords[1] += dd;
                    coords[3] += dd;
                }
                m_canvas.drawLine(coords[0], coords[1], coords[2], coords[3], m_paint);
            }
        }
        else if(m_penalignment == 0)
            m_canvas.drawLine(x1, y1, x2, y2, m_paint);

        return PrinterStatus.IsOK;
    }
    //endregion

    //region 虚线
    @Override
    public PrinterStatus drawDashLine(int mx1, int my1, int mx2, int my2, int ipenWidth, /*IN*/ int[] dashmodels, int usesize) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // dashmodels must not be null; an empty pattern or a non-positive usesize is rejected.
        if (dashmodels.length == 0 || usesize <= 0) {
            return PrinterStatus.ERR_PARAMS;
        }

        float penWidth = toPX(ipenWidth);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(penWidth);

        float lx, ly, rx, ry;
        // Endpoints are ordered so walking always goes toward larger x; when the x values are
        // equal the second point becomes the start.
        if (mx1 < mx2) {
            lx = toPX(mx1);
            ly = toPX(my1);
            rx = toPX(mx2);
            ry = toPX(my2);
        } else {
            lx = toPX(mx2);
            ly = toPX(my2);
            rx = toPX(mx1);
            ry = toPX(my1);
        }

        // Line length in pixels, used only to decide how many segments to make.
        double distance = Math.sqrt(Math.pow(lx - rx, 2) + Math.pow(ly - ry, 2));

        ArrayList<Float> lstSegment = new ArrayList<>();

        int dashIndex = 0;
        // Only the first min(length, usesize) pattern entries are cycled, in order, alternating
        // dash and gap.
        int segmentCount = dashmodels.length < usesize ? dashmodels.length : usesize;
        // Segments are added until their total reaches the length, so the last one can pass the
        // end point. A 100 px line with pattern 5, 3 at MM2PX 8 gives segments 40, 24 and 40, and
        // the final dash runs 4 px beyond the end.
        for (int step = 0; ((float) step) < distance; ) {
            step += toPX(dashmodels[dashIndex]);
            ++dashIndex;

            lstSegment.add(toPXF(dashmodels[dashIndex - 1]));

            if (dashIndex == segmentCount)
                dashIndex = 0;
        }

        // For a vertical line the slope is an infinity whose sign follows the y difference, and
        // the two infinity branches below step up or down to match.
        double k = calSlope(lx, ly, rx, ry);
        float[] f2pt = new float[4];
        f2pt[0] = lx;
        f2pt[1] = ly;
        f2pt[2] = 0;
        f2pt[3] = 0;
        double x1, x2;
        double y1, y2;
        boolean drawing = true;

        for (final float segLen : lstSegment) {

            final double segLenD = (double) segLen;
            // 计算下一个点的位置
            x1 = f2pt[0];
            y1 = f2pt[1];
            x2 = 0;
            y2 = 0;

            if (k == Double.NEGATIVE_INFINITY) {
                x2 = x1;
                y2 = y1 + segLenD;
            } else if (k == Double.POSITIVE_INFINITY) {
                x2 = x1;
                y2 = y1 - segLenD;
            } else if (k >= 0) {
                // Each step moves along the unit direction (1 / sqrt(1 + k^2), |k| / sqrt(1 +
                // k^2)) times the segment length, with y going up or down by the sign of k.
                x2 = x1 + Math.sqrt(1 / (1 + Math.pow(k, 2))) * segLenD;
                y2 = y1 + Math.sqrt(Math.pow(k, 2) / (1 + Math.pow(k, 2))) * segLenD;
            } else if (k < 0) {
                x2 = x1 + Math.sqrt(1 / (1 + Math.pow(k, 2))) * segLenD;
                y2 = y1 - Math.sqrt(Math.pow(k, 2) / (1 + Math.pow(k, 2))) * segLenD;
            }

            f2pt[2] = (float) x2;
            f2pt[3] = (float) y2;

            // Even-numbered segments are drawn and odd ones only move the point, so the pattern
            // always starts with a dash.
            if (drawing) {
                PrinterStatus rr = drawLine(f2pt[0], f2pt[1], f2pt[2], f2pt[3], penWidth);
                if (rr != PrinterStatus.IsOK) {
                    return rr;
                }
            }

            // The flag flips after every segment; the end of this segment is the start of the
            // next.
            drawing = !drawing ? true : false;

            f2pt[0] = f2pt[2];
            f2pt[1] = f2pt[3];
        }

        return PrinterStatus.IsOK;
    }

    /**
     * Returns rise over run between the two points; equal x values give an infinite result that
     * callers handle.
     */
    private static double calSlope(double x1, float y1, double x2, double y2) {
        return (y1 - y2) / (x1 - x2);
    }

    @Override
    public PrinterStatus drawDashLine(int x1, int y1, int x2, int y2, int penWidth, int t1, int t2) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // The two-value form is one dash of t1 followed by one gap of t2; the four-value form
        // repeats dash, gap, dash, gap.
        return drawDashLine(x1, y1, x2, y2, penWidth, (new int[]{t1, t2}), 2);
    }

    @Override
    public PrinterStatus drawDashLine(int x1, int y1, int x2, int y2, int penWidth, int t1, int t2, int t3, int t4) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        return drawDashLine(x1, y1, x2, y2, penWidth, (new int[]{t1, t2, t3, t4}), 4);
    }
    //endregion

    //region 画图
    @Override
    public PrinterStatus drawImage(String path, int x, int y, int w, int h) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // 0. 参数判断
        if (path == null || w < 0 || h < 0)
            return PrinterStatus.ERR_PARAMS;

        // 1. 读取文件
        try {
            // Sizes are in millimetres; a zero size later falls back to the bitmap's own
            // dimension.
            File file = new File(path);
            // A missing path or a directory gives ERR_BITMAP; the stream is closed after
            // drawBitmap returns.
            if (file.exists() && file.isFile()) {
                FileInputStream fis = new FileInputStream(file);
                PrinterStatus rr = drawBitmap(fis, x, y, w, h);
                fis.close();
                return rr;
            }
            return PrinterStatus.ERR_BITMAP;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return PrinterStatus.ERR_BITMAP;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Read errors and any other exception, including one thrown while cropping, are
            // reported as ERR_BTADAPTER.
            return PrinterStatus.ERR_BTADAPTER;
        } catch (Exception ex) {
            return PrinterStatus.ERR_BTADAPTER;
        }
    }

    @Override
    public PrinterStatus drawBitmap(Bitmap bmp, int x, int y, int labelwidth, int labelheight) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // Threshold 257 draws the image in its own colours.
        return drawBitmap(bmp, x, y, labelwidth, labelheight, 257);
    }

    @Override
    public PrinterStatus drawBitmap(Bitmap bmp, int x, int y, int labelwidth, int labelheight, int threshHold) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        // 0. 参数判断
        if (bmp == null || labelwidth < 0 || labelheight < 0) {
            return PrinterStatus.ERR_PARAMS;
        }
        // Threshold 257 keeps colours, 256 makes greyscale, and 0 to 255 is the black and white
        // cut-off.
        if (threshHold > 257 || threshHold < 0) {
            return PrinterStatus.ERR_PARAMS;
        }

        float pxw = toPX(labelwidth);
        float pxh = toPX(labelheight);
        if (pxw < 0.0f || pxh < 0.0f) {
            return PrinterStatus.ERR_PARAMS;
        }

        // 1. 按目标尺寸截取
        float toW = rotateW(pxw, pxh, m_angle);
        // Cropping uses the rotated box, so the crop matches the upright frame before drawbmpAt
        // turns it.
        float toH = rotateH(pxw, pxh, m_angle);
        if (toW < 0.0f || toH < 0.0f) {
            return PrinterStatus.ERR_PARAMS;
        }
        // A zero target dimension uses the source bitmap's own width or height.
        toW = toW <= 0.0f ? bmp.getWidth() : toW;
        toH = toH <= 0.0f ? bmp.getHeight() : toH;
        // The image is cropped from its top-left corner and not scaled. Bitmap.createBitmap throws
        // IllegalArgumentException when the crop exceeds the source, so a 30 by 20 mm box at MM2PX
        // 8 needs a source of at least 240 by 160 px.
        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, Math.round((float) Math.ceil(toW)), Math.round((float) Math.ceil(toH)));
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return PrinterStatus.ERR_BTADAPTER;
        }

        // 2. 原样绘制
        if (threshHold == 257) {
            drawbmpAt(bitmap, toPX(x), toPX(y), pxw, pxh, m_paint);
            return PrinterStatus.IsOK;
        }

        // 3. 灰度化绘制
        if (threshHold == 256) {
            // Saturation 0 draws a greyscale copy into a new bitmap and leaves the crop unchanged.
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(filter);

            Bitmap grayBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(grayBmp);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            drawbmpAt(grayBmp, toPX(x), toPX(y), pxw, pxh, m_paint);
            return PrinterStatus.IsOK;
        }

        // 4. 黑白绘制
        bitmap = bmpColorToWB(bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true), threshHold);
        // bmpColorToWB rewrites pixels in place, so an immutable crop is copied first; it only
        // returns null for an empty bitmap.
        if (bitmap == null) {
            return PrinterStatus.ERR_BTADAPTER;
        }
        drawbmpAt(bitmap, toPX(x), toPX(y), pxw, pxh, m_paint);
        return PrinterStatus.IsOK;
    }

    @Override
    public PrinterStatus drawBitmap(InputStream stream, int x, int y, int w, int h) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        if (stream == null)
            return PrinterStatus.ERR_PARAMS;

        // BitmapFactory.decodeStream returns null for undecodable data, which drawBitmap then
        // reports as ERR_PARAMS.
        return drawBitmap(BitmapFactory.decodeStream(stream), x, y, w, h);
    }

    @Override
    public PrinterStatus drawBitmap(InputStream stream, int x, int y, int w, int h, int threshHold) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        if (stream == null)
            return PrinterStatus.ERR_PARAMS;

        return drawBitmap(BitmapFactory.decodeStream(stream), x, y, w, h, threshHold);
    }

    @Override
    public PrinterStatus drawDrawable(Drawable drw, int x, int y, int w, int h) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        if (drw == null)
            return PrinterStatus.ERR_PARAMS;

        // The drawable must be a BitmapDrawable; any other subclass fails the cast with
        // ClassCastException.
        return drawBitmap(((BitmapDrawable) drw).getBitmap(), x, y, w, h);
    }

    @Override
    public PrinterStatus drawDrawable(Drawable drw, int x, int y, int w, int h, int threshHold) {
        PrinterStatus e = enterBuild();
        if (e != PrinterStatus.IsOK)
            return e;

        if (drw == null)
            return PrinterStatus.ERR_PARAMS;

        return drawBitmap(((BitmapDrawable) drw).getBitmap(), x, y, w, h, threshHold);
    }
    //endregion

    //region 辅助函数
    @Override
    public String getVersion() {
        // Returns an empty string when no driver is open.
        return (m_instance == null) ? "" : m_instance.QueryVersion();
    }

    private void drawbmpAt(Bitmap bmp, float x, float y, float w, float h, Paint paint) {
        // Places a bitmap with no reserved band, for all items except one-dimensional barcodes.
        drawbmpAt(bmp, x, y, 0.0f, w, h, paint);
    }

    /**
     * Rotates bmp by m_angle, aligns it plus a band of size df inside the w by h pixel box at x,
     * y, and draws it. It returns the band as x, y, width, height so draw1DBarcode can put text
     * there; a null bitmap just echoes the inputs.
     */
    private float[] drawbmpAt(Bitmap bmp, float x, float y, float df, float w, float h,
                              Paint paint) {
        float[] region = new float[4];
        if (bmp == null) {
            region[0] = x;
            region[1] = y;
            region[2] = w;
            region[3] = h;
            return region;
        }

        // Negative box sizes count as 0, so centring or end alignment then gives negative offsets
        // and the image extends left of or above x, y.
        w = (w > 0.0f) ? w : 0.0f;
        h = (h > 0.0f) ? h : 0.0f;
        float dx = 0.0f;
        float dy = (df > 0.0f) ? df : 0.0f;

        // At 90 and 270 the band moves to the horizontal axis because the content is turned; 270
        // is done as a rotation by -90.
        Bitmap rbmp = bmp;
        switch (m_angle) {
            case 90:
                dx = dy;
                dy = 0;
                rbmp = Utils.bmpRotate(bmp, 90);
                break;
            case 180:
                rbmp = Utils.bmpRotate(bmp, 180);
                break;
            case 270:
                dx = dy;
                dy = 0;
                rbmp = Utils.bmpRotate(bmp, -90);
                break;
            default:
                rbmp = Utils.bmpRotate(bmp, 0);
                break;
        }

        float dd = 0.0f;
        // The offset is 0 for start, half the free space for centre and all of it for end: a 320
        // px box with 200 px of content gives 60 or 120. Content larger than the box gives
        // negative offsets.
        float real_w = rbmp.getWidth() + dx;
        switch (m_horzalign) {
            case 0:
                dd = 0.0f;
                break;
            case 1:
                dd = (w - real_w) / 2;
                break;
            case 2:
                dd = w - real_w;
                break;
            default:
                break;
        }
        float real_x = x + dd;
        float real_h = rbmp.getHeight() + dy;

        // The same offset rule is applied vertically against the box height.
        dd = 0.0f;
        switch (m_vertalign) {
            case 0:
                dd = 0.0f;
                break;
            case 1:
                dd = (h - real_h) / 2;
                break;
            case 2:
                dd = h - real_h;
                break;
            default:
                break;
        }
        float real_y = y + dd;
        // The bitmap goes after the band: shifted right at 90 so the band is on the left, and
        // shifted down at 180 so the band is on top. At 270 it is drawn in place with the band to
        // its right, and at 0 the band lies below.
        switch (m_angle) {
            case 90:
                m_canvas.drawBitmap(rbmp, real_x + dx, real_y, paint);
                region[0] = real_x;
                region[1] = Math.min(real_y, y);
                region[2] = dx;
                // Region heights and widths across the band use the larger of the bitmap and the
                // box, so the text strip spans the whole item.
                region[3] = Math.max(rbmp.getHeight(), h);
                break;
            case 180:
                m_canvas.drawBitmap(rbmp, real_x, real_y + dy, paint);
                region[0] = Math.min(real_x, x);
                region[1] = real_y;
                region[2] = Math.max(rbmp.getWidth(), w);
                region[3] = dy;
                break;
            case 270:
                m_canvas.drawBitmap(rbmp, real_x, real_y, paint);
                region[0] = rbmp.getWidth() + real_x;
                region[1] = Math.min(real_y, y);
                region[2] = dx;
                region[3] = Math.max(rbmp.getHeight(), h);
                break;
            default:
                m_canvas.drawBitmap(rbmp, real_x, real_y, paint);
                region[0] = Math.min(real_x, x);
                region[1] = rbmp.getHeight() + real_y;
                region[2] = Math.max(rbmp.getWidth(), w);
                region[3] = dy;
                break;
        }
        return region;
    }

    private static Bitmap bmpColorToWB(Bitmap bmp, int threshold) {
        // Returns null only for a null or empty bitmap; otherwise it changes bmp itself, which
        // must be mutable.
        if (bmp == null || bmp.getHeight() <= 0 || bmp.getWidth() <= 0) {
            return null;
        }

        int h = bmp.getHeight();
        int w = bmp.getWidth();
        int i;
        int j;
        int pixel;
        double gray;

        for (i = 0; i < h; ++i) {
            for (j = 0; j < w; ++j) {
                pixel = bmp.getPixel(j, i);
                // Weighted luminance 0.3 R + 0.59 G + 0.11 B: pure red gives 76.5, which turns
                // black at threshold 128. Only values strictly above the threshold become white.
                gray = Color.red(pixel) * 0.3 + Color.green(pixel) * 0.59 + Color.blue(pixel) * 0.11;
                gray = (gray > threshold) ? 255.0 : 0.0;
                // Alpha is forced to 255, so a fully transparent pixel stored as 0 comes out
                // black.
                bmp.setPixel(j, i, Color.argb(255, (int) gray, (int) gray, (int) gray));
            }
        }
        return bmp;
    }

    private int toPX(float size) {
        // Rounds to the nearest whole pixel: 0.3 mm at MM2PX 12 is 3.6, which becomes 4.
        return Math.round(MM2PX * size);
    }

    private float toPXF(float size) {
        // Unrounded form, used by the line and dash methods.
        return MM2PX * size;
    }

    //endregion
    //endregion
}
