/*
 * Public entry point of the printer library: a lazily created, process-wide singleton that extends
 * ixvodorPrinterOperateHelper and re-exposes its operations. It also declares the enums and
 * listener interfaces that callers use. Searching, connecting, printing, pause and restore, status
 * checks and firmware update all run on the helper's state, so every caller of getInstance shares
 * that state. Results reach callers through the nested interfaces, registered with the setter
 * methods near the end of the class.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;

import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import java.util.HashMap;
import java.util.List;

/**
 * ************* 主要API类 **********
 **/
public class ixvodorPrinterOperateAPI extends ixvodorPrinterOperateHelper {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ixvodorPrinterOperateAPI instance;

    /**
     * The first call's Context builds the instance. Every call, including later ones, then passes
     * its own Context to setContext, so the most recent caller's Context is the one the shared
     * instance holds.
     */
    public static ixvodorPrinterOperateAPI getInstance(Context _context) {
        // 单例模式 线程安全的双重校验锁
        if (instance == null) {
            synchronized (ixvodorPrinterOperateAPI.class) {
                // The second check inside the lock keeps two threads that both saw null from
                // constructing two instances.
                if (instance == null)
                    instance = new ixvodorPrinterOperateAPI(_context);
            }
        }
        instance.setContext(_context);
        return instance;
    }

    /**
     * The constructor is public, so calling it directly creates a separate instance that
     * getInstance never returns and that does not share the singleton's state.
     */
    public ixvodorPrinterOperateAPI(Context _context) {
        super(_context);
    }

    /**
     * Returns the connection type held in the protected field inherited from the helper.
     */
    public ixvodorPrinterOperatePrinterType getOperatePrinterType() {
        return operatePrinterType;
    }

