package com.brabevia.kmlib.kmapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.RenviVelInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.view.KMHandler;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.brabevia.kmlib.kmpresent.KMPrintPrepare;
import com.brabevia.kmlib.kmpresent.KMResult;
import com.brabevia.kmlib.renvivel.KMSimpleCallback;
import com.brabevia.kmlib.renvivelAsync.IKMPrinterAsync;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;

import java.io.InputStream;
import java.util.List;

@SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
public class KMAPI {
/**
 * IKMPrinterAsync提供了打印机连接及打印操作接口
 */
    protected final IKMPrinterAsync mPrinter;
    /**
     * IKMLabel Android位图标签接口，提供了标签绘制、打印接口
     */
    protected final IKMLabel matBitmap;

    private KMPrintHelper m_ph;
    public KMAPI(Context context) {
        this(context, (KMSimpleCallback) null);
    }

    public KMAPI(Context context, KMSimpleCallback callback) {
        this(context, null, callback);
    }

    public KMAPI(Context context, IKMPrinterAsync printerAsyn, KMSimpleCallback callback) {
        KMHandler.getMainHandler();
        m_ph = new KMPrintHelper(context instanceof Activity ? (Activity) context : null);
        if (printerAsyn == null) {
            // create IKMPrinterAsync interface instance
            printerAsyn = IKMPrinterAsync.Factory.getInstance();
        }
        mPrinter = printerAsyn;
        mPrinter.do_init(context, callback);
        // create IKMLabel interface instance
        matBitmap = IKMLabel.Factory.createInstance(printerAsyn);
    }

    @JavascriptInterface
    public String getAllPrinters() {
        return getAllPrinters("");
    }
    @JavascriptInterface
    public String getAllPrinters(String prefix){
       List<PrinterDevice> all = BluetoothUtils.getAllPrinters(prefix);
       if(all==null || all.isEmpty()){
           return "";
       }else{
           String str="";
           String sp=",";
           for(PrinterDevice pd:all){
               str=str+sp+pd.getName();
           }
           str=str.substring(sp.length());
           return str;
       }
    }


    public List<PrinterDevice> getAllPrinterDevicees(){
        return BluetoothUtils.getAllPrinters();
    }
    /**
     * use default printer parameters to connect printer
     *
     * @return whether the connect operation is successful
     */
    @JavascriptInterface
    public boolean openPrinter() {
        KMPrintPrepare m_ppp = new KMPrintPrepare(m_ph);

        PrinterDevice pdev = m_ppp.getDefaultPrinter(m_ph.km_printers);
        PrinterType ptype = pdev.getType();
        if (ptype == PrinterType.NOPRINTER || ptype == PrinterType.CANCEL) {
            return false;
        }
        return openPrinterByAddress(pdev);
    }


    @JavascriptInterface
    public boolean openPrinterSync(String printerName) {
        boolean b;
        if(TextUtils.isEmpty(printerName)){
            b= mPrinter.do_connectSync(BluetoothUtils.getFirstPrinter());
        }
        else{
            b= mPrinter.do_connectSync(printerName);
        }
        return b;
    }

    @JavascriptInterface
    public boolean openPrinter(String printerName) {
        boolean b;
        if(TextUtils.isEmpty(printerName)){
            b= mPrinter.do_connect(BluetoothUtils.getFirstPrinter());
        }
        else{
            b= mPrinter.do_connect(printerName);
        }
        return b;
    }
    /**
     * use custom printer parameters to connect printer synchronously
     *
     * @param pdev custom printer parameter
     * @return whether the connect operation is successful
     */
    public boolean openPrinterByAddressSync(PrinterDevice pdev) {
        return mPrinter.do_connectSync(pdev);
    }
    /**
     * use custom printer parameters to connect printer
     *
     * @param pdev custom printer parameter
     * @return whether the connect operation is successful
     */
    public boolean openPrinterByAddress(PrinterDevice pdev) {
        return mPrinter.do_connect(pdev);
    }

    /**
     * Set the DPI parameters according to the dpi of the connected printer
     */
    @JavascriptInterface
    public void setPrinterDpi() {
        RenviVelInfo pInfo=mPrinter.getPrinterInfo();
        if(pInfo==null) return;
        matBitmap.setDpi(pInfo.deviceDPI);
    }

    /**
     * set the printer DPI manually
     *
     * @param dpi printer DPI
     */
    @JavascriptInterface
    public void setDpi(int dpi) {
        matBitmap.setDpi(dpi);
    }

