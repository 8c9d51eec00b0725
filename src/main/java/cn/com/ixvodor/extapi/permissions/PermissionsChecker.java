/*
 * Reports whether any of a set of runtime permissions is still denied, through one eagerly created
 * shared instance that holds the application context. init must run first with a non-null context;
 * until then each check shows a toast and reports the permission as not lacking. A permission
 * counts as denied only when both the device and the app's target SDK are at Marshmallow or above,
 * and only after reflection confirms that Context declares checkSelfPermission.
 */
package cn.com.ixvodor.extapi.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.ixvodor.extapi.toast.ToastUtils;

import java.lang.reflect.Method;

/**
 * 类说明: 检测权限
 */
public class PermissionsChecker {

    /**
     * Holds the application context taken in init, not the context passed in; null until init
     * receives a non-null argument.
     */
    private Context mContext;
    private static PermissionsChecker sInstance = new PermissionsChecker();

    private PermissionsChecker() {}

    public static PermissionsChecker getInstance() {
        return sInstance;
    }

    /**
     * A null argument is ignored, so any context set earlier stays in place.
     */
    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * 判断权限集合中是否有权限没有被授权
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty argument list returns false.
        boolean result = false;
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 判断是否缺少权限
     */
    private boolean lacksPermission(String permission) {
        boolean result = false;
        if (mContext == null) {
            ToastUtils.show("Context为null，不能进行权限判断");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // The returned Method serves only as a presence test; the permission itself is
                // checked by the direct call below.
                Method checkMethod = checkClazzMethod();
                if (checkMethod == null) {
                    ToastUtils.show("Context的权限检查函数不存在");
                } else {
                    if (checkMethod != null) {
                        try {
                            int permissionResult = mContext.checkSelfPermission(permission);
                            // Any thrown error counts as granted.
                            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                                result = true;
                            }
                        } catch (Throwable e) {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 通过反射函数判断是否是方法
     */
    private Method checkClazzMethod() {
        Method checkMethod = null;
        try {
            Class clazzContext = Class.forName("android.content.Context");
            if (clazzContext != null) {
                checkMethod = clazzContext.getDeclaredMethod("checkSelfPermission", new Class[] {String.class});
            }
        } catch (Throwable ex) {}
        return checkMethod;
    }
}
