/*
 * Drives label printing through one lazily created LPAPI instance. A label XML string is parsed
 * into PrintData jobs and a supported printer is connected. The jobs are then either printed page
 * by page as bitmaps or shown first in a preview dialog whose print button runs the same printing
 * path. Every call reaches the API through api(), which calls init(), so the first use creates the
 * instance and opens the connected printers that match SUPPORT_TYPE. The preview list and the
 * current-font label sit in static fields, so a second preview replaces the references that the
 * first one's font buttons use.
 */
package com.dravitor.dtprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.data.DzTagObject;
import com.prilania.lpapi.LPAPI;

import java.util.ArrayList;
import java.util.List;

public class iTPrinter {
    /**
     * Filter string passed to getAllPrinters and getFirstPrinter; only printers it admits are
     * opened by init or picked by connect when no name is given.
     */
    public static final String SUPPORT_TYPE = "^SY-.*;^iT-.*;-iT-161F;^.*-70206889$";
    public static final boolean DEBUG = false;
    public static double offsetX = 0, offsetY = 0;

    /**
     * Set by getPreviewList and read by the font buttons' click handlers, which cast its adapter
     * to PreviewAdapter; showPreview builds the list before the font row, so the field is set
     * before those buttons exist.
     */
    private static ListView listView;

    private static LPAPI sApi;

    private static TextView viewCurrFont; // 当前字体显示指示view

    /**
     * Maps a result to the toast text; ShowPreview and None have no case and fall to the default
     * text, and a null result makes the switch throw NullPointerException.
     */
    public static String getResultInfo(PrintResult result) {
        String info;
        switch (result) {
            case OK:
                info = "打印成功";
                break;
            case ParamError:
                info = "参数错误";
                break;
            case NoPrinter:
                info = "未检测到打印机";
                break;
            case NoSupportedPrinter:
                info = "未检测到可用打印机";
                break;
            case ConnectFailed:
                info = "打印机连接失败";
                break;
            case NotSupportedLabel:
                info = "不支持的标签类型";
                break;
            case PrintFailed:
                info = "打印失败";
                break;
            default:
                info = "未知错误";
                break;
        }
        return info;
    }

    /**
     * Creates the API only on the first call and returns the same instance afterwards; the printer
     * list is split on commas and each name is opened synchronously in turn, while an empty or
     * null list leaves the instance created with no printer opened.
     */
    public static LPAPI init() {
        if (sApi == null) {
            sApi = LPAPI.Factory.createInstance();
            // 搜索支持的已连接打印机名称
            String printers = sApi.getAllPrinters(SUPPORT_TYPE);
            if (!TextUtils.isEmpty(printers)) {
                // 自动打开支持的已连接打印机 列表
                String[] printerArray = printers.split(",");
                for (String printer : printerArray) {
                    sApi.openPrinterSync(printer);
                }
            }
        }
        return sApi;
    }

    public static LPAPI api() {
        return init();
    }

    public static boolean openPrinter(String printer) {
        return connect(printer) == PrintResult.OK;
    }

    /**
     * An empty or null name is replaced by the first supported printer. For example, connect(null)
     * with no matching printer gives NoSupportedPrinter, and a printer that is found but fails
     * openPrinterSync gives ConnectFailed.
     */
    private static PrintResult connect(String printer) {
        // 未指定打印机时，使用第一个支持的打印机
        if (TextUtils.isEmpty(printer))
            printer = api().getFirstPrinter(SUPPORT_TYPE);

        return TextUtils.isEmpty(printer) ? PrintResult.NoSupportedPrinter : (api().openPrinterSync(printer) ? PrintResult.OK : PrintResult.ConnectFailed);
    }

    public static void close() {
        api().closePrinter();
    }

    /**
     * 打印标签，默认显示打印预览
     *
     * @param context 打印上下文，使用打印预览时不能为空；
     * @param xml     标签内容；
     * @return 是否打印成功
     */
    public static boolean printLabel(Activity context, String xml) {
        return printLabel(context, xml, true);
    }

