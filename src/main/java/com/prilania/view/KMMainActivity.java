/*
 * Main activity that hides the title's back icon and shows the launcher icon as the title icon.
 * When no fragment is on the back stack, leaving takes two back presses within two seconds. The
 * first press shows a toast and sets duringBackPressed; a runnable on the main handler clears the
 * flag and cancels the toast when the window ends.
 */
package com.prilania.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.prilania.R;
import com.brabevia.kmlib.kmcommon.view.KMActivity;
import com.brabevia.kmlib.kmcommon.view.KMHandler;
import com.prilania.common.KMToast;

public class KMMainActivity extends KMActivity {
	boolean duringBackPressed = false;

	@Override
	protected void kmPostCreate(Bundle savedInstanceState) {
		// 隐藏返回键
		View view = KMView.findViewById(this, R.id.title_backicon);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		// 设置图标
		setTitleIcon(R.drawable.ic_launcher);
	}

	@Override
	protected void onDestroy() {
		KMToast.hide();
		super.onDestroy();
	}

	/**
	 * 处理返回键
	 */
	@Override
	public void onBackPressed() {
		// With fragments on the back stack, back goes straight to the default handling, which pops
		// one.
		if (getFragmentManager().getBackStackEntryCount() <= 0) {
			if (!duringBackPressed) {
				duringBackPressed = true;
				// 点一次出提示
				Toast toast = KMToast.show(KMMainActivity.this, R.string.kmview_back_quit_toast, Toast.LENGTH_LONG, KMMainActivity.this);
				// 2秒内点了又点了才退出
				KMHandler.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						duringBackPressed = false;
						if (toast != null) {
							toast.cancel();
						}
					}
				}, 2 * 1000);
				// The first press is consumed here and does not leave the activity.
				return;
			}
			// A second press inside the window removes the hint toast before the default back
			// handling finishes the activity.
			KMToast.hide();
		}
		// 交由默认的返回处理
		super.onBackPressed();
	}
}
