/*
 * Drives a label printer from Android: it opens and closes the link through the connection helper,
 * builds short command packets, and decodes the status bytes that come back into a map keyed by
 * OperateCheckStatus. A print job runs on a worker thread, or under a progress dialog when started
 * from a live Activity on the main thread. On that thread a MyDotArrayThread producer asks the
 * label callbacks for each label's parameters and queues its dot-array data, while the printer
 * manager's runnable does the sending. Shared flags for printing, pausing and stopping connect the
 * producer, the sender, the dialog buttons and the heartbeat, which is paused around every
 * exchange and for a whole job. Jobs are serialised by a lock and a thread list, and endings
 * reported to callbackPrinterOperateInterface with -1, 0 or 777 tear down through
 * doClearPrinterParam.
 */
package com.ixvodor.wewinprinter_api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterAutoCheckStatusInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterAutoPauseInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterCheckStatusInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterConnectionInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterOperationInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.LableClearanceType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperateCheckStatus;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDisconnectReason;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.RFIDStorageByteType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.RFIDStorageLocation;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterLanguageHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the connection helper's two listener interfaces. The constructor registers this
 * instance, so attribute checks after connecting, connection changes, disconnect reasons and
 * heartbeat status replies all arrive at the overrides near the end of the class.
 */
public class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener, ixvodorPrinterConnectionHelper.IPropertyAutoCheckStatusListener
{
    //region 错误消息编号
    public static final int Message_Empty = 1;
    /**
     * The ids 1 to 42 serve two roles. They are the Handler message codes that getFintMessageById
     * turns into toast text, and the error codes fed to callbackPrinterOperateInterface. There, 34
     * and 36 mean pause and restore rather than errors. The codes -1, 0, 777 and 999 handled there
     * lie outside this range.
     */
    public static final int OperateError = 2;
    public static final int Connect_Error = 3;
    public static final int Address_Error = 4;
    public static final int Socket_Error = 5;
    public static final int Switch_Not_In_Place_Error = 6;
    public static final int EEPRom_Failed_Error = 7;
    public static final int Ribbon_Lost_Error = 8;
    public static final int Ribbon_Over_Error = 9;
    public static final int Label_Lost_Error = 10;
    public static final int Printer_Error = 11;
    public static final int Printer_Busy_Error = 12;
    public static final int Printing_Error = 13;
    public static final int No_Printing_Content = 14;
    public static final int Label_Over_Error = 15;
    public static final int Label_Template_Error = 16;
    public static final int Label_Input_Error = 17;
    public static final int MemoryCard_Error = 18;
    public static final int Label_Fake_Error = 19;
    public static final int Label_Unlock_Error = 20;
    public static final int Chip_Wrong_Error = 21;
    public static final int Ribbon_Fake_Error = 22;
    public static final int Check_Connect_Error = 23;
    public static final int Cutter_Error = 24;
    public static final int Cover_Error = 25;
    public static final int Paper_Thick_Error = 26;
    public static final int Adapter_Mismatch_Error = 27;
    public static final int Motor_Overheating_Error = 28;
    public static final int Print_Head_Overheating_Error = 29;
    public static final int Cancel_Printing_Error = 30;
    public static final int No_Memory_Error = 31;
    public static final int Pause_Printing_Error = 32;
    public static final int Paper_Back_Error = 33;
    public static final int Printer_Pause = 34;
    public static final int Printer_Unknow_Error = 35;
    public static final int Printer_Restore = 36;
    public static final int Printer_Paper_Jam = 37;
    public static final int Printer_Closed_Or_Standby = 38;
    public static final int Label_Check_Error = 39;
    public static final int Top_Cover_Not_Close_Error = 40;
    public static final int Printer_SerialPort_Busy_Error = 41;
    public static final int Print_Rfid_Error = 42;
    //endregion 错误消息编号

