/*
 * Reads the platform's hidden window-manager singleton through reflection to list the app's
 * current view roots as ViewInfo objects. Each ViewInfo holds the root's view, its visibility flag
 * and the Activity it belongs to, if there is one. getWindowManager finds the singleton and
 * getViewInfos reads its mRoots field. The other lookups filter that list by Activity class,
 * simple class name or title, or pick its first or last Activity-backed entry. Every query
 * rebuilds the list from scratch and nothing is cached.
 */
package com.prilania.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prilania.common.KMClass;
import com.prilania.common.KMLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public abstract class KMWindow {
	public static final KMLog Log = KMLog.getLog("KMWindow");
	
	// Obtains the hidden global window manager via reflection (WindowManagerGlobal, or WindowManagerImpl on older platforms).
	public static Object getWindowManager() {
		Object object = null;
		Class<?> clazzWindowManagerGlobal = null;
		try {
			// WindowManagerGlobal is tried first, and WindowManagerImpl.getDefault is used only
			// when that class is absent. A failure on the first path therefore returns null
			// without trying the second.
			clazzWindowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
			Log.d("KMWindow.getWindowManager() with android.view.WindowManagerGlobal");
		}
		catch(ClassNotFoundException e) {
			Log.d("KMWindow.getWindowManager() without android.view.WindowManagerGlobal");
		}
		if(clazzWindowManagerGlobal != null) {
			Method methodGetInstance = KMClass.getMethod(clazzWindowManagerGlobal, "getInstance", (Class<?>[]) null);
			if(methodGetInstance == null) {
				Log.e("KMWindow.getWindowManager() failed for getInstance failed.");
				return null;
			}
			try {
				// The receiver is null because getInstance is invoked as a static method.
				object = methodGetInstance.invoke(null);
			} catch(IllegalArgumentException e) {
				Log.e("KMWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
				return null;
			} catch(IllegalAccessException e) {
				Log.e("KMWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
				return null;
			} catch(InvocationTargetException e) {
				Log.e("KMWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
				return null;
			}
		}
		else {
			Class<?> clazzWindowManagerImpl;
			try {
				clazzWindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
			} catch(ClassNotFoundException e) {
				Log.e("KMWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
				return null;
			}
			Method methodGetDefault = KMClass.getMethod(clazzWindowManagerImpl, "getDefault", (Class<?>[]) null);
			if(methodGetDefault == null) {
				Log.e("KMWindow.getWindowManager() failed for getDefault failed.");
				return null;
			}
			try {
				object = methodGetDefault.invoke(null);
			} catch(IllegalArgumentException e) {
				Log.e("KMWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
				return null;
			} catch(IllegalAccessException e) {
				Log.e("KMWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
				return null;
			} catch(InvocationTargetException e) {
				Log.e("KMWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
				return null;
			}
		}
		// A null result is logged but still returned, and callers treat it as having no window
		// manager.
		if(object == null) {
			Log.e("KMWindow.getWindowManager() failed for return value is null.");
		}
		return object;
	}
	
	/**
	 * Holds a snapshot of one view root taken at construction; its final fields are not refreshed
	 * if the window changes later.
	 */
	public static class ViewInfo {
		public final Object mRoot;
		public final boolean mAppVisible;
		public final View mView;
		public final Context mContext;
		public final Activity mActivity;
		public final CharSequence mTitle;
		
		/**
		 * The constructor throws when the root has no usable mView: the cast can raise
		 * ClassCastException and a null view makes getContext throw. getViewInfos catches either
		 * case and skips that root.
		 */
		public ViewInfo(Object root) throws ClassCastException {
			mRoot = root;
			
			mAppVisible = KMClass.getFieldBoolean(mRoot, "mAppVisible");

			mView = (View)KMClass.getFieldObject(mRoot, "mView");
			mContext = mView.getContext();
			// Since Android 7 a decor view's context is a DecorContext; its window's context is
			// the Activity.
			Object window = KMClass.getFieldObject(mView, "mWindow");
			// The window's context is used when mWindow holds a Window, otherwise the view's own
			// context. mActivity is whatever KMContext.getActivity returns, possibly null, and
			// mTitle is null whenever mActivity is.
			mActivity = KMContext.getActivity(window instanceof Window ? ((Window) window).getContext() : mContext);
			mTitle = (mActivity == null) ? null : mActivity.getTitle();
		}
		
		public int getTaskId() {
			// A task ID of 0 stands for a root with no Activity.
			return (mActivity == null) ? 0 : mActivity.getTaskId();
		}

		@Override
		public String toString() {
			return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]", 
					(mContext == null) ? null : mContext.getClass().getSimpleName(), 
					getTaskId(), 
					mTitle, 
					mAppVisible);
		}
	}
	
	// Builds a ViewInfo for each view root held by the window manager's "mRoots" field.
	public static ArrayList<ViewInfo> getViewInfos() {
		ArrayList<ViewInfo> infos = null;
		// A null manager makes this return null, which differs from an empty list, where the
		// manager was found but held no usable roots.
		Object objectWindowManager = getWindowManager();
		if(objectWindowManager == null) {
		}
		else {
			infos = new ArrayList<ViewInfo>();
			try {
				Object[] mRoots;
				// mRoots is read as an array when the manager is a WindowManager instance and as
				// an Iterable otherwise. A field of the other type throws ClassCastException,
				// which discards the whole list and returns null, whereas a failure on one root
				// only skips that root.
				if(objectWindowManager instanceof WindowManager) {
					mRoots = (Object[]) KMClass.getFieldObject(objectWindowManager, "mRoots");
					if(mRoots != null) {
						for(Object root : mRoots) {
							try {
								ViewInfo info = new ViewInfo(root);
								infos.add(info);
							} catch(Throwable e) {
								Log.w("", "KMWindow.getViewInfos() new ViewInfo(%s) failed.", root);
							}
						}
					}
				}
				else {
					Iterable<Object> roots = (Iterable<Object>) KMClass.getFieldObject(objectWindowManager, "mRoots");
					if(roots != null) {
						for(Object root : roots) {
							try {
								ViewInfo info = new ViewInfo(root);
								infos.add(info);
							} catch(Throwable e) {
								Log.w("", "KMWindow.getViewInfos() new ViewInfo(%s) failed.", root);
							}
						}
					}
				}
			}
			catch(ClassCastException e) {
				Log.e("", "KMWindow.getViewInfos() failed for %s", e.toString());
				infos = null;
			}
			catch(Throwable e) {
				Log.e("", "KMWindow.getViewInfos() failed for %s", e.toString());
				infos = null;
			}
		}
		return infos;
	}
	
	public static int getViewCount() {
		return getViewCount(true);
	}
	/**
	 * Counts from a fresh getViewInfos call, and with isVerifyActivity true, roots without an
	 * Activity are not counted. A failed lookup also gives 0, so 0 cannot tell no windows apart
	 * from an error.
	 */
	public static int getViewCount(boolean isVerifyActivity) {
		int nRet = 0;
		ArrayList<ViewInfo> infos = getViewInfos();
		if(infos == null) {
			nRet = 0;
		}
		else {
			nRet = 0;
			for(ViewInfo info : infos) {
				if(isVerifyActivity && (info.mActivity == null)) {
					// it's all right
					continue;
				}
				nRet++;
			}
		}
		return nRet;
	}
	
	public static ArrayList<ViewInfo> getViewInfos(Class<?> clazz) {
		ArrayList<ViewInfo> infos = null;
		if(clazz == null) {
		}
		else {
			ArrayList<ViewInfo> infosAll = getViewInfos();
			if(infosAll == null) {
				infos = null;
			}
			else {
				infos = new ArrayList<ViewInfo>();
				for(ViewInfo info : infosAll) {
					if(info.mActivity == null) {
					}
					else if(info.mActivity.getClass() == clazz) {
						infos.add(info);
						continue;
					}
				}
			}
		}
		return infos;
	}
	
	// A name containing '.' is treated as a fully qualified class name, otherwise as a simple class name.
	public static ArrayList<ViewInfo> getViewInfos(String activity) {
		ArrayList<ViewInfo> infos = null;
		if(TextUtils.isEmpty(activity)) {
		}
		else if(activity.indexOf('.') >= 0) {
			try {
				infos = getViewInfos(Class.forName(activity));
			} catch(ClassNotFoundException e) {
				Log.e("", "KMWindow.getViewInfos(%s) failed for %s", activity, e.toString());
			}
		}
		else {
			ArrayList<ViewInfo> infosAll = getViewInfos();
			if(infosAll == null) {
				infos = null;
			}
			else {
				infos = new ArrayList<ViewInfo>();
				for(ViewInfo info : infosAll) {
					if(info.mActivity == null) {
					}
					else if(activity.equals(info.mActivity.getClass().getSimpleName())) {
						infos.add(info);
						continue;
					}
				}
			}
		}
		return infos;
	}
	
	public static ArrayList<ViewInfo> getViewInfosByTitle(String title) {
		ArrayList<ViewInfo> infos = null;
		// An empty or null title returns every root unfiltered, including roots with no Activity.
		// Otherwise titles are compared, ignoring case, with the title captured when each ViewInfo
		// was built.
		if(TextUtils.isEmpty(title)) {
			infos = getViewInfos();
		}
		else {
			ArrayList<ViewInfo> infosAll = getViewInfos();
			if(infosAll == null) {
				infos = null;
			}
			else {
				infos = new ArrayList<ViewInfo>();
				for(ViewInfo info : infosAll) {
					if(info.mActivity == null) {
					}
					else if(info.mTitle == null) {
					}
					else if(title.equalsIgnoreCase(info.mTitle.toString())) {
						infos.add(info);
						continue;
					}
				}
			}
		}
		return infos;
	}
	
	public static Activity getActiveActivity() {
		Activity activity = null;
		ArrayList<ViewInfo> infos = getViewInfos();
		if((infos == null) || infos.size() <= 0) {
		}
		else {
			// Scans from the end of the mRoots order and returns the last Activity-backed root,
			// while getMainActivity scans from the start and returns the first.
			for(int i = infos.size() - 1; i >= 0; i--) {
				ViewInfo info = infos.get(i);
				if(info.mActivity != null) {
					return info.mActivity;
				}
			}
		}
		return activity;
	}
	
	public static Activity getMainActivity() {
		Activity activity = null;
		ArrayList<ViewInfo> infos = getViewInfos();
		if((infos == null) || infos.size() <= 0) {
		}
		else {
			for(int i = 0; i < infos.size(); i++) {
				ViewInfo info = infos.get(i);
				if(info.mActivity != null) {
					return info.mActivity;
				}
			}
		}
		return activity;
	}
	
	public static Activity getActivity(Class<?> clazz) {
		ArrayList<ViewInfo> infos = getViewInfos(clazz);
		// When several roots match, the last one in the list is returned, in the same way as
		// getActiveActivity; the other two getActivity forms behave alike.
		return (infos == null) || (infos.size() <= 0) ? null : infos.get(infos.size() - 1).mActivity ;
	}
	
	public static Activity getActivity(String activity) {
		ArrayList<ViewInfo> infos = getViewInfos(activity);
		return (infos == null) || (infos.size() <= 0) ? null : infos.get(infos.size() - 1).mActivity ;
	}
	
	public static Activity getActivityByTitle(String title) {
		ArrayList<ViewInfo> infos = getViewInfosByTitle(title);
		return (infos == null) || (infos.size() <= 0) ? null : infos.get(infos.size() - 1).mActivity ;
	}
}
