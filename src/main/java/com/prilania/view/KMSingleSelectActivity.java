/*
 * Lets the user pick one entry from a list. show() stores a ShowParam in a static field and starts
 * the activity. onCreate hands the stored items to an ItemsAdapter, sets the title, checks and
 * scrolls to the default entry, then clears the field. A tap on an entry waits 50 ms, passes the
 * checked position to onOk and finishes the activity. ShowParam collects the title, the default
 * index and the items, built from resource ids, texts or ready CheckableText objects.
 */
package com.prilania.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilania.R;
import com.brabevia.kmlib.kmcommon.view.KMActivity;
import com.prilania.view.menu.CheckableText;
import com.prilania.view.menu.ItemBase;
import com.prilania.view.menu.ItemsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 单项选择界面
 */
public class KMSingleSelectActivity extends KMActivity implements AdapterView.OnItemClickListener {
	// --------------------------------------------------------------------------------------------
	/**
	 * 显示参数
	 */
	public static class ShowParam {
		protected final Object		viewTitle;																		// 标题
		protected final int			defSelected;																	// 默认项
		protected List<ItemBase>	itemDatas;																		// 选项

		/**
		 * defSelected is an index into the items; a value outside 0..count-1 leaves no entry
		 * checked.
		 */
		public ShowParam(Object viewTitle, int defSelected) {
			this.viewTitle = viewTitle;
			this.defSelected = defSelected;
		}

		/**
		 * 设置选项文本资源ID。
		 * 
		 * @param itemResIds
		 *            - 选项文本资源ID。
		 */
		public void setItems(int[] itemResIds) {
			setItems(0, itemResIds);
		}

		/**
		 * 设置选项文本资源ID。
		 * 
		 * @param iconResId
		 *            - 选项图标资源ID；零表示无图标。
		 * @param itemResIds
		 *            - 选项文本资源ID。
		 */
		public void setItems(int iconResId, int[] itemResIds) {
			List<ItemBase> itemDatas = new ArrayList<ItemBase>();
			// An icon id of 0 gives every item a null icon.
			Integer icon = iconResId == 0 ? null : iconResId;
			for (int itemResId : itemResIds) {
				itemDatas.add(new CheckableText(icon, itemResId));
			}
			setItems(itemDatas);
		}

		/**
		 * 设置选项文本
		 *
		 * @param items
		 *            - 选项
		 */
		public void setItems(CharSequence[] items) {
			setItems(Integer.valueOf(0), items);
		}

		/**
		 * 设置选项文本
		 * 
		 * @param icon
		 *            - 选项图标
		 * @param items
		 *            - 选项
		 */
		public void setItems(Object icon, CharSequence[] items) {
			List<ItemBase> itemDatas = new ArrayList<ItemBase>();
			for (CharSequence item : items) {
				itemDatas.add(new CheckableText(icon, item));
			}
			setItems(itemDatas);
		}

		/**
		 * 设置选项
		 * 
		 * @param items
		 *            - 选项
		 */
		public void setItems(List<ItemBase> items) {
			// Stores the caller's list reference without copying it.
			this.itemDatas = items;
		}

		/**
		 * 设置选项
		 * 
		 * @param items
		 *            - 选项
		 */
		public void setItems(Iterable<CheckableText> items) {
			// Copies the items into a new list, so any Iterable of CheckableText can be passed.
			itemDatas = new ArrayList<ItemBase>();
			for (CheckableText item : items) {
				itemDatas.add(item);
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	private static ShowParam showParam;

	private ListView itemList;

	// --------------------------------------------------------------------------------------------
	public static void show(Context context, ShowParam param, KMActivity.OnProgressListener listener) {
		// Nothing is started for a null param or an empty item list; only one request can be
		// pending, so a second call before onCreate replaces the first.
		if (param != null && param.itemDatas != null && param.itemDatas.size() > 0) {
			showParam = param;
			KMActivity.show(KMSingleSelectActivity.class, context, listener);
		}
	}
	// --------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initAdapter, which looks up lv_single_select in it.
		setContentView(R.layout.activity_single_select);
		initAdapter();
	}

	private void initAdapter() {
		itemList = (ListView) findViewById(R.id.lv_single_select);
		// showParam is null when the activity is created again after the request was consumed, and
		// the list then stays empty.
		if (showParam != null) {
			ItemsAdapter itemAdapter = new ItemsAdapter(showParam.itemDatas);
			itemList.setAdapter(itemAdapter);
			itemList.setOnItemClickListener(this);
			setTitleText(showParam.viewTitle);
			// Example: defSelected 2 with five items checks and scrolls to the third row, while -1
			// or 5 checks nothing.
			if ((showParam.defSelected >= 0) && (showParam.defSelected < itemAdapter.getCount())) {
				itemList.setItemChecked(showParam.defSelected, true);
				itemList.setSelection(showParam.defSelected); // 滚动到指定行
			}
			// Cleared so the static field no longer holds the title and items once they are handed
			// to the list.
			showParam = null;
		}
	}

	private void onOK() {
		// Reads the position the list has marked as checked, which the tap has already set.
		onOk(itemList.getCheckedItemPosition());
		finish();
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// onOK runs 50 ms later from the list's queue, not inside the click callback.
		itemList.postDelayed(new Runnable() {
			@Override
			public void run() {
				onOK();
			}
		}, 50);
	}
}
