/*
 * Builds a checkable row by reusing or inflating a KMCheckableLayout whose first child is a
 * LinearLayout container, and lets a subclass supply the view held at index 0 of that container.
 * initView finds any existing content and passes it to initContent. It swaps the content only when
 * the subclass returns a different view.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMCheckableLayout;

public abstract class CheckableLayout extends CheckableBase {
    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final LinearLayout containter;
        View oldContent = null;
        View view;
        // Reuse works only when the convert view is a KMCheckableLayout; any other convert view is
        // ignored and a fresh layout is inflated.
        if (convertView instanceof KMCheckableLayout) {
            view = convertView;
            KMCheckableLayout checkableLayout = (KMCheckableLayout) view;
            containter = ((LinearLayout) checkableLayout.getChildAt(0));
            // An empty container gives null as the old content, so initContent must accept null.
            if (containter.getChildCount() >= 1) {
                oldContent = containter.getChildAt(0);
            }
        } else {
            view = inflater.inflate(R.layout.layout_checkable_item, null);
            containter = (LinearLayout) ((KMCheckableLayout) view).getChildAt(0);
        }
        View newContent = initContent(oldContent, containter);
        // Returning the same view means it was updated in place, and the container is left alone.
        // A different result replaces index 0, and returning null just removes the old content.
        if (oldContent != newContent) {
            if (oldContent != null) {
                containter.removeViewAt(0);
            }
            if (newContent != null) {
                containter.addView(newContent, 0);
            }
        }

        return view;
    }

    /**
     * 指定の位置にあるアイテムを準備します, 続いてcheckableが設定されます.
     *
     * @param content 古いアイテム
     * @return 準備したアイテム
     */
    protected abstract View initContent(View content, final ViewGroup containter);
}
