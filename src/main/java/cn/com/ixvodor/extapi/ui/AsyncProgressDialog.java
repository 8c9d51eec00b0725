package cn.com.ixvodor.extapi.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 类说明: 等待对话框. The caller decides cancelable and shows it.
 */
public class AsyncProgressDialog {

    public static ProgressDialog initProcessDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        return progressDialog;
    }
}
