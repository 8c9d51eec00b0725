/*
 * Base PagerAdapter for pages that are plain views. Subclasses must return the page View itself
 * from instantiateItem, because isViewFromObject compares by identity and destroyItem removes that
 * object from the container.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brabevia.kmlib.kmcommon.common.KMLog;

public abstract class KMPagerAdapter extends PagerAdapter {

	public static final KMLog Log = KMLog.getLog("KMCommon");
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Any other key object is only logged and stays in the container.
        if (object instanceof View) {
            Log.d("", "KMPagerAdapter.destroyItem(.., %d, ..)", position);
            container.removeView((View)object);
        } else {
        	Log.w("", "KMPagerAdapter.destroyItem(.., %d, ..) failed for unknown object", position);
        }
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }
    
}
