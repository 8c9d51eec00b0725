/*
 * Turns label data (XML, JSON, or the data model's default source) into LabelModel objects and
 * prints them through KMPrintProcess, either straight away or after an on-screen preview dialog.
 * LabelPrint blocks the calling thread in a nested Looper.loop(), and previewHandler ends that
 * loop by throwing PreviewException on back, error or final status. After that, LabelPrint returns
 * m_printProgress.printStatus. The preview UI, the print process and the handler share m_models,
 * m_printProgress, bPreivew, inLoop, m_currpage and modelidx. PreView_init must run before
 * showPreView, because it creates the dialog and the adapter that showPreView fills.
 */
package com.brabevia.kmlib.kmpresent;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmcommon.view.KMListView;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.LabelTypeEntity;
import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.brabevia.kmlib.kmprintsdk.factory.ModelFactory;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindFileException;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindPrintTypeException;
import com.brabevia.kmlib.kmprintsdk.utils.PreviewException;
import com.brabevia.kmlib.kmprintsdk.utils.UnitConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one print job's state at a time; each LabelPrint or printBitmap call replaces m_models and
 * m_printProgress, so calls must not overlap on one instance.
 */
public class  KMPrintHelper {
    public Activity mActivity;
    /**
     * Printer table built from the activity; its isChkManual flag decides whether the manual
     * text-edit buttons are visible in the preview.
     */
    public SupportedPrinters km_printers;  // 家族表
    public List<LabelTypeEntity> km_labelTypeList;
    /**
     * Recreated for every print run; the handler writes its printStatus, and LabelPrint reads that
     * value as the result once the loop has been left.
     */
    public KMPrintProcess m_printProgress;

    /**
     * One model per parsed data entry; the preview item's modelid indexes into this list.
     */
    private List<LabelModel> m_models;  // 标签的逻辑模型

    /**
     * Message of the exception that made prepareModels fail; it is not updated when the result is
     * NODATA.
     */
    public String m_reason;
    /**
     * Pages printed so far and the total, taken from arg1/arg2 of what==2 messages; the Continue
     * button resumes from m_currpage + 1.
     */
    private int m_currpage, m_totalpage;
    /**
     * Distinct condition names gathered from all label types in the constructor, in HashMap
     * iteration order rather than file order.
     */
    private List<String> km_printTypeIdentify = new ArrayList<String>();

    private AlertDialog mpreviwDialog;
    /**
     * Selects the UI branch (update views) or the headless branch (set status, close, leave loop)
     * in the handler cases that report progress and status.
     */
    private boolean bPreivew = true;
    /**
     * True only while LabelPrint is inside Looper.loop(); the handler clears it before throwing
     * PreviewException, so a later exit message does not throw again outside the loop.
     */
    private boolean inLoop = false;
    /**
     * Adapter position of the selected preview row, not an index into m_models; the list click
     * listener sets it.
     */
    public int modelidx = 0;
    /**
     * Set to true by Print and to false by Back, Continue and End.
     */
    public Boolean bPreViewResult = true;

    /**
     * The Looper-bound previewHandler field is initialised here, on the constructing thread, so
     * construction must happen on a thread that already has a Looper.
     */
    public KMPrintHelper(Activity activity) {
        mActivity = activity;
        // Any failure during setup only shows a toast, so fields set after the failing step stay
        // null.
        try {
            km_printers = new SupportedPrinters(mActivity);
            KMPrintFonts.init(mActivity);
            km_labelTypeList = LabelTypeEntity.getPropListEntityForReader(mActivity);
            // Keys are used as a set: a condition name repeated across label types is stored once,
            // whatever the value.
            Map<String, Boolean> maps = new HashMap<>();
            for (int i = 0; i < km_labelTypeList.size(); i++) {
                LabelTypeEntity prop = km_labelTypeList.get(i);
                for (int j = 0; j < prop.condition.size(); j++) {
                    PropCell cell = prop.condition.get(j);
                    String name = cell.getName();
                    maps.put(name, true);
                }
            }  //键值不能重复
            for (Map.Entry<String, Boolean> entry : maps.entrySet())
            {
                km_printTypeIdentify.add(entry.getKey());
            }
        }
        catch (Exception e) {
            KMToast.show("初始化PrintHelper错误：" + e.getMessage());
        }
    }

    /**
     * Empty string tells prepareModels to load data from the data model's own source instead of
     * parsing input.
     */
    public KMResult LabelPrintWithoutPreView() { //输入参数为空 (无预览)
        return LabelPrint("", false);
    }

