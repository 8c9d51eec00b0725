package com.prilania.lpapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.prilania.bluetooth.BluetoothUtils;
import com.prilania.printer.IKMPrinter;
import com.prilania.printer.IKMPrinter2;
import com.prilania.printer.PrinterAddress;
import com.syrovia.bluetooth.BluetoothUtils2;
import com.brabevia.kmlib.kmcommon.view.KMHandler;
import com.sdk.PrinterInstance;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Android平台上可通过JSInterface接入，用于对接LPAPI.js。当然也可按配置和参数要求直接调用。
 *
 */
public class LPAPI {

    protected final IKMPrinter mPrinter;
    protected final IAtBitmap matBitmap;

    // 毫米转换为0.01毫米单位
    private static int MM_2_01MM(double v) {
        return (int) (v * 100);
    }

    /**
     * 打印回调。
     * <p>用于操作打印机时用户获知状态的变更。</p>
     */
    public interface Callback extends IKMPrinter2.IKMPrinterCallback2 {
    }

    /**
     * 画笔对齐方式
     */
    public interface PenAlignment extends IAtBitmap.PenAlignment {
    }

    /**
     * Item对齐方式
     */
    public interface ItemAlignment extends IAtBitmap.ItemAlignment {
    }

    /**
     * 打印字体样式
     */
    public interface FontStyle extends IAtBitmap.FontStyle {
    }

    /**
     * 一维码类型定义
     */
    public static class BarcodeType extends IAtBitmap.BarcodeType1D {
    }

    /**
     * 用于创建LPAPI对象。
     */
    public static class Factory {
        /**
         * 创建LPAPI对象实例。
         *
         * @return 创建的实例。
         */
        public static LPAPI createInstance() {
            return createInstance((Callback) null);
        }

        /**
         * 创建LPAPI对象实例。
         *
         * @param callback 回调对象。
         * @return 创建的实例。
         */
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }

        /**
         * 创建LPAPI对象实例，并添加到目标WebView中。
         *
         * @param webview 目标WebView
         * @return 创建的实例。
         */
        public static LPAPI createInstance(WebView webview) {
            return createInstance(webview, null);
        }

        /**
         * 创建LPAPI对象实例，并添加到目标WebView中。
         *
         * @param webview  目标WebView
         * @param callback 回调对象。
         * @return 创建的实例。
         */
        public static LPAPI createInstance(WebView webview, Callback callback) {
            return createInstance(webview, "DzLPAPI", callback);
        }

