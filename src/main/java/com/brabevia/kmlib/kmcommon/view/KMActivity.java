/*
 * Base activity that wraps any content view under a title bar with back, icon and title views.
 * show stores the caller's listener in a static map keyed by activity class before starting the
 * activity. The new instance takes that listener in onCreate. onOk reports a result, and onDestroy
 * reports a cancel if the activity finished without one. When the system destroys an instance
 * without finishing it, the listener is put back so the re-created instance picks it up.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 带标题栏的基础界面: 标题栏有返回键、图标和标题; 通过 show 打开并把结果交给监听者
 */
public class KMActivity extends Activity {
	public static final KMLog Log = KMLog.getLog("KMCommon");

	/**
	 * 界面结果监听
	 */
	public interface OnProgressListener {
		/** 界面以结果结束 */
		void onOk(Object result);

		/** 界面没有结果就结束 */
		void onCancel();
	}

	// 等待界面创建时领取的监听者
	private static final Map<Class<?>, OnProgressListener> sPendingListeners = new HashMap<Class<?>, OnProgressListener>();

	private OnProgressListener mListener;
	private boolean mResultSent = false;
	private Object mTitle;
	private int mTitleIcon = 0;

	/**
	 * 打开界面
	 * @param cls 界面类
	 * @param context 上下文, 不是Activity时在新任务中打开
	 * @param listener 结果监听, 可为null
	 */
	public static void show(Class<? extends KMActivity> cls, Context context, OnProgressListener listener) {
		synchronized (sPendingListeners) {
			sPendingListeners.put(cls, listener);
		}
		Intent intent = new Intent(context, cls);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
		// Android.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (sPendingListeners) {
			// Removing the entry hands the listener to exactly one instance; mListener is null if
			// show was not used.
			mListener = sPendingListeners.remove(getClass());
		}
		// An empty default content makes the title bar exist even when a subclass sets no layout;
		// a later setContentView rebuilds the whole root.
		setContentView(new LinearLayout(this));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate has set its content, so title-bar views can be found
		// here.
		kmPostCreate(savedInstanceState);
	}

	/**
	 * 界面创建完成(内容已设置)后调用, 子类在此调整标题栏
	 */
	protected void kmPostCreate(Bundle savedInstanceState) {
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with a null parent, so the layout's root params are dropped and replaced by the
		// weighted params below.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		// 标题栏在上, 内容占满其余部分
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		View titleBar = getLayoutInflater().inflate(R.layout.layout_titlebar, root, false);
		root.addView(titleBar);
		// Height 0 with weight 1 lets the content take all space left under the title bar.
		root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);

		titleBar.findViewById(R.id.title_backicon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Reapplying the stored icon and title keeps values set before the content was replaced;
		// without a stored title the activity title is used.
		setTitleIcon(mTitleIcon);
		setTitleText(mTitle != null ? mTitle : getTitle());
	}

	/**
	 * 设置标题栏图标
	 * @param resId 图片资源ID, 0则不显示
	 */
	public void setTitleIcon(int resId) {
		mTitleIcon = resId;
		ImageView icon = (ImageView) KMView.findViewById(this, R.id.title_icon);
		if (icon != null) {
			icon.setImageResource(resId);
			// Resource 0 hides the icon completely, so it takes no space.
			icon.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 设置标题
	 * @param title 字串资源ID(Integer)或文本
	 */
	public void setTitleText(Object title) {
		// Null is ignored, so the previous title stays.
		if (title == null) {
			return;
		}
		mTitle = title;
		TextView text = (TextView) KMView.findViewById(this, R.id.title_text);
		if (text != null) {
			// An Integer is treated as a string resource ID, and anything else is shown through
			// toString.
			if (title instanceof Integer) {
				text.setText((Integer) title);
			} else {
				text.setText(title.toString());
			}
		}
	}

	/**
	 * 把结果交给监听者
	 * @param result 结果
	 */
	protected void onOk(Object result) {
		// This does not finish the activity; the flag only stops onDestroy from also sending
		// onCancel. Each call is forwarded, so calling it twice notifies twice.
		mResultSent = true;
		if (mListener != null) {
			mListener.onOk(result);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancel is sent only when the activity is really finishing without a result, not on a
		// configuration re-creation.
		if (!mResultSent && isFinishing() && mListener != null) {
			mListener.onCancel();
		}
		if (!isFinishing()) {
			// Re-created by the system: the new instance takes the listener over.
			synchronized (sPendingListeners) {
				sPendingListeners.put(getClass(), mListener);
			}
		}
		// Dropping the reference keeps this instance from notifying after destruction.
		mListener = null;
		super.onDestroy();
	}
}
