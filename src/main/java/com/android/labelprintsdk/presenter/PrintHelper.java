/*
 * Turns label data into LabelModel bitmaps, then either prints them at once or shows a preview
 * dialog from which the user prints. LabelPrint is the core path: it parses an XML string, or data
 * BaseDataModel reads from the activity when the string is empty, into one LabelModel per
 * DataEntity. It renders each model and hands the list to PrintProgress. In preview mode the
 * dialog's buttons only post numeric codes to previewHandler, and the calling thread blocks in
 * Looper.loop until the Back code throws PreviewException out of the loop. PrintProgress reports
 * back through SendMsg, which posts to the same handler only while bPreivew is true, so progress
 * counters and views change on that looping thread.
 */
package com.android.labelprintsdk.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.android.labelprintsdk.adapter.KMPreViewAdapter;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.android.labelprintsdk.entity.LabelTypeEntity;
import com.android.labelprintsdk.entity.PropCell;
import com.android.labelprintsdk.factory.ModelFactory;
import com.android.labelprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;
import com.android.labelprintsdk.utils.NoFindFileException;
import com.android.labelprintsdk.utils.PreviewException;
import com.android.labelprintsdk.utils.Printers;
import com.brabevia.kmlib.kmprintsdk.utils.UnitConvert;
import com.prilania.view.KMListView;
import com.sdk.PrinterGlobal;
import com.sdk.PrinterInstance;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmpresent.KMPrintFonts;
import com.brabevia.kmlib.kmpresent.KMPrintPreviewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PrintHelper {
    /**
     * 需要打印的数据源
     */
    public String m_datasrc = "";

    /**
     * Distinct PropCell names gathered from every label type's condition list in the constructor,
     * in HashMap key order.
     */
    private List<String> km_printTypeIdentify = new ArrayList<>();

    /**
     * Counts page-progress messages (code 2) received since the last print start; LabelPrint
     * reports SUCCESS after a preview only if this is above zero.
     */
    private int m_printnum = 0;

    public List<LabelTypeEntity> km_labelTypeList;
    /**
     * Last page number reported by code 2, reset to 0 when printing starts; resume (code 901)
     * restarts from the page after it.
     */
    private int m_currpage = 0;
    private int m_totalpage = 0;
    /**
     * XML passed to the last LabelPrint call, shown by the XML button and used as the fallback
     * text in showDialog.
     */
    private String g_xml = "";
    private AlertDialog mpreviwDialog;
    /**
     * Gate for SendMsg: when false, progress messages are dropped rather than posted to
     * previewHandler, so the no-preview and bitmap paths never touch the preview views.
     */
    public boolean bPreivew = true;
    /**
     * Filled with the exception message when rendering fails, to go with the NOFILE or
     * PRINTEXCEPTION result.
     */
    public String m_reason; // 错误情况，异常等

    public KMPreViewAdapter mpreviewAdapter;
    public Activity mActivity;
    TextView txtCopy;
    TextView progressMsg;
    TextView printMsg;

    LinearLayout layProgress;
    LinearLayout layoutButton;
    Button bContinue;

    /**
     * Position of the selected row in the preview list, not a model index; getItem(modelidx) gives
     * the row's modelid and labelid.
     */
    public int modelidx = 0;

    PrintProgress printProgress;

    private Printers km_printers;

    /**
     * Set to true by the Print button and to false by the Back, Cancel and Continue buttons.
     */
    public Boolean bPreViewResult = true;

    public Handler previewHandler;
    public KMPrintFonts km_printFonts;
    /**
     * Models for the current job, one per DataEntity, or a single bitmap model in printBitmap; the
     * preview rows index into it through modelid.
     */
    private List<LabelModel> m_models;

    /**
     * Outcome and progress codes, each with a description that toString returns. Message code 4
     * sends a value's ordinal in arg1 and rebuilds it with values()[arg1], so reordering constants
     * changes what those messages mean; for example arg1 = 4 decodes to PROGRESSING.
     */
    public enum RESULT_STATUS {
        INIT("打印初始"),
        CLOSED("打印机未联接"),
        CONNECTING("正在联接打印机"),
        CONNECTED("打印机已就绪"),
        PROGRESSING("打印进行中"),
        PAUSE("因缺纸等原因暂停"),
        SUCCESS("打印成功"),
        PRINTCANCEL("打印取消"),
        CONNECT_FAILURE("联接打印机失败"),
        PRINTEXCEPTION("遇到异常，无法打印"),
        BLUETOOTHERROR("蓝牙设备有问题，无法打印"),
        NODATA("传输过来的数据为空，无法打印"),
        NOPRINTTYPE("没有发现打印类型"),
        NOFILE("根据目录没有发现打印文件"),
        NOPRINTER("没有找到可用的打印机");


        private String desp;

        RESULT_STATUS(String desp) {
            this.desp = desp;
        }

        @Override
        public String toString() {
            return desp;
        }
    }

    /**
     * Creates the printer and font helpers, then collects condition names from all label types. A
     * name that appears in several types is kept once because only the map's keys are copied.
     */
    public PrintHelper(Activity act) {
        this.mActivity = act;

        try {
            km_printers = new Printers(this.mActivity);
            km_printFonts = new KMPrintFonts(this.mActivity);

            km_labelTypeList = LabelTypeEntity.getPropListEntityForReader(mActivity);
            Map<String, Boolean> countReply = new HashMap<>();
            for (int i = 0; i < km_labelTypeList.size(); i++) {
                LabelTypeEntity prop = km_labelTypeList.get(i);
                for (int j = 0; j < prop.condition.size(); j++) {
                    PropCell cell = prop.condition.get(j);
                    String name = cell.getName();

                    // The map serves only as a set; the true value is never read.
                    countReply.put(name, true);
                }
            }
            for (String name : countReply.keySet()) {
                km_printTypeIdentify.add(name);
            }
        } catch (JSONException e) {}

    }

    public RESULT_STATUS LabelPrintWithoutPreView() {
        // An empty string makes LabelPrint read its data from the activity instead of parsing XML.
        return this.LabelPrint("", false);
    }

    public RESULT_STATUS LabelPrintWithoutPreView(String print_xml) {
        // Removing "</Data><Data>" merges concatenated documents into one Data element;
        // "<Data><Print>A</Print></Data><Data><Print>B</Print></Data>" becomes
        // "<Data><Print>A</Print><Print>B</Print></Data>".
        String test = print_xml.replace("</Data><Data>", "");
        return this.LabelPrint(test, false);
    }

    public RESULT_STATUS LabelPrintWithPreView() {
        return this.LabelPrint("", true);
    }

    public RESULT_STATUS LabelPrintWithPreView(String print_xml) {
        String test = print_xml.replace("</Data><Data>", "");
        return this.LabelPrint(test, true);
    }

    //逐条打印资源，遇到失败即停止
    public RESULT_STATUS PrintResources(String printType, List<HashMap<String, String>> print_content) {
        // An empty list returns SUCCESS without printing anything; otherwise the status of the
        // last attempted record is returned.
        RESULT_STATUS ret = RESULT_STATUS.SUCCESS;
        for (HashMap<String, String> hashMap : print_content) {
            ret = this.PrintResources(printType, hashMap);
            if (ret != RESULT_STATUS.SUCCESS)
                break;
        }
        return ret;
    }

    /**
     * Builds a one-record XML document from a key/value map and prints it with preview. The QRCODE
     * entry becomes the Code element (empty when absent), and every other value becomes its own
     * Text element in the map's iteration order, which a HashMap does not fix.
     */
    public RESULT_STATUS PrintResources(String printType, HashMap<String, String> print_content) {
        Object QRCODE = print_content.get("QRCODE");
        if (QRCODE == null) {
            QRCODE = "";
        }

        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
        xml = xml + "<Data><Print>";
        xml = xml + "<PrintType>" + printType + "</PrintType>";
        // htmlEncode escapes characters such as < and & so user text cannot break the XML
        // structure.
        xml = xml + "<Code>" + TextUtils.htmlEncode(QRCODE.toString()) + "</Code>";
        Iterator<Map.Entry<String, String>> iterator = print_content.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (!entry.getKey().equals("QRCODE")) {
                String item = entry.getValue();
                xml = xml + "<Text>";
                xml = xml + TextUtils.htmlEncode(item);
                xml = xml + "</Text>";
            }
        }

        xml = xml + "</Print></Data>";
        RESULT_STATUS ret = this.LabelPrintWithPreView(xml);
        return ret;
    }

    /**
     * Shared implementation of the four public print entry points. It returns NODATA when parsing
     * yields nothing, and NOFILE or PRINTEXCEPTION when rendering fails. Without preview it
     * returns the PrintProgress result, with null mapped to PRINTCANCEL. With preview it returns
     * SUCCESS or PRINTCANCEL depending on whether any page was reported.
     */
    private RESULT_STATUS LabelPrint(String print_xml, Boolean bShowPreView) {
        RESULT_STATUS progress_r;
        g_xml = print_xml;

        // Looper.loop below and the Handler constructor both need a looper on the calling thread,
        // so one is prepared if it has none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // Handles every code the preview buttons and PrintProgress post. Cases that return true
        // end handling; those that break fall through to return false.
        previewHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Back: the dialog is not cancelable, so this is its only close path; the
                        // thrown exception escapes Looper.loop in LabelPrint and ends the wait.
                        mpreviwDialog.dismiss();
                        throw new PreviewException();
                    case 1:
                        // Copy count comes from the header counter, which the minus button keeps
                        // at 1 or more.
                        int iCopy = Integer.parseInt(txtCopy.getText().toString());
                        if (iCopy < 0) iCopy = 1;
                        m_currpage = 0;
                        m_printnum = 0;
                        // Swaps the button bar for the progress bar while printing; code 2 or 902
                        // swaps them back.
                        layoutButton.setVisibility(View.GONE);
                        layProgress.setVisibility(View.VISIBLE);
                        layProgress.setEnabled(false);
                        printProgress = new PrintProgress(PrintHelper.this, mActivity);
                        printProgress.startPrintWithProgress(m_models, km_printers, iCopy);
                        return true;
                    case 2:
                        //正常打印消息
                        m_currpage = msg.arg1;
                        // arg1 is the page just printed and arg2 the total; with arg1 = 3 and arg2
                        // = 3 the text reads 3/3 and the job is closed.
                        m_totalpage = msg.arg2;
                        printMsg.setText("已打印" + m_currpage + "/" + m_totalpage + "页");
                        m_printnum++;
                        if (m_currpage >= m_totalpage) {
                            layProgress.setVisibility(View.GONE);
                            layoutButton.setVisibility(View.VISIBLE);
                            printProgress.ClosePrint(true);
                        }
                        break;
                    case 3:
                        //正常打印消息-简带的文字消息
                        progressMsg.setText(msg.obj.toString());
                        break;
                    case 4:
                        //正常打印消息-带消息的枚举类型
                        RESULT_STATUS result_status = RESULT_STATUS.values()[msg.arg1];
                        progressMsg.setText(result_status.toString());
                        break;

                    case 99:
                        //打印状态消息
                        layProgress.setEnabled(true);
                        // arg1 carries a printer-state ordinal; Continue is enabled only for IsOK,
                        // so a paused job cannot be resumed until the printer reports ready.
                        PrinterInstance.T20PrinterSate state = PrinterInstance.T20PrinterSate.values()[msg.arg1];
                        if (state == PrinterInstance.T20PrinterSate.IsOK) {
                            bContinue.setEnabled(true);
                            progressMsg.setText("打印机就绪");
                        } else {
                            bContinue.setEnabled(false);
                            progressMsg.setText("打印暂停->" + state.toString());
                        }
                        break;

                    case 101:
                        //调整字号加入消息机制来实现
                        ChangeTextFontSize(modelidx, 1);
                        return true;
                    case 102:
                        //调整字号加入消息机制来实现
                        ChangeTextFontSize(modelidx, -1);
                        return true;
                    case 103:
                        //调整文字
                        ChangeCurrentText(modelidx);
                        return true;
                    case 201:
                        //几种显示模式的切换效果显示
                        KMPrintPreviewItem item = mpreviewAdapter.getItem(modelidx);
                        // modelidx is a row position, so the model comes from the row's modelid
                        // rather than from modelidx itself.
                        LabelModel mm = m_models.get(item.modelid);
                        // Cycles the selected model's view. 0 shows the cut-position drawing and
                        // moves to 1. 1 shows the raw data and moves to 99. Any other value
                        // returns to 0 with the row's own label bitmap.
                        switch (mm.showStatus) {
                            case 0:
                                showRealEffect();
                                mm.showStatus = 1;
                                break;
                            case 1:
                                // showDialog runs its own Looper.loop, so the status change to 99
                                // happens only after the user closes that dialog.
                                showDialog();
                                mm.showStatus = 99;
                                break;
                            default:
                                mm.showStatus = 0;
                                // Restores the normal rendered bitmap for this row's label without
                                // re-rendering it.
                                Bitmap ebmp = mm.getLabelBitmaps(false).get(item.labelid);
                                ShowEffectBitmap(modelidx, ebmp);
                                break;
                        }
                        break;
                    case 901:
                        // Resumes from the page after the last one reported by code 2.
                        printProgress.resumePrint(m_currpage + 1);
                        break;

                    case 902:
                        printProgress.ClosePrint(true);
                        layoutButton.setVisibility(View.VISIBLE);
                        layProgress.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        BaseDataModel dmModel = ModelFactory.getModel(this.mActivity, BaseDataModel.class);
        List<DataEntity> itemyDatas;
        //接口传输的数据为空，从文件读取数据
        if ("".equals(print_xml)) {
            // getData(Activity) and getData(String) are two overloads; the empty string picks the
            // first.
            itemyDatas = dmModel.getData(mActivity);
        } else {
            itemyDatas = dmModel.getData(print_xml);
        }
        // A null or empty parse result skips all model work and yields NODATA.
        if (null != itemyDatas && itemyDatas.size() != 0) {
            //不为空的时候
            m_models = new ArrayList<>();
            LabelModel yl;
            for (int i = 0; i < itemyDatas.size(); i++) {
                yl = new LabelModel(this);
                yl.setPrintData(itemyDatas.get(i));
                m_models.add(yl);
            }

            //处理预览的数据

            try {
                // Every model is rendered before printing or preview starts, so a missing file in
                // any model stops the whole job with no page printed.
                for (int i = 0; i < m_models.size(); i++) {
                    yl = m_models.get(i);
                    yl.getLabels(this.mActivity);
                    yl.getLabelBitmaps(true);
                }

            } catch (NoFindFileException e) {
                this.m_reason = e.getMessage();
                return RESULT_STATUS.NOFILE;
            } catch (Exception ex) {
                ex.printStackTrace();
                this.m_reason = ex.getMessage();
                return RESULT_STATUS.PRINTEXCEPTION;
            }

            if (!bShowPreView) {
                // Turning bPreivew off makes SendMsg drop progress messages, since no preview
                // views exist on this path.
                bPreivew = false;
                PrintProgress progress = new PrintProgress(this, mActivity);
                progress.startPrintWithProgress(m_models, km_printers);
                progress_r = progress.progressR;
                if (progress_r == null) {
                    progress_r = RESULT_STATUS.PRINTCANCEL;
                }
            } else {
                //显示预览，然后打印的流程
                bPreivew = true;
                PreView_init(this);
                showPreView();

                try {
                    // Blocks here while the looper dispatches dialog and print messages; only the
                    // PreviewException from code 0 lets execution continue.
                    Looper.loop();//消息队列
                    //进入loop中的循环，查看消息队列
                } catch (PreviewException tt) {
                }
                progress_r = m_printnum > 0 ? RESULT_STATUS.SUCCESS : RESULT_STATUS.PRINTCANCEL;
            }
        } else {
            progress_r = RESULT_STATUS.NODATA;
        }

        return progress_r;
    }

    /**
     * Draws the selected row's print bitmap on a gray margin of MM pixels, grown by the T20 cut
     * offsets, and marks the printed edges in red and the cut-side edges in blue. With w = 100, h
     * = 50, cutdown = 10, cutleft = 5: the canvas is 150 × 95, the label sits at (30, 20), red
     * lines run at x = 30 and y = 15, and blue lines at x = 130 and y = 65.
     */
    private void showRealEffect() {
        KMPrintPreviewItem item = mpreviewAdapter.getItem(modelidx);
        LabelModel yl = m_models.get(item.modelid);
        Bitmap pbmp = yl.getLabelPrintBitmaps(false).get(item.labelid);

        float ro = yl.getRotate("T20");
        // A nonzero T20 rotation is applied before measuring, so w and h are the rotated
        // dimensions.
        if (ro != 0) {
            pbmp = Utils.bmpRotate(pbmp, (int) ro);
        }
        int MM = 20;
        int cutdown = yl.getT20down("800C");
        int cutleft = yl.getT20left("800C");

        //画出实际打印值
        int w = pbmp.getWidth();
        int h = pbmp.getHeight();

        int ww = w + 2 * MM;
        int hh = h + 2 * MM;
        // Only positive offsets widen the canvas; with a negative cutdown the canvas stays w +
        // 2·MM wide while cut_down moves left of MM.
        if (cutdown > 0) ww = ww + cutdown;
        if (cutleft > 0) hh = hh + cutleft;

        Bitmap newBitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();

        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, ww - 1, hh - 1, paint);

        paint.setColor(Color.WHITE);
        // The label's left edge is measured from the right, ww - w - MM, so extra width from
        // cutdown ends up on the left side.
        canvas.drawRect(ww - w - MM, MM, ww - MM, h + MM - 1, paint);
        canvas.drawBitmap(pbmp, ww - w - MM, MM, new Paint());
        pbmp = newBitmap;

        //实际打印的距离
        int cut_down = MM + cutdown;
        int cut_left = MM - cutleft;
        paint.setColor(Color.RED);
        canvas.drawLine(cut_down, 0, cut_down, h + 2 * MM, paint);
        canvas.drawLine(0, cut_left, w + 2 * MM, cut_left, paint);

        //理论刀的位置
        paint.setColor(Color.BLUE);
        canvas.drawLine(cut_down + w, 0, cut_down + w, hh, paint);
        canvas.drawLine(0, cut_left + h, ww, cut_left + h, paint);

        ShowEffectBitmap(modelidx, pbmp);
    }

    /**
     * Wraps the arguments into a Message; arg2 is left at 0, so this form cannot carry the page
     * total that code 2 needs.
     */
    public void SendMsg(int what, int r, String str) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = r;
        msg.obj = str;

        this.SendMsg(msg);
    }

    public void SendMsg(Message msg) {
        // previewHandler is created only inside LabelPrint; paths that skip preview keep bPreivew
        // false so this never posts.
        if (this.bPreivew) this.previewHandler.sendMessage(msg);
    }

    public int getPrintSuccessNum() {
        // Returns the last page number reported by code 2, which is 0 until a preview print
        // reports progress.
        return this.m_currpage;
    }

    //外部使用，直接打印bitmap
    public RESULT_STATUS printBitmap(Bitmap bmp, int t20md) {
        // Uses 192 as the default threshold.
        return this.printBitmap(bmp, t20md, 192);
    }

    /**
     * Prints a caller-supplied bitmap as a single model with no preview. The threshold is stored
     * in PrinterGlobal before printing starts and stays set for later jobs. progressR is returned
     * as is, without the null-to-PRINTCANCEL mapping LabelPrint applies.
     */
    public RESULT_STATUS printBitmap(Bitmap bmp, int t20md, int threshHold) {
        m_models = new ArrayList<>();
        LabelModel m = new LabelModel(this);
        m.mkbmpLabels(bmp, t20md);
        m_models.add(m);
        PrinterGlobal.g_threshHold = threshHold;

        this.bPreivew = false;
        PrintProgress printprogress = new PrintProgress(this, this.mActivity);
        printprogress.startPrintWithProgress(m_models, this.km_printers);
        RESULT_STATUS result = printprogress.progressR;
        return result;
    }

    public void quit() {
    }


    //显示预览窗口
    public void showPreView() {
        // Fills the adapter with one row per rendered label and shows the dialog; PreView_init
        // must run first, since it creates both mpreviewAdapter and mpreviwDialog.
        List<KMPrintPreviewItem> preview = new ArrayList<>();
        // Rows are flattened across models. Each KMPrintPreviewItem keeps model index i and label index j,
        // so a row maps back to its model.
        int nLabel = 0;
        for (int i = 0; i < m_models.size(); i++) {
            LabelModel m = m_models.get(i);
            List<Bitmap> bmps = m.getLabelBitmaps(false);
            for (int j = 0; j < bmps.size(); j++) {
                KMPrintPreviewItem mm = new KMPrintPreviewItem(bmps.get(j), i, j);
                // misc carries the label's current text info; ChangeTextFontSize and
                // ChangeCurrentText refresh it when the label changes.
                mm.misc = m.getCurrTextInfo(j);
                preview.add(mm);
                nLabel++;
            }
        }

        mpreviewAdapter.setList(preview);
        this.mpreviwDialog.show();

        //标签较多时动态调整对话框大小
        if (nLabel > 3) {
            WindowManager m = mActivity.getWindowManager();
            Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
            WindowManager.LayoutParams p = mpreviwDialog.getWindow().getAttributes();  //获取对话框当前的参数值
            p.height = (int) (d.getHeight() * 0.6);   //高度设置为屏幕的0.6
            p.width = (int) (d.getWidth() * 1.0);    //宽度设置为屏幕宽度
            mpreviwDialog.getWindow().setAttributes(p); //设置生效

        }

    }

    /**
     * Builds the preview dialog in code: a header with the XML button, copy counter, title and
     * Effect button, a red divider, the label list, a progress bar hidden until printing, and the
     * action button bar. Every button only posts a message code to previewHandler, so all behavior
     * lives in LabelPrint's handler. The dialog is created but not shown here.
     */
    public void PreView_init(final PrintHelper ph) {
        //本地化参数设置
        LinearLayout main = new LinearLayout(ph.mActivity);
        main.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParamsButtonSmall = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 50), LayoutParams.MATCH_PARENT, 0);
        LinearLayout.LayoutParams layoutParamsButtonLarge = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams layoutParamsMsg = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LayoutParams.MATCH_PARENT, 1);
        // 画出标题头
        LinearLayout firstline = new LinearLayout(ph.mActivity);
        LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 50));
        firstline.setLayoutParams(lparams);
        firstline.setOrientation(LinearLayout.HORIZONTAL);
        firstline.setBackgroundColor(0xff25252c);

        TextView txtViewA = new TextView(ph.mActivity);
        txtViewA.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LayoutParams.WRAP_CONTENT));
        txtViewA.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        txtViewA.setTextSize(12);
        txtViewA.setText("总数：");
        txtViewA.setBackgroundColor(0x25252c);

        TextView tv = new TextView(ph.mActivity);
        tv.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LayoutParams.WRAP_CONTENT, 1));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(0xffffe153);
        tv.setText("标签预览");

        Button btnDecCopy = new Button(ph.mActivity);
        btnDecCopy.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 30), UnitConvert.dip2px(ph.mActivity, 40)));
        btnDecCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btnDecCopy.setTextSize(10);
        btnDecCopy.setText("-");

        Button btnIncCopy = new Button(ph.mActivity);
        btnIncCopy.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 30), UnitConvert.dip2px(ph.mActivity, 40)));
        btnIncCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btnIncCopy.setTextSize(10);
        btnIncCopy.setText("+");

        txtCopy = new TextView(ph.mActivity);
        txtCopy.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 20), LayoutParams.WRAP_CONTENT));
        txtCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        txtCopy.setTextSize(12);
        txtCopy.setTextColor(0xffffe153);
        txtCopy.setText("1");

        btnDecCopy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int m = Integer.parseInt(txtCopy.getText().toString());
                // The minus button stops at 1, so the copy count read by code 1 is never below 1
                // through this control.
                if (m > 1) m--;
                txtCopy.setText(String.valueOf(m));
            }
        });
        btnIncCopy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int m = Integer.parseInt(txtCopy.getText().toString());
                txtCopy.setText(String.valueOf(m + 1));
            }
        });
        Button bShowXML = new Button(ph.mActivity);
        bShowXML.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), UnitConvert.dip2px(ph.mActivity, 40)));
        txtViewA.setGravity(Gravity.CENTER);
        bShowXML.setTextSize(12);
        bShowXML.setText("XML");

        Button bEffect = new Button(ph.mActivity);
        bEffect.setLayoutParams(new LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), UnitConvert.dip2px(ph.mActivity, 40)));
        txtViewA.setGravity(Gravity.CENTER);
        bEffect.setTextSize(12);
        bEffect.setText("效果");

        firstline.addView(bShowXML);
        firstline.addView(btnDecCopy);
        firstline.addView(txtCopy);
        firstline.addView(btnIncCopy);
        firstline.addView(tv);
        firstline.addView(bEffect);

        main.addView(firstline);


        //像素分隔栏
        View delimiter = new View(ph.mActivity);
        delimiter.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 1)));
        delimiter.setBackgroundColor(Color.parseColor("#FD0D0D"));
        main.addView(delimiter);

        KMListView listV = new KMListView(ph.mActivity);
        LinearLayout.LayoutParams layoutParamsListView = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        listV.setLayoutParams(layoutParamsListView);
        main.addView(listV);

        //打印进度条及其样式
        layProgress = new LinearLayout(ph.mActivity);
        layProgress.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 40)));
        layProgress.setOrientation(LinearLayout.HORIZONTAL);

        printMsg = new TextView(ph.mActivity);
        printMsg.setTextSize(10);
        printMsg.setGravity(Gravity.CENTER_VERTICAL);

        progressMsg = new TextView(ph.mActivity);
        progressMsg.setLayoutParams(layoutParamsMsg);
        progressMsg.setTextSize(10);
        progressMsg.setGravity(Gravity.CENTER_VERTICAL);


        Button bCancel = new Button(ph.mActivity);
        bContinue = new Button(ph.mActivity);

        bContinue.setLayoutParams(layoutParamsButtonSmall);

        bCancel.setLayoutParams(layoutParamsButtonSmall);

        bCancel.setText("结束");
        bCancel.setTextSize(12);
        bContinue.setText("继续");
        bContinue.setTextSize(12);

        layProgress.addView(bCancel);
        layProgress.addView(progressMsg);
        layProgress.addView(printMsg);
        layProgress.addView(bContinue);

        bCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bPreViewResult = false;
                // Cancel posts 902, which closes the job and brings the button bar back; the
                // preview stays open.
                previewHandler.sendEmptyMessage(902);
            }
        });
        bContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bPreViewResult = false;
                previewHandler.sendEmptyMessage(901);
            }
        });

        main.addView(layProgress);
        layProgress.setVisibility(View.GONE);


        layoutButton = new LinearLayout(ph.mActivity);
        layoutButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 40)));
        layoutButton.setOrientation(LinearLayout.HORIZONTAL);

        Button bBack = new Button(ph.mActivity);
        Button bLarge = new Button(ph.mActivity);
        Button bSmall = new Button(ph.mActivity);
        Button bChoice = new Button(ph.mActivity);
        Button bPrint = new Button(ph.mActivity);


        bBack.setLayoutParams(layoutParamsButtonSmall);
        bLarge.setLayoutParams(layoutParamsButtonSmall);
        bSmall.setLayoutParams(layoutParamsButtonSmall);
        bChoice.setLayoutParams(layoutParamsButtonSmall);
        bPrint.setLayoutParams(layoutParamsButtonLarge);

        bBack.setText("返回");
        bBack.setTextSize(12);
        bLarge.setText("增大");
        bLarge.setTextSize(12);
        bSmall.setText("缩小");
        bSmall.setTextSize(12);
        bChoice.setText("选择");
        bChoice.setTextSize(12);
        bPrint.setText("打印");
        bPrint.setTextSize(12);

        layoutButton.addView(bBack);
        layoutButton.addView(bLarge);
        layoutButton.addView(bSmall);
        layoutButton.addView(bChoice);
        layoutButton.addView(bPrint);
        main.addView(layoutButton);

        // The font-size and text-choice buttons stay INVISIBLE, keeping their space in the row,
        // unless the printers object reports manual checking.
        if (!ph.km_printers.bchkManual) {
            bLarge.setVisibility(View.INVISIBLE);
            bSmall.setVisibility(View.INVISIBLE);
            bChoice.setVisibility(View.INVISIBLE);
        }

        bLarge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ph.previewHandler.sendEmptyMessage(101);
            }
        });
        bSmall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previewHandler.sendEmptyMessage(102);

            }
        });
        bChoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previewHandler.sendEmptyMessage(103);

            }
        });

        bEffect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null)
                    previewHandler.sendEmptyMessage(201);//切换打印效果
            }
        });
        bShowXML.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the raw XML passed to LabelPrint, which is empty when data was read from
                // the activity.
                new AlertDialog.Builder(mActivity).setTitle("数据资源").setMessage(g_xml).setPositiveButton("确定", null).show();
            }
        });
        bPrint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bPreViewResult = true;
                previewHandler.sendEmptyMessage(1);
            }
        });

        bBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bPreViewResult = false;
                previewHandler.sendEmptyMessage(0);
            }
        });

        // The adapter starts with no list; showPreView fills it after this method returns.
        mpreviewAdapter = new KMPreViewAdapter(null, ph.mActivity);
        listV.setAdapter(ph.mpreviewAdapter);
        listV.setSelection(0);
        listV.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is tracked as a row position, and the font, text and effect codes all
                // act on this row.
                modelidx = position;
                mpreviewAdapter.setCurrentItem(position);
                mpreviewAdapter.notifyDataSetChanged();

            }
        });

        //显示出来
        this.mpreviwDialog = new AlertDialog.Builder(ph.mActivity).setCancelable(false).setView(main).create();
    }

    /**
     * Replaces only the bitmap shown in the row; the LabelModel's rendered bitmaps are left as
     * they were.
     */
    public void ShowEffectBitmap(int position, Bitmap bmp) {
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        mm.bmp = bmp;
        mpreviewAdapter.setItem(position, mm);
        mpreviewAdapter.notifyDataSetChanged();
    }

    /**
     * scale is +1 for code 101 and -1 for code 102; the -1 passed as the second argument goes to
     * changeFontSize unchanged.
     */
    public void ChangeTextFontSize(int position, int scale) {
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        // The row's KMPrintPreviewItem maps to its model and label. The bitmap is re-rendered only when
        // changeFontSize reports a change.
        LabelModel m = m_models.get(mm.modelid);
        if (m.changeFontSize(mm.labelid, -1, scale)) {
            // Passing true makes the model render the labels again, so the new font size shows in
            // the row.
            Bitmap bmp = m.getLabelBitmaps(true).get(mm.labelid);
            mm.bmp = bmp;
            mm.misc = m.getCurrTextInfo(mm.labelid);
            m_models.set(mm.modelid, m);//保存下来

            mpreviewAdapter.setItem(position, mm);
            mpreviewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Always re-renders the label, unlike ChangeTextFontSize, because changeCurrTextInfo reports
     * no change flag.
     */
    public void ChangeCurrentText(int position) {
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        LabelModel m = m_models.get(mm.modelid);
        mm.misc = m.changeCurrTextInfo(mm.labelid);
        Bitmap bmp = m.getLabelBitmaps(true).get(mm.labelid);
        mm.bmp = bmp;

        mpreviewAdapter.setItem(position, mm);
        mpreviewAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the data source text, m_datasrc when set or else the XML given to LabelPrint, in a
     * non-cancelable dialog. A nested Looper.loop keeps the caller waiting until the OK button
     * throws PreviewException, which ends only this inner loop. The outer loop in LabelPrint keeps
     * running.
     */
    private void showDialog() {
        new AlertDialog
                .Builder(this.mActivity)
                .setTitle("数据内容")
                .setMessage(m_datasrc.equals("") ? g_xml : m_datasrc)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        throw new PreviewException();
                    }
                }).show();

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            Looper.loop();
        } catch (PreviewException tt) {
        }
    }


}
