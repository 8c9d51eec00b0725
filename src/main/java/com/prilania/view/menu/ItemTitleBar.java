/*
 * Binds a section header with an optional icon and a name into layout_item_titlebar, reusing
 * convertView and returning null when the name view is missing. It replaces the click listener
 * with null, so header rows do not route taps to this item's onClick.
 */
package com.prilania.view.menu;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilania.R;
import com.prilania.view.KMView;

@SuppressWarnings("WeakerAccess")
@SuppressLint("InflateParams")
public class ItemTitleBar extends ItemBase {

    /** 标题名字 */
    public Object titleName;
    /** 标题图片 */
    public Object titleIcon;

    public ItemTitleBar(int name) {
        this(null, name);
    }

    public ItemTitleBar(CharSequence name) {
        this(null, name);
    }

    public ItemTitleBar(Object titleIcon, Object name) {
        this.titleIcon = titleIcon;
        this.titleName = name;
    }

    protected Object getShownName(){
        return this.titleName;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (convertView == null)
            convertView = inflater.inflate(R.layout.layout_item_titlebar, null);

        ImageView titleIconView = convertView.findViewById(R.id.listview_title_icon);
        TextView titleNameView = convertView.findViewById(R.id.listview_title_name);

        if (titleNameView != null) {

            // Visibility is set on both branches, so a recycled header that showed an icon hides
            // it when this item has none.
            if (this.titleIcon == null)
                titleIconView.setVisibility(View.GONE);
            else {
                titleIconView.setVisibility(View.VISIBLE);
                KMView.setViewContent(titleIconView, this.titleIcon);
            }

            KMView.setViewContent(titleNameView, getShownName());

            view = convertView;
        }

        return view;
    }

    @Override
    protected void postInitView(View view) {
        // Overrides the base behaviour; passing null also drops any listener a recycled view
        // carried from another item.
        view.setOnClickListener(null);
    }
}