    /**
     * 打开打印机连接（带毫秒参数）
     */
    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject, int milliseconds) {
        // This and the overrides below only pass their arguments unchanged to
        // ixvodorPrinterOperateHelper. Behaviour changes belong in the helper, not here.
        super.doOpenConnection(_operatePrinterType, deviceObject, milliseconds);
    }

    /**
     * 打开打印机连接
     */
    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject) {
        // Overload without a millisecond argument, handed to the helper's own two-argument
        // version.
        super.doOpenConnection(_operatePrinterType, deviceObject);
    }

    /**
     * 关闭打印机连接
     */
    @Override
    public void doCloseConnection() {
        super.doCloseConnection();
    }

    /**
     * 停止与打印机连接
     */
    @Override
    public void doStopConnection() {
        super.doStopConnection();
    }

    /**
     * 打开系统蓝牙
     */
    @Override
    public void doOpenBluetooth() {
        super.doOpenBluetooth();
    }

    /**
     * 关闭系统蓝牙
     */
    @Override
    public void doCloseBluetooth() {
        super.doCloseBluetooth();
    }

    /**
     * 打开WiFi
     */
    @Override
    public void doOpenWifi() {
        super.doOpenWifi();
    }

    /**
     * 关闭WiFi
     */
    @Override
    public void doCloseWifi() {
        super.doCloseWifi();
    }

    /**
     * 停止搜索
     */
    @Override
    public void doStopSearch() {
        // Ends a search started by any of the three search methods below.
        super.doStopSearch();
    }

    /****************************** 搜索打印机操作 *******************************/
    @Override
    public void doSearchBluetooth(Context context, BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener) {
        // Each search method takes its own Context rather than using the one stored by
        // getInstance.
        super.doSearchBluetooth(context, searchBluetoothListener);
    }

    @Override
    public void doSearchBluetoothBLE(Context context, BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener) {
        super.doSearchBluetoothBLE(context, searchBluetoothBLEListener);
    }

    @Override
    public void doSearchWifi(Context context, WifiSearchHelper.SearchWifiListener searchWifiListener) {
        super.doSearchWifi(context, searchWifiListener);
    }

    /**
     * 操作打印机
     */
    @Override
    public void doOperatePrinter(Context context) {
        // Takes a Context of its own, separate from the one set through getInstance.
        super.doOperatePrinter(context);
    }

    /**
     * 设置对话框隐藏时候运行的回调函数
     */
    @Override
    public void setDismissRunnable(Runnable dismissRunnable) {
        super.setDismissRunnable(dismissRunnable);
    }

    /**
     * 设置点击取消时候运行的回调函数
     */
    @Override
    public void setCancalRunnable(Runnable cancalRunnable) {
        super.setCancalRunnable(cancalRunnable);
    }

    /**
     * 停止打印线程
     */
    @Override
    public void doStopOperatePrinter() {
        // This is the request that DotArrayStartRunnable observes: its loops check
        // isStopPrintThread before each label and while waiting.
        super.doStopOperatePrinter();
    }

    /**
     * 操作暂停打印机打印
     */
    @Override
    public void doPauseOperatePrinter() {
        // Pausing is observed by the conversion loop in DotArrayStartRunnable, which sleeps in 500
        // ms steps until the pause flag clears or a stop is requested.
        super.doPauseOperatePrinter();
    }

    /*************************** 操作打印机指令 **************************/

    /**
     * 操作恢复打印机打印
     */
    @Override
    public void doRestoreOperatePrinter() {
        super.doRestoreOperatePrinter();
    }

    /**
     * 操作打印机指令
     */
    @Override
    public byte[] doOperatePrinterCommand(OperatePrinterType operateType, int operateInt) {
        // Returns the printer's raw reply bytes. CheckStatusRunnable uses the helper's
        // one-argument form of this call and parses the result with parsePrinterStatus.
        return super.doOperatePrinterCommand(operateType, operateInt);
    }

    /**
     * 获取打印机横向分辨率
     */
    @Override
    public PrinterDPI getPrinterHorizontalDPI() {
        // A null result is what makes DotArrayStartRunnable run attribute detection before
        // converting labels.
        return super.getPrinterHorizontalDPI();
    }

    /**
     * 获取打印机纵向分辨率
     */
    @Override
    public PrinterDPI getPrinterVerticalDPI() {
        return super.getPrinterVerticalDPI();
    }

    /**
     * 执行更新打印机固件程序
     */
    @Override
    public void doUpdatePrinterFirmware(byte[] fileByteArray, IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        super.doUpdatePrinterFirmware(fileByteArray, iPrinterUpdateFirmwareInterface);
    }

    /********************************* 调试操作 ************************************/

    /**
     * 【调试】设置是否保存点阵图
     */
    @Override
    public void setSaveDebugImage(boolean isSaveDebugImage) {
        super.setSaveDebugImage(isSaveDebugImage);
    }

    /**
     * 【调试】设置是否输出过程消息
     */
    @Override
    public void setOutputDebugMessage(boolean isOutputDebugMessage) {
        super.setOutputDebugMessage(isOutputDebugMessage);
    }

    /********************************** 标签参数操作 **********************************/

    /**
     * 设置标签名称
     */
    @Override
    public void setLabelName(String labelName) {
        super.setLabelName(labelName);
    }

    /**
     * 设置打印分数
     */
    @Override
    public void setPrintCounts(int printCounts) {
        super.setPrintCounts(printCounts);
    }

    /**
     * 设置打印方向
     */
    @Override
    public void setPrintDirect(int printDirect) {
        super.setPrintDirect(printDirect);
    }

    /**
     * 设置定位槽大小
     */
    @Override
    public void setDdfGap(int ddfGap) {
        super.setDdfGap(ddfGap);
    }

    /**
     * 设置打印浓度
     */
    @Override
    public void setDarkness(int darkness) {
        super.setDarkness(darkness);
    }

    /**
     * 设置切纸类型
     */
    @Override
    public void setLabelCutType(int labelCutType) {
        super.setLabelCutType(labelCutType);
    }

    /**
     * 设置是否暂存模式
     */
    @Override
    public void setLabelSave(boolean isLabelSave) {
        super.setLabelSave(isLabelSave);
    }

    /**
     * 设置待打印标签数量
     */
    @Override
    public void setPrintListCount(int printListCount) {
        // When this count is zero or below at the start of a pass, DotArrayStartRunnable replaces
        // it with the label list size.
        super.setPrintListCount(printListCount);
    }

    /**
     * 设置卡片打印厚度模式
     */
    @Override
    public void setCardThickMode(int cardThickMode) {
        super.setCardThickMode(cardThickMode);
    }

    /**
     * 设置是否隐藏打印按钮（暂停、取消按钮）
     */
    @Override
    public void setHiddenPrintButton(boolean isHiddenPauseButton) {
        super.setHiddenPrintButton(isHiddenPauseButton);
    }

    /**
     * 设置是否弹出Toast提示消息
     */
    @Override
    public void setPopupToastMessage(boolean isPopupToastMessage) {
        super.setPopupToastMessage(isPopupToastMessage);
    }

    /**
     * 设置标签间隙类型
     */
    @Override
    public void setLabelClearanceType(LableClearanceType labelClearanceType) {
        super.setLabelClearanceType(labelClearanceType);
    }

    /****************************** 打印机属性 ********************************/
    @Override
    public String getPrinterName() {
        return super.getPrinterName();
    }

    /**
     * 是否正在扫描打印机
     */
    @Override
    public boolean isScanning() {
        return super.isScanning();
    }

    /**
     * 是否已连接打印机
     */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    /**
     * 是否正在连接打印机
     */
    @Override
    public boolean isConnecting() {
        return super.isConnecting();
    }

    /**
     * 串口是否正在工作
     */
    @Override
    public boolean isSerialWorking() {
        return super.isSerialWorking();
    }

    /**
     * 是否正在打印
     */
    @Override
    public boolean isPrinting() {
        return super.isPrinting();
    }

    /**
     * 获取当前打印数
     */
    @Override
    public int getCurrPrintNum() {
        return super.getCurrPrintNum();
    }

    /**
     * 是否为RFID打印机
     */
    @Override
    public boolean isRFIDPrinter() {
        return super.isRFIDPrinter();
    }

    /**
     * 是否正在更新打印机固件程序
     */
    @Override
    public boolean isUpdatingFirmware() {
        return super.isUpdatingFirmware();
    }

    /******************************* 检查打印机状态 ***********************************/

    /**
     * 获取打印机检查状态(同步方法)
     */
    @Override
    public HashMap<OperateCheckStatus, Object> doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList) {
        // Synchronous form: the map is returned to the calling thread instead of being delivered
        // through a listener.
        return super.doOperateCheckPrinter(operateCheckStatusList);
    }

    /**
     * 获取打印机检查状态(异步方法)
     */
    @Override
    public void doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList, IPrinterCheckStatusInterface iPrinterCheckStatusInterface) {
        // Asynchronous form: the result arrives through the listener's OnPrinterCheckStatusEvent
        // rather than as a return value.
        super.doOperateCheckPrinter(operateCheckStatusList, iPrinterCheckStatusInterface);
    }

    /**
     * 检查固件版本
     */
    @Override
    public List<String> doOperateCheckPrinterFirmware() {
        return super.doOperateCheckPrinterFirmware();
    }

    /******************************* 设置回调接口 ***********************************/

    @Override
    public void setIPrinterSetLabelParamInterface(IPrinterSetLabelParamInterface _iPrinterSetLabelParamInterface) {
        super.setIPrinterSetLabelParamInterface(_iPrinterSetLabelParamInterface);
    }

    @Override
    public void setIPrinterOperationInterface(IPrinterOperationInterface _iPrinterOperationInterface) {
        super.setIPrinterOperationInterface(_iPrinterOperationInterface);
    }

    @Override
    public void setIPrinterAutoPauseInterface(IPrinterAutoPauseInterface _iPrinterAutoPauseInterface) {
        super.setIPrinterAutoPauseInterface(_iPrinterAutoPauseInterface);
    }

    @Override
    public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface) {
        super.setIPrinterConnectionInterface(_iPrinterConnectionInterface);
    }

    /**
     * Despite its name, this setter takes the automatic-check listener,
     * IPrinterAutoCheckStatusInterface, not IPrinterCheckStatusInterface.
     */
    @Override
    public void setIPrinterCheckStatusInterface(IPrinterAutoCheckStatusInterface iPrinterAutoCheckStatusInterface) {
        super.setIPrinterCheckStatusInterface(iPrinterAutoCheckStatusInterface);
    }

    /**
     * Command selector for doOperatePrinterCommand. CheckStatusRunnable sends operateCheck, or
     * operateShakeHand when the printer name starts with "p30".
     */
    public enum OperatePrinterType {
        operateIntoPaper, operateBackPaper, operateDarkness, operateShakeHand
        , operateCheck, operatePrinterName, operatePrinterCharge, operateCheckCuttingPaperType
        , operateTearPaper, operateManualCuttingPaper,operateAutoCuttingPaper,operateSendModelId
        ,operatePrinterFirmware
    }

    // 打印机分辨率，例如-203/300/600
    public enum PrinterDPI {
        /**
         * The horizontal value is read once per pass and given unchanged to printLabel for each
         * label in it.
         */
        DPI_203_FontArea, DPI_300_FontArea, DPI_300, DPI_600, DPI_203, DPI_178, DPI_288
    }

    // RFID储存区域
    public enum RFIDStorageLocation {
        reserved, epc, tid, user
    }

    // RFID储存一个字节的类型，单字节或双字节
    public enum RFIDStorageByteType {
        single_byte, double_byte
    }

    // 标签间隙类型
    public enum LableClearanceType {
        /**
         * Type of the value stored through setLabelClearanceType; the enum keeps this spelling
         * wherever it is referenced.
         */
        translucent, blackmark, ddf, none
    }

    // 操作打印机类型
    public enum ixvodorPrinterOperatePrinterType {
        /**
         * Value held as operatePrinterType and returned by getOperatePrinterType; the connection
         * methods take one of these to pick a transport.
         */
        none, bluetooth, bluetooth_ble, wifi, serialport
    }

    // 检查打印机状态类别选项
    public enum OperateCheckStatus {
        /**
         * Selects which fields a status check should report. The result map is keyed by these
         * values with Object values, so a reader casts each entry according to its key.
         */
        printerStatus //打印机状态
        , electricityPercent //电池电量
        , printerBlackness // 打印机浓度
        , labelThickness // 标签类型浓度
        , printerShearMode // 打印机剪切模式
        , isCharging // 是否充电中
        , labelRemainingCount // 剩余标签数量
        , labelTotalCount // 标签总数量
        , labelRemainingLength // 标签剩余长度
        , labelTotalLength // 标签总长度
        , labelHeight // 标签高度
        , labelTypeNumber // 标签类型
        , ribbonNumber //碳带类型
        , printSpeed // 打印速度
        , hasCutter // 是否带切刀
        , hasBluetooth // 是否带蓝牙
        , hasWifi // 是否带WiFi
        , hasRfid // 是否带RFID
        , hasM2M // 是否带M2M
        , printerHorizontalDpi // 打印机横向分辨率
        , printerVerticalDpi  // 打印机纵向分辨率
    }

    // 检查打印头储存类型
    public enum CheckPrinterStoreType {
        /**
         * The font-area sender picks one from the printer's AE reply. DotArrayStartRunnable reads
         * the print head DPI instead: when it is null it runs detection once and stops printing if
         * it is still null.
         */
        check_StorePointArea_Empty, check_StorePointArea_Full, check_Store200FontArea,
        check_Store300FontArea, check_Store300Point, check_Store600Point, check_Store200Point, check_Store178Point, check_Store288Point
    }

    // 断开连接原因
    public enum PrinterDisconnectReason {
        /**
         * Delivered through OnPrinterDisconnectChangeListener in IPrinterConnectionInterface.
         */
        power_off, occupied, others
    }

    /**
     * Listener handed to doUpdatePrinterFirmware. Progress is reported as two long values, curr
     * and length.
     */
    public interface IPrinterUpdateFirmwareInterface {
        void OnPrinterUpdateFirmwareFailedEvent();

        void OnPrinterUpdateFirmwareSuccessEvent();

        void OnPrinterUpdateFirmwareProgressEvent(long curr, long length);
    }

    // 检查打印机状态
    public interface IPrinterCheckStatusInterface {
        /**
         * CheckStatusRunnable calls this on the thread that runs it, so any Android UI work inside
         * it must be moved to the main thread by the implementer.
         */
        void OnPrinterCheckStatusEvent(HashMap<OperateCheckStatus, Object> result);
    }

    // 自动检查打印机状态接口
    public interface IPrinterAutoCheckStatusInterface {
        /**
         * Registered through setIPrinterCheckStatusInterface, and kept separate from the one-off
         * check listener above.
         */
        void OnPrinterAutoCheckStatusEvent(HashMap<OperateCheckStatus, Object> result);
    }

    // 打印机自动暂停接口
    public interface IPrinterAutoPauseInterface {
        /**
         * Pair of callbacks for a pause: messageId and message accompany the pause, while the
         * restore event carries no data.
         */
        void OnPrinterPausedEvent(int messageId, String message);
        void OnPrinterRestoredEvent();
    }

    // 打印机操作接口
    public interface IPrinterOperationInterface {
        /**
         * The int type argument is passed as-is, and no enum constrains its values in this
         * signature.
         */
        void OnPrinterOperateSuccessEvent(int type);
        void OnPrinterOperateFailedEvent(int type);
        void OnPrinterOperateOverEvent();
    }

    // 打印机连接接口
    public interface IPrinterConnectionInterface {
        void OnPrinterDisconnectChangeListener(PrinterDisconnectReason printerDisconnectReason);
        /**
         * The second argument is an untyped Object paired with the link result, so receivers must
         * check its type before use.
         */
        void OnPrinterConnectionChangeListener(boolean isLinkSuccess, Object object);
    }

    // 设置打印标签参数--List
    public interface IPrinterSetLabelParamListInterface {
        /**
         * List form of label parameter supply: all labels' parameters arrive in one call rather
         * than one per label.
         */
        void SetLabelParamListThread(List<ixvodorPrinterLabelParamHelper> labelParamHelperList);
    }

    // 设置打印标签参数
    public interface IPrinterSetLabelParamInterface {
        /**
         * The 1-based number of the requested label is delivered alongside each label's
         * parameters.
         */
        void SetLabelParamThread(ixvodorPrinterLabelParamHelper labelParamHelper, int labelNumber);
    }
}
