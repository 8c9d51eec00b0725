package cn.com.ixvodor.extapi.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 类说明: 提示工具类. Shows short toasts with the context given to init, on the main thread
 * whichever thread calls; before init the message only goes to standard output.
 */
public class ToastUtils {
    private static Context context;

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static void show(final String msg) {
        System.out.println(msg);
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