    /**
     * With preview on, the result is ShowPreview as soon as the dialog is up, so no toast is shown
     * and true is returned even though nothing has printed yet; any other result is toasted, and
     * of those only OK counts as success.
     */
    public static boolean printLabel(Activity context, String xml, boolean preview) {
        PrintResult result = printLabelWithPreview(context, xml, preview);
        if (result != PrintResult.ShowPreview) {
            Toast.makeText(context, getResultInfo(result), Toast.LENGTH_LONG).show();
        }
        return result == PrintResult.OK || result == PrintResult.ShowPreview;
    }

    /**
     * 打印标签，实现解析xml, 打开打印机, 生成打印数据, 显示打印预览并打印等功能
     *
     * @param context     用于弹出 打印预览dialog
     * @param xml         标签内容；
     * @param showPreview 是否显示打印预览；
     * @return 打印结果
     */
    protected static PrintResult printLabelWithPreview(Activity context, String xml, boolean showPreview) {
        // 解析xml文件，生成打印数据
        List<PrintData> printJobs = parseXml(context, xml);
        // An empty job list covers empty XML, a parse exception, no Print elements and tasks whose
        // parseData returned null; all of these become ParamError.
        if (printJobs.size() <= 0)
            return PrintResult.ParamError;

        // 打开打印机
        PrintResult result = connect(null);
        if (result != PrintResult.OK)
            return result;

        // 显示预览并打印
        if (showPreview) {
            // The printer was already connected above, so a missing printer is reported before the
            // dialog ever appears.
            showPreview(context, printJobs);
            result = PrintResult.ShowPreview;
        } else {
            result = doPrint(context, printJobs);
        }
        return result;
    }

    /**
     * 打印多张标签
     *
     * @param context   上下文
     * @param printJobs 打印任务列表，每一项都是一张标签
     * @return 打印结果
     */
    protected static PrintResult doPrint(Context context, List<PrintData> printJobs) {
        // Connects again because this method is also what the preview dialog's print button calls,
        // independently of the connect done before the dialog was shown.
        PrintResult result = connect(null);
        if (result != PrintResult.OK)
            return result;

        // 遍历每一张标签
        for (PrintData printData : printJobs) {
            // 打印一张标签
            result = doPrint(printData);
            if (result != PrintResult.OK)
                return result;
        }
        return PrintResult.OK;
    }

    /**
     * 打印标签，单张
     *
     * @param printData 一张标签的打印数据，包含标签的所有页
     * @return 打印结果
     */
    private static PrintResult doPrint(PrintData printData) {
        // 使用 当前字体 生成一张标签的多页bitmap，
        List<Bitmap> printJob = printData.getPrintJob();
        // A null or empty page list counts as ParamError rather than as an empty success.
        if (printJob == null || printJob.size() <= 0)
            return PrintResult.ParamError;

        // 遍历打印任务列表中的每一项，即标签的每一页
        for (Bitmap bitmap : printJob) {
            // 打印单色位图，任一页失败即停止
            if (!api().printBitmap(bitmap, null))
                return PrintResult.PrintFailed;
        }
        return PrintResult.OK;
    }


    /**
     * 解析xml文件，生成打印数据，每一个PrintData对象代表一张标签，包含所有页
     */
    protected static List<PrintData> parseXml(Context context, String xml) {
        // Always returns a list, never null; every failure shows up only as a shorter or empty
        // list.
        List<PrintData> printJobs = new ArrayList<PrintData>();

        // 判断xml有效性
        if (!TextUtils.isEmpty(xml)) {
            try {
                DzTagObject root = DzTagObject.valueOf(xml);

                // 获取所有的打印子任务列表，每个都代表一个完整的xml标签文档
                List<DzTagObject> printTasks;
                // The tag name is compared ignoring case; a root that is itself a Print element
                // becomes the only task, otherwise its Print children are the tasks, so one
                // wrapper element can carry several labels.
                if (root.TagName.equalsIgnoreCase("Print")) {
                    printTasks = new ArrayList<DzTagObject>();
                    printTasks.add(root);
                } else {
                    printTasks = root.getChildren("Print");
                }
                if (printTasks == null || printTasks.size() <= 0)
                    return printJobs;

                // 遍历打印子任务，每个解析为一个标签，并生成打印数据
                for (DzTagObject printTask : printTasks) {
                    // 解析xml, 生成打印数据
                    PrintData printData = PrintData.parseData(api(), printTask);
                    // A null PrintData is toasted and skipped, so the remaining tasks are still
                    // parsed.
                    if (printData == null) {
                        Toast.makeText(context, "参数错误，标签类型不能为空！", Toast.LENGTH_LONG).show();
                    } else {
                        printJobs.add(printData);
                    }
                }
            } catch (Exception e) {
                // An exception from valueOf or parseData abandons the remaining tasks, but jobs
                // added before it are still returned.
                e.printStackTrace();
            }
        }
        return printJobs;
    }

