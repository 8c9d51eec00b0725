/*
 * Shows a progress dialog built entirely in code, runs a caller's task on a background thread
 * while it is open, and dismisses it through the handler once the task returns. Each public entry
 * point sets the static button flags and the shared handler, then calls indeterminateInternal.
 * That method builds the dialog with createProgressRingDialog, shows it, and starts two threads: a
 * poller that posts changes to the volatile showTitle and showMessage fields every 100 ms, and a
 * task runner. Views, flags and handler are static, so only the most recently created dialog can
 * be reached; refreshProgressButton and hiddenProgressButton act on it and post to the handler
 * when called off the main looper.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * 显示进度框
 */

public class ixvodorPrinterAsyncProgress {

    /**
     * 更新显示标题
     */
    public static volatile String showTitle = "";

    /**
     * 更新显示内容
     */
    public static volatile String showMessage = "";
    /**
     * Parent of the pause button and the cancel/continue row. Its height switches between
     * buttonLayoutHeight, when no button shows, and WRAP_CONTENT.
     */
    private static RelativeLayout buttonLayout;

    /**
     * Set to 13% of the screen width in createProgressRingDialog. For example, a width of 1080 px
     * gives Math.round(140.4) = 140 px.
     */
    private static int buttonLayoutHeight = 0;
    /**
     * Horizontal row that holds the cancel and continue buttons; it is shown while the task is
     * paused.
     */
    private static LinearLayout hiddenLayout;
    private static Button pauseButton;
    /**
     * Filled by the poller thread through posts to the handler, never written directly from that
     * thread.
     */
    static TextView contentView;
    /**
     * Set by each entry point before the dialog is built. The builder, the click listeners and
     * refreshProgressRingDialog all read them, so a newer dialog's flags also apply to an older
     * one still on screen.
     */
    private static boolean showPauseButton = false;
    private static boolean showCancelButton = false;
    private static boolean showRestoreButton = false;
    static TextView titleView;
    private  static View lineTitleEndView;
    /**
     * With a null handler, calls made off the main thread are dropped, polled text is never shown,
     * and the task thread never dismisses the dialog.
     */
    private  static Handler handler;

    /**
     * 显示不带按钮的菊花进度框
     */
    public static void progressRingNotButton(Context context, Handler _handler, String title, String message, String remarkMessage,
                                             final Runnable runnable, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener,
                                             final Runnable pauseButtonRunnable,
                                             final Runnable cancelButtonRunnable,
                                             final Runnable restoreButtonRunnable, boolean cancelable){

        // An exception while building or showing the dialog is only printed. If it happens before
        // the threads start, runnable never runs.
        try {
            handler = _handler;
            showPauseButton = false;
            showCancelButton = false;
            showRestoreButton = false;
            indeterminateInternal(context,handler, title, message, remarkMessage, runnable, dismissListener, cancelListener, pauseButtonRunnable, restoreButtonRunnable, cancelable);
        } catch (Exception ex) {
            System.out.println("创建禁止关闭进度框异常，原因："+ ex.getMessage());
        }
    }


    /**
     * 显示暂停，继续进度转菊花按钮
     */
    public static void progressRingShowAllButton(Context context,Handler _handler, String title, String message, String remarkMessage,
                                                 final Runnable runnable, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener,
                                                 final Runnable pauseButtonRunnable,
                                                 final Runnable restoreButtonRunnable){

        // All three buttons are enabled, but cancelable is false, so the back key and outside
        // touches cannot close the dialog; only the cancel button can.
        try {
            handler = _handler;
            showPauseButton = true;
            showCancelButton = true;
            showRestoreButton = true;
            indeterminateInternal(context,handler,title,message, remarkMessage, runnable, dismissListener, cancelListener,pauseButtonRunnable,restoreButtonRunnable, false);
        } catch (Exception ex) {
            System.out.println("创建可以关闭进度框异常，原因："+ ex.getMessage());
        }
    }


