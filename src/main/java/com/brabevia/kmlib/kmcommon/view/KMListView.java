/*
 * A ListView that shows all its rows when nested inside a ScrollView or another AbsListView.
 * Before its first measure after attaching, it walks up its parents once. If it finds a scrolling
 * container, it measures its height with a very large AT_MOST limit instead of the given spec, so
 * the list grows to its full content height.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.brabevia.kmlib.kmcommon.common.KMLog;

public class KMListView extends ListView {

    public static final KMLog Log = KMLog.getLog("KMListView");

    public KMListView(Context context) {
        this(context, null);
    }
    
    public KMListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public KMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * To make ListView can be used in ScrollView or AbsListView, 
     * specify the height to the most larger measure spec
     * 
     * 在 ScrollView or AbsListView 中正常使用 ListView
     */
    protected int mHeightAtMost = 0;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        if (mHeightAtMost == 0) {
            // Assumes no scrolling ancestor, so a failed parent walk still settles on normal
            // measuring.
            mHeightAtMost = 2;
            try {
                ViewParent parent = getParent();
                while (parent != null) {
                    
                    if (parent instanceof ScrollView || parent instanceof AbsListView) {
                        mHeightAtMost = 1;
                        break;
                    }
                    
                    parent = parent.getParent();
                }
            } catch (Throwable e) {
            }
        }
        
        // The size is shifted right by 2 so it fits the size bits of a MeasureSpec, whose top two
        // bits hold the mode.
        int newMeasureHeight = (mHeightAtMost == 1) ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec;
        
        super.onMeasure(widthMeasureSpec, newMeasureHeight);
    }
    
    @Override
    protected void onAttachedToWindow() {
        
        // Clears the cached result because the view may have been re-attached under different
        // parents.
        mHeightAtMost = 0;
        
        super.onAttachedToWindow();
    }

    /**
     * Returns the caller's own adapter even when header or footer views made the list wrap it in a
     * HeaderViewListAdapter. A null list gives null.
     */
    public static ListAdapter getAdapter(ListView listView) {
        ListAdapter ret = null;

        if (listView != null) {
            ret = listView.getAdapter();
            if (ret instanceof HeaderViewListAdapter) {
                ret = ((HeaderViewListAdapter) ret).getWrappedAdapter();
            }
        }
        return ret;
    }

}
