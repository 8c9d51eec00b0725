package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmlib.kmcommon.view.KMContext;
import com.brabevia.kmlib.kmcommon.view.KMHandler;
import com.brabevia.kmlib.kmcommon.view.KMView;

/**
 * 轻提示帮助类
 * 
 *
 */
@SuppressLint("ShowToast")
public class KMToast {
	//Log 记录对象
	public static final KMLog Log = KMLog.getLog("KMCommon");

	// 轻提示变量
	protected static Toast sToast = null;
	// 拥有者对象
	protected static Object sOwner = null;
	
	/**
	 * 直接显示一个轻提示，轻提示必须由Looper线程创建
	 * @param toast 轻提示对象
	 * @return 轻提示对象
	 */
	public static Toast show(Toast toast) {
		return show(toast, null);
	}
	
	/**
	 * 显示资源ID的文本轻提示，轻提示由缺省的ApplicationContext创建
	 * @param resid 资源ID
	 * @return 轻提示对象
	 */
    public static Toast show(int resid) {
    	return show(KMContext.getApplicationContext(), resid);
    }
    
    /**
     * 显示资源ID的文本轻提示，轻提示由缺省的ApplicationContext创建
     * @param resid 资源ID
     * @param duration 提示的显示时长，详见 Toast.LENGTH_SHORT
     * @return 轻提示对象
     */
    public static Toast show(int resid, int duration) {
    	return show(KMContext.getApplicationContext(), resid, duration);
    }

    /**
     * 显示字串的轻提示，轻提示由缺省的ApplicationContext创建
     * @param message 显示文本
     * @return 轻提示对象
     */
    public static Toast show(CharSequence message) {
    	return show(KMContext.getApplicationContext(), message);
    }
    
    /**
     * 显示字串的轻提示，轻提示由缺省的ApplicationContext创建
     * @param message 显示文本
     * @param duration 提示的显示时长，详见 Toast.LENGTH_SHORT
     * @return 轻提示对象
     */
    public static Toast show(CharSequence message, int duration) {
    	return show(KMContext.getApplicationContext(), message, duration);
    }

    /**
     * 显示资源ID的文本轻提示，轻提示由规定的Context创建
     * @param context Context上下文对象，用于创建Toast
     * @param resid 资源ID
     * @return 轻提示对象
     */
    public static Toast show(Context context, int resid) {
    	return show(context, resid, Toast.LENGTH_SHORT, null);
    }
    
    /**
     * 显示资源ID的文本轻提示，轻提示由规定的Context创建
     * @param context Context上下文对象，用于创建Toast
     * @param resid 文本资源的ID
     * @param duration 提示的显示时长，详见 Toast.LENGTH_SHORT
     * @return 显示的轻提示对象
     */
    public static Toast show(Context context, int resid, int duration) {
    	return show(context, resid, duration, null);
    }

    /**
     * 显示资源ID的文本轻提示，轻提示由规定的Context创建
     * @param context Context上下文对象，用于创建Toast
     * @param resid 文本资源的ID
     * @param duration 提示的显示时长，详见 Toast.LENGTH_SHORT
     * @param owner 轻提示邦定的对象，用于出发关闭轻提示时核对
     * @return 轻提示对象
     */
    public static Toast show(Context context, int resid, int duration, Object owner) {
		try {
	    	// A missing string resource is logged and returns null, and no toast is shown.
	    	return show(context, context.getResources().getString(resid), duration, owner);
		} catch (Resources.NotFoundException e) {
			Log.e("", "KMToast.show(.., %d) failed for %s", resid, e.toString());
			return null;
		}
    }

    /**
     * 显示字串的轻提示，轻提示由规定的Context创建
     * @param context Context上下文对象，用于创建Toast
     * @param message 显示文本
     * @return 显示的轻提示对象
     */
	public static Toast show(Context context, CharSequence message) {
		return show(context, message, Toast.LENGTH_SHORT);
	}
	
    /**
     * 显示字串的轻提示，轻提示由规定的Context创建
     * @param context Context上下文对象，用于创建Toast
     * @param message 显示文本
     * @param duration 提示的显示时长，详见 Toast.LENGTH_SHORT
     * @return 显示的轻提示对象
     */
	public static Toast show(Context context, CharSequence message, int duration) {
		return show(context, message, duration, null);
	}
	
