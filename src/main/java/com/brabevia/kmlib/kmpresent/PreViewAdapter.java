/*
 * Feeds print-preview items to a list view. Each row is a vertical LinearLayout with a caption
 * TextView above the item's bitmap, and the row at currentItem has a cyan caption while the others
 * are gray.
 */
package com.brabevia.kmlib.kmpresent;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PreViewAdapter extends BaseAdapter {
	/**
	 * May be null; getCount then reports 0, but getItem, getView and setItem index it directly.
	 */
	private List<KMPrintPreviewItem> mList;
	private Context mContext;
	/**
	 * Row to highlight; setCurrentItem does not call notifyDataSetChanged, so the rows already
	 * shown keep their colours until a refresh.
	 */
	private int currentItem;
	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
	}
	public PreViewAdapter(List<KMPrintPreviewItem> list, Context context) {
		super();
		this.mList = list;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public KMPrintPreviewItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KMPrintPreviewItem pv=mList.get(position);
		// The caption shows modelid plus one, then -labelid when labelid is non-zero, then misc
		// after a colon when misc is non-empty; for example, modelid 0 and labelid 2 give 标签【1-2】.
		String txt="标签【"+String.valueOf(pv.modelid+1);
		if (pv.labelid!=0)
			txt +="-"+pv.labelid;
		txt +="】";
		if (pv.misc!=null&&!pv.misc.equals("")){
			txt +="："+pv.misc;
		}
		// A new row is built with the text first and the image second; a recycled row has its
		// children found by type instead.
		if (convertView == null) {
			convertView = new LinearLayout(mContext);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(layoutParams);
			((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
			ImageView imgV = new ImageView(mContext);
			TextView txtV=new TextView(mContext);
			((LinearLayout) convertView).addView(txtV);
			((LinearLayout) convertView).addView(imgV);
			txtV.setBackgroundColor(Color.GRAY);
			if (position==currentItem)
				txtV.setBackgroundColor(Color.CYAN);
			imgV.setImageBitmap(pv.bmp);
			txtV.setText(txt);
		} else {
			LinearLayout ll=((LinearLayout)convertView);
			int n=ll.getChildCount()	;
			for (int i = 0; i < n; i++) {
				View vw=ll.getChildAt(i);
				if (vw instanceof ImageView){
					((ImageView)vw).setImageBitmap(pv.bmp);
				}else if (vw instanceof TextView){
					TextView txtV=(TextView)vw;
					txtV.setText(txt);
					// Reset to gray on every recycled row, so a highlight from the position the
					// row showed before does not carry over.
					txtV.setBackgroundColor(Color.GRAY);
					if (position==currentItem)
						txtV.setBackgroundColor(Color.CYAN);
				}
			}
		}
		return convertView;
	}

	/**
	 * Replaces the whole list and refreshes the view.
	 */
	public void setList(List<KMPrintPreviewItem> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Replaces one item without notifyDataSetChanged, so the rows already shown keep the old data
	 * until the next refresh.
	 */
	public void setItem(int i,KMPrintPreviewItem item) {
		mList.set(i,item);
	}
}
