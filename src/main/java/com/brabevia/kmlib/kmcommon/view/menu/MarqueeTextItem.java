/*
 * Shows a single scrolling text line, built on ItemNameValue with no begin icon or value.
 * postInitView makes the row clickable only while the end icon is visible. It then turns the name
 * TextView into a marquee through KMView.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

/**
 * スクロールするテキストを表示するアイテムです.
 */
public class MarqueeTextItem extends ItemNameValue {

    /**
     * スクロールするテキストを作成します.
     *
     * @param name アイテムのテキスト
     */
    public MarqueeTextItem(int name) {
        // The end icon defaults to GONE, so these rows are not clickable unless a visibility is
        // passed.
        super(null, name, null, View.GONE);
    }

    /**
     * スクロールするテキストを作成します.
     *
     * @param name アイテムのテキスト
     */
    public MarqueeTextItem(CharSequence name) {
        super(null, name, null, View.GONE);
    }

    /**
     * スクロールするテキストを作成します.
     *
     * @param name          アイテムのテキスト
     * @param endVisibility 末尾のアイコンの可視性
     */
    public MarqueeTextItem(int name, int endVisibility) {
        super(null, name, null, endVisibility);
    }

    /**
     * スクロールするテキストを作成します.
     *
     * @param name          アイテムのテキスト
     * @param endVisibility 末尾のアイコンの可視性
     */
    public MarqueeTextItem(CharSequence name, int endVisibility) {
        super(null, name, null, endVisibility);
    }

    @Override
    protected void postInitView(View v) {
        // Clickability follows the end icon. VISIBLE installs ItemBase's listener; INVISIBLE or
        // GONE clears it, so a recycled view keeps no old listener.
        if (endVisibility == View.VISIBLE) {
            super.postInitView(v);
        } else {
            v.setOnClickListener(null);
        }

        // This is the same name view that ItemNameValue.initView filled just before.
        TextView name = (TextView) v.findViewById(R.id.listitem_name);
        KMView.setTextViewMarquee(name);
    }
}
