/*
 * Runs a label print job on a background thread. It picks a bonded Bluetooth printer whose name
 * the supported-printer list accepts, asking the user through a dialog when several match. It then
 * connects through RenviVelSync for T10/T20 types or through the shared PrinterInstance for any
 * other type, and sends every bitmap of every label once per copy. Progress and outcome reach the
 * KMPrintHelper as SendMsg codes: 2 for page progress, 3 for status text, 4 or 99 for a pause with
 * a PrinterStatus ordinal, and 5 for the end with a KMResult ordinal. A PAUSE result leaves the
 * connection open so resumePrint can continue from a page index; any other result goes through
 * ClosePrint. m_models, m_printertype, m_totalpage, m_currpage and m_currentstatus are shared
 * between the worker threads and kmCallBack.
 */
package com.brabevia.kmlib.kmpresent;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.renvivel.KMSimpleCallback;
import com.brabevia.kmlib.renvivelSync.IKMPrinterSync;
import com.brabevia.kmlib.renvivelSync.RenviVelSync;
import com.brabevia.kmlib.renvivelSync.PrinterInstance;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KMPrintProcess {
    /**
     * Holds the most recently constructed instance; building another replaces it.
     */
    public static KMPrintProcess m_self=null;

    public PrinterStatus m_currentstatus;
    public List<LabelModel> m_models;
    public PrinterType m_printertype;
    /**
     * Pages in the whole job: the bitmaps of all models times m_numCopy, recomputed each time
     * execPrint starts.
     */
    private int m_totalpage;

    /**
     * Last page index reported by kmCallBack's progress event; ClosePrint compares it with
     * m_totalpage to decide whether the PrinterInstance link may be closed yet.
     */
    private int m_currpage = 0;
    private int m_numCopy = 1;
    /**
     * Read before every page in execPrint, so setting it to true makes the running job return
     * PAUSE at the next page.
     */
    public boolean m_pausePrint = false;
    /**
     * Latest job outcome: CONNECTING as soon as a job starts, then whatever doPrint or execPrint
     * returns.
     */
    public KMResult printStatus;
    public static final String TAG="KMPrintProcess";
    /**
     * Static, so all instances share the helper passed to the latest constructor.
     */
    private static KMPrintHelper m_ph;
    private Context mContext;
    public KMPrintProcess(KMPrintHelper ph,Context context)
    {
        mContext=context;
        m_ph=ph;
        m_self=this;
        printStatus=KMResult.INIT;
    }
    /**
     * Single-copy form of the overload below.
     */
    public void startPrintWithProgress(List<LabelModel> labels,SupportedPrinters supportedPrinters){

        startPrintWithProgress(labels,supportedPrinters,1);
    }

    /**
     * Returns at once; the outcome is only available later through printStatus and the m_ph
     * messages. Example: two labels of one bitmap each with nCopy 3 give six pages.
     */
    public void startPrintWithProgress(List<LabelModel> labels,SupportedPrinters supportedPrinters,int nCopy){
        printStatus=KMResult.CONNECTING;
        m_models=labels;
        m_numCopy=nCopy;
        new Thread(new Runnable() {
            @Override
            public void run() {
                printStatus=doPrint(labels,supportedPrinters);
                if (m_ph != null){
                    // A pause message carries the printer status ordinal, or 4 when no status has
                    // been seen, so the receiver can tell why the job stopped.
                    if (printStatus==KMResult.PAUSE){
                        if (m_currentstatus==null)
                        {
                            m_ph.SendMsg(4,4,"暂停");
                        }
                        else
                            m_ph.SendMsg(4,m_currentstatus.ordinal(),"暂停");
                    }
                    else
                        m_ph.SendMsg(5, printStatus.ordinal(), "结束");
                }
            }
        }).start();
    }

    /**
     * Continues a paused job on a new thread with the models and printer type kept from the last
     * run. pageno is the 1-based page counter to start from: execPrint skips pages whose counter
     * is below it, so pageno 3 skips two pages and prints from the third.
     */
    public void resumePrint(final int pageno){
        new Thread(new Runnable() {
            @Override
            public void run() {
                printStatus=KMResult.PROGRESSING;
                // Reset to IsOK first, because execPrint stops after any page while
                // m_currentstatus differs from IsOK.
                m_currentstatus=PrinterStatus.IsOK;
                printStatus=execPrint(m_models,m_printertype,pageno);
                // As in doPrint, a paused job keeps its connection open for another resume.
                if (printStatus!=KMResult.PAUSE)
                    ClosePrint(false);

                if (m_ph != null)
                    if (printStatus==KMResult.PAUSE){
                    // A null status falls back to Other so that ordinal() can be taken.
                    if (m_currentstatus==null)
                        m_currentstatus=PrinterStatus.Other;
                    m_ph.SendMsg(99, m_currentstatus.ordinal(), "暂停");
                    printStatus=KMResult.PAUSE;
                    }
                    else
                        m_ph.SendMsg(5, printStatus.ordinal(), "结束");

            }
        }).start();
    }

    /**
     * Non-null only while a T10/T20 connection is open; execPrint and ClosePrint test it to choose
     * between this API and PrinterInstance.
     */
    private IKMPrinterSync g_printAPI=null;
    /**
     * Chooses a printer, connects, and prints from the first page. A RuntimeException becomes
     * BLUETOOTHERROR and any other exception becomes PRINTEXCEPTION; in both cases the message is
     * stored in m_ph.m_reason.
     */
    private KMResult doPrint(List<LabelModel> labels,SupportedPrinters supportprinters)
    {

        KMResult result=KMResult.SUCCESS;
        // Cleared first so that no type from an earlier job survives a failed selection.
        m_printertype=null;

        PrinterDevice pdev = getDefaultPrinter(supportprinters);

        try {
            m_printertype = pdev.getType();
            // getDefaultPrinter sets NOPRINTER when no bonded device is supported, and CANCEL when
            // the user dismisses the choice dialog.
            if ((m_printertype.equals("")) || (m_printertype == PrinterType.NOPRINTER)) {
                return KMResult.NOPRINTER;
            }
            if ((m_printertype.equals("取消")) || (m_printertype == PrinterType.CANCEL)) {
                return KMResult.PRINTCANCEL;
            }

            m_ph.SendMsg(3, 0, "开始联接打印机。。。");

            Log.d("KKK","CONNECT="+m_printertype);

            // T10 and T20 use the synchronous RenviVelSync API, which must report IsOK on open.
            // Any other type goes through the shared PrinterInstance, with kmCallBack receiving
            // its events.
            if ((m_printertype == PrinterType.T10) || (m_printertype == PrinterType.T20)) {
                g_printAPI=new RenviVelSync(mContext,supportprinters);
                PrinterStatus rr= g_printAPI.openPrinter(pdev.getName(),pdev.getAddr());
                if (rr!=PrinterStatus.IsOK){
                    return KMResult.CONNECT_FAILURE;
                }
            }
            else
            {
                PrinterInstance.getBluetoothInstance(pdev, null,kmCallBack);
                if (!PrinterInstance.getInstance().openConnection())
                {
                    return KMResult.CONNECT_FAILURE;
                }
            }

        }catch (RuntimeException re){
            //打印机出问题
            if (m_ph!=null){
                m_ph.m_reason=re.getMessage();
            }
            return KMResult.BLUETOOTHERROR;
        }
        catch (Exception e){
            if (m_ph!=null){
                m_ph.m_reason=e.getMessage();
            }
            return KMResult.PRINTEXCEPTION;
        }
        // Set before printing, because execPrint returns PAUSE after the first page unless this is
        // IsOK.
        m_currentstatus=PrinterStatus.IsOK;
        // Only the PrinterInstance path gets asynchronous status checks; their results arrive in
        // onPrinterStateChange.
        if (g_printAPI==null&&kmCallBack!=null)
        {
            PrinterInstance.getInstance().chkPrinterStatusAsync();
        }
        try {
            m_ph.SendMsg(3,0,"开始打印。。。");

            result= execPrint(labels, m_printertype, 0);
        }
        catch (RuntimeException re){
            //打印机出问题
            if (m_ph!=null){
                m_ph.m_reason=re.getMessage();
            }
            return KMResult.BLUETOOTHERROR;
        }
        catch (Exception e){
            if (m_ph!=null){
                m_ph.m_reason=e.getMessage();
            }
            return KMResult.PRINTEXCEPTION;
        }
        finally {
            // a paused job keeps the connection open so it can be resumed
            if (result!=KMResult.PAUSE)
            {
                ClosePrint(false);
            }
        }

        return result;

    }

    /**
     * Closes a RenviVelSync link at once. The PrinterInstance link is closed only when forced or
     * once the callback has reported the last page, because its pages complete asynchronously;
     * otherwise only a wait message is sent. Example: m_currpage 4 of m_totalpage 6 without force
     * sends the wait text and keeps the link.
     */
    public void ClosePrint(boolean bForce)
    {
        if (g_printAPI!=null)
        {
            g_printAPI.closePrinter();
            g_printAPI=null;
        }
        if (PrinterInstance.getInstance()!=null)
        {
            if (bForce==false && m_currpage<m_totalpage)
            {
                m_ph.SendMsg(3,0,"等待打印完成");
            }
            else
            {
                // close the connection after a short delay on a dedicated looper thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The new thread needs its own Looper so the Handler has a queue; the
                        // posted task quits that Looper after closing, which ends the thread.
                        Looper.prepare();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the instance may have been freed during
                                // the one-second delay.
                                if (PrinterInstance.getInstance()!=null){
                                    PrinterInstance.getInstance().closeConnection();
                                    PrinterInstance.freeInstance();
                                }
                                Looper.myLooper().quit();
                            }
                        }, 1000);
                        Looper.loop();
                    }
                }).start();

            }
        }

    }
    /**
     * Receives PrinterInstance events. A status change is stored and sent as a code 99 pause
     * message; page progress updates m_currpage and sends code 2 with the current and total pages.
     */
    KMSimpleCallback kmCallBack=new KMSimpleCallback() {

        @Override
        public void onConnStateChange(PrinterDevice dev,PrinterConnStatus newstate, Object addParam) {
        }

        @Override
        public void onPrinterStateChange(PrinterDevice device,PrinterStatus status,  Object data) {
            m_currentstatus=status;
            m_ph.SendMsg(99,status.ordinal(),"暂停");
        }

        @Override
        public void onPrintProgress(PrinterDevice dev,Bitmap bitmap,PrintProgress progress,Object addParam) {
            // The cast expects addParam to hold an Integer page index.
            m_currpage=(int)addParam;
            Message msg=new Message();
            msg.what=2;
            msg.arg1=m_currpage;
            msg.arg2=m_totalpage;
            m_ph.SendMsg(msg);
        }
    };
    /**
     * Sends all copies of one bitmap before moving to the next bitmap, model by model. It returns
     * PAUSE on m_pausePrint, on a failed commit or on any status other than IsOK; SUCCESS after
     * the last page; and PRINTEXCEPTION on any exception.
     */
    public KMResult execPrint(List<LabelModel> models, PrinterType printtype,int startidx)
    {
        try {

            // Example: models with 2 and 3 bitmaps and m_numCopy 2 give m_totalpage (2+3)*2 = 10.
            m_totalpage = 0;
            for (int i = 0; i < models.size(); i++) {
                LabelModel model = models.get(i);
                List<Bitmap> labelBmps = model.getLabelPrintBitmaps(true);
                for (int j = 0; j < labelBmps.size(); j++) {
                    m_totalpage++;
                }
            }
            if (m_numCopy > 1) {
                m_totalpage = m_totalpage * m_numCopy;
            }

            // Only a fresh start sends the 0-of-total progress; a resume leaves the earlier
            // progress as it was.
            if (startidx==0) {
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = startidx;
                msg.arg2 = m_totalpage;
                m_ph.SendMsg(msg);
            }

            int iLabel=0;
            for (int i = 0; i < models.size(); i++) {
                LabelModel model = models.get(i);
                List<Bitmap> labelBmps = model.getLabelPrintBitmaps(true);
                for (int j = 0; j < labelBmps.size(); j++) {
                    for (int k = 0; k < m_numCopy; k++) {
                        if (m_pausePrint==true)
                        {
                            return KMResult.PAUSE;
                        }

                        // Counts every page, including skipped ones, so page numbers stay the same
                        // across a resume.
                        iLabel++;
                        if (iLabel<startidx)
                            continue;

                        Bitmap bmp = labelBmps.get(j);
                        bmp = model.rejustBitmap(bmp, "");
                        if (g_printAPI != null) {
                            // RenviVelSync takes millimetres: the T10/T20 job is the page bitmap's
                            // size at 8 px a mm (turned as rejustBitmap turned it), with a 3 mm gap.
                            int width=bmp.getWidth()/8;
                            int height=bmp.getHeight()/8;
                            g_printAPI.startJob(width,height,3.0F,0);
                            g_printAPI.drawBitmap(bmp,0,0,width,height);
                            // Only Success counts as a printed page here; any other status is kept
                            // in m_currentstatus and reported as a pause.
                            PrinterStatus rr=g_printAPI.commitJob();
                            if (rr!=PrinterStatus.Success){
                                //退出
                                m_currentstatus=rr;
                                m_ph.SendMsg(99,rr.ordinal(),"暂停");
                                return KMResult.PAUSE;
                            }
                            else{
                                if (m_ph != null) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.arg1 = iLabel;
                                    msg.arg2 = m_totalpage;
                                    m_ph.SendMsg(msg);
                                }
                            }
                        } else {
                            // On this path progress is reported by kmCallBack.onPrintProgress, not
                            // by this loop.
                            if (PrinterInstance.getInstance() != null) {
                                int ww = bmp.getWidth() / 8;
                                int hh = bmp.getHeight() / 8;
                                // printT20Label recycles the bitmap it is given: it gets a copy, so the
                                // page stays for the next copy.
                                PrinterInstance.getInstance().printT20Label(bmp.copy(bmp.getConfig(), false), ww, hh, m_totalpage, iLabel, kmCallBack);
                            }
                        }
                        // On the T10/T20 path this stays IsOK after a successful commit. On the
                        // PrinterInstance path it changes when onPrinterStateChange fires, so a
                        // printer fault stops the loop after the current page.
                        if (m_currentstatus != PrinterStatus.IsOK) {
                            return KMResult.PAUSE;
                        }

                    }
                }
            }
        }
        catch (Exception e){
            if (m_ph!=null){
                m_ph.m_reason=e.getMessage();
            }
            return KMResult.PRINTEXCEPTION;
        }
        return KMResult.SUCCESS;
    }

    /*
    功能：打印机中选择一个默认的打印机
     */
    public PrinterDevice getDefaultPrinter(SupportedPrinters printers) throws RuntimeException {

        // Keeps bonded devices whose upper-cased name the supported list accepts. None gives
        // NOPRINTER, one is taken directly, and several open a single-choice dialog. The dialog
        // blocks through a Looper run on the calling thread, and every dialog handler throws
        // SelectviewException to leave Looper.loop(). Any other exception is swallowed and pdev is
        // returned as set so far.
        final PrinterDevice pdev = new PrinterDevice();
        final List<String[]> printerlist = new ArrayList<String[]>();
        try {
            Set<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                String addr = device.getAddress();
                String name = device.getName();
                // A device without a name cannot be matched, so it is skipped.
                if (name == null)
                    continue;
                name = name.toUpperCase();
                if(printers.isSupported(name)){
                    pdev.setprinter(name, addr);
                    printerlist.add(new String[]{name, addr});
                }
            }

            if (printerlist.size() == 0) {
                pdev.setType(PrinterType.NOPRINTER);
            } else if (printerlist.size() == 1) {
                pdev.setprinter(printerlist.get(0)[0], printerlist.get(0)[1]);
                pdev.checkType();
            } else {
                String[] print = new String[printerlist.size()];
                for (int i = 0; i < print.length; i++) {
                    // Each entry shows the name and the address on separate lines.
                    print[i] = printerlist.get(i)[0] + "\n" + printerlist.get(i)[1];
                }
                // Preparing a Looper twice throws, so a thread that already has one keeps it.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // the dialog handlers throw to leave Looper.loop() once a choice is made
                new AlertDialog.Builder(mContext).setTitle("选择打印机")
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pdev.setType(PrinterType.CANCEL);
                                throw new SelectviewException();
                            }
                        })
                        .setSingleChoiceItems(print, 0, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                pdev.setprinter(printerlist.get(which)[0], printerlist.get(which)[1]);
                                pdev.checkType();
                                throw new SelectviewException();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pdev.setType(PrinterType.CANCEL);
                        dialog.dismiss();
                        throw new SelectviewException();
                    }
                }).show();
                Looper.loop();
            }
        } catch (SelectviewException ignored) {
        } catch (Exception e) {
        }
        return pdev;
    }
    /**
     * Used only to unwind Looper.loop() once the user has chosen or cancelled; it carries no data.
     */
    public static class SelectviewException extends RuntimeException {
        public static int id = 0;
    }

}