    public KMResult LabelPrintWithoutPreView(String xml) { //无预览
        // Joining adjacent Data blocks gives one root element, e.g.
        // "<Data><Print>a</Print></Data><Data><Print>b</Print></Data>" becomes
        // "<Data><Print>a</Print><Print>b</Print></Data>"; xml must be non-null.
        return LabelPrint(xml.replace("</Data><Data>", ""), false);
    }

    public KMResult LabelPrintWithPreView() {  //输入参数为空 (有预览)
        return LabelPrint("", true);
    }

    public KMResult LabelPrintWithPreView(String xml) { //有预览
        // 分页可以多个data，先去掉
        return LabelPrint(xml.replace("</Data><Data>", ""), true);
    }

    /**
     * Prints each map in turn, each through its own preview; it stops at the first non-SUCCESS
     * result and returns it, and an empty list returns SUCCESS.
     */
    public KMResult PrintResources(String resourcesType, List<HashMap<String, String>> list) {  //有预览
        KMResult result = KMResult.SUCCESS; // 先来个成功
        for (HashMap<String, String> map : list) {
            result = PrintResources(resourcesType, map);
            if (result != KMResult.SUCCESS)
                break;
        }
        return result;
    }

    /**
     * Builds a single-Print XML document from a map: the QRCODE entry becomes <Code> (empty when
     * absent), and every other value becomes a <Text> element; values must be non-null.
     */
    public KMResult PrintResources(String resourcesType, HashMap<String, String> map) {  //有预览

        Object QRCODE = map.get("QRCODE");
        if (QRCODE == null) {
            QRCODE = "";
        }

        StringBuilder xmlb = new StringBuilder();
        xmlb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        xmlb.append("<Data><Print>");
        xmlb.append("<PrintType>").append(resourcesType).append("</PrintType>");
        // htmlEncode escapes characters such as & and <, so the value cannot break the XML
        // structure.
        xmlb.append("<Code>").append(TextUtils.htmlEncode(QRCODE.toString())).append("</Code>");

        // HashMap iteration order is unspecified, so the order of the Text elements is not the
        // order in which the caller inserted the keys.
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            if (!entry.getKey().toString().equals("QRCODE")) {
                String value = TextUtils.htmlEncode(entry.getValue().toString());
                xmlb.append("<Text>").append(value).append("</Text>");
            }
        }

