/*
 * Shows a checkable line as a CheckedTextView with an optional leading icon and text, reusing a
 * recycled CheckedTextView when one is given. Icon and text are held as plain Objects, so a
 * resource id or a CharSequence can be passed, and both are handed to KMView helpers on each bind.
 */
package com.prilania.view.menu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.prilania.R;
import com.prilania.view.KMView;

@SuppressWarnings("WeakerAccess")
public class CheckableText extends CheckableBase {

    public Object icon = null;
    public Object text;

    public CheckableText(int text){ this(null, text); }
    public CheckableText(CharSequence text){ this(null, text); }
    public CheckableText(Object icon, Object text){
        this.icon = icon;
        this.text = text;
    }

    /**
     * Subclasses may override this to show something other than the stored text, since initView
     * reads it on every bind.
     */
    protected Object getShownText(){ return text; }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        CheckedTextView view;

        if (convertView instanceof CheckedTextView)
            view = (CheckedTextView) convertView;
        else
            view = (CheckedTextView) inflater.inflate(R.layout.view_checkable_text, null);

        // Set on every bind, so a recycled view's left drawable is always replaced and its top,
        // right and bottom drawables are cleared.
        Drawable icon = KMView.getDrawable(view, this.icon);
        view.setCompoundDrawables(icon, null, null, null);

        KMView.setViewContent(view, getShownText());

        return view;
    }
}
