/*
 * Supplies a list view with one row per PrintData, showing the first page of that data's preview
 * between two divider lines. Each row is built in code on first use and reused through a Holder
 * kept as the view tag. Every getView call renders the preview again through getPreviewJobs, and a
 * cached placeholder image is shown when that yields no page.
 */
package com.dravitor.dtprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.List;

public class PreviewAdapter extends BaseAdapter {
	private Context mContext;
	List<PrintData> mDataList;
	
	public PreviewAdapter(Context cx, List<PrintData> dataList){
		mContext = cx;
		mDataList = dataList;
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PrintData item = mDataList.get(position);
		Holder holder;
		if (convertView == null) {
			// Sizes go from dp to pixels: at density 2.0 the image row is 280 px and each line
			// allowance is 2 px, so the row is 284 px tall.
			float density = mContext.getResources().getDisplayMetrics().density;
			int previewHeight = (int) (140f * density);
			int lineHeight = (int)(1*density);
			int totalHeight = previewHeight + lineHeight * 2; 
			
			holder = new Holder();
			LinearLayout itemView = new LinearLayout(mContext);
			itemView.setOrientation(LinearLayout.VERTICAL);
			LayoutParams lp_item = new LayoutParams(LayoutParams.MATCH_PARENT, totalHeight);
			itemView.setLayoutParams(lp_item);
			// The Holder rides on the row's tag, so a recycled convertView gives back its
			// ImageView without a lookup.
			itemView.setTag(holder);
			convertView = itemView;
			
			View split = new View(mContext);
			split.setBackgroundColor(0xff444444);
			LayoutParams lp_split = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			split.setLayoutParams(lp_split); 
			itemView.addView(split);
			
			holder.image = new ImageView(mContext);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, previewHeight);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			holder.image.setLayoutParams(lp);
			itemView.addView(holder.image);
			
			View split2 = new View(mContext);
			split2.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
			LayoutParams lp_split2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			split2.setLayoutParams(lp_split2); 
			itemView.addView(split2);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		Bitmap prevBmp ;
		List<Bitmap> jobs = item.getPreviewJobs();
		// Only the first preview page is shown; an unknown print type gives an empty list and
		// lands on the placeholder.
		if(jobs != null && jobs.size() > 0){
			prevBmp = jobs.get(0);
		} else {
			prevBmp = getDefaultBitmap();
		}
		holder.image.setImageBitmap(prevBmp);
		return convertView;
	}

	private Bitmap _defaultPage;
	/**
	 * Loads the placeholder once and keeps it; if it can't be read, the field stays null, the load
	 * is retried next call and the row shows no image.
	 */
	private Bitmap getDefaultBitmap(){
		if(_defaultPage == null){
			_defaultPage = PrintUtils.getImage("NO_SUPPORTED.png");
		}
		return _defaultPage;
	}
	
	class Holder{
		ImageView image;
	}
}
