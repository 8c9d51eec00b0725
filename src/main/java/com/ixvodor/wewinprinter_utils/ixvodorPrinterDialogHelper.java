/*
 * Shows a modal prompt with a coloured title bar, a message, an OK button and an optional Cancel
 * button, building every view in code instead of from a layout resource. Callers set the title,
 * the message, the two Runnable callbacks and the Cancel visibility through the setters. onCreate
 * then calls initView, which reads them back through the getters. The views are built once, in
 * onCreate, so all setters must be called before the dialog is first shown; later changes do not
 * reach the screen. A blank title or message is replaced by a default text chosen from the
 * language the constructor detects.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * @Description: 弹出消息盒子帮助类，弹出框以Dialog.show方式弹出
 */

public class ixvodorPrinterDialogHelper extends Dialog {
    /**
     * Kept so that initView can create its views; the same context is also handed to the Dialog
     * superclass.
     */
    Context context;
    private boolean isChinese = false;      // 是否是中文操作系统
    private String titleString = "";        // 标题文字
    private String contentString = "";      // 内容文字
    /**
     * Either callback may stay null; the matching click handler then only dismisses the dialog.
     */
    private Runnable confirmRunnable = null;// 点击确认按钮触发
    private Runnable cancelRunnable = null; // 点击取消按钮触发
    private boolean showCancelButton = false;  // 是否显示取消按钮

    /**
     * 构造函数
     * @param context 传入上下文
     */
    public ixvodorPrinterDialogHelper(Context context) {
        super(context);
        this.context = context;
        // 判断是否中文语言环境
        ixvodorPrinterLanguageHelper ch = new ixvodorPrinterLanguageHelper();
        // The language is read once here, so the default texts and the OK/Cancel labels stay the
        // same for the life of this object.
        isChinese = ch.isChineseLanguage();
    }

    /**
     * 获取标题字符串
     */
    public String getTitleString() {
        // Whitespace-only text counts as empty, so a title of "  " becomes "提示" or "Info". The
        // default is stored back in the field, and later calls return it directly.
        if (titleString.trim().length() == 0){
            titleString = isChinese? "提示":"Info";
        }
        return titleString;
    }

    /**
     * 设置标题字符串
     */
    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    /**
     * 获取内容字符串
     */
    public String getContentString() {
        // Same rule as the title: blank content is replaced by a language-dependent question,
        // which is then kept in the field.
        if (contentString.trim().length() == 0){
            contentString = isChinese? "您确定继续吗？":"Are you sure you continue?";
        }
        return contentString;
    }

    /**
     * 设置内容字符串
     */
    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    /**
     * 获取点击确定事件
     */
    public Runnable getConfirmRunnable() {
        return confirmRunnable;
    }

    /**
     * 设置点击确定按钮事件
     */
    public void setConfirmRunnable(Runnable confirmRunnable) {
        this.confirmRunnable = confirmRunnable;
    }

    /**
     * 获取点击取消事件
     */
    public Runnable getCancelRunnable() {
        return cancelRunnable;
    }

    /**
     * 设置点击取消事件
     */
    public void setCancelRunnable(Runnable cancelRunnable) {
        this.cancelRunnable = cancelRunnable;
    }

    /**
     * 获取是否显示取消按钮
     */
    public boolean isShowCancelButton() {
        return showCancelButton;
    }

