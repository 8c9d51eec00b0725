/*
 * Static entry points for showing prompt dialogs and toasts. The alert and confirm methods both
 * build an ixvodorPrinterDialogHelper through createMessageDialog; they differ in whether the
 * Cancel button is shown and whether the back key or an outside tap may close the dialog. The
 * toast overloads lead into two methods that turn the timeType and positionType enums into a Toast
 * duration and a Gravity flag. The millisecond overload shows a long toast and schedules a Timer
 * that cancels it. Exceptions in the dialog and toast code are caught and printed to standard
 * output rather than thrown.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @Description: 弹出消息盒子帮助类
 */
public class ixvodorPrinterMessageBox {

    // 弹出窗口的位置
    public enum positionType {
        /**
         * Each value is turned into one Gravity constant by both position switches below; center
         * is also the fallback.
         */
        center,
        center_horizontal,   //水平居中
        center_vertical,     //垂直居中
        left,                //左边
        right,               //右边
        bottom,              //底部
        fill,
        fill_horizontal,
        fill_vertical
    }

    // 停留时间
    public enum timeType {
        /**
         * longTime becomes Toast.LENGTH_LONG and shortTime becomes Toast.LENGTH_SHORT.
         */
        longTime,
        shortTime
    }

    /**
     * 显示警告框
     * @param context           上下文
     * @param strTitle          标题字符串
     * @param strContent        内容字符串
     * @param confirmRunnable   点击[确定]触发的事件
     * @param cancelRunnable    点击[取消]触发的事件
     * @param canCancel         是否可以通过返回键和点击空白处取消弹窗
     */
    public static void showAlertBox(final Context context,String strTitle, String strContent
            , final Runnable confirmRunnable, final Runnable cancelRunnable, boolean canCancel){
        try{
            // 生成AlertDialog
            Dialog alertDialog = createMessageDialog(context,strTitle,strContent,confirmRunnable,null,false);
            alertDialog.setCancelable(canCancel);
            alertDialog.setCanceledOnTouchOutside(canCancel);
            // When canCancel is false no listener is attached, so cancelRunnable is never used.
            if (canCancel)
            {
                // 设置按返回键取消弹窗，则执行取消Runnable
                alertDialog.setOnCancelListener(new Dialog.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // 执行取消Runnable
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                        dialog.dismiss();
                    }
                });
            }
            alertDialog.show();
        }catch(Exception ex){
            System.out.println("弹出提示框异常，原因："+ex.getMessage());
        }
    }

    /**
     * 显示确认框
     * @param context           上下文
     * @param strTitle          标题字符串
     * @param strContent        内容字符串
     * @param confirmRunnable   点击[确定]触发的事件
     * @param cancelRunnable    点击[取消]触发的事件
     */
    public static void showConfirmBox(Context context,String strTitle, String strContent
            , final Runnable confirmRunnable, final Runnable cancelRunnable){
        try{
            // 生成确认Dialog
            Dialog confirmDialog = createMessageDialog(context,strTitle,strContent,confirmRunnable,cancelRunnable,true);
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        }catch(Exception ex){
            System.out.println("弹出确认框异常，原因："+ex.getMessage());
        }
    }

    /**
     * 创建警告框/确认框
     * @param context           上下文
     * @param strTitle          标题字符串
     * @param strContent        内容字符串
     * @param confirmRunnable   点击[确定]触发的事件
     * @param cancelRunnable    点击[取消]触发的事件
     * @param showCancelButton  是否显示cancel按钮
     */
    private static Dialog createMessageDialog(Context context,String strTitle, String strContent
            , final Runnable confirmRunnable, final Runnable cancelRunnable, boolean showCancelButton){

        // 创建dialog
        ixvodorPrinterDialogHelper messageDialog = new ixvodorPrinterDialogHelper(context);
        // 设置标题字符串
        if (strTitle != null && strTitle.length() > 0){
            messageDialog.setTitleString(strTitle);
        }
        // 设置内容字符串
        if (strContent != null && strContent.length() > 0){
            messageDialog.setContentString(strContent);
        }
        // 设置点击[确定]扭触发的事件
        if (confirmRunnable != null){
            messageDialog.setConfirmRunnable(confirmRunnable);
        }

        // 根据showCancelButton这个属性，确定取消按钮的显示和隐藏
        messageDialog.setShowCancelButton(showCancelButton);
        // 设置点击[取消]扭触发的事件
        messageDialog.setCancelRunnable(cancelRunnable);
        return messageDialog;
    }


    /**
     * 显示自定义Toast窗口(默认为居中显示窗口)
     * @param message           提示信息
     * @param context           上下文
     * @param time              显示时间，分为 [longTime: 长时间] [shortTime: 短时间]
     */
    public static void ToastMessage(CharSequence message, Context context, timeType time){
        ToastMessage(message,context,time,positionType.center);
    }

    /**
     * 显示自定义Toast窗口(默认long显示)
     * @param message           提示信息
     * @param context           上下文
     * @param position          窗口的位置
     */
    public static void ToastMessage(CharSequence message, Context context, positionType position){
        // Overloads without a time use longTime, and those without a position use center; all of
        // them reach the four-argument method.
        ToastMessage(message,context,timeType.longTime,position);
    }

    /**
     * 显示自定义Toast窗口(默认为居中显示 long显示)
     * @param message           提示信息
     * @param context           上下文
     */
    public static void ToastMessage(CharSequence message, Context context){
        ToastMessage(message,context,timeType.longTime,positionType.center);
    }

    /**
     * 显示自定义Toast窗口
     * @param message           提示信息
     * @param context           上下文
     * @param time              显示时间，分为 [longTime: 长时间] [shortTime: 短时间]
     * @param position          窗口的位置
     */
    public static void ToastMessage(CharSequence message, Context context, timeType time, positionType position){
        try
        {
            int duration = Toast.LENGTH_LONG;
            // Switching on a null time or position throws a NullPointerException; the catch below
            // prints it and no toast appears.
            switch (time)
            {
                case shortTime:
                    duration = Toast.LENGTH_SHORT;
                    break;
                default:
                    duration = Toast.LENGTH_LONG;
                    break;
            }

            int positionInt = Gravity.CENTER;
            switch (position)
            {
                case center: 	// 居中
                    positionInt = Gravity.CENTER;
                    break;
                case center_horizontal: // 水平居中
                    positionInt = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical: 	// 垂直居中
                    positionInt = Gravity.CENTER_VERTICAL;
                    break;
                case left: 	// 左边
                    positionInt = Gravity.LEFT;
                    break;
                case right: // 右边
                    positionInt = Gravity.RIGHT;
                    break;
                case bottom: // 底部
                    positionInt = Gravity.BOTTOM;
                    break;
                case fill: 	// 填满
                    positionInt = Gravity.FILL;
                    break;
                case fill_horizontal: 	// 水平填满
                    positionInt = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical: 	// 垂直填满
                    positionInt = Gravity.FILL_VERTICAL;
                    break;
                default:
                    positionInt = Gravity.CENTER;
                    break;
            }

            // 绘制Toast
            Toast toast = Toast.makeText(context, message,    // 上下文，显示文本
                    duration); // 显示时间：longTime=Toast.LENGTH_LONG，shortTime=Toast.LENGTH_SHORT
            // Zero x and y offsets put the toast exactly at the chosen gravity edge or centre.
            toast.setGravity(positionInt, 0, 0);     // 位置
            toast.show(); // 显示Toast

        } catch (Exception ex) {
            System.out.println("弹出Toast框异常，原因："+ex.getMessage());
        }
    }

    /**
     * 显示自定义Toast窗口
     * @param message           提示信息
     * @param context           上下文
     * @param showTime          会话时间，单位毫秒
     * @param position          窗口的位置
     */
    public static void ToastMessage(CharSequence message, Context context, int showTime, positionType position)
    {
        try {
            // Same enum-to-Gravity mapping as in the duration-type overload.
            int positionInt = Gravity.CENTER;
            switch (position){
                case center: 	// 居中
                    positionInt = Gravity.CENTER;
                    break;
                case center_horizontal: // 水平居中
                    positionInt = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical: 	// 垂直居中
                    positionInt = Gravity.CENTER_VERTICAL;
                    break;
                case left: 	// 左边
                    positionInt = Gravity.LEFT;
                    break;
                case right: // 右边
                    positionInt = Gravity.RIGHT;
                    break;
                case bottom: // 底部
                    positionInt = Gravity.BOTTOM;
                    break;
                case fill: 	// 填满
                    positionInt = Gravity.FILL;
                    break;
                case fill_horizontal: 	// 水平填满
                    positionInt = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical: 	// 垂直填满
                    positionInt = Gravity.FILL_VERTICAL;
                    break;
                default:
                    positionInt = Gravity.CENTER;
                    break;
            }

            // Always created with LENGTH_LONG. showTime only decides when the timer cancels the
            // toast, so it can end the toast sooner but cannot keep it past the system's long
            // duration.
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(positionInt, 0, 0);     // 位置
            toast.show(); // 显示Toast
            // ExecToast runs after show, so a negative showTime, which makes Timer.schedule throw,
            // still leaves the toast on screen for its full long duration; the catch prints the
            // exception.
            ExecToast(toast,showTime);
        }catch(Exception ex){
            System.out.println("弹出自定义Toast框异常，原因："+ex.getMessage());
        }
    }

    /**
     * 执行定时关闭定时器
     * @param toast     要关闭的Toast
     * @param showTime  显示时长，单位毫秒
     */
    private static void ExecToast(final Toast toast, int showTime){
        // Each call creates a new Timer, and so a new background thread; cancelling the timer
        // inside its own task ends that thread once the toast is cancelled.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                // For example, a showTime of 1500 cancels the toast about 1.5 seconds after it is
                // scheduled.
                toast.cancel();
                timer.cancel();
            }
        }, showTime);
    }
}
