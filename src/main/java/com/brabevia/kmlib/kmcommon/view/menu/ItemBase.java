package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Base for menu items. Each item builds its own view and also acts as that view's click listener.
 */
public abstract class ItemBase implements View.OnClickListener {

    /**
     * 指定の位置にあるアイテムを準備します.
     *
     * @param position    アイテムの位置
     * @param convertView 使いまわすアイテム
     * @param parent      アイテムが追加される親要素
     * @return 準備したアイテム
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null from initView means the view could not be bound. No tag or listener is set then.
        View view = initView(convertView, parent);
        if (view == null) return null;

        // The tag points back to this item, so a view can always be traced to the item that bound
        // it.
        view.setTag(this);

        postInitView(view);
        return view;
    }

    /**
     * ビューを新規作成します.
     *
     * @param parent 親として追加される親ビュー
     * @return 新規生成されたビュー
     */
    public View getView(ViewGroup parent) {
        // No convertView is passed, so subclasses create a new view. The position is unused here.
        return getView(0, null, parent);
    }

    /**
     * ビューを新規作成して, 親として追加される親ビューに追加します.
     *
     * @param parent 親として追加される親ビュー
     * @return 新規生成されたビュー
     */
    public View getViewAndAdd(ViewGroup parent) {
        if (null == parent) return null;

        View v = getView(parent);
        if (null != v) {
            parent.addView(v);
        }

        return v;
    }

    /**
     * すでに存在しているビューを再初期化します.
     *
     * @param v 再初期化するビュー
     * @return 成功した場合はtrue、それ以外はfalse
     */
    public boolean refreshView(View v) {
        if (v == null) return false;
        ViewParent p = v.getParent();
        // Rebinds in place without touching the tag or the listener. A view with no ViewGroup
        // parent returns false.
        return p instanceof ViewGroup && initView(v, (ViewGroup) p) != null;
    }

    /**
     * 指定の位置にあるアイテムを準備します.
     *
     * @param convertView 使いまわすアイテム
     * @param parent      アイテムが追加される親要素
     * @return 準備したアイテム
     */
    protected abstract View initView(View convertView, ViewGroup parent);

    /**
     * アイテムの準備後の処理を行います.
     *
     * @param v 準備完了したアイテム
     */
    protected void postInitView(View v) {
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