    private static LinearLayout getRootView(Context context) {
        // 初始化root view
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(rootParams);
        return root;
    }

    private static ListView getPreviewList(Context context, List<PrintData> printJobs) {
        // 初始化预览列表视图
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listView = new ListView(context);
        listView.setLayoutParams(listParams);
        // 焦点属性，子项不需要焦点时ListView才获得焦点
        listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);


        PreviewAdapter adapter = new PreviewAdapter(context, printJobs);
        listView.setAdapter(adapter);
        return listView;
    }

    private static LinearLayout getFontView(Context context) {
        float fDensity = context.getResources().getDisplayMetrics().density;
        final int font_buttonWidth = (int) (60 * fDensity);
        final float font_fontSize = 18.0f;

        // 添加 字体选择
        LinearLayout font_body_view = new LinearLayout(context);
        font_body_view.setOrientation(LinearLayout.HORIZONTAL);
        font_body_view.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams font_body_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        font_body_view.setLayoutParams(font_body_params);

        // 1. 切换到上一个字体按钮
        Button btnReduceFont = new Button(context);
        font_body_view.addView(btnReduceFont, font_buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnReduceFont.setText("━");
        btnReduceFont.setTextColor(Color.BLUE);
        btnReduceFont.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        // 2. 字体名称
        viewCurrFont = new TextView(context);
        font_body_view.addView(viewCurrFont);
        viewCurrFont.setText(FontManager.getCurrFontName());
        viewCurrFont.setTextSize(font_fontSize);

        // 3. 切换到下一个字体按钮
        Button btnIncreceFont = new Button(context);
        font_body_view.addView(btnIncreceFont, font_buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnIncreceFont.setText("╋");
        btnIncreceFont.setTextColor(Color.BLUE);
        btnIncreceFont.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        // 按钮事件
        btnReduceFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the name FontManager returns, and notifyDataSetChanged makes the
                // list rebind its items so the preview is redrawn.
                viewCurrFont.setText(FontManager.prevFontName());
                ((PreviewAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
        btnIncreceFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewCurrFont.setText(FontManager.nextFontName());
                ((PreviewAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
        return font_body_view;
    }

    protected static void showPreview(final Context context, final List<PrintData> printJobs) {
        // 构造打印预览dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setTitle("打印预览");

        LinearLayout rootView = getRootView(context);
        ListView previewListView = getPreviewList(context, printJobs);
        rootView.addView(previewListView);
        LinearLayout fontView = getFontView(context);
        rootView.addView(fontView);
        dialog.setView(rootView);

        dialog.setPositiveButton("打印", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs after printLabel has already returned ShowPreview, so this toast is the
                // only report of the real print outcome.
                PrintResult result = doPrint(context, printJobs);
                Toast.makeText(context, getResultInfo(result), Toast.LENGTH_LONG).show();
            }
        });
        // Cancel only dismisses the dialog; nothing here closes the printer opened by connect.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * None, NoPrinter and NotSupportedLabel are not returned by any method in this class;
     * ShowPreview marks a print handed off to the preview dialog rather than a finished one.
     */
    public enum PrintResult {
        None,
        OK,
        ParamError,
        NoPrinter,
        NoSupportedPrinter,
        ConnectFailed,
        NotSupportedLabel,
        PrintFailed,
        ShowPreview
    }
}
