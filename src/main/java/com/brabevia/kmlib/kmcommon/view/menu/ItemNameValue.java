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
 * 名前と値で表示するアイテムです.
 */
@SuppressLint("InflateParams")
public class ItemNameValue extends ItemBase {
    /**
     * アイテムの後ろのアイコンの可視性です.
     */
    public int endVisibility;
    /**
     * These are Object so they can hold resource ids or values. They are passed unchanged to
     * KMView.setViewContent.
     */
    public Object beginIcon;
    public Object itemName;
    public Object itemValue;

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name 名前
     */
    public ItemNameValue(int name) {
        this(null, name, null);
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name 名前
     */
    public ItemNameValue(CharSequence name) {
        this(null, name, null);
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name         名前
     * @param endVisibility アイテムの後ろのアイコンの可視性
     */
    public ItemNameValue(CharSequence name, int endVisibility) {
        this(null, name, null, endVisibility);
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name  名前
     * @param value 値
     */
    public ItemNameValue(int name, CharSequence value) {
        this(null, name, value);
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name  名前
     * @param value 値
     */
    public ItemNameValue(int name, int value) {
        this(null, name, value);
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name  名前
     * @param value 値
     */
    public ItemNameValue(CharSequence name, CharSequence value) {
        this(null, name, value);
    }

    /**
     * 名前と値、そしてその前のアイコンで表示するアイテムを作成します.
     *
     * @param beginIcon アイテムの前につくアイコン
     * @param name      名前
     * @param value     値
     */
    public ItemNameValue(int beginIcon, int name, CharSequence value) {
        // Unlike the other constructors, this one sets the fields directly. The int icon is boxed,
        // so it is never null and the begin icon is always shown.
        this.endVisibility = View.VISIBLE;
        this.beginIcon = beginIcon;
        this.itemName = name;
        this.itemValue = value;
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param name  名前
     * @param value 値
     */
    public ItemNameValue(Object name, Object value) {
        this(null, name, value);
    }

    /**
     * 名前と値、そしてその前のアイコンで表示するアイテムを作成します.
     *
     * @param beginIcon アイテムの前につくアイコン
     * @param name      名前
     * @param value     値
     */
    public ItemNameValue(Object beginIcon, Object name, Object value) {
        this(beginIcon, name, value, View.VISIBLE);
    }

    /**
     * 名前と値で表示するアイテムを作成します.
     *
     * @param beginIcon     アイテムの前につくアイコン
     * @param name          名前
     * @param value         値
     * @param endVisibility アイテムの後ろのアイコンの可視性
     */
    public ItemNameValue(Object beginIcon, Object name, Object value, int endVisibility) {
        this.beginIcon = beginIcon;
        this.itemName = name;
        this.itemValue = value;
        this.endVisibility = endVisibility;
    }

    /**
     * 指定位置のアイテムで表示する名前データを取得します.
     *
     * @return 名前データ
     */
    protected Object getShownName() {
        return itemName;
    }

    /**
     * 指定位置のアイテムで表示する値データを取得します.
     *
     * @return 値データ
     */
    protected Object getShownValue() {
        return itemValue;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any non-null convertView is reused as it is, and is expected to be a
        // layout_item_namevalue. The adapter gives each item class its own view type.
        View self = convertView != null ? convertView : inflater.inflate(R.layout.layout_item_namevalue, null);

        ImageView beginIcon = (ImageView) self.findViewById(R.id.listitem_icon_begin);
        TextView name = (TextView) self.findViewById(R.id.listitem_name);
        TextView value = (TextView) self.findViewById(R.id.listitem_value);
        ImageView endIcon = (ImageView) self.findViewById(R.id.listitem_icon_end);

        // Only the name view is checked. A view without it makes getView return null and
        // refreshView return false. The other three views are used without null checks.
        if (name == null) {
            return null;
        }

        // With no icon the view is set to GONE, so the name starts at the edge.
        if (this.beginIcon == null) {
            beginIcon.setVisibility(View.GONE);
        } else {
            beginIcon.setVisibility(View.VISIBLE);
            KMView.setViewContent(beginIcon, this.beginIcon);
        }
        KMView.setViewContent(name, getShownName());
        KMView.setViewContent(value, getShownValue());

        // Applied on every bind, so a reused view takes this item's setting. Expects View.VISIBLE,
        // INVISIBLE or GONE.
        endIcon.setVisibility(endVisibility);

        return self;
    }
}