    /**
     * gets the DPI value of the printer
     */
    @JavascriptInterface
    public int getDpi(int dpi) {
        return matBitmap.getDpi();
    }

@JavascriptInterface
public boolean refreshPrinterParams() {
    return mPrinter.do_refresh();
}

    @JavascriptInterface
    public String getPrinterName() {
        RenviVelInfo pInfo=mPrinter.getPrinterInfo();
        if(pInfo==null) return "";
        return  pInfo.deviceName;
    }
    /**
     * get the current printer info
     *
     * @return the current printer info
     */
    public RenviVelInfo getPrinterInfo() {
        return mPrinter.getPrinterInfo();
    }

    /**
     * check whether the connection to the printer is successful
     *
     * @return whether the connection to the printer is successful
     */
    @JavascriptInterface
    public boolean isPrinterOpened() {
        return mPrinter.getPrinterConnStatus() == PrinterConnStatus.Connected;
    }

    /**
     * get the printer connection status
     *
     * @return printer connected status
     */
    public PrinterConnStatus getPrinterConnStatus() {
        return mPrinter.getPrinterConnStatus();
    }

    /**
     * cancel the current print operation
     */
    @JavascriptInterface
    public void cancel() {
        mPrinter.do_cancel();
    }

    /**
     * disconnect the printer
     */
    @JavascriptInterface
    public void closePrinter() {
        mPrinter.do_disconnect();
    }

    /**
     * reconnect the printer
     *
     * @return is reconnect successful
     */
    @JavascriptInterface
    public boolean reopenPrinter() {
        return mPrinter.do_reconnect();
    }

    @JavascriptInterface
    public boolean reopenPrinterSync() {
        return mPrinter.do_reconnectSync();
    }


    /**
     * quit the printer
     */
    @JavascriptInterface
    public void quit() {
        mPrinter.do_quit();
    }

    /**
     * print bitmap
     *
     * @param bitmap      label to be printed
     * @param printParam  print param, can be null
     * @return 操作是否成功
     */
    public boolean printBitmap(Bitmap bitmap, Bundle printParam) {
        return mPrinter.do_print(bitmap, printParam);
    }

    /**
     * print image draw by IKMLabel
     *
     * @param lpapi       IKMLabel interface instance
     * @param printParam  print param, can be null
     * @return 操作是否成功
     */
    public boolean printATBitmap(IKMLabel lpapi, Bundle printParam) {
        return mPrinter.do_print(lpapi, printParam);
    }
    /**
     * get got the required printer status before the timeout
     *
     * @param st      printer connected status
     * @param timeOut timeout, ms
     * @return success or not
     */
    public boolean waitPrinterConnStatus(PrinterConnStatus st, int timeOut) {
        return mPrinter.do_waitPrinterConnStatus(st, timeOut);
    }


    /**
     * 启动标签绘制任务
     *
     * @param labelWidth        标签宽度 mm
     * @param labelHeight       标签高度 mm
     * @param orientation       方向
     * @return 操作是否成功
     *

     * 标签绘制-先设置必要参数，然后startJob绘制内容，可以循环绘制内容，结束后调用endJob
     * 如果是startPage，然后内容，最后endPage，之后可以继续startPage，如需继续打印需要commitJob
     */
    @JavascriptInterface
    public boolean startJob(double labelWidth ,double labelHeight,int orientation) {
        matBitmap.setItemOrientation(orientation);
        matBitmap.setItemHorizontalAlignment(0);
        matBitmap.setItemVerticalAlignment(0);
        matBitmap.setItemPenAlignment(0);
        int dpi=matBitmap.getDpi();
        int labelGap=0;
        String jobName = null;
        return matBitmap.startJob(MM_2_01MM(labelWidth),MM_2_01MM(labelHeight), labelGap, orientation,1,jobName,dpi)==0;
    }