	/**
	 * 直接显示一个轻提示，轻提示必须由Looper线程创建
	 * @param toast 轻提示对象
	 * @param owner 轻提示邦定的对象，绑定对等清除
	 * @return 规定的轻提示对象
	 */
	public static Toast show(Toast toast, Object owner) {
		synchronized (KMToast.class) {
			if (toast == null)
				return null;
			
			// The previous toast is hidden whatever its owner, so at most one toast is tracked at
			// a time.
			hide(null);

			sToast = toast;
			sOwner = owner;

			// The text is centred only when the toast view contains a TextView; other views are
			// left as they are.
			TextView textView = KMView.findChildOrMe(toast.getView(), TextView.class);
			if (textView != null) {
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}

			toast.show();
			
			// Polling starts one second after show to notice when the toast disappears, and then
			// clears sToast.
			KMHandler.getMainHandler().postDelayed(new CheckHideRunnable(toast), 1000);
			
			return toast;
		}
	}

	/**
     * 显示字串的轻提示，轻提示由规定的Context创建
     * @param context Context上下文对象，用于创建Toast
     * @param message 显示文本
     * @param duration 提示的显示时长，详见 Toast.LENGTH_SHORT
     * @param owner 轻提示邦定的对象，用于出发关闭轻提示时核对
     * @return 规定的轻提示对象
     */
	public static Toast show(Context context, CharSequence message, int duration, Object owner) {
		try {
			// 创建一个非Looper的轻提示
			Toast toast = Toast.makeText(context, message, duration);
			// makeText throws on a thread without a Looper, which leads to the fallback below.
			return show(toast, owner);
		} catch (Exception e) {
			// 创建一个Looper的轻提示
			Looper.prepare();
			Toast toast = Toast.makeText(context, message, duration);
			toast = show(toast, owner);
			quitWhenHidden(toast);
			// loop() blocks this thread until its Looper quits, so the return is reached only
			// after that.
			Looper.loop();
			return toast;
		}
	}

	private static void quitWhenHidden(final Toast toast) {
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (KMToast.class) {
					if (toast != null && sToast == toast) {
						handler.postDelayed(this, 200);
						return;
					}
				}
				Looper.myLooper().quit();
			}
		});
	}

	/**
	 * 隐藏当前显示的轻提示，忽略拥有者
	 * @return 是否隐藏了轻提示，若没有 Toast，或者拥有者不同，则返回false
	 */
    public static boolean hide() {
    	return hide(null);
    }
    
    /**
     * 隐藏当前显示的轻提示，规定拥有者
     * @param owner 拥有者必须与轻提示的邦定拥有者相同
     * @return 是否隐藏了轻提示，若没有 Toast，或者拥有者不同，则返回false
     */
    public static boolean hide(Object owner) {
    	final Toast toast;
    	
    	synchronized (KMToast.class) {
			if (sToast == null)
				return false;

			// A null owner hides any toast; otherwise the owner must be the same object reference
			// passed to show.
			if (owner != null) {
				if (owner != sOwner)
					return false;
			}
			
			// Fields are cleared inside the lock, and cancel runs after the lock is released
			// because it may be posted to the main thread.
			toast = sToast;
			sToast = null;
			sOwner = null;
    	}
    	
    	// Toast.cancel() is always run on the main thread; from other threads it is posted there.
    	if (Looper.myLooper() == Looper.getMainLooper()) {
    		toast.cancel();
    	} else {
    		KMHandler.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			});
    	}
		
		return true;
    }

    /**
     * 隐藏当前显示的轻提示，忽略拥有者
     * @see KMToast#hide()
     */
	public static void cancel() {
		hide();
	}
	
	/**
	 * 轻提示关闭检测线程，最长关闭时间约为10秒
	 */
	static class CheckHideRunnable implements Runnable {
		final Toast mToast;
		/**
		 * Set once the view has been seen visible, so a toast that is not yet on screen is not
		 * taken as hidden.
		 */
		boolean reachShown = false;
		int checkCounter = 0;
		
		public CheckHideRunnable(Toast toast) {
			mToast = toast;
		}
		
		@Override
		public void run() {
			// Uses the same class lock as show and hide, so sToast and sOwner change together.
			synchronized (KMToast.class) {
				// Stops when a newer toast replaced this one or hide() already cleared it; cancel
				// is still called on this toast.
				if (mToast != sToast) {
					mToast.cancel();
					return;
				}
				
				boolean isShown = mToast.getView() != null && mToast.getView().isShown();
				
				checkCounter++;
				
				// About 11 seconds in all: a 1 s first delay, then 50 more checks 200 ms apart
				// before the 51st check times out.
				if (checkCounter > 50) {
					// 轻提示超时后关闭
					mToast.cancel();
					sToast = null;
					sOwner = null;
					Log.w("Toast checking timeout.");
				} else if (reachShown && !isShown) {
					// 轻提示隐藏处理
					sToast = null;
					sOwner = null;
					Log.v("Toast is hided.");
				} else {
					// 继续检测控件状态
					reachShown = isShown;
					KMHandler.getMainHandler().postDelayed(this, 200);
				}
			}
		}
	}
}
