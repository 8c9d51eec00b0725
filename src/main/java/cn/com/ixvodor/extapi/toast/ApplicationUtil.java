package cn.com.ixvodor.extapi.toast;

import android.app.Application;

import java.lang.reflect.Method;

/**
 * 类说明: 获取当前进程的Application (ActivityThread.currentApplication), null when it cannot be had.
 */
public class ApplicationUtil {

    public static Application application() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication");
            return (Application) currentApplication.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
