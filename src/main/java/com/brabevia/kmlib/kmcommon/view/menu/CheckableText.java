/*
 * Shows an optional icon and a text in one CheckedTextView. initView reuses the convert view when
 * it is a CheckedTextView and otherwise inflates one. It then sets the icon as the left compound
 * drawable and the text from getShownText, which a subclass can override.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class CheckableText extends CheckableBase {

    /**
     * Both are kept as Object so that an int resource id (boxed to Integer) or a CharSequence can
     * be handed on to the KMView helpers.
     */
    public Object icon;
    public Object text;

    /**
     * チェックボックスと共に文字列を表示するアイテムを作成します.
     *
     * @param text 表示する文字列
     */
    public CheckableText(int text) {
        // The int is boxed and stored with a null icon.
        this(null, text);
    }

    /**
     * チェックボックスと共に文字列を表示するアイテムを作成します.
     *
     * @param text 表示する文字列
     */
    public CheckableText(CharSequence text) {
        this(null, text);
    }

    /**
     * チェックボックスとアイコン, そして文字列を表示するアイテムを作成します.
     *
     * @param icon アイコン
     * @param text 表示する文字列
     */
    public CheckableText(Object icon, Object text) {
        this.icon = icon;
        this.text = text;
    }

    /**
     * 指定位置のアイテムで表示する文字列データを取得します.
     *
     * @return 文字列データ
     */
    protected Object getShownText() {
        return text;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        CheckedTextView self;
        if (convertView instanceof CheckedTextView) {
            self = (CheckedTextView) convertView;
        } else {
            self = (CheckedTextView) inflater.inflate(R.layout.view_checkable_text, null);
        }

        // Only the left slot gets a drawable; the other three are cleared, which also resets a
        // recycled view.
        self.setCompoundDrawables(KMView.getDrawable(self, icon), null, null, null);
        // The text goes through getShownText, so a subclass can change what is shown without
        // touching the icon.
        KMView.setViewContent(self, getShownText());

        return self;
    }

}
