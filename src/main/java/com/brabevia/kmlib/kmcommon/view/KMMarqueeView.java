/*
 * A text view that marks itself selected when created, since TextView runs a marquee only while
 * selected or focused, so marquee ellipsizing scrolls without focus.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class KMMarqueeView extends AppCompatTextView {

	public KMMarqueeView(Context context) {
		this(context, null);
	}
	
	public KMMarqueeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public KMMarqueeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setSelected(true);
	}

}
