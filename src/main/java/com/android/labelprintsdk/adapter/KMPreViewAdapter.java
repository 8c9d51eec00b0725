/*
 * Supplies a list view with one row per print-preview item: each row is a vertical LinearLayout
 * with a caption TextView above an ImageView of the item's bitmap. The caption is built from the
 * item's model id, label id and misc text. The row whose position equals currentItem gets a cyan
 * caption background and every other row gets gray. A row layout is built only when no convertView
 * is passed; otherwise its children are found by type and refilled. setList swaps the data and
 * notifies the view, while setItem patches one entry without notifying.
 */
package com.android.labelprintsdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmlib.kmpresent.KMPrintPreviewItem;

import java.util.List;

public class KMPreViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<KMPrintPreviewItem> mList;
	/**
	 * Position of the highlighted row; setCurrentItem triggers no redraw, so callers must refresh
	 * the list after changing it.
	 */
	private int currentItem;
	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
	}
	public KMPreViewAdapter(List<KMPrintPreviewItem> list,Context context) {
		mList = list;
		mContext=context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public KMPrintPreviewItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an item after setList reorders the
		// data.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KMPrintPreviewItem pv=mList.get(position);	
        // Model id is shown one-based. For example, modelid 0, labelid 2 and misc "A" give the
        // prefix, then 1-2 in brackets, then a colon and A. Labelid 0 drops the "-2" part, and a
        // null or empty misc drops the colon suffix.
        String txt="标签【"+String.valueOf(pv.modelid+1);
        if (pv.labelid!=0)
        	txt=txt+"-"+pv.labelid;
        txt=txt+"】";   
        if (pv.misc!=null && !pv.misc.equals(""))
        	txt=txt+"："+pv.misc;
        if(convertView==null){ 
        	convertView= new LinearLayout(mContext);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(layoutParams);
        	((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
        	
        	ImageView imgV=new ImageView(mContext);
        	TextView txtV=new TextView(mContext);
        	((LinearLayout)convertView).addView(txtV);
        	((LinearLayout)convertView).addView(imgV);
        	
        	// The background is set on creation as well as on reuse, so the highlight always
        	// reflects currentItem at bind time.
        	txtV.setBackgroundColor(position==currentItem? Color.CYAN : Color.GRAY );
            imgV.setImageBitmap(pv.bmp);
            txtV.setText(txt);                
        } else { 
        	// The cast assumes every recycled view was built by the branch above.
        	LinearLayout ll=(LinearLayout)convertView;
        	int n=ll.getChildCount();
        	for(int i=0;i<n;i++){
        		View vw=ll.getChildAt(i);
        		if (vw instanceof ImageView){
        			((ImageView)vw).setImageBitmap(pv.bmp);
        		}
        		else if (vw instanceof TextView){
        			TextView txtV=(TextView)vw;
        			txtV.setText(txt);
        			txtV.setBackgroundColor(position==currentItem? Color.CYAN : Color.GRAY );
        		}
    			
    		}
        }                
        return convertView; 

	}
	
	public void setList(List<KMPrintPreviewItem> list) {
		mList = list;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the entry in place but does not call notifyDataSetChanged, so the caller must
	 * refresh the view.
	 */
	public void setItem(int i,KMPrintPreviewItem item){
		mList.set(i, item);
	}

}
