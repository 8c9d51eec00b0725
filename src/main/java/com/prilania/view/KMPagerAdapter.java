/*
 * Base pager adapter for subclasses whose page objects are the page views themselves: destroyItem
 * removes such a view from the container, and isViewFromObject matches by identity.
 */
package com.prilania.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.prilania.common.KMLog;

/**
 * 分页适配器抽象类。
 */
public abstract class KMPagerAdapter extends PagerAdapter {
	public final static KMLog	Log					= KMLog.getLog("KMCommon");

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View) {
			Log.d("", "KMPagerAdapter.destroyItem(.., %d, ..)", position);
			container.removeView((View) object);
		}else{
			// Objects that are not views are only logged as a warning and stay in the container.
			Log.w("", "KMPagerAdapter.destroyItem(.., %d, ..) failed for unknown object", position);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
