package cn.com.ixvodor.extapi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 类说明: 界面工具类
 */
public class UIUtils {

    /**
     * False for null and for an Activity that is finishing or destroyed, so no dialog is shown on
     * a dead window; any other context counts as existing.
     */
    public static boolean isContextExisted(Context context) {
        if (context == null) {
            return false;
        }
        Context base = context;
        while (!(base instanceof Activity) && base instanceof ContextWrapper
                && ((ContextWrapper) base).getBaseContext() != null && ((ContextWrapper) base).getBaseContext() != base) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (base instanceof Activity) {
            Activity activity = (Activity) base;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