    /**
     * 设置是否显示取消按钮
     */
    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 调节背景变暗程度 0.0-1.0  0:不变暗  1:全暗，这里设为0.5
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // dimAmount only takes effect together with FLAG_DIM_BEHIND, which is added below; alpha 1
        // keeps the dialog window itself fully opaque.
        lp.dimAmount = 0.5f;
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 去掉系统默认标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        // initView must stay after requestWindowFeature, because Android accepts window feature
        // requests only before setContentView, and initView calls setContentView at its end.
        initView();
    }

    /**
     * 初始化弹出框
     */
    private void initView() {
        // Layout Body-----------------------------------------------------------------
        GradientDrawable drawable_body = new GradientDrawable();
        // 绘制rectangle 实心
        drawable_body.setShape(GradientDrawable.RECTANGLE);
        // 设置四个圆角 top_left top_right bottom_right bottom_left
        drawable_body.setCornerRadii(new float[] { 16, 16, 16, 16, 16, 16, 16, 16});
        // 给layout设置背景色
        drawable_body.setColor(Color.WHITE);
        // 设置layout边框
        drawable_body.setStroke(2, Color.parseColor("#DFEDF0"));
        // 创建layout_body
        LinearLayout llayoutBody = new LinearLayout(context);
        // The body wraps its children but never shrinks below 300 by 350 pixels; that minimum
        // height is what leaves spare room for the three rows to share by weight.
        LinearLayout.LayoutParams layoutParamsBody = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llayoutBody.setOrientation(LinearLayout.VERTICAL);
        llayoutBody.setLayoutParams(layoutParamsBody);
        llayoutBody.setMinimumWidth(300);
        llayoutBody.setMinimumHeight(350);
        llayoutBody.setAlpha(1.0f);
        llayoutBody.setBackgroundDrawable(drawable_body);

        // Layout Title-----------------------------------------------------------------
        GradientDrawable drawable_title = new GradientDrawable();
        drawable_title.setShape(GradientDrawable.RECTANGLE);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left. Only the top two corners are rounded, matching the body's 16-pixel top
        // corners, while the bottom edge meets the content area square.
        drawable_title.setCornerRadii(new float[] { 16, 16, 16, 16, 0, 0, 0, 0});
        drawable_title.setColor(Color.parseColor("#A4E2F1"));
        drawable_title.setStroke(2, Color.parseColor("#DFEDF0"));
        // 创建layout_title
        LinearLayout llayoutTitle = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The weights are 1 for the title, 3 for the content and 1 for the buttons, so spare
        // height inside the 350-pixel minimum is split 1:3:1. For example, 100 spare pixels give
        // 20, 60 and 20.
        layoutParamsTitle.weight = 1.0f;
        llayoutTitle.setLayoutParams(layoutParamsTitle);
        llayoutTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        llayoutTitle.setOrientation(LinearLayout.HORIZONTAL);
        llayoutTitle.setBackgroundDrawable(drawable_title);
        // Any failure while loading or decoding the icon is swallowed, so the dialog still opens
        // with a text-only title.
        try {
            // 获取jar包中的图片
            InputStream is = getClass().getClassLoader().getResourceAsStream("com/ixvodor/wewinprinter_resource/dialog_alert_warning.png");
            if (is != null) {
                ImageView img_title_ixvodor = new ImageView(context);
                LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsImage.gravity = Gravity.CENTER;
                img_title_ixvodor.setLayoutParams(layoutParamsImage);
                img_title_ixvodor.setPadding(10,5,10,5);
                img_title_ixvodor.setImageBitmap(BitmapFactory.decodeStream(is));
                llayoutTitle.addView(img_title_ixvodor);
                is.close();
            }
        } catch (Exception ex) {
        }
        TextView txt_title = new TextView(context);
        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsText.gravity = Gravity.CENTER;
        txt_title.setLayoutParams(layoutParamsText);
        txt_title.setGravity(Gravity.CENTER);
        txt_title.setPadding(0,10,45,10);
        txt_title.setSingleLine(true);
        txt_title.setText(getTitleString());
        txt_title.setTextColor(Color.WHITE);
        txt_title.setTextSize(17.0f);
        txt_title.setBackgroundColor(Color.TRANSPARENT);
        llayoutTitle.addView(txt_title);

        // Layout Content-------------------------------------------------------------
        LinearLayout llayoutContent = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsContent.setMargins(2,10,3,0);
        layoutParamsContent.weight = 3.0f;
        llayoutContent.setLayoutParams(layoutParamsContent);
        llayoutContent.setOrientation(LinearLayout.HORIZONTAL);
        llayoutContent.setBackgroundColor(Color.TRANSPARENT);
        TextView txt_content = new TextView(context);
        LinearLayout.LayoutParams layoutParamsTxtContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTxtContent.gravity = Gravity.CENTER;
        txt_content.setLayoutParams(layoutParamsTxtContent);
        txt_content.setPadding(20,10,20,10);
        txt_content.setMinHeight(50);
        txt_content.setGravity(Gravity.CENTER_HORIZONTAL);
        txt_content.setText(getContentString());
        txt_content.setTextColor(Color.parseColor("#FF808080"));
        llayoutContent.addView(txt_content);

        // Layout Button-----------------------------------------------------------------
        LinearLayout llayoutButton = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsButton.weight = 1.0f;
        llayoutButton.setLayoutParams(layoutParamsButton);
        llayoutButton.setGravity(Gravity.CENTER);
        llayoutButton.setBackgroundColor(Color.TRANSPARENT);
        llayoutButton.setPadding(0,15,0,0);

        // This drawable serves as a template: the OK button uses it directly, and the Cancel
        // button gets a copy made from its constant state.
        GradientDrawable drawable_button = new GradientDrawable();
        // 绘制rectangle 实心
        drawable_button.setShape(GradientDrawable.RECTANGLE);
        // 设置四个圆角 top_left top_right bottom_right bottom_left
        drawable_button.setCornerRadii(new float[] { 16, 16, 16, 16, 16, 16, 16, 16});
        // 给layout设置背景色
        drawable_button.setColor(Color.parseColor("#A4E2F1"));
        drawable_button.setStroke(2, Color.parseColor("#DFEDF0"));

        // 确定按钮
        Button button_ok = new Button(context);
        LinearLayout.LayoutParams paramsButton1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsButton1.gravity = Gravity.CENTER;
        paramsButton1.setMargins(10,0,15,8);
        button_ok.setLayoutParams(paramsButton1);
        button_ok.setBackgroundDrawable(drawable_button);
        button_ok.setMaxLines(1);
        button_ok.setMaxHeight(38);
        String btnOKText = isChinese? "确定":"OK";
        button_ok.setText(btnOKText);
        button_ok.setTextSize(17.0f);
        button_ok.setTextColor(Color.WHITE);
        // Runs the confirm callback, if one is set, and only then dismisses the dialog.
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getConfirmRunnable() != null){
                    // 执行回调
                    getConfirmRunnable().run();
                }
                ixvodorPrinterDialogHelper.this.dismiss();
            }
        });
        llayoutButton.addView(button_ok);

        // 取消按钮
        Button button_cancel = new Button(context);
        LinearLayout.LayoutParams paramsButton2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsButton2.gravity = Gravity.CENTER;
        paramsButton2.setMargins(15,0,10,8);
        button_cancel.setLayoutParams(paramsButton2);
        // 每个按钮使用独立的背景实例
        button_cancel.setBackgroundDrawable(drawable_button.getConstantState().newDrawable());
        button_cancel.setMaxLines(1);
        button_cancel.setMaxHeight(38);
        String btnCancelText = isChinese? "取消":"Cancel";
        button_cancel.setText(btnCancelText);
        button_cancel.setTextSize(17.0f);
        button_cancel.setTextColor(Color.WHITE);
        // Works like the OK handler: the cancel callback runs first, then the dialog closes.
        // Within this class, this click is the only path that runs cancelRunnable; back-key and
        // outside-tap handling is left to the code that creates the dialog.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCancelRunnable() != null){
                    // 执行回调
                    getCancelRunnable().run();
                }
                ixvodorPrinterDialogHelper.this.dismiss();
            }
        });
        // 根据showCancelButton这个属性，确定取消按钮的显示和隐藏
        if (!isShowCancelButton()){
            // GONE rather than INVISIBLE takes the hidden button out of the layout, so the OK
            // button sits centred alone in the button row.
            button_cancel.setVisibility(View.GONE);
        } else {
            button_cancel.setVisibility(View.VISIBLE);
        }
        // The Cancel button is always added; only its visibility depends on the flag.
        llayoutButton.addView(button_cancel);
        // 将内容和标签放到显示框中
        llayoutBody.addView(llayoutTitle);
        llayoutBody.addView(llayoutContent);
        // The order of these addView calls sets the vertical order: title, content, buttons.
        llayoutBody.addView(llayoutButton);
        // 显示内容
        setContentView(llayoutBody);
    }
}
