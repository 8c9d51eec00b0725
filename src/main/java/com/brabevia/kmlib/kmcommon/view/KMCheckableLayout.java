/*
 * A LinearLayout that acts as a Checkable by passing setChecked, isChecked and toggle to a
 * descendant with id iv_checkable, such as the check mark in a list row. When no such view exists,
 * or it is not Checkable, setting and toggling do nothing and isChecked reports false.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.brabevia.kmlib.R;

/**
 * Create subclasses that custom the target view investing into layout.
 * 
 * 定制包含在 Layout 中的 View
 * @see {@link KMCheckableLayout}
 *
 */
@SuppressLint("NewApi")
public class KMCheckableLayout extends LinearLayout implements Checkable {

    public KMCheckableLayout(Context context) {
        this(context, null);
    }
    
    public KMCheckableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public KMCheckableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setChecked(boolean isChecked) {
        Checkable check = getCheckable();
        if (check != null) {
            check.setChecked(isChecked);
        }
    }

    @Override
    public boolean isChecked() {
        boolean ret = false;
        Checkable check = getCheckable();
        if (check != null) {
            ret = check.isChecked();
        }
        return ret;
    }

    @Override
    public void toggle() {
        Checkable check = getCheckable();
        if (check != null) {
            check.toggle();
        }
    }
    
    /**
     * findViewById searches this layout and its descendants. A view with the id that is not
     * Checkable gives null instead of throwing. Subclasses can override this to pick a different
     * target.
     */
    protected Checkable getCheckable() {
        Checkable ret = null;
        try {
            ret = (Checkable)findViewById(R.id.iv_checkable);
        } catch (ClassCastException e) {
            ret = null;
        }
        return ret;
    }
}
