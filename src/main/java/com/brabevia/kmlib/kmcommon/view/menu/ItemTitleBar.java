/*
 * Renders a title row with an optional icon and a name. The row is taken from the convert view or
 * inflated from the title bar layout. Unlike the default in ItemBase, postInitView removes the
 * click listener, so taps on the row never reach this item's onClick.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

/**
 * タイトルバーのアイテムです.
 */
@SuppressLint("InflateParams")
public class ItemTitleBar extends ItemBase {
    public Object titleIcon;
    public Object titleName;

    /**
     * タイトルバーを作成します.
     * @param name タイトル項目の文字列
     */
    public ItemTitleBar(int name) {
        // The int name is boxed to Integer and stored with no icon.
        this(null, name);
    }

    /**
     * タイトルバーを作成します.
     * @param name タイトル項目の文字列
     */
    public ItemTitleBar(CharSequence name) {
        this(null, name);
    }

    /**
     * アイコンと共にタイトルバーを作成します.
     * @param icon タイトル項目のアイコン
     * @param name タイトル項目の文字列
     */
    public ItemTitleBar(Object icon, Object name) {
        this.titleIcon = icon;
        this.titleName = name;
    }

    /**
     * 指定位置のアイテムで表示する名前データを取得します.
     * @return 名前データ
     */
    protected Object getShownName() {
        return titleName;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any non-null convert view is reused without a type check. If it lacks the title view,
        // initView returns null and ItemBase.getView returns null without tagging it.
        View self = convertView != null ? convertView : inflater.inflate(R.layout.layout_item_titlebar, null);

        ImageView icon = (ImageView) self.findViewById(R.id.listview_title_icon);
        TextView title = (TextView) self.findViewById(R.id.listview_title_name);

        // Only the title is checked; the icon view is used without a check, so the layout must
        // contain both.
        if (title == null) {
            return null;
        }

        // A null icon is set to GONE rather than INVISIBLE, so the title takes the freed space.
        if (titleIcon == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            KMView.setViewContent(icon, titleIcon);
        }
        KMView.setViewContent(title, getShownName());

        return self;
    }

    @Override
    protected void postInitView(View v) {
        // This replaces ItemBase's setOnClickListener(this). It also clears any listener left on a
        // recycled view.
        v.setOnClickListener(null);
    }
}