    /**
     * 显示取消按钮菊花进度框
     * @param context  上下文
     * @param title    标题
     * @param message  内容
     * @param runnable 回调函数，进度框完成时候执行
     */
    public static void progressRingShowCancelButton(Context context, Handler _handler, String title, String message, String remarkMessage, final Runnable runnable, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener){

        // The pause and continue runnables can be null here because, with these flags, neither of
        // those buttons is ever made visible.
        try {
            handler = _handler;
            showPauseButton = false;
            showCancelButton = true;
            showRestoreButton = false;
            indeterminateInternal(context,handler,title,message, remarkMessage, runnable, dismissListener, cancelListener,null,null, false);
        } catch (Exception ex) {
            System.out.println("创建可以关闭进度框异常，原因："+ ex.getMessage());
        }
    }




    /**
     * 刷新进度框按钮
     * @param isPaused 进度框是否是暂停模式
     */
    public static void refreshProgressButton(final boolean isPaused){

        // The work runs directly on the main thread; anywhere else it is posted, and it is lost if
        // no handler is set.
        if (Looper.getMainLooper() == Looper.myLooper()){
            refreshProgressRingDialog(isPaused);
        } else {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshProgressRingDialog(isPaused);
                    }
                });
            }
        }
    }

    /**
     * 隐藏底部提示框
     */
    public static void hiddenProgressButton(){
        // A dialog must already have been created: these static views are used without null
        // checks.
        if (Looper.getMainLooper() == Looper.myLooper()){
            hiddenLayout.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            lineTitleEndView.setVisibility(View.GONE);
            // The row keeps a fixed height, so the dialog's bottom edge does not collapse while no
            // button is shown.
            buttonLayout.getLayoutParams().height = buttonLayoutHeight;
        } else {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hiddenLayout.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.GONE);
                        lineTitleEndView.setVisibility(View.GONE);
                        buttonLayout.getLayoutParams().height = buttonLayoutHeight;
                    }
                });
            }
        }
    }

    /**
     * 显示进度框
     *
     * @param context        上下文
     * @param title          标题
     * @param message        内容
     * @param runnable       回调函数，进度框完成时候执行
     * @param cancelable     进度框是否可以取消
     * @param cancelListener 取消执行的函数
     */
    private static void indeterminateInternal(final Context context, final Handler handler, final String title, final String message, final String remarkMessage, final Runnable runnable,
                                              DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener,
                                              final Runnable pauseButtonRunnable,
                                              final Runnable restoreButtonRunnable, boolean cancelable) {
        //显示对话框内容，然后开始执行这个进度框的函数
        showTitle = "";
        // Both fields are reset before the poller starts. Otherwise a value left over from an
        // earlier dialog would differ from the poller's empty last value and be posted onto this
        // one.
        showMessage = "";
        //菊花进度框
        final Dialog dialog = createProgressRingDialog(context, title,  message, remarkMessage, pauseButtonRunnable, restoreButtonRunnable);
        // Controls both the back key and taps outside the window.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        //显示进度框
        dialog.show();

        //隐藏按钮
        hiddenProgressButton();


        //异步执行进度框自动更新文字
        new Thread() {
            public void run() {

                //初始化线程
                try {
                    // The looper is quit before loop() is called, so loop() returns at once and
                    // the thread ends once the polling loop stops.
                    Looper.prepare();
                    // Starting from "" means the first non-empty value is always posted.
                    String lastTitle = "";
                    String lastMessage = "";
                    //对话框显示期间循环检查需要更新的内容
                    while (dialog != null && dialog.isShowing()) {
                        // An empty string means nothing is pending, so setting showTitle or
                        // showMessage to "" never clears the displayed text.
                        // The value is read once because the posted Runnable runs later, when the
                        // field may already hold a newer value; the field is left in place and
                        // compared with the last value shown.
                        final String tempShowTitle = showTitle;
                        // Example: "1/3" is posted, a repeat of "1/3" on the next poll is skipped,
                        // and "2/3" is posted. A value replaced within one 100 ms poll is never
                        // shown.
                        if (!tempShowTitle.isEmpty() && !tempShowTitle.equals(lastTitle)){
                            lastTitle = tempShowTitle;
                            // lastTitle is updated even with no handler, so that value is not
                            // retried later.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        titleView.setText(tempShowTitle);
                                    }
                                });
                            }
                        }
                        final String tempShowMessage = showMessage;
                        if (!tempShowMessage.isEmpty() && !tempShowMessage.equals(lastMessage)){
                            lastMessage = tempShowMessage;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentView.setText(tempShowMessage);
                                    }
                                });
                            }
                        }
                        try {
                            // Sets the update delay, and means the loop notices the dialog has
                            // closed within about 100 ms.
                            Thread.sleep(100);
                        }
                        catch (Exception ex){

                        }
                    }
                    Looper.myLooper().quit();
                    Looper.loop();
                } catch (Exception ex) {
                    System.out.println("进度框异步更新显示内容异常，原因："+ ex.getMessage());
                }
            }
        }.start();


        //异步执行进度框函数
        new Thread() {
            public void run() {

                //初始化线程
                try {
                    // Gives the task's thread a looper, so code in runnable can create a Handler
                    // bound to this thread.
                    Looper.prepare();
                    //执行进度框任务
                    try {
                        // A RuntimeException from the task is caught here, so the dismiss below is
                        // still posted when the task fails.
                        if (runnable != null) {
                            runnable.run();
                        }
                    } catch (RuntimeException ex) {
                        System.out.println("进度框异步执行线程异常，原因："+ ex.getMessage());
                    }

                    //执行完成后，执行结束的更新函数。
                    if (handler != null) {
                        // On completion the dialog closes through dismiss(), so only
                        // dismissListener runs; cancelListener is left to a user cancel. Without a
                        // handler, this thread leaves the dialog open.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //关闭对话框
                                dialog.dismiss();
                            }
                        });
                    }


                    // The quit message is queued behind anything the task already posted to this
                    // looper. Those messages run first, then loop() returns and the thread ends.
                    final Looper taskLooper = Looper.myLooper();
                    new Handler(taskLooper).post(new Runnable() {
                        @Override
                        public void run() {
                            taskLooper.quit();
                        }
                    });
                    Looper.loop();
                } catch (Exception ex) {
                    System.out.println("进度框异步执行线程异常，原因："+ ex.getMessage());
                }
            }
        }.start();
    }



    /**
     * 创建一个进度框Dialog
     * @param context        上下文
     * @param title          标题
     * @param message        内容
     * @return Dialog
     */
    private static Dialog createProgressRingDialog(Context context, String title, String message, String remarkMessage,
                                                   final Runnable pauseButtonRunnable,
                                                   final Runnable restoreButtonRunnable) {
        //1.创建Dialog
        final Dialog dialog = new Dialog(context, 3);

        //1.1Dialog基础信息设置
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int instanceLength = getScreenWidth(context);
        // The dialog takes 65% of the screen width, for example Math.round(1080 × 0.65) = 702 px.
        // If the width is unknown (0), it falls back to WRAP_CONTENT.
        lp.width = instanceLength > 0 ? Math.round(instanceLength * 0.65f) : WindowManager.LayoutParams.WRAP_CONTENT; //根据屏幕宽度设置dialog宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;     		 //设置Dialog高度
        // Assigning rather than OR-ing replaces every window flag the theme set, leaving only
        // dim-behind.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置Dialog背景变暗
        lp.dimAmount = 0.6f;   //设置Dialog灰度
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new BitmapDrawable());     //设置透明，去掉默认的边框
        // Must come before setContentView, which is why the content is attached only at the end of
        // this method.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);         //不显示标题栏

        //2.主布局
        LinearLayout mainLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutMainParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // If the background image resource is missing, the dialog has no background drawable; the
        // stream is closed either way.
        InputStream bis =  ixvodorPrinterAsyncProgress.class.getResourceAsStream("/com/ixvodor/wewinprinter_resource/dialog_alert_background.png");
        if (bis != null){
            try {
                mainLayout.setBackgroundDrawable(Drawable.createFromStream(bis, null));
            } finally {
                try {
                    bis.close();
                } catch (Exception ignored) {
                }
            }
        }

        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);                        //设置子元素居中对齐
        mainLayout.setOrientation(LinearLayout.VERTICAL);                        //设置布局方向为上下垂直布局
        mainLayout.setPadding(5, 5, 5, 5);
        mainLayout.setLayoutParams(layoutMainParama);

        //2.1主要内容布局
        LinearLayout mainContentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutMainContentParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 2 against the button row's 1 splits any extra height between them 2:1.
        layoutMainContentParama.weight = 2f;
        layoutMainContentParama.setMargins(0, 15, 5, 0);  //左、上、右、底
        mainContentLayout.setLayoutParams(layoutMainContentParama);
        mainContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);                    //设置子元素居中对齐
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);                    //设置布局方向为上下垂直布局
        mainLayout.addView(mainContentLayout);

        //2.1.1标题
        titleView = new TextView(context);
        LinearLayout.LayoutParams titlePama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titlePama.gravity = Gravity.CENTER;  //设置标题居中
        titlePama.setMargins(0, 10, 0, 35);  //左、上、右、底
        titleView.setLayoutParams(titlePama);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(17f);
        titleView.setGravity(Gravity.CENTER);                //设置子元素居中对齐
        mainContentLayout.addView(titleView);
        // An empty title leaves the view blank until the poller posts a value.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
        }

        //2.1.2第一道分割线
        View lineTitleStartView = new View(context);
        LinearLayout.LayoutParams lineTitleStartParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineTitleStartView.setLayoutParams(lineTitleStartParama);
        lineTitleStartView.setBackgroundColor(Color.parseColor("#dddddc"));
        mainContentLayout.addView(lineTitleStartView);


        //2.1.3内容布局
        LinearLayout contentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutContentParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top and bottom margins are 10% of the screen width, for example 108 px at 1080. They
        // are 0 when the width is unknown.
        layoutContentParama.setMargins(0, Math.round(instanceLength * 0.1f), 0, Math.round(instanceLength * 0.1f));  //左、上、右、底
        contentLayout.setLayoutParams(layoutContentParama);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);           //设置子元素居中对齐
        mainContentLayout.addView(contentLayout);

        //2.1.3.1内容显示
        contentView = new TextView(context);
        LinearLayout.LayoutParams contentParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParama.gravity = Gravity.CENTER;  //设置内容居中
        contentView.setLayoutParams(contentParama);
        contentView.setTextColor(Color.parseColor("#333333"));
        contentView.setTextSize(16f);
        contentView.setGravity(Gravity.CENTER);                //设置子元素居中对齐
        contentLayout.addView(contentView);
        if (message != null && !message.isEmpty()) {
            contentView.setText(message);
        }

        //2.1.3.2内容备注文字显示
        TextView remarkContentView = new TextView(context);
        LinearLayout.LayoutParams remarkContentParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        remarkContentParama.gravity = Gravity.CENTER;  //设置备注居中
        // contentLayout keeps LinearLayout's default horizontal orientation, so the remark sits 35
        // px to the right of the message.
        remarkContentParama.setMargins(35, 0, 0, 0);  //左、上、右、底
        remarkContentView.setLayoutParams(remarkContentParama);
        remarkContentView.setTextColor(Color.parseColor("#999999"));
        remarkContentView.setTextSize(14f);
        remarkContentView.setGravity(Gravity.CENTER);                //设置子元素居中对齐
        contentLayout.addView(remarkContentView);
        if (remarkMessage != null && !remarkMessage.isEmpty()) {
            remarkContentView.setText(remarkMessage);
        }

        //2.1.4第二道分割线
        lineTitleEndView = new View(context);
        LinearLayout.LayoutParams lineTitleEndParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineTitleEndView.setLayoutParams(lineTitleEndParama);
        lineTitleEndView.setBackgroundColor(Color.parseColor("#dddddc"));
        // Kept static so hiddenProgressButton and refreshProgressRingDialog can hide and show this
        // divider.
        mainContentLayout.addView(lineTitleEndView);

        //2.2按钮布局
        buttonLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutButtonParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutButtonParama.gravity = Gravity.CENTER;   //按钮和文字垂直居中对齐
        layoutButtonParama.weight = 1;
        buttonLayout.setLayoutParams(layoutButtonParama);
        buttonLayout.setGravity(Gravity.CENTER);            //设置子元素居中对齐
        mainLayout.addView(buttonLayout);

        //按钮隐藏时的按钮布局高度
        buttonLayoutHeight = Math.round(instanceLength * 0.13f);

        //2.2.1重新构造中间布局
         hiddenLayout = new LinearLayout(context);
        //取消按钮
        Button cancelButton = new Button(context);
        //继续按钮
        Button restoreButton = new Button(context);
        //暂停按钮
        pauseButton = new Button(context);
        // These are starting states only: right after show, hiddenProgressButton hides the pause
        // button and the row, so what appears later is decided by refreshProgressButton.
        if (showPauseButton){
            //如果可以暂停，就显示暂停按钮，隐藏取消、继续按钮
            hiddenLayout.setVisibility(View.GONE);
        } else {
            //如果暂停按钮隐藏
            pauseButton.setVisibility(View.GONE);
            if (!showCancelButton && !showRestoreButton){
                //隐藏取消、继续按钮布局
                hiddenLayout.setVisibility(View.GONE);
            } else {
                hiddenLayout.setVisibility(View.VISIBLE);
            }
        }

        //隐藏取消按钮
        if (!showCancelButton){
            cancelButton.setVisibility(View.GONE);
        }

        //隐藏继续按钮
        if (!showRestoreButton){
            restoreButton.setVisibility(View.GONE);
        }

        //取消、继续左右布局
        RelativeLayout.LayoutParams hiddenLayoutParama = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hiddenLayoutParama.addRule(RelativeLayout.CENTER_IN_PARENT);
        hiddenLayout.setLayoutParams(hiddenLayoutParama);
        hiddenLayout.setGravity(Gravity.CENTER);            //设置子元素居中对齐
        hiddenLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.addView(hiddenLayout);

        //取消按钮和继续按钮
        LinearLayout.LayoutParams hiddenCancelButtonParama = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hiddenCancelButtonParama.weight = 1; //权重
        hiddenCancelButtonParama.setMargins(0, 5, 0, 5);
        cancelButton.setLayoutParams(hiddenCancelButtonParama);
        cancelButton.setBackgroundColor(0);
        cancelButton.setMaxLines(2);
        // The label language follows the helper's setting at build time; the same check is used
        // for every button.
        cancelButton.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage()?"取消":"Cancel");
        cancelButton.setTextColor(Color.parseColor("#999999"));
        cancelButton.setTextSize(18);
        cancelButton.setGravity(Gravity.CENTER);
        //取消的监听函数
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setClickable(false);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setClickable(true);
                // A user cancel runs cancelListener, then dismissListener; task completion only
                // dismisses.
                dialog.cancel();
            }
        });
        // Inside the row: cancel, then a 1 px divider, then continue.
        hiddenLayout.addView(cancelButton);

        //2.2.2继续和取消按钮之间的分割线
        View lineButtonView = new View(context);
        LinearLayout.LayoutParams lineButtonParama = new LinearLayout.LayoutParams(
                1, LinearLayout.LayoutParams.MATCH_PARENT);
        lineButtonView.setLayoutParams(lineButtonParama);
        lineButtonView.setBackgroundColor(Color.parseColor("#dddddc"));
        hiddenLayout.addView(lineButtonView);


        // The continue button shares cancel's LayoutParams. With equal weights, the two split the
        // row evenly on either side of the divider.
        restoreButton.setLayoutParams(hiddenCancelButtonParama);
        restoreButton.setBackgroundColor(0);
        restoreButton.setMaxLines(2);
        restoreButton.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage()?"继续":"Continue");
        restoreButton.setTextColor(Color.parseColor("#007aff"));
        restoreButton.setTextSize(18);
        restoreButton.setGravity(Gravity.CENTER);
        //继续按钮的回调函数
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreButton.setClickable(false);
                // Runs on the main thread before the row is hidden. It must not be null whenever
                // showRestoreButton is true, because that flag makes this button visible.
                restoreButtonRunnable.run();
                hiddenLayout.setVisibility(View.GONE);
                restoreButton.setClickable(true);
                // Continue returns to pause mode only when the pause button is in use. Otherwise
                // the button area is left empty.
                if (showPauseButton){
                    pauseButton.setVisibility(View.VISIBLE);
                }

            }
        });
        hiddenLayout.addView(restoreButton);


        //暂停按钮
        RelativeLayout.LayoutParams pauseButtonParama = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The pause button and the cancel/continue row are both centred in the same RelativeLayout
        // and overlap. Visibility decides which one is seen.
        pauseButtonParama.addRule(RelativeLayout.CENTER_IN_PARENT);
        pauseButtonParama.setMargins(0, 5, 0, 5);
        pauseButton.setLayoutParams(pauseButtonParama);
        pauseButton.setBackgroundColor(0);
        pauseButton.setMaxLines(2);
        pauseButton.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage()?"暂停":"Pause");
        pauseButton.setTextColor(Color.parseColor("#007aff"));
        pauseButton.setTextSize(18);
        //暂停按钮的监听函数
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseButton.setClickable(false);
                // Runs on the main thread, as click listeners do, before the pause button is
                // hidden.
                pauseButtonRunnable.run();
                pauseButton.setVisibility(View.GONE);
                pauseButton.setClickable(true);
                // Without cancel or continue, pausing leaves no visible button until
                // refreshProgressButton is called.
                if (showCancelButton || showRestoreButton){
                    //显示取消、继续按钮
                    hiddenLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        buttonLayout.addView(pauseButton);

        //设置dialog布局
        dialog.setContentView(mainLayout);
        return dialog;
    }

    /**
     * 刷新进度框底部按钮显示
     * @param isPaused 是暂停还是正常显示进度条
     */
    private static void refreshProgressRingDialog(boolean isPaused){
        // Returns silently when no dialog has been built yet. buttonLayout is assigned in the same
        // method as these views, so it is set as well.
        if (pauseButton == null || hiddenLayout == null ||  lineTitleEndView == null){
            return;
        }

        // Once any refresh has run, the divider stays visible; only hiddenProgressButton hides it
        // again.
        lineTitleEndView.setVisibility(View.VISIBLE);

        //当前按钮布局高度
        int updateButtonHeight = 0;
        // Paused: the pause button is hidden, and the row is shown at WRAP_CONTENT if cancel or
        // continue exists, otherwise the fixed height is used. Running: the pause button shows at
        // WRAP_CONTENT if enabled, otherwise the fixed height is used.
        if (isPaused){
            //隐藏暂停按钮
            pauseButton.setVisibility(View.GONE);

            //要求刷新显示继续或者取消。
            if (!showCancelButton && !showRestoreButton){
                //没有取消、继续按钮，使用固定按钮布局高度
                updateButtonHeight = buttonLayoutHeight;
            } else {
                hiddenLayout.setVisibility(View.VISIBLE);
                // WindowManager.LayoutParams inherits WRAP_CONTENT from ViewGroup.LayoutParams, so
                // it is the same value the RelativeLayout's params expect.
                updateButtonHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        } else {
            //如果要求显示暂停按钮
            if (showPauseButton){
                pauseButton.setVisibility(View.VISIBLE);

                //隐藏取消、继续按钮
                hiddenLayout.setVisibility(View.GONE);
                updateButtonHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            } else {
                //没有暂停按钮，使用固定按钮布局高度
                updateButtonHeight = buttonLayoutHeight;
            }
        }

        //修改按钮布局高度
        buttonLayout.getLayoutParams().height = updateButtonHeight;
    }

    /**
     * 获取当前屏幕宽度
     *
     * @param context 上下文
     * @return 当前屏幕宽度
     */
    private static int getScreenWidth(Context context) {
        // Returning 0 here makes the callers fall back to a WRAP_CONTENT dialog width, zero
        // content margins and a zero fixed button-row height.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return 0;
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        return width;
    }

}
