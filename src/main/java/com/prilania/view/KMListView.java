/*
 * A ListView that measures its height in AT_MOST mode with a very large bound when it sits inside
 * a ScrollView or another AbsListView, so it grows to the height of its rows. The result of that
 * parent check is cached in mHeightAtMost and cleared on each attach to a window. getAdapter is a
 * static helper that returns a list's own adapter even after header or footer views were added.
 */
package com.prilania.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.prilania.common.KMLog;

public class KMListView extends ListView {
	public final static KMLog	Log			= KMLog.getLog("KMListView");
	// --------------------------------------------------------------------------------------------
	protected int				mHeightAtMost	= 0;

	// --------------------------------------------------------------------------------------------
	public KMListView(Context context) {
		this(context, null);
	}

	public KMListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KMListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * 获取列表视图的列表适配器
	 * 
	 * @return 列表适配器
	 */
	public static ListAdapter getAdapter(ListView lv) {
		// Returns null for a null list; a HeaderViewListAdapter wrapper is replaced by the adapter
		// it wraps.
		ListAdapter adapter;
		if (lv == null) {
			adapter = null;
		} else {
			adapter = lv.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) { // ListView.addXXXView()方法会导致getAdapter()返回这个类型
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
		}
		return adapter;
	}
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 判断是否在滚动区中(0.未判断；1.是；2.否)，在滚动区中时按AT_MOST方式测量高度
		if (mHeightAtMost == 0) {
			// Set to 2 before walking up the parents, so an exception during the walk leaves the
			// list measured normally.
			mHeightAtMost = 2;
			try {
				ViewParent scrollParent = this.getParent();
				while (scrollParent != null) {
					if (scrollParent instanceof ScrollView || scrollParent instanceof AbsListView) { // 当前为滚动区中
						mHeightAtMost = 1;
						break;
					}
					scrollParent = scrollParent.getParent();
				}
			} catch (Throwable e) {
			}
		}
		if (mHeightAtMost == 1) {
			// The bound equals Integer.MAX_VALUE >> 2 and fits within the MeasureSpec size bits,
			// so in effect only the rows limit the height.
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		// Clearing the cache on attach makes the next measure check the parents again, since the
		// list may now sit in a different hierarchy.
		mHeightAtMost = 0;
		super.onAttachedToWindow();
	}
}