        /**
         * 创建LPAPI对象实例，并添加到目标WebView中。
         *
         * @param webview         目标WebView
         * @param interfaceObject 接入的对象名。
         * @param callback        回调对象。
         * @return 创建的实例。
         */
        @SuppressLint("SetJavaScriptEnabled")
        public static LPAPI createInstance(WebView webview, String interfaceObject, Callback callback) {
            LPAPI instance = new LPAPI(callback);

            try {
                webview.getSettings().setJavaScriptEnabled(true);
            } catch (Exception e) {
            }
            webview.addJavascriptInterface(instance, interfaceObject);
            return instance;
        }
    }

    /**
     * 构造函数。
     */
    public LPAPI() {
        this(null);
    }

    /**
     * 构造函数。
     */
    public LPAPI(Callback callback) {
        this(null, callback);
    }

    /**
     * 构造函数。
     */
    public LPAPI(IKMPrinter printer, Callback callback) {
        KMHandler.getMainHandler();

        // 初始化printer
        this.mPrinter = printer != null ? printer : IKMPrinter.Factory.getInstance();
        // 初始化matBitmap
        this.matBitmap = IAtBitmap.Factory.createInstance(this.mPrinter);

        // 初始化打印引擎
        this.mPrinter.do_init(null, callback);
    }

    /**
     * 返回所有可用打印机的名称。
     *
     * @return 所有打印机名称，以“,”分隔。
     */
    @JavascriptInterface
    public String getAllPrinters() {
        List<PrinterAddress> ps = IKMPrinter.Factory.getAllPrinters();
        if (ps != null && !ps.isEmpty()) {
            String sep = ",";
            String ret = "";
            for (PrinterAddress item : ps) {
                ret += sep + item.shownName;
            }
            return ret.substring(sep.length());
        } else {
            return "";
        }
    }

    /**
     * 返回名称符合过滤条件的可用打印机名称，以“,”分隔（过滤条件见 BluetoothUtils2.findPrinters）。
     */
    public String getAllPrinters(String filter) {
        return TextUtils.join(",", namesOf(BluetoothUtils2.findPrinters(filter)));
    }

    /**
     * 返回名称符合过滤条件的第一个打印机名称，没有时返回null。
     */
    public String getFirstPrinter(String filter) {
        List<String> names = namesOf(BluetoothUtils2.findPrinters(filter));
        return names.isEmpty() ? null : names.get(0);
    }

    private static List<String> namesOf(List<PrinterAddress> printers) {
        List<String> names = new ArrayList<String>();
        for (PrinterAddress item : printers) names.add(item.shownName);
        return names;
    }

    /**
     * 返回所有可用打印机地址列表。
     *
     * @return 所有打印机地址列表。
     */
    public List<PrinterAddress> getAllPrinterAddresses() {
        return IKMPrinter.Factory.getAllPrinters();
    }

    /**
     * 获取第一个打印机的地址。
     *
     * @return 第一个打印机的地址。
     */
    public PrinterAddress getFirstPrinter() {
        return IKMPrinter.Factory.getFirstPrinter();
    }

    /**
     * 打开打印机。不等待结果。
     *
     * @param name 打印机名称。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean openPrinter(String name) {
        if (TextUtils.isEmpty(name) || name.startsWith("T10")) {
            return TextUtils.isEmpty(name) ? this.mPrinter.do_connect(IKMPrinter.Factory.getFirstPrinter()) : this.mPrinter.do_connect(name);
        } else {
            PrinterAddress address = BluetoothUtils.getPrinterByName(name);
            String mac = address.macAddress;
            BluetoothDevice mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            PrinterInstance.getPrinterInstance(mDevice, null, 0, null);
            return PrinterInstance.mPrinter.openConnection();
        }
    }

    /**
     * 打开打印机。不等待结果。
     *
     * @param address 打印机地址。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean openPrinterByAddress(PrinterAddress address) {
        String name = address.shownName;
        return this.mPrinter.do_connect(address);
    }

    /**
     * 打开打印机。等待结果。
     *
     * @param name 打印机名称。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean openPrinterSync(String name) {
        return TextUtils.isEmpty(name) ? this.mPrinter.do_connectSync(IKMPrinter.Factory.getFirstPrinter()) : this.mPrinter.do_connectSync(name);
    }

    /**
     * 打开打印机。等待结果。
     *
     * @param address 打印机地址。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean openPrinterByAddressSync(PrinterAddress address) {
        return this.mPrinter.do_connectSync(address);
    }

    /**
     * 刷新打印机参数。会刷新打印机部分静态参数，打印机状态会变更为空闲状态。
     * <p>通常情况下不需要执行本函数，只需要在经过Open要求之后才执行。</p>
     *
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean refreshPrinterParams() {
        return this.mPrinter.do_refresh();
    }

    /**
     * 返回打印机的名称。
     *
     * @return 打印机名称。
     */
    @JavascriptInterface
    public String getPrinterName() {
        IKMPrinter.PrinterInfo pInfo = this.mPrinter.getPrinterInfo();
        return pInfo == null ? "" : pInfo.deviceName;
    }

    /**
     * 获取打印机信息。
     *
     * @return 打印机信息实例。若打印机信息不存在则返回null。
     */
    public IKMPrinter.PrinterInfo getPrinterInfo() {
        return this.mPrinter.getPrinterInfo();
    }

    /**
     * 获取打印机状态信息。
     *
     * @return 打印机状态。
     */
    public IKMPrinter.PrinterState getPrinterState() {
        return this.mPrinter.getPrinterState();
    }

    /**
     * 返回打印机是否已连接。
     *
     * @return 如果打印机正常则返回True。否则返回False。
     */
    @JavascriptInterface
    public boolean isPrinterOpened() {
        return this.mPrinter.getPrinterState() == IKMPrinter.PrinterState.Connected;
    }

    /**
     * 取消所有打印，清空打印缓存。
     */
    @JavascriptInterface
    public void cancel() {
        this.mPrinter.do_cancel();
    }

    /**
     * 关闭打印机。
     */
    @JavascriptInterface
    public void closePrinter() {
        this.mPrinter.do_disconnect();
    }

    /**
     * 打开上一时间所连接的打印机。
     *
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean reopenPrinter() {
        return this.mPrinter.do_reconnect();
    }

    /**
     * 打开上一时间所连接的打印机。等待结果。
     *
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean reopenPrinterSync() {
        return this.mPrinter.do_reconnectSync();
    }

    /**
     * 释放引擎，会断开连接，并清楚所有所以打印请求。
     */
    @JavascriptInterface
    public void quit() {
        this.mPrinter.do_quit();
    }

    /**
     * 直接打印所提供的Bitmap对象。
     *
     * @param bitmap     需要打印的bitmap。
     * @param printParam 附加打印参数。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean printBitmap(Bitmap bitmap, Bundle printParam) {
        return this.mPrinter.do_print(bitmap, printParam);
    }

    /**
     * 直接打印所提供的IAtBitmap对象。
     *
     * @param lpapi      IAtBitmap对象。
     * @param printParam 附加打印参数。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean printATBitmap(IAtBitmap lpapi, Bundle printParam) {
        return this.mPrinter.do_print(lpapi, printParam);
    }

    /**
     * 等待打印机至指定状态，支持超时。
     *
     * @param which 指定状态
     * @param ms    超时等待时间。单位为毫秒。
     * @return 等待成功则返回True，否则返回False。
     */
    public boolean waitPrinterState(IKMPrinter.PrinterState which, int ms) {
        return this.mPrinter.do_waitPrinterState(which, ms);
    }

    /**
     * 启动打印任务。
     *
     * @param width       打印至页面的宽度，单位为毫米。
     * @param height      打印至页面的高度，单位为毫米。
     * @param orientation 打印页面方向，参照打印方向参数定义，通常为0。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean startJob(double width, double height, int orientation) {
        this.matBitmap.setItemOrientation(0);
        this.matBitmap.setItemHorizontalAlignment(ItemAlignment.LEFT);
        this.matBitmap.setItemVerticalAlignment(ItemAlignment.TOP);
        this.matBitmap.setItemPenAlignment(PenAlignment.CENTER);

        return this.matBitmap.startJob(
                MM_2_01MM(width),
                MM_2_01MM(height),
                0,
                orientation,
                IAtBitmap.LabelScaleUnit.MM01,
                null,
                203) == 0;
    }

    /**
     * 丢弃当前的打印任务，不追加该打印任务。
     */
    @JavascriptInterface
    public void abortJob() {
        this.matBitmap.abortJob();
    }

    /**
     * 提交打印任务至引擎中进行打印。将依据{@link #startJob(double, double, int)}的参数进行打印。
     *
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean commitJob() {
        return commitJobWithParam(null);
    }

    /**
     * 提交打印任务至引擎中进行打印。将依据{@link #startJob(double, double, int)}的参数进行打印。
     *
     * @param printParam 打印参数。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean commitJobWithParam(Bundle printParam) {
        this.matBitmap.endJob();
        return this.mPrinter.do_print(this.matBitmap, printParam);
    }

    /**
     * 准备记录Bitmap至打印任务对象，在endJob前可存在多个Page。
     *
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean startPage() {
        return this.matBitmap.startPage() == 0;
    }

    /**
     * 结束打印Page，用于记录Bitmap至打印任务对象。
     */
    @JavascriptInterface
    public void endPage() {
        this.matBitmap.endPage();
    }

    /**
     * 结束打印Job，用于记录Bitmap至打印任务对象。在endPage与endJob之间可执行draw函数。
     */
    @JavascriptInterface
    public void endJob() {
        this.matBitmap.endJob();
    }

    /**
     * 获取打印任务中合并打印的所有页面。
     *
     * @return 合并打印的所有页面集合。
     */
    public List<Bitmap> getJobPages() {
        return this.matBitmap.getJobPages();
    }

    /**
     * 设置打印页面的背景色（如0透明、-1白色），从下一页起有效。
     */
    public void setBackground(int color) {
        this.matBitmap.setBackground(color);
    }

    /**
     * 设置二维码绘制参数："CHARACTER_SET"（如"UTF-8"）、"ERROR_CORRECTION"（0~3，即L/M/Q/H）。
     */
    public void setDrawParam(String name, Object value) {
        this.matBitmap.setDrawParam(name, value);
    }

    /**
     * 获取Item旋转方向设置。
     *
     * @return 旋转方向设置。any of the {@link ItemAlignment}.
     */
    @JavascriptInterface
    public int getItemOrientation() {
        return this.matBitmap.getItemOrientation();
    }

    /**
     * 设置Item旋转方向。在drawText、draw2DQRCode、draw1DBarcode、draw2DPdf417有效。
     *
     * @param value 旋转方向设置。any of the {@link ItemAlignment}.
     */
    @JavascriptInterface
    public void setItemOrientation(int value) {
        this.matBitmap.setItemOrientation(value);
    }

    /**
     * 获取Item水平放置方式。
     *
     * @return 水平放置方式。any of the {@link ItemAlignment}.
     */
    @JavascriptInterface
    public int getItemHorizontalAlignment() {
        return this.matBitmap.getItemHorizontalAlignment();
    }

    /**
     * 设置Item水平放置方式。在drawText、draw2DQRCode、draw1DBarcode、draw2DPdf417有效。
     *
     * @param value 水平放置方式。any of the {@link ItemAlignment}.
     */
    @JavascriptInterface
    public void setItemHorizontalAlignment(int value) {
        this.matBitmap.setItemHorizontalAlignment(value);
    }

    /**
     * 获取Item数直放置方式。
     *
     * @return 数直放置方式。any of the {@link ItemAlignment}.
     */
    @JavascriptInterface
    public int getItemVerticalAlignment() {
        return this.matBitmap.getItemVerticalAlignment();
    }

    /**
     * 设置Item数直放置方式。在drawText、draw2DQRCode、draw1DBarcode、draw2DPdf417有效。
     *
     * @param value 数直放置方式。any of the {@link ItemAlignment}.
     */
    @JavascriptInterface
    public void setItemVerticalAlignment(int value) {
        this.matBitmap.setItemVerticalAlignment(value);
    }

    /**
     * 获得画笔对齐方式。该设置会影响drawRect等函数画笔的粗细。
     *
     * @return 画笔对齐方式。any of the {@link PenAlignment}.
     */
    @JavascriptInterface
    public int getItemPenAlignment() {
        return this.matBitmap.getItemPenAlignment();
    }

    /**
     * 设置画笔对齐方式。该设置会影响drawRect等函数画笔的粗细。
     *
     * @param value 画笔对齐方式。any of the {@link PenAlignment}.
     */
    @JavascriptInterface
    public void setItemPenAlignment(int value) {
        this.matBitmap.setItemPenAlignment(value);
    }

    /**
     * 绘制文本。将基于Draw函数的Item属性设置进行绘制，若未设置Draw函数则遵循Item值进行绘制。
     *
     * @param data          绘制文本。
     * @param x             起始点X坐标。
     * @param y             起始点Y坐标。
     * @param width         绘制宽度。
     * @param height        绘制高度。
     * @param fontHeight    字体高度（毫米）。
     * @param fontStyleFlag 字体风格标志。{@link FontStyle}
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawText(String data, double x, double y, double width, double height, double fontHeight, int fontStyleFlag) {
        return this.matBitmap.drawText(data,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(width),
                MM_2_01MM(height),
                MM_2_01MM(fontHeight),
                fontStyleFlag) == 0;
    }

    /**
     * 绘制支持HTML的加粗和换行标签的丰富文本。将基于Draw函数的Item属性设置进行绘制，若未设置Draw函数则遵循Item设置进行绘制。
     *
     * @param data          绘制文本。
     * @param x             起始点X坐标。
     * @param y             起始点Y坐标。
     * @param width         预绘制宽度。
     * @param height        预绘制高度
     * @param fontHeight    字体高度（毫米）。
     * @param fontStyleFlag 字体风格标志。{@link FontStyle}
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawRichText(String data, double x, double y, double width, double height, double fontHeight, int fontStyleFlag) {
        return this.matBitmap.drawRichText(data,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(width),
                MM_2_01MM(height),
                MM_2_01MM(fontHeight),
                fontStyleFlag) == 0;
    }

    /**
     * 绘制一维条形码。将按给定参数在指定坐标处以指定大小绘制条码。
     *
     * @param content    条码内容。
     * @param CodeType   条码类型。{@link BarcodeType}
     * @param x          绘制起始X坐标。
     * @param y          绘制起始Y坐标。
     * @param Width      绘制宽度。
     * @param Height     绘制高度。
     * @param ContentLen 字体高度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean draw1DBarcode(String content, int CodeType, double x, double y, double Width, double Height, double ContentLen) {
        return this.matBitmap.draw1DBarcode(content, CodeType,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                MM_2_01MM(ContentLen)) == 0;
    }

    /**
     * 绘制二维QrCode码。
     *
     * @param content 二维码内容。
     * @param x       绘制起始X坐标。
     * @param y       绘制起始Y坐标。
     * @param width   绘制宽度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean draw2DQRCode(String content, double x, double y, double width) {
        return this.matBitmap.draw2DQRCode(content, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(width), MM_2_01MM(width)) == 0;
    }

    /**
     * 绘制二维PDF417码。
     *
     * @param content 二维码内容。
     * @param x       绘制起始X坐标。
     * @param y       绘制起始Y坐标。
     * @param width   绘制宽度（毫米）。
     * @param height  绘制高度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean draw2DPdf417(String content, double x, double y, double width, double height) {
        return this.matBitmap.draw2DPdf417(content, MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(width), MM_2_01MM(height)) == 0;
    }

    /**
     * 绘制一个未填充的矩形。
     *
     * @param x      将绘制的矩形的X坐标。
     * @param y      将绘制的矩形的Y坐标。
     * @param Width  将绘制的矩形的宽度。
     * @param Height 将绘制的矩形的高度。
     * @param Thick  画笔的厚度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawRectangle(double x, double y, double Width, double Height, double Thick) {
        return this.matBitmap.drawRectangle(
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                MM_2_01MM(Thick)) == 0;
    }

    /**
     * 填充一个矩形。
     *
     * @param x      将绘制的矩形的X坐标。
     * @param y      将绘制的矩形的Y坐标。
     * @param Width  将绘制的矩形的宽度。
     * @param Height 将绘制的矩形的高度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean fillRectangle(double x, double y, double Width, double Height) {
        return this.matBitmap.drawFillRectangle(
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height)) == 0;
    }

    /**
     * 绘制一个未填充的圆角矩形。
     *
     * @param x           将绘制的圆角矩形的X坐标。
     * @param y           将绘制的圆角矩形的Y坐标。
     * @param Width       将绘制的圆角矩形的宽度。
     * @param Height      将绘制的圆角矩形的高度。
     * @param RoundWidth  圆弧的宽度。
     * @param RoundHeight 圆弧的高度。
     * @param Thick       画笔的厚度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawRoundRectangle(double x, double y, double Width, double Height, double RoundWidth, double RoundHeight, double Thick) {
        return this.matBitmap.drawRoundRectangle(
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                MM_2_01MM(RoundWidth),
                MM_2_01MM(RoundHeight),
                MM_2_01MM(Thick)) == 0;
    }

    /**
     * 填充一个圆角矩形。
     *
     * @param x           将绘制的圆角矩形的X坐标。
     * @param y           将绘制的圆角矩形的Y坐标。
     * @param Width       将绘制的圆角矩形的宽度。
     * @param Height      将绘制的圆角矩形的高度。
     * @param RoundWidth  圆弧的宽度。
     * @param RoundHeight 圆弧的高度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean fillRoundRectangle(double x, double y, double Width, double Height, double RoundWidth, double RoundHeight) {
        return this.matBitmap.drawFillRoundRectangle(
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                MM_2_01MM(RoundWidth),
                MM_2_01MM(RoundHeight)) == 0;
    }

    /**
     * 绘制一个未填充的椭圆。
     *
     * @param x      将绘制的椭圆的X坐标。
     * @param y      将绘制的椭圆的Y坐标。
     * @param Width  将绘制的椭圆的宽度。
     * @param Height 将绘制的椭圆的高度。
     * @param Thick  画笔的厚度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawEllipse(double x, double y, double Width, double Height, double Thick) {
        return this.matBitmap.drawEllipse(
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                MM_2_01MM(Thick)) == 0;
    }

    /**
     * 填充一个椭圆。
     *
     * @param x      将绘制的椭圆的X坐标。
     * @param y      将绘制的椭圆的Y坐标。
     * @param Width  将绘制的椭圆的宽度。
     * @param Height 将绘制的椭圆的高度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean fillEllipse(double x, double y, double Width, double Height) {
        return this.matBitmap.drawFillEllipse(
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height)) == 0;
    }

    /**
     * 绘制一个未填充的圆。
     *
     * @param x      将绘制的圆的X坐标。
     * @param y      将绘制的圆的Y坐标。
     * @param Radius 将绘制的圆的半径。
     * @param Thick  画笔的厚度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawCircle(double x, double y, double Radius, double Thick) {
        return this.matBitmap.drawEllipse(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(2 * Radius), MM_2_01MM(Thick)) == 0;
    }

    /**
     * 填充一个圆。
     *
     * @param x      将绘制的圆的X坐标。
     * @param y      将绘制的圆的Y坐标。
     * @param Radius 将绘制的圆的半径。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean fillCircle(double x, double y, double Radius) {
        return this.matBitmap.drawFillEllipse(MM_2_01MM(x), MM_2_01MM(y), MM_2_01MM(2 * Radius)) == 0;
    }

    /**
     * 绘制一条线段。
     *
     * @param x1 将绘制的第一个端点的X坐标。
     * @param y1 将绘制的第一个端点的Y坐标。
     * @param x2 将绘制的第二个端点的X坐标。
     * @param y2 将绘制的第二个端点的Y坐标。
     * @param w  画笔的厚度（毫米）。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawLine(double x1, double y1, double x2, double y2, double w) {
        return this.matBitmap.drawLine(
                MM_2_01MM(x1),
                MM_2_01MM(y1),
                MM_2_01MM(x2),
                MM_2_01MM(y2),
                MM_2_01MM(w)) == 0;
    }

    /**
     * 绘制一条虚线。
     *
     * @param x1        将绘制的第一个端点的X坐标。
     * @param y1        将绘制的第一个端点的Y坐标。
     * @param x2        将绘制的第二个端点的X坐标。
     * @param y2        将绘制的第二个端点的Y坐标。
     * @param w         画笔的厚度（毫米）。
     * @param dashLen   广度序列。
     * @param dashCount 广度序列的数量。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawDashLine(double x1, double y1, double x2, double y2, double w, double[] dashLen, int dashCount) {
        boolean bRet;
        if (dashLen == null) {
            bRet = false;
        } else {
            int[] iDashLen = new int[dashLen.length];
            for (int i = 0; i < iDashLen.length; i++)
                iDashLen[i] = MM_2_01MM(dashLen[i]);
            bRet = this.matBitmap.drawDashLine(MM_2_01MM(x1),
                    MM_2_01MM(y1),
                    MM_2_01MM(x2),
                    MM_2_01MM(y2),
                    MM_2_01MM(w),
                    iDashLen, dashCount) == 0;
        }
        return bRet;
    }

    /**
     * 绘制一条简单的虚线。
     *
     * @param x1       将绘制的第一个端点的X坐标。
     * @param y1       将绘制的第一个端点的Y坐标。
     * @param x2       将绘制的第二个端点的X坐标。
     * @param y2       将绘制的第二个端点的Y坐标。
     * @param w        画笔的厚度（毫米）。
     * @param dashLen1 第一段广度。
     * @param dashLen2 第二段广度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawDashLine2(double x1, double y1, double x2, double y2, double w, double dashLen1, double dashLen2) {
        return this.matBitmap.drawDashLine(MM_2_01MM(x1),
                MM_2_01MM(y1),
                MM_2_01MM(x2),
                MM_2_01MM(y2),
                MM_2_01MM(w),
                MM_2_01MM(dashLen1),
                MM_2_01MM(dashLen2)) == 0;
    }

    /**
     * 绘制一条简单的虚线。
     *
     * @param x1       将绘制的第一个端点的X坐标。
     * @param y1       将绘制的第一个端点的Y坐标。
     * @param x2       将绘制的第二个端点的X坐标。
     * @param y2       将绘制的第二个端点的Y坐标。
     * @param w        画笔的厚度（毫米）。
     * @param dashLen1 第一段广度。
     * @param dashLen2 第二段广度。
     * @param dashLen3 第三段广度。
     * @param dashLen4 第四段广度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawDashLine4(double x1, double y1, double x2, double y2, double w, double dashLen1, double dashLen2, double dashLen3, double dashLen4) {
        return this.matBitmap.drawDashLine(MM_2_01MM(x1),
                MM_2_01MM(y1),
                MM_2_01MM(x2),
                MM_2_01MM(y2),
                MM_2_01MM(w),
                MM_2_01MM(dashLen1),
                MM_2_01MM(dashLen2),
                MM_2_01MM(dashLen3),
                MM_2_01MM(dashLen4)) == 0;
    }

    /**
     * 绘制图片至指定区域，并应用黑白色区分阈值。
     *
     * @param path      图片路径。
     * @param x         将绘制的图片的X坐标。
     * @param y         将绘制的图片的Y坐标。
     * @param Width     将绘制的图片的宽度。
     * @param Height    将绘制的图片的高度。
     * @param threshold 黑白色区分阈值。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawImageWithThreshold(String path, double x, double y, double Width, double Height, int threshold) {
        return this.matBitmap.drawImage(
                path,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                threshold) == 0;
    }

    /**
     * 绘制图片至指定区域。
     *
     * @param path   图片路径。
     * @param x      将绘制的图片的X坐标。
     * @param y      将绘制的图片的Y坐标。
     * @param Width  将绘制的图片的宽度。
     * @param Height 将绘制的图片的高度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawImage(String path, double x, double y, double Width, double Height) {
        return this.matBitmap.drawImage(
                path,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height)) == 0;
    }

    /**
     * 绘制图片至指定位置，并以实际大小绘制。
     *
     * @param path 图片路径。
     * @param x    将绘制的图片的X坐标。
     * @param y    将绘制的图片的Y坐标。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawImageWithActualSize(String path, double x, double y) {
        return this.matBitmap.drawImage(
                path,
                MM_2_01MM(x),
                MM_2_01MM(y)) == 0;
    }

    /**
     * 绘制位图。并应用黑白色区分阈值。
     *
     * @param bitmap    需要打印的bitmap。
     * @param x         将绘制的图片的X坐标。
     * @param y         将绘制的图片的Y坐标。
     * @param Width     将绘制的图片的宽度。
     * @param Height    将绘制的图片的高度。
     * @param threshold 黑白色区分阈值。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean drawBitmapWithThreshold(Bitmap bitmap, double x, double y, double Width, double Height, int threshold) {
        return this.matBitmap.drawBitmap(
                bitmap,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                threshold) == 0;
    }

    /**
     * 绘制位图至指定区域。
     *
     * @param bitmap 需要打印的bitmap。
     * @param x      将绘制的图片的X坐标。
     * @param y      将绘制的图片的Y坐标。
     * @param Width  将绘制的图片的宽度。
     * @param Height 将绘制的图片的高度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean drawBitmap(Bitmap bitmap, double x, double y, double Width, double Height) {
        return this.matBitmap.drawBitmap(
                bitmap,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height)
        ) == 0;
    }

    /**
     * 绘制位图至指定位置，并以实际大小绘制。
     *
     * @param bitmap 需要打印的bitmap。
     * @param x      将绘制的图片的X坐标。
     * @param y      将绘制的图片的Y坐标。
     * @return 如果执行成功则返回True，否则返回False。
     */
    public boolean drawBitmapWithActualSize(Bitmap bitmap, double x, double y) {
        return this.matBitmap.drawBitmap(
                bitmap,
                MM_2_01MM(x),
                MM_2_01MM(y)
        ) == 0;
    }


    /**
     * 绘制位图。并应用黑白色区分阈值。
     *
     * @param is        图片数据流。
     * @param x         将绘制的图片的X坐标。
     * @param y         将绘制的图片的Y坐标。
     * @param Width     将绘制的图片的宽度。
     * @param Height    将绘制的图片的高度。
     * @param threshold 黑白色区分阈值。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithThreshold(InputStream is, double x, double y, double Width, double Height, int threshold) {
        return this.matBitmap.drawBitmap(
                is,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height),
                threshold) == 0;
    }

    /**
     * 绘制位图至指定区域。
     *
     * @param is     图片数据流。
     * @param x      将绘制的图片的X坐标。
     * @param y      将绘制的图片的Y坐标。
     * @param Width  将绘制的图片的宽度。
     * @param Height 将绘制的图片的高度。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawBitmapStream(InputStream is, double x, double y, double Width, double Height) {
        return this.matBitmap.drawBitmap(
                is,
                MM_2_01MM(x),
                MM_2_01MM(y),
                MM_2_01MM(Width),
                MM_2_01MM(Height)
        ) == 0;
    }

    /**
     * 绘制位图至指定位置，以实际大小绘制。
     *
     * @param is 图片数据流。
     * @param x  将绘制的图片的X坐标。
     * @param y  将绘制的图片的Y坐标。
     * @return 如果执行成功则返回True，否则返回False。
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithActualSize(InputStream is, double x, double y) {
        return this.matBitmap.drawBitmap(
                is,
                MM_2_01MM(x),
                MM_2_01MM(y)
        ) == 0;
    }
}
