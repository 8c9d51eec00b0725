/*
 * Runs a Bluetooth label print job on a worker thread and reports progress, status and the result
 * to the shared PrintHelper through SendMsg codes. startPrint picks a bonded supported printer
 * with getDefaultPrinter and opens either an ILabelPrintAPI connection or a PrinterInstance
 * connection that reports back to handlerT20. execPrint then renders every bitmap of every model
 * once per copy. handlerT20 records the page and status the printer reports; a status other than
 * IsOK, or the m_pausePrint flag, makes execPrint return PAUSE and leaves the connection open so
 * resumePrint can continue with the stored models and printer type. ClosePrint releases whichever
 * connection is open.
 */
package com.android.labelprintsdk.presenter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.labelprintsdk.model.LabelModel;
import com.android.labelprintsdk.presenter.PrintHelper.RESULT_STATUS;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.Printers;
import com.prilania.bluetooth.BluetoothUtils;
import com.welsator.labelprintapi.ILabelPrintAPI;
import com.welsator.labelprintapi.LabelPrintAPI;
import com.sdk.PrinterInstance;
import com.sdk.PrinterInstance.T20PrinterSate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrintProgress {
    public static final String TAG = "PrintProgress";

    /**
     * Last page index the printer reported through handlerT20 message 1; ClosePrint compares it
     * with m_totalpage to decide whether a PrinterInstance connection may be closed.
     */
    private int m_currpage = 0;
    /**
     * Recomputed by each execPrint call as the bitmap count over all models times m_numCopy, e.g.
     * models with 3 and 2 bitmaps at 2 copies give 10.
     */
    private int m_totalpage;
    /**
     * Copies of each bitmap, set by startPrintWithProgress and used as the innermost loop bound in
     * execPrint.
     */
    private int m_numCopy = 1;
    /**
     * Checked before each label in execPrint; setting it true makes the running job return PAUSE
     * at the next label.
     */
    public boolean m_pausePrint = false;
    public RESULT_STATUS progressR;
    /**
     * Written from handlerT20 message 2; execPrint returns PAUSE after any label that leaves it
     * other than IsOK.
     */
    public T20PrinterSate m_currentstatus = T20PrinterSate.IsOK;
    /**
     * Static, so every instance reports to the helper passed to the most recent constructor call.
     */
    private static PrintHelper m_ph = null;
    private Context mContext;
    public static PrintProgress m_self = null;
    /**
     * Holds address[0] from getDefaultPrinter; resumePrint passes it to execPrint again.
     */
    public String m_printertype;
    /**
     * Ends up holding the device name (address[2]) after startPrint.
     */
    private String m_printername;
    public List<LabelModel> m_models;
    /**
     * Non-null only while a LabelPrintAPI connection is open; execPrint uses it to choose that
     * path over PrinterInstance.
     */
    private ILabelPrintAPI g_printAPI = null;

    /**
     * Thrown from the selection dialog listeners so control leaves Looper.loop in
     * getDefaultPrinter; it is caught there and the filled array returned.
     */
    public static class SelectviewException extends RuntimeException {
        public static int id = 0;
    }

    //region 打印状态处理句柄
    Handler handlerT20 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries the printed page in arg1, message 2 a printer status ordinal in
            // arg1.
            switch (msg.what) {
                //T20打印进度消息接收器
                case 1:
                    //设置类成员变量当前打印页数
                    m_currpage = msg.arg1;
                    // Forwarded as code 2 with arg1 the current page and arg2 the total, the same
                    // layout execPrint sends when a job starts.
                    Message _msg = new Message();
                    _msg.what = 2;
                    _msg.arg1 = msg.arg1;
                    _msg.arg2 = m_totalpage;
                    m_ph.SendMsg(_msg);
                    break;
                //T20打印状态消息接收器
                case 2:
                    // arg1 is used as an index into T20PrinterSate.values(), so a value outside
                    // that range throws ArrayIndexOutOfBoundsException; the status is then
                    // forwarded as code 99.
                    m_currentstatus = T20PrinterSate.values()[msg.arg1];
                    m_ph.SendMsg(99, msg.arg1, "");
                    break;
                default:
                    break;
            }
        }
    };
    //endregion

    public PrintProgress(PrintHelper ph, Context context) {
        // Each construction replaces the static m_ph and m_self.
        this.mContext = context;
        m_ph = ph;
        m_self = this;
        progressR = PrintHelper.RESULT_STATUS.INIT;
    }

    //region startPrintWithProgress
    public void startPrintWithProgress(final List<LabelModel> models, final Printers printers) {
        startPrintWithProgress(models, printers, 1);
    }

    public void startPrintWithProgress(final List<LabelModel> models, final Printers printers, int nCopy) {
        // Set before the worker thread starts, so a caller reading progressR right after this call
        // sees CLOSED rather than the job result.
        this.progressR = PrintHelper.RESULT_STATUS.CLOSED;
        m_models = models;
        m_numCopy = nCopy;
        // The worker reports the outcome as code 99 with the status ordinal when paused, otherwise
        // as code 4 with the RESULT_STATUS ordinal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                progressR = startPrint(models, printers);
                if (m_ph != null) {
                    if (progressR == RESULT_STATUS.PAUSE)
                        m_ph.SendMsg(99, m_currentstatus.ordinal(), "");
                    else
                        m_ph.SendMsg(4, progressR.ordinal(), "");
                }
            }
        }).start();
    }
    //endregion

    public void resumePrint(final int pageno) {
        // Reuses m_models and m_printertype from the last startPrint and the connection that
        // startPrint left open on PAUSE; pageno is compared with execPrint's 1-based label
        // counter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Visible as PROGRESSING while execPrint runs, then replaced by its result.
                progressR = RESULT_STATUS.PROGRESSING;
                progressR = execPrint(m_models, m_printertype, pageno);
                if (m_ph != null) {
                    if (progressR == RESULT_STATUS.PAUSE)
                        m_ph.SendMsg(99, m_currentstatus.ordinal(), "");
                    else
                        m_ph.SendMsg(4, progressR.ordinal(), "");
                }
            }
        }).start();
    }

    //region 开始打印具体流程
    public RESULT_STATUS startPrint(List<LabelModel> models, Printers printers) {
        RESULT_STATUS result = RESULT_STATUS.SUCCESS;
        //region 获取默认打印机并初始化
        m_printertype = null;
        // When several supported printers are bonded, this call shows a dialog and blocks in
        // Looper.loop until the user picks or cancels.
        String[] address = getDefaultPrinter(printers);
        try {
            // The array holds type, MAC address and name in that order; m_printername ends as the
            // name because the second assignment overwrites the first.
            m_printertype = address[0];
            m_printername = address[1];
            m_printername = address[2];
            //region 返回类型为""时为没有打印机
            if (m_printertype.equals(""))
                return RESULT_STATUS.NOPRINTER;
            //endregion
            //region 返回类型为""时取消打印
            if (m_printertype.equals(""))
                return RESULT_STATUS.PRINTCANCEL;
            //endregion
            m_ph.SendMsg(3, 0, "");
            //region 所有打印机-连接
            if (m_printertype.equals("")) {
                g_printAPI = new LabelPrintAPI();
                // A nonzero return from openPrinter is treated as a failed connection.
                if (g_printAPI.openPrinter(mContext, address[0], address[1]) != 0)
                    return RESULT_STATUS.CONNECT_FAILURE;
            }
            //endregion
            else {
                //region  T20-连接

                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address[1]);
                // handlerT20 is passed so the printer's page and status messages reach this
                // object; the SDK exposes the connection through the static
                // PrinterInstance.mPrinter.
                PrinterInstance.getPrinterInstance(bluetoothDevice, null, 0, handlerT20);
                if (!PrinterInstance.mPrinter.openConnection())
                    return RESULT_STATUS.CONNECT_FAILURE;

                //endregion
            }
        } catch (RuntimeException re) {
            // A RuntimeException, including the bare one getDefaultPrinter rethrows, maps to
            // BLUETOOTHERROR; any other exception maps to PRINTEXCEPTION, with the message kept in
            // m_reason.
            if (m_ph != null)
                m_ph.m_reason = re.getMessage();
            return RESULT_STATUS.BLUETOOTHERROR;
        } catch (Exception e) {
            if (m_ph != null)
                m_ph.m_reason = e.getMessage();
            return RESULT_STATUS.PRINTEXCEPTION;
        }
        //region T20-检查打印机无纸等状态
        if (!m_printertype.equals("")) {
            // Asks the printer for its status; the reply arrives asynchronously through handlerT20
            // message 2.
            if (handlerT20 != null)
                PrinterInstance.mPrinter.chkPrinterStatus();
        }
        //endregion
        //endregion

        //region 打印循环
        try {

            m_ph.SendMsg(3, 0, "开始打印。。。");
            // Start index 0 prints every label and also sends the initial progress message.
            result = execPrint(models, m_printertype, 0);

        } catch (RuntimeException re) {
            if (m_ph != null)
                m_ph.m_reason = re.getMessage();
            return RESULT_STATUS.BLUETOOTHERROR;
        } catch (Exception e) {
            if (m_ph != null)
                m_ph.m_reason = e.getMessage();
            return RESULT_STATUS.PRINTEXCEPTION;
        } finally {
            // result keeps its initial SUCCESS if execPrint throws, so the connection is closed
            // then too; only a PAUSE result keeps it open for resumePrint.
            if (result != RESULT_STATUS.PAUSE) {
                ClosePrint(false);
            }
        }
        //endregion

        return result;
    }
    //endregion

    //region 关闭打印
    public void ClosePrint(boolean bForce) {
        // A LabelPrintAPI connection is closed immediately on every call.
        if (g_printAPI != null) {
            g_printAPI.closePrinter();
            g_printAPI = null;
        }
        if (PrinterInstance.mPrinter != null) {
            // A PrinterInstance connection is closed only when forced or once the reported page
            // reaches the total; otherwise it stays open and a waiting message is sent.
            if (bForce || m_currpage >= m_totalpage) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread prepares its own Looper so the delayed close can be posted
                        // from any caller thread; after 1000 ms it clears the receive handler,
                        // closes the connection and nulls the static mPrinter.
                        Looper.prepare();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PrinterInstance.receiveCallHandler = null;
                                PrinterInstance.mPrinter.closeConnection();
                                PrinterInstance.mPrinter = null;
                            }
                        }, 1000);
                        Looper.loop();
                    }
                }).start();
            } else
                m_ph.SendMsg(3, 0, "等待打印完成");
        }
    }
    //endregion

    //执行打印
    public RESULT_STATUS execPrint(List<LabelModel> models, String printtype, int startidx) {
        // Counts labels 1-based across models, bitmaps and copies, so it matches the page index
        // passed to printT20Label.
        int nLabel = 0;
        try {
            //region 计算全部标签数量
            m_totalpage = 0;
            // getLabelPrintBitmaps is called here to count and again in the print loop to obtain
            // the bitmaps.
            for (int i = 0; i < models.size(); i++) {
                LabelModel labelModel = models.get(i);
                List<Bitmap> listBmp = labelModel.getLabelPrintBitmaps(true);
                for (int j = 0; j < listBmp.size(); j++) {
                    m_totalpage += 1;
                }
            }
            // e.g. 5 bitmaps with 3 copies give a total of 15.
            if (m_numCopy > 1)
                m_totalpage *= m_numCopy;
            //endregion

            //从头开始打印时发送打印进度消息
            if (startidx == 0) {
                // Sent only for a fresh start, so a resumed job does not reset the caller's
                // progress display.
                Message _msg = new Message();
                _msg.what = 2;
                _msg.arg1 = startidx;
                _msg.arg2 = m_totalpage;
                m_ph.SendMsg(_msg);
            }

            // Loop order is model, bitmap, copy, so all copies of one bitmap print back to back.
            for (int i = 0; i < models.size(); i++) {
                LabelModel labelModel = models.get(i);
                float rotation = labelModel.getRotate(printtype);
                int cutleft;
                int cutdown;
                List<Bitmap> listBmp = labelModel.getLabelPrintBitmaps(true);
                for (int j = 0; j < listBmp.size(); j++) {
                    for (int k = 0; k < m_numCopy; k++) {
                        if (m_pausePrint) return RESULT_STATUS.PAUSE;
                        nLabel++;
                        // Labels below startidx are skipped; resuming with 4 skips labels 1 to 3
                        // and prints from label 4, while 0 and 1 both print everything.
                        if (nLabel >= startidx) {
                            //region 执行打印
                            Bitmap bitmap = listBmp.get(j);
                            T20PrinterSate printState = T20PrinterSate.IsOK;
                            if (g_printAPI != null) {//所有打印机
                                // Label width, height and a fixed 3.0 gap are converted by
                                // Dimension.onePercentmm, and each label is sent as its own job
                                // with the rotation cast to int.
                                int w = Dimension.onePercentmm(labelModel.getWidth());
                                int h = Dimension.onePercentmm(labelModel.getHeight());
                                int gap = Dimension.onePercentmm(3.0F);
                                g_printAPI.startJob(w, h, gap, (int) rotation, 1);
                                g_printAPI.drawBitmap(bitmap, 0, 0, w, h);
                                // Any nonzero commit result ends the whole job with
                                // PRINTEXCEPTION.
                                int rr = g_printAPI.commitJob();
                                if (rr != 0)
                                    return PrintHelper.RESULT_STATUS.PRINTEXCEPTION;
                            } else if (PrinterInstance.mPrinter != null) {
                                // For rotated labels the bitmap is first shifted by the printer's
                                // offsets onto a canvas of the same size, then rotated.
                                if (rotation != 0) {
                                    cutdown = labelModel.getT20down(printtype);
                                    cutleft = labelModel.getT20left(printtype);
                                    if (m_printername.contains(""))
                                    {
                                        cutdown=labelModel.getT20down("");cutleft=labelModel.getT20left("");
                                    }
                                    if (m_printername.contains(""))
                                    {
                                        cutdown=labelModel.getT20down("");cutleft=labelModel.getT20left("");
                                    }
                                    // Content shifted past the canvas is clipped: with cutleft 10
                                    // and cutdown 5 the image is drawn at (10, 5), dropping its
                                    // rightmost 10 columns and bottom 5 rows.
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(canvasBitmap);
                                    canvas.drawBitmap(bitmap, cutleft, cutdown, new Paint());
                                    bitmap=canvasBitmap;
                                    Matrix matrix=new Matrix();
                                    matrix.setRotate(rotation);
                                    // filter is true, and for a 90-degree rotation the result's
                                    // width and height are swapped.
                                    bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                                }
                                // The pixel size is divided by 8 and truncated, e.g. 384 by 240
                                // pixels gives 48 and 30.
                                int wp = (int) (bitmap.getWidth() / 8.0);
                                int hp = (int) (bitmap.getHeight() / 8.0);
                                // Passes the job total and the current label number; this path
                                // then sleeps one second per label.
                                PrinterInstance.mPrinter.printT20Label(bitmap, wp, hp, m_totalpage, nLabel, null);
                                if (bitmap.isRecycled())
                                    bitmap.recycle();
                                //暂停1秒
                                Thread.sleep(1000);
                            }
                            //endregion

                            //region 监听打印,仅T20打印时有效
                            if (m_currentstatus == null)
                                m_currentstatus = printState;
                            // The status is set on handlerT20's thread while this loop runs on the
                            // worker thread; when it is not IsOK the job returns PAUSE after the
                            // label already sent.
                            if (m_currentstatus != T20PrinterSate.IsOK) return RESULT_STATUS.PAUSE;
                            //endregion
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including an InterruptedException from the sleep, ends the job
            // with PRINTEXCEPTION.
            if (m_ph != null)
                m_ph.m_reason = e.getMessage();
            return RESULT_STATUS.PRINTEXCEPTION;
        }
        return RESULT_STATUS.SUCCESS;
    }

    //region 获取默认打印机
    public String[] getDefaultPrinter(Printers printers) throws RuntimeException {
        // Filled as type, MAC address and name.
        String[] address = new String[3];
        List<String[]> printerlist = new ArrayList<>();
        try {
            // Only bonded devices are considered, and names are uppercased before
            // isSupportedPrinter checks them.
            Set<BluetoothDevice> deviceSet = BluetoothUtils.getBondedDevices();
            //region 获取所有支持打印机列表
            for (BluetoothDevice btDevice : deviceSet) {
                String bd = btDevice.getAddress();
                String bn = btDevice.getName() == null ? "" : btDevice.getName().toUpperCase();
                if (printers.isSupportedPrinter(bn)) {
                    // Overwritten on each match, so these slots hold the last supported device
                    // until a selection below replaces them.
                    address[1] = bd;
                    address[2] = bn;
                    printerlist.add(new String[]{bn, bd});
                }
            }
            //endregion
            //region 列表为空显示返回类型为空
            if (printerlist.size() == 0)
                address[0] = "";
            //endregion
            //region 列表为1自动选择打印并返回类型
            else if (printerlist.size() == 1) {
                // A single supported printer is chosen without asking the user.
                address[0] = checkPrinterType2(printerlist.get(0)[0], printerlist.get(0)[1]);
                address[1] = printerlist.get(0)[1];
                address[2] = printerlist.get(0)[0];
            }
            //endregion
            //region 打印机大于1
            else {
                // Each entry shows name and MAC on two lines; its index matches printerlist, which
                // the click listener relies on.
                String[] print = new String[printerlist.size()];
                for (int i = 0; i < print.length; i++)
                    print[i] = printerlist.get(i)[0] + "\n" + printerlist.get(i)[1];

                // A Looper is prepared on threads without one so the dialog can be shown and
                // Looper.loop can block here until a listener throws.
                if (Looper.myLooper() == null)
                    Looper.prepare();

                //region 显示一个对话框，让用户选择使用哪个打印机
                new AlertDialog.Builder(this.mContext).setTitle("").setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                address[0] = "";
                                // Throwing ends Looper.loop; the catch below swallows it and the
                                // array is returned.
                                throw new SelectviewException();
                            }
                        })
                        //列表
                        .setSingleChoiceItems(print, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which indexes printerlist in the same order as the dialog
                                // entries.
                                address[0] = checkPrinterType2(printerlist.get(which)[0], printerlist.get(which)[1]);
                                address[1] = printerlist.get(which)[1];
                                address[2] = printerlist.get(which)[0];
                                throw new SelectviewException();
                            }
                        }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        address[0] = "";
                        dialog.dismiss();
                        throw new SelectviewException();
                    }
                }).show();
                //endregion

                Looper.loop();
            }
            //endregion

        } catch (SelectviewException e) {

        } catch (Exception e) {
            // Other failures are rethrown as a RuntimeException without a message, which
            // startPrint reports as BLUETOOTHERROR.
            throw new RuntimeException();
        }
        return address;
    }
    //endregion

    private String checkPrinterType2(String name, String address) {
        return name.contains("") ? "" : "";
    }

    //region 检查打印机类型
    private String checkPrinterType(String name, String address) {
        final String[] printerType = {""};
        //region 创建接收回调Handle
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                printerType[0] = "";
            }
        };
        //endregion
        //region 创建打印机实体尝试连接打印机
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // After connecting it sends an empty byte array and schedules the close 1000 ms later, but
        // the value is returned at once, before that delay runs.
        PrinterInstance.getPrinterInstance(bluetoothAdapter.getRemoteDevice(address),null, 0, handler);
        if (PrinterInstance.mPrinter.openConnection()) {
            PrinterInstance.mPrinter.sendBytesData(new byte[]{});
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PrinterInstance.mPrinter != null) {
                        PrinterInstance.receiveCallHandler = null;
                        PrinterInstance.mPrinter.closeConnection();
                        PrinterInstance.mPrinter = null;
                    }
                }
            }, 1000);
        } else {
            if (name.contains(""))
                printerType[0] = "";
            else
                printerType[0] = "";
        }
        //endregion
        return printerType[0];
    }
    //endregion

    //region 搜索打印机方法
    //搜索打印机
    private void StartSearchPrinter() {
        // The timeout flag is never cleared, so the scheduled stop always runs 5000 ms after the
        // search starts.
        final boolean[] timeout = {true};
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                }
            }
        };
        IntentFilter Bleint = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(bleReceiver, Bleint);
        // Discovery is cancelled before it is started so any earlier discovery restarts.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeout[0]) {
                    StopSearchPrinter();
                }
            }
        }, 5000);
    }

    //停止搜索
    private void StopSearchPrinter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.cancelDiscovery();
        // Requires the receiver registered by StartSearchPrinter; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        mContext.unregisterReceiver(bleReceiver);
    }

    //endregion

    private BroadcastReceiver bleReceiver = null;
}
