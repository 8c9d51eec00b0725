/*
 * A LinearLayout that acts as a Checkable by keeping no state of its own. setChecked, isChecked
 * and toggle each find the descendant with id iv_checkable through getCheckable and forward the
 * call to it.
 */
package com.prilania.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.prilania.R;

@SuppressLint("NewApi")
public class KMCheckableLayout extends LinearLayout implements Checkable {
	// --------------------------------------------------------------------------------------------
	public KMCheckableLayout(Context context) {
		this(context, null);
	}

	public KMCheckableLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KMCheckableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// --------------------------------------------------------------------------------------------
	// Checkable
	@Override
	public void setChecked(boolean checked) {
		Checkable view = getCheckable();
		if (view != null) {
			view.setChecked(checked);
		}
	}

	@Override
	public boolean isChecked() {
		Checkable view = getCheckable();
		return (view != null) ? view.isChecked() : false;
	}

	@Override
	public void toggle() {
		Checkable view = getCheckable();
		if (view != null) {
			view.toggle();
		}
	}

	/**
	 * Looks the view up anew on each call; a missing view, or one that is not Checkable, yields
	 * null. setChecked and toggle then do nothing, and isChecked returns false.
	 */
	protected Checkable getCheckable() {
		Checkable checkable = null;
		try {
			checkable = (Checkable) this.findViewById(R.id.iv_checkable);
		} catch (ClassCastException e) {
		}
		return checkable;
	}
}