    /**
     * 打印模板XML
     *
     * @param   model xml格式的标签模板
     */
    public void printXML(String model){
        String ss="";
        String step="准备标签时：";
        try {
            KMPrintPrepare m_ppp = new  KMPrintPrepare(m_ph);
            KMResult rr;
            rr=m_ppp.prepareModels(model);  //this may fail
            if(KMResult.SUCCESS !=rr){
                ss="数据提交不成功："+ m_ph.m_reason;
                Clog.v(ss);
                KMToast.show(ss);
            }else{
                int mi,pi;
                for(mi=0;mi<m_ppp.m_models.size();mi++){
                    LabelModel mm=m_ppp.m_models.get(mi);
                    List<Bitmap> labelBmps;
                    labelBmps = mm.getLabelPrintBitmaps(false);
                    for(pi=0;pi<labelBmps.size(); pi++){  //labelBmps maybe length=0  therefor use for_loop
                        step="构造打印图时：";
                        Bitmap bitmap=labelBmps.get(pi);
                        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(newBitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                        canvas.drawBitmap(bitmap,0f, 0f, new Paint());
                        newBitmap = mm.rejustBitmap(newBitmap,mPrinter.getPrinterName());
                        boolean bp= printBitmap(newBitmap,m_ppp.getPrintParam(1, 0));
                        if(!bp){
                            ss="标签未打印，可能未连接打印机";
                            Clog.v(ss);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ss=e.getMessage();
            Clog.v(step+ss);
        }
    }

    /**
     * 中止标签绘制，取消当前已绘制的标签和下一次将要绘制的标签
     */
    @JavascriptInterface
    public void abortJob() {
        matBitmap.abortJob();
    }

    /**
     * 提交打印任务
     *
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean commitJob() {
        return commitJobWithParam(null);
    }

    /**
     * 提交打印任务
     *
     * @param printParam print param, can be null
     * @return 操作是否成功
     */
    public boolean commitJobWithParam(Bundle printParam) {
        matBitmap.endJob();
        return mPrinter.do_print(matBitmap, printParam);
    }

    /**
     * 开始一个标签
     *
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean startPage() {
        return matBitmap.startPage() == 0;
    }

    /**
     * 结束标签
     */
    @JavascriptInterface
    public void endPage() {
        matBitmap.endPage();
    }

    /**
     * 结束标签绘制任务
     */
    @JavascriptInterface
    public void endJob() {
        matBitmap.endJob();
    }

    /**
     * get all pages of the job
     *
     * @return all pages
     */
    public List<Bitmap> getJobPages() {
        return matBitmap.getJobPages();
    }
    /**
     * 获取item方向
     *
     * @return item方向
     */
    @JavascriptInterface
    public int getItemOrientation() {
        return matBitmap.getItemOrientation();
    }

    /**
     * 设置item方向
     *
     * @param x item orientation
     */
    @JavascriptInterface
    public void setItemOrientation(int x) {
        matBitmap.setItemOrientation(x);
    }

    /**
     * 获取item水平对齐方向
     *
     * @return x对齐
     */
    @JavascriptInterface
    public int getItemHorizontalAlignment() {
        return matBitmap.getItemHorizontalAlignment();
    }

    /**
     * 设置item水平对齐方向
     *
     * @param x item horizontal alignment
     */
    @JavascriptInterface
    public void setItemHorizontalAlignment(int x) {
        matBitmap.setItemHorizontalAlignment(x);
    }

    /**
     * 获取item垂直对齐方向
     *
     * @return y 对齐
     */
    @JavascriptInterface
    public int getItemVerticalAlignment() {
        return matBitmap.getItemVerticalAlignment();
    }

    /**
     * 设置item垂直对齐方向
     *
     * @param y item vertical alignment
     */
    @JavascriptInterface
    public void setItemVerticalAlignment(int y) {
        matBitmap.setItemVerticalAlignment(y);
    }

    /**
     * 获取item画笔对齐方向
     *
     * @return 画笔对齐方向
     */
    @JavascriptInterface
    public int getItemPenAlignment() {
        return matBitmap.getItemPenAlignment();
    }

    /**
     * 设置item画笔对齐方向
     *
     * @param p pen alignment
     */
    @JavascriptInterface
    public void setItemPenAlignment(int p) {
        matBitmap.setItemPenAlignment(p);
    }

    /**
     * 绘制文本
     *
     * @param txt  文本内容
     * @param x    item左上角x坐标 mm
     * @param y    item左上角y坐标 mm
     * @param w    item宽度 mm
     * @param h    item高度 mm
     * @param fontSize  字体大小 mm
     * @param fontStyle fontStyle 字体样式
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawText(String txt, double x, double y, double w, double h, double fontSize, int fontStyle) {
        return matBitmap.drawText(txt, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(fontSize), fontStyle)==0;
    }

    /**
     * 绘制富文本
     *
     * @param txt 文本内容
     * @param x 左上角的x坐标,mm
     * @param y 左上角的y坐标,mm
     * @param w item宽度,mm
     * @param h item高度,mm
     * @param fontSize 字体大小,mm
     * @param fontStyle 字体样式
     * @return 操作是否成功
     */

    @JavascriptInterface
    public boolean drawRichText(String txt, double x, double y, double w, double h, double fontSize, int fontStyle) {
        return matBitmap.drawRichText(txt, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(fontSize), fontStyle)==0;

    }


    /**
     * 绘制一维码
     *
     * @param txt           条码内容
     * @param barcodeType   条码类型，见 BarcodeType
     * @param x             左上角的x坐标,mm
     * @param y             左上角的y坐标,mm
     * @param w             item宽度,mm
     * @param h             barcode height, mm
     * @param txtH               条码文字高度,mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean draw1DBarcode(String txt, int barcodeType, double x, double y, double w, double h, double txtH) {
        return matBitmap.draw1DBarcode(txt, barcodeType, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(txtH))==0;
    }


    /**
     * draw qr code
     *
     * @param txt content text
     * @param x        the x coordinates of the upper left corner,mm
     * @param y        the y coordinates of the upper left corner,mm
     * @param w        qr code width,mm
     * @return whether the operation is successful
     */
    @JavascriptInterface
    public boolean draw2DQRCode(String txt, double x, double y, double w) {
        return matBitmap.draw2DQRCode(txt, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w),MM_2_01MM(w))==0;
    }

    /**
     * 绘制PDF417码
     *
     * @param txt           内容文本
     * @param x            左上角的x坐标,mm
     * @param y           左上角的y坐标,mm
     * @param w           二维码宽度,mm
     * @param h           二维码高度,mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean draw2DPdf417(String txt, double x, double y, double w, double h) {
        return matBitmap.draw2DPdf417(txt, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h))==0;
    }

    /**
     * 绘制矩形
     *
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            item width, mm
     * @param h            item height, mm
     * @param borderWidth  border width, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawRectangle(double x, double y, double w, double h, double borderWidth) {
        return matBitmap.drawRectangle(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(borderWidth))==0;
    }

    /**
     * 填充矩形
     *
     * @param x 左上角的x坐标, mm
     * @param y 左上角的y坐标, mm
     * @param w item width, mm
     * @param h item height, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean fillRectangle(double x, double y, double w, double h) {
        return matBitmap.drawFillRectangle(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h))==0;
    }

    /**
     * 绘制圆角矩形
     *
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            矩形宽度, mm
     * @param h            矩形高度, mm
     * @param rx      圆角弧线 x 方向直径, mm
     * @param ry      圆角弧线 y 方向直径, mm
     * @param borderWidth  border width, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawRoundRectangle(double x, double y, double w, double h, double rx, double ry, double borderWidth) {
       return matBitmap.drawRoundRectangle(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(rx), MM_2_01MM(ry), MM_2_01MM(borderWidth))==0;
    }

    /**
     * 填充圆角矩形
     *
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            矩形宽度, mm
     * @param h            矩形高度, mm
     * @param rx      圆角弧线 x 方向直径, mm
     * @param ry      圆角弧线 y 方向直径, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean fillRoundRectangle(double x, double y, double w, double h, double rx, double ry) {
        return matBitmap.drawFillRoundRectangle(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(rx), MM_2_01MM(ry))==0;
    }

    /**
     * 绘制椭圆
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            矩形宽度, mm
     * @param h            矩形高度, mm
     * @param borderWidth  边线宽度, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawEllipse(double x, double y, double w, double h, double borderWidth) {
        return matBitmap.drawEllipse(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), MM_2_01MM(borderWidth))==0;
    }

    /**
     * 填充椭圆
     *
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            矩形宽度, mm
     * @param h            矩形高度, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean fillEllipse(double x, double y, double w, double h) {
        return matBitmap.drawFillEllipse(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h))==0;
    }

    /**
     * 绘制圆形
     * @param x            圆心的x坐标, mm
     * @param y            圆心的y坐标, mm
     * @param radius            半径, mm
     * @param borderWidth  边线宽度, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawCircle(double x, double y, double radius, double borderWidth) {
        return matBitmap.drawEllipse(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(2 * radius), MM_2_01MM(borderWidth))==0;
    }

    /**
     * 填充圆形
     *
     * @param x            圆心的x坐标, mm
     * @param y            圆心的y坐标, mm
     * @param radius            半径, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean fillCircle(double x, double y, double radius) {
        return matBitmap.drawFillEllipse(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(2 * radius))==0;
    }

    /**
     * 绘制线条
     * @param x1 起点的x坐标, mm
     * @param y1 起点的y坐标, mm
     * @param x2 终点的x坐标, mm
     * @param y2 终点的y坐标, mm
     * @param borderWidth  边线宽度, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawLine(double x1, double y1, double x2, double y2, double borderWidth) {
        return matBitmap.drawLine(MM_2_01MM(x1), MM_2_01MM(y1), MM_2_01MM(x2), MM_2_01MM(y2), MM_2_01MM((borderWidth)))==0;
    }

    /**
     * 绘制虚线
     * @param x1          起点的x坐标, mm
     * @param y1          起点的y坐标, mm
     * @param x2          终点的x坐标, mm
     * @param y2          终点的y坐标, mm
     * @param borderWidth 边线宽度, mm
     * @param dashLen     虚线线段长度数组, mm
     * @param dc          虚线线段个数
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawDashLine(double x1, double y1, double x2, double y2, double borderWidth, double[] dashLen, int dc) {
        if(dashLen==null)return false;
        int[] iDashLen = new int[dashLen.length];
        for(int i=0; i<iDashLen.length; i++) {
            iDashLen[i] = MM_2_01MM(dashLen[i]);
        }
        return matBitmap.drawDashLine(MM_2_01MM(x1), MM_2_01MM(y1), MM_2_01MM(x2), MM_2_01MM(y2), MM_2_01MM(borderWidth), iDashLen,dc)==0;
    }

    /**
     * 绘制虚线
     * @param x1          起点的x坐标, mm
     * @param y1          起点的y坐标, mm
     * @param x2          终点的x坐标, mm
     * @param y2          终点的y坐标, mm
     * @param borderWidth 边线宽度, mm
     * @param dashLen1    虚线线段长度1, mm
     * @param dashLen2    虚线线段长度2, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawDashLine2(double x1, double y1, double x2, double y2, double borderWidth, double dashLen1, double dashLen2) {
        return matBitmap.drawDashLine(MM_2_01MM(x1), MM_2_01MM(y1), MM_2_01MM(x2), MM_2_01MM(y2), MM_2_01MM(borderWidth), MM_2_01MM(dashLen1), MM_2_01MM(dashLen2))==0;
    }

    /**
     * 绘制虚线
     * @param x1          起点的x坐标, mm
     * @param y1          起点的y坐标, mm
     * @param x2          终点的x坐标, mm
     * @param y2          终点的y坐标, mm
     * @param borderWidth 边线宽度, mm
     * @param dashLen1    虚线线段长度1, mm
     * @param dashLen2    虚线线段长度2, mm
     * @param dashLen3    虚线线段长度3, mm
     * @param dashLen4    虚线线段长度4, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawDashLine4(double x1, double y1, double x2, double y2, double borderWidth, double dashLen1, double dashLen2, double dashLen3, double dashLen4) {
        return matBitmap.drawDashLine(MM_2_01MM(x1), MM_2_01MM(y1), MM_2_01MM(x2), MM_2_01MM(y2), MM_2_01MM(borderWidth), MM_2_01MM(dashLen1), MM_2_01MM(dashLen2),MM_2_01MM(dashLen3),MM_2_01MM(dashLen4))==0;
    }




    /**
     * 绘制图片 (图片以路径传输)
     *
     * @param imgURI      图片文件名
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            图片宽度, mm
     * @param h            图片高度, mm
     * @param threshold         取点化阀值 0-255
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawImageWithThreshold(String imgURI, double x, double y, double w, double h,int threshold) {
        return matBitmap.drawImage(imgURI, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), threshold)==0;
    }

    /**
     * 绘制图片
     *
     * @param imgURI      图片文件名
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            图片宽度, mm
     * @param h            图片高度, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawImage(String imgURI, double x, double y, double w, double h) {
        return matBitmap.drawImage(imgURI, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h))==0;
    }

    /**
     * 按原尺寸绘制图片
     * @param imgURI      图片文件名
     * @param x            图片在标签上的x坐标, mm
     * @param y            图片在标签上的y坐标, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawImageWithActualSize(String imgURI, double x, double y) {
        return matBitmap.drawImage(imgURI, MM_2_01MM(x), MM_2_01MM(y))==0;
    }

    /**
     *
     * @param bitmap          绘制到标签上的对象
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            图片宽度, mm
     * @param h            图片高度, mm
     * @param threshold            像素渲染时的阀值 0-255
     * @return 操作是否成功
     */
    public boolean drawBitmapWithThreshold(Bitmap bitmap, double x, double y, double w, double h,int threshold) {
        return matBitmap.drawBitmap(bitmap, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h),threshold)==0;
    }

    /**
     *
     * @param bitmap          绘制到标签上的对象
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @param w            图片宽度, mm
     * @param h            图片高度, mm
     * @return 操作是否成功
     */
    public boolean drawBitmap(Bitmap bitmap, double x, double y, double w, double h) {
        return matBitmap.drawBitmap(bitmap, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h))==0;
    }

    /**
     *
     * @param bitmap          绘制到标签上的对象
     * @param x            左上角的x坐标, mm
     * @param y            左上角的y坐标, mm
     * @return 操作是否成功
     */
    public  boolean  drawBitmapWithActualSize(Bitmap bitmap, double x, double y){
        return matBitmap.drawBitmap(bitmap, MM_2_01MM(x), MM_2_01MM(y))==0;
    }

    /**
     * 使用InputStream(图片的内存数据) 传输
     *
     * @param input                绘制图片数据
     * @param x                左上角的x坐标, mm
     * @param y                左上角的y坐标, mm
     * @param w                图片宽度, mm
     * @param h                图片高度, mm
     * @param threshold            取点化阀值 0-255
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithThreshold(InputStream input, double x, double y, double w, double h,int threshold) {
        return matBitmap.drawBitmap(input, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h), threshold)==0;
    }

    /**
     * 使用InputStream(图片的内存数据) 传输
     *
     * @param input                绘制图片数据
     * @param x                左上角的x坐标, mm
     * @param y                左上角的y坐标, mm
     * @param w                图片宽度, mm
     * @param h                图片高度, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawBitmapStream(InputStream input, double x, double y, double w, double h) {
        return matBitmap.drawBitmap(input, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(w), MM_2_01MM(h)) == 0;
    }

    /**
     * 使用inputStream(图片的内存数据) 传输
     * @param input      绘制图片数据
     * @param x    图片在标签上的x坐标, mm
     * @param y    图片在标签上的y坐标, mm
     * @return 操作是否成功
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithActualSize(InputStream input, double x, double y) {
        return matBitmap.drawBitmap(input, MM_2_01MM(x), MM_2_01MM(y))==0;
    }

    public interface ItemAlignment extends IKMLabel.ItemAlignment {
    }

    public interface PenAlignment extends IKMLabel.PenAlignment {
    }

    public static class Factory {
        /**
         * 创建KMAPI对象
         *
         * @return KMAPI创建实例
         */
        public static KMAPI createInstance() {
            return createInstance((KMSimpleCallback) null);
        }

        /**
         * 创建KMAPI对象
         *
         * @param callback 消息回调接口
         * @return KMAPI创建实例
         */
        public static KMAPI createInstance(KMSimpleCallback callback) {
            return new KMAPI(null, callback);
        }

        public static KMAPI createInstance(Context context, KMSimpleCallback callback) {
            KMAPI lpapi = new KMAPI(context, callback);
            return lpapi;
        }

        /**
         * 创建KMAPI对象
         *
         * @param web WebView对象
         * @return KMAPI创建实例
         */
        public static KMAPI createInstance(WebView web) {
            return createInstance(web, (KMSimpleCallback) null);
        }

        /**
         * 创建KMAPI对象
         *
         * @param web      WebView对象
         * @param callback 回调接口
         * @return KMAPI创建实例
         */
        public static KMAPI createInstance(WebView web, KMSimpleCallback callback) {
            return createInstance(web, "EmjAPI", callback);
        }

        /**
         * 创建KMAPI对象
         *
         * @param web      WebView对象
         * @param name     js访问标识符
         * @param callback 回调接口
         * @return KMAPI创建实例
         */
        @SuppressLint("SetJavaScriptEnabled")
        public static KMAPI createInstance(WebView web, String name, KMSimpleCallback callback) {
            KMAPI lpapi = new KMAPI(null, callback);
            if (web != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 17) {
                        WebSettings ws = web.getSettings();
                        ws.setJavaScriptEnabled(true);
                        web.addJavascriptInterface(lpapi, name);
                    } else if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17) {
                        web.removeJavascriptInterface("searchBoxJavaBridge_");
                        web.removeJavascriptInterface("accessibility");
                        web.removeJavascriptInterface("accessibilityTraversal");
                    }
                } catch (Exception ignored) {
                }
            }
            return lpapi;
        }
    }

    public static class BarcodeType extends IKMLabel.BarcodeType1D {
    }

    public interface FontStyle extends IKMLabel.FontStyle {
    }

    // converts mm to units of 0.01 mm
    private  static int MM_2_01MM(double mm){
        return (int)(mm*100);
    }

}