        xmlb.append("</Print></Data>");
        return LabelPrintWithPreView(xmlb.toString());
    }

    //---------处理打印
    private KMResult LabelPrint(String xml, Boolean bShowPreView) {
        // Only a SUCCESS from parsing and rendering starts printing; any other code is returned at
        // once, without a dialog or loop.
        KMResult rt = prepareModels(xml);  //转化为各类标签数据
        if (rt == KMResult.SUCCESS) {
            m_printProgress = new KMPrintProcess(this, mActivity);
            if (bShowPreView == false) {    //无需预览界面
                bPreivew = false;
                // Headless path: printing starts immediately and progress and status arrive as
                // handler messages while the loop below runs.
                m_printProgress.startPrintWithProgress(m_models, km_printers);
            }
            else {
                bPreivew = true;
                // The dialog and adapter must exist before showPreView fills them.
                PreView_init(this);  //初始化预览界面
                showPreView();
            }

            //第一次执行，需要Prepare
            if (Looper.myLooper() == null)
                Looper.prepare();
            // Set before entering the loop so that handler exit cases know a PreviewException will
            // be caught here.
            inLoop = true;
            // 死循环,Preview处理完毕，退出这个线程
            try {
                // Runs this thread's message queue until a handler case throws PreviewException,
                // which unwinds out of loop() into the catch below.
                Looper.loop();  // 会由Handler退出
            } catch (PreviewException e) {/*预览取消了*/}

            // 修改结果值
            rt = m_printProgress.printStatus;
            // Leaving the preview with Back before any status was written gives null, which is
            // reported as a cancelled print.
            if (rt == null) {
                rt = KMResult.PRINTCANCEL;
            }
        }
        // 返回结果值
        return rt;
    }

    /**
     * Input type is chosen by form: "" loads default data, a leading "<" means XML, and anything
     * else is parsed as JSON.
     */
    private KMResult prepareModels(String xml) {    //xml为XML或JSON数据
        KMResult rt;
        BaseDataModel dataModel = ModelFactory.getModel(mActivity, BaseDataModel.class);
        List<DataEntity> datas;
        if ("".equals(xml)) {
            datas = dataModel.getData(mActivity);
        } else if (xml.startsWith("<")) {
            datas = dataModel.getData(xml);  //转化成DataEntity
        } else {
            datas = dataModel.parseJson(xml);
        }
        // Both null and an empty list yield NODATA without touching m_models.
        if (datas != null && datas.size() != 0) {
            m_models = new ArrayList<LabelModel>();  //标签Model
            // All models are built first, then rendered in a second pass, so a rendering failure
            // leaves m_models set to a list whose later models are unrendered.
            for (int i = 0; i < datas.size(); i++) {  //一个datum
                DataEntity kmData = datas.get(i);
                LabelModel model = new LabelModel(this);    //实例化一个LabelModel
                model.setPrintData(kmData);
                m_models.add(model);
            }
            try {
                for (int i = 0; i < m_models.size(); i++) {  //一个datum
                    LabelModel model = m_models.get(i);
                    model.getLabels(mActivity);  //Model:替换
                    // Rendering here makes missing files or print types surface as the specific
                    // result codes below, before any dialog is shown.
                    model.getLabelBitmaps(true);
                }
                rt = KMResult.SUCCESS;
            } catch (NoFindFileException e) {
                // The specific exception types are caught before the generic Exception so that
                // each one keeps its own result code.
                m_reason = e.getMessage();
                rt = KMResult.NOFILE;
            } catch (NoFindPrintTypeException e) {
                m_reason = e.getMessage();
                rt = KMResult.NOPRINTTYPE;
            } catch (Exception e) {
                m_reason = e.getMessage();
                rt = KMResult.PRINTEXCEPTION;
            }
        } else {
            rt = KMResult.NODATA;
        }
        return rt;
    }

    /**
     * Wraps arguments into a message for the handler; arg2 stays 0, so a what==2 message built
     * here reports a total of 0.
     */
    public void SendMsg(int what, int arg, String s){
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg;
        msg.obj = s;
        SendMsg(msg);  //解绑UI
    }

    /**
     * Routes progress from the print process to previewHandler; only when the handler is null does
     * the fallback close printing once arg1 reaches arg2, the last page.
     */
    public void SendMsg(Message msg){  //解绑UI
        if (previewHandler != null)
        {
            previewHandler.sendMessage(msg);
        }
        else //用于无预览
        {
            if (msg.what == 2 && msg.arg1 >= msg.arg2)
                m_printProgress.ClosePrint(true);
        }

    }

    /**
     * Returns the last page count reported by a what==2 message, reset to 0 when a preview print
     * starts.
     */
    public int getPrintSuccessNum() {
        return m_currpage;
    }
    public KMResult printBitmap(Bitmap bitmap, int direction) {
        // Uses 192 as the default black/white threshold.
        return printBitmap(bitmap, direction,192);
    }

    /**
     * Rescales an arbitrary bitmap to the label size at 8 dots per millimetre before printing; the
     * image is stretched to fill the target, so its aspect ratio is not kept.
     */
    public KMResult printBitmap(Bitmap bitmap, float labelWidth, float labelHeight, int direction, int threshHold) {
        //按每毫米8点换算成打印位图
        int realWidth = (int) labelWidth*8;
        // The cast binds before the multiplication, so the size is truncated to whole millimetres
        // first, e.g. 40.7 mm gives 40*8 = 320 dots.
        int realHeight = (int) labelHeight*8;
        Bitmap  bitmap203 = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap203);
        // Source rect is the whole input and destination rect is the whole new bitmap, so
        // drawBitmap scales in both axes.
        canvas.drawBitmap(bitmap, new Rect(0, 0,  bitmap.getWidth(),  bitmap.getHeight()),
                new Rect(0, 0, realWidth, realHeight), new Paint());

        bitmap = bitmap203;
        return printBitmap(bitmap, direction, threshHold);
    }

    /**
     * Prints one bitmap as a single model without preview and without the nested loop, returning
     * whatever printStatus holds when startPrintWithProgress returns.
     */
    public KMResult printBitmap(Bitmap bitmap, int direction, int threshHold) {  //无预览
        KMResult rt;
        m_models = new ArrayList<LabelModel>();  //标签Model
        LabelModel model = new LabelModel(this);    //实例化一个LabelModel
        model.mkbmpLabels(bitmap, direction);
        m_models.add(model);

        // Threshold is written to a static shared by Utils, so it also affects later prints until
        // it is set again.
        Utils.g_threshHold= threshHold;
        // Clearing the flag sends handler status messages down the headless branch.
        bPreivew = false;

        m_printProgress = new KMPrintProcess(this, mActivity);
        m_printProgress.startPrintWithProgress(m_models, km_printers);
        rt = m_printProgress.printStatus;
        return rt;
    }

    public void quit() {

    }

    /**
     * Flattens every model's label bitmaps into one list of preview rows, each tagged with its
     * model index and label index, so adapter positions can be mapped back to models.
     */
    public void showPreView() {
        List<KMPrintPreviewItem> preview = new ArrayList<KMPrintPreviewItem> ();
        for (int i = 0; i < m_models.size(); i++) {  //一个data对应一个model
            LabelModel model = m_models.get(i);
            List<Bitmap> bmps = model.getLabelBitmaps(false);
            for (int j = 0; j < bmps.size(); j++) {
                // Example: models with 2 and 3 labels give positions 0 to 4, and position 3
                // carries modelid 1, labelid 1.
                KMPrintPreviewItem mm = new KMPrintPreviewItem(bmps.get(j), i, j);
                mm.misc = model.getCurrTextInfo(j);
                preview.add(mm);
            }
        }
        WindowManager m = mActivity.getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = mpreviwDialog.getWindow().getAttributes();
        // Dialog is sized from the default display: 60 percent of its height and its full width,
        // e.g. 1920 px tall gives 1152 px.
        p.height = (int) (d.getHeight() * 0.6);
        p.width = (int) (d.getWidth() * 1.0); // 宽度设置为屏幕宽度
        mpreviwDialog.getWindow().setAttributes(p);
        // The dialog is shown before the list is filled; setList supplies the rows afterwards.
        mpreviwDialog.show(); // 显示对话框

        mpreviewAdapter.setList(preview);
    }

    public PreViewAdapter mpreviewAdapter;
    /**
     * Copy count, page counter and status text views, created in PreView_init and read or updated
     * by the handler.
     */
    TextView txtCopy,printMsg,progressMsg;
    /**
     * The handler swaps these two rows: layProgress is visible while printing, and layoutButton
     * when idle.
     */
    LinearLayout layProgress,layoutButton;
    Button bContinue;

    /**
     * Builds the preview dialog as a vertical LinearLayout in code: a top row with copy count,
     * title and effect toggle, a red separator, the label list, a hidden progress row with End and
     * Continue, and a bottom row of actions. Each button only posts a message code to
     * previewHandler, which does the work.
     */
    public void PreView_init(final KMPrintHelper ph) {
        // 主布局纵向排列
        // 布局1：打印份数、实效
        // 布局2：图形预览
        // 布局3：处理结果：结束、继续
        // 布局4：常用操作按钮：返回、打印
        LinearLayout main, firstline, line3;
        main = new LinearLayout(ph.mActivity);
        // In the LayoutParams below, a width of 0 with weight 1 takes the remaining space.
        main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        main.setOrientation(LinearLayout.VERTICAL);

        // Weight 0 keeps small buttons at 50dp, while the large button's weight 1 lets it absorb
        // the row's leftover width.
        final LinearLayout.LayoutParams layoutParamsButtonSmall = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 50), LinearLayout.LayoutParams.MATCH_PARENT, 0);
        final LinearLayout.LayoutParams layoutParamsButtonLarge = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Zero width with weight 1 makes the progress text take the space left between the End and
        // Continue buttons.
        final LinearLayout.LayoutParams layoutParamsMsg = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // 第一行：打印份数、标签预览、实效
        firstline = new LinearLayout(ph.mActivity);
        firstline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 50)));
        firstline.setOrientation(LinearLayout.HORIZONTAL);   // 此为横向
        firstline.setBackgroundColor(0xFF25252C);

        TextView txtViewA = new TextView(ph.mActivity);
        txtViewA.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LinearLayout.LayoutParams.WRAP_CONTENT));
        txtViewA.setGravity(Gravity.LEFT|Gravity.CENTER);
        txtViewA.setTextSize(12);
        txtViewA.setText("总数：");
        txtViewA.setBackgroundColor(0x25252C);

        TextView tv = new TextView(ph.mActivity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LinearLayout.LayoutParams.WRAP_CONTENT,1));
        tv.setGravity(Gravity.CENTER|Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(0xFFFFE153);
        tv.setText("标签预览");

        Button btnDecCopy = new Button(ph.mActivity);
        btnDecCopy.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 30), UnitConvert.dip2px(ph.mActivity, 40)));
        btnDecCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btnDecCopy.setTextSize(10);
        btnDecCopy.setText("-");

        Button btnIncCopy = new Button(ph.mActivity);
        btnIncCopy.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 30), UnitConvert.dip2px(ph.mActivity, 40)));
        btnIncCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btnIncCopy.setTextSize(10);
        btnIncCopy.setText("+");

        // Copy count is kept only as this view's text; handler case 1 parses it when Print is
        // pressed.
        txtCopy = new TextView(ph.mActivity);
        txtCopy.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 20), LinearLayout.LayoutParams.WRAP_CONTENT));
        txtCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        txtCopy.setTextSize(12);
        txtCopy.setTextColor(0xFFFFE153);
        txtCopy.setText("1");

        btnDecCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //点击减少
                int m = Integer.parseInt(txtCopy.getText().toString());
                // Decrement stops at 1, so the minus button never goes below one copy.
                if (m > 1)
                    m--;
                txtCopy.setText(String.valueOf(m));
            }
        });

        btnIncCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //点击添加
                int m = Integer.parseInt(txtCopy.getText().toString());
                txtCopy.setText(String.valueOf(m + 1));
            }
        });

        // 实效展示
        final Button bEffect = new Button(ph.mActivity);
        // The effect button's label doubles as its state: "实效" means the next press shows the
        // effect view.
        bEffect.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), UnitConvert.dip2px(ph.mActivity, 40)));
        txtViewA.setGravity(Gravity.CENTER);
        bEffect.setTextSize(12);
        bEffect.setText("实效");

        firstline.addView(btnDecCopy);
        firstline.addView(txtCopy);
        firstline.addView(btnIncCopy);
        firstline.addView(tv);
        firstline.addView(bEffect);

        main.addView(firstline);

        View delimiter = new View(ph.mActivity);
        delimiter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 1)));
        delimiter.setBackgroundColor(Color.parseColor("#FD0D0D"));
        main.addView(delimiter);

        // 第二行：标签展示
        line3 = new LinearLayout(ph.mActivity);
        // Fixed 1024 px height with weight 1 lets this list row grow or shrink to fill the dialog
        // height left by the other rows.
        line3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1024,1));
        line3.setOrientation(LinearLayout.HORIZONTAL);
        line3.setBackgroundColor(0xFF55557C);
        main.addView(line3);

        // 图片来个listView
        KMListView listV = new KMListView(ph.mActivity);
        LinearLayout.LayoutParams layoutParamsListView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        listV.setLayoutParams(layoutParamsListView);
        line3.addView(listV);

        // 第三行：打印中的一些展示
        layProgress = new LinearLayout(ph.mActivity);
        // Progress row starts GONE further down and is shown only while a preview print runs.
        layProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 40)));
        layProgress.setOrientation(LinearLayout.HORIZONTAL);

        printMsg = new TextView(ph.mActivity);
        printMsg.setTextSize(10);
        printMsg.setGravity(Gravity.CENTER_VERTICAL);

        progressMsg = new TextView(ph.mActivity);
        progressMsg.setLayoutParams(layoutParamsMsg);
        progressMsg.setTextSize(10);
        progressMsg.setGravity(Gravity.CENTER_VERTICAL);

        // Continue is enabled or disabled by handler case 99, depending on whether the printer
        // reports ready.
        bContinue = new Button(ph.mActivity);
        final Button bCancel = new Button(ph.mActivity);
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

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bPreViewResult = false;
                // 902 closes the current print and brings back the action row without leaving the
                // preview.
                previewHandler.sendEmptyMessage(902);
            }
        });

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //继续点击方法
                bPreViewResult = false;
                // 901 resumes printing after the last reported page.
                previewHandler.sendEmptyMessage(901);
            }
        });

        main.addView(layProgress);
        layProgress.setVisibility(View.GONE);


        // 第四行：操作
        layoutButton = new LinearLayout(ph.mActivity);
        layoutButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(ph.mActivity, 40)));

        layoutButton.setOrientation(LinearLayout.HORIZONTAL);
        final Button bBack = new Button(ph.mActivity);
        final Button bRotate = new Button(ph.mActivity);
        final Button bLarge = new Button(ph.mActivity);
        final Button bSmall = new Button(ph.mActivity);
        final Button bChoice = new Button(ph.mActivity);
        final Button bPrint = new Button(ph.mActivity);

        bBack.setLayoutParams(layoutParamsButtonSmall);
        bRotate.setLayoutParams(layoutParamsButtonSmall);
        bLarge.setLayoutParams(layoutParamsButtonSmall);
        bSmall.setLayoutParams(layoutParamsButtonSmall);
        bChoice.setLayoutParams(layoutParamsButtonSmall);
        bPrint.setLayoutParams(layoutParamsButtonLarge);

        bBack.setText("返回");
        bBack.setTextSize(12);
        bRotate.setText("旋转");
        bRotate.setTextSize(12);
        bLarge.setText("增大");
        bLarge.setTextSize(12);
        bSmall.setText("缩小");
        bSmall.setTextSize(12);
        bChoice.setText("选择");
        bChoice.setTextSize(12);
        bPrint.setText("打印");
        bPrint.setTextSize(12);

        layoutButton.addView(bBack);
        layoutButton.addView(bRotate);
        layoutButton.addView(bLarge);
        layoutButton.addView(bSmall);
        layoutButton.addView(bChoice);
        layoutButton.addView(bPrint);
        main.addView(layoutButton);
        // Hidden buttons are INVISIBLE, not GONE, so they keep their slots and the Print button's
        // width does not change.
        if (!ph.km_printers.isChkManual()) {
            // 增加缩小选择 默认隐藏
            bLarge.setVisibility(View.INVISIBLE);
            bSmall.setVisibility(View.INVISIBLE);
            bChoice.setVisibility(View.INVISIBLE);
        }

        bRotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { //旋转方法
                ph.previewHandler.sendEmptyMessage(104);
            }
        });
        bLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //增大方法
                ph.previewHandler.sendEmptyMessage(101);
            }
        });

        bSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //缩小方法
                previewHandler.sendEmptyMessage(102);
            }
        });

        bChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //选择方法
                previewHandler.sendEmptyMessage(103);
            }
        });

        bEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //实效方法
                if (v != null) {
                    // Sends 201 (effect view) when the button still reads "实效", else 202 (normal
                    // preview), then flips the label so the next press does the opposite.
                    boolean isEffect = ((Button) v).getText().equals("实效");
                    previewHandler.sendEmptyMessage(isEffect ? 201 : 202);
                    ((Button) v).setText(isEffect ? "预览" : "实效");
                }
            }
        });

        bPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //打印方法
                bPreViewResult = true;
                // 1 starts printing the current models with the chosen copy count.
                previewHandler.sendEmptyMessage(1);  //发送Handle
            }
        });

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  //返回方法
                bPreViewResult = false;
                // 0 closes the dialog and leaves the nested loop in LabelPrint.
                previewHandler.sendEmptyMessage(0);
            }
        });

        // Created empty; showPreView fills it through setList.
        mpreviewAdapter = new PreViewAdapter(null, ph.mActivity);
        listV.setAdapter(ph.mpreviewAdapter);
        listV.setSelection(0);
        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected row is what the font, rotate and effect actions work on.
                modelidx = position;
                mpreviewAdapter.setCurrentItem(position);
                mpreviewAdapter.notifyDataSetChanged();
            }
        });

        // Non-cancelable, so the system back key cannot dismiss it; leaving goes through the Back
        // button's message 0.
        mpreviwDialog = new AlertDialog.Builder(ph.mActivity).setCancelable(false).setView(main).create();
    }

    /**
     * Dispatches preview and print messages by code on the helper's Looper. Cases 0, 4 and 5 can
     * throw PreviewException, which must only reach LabelPrint's catch around Looper.loop().
     * Returning false passes the message on to Handler.handleMessage as well; true stops there.
     */
    public Handler previewHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 预览中出现的返回 ，退出动作
                    if (bPreivew) {
                        // Dismiss happens only in preview mode; headless runs have no dialog.
                        mpreviwDialog.dismiss();
                        if (inLoop) {
                            inLoop = false;
                            // Thrown from inside the loop's dispatch, this unwinds Looper.loop()
                            // in LabelPrint, which is how the blocking call returns.
                            throw new PreviewException();
                        }
                    }
                    break;
                case 1:
                    // Throws NumberFormatException if the text is not an integer; the plus and
                    // minus buttons keep it numeric.
                    int  nCopy = Integer.parseInt(txtCopy.getText().toString());  //点击的时候文本不能为空
                    if (nCopy < 0)
                        nCopy = 1;

                    // Page counter is reset so progress and Continue start from zero for this run.
                    m_currpage = 0;
                    layoutButton.setVisibility(View.GONE); //隐藏按钮显示打印消息
                    layProgress.setVisibility(View.VISIBLE);
                    layProgress.setEnabled(false);

                    // A new process replaces the old one, so the status read later by LabelPrint
                    // comes from this run.
                    m_printProgress = new KMPrintProcess(KMPrintHelper.this, mActivity);
                    m_printProgress.startPrintWithProgress(m_models, km_printers, nCopy);
                // 按照数量打印
                    return true;
                // arg1 is pages printed and arg2 the total, e.g. arg1=3, arg2=3 ends the run.
                case 2:  //打印消息
                    // 在预览状态，更新进度
                    m_currpage = msg.arg1;
                    m_totalpage = msg.arg2;
                    if (bPreivew)
                        printMsg.setText("已打印" + m_currpage + "/" + m_totalpage + "页");
                    // The preview stays open after the last page, so the user can print again or
                    // go back.
                    if (m_currpage >= m_totalpage) {
                        if (bPreivew) {
                            layProgress.setVisibility(View.GONE);
                            layoutButton.setVisibility(View.VISIBLE);
                        } // 保持在预览状态
                        m_printProgress.ClosePrint(true); //自带显示
                    }
                    break;
                case 3:
                    // 在预览状态，更新进度
                    if (bPreivew) {
                        progressMsg.setText(msg.obj.toString());
                    }
                    break;
                // arg1 is a PrinterStatus ordinal; an out-of-range value throws
                // ArrayIndexOutOfBoundsException.
                case 4:
                    // 打印过程出现错误,关闭打印
                    PrinterStatus msgtag = PrinterStatus.values()[msg.arg1];
                    // Preview mode only shows the error and keeps the dialog open; headless mode
                    // records a result and leaves the loop.
                    if (bPreivew)
                        progressMsg.setText(msgtag.toString());
                    else {
                        switch (msgtag) {
                            case KMIP_NOPAPER:
                                m_printProgress.printStatus = KMResult.NOPAPER;
                                break;
                            case KMIP_TPHOPENED:
                                m_printProgress.printStatus = KMResult.HEADOPENED;
                                break;
                            default:
                                m_printProgress.printStatus = KMResult.OTHERERR;
                                break;
                        }
                        // Print is closed before the throw, so the process is shut even though the
                        // code after the throw is skipped.
                        m_printProgress.ClosePrint(true);
                        if (inLoop) {
                            inLoop = false;
                            throw new PreviewException();
                        }
                        // Reached only when no nested loop is active, so headless errors inside
                        // LabelPrint return without a toast.
                        Toast.makeText(mActivity, msgtag.toString(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // arg1 is a KMResult ordinal, stored directly as the headless result.
                case 5:
                    // 打印状态
                    KMResult rt = KMResult.values()[msg.arg1];
                    if (bPreivew)
                        progressMsg.setText(rt.toString());
                    else {
                        m_printProgress.printStatus = rt;
                        m_printProgress.ClosePrint(true);
                        if (inLoop) {
                            inLoop = false;
                            throw new PreviewException();
                        }
                        Toast.makeText(mActivity, rt.toString(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Printer condition report: printStatus is written in every mode, and only the
                // display differs.
                case 99:
                    // 返回打印机状况
                    PrinterStatus status = PrinterStatus.values()[msg.arg1];
                    // 根据远程message，和本地结果写结果
                    switch (status) {
                        // Only IsOK counts as success; no paper and head open get their own codes,
                        // and everything else is OTHERERR.
                        case IsOK:
                            m_printProgress.printStatus = KMResult.SUCCESS;
                            break;
                        case KMIP_NOPAPER:
                            m_printProgress.printStatus = KMResult.NOPAPER;
                            break;
                        case KMIP_TPHOPENED:
                            m_printProgress.printStatus = KMResult.HEADOPENED;
                            break;
                        default:
                            m_printProgress.printStatus = KMResult.OTHERERR;
                            break;
                    }
                    // 根据格式展示
                    if (bPreivew) {
                        // The progress row is re-enabled only in preview mode; case 1 disabled it
                        // when printing started.
                        layProgress.setEnabled(true);
                        // Continue is usable only when the printer reports ready, so resuming
                        // cannot start while paused on an error.
                        if (status == PrinterStatus.IsOK) {
                            bContinue.setEnabled(true);
                            progressMsg.setText("打印机就绪");
                        } else {
                            bContinue.setEnabled(false);
                            progressMsg.setText("打印暂停->" + status.toString());
                        }
                    }
                    else {
                        if (status != PrinterStatus.IsOK)
                        {
                            Toast.makeText(mActivity, status.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Cases 101 to 104 work on the selected adapter row and return true, so the
                // default handler is skipped.
                case 101:
                    // 增大
                    ChangeTextFontSize(modelidx, 1);
                    // 默认保持在预览状态
                    return true;
                case 102:
                    // 缩小
                    ChangeTextFontSize(modelidx, -1);
                    return true;
                case 103:
                    // 选择
                    ChangeCurrentText(modelidx);
                    return true;
                case 104:
                    // 旋转
                    RotateView(modelidx); //轮回遍历
                    return true;
                // Builds a simulated printed image for the selected row and puts it in place of
                // the row's preview bitmap only.
                case 201:
                    KMPrintPreviewItem item = mpreviewAdapter.getItem(modelidx);
                    LabelModel model = m_models.get(item.modelid);
                    // modelid and labelid map the adapter position back to the model and the label
                    // inside it.
                    Bitmap pbmp= model.getLabelPrintBitmaps(false).get(item.labelid);
                    pbmp= model.rejustBitmap(pbmp, "T20");

                    // Pixel size is turned back into millimetres at 8 dots per mm, e.g. 320x240 px
                    // gives 40x30; integer division drops any remainder.
                    int LabelWidth =  pbmp.getWidth()/8;
                    int LabelHeight=  pbmp.getHeight()/8;
                    pbmp = PrintUtils.printT20LabelTest(pbmp,  LabelWidth, LabelHeight,1,1);
                    Canvas canvas = new Canvas(pbmp);
                    Paint pp = new Paint();
                    pp.setColor(Color.RED);
                    // Red line on column 0 and blue line on the last column mark the bitmap's left
                    // and right edges in the effect view.
                    canvas.drawLine(0, 0,0, pbmp.getHeight(), pp);
                    pp.setColor(Color.BLUE);
                    canvas.drawLine(pbmp.getWidth() - 1, 0, pbmp.getWidth() - 1, pbmp.getHeight(), pp);

                   // 显示
                    ShowEffectBitmap(modelidx, pbmp);
                    break;
                // Restores the row's normal preview bitmap from its model, undoing case 201's
                // replacement.
                case 202:
                    KMPrintPreviewItem sel = mpreviewAdapter.getItem(modelidx);
                    Bitmap ebmp = m_models.get(sel.modelid).getLabelBitmaps(false).get(sel.labelid);
                    ShowEffectBitmap(modelidx, ebmp);
                    // 普通
                    break;

                case 901: // 继续
                    // Resumes from the page after the last one reported, e.g. m_currpage 3 resumes
                    // at page 4.
                    m_printProgress.resumePrint(m_currpage+1);
                    break;
                case 902: // 结束
                    // 完成了，退出
                    m_printProgress.ClosePrint(true);
                    // Brings back the action row so the user can print again or leave, while the
                    // dialog stays open.
                    layoutButton.setVisibility(View.VISIBLE);
                    layProgress.setVisibility(View.GONE);
                    break;
                default:
                    // false to default handler
                    break;
            }
            // Cases that break land here and let the message continue to the Handler's own
            // handleMessage.
            return false;
        }
    });

    /**
     * position here is the adapter position, not an index into m_models.
     */
    public void ShowEffectBitmap(int position, Bitmap bmp) {
        // Changes only the displayed row's bitmap; the LabelModel and its printed output stay as
        // they were.
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        mm.bmp = bmp;
        mpreviewAdapter.setItem(position, mm);
        mpreviewAdapter.notifyDataSetChanged();
    }

    /**
     * zoom is +1 to enlarge and -1 to shrink; the row is re-rendered only when the model reports
     * that the change was applied.
     */
    public void ChangeTextFontSize(int position,int zoom) {
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        LabelModel model = m_models.get(mm.modelid);    //修改逻辑model
        if (model.changeFontSize(mm.labelid, -1, zoom)) {  //在逻辑model中修改
            // Re-rendered bitmap and the current text info both come from the model after the size
            // change.
            mm.bmp = model.getLabelBitmaps(true).get(mm.labelid);
            mm.misc = model.getCurrTextInfo(mm.labelid);

            // Stores the same model reference back at its index, so the list entry is unchanged.
            m_models.set(mm.modelid, model);
            mpreviewAdapter.setItem(position, mm);
            mpreviewAdapter.notifyDataSetChanged();
        }
    }

    public void ChangeCurrentText(int position) {
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        LabelModel model = m_models.get(mm.modelid);
        // Moves the model's current-text selection for this label and shows its info, which the
        // size buttons then act on.
        mm.misc = model.changeCurrTextInfo(mm.labelid);
        mm.bmp = model.getLabelBitmaps(true).get(mm.labelid);
        mpreviewAdapter.setItem(position, mm);
        mpreviewAdapter.notifyDataSetChanged();
    }

    public void RotateView(int position) {
        KMPrintPreviewItem mm = mpreviewAdapter.getItem(position);
        LabelModel model = m_models.get(mm.modelid);
        // Rotation is applied to the model, so the next print uses the rotated label as well as
        // the preview.
        model.setRotate(mm.labelid);
        mm.bmp = model.getLabelBitmaps(false).get(mm.labelid);
        mm.misc = model.getCurrTextInfo(mm.labelid);
        mpreviewAdapter.setItem(position, mm);
        mpreviewAdapter.notifyDataSetChanged();
    }
}
