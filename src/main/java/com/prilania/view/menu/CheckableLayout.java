/*
 * Builds a checkable item view by wrapping content from initContent inside a KMCheckableLayout
 * whose first child is a LinearLayout container. A recycled KMCheckableLayout is reused, and its
 * container's first child is passed back to initContent for rebinding.
 */
package com.prilania.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prilania.R;
import com.prilania.view.KMCheckableLayout;

public abstract class CheckableLayout extends CheckableBase {

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        KMCheckableLayout lay;
        LinearLayout container;
        View content = null;

        // A convertView of any other type is ignored and a fresh layout is inflated, so content
        // stays null.
        if (convertView instanceof KMCheckableLayout) {
            // convertView 就是容器
            lay = (KMCheckableLayout) convertView;
            container = (LinearLayout) lay.getChildAt(0);
            if (container.getChildCount() >= 1)
                content = container.getChildAt(0);
        } else {
            // 默认布局
            lay = (KMCheckableLayout) inflater.inflate(R.layout.layout_checkable_item, null);
            // 容器内部应有 LinearLayout 的容器布局
            container = (LinearLayout) lay.getChildAt(0);
        }

        View resultContent = initContent(content, container);
        // Slot 0 is swapped only when initContent returns a different view: the old content is
        // removed, then the new one is inserted at index 0.
        if (content != resultContent) {
            if (content != null)
                container.removeViewAt(0);
            if (resultContent != null)
                container.addView(resultContent, 0);
        }

        return lay;
    }

    protected abstract View initContent(View convertView, ViewGroup parent);
}
