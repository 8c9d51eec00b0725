/*
 * Binds a row with an optional leading icon, a name, a value and a trailing icon into
 * layout_item_namevalue, reusing convertView when given. The Object fields take whatever
 * KMView.setViewContent accepts. The constructors only choose defaults: no icon, no value and a
 * visible trailing icon unless endVisibility is passed. Subclasses can change what is shown
 * through getShownName and getShownValue without touching the stored fields.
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
public class ItemNameValue extends ItemBase {

    /* 开头图标 */
    public Object beginIcon;
    /* 名字 */
    public Object itemName;
    /* 值 */
    public Object itemValue;
    /* 结尾图标的隐藏 */
    public int endVisibility = View.VISIBLE;

    public ItemNameValue(int name) {
        this(null, name, null);
    }

    public ItemNameValue(CharSequence name) {
        this(null, name, null);
    }

    public ItemNameValue(CharSequence name, int endVisibility){
        this(null, name, null, endVisibility);
    }

    public ItemNameValue(int name, CharSequence value) {
        this(null, name, value);
    }

    public ItemNameValue(int name, int value) {
        this(null, name, value);
    }

    public ItemNameValue(CharSequence name, CharSequence value) {
        this(null, name, value);
    }

    /**
     * Unlike the other overloads, this one sets the fields directly, so endVisibility keeps its
     * field default of View.VISIBLE.
     */
    public ItemNameValue(int beginIcon, int name, CharSequence value){
        this.beginIcon = beginIcon;
        this.itemName = name;
        this.itemValue = value;
    }

    public ItemNameValue(Object name, Object value){
        this(null, name, value);
    }

    public ItemNameValue(Object beginIcon, Object name, Object value){
        this(beginIcon, name, value, View.VISIBLE);
    }

    public ItemNameValue(Object beginIcon, Object name, Object value, int endVisibility){
        this.beginIcon = beginIcon;
        this.itemName = name;
        this.itemValue = value;
        this.endVisibility = endVisibility;
    }

    protected Object getShownName(){
        return this.itemName;
    }

    protected Object getShownValue(){
        return this.itemValue;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // A non-null convertView is used as is, even if it came from another layout; the name-view
        // check below then decides whether it fits.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.layout_item_namevalue, null);
        }

        ImageView beginIconView = convertView.findViewById(R.id.listitem_icon_begin);
        TextView itemNameView = convertView.findViewById(R.id.listitem_name);
        TextView itemValueView = convertView.findViewById(R.id.listitem_value);
        ImageView endIconView = convertView.findViewById(R.id.listitem_icon_end);

        // If the name view is missing, the method returns null, which getView passes on untagged
        // and refreshView reports as false.
        if (itemNameView != null){
            if (this.beginIcon == null)
                beginIconView.setVisibility(View.GONE);
            else {
                beginIconView.setVisibility(View.VISIBLE);
                KMView.setViewContent(beginIconView, this.beginIcon);
            }

            KMView.setViewContent(itemNameView, getShownName());

            KMView.setViewContent(itemValueView, getShownValue());

            // Set on every bind, so a recycled row takes this item's visibility rather than the
            // previous item's.
            endIconView.setVisibility(endVisibility);

            view = convertView;
        }

        return view;
    }
}