    private Context mContext = null;//上下文类
    /**
     * Returns the application context stored by setContext, which may be null. Every
     * connection-helper lookup in this class passes it to getInstance.
     */
    private Context getContext() {
        return mContext;
    }
    public void setContext(Context _mContext)
    {
        // Stores the application form of the given context, then replaces myHandler with a new
        // main-looper handler. With a non-null context the handler can show toasts. Built without
        // one, its reference stays null and handleMessage drops every message silently.
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);//确保Context是ApplicationContext类型
        if(mContext != null)
            myHandler = new MyHandler(mContext, Looper.getMainLooper());
        else
            myHandler = new MyHandler(Looper.getMainLooper());
    }

    /**
     * Bound to the main looper, so the sendEmptyMessage calls made by sendMessage, sendMessagePro
     * and the callback code on worker threads have their toasts shown on the UI thread. The
     * progress dialog helper also receives it.
     */
    private Handler myHandler;//异步用主线程Handler
    /**
     * Turns message ids into toasts. Holding the context only weakly means a pending message does
     * not keep the context alive.
     */
    class MyHandler extends Handler
    {
        /**
         * Stays null when the handler is built without a context, and handleMessage then never
         * shows anything.
         */
        private WeakReference<Context> reference;
        public MyHandler(Looper looper)
        {
            super(looper);
        }
        @SuppressLint("HandlerLeak")
        public MyHandler(Context _context, Looper looper)
        {
            super(looper);
            if(_context != null)
                reference = new WeakReference<>(_context);
        }
        @Override
        public void handleMessage(Message msg)
        {
            // Text is looked up on every message, so a language switch takes effect immediately. A
            // toast appears only when the text is non-empty, the context is still reachable and
            // isPopupToastMessage is true. For example, ids 34 and 36 have no text and never
            // toast.
            String getMessage = getFintMessageById(msg.what);
            if(!getMessage.isEmpty() && reference != null && reference.get() != null && isPopupToastMessage())
                ixvodorPrinterMessageBox.ToastMessage(getMessage, reference.get(), ixvodorPrinterMessageBox.timeType.shortTime);
        }
    }
    public Handler getMyHandler()
    {
        // Lazy fallback that builds a handler without a context, so messages sent through it are
        // dropped. Because the constructor calls setContext, myHandler is normally already set
        // when this runs.
        if(myHandler == null)
            myHandler = new MyHandler(Looper.getMainLooper());
        return myHandler;
    }

    private MyDotArrayThread dotArrayThreadClass;//生成打印点阵线程类
    /**
     * Synchronized lazy creation, so every caller shares one producer object per helper. That one
     * object holds its queue, its RFID lists and its wait count across the job thread, the
     * callback code and doClearPrinterParam.
     */
    synchronized public MyDotArrayThread getDotArrayThreadClass()
    {
        if(dotArrayThreadClass == null)
            dotArrayThreadClass = new MyDotArrayThread();
        return dotArrayThreadClass;
    }

    /**
     * Set by doOpenConnection to the normalised link type. doUpdatePrinterFirmware refuses to
     * start while this is none.
     */
    public ixvodorPrinterOperatePrinterType operatePrinterType = ixvodorPrinterOperatePrinterType.none;//操作打印机类型
    //打印机设备对象
    public Object deviceObject = null;
    /**
     * Recomputed on every doOperatePrinter call to choose between a plain worker thread and the
     * progress dialog.
     */
    private boolean isThreadOperate = false;//是否在子线程中操作打印机
    /**
     * Serialises print jobs. Each job body takes it before waiting on isPrinting and releases it
     * after the manager runnable returns, so a second job blocks until the first body has
     * finished.
     */
    private final Lock printLock = new ReentrantLock();//当前操作打印机线程锁
    /**
     * Gets one entry per job body that starts. doClearPrinterParam removes the oldest entry each
     * time a job tears down and resets the job settings only once the list is empty. Adds and
     * removes both happen under the helper's monitor.
     */
    private ArrayList<Thread> printThreadList = new ArrayList<>();//操作打印机线程列表
    private boolean isOutputDebugMessage = false;//是否输出调试消息
    private boolean isHiddenPauseButton = false;//暂停打印时是否隐藏暂停按钮
    private boolean isPopupToastMessage = true;//是否弹出错误操作提示
    /**
     * Set true by the job body just before the producer starts, and false only at the end of
     * doClearPrinterParam. Queued jobs spin on it, sendMessage keeps the heartbeat paused while it
     * is true, and doCloseConnection defers closing while it is set.
     */
    private boolean isPrinting = false;//打印机是否正在打印
    /**
     * Set by doCloseConnection when asked to disconnect mid-job. doClearPrinterParam consumes it,
     * resetting the flag and closing the socket at teardown.
     */
    private boolean isCloseConnectionByPrintOver = false;//打印结束后是否断开连接
    /**
     * One-based count of labels printed so far. The default progress text shows it, and the
     * failure callback reports it. It resets to 1 when no job remains.
     */
    private int currPrintNum = 1;//当前打印标签张数
    /**
     * Labels sent so far, shown by the printed progress text (floored at 1) and reported by the
     * single-label success callback (code 999). It resets to 0 when no job remains.
     */
    private int sendPrintNum = 0;//已经发送到打印机的标签张数
    /**
     * Number of distinct labels in the job. The producer loop runs this many times, and the
     * progress total multiplies it by printCounts on new-protocol printers.
     */
    private int printListCount = 1;//当前待打印标签列表总张数
    /**
     * Copies per label, kept at least 1 by its setter. For example, 3 labels with 2 copies gives
     * the dialog subtitle (共6张).
     */
    private int printCounts = 1;//当前待打印标签总次数
    private int printDirect = 0;//当前待打印标签出纸方向
    /**
     * -1 means unset. The getter scales any non-negative value by 8.
     */
    private int ddfGap = -1;//当前待打印标签缝隙宽度
    private LableClearanceType labelClearanceType = LableClearanceType.none;//当前待打印标签清除类型
    private String labelName = "";//当前待打印标签名称
    private int darkness = 0;//当前打印机打印浓度
    private int modelId = 0;//当前打印机型号ID
    /**
     * -1 means no custom cutter mode was requested. doClearPrinterParam restores -1 once no job is
     * left.
     */
    private int labelCutType = -1;//用户需要定制的打印机切刀模式
    /**
     * Unlike most job settings, this flag, labelName and modelId are not reset by
     * doClearPrinterParam, so they carry over from one job to the next.
     */
    private boolean isLabelSave = false;//用户需要定制的是否允许当前标签模板保存于打印机存储区
    /**
     * -1 means no custom card thickness. It is restored to -1 at teardown when no job remains.
     */
    private int cardThickMode = -1;//用户需要定制的卡纸厚度
    public boolean getLabelSave()//获取当前标签模板是否保存于打印机存储区
    {
        return isLabelSave;
    }
    public void setLabelSave(boolean isLabelSave)//设置当前标签模板是否保存于打印机存储区
    {
        this.isLabelSave = isLabelSave;
    }
    public int getCardThickMode()//获取卡纸厚度
    {
        return cardThickMode;
    }
    public void setCardThickMode(int cardThickMode)//设置卡纸厚度
    {
        this.cardThickMode = cardThickMode;
    }
    public int getLabelCutType()//获取标签切刀模式
    {
        return labelCutType;
    }
    public void setLabelCutType(int labelCutType)//设置标签切刀模式
    {
        this.labelCutType = labelCutType;
    }
    public int getModelId()//获取打印机型号
    {
        return modelId;
    }
    public void setModelId(int modelId)//设置打印机型号
    {
        this.modelId = modelId;
    }
    public int getDarkness()//获取打印机打印浓度
    {
        return darkness;
    }
    public void setDarkness(int darkness)//设置打印机打印浓度
    {
        this.darkness = darkness;
    }
    public String getLabelName()//获取当前待打印标签名称
    {
        return labelName;
    }
    public void setLabelName(String labelName)//设置当前待打印标签名称
    {
        // A null name is stored as an empty string, so readers can call string methods without a
        // null check.
        if(labelName == null)
            labelName = "";
        this.labelName = labelName;
    }
    public LableClearanceType getLabelClearanceType()//获取当前待打印标签清除类型
    {
        return labelClearanceType;
    }
    public void setLabelClearanceType(LableClearanceType labelClearanceType)//设置当前待打印标签清除类型
    {
        this.labelClearanceType = labelClearanceType;
    }
    public int getDdfGap()//获取当前待打印标签缝隙宽度
    {
        // Non-negative gaps come back multiplied by 8, while negative values pass through
        // unchanged. For example, a stored 3 returns 24, and the unset -1 returns -1.
        return (ddfGap >= 0) ? ddfGap * 8 : ddfGap;
    }
    public void setDdfGap(int ddfGap)//设置当前待打印标签缝隙宽度
    {
        this.ddfGap = ddfGap;
    }
    public int getPrintDirect()//获取当前待打印标签出纸方向
    {
        return printDirect;
    }
    public void setPrintDirect(int printDirect)//设置当前待打印标签出纸方向
    {
        this.printDirect = printDirect;
    }
    public int getPrintCounts()//获取当前待打印标签总次数
    {
        return printCounts;
    }
    public void setPrintCounts(int printCounts)//设置当前待打印标签总次数
    {
        // Counts below 1 become 1. For example, 0 or -5 stores 1, so the progress total never
        // collapses to zero through this setter.
        if(printCounts < 1)
            printCounts = 1;
        this.printCounts = printCounts;
    }
    public int getPrintListCount()//获取当前待打印标签列表总张数
    {
        return printListCount;
    }
    public void setPrintListCount(int printListCount)//设置当前待打印标签列表总张数
    {
        // No clamping here. A count of 0 or less makes the producer log the problem and fail the
        // job with callback -1 before queuing anything.
        this.printListCount = printListCount;
    }
    public boolean isChinese()//获取当前语言是否为中文
    {
        // Each piece of user text in this class picks Chinese or English through this call at the
        // moment it is built.
        return ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage();
    }
    public int getSendPrintNum()//获取Sdk已经发送到打印机的标签张数
    {
        return sendPrintNum;
    }
    public void setSendPrintNum(int sendPrintNum)//设置Sdk已经发送到打印机的标签张数
    {
        this.sendPrintNum = sendPrintNum;
    }
    public int getCurrPrintNum()//获取当前标签打印完毕张数
    {
        return currPrintNum;
    }
    public void setCurrPrintNum(int printNum)//设置当前标签打印完毕张数
    {
        this.currPrintNum = printNum;
    }
    private boolean isCloseConnectionByPrintOver()//获取打印结束后是否断开打印机连接
    {
        return isCloseConnectionByPrintOver;
    }
    private void setCloseConnectionByPrintOver(boolean isCloseConnectionByPrintOver)//设置打印结束后是否断开打印机连接
    {
        this.isCloseConnectionByPrintOver = isCloseConnectionByPrintOver;
    }
    public boolean isPrinting()//获取打印机是否正在打印
    {
        return isPrinting;
    }
    /**
     * Synchronized on the helper. A call therefore waits while another thread holds the monitor,
     * for example during a synchronized sendMessage exchange or doClearPrinterParam. The getter
     * reads the field without locking.
     */
    synchronized private void setPrinting(boolean isPrinting)//设置打印机正在打印
    {
        this.isPrinting = isPrinting;
    }
    private boolean isPopupToastMessage()//获取是否弹出错误提示
    {
        return isPopupToastMessage;
    }
    public void setPopupToastMessage(boolean isPopupToastMessage)//设置是否弹出错误提示
    {
        this.isPopupToastMessage = isPopupToastMessage;
    }
    public boolean isHiddenPrintButton()//获取是否隐藏打印按钮
    {
        // Returns the pause-button flag stored by setHiddenPrintButton. Despite the differing
        // names, the two methods share one field.
        return isHiddenPauseButton;
    }
    public void setHiddenPrintButton(boolean isHiddenPauseButton)//设置是否在暂停打印时隐藏暂停按钮
    {
        this.isHiddenPauseButton = isHiddenPauseButton;
    }
    public boolean isOutputDebugMessage()
    {
        return isOutputDebugMessage;
    }
    public void setOutputDebugMessage(boolean isOutputDebugMessage)//设置是否输出调试消息
    {
        this.isOutputDebugMessage = isOutputDebugMessage;
        // Also forwards the flag to the connection helper, so hex dumps here and that layer's own
        // debug output switch together.
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setOutputDebugMessage(isOutputDebugMessage);
    }
    public void setSaveDebugImage(boolean isSaveDebugImage)//设置是否保存调试点阵图片
    {
        // Forwards to the printer manager. This class keeps no copy of the flag.
        ixvodorPrinterManager.getInstance().setSaveDebugImage(isSaveDebugImage);
    }
    /**
     * Both resolutions default to 203 DPI until CheckPrinterAttributeOperate stores the values
     * read from the printer. The producer reruns that check once if either value is null.
     */
    ixvodorPrinterOperateAPI.PrinterDPI printerHorizontalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;//记录打印机横向分辨率
    public ixvodorPrinterOperateAPI.PrinterDPI getPrinterHorizontalDPI()//获取固件设置的打印机横向分辨率
    {
        return printerHorizontalDPI;
    }
    private void setPrinterHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI _printerHorizontalDPI)//设置打印机横向分辨率
    {
        printerHorizontalDPI = _printerHorizontalDPI;
    }
    /**
     * Set together with the horizontal value at the end of every attribute check. On
     * older-protocol printers it is always 203 DPI.
     */
    ixvodorPrinterOperateAPI.PrinterDPI printerVerticalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;//记录打印机竖向分辨率
    public ixvodorPrinterOperateAPI.PrinterDPI getPrinterVerticalDPI()//获取固件设置的打印机竖向分辨率
    {
        return printerVerticalDPI;
    }
    private void setPrinterVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI _printerVerticalDPI)//设置打印机竖向分辨率
    {
        printerVerticalDPI = _printerVerticalDPI;
    }
    /**
     * True from doOpenConnection until CheckPrinterAttributeOperate finishes. The producer thread
     * waits up to 5 seconds for it to clear before failing the job.
     */
    private boolean isCheckingPrinterAttribute()//获取当前是否检测打印机属性
    {
        return isCheckingPrinterAttribute;
    }
    private void setCheckingPrinterAttribute(boolean isCheckingPrinterAttribute)//设置是否正在检测打印机属性
    {
        this.isCheckingPrinterAttribute = isCheckingPrinterAttribute;
    }
    public boolean isCheckingConnection()//当前是否正在检测打印机链接状态
    {
        // Reports whether a heartbeat exchange is in progress. sendMessage and sendMessagePro
        // pause the heartbeat and poll this every 10 ms before writing, so their packets do not
        // overlap a check.
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isCheckingConnection();
    }
    private boolean isCheckingPrinterAttribute = false;//当前是否检测打印机属性
    /**
     * Cleared on every doOpenConnection and set by the attribute check. While true, the producer
     * queues RFID text, location and byte type alongside each dot array, and a label with only
     * RFID text still counts as printable.
     */
    private boolean isRFIDPrinter = false;//当前打印机是否为RFID点阵打印机
    public boolean isRFIDPrinter()//获取固件设置的打印机是否为RFID点阵打印机
    {
        return isRFIDPrinter;
    }
    private void setRFIDPrinter(boolean isRFIDPrinter)//设置打印机是否为RFID打印机
    {
        // Logs each change, whether or not the value actually changed.
        if(isRFIDPrinter)
        {
            System.out.println("设置打印机为RFID打印机！");
        }
        else
        {
            System.out.println("设置打印机为非RFID打印机！");
        }
        this.isRFIDPrinter = isRFIDPrinter;
    }
    /**
     * Polled by the producer before each label, which sleeps in 100 ms steps while it stays true,
     * unless a stop is requested.
     */
    private boolean isPauseDotArrayThread = false;//是否暂停生成点阵操作
    final boolean isPauseDotArrayThread()//获取是否暂停生成打印点阵操作
    {
        return isPauseDotArrayThread;
    }
    private void setPauseDotArrayThread(boolean isPauseDotArrayThread)//设置是暂停生成打印点阵操作
    {
        this.isPauseDotArrayThread = isPauseDotArrayThread;
    }
    /**
     * Set by doStopOperatePrinter and cleared only by doClearPrinterParam. The producer,
     * pausedPrintThread and checkIsPausedAndStoppedPrintThread all poll it.
     */
    private boolean isStopPrintThread = false;//是否停止打印线程
    public boolean isStopPrintThread()//获取是否停止打印线程
    {
        return isStopPrintThread;
    }
    public void setStopPrintThread(boolean isStopPrintThread)//设置是否停止打印线程
    {
        this.isStopPrintThread = isStopPrintThread;
    }
    /**
     * Guards doStopOperatePrinter, so repeated stop requests during one teardown change nothing.
     * It is reset together with the stop flag.
     */
    private boolean isStoppingPrintThread = false;//是否正在停止打印线程
    public boolean isStoppingPrintThread()//是否正在停止打印线程
    {
        return isStoppingPrintThread;
    }
    private void setStoppingPrintThread(boolean isStoppingPrintThread)//设置是否正在停止打印线程
    {
        this.isStoppingPrintThread = isStoppingPrintThread;
    }
    /**
     * The sender-side pause flag, set and cleared with the producer pause flag by the pause and
     * restore methods. pausedPrintThread blocks while it is true.
     */
    private boolean isPausePrintThread = false;//是否暂停打印线程
    public boolean isPausePrintThread()//获取是否暂停打印线程
    {
        return isPausePrintThread;
    }
    private void setPausePrintThread(boolean isPausePrintThread)//设置是否暂停打印线程
    {
        this.isPausePrintThread = isPausePrintThread;
    }
    /**
     * When true, an error code that arrives during printing pauses the job and notifies the
     * auto-pause callback instead of failing it. It is reset at the end of every job.
     */
    private boolean isPrinterAutoThread = false;//打印机是否自动暂停打印线程
    public boolean isPrinterAutoPause()//获取打印机是否自动暂停打印线程
    {
        return isPrinterAutoThread;
    }
    public void setPrinterAutoPause(boolean isPrinterAutoThread)//设置打印机是否自动暂停打印线程
    {
        this.isPrinterAutoThread = isPrinterAutoThread;
    }
    /**
     * Filled during a job, one entry per label from the per-label callback, or all at once by the
     * list callback on the first label. The same list object is handed to that callback and is
     * cleared at teardown.
     */
    private final ArrayList<ixvodorPrinterLabelParamHelper> labelParamList = new ArrayList<>();//本次任务已取得的标签参数列表
    public ArrayList<ixvodorPrinterLabelParamHelper> getLabelParamList()//获取本次任务已取得的标签参数列表
    {
        return labelParamList;
    }
    /**
     * 暂停时阻塞至恢复；已请求停止时回调取消并返回true
     */
    public boolean checkIsPausedAndStoppedPrintThread()
    {
        // Passes no listener, so the wait ends only on resume or stop. Reporting 777 runs the
        // teardown, which clears the stop flag, so a second call right after a true result returns
        // false.
        pausedPrintThread(null);
        if(isStopPrintThread())
        {
            System.out.println("程序请求取消打印操作！");
            callbackPrinterOperateInterface(777);
            return true;
        }
        return false;
    }
    /**
     * 打印任务正常结束后关闭提示框时回调事件
     */
    private Runnable dismissRunnable = null;
    /**
     * One-shot: the progress dialog's dismiss listener runs it once, then clears it. It must
     * therefore be set again before each job, and plain-thread jobs never run it.
     */
    public void setDismissRunnable(Runnable dismissRunnable)//设置打印任务正常结束后关闭提示框时回调事件
    {
        this.dismissRunnable = dismissRunnable;
    }
    /**
     * Also one-shot. It runs on dialog cancel after the stop request has been raised, then is
     * cleared.
     */
    private Runnable cancalRunnable = null;//取消打印按钮回调事件
    public void setCancalRunnable(Runnable cancalRunnable)//设置取消打印按钮回调事件
    {
        this.cancalRunnable = cancalRunnable;
    }

    /**
     * While true, sendMessage and sendMessagePro leave the heartbeat paused after each exchange,
     * and CheckPrinterAttributeEvent returns null without querying the printer.
     */
    private boolean isUpdatingFirmware = false;//是否正在更新打印机固件
    public boolean isUpdatingFirmware()//返回是否正在更新打印机固件
    {
        return isUpdatingFirmware;
    }
    public void setUpdatingFirmware(boolean isUpdatingFirmware)//设置是否正在更新打印机固件
    {
        this.isUpdatingFirmware = isUpdatingFirmware;
    }
    public boolean isScanning()//获取当前是否正在扫描蓝牙/WIFI设备状态
    {
        // This and the following status queries are answered by the connection helper from
        // getInstance. This class keeps no copy of connection state.
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isScanning();
    }
    public boolean isConnected()//获取当前是否已经与打印机建立连接
    {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isConnected();
    }
    public boolean isConnecting()//获取当前是连接打印机是否正在连接
    {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isConnecting();
    }
    public boolean isSerialWorking()//获取串口是否正在运行中
    {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isSerialPortWorking();
    }
    public String getPrinterName()//获取当前连接打印机名称
    {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).getPrinterName();
    }
    public void setPausedCheckConnection(boolean isPausedCheckConnection)//设置暂停连接心跳检测
    {
        // Pausing stops heartbeat packets so they cannot interleave with command or print traffic.
        // The job body sets it, and teardown clears it once no jobs remain.
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(isPausedCheckConnection);
    }

    /**
     * Per-label parameter source. When set, it takes priority over the list callback, and it is
     * called once per label with a 1-based index.
     */
    private IPrinterSetLabelParamInterface iPrinterSetLabelParamInterface = null;//settings设置标签属性回调对象
    /**
     * Called once, on the first label, to fill getLabelParamList with every label. Later labels
     * are read from that list by index.
     */
    private ixvodorPrinterOperateAPI.IPrinterSetLabelParamListInterface iPrinterSetLabelParamListInterface = null;//设置标签参数列表回调对象
    /**
     * Receives failure with the current print number, success per label with the sent count, and
     * the end of the job.
     */
    private IPrinterOperationInterface iPrinterOperationInterface = null;//operateHelper回调对象
    /**
     * Notified on pause (with code and text) and on restore, both for the explicit 34/36 codes and
     * for auto-pause on error.
     */
    private IPrinterAutoPauseInterface iPrinterAutoPauseInterface = null;//operateHelper回调对象
    /**
     * Receives connection changes and disconnect reasons forwarded from the connection helper
     * listener methods.
     */
    private IPrinterConnectionInterface iPrinterConnectionInterface = null;//operateHelper回调对象
    /**
     * Receives heartbeat status parsed for every OperateCheckStatus value.
     */
    private IPrinterAutoCheckStatusInterface iPrinterAutoCheckStatusInterface = null;//operateHelper回调对象

    //region 实例化操作打印机接口
    public ixvodorPrinterOperateHelper(Context _context)
    {
        // Runs first so myHandler exists before anything can post a message.
        setContext(_context);
        // Registers this helper for attribute and heartbeat callbacks, using the raw context
        // passed in rather than the stored application context.
        ixvodorPrinterConnectionHelper.getInstance(_context).setIPropertyConnectedListener(this);
        ixvodorPrinterConnectionHelper.getInstance(_context).setIPropertyAutoCheckStatusListener(this);
        // The thread list is empty at construction, so this also applies every job default and
        // un-pauses the heartbeat.
        doClearPrinterParam();
    }
    //endregion 实例化操作打印机接口

    //region 错误提示信息
    /**
     * 根据消息编号获取提示信息，未知编号返回空字符串
     */
    private String getFintMessageById(int MessageId)
    {
        // Ids with no case, including 34 (Printer_Pause) and 36 (Printer_Restore), fall to the
        // default empty string, which handleMessage treats as nothing to show.
        String getMessage;
        switch (MessageId)
        {
            case Message_Empty:
                getMessage = isChinese() ? "请输入您要打印的内容！" : "Please enter the content you want to print!";
                break;
            case OperateError:
                getMessage = isChinese() ? "发送控制指令至打印机失败！" : "Failed to send control commands to the printer!";
                break;
            case Connect_Error:
                getMessage = isChinese() ? "打印机已断开！" : "Printer is disconnected!";
                break;
            case Address_Error:
                getMessage = isChinese() ? "系统检测到尚未与打印机连接，现在进入系统设置？" : "The system detects the printer has not been connected, and now enter the system settings?";
                break;
            case Socket_Error:
                getMessage = isChinese() ? "打印机通信错误，请重启打印机！" : "Printer communication error, please reboot printer!";
                break;
            case Switch_Not_In_Place_Error:
                getMessage = isChinese() ? "请合上锁紧杆！" : "Please Close the lock lever!";
                break;
            case EEPRom_Failed_Error:
                getMessage = isChinese() ? "数据存储器失效，请重试！" : "Data memory lapse, please try again!";
                break;
            case Ribbon_Lost_Error:
                getMessage = isChinese() ? "没有插入碳带，请插入碳带后重试！" : "No insert with carbon, with carbon insert retry!";
                break;
            case Ribbon_Over_Error:
                getMessage = isChinese() ? "碳带已用完或碳带检测出错，请尝试更换碳带或整理碳带后重新插入！" : "Carbon with carbon tape has run out or detect an error, please try reinsert or replace charcoal with charcoal belt after finishing!";
                break;
            case Label_Lost_Error:
                getMessage = isChinese() ? "没有放入标签，请放入标签后重试！" : "Do not put the label, place the label retry!";
                break;
            case Printer_Error:
                getMessage = isChinese() ? "操作打印机异常！" : "Abnormal operation of the printer!";
                break;
            case Printer_Busy_Error:
                getMessage = isChinese() ? "打印机繁忙，请稍候重试！" : "Printer is busy, please try again!";
                break;
            case Printing_Error:
                getMessage = isChinese() ? "打印机正在打印，请稍候重试！" : "Printer is printing, please try again later!";
                break;
            case No_Printing_Content:
                getMessage = isChinese() ? "无打印内容！" : "No print content!";
                break;
            case Label_Over_Error:
                getMessage = isChinese() ? "标签用完请解锁更换！" : "Label has been exhausted, please replace after unlock!";
                break;
            case Label_Template_Error:
                getMessage = isChinese() ? "标签与模板不相符，请更换模板！" : "Label does not match with the template, please replace the template!";
                break;
            case Label_Input_Error:
                getMessage = isChinese() ? "请放入标签盒！" : "Please put the label cassette!";
                break;
            case MemoryCard_Error:
                getMessage = isChinese() ? "存储卡检测出问题！" : "Memory card detected problems!";
                break;
            case Label_Fake_Error:
                getMessage = isChinese() ? "不能识别标签！" : "Unrecognized tag!";
                break;
            case Label_Unlock_Error:
                getMessage = isChinese() ? "请解锁放入标签盒！" : "Unlock, and put the cassette!";
                break;
            case Chip_Wrong_Error:
                getMessage = isChinese() ? "芯片故障请联系客服！" : "Chip Error, contact customer service!";
                break;
            case Ribbon_Fake_Error:
                getMessage = isChinese() ? "碳带检测异常！" : "Ribbon detect abnormal!";
                break;
            case Check_Connect_Error:
                getMessage = isChinese() ? "请检查当前打印连接模式！" : "Please check the current print mode of connection!";
                break;
            case Cutter_Error:
                getMessage = isChinese() ? "切刀异常！" : "The cutter abnormal!";
                break;
            case Cover_Error:
                getMessage = isChinese() ? "出纸口盖板未打开！" : "The label paper cover is not opened!";
                break;
            case Paper_Thick_Error:
                getMessage = isChinese() ? "标签纸太厚！" : "The label paper is too thick!";
                break;
            case Adapter_Mismatch_Error:
                getMessage = isChinese() ? "适配器不匹配！" : "The adapter mismatch!";
                break;
            case Motor_Overheating_Error:
                getMessage = isChinese() ? "电机过热！" : "The motor overheating!";
                break;
            case Print_Head_Overheating_Error:
                getMessage = isChinese() ? "打印头过热！" : "The print head overheating!";
                break;
            case Cancel_Printing_Error:
                getMessage = isChinese() ? "取消打印！" : "The printer is canceled!";
                break;
            case No_Memory_Error:
                getMessage = isChinese() ? "内存不足，请稍候！" : "Memory is over, please wait!";
                break;
            case Pause_Printing_Error:
                getMessage = isChinese() ? "暂停打印！" : "The printer is paused!";
                break;
            case Paper_Back_Error:
                getMessage = isChinese() ? "标签纸回退未到位！" : "The label paper not returned in place!";
                break;
            case Printer_Unknow_Error:
                getMessage = isChinese() ? "未知状态！" : "Unknow state!";
                break;
            case Printer_Paper_Jam:
                getMessage = isChinese() ? "打印机卡纸！" : "Paper jam appears on the printer!";
                break;
            case Printer_Closed_Or_Standby:
                getMessage = isChinese() ? "打印机已关机或待机！" : "The printer is closed or standby!";
                break;
            case Label_Check_Error:
                getMessage = isChinese() ? "标签检测异常！" : "Thre label detection exception!";
                break;
            case Top_Cover_Not_Close_Error:
                getMessage = isChinese() ? "请关闭上盖！" : "Please close the top cover!";
                break;
            case Printer_SerialPort_Busy_Error:
                getMessage = isChinese() ? "请先断开与打印机连接的其他设备！" : "Please disconnect other devices attached to the printer!";
                break;
            case Print_Rfid_Error:
                getMessage = isChinese() ? "打印RFID异常，内容可能过长，或者存储设置有误！" : "Print RFID exception, the content may be too long, or the storage Settings wrong!";
                break;
            default:
                getMessage = "";
                break;
        }
        return getMessage;
    }
    //endregion 错误提示信息

    //region 异步操作线程核心代码
    /*************************************************************
     * 函数描述：
     *         异步操作线程核心接口
     ************************************************************/
    /**
     * 根据提前设置的打印标签参数，异步操作打印机
     */
    public synchronized void doOperatePrinter(final Context context)
    {
        // Only the thread-versus-dialog decision and job hand-off happen under this synchronized
        // method. The job body runs later on another thread and takes printLock there.
        try
        {
            //判断当前是否在主线程内
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The progress dialog is used only for a live Activity on the main thread. A null
                // context, a non-Activity context or a finishing Activity falls back to a plain
                // worker thread.
                if(context == null || (!(context instanceof Activity)) || ((Activity) context).isFinishing())
                    isThreadOperate = true;
                else
                    isThreadOperate = false;
            } else {
                // A call from any background thread always uses a plain worker thread, with no
                // dialog and no pause or cancel buttons.
                isThreadOperate = true;
            }
            // Both branches run the same job body. They differ only in whether dialog listeners
            // and buttons surround it.
            if (isThreadOperate) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Registers the job under the helper's monitor, the same monitor
                        // doClearPrinterParam holds when it removes the oldest entry.
                        synchronized (ixvodorPrinterOperateHelper.this) {
                            printThreadList.add(Thread.currentThread());
                        }
                        // A later job blocks here until the earlier body returns. The lock is
                        // released only after the manager runnable has returned.
                        printLock.lock();

                        // isPrinting is cleared only at the end of doClearPrinterParam. This 100
                        // ms spin therefore also waits for the previous job's teardown, not just
                        // for its body.
                        while (isPrinting()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The heartbeat stays paused for the whole job. sendMessage does not
                        // un-pause it while printing, and only teardown with an empty thread list
                        // resumes it.
                        ixvodorPrinterConnectionHelper.getInstance(context).setPausedCheckConnection(true);
                        // Set before the producer starts, so any packets sent during the
                        // producer's attribute retry keep the heartbeat paused.
                        setPrinting(true);
                        // The producer runs on its own thread and fills the dot-array queue while
                        // the manager runnable below works through it.
                        getDotArrayThreadClass().DotArrayThreadStart();
                        // Called with run rather than on a new thread, so this job thread is
                        // occupied until printing ends and only then unlocks.
                        ixvodorPrinterManager.getInstance().OperatePrinterRunnable(ixvodorPrinterOperateHelper.this).run();
                        printLock.unlock();
                    }
                }).start();
            } else {
                // Same job body, handed to the progress helper together with the dismiss, cancel,
                // pause and restore hooks. Which thread runs the body is decided there. The
                // subtitle total multiplies labels by copies.
                ixvodorPrinterAsyncProgress.progressRingShowAllButton(
                        context
                        , myHandler
                        , showAsyncProcessTitle(AsyncProcessTitle.printing)
                        , showAsyncProcessMessage(AsyncProcessMessage.preprint)
                        , "(共" + getPrintListCount() * getPrintCounts() + "张)"
                        , new Runnable() {
                            @Override
                            public void run() {
                                // The steps below mirror the plain-thread body exactly: register,
                                // lock, wait out isPrinting, pause the heartbeat, mark printing,
                                // start the producer, run the manager runnable, unlock.
                                synchronized (ixvodorPrinterOperateHelper.this) {
                                    printThreadList.add(Thread.currentThread());
                                }
                                printLock.lock();

                                while (isPrinting()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                ixvodorPrinterConnectionHelper.getInstance(context).setPausedCheckConnection(true);
                                setPrinting(true);
                                getDotArrayThreadClass().DotArrayThreadStart();
                                ixvodorPrinterManager.getInstance().OperatePrinterRunnable(ixvodorPrinterOperateHelper.this).run();
                                printLock.unlock();
                            }
                        },
                        new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // Runs the user hook at most once per set, then clears it, so a
                                // later dismiss without a new hook does nothing.
                                if(dismissRunnable != null)
                                {
                                    dismissRunnable.run();
                                    setDismissRunnable(null);
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // The stop request is raised first so the job sees the flag, then
                                // the user's cancel hook runs once and is cleared.
                                doStopOperatePrinter();
                                if(cancalRunnable != null)
                                {
                                    cancalRunnable.run();
                                    setCancalRunnable(null);
                                }
                            }
                        },
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The dialog's pause button, which sets both pause flags and
                                // switches the dialog text to the paused form.
                                doPauseOperatePrinter();
                            }
                        },
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The dialog's resume button, which clears both pause flags and
                                // restores the printing text.
                                doRestoreOperatePrinter();
                            }
                        });
            }
        }
        catch (Exception ex)
        {
            // Failures while starting are only logged. No operation callback fires, and no
            // thread-list entry was added by this method.
            System.out.println("操作打印机失败，原因：" + ex.getMessage());
        }
    }
    /**
     * 停止当前正在打印的打印线程
     */
    public void doStopOperatePrinter()//停止当前正在打印的打印线程
    {
        // Only the first request sets the flags. Both are cleared together in doClearPrinterParam,
        // after which a new stop can be requested.
        if(!isStoppingPrintThread())
        {
            setStoppingPrintThread(true);//设置当前正在停止打印线程
            setStopPrintThread(true);//设置停止打印线程
        }
    }
    /**
     * 暂停当前正在打印的打印线程
     */
    public void doPauseOperatePrinter()//暂停当前正在打印的打印线程
    {
        // Pauses both sides at once. The producer stops before its next label, and
        // pausedPrintThread blocks the sender.
        setPauseDotArrayThread(true);//设置暂停生成打印点阵操作列表
        setPausePrintThread(true);//设置暂停打印线程
        // Writes the progress helper's static title and message fields, which the dialog reads
        // when it refreshes.
        ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.pausing);
        // New-protocol printers keep the printed-count text form, while others show the sent
        // count. For example, with 4 sent of 10 the message is 4/10.
        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
        else
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.printed);
        // Refreshes the dialog button for the new pause state (true here, false on restore).
        ixvodorPrinterAsyncProgress.refreshProgressButton(isPausePrintThread());
    }
    /**
     * 恢复当前正在打印的打印线程
     */
    public void doRestoreOperatePrinter()//恢复当前正在打印的打印线程
    {
        // Mirrors the pause method in reverse. The producer loop and pausedPrintThread both notice
        // the cleared flags within their next poll.
        setPauseDotArrayThread(false);//设置暂停生成打印点阵操作列表
        setPausePrintThread(false);//设置暂停打印线程
        ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
        ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
        ixvodorPrinterAsyncProgress.refreshProgressButton(isPausePrintThread());
    }
    /**
     * 根据操作类型，同步操作打印机相关操作
     */
    public byte[] doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType operateType)
    {
        // Delegates with operateInt 0, which the paper and darkness packets then carry as their
        // value byte.
        return doOperatePrinterCommand(operateType, 0);
    }
    /**
     * 根据操作类型，同步操作打印机相关操作
     */
    public byte[] doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType operateType, int operateInt)
    {
        // reByte stays null for every unsupported type and printer combination, and for
        // fire-and-forget commands.
        byte[] reByte = null;
        byte[] reSendByte = null;
        // Lower-cased with Locale.US so prefix tests such as "p70" behave the same under any
        // device locale.
        String printerName = getPrinterName().toLowerCase(Locale.US);
        //出纸操作
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateIntoPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateBackPaper)
        {
            // Paper moves are skipped for new-protocol and P70 printers, which return null without
            // sending anything.
            if(ixvodorPrinterManager.IsNewProtocolPrinter(printerName) || printerName.startsWith("p70"))
                return reByte;
            // Only the packet is built here. Because paper types match none of the later branches,
            // the packet is actually sent by the generic sendMessage call further down.
            reSendByte = operatePaper(operateInt, operateType);
        }
        //浓度调节
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness)
        {
            // Skipped for the same printer families. The packet is built with the level clamped to
            // 1..20 and is sent by the generic branch below.
            if(ixvodorPrinterManager.IsNewProtocolPrinter(printerName) || printerName.startsWith("p70"))
                return reByte;
            reSendByte = operateDarkness(operateInt);
        }
        //指令握手
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand)
        {
            // Same exclusions. The fixed A0 packet built here is also sent by the generic branch
            // below.
            if(printerName.startsWith("p70") || ixvodorPrinterManager.IsNewProtocolPrinter(printerName))
                return reByte;
            reSendByte = operateA0ShakeHand();
        }
        //指令查询
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck)
        {
            // P70-family names take a separate path: P70S sends one A1 query, and other P70 models
            // combine two replies.
            if(printerName.startsWith("p70"))
            {
                // The P70S packet falls through to the single sendMessage below, with any reply
                // length accepted.
                if(printerName.startsWith("p70s"))
                {
                    reSendByte = operateP70S_A1Check();
                }
                else
                {
                    // Expects a 13-byte reply and suppresses error toasts. A failed or short reply
                    // returns null at once, and B5 is then never sent.
                    byte[] receiveA1Byte = sendMessage(operateP70_A1Check(), 13, false, 0);
                    if(receiveA1Byte != null)
                    {
                        // The second query expects at least 16 bytes. A failure again yields null
                        // for the whole check.
                        byte[] receiveB5Byte = sendMessage(operateP70_B5Check(), 16, false, 0);
                        if(receiveB5Byte != null)
                        {
                            // Bytes 9 to 15 of the B5 reply, seven bytes, are appended to the A1
                            // reply. The P70 readers in parsePrinterStatus and
                            // CheckPrinterAttributeOperate then index this combined array up to
                            // byte 19.
                            byte[] tempReceiveB5Byte = new byte[7];
                            System.arraycopy(receiveB5Byte, 9, tempReceiveB5Byte, 0, tempReceiveB5Byte.length);
                            reByte = ixvodorPrinterByteHelper.byteArrayMerger(receiveA1Byte, tempReceiveB5Byte);
                            return reByte;
                        }
                    }
                    return reByte;
                }
            }
            else
            {
                // New-protocol printers answer the 0x10 query, and every other printer gets the A1
                // query.
                if(ixvodorPrinterManager.IsNewProtocolPrinter(printerName))
                    reSendByte = operate10Check();
                else
                    reSendByte = operateCheck();
            }
            // recLen 0 accepts any non-null reply. Error toasts are off because heartbeat-style
            // checks run silently.
            reByte = sendMessage(reSendByte, 0, false, 0);
        }
        //名称查询
        else if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterName)
        {
            // Name query only on older-protocol, non-P70 printers. The reply is returned raw and
            // not decoded here.
            if(ixvodorPrinterManager.IsNewProtocolPrinter(printerName) || printerName.startsWith("p70"))
                return reByte;
            reSendByte = operatePrinterName();
            reByte = sendMessage(reSendByte, 0, false, 0);
        }
        //充电设置
        else if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterCharge)
        {
            // Only H50-series names get the charge packet. It is sent with error toasts enabled
            // and the reply returned as-is.
            if(!ixvodorPrinterManager.IsH50SeriesPrinter(printerName))
                return reByte;
            reSendByte = operatePrinterCharge();
            reByte = sendMessage(reSendByte);
        }
        else if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId)
        {
            //发送打印机模型给打印机
            if(printerName.startsWith("p50"))//只有P50支持
            {
                // Only names starting with p50 and positive ids are sent, fire-and-forget, so this
                // type always returns null.
                if(operateInt > 0)
                {
                    reSendByte = operateSendModelID(operateInt);
                    sendMessagePro(reSendByte);
                }
            }
        }
        else if(operateType != ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper
                && operateType != ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper
                && operateType != ixvodorPrinterOperateAPI.OperatePrinterType.operateAutoCuttingPaper)
        {
            //切刀操作,获取打印机参数
            if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateCheckCuttingPaperType)
            {
                // Types that reach this branch include paper, darkness and shake hand as well as
                // these two queries. The cutting-type query is limited to older non-P70 printers
                // and carries 0 in its value byte.
                if(ixvodorPrinterManager.IsNewProtocolPrinter(printerName) || printerName.startsWith("p70"))
                    return reByte;
                reSendByte = operateCuttingPaper(operateType, 0);
            }
            //固件操作,获取固件信息
            if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterFirmware)
            {
                if(!ixvodorPrinterManager.IsNewProtocolPrinter(printerName))
                    return reByte;
                reSendByte = operatePrinterFirmware();
            }
            // Sends whatever packet an earlier step built, with error toasts on. If no packet was
            // built for the type, sendMessage posts OperateError (when connected) and returns
            // null.
            reByte = sendMessage(reSendByte);
        }
        else if(!ixvodorPrinterManager.IsNewProtocolPrinter(printerName) && !printerName.startsWith("p70"))
        {
            //切刀操作
            reSendByte = operateCuttingPaper(operateType, 1);
            // Tear, manual-cut and auto-cut requests on older non-P70 printers are written without
            // reading a reply, with value byte 1. Every other printer gets no packet.
            sendMessagePro(reSendByte);
        }
        // Holds a raw reply only for the check, name, charge, cutting-type query, firmware and
        // generic sends. Otherwise it is null.
        return reByte;
    }
    /**
     * 获取打印机关键状态
     */
    public void doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList, IPrinterCheckStatusInterface iPrinterCheckStatusInterface)
    {
        // Runs on a new thread, and the callback is invoked on that thread rather than the main
        // thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] resultByteArray;
                // P30 printers report their status in the shake-hand reply, which
                // parsePrinterStatus reads at bytes 20 to 25. Every other printer uses the check
                // query.
                if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
                    resultByteArray = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand);
                else
                    resultByteArray = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
                // A null reply yields an empty map, not a map of empty strings.
                HashMap<OperateCheckStatus, Object> resultHash = parsePrinterStatus(operateCheckStatusList, resultByteArray);
                if(iPrinterCheckStatusInterface != null)
                    iPrinterCheckStatusInterface.OnPrinterCheckStatusEvent(resultHash);
            }
        }).start();
    }
    /**
     * 获取打印机关键状态
     */
    public HashMap<OperateCheckStatus, Object> doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList)
    {
        // Same lookup as the async version, but the caller blocks for the whole exchange,
        // including any wait on a heartbeat in progress.
        byte[] resultByteArray;
        if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
            resultByteArray = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand);
        else
            resultByteArray = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
        return parsePrinterStatus(operateCheckStatusList, resultByteArray);
    }
    /**
     * 解析返回的打印机状态
     */
    final HashMap<OperateCheckStatus, Object> parsePrinterStatus(List<OperateCheckStatus> operateCheckStatusList, byte[] resultByteArray)
    {
        // Every requested status gets an entry: a number or string when the reply supports it, or
        // an empty string otherwise. Only a null list or reply gives an empty map.
        HashMap<OperateCheckStatus, Object> resultHash = new HashMap<>();
        if(resultByteArray == null || operateCheckStatusList == null)
            return resultHash;
        // Duplicate statuses in the list simply overwrite the same key with the same value.
        for(OperateCheckStatus operateCheckStatus : operateCheckStatusList)
        {
            // Each case sets this only when a matching printer family and a long enough reply are
            // present. Otherwise the empty string is stored below.
            boolean isCheckSuccess = false;
            switch (operateCheckStatus)
            {
                // For new-protocol printers, byte 6 packs the flags cutter 0x08, bluetooth 0x10,
                // wifi 0x20, rfid 0x40 and m2m 0x80, with the horizontal DPI code in the low 3
                // bits. For example, 0x39 gives cutter, bluetooth and wifi 1, rfid and m2m 0, and
                // DPI code 1.
                case hasBluetooth:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 7)
                        {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0x10) == 0x10 ? 1 : 0);
                        }
                    }
                    // The P70 test is a separate if, not an else. P70 flags come from the
                    // Bytes2Bin string of byte 17 (byte 12 on P70S), at character 7 for bluetooth,
                    // 6 for wifi, 5 for cutter, 4 for rfid and 3 for m2m.
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                    {
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                        {
                            if(resultByteArray.length >= 13)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]).charAt(7) == '1' ? 1 : 0);
                            }
                        }
                        else
                        {
                            if(resultByteArray.length >= 18)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]).charAt(7) == '1' ? 1 : 0);
                            }
                        }
                    }
                }
                break;
                // Same layout as bluetooth: bit 0x20 of byte 6, or character 6 of the P70 flag
                // byte string.
                case hasWifi:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 7)
                        {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0x20) == 0x20 ? 1 : 0);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                    {
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                        {
                            if(resultByteArray.length >= 13)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]).charAt(6) == '1' ? 1 : 0);
                            }
                        }
                        else
                        {
                            if(resultByteArray.length >= 18)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]).charAt(6) == '1' ? 1 : 0);
                            }
                        }
                    }
                }
                break;
                // Bit 0x40 of byte 6, or character 4 of the P70 flag byte, the same character
                // CheckPrinterAttributeOperate reads for the P70 RFID flag.
                case hasRfid:
                    {
                        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                        {
                            if(resultByteArray.length >= 7)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, (resultByteArray[6] & 0x40) == 0x40 ? 1 : 0);
                            }
                        }
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                        {
                            if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                            {
                                if(resultByteArray.length >= 13)
                                {
                                    isCheckSuccess = true;
                                    resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]).charAt(4) == '1' ? 1 : 0);
                                }
                            }
                            else
                            {
                                if(resultByteArray.length >= 18)
                                {
                                    isCheckSuccess = true;
                                    resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]).charAt(4) == '1' ? 1 : 0);
                                }
                            }
                        }
                    }
                    break;
                // Bit 0x80 of byte 6, or character 3 of the P70 flag byte string.
                case hasM2M:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 7)
                        {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0x80) == 0x80 ? 1 : 0);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                    {
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                        {
                            if(resultByteArray.length >= 13)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]).charAt(3) == '1' ? 1 : 0);
                            }
                        }
                        else
                        {
                            if(resultByteArray.length >= 18)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]).charAt(3) == '1' ? 1 : 0);
                            }
                        }
                    }
                }
                break;
                // Bit 0x08 of byte 6, or character 5 of the P70 flag byte string.
                case hasCutter:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 7)
                        {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0x8) == 0x8 ? 1 : 0);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                    {
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                        {
                            if(resultByteArray.length >= 13)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]).charAt(5) == '1' ? 1 : 0);
                            }
                        }
                        else
                        {
                            if(resultByteArray.length >= 18)
                            {
                                isCheckSuccess = true;
                                resultHash.put(operateCheckStatus, ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]).charAt(5) == '1' ? 1 : 0);
                            }
                        }
                    }
                }
                break;
                // Unlike the flag cases, its break sits inside the braces. The value is an int for
                // new-protocol printers but a Byte for P70 models.
                case printerStatus://返回打印机当前状态
                    {
                        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                        {
                            if(resultByteArray.length >= 5)
                            {
                                isCheckSuccess = true;
                                // Keeps the low six bits. For example, byte 4 = 0x45 gives 5.
                                int tempInt = resultByteArray[4] & 0x3f;
                                tempInt = tempInt & 0xff;
                                resultHash.put(operateCheckStatus, tempInt);
                            }
                        }
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                        {
                            // P70S scans byte 3's binary string for its first '0'. The position
                            // maps through 7 - i to a code, and only when that yields 0 is byte 4
                            // scanned the same way. All ones leaves 0.
                            if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                            {
                                if(resultByteArray.length >= 5)
                                {
                                    isCheckSuccess = true;
                                    Byte tempByte = 0;
                                    // Only a '0' character triggers a lookup. For example, if the
                                    // first '0' is at string index 7, case 7-7=0 yields 6 and the
                                    // scan stops.
                                    String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[3]);
                                    if(binString.indexOf("0") >= 0)
                                    {
                                        // The break inside the switch leaves only the switch. The
                                        // check below leaves the loop, so a position mapped to 0
                                        // (case 4) keeps the scan going.
                                        for(int i = 0;i < binString.length();i++) {
                                            if(binString.substring(i, i + 1).equals("1"))
                                                continue;
                                            switch(7 - i)
                                            {
                                                case 0:tempByte = 6;break;
                                                case 1:tempByte = 3;break;
                                                case 2:tempByte = 10;break;
                                                case 3:tempByte = 10;break;
                                                case 4:tempByte = 0;break;
                                                case 5:tempByte = 13;break;
                                                case 6:tempByte = 13;break;
                                                case 7:tempByte = 9;break;
                                            }
                                            if(tempByte != 0)
                                                break;
                                        }
                                    }
                                    // Byte 4 is consulted only when byte 3 produced no code. For
                                    // byte 4, positions 6 and 7 have no case and keep the current
                                    // value.
                                    if(tempByte == 0)
                                    {
                                        binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[4]);
                                        if(binString.indexOf("0") >= 0)
                                        {
                                            for(int i = 0;i < 8;i++)
                                            {
                                                if(binString.substring(i, i + 1).equals("1"))
                                                    continue;
                                                switch(7 - i)
                                                {
                                                    case 0:tempByte = 8;break;
                                                    case 1:tempByte = 13;break;
                                                    case 2:tempByte = 12;break;
                                                    case 3:tempByte = 8;break;
                                                    case 4:tempByte = 0;break;
                                                    case 5:tempByte = 0;break;
                                                }
                                                if(tempByte != 0)
                                                    break;
                                            }
                                        }
                                    }
                                    // Stored as a Byte, so callers comparing against int codes
                                    // must unbox it.
                                    resultHash.put(operateCheckStatus, tempByte);
                                }
                            }
                            else
                            {
                                if(resultByteArray.length >= 11)
                                {
                                    isCheckSuccess = true;
                                    Byte tempByte = 0;
                                    // Other P70 models read bytes 9 and 10 of the combined reply
                                    // and index the switch by string position i directly. A '0' at
                                    // index 0 gives 9, at index 7 gives 6.
                                    String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[9]);
                                    if(binString.indexOf("0") >= 0)
                                    {
                                        for(int i = 0;i < binString.length();i++)
                                        {
                                            if(binString.substring(i, i + 1).equals("1"))
                                                continue;
                                            // Position 3 maps to 0, so the scan continues past it
                                            // to later positions.
                                            switch(i)
                                            {
                                                case 0:tempByte = 9;break;
                                                case 1:tempByte = 13;break;
                                                case 2:tempByte = 13;break;
                                                case 3:tempByte = 0;break;
                                                case 4:tempByte = 10;break;
                                                case 5:tempByte = 10;break;
                                                case 6:tempByte = 3;break;
                                                case 7:tempByte = 6;break;
                                            }
                                            if(tempByte != 0)
                                                break;
                                        }
                                    }
                                    if(tempByte == 0)
                                    {
                                        // In byte 10, only positions 4 to 7 have codes. A '0' at
                                        // positions 0 to 3 leaves the value at 0 and scanning
                                        // continues.
                                        binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[10]);
                                        if(binString.indexOf("0") >= 0)
                                        {
                                            for(int i = 0;i < 8;i++)
                                            {
                                                if(binString.substring(i, i + 1).equals("1"))
                                                    continue;
                                                switch(i)
                                                {
                                                    case 4:tempByte = 8;break;
                                                    case 5:tempByte = 12;break;
                                                    case 6:tempByte = 13;break;
                                                    case 7:tempByte = 8;break;
                                                }
                                                if(tempByte != 0)
                                                    break;
                                            }
                                        }
                                    }
                                    // Stored as a Byte, the same as the P70S branch.
                                    resultHash.put(operateCheckStatus, tempByte);
                                }
                            }
                        }
                        break;
                    }
                case electricityPercent:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 6)
                        {
                            isCheckSuccess = true;
                            // The low 7 bits are the level, and 0x7f is shown as 100. For example,
                            // 0xD0 gives 80, and its bit 7 is what isCharging reads.
                            int electricityNum = resultByteArray[5] & 0x7f;
                            if(electricityNum == 0x7f)
                                electricityNum = 100;
                            resultHash.put(operateCheckStatus, electricityNum);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
                    {
                        if(resultByteArray.length >= 26)
                        {
                            isCheckSuccess = true;
                            // P30 reports the level as a full unsigned byte at index 25 of the
                            // shake-hand reply.
                            resultHash.put(operateCheckStatus, resultByteArray[25] & 0xff);
                        }
                    }
                }
                break;
                case printerBlackness:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 8)
                        {
                            isCheckSuccess = true;
                            // Low five bits of byte 7. For example, 0xA5 gives blackness 5, while
                            // the top three bits of the same byte give thickness and shear mode.
                            byte tempByte = (byte) (resultByteArray[7] & 0x1f);
                            resultHash.put(operateCheckStatus, tempByte & 0xff);
                        }
                    }
                }
                break;
                case printSpeed:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 36)
                        {
                            isCheckSuccess = true;
                            // Low four bits of byte 35, so a reply needs at least 36 bytes.
                            resultHash.put(operateCheckStatus, resultByteArray[35] & 0x0f);
                        }
                    }
                }
                break;
                case labelTotalCount:
                {
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
                    {
                        if(resultByteArray.length >= 24)
                        {
                            isCheckSuccess = true;
                            // Little-endian 16-bit value. For example, byte 22 = 0x10 and byte 23
                            // = 0x02 give 0x0210 = 528.
                            resultHash.put(operateCheckStatus, (resultByteArray[22] & 0xff) | ((resultByteArray[23] << 8) & 0xff00));
                        }
                    }
                }
                break;
                case labelRemainingCount:
                {
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
                    {
                        if(resultByteArray.length >= 22)
                        {
                            isCheckSuccess = true;
                            // Same little-endian form from bytes 20 and 21 of the P30 shake-hand
                            // reply.
                            resultHash.put(operateCheckStatus, (resultByteArray[20] & 0xff) | ((resultByteArray[21] << 8) & 0xff00));
                        }
                    }
                }
                break;
                case labelTotalLength:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 20)
                        {
                            isCheckSuccess = true;
                            // Bytes 18 and 19 little-endian, for example 0xE8 0x03 gives 1000.
                            resultHash.put(operateCheckStatus, (resultByteArray[18] & 0xff) | ((resultByteArray[19] << 8) & 0xff00));
                        }
                    }
                }
                break;
                case labelRemainingLength:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 18)
                        {
                            isCheckSuccess = true;
                            // Bytes 16 and 17 little-endian, the same form as the total length.
                            resultHash.put(operateCheckStatus, (resultByteArray[16] & 0xff) | ((resultByteArray[17] << 8) & 0xff00));
                        }
                    }
                }
                break;
                case labelHeight:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 10)
                        {
                            isCheckSuccess = true;
                            // Bytes 8 and 9 little-endian, so the reply must reach at least 10
                            // bytes.
                            resultHash.put(operateCheckStatus, (resultByteArray[8] & 0xff) | ((resultByteArray[9] << 8) & 0xff00));
                        }
                    }
                }
                break;
                case labelTypeNumber:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 34)
                        {
                            isCheckSuccess = true;
                            // Fourteen fixed bytes, 20 to 33.
                            byte[] tempByteArray = new byte[14];
                            for(int x = 0;x < tempByteArray.length;x++)
                            {
                                byte tempByte = resultByteArray[x + 20];
                                // Zero bytes become spaces so trim removes padding. For example,
                                // "AB" followed by twelve zeros yields "AB".
                                if(tempByte == 0)
                                    tempByte = 32;
                                tempByteArray[x] = tempByte;
                            }
                            String labelTypeNumber = ixvodorPrinterByteHelper.Bytes2String(tempByteArray, "utf-8").trim();
                            resultHash.put(operateCheckStatus, labelTypeNumber);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
                    {
                        // On P30, byte 5 holds the text length, and 255 means no label type, which
                        // leaves the empty string.
                        if(resultByteArray.length >= 26 && resultByteArray[5] != (byte)255)
                        {
                            isCheckSuccess = true;
                            // The array is sized by byte 5. Copying starts at byte 6 and stops
                            // past index 25, so at most 20 bytes are copied and any extra slots
                            // stay 0.
                            byte[] tempByteArray = new byte[resultByteArray[5] & 0xff];
                            for(int x = 0;x < tempByteArray.length;x++)
                            {
                                // For example, a length byte of 24 copies bytes 6 to 25 and leaves
                                // the last four slots 0.
                                if(x + 6 > 25)
                                    break;
                                byte tempByte = resultByteArray[x + 6];
                                if(tempByte == 0)
                                    tempByte = 32;
                                tempByteArray[x] = tempByte;
                            }
                            String labelTypeNumber = ixvodorPrinterByteHelper.Bytes2String(tempByteArray, "utf-8").trim();
                            resultHash.put(operateCheckStatus, labelTypeNumber);
                        }
                    }
                }
                break;
                case labelThickness:
                case printerShearMode:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 8)
                        {
                            isCheckSuccess = true;
                            // Top three bits of byte 7 shifted down. For example, 0xA5 gives 0xA0,
                            // then 5. Thickness and shear mode read the same field.
                            byte tempByte = (byte) (resultByteArray[7] & 0xe0);
                            resultHash.put(operateCheckStatus, (tempByte & 0xff) >> 5);
                        }
                    }
                }
                break;
                case ribbonNumber:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 35)
                        {
                            isCheckSuccess = true;
                            // 255 is reported as 0. Otherwise the low 7 bits are the ribbon
                            // number.
                            if(resultByteArray[34] == (byte)255)
                                resultHash.put(operateCheckStatus, 0);
                            else
                                resultHash.put(operateCheckStatus, resultByteArray[34] & 0x7f);
                        }
                    }
                }
                break;
                case isCharging:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 6)
                        {
                            isCheckSuccess = true;
                            // Bit 7 of the same byte 5 that carries the battery level.
                            resultHash.put(operateCheckStatus, (resultByteArray[5] & 0x80) == 0x80 ? 1 : 0);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30"))
                    {
                        if(resultByteArray.length >= 25)
                        {
                            isCheckSuccess = true;
                            // P30 reports charging as the full byte at index 24, not as a 0/1
                            // flag.
                            resultHash.put(operateCheckStatus, resultByteArray[24] & 0xff);
                        }
                    }
                }
                break;
                case printerHorizontalDpi:
                    {
                        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                        {
                            if(resultByteArray.length >= 7)
                            {
                                isCheckSuccess = true;
                                // The raw 3-bit code is returned, not a PrinterDPI.
                                // CheckPrinterAttributeOperate converts the same field, where 1
                                // means 300 DPI.
                                int tempInt = resultByteArray[6] & 0x7;
                                resultHash.put(operateCheckStatus, tempInt);
                            }
                        }
                    }
                    break;
                case printerVerticalDpi:
                {
                    if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    {
                        if(resultByteArray.length >= 16)
                        {
                            isCheckSuccess = true;
                            // The raw 4-bit code from byte 15. Its meaning is printer-dependent
                            // for code 0, which CheckPrinterAttributeOperate maps by name prefix.
                            int tempInt = resultByteArray[15] & 0x0f;
                            resultHash.put(operateCheckStatus, tempInt);
                        }
                    }
                }
                break;
            }
            // Marks statuses the printer family or reply length cannot supply, so callers can tell
            // missing from zero.
            if(!isCheckSuccess)
                resultHash.put(operateCheckStatus, "");
        }
        return resultHash;
    }
    /**
     * 获取打印机固件信息
     */
    public List<String> doOperateCheckPrinterFirmware()
    {
        // Always returns a list, empty when there is no reply or it is too short.
        List<String> stringList = new ArrayList<>();
        byte[] resultByteArray = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterFirmware);
        // Six bytes is the minimum: four header bytes, at least one data byte and a final byte.
        if(resultByteArray != null && resultByteArray.length >= 6)
        {
            // Drops the first four bytes and the last one. For example, a 10-byte reply leaves
            // bytes 4 to 8.
            byte[] tempResultByteArray = new byte[resultByteArray.length - 5];
            System.arraycopy(resultByteArray, 4, tempResultByteArray, 0, tempResultByteArray.length);
            int arrayLength = 0;
            int arrayIndex = 0;
            for(byte tempByte : tempResultByteArray)
            {
                // Each zero byte ends one string. For example, 'A','B',0,'C',0 yields "AB" and
                // "C". Text after the last zero has no terminator and is dropped.
                if(tempByte == 0)
                {
                    byte[] bufferArray = new byte[arrayLength];
                    System.arraycopy(tempResultByteArray, arrayIndex, bufferArray, 0, arrayLength);
                    String tempString = ixvodorPrinterByteHelper.Bytes2String(bufferArray, "utf-8").trim();
                    stringList.add(tempString);
                    // Moves past the string and its zero terminator. A zero right after another
                    // zero adds an empty string.
                    arrayIndex += arrayLength + 1;
                    arrayLength = 0;
                }
                else
                {
                    arrayLength ++;
                }
            }
            return stringList;
        }
        return stringList;
    }
    //endregion 异步操作线程核心代码

    //region 打印机连接操作
    /**
     * 连接打印机
     */
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject)
    {
        // -1 is passed to openSocket unchanged as the timeout value.
        doOpenConnection(_operatePrinterType, deviceObject, -1);
    }
    /**
     * 连接打印机
     */
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject, int milliseconds)
    {
        // Stored before opening, so deviceObject reflects the requested device even if the
        // connection fails.
        this.deviceObject = deviceObject;
        // Cleared so a previous printer's RFID setting does not apply before the new attribute
        // check finishes.
        isRFIDPrinter = false;
        operatePrinterType = _operatePrinterType;
        // Recognised types map to themselves and anything else becomes none, which later blocks
        // firmware updates.
        switch (operatePrinterType)
        {
            case bluetooth:
                operatePrinterType = ixvodorPrinterOperatePrinterType.bluetooth;
                break;
            case bluetooth_ble:
                operatePrinterType = ixvodorPrinterOperatePrinterType.bluetooth_ble;
                break;
            case wifi:
                operatePrinterType = ixvodorPrinterOperatePrinterType.wifi;
                break;
            case serialport:
                operatePrinterType = ixvodorPrinterOperatePrinterType.serialport;
                break;
            default:
                operatePrinterType = ixvodorPrinterOperatePrinterType.none;
                break;
        }
        // Set before the socket opens, so a print job started right away waits in the producer
        // until CheckPrinterAttributeOperate clears it, for at most 5 seconds.
        setCheckingPrinterAttribute(true);
        // The attribute query runs later, when the connection helper calls
        // CheckPrinterAttributeEvent.
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openSocket(operatePrinterType, deviceObject, milliseconds);
    }
    /**
     * 断开打印机连接，正在打印时打印结束后再断开
     */
    public void doCloseConnection()
    {
        // A connection still in progress is stopped rather than closed. When neither connecting
        // nor connected, nothing happens.
        if(isConnecting())
        {
            System.out.println("========>执行停止连接操作！");
            doStopConnection();
        }
        else if(isConnected())
        {
            if(isPrinting())
            {
                System.out.println("========>打印结束断开连接操作！");
                // Closing during a job is deferred. doClearPrinterParam closes the socket when the
                // job tears down.
                setCloseConnectionByPrintOver(true);
            }
            else
            {
                System.out.println("========>执行断开连接操作！");
                // Closes immediately only when connected and idle.
                ixvodorPrinterConnectionHelper.getInstance(getContext()).closeSocket();
            }
        }
    }
    /**
     * 停止连接打印机
     */
    public void doStopConnection()
    {
        System.out.println("停止连接打印机！");
        // Only sets the connection helper's stop flag. The attempt ends on that helper's side.
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setStopConnection(true);
    }
    public void doOpenBluetooth()//打开蓝牙设备
    {
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openBluetooth();
    }
    public void doCloseBluetooth()//关闭蓝牙设备
    {
        System.out.println("关闭蓝牙设备！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).closeBluetooth();
    }
    public void doOpenWifi()//启动WIFI设备
    {
        System.out.println("启动WIFI设备！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openWifi();
    }
    public void doCloseWifi()//关闭WIFI设备
    {
        System.out.println("关闭WIFI设备！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).closeWifi();
    }
    public void doStopSearch()//停止搜索设备
    {
        ixvodorPrinterConnectionHelper.getInstance(getContext()).doStopSearch();
    }
    public void doSearchBluetooth(Context context, BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener)//搜索蓝牙设备
    {
        // Uses the context passed in rather than the stored one, and the same applies to the BLE
        // and Wi-Fi searches below.
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchBluetooth(searchBluetoothListener);
    }
    public void doSearchBluetoothBLE(Context context, BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener)//搜索BLE蓝牙设备
    {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchBluetoothBLE(searchBluetoothBLEListener);
    }
    public void doSearchWifi(Context context, WifiSearchHelper.SearchWifiListener searchWifiListener)//搜索WIFI设备
    {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchWifi(searchWifiListener);
    }
    /**
     * 升级打印机固件
     */
    public void doUpdatePrinterFirmware(byte[] fileByteArray, IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface)
    {
        // Set before the checks, so attribute callbacks are skipped and the heartbeat stays paused
        // from the very start of an update.
        setUpdatingFirmware(true);
        boolean isContinue = true;
        if(!isConnected())
        {
            System.out.println("升级打印机固件失败，未连接打印机！");
            isContinue = false;
        }
        // All three checks run and each logs its own reason, so several failures can be logged for
        // one call.
        if(fileByteArray == null || fileByteArray.length <= 0)
        {
            System.out.println("升级打印机固件失败，升级文件内容为空！");
            isContinue = false;
        }
        // none results from never connecting or from an unrecognised type passed to
        // doOpenConnection.
        if(operatePrinterType == ixvodorPrinterOperatePrinterType.none)
        {
            System.out.println("升级打印机固件失败，未获取到打印机连接类型！");
            isContinue = false;
        }
        // On failure the flag is reset and the failed callback fires, if one is given, on the
        // calling thread.
        if(!isContinue)
        {
            setUpdatingFirmware(false);
            if(iPrinterUpdateFirmwareInterface != null)
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
        }
        else
        {
            // The manager performs the update. This method does not reset isUpdatingFirmware on
            // this path.
            ixvodorPrinterManager.getInstance().OperatePrinterFirmware(this, fileByteArray, iPrinterUpdateFirmwareInterface);
        }
    }
    //endregion 打印机连接操作

    //region 打印进度与回调
    /**
     * 获取打印进度提示框标题
     */
    public String showAsyncProcessTitle(AsyncProcessTitle asyncProcessTitle)
    {
        String reTitleString;
        // Any title other than waiting or pausing, including printing, yields the printing text.
        switch (asyncProcessTitle)
        {
            case waiting:
                reTitleString = isChinese() ? "等待中" : "Waiting";
                break;
            case pausing:
                reTitleString = isChinese() ? "暂停中" : "Pausing";
                break;
            default:
                reTitleString = isChinese() ? "打印中" : "Printing";
                break;
        }
        return reTitleString;
    }
    /**
     * 获取打印进度提示框内容
     */
    public String showAsyncProcessMessage(AsyncProcessMessage asyncProcessMessage)
    {
        String reMessageString;
        switch (asyncProcessMessage)
        {
            case waiting:
                reMessageString = isChinese() ? "等待生成..." : "Waiting to generate...";
                break;
            case printed:
            {
                // The sent count is shown with a minimum of 1, so a paused job before any send
                // shows 1/N.
                int printedNum = getSendPrintNum() >= 1 ? getSendPrintNum() : 1;
                // New-protocol totals include copies. For example, 3 labels with 2 copies each
                // reads 1/6, and older printers read 1/3.
                if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    reMessageString = printedNum + "/" + (getPrintListCount() * getPrintCounts());
                else
                    reMessageString = printedNum + "/" + getPrintListCount();
            }
            break;
            default:
                // The preprint and any other message form use the current print number. For
                // example, currPrintNum 2 of 3 labels with 2 copies shows 2/6 on new-protocol
                // printers.
                if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                    reMessageString = getCurrPrintNum() + "/" + (getPrintListCount() * getPrintCounts());
                else
                    reMessageString = getCurrPrintNum() + "/" + getPrintListCount();
                break;
        }
        return reMessageString;
    }
    /**
     * 打印流程回调处理：-1失败，0结束，34暂停，36恢复，777取消，999单张成功，其余为错误消息编号
     */
    public void callbackPrinterOperateInterface(int callbackInt)
    {
        // Codes -1, 0, 777 and any error not handled by auto-pause share one teardown. Codes 34,
        // 36 and 999 leave the job running.
        switch (callbackInt)
        {
            case -1:
            {
                // Raises the stop flag if nobody has yet, so the producer loop exits at its next
                // check.
                if(!isStopPrintThread())
                    doStopOperatePrinter();
                // Interrupts the producer every 50 ms until it clears its running flag itself. The
                // queues are cleared only after the producer stops adding to them.
                while(getDotArrayThreadClass().isDotArrayThreadRunning())
                {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                System.out.println("打印任务失败告终！======>" + callbackInt);
                // Resets flags, clears queues, drops one thread-list entry and lets the next
                // queued job proceed.
                doClearPrinterParam();
                try
                {
                    // User callback exceptions are caught and logged so teardown state is never
                    // left half-done by a listener.
                    if(iPrinterOperationInterface != null)
                        iPrinterOperationInterface.OnPrinterOperateFailedEvent(getCurrPrintNum());
                }
                catch (Exception ex)
                {
                    System.out.println("打印单张标签失败时，回调异常，原因：" + ex.getMessage());
                }
            }
            break;
            case 0:
            {
                // The normal end uses the same teardown as failure before reporting the end of the
                // job.
                if(!isStopPrintThread())
                    doStopOperatePrinter();
                while(getDotArrayThreadClass().isDotArrayThreadRunning())
                {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                System.out.println("打印任务正常结束！======>" + callbackInt);
                doClearPrinterParam();
                try
                {
                    if(iPrinterOperationInterface != null)
                        iPrinterOperationInterface.OnPrinterOperateOverEvent();
                }
                catch (Exception ex)
                {
                    System.out.println("打印任务结束时，回调异常，原因：" + ex.getMessage());
                }
            }
            break;
            case Printer_Pause:
            {
                System.out.println("打印任务暂停操作！======>" + callbackInt);
                // Pauses both sides and updates the dialog, then tells the auto-pause listener.
                doPauseOperatePrinter();
                try
                {
                    if(iPrinterAutoPauseInterface != null)
                        iPrinterAutoPauseInterface.OnPrinterPausedEvent(callbackInt, getFintMessageById(callbackInt));
                }
                catch (Exception ex)
                {
                    System.out.println("打印任务暂停时，回调异常，原因：" + ex.getMessage());
                }
            }
            break;
            case Printer_Restore:
            {
                System.out.println("打印任务恢复操作！======>" + callbackInt);
                // Clears both pause flags and updates the dialog before notifying the listener.
                doRestoreOperatePrinter();
                try
                {
                    if(iPrinterAutoPauseInterface != null)
                        iPrinterAutoPauseInterface.OnPrinterRestoredEvent();
                }
                catch (Exception ex)
                {
                    System.out.println("打印任务恢复时，回调异常，原因：" + ex.getMessage());
                }
            }
            break;
            case 777:
            {
                // Cancellation tears down like failure but reports nothing to the operation
                // callback.
                if(!isStopPrintThread())
                    doStopOperatePrinter();
                while(getDotArrayThreadClass().isDotArrayThreadRunning())
                {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                System.out.println("打印任务取消！======>" + callbackInt);
                doClearPrinterParam();
            }
            break;
            case 999:
            {
                System.out.println("打印单张标签结束！======>" + callbackInt);
                try
                {
                    // Per-label success with the sent count. No teardown, and the job continues.
                    if(iPrinterOperationInterface != null)
                        iPrinterOperationInterface.OnPrinterOperateSuccessEvent(getSendPrintNum());
                }
                catch (Exception ex)
                {
                    System.out.println("打印单张标签成功时，回调异常，原因：" + ex.getMessage());
                }
            }
            break;
            default:
            {
                // Every other code is posted to the handler, which shows its text if there is any,
                // even when no job is running.
                getMyHandler().sendEmptyMessage(callbackInt);
                // Outside a job the toast is the only effect, and the job flags are left alone.
                if(!isPrinting())
                    break;
                System.out.println("打印机异常，请检查打印机！======>" + callbackInt);
                // Auto-pause keeps the job alive: the listener hears the code and text first, then
                // both pause flags are set.
                if(isPrinterAutoPause())
                {
                    try
                    {
                        if(iPrinterAutoPauseInterface != null)
                            iPrinterAutoPauseInterface.OnPrinterPausedEvent(callbackInt, getFintMessageById(callbackInt));
                    }
                    catch (Exception ex)
                    {
                        System.out.println("打印任务暂停时，回调异常，原因：" + ex.getMessage());
                    }
                    doPauseOperatePrinter();
                    break;
                }
                // Without auto-pause an error ends the job through the full teardown and the
                // failure callback.
                if(!isStopPrintThread())
                    doStopOperatePrinter();
                while(getDotArrayThreadClass().isDotArrayThreadRunning())
                {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                System.out.println("打印任务异常终止！======>" + callbackInt);
                doClearPrinterParam();
                try
                {
                    if(iPrinterOperationInterface != null)
                        iPrinterOperationInterface.OnPrinterOperateFailedEvent(getCurrPrintNum());
                }
                catch (Exception ex)
                {
                    System.out.println("打印单张标签失败时，回调异常，原因：" + ex.getMessage());
                }
            }
            break;
        }
    }
    /**
     * 暂停状态下阻塞打印线程，直到恢复、停止或监听返回true
     */
    public void pausedPrintThread(IPausedPrintThreadListener iPausedPrintThreadListener)
    {
        // Remembers whether a pause was in effect on entry, so the printing text is restored only
        // after an actual pause.
        boolean isPaused = false;
        if(isPausePrintThread())
        {
            System.out.println("程序请求暂停打印操作！");
            isPaused = true;
        }
        while(isPausePrintThread())
        {
            // Returns at once on stop, or when the listener returns true, leaving the dialog text
            // in its paused form.
            if(isStopPrintThread() || (iPausedPrintThreadListener != null && iPausedPrintThreadListener.onPausedStateChangeEvent()))
                return;
            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.pausing);
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.printed);
            try
            {
                // Polls every 500 ms, rewriting the paused title and sent count each round so the
                // dialog stays current.
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached only when the pause flag was cleared by a restore. The dialog goes back to the
        // printing title and pre-print counter.
        if(isPaused)
        {
            System.out.println("程序请求恢复打印操作！");
            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
        }
    }
    /**
     * 清除打印参数，无等待打印线程时恢复默认打印设置
     */
    final synchronized void doClearPrinterParam()
    {
        // Synchronized on the helper, so it cannot interleave with a job registering itself or
        // with a synchronized send.
        setStoppingPrintThread(false);
        setStopPrintThread(false);
        setPauseDotArrayThread(false);
        setPausePrintThread(false);
        setPrinterAutoPause(false);
        // Resets the producer's count and interrupts its thread before emptying the queue and the
        // parallel RFID and size lists.
        getDotArrayThreadClass().setPrintWaitCount(0);
        getDotArrayThreadClass().StopDotArrayThread();
        getDotArrayThreadClass().getCurrDotByteArrayList().clear();
        getDotArrayThreadClass().getRfidStringList().clear();
        getDotArrayThreadClass().getRfidStorageLocationList().clear();
        getDotArrayThreadClass().getRfidStorageByteTypeList().clear();
        getDotArrayThreadClass().getLabelRectangleList().clear();
        // The same list object stays in place, so a reference held by the list callback sees it
        // emptied.
        getLabelParamList().clear();
        // Performs the close deferred by doCloseConnection during the job, then clears the
        // request.
        if(isCloseConnectionByPrintOver())
        {
            setCloseConnectionByPrintOver(false);
            ixvodorPrinterConnectionHelper.getInstance(getContext()).closeSocket();
        }
        // Removes the oldest entry, one per teardown, so the list shrinks by one for each finished
        // job.
        if(printThreadList.size() > 0)
            printThreadList.remove(0);
        // Job settings return to their defaults only when no other job is queued, so a waiting job
        // keeps the values already set for it.
        if(printThreadList.size() <= 0)
        {
            setLabelCutType(-1);
            setDdfGap(-1);
            setLabelClearanceType(LableClearanceType.none);
            setDarkness(0);
            setCardThickMode(-1);
            setPrintListCount(1);
            setCurrPrintNum(1);
            setSendPrintNum(0);
            setPrintCounts(1);
            // The heartbeat resumes only when no job remains. Otherwise the next job keeps it
            // paused.
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }
        // Cleared last, which releases the next job's isPrinting spin only after every reset above
        // is done.
        setPrinting(false);
        // Only a hint to the runtime, after large dot-array lists have been dropped.
        System.gc();
    }
    //endregion 打印进度与回调

    //region 打印机操作函数
    /*************************************************************
     * 函数描述：
     *         操作发送指令与打印机返回信息阶段
     ************************************************************/
    /**
     * 计算校验值
     */
    public byte getCheckNum(byte[] packet)
    {
        // Sums every byte except the last one, the checksum slot, modulo 256, then returns the
        // two's complement so the whole packet sums to 0 modulo 256.
        int currTotalNum = 0;
        for (int i = 0; i < packet.length - 1; i++)
        {
            // The byte's hex text is parsed back in radix 16 and added, with the running sum
            // masked to 8 bits at each step.
            int temp = Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{packet[i]}), 16);
            currTotalNum = (currTotalNum + temp) & 0xff;
        }
        // Subtraction binds tighter than the mask. For example, 0x66+0x05+0xA0+0x00 = 0x10B,
        // masked to 11, and 256-11 = 245 = 0xF5. A zero sum gives 256 & 0xff = 0.
        return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(256 - currTotalNum & 0xff))[0];
    }
    /**
     * 计算P70S数据包校验值
     */
    public byte getP70SCheckNum(byte[] packet)
    {
        // Same as getCheckNum but skips the first two bytes. For the P70S A1 packet,
        // 0x66+0xA1+0x06+0x00+0x00 masks to 13, giving 256-13 = 0xF3.
        int currTotalNum = 0;
        for (int i = 2; i < packet.length - 1; i++)
        {
            int temp = Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{packet[i]}), 16);
            currTotalNum = (currTotalNum + temp) & 0xff;
        }
        return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(256 - currTotalNum & 0xff))[0];
    }
    //endregion 打印机操作函数

    //region 缓存数据操作打印机指令
    /*************************************************************
     * 函数描述：
     *         操作发送指令缓存数据阶段
     ************************************************************/
    /**
     * 出纸模式
     */
    private byte[] operatePaper(int inputValue, ixvodorPrinterOperateAPI.OperatePrinterType operateType)//出纸模式
    {
        // Seven bytes: start byte, length 7, type, direction, a fixed 1, the value and the
        // checksum.
        byte[] sendDataByte = new byte[7];
        sendDataByte[0] = (byte) 0x66;//包起始字节
        sendDataByte[1] = (byte) (sendDataByte.length & 0xff);//包长度
        sendDataByte[2] = (byte) 0xA2;//包类型
        // operateIntoPaper sends 0 in byte 3, and operateBackPaper and any other type send 1.
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateIntoPaper)//操作枚举类型
            sendDataByte[3] = 0;
        else
            sendDataByte[3] = 1;
        sendDataByte[4] = 1;
        // Only the low 8 bits are kept. For example, a value of 300 is sent as 44.
        sendDataByte[5] = (byte) (inputValue & 0xff);
        // The checksum is computed last, over the six bytes already filled in.
        sendDataByte[6] = getCheckNum(sendDataByte);//校验
        return sendDataByte;
    }
    /**
     * 浓度调节
     */
    private byte[] operateDarkness(int darkness)//浓度调节
    {
        // The level is clamped to 1..20. For example, 0 is sent as 1 and 25 as 20.
        if (darkness < 1)
            darkness = 1;
        if (darkness > 20)
            darkness = 20;

        // Five bytes: start, length 5, type, level and checksum. For example, level 10 gives a
        // checksum of 256 minus (0x66+5+0xA5+10 masked).
        byte[] sendDataByte = new byte[5];
        sendDataByte[0] = (byte) 0x66;//包起始字节
        sendDataByte[1] = (byte) (sendDataByte.length & 0xff);//包长度
        sendDataByte[2] = (byte) 0xA5;//包类型
        sendDataByte[3] = (byte) (darkness & 0xff);//浓度
        sendDataByte[4] = getCheckNum(sendDataByte);//校验
        return sendDataByte;
    }
    /**
     * 切刀操作
     */
    private byte[] operateCuttingPaper(ixvodorPrinterOperateAPI.OperatePrinterType operateType, int operateInt)//切刀操作
    {
        // Six bytes: start, length 6, type, value byte, mode and checksum.
        byte[] sendDataByte = new byte[6];
        sendDataByte[0] = (byte) 0x66;//包起始字节
        sendDataByte[1] = (byte) (sendDataByte.length & 0xff);//包长度
        sendDataByte[2] = (byte) 0xE5;//包类型
        // Carries 0 for the cutting-type query and 1 for the tear and cut commands.
        sendDataByte[3] = (byte) (operateInt & 0xff);

        // Tear is 0, manual cut 1, and every other type, including the query, is 2.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper)
            sendDataByte[4] = 0;
        else if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper)
            sendDataByte[4] = 1;
        else
            sendDataByte[4] = 2;
        sendDataByte[5] = getCheckNum(sendDataByte);//校验
        return sendDataByte;
    }
    /**
     * 指令握手
     */
    private byte[] operateA0ShakeHand()//指令握手
    {
        // The fixed checksum 0xF5 equals what getCheckNum gives for these bytes: 0x66+0x05+0xA0 =
        // 0x10B, then 256-0x0B = 0xF5.
        byte[] sendDataByte =
                {
                        (byte) 0x66,//包起始字节
                        (byte) 0x05,//包长度
                        (byte) 0xA0,//包类型
                        (byte) 0x00,//保留字节
                        (byte) 0xF5//校验
                };
        return sendDataByte;
    }
    /**
     * 查询10协议打印机属性
     */
    private byte[] operate10Check()//10协议查询打印机属性
    {
        // New-protocol packets put a sequence byte at index 2 and the type at index 3, one byte
        // later than the older layout.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = (byte) 0x66;//包起始字节
        send10Byte[1] = (byte) (send10Byte.length & 0xff);//包长度
        send10Byte[2] = (byte) 0x00;//包序号
        send10Byte[3] = (byte) 0x10;//包类型标识符
        send10Byte[4] = 0;
        // For example, 0x66+6+0+0x10+0 = 124, so the checksum is 132 (0x84).
        send10Byte[5] = getCheckNum(send10Byte);
        return send10Byte;
    }
    /**
     * 检测打印机属性
     */
    private byte[] operateCheck()//查询打印机属性
    {
        // 0x66+0x05+0xA1 = 0x10C, masked to 12, and 256-12 = 244 = 0xF4, matching the fixed last
        // byte.
        byte[] sendDataByte =
                {
                        (byte) 0x66,//包起始字节
                        (byte) 0x05,//包长度
                        (byte) 0xA1,//包类型
                        (byte) 0x00,//保留字节
                        (byte) 0xF4//校验
                };
        return sendDataByte;
    }
    /**
     * 检测P70打印机属性
     */
    private byte[] operateP70_A1Check()//P70查询打印机属性
    {
        // P70 queries are fixed 9-byte packets that differ only in the final byte. No checksum is
        // computed for them here.
        byte[] sendA1Byte = new byte[]{
                (byte) 0x06,
                (byte) 0x0A,
                (byte) 0x16,
                (byte) 0x0F,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xA1};
        return sendA1Byte;
    }
    /**
     * 检测P70打印机属性
     */
    private byte[] operateP70_B5Check()//P70查询打印机属性
    {
        // Same frame as the A1 query with a different final byte. Its reply must reach 16 bytes
        // for doOperatePrinterCommand to use it.
        byte[] sendB5Byte = new byte[]{
                (byte) 0x06,
                (byte) 0x0A,
                (byte) 0x16,
                (byte) 0x0F,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xB5};
        return sendB5Byte;
    }
    /**
     * 检测P70S打印机属性
     */
    private byte[] operateP70S_A1Check()//P70S查询打印机属性
    {
        // The last byte 0xF3 is what getP70SCheckNum computes for bytes 2 to 6 of this packet.
        byte[] sendA1Byte = new byte[]{
                (byte) 0x06,
                (byte) 0x00,
                (byte) 0x66,
                (byte) 0xA1,
                (byte) 0x06,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xF3};
        return sendA1Byte;
    }
    /**
     * 查询打印机名称
     */
    private byte[] operatePrinterName()//查询打印机名称
    {
        // 0x66+0x05+0xB5 = 0x120, masked to 0x20, and 256-32 = 224 = 0xE0, matching the fixed
        // checksum.
        byte[] sendDataByte =
                {
                        (byte) 0x66,//包起始字节
                        (byte) 0x05,//包长度
                        (byte) 0xB5,//包类型
                        (byte) 0x00,//保留字节
                        (byte) 0xE0//校验
                };
        return sendDataByte;
    }
    /**
     * 设置充电设备
     */
    private byte[] operatePrinterCharge()
    {
        //xx 00 B9 00 xx
        byte[] sendDataByte = new byte[5];
        // New-protocol printers get a sixth byte, a zero sequence byte, which shifts the type one
        // position right.
        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
        {
            sendDataByte = new byte[6];
        }
        int byteIndex = 0;
        sendDataByte[byteIndex++] = (byte) 0x66;//包起始字节
        sendDataByte[byteIndex++] = (byte) (sendDataByte.length & 0xff);//包长度
        // byteIndex walks the layout. For example, old 0x66,5,0xB9,0 gives checksum 0xDC, and new
        // 0x66,6,0,0xB9,0 gives 0xDB.
        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
        {
            sendDataByte[byteIndex++] = 0;
        }
        sendDataByte[byteIndex++] = (byte) 0xB9;//包类型标识符
        sendDataByte[byteIndex++] = 0x00;
        // getCheckNum reads the array while the last slot is still 0, which it excludes anyway.
        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);//校验和
        return sendDataByte;
    }
    /**
     * 发送标签模板型号给打印机
     */
    private byte[] operateSendModelID(int modelId)
    {
        // Six bytes with the model id in bytes 3 and 4.
        byte[] sendDataByte = new byte[6];
        sendDataByte[0] = (byte) 0x66;//包起始字节
        sendDataByte[1] = (byte) (sendDataByte.length & 0xff);//包长度
        sendDataByte[2] = (byte)0xBD;//包类型
        // The id goes through the byte helper's hex conversion. The byte order placed into the
        // packet then depends on whether the id exceeds 255.
        byte[] tempModelIdByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(modelId));
        // Ids above 255 place array index 1 in byte 3 and index 0 in byte 4. Smaller ids use index
        // 0 in byte 3 and a zero in byte 4.
        if(modelId > 255)
        {
            sendDataByte[3] = tempModelIdByteArray[1];
            sendDataByte[4] = tempModelIdByteArray[0];
        }
        else
        {
            sendDataByte[3] = tempModelIdByteArray[0];
            sendDataByte[4] = 0;
        }
        sendDataByte[5] = getCheckNum(sendDataByte);//校验
        return sendDataByte;
    }
    /**
     * 获取打印机固件信息
     */
    private byte[] operatePrinterFirmware()
    {
        // Five-byte new-protocol query: start, length, sequence 0, type 0x50, checksum.
        // 0x66+5+0+0x50 = 187, so the checksum is 69 (0x45).
        byte[] sendDataByte = new byte[5];
        sendDataByte[0] = (byte) 0x66;//包起始字节
        sendDataByte[1] = (byte) (sendDataByte.length & 0xff);//包长度
        sendDataByte[2] = (byte) 0x00;//包序号
        sendDataByte[3] = (byte) 0x50;//获取固件
        sendDataByte[4] = getCheckNum(sendDataByte);//校验和
        return sendDataByte;
    }
    //endregion 缓存数据操作打印机指令

    //region 发送Byte数据给打印机
    /*************************************************************
     * 函数描述：
     *         操作发送指令阶段
     ************************************************************/
    /**
     * 方法函数：
     *          发送Byte数据给打印机，返回打印机执行结果
     * 参数：
     *          sendByte需要发送1数据
     * 返回:
     *          返回打印机返回的数据
     */
    public synchronized byte[] sendMessage(byte[] sendByte)
    {
        // Accepts a reply of any length and toasts errors.
        return sendMessage(sendByte, 0, true, 0);
    }
    /**
     * 方法函数：
     *          发送Byte数据给打印机，返回打印机执行结果
     * 参数：
     *          sendByte需要发送1数据
     *          recLen返回字节数据包的长度
     * 返回:
     *          返回打印机返回的数据
     */
    public synchronized byte[] sendMessage(byte[] sendByte, int recLen)
    {
        // A reply shorter than recLen counts as a failure and returns null.
        return sendMessage(sendByte, recLen, true, 0);
    }
    /**
     * 方法函数：
     *          发送Byte数据给打印机，返回打印机执行结果
     * 参数：
     *          sendByte需要发送1数据
     *          recLen返回字节数据包的长度
     *          isSendErrorMessage是否发送错误信息
     *          readDataTimeout读取返回数据的时间参数
     * 返回:
     *          返回打印机返回的数据
     */
    public synchronized byte[] sendMessage(byte[] sendByte, int recLen, boolean isSendErrorMessage, int readDataTimeout)
    {
        // Synchronized on the helper, so all command exchanges from any thread run one at a time.
        byte[] _callbackByte = null;
        try
        {
            // Not connected: posts Connect_Error only when allowed and returns before touching the
            // heartbeat pause.
            if (!isConnected())
            {
                if(isSendErrorMessage)
                    myHandler.sendEmptyMessage(Connect_Error);
                return _callbackByte;
            }
            // Pauses the heartbeat, then waits in 10 ms steps, without a timeout, for any
            // heartbeat exchange already running to finish.
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(true);
            while (isCheckingConnection())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // A null packet posts OperateError when allowed and returns null.
            if (sendByte == null)
            {
                if(isSendErrorMessage)
                    myHandler.sendEmptyMessage(OperateError);
                return _callbackByte;
            }
            else
            {
                byte[] tempSendByte;
                // Debug output shows at most the first 32 bytes. The full packet is still sent
                // below.
                if(sendByte.length > 32)
                {
                    tempSendByte = new byte[32];
                    System.arraycopy(sendByte,0, tempSendByte, 0, 32);
                }
                else
                {
                    tempSendByte = new byte[sendByte.length];
                    System.arraycopy(sendByte,0, tempSendByte, 0, sendByte.length);
                }
                if(isOutputDebugMessage())
                    ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Send, tempSendByte);
            }
            // The full packet goes out, and the helper reads up to recLen bytes within
            // readDataTimeout.
            _callbackByte = ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteData(sendByte, recLen, readDataTimeout);
            if(isOutputDebugMessage())
                ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Receive, _callbackByte);
            // For example, with recLen 13 a 10-byte reply becomes null, and Socket_Error is posted
            // when allowed.
            if (_callbackByte == null || _callbackByte.length < recLen)
            {
                if(isSendErrorMessage)
                    myHandler.sendEmptyMessage(Socket_Error);
                _callbackByte = null;
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged, and the method returns whatever reply had been stored before
            // the failure, often null.
            System.out.println("异步返回打印消息异常，原因：" + ex.getMessage());
        }
        // The heartbeat resumes only when no job is printing and no firmware update is running.
        if(!isPrinting() && !isUpdatingFirmware())
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        return _callbackByte;
    }
    /**
     * 方法函数：
     *          发送Byte数据给打印机
     * 参数：
     *          sendByte需要发送的数据
     */
    protected synchronized void sendMessagePro(byte[] sendByte)
    {
        // Fire-and-forget variant: the same connection and null guards, but error toasts are
        // always posted and no reply is read.
        try
        {
            if (!isConnected())
            {
                myHandler.sendEmptyMessage(Connect_Error);
                return;
            }
            // Same pause-and-wait handshake with the heartbeat as sendMessage, so a write never
            // overlaps a status check.
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(true);
            while (isCheckingConnection())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if (sendByte == null)
            {
                myHandler.sendEmptyMessage(OperateError);
                return;
            }
            else
            {
                byte[] tempSendByte;
                if(sendByte.length > 32)
                {
                    tempSendByte = new byte[32];
                    System.arraycopy(sendByte,0, tempSendByte, 0, 32);
                }
                else
                {
                    tempSendByte = new byte[sendByte.length];
                    System.arraycopy(sendByte,0, tempSendByte, 0, sendByte.length);
                }
                if(isOutputDebugMessage())
                    ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Send, tempSendByte);
            }
            // Writes the packet through the connection helper without waiting for a reply.
            ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteDataPro(sendByte);
        }
        catch (Exception ex)
        {
            System.out.println("发送打印消息异常，原因：" + ex.getMessage());
        }
        // Same rule as sendMessage: the heartbeat resumes only when idle.
        if(!isPrinting() && !isUpdatingFirmware())
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
    }
    //endregion 发送Byte数据给打印机

    //region 打印机接口实现方法
    /**
     * 连接打印机后获取打印机横/纵向分辨率等信息回调接口
     */
    @Override
    public byte[] CheckPrinterAttributeEvent()
    {
        // Called by the connection helper after connecting. Its return value is the last attribute
        // reply, or null during a firmware update.
        if(this.isUpdatingFirmware())//正在升级打印机固件，直接退出
            return null;
        return CheckPrinterAttributeOperate();
    }
    /**
     * Queries the printer up to four times, then stores the RFID flag and both resolutions,
     * falling back to 203/203 non-RFID if nothing usable came back.
     */
    private byte[] CheckPrinterAttributeOperate()
    {
        // Locals are used and committed only at the end, so readers never see a half-updated set
        // of attributes.
        boolean isRFIDPrinter = false;
        PrinterDPI printerHorizontalDPI = PrinterDPI.DPI_203;
        PrinterDPI printerVerticalDPI = PrinterDPI.DPI_203;
        String printerName = getPrinterName().toLowerCase(Locale.US);
        byte[] reByte = null;
        // Decremented before each attempt, so the loop runs with 3, 2, 1 and 0, four attempts in
        // all.
        int CheckPrinterDPITimes = 3;
        while(CheckPrinterDPITimes >= 0)
        {
            CheckPrinterDPITimes--;
            // P70 names reuse the check command, which for non-S models already combines the A1
            // and B5 replies.
            if(printerName.startsWith("p70"))
            {
                reByte = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
                if (reByte != null)
                {
                    if(printerName.startsWith("p70s"))
                    {
                        // P70S replies must carry 0xA1 at index 2 and reach 15 bytes. Character 4
                        // of byte 12's binary string is the RFID flag, and byte 14 equal to 1
                        // means 300 DPI.
                        if (reByte.length >= 15 && reByte[2] == (byte) 0xA1)
                        {
                            byte tempByte = reByte[12];
                            String binString = ixvodorPrinterByteHelper.Bytes2Bin(tempByte);
                            char getChar = binString.charAt(4);
                            if(getChar == '1')
                                isRFIDPrinter = true;
                            tempByte = reByte[14];
                            if (tempByte == (byte) 0x01)
                            {
                                printerHorizontalDPI = PrinterDPI.DPI_300;
                                printerVerticalDPI = PrinterDPI.DPI_300;
                            }
                            else
                            {
                                printerHorizontalDPI = PrinterDPI.DPI_203;
                                printerVerticalDPI = PrinterDPI.DPI_203;
                            }
                        }
                    }
                    else
                    {
                        // Other P70 replies must carry 0xA1 at index 8 and reach 20 bytes. The
                        // flag is in byte 17 and byte 19 equal to 2 means 300 DPI, otherwise 203.
                        if(reByte.length >= 20 && reByte[8] == (byte) 0xA1)
                        {
                            byte tempByte = reByte[17];
                            String binString = ixvodorPrinterByteHelper.Bytes2Bin(tempByte);
                            char getChar = binString.charAt(4);
                            if(getChar == '1')
                                isRFIDPrinter = true;
                            tempByte = reByte[19];
                            if (tempByte == (byte) 0x02)
                            {
                                printerHorizontalDPI = PrinterDPI.DPI_300;
                                printerVerticalDPI = PrinterDPI.DPI_300;
                            }
                            else
                            {
                                printerHorizontalDPI = PrinterDPI.DPI_203;
                                printerVerticalDPI = PrinterDPI.DPI_203;
                            }
                        }
                    }
                }
            }
            else if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName))
            {
                reByte = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
                // A new-protocol reply counts only if byte 3 echoes 0x10. Anything else leaves the
                // 203 defaults.
                if (reByte != null && reByte.length >= 4 && reByte[3] == (byte)0x10)
                {
                    if (reByte.length >= 7)
                    {
                        // The RFID flag is character 1 of byte 6's binary string.
                        String binString = ixvodorPrinterByteHelper.Bytes2Bin(reByte[6]);
                        char char_rfid = binString.charAt(1);

                        if(char_rfid == '1')
                            isRFIDPrinter = true;

                        // The low 3 bits pick the horizontal DPI. For example, 0x51 & 0x07 = 1
                        // gives 300, and codes 5 to 7 keep 203.
                        int byteInt = reByte[6] & 0x07;
                        if (byteInt == 0)
                            printerHorizontalDPI = PrinterDPI.DPI_203;
                        if (byteInt == 0x01)
                            printerHorizontalDPI = PrinterDPI.DPI_300;
                        if (byteInt == 0x02)
                            printerHorizontalDPI = PrinterDPI.DPI_600;
                        if (byteInt == 0x03)
                            printerHorizontalDPI = PrinterDPI.DPI_178;
                        if (byteInt == 0x04)
                            printerHorizontalDPI = PrinterDPI.DPI_288;
                    }
                    if(reByte.length >= 16)
                    {
                        int byteInt = reByte[15] & 0x0f;
                        // Vertical code 0 defaults to 300 DPI, but c18 names use 178 and p31 names
                        // use 288. Codes 1 to 5 map directly, and higher codes keep 203.
                        if (byteInt == 0)
                        {
                            printerVerticalDPI = PrinterDPI.DPI_300;
                            if (printerName.startsWith("c18"))
                                printerVerticalDPI = PrinterDPI.DPI_178;
                            if (printerName.startsWith("p31"))
                                printerVerticalDPI = PrinterDPI.DPI_288;
                        }
                        if (byteInt == 0x01)
                        {
                            printerVerticalDPI = PrinterDPI.DPI_203;
                        }
                        if (byteInt == 0x02)
                        {
                            printerVerticalDPI = PrinterDPI.DPI_300;
                        }
                        if (byteInt == 0x03)
                        {
                            printerVerticalDPI = PrinterDPI.DPI_600;
                        }
                        if (byteInt == 0x04)
                        {
                            printerVerticalDPI = PrinterDPI.DPI_178;
                        }
                        if (byteInt == 0x05)
                        {
                            printerVerticalDPI = PrinterDPI.DPI_288;
                        }
                    }
                }
            }
            else
            {
                // Older printers get a 0xAE query, and the last byte is replaced with its
                // checksum: 0x66+4+0xAE = 280, masked to 24, giving 0xE8.
                byte[] sendByte = {(byte) 0x66, 0x04, (byte) 0xAE, 0x00};
                sendByte[sendByte.length - 1] = getCheckNum(sendByte);
                reByte = sendMessage(sendByte, 0, false, 0);
                // Byte 4 of a reply of at least 6 bytes selects one of four horizontal modes, and
                // unknown values keep 203.
                if (reByte != null && reByte.length >= 6)
                {
                    if (reByte[4] == 0x01)
                        printerHorizontalDPI = PrinterDPI.DPI_203;
                    if (reByte[4] == 0x04)
                        printerHorizontalDPI = PrinterDPI.DPI_203_FontArea;
                    if (reByte[4] == 0x02)
                        printerHorizontalDPI = PrinterDPI.DPI_300;
                    if (reByte[4] == 0x03)
                        printerHorizontalDPI = PrinterDPI.DPI_300_FontArea;
                }
                // Older printers always use 203 vertically, whatever the reply.
                printerVerticalDPI = PrinterDPI.DPI_203;
            }
            // Waits 50 ms after a null reply before retrying, including after the last attempt.
            if(reByte == null)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // Any non-null reply ends the retries, even one whose header check failed and left
                // the defaults.
                break;
            }
        }

        if(reByte == null)
            System.out.println("获取打印头分辨率失败，设置默认DPI！");
        // Commits results even after four failures, then clears the checking flag so a waiting
        // producer can continue.
        setRFIDPrinter(isRFIDPrinter);
        setPrinterHorizontalDPI(printerHorizontalDPI);
        setPrinterVerticalDPI(printerVerticalDPI);
        setCheckingPrinterAttribute(false);
        // Returns the last raw reply, or null, to the connection helper.
        return reByte;
    }
    @Override
    public void UpdatePrinterConnection(boolean isConnected, Object deviceObject)//连接打印机后获取打印机连接状态回调接口
    {
        // Forwards only when a connection listener is set. Otherwise the change is dropped.
        if(iPrinterConnectionInterface != null)
            iPrinterConnectionInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
    }
    @Override
    public void PrinterDisconnectReason(PrinterDisconnectReason printerDisconnectReason)//连接打印机后由于某些问题，导致连接失败回调接口
    {
        if(iPrinterConnectionInterface != null)
            iPrinterConnectionInterface.OnPrinterDisconnectChangeListener(printerDisconnectReason);
    }
    @Override
    public void OnPrinterAutoCheckStatusEvent(byte[] callbackData)//连接打印机后通过心跳包返回的状态回调接口
    {
        // Heartbeat data is parsed only when a status listener is set and data arrived.
        if(iPrinterAutoCheckStatusInterface != null && callbackData != null)
        {
            List<OperateCheckStatus> operateCheckStatusList = new ArrayList<>();
            // Requests every status, so the listener gets a full map, with empty strings where
            // this printer family or the data length does not apply.
            for(OperateCheckStatus status : OperateCheckStatus.values())
            {
                operateCheckStatusList.add(status);
            }

            HashMap<OperateCheckStatus, Object> resultHash = parsePrinterStatus(operateCheckStatusList, callbackData);
            iPrinterAutoCheckStatusInterface.OnPrinterAutoCheckStatusEvent(resultHash);
        }
    }
    /**
     * 设置settings设置标签属性回调对象
     *
     * @param _iPrinterSetLabelParamInterface
     */
    public void setIPrinterSetLabelParamInterface(IPrinterSetLabelParamInterface _iPrinterSetLabelParamInterface)
    {
        // Setting this makes the per-label callback win over any list callback for later jobs.
        iPrinterSetLabelParamInterface = _iPrinterSetLabelParamInterface;
    }
    /**
     * 设置标签参数列表回调对象（打印开始时一次取得全部标签参数）
     */
    public void setIPrinterSetLabelParamListInterface(ixvodorPrinterOperateAPI.IPrinterSetLabelParamListInterface _iPrinterSetLabelParamListInterface)
    {
        // Used only when no per-label callback is set.
        iPrinterSetLabelParamListInterface = _iPrinterSetLabelParamListInterface;
    }
    /**
     * 设置operateHelper回调对象
     *
     * @param _iPrinterOperationInterface
     */
    public void setIPrinterOperationInterface(IPrinterOperationInterface _iPrinterOperationInterface)
    {
        iPrinterOperationInterface = _iPrinterOperationInterface;
    }
    /**
     * 设置operateHelper回调对象
     *
     * @param _iPrinterAutoPauseInterface
     */
    public void setIPrinterAutoPauseInterface(IPrinterAutoPauseInterface _iPrinterAutoPauseInterface)
    {
        iPrinterAutoPauseInterface = _iPrinterAutoPauseInterface;
    }
    /**
     * 设置打印机连接/断开状态监听回调
     * @param _iPrinterConnectionInterface
     */
    public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface)
    {
        iPrinterConnectionInterface = _iPrinterConnectionInterface;
    }
    public IPrinterConnectionInterface getIPrinterConnectionInterface()
    {
        return this.iPrinterConnectionInterface;
    }
    /**
     * 设置打印机状态监听回调
     * @param iPrinterAutoCheckStatusInterface
     */
    public void setIPrinterCheckStatusInterface(IPrinterAutoCheckStatusInterface iPrinterAutoCheckStatusInterface)
    {
        // Sets the heartbeat status listener used by OnPrinterAutoCheckStatusEvent, not a one-off
        // check listener.
        this.iPrinterAutoCheckStatusInterface = iPrinterAutoCheckStatusInterface;
    }
    //endregion 打印机接口实现方法

    //region 进度提示类型
    public enum AsyncProcessMessage
    {
        /**
         * Picks which counter the progress message shows: preprint uses the current print number,
         * printed uses the sent count with a floor of 1.
         */
        waiting,
        preprint,
        printed
    }
    /**
     * Any value other than waiting or pausing yields the printing title.
     */
    public enum AsyncProcessTitle
    {
        printing,
        waiting,
        pausing
    }
    /**
     * Returning true makes pausedPrintThread return while still paused, without restoring the
     * printing text.
     */
    public interface IPausedPrintThreadListener
    {
        boolean onPausedStateChangeEvent();
    }
    //endregion 进度提示类型

    //region 核心类操作
    public class MyDotArrayThread
    {
        /**
         * The most recently started producer thread. Each start replaces the reference, and
         * stopping interrupts only this one.
         */
        private Thread dotArrayThread;//打印线程类
        /**
         * Volatile because the producer writes it while teardown and the sender read it from other
         * threads.
         */
        private volatile boolean isDotArrayThreadRunning = false;//当前流程是否正在生成点阵线程
        /**
         * Incremented once for each label PrivateDotArrayThread handles, whether it is queued,
         * failed or skipped. doClearPrinterParam resets it to 0.
         */
        private int printWaitCount = 0;//打印机是否正在生成点阵操作的数量
        /**
         * One entry per label in order, null for a label whose generation failed. The head is
         * replaced in place by DotArrayReSetThreadStart.
         */
        private ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> currDotByteArrayList = null;//待打印打印点阵数据列表
        /**
         * This list and the next two get one entry per queued label, but only on RFID printers,
         * keeping each index aligned with the dot-array queue.
         */
        private ArrayList<String> rfidStringList = null;//待写入RFID数据列表
        private ArrayList<RFIDStorageLocation> rfidStorageLocationList = null;//待写入RFID数据类型列表
        private ArrayList<RFIDStorageByteType> rfidStorageByteTypeList = null;//待写入RFID数据存储类型列表
        /**
         * Holds width and height pairs, added only for labels that passed the content check, so it
         * can be shorter than the queue.
         */
        private ArrayList<int[]> labelRectangleList = null;//标签打印大小
        public ArrayList<int[]> getLabelRectangleList()
        {
            if(labelRectangleList == null)
                labelRectangleList = new ArrayList<>();
            return labelRectangleList;
        }
        private void addLabelRectangle(int[] labelRectangle)
        {
            getLabelRectangleList().add(labelRectangle);
        }

        public MyDotArrayThread()
        {
            // The queue is created eagerly, and the other lists lazily by their getters, so all
            // getters return non-null.
            currDotByteArrayList = new ArrayList<>();
        }

        public boolean isDotArrayThreadRunning()
        {
            return isDotArrayThreadRunning;
        }
        /**
         * The producer has ended and no label is waiting. The running flag is read first: the
         * producer clears it only after queuing its last label, so a sender that saw an empty
         * queue just before the end still finds that label here.
         */
        public boolean isDotArrayQueueEnded()
        {
            return !isDotArrayThreadRunning && (getPrintWaitCount() == 0 || getCurrDotByteArrayList().size() == 0);
        }
        /**
         * Lets callers that hold only the producer reach its helper.
         */
        ixvodorPrinterOperateHelper getHelper()//所属的打印操作类
        {
            return ixvodorPrinterOperateHelper.this;
        }
        public Thread getPreviousThread()//最近启动的点阵生成线程
        {
            return dotArrayThread;
        }
        /**
         * Allows the running flag to be set from outside, for example by code that drives
         * printLabel itself.
         */
        void setRunning(boolean isRunning)//设置是否正在生成点阵
        {
            isDotArrayThreadRunning = isRunning;
        }
        /**
         * Produces one label synchronously on the caller's thread, under the same lock as the
         * producer thread.
         */
        void printLabel(int tempInt, PrinterDPI tempType)//生成第tempInt张标签的点阵并加入队列
        {
            PrivateDotArrayThread(tempInt, tempType);
        }
        public int getPrintWaitCount()
        {
            return printWaitCount;
        }
        public void setPrintWaitCount(int printWaitCount)
        {
            this.printWaitCount = printWaitCount;
        }
        public ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> getCurrDotByteArrayList()
        {
            if(currDotByteArrayList == null)
                currDotByteArrayList = new ArrayList<>();
            return currDotByteArrayList;
        }
        public void addCurrDotByteArray(ArrayList<ixvodorPrinterByteArrayHelper> dotByteArrayList)
        {
            getCurrDotByteArrayList().add(dotByteArrayList);
        }
        public ArrayList<String> getRfidStringList()
        {
            if(rfidStringList == null)
                rfidStringList = new ArrayList<>();
            return rfidStringList;
        }
        private void addRfidString(String rfidString)
        {
            getRfidStringList().add(rfidString);
        }
        public ArrayList<RFIDStorageLocation> getRfidStorageLocationList()
        {
            if(rfidStorageLocationList == null)
                rfidStorageLocationList = new ArrayList<>();
            return rfidStorageLocationList;
        }
        private void addRfidStorageLocation(RFIDStorageLocation rfidStorageLocation)
        {
            getRfidStorageLocationList().add(rfidStorageLocation);
        }
        public ArrayList<RFIDStorageByteType> getRfidStorageByteTypeList()
        {
            if(rfidStorageByteTypeList == null)
                rfidStorageByteTypeList = new ArrayList<>();
            return rfidStorageByteTypeList;
        }
        private void addRfidStorageByteType(RFIDStorageByteType rfidStorageByteType)
        {
           getRfidStorageByteTypeList().add(rfidStorageByteType);
        }

        /**
         * True while a regeneration of the head entry is running. Callers can poll
         * isDotArrayReseting before reading the head.
         */
        private boolean DotArrayReseting = false;//是否正在重新生成打印点阵
        /**
         * 重新生成队首标签的打印点阵
         * @param labelParam
         */
        public void DotArrayReSetThreadStart(final ixvodorPrinterLabelParamHelper labelParam, final ixvodorPrinterOperateAPI.PrinterDPI tempType)
        {
            // Set before the thread starts, so a poll right after this call already sees it.
            DotArrayReseting = true;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Removing then reinserting at index 0 keeps the other entries in place.
                        // An empty queue throws here, and the catch inserts null at the head.
                        getCurrDotByteArrayList().remove(0);
                        ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = ixvodorPrinterManager.getInstance().CreateDotArray(
                                ixvodorPrinterOperateHelper.this,
                                labelParam);
                        getCurrDotByteArrayList().add(0, blockByteArray);
                    }
                    catch (Exception ex)
                    {
                        System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
                        // A failure leaves null at the head, the same marker PrivateDotArrayThread
                        // uses for a failed label.
                        getCurrDotByteArrayList().add(0, null);
                    }
                    finally
                    {
                        // Cleared in finally, so the flag drops even when generation fails.
                        DotArrayReseting = false;
                    }

                }
            }).start();
        }
        public boolean isDotArrayReseting()
        {
            return DotArrayReseting;
        }
        public void DotArrayThreadStart()
        {
            // Builds a new producer thread each time and keeps only the latest reference.
            dotArrayThread = DotArrayThread();
            dotArrayThread.start();
        }
        public void StopDotArrayThread()
        {
            // An interrupt only cuts short a sleep in the producer's loops. They end on the stop
            // flag or on their own conditions.
            if(dotArrayThread != null)
                dotArrayThread.interrupt();
            dotArrayThread = null;
        }
        private Thread DotArrayThread()
        {
            return new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Waits up to 5000 ms for any heartbeat exchange and the post-connect
                    // attribute check to finish before producing.
                    int waitMilliseconds = 5000;
                    long startTime = new Date().getTime();
                    //region 循环等待当前不处于心跳检测流程
                    while (isCheckingConnection() || isCheckingPrinterAttribute())
                    {
                        if (new Date().getTime() - startTime > waitMilliseconds)
                        {
                            if(isCheckingConnection())
                                System.out.println("等待心跳结束超时，超时时间" + waitMilliseconds/1000 + "秒！");
                            else
                                System.out.println("获取打印机属性超时，超时时间" + waitMilliseconds/1000 + "秒！");
                            // A timeout fails the whole job with -1, which runs the full teardown.
                            callbackPrinterOperateInterface(-1);
                            return;
                        }
                        // A stop during the wait returns quietly, since the stopping code handles
                        // the teardown.
                        if (isStopPrintThread())
                        {
                            System.out.println("取消点阵换算！");
                            return;
                        }
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // A null resolution triggers one extra attribute check. If it still comes back
                    // null, the job fails with -1.
                    int reSendTimes = 1;
                    while(getPrinterHorizontalDPI() == null || getPrinterVerticalDPI() == null)//打印头分辨率为空时重新获取
                    {
                        if(reSendTimes <= 0)
                        {
                            System.out.println("尝试再次获取打印头分辨率失败！");
                            callbackPrinterOperateInterface(-1);
                            return;
                        }
                        CheckPrinterAttributeOperate();
                        reSendTimes--;
                    }
                    //endregion 循环等待当前不处于心跳检测流程

                    /**
                     * region 判断是否要打印
                     */
                    System.out.println("当前打印头分辨率为：======>" + getPrinterHorizontalDPI() + " * " + getPrinterVerticalDPI());

                    // Only a count of 0 or less stops here, and it fails the job with -1.
                    if (getPrintListCount() <= 0)
                    {
                        System.out.println("未设置待打印标签总张数！======>setPrintListCount");
                        callbackPrinterOperateInterface(-1);
                        return;
                    }

                    // Resets the dialog to the printing title and pre-print counter before the
                    // first label.
                    ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
                    /**
                     * endregion 判断是否要打印
                     */
                    isDotArrayThreadRunning = true;
                    // The running flag is set just before this loop. The label count is re-read on
                    // each pass, so a change during the job alters how many labels are produced.
                    for (int tempInt = 0; tempInt < getPrintListCount(); tempInt++)
                    {
                        // Each pass first sleeps in 100 ms steps while the producer is paused and
                        // no stop is requested.
                        try
                        {
                            //region 暂停打印操作
                            while(isPauseDotArrayThread() && !isStopPrintThread())
                            {
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            //endregion 暂停打印操作

                            //region 打印内存操作日志
                            long maxMemory = Runtime.getRuntime().maxMemory();
                            // Memory use is logged before every label.
                            long totalMemory = Runtime.getRuntime().totalMemory();
                            long freeMemory = Runtime.getRuntime().freeMemory();
                            System.out.println("======> maxMemory=" + (maxMemory / 1024 / 1024) + "M,"+
                                    "totalMemory=" + (totalMemory / 1024 / 1024) + "M,"+
                                    "freeMemory=" + (freeMemory / 1024 / 1024) + "M");
                            //endregion 打印内存操作日志

                            //region 判断是否停止打印点阵线程
                            if(isStopPrintThread())
                            {
                                // A stop between labels clears the running flag and returns
                                // without queuing anything more.
                                isDotArrayThreadRunning = false;
                                System.out.println("取消点阵换算！");
                                return;
                            }
                            //endregion 判断是否停止打印点阵线程

                            PrivateDotArrayThread(tempInt, getPrinterHorizontalDPI());
                            // PrivateDotArrayThread clears the flag when there is no callback or a
                            // label has nothing to print, which ends production early.
                            if(!isDotArrayThreadRunning)
                                return;
                        }
                        catch (Exception ex)
                        {
                            // Any other exception stops further labels, and the flag is then
                            // cleared below.
                            System.out.println("启动线程失败，原因：" + ex.getMessage());
                            break;
                        }
                    }
                    // Cleared only after the last label is queued, which isDotArrayQueueEnded
                    // relies on.
                    isDotArrayThreadRunning = false;
                }
            });
        }
        /**
         * Synchronized on the producer object, so the producer thread and printLabel callers never
         * build labels at the same time.
         */
        private synchronized void PrivateDotArrayThread(int tempInt, final PrinterDPI tempType)
        {
            boolean isGoOn;
            // A fresh parameter object for the per-label callback. In list mode it is replaced by
            // the list entry.
            ixvodorPrinterLabelParamHelper labelParam = new ixvodorPrinterLabelParamHelper();
            //region 获取设置的参数
            try
            {
                // With no label callback, or a label with nothing to print, the producer ends
                // without queuing an entry; the sender then sees it ended and fails the job with -1.
                if(iPrinterSetLabelParamInterface == null && iPrinterSetLabelParamListInterface == null)
                {
                    System.out.println("未设置标签参数列表回调对象！======>setIPrinterSetLabelParamInterface");
                    isDotArrayThreadRunning = false;
                    setPrintWaitCount( getPrintWaitCount() + 1);
                    return;
                }
                // The per-label callback takes priority and gets a 1-based index, so tempInt 0
                // requests label 1. Each filled object is also appended to the shared parameter
                // list.
                if(iPrinterSetLabelParamInterface != null)
                {
                    iPrinterSetLabelParamInterface.SetLabelParamThread(labelParam, tempInt + 1);
                    getLabelParamList().add(labelParam);
                }
                else
                {
                    // 标签列表回调：首张时一次取得全部标签参数
                    if(tempInt == 0)
                        iPrinterSetLabelParamListInterface.SetLabelParamListThread(getLabelParamList());
                    // List mode reads by index. A list shorter than the label count throws here,
                    // and the catch below queues null for that label.
                    labelParam = getLabelParamList().get(tempInt);
                }
                // RFID printers accept a label with RFID text or with blocks, while other printers
                // require at least one block.
                isGoOn = false;
                if(isRFIDPrinter())
                {
                    if(!labelParam.getRfidString().isEmpty())
                        isGoOn = true;
                    if(labelParam.getBlockParamList().size() > 0)
                        isGoOn = true;
                }
                else
                {
                    if(labelParam.getBlockParamList().size() > 0)
                        isGoOn = true;
                }
                if(!isGoOn)
                {
                    System.out.println("未设置标签参数列表！======>ixvodorPrinterBlockParamHelper");
                    isDotArrayThreadRunning = false;
                    setPrintWaitCount( getPrintWaitCount() + 1);
                    return;
                }
                else
                {
                    // Recorded only for labels that will be generated, as a width and height pair.
                    addLabelRectangle(new int[]{labelParam.getLabelWidth(), labelParam.getLabelHeight()});
                }
            }
            catch (Exception ex)
            {
                System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
                // A failure while getting parameters still queues a null entry and default RFID
                // placeholders, so queue positions stay aligned with label numbers.
                addCurrDotByteArray(null);
                if(isRFIDPrinter())
                {
                    addRfidString("");
                    addRfidStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation.epc);
                    addRfidStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte);
                }
                // Counts the failed label and returns without clearing the running flag, so later
                // labels are still attempted.
                setPrintWaitCount( getPrintWaitCount() + 1);
                return;//退出当前线程，打印标签失败
            }
            //endregion 获取设置的参数
            //region 生成打印点阵
            try
            {
                // The printer manager turns the label's blocks into compressed dot-array data for
                // the current printer.
                ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = ixvodorPrinterManager.getInstance().CreateDotArray(
                        ixvodorPrinterOperateHelper.this, labelParam);//生成打印点阵压缩数据列表
                addCurrDotByteArray(blockByteArray);
                // RFID details are queued at the same index as the dot array, taken from the label
                // parameters.
                if(isRFIDPrinter())
                {
                    addRfidString(labelParam.getRfidString());
                    addRfidStorageLocation(labelParam.getRFIDStorageLocation());
                    addRfidStorageByteType(labelParam.getRFIDStorageByteType());
                }
            }
            catch (Exception ex)
            {
                System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
                // A generation failure queues null plus default RFID placeholders, the same as a
                // parameter failure.
                addCurrDotByteArray(null);
                if(isRFIDPrinter())
                {
                    addRfidString("");
                    addRfidStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation.epc);
                    addRfidStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte);
                }
            }
            // Every label that reaches here counts once, whether generation succeeded or not.
            setPrintWaitCount( getPrintWaitCount() + 1);
            //endregion 生成打印点阵
        }
    }
    //endregion 核心类操作
}
