/*
 * Lists the app's window roots by reflection on the framework's hidden window-manager singleton,
 * wraps each root in a ViewInfo, and uses that list to find activities. getWindowManager gets the
 * singleton from WindowManagerGlobal.getInstance, or from WindowManagerImpl.getDefault when the
 * first class cannot be loaded. getViewInfos reads its mRoots field, and every other lookup
 * filters that list by activity class, simple or qualified name, or title. Single-activity lookups
 * take the last match in mRoots order, except getMainActivity, which takes the first. Each call
 * reads the roots again; nothing is cached between calls.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.brabevia.kmlib.kmcommon.common.KMClass;
import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public abstract class KMWindow
{
    public static final KMLog Log = KMLog.getLog("KMWindow");

    /**
     * Snapshot of one window root taken at construction; the fields do not follow later changes to
     * the root or its activity.
     */
    public static class ViewInfo
    {
        public final Object             mRoot;
        public final Activity           mActivity;
        public final Context            mContext;
        public final CharSequence       mTitle;
        public final View               mView;
        public final boolean            mAppVisible;                                    // 应用是否可见
        public ViewInfo(Object root) throws ClassCastException
        {
            this.mRoot = root;
            // Private fields are read by name through KMClass; if mView is missing or is not a
            // View, the constructor throws (a null pointer or cast failure) and getViewInfos skips
            // that root.
            this.mAppVisible = KMClass.getFieldBoolean(mRoot, "mAppVisible");
            this.mView = (View)KMClass.getFieldObject(mRoot, "mView");
            this.mContext = this.mView.getContext();
            // mActivity may be null; the class and name lookups below skip such roots, while the
            // empty-title lookup keeps them.
            this.mActivity = KMContext.getActivity(mContext);
            this.mTitle = (mActivity == null) ? null : mActivity.getTitle();
        }
        /**
         * Uses 0 as the task id when no activity is attached.
         */
        public int getTaskId() { return (mActivity == null) ? 0 : mActivity.getTaskId(); }
        /**
         * Formatted with the default locale, which is why the class suppresses the DefaultLocale
         * lint check.
         */
        @Override
        public String toString() { return String.format(                                // 生成字符串
                "ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]",
                (mContext == null) ? null : mContext.getClass().getSimpleName(),
                getTaskId(), mTitle, mAppVisible
        );}
    }

    /**
     * Returns null on every failure path after logging, so callers treat null as the roots being
     * unavailable.
     */
    public static Object getWindowManager()
    {
        Object windowManager = null;
        Class<?> clazzWindowManagerGlobal = null;
        try
        {
            clazzWindowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
            Log.d("KMWindow.getWindowManager() with android.view.WindowManagerGlobal");
        }
        catch (ClassNotFoundException e)            // ignore
        {
            Log.d("KMWindow.getWindowManager() without android.view.WindowManagerGlobal");
        }
        if (clazzWindowManagerGlobal != null)
        {
            // getInstance is static, so invoke gets a null receiver and no arguments.
            Method getInstance = KMClass.getMethod(clazzWindowManagerGlobal, "getInstance", (Class<?>[]) null);
            if (getInstance == null)
            {
                Log.e("KMWindow.getWindowManager() failed for getInstance failed.");
                return windowManager;
            }
            try
            {
                windowManager = getInstance.invoke(null);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("KMWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return windowManager;
            }
            catch (IllegalAccessException e)
            {
                Log.e("KMWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return windowManager;
            }
            catch (InvocationTargetException e)
            {
                Log.e("KMWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return windowManager;
            }
        }
        else
        {
            // Fallback taken only when WindowManagerGlobal cannot be loaded.
            Class<?> clazzWindowManagerImpl = null;
            try
            {
                clazzWindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
            }
            catch (ClassNotFoundException e)
            {
                Log.e("KMWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                return windowManager;
            }
            Method getDefault = KMClass.getMethod(clazzWindowManagerImpl, "getDefault", (Class<?>[]) null);
            if (getDefault == null)
            {
                Log.e("KMWindow.getWindowManager() failed for getDefault failed.");
                return windowManager;
            }
            try
            {
                windowManager = getDefault.invoke(null);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("KMWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return windowManager;
            }
            catch (IllegalAccessException e)
            {
                Log.e("KMWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return windowManager;
            }
            catch (InvocationTargetException e)
            {
                Log.e("KMWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return windowManager;
            }
        }
        // A lookup that succeeds but returns null is still reported to callers as a failure.
        if (windowManager == null)
        {
            Log.e("KMWindow.getWindowManager() failed for return value is null.");
        }
        return windowManager;
    }
    // 获取所有的View信息
    public static ArrayList<ViewInfo> getViewInfos()
    {
        // Null here means the window manager could not be obtained; an empty list means it was
        // found but no root could be read.
        Object windowManager = getWindowManager();
        if (windowManager == null)
        {
            return null;
        }
        ArrayList<ViewInfo> viewInfos = new ArrayList<>();
        try
        {
            // The field's shape is chosen by the object's type: an object that is a WindowManager
            // is read as holding mRoots as an array, anything else as an Iterable. A wrong shape
            // raises ClassCastException, caught below, and the whole result becomes null.
            if (windowManager instanceof WindowManager) {                       // mRoots为数组
                Object[] roots = (Object[])KMClass.getFieldObject(windowManager, "mRoots");
                if (roots == null) {
                } else {
                    for (Object root : roots) {
                        // A root that cannot be wrapped is logged and skipped, so the list can be
                        // shorter than mRoots.
                        try {
                            ViewInfo viewInfo = new ViewInfo(root);
                            viewInfos.add(viewInfo);
                        } catch (Throwable e) {
                            Log.w("", "KMWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
            }
            else{                                                               // mRoots为列表
                Iterable<Object> roots = (Iterable<Object>)KMClass.getFieldObject(windowManager, "mRoots");
                if (roots == null) {
                } else {
                    for (Object root : roots) {
                        try {
                            ViewInfo viewInfo = new ViewInfo(root);
                            viewInfos.add(viewInfo);
                        } catch (Throwable e) {
                            Log.w("", "KMWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        }
                    }
                }
            }
        }
        catch (ClassCastException e)
        {
            Log.e("", "KMWindow.getViewInfos() failed for %s", e.toString());
            // Any failure while reading the field discards the partial list, so callers cannot
            // tell it from a missing window manager.
            viewInfos = null;
        }
        catch (Throwable e)
        {
            Log.e("", "KMWindow.getViewInfos() failed for %s", e.toString());
            viewInfos = null;
        }
        return viewInfos;
    }
    // 获取Activity数量
    public static int getViewCount() { return getViewCount(true); }
    // 获取Activity数量
    public static int getViewCount(boolean onlyValidActivity) {
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        int count = 0;
        // A failed enumeration counts as 0 windows.
        if (viewInfos == null) {
        } else {
            for (ViewInfo viewInfo : viewInfos) {
                if (!onlyValidActivity || viewInfo.mActivity != null) {
                    count++;
                }
            }
        }
        return count;
    }

    // 根据Activity类获取对应的View信息
    public static ArrayList<ViewInfo> getViewInfos(Class<?> clazz)
    {
        ArrayList<ViewInfo> viewInfos = null;
        if (clazz == null) return viewInfos;
        ArrayList<ViewInfo> allViews = getViewInfos();
        if (allViews != null)
        {
            viewInfos = new ArrayList<ViewInfo>();
            for (ViewInfo view : allViews)
            {
                // Exact class comparison: subclasses of clazz and roots without an activity do not
                // match. The result is null for a null class or a failed enumeration, and an empty
                // list when nothing matches.
                if ((view.mActivity != null) && (view.mActivity.getClass() == clazz))
                {
                    viewInfos.add(view);
                }
            }
        }
        return viewInfos;
    }
    // 根据Activity名称获取对应的View信息(包括包名)
    public static ArrayList<ViewInfo> getViewInfos(String activityName)
    {
        ArrayList<ViewInfo> viewInfos = null;
        if (!TextUtils.isEmpty(activityName))
        {
            // A dot means a fully qualified name, resolved with Class.forName and then matched
            // exactly; an unknown class is logged and gives null. Without a dot only the simple
            // name is compared, so "MainActivity" matches a class of that name in any package.
            if (activityName.indexOf('.') >= 0)     // 有包名
            {
                try
                {
                    Class<?> clazz = Class.forName(activityName);
                    viewInfos = getViewInfos(clazz);
                }
                catch (ClassNotFoundException e)
                {
                    Log.e("", "KMWindow.getViewInfos(%s) failed for %s", activityName, e.toString());
                }
            }
            else                                // 无包名
            {
                ArrayList<ViewInfo> allViews = getViewInfos();
                if (allViews != null)
                {
                    viewInfos = new ArrayList<ViewInfo>();
                    for (ViewInfo view : allViews)
                    {
                        if ((view.mActivity != null) && activityName.equals(view.mActivity.getClass().getSimpleName()))
                        {
                            viewInfos.add(view);
                        }
                    }
                }
            }
        }
        return viewInfos;
    }
    // 根据Activity的Title获取对应的View信息
    public static ArrayList<ViewInfo> getViewInfosByTitle(String title)
    {
        ArrayList<ViewInfo> viewInfos;
        // A null or empty title returns every root, including ones with no activity.
        if (TextUtils.isEmpty(title))
        {
            viewInfos = getViewInfos();
        }
        else
        {
            viewInfos = null;
            ArrayList<ViewInfo> allViews = getViewInfos();
            if (allViews != null) {
                viewInfos = new ArrayList<ViewInfo>();
                for (ViewInfo view : allViews) {
                    // The whole title is compared without regard to case, e.g. "settings" matches
                    // "Settings" but not "Settings page".
                    if ((view.mActivity != null) && (view.mTitle != null) && title.equalsIgnoreCase(view.mTitle.toString())) {
                        viewInfos.add(view);
                    }
                }
            }
        }
        return viewInfos;
    }

    public static Activity getActiveActivity()
    {
        Activity activity = null;
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if ((viewInfos == null) || (viewInfos.size() <= 0))
        {
        }
        else
        {
            // Scans from the end and returns the last root that has an activity, or null when none
            // does.
            for (int i = viewInfos.size() - 1; i >= 0; --i)
            {
                ViewInfo view = viewInfos.get(i);
                if (view.mActivity != null)
                {
                    activity = view.mActivity;
                    break;
                }
            }
        }
        return activity;
    }

    public static Activity getMainActivity()
    {
        Activity activity = null;
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if ((viewInfos == null) || (viewInfos.size() <= 0))
        {
        }
        else
        {
            // Scans from the front instead, so it returns the first root that has an activity.
            for (int i = 0; i < viewInfos.size(); ++i)
            {
                ViewInfo view = viewInfos.get(i);
                if (view.mActivity != null)
                {
                    activity = view.mActivity;
                    break;
                }
            }
        }
        return activity;
    }

    public static Activity getActivity(Class<?> clazz)
    {
        Activity activity = null;
        ArrayList<ViewInfo> viewInfos = getViewInfos(clazz);
        if ((viewInfos != null) && (viewInfos.size() > 0)) {                                                                    // 存在
            // When several roots match, the last one in the list wins.
            activity = viewInfos.get(viewInfos.size() - 1).mActivity;
        }
        return activity;
    }

    public static Activity getActivity(String activityName)
    {
        Activity activity = null;
        ArrayList<ViewInfo> viewInfos = getViewInfos(activityName);
        if ((viewInfos != null) && (viewInfos.size() > 0)) {                                                                    // 存在
            activity = viewInfos.get(viewInfos.size() - 1).mActivity;
        }
        return activity;
    }

    public static Activity getActivityByTitle(String title)
    {
        Activity activity = null;
        ArrayList<ViewInfo> viewInfos = getViewInfosByTitle(title);
        if ((viewInfos != null) && (viewInfos.size() > 0)) {                                                                    // 存在
            // With an empty title the list holds every root, so if the last root has no activity
            // this returns null even when earlier roots have one.
            activity = viewInfos.get(viewInfos.size() - 1).mActivity;
        }
        return activity;
    }
}
